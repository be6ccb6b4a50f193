/*
 * Holds one status log record with its list of StatusMessage items and turns it into and back from
 * flat JSON text. fromJson reads every key and rebuilds each message by passing an array element
 * string to StatusMessage.fromJson. toJson writes each message's own JSON text as a string
 * element, so the two stay symmetric: messages travel as JSON strings inside an array, not as
 * nested objects. getState turns the SLENew and SLEUploaded flags into a change label.
 */
package lordetro.rpbluetoothcontrol;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StatusLogEntry {
    /**
     * fromJson and toJson both use these constants, so renaming a key's text makes previously
     * written JSON unreadable by fromJson.
     */
    private final static String JSON_KEY_SLE_ENTRY = "sle_SLEEntry";
    private final static String JSON_KEY_SLE_TS = "sle_SLETS";
    private final static String JSON_KEY_SLE_STATUS = "sle_SLEStatus";
    private final static String JSON_KEY_SLE_MESSAGES = "sle_SLEMessages";


    private final static String JSON_KEY_SLE_DID = "sle_SLEDId";
    private final static String JSON_KEY_SLE_NID = "sle_SLENId";
    private final static String JSON_KEY_SLE_MODIFIED = "sle_SLEModified";
    private final static String JSON_KEY_SLE_CREATED = "sle_SLECreated";
    /**
     * SLEDeprecated is written and read under this key as the same boolean, with no inversion
     * between field and JSON value.
     */
    private final static String JSON_KEY_SLE_DEPRECATED = "sle_SLEActive";
    private final static String JSON_KEY_SLE_ROW_VERSION = "sle_SLERowVersion";
    private final static String JSON_KEY_SLE_NEW = "sle_SLENew";
    private final static String JSON_KEY_SLE_UPLOADED = "sle_SLEUploaded";
    private final static String JSON_KEY_SLE_NNA = "sle_SLENNA";
    private final static String JSON_KEY_SLE_ID = "sle_SLEId";

    public String SLEEntryType;

    public String SLETimeStamp;
    public String SLEStatus;
    public ArrayList<StatusMessage> SLEMessages;

    public String SLEDatabaseId;
    public String SLENodeDId;
    public String SLEModified;
    public String SLECreated;
    public boolean SLEDeprecated;
    public String SLERowVersion;
    public boolean SLENew;
    public boolean SLEUploaded;
    public int SLENodeNA;
    public int SLEId;

    /**
     * Defaults describe a fresh unsaved record: empty strings, an empty message list, zero ids,
     * and SLENew true, so getState reports "Added" until the flags change.
     */
    public StatusLogEntry() {
        SLEEntryType = "";
        SLETimeStamp ="";
        SLEStatus = "";
        SLEMessages = new ArrayList<>();
        SLEDatabaseId = "";
        SLENodeDId = "";
        SLEModified = "";
        SLECreated = "";
        SLEDeprecated = false;
        SLERowVersion = "";
        SLENew = true;
        SLEUploaded = false;
        SLENodeNA = 0;
        SLEId = 0;
    }
    /**
     * Every key is required, and a getter that cannot supply its key throws JSONException. The
     * exception is printed and rethrown, so callers never receive a partly filled entry.
     */
    public static StatusLogEntry fromJson(String json) throws JSONException {
        StatusLogEntry statusLogEntry = new StatusLogEntry();

        try {
            JSONObject jsonObject = new JSONObject(json);


            statusLogEntry.SLEEntryType = jsonObject.getString(JSON_KEY_SLE_ENTRY);


            statusLogEntry.SLETimeStamp = jsonObject.getString(JSON_KEY_SLE_TS);
            statusLogEntry.SLEStatus = jsonObject.getString(JSON_KEY_SLE_STATUS);

            // Each element is itself JSON text, as toJson writes it. getString(i) extracts it and
            // StatusMessage.fromJson parses it, keeping array order; an empty array leaves
            // SLEMessages empty.
            JSONArray statusMessageArray = jsonObject.getJSONArray(JSON_KEY_SLE_MESSAGES);

            for(int i = 0; i < statusMessageArray.length(); ++i) {
                statusLogEntry.SLEMessages.add(StatusMessage.fromJson(statusMessageArray.getString(i)));
            }

            statusLogEntry.SLEDatabaseId = jsonObject.getString(JSON_KEY_SLE_DID);
            statusLogEntry.SLENodeDId = jsonObject.getString(JSON_KEY_SLE_NID);
            statusLogEntry.SLEModified = jsonObject.getString(JSON_KEY_SLE_MODIFIED);
            statusLogEntry.SLECreated = jsonObject.getString(JSON_KEY_SLE_CREATED);
            statusLogEntry.SLEDeprecated  = jsonObject.getBoolean(JSON_KEY_SLE_DEPRECATED);
            statusLogEntry.SLERowVersion = jsonObject.getString(JSON_KEY_SLE_ROW_VERSION);
            statusLogEntry.SLENew = jsonObject.getBoolean(JSON_KEY_SLE_NEW);
            statusLogEntry.SLEUploaded = jsonObject.getBoolean(JSON_KEY_SLE_UPLOADED);
            statusLogEntry.SLENodeNA = jsonObject.getInt(JSON_KEY_SLE_NNA);
            statusLogEntry.SLEId = jsonObject.getInt(JSON_KEY_SLE_ID);

        } catch (JSONException e) {
            e.printStackTrace();
            throw e;
        }

        return statusLogEntry;
    }


    /**
     * Returns null instead of throwing when org.json rejects a value, so callers must check the
     * result before sending or storing it.
     */
    public String toJson() {
        JSONObject jsonObject = new JSONObject();
        try {

            jsonObject.put(JSON_KEY_SLE_ENTRY,SLEEntryType);
            jsonObject.put(JSON_KEY_SLE_TS,SLETimeStamp);
            jsonObject.put(JSON_KEY_SLE_STATUS,SLEStatus);

            JSONArray messages = new JSONArray();

            // statusMessage.toJson() yields a String, so each message becomes an escaped string
            // element, which is what the getString(i) call in fromJson expects.
            for(StatusMessage statusMessage : this.SLEMessages) {
                messages.put(statusMessage.toJson());
            }

            jsonObject.put(JSON_KEY_SLE_MESSAGES,messages);

            jsonObject.put(JSON_KEY_SLE_DID,SLEDatabaseId);
            jsonObject.put(JSON_KEY_SLE_NID,SLENodeDId);
            jsonObject.put(JSON_KEY_SLE_MODIFIED,SLEModified);
            jsonObject.put(JSON_KEY_SLE_CREATED,SLECreated);
            jsonObject.put(JSON_KEY_SLE_DEPRECATED,SLEDeprecated);
            jsonObject.put(JSON_KEY_SLE_ROW_VERSION,SLERowVersion);
            jsonObject.put(JSON_KEY_SLE_NEW,SLENew);
            jsonObject.put(JSON_KEY_SLE_UPLOADED,SLEUploaded);
            jsonObject.put(JSON_KEY_SLE_NNA,SLENodeNA);
            jsonObject.put(JSON_KEY_SLE_ID,SLEId);

        } catch (JSONException e) {
            return null;
        }

        return jsonObject.toString();
    }
    /**
     * SLENew is checked first, so a new record reads "Added" even if SLEUploaded is true. For
     * example, SLENew false with SLEUploaded false gives "Modified", and SLENew false with
     * SLEUploaded true gives "Unchanged".
     */
    public String getState() {
        if(this.SLENew) {
            return "Added";
        } else if(!this.SLEUploaded) {
            return "Modified";
        } else {
            return "Unchanged";
        }
    }

}
