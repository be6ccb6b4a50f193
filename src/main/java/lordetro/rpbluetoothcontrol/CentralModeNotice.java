/*
 * Represents one entry of the central mode log: a timestamp, whether the entry is custom text or a
 * status change, a snapshot of five warning and error flags, and a state text. fromJson and toJson
 * map these fields one to one onto a flat JSON object with "cm_"-prefixed keys. CentralModeStatus
 * creates these entries and keeps each one in its serialized log as a separate JSON string.
 */
package lordetro.rpbluetoothcontrol;

import org.json.JSONException;
import org.json.JSONObject;

public class CentralModeNotice {

    /**
     * Milliseconds since the epoch, filled by CentralModeStatus from its CMSChanged time and shown
     * as a formatted Date in its log text.
     */
    public long CMNTimestamp = 0;
    /**
     * True for entries built from caller-supplied text, false for automatic state change entries.
     */
    public boolean CMNCustom = false;

    public boolean CMNErrorFlagBridge = false;
    public boolean CMNErrorFlagNodeCommunication = false;
    public boolean CMNErrorFlagNodeTest = false;
    public boolean CMNWarnFlagBattery = false;
    public boolean CMNWarnFlagNodeCommunication = false;

    public String CMNStateText = "";

    /*
     * JSON keys
     */

    private static final String JSON_KEY_CMN_TIMESTAMP 					= "cm_CMNTimestamp";
    private static final String JSON_KEY_CMN_CUSTOM 					= "cm_CMNCustom";

    private static final String JSON_KEY_CMN_ERROR_FLAG_BRIDGE 			= "cm_CMNErrorFlagBridge";
    private static final String JSON_KEY_CMN_ERROR_FLAG_NODE_COMMUNICATION = "cm_CMNErrorFlagNodeCommunication";
    private static final String JSON_KEY_CMN_ERROR_FLAG_NODE_TEST 		= "cm_CMNErrorFlagNodeTest";
    private static final String JSON_KEY_CMN_WARN_FLAG_BATTERY 			= "cm_CMNWarnFlagBattery";
    private static final String JSON_KEY_CMN_WARN_FLAG_NODE_COMMUNICATION = "cm_CMNWarnFlagNodeCommunication";

    private static final String JSON_KEY_CMN_STATE_TEXT 				= "cm_CMNStateText";

    /*
     * JSON conversion
     */

    public static CentralModeNotice fromJson(String jString) throws JSONException {

        CentralModeNotice entry = new CentralModeNotice();

        try {

            // Every key is required: getBoolean, getLong and getString throw JSONException for an
            // absent or mistyped key, and the catch prints the trace and rethrows it.
            JSONObject jsonData = new JSONObject(jString);

            entry.CMNCustom 					= jsonData.getBoolean(JSON_KEY_CMN_CUSTOM);

            entry.CMNErrorFlagBridge 			= jsonData.getBoolean(JSON_KEY_CMN_ERROR_FLAG_BRIDGE);
            entry.CMNErrorFlagNodeCommunication = jsonData.getBoolean(JSON_KEY_CMN_ERROR_FLAG_NODE_COMMUNICATION);
            entry.CMNErrorFlagNodeTest 			= jsonData.getBoolean(JSON_KEY_CMN_ERROR_FLAG_NODE_TEST);
            entry.CMNWarnFlagBattery 			= jsonData.getBoolean(JSON_KEY_CMN_WARN_FLAG_BATTERY);
            entry.CMNWarnFlagNodeCommunication 	= jsonData.getBoolean(JSON_KEY_CMN_WARN_FLAG_NODE_COMMUNICATION);

            // getLong keeps the full millisecond value, which would overflow an int for current
            // epoch times.
            entry.CMNTimestamp					= jsonData.getLong(JSON_KEY_CMN_TIMESTAMP);

            entry.CMNStateText 					= jsonData.getString(JSON_KEY_CMN_STATE_TEXT);


        } catch (JSONException e) {

            e.printStackTrace();
            throw e; // rethrow exception

        }

        return entry;
    }

    public String toJson() {

        JSONObject json = new JSONObject();

        try {

            json.put(JSON_KEY_CMN_CUSTOM, this.CMNCustom);
            json.put(JSON_KEY_CMN_ERROR_FLAG_BRIDGE, this.CMNErrorFlagBridge);
            json.put(JSON_KEY_CMN_ERROR_FLAG_NODE_COMMUNICATION, this.CMNErrorFlagNodeCommunication);
            json.put(JSON_KEY_CMN_ERROR_FLAG_NODE_TEST, this.CMNErrorFlagNodeTest);
            json.put(JSON_KEY_CMN_WARN_FLAG_BATTERY, this.CMNWarnFlagBattery);
            json.put(JSON_KEY_CMN_WARN_FLAG_NODE_COMMUNICATION, this.CMNWarnFlagNodeCommunication);

            json.put(JSON_KEY_CMN_TIMESTAMP, this.CMNTimestamp);

            json.put(JSON_KEY_CMN_STATE_TEXT, this.CMNStateText);

        } catch (JSONException e) {

            // The result is null instead of a JSON string when serialization fails;
            // CentralModeStatus.toJson puts this result straight into its log array.
            return null;

        }

        return json.toString();
    }
}
