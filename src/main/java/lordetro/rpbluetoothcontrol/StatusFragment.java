package lordetro.rpbluetoothcontrol;

import android.app.Activity;
import android.app.Fragment;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.LinkedHashMap;

/**
 * Shows how many expected nodes of the active object, group or node answered and lists their
 * current errors. Acts as back and test-status listener for the controller.
 */
public class StatusFragment extends Fragment implements BackListener, TestStatusListener 
{

	private static final String TAG = "status_fragment";
	private static final boolean mDebugLog = false;
	
	private static final String ACTIVE_OBJECT_TAG = "active_object";
	private static final String ACTIVE_GROUP_TAG = "active_group";
	private static final String ACTIVE_NODE_TAG = "active_node";
	private static final String USE_TEMPORARY_STATUS = "use_temporary_status";
	
	private ActivityController mController;
	private View mRootView;
	private Handler mHandler = new Handler();

	// gui
	private TextView mStatusTitle;
	private LinearLayout mStatusLoadMenu;
	private LinearLayout mStatusMainMenu;
	private ProgressBar mStatusLoadProgress;
	private TextView mStatusMainNodes;
	private TextView mStatusMainErrors;
	private Button mStatusMainMapButton;
	private LinearLayout mStatusErrorsDivider;
	private RecyclerView mStatusErrorsList;
	private ImageView mStatusMainNodesMark;
	private ImageView mStatusMainErrorsMark;
	private ImageView mStatusMainNodesMarkRed;
	private ImageView mStatusMainErrorsMarkRed;
	private RecyclerListErrorAdapter mErrorListAdapter;

	// data
	private ArrayList<NodeErrorData> mErrorDataList = new ArrayList<NodeErrorData>();
	private ArrayList<NodeError> mErrorsList = new ArrayList<NodeError>();
	private ArrayList<Integer> mExpectedNodeIDs = new ArrayList<Integer>();
	private ArrayList<Integer> mFoundNodeIDs = new ArrayList<Integer>();
	private ArrayList<Integer> mTimedOutNodeIDs = new ArrayList<Integer>();	

	// variables
	private boolean mErrorsExist = false;
	private int mNodeCounter;
	
	// status requests
	private static final int STATUS_OBJECT = 0;
	private static final int STATUS_GROUP = 1;
	private static final int STATUS_NODE = 2;	
	private static final int MENU_LOADING = 0;
	private static final int MENU_STATUS = 1;
	
	// active object
	private int mMenuActive;
	private boolean mObjectChosen;
	private boolean mGroupChosen;
	private boolean mNodeChosen;	
	private boolean mUseTempStatus;
	private int mStatusActive;
	private int mCurrentNode;
	private RPObject mActiveObject;
	private NodeGroup mActiveGroup;
	private Node mActiveNode;
	
