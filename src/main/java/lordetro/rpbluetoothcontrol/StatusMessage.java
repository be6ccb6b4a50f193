/*
 * Holds one message of a status log entry, including a nested MessageCode, and turns it into and
 * back from JSON text. fromJson and toJson share the same key constants. The code is stored under
 * its own key, read back with getString and handed to MessageCode.fromJson. StatusLogEntry nests
 * these messages in the same way.
 */
package lordetro.rpbluetoothcontrol;

import org.json.JSONException;
import org.json.JSONObject;

/*
 * this class is used by StatusLogEntry
 */
public class StatusMessage {
    private final static String JSON_KEY_SM_CODE = "sm_SMCode";
    private final static String JSON_KEY_SM_TYPE = "sm_SMType";
    private final static String JSON_KEY_SM_EN = "sm_SMEn";
    private final static String JSON_KEY_SM_ENTRY_ID = "sm_SMEntryId";
    private final static String JSON_KEY_SM_ID = "sm_SMId";
    private final static String JSON_KEY_SM_MODIFIED = "sm_SMModified";
    private final static String JSON_KEY_SM_CREATED = "sm_SMCreated";
    private final static String JSON_KEY_SM_STATE = "sm_SMState";
    /**
     * StatusMessageDeprecated is written and read under this key as the same boolean, with no
     * inversion.
     */
    private final static String JSON_KEY_SM_DEPRECATED = "sm_SMActive";
    private final static String JSON_KEY_SM_ROW_VERSION = "sm_SMRowVersion";
    private final static String JSON_KEY_SM_TIMESTAMP = "sm_SMTimestamp";

    /**
     * Fields are package-private, so only classes in this package, such as StatusLogEntry, can
     * read or set them directly.
     */
    MessageCode StatusMessageCode;
    String StatusMessageType;
    String StatusMessageEn;
    String StatusMessageEntryId;
    String StatusMessageId;
    String StatusMessageModified;
    String StatusMessageCreated;
    String StatusMessageState;
    String StatusMessageTimestamp;
    Boolean StatusMessageDeprecated;
    String StatusMessageRowVersion;


    /**
     * A new message starts with state "Added", not deprecated, an empty MessageCode and a fixed
     * row version string. fromJson replaces every one of these values.
     */
    public StatusMessage() {
        StatusMessageCode = new MessageCode();

        StatusMessageType = "";
        StatusMessageEn = "";
        StatusMessageEntryId = "";
        StatusMessageId = "";
        StatusMessageModified = "";
        StatusMessageCreated = "";
        StatusMessageState = "Added";
        StatusMessageTimestamp = "";
        StatusMessageDeprecated = false;
        StatusMessageRowVersion = "AAAAAAAAAAA=";
    }

    /**
     * All eleven keys are required, and a getter that cannot supply its key throws JSONException.
     * The exception is printed and rethrown, so no partly filled message escapes.
     */
    public static StatusMessage fromJson(String json) throws JSONException {
        StatusMessage statusMessage = new StatusMessage();
        try {
            JSONObject jsonObject = new JSONObject(json);

            // The code is read as a string value and parsed separately, so the stored value must
            // be MessageCode's own JSON text.
            statusMessage.StatusMessageCode = MessageCode.fromJson(jsonObject.getString(JSON_KEY_SM_CODE));
            statusMessage.StatusMessageType = jsonObject.getString(JSON_KEY_SM_TYPE);
            statusMessage.StatusMessageEn = jsonObject.getString(JSON_KEY_SM_EN);
            statusMessage.StatusMessageEntryId = jsonObject.getString(JSON_KEY_SM_ENTRY_ID);
            statusMessage.StatusMessageId = jsonObject.getString(JSON_KEY_SM_ID);
            statusMessage.StatusMessageModified = jsonObject.getString(JSON_KEY_SM_MODIFIED);
            statusMessage.StatusMessageCreated = jsonObject.getString(JSON_KEY_SM_CREATED);
            // The stored state replaces the "Added" default, so a message read back keeps whatever
            // state it was saved with.
            statusMessage.StatusMessageState = jsonObject.getString(JSON_KEY_SM_STATE);
            statusMessage.StatusMessageDeprecated = jsonObject.getBoolean(JSON_KEY_SM_DEPRECATED);
            statusMessage.StatusMessageRowVersion = jsonObject.getString(JSON_KEY_SM_ROW_VERSION);
            statusMessage.StatusMessageTimestamp = jsonObject.getString(JSON_KEY_SM_TIMESTAMP);

        } catch (JSONException e) {
            e.printStackTrace();
            throw e;
        }

        return statusMessage;
    }

    /**
     * Returns null instead of throwing when org.json rejects a value. StatusLogEntry.toJson places
     * this string directly into its messages array.
     */
    public String toJson() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put(JSON_KEY_SM_CODE,StatusMessageCode.toJson());
            jsonObject.put(JSON_KEY_SM_TYPE,StatusMessageType);
            jsonObject.put(JSON_KEY_SM_EN,StatusMessageEn);
            jsonObject.put(JSON_KEY_SM_ENTRY_ID,StatusMessageEntryId);
            jsonObject.put(JSON_KEY_SM_ID,StatusMessageId);
            jsonObject.put(JSON_KEY_SM_MODIFIED,StatusMessageModified);
            jsonObject.put(JSON_KEY_SM_CREATED,StatusMessageCreated);
            jsonObject.put(JSON_KEY_SM_STATE,StatusMessageState);
            jsonObject.put(JSON_KEY_SM_DEPRECATED,StatusMessageDeprecated);
            jsonObject.put(JSON_KEY_SM_ROW_VERSION,StatusMessageRowVersion);
            jsonObject.put(JSON_KEY_SM_TIMESTAMP,StatusMessageTimestamp);

        } catch (JSONException e) {
            return null;
        }

        return jsonObject.toString();
    }

}
