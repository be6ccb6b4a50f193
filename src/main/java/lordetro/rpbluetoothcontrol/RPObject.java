/*
 * Holds one project and building record with its settings, groups, floor plans and folders, and
 * converts it to and from a JSON string. It also merges a cloud copy into the local record in
 * three ways. fromJson and toJson mirror each other key by key, including a nested backup subset
 * and the planned ids. The sync methods compare each local field with ObjectBackup to tell local
 * edits from untouched values: untouched fields take the cloud value, while edited ones are kept
 * and leave ObjectBuildingUploaded or ObjectProjectUploaded false. toJson and the pending-change
 * paths of the sync methods read ObjectBackup without a null check, so makeBackup or
 * makeBackupBuilding must have run first.
 */
package lordetro.rpbluetoothcontrol;

import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Random;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RPObject {
    private static final String TAG = "RPObject";
    private static final boolean mDebugLog = false;

    /**
     * Integer codes named for the short interval choices, from 0 (unknown) to 4 (none).
     * ObjectShortInterval is a plain int that this class stores, serializes and syncs without
     * checking it against these codes.
     */
    public static final int OBJECT_SHORT_INTERVAL_UNKNOWN = 0;
    public static final int OBJECT_SHORT_INTERVAL_1_DAY = 1;
    public static final int OBJECT_SHORT_INTERVAL_7_DAYS = 2;
    public static final int OBJECT_SHORT_INTERVAL_1_MONTH = 3;
    public static final int OBJECT_SHORT_INTERVAL_NONE = 4;

    /**
     * Integer codes named for the long interval choices, from 0 (unknown) to 4 (none). As with the
     * short codes, nothing here checks ObjectLongInterval against them.
     */
    public static final int OBJECT_LONG_INTERVAL_UNKNOWN = 0;
    public static final int OBJECT_LONG_INTERVAL_3_MONTHS = 1;
    public static final int OBJECT_LONG_INTERVAL_6_MONTHS = 2;
    public static final int OBJECT_LONG_INTERVAL_12_MONTHS = 3;
    public static final int OBJECT_LONG_INTERVAL_NONE = 4;

    /**
     * Keys of the JSON form. fromJson and toJson must use the same constant for each field,
     * because most keys are read with getters that throw when the key is absent. Renaming a value
     * here therefore makes strings written before the change unreadable. The nested backup object
     * reuses the top-level keys for its subset of fields.
     */
    private static final String JSON_KEY_OBJECT_NAME = "object_ObjectName";
    private static final String JSON_KEY_OBJECT_PROJECT_NAME = "object_ObjectProjectName";
    private static final String JSON_KEY_OBJECT_ID = "object_ObjectID";
    private static final String JSON_KEY_OBJECT_LONGITUDE = "object_ObjectLongitude";
    private static final String JSON_KEY_OBJECT_LATITUDE = "object_ObjectLatitude";
    private static final String JSON_KEY_OBJECT_POSTAL = "object_ObjectPostal";
    private static final String JSON_KEY_OBJECT_CITY = "object_ObjectCity";
    private static final String JSON_KEY_OBJECT_COUNTRY = "object_ObjectCountry";
    private static final String JSON_KEY_OBJECT_REGION = "object_ObjectRegion";
    private static final String JSON_KEY_OBJECT_ADDRESS = "object_ObjectAddress";
    private static final String JSON_KEY_OBJECT_SYMBOL_STRING = "object_ObjectSymbolString";
    private static final String JSON_KEY_OBJECT_SORTING = "object_ObjectSorting";
    private static final String JSON_KEY_OBJECT_PROJECT_UPLOADED = "object_ObjectProjectUploaded";
    private static final String JSON_KEY_OBJECT_STATUS_UPLOADED = "object_ObjectStatusUploaded";
    private static final String JSON_KEY_OBJECT_BUILDING_UPLOADED = "object_ObjectBuildingUploaded";
    private static final String JSON_KEY_OBJECT_NEW = "object_ObjectNew";
    private static final String JSON_KEY_OBJECT_TO_DELETE = "object_ObjectToDelete";
    private static final String JSON_KEY_OBJECT_SYMBOL_CLOUD_NAME = "object_ObjectSymbolCloudName";
    private static final String JSON_KEY_OBJECT_SYMBOL_LOADED = "object_ObjectSymbolLoaded";
    private static final String JSON_KEY_OBJECT_GROUPS = "object_ObjectGroups";
    private static final String JSON_KEY_OBJECT_GROUPS_TO_DELETE = "object_ObjectGroupsToDelete";
    private static final String JSON_KEY_OBJECT_PLANS = "object_ObjectPlans";
    private static final String JSON_KEY_OBJECT_BID = "object_ObjectBID";
    private static final String JSON_KEY_OBJECT_PID = "object_ObjectPID";
    private static final String JSON_KEY_OBJECT_CREATED = "object_ObjectCreated";
    private static final String JSON_KEY_OBJECT_MODIFIED = "object_ObjectModified";
    private static final String JSON_KEY_OBJECT_PROJECT_ROW_VERSION = "object_ObjectProjectRowVersion";
    private static final String JSON_KEY_OBJECT_BUILDING_ROW_VERSION = "object_ObjectBuildingRowVersion";
    private static final String JSON_KEY_OBJECT_PROJECT_CUSTOM_ROW_VERSION = "object_ObjectProjectCustomRowVersion";
    private static final String JSON_KEY_OBJECT_PROJECT_CUSTOM_ID = "object_ObjectProjectCustomId";
    private static final String JSON_KEY_OBJECT_INTERVAL_SHORT = "object_ObjectShortInterval";
    private static final String JSON_KEY_OBJECT_INTERVAL_LONG = "object_ObjectLongInterval";
    private static final String JSON_KEY_OBJECT_DATE_SHORT_DAYS = "object_ObjectShortDateDays";
    private static final String JSON_KEY_OBJECT_DATE_SHORT_HOURS = "object_ObjectShortDateHours";
    private static final String JSON_KEY_OBJECT_DATE_SHORT_MINUTES = "object_ObjectShortDateMinutes";
    private static final String JSON_KEY_OBJECT_DATE_LONG_MONTHS = "object_ObjectLongDateMonths";
    private static final String JSON_KEY_OBJECT_DATE_LONG_DAYS = "object_ObjectLongDateDays";
    private static final String JSON_KEY_OBJECT_DATE_LONG_HOURS = "object_ObjectLongDateHours";
    private static final String JSON_KEY_OBJECT_DATE_LONG_MINUTES = "object_ObjectLongDateMinutes";
    private static final String JSON_KEY_OBJECT_INTERVAL_REDUCED_SHORT = "object_ObjectShortIntervalReduced";
    private static final String JSON_KEY_OBJECT_INTERVAL_REDUCED_LONG = "object_ObjectLongIntervalReduced";
    private static final String JSON_KEY_OBJECT_NETWORK_KEY_RV = "object_ObjectNetworkKeyRv";
    private static final String JSON_KEY_OBJECT_NETWORK_KEY_ID = "object_ObjectNetworkKeyId";
    private static final String JSON_KEY_OBJECT_NETWORK_KEY = "object_ObjectNetworkKey";
    private static final String JSON_KEY_OBJECT_FOLDERS = "object_ObjectFolders";
    private static final String JSON_KEY_OBJECT_BACKUP = "object_ObjectBackup";
    /**
     * Keys for the planned ids. fromJson reads this whole group only when the planned project id
     * key is present and not null, and then expects every key in the group.
     */
    private static final String JSON_KEY_PLANNED_OBJECT_BUILDING_ID = "object_PlannedObjectBuildingID";
    private static final String JSON_KEY_PLANNED_OBJECT_PROJECT_ID = "object_PlannedObjectProjectID";
    private static final String JSON_KEY_PLANNED_OBJECT_SHORT_INTERVAL_ID = "object_PlannedObjectShortIntervalID";
    private static final String JSON_KEY_PLANNED_OBJECT_LONG_INTERVAL_ID = "object_PlannedObjectLongIntervalID";
    private static final String JSON_KEY_PLANNED_OBJECT_SHORT_INTERVAL_REDUCED_ID = "object_PlannedObjectShortIntervalReducedID";
    private static final String JSON_KEY_PLANNED_OBJECT_LONG_INTERVAL_REDUCED_ID = "object_PlannedObjectLongIntervalReducedID";
    private static final String JSON_KEY_PLANNED_OBJECT_SHORT_DATE_DAYS_ID = "object_PlannedObjectShortDateDaysID";
    private static final String JSON_KEY_PLANNED_OBJECT_SHORT_DATE_HOURS_ID = "object_PlannedObjectShortDateHoursID";
    private static final String JSON_KEY_PLANNED_OBJECT_SHORT_DATE_MINUTES_ID = "object_PlannedObjectShortDateMinutesID";
    private static final String JSON_KEY_PLANNED_OBJECT_LONG_DATE_MONTHS_ID = "object_PlannedObjectLongDateMonthsID";
    private static final String JSON_KEY_PLANNED_OBJECT_LONG_DATE_DAYS_ID = "object_PlannedObjectLongDateDaysID";
    private static final String JSON_KEY_PLANNED_OBJECT_LONG_DATE_HOURS_ID = "object_PlannedObjectLongDateHoursID";
    private static final String JSON_KEY_PLANNED_OBJECT_LONG_DATE_MINUTES_ID = "object_PlannedObjectLongDateMinutesID";
    private static final String JSON_KEY_PLANNED_OBJECT_NETWORK_KEY_ID = "object_PlannedObjectNetworkKeyID";
    private static final String JSON_KEY_OBJECT_REMOVED_NODES = "object_ObjectRemovedNodes";
    /**
     * Row version and id keys, one pair for each interval and date setting, in the same order as
     * the fields they fill.
     */
    private static final String JSON_KEY_OBJECT_INTERVAL_SHORT_RV = "object_ObjectShortIntervalRowVersion";
    private static final String JSON_KEY_OBJECT_INTERVAL_LONG_RV = "object_ObjectLongIntervalRowVersion";
    private static final String JSON_KEY_OBJECT_INTERVAL_REDUCED_SHORT_RV = "object_ObjectShortIntervalReducedRowVersion";
    private static final String JSON_KEY_OBJECT_INTERVAL_REDUCED_LONG_RV = "object_ObjectLongIntervalReducedRowVersion";
    private static final String JSON_KEY_OBJECT_DATE_SHORT_DAYS_RV = "object_ObjectShortDateDaysRowVersion";
    private static final String JSON_KEY_OBJECT_DATE_SHORT_HOURS_RV = "object_ObjectShortDateHoursRowVersion";
    private static final String JSON_KEY_OBJECT_DATE_SHORT_MINUTES_RV = "object_ObjectShortDateMinutesRowVersion";
    private static final String JSON_KEY_OBJECT_DATE_LONG_MONTHS_RV = "object_ObjectLongDateMonthsRowVersion";
    private static final String JSON_KEY_OBJECT_DATE_LONG_DAYS_RV = "object_ObjectLongDateDaysRowVersion";
    private static final String JSON_KEY_OBJECT_DATE_LONG_HOURS_RV = "object_ObjectLongDateHoursRowVersion";
    private static final String JSON_KEY_OBJECT_DATE_LONG_MINUTES_RV = "object_ObjectLongDateMinutesRowVersion";
    private static final String JSON_KEY_OBJECT_INTERVAL_SHORT_ID = "object_ObjectShortIntervalId";
    private static final String JSON_KEY_OBJECT_INTERVAL_LONG_ID = "object_ObjectLongIntervalId";
    private static final String JSON_KEY_OBJECT_INTERVAL_REDUCED_SHORT_ID = "object_ObjectShortIntervalReducedId";
    private static final String JSON_KEY_OBJECT_INTERVAL_REDUCED_LONG_ID = "object_ObjectLongIntervalReducedId";
    private static final String JSON_KEY_OBJECT_DATE_SHORT_DAYS_ID = "object_ObjectShortDateDaysId";
    private static final String JSON_KEY_OBJECT_DATE_SHORT_HOURS_ID = "object_ObjectShortDateHoursId";
    private static final String JSON_KEY_OBJECT_DATE_SHORT_MINUTES_ID = "object_ObjectShortDateMinutesId";
    private static final String JSON_KEY_OBJECT_DATE_LONG_MONTHS_ID = "object_ObjectLongDateMonthsId";
    private static final String JSON_KEY_OBJECT_DATE_LONG_DAYS_ID = "object_ObjectLongDateDaysId";
    private static final String JSON_KEY_OBJECT_DATE_LONG_HOURS_ID = "object_ObjectLongDateHoursId";
    private static final String JSON_KEY_OBJECT_DATE_LONG_MINUTES_ID = "object_ObjectLongDateMinutesId";
    /**
     * Read with getBoolean, so a stored string that lacks this key makes fromJson throw.
     */
    private static final String JSON_KEY_OBJECT_PROJECT_DELETED = "object_ObjectProjectDeleted";

    /**
     * Boxed and starting at 0; the two-argument constructor sets it from its int argument, and
     * fromJson reads it with getInt.
     */
    public Integer ObjectID = 0;
    public String ObjectName = "";
    public String ObjectProjectName = "";
    public double ObjectLongitude = 0.0;
    public double ObjectLatitude = 0.0;
    public String ObjectPostal = "";
    public String ObjectRegion = "";
    public String ObjectCity = "";
    public String ObjectCountry = "";
    public String ObjectAddress = "";
    /**
     * ObjectSymbolCloudName is compared with the cloud copy during every sync. Whenever the cloud
     * name differs from the local one, ObjectSymbolLoaded is reset to false before the new name is
     * stored.
     */
    public String ObjectSymbolString = "";
    public String ObjectSymbolCloudName = "";
    public String ObjectSymbolCloudUrl = "";
    /**
     * Upload flags, where true means no local change is pending for that part. The sync methods
     * recompute ObjectBuildingUploaded and ObjectProjectUploaded, recheck clears them for records
     * without ids, and getProjectState and getBuildingState report them. ObjectStatusUploaded
     * starts true, unlike the others.
     */
    public boolean ObjectProjectUploaded = false;
    public boolean ObjectStatusUploaded = true;
    public boolean ObjectBuildingUploaded = false;
    public boolean ObjectNew = false;
    public boolean ObjectToDelete = false;
    public boolean ObjectProjectDeleted = false;
    public boolean ObjectSymbolLoaded = false;
    /**
     * Cloud-side ids. An empty ObjectBuildingID or ObjectProjectID makes recheck mark the record
     * as new. In pending syncs each id is compared with the backup like any other field.
     */
    public String ObjectBuildingID = "";
    public String ObjectProjectID = "";
    public String ObjectProjectCustomID = "";
    public String ObjectCreated = "";
    public String ObjectModified = "";
    public String ObjectProjectRowVersion = "";
    public String ObjectProjectCustomRowVersion = "";
    public String ObjectBuildingRowVersion = "";
    /**
     * Protected, yet syncObject reads it from the cloud instance, which Java allows because both
     * are RPObject. syncObject copies the key, its id and its row version only when the cloud
     * value is non-empty, so an empty cloud value never clears a local one.
     */
    protected String ObjectNetworkKey = "";
    public String ObjectNetworkKeyRowVersion = "";
    public String ObjectNetworkKeyID = "";
    /**
     * Replaced wholesale by the cloud list on every syncObject and syncObjectBuilding call, and
     * cleared before filling in fromJson.
     */
    public ArrayList<Folder> ObjectFolders = new ArrayList<>();

    /**
     * Plain int and boolean settings. During a sync with pending changes, each one takes the cloud
     * value only while it still equals the backup copy. A setting that differs is kept, but it
     * does not mark the project as changed.
     */
    public int ObjectShortInterval = 0;
    public int ObjectLongInterval = 0;
    public boolean ObjectShortIntervalReduced = false;
    public boolean ObjectLongIntervalReduced = false;
    public int ObjectShortDateDays = 0;
    public int ObjectShortDateHours = 0;
    public int ObjectShortDateMinutes = 0;
    public int ObjectLongDateMonths = 0;
    public int ObjectLongDateDays = 0;
    public int ObjectLongDateHours = 0;
    public int ObjectLongDateMinutes = 0;
    /**
     * Serialized and parsed as an int array; the sync methods leave it untouched.
     */
    public ArrayList<Integer> ObjectRemovedNodes = new ArrayList<>();
    /**
     * Set to true by every syncObject call and not serialized, so a record parsed by fromJson
     * starts with false.
     */
    public boolean ObjectAvailableInCloud = false;
    /**
     * Overwritten from the cloud copy on every syncObject call and not serialized.
     */
    public ProjectUserLevel ObjectUserLevel = ProjectUserLevel.NONE;
    // Change tracking
    public String ObjectShortIntervalRowVersion = "";
    /**
     * Every row version and id of a setting is overwritten from the cloud copy by syncObject, in
     * either branch, and is never compared with the backup.
     */
    public String ObjectLongIntervalRowVersion = "";
    public String ObjectShortIntervalReducedRowVersion = "";
    public String ObjectLongIntervalReducedRowVersion = "";
    public String ObjectShortDateDaysRowVersion = "";
    public String ObjectShortDateHoursRowVersion = "";
    public String ObjectShortDateMinutesRowVersion = "";
    public String ObjectLongDateMonthsRowVersion = "";
    public String ObjectLongDateDaysRowVersion = "";
    public String ObjectLongDateHoursRowVersion = "";
    public String ObjectLongDateMinutesRowVersion = "";
    public String ObjectShortIntervalID = "";
    public String ObjectLongIntervalID = "";
    public String ObjectShortIntervalReducedID = "";
    public String ObjectLongIntervalReducedID = "";
    public String ObjectShortDateDaysID = "";
    public String ObjectShortDateHoursID = "";
    public String ObjectShortDateMinutesID = "";
    public String ObjectLongDateMonthsID = "";
    public String ObjectLongDateDaysID = "";
    public String ObjectLongDateHoursID = "";
    public String ObjectLongDateMinutesID = "";
    /**
     * Each planned id is a 36-character random string from createRandomId. The two-argument
     * constructor fills all of them. The no-argument constructor leaves them empty, so a record
     * built by fromJson keeps them empty unless its JSON carries the planned key group.
     */
    public String PlannedObjectBuildingID = "";
    public String PlannedObjectProjectID = "";
    public String PlannedObjectShortIntervalID = "";
    public String PlannedObjectLongIntervalID = "";
    public String PlannedObjectShortIntervalReducedID = "";
    public String PlannedObjectLongIntervalReducedID = "";
    public String PlannedObjectShortDateDaysID = "";
    public String PlannedObjectShortDateHoursID = "";
    public String PlannedObjectShortDateMinutesID = "";
    public String PlannedObjectLongDateMonthsID = "";
    public String PlannedObjectLongDateDaysID = "";
    public String PlannedObjectLongDateHoursID = "";
    public String PlannedObjectLongDateMinutesID = "";
    public String PlannedObjectNetworkKeyID = "";

    /**
     * Boxed; both constructors set it to -1, and without them it would be null.
     */
    public Integer ObjectSorting;
    /**
     * Snapshot of the values last taken from the cloud. The sync methods compare local fields with
     * it to detect local edits. It is a separate RPObject whose own ObjectBackup stays null.
     */
    public RPObject ObjectBackup;
    /**
     * Not serialized; only the symbol string and cloud name are stored.
     */
    public Drawable ObjectSymbol;

    /**
     * Group ids. syncObject never re-adds a cloud group that is listed in ObjectGroupsToDelete, so
     * a local removal survives a sync.
     */
    public ArrayList<Integer> ObjectGroups = new ArrayList<>();
    public ArrayList<Integer> ObjectGroupsToDelete = new ArrayList<>();
    /**
     * Plans keyed by their local ObjectPlanID. LinkedHashMap keeps insertion order, and putting a
     * value under an existing key keeps that key's position, so a merged cloud plan takes the
     * place of the local plan it matched.
     */
    public LinkedHashMap<Integer, ObjectPlan> ObjectPlans = new LinkedHashMap<>();

    /**
     * Access level that syncObject copies from the cloud copy on each call; NONE is the field
     * default.
     */
    public enum ProjectUserLevel {
        NONE,
        JANITOR,
        INSTALLER,
        MANUFACTURER
    }

    /**
     * Leaves the planned ids empty and ObjectBackup null. Calling toJson on such an instance
     * throws NullPointerException, which the JSONException handler does not catch, until a backup
     * has been made or fromJson has filled one.
     */
    public RPObject() {
        ObjectSymbolString = "";
        ObjectProjectName = "";
        ObjectName = "";
        ObjectSorting = -1;
    }

    /**
     * Stores BuildingID in ObjectID and starts with empty groups and plans. It fills every planned
     * id with a fresh random id. ObjectBackup stays null.
     */
    public RPObject(String ProjectName, int BuildingID) {
        ObjectID = BuildingID;
        ObjectName = "";
        ObjectProjectName = ProjectName;

        ObjectGroups = new ArrayList<>();
        ObjectGroupsToDelete = new ArrayList<>();
        ObjectPlans = new LinkedHashMap<>();
        ObjectSymbolString = "";
        ObjectSorting = -1;
        reshufflePlannedBuildingIDs();
        reshufflePlannedProjectIDs();
        reshufflePlannedCustomIDs();
    }

    /**
     * Returns one lowercase hex digit. nextInt(16) yields 0 to 15, mapped so that 0 to 9 give "0"
     * to "9" and 10 to 15 give "a" to "f"; for example, 11 gives "b". Every value from 0 to 15 has
     * a branch, so the empty initial string is never returned. A new Random is created on each
     * call.
     */
    public String createRandomChar() {
        String Char = "";
        Random rand = new Random();
        int randNum = rand.nextInt(16);
        if (randNum == 0) {
            Char = "0";
        } else if (randNum == 1) {
            Char = "1";
        } else if (randNum == 2) {
            Char = "2";
        } else if (randNum == 3) {
            Char = "3";
        } else if (randNum == 4) {
            Char = "4";
        } else if (randNum == 5) {
            Char = "5";
        } else if (randNum == 6) {
            Char = "6";
        } else if (randNum == 7) {
            Char = "7";
        } else if (randNum == 8) {
            Char = "8";
        } else if (randNum == 9) {
            Char = "9";
        } else if (randNum == 10) {
            Char = "a";
        } else if (randNum == 11) {
            Char = "b";
        } else if (randNum == 12) {
            Char = "c";
        } else if (randNum == 13) {
            Char = "d";
        } else if (randNum == 14) {
            Char = "e";
        } else if (randNum == 15) {
            Char = "f";
        }
        return Char;
    }

    /**
     * Builds a 36-character string of 32 hex digits in groups of 8, 4, 4, 4 and 12 joined by
     * hyphens, the text layout of a UUID. Every digit is random and none is fixed. Uniqueness
     * rests only on randomness, since nothing checks the result against existing ids.
     */
    public String createRandomId() {
        String randomId = "";
        randomId += createRandomChar();
        randomId += createRandomChar();
        randomId += createRandomChar();
        randomId += createRandomChar();
        randomId += createRandomChar();
        randomId += createRandomChar();
        randomId += createRandomChar();
        randomId += createRandomChar();

        randomId += "-";

        randomId += createRandomChar();
        randomId += createRandomChar();
        randomId += createRandomChar();
        randomId += createRandomChar();

        randomId += "-";

        randomId += createRandomChar();
        randomId += createRandomChar();
        randomId += createRandomChar();
        randomId += createRandomChar();

        randomId += "-";

        randomId += createRandomChar();
        randomId += createRandomChar();
        randomId += createRandomChar();
        randomId += createRandomChar();

        randomId += "-";

        randomId += createRandomChar();
        randomId += createRandomChar();
        randomId += createRandomChar();
        randomId += createRandomChar();
        randomId += createRandomChar();
        randomId += createRandomChar();
        randomId += createRandomChar();
        randomId += createRandomChar();
        randomId += createRandomChar();
        randomId += createRandomChar();
        randomId += createRandomChar();
        randomId += createRandomChar();

        return randomId;
    }

    /**
     * Gives every per-setting planned id and the planned network key id a fresh value. The planned
     * building and project ids are left alone; each has its own method below.
     */
    public void reshufflePlannedCustomIDs() {
        PlannedObjectShortIntervalID = createRandomId();
        PlannedObjectLongIntervalID = createRandomId();
        PlannedObjectShortIntervalReducedID = createRandomId();
        PlannedObjectLongIntervalReducedID = createRandomId();
        PlannedObjectShortDateDaysID = createRandomId();
        PlannedObjectShortDateHoursID = createRandomId();
        PlannedObjectShortDateMinutesID = createRandomId();
        PlannedObjectLongDateMonthsID = createRandomId();
        PlannedObjectLongDateDaysID = createRandomId();
        PlannedObjectLongDateHoursID = createRandomId();
        PlannedObjectLongDateMinutesID = createRandomId();
        PlannedObjectNetworkKeyID = createRandomId();
    }

    /**
     * Replaces only the planned project id.
     */
    public void reshufflePlannedProjectIDs() {
        PlannedObjectProjectID = createRandomId();
    }

    /**
     * Replaces only the planned building id.
     */
    public void reshufflePlannedBuildingIDs() {
        PlannedObjectBuildingID = createRandomId();
    }

    /**
     * Parses a string written by toJson. Most keys are read with getString, getInt, getDouble or
     * getBoolean, which throw JSONException when the key is missing or has the wrong type. The
     * exception is printed and rethrown, so the caller never receives a half-filled object. Keys
     * checked first with isNull are optional: when such a key is absent or JSON null, the field
     * keeps its default.
     */
    public static RPObject fromJson(String JsonString) throws JSONException {
        JSONObject Json;
        RPObject NewObject = new RPObject();
        try {
            Json = new JSONObject(JsonString);
            NewObject.ObjectName = Json.getString(JSON_KEY_OBJECT_NAME);
            NewObject.ObjectProjectName = Json.getString(JSON_KEY_OBJECT_PROJECT_NAME);
            NewObject.ObjectID = Json.getInt(JSON_KEY_OBJECT_ID);
            NewObject.ObjectLongitude = Json.getDouble(JSON_KEY_OBJECT_LONGITUDE);
            NewObject.ObjectLatitude = Json.getDouble(JSON_KEY_OBJECT_LATITUDE);
            NewObject.ObjectPostal = Json.getString(JSON_KEY_OBJECT_POSTAL);
            NewObject.ObjectCity = Json.getString(JSON_KEY_OBJECT_CITY);
            NewObject.ObjectCountry = Json.getString(JSON_KEY_OBJECT_COUNTRY);
            NewObject.ObjectRegion = Json.getString(JSON_KEY_OBJECT_REGION);
            NewObject.ObjectAddress = Json.getString(JSON_KEY_OBJECT_ADDRESS);
            NewObject.ObjectSymbolString = Json.getString(JSON_KEY_OBJECT_SYMBOL_STRING);
            NewObject.ObjectSorting = Json.getInt(JSON_KEY_OBJECT_SORTING);
            NewObject.ObjectProjectUploaded = Json.getBoolean(JSON_KEY_OBJECT_PROJECT_UPLOADED);
            NewObject.ObjectStatusUploaded = Json.getBoolean(JSON_KEY_OBJECT_STATUS_UPLOADED);
            NewObject.ObjectBuildingUploaded = Json.getBoolean(JSON_KEY_OBJECT_BUILDING_UPLOADED);
            NewObject.ObjectToDelete = Json.getBoolean(JSON_KEY_OBJECT_TO_DELETE);
            NewObject.ObjectProjectDeleted = Json.getBoolean(JSON_KEY_OBJECT_PROJECT_DELETED);
            NewObject.ObjectNew = Json.getBoolean(JSON_KEY_OBJECT_NEW);
            // Optional symbol keys; a missing name leaves an empty string and a missing flag
            // leaves false.
            if (!Json.isNull(JSON_KEY_OBJECT_SYMBOL_CLOUD_NAME)) {
                NewObject.ObjectSymbolCloudName = Json.getString(JSON_KEY_OBJECT_SYMBOL_CLOUD_NAME);
            }
            if (!Json.isNull(JSON_KEY_OBJECT_SYMBOL_LOADED)) {
                NewObject.ObjectSymbolLoaded = Json.getBoolean(JSON_KEY_OBJECT_SYMBOL_LOADED);
            }
            // All four arrays must exist, even if empty, or getJSONArray throws.
            JSONArray GroupsArray = Json.getJSONArray(JSON_KEY_OBJECT_GROUPS);
            JSONArray PlansArray = Json.getJSONArray(JSON_KEY_OBJECT_PLANS);
            JSONArray GroupsToDeleteArray = Json.getJSONArray(JSON_KEY_OBJECT_GROUPS_TO_DELETE);
            JSONArray RemovedNodesArray = Json.getJSONArray(JSON_KEY_OBJECT_REMOVED_NODES);
            int i;
            for (i = 0; i < GroupsArray.length(); i++) {
                NewObject.ObjectGroups.add(GroupsArray.getInt(i));
            }
            // Each plan element is read as a string and parsed by ObjectPlan.fromJson, and a null
            // result is skipped. Plans are keyed by their own ObjectPlanID, so if two elements
            // carry the same id, only the later one remains.
            for (i = 0; i < PlansArray.length(); i++) {
                ObjectPlan Item = ObjectPlan.fromJson(PlansArray.getString(i));
                if (Item != null) {
                    NewObject.ObjectPlans.put(Item.ObjectPlanID, Item);
                }
            }
            for (i = 0; i < GroupsToDeleteArray.length(); i++) {
                NewObject.ObjectGroupsToDelete.add(GroupsToDeleteArray.getInt(i));
            }
            for (i = 0; i < RemovedNodesArray.length(); i++) {
                NewObject.ObjectRemovedNodes.add(RemovedNodesArray.getInt(i));
            }
            NewObject.ObjectBuildingID = Json.getString(JSON_KEY_OBJECT_BID);
            NewObject.ObjectProjectID = Json.getString(JSON_KEY_OBJECT_PID);
            NewObject.ObjectCreated = Json.getString(JSON_KEY_OBJECT_CREATED);
            NewObject.ObjectModified = Json.getString(JSON_KEY_OBJECT_MODIFIED);
            NewObject.ObjectProjectRowVersion = Json.getString(JSON_KEY_OBJECT_PROJECT_ROW_VERSION);
            NewObject.ObjectBuildingRowVersion = Json.getString(JSON_KEY_OBJECT_BUILDING_ROW_VERSION);
            NewObject.ObjectProjectCustomRowVersion = Json.getString(JSON_KEY_OBJECT_PROJECT_CUSTOM_ROW_VERSION);
            NewObject.ObjectProjectCustomID = Json.getString(JSON_KEY_OBJECT_PROJECT_CUSTOM_ID);
            NewObject.ObjectShortInterval = Json.getInt(JSON_KEY_OBJECT_INTERVAL_SHORT);
            NewObject.ObjectLongInterval = Json.getInt(JSON_KEY_OBJECT_INTERVAL_LONG);
            NewObject.ObjectShortDateDays = Json.getInt(JSON_KEY_OBJECT_DATE_SHORT_DAYS);
            NewObject.ObjectShortDateHours = Json.getInt(JSON_KEY_OBJECT_DATE_SHORT_HOURS);
            NewObject.ObjectShortDateMinutes = Json.getInt(JSON_KEY_OBJECT_DATE_SHORT_MINUTES);
            NewObject.ObjectLongDateMonths = Json.getInt(JSON_KEY_OBJECT_DATE_LONG_MONTHS);
            NewObject.ObjectLongDateDays = Json.getInt(JSON_KEY_OBJECT_DATE_LONG_DAYS);
            NewObject.ObjectLongDateHours = Json.getInt(JSON_KEY_OBJECT_DATE_LONG_HOURS);
            NewObject.ObjectLongDateMinutes = Json.getInt(JSON_KEY_OBJECT_DATE_LONG_MINUTES);
            NewObject.ObjectShortIntervalReduced = Json.getBoolean(JSON_KEY_OBJECT_INTERVAL_REDUCED_SHORT);
            NewObject.ObjectLongIntervalReduced = Json.getBoolean(JSON_KEY_OBJECT_INTERVAL_REDUCED_LONG);
            NewObject.ObjectShortIntervalRowVersion = Json.getString(JSON_KEY_OBJECT_INTERVAL_SHORT_RV);
            NewObject.ObjectLongIntervalRowVersion = Json.getString(JSON_KEY_OBJECT_INTERVAL_LONG_RV);
            NewObject.ObjectShortDateDaysRowVersion = Json.getString(JSON_KEY_OBJECT_DATE_SHORT_DAYS_RV);
            NewObject.ObjectShortDateHoursRowVersion = Json.getString(JSON_KEY_OBJECT_DATE_SHORT_HOURS_RV);
            NewObject.ObjectShortDateMinutesRowVersion = Json.getString(JSON_KEY_OBJECT_DATE_SHORT_MINUTES_RV);
            NewObject.ObjectLongDateMonthsRowVersion = Json.getString(JSON_KEY_OBJECT_DATE_LONG_MONTHS_RV);
            NewObject.ObjectLongDateDaysRowVersion = Json.getString(JSON_KEY_OBJECT_DATE_LONG_DAYS_RV);
            NewObject.ObjectLongDateHoursRowVersion = Json.getString(JSON_KEY_OBJECT_DATE_LONG_HOURS_RV);
            NewObject.ObjectLongDateMinutesRowVersion = Json.getString(JSON_KEY_OBJECT_DATE_LONG_MINUTES_RV);
            NewObject.ObjectShortIntervalReducedRowVersion = Json.getString(JSON_KEY_OBJECT_INTERVAL_REDUCED_SHORT_RV);
            NewObject.ObjectLongIntervalReducedRowVersion = Json.getString(JSON_KEY_OBJECT_INTERVAL_REDUCED_LONG_RV);
            NewObject.ObjectShortIntervalID = Json.getString(JSON_KEY_OBJECT_INTERVAL_SHORT_ID);
            NewObject.ObjectLongIntervalID = Json.getString(JSON_KEY_OBJECT_INTERVAL_LONG_ID);
            NewObject.ObjectShortDateDaysID = Json.getString(JSON_KEY_OBJECT_DATE_SHORT_DAYS_ID);
            NewObject.ObjectShortDateHoursID = Json.getString(JSON_KEY_OBJECT_DATE_SHORT_HOURS_ID);
            NewObject.ObjectShortDateMinutesID = Json.getString(JSON_KEY_OBJECT_DATE_SHORT_MINUTES_ID);
            NewObject.ObjectLongDateMonthsID = Json.getString(JSON_KEY_OBJECT_DATE_LONG_MONTHS_ID);
            NewObject.ObjectLongDateDaysID = Json.getString(JSON_KEY_OBJECT_DATE_LONG_DAYS_ID);
            NewObject.ObjectLongDateHoursID = Json.getString(JSON_KEY_OBJECT_DATE_LONG_HOURS_ID);
            NewObject.ObjectLongDateMinutesID = Json.getString(JSON_KEY_OBJECT_DATE_LONG_MINUTES_ID);
            NewObject.ObjectShortIntervalReducedID = Json.getString(JSON_KEY_OBJECT_INTERVAL_REDUCED_SHORT_ID);
            NewObject.ObjectLongIntervalReducedID = Json.getString(JSON_KEY_OBJECT_INTERVAL_REDUCED_LONG_ID);
            // The network key group is optional as a unit. When the key itself is present and not
            // null, its row version and id must also be present or getString throws.
            if (!Json.isNull(JSON_KEY_OBJECT_NETWORK_KEY)) {
                NewObject.ObjectNetworkKey = Json.getString(JSON_KEY_OBJECT_NETWORK_KEY);
                NewObject.ObjectNetworkKeyRowVersion = Json.getString(JSON_KEY_OBJECT_NETWORK_KEY_RV);
                NewObject.ObjectNetworkKeyID = Json.getString(JSON_KEY_OBJECT_NETWORK_KEY_ID);
            }
            // Each folder element is read as a string and parsed by Folder.fromJson, appended in
            // array order.
            NewObject.ObjectFolders.clear();
            JSONArray jsonFolders = Json.getJSONArray(JSON_KEY_OBJECT_FOLDERS);
            for (i = 0; i < jsonFolders.length(); i++) {
                NewObject.ObjectFolders.add(Folder.fromJson(jsonFolders.getString(i)));
            }
            // The backup object is required. It carries only a subset of fields: no status flag,
            // symbol cloud name, settings or their ids. The parsed backup keeps defaults (empty
            // strings, zeros, false) for those, and later syncs compare local values against these
            // defaults.
            NewObject.ObjectBackup = new RPObject();
            JSONObject JsonBackup = Json.getJSONObject(JSON_KEY_OBJECT_BACKUP);
            NewObject.ObjectBackup = new RPObject();
            NewObject.ObjectBackup.ObjectName = JsonBackup.getString(JSON_KEY_OBJECT_NAME);
            NewObject.ObjectBackup.ObjectProjectName = JsonBackup.getString(JSON_KEY_OBJECT_PROJECT_NAME);
            NewObject.ObjectBackup.ObjectID = JsonBackup.getInt(JSON_KEY_OBJECT_ID);
            NewObject.ObjectBackup.ObjectLongitude = JsonBackup.getDouble(JSON_KEY_OBJECT_LONGITUDE);
            NewObject.ObjectBackup.ObjectLatitude = JsonBackup.getDouble(JSON_KEY_OBJECT_LATITUDE);
            NewObject.ObjectBackup.ObjectPostal = JsonBackup.getString(JSON_KEY_OBJECT_POSTAL);
            NewObject.ObjectBackup.ObjectCity = JsonBackup.getString(JSON_KEY_OBJECT_CITY);
            NewObject.ObjectBackup.ObjectCountry = JsonBackup.getString(JSON_KEY_OBJECT_COUNTRY);
            NewObject.ObjectBackup.ObjectRegion = JsonBackup.getString(JSON_KEY_OBJECT_REGION);
            NewObject.ObjectBackup.ObjectAddress = JsonBackup.getString(JSON_KEY_OBJECT_ADDRESS);
            NewObject.ObjectBackup.ObjectSymbolString = JsonBackup.getString(JSON_KEY_OBJECT_SYMBOL_STRING);
            NewObject.ObjectBackup.ObjectSorting = JsonBackup.getInt(JSON_KEY_OBJECT_SORTING);
            NewObject.ObjectBackup.ObjectProjectUploaded = JsonBackup.getBoolean(JSON_KEY_OBJECT_PROJECT_UPLOADED);
            NewObject.ObjectBackup.ObjectBuildingUploaded = JsonBackup.getBoolean(JSON_KEY_OBJECT_BUILDING_UPLOADED);
            NewObject.ObjectBackup.ObjectNew = JsonBackup.getBoolean(JSON_KEY_OBJECT_NEW);
            JSONArray BackupGroupsArray = JsonBackup.getJSONArray(JSON_KEY_OBJECT_GROUPS);
            JSONArray BackupPlansArray = JsonBackup.getJSONArray(JSON_KEY_OBJECT_PLANS);
            for (i = 0; i < BackupGroupsArray.length(); i++) {
                NewObject.ObjectBackup.ObjectGroups.add(BackupGroupsArray.getInt(i));
            }
            for (i = 0; i < BackupPlansArray.length(); i++) {
                ObjectPlan Item = ObjectPlan.fromJson(BackupPlansArray.getString(i));
                if (Item != null) {
                    NewObject.ObjectBackup.ObjectPlans.put(Item.ObjectPlanID, Item);
                }
            }
            NewObject.ObjectBackup.ObjectBuildingID = JsonBackup.getString(JSON_KEY_OBJECT_BID);
            NewObject.ObjectBackup.ObjectProjectID = JsonBackup.getString(JSON_KEY_OBJECT_PID);
            NewObject.ObjectBackup.ObjectCreated = JsonBackup.getString(JSON_KEY_OBJECT_CREATED);
            NewObject.ObjectBackup.ObjectModified = JsonBackup.getString(JSON_KEY_OBJECT_MODIFIED);
            NewObject.ObjectBackup.ObjectProjectRowVersion = JsonBackup.getString(JSON_KEY_OBJECT_PROJECT_ROW_VERSION);
            NewObject.ObjectBackup.ObjectBuildingRowVersion = JsonBackup.getString(JSON_KEY_OBJECT_BUILDING_ROW_VERSION);
            // The planned group is read only if the planned project id key is present and not
            // null; then every planned key must exist. Otherwise the planned ids stay empty,
            // because the no-argument constructor does not generate them.
            if (!Json.isNull(JSON_KEY_PLANNED_OBJECT_PROJECT_ID)) {
                NewObject.PlannedObjectBuildingID = Json.getString(JSON_KEY_PLANNED_OBJECT_BUILDING_ID);
                NewObject.PlannedObjectProjectID = Json.getString(JSON_KEY_PLANNED_OBJECT_PROJECT_ID);
                NewObject.PlannedObjectShortIntervalID = Json.getString(JSON_KEY_PLANNED_OBJECT_SHORT_INTERVAL_ID);
                NewObject.PlannedObjectLongIntervalID = Json.getString(JSON_KEY_PLANNED_OBJECT_LONG_INTERVAL_ID);
                NewObject.PlannedObjectShortIntervalReducedID = Json.getString(JSON_KEY_PLANNED_OBJECT_SHORT_INTERVAL_REDUCED_ID);
                NewObject.PlannedObjectLongIntervalReducedID = Json.getString(JSON_KEY_PLANNED_OBJECT_LONG_INTERVAL_REDUCED_ID);
                NewObject.PlannedObjectShortDateDaysID = Json.getString(JSON_KEY_PLANNED_OBJECT_SHORT_DATE_DAYS_ID);
                NewObject.PlannedObjectShortDateHoursID = Json.getString(JSON_KEY_PLANNED_OBJECT_SHORT_DATE_HOURS_ID);
                NewObject.PlannedObjectShortDateMinutesID = Json.getString(JSON_KEY_PLANNED_OBJECT_SHORT_DATE_MINUTES_ID);
                NewObject.PlannedObjectLongDateMonthsID = Json.getString(JSON_KEY_PLANNED_OBJECT_LONG_DATE_MONTHS_ID);
                NewObject.PlannedObjectLongDateDaysID = Json.getString(JSON_KEY_PLANNED_OBJECT_LONG_DATE_DAYS_ID);
                NewObject.PlannedObjectLongDateHoursID = Json.getString(JSON_KEY_PLANNED_OBJECT_LONG_DATE_HOURS_ID);
                NewObject.PlannedObjectLongDateMinutesID = Json.getString(JSON_KEY_PLANNED_OBJECT_LONG_DATE_MINUTES_ID);
                NewObject.PlannedObjectNetworkKeyID = Json.getString(JSON_KEY_PLANNED_OBJECT_NETWORK_KEY_ID);
            }
            return NewObject;
        } catch (JSONException e) {
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * Writes every serialized field, the nested backup subset and the planned ids, mirroring
     * fromJson key for key. It returns null when org.json raises JSONException, for example for a
     * NaN or infinite coordinate, which put with a double rejects. ObjectBackup must be non-null.
     */
    public String toJson() {
        JSONObject Json = new JSONObject();
        String JsonString = "";
        try {
            Json.put(JSON_KEY_OBJECT_NAME, ObjectName);
            Json.put(JSON_KEY_OBJECT_PROJECT_NAME, ObjectProjectName);
            Json.put(JSON_KEY_OBJECT_ID, ObjectID);
            Json.put(JSON_KEY_OBJECT_LONGITUDE, ObjectLongitude);
            Json.put(JSON_KEY_OBJECT_LATITUDE, ObjectLatitude);
            Json.put(JSON_KEY_OBJECT_POSTAL, ObjectPostal);
            Json.put(JSON_KEY_OBJECT_CITY, ObjectCity);
            Json.put(JSON_KEY_OBJECT_COUNTRY, ObjectCountry);
            Json.put(JSON_KEY_OBJECT_REGION, ObjectRegion);
            Json.put(JSON_KEY_OBJECT_ADDRESS, ObjectAddress);
            Json.put(JSON_KEY_OBJECT_SYMBOL_STRING, ObjectSymbolString);
            Json.put(JSON_KEY_OBJECT_SORTING, ObjectSorting);
            Json.put(JSON_KEY_OBJECT_PROJECT_UPLOADED, ObjectProjectUploaded);
            Json.put(JSON_KEY_OBJECT_STATUS_UPLOADED, ObjectStatusUploaded);
            Json.put(JSON_KEY_OBJECT_BUILDING_UPLOADED, ObjectBuildingUploaded);
            Json.put(JSON_KEY_OBJECT_TO_DELETE, ObjectToDelete);
            Json.put(JSON_KEY_OBJECT_PROJECT_DELETED, ObjectProjectDeleted);
            Json.put(JSON_KEY_OBJECT_NEW, ObjectNew);
            Json.put(JSON_KEY_OBJECT_SYMBOL_LOADED, ObjectSymbolLoaded);
            Json.put(JSON_KEY_OBJECT_SYMBOL_CLOUD_NAME, ObjectSymbolCloudName);
            JSONArray GroupsArray = new JSONArray();
            JSONArray PlansArray = new JSONArray();
            JSONArray GroupsToDeleteArray = new JSONArray();
            JSONArray RemovedNodesArray = new JSONArray();
            // Lists become JSON arrays in list order, duplicates included.
            for (Integer Group : ObjectGroups) {
                GroupsArray.put(Group);
            }
            // Plans are written in map order, each as the value of ObjectPlan.toJson. fromJson
            // reads each element back with getString and hands it to ObjectPlan.fromJson.
            for (ObjectPlan Plan : ObjectPlans.values()) {
                PlansArray.put(Plan.toJson());
            }
            for (Integer Group : ObjectGroupsToDelete) {
                GroupsToDeleteArray.put(Group);
            }
            for (Integer Node : ObjectRemovedNodes) {
                RemovedNodesArray.put(Node);
            }
            Json.put(JSON_KEY_OBJECT_GROUPS, GroupsArray);
            Json.put(JSON_KEY_OBJECT_PLANS, PlansArray);
            Json.put(JSON_KEY_OBJECT_GROUPS_TO_DELETE, GroupsToDeleteArray);
            Json.put(JSON_KEY_OBJECT_REMOVED_NODES, RemovedNodesArray);
            Json.put(JSON_KEY_OBJECT_BID, ObjectBuildingID);
            Json.put(JSON_KEY_OBJECT_PID, ObjectProjectID);
            Json.put(JSON_KEY_OBJECT_CREATED, ObjectCreated);
            Json.put(JSON_KEY_OBJECT_MODIFIED, ObjectModified);
            Json.put(JSON_KEY_OBJECT_PROJECT_ROW_VERSION, ObjectProjectRowVersion);
            Json.put(JSON_KEY_OBJECT_BUILDING_ROW_VERSION, ObjectBuildingRowVersion);
            Json.put(JSON_KEY_OBJECT_PROJECT_CUSTOM_ROW_VERSION, ObjectProjectCustomRowVersion);
            Json.put(JSON_KEY_OBJECT_PROJECT_CUSTOM_ID, ObjectProjectCustomID);
            Json.put(JSON_KEY_OBJECT_INTERVAL_SHORT, ObjectShortInterval);
            Json.put(JSON_KEY_OBJECT_INTERVAL_LONG, ObjectLongInterval);
            Json.put(JSON_KEY_OBJECT_DATE_SHORT_DAYS, ObjectShortDateDays);
            Json.put(JSON_KEY_OBJECT_DATE_SHORT_HOURS, ObjectShortDateHours);
            Json.put(JSON_KEY_OBJECT_DATE_SHORT_MINUTES, ObjectShortDateMinutes);
            Json.put(JSON_KEY_OBJECT_DATE_LONG_MONTHS, ObjectLongDateMonths);
            Json.put(JSON_KEY_OBJECT_DATE_LONG_DAYS, ObjectLongDateDays);
            Json.put(JSON_KEY_OBJECT_DATE_LONG_HOURS, ObjectLongDateHours);
            Json.put(JSON_KEY_OBJECT_DATE_LONG_MINUTES, ObjectLongDateMinutes);
            Json.put(JSON_KEY_OBJECT_INTERVAL_REDUCED_SHORT, ObjectShortIntervalReduced);
            Json.put(JSON_KEY_OBJECT_INTERVAL_REDUCED_LONG, ObjectLongIntervalReduced);
            Json.put(JSON_KEY_OBJECT_INTERVAL_SHORT_RV, ObjectShortIntervalRowVersion);
            Json.put(JSON_KEY_OBJECT_INTERVAL_LONG_RV, ObjectLongIntervalRowVersion);
            Json.put(JSON_KEY_OBJECT_DATE_SHORT_DAYS_RV, ObjectShortDateDaysRowVersion);
            Json.put(JSON_KEY_OBJECT_DATE_SHORT_HOURS_RV, ObjectShortDateHoursRowVersion);
            Json.put(JSON_KEY_OBJECT_DATE_SHORT_MINUTES_RV, ObjectShortDateMinutesRowVersion);
            Json.put(JSON_KEY_OBJECT_DATE_LONG_MONTHS_RV, ObjectLongDateMonthsRowVersion);
            Json.put(JSON_KEY_OBJECT_DATE_LONG_DAYS_RV, ObjectLongDateDaysRowVersion);
            Json.put(JSON_KEY_OBJECT_DATE_LONG_HOURS_RV, ObjectLongDateHoursRowVersion);
            Json.put(JSON_KEY_OBJECT_DATE_LONG_MINUTES_RV, ObjectLongDateMinutesRowVersion);
            Json.put(JSON_KEY_OBJECT_INTERVAL_REDUCED_SHORT_RV, ObjectShortIntervalReducedRowVersion);
            Json.put(JSON_KEY_OBJECT_INTERVAL_REDUCED_LONG_RV, ObjectLongIntervalReducedRowVersion);
            Json.put(JSON_KEY_OBJECT_INTERVAL_SHORT_ID, ObjectShortIntervalID);
            Json.put(JSON_KEY_OBJECT_INTERVAL_LONG_ID, ObjectLongIntervalID);
            Json.put(JSON_KEY_OBJECT_DATE_SHORT_DAYS_ID, ObjectShortDateDaysID);
            Json.put(JSON_KEY_OBJECT_DATE_SHORT_HOURS_ID, ObjectShortDateHoursID);
            Json.put(JSON_KEY_OBJECT_DATE_SHORT_MINUTES_ID, ObjectShortDateMinutesID);
            Json.put(JSON_KEY_OBJECT_DATE_LONG_MONTHS_ID, ObjectLongDateMonthsID);
            Json.put(JSON_KEY_OBJECT_DATE_LONG_DAYS_ID, ObjectLongDateDaysID);
            Json.put(JSON_KEY_OBJECT_DATE_LONG_HOURS_ID, ObjectLongDateHoursID);
            Json.put(JSON_KEY_OBJECT_DATE_LONG_MINUTES_ID, ObjectLongDateMinutesID);
            Json.put(JSON_KEY_OBJECT_INTERVAL_REDUCED_SHORT_ID, ObjectShortIntervalReducedID);
            Json.put(JSON_KEY_OBJECT_INTERVAL_REDUCED_LONG_ID, ObjectLongIntervalReducedID);
            // Written even when empty. fromJson then reads the group back, because an empty string
            // is not JSON null.
            Json.put(JSON_KEY_OBJECT_NETWORK_KEY, ObjectNetworkKey);
            Json.put(JSON_KEY_OBJECT_NETWORK_KEY_RV, ObjectNetworkKeyRowVersion);
            Json.put(JSON_KEY_OBJECT_NETWORK_KEY_ID, ObjectNetworkKeyID);
            JSONArray JsonFolders = new JSONArray();
            for (Folder folder : ObjectFolders) {
                JsonFolders.put(folder.toJson());
            }
            Json.put(JSON_KEY_OBJECT_FOLDERS, JsonFolders);
            // Same subset of fields that fromJson reads back. Backup fields left out here, such as
            // the symbol cloud name or the settings, return as defaults after a round trip.
            JSONObject JsonBackup = new JSONObject();
            JsonBackup.put(JSON_KEY_OBJECT_NAME, ObjectBackup.ObjectName);
            JsonBackup.put(JSON_KEY_OBJECT_PROJECT_NAME, ObjectBackup.ObjectProjectName);
            JsonBackup.put(JSON_KEY_OBJECT_ID, ObjectBackup.ObjectID);
            JsonBackup.put(JSON_KEY_OBJECT_LONGITUDE, ObjectBackup.ObjectLongitude);
            JsonBackup.put(JSON_KEY_OBJECT_LATITUDE, ObjectBackup.ObjectLatitude);
            JsonBackup.put(JSON_KEY_OBJECT_POSTAL, ObjectBackup.ObjectPostal);
            JsonBackup.put(JSON_KEY_OBJECT_CITY, ObjectBackup.ObjectCity);
            JsonBackup.put(JSON_KEY_OBJECT_COUNTRY, ObjectBackup.ObjectCountry);
            JsonBackup.put(JSON_KEY_OBJECT_REGION, ObjectBackup.ObjectRegion);
            JsonBackup.put(JSON_KEY_OBJECT_ADDRESS, ObjectBackup.ObjectAddress);
            JsonBackup.put(JSON_KEY_OBJECT_SYMBOL_STRING, ObjectBackup.ObjectSymbolString);
            JsonBackup.put(JSON_KEY_OBJECT_SORTING, ObjectBackup.ObjectSorting);
            JsonBackup.put(JSON_KEY_OBJECT_PROJECT_UPLOADED, ObjectBackup.ObjectProjectUploaded);
            JsonBackup.put(JSON_KEY_OBJECT_BUILDING_UPLOADED, ObjectBackup.ObjectBuildingUploaded);
            JsonBackup.put(JSON_KEY_OBJECT_NEW, ObjectBackup.ObjectNew);
            JSONArray BackupArray = new JSONArray();
            JSONArray BackupPlansArray = new JSONArray();
            for (Integer Group : ObjectBackup.ObjectGroups) {
                BackupArray.put(Group);
            }
            for (ObjectPlan Plan : ObjectBackup.ObjectPlans.values()) {
                BackupPlansArray.put(Plan.toJson());
            }
            JsonBackup.put(JSON_KEY_OBJECT_GROUPS, BackupArray);
            JsonBackup.put(JSON_KEY_OBJECT_PLANS, BackupPlansArray);
            JsonBackup.put(JSON_KEY_OBJECT_BID, ObjectBackup.ObjectBuildingID);
            JsonBackup.put(JSON_KEY_OBJECT_PID, ObjectBackup.ObjectProjectID);
            JsonBackup.put(JSON_KEY_OBJECT_CREATED, ObjectBackup.ObjectCreated);
            JsonBackup.put(JSON_KEY_OBJECT_MODIFIED, ObjectBackup.ObjectModified);
            JsonBackup.put(JSON_KEY_OBJECT_PROJECT_ROW_VERSION, ObjectBackup.ObjectProjectRowVersion);
            JsonBackup.put(JSON_KEY_OBJECT_BUILDING_ROW_VERSION, ObjectBackup.ObjectBuildingRowVersion);
            Json.put(JSON_KEY_OBJECT_BACKUP, JsonBackup);
            // Always written, so any string produced here carries the planned group that fromJson
            // checks for.
            Json.put(JSON_KEY_PLANNED_OBJECT_BUILDING_ID, PlannedObjectBuildingID);
            Json.put(JSON_KEY_PLANNED_OBJECT_PROJECT_ID, PlannedObjectProjectID);
            Json.put(JSON_KEY_PLANNED_OBJECT_SHORT_INTERVAL_ID, PlannedObjectShortIntervalID);
            Json.put(JSON_KEY_PLANNED_OBJECT_LONG_INTERVAL_ID, PlannedObjectLongIntervalID);
            Json.put(JSON_KEY_PLANNED_OBJECT_SHORT_INTERVAL_REDUCED_ID, PlannedObjectShortIntervalReducedID);
            Json.put(JSON_KEY_PLANNED_OBJECT_LONG_INTERVAL_REDUCED_ID, PlannedObjectLongIntervalReducedID);
            Json.put(JSON_KEY_PLANNED_OBJECT_SHORT_DATE_DAYS_ID, PlannedObjectShortDateDaysID);
            Json.put(JSON_KEY_PLANNED_OBJECT_SHORT_DATE_HOURS_ID, PlannedObjectShortDateHoursID);
            Json.put(JSON_KEY_PLANNED_OBJECT_SHORT_DATE_MINUTES_ID, PlannedObjectShortDateMinutesID);
            Json.put(JSON_KEY_PLANNED_OBJECT_LONG_DATE_MONTHS_ID, PlannedObjectLongDateMonthsID);
            Json.put(JSON_KEY_PLANNED_OBJECT_LONG_DATE_DAYS_ID, PlannedObjectLongDateDaysID);
            Json.put(JSON_KEY_PLANNED_OBJECT_LONG_DATE_HOURS_ID, PlannedObjectLongDateHoursID);
            Json.put(JSON_KEY_PLANNED_OBJECT_LONG_DATE_MINUTES_ID, PlannedObjectLongDateMinutesID);
            Json.put(JSON_KEY_PLANNED_OBJECT_NETWORK_KEY_ID, PlannedObjectNetworkKeyID);
            JsonString = Json.toString();
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
        return JsonString;
    }

    /**
     * Stores both coordinates as given. syncObject treats 0.0 as "no coordinate" when deciding
     * whether to take or flag a value.
     */
    public void setLocation(double Longitude, double Latitude) {
        ObjectLongitude = Longitude;
        ObjectLatitude = Latitude;
    }

    /**
     * Returns the object name, the project name alone when the name is empty, or both joined with
     * " - " when they differ. For example, "Hall" and "North" give "Hall - North", while "Hall"
     * and "Hall" give "Hall". matches with Pattern.quote is an exact whole-string equality test.
     */
    public String getFullName() {
        String FullName = ObjectName;
        if (FullName.isEmpty()) {
            FullName = ObjectProjectName;
        } else if (!ObjectProjectName.isEmpty() && !ObjectProjectName.matches(Pattern.quote(ObjectName))) {
            FullName += " - " + ObjectProjectName;
        }
        return FullName;
    }

    /**
     * Replaces ObjectBackup with a new object that holds only the building fields. Project fields,
     * groups, plans and settings in the new backup are defaults, so a syncObject run afterwards
     * compares those local values against empty strings and zeros.
     */
    public void makeBackupBuilding() {
        ObjectBackup = new RPObject();
        ObjectBackup.ObjectID = ObjectID;
        ObjectBackup.ObjectName = ObjectName;
        ObjectBackup.ObjectLongitude = ObjectLongitude;
        ObjectBackup.ObjectLatitude = ObjectLatitude;
        ObjectBackup.ObjectPostal = ObjectPostal;
        ObjectBackup.ObjectCity = ObjectCity;
        ObjectBackup.ObjectCountry = ObjectCountry;
        ObjectBackup.ObjectRegion = ObjectRegion;
        ObjectBackup.ObjectAddress = ObjectAddress;
        ObjectBackup.ObjectSymbolString = ObjectSymbolString;
        ObjectBackup.ObjectSymbolCloudName = ObjectSymbolCloudName;
        ObjectBackup.ObjectSorting = ObjectSorting;
        ObjectBackup.ObjectBuildingUploaded = ObjectBuildingUploaded;
        ObjectBackup.ObjectNew = ObjectNew;
        ObjectBackup.ObjectBuildingID = ObjectBuildingID;
        ObjectBackup.ObjectBuildingRowVersion = ObjectBuildingRowVersion;
    }

    /**
     * Copies the building, project and setting fields into a new backup. Groups get a new list and
     * plans a new map, but the map holds the same ObjectPlan instances, so edits to a plan object
     * also show in the backup. Symbol flags, network key data, folders, setting row versions and
     * ids, and planned ids are not copied.
     */
    public void makeBackup() {
        ObjectBackup = new RPObject();
        ObjectBackup.ObjectID = ObjectID;
        ObjectBackup.ObjectName = ObjectName;
        ObjectBackup.ObjectProjectName = ObjectProjectName;
        ObjectBackup.ObjectLongitude = ObjectLongitude;
        ObjectBackup.ObjectLatitude = ObjectLatitude;
        ObjectBackup.ObjectGroups = new ArrayList<>(ObjectGroups);
        ObjectBackup.ObjectPlans = new LinkedHashMap<>(ObjectPlans);
        ObjectBackup.ObjectPostal = ObjectPostal;
        ObjectBackup.ObjectCity = ObjectCity;
        ObjectBackup.ObjectCountry = ObjectCountry;
        ObjectBackup.ObjectRegion = ObjectRegion;
        ObjectBackup.ObjectAddress = ObjectAddress;
        ObjectBackup.ObjectSymbolString = ObjectSymbolString;
        ObjectBackup.ObjectSymbolCloudName = ObjectSymbolCloudName;
        ObjectBackup.ObjectSorting = ObjectSorting;
        ObjectBackup.ObjectProjectUploaded = ObjectProjectUploaded;
        ObjectBackup.ObjectBuildingUploaded = ObjectBuildingUploaded;
        ObjectBackup.ObjectNew = ObjectNew;
        ObjectBackup.ObjectBuildingID = ObjectBuildingID;
        ObjectBackup.ObjectProjectID = ObjectProjectID;
        ObjectBackup.ObjectCreated = ObjectCreated;
        ObjectBackup.ObjectModified = ObjectModified;
        ObjectBackup.ObjectProjectRowVersion = ObjectProjectRowVersion;
        ObjectBackup.ObjectBuildingRowVersion = ObjectBuildingRowVersion;
        ObjectBackup.ObjectShortInterval = ObjectShortInterval;
        ObjectBackup.ObjectLongInterval = ObjectLongInterval;
        ObjectBackup.ObjectShortIntervalReduced = ObjectShortIntervalReduced;
        ObjectBackup.ObjectLongIntervalReduced = ObjectLongIntervalReduced;
        ObjectBackup.ObjectShortDateDays = ObjectShortDateDays;
        ObjectBackup.ObjectShortDateHours = ObjectShortDateHours;
        ObjectBackup.ObjectShortDateMinutes = ObjectShortDateMinutes;
        ObjectBackup.ObjectLongDateMonths = ObjectLongDateMonths;
        ObjectBackup.ObjectLongDateDays = ObjectLongDateDays;
        ObjectBackup.ObjectLongDateHours = ObjectLongDateHours;
        ObjectBackup.ObjectLongDateMinutes = ObjectLongDateMinutes;
    }

    /**
     * Merges only the building part of a cloud copy. Folders are always replaced by the cloud
     * list. What happens next depends on whether a building change is pending locally.
     */
    public void syncObjectBuilding(RPObject CloudObject) {
        boolean Changed = false;
        ObjectFolders.clear();
        ObjectFolders.addAll(CloudObject.ObjectFolders);
        // Nothing pending locally: take the cloud building values
        if (ObjectBuildingUploaded) {
            ObjectName = CloudObject.ObjectName;
            ObjectLongitude = CloudObject.ObjectLongitude;
            ObjectLatitude = CloudObject.ObjectLatitude;
            ObjectPostal = CloudObject.ObjectPostal;
            ObjectCity = CloudObject.ObjectCity;
            ObjectCountry = CloudObject.ObjectCountry;
            ObjectRegion = CloudObject.ObjectRegion;
            ObjectAddress = CloudObject.ObjectAddress;
            ObjectBuildingID = CloudObject.ObjectBuildingID;
            ObjectBuildingRowVersion = CloudObject.ObjectBuildingRowVersion;
            // Exact string comparison; any difference in the cloud symbol name forces
            // ObjectSymbolLoaded back to false.
            if (!ObjectSymbolCloudName.matches(Pattern.quote(CloudObject.ObjectSymbolCloudName))) {
                ObjectSymbolLoaded = false;
            }
            ObjectSymbolCloudName = CloudObject.ObjectSymbolCloudName;
            // Refreshes the backup from the merged values so later syncs compare against them. The
            // pending branch below does not refresh it.
            makeBackupBuilding();
            return;
        }
        // Local changes pending: take cloud values only where the local value still equals the backup,
        // otherwise keep the building marked as modified
        if (ObjectName.matches(Pattern.quote(ObjectBackup.ObjectName))) {
            ObjectName = CloudObject.ObjectName;
        } else {
            Changed = true;
        }
        // Coordinates are compared with ==, so any difference in the double value counts as a
        // local edit.
        if (ObjectLongitude == ObjectBackup.ObjectLongitude) {
            ObjectLongitude = CloudObject.ObjectLongitude;
        } else {
            Changed = true;
        }
        if (ObjectLatitude == ObjectBackup.ObjectLatitude) {
            ObjectLatitude = CloudObject.ObjectLatitude;
        } else {
            Changed = true;
        }
        if (ObjectPostal.matches(Pattern.quote(ObjectBackup.ObjectPostal))) {
            ObjectPostal = CloudObject.ObjectPostal;
        } else {
            Changed = true;
        }
        if (ObjectCity.matches(Pattern.quote(ObjectBackup.ObjectCity))) {
            ObjectCity = CloudObject.ObjectCity;
        } else {
            Changed = true;
        }
        if (ObjectCountry.matches(Pattern.quote(ObjectBackup.ObjectCountry))) {
            ObjectCountry = CloudObject.ObjectCountry;
        } else {
            Changed = true;
        }
        if (ObjectRegion.matches(Pattern.quote(ObjectBackup.ObjectRegion))) {
            ObjectRegion = CloudObject.ObjectRegion;
        } else {
            Changed = true;
        }
        if (ObjectAddress.matches(Pattern.quote(ObjectBackup.ObjectAddress))) {
            ObjectAddress = CloudObject.ObjectAddress;
        } else {
            Changed = true;
        }
        if (ObjectBuildingID.matches(Pattern.quote(ObjectBackup.ObjectBuildingID))) {
            ObjectBuildingID = CloudObject.ObjectBuildingID;
        } else {
            Changed = true;
        }
        // The symbol name follows the same three-way rule, and a name taken from the cloud that
        // differs from the current one clears ObjectSymbolLoaded.
        if (ObjectSymbolCloudName.matches(Pattern.quote(ObjectBackup.ObjectSymbolCloudName))) {
            if (!ObjectSymbolCloudName.matches(Pattern.quote(CloudObject.ObjectSymbolCloudName))) {
                ObjectSymbolLoaded = false;
            }
            ObjectSymbolCloudName = CloudObject.ObjectSymbolCloudName;
        } else {
            Changed = true;
        }
        // The row version always comes from the cloud, even when local edits are kept.
        // ObjectBuildingUploaded ends true only if no checked field differed from the backup.
        ObjectBuildingRowVersion = CloudObject.ObjectBuildingRowVersion;
        ObjectBuildingUploaded = !Changed;
        return;
    }

    /**
     * Merges a full cloud copy into this record. Cloud availability, user level, non-empty network
     * key data and the folder list are taken first, whichever branch follows. The branch then
     * depends on whether any project or building change is pending.
     */
    public void syncObject(RPObject CloudObject) {
        boolean ProjectChanged = false;
        boolean BuildingChanged = false;
        ObjectAvailableInCloud = true;
        ObjectUserLevel = CloudObject.ObjectUserLevel;
        // Empty cloud values are skipped here, so they never clear local ones.
        if (!CloudObject.ObjectProjectCustomRowVersion.isEmpty()) {
            ObjectProjectCustomRowVersion = CloudObject.ObjectProjectCustomRowVersion;
        }
        if (!CloudObject.ObjectNetworkKey.isEmpty()) {
            ObjectNetworkKey = CloudObject.ObjectNetworkKey;
        }
        if (!CloudObject.ObjectNetworkKeyID.isEmpty()) {
            ObjectNetworkKeyID = CloudObject.ObjectNetworkKeyID;
        }
        if (!CloudObject.ObjectNetworkKeyRowVersion.isEmpty()) {
            ObjectNetworkKeyRowVersion = CloudObject.ObjectNetworkKeyRowVersion;
        }
        ObjectFolders.clear();
        ObjectFolders.addAll(CloudObject.ObjectFolders);
        // Local changes pending: take cloud values only where the local value still equals the backup,
        // otherwise keep the object marked as modified
        if (!ObjectProjectUploaded || !ObjectBuildingUploaded) {
            // An empty cloud value is never taken. In that case, a non-empty local value marks the
            // building changed even if it equals the backup. For example, cloud "", local "Hall"
            // and backup "Hall" set BuildingChanged.
            if (!CloudObject.ObjectName.isEmpty() && ObjectName.matches(Pattern.quote(ObjectBackup.ObjectName))) {
                ObjectName = CloudObject.ObjectName;
            } else if (!ObjectName.isEmpty()) {
                BuildingChanged = true;
            }
            // A zero cloud coordinate is handled like an empty string: it is never taken, and a
            // non-zero local value then marks the building changed. For example, cloud 0.0, local
            // 8.5 and backup 8.5 set BuildingChanged.
            if (ObjectLongitude == ObjectBackup.ObjectLongitude && CloudObject.ObjectLongitude != 0.0) {
                ObjectLongitude = CloudObject.ObjectLongitude;
            } else if (ObjectLongitude != 0.0) {
                BuildingChanged = true;
            }
            if (ObjectLatitude == ObjectBackup.ObjectLatitude && CloudObject.ObjectLatitude != 0.0) {
                ObjectLatitude = CloudObject.ObjectLatitude;
            } else if (ObjectLatitude != 0.0) {
                BuildingChanged = true;
            }
            if (!CloudObject.ObjectPostal.isEmpty() && ObjectPostal.matches(Pattern.quote(ObjectBackup.ObjectPostal))) {
                ObjectPostal = CloudObject.ObjectPostal;
            } else if (!ObjectPostal.isEmpty()) {
                BuildingChanged = true;
            }
            if (!CloudObject.ObjectCity.isEmpty() && ObjectCity.matches(Pattern.quote(ObjectBackup.ObjectCity))) {
                ObjectCity = CloudObject.ObjectCity;
            } else if (!ObjectCity.isEmpty()) {
                BuildingChanged = true;
            }
            if (!CloudObject.ObjectCountry.isEmpty() && ObjectCountry.matches(Pattern.quote(ObjectBackup.ObjectCountry))) {
                ObjectCountry = CloudObject.ObjectCountry;
            } else if (!ObjectCountry.isEmpty()) {
                BuildingChanged = true;
            }
            if (!CloudObject.ObjectRegion.isEmpty() && ObjectRegion.matches(Pattern.quote(ObjectBackup.ObjectRegion))) {
                ObjectRegion = CloudObject.ObjectRegion;
            } else if (!ObjectRegion.isEmpty()) {
                BuildingChanged = true;
            }
            if (!CloudObject.ObjectAddress.isEmpty() && ObjectAddress.matches(Pattern.quote(ObjectBackup.ObjectAddress))) {
                ObjectAddress = CloudObject.ObjectAddress;
            } else if (!ObjectAddress.isEmpty()) {
                BuildingChanged = true;
            }
            if (!CloudObject.ObjectBuildingID.isEmpty() && ObjectBuildingID.matches(Pattern.quote(ObjectBackup.ObjectBuildingID))) {
                ObjectBuildingID = CloudObject.ObjectBuildingID;
            } else if (!ObjectBuildingID.isEmpty()) {
                BuildingChanged = true;
            }
            // The symbol name uses the same rule as the other building strings, and clears
            // ObjectSymbolLoaded when it takes a different cloud name.
            if (!CloudObject.ObjectSymbolCloudName.isEmpty() && ObjectSymbolCloudName.matches(Pattern.quote(ObjectBackup.ObjectSymbolCloudName))) {
                if (!ObjectSymbolCloudName.matches(Pattern.quote(CloudObject.ObjectSymbolCloudName))) {
                    ObjectSymbolLoaded = false;
                }
                ObjectSymbolCloudName = CloudObject.ObjectSymbolCloudName;
            } else if (!ObjectSymbolCloudName.isEmpty()) {
                BuildingChanged = true;
            }
            // The project name follows the same rule, but a difference counts against the project
            // rather than the building.
            if (!CloudObject.ObjectProjectName.isEmpty() && ObjectProjectName.matches(Pattern.quote(ObjectBackup.ObjectProjectName))) {
                if (!CloudObject.ObjectProjectName.isEmpty()) {
                    ObjectProjectName = CloudObject.ObjectProjectName;
                }
            } else if (!ObjectProjectName.isEmpty()) {
                ProjectChanged = true;
            }
            // Only additions are checked here: any group present locally but absent from the
            // backup marks the project changed.
            for (Integer Group : ObjectGroups) {
                if (!ObjectBackup.ObjectGroups.contains(Group)) {
                    ProjectChanged = true;
                    break;
                }
            }
            // Cloud groups are merged in unless already present or queued in ObjectGroupsToDelete.
            // This loop therefore adds no duplicates and does not undo local deletions.
            for (Integer Group : CloudObject.ObjectGroups) {
                if (!ObjectGroups.contains(Group) && !ObjectGroupsToDelete.contains(Group)) {
                    ObjectGroups.add(Group);
                }
            }
            // A plan that is new or not uploaded, or that holds a node position that is new or not
            // uploaded, marks the project changed. The inner break and the outer check stop at the
            // first such case.
            for (ObjectPlan item : ObjectPlans.values()) {
                if (!item.ObjectPlanNew && item.ObjectPlanUploaded) {
                    Iterator<ObjectPlan.NodeCoordinates> it2 = item.ObjectDeviceLocations.values().iterator();
                    while (it2.hasNext()) {
                        ObjectPlan.NodeCoordinates NC = it2.next();
                        if (NC.mNCNew) {
                            ProjectChanged = true;
                            break;
                        } else if (!NC.mNCUploaded) {
                            ProjectChanged = true;
                            break;
                        }
                    }
                    if (ProjectChanged) {
                        break;
                    }
                } else {
                    ProjectChanged = true;
                    break;
                }
            }
            // Take cloud settings that were not changed locally
            if (ObjectShortInterval == ObjectBackup.ObjectShortInterval) {
                ObjectShortInterval = CloudObject.ObjectShortInterval;
            }
            if (ObjectLongInterval == ObjectBackup.ObjectLongInterval) {
                ObjectLongInterval = CloudObject.ObjectLongInterval;
            }
            if (ObjectShortIntervalReduced == ObjectBackup.ObjectShortIntervalReduced) {
                ObjectShortIntervalReduced = CloudObject.ObjectShortIntervalReduced;
            }
            if (ObjectLongIntervalReduced == ObjectBackup.ObjectLongIntervalReduced) {
                ObjectLongIntervalReduced = CloudObject.ObjectLongIntervalReduced;
            }
            if (ObjectShortDateDays == ObjectBackup.ObjectShortDateDays) {
                ObjectShortDateDays = CloudObject.ObjectShortDateDays;
            }
            if (ObjectShortDateHours == ObjectBackup.ObjectShortDateHours) {
                ObjectShortDateHours = CloudObject.ObjectShortDateHours;
            }
            if (ObjectShortDateMinutes == ObjectBackup.ObjectShortDateMinutes) {
                ObjectShortDateMinutes = CloudObject.ObjectShortDateMinutes;
            }
            if (ObjectLongDateMonths == ObjectBackup.ObjectLongDateMonths) {
                ObjectLongDateMonths = CloudObject.ObjectLongDateMonths;
            }
            if (ObjectLongDateDays == ObjectBackup.ObjectLongDateDays) {
                ObjectLongDateDays = CloudObject.ObjectLongDateDays;
            }
            if (ObjectLongDateHours == ObjectBackup.ObjectLongDateHours) {
                ObjectLongDateHours = CloudObject.ObjectLongDateHours;
            }
            if (ObjectLongDateMinutes == ObjectBackup.ObjectLongDateMinutes) {
                ObjectLongDateMinutes = CloudObject.ObjectLongDateMinutes;
            }
            // Row versions and ids of the settings are overwritten from the cloud whether or not
            // the local value was kept.
            ObjectShortIntervalRowVersion = CloudObject.ObjectShortIntervalRowVersion;
            ObjectLongIntervalRowVersion = CloudObject.ObjectLongIntervalRowVersion;
            ObjectShortIntervalReducedRowVersion = CloudObject.ObjectShortIntervalReducedRowVersion;
            ObjectLongIntervalReducedRowVersion = CloudObject.ObjectLongIntervalReducedRowVersion;
            ObjectShortDateDaysRowVersion = CloudObject.ObjectShortDateDaysRowVersion;
            ObjectShortDateHoursRowVersion = CloudObject.ObjectShortDateHoursRowVersion;
            ObjectShortDateMinutesRowVersion = CloudObject.ObjectShortDateMinutesRowVersion;
            ObjectLongDateMonthsRowVersion = CloudObject.ObjectLongDateMonthsRowVersion;
            ObjectLongDateDaysRowVersion = CloudObject.ObjectLongDateDaysRowVersion;
            ObjectLongDateHoursRowVersion = CloudObject.ObjectLongDateHoursRowVersion;
            ObjectLongDateMinutesRowVersion = CloudObject.ObjectLongDateMinutesRowVersion;
            ObjectShortIntervalID = CloudObject.ObjectShortIntervalID;
            ObjectLongIntervalID = CloudObject.ObjectLongIntervalID;
            ObjectShortIntervalReducedID = CloudObject.ObjectShortIntervalReducedID;
            ObjectLongIntervalReducedID = CloudObject.ObjectLongIntervalReducedID;
            ObjectShortDateDaysID = CloudObject.ObjectShortDateDaysID;
            ObjectShortDateHoursID = CloudObject.ObjectShortDateHoursID;
            ObjectShortDateMinutesID = CloudObject.ObjectShortDateMinutesID;
            ObjectLongDateMonthsID = CloudObject.ObjectLongDateMonthsID;
            ObjectLongDateDaysID = CloudObject.ObjectLongDateDaysID;
            ObjectLongDateHoursID = CloudObject.ObjectLongDateHoursID;
            ObjectLongDateMinutesID = CloudObject.ObjectLongDateMinutesID;
            // Snapshot of the local plans taken before the merge, so plans inserted by this loop
            // are never matched against later cloud plans.
            ArrayList<ObjectPlan> plans = new ArrayList<>(ObjectPlans.values());
            for (ObjectPlan cloudPlan : CloudObject.ObjectPlans.values()) {
                boolean found = false;
                // Match local plan by cloud id first
                for (ObjectPlan plan : plans) {
                    // Exact cloud-id comparison; the first local plan that matches wins.
                    if (!plan.ObjectPlanCloudID.matches(Pattern.quote(cloudPlan.ObjectPlanCloudID))) {
                        continue;
                    }
                    // Only a local plan with nothing pending is replaced. A matched plan that is
                    // new or not uploaded still sets found, so that cloud plan is dropped and the
                    // local one stays as it is.
                    if (!plan.ObjectPlanNew && plan.ObjectPlanUploaded) {
                        // The graphic counts as loaded only if the local plan has graphic data and
                        // the same cloud name. For example, a changed cloud name gives false.
                        cloudPlan.ObjectPlanSymbolLoaded =
                                (!plan.ObjectPlanGraphicString.isEmpty())
                                        && plan.ObjectPlanCloudName.matches(Pattern.quote(cloudPlan.ObjectPlanCloudName));
                        // The cloud plan takes over the local id and graphic string, so the put
                        // below replaces the local entry in place rather than adding a new one.
                        cloudPlan.ObjectPlanID = plan.ObjectPlanID;
                        cloudPlan.ObjectPlanGraphicString = plan.ObjectPlanGraphicString;
                        // Keep local node positions that are new, not uploaded or unknown to the cloud plan
                        for (ObjectPlan.NodeCoordinates planNodeCoordinates : plan.ObjectDeviceLocations.values()) {
                            // For example, take local node 7 as new, node 8 as uploaded and
                            // present in the cloud plan, and node 9 as uploaded but absent from
                            // it. Nodes 7 and 9 are copied over, and node 8 keeps the cloud
                            // position. The NodeCoordinates objects are shared, not duplicated.
                            if (planNodeCoordinates.mNCNew || !planNodeCoordinates.mNCUploaded || !cloudPlan.ObjectDeviceLocations.containsKey(planNodeCoordinates.mNodeId)) {
                                cloudPlan.ObjectDeviceLocations.put(planNodeCoordinates.mNodeId, planNodeCoordinates);
                            }
                        }
                        ObjectPlans.put(cloudPlan.ObjectPlanID, cloudPlan);
                    }
                    found = true;
                    break;
                }
                // Otherwise match by name
                if (!found) {
                    // Same rules as the cloud-id pass, but matching by exact plan name; reached
                    // only when no local plan had the cloud id.
                    for (ObjectPlan plan : plans) {
                        if (!plan.ObjectPlanName.matches(Pattern.quote(cloudPlan.ObjectPlanName))) {
                            continue;
                        }
                        if (!plan.ObjectPlanNew && plan.ObjectPlanUploaded) {
                            cloudPlan.ObjectPlanSymbolLoaded = !plan.ObjectPlanGraphicString.isEmpty()
                                    && plan.ObjectPlanCloudName.matches(Pattern.quote(cloudPlan.ObjectPlanCloudName));
                            cloudPlan.ObjectPlanID = plan.ObjectPlanID;
                            cloudPlan.ObjectPlanGraphicString = plan.ObjectPlanGraphicString;
                            for (ObjectPlan.NodeCoordinates planNodeCoordinates2 : plan.ObjectDeviceLocations.values()) {
                                if (planNodeCoordinates2.mNCNew || !planNodeCoordinates2.mNCUploaded || !cloudPlan.ObjectDeviceLocations.containsKey(planNodeCoordinates2.mNodeId)) {
                                    cloudPlan.ObjectDeviceLocations.put(planNodeCoordinates2.mNodeId, planNodeCoordinates2);
                                }
                            }
                            ObjectPlans.put(cloudPlan.ObjectPlanID, cloudPlan);
                        }
                        found = true;
                        break;
                    }
                }
                // A cloud plan with no match gets the lowest free local id. Because it is put into
                // the map right away, the next unmatched plan gets a different id. Local plans
                // without a cloud counterpart stay in the map.
                if (!found) {
                    cloudPlan.ObjectPlanID = newPlanId();
                    ObjectPlans.put(cloudPlan.ObjectPlanID, cloudPlan);
                }
            }
            // Project id, created and modified values follow the backup comparison, and any local
            // difference marks the project changed.
            if (ObjectProjectID.matches(Pattern.quote(ObjectBackup.ObjectProjectID))) {
                ObjectProjectID = CloudObject.ObjectProjectID;
            } else {
                ProjectChanged = true;
            }
            if (ObjectCreated.matches(Pattern.quote(ObjectBackup.ObjectCreated))) {
                ObjectCreated = CloudObject.ObjectCreated;
            } else {
                ProjectChanged = true;
            }
            if (ObjectModified.matches(Pattern.quote(ObjectBackup.ObjectModified))) {
                ObjectModified = CloudObject.ObjectModified;
            } else {
                ProjectChanged = true;
            }
            // Project and building row versions come from the cloud unconditionally. The backup is
            // not refreshed in this branch, so the next sync still compares against the earlier
            // snapshot.
            ObjectProjectRowVersion = CloudObject.ObjectProjectRowVersion;
            ObjectBuildingRowVersion = CloudObject.ObjectBuildingRowVersion;
            ObjectBuildingUploaded = !BuildingChanged;
            ObjectProjectUploaded = !ProjectChanged;
            return;
        }
        // Nothing pending locally: take the non-empty cloud values
        if (!CloudObject.ObjectName.isEmpty()) {
            // With nothing pending, each non-empty cloud value replaces the local one, and an
            // empty cloud value leaves the local value unchanged.
            ObjectName = CloudObject.ObjectName;
        }
        if (!CloudObject.ObjectProjectName.isEmpty()) {
            ObjectProjectName = CloudObject.ObjectProjectName;
        }
        // A zero coordinate from the cloud counts as absent and never replaces a local value.
        if (CloudObject.ObjectLongitude != 0.0) {
            ObjectLongitude = CloudObject.ObjectLongitude;
        }
        if (CloudObject.ObjectLatitude != 0.0) {
            ObjectLatitude = CloudObject.ObjectLatitude;
        }
        // Same group merge as the pending branch: no duplicates, and groups queued for deletion
        // are not re-added.
        for (Integer Group : CloudObject.ObjectGroups) {
            if (!ObjectGroups.contains(Group) && !ObjectGroupsToDelete.contains(Group)) {
                ObjectGroups.add(Group);
            }
        }
        if (!CloudObject.ObjectPostal.isEmpty()) {
            ObjectPostal = CloudObject.ObjectPostal;
        }
        if (!CloudObject.ObjectCity.isEmpty()) {
            ObjectCity = CloudObject.ObjectCity;
        }
        if (!CloudObject.ObjectCountry.isEmpty()) {
            ObjectCountry = CloudObject.ObjectCountry;
        }
        if (!CloudObject.ObjectRegion.isEmpty()) {
            ObjectRegion = CloudObject.ObjectRegion;
        }
        if (!CloudObject.ObjectAddress.isEmpty()) {
            ObjectAddress = CloudObject.ObjectAddress;
        }
        if (!CloudObject.ObjectBuildingID.isEmpty()) {
            ObjectBuildingID = CloudObject.ObjectBuildingID;
        }
        if (!CloudObject.ObjectProjectID.isEmpty()) {
            ObjectProjectID = CloudObject.ObjectProjectID;
        }
        if (!CloudObject.ObjectCreated.isEmpty()) {
            ObjectCreated = CloudObject.ObjectCreated;
        }
        if (!CloudObject.ObjectModified.isEmpty()) {
            ObjectModified = CloudObject.ObjectModified;
        }
        if (!CloudObject.ObjectProjectRowVersion.isEmpty()) {
            ObjectProjectRowVersion = CloudObject.ObjectProjectRowVersion;
        }
        if (!CloudObject.ObjectBuildingRowVersion.isEmpty()) {
            ObjectBuildingRowVersion = CloudObject.ObjectBuildingRowVersion;
        }
        // A non-empty cloud symbol name that differs from the local one clears ObjectSymbolLoaded
        // before being stored.
        if (!CloudObject.ObjectSymbolCloudName.isEmpty()) {
            if (!ObjectSymbolCloudName.matches(Pattern.quote(CloudObject.ObjectSymbolCloudName))) {
                ObjectSymbolLoaded = false;
            }
            ObjectSymbolCloudName = CloudObject.ObjectSymbolCloudName;
        }
        // Settings, with their row versions and ids, are copied unconditionally, including zeros
        // and empty strings.
        ObjectShortInterval = CloudObject.ObjectShortInterval;
        ObjectLongInterval = CloudObject.ObjectLongInterval;
        ObjectShortIntervalReduced = CloudObject.ObjectShortIntervalReduced;
        ObjectLongIntervalReduced = CloudObject.ObjectLongIntervalReduced;
        ObjectShortDateDays = CloudObject.ObjectShortDateDays;
        ObjectShortDateHours = CloudObject.ObjectShortDateHours;
        ObjectShortDateMinutes = CloudObject.ObjectShortDateMinutes;
        ObjectLongDateMonths = CloudObject.ObjectLongDateMonths;
        ObjectLongDateDays = CloudObject.ObjectLongDateDays;
        ObjectLongDateHours = CloudObject.ObjectLongDateHours;
        ObjectLongDateMinutes = CloudObject.ObjectLongDateMinutes;
        ObjectShortIntervalRowVersion = CloudObject.ObjectShortIntervalRowVersion;
        ObjectLongIntervalRowVersion = CloudObject.ObjectLongIntervalRowVersion;
        ObjectShortIntervalReducedRowVersion = CloudObject.ObjectShortIntervalReducedRowVersion;
        ObjectLongIntervalReducedRowVersion = CloudObject.ObjectLongIntervalReducedRowVersion;
        ObjectShortDateDaysRowVersion = CloudObject.ObjectShortDateDaysRowVersion;
        ObjectShortDateHoursRowVersion = CloudObject.ObjectShortDateHoursRowVersion;
        ObjectShortDateMinutesRowVersion = CloudObject.ObjectShortDateMinutesRowVersion;
        ObjectLongDateMonthsRowVersion = CloudObject.ObjectLongDateMonthsRowVersion;
        ObjectLongDateDaysRowVersion = CloudObject.ObjectLongDateDaysRowVersion;
        ObjectLongDateHoursRowVersion = CloudObject.ObjectLongDateHoursRowVersion;
        ObjectLongDateMinutesRowVersion = CloudObject.ObjectLongDateMinutesRowVersion;
        ObjectShortIntervalID = CloudObject.ObjectShortIntervalID;
        ObjectLongIntervalID = CloudObject.ObjectLongIntervalID;
        ObjectShortIntervalReducedID = CloudObject.ObjectShortIntervalReducedID;
        ObjectLongIntervalReducedID = CloudObject.ObjectLongIntervalReducedID;
        ObjectShortDateDaysID = CloudObject.ObjectShortDateDaysID;
        ObjectShortDateHoursID = CloudObject.ObjectShortDateHoursID;
        ObjectShortDateMinutesID = CloudObject.ObjectShortDateMinutesID;
        ObjectLongDateMonthsID = CloudObject.ObjectLongDateMonthsID;
        ObjectLongDateDaysID = CloudObject.ObjectLongDateDaysID;
        ObjectLongDateHoursID = CloudObject.ObjectLongDateHoursID;
        ObjectLongDateMinutesID = CloudObject.ObjectLongDateMinutesID;
        // Same id-then-name matching and node-position merge as the pending branch. Here, however,
        // ObjectPlanSymbolLoaded of a matched cloud plan keeps the value it arrived with.
        ArrayList<ObjectPlan> plans = new ArrayList<>(ObjectPlans.values());
        for (ObjectPlan cloudPlan : CloudObject.ObjectPlans.values()) {
            boolean found = false;
            // Match local plan by cloud id first
            for (ObjectPlan plan : plans) {
                if (!plan.ObjectPlanCloudID.matches(Pattern.quote(cloudPlan.ObjectPlanCloudID))) {
                    continue;
                }
                if (!plan.ObjectPlanNew && plan.ObjectPlanUploaded) {
                    cloudPlan.ObjectPlanID = plan.ObjectPlanID;
                    for (ObjectPlan.NodeCoordinates planNodeCoordinates : plan.ObjectDeviceLocations.values()) {
                        if (planNodeCoordinates.mNCNew || !planNodeCoordinates.mNCUploaded || !cloudPlan.ObjectDeviceLocations.containsKey(planNodeCoordinates.mNodeId)) {
                            cloudPlan.ObjectDeviceLocations.put(planNodeCoordinates.mNodeId, planNodeCoordinates);
                        }
                    }
                    cloudPlan.ObjectPlanGraphicString = plan.ObjectPlanGraphicString;
                    ObjectPlans.put(cloudPlan.ObjectPlanID, cloudPlan);
                }
                found = true;
                break;
            }
            // Otherwise match by name
            if (!found) {
                for (ObjectPlan plan : plans) {
                    if (!plan.ObjectPlanName.matches(Pattern.quote(cloudPlan.ObjectPlanName))) {
                        continue;
                    }
                    if (!plan.ObjectPlanNew && plan.ObjectPlanUploaded) {
                        cloudPlan.ObjectPlanID = plan.ObjectPlanID;
                        cloudPlan.ObjectPlanGraphicString = plan.ObjectPlanGraphicString;
                        for (ObjectPlan.NodeCoordinates planNodeCoordinates2 : plan.ObjectDeviceLocations.values()) {
                            if (planNodeCoordinates2.mNCNew || !planNodeCoordinates2.mNCUploaded || !cloudPlan.ObjectDeviceLocations.containsKey(planNodeCoordinates2.mNodeId)) {
                                cloudPlan.ObjectDeviceLocations.put(planNodeCoordinates2.mNodeId, planNodeCoordinates2);
                            }
                        }
                        ObjectPlans.put(cloudPlan.ObjectPlanID, cloudPlan);
                    }
                    found = true;
                    break;
                }
            }
            if (!found) {
                cloudPlan.ObjectPlanID = newPlanId();
                ObjectPlans.put(cloudPlan.ObjectPlanID, cloudPlan);
            }
        }
        // The new backup records the merged state as the baseline that the next sync compares
        // against.
        makeBackup();
    }

    /**
     * Merges only a list of cloud plans, using the same id-then-name matching and node-position
     * rules as syncObject. It changes no upload flag and makes no backup. The ObjectPlan instances
     * from the list are modified and stored directly in ObjectPlans.
     */
    public void syncFloorPlans(ArrayList<ObjectPlan> CloudPlans) {
        ArrayList<ObjectPlan> plans = new ArrayList<>(ObjectPlans.values());
        for (ObjectPlan cloudPlan : CloudPlans) {
            boolean found = false;
            // Match local plan by cloud id first
            for (ObjectPlan plan : plans) {
                if (!plan.ObjectPlanCloudID.matches(Pattern.quote(cloudPlan.ObjectPlanCloudID))) {
                    continue;
                }
                if (!plan.ObjectPlanNew && plan.ObjectPlanUploaded) {
                    cloudPlan.ObjectPlanSymbolLoaded =
                            (!plan.ObjectPlanGraphicString.isEmpty())
                                    && plan.ObjectPlanCloudName.matches(Pattern.quote(cloudPlan.ObjectPlanCloudName));
                    cloudPlan.ObjectPlanID = plan.ObjectPlanID;
                    cloudPlan.ObjectPlanGraphicString = plan.ObjectPlanGraphicString;
                    for (ObjectPlan.NodeCoordinates planNodeCoordinates : plan.ObjectDeviceLocations.values()) {
                        if (planNodeCoordinates.mNCNew || !planNodeCoordinates.mNCUploaded || !cloudPlan.ObjectDeviceLocations.containsKey(planNodeCoordinates.mNodeId)) {
                            cloudPlan.ObjectDeviceLocations.put(planNodeCoordinates.mNodeId, planNodeCoordinates);
                        }
                    }
                    ObjectPlans.put(cloudPlan.ObjectPlanID, cloudPlan);
                }
                found = true;
                break;
            }
            // Otherwise match by name
            if (!found) {
                for (ObjectPlan plan : plans) {
                    if (!plan.ObjectPlanName.matches(Pattern.quote(cloudPlan.ObjectPlanName))) {
                        continue;
                    }
                    if (!plan.ObjectPlanNew && plan.ObjectPlanUploaded) {
                        cloudPlan.ObjectPlanSymbolLoaded =
                                (!plan.ObjectPlanGraphicString.isEmpty())
                                        && plan.ObjectPlanCloudName.matches(Pattern.quote(cloudPlan.ObjectPlanCloudName));
                        cloudPlan.ObjectPlanID = plan.ObjectPlanID;
                        cloudPlan.ObjectPlanGraphicString = plan.ObjectPlanGraphicString;
                        for (ObjectPlan.NodeCoordinates planNodeCoordinates2 : plan.ObjectDeviceLocations.values()) {
                            if (planNodeCoordinates2.mNCNew || !planNodeCoordinates2.mNCUploaded || !cloudPlan.ObjectDeviceLocations.containsKey(planNodeCoordinates2.mNodeId)) {
                                cloudPlan.ObjectDeviceLocations.put(planNodeCoordinates2.mNodeId, planNodeCoordinates2);
                            }
                        }
                        ObjectPlans.put(cloudPlan.ObjectPlanID, cloudPlan);
                    }
                    found = true;
                    break;
                }
            }
            if (!found) {
                cloudPlan.ObjectPlanID = newPlanId();
                ObjectPlans.put(cloudPlan.ObjectPlanID, cloudPlan);
            }
        }
    }

    /**
     * Precedence is Deleted, then Added, then Modified. For example, a record that is both new and
     * queued for deletion reports "Deleted".
     */
    public String getProjectState() {
        String state = "Unchanged";
        if (ObjectToDelete) {
            state = "Deleted";
        } else if (ObjectNew) {
            state = "Added";
        } else if (!ObjectProjectUploaded) {
            state = "Modified";
        }
        return state;
    }

    /**
     * Same precedence as getProjectState, but the last check reads the building upload flag.
     */
    public String getBuildingState() {
        String state = "Unchanged";
        if (ObjectToDelete) {
            state = "Deleted";
        } else if (ObjectNew) {
            state = "Added";
        } else if (!ObjectBuildingUploaded) {
            state = "Modified";
        }
        return state;
    }

    /**
     * Returns the smallest non-negative int that is not yet a key in ObjectPlans, scanning upward
     * from 0. For example, keys {0, 1, 3} give 2, and an empty map gives 0. Callers must put the
     * plan under the result before asking again, or they get the same id.
     */
    public int newPlanId() {
        int newId = 0;
        boolean foundId = false;
        while (!foundId) {
            if (ObjectPlans.containsKey(newId)) {
                newId++;
            } else {
                foundId = true;
            }
        }
        return newId;
    }

    /**
     * Derives flags from missing ids. No building id marks the record new with both parts unsent.
     * A building id without a project id marks only the project part, unless the record is queued
     * for deletion. The method only ever sets ObjectNew; it never clears it.
     */
    public void recheck() {
        if (ObjectBuildingID.isEmpty()) {
            ObjectNew = true;
            ObjectBuildingUploaded = false;
            ObjectProjectUploaded = false;
        } else if (ObjectProjectID.isEmpty() && !ObjectToDelete) {
            ObjectNew = true;
            ObjectProjectUploaded = false;
        }
    }
}
