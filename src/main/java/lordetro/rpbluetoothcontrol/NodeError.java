/*
 * Describes one error reported for a node: an error code from the ERROR_ constants plus node and
 * error ids, a timestamp and several status flags. Static tables classify each code as permanent
 * or unique, and the instance methods apply them to the stored code, with the temp flag able to
 * override permanence. getDescriptor turns the code into a localized label, and fromJson and
 * toJson map every field to and from a flat JSON object with "nodeError_" keys.
 */
package lordetro.rpbluetoothcontrol;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

public class NodeError {

	private static final String TAG = "NodeError";
	private static final boolean mDebugLog = false;

	/**
	 * Codes run contiguously from 1 to 10. Every switch and if-chain below handles each of them
	 * explicitly, and any other value falls through to a default.
	 */
	public static final int ERROR_COMMUNICATION = 1;
	public static final int ERROR_HARDWARE = 2;
	public static final int ERROR_BATTERY = 3;
	public static final int ERROR_LIGHT = 4;
	public static final int ERROR_TESTLOG = 5;
	public static final int ERROR_TEST_FAILURE = 6;
	public static final int ERROR_TEST_START = 7;
	public static final int ERROR_TEST_END = 8;
	public static final int ERROR_TEST_TIME = 9;
	public static final int ERROR_CHARGING = 10;

	/**
	 * Equals the highest defined code, which, since the codes start at 1, is also their count.
	 */
	public static final int ERROR_NUMBER = 10;

	private static final String JSON_KEY_NODE_ERROR_NODE_ID = "nodeError_NodeID";
	private static final String JSON_KEY_NODE_ERROR_ERROR_ID = "nodeError_ErrorID";
	private static final String JSON_KEY_NODE_ERROR_CODE = "nodeError_ErrorCode";
	private static final String JSON_KEY_NODE_ERROR_TIME = "nodeError_ErrorTime";
	private static final String JSON_KEY_NODE_ERROR_ACKNOWLEDGED = "nodeError_ErrorAcknowledged";
	private static final String JSON_KEY_NODE_ERROR_CURRENT = "nodeError_ErrorCurrent";
	private static final String JSON_KEY_NODE_ERROR_TEMP = "nodeError_ErrorTemp";
	private static final String JSON_KEY_NODE_ERROR_CAPACITY = "nodeError_ErrorFoundDuringCapacityTest";

	public int nodeID;
	public int errorID;
	public int errorCode;
	public long errorTime;
	public boolean errorAcknowledged;
	public boolean errorCurrent;
	public boolean errorTemp;
	public boolean errorFoundDuringCapacityTest;


	/**
	 * Leaves every field at its Java default (zero or false). fromJson uses this constructor and
	 * then sets all of the fields.
	 */
	public NodeError() {
	}

	/**
	 * A newly raised error starts unacknowledged, current and not temporary. Only the ids, code,
	 * time and capacity-test flag come from the caller.
	 */
	public NodeError(int nodeID, int errorCode, int errorID, long errorTime, boolean errorFoundDuringCapacityTest) {
		this.nodeID = nodeID;
		this.errorCode = errorCode;
		this.errorID = errorID;
		this.errorTime = errorTime;
		this.errorAcknowledged = false;
		this.errorCurrent = true;
		this.errorTemp = false;
		this.errorFoundDuringCapacityTest = errorFoundDuringCapacityTest;
	}

	/**
	 * Each known code maps to the error_descriptor_N string, where N equals the code. An unknown
	 * code is shown as uppercase hex; for example, 255 gives "0xFF" and 26 gives "0x1A".
	 */
	public String getDescriptor(Context c) {
		switch (errorCode) {
			case ERROR_COMMUNICATION:
				return c.getString(R.string.error_descriptor_1);
			case ERROR_HARDWARE:
				return c.getString(R.string.error_descriptor_2);
			case ERROR_BATTERY:
				return c.getString(R.string.error_descriptor_3);
			case ERROR_LIGHT:
				return c.getString(R.string.error_descriptor_4);
			case ERROR_TESTLOG:
				return c.getString(R.string.error_descriptor_5);
			case ERROR_TEST_FAILURE:
				return c.getString(R.string.error_descriptor_6);
			case ERROR_TEST_START:
				return c.getString(R.string.error_descriptor_7);
			case ERROR_TEST_END:
				return c.getString(R.string.error_descriptor_8);
			case ERROR_TEST_TIME:
				return c.getString(R.string.error_descriptor_9);
			case ERROR_CHARGING:
				return c.getString(R.string.error_descriptor_10);
			default:
				return "0x" + Integer.toHexString(errorCode).toUpperCase();
		}
	}

