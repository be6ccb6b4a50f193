/*
 * Runs a "central mode" screen for one object's lights, reached through a bridge connection: after
 * an optional loading screen it resolves the active object and its nodes from the
 * ActivityController, shows a coloured overall status with an optional repeating warning sound,
 * and lets the user block or unblock all lights or start short and long tests, each optionally
 * behind a password. Every bulk action walks the node list one node at a time. It sends one
 * request, then moves on only when the matching acknowledgement or timeout callback arrives, or,
 * for blocking, when a one-second handler timeout expires. Each action keeps its own index,
 * current-address and success fields. Controller callbacks arrive through the implemented listener
 * interfaces, and UI refreshes and action starts are posted to mHandler.
 */
package lordetro.rpbluetoothcontrol;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.graphics.PorterDuff;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.support.constraint.ConstraintLayout;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Switch;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.regex.Pattern;

public class CentralFragment extends Fragment implements BackListener, CentralListener, LoadingListener, LightListener, TestStatusListener {

    private static final boolean mDebugLog = false;
    public static final boolean mNoLightsCheck = true;

    private static final String CENTRAL_TAG = "central_fragment_state";

    private static final String TAG = "central_fragment";
    /**
     * Overall status codes shown by updateStatusDisplay. Only CC_ERROR can turn on the warning
     * sound and the mute button. CC_NO_LIGHTS is set when the object has no nodes.
     */
    private static final int CC_OKAY = 0;
    private static final int CC_WARN = 1;
    private static final int CC_ERROR = 2;
    private static final int CC_NO_LIGHTS = 3;

    /**
     * Values of mMenuActive: BackPressed, canceledLoading, errorLoading, updateLoadingMessage and
     * the posted GUI refresh all branch on which of the two screens is current.
     */
    private static final int MENU_LOADING = 0;
    private static final int MENU_CENTRAL = 1;

    /**
     * Delay in milliseconds between replays of the warning clip, so an active error sounds every
     * 15 seconds.
     */
    private static final long WARN_REPEAT_INTERVAL = 15000;

    private static final boolean mUseShuffledOrder = true;


    /**
     * Created without a Looper argument, so it is bound to the Looper of the thread that
     * constructs the fragment. Every posted refresh, action start and timeout runs there, one
     * after another.
     */
    private Handler mHandler = new Handler();

    private View mRootView;
    private ActivityController mController;
    /**
     * The object whose nodes are monitored. It is set in finishedLoading, and every request below
     * uses its ObjectNetworkKey.
     */
    private RPObject mActiveObject;
    private CentralModeData mActiveCMD;
    /**
     * Nodes of the active object in controller order. Block and test sweeps follow this order,
     * while status rounds follow mShuffleOrder.
     */
    private ArrayList<Node> mActiveNodes = new ArrayList<>();
    /**
     * Holds indices into mActiveNodes, not addresses. It is rebuilt at the start of each status
     * round.
     */
    private ArrayList<Integer> mShuffleOrder = new ArrayList<>();
    private LinkedHashMap<Integer,Node> mSortedNodes = new LinkedHashMap<>();

    /**
     * Taken from the fragment arguments. When true, init shows the loading screen and waits for
     * finishedLoading to be called back.
     */
    private boolean mLoading = true;
    /**
     * Whether the warning sound is currently considered on. playWarnSound compares it with the
     * requested state so that an unchanged state does not restart the clip.
     */
    private boolean mWarnSoundActive     = false;
    /**
     * Toggled by the mute button. updateStatusDisplay clears it in every non-error state, so the
     * next error is audible again.
     */
    private boolean mMuted               = false;
    /**
     * False between onStop and onResume. updateCentralGUI neither posts nor runs a refresh while
     * it is false.
     */
    private boolean mGUIAlive            = false;
    /**
     * Counts getStatus calls that arrive while a round is still running. When it reaches
     * GETTING_STATUS_RESET, the running round is abandoned and a new one starts.
     */
    private int mGettingStatusCounter   = 0;
    private boolean mGettingStatus      = false;
    /**
     * Set while the block or unblock sweep is running. lightAckReceived ignores acknowledgements
     * when it is false.
     */
    private boolean mBlocking            = false;
    /**
     * Set while short or long test starts are being sent. They disable the matching buttons and
     * gate the test acknowledgement and timeout callbacks.
     */
    private boolean mStartingShortTests  = false;
    private boolean mStartingLongTests   = false;
    private boolean mBlockLights         = false;
    /**
     * Set once loading finishes, so the first refresh posted by updateCentralGUI hides the loading
     * screen and then clears this flag.
     */
    private boolean mExitLoadingScreen   = false;

    /**
     * Each success flag is set to true when its sweep starts. Any node failure, timeout or bridge
     * loss sets it to false, and the finish method then picks the success or failure notice from
     * it.
     */
    private boolean mBlockLightsSuccess      = false;
    private boolean mStartingShortTestsSuccess  = false;
    private boolean mStartingLongTestsSuccess   = false;

    /**
     * Count of block timeouts for the current node. blockTimeOut gives up on the node once this
     * reaches 4.
     */
    private int mBlockRepeats           = 0;
    /**
     * Each action keeps a pair of fields: the counter is the position in the node list (or in
     * mShuffleOrder for status), and the current node is the address whose reply is awaited.
     * Address 0 is never sent, so a current value of 0 means nothing is pending.
     */
    private int mNodeCounter            = 0;
    private int mCurrentNode            = 0;
    private int mNodeCounterBlock       = 0;
    private int mCurrentNodeBlock       = 0;
    private int mNodeCounterTestShort   = 0;
    private int mCurrentNodeTestShort   = 0;
    private int mNodeCounterTestLong    = 0;
    private int mCurrentNodeTestLong    = 0;

    /**
     * Number of overlapping getStatus calls tolerated before a stuck round is restarted.
     * finishedLoading sets it from CMStatusInterval: 2 gives 8, 3 gives 5, 10 gives 2, and any
     * other value gives 15.
     */
    private int GETTING_STATUS_RESET   = 4;

    private int mCurrentCentralStatus    = CC_OKAY;

    private int mMenuActive             = MENU_LOADING;

    private TextView mLogoText;
    private LinearLayout mLogoTextWindow;
    private LinearLayout mTopBack;
    private LinearLayout mTopHelp;
    private ImageView mTopLogo;
    private TextView mCentralStatusText;
    private ConstraintLayout mCentralStatusBG;
    private TextView mCentralBlockText;
    private TextView mCentralBlockOn;
    private TextView mCentralBlockOff;
    private Switch mCentralBlockSwitch;
    private LinearLayout mCentralBlockProtection;
    private Button mCentralTestShort;
    private LinearLayout mCentralTestShortProtection;
    private Button mCentralTestLong;
    private LinearLayout mCentralTestLongProtection;
    private ImageButton mCentralMute;

