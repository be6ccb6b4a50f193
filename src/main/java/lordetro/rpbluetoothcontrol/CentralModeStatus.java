/*
 * Tracks the live central mode status: two warning flags, three error flags, the times of the last
 * change and last update, and a log of CentralModeNotice entries. setFlag is the path for changing
 * a flag. It records timestamps and, only when a value really changes, appends a state change
 * notice built from the current flags. getErrorFlag and getWarningFlag summarise the flags and
 * getLogString renders the log as text. toJson and fromJson serialise everything, with the log
 * stored as an array of JSON strings, one per notice.
 */
package lordetro.rpbluetoothcontrol;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CentralModeStatus {

    /**
     * These are the selectors setFlag accepts; the values used are 0 to 3 and 5, and any other int
     * matches no branch.
     */
    public static final int CMS_FLAG_WARN_BATTERY = 0;
    public static final int CMS_FLAG_WARN_NODE_COMMUNICATION = 1;
    public static final int CMS_FLAG_ERROR_BRIDGE = 2;
    public static final int CMS_FLAG_ERROR_NODE_COMMUNICATION = 3;
    public static final int CMS_FLAG_ERROR_NODE_TEST = 5;

    public boolean CMSErrorFlagBridge = false;
    public boolean CMSErrorFlagNodeCommunication = false;
    public boolean CMSErrorFlagNodeTest = false;
    public boolean CMSWarnFlagBattery = false;
    public boolean CMSWarnFlagNodeCommunication = false;

    /**
     * Both times are milliseconds since the epoch from System.currentTimeMillis. CMSChanged moves
     * only when a flag value changes, while CMSUpdated moves on every setFlag call.
     */
    public long CMSChanged = 0;
    public long CMSUpdated = 0;

    /**
     * Grows by one notice per status change or custom notice; nothing in this class removes
     * entries.
     */
    public ArrayList<CentralModeNotice> CMSLog = new ArrayList<CentralModeNotice>();

    /*
     * JSON keys
     */

    private static final String JSON_KEY_CMS_ERROR_FLAG_BRIDGE 			= "cm_CMSErrorFlagBridge";
    private static final String JSON_KEY_CMS_ERROR_FLAG_NODE_COMMUNICATION = "cm_CMSErrorFlagNodeCommunication";
    private static final String JSON_KEY_CMS_ERROR_FLAG_NODE_TEST 		= "cm_CMSErrorFlagNodeTest";
    private static final String JSON_KEY_CMS_WARN_FLAG_BATTERY 			= "cm_CMSWarnFlagBattery";
    private static final String JSON_KEY_CMS_WARN_FLAG_NODE_COMMUNICATION = "cm_CMSWarnFlagNodeCommunication";

    private static final String JSON_KEY_CMS_CHANGED 		            = "cm_CMSChanged";
    private static final String JSON_KEY_CMS_UPDATED 		            = "cm_CMSUpdated";

    private static final String JSON_KEY_CMS_LOG 						= "cm_CMSLog";

    /*
     * constructor
     */

    public CentralModeStatus() {}

    /**
     * Copies the flag and time values by value, but because the log list is shared, a notice added
     * through either instance shows up in both.
     */
    public CentralModeStatus(CentralModeStatus status) {

        this.CMSErrorFlagBridge = status.CMSErrorFlagBridge;
        this.CMSErrorFlagNodeCommunication = status.CMSErrorFlagNodeCommunication;
        this.CMSErrorFlagNodeTest = status.CMSErrorFlagNodeTest;
        this.CMSWarnFlagBattery = status.CMSWarnFlagBattery;
        this.CMSWarnFlagNodeCommunication = status.CMSWarnFlagNodeCommunication;
        this.CMSChanged = status.CMSChanged;
        this.CMSUpdated = status.CMSUpdated;
        this.CMSLog = status.CMSLog; // java objects are never cloned; we only assign a new reference to the object but it is the same object

    }

    /*
     * JSON conversion
     */

    public static CentralModeStatus fromJson(String jString) throws JSONException {

        CentralModeStatus entry = new CentralModeStatus();

        try {

            JSONObject jsonData = new JSONObject(jString);

            entry.CMSErrorFlagBridge 			= jsonData.getBoolean(JSON_KEY_CMS_ERROR_FLAG_BRIDGE);
            entry.CMSErrorFlagNodeCommunication = jsonData.getBoolean(JSON_KEY_CMS_ERROR_FLAG_NODE_COMMUNICATION);
            entry.CMSErrorFlagNodeTest 			= jsonData.getBoolean(JSON_KEY_CMS_ERROR_FLAG_NODE_TEST);
            entry.CMSWarnFlagBattery 			= jsonData.getBoolean(JSON_KEY_CMS_WARN_FLAG_BATTERY);
            entry.CMSWarnFlagNodeCommunication 	= jsonData.getBoolean(JSON_KEY_CMS_WARN_FLAG_NODE_COMMUNICATION);

            entry.CMSChanged                    = jsonData.getLong(JSON_KEY_CMS_CHANGED);
            entry.CMSUpdated                    = jsonData.getLong(JSON_KEY_CMS_UPDATED);

            // The log array is required. Each element is read with getString and parsed again by
            // CentralModeNotice.fromJson, which matches what toJson writes, and one bad element
            // aborts the whole parse.
            JSONArray log                       = jsonData.getJSONArray(JSON_KEY_CMS_LOG);

            for(int itr = 0; itr < log.length(); itr++) {

                CentralModeNotice notice = CentralModeNotice.fromJson(log.getString(itr));
                entry.CMSLog.add(notice);

            }

        } catch (JSONException e) {

            e.printStackTrace();
            throw e; // rethrow exception

        }

        return entry;
    }

    public String toJson() {

        JSONObject json = new JSONObject();

        try {

            json.put(JSON_KEY_CMS_ERROR_FLAG_BRIDGE, this.CMSErrorFlagBridge);
            json.put(JSON_KEY_CMS_ERROR_FLAG_NODE_COMMUNICATION, this.CMSErrorFlagNodeCommunication);
            json.put(JSON_KEY_CMS_ERROR_FLAG_NODE_TEST, this.CMSErrorFlagNodeTest);
            json.put(JSON_KEY_CMS_WARN_FLAG_BATTERY, this.CMSWarnFlagBattery);
            json.put(JSON_KEY_CMS_WARN_FLAG_NODE_COMMUNICATION, this.CMSWarnFlagNodeCommunication);

            json.put(JSON_KEY_CMS_CHANGED, this.CMSChanged);
            json.put(JSON_KEY_CMS_UPDATED, this.CMSUpdated);

            JSONArray jarray = new JSONArray();

            for (CentralModeNotice notice : this.CMSLog) {

                // Each notice is stored as its JSON text rather than as a nested object, so the
                // log holds escaped strings inside the outer object.
                jarray.put(notice.toJson());

            }

            json.put(JSON_KEY_CMS_LOG, jarray);

        } catch(JSONException e) {

            // Any serialization failure yields null rather than partial JSON.
            return null;
        }

        return json.toString();
    }


    /*
     * operations
     */

    public boolean getErrorFlag() {

        // True when at least one of the three error flags is set; warning flags do not count.
        return this.CMSErrorFlagBridge ||
                this.CMSErrorFlagNodeCommunication ||
                this.CMSErrorFlagNodeTest;

    }

    /**
     * True when either warning flag is set, independent of the error flags.
     */
    public boolean getWarningFlag() {

        return this.CMSWarnFlagBattery ||
                this.CMSWarnFlagNodeCommunication;
    }

    /**
     * Builds one line per notice, in log order, and returns an empty string for an empty log. For
     * example, a notice with a battery warning and a bridge error renders its markers as " WB  --
     * EB  --  -- ".
     */
    public String getLogString()
    {
        String logString = "";

        for (CentralModeNotice notice : this.CMSLog)
        {

            Date df = new Date(notice.CMNTimestamp);
            // The pattern gives day.month.two-digit year, a hyphen, then 24-hour time, in the
            // default time zone; a new formatter is built for each notice.
            String date = new SimpleDateFormat("dd.MM.yy-HH:mm:ss").format(df);

            logString += date;
            logString += ": ";
            logString += notice.CMNStateText;
            // Each marker slot is four characters, either the flag's code when set or two dashes
            // when clear. The order is fixed: battery warning, communication warning, bridge
            // error, communication error, test error.
            logString += " - ";

            if(notice.CMNWarnFlagBattery)               logString += " WB ";
            else                                        logString += " -- ";

            if(notice.CMNWarnFlagNodeCommunication)     logString += " WC ";
            else                                        logString += " -- ";

            if(notice.CMNErrorFlagBridge)               logString += " EB ";
            else                                        logString += " -- ";

            if(notice.CMNErrorFlagNodeCommunication)    logString += " EC ";
            else                                        logString += " -- ";

            if(notice.CMNErrorFlagNodeTest)             logString += " ET ";
            else                                        logString += " -- ";

            logString += "\n";

        }

        return logString;
    }

    /**
     * Snapshots the current five flags into a non-custom notice stamped with CMSChanged, so it has
     * to run after the flag and CMSChanged are updated, as setFlag does.
     */
    public void createStatusChangeNotice() {

        CentralModeNotice notice = new CentralModeNotice();
        notice.CMNTimestamp = this.CMSChanged;
        notice.CMNCustom = false;

        notice.CMNErrorFlagBridge = this.CMSErrorFlagBridge;
        notice.CMNErrorFlagNodeCommunication = this.CMSErrorFlagNodeCommunication;
        notice.CMNErrorFlagNodeTest = this.CMSErrorFlagNodeTest;
        notice.CMNWarnFlagBattery = this.CMSWarnFlagBattery;
        notice.CMNWarnFlagNodeCommunication = this.CMSWarnFlagNodeCommunication;

        notice.CMNStateText = "State changed";

        this.CMSLog.add(notice);
    }

    public void createCustomNotice(String text) {

        CentralModeNotice notice = new CentralModeNotice();
        // The stamp is CMSChanged, the time of the last real flag change, not the current time;
        // with no change yet it is 0.
        notice.CMNTimestamp = this.CMSChanged;
        notice.CMNCustom = true;

        notice.CMNErrorFlagBridge = this.CMSErrorFlagBridge;
        notice.CMNErrorFlagNodeCommunication = this.CMSErrorFlagNodeCommunication;
        notice.CMNErrorFlagNodeTest = this.CMSErrorFlagNodeTest;
        notice.CMNWarnFlagBattery = this.CMSWarnFlagBattery;
        notice.CMNWarnFlagNodeCommunication = this.CMSWarnFlagNodeCommunication;

        notice.CMNStateText = text;

        this.CMSLog.add(notice);

    }

    /**
     * Example: with CMSWarnFlagBattery false, setFlag(CMS_FLAG_WARN_BATTERY, true) sets CMSChanged
     * and CMSUpdated to now, appends a notice showing the battery warning and returns true.
     * Repeating the same call returns false and moves only CMSUpdated.
     */
    public boolean setFlag(int flag, boolean state)
    {
        boolean changed = false;

        if(flag == CMS_FLAG_WARN_BATTERY)
        {
            if(state != this.CMSWarnFlagBattery) {
                this.CMSChanged = System.currentTimeMillis();
                changed = true;
            }
            this.CMSWarnFlagBattery = state;
        }
        else if(flag == CMS_FLAG_WARN_NODE_COMMUNICATION)
        {
            if(state != this.CMSWarnFlagNodeCommunication) {
                this.CMSChanged = System.currentTimeMillis();
                changed = true;
            }
            this.CMSWarnFlagNodeCommunication = state;
        }
        else if(flag == CMS_FLAG_ERROR_BRIDGE)
        {
            if(state != this.CMSErrorFlagBridge) {
                this.CMSChanged = System.currentTimeMillis();
                changed = true;
            }
            this.CMSErrorFlagBridge = state;
        }
        else if(flag == CMS_FLAG_ERROR_NODE_COMMUNICATION)
        {
            if(state != this.CMSErrorFlagNodeCommunication) {
                this.CMSChanged = System.currentTimeMillis();
                changed = true;
            }
            this.CMSErrorFlagNodeCommunication = state;
        }
        else if(flag == CMS_FLAG_ERROR_NODE_TEST)
        {
            if(state != this.CMSErrorFlagNodeTest) {
                this.CMSChanged = System.currentTimeMillis();
                changed = true;
            }
            this.CMSErrorFlagNodeTest = state;
        }

        // Refreshed on every call, including one with an unknown flag value that changes nothing.
        this.CMSUpdated = System.currentTimeMillis();

        // The notice is made after all field writes, so its flag snapshot and timestamp reflect
        // the new state.
        if(changed)
        {
            createStatusChangeNotice();
        }

        return changed;
    }
}
