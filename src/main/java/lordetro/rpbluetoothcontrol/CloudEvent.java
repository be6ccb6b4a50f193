/*
 * Represents one logged event record and converts it to and from a flat JSON string whose keys all
 * carry the "ce_" prefix. fromJson and toJson use the same private key constants, so a string
 * written by toJson can be read back by fromJson. The attachment list and CEAlreadySynced are not
 * part of that JSON, so they come back at their defaults. getState derives an upload status from
 * the CENew and CEUploaded flags, and getLogLevelString maps the numeric level to a display name.
 */
package lordetro.rpbluetoothcontrol;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class CloudEvent {

    /**
     * Numeric log levels stored in CELogLevel; getLogLevelString maps each one to a name and any
     * other value to an empty string.
     */
    public static final int LOG_LEVEL_NEUTRAL					= 0;
    public static final int LOG_LEVEL_INFO						= 1;
    public static final int LOG_LEVEL_WARNING					= 2;
    public static final int LOG_LEVEL_ERROR						= 3;
    public static final int LOG_LEVEL_INFO_ACKNOWLEDGED			= 4;
    public static final int LOG_LEVEL_WARNING_ACKNOWLEDGED		= 5;
    public static final int LOG_LEVEL_OK						= 6;


    /**
     * Defaults describe a fresh local event: level neutral, empty texts, ids 0, CENew true and
     * CEUploaded false, which getState reports as "Added".
     */
    public int CELogLevel 					                = 0;
    public String CEDefaultMessage			                = "";
    public String CEUserMessage				                = "";
    public String CETimeStampUTC			                = "";
    public String CETimeStampGatewayUTC                     = "";
    public String CEProjectDID				                = "";
    public String CENodeDID					                = "";
    public String CEDatabaseId				                = "";
    public String CEModified				                = "";
    public String CECreated					                = "";
    public String CERowVersion				                = "";
    /**
     * Attachments are held only in memory: neither fromJson nor toJson reads or writes this list.
     */
    public ArrayList<CloudFile> CEAttachments               = new ArrayList<CloudFile>();
    public int CENodeId						                = 0;
    public int CEObjectId                                   	= 0;
    public int CEId							                = 0;
    public boolean CENew					                = true;
    public boolean CEUploaded				                = false;
    public boolean CENodeEvent				                = true;
    /**
     * Not written by toJson or read by fromJson, so it resets to false after a JSON round trip.
     */
    public boolean CEAlreadySynced                          = false;

    /**
     * Key names shared by fromJson and toJson; renaming one changes the stored format and breaks
     * reading strings written with the old name.
     */
    private static final String JSON_KEY_CE_LOG_LEVEL               = "ce_CELogLevel";
    private static final String JSON_KEY_CE_DEFAULT_MESSAGE         = "ce_CEDefaultMessage";
    private static final String JSON_KEY_CE_USER_MESSAGE            = "ce_CEUserMessage";
    private static final String JSON_KEY_CE_TIMESTAMP_UTC           = "ce_CETimeStampUTC";
    private static final String JSON_KEY_CE_TIMESTAMP_GATEWAY_UTC   = "ce_CETimeStampGatewayUTC";
    private static final String JSON_KEY_CE_PROJECT_DID             = "ce_CEProjectDID";
    private static final String JSON_KEY_CE_NODE_DID                = "ce_CENodeDID";
    private static final String JSON_KEY_CE_DATABASE_ID             = "ce_CEDatabaseId";
    private static final String JSON_KEY_CE_MODIFIED                = "ce_CEModified";
    private static final String JSON_KEY_CE_CREATED                 = "ce_CECreated";
    private static final String JSON_KEY_CE_ROW_VERSION             = "ce_CERowVersion";
    private static final String JSON_KEY_CE_NODE_ID                 = "ce_CENodeId";
    private static final String JSON_KEY_CE_OBJECT_ID               = "ce_CEObjectID";
    private static final String JSON_KEY_CE_ID                      = "ce_CEId";
    private static final String JSON_KEY_CE_NEW                     = "ce_CENew";
    private static final String JSON_KEY_CE_UPLOADED                = "ce_CEUploaded";
    private static final String JSON_KEY_CE_NODE_EVENT              = "ce_CENodeEvent";

    /**
     * Builds an event from a JSON string. Every key except the object id is required: a missing
     * key, or a value the getter cannot read as the needed type, raises JSONException. The
     * exception is printed and then rethrown, so no partly filled event is returned.
     */
    public static CloudEvent fromJson (String jsonString) throws JSONException {

        CloudEvent entry = new CloudEvent();

        try {
            JSONObject jsonData = new JSONObject( jsonString );

            entry.CELogLevel                = jsonData.getInt( JSON_KEY_CE_LOG_LEVEL );
            entry.CEDefaultMessage          = jsonData.getString( JSON_KEY_CE_DEFAULT_MESSAGE );
            entry.CEUserMessage             = jsonData.getString( JSON_KEY_CE_USER_MESSAGE );
            entry.CETimeStampUTC            = jsonData.getString( JSON_KEY_CE_TIMESTAMP_UTC );
            entry.CETimeStampGatewayUTC     = jsonData.getString( JSON_KEY_CE_TIMESTAMP_GATEWAY_UTC );
            entry.CENodeDID                 = jsonData.getString( JSON_KEY_CE_NODE_DID );
            entry.CEProjectDID              = jsonData.getString( JSON_KEY_CE_PROJECT_DID );
            entry.CEDatabaseId              = jsonData.getString( JSON_KEY_CE_DATABASE_ID );
            entry.CEModified                = jsonData.getString( JSON_KEY_CE_MODIFIED );
            entry.CECreated                 = jsonData.getString( JSON_KEY_CE_CREATED );
            entry.CERowVersion              = jsonData.getString( JSON_KEY_CE_ROW_VERSION );
            entry.CENodeId                  = jsonData.getInt( JSON_KEY_CE_NODE_ID );
            entry.CEId                      = jsonData.getInt( JSON_KEY_CE_ID );
            entry.CENew                     = jsonData.getBoolean( JSON_KEY_CE_NEW );
            entry.CEUploaded                = jsonData.getBoolean( JSON_KEY_CE_UPLOADED );
            entry.CENodeEvent               = jsonData.getBoolean( JSON_KEY_CE_NODE_EVENT );

            // The object id is optional: when the key is absent or holds JSON null, CEObjectId
            // keeps its default of 0.
            if (!jsonData.isNull(JSON_KEY_CE_OBJECT_ID))
                entry.CEObjectId = jsonData.getInt(JSON_KEY_CE_OBJECT_ID);
        } catch (JSONException e) {
            e.printStackTrace();
            throw e;
        }

        return entry;
    }

    /**
     * Writes every serialized field, object id included, into one JSON object; a JSONException
     * from any put makes the method return null rather than throw, so callers must handle a null
     * result.
     */
    public String toJson () {

        JSONObject result = new JSONObject();
        try {
            result.put( JSON_KEY_CE_LOG_LEVEL,              this.CELogLevel );
            result.put( JSON_KEY_CE_DEFAULT_MESSAGE,        this.CEDefaultMessage );
            result.put( JSON_KEY_CE_USER_MESSAGE,           this.CEUserMessage );
            result.put( JSON_KEY_CE_TIMESTAMP_UTC,          this.CETimeStampUTC );
            result.put( JSON_KEY_CE_TIMESTAMP_GATEWAY_UTC,  this.CETimeStampGatewayUTC );
            result.put( JSON_KEY_CE_NODE_DID,               this.CENodeDID );
            result.put( JSON_KEY_CE_PROJECT_DID,            this.CEProjectDID );
            result.put( JSON_KEY_CE_DATABASE_ID,            this.CEDatabaseId );
            result.put( JSON_KEY_CE_MODIFIED,               this.CEModified );
            result.put( JSON_KEY_CE_CREATED,                this.CECreated );
            result.put( JSON_KEY_CE_ROW_VERSION,            this.CERowVersion );
            result.put( JSON_KEY_CE_NODE_ID,                this.CENodeId );
            result.put( JSON_KEY_CE_ID,                     this.CEId );
            result.put( JSON_KEY_CE_NEW,                    this.CENew );
            result.put( JSON_KEY_CE_UPLOADED,               this.CEUploaded );
            result.put( JSON_KEY_CE_NODE_EVENT,             this.CENodeEvent );
            result.put( JSON_KEY_CE_OBJECT_ID,              this.CEObjectId );

        } catch (JSONException e) {
            return null;
        }

        return result.toString();
    }

    /**
     * CENew is checked first, so a new event reads "Added" whatever CEUploaded says; for example
     * CENew false with CEUploaded false gives "Modified", and CENew false with CEUploaded true
     * gives "Unchanged".
     */
    public String getState () {
        if(this.CENew) {
            return "Added";
        } else if(!this.CEUploaded) {
            return "Modified";
        } else {
            return "Unchanged";
        }
    }

    /**
     * Example: CELogLevel 4 matches LOG_LEVEL_INFO_ACKNOWLEDGED and returns "InfoAcknowledged"; 7
     * or a negative value falls to the default and returns an empty string.
     */
    public String getLogLevelString () {
        switch (this.CELogLevel) {
            case LOG_LEVEL_NEUTRAL:
                return "Neutral";
            case LOG_LEVEL_INFO:
                return "Info";
            case LOG_LEVEL_WARNING:
                return "Warning";
            case LOG_LEVEL_ERROR:
                return "Error";
            case LOG_LEVEL_INFO_ACKNOWLEDGED:
                return "InfoAcknowledged";
            case LOG_LEVEL_WARNING_ACKNOWLEDGED:
                return "WarningAcknowledged";
            case LOG_LEVEL_OK:
                return "Ok";
            default:
                return "";
        }
    }


}
