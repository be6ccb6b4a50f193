package lordetro.rpbluetoothcontrol;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.regex.Pattern;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicHeader;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/*
This class handles all functions and data needed to display stuff and handles some interaction easily.
 */
public class BackgroundDataHandler {

    private LinkedHashMap<Integer, Node> mNodes; //id -> node
    private LinkedHashMap<Integer, NodeGroup> mGroups; //id -> Group
    private LinkedHashMap<Integer, RPObject> mObjects; //id -> Object
    private LinkedHashMap<Integer, Node> mNodesDeleting; //id -> Node to delete
    private String mUserId;
    RestRequest requestToDo;
    private boolean mTermsMarketingToUpload = false; //The marketing term was yet not uploaded to cloud
    private boolean mTermsUsageToUpload = false; //The usage term was yet not uploaded to cloud
    private Date mTermsMarketingUploading; //This variable is currently uploading this version to the cloud
    private Date mTermsUsageUploading; //This variable is currently uploading this version to the cloud
    private RPObject tempObject;
    private int mGroupID = 0;
    private int mObjectID = 0;
    private int mRelevantID = 0;
    private String base_cloud_url = "https://api-prod.example/api/";
    private RPSettings mSettings;
    public void getBuilding(int ObjectID, RPObject tempObject, boolean usePlannedBuilding){
        RPObject object = getObject(ObjectID);
        if(object == null){
            return;
        }
        HttpGet request;
        if(usePlannedBuilding) {
            request = new HttpGet(base_cloud_url + "Building/" + object.PlannedObjectBuildingID);
        } else {
            request = new HttpGet(base_cloud_url + "Building/" + object.ObjectBuildingID);
        }
        RestReply reply = new RestReply();
        // The handler reads the reply through requestToDo, which every new request replaces. It
        // relies on this request still being the current one when the handler runs.
        Runnable onReply = new Runnable() {
            public void run() {
                RestReply reply = requestToDo.reply;
                RPObject cloudObject = decodeObjectBuilding(reply.Response, tempObject);
                // A decoded ObjectID of 0 means no local copy exists yet. The backup and flags
                // mark the new entry as matching the cloud state before it gets a local ID.
                if(cloudObject.ObjectID == 0){//new object
                    cloudObject.makeBackup();
                    cloudObject.ObjectNew = false;
                    cloudObject.ObjectBuildingUploaded = true;
                    newObject(cloudObject);
                } else { //update existing object
                    RPObject sync = getObject(cloudObject.ObjectID);
                    sync.syncObject(cloudObject);
                }
            }
        };
        requestToDo = new RestRequest(request, reply, onReply, null, 8, mUserId);
    }

    /**
     * Hands out the next free local ID and stores the object under it, overwriting any ObjectID it
     * already had. ID 0 is never handed out, because an ObjectID of 0 marks an object as not yet
     * known locally. For example, with mObjectID at 0, the new ID is 1 and the counter ends at 2.
     * IDs already in mObjects are skipped.
     */
    public RPObject newObject(RPObject object){
        int newID = mObjectID;
        mObjectID ++;
        if(newID == 0){
            newID = mObjectID;
            mObjectID++;
        }
        while(mObjects.containsKey(newID)){
            newID = mObjectID;
            mObjectID++;
        }
        object.ObjectID = newID;
        mObjects.put(newID, object);
        return object;
    }

