/*
 * A status flag record with severity, description, activity window, server identifiers and local
 * sync flags. fromJson and toJson convert it to and from a flat JSON object whose keys are the
 * field names prefixed with sf_. getState derives a sync label from the local flags, and
 * getSeverityString derives a label from the severity code.
 */
package lordetro.rpbluetoothcontrol;

import org.json.JSONException;
import org.json.JSONObject;

//===========================================
public class StatusFlag
{
    public static final int SEVERITY_NEUTRAL = 0;
    public static final int SEVERITY_INFO = 1;
    public static final int SEVERITY_WARNING = 2;
    public static final int SEVERITY_ERROR = 3;

    public String SFNodeDID = "";
    public int SFSeverity = SEVERITY_NEUTRAL; // 0 - neutral, 1 - info, 2 - warning, 3 - error
    public String SFDescription = "";
    public boolean SFActive = true;
    public String SFActiveFrom = "";
    public String SFActiveUntil = "";
    public String SFProjectDID = "";
    public String SFDatabaseId = "";
    public String SFModified = "";
    public String SFCreated= "";
    public String SFRowVersion = "";
    public String SFTypeId = "";
    public int SFErrorId = 0;
    public int SFNodeId = 0;
    public int SFId = 0;

    /**
     * SFNew and SFUploaded go through JSON, but SFToDelete is neither written nor read, so it is
     * false after a round trip.
     */
    public boolean SFNew = true;
    public boolean SFUploaded = false;
    public boolean SFToDelete = false;

    //----------------------------------
    private static final String JSON_KEY_SF_NODE_DID = "sf_SFNodeDID";
    private static final String JSON_KEY_SF_SEVERITY = "sf_SFSeverity";
    private static final String JSON_KEY_SF_DECRIPTION = "sf_SFDescription";
    private static final String JSON_KEY_SF_ACTIVE = "sf_SFActive";
    private static final String JSON_KEY_SF_ACTIVE_FROM = "sf_SFActiveFrom";
    private static final String JSON_KEY_SF_ACTIVE_UNTIL = "sf_SFActiveUntil";
    private static final String JSON_KEY_SF_PROJECT_DID = "sf_SFProjectDID";
    private static final String JSON_KEY_SF_DATABASE_ID = "sf_SFDatabaseId";
    private static final String JSON_KEY_SF_MODIFIED = "sf_SFModified";
    private static final String JSON_KEY_SF_CREATED= "sf_SFCreated";
    private static final String JSON_KEY_SF_ROW_VERSION = "sf_SFRowVersion";
    private static final String JSON_KEY_SF_TYPE_ID = "sf_SFTypeId";
    private static final String JSON_KEY_SF_ERROR_ID = "sf_SFErrorId";
    private static final String JSON_KEY_SF_NODE_ID = "sf_SFNodeId";
    private static final String JSON_KEY_SF_ID = "sf_SFId";
    private static final String JSON_KEY_SF_NEW = "sf_SFNew";
    private static final String JSON_KEY_SF_UPLOADED = "sf_SFUploaded";
    private static final String JSON_KEY_SF_TO_DELETE = "sf_SFToDelete";

    //-------------------------------------------
    public StatusFlag()
    {
    }

