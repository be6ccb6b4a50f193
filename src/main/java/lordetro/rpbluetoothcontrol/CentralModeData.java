/*
 * Holds the central mode settings as public fields and converts them to and from a flat JSON
 * object whose keys all begin with "cm_". The settings cover activation, owner binding, access
 * passwords and whether each is required, display and sync options, two intervals and two status
 * flags. fromJson builds a fresh default instance and overwrites it from the parsed object. toJson
 * writes every field back under the same keys, so each key that fromJson requires is present in
 * its output. Callers read and write the fields directly; this class checks no ranges.
 */
package lordetro.rpbluetoothcontrol;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The field initializers are the values a new instance starts with, and fromJson relies on them
 * for the owner fields when the JSON carries no owner data.
 */
public class CentralModeData {

    // identifier
    private static final String JSON_KEY_CM_ACTIVE 					= "cm_CMActive";

    // central mode
    private static final String JSON_KEY_CM_ONLINE 					= "cm_CMOnline";

    // owner
    private static final String JSON_KEY_CM_OWNER 					= "cm_CMOwner";
    private static final String JSON_KEY_CM_OBJECT_ID 				= "cm_CMObjectId";
    private static final String JSON_KEY_CM_PROJECT_CLOUD_ID 		= "cm_CMProjectCloudId";

    // access data
    private static final String JSON_KEY_CM_PASS_BLOCK 				= "cm_CMPassBlock";
    private static final String JSON_KEY_CM_PASS_TEST_SHORT 		= "cm_CMPassTestShort";
    private static final String JSON_KEY_CM_PASS_TEST_LONG 			= "cm_CMPassTestLong";
    private static final String JSON_KEY_CM_USE_PASS_BLOCK 			= "cm_CMUsePassBlock";
    private static final String JSON_KEY_CM_USE_PASS_TEST_SHORT 	= "cm_CMUsePassTestShort";
    private static final String JSON_KEY_CM_USE_PASS_TEST_LONG 		= "cm_CMUsePassTestLong";

    // other settings
    private static final String JSON_KEY_CM_WARN_SOUND          	= "cm_CMWarnSound";
    private static final String JSON_KEY_CM_SYNC_CHANGES        	= "cm_CMSyncChanges";
    private static final String JSON_KEY_CM_SYNC_INTERVAL       	= "cm_CMSyncInterval";
    private static final String JSON_KEY_CM_SHOW_BLOCK          	= "cm_CMShowBlock";
    private static final String JSON_KEY_CM_SHOW_TEST_SHORT     	= "cm_CMShowTestShort";
    private static final String JSON_KEY_CM_SHOW_TEST_LONG      	= "cm_CMShowTestLong";
    private static final String JSON_KEY_CM_STATUS_INTERVAL     	= "cm_CMStatusInterval";

    // status flags
    private static final String JSON_KEY_CMSF_BRIDGE_FAILURE      	= "cm_CMStatusFlagsBridgeFailure";
    private static final String JSON_KEY_CMSF_PLUGGED_FAILURE     	= "cm_CMStatusFlagsPluggedInFailure";

    /*
     * identifier
     */

    public boolean CMActive = false;

    /*
     * other
     */

    public boolean CMOnline = false;
    // settings
    public String CMOwner = "guest";
    public int CMObjectId = 0;
    public String CMProjectCloudId = "";

    /*
     * access values
     */

    public boolean CMWarnSound = true;
    public boolean CMSyncChanges = true;
    public boolean CMShowBlock = false;
    public boolean CMShowTestShort = false;
    public boolean CMShowTestLong = false;
    // pass
    public boolean CMUsePassBlock = true;
    public boolean CMUsePassTestShort = true;
    public boolean CMUsePassTestLong = true;
    public String CMPassBlock = "1234";
    public String CMPassTestShort = "1234";
    public String CMPassTestLong = "1234";

    /*
     * request data
     */

    public int CMSyncInterval = 6;
    /**
     * Both interval values pass through JSON as plain ints, with no unit conversion or range check
     * in this class.
     */
    public int CMStatusInterval = 3;
    public boolean CMStatusFlagsBridgeFailure = false;
    public boolean CMStatusFlagsPluggedInFailure = false;

    /*
     * JSON conversion
     */

