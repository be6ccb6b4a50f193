package lordetro.rpbluetoothcontrol;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds the JSON strings for single lights and for light groups. Every custom field carries the
 * same nodeId, projectId and timestamps as the light itself.
 */
public class BackgroundDataHandler {

    /* Serialize data */

    public String codeLight(Node node, boolean withStatus, boolean withFolders){
        JSONObject json = new JSONObject();
        try {
            String projectID = "";
            // The project ID is resolved differently for removed and active nodes. A removed node
            // takes it from the first object whose removed list holds its network address. An
            // active node takes it from the first non-special group containing it. If nothing
            // matches, projectID stays empty and serialization continues.
            if(node.NodeToRemove){
                for (RPObject entry : getAllObjects()) {
                    if(entry.ObjectRemovedNodes.contains(node.NodeNetworkAddress)){
                        projectID = entry.ObjectProjectID;
                        // A matching object with an empty project ID aborts the whole
                        // serialization and returns null.
                        if (projectID.isEmpty()){
                            return null;
                        }
                        break;
                    }
                }
            }else {
                for (NodeGroup group : getAllGroups()) {
                    // Special groups are skipped, so a node found only in special groups keeps an
                    // empty project ID.
                    if (!group.GroupSpecial && group.GroupNodes.contains(node.NodeNetworkAddress)) {
                        projectID = group.GroupProjectID;
                        if (projectID.isEmpty()) {
                            // Fall back to the project ID of the object containing the group
                            for (RPObject entry : getAllObjects()) {
                                if(entry.ObjectGroups.contains(group.GroupID)){
                                    projectID = entry.ObjectProjectID;
                                    break;
                                }
                            }
                            // Null is returned only when a matching group and its containing
                            // object both lack a project ID.
                            if (projectID.isEmpty()){
                                return null;
                            }
                        }
                        break;
                    }
                }
            }

            // For a single light, parentProjectId is always JSON null. The resolved project ID
            // goes into projectId instead.
            json.put("parentProjectId", JSONObject.NULL);
            json.put("name", node.getEffectiveName());
            json.put("isSwitchedOn", node.NodeLight);
            json.put("isDimmed", node.NodeDimmPower);
            json.put("dimmingLevel", node.NodeDimmLevel);
            json.put("luminaireModuleSWVersion", node.NodeLuminaireSoftwareVersion);
            json.put("luminaireModuleHWVersion", node.NodeLuminaireHardwareVersion);
            json.put("serialNumber", node.NodeSerialNumber);
            json.put("radioModuleSWVersion", node.NodeSoftwareVersion);
            json.put("radioModuleHWVersion", node.NodeHardwareVersion);
            json.put("networkAddress", node.NodeNetworkAddress);
            json.put("deviceAddress", node.NodeAddress);
            json.put("nodeUuidHash", node.NodeUUIDHash);
            json.put("productTypeCode", node.NodeProductType);
            json.put("productionNumber", node.NodeProductionNumber);
            try {
                // NodeLastSeen is parsed in the device's default time zone and then formatted in
                // GMT, so the text shifts by the zone offset. In a zone two hours ahead of GMT,
                // "...T12:00:00" becomes "...T10:00:00".
                Date lastSeen = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").parse(node.NodeLastSeen);
                SimpleDateFormat lastSeenFormatted = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
                lastSeenFormatted.setTimeZone(TimeZone.getTimeZone("GMT"));
                json.put("lastSeenUtc", lastSeenFormatted.format(lastSeen));
            } catch (ParseException e) {
                e.printStackTrace();
                json.put("lastSeenUtc", "");
            }
            json.put("type", "WirelessBasicLuminaire");
            json.put("parentId", node.NodeGroupNodesID);

            // Custom Fields
            JSONArray arrayCustomFields = new JSONArray();

            // Each custom field has its own id and rowVersion taken from the node. The value is
            // always sent as a string, whatever its type.
            JSONObject customfield_lightPowerReal = new JSONObject();
            customfield_lightPowerReal.put("nodeId", node.NodeDatabaseID);
            customfield_lightPowerReal.put("key", "lightPowerReal");
            customfield_lightPowerReal.put("value", Boolean.toString(node.NodeLightReal));
            customfield_lightPowerReal.put("sortOrder", 1);
            customfield_lightPowerReal.put("projectId", projectID);
            customfield_lightPowerReal.put("id", node.NodePowerRealId);
            customfield_lightPowerReal.put("dateModified", node.NodeModified);
            customfield_lightPowerReal.put("dateCreated", node.NodeCreated);
            customfield_lightPowerReal.put("state", node.getPowerState());
            customfield_lightPowerReal.put("rowVersion", node.NodePowerRealRowVersion);

            JSONObject customfield_dimmPowerReal = new JSONObject();
            customfield_dimmPowerReal.put("nodeId", node.NodeDatabaseID);
            customfield_dimmPowerReal.put("key", "dimPowerReal");
            customfield_dimmPowerReal.put("value", Boolean.toString(node.NodeDimmPowerReal));
            customfield_dimmPowerReal.put("sortOrder", 2);
            customfield_dimmPowerReal.put("projectId", projectID);
            customfield_dimmPowerReal.put("id", node.NodeDimmPowerRealId);
            customfield_dimmPowerReal.put("dateModified", node.NodeModified);
            customfield_dimmPowerReal.put("dateCreated", node.NodeCreated);
            customfield_dimmPowerReal.put("state", node.getDimmPowerState());
            customfield_dimmPowerReal.put("rowVersion", node.NodeDimmPowerRealRowVersion);

            JSONObject customfield_dimmLevelReal = new JSONObject();
            customfield_dimmLevelReal.put("nodeId", node.NodeDatabaseID);
            customfield_dimmLevelReal.put("key", "dimLevelReal");
            customfield_dimmLevelReal.put("value", Integer.toString(node.NodeDimmLevelReal));
            customfield_dimmLevelReal.put("sortOrder", 3);
            customfield_dimmLevelReal.put("projectId", projectID);
            customfield_dimmLevelReal.put("id", node.NodeDimmLevelRealId);
            customfield_dimmLevelReal.put("dateModified", node.NodeModified);
            customfield_dimmLevelReal.put("dateCreated", node.NodeCreated);
            customfield_dimmLevelReal.put("state", node.getDimmLevelState());
            customfield_dimmLevelReal.put("rowVersion", node.NodeDimmLevelRealRowVersion);

            JSONObject customfield_shortIntervalSet = new JSONObject();
            customfield_shortIntervalSet.put("nodeId", node.NodeDatabaseID);
            customfield_shortIntervalSet.put("key", "shortIntervalSet");
            customfield_shortIntervalSet.put("value", Boolean.toString(node.NodeShortIntervalSet));
            customfield_shortIntervalSet.put("sortOrder", 4);
            customfield_shortIntervalSet.put("projectId", projectID);
            customfield_shortIntervalSet.put("id", node.NodeShortIntervalSetId);
            customfield_shortIntervalSet.put("dateModified", node.NodeModified);
            customfield_shortIntervalSet.put("dateCreated", node.NodeCreated);
            customfield_shortIntervalSet.put("state", node.getShortIntervalSetState());
            customfield_shortIntervalSet.put("rowVersion", node.NodeShortIntervalSetRowVersion);

            JSONObject customfield_shortIntervalReduced = new JSONObject();
            customfield_shortIntervalReduced.put("nodeId", node.NodeDatabaseID);
            customfield_shortIntervalReduced.put("key", "shortIntervalReduced");
            customfield_shortIntervalReduced.put("value", Boolean.toString(node.NodeShortIntervalReduced));
            customfield_shortIntervalReduced.put("sortOrder", 5);
            customfield_shortIntervalReduced.put("projectId", projectID);
            customfield_shortIntervalReduced.put("id", node.NodeShortIntervalReducedId);
            customfield_shortIntervalReduced.put("dateModified", node.NodeModified);
            customfield_shortIntervalReduced.put("dateCreated", node.NodeCreated);
            customfield_shortIntervalReduced.put("state", node.getShortIntervalReducedState());
            customfield_shortIntervalReduced.put("rowVersion", node.NodeShortIntervalReducedRowVersion);

            JSONObject customfield_shortDateSet = new JSONObject();
            customfield_shortDateSet.put("nodeId", node.NodeDatabaseID);
            customfield_shortDateSet.put("key", "shortDateSet");
            customfield_shortDateSet.put("value", Boolean.toString(node.NodeShortDateSet));
            customfield_shortDateSet.put("sortOrder", 6);
            customfield_shortDateSet.put("projectId", projectID);
            customfield_shortDateSet.put("id", node.NodeShortDateSetId);
            customfield_shortDateSet.put("dateModified", node.NodeModified);
            customfield_shortDateSet.put("dateCreated", node.NodeCreated);
            customfield_shortDateSet.put("state", node.getShortDateSetState());
            customfield_shortDateSet.put("rowVersion", node.NodeShortDateSetRowVersion);

            JSONObject customfield_longIntervalSet = new JSONObject();
            customfield_longIntervalSet.put("nodeId", node.NodeDatabaseID);
            customfield_longIntervalSet.put("key", "longIntervalSet");
            customfield_longIntervalSet.put("value", Boolean.toString(node.NodeLongIntervalSet));
            customfield_longIntervalSet.put("sortOrder", 7);
            customfield_longIntervalSet.put("projectId", projectID);
            customfield_longIntervalSet.put("id", node.NodeLongIntervalSetId);
            customfield_longIntervalSet.put("dateModified", node.NodeModified);
            customfield_longIntervalSet.put("dateCreated", node.NodeCreated);
            customfield_longIntervalSet.put("state", node.getLongIntervalSetState());
            customfield_longIntervalSet.put("rowVersion", node.NodeLongIntervalSetRowVersion);

            JSONObject customfield_longIntervalReduced = new JSONObject();
            customfield_longIntervalReduced.put("nodeId", node.NodeDatabaseID);
            customfield_longIntervalReduced.put("key", "longIntervalReduced");
            customfield_longIntervalReduced.put("value", Boolean.toString(node.NodeLongIntervalReduced));
            customfield_longIntervalReduced.put("sortOrder", 8);
            customfield_longIntervalReduced.put("projectId", projectID);
            customfield_longIntervalReduced.put("id", node.NodeLongIntervalReducedId);
            customfield_longIntervalReduced.put("dateModified", node.NodeModified);
            customfield_longIntervalReduced.put("dateCreated", node.NodeCreated);
            customfield_longIntervalReduced.put("state", node.getLongIntervalReducedState());
            customfield_longIntervalReduced.put("rowVersion", node.NodeLongIntervalReducedRowVersion);

            JSONObject customfield_longDateSet = new JSONObject();
            customfield_longDateSet.put("nodeId", node.NodeDatabaseID);
            customfield_longDateSet.put("key", "longDateSet");
            customfield_longDateSet.put("value", Boolean.toString(node.NodeLongDateSet));
            customfield_longDateSet.put("sortOrder", 9);
            customfield_longDateSet.put("projectId", projectID);
            customfield_longDateSet.put("id", node.NodeLongDateSetId);
            customfield_longDateSet.put("dateModified", node.NodeModified);
            customfield_longDateSet.put("dateCreated", node.NodeCreated);
            customfield_longDateSet.put("state", node.getLongDateSetState());
            customfield_longDateSet.put("rowVersion", node.NodeLongDateSetRowVersion);

            JSONObject customfield_temperature = new JSONObject();
            customfield_temperature.put("nodeId", node.NodeDatabaseID);
            customfield_temperature.put("key", "Temperature");
            customfield_temperature.put("value", Integer.toString(node.NodeTemperature));
            customfield_temperature.put("sortOrder", 10);
            customfield_temperature.put("projectId", projectID);
            customfield_temperature.put("id", node.NodeTemperatureId);
            customfield_temperature.put("dateModified", node.NodeModified);
            customfield_temperature.put("dateCreated", node.NodeCreated);
            customfield_temperature.put("state", node.getTemperatureState());
            customfield_temperature.put("rowVersion", node.NodeTemperatureRowVersion);

            JSONObject customfield_runTime = new JSONObject();
            customfield_runTime.put("nodeId", node.NodeDatabaseID);
            customfield_runTime.put("key", "OperationHours");
            // NodeRunTime is in seconds and is reduced to whole hours with integer division, so
            // 7199 gives "1" and 7200 gives "2".
            customfield_runTime.put("value", Long.toString(node.NodeRunTime / 60L / 60L));
            customfield_runTime.put("sortOrder", 11);
            customfield_runTime.put("projectId", projectID);
            customfield_runTime.put("id", node.NodeRunTimeId);
            customfield_runTime.put("dateModified", node.NodeModified);
            customfield_runTime.put("dateCreated", node.NodeCreated);
            customfield_runTime.put("state", node.getRunTimeState());
            customfield_runTime.put("rowVersion", node.NodeRunTimeRowVersion);

            JSONObject customfield_autonomie = new JSONObject();
            customfield_autonomie.put("nodeId", node.NodeDatabaseID);
            customfield_autonomie.put("key", "BackupTime");
            // The raw value is bucketed into the three values 1, 3 and 8. Up to 11 (negatives
            // included) gives 1, 12 to 35 gives 3, and 36 or more gives 8.
            if(node.NodeAutonomieReal <= 11){
                customfield_autonomie.put("value", Integer.toString(1));
            }else if (node.NodeAutonomieReal <= 35){
                customfield_autonomie.put("value", Integer.toString(3));
            }else{
                customfield_autonomie.put("value", Integer.toString(8));
            }
            customfield_autonomie.put("sortOrder", 12);
            customfield_autonomie.put("projectId", projectID);
            customfield_autonomie.put("id", node.NodeAutonomieId);
            customfield_autonomie.put("dateModified", node.NodeModified);
            customfield_autonomie.put("dateCreated", node.NodeCreated);
            customfield_autonomie.put("state", node.getAutonomieState());
            customfield_autonomie.put("rowVersion", node.NodeAutonomieRowVersion);

            JSONObject customfield_controlInputStatus = new JSONObject();
            customfield_controlInputStatus.put("nodeId", node.NodeDatabaseID);
            customfield_controlInputStatus.put("key", "ControlInputStatus");
            customfield_controlInputStatus.put("value", Boolean.toString(node.NodeControlInputStatus));
            customfield_controlInputStatus.put("sortOrder", 13);
            customfield_controlInputStatus.put("projectId", projectID);
            customfield_controlInputStatus.put("id", node.NodeControlInputStatusId);
            customfield_controlInputStatus.put("dateModified", node.NodeModified);
            customfield_controlInputStatus.put("dateCreated", node.NodeCreated);
            customfield_controlInputStatus.put("state", node.getControlInputStatusState());
            customfield_controlInputStatus.put("rowVersion", node.NodeControlInputStatusRowVersion);

            JSONObject customfield_accumulatorCapacity = new JSONObject();
            customfield_accumulatorCapacity.put("nodeId", node.NodeDatabaseID);
            customfield_accumulatorCapacity.put("key", "AccumulatorCapacity");
            // This reads the battery value from the node's last test record rather than from a
            // field of the node itself.
            customfield_accumulatorCapacity.put("value", Integer.toString(node.NodeLastTest.TestBatteryAfter));
            customfield_accumulatorCapacity.put("sortOrder", 14);
            customfield_accumulatorCapacity.put("projectId", projectID);
            customfield_accumulatorCapacity.put("id", node.NodeAccumulatorCapacityId);
            customfield_accumulatorCapacity.put("dateModified", node.NodeModified);
            customfield_accumulatorCapacity.put("dateCreated", node.NodeCreated);
            customfield_accumulatorCapacity.put("state", node.getAccumulatorCapacityState());
            customfield_accumulatorCapacity.put("rowVersion", node.NodeAccumulatorCapacityRowVersion);

            JSONObject customfield_removed = new JSONObject();
            customfield_removed.put("nodeId", node.NodeDatabaseID);
            customfield_removed.put("key", "Removed");
            // The value mirrors NodeToRemove, the same flag that chose the project ID lookup
            // above.
            customfield_removed.put("value", Boolean.toString(node.NodeToRemove));
            customfield_removed.put("sortOrder", 15);
            customfield_removed.put("projectId", projectID);
            customfield_removed.put("id", node.NodeToRemoveId);
            customfield_removed.put("dateModified", node.NodeModified);
            customfield_removed.put("dateCreated", node.NodeCreated);
            customfield_removed.put("state", node.getToRemoveState());
            customfield_removed.put("rowVersion", node.NodeToRemoveRowVersion);

            JSONObject customfield_intended = new JSONObject();
            customfield_intended.put("nodeId", node.NodeDatabaseID);
            customfield_intended.put("key", "Intended");
            customfield_intended.put("value", Boolean.toString(node.NodeIntendedPower));
            customfield_intended.put("sortOrder", 16);
            customfield_intended.put("projectId", projectID);
            customfield_intended.put("id", node.NodeIntendedPowerId);
            customfield_intended.put("dateModified", node.NodeModified);
            customfield_intended.put("dateCreated", node.NodeCreated);
            customfield_intended.put("state", node.getIntendedState());
            customfield_intended.put("rowVersion", node.NodeIntendedPowerRowVersion);

            JSONObject customfield_manual = new JSONObject();
            customfield_manual.put("nodeId", node.NodeDatabaseID);
            customfield_manual.put("key", "ManualPower");
            customfield_manual.put("value", Boolean.toString(node.NodeManualPower));
            customfield_manual.put("sortOrder", 17);
            customfield_manual.put("projectId", projectID);
            customfield_manual.put("id", node.NodeManualPowerId);
            customfield_manual.put("dateModified", node.NodeModified);
            customfield_manual.put("dateCreated", node.NodeCreated);
            customfield_manual.put("state", node.getManualState());
            customfield_manual.put("rowVersion", node.NodeManualPowerRowVersion);

            // The array order follows sortOrder 1 to 17. NetworkKey is appended afterwards as 18.
            arrayCustomFields.put(customfield_lightPowerReal);
            arrayCustomFields.put(customfield_dimmPowerReal);
            arrayCustomFields.put(customfield_dimmLevelReal);
            arrayCustomFields.put(customfield_shortIntervalSet);
            arrayCustomFields.put(customfield_shortIntervalReduced);
            arrayCustomFields.put(customfield_shortDateSet);
            arrayCustomFields.put(customfield_longIntervalSet);
            arrayCustomFields.put(customfield_longIntervalReduced);
            arrayCustomFields.put(customfield_longDateSet);
            arrayCustomFields.put(customfield_temperature);
            arrayCustomFields.put(customfield_runTime);
            arrayCustomFields.put(customfield_autonomie);
            arrayCustomFields.put(customfield_controlInputStatus);
            arrayCustomFields.put(customfield_accumulatorCapacity);
            arrayCustomFields.put(customfield_removed);
            arrayCustomFields.put(customfield_intended);
            arrayCustomFields.put(customfield_manual);

            // The value is written as stored on the node, without string conversion, unlike the
            // other fields.
            JSONObject customfield_networkKey = new JSONObject();
            customfield_networkKey.put("nodeId", node.NodeDatabaseID);
            customfield_networkKey.put("key", "NetworkKey");
            customfield_networkKey.put("value", node.NodeNetworkKey);
            customfield_networkKey.put("sortOrder", 18);
            customfield_networkKey.put("projectId", projectID);
            customfield_networkKey.put("id", node.NodeNetworkKeyID);
            customfield_networkKey.put("dateModified", node.NodeModified);
            customfield_networkKey.put("dateCreated", node.NodeCreated);
            customfield_networkKey.put("state", node.getNetworkKeyState());
            customfield_networkKey.put("rowVersion", node.NodeNetworkKeyRowVersion);

            arrayCustomFields.put(customfield_networkKey);

            json.put("customFields", arrayCustomFields);

            // These keys are always sent as empty strings.
            json.put("events", "");
            json.put("statusFlags", "");
            json.put("tickets", "");

            boolean errorDetected = false;
            // Any true entry in NodeErrorsKnown marks the light as "Error". An empty map gives
            // "Ok".
            for (Boolean node_status: node.NodeErrorsKnown.values()) {
                if(node_status){
                    errorDetected = true;
                    break;
                }
            }
            if(errorDetected){
                json.put("status", "Error");
            }else{
                json.put("status", "Ok");
            }
            // A changed error status requires the node to be uploaded again
            if(errorDetected != node.NodeLastError){
                node.NodeUploaded = false;
            }

            json.put("projectId", projectID);
            json.put("id", node.NodeDatabaseID);
            json.put("dateModified", node.NodeModified);
            json.put("dateCreated", node.NodeCreated);
            json.put("state", node.getState());
            json.put("rowVersion", node.NodeRowVersion);

            String result = json.toString();

            return result;
        }catch (JSONException e){
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Returns the group with its lights nested under "children". It returns an empty string, not
     * null, when JSON building fails. Calling it overwrites NodeGroupNodesID on every node of the
     * group.
     */
    public String codeLightGroup(NodeGroup group, boolean withStatus, boolean withFolders) {

        try {
            JSONObject json = new JSONObject();
            boolean errorDetected = false;

            // For groups, the group's own project ID is used for both parentProjectId and
            // projectId. No lookup through objects is done.
            json.put("parentProjectId", group.GroupProjectID);
            json.put("name", group.GroupName);
            json.put("type", "Node");
            json.put("parentId", "");

            JSONArray array = new JSONArray();
            // Nodes are looked up by the addresses listed in the group, so only nodes that resolve
            // appear as children.
            ArrayList<Node> groupNodes = getNodes(group.GroupNodes);
            for (Node node : groupNodes) {
                // This must run before codeLight, because codeLight writes this value as the
                // light's parentId. It is set even on new nodes that are skipped below.
                node.NodeGroupNodesID = group.GroupNodesID;
                // Nodes that are still new are not serialized
                if (!node.NodeNew) {
                    // This parses the string that codeLight builds for one light. The folders flag
                    // is always false for children.
                    JSONObject nodeSerialization = new JSONObject(codeLight(node, withStatus, false));
                    array.put(nodeSerialization);
                }
                // Once one node reports an error, the remaining nodes skip the error scan. Their
                // NodeUploaded flags are unaffected here, because only codeLight clears them.
                if(!errorDetected) {
                    for (Boolean node_status: node.NodeErrorsKnown.values()) {
                        if(node_status){
                            errorDetected = true;
                            break;
                        }
                    }
                }
            }
            json.put("children", array);
            json.put("customFields", "null");
            json.put("events", "");
            json.put("statusFlags", "");
            json.put("tickets", "");
            // The group status is "Error" if any of its nodes, including new ones, has a known
            // error.
            if(errorDetected){
                json.put("status", "Error");
            }else{
                json.put("status", "Ok");
            }
            json.put("projectId", group.GroupProjectID);
            // GroupNodesID is both the group's id here and the parentId of each child light.
            json.put("id", group.GroupNodesID);
            json.put("dateModified", group.GroupModified);
            json.put("dateCreated", group.GroupCreated);
            json.put("state", group.getState());
            json.put("rowVersion", group.GroupRowVersion);

            String result = json.toString();

            return result;
        }catch (JSONException e){
            e.printStackTrace();
        }
        return "";
    }


}
