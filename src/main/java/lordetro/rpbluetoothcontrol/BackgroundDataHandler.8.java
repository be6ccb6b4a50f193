package lordetro.rpbluetoothcontrol;

import android.graphics.drawable.Drawable;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.regex.Pattern;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicHeader;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BackgroundDataHandler {
    private String mUserId;
    RestRequest requestToDo;

/*************************************************************************
 * Upload Project to cloud
 *************************************************************************/
    private RPObject tempObject;
    private String base_cloud_url = "https://cloud-service.example/api/";

    /**
     * Serialises the project with its non-new groups and twelve custom fields. If JSON building
     * throws, an empty string is returned.
     */
    public String createObjectProject(RPObject item) {
        JSONObject jsonObject = null;
        String output = "";
        try {
            jsonObject = new JSONObject();

            String plannedProjectID = item.PlannedObjectProjectID;
            jsonObject.put("name", item.ObjectProjectName);

            //Einzelne Gruppen
            JSONArray nodes = new JSONArray();
            // Only groups with GroupNew false go into "nodes". Groups come back in the order of
            // the ID list.
            for (NodeGroup ng:getGroups(item.ObjectGroups)) {
                if (!(ng.GroupNew)) {
                    JSONObject node = new JSONObject(codeLightGroup(ng, false, true));
                    nodes.put(node);
                }
            }
            jsonObject.put("nodes", nodes);
            jsonObject.put("defaultConfigId", "");
            jsonObject.put("buildingId", item.ObjectBuildingID);
            jsonObject.put("projectType", "WirelessBasic");

            //CustomFields
            JSONArray customFields = new JSONArray();
            JSONObject customFieldElement = new JSONObject();
            customFieldElement.put("project", "");
            customFieldElement.put("key", "intervalShort");
            customFieldElement.put("value", item.ObjectShortInterval);
            customFieldElement.put("sortOrder", 0);
            customFieldElement.put("projectId", plannedProjectID);
            customFieldElement.put("id", item.PlannedObjectShortIntervalID);
            // Fixed timestamp literals are sent for every custom field, not the item's own dates.
            customFieldElement.put("dateModified", "2016-07-05T23:22:21");
            customFieldElement.put("dateCreated", "2016-07-05T23:22:21");
            // An empty local ID means the cloud has no entry for this field yet, so it is sent as
            // "Added". Otherwise it takes the project's state. The id sent comes from the planned
            // ID field, not the one checked here.
            if (item.ObjectShortIntervalID.isEmpty()) {
                customFieldElement.put("state", "Added");
            } else {
                customFieldElement.put("state", item.getProjectState());
            }
            customFieldElement.put("rowVersion", item.ObjectShortIntervalRowVersion);

            JSONObject customFieldElement2 = new JSONObject();
            customFieldElement2.put("project", "");
            customFieldElement2.put("key", "intervalLong");
            customFieldElement2.put("value", item.ObjectLongInterval);
            customFieldElement2.put("sortOrder", 1);
            customFieldElement2.put("projectId", plannedProjectID);
            customFieldElement2.put("id", item.PlannedObjectLongIntervalID);
            customFieldElement2.put("dateModified", "2016-07-05T23:22:21");
            customFieldElement2.put("dateCreated", "2016-07-05T23:22:21");
            if (item.ObjectLongIntervalID.isEmpty()) {
                customFieldElement2.put("state", "Added");
            } else {
                customFieldElement2.put("state", item.getProjectState());
            }
            customFieldElement2.put("rowVersion", item.ObjectLongIntervalRowVersion);

            JSONObject customFieldElement3 = new JSONObject();
            customFieldElement3.put("project", "");
            customFieldElement3.put("key", "intervalReducedShort");
            customFieldElement3.put("value", item.ObjectShortIntervalReduced);
            customFieldElement3.put("sortOrder", 2);
            customFieldElement3.put("projectId", plannedProjectID);
            customFieldElement3.put("id", item.PlannedObjectShortIntervalReducedID);
            customFieldElement3.put("dateModified", "2016-07-05T23:22:21");
            customFieldElement3.put("dateCreated", "2016-07-05T23:22:21");
                if (item.ObjectShortIntervalReducedID.isEmpty()) {
                customFieldElement3.put("state", "Added"); //keine ID = neuer Eintrag
            } else {
                customFieldElement3.put("state", item.getProjectState());
            }
            customFieldElement3.put("rowVersion", item.ObjectShortIntervalReducedRowVersion);

            JSONObject customFieldElement4 = new JSONObject();
            customFieldElement4.put("project", "");
            customFieldElement4.put("key", "intervalReducedLong");
            customFieldElement4.put("value", item.ObjectLongIntervalReduced);
            customFieldElement4.put("sortOrder", 3);
            customFieldElement4.put("projectId", plannedProjectID);
            customFieldElement4.put("id", item.PlannedObjectLongIntervalReducedID);
            customFieldElement4.put("dateModified", "2016-07-05T23:22:21");
            customFieldElement4.put("dateCreated", "2016-07-05T23:22:21");
            if (item.ObjectLongIntervalReducedID.isEmpty()) {
                customFieldElement4.put("state", "Added");
            } else {
                customFieldElement4.put("state", item.getProjectState());
            }
            customFieldElement4.put("rowVersion", item.ObjectLongIntervalReducedRowVersion);

            JSONObject customFieldElement5 = new JSONObject();
            customFieldElement5.put("project", "");
            customFieldElement5.put("key", "dateDaysShort");
            customFieldElement5.put("value", item.ObjectShortDateDays);
            customFieldElement5.put("sortOrder", 4);
            customFieldElement5.put("projectId", plannedProjectID);
            customFieldElement5.put("id", item.PlannedObjectShortDateDaysID);
            customFieldElement5.put("dateModified", "2016-07-05T23:22:21");
            customFieldElement5.put("dateCreated", "2016-07-05T23:22:21");
            if (item.ObjectShortDateDaysID.isEmpty()) {
                customFieldElement5.put("state", "Added");
            } else {
                customFieldElement5.put("state", item.getProjectState());
            }
            customFieldElement5.put("rowVersion", item.ObjectShortDateDaysRowVersion);

            JSONObject customFieldElement6 = new JSONObject();
            customFieldElement6.put("project", "");
            customFieldElement6.put("key", "dateHoursShort");
            customFieldElement6.put("value", item.ObjectShortDateHours);
            customFieldElement6.put("sortOrder", 5);
            customFieldElement6.put("projectId", plannedProjectID);
            customFieldElement6.put("id", item.PlannedObjectShortDateHoursID);
            customFieldElement6.put("dateModified", "2016-07-05T23:22:21");
            customFieldElement6.put("dateCreated", "2016-07-05T23:22:21");
            if (item.ObjectShortDateHoursID.isEmpty()) {
                customFieldElement6.put("state", "Added");
            } else {
                customFieldElement6.put("state", item.getProjectState());
            }
            customFieldElement6.put("rowVersion", item.ObjectShortDateHoursRowVersion);

            JSONObject customFieldElement7 = new JSONObject();
            customFieldElement7.put("project", "");
            customFieldElement7.put("key", "dateMinutesShort");
            customFieldElement7.put("value", item.ObjectShortDateMinutes);
            customFieldElement7.put("sortOrder", 6);
            customFieldElement7.put("projectId", plannedProjectID);
            customFieldElement7.put("id", item.PlannedObjectShortDateMinutesID);
            customFieldElement7.put("dateModified", "2016-07-05T23:22:21");
            customFieldElement7.put("dateCreated", "2016-07-05T23:22:21");
            if (item.ObjectShortDateMinutesID.isEmpty()) {
                customFieldElement7.put("state", "Added");
            } else {
                customFieldElement7.put("state", item.getProjectState());
            }
            customFieldElement7.put("rowVersion", item.ObjectShortDateMinutesRowVersion);

            JSONObject customFieldElement8 = new JSONObject();
            customFieldElement8.put("project", "");
            customFieldElement8.put("key", "dateMonthsLong");
            customFieldElement8.put("value", item.ObjectLongDateMonths);
            customFieldElement8.put("sortOrder", 7);
            customFieldElement8.put("projectId", plannedProjectID);
            customFieldElement8.put("id", item.PlannedObjectLongDateMonthsID);
            customFieldElement8.put("dateModified", "2016-07-05T23:22:21");
            customFieldElement8.put("dateCreated", "2016-07-05T23:22:21");
            if (item.ObjectLongDateMonthsID.isEmpty()) {
                customFieldElement8.put("state", "Added");
            } else {
                customFieldElement8.put("state", item.getProjectState());
            }
            customFieldElement8.put("rowVersion", item.ObjectLongDateMonthsRowVersion);

            JSONObject customFieldElement9 = new JSONObject();
            customFieldElement9.put("project", "");
            customFieldElement9.put("key", "dateDaysLong");
            customFieldElement9.put("value", item.ObjectLongDateDays);
            customFieldElement9.put("sortOrder", 8);
            customFieldElement9.put("projectId", plannedProjectID);
            customFieldElement9.put("id", item.PlannedObjectLongDateDaysID);
            customFieldElement9.put("dateModified", "2016-07-05T23:22:21");
            customFieldElement9.put("dateCreated", "2016-07-05T23:22:21");
            if (item.ObjectLongDateDaysID.isEmpty()) {
                customFieldElement9.put("state", "Added");
            } else {
                customFieldElement9.put("state", item.getProjectState());
            }
            customFieldElement9.put("rowVersion", item.ObjectLongDateDaysRowVersion);

            JSONObject customFieldElement10 = new JSONObject();
            customFieldElement10.put("project", "");
            customFieldElement10.put("key", "dateHoursLong");
            customFieldElement10.put("value", item.ObjectLongDateHours);
            customFieldElement10.put("sortOrder", 9);
            customFieldElement10.put("projectId", plannedProjectID);
            customFieldElement10.put("id", item.PlannedObjectLongDateHoursID);
            customFieldElement10.put("dateModified", "2016-07-05T23:22:21");
            customFieldElement10.put("dateCreated", "2016-07-05T23:22:21");
            if (item.ObjectLongDateHoursID.isEmpty()) {
                customFieldElement10.put("state", "Added");
            } else {
                customFieldElement10.put("state", item.getProjectState());
            }
            customFieldElement10.put("rowVersion", item.ObjectLongDateHoursRowVersion);

            JSONObject customFieldElement11 = new JSONObject();
            customFieldElement11.put("project", "");
            customFieldElement11.put("key", "dateMinutesLong");
            customFieldElement11.put("value", item.ObjectLongDateMinutes);
            customFieldElement11.put("sortOrder", 10);
            customFieldElement11.put("projectId", plannedProjectID);
            customFieldElement11.put("id", item.PlannedObjectLongDateMinutesID);
            customFieldElement11.put("dateModified", "2016-07-05T23:22:21");
            customFieldElement11.put("dateCreated", "2016-07-05T23:22:21");
            if (item.ObjectLongDateMinutesID.isEmpty()) {
                customFieldElement11.put("state", "Added");
            } else {
                customFieldElement11.put("state", item.getProjectState());
            }
            customFieldElement11.put("rowVersion", item.ObjectLongDateMinutesRowVersion);

            // Array order follows sortOrder 0 to 10. The networkKey entry (sortOrder 11) is added
            // after these.
            customFields.put(customFieldElement);
            customFields.put(customFieldElement2);
            customFields.put(customFieldElement3);
            customFields.put(customFieldElement4);
            customFields.put(customFieldElement5);
            customFields.put(customFieldElement6);
            customFields.put(customFieldElement7);
            customFields.put(customFieldElement8);
            customFields.put(customFieldElement9);
            customFields.put(customFieldElement10);
            customFields.put(customFieldElement11);

            JSONObject customFieldElement12 = new JSONObject();
            customFieldElement12.put("project", "");
            customFieldElement12.put("key", "networkKey");
            customFieldElement12.put("value", item.ObjectNetworkKey);
            customFieldElement12.put("sortOrder", 11);
            customFieldElement12.put("projectId", plannedProjectID);
            customFieldElement12.put("id", item.PlannedObjectNetworkKeyID);
            customFieldElement12.put("dateModified", "2016-07-05T23:22:21");
            customFieldElement12.put("dateCreated", "2016-07-05T23:22:21");
            if (item.ObjectNetworkKeyID.isEmpty()) {
                customFieldElement12.put("state", "Added");
            } else {
                customFieldElement12.put("state", item.getProjectState());
            }
            customFieldElement12.put("rowVersion", item.ObjectNetworkKeyRowVersion);
            customFields.put(customFieldElement12);

            jsonObject.put("customFields", customFields);
            jsonObject.put("events", "");
            jsonObject.put("statusEntryBooks", "");
            jsonObject.put("status", "Ok");
            // Same planned ID as the projectId of each custom field.
            jsonObject.put("id", plannedProjectID);
            jsonObject.put("dateModified", item.ObjectModified);
            jsonObject.put("dateCreated", item.ObjectCreated);
            jsonObject.put("state", item.getProjectState());
            // Fixed row version for the project, independent of the item's stored row versions.
            jsonObject.put("rowVersion", "AAAAAAAAAAA=");

            output = jsonObject.toString();

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return output;
    }

    /**
     * Serialises the building part of the item. If JSON building throws, an empty string is
     * returned.
     */
    public String createObjectBuilding(RPObject item) {
        JSONObject jsonObject = null;
        String output = "";
        try {
            jsonObject = new JSONObject();
            jsonObject.put("name", item.ObjectName);
            // Exactly 0/0 counts as "no coordinate" and is sent as JSON null, so a real point at
            // 0,0 cannot be uploaded. decodeObjectBuildingOnly maps null back to 0.
            if (item.ObjectLatitude == 0 && item.ObjectLongitude == 0) {
                //Keine Koordinate vorhanden
                jsonObject.put("longitude", JSONObject.NULL);
                jsonObject.put("latitude", JSONObject.NULL);
            } else {
                jsonObject.put("longitude", item.ObjectLongitude); //xx.xxxxxxx
                jsonObject.put("latitude", item.ObjectLatitude);     //xx.xxxxxxx
            }
            jsonObject.put("projects", JSONObject.NULL);
            jsonObject.put("line1", item.ObjectAddress);
            jsonObject.put("line2", "");
            jsonObject.put("region", item.ObjectRegion);
            jsonObject.put("postalCode", item.ObjectPostal);
            jsonObject.put("city", item.ObjectCity);
            jsonObject.put("country", item.ObjectCountry);
            jsonObject.put("timeZone", 1);
            jsonObject.put("logoFileName", item.ObjectSymbolCloudName);
            jsonObject.put("id", item.PlannedObjectBuildingID);
            jsonObject.put("dateModified", item.ObjectModified);
            jsonObject.put("dateCreated", item.ObjectCreated);
            jsonObject.put("state", item.getBuildingState());
            jsonObject.put("rowVersion", "AAAAAAAAAAA=");
            output = jsonObject.toString();

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return output;
    }

    /**
     * Nothing is sent when no object exists for lastID. The request is stored in requestToDo, and
     * finishedTask runs with its reply.
     */
    public void postBuilding(int lastID) {
        final RPObject object = getObject(lastID);

        if (object!=null) {
            HttpPost httpPost = new HttpPost(base_cloud_url + "Building");
            try {
                //Hochzuladende Daten in JSON schreiben
                StringEntity entity = new StringEntity(createObjectBuilding(object), "UTF8");
                entity.setContentType(new BasicHeader("Content-Type", "application/json"));
                httpPost.setHeader("Accept", "application/json");
                httpPost.setHeader("Content-type", "application/json");
                httpPost.setEntity(entity);
            } catch (Exception e) {
                e.printStackTrace();
            }

            final RestReply reply = new RestReply();
            // Copied into a final local so the anonymous Runnable can use it.
            final int objectId = object.ObjectID;
            //Runable für Upload-Ausführung definiert
            Runnable finishedTask = new Runnable() {
                @Override
                public void run() {
                    // Reads the reply through the requestToDo field at run time; this shadows the
                    // outer reply.
                    RestReply reply = requestToDo.reply;

                    //Rückgabewert der Cloud mit Daten für Building (und weiteren Daten) aufrufen
                    RPObject tempRPObject = decodeObjectBuildingOnly(reply.Response); //Nur für Building

                    //Cloud INFOS für Building übernehmen
                    object.ObjectBuildingID = tempRPObject.ObjectBuildingID;
                    object.ObjectBuildingRowVersion = tempRPObject.ObjectBuildingRowVersion;

                    // Both active groups and groups queued for deletion take the building ID
                    // assigned by the cloud.
                    for (NodeGroup group : getGroups(object.ObjectGroups)) {
                        group.GroupBuildingID = object.ObjectBuildingID;
                    }

                    for (NodeGroup group : getGroups(object.ObjectGroupsToDelete)) {
                        group.GroupBuildingID = object.ObjectBuildingID;
                    }

                    object.ObjectBuildingUploaded = true;

                    //Alle Objekte mit derselben Building-ID aktualisieren
                    try {
                        // The reply is parsed a second time to read the top-level id and
                        // rowVersion. A JSONException here skips the updates for matching objects,
                        // but the upload is still finished below.
                        final JSONObject jsonReply = new JSONObject(reply.Response);
                        String buildingId = jsonReply.getString("id");

                        Iterator it = getAllObjects().iterator();
                        while (it.hasNext()) {
                            RPObject tempRPObject2 = (RPObject)it.next();
                            // matches() must cover the whole string and Pattern.quote makes every
                            // character literal, so this is an exact string comparison with
                            // buildingId. Every object sharing that building ID gets the reply's
                            // rowVersion and is marked as uploaded.
                            if (tempRPObject2.ObjectBuildingID.matches(Pattern.quote(buildingId))) {
                                tempRPObject2.ObjectBuildingRowVersion = jsonReply.getString("rowVersion");
                                tempRPObject2.ObjectBuildingUploaded = true;
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    //Building-Hochladen wird beendet
                    boolean upSuccess = (reply.Code == 200 || reply.Code == 201);
                    finishObjectBuildingUpload(objectId, upSuccess, false);
                }
            };

            //Upload-Anfrage mit FinishedTask anlegen
            requestToDo = new RestRequest(httpPost, reply, finishedTask, null, 0, mUserId);
        }
    }

    /**
     * For every object still listed in mObjectsUploading, the entry is removed. On success the
     * object is marked uploaded and no longer new, backed up, and stored in mObjects under the
     * passed ID rather than its own ObjectID. On failure the passed ID is queued for upload again.
     */
    public void finishObjectBuildingUpload(int ID, boolean success, boolean delete) {
        Iterator it = getAllObjects().iterator();
        while (it.hasNext()) {
            RPObject tempRPObject = (RPObject)it.next();

            // The map key is the object's own ID, so each uploading entry is handled once per
            // call.
            if (mObjectsUploading.containsKey(tempRPObject.ObjectID)) {
                mObjectsUploading.remove(tempRPObject.ObjectID);
                if (success) {
                    tempRPObject.ObjectBuildingUploaded = true;
                    tempRPObject.ObjectNew = false; //Neues Objekt wurde in der Cloud erstellt

                    // Backup machen, damit die Infos vom Cloud drin sind
                    tempRPObject.makeBackup();

                    mObjects.put(ID, tempRPObject);

                } else {
                    mObjectsToUpload.add(ID);
                }
            }
        }

        // Objects being deleted are taken out of mObjectsUploading. They leave mObjectsDeleting
        // only when the call reports both success and a deletion; any other combination queues the
        // ID again.
        if (mObjectsDeleting.containsKey(ID)) { //Objekt ist in der Liste für Löschen

            //Objekt wird deleted also nicht mehr in mObjectsUploading aufgeführt
            if (mObjectsUploading.containsKey(ID)) {
                // Integer.valueOf makes the removal by key explicit.
                mObjectsUploading.remove(Integer.valueOf(ID));
            }

            if ((success) && (delete)) { //Objekt gelöscht
                mObjectsDeleting.remove(Integer.valueOf(ID));
            } else {

                mObjectsToUpload.add(ID);
            }
        }

    }

    /**
     * Builds a building-only object from a cloud reply. getString throws on a missing or null key,
     * so any absent required field ends in the catch and null is returned. Project fields are
     * cleared and both uploaded flags start false.
     */
    public RPObject decodeObjectBuildingOnly(String Reply) {
        RPObject newObject = new RPObject();
        try {
            //Rückgabewert in JSON umwandeln
            JSONObject jObject = new JSONObject(Reply);

            newObject.ObjectName = jObject.getString("name");
            newObject.ObjectProjectName = "";

            // Null coordinates come back as 0, which createObjectBuilding treats as "no
            // coordinate".
            if (!jObject.isNull("longitude")) {
                newObject.ObjectLongitude = jObject.getDouble("longitude");
            } else {
                newObject.ObjectLongitude = 0;
            }
            if (!jObject.isNull("latitude")) {
                newObject.ObjectLatitude = jObject.getDouble("latitude");
            } else {
                newObject.ObjectLatitude = 0;
            }
            newObject.ObjectAddress = jObject.getString("line1");
            newObject.ObjectCreated = jObject.getString("dateCreated");
            newObject.ObjectModified = jObject.getString("dateModified");

            //Logo (optional)
            if (!jObject.isNull("logoFileName")) {
                newObject.ObjectSymbolCloudName = jObject.getString("logoFileName");
            }

            //Adressfelder
            newObject.ObjectPostal = jObject.getString("postalCode");
            newObject.ObjectCity = jObject.getString("city");
            newObject.ObjectCountry = jObject.getString("country");
            newObject.ObjectRegion = jObject.getString("region");

            //Ids
            newObject.ObjectBuildingID = jObject.getString("id");
            newObject.ObjectProjectID = "";
            newObject.ObjectID = 0;

            //Lokale ID über den vollen Namen zuordnen, sonst bleibt die ID 0
            Iterator it = getAllObjects().iterator();
            while (it.hasNext()) {
                RPObject tempRPObject = (RPObject)it.next();
                // Exact full-name comparison through a quoted pattern. The first object with the
                // same full name gives its local ID, and the search stops there.
                if (newObject.getFullName().matches(Pattern.quote(tempRPObject.getFullName()))) {
                    newObject.ObjectID = tempRPObject.ObjectID;
                    break;
                }
            }

            // This search runs even after a hit in the loop above. A name match among objects
            // being deleted overrides that ID, and with no match in either list ObjectID stays 0.
            Iterator id = getAllObjectsToDelete().iterator();
            while (id.hasNext()) {
                RPObject tempRPObject = (RPObject)id.next();
                if (newObject.getFullName().matches(Pattern.quote(tempRPObject.getFullName()))) {
                    newObject.ObjectID = tempRPObject.ObjectID;
                    break;
                }
            }

            newObject.ObjectBuildingUploaded = false;
            newObject.ObjectProjectUploaded = false;

            newObject.ObjectBuildingRowVersion = jObject.getString("rowVersion");

            return newObject;


        } catch (JSONException e) {
            e.printStackTrace();
        }

        return null;

    }


/*************************************************************************
 * /Upload Project to cloud
 *************************************************************************/

    private LinkedHashMap<Integer, NodeGroup> mGroups;
    /**
     * Local objects keyed by ObjectID, in insertion order.
     */
    private LinkedHashMap<Integer, RPObject> mObjects;
    /**
     * Objects waiting for deletion, keyed by ObjectID.
     */
    private LinkedHashMap<Integer, RPObject> mObjectsDeleting;

    /**
     * IDs still waiting for upload. ArrayList allows the same ID more than once.
     */
    private ArrayList<Integer> mObjectsToUpload;
    /**
     * Object IDs with an upload in progress, mapped to a Date.
     */
    private LinkedHashMap<Integer, Date> mObjectsUploading;

    /**
     * A new list on each call. Changing the list does not change mObjectsDeleting, but the
     * RPObject instances are shared.
     */
    public ArrayList<RPObject> getAllObjectsToDelete() {

        return new ArrayList<>(mObjectsDeleting.values());
    }

    /**
     * One entry per ID, in list order. An ID not present in mGroups adds a null entry.
     */
    public ArrayList<NodeGroup> getGroups(ArrayList<Integer> groupArray) {
        ArrayList<NodeGroup> tempGroups = new ArrayList<>();
        for (Integer groupID : groupArray) {
            tempGroups.add(mGroups.get(groupID));

        }
        return tempGroups;
    }

    /**
     * An empty name selects the default logo resource; any other name is used directly as a file
     * path. Drawable.createFromPath returns null when nothing can be decoded from the path.
     */
    public Drawable getSymbol(String nodeSepcName) {

        Drawable pic = null;

        if (nodeSepcName.isEmpty()) {
            //Pfad 1: Default Symbol
            String imageUri = "drawable://" + R.drawable.wblogo_kurz;
            pic = Drawable.createFromPath(imageUri);
        } else {
            //Pfad 2: User Symbol
            pic = Drawable.createFromPath(nodeSepcName);

        }

        return pic;
    }
}
