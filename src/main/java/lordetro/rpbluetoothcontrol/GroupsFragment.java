/*
 * Shows the light groups of the controller's active object as a RecyclerView list, and drives
 * group lighting, group editing and object-wide short and long tests through the
 * ActivityController. In onAttach the fragment registers itself with the controller as back,
 * light, test-status and cloud-status listener, and the controller's callbacks then update the
 * state kept here. updateGroups rebuilds mRdList from the object's groups plus unsaved new-group
 * rows, and the adapter calls back into okClicked, checkIfGroupEditsContains and
 * getRunnerForAdapter. A test runs in phases (starting, countdown, ending, result gathering). Each
 * phase walks mTestNodeIDs one node at a time with the shared mTestCounter, which moves on only
 * when a callback names the node being awaited.
 */
package lordetro.rpbluetoothcontrol;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

/**
 * Implements every listener it registers in onAttach, so controller callbacks act directly on the
 * fields and views of this instance.
 */
public class GroupsFragment extends Fragment implements CloudStatusListener, TestStatusListener, BackListener, LightListener, okListener {
    private static final String TAG = "Groups_fragment";
    private static final boolean mDebugLog = false;
    /**
     * The only menu value; init assigns it to mMenuActive, and the help and title methods check
     * against it.
     */
    private static final int MENU_GROUPS = 0;

    /**
     * Result codes of checkGroupName and checkGroupNameExcept; callers here compare only against
     * ERROR_NONE, so the other two both simply mean rejection.
     */
    private static final int ERROR_NONE = 0;
    private static final int ERROR_NO_NAME = 1;
    private static final int ERROR_DUPLICATE = 2;

    private ActivityController mController;
    private View mRootView;
    private LinearLayout mMainMenu;
    private int mMenuActive;
    private TextView mLogoText;
    private TextView mGroupsTitle;
    private LinearLayout mTestMenu;
    private LinearLayout mTestMenuBG;
    private TextView mTestMenuCancel;
    private TextView mTestMenuStatus;
    private TextView mTestMenuSystem;
    private TextView mTestMenuLong;
    private TextView mTestMenuShort;
    private LinearLayout mGroupsHelpOverlay;
    private ImageView mBottomHelpImage;
    private View mWindowTopHelp;
    private View mWindowBottomHelp;
    private LinearLayout mLogoTextWindow;
    private ImageView mTopLogo;
    private DynamicButton mHelpGroup;
    private DynamicButton mHelpGroupEdit;

    /**
     * Created with the fragment, so it is bound to the Looper of the constructing thread; used for
     * delayed config checks, the test-ending timeout and running cloud-status view changes on that
     * Looper.
     */
    private Handler mHandler = new Handler();

    /**
     * Captured in onAttach; group lists, plans, network key and user-level lookups all go through
     * this object.
     */
    private RPObject mActiveObject;

    private View mBottomPlans;
    private View mBottomAdd;
    private View mBottomTest;

    private LinkedHashMap<Integer, DynamicButton> mGroupButtons = new LinkedHashMap<>();
    /**
     * IDs of the groups currently shown, rebuilt by updateGroups without groups flagged for
     * deletion; lightAckReceived searches only these.
     */
    private ArrayList<Integer> mGroupIDs = new ArrayList<>();
    /**
     * Group IDs whose rows are in rename mode; filled by long clicks, queried by the adapter
     * through checkIfGroupEditsContains and reduced one entry at a time in okClicked.
     */
    private ArrayList<Integer> mGroupEdits = new ArrayList<>();
    /**
     * Node IDs of every group of the active object for the running test, in group order; a node
     * that belongs to two groups appears twice.
     */
    private ArrayList<Integer> mTestNodeIDs = new ArrayList<>();
    /**
     * Parallel to mTestNodeIDs by index; refilled with false when the start phase ends and set to
     * true by the finished callbacks.
     */
    private ArrayList<Boolean> mTestNodeFinished = new ArrayList<>();
    private RecyclerView mGroupsList;
    private RecyclerListAdapter mRecycleAdapter;
    /**
     * Rows handed to the adapter; updateGroups clears and refills it in place, and help empties it
     * while open.
     */
    private ArrayList<RecyclerDriver> mRdList = new ArrayList<>();
    /**
     * Unsaved new-group rows from addNewGroup, appended after the real groups on every rebuild
     * until okClickListener removes the one that was saved.
     */
    private ArrayList<RecyclerDriver> mGroupDummies = new ArrayList<>();
    /**
     * Per-node outcome of the final state requests: each tested node starts as false and becomes
     * true when its node state arrives; handed to the controller before the status screen opens.
     */
    LinkedHashMap<Integer,Boolean> mTemporaryStatus = new LinkedHashMap<>();

    private FrameLayout mTestStatusWindow;
    private ProgressBar mTestStatusProgressBar2;
    private LinearLayout mTestStatusProgressWindow;
    private LinearLayout mTestStatusBG;
    private TextView mTestStatusProgressTime;
    private ProgressBar mTestStatusProgressBar;
    private View mWindowTestStatus;
    private TextView mTestStatusResult;
    private TextView mTestStatusFinish;
    private ImageView mTopCloudStatusImage;
    private Button mTestStatusOK;

    private int mDeleteTotalWidth = 0;
    private int mDeleteSpaceWidth = 0;

    /**
     * Index into mTestNodeIDs shared by all test phases; each phase resets it to 0 and the
     * matching callbacks advance it.
     */
    private int mTestCounter = 0;
    /**
     * Length in hours of the long-test countdown; set by showCapacityTestWarning and 1 until then.
     */
    private int mCurrentAutoHours = 1;
    /**
     * Group whose row gets focus on the next rebuild; 0 means none, and prepareGroup clears it
     * once used.
     */
    private int mGroupToBeFocused = 0;

    private boolean mRevertToggle = false;
    /**
     * Phase flags: mTestStarting while start requests go out node by node, mTestEnding while
     * polling whether tests still run, mTestGetting while node states are collected.
     */
    private boolean mTestStarting = false;
    private boolean mTestEnding = false;
    private boolean mTestGetting = false;
    /**
     * Mode of the current run; it also decides which ack, timeout and finished callbacks are
     * accepted.
     */
    private boolean mTestLong = false;
    /**
     * Set by any failing or succeeding node in the start phase; both can be true after one run.
     */
    private boolean mTestError = false;
    private boolean mTestSuccess = false;
    /**
     * Details from the last accepted ack; they change the message only when exactly one node is
     * tested.
     */
    private boolean mTestAlreadyRunning = false;
    private boolean mTestLightNotReady = false;
    private boolean mTestLightNotReadyCharge = false;
    /**
     * Sticky error flags: while set, the plain transfer icon does not replace the error icon,
     * until cloudStatusIdle clears them.
     */
    private boolean mCloudStatusDownloadErrorDetected = false;
    private boolean mCloudStatusUploadErrorDetected = false;
    private boolean mHelpOpen = false;
    /**
     * Countdown of the current test; cancelled in TestStatusCommit.
     */
    private CountDownTimer mCountDownTimer;

