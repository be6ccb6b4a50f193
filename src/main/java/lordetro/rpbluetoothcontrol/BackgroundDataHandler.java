package lordetro.rpbluetoothcontrol;

import android.content.Context;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Random;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BackgroundDataHandler {
    private static final String BASE_CLOUD_URL_PROD = "https://cloud-prod.example/api/";
    private static final String BASE_CLOUD_URL_STA = "https://cloud-staging.example/api/";
    private static final String BASE_CLOUD_URL_DEV = "https://cloud-dev.example/api/";

    private static final String BASE_CLOUD_URL_LINX_DE = "https://brand-de.example/api/";
    private static final String BASE_CLOUD_URL_LINX_COM = "https://brand-com.example/api/";

    private static final String JSON_KEY_DATA_STORAGE_ENVIRONMENT = "dataStorage_Environment";
    private static final String JSON_KEY_DATA_STORAGE_NODES = "dataStorage_Nodes";
    private static final String JSON_KEY_DATA_STORAGE_GROUPS = "dataStorage_Groups";
    private static final String JSON_KEY_DATA_STORAGE_OBJECTS = "dataStorage_Objects";
    private static final String JSON_KEY_DATA_STORAGE_KEYS = "dataStorage_Keys";
    private static final String JSON_KEY_DATA_STORAGE_ERRORS = "dataStorage_Errors";
    private static final String JSON_KEY_DATA_STORAGE_SETTINGS = "dataStorage_Settings";
    private static final String JSON_KEY_DATA_STORAGE_LAST_SETTINGS = "dataStorage_Last_Settings";
    private static final String JSON_KEY_DATA_STORAGE_EVENTS = "dataStorage_Events";
    private static final String JSON_KEY_DATA_STORAGE_PLANS_DELETE = "dataStorage_PlansDeleting";
    private static final String JSON_KEY_DATA_STORAGE_PLANS_DELETE_PLAN = "dataStorage_PlansDeletingPlan";
    private static final String JSON_KEY_DATA_STORAGE_GROUP_ID = "dataStorage_GroupID";
    private static final String JSON_KEY_DATA_STORAGE_OBJECT_ID = "dataStorage_ObjectID";

    /**
     * Used when the stored content has no environment entry.
     */
    private static final int DEFAULT_ENVIRONMENT = 2;

    public static final int CLOUD_TAG_NEW_OBJECT = 7;
    public static final int CLOUD_TAG_UPDATE_OBJECT = 8;
    public static final int CLOUD_TAG_UPDATE_GROUP = 5;

    RestRequest requestToDo;

    private RPSettings mSettings;
    private LinkedHashMap<Integer, Node> mNodes;
    private LinkedHashMap<Integer, NodeGroup> mGroups;
    private LinkedHashMap<Integer, RPObject> mObjects;
    private ArrayList<ObjectPlan> mPlansDeleting = new ArrayList<>();
    private ArrayList<ObjectPlan> mObjectPlansToDelete = new ArrayList<>();
    private LinkedHashMap<ObjectPlan, Date> mObjectPlansDeleting = new LinkedHashMap<>();
    private boolean mTermsMarketingToUpload = false;
    private boolean mTermsUsageToUpload = false;

    private int mGroupID = 0;
    private int mObjectID = 0;

    private LinkedHashMap<Integer, Node> mNodesDeleting;
    private LinkedHashMap<Integer, NodeGroup> mGroupsDeleting;
    private LinkedHashMap<Integer, RPObject> mObjectsDeleting;
    private LinkedHashMap<Integer, NodeError> mErrors;
    private Context mContext;
    private String mUserId;

    /**
     * The ToUpload lists are rebuilt on each checkForUploads pass. The matching Uploading maps are
     * checked before adding so that an entry is not queued twice.
     */
    private ArrayList<Integer> mNodesToUpload;
    private ArrayList<Integer> mGroupsToUpload;
    private ArrayList<Integer> mObjectsToUpload;
    private ArrayList<Integer> mObjectSymbolsToUpload;
    private ArrayList<Integer> mObjectPlansToUpload;
    private ArrayList<Integer> mObjectFloorToUpload;
    private ArrayList<CloudEvent> mEventsToUpload;
    private ArrayList<StatusFlag> mStatusFlagsToUpload;
    private ArrayList<CloudTicket> mTicketsToUpload;

    private LinkedHashMap<Integer, Date> mNodesUploading;
    private LinkedHashMap<Integer, Date> mNodeConfigsUploading;
    private LinkedHashMap<Integer, Date> mGroupsUploading;
    private LinkedHashMap<Integer, Date> mObjectsUploading;
    private LinkedHashMap<Integer, Date> mStatusUploading;
    private LinkedHashMap<Integer, Date> mObjectSymbolsUploading;
    private LinkedHashMap<Integer, Date> mObjectPlansUploading;
    private LinkedHashMap<Integer, Date> mObjectFloorsUploading;
    private LinkedHashMap<CloudEvent, Date> mEventsUploading;
    private LinkedHashMap<StatusFlag, Date> mStatusFlagsUploading;
    private LinkedHashMap<CloudTicket, Date> mTicketsUploading;

    private Date mTermsMarketingUploading;
    private Date mTermsUsageUploading;

    private int mRelevantID = 0;

    private RPObject tempObject;

    private CloudTicket mRelevantTicket;
    private StatusFlag mRelevantFlag;

    private String base_cloud_url = BASE_CLOUD_URL_PROD;

    /**
     * Every map and list is created empty here, so none of the collections used by load, save and
     * the upload passes is null.
     */
    public BackgroundDataHandler(Context context){
        mContext = context;
        mSettings = new RPSettings();
        mNodes = new LinkedHashMap<>();
        mGroups = new LinkedHashMap<>();
        mObjects = new LinkedHashMap<>();
        mNodesDeleting = new LinkedHashMap<>();
        mGroupsDeleting = new LinkedHashMap<>();
        mObjectsDeleting = new LinkedHashMap<>();
        mErrors = new LinkedHashMap<>();
        mNodesToUpload = new ArrayList<>();
        mGroupsToUpload = new ArrayList<>();
        mObjectsToUpload = new ArrayList<>();
        mObjectSymbolsToUpload = new ArrayList<>();
        mObjectPlansToUpload = new ArrayList<>();
        mObjectFloorToUpload = new ArrayList<>();
        mEventsToUpload = new ArrayList<>();
        mStatusFlagsToUpload = new ArrayList<>();
        mTicketsToUpload = new ArrayList<>();
        mNodesUploading = new LinkedHashMap<>();
        mNodeConfigsUploading = new LinkedHashMap<>();
        mGroupsUploading = new LinkedHashMap<>();
        mObjectsUploading = new LinkedHashMap<>();
        mStatusUploading = new LinkedHashMap<>();
        mObjectSymbolsUploading = new LinkedHashMap<>();
        mObjectPlansUploading = new LinkedHashMap<>();
        mObjectFloorsUploading = new LinkedHashMap<>();
        mEventsUploading = new LinkedHashMap<>();
        mStatusFlagsUploading = new LinkedHashMap<>();
        mTicketsUploading = new LinkedHashMap<>();
    }

    /**
     * Restores one user's state from the stored JSON. Empty content or a missing user key leaves
     * everything unchanged, including the environment. Entries are merged into the existing maps
     * by ID, so a later entry with the same ID replaces an earlier one. A JSONException stops
     * loading at that point and keeps whatever was already read.
     */
    public void loadEverything(String content, String user){
        mUserId = user;
        if (!content.isEmpty()){
            try {
                JSONObject main = new JSONObject(content);
                if (!main.isNull(mUserId)){
                    int st_env = DEFAULT_ENVIRONMENT;
                    // The environment is read from the top level, shared by all users, and falls
                    // back to DEFAULT_ENVIRONMENT when it is absent.
                    if (!main.isNull(JSON_KEY_DATA_STORAGE_ENVIRONMENT)){
                        st_env = main.getInt(JSON_KEY_DATA_STORAGE_ENVIRONMENT);
                    }
                    setEnvironment(st_env);
                    JSONObject jso = main.getJSONObject(user);
                    mSettings = RPSettings.fromJson(jso.getString(JSON_KEY_DATA_STORAGE_SETTINGS));
                    JSONArray jsa = jso.getJSONArray(JSON_KEY_DATA_STORAGE_NODES);
                    for (int i = 0; i < jsa.length(); i++){
                        Node n = Node.fromJson(jsa.getString(i));
                        mNodes.put(n.NodeNetworkAddress, n);
                    }
                    jsa = jso.getJSONArray(JSON_KEY_DATA_STORAGE_GROUPS);
                    for (int i = 0; i < jsa.length(); i++){
                        NodeGroup n = NodeGroup.fromJson(jsa.getString(i));
                        mGroups.put(n.GroupID, n);
                    }
                    jsa = jso.getJSONArray(JSON_KEY_DATA_STORAGE_OBJECTS);
                    for (int i = 0; i < jsa.length(); i++){
                        RPObject n = RPObject.fromJson(jsa.getString(i));
                        mObjects.put(n.ObjectID, n);
                    }
                    jsa = jso.getJSONArray(JSON_KEY_DATA_STORAGE_ERRORS);
                    for (int i = 0; i < jsa.length(); i++){
                        NodeError n = NodeError.fromJson(jsa.getString(i));
                        // Errors with code 5 are dropped on load. Saving writes only mErrors, so
                        // they also disappear from storage on the next save.
                        if (n.errorCode!=5)
                            mErrors.put(n.errorID, n);
                    }
                    // Pending plan deletions are optional in storage, and when the key is absent
                    // the current list is kept. Each entry is wrapped in an object under
                    // JSON_KEY_DATA_STORAGE_PLANS_DELETE_PLAN, matching saveEverything.
                    if (!jso.isNull(JSON_KEY_DATA_STORAGE_PLANS_DELETE)){
                        mPlansDeleting.clear();
                        jsa = jso.getJSONArray(JSON_KEY_DATA_STORAGE_PLANS_DELETE);
                        for (int i = 0; i < jsa.length(); i++){
                            JSONObject x = jsa.getJSONObject(i);
                            ObjectPlan op = ObjectPlan.fromJson(x.getString(JSON_KEY_DATA_STORAGE_PLANS_DELETE_PLAN));
                            mPlansDeleting.add(op);
                        }
                    }
                    // Unlike plans, the events array is required. The queue is cleared first, so a
                    // missing key throws after clearing and leaves the queue empty.
                    mEventsToUpload.clear();
                    jsa = jso.getJSONArray(JSON_KEY_DATA_STORAGE_EVENTS);
                    for (int i = 0; i < jsa.length(); i++){
                        CloudEvent ce = CloudEvent.fromJson(jsa.getString(i));
                        mEventsToUpload.add(ce);
                    }
                    // The ID counters are read last, so if anything above throws they keep their
                    // previous values.
                    mGroupID =  jso.getInt(JSON_KEY_DATA_STORAGE_GROUP_ID);
                    mObjectID = jso.getInt(JSON_KEY_DATA_STORAGE_OBJECT_ID);

                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Writes the current state into the given JSON under user and returns the new text. Empty
     * content, content without an object for user, or any JSONException returns the input
     * unchanged. Only this user's entry and the top-level last settings are replaced, and other
     * users' data stays in place.
     */
    public String saveEverything(String content, String user){
        if (content.isEmpty())
            return content;
        try{
            JSONObject main = new JSONObject(content);
            JSONArray nodArray = new JSONArray();
            JSONArray grpArray = new JSONArray();
            JSONArray objArray = new JSONArray();
            JSONArray errArray = new JSONArray();
            Node n; NodeGroup g; RPObject o;
            NodeError e;
            for (Map.Entry<Integer, Node> entry : mNodes.entrySet()){
                n = entry.getValue();
                nodArray.put(n.toJson());
            }
            for (Map.Entry<Integer, NodeGroup> entry : mGroups.entrySet()){
                g = entry.getValue();
                grpArray.put(g.toJson());
            }
            for (Map.Entry<Integer, RPObject> entry : mObjects.entrySet()){
                o = entry.getValue();
                objArray.put(o.toJson());
            }
            for (Map.Entry<Integer, NodeError> entry : mErrors.entrySet()){
                e = entry.getValue();
                errArray.put(e.toJson());
            }
            // Settings are written twice: once at the top level as the last used settings and once
            // inside the user's entry.
            main.put(JSON_KEY_DATA_STORAGE_LAST_SETTINGS, mSettings.toJson());
            JSONObject jso = main.getJSONObject(user);
            jso.put(JSON_KEY_DATA_STORAGE_SETTINGS, mSettings.toJson());
            jso.put(JSON_KEY_DATA_STORAGE_NODES, nodArray);
            jso.put(JSON_KEY_DATA_STORAGE_GROUPS, grpArray);
            jso.put(JSON_KEY_DATA_STORAGE_OBJECTS, objArray);
            jso.put(JSON_KEY_DATA_STORAGE_ERRORS, errArray);
            jso.put(JSON_KEY_DATA_STORAGE_GROUP_ID, mGroupID);
            jso.put(JSON_KEY_DATA_STORAGE_OBJECT_ID, mObjectID);
            JSONArray evArr = new JSONArray();
            for (CloudEvent ev : mEventsToUpload){
                evArr.put(ev.toJson());
            }
            // Events still in flight are saved together with the queued ones. An event that was
            // sent but not yet confirmed is therefore restored into mEventsToUpload on the next
            // load and sent again rather than lost.
            for (Map.Entry<CloudEvent, Date> entry : mEventsUploading.entrySet()) {
                CloudEvent ev = entry.getKey();
                evArr.put(ev.toJson());
            }
            jso.put(JSON_KEY_DATA_STORAGE_EVENTS, evArr);
            JSONArray plArr = new JSONArray();
            for (ObjectPlan op : mPlansDeleting){
                JSONObject jsx = new JSONObject();
                jsx.put(JSON_KEY_DATA_STORAGE_PLANS_DELETE_PLAN, op.toJson());
                plArr.put(jsx);
            }
            jso.put(JSON_KEY_DATA_STORAGE_PLANS_DELETE, plArr);
            main.put(user, jso);
            return main.toString();
        } catch (JSONException e){
            e.printStackTrace();
        }
        return content;
    }

    /**
     * Returns one lowercase hex digit, 0-9 or a-f, each with equal chance. nextInt(16) only yields
     * 0..15, so the empty default is never returned.
     */
    public String createRandomChar(){
        String Char = "";
        int rand = new Random().nextInt(16);
        if (rand == 0)
            Char = "0";
        else if (rand == 1)
            Char = "1";
        else if (rand == 2)
            Char = "2";
        else if (rand == 3)
            Char = "3";
        else if (rand == 4)
            Char = "4";
        else if (rand == 5)
            Char = "5";
        else if (rand == 6)
            Char = "6";
        else if (rand == 7)
            Char = "7";
        else if (rand == 8)
            Char = "8";
        else if (rand == 9)
            Char = "9";
        else if (rand == 10)
            Char = "a";
        else if (rand == 11)
            Char = "b";
        else if (rand == 12)
            Char = "c";
        else if (rand == 13)
            Char = "d";
        else if (rand == 14)
            Char = "e";
        else if (rand == 15)
            Char = "f";

        return Char;
    }

    /**
     * Builds a 36-character ID of random hex digits grouped 8-4-4-4-12 with hyphens, e.g.
     * "3f2a9c01-7b4e-0d11-a5c8-9e0f12ab34cd". Uniqueness is not checked, so collisions are only
     * unlikely.
     */
    public String createRandomId(){
        String id = "";
        id += createRandomChar();
        id += createRandomChar();
        id += createRandomChar();
        id += createRandomChar();
        id += createRandomChar();
        id += createRandomChar();
        id += createRandomChar();
        id += createRandomChar();
        id += "-";
        id += createRandomChar();
        id += createRandomChar();
        id += createRandomChar();
        id += createRandomChar();
        id += "-";
        id += createRandomChar();
        id += createRandomChar();
        id += createRandomChar();
        id += createRandomChar();
        id += "-";
        id += createRandomChar();
        id += createRandomChar();
        id += createRandomChar();
        id += createRandomChar();
        id += "-";
        id += createRandomChar();
        id += createRandomChar();
        id += createRandomChar();
        id += createRandomChar();
        id += createRandomChar();
        id += createRandomChar();
        id += createRandomChar();
        id += createRandomChar();
        id += createRandomChar();
        id += createRandomChar();
        id += createRandomChar();
        id += createRandomChar();
        return id;
    }

    public int getRelevantID() {
        return mRelevantID;
    }

    public RPObject getTempObject() {
        return tempObject;
    }

    public StatusFlag getRelevantFlag() {
        return mRelevantFlag;
    }

    public CloudTicket getRelevantTicket(){
        return mRelevantTicket;
    }

    public void clearUploads() {
        mNodesToUpload.clear();
        mGroupsToUpload.clear();
        mObjectsToUpload.clear();
        mObjectSymbolsToUpload.clear();
        mObjectFloorToUpload.clear();
        mObjectPlansToUpload.clear();
        mObjectPlansToDelete.clear();
        // In-flight events are moved back into the queue before mEventsUploading is cleared below.
        // Events are not rebuilt from entity state like the other queues, so swapping these two
        // steps would lose them.
        mEventsToUpload.addAll(mEventsUploading.keySet());
        mStatusFlagsToUpload.clear();
        mTicketsToUpload.clear();
        mNodesUploading.clear();
        mNodeConfigsUploading.clear();
        mGroupsUploading.clear();
        mObjectsUploading.clear();
        mStatusUploading.clear();
        mObjectSymbolsUploading.clear();
        mObjectPlansUploading.clear();
        mObjectFloorsUploading.clear();
        mObjectPlansDeleting.clear();
        mEventsUploading.clear();
        mStatusFlagsUploading.clear();
        mTicketsUploading.clear();
        mTermsMarketingUploading = null;
        mTermsUsageUploading = null;
    }

    public void checkForUploads() {
        // Every pass starts from empty queues and empty in-flight maps, so all lists except events
        // are rebuilt purely from the entity flags. After this call both terms timestamps are
        // null, so each terms flag is set whenever its agreement is not marked uploaded. Neither
        // flag is set back to false here.
        clearUploads();
        if (!mSettings.SettingsUserAgreementUploaded &&
                mTermsUsageUploading == null)
            mTermsUsageToUpload = true;
        if (!mSettings.SettingsDataAgreementUploaded &&
                mTermsMarketingUploading == null)
            mTermsMarketingToUpload = true;
        // Pending deletions are queued first. The contains checks keep an ID that is both being
        // deleted and still live from appearing twice in the same list.
        for (Node n : mNodesDeleting.values()){
            if (!mNodesToUpload.contains(n.NodeNetworkAddress) && !mNodesUploading.containsKey(
                    n.NodeNetworkAddress))
                mNodesToUpload.add(n.NodeNetworkAddress);
        }
        for (NodeGroup g : mGroupsDeleting.values()){
            if (!mGroupsToUpload.contains(g.GroupID) && !mGroupsUploading.containsKey(g.GroupID))
                mGroupsToUpload.add(g.GroupID);
        }
        for (RPObject o : mObjectsDeleting.values()){
            if (!mObjectsToUpload.contains(o.ObjectID) && !mObjectsUploading.containsKey(o.ObjectID))
                mObjectsToUpload.add(o.ObjectID);
        }
        for (Node n : mNodes.values()){
            if (!mNodesToUpload.contains(n.NodeNetworkAddress) &&
                    !mNodesUploading.containsKey(n.NodeNetworkAddress)) {
                if (n.recheck() && !n.NodeUploaded) {
                    if (n.NodeNew) {
                        // A new node is only uploaded once its (non-special) group is known to the cloud
                        ArrayList<NodeGroup> groupsToCheck = new ArrayList<>(mGroups.values());
                        // Only the first non-special group that holds the node decides. A node in
                        // no such group is never queued.
                        for (NodeGroup g : groupsToCheck){
                            if (!g.isSpecial() && g.GroupNodes.contains(n.NodeNetworkAddress)){
                                if (!g.GroupNew){
                                    mNodesToUpload.add(n.NodeNetworkAddress);
                                }
                                break;
                            }
                        }
                    } else {
                        if (!mNodesToUpload.contains(n.NodeNetworkAddress) &&
                                !mNodesUploading.containsKey(n.NodeNetworkAddress)) {
                            mNodesToUpload.add(n.NodeNetworkAddress);
                        }
                    }
                }
            }
            if (n.NodeUploaded) {
                for (StatusFlag f : n.NodeFlags) {
                    if ((f.SFNew || !f.SFUploaded)
                            && !mStatusFlagsToUpload.contains(f)
                            && !mStatusFlagsUploading.containsKey(f)) {
                        // The flag is stamped with its node's database ID before queuing, which is
                        // why flags and tickets are only considered once the node itself is
                        // uploaded.
                        f.SFNodeDID = n.NodeDatabaseID;
                        mStatusFlagsToUpload.add(f);
                    }
                }
                for (CloudTicket t : n.NodeTickets) {
                    if ((t.CTNew || !t.CTUploaded) && !mTicketsToUpload.contains(t)
                            && !mTicketsUploading.containsKey(t)){
                        t.CTNodeDID = n.NodeDatabaseID;
                        mTicketsToUpload.add(t);
                    }
                }
            }
        }
        for (NodeGroup g : mGroups.values()){
            if (!mGroupsToUpload.contains(g.GroupID) && !mGroupsUploading.containsKey(g.GroupID)) {
                if (g.recheck()) {
                    if (!g.GroupUploaded && !g.isSpecial()) {
                        if (g.GroupNew) {
                            ArrayList<RPObject> objectsToCheck = new ArrayList<>(mObjects.values());
                            // The same dependency applies one level up. A new group is queued only
                            // when the first object containing it is no longer new, and a group
                            // that no object contains is not queued.
                            for (RPObject o : objectsToCheck) {
                                if (o.ObjectGroups.contains(g.GroupID)) {
                                    if (!o.ObjectNew) {
                                        mGroupsToUpload.add(g.GroupID);
                                    }
                                    break;
                                }
                            }
                        } else {
                            if (!mGroupsToUpload.contains(g.GroupID) && !mGroupsUploading.containsKey(g.GroupID))
                                mGroupsToUpload.add(g.GroupID);
                        }
                    }
                } else {
                    // A group that fails recheck is not queued. Instead it takes the project and
                    // building IDs of the first object that contains it. Empty values are skipped,
                    // so an existing ID is never overwritten with an empty string.
                    ArrayList<RPObject> objectsToCheck = new ArrayList<>(mObjects.values());
                    for (RPObject o : objectsToCheck) {
                        if (o.ObjectGroups.contains(g.GroupID)) {
                            if (!o.ObjectProjectID.isEmpty())
                                g.GroupProjectID = o.ObjectProjectID;
                            if (!o.ObjectBuildingID.isEmpty())
                                g.GroupBuildingID = o.ObjectBuildingID;
                            break;
                        }
                    }
                }
            }
        }
        for (ObjectPlan op : mPlansDeleting){
            boolean contains = mObjectPlansToDelete.contains(op);
            if (!contains && !mObjectPlansDeleting.containsKey(op))
                mObjectPlansToDelete.add(op);
        }
        // Objects that are already queued or in flight skip recheck.
        for (RPObject o : mObjects.values()){
            if (!mObjectsToUpload.contains(o.ObjectID) && !mObjectsUploading.containsKey(o.ObjectID))
                o.recheck();
            if (o.ObjectProjectUploaded && o.ObjectBuildingUploaded){
                boolean specialSign = false;
                if (!specialSign) {
                    if (!o.ObjectSymbolString.isEmpty() && o.ObjectSymbolCloudName.isEmpty()
                            && !mObjectSymbolsToUpload.contains(o.ObjectID) &&
                            !mObjectSymbolsUploading.containsKey(o.ObjectID))
                        mObjectSymbolsToUpload.add(o.ObjectID);
                    else {
                        // Plans and floors are only looked at when the branch above did not queue
                        // the symbol in this pass. Each object is added at most once per list,
                        // hence the breaks.
                        for (ObjectPlan p : o.ObjectPlans.values()) {
                            if (!p.ObjectPlanGraphicString.isEmpty() && p.ObjectPlanCloudName.isEmpty()
                                    && !mObjectPlansToUpload.contains(o.ObjectID)
                                    && !mObjectPlansUploading.containsKey(o.ObjectID)) {
                                if (!mObjectPlansToUpload.contains(o.ObjectID) && !mObjectPlansUploading.containsKey(o.ObjectID))
                                    mObjectPlansToUpload.add(o.ObjectID);
                                break;
                            }
                        }
                        for (ObjectPlan p : o.ObjectPlans.values()){
                            if (p.ObjectPlanNew || !p.ObjectPlanUploaded
                                    || !p.ObjectDeviceLocationsToDelete.isEmpty()){
                                if (!mObjectFloorToUpload.contains(o.ObjectID) &&
                                        !mObjectFloorsUploading.containsKey(o.ObjectID))
                                    mObjectFloorToUpload.add(o.ObjectID);
                                break;
                            }
                        }
                    }
                }
            } else {
                // Until both project and building are uploaded, the object itself is queued
                // instead of its symbol, plans or floors.
                if (!mObjectsToUpload.contains(o.ObjectID) && !mObjectsUploading.containsKey(o.ObjectID))
                    mObjectsToUpload.add(o.ObjectID);
            }
        }
    }

}
