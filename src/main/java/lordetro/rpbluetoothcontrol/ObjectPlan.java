/*
 * Holds one floor plan together with the positions of devices on it, keyed by node id, and turns
 * both into JSON strings and back. toJson writes each NodeCoordinates as its own JSON string
 * inside the device array, and fromJson reads that array back one string at a time through
 * NodeCoordinates.fromJson, so the two sides must change together. syncCoordinates merges the
 * device positions of another plan into this one, using each node's new and uploaded flags to
 * decide which side wins. createRandomId and reshufflePlannedIDs make a fresh planned cloud id
 * without touching the current one.
 */
package lordetro.rpbluetoothcontrol;

import android.graphics.drawable.Drawable;

import java.math.BigDecimal;
import java.util.LinkedHashMap;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ObjectPlan {
    private static final String TAG = "ObjectPlan";
    private static final boolean mDebugLog = false;
    
    // Object / floor plan specific parameters
    public Integer ObjectPlanID;
    /**
     * ObjectPlanID above is a boxed Integer, so it and this name can stay null; the no-argument
     * constructor leaves both unset until fromJson or the caller fills them.
     */
    public String ObjectPlanName;
    public String ObjectPlanCloudID = "";
    public String PlannedObjectPlanCloudID = "";
    /**
     * Not written by toJson and not read by fromJson, so a plan rebuilt from JSON has this null;
     * only the text form in ObjectPlanGraphicString travels through JSON.
     */
    public Drawable ObjectPlanGraphic;
    public String ObjectPlanGraphicString = "";
    public String ObjectPlanCloudName = "";
    public String ObjectPlanCloudUrl = "";
    public String ObjectPlanRowVersion = "";
    public String ObjectPlanCreated = "";
    public String ObjectPlanModified = "";
    public boolean ObjectPlanUploaded = false;
    /**
     * Starts true for a plan made here; fromJson overwrites it from the required new-flag key.
     */
    public boolean ObjectPlanNew = true;
    public boolean ObjectPlanDeleted = false;
    public boolean ObjectPlanSymbolLoaded = false;
    
    // Device locations
    public LinkedHashMap<Integer, NodeCoordinates> ObjectDeviceLocations;
    // Device locations to delete
    public LinkedHashMap<Integer, NodeCoordinates> ObjectDeviceLocationsToDelete;

    
    // Constructors
    public ObjectPlan() {
        // Only the two maps are created; every other field keeps its initializer, and ObjectPlanID
        // and ObjectPlanName stay null.
        ObjectDeviceLocations = new LinkedHashMap<>();
        ObjectDeviceLocationsToDelete = new LinkedHashMap<>();
    }
    
    public ObjectPlan(Integer ObjectPlanID, String name, String graphicimage) {
        this.ObjectPlanID = ObjectPlanID;
        ObjectPlanName = name;
        ObjectPlanGraphicString = graphicimage;
        
        ObjectDeviceLocations = new LinkedHashMap<>();
        ObjectDeviceLocationsToDelete = new LinkedHashMap<>();
    }
    
    /**
     * Copies field by field; the two maps become new LinkedHashMap instances holding the same
     * NodeCoordinates objects, so adding or removing keys on the copy leaves newPlan alone, but
     * editing a coordinate's fields changes it in both. The Drawable is shared the same way.
     */
    public ObjectPlan(ObjectPlan newPlan) {
        ObjectPlanID = newPlan.ObjectPlanID;
        ObjectPlanName = newPlan.ObjectPlanName;
        ObjectPlanCloudID = newPlan.ObjectPlanCloudID;
        ObjectPlanGraphic = newPlan.ObjectPlanGraphic;
        ObjectPlanGraphicString = newPlan.ObjectPlanGraphicString;
        ObjectPlanCloudName = newPlan.ObjectPlanCloudName;
        ObjectPlanCloudUrl = newPlan.ObjectPlanCloudUrl;
        ObjectPlanRowVersion = newPlan.ObjectPlanRowVersion;
        ObjectPlanCreated = newPlan.ObjectPlanCreated;
        ObjectPlanModified = newPlan.ObjectPlanModified;
        ObjectPlanUploaded = newPlan.ObjectPlanUploaded;
        ObjectPlanNew = newPlan.ObjectPlanNew;
        ObjectPlanDeleted = newPlan.ObjectPlanDeleted;
        ObjectPlanSymbolLoaded = newPlan.ObjectPlanSymbolLoaded;
        
        ObjectDeviceLocations = new LinkedHashMap<>(newPlan.ObjectDeviceLocations);
        ObjectDeviceLocationsToDelete = new LinkedHashMap<>(newPlan.ObjectDeviceLocationsToDelete);
        
        PlannedObjectPlanCloudID = newPlan.PlannedObjectPlanCloudID;
    }
    
    /**
     * nextInt(16) returns 0 to 15 with equal chance, and each value maps to one lowercase hex
     * digit, e.g. 11 gives "b"; since all sixteen values are matched, the empty start value is
     * never returned. A new Random is made on every call.
     */
    public String createRandomChar() {
        String Char = "";
        // Randomly select a char
        Random rand = new Random();
        int myInt = rand.nextInt(16);
        if (myInt == 0)
            Char = "0";
        else if (myInt == 1)
            Char = "1";
        else if (myInt == 2)
            Char = "2";
        else if (myInt == 3)
            Char = "3";
        else if (myInt == 4)
            Char = "4";
        else if (myInt == 5)
            Char = "5";
        else if (myInt == 6)
            Char = "6";
        else if (myInt == 7)
            Char = "7";
        else if (myInt == 8)
            Char = "8";
        else if (myInt == 9)
            Char = "9";
        else if (myInt == 10)
            Char = "a";
        else if (myInt == 11)
            Char = "b";
        else if (myInt == 12)
            Char = "c";
        else if (myInt == 13)
            Char = "d";
        else if (myInt == 14)
            Char = "e";
        else if (myInt == 15)
            Char = "f";
        
        return Char;
    }
    
    /**
     * Each digit comes from its own createRandomChar call, giving 32 hex digits in groups of 8, 4,
     * 4, 4 and 12 joined by hyphens, 36 characters in all, e.g.
     * 3f9a0c1e-7b2d-4e80-a5c6-19d0f4b7e2a8.
     */
    public String createRandomId() {
        String newId = "";
        
        newId += createRandomChar();
        newId += createRandomChar();
        newId += createRandomChar();
        newId += createRandomChar();
        newId += createRandomChar();
        newId += createRandomChar();
        newId += createRandomChar();
        newId += createRandomChar();
        newId += "-";
        newId += createRandomChar();
        newId += createRandomChar();
        newId += createRandomChar();
        newId += createRandomChar();
        newId += "-";
        newId += createRandomChar();
        newId += createRandomChar();
        newId += createRandomChar();
        newId += createRandomChar();
        newId += "-";
        newId += createRandomChar();
        newId += createRandomChar();
        newId += createRandomChar();
        newId += createRandomChar();
        newId += "-";
        newId += createRandomChar();
        newId += createRandomChar();
        newId += createRandomChar();
        newId += createRandomChar();
        newId += createRandomChar();
        newId += createRandomChar();
        newId += createRandomChar();
        newId += createRandomChar();
        newId += createRandomChar();
        newId += createRandomChar();
        newId += createRandomChar();
        newId += createRandomChar();
        
        return newId;
    }
    
    public void reshufflePlannedIDs() {
        // Only randomly create the PlannedObjectPlanCloudID here
        // The ObjectPlanCloudID is left unchanged
        PlannedObjectPlanCloudID = createRandomId();
    }
    
    /**
     * Most keys are read with getters that throw JSONException when the key is missing or has the
     * wrong type; the exception is printed and rethrown, so callers never get a partly filled
     * plan. ObjectDeviceLocationsToDelete and ObjectPlanGraphic are not read, so they come back
     * empty and null.
     */
    public static ObjectPlan fromJson(String jsonString) throws JSONException {
        ObjectPlan newplan = new ObjectPlan();
        
        try {
            JSONObject values = new JSONObject(jsonString);
            newplan.ObjectPlanID = values.getInt(JSON_KEY_PLAN_ID);
            newplan.ObjectPlanName = values.getString(JSON_KEY_PLAN_NAME);
            newplan.ObjectPlanGraphicString = values.getString(JSON_KEY_PLAN_GRAPHIC);
            newplan.ObjectPlanCloudName = values.getString(JSON_KEY_PLAN_GRAPHIC_CLOUD_NAME);
            newplan.ObjectPlanCloudUrl = values.getString(JSON_KEY_PLAN_GRAPHIC_CLOUD_URL);
            newplan.ObjectPlanRowVersion = values.getString(JSON_KEY_PLAN_ROW_VERSION);
            newplan.ObjectPlanCloudID = values.getString(JSON_KEY_PLAN_CLOUD_ID);
            newplan.ObjectPlanUploaded = values.getBoolean(JSON_KEY_PLAN_UPLOADED);
            newplan.ObjectPlanNew = values.getBoolean(JSON_KEY_PLAN_NEW);
            newplan.ObjectPlanCreated = values.getString(JSON_KEY_PLAN_CREATED);
            newplan.ObjectPlanModified = values.getString(JSON_KEY_PLAN_MODIFIED);
            newplan.ObjectPlanDeleted = values.getBoolean(JSON_KEY_PLAN_DELETED);
            // isNull is true both for an absent key and for a JSON null, so for these two optional
            // keys the defaults false and "" remain.
            if (!values.isNull(JSON_KEY_PLAN_SYMBOL_LOADED))
                newplan.ObjectPlanSymbolLoaded = values.getBoolean(JSON_KEY_PLAN_SYMBOL_LOADED);
            if (!values.isNull(JSON_KEY_PLANNED_PLAN_CLOUD_ID))
                newplan.PlannedObjectPlanCloudID = values.getString(JSON_KEY_PLANNED_PLAN_CLOUD_ID);
            
            // Each array element is itself a JSON string as written by toJson, so it is read with
            // getString and parsed again.
            JSONArray jarray = values.getJSONArray(JSON_KEY_DEVICE_LOCATIONS);
            for (int i = 0; i < jarray.length(); i++) {
                // NodeCoordinates.fromJson overwrites x, y, node id and node cloud id, so these
                // constructor arguments never reach the map.
                NodeCoordinates new_nc = new NodeCoordinates(0.0f, 0.0f, 0, "");
                new_nc.fromJson(jarray.getString(i));
                // Entries are keyed by their own mNodeId; a repeated node id keeps the later
                // coordinates but at the first one's position in the LinkedHashMap.
                newplan.ObjectDeviceLocations.put(new_nc.mNodeId, new_nc);
            }
            
            return newplan;
        } catch (JSONException e) {
            e.printStackTrace();
            throw e;
        }
        
    }
    /**
     * Returns null instead of throwing when a put fails. Android's JSONObject.put with a null
     * object value removes the key, so a null ObjectPlanID or ObjectPlanName gives JSON that
     * fromJson then rejects for the missing key.
     */
    public String toJson() {
        JSONObject result = new JSONObject();
        try {
            result.put(JSON_KEY_PLAN_ID, ObjectPlanID);
            result.put(JSON_KEY_PLAN_NAME, ObjectPlanName);
            result.put(JSON_KEY_PLAN_GRAPHIC, ObjectPlanGraphicString);
            result.put(JSON_KEY_PLAN_GRAPHIC_CLOUD_NAME, ObjectPlanCloudName);
            result.put(JSON_KEY_PLAN_GRAPHIC_CLOUD_URL, ObjectPlanCloudUrl);
            result.put(JSON_KEY_PLAN_ROW_VERSION, ObjectPlanRowVersion);
            result.put(JSON_KEY_PLAN_CLOUD_ID, ObjectPlanCloudID);
            result.put(JSON_KEY_PLAN_UPLOADED, ObjectPlanUploaded);
            result.put(JSON_KEY_PLAN_NEW, ObjectPlanNew);
            result.put(JSON_KEY_PLAN_CREATED, ObjectPlanCreated);
            result.put(JSON_KEY_PLAN_MODIFIED, ObjectPlanModified);
            result.put(JSON_KEY_PLAN_DELETED, ObjectPlanDeleted);
            result.put(JSON_KEY_PLAN_SYMBOL_LOADED, ObjectPlanSymbolLoaded);
            result.put(JSON_KEY_PLANNED_PLAN_CLOUD_ID, PlannedObjectPlanCloudID);
            
            JSONArray jarray = new JSONArray();
            // Only ObjectDeviceLocations is written, in map insertion order, and each entry goes
            // in as a JSON string rather than a nested object.
            for (NodeCoordinates nc : ObjectDeviceLocations.values()) {
                jarray.put(nc.toJson());
            }
            result.put(JSON_KEY_DEVICE_LOCATIONS, jarray);
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
        return result.toString();
    }
        
    /**
     * Walks newplan's coordinates one node id at a time and changes only this plan's map; nodes
     * held only locally stay as they are. Entries taken over from newplan are the same objects,
     * not copies, so both plans then hold them. For example, a local node still marked new keeps
     * its own x and y but takes the cloud id and row version from newplan.
     */
    public void syncCoordinates(ObjectPlan newplan) {
        // Check the cloud for new coordinates
        for (NodeCoordinates nc : newplan.ObjectDeviceLocations.values()) {
            // Check if the cloud has coordinates for nodes we have in the local database
            if(ObjectDeviceLocations.containsKey(nc.mNodeId)) {
                // For every node found, check if the local entry is still new
                if (ObjectDeviceLocations.get(nc.mNodeId).mNCNew) {
                    // Copy the row version and the cloud ID to the local database
                    ObjectDeviceLocations.get(nc.mNodeId).mNCCloudID = nc.mNCCloudID;
                    ObjectDeviceLocations.get(nc.mNodeId).mNCRowVersion = nc.mNCRowVersion;

                    // Change the new status and upload status of the local entry
                    ObjectDeviceLocations.get(nc.mNodeId).mNCNew = false;
                    // With new false and uploaded false, the next sync for this node takes the
                    // branch that copies only the row version, so local coordinates are not
                    // overwritten.
                    ObjectDeviceLocations.get(nc.mNodeId).mNCUploaded = false;
                } else {
                    if (!ObjectDeviceLocations.get(nc.mNodeId).mNCUploaded) {
                        // The local device is still "un-uploaded", so only the row version is taken over
                        ObjectDeviceLocations.get(nc.mNodeId).mNCRowVersion = nc.mNCRowVersion;

                    } else {
                        // The local device is "uploaded", hence it is replaced with cloud data
                        ObjectDeviceLocations.put(nc.mNodeId, nc);

                    }
                }
            } else {
                // This node is not available on the local database, so add it
                ObjectDeviceLocations.put(nc.mNodeId, nc);
            }
        }
    }
    
    /**
     * One device position: local x and y, a separate cloud x and y, the node it belongs to, and
     * the row version and new/uploaded flags that syncCoordinates tests.
     */
    public static class NodeCoordinates {
        private static final String NC_TAG = "NodeCoordinates";
        
        public float mX;
        public float mY;
        public int mNodeId;
        public float mCloudX = 0.0f;
        public float mCloudY = 0.0f;
        public String mNodeCloudID = "";      // Pointer to the Node/Device
        public String mNCCloudID = "";        // Cloudbased ID for Node coordinates pair
        public String mNCRowVersion = "";
        public String mNCCreated = "";
        public String mNCModified = "";
        public boolean mNCUploaded = false;
        public boolean mNCNew = true;
        /**
         * Defaults to true and stays true when fromJson reads JSON without the cloud-based key.
         */
        public boolean mNCCloudBased = true;
        
        public NodeCoordinates(float x, float y, int nodeId, String nodeCloudID) {
            mX = x;
            mY = y;
            mNodeId = nodeId;
            mNodeCloudID = nodeCloudID;
        }
        
        /**
         * Fields are set in the order they are read, so a JSONException part way leaves this
         * object half updated before it is rethrown. Doubles pass through BigDecimal.valueOf,
         * which uses the double's shortest decimal text, before narrowing: 0.1f written by toJson
         * as 0.10000000149011612 comes back as 0.1f.
         */
        public void fromJson(String jsonString) throws JSONException {
            try {
                JSONObject values = new JSONObject(jsonString);
                mX = (BigDecimal.valueOf(values.getDouble(JSON_KEY_NC_X))).floatValue();
                mY = (BigDecimal.valueOf(values.getDouble(JSON_KEY_NC_Y))).floatValue();
                // The cloud X and Y keys are read only when the cloud-based key is present and
                // non-null; if it is present but a cloud coordinate key is missing, getDouble
                // throws. Without it, mCloudX, mCloudY and mNCCloudBased keep their current
                // values.
                if (!values.isNull(JSON_KEY_NC_CLOUD_BASED)) {
                    mCloudX = (BigDecimal.valueOf(values.getDouble(JSON_KEY_NC_CLOUD_X))).floatValue();
                    mCloudY = (BigDecimal.valueOf(values.getDouble(JSON_KEY_NC_CLOUD_Y))).floatValue();
                    mNCCloudBased = values.getBoolean(JSON_KEY_NC_CLOUD_BASED);
                }
                mNodeId = values.getInt(JSON_KEY_NC_NID);
                mNodeCloudID = values.getString(JSON_KEY_NC_NODE_CLOUD_ID);
                mNCCloudID = values.getString(JSON_KEY_NC_CLOUD_ID);
                mNCRowVersion = values.getString(JSON_KEY_NC_ROW_VERSION);
                mNCUploaded = values.getBoolean(JSON_KEY_NC_UPLOADED);
                mNCNew = values.getBoolean(JSON_KEY_NC_NEW);
                mNCCreated = values.getString(JSON_KEY_NC_CREATED);
                mNCModified = values.getString(JSON_KEY_NC_MODIFIED);
            } catch (JSONException e) {
                e.printStackTrace();
                throw e;
            }
        }
        
        /**
         * The floats go through JSONObject.put with a double, which on Android throws for NaN or
         * infinity, so such a coordinate makes this method return null.
         */
        public String toJson() {
            JSONObject result = new JSONObject();
            try {
                result.put(JSON_KEY_NC_X, mX);
                result.put(JSON_KEY_NC_Y, mY);
                result.put(JSON_KEY_NC_NID, mNodeId);
                result.put(JSON_KEY_NC_NODE_CLOUD_ID, mNodeCloudID);
                result.put(JSON_KEY_NC_CLOUD_ID, mNCCloudID);
                result.put(JSON_KEY_NC_ROW_VERSION, mNCRowVersion);
                result.put(JSON_KEY_NC_UPLOADED, mNCUploaded);
                result.put(JSON_KEY_NC_NEW, mNCNew);
                result.put(JSON_KEY_NC_CREATED, mNCCreated);
                result.put(JSON_KEY_NC_MODIFIED, mNCModified);
                result.put(JSON_KEY_NC_CLOUD_X, mCloudX);
                result.put(JSON_KEY_NC_CLOUD_Y, mCloudY);
                result.put(JSON_KEY_NC_CLOUD_BASED, mNCCloudBased);
            } catch (JSONException e) {
                e.printStackTrace();
                return null;
            }
            return result.toString();
        }
        
        /**
         * Key names for one coordinate pair, shared by toJson and fromJson; most are read with
         * required getters, so renaming one makes JSON written with the old name fail to parse.
         */
        private static final String JSON_KEY_NC_X = "plan_NodeCoordinatesX";
        private static final String JSON_KEY_NC_Y = "plan_NodeCoordinatesY";
        private static final String JSON_KEY_NC_CLOUD_X = "plan_NodeCoordinatesCloudX";
        private static final String JSON_KEY_NC_CLOUD_Y = "plan_NodeCoordinatesCloudY";
        private static final String JSON_KEY_NC_NID = "plan_NodeCoordinatesID";
        private static final String JSON_KEY_NC_NODE_CLOUD_ID = "plan_NodeCloudID";
        private static final String JSON_KEY_NC_CLOUD_ID = "plan_NCCloudID";
        private static final String JSON_KEY_NC_ROW_VERSION = "plan_NCRowVersion";
        private static final String JSON_KEY_NC_CREATED = "plan_NCCreated";
        private static final String JSON_KEY_NC_MODIFIED = "plan_NCModified";
        private static final String JSON_KEY_NC_UPLOADED = "plan_NCUploaded";
        private static final String JSON_KEY_NC_NEW = "plan_NCNew";
        private static final String JSON_KEY_NC_CLOUD_BASED = "plan_NodeCoordinatesCloudBased";
    }
    
    /**
     * Key names for the plan itself; only the symbol-loaded and planned-cloud-id keys are optional
     * in fromJson, all others must be present.
     */
    private static final String JSON_KEY_PLAN_ID = "plan_ObjectPlanID";
    private static final String JSON_KEY_PLAN_CLOUD_ID = "plan_ObjectPlanCloudID";
    private static final String JSON_KEY_PLAN_NAME = "plan_ObjectPlanName";
    private static final String JSON_KEY_PLAN_GRAPHIC = "plan_ObjectPlanGraphicString";
    private static final String JSON_KEY_PLAN_GRAPHIC_CLOUD_NAME = "plan_ObjectPlanCloudName";
    private static final String JSON_KEY_PLAN_GRAPHIC_CLOUD_URL = "plan_ObjectPlanCloudUrl";
    private static final String JSON_KEY_PLAN_ROW_VERSION = "plan_ObjectPlanRowVersion";
    private static final String JSON_KEY_PLAN_CREATED = "plan_ObjectPlanCreated";
    private static final String JSON_KEY_PLAN_MODIFIED = "plan_ObjectPlanModified";
    private static final String JSON_KEY_PLAN_UPLOADED = "plan_ObjectPlanUploaded";
    private static final String JSON_KEY_PLAN_NEW = "plan_ObjectPlanNew";
    private static final String JSON_KEY_PLAN_DELETED = "plan_ObjectPlanDeleted";
    private static final String JSON_KEY_PLAN_SYMBOL_LOADED = "plan_ObjectPlanSymbolLoaded";
    private static final String JSON_KEY_PLANNED_PLAN_CLOUD_ID = "plan_PlannedObjectPlanCloudID";
    private static final String JSON_KEY_DEVICE_LOCATIONS = "plan_ObjectDeviceLocations";
}
