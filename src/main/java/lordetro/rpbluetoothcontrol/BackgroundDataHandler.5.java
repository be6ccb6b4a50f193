package lordetro.rpbluetoothcontrol;
import java.util.regex.Pattern;
import org.apache.http.client.methods.HttpDelete;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Converts local buildings and projects to and from cloud json, and prepares cloud delete
 * requests.
 */
public class BackgroundDataHandler {
    private String mUserId;
    private String base_cloud_url = "https://cloud-api.example/api/";
    RestRequest requestToDo;

    //Encodes a project as json for the cloud; the light groups are only added as nodes when withNodes is set
    public String codeObjectProject(RPObject project, boolean withStatus, boolean withFolders, boolean withNodes) {
        try {
            JSONObject jo2 = new JSONObject();
            jo2.put("name", project.ObjectProjectName);

            if (withNodes) {
                JSONArray nodes = new JSONArray();
                //new groups are left out
                for (NodeGroup g : getGroups(project.ObjectGroups)) {
                    if (!g.GroupNew) {
                        // Each group is encoded to a string and parsed back, so it nests as a json
                        // object rather than as a quoted string.
                        nodes.put(new JSONObject(codeLightGroup(g, withStatus, false)));
                    }
                }
                jo2.put("nodes", nodes);
            } else {
                // Without nodes the key is still written, as json null, rather than left out.
                jo2.put("nodes", JSONObject.NULL);
            }

            jo2.put("defaultConfigId", "");
            jo2.put("buildingId", project.ObjectBuildingID);
            jo2.put("projectType", "WirelessBasic");
            JSONArray customfields = new JSONArray();

            JSONObject customfield = new JSONObject();
            customfield.put("key", "intervalShort");
            customfield.put("value", project.ObjectShortInterval);
            // sortOrder runs from 0 to 11 in this order. Decoding finds fields by key, so the
            // order only matters to the receiver.
            customfield.put("sortOrder", 0);
            customfield.put("projectId", project.ObjectProjectID);
            customfield.put("id", project.ObjectShortIntervalID);
            customfield.put("dateModified", project.ObjectModified);
            customfield.put("dateCreated", project.ObjectCreated);
            // An empty id means the field has no cloud record yet, so it is sent as "Added"
            // whatever the project state is. All twelve custom fields follow this rule.
            if (project.ObjectShortIntervalID.isEmpty()) {
                customfield.put("state", "Added");
            } else {
                customfield.put("state", project.getProjectState());
            }
            customfield.put("rowVersion", project.ObjectShortIntervalRowVersion);
            customfields.put(customfield);
            JSONObject customfield1 = new JSONObject();
            customfield1.put("key", "intervalLong");
            customfield1.put("value", project.ObjectLongInterval);
            customfield1.put("sortOrder", 1);
            customfield1.put("projectId", project.ObjectProjectID);
            customfield1.put("id", project.ObjectLongIntervalID);
            customfield1.put("dateModified", project.ObjectModified);
            customfield1.put("dateCreated", project.ObjectCreated);
            if (project.ObjectLongIntervalID.isEmpty()) {
                customfield1.put("state", "Added");
            } else {
                customfield1.put("state", project.getProjectState());
            }
            customfield1.put("rowVersion", project.ObjectLongIntervalRowVersion);
            customfields.put(customfield1);
            JSONObject customfield2 = new JSONObject();
            customfield2.put("key", "intervalReducedShort");
            customfield2.put("value", project.ObjectShortIntervalReduced);
            customfield2.put("sortOrder", 2);
            customfield2.put("projectId", project.ObjectProjectID);
            customfield2.put("id", project.ObjectShortIntervalReducedID);
            customfield2.put("dateModified", project.ObjectModified);
            customfield2.put("dateCreated", project.ObjectCreated);
            if (project.ObjectShortIntervalReducedID.isEmpty()) {
                customfield2.put("state", "Added");
            } else {
                customfield2.put("state", project.getProjectState());
            }
            customfield2.put("rowVersion", project.ObjectShortIntervalReducedRowVersion);
            customfields.put(customfield2);
            JSONObject customfield3 = new JSONObject();
            customfield3.put("key", "intervalReducedLong");
            customfield3.put("value", project.ObjectLongIntervalReduced);
            customfield3.put("sortOrder", 3);
            customfield3.put("projectId", project.ObjectProjectID);
            customfield3.put("id", project.ObjectLongIntervalReducedID);
            customfield3.put("dateModified", project.ObjectModified);
            customfield3.put("dateCreated", project.ObjectCreated);
            if (project.ObjectLongIntervalReducedID.isEmpty()) {
                customfield3.put("state", "Added");
            } else {
                customfield3.put("state", project.getProjectState());
            }
            customfield3.put("rowVersion", project.ObjectLongIntervalReducedRowVersion);
            customfields.put(customfield3);
            JSONObject customfield4 = new JSONObject();
            customfield4.put("key", "dateDaysShort");
            customfield4.put("value", project.ObjectShortDateDays);
            customfield4.put("sortOrder", 4);
            customfield4.put("projectId", project.ObjectProjectID);
            customfield4.put("id", project.ObjectShortDateDaysID);
            customfield4.put("dateModified", project.ObjectModified);
            customfield4.put("dateCreated", project.ObjectCreated);
            if (project.ObjectShortDateDaysID.isEmpty()) {
                customfield4.put("state", "Added");
            } else {
                customfield4.put("state", project.getProjectState());
            }
            customfield4.put("rowVersion", project.ObjectShortDateDaysRowVersion);
            customfields.put(customfield4);
            JSONObject customfield5 = new JSONObject();
            customfield5.put("key", "dateHoursShort");
            customfield5.put("value", project.ObjectShortDateHours);
            customfield5.put("sortOrder", 5);
            customfield5.put("projectId", project.ObjectProjectID);
            customfield5.put("id", project.ObjectShortDateHoursID);
            customfield5.put("dateModified", project.ObjectModified);
            customfield5.put("dateCreated", project.ObjectCreated);
            if (project.ObjectShortDateHoursID.isEmpty()) {
                customfield5.put("state", "Added");
            } else {
                customfield5.put("state", project.getProjectState());
            }
            customfield5.put("rowVersion", project.ObjectShortDateHoursRowVersion);
            customfields.put(customfield5);
            JSONObject customfield6 = new JSONObject();
            customfield6.put("key", "dateMinutesShort");
            customfield6.put("value", project.ObjectShortDateMinutes);
            customfield6.put("sortOrder", 6);
            customfield6.put("projectId", project.ObjectProjectID);
            customfield6.put("id", project.ObjectShortDateMinutesID);
            customfield6.put("dateModified", project.ObjectModified);
            customfield6.put("dateCreated", project.ObjectCreated);
            if (project.ObjectShortDateMinutesID.isEmpty()) {
                customfield6.put("state", "Added");
            } else {
                customfield6.put("state", project.getProjectState());
            }
            customfield6.put("rowVersion", project.ObjectShortDateMinutesRowVersion);
            customfields.put(customfield6);
            JSONObject customfield7 = new JSONObject();
            customfield7.put("key", "dateMonthsLong");
            customfield7.put("value", project.ObjectLongDateMonths);
            customfield7.put("sortOrder", 7);
            customfield7.put("projectId", project.ObjectProjectID);
            customfield7.put("id", project.ObjectLongDateMonthsID);
            customfield7.put("dateModified", project.ObjectModified);
            customfield7.put("dateCreated", project.ObjectCreated);
            if (project.ObjectLongDateMonthsID.isEmpty()) {
                customfield7.put("state", "Added");
            } else {
                customfield7.put("state", project.getProjectState());
            }
            customfield7.put("rowVersion", project.ObjectLongDateMonthsRowVersion);
            customfields.put(customfield7);
            JSONObject customfield8 = new JSONObject();
            customfield8.put("key", "dateDaysLong");
            customfield8.put("value", project.ObjectLongDateDays);
            customfield8.put("sortOrder", 8);
            customfield8.put("projectId", project.ObjectProjectID);
            customfield8.put("id", project.ObjectLongDateDaysID);
            customfield8.put("dateModified", project.ObjectModified);
            customfield8.put("dateCreated", project.ObjectCreated);
            if (project.ObjectLongDateDaysID.isEmpty()) {
                customfield8.put("state", "Added");
            } else {
                customfield8.put("state", project.getProjectState());
            }
            customfield8.put("rowVersion", project.ObjectLongDateDaysRowVersion);
            customfields.put(customfield8);
            JSONObject customfield9 = new JSONObject();
            customfield9.put("key", "dateHoursLong");
            customfield9.put("value", project.ObjectLongDateHours);
            customfield9.put("sortOrder", 9);
            customfield9.put("projectId", project.ObjectProjectID);
            customfield9.put("id", project.ObjectLongDateHoursID);
            customfield9.put("dateModified", project.ObjectModified);
            customfield9.put("dateCreated", project.ObjectCreated);
            if (project.ObjectLongDateHoursID.isEmpty()) {
                customfield9.put("state", "Added");
            } else {
                customfield9.put("state", project.getProjectState());
            }
            customfield9.put("rowVersion", project.ObjectLongDateHoursRowVersion);
            customfields.put(customfield9);
            JSONObject customfield10 = new JSONObject();
            customfield10.put("key", "dateMinutesLong");
            customfield10.put("value", project.ObjectLongDateMinutes);
            customfield10.put("sortOrder", 10);
            customfield10.put("projectId", project.ObjectProjectID);
            customfield10.put("id", project.ObjectLongDateMinutesID);
            customfield10.put("dateModified", project.ObjectModified);
            customfield10.put("dateCreated", project.ObjectCreated);
            if (project.ObjectLongDateMinutesID.isEmpty()) {
                customfield10.put("state", "Added");
            } else {
                customfield10.put("state", project.getProjectState());
            }
            customfield10.put("rowVersion", project.ObjectLongDateMinutesRowVersion);
            customfields.put(customfield10);
            JSONObject customfield11 = new JSONObject();
            customfield11.put("key", "networkKey");
            customfield11.put("value", project.ObjectNetworkKey);
            customfield11.put("sortOrder", 11);
            customfield11.put("projectId", project.ObjectProjectID);
            customfield11.put("id", project.ObjectNetworkKeyID);
            customfield11.put("dateModified", project.ObjectModified);
            customfield11.put("dateCreated", project.ObjectCreated);
            if (project.ObjectNetworkKeyID.isEmpty()) {
                customfield11.put("state", "Added");
            } else {
                customfield11.put("state", project.getProjectState());
            }
            customfield11.put("rowVersion", project.ObjectNetworkKeyRowVersion);
            customfields.put(customfield11);
            jo2.put("customFields", customfields);

            // events and statusEntryBooks always go out as empty strings, and status is always
            // "Ok", whatever the project holds.
            jo2.put("events", "");
            jo2.put("statusEntryBooks", "");
            jo2.put("status", "Ok");


            jo2.put("id", project.ObjectProjectID);
            jo2.put("dateModified", project.ObjectModified);
            jo2.put("dateCreated", project.ObjectCreated);
            jo2.put("state", project.getProjectState());
            jo2.put("rowVersion", project.ObjectProjectRowVersion);

            return jo2.toString();

        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Encoding failures are only printed; callers receive an empty string, not null.
        return "";
    }

    /**
     * Encodes a building with every project whose building id equals its own, each without nodes
     * or status.
     */
    public String codeObjectBuilding(RPObject building) {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("name", building.ObjectName);
            // A location of exactly 0,0 is treated as unset, and both coordinates are sent as
            // null.
            if (building.ObjectLatitude == 0.0 && building.ObjectLongitude == 0.0) {
                jsonObject.put("longitude", JSONObject.NULL);
                jsonObject.put("latitude", JSONObject.NULL);
            } else {
                jsonObject.put("longitude", building.ObjectLongitude);
                jsonObject.put("latitude", building.ObjectLatitude);
            }

            JSONArray jsonArray = new JSONArray();

            for (RPObject project : getAllObjects()) {
                // Pattern.quote makes the id a literal, so matches() is an exact whole-string
                // comparison even if the id holds regex characters.
                if (project.ObjectBuildingID.matches(Pattern.quote(building.ObjectBuildingID))) {
                    // If one project fails to encode, codeObjectProject returns "" and new
                    // JSONObject("") throws JSONException. The whole building encode then falls
                    // through and returns "".
                    jsonArray.put(new JSONObject(codeObjectProject(project, false, false, false)));
                }
            }
            jsonObject.put("projects", jsonArray);
            jsonObject.put("line1", building.ObjectAddress);
            jsonObject.put("line2", "");
            jsonObject.put("region", building.ObjectRegion);
            jsonObject.put("postalCode", building.ObjectPostal);
            jsonObject.put("city", building.ObjectCity);
            jsonObject.put("country", building.ObjectCountry);
            // The time zone is always sent as 1, whatever the building is.
            jsonObject.put("timeZone", 1);
            jsonObject.put("logoFileName", building.ObjectSymbolCloudName);
            jsonObject.put("id", building.ObjectBuildingID);
            jsonObject.put("dateModified", building.ObjectModified);
            jsonObject.put("dateCreated", building.ObjectCreated);
            jsonObject.put("state", building.getBuildingState());
            jsonObject.put("rowVersion", building.ObjectBuildingRowVersion);
            return jsonObject.toString();

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * This only prepares requestToDo and does not send it. A local id with no object leaves
     * requestToDo unchanged.
     */
    public void deleteProject(final int ObjectID) {
        RPObject project = getObject(ObjectID);
        if (project != null) {
            // The delete is addressed by the cloud project id, not by the local ObjectID.
            HttpDelete method = new HttpDelete(base_cloud_url + "Project/" + project.ObjectProjectID);
            RestReply rr = new RestReply();

            // This is copied into a final local so the callback can pass it on after this method
            // returns.
            final int objectId = project.ObjectID;

            final Runnable pe = new Runnable() {
                public void run() {

                    // A 204 or 404 reports the delete as done; any other code reports it as
                    // failed.
                    RestReply rr = requestToDo.reply;
                    //404 means the project is already gone in the cloud, which counts as deleted
                    finishObjectProjectUpload(objectId, rr.Code == 404 || rr.Code == 204, true);
                }
            };

            // The callback reads the reply through requestToDo when it runs, not through its own
            // rr, so this field must still hold this request at that time. Another request
            // assigned here first would hand the callback the other reply.
            requestToDo = new RestRequest(method, rr, pe, null, 1, mUserId);

        }
    }

    /**
     * This only prepares requestToDo and does not send it. A local id with no object leaves
     * requestToDo unchanged.
     */
    public void deleteBuilding(final int ObjectID) {
        RPObject building = getObject(ObjectID);
        if (building != null) {
            HttpDelete method = new HttpDelete(base_cloud_url + "Building/" + building.ObjectBuildingID);
            RestReply rr = new RestReply();

            final int objectId = building.ObjectID;

            final Runnable pe = new Runnable() {
                public void run() {
                    // The reply is read through requestToDo, so this field must still hold this
                    // request when the callback runs. A 204 or 404 reports the delete as done.
                    RestReply rr = requestToDo.reply;
                    //404 means the building is already gone in the cloud, which counts as deleted
                    finishObjectBuildingUpload(objectId, rr.Code == 404 || rr.Code == 204, true);
                }
            };

            requestToDo = new RestRequest(method, rr, pe, null, 1, mUserId);

        }
    }

    /**
     * Builds a project from cloud json. It returns null for other project types or for missing
     * keys.
     */
    public RPObject decodeObjectProject(String decode) {
        RPObject project = new RPObject();
        try {
            JSONObject jsonobject = new JSONObject(decode);

            String type = jsonobject.getString("projectType");
            // Only WirelessBasic projects are accepted; any other type returns null, just like a
            // parse error. The pattern has no regex characters, so this is an exact comparison.
            if (!type.matches("WirelessBasic")) {
                return null;
            }

            project.ObjectProjectID = jsonobject.getString("id");
            project.ObjectProjectName = jsonobject.getString("name");
            project.ObjectBuildingID = jsonobject.getString("buildingId");
            project.ObjectCreated = jsonobject.getString("dateCreated");
            project.ObjectModified = jsonobject.getString("dateModified");

            // isNull is true both for a missing key and for an explicit null, so either one leaves
            // the project without plans.
            if (!jsonobject.isNull("floorMaps")) {
                JSONArray folders = jsonobject.getJSONArray("floorMaps");
                for (int i = 0; i < folders.length(); i++) {
                    JSONObject plan = folders.getJSONObject(i);

                    ObjectPlan plan_dec = decodeFloorPlan(plan.toString());
                    // Plan ids are replaced by the array index, so plans get ids 0..n-1 in cloud
                    // order, the same as their keys in ObjectPlans.
                    plan_dec.ObjectPlanID = i;

                    project.ObjectPlans.put(i, plan_dec);
                }
            }

            for (NodeGroup group_old : getAllGroups()) {
                // This is the same literal exact comparison. Groups are not read from the json;
                // they are re-linked from the local groups whose project id equals the decoded
                // one.
                if (project.ObjectProjectID.matches(Pattern.quote(group_old.GroupProjectID))) {
                    project.ObjectGroups.add(group_old.GroupID);
                }
            }


            JSONArray custom_fields = jsonobject.getJSONArray("customFields");
            for (int i = 0; i < custom_fields.length(); i++) {
                JSONObject customfield = custom_fields.getJSONObject(i);

                String key = customfield.getString("key");

                // Keys are compared whole. Unknown keys are ignored, and a key that is absent
                // leaves its field at the RPObject default. A non-numeric value for an integer
                // field throws NumberFormatException, which the JSONException catch does not
                // handle.
                if (key.matches("intervalShort")) {
                    project.ObjectShortInterval = Integer.parseInt(customfield.getString("value"));
                    project.ObjectShortIntervalRowVersion = customfield.getString("rowVersion");
                    project.ObjectShortIntervalID = customfield.getString("id");
                } else if (key.matches("intervalLong")) {
                    project.ObjectLongInterval = Integer.parseInt(customfield.getString("value"));
                    project.ObjectLongIntervalRowVersion = customfield.getString("rowVersion");
                    project.ObjectLongIntervalID = customfield.getString("id");
                } else if (key.matches("intervalReducedShort")) {
                    // parseBoolean gives true only for "true" in any letter case; every other
                    // value, including an empty one, gives false.
                    project.ObjectShortIntervalReduced = Boolean.parseBoolean(customfield.getString("value"));
                    project.ObjectShortIntervalReducedRowVersion = customfield.getString("rowVersion");
                    project.ObjectShortIntervalReducedID = customfield.getString("id");
                } else if (key.matches("intervalReducedLong")) {
                    project.ObjectLongIntervalReduced = Boolean.parseBoolean(customfield.getString("value"));
                    project.ObjectLongIntervalReducedRowVersion = customfield.getString("rowVersion");
                    project.ObjectLongIntervalReducedID = customfield.getString("id");
                } else if (key.matches("dateDaysShort")) {
                    project.ObjectShortDateDays = Integer.parseInt(customfield.getString("value"));
                    project.ObjectShortDateDaysRowVersion = customfield.getString("rowVersion");
                    project.ObjectShortDateDaysID = customfield.getString("id");
                } else if (key.matches("dateHoursShort")) {
                    project.ObjectShortDateHours = Integer.parseInt(customfield.getString("value"));
                    project.ObjectShortDateHoursRowVersion = customfield.getString("rowVersion");
                    project.ObjectShortDateHoursID = customfield.getString("id");
                } else if (key.matches("dateMinutesShort")) {
                    project.ObjectShortDateMinutes = Integer.parseInt(customfield.getString("value"));
                    project.ObjectShortDateMinutesRowVersion = customfield.getString("rowVersion");
                    project.ObjectShortDateMinutesID = customfield.getString("id");
                } else if (key.matches("dateMonthsLong")) {
                    project.ObjectLongDateMonths = Integer.parseInt(customfield.getString("value"));
                    project.ObjectLongDateMonthsRowVersion = customfield.getString("rowVersion");
                    project.ObjectLongDateMonthsID = customfield.getString("id");
                } else if (key.matches("dateDaysLong")) {
                    project.ObjectLongDateDays = Integer.parseInt(customfield.getString("value"));
                    project.ObjectLongDateDaysRowVersion = customfield.getString("rowVersion");
                    project.ObjectLongDateDaysID = customfield.getString("id");
                } else if (key.matches("dateHoursLong")) {
                    project.ObjectLongDateHours = Integer.parseInt(customfield.getString("value"));
                    project.ObjectLongDateHoursRowVersion = customfield.getString("rowVersion");
                    project.ObjectLongDateHoursID = customfield.getString("id");
                } else if (key.matches("dateMinutesLong")) {
                    project.ObjectLongDateMinutes = Integer.parseInt(customfield.getString("value"));
                    project.ObjectLongDateMinutesRowVersion = customfield.getString("rowVersion");
                    project.ObjectLongDateMinutesID = customfield.getString("id");
                } else if (key.matches("networkKey")) {
                    project.ObjectNetworkKey = customfield.getString("value");
                    project.ObjectNetworkKeyRowVersion = customfield.getString("rowVersion");
                    project.ObjectNetworkKeyID = customfield.getString("id");
                }
            }

            project.ObjectProjectRowVersion = jsonobject.getString("rowVersion");
            // A project built from cloud json is marked as already uploaded.
            project.ObjectProjectUploaded = true;

        } catch (JSONException e) {
            e.printStackTrace();

            // Callers get null for a missing or mistyped key as well as for a project that is not
            // WirelessBasic.
            return null;

        }

        return project;
    }

}
