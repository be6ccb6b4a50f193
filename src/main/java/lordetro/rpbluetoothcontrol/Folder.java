/*
 * Holds one folder's name, id, modified and created values, row version and deprecated flag, and
 * converts them to and from a flat JSON object whose keys all carry a folder_ prefix.
 */
package lordetro.rpbluetoothcontrol;

import org.json.JSONException;
import org.json.JSONObject;

public class Folder {
    @SuppressWarnings("unused")
    private static final String TAG = "Folder";
    private static final boolean mDebugLog = DebugLog.ALLOW_DEBUG_LOG;
    /**
     * Text fields default to empty strings and folderDeprecated to false, so a Folder built
     * without fromJson serializes without nulls.
     */
    String folderName = "";
    String folderId = "";
    String folderModified = "";
    String folderCreated = "";
    String folderRowVersion = "";
    boolean folderDeprecated = false;

    private static final String JSON_KEY_FOLDER_NAME = "folder_FolderName";
    private static final String JSON_KEY_FOLDER_ID = "folder_FolderId";
    private static final String JSON_KEY_FOLDER_MODIFIED = "folder_FolderModified";
    private static final String JSON_KEY_FOLDER_CREATED = "folder_FolderCreated";
    private static final String JSON_KEY_FOLDER_RV = "folder_FolderRowVersion";
    private static final String JSON_KEY_FOLDER_DEPRECATED = "folder_FolderDeprecated";

    /**
     * All six keys are required: a missing key or a deprecated value that cannot be read as a
     * boolean makes the getter throw, the stack trace is printed and the same JSONException is
     * rethrown, so no partly filled Folder is returned.
     */
    public static Folder fromJson(String data) throws JSONException {
        Folder c = new Folder();
        JSONObject json;
        try {
            json = new JSONObject(data);
            c.folderName = json.getString(JSON_KEY_FOLDER_NAME);
            c.folderId = json.getString(JSON_KEY_FOLDER_ID);
            c.folderModified = json.getString(JSON_KEY_FOLDER_MODIFIED);
            c.folderCreated = json.getString(JSON_KEY_FOLDER_CREATED);
            c.folderRowVersion = json.getString(JSON_KEY_FOLDER_RV);
            c.folderDeprecated = json.getBoolean(JSON_KEY_FOLDER_DEPRECATED);
        } catch (JSONException e) {
            
            e.printStackTrace();
            throw e;
        }
        return c;
    }
        /**
         * Writes the same keys fromJson reads, so its output can be read back; returns null
         * instead of throwing if JSONObject.put fails.
         */
        public String toJson(){
        JSONObject json = new JSONObject();
        try {
            
            json.put(JSON_KEY_FOLDER_NAME, folderName);
            json.put(JSON_KEY_FOLDER_ID, folderId);
            json.put(JSON_KEY_FOLDER_MODIFIED, folderModified);
            json.put(JSON_KEY_FOLDER_CREATED, folderCreated);
            json.put(JSON_KEY_FOLDER_RV, folderRowVersion);
            json.put(JSON_KEY_FOLDER_DEPRECATED, folderDeprecated);
        } catch (JSONException e) {
            return null;
        }
        return json.toString();
    }
}
