/*
 * Pairs an image path with a caption and converts it to and from a two-key JSON object, the form
 * LogbookManualEntry nests as strings in its image array.
 */
package lordetro.rpbluetoothcontrol;

import org.json.JSONException;
import org.json.JSONObject;

public class LogbookManualEntryImage {

	// JSON interface
	private static final String JSON_KEY_LOGBOOK_MANUAL_ENTRY_IMAGE_PATH = "logbookmanualentryimage_LMEImagePath";
	private static final String JSON_KEY_LOGBOOK_MANUAL_ENTRY_IMAGE_TEXT = "logbookmanualentryimage_LMEImageText";
	
	
	private static final String TAG = "ManualEntryImage";
	private static final boolean mDebugLog = false;


	/**
	 * Stores the caller's values as given; the no-argument form keeps both as empty strings until
	 * fromJson fills them.
	 */
	public LogbookManualEntryImage(String p,String t)
	{
		LMEIpath=p;
		LMEItext=t;
	}
	
	public LogbookManualEntryImage()
	{
		
	}
	
	String LMEIpath = "";
	String  LMEItext = "";

	
	/**
	 * Both keys are required. A missing one throws JSONException, which is printed and rethrown,
	 * so the owning entry fails to load as a whole.
	 */
	public static LogbookManualEntryImage fromJson(String presets) 
            throws JSONException 
   {

	   LogbookManualEntryImage logbookimageEntry = new LogbookManualEntryImage();
        
    try {
            
    		JSONObject jsonData = new JSONObject(
                    presets);
    		
    		logbookimageEntry.LMEIpath = jsonData.getString(JSON_KEY_LOGBOOK_MANUAL_ENTRY_IMAGE_PATH);
    		logbookimageEntry.LMEItext = jsonData.getString(JSON_KEY_LOGBOOK_MANUAL_ENTRY_IMAGE_TEXT);
        	
            
    } catch (org.json.JSONException e)  {
            e.printStackTrace();
            throw e;
    }
    
    return logbookimageEntry;
}
	
	
    /**
     * Returns null instead of throwing when a put fails.
     */
    public String toJson() {
    
    	
    	
    	JSONObject result = new JSONObject();
    	
    	try {
                
    		result.put(JSON_KEY_LOGBOOK_MANUAL_ENTRY_IMAGE_PATH, LMEIpath);
    		result.put(JSON_KEY_LOGBOOK_MANUAL_ENTRY_IMAGE_TEXT, LMEItext);
    		
    	} catch (org.json.JSONException e) {
    		e.printStackTrace();
            return null;
    	}
    	
    	return result.toString();
    }
}
