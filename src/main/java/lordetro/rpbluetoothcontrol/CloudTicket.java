/*
 * Holds one ticket record, with title, description, severity, state and linked ids, and converts
 * it to and from a flat JSON string with keys prefixed "ct_". fromJson requires every key except
 * the type id, toJson writes all of them, and the two share the same key constants. getState
 * derives an upload status from CTNew and CTUploaded. getSeverityString and getStateString map the
 * numeric severity and state to display names.
 */
package lordetro.rpbluetoothcontrol;

import org.json.JSONException;
import org.json.JSONObject;

public class CloudTicket {

    /**
     * Severity codes for CTSeverity; getSeverityString names each one and returns an empty string
     * for any other value.
     */
    public static final int SEVERITY_NEUTRAL    = 0;
    public static final int SEVERITY_INFO       = 1;
    public static final int SEVERITY_WARNING    = 2;
    public static final int SEVERITY_ERROR      = 3;

    public static final int STATE_TODO          = 0;
    public static final int STATE_DOING         = 1;
    public static final int STATE_DONE          = 2;

    public String CTTitle                       = "";
    public String CTDescription                 = "";
    public int CTSeverity                       = 0;
    public int CTState                          = 0;
    public String CTNodeDID		                = "";
    public String CTEventDID	                = "";
    public String CTProjectDID	                = "";
    public String CTDatabaseId                  = "";
    public String CTModified	                = "";
    public String CTCreated		                = "";
    public String CTRowVersion	                = "";
    /**
     * May arrive as JSON null or be absent; fromJson stores an empty string in both cases.
     */
    public String CTTypeId		                = "";
    public int CTErrorId			            = 0;
    public int CTNodeId                         = 0;
    public int CTId                             = 0;
    public boolean CTNew                        = true;
    public boolean CTUploaded                   = false;


    /**
     * Key names shared by fromJson and toJson; changing one alters the stored format in both
     * directions.
     */
    private static final String JSON_KEY_CT_TITLE       = "ct_CTTitle";
    private static final String JSON_KEY_CT_DECRIPTION  = "ct_CTDescription";
    private static final String JSON_KEY_CT_SEVERITY    = "ct_CTSeverity";
    private static final String JSON_KEY_CT_STATE       = "ct_CTState";
    private static final String JSON_KEY_CT_NODE_DID    = "ct_CTNodeDID";
    private static final String JSON_KEY_CT_EVENT_DID   = "ct_CTEventDID";
    private static final String JSON_KEY_CT_PROJECT_DID = "ct_CTProjectDID";
    private static final String JSON_KEY_CT_DATABASE_ID = "ct_CTDatabaseId";
    private static final String JSON_KEY_CT_MODIFIED    = "ct_CTModified";
    private static final String JSON_KEY_CT_CREATED     = "ct_CTCreated";
    private static final String JSON_KEY_CT_ROW_VERSION = "ct_CTRowVersion";
    private static final String JSON_KEY_CT_TYPE_ID     = "ct_CTTypeId";
    private static final String JSON_KEY_CT_NODE_ID     = "ct_CTNodeId";
    private static final String JSON_KEY_CT_ERROR_ID    = "ct_CTErrorId";
    private static final String JSON_KEY_CT_ID          = "ct_CTId";
    private static final String JSON_KEY_CT_NEW         = "ct_CTNew";
    private static final String JSON_KEY_CT_UPLOADED    = "ct_CTUploaded";

