package lordetro.rpbluetoothcontrol;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Data structure for a device test log, holding the received test results and the manual entries.
 */
public class TestLog {

    /**
     * Tag and debug switch are declared here but not read by the methods of this class.
     */
    private static final String TAG = "TestLog";

    private final static boolean mDebugLog = false;

    /**
     * Time stamp for when the test log was first created.
     */
    public String TestLogCreated = "";

    /**
     * Time stamp for when the test log was last modified.
     */
    public String TestLogModifed = "";

    /**
     * Time stamp for when the latest test log entry was added, as seconds since the epoch.
     */
    public long TestLogUpdate = 0;

    /**
     * Number of entries added to the test log.
     */
    public int TestLogSize = 0;

    /**
     * List of test log entries.
     */
    public ArrayList<TestResult> TestLogData = new ArrayList<TestResult>();

    /**
     * List of manual entries.
     */
    public ArrayList<LogbookManualEntry> TestLogManuals = new ArrayList<LogbookManualEntry>();


    private static final String JSON_KEY_TESTLOG_UPDATE = "testlog_TestLogUpdate";
    private static final String JSON_KEY_TESTLOG_SIZE = "testlog_TestLogSize";
    private static final String JSON_KEY_TESTLOG_DATA = "testlog_TestLogData";
    private static final String JSON_KEY_TESTLOG_MANUALS = "testlog_TestLogManuals";
    private static final String JSON_KEY_TESTLOG_CREATED = "testlog_TestLogCreated";
    private static final String JSON_KEY_TESTLOG_MODIFIED = "testlog_TestLogModified";

    /**
     * Gets the number of the entry in the log with the highest number.
     * @return Highest test number
     */
    public int getLastEntryNumberByNumber(){
        // Starting at 0 means an empty log, or one with no positive test number, returns 0.
        int ln = 0;
        for (TestResult tr : TestLogData){
            if (tr.TestNumber > ln){
                ln = tr.TestNumber;
            }
        }
        return ln;
    }

    /**
     * Gets the number of the entry in the log with the highest date. In the case of equal latest dates, the entry
     * with the highest number is selected.
     * @return Latest entry number.
     */
    public int getLastEntryNumberByTime(){
        // An empty log gives 0, the same value getLastEntryNumberByNumber returns for an empty
        // log.
        if (TestLogData.isEmpty()) {return 0;}
        TestResult ln = TestLogData.get(0);
        // The first entry is compared with itself, which yields 0 with an equal number, so it
        // stays selected unless a later or equal-time higher-numbered entry is found. Example: (3,
        // t=100), (5, t=100), (4, t=90) gives 5.
        for (TestResult tr : TestLogData){
            int comp = TestResult.compareTime(tr, ln);
            // Relies on compareTime returning exactly 1 for "later", which both of its branches
            // do.
            if (comp == 1){
                ln = tr;
            }
            else if (comp == 0 && tr.TestNumber > ln.TestNumber){
                ln = tr;
            }
        }
        return ln.TestNumber;
    }

    /**
     * Removes all entries in the testlog. Also sets the TestLogUpdate timestamp to current time.
     */
    public void clear(){
        TestLogData.clear();
        // Seconds since the epoch: 1700000000123 ms / 1000 gives 1700000000. Manual entries and
        // the created/modified stamps are left untouched.
        TestLogUpdate = System.currentTimeMillis() / (1000);
        TestLogSize = 0;
    }

    /**
     * Adds the result to the log, and sets the TestLogUpdate timestamp to current time. The result
     * is only added if {@link lordetro.rpbluetoothcontrol.TestLog#checkIfValid(TestResult)}
     * returns true (see) for more details.
     * @param testResult the testResult to add to the log.
     * @throws TestlogError
     */
    public void addEntry(TestResult testResult) throws TestlogError{
        // A duplicate makes checkIfValid return false and is dropped silently. A zero number or a
        // conflicting entry throws before anything is added or counted.
        if (checkIfValid(testResult)) {
            TestLogData.add(testResult);
            TestLogUpdate = System.currentTimeMillis() / (1000);
            // TestLogSize counts additions since the last clear. fromJson restores it from the
            // stored value rather than from the list length.
            TestLogSize++;
        }
    }

    /**
     * Adds the manual entry to the log. No verification is performed.
     * @param manualEntry The manual entry to add.
     */
    public void addManualEntry(LogbookManualEntry manualEntry){
        TestLogManuals.add(manualEntry);
    }

