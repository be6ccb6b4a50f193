package lordetro.rpbluetoothcontrol;

import android.app.Fragment;
import android.graphics.PorterDuff;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Objects;

/**
 * Logbook selector: picks an object, then optionally one of its groups and one node, then
 * downloads or shows the test logs of that scope. The same node controls also serve the manual
 * editor when mMenuActive is 10.
 */
public class SettingsFragment extends Fragment implements CloudStatusListener, ImageListener, DisassociationListener,
        NodeListener, BackListener {

    //Controllers & backUps
    private boolean mObjectChosen;
    private boolean mGroupChosen;
    private boolean mNodeChosen;
    /**
     * When either backup is set, checkEnables keeps the group selector locked in the manual
     * editor. A node backup also locks the node selector.
     */
    private NodeGroup mLogbookGroupBup;
    private Node mLogbookNodeBup;

    /**
     * These lists hold the IDs for the current selection level. mObjectIDs is sorted by object
     * name, mGroupIDs belongs to the chosen object and mNodeIDs to the chosen group.
     */
    private ArrayList<Integer> mObjectIDs = new ArrayList<>();
    private ArrayList<Integer> mGroupIDs = new ArrayList<>();
    private ArrayList<Integer> mNodeIDs = new ArrayList<>();

    //logbook menu window
    private ImageView mLogbookMenuNodeUp;
    private ImageView mLogbookMenuNodeDown;
    private TextView mLogbookMenuNodeName;
    private TextView mLogbookMenuNodeTitle;


    private ImageView mManualEditorNodeUp;
    private ImageView mManualEditorNodeDown;
    private TextView mManualEditorNodeName;
    private TextView mManualEditorNodeTitle;


    //logbook display recycler list
    private RecyclerListLogbookAdapter mLogbookDisplayRecyclerAdapter;

    //logbook progress overlay window
    private LinearLayout mLogbookProgressOverlayWindow;
    private Button mLogbookProgressOverlayOpen;
    private Button mLogbookProgressOverlayCancel;
    private Button mLogbookProgressOverlayOK;
    private Button mLogbookProgressOverlayRetry;
    private TextView mLogbookProgressOverlayResult;
    private ProgressBar mLogbookProgressOverlayProgress;
    private TextView mLogbookProgressOverlayNode;
    private TextView mLogbookProgressOverlayTitle;
    private TextView mLogbookProgressOverlayStatus;
    private ArrayList<LogbookEntry> mDisplayLog = new ArrayList<>();
    //logbook menu & display vars
    private ArrayList<Integer> mTestlogDownloadList = new ArrayList<>(); //for store the nodeids, which should download
    private ArrayList<Integer> mTestlogFailureList = new ArrayList<>();
    private ArrayList<Integer> mTestlogDisplayList = new ArrayList<>(); //for store the nodeids, which should display
    /**
     * The selection numbers are 1-based positions in the matching ID list. 0 means nothing is
     * chosen. For objects, 0 occurs only when mObjectIDs is empty.
     */
    private int mLogbookObjectNumber = 0;
    private int mLogbookGroupNumber = 0;
    private int mLogbookNodeNumber = 0;
    private int mTotalNodeNumber = 0;
    private int mCurrentNodeNumber = 0;
    private int mTestlogAutoCounter = 0;
    private int mLogbookCurrentID = 0;
    /**
     * 10 switches the node controls to the manual editor views. 9 is set once the logbook display
     * is shown.
     */
    private int mMenuActive;
    private RPObject mLogbookObject;
    private NodeGroup mLogbookGroup;
    private Node mLogbookNode;
    private boolean mOverlayExport = false;
    private boolean mRetryChoice = false;
    private boolean mLogbookDownloadFailed = false;
    /**
     * While true, the next getNetworkData starts from the controller's active object, group and
     * node. After that it keeps the user's own picks.
     */
    private boolean mFirstTimeLogbookMenu = true;

    private View mBottomManual;
    private View mBottomExport;

    private ActivityController mController;


    /**
     * Only the arrows change tint and enabled state. Name and title stay dark grey either way.
     */
    public void enableNode(boolean enable){
        if(mMenuActive == 10){
            if(enable){
                mManualEditorNodeUp.setEnabled(true);
                mManualEditorNodeDown.setEnabled(true);
                mManualEditorNodeUp.setColorFilter(getResources().getColor(R.color.RP_neoCI_grey_dark), PorterDuff.Mode.MULTIPLY);
                mManualEditorNodeDown.setColorFilter(getResources().getColor(R.color.RP_neoCI_grey_dark), PorterDuff.Mode.MULTIPLY);
                mManualEditorNodeName.setTextColor(getResources().getColor(R.color.RP_neoCI_grey_dark));
                mManualEditorNodeTitle.setTextColor(getResources().getColor(R.color.RP_neoCI_grey_dark));
            }
            else {
                mManualEditorNodeUp.setEnabled(false);
                mManualEditorNodeDown.setEnabled(false);
                mManualEditorNodeUp.setColorFilter(getResources().getColor(R.color.RP_neoCI_grey), PorterDuff.Mode.MULTIPLY);
                mManualEditorNodeDown.setColorFilter(getResources().getColor(R.color.RP_neoCI_grey), PorterDuff.Mode.MULTIPLY);
                mManualEditorNodeName.setTextColor(getResources().getColor(R.color.RP_neoCI_grey_dark));
                mManualEditorNodeTitle.setTextColor(getResources().getColor(R.color.RP_neoCI_grey_dark));
            }
        }
        else {
            if (enable) {
                mLogbookMenuNodeUp.setEnabled(true);
                mLogbookMenuNodeDown.setEnabled(true);
                mLogbookMenuNodeUp.setColorFilter(getResources().getColor(R.color.RP_neoCI_grey_dark), PorterDuff.Mode.MULTIPLY);
                mLogbookMenuNodeDown.setColorFilter(getResources().getColor(R.color.RP_neoCI_grey_dark), PorterDuff.Mode.MULTIPLY);
                mLogbookMenuNodeName.setTextColor(getResources().getColor(R.color.RP_neoCI_grey_dark));
                mLogbookMenuNodeTitle.setTextColor(getResources().getColor(R.color.RP_neoCI_grey_dark));
            } else {
                mLogbookMenuNodeUp.setEnabled(false);
                mLogbookMenuNodeDown.setEnabled(false);
                mLogbookMenuNodeUp.setColorFilter(getResources().getColor(R.color.RP_neoCI_grey), PorterDuff.Mode.MULTIPLY);
                mLogbookMenuNodeDown.setColorFilter(getResources().getColor(R.color.RP_neoCI_grey), PorterDuff.Mode.MULTIPLY);
                mLogbookMenuNodeName.setTextColor(getResources().getColor(R.color.RP_neoCI_grey_dark));
                mLogbookMenuNodeTitle.setTextColor(getResources().getColor(R.color.RP_neoCI_grey_dark));
            }
        }
    }

    /**
     * In the manual editor the object is always locked. A backed-up node or group also freezes the
     * levels above it.
     */
    public void checkEnables(){
        if(mMenuActive==10){
            enableObject(false);
            if(mLogbookNodeBup != null){
                enableGroup(false);
                enableNode(false);
            }
            else if(mLogbookGroupBup != null){
                enableGroup(false);
                enableNode(!mNodeIDs.isEmpty());
            }
            else{
                enableGroup(!mGroupIDs.isEmpty());
                enableNode(!mNodeIDs.isEmpty());
            }
        }
        else {
            enableObject(!mObjectIDs.isEmpty());
            enableGroup(!mGroupIDs.isEmpty());
            enableNode(!mNodeIDs.isEmpty());
        }
    }

    /**
     * Rebuilds all three ID lists and restores or initialises the selection, then redraws and
     * re-enables every selector.
     */
    public void getNetworkData(){
        mObjectIDs.clear();
        mGroupIDs.clear();
        mNodeIDs.clear();

        int addin = 0;
        String teststring = "";
        ArrayList<RPObject> templist = new ArrayList<>(mController.getAllObjects());
        //sort the object ids by object name
        while(mObjectIDs.size() < templist.size()){
            addin = 0;
            teststring = "";
            for(RPObject test : templist){
                if(!mObjectIDs.contains(test.ObjectID)){
                    // An empty teststring means no candidate has been found yet in this pass.
                    if(teststring.isEmpty()){
                        addin = test.ObjectID;
                        teststring = test.getFullName();
                    }
                    else{
                        if(test.getFullName().compareToIgnoreCase(teststring) < 0){
                            addin = test.ObjectID;
                            teststring = test.getFullName();
                        }
                    }
                }
            }
            mObjectIDs.add(addin);
        }
        // getObjectData and getGroupData reset the lower levels to 0. Each level is therefore
        // looked up only after the call that fills its list.
        if(mFirstTimeLogbookMenu) {
            mLogbookObjectNumber = 0;
            mLogbookGroupNumber = 0;
            mLogbookNodeNumber = 0;

            if (mObjectIDs.size() > 0) {
                mLogbookObjectNumber = 1;
                if (mObjectChosen) {
                    RPObject tempobject = mController.getActiveObject();
                    if (tempobject != null) {
                        // indexOf gives -1 when the active ID is absent. A hit is turned into a
                        // 1-based number. A miss falls back to the first object, or to 0 for group
                        // and node.
                        mLogbookObjectNumber = mObjectIDs.indexOf(tempobject.ObjectID);
                        if (mLogbookObjectNumber >= 0 && mLogbookObjectNumber < mObjectIDs.size()) {
                            mLogbookObjectNumber++;
                        } else {
                            mLogbookObjectNumber = 1;
                        }
                    }
                }
                getObjectData();
            }
            // mGroupIDs is only filled if getObjectData ran above. Likewise, mNodeIDs is empty
            // unless a group was restored before getGroupData.
            if (mGroupIDs.size() > 0) {
                if (mGroupChosen) {
                    NodeGroup tempgroup = mController.getActiveGroup();
                    if (tempgroup != null) {
                        mLogbookGroupNumber = mGroupIDs.indexOf(tempgroup.GroupID);
                        if (mLogbookGroupNumber >= 0 && mLogbookGroupNumber < mGroupIDs.size()) {
                            mLogbookGroupNumber++;
                        } else {
                            mLogbookGroupNumber = 0;
                        }
                    }
                }
                getGroupData();
            }
            if (mNodeIDs.size() > 0) {
                if (mNodeChosen) {
                    try {
                        Node tempnode = mController.getActiveNode();
                        if (tempnode != null) {
                            mLogbookNodeNumber = mNodeIDs.indexOf(tempnode.NodeNetworkAddress);
                            if (mLogbookNodeNumber >= 0 && mLogbookNodeNumber < mNodeIDs.size()) {
                                mLogbookNodeNumber++;
                            } else {
                                mLogbookNodeNumber = 0;
                            }
                        }
                    } catch (NodeNotFoundError nodeNotFoundError) {
                        nodeNotFoundError.printStackTrace();
                        mLogbookNodeNumber = 0;
                    }
                }
            }
            mFirstTimeLogbookMenu = false;
        }
        else{
            // Saved first because getObjectData sets both numbers back to 0.
            int tempgroupnumber = mLogbookGroupNumber;
            int tempnodenumber = mLogbookNodeNumber;
            // The object list shrank below the old pick, so the selection restarts at the first
            // object with no group or node.
            if(mLogbookObjectNumber > mObjectIDs.size()){
                if( mObjectIDs.isEmpty()){
                    mLogbookObjectNumber = 0;
                }
                else{
                    mLogbookObjectNumber = 1;
                }
                getObjectData();
            }
            else{
                getObjectData();
                // Each saved number is kept only if it still fits the reloaded list. Otherwise it
                // stays 0.
                if(tempgroupnumber <= mGroupIDs.size()){
                    mLogbookGroupNumber = tempgroupnumber;
                    getGroupData();
                    if(tempnodenumber <= mNodeIDs.size()){
                        mLogbookNodeNumber = tempnodenumber;
                    }
                }
            }
        }
        displayObject();
        displayGroup();
        displayNode();
        checkEnables();
    }

    /**
     * Loading a new object always drops the group and node choice back to 0.
     */
    public void getObjectData(){
        mGroupIDs.clear();
        mNodeIDs.clear();

        if(mLogbookObjectNumber > 0){
            mGroupIDs.addAll(mController.getObjectGroupIDs(mObjectIDs.get(mLogbookObjectNumber-1)));
        }

        mLogbookGroupNumber = 0;
        mLogbookNodeNumber = 0;
        displayGroup();
        displayNode();
        checkEnables();
    }

    /**
     * Group 0 leaves mNodeIDs empty, so the node selector is disabled.
     */
    public void getGroupData(){
        mNodeIDs.clear();
        if(mLogbookGroupNumber > 0){
            mNodeIDs.addAll(mController.getGroup(mGroupIDs.get(mLogbookGroupNumber - 1)).GroupNodes);
        }
        mLogbookNodeNumber = 0;
        displayNode();
        checkEnables();
    }

    /**
     * Objects wrap from the last to the first without passing 0. With 3 objects: 1, 2, 3, 1.
     */
    public void ObjectDown(){
        mLogbookObjectNumber++;
        if(mLogbookObjectNumber > mObjectIDs.size()) {
            if (mObjectIDs.isEmpty()) {
                mLogbookObjectNumber = 0;
            } else {
                mLogbookObjectNumber = 1;
            }
        }
        displayObject();
        getObjectData();
    }

    /**
     * At 1 it jumps to the last object. On an empty list both paths end at 0.
     */
    public void ObjectUp(){
        if(mLogbookObjectNumber == 0){
            mLogbookObjectNumber = mObjectIDs.size();
        }
        else{
            mLogbookObjectNumber--;
            if(mLogbookObjectNumber == 0){
                mLogbookObjectNumber = mObjectIDs.size();
            }
        }
        displayObject();
        getObjectData();
    }

    /**
     * Groups and nodes include 0 in the cycle. With 3 groups, down goes 1, 2, 3, 0, 1.
     */
    public void GroupDown(){
        mLogbookGroupNumber++;
        if(mLogbookGroupNumber > mGroupIDs.size()) {
            mLogbookGroupNumber = 0;
        }
        displayGroup();
        getGroupData();
    }

    public void GroupUp(){
        if(mLogbookGroupNumber == 0){
            mLogbookGroupNumber = mGroupIDs.size();
        }
        else{
            mLogbookGroupNumber--;
        }
        displayGroup();
        getGroupData();
    }

    public void NodeDown(){
        mLogbookNodeNumber++;
        if(mLogbookNodeNumber > mNodeIDs.size()) {
            mLogbookNodeNumber = 0;
        }
        displayNode();
    }

    public void NodeUp(){
        if(mLogbookNodeNumber == 0){
            mLogbookNodeNumber = mNodeIDs.size();
        }
        else{
            mLogbookNodeNumber--;
        }
        displayNode();
    }

    /**
     * Picks the narrowest chosen scope: a single node, else the group's nodes, else the nodes of
     * every group of the object.
     */
    public void LogbookDisplayShow(){
        mTestlogDisplayList.clear();
        if(mLogbookNode == null){
            if(mLogbookGroup == null){
                if(mLogbookObject != null){
                    ArrayList<NodeGroup> tempgrouplist = mController.getGroups(mLogbookObject.ObjectGroups);
                    for(NodeGroup group : tempgrouplist){
                        mTestlogDisplayList.addAll(group.GroupNodes);
                    }
                    mTotalNodeNumber = mTestlogDisplayList.size();
                }
            }
            else{
                mTestlogDisplayList.addAll(mLogbookGroup.GroupNodes);
                mTotalNodeNumber = mTestlogDisplayList.size();
            }
        }
        else{
            mTotalNodeNumber = 1;
            mTestlogDisplayList.add(mLogbookNode.NodeNetworkAddress);
        }
        LogbookDisplayInit();
    }

    //drops manual entries whose type and time already appear in an accepted manual entry
    public ArrayList<LogbookEntry> removeDoubles(ArrayList<LogbookEntry> fullog){
        ArrayList<LogbookEntry> filteredlog = new ArrayList<>();
        boolean toAccept = true;

        for(LogbookEntry mainentry : fullog){
            toAccept = true;
            // Automatic entries and manual entries of type 0 are never filtered out.
            if(mainentry.LEManual && mainentry.LEManualEntry.LMEType != 0) {
                // Only already-accepted entries are compared, so the first of equal type and time
                // wins.
                for (LogbookEntry filterentry : filteredlog) {
                    if(filterentry.LEManual){
                        if(filterentry.LEManualEntry.LMEType == mainentry.LEManualEntry.LMEType){
                            if(Objects.equals(filterentry.LEManualEntry.LMETime, mainentry.LEManualEntry.LMETime)){
                                toAccept = false;
                                break;
                            }
                        }
                    }
                }
            }
            if(toAccept) {
                filteredlog.add(mainentry);
            }
        }
        return filteredlog;
    }

    /**
     * Collects entries from every node in mTestlogDisplayList. A node the controller cannot find
     * is skipped, and the other nodes still show.
     */
    public void LogbookDisplayInit(){
        loadLogbookMenuWindow(false);
        loadLogbookDisplayWindow(true);
        mBottomManual.setVisibility(View.VISIBLE);
        mBottomExport.setVisibility(View.VISIBLE);

        ArrayList<LogbookEntry> templog = new ArrayList<>();
        for (int i = 0; i < mTotalNodeNumber; i++) {
            try {
                Node tempnode = mController.getDevice(mTestlogDisplayList.get(i));
                TestLog temptestlog = tempnode.NodeTestLog;
                templog.addAll(temptestlog.createEntries(tempnode.getDisplayName()));
            } catch (NodeNotFoundError nodeNotFoundError) {
                nodeNotFoundError.printStackTrace();
            }
        }
        mDisplayLog.clear();
        mDisplayLog.addAll(removeDoubles(templog));
        // Newest first. Automatic entries flagged LEEntryErrorTime sort after manual entries.
        // Against other automatic entries they sort by descending TestNumber, because their time
        // is flagged as an error.
        Collections.sort(mDisplayLog, new Comparator<LogbookEntry>() {

            @Override
            public int compare(LogbookEntry t1, LogbookEntry t2) {
                if(t1.LEEntryErrorTime && !t1.LEManual){
                    if(t2.LEManual) {
                        return 1;
                    }
                    else{
                        if(t2.LEResult.TestNumber > t1.LEResult.TestNumber) {
                            return 1;
                        }
                        else if(t2.LEResult.TestNumber < t1.LEResult.TestNumber) {
                            return -1;
                        }
                        return 0;
                    }
                }

                else if(t2.LEEntryErrorTime && !t2.LEManual){
                    if(t1.LEManual) {
                        return -1;
                    }
                    else{
                        if(t2.LEResult.TestNumber > t1.LEResult.TestNumber) {
                            return 1;
                        }
                        else if(t2.LEResult.TestNumber < t1.LEResult.TestNumber) {
                            return -1;
                        }
                        return 0;
                    }
                }
                else {
                    // Manual entries use their own time and automatic ones the test time, so both
                    // kinds share one timeline.
                    Long time1;
                    Long time2;
                    if (t1.LEManual) {
                        time1 = t1.LEManualEntry.LMETime;
                    } else {
                        time1 = t1.LEResult.TestTime;
                    }
                    if (t2.LEManual) {
                        time2 = t2.LEManualEntry.LMETime;
                    } else {
                        time2 = t2.LEResult.TestTime;
                    }
                    return time2.compareTo(time1);
                }
            }
        });
        mLogbookDisplayRecyclerAdapter.notifyDataSetChanged();
        mMenuActive = 9;
    }

    /**
     * Needs mLogbookObject set: its network key is used before any scope check. The overlay starts
     * with an indeterminate 0 of 1.
     */
    public void LogbookMenuCommit(){
        mController.setTemporaryNetwork(mLogbookObject.ObjectNetworkKey);
        mCurrentNodeNumber = 0;
        mTestlogDownloadList.clear();
        mTestlogFailureList.clear();
        mOverlayExport = false;
        mLogbookDownloadFailed = false;
        loadLogbookProgressWindow(true);
        mLogbookProgressOverlayOpen.setVisibility(View.GONE);
        mLogbookProgressOverlayCancel.setVisibility(View.VISIBLE);
        mLogbookProgressOverlayOK.setVisibility(View.GONE);
        mLogbookProgressOverlayProgress.setMax(1);
        mLogbookProgressOverlayProgress.setProgress(0);
        mLogbookProgressOverlayNode.setVisibility(View.GONE);
        mLogbookProgressOverlayTitle.setText(getString(R.string.Logbook));
        mLogbookProgressOverlayStatus.setText(getString(R.string.testlog_request));
        mLogbookProgressOverlayWindow.setVisibility(View.VISIBLE);
        mLogbookProgressOverlayResult.setVisibility(View.GONE);
        mLogbookProgressOverlayRetry.setVisibility(View.GONE);

        mTestlogAutoCounter = 0;
        mRetryChoice = false;
        // A whole object or group goes through the queue one node at a time. A single node is
        // requested directly, with the counters set to 1 of 1.
        if(mLogbookNode == null) {
            if (mLogbookGroup == null) {
                if (mLogbookObject != null) {
                    //register all groups
                    ArrayList<NodeGroup> tempgrouplist = mController.getGroups(mLogbookObject.ObjectGroups);
                    for(NodeGroup group : tempgrouplist){
                        mTestlogDownloadList.addAll(group.GroupNodes);
                    }
                    mTotalNodeNumber = mTestlogDownloadList.size();
                    // An empty queue closes the overlay at once. requestNextLogbook has already
                    // stopped the temporary network.
                    if (!requestNextLogbook()) {
                        loadLogbookProgressWindow(false);
                    }
                }
            }
            else{
                mTestlogDownloadList.addAll(mLogbookGroup.GroupNodes);
                mTotalNodeNumber = mTestlogDownloadList.size();
                if (!requestNextLogbook()) {
                    loadLogbookProgressWindow(false);
                }
            }
        }
        else{
            mTotalNodeNumber = 1;
            mCurrentNodeNumber = 1;
            mLogbookCurrentID = mLogbookNode.NodeNetworkAddress;
            mController.requestTestlogUpdate(mLogbookNode.NodeNetworkAddress, mLogbookObject.ObjectNetworkKey);
        }
    }

    /**
     * Returns false only when the queue is empty, after stopping the temporary network. So the
     * final call also ends the session. Example: a queue of 3 shows nodes 1, 2 and 3 of 3, and the
     * fourth call returns false.
     */
    public boolean requestNextLogbook(){
        if(mTestlogDownloadList.isEmpty()){
            mController.stopTemporaryNetwork();
            return false;
        }
        else{
            mLogbookCurrentID = mTestlogDownloadList.get(0);
            mController.requestTestlogUpdate(mLogbookCurrentID, mLogbookObject.ObjectNetworkKey);
            // The ID is removed only after the request is sent. mLogbookCurrentID keeps it for
            // matching the reply.
            mTestlogDownloadList.remove(0);
            mCurrentNodeNumber++;
            // During export the node counter line is left unchanged.
            if(!mOverlayExport){
                mLogbookProgressOverlayNode.setText(getString(R.string.testlog_download_node, Integer.toString(mCurrentNodeNumber), Integer.toString(mTotalNodeNumber)));
                mLogbookProgressOverlayNode.setVisibility(View.VISIBLE);
            }
            return true;
        }
    }
}