    public static GroupsFragment newInstance() {
        return new GroupsFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is inflated and wired only on the first call; later calls return the cached
        // root, so init and listener setup run once per fragment instance.
        if (mRootView == null) {
            mRootView = inflater.inflate(R.layout.fragment_groups, container, false);
            FrameLayout groupsRoot = (FrameLayout) mRootView.findViewById(R.id.GroupsRoot);
            LinearLayout mainLayout = (LinearLayout) mRootView.findViewById(R.id.GroupsMainLayout);
            LinearLayout mTopBar = (LinearLayout) mRootView.findViewById(R.id.GroupsTopBar);
            LinearLayout mTopHelp = (LinearLayout) mTopBar.findViewById(R.id.LogoHelp);
            LinearLayout mTopBack = (LinearLayout) mTopBar.findViewById(R.id.LogoBack);
            LinearLayout cloudStatusLayout = (LinearLayout) mTopBar.findViewById(R.id.LogoCloudStatus);
            mTopCloudStatusImage = (ImageView) mTopBar.findViewById(R.id.LogoCloudStatusImage);
            mTopLogo = (ImageView) mTopBar.findViewById(R.id.Logo);
            mLogoTextWindow = (LinearLayout) mTopBar.findViewById(R.id.LogoTextWindow);
            mLogoText = (TextView) mTopBar.findViewById(R.id.LogoText);
            mGroupsTitle = (TextView) mRootView.findViewById(R.id.GroupsFragmentTitle);
            mGroupsList = (RecyclerView) mRootView.findViewById(R.id.GroupsList);
            mTestMenu = (LinearLayout) mRootView.findViewById(R.id.TestMenu);
            mTestMenuBG = (LinearLayout) mRootView.findViewById(R.id.TestBG);
            mTestMenuCancel = (TextView) mRootView.findViewById(R.id.TestMenuCancel);
            mTestMenuStatus = (TextView) mRootView.findViewById(R.id.TestMenuStatus);
            mTestMenuSystem = (TextView) mRootView.findViewById(R.id.TestMenuSystem);
            mTestMenuLong = (TextView) mRootView.findViewById(R.id.TestMenuLong);
            mTestMenuShort = (TextView) mRootView.findViewById(R.id.TestMenuShort);
            mGroupsHelpOverlay = (LinearLayout) mRootView.findViewById(R.id.GroupsHelpOverlay);
            mBottomHelpImage = (ImageView) mRootView.findViewById(R.id.BottomMenuImage);
            mMainMenu = (LinearLayout) mRootView.findViewById(R.id.GroupsMainMenu);

            // The top help icon opens the settings screen, while the in-fragment help overlay is
            // toggled from the bottom menu bar.
            mTopHelp.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    mController.swapFragment(MainActivity.FragmentID.SETTINGS);
                }
            });

            mTopBack.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    BackPressed();
                }
            });

            // A tap anywhere on the overlay closes the help view.
            mGroupsHelpOverlay.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    HelpClose();
                }
            });

            // mController is already set because onAttach runs before onCreateView in the fragment
            // lifecycle; the adapter reports row clicks through the four listeners and calls back
            // into this fragment through addOkListener.
            mRecycleAdapter = new RecyclerListAdapter(mRdList, 1, mController);
            mRecycleAdapter.mainClickListener = mainClickListener;
            mRecycleAdapter.longClickListener = longClickListener;
            mRecycleAdapter.okClickListener = okClickListener;
            mRecycleAdapter.deleteClickListener = deleteClickListener;
            mRecycleAdapter.addOkListener(this);
            mGroupsList.setHasFixedSize(true);
            // The cast works because the controller is the hosting Activity, as obtained in
            // onAttach.
            RecyclerView.LayoutManager mRecycleLayoutManager = new LinearLayoutManager((Activity) mController);
            mGroupsList.setLayoutManager(mRecycleLayoutManager);
            mGroupsList.setAdapter(mRecycleAdapter);

            // Must come after the adapter exists, since init ends with updateGroups, which
            // notifies it.
            init();
        }

        return mRootView;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Attaching to an Activity that does not implement ActivityController fails here with a
        // ClassCastException.
        mController = (ActivityController)activity;
        mController.setBackListener(this);
        mController.setLightListener(this);
        mController.setTestStatusListener(this);
        mController.setCloudStatusListener(this);
        mActiveObject = mController.getActiveObject();
    }

    @Override
    public void onResume() {
        super.onResume();
        if(isAdded()) {
            // Registration is repeated on every resume, not only on attach, so the fragment is the
            // registered listener again whenever it returns to the foreground; isAdded skips this
            // when it is not attached.
            mController.setBackListener(this);
            mController.setLightListener(this);
            mController.setTestStatusListener(this);
            mController.setCloudStatusListener(this);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public boolean BackPressed() {
        // Back first closes an open help view, and only a later press leaves for the objects
        // screen; the press is always reported as handled.
        if (mHelpOpen) {
            HelpClose();
        } else {
            mController.swapFragment(MainActivity.FragmentID.OBJECTS);
        }
        return true;
    }

    public void HelpPressed() {
        // Ignored when help is already open, so the sample row is not added twice.
        if (mMenuActive == MENU_GROUPS && !mHelpOpen) {
            loadTopHelp(true);
            mGroupsHelpOverlay.setVisibility(View.VISIBLE);
            mBottomHelpImage.setColorFilter(getResources().getColor(R.color.HelpGreen), android.graphics.PorterDuff.Mode.SRC_IN);
            loadBottomHelp(true);


            // The real rows are cleared and the list hidden while help shows; HelpClose rebuilds
            // them through updateGroups.
            mRdList.clear();
            mRecycleAdapter.notifyDataSetChanged();

            mGroupsList.setVisibility(View.GONE);

            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams( ViewGroup.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            layoutParams.setMargins(0,0,0,(int)getResources().getDimension(R.dimen.element_margin_large));

            // GROUP
            if (mHelpGroup == null) {
                mHelpGroup = new DynamicButton(getActivity(), null);
                mHelpGroup.setDeletableToggleHelp();

                mHelpGroup.setText(getString(R.string.help_group_title));
                mHelpGroup.setLeftBar(true, false);

                mHelpGroup.enableSubText(true);
                mHelpGroup.setSubText(getString(R.string.available));
                mHelpGroup.setReduced(mController.getUserLevelByProject(mActiveObject.ObjectID)==MainActivity.UserLevel.JANITOR?true:false);
            }

            mMainMenu.addView(mHelpGroup, layoutParams);

            mHelpOpen = true;
        }
    }

    public void HelpClose() {
        // Reverses HelpPressed step by step and ends with updateGroups to restore the rows cleared
        // there.
        if (mMenuActive == MENU_GROUPS) {
            mHelpOpen = false;
            mBottomHelpImage.setColorFilter(null);
            loadTopHelp(false);
            loadBottomHelp(false);
            mGroupsHelpOverlay.setVisibility(View.GONE);

            //GROUP
            mMainMenu.removeView(mHelpGroup);
            mHelpGroup=null;

            mGroupsList.setVisibility(View.VISIBLE);
            updateGroups();
        }
    }

    public void loadTopHelp(boolean visible) {
        // A ViewStub can be inflated only once, so the inflated view is cached and later calls
        // only toggle visibility; hiding before the first show does nothing.
        if (mWindowTopHelp == null && visible) {
            ViewStub mTopHelpStub = (ViewStub) mRootView.findViewById(R.id.GroupsTopHelpStub);
            mWindowTopHelp = mTopHelpStub.inflate();
            TextView backHelpText = (TextView) mWindowTopHelp.findViewById(R.id.TopMenuHelpBackText);
            if (backHelpText != null) {
                backHelpText.setText(getString(R.string.neo_help_groups_back));
            }
        }
        if (visible) {
            mWindowTopHelp.setVisibility(View.VISIBLE);
        } else {
            if (mWindowTopHelp != null) {mWindowTopHelp.setVisibility(View.GONE);}
        }
    }

    public void loadBottomHelp(boolean visible) {
        if (mWindowBottomHelp == null && visible) {
            ViewStub mBottomHelpStub = (ViewStub) mRootView.findViewById(R.id.GroupsHelpBottomBarStub);
            mWindowBottomHelp = mBottomHelpStub.inflate();
        }
        // While help is visible the plans button shows even for objects without plans, and the add
        // hint is greyed for janitors to match their disabled add button.
        if (visible) {
            if (mBottomPlans == null) {
                ViewStub mPlanStub = (ViewStub) mRootView.findViewById(R.id.BottomPlanStub);
                mBottomPlans = mPlanStub.inflate();
            }
            mBottomPlans.setVisibility(View.VISIBLE);
            mWindowBottomHelp.setVisibility(View.VISIBLE);
            TextView addText = (TextView) mWindowBottomHelp.findViewById(R.id.HelpGroupsAddText);
            ImageView addArrow = (ImageView) mWindowBottomHelp.findViewById(R.id.HelpGroupsAddArrow);

            if (mController.getUserLevelByProject(mActiveObject.ObjectID) == MainActivity.UserLevel.JANITOR) {
                addText.setBackground(getResources().getDrawable(R.drawable.help_textbox_grey));
                addArrow.setColorFilter(getResources().getColor(R.color.RP_neoCI_grey));
            } else {
                addText.setBackground(getResources().getDrawable(R.drawable.help_textbox));
                addArrow.setColorFilter(getResources().getColor(R.color.RP_neoCI_blue_dark));
            }
        } else {
            // On close the plans button is hidden again only when the object has no plans,
            // restoring what initBottomMenu set up.
            if (mActiveObject.ObjectPlans.isEmpty()) {
                if (mBottomPlans != null) {mBottomPlans.setVisibility(View.GONE);}
            }
            if (mWindowBottomHelp != null) {mWindowBottomHelp.setVisibility(View.GONE);}
        }
    }

    /**
     * Runs once from onCreateView: bottom bar, title, logo and test menu are set up, and then the
     * list is built.
     */
    public void init() {
        mController.chooseGroup(false,0);
        initBottomMenu();
        mMenuActive = MENU_GROUPS;
        updateTitle();

        // Without a symbol the object's full name is shown in place of the logo; otherwise Glide
        // loads the symbol cropped to a circle, with the white logo as placeholder.
        if (mActiveObject.ObjectSymbolString.isEmpty()) {
            mTopLogo.setVisibility(View.INVISIBLE);
            mLogoTextWindow.setVisibility(View.VISIBLE);
            mLogoText.setText(mActiveObject.getFullName());
        } else {
            GlideApp.with(getActivity()).load(mActiveObject.ObjectSymbolString).circleCrop().placeholder(R.drawable.rplogo_white).into(mTopLogo);
            mLogoTextWindow.setVisibility(View.INVISIBLE);
        }

        initTestMenu();
        updateGroups();
    }

    public void initBottomMenu() {
        // The plans button exists only for objects with plans, and its click listener is attached
        // when its stub is inflated here.
        if (mActiveObject.ObjectPlans.isEmpty()) {
            if (mBottomPlans != null) {mBottomPlans.setVisibility(View.GONE);}
        } else if (mBottomPlans == null) {
            ViewStub mPlanStub = (ViewStub) mRootView.findViewById(R.id.BottomPlanStub);
            mBottomPlans = mPlanStub.inflate();
            mBottomPlans.setVisibility(View.VISIBLE);
            mBottomPlans.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    mController.swapFragment(MainActivity.FragmentID.PLAN);
                }
            });
        }
        // Janitors get a greyed add button with no click listener, so they cannot create groups
        // from it.
        if (mBottomAdd == null) {
            ViewStub mAddStub = (ViewStub) mRootView.findViewById(R.id.BottomAddStub);
            mBottomAdd = mAddStub.inflate();
            mBottomAdd.setVisibility(View.VISIBLE);
            if (mController.getUserLevelByProject(mActiveObject.ObjectID)==MainActivity.UserLevel.JANITOR) {
                ImageView temp = (ImageView) mBottomAdd.findViewById(R.id.BottomAddSymbol);
                temp.setBackgroundResource(R.drawable.a_menu_button_circle_grey);
            } else {
                mBottomAdd.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        addNewGroup();
                    }
                });
            }
        }
        if (mBottomTest == null) {
            ViewStub mTestStub = (ViewStub) mRootView.findViewById(R.id.BottomTestStub);
            mBottomTest = mTestStub.inflate();
            mBottomTest.setVisibility(View.VISIBLE);
            // The test menu opens only while the bridge is connected; otherwise a notice is shown
            // and nothing else changes.
            mBottomTest.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (mController.isBridgeConnected()) {
                        mTestMenu.setVisibility(View.VISIBLE);
                        mTestMenuBG.setVisibility(View.VISIBLE);
                    } else {
                        mController.showNotice(getString(R.string.bridge_error));
                    }
                }
            });
        }
        LinearLayout mBottomMenu = (LinearLayout) mRootView.findViewById(R.id.BottomMenu);
        // The whole bottom bar toggles the help view.
        mBottomMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mHelpOpen) {
                    HelpClose();
                } else {
                    HelpPressed();
                }
            }
        });
    }

    public void initTestMenu() {
        // The menu starts hidden; tapping the dimmed background or Cancel closes it.
        mTestMenu.setVisibility(View.GONE);
        mTestMenuBG.setVisibility(View.GONE);

        mTestMenuBG.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mTestMenu.setVisibility(View.GONE);
                mTestMenuBG.setVisibility(View.GONE);
            }
        });
        mTestMenuCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mTestMenu.setVisibility(View.GONE);
                mTestMenuBG.setVisibility(View.GONE);
            }
        });
        mTestMenuStatus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mController.swapFragment(MainActivity.FragmentID.STATUS);
            }
        });

        // For janitors the system and capacity test entries are greyed and get no listeners;
        // status and short test stay available at every user level.
        if (mController.getUserLevelByProject(mActiveObject.ObjectID) == MainActivity.UserLevel.JANITOR) {
            mTestMenuSystem.setBackgroundColor(getResources().getColor(R.color.RP_neoCI_grey));
            mTestMenuLong.setBackgroundColor(getResources().getColor(R.color.RP_neoCI_grey));
        } else {
            mTestMenuSystem.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    mController.swapFragment(MainActivity.FragmentID.TEST);
                }
            });
            mTestMenuLong.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showCapacityTestWarning();
                }
            });
        }
        mTestMenuShort.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startShortTest();
                mTestMenu.setVisibility(View.GONE);
                mTestMenuBG.setVisibility(View.GONE);
            }
        });
    }

    public void loadTestStatusWindow(boolean visible) {
        // Inflated lazily like the help stubs; its child views are looked up from mRootView after
        // inflation and cached, and OK always ends the test display through TestStatusCommit.
        if (mWindowTestStatus == null && visible) {
            ViewStub mTestStatus = (ViewStub) mRootView.findViewById(R.id.GroupsTestStatusStub);
            mWindowTestStatus = mTestStatus.inflate();
            mTestStatusBG = (LinearLayout) mRootView.findViewById(R.id.TestStatusBackground);
            mTestStatusProgressWindow = (LinearLayout) mRootView.findViewById(R.id.TestStatusProgressWindow);
            mTestStatusProgressBar = (ProgressBar) mRootView.findViewById(R.id.TestStatusProgressBar);
            mTestStatusProgressBar2 = (ProgressBar) mRootView.findViewById(R.id.TestStatusProgressBar2);
            mTestStatusProgressTime = (TextView) mRootView.findViewById(R.id.TestStatusProgressBarTime);
            mTestStatusResult = (TextView) mRootView.findViewById(R.id.TestStatusResult);
            mTestStatusFinish = (TextView) mRootView.findViewById(R.id.TestStatusFinish);
            mTestStatusOK = (Button) mRootView.findViewById(R.id.TestStatusOK);
            mTestStatusProgressBar.getIndeterminateDrawable().setColorFilter(getResources().getColor(R.color.RP_neoCI_white), PorterDuff.Mode.SRC_IN);
            mTestStatusOK.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    TestStatusCommit();
                }
            });
        }
        if (visible) {
            mWindowTestStatus.setVisibility(View.VISIBLE);
        } else {
            if (mWindowTestStatus != null) {mWindowTestStatus.setVisibility(View.GONE);}
        }
    }

    /**
     * Chooses the capacity test length from the real autonomy of the object's nodes. Values up to
     * 11 are skipped, any value above 35 gives 8 hours and stops the search, and any other value
     * gives 3 hours; with no qualifying node the length stays 1. For autonomies 10, 20, 40 the
     * value goes 1, 3, then 8. A 3 is never lowered by later nodes.
     */
    public void showCapacityTestWarning() {
        NodeGroup group;
        int autonomieHours = 1;
        try {
            for (int GroupID : mActiveObject.ObjectGroups) {
                group = mController.getGroup(GroupID);
                for (int temp_id : group.GroupNodes) {
                    if (mController.getDevice(temp_id).NodeAutonomieReal <= 11) {
                        continue;
                    }
                    if (mController.getDevice(temp_id).NodeAutonomieReal > 35) {
                        autonomieHours = 8;
                        break;
                    }
                    autonomieHours = 3;
                }
                if (autonomieHours == 8) break;
            }
        } catch (NodeNotFoundError e) {
            e.printStackTrace();
        }
        // Stored so that the long-test countdown started in nextTest lasts the number of hours
        // shown in this dialog.
        mCurrentAutoHours = autonomieHours;
        long hoursinmilis = 60 * 60 * 1000;
        long time = autonomieHours * hoursinmilis;
        // The end time shown is now plus the test length; a 3-hour test started at 14:00 shows
        // 17:00 of the same day.
        SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy, HH:mm");
        Date date = new Date();
        date.setTime(date.getTime() + time);
        String datetime = dateFormat.format(date);

        AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
        alert.setTitle(getString(R.string.capacity_test_query_title));
        alert.setMessage(getString(R.string.capacity_test_query_message, Long.toString(autonomieHours), datetime));
        alert.setPositiveButton(getString(R.string.start_test_button), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                startLongTest();
                mTestMenu.setVisibility(View.GONE);
                mTestMenuBG.setVisibility(View.GONE);
                dialog.dismiss();
            }
        });
        alert.setNegativeButton(getString(R.string.Cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();
            }
        });

        alert.show();
    }

    public void showMesseWarning() {
        // Informational dialog; its OK button also closes the test menu.
        AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
        alert.setTitle(getString(R.string.messe_query_title));
        alert.setMessage(getString(R.string.messe_query_message));
        alert.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                mTestMenu.setVisibility(View.GONE);
                mTestMenuBG.setVisibility(View.GONE);
            }
        });
        alert.show();
    }

    public void addNewGroup() {
        // The new row is a dummy with an empty name and id 0, and only the newest dummy keeps
        // focus. Resetting mGroupToBeFocused stops a pending focus on an existing group from
        // competing with it. Dummies are appended last, so scrolling to the final position reaches
        // the new one.
        RecyclerDriver rd = new RecyclerDriver("",0);
        rd.rDDummy = true;
        rd.rDShouldBeFocused = true;
        mGroupToBeFocused = 0;
        for (RecyclerDriver rdold : mGroupDummies) {
            rdold.rDShouldBeFocused = false;
        }
        mGroupDummies.add(rd);
        updateGroups();
        mGroupsList.smoothScrollToPosition(mRdList.size()-1);
    }

    public void updateTitle() {
        if (mMenuActive == MENU_GROUPS) {
            mGroupsTitle.setText(getString(R.string.Groups));
        }
    }

    public void updateGroups() {
        // Rebuild order matters: groups flagged GroupToDelete are skipped, real groups come first
        // in controller order, unsaved dummies follow, and one notify covers the whole list.
        // mGroupIDs is refreshed here too, and lightAckReceived depends on it.
        mRdList.clear();
        mGroupIDs.clear();
        for (int id : mController.getObjectGroupIDs(mActiveObject.ObjectID)) {
            if (!mController.getGroup(id).GroupToDelete) {mGroupIDs.add(id);}
        }
        for (int id : mGroupIDs) {
            prepareGroup(id);
        }
        mRdList.addAll(mGroupDummies);
        mRecycleAdapter.notifyDataSetChanged();
    }

    /**
     * Builds the Runnable handed to the adapter through getRunnerForAdapter for a group mode
     * change. State 0 means off, 1 auto and any other value on, the same codes prepareGroup writes
     * into rDGenericState. Each run checks that the app is still alive and records the state in
     * the row at position. It then sends the command over the bridge, or without a bridge only
     * updates the local state and shows a notice.
     */
    public Runnable getGroupRunner(int state, int GroupId, int position) {
        if (state == 0) {
            return new Runnable() {
                @Override
                public void run() {
                    if (mController.isApplicationStillLiving()) {
                        // The size check keeps a position from a list that has since shrunk from
                        // throwing.
                        if (mRdList.size() > position) {mRdList.get(position).rDGenericState = 0;}
                        if (mController.isBridgeConnected()) {
                            changeLightOff(GroupId);
                        } else {
                            setLightOff(GroupId);
                            mController.showNotice(getString(R.string.bridge_error));
                        }
                    }
                }
            };
        } else if (state == 1) {
            return new Runnable() {
                @Override
                public void run() {
                    if (mController.isApplicationStillLiving()) {
                        if (mRdList.size() > position) {mRdList.get(position).rDGenericState = 1;}
                        if (mController.isBridgeConnected()) {
                            changeLightAuto(GroupId);
                        } else {
                            setLightAuto(GroupId);
                            mController.showNotice(getString(R.string.bridge_error));
                        }
                    }
                }
            };
        } else {
            return new Runnable() {
                @Override
                public void run() {
                    if (mController.isApplicationStillLiving()) {
                        if (mRdList.size() > position) {mRdList.get(position).rDGenericState = 2;}
                        if (mController.isBridgeConnected()) {
                            changeLightOn(GroupId);
                        } else {
                            setLightOn(GroupId);
                            mController.showNotice(getString(R.string.bridge_error));
                        }
                    }
                }
            };
        }
    }

    /**
     * Builds one row per group by folding over its nodes. The error flag is set if any node has a
     * known error set. rDGenericState is 1 (auto) unless some node is in manual power; then it is
     * 2 when every node's NodeLight is on, else 0. rDGenericBoolTwo is true only when every node's
     * real light is on. An empty group gives no error, state 1 and false.
     */
    public void prepareGroup(int id) {
        NodeGroup group = mController.getGroup(id);
        RecyclerDriver rd = new RecyclerDriver(group.GroupName,id);
        ArrayList<Node> nodes = mController.getDevices(group.GroupNodes);
        boolean power = true;
        boolean powerReal = true;
        boolean nodeManualPower = false;
        boolean hasErrors = false;
        if (nodes.isEmpty()) {
            power = false;
            powerReal = false;
            nodeManualPower = false;
        } else {
            for (Node node : nodes) {
                if (!hasErrors) {
                    for (boolean error : node.NodeErrorsKnown.values()) {
                        if (error) {
                            hasErrors = true;
                            break;
                        }
                    }
                }
                if (!node.NodeLight) {
                    power = false;
                }
                if (!node.NodeLightReal) {
                    powerReal = false;
                }
                if (node.NodeManualPower) {
                    nodeManualPower = true;
                }
            }
        }
        rd.rDGenericBool = hasErrors;
        // Example: NodeManualPower (false, true) with NodeLight (true, false) gives manual true
        // and power false, so state 0.
        rd.rDGenericState = nodeManualPower ? (power ? 2 : 0) : 1;
        rd.rDGenericBoolTwo = powerReal;
        if (mGroupToBeFocused == id) {
            mGroupToBeFocused = 0;
            rd.rDShouldBeFocused = true;
        }
        mRdList.add(rd);
        // Every rebuild also sends a config check for each node and, 500 ms later, an
        // interval-date check, so these go out again on each updateGroups call.
        for (final Node node : nodes) {
            mController.checkConfig(node.NodeNetworkAddress, mActiveObject.ObjectNetworkKey);
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mController.checkIntervalDate(node.NodeNetworkAddress, mActiveObject.ObjectNetworkKey);
                }
            }, 500);
        }
    }

    /**
     * An empty name gives ERROR_NO_NAME; otherwise the controller decides availability, and an
     * unavailable name gives ERROR_DUPLICATE. A null name throws NullPointerException.
     */
    public int checkGroupName(String name) {
        if (name.length() == 0) {
            return ERROR_NO_NAME;
        } else {
            if (mController.isGroupNameAvailable(name)) {
                return ERROR_NONE;
            } else {
                return ERROR_DUPLICATE;
            }
        }
    }

    /**
     * Same checks as checkGroupName, except that availability is asked through
     * isGroupNameAvailableExcept with the group's own id.
     */
    public int checkGroupNameExcept(String name, int id) {
        if (name.length() == 0) {
            return ERROR_NO_NAME;
        } else {
            if (mController.isGroupNameAvailableExcept(name, id)) {
                return ERROR_NONE;
            } else {
                return ERROR_DUPLICATE;
            }
        }
    }

    /**
     * A permanent group is switched with one command to its group address; otherwise each member
     * node is toggled separately.
     */
    public void changeLightToggle(int GroupID) {
        NodeGroup group = mController.getGroup(GroupID);
        if (group.isPermanent()) {
            mController.toggleLight(group.GroupAddress,mActiveObject.ObjectNetworkKey);
        } else {
            for (int temp_id : group.GroupNodes) {
                mController.toggleLight(temp_id,mActiveObject.ObjectNetworkKey);
            }
        }
    }

    /**
     * Auto mode always goes node by node, even for permanent groups.
     */
    public void changeLightAuto(int GroupID) {
        NodeGroup group = mController.getGroup(GroupID);
        for (int temp_id : group.GroupNodes) {
            mController.autoLight(temp_id,false, mActiveObject.ObjectNetworkKey);
        }
    }

    /**
     * Local only: each member gets state 1 and nothing is sent; used when the bridge is missing.
     */
    public void setLightAuto(int GroupID) {
        NodeGroup group = mController.getGroup(GroupID);
        for (int temp_id : group.GroupNodes) {
            mController.setLightState(1, temp_id);
        }
    }

    public void changeLightOn(int GroupID) {
        NodeGroup group = mController.getGroup(GroupID);
        // A permanent group gets one group-address command. Otherwise each node that is not yet in
        // manual power is switched to it and flagged as not uploaded before the on command. A
        // missing node is logged and skipped while the rest still get the command.
        if (group.isPermanent()) {
            mController.onLight(group.GroupAddress,false,mActiveObject.ObjectNetworkKey);
        } else {
            for (int temp_id : group.GroupNodes) {
                try {
                    Node node = mController.getDevice(temp_id);
                    if (!node.NodeManualPower) {node.NodeManualPower = true; node.NodeUploaded = false;}
                    mController.onLight(temp_id,false,mActiveObject.ObjectNetworkKey);
                } catch (NodeNotFoundError e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Local only: each member gets state 2.
     */
    public void setLightOn(int GroupID) {
        NodeGroup group = mController.getGroup(GroupID);
        for (int temp_id : group.GroupNodes) {
            mController.setLightState(2, temp_id);
        }
    }

    /**
     * Mirror of changeLightOn, using offLight.
     */
    public void changeLightOff(int GroupID) {
        NodeGroup group = mController.getGroup(GroupID);
        if (group.isPermanent()) {
            mController.offLight(group.GroupAddress,false,mActiveObject.ObjectNetworkKey);
        } else {
            for (int temp_id : group.GroupNodes) {
                try {
                    Node node = mController.getDevice(temp_id);
                    if (!node.NodeManualPower) {node.NodeManualPower = true; node.NodeUploaded = false;}
                    mController.offLight(temp_id,false,mActiveObject.ObjectNetworkKey);
                } catch (NodeNotFoundError e) {
                    e.printStackTrace();
                }

            }
        }
    }

    /**
     * Local only: each member gets state 0.
     */
    public void setLightOff(int GroupID) {
        NodeGroup group = mController.getGroup(GroupID);
        for (int temp_id : group.GroupNodes) {
            mController.setLightState(0, temp_id);
        }
    }

    /**
     * Ignored while a start phase runs. Otherwise it resets the status window and result flags and
     * gathers node IDs from all of the object's groups. setTestParameters is called with 3 for
     * every node, and nextTest then sends the per-node request for the first one.
     */
    public void startShortTest() {
        if (!mTestStarting) {
            if (mController.isBridgeConnected()) {
                loadTestStatusWindow(true);
                mTestStatusBG.setVisibility(View.VISIBLE);
                mTestStatusOK.setVisibility(View.INVISIBLE);
                mTestStatusOK.setEnabled(false);
                mTestStatusResult.setText(getString(R.string.starting_test));
                mTestStatusFinish.setVisibility(View.GONE);
                mTestStatusProgressTime.setVisibility(View.GONE);
                mTestStatusProgressBar.setVisibility(View.VISIBLE);
                mTestStatusProgressBar2.setVisibility(View.GONE);
                mTestStatusProgressWindow.setVisibility(View.VISIBLE);
                mTestStarting = true;
                mTestLong = false;
                mTestError = false;
                mTestSuccess = false;
                mTestCounter = 0;
                // Nodes come from mActiveObject.ObjectGroups, not from the shown mGroupIDs.
                mTestNodeIDs.clear();
                NodeGroup group;
                for (int GroupID : mActiveObject.ObjectGroups) {
                    group = mController.getGroup(GroupID);
                    mTestNodeIDs.addAll(group.GroupNodes);
                    for (int temp_id : group.GroupNodes) {
                        mController.setTestParameters(false, 3, temp_id, mActiveObject.ObjectNetworkKey);
                    }
                }
                nextTest();
            } else {
                mController.showNotice(getString(R.string.bridge_error));
            }
        }
    }

    /**
     * Same as startShortTest, except that mTestLong is true and the parameter calls pass true.
     */
    public void startLongTest() {
        if (!mTestStarting) {
            if (mController.isBridgeConnected()) {
                loadTestStatusWindow(true);
                mTestStatusBG.setVisibility(View.VISIBLE);
                mTestStatusOK.setVisibility(View.INVISIBLE);
                mTestStatusOK.setEnabled(false);
                mTestStatusResult.setText(getString(R.string.starting_test));
                mTestStatusFinish.setVisibility(View.GONE);
                mTestStatusProgressTime.setVisibility(View.GONE);
                mTestStatusProgressBar.setVisibility(View.VISIBLE);
                mTestStatusProgressBar2.setVisibility(View.GONE);
                mTestStatusProgressWindow.setVisibility(View.VISIBLE);
                mTestStarting = true;
                mTestLong = true;
                mTestError = false;
                mTestSuccess = false;
                mTestCounter = 0;
                mTestNodeIDs.clear();
                NodeGroup group;
                for (int GroupID : mActiveObject.ObjectGroups) {
                    group = mController.getGroup(GroupID);
                    mTestNodeIDs.addAll(group.GroupNodes);
                    for (int temp_id : group.GroupNodes) {
                        mController.setTestParameters(true, 3, temp_id, mActiveObject.ObjectNetworkKey);
                    }
                }
                nextTest();
            } else {
                mController.showNotice(getString(R.string.bridge_error));
            }
        }
    }

    /**
     * Sends the start request for the node at mTestCounter. Its ack or timeout callback advances
     * the counter and calls back here, so nodes are handled strictly one at a time. Once the
     * counter passes the last node, the start phase ends and the outcome is shown; with an empty
     * list that happens at once and shows result_0.
     */
    public void nextTest() {
        if (mTestStarting && mWindowTestStatus != null) {
            if (mTestCounter < mTestNodeIDs.size()) {
                int temp_id = mTestNodeIDs.get(mTestCounter);
                mController.setTestParameters(mTestLong, 0, temp_id,mActiveObject.ObjectNetworkKey);
            } else {
                // Clearing mTestStarting here keeps late acks from indexing past the list, since
                // every ack and timeout handler checks it first.
                mTestStarting = false;
                mTestEnding = false;
                mTestGetting = false;
                mTestNodeFinished.clear();
                // One false entry per node, so the finished callbacks can mark entries by index.
                for (int temp_id : mTestNodeIDs) {
                    mTestNodeFinished.add(false);
                }
                mHandler.removeCallbacks(testEndingTO);

                // Outcomes: success plus error shows result_2 without a countdown; success alone
                // starts the countdown. No success with errors shows result_3, refined for a
                // single node by the charge, readiness or already-running flags. With no answer at
                // all, an empty list shows result_0.
                if (mTestSuccess) {
                    if (mTestError) {
                        mTestStatusResult.setText(getString(R.string.test_start_result_2));
                    } else {
                        mTestStatusResult.setText(getString(R.string.test_start_result_1));
                        mTestStatusProgressBar2.setVisibility(View.VISIBLE);
                        mTestStatusProgressBar2.setProgress(1);

                        mTestStatusProgressTime.setText("");
                        mTestStatusProgressTime.setVisibility(View.VISIBLE);

                        if (mTestLong) {
                            // The long run lasts mCurrentAutoHours; 3 hours is 10,800,000 ms,
                            // ticking each second.
                            long hoursinmilis = 60 * 60 * 1000;
                            final long time = mCurrentAutoHours * hoursinmilis;
                            mCountDownTimer = new CountDownTimer(time, 1000) {
                                public void onTick(long millisUntilFinished) {
                                    // Progress is the elapsed time counted in whole seconds, as a
                                    // percent: with 30,000 ms total and 29,500 ms left, 29,000 is
                                    // kept, 1,000 has elapsed, giving 3 percent.
                                    long progress = (time - ((millisUntilFinished / 1000) * 1000));
                                    long divide = (progress * 100) / time;
                                    mTestStatusProgressBar2.setProgress((int)divide);

                                    // With under one hour left the hour part is 0 and mm:ss is
                                    // shown, otherwise h:mm:ss; 2 h 5 min 10 s left shows 2:05:10.
                                    if ((TimeUnit.MILLISECONDS.toHours(millisUntilFinished) % 60) == 0) {
                                        String vv = String.format("%02d:%02d", TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished) % 60, TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished) % 60);
                                        mTestStatusProgressTime.setText(vv);
                                    } else {
                                        String vv = String.format("%01d:%02d:%02d", TimeUnit.MILLISECONDS.toHours(millisUntilFinished) % 60, TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished) % 60, TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished) % 60);
                                        mTestStatusProgressTime.setText(vv);
                                    }
                                }
                                // When the countdown ends, the ending phase starts polling the
                                // nodes.
                                public void onFinish() {
                                    getTestEnding();
                                }
                            };
                            mCountDownTimer.start();
                        } else {
                            // The short-test countdown is fixed at 30 seconds.
                            final long time2 = 30000;
                            mCountDownTimer = new CountDownTimer(time2, 1000) {
                                public void onTick(long millisUntilFinished) {
                                    long progress = (time2 - ((millisUntilFinished / 1000) * 1000));
                                    long divide = (progress * 100) / time2;
                                    mTestStatusProgressBar2.setProgress((int)divide);
                                    String vv = String.format("%02d:%02d", TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished) % 60, TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished) % 60);
                                    mTestStatusProgressTime.setText(vv);
                                }

                                public void onFinish() {
                                    getTestEnding();
                                }
                            };
                            mCountDownTimer.start();
                        }
                    }
                } else {
                    if (mTestError) {
                        mTestStatusResult.setText(getString(R.string.test_start_result_3));
                        if (mTestNodeIDs.size() == 1) {
                            if (mTestLong && mTestLightNotReadyCharge) {
                                mTestStatusResult.setText(getString(R.string.test_start_result_7));
                            } else if (mTestLightNotReady) {
                                mTestStatusResult.setText(getString(R.string.test_start_result_4));
                            } else if (mTestAlreadyRunning) {
                                if (mTestLong) {
                                    mTestStatusResult.setText(getString(R.string.test_start_result_5));
                                } else {
                                    mTestStatusResult.setText(getString(R.string.test_start_result_6));
                                }
                            }
                        }
                    } else {
                        if (mTestNodeIDs.isEmpty()) {
                            mTestStatusResult.setText(getString(R.string.test_start_result_0));
                        }
                    }
                }

                // In every outcome the spinner hides and OK becomes usable so the user can close
                // the window.
                mTestStatusProgressBar.setVisibility(View.GONE);
                mTestStatusOK.setVisibility(View.VISIBLE);
                mTestStatusOK.setEnabled(true);
            }
        }
    }

    /**
     * Starts the ending phase. It resets the counter, shows the running text and arms a 60 s
     * timeout that moves on to result gathering even if some node keeps reporting a running test.
     */
    public void getTestEnding() {
        mTestEnding = true;
        mTestGetting = false;
        mTestCounter = 0;
        mTestStatusResult.setText(getString(R.string.test_running));
        mTestStatusFinish.setVisibility(View.GONE);
        mTestStatusProgressTime.setVisibility(View.GONE);
        mTestStatusProgressBar.setVisibility(View.VISIBLE);
        mTestStatusProgressBar2.setVisibility(View.GONE);
        mHandler.postDelayed(testEndingTO, 60000);
        nextTestEnding();
    }

    /**
     * Asks the node at mTestCounter for its status. StatusReceived advances only when that node's
     * test is no longer running and otherwise asks the same node again, so nodes finish in order.
     * After the last node the results are fetched.
     */
    public void nextTestEnding() {
        if (mTestEnding) {
            if (mTestCounter < mTestNodeIDs.size()) {
                int temp_id = mTestNodeIDs.get(mTestCounter);
                mController.getStatus(temp_id,mActiveObject.ObjectNetworkKey);
            } else {
                getTestResult();
            }
        }
    }

    /**
     * Reached either at the end of polling or through testEndingTO. Clearing mTestEnding first
     * means whichever comes first runs it, and the other finds the flag off. Every node starts as
     * false in a fresh map, and the counter restarts for the state requests.
     */
    public void getTestResult() {
        if (mTestEnding) {
            mTestEnding = false;
            mTestGetting = true;
            mHandler.removeCallbacks(testEndingTO);
            mTestCounter = 0;
            mTestStatusResult.setText(getString(R.string.list_requests));
            mTemporaryStatus = new LinkedHashMap<>();
            for (int id : mTestNodeIDs) {mTemporaryStatus.put(id,false);}
            nextTestResult();
        }
    }

    /**
     * Requests the state of one node at a time. NodestateReceived marks it true, while timeouts
     * and cancels leave it false, and each of them advances. After the last node the window closes
     * and the status screen opens.
     */
    public void nextTestResult() {
        if (mTestGetting) {
            if (mTestCounter < mTestNodeIDs.size()) {
                int temp_id = mTestNodeIDs.get(mTestCounter);
                mController.requestNodestate(temp_id,mActiveObject.ObjectNetworkKey);
            } else {
                mTestGetting = false;
                mTestStatusProgressWindow.setVisibility(View.GONE);
                jumpToStatusResult();
            }
        }
    }

    /**
     * The window is closed and the timer cancelled first; then the map and the use flag go to the
     * controller before the status screen is shown.
     */
    public void jumpToStatusResult() {
        TestStatusCommit();
        mController.setTemporaryStatus(mTemporaryStatus);
        mController.setUseTemporaryStatus(true);
        mController.swapFragment(MainActivity.FragmentID.STATUS);
    }

    /**
     * Ends any ending or gathering phase, hides the window and stops the countdown; mTestStarting
     * is left as it is. Cancelling a running countdown also keeps its onFinish from starting the
     * ending phase after the window is closed.
     */
    public void TestStatusCommit() {
        mTestEnding = false;
        mTestGetting = false;
        loadTestStatusWindow(false);
        mTestStatusBG.setVisibility(View.GONE);
        if (mCountDownTimer!=null) {
            mCountDownTimer.cancel();
        }
    }

    /**
     * Timeout for the ending phase: armed in getTestEnding, removed in nextTest and getTestResult.
     */
    Runnable testEndingTO = new Runnable() {
        public void run() {
            getTestResult();
        }
    };

    @Override
    public void lightAckReceived(int NodeID) {
        if (mMenuActive == MENU_GROUPS) {
            NodeGroup group;
            for (int GroupID : mGroupIDs) {
                group = mController.getGroup(GroupID);
                if (group.GroupNodes.contains(NodeID)) {
                    boolean powerReal = true;
                    ArrayList<Node> nodes = mController.getDevices(group.GroupNodes);
                    if (!nodes.isEmpty()) {
                        for (Node nodee : nodes) {
                            if (!nodee.NodeLightReal) {
                                powerReal = false;
                                break;
                            }
                        }
                    } else {
                        powerReal = false;
                    }
                    for (RecyclerDriver rd : mRdList) {
                        if (rd.rDId == GroupID) {
                            if (rd.rDGenericBoolTwo != powerReal) {
                                rd.rDGenericBoolTwo = powerReal;
                                mRecycleAdapter.notifyDataSetChanged();
                            }
                            return;
                        }
                    }
                    break;
                }
            }
        }
    }

    @Override
    public void shortTestAckReceived(int NodeID, boolean success, boolean longTest, boolean lightNotReady) {
        if (mTestStarting) {
            if (!mTestLong) {
                if (NodeID == mTestNodeIDs.get(mTestCounter)) {
                    if (success) {
                        mTestSuccess = true;
                    } else {
                        mTestError = true;
                    }
                    // longTest is stored as the already-running flag unchanged here; the long-test
                    // handler stores its negation.
                    mTestAlreadyRunning = longTest;
                    mTestLightNotReady = lightNotReady;
                    mTestLightNotReadyCharge = false;
                    mTestCounter += 1;
                    nextTest();
                }
            }
        }
    }

    @Override
    public void longTestAckReceived(int NodeID, boolean success, boolean longTest, boolean lightNotReady, boolean lightNotReadyBecauseCharge) {
        if (mTestStarting) {
            if (mTestLong) {
                if (NodeID == mTestNodeIDs.get(mTestCounter)) {
                    if (success) {
                        mTestSuccess = true;
                    } else {
                        mTestError = true;
                    }
                    mTestAlreadyRunning = !longTest;
                    mTestLightNotReady = lightNotReady;
                    mTestLightNotReadyCharge = lightNotReadyBecauseCharge;
                    mTestCounter += 1;
                    nextTest();
                }
            }
        }
    }

    @Override
    public void shortTestTimeout(int NodeID) {
        if (mTestStarting) {
            if (!mTestLong) {
                if (NodeID == mTestNodeIDs.get(mTestCounter)) {
                    mTestError = true;
                    mTestCounter += 1;
                    nextTest();
                }
            }
        }
    }

    @Override
    public void longTestTimeout(int NodeID) {
        if (mTestStarting) {
            if (mTestLong) {
                if (NodeID == mTestNodeIDs.get(mTestCounter)) {
                    mTestError = true;
                    mTestCounter += 1;
                    nextTest();
                }
            }
        }
    }

    @Override
    public void shortTestFinished(int NodeID) {
        if (!mTestLong) {
            int i = 0;
            for (int temp_id : mTestNodeIDs) {
                if (temp_id == NodeID && i < mTestNodeFinished.size()) {
                    mTestNodeFinished.set(i,true);
                }
                i++;
            }
        }
    }

    @Override
    public void longTestFinished(int NodeID) {
        if (mTestLong) {
            int i = 0;
            for (int temp_id : mTestNodeIDs) {
                if (temp_id == NodeID && i < mTestNodeFinished.size()) {
                    mTestNodeFinished.set(i,true);
                }
                i++;
            }
        }
    }

    @Override
    public void dataUpdated(int NodeID, int Type) {
    }

    @Override
    public void StatusReceived(final int NodeID, int request, boolean testRunning, boolean testLong) {
        if (mTestEnding) {
            if (NodeID == mTestNodeIDs.get(mTestCounter)) {
                if (!testRunning) {
                    mTestCounter += 1;
                }
                nextTestEnding();
            }
        }
    }

    @Override
    public void ReqExtraTimedOut(int NodeID) {
        if (mTestEnding) {
            if (NodeID == mTestNodeIDs.get(mTestCounter)) {
                nextTestEnding();
            }
        }
    }

    @Override
    public void lastShortTestReceived(int NodeID, long time) {
    }

    @Override
    public void lastLongTestReceived(int NodeID, long time) {
    }

    @Override
    public void cloudStatusIdle() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mCloudStatusDownloadErrorDetected = false;
                mCloudStatusUploadErrorDetected = false;
                mTopCloudStatusImage.setVisibility(View.INVISIBLE);
            }
        });
    }

    @Override
    public void cloudStatusDownload() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (!mCloudStatusDownloadErrorDetected) {
                    GlideApp.with(getActivity()).load(R.drawable.cloud_status_down).into(mTopCloudStatusImage);
                    mTopCloudStatusImage.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    @Override
    public void cloudStatusDownloadError() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mCloudStatusDownloadErrorDetected = true;
                GlideApp.with(getActivity()).load(R.drawable.cloud_status_down_error).into(mTopCloudStatusImage);
                mTopCloudStatusImage.setVisibility(View.VISIBLE);
            }
        });
    }

    @Override
    public void cloudStatusUpload() {
        if (!mCloudStatusUploadErrorDetected) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (mCloudStatusUploadErrorDetected) return;
                    GlideApp.with(getActivity()).load(R.drawable.cloud_status_up).into(mTopCloudStatusImage);
                    mTopCloudStatusImage.setVisibility(View.VISIBLE);
                }
            });
        }
    }

    @Override
    public void cloudStatusUploadError() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mCloudStatusUploadErrorDetected = true;
                GlideApp.with(getActivity()).load(R.drawable.cloud_status_up_error).into(mTopCloudStatusImage);
                mTopCloudStatusImage.setVisibility(View.VISIBLE);
            }
        });
    }

    @Override
    public void cloudStatusCommand() {
    }

    @Override
    public void cloudStatusCommandError() {
    }

    @Override
    public void cloudStatusImageLoaded() {
        updateGroups();
    }

    @Override
    public void cloudStatusImagesFinished() {
        if (mController.getLoginLevel() != MainActivity.LoginLevel.GUEST) {
            mController.saveData(true);
        }
    }

    /**
     * Handles OK on a new-group dummy row; with an empty or unavailable name nothing happens and
     * the row stays. With a valid name the keyboard hides, the controller creates the group, and
     * the group is tied to the object's project. The object is marked modified and not uploaded,
     * and data is saved. The dummy, found through the button's main tag, is then removed before
     * the rebuild, so the saved group appears as a real row instead.
     */
    View.OnClickListener okClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            DynamicButton button = (DynamicButton) view.getTag();
            String name = button.getEditText();
            int error = checkGroupName(name);
            if (error ==ERROR_NONE) {
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);

                NodeGroup group = mController.createGroup(name);
                group.GroupProjectID = mActiveObject.ObjectProjectID;
                mActiveObject.ObjectGroups.add(group.GroupID);
                mActiveObject.ObjectProjectUploaded = false;
                mActiveObject.ObjectModified = mController.getTimestamp();
                mController.saveData(true);

                RecyclerDriver rd = (RecyclerDriver) button.getMainTag();
                mGroupDummies.remove(rd);
                updateGroups();
            }
        }
    };

    /**
     * Opens a group, taking its id from the view tag: the group is chosen in the controller, a
     * light check is sent for it, and the nodes screen opens.
     */
    View.OnClickListener mainClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            int id = (int) view.getTag();
            mController.chooseGroup(true,id);
            mController.checkLightsGroup(id, mActiveObject.ObjectNetworkKey);
            mController.swapFragment(MainActivity.FragmentID.NODES);
        }
    };

    /**
     * A long press puts a group into rename mode and focuses it on rebuild, for non-janitors only.
     * Each press appends the id again, and okClicked removes one entry per accepted rename.
     * Returns false, so the press is reported as not consumed.
     */
    View.OnLongClickListener longClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View view) {
            if (mController.getUserLevelByProject(mActiveObject.ObjectID)!= MainActivity.UserLevel.JANITOR) {
                int id = (int) view.getTag();
                mGroupEdits.add(id);
                mGroupToBeFocused = id;
                updateGroups();
            }
            return false;
        }
    };

    /**
     * Only empty groups are deleted; a group that has nodes shows a dialog refusing the deletion,
     * with a cancel button only. Janitors get neither.
     */
    View.OnClickListener deleteClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (mController.getUserLevelByProject(mActiveObject.ObjectID)!= MainActivity.UserLevel.JANITOR) {
                int id = (int) view.getTag();
                if (mController.getGroup(id).GroupNodes.isEmpty()) {
                    mController.deleteGroup(id);
                    updateGroups();
                } else {
                    AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
                    alert.setTitle(getString(R.string.delete_group));
                    alert.setMessage(getString(R.string.delete_group_deny));
                    alert.setNegativeButton(getString(R.string.Cancel_Noun), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                        }
                    });
                    alert.show();
                }
            }
        }
    };

    @Override
    public boolean checkIfGroupEditsContains(int id) {
        return mGroupEdits.contains(id);
    }

    @Override
    public boolean okClicked(View view, String name, int id) {
        if (mGroupEdits.contains(id)) {
            NodeGroup mActiveGroup = mController.getGroup(id);
            if (checkGroupNameExcept(name,id) != ERROR_NONE) {
                if (mActiveGroup.GroupName.matches(Pattern.quote(name))) {
                    mGroupEdits.remove(mGroupEdits.indexOf(id));
                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                }
            } else {
                mGroupEdits.remove(mGroupEdits.indexOf(id));
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);

                mActiveGroup.GroupName = name;
                mActiveGroup.GroupUploaded = false;
                mActiveGroup.GroupModified = mController.getTimestamp();
            }
        }
        return false;
    }

    @Override
    public void callForGroupUpdate() {
        updateGroups();
    }

    @Override
    public Runnable getRunnerForAdapter(int state, int GroupId , int position) {
        return getGroupRunner(state, GroupId , position);
    }

    @Override
    public void NodestateReceived(int NodeID) {
        if (mTestCounter<mTestNodeIDs.size() && mTestGetting) {
            if (NodeID == mTestNodeIDs.get(mTestCounter)) {
                mTemporaryStatus.put(NodeID,true);
                mTestCounter++;
                nextTestResult();
            }
        }
    }

    @Override
    public void NodestateTimedOut(int NodeID) {
        if (mTestCounter<mTestNodeIDs.size() && mTestGetting) {
            if (NodeID == mTestNodeIDs.get(mTestCounter)) {
                mTestCounter++;
                nextTestResult();
            }
        }
    }

    @Override
    public void NodestateCanceled(int NodeID) {
        if (mTestCounter<mTestNodeIDs.size() && mTestGetting) {
            if (NodeID == mTestNodeIDs.get(mTestCounter)) {
                mTestCounter++;
                nextTestResult();
            }
        }
    }
}