    private EditText mCentralPasswordProtectionEntry;
    private ImageButton mCentralPasswordProtectionShow;
    private TextView mCentralPasswordProtectionError;

    private MediaPlayer mMediaPlayer;
    private View mWindowCloudLoading;
    private ProgressBar mCloudLoadingProgress;
    private TextView mCloudLoadingStatus;
    private TextView mCloudLoadingStatusTop;
    private Button mCloudLoadingRetry;

    public static CentralFragment newInstance() {
        CentralFragment fragment = new CentralFragment();
        return fragment;
    }

    public CentralFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        if(mRootView == null)
        {
            // The root view is built and wired only once. When the view is requested again, the
            // same root is returned and init does not run a second time.
            mRootView = inflater.inflate(R.layout.fragment_central, container, false);
            // The fragment must be given an arguments Bundle. If the key is absent,
            // Bundle.getBoolean yields false and the loading screen is skipped.
            mLoading = getArguments().getBoolean(CENTRAL_TAG);

            mCentralStatusBG = (ConstraintLayout) mRootView.findViewById(R.id.CentralStatusBackground);
            mCentralStatusText = (TextView) mRootView.findViewById(R.id.CentralStatusText);
            mCentralBlockText = (TextView) mRootView.findViewById(R.id.CentralBlockText);
            mCentralBlockOn = (TextView) mRootView.findViewById(R.id.CentralBlockSwitchOn);
            mCentralBlockOff = (TextView) mRootView.findViewById(R.id.CentralBlockSwitchOff);
            mCentralBlockSwitch = (Switch) mRootView.findViewById(R.id.CentralBlockSwitch);
            mCentralBlockProtection = (LinearLayout) mRootView.findViewById(R.id.CentralBlockProtection);
            mCentralTestShort = (Button) mRootView.findViewById(R.id.CentralTestShort);
            mCentralTestShortProtection = (LinearLayout) mRootView.findViewById(R.id.CentralTestShortProtection);
            mCentralTestLong = (Button) mRootView.findViewById(R.id.CentralTestLong);
            mCentralTestLongProtection = (LinearLayout) mRootView.findViewById(R.id.CentralTestLongProtection);
            mCentralMute = (ImageButton) mRootView.findViewById(R.id.CentralStatusMute);

            LinearLayout mTopBar = (LinearLayout) mRootView.findViewById(R.id.CentralTopBar);
            mTopBack = (LinearLayout) mTopBar.findViewById(R.id.LogoBack);
            mTopHelp = (LinearLayout) mTopBar.findViewById(R.id.LogoHelp);
            mTopLogo = (ImageView) mTopBar.findViewById(R.id.Logo);
            mLogoTextWindow = (LinearLayout) mTopBar.findViewById(R.id.LogoTextWindow);
            mLogoText = (TextView) mTopBar.findViewById(R.id.LogoText);

            TextView mTopBackText = (TextView) mTopBack.findViewById(R.id.LogoBackText);
            mTopBackText.setText(getString(R.string.logout));

            // The help entry of the shared top bar is hidden and disabled on this screen, and the
            // back entry becomes a logout button.
            mTopHelp.setEnabled(false);
            mTopHelp.setVisibility(View.INVISIBLE);
            mTopBack.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    BackPressed();
                }
            });
            // Any change of the switch starts a block or unblock sweep. This includes changes made
            // by the password dialog through setChecked, because the listener fires whenever the
            // checked state changes.
            mCentralBlockSwitch.setOnCheckedChangeListener(new Switch.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    setBlocked(isChecked);
                    if(isChecked) {
                        mCentralBlockOff.setVisibility(View.GONE);
                        mCentralBlockOn.setVisibility(View.VISIBLE);
                    } else {
                        mCentralBlockOn.setVisibility(View.GONE);
                        mCentralBlockOff.setVisibility(View.VISIBLE);
                    }
                }
            });
            mCentralTestShort.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    sendShortTests();
                }
            });
            mCentralTestLong.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    sendLongTests();
                }
            });
            mCentralMute.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Passes the new mute state. Muting forces mWarning to false inside
                    // playWarnSound, which stops and releases the player. Unmuting also passes
                    // false, so the clip only starts again when the next status refresh calls
                    // playWarnSound(true).
                    mMuted = !mMuted;
                    playWarnSound(mMuted);
                }
            });
            // Runs after every view reference is bound, because init may go straight to
            // finishedLoading, which updates those views.
            init();
        }

        return mRootView;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The hosting activity must implement ActivityController, or this cast throws a
        // ClassCastException. The fragment then registers itself for all five listener roles.
        mController = (ActivityController)activity;
        mController.setBackListener(this);
        mController.setLoadingListener(this);
        mController.setTestStatusListener(this);
        mController.setLightListener(this);
        mController.setCentralListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registers itself again on every resume, so controller callbacks reach this fragment
        // again. If the central screen is active and the monitor is missing or reports that it is
        // not alive, the monitor is restarted.
        if(isAdded()) {
            mController.setBackListener(this);
            mController.setLoadingListener(this);
            mController.setTestStatusListener(this);
            mController.setLightListener(this);
            mController.setCentralListener(this);
            mGUIAlive = true;
            if(mMenuActive == MENU_CENTRAL) {
                if(mController.getCentralMonitor() == null || !mController.getCentralMonitor().isAlive()) {
                    mController.restartCentralMonitor();
                }
            }
        }

    }

    @Override
    public void onStop() {
        super.onStop();
        // Stops the warning repeater and releases the player when the fragment stops. mMuted is
        // reset too, so a later error can sound again after the fragment returns.
        try {
            mGUIAlive = false;
            mHandler.removeCallbacks(warnRepeater);

            if(mMediaPlayer != null) {
                mMediaPlayer.stop();
                mMediaPlayer.release();
                mMediaPlayer = null;
                mWarnSoundActive = false;
                mMuted = false;
            }
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDetach()
    {
        super.onDetach();
    }

    public void BackPressedDialog()
    {
        // Logout confirmation. Confirming shows the progress view and then hands control to the
        // controller; cancelling does nothing.
        AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
        alert.setTitle(getString(R.string.logout_query_title));
        alert.setMessage(getString(R.string.logout_query_message));

        alert.setPositiveButton(getString(R.string.objects_create_error_ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                LinearLayout mLogoutProgress = (LinearLayout) mRootView.findViewById(R.id.LogoutProgress);
                mLogoutProgress.setVisibility(View.VISIBLE);
                mController.logoutWithPrompt();
            }
        });

        alert.setNegativeButton(getString(R.string.Cancel_Noun), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // Code for cancel button.
            }
        });
        alert.show();
    }

    @Override
    public boolean BackPressed() {
        // On the loading screen, back cancels loading, shows a cancel message and asks the
        // controller to wait for saving; cancelDone later logs out without saving. On the central
        // screen, back asks for confirmation first. The method always returns true.
        if (mMenuActive == MENU_LOADING) {
            mController.cancelLoading();
            updateLoadingMessage(getString(R.string.cloud_loading_cancel), false);
            mController.waitSaving();
        } else if (mMenuActive == MENU_CENTRAL) {
            BackPressedDialog();
        }
        return true;
    }

    public void HelpPressed()
    {
    }

    public void init()
    {
        // Leaves at once when there is no central-mode data, it is inactive, or it has an empty
        // owner. At that point mMenuActive is still MENU_LOADING, so BackPressed takes the
        // cancel-loading path.
        mActiveCMD = mController.getCurrentCMData();
        if((mActiveCMD != null) && mActiveCMD.CMActive) {
            if (mActiveCMD.CMOwner.isEmpty()) {
                BackPressed();
                return;
            }
            if (mLoading) {
                //show loading-screen
                mMenuActive = MENU_LOADING;
                // The controller later calls finishedLoading through LoadingListener. Until then,
                // updateLoadingMessage fills the texts of this screen.
                loadLoadingScreen(true);
                updateLoadingMessage(getString(R.string.cloud_loading_local), true);
            } else {
                finishedLoading();
            }
        } else {
            BackPressed(); //central-mode parameters are inactive!
        }
    }

    public void loadLoadingScreen(boolean visible)
    {
        // A ViewStub can only be inflated once, so the stub is inflated on the first visible
        // request and later calls only switch visibility. A request to hide before inflation does
        // nothing.
        if(mWindowCloudLoading == null && visible) {
            ViewStub stub = (ViewStub) mRootView.findViewById(R.id.ObjectsCloudLoadingStub);
            mWindowCloudLoading = stub.inflate();
            LinearLayout layout = (LinearLayout) mWindowCloudLoading.findViewById(R.id.CloudLoadingScreen);
            Button mCloudLoadingCancel = (Button) mWindowCloudLoading.findViewById(R.id.CloudLoadingCancel);
            mCloudLoadingProgress = (ProgressBar) mWindowCloudLoading.findViewById(R.id.CloudLoadingProgress);
            mCloudLoadingStatus = (TextView) mWindowCloudLoading.findViewById(R.id.CloudLoadingStatus);
            mCloudLoadingStatusTop = (TextView) mWindowCloudLoading.findViewById(R.id.CloudLoadingStatusTop);
            mCloudLoadingRetry = (Button) mWindowCloudLoading.findViewById(R.id.CloudLoadingRetry);

            mCloudLoadingCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v){
                    BackPressed();
                }
            });
            mCloudLoadingRetry.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v){
                }
            });

            // Tints the indeterminate spinner with the app's dark blue.
            mCloudLoadingProgress.getIndeterminateDrawable().setColorFilter(getResources().getColor(R.color.RP_neoCI_blue_dark), PorterDuff.Mode.SRC_IN);
        }
        if(visible) {
            mWindowCloudLoading.setVisibility(View.VISIBLE);
        } else if(mWindowCloudLoading != null) {
            mWindowCloudLoading.setVisibility(View.GONE);
        }
    }

    @Override
    public void finishedLoading() {
        // Runs the steps in order, and any failed check leaves through BackPressed before the
        // screen is switched. The steps are: adapt settings, require the user agreement, resolve
        // the object, select it, copy its nodes, pick the status-round threshold, derive the
        // initial status, then switch to MENU_CENTRAL and refresh.
        mController.adaptSettings(false, true);

        if(!mController.acknowledgedUserAgreement()) { //Make sure user has agreed to terms before doing anything
            mController.showNotice(getString(R.string.central_no_agreement));
            BackPressed();
            return;
        }

        // The object id comes from the central-mode data. If no such object exists, the screen is
        // left, while mMenuActive is still MENU_LOADING.
        mActiveObject = mController.getObject(mActiveCMD.CMObjectId); //set active object for instant access
        if (mActiveObject == null) {
            BackPressed();
            return;
        }

        mController.chooseObject(true, mActiveCMD.CMObjectId);

        mActiveNodes.clear();
        mSortedNodes.clear();
        // Copies the object's nodes. mActiveNodes keeps their order, and mSortedNodes maps each
        // network address to its node.
        for(Node n:mController.getObjectDevices(mActiveObject.ObjectID)) {
            mActiveNodes.add(n);
            mSortedNodes.put(n.NodeNetworkAddress,n);
        }
        mMuted = false;
        // Example: with CMStatusInterval equal to 3, the threshold is 5, so getStatus restarts a
        // round that is still running on the fifth call that overlaps it.
        if(mActiveCMD.CMStatusInterval == 2) {
            GETTING_STATUS_RESET   = 8;
        } else if(mActiveCMD.CMStatusInterval == 3) {
            GETTING_STATUS_RESET   = 5;
        } else if(mActiveCMD.CMStatusInterval == 10) {
            GETTING_STATUS_RESET   = 2;
        } else {//any other interval
            GETTING_STATUS_RESET   = 15;
        }
        // The bridge and plugged-in checks below can override the no-lights state. For example,
        // with no nodes, the bridge-failure flag set and no bridge connection, the initial status
        // is CC_ERROR.
        if(mActiveNodes.isEmpty()) mCurrentCentralStatus = CC_NO_LIGHTS;

        if (mActiveCMD.CMStatusFlagsBridgeFailure && !mController.isBridgeConnected()) {
            mCurrentCentralStatus = CC_ERROR;
        } else if(mActiveCMD.CMStatusFlagsPluggedInFailure && !mController.isPluggedIn()) {
            mCurrentCentralStatus = CC_WARN;
        }

        // The three updates run only after mActiveObject, mActiveCMD and the initial status are
        // set, because each of them reads those fields.
        mController.hideSytemUI(true);
        mMenuActive = MENU_CENTRAL;

        mGUIAlive = true;

        updateTitle();
        updateStatusDisplay();
        updateGUIs();

        // The loading screen stays visible until the first posted refresh from updateCentralGUI
        // hides it.
        mExitLoadingScreen = true;

        mController.restartCentralMonitor();

        // The dialog is posted, so it is shown after finishedLoading has returned and the screen
        // has been set up.
        if(mController.autostartCheck()) {//show dialog with autostart prompt
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    AutostartDialog();
                }
            });
        }
    }

    public void AutostartDialog()
    {
        AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
        alert.setTitle(getString(R.string.autostart_query_title));
        alert.setMessage(getString(R.string.autostart_query_message));

        // Confirming asks the controller to request the autostart permission; cancelling does
        // nothing.
        alert.setPositiveButton(getString(R.string.objects_create_error_ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                mController.requestAutostartPermission();
            }
        });

        alert.setNegativeButton(getString(R.string.Cancel_Noun), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // Code for cancel button.
            }
        });
        alert.show();
    }

    @Override
    public void canceledLoading() {
        // Only leaves the screen if loading is still in progress. A cancel reported after the
        // central screen is up is ignored.
        if(mMenuActive == MENU_LOADING) BackPressed();
    }

    @Override
    public boolean errorLoading() {
        // Returns true only while the loading screen is the current screen.
        return (mMenuActive == MENU_LOADING);
    }

    @Override
    public void updateLoadingMessage(String message, boolean topMessage) {
        // Does nothing until the loading screen has been inflated. A top message replaces the
        // upper line and clears the lower one. Any other message goes in the lower line, under a
        // generic loading title.
        if(mMenuActive == MENU_LOADING && mCloudLoadingProgress != null) {
            mCloudLoadingProgress.setVisibility(View.VISIBLE);
            if(topMessage) {
                mCloudLoadingStatusTop.setText(message);
                mCloudLoadingStatus.setText("");
            } else {
                mCloudLoadingStatusTop.setText(getString(R.string.cloud_display_load));
                mCloudLoadingStatus.setText(message);
            }
        }
    }

    @Override
    public void networkFound() {
    }

    @Override
    public void cancelDone() {
        // Called once cancelling is done, after the cancel path in BackPressed, and logs out
        // without saving.
        mController.logoutNoSave();
    }

    public void updateTitle() {
        mTopLogo.setVisibility(View.INVISIBLE);
        mLogoTextWindow.setVisibility(View.VISIBLE);
        // Replaces the logo with the active object's full name, so mActiveObject must already be
        // set.
        mLogoText.setText(mActiveObject.getFullName()); //Shows object-name in title bar
    }

    public void updateStatus() {
        // With no nodes the status is CC_NO_LIGHTS, whatever the monitor reports.
        if(mActiveNodes.isEmpty()) {
            mCurrentCentralStatus = CC_NO_LIGHTS;
            return;
        }

        // When there is no monitor, the result is CC_ERROR. Otherwise an error beats a warning,
        // which beats OK. For example, a monitor that reports both an error and a warning gives
        // CC_ERROR.
        boolean mError = true; //err on the side of caution and suppose an error
        boolean mWarn = false;
        if(mController.getCentralMonitor() != null) {
            mError = mController.getCentralMonitor().hasCentralError();
            mWarn = mController.getCentralMonitor().hasCentralWarn();
        }

        if(mError) {
            mCurrentCentralStatus = CC_ERROR;
        } else if(mWarn) {
            mCurrentCentralStatus = CC_WARN;
        } else {
            mCurrentCentralStatus = CC_OKAY;
        }
    }

    //WARN Sound settings
    private void repeatWarnSound()
    {
        // Replays the non-looping clip only if every condition for an audible error still holds.
        // It can therefore run without effect after the state has changed.
        if(mWarnSoundActive && !mMuted && mCurrentCentralStatus == CC_ERROR && mActiveCMD.CMWarnSound && mMediaPlayer != null) mMediaPlayer.start();
    }

    /**
     * Any reason to be silent, such as mute, a non-error status or the sound being disabled, turns
     * the request into "off". A player is created only when sound is wanted and none exists. If a
     * player exists and the state is unchanged, the method returns, so a repeated
     * playWarnSound(true) during a lasting error does not restart the clip.
     */
    private void playWarnSound(boolean mWarning)
    {
        if(mMuted || mCurrentCentralStatus != CC_ERROR || !mActiveCMD.CMWarnSound) mWarning = false;
        if(mMediaPlayer == null) {
            if(mWarning) {
                mMediaPlayer = MediaPlayer.create(getContext(), R.raw.warn_sound_test);
            }
        } else if(mWarnSoundActive == mWarning) {
            return; //prevent sound-reset if state hasn't changed
        }
        // The pending repeater is removed before it may be posted again, so at most one repeat
        // chain runs.
        mHandler.removeCallbacks(warnRepeater);
        mWarnSoundActive = mWarning; //warn status is changing
        updateWarnMuteButton();
        if(mMediaPlayer != null) {
            if (mWarning) {
                mMediaPlayer.setLooping(false);
                mMediaPlayer.start();
                // While the warning stays active, the clip starts now and warnRepeater replays it
                // every WARN_REPEAT_INTERVAL.
                mHandler.postDelayed(warnRepeater, WARN_REPEAT_INTERVAL);
            } else {
                // Turning the sound off stops and releases the player. The next error therefore
                // creates a new player.
                mMediaPlayer.stop();
                mMediaPlayer.release();
                mMediaPlayer = null;
            }
        }
    }

    private void updateWarnMuteButton()
    {
        // The mute button is visible only in the error state with warning sound enabled. Its icon
        // shows sound-on while mWarnSoundActive is true and silent otherwise.
        if(mCurrentCentralStatus == CC_ERROR && mActiveCMD.CMWarnSound) {
            mCentralMute.setVisibility(View.VISIBLE);
            if(mWarnSoundActive) {
                mCentralMute.setImageResource(android.R.drawable.ic_lock_silent_mode_off);
            } else {
                mCentralMute.setImageResource(android.R.drawable.ic_lock_silent_mode);
            }
        } else {
            mCentralMute.setVisibility(View.GONE);
        }
    }

    private void updateStatusDisplay()
    {
        // Maps each status to a background and a text. Only the error state asks for sound. The
        // other three states clear mMuted and turn the sound off, so muting lasts only until the
        // error clears.
        if(mCurrentCentralStatus == CC_ERROR) {
            mCentralStatusBG.setBackground(getResources().getDrawable(R.drawable.button_c_red));
            mCentralStatusText.setText(getString(R.string.central_status_red));
            playWarnSound(true);
        } else if(mCurrentCentralStatus == CC_WARN) {
            mCentralStatusBG.setBackground(getResources().getDrawable(R.drawable.button_c_yellow));
            mCentralStatusText.setText(getString(R.string.central_status_yellow));
            mMuted = false;
            playWarnSound(false);
        } else if(mCurrentCentralStatus == CC_NO_LIGHTS) {
            mCentralStatusBG.setBackground(getResources().getDrawable(R.drawable.button_c_grey));
            mCentralStatusText.setText(getString(R.string.central_status_grey));
            mMuted = false;
            playWarnSound(false);
        } else {
            mCentralStatusBG.setBackground(getResources().getDrawable(R.drawable.button_c_green));
            mCentralStatusText.setText(getString(R.string.central_status_green));
            mMuted = false;
            playWarnSound(false);
        }
        // Called again because playWarnSound may return early without updating the button, for
        // example when the sound state is unchanged.
        updateWarnMuteButton();
    }

    private void updateGUIs()
    {
        // The block switch and the test buttons are enabled only when the central-mode data shows
        // them. A test button also stays disabled while its own test starts are being sent, and
        // sendShortTests, sendLongTests and the finish methods call this method again to reflect
        // that.
        mCentralBlockSwitch.setEnabled(mActiveCMD.CMShowBlock);
        if(mActiveCMD.CMShowBlock) {
            mCentralBlockText.setTextColor(getResources().getColor(R.color.RP_neoCI_grey_dark));
        } else {
            mCentralBlockText.setTextColor(getResources().getColor(R.color.RP_neoCI_grey));
        }

        mCentralTestShort.setEnabled(mActiveCMD.CMShowTestShort && !mStartingShortTests);
        mCentralTestLong.setEnabled(mActiveCMD.CMShowTestLong && !mStartingLongTests);

        //Setup password protected GUIs
        //Block
        if(mActiveCMD.CMShowBlock && mActiveCMD.CMUsePassBlock) {
            mCentralBlockProtection.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
                    LayoutInflater inflater = getActivity().getLayoutInflater();
                    View layout = inflater.inflate(R.layout.central_gui_password,null);
                    // These three fields are shared by all three password dialogs, so they always
                    // point at the views of the dialog opened last.
                    mCentralPasswordProtectionEntry = (EditText) layout.findViewById(R.id.CentralGuiPasswordEntry);
                    mCentralPasswordProtectionError = (TextView) layout.findViewById(R.id.CentralGuiPasswordError);
                    mCentralPasswordProtectionShow = (ImageButton) layout.findViewById(R.id.CentralGuiPasswordShow);
                    mCentralPasswordProtectionShow.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Compares the entry's current transformation with the shared
                            // PasswordTransformationMethod instance, then switches between masked
                            // and plain text and swaps the eye icon to match.
                            if(mCentralPasswordProtectionEntry.getTransformationMethod().equals(PasswordTransformationMethod.getInstance())) {
                                mCentralPasswordProtectionEntry.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                                mCentralPasswordProtectionShow.setImageResource(R.drawable.ic_visibility_off_24px);
                            } else {
                                mCentralPasswordProtectionEntry.setTransformationMethod(PasswordTransformationMethod.getInstance());
                                mCentralPasswordProtectionShow.setImageResource(R.drawable.ic_visibility_24px);
                            }
                        }
                    });
                    Button commit = (Button) layout.findViewById(R.id.CentralGuiPasswordCommit);
                    Button cancel = (Button) layout.findViewById(R.id.CentralGuiPasswordCancel);
                    commit.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // An empty entry is rejected before the password check.
                            String authcode = mCentralPasswordProtectionEntry.getText().toString();
                            if(!authcode.isEmpty()) {
                                // Pattern.quote makes the entry literal, and String.matches must
                                // cover the whole string, so this succeeds only when the stored
                                // password equals the entry exactly. For example, the entry "a.c"
                                // matches "a.c" but not "abc".
                                if (mActiveCMD.CMPassBlock.matches(Pattern.quote(authcode))) {
                                    // Flipping the switch fires its change listener, which starts
                                    // the block or unblock sweep.
                                    mCentralBlockSwitch.setChecked(!mCentralBlockSwitch.isChecked());
                                    // Hides the soft keyboard using the focused view's window
                                    // token. If nothing has focus, a new unattached view supplies
                                    // the token.
                                    View keyview = getActivity().getCurrentFocus();
                                    if (keyview == null) {
                                        keyview = new View(getActivity());
                                    }
                                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
                                    imm.hideSoftInputFromWindow(keyview.getWindowToken(), 0);

                                    // The dialog is read from the button's tag because the
                                    // listeners are created before the dialog exists. The tags are
                                    // set just before it is shown.
                                    AlertDialog dialog = (AlertDialog) v.getTag();
                                    dialog.dismiss();
                                } else {
                                    // A wrong password leaves the dialog open and shows an error
                                    // text, so the user can try again.
                                    mCentralPasswordProtectionError.setText(getString(R.string.central_password_false));
                                }
                            } else {
                                mCentralPasswordProtectionError.setText(getString(R.string.central_password_empty));
                            }
                        }
                    });
                    cancel.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            View keyview = getActivity().getCurrentFocus();
                            if (keyview == null) {
                                keyview = new View(getActivity());
                            }
                            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(keyview.getWindowToken(), 0);

                            AlertDialog dialog = (AlertDialog) v.getTag();
                            dialog.dismiss();
                        }
                    });
                    alert.setView(layout);
                    AlertDialog dialog = alert.create();
                    // Both buttons carry the dialog, so either one can dismiss it.
                    cancel.setTag(dialog);
                    commit.setTag(dialog);
                    dialog.show();
                }
            });
            mCentralBlockProtection.setClickable(true);
        } else {
            mCentralBlockProtection.setClickable(false);
        }

        //Short Test
        if(mActiveCMD.CMShowTestShort && mActiveCMD.CMUsePassTestShort) {
            mCentralTestShortProtection.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
                    LayoutInflater inflater = getActivity().getLayoutInflater();
                    View layout = inflater.inflate(R.layout.central_gui_password,null);
                    mCentralPasswordProtectionEntry = (EditText) layout.findViewById(R.id.CentralGuiPasswordEntry);
                    mCentralPasswordProtectionError = (TextView) layout.findViewById(R.id.CentralGuiPasswordError);
                    mCentralPasswordProtectionShow = (ImageButton) layout.findViewById(R.id.CentralGuiPasswordShow);
                    mCentralPasswordProtectionShow.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if(mCentralPasswordProtectionEntry.getTransformationMethod().equals(PasswordTransformationMethod.getInstance())) {
                                mCentralPasswordProtectionEntry.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                                mCentralPasswordProtectionShow.setImageResource(R.drawable.ic_visibility_off_24px);
                            } else {
                                mCentralPasswordProtectionEntry.setTransformationMethod(PasswordTransformationMethod.getInstance());
                                mCentralPasswordProtectionShow.setImageResource(R.drawable.ic_visibility_24px);
                            }
                        }
                    });
                    Button commit = (Button) layout.findViewById(R.id.CentralGuiPasswordCommit);
                    Button cancel = (Button) layout.findViewById(R.id.CentralGuiPasswordCancel);
                    commit.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            String authcode = mCentralPasswordProtectionEntry.getText().toString();
                            if(!authcode.isEmpty()) {
                                if (mActiveCMD.CMPassTestShort.matches(Pattern.quote(authcode))) {
                                    // Runs the short-test button's own click listener, which calls
                                    // sendShortTests.
                                    mCentralTestShort.callOnClick();

                                    View keyview = getActivity().getCurrentFocus();
                                    if (keyview == null) {
                                        keyview = new View(getActivity());
                                    }
                                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
                                    imm.hideSoftInputFromWindow(keyview.getWindowToken(), 0);

                                    AlertDialog dialog = (AlertDialog) v.getTag();
                                    dialog.dismiss();
                                } else {
                                    mCentralPasswordProtectionError.setText(getString(R.string.central_password_false));
                                }
                            } else {
                                mCentralPasswordProtectionError.setText(getString(R.string.central_password_empty));
                            }
                        }
                    });
                    cancel.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            View keyview = getActivity().getCurrentFocus();
                            if (keyview == null) {
                                keyview = new View(getActivity());
                            }
                            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(keyview.getWindowToken(), 0);

                            AlertDialog dialog = (AlertDialog) v.getTag();
                            dialog.dismiss();
                        }
                    });
                    alert.setView(layout);
                    AlertDialog dialog = alert.create();
                    cancel.setTag(dialog);
                    commit.setTag(dialog);
                    dialog.show();
                }
            });
            mCentralTestShortProtection.setClickable(true);
        } else {
            mCentralTestShortProtection.setClickable(false);
        }

        //Long Test
        if(mActiveCMD.CMShowTestLong && mActiveCMD.CMUsePassTestLong) {
            mCentralTestLongProtection.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
                    LayoutInflater inflater = getActivity().getLayoutInflater();
                    View layout = inflater.inflate(R.layout.central_gui_password,null);
                    mCentralPasswordProtectionEntry = (EditText) layout.findViewById(R.id.CentralGuiPasswordEntry);
                    mCentralPasswordProtectionError = (TextView) layout.findViewById(R.id.CentralGuiPasswordError);
                    mCentralPasswordProtectionShow = (ImageButton) layout.findViewById(R.id.CentralGuiPasswordShow);
                    mCentralPasswordProtectionShow.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if(mCentralPasswordProtectionEntry.getTransformationMethod().equals(PasswordTransformationMethod.getInstance())) {
                                mCentralPasswordProtectionEntry.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                                mCentralPasswordProtectionShow.setImageResource(R.drawable.ic_visibility_off_24px);
                            } else {
                                mCentralPasswordProtectionEntry.setTransformationMethod(PasswordTransformationMethod.getInstance());
                                mCentralPasswordProtectionShow.setImageResource(R.drawable.ic_visibility_24px);
                            }
                        }
                    });
                    Button commit = (Button) layout.findViewById(R.id.CentralGuiPasswordCommit);
                    Button cancel = (Button) layout.findViewById(R.id.CentralGuiPasswordCancel);
                    commit.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            String authcode = mCentralPasswordProtectionEntry.getText().toString();
                            if(!authcode.isEmpty()) {
                                if (mActiveCMD.CMPassTestLong.matches(Pattern.quote(authcode))) {
                                    // Runs the long-test button's own click listener, which calls
                                    // sendLongTests.
                                    mCentralTestLong.callOnClick();

                                    View keyview = getActivity().getCurrentFocus();
                                    if (keyview == null) {
                                        keyview = new View(getActivity());
                                    }
                                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
                                    imm.hideSoftInputFromWindow(keyview.getWindowToken(), 0);

                                    AlertDialog dialog = (AlertDialog) v.getTag();
                                    dialog.dismiss();
                                } else {
                                    mCentralPasswordProtectionError.setText(getString(R.string.central_password_false));
                                }
                            } else {
                                mCentralPasswordProtectionError.setText(getString(R.string.central_password_empty));
                            }
                        }
                    });
                    cancel.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            View keyview = getActivity().getCurrentFocus();
                            if (keyview == null) {
                                keyview = new View(getActivity());
                            }
                            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(keyview.getWindowToken(), 0);

                            AlertDialog dialog = (AlertDialog) v.getTag();
                            dialog.dismiss();
                        }
                    });
                    alert.setView(layout);
                    AlertDialog dialog = alert.create();
                    cancel.setTag(dialog);
                    commit.setTag(dialog);
                    dialog.show();
                }
            });
            mCentralTestLongProtection.setClickable(true);
        } else {
            mCentralTestLongProtection.setClickable(false);
        }
    }

    @Override
    public void updateCentralGUI() {
        // mGUIAlive is checked before posting and again when the runnable runs, because onStop can
        // run in between. The refresh re-reads the monitor status, then redraws the status display
        // and the controls.
        if(mGUIAlive) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (mMenuActive == MENU_CENTRAL && mGUIAlive) {
                        // The loading screen is hidden only on the first refresh after
                        // finishedLoading.
                        if(mExitLoadingScreen) {
                            loadLoadingScreen(false);
                            mExitLoadingScreen = false;
                        }

                        updateStatus();
                        updateStatusDisplay();
                        updateGUIs();
                    }
                }
            });
        }
    }
    @Override
    public void startStatusRequests() {
        // Posting runs getStatus on mHandler's thread. nodeStatusFinished also uses this method to
        // start a new round.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                getStatus();
            }
        });
    }

    @Override
    public void startBlocking(final boolean block) {
        // Like the test starters below, this runs the action on mHandler's thread, exactly as if
        // the user had used the control, but without any password check.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                setBlocked(block);
            }
        });
    }

    @Override
    public void startShortTests() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                sendShortTests();
            }
        });
    }

    @Override
    public void startLongTests() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                sendLongTests();
            }
        });
    }

    /**
     * Builds the indices 0 to n-1 and shuffles them. For example, with three nodes the order might
     * become [2, 0, 1], and the status round then queries mActiveNodes[2] first.
     */
    public void getNewShuffleOrder()
    {
        ArrayList<Integer> newShuffle = new ArrayList<>();
        for (int i = 0; i < mActiveNodes.size(); i++) {
            newShuffle.add(i);
        }
        Collections.shuffle(newShuffle);
        mShuffleOrder.clear();
        mShuffleOrder.addAll(newShuffle);
    }



    /**
     * If a round is running, each call only counts. When the count reaches GETTING_STATUS_RESET,
     * the count is reset and a new round replaces the running one; with a threshold of 5, calls 1
     * to 4 are ignored and the fifth restarts. A normal finish does not clear the count, so
     * overlapping calls add up across rounds.
     */
    public void getStatus()
    {
        if(mGettingStatus) {
            mGettingStatusCounter++;
            if (mGettingStatusCounter >= GETTING_STATUS_RESET) {
                mGettingStatusCounter = 0;
                mGettingStatus = true;
                mNodeCounter = 0;
                getNewShuffleOrder();
                getNextNodeStatus();
            }
        } else {
            mGettingStatus = true;
            mNodeCounter = 0;
            getNewShuffleOrder();
            getNextNodeStatus();
        }
    }
    /**
     * Re-posts itself until playWarnSound or onStop removes it. repeatWarnSound also checks for a
     * null player.
     */
    private Runnable warnRepeater = new Runnable(){ //repeats the warn sound at a fixed interval while it is active
        public void run(){
            repeatWarnSound();
            mHandler.postDelayed(warnRepeater, WARN_REPEAT_INTERVAL);
        }};
    /**
     * Cancels any pending block timeout from an earlier sweep, then starts a new sweep at the
     * first node with a clean retry count and success assumed.
     */
    public void setBlocked(boolean blocked)
    {
        mHandler.removeCallbacks(blockTimeOut);
        mBlocking = true;
        mBlockLightsSuccess = true;
        mBlockLights = blocked;
        mBlockRepeats = 0;
        mNodeCounterBlock = 0;
        setNextBlock();
    }
    /**
     * First sends setTestParameters with 3 to every node at once, without waiting. Then it starts
     * the one-at-a-time sequence in setNextShortTest, which sends 0 to each node and waits for its
     * acknowledgement or timeout.
     */
    public void sendShortTests()
    {
        mStartingShortTests = true;
        mStartingShortTestsSuccess = true;
        updateGUIs();
        mNodeCounterTestShort = 0;
        for(Node n:mActiveNodes) {
            mController.setTestParameters(false,3, n.NodeNetworkAddress,mActiveObject.ObjectNetworkKey);
        }
        setNextShortTest();
    }
    /**
     * Same as sendShortTests, but with the long-test flag set in each setTestParameters call.
     */
    public void sendLongTests()
    {
        mStartingLongTests = true;
        mStartingLongTestsSuccess = true;
        updateGUIs();
        mNodeCounterTestLong = 0;
        for(Node n:mActiveNodes) {
            mController.setTestParameters(true,3, n.NodeNetworkAddress,mActiveObject.ObjectNetworkKey);
        }
        setNextLongTest();
    }
    /**
     * Nodes with address 0 are skipped by advancing and recursing, so the depth equals the number
     * of consecutive zero addresses. Any other node gets one request, and the round continues only
     * from NodestateReceived or NodestateTimedOut for that address. Losing the bridge ends the
     * round at once.
     */
    public void getNextNodeStatus()
    {
        if(mController.isBridgeConnected()) {
            if (mNodeCounter < mActiveNodes.size()) {
                int mID = mShuffleOrder.get(mNodeCounter);
                int mNode = mActiveNodes.get(mID).NodeNetworkAddress;
                if(mNode == 0) {
                    mNodeCounter++;
                    getNextNodeStatus();
                } else {
                    mCurrentNode = mNode;
                    mController.requestNodestate(mNode, mActiveObject.ObjectNetworkKey);
                }
            } else {
                nodeStatusFinished();
            }
        } else {
            //Stop if there is no longer a connection to the bridge!
            nodeStatusFinished();
        }
    }
    /**
     * Sends block or unblock to one node at a time, depending on mBlockLights, and skips address
     * 0. A 1000 ms timeout is armed before each command. lightAckReceived cancels it and advances;
     * otherwise blockTimeOut resends the command. Losing the bridge ends the sweep as failed.
     */
    public void setNextBlock()
    {
        if(mController.isBridgeConnected()) {
            if (mNodeCounterBlock < mActiveNodes.size()) {
                int mNode = mActiveNodes.get(mNodeCounterBlock).NodeNetworkAddress;
                if(mBlockLights) {
                    if(mNode == 0) {
                        mNodeCounterBlock++;
                        setNextBlock();
                    } else {
                        mHandler.postDelayed(blockTimeOut, 1000); //set timeout for next command
                        mController.blockLight(mNode, mActiveObject.ObjectNetworkKey);
                        mCurrentNodeBlock = mNode;
                    }
                } else {
                    if(mNode == 0) {
                        mNodeCounterBlock++;
                        setNextBlock();
                    } else {
                        mHandler.postDelayed(blockTimeOut, 1000); //set timeout for next command
                        mController.unblockLight(mNode, mActiveObject.ObjectNetworkKey);
                        mCurrentNodeBlock = mNode;
                    }
                }
            } else {
                blockFinished();
            }
        } else {
            //Stop if there is no longer a connection to the bridge!
            mBlockLightsSuccess = false;
            blockFinished();
        }
    }
    /**
     * Sends the per-node test command and then waits for shortTestAckReceived or shortTestTimeout.
     * No handler timeout is armed here, so the sweep advances only on those callbacks or on loss
     * of the bridge.
     */
    public void setNextShortTest()
    {
        if(mController.isBridgeConnected()) {
            if (mNodeCounterTestShort < mActiveNodes.size()) {
                int mNode = mActiveNodes.get(mNodeCounterTestShort).NodeNetworkAddress;
                if(mNode == 0) {
                    mNodeCounterTestShort++;
                    setNextShortTest();
                } else {
                    mController.setTestParameters(false, 0,mNode, mActiveObject.ObjectNetworkKey);
                    mCurrentNodeTestShort = mNode;
                }
            } else {
                startingShortTestFinished();
            }
        } else {
            //Stop if there is no longer a connection to the bridge!
            mStartingShortTestsSuccess = false;
            startingShortTestFinished();
        }
    }
    /**
     * The long-test counterpart of setNextShortTest. It advances only on longTestAckReceived or
     * longTestTimeout.
     */
    public void setNextLongTest()
    {
        if(mController.isBridgeConnected()) {
            if (mNodeCounterTestLong < mActiveNodes.size()) {
                int mNode = mActiveNodes.get(mNodeCounterTestLong).NodeNetworkAddress;
                if(mNode == 0) {
                    mNodeCounterTestLong++;
                    setNextLongTest();
                } else {
                    mController.setTestParameters(true, 0,mNode, mActiveObject.ObjectNetworkKey);
                    mCurrentNodeTestLong = mNode;
                }
            } else {
                startingLongTestFinished();
            }
        } else {
            //Stop if there is no longer a connection to the bridge!
            mStartingLongTestsSuccess = false;
            startingLongTestFinished();
        }
    }
    /**
     * Clears the round state, so late node replies no longer match. mCurrentNode reset to 0 cannot
     * equal any queried address, since address 0 is never queried.
     */
    public void nodeStatusFinished()
    {
        mGettingStatus = false;
        mCurrentNode = 0;
        if(mGettingStatusCounter >= GETTING_STATUS_RESET) {
            mGettingStatusCounter = 0;
            startStatusRequests();
        }
    }
    /**
     * Picks one of four notices from the direction and the success flag. Clearing mBlocking makes
     * late acknowledgements for this sweep be ignored.
     */
    public void blockFinished()
    {
        if(mBlockLights) {
            if(mBlockLightsSuccess) {
                mController.createCustomCMN(getString(R.string.central_notice_block_success));
            } else {
                mController.createCustomCMN(getString(R.string.central_notice_block_failure));
            }
        } else {
            if(mBlockLightsSuccess) {
                mController.createCustomCMN(getString(R.string.central_notice_unblock_success));
            } else {
                mController.createCustomCMN(getString(R.string.central_notice_unblock_failure));
            }
        }
        mBlocking = false;
        mCurrentNodeBlock = 0;
    }
    /**
     * Reports the outcome and then calls updateGUIs, so the short-test button is enabled again if
     * the data still shows it.
     */
    public void startingShortTestFinished()
    {
        if(mStartingShortTestsSuccess) {
            mController.createCustomCMN(getString(R.string.central_notice_short_success));
        } else {
            mController.createCustomCMN(getString(R.string.central_notice_short_failure));
        }
        mStartingShortTests = false;
        mCurrentNodeTestShort = 0;
        updateGUIs();
    }
    public void startingLongTestFinished()
    {
        if(mStartingLongTestsSuccess) {
            mController.createCustomCMN(getString(R.string.central_notice_long_success));
        } else {
            mController.createCustomCMN(getString(R.string.central_notice_long_failure));
        }
        mStartingLongTests = false;
        mCurrentNodeTestLong = 0;
        updateGUIs();
    }
    private Runnable blockTimeOut = new Runnable(){ //Executed if a not-yet-received block/unblock-command has timed out
        public void run(){
            if(mController.isApplicationStillLiving()) {
                // Each expiry resends to the same node. On the fourth expiry the node is skipped
                // and the whole run is marked failed. mBlockRepeats is cleared here, in
                // setBlocked and when a node acknowledges, so each node gets its own retries.
                // If the application is no longer alive, nothing is resent and mBlocking
                // stays set.
                mBlockRepeats++;
                if(mBlockRepeats >= 4) {
                    //failed, give up on this node
                    mBlockRepeats = 0;
                    mNodeCounterBlock++; //do next
                    mBlockLightsSuccess = false;
                }
                setNextBlock();
            }
        }};

    /**
     * Only a reply for the node currently awaited advances the round. Replies for other nodes, or
     * replies that arrive when no round is running, are ignored.
     */
    @Override
    public void NodestateReceived(int NodeID) {
        if(mGettingStatus && mCurrentNode == NodeID) {
            mNodeCounter++;
            getNextNodeStatus();
        }
    }

    @Override
    public void NodestateTimedOut(int NodeID) {
        if(mGettingStatus && mCurrentNode == NodeID) {
            // A status timeout reports the node to the controller as an error, with the current
            // Unix time, and the round then moves on to the next node.
            mController.detectedError(NodeID,1,mController.getCurrentUnixTime(),false,false);
            mNodeCounter++;
            getNextNodeStatus();
        }
    }
    @Override
    public void NodestateCanceled(int NodeID) {
    }
    @Override
    public void lightAckReceived(int NodeID) {
        // Only the awaited node's acknowledgement counts. It cancels the pending timeout and
        // clears the retry count before the next node is sent.
        if(mBlocking && NodeID == mCurrentNodeBlock) {
            mHandler.removeCallbacks(blockTimeOut);
            mBlockRepeats = 0;
            mNodeCounterBlock++;
            setNextBlock();
        }
    }

    @Override
    public void shortTestAckReceived(int NodeID, boolean success, boolean longTest, boolean lightNotReady) {
        if(mStartingShortTests && NodeID == mCurrentNodeTestShort) {
            // A failed acknowledgement marks the whole run as failed, but the sweep still
            // continues with the remaining nodes.
            if(!success) {
                mStartingShortTestsSuccess = false;
            }
            mNodeCounterTestShort++;
            setNextShortTest();
        }
    }

    @Override
    public void longTestAckReceived(int NodeID, boolean success, boolean longTest, boolean lightNotReady, boolean lightNotReadyBecauseCharge) {
        if(mStartingLongTests && NodeID == mCurrentNodeTestLong) {
            if(!success) {
                mStartingLongTestsSuccess = false;
            }
            mNodeCounterTestLong++;
            setNextLongTest();
        }
    }

    @Override
    public void shortTestTimeout(int NodeID) {
        // A timeout counts as a failure for the run, and the sweep moves on to the next node.
        if(mStartingShortTests && NodeID == mCurrentNodeTestShort) {
            mStartingShortTestsSuccess = false;
            mNodeCounterTestShort++;
            setNextShortTest();
        }
    }

    @Override
    public void longTestTimeout(int NodeID) {
        if(mStartingLongTests && NodeID == mCurrentNodeTestLong) {
            mStartingLongTestsSuccess = false;
            mNodeCounterTestLong++;
            setNextLongTest();
        }
    }

    @Override
    public void shortTestFinished(int NodeID) {

    }

    @Override
    public void longTestFinished(int NodeID) {

    }

    @Override
    public void dataUpdated(int NodeID, int Type) {

    }

    @Override
    public void StatusReceived(int NodeID, int request, boolean testRunning, boolean testLong) {

    }

    @Override
    public void ReqExtraTimedOut(int NodeID) {

    }

    @Override
    public void lastShortTestReceived(int NodeID, long time) {

    }

    @Override
    public void lastLongTestReceived(int NodeID, long time) {

    }
}