    /**
     * Parses a ticket from JSON. All keys other than the type id are required; a missing key or
     * unreadable value raises JSONException, which is printed and rethrown, so the caller gets no
     * partial ticket.
     */
    public static CloudTicket fromJson (String jsonString) throws JSONException {

        CloudTicket entry = new CloudTicket();

        try {
            JSONObject jsonData = new JSONObject( jsonString );

            entry.CTTitle           = jsonData.getString( JSON_KEY_CT_TITLE );
            entry.CTDescription     = jsonData.getString( JSON_KEY_CT_DECRIPTION );
            // isNull is true both for an absent key and for an explicit JSON null, so either case
            // leaves the type id empty instead of throwing.
            if(jsonData.isNull(JSON_KEY_CT_TYPE_ID))
                entry.CTTypeId      = "";
            else
                entry.CTTypeId      = jsonData.getString( JSON_KEY_CT_TYPE_ID );
            entry.CTSeverity        = jsonData.getInt( JSON_KEY_CT_SEVERITY );
            entry.CTState           = jsonData.getInt( JSON_KEY_CT_STATE );
            entry.CTNodeDID         = jsonData.getString( JSON_KEY_CT_NODE_DID );
            entry.CTEventDID        = jsonData.getString( JSON_KEY_CT_EVENT_DID );
            entry.CTProjectDID      = jsonData.getString( JSON_KEY_CT_PROJECT_DID );
            entry.CTDatabaseId      = jsonData.getString( JSON_KEY_CT_DATABASE_ID );
            entry.CTModified        = jsonData.getString( JSON_KEY_CT_MODIFIED );
            entry.CTCreated         = jsonData.getString( JSON_KEY_CT_CREATED );
            entry.CTRowVersion      = jsonData.getString( JSON_KEY_CT_ROW_VERSION );
            entry.CTErrorId         = jsonData.getInt( JSON_KEY_CT_ERROR_ID );
            entry.CTNodeId          = jsonData.getInt( JSON_KEY_CT_NODE_ID );
            entry.CTId              = jsonData.getInt( JSON_KEY_CT_ID );
            entry.CTNew             = jsonData.getBoolean( JSON_KEY_CT_NEW );
            entry.CTUploaded        = jsonData.getBoolean( JSON_KEY_CT_UPLOADED );

        } catch (JSONException e) {
            e.printStackTrace();
            throw e;
        }

        return entry;
    }

    /**
     * Writes the type id as a plain string, so an empty type id is stored as "" rather than JSON
     * null; any failed put returns null.
     */
    public String toJson () {

        JSONObject result = new JSONObject();
        try {
            result.put( JSON_KEY_CT_TITLE,           this.CTTitle );
            result.put( JSON_KEY_CT_DECRIPTION,      this.CTDescription );
            result.put( JSON_KEY_CT_TYPE_ID,         this.CTTypeId );
            result.put( JSON_KEY_CT_SEVERITY,        this.CTSeverity );
            result.put( JSON_KEY_CT_STATE,           this.CTState );
            result.put( JSON_KEY_CT_NODE_DID,        this.CTNodeDID );
            result.put( JSON_KEY_CT_EVENT_DID,       this.CTEventDID );
            result.put( JSON_KEY_CT_PROJECT_DID,     this.CTProjectDID );
            result.put( JSON_KEY_CT_DATABASE_ID,     this.CTDatabaseId );
            result.put( JSON_KEY_CT_MODIFIED,        this.CTModified );
            result.put( JSON_KEY_CT_CREATED,         this.CTCreated );
            result.put( JSON_KEY_CT_ROW_VERSION,     this.CTRowVersion );
            result.put( JSON_KEY_CT_NODE_ID,         this.CTNodeId );
            result.put( JSON_KEY_CT_ERROR_ID,        this.CTErrorId );
            result.put( JSON_KEY_CT_ID,              this.CTId );
            result.put( JSON_KEY_CT_NEW,             this.CTNew );
            result.put( JSON_KEY_CT_UPLOADED,        this.CTUploaded );

        } catch (JSONException e) {
            return null;
        }

        return result.toString();
    }

    /**
     * CTNew wins over CTUploaded; for example CTNew false with CTUploaded false returns
     * "Modified", and CTNew false with CTUploaded true returns "Unchanged".
     */
    public String getState () {
        if(this.CTNew) {
            return "Added";
        } else if(!this.CTUploaded) {
            return "Modified";
        } else {
            return "Unchanged";
        }
    }

    /**
     * Example: CTSeverity 2 returns "Warning"; 4 or any negative value returns an empty string.
     */
    public String getSeverityString() {
        switch (CTSeverity) {
            case SEVERITY_NEUTRAL:
                return "Neutral";
            case SEVERITY_INFO:
                return "Info";
            case SEVERITY_WARNING:
                return "Warning";
            case SEVERITY_ERROR:
                return "Error";
            default:
                return "";
        }
    }

    /**
     * Example: CTState 1 returns "Doing"; values outside 0 to 2 return an empty string.
     */
    public String getStateString() {
        switch (CTState) {
            case STATE_TODO:
                return "Todo";
            case STATE_DOING:
                return "Doing";
            case STATE_DONE:
                return "Done";
            default:
                return "";
        }
    }
}
