package lordetro.rpbluetoothcontrol;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.TimeZone;
import java.util.regex.Pattern;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicHeader;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BackgroundDataHandler {

    private String base_cloud_url = "https://cloud-api.example/api/";

    private int mRelevantID = 0;

    private String mUserId;

    private LinkedHashMap<Integer, NodeGroup> mGroups;
    private LinkedHashMap<Integer, NodeGroup> mGroupsDeleting;

    private ArrayList<Integer> mGroupsToUpload;
    private LinkedHashMap<Integer, Date> mGroupsUploading;

    RestRequest requestToDo;

    /**
     * Acts only on a group queued in mGroupsToUpload. It moves the ID from that list into
     * mGroupsUploading with the start time, then sends it. An ID not in the queue is ignored, so a
     * repeated call does not upload twice.
     */
    public void startGroupUpload(int GroupID) {

        if (mGroupsToUpload.contains(GroupID)) {
            mRelevantID = GroupID;
            // remove(int) on a list of Integer removes by position, so the ID is first turned into
            // its index; passing GroupID directly would drop whatever entry sits at that position.
            // Only the first occurrence of a duplicated ID is removed.
            mGroupsToUpload.remove(mGroupsToUpload.indexOf(GroupID));
            mGroupsUploading.put(GroupID, getDate());
            uploadGroup(GroupID);
        }
    }

    /**
     * A group present in both maps resolves to its mGroupsDeleting entry. Returns null when the ID
     * is in neither.
     */
    public NodeGroup getGroup(Integer ID) {
        if (mGroupsDeleting.containsKey(ID))
            return mGroupsDeleting.get(ID);
        return mGroups.get(ID);
    }

    /**
     * Picks the object that decides the request. Groups marked for deletion are looked up by
     * ObjectGroupsToDelete, first among objects pending deletion and then among all objects. Other
     * groups are looked up by ObjectGroups.
     */
    public void uploadGroup(int GroupID) {
        NodeGroup group = getGroup(GroupID);
        mRelevantID = GroupID;
        if (group.GroupToDelete) {

            for (RPObject object : getAllObjectsToDelete()) {
                if (!object.ObjectGroupsToDelete.contains(group.GroupID))
                    continue;

                RPObject planned = object;

                if (!planned.ObjectProjectID.isEmpty()) {
                    deleteProjectNode(group.GroupID, planned.ObjectID);
                }

                // Only the first object listing this group is used in this scan.
                break;
            }

            for (RPObject object : getAllObjects()) {
                if (!object.ObjectGroupsToDelete.contains(group.GroupID))
                    continue;

                RPObject planned = object;

                if (!planned.ObjectProjectID.isEmpty()) {
                    deleteProjectNode(group.GroupID, planned.ObjectID);
                }

                // The first matching object ends the call, so at most one request comes from this
                // scan even when several objects list the group.
                return;
            }
        } else {

            for (RPObject object : getAllObjects()) {
                if (!object.ObjectGroups.contains(group.GroupID))
                    continue;

                RPObject planned = object;

                // An object without a project ID sends nothing, and the scan still stops at it.
                if (!planned.ObjectProjectID.isEmpty()) {

                    // New groups are created with a POST; existing ones are updated with a PUT.
                    if (group.GroupNew) {
                        postProjectNode(group.GroupID, planned.ObjectID);
                    } else {
                        putGroup(group.GroupID, planned.ObjectID);
                    }
                }

                return;
            }
        }
    }

    /**
     * Updates the group's node on the server. It returns without sending anything when either the
     * group or the object is unknown.
     */
    public void putGroup(final int GroupID, int ObjectID) {
        NodeGroup group = getGroup(GroupID);
        RPObject object = getObject(ObjectID);

        if (group == null || object == null) {
            return;
        }

        final HttpPut request = new HttpPut(base_cloud_url + "node/" + group.GroupNodesID);

        // Copied before encoding so the request body carries the object's project ID.
        group.GroupProjectID = object.ObjectProjectID;

        try {
            StringEntity se = new StringEntity(codeLightGroup(group, false, false), "UTF8");
            se.setContentType(new BasicHeader("Content-Type", "application/json"));
            request.setHeader("Accept", "application/json");
            request.setHeader("Content-type", "application/json");
            request.setEntity(se);
        } catch (Exception e) {
            e.printStackTrace();
        }

        final RestReply reply = new RestReply();

        // Runs once the reply arrives. It reads requestToDo at that moment, not the local reply
        // object, so the reply must have been stored on the current requestToDo.
        Runnable pe = new Runnable() {
            @Override
            public void run() {
                RestReply element = requestToDo.reply;

                try {

                    JSONObject replyObject = new JSONObject(element.Response);

                    // Row versions are only taken from a reply of type "Node" whose id equals this
                    // group's node ID.
                    if (replyObject.getString("type").matches("Node")) {

                        NodeGroup Group;

                        Group = getGroup(GroupID);

                        // Pattern.quote makes matches() a literal whole-string comparison, so
                        // regex characters in a server ID cannot produce a false match.
                        if (Group.GroupNodesID.matches(Pattern.quote(replyObject.getString("id")))) {

                            Group.GroupRowVersion = replyObject.getString("rowVersion");

                            JSONArray cArray = replyObject.getJSONArray("children");

                            for (int j = 0; j < cArray.length(); j++) {

                                JSONObject child = cArray.getJSONObject(j);

                                if (child.getString("type").matches("WirelessBasicLuminaire")) {

                                    // Only the first node whose database ID equals the child's ID
                                    // gets the new rowVersion.
                                    for (Node node : getNodes(Group.GroupNodes)) {

                                        if (node.NodeDatabaseID.matches(Pattern.quote(child.getString("id")))) {

                                            node.NodeRowVersion = child.getString("rowVersion");
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // Called even when the body could not be parsed as JSON, so the group always
                // leaves the uploading state; only 200 and 201 count as success.
                finishGroupUpload(GroupID, element.Code == 200 || element.Code == 201);
            }
        };

        requestToDo = new RestRequest(request, reply, pe, null, 4, mUserId);
    }

    /**
     * Builds the JSON body for one luminaire node. Returns null when a group holding the node has
     * no project ID from either source, or when encoding fails.
     */
    public String createLight(Node node) {

        try {

            JSONObject nodeObject = new JSONObject();

            String plannedID = node.PlannedNodeDatabaseID;

            String project_id = "";

            // The project ID comes from the first non-special group that contains the node's
            // network address. If that group has none, it comes from the first object assigned to
            // that group. Only that one group is looked at.
            for (NodeGroup group : getAllGroups()) {

                if (group.GroupSpecial)
                    continue;

                if (!group.GroupNodes.contains(node.NodeNetworkAddress))
                    continue;

                project_id = group.GroupProjectID;

                if (project_id.isEmpty()) {

                    for (RPObject object : getAllObjects()) {

                        if (object.ObjectGroups.contains(group.GroupID)) {

                            RPObject planned = object;

                            project_id = planned.ObjectProjectID;
                            break;
                        }
                    }

                    // A matching group with no resolvable project ID makes the whole light
                    // unencodable. If no group contains the node at all, project_id stays empty
                    // and the payload is still built.
                    if (project_id.isEmpty()) {
                        return null;
                    }
                }

                break;
            }

            nodeObject.put("parentProjectId", JSONObject.NULL);
            nodeObject.put("name", node.getEffectiveName());
            nodeObject.put("isSwitchedOn", node.NodeLight);
            nodeObject.put("isDimmed", node.NodeDimmPower);
            nodeObject.put("dimmingLevel", node.NodeDimmLevel);

            nodeObject.put("luminaireModuleSWVersion", node.NodeLuminaireSoftwareVersion);
            nodeObject.put("luminaireModuleHWVersion", node.NodeLuminaireHardwareVersion);

            nodeObject.put("serialNumber", node.NodeSerialNumber);
            nodeObject.put("radioModuleSWVersion", node.NodeSoftwareVersion);
            nodeObject.put("radioModuleHWVersion", node.NodeHardwareVersion);

            nodeObject.put("networkAddress", node.NodeNetworkAddress);
            nodeObject.put("deviceAddress", node.NodeAddress);
            nodeObject.put("nodeUuidHash", node.NodeUUIDHash);
            nodeObject.put("productTypeCode", node.NodeProductType);
            nodeObject.put("productionNumber", node.NodeProductionNumber);

            try {
                // NodeLastSeen is read in the device's default time zone and written back out in
                // GMT. With the device at UTC+2, a stored "T14:00:00" is sent as "T12:00:00". An
                // unparsable value is sent as an empty string.
                Date nodeDate = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").parse(node.NodeLastSeen);

                SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
                df.setTimeZone(TimeZone.getTimeZone("GMT"));

                nodeObject.put("lastSeenUtc", df.format(nodeDate));
            } catch (ParseException e) {
                e.printStackTrace();
                nodeObject.put("lastSeenUtc", "");
            }

            nodeObject.put("type", "WirelessBasicLuminaire");
            nodeObject.put("parentId", node.NodeGroupNodesID);


            // Each custom field uses a distinct sortOrder running from 1 to 18 in array order; a
            // new field should take the next number.
            JSONArray customArray = new JSONArray();
            JSONObject customField;

            customField = new JSONObject();

            customField.put("nodeId", plannedID);
            customField.put("key", "lightPowerReal");
            customField.put("value", Boolean.toString(node.NodeLightReal));
            customField.put("sortOrder", 1);
            customField.put("projectId", project_id);
            customField.put("id", node.PlannedNodePowerRealId);
            customField.put("dateModified", "2016-07-05T23:22:21");
            customField.put("dateCreated", "2016-07-05T23:22:21");
            customField.put("state", "Added");
            customField.put("rowVersion", node.NodePowerRealRowVersion);

            customArray.put(customField);

            customField = new JSONObject();

            customField.put("nodeId", plannedID);
            customField.put("key", "dimPowerReal");
            customField.put("value", Boolean.toString(node.NodeDimmPowerReal));
            customField.put("sortOrder", 2);
            customField.put("projectId", project_id);
            customField.put("id", node.PlannedNodeDimmPowerRealId);
            customField.put("dateModified", "2016-07-05T23:22:21");
            customField.put("dateCreated", "2016-07-05T23:22:21");
            customField.put("state", "Added");
            customField.put("rowVersion", node.NodeDimmPowerRealRowVersion);

            customArray.put(customField);

            customField = new JSONObject();

            customField.put("nodeId", plannedID);
            customField.put("key", "dimLevelReal");
            customField.put("value", Integer.toString(node.NodeDimmLevelReal));
            customField.put("sortOrder", 3);
            customField.put("projectId", project_id);
            customField.put("id", node.PlannedNodeDimmLevelRealId);
            customField.put("dateModified", "2016-07-05T23:22:21");
            customField.put("dateCreated", "2016-07-05T23:22:21");
            customField.put("state", "Added");
            customField.put("rowVersion", node.NodeDimmLevelRealRowVersion);

            customArray.put(customField);

            customField = new JSONObject();

            customField.put("nodeId", plannedID);
            customField.put("key", "shortIntervalSet");
            customField.put("value", Boolean.toString(node.NodeShortIntervalSet));
            customField.put("sortOrder", 4);
            customField.put("projectId", project_id);
            customField.put("id", node.PlannedNodeShortIntervalSetId);
            customField.put("dateModified", "2016-07-05T23:22:21");
            customField.put("dateCreated", "2016-07-05T23:22:21");
            customField.put("state", "Added");
            customField.put("rowVersion", node.NodeShortIntervalSetRowVersion);

            customArray.put(customField);

            customField = new JSONObject();

            customField.put("nodeId", plannedID);
            customField.put("key", "shortIntervalReduced");
            customField.put("value", Boolean.toString(node.NodeShortIntervalReduced));
            customField.put("sortOrder", 5);
            customField.put("projectId", project_id);
            customField.put("id", node.PlannedNodeShortIntervalReducedId);
            customField.put("dateModified", "2016-07-05T23:22:21");
            customField.put("dateCreated", "2016-07-05T23:22:21");
            customField.put("state", "Added");
            customField.put("rowVersion", node.NodeShortIntervalReducedRowVersion);

            customArray.put(customField);

            customField = new JSONObject();

            customField.put("nodeId", plannedID);
            customField.put("key", "shortDateSet");
            customField.put("value", Boolean.toString(node.NodeShortDateSet));
            customField.put("sortOrder", 6);
            customField.put("projectId", project_id);
            customField.put("id", node.PlannedNodeShortDateSetId);
            customField.put("dateModified", "2016-07-05T23:22:21");
            customField.put("dateCreated", "2016-07-05T23:22:21");
            customField.put("state", "Added");
            customField.put("rowVersion", node.NodeShortDateSetRowVersion);

            customArray.put(customField);

            customField = new JSONObject();

            customField.put("nodeId", plannedID);
            customField.put("key", "longIntervalSet");
            customField.put("value", Boolean.toString(node.NodeLongIntervalSet));
            customField.put("sortOrder", 7);
            customField.put("projectId", project_id);
            customField.put("id", node.PlannedNodeLongIntervalSetId);
            customField.put("dateModified", "2016-07-05T23:22:21");
            customField.put("dateCreated", "2016-07-05T23:22:21");
            customField.put("state", "Added");
            customField.put("rowVersion", node.NodeLongIntervalSetRowVersion);

            customArray.put(customField);

            customField = new JSONObject();

            customField.put("nodeId", plannedID);
            customField.put("key", "longIntervalReduced");
            customField.put("value", Boolean.toString(node.NodeLongIntervalReduced));
            customField.put("sortOrder", 8);
            customField.put("projectId", project_id);
            customField.put("id", node.PlannedNodeLongIntervalReducedId);
            customField.put("dateModified", "2016-07-05T23:22:21");
            customField.put("dateCreated", "2016-07-05T23:22:21");
            customField.put("state", "Added");
            customField.put("rowVersion", node.NodeLongIntervalReducedRowVersion);

            customArray.put(customField);

            customField = new JSONObject();

            customField.put("nodeId", plannedID);
            customField.put("key", "longDateSet");
            customField.put("value", Boolean.toString(node.NodeLongDateSet));
            customField.put("sortOrder", 9);
            customField.put("projectId", project_id);
            customField.put("id", node.PlannedNodeLongDateSetId);
            customField.put("dateModified", "2016-07-05T23:22:21");
            customField.put("dateCreated", "2016-07-05T23:22:21");
            customField.put("state", "Added");
            customField.put("rowVersion", node.NodeLongDateSetRowVersion);

            customArray.put(customField);

            customField = new JSONObject();

            customField.put("nodeId", plannedID);
            customField.put("key", "Temperature");
            // Temperature, OperationHours, BackupTime and AccumulatorCapacity are put as raw
            // values, while the other flags are sent as "true"/"false" strings.
            customField.put("value", node.NodeTemperature);
            customField.put("sortOrder", 10);
            customField.put("projectId", project_id);
            customField.put("id", node.PlannedNodeTemperatureId);
            customField.put("dateModified", "2016-07-05T23:22:21");
            customField.put("dateCreated", "2016-07-05T23:22:21");
            customField.put("state", "Added");
            customField.put("rowVersion", node.NodeTemperatureRowVersion);

            customArray.put(customField);

            customField = new JSONObject();

            customField.put("nodeId", plannedID);
            customField.put("key", "OperationHours");
            // Runtime is divided by 3600 with integer division, so partial hours are dropped: 7199
            // gives 1 and 3600 gives 1.
            customField.put("value", node.NodeRunTime / 60L / 60L);
            customField.put("sortOrder", 11);
            customField.put("projectId", project_id);
            customField.put("id", node.PlannedNodeRunTimeId);
            customField.put("dateModified", "2016-07-05T23:22:21");
            customField.put("dateCreated", "2016-07-05T23:22:21");
            customField.put("state", "Added");
            customField.put("rowVersion", node.NodeRunTimeRowVersion);

            customArray.put(customField);

            customField = new JSONObject();

            customField.put("nodeId", plannedID);
            customField.put("key", "BackupTime");
            // Autonomy is sent in three buckets: up to 11 gives 1, 12 to 35 gives 3, and anything
            // above gives 8. Zero and negative values fall into the first bucket.
            if (node.NodeAutonomieReal <= 11) {
                customField.put("value", 1);
            } else if (node.NodeAutonomieReal <= 35) {
                customField.put("value", 3);
            } else {
                customField.put("value", 8);
            }
            customField.put("sortOrder", 12);
            customField.put("projectId", project_id);
            customField.put("id", node.PlannedNodeAutonomieId);
            customField.put("dateModified", "2016-07-05T23:22:21");
            customField.put("dateCreated", "2016-07-05T23:22:21");
            customField.put("state", "Added");
            customField.put("rowVersion", node.NodeAutonomieRowVersion);

            customArray.put(customField);

            customField = new JSONObject();

            customField.put("nodeId", plannedID);
            customField.put("key", "ControlInputStatus");
            customField.put("value", Boolean.toString(node.NodeControlInputStatus));
            customField.put("sortOrder", 13);
            customField.put("projectId", project_id);
            customField.put("id", node.PlannedNodeControlInputStatusId);
            customField.put("dateModified", "2016-07-05T23:22:21");
            customField.put("dateCreated", "2016-07-05T23:22:21");
            customField.put("state", "Added");
            customField.put("rowVersion", node.NodeControlInputStatusRowVersion);

            customArray.put(customField);

            customField = new JSONObject();

            customField.put("nodeId", plannedID);
            customField.put("key", "AccumulatorCapacity");
            customField.put("value", node.NodeLastTest.TestBatteryAfter);
            customField.put("sortOrder", 14);
            customField.put("projectId", project_id);
            customField.put("id", node.PlannedNodeAccumulatorCapacityId);
            customField.put("dateModified", "2016-07-05T23:22:21");
            customField.put("dateCreated", "2016-07-05T23:22:21");
            customField.put("state", "Added");
            customField.put("rowVersion", node.NodeAccumulatorCapacityRowVersion);

            customArray.put(customField);

            customField = new JSONObject();

            customField.put("nodeId", plannedID);
            customField.put("key", "Removed");
            customField.put("value", Boolean.toString(node.NodeToRemove));
            customField.put("sortOrder", 15);
            customField.put("projectId", project_id);
            customField.put("id", node.PlannedNodeToRemoveId);
            customField.put("dateModified", "2016-07-05T23:22:21");
            customField.put("dateCreated", "2016-07-05T23:22:21");
            customField.put("state", "Added");
            customField.put("rowVersion", node.NodeToRemoveRowVersion);

            customArray.put(customField);

            customField = new JSONObject();

            customField.put("nodeId", plannedID);
            customField.put("key", "Intended");
            customField.put("value", Boolean.toString(node.NodeIntendedPower));
            customField.put("sortOrder", 16);
            customField.put("projectId", project_id);
            customField.put("id", node.PlannedNodeIntendedPowerId);
            customField.put("dateModified", "2016-07-05T23:22:21");
            customField.put("dateCreated", "2016-07-05T23:22:21");
            customField.put("state", "Added");
            customField.put("rowVersion", node.NodeIntendedPowerRowVersion);

            customArray.put(customField);

            customField = new JSONObject();

            customField.put("nodeId", plannedID);
            customField.put("key", "ManualPower");
            customField.put("value", Boolean.toString(node.NodeManualPower));
            customField.put("sortOrder", 17);
            customField.put("projectId", project_id);
            customField.put("id", node.PlannedNodeManualPowerId);
            customField.put("dateModified", "2016-07-05T23:22:21");
            customField.put("dateCreated", "2016-07-05T23:22:21");
            customField.put("state", "Added");
            customField.put("rowVersion", node.NodeManualPowerRowVersion);

            customArray.put(customField);

            customField = new JSONObject();

            customField.put("nodeId", plannedID);
            customField.put("key", "NetworkKey");
            customField.put("value", node.NodeNetworkKey);
            customField.put("sortOrder", 18);
            customField.put("projectId", project_id);
            customField.put("id", node.PlannedNodeNetworkKeyID);
            customField.put("dateModified", "2016-07-05T23:22:21");
            customField.put("dateCreated", "2016-07-05T23:22:21");
            customField.put("state", "Added");
            customField.put("rowVersion", node.NodeNetworkKeyRowVersion);

            customArray.put(customField);

            nodeObject.put("customFields", customArray);

            nodeObject.put("events", "");
            nodeObject.put("statusFlags", "");
            nodeObject.put("tickets", "");


            boolean withError = false;

            // Any known error flag set to true marks the node "Error". An empty map, or one with
            // only false values, gives "Ok".
            for (Boolean b : node.NodeErrorsKnown.values()) {
                if (b) {
                    withError = true;
                    break;
                }
            }

            if (withError) {
                nodeObject.put("status", "Error");
            } else {
                nodeObject.put("status", "Ok");
            }

            nodeObject.put("projectId", project_id);
            nodeObject.put("id", plannedID);
            nodeObject.put("dateModified", node.NodeModified);
            nodeObject.put("dateCreated", node.NodeCreated);
            nodeObject.put("state", "Added");
            nodeObject.put("rowVersion", node.NodeRowVersion);

            return nodeObject.toString();

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Builds the JSON body for a group node with no children. Returns "" rather than null when
     * encoding fails.
     */
    public String createProjectNode(NodeGroup group) {

        try {

            JSONObject groupObject = new JSONObject();

            groupObject.put("parentProjectId", group.GroupProjectID);
            groupObject.put("name", group.GroupName);
            groupObject.put("type", "Node");
            groupObject.put("parentId", "");

            JSONArray childArray = new JSONArray();

            groupObject.put("children", childArray);

            groupObject.put("customFields", "null");

            groupObject.put("events", "");
            groupObject.put("statusFlags", "");
            groupObject.put("tickets", "");
            groupObject.put("status", "Ok");
            groupObject.put("projectId", group.GroupProjectID);
            groupObject.put("id", group.PlannedGroupNodesID);
            groupObject.put("dateModified", group.GroupModified);
            groupObject.put("dateCreated", group.GroupCreated);
            groupObject.put("state", group.getState());
            groupObject.put("rowVersion", "AAAAAAAAAAA=");

            return groupObject.toString();

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return "";
    }
}
