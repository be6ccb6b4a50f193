/*
 * Holds one logging record and converts it to and from a flat JSON string with keys prefixed
 * "cle_". Every field is serialized by toJson and required by fromJson, so a string from toJson
 * reads back into the same field values. getState turns the CLENew and CLEUploaded flags into an
 * upload status.
 */
package lordetro.rpbluetoothcontrol;

import org.json.JSONException;
import org.json.JSONObject;

public class CloudLoggingEntry {

    /**
     * Defaults describe a new, not yet uploaded entry, so getState on a fresh instance returns
     * "Added".
     */
    public String CLEDiscriminator 					    = "";
    public String CLEText                               = "";
    public String CLEUserDID						    = "";
    /**
     * Unlike the other text fields, this defaults to the four-letter text "null", and toJson
     * writes it as that string, not as JSON null.
     */
    public String CLEProjectDID                 	    = "null";
    public String CLEDatabaseId						    = "";
    public String CLEModified						    = "";
    public String CLECreated						    = "";
    public String CLERowVersion						    = "";
    public boolean CLENew							    = true;
    public boolean CLEUploaded						    = false;



    private static final String JSON_KEY_CLE_DISCRIMINATOR   = "cle_CLEDiscriminator";
    private static final String JSON_KEY_CLE_TEXT            = "cle_CLEText";
    private static final String JSON_KEY_CLE_USER_DID        = "cle_CLEUserDID";
    private static final String JSON_KEY_CLE_PROJECT_DID     = "cle_CLEProjectDID";
    private static final String JSON_KEY_CLE_DATABASE_ID     = "cle_CLEDatabaseId";
    private static final String JSON_KEY_CLE_MODIFIED        = "cle_CLEModified";
    private static final String JSON_KEY_CLE_CREATED         = "cle_CLECreated";
    private static final String JSON_KEY_CLE_ROW_VERSION     = "cle_CLERowVersion";
    private static final String JSON_KEY_CLE_NEW             = "cle_CLENew";
    private static final String JSON_KEY_CLE_UPLOADED        = "cle_CLEUploaded";
    

    /**
     * Unlike the optional keys in the event and ticket parsers, every key here is required. A
     * missing key or a value of the wrong type raises JSONException, which is printed and
     * rethrown.
     */
    public static CloudLoggingEntry fromJson (String jsonString) throws JSONException {

        CloudLoggingEntry entry = new CloudLoggingEntry();

        try {
            JSONObject jsonData = new JSONObject( jsonString );

            entry.CLEDiscriminator   = jsonData.getString( JSON_KEY_CLE_DISCRIMINATOR );
            entry.CLEText            = jsonData.getString( JSON_KEY_CLE_TEXT );
            entry.CLEUserDID         = jsonData.getString( JSON_KEY_CLE_USER_DID );
            entry.CLEProjectDID      = jsonData.getString( JSON_KEY_CLE_PROJECT_DID );
            entry.CLEDatabaseId      = jsonData.getString( JSON_KEY_CLE_DATABASE_ID );
            entry.CLEModified        = jsonData.getString( JSON_KEY_CLE_MODIFIED );
            entry.CLECreated         = jsonData.getString( JSON_KEY_CLE_CREATED );
            entry.CLERowVersion      = jsonData.getString( JSON_KEY_CLE_ROW_VERSION );
            entry.CLENew             = jsonData.getBoolean( JSON_KEY_CLE_NEW );
            entry.CLEUploaded        = jsonData.getBoolean( JSON_KEY_CLE_UPLOADED );
            
        } catch (JSONException e) {
            e.printStackTrace();
            throw e;
        }

        return entry;
    }

    /**
     * Returns null instead of throwing if any put fails, so the result must be checked before use.
     */
    public String toJson () {

        JSONObject result = new JSONObject();
        try {
            result.put( JSON_KEY_CLE_DISCRIMINATOR,  this.CLEDiscriminator );
            result.put( JSON_KEY_CLE_TEXT,           this.CLEText );
            result.put( JSON_KEY_CLE_USER_DID,       this.CLEUserDID );
            result.put( JSON_KEY_CLE_PROJECT_DID,    this.CLEProjectDID );
            result.put( JSON_KEY_CLE_DATABASE_ID,    this.CLEDatabaseId );
            result.put( JSON_KEY_CLE_MODIFIED,       this.CLEModified );
            result.put( JSON_KEY_CLE_CREATED,        this.CLECreated );
            result.put( JSON_KEY_CLE_ROW_VERSION,    this.CLERowVersion );
            result.put( JSON_KEY_CLE_NEW,            this.CLENew );
            result.put( JSON_KEY_CLE_UPLOADED,       this.CLEUploaded );
        } catch (JSONException e) {
            return null;
        }

        return result.toString();
    }

    /**
     * CLENew is checked before CLEUploaded: new gives "Added", not new and not uploaded gives
     * "Modified", and not new but uploaded gives "Unchanged".
     */
    public String getState () {
        if(this.CLENew) {
            return "Added";
        } else if(!this.CLEUploaded) {
            return "Modified";
        } else {
            return "Unchanged";
        }
    }


}
