/*
 * Drives the screen for the nodes of one group. It has five screens: a list of node rows, a detail
 * editor for a single node, an add screen that scans for and associates devices, a
 * move-to-other-group mode, and a wait state while a node is disassociated; mMenuActive names the
 * current one, and BackPressed plus the bottom buttons move between them. Every command goes out
 * through the ActivityController set in onAttach, and results come back through the listener
 * callbacks this class implements. Those callbacks advance sequential state machines that share
 * counters: a test passes through start, ending and result phases over mTestNodeIDs using
 * mTestCounter, and association works through the ticked devices one at a time, each followed by
 * an init sequence. Optional windows are inflated from ViewStubs the first time they are shown and
 * only hidden afterwards; onAttach must run before onCreateView because the view setup reads the
 * controller and the object and group it captures.
 */
package lordetro.rpbluetoothcontrol;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

/**
 * Registers itself with the controller for every listener interface in onAttach and again in
 * onResume, so the callback methods below run for this instance; several of them have empty bodies
 * and ignore those events.
 */
public class NodesFragment extends Fragment implements CloudStatusListener, DisassociationListener, TestStatusListener,
        ScanListener, BackListener, LightListener, okListener, AddListener {

    private static final boolean mDebugLog = false;
    private static final boolean DISPLAY_DEBUG_INFO = false;
    /**
     * Argument key read in onCreateView: when true the fragment opens straight into the detail
     * view of the controller's active node instead of the list.
     */
    private static final String ACTIVE_NODE_TAG = "active_node";

    private static final String TAG = "Nodes_fragment";
    /**
     * Result codes of checkGroupName; ERROR_NO_NAME is declared further down next to the timer
     * field.
     */
    private static final int ERROR_NONE = 0;

    /**
     * Milliseconds between DimmChanger passes while the slider is held, so a drag sends at most
     * one setDimm every 500 ms plus a final one on release.
     */
    private static final int CHANGE_DIMM_FREQUENCY = 500;

    /**
     * Hosting activity cast in onAttach; it is null before that, so every method that uses it
     * assumes the fragment is attached.
     */
    private ActivityController mController;

    private View mRootView;
    private View mNodesAddMenu;
    private ImageView mNodesNodeSymbol;
    private EditText mNodesNodeName;
    private TextView mNodeDetailType;
    private TextView mNodeDetailOrder;
    private TextView mNodeDetailAddress;
    private TextView mNodeDetailObject;
    private TextView mNodeDetailGroup;
    private TextView mNodeDetailHours;
    private LinearLayout mNodeDetailHoursBody;
    private LinearLayout mNodeDetailHoursFoot;
    private TextView mNodeDetailStatusOn;
    private TextView mNodeDetailStatusOff;
    private Switch mNodeDetailStatus;
    private TextView mNodeDetailSoftware;
    private TextView mNodeDetailHardware;
    private TextView mNodeDetailLastFunctionTest;
    private TextView mNodeDetailLastCapacityTest;
    private TextView mNodeDetailAutonomousTime;
    private TextView mNodeDetailLastEmergency;
    private TextView mNodeDetailLastRecovery;
    private TextView mNodeDetailLActive;
    private TextView mNodeDetailInitDone;
    private TextView mNodesAddFoundText;
    private TextView mAssociationInitText;
    private View mWindowTopHelp;
    private View mWindowBottomHelp;
    private DynamicButton mHelpNode;
    private RecyclerView mNodesList;
    private ProgressBar mAssociationProgressBar;
    private TextView mAssociationProgressText;
    private TextView mAssociationProgressCounter;
    private View mAssociationProgressWindow;
    private View mAssociationWarningWindow;
    private View mDeleteProgressWindow;
    private LinearLayout mTestMenu;
    private LinearLayout mTestMenuBG;
    private LinearLayout mSwapSelectAll;
    private TextView mSwapSelectAllText;
    private ProgressBar mTestStatusProgressBar;
    private ProgressBar mTestStatusProgressBar2;
    private TextView mTestStatusProgressTime;
    private LinearLayout mTestStatusProgressWindow;
    private LinearLayout mTestStatusBG;
    private FrameLayout mNodesDimmPowerCheck;
    private ImageView mNodesDimmPowerCheckMark;
    private TextView mTestMenuCancel;
    private TextView mTestMenuStatus;
    private TextView mTestMenuSystem;
    private TextView mTestMenuLong;
    private TextView mTestMenuShort;
    private ImageView mTopCloudStatusImage;
    private Button mAssociationProgressCancel;
    private LinearLayout mBottomBar;
    private ImageView mBottomHelpImage;
    private LinearLayout mBottomMenu;
    private LinearLayout mNodesMain;
    private LinearLayout mNodesHelpOverlay;
    private View mNodesNodeMenu;
    private View mBottomScan;
    private View mBottomTest;
    private View mBottomOK;
    private View mBottomAdd;
    private View mBottomID;
    private TextView mLightSwitchAuto;
    private TextView mLightSwitchOn;
    private TextView mLightSwitchOff;
    private TextView mLightSwitchAutoActive;
    private TextView mLightSwitchOnActive;
    private TextView mLightSwitchOffActive;
    private Switch mLightSwitchSwitch;
    private Switch mLightSwitchSwitch2;
    private Switch mLightSwitchSwitch3;
    private SeekBar mNodeDimmBar;
    private View mNodesNodeDebugWindow;
    private TextView mNodesNodeDebugData1;
    private TextView mNodesNodeDebugData2;
    private TextView mNodesNodeDebugData3;
    private TextView mNodesNodeDebugData4;
    private TextView mNodesNodeDebugData42;
    private TextView mNodesTitle;
    private TextView mNodesNodeDebugData5;
    private TextView mNodesNodeDebugData6;
    private TextView mNodesNodeDebugData7;
    private TextView mNodesNodeDebugData8;
    private TextView mNodesNodeDebugData9;
    private TextView mNodesNodeDebugData10;
    private TextView mNodesNodeDebugData11;
    private TextView mNodesNodeDebugData12;
    private RecyclerListAdapter mRecycleAdapter;
    private RecyclerListAddAdapter mNodesAdapter;
    private ImageView mBottomScanImage;
    private ImageView mTopLogo;
    private LinearLayout mLogoTextWindow;
    private TextView mLogoText;
    private TextView mTestStatusResult;
    private TextView mTestStatusFinish;
    private Button mTestStatusOK;
    private Button mSwapWindowCommit;
    private Spinner mSwapWindowSelector;
    private View mSwapWindowTop;
    private View mSwapWindowBottom;
    private View mTestStatusWindow;

    /**
     * Off, auto and on commands for mActiveNode, built in init; setTriToggle runs the one matching
     * the new position when its run argument is true.
     */
    public Runnable mToggleButtonRunnable1;
    public Runnable mToggleButtonRunnable2;
    public Runnable mToggleButtonRunnable3;

    /**
     * Set to this in onCreate; resetProgressStatus uses it to ask isAdded from inside a delayed
     * runnable.
     */
    private NodesFragment mFragment;
    /**
     * Created with the no-argument constructor, so it posts to the looper of the thread that
     * constructs the fragment; all delayed work here (dimming passes, delete retries, test
     * timeouts, progress resets, cloud icon updates) goes through it.
     */
    private Handler mHandler = new Handler();
    /**
     * Device id whose post-association init sequence is being tracked; init callbacks carrying
     * other ids are ignored.
     */
    private int mInitNode;
    /**
     * Ids of the active group's nodes not flagged NodeToDelete, rebuilt by updateNodes in group
     * order; openPreviousNode and openNextNode walk it with wraparound.
     */
    private ArrayList<Integer> mNodeIDs = new ArrayList<>();
    /**
     * Backing list of the add screen adapter; after updateNodes its index 0 is the special add-all
     * entry, which is why the found count subtracts one and checkAddOkButton needs more than one
     * entry.
     */
    private ArrayList<AssociationDeviceInfo> mUnassignedNodes = new ArrayList<>();
    /**
     * Network addresses of already associated devices the user ticked on the add screen;
     * NodesAddCommit puts them into the group without any association.
     */
    private ArrayList<Integer> mTempNodeIDs = new ArrayList<>();
    /**
     * Uuid hashes of scanned, not yet associated devices the user ticked; addNewNodes associates
     * them one after another.
     */
    private ArrayList<Integer> mTempNodeUUIDs = new ArrayList<>();
    /**
     * Devices reported by the association scan, kept so updateNodes can merge them back after it
     * clears mUnassignedNodes; cleared when the add screen is opened or left.
     */
    private ArrayList<AssociationDeviceInfo> mTempNodeADIs = new ArrayList<>();
    /**
     * Targets of the current test run, filled when a test starts; mTestCounter indexes into it in
     * every test phase.
     */
    private ArrayList<Integer> mTestNodeIDs = new ArrayList<>();
    /**
     * Parallel to mTestNodeIDs: set to all false when the start phase ends and flipped to true by
     * the finished callbacks, so the ending phase skips nodes already done.
     */
    private ArrayList<Boolean> mTestNodeFinished = new ArrayList<>();
    private LinkedHashMap<Integer, DynamicButton> mButtons = new LinkedHashMap<>();
    /**
     * Row models shown by mRecycleAdapter; updateNodes clears and refills it, and swap mode
     * changes its radio fields in place.
     */
    private ArrayList<RecyclerDriver> mRdList = new ArrayList<>();
    /**
     * Per test node, whether its nodestate answered during the result phase; getTestResult
     * replaces it with an all-false map and jumpToStatusResult hands it to the controller.
     */
    LinkedHashMap<Integer, Boolean> mTemporaryStatus = new LinkedHashMap<>();

    /**
     * Group, object and node this screen works on; group and object are captured in onAttach, the
     * node whenever a row tap, next/previous navigation or init opens one.
     */
    private NodeGroup mActiveGroup;
    private RPObject mActiveObject;
    private Node mActiveNode;

    /**
     * Node being disassociated; disassocTimeOut resends the request for this id and
     * deviceDisassociated deletes it.
     */
    private int mDeletingNodeId = 0;
    /**
     * Shared cursor into mTestNodeIDs: each phase resets it to 0 and the matching callbacks
     * increment it; callbacks compare their node id with the entry at this index and ignore any
     * other node.
     */
    private int mTestCounter = 0;
    /**
     * Number of disassocTimeOut runs since the delete was pressed; deleteClickListener resets it
     * to 0.
     */
    private int mTimeoutRepeats = 0;
    /**
     * Current position of the three-way light toggle, which setTriToggle uses as the start point
     * of its transition.
     */
    private int mTogglePosition = 0;
    /**
     * Node ids awaiting the answer that completes resetErrors or resetTestlog inside
     * StatusReceived.
     */
    private int mResetErrorsID = 0;
    private int mResetTestlogID = 0;
    /**
     * Autonomy class in hours picked by showCapacityTestWarning (1, 3 or 8) and reused in nextTest
     * as the length of the long-test countdown.
     */
    private int mCurrentAutoHours = 1;
    /**
     * Feed the association counter label: NodesAddCommit fixes the total, and addNewNodes raises
     * the counter by one for each device it starts.
     */
    private int mTotalNumberOfNodesToAdd = 0;
    private int mAssociationCounter = 0;

    /**
     * Current screen, one of the MENU_ values; its default 0 is MENU_NODES. Most click handlers
     * and callbacks branch on it.
     */
    private int mMenuActive;
    /**
     * Screen to return to after swap mode or a disassociation, saved just before mMenuActive
     * changes to MENU_SWAP or MENU_DISASSOCIATE.
     */
    private int mMenuLast = 0;
    private static final int MENU_NODES = 0;
    private static final int MENU_NODE = 1;
    private static final int MENU_ADD = 2;
    private static final int MENU_DISASSOCIATE = 3;
    private static final int MENU_SWAP = 4;

    /**
     * False while the toggle sits in auto: setTriToggle then removes the thumb of the first
     * switch, and setThumb leaves that switch without one.
     */
    private boolean mToggleThumbVisible = true;
    private boolean mToggle2Visible = true;
    private boolean mToggle3Visible = true;
    /**
     * True from the associateDevice call until AssociationFinished; while set, scanNodeClick
     * starts nothing and addNewNodes goes through BackPressed instead of starting a device.
     */
    private boolean mAssociationInProgress = false;
    /**
     * True between a successful association and the end of its init sequence; addNewNodes clears
     * it, which stops the guarded init callbacks from handling that node further.
     */
    private boolean mInitInProgress = false;
    /**
     * Copied from the ACTIVE_NODE_TAG argument; init chooses between the list and the detail view
     * on it.
     */
    private boolean mNodeChosen = false;
    private boolean mRevertToggle = false;
    /**
     * Dimming state: mChangingDimm stays true while the slider is held and keeps DimmChanger
     * rescheduling; mDimmChanged records a progress change since the last send.
     */
    private boolean mChangingDimm = false;
    private boolean mDimmChanged = false;
    /**
     * Test phase flags: starting while start commands go out node by node, ending while statuses
     * are polled after the countdown, getting while nodestates are requested.
     */
    private boolean mTestStarting = false;
    private boolean mTestEnding = false;
    private boolean mTestGetting = false;
    /**
     * Outcome of the start phase: mTestSuccess and mTestError collect over all nodes, while the
     * remaining flags keep the latest acknowledgement's details and only pick the message when a
     * single node was tested.
     */
    private boolean mTestLong = false;
    private boolean mTestError = false;
    private boolean mTestSuccess = false;
    private boolean mTestAlreadyRunning = false;
    private boolean mTestLightNotReady = false;
    private boolean mTestLightNotReadyCharge = false;
    /**
     * Latch an error icon: once set, plain download or upload events no longer replace it until
     * cloudStatusIdle clears both.
     */
    private boolean mCloudStatusDownloadErrorDetected = false;
    private boolean mCloudStatusUploadErrorDetected = false;
    /**
     * Set when the warning window is inflated; false blocks association because a logged-in
     * non-guest user's object has an empty network key id.
     */
    private boolean mAssociationEnabled = true;
    /**
     * True while the help overlay and example row are shown, which can only happen on the list
     * screen.
     */
    private boolean mHelpOpen = false;
    /**
     * State of the select-all button in swap mode; the long press that enters swap mode resets it.
     */
    private boolean mSwapAllSelected = false;
    /**
     * Pending reset requests; StatusReceived completes them when the matching request code arrives
     * for the stored id.
     */
    private boolean mResetErrors = false;
    private boolean mResetTestlog = false;
    /**
     * Raised by the progress window's cancel button or by BackPressed during an association;
     * addNewNodes checks it before starting the next device, so the running association still
     * finishes.
     */
    private boolean mAssociationCancel = false;

    private static final int ERROR_NO_NAME = 1;


    /**
     * Progress countdown for a running test; TestStatusCommit cancels it when the status window is
     * closed.
     */
    private CountDownTimer mCountDownTimer;

    /**
     * Creates the fragment without arguments; onCreateView reads getArguments(), so the caller
     * must attach a bundle with ACTIVE_NODE_TAG before the view is created.
     */
    public static NodesFragment newInstance() {
        NodesFragment fragment = new NodesFragment();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mFragment = this;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is inflated and wired only once and then returned again on later calls, so
        // listeners, lazily inflated windows and fragment state survive the view being requested
        // again, and init runs only the first time.
        if (mRootView == null) {
            mRootView = inflater.inflate(R.layout.fragment_nodes, container, false);
            mNodeChosen = getArguments().getBoolean(ACTIVE_NODE_TAG);
            FrameLayout nodesRoot = (FrameLayout) mRootView.findViewById(R.id.NodesRoot);
            LinearLayout nodesMainLayout = (LinearLayout) mRootView.findViewById(R.id.NodesMainLayout);
            mBottomBar = (LinearLayout) mRootView.findViewById(R.id.NodesBottomBar);
            LinearLayout topBar = (LinearLayout) mRootView.findViewById(R.id.NodesTopBar);
            LinearLayout topHelp = (LinearLayout) topBar.findViewById(R.id.LogoHelp);
            LinearLayout topBack = (LinearLayout) topBar.findViewById(R.id.LogoBack);
            LinearLayout logoCloudStatus = (LinearLayout) topBar.findViewById(R.id.LogoCloudStatus);
            mTopCloudStatusImage = (ImageView) topBar.findViewById(R.id.LogoCloudStatusImage);
            mTopLogo = (ImageView) topBar.findViewById(R.id.Logo);
            mLogoTextWindow = (LinearLayout) topBar.findViewById(R.id.LogoTextWindow);
            mLogoText = (TextView) topBar.findViewById(R.id.LogoText);
            LinearLayout topMenuHelpArrows = (LinearLayout) topBar.findViewById(R.id.TopMenuHelpArrows);
            LinearLayout topMenuHelpTexts = (LinearLayout) topBar.findViewById(R.id.TopMenuHelpTexts);

            mNodesTitle = (TextView) mRootView.findViewById(R.id.NodesFragmentTitle);
            mNodesList = (RecyclerView) mRootView.findViewById(R.id.NodesList);
            mTestMenu = (LinearLayout) mRootView.findViewById(R.id.TestMenu);
            mTestMenuBG = (LinearLayout) mRootView.findViewById(R.id.TestBG);
            mTestMenuCancel = (TextView) mRootView.findViewById(R.id.TestMenuCancel);
            mTestMenuStatus = (TextView) mRootView.findViewById(R.id.TestMenuStatus);
            mTestMenuSystem = (TextView) mRootView.findViewById(R.id.TestMenuSystem);
            mTestMenuLong = (TextView) mRootView.findViewById(R.id.TestMenuLong);
            mTestMenuShort = (TextView) mRootView.findViewById(R.id.TestMenuShort);
            mNodesMain = (LinearLayout) mRootView.findViewById(R.id.NodesMain);
            mNodesHelpOverlay = (LinearLayout) mRootView.findViewById(R.id.NodesHelpOverlay);
            mBottomHelpImage = (ImageView) mRootView.findViewById(R.id.BottomMenuImage);

            topHelp.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    mController.swapFragment(MainActivity.FragmentID.SETTINGS);
                }
            });

            topBack.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    BackPressed();
                }
            });

            mNodesHelpOverlay.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    HelpClose();
                }
            });

            // The adapter shares mRdList with this fragment, so updateNodes only needs
            // notifyDataSetChanged after rebuilding it; the three drawables serve as placeholders
            // for row images.
            mRecycleAdapter = new RecyclerListAdapter(mRdList, 2, mController);
            mRecycleAdapter.mainClickListener = mainClickListener;
            mRecycleAdapter.longClickListener = longClickListener;
            mRecycleAdapter.deleteClickListener = deleteClickListener;
            mRecycleAdapter.placeholder = getResources().getDrawable(R.drawable.logo_light);
            mRecycleAdapter.secondPlaceholder = getResources().getDrawable(R.drawable.logo_light_il);
            mRecycleAdapter.thirdPlaceholder = getResources().getDrawable(R.drawable.logo_light_kmb);
            // Registers this fragment with the adapter as its okListener; getRunnerForAdapter
            // below supplies the runnables behind the row toggles.
            mRecycleAdapter.addOkListener(this);


            mNodesList.setHasFixedSize(true);
            // The controller is the hosting activity (cast in onAttach), so it serves as the
            // Context for the layout manager.
            RecyclerView.LayoutManager mRecycleLayoutManager = new LinearLayoutManager((Activity) mController);
            mNodesList.setLayoutManager(mRecycleLayoutManager);
            mNodesList.setAdapter(mRecycleAdapter);

            // Runs after all fields above are bound, since init and the menus it builds use
            // mTestMenu, mNodesMain, mNodesTitle and the adapter.
            init();
        }

        return mRootView;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The activity must implement ActivityController or this cast throws. The active object
        // and group are read once here and used for the fragment's whole life.
        mController = (ActivityController) activity;
        mController.setBackListener(this);
        mController.setScanListener(this);
        mController.setLightListener(this);
        mController.setTestStatusListener(this);
        mController.setCloudStatusListener(this);
        mController.setDisassociationListener(this);
        mActiveObject = mController.getActiveObject();
        mActiveGroup = mController.getActiveGroup();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Sets this fragment again as the listener on every channel when it returns to the
        // foreground, matching the registrations in onAttach, in case another listener was set
        // meanwhile.
        if (isAdded()) {
            mController.setBackListener(this);
            mController.setScanListener(this);
            mController.setLightListener(this);
            mController.setCloudStatusListener(this);
            mController.setDisassociationListener(this);
            mController.setTestStatusListener(this);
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

    /**
     * Leaves the current screen one level and always reports the press as handled. While a
     * disassociation runs nothing happens. On the list it closes help or goes to the groups
     * screen. On the detail screen a changed, non-empty name is confirmed through showNameQuery,
     * whose buttons both return to the list, and an emptied name keeps the detail screen open. On
     * the add screen an association in progress only raises the cancel flag; otherwise scanning
     * stops and the list returns. Swap mode goes back to mMenuLast.
     */
    @Override
    public boolean BackPressed() {
        switch (mMenuActive) {
            case MENU_DISASSOCIATE:
                break;
            case MENU_NODES:
                if (mHelpOpen) {
                    HelpClose();
                } else {
                    mController.swapFragment(MainActivity.FragmentID.GROUPS);
                }
                break;
            case MENU_NODE:
                String name = mNodesNodeName.getText().toString();
                // The field was filled from getEffectiveName when the detail view opened, so a
                // difference means the user edited the name.
                if (!name.equals(mActiveNode.getEffectiveName())) {
                    int result = checkGroupName(name);
                    if (result == ERROR_NONE) {
                        showNameQuery();
                    }
                } else {
                    // Restores the list screen: the detail window hides, Add and ID come back, OK,
                    // Scan and the test menu go away, and the scan spin stops.
                    mNodesMain.setVisibility(View.VISIBLE);
                    loadNodeMenuWindow(false);
                    mBottomAdd.setVisibility(View.VISIBLE);
                    mBottomOK.setVisibility(View.GONE);
                    mBottomScanImage.clearAnimation();
                    mBottomScan.setVisibility(View.GONE);
                    mBottomID.setVisibility(View.VISIBLE);
                    mTestMenu.setVisibility(View.GONE);
                    mTestMenuBG.setVisibility(View.GONE);
                    mBottomMenu.setVisibility(View.VISIBLE);
                    mMenuActive = MENU_NODES;
                    updateNodes();
                    updateTitle();
                    mController.chooseNode(false, 0);
                }
                break;
            case MENU_ADD:
                // BackPressed is also called from addNewNodes; with an association still marked in
                // progress it therefore only raises the cancel flag instead of tearing down the
                // add screen.
                if (mAssociationInProgress) {
                    mAssociationCancel = true;
                } else {
                    // Stops the association scan and forgets scanned devices and unassociated
                    // selections, so reopening the add screen starts from an empty scan.
                    scanNodes(false);
                    mTempNodeADIs.clear();
                    mTempNodeUUIDs.clear();
                    mBottomScanImage.setAnimation(null);
                    mNodesList.setVisibility(View.VISIBLE);
                    loadAddMenuWindow(false);
                    mBottomTest.setVisibility(View.VISIBLE);
                    mBottomAdd.setVisibility(View.VISIBLE);
                    mBottomOK.setVisibility(View.GONE);
                    mBottomID.setVisibility(View.VISIBLE);
                    mBottomScan.setVisibility(View.GONE);
                    loadAssociationWarningWindow(false);
                    loadAssociationProgressWindow(false);
                    mMenuActive = MENU_NODES;
                    updateNodes();
                    updateTitle();
                }
                break;

            // Leaving swap mode restores the title and bottom bar and rebuilds the rows from fresh
            // RecyclerDriver objects, which discards the radio state set for the move.
            case MENU_SWAP:
                mNodesTitle.setVisibility(View.VISIBLE);
                loadSwapWindow(false);
                mBottomBar.setVisibility(View.VISIBLE);
                mMenuActive = mMenuLast;
                updateNodes();
                break;
        }
        return true;
    }

    /**
     * Opens help only on the list screen when it is closed: shows the top and bottom help
     * overlays, tints the help icon, empties and hides the node list and puts one example node row
     * into mNodesMain. HelpClose removes and discards that row, so a new one is built on every
     * opening.
     */
    public void HelpPressed() {
        if (mMenuActive == MENU_NODES) {
            if (!mHelpOpen) {
                loadTopHelp(true);

                mNodesHelpOverlay.setVisibility(View.VISIBLE);

                mBottomHelpImage.setColorFilter(getResources().getColor(R.color.HelpGreen), PorterDuff.Mode.SRC_IN);

                loadBottomHelp(true);

                mRdList.clear();
                mRecycleAdapter.notifyDataSetChanged();

                mNodesList.setVisibility(View.GONE);
                // The example row carries fixed sample subtext and a placeholder logo; janitor
                // users see its reduced form.
                if (mHelpNode == null) {
                    mHelpNode = new DynamicButton(getActivity(), null);
                    mHelpNode.setDeletableToggleSymbolHelp();
                    mHelpNode.setGraphicRound(false);
                    mHelpNode.setText(getString(R.string.help_node_title));
                    mHelpNode.setGraphic(true, getResources().getDrawable(R.drawable.logo_light));
                    mHelpNode.setLeftBar(true, true);
                    mHelpNode.enableSubText(true);
                    mHelpNode.setSubText("0123");
                    mHelpNode.toggleBackground(false);
                    mHelpNode.setReduced(mController.getUserLevelByProject(mActiveObject.ObjectID) == MainActivity.UserLevel.JANITOR);
                }

                // Uses the left side padding on both sides and a large element margin below the
                // example row.
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                layoutParams.setMargins((int) getResources().getDimension(R.dimen.side_padding_left), 0, (int) getResources().getDimension(R.dimen.side_padding_left), (int) getResources().getDimension(R.dimen.element_margin_large));

                mNodesMain.addView(mHelpNode, layoutParams);
                mHelpOpen = true;

            }
        }
    }

    /**
     * Inflates its ViewStub on the first request to show and only toggles visibility afterwards; a
     * ViewStub can be inflated once, because inflation replaces it in the hierarchy, so the field
     * doubles as the guard. Hiding before the first show does nothing. The other load...Window
     * methods follow the same pattern.
     */
    public void loadTopHelp(boolean visible) {
        if (mWindowTopHelp == null && visible) {
            ViewStub NodesTopHelp = (ViewStub) mRootView.findViewById(R.id.NodesTopHelpStub);
            mWindowTopHelp = NodesTopHelp.inflate();
            TextView backHelpText = (TextView) mWindowTopHelp.findViewById(R.id.TopMenuHelpBackText);

            if (backHelpText != null) {
                backHelpText.setText(getString(R.string.neo_help_nodes_back));
            }
        }
        if (visible) {
            mWindowTopHelp.setVisibility(View.VISIBLE);
        } else {
            if (mWindowTopHelp != null) {
                mWindowTopHelp.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Janitor users get grey help bubbles and arrows, matching the grey Add and ID buttons that
     * initBottomMenu gives them without click handlers.
     */
    public void loadBottomHelp(boolean visible) {
        if (mWindowBottomHelp == null && visible) {
            ViewStub NodesHelpBottomBar = (ViewStub) mRootView.findViewById(R.id.NodesHelpBottomBarStub);
            mWindowBottomHelp = NodesHelpBottomBar.inflate();
        }
        if (visible) {
            mWindowBottomHelp.setVisibility(View.VISIBLE);
            TextView addText = (TextView) mWindowBottomHelp.findViewById(R.id.HelpNodesAddText);
            TextView idText = (TextView) mWindowBottomHelp.findViewById(R.id.HelpNodesIdText);
            ImageView addArrow = (ImageView) mWindowBottomHelp.findViewById(R.id.HelpNodesAddArrow);
            ImageView idArrow = (ImageView) mWindowBottomHelp.findViewById(R.id.HelpNodesIdArrow);


            if (mController.getUserLevelByProject(mActiveObject.ObjectID) == MainActivity.UserLevel.JANITOR) {
                addText.setBackground(getResources().getDrawable(R.drawable.help_textbox_grey));
                idText.setBackground(getResources().getDrawable(R.drawable.help_textbox_grey));
                addArrow.setColorFilter(getResources().getColor(R.color.RP_neoCI_grey));
                idArrow.setColorFilter(getResources().getColor(R.color.RP_neoCI_grey));
            } else {
                addText.setBackground(getResources().getDrawable(R.drawable.help_textbox));
                idText.setBackground(getResources().getDrawable(R.drawable.help_textbox));
                addArrow.setColorFilter(getResources().getColor(R.color.RP_neoCI_blue_dark));
                idArrow.setColorFilter(getResources().getColor(R.color.RP_neoCI_blue_dark));
            }
        } else {
            if (mWindowBottomHelp != null) {
                mWindowBottomHelp.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Yellow thumbs when the node's light is actually on, plain ones otherwise. Returns early
     * until loadNodeMenuWindow has bound the three switches. The first switch only gets a thumb
     * when mToggleThumbVisible allows it.
     */
    public void setThumb(boolean yellow) {
        if (mLightSwitchSwitch == null || mLightSwitchSwitch2 == null || mLightSwitchSwitch3 == null) {
            return;
        }
        if (yellow) {
            if (mToggleThumbVisible)
                mLightSwitchSwitch.setThumbDrawable(getResources().getDrawable(R.drawable.neo_switch_thumb_yellow));
            mLightSwitchSwitch2.setThumbDrawable(getResources().getDrawable(R.drawable.neo_switch_thumb_yellow));
            mLightSwitchSwitch3.setThumbDrawable(getResources().getDrawable(R.drawable.neo_switch_thumb_yellow));
        } else {
            if (mToggleThumbVisible)
                mLightSwitchSwitch.setThumbDrawable(getResources().getDrawable(R.drawable.neo_switch_thumb));
            mLightSwitchSwitch2.setThumbDrawable(getResources().getDrawable(R.drawable.neo_switch_thumb));
            mLightSwitchSwitch3.setThumbDrawable(getResources().getDrawable(R.drawable.neo_switch_thumb));
        }
        mLightSwitchSwitch.invalidate();
        mLightSwitchSwitch2.invalidate();
        mLightSwitchSwitch3.invalidate();
    }

    // Three overlapping switches form an off (0) / auto (1) / on (2) toggle
    public void setTriToggle(int state, boolean run) {
        // Moves the toggle from mTogglePosition to state and then runs the matching command when
        // run is true. Each branch sets the switch involved to the old checked state, shows or
        // hides the second or third switch, and finally sets the checked state for the new
        // position. A state equal to the current position matches no branch and only stores the
        // state. Example: from 0 to 1 the second switch is shown and checked and the first switch
        // loses its thumb, then mToggleButtonRunnable2 sends auto.
        if (mTogglePosition == 0) {
            if (state == 1) {
                mToggleThumbVisible = false;
                mToggle2Visible = true;

                // Unchecking first makes the later setChecked(true) a real change, which is what
                // fires the switch's listener and leaves the labels marking the new position.
                mLightSwitchSwitch2.setChecked(false);
                setThumb(mActiveNode.NodeLightReal);
                mLightSwitchSwitch2.setVisibility(View.VISIBLE);
                mLightSwitchSwitch.setThumbDrawable(null);
                mLightSwitchSwitch.invalidate();
                mLightSwitchSwitch2.setChecked(true);
                if (run)
                    mToggleButtonRunnable2.run();
            } else if (state == 2) {
                mToggleThumbVisible = true;
                mToggle2Visible = false;

                mLightSwitchSwitch.setChecked(false);
                setThumb(mActiveNode.NodeLightReal);
                mLightSwitchSwitch2.setVisibility(View.INVISIBLE);
                mLightSwitchSwitch.setChecked(true);
                if (run)
                    mToggleButtonRunnable3.run();
            }
        } else if (mTogglePosition == 1) {
            if (state == 0) {
                mToggle2Visible = true;
                mToggle3Visible = false;

                mLightSwitchSwitch2.setChecked(true);
                setThumb(mActiveNode.NodeLightReal);
                mLightSwitchSwitch2.setVisibility(View.VISIBLE);
                mLightSwitchSwitch3.setVisibility(View.INVISIBLE);
                mLightSwitchSwitch2.setChecked(false);
                if (run)
                    mToggleButtonRunnable1.run();
            } else if (state == 2) {
                mToggle3Visible = true;
                mToggle2Visible = false;

                mLightSwitchSwitch3.setChecked(false);
                setThumb(mActiveNode.NodeLightReal);
                mLightSwitchSwitch3.setVisibility(View.VISIBLE);
                mLightSwitchSwitch2.setVisibility(View.INVISIBLE);
                mLightSwitchSwitch3.setChecked(true);
                if (run)
                    mToggleButtonRunnable3.run();
            }
        } else {
            if (state == 0) {
                mToggleThumbVisible = true;
                mToggle3Visible = false;

                mLightSwitchSwitch.setChecked(true);
                setThumb(mActiveNode.NodeLightReal);
                mLightSwitchSwitch3.setVisibility(View.INVISIBLE);
                mLightSwitchSwitch.setChecked(false);
                if (run)
                    mToggleButtonRunnable1.run();
            } else if (state == 1) {
                mToggleThumbVisible = false;
                mToggle3Visible = true;

                mLightSwitchSwitch3.setChecked(true);
                setThumb(mActiveNode.NodeLightReal);
                mLightSwitchSwitch3.setVisibility(View.VISIBLE);
                mLightSwitchSwitch.setThumbDrawable(null);
                mLightSwitchSwitch.invalidate();
                mLightSwitchSwitch3.setChecked(false);
                if (run)
                    mToggleButtonRunnable2.run();
            }
        }


        // Stored even when run is false, because openNodeMenu uses this call only to bring the
        // display in line with the node's stored state.
        mTogglePosition = state;
    }

    /**
     * Undoes HelpPressed on the list screen and rebuilds the rows it emptied.
     */
    public void HelpClose() {
        if (mMenuActive == MENU_NODES) {
            mHelpOpen = false;
            mBottomHelpImage.setColorFilter(null);
            loadTopHelp(false);
            loadBottomHelp(false);
            mNodesHelpOverlay.setVisibility(View.GONE);
            mNodesMain.removeView(mHelpNode);
            mHelpNode = null;
            mNodesList.setVisibility(View.VISIBLE);
            updateNodes();

        }
    }

    /**
     * Builds the bottom and test menus first, because the list and detail paths below show and
     * hide their buttons.
     */
    public void init() {
        initBottomMenu();
        initTestMenu();

        // Each toggle runnable records its position and, with the bridge connected, sends the
        // command; without a bridge only the controller's stored light state changes and an error
        // toast appears. Nothing happens when isApplicationStillLiving is false.
        mToggleButtonRunnable1 = new Runnable() {
            @Override
            public void run() {
                if (mController.isApplicationStillLiving()) {
                    mTogglePosition = 0;
                    if (mController.isBridgeConnected())
                        changeLightOff(mActiveNode.NodeNetworkAddress);
                    else {
                        setLightOff(mActiveNode.NodeNetworkAddress);
                        Toast.makeText(getActivity(), getString(R.string.bridge_error), Toast.LENGTH_LONG).show();
                    }
                }
            }
        };


        mToggleButtonRunnable2 = new Runnable() {
            @Override
            public void run() {
                if (mController.isApplicationStillLiving()) {
                    mTogglePosition = 1;
                    if (mController.isBridgeConnected())
                        changeLightAuto(mActiveNode.NodeNetworkAddress);
                    else {
                        setLightAuto(mActiveNode.NodeNetworkAddress);
                        Toast.makeText(getActivity(), getString(R.string.bridge_error), Toast.LENGTH_LONG).show();
                    }
                }
            }
        };

        mToggleButtonRunnable3 = new Runnable() {
            @Override
            public void run() {
                if (mController.isApplicationStillLiving()) {
                    mTogglePosition = 2;
                    if (mController.isBridgeConnected())
                        changeLightOn(mActiveNode.NodeNetworkAddress);
                    else {
                        setLightOn(mActiveNode.NodeNetworkAddress);
                        Toast.makeText(getActivity(), getString(R.string.bridge_error), Toast.LENGTH_LONG).show();
                    }
                }
            }
        };

        mTopLogo.setVisibility(View.INVISIBLE);
        mLogoTextWindow.setVisibility(View.VISIBLE);
        // The top bar shows object and group name in place of the logo.
        mLogoText.setText(getString(R.string.group_nodes, mActiveObject.getFullName(), mActiveGroup.GroupName));

        updateNodes();

        // Without a chosen node the list screen is shown and chooseNode(false, 0) is called, the
        // counterpart of the chooseNode(true, id) used when a node opens.
        if (!mNodeChosen) {
            mController.chooseNode(false, 0);
            mBottomID.setVisibility(View.VISIBLE);
            mMenuActive = MENU_NODES;
        } else {
            // Opens the detail view for the node the controller holds as active.
            try {
                mActiveNode = mController.getActiveNode();
                openNodeMenu();
            } catch (NodeNotFoundError nodeNotFoundError) {
                nodeNotFoundError.printStackTrace();
                mMenuActive = MENU_NODE;
                BackPressed();
            }
        }

        updateTitle();
    }

    /**
     * Inflates each bottom button once and wires it. Janitor users get grey ID and Add buttons
     * without a click handler, so those actions cannot be triggered for them. Each handler ignores
     * clicks in swap mode, and the bridge-dependent ones either do nothing or show a toast when no
     * bridge is connected.
     */
    public void initBottomMenu() {
        ViewStub stubOK;
        ViewStub stubID;
        ViewStub stubAdd;
        ViewStub stubScan;
        ViewStub stubTest;

        if (mBottomOK == null) {
            stubOK = (ViewStub) mRootView.findViewById(R.id.BottomOKStub);
            mBottomOK = stubOK.inflate();
            mBottomOK.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // OK commits the node name on the detail screen and the selection on any other
                    // non-swap screen, which is the add screen, since OK is only made visible
                    // there and on the detail screen.
                    if (mMenuActive != MENU_SWAP) {
                        if (mMenuActive == MENU_NODE) {
                            NodesNodeCommit();
                        } else {
                            NodesAddCommit();
                        }
                    }
                }
            });
        }

        if (mBottomID == null) {
            stubID = (ViewStub) mRootView.findViewById(R.id.BottomIDStub);
            mBottomID = stubID.inflate();
            if (mController.getUserLevelByProject(mActiveObject.ObjectID) == MainActivity.UserLevel.JANITOR) {
                Button idButton = (Button) mBottomID.findViewById(R.id.BottomIDSymbol);
                idButton.setBackgroundResource(R.drawable.neo_button_ok_all_grey);

            } else {
                mBottomID.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (mMenuActive != MENU_SWAP) {
                            if (mController.isBridgeConnected()) {
                                if (mMenuActive == MENU_NODE) {
                                    nodesNodeID();
                                } else {
                                    nodesID();
                                }
                            }
                        }
                    }
                });
            }
        }

        if (mBottomAdd == null) {
            stubAdd = (ViewStub) mRootView.findViewById(R.id.BottomAddStub);
            mBottomAdd = stubAdd.inflate();

            if (mController.getUserLevelByProject(mActiveObject.ObjectID) == MainActivity.UserLevel.JANITOR) {
                ImageView addButton = (ImageView) mBottomAdd.findViewById(R.id.BottomAddSymbol);
                addButton.setBackgroundResource(R.drawable.a_menu_button_circle_grey);
            } else {
                mBottomAdd.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The add screen starts with OK disabled and grey; checkAddOkButton,
                        // called by updateNodes below and by scan results, enables it once devices
                        // are listed. Earlier selections are cleared so the screen starts empty.
                        if (mMenuActive == MENU_NODES) {
                            mNodesList.setVisibility(View.GONE);
                            loadAddMenuWindow(true);
                            mBottomTest.setVisibility(View.GONE);
                            mBottomAdd.setVisibility(View.GONE);
                            mBottomOK.setVisibility(View.VISIBLE);

                            mBottomOK.setEnabled(false);
                            View OkImage = mBottomOK.findViewById(R.id.ButtonGraphic);
                            OkImage.setBackgroundResource(R.drawable.neo_button_ok_all_grey);

                            mBottomID.setVisibility(View.GONE);
                            mBottomScan.setVisibility(View.VISIBLE);
                            mTestMenu.setVisibility(View.GONE);
                            mTestMenuBG.setVisibility(View.GONE);
                            mTempNodeIDs.clear();
                            mTempNodeUUIDs.clear();
                            mTempNodeADIs.clear();

                            mMenuActive = MENU_ADD;
                            updateTitle();
                            updateNodes();
                        }
                    }
                });
            }
        }

        if (mBottomTest == null) {
            stubTest = (ViewStub) mRootView.findViewById(R.id.BottomTestStub);
            mBottomTest = stubTest.inflate();
            mBottomTest.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (mMenuActive != MENU_SWAP) {
                        if (mController.isBridgeConnected()) {
                            mTestMenu.setVisibility(View.VISIBLE);
                            mTestMenuBG.setVisibility(View.VISIBLE);

                        } else {
                            Toast.makeText(getActivity(), getString(R.string.bridge_error), Toast.LENGTH_LONG).show();
                        }
                    }

                }
            });
        }

        if (mBottomScan == null) {
            stubScan = (ViewStub) mRootView.findViewById(R.id.BottomScanStub);
            mBottomScan = stubScan.inflate();
            mBottomScanImage = (ImageView) mBottomScan.findViewById(R.id.BottomScanImage);
            mBottomScan.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (mMenuActive != MENU_SWAP) {
                        if (mController.isBridgeConnected()) {
                            if (mMenuActive == MENU_NODE) {
                                refreshNode(mActiveNode.NodeNetworkAddress);
                            } else {
                                scanNodes(true);
                            }
                            // Spins the scan icon endlessly, 350 degrees every 700 ms, until
                            // clearAnimation or setAnimation(null) stops it: when data arrives for
                            // the open node, when the bridge disconnects or when the screen is
                            // left.
                            RotateAnimation anim = new RotateAnimation(0.0f, 350.0f, Animation.RELATIVE_TO_SELF, .5f, Animation.RELATIVE_TO_SELF, .5f);
                            anim.setInterpolator(new LinearInterpolator());
                            anim.setRepeatCount(Animation.INFINITE);
                            anim.setDuration(700);

                            mBottomScanImage.startAnimation(anim);
                        } else {
                            Toast.makeText(getActivity(), getString(R.string.bridge_error), Toast.LENGTH_LONG).show();
                        }
                    }
                }
            });
        }


        mBottomMenu = (LinearLayout) mRootView.findViewById(R.id.BottomMenu);
        // Tapping the bottom menu area toggles help; HelpPressed and HelpClose themselves do
        // nothing outside the list screen.
        mBottomMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mMenuActive != MENU_SWAP) {
                    if (mHelpOpen)
                        HelpClose();
                    else
                        HelpPressed();
                }
            }
        });
    }

    /**
     * Chooses the autonomy class for the long test and asks for confirmation. On the list the loop
     * keeps the highest class in the group: readings up to 11 leave 1 h, up to 35 give 3 h, and
     * anything higher gives 8 h and stops the loop. Example: readings 10, 30, 20 give 3 h. On the
     * detail screen the open node alone decides. A node the controller cannot find ends the search
     * with the class reached so far.
     */
    public void showCapacityTestWarning() {
        int autonomieHours = 1;

        try {
            if (mMenuActive == MENU_NODES) {
                for (int temp_id : mActiveGroup.GroupNodes) {
                    if (mController.getDevice(temp_id).NodeAutonomieReal <= 11) {
                        continue;
                    }
                    if (mController.getDevice(temp_id).NodeAutonomieReal <= 35) {
                        autonomieHours = 3;
                        continue;
                    }
                    autonomieHours = 8;
                    break;
                }
            } else if (mMenuActive == MENU_NODE) {
                if (mController.getDevice(mActiveNode.NodeNetworkAddress).NodeAutonomieReal <= 11) {
                    autonomieHours = 1;
                } else if (mController.getDevice(mActiveNode.NodeNetworkAddress).NodeAutonomieReal <= 35) {
                    autonomieHours = 3;
                } else {
                    autonomieHours = 8;
                }
            }
        } catch (NodeNotFoundError nodeNotFoundError) {
            nodeNotFoundError.printStackTrace();
        }

        // Kept for nextTest, which sizes the long countdown from it.
        mCurrentAutoHours = autonomieHours;

        // The dialog states the expected end as now plus the class; 8 h is 28,800,000 ms.
        long time = autonomieHours * 60 * 60 * 1000;
        SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy, HH:mm");
        Date date = new Date();
        date.setTime(date.getTime() + time);
        String datetime = dateFormat.format(date);

        AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
        alert.setTitle(getString(R.string.capacity_test_query_title));
        alert.setMessage(getString(R.string.capacity_test_query_message, Long.toString(autonomieHours), datetime));

        // Starting the test closes the test menu; cancelling leaves it open.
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

    /**
     * Hides the test menu at start and wires its entries. Tapping the dim background or Cancel
     * closes it, and Status opens the status screen. Janitor users get grey system and capacity
     * entries without handlers, while the short test is open to everyone and starts at once.
     */
    public void initTestMenu() {
        mTestMenu.setVisibility(View.GONE);
        mTestMenuBG.setVisibility(View.GONE);
        mTestMenuBG.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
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

    /**
     * Information dialog whose OK closes the test menu.
     */
    public void showMesseWarning() {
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

    /**
     * Only the list and add screens set the title; other screens keep the previous text.
     */
    public void updateTitle() {
        switch (mMenuActive) {
            case MENU_NODES:
                mNodesTitle.setText(getString(R.string.group_nodes_2, mActiveGroup.GroupName));
                break;
            case MENU_ADD:
                mNodesTitle.setText(getString(R.string.new_node));
                break;
        }
    }

    /**
     * The cancel button only raises mAssociationCancel and disables itself; the device in progress
     * completes, and addNewNodes then stops. Showing the window also hides any leftover init text.
     */
    public void loadAssociationProgressWindow(boolean visible) {
        if (mAssociationProgressWindow == null && visible) {
            ViewStub NodesAssociationProgressStub = (ViewStub) mRootView.findViewById(R.id.NodesAssociationProgressStub);
            mAssociationProgressWindow = NodesAssociationProgressStub.inflate();
            mAssociationProgressBar = (ProgressBar) mRootView.findViewById(R.id.AssociationProgressBar);
            mAssociationProgressText = (TextView) mRootView.findViewById(R.id.AssociationProgressText);
            mAssociationInitText = (TextView) mRootView.findViewById(R.id.AssociationInitText);
            mAssociationProgressCounter = (TextView) mRootView.findViewById(R.id.AssociationProgressCounter);
            mAssociationProgressCancel = (Button) mRootView.findViewById(R.id.AssociationProgressCancel);
            mAssociationProgressCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mAssociationCancel = true;
                    mAssociationProgressCancel.setEnabled(false);
                }
            });
        }
        if (visible) {
            mAssociationInitText.setVisibility(View.GONE);
            mAssociationProgressWindow.setVisibility(View.VISIBLE);
        } else {
            if (mAssociationProgressWindow != null) {
                mAssociationInitText.setVisibility(View.GONE);
                mAssociationProgressWindow.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The message and mAssociationEnabled are decided only when the window is first inflated. For
     * a logged-in non-guest user whose object has an empty network key id, the window warns about
     * that key and commit will not start association; guests and other users get the normal
     * warning.
     */
    public void loadAssociationWarningWindow(boolean visible) {
        if (mAssociationWarningWindow == null && visible) {
            ViewStub NodesAssociationProgressStub = (ViewStub) mRootView.findViewById(R.id.NodesAssociationWarningStub);
            mAssociationWarningWindow = NodesAssociationProgressStub.inflate();
            TextView mAssociationWarningText = (TextView) mRootView.findViewById(R.id.AssociationWarningText);
            TextView mAssociationWarningQuery = (TextView) mRootView.findViewById(R.id.AssociationWarningQuery);

            Button mAssociationWarningCommit = (Button) mRootView.findViewById(R.id.AssociationWarningCommit);
            Button mAssociationWarningCancel = (Button) mRootView.findViewById(R.id.AssociationWarningCancel);

            if (mController.getLoginLevel() != MainActivity.LoginLevel.GUEST) {
                if (mActiveObject.ObjectNetworkKeyID.isEmpty()) {
                    mAssociationWarningText.setText(getString(R.string.association_key_not_uploaded_text, mActiveObject.getFullName()));
                    mAssociationWarningQuery.setText(getString(R.string.association_key_not_uploaded_query));
                    mAssociationEnabled = false;
                } else {
                    mAssociationWarningText.setText(getString(R.string.association_warning_text, mActiveObject.getFullName()));
                    mAssociationWarningQuery.setText(getString(R.string.association_warning_query));
                    mAssociationEnabled = true;
                }
            } else {
                mAssociationWarningText.setText(getString(R.string.association_warning_text, mActiveObject.getFullName()));
                mAssociationWarningQuery.setText(getString(R.string.association_warning_query));
                mAssociationEnabled = true;
            }

            mAssociationWarningCommit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    AssociationWarningCommitClick();
                }
            });
            mAssociationWarningCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    AssociationWarningCancelClick();
                }
            });
        }
        if (visible) {
            mAssociationWarningWindow.setVisibility(View.VISIBLE);
        } else {
            if (mAssociationWarningWindow != null) {
                mAssociationWarningWindow.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The add adapter wraps the same mUnassignedNodes list, so updateNodes and the scan callbacks
     * only need notifyDataSetChanged; this fragment is handed to it as the AddListener that
     * addNodeClick implements.
     */
    public void loadAddMenuWindow(boolean visible) {
        if (mNodesAddMenu == null && visible) {
            ViewStub NodesAddMenuStub = (ViewStub) mRootView.findViewById(R.id.NodesAddMenuStub);
            mNodesAddMenu = NodesAddMenuStub.inflate();
            RecyclerView mNodesAddList = (RecyclerView) mRootView.findViewById(R.id.NodesAddList);

            mNodesAdapter = new RecyclerListAddAdapter(getActivity(), mUnassignedNodes, this);

            mNodesAddList.setHasFixedSize(true);
            RecyclerView.LayoutManager mNodesAddLayoutManager = new LinearLayoutManager((Activity) mController);
            mNodesAddList.setLayoutManager(mNodesAddLayoutManager);
            mNodesAddList.setAdapter(mNodesAdapter);

            mNodesAddFoundText = (TextView) mNodesAddMenu.findViewById(R.id.NodesAddFoundText);


        }
        if (visible) {
            mNodesAddMenu.setVisibility(View.VISIBLE);
        } else {
            if (mNodesAddMenu != null) {
                mNodesAddMenu.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Cancel stops the disassocTimeOut retries and reports the timeout to the controller through
     * disassociateNodeTimeout, as the fourth retry would.
     */
    public void loadDeleteProgressWindow(boolean visible) {
        if (mDeleteProgressWindow == null && visible) {
            ViewStub NodesDeleteProgressStub = (ViewStub) mRootView.findViewById(R.id.NodesDeleteProgressStub);
            mDeleteProgressWindow = NodesDeleteProgressStub.inflate();
            Button mDeleteProgressCancel = (Button) mRootView.findViewById(R.id.DeleteProgressCancel);
            mDeleteProgressCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mHandler.removeCallbacks(disassocTimeOut);
                    mController.disassociateNodeTimeout();
                }
            });
        }
        if (visible) {
            mDeleteProgressWindow.setVisibility(View.VISIBLE);
        } else {
            if (mDeleteProgressWindow != null) {
                mDeleteProgressWindow.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Inflates and wires the detail view once. The status switch and light labels only update the
     * display for janitor users and send commands for others. Showing the view loads the node
     * symbol with Glide and fills the name field from getEffectiveName, which BackPressed later
     * compares against; hiding it clears the Glide request for the symbol view.
     */
    public void loadNodeMenuWindow(boolean visible) {

        if (mNodesNodeMenu == null && visible) {
            ViewStub NodesNodeMenuStub = (ViewStub) mRootView.findViewById(R.id.NodesNodeMenuStub);
            mNodesNodeMenu = NodesNodeMenuStub.inflate();
            mNodesNodeSymbol = (ImageView) mRootView.findViewById(R.id.NodesNodeSymbol);
            mNodesNodeName = (EditText) mRootView.findViewById(R.id.NodesNodeName);

            mNodeDetailType = (TextView) mRootView.findViewById(R.id.NodesNodeDetailTypeData);
            mNodeDetailOrder = (TextView) mRootView.findViewById(R.id.NodesNodeDetailOrderData);
            mNodeDetailAddress = (TextView) mRootView.findViewById(R.id.NodesNodeDetailAddressData);
            mNodeDetailObject = (TextView) mRootView.findViewById(R.id.NodesNodeDetailObjectData);
            mNodeDetailGroup = (TextView) mRootView.findViewById(R.id.NodesNodeDetailGroupData);
            mNodeDetailHours = (TextView) mRootView.findViewById(R.id.NodesNodeDetailHoursData);
            mNodeDetailHoursBody = (LinearLayout) mRootView.findViewById(R.id.NodesNodeDetailHoursBody);
            mNodeDetailHoursFoot = (LinearLayout) mRootView.findViewById(R.id.NodesNodeDetailHoursFoot);
            mNodeDetailStatus = (Switch) mRootView.findViewById(R.id.NodesNodeDetailConfig);
            mNodeDetailStatusOn = (TextView) mRootView.findViewById(R.id.NodesNodeDetailConfigOn);
            mNodeDetailStatusOff = (TextView) mRootView.findViewById(R.id.NodesNodeDetailConfigOff);
            mNodeDetailSoftware = (TextView) mRootView.findViewById(R.id.NodesNodeDetailSoftwareData);
            mNodeDetailHardware = (TextView) mRootView.findViewById(R.id.NodesNodeDetailHardwareData);
            mNodeDetailLastFunctionTest = (TextView) mRootView.findViewById(R.id.NodesNodeDetailLastFunctionTestData);
            mNodeDetailLastCapacityTest = (TextView) mRootView.findViewById(R.id.NodesNodeDetailLastCapacityTestData);
            mNodeDetailAutonomousTime = (TextView) mRootView.findViewById(R.id.NodesNodeDetailAutonomousTimeData);
            mNodeDetailLastEmergency = (TextView) mRootView.findViewById(R.id.NodesNodeDetailLastEmergencyData);
            mNodeDetailLastRecovery = (TextView) mRootView.findViewById(R.id.NodesNodeDetailLastRecoveryData);
            mNodeDetailLActive = (TextView) mRootView.findViewById(R.id.NodesNodeDetailLActiveData);
            mNodeDetailInitDone = (TextView) mRootView.findViewById(R.id.NodesNodeDetailInitDoneData);
            mLightSwitchSwitch = (Switch) mRootView.findViewById(R.id.LightSwitchSwitch);
            mLightSwitchSwitch2 = (Switch) mRootView.findViewById(R.id.LightSwitchSwitch2);
            mLightSwitchSwitch3 = (Switch) mRootView.findViewById(R.id.LightSwitchSwitch3);

            mLightSwitchAuto = (TextView) mRootView.findViewById(R.id.LightSwitchTextAuto);
            mLightSwitchOn = (TextView) mRootView.findViewById(R.id.LightSwitchTextOn);
            mLightSwitchOff = (TextView) mRootView.findViewById(R.id.LightSwitchTextOff);
            mLightSwitchAutoActive = (TextView) mRootView.findViewById(R.id.LightSwitchTextAutoActive);
            mLightSwitchOnActive = (TextView) mRootView.findViewById(R.id.LightSwitchTextOnActive);
            mLightSwitchOffActive = (TextView) mRootView.findViewById(R.id.LightSwitchTextOffActive);
            mNodeDimmBar = (SeekBar) mRootView.findViewById(R.id.NodesDimmBar);
            mNodesDimmPowerCheck = (FrameLayout) mRootView.findViewById(R.id.NodesDimmPower);
            mNodesDimmPowerCheckMark = (ImageView) mRootView.findViewById(R.id.NodesDimmPowerCheckmark);

            // Each switch's listener sets which of the off, auto and on labels appears active;
            // setTriToggle relies on these by ending every transition with a setChecked call on
            // the switch that stands for the new position.
            mLightSwitchSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                    if (b) {
                        mLightSwitchOff.setVisibility(View.VISIBLE);
                        mLightSwitchOffActive.setVisibility(View.INVISIBLE);
                        mLightSwitchOn.setVisibility(View.INVISIBLE);
                        mLightSwitchOnActive.setVisibility(View.VISIBLE);
                        mLightSwitchAuto.setVisibility(View.VISIBLE);
                        mLightSwitchAutoActive.setVisibility(View.INVISIBLE);
                    } else {
                        mLightSwitchOff.setVisibility(View.INVISIBLE);
                        mLightSwitchOffActive.setVisibility(View.VISIBLE);
                        mLightSwitchOn.setVisibility(View.VISIBLE);
                        mLightSwitchOnActive.setVisibility(View.INVISIBLE);
                        mLightSwitchAuto.setVisibility(View.VISIBLE);
                        mLightSwitchAutoActive.setVisibility(View.INVISIBLE);
                    }
                }
            });
            mLightSwitchSwitch2.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                    if (b) {
                        mLightSwitchOff.setVisibility(View.VISIBLE);
                        mLightSwitchOffActive.setVisibility(View.INVISIBLE);
                        mLightSwitchOn.setVisibility(View.VISIBLE);
                        mLightSwitchOnActive.setVisibility(View.INVISIBLE);
                        mLightSwitchAuto.setVisibility(View.INVISIBLE);
                        mLightSwitchAutoActive.setVisibility(View.VISIBLE);
                    } else {
                        mLightSwitchOff.setVisibility(View.INVISIBLE);
                        mLightSwitchOffActive.setVisibility(View.VISIBLE);
                        mLightSwitchOn.setVisibility(View.VISIBLE);
                        mLightSwitchOnActive.setVisibility(View.INVISIBLE);
                        mLightSwitchAuto.setVisibility(View.VISIBLE);
                        mLightSwitchAutoActive.setVisibility(View.INVISIBLE);
                    }
                }
            });
            mLightSwitchSwitch3.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                    if (b) {
                        mLightSwitchOff.setVisibility(View.VISIBLE);
                        mLightSwitchOffActive.setVisibility(View.INVISIBLE);
                        mLightSwitchOn.setVisibility(View.INVISIBLE);
                        mLightSwitchOnActive.setVisibility(View.VISIBLE);
                        mLightSwitchAuto.setVisibility(View.VISIBLE);
                        mLightSwitchAutoActive.setVisibility(View.INVISIBLE);
                    } else {
                        mLightSwitchOff.setVisibility(View.VISIBLE);
                        mLightSwitchOffActive.setVisibility(View.INVISIBLE);
                        mLightSwitchOn.setVisibility(View.VISIBLE);
                        mLightSwitchOnActive.setVisibility(View.INVISIBLE);
                        mLightSwitchAuto.setVisibility(View.INVISIBLE);
                        mLightSwitchAutoActive.setVisibility(View.VISIBLE);
                    }
                }
            });
            // For janitor users the status switch only moves its labels when details update and
            // sends nothing, and the light labels are made non-clickable.
            if (mController.getUserLevelByProject(mActiveObject.ObjectID) == MainActivity.UserLevel.JANITOR) {
                mNodeDetailStatus.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                        if (mMenuActive == MENU_NODE) {
                            if (b) {
                                mNodeDetailStatusOff.setVisibility(View.GONE);
                                mNodeDetailStatusOn.setVisibility(View.VISIBLE);
                            } else {
                                mNodeDetailStatusOn.setVisibility(View.GONE);
                                mNodeDetailStatusOff.setVisibility(View.VISIBLE);
                            }
                        }
                    }
                });
                mLightSwitchOn.setClickable(false);
                mLightSwitchOff.setClickable(false);
                mLightSwitchAuto.setClickable(false);

            } else {
                mNodeDetailStatus.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                        if (mMenuActive == MENU_NODE) {
                            if (b) {
                                mNodeDetailStatusOff.setVisibility(View.GONE);
                                mNodeDetailStatusOn.setVisibility(View.VISIBLE);
                            } else {
                                mNodeDetailStatusOn.setVisibility(View.GONE);
                                mNodeDetailStatusOff.setVisibility(View.VISIBLE);
                            }

                            // Changing the intended power marks the node for upload; when the node
                            // is not under manual power, the auto command is sent again.
                            mActiveNode.NodeIntendedPower = b;
                            mActiveNode.NodeUploaded = false;
                            if (!mActiveNode.NodeManualPower) {
                                if (mController.isBridgeConnected())
                                    changeLightAuto(mActiveNode.NodeNetworkAddress);
                                else {
                                    Toast.makeText(getActivity(), getString(R.string.bridge_error), Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }
                });

                // Label taps go through setTriToggle with run set, so the chosen command is sent.
                mLightSwitchOn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        setTriToggle(2, true);
                    }
                });
                mLightSwitchOff.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        setTriToggle(0, true);
                    }
                });
                mLightSwitchAuto.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        setTriToggle(1, true);
                    }
                });
            }

            // Throttles dimming while dragging: touching starts a DimmChanger cycle every 500 ms
            // that sends only when progress moved since the last pass, and releasing cancels the
            // cycle and always sends the final level. Example: a 1.2 s drag sends at about 500 ms
            // and 1000 ms if the slider moved, then once more on release.
            mNodeDimmBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                    mDimmChanged = true;
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                    mChangingDimm = true;
                    mDimmChanged = false;
                    mHandler.postDelayed(DimmChanger, CHANGE_DIMM_FREQUENCY);
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    mHandler.removeCallbacks(DimmChanger);
                    mChangingDimm = false;
                    ChangeDimm();
                }
            });
            // Toggles dim power on the open node from its stored NodeDimmPower and flips the check
            // mark at once, without waiting for an answer.
            mNodesDimmPowerCheck.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (mActiveNode.NodeDimmPower) {
                        mController.powerDimm(mActiveNode.NodeNetworkAddress, false, false, mActiveObject.ObjectNetworkKey);
                        mNodesDimmPowerCheckMark.setVisibility(View.INVISIBLE);
                    } else {
                        mController.powerDimm(mActiveNode.NodeNetworkAddress, true, false, mActiveObject.ObjectNetworkKey);
                        mNodesDimmPowerCheckMark.setVisibility(View.VISIBLE);
                    }
                }
            });
        }
        if (visible) {
            mNodesNodeMenu.setVisibility(View.VISIBLE);
            GlideApp.with(getActivity())
                    .load(mController.getNodeSymbol(mActiveNode.NodeNetworkAddress))
                    .into(mNodesNodeSymbol);
            mNodesNodeName.setText(mActiveNode.getEffectiveName());
        } else {
            if (mNodesNodeMenu != null) {
                mNodesNodeMenu.setVisibility(View.GONE);
                GlideApp.with(getActivity()).clear(mNodesNodeSymbol);
            }
        }
    }

    /**
     * Shows the move-to-group controls. Select all appears only when the group has more than one
     * node, and the spinner lists the object's other groups by name. Commit looks up the group
     * whose name equals the selection, moves each checked node there, marks both groups and the
     * moved nodes as not uploaded with fresh timestamps, and returns through BackPressed. The
     * click handlers are set again on every showing.
     */
    public void loadSwapWindow(boolean visible) {
        if (mSwapWindowTop == null && visible) {
            ViewStub NodesSwapStub = (ViewStub) mRootView.findViewById(R.id.NodesSwapTopStub);
            mSwapWindowTop = NodesSwapStub.inflate();

            mSwapSelectAll = (LinearLayout) mRootView.findViewById(R.id.NodesFragmentSwapSelectAllButton);
            mSwapSelectAllText = (TextView) mRootView.findViewById(R.id.NodesFragmentSwapSelectAllButtonText);
            mSwapWindowSelector = (Spinner) mRootView.findViewById(R.id.NodesFragmentSwapSelector);
        }
        if (mSwapWindowBottom == null && visible) {
            ViewStub NodesSwapStub = (ViewStub) mRootView.findViewById(R.id.NodesSwapBottomStub);
            mSwapWindowBottom = NodesSwapStub.inflate();
            mSwapWindowCommit = (Button) mRootView.findViewById(R.id.NodesFragmentSwapCommit);
        }
        if (visible) {
            mSwapWindowTop.setVisibility(View.VISIBLE);
            mSwapWindowBottom.setVisibility(View.VISIBLE);

            mNodesTitle.setVisibility(View.GONE);

            if (mActiveGroup.GroupNodes.size() > 1) {
                mSwapSelectAll.setVisibility(View.VISIBLE);
                mSwapSelectAll.setEnabled(true);
                mSwapSelectAll.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Every row gets the same value, the inverse of the current select-all
                        // state, and then the state and its label flip.
                        for (RecyclerDriver rd : mRdList) {
                            rd.rDRadioChecked = !mSwapAllSelected;
                        }
                        mSwapAllSelected = !mSwapAllSelected;
                        if (mSwapAllSelected) {
                            mSwapSelectAllText.setText(getString(R.string.select_none));
                        } else {
                            mSwapSelectAllText.setText(getString(R.string.select_all));
                        }
                        mRecycleAdapter.notifyDataSetChanged();
                    }
                });
            } else {
                mSwapSelectAll.setVisibility(View.INVISIBLE);
                mSwapSelectAll.setEnabled(false);
            }

            ArrayList<String> groups = new ArrayList<>();

            for (int groupdId : mActiveObject.ObjectGroups) {
                if (!Objects.equals(groupdId, mActiveGroup.GroupID)) {
                    groups.add(mController.getGroup(groupdId).GroupName);
                }
            }

            NeoArrayAdapter shortAdapter = new NeoArrayAdapter(getActivity(), R.layout.neo_spinner_item, groups);
            mSwapWindowSelector.setAdapter(shortAdapter);


            mSwapWindowCommit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // The target is found by name, so the first matching group wins, and the loop
                    // breaks after handling it.
                    for (int groupdId : mActiveObject.ObjectGroups) {
                        if (mController.getGroup(groupdId).GroupName.equals(mSwapWindowSelector.getSelectedItem())) {
                            NodeGroup target = mController.getGroup(groupdId);

                            for (RecyclerDriver rd : mRdList) {
                                int nodeId = rd.rDId;
                                if (rd.rDRadioChecked) {
                                    try {
                                        Node node = mController.getDevice(nodeId);

                                        // A node whose record is missing is skipped, and the rest
                                        // of the move continues.
                                        node.NodeGroupNodesID = target.GroupNodesID;
                                        node.NodeUploaded = false;

                                        mActiveGroup.deleteNodeId(nodeId);
                                        target.addNodeId(nodeId);
                                    } catch (NodeNotFoundError nodeNotFoundError) {
                                        nodeNotFoundError.printStackTrace();
                                    }
                                }
                            }
                            mActiveGroup.GroupUploaded = false;
                            mActiveGroup.GroupModified = mController.getTimestamp();
                            target.GroupUploaded = false;
                            target.GroupModified = mController.getTimestamp();
                            BackPressed();
                            break;
                        }
                    }
                }
            });


        } else {
            if (mSwapWindowTop != null) {
                mSwapWindowTop.setVisibility(View.GONE);
            }
            if (mSwapWindowBottom != null) {
                mSwapWindowBottom.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The indeterminate spinner is tinted white once; OK closes the window through
     * TestStatusCommit, which also cancels a running countdown.
     */
    public void loadTestStatusWindow(boolean visible) {
        if (mTestStatusWindow == null && visible) {
            ViewStub NodesTestStatusStub = (ViewStub) mRootView.findViewById(R.id.NodesTestStatusStub);
            mTestStatusWindow = NodesTestStatusStub.inflate();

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
            mTestStatusWindow.setVisibility(View.VISIBLE);
            mTestStatusBG.setVisibility(View.VISIBLE);
        } else {
            if (mTestStatusWindow != null) {
                mTestStatusWindow.setVisibility(View.GONE);
                mTestStatusBG.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Confirms a renamed node on the way back. Both buttons return to the list the same way
     * BackPressed does. Only the positive button stores the text as custom name, marks the name as
     * displayed and the node as modified and not uploaded, and asks the controller to recheck
     * uploads.
     */
    public void showNameQuery() {
        AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
        alert.setTitle(getString(R.string.name_query_title));
        alert.setMessage(getString(R.string.name_query_message));

        alert.setPositiveButton(getString(R.string.objects_create_error_ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                mActiveNode.NodeCustomName = mNodesNodeName.getText().toString();
                mActiveNode.NodeDisplayName = true;
                mActiveNode.NodeUploaded = false;
                mActiveNode.NodeModified = mController.getTimestamp();
                mController.recheckUploads();
                mNodesMain.setVisibility(View.VISIBLE);
                loadNodeMenuWindow(false);
                mBottomAdd.setVisibility(View.VISIBLE);
                mBottomOK.setVisibility(View.GONE);
                mBottomScanImage.clearAnimation();
                mBottomScan.setVisibility(View.GONE);
                mBottomID.setVisibility(View.VISIBLE);
                mTestMenu.setVisibility(View.GONE);
                mTestMenuBG.setVisibility(View.GONE);
                mBottomMenu.setVisibility(View.VISIBLE);
                mMenuActive = MENU_NODES;
                updateNodes();
                updateTitle();
                mController.chooseNode(false, 0);
            }
        });
        alert.setNegativeButton(getString(R.string.Cancel_Noun), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                mNodesMain.setVisibility(View.VISIBLE);
                loadNodeMenuWindow(false);
                mBottomAdd.setVisibility(View.VISIBLE);
                mBottomOK.setVisibility(View.GONE);
                mBottomScanImage.clearAnimation();
                mBottomScan.setVisibility(View.GONE);
                mBottomID.setVisibility(View.VISIBLE);
                mTestMenu.setVisibility(View.GONE);
                mTestMenuBG.setVisibility(View.GONE);
                mBottomMenu.setVisibility(View.VISIBLE);
                mMenuActive = MENU_NODES;
                updateNodes();
                updateTitle();
                mController.chooseNode(false, 0);
            }
        });
        alert.show();
    }

    /**
     * State of the blink sequence driven by idRunner: idRunnerList holds the nodes, idRunnerIndex
     * the current one, idRunnerListState each node's last commanded state, idRunnerRunCount the
     * completed passes out of idRunnerRunTotal, and idRunnerID stamps the sequence so helpers of
     * an older one stop.
     */
    int idRunnerIndex = 0;
    int idRunnerTotal = 0;
    int idRunnerRunCount = 0;
    int idRunnerRunTotal = 10;
    int idRunnerID = 0;
    ArrayList<Integer> idRunnerList = new ArrayList<>();
    LinkedHashMap<Integer, Boolean> idRunnerListState = new LinkedHashMap<>();

    // Flips the light of the current node in idRunnerList to identify it
    Runnable idRunner = new Runnable() {
        @Override
        public void run() {

            // The light is switched opposite to the last command sent to this node, and the
            // completion helper carries the current sequence stamp.
            if (mController.isApplicationStillLiving()) {
                int NodeId = idRunnerList.get(idRunnerIndex);
                if (idRunnerListState.get(NodeId)) {
                    idRunnerListState.put(NodeId, false);
                    changeLightOffWithRunner(NodeId, createIdHelper(idRunnerID));
                } else {
                    idRunnerListState.put(NodeId, true);
                    changeLightOnWithRunner(NodeId, createIdHelper(idRunnerID));

                }
            }

        }
    };

    /**
     * Builds the completion runnable passed with each light command. It acts only while its
     * captured stamp equals idRunnerID, so changing that field silences helpers still in flight.
     * It moves to the next node at once; after the last node it counts a pass and waits 3 s before
     * the next pass, and after idRunnerRunTotal passes it calls checkLights. Example: 3 nodes and
     * 10 passes make 30 light commands.
     */
    private Runnable createIdHelper(int runnerId) {
        final int internalRunnerId = runnerId;
        return new Runnable() {
            @Override
            public void run() {

                if (mController.isApplicationStillLiving() && idRunnerID == internalRunnerId) {
                    idRunnerIndex++;
                    if (idRunnerIndex >= idRunnerTotal) {
                        idRunnerIndex = 0;
                        idRunnerRunCount++;
                        if (idRunnerRunCount < idRunnerRunTotal) {
                            mHandler.postDelayed(idRunner, 3000);
                        } else {
                            checkLights();
                        }
                    } else {
                        mHandler.post(idRunner);
                    }
                }
            }
        };
    }

    /**
     * Requests the light state of every node used by the blink sequence.
     */
    public void checkLights() {
        for (int NodeId : idRunnerList) {
            mController.checkLight(NodeId, mActiveObject.ObjectNetworkKey);
        }
    }

    /**
     * Starts identification on the open node; needs the bridge.
     */
    public void nodesNodeID() {
        if (mController.isBridgeConnected()) {
            mController.startIDfunction(mActiveNode.NodeNetworkAddress, mActiveObject.ObjectNetworkKey);
        } else {
            Toast.makeText(getActivity(), getString(R.string.bridge_error), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Starts identification on every node of the group, one request per node with no wait between
     * them.
     */
    public void nodesID() {
        if (mController.isBridgeConnected()) {
            if (mActiveGroup.GroupNodes.size() > 0) {
                for (int id : mActiveGroup.GroupNodes) {
                    mController.startIDfunction(id, mActiveObject.ObjectNetworkKey);
                }
            }
        } else {
            Toast.makeText(getActivity(), getString(R.string.bridge_error), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * After updateNodes the add-all entry is always in the list, so more than one entry means at
     * least one device is listed; the button does not depend on whether anything is ticked.
     */
    public void checkAddOkButton() {
        if (mMenuActive == MENU_ADD) {
            if (mUnassignedNodes.size() > 1) {
                mBottomOK.setEnabled(true);
                View OkImage = mBottomOK.findViewById(R.id.ButtonGraphic);
                OkImage.setBackgroundResource(R.drawable.neo_button_ok_all);
            } else {
                mBottomOK.setEnabled(false);
                View OkImage = mBottomOK.findViewById(R.id.ButtonGraphic);
                OkImage.setBackgroundResource(R.drawable.neo_button_ok_all_grey);
            }
        }
    }

    /**
     * Rebuilds both lists from the controller. Rows are made for group nodes not marked for
     * deletion, each of which is asked for its configuration now and its interval date 500 ms
     * later. The add list is refilled with available devices on the object's network key, the
     * remembered scan results are merged in, the add-all entry is put first, and tick marks are
     * restored from the temp selections. Both adapters are then refreshed and the group's dimming
     * is queried.
     */
    public void updateNodes() {
        mRdList.clear();

        mNodeIDs.clear();

        for (int id : mActiveGroup.GroupNodes) {
            try {
                if (!mController.getDevice(id).NodeToDelete) {
                    mNodeIDs.add(id);
                }
            } catch (NodeNotFoundError nodeNotFoundError) {
                nodeNotFoundError.printStackTrace();
            }
        }


        for (final int id : mNodeIDs) {
            prepareNode(id);

            mController.checkConfig(id, mActiveObject.ObjectNetworkKey);
            // All delayed date checks are posted in the same loop, so they fire together about 500
            // ms after the config requests rather than spaced apart.
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mController.checkIntervalDate(id, mActiveObject.ObjectNetworkKey);
                }
            }, 500);
        }

        mUnassignedNodes.clear();

        for (Node node : mController.getAvailableNodes()) {
            // matches treats the object's key as a regular expression, and the whole node key must
            // match it.
            if (node.NodeNetworkKey.matches(mActiveObject.ObjectNetworkKey)) {
                mUnassignedNodes.add(new AssociationDeviceInfo(node.NodeNetworkAddress));
            }
        }

        // Scanned devices are inserted before the first listed entry whose base32 address compares
        // lower ignoring case, otherwise at the end, which keeps them in descending order.
        // Example: with [B], C goes before B; then A goes after B, giving [C, B, A].
        // scanAssociationDevice uses the same rule.
        for (AssociationDeviceInfo info : mTempNodeADIs) {
            int newIndex = mUnassignedNodes.size();
            for (AssociationDeviceInfo compInfo : mUnassignedNodes) {
                if (compInfo.specialAllButton) {
                    continue;
                }
                if (compInfo.base32_address.compareToIgnoreCase(info.base32_address) < 0) {
                    newIndex = mUnassignedNodes.indexOf(compInfo);
                    break;
                }
            }
            mUnassignedNodes.add(newIndex, info);
        }

        // The add-all entry is added last at index 0, so it is first in the list and every count
        // below subtracts it.
        mUnassignedNodes.add(0, new AssociationDeviceInfo(getString(R.string.add_all_devices)));

        // The add-all entry is ticked only if at least one device exists and every device is
        // ticked. Example: two devices with one ticked leave it unticked. Associated devices are
        // matched by id, unassociated ones by uuid hash.
        boolean areAllAdded = true;
        boolean areNodesAvailable = false;
        for (AssociationDeviceInfo info : mUnassignedNodes) {
            if (info.specialAllButton) {
                continue;
            }
            areNodesAvailable = true;
            if (info.associated) {
                info.tempAdd = mTempNodeIDs.contains(info.id);
            } else {
                info.tempAdd = mTempNodeUUIDs.contains(info.uuidHash);
            }
            if (!info.tempAdd) {
                areAllAdded = false;
            }
        }

        for (AssociationDeviceInfo info : mUnassignedNodes) {
            if (info.specialAllButton) {
                info.tempAdd = areAllAdded && areNodesAvailable;
                break;
            }
        }

        if (mNodesAdapter != null) {
            mNodesAdapter.notifyDataSetChanged();
        }

        checkAddOkButton();

        if (mNodesAddFoundText != null) {
            mNodesAddFoundText.setText(getString(R.string.nodes_add_found, Integer.toString(mUnassignedNodes.size() - 1)));
        }

        mRecycleAdapter.notifyDataSetChanged();
        mController.checkDimmGroup(mActiveGroup.GroupID, mActiveObject.ObjectNetworkKey);
    }

    /**
     * Opens the node before the current one in mNodeIDs, wrapping from the first to the last.
     * Example: ids [5, 8, 9] with 5 open opens 9. If no node is open or it is not in the list, id
     * 0 is tried; a node the controller cannot find leads to a list rebuild instead.
     */
    void openPreviousNode() {
        if (!mNodeIDs.isEmpty()) {
            int id = 0;
            if (mActiveNode != null) {
                if (mNodeIDs.contains(mActiveNode.NodeNetworkAddress)) {
                    int index = mNodeIDs.indexOf(mActiveNode.NodeNetworkAddress);
                    if (index == 0) {
                        index = mNodeIDs.size();
                    }
                    index = index - 1;
                    id = mNodeIDs.get(index);
                }
            }
            try {
                mActiveNode = mController.getDevice(id);
                mController.chooseNode(true, id);
                openNodeMenu();
            } catch (NodeNotFoundError nodeNotFoundError) {
                nodeNotFoundError.printStackTrace();
                updateNodes();
            }
        }
    }

    /**
     * Mirror of openPreviousNode: opens the next node, wrapping from the last to the first, so
     * with [5, 8, 9] and 9 open, 5 opens.
     */
    void openNextNode() {
        if (!mNodeIDs.isEmpty()) {
            int id = 0;
            if (mActiveNode != null) {
                if (mNodeIDs.contains(mActiveNode.NodeNetworkAddress)) {
                    int index = mNodeIDs.indexOf(mActiveNode.NodeNetworkAddress);
                    index = index + 1;
                    if (index == mNodeIDs.size()) {
                        index = 0;
                    }
                    id = mNodeIDs.get(index);
                }
            }
            try {
                mActiveNode = mController.getDevice(id);
                mController.chooseNode(true, id);
                openNodeMenu();
            } catch (NodeNotFoundError nodeNotFoundError) {
                nodeNotFoundError.printStackTrace();
                updateNodes();
            }
        }
    }

    /**
     * Switches to the detail screen for mActiveNode. The toggle position comes from the stored
     * state: manual power with light on gives 2, manual with light off gives 0, otherwise auto
     * gives 1. setTriToggle gets run false, so opening sends no light command. Fresh light,
     * dimming, emergency, temperature, status, autonomy and init data are then requested;
     * dataUpdated and StatusReceived refresh the details when answers for this node arrive.
     */
    public void openNodeMenu() {
        mNodesMain.setVisibility(View.GONE);
        loadNodeMenuWindow(true);
        int state = 1;
        if (mActiveNode.NodeManualPower) {
            if (mActiveNode.NodeLight) {
                state = 2;
            } else
                state = 0;
        }
        setTriToggle(state, false);

        mBottomAdd.setVisibility(View.GONE);
        mBottomOK.setVisibility(View.VISIBLE);
        mBottomOK.setEnabled(true);
        View OkImage = mBottomOK.findViewById(R.id.ButtonGraphic);
        OkImage.setBackgroundResource(R.drawable.neo_button_ok_all);
        mBottomID.setVisibility(View.VISIBLE);
        mTestMenu.setVisibility(View.GONE);
        mTestMenuBG.setVisibility(View.GONE);
        mBottomMenu.setVisibility(View.INVISIBLE);
        if (mActiveNode.NodeDimmPower) {
            mNodesDimmPowerCheckMark.setVisibility(View.VISIBLE);
        } else {
            mNodesDimmPowerCheckMark.setVisibility(View.INVISIBLE);
        }
        mNodeDimmBar.setProgress(mActiveNode.NodeDimmLevel);

        setThumb(mActiveNode.NodeLightReal);
        updateDetails();

        mMenuActive = MENU_NODE;
        updateTitle();

        // Janitor users get a read-only view: the name cannot be typed, and the dim bar, dim power
        // and status switch ignore input.
        if (mController.getUserLevelByProject(mActiveObject.ObjectID) == MainActivity.UserLevel.JANITOR) {
            mNodesNodeName.setInputType(InputType.TYPE_NULL);
            mNodeDimmBar.setEnabled(false);
            mNodesDimmPowerCheck.setClickable(false);
            mNodeDetailStatus.setClickable(false);
        }
        mBottomScan.setVisibility(View.VISIBLE);
        mController.checkLight(mActiveNode.NodeNetworkAddress, mActiveObject.ObjectNetworkKey);
        mController.checkDimm(mActiveNode.NodeNetworkAddress, mActiveObject.ObjectNetworkKey);
        mController.checkEmergency(mActiveNode.NodeNetworkAddress, mActiveObject.ObjectNetworkKey);
        mController.getTemperature(mActiveNode.NodeNetworkAddress, mActiveObject.ObjectNetworkKey);
        mController.getStatus(mActiveNode.NodeNetworkAddress, mActiveObject.ObjectNetworkKey);
        mController.checkAutonomie(mActiveNode.NodeNetworkAddress, mActiveObject.ObjectNetworkKey);
        mController.checkInit(mActiveNode.NodeNetworkAddress, mActiveObject.ObjectNetworkKey);
    }

    /**
     * Builds one list row for a node. The subtext is the node address, and rDGenericBool is true
     * when the shown name differs from it. rDGenericState follows the same 0/1/2 rule as
     * openNodeMenu, rDGenericBoolTwo is the real light state, and rDGenericBoolThree is true if
     * any known error flag is set. A node the controller cannot find gets no row.
     */
    public void prepareNode(int id) {
        try {
            Node node = mController.getDevice(id);

            RecyclerDriver rd = new RecyclerDriver(node.getEffectiveName(), id);
            rd.rDIL = node.NodeTypeIL;
            rd.rDKMB = node.NodeTypeKMB;
            rd.rDGenericBool = !node.NodeAddress.equals(node.getEffectiveName());
            rd.rDSub = node.NodeAddress;
            int state = 1;
            if (node.NodeManualPower) {
                if (node.NodeLight) {
                    state = 2;
                } else {
                    state = 0;
                }
            }
            rd.rDGenericState = state;
            rd.rDGenericBoolTwo = node.NodeLightReal;

            boolean hasErrors = false;
            for (boolean error : node.NodeErrorsKnown.values()) {
                if (error) {
                    hasErrors = true;
                    break;
                }
            }
            rd.rDGenericBoolThree = hasErrors;
            mRdList.add(rd);
        } catch (NodeNotFoundError nodeNotFoundError) {
            nodeNotFoundError.printStackTrace();
        }
    }

    /**
     * Retry loop for a disassociation: each run, one second apart, resends the request, and the
     * fourth run gives up through disassociateNodeTimeout. Counting the first send from the delete
     * click, that makes four requests and a timeout about four seconds after the click. When the
     * application is not alive the run is handed to doAfterRestart.
     */
    private Runnable disassocTimeOut = new Runnable() {
        @Override
        public void run() {
            if (mController.isApplicationStillLiving()) {
                mTimeoutRepeats++;
                if (mTimeoutRepeats >= 4) {
                    mController.disassociateNodeTimeout();
                } else {
                    mController.disassociateNode(mDeletingNodeId);
                    mHandler.postDelayed(disassocTimeOut, 1000);
                }
            } else {
                mController.doAfterRestart(this);
            }
        }
    };

    /**
     * Row tap: the view's tag holds the node id. Ignored in swap mode; a node the controller
     * cannot find triggers a list rebuild.
     */
    View.OnClickListener mainClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (mMenuActive != MENU_SWAP) {
                int id = (int) view.getTag();

                try {
                    mActiveNode = mController.getDevice(id);
                    mController.chooseNode(true, id);
                    openNodeMenu();
                } catch (NodeNotFoundError nodeNotFoundError) {
                    nodeNotFoundError.printStackTrace();
                    updateNodes();
                }
            }

        }
    };

    /**
     * Builds the runnable behind a row's three-way toggle: 0 is off, 1 is auto, anything else is
     * on. It first updates the row model if position still exists in mRdList, then sends the
     * command through the bridge or, without one, only changes the stored light state and shows an
     * error toast.
     */
    public Runnable getNodeRunner(final int state, final int NodeId, final int position) {

        if (state == 0) {
            return new Runnable() {
                @Override
                public void run() {
                    if (mController.isApplicationStillLiving()) {
                        if (mRdList.size() > position) {
                            mRdList.get(position).rDGenericState = 0;
                        }
                        if (mController.isBridgeConnected()) {
                            changeLightOff(NodeId);
                        } else {
                            setLightOff(NodeId);
                            Toast.makeText(getActivity(), getString(R.string.bridge_error), Toast.LENGTH_LONG).show();
                        }
                    }
                }
            };
        } else if (state == 1) {
            return new Runnable() {
                @Override
                public void run() {
                    if (mController.isApplicationStillLiving()) {
                        if (mRdList.size() > position) {
                            mRdList.get(position).rDGenericState = 1;
                        }
                        if (mController.isBridgeConnected())
                            changeLightAuto(NodeId);
                        else {
                            setLightAuto(NodeId);
                            Toast.makeText(getActivity(), getString(R.string.bridge_error), Toast.LENGTH_LONG).show();
                        }
                    }
                }
            };
        } else {
            return new Runnable() {
                @Override
                public void run() {
                    if (mController.isApplicationStillLiving()) {
                        if (mRdList.size() > position) {
                            mRdList.get(position).rDGenericState = 2;
                        }
                        if (mController.isBridgeConnected())
                            changeLightOn(NodeId);
                        else {
                            setLightOn(NodeId);
                            Toast.makeText(getActivity(), getString(R.string.bridge_error), Toast.LENGTH_LONG).show();
                        }
                    }
                }
            };
        }
    }

    /**
     * Long press enters swap mode for non-janitor users when the object has more than one group:
     * every row shows its radio button, the pressed row is pre-checked, and the title and bottom
     * bar give way to the swap controls. Returning false leaves the event unconsumed;
     * mainClickListener ignores any row tap that follows, because the screen is already MENU_SWAP.
     */
    View.OnLongClickListener longClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View view) {
            if (mMenuActive != MENU_SWAP
                    && mController.getUserLevelByProject(mActiveObject.ObjectID) != MainActivity.UserLevel.JANITOR
                    && mActiveObject.ObjectGroups.size() > 1) {
                int id = (int) view.getTag();
                mSwapAllSelected = false;
                for (RecyclerDriver rd : mRdList) {
                    rd.rDRadio = true;
                    if (rd.rDId == id) {
                        rd.rDRadioChecked = true;
                    }
                }
                mNodesTitle.setVisibility(View.GONE);
                mBottomBar.setVisibility(View.GONE);
                loadSwapWindow(true);
                mMenuLast = mMenuActive;
                mMenuActive = MENU_SWAP;
                mRecycleAdapter.notifyDataSetChanged();
            }
            return false;
        }
    };

    /**
     * Delete starts a disassociation for the row's node id; it is ignored in swap mode, for
     * janitor users and for ids of 0 or below. If the controller accepts the request the screen
     * enters MENU_DISASSOCIATE, the retry loop starts and the progress window shows; otherwise a
     * bridge error is toasted.
     */
    View.OnClickListener deleteClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (mMenuActive != MENU_SWAP
                    && mController.getUserLevelByProject(mActiveObject.ObjectID) != MainActivity.UserLevel.JANITOR) {
                mDeletingNodeId = (int) v.getTag();
                mTimeoutRepeats = 0;
                if (mDeletingNodeId > 0) {
                    if (mController.disassociateNode(mDeletingNodeId)) {
                        mMenuLast = mMenuActive;
                        mMenuActive = MENU_DISASSOCIATE;
                        mHandler.postDelayed(disassocTimeOut, 1000);
                        loadDeleteProgressWindow(true);
                    } else {
                        Toast.makeText(getActivity(), getString(R.string.bridge_error), Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
    };


    /**
     * Fills the detail fields from mActiveNode and does nothing when no node is open. It runs on
     * open and whenever a callback reports new data for this node.
     */
    public void updateDetails() {
        if (mActiveNode != null) {
            mNodeDetailType.setText(mActiveNode.NodeArticleNumber);
            mNodeDetailOrder.setText(Long.toString(mActiveNode.NodeProductionNumber));
            mNodeDetailAddress.setText(mActiveNode.NodeAddress);
            mNodeDetailObject.setText(mActiveObject.getFullName());
            mNodeDetailGroup.setText(mActiveGroup.GroupName);

            if (mController.getUserLevel() == MainActivity.UserLevel.MANUFACTURER) {
                mNodeDetailHoursBody.setVisibility(View.VISIBLE);
                mNodeDetailHoursFoot.setVisibility(View.VISIBLE);
                // Run time is in seconds and is split into days, hours and minutes. Example:
                // 100000 s gives 1666 min and 27 h, so 1 day, 3 h and 46 min, shown as 1d 3h 46m.
                long minutes = mActiveNode.NodeRunTime / 60;
                long hours = minutes / 60;
                long days = hours / 24;
                hours = hours % 24;
                minutes = minutes % 60;

                String time = days + "d " + hours + "h " + minutes + "m";

                mNodeDetailHours.setText(time);
            }

            // setChecked fires the status switch listener only when the value actually changes.
            mNodeDetailStatus.setChecked(mActiveNode.NodeIntendedPower);
            if (mActiveNode.NodeIntendedPower) {
                mNodeDetailStatusOff.setVisibility(View.GONE);
                mNodeDetailStatusOn.setVisibility(View.VISIBLE);
            } else {
                mNodeDetailStatusOn.setVisibility(View.GONE);
                mNodeDetailStatusOff.setVisibility(View.VISIBLE);
            }

            mNodeDetailSoftware.setText(mActiveNode.NodeSoftwareVersion);
            mNodeDetailHardware.setText(mActiveNode.NodeHardwareVersion);

            // Test and event times are stored as seconds and multiplied by 1000 for Date, and 0
            // shows a dash. Emergency and recovery need a value above 1000, and recovery is shown
            // only when it is not earlier than the last emergency.
            if (mActiveNode.NodeLastFunctionTest != 0) {
                Date lastFTest = new Date(mActiveNode.NodeLastFunctionTest * 1000L);
                String lastFunctionTestTimestamp = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss").format(lastFTest);
                mNodeDetailLastFunctionTest.setText(lastFunctionTestTimestamp);
            } else {
                mNodeDetailLastFunctionTest.setText("-");
            }
            if (mActiveNode.NodeLastCapacityTest != 0) {
                Date lastCTest = new Date(mActiveNode.NodeLastCapacityTest * 1000L);
                String lastCapacityTestTimestamp = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss").format(lastCTest);
                mNodeDetailLastCapacityTest.setText(lastCapacityTestTimestamp);
            } else {
                mNodeDetailLastCapacityTest.setText("-");
            }
            if (mActiveNode.NodeLastEmergency > 1000) {
                Date lastEmer = new Date(mActiveNode.NodeLastEmergency * 1000L);
                String lastEmergencyTimestamp = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss").format(lastEmer);
                mNodeDetailLastEmergency.setText(lastEmergencyTimestamp);
            } else {
                mNodeDetailLastEmergency.setText("-");
            }
            if (mActiveNode.NodeLastRecovery > 1000 && mActiveNode.NodeLastRecovery >= mActiveNode.NodeLastEmergency) {
                Date lastRec = new Date(mActiveNode.NodeLastRecovery * 1000L);
                String lastRecoveryTimestamp = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss").format(lastRec);
                mNodeDetailLastRecovery.setText(lastRecoveryTimestamp);
            } else {
                mNodeDetailLastRecovery.setText("-");
            }

            // Same autonomy thresholds as showCapacityTestWarning; an unchecked node still holding
            // 0 or 255 shows a dash instead of a class.
            if (!mActiveNode.NodeAutonomieChecked && (mActiveNode.NodeAutonomieReal == 0 || mActiveNode.NodeAutonomieReal == 255)) {
                mNodeDetailAutonomousTime.setText("-");
            } else if (mActiveNode.NodeAutonomieReal <= 11) {
                mNodeDetailAutonomousTime.setText("1h");
            } else if (mActiveNode.NodeAutonomieReal <= 35) {
                mNodeDetailAutonomousTime.setText("3h");
            } else {
                mNodeDetailAutonomousTime.setText("8h");
            }
            // A running capacity test takes precedence over a running function test, which takes
            // precedence over the initialised state.
            if (mActiveNode.NodeTestLongRunningReal) {
                mNodeDetailInitDone.setText(getString(R.string.test_type_capacity_running));
            } else if (mActiveNode.NodeTestShortRunningReal) {
                mNodeDetailInitDone.setText(getString(R.string.test_type_function_running));
            } else if (mActiveNode.NodeLuminaireInitialised) {
                mNodeDetailInitDone.setText(getString(R.string.node_detail_6_ready));
            } else {
                mNodeDetailInitDone.setText(getString(R.string.node_detail_6_not_ready));
            }
            if (mActiveNode.NodeLActive) {
                mNodeDetailLActive.setText(getString(R.string.node_detail_24_data_true));
            } else {
                mNodeDetailLActive.setText(getString(R.string.node_detail_24_data_false));
            }

        }
    }

    /**
     * Re-reads the open node's data for the scan button, clearing the autonomy and emergency
     * checked flags first. It works on mActiveNode, so the argument does not select a different
     * node.
     */
    public void refreshNode(int NodeId) {
        mController.checkLight(mActiveNode.NodeNetworkAddress, mActiveObject.ObjectNetworkKey);
        mController.checkDimm(mActiveNode.NodeNetworkAddress, mActiveObject.ObjectNetworkKey);
        mController.getTemperature(mActiveNode.NodeNetworkAddress, mActiveObject.ObjectNetworkKey);
        mActiveNode.NodeAutonomieChecked = false;
        mController.checkAutonomie(mActiveNode.NodeNetworkAddress, mActiveObject.ObjectNetworkKey);
        mActiveNode.NodeEmergencyChecked = false;
        mController.checkEmergency(mActiveNode.NodeNetworkAddress, mActiveObject.ObjectNetworkKey);
        mController.getStatus(mActiveNode.NodeNetworkAddress, mActiveObject.ObjectNetworkKey);
    }

    /**
     * Saves the edited name and returns to the list. An empty field stores the node address as
     * custom name and refills the field from getDisplayName. The keyboard is hidden before
     * BackPressed leaves the screen.
     */
    public void NodesNodeCommit() {
        String name = mNodesNodeName.getText().toString();
        int result = checkGroupName(name);
        if (result == ERROR_NONE) {
            mActiveNode.NodeCustomName = name;
            mActiveNode.NodeDisplayName = true;
            mActiveNode.NodeUploaded = false;
            mActiveNode.NodeModified = mController.getTimestamp();
            mController.recheckUploads();
            updateNodes();
        } else if (result == ERROR_NO_NAME) {
            mActiveNode.NodeCustomName = mActiveNode.NodeAddress;
            mActiveNode.NodeDisplayName = true;
            mActiveNode.NodeUploaded = false;
            mActiveNode.NodeModified = mController.getTimestamp();
            mController.recheckUploads();
            if (mNodesNodeName != null) {
                mNodesNodeName.setText(mActiveNode.getDisplayName());
            }
            updateNodes();
        }

        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(mBottomOK.getWindowToken(), 0);

        BackPressed();
    }

    public void changeLightToggle(int NodeID) {
        mController.toggleLight(NodeID, mActiveObject.ObjectNetworkKey);
    }

    /**
     * Light commands come in two kinds: the change... methods send a command through the
     * controller, and the set... methods only change the controller's stored light state (0 off, 1
     * auto, 2 on) and are used when no bridge is connected.
     */
    public void changeLightAuto(int NodeID) {
        mController.autoLight(NodeID, false, mActiveObject.ObjectNetworkKey);
    }

    public void setLightAuto(int NodeID) {
        mController.setLightState(1, NodeID);
    }

    /**
     * getDevice is called only to check that the node exists; when it does not, no command goes
     * out and the runner never runs, which ends a blink sequence.
     */
    public void changeLightOnWithRunner(int NodeID, Runnable runner) {
        try {
            mController.getDevice(NodeID);
            mController.onLightWithRunner(NodeID, false, mActiveObject.ObjectNetworkKey, runner);
        } catch (NodeNotFoundError nodeNotFoundError) {
            nodeNotFoundError.printStackTrace();
        }
    }

    public void changeLightOffWithRunner(int NodeID, Runnable runner) {
        try {
            mController.getDevice(NodeID);
            mController.offLightWithRunner(NodeID, false, mActiveObject.ObjectNetworkKey, runner);
        } catch (NodeNotFoundError nodeNotFoundError) {
            nodeNotFoundError.printStackTrace();
        }
    }

    /**
     * Switching on or off by hand puts the node under manual power and marks it for upload when
     * that flag changes.
     */
    public void changeLightOn(int NodeID) {
        try {
            Node node = mController.getDevice(NodeID);
            if (!node.NodeManualPower) {
                node.NodeManualPower = true;
                node.NodeUploaded = false;
            }
            mController.onLight(NodeID, false, mActiveObject.ObjectNetworkKey);
        } catch (NodeNotFoundError nodeNotFoundError) {
            nodeNotFoundError.printStackTrace();
        }
    }

    public void setLightOn(int NodeID) {
        mController.setLightState(2, NodeID);
    }

    public void changeLightOff(int NodeID) {
        try {
            Node node = mController.getDevice(NodeID);
            if (!node.NodeManualPower) {
                node.NodeManualPower = true;
                node.NodeUploaded = false;
            }
            mController.offLight(NodeID, false, mActiveObject.ObjectNetworkKey);
        } catch (NodeNotFoundError nodeNotFoundError) {
            nodeNotFoundError.printStackTrace();
        }
    }

    public void setLightOff(int NodeID) {
        mController.setLightState(0, NodeID);
    }

    /**
     * Starts a function test when no start phase is running and the bridge is connected. On the
     * list every id in the group is a target, on the detail screen only the open node, and other
     * screens start nothing. All targets first receive setTestParameters with 3; nextTest then
     * sends the start with 0 to one node at a time, advancing on each acknowledgement or timeout.
     */
    public void startShortTest() {
        if (!mTestStarting) {
            if (mController.isBridgeConnected()) {
                loadTestStatusWindow(true);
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
                mTestNodeIDs.clear();

                switch (mMenuActive) {
                    case MENU_NODES:
                        mTestNodeIDs.addAll(mActiveGroup.GroupNodes);

                        for (int temp_id : mActiveGroup.GroupNodes) {
                            mController.setTestParameters(false, 3, temp_id, mActiveObject.ObjectNetworkKey);
                        }

                        nextTest();
                        break;
                    case MENU_NODE:
                        mTestNodeIDs.add(mActiveNode.NodeNetworkAddress);

                        mController.setTestParameters(false, 3, mActiveNode.NodeNetworkAddress, mActiveObject.ObjectNetworkKey);
                        nextTest();
                        break;
                }
            } else {
                Toast.makeText(getActivity(), getString(R.string.bridge_error), Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Same flow as startShortTest with the long flag set, so the long acknowledgement and timeout
     * callbacks drive it and the countdown uses mCurrentAutoHours.
     */
    public void startLongTest() {
        if (!mTestStarting) {
            if (mController.isBridgeConnected()) {
                loadTestStatusWindow(true);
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

                switch (mMenuActive) {
                    case MENU_NODES:
                        mTestNodeIDs.addAll(mActiveGroup.GroupNodes);

                        for (int temp_id : mActiveGroup.GroupNodes) {
                            mController.setTestParameters(true, 3, temp_id, mActiveObject.ObjectNetworkKey);
                        }

                        nextTest();
                        break;
                    case MENU_NODE:
                        mTestNodeIDs.add(mActiveNode.NodeNetworkAddress);

                        mController.setTestParameters(true, 3, mActiveNode.NodeNetworkAddress, mActiveObject.ObjectNetworkKey);
                        nextTest();
                        break;
                }
            } else {
                Toast.makeText(getActivity(), getString(R.string.bridge_error), Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Start phase step: while targets remain, the current one is sent its start command, and the
     * acknowledgement or timeout callback increments mTestCounter and calls back here. After the
     * last target the phase ends: flags clear, every node is marked unfinished and a message is
     * chosen. Success without error starts the countdown, success with some errors reports a
     * partial start, errors alone report failure, refined for a single node, and an empty target
     * list gets its own text. The spinner then gives way to the OK button.
     */
    public void nextTest() {
        if (mTestStarting) {
            if (mTestCounter < mTestNodeIDs.size()) {
                int temp_id = mTestNodeIDs.get(mTestCounter);

                mController.setTestParameters(mTestLong, 0, temp_id, mActiveObject.ObjectNetworkKey);
            } else {
                mTestStarting = false;
                mTestEnding = false;
                mTestGetting = false;
                mTestNodeFinished.clear();

                for (int id : mTestNodeIDs) {
                    mTestNodeFinished.add(false);
                }

                mHandler.removeCallbacks(testEndingTO);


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
                            // The long countdown lasts the autonomy class, 3,600,000 ms for 1 h;
                            // the short one below lasts 30 s. Both call getTestEnding when they
                            // run out.
                            long time = mCurrentAutoHours * 60 * 60 * 1000;
                            mCountDownTimer = new CountDownTimer(time, 1000) {
                                public void onTick(long millisUntilFinished) {
                                    // Progress is the elapsed share in percent, with the remaining
                                    // time rounded down to whole seconds. Example: 1 h with
                                    // 900,000 ms left gives (3,600,000 - 900,000) * 100 /
                                    // 3,600,000 = 75.
                                    long progress = (((time - (millisUntilFinished / 1000 * 1000))) * 100 / time);
                                    mTestStatusProgressBar2.setProgress((int) progress);

                                    // Shows mm:ss when the hours part is zero and h:mm:ss
                                    // otherwise.
                                    if (TimeUnit.MILLISECONDS.toHours(millisUntilFinished) % 60 == 0) {
                                        String vv = String.format("%02d:%02d",
                                                TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished) % 60,
                                                TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished) % 60);
                                        mTestStatusProgressTime.setText(vv);
                                    } else {
                                        String vv = String.format("%01d:%02d:%02d",
                                                TimeUnit.MILLISECONDS.toHours(millisUntilFinished) % 60, TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished) % 60,
                                                TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished) % 60);
                                        mTestStatusProgressTime.setText(vv);
                                    }
                                }

                                public void onFinish() {
                                    getTestEnding();
                                }
                            };
                            mCountDownTimer.start();
                        } else {
                            mCountDownTimer = new CountDownTimer(30000, 1000) {
                                public void onTick(long millisUntilFinished) {
                                    // Example: 12,000 ms left gives (30000 - 12000) * 100 / 30000
                                    // = 60 percent.
                                    long progress = (((30000 - (millisUntilFinished / 1000 * 1000))) * 100 / 30000);
                                    mTestStatusProgressBar2.setProgress((int) progress);
                                    String vv = String.format("%02d:%02d",
                                            TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished) % 60,
                                            TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished) % 60);
                                    mTestStatusProgressTime.setText(vv);
                                }

                                public void onFinish() {
                                    getTestEnding();
                                }
                            };
                            mCountDownTimer.start();
                        }
                    }
                } else if (mTestError) {
                    mTestStatusResult.setText(getString(R.string.test_start_result_3));
                    // With a single target the generic failure text is replaced by the specific
                    // reason from the last acknowledgement, checked in this order: not ready
                    // because of charging (long test only), not ready, already running.
                    if (mTestNodeIDs.size() == 1) {

                        if (mTestLightNotReadyCharge && mTestLong) {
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
                } else if (mTestNodeIDs.isEmpty()) {
                    mTestStatusResult.setText(getString(R.string.test_start_result_0));

                }

                mTestStatusProgressBar.setVisibility(View.GONE);
                mTestStatusOK.setVisibility(View.VISIBLE);
                mTestStatusOK.setEnabled(true);
            }
        }
    }

    /**
     * Ending phase: after the countdown, the status of each unfinished node is polled in turn
     * until its test no longer runs. A 60 s guard forces the result phase even if some nodes never
     * report done.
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
     * Guard for the ending phase; getTestResult ignores it once that phase has already ended.
     */
    Runnable testEndingTO = new Runnable() {
        @Override
        public void run() {
            getTestResult();
        }
    };

    /**
     * Skips nodes already reported finished, requests the status of the first unfinished one and
     * waits for StatusReceived or ReqExtraTimedOut; past the last node it moves on to the result
     * phase.
     */
    public void nextTestEnding() {

        if (mTestEnding) {
            if (mTestCounter < mTestNodeIDs.size()) {
                if (mTestNodeFinished.get(mTestCounter)) {
                    mTestCounter++;
                    nextTestEnding();
                } else {
                    int temp_id = mTestNodeIDs.get(mTestCounter);

                    mController.getStatus(temp_id, mActiveObject.ObjectNetworkKey);
                }
            } else {
                getTestResult();
            }
        }
    }

    /**
     * Result phase: runs only while the ending phase is active, so the 60 s guard and the normal
     * path cannot both start it. Every target starts as not answered, and nodestates are then
     * requested one at a time.
     */
    public void getTestResult() {
        if (mTestEnding) {
            mTestEnding = false;
            mTestGetting = true;
            mHandler.removeCallbacks(testEndingTO);
            mTestCounter = 0;
            mTestStatusResult.setText(getString(R.string.list_requests));

            mTemporaryStatus = new LinkedHashMap<>();

            for (int id : mTestNodeIDs) {
                mTemporaryStatus.put(id, false);
            }
            nextTestResult();
        }
    }

    /**
     * Requests the nodestate of the current target; the NodestateReceived, NodestateTimedOut and
     * NodestateCanceled callbacks advance the counter and call back here. After the last one the
     * progress window hides and the status screen opens.
     */
    public void nextTestResult() {
        if (mTestGetting) {
            if (mTestCounter < mTestNodeIDs.size()) {
                int temp_id = mTestNodeIDs.get(mTestCounter);
                mController.requestNodestate(temp_id, mActiveObject.ObjectNetworkKey);
            } else {
                mTestGetting = false;
                mTestStatusProgressWindow.setVisibility(View.GONE);

                jumpToStatusResult();
            }
        }
    }

    /**
     * Closes the test window, hands the answered-node map to the controller, tells it to use that
     * map and switches to the status screen.
     */
    public void jumpToStatusResult() {
        TestStatusCommit();
        mController.setTemporaryStatus(mTemporaryStatus);
        mController.setUseTemporaryStatus(true);
        mController.swapFragment(MainActivity.FragmentID.STATUS);
    }

    /**
     * Closing the window ends the ending and result phases, so their pending callbacks are ignored
     * from now on; a running countdown is cancelled so it cannot start the ending phase later.
     */
    public void TestStatusCommit() {
        mTestEnding = false;
        mTestGetting = false;
        loadTestStatusWindow(false);
        if (mCountDownTimer != null) {
            mCountDownTimer.cancel();
        }
    }

    /**
     * Only emptiness is checked: an empty string gives ERROR_NO_NAME, and anything else, including
     * only spaces, gives ERROR_NONE.
     */
    public int checkGroupName(String name) {
        if (name.length() == 0) {
            return ERROR_NO_NAME;
        } else {
            return ERROR_NONE;
        }
    }

    /**
     * Commits the add screen. Ticked devices that are already associated join the group at once
     * and are marked for upload together with the group. If unassociated devices are ticked, the
     * warning window opens and association starts from its commit button; otherwise the screen
     * closes.
     */
    public void NodesAddCommit() {
        if (!mTempNodeIDs.isEmpty()) {
            mActiveGroup.addNodesIds(mTempNodeIDs);
            mActiveGroup.GroupUploaded = false;
            mActiveGroup.GroupModified = mController.getTimestamp();

            for (Node node : mController.getDevices(mTempNodeIDs)) {
                node.NodeGroupNodesID = mActiveGroup.GroupNodesID;
                node.NodeUploaded = false;
            }

            mTempNodeIDs.clear();
        }

        if (mTempNodeUUIDs.isEmpty()) {
            updateNodes();
            BackPressed();
        } else {
            // The total stays fixed for the run, while mAssociationCounter counts the devices
            // started.
            mTotalNumberOfNodesToAdd = mTempNodeUUIDs.size();
            mAssociationCounter = 0;
            loadAssociationWarningWindow(true);
        }
    }

    /**
     * Starts the next association of the run; it is called first from the warning commit and then
     * after every finished or failed device. It clears mInitInProgress, so the guarded init
     * callbacks stop handling the previous device. The first unassociated ticked device in list
     * order is taken and removed from the list, so the next call finds the one after it. Once
     * nothing is left or cancel was raised, data is saved and BackPressed closes the add screen.
     */
    public void addNewNodes() {

        mInitInProgress = false;
        if (!mAssociationInProgress) {
            if (!mAssociationCancel) {
                int position = 0;
                boolean found = false;
                for (int i = 0; i < mUnassignedNodes.size(); i++) {
                    if (!mUnassignedNodes.get(i).specialAllButton) {
                        if (!mUnassignedNodes.get(i).associated) {

                            if (mTempNodeUUIDs.contains(mUnassignedNodes.get(i).uuidHash)) {

                                position = i;
                                found = true;
                                break;
                            }
                        }
                    }
                }

                // Example: with three ticked devices the counter goes 1, 2 and 3 against a total
                // of 3 as each one starts.
                if (found) {
                    mAssociationCounter++;
                    mAssociationInProgress = true;
                    String uuid = mUnassignedNodes.get(position).uuid;
                    int hash = mUnassignedNodes.get(position).uuidHash;

                    mUnassignedNodes.remove(position);

                    if (mNodesAdapter != null) {
                        mNodesAdapter.notifyDataSetChanged();
                    }

                    if (mAssociationProgressCounter != null) {
                        mAssociationProgressCounter.setText(getString(R.string.association_counter, Integer.toString(mAssociationCounter), Integer.toString(mTotalNumberOfNodesToAdd)));
                    }

                    // When the controller refuses the request, the failure shows for 2 s and the
                    // next device is tried straight away.
                    if (!mController.associateDevice(uuid, hash, mActiveObject.ObjectNetworkKey)) {
                        mAssociationInProgress = false;
                        setProgress(1, getString(R.string.association_finished_failure));
                        showProgress(true, true, false);
                        setProgressTimeout(2000);
                        addNewNodes();
                    }
                } else {
                    mController.saveData(false);
                    BackPressed();
                }
            } else {
                mController.saveData(false);
                BackPressed();
            }

        } else {
            // Reached while an association is still marked in progress; on the add screen
            // BackPressed then only raises the cancel flag.
            BackPressed();
        }
    }

    /**
     * Ticks or unticks every device and the add-all entry itself. The lists change only where the
     * state differs, so no id or hash is added twice.
     */
    public void addAllNodes(boolean addNodes) {
        for (AssociationDeviceInfo info : mUnassignedNodes) {
            if (info.specialAllButton) {
                info.tempAdd = addNodes;
                continue;
            }

            if (info.associated) {
                int NodeID = info.id;
                if (addNodes) {
                    if (!mTempNodeIDs.contains(NodeID)) {
                        mTempNodeIDs.add(NodeID);
                        info.tempAdd = true;
                    }
                } else {
                    if (mTempNodeIDs.contains(NodeID)) {
                        // remove gets the index from indexOf because these are Integer lists;
                        // remove(int) called with the id itself would remove by position.
                        mTempNodeIDs.remove(mTempNodeIDs.indexOf(NodeID));
                        info.tempAdd = false;
                    }
                }
            } else {
                int NodeUUID = info.uuidHash;
                if (addNodes) {
                    if (!mTempNodeUUIDs.contains(NodeUUID)) {
                        mTempNodeUUIDs.add(NodeUUID);
                        info.tempAdd = true;
                    }
                } else {
                    if (mTempNodeUUIDs.contains(NodeUUID)) {
                        mTempNodeUUIDs.remove(mTempNodeUUIDs.indexOf(NodeUUID));
                        info.tempAdd = false;
                    }
                }
            }
        }
    }

    /**
     * Keeps the add-all entry consistent after a single change: after a tick it is ticked only if
     * every device is ticked, and after an untick it is always unticked.
     */
    public void checkAllButton(boolean deviceAdded) {
        if (deviceAdded) {
            boolean newStateAll = true;
            for (AssociationDeviceInfo info : mUnassignedNodes) {
                if (info.specialAllButton) {
                    continue;
                }
                if (!info.tempAdd) {
                    newStateAll = false;
                    break;
                }

            }
            for (AssociationDeviceInfo info : mUnassignedNodes) {
                if (info.specialAllButton) {
                    info.tempAdd = newStateAll;
                    break;
                }
            }
        } else {
            for (AssociationDeviceInfo info : mUnassignedNodes) {
                if (info.specialAllButton) {
                    info.tempAdd = false;
                    break;
                }
            }
        }
    }

    /**
     * Handles a tap in the add list. The add-all entry toggles every device, but only when devices
     * exist; a device entry toggles its id (associated) or uuid hash (unassociated) in the
     * matching temp list and updates the add-all entry.
     */
    @Override
    public void addNodeClick(int position) {
        AssociationDeviceInfo info = mUnassignedNodes.get(position);

        if (info.specialAllButton && mUnassignedNodes.size() > 1) {
            addAllNodes(!info.tempAdd);
        } else if (!info.specialAllButton) {
            if (info.associated) {
                int NodeID = info.id;

                if (mTempNodeIDs.contains(NodeID)) {
                    mTempNodeIDs.remove(mTempNodeIDs.indexOf(NodeID));
                    info.tempAdd = false;
                    checkAllButton(false);
                } else {
                    mTempNodeIDs.add(NodeID);
                    info.tempAdd = true;
                    checkAllButton(true);
                }
            } else {
                int NodeUUID = info.uuidHash;

                if (mTempNodeUUIDs.contains(NodeUUID)) {
                    mTempNodeUUIDs.remove(mTempNodeUUIDs.indexOf(NodeUUID));
                    info.tempAdd = false;
                    checkAllButton(false);
                } else {
                    mTempNodeUUIDs.add(NodeUUID);
                    info.tempAdd = true;
                    checkAllButton(true);
                }
            }
        }
        if (mNodesAdapter != null) {
            mNodesAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Starts or stops the association scan; without a bridge nothing happens.
     */
    public void scanNodes(boolean start) {
        if (mController.isBridgeConnected()) {
            if (start) {
                mController.startAssociationScan();
            } else {
                mController.stopAssociationScan();
            }
        }
    }

    /**
     * Associates one scanned device immediately, outside the selection flow; the entry is removed
     * from the list first, and the in-progress flag drops again if the controller refuses.
     */
    public void scanNodeClick(int position) {
        if (mController.isBridgeConnected()) {
            if (!mAssociationInProgress) {
                mAssociationInProgress = true;
                String uuid = mUnassignedNodes.get(position).uuid;
                int hash = mUnassignedNodes.get(position).uuidHash;
                mUnassignedNodes.remove(position);

                if (mNodesAdapter != null) {
                    mNodesAdapter.notifyDataSetChanged();
                }
                if (!mController.associateDevice(uuid, hash, mActiveObject.ObjectNetworkKey)) {
                    mAssociationInProgress = false;
                }
            }
        } else {
            Toast.makeText(getActivity(), getString(R.string.bridge_error), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Hides the warning; association starts only when the check at inflation allowed it, in which
     * case the cancel flag is reset and the progress window opens with its cancel button enabled.
     * Otherwise the add screen stays as it is.
     */
    public void AssociationWarningCommitClick() {
        loadAssociationWarningWindow(false);
        if (mAssociationEnabled) {

            mAssociationCancel = false;
            loadAssociationProgressWindow(true);
            mAssociationProgressCancel.setEnabled(true);
            addNewNodes();
        }
    }

    /**
     * Abandons the unassociated selection: rows are rebuilt and the add screen closes.
     */
    public void AssociationWarningCancelClick() {
        updateNodes();
        BackPressed();
    }

    /**
     * Each progress setter first cancels a pending resetProgressStatus, so a delayed reset cannot
     * overwrite a newer message. Nothing happens before the progress window exists. Hiding the bar
     * also clears its text, and initText shows or hides the init line.
     */
    public void showProgress(boolean show, boolean indeterminate, boolean initText) {
        mHandler.removeCallbacks(resetProgressStatus);
        if (isAdded()) {
            if (mAssociationProgressBar != null) {
                if (show) {
                    mAssociationProgressBar.setVisibility(View.VISIBLE);
                    mAssociationProgressBar.setIndeterminate(indeterminate);
                } else {
                    mAssociationProgressBar.setVisibility(View.INVISIBLE);

                    mAssociationProgressText.setText("");
                }
                if (initText) {
                    mAssociationInitText.setVisibility(View.VISIBLE);
                } else {
                    mAssociationInitText.setVisibility(View.GONE);
                }
            }
        }
    }

    public void setProgress(int progress, String message) {
        mHandler.removeCallbacks(resetProgressStatus);
        if (mAssociationProgressBar != null) {
            mAssociationProgressBar.setProgress(progress);
            mAssociationProgressText.setText(message);
        }
    }

    public void setInitText(String message) {
        if (mAssociationInitText != null) {
            mAssociationInitText.setText(message);
        }
    }

    /**
     * Schedules one reset of the progress area after time ms, replacing any earlier one; failure
     * and stop messages use it to stay visible for 2 s.
     */
    public void setProgressTimeout(int time) {
        mHandler.removeCallbacks(resetProgressStatus);
        mHandler.postDelayed(resetProgressStatus, time);
    }

    /**
     * After the delay, shows the scan message if the association scan still runs and otherwise
     * hides the bar. It is skipped when the fragment is not added, and deferred through
     * doAfterRestart when the application is not alive.
     */
    private Runnable resetProgressStatus = new Runnable() {
        @Override
        public void run() {
            if (mController.isApplicationStillLiving()) {
                if (mFragment.isAdded()) {
                    if (mController.AssociationScanRunning()) {
                        setProgress(1, getString(R.string.association_scan_started));
                        showProgress(true, true, false);
                    } else {
                        showProgress(false, false, false);
                    }
                }
            } else {
                mController.doAfterRestart(this);
            }
        }
    };

    /**
     * One pass of the dimming throttle: sends the level if the slider moved since the last pass
     * and reschedules itself while the slider is still held.
     */
    private Runnable DimmChanger = new Runnable() {
        @Override
        public void run() {

            if (mController.isApplicationStillLiving()) {
                if (mDimmChanged) {
                    mDimmChanged = false;
                    ChangeDimm();
                }
                if (mChangingDimm) {
                    mHandler.postDelayed(DimmChanger, CHANGE_DIMM_FREQUENCY);
                }
            } else {
                mController.doAfterRestart(this);
            }

        }
    };

    /**
     * Sends the slider's current progress as the dim level of the open node; does nothing when
     * detached or before the detail view exists.
     */
    public void ChangeDimm() {
        if (isAdded()) {
            if (mNodeDimmBar != null) {
                int level = mNodeDimmBar.getProgress();

                mController.setDimm(mActiveNode.NodeNetworkAddress, level, false, mActiveObject.ObjectNetworkKey);
            }
        }
    }

    /**
     * Bridge scan and connection events need no action on this screen.
     */
    @Override
    public void scanBridgeStarted() {

    }

    @Override
    public void scanBridgeStopped() {

    }

    @Override
    public void scanBridgeDevice(BluetoothDevice device, int rssi, byte[] scanRecord) {

    }

    @Override
    public void BridgeConnecting() {

    }

    @Override
    public void BridgeConnected(boolean success) {

    }

    /**
     * Losing the bridge stops the association scan and the scan icon's spin.
     */
    @Override
    public void BridgeDisconnected() {
        mController.stopAssociationScan();
        mBottomScanImage.setAnimation(null);
    }

    @Override
    public void scanAssociationStarted() {
        setProgress(1, getString(R.string.association_scan_started));
        showProgress(true, true, false);
    }

    /**
     * The stop message stays for 2 s before resetProgressStatus updates the area.
     */
    @Override
    public void scanAssociationStopped() {
        setProgress(1, getString(R.string.association_scan_stopped));
        showProgress(true, true, false);
        setProgressTimeout(2000);
    }

    /**
     * Adds a scanned device once. A device already seen (same uuid, ignoring case) only updates
     * its signal strength, and a reported 0 keeps the old value. A new device is inserted in the
     * same descending base32 order as in updateNodes and remembered in mTempNodeADIs so list
     * rebuilds keep it. It unticks the add-all entry, because the new device is not ticked. The OK
     * button and the found count are refreshed.
     */
    @Override
    public void scanAssociationDevice(UUID uuid, int uuidHash, int rssi) {
        boolean existing = false;
        for (AssociationDeviceInfo info : mTempNodeADIs) {
            if (info.uuid.equalsIgnoreCase(uuid.toString())) {
                if (rssi != 0)
                    info.rssi = rssi;
                existing = true;
                break;
            }
        }

        if (!existing) {
            AssociationDeviceInfo info = new AssociationDeviceInfo(uuid.toString().toUpperCase(), rssi, uuidHash, mController.getBase32Address(uuid));
            int newIndex = mUnassignedNodes.size();
            for (AssociationDeviceInfo compInfo : mUnassignedNodes) {
                if (compInfo.specialAllButton) {
                    continue;
                }
                if (compInfo.base32_address.compareToIgnoreCase(info.base32_address) < 0) {
                    newIndex = mUnassignedNodes.indexOf(compInfo);
                    break;
                }
            }
            mUnassignedNodes.add(newIndex, info);
            mTempNodeADIs.add(info);
            checkAllButton(false);

            if (mNodesAdapter != null) {
                mNodesAdapter.notifyDataSetChanged();
            }

            checkAddOkButton();

            if (mNodesAddFoundText != null) {
                mNodesAddFoundText.setText(getString(R.string.nodes_add_found, Integer.toString(mUnassignedNodes.size() - 1)));
            }
        }
    }

    @Override
    public void AssociationStarted() {
        setProgress(1, getString(R.string.association_started));
        showProgress(true, true, false);
    }

    /**
     * A progress report with a value switches the bar to determinate mode before setting it.
     */
    @Override
    public void AssociationProgress(int progress, String message) {
        showProgress(true, false, false);
        setProgress(progress, message);
    }

    /**
     * Ends one association. On success the node is linked to the group and network key and takes
     * the object's test intervals, the data is saved, and the init sequence starts with
     * getInitData; the next device starts only when init ends. On failure, or when the new node
     * cannot be found, the failure shows for 2 s and the next device starts at once.
     */
    @Override
    public void AssociationFinished(boolean success, int deviceID) {
        mAssociationInProgress = false;
        if (success) {
            try {
                Node node = mController.getDevice(deviceID);

                node.NodeGroupNodesID = mActiveGroup.GroupNodesID;
                node.NodeNetworkKey = mActiveObject.ObjectNetworkKey;

                // An interval of 4 turns that kind of automatic test off; any other value turns it
                // on and clears its interval and date set flags. The reduced flag is copied from
                // the object only for a non-zero interval. Because the long block runs second,
                // NodeAutoSelfEnabled ends true only when both intervals differ from 4. Example:
                // short 4 and long 2 give self false; short 2 and long 2 give self true.
                node.NodeShortInterval = mActiveObject.ObjectShortInterval;
                if (mActiveObject.ObjectShortInterval == 4) {
                    node.NodeAutoSelfEnabled = false;
                    node.NodeAutoShortEnabled = false;
                } else {
                    node.NodeAutoShortEnabled = true;
                    node.NodeAutoSelfEnabled = node.NodeAutoLongEnabled;

                    node.NodeShortIntervalSet = false;
                    node.NodeShortDateSet = false;

                    if (node.NodeShortInterval != 0) {
                        node.NodeShortIntervalReduced = mActiveObject.ObjectShortIntervalReduced;
                    } else {
                        node.NodeShortIntervalReduced = false;
                    }

                }
                node.NodeLongInterval = mActiveObject.ObjectLongInterval;
                if (mActiveObject.ObjectLongInterval == 4) {
                    node.NodeAutoSelfEnabled = false;
                    node.NodeAutoLongEnabled = false;
                } else {
                    node.NodeAutoLongEnabled = true;
                    node.NodeAutoSelfEnabled = node.NodeAutoShortEnabled;

                    node.NodeLongIntervalSet = false;
                    node.NodeLongDateSet = false;

                    if (node.NodeLongInterval != 0) {
                        node.NodeLongIntervalReduced = mActiveObject.ObjectLongIntervalReduced;
                    } else {
                        node.NodeLongIntervalReduced = false;
                    }
                }
                node.NodeUploaded = false;

                mActiveGroup.addNodeId(deviceID);
                mActiveGroup.GroupUploaded = false;
                mActiveGroup.GroupModified = mController.getTimestamp();

                mController.saveData(false);

                setProgress(1, getString(R.string.association_finished_success));
                setInitText(getString(R.string.initial_init_start));
                showProgress(true, true, true);

                mInitNode = deviceID;
                mInitInProgress = true;
                mController.getInitData(deviceID, mActiveObject.ObjectNetworkKey);

            } catch (NodeNotFoundError nodeNotFoundError) {
                nodeNotFoundError.printStackTrace();
                setProgress(1, getString(R.string.association_finished_failure));
                showProgress(true, true, false);
                setProgressTimeout(2000);
                addNewNodes();
            }
        } else {
            setProgress(1, getString(R.string.association_finished_failure));
            showProgress(true, true, false);
            setProgressTimeout(2000);
            addNewNodes();
        }
    }

    /**
     * Shows init progress as the current step out of 9 for the node being initialised.
     */
    @Override
    public void InitDataStep(int step, int deviceID) {
        if (mInitInProgress && deviceID == mInitNode) {
            setInitText(getString(R.string.initial_init_data, step, 9));
        }
    }

    /**
     * Stores whether the init data arrived. For the node in its init sequence, the next stage, the
     * interval and date check, starts. If the sequence is no longer flagged for that node, its
     * config is checked and the next association starts.
     */
    @Override
    public void InitDataReceived(boolean success, int deviceID) {
        try {
            Node node = mController.getDevice(deviceID);

            node.NodeInitReceived = success;
        } catch (NodeNotFoundError nodeNotFoundError) {
            nodeNotFoundError.printStackTrace();
        }


        if (mInitInProgress && deviceID == mInitNode) {
            mController.checkIntervalDate(deviceID, mActiveObject.ObjectNetworkKey);

        } else if (mInitNode == deviceID) {
            mController.checkConfig(deviceID, mActiveObject.ObjectNetworkKey);
            addNewNodes();
        }
    }

    /**
     * A failed step ends the init sequence early: the failure shows, the config is checked and the
     * next association starts.
     */
    @Override
    public void InitDateIntStep(boolean success, int step, int deviceID) {
        if (mInitInProgress && deviceID == mInitNode) {
            if (success) {
                setInitText(getString(R.string.initial_init_date_int, step));
            } else {
                setInitText(getString(R.string.initial_init_date_int_failure));

                mController.checkConfig(deviceID, mActiveObject.ObjectNetworkKey);
                addNewNodes();
            }
        }
    }

    /**
     * Normal end of the init sequence: the config is checked and the next association starts.
     */
    @Override
    public void InitDateIntDone(boolean success, int deviceID) {
        if (mInitInProgress && deviceID == mInitNode) {
            setInitText(getString(R.string.initial_init_date_int_done));

            mController.checkConfig(deviceID, mActiveObject.ObjectNetworkKey);
            addNewNodes();
        }
    }


    /**
     * On the list the row of that node is refreshed only if its real light state changed; on an
     * open detail view of the same node the toggle thumb is recoloured.
     */
    @Override
    public void lightAckReceived(int NodeID) {
        if (mMenuActive == MENU_NODES) {
            if (mActiveGroup.GroupNodes.contains(NodeID)) {
                for (RecyclerDriver rd : mRdList) {
                    if (rd.rDId == NodeID) {
                        try {
                            if (rd.rDGenericBoolTwo != mController.getDevice(NodeID).NodeLightReal) {
                                rd.rDGenericBoolTwo = mController.getDevice(NodeID).NodeLightReal;
                                mRecycleAdapter.notifyDataSetChanged();

                            }
                        } catch (NodeNotFoundError nodeNotFoundError) {
                            nodeNotFoundError.printStackTrace();
                        }
                        break;
                    }
                }
            }
        }

        if (mNodesNodeMenu != null) {
            if (mActiveNode != null) {
                if (mActiveNode.NodeNetworkAddress == NodeID) {
                    setThumb(mActiveNode.NodeLightReal);
                }
            }
        }
    }

    /**
     * Counts only during the short start phase and only for the node currently awaited, so foreign
     * acknowledgements are ignored. nextTest clears mTestStarting as soon as mTestCounter reaches
     * the end of the list, so the index lookup stays in range. The detail flags keep the latest
     * acknowledgement for nextTest's single-node message.
     */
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
                    mTestAlreadyRunning = longTest;
                    mTestLightNotReady = lightNotReady;
                    mTestLightNotReadyCharge = false;
                    mTestCounter++;
                    nextTest();
                }
            }
        }
    }

    /**
     * Long-test counterpart; here the already-running flag is stored inverted and the charging
     * reason is kept.
     */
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
                    mTestCounter++;
                    nextTest();
                }
            }
        }
    }

    /**
     * A missing acknowledgement counts as an error, and the start phase moves to the next node.
     */
    @Override
    public void shortTestTimeout(int NodeID) {
        if (mTestStarting) {
            if (!mTestLong) {
                if (NodeID == mTestNodeIDs.get(mTestCounter)) {
                    mTestError = true;
                    mTestCounter++;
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
                    mTestCounter++;
                    nextTest();
                }
            }
        }
    }

    /**
     * Refreshes the open detail view and marks every position of this node in the test list as
     * finished, so the ending phase skips it; only finished short tests count during a short run.
     */
    @Override
    public void shortTestFinished(int NodeID) {
        if (mMenuActive == MENU_NODE && mActiveNode.NodeNetworkAddress == NodeID) {
            updateDetails();
        }
        if (!mTestLong) {
            int i = 0;
            for (int temp_id : mTestNodeIDs) {
                if (temp_id == NodeID) {
                    mTestNodeFinished.set(i, true);
                }
                i++;
            }
        }
    }

    /**
     * Long-test counterpart of shortTestFinished; only finished long tests count during a long
     * run.
     */
    @Override
    public void longTestFinished(int NodeID) {
        if (mMenuActive == MENU_NODE && mActiveNode.NodeNetworkAddress == NodeID) {
            updateDetails();
        }
        if (mTestLong) {
            int i = 0;
            for (int temp_id : mTestNodeIDs) {
                if (temp_id == NodeID) {
                    mTestNodeFinished.set(i, true);
                }
                i++;
            }
        }
    }

    /**
     * Updates for the open node refresh the details and stop the scan spin; type 255 is ignored.
     */
    @Override
    public void dataUpdated(int NodeID, int Type) {
        if (mMenuActive == MENU_NODE && mActiveNode.NodeNetworkAddress == NodeID) {
            if (Type != 255) {
                updateDetails();
                mBottomScanImage.clearAnimation();
            }
        }
    }

    /**
     * Remembers which node's errors are being reset; StatusReceived clears the stored errors when
     * request code 5 arrives for that node.
     */
    public void resetErrors(int NodeID) {
        mResetErrorsID = NodeID;
        mResetErrors = true;
        mController.resetErrors(NodeID, mActiveObject.ObjectNetworkKey);
    }


    /**
     * Same pattern for the test log, completed when request code 4 arrives.
     */
    public void resetTestlog(int NodeID) {
        mResetTestlogID = NodeID;
        mResetTestlog = true;
        mController.resetTestlog(NodeID, mActiveObject.ObjectNetworkKey);
    }

    /**
     * During the ending phase, a status for the awaited node advances only when its test has
     * stopped, and nextTestEnding then polls again, the same node if it is still running. Example:
     * a node still testing is asked again at once until it reports done or the 60 s guard fires.
     * Outside that phase, status for the open node refreshes the details. Pending resets complete
     * on the matching request code for the stored node: cleared locally, marked for upload and
     * saved.
     */
    @Override
    public void StatusReceived(int NodeID, int request, boolean testRunning, boolean testLong) {
        if (mTestEnding) {
            if (NodeID == mTestNodeIDs.get(mTestCounter)) {
                if (!testRunning) {
                    mTestCounter++;
                }
                nextTestEnding();
            }
        } else {
            if (mMenuActive == MENU_NODE && mActiveNode.NodeNetworkAddress == NodeID) {
                updateDetails();
            }
        }

        if (mResetErrors && request == 5) {
            if (NodeID == mResetErrorsID) {
                mResetErrors = false;
                try {
                    Node node = mController.getDevice(NodeID);
                    mController.clearNodeErrors(NodeID);
                    node.NodeUploaded = false;
                    mController.saveData(true);

                    Toast.makeText(getActivity(), "Errors have been reset", Toast.LENGTH_LONG).show();


                } catch (NodeNotFoundError nodeNotFoundError) {
                    nodeNotFoundError.printStackTrace();
                }
            }
        } else if (mResetTestlog && request == 4) {
            if (NodeID == mResetTestlogID) {
                mResetTestlog = false;
                try {
                    Node node = mController.getDevice(NodeID);
                    node.NodeTestLog.clear();
                    node.NodeUploaded = false;
                    mController.saveData(true);

                    Toast.makeText(getActivity(), "Testlog has been reset", Toast.LENGTH_LONG).show();


                } catch (NodeNotFoundError nodeNotFoundError) {
                    nodeNotFoundError.printStackTrace();
                }
            }
        }
    }

    /**
     * A timed-out status request for the awaited node is sent again.
     */
    @Override
    public void ReqExtraTimedOut(int NodeID) {
        if (mTestEnding) {
            if (NodeID == mTestNodeIDs.get(mTestCounter)) {
                nextTestEnding();
            }
        }
    }

    /**
     * The time arrives in seconds and is shown as day, month, two-digit year and time.
     */
    @Override
    public void lastShortTestReceived(int NodeID, long time) {
        Date df = new Date(time * 1000);
        String date = new SimpleDateFormat("dd.MM.yy-HH:mm").format(df);
        Toast.makeText(getActivity(), "Last Short Test: " + date, Toast.LENGTH_LONG).show();
    }

    @Override
    public void lastLongTestReceived(int NodeID, long time) {
        Date df = new Date(time * 1000);
        String date = new SimpleDateFormat("dd.MM.yy-HH:mm").format(df);
        Toast.makeText(getActivity(), "Last Long Test: " + date, Toast.LENGTH_LONG).show();
    }

    /**
     * Cloud events are posted to mHandler, so the icon changes on the handler's thread in the
     * order the events arrive. Idle clears both error latches and hides the icon.
     */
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

    /**
     * Skipped while a download error is latched. The latch is checked again inside the runnable
     * because an error posted earlier, but not yet run when this event arrived, may have been
     * handled in between.
     */
    @Override
    public void cloudStatusDownload() {
        if (!mCloudStatusDownloadErrorDetected) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (mCloudStatusDownloadErrorDetected) return;
                    GlideApp.with(getActivity())
                            .load(R.drawable.cloud_status_down)
                            .into(mTopCloudStatusImage);
                    mTopCloudStatusImage.setVisibility(View.VISIBLE);
                }
            });
        }
    }

    @Override
    public void cloudStatusDownloadError() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mCloudStatusDownloadErrorDetected = true;
                GlideApp.with(getActivity())
                        .load(R.drawable.cloud_status_down_error)
                        .into(mTopCloudStatusImage);
                mTopCloudStatusImage.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Upload counterpart with its own latch.
     */
    @Override
    public void cloudStatusUpload() {
        if (!mCloudStatusUploadErrorDetected) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (mCloudStatusUploadErrorDetected) return;
                    GlideApp.with(getActivity())
                            .load(R.drawable.cloud_status_up)
                            .into(mTopCloudStatusImage);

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
                GlideApp.with(getActivity())
                        .load(R.drawable.cloud_status_up_error)
                        .into(mTopCloudStatusImage);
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

    /**
     * A loaded image triggers a full rebuild of both lists.
     */
    @Override
    public void cloudStatusImageLoaded() {
        updateNodes();
    }

    /**
     * Guest sessions do not save when the images finish.
     */
    @Override
    public void cloudStatusImagesFinished() {
        if (mController.getLoginLevel() != MainActivity.LoginLevel.GUEST) {
            mController.saveData(false);
        }
    }

    /**
     * Outcome of a disassociation. Success stops the retries, deletes the node locally and returns
     * to the previous screen. Failure asks the user: yes deletes the node locally anyway and no
     * keeps it; both close the progress window and return.
     */
    @Override
    public void deviceDisassociated(boolean disassociated) {
        if (disassociated) {
            mHandler.removeCallbacks(disassocTimeOut);
            Toast.makeText(getActivity(), getString(R.string.device_disassociated), Toast.LENGTH_LONG).show();

            mController.deleteNode(mDeletingNodeId);
            loadDeleteProgressWindow(false);
            mMenuActive = mMenuLast;
            updateNodes();
        } else {
            AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());

            alert.setTitle(getString(R.string.node_disassoc_error_title));
            alert.setMessage(getString(R.string.node_disassoc_error_message));

            alert.setNegativeButton(getString(android.R.string.no), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    loadDeleteProgressWindow(false);
                    mMenuActive = mMenuLast;
                    updateNodes();
                    dialog.dismiss();
                }
            });
            alert.setPositiveButton(getString(android.R.string.yes), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    mController.deleteNode(mDeletingNodeId);
                    loadDeleteProgressWindow(false);
                    mMenuActive = mMenuLast;
                    updateNodes();
                    dialog.dismiss();
                }
            });
            alert.show();
        }
    }

    /**
     * The group-editing hooks of the shared adapter interface have no effect on this screen.
     */
    @Override
    public void disassociatedNumber(int id) {

    }

    @Override
    public boolean checkIfGroupEditsContains(int id) {
        return false;
    }

    @Override
    public boolean okClicked(View view, String name, int id) {
        return false;
    }

    @Override
    public void callForGroupUpdate() {

    }

    /**
     * Row toggles on the node list: the second argument carries the node id, as getNodeRunner
     * expects.
     */
    @Override
    public Runnable getRunnerForAdapter(int state, int GroupId, int position) {
        return getNodeRunner(state, GroupId, position);
    }

    /**
     * Result phase: the awaited node's answer marks it true in mTemporaryStatus and refreshes its
     * details if it is open, then the next request goes out.
     */
    @Override
    public void NodestateReceived(int NodeID) {
        if (mTestCounter < mTestNodeIDs.size() && mTestGetting) {
            if (NodeID == mTestNodeIDs.get(mTestCounter)) {

                if (mMenuActive == MENU_NODE && mActiveNode.NodeNetworkAddress == NodeID) {
                    updateDetails();
                }

                mTemporaryStatus.put(NodeID, true);
                mTestCounter++;
                nextTestResult();
            }
        }
    }

    /**
     * A timeout leaves the node at false and moves on, so one silent node cannot stall the result
     * phase.
     */
    @Override
    public void NodestateTimedOut(int NodeID) {
        if (mTestCounter < mTestNodeIDs.size() && mTestGetting) {
            if (NodeID == mTestNodeIDs.get(mTestCounter)) {
                mTestCounter++;
                nextTestResult();
            }
        }
    }

    /**
     * A cancelled request is handled like a timeout: the node stays false and the next request
     * goes out.
     */
    @Override
    public void NodestateCanceled(int NodeID) {
        if (mTestCounter < mTestNodeIDs.size() && mTestGetting) {
            if (NodeID == mTestNodeIDs.get(mTestCounter)) {
                mTestCounter++;
                nextTestResult();
            }
        }
    }
}