    public static CentralModeData fromJson(String jString) throws JSONException {

        // Starting from a default instance means any field not assigned below keeps its
        // initializer value, which is what the owner branch depends on.
        CentralModeData entry = new CentralModeData();

        try {

            JSONObject jsonData = new JSONObject(jString);

            // getBoolean throws JSONException when this key is absent or not a boolean, so the key
            // is mandatory, yet the value read here may still be forced to false just below.
            entry.CMActive = jsonData.getBoolean(JSON_KEY_CM_ACTIVE);

            // isNull is true both for a missing key and for an explicit JSON null, so any one
            // owner key lacking disables central mode. CMOwner then stays "guest", CMObjectId
            // stays 0 and CMProjectCloudId stays empty; for example cm_CMActive true with
            // cm_CMObjectId null ends with CMActive false.
            if(jsonData.isNull(JSON_KEY_CM_OWNER) || jsonData.isNull(JSON_KEY_CM_OBJECT_ID) || jsonData.isNull(JSON_KEY_CM_PROJECT_CLOUD_ID)) {

                // owner data missing: central mode is treated as inactive
                entry.CMActive = false;

            } else {

                // The three owner values are applied only together, so a partly filled owner never
                // reaches the instance.
                entry.CMOwner = jsonData.getString(JSON_KEY_CM_OWNER);
                entry.CMObjectId = jsonData.getInt(JSON_KEY_CM_OBJECT_ID);
                entry.CMProjectCloudId = jsonData.getString(JSON_KEY_CM_PROJECT_CLOUD_ID);
            }

            // Unlike the owner and status flag groups, every key from here through the intervals
            // is required, and the first missing or mistyped one aborts parsing through the catch
            // below.
            entry.CMOnline = jsonData.getBoolean(JSON_KEY_CM_ONLINE);
            entry.CMWarnSound = jsonData.getBoolean(JSON_KEY_CM_WARN_SOUND);
            entry.CMSyncChanges = jsonData.getBoolean(JSON_KEY_CM_SYNC_CHANGES);
            entry.CMShowBlock = jsonData.getBoolean(JSON_KEY_CM_SHOW_BLOCK);
            entry.CMShowTestShort = jsonData.getBoolean(JSON_KEY_CM_SHOW_TEST_SHORT);
            entry.CMShowTestLong = jsonData.getBoolean(JSON_KEY_CM_SHOW_TEST_LONG);

            // The use flags and the passwords are read independently; nothing here ties a password
            // to its use flag.
            entry.CMUsePassBlock = jsonData.getBoolean(JSON_KEY_CM_USE_PASS_BLOCK);
            entry.CMUsePassTestShort = jsonData.getBoolean(JSON_KEY_CM_USE_PASS_TEST_SHORT);
            entry.CMUsePassTestLong = jsonData.getBoolean(JSON_KEY_CM_USE_PASS_TEST_LONG);

            entry.CMPassBlock = jsonData.getString(JSON_KEY_CM_PASS_BLOCK);
            entry.CMPassTestShort = jsonData.getString(JSON_KEY_CM_PASS_TEST_SHORT);
            entry.CMPassTestLong = jsonData.getString(JSON_KEY_CM_PASS_TEST_LONG);

            entry.CMSyncInterval = jsonData.getInt(JSON_KEY_CM_SYNC_INTERVAL);
            entry.CMStatusInterval = jsonData.getInt(JSON_KEY_CM_STATUS_INTERVAL);

            // The two status flags are optional as a pair: if either is missing or null, both end
            // up false, even when the other one is present.
            if(jsonData.isNull(JSON_KEY_CMSF_BRIDGE_FAILURE) || jsonData.isNull(JSON_KEY_CMSF_PLUGGED_FAILURE)) {

                // status flags missing: both are reset
                entry.CMStatusFlagsBridgeFailure = false;
                entry.CMStatusFlagsPluggedInFailure = false;

            } else {
                entry.CMStatusFlagsBridgeFailure = jsonData.getBoolean(JSON_KEY_CMSF_BRIDGE_FAILURE);
                entry.CMStatusFlagsPluggedInFailure = jsonData.getBoolean(JSON_KEY_CMSF_PLUGGED_FAILURE);
            }


        } catch (JSONException e) {

            // The trace is printed and the same exception is rethrown, so the caller never
            // receives a partly filled object.
            e.printStackTrace();
            throw e; // rethrow exception

        }

        return entry;
    }

    /**
     * Owner data is written regardless of CMActive, so the output always carries the owner keys
     * fromJson checks.
     */
    public String toJson() {

        JSONObject json = new JSONObject();

        try {

            // owner
            json.put(JSON_KEY_CM_OWNER, this.CMOwner);
            json.put(JSON_KEY_CM_OBJECT_ID, this.CMObjectId);
            json.put(JSON_KEY_CM_PROJECT_CLOUD_ID, this.CMProjectCloudId);

            // other
            json.put(JSON_KEY_CM_ONLINE, this.CMOnline);
            json.put(JSON_KEY_CM_ACTIVE, this.CMActive);
            json.put(JSON_KEY_CM_WARN_SOUND, this.CMWarnSound);
            json.put(JSON_KEY_CM_SYNC_CHANGES, this.CMSyncChanges);
            json.put(JSON_KEY_CM_SHOW_BLOCK, this.CMShowBlock);
            json.put(JSON_KEY_CM_SHOW_TEST_SHORT, this.CMShowTestShort);
            json.put(JSON_KEY_CM_SHOW_TEST_LONG, this.CMShowTestLong);

            json.put(JSON_KEY_CM_USE_PASS_BLOCK, this.CMUsePassBlock);
            json.put(JSON_KEY_CM_USE_PASS_TEST_SHORT, this.CMUsePassTestShort);
            json.put(JSON_KEY_CM_USE_PASS_TEST_LONG, this.CMUsePassTestLong);

            json.put(JSON_KEY_CM_PASS_BLOCK, this.CMPassBlock);
            json.put(JSON_KEY_CM_PASS_TEST_SHORT, this.CMPassTestShort);
            json.put(JSON_KEY_CM_PASS_TEST_LONG, this.CMPassTestLong);

            json.put(JSON_KEY_CM_SYNC_INTERVAL, this.CMSyncInterval);
            json.put(JSON_KEY_CM_STATUS_INTERVAL, this.CMStatusInterval);

            json.put(JSON_KEY_CMSF_BRIDGE_FAILURE, this.CMStatusFlagsBridgeFailure);
            json.put(JSON_KEY_CMSF_PLUGGED_FAILURE, this.CMStatusFlagsPluggedInFailure);

        } catch (JSONException e) {

            // On a JSONException the caller gets null instead of a JSON string, so every caller
            // has to handle a null result.
            return null;

        }

        // toString gives compact JSON, and org.json does not keep keys in the order they were put.
        return json.toString();
    }
}