	/**
	 * Returns true for hardware, battery, light, test failure, test start, test end and test time.
	 * Returns false for communication, test log, charging and any unknown code.
	 */
	public boolean comesFromTest() {
		if (errorCode == ERROR_COMMUNICATION)
			return false;
		if (errorCode == ERROR_HARDWARE)
			return true;
		if (errorCode == ERROR_BATTERY)
			return true;
		if (errorCode == ERROR_LIGHT)
			return true;
		if (errorCode == ERROR_TESTLOG)
			return false;
		if (errorCode == ERROR_TEST_FAILURE)
			return true;
		if (errorCode == ERROR_TEST_START)
			return true;
		if (errorCode == ERROR_TEST_END)
			return true;
		if (errorCode == ERROR_TEST_TIME)
			return true;
		if (errorCode == ERROR_CHARGING)
			return false;
		return false;
	}

	/**
	 * A temporary error is never permanent, whatever its code; otherwise the per-code table
	 * decides.
	 */
	public boolean isPermanent() {
		if (errorTemp)
			return false;

		return isPermanent(errorCode);
	}

	/**
	 * Every code is permanent except communication, test log and unknown values. Charging counts
	 * as permanent even though comesFromTest returns false for it.
	 */
	public static boolean isPermanent(int errorCode) {

		switch (errorCode) {
			case ERROR_COMMUNICATION:
				return false;

			case ERROR_HARDWARE:
				return true;

			case ERROR_BATTERY:
				return true;

			case ERROR_LIGHT:
				return true;

			case ERROR_TESTLOG:
				return false;

			case ERROR_TEST_FAILURE:
				return true;

			case ERROR_TEST_START:
				return true;

			case ERROR_TEST_END:
				return true;

			case ERROR_TEST_TIME:
				return true;

			case ERROR_CHARGING:
				return true;

			default:
				return false;
		}
	}

	public boolean isUnique() {
		return isUnique(errorCode);
	}

	/**
	 * Only the communication and test log codes are unique; every other code, including unknown
	 * ones, is not.
	 */
	public static boolean isUnique(int errorCode) {

		switch (errorCode) {
			case ERROR_COMMUNICATION:
				return true;

			case ERROR_HARDWARE:
				return false;

			case ERROR_BATTERY:
				return false;

			case ERROR_LIGHT:
				return false;

			case ERROR_TESTLOG:
				return true;

			case ERROR_TEST_FAILURE:
				return false;

			case ERROR_TEST_START:
				return false;

			case ERROR_TEST_END:
				return false;

			case ERROR_TEST_TIME:
				return false;

			case ERROR_CHARGING:
				return false;

			default:
				return false;
		}
	}

	/**
	 * Sets the flag in either direction, so an acknowledgement can also be withdrawn.
	 */
	public void acknowledgeError(boolean acknowledge) {
		errorAcknowledged = acknowledge;
	}

    public static NodeError fromJson(String jsonString) throws JSONException {

        NodeError error = new NodeError();

        // Every key must be present with a value of the right type, or the get call throws. The
        // trace is printed and the exception passed on, so no partly parsed error is returned.
        try {
            JSONObject jsonData = new JSONObject(jsonString);

			error.nodeID = jsonData.getInt(JSON_KEY_NODE_ERROR_NODE_ID);
			error.errorID = jsonData.getInt(JSON_KEY_NODE_ERROR_ERROR_ID);
			error.errorCode = jsonData.getInt(JSON_KEY_NODE_ERROR_CODE);
			error.errorTime = jsonData.getLong(JSON_KEY_NODE_ERROR_TIME);
			error.errorAcknowledged = jsonData.getBoolean(JSON_KEY_NODE_ERROR_ACKNOWLEDGED);
			error.errorCurrent = jsonData.getBoolean(JSON_KEY_NODE_ERROR_CURRENT);
			error.errorTemp = jsonData.getBoolean(JSON_KEY_NODE_ERROR_TEMP);
			error.errorFoundDuringCapacityTest = jsonData.getBoolean(JSON_KEY_NODE_ERROR_CAPACITY);

    	} catch (JSONException e) {
            e.printStackTrace();
            throw e;
        }

        return error;
    }

    public String toJson() {
        // Writes the same eight keys that fromJson reads, so the output parses back into the same
        // field values. If any put fails, the result is null.
        JSONObject result = new JSONObject();
        try {
            result.put(JSON_KEY_NODE_ERROR_NODE_ID, nodeID);
            result.put(JSON_KEY_NODE_ERROR_ERROR_ID, errorID);
            result.put(JSON_KEY_NODE_ERROR_CODE, errorCode);
            result.put(JSON_KEY_NODE_ERROR_TIME, errorTime);
            result.put(JSON_KEY_NODE_ERROR_ACKNOWLEDGED, errorAcknowledged);
            result.put(JSON_KEY_NODE_ERROR_CURRENT, errorCurrent);
            result.put(JSON_KEY_NODE_ERROR_TEMP, errorTemp);
            result.put(JSON_KEY_NODE_ERROR_CAPACITY, errorFoundDuringCapacityTest);
        } catch (JSONException e) {
            return null;
        }

        return result.toString();
    }

}
