package lordetro.rpbluetoothcontrol;

import android.content.Context;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.TimeZone;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicHeader;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BackgroundDataHandler {
    // class object to send cloud data in background

    // flag used to determine which objects are in the queue and to upload
    private LinkedHashMap<Integer, Node> mNodes;
    /**
     * Nodes, groups and objects are held by their integer ID. The *ToUpload lists are FIFO queues
     * of those IDs. The *Uploading maps hold what is in flight, keyed by the same ID, with the
     * start time from getDate().
     */
    private LinkedHashMap<Integer, NodeGroup> mGroups;
    private LinkedHashMap<Integer, RPObject> mObjects;
    /**
     * Holds nodes whose deletion is in flight. finishNodeUpload drops an entry here only on
     * success, and only if the ID is no longer in mNodes.
     */
    private LinkedHashMap<Integer, Node> mNodesDeleting;
    /**
     * A failed upload is appended again at the tail, so an ID can come back into this list after
     * it has been started.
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
    private ArrayList<ObjectPlan> mObjectPlansToDelete = new ArrayList<>();
    private LinkedHashMap<ObjectPlan, Date> mObjectPlansDeleting = new LinkedHashMap<>();
    private boolean mTermsMarketingToUpload = false;
    private boolean mTermsUsageToUpload = false;
    private Date mTermsMarketingUploading;
    private Date mTermsUsageUploading;
    private int mRelevantID = 0;
    private String mUserId;
    private Context mContext;

    // instance of REST
    private String base_cloud_url = "https://cloud-api.example/api/"; //path to the cloud API
    /**
     * Each new request overwrites this field, and the reply callbacks read their reply from
     * whatever request it holds when they run.
     */
    RestRequest requestToDo;

    /**
     * A later stage is reached only when every earlier queue is empty, because each stage returns
     * as soon as its own queue is non-empty. The extra in-flight checks in each stage therefore
     * only cover uploads of higher priority that are still running. Usage and marketing terms wait
     * for nothing.
     */
    public boolean nextUpload() {
        // searches for the next upload to be started with the following priority:
        // 1st usage terms
        // 2nd marketing terms
        // 3rd Nodes
        // 4th Groups
        // 5th ObjectPlans to be deleted
        // 6th Objects
        // 7th ObjectSymbols
        // 8th ObjectPlans to be uploaded
        // 9th ObjectFloors
        // 10th Events
        // 11th Status Flags
        // 12th Tickets
        // an upload is only started if no upload of a higher priority and none of the same kind is running
        // returns false if there is nothing to upload, true otherwise

        // if there are any usage terms to upload, these get the highest priority
        if (mTermsUsageToUpload || mTermsUsageUploading != null) {
            // start uploading if not already doing so
            if (mTermsUsageUploading == null) {
                // The terms stages stay active while their upload runs, so nothing else starts
                // until the terms upload finishes.
                startTermsUpload(true);
            }
            return true;
        }

        if (mTermsMarketingToUpload || mTermsMarketingUploading != null) {
            // start uploading if not already doing so
            if (mTermsMarketingUploading == null) {
                startTermsUpload(false);
            }
            return true;
        }

        // Only one node is in flight at a time. While it runs, this returns true and nothing of
        // lower priority starts.
        if (!mNodesToUpload.isEmpty()) {
            // skip if there is already a Node being uploaded
            // it only allows nodes to be uploaded one at a time
            if (mNodesUploading.isEmpty()) {
                // start upload of first element of queue
                startNodeUpload(mNodesToUpload.get(0));
                return true;
            } else
                return true;
        }

        if (!mGroupsToUpload.isEmpty()) {
            // mNodesToUpload is already empty here, so groups only wait for node and node config
            // uploads that are still running.
            if (!mNodesUploading.isEmpty() || !mNodeConfigsUploading.isEmpty())
                // a node still now is on uploading
                return true;
            // skip if there is already a Group being uploaded
            if (mGroupsUploading.isEmpty()) {
                // start upload of first element of queue
                startGroupUpload(mGroupsToUpload.get(0));
                return true;
            } else
                return true;
        }

        // if there is anything to delete, do this after all nodes and groups are uploaded
        if (!mObjectPlansToDelete.isEmpty()) {
            // Plan deletions run before object, symbol and plan uploads, so a plan is removed from
            // the cloud before uploads of lower priority start.
            if (!mNodesUploading.isEmpty() || !mNodeConfigsUploading.isEmpty()
                    || !mGroupsUploading.isEmpty())
                // a node or group still now is on uploading
                return true;
            // skip if there is already ObjectPlans being deleted
            if (mObjectPlansDeleting.isEmpty()) {
                // start upload of first element of queue
                startPlanDelete(mObjectPlansToDelete.get(0));
                return true;
            } else
                return true;
        }

        // if there are objects to upload, do this after all uploads of a higher priority are done
        if (!mObjectsToUpload.isEmpty()) {
            // Object uploads wait for plan deletions as well as node and group uploads.
            if (!mNodesUploading.isEmpty() || !mNodeConfigsUploading.isEmpty()
                    || !mGroupsUploading.isEmpty() || !mObjectPlansDeleting.isEmpty())
                // an upload of a higher priority is still running
                return true;
            // skip if there is already Objects being uploaded
            if (mObjectsUploading.isEmpty()) {
                // start upload of first element of queue
                startObjectUpload(mObjectsToUpload.get(0));
                return true;
            } else
                return true;
        }

        // if there are object symbols that need to be uploaded
        if (!mObjectSymbolsToUpload.isEmpty()) {
            // From this stage on, a running status upload also blocks the start.
            if (!mNodesUploading.isEmpty() || !mNodeConfigsUploading.isEmpty()
                    || !mGroupsUploading.isEmpty() || !mObjectPlansDeleting.isEmpty()
                    || !mObjectsUploading.isEmpty() || !mStatusUploading.isEmpty())
                // an upload of a higher priority is still running
                return true;
            // skip if there is already object symbols being uploaded
            if (mObjectSymbolsUploading.isEmpty()) {
                // start upload of first element of queue
                startObjectSymbolUpload(mObjectSymbolsToUpload.get(0));
                return true;
            } else
                return true;
        }

        // if there are object plans that need to be uploaded
        if (!mObjectPlansToUpload.isEmpty()) {
            if (!mNodesUploading.isEmpty() || !mNodeConfigsUploading.isEmpty()
                    || !mGroupsUploading.isEmpty() || !mObjectPlansDeleting.isEmpty()
                    || !mObjectsUploading.isEmpty() || !mStatusUploading.isEmpty()
                    || !mObjectSymbolsUploading.isEmpty())
                // an upload of a higher priority is still running
                return true;
            // skip if there is already object plans being uploaded
            if (mObjectPlansUploading.isEmpty()) {
                // start upload of first element of queue
                startObjectPlanUpload(mObjectPlansToUpload.get(0));
                return true;
            } else
                return true;
        }

        // if there are object floors that need to be uploaded
        if (!mObjectFloorToUpload.isEmpty()) {
            if (!mNodesUploading.isEmpty() || !mNodeConfigsUploading.isEmpty()
                    || !mGroupsUploading.isEmpty() || !mObjectPlansDeleting.isEmpty()
                    || !mObjectsUploading.isEmpty() || !mStatusUploading.isEmpty()
                    || !mObjectSymbolsUploading.isEmpty() || !mObjectPlansUploading.isEmpty())
                // an upload of a higher priority is still running
                return true;
            // skip if there is already object floors being uploaded
            if (mObjectFloorsUploading.isEmpty()) {
                // start upload of first element of queue
                startObjectFloorUpload(mObjectFloorToUpload.get(0));
                return true;
            } else
                return true;
        }

        // if there are events to be uploaded
        if (!mEventsToUpload.isEmpty()) {
            if (!mNodesUploading.isEmpty() || !mNodeConfigsUploading.isEmpty()
                    || !mGroupsUploading.isEmpty() || !mObjectPlansDeleting.isEmpty()
                    || !mObjectsUploading.isEmpty() || !mStatusUploading.isEmpty()
                    || !mObjectSymbolsUploading.isEmpty() || !mObjectPlansUploading.isEmpty()
                    || !mObjectFloorsUploading.isEmpty())
                // an upload of a higher priority is still running
                return true;
            // skip if there is already events being uploaded
            if (mEventsUploading.isEmpty()) {
                // start upload of first element of queue
                startEventUpload(mEventsToUpload.get(0));
                return true;
            } else
                return true;
        }

        // if there are status flags (updated events in the database) to be uploaded
        if (!mStatusFlagsToUpload.isEmpty()) {
            if (!mNodesUploading.isEmpty() || !mNodeConfigsUploading.isEmpty()
                    || !mGroupsUploading.isEmpty() || !mObjectPlansDeleting.isEmpty()
                    || !mObjectsUploading.isEmpty() || !mStatusUploading.isEmpty()
                    || !mObjectSymbolsUploading.isEmpty() || !mObjectPlansUploading.isEmpty()
                    || !mObjectFloorsUploading.isEmpty() || !mEventsUploading.isEmpty())
                // an upload of a higher priority is still running
                return true;
            // skip if there is already status flags being uploaded
            if (mStatusFlagsUploading.isEmpty()) {
                // start upload of first element of queue
                startStatusFlagUpload(mStatusFlagsToUpload.get(0));
                return true;
            } else
                return true;
        }

        // if there are tickets to be uploaded
        if (!mTicketsToUpload.isEmpty()) {
            if (!mNodesUploading.isEmpty() || !mNodeConfigsUploading.isEmpty()
                    || !mGroupsUploading.isEmpty() || !mObjectPlansDeleting.isEmpty()
                    || !mObjectsUploading.isEmpty() || !mStatusUploading.isEmpty()
                    || !mObjectSymbolsUploading.isEmpty() || !mObjectPlansUploading.isEmpty()
                    || !mObjectFloorsUploading.isEmpty() || !mEventsUploading.isEmpty()
                    || !mStatusFlagsUploading.isEmpty())
                // an upload of a higher priority is still running
                return true;
            // skip if there is already tickets being uploaded
            if (mTicketsUploading.isEmpty()) {
                // start upload of first element of queue
                startTicketUpload(mTicketsToUpload.get(0));
                return true;
            } else
                return true;
        }
        // False means every queue is empty and no terms upload is running. Node, group or other
        // uploads still in flight do not keep this true once their queues are empty.
        return false;
    }

    /**
     * An ID that is not queued is ignored, so a second call for an already started ID does
     * nothing.
     */
    public void startNodeUpload(int ID) {
        // sends node to upload task

        if (mNodesToUpload.contains(ID)) {
            // remove from queue
            mRelevantID = ID;
            // Remove by index found through indexOf. remove(ID) with an int would remove by
            // position, not by value. If the ID is queued twice, only the first entry goes.
            mNodesToUpload.remove(mNodesToUpload.indexOf(ID));
            // The ID is marked in flight before the request is built. finishNodeUpload acts only
            // on IDs in this map, so a callback that ran before this put would be ignored.
            mNodesUploading.put(ID, getDate());
            uploadNode(ID);
        }
    }


    public void uploadNode(int ID) {
        // decides if the node needs a post, delete or put request

        try {
            // gets the relevant Node
            Node node = getNode(ID);
            // puts the ID of the node to be uploaded in the variable
            mRelevantID = ID;

            // A new node is always posted, even if it is also flagged for deletion. Only a node
            // already in the cloud takes the delete or put path.
            if (node.NodeNew) {
                // post a new node
                postLight(node);
            } else if (node.NodeToDelete) {
                // node needs to be deleted
                deleteLight(node);
            } else {
                // update relevant node
                putLight(ID);
            }
        } catch (NodeNotFoundError nodeNotFoundError) {
            // finishNodeUpload with false appends the ID to the queue again, so a node that cannot
            // be found is retried on a later round.
            nodeNotFoundError.printStackTrace();
            // causes the Node to be deleted from the uploading list
            finishNodeUpload(ID, false);
        }
    }

    public void putLight(int ID) {
        //********************************************************************************************************************************************************************************************************
        //put a light (dimnpower...) to the cloud
        //********************************************************************************************************************************************************************************************************
        // get node with the given id
        try {
            // The put goes to the cloud record by NodeDatabaseID. The node must already have one
            // from an earlier post or decode.
            final Node node = getNode(ID);
            // start the http put request
            HttpPut request = new HttpPut(base_cloud_url + "Node/" + node.NodeDatabaseID);

            StringEntity se = null;
            // json stringentity
            try {
                se = new StringEntity(codeLight(node, false, true), "UTF8");
                se.setContentType(new BasicHeader("Content-Type", "application/json"));
                request.setHeader("Accept", "application/json");
                request.setHeader("Content-type", "application/json");
                request.setEntity(se);

            } catch (Exception e3) {
                e3.printStackTrace();
            }

            // create empty reply
            RestReply reply = new RestReply();
            // The network address is captured before the request. The callback finishes the upload
            // by this value, not by ID, and syncNode inside the callback cannot change which entry
            // is finished.
            final int nodeId = node.NodeNetworkAddress;
            Runnable pe = new Runnable() {
                public void run() {
                    // gets reply inside
                    RestReply reply = requestToDo.reply;
                    Node cloudNode = decodeLight(reply.Response);
                    // decodeLight returns null for a type other than WirelessBasicLuminaire or for
                    // a missing JSON field. The local node is then left unsynced, but success is
                    // still judged on the status code alone.
                    if (cloudNode != null) {
                        // put was successful
                        cloudNode.NodeUploaded = true;
                        // clear the remove flag if the node has no parent in the cloud
                        if (cloudNode.NodeGroupNodesID.isEmpty()) {
                            // The cloud parentId maps to NodeGroupNodesID. Empty means the node
                            // has no parent, so the pending remove flag is cleared.
                            node.NodeToRemove = false;
                        }
                        // Cleared before syncNode, so whatever syncNode sets for this flag takes
                        // effect last.
                        node.NodeUpdated = false;
                        node.syncNode(cloudNode);
                    }

                    // finish upload with success if status code is as expected
                    finishNodeUpload(nodeId, (reply.Code == 200 || reply.Code == 201));
                }
            };

            // upload and directly retrieve answer of the server
            requestToDo = new RestRequest(request, reply, pe, null, 5, mUserId);

        } catch (NodeNotFoundError nodeNotFoundError) {
            nodeNotFoundError.printStackTrace();
            // causes the Node to be deleted from the uploading list
            finishNodeUpload(ID, false);
        }
    }

    public void deleteLight(final Node node) {
        //********************************************************************************************************************************************************************************************************
        // delete node in the cloud
        //********************************************************************************************************************************************************************************************************

        // start http delete request to the given light in the database
        HttpDelete request = new HttpDelete(base_cloud_url + "Node/" + node.NodeDatabaseID);
        // create empty reply
        RestReply reply = new RestReply();

        Runnable pe = new Runnable() {
            public void run() {
                // get reply inside
                RestReply reply = requestToDo.reply;

                // Both 404 and 204 count as success. A node that is already absent in the cloud
                // needs no further delete. Any other code queues the ID again.
                finishNodeUpload(node.NodeNetworkAddress, (reply.Code == 404 || reply.Code == 204));
            }
        };

        // upload and directly retrieve answer of the server
        requestToDo = new RestRequest(request, reply, pe, null, 1, mUserId);
    }

    public void postLight(final Node node) {
        //********************************************************************************************************************************************************************************************************
        // posts a light in the cloud
        //********************************************************************************************************************************************************************************************************
        // needs a single node
        // start the http post request
        HttpPost request = new HttpPost(base_cloud_url + "Node");

        // json stringentity
        StringEntity se = null;
        try {
            // A post uses createLight, while a put uses codeLight, so the two requests send
            // different bodies.
            se = new StringEntity(createLight(node), "UTF8");
            se.setContentType(new BasicHeader("Content-Type", "application/json"));

            request.setHeader("Accept", "application/json");
            request.setHeader("Content-type", "application/json");
            request.setEntity(se);
        } catch (Exception e3) {
            e3.printStackTrace();
        }

        // create empty reply
        RestReply reply = new RestReply();

        final int nodeId = node.NodeNetworkAddress;
        Runnable pe = new Runnable() {
            public void run() {
                // get reply inside
                RestReply reply = requestToDo.reply;
                Node cloudNode = decodeLight(reply.Response);
                if (cloudNode != null) {
                    // post was successful
                    cloudNode.NodeUploaded = true;
                    // The cloud copy is marked not new before the sync, so the local node is not
                    // posted again on its next upload.
                    cloudNode.NodeNew = false;
                    node.NodeUpdated = false;
                    node.syncNode(cloudNode);

                    // If no object's groups contain the node, the event carries an empty project
                    // ID and object ID 0.
                    String project_id = "";
                    int object_id = 0;

                    // get object for the new event field
                    for (RPObject object : getAllObjects()) {
                        // getObjectNodeIDs looks the object up in mObjects by ObjectID, so every
                        // object returned by getAllObjects must be in that map.
                        ArrayList<Integer> objectNodes = getObjectNodeIDs(object.ObjectID);
                        for (Integer NodeID : objectNodes) {
                            // NodeID is unboxed here, so this compares values, not Integer
                            // references.
                            if (NodeID == node.NodeNetworkAddress) {
                                project_id = object.ObjectProjectID;
                                object_id = object.ObjectID;
                                break;
                            }
                        }
                        // The break inside the loop only leaves the inner loop, so the outer loop
                        // stops only once a non-empty project ID is found. A match whose object
                        // has an empty ObjectProjectID lets the search go on, and a later match
                        // overwrites object_id.
                        if (!project_id.isEmpty()) break;
                    }

                    CloudEvent event = new CloudEvent();
                    event.CELogLevel = 0;
                    event.CEDefaultMessage = "Node " + node.getEffectiveName() + " Created";
                    if (mContext != null) {
                        // The localized text replaces the fallback message whenever a context is
                        // available.
                        event.CEDefaultMessage = mContext.getString(R.string.event_created_node, node.getEffectiveName());
                    }

                    // Unix seconds are turned into the milliseconds Date expects, so 90 s becomes
                    // 90000 ms.
                    Date st = new Date(getCurrentUnixTime() * 1000);
                    // The pattern has no zone suffix or milliseconds. Setting the zone to GMT
                    // makes the text a UTC time.
                    SimpleDateFormat stF = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
                    stF.setTimeZone(TimeZone.getTimeZone("GMT"));
                    String xsdDateTimeString = stF.format(st);

                    event.CETimeStampUTC = xsdDateTimeString;
                    // The app creates this event itself, so the gateway timestamp is the same
                    // string as the UTC one.
                    event.CETimeStampGatewayUTC = xsdDateTimeString;

                    event.CEProjectDID = project_id;

                    event.CENodeDID = node.NodeDatabaseID;
                    event.CENodeId = node.NodeNetworkAddress;
                    event.CENodeEvent = true;

                    event.CEObjectId = object_id;

                    // upload new event created
                    createEvent(event);
                }

                // finish upload with success if status code is as expected
                finishNodeUpload(nodeId, (reply.Code == 200 || reply.Code == 201));
            }
        };

        // upload and directly retrieve answer of the server
        requestToDo = new RestRequest(request, reply, pe, null, 0, mUserId);
    }

    /**
     * Only IDs still in mNodesUploading are handled, so a second or late callback for the same ID
     * does nothing. On failure the ID goes to the tail of the queue, so other queued nodes are
     * tried first.
     */
    public void finishNodeUpload(int ID, boolean success) {
        // after an unsuccessful upload, sends the ID to the end of the queue
        if (mNodesUploading.containsKey(ID)) {
            mNodesUploading.remove(ID);
            // if this was successful
            if (success) {
                if (mNodes.containsKey(ID)) {
                    // turn off update flag in database
                    Node node = mNodes.get(ID);
                    node.NodeUploaded = true;
                    node.NodeNew = false;
                    node.makeBackup();
                    // This stores the same reference again. The flags and the backup are already
                    // set on the stored node.
                    mNodes.put(ID, node);
                } else if (mNodesDeleting.containsKey(ID)) {
                    // this was a complete deletion
                    mNodesDeleting.remove(ID);
                }
            } else {
                // add node to be uploaded later
                mNodesToUpload.add(ID);
            }
        }
    }

    /**
     * ObjectID must be in mObjects, since ObjectGroups is read without a null check. The IDs come
     * in mGroups insertion order, with duplicates dropped at their first occurrence.
     */
    public ArrayList<Integer> getObjectNodeIDs(int ObjectID) {
        // gets all nodes that are within one object
        RPObject object = mObjects.get(ObjectID);
        // get a list of all groups
        ArrayList<NodeGroup> all_groups = new ArrayList<>(mGroups.values());
        // create a list for the node networkaddresses that will be returned
        ArrayList<Integer> nodeIDs = new ArrayList<>();
        // go through all groups
        for (NodeGroup group : all_groups) {
            // check if the group is part of the given object
            if (object.ObjectGroups.contains(group.GroupID)) {
                // go through all nodes of the group
                for (Integer id : group.GroupNodes) {
                    // check if already contained in
                    if (!nodeIDs.contains(id)) {
                        // no, add to list
                        nodeIDs.add(id);
                    }
                }
            }
        }

        // return list containing all relevant nodes
        return nodeIDs;
    }

    /**
     * Any missing or mistyped required field throws JSONException, and the whole node is dropped
     * with null. Custom fields are optional, and unknown keys are ignored.
     */
    public Node decodeLight(String string) {
        //********************************************************************************************************************************************************************************************************
        // decode light from webservice answer to a standard light object
        //********************************************************************************************************************************************************************************************************

        Node node = new Node();

        try {
            // puts the response into json structure
            JSONObject jsonData = new JSONObject(string);
            // matches() needs the whole string to match the pattern. These literal keys hold no
            // regex characters, so this works as an exact, case-sensitive comparison.
            if (jsonData.getString("type").matches("WirelessBasicLuminaire")) {
                // get status of node into object of class
                node.NodeNew = false;
                node.NodeUploaded = true;
                node.NodeDisplayName = true;
                node.NodeCustomName = jsonData.getString("name");
                node.NodeLight = jsonData.getBoolean("isSwitchedOn");
                node.NodeDimmPower = jsonData.getBoolean("isDimmed");
                node.NodeDimmLevel = jsonData.getInt("dimmingLevel");
                node.NodeSoftwareVersion = jsonData.getString("radioModuleSWVersion");
                node.NodeHardwareVersion = jsonData.getString("radioModuleHWVersion");
                node.NodeLuminaireSoftwareVersion = jsonData.getString("luminaireModuleSWVersion");
                node.NodeLuminaireHardwareVersion = jsonData.getString("luminaireModuleHWVersion");
                node.NodeSerialNumber = jsonData.getString("serialNumber");
                node.NodeNetworkAddress = jsonData.getInt("networkAddress");
                node.NodeAddress = jsonData.getString("deviceAddress");
                // parentId is read with getString, so a JSON null here becomes the text "null",
                // not an empty string.
                node.NodeGroupNodesID = jsonData.getString("parentId");
                node.NodeUUIDHash = jsonData.getInt("nodeUuidHash");
                node.NodeProductType = jsonData.getInt("productTypeCode");
                node.NodeLastSeen = jsonData.getString("lastSeenUtc");
                node.NodeDatabaseID = jsonData.getString("id");
                node.NodeModified = jsonData.getString("dateModified");
                node.NodeCreated = jsonData.getString("dateCreated");
                node.NodeRowVersion = jsonData.getString("rowVersion");

                // gets the status, and returns true if it is anything other than "Ok"
                node.NodeLastError = !jsonData.getString("status").matches("Ok");

                // get the custom field array
                JSONArray customArray = jsonData.getJSONArray("customFields");
                // put fields into variables
                for (int i = 0; i < customArray.length(); i++) {
                    // get the current JSONObject
                    JSONObject customField = customArray.getJSONObject(i);
                    // get the value of the key field
                    String key = customField.getString("key");
                    if (key.matches("dimLevelReal")) {
                        // The value must be decimal integer text. parseInt throws
                        // NumberFormatException, which is not a JSONException, so it escapes this
                        // method instead of returning null.
                        node.NodeDimmLevelReal = Integer.parseInt(customField.getString("value"));
                        node.NodeDimmLevelRealRowVersion = customField.getString("rowVersion");
                        node.NodeDimmLevelRealId = customField.getString("id");
                    } else if (key.matches("dimPowerReal")) {
                        // parseBoolean gives true only for "true" in any letter case. Any other
                        // value reads as false.
                        node.NodeDimmPowerReal = Boolean.parseBoolean(customField.getString("value"));
                        node.NodeDimmPowerRealRowVersion = customField.getString("rowVersion");
                        node.NodeDimmPowerRealId = customField.getString("id");
                    } else if (key.matches("lightPowerReal")) {
                        node.NodeLightReal = Boolean.parseBoolean(customField.getString("value"));
                        node.NodePowerRealRowVersion = customField.getString("rowVersion");
                        node.NodePowerRealId = customField.getString("id");
                    } else if (key.matches("shortIntervalSet")) {
                        node.NodeShortIntervalSet = Boolean.parseBoolean(customField.getString("value"));
                        node.NodeShortIntervalSetRowVersion = customField.getString("rowVersion");
                        node.NodeShortIntervalSetId = customField.getString("id");
                    } else if (key.matches("shortIntervalReduced")) {
                        node.NodeShortIntervalReduced = Boolean.parseBoolean(customField.getString("value"));
                        node.NodeShortIntervalReducedRowVersion = customField.getString("rowVersion");
                        node.NodeShortIntervalReducedId = customField.getString("id");
                    } else if (key.matches("shortDateSet")) {
                        node.NodeShortDateSet = Boolean.parseBoolean(customField.getString("value"));
                        node.NodeShortDateSetRowVersion = customField.getString("rowVersion");
                        node.NodeShortDateSetId = customField.getString("id");
                    } else if (key.matches("longIntervalSet")) {
                        node.NodeLongIntervalSet = Boolean.parseBoolean(customField.getString("value"));
                        node.NodeLongIntervalSetRowVersion = customField.getString("rowVersion");
                        node.NodeLongIntervalSetId = customField.getString("id");
                    } else if (key.matches("longIntervalReduced")) {
                        node.NodeLongIntervalReduced = Boolean.parseBoolean(customField.getString("value"));
                        node.NodeLongIntervalReducedRowVersion = customField.getString("rowVersion");
                        node.NodeLongIntervalReducedId = customField.getString("id");
                    } else if (key.matches("longDateSet")) {
                        node.NodeLongDateSet = Boolean.parseBoolean(customField.getString("value"));
                        node.NodeLongDateSetRowVersion = customField.getString("rowVersion");
                        node.NodeLongDateSetId = customField.getString("id");
                    } else if (key.matches("AccumulatorCapacity")) {
                        // For these fields only the row version and ID are kept, so they can be
                        // written back later. The value itself is not taken from the cloud.
                        node.NodeAccumulatorCapacityRowVersion = customField.getString("rowVersion");
                        node.NodeAccumulatorCapacityId = customField.getString("id");
                    } else if (key.matches("BackupTime")) {
                        node.NodeAutonomieRowVersion = customField.getString("rowVersion");
                        node.NodeAutonomieId = customField.getString("id");
                    } else if (key.matches("OperationHours")) {
                        node.NodeRunTimeRowVersion = customField.getString("rowVersion");
                        node.NodeRunTimeId = customField.getString("id");
                    } else if (key.matches("ControlInputStatus")) {
                        node.NodeControlInputStatusRowVersion = customField.getString("rowVersion");
                        node.NodeControlInputStatusId = customField.getString("id");
                    } else if (key.matches("Temperature")) {
                        node.NodeTemperatureRowVersion = customField.getString("rowVersion");
                        node.NodeTemperatureId = customField.getString("id");
                    } else if (key.matches("NetworkKey")) {
                        // The key is stored as received from the custom field, with no parsing.
                        node.NodeNetworkKey = customField.getString("value");
                        node.NodeNetworkKeyRowVersion = customField.getString("rowVersion");
                        node.NodeNetworkKeyID = customField.getString("id");
                    } else if (key.matches("Removed")) {
                        node.NodeToRemoveRowVersion = customField.getString("rowVersion");
                        node.NodeToRemoveId = customField.getString("id");
                    } else if (key.matches("Intended")) {
                        node.NodeIntendedPower = Boolean.parseBoolean(customField.getString("value"));
                        node.NodeIntendedPowerRowVersion = customField.getString("rowVersion");
                        node.NodeIntendedPowerId = customField.getString("id");
                    } else if (key.matches("ManualPower")) {
                        node.NodeManualPower = Boolean.parseBoolean(customField.getString("value"));
                        node.NodeManualPowerRowVersion = customField.getString("rowVersion");
                        node.NodeManualPowerId = customField.getString("id");
                    }
                }
            } else {
                // not a light
                return null;
            }
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
        return node;
    }
}