    //-------------------------------------------
    public static StatusFlag fromJson(String jsonString) throws JSONException
    {
        // Starts from the defaults; every key except the type id must be present, or a get call
        // throws.
        StatusFlag entry = new StatusFlag();

        try
        {
            JSONObject jsonData = new JSONObject(jsonString);

            entry.SFNodeDID = jsonData.getString(JSON_KEY_SF_NODE_DID);
            // getInt throws if the key is missing or cannot be converted; the value is not checked
            // against the four severity constants.
            entry.SFSeverity = jsonData.getInt(JSON_KEY_SF_SEVERITY);
            entry.SFDescription =  jsonData.getString(JSON_KEY_SF_DECRIPTION);
            entry.SFProjectDID = jsonData.getString(JSON_KEY_SF_PROJECT_DID);
            entry.SFDatabaseId =  jsonData.getString(JSON_KEY_SF_DATABASE_ID);
            entry.SFModified = jsonData.getString(JSON_KEY_SF_MODIFIED);
            entry.SFCreated =  jsonData.getString(JSON_KEY_SF_CREATED);
            entry.SFRowVersion = jsonData.getString(JSON_KEY_SF_ROW_VERSION);
            entry.SFNodeId =  jsonData.getInt(JSON_KEY_SF_NODE_ID);
            entry.SFErrorId = jsonData.getInt(JSON_KEY_SF_ERROR_ID);
            entry.SFId =  jsonData.getInt(JSON_KEY_SF_ID);
            entry.SFNew = jsonData.getBoolean(JSON_KEY_SF_NEW);
            entry.SFUploaded =  jsonData.getBoolean(JSON_KEY_SF_UPLOADED);
            entry.SFActive = jsonData.getBoolean(JSON_KEY_SF_ACTIVE);
            entry.SFActiveFrom = jsonData.getString(JSON_KEY_SF_ACTIVE_FROM);
            entry.SFActiveUntil = jsonData.getString(JSON_KEY_SF_ACTIVE_UNTIL);
            // isNull is true for both a missing key and an explicit JSON null, and either leaves
            // SFTypeId as the empty string.
            if(!jsonData.isNull(JSON_KEY_SF_TYPE_ID))entry.SFTypeId =  jsonData.getString(JSON_KEY_SF_TYPE_ID);
        }
        catch (JSONException e)
        {
            // Logged and rethrown, so callers still see the parse failure and receive no partly
            // filled entry.
            e.printStackTrace();
            throw e;
        }

        return entry;
    }
    //----------------------------------------------------
    public String toJson()
    {
        JSONObject result = new JSONObject();
        try
        {
            result.put(JSON_KEY_SF_NODE_DID, SFNodeDID);
            result.put(JSON_KEY_SF_SEVERITY, SFSeverity);
            result.put(JSON_KEY_SF_DECRIPTION, SFDescription);
            result.put(JSON_KEY_SF_PROJECT_DID, SFProjectDID);
            result.put(JSON_KEY_SF_DATABASE_ID, SFDatabaseId);
            result.put(JSON_KEY_SF_MODIFIED, SFModified);
            result.put(JSON_KEY_SF_CREATED, SFCreated);
            result.put(JSON_KEY_SF_ROW_VERSION, SFRowVersion);
            result.put(JSON_KEY_SF_ERROR_ID, SFErrorId);
            result.put(JSON_KEY_SF_NODE_ID, SFNodeId);
            result.put(JSON_KEY_SF_ID, SFId);
            result.put(JSON_KEY_SF_NEW, SFNew);
            result.put(JSON_KEY_SF_UPLOADED, SFUploaded);
            result.put(JSON_KEY_SF_ACTIVE, SFActive);
            result.put(JSON_KEY_SF_ACTIVE_FROM, SFActiveFrom);
            result.put(JSON_KEY_SF_ACTIVE_UNTIL, SFActiveUntil);
            // SFTypeId is always written, as an empty string when unset, and fromJson reads that
            // back unchanged.
            result.put(JSON_KEY_SF_TYPE_ID, SFTypeId);
        }
        catch (JSONException e)
        {
            // Callers get null rather than a string when any put fails.
            return null;
        }

        return result.toString();
    }
    //-------------------------------------------
    public String getState()
    {
        // Checks run in priority order: deletion wins even for a new flag, then new reads Added
        // whatever SFUploaded says, then not uploaded reads Modified, otherwise Unchanged.
        // Example: SFNew true with SFUploaded false gives Added.
        if(SFToDelete == true)
        {
            return "Deleted";
        }
        else if(SFNew == true)
        {
            return "Added";
        }
        else if(SFUploaded == false)
        {
            return "Modified";
        }
        else
        {
            return "Unchanged";
        }
    }
    //-------------------------------------------
    public String getSeverityString()
    {
        // Any value outside the four constants, for example 7 read from JSON, yields the empty
        // string.
        switch (SFSeverity)
        {
            case SEVERITY_NEUTRAL:
                return "Neutral";
            case SEVERITY_INFO:
                return "Info";
            case SEVERITY_WARNING:
                return "Warning";
            case SEVERITY_ERROR:
                return "Error";
        }

        return "";
    }
}
//===========================================
