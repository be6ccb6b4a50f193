package lordetro.rpbluetoothcontrol;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import java.io.ByteArrayOutputStream;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.regex.Pattern;

import org.apache.http.HttpEntity;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.message.BasicHeader;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the cloud sync state for objects and events. Each kind of upload moves an ID from a
 * to-upload list into an uploading map, stamped with the start time, and takes it out again when
 * the reply callback runs. requestToDo holds the one request built most recently.
 */
public class BackgroundDataHandler {
    private int mRelevantID = 0;

    private String base_cloud_url = "https://cloud-service.example/api/";
    RestRequest requestToDo;

    private String mUserId;

    private LinkedHashMap<Integer, Node> mNodes;

    private LinkedHashMap<Integer, RPObject> mObjects;
    private LinkedHashMap<Integer,RPObject> mObjectsDeleting;

    private ArrayList<Integer> mObjectSymbolsToUpload;
    private ArrayList<Integer> mObjectPlansToUpload;
    private ArrayList<Integer> mObjectFloorToUpload;

    private ArrayList<CloudEvent> mEventsToUpload;

    // Entries currently uploading, with the time their upload started

    private LinkedHashMap<Integer,Date> mObjectSymbolsUploading;
    private LinkedHashMap<Integer,Date> mObjectPlansUploading;
    private LinkedHashMap<Integer,Date> mObjectFloorsUploading;
    private LinkedHashMap<CloudEvent,Date> mEventsUploading;

    public void startObjectSymbolUpload(int ID) {
        // Get RPObject from ID, get symbol, put on HTTPPost, send to Cloud, Delete from List
        if(mObjectSymbolsToUpload.contains(ID)) {
            mRelevantID = ID;

            // Removes by position. remove(ID) with an int would treat the ID as an index. Only the
            // first occurrence is removed.
            mObjectSymbolsToUpload.remove(mObjectSymbolsToUpload.indexOf(ID));

            mObjectSymbolsUploading.put(ID,getDate());

            final RPObject object = getObject(ID);

            HttpPost request = new HttpPost(base_cloud_url + "Blob");
            try {

                byte[] imageBytes;
                Bitmap bitmap;

                Drawable symbol = getSymbol(object.ObjectSymbolString);

                bitmap = drawableToBitmap(symbol);

                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                // Symbols are sent at JPEG quality 100, while plans use 70.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);

                imageBytes = baos.toByteArray();


                // The same time-based boundary must go into both the header and the builder, or
                // the server cannot split the parts.
                String boundary = "-------------" + System.currentTimeMillis();
                request.setHeader("Content-type", "multipart/form-data; boundary=" + boundary);

                HttpEntity entity = MultipartEntityBuilder.create()
                        .setMode(HttpMultipartMode.BROWSER_COMPATIBLE)
                        .setBoundary(boundary)
                        .addBinaryBody("image", imageBytes, ContentType.create("image/jpeg"), "pic.jpg")
                        .build();

                request.setEntity(entity);


            } catch (Exception e) {
                e.printStackTrace();
            }

            RestReply reply = new RestReply();

            final int ObjectID = object.ObjectID;
            Runnable pe = new Runnable() {
                public void run() {

                    // Reads requestToDo when the callback runs, not the local reply. If another
                    // upload replaced requestToDo before this runs, this reads the newer request's
                    // reply, so only one request should be pending at a time.
                    RestReply reply = requestToDo.reply;

                    try {
                        JSONArray jsarray = new JSONArray(reply.Response);
                        JSONObject jobj = jsarray.getJSONObject(0);
                        object.ObjectSymbolCloudName = jobj.getString("fileName");
                        object.ObjectSymbolCloudUrl = jobj.getString("fileUrl");
                        object.ObjectBuildingUploaded = false;
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }



                    // The object is written back only while its ID is still marked as uploading. A
                    // second callback for the same ID therefore does nothing.
                    if(mObjectSymbolsUploading.containsKey(ID)) {
                        mObjectSymbolsUploading.remove(ID);

                        object.makeBackup();
                        mObjects.put(ID,object);
                    }

                }
            };

            requestToDo = new RestRequest(request,reply,pe,null,0,mUserId);
        }
    }

