/*
 * Runs a function test on the devices ("nodes") of the controller's active object or active group,
 * using three screens: a node list sorted by state, a progress screen and a result summary.
 * getTestList builds the node set and fillList draws it. startTests sends the test to each node
 * one at a time, with nextTest advanced by the ack and timeout callbacks. finTest then waits on a
 * countdown and polls running nodes until none remain, and getStatus reads back each finished
 * node's nodestate. The ID lists, the counters mTestCounter and mNodeCounter, and
 * mStepActive/mMenuActive are shared by all these callbacks, and the two step fields decide
 * whether a callback advances the run or only refreshes the list.
 */
package lordetro.rpbluetoothcontrol;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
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
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.concurrent.TimeUnit;

/**
 * Implements the three listener interfaces so the controller's back, test and nodestate callbacks
 * reach this fragment; it registers itself in onAttach and again in onResume.
 */
public class TestFragment extends Fragment implements BackListener, TestStatusListener, LightListener {


    /**
     * Steps of one run, held in mStepActive: PRE_TESTS is the idle list, START_TESTS sends tests
     * node by node, WAIT_TESTS counts down while tests run, and GET_TEST_RESULTS reads nodestates.
     * Callbacks compare against these before advancing.
     */
    private static final int STEP_PRE_TESTS = 0;
    private static final int STEP_START_TESTS = 1;
    private static final int STEP_WAIT_TESTS = 2;
    private static final int STEP_GET_TEST_RESULTS = 3;

    /**
     * Both in milliseconds: the 30 s countdown drives the progress bar, and the 95 s limit forces
     * getStatus through testWaitTimeout if nodes are still running.
     */
    private static final int TEST_WAIT_TIME = 30000;
    private static final int TEST_TO_TIME = 95000;

    /**
     * MENU_* tell which of the three screens is shown (list, progress, summary); STATUS_* tell
     * whether the node set comes from the active object or the active group.
     */
    private static final int MENU_LOADING_LIST = 0;
    private static final int MENU_LOADING = 1;
    private static final int MENU_STATUS = 2;
    private static final int STATUS_OBJECT = 0;
    private static final int STATUS_GROUP = 1;


    private int mMenuActive;

    /**
     * Argument keys read once in onCreateView; a missing key reads as false.
     */
    private static final String ACTIVE_OBJECT_TAG = "active_object";
    private static final String ACTIVE_GROUP_TAG = "active_group";
    private static final String USE_TEMPORARY_STATUS = "use_temporary_status";


    /**
     * Copied from the arguments. When mUseTempStatus is set, getTestList rebuilds results from the
     * controller's temporary maps and jumps straight to the summary instead of showing the list.
     */
    private boolean mObjectChosen;
    private boolean mGroupChosen;
    private boolean mUseTempStatus;

    private LinearLayout mTestErrorsDivider;
    private ImageView mTestMainNodesMark;
    private ImageView mTestMainErrorsMark;

    private int mStatusActive;
    private int mStepActive;

    private static final boolean mDebugLog = false;
    private static final String TAG = "test_fragment";

    /**
     * When true, initBottomMenu inflates the plan button stub, and setStatus shows the button only
     * if errors exist and the object has plans.
     */
    private static final boolean USE_BOTTOMBAR_PLAN_BUTTON = true;


    private View mRootView;
    private ActivityController mController;
    private NodeGroup mActiveGroup;
    private RPObject mActiveObject;
    private LinearLayout mTopHelp;

    private TextView mTestTitle;
    private LinearLayout mTestLoadMenu;
    private LinearLayout mTestMainMenu;
    private ProgressBar mTestLoadProgress;
    private TextView mTestLoadProgressTime;
    private TextView mTestLoadProgressText;
    private Button mTestLoadCancel;
    private Button mTestMainMapButton;
    private TextView mTestMainNodes;
    private TextView mTestMainErrors;
    private RecyclerView mTestErrorsList;
    private ProgressBar mTestLoadProgress2;

    private TextView mTestMainDone;
    private ImageView mTestMainDoneMark;
    private ImageView mTestMainDoneMarkRed;
    private ImageView mTestMainNodesMarkRed;
    private ImageView mTestMainErrorsMarkRed;

    private LinearLayout mTestLoadListToDo;
    private LinearLayout mTestLoadListError;
    private LinearLayout mTestLoadListProgress;
    private LinearLayout mTestLoadListTimeout;
    private LinearLayout mTestLoadListDone;
    private LinearLayout mTestLoadListToDoContainer;
    private LinearLayout mTestLoadListErrorContainer;
    private LinearLayout mTestLoadListProgressContainer;
    private LinearLayout mTestLoadListTimeoutContainer;
    private LinearLayout mTestLoadListDoneContainer;

    private Button mTestLoadListStart;
    private Button mTestLoadListCancel;
    private Button mTestLoadListFinish;

    private LinearLayout mTestLoadListMenu;
    private View mBottomPlan;


    /**
     * Built with no looper argument, so it posts to the looper of the thread that creates the
     * fragment; it is used only to post and remove testWaitTimeout.
     */
    private Handler mHandler = new Handler();

    /**
     * The same list instance is handed to the adapter in init; getErrors clears and refills it,
     * and setStatus calls notifyDataSetChanged afterwards.
     */
    private ArrayList<NodeErrorData> mErrorDataList = new ArrayList<>();
    private RecyclerListErrorAdapter mErrorListAdapter;

    private CountDownTimer mCountDownTimer;
    /**
     * Unacknowledged current errors accepted by getErrors; checkUnique compares new errors against
     * it, and setStatus shows its size as the error count.
     */
    private ArrayList<NodeError> mErrorsList = new ArrayList<>();

    /**
     * mAllIDs is the node set under test; mToDoIDs the nodes sent in the current run; mTestFailIDs
     * those that rejected or did not answer the test; mTestProgressIDs those that accepted and are
     * running; mDoneIDs those whose test finished. The callbacks below move IDs between them.
     */
    private ArrayList<Integer> mAllIDs = new ArrayList<>();
    private ArrayList<Integer> mToDoIDs = new ArrayList<>();
    private ArrayList<Integer> mTestFailIDs = new ArrayList<>();
    private ArrayList<Integer> mTestProgressIDs = new ArrayList<>();
    private ArrayList<Integer> mDoneIDs = new ArrayList<>();

    /**
     * mExpectedNodeIDs is the done list whose nodestates are read; found and timed-out record the
     * answers. mIgnoreIDs is toggled by the row checkboxes and lets checkIfFinished treat a node
     * as finished without a test; it is never cleared by getExpectedTestListNodes.
     */
    private ArrayList<Integer> mExpectedNodeIDs = new ArrayList<>();
    private ArrayList<Integer> mFoundNodeIDs = new ArrayList<>();
    private ArrayList<Integer> mTimedOutNodeIDs = new ArrayList<>();
    private ArrayList<Integer> mIgnoreIDs = new ArrayList<>();

