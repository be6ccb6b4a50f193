/*
 * Pairs a file path with a text label and can also carry a Drawable, converting only the path and
 * text to and from a two-key JSON string.
 */
package lordetro.rpbluetoothcontrol;

import android.graphics.drawable.Drawable;

import org.json.JSONException;
import org.json.JSONObject;

public class CloudFile {

    private static final String TAG = "CloudFile";
    private static final boolean mDebugLog = false;

    String CFpath = "";
    String CFtext = "";
    /**
     * Only held in memory; fromJson and toJson ignore it, so it is null after parsing.
     */
    Drawable CFdrawable;

    private static final String JSON_KEY_CLOUD_FILE_PATH = "cloudfile_CFPath";
    private static final String JSON_KEY_CLOUD_FILE_TEXT = "cloudfile_CFText";

    public CloudFile(){}

    /**
     * The second argument is stored as the text label, CFtext.
     */
    public CloudFile(String filepath, String filename) {
        this.CFpath = filepath;
        this.CFtext = filename;
    }

    /**
     * Both keys are required; a missing one raises JSONException, which is printed and rethrown.
     */
    public static CloudFile fromJson (String jsonString) throws JSONException {

        CloudFile entry = new CloudFile();

        try {
            JSONObject jsonData = new JSONObject( jsonString );
            entry.CFpath    = jsonData.getString( JSON_KEY_CLOUD_FILE_PATH );
            entry.CFtext    = jsonData.getString( JSON_KEY_CLOUD_FILE_TEXT );

        } catch (JSONException e) {
            e.printStackTrace();
            throw e;
        }

        return entry;
    }

    /**
     * Returns null, after printing the stack trace, if either put fails.
     */
    public String toJson () {

        JSONObject result = new JSONObject();
        try {
            result.put( JSON_KEY_CLOUD_FILE_PATH, this.CFpath );
            result.put( JSON_KEY_CLOUD_FILE_TEXT, this.CFtext );
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }

        return result.toString();
    }
}