    /**
     * Checks whether the result may be entered into the log, i.e. whether the log holds no entry
     * that compares equal to it.
     * @param result The result to check for consistency. A result is considered consistent if:
     *               <li>It has a non-zero 'TestNumber'</li>
     *               <li>There is no item in the log comparing equal to it</li>
     * @return True if result is considered consistent, false otherwise.
     * @throws TestlogError If the result has a zero 'TestNumber' or conflicts with an entry in the log.
     */
    public boolean checkIfValid(TestResult result) throws TestlogError{
        // A zero number is an error rather than a duplicate. compareDisregardTime never treats two
        // zero numbers as equal.
        if (result.TestNumber == 0){
            throw new TestlogError();
        }
        // Bit 6 has value 0x40, e.g. flags 0x40 gives (0x40 >> 6) & 1 = 1.
        boolean ignoreTime = (((result.TestFlags >> 6) & 1) == 1);  //If either time flag is set, compare by number only.
        for (TestResult tr : TestLogData){
            if (ignoreTime || ((tr.TestFlags >> 6) & 1) == 1){
                // Only the same nonzero number with equal flags and battery values returns 0. The
                // same number with any differing field throws, which aborts addEntry.
                if (TestResult.compareDisregardTime(result, tr) == 0){
                    return false;
                }
            }
            else if (TestResult.compare(result,tr) == 0){
                return false;
            }
        }
        return true;
    }

    /**
     * Returns a TestLog instance with the values given by {@code jsonString}. Does not carry out
     * any consistency checks. Manual entries that are not automatic and carry no content are skipped.
     * @param jsonString String representing JSON object with fields according to TestLog instance.
     * @return TestLog instance according to parameters in the input string.
     * @throws JSONException
     */
    public static TestLog fromJson(String jsonString) throws JSONException{
        TestLog tl = new TestLog();
        try {
            JSONObject jo = new JSONObject(jsonString);
            // Every key is required. A missing key throws JSONException, which is rethrown after
            // printing, so no partial log is returned.
            tl.TestLogUpdate = jo.getLong(JSON_KEY_TESTLOG_UPDATE);
            // Restored as stored, not recomputed from the data array.
            tl.TestLogSize = jo.getInt(JSON_KEY_TESTLOG_SIZE);
            JSONArray tlarray = jo.getJSONArray(JSON_KEY_TESTLOG_DATA);
            for (int i = 0; i < tlarray.length(); i++) {
                // Each array element is a JSON string, matching toJson, which puts each entry's
                // toJson() string.
                tl.TestLogData.add(TestResult.fromJson(tlarray.getString(i)));
            }
            tlarray = jo.getJSONArray(JSON_KEY_TESTLOG_MANUALS);
            for (int i = 0; i < tlarray.length(); i++) {
                LogbookManualEntry entry = LogbookManualEntry.fromJson(tlarray.getString(i));
                // A non-automatic entry with empty message, notice text and images is dropped on
                // load. Any other entry is added as a fresh parse of the same string.
                if (!entry.LMEAutomatic && entry.LMEMessage.isEmpty() && entry.LMENoticeText.isEmpty() && entry.LMEImages.isEmpty()){
                    continue;
                }
                tl.TestLogManuals.add(LogbookManualEntry.fromJson(tlarray.getString(i)));
            }
            tl.TestLogCreated = jo.getString(JSON_KEY_TESTLOG_CREATED);
            tl.TestLogModifed = jo.getString(JSON_KEY_TESTLOG_MODIFIED);
        } catch (JSONException e) {
            e.printStackTrace();
            throw e;
        }
        return tl;

    }

    /**
     * Returns a string representing a JSON object corresponding to this test log.
     * @return String representing this Testlog as a JSON object.
     */
    public String toJson(){
        JSONObject toReturn = new JSONObject();
        JSONArray data = new JSONArray();
        JSONArray manuals = new JSONArray();
        for (TestResult tr : TestLogData){
            // Elements are nested JSON strings rather than objects; fromJson reads them back with
            // getString.
            data.put(tr.toJson());
        }
        for (LogbookManualEntry entry : TestLogManuals){
            manuals.put(entry.toJson());
        }
        try {
            toReturn.put(JSON_KEY_TESTLOG_UPDATE, TestLogUpdate);
            toReturn.put(JSON_KEY_TESTLOG_SIZE, TestLogSize);
            toReturn.put(JSON_KEY_TESTLOG_DATA, data);
            toReturn.put(JSON_KEY_TESTLOG_MANUALS, manuals);
            toReturn.put(JSON_KEY_TESTLOG_CREATED, TestLogCreated);
            toReturn.put(JSON_KEY_TESTLOG_MODIFIED, TestLogModifed);
        } catch (JSONException e) {
            e.printStackTrace();
            // On failure the whole log serializes to null, so callers must handle a null result.
            return null;
        }
        return toReturn.toString();
    }

    /**
     * Creates an array of {@link lordetro.rpbluetoothcontrol.LogbookEntry} from the results and manual
     * entries in this test log.
     * @param localTargetAddress The value passed on to each created entry along with the result.
     * @return Array of entries with the given value and each result/entry in this log.
     */
    public ArrayList<LogbookEntry> createEntries(String localTargetAddress){
        ArrayList<LogbookEntry> results = new ArrayList<>();
        // Results come first, then manual entries, each in list order, with no sorting.
        for (TestResult tr : TestLogData){
            results.add(new LogbookEntry(localTargetAddress, tr));
        }
        for (LogbookManualEntry entry : TestLogManuals){
            results.add(new LogbookEntry(localTargetAddress, entry));
        }
        return results;
    }
}