    public void startObjectPlanUpload(int ID) {
        // gets objects plans, sends to cloud, deletes ID from list
        if(mObjectPlansToUpload.contains(ID)) {
            mRelevantID = ID;
            mObjectPlansToUpload.remove(mObjectPlansToUpload.indexOf(ID));
            mObjectPlansUploading.put(ID,getDate());

            uploadObjectPlan(ID);
        }
    }

    /**
     * A BitmapDrawable's own bitmap is returned as it is, not a copy. Any other drawable is drawn
     * into a new ARGB_8888 bitmap at its intrinsic size.
     */
    public static Bitmap drawableToBitmap (Drawable drawable) {

        // special case for BitmapDrawable as it has its own method
        if (drawable instanceof BitmapDrawable) {
            BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;

            if(bitmapDrawable.getBitmap() != null) {
                return bitmapDrawable.getBitmap();
            }
        }

        Bitmap bitmap;

        // check on size, create 1x1 if undefined
        if (drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0) {
            bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        } else {
            bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        }

        // paint image on a canvas
        Canvas canvas = new Canvas(bitmap);
        // This changes the drawable's bounds for every other user of the same drawable too.
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);

        return bitmap;
    }

    public void uploadObjectPlan(int ObjectID) {
        final RPObject object = getObject(ObjectID);

        mRelevantID = ObjectID;

        boolean found = false;

        // Every plan without a cloud name starts its own request. Each one overwrites requestToDo,
        // so with two such plans only the last request is held.
        for(final ObjectPlan plan : object.ObjectPlans.values()) {
            if(plan.ObjectPlanCloudName.isEmpty()) {

                found = true;
                plan.ObjectPlanUploaded = false;

                HttpPost request = new HttpPost(base_cloud_url + "Blob");
                try {

                    byte[] imageBytes;
                    Bitmap bitmap;

                    Drawable symbol = getSymbol(plan.ObjectPlanGraphicString);

                    bitmap = drawableToBitmap(symbol);

                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 70, baos);

                    imageBytes = baos.toByteArray();


                    String boundary = "-------------" + System.currentTimeMillis();
                    request.setHeader("Content-type", "multipart/form-data; boundary=" + boundary);

                    HttpEntity entity = MultipartEntityBuilder.create()
                            .setMode(HttpMultipartMode.BROWSER_COMPATIBLE)
                            .setBoundary(boundary)
                            .addBinaryBody("image", imageBytes, ContentType.create("image/jpeg"), "pic.jpg")
                            .build();

                    request.setEntity(entity);


                } catch (Exception e) {
                    e.printStackTrace();
                }

                RestReply reply = new RestReply();

                final int objectId = object.ObjectID;

                Runnable pe = new Runnable() {
                    public void run() {

                        RestReply reply = requestToDo.reply;

                        boolean success = false;

                        try {
                            JSONArray resultarray = new JSONArray(reply.Response);
                            JSONObject jsonObject = resultarray.getJSONObject(0);
                            plan.ObjectPlanCloudName = jsonObject.getString("fileName");
                            plan.ObjectPlanCloudUrl = jsonObject.getString("fileUrl");
                            plan.ObjectPlanUploaded = false;
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        // Success depends only on the HTTP code. Fields parsed from a 200 or 201
                        // reply are kept even when JSON parsing fails partway through.
                        success = (reply.Code == 200 || reply.Code == 201);

                        finishObjectPlanUpload(objectId,success);

                    }
                };

                requestToDo = new RestRequest(request, reply, pe, null, 0,mUserId);
            }
        }

        // Reports failure when no plan needed uploading. finishObjectPlanUpload then puts the ID
        // back on the to-upload list, because the ID is still in the uploading map.
        if(!found) {
            // If no uploading started
            finishObjectPlanUpload(ObjectID, false);
        }

    }

    public void startObjectFloorUpload(int ID) {
        if(mObjectFloorToUpload.contains(ID)) {
            mRelevantID = ID;
            mObjectFloorToUpload.remove(mObjectFloorToUpload.indexOf(ID));
            mObjectFloorsUploading.put(ID,getDate());

            uploadObjectFloor(ID);
        }
    }

    public RPObject getObject(int ObjectID) {
        // An object being deleted takes precedence over the live map. Returns null if the ID is in
        // neither map.
        if (mObjectsDeleting.containsKey(ObjectID)) return mObjectsDeleting.get(ObjectID);
        else return mObjects.get(ObjectID);
    }

    public String codeDeviceCoordinate(ObjectPlan.NodeCoordinates nc, RPObject object, boolean override, String PlanCloudId) {
        String result = "";

        try {
            JSONObject jsonObject = new JSONObject();

            jsonObject.put("x", nc.mX);
            jsonObject.put("y", nc.mY);
            jsonObject.put("floorPlanId", PlanCloudId);
            jsonObject.put("deviceId", nc.mNodeCloudID);
            jsonObject.put("id", nc.mNCCloudID);
            jsonObject.put("dateModified", "2016-07-05T23:22:21");
            jsonObject.put("dateCreated", "2016-07-05T23:22:21");

            // The order matters: a new coordinate is "Added" even if it is also not uploaded.
            // "Unchanged" needs both flags to be in their settled state.
            if(nc.mNCNew) {
                jsonObject.put("state","Added");
            } else if (!nc.mNCUploaded) {
                jsonObject.put("state","Modified");
            } else {
                jsonObject.put("state","Unchanged");
            }

            jsonObject.put("rowVersion",nc.mNCRowVersion);


            result = jsonObject.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }


        return result;
    }

    public String codeFloorPlan(ObjectPlan plan, RPObject object, boolean override) {
        String result = "";

        try {
            JSONObject jsonObject = new JSONObject();

            jsonObject.put("name", plan.ObjectPlanName);
            jsonObject.put("imageFileName", plan.ObjectPlanCloudName);

            JSONArray deviceCoordinates = new JSONArray();


            for(ObjectPlan.NodeCoordinates nc : plan.ObjectDeviceLocations.values()) {
                boolean result2 = true;

                // A coordinate without a cloud device ID takes the node's database ID. If the node
                // is unknown or has no database ID, the coordinate is left out of the plan instead
                // of being sent with an empty deviceId.
                if(nc.mNodeCloudID.isEmpty()) {
                    try {
                        Node node = getNode(nc.mNodeId);

                        if(node.NodeDatabaseID.isEmpty()) {
                            result2 = false;
                        } else {
                            nc.mNodeCloudID = node.NodeDatabaseID;
                        }
                    } catch (NodeNotFoundError nodeNotFoundError) {
                        nodeNotFoundError.printStackTrace();
                        result2 = false;
                    }
                }



                if(result2) {
                    // Parses the string from codeDeviceCoordinate. If that returned "", this
                    // throws JSONException, the outer catch runs, and the whole plan encodes as
                    // "".
                    JSONObject ncObject = new JSONObject(codeDeviceCoordinate(nc, object, false, plan.ObjectPlanCloudID));

                    deviceCoordinates.put(ncObject);
                }
            }

            jsonObject.put("deviceCoordinates", deviceCoordinates);

            jsonObject.put("project", "");
            jsonObject.put("projectId", object.ObjectProjectID);
            jsonObject.put("id", plan.ObjectPlanCloudID);
            jsonObject.put("dateModified", "2016-07-05T23:22:21");
            jsonObject.put("dateCreated", "2016-07-05T23:22:21");

            // Uses the same Added, Modified and Unchanged order as device coordinates.
            if(plan.ObjectPlanNew) {
                jsonObject.put("state","Added");
            } else if (!plan.ObjectPlanUploaded) {
                jsonObject.put("state","Modified");
            } else {
                jsonObject.put("state","Unchanged");
            }

            jsonObject.put("rowVersion",plan.ObjectPlanRowVersion);

            result = jsonObject.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return result;
    }

    public ArrayList<Node> getAllNodes() {
        ArrayList<Node> nodelist = new ArrayList<>(mNodes.values());

        return nodelist;
    }

    public ObjectPlan.NodeCoordinates decodeDeviceCoordinate(String DeviceCoordinate) {
        ObjectPlan.NodeCoordinates nc = new ObjectPlan.NodeCoordinates(0f,0f,0,"");

        try {
            JSONObject jsonObject = new JSONObject(DeviceCoordinate);

            // getInt drops the fraction of cloud coordinates, so 12.7 becomes 12.0f.
            nc.mCloudX = BigDecimal.valueOf(jsonObject.getInt("x")).floatValue();
            nc.mCloudY = BigDecimal.valueOf(jsonObject.getInt("y")).floatValue();

            nc.mNodeCloudID = jsonObject.getString("deviceId");


            for(Node node : getAllNodes()) {
                // Pattern.quote turns matches into an exact, whole-string comparison. The first
                // node that matches wins. With no match, mNodeId keeps the value from the
                // constructor.
                if(node.NodeDatabaseID.matches(Pattern.quote(nc.mNodeCloudID))) {
                    nc.mNodeId = node.NodeNetworkAddress;
                    break;
                }
            }

            nc.mNCCloudID = jsonObject.getString("id");
            nc.mNCModified = jsonObject.getString("dateModified");
            nc.mNCCreated = jsonObject.getString("dateCreated");
            nc.mNCRowVersion = jsonObject.getString("rowVersion");

            // Coordinates decoded from the cloud count as already uploaded and not new.
            nc.mNCUploaded = true;
            nc.mNCNew = false;
            nc.mNCCloudBased = true;

        } catch (JSONException e) {
            e.printStackTrace();
            // Any missing or mistyped field makes the whole coordinate null.
            nc = null;
        }



        return nc;
    }

    public ObjectPlan decodeFloorPlan(String Plan) {
        ObjectPlan plan = new ObjectPlan();


        try {
            JSONObject jsonObject = new JSONObject(Plan);



            plan.ObjectPlanName = jsonObject.getString("name");
            plan.ObjectPlanCloudName = jsonObject.getString("imageFileName");

            plan.ObjectPlanCloudID = jsonObject.getString("id");
            plan.ObjectPlanModified = jsonObject.getString("dateModified");
            plan.ObjectPlanCreated = jsonObject.getString("dateCreated");


            plan.ObjectPlanNew = false;
            plan.ObjectPlanUploaded = true;

            plan.ObjectPlanRowVersion = jsonObject.getString("rowVersion");

            JSONArray devices = jsonObject.getJSONArray("deviceCoordinates");
            for (int i=0; i < devices.length(); i++) {
                JSONObject deviceObject = devices.getJSONObject(i);

                ObjectPlan.NodeCoordinates nc = decodeDeviceCoordinate(deviceObject.toString());

                // Keyed by node network address. Two coordinates that resolve to the same node
                // keep only the later one.
                plan.ObjectDeviceLocations.put(nc.mNodeId,nc);
            }

        } catch (JSONException e) {
            e.printStackTrace();
            // Any parse error returns null instead of a partial plan.
            plan = null;
        }

        return plan;
    }

    public void uploadObjectFloor(int ObjectID) {
        final RPObject object = getObject(ObjectID);

        mRelevantID = ObjectID;

        boolean found = false;

        // Sends at most one request per call. For the first plan that needs work, the order is:
        // POST if new, else DELETE one pending coordinate, else PUT if modified. Later plans wait
        // for later calls.
        for(final ObjectPlan plan : object.ObjectPlans.values()) {
            if(plan.ObjectPlanNew) {

                found = true;

                // object has already been dereferenced above, so this test only guards plan.
                if(object != null && plan != null) {
                // upload new floor plan
                    HttpPost request = new HttpPost(base_cloud_url + "FloorPlan");
                    try {
                        StringEntity params =new StringEntity(codeFloorPlan(plan, object, false),"UTF8");
                        params.setContentType(new BasicHeader("Content-Type", "application/json"));

                        request.setHeader("Accept", "application/json");
                        request.setHeader("Content-type", "application/json");
                        request.setEntity(params);

                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    RestReply reply = new RestReply();

                    final int objectId = object.ObjectID;


                    Runnable pe = new Runnable() {
                        public void run() {

                            RestReply reply = requestToDo.reply;

                            // The POST reply carries the cloud-assigned ID and row version. These
                            // are copied onto the local plan so later PUTs address the right
                            // record.
                            ObjectPlan cloudPlan = decodeFloorPlan(reply.Response);

                            // take over the IDs assigned by the cloud
                            plan.ObjectPlanCloudID = cloudPlan.ObjectPlanCloudID;
                            plan.ObjectPlanRowVersion = cloudPlan.ObjectPlanRowVersion;
                            plan.ObjectPlanUploaded = true;
                            plan.ObjectPlanNew = false;

                            plan.syncCoordinates(cloudPlan);

                            if (mObjectFloorsUploading.containsKey(objectId)) {
                                mObjectFloorsUploading.remove(objectId);

                                object.makeBackup();
                                mObjects.put(objectId, object);
                            }


                        }
                    };

                    requestToDo = new RestRequest(request, reply, pe, null, 0, mUserId);
                }
            // Stops after the first new plan, whether or not a request was built.
            break;
            }

            if(!plan.ObjectDeviceLocationsToDelete.isEmpty()) {

                found = true;

                ArrayList<Integer> ncs = new ArrayList<>(plan.ObjectDeviceLocationsToDelete.keySet());

                // Deletes only the first pending coordinate. The rest are handled on later calls.
                final Integer NodeId = ncs.get(0);
                final ObjectPlan.NodeCoordinates nc = plan.ObjectDeviceLocationsToDelete.get(NodeId);

                HttpDelete request = new HttpDelete(base_cloud_url + "DeviceCoordinate/" + nc.mNCCloudID);

                RestReply reply = new RestReply();

                final int objectId = object.ObjectID;

                Runnable pe = new Runnable() {
                    public void run() {

                        RestReply deleteReply = requestToDo.reply;

                        // The coordinate leaves the to-delete map whatever the reply code was.
                        plan.ObjectDeviceLocationsToDelete.remove(NodeId);

                        if (mObjectFloorsUploading.containsKey(objectId)) {
                            mObjectFloorsUploading.remove(objectId);

                            object.makeBackup();
                            mObjects.put(objectId, object);
                        }
                    }
                };

                // The fifth argument differs from the plan and symbol uploads (2 versus 0).
                requestToDo = new RestRequest(request, reply, pe, null, 2, mUserId);

                break;
            }

            if (!plan.ObjectPlanUploaded) {
            // upload changed floor plan

                found = true;

                HttpPut request = new HttpPut(base_cloud_url + "FloorPlan/" + plan.ObjectPlanCloudID);
                try {
                    StringEntity params =new StringEntity(codeFloorPlan(plan, object, false),"UTF8");
                    params.setContentType(new BasicHeader("Content-Type", "application/json"));

                    request.setHeader("Accept", "application/json");
                    request.setHeader("Content-type", "application/json");
                    request.setEntity(params);

                } catch (Exception e) {
                    e.printStackTrace();
                }

                RestReply reply = new RestReply();

                final int ID = object.ObjectID;


                Runnable pe = new Runnable() {
                    public void run() {

                        RestReply reply = requestToDo.reply;

                        ObjectPlan cloudPlan = decodeFloorPlan(reply.Response);

                        plan.ObjectPlanUploaded = true;
                        // A PUT keeps the local cloud ID and only takes over the new row version.
                        plan.ObjectPlanRowVersion = cloudPlan.ObjectPlanRowVersion;
                        plan.syncCoordinates(cloudPlan);

                        // Uses the method parameter, which is the same object as ID.
                        if (mObjectFloorsUploading.containsKey(ObjectID)) {
                            mObjectFloorsUploading.remove(ObjectID);

                            object.makeBackup();
                            mObjects.put(ObjectID, object);
                        }

                    }
                };

                requestToDo = new RestRequest(request, reply, pe, null, 2, mUserId);

                break;
            }
        }

        // Nothing needed sending, so only the uploading mark is cleared. Unlike plan uploads, the
        // ID is not queued again.
        if(!found) {
            // If not uploading started
                if(mObjectFloorsUploading.containsKey(ObjectID)) mObjectFloorsUploading.remove(ObjectID);
        }



    }

    public void finishObjectPlanUpload(int ID, boolean success) {
        if(mObjectPlansUploading.containsKey(ID)) {
            mObjectPlansUploading.remove(ID);

            RPObject object = getObject(ID);

            // On failure, or when the object has disappeared, the ID goes back on the to-upload
            // list for another try.
            if(!success || object == null) {
                mObjectPlansToUpload.add(ID);
            } else {
                object.makeBackup();
                mObjects.put(ID,object);
            }


        }
    }

    /**
     * Fills in the project and node database IDs an event needs for the cloud. Returns false when
     * the event cannot be completed.
     */
    public boolean checkEvent(CloudEvent event) {

        // make event suitable for upload to cloud

        if(event.CEProjectDID.isEmpty() && !(event.CENodeId == 0)) {
            // Find the project of the node's group

            String projectID = "";

            for(NodeGroup nodeGroup : getAllGroups()) {

                // Special groups never supply a project. The first ordinary group containing the
                // node decides.
                if(!nodeGroup.GroupSpecial) {

                    if(nodeGroup.GroupNodes.contains(event.CENodeId)) {

                        projectID = nodeGroup.GroupProjectID;

                        // A group without a project falls back to the first object that lists the
                        // group. If that also gives nothing, the event is rejected.
                        if(projectID.isEmpty()) {

                            // Search objects for group, use that object's project

                            for(RPObject object : getAllObjects()) {
                                if(object.ObjectGroups.contains(nodeGroup.GroupID)) {
                                    projectID = object.ObjectProjectID;
                                    break;
                                }
                            }

                            if(projectID.isEmpty()) {
                                return false;
                            }
                        }

                        break;
                    }
                }
            }

            // If no group contains the node, the project ID stays empty and the check can still
            // pass.
            event.CEProjectDID = projectID;
        }

        // Node events need the node's database ID. An unknown node rejects the event.
        if(event.CENodeEvent && event.CENodeDID.isEmpty()) {
            // Add Node Id if Node event

            try {
                event.CENodeDID = getNode(event.CENodeId).NodeDatabaseID;
            } catch (NodeNotFoundError nodeNotFoundError) {
                nodeNotFoundError.printStackTrace();
                return false;
            }
        }

        return true;

    }

    public void startEventUpload(CloudEvent event) {
        if(mEventsToUpload.contains(event)) {
                // An event that fails the check is dropped from the queue and is not retried.
                if(checkEvent(event)) {
                    mEventsToUpload.remove(event);
                    mEventsUploading.put(event, getDate());
                    uploadEvent(event);
                }
            else {
                mEventsToUpload.remove(event);
            }
        }
    }

    public String codeEvent(CloudEvent entry) {
        String result = "";
        try {
            JSONObject jsonObject = new JSONObject();

            jsonObject.put("logLevel",entry.getLogLevelString());
            jsonObject.put("defaultMessage",entry.CEDefaultMessage);
            jsonObject.put("userMessage",entry.CEUserMessage);
            jsonObject.put("timeStampUtc",entry.CETimeStampUTC);
            jsonObject.put("timeStampGatewayUtc",entry.CETimeStampGatewayUTC);

            jsonObject.put("projectId",entry.CEProjectDID);

            // nodeId is sent only for node events. Other events omit the key entirely.
            if(entry.CENodeEvent) {
                jsonObject.put("nodeId",entry.CENodeDID);
            }

            jsonObject.put("id",entry.CEDatabaseId);
            jsonObject.put("dateModified",entry.CEModified);
            jsonObject.put("dateCreated",entry.CECreated);
            jsonObject.put("state",entry.getState());
            jsonObject.put("rowVersion",entry.CERowVersion);

            result = jsonObject.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return result;
    }
}
