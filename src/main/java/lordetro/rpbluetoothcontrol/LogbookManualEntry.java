/*
 * Stores a hand-written logbook entry (IDs, time, message, notice text, error flags and attached
 * images) and converts it to and from a flat JSON object. fromJson starts from an empty instance
 * and copies each key, requiring most of them and treating a few flag keys as optional; toJson
 * writes every field back. Images are nested as JSON strings produced by LogbookManualEntryImage,
 * so both classes must keep their formats in step. LogbookEntry reads the public flags of this
 * class when it copies them.
 */
package lordetro.rpbluetoothcontrol;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LogbookManualEntry {

	// JSON interface
	private static final String JSON_KEY_LOGBOOK_MANUAL_ENTRY_OBJECT = "logbookmanualentry_LMEObjectID";
	private static final String JSON_KEY_LOGBOOK_MANUAL_ENTRY_GROUP = "logbookmanualentry_LMEGroupID";
	private static final String JSON_KEY_LOGBOOK_MANUAL_ENTRY_NODE = "logbookmanualentry_LMENodeID";
	private static final String JSON_KEY_LOGBOOK_MANUAL_ENTRY_TIME = "logbookmanualentry_LMETime";
	private static final String JSON_KEY_LOGBOOK_MANUAL_ENTRY_MESSAGE = "logbookmanualentry_LMEMessage";
	private static final String JSON_KEY_LOGBOOK_MANUAL_ENTRY_NOTICE_TEXT = "logbookmanualentry_LMENoticeText";
	private static final String JSON_KEY_LOGBOOK_MANUAL_ENTRY_TYPE = "logbookmanualentry_LMEType";
	private static final String JSON_KEY_LOGBOOK_MANUAL_ENTRY_AUTOMATIC = "logbookmanualentry_LMEAutomatic";
	private static final String JSON_KEY_LOGBOOK_MANUAL_ENTRY_IGNORE = "logbookmanualentry_LMEEntryIgnore";
	private static final String JSON_KEY_LOGBOOK_MANUAL_ENTRY_ERROR = "logbookmanualentry_LMEEntryError";
	private static final String JSON_KEY_LOGBOOK_MANUAL_ENTRY_NOTICE = "logbookmanualentry_LMEEntryNotice";
	private static final String JSON_KEY_LOGBOOK_MANUAL_ENTRY_ERROR_LIGHT = "logbookmanualentry_LMEEntryErrorLight";
	private static final String JSON_KEY_LOGBOOK_MANUAL_ENTRY_ERROR_BATTERY = "logbookmanualentry_LMEEntryErrorBattery";
	private static final String JSON_KEY_LOGBOOK_MANUAL_ENTRY_ERROR_HARDWARE = "logbookmanualentry_LMEEntryErrorHardware";
	private static final String JSON_KEY_LOGBOOK_MANUAL_ENTRY_ERROR_TIME = "logbookmanualentry_LMEEntryErrorTime";
	private static final String JSON_KEY_LOGBOOK_MANUAL_ENTRY_ERROR_CHARGING = "logbookmanualentry_LMEEntryErrorCharging";
	private static final String JSON_KEY_LOGBOOK_MANUAL_ENTRY_ERROR_FAILED = "logbookmanualentry_LMEEntryErrorFailed";
	private static final String JSON_KEY_LOGBOOK_MANUAL_ENTRY_ERROR_FAIL = "logbookmanualentry_LMEEntryErrorFail";
	private static final String JSON_KEY_LOGBOOK_MANUAL_ENTRY_ERROR_FAIL_START = "logbookmanualentry_LMEEntryErrorFailStart";
	private static final String JSON_KEY_LOGBOOK_MANUAL_ENTRY_ERROR_COMMUNICATION = "logbookmanualentry_LMEEntryErrorCommunication";
	private static final String JSON_KEY_LOGBOOK_MANUAL_ENTRY_IMAGES = "logbookmanualentry_LMEImages";

	private static final String TAG = "ManualEntry";
	private static final boolean mDebugLog = false;

	/**
	 * Values for LMEType. fromJson stores whatever integer the JSON holds without checking it
	 * against these three.
	 */
	public final static int MANUAL_ENTRY_TYPE_NODE = 0;
	public final static int MANUAL_ENTRY_TYPE_GROUP = 1;
	public final static int MANUAL_ENTRY_TYPE_OBJECT = 2;

	/**
	 * Used for a node entry; the other IDs stay 0 and the text fields stay empty.
	 */
	public LogbookManualEntry(int node, long time) {
		LMENodeID = node;
		LMETime = time;
		LMEType = MANUAL_ENTRY_TYPE_NODE;
	}

	/**
	 * Starting point for fromJson, which overwrites the fields; LMEType is TYPE_NODE from its
	 * field initializer.
	 */
	public LogbookManualEntry() {
		LMENodeID = 0;
		LMETime = 0;
	}

	/**
	 * Package-private, unlike the flags, so only classes in this package set them directly;
	 * fromJson and toJson cover every one of them.
	 */
	int LMEObjectID;
	int LMEGroupID;
	int LMENodeID;
	long LMETime;
	String LMEMessage = "";
	String LMENoticeText = "";
	/**
	 * Starts empty, so toJson writes an empty array and fromJson only appends.
	 */
	ArrayList<LogbookManualEntryImage> LMEImages = new ArrayList<LogbookManualEntryImage>();

	public boolean LMEEntryIgnore = false;
	public boolean LMEEntryError = false;
	public boolean LMEEntryNotice = false;
	public boolean LMEEntryErrorLight = false;
	public boolean LMEEntryErrorBattery = false;
	public boolean LMEEntryErrorHardware = false;
	public boolean LMEEntryErrorTime = false;
	/**
	 * LogbookEntry copies these two into its test and test-start flags.
	 */
	public boolean LMEEntryErrorFail = false;
	public boolean LMEEntryErrorFailStart = false;
	public boolean LMEEntryErrorCommunication = false;
	public boolean LMEEntryErrorCharging = false;
	public boolean LMEEntryErrorFailed = false;

	public boolean LMEAutomatic = false;

	public int LMEType = MANUAL_ENTRY_TYPE_NODE;

	/**
	 * Each get call throws JSONException when its key is missing or holds a type it cannot
	 * convert, so JSON lacking any required key fails as a whole. The exception is printed and
	 * rethrown, so callers never receive a half-filled entry.
	 */
	public static LogbookManualEntry fromJson(String presets)
			throws JSONException {

		LogbookManualEntry logbookEntry = new LogbookManualEntry();

		try {

			JSONObject jsonData = new JSONObject(presets);

			logbookEntry.LMEObjectID = jsonData
					.getInt(JSON_KEY_LOGBOOK_MANUAL_ENTRY_OBJECT);

			logbookEntry.LMEGroupID = jsonData
					.getInt(JSON_KEY_LOGBOOK_MANUAL_ENTRY_GROUP);

			logbookEntry.LMENodeID = jsonData
					.getInt(JSON_KEY_LOGBOOK_MANUAL_ENTRY_NODE);

			logbookEntry.LMEType = jsonData
					.getInt(JSON_KEY_LOGBOOK_MANUAL_ENTRY_TYPE);

			logbookEntry.LMETime = jsonData
					.getLong(JSON_KEY_LOGBOOK_MANUAL_ENTRY_TIME);

			logbookEntry.LMEMessage = jsonData
					.getString(JSON_KEY_LOGBOOK_MANUAL_ENTRY_MESSAGE);

			logbookEntry.LMENoticeText = jsonData
					.getString(JSON_KEY_LOGBOOK_MANUAL_ENTRY_NOTICE_TEXT);

			logbookEntry.LMEEntryIgnore = jsonData
					.getBoolean(JSON_KEY_LOGBOOK_MANUAL_ENTRY_IGNORE);

			logbookEntry.LMEEntryError = jsonData
					.getBoolean(JSON_KEY_LOGBOOK_MANUAL_ENTRY_ERROR);

			logbookEntry.LMEEntryNotice = jsonData
					.getBoolean(JSON_KEY_LOGBOOK_MANUAL_ENTRY_NOTICE);

			logbookEntry.LMEEntryErrorLight = jsonData
					.getBoolean(JSON_KEY_LOGBOOK_MANUAL_ENTRY_ERROR_LIGHT);

			logbookEntry.LMEEntryErrorBattery = jsonData
					.getBoolean(JSON_KEY_LOGBOOK_MANUAL_ENTRY_ERROR_BATTERY);

			logbookEntry.LMEEntryErrorHardware = jsonData
					.getBoolean(JSON_KEY_LOGBOOK_MANUAL_ENTRY_ERROR_HARDWARE);

			logbookEntry.LMEEntryErrorTime = jsonData
					.getBoolean(JSON_KEY_LOGBOOK_MANUAL_ENTRY_ERROR_TIME);

			// isNull is true both for an absent key and for a JSON null, so this flag and the four
			// other guarded keys below may be left out and then keep their false default.
			if (!jsonData
					.isNull(JSON_KEY_LOGBOOK_MANUAL_ENTRY_ERROR_CHARGING))
				logbookEntry.LMEEntryErrorCharging = jsonData
						.getBoolean(JSON_KEY_LOGBOOK_MANUAL_ENTRY_ERROR_CHARGING);

			if (!jsonData.isNull(JSON_KEY_LOGBOOK_MANUAL_ENTRY_ERROR_FAILED))
				logbookEntry.LMEEntryErrorFailed = jsonData
						.getBoolean(JSON_KEY_LOGBOOK_MANUAL_ENTRY_ERROR_FAILED);

			logbookEntry.LMEEntryErrorFail = jsonData
					.getBoolean(JSON_KEY_LOGBOOK_MANUAL_ENTRY_ERROR_FAIL);

			if (!jsonData
					.isNull(JSON_KEY_LOGBOOK_MANUAL_ENTRY_ERROR_FAIL_START))
				logbookEntry.LMEEntryErrorFailStart = jsonData
						.getBoolean(JSON_KEY_LOGBOOK_MANUAL_ENTRY_ERROR_FAIL_START);

			if (!jsonData
					.isNull(JSON_KEY_LOGBOOK_MANUAL_ENTRY_ERROR_COMMUNICATION))
				logbookEntry.LMEEntryErrorCommunication = jsonData
						.getBoolean(JSON_KEY_LOGBOOK_MANUAL_ENTRY_ERROR_COMMUNICATION);

			if (!jsonData.isNull(JSON_KEY_LOGBOOK_MANUAL_ENTRY_AUTOMATIC))
				logbookEntry.LMEAutomatic = jsonData
						.getBoolean(JSON_KEY_LOGBOOK_MANUAL_ENTRY_AUTOMATIC);

			// The images key is required even when the array is empty. Each element is read as a
			// string and parsed again, matching toJson, which puts each image in as its own JSON
			// text.
			JSONArray jarray = jsonData
					.getJSONArray(JSON_KEY_LOGBOOK_MANUAL_ENTRY_IMAGES);

			for (int i = 0; i < jarray.length(); i++) {

				logbookEntry.LMEImages.add(LogbookManualEntryImage
						.fromJson((jarray.getString(i))));

			}

		} catch (org.json.JSONException e) {
			// Printed as well as rethrown, so each failed parse also appears on standard error
			// even if the caller discards the exception.
			e.printStackTrace();
			throw e;
		}

		return logbookEntry;
	}

	/**
	 * Produces the flat object that fromJson reads, with every key present, including the optional
	 * ones. Returns null instead of throwing when a put fails, so callers must check for null.
	 */
	public String toJson() {

		JSONObject result = new JSONObject();
		JSONArray jarray = new JSONArray();
		try {
			// Each image goes in as its own JSON text, so the array holds strings, the form
			// fromJson parses element by element.
			for (LogbookManualEntryImage temp : LMEImages)
				jarray.put(temp.toJson());

			result.put(JSON_KEY_LOGBOOK_MANUAL_ENTRY_IMAGES, jarray);
			result.put(JSON_KEY_LOGBOOK_MANUAL_ENTRY_OBJECT, LMEObjectID);
			result.put(JSON_KEY_LOGBOOK_MANUAL_ENTRY_GROUP, LMEGroupID);
			result.put(JSON_KEY_LOGBOOK_MANUAL_ENTRY_NODE, LMENodeID);
			result.put(JSON_KEY_LOGBOOK_MANUAL_ENTRY_TYPE, LMEType);
			// LMETime is a long and is read back with getLong, so it is not cut down to an int.
			result.put(JSON_KEY_LOGBOOK_MANUAL_ENTRY_TIME, LMETime);
			result.put(JSON_KEY_LOGBOOK_MANUAL_ENTRY_MESSAGE, LMEMessage);
			result.put(JSON_KEY_LOGBOOK_MANUAL_ENTRY_NOTICE_TEXT, LMENoticeText);
			result.put(JSON_KEY_LOGBOOK_MANUAL_ENTRY_IGNORE, LMEEntryIgnore);
			result.put(JSON_KEY_LOGBOOK_MANUAL_ENTRY_ERROR, LMEEntryError);
			result.put(JSON_KEY_LOGBOOK_MANUAL_ENTRY_NOTICE, LMEEntryNotice);
			result.put(JSON_KEY_LOGBOOK_MANUAL_ENTRY_ERROR_LIGHT,
					LMEEntryErrorLight);
			result.put(JSON_KEY_LOGBOOK_MANUAL_ENTRY_ERROR_BATTERY,
					LMEEntryErrorBattery);
			result.put(JSON_KEY_LOGBOOK_MANUAL_ENTRY_ERROR_HARDWARE,
					LMEEntryErrorHardware);
			result.put(JSON_KEY_LOGBOOK_MANUAL_ENTRY_ERROR_TIME,
					LMEEntryErrorTime);
			result.put(JSON_KEY_LOGBOOK_MANUAL_ENTRY_ERROR_CHARGING,
					LMEEntryErrorCharging);
			result.put(JSON_KEY_LOGBOOK_MANUAL_ENTRY_ERROR_FAIL,
					LMEEntryErrorFail);
			result.put(JSON_KEY_LOGBOOK_MANUAL_ENTRY_ERROR_FAIL_START,
					LMEEntryErrorFailStart);
			result.put(JSON_KEY_LOGBOOK_MANUAL_ENTRY_ERROR_FAILED,
					LMEEntryErrorFailed);
			result.put(JSON_KEY_LOGBOOK_MANUAL_ENTRY_ERROR_COMMUNICATION,
					LMEEntryErrorCommunication);
			result.put(JSON_KEY_LOGBOOK_MANUAL_ENTRY_AUTOMATIC, LMEAutomatic);

		} catch (org.json.JSONException e) {
			e.printStackTrace();
			return null;
		}

		// The result is compact text with no fixed key order; fromJson reads it back by key, so
		// the order does not matter.
		return result.toString();
	}
}
