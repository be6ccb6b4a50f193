package lordetro.rpbluetoothcontrol;

import android.os.Build;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Data structure for a single test result item.
 */
public class TestResult {

    private final static String TAG = "TestResult";

    private final static boolean mDebugLog = false;

    /**
     * The test number of this result.
     */
    public int TestNumber;

    /**
     * Bitwise test result flags. Bit 6 marks a result whose time is to be disregarded, bit 7 a long test.
     */
    public int TestFlags;

    /**
     * The time the test was started.
     */
    public long TestTime;

    /**
     * The battery level before the test.
     */
    public int TestBatteryBefore;

    /**
     * The battery level after the test.
     */
    public int TestBatteryAfter;

    /**
     * Flag indicating that this test result item is new.
     */
    public boolean TestNew = true;

    /**
     * Flag indicating that this test result item has been uploaded.
     */
    public boolean TestUploaded = false;

    /**
     * Set from bit 7 only by the five-argument constructor. fromJson reads it from its own key, so
     * it need not match bit 7 of TestFlags.
     */
    public boolean TestLong = false;

    private static final String JSON_KEY_TESTRESULT_NUMBER = "testresult_TestNumber";
    private static final String JSON_KEY_TESTRESULT_FLAGS = "testresult_TestFlags";
    private static final String JSON_KEY_TESTRESULT_TIME = "testresult_TestTime";
    private static final String JSON_KEY_TESTRESULT_BEFORE = "testresult_TestBefore";
    private static final String JSON_KEY_TESTRESULT_AFTER = "testresult_TestAfter";
    private static final String JSON_KEY_TESTRESULT_NEW = "testresult_TestNew";
    private static final String JSON_KEY_TESTRESULT_UPLOADED = "testresult_TestUploaded";
    private static final String JSON_KEY_TESTRESULT_LONG = "testresult_TestLong";

    /**
     * Constructor returning a zero-initialized result.
     */
    public TestResult(){
        // With TestNumber 0, TestLog.checkIfValid throws for this result until a number is
        // assigned.
        TestNumber = 0;
        TestFlags = 0;
        TestTime = 0;
        TestBatteryBefore = 0;
        TestBatteryAfter = 0;
    }

    /**
     * Constructs a TestResult object with the specified values.
     * @param testNumber The number of the test in its Testlog.
     * @param testFlags Bitwise flags used to describe further details of the test. See {@link lordetro.rpbluetoothcontrol.TestResult#TestFlags}
     * @param testDate The start date of the test.
     * @param testBatteryBefore The battery level before the test was performed.
     * @param testBatteryAfter The battery level after the test was performed.
     */
    public TestResult(int testNumber, int testFlags, long testDate, int testBatteryBefore, int testBatteryAfter){
        TestNumber = testNumber;
        TestFlags = testFlags;
        TestTime = testDate;
        TestBatteryBefore = testBatteryBefore;
        TestBatteryAfter = testBatteryAfter;
        // Bit 7 has value 0x80. Example: flags 0xC0 gives TestLong true and also has bit 6 set.
        if (((TestFlags >> 7) & 1) == 1){
            TestLong = true;
        }
        else{
            TestLong = false;
        }
    }

    /**
     * Copy constructor. Copies number, flags, time, battery levels and the long flag.
     * @param tr The test result to copy the values of.
     */
    public TestResult(TestResult tr){
        // TestNew and TestUploaded are not copied, so the copy carries their defaults, true and
        // false.
        TestNumber = tr.TestNumber;
        TestFlags = tr.TestFlags;
        TestTime = tr.TestTime;
        TestBatteryBefore = tr.TestBatteryBefore;
        TestBatteryAfter = tr.TestBatteryAfter;
        TestLong = tr.TestLong;
    }