    public void getProject(final int ObjectID, boolean usePlannedProject) {
        RPObject object = getObject(ObjectID);
        if(object == null){
            return;
        }
        HttpGet request;
        if(usePlannedProject) {
            request = new HttpGet(base_cloud_url + "Project/" + object.PlannedObjectProjectID);
        } else {
            request = new HttpGet(base_cloud_url + "Project/" + object.ObjectProjectID);
        }
        RestReply reply = new RestReply();
        Runnable onReply = new Runnable() {
            public void run() {
                RestReply reply = requestToDo.reply;
                //get row versions
                try {
                    JSONObject projectJSON = new JSONObject(reply.Response);
                    object.ObjectProjectRowVersion = projectJSON.getString("rowVersion");
                    JSONArray groups = projectJSON.getJSONArray("nodes");
                    for (int i = 0; i < groups.length(); i++) {
                        JSONObject group = groups.getJSONObject(i);
                        // matches() tests the whole string, so with these literal type names it
                        // works as an equality check.
                        if (!group.getString("type").matches("WirelessBasicNode")) continue; //it's not what we want to update
                        for (NodeGroup tocheck : getGroups(object.ObjectGroups)){
                            // Pattern.quote makes the cloud ID match literally and in full, so
                            // characters that are special in a regex cannot change the result.
                            if(tocheck.GroupNodesID.matches(Pattern.quote(group.getString("id")))){
                                tocheck.GroupRowVersion = group.getString("rowVersion");
                                JSONArray children = group.getJSONArray("children");
                                for(int j = 0; j < children.length(); j++){
                                    JSONObject child = children.getJSONObject(j);
                                    if(!child.getString("type").matches("WirelessBasicLuminaire")) continue; //it's not what we want to update
                                    for(Node innerTocheck : getNodes(tocheck.GroupNodes)){
                                        if(innerTocheck.NodeDatabaseID.matches(Pattern.quote(child.getString("id")))){
                                            innerTocheck.NodeRowVersion = child.getString("rowVersion");
                                            // Only the first node with a matching database ID is
                                            // updated.
                                            break;
                                        }
                                    }
                                }
                                break;
                            }
                        }

                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                //now lets create/update groups
                ArrayList<NodeGroup> cloudGroups = decodeLightGroupsSingle(reply.Response);
                for (NodeGroup cloudGroup : cloudGroups) {
                    // Entries that decodeLightGroup could not read come back as null and are
                    // skipped.
                    if (cloudGroup != null) {
                        if (cloudGroup.GroupID == 0) { //new group
                            cloudGroup.makeBackup();
                            cloudGroup.GroupNew = false;
                            cloudGroup.GroupUploaded = true;
                            newGroup(cloudGroup);
                        } else { //update existing group
                            NodeGroup sync = getGroup(cloudGroup.GroupID);
                            sync.syncGroup(cloudGroup);
                        }
                    }
                }
                RPObject result = decodeObjectProject(reply.Response);
                if (result != null) {
                    // tempObject is replaced only when decoding succeeds. A failed decode keeps
                    // the previous value.
                    tempObject = result;
                }
            }
        };
        // Records which object the pending project request belongs to.
        mRelevantID = ObjectID;
        requestToDo = new RestRequest(request, reply, onReply, null, 9, mUserId);
    }

    /**
     * Assigns the counter value as it stands and advances it. Existing keys are not checked here.
     */
    public NodeGroup newGroup(NodeGroup group){
        int newID = mGroupID;
        mGroupID ++;
        group.GroupID = newID;
        mGroups.put(newID, group);
        return group;
    }
    /**
     * Each group is tagged with the ID and building ID of the project that contains it. Groups
     * that fail to decode are dropped. A parse error returns null, not an empty list.
     */
    public ArrayList<NodeGroup> decodeLightGroupsSingle(String string){
        ArrayList<NodeGroup> result = new ArrayList<>();
        try {
            JSONObject overall = new JSONObject(string);
            String projectID = overall.getString("id");
            String buildingID = overall.getString("buildingId");
            JSONArray groups = overall.getJSONArray("nodes");
            for (int i = 0; i < groups.length(); i ++) {
                NodeGroup temp = new NodeGroup();
                temp.GroupProjectID = projectID;
                temp.GroupBuildingID = buildingID;
                temp = decodeLightGroup(groups.get(i).toString(), temp);
                if(temp != null){
                    result.add(temp);
                }
            }
        } catch(JSONException e) {
            e.printStackTrace();
            return null;
        }
        return result;
    }

    /**
     * The project ID comes from the first non-special group that holds the ticket's node. If that
     * group has no project ID, the object owning the group supplies one. The method returns null
     * when neither has one. If no group holds the node, an empty project ID is sent. On a JSON
     * error the method returns "". It also overwrites input.CTProjectDID.
     */
    public String codeTicket(CloudTicket input) {
        String result = "";
        try {
            JSONObject decoded = new JSONObject();
            String projectID = "";
            for (NodeGroup group : getAllGroups()) {
                if (group.GroupSpecial) continue;
                if (group.GroupNodes.contains(input.CTNodeId)) {
                    projectID = group.GroupProjectID;
                    if (projectID.isEmpty()) {
                        for (RPObject object : getAllObjects()) {
                            if (object.ObjectGroups.contains(group.GroupID)) {
                                projectID = object.ObjectProjectID;
                                break;
                            }
                        }
                        if (projectID.isEmpty()) {
                            return null;
                        }
                    }
                    break;
                }
            }
            input.CTProjectDID = projectID;
            decoded.put("title", input.CTTitle);
            decoded.put("description", input.CTDescription);
            decoded.put("severity", input.getSeverityString());
            decoded.put("ticketState", input.getStateString());
            decoded.put("nodeId", input.CTNodeDID);
            decoded.put("eventId", input.CTEventDID);
            decoded.put("projectId", input.CTProjectDID);
            decoded.put("id", input.CTDatabaseId);
            decoded.put("dateModified", input.CTModified);
            decoded.put("dateCreated", input.CTCreated);
            decoded.put("state", input.getState());
            decoded.put("rowVersion", input.CTRowVersion);
            result = decoded.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Returns a copy, so changing the list leaves mObjects untouched.
     */
    public ArrayList<RPObject> getAllObjects() {
        return new ArrayList<>(mObjects.values());
    }

    public ArrayList<NodeGroup> getAllGroups(){
        return new ArrayList<>(mGroups.values());
    }

    public Node getNode(int ID) throws NodeNotFoundError {
        // Nodes waiting for deletion are still found. Unknown IDs throw rather than return null.
        if(mNodesDeleting.containsKey(ID)){
            return mNodesDeleting.get(ID);
        }
        Node result = mNodes.get(ID);
        if(result == null) throw new NodeNotFoundError();
        return result;
    }

    /**
     * Only fills in a project ID or node database ID that is empty. Returns false when either
     * cannot be resolved.
     */
    public boolean checkTicket(CloudTicket ticket){
        if(ticket.CTProjectDID.isEmpty()){
            String projectID = "";
            for(NodeGroup group : getAllGroups()){
                if(group.GroupSpecial) continue;
                if(group.GroupNodes.contains(ticket.CTNodeId)){
                    projectID = group.GroupProjectID;
                    if(projectID.isEmpty()){
                        for(RPObject object : getAllObjects()){
                            if(object.ObjectGroups.contains(group.GroupID)){
                                projectID = object.ObjectProjectID;
                                break;
                            }
                        }
                        if(projectID.isEmpty()){
                            return false;
                        }
                    }
                    break;
                }
            }
            ticket.CTProjectDID = projectID;
        }
        if(ticket.CTNodeDID.isEmpty()){
            try {
                ticket.CTNodeDID = getNode(ticket.CTNodeId).NodeDatabaseID;
            } catch (NodeNotFoundError nodeNotFoundError) {
                nodeNotFoundError.printStackTrace();
                return false;
            }
        }
        return true;
    }

    /**
     * For example, marketing=true, approval=true, version=3 builds
     * "user/terms?action=Approval&version=3&type=Marketing". The PUT has an empty JSON body.
     */
    public void uploadTerms(final boolean marketing, final boolean approval, int version){
        String toAdd = "user/terms";
        if(approval){
            toAdd += "?action=Approval";
        } else {
            toAdd += "?action=Revoke";
        }
        toAdd += "&version=" + Integer.toString(version);
        if(marketing){
            toAdd += "&type=Marketing";
        } else {
            toAdd += "&type=Usage";
        }
        HttpPut request = new HttpPut(base_cloud_url + toAdd);
        try {
            StringEntity params = new StringEntity("", "UTF8");
            params.setContentType(new BasicHeader("Content-Type", "application/json"));
            request.setHeader("Accept", "application/json");
            request.setHeader("Content-type", "application/json");
            request.setEntity(params);
        } catch (Exception e) {
            e.printStackTrace();
        }
        RestReply reply = new RestReply();
        Runnable onReply = new Runnable() {
            public void run() {
                RestReply reply = requestToDo.reply;
                // Both 200 and 201 count as success.
                finishTermsUpload(marketing,reply.Code == 200 || reply.Code == 201);
            }
        };
        requestToDo = new RestRequest(request, reply, onReply, null, 0, mUserId);
    }
    /**
     * Does nothing unless the matching Uploading date is set, so a reply with no upload marked in
     * progress is ignored. A failure sets the ToUpload flag again so the term stays pending.
     */
    public void finishTermsUpload(boolean marketing, boolean success){
        if(marketing){
            if(mTermsMarketingUploading == null) return;
            mTermsMarketingUploading = null;
            if(success){
                mSettings.SettingsDataAgreementUploaded = true;
            } else {
                mTermsMarketingToUpload = true;
            }
        } else {
            if(mTermsUsageUploading == null) return;
            mTermsUsageUploading = null;
            if(success){
                mSettings.SettingsUserAgreementUploaded = true;
            } else {
                mTermsUsageToUpload = true;
            }
        }
    }

    /**
     * Accepts values 0 to 4. Any other value leaves base_cloud_url unchanged.
     */
    public void setEnvironment(int env){
        if(env == 0){
            base_cloud_url = "https://api-dev.example/api/";
        } else if (env == 1){
            base_cloud_url = "https://api-staging.example/api/";
        } else if (env == 2){
            base_cloud_url = "https://api-prod.example/api/";
        } else if (env == 3){
            base_cloud_url = "https://portal-de.example/api/";
        } else if (env == 4){
            base_cloud_url = "https://portal-global.example/api/";
        }
    }
}
