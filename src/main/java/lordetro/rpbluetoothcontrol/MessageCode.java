/*
 * Holds one message-code record as six fields and converts it to and from a flat JSON object whose
 * keys carry an "mc_" prefix. fromJson starts from the constructor defaults and overwrites every
 * field from the parsed object, while toJson writes the same six keys back, so a string produced
 * by toJson can be fed straight into fromJson.
 */
package lordetro.rpbluetoothcontrol;

import org.json.JSONException;
import org.json.JSONObject;

public class MessageCode {

	/**
	 * Key names shared by fromJson and toJson; renaming one changes the JSON format in both
	 * directions.
	 */
	private static final String JSON_KEY_MC_ACTIVE = "mc_MCActive";
	private static final String JSON_KEY_MC_CREATED = "mc_MCCreated";
	private static final String JSON_KEY_MC_ID = "mc_MCId";
	private static final String JSON_KEY_MC_MODIFIED = "mc_MCModified";
	private static final String JSON_KEY_MC_STATE = "mc_MCState";
	private static final String JSON_KEY_MC_ROW_VERSION = "mc_MCRowVersion";

	String MessageCodeId;
	String MessageCodeModified;
	String MessageCodeCreated;
	String MessageCodeState;
	Boolean MessageCodeActive;
	String  MessageCodeRowVersion;
	
	/**
	 * A new record has an empty id and timestamps, state "Added", is inactive and carries a fixed
	 * row-version string.
	 */
	public MessageCode() {
		// set default values
		MessageCodeId = "";
		MessageCodeModified = "";
		MessageCodeCreated = "";
		MessageCodeState = "Added";
		MessageCodeActive = false;
		MessageCodeRowVersion = "AAAAAAAAAAA=";
	}
	
    public static MessageCode fromJson(String jsonString) throws JSONException {

    	MessageCode mc = new MessageCode();

        // A missing key or a value of the wrong type makes the get call throw; the trace is
        // printed and the exception rethrown, so callers never receive a partly filled object.
        try {
        	JSONObject jsonData = new JSONObject(jsonString);

    		mc.MessageCodeId = jsonData.getString(JSON_KEY_MC_ID);
    		mc.MessageCodeModified = jsonData.getString(JSON_KEY_MC_MODIFIED);
    		mc.MessageCodeCreated = jsonData.getString(JSON_KEY_MC_CREATED);
    		mc.MessageCodeState = jsonData.getString(JSON_KEY_MC_STATE);
    		mc.MessageCodeActive = jsonData.getBoolean(JSON_KEY_MC_ACTIVE);
    		mc.MessageCodeRowVersion = jsonData.getString(JSON_KEY_MC_ROW_VERSION);

        } catch (JSONException e) {
            e.printStackTrace();
            throw e;
        }

        return mc;
    }

    public String toJson() {
        JSONObject result = new JSONObject();
        try {
            result.put(JSON_KEY_MC_ID, MessageCodeId);
            result.put(JSON_KEY_MC_MODIFIED, MessageCodeModified);
            result.put(JSON_KEY_MC_CREATED, MessageCodeCreated);
            result.put(JSON_KEY_MC_STATE, MessageCodeState);
            result.put(JSON_KEY_MC_ACTIVE, MessageCodeActive);
            result.put(JSON_KEY_MC_ROW_VERSION, MessageCodeRowVersion);
        } catch (JSONException e) {
            // If any put fails, the caller gets null rather than partial JSON.
            return null;
        }

        return result.toString();
    }

}
