package lordetro.rpbluetoothcontrol;

import android.content.Context;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.TimeZone;
import java.util.regex.Pattern;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicHeader;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BackgroundDataHandler{

    RestRequest requestToDo;

    private Context mContext;

    private String mUserId;
    private String base_cloud_url = "https://backend.example/api/";

    private LinkedHashMap<Integer, NodeGroup> mGroupsDeleting;
    private LinkedHashMap<Integer, RPObject> mObjectsDeleting;

    private ArrayList<Integer> mGroupsToUpload, mObjectsToUpload;
    private ArrayList<CloudEvent> mEventsToUpload;

    private LinkedHashMap<Integer, Date> mGroupsUploading, mObjectsUploading;

	public void postProject(final int Tag, final RPObject object, final boolean update){
	     final String req = base_cloud_url + "Project";
	     final HttpPost request = new HttpPost(req);
	     StringEntity se;
	     
	     try {
	    	 String data = createObjectProject(object);   
	    	 
		     se = new StringEntity(data, "UTF8");
		     se.setContentType(new BasicHeader("Content-Type", "application/json"));		
	
		     request.setHeader("Accept","application/json");
		     request.setHeader("Content-type", "application/json");
		     request.setEntity(se);
		     
	     } catch (Exception e) {
	    	  e.printStackTrace();
	     }

	     RestReply reply = new RestReply();

         final int objectId = object.ObjectID;
	     Runnable pe = new Runnable(){

			@Override
			public void run() {
				RestReply reply = requestToDo.reply;
                // Tag 7 handles the reply to a create, decoded into a full project; Tag 8 handles
                // the reply to an update, read as a JSON tree of nodes. Any other tag only runs
                // the completion callback below.
                if (Tag == 7) {
                    RPObject cloudObject = decodeObjectProject(reply.Response);
                    if (cloudObject != null) {
                        object.ObjectProjectID = cloudObject.ObjectProjectID;
                        object.ObjectNew = false;
                        object.ObjectProjectUploaded = true;
                        object.ObjectProjectName = cloudObject.ObjectProjectName;
                        object.ObjectProjectRowVersion = cloudObject.ObjectProjectRowVersion;
                        object.ObjectProjectCustomRowVersion = cloudObject.ObjectProjectCustomRowVersion;
                        object.ObjectProjectCustomID = cloudObject.ObjectProjectCustomID;

                        for (NodeGroup group : getGroups(object.ObjectGroups)) {
                            group.GroupProjectID = object.ObjectProjectID;
                        }
                        // Groups waiting for deletion also get the new project id, so their later
                        // delete requests refer to the same cloud project.
                        for (NodeGroup group : getGroups(object.ObjectGroupsToDelete)) {
                            group.GroupProjectID = object.ObjectProjectID;
                        }

                        for (ObjectPlan plan : object.ObjectPlans.values()) {
                            for (ObjectPlan cloudPlan : cloudObject.ObjectPlans.values()) {
                                // Quoting turns matches() into an exact whole-string comparison,
                                // so names with regex characters such as "." or "(" are compared
                                // literally. The first cloud plan with the same name wins because
                                // of the break below.
                                if (plan.ObjectPlanName.matches(Pattern.quote(cloudPlan.ObjectPlanName))) {
                                    plan.ObjectPlanCloudID = cloudPlan.ObjectPlanCloudID;
                                    plan.ObjectPlanRowVersion = cloudPlan.ObjectPlanRowVersion;
                                    plan.ObjectPlanUploaded = true;
                                    plan.ObjectPlanNew = false;
                                    for (ObjectPlan.NodeCoordinates nc : plan.ObjectDeviceLocations.values()) {
                                        for (ObjectPlan.NodeCoordinates cloudNc : cloudPlan.ObjectDeviceLocations.values()) {
                                            // No break here, so if several cloud coordinates share
                                            // a node id, the last one in iteration order sets the
                                            // cloud ids.
                                            if (cloudNc.mNodeId == nc.mNodeId) {
                                                nc.mNCCloudID = cloudNc.mNCCloudID;
                                                nc.mNodeCloudID = cloudNc.mNodeCloudID;
                                                nc.mNCRowVersion = cloudNc.mNCRowVersion;
                                                nc.mNCNew = false;
                                                nc.mNCUploaded = true;

                                            }
                                        }
                                    }
                                    break;
                                }

                            }
                        }

                        object.ObjectNew = false;
                        object.ObjectProjectUploaded = true;
                        // The backup is taken before syncObject merges in the cloud copy.
                        object.makeBackup();
                        object.syncObject(cloudObject);
                        CloudEvent event = new CloudEvent();
                        event.CELogLevel = 0;
                        event.CEDefaultMessage = "Project " + object.ObjectProjectName + " Created";
                        if (mContext != null)
                            event.CEDefaultMessage = mContext.getString(R.string.event_created_object, object.ObjectProjectName);
                        // Whole seconds times 1000, so milliseconds are always dropped. For
                        // example, 1700000000123 ms becomes 1700000000 s and then 1700000000000
                        // ms.
                        Date st = new Date(getCurrentUnixTime() * 1000);
                        // The pattern has no zone suffix. Setting GMT below makes the text UTC.
                        SimpleDateFormat stF = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
                        stF.setTimeZone(TimeZone.getTimeZone("GMT"));
                        event.CETimeStampUTC = stF.format(st);
                        event.CETimeStampGatewayUTC = stF.format(st);
                        event.CEProjectDID = object.ObjectProjectID;
                        event.CENodeEvent = false;
                        event.CEObjectId = objectId;
                        createEvent(event);
                    }
                }
                else if (Tag == 8) {

                    try {
                        JSONObject jsonObject = new JSONObject(reply.Response);
                        object.ObjectProjectID = jsonObject.getString("id");
                        object.ObjectProjectRowVersion = jsonObject.getString("rowVersion");
                        object.ObjectProjectUploaded = true;

                        JSONArray array = jsonObject.getJSONArray("nodes");
                        for(int i = 0; i < array.length(); i++){
                            JSONObject jsonGroup = array.getJSONObject(i);

                            // "WirelessBasicNode" has no regex metacharacters, so matches() acts
                            // as equals() on the whole type string.
                            if(jsonGroup.getString("type").matches("WirelessBasicNode")) {
                                // only the first group matching the cloud id is updated
                                for (NodeGroup group : getGroups(object.ObjectGroups)) {
                                    // Only the first group whose GroupNodesID equals the cloud id
                                    // is updated. Its children are then matched to nodes by
                                    // NodeDatabaseID.
                                    if (group.GroupNodesID.matches(Pattern.quote(jsonGroup.getString("id")))) {
                                        group.GroupRowVersion = jsonGroup.getString("rowVersion");

                                        JSONArray childrenArray = jsonGroup.getJSONArray("children");
                                        for (int j = 0; j < childrenArray.length(); j++) {
                                            JSONObject jsonNode = childrenArray.getJSONObject(j);
                                            if (jsonNode.getString("type").matches("WirelessBasicLuminaire")) {
                                                for (Node node : getNodes(group.GroupNodes)) {
                                                    if (node.NodeDatabaseID.matches(Pattern.quote(jsonNode.getString("id")))) {
                                                        node.NodeRowVersion = jsonNode.getString("rowVersion");
                                                        break;
                                                    }
                                                }
                                            }
                                        }
                                        break;
                                    }
                                }
                            }
                        }

                        // After an update reply, the building part is flagged as not uploaded.
                        object.ObjectBuildingUploaded = false;

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                // Only HTTP 200 and 201 count as success. Updates finish the groups and then the
                // project. Creates go on to the building upload.
                if (update)uploadProjectOnlyCallback(objectId, reply.Code == 200 || reply.Code == 201);
                else finishObjectBuildingUpload(objectId, reply.Code == 200 || reply.Code == 201, false);
			}
	     };

	     // The callback reads the reply through requestToDo when it runs, not through the local
	     // reply above.
	     requestToDo = new RestRequest(request, reply, pe, null, 0, mUserId);
	}

    /**
     * Each group of the object is finished before the object itself.
     */
    public void uploadProjectOnlyCallback(int ID, boolean success){
        for(int groupID : getObjectGroupIDs(ID)){
            finishGroupUpload(groupID, success);
        }
        finishObjectProjectUpload(ID, success, false);
    }

    /**
     * Does nothing unless the group is in the uploading map. A failure queues the group again. A
     * success on a group that is only in the deleting map drops that entry.
     */
    public void finishGroupUpload(int ID, boolean success){
        if(mGroupsUploading.containsKey(ID)){
            mGroupsUploading.remove(ID);
            if(success){
                if(mGroups.containsKey(ID)) {
                    NodeGroup group = mGroups.get(ID);
                    group.GroupUploaded = true;
                    group.GroupNew = false;
                    group.makeBackup();
                    mGroups.put(ID, group);
                }else if(mGroupsDeleting.containsKey(ID)){
                    mGroupsDeleting.remove(ID);
                }
            }
            else{
                mGroupsToUpload.add(ID);
            }
        }

    }

    /**
     * For an object being deleted, the ID is queued again whether or not the call succeeded. Only
     * a successful delete sets ObjectProjectDeleted.
     */
    public void finishObjectProjectUpload(int ID, boolean success, boolean delete){
        if(mObjectsDeleting.containsKey(ID)){
            if(mObjectsUploading.containsKey(ID)){
                if(success && delete){
                    RPObject object = mObjectsDeleting.get(ID);
                    object.ObjectProjectDeleted = true;
                }
                mObjectsUploading.remove(ID);
                mObjectsToUpload.add(ID);

            }
        }else{
            for(RPObject object : getAllObjects()){
                if(mObjectsUploading.containsKey(object.ObjectID)){
                    mObjectsUploading.remove(object.ObjectID);
                    if(success){
                        object.ObjectProjectUploaded = true;
                        object.ObjectNew = false;
                        object.makeBackup();
                        mObjects.put(ID, object);
                    }else{
                        mObjectsToUpload.add(ID);
                    }
                }
            }
        }
    }

    /**
     * Returns the object's own list, so changes to it affect the object. An unknown ID gives a new
     * empty list.
     */
    public ArrayList<Integer> getObjectGroupIDs(int ObjectID){
        if(mObjects.containsKey(ObjectID)){
            RPObject object = mObjects.get(ObjectID);
            return object.ObjectGroups;
        }
        return new ArrayList<>();
    }

    public void createEvent(CloudEvent event){
        mEventsToUpload.add(event);
    }

    /**
     * Seconds since the epoch. Integer division drops the milliseconds.
     */
    public long getCurrentUnixTime(){
        return System.currentTimeMillis()/1000L;
    }

    /**
     * Ids missing from mNodes are skipped, and the remaining nodes keep the order of ids.
     */
    public ArrayList<Node> getNodes(ArrayList<Integer> ids){
        ArrayList<Node> nodes = new ArrayList<>();
        for(int i = 0; i < ids.size(); i++){
            if(mNodes.containsKey(ids.get(i))){
                nodes.add(mNodes.get(ids.get(i)));
            }
        }
        return nodes;
    }

    private LinkedHashMap<Integer, Node> mNodes;

    private LinkedHashMap<Integer, RPObject> mObjects;

    private LinkedHashMap<Integer, NodeGroup> mGroups;
}