	// bottom
	private View mBottomAdd;
	private View mBottomTest;
	private View mBottomPlan;
	private static final boolean USE_BOTTOMBAR_PLAN_BUTTON = true;
	

	
	// fragment factory
	public static StatusFragment newInstance() 
	{
		StatusFragment dummy = new StatusFragment();
		return dummy;
	}

	
	// fragment constructor
	public StatusFragment() 
	{
		// empty
	}
	
	
	// fragment create
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);	
	}
	
	
	// fragment view create
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
		// The root view is kept across view re-creation, so the arguments are read and init runs
		// only on the first inflate. Coming back to this fragment shows the last results instead
		// of starting a new check.
		if (mRootView == null) 
		{
			mRootView = inflater.inflate(R.layout.fragment_status, container, false);

			// Arguments must be set by the caller before the view is created. newInstance sets
			// none, and getArguments() then returns null.
			mObjectChosen = getArguments().getBoolean(ACTIVE_OBJECT_TAG);
			mGroupChosen = getArguments().getBoolean(ACTIVE_GROUP_TAG);
			mNodeChosen = getArguments().getBoolean(ACTIVE_NODE_TAG);
			mUseTempStatus = getArguments().getBoolean(USE_TEMPORARY_STATUS);
			
			// top bar
			LinearLayout layout = (LinearLayout)mRootView.findViewById(R.id.StatusMainLayout);
			LinearLayout mTopBar = (LinearLayout)mRootView.findViewById(R.id.StatusTopBar);
			LinearLayout mTopHelp = (LinearLayout)mTopBar.findViewById(R.id.LogoHelp);
			LinearLayout mTopBack = (LinearLayout)mTopBar.findViewById(R.id.LogoBack);
			mStatusTitle = (TextView)mRootView.findViewById(R.id.StatusFragmentTitle);
			
			// load menu
			mStatusLoadMenu = (LinearLayout)mRootView.findViewById(R.id.StatusLoadMenu);
			mStatusMainMenu = (LinearLayout)mRootView.findViewById(R.id.StatusMainMenu);
			mStatusLoadProgress = (ProgressBar)mRootView.findViewById(R.id.StatusLoadProgress);
			TextView mStatusLoadText = (TextView)mRootView.findViewById(R.id.StatusLoadText);
			Button mStatusLoadCancel = (Button)mRootView.findViewById(R.id.StatusLoadCancel);
			
			// main menu
			mStatusMainNodes = (TextView)mRootView.findViewById(R.id.StatusOverviewNodes);
			mStatusMainErrors = (TextView)mRootView.findViewById(R.id.StatusOverviewErrors);
			mStatusMainMapButton = (Button)mRootView.findViewById(R.id.StatusMapButton);
			
			mStatusErrorsDivider = (LinearLayout)mRootView.findViewById(R.id.StatusErrorDivider);
			mStatusErrorsList = (RecyclerView)mRootView.findViewById(R.id.StatusErrorList);
			
			mStatusMainNodesMark = (ImageView)mRootView.findViewById(R.id.StatusOverviewNodesMark);
			mStatusMainErrorsMark = (ImageView)mRootView.findViewById(R.id.StatusOverviewErrorsMark);
			mStatusMainNodesMarkRed = (ImageView)mRootView.findViewById(R.id.StatusOverviewNodesMarkRed);
			mStatusMainErrorsMarkRed = (ImageView)mRootView.findViewById(R.id.StatusOverviewErrorsMarkRed);		
			
			mTopHelp.setOnClickListener(new View.OnClickListener() 
            {
	            @Override
	            public void onClick(View view) 
	            {
	            	// With results on screen, they are handed over so the next status view can
	            	// reuse them. While still loading, the flag is cleared so the next status view
	            	// runs a full check.
	            	if(mMenuActive == MENU_STATUS)
	            	{
	            		// Insertion order follows mExpectedNodeIDs, and the value is true when the
	            		// node answered. For example, expected [3, 7] with found [7] gives
	            		// {3=false, 7=true}.
	            		LinkedHashMap<Integer,Boolean> temp = new LinkedHashMap<Integer,Boolean>();
	            		for(Integer id : mExpectedNodeIDs)
	            		{
	            			temp.put(id, mFoundNodeIDs.contains(id));
	            		}
	            		mController.setTemporaryStatus(temp);
	            		mController.setUseTemporaryStatus(true);
	            	} else {
	            		mController.setUseTemporaryStatus(false);
	            	}
	            	
	            	mController.swapFragment(MainActivity.FragmentID.SETTINGS);

	            }
	        });
			
			mTopBack.setOnClickListener(new View.OnClickListener() 
	        {
	            @Override
	            public void onClick(View view) 
	            {
	            	BackPressed();
	            }
	        });
			
			mStatusLoadCancel.setOnClickListener(new View.OnClickListener() 
	        {
	            @Override
	            public void onClick(View view) 
	            {
	            	LoadCancel();
	            }
	        });
			

			
			// map button link
			mStatusMainMapButton.setVisibility(View.GONE);
			
			// init menu
			init();
			
        }
        return mRootView;
	}

	
	// fragment attach
	@Override
	public void onAttach(Activity activity) 
	{
		super.onAttach(activity);
		// The hosting activity must implement ActivityController, otherwise this cast throws
		// ClassCastException.
		mController = (ActivityController) activity;
		mController.setBackListener(this);
		mController.setTestStatusListener(this);
	}
	
	
	// fragment resume
	@Override
	public void onResume()
	{
		super.onResume();
		if (isAdded())
		{
			// Registered again on every resume, not only on attach, so callbacks reach this
			// fragment whenever it is in front.
			mController.setBackListener(this);
			mController.setTestStatusListener(this);
		}
	}
	
	
	// fragment stop
	@Override
	public void onStop() 
	{
		super.onStop();
	}
	
	
	// fragment detach
	@Override
	public void onDetach() 
	{
		super.onDetach();
	}
	
	
	// react to hardware back keypress
	@Override
	public boolean BackPressed()
	{
		// Both states leave the screen the same way; true is always returned, so the back press is
		// consumed.
		if(mMenuActive == MENU_LOADING)
		{
			// back to previous device view
			mController.swapBack();
		}
		else if(mMenuActive == MENU_STATUS)
		{
			// back to previous device view
			mController.swapBack();
		}
		
		return true;
	}
	
	
	// react to hardware help keypress
	public void HelpPressed()
	{
		
	}
	

	// init gui
	public void init() 
	{
    	// determine active object
    	if(mNodeChosen) { mStatusActive = STATUS_NODE; }
    	else if(mGroupChosen) { mStatusActive = STATUS_GROUP; }
    	else if(mObjectChosen) { mStatusActive = STATUS_OBJECT; }
    	
    	// init overview info
    	mStatusMainNodesMark.setVisibility(View.INVISIBLE);
		mStatusMainErrorsMark.setVisibility(View.INVISIBLE);
		mStatusMainNodesMarkRed.setVisibility(View.INVISIBLE);
		mStatusMainErrorsMarkRed.setVisibility(View.INVISIBLE);
		mStatusLoadProgress.getIndeterminateDrawable().setColorFilter(getResources().getColor(R.color.RP_neoCI_blue_dark), PorterDuff.Mode.SRC_IN);
		
		// init bottom menu buttons
		initBottomMenu();
        
        // setup recycler view and adapter
        mErrorListAdapter = new RecyclerListErrorAdapter(getActivity(), mErrorDataList);
        // The list's size does not depend on its content, so adapter changes need no new layout
        // pass of the parent.
        mStatusErrorsList.setHasFixedSize(true);
        LinearLayoutManager mErrorListLayoutManager = new LinearLayoutManager((Activity)mController);
        mStatusErrorsList.setLayoutManager(mErrorListLayoutManager);
        // setStatus calls notifyDataSetChanged after getErrors refills mErrorDataList.
        mStatusErrorsList.setAdapter(mErrorListAdapter);

        // starting menu
        mMenuActive = MENU_LOADING;
        // getStatus runs right away, so with a temporary status the results are shown before the
        // view is returned.
        updateTitle();
        
        // begin status check
        getStatus();
	}
	
	
	// update bottom menu gui
	public void initBottomMenu()
	{
		LinearLayout mBottomMenu = (LinearLayout)mRootView.findViewById(R.id.BottomMenu);
		// no bottom menu buttons for this fragment
		mBottomMenu.setOnClickListener(new View.OnClickListener() 
        {
            @Override
            public void onClick(View view) 
            {
            	HelpPressed();
            }
        });
		mBottomMenu.setVisibility(View.GONE);
		
		if(USE_BOTTOMBAR_PLAN_BUTTON)
		{
			// plan button
			if (mBottomPlan == null)
			{
				// A ViewStub can be inflated only once and leaves the hierarchy afterwards, so the
				// inflated view is kept and the stub is never looked up again.
				mBottomPlan = ((ViewStub)mRootView.findViewById(R.id.BottomPlanStub)).inflate();
				mBottomPlan.setOnClickListener(new View.OnClickListener() 
	            {
		            @Override
		            public void onClick(View view) 
		            {
		            	openPlanView();
		            }
		        });
				mBottomPlan.setVisibility(View.GONE);
			}
		}
    }


	// update header
	public void updateTitle()
	{
		switch(mMenuActive)
		{
			case MENU_LOADING:
				mStatusTitle.setText(getText(R.string.test_status));
				break;
			case MENU_STATUS:
				mStatusTitle.setText(getText(R.string.test_status));
				break;
			default:
				break;
		}
	}
	
	
	// cancel loading
	public void LoadCancel()
	{
		// mCurrentNode is the node whose request is outstanding.
		mController.cancelNodeDownload(mCurrentNode);
	}
	
	
	// open plan view
	public void openPlanView()
	{
		// Same map as the help button, but useTemporaryStatus is left unchanged.
		LinkedHashMap<Integer,Boolean> temp = new LinkedHashMap<Integer,Boolean>();
		for(Integer id : mExpectedNodeIDs)
		{
			temp.put(id, mFoundNodeIDs.contains(id));
		}
		mController.setTemporaryStatus(temp);
		mController.swapFragment(MainActivity.FragmentID.PLAN);
	}
	
	
	// determine expected nodes
	public void getExpectedNodes()
	{
		mExpectedNodeIDs.clear();
		
		// init picks node over group over object. With no flag set, mStatusActive keeps its
		// default 0, STATUS_OBJECT. mActiveObject must be set here, because getStatus dereferences
		// it next.
		switch(mStatusActive)
		{
			case STATUS_OBJECT:
				// add all nodes of active object
				mActiveObject = mController.getActiveObject();
				for(Integer id : mController.getObjectDeviceIDs())
				{
					try 
					{
						// Nodes marked for deletion are not expected. IDs the controller cannot
						// find are skipped and only logged.
						if(!mController.getDevice(id).NodeToDelete) { mExpectedNodeIDs.add(id); }
					} catch (NodeNotFoundError e) {e.printStackTrace();}
				}
				break;
			case STATUS_GROUP:
				// add all nodes of active group
				mActiveObject = mController.getActiveObject();
				mActiveGroup = mController.getActiveGroup();
				for(Integer id : mActiveGroup.GroupNodes)
				{
					try 
					{
						if(!mController.getDevice(id).NodeToDelete) { mExpectedNodeIDs.add(id); }
					} catch (NodeNotFoundError e) {e.printStackTrace();}
				}
				break;
			case STATUS_NODE:
				// add active node
				mActiveObject = mController.getActiveObject();
				mActiveGroup = mController.getActiveGroup();
				try 
				{
					mActiveNode = mController.getActiveNode();
					// A single chosen node is expected even if it is marked for deletion.
					mExpectedNodeIDs.add(mActiveNode.NodeNetworkAddress);
				} catch (NodeNotFoundError e) {e.printStackTrace();}
				break;
			default:
				break;
		}

	}
	
	
	// determine network status of given nodes
	public void getStatus()
	{
    	// update expected nodes
    	getExpectedNodes();
    	
    	// update bottom plan button
    	if(mActiveObject.ObjectPlans.isEmpty())
		{
			if(USE_BOTTOMBAR_PLAN_BUTTON)
			{
				if (mBottomPlan != null) { mBottomPlan.setVisibility(View.GONE); }
			}
			else
			{
				// view disabled map button
			}
		}
    	else
    	{
    		// update bottom plan button
    		if(USE_BOTTOMBAR_PLAN_BUTTON)
    		{
    			// Hidden in both cases; setStatus decides visibility once the results are known.
    			if (mBottomPlan != null) { mBottomPlan.setVisibility(View.GONE); }
    		}
    		else
    		{
    			// view enabled map button
    		}
    	}
		
    	// clear previous results
		mFoundNodeIDs.clear();
		mTimedOutNodeIDs.clear();

		// check temporary status check
    	if(mUseTempStatus)
    	{
    		// Nodes missing from the stored map count as timed out. For example, expected [3, 7,
    		// 9] with map {3=true, 7=false} gives found [3] and timed out [7, 9]. No request is
    		// sent and no error is recorded on this path.
    		LinkedHashMap<Integer,Boolean> temp = mController.getTemporaryStatus();
    		for(Integer id : mExpectedNodeIDs)
    		{
    			if(temp.containsKey(id))
    			{
    				if(temp.get(id)) { mFoundNodeIDs.add(id); } else { mTimedOutNodeIDs.add(id); }
    			}
    			else
    			{
    				mTimedOutNodeIDs.add(id);
    			}
    		}
    		nodeStatusFinished();
    	}
    	else
    	{
    		// perform status check
    		mNodeCounter = 0;
    		// Nodes are polled one at a time. mNodeCounter indexes mExpectedNodeIDs, and each
    		// received or timed-out callback advances it and requests the next node.
    		getNextNodeStatus();
    	}
	}
	
	
	// request status from next node
	public void getNextNodeStatus()
	{
    	// check connection to bridge
		if(mController.isBridgeConnected()) 
		{
			// check if list is complete
			if(mNodeCounter < mExpectedNodeIDs.size())
			{
				int nextID = mExpectedNodeIDs.get(mNodeCounter);
				// Address 0 is never requested and counts as timed out at once. mCurrentNode is
				// set first because NodestateTimedOut ignores any ID other than the current one.
				if(nextID == 0)
				{
					// invalid ID
					mCurrentNode = nextID;
					NodestateTimedOut(nextID);
				}
				else
				{
					// request node status
					mController.requestNodestate(nextID, mActiveObject.ObjectNetworkKey);
					mCurrentNode = nextID;
				}
			}
			else
			{
				// status check has ended
				nodeStatusFinished();
			}
		}
		else 
		{
			// no connection to bridge
			Toast.makeText(getActivity(), getString(R.string.bridge_error), Toast.LENGTH_LONG).show();
			// Losing the bridge, even mid-scan, ends the check and leaves the screen.
			BackPressed();
		}	
	}
	
	
	// status list completed
	public void nodeStatusFinished()
	{
    	// scan for errors and fill error list
    	mErrorsExist = false;
		// Reset first because getErrors only ever sets it to true.
		getErrors();
		
		// set and show status overview
		setStatus();
		
		// save status
		if(mStatusActive == STATUS_OBJECT)
		{
			mController.createStatus(mActiveObject.ObjectID, false, false);
		}
		else if(mStatusActive == STATUS_GROUP)
		{
			mController.createStatusGroup(mActiveGroup.GroupID, false, false);
		}
		else if(mStatusActive == STATUS_NODE && mActiveNode != null)
		{
			mController.createStatusNode(mActiveNode.NodeNetworkAddress, false, false);
		}
		
		// switch to status view
		mStatusLoadMenu.setVisibility(View.GONE);
		mStatusMainMenu.setVisibility(View.VISIBLE);
		mMenuActive = MENU_STATUS;
		updateTitle();
	}
	
	
	// scan node error list
	public void getErrors()
	{
		// use temporary error list
		ArrayList<NodeError> errors = new ArrayList<NodeError>();
		// checkUnique compares only against mErrorsList, which takes only current, unacknowledged
		// errors. A repeated acknowledged error is still added to its node's entry.
		mErrorDataList.clear();
		mErrorsList.clear();
		errors.addAll(mController.gatherErrors(false));

		// An error is kept only if its code is not 5, it belongs to an expected node, its node and
		// code are not already counted, and it is current.
		for (NodeError error : errors)
		{
			// make sure that the errors refer to nodes within the assigned list and error code 5 is ignored
			if (error.errorCode != NodeError.ERROR_TESTLOG && mExpectedNodeIDs.contains(error.nodeID) && checkUnique(error))
			{
				// select current errors
				if (error.errorCurrent)
				{
					boolean newDataSet = true;
					
					// Set for every current error, acknowledged or not, while only unacknowledged
					// ones are counted. The errors mark can therefore be red while the count text
					// shows 0.
					mErrorsExist = true;
					
					// check if already in list
					for (NodeErrorData tned : mErrorDataList)
					{
						// One NodeErrorData per node; further errors of the same node are appended
						// to its entry.
						if (tned.nodeID == error.nodeID)
						{
							// add current error to list
							tned.errors.add(error);
							
							// set data set not new
							newDataSet = false;
							
							// stop search as node id has been found
							break;
						}
					}
					
					// add new list item for node if there is no entry for it
					if (newDataSet)
					{
						try
						{
							// If the device lookup fails, the error is left out of the list but is
							// still counted below when unacknowledged.
							NodeErrorData tned = new NodeErrorData(mController.getDevice(error.nodeID));
							tned.errors.add(error);
							mErrorDataList.add(tned);
						}
						catch (NodeNotFoundError e)
						{
							e.printStackTrace();
						}
					}
					
					// check if acknowledged
					if(!error.errorAcknowledged)
					{
						// add to list
						mErrorsList.add(error);
					}
				}
			}
		}
	}

	
	// check if error message exists
	public boolean checkUnique(NodeError error) 
	{
		for (NodeError compare : mErrorsList) 
		{
			if (compare.nodeID == error.nodeID && compare.errorCode == error.errorCode) 
			{
				return false;
			}
		}
		
		return true;
	}
	
	
	// set status information
	public void setStatus()
	{
    	// set node count text
    	if(mExpectedNodeIDs.size() == 1)
    	{
    		// Singular or plural text depends on the expected count. The arguments are found then
    		// expected, e.g. 2 and 3 for 2 of 3 nodes.
    		mStatusMainNodes.setText(getString(R.string.test_status_node, mFoundNodeIDs.size(), mExpectedNodeIDs.size()));
    	}
    	else
    	{
    		mStatusMainNodes.setText(getString(R.string.test_status_nodes, mFoundNodeIDs.size(), mExpectedNodeIDs.size()));
    	}
		
    	// set error count text
    	if(mErrorsList.size() == 1)
    	{
    		// Zero errors uses the plural text.
    		mStatusMainErrors.setText(getString(R.string.test_status_error, mErrorsList.size()));
    	}
    	else
    	{
    		mStatusMainErrors.setText(getString(R.string.test_status_errors, mErrorsList.size()));
    	}
    	
    	// set node ok or failed
		if(mFoundNodeIDs.size() == mExpectedNodeIDs.size())
		{
			// mark node count green
			mStatusMainNodesMark.setVisibility(View.VISIBLE);
			// Green only when every expected node answered. With no expected nodes, 0 equals 0 and
			// the mark is green too.
			mStatusMainNodesMarkRed.setVisibility(View.INVISIBLE);
		}
		else
		{
			// mark node count red
			mStatusMainNodesMark.setVisibility(View.INVISIBLE);
			mStatusMainNodesMarkRed.setVisibility(View.VISIBLE);
		}
		
    	// set error ok or failed
		if(mErrorsExist)
		{
			// mark errors red
			mStatusMainErrorsMark.setVisibility(View.INVISIBLE);
			mStatusMainErrorsMarkRed.setVisibility(View.VISIBLE);
			// set bottom plan button
			if(USE_BOTTOMBAR_PLAN_BUTTON)
			{
				// The plan button appears only when errors exist and the object has plans.
				if(mActiveObject.ObjectPlans.isEmpty())
				{
					if (mBottomPlan != null) { mBottomPlan.setVisibility(View.GONE); }
				}
				else
				{
					if (mBottomPlan != null) { mBottomPlan.setVisibility(View.VISIBLE); }
				}
			}
			else
			{
				
			}
			// show error list and divider
			mStatusErrorsDivider.setVisibility(View.VISIBLE);
			mStatusErrorsList.setVisibility(View.VISIBLE);
		}
		else
		{
			// mark errors green
			mStatusMainErrorsMark.setVisibility(View.VISIBLE);
			mStatusMainErrorsMarkRed.setVisibility(View.INVISIBLE);
			// unset bottom plan buttons
			if(USE_BOTTOMBAR_PLAN_BUTTON)
			{
				if (mBottomPlan != null) { mBottomPlan.setVisibility(View.GONE); }
			}
			else
			{
				
			}
			// hide error list and divider
			mStatusErrorsDivider.setVisibility(View.GONE);
			mStatusErrorsList.setVisibility(View.GONE);
		}
		
		// notify adapter
		mErrorListAdapter.notifyDataSetChanged();
	}
	
	
	// test status callback
	@Override
	public void NodestateReceived(int NodeID)
	{
		// check if status of current node
		if(mCurrentNode == NodeID)
		{
			if(!mFoundNodeIDs.contains(NodeID))
			{
				// Removes by index because remove(int) on this list would treat the node ID as a
				// position. A reply that comes after a timeout for the current node moves it from
				// timed out to found.
				if(mTimedOutNodeIDs.contains(NodeID)) { mTimedOutNodeIDs.remove(mTimedOutNodeIDs.indexOf(NodeID)); }
				mFoundNodeIDs.add(NodeID);
				
				// go to next node
				mNodeCounter++;
				getNextNodeStatus();
			}
		}

	}
	
	
	// test status callback
	@Override
	public void NodestateTimedOut(int NodeID)
	{
		// check if status of current node
		if(mCurrentNode == NodeID)
		{
			// Each node is handled once. A timeout is recorded through the controller with error
			// code 1 before moving on.
			if(!mFoundNodeIDs.contains(NodeID) && !mTimedOutNodeIDs.contains(NodeID))
			{
				mTimedOutNodeIDs.add(NodeID);
				mController.detectedError(NodeID, 1, mController.getCurrentUnixTime(), false, false);
				
				// go to next node
				mNodeCounter++;
				getNextNodeStatus();
			}
		}

	}
	
	
	// test status callback
	@Override
	public void NodestateCanceled(int NodeID)
	{
		// cancel request
		BackPressed();

	}
	
}