    /**
     * Compares the 'TestTime' field of the arguments.
     * @param lhs left-hand item of the comparison.
     * @param rhs right-hand item of the comparison.
     * @return -1 if lhs occurred before rhs</br>0 if lhs occurred at the same time as rhs</br>1 if lhs occured later than rhs.
     */
    public static int compareTime(TestResult lhs, TestResult rhs){
        // Long.compare needs API 19 (KITKAT). The older branch produces the same -1, 0 or 1 by
        // hand, which callers testing for exactly 1 depend on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            return Long.compare(lhs.TestTime, rhs.TestTime);
        }
        else{
            if (lhs.TestTime > rhs.TestTime){
                return 1;
            }
            else if (lhs.TestTime < rhs.TestTime){
                return -1;
            }
            else{
                return 0;
            }
        }
    }

    /**
     * Compares the arguments, disregarding their 'TestNumber' field.
     * @param lhs left-hand item of the comparison.
     * @param rhs right-hand item of the comparison.
     * @return See {@link TestResult#compareTime(TestResult, TestResult)}
     * @throws TestlogError If the 'TestFlags' and/or battery fields are different, but the 'TestTime' is the same. This signifies two tests took place at the same time
     */
    public static int compareDisregardNumber(TestResult lhs, TestResult rhs) throws TestlogError{
        // Equal times with any differing flags or battery value mean two tests at one instant, so
        // this throws instead of ordering.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            int timeCompare = Long.compare(lhs.TestTime, rhs.TestTime);
            if (timeCompare != 0){ return timeCompare; }
            if (Integer.compare(lhs.TestFlags, rhs.TestFlags) != 0) { throw new TestlogError(); }
            if (Integer.compare(lhs.TestBatteryBefore, rhs.TestBatteryBefore) != 0){throw new TestlogError();}
            if (Integer.compare(lhs.TestBatteryAfter, rhs.TestBatteryAfter) != 0){throw new TestlogError();}
            return 0;
        }
        else{
            if (lhs.TestTime > rhs.TestTime){
                return 1;
            }
            else if (lhs.TestTime < rhs.TestTime){
                return -1;
            }
            else{
                if (lhs.TestFlags != rhs.TestFlags){
                    throw new TestlogError();
                }
                if (lhs.TestBatteryBefore != rhs.TestBatteryBefore){
                    throw new TestlogError();
                }
                if (lhs.TestBatteryAfter != rhs.TestBatteryAfter){
                    throw new TestlogError();
                }
                return 0;
            }
        }
    }

    /**
     * Compares the arguments, disregarding their 'TestTime' field.
     * @param lhs left-hand item of the comparison.
     * @param rhs right-hand item of the comparison.
     * @return 0 if the TestNumbers are equal and nonzero, 1 if lhs.TestNumber is greater than rhs.TestNumber, -1 otherwise.
     * @throws TestlogError If the 'TestFlags' and/or battery fields are different when 'TestNumber' is the same.
     */
    public static int compareDisregardTime(TestResult lhs, TestResult rhs) throws TestlogError{
        // A zero number never matches, even another zero. Example: 0 against 0 returns -1 in
        // either order.
        if (lhs.TestNumber == rhs.TestNumber && lhs.TestNumber != 0) {
            if (Integer.compare(lhs.TestFlags, rhs.TestFlags) != 0) {
                throw new TestlogError();
            }
            if (Integer.compare(lhs.TestBatteryBefore, rhs.TestBatteryBefore) != 0) {
                throw new TestlogError();
            }
            if (Integer.compare(lhs.TestBatteryAfter, rhs.TestBatteryAfter) != 0) {
                throw new TestlogError();
            }
            return 0;
        }
        else{
            // Unequal numbers order by number alone: 7 against 3 gives 1, and 3 against 7 gives
            // -1.
            if (lhs.TestNumber > rhs.TestNumber){
                return 1;
            }
            else {
                return -1;
            }
        }
    }

    /**
     * Compares the arguments using all fields.
     * <p>|lhs| < |rhs|  return &lt; 0</br>|lhs| = |rhs|  return = 0</br>|lhs| > |rhs|  return &gt; 0</p>
     * @param lhs left-hand item of the comparison.
     * @param rhs right-hand item of the comparison.
     * @return See description.
     * @throws TestlogError If 'TestNumber' is equal and nonzero but any other field differs, or if 'TestTime' is equal but 'TestFlags' or battery fields differ.
     */
    public static int compare(TestResult lhs, TestResult rhs) throws TestlogError{
        // The same nonzero number must mean the same test, so any difference in time, flags or
        // battery throws.
        if (lhs.TestNumber == rhs.TestNumber && lhs.TestNumber != 0) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                int timeCompare = Long.compare(lhs.TestTime, rhs.TestTime);
                if (timeCompare != 0){
                    throw new TestlogError();
                }
            }
            else{
                if (lhs.TestTime != rhs.TestTime){
                    throw new TestlogError();
                }
            }
            if (Integer.compare(lhs.TestFlags, rhs.TestFlags) != 0) {
                throw new TestlogError();
            }
            if (Integer.compare(lhs.TestBatteryBefore, rhs.TestBatteryBefore) != 0) {
                throw new TestlogError();
            }
            if (Integer.compare(lhs.TestBatteryAfter, rhs.TestBatteryAfter) != 0) {
                throw new TestlogError();
            }
            return 0;
        }
        else{
            // Different or zero numbers are ordered by time, and numbers never break a tie.
            // Example: (1, t=50) against (2, t=50) with equal flags and battery returns 0.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                int timeCompare = Long.compare(lhs.TestTime, rhs.TestTime);
                if (timeCompare != 0) {
                    return timeCompare;
                }
                if (Integer.compare(lhs.TestFlags, rhs.TestFlags) != 0) {
                    throw new TestlogError();
                }
                if (Integer.compare(lhs.TestBatteryBefore, rhs.TestBatteryBefore) != 0) {
                    throw new TestlogError();
                }
                if (Integer.compare(lhs.TestBatteryAfter, rhs.TestBatteryAfter) != 0) {
                    throw new TestlogError();
                }
                return 0;
            }
            else{
                if (lhs.TestTime > rhs.TestTime){
                    return 1;
                }
                else if (lhs.TestTime < rhs.TestTime){
                    return -1;
                }
                else{
                    if (lhs.TestFlags != rhs.TestFlags){
                        throw new TestlogError();
                    }
                    if (lhs.TestBatteryBefore != rhs.TestBatteryBefore){
                        throw new TestlogError();
                    }
                    if (lhs.TestBatteryAfter != rhs.TestBatteryAfter){
                        throw new TestlogError();
                    }
                    return 0;
                }
            }
        }
    }

    /**
     * Returns a JSON representation of this Testresult.
     * @return ASCII string of a JSON object corresponding to this test result.
     */
    public String toJson(){
        JSONObject jo = new JSONObject();
        try{
            jo.put(JSON_KEY_TESTRESULT_NUMBER, TestNumber);
            jo.put(JSON_KEY_TESTRESULT_FLAGS, TestFlags);
            jo.put(JSON_KEY_TESTRESULT_TIME, TestTime);
            jo.put(JSON_KEY_TESTRESULT_BEFORE, TestBatteryBefore);
            jo.put(JSON_KEY_TESTRESULT_AFTER, TestBatteryAfter);
            jo.put(JSON_KEY_TESTRESULT_NEW, TestNew);
            jo.put(JSON_KEY_TESTRESULT_UPLOADED, TestUploaded);
            jo.put(JSON_KEY_TESTRESULT_LONG, TestLong);
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
        return jo.toString();
    }

    /**
     * Creates a TestResult corrsponding to an ASCII string representing a JSON object
     * @param jsonString String representing a JSON object.
     * @return TestResult object corresponding to the parameter string.
     * @throws JSONException
     */
    public static TestResult fromJson(String jsonString) throws JSONException{
        // Starts zero-initialized; every field is then overwritten from the JSON.
        TestResult tr = new TestResult();
        try {
            JSONObject jo = new JSONObject(jsonString);
            // All eight keys are required. A missing one throws, and TestLong is taken from its
            // key, not derived from the flags.
            tr.TestNumber = jo.getInt(JSON_KEY_TESTRESULT_NUMBER);
            tr.TestFlags = jo.getInt(JSON_KEY_TESTRESULT_FLAGS);
            tr.TestTime = jo.getLong(JSON_KEY_TESTRESULT_TIME);
            tr.TestBatteryBefore = jo.getInt(JSON_KEY_TESTRESULT_BEFORE);
            tr.TestBatteryAfter = jo.getInt(JSON_KEY_TESTRESULT_AFTER);
            tr.TestNew = jo.getBoolean(JSON_KEY_TESTRESULT_NEW);
            tr.TestUploaded = jo.getBoolean(JSON_KEY_TESTRESULT_UPLOADED);
            tr.TestLong = jo.getBoolean(JSON_KEY_TESTRESULT_LONG);
        } catch (JSONException e) {
            e.printStackTrace();
            throw e;
        }
        return tr;
    }
}