    /**
     * Text shown under each node's row, keyed by node ID; an empty string clears the message.
     */
    private LinkedHashMap<Integer, String> mErrorMessages = new LinkedHashMap<>();
    /**
     * mCurrentNode is the node whose nodestate request is outstanding (cancelClick cancels it);
     * mNodeCounter indexes mExpectedNodeIDs and mTestCounter indexes mToDoIDs.
     */
    private int mCurrentNode;
    private int mNodeCounter;
    private int mTestCounter;

    /**
     * Set on the first startTests only; 0 means no run has started, and NodestateReceived then
     * marks nothing done, since it needs NodeLastFunctionTest later than this time.
     */
    private long mStartTime = 0;

    /**
     * Set by getErrors when any matching current error is found; testFinished resets it before
     * each evaluation.
     */
    private boolean mErrorsExist = false;

    /**
     * No arguments are attached here, while onCreateView reads getArguments(), so the caller must
     * set the argument bundle before the fragment is shown.
     */
    public static TestFragment newInstance() {
        TestFragment fragment = new TestFragment();
        return fragment;
    }

    public TestFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment

        if (mRootView == null) {
            // The view is built once and cached, so later onCreateView calls return the same
            // hierarchy with its state, and init runs only once per fragment instance.
            mRootView = inflater.inflate(R.layout.fragment_test, container, false);

            mObjectChosen = getArguments().getBoolean(ACTIVE_OBJECT_TAG);
            mGroupChosen = getArguments().getBoolean(ACTIVE_GROUP_TAG);
            mUseTempStatus = getArguments().getBoolean(USE_TEMPORARY_STATUS,false);


            LinearLayout layout = mRootView.findViewById(R.id.TestMainLayout);

            LinearLayout mTopBar = mRootView.findViewById(R.id.TestTopBar);
            mTopHelp = mTopBar.findViewById(R.id.LogoHelp);
            LinearLayout mTopBack = mTopBar.findViewById(R.id.LogoBack);

            mTestTitle = mRootView.findViewById(R.id.TestFragmentTitle);
            mTestLoadMenu = mRootView.findViewById(R.id.TestLoadMenu);
            mTestMainMenu = mRootView.findViewById(R.id.TestMainMenu);
            mTestLoadProgress = mRootView.findViewById(R.id.TestLoadProgress);
            mTestLoadProgress2 = mRootView.findViewById(R.id.TestLoadProgress2);
            mTestLoadProgressTime = mRootView.findViewById(R.id.TestLoadProgressTime);
            mTestLoadProgressText = mRootView.findViewById(R.id.TestLoadText);
            mTestLoadCancel = mRootView.findViewById(R.id.TestLoadCancel);
            mTestMainNodes = mRootView.findViewById(R.id.TestOverviewNodes);
            mTestMainErrors = mRootView.findViewById(R.id.TestOverviewErrors);
            mTestMainMapButton = mRootView.findViewById(R.id.TestMapButton);
            mTestErrorsDivider = mRootView.findViewById(R.id.TestErrorDivider);
            mTestErrorsList = mRootView.findViewById(R.id.TestErrorList);
            mTestMainNodesMark = mRootView.findViewById(R.id.TestOverviewNodesMark);
            mTestMainErrorsMark = mRootView.findViewById(R.id.TestOverviewErrorsMark);
            mTestMainNodesMarkRed = mRootView.findViewById(R.id.TestOverviewNodesMarkRed);
            mTestMainErrorsMarkRed = mRootView.findViewById(R.id.TestOverviewErrorsMarkRed);

            mTestLoadListToDo = mRootView.findViewById(R.id.TestLoadDelayedToDoList);
            mTestLoadListError = mRootView.findViewById(R.id.TestLoadDelayedErrorList);
            mTestLoadListProgress = mRootView.findViewById(R.id.TestLoadDelayedProgressList);
            mTestLoadListTimeout = mRootView.findViewById(R.id.TestLoadDelayedTimeoutList);
            mTestLoadListDone = mRootView.findViewById(R.id.TestLoadDelayedDoneList);

            mTestLoadListToDoContainer = mRootView.findViewById(R.id.TestLoadDelayedToDoListContainer);
            mTestLoadListErrorContainer = mRootView.findViewById(R.id.TestLoadDelayedErrorListContainer);
            mTestLoadListProgressContainer = mRootView.findViewById(R.id.TestLoadDelayedProgressListContainer);
            mTestLoadListTimeoutContainer = mRootView.findViewById(R.id.TestLoadDelayedTimeoutListContainer);
            mTestLoadListDoneContainer = mRootView.findViewById(R.id.TestLoadDelayedDoneListContainer);

            mTestLoadListStart = mRootView.findViewById(R.id.TestLoadDelayedStart);
            mTestLoadListCancel = mRootView.findViewById(R.id.TestLoadDelayedCancel);
            mTestLoadListFinish = mRootView.findViewById(R.id.TestLoadDelayedFinish);
            mTestLoadListMenu = mRootView.findViewById(R.id.TestLoadListMenu);

            mTestMainDone = mRootView.findViewById(R.id.TestOverviewDone);
            mTestMainDoneMark = mRootView.findViewById(R.id.TestOverviewDoneMark);
            mTestMainDoneMarkRed = mRootView.findViewById(R.id.TestOverviewDoneMarkRed);


            mTopHelp.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    HelpPressed();
                }
            });


            mTopBack.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    BackPressed();
                }
            });

            mTestLoadCancel.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    cancelClick();
                }
            });
            // The map button is hidden for good; the plan button in the bottom bar is the only way
            // to the plan screen.
            mTestMainMapButton.setVisibility(View.GONE);

            // The list screen's Start, Cancel and Finish buttons drive the run; their visibility
            // is set by checkIfFinished.
            mTestLoadListStart.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    startTests();
                }
            });
            mTestLoadListCancel.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    cancelClick();
                }
            });
            mTestLoadListFinish.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    testFinished();
                }
            });
            // init must come after every view is bound above, because it touches them and then
            // fills the list.
            init();
        }
        return mRootView;

    }

    /**
     * The cast throws ClassCastException unless the host activity implements ActivityController;
     * the fragment then registers itself for all three callback kinds.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        mController = (ActivityController) activity;
        mController.setBackListener(this);
        mController.setTestStatusListener(this);
        mController.setLightListener(this);
    }


    @Override
    public void onResume() {
        // Registration is repeated on resume so callbacks come back to this fragment after it
        // returns to the foreground; isAdded skips this when it is no longer attached.
        super.onResume();
        if (isAdded()) {
            mController.setBackListener(this);
            mController.setTestStatusListener(this);
            mController.setLightListener(this);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDetach() {
        // Removing the posted timeout and stopping the countdown keeps either from firing into a
        // detached fragment.
        super.onDetach();
        mHandler.removeCallbacks(testWaitTimeout);
        if (mCountDownTimer != null) {
            mCountDownTimer.cancel();
        }
    }

    @Override
    public boolean BackPressed() {

        // On the list or result screen, back cancels the wait timeout and leaves the fragment.
        // During a run, back drops the pending wait and returns to the list screen.
        if (mMenuActive == MENU_LOADING_LIST) {
            mHandler.removeCallbacks(testWaitTimeout);
            mController.swapBack();
        } else if (mMenuActive == MENU_LOADING) {
            //cancel test
            mHandler.removeCallbacks(testWaitTimeout);
            if (mCountDownTimer != null) {
                mCountDownTimer.cancel();
            }
            // Returning to PRE_TESTS makes late acks and nodestates only refresh the list instead
            // of advancing the run; the ID lists are kept, so results already gathered stay
            // visible.
            mStepActive = STEP_PRE_TESTS;
            mMenuActive = MENU_LOADING_LIST;
            fillList();
            mTestLoadListMenu.setVisibility(View.VISIBLE);
            mTestLoadMenu.setVisibility(View.GONE);
        } else if (mMenuActive == MENU_STATUS) {
            mHandler.removeCallbacks(testWaitTimeout);
            mController.swapBack();
        }

        // Every branch reports the back press as handled.
        return true;
    }

    public void HelpPressed() {
    }

    public void init() {
        // A chosen group wins over a chosen object; if neither flag is set, the check below falls
        // back to STATUS_OBJECT.
        if (mGroupChosen) {
            mStatusActive = STATUS_GROUP;
        } else if (mObjectChosen) {
            mStatusActive = STATUS_OBJECT;
        }
        mTopHelp.setVisibility(View.INVISIBLE);

        // Tints the indeterminate spinner white so it matches the screen colors.
        mTestLoadProgress2.getIndeterminateDrawable().setColorFilter(getResources().getColor(R.color.RP_neoCI_white), PorterDuff.Mode.SRC_IN);
        mTestMainNodesMark.setVisibility(View.INVISIBLE);
        mTestMainErrorsMark.setVisibility(View.INVISIBLE);
        mTestMainNodesMarkRed.setVisibility(View.INVISIBLE);
        mTestMainErrorsMarkRed.setVisibility(View.INVISIBLE);

        initBottomMenu();

        mErrorListAdapter = new RecyclerListErrorAdapter(getActivity(), mErrorDataList);
        mTestErrorsList.setHasFixedSize(true);
        // The controller is the host activity, so it is cast back to Activity to give the layout
        // manager its context.
        LinearLayoutManager mErrorListLayoutManager = new LinearLayoutManager((Activity) mController);
        mTestErrorsList.setLayoutManager(mErrorListLayoutManager);
        mTestErrorsList.setAdapter(mErrorListAdapter);

        // The list screen is the starting screen; getTestList then either fills it or, in
        // temporary-status mode, switches to the summary.
        mMenuActive = MENU_LOADING_LIST;

        if (!mGroupChosen) {
            mStatusActive = STATUS_OBJECT;
        }


        updateTitle();
        getTestList();
    }

    public void initBottomMenu() {
        // The bottom menu is hidden but still wired to open settings if it is shown later.
        LinearLayout mBottomMenu = mRootView.findViewById(R.id.BottomMenu);
        mBottomMenu.setVisibility(View.GONE);

        mBottomMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mController.swapFragment(MainActivity.FragmentID.SETTINGS);
            }
        });

        if (USE_BOTTOMBAR_PLAN_BUTTON) {
            // A ViewStub can be inflated only once, so the inflated view is kept in mBottomPlan
            // and the null check stops a second inflate.
            if (mBottomPlan == null) {
                mBottomPlan = ((ViewStub) mRootView.findViewById(R.id.BottomPlanStub)).inflate();
                mBottomPlan.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        openPlanView();
                    }
                });
                mBottomPlan.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Sets the title for the active screen; all three screens use the same string resource.
     */
    public void updateTitle() {
        switch (mMenuActive) {
            case MENU_LOADING_LIST:
                mTestTitle.setText(getText(R.string.Title_System_Test));
                break;
            case MENU_LOADING:
                mTestTitle.setText(getText(R.string.Title_System_Test));
                break;
            case MENU_STATUS:
                mTestTitle.setText(getText(R.string.Title_System_Test));
                break;
        }
    }

    /**
     * Saves the current results in the controller before switching to the plan screen. tempDone
     * maps every node to whether its test finished, and temp maps each expected node to whether
     * its nodestate answered. For example, all [4,7] and done [7] give {4:false, 7:true}.
     * getTestList reads these maps back when the fragment is opened with USE_TEMPORARY_STATUS.
     */
    public void openPlanView() {
        LinkedHashMap<Integer, Boolean> tempDone = new LinkedHashMap<>();
        for (Integer id : mAllIDs) {
            tempDone.put(id,mDoneIDs.contains(id));
        }
        LinkedHashMap<Integer, Boolean> temp = new LinkedHashMap<>();
        for (Integer id : mExpectedNodeIDs) {
            temp.put(id,mFoundNodeIDs.contains(id));
        }
        mController.setTemporaryDone(tempDone);
        mController.setTemporaryStatus( temp);
        mController.swapFragment(MainActivity.FragmentID.PLAN);
    }


    /**
     * While nodestates are being read, the outstanding request for mCurrentNode is cancelled
     * first; then the back logic decides which screen to return to.
     */
    public void cancelClick() {
        if (mStepActive == STEP_GET_TEST_RESULTS) {
            mController.cancelNodeDownload(mCurrentNode);
        }
        BackPressed();
    }


    /**
     * finished means every node is done or ignored, and allDone means every node is done. The loop
     * stops at the first node that is neither, which clears both flags. Example: all [1,2,3], done
     * [1,2], ignored [3] gives finished true and allDone false, so Finish replaces Cancel while
     * Start stays for node 3. An empty node set counts as finished and all done.
     */
    public void checkIfFinished() {
        boolean finished = true;
        boolean allDone = true;
        for (Integer node_id : mAllIDs) {
            if (!mDoneIDs.contains(node_id) && !mIgnoreIDs.contains(node_id)) {
                finished = false;
                allDone = false;
                break;
            } else {
                if (!mDoneIDs.contains(node_id)) {
                    allDone = false;
                }
            }
        }
        if (finished) {
            mTestLoadListFinish.setVisibility(View.VISIBLE);
            mTestLoadListCancel.setVisibility(View.GONE);
            if (allDone) {
                mTestLoadListStart.setVisibility(View.GONE);
            }
        } else {
            mTestLoadListFinish.setVisibility(View.GONE);
            mTestLoadListCancel.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Clears the run lists and refills mAllIDs from the object's device IDs or the group's nodes,
     * skipping nodes flagged NodeToDelete. Nodes the controller cannot find are logged and left
     * out. mIgnoreIDs, mTestProgressIDs and mErrorMessages are not touched.
     */
    public void getExpectedTestListNodes() {
        mNodeCounter = 0;
        mAllIDs.clear();
        mToDoIDs.clear();
        mDoneIDs.clear();
        mTestFailIDs.clear();

        mExpectedNodeIDs.clear();
        mFoundNodeIDs.clear();
        mTimedOutNodeIDs.clear();

        switch (mStatusActive) {
            case STATUS_OBJECT:
                // mActiveObject is taken in both modes because startTests, getStatus and the
                // status polls need its ObjectNetworkKey.
                mActiveObject = mController.getActiveObject();
                ArrayList<Integer> ids = mController.getObjectDeviceIDs();
                for (Integer id : ids) {
                    try {
                        if (!mController.getDevice(id).NodeToDelete) {
                            mAllIDs.add(id);
                        }
                    } catch (NodeNotFoundError nodeNotFoundError) {
                        nodeNotFoundError.printStackTrace();
                    }
                }
                break;
            case STATUS_GROUP:
                mActiveObject = mController.getActiveObject();
                mActiveGroup = mController.getActiveGroup();
                for (Integer id : mActiveGroup.GroupNodes) {
                    try {
                        if (!mController.getDevice(id).NodeToDelete) {
                            mAllIDs.add(id);
                        }
                    } catch (NodeNotFoundError nodeNotFoundError) {
                        nodeNotFoundError.printStackTrace();
                    }
                }
                break;
        }
    }

    /**
     * In temporary-status mode, nodes marked true in the saved done map become done, and the
     * expected list is rebuilt from them. Each expected node is found if the saved status is true,
     * and timed out if it is false or missing. For example, status {7:true} with expected [7,9]
     * gives found [7] and timed out [9]. The summary is then shown at once.
     */
    public void getTestList() {
        getExpectedTestListNodes();
        if (mUseTempStatus) {
            LinkedHashMap<Integer, Boolean> tempDone = mController.getTemporaryDone();
            for (Integer id : mAllIDs) {
                if (tempDone.containsKey(id) && tempDone.get(id)) {
                    mDoneIDs.add(id);
                }
            }

            getExpectedStatusNodes();
            LinkedHashMap<Integer, Boolean> temp = mController.getTemporaryStatus();
            for (Integer id : mExpectedNodeIDs) {
                if (temp.containsKey(id)) {
                    if (temp.get(id)) {
                        mFoundNodeIDs.add(id);
                    } else {
                        mTimedOutNodeIDs.add(id);
                    }
                } else {
                    mTimedOutNodeIDs.add(id);
                }
            }
            testFinished();
        } else {
            fillList();
        }
    }

    /**
     * Rebuilds all five sections from scratch on each call. Done nodes go to Done if their
     * nodestate answered, otherwise to Timeout; then come failed, running, and finally every
     * remaining node as to-do. Each non-done row has an ignore checkbox that toggles mIgnoreIDs
     * and re-runs checkIfFinished. Empty sections are hidden.
     */
    public void fillList() {
        boolean nodesInListToDo = false;
        boolean nodesInListError = false;
        boolean nodesInListProgress = false;
        boolean nodesInListTimeout = false;
        boolean nodesInListDone = false;

        mTestLoadListToDo.removeAllViews();
        mTestLoadListError.removeAllViews();
        mTestLoadListProgress.removeAllViews();
        mTestLoadListTimeout.removeAllViews();
        mTestLoadListDone.removeAllViews();

        // Needs the fragment attached, because getActivity() supplies the inflater service.
        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        for (Integer node_id : mDoneIDs) {
            try {
                Node node = mController.getDevice(node_id);
                // A done node that also answered its nodestate read is fully confirmed; one that
                // did not lands in the Timeout section with an ignore option.
                if (mFoundNodeIDs.contains(node_id)) {

                    final View nodeView = inflater.inflate(R.layout.row_test_done, null);

                    TextView nameView = nodeView.findViewById(R.id.RowTestDoneName);
                    ImageView view1 = nodeView.findViewById(R.id.RowTestDoneOK);
                    nameView.setText(node.getDisplayName());
                    mTestLoadListDone.addView(nodeView);
                    nodesInListDone = true;

                } else {

                    final View nodeView = inflater.inflate(R.layout.row_test_progress, null);

                    final TextView nameView = nodeView.findViewById(R.id.RowTestProgressName);
                    TextView errorView = nodeView.findViewById(R.id.RowTestProgressError);
                    FrameLayout ignoreView = nodeView.findViewById(R.id.RowTestProgressIgnore);
                    final ImageView ignoreViewMark = nodeView.findViewById(R.id.RowTestProgressIgnoreCheckmark);

                    nameView.setText(node.getDisplayName());

                    if (mErrorMessages.containsKey(node_id)) {
                        errorView.setText(mErrorMessages.get(node_id));
                    } else {
                        errorView.setText("");
                    }

                    if (mIgnoreIDs.contains(node_id)) {
                        ignoreViewMark.setVisibility(View.VISIBLE);
                    } else {
                        ignoreViewMark.setVisibility(View.INVISIBLE);
                    }
                    // The listener captures this row's node_id and mark view, so each checkbox
                    // toggles only its own node; the button states are then recomputed.
                    ignoreView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (!mIgnoreIDs.contains(node_id)) {
                                mIgnoreIDs.add(node_id);
                                ignoreViewMark.setVisibility(View.VISIBLE);
                            } else {
                                // indexOf turns the ID into a position, so the element is removed
                                // by index.
                                mIgnoreIDs.remove(mIgnoreIDs.indexOf(node_id));
                                ignoreViewMark.setVisibility(View.INVISIBLE);
                            }
                            checkIfFinished();
                        }
                    });
                    mTestLoadListTimeout.addView(nodeView);
                    nodesInListTimeout = true;
                }
            } catch (NodeNotFoundError nodeNotFoundError) {
                nodeNotFoundError.printStackTrace();
            }
        }

        for (Integer node_id : mTestFailIDs) {
            try {
                Node node = mController.getDevice(node_id);

                final View nodeView = inflater.inflate(R.layout.row_test_progress, null);

                final TextView nameView = nodeView.findViewById(R.id.RowTestProgressName);
                TextView errorView = nodeView.findViewById(R.id.RowTestProgressError);
                FrameLayout ignoreView = nodeView.findViewById(R.id.RowTestProgressIgnore);
                final ImageView ignoreViewMark = nodeView.findViewById(R.id.RowTestProgressIgnoreCheckmark);

                nameView.setText(node.getDisplayName());

                if (mErrorMessages.containsKey(node_id)) {
                    errorView.setText(mErrorMessages.get(node_id));
                } else {
                    errorView.setText("");
                }

                if (mIgnoreIDs.contains(node_id)) {
                    ignoreViewMark.setVisibility(View.VISIBLE);
                } else {
                    ignoreViewMark.setVisibility(View.INVISIBLE);
                }
                ignoreView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (!mIgnoreIDs.contains(node_id)) {
                            mIgnoreIDs.add(node_id);
                            ignoreViewMark.setVisibility(View.VISIBLE);
                        } else {
                            mIgnoreIDs.remove(mIgnoreIDs.indexOf(node_id));
                            ignoreViewMark.setVisibility(View.INVISIBLE);
                        }
                        checkIfFinished();
                    }
                });
                mTestLoadListError.addView(nodeView);
                nodesInListError = true;
            } catch (NodeNotFoundError nodeNotFoundError) {
                nodeNotFoundError.printStackTrace();
            }
        }


        for (Integer node_id : mTestProgressIDs) {
            try {
                Node node = mController.getDevice(node_id);

                final View nodeView = inflater.inflate(R.layout.row_test_progress, null);

                final TextView nameView = nodeView.findViewById(R.id.RowTestProgressName);
                TextView errorView = nodeView.findViewById(R.id.RowTestProgressError);
                FrameLayout ignoreView = nodeView.findViewById(R.id.RowTestProgressIgnore);
                final ImageView ignoreViewMark = nodeView.findViewById(R.id.RowTestProgressIgnoreCheckmark);

                nameView.setText(node.getDisplayName());

                if (mErrorMessages.containsKey(node_id)) {
                    errorView.setText(mErrorMessages.get(node_id));
                } else {
                    errorView.setText("");
                }

                if (mIgnoreIDs.contains(node_id)) {
                    ignoreViewMark.setVisibility(View.VISIBLE);
                } else {
                    ignoreViewMark.setVisibility(View.INVISIBLE);
                }
                ignoreView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (!mIgnoreIDs.contains(node_id)) {
                            mIgnoreIDs.add(node_id);
                            ignoreViewMark.setVisibility(View.VISIBLE);
                        } else {
                            mIgnoreIDs.remove(mIgnoreIDs.indexOf(node_id));
                            ignoreViewMark.setVisibility(View.INVISIBLE);
                        }
                        checkIfFinished();
                    }
                });
                mTestLoadListProgress.addView(nodeView);
                nodesInListProgress = true;
            } catch (NodeNotFoundError nodeNotFoundError) {
                nodeNotFoundError.printStackTrace();
            }
        }


        // To-do is whatever is left after the done, failed and running lists, so each node appears
        // in exactly one of these four sections.
        for (Integer node_id : mAllIDs) {
            if (!mTestFailIDs.contains(node_id) && !mDoneIDs.contains(node_id) && !mTestProgressIDs.contains(node_id)) {
                try {
                    Node node = mController.getDevice(node_id);

                    final View nodeView = inflater.inflate(R.layout.row_test_progress, null);


                    final TextView nameView = nodeView.findViewById(R.id.RowTestProgressName);
                    TextView errorView = nodeView.findViewById(R.id.RowTestProgressError);
                    FrameLayout ignoreView = nodeView.findViewById(R.id.RowTestProgressIgnore);
                    final ImageView ignoreViewMark = nodeView.findViewById(R.id.RowTestProgressIgnoreCheckmark);

                    nameView.setText(node.getDisplayName());

                    if (mErrorMessages.containsKey(node_id)) {
                        errorView.setText(mErrorMessages.get(node_id));
                    } else {
                        errorView.setText("");
                    }

                    if (mIgnoreIDs.contains(node_id)) {
                        ignoreViewMark.setVisibility(View.VISIBLE);
                    } else {
                        ignoreViewMark.setVisibility(View.INVISIBLE);
                    }
                    ignoreView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (!mIgnoreIDs.contains(node_id)) {
                                mIgnoreIDs.add(node_id);
                                ignoreViewMark.setVisibility(View.VISIBLE);
                            } else {
                                mIgnoreIDs.remove(mIgnoreIDs.indexOf(node_id));
                                ignoreViewMark.setVisibility(View.INVISIBLE);
                            }
                            checkIfFinished();
                        }
                    });
                    mTestLoadListToDo.addView(nodeView);
                    nodesInListToDo = true;
                } catch (NodeNotFoundError nodeNotFoundError) {
                    nodeNotFoundError.printStackTrace();
                }
            }
        }

        if (nodesInListToDo) {
            mTestLoadListToDoContainer.setVisibility(View.VISIBLE);
        } else {
            mTestLoadListToDoContainer.setVisibility(View.GONE);
        }

        if (nodesInListError) {
            mTestLoadListErrorContainer.setVisibility(View.VISIBLE);
        } else {
            mTestLoadListErrorContainer.setVisibility(View.GONE);
        }

        if (nodesInListProgress) {
            mTestLoadListProgressContainer.setVisibility(View.VISIBLE);
        } else {
            mTestLoadListProgressContainer.setVisibility(View.GONE);
        }

        if (nodesInListTimeout) {
            mTestLoadListTimeoutContainer.setVisibility(View.VISIBLE);
        } else {
            mTestLoadListTimeoutContainer.setVisibility(View.GONE);
        }

        if (nodesInListDone) {
            mTestLoadListDoneContainer.setVisibility(View.VISIBLE);
        } else {
            mTestLoadListDoneContainer.setVisibility(View.GONE);
        }
        checkIfFinished();
    }


    public void startTests() {
        // Only the first run sets the start time, so later retries still accept nodes whose test
        // time is after the first start.
        if (mStartTime == 0) {
            mStartTime = mController.getCurrentUnixTime();
        }

        mToDoIDs.clear();
        // Failed nodes are taken again, so Start retries them; done and running nodes are skipped,
        // and the contains check keeps the list free of duplicates.
        for (Integer node_id : mAllIDs) {
            if (!mToDoIDs.contains(node_id) && !mDoneIDs.contains(node_id) && !mTestProgressIDs.contains(node_id)) {
                mToDoIDs.add(node_id);
            }
        }
        mMenuActive = MENU_LOADING;
        mStepActive = STEP_START_TESTS;
        mTestLoadMenu.setVisibility(View.VISIBLE);
        // Progress starts at 1 rather than 0 so the bar is not shown empty before the countdown
        // begins.
        mTestLoadProgress.setProgress(1);
        mTestLoadProgressTime.setText("");
        mTestLoadProgressTime.setVisibility(View.VISIBLE);
        mTestLoadProgress.setVisibility(View.VISIBLE);
        mTestLoadProgress2.setVisibility(View.GONE);
        mTestLoadProgressText.setText(getString(R.string.starting_test));
        mTestCounter = 0;



        // Every to-do node is first passed to setTestParameters with the value 3; nextTest then
        // issues the call with 0 for one node at a time.
        for (Integer temp_id : mToDoIDs) {
            mController.setTestParameters(false, 3, temp_id, mActiveObject.ObjectNetworkKey);
        }

        nextTest();

    }

    /**
     * Sends the test to the node at mTestCounter. shortTestAckReceived or shortTestTimeout moves
     * the counter on and calls back here, so nodes are handled strictly one after another. With an
     * empty to-do list this goes straight to finTest.
     */
    public void nextTest() {
        if (mTestCounter < mToDoIDs.size()) {
            int temp_id = mToDoIDs.get(mTestCounter);
            mController.setTestParameters(false, 0, temp_id, mActiveObject.ObjectNetworkKey);
        } else {
            finTest();
        }
    }

    /**
     * If no node accepted the test there is nothing to wait for, so nodestates are read at once.
     * Otherwise the step becomes WAIT_TESTS, the 95 s hard timeout is posted and a 30 s countdown
     * starts that ticks every second.
     */
    public void finTest() {
        fillList();
        if (mTestProgressIDs.isEmpty()) {
            getStatus();
        } else {
            mTestLoadProgressText.setText(getString(R.string.test_start_result_1));
            mStepActive = STEP_WAIT_TESTS;
            mHandler.postDelayed(testWaitTimeout, TEST_TO_TIME);

            mCountDownTimer = new CountDownTimer(TEST_WAIT_TIME, 1000) {
                @Override
                public void onTick(long millisUntilFinished) {
                    // The remaining time is cut to whole seconds before scaling to percent. For
                    // example, 20400 ms left becomes 20000, and (30000 - 20000) * 100 / 30000
                    // gives 33.
                    long progress = ((TEST_WAIT_TIME - (millisUntilFinished / 1000 * 1000)) * 100) / TEST_WAIT_TIME;

                    mTestLoadProgress.setProgress((int) progress);

                    // Formats the remaining time as mm:ss, each part taken modulo 60; 20400 ms
                    // shows as "00:20".
                    String vv = String.format("%02d:%02d",
                            TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished) % TimeUnit.HOURS.toMinutes(1),
                            TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished) % TimeUnit.MINUTES.toSeconds(1));
                    mTestLoadProgressTime.setText(vv);
                }

                @Override
                public void onFinish() {
                    // When the countdown ends, polling of the running nodes begins.
                    getTestEnding();
                }
            };
            mCountDownTimer.start();
        }
    }

    /**
     * Fires 95 s after finTest unless it was removed, which happens when the running list empties,
     * on back and on detach. It then moves on to reading nodestates even though nodes may still be
     * running, but only while the application is still alive.
     */
    final Runnable testWaitTimeout = new Runnable() {
        @Override
        public void run() {
            if (mController.isApplicationStillLiving()) {
                for (Integer temp_id : mTestProgressIDs) {
                }
                getStatus();
            }
        }
    };

    public void getTestEnding() {
        // Acts only in WAIT_TESTS, so a countdown that ends after back was pressed does nothing.
        // It swaps the timed bar for the spinner and asks the first running node for its status;
        // StatusReceived and ReqExtraTimedOut continue the polling one node at a time.
        if (mStepActive == STEP_WAIT_TESTS) {
            mTestLoadProgressText.setText(getString(R.string.test_running));
            mTestLoadProgressTime.setVisibility(View.GONE);
            mTestLoadProgress.setVisibility(View.GONE);
            mTestLoadProgress2.setVisibility(View.VISIBLE);
            if (!mTestProgressIDs.isEmpty()) {
                Integer node_id = mTestProgressIDs.get(0);
                mController.getStatus(node_id, mActiveObject.ObjectNetworkKey);
            }
        }
    }

    /**
     * The expected nodes are the done nodes, in the same order, with duplicates dropped.
     */
    public void getExpectedStatusNodes() {
        mExpectedNodeIDs.clear();
        for (Integer nodeID : mDoneIDs) {
            if (!mExpectedNodeIDs.contains(nodeID)) {
                mExpectedNodeIDs.add(nodeID);
            }
        }
    }

    /**
     * Enters GET_TEST_RESULTS, hides the plan button and starts the nodestate walk from the first
     * expected node.
     */
    public void getStatus() {
        mStepActive = STEP_GET_TEST_RESULTS;
        mTestLoadProgressText.setText(getString(R.string.list_requests));
        if (mActiveObject != null) {
            if (!mActiveObject.ObjectPlans.isEmpty() && USE_BOTTOMBAR_PLAN_BUTTON) {
                if (mBottomPlan != null) {
                    mBottomPlan.setVisibility(View.GONE);
                }
            } else {
                if (mBottomPlan != null) {
                    mBottomPlan.setVisibility(View.GONE);
                }
            }
        } else {
            if (mBottomPlan != null) {
                mBottomPlan.setVisibility(View.GONE);
            }
        }
        getExpectedStatusNodes();
        mNodeCounter = 0;
        getNextNodeStatus();
    }

    /**
     * Walks mExpectedNodeIDs one request at a time. Nodes already found are skipped by recursing,
     * and ID 0 is treated as timed out without sending a request. Otherwise a request is sent and
     * the walk waits for NodestateReceived or NodestateTimedOut. Example: expected [5,8] with
     * found [5] skips 5 and requests 8. Without a bridge connection it shows a toast and leaves
     * through back.
     */
    public void getNextNodeStatus() {
        if (mController.isBridgeConnected()) {
            if (mNodeCounter < mExpectedNodeIDs.size()) {
                int nextID = mExpectedNodeIDs.get(mNodeCounter);
                if (mFoundNodeIDs.contains(nextID)) {
                    mNodeCounter++;
                    getNextNodeStatus();
                } else if (nextID == 0) {
                    NodestateTimedOut(nextID);
                } else {
                    mController.requestNodestate(nextID, mActiveObject.ObjectNetworkKey);
                    mCurrentNode = nextID;
                }
            } else {
                nodeStatusFinished();
            }
        } else {
            Toast.makeText(getActivity(), getString(R.string.bridge_error), Toast.LENGTH_LONG).show();
            BackPressed();
        }
    }

    /**
     * Returns to the list with the updated sections, unless the summary screen is already active.
     */
    public void nodeStatusFinished() {
        if (mMenuActive != MENU_STATUS) {
            fillList();
            mStepActive = STEP_PRE_TESTS;
            mMenuActive = MENU_LOADING_LIST;
            mTestLoadMenu.setVisibility(View.GONE);
            mTestLoadListMenu.setVisibility(View.VISIBLE);
        }
    }

    /**
     * getErrors must run before setStatus, because setStatus reads mErrorsList and mErrorsExist.
     * The controller then records a status for the object or group, and the summary screen
     * replaces both other screens.
     */
    public void testFinished() {
        mErrorsExist = false;
        getErrors();
        setStatus();

        switch (mStatusActive) {
            case STATUS_OBJECT:
                mController.createStatus(mActiveObject.ObjectID, false, false);
                break;
            case STATUS_GROUP:
                mController.createStatusGroup(mActiveGroup.GroupID, false, false);
                break;
        }

        mTestLoadListMenu.setVisibility(View.GONE);
        mTestLoadMenu.setVisibility(View.GONE);
        mTestMainMenu.setVisibility(View.VISIBLE);

        mMenuActive = MENU_STATUS;
        updateTitle();
    }

    /**
     * Keeps only current errors of expected nodes that are not duplicates by node and code, and
     * groups them into one NodeErrorData per node for the list. Only unacknowledged errors go into
     * mErrorsList, so the duplicate check compares only against those. Example: two unacknowledged
     * errors with node 7 and code 2 keep only the first.
     */
    public void getErrors() {
        ArrayList<NodeError> errors = new ArrayList<>();
        mErrorDataList.clear();
        mErrorsList.clear();
        errors.addAll(mController.gatherErrors(false));
        for (NodeError error : errors) {
            if (mExpectedNodeIDs.contains(error.nodeID) && checkUnique(error) && error.errorCurrent) {
                mErrorsExist = true;
                boolean existing = false;
                for (NodeErrorData ned : mErrorDataList) {
                    if (ned.nodeID == error.nodeID) {
                        ned.errors.add(error);
                        existing = true;
                        break;
                    }
                }
                if (existing == false) {
                    try {
                        NodeErrorData ned = new NodeErrorData(mController.getDevice(error.nodeID));
                        ned.errors.add(error);
                        mErrorDataList.add(ned);
                    } catch (NodeNotFoundError nodeNotFoundError) {
                        nodeNotFoundError.printStackTrace();
                    }
                }
                if (!error.errorAcknowledged) {
                    mErrorsList.add(error);
                }

            }
        }
    }

    /**
     * Returns false as soon as mErrorsList holds an error with the same node ID and error code.
     */
    public boolean checkUnique(NodeError error) {
        boolean unique = true;
        for (NodeError compare : mErrorsList) {
            if (compare.nodeID == error.nodeID) {
                if (compare.errorCode == error.errorCode) {
                    unique = false;
                    break;
                }
            }
        }
        return unique;
    }

    public void setStatus() {
        // A count of exactly 1 picks the singular string; for example, done 2 of all 3 uses the
        // plural form.
        if (mAllIDs.size() == 1) {
            mTestMainDone.setText(getString(R.string.test_status_node_done, mDoneIDs.size(), mAllIDs.size()));
        } else {
            mTestMainDone.setText(getString(R.string.test_status_nodes_done, mDoneIDs.size(), mAllIDs.size()));
        }

        if (mExpectedNodeIDs.size() == 1) {
            mTestMainNodes.setText(getString(R.string.test_status_node_result, mFoundNodeIDs.size(), mExpectedNodeIDs.size()));
        } else {
            mTestMainNodes.setText(getString(R.string.test_status_nodes_result, mFoundNodeIDs.size(), mExpectedNodeIDs.size()));
        }

        if (mErrorsList.size() == 1) {
            mTestMainErrors.setText(getString(R.string.test_status_error, mErrorsList.size()));
        } else {
            mTestMainErrors.setText(getString(R.string.test_status_errors, mErrorsList.size()));
        }

        // Each mark is green when the two counts are equal and red otherwise; two empty lists
        // compare equal and show green.
        if (mDoneIDs.size() == mAllIDs.size()) {
            mTestMainDoneMark.setVisibility(View.VISIBLE);
            mTestMainDoneMarkRed.setVisibility(View.INVISIBLE);
        } else {
            mTestMainDoneMark.setVisibility(View.INVISIBLE);
            mTestMainDoneMarkRed.setVisibility(View.VISIBLE);
        }

        if (mFoundNodeIDs.size() == mExpectedNodeIDs.size()) {
            mTestMainNodesMark.setVisibility(View.VISIBLE);
            mTestMainNodesMarkRed.setVisibility(View.INVISIBLE);
        } else {
            mTestMainNodesMark.setVisibility(View.INVISIBLE);
            mTestMainNodesMarkRed.setVisibility(View.VISIBLE);
        }

        // The red mark and the error list follow mErrorsExist, which also counts acknowledged
        // errors, while the number shown counts only unacknowledged ones. The plan button appears
        // only with errors and a non-empty plan list, and this reads mActiveObject directly.
        if (mErrorsExist) {
            mTestMainErrorsMark.setVisibility(View.INVISIBLE);
            mTestMainErrorsMarkRed.setVisibility(View.VISIBLE);
            if (USE_BOTTOMBAR_PLAN_BUTTON) {
                if (!mActiveObject.ObjectPlans.isEmpty()) {
                    if (mBottomPlan != null) {
                        mBottomPlan.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (mBottomPlan != null) {
                        mBottomPlan.setVisibility(View.GONE);
                    }
                }
            }
            mTestErrorsDivider.setVisibility(View.VISIBLE);
            mTestErrorsList.setVisibility(View.VISIBLE);
        } else {
            mTestMainErrorsMark.setVisibility(View.VISIBLE);
            mTestMainErrorsMarkRed.setVisibility(View.INVISIBLE);
            if (USE_BOTTOMBAR_PLAN_BUTTON && mBottomPlan != null) {
                mBottomPlan.setVisibility(View.GONE);
            }
            mTestErrorsDivider.setVisibility(View.GONE);
            mTestErrorsList.setVisibility(View.GONE);
        }
        mErrorListAdapter.notifyDataSetChanged();

    }

    @Override
    public void NodestateReceived(int NodeID) {
        // A node that is not yet done becomes done only if its last function test is later than
        // mStartTime, so an answer from before this session's run does not count. Example: start
        // 1000 and test time 1005 mark it done and remove it from the running and failed lists.
        if (!mDoneIDs.contains(NodeID)) {
            try {
                Node node = mController.getDevice(NodeID);
                if (mStartTime > 0) {
                    if (node.NodeLastFunctionTest > mStartTime) {
                        mDoneIDs.add(NodeID);
                        if (mTestProgressIDs.contains(NodeID)) {
                            mTestProgressIDs.remove(mTestProgressIDs.indexOf(NodeID));
                        }
                        if (mTestFailIDs.contains(NodeID)) {
                            mTestFailIDs.remove(mTestFailIDs.indexOf(NodeID));
                        }
                    }
                }
            } catch (NodeNotFoundError nodeNotFoundError) {
                nodeNotFoundError.printStackTrace();
            }
        }

        // A done node that answers is recorded as found and its timeout and message are cleared.
        // The walk advances only when the answer is for the node at the current index, so stray
        // answers do not skip a node.
        if (mDoneIDs.contains(NodeID)) {
            if (mTimedOutNodeIDs.contains(NodeID)) {
                mTimedOutNodeIDs.remove(mTimedOutNodeIDs.indexOf(NodeID));
            }
            mErrorMessages.put(NodeID, "");
            if (!mFoundNodeIDs.contains(NodeID)) {
                mFoundNodeIDs.add(NodeID);
            }
            if (mNodeCounter < mExpectedNodeIDs.size()) {
                if (NodeID == mExpectedNodeIDs.get(mNodeCounter)) {
                    mNodeCounter++;
                    getNextNodeStatus();
                }
            }
        }

        // Once the last running node is done during the wait, the hard timeout is dropped and the
        // nodestate walk starts early.
        if (mTestProgressIDs.isEmpty() && mStepActive == STEP_WAIT_TESTS) {
            mHandler.removeCallbacks(testWaitTimeout);
            getStatus();
        }

        // While idle on the list screen, each answer just redraws the sections.
        if (mStepActive == STEP_PRE_TESTS) {
            fillList();
        }
    }

    @Override
    public void NodestateTimedOut(int NodeID) {
        // Records the timeout, reports it to the controller as error code 1 stamped with the
        // current time, and moves the walk to the next node.
        mTimedOutNodeIDs.add(NodeID);
        mController.detectedError(NodeID, 1, mController.getCurrentUnixTime(), false, false);
        mNodeCounter++;
        getNextNodeStatus();

        if (mStepActive == STEP_PRE_TESTS) {
            fillList();
        }
    }

    @Override
    public void NodestateCanceled(int NodeID) {
        // A cancelled nodestate request ends the run the same way the back button does.
        BackPressed();
    }


    //Test Status
    @Override
    public void lightAckReceived(int NodeID) {

    }

    @Override
    public void shortTestAckReceived(int NodeID, boolean success, boolean longTest, boolean lightNotReady) {
        // Only nodes in the current to-do list that are not already running are handled, so
        // repeated acks are ignored.
        if (mToDoIDs.contains(NodeID)) {
            if (!mTestProgressIDs.contains(NodeID)) {
                boolean expectedNode;
                // Checks that the ack is for the node nextTest is waiting on; the size check
                // guards the get once the counter has passed the end.
                if (mTestCounter < mToDoIDs.size() && NodeID == mToDoIDs.get(mTestCounter)) {
                    expectedNode = true;
                } else {
                    expectedNode = false;
                }

                if (success == true) {
                    mTestProgressIDs.add(NodeID);
                    mErrorMessages.put(NodeID, "");

                    if (mTestFailIDs.contains(NodeID)) {
                        // NodeID is an int, so boxing it selects remove(Object) and removes the ID
                        // rather than the element at that index.
                        mTestFailIDs.remove(Integer.valueOf(NodeID));
                    }

                } else {
                    // A refused test is a failure whose message depends on longTest; lightNotReady
                    // is not consulted here.
                    if (longTest) {
                        if (!mTestFailIDs.contains(NodeID)) {
                            mTestFailIDs.add(NodeID);
                        }
                        mErrorMessages.put(NodeID, getString(R.string.error_running));
                    } else {
                        if (!mTestFailIDs.contains(NodeID)) {
                            mTestFailIDs.add(NodeID);
                        }
                        //lightNotReady error:
                        mErrorMessages.put(NodeID, getString(R.string.error_notready));
                    }
                }

                // Only the awaited node's ack advances the sequence, and only while tests are
                // being sent; late acks update the lists and, on the idle list screen, redraw it.
                if (expectedNode && mStepActive == STEP_START_TESTS) {
                    mTestCounter++;
                    nextTest();
                } else if (mStepActive == STEP_PRE_TESTS) {
                    fillList();
                }
            }
        }
    }

    /**
     * Long-test callbacks take no part in this screen's flow; only the short-test path drives it.
     */
    @Override
    public void longTestAckReceived(int NodeID, boolean success, boolean longTest, boolean lightNotReady, boolean lightNotReadyBecauseCharge) {
    }

    @Override
    public void shortTestTimeout(int NodeID) {
        // Only a timeout for the node currently awaited counts: it is marked failed with a timeout
        // message and the next node is sent.
        if (mStepActive == STEP_START_TESTS) {
            if (NodeID == mToDoIDs.get(mTestCounter)) {
                if (!mTestFailIDs.contains(NodeID)) {
                    mTestFailIDs.add(NodeID);
                }
                mErrorMessages.put(NodeID, getString(R.string.error_timeout));
                mTestCounter++;
                nextTest();
            }
        }
    }

    @Override
    public void longTestTimeout(int NodeID) {
    }

    @Override
    public void shortTestFinished(int NodeID) {
        // A finishing node moves from running to done. A node of this set that was not running,
        // such as one marked failed, is also taken as done and removed from the failed list.
        if (mTestProgressIDs.contains(NodeID)) {
            if (!mDoneIDs.contains(NodeID)) {
                mDoneIDs.add(NodeID);
            }
            mTestProgressIDs.remove(mTestProgressIDs.indexOf(NodeID));
            mErrorMessages.put(NodeID, "");
        } else {
            if (mAllIDs.contains(NodeID)) {
                if (!mDoneIDs.contains(NodeID)) {
                    mDoneIDs.add(NodeID);
                }
                if (mTestFailIDs.contains(NodeID)) {
                    mTestFailIDs.remove(mTestFailIDs.indexOf(NodeID));
                }
                mErrorMessages.put(NodeID, "");
            }
        }

        // This check runs in every step, so a finish message that empties the running list always
        // cancels the hard timeout and starts the nodestate walk.
        if (mTestProgressIDs.isEmpty()) {
            mHandler.removeCallbacks(testWaitTimeout);
            getStatus();
        }

        if (mStepActive == STEP_PRE_TESTS) {
            fillList();
        }
    }

    @Override
    public void longTestFinished(int NodeID) {
    }

    @Override
    public void dataUpdated(int NodeID, int Type) {
    }


    @Override
    public void StatusReceived(int NodeID, int request, boolean testRunning, boolean testLong) {
        // A running node that reports its test is no longer running counts as done.
        if (mTestProgressIDs.contains(NodeID) && !testRunning) {
            if (!mDoneIDs.contains(NodeID)) {
                mDoneIDs.add(NodeID);
            }
            mTestProgressIDs.remove(mTestProgressIDs.indexOf(NodeID));
            mErrorMessages.put(NodeID, "");
        }

        // With nothing left running, the walk starts. Otherwise, during the wait, the next status
        // poll goes to the first node still running, so only one poll is outstanding at a time.
        if (mTestProgressIDs.isEmpty()) {
            mHandler.removeCallbacks(testWaitTimeout);
            getStatus();
        } else {
            if (mStepActive == STEP_WAIT_TESTS) {
                Integer node_id = mTestProgressIDs.get(0);
                mController.getStatus(node_id, mActiveObject.ObjectNetworkKey);
            }
        }
    }

    @Override
    public void ReqExtraTimedOut(int NodeID) {
        // A status poll that timed out is retried on the first running node, which is the same
        // node if it is still running.
        if (mStepActive == STEP_WAIT_TESTS) {
            if (!mTestProgressIDs.isEmpty()) {
                Integer node_id = mTestProgressIDs.get(0);
                mController.getStatus(node_id, mActiveObject.ObjectNetworkKey);
            }
        }
    }


    /**
     * Last-test reports are not used by this screen.
     */
    @Override
    public void lastShortTestReceived(int nodeID, long testTime) {

    }

    @Override
    public void lastLongTestReceived(int nodeID, long testTime) {

    }


}
