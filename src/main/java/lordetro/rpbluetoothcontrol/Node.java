/*
 * Keeps the full local record for one node of the control network: its identity, requested and
 * reported light and dimming state, test settings, the server id and row version for each value,
 * its error maps, status flags, tickets and folders. Instances come from one of the three
 * constructors or from fromJson, are written back with toJson, and are merged with a freshly
 * fetched copy by syncNode. That merge compares against the NodeBackup snapshot that makeBackup
 * takes at its end. putError turns reported error codes into StatusFlag and CloudTicket records
 * and returns the CloudEvents to publish, while reputStatusFlag and reputTicket rebuild records
 * the server already holds. All state sits in public fields, and the class does no synchronization
 * of its own.
 */
package lordetro.rpbluetoothcontrol;

import android.app.Activity;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Random;
import java.util.TimeZone;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fields fall into groups: identity, requested values and their "Real" (reported) twins, one
 * server Id plus one RowVersion per synchronised value, locally generated Planned ids, and
 * bookkeeping flags that drive the state getters. Most fields are written by toJson and read back
 * by fromJson. The counters, NodeLightReceived, NodeAutonomieChecking, NodeEmergencyChecked,
 * NodeLuminaireInitialised, the test-running flags and NodeAutonomieTarget are not written, so
 * every load resets them to their declared values.
 */
public class Node {
    /**
     * Serialized under the node_NodeID key. The (int, int, String) constructor fills it from its
     * first argument, and in syncNode it is one of the fields merged against the backup.
     */
    public int NodeNetworkAddress = 0;
    /**
     * Filled from the second argument of the (int, int, String) constructor and stored under
     * node_NodeUUIDHash.
     */
    public int NodeUUIDHash = 0;

    /**
     * Held in seconds: the (int, int, String) constructor sets it to System.currentTimeMillis() /
     * 1000. For example, 1,700,000,000,123 ms becomes 1,700,000,000.
     */
    public long NodeLastTime = 0;
    /**
     * Persisted under the node_NodeStatusTime key rather than a key named after the field, so both
     * toJson and fromJson must keep using JSON_KEY_NODE_STATUS_TIME for it.
     */
    public long NodeLastStatus = 0;
    public long NodeLastFunctionTest = 0;
    public long NodeLastCapacityTest = 0;
    /**
     * Replaced by a fresh TestResult in every constructor. The copy constructor and makeBackup
     * assign the same object reference rather than a copy, so a change made through one node shows
     * in the other.
     */
    public TestResult NodeLastTest = new TestResult();
    /**
     * addManualEntry delegates to this log. putError writes an automatic communication-failure
     * entry into it when error code 1 first appears.
     */
    public TestLog NodeTestLog = new TestLog();
    public String NodeCustomName = "";
    public String NodeAddress = "";
    public boolean NodeDisplayName = false;
    public boolean NodeLight = false;
    /**
     * Starts true, is reset by every constructor and is not part of the JSON, so a loaded node
     * always has it set to true.
     */
    public boolean NodeLightReceived = true;
    public boolean NodeLightReal = false;
    /**
     * These counters and the other Node...Counter fields below are reset to zero by every
     * constructor and are never serialized. Any value counted before a save and reload is
     * therefore lost.
     */
    public int NodeLightCounter = 0;
    public int NodeConfigCounter = 0;
    public int NodeTemperatureCounter = 0;
    public int NodeAutonomieCounter = 0;
    public int NodeEmergencyCounter = 0;
    public int NodeGeneric1Counter = 0;
    public int NodeGeneric2Counter = 0;
    public int NodeGeneric3Counter = 0;
    public int NodeGeneric4Counter = 0;
    public int NodeGeneric5Counter = 0;
    public int NodeGeneric6Counter = 0;
    public int NodeGeneric7Counter = 0;
    public int NodeGeneric8Counter = 0;
    public int NodeGeneric9Counter = 0;
    public int NodeReqExtraCounter = 0;
    public int NodeShortCounter = 0;
    public int NodeLongCounter = 0;
    public int NodeStateCounter = 0;
    /**
     * Snapshot used by syncNode: a local field counts as unedited when it still equals the backup
     * value. It stays null after the constructors and is set by makeBackup, by syncNode (which
     * ends with makeBackup) and by fromJson. toJson and the non-uploaded branch of syncNode
     * dereference it.
     */
    public Node NodeBackup;
    /**
     * Tickets that putError or reputTicket create get CTId equal to the list size at creation, so
     * ids follow insertion order from 0 for as long as nothing is removed.
     */
    public ArrayList<CloudTicket> NodeTickets = new ArrayList<CloudTicket>();
    /**
     * Flags that putError or reputStatusFlag add get SFId equal to the list size at the moment of
     * adding. putError closes a flag by clearing SFActive instead of removing it, so the list only
     * grows here.
     */
    public ArrayList<StatusFlag> NodeFlags = new ArrayList<StatusFlag>();
    /**
     * Maps error codes to whether the error is currently present. The constructors and fromJson
     * seed keys 1 to 10 with false. toJson and putError unbox get(code) results, so a key that is
     * missing from this map would throw.
     */
    public LinkedHashMap<Integer, Boolean> NodeErrorsKnown = new LinkedHashMap<Integer, Boolean>();
    /**
     * Same key layout as NodeErrorsKnown. Only toJson and fromJson touch it in this class, and
     * putError never updates it.
     */
    public LinkedHashMap<Integer, Boolean> NodeErrorsSaved = new LinkedHashMap<Integer, Boolean>();
    public String NodeModified = "";
    public String NodeCreated = "";
    public String NodeLastSeen = "";
    public String NodeDatabaseID = "";
    public String NodeGroupNodesID = "";
    public String NodeConfigID = "";
    public String NodeConfigRowVersion = "";
    public boolean NodeConfigUploaded = false;
    /**
     * Read by syncNode: whenever this is false, syncNode forces NodeConfigUploaded to true after
     * merging, whatever the incoming node says.
     */
    public boolean NodeConfigNew = true;
    public boolean NodeUploaded = false;
    /**
     * Only getState reads this flag, and only when NodeUploaded is true; then it decides between
     * "Modified" and "Unchanged".
     */
    public boolean NodeUpdated = true;
    public boolean NodeNew = false;
    public boolean NodeLastError = false;
    public boolean NodeToDelete = false;
    public boolean NodeToRemove = false;
    public boolean NodeTemporary = false;
    public boolean NodeDisassociationTimeKnown = false;
    public long NodeDisassociationTime = 0;
    public String NodeRowVersion = "";
    public String NodeSoftwareVersion = "";
    public String NodeHardwareVersion = "";
    public String NodeSerialNumber = "";
    public String NodeLuminaireSoftwareVersion = "";
    public String NodeLuminaireHardwareVersion = "2.0";
    public int NodeProductType = 0;
    public boolean NodeStatusNew = false;

    /**
     * syncNode replaces the whole list with the incoming node's folders on every call. The copy
     * constructor builds a new list that holds the same Folder objects.
     */
    public ArrayList<Folder> NodeFolders = new ArrayList<Folder>();
    /**
     * The requested and reported dimming levels both start at 254. fromJson keeps that default
     * only when the node_NodeDimmLevel key is absent or null.
     */
    public int NodeDimmLevel = 254;
    public boolean NodeDimmPower = false;
    public int NodeDimmCounter = 0;
    public int NodeDimmLevelReal = 254;
    public boolean NodeDimmPowerReal = false;
    public int NodeDimmLevelCounter = 0;
    public boolean NodeIntendedPower = false;
    public boolean NodeManualPower = false;

    public boolean NodeTestShortRunningReal = false;
    public boolean NodeTestLongRunningReal = false;

    /**
     * Each synchronised value carries its own row-version string, and all of them start from the
     * same default literal. syncNode overwrites these from the incoming node in both branches, so
     * they always follow the server copy. fromJson reads the dimming ones only inside their
     * presence checks.
     */
    public String NodeDimmLevelRealRowVersion = "AAAAAAAAAAA=";
    public String NodeDimmPowerRealRowVersion = "AAAAAAAAAAA=";
    public String NodePowerRealRowVersion = "AAAAAAAAAAA=";
    public String NodeShortIntervalSetRowVersion = "AAAAAAAAAAA=";
    public String NodeShortDateSetRowVersion = "AAAAAAAAAAA=";
    public String NodeLongIntervalSetRowVersion = "AAAAAAAAAAA=";
    public String NodeLongDateSetRowVersion = "AAAAAAAAAAA=";
    public String NodeShortIntervalReducedRowVersion = "AAAAAAAAAAA=";
    public String NodeLongIntervalReducedRowVersion = "AAAAAAAAAAA=";
    public String NodeAccumulatorCapacityRowVersion = "AAAAAAAAAAA=";
    public String NodeControlInputStatusRowVersion = "AAAAAAAAAAA=";
    public String NodeRunTimeRowVersion = "AAAAAAAAAAA=";
    public String NodeAutonomieRowVersion = "AAAAAAAAAAA=";
    public String NodeToRemoveRowVersion = "AAAAAAAAAAA=";
    public String NodeTemperatureRowVersion = "AAAAAAAAAAA=";
    public String NodeIntendedPowerRowVersion = "AAAAAAAAAAA=";
    public String NodeManualPowerRowVersion = "AAAAAAAAAAA=";

    /**
     * Server-side record id for each value. An empty string makes the matching get...State method
     * return "Added". syncNode copies most of them from the incoming node in both of its branches.
     */
    public String NodeDimmLevelRealId = "";
    public String NodeDimmPowerRealId = "";
    public String NodePowerRealId = "";
    public String NodeShortIntervalSetId = "";
    public String NodeShortDateSetId = "";
    public String NodeLongIntervalSetId = "";
    public String NodeLongDateSetId = "";
    public String NodeShortIntervalReducedId = "";
    public String NodeLongIntervalReducedId = "";
    public String NodeAccumulatorCapacityId = "";
    public String NodeControlInputStatusId = "";
    public String NodeRunTimeId = "";
    public String NodeAutonomieId = "";
    public String NodeTemperatureId = "";
    public String NodeIntendedPowerId = "";
    public String NodeManualPowerId = "";
    public String NodeToRemoveId = "";

    /**
     * Protected rather than public, unlike its siblings. syncNode only replaces it, its id and its
     * row version when the incoming value is non-empty, so an empty download never clears a stored
     * key.
     */
    protected String NodeNetworkKey = "";
    public String NodeNetworkKeyRowVersion = "AAAAAAAAAAA=";
    public String NodeNetworkKeyID = "";

    /**
     * Interval and date values together with their Set/Reduced flags. syncNode merges only the
     * boolean flags; the numeric interval and date values are never taken from the incoming node.
     */
    public int NodeShortInterval = 0;
    public int NodeLongInterval = 0;
    public long NodeShortDate = 0;
    public long NodeLongDate = 0;
    public boolean NodeShortIntervalSet = false;
    public boolean NodeLongIntervalSet = false;
    public boolean NodeShortDateSet = false;
    public boolean NodeLongDateSet = false;
    public boolean NodeShortIntervalReduced = false;
    public boolean NodeLongIntervalReduced = false;

    public boolean NodeLActive = false;
    public int NodeTemperature = 0;
    public long NodeRunTime = 0;
    public int NodeLastEmergency = 0;
    public int NodeLastRecovery = 0;
    public int NodeAutonomieReal = 0;
    public boolean NodeReducedCapacityReal = false;
    public boolean NodeAutonomieChecked = false;
    public boolean NodeAutonomieChecking = false;
    public boolean NodeEmergencyChecked = false;
    public boolean NodeControlInputStatus = false;

    /**
     * Restored by fromJson only when the node_NodeInitReceived key is present, together with
     * NodeInitReceived and NodeAutonomieChecked.
     */
    public long NodeProductionNumber = 0;
    public String NodeClientNumber = "";
    public String NodeArticleNumber = "";

    public boolean NodeInitReceived = false;

    public boolean NodeTypeKM = false;
    public boolean NodeTypeKMB = false;
    public boolean NodeTypeIL = false;
    public boolean NodeLuminaireInitialised = false;

    /**
     * Requested and reported automatic-test switches, all true by default. fromJson sets all six
     * back to true before reading them, so data without these keys loads them as enabled.
     */
    public boolean NodeAutoSelfEnabledReal = true;
    public boolean NodeAutoShortEnabledReal = true;
    public boolean NodeAutoLongEnabledReal = true;
    public boolean NodeAutoSelfEnabled = true;
    public boolean NodeAutoShortEnabled = true;
    public boolean NodeAutoLongEnabled = true;
    public boolean NodeDebugLongTestBoostChargeError = false;

    /**
     * Constructors set this to 12. It is not written by toJson, so every reload brings it back to
     * that value.
     */
    public int NodeAutonomieTarget = 12;

    /**
     * Zero means no communication failure is recorded. putError stores System.currentTimeMillis()
     * here (milliseconds, unlike NodeLastTime) on a rising code-1 error and resets it to zero when
     * code 1 clears.
     */
    public long NodeCommunicationFailure = 0;

    /**
     * Locally generated ids in the same 8-4-4-4-12 hex form that createRandomId builds. Only the
     * (int, int, String) constructor and the two reshuffle methods fill them, and they are
     * persisted as a group.
     */
    public String PlannedNodeDatabaseID = "";
    public String PlannedNodePowerRealId = "";
    public String PlannedNodeDimmPowerRealId = "";
    public String PlannedNodeDimmLevelRealId = "";
    public String PlannedNodeShortIntervalSetId = "";
    public String PlannedNodeShortIntervalReducedId = "";
    public String PlannedNodeShortDateSetId = "";
    public String PlannedNodeLongIntervalSetId = "";
    public String PlannedNodeLongIntervalReducedId = "";
    public String PlannedNodeLongDateSetId = "";
    public String PlannedNodeTemperatureId = "";
    public String PlannedNodeRunTimeId = "";
    public String PlannedNodeAutonomieId = "";
    public String PlannedNodeControlInputStatusId = "";
    public String PlannedNodeAccumulatorCapacityId = "";
    public String PlannedNodeToRemoveId = "";
    public String PlannedNodeIntendedPowerId = "";
    public String PlannedNodeManualPowerId = "";
    public String PlannedNodeNetworkKeyID = "";
    public String PlannedNodeConfigID = "";

    /**
     * Key names inside the stored JSON. fromJson mostly uses throwing getters, so renaming any key
     * that is read without an isNull check makes strings saved earlier fail to load with a
     * JSONException.
     */
    private static final String JSON_KEY_NODE_ID = "node_NodeID";
    private static final String JSON_KEY_NODE_ADDRESS = "node_NodeAddress";
    private static final String JSON_KEY_NODE_UUID_HASH = "node_NodeUUIDHash";
    private static final String JSON_KEY_NODE_LAST = "node_NodeLastTest";
    private static final String JSON_KEY_NODE_LOG = "node_NodeTestLog";
    private static final String JSON_KEY_NODE_TIME = "node_NodeLastTime";
    private static final String JSON_KEY_NODE_NAME = "node_NodeCustomName";
    private static final String JSON_KEY_NODE_DISPLAY = "node_NodeDisplayName";
    private static final String JSON_KEY_NODE_LIGHT = "node_NodeLight";
    private static final String JSON_KEY_NODE_LIGHT_REAL = "node_NodeLightReal";
    private static final String JSON_KEY_NODE_NEW = "node_NodeNew";
    private static final String JSON_KEY_NODE_CONFIG_NEW = "node_NodeConfigNew";
    private static final String JSON_KEY_NODE_ERRORS = "node_NodeErrorsKnown";
    private static final String JSON_KEY_NODE_ERRORS_SAVED = "node_NodeErrorsSaved";
    private static final String JSON_KEY_NODE_UPLOADED = "node_NodeUploaded";
    private static final String JSON_KEY_NODE_CONFIG_UPLOADED = "node_NodeConfigUploaded";
    /**
     * DID carries NodeDatabaseID and NID carries NodeGroupNodesID; recheck treats an empty value
     * in either one as a sign the node is not fully registered.
     */
    private static final String JSON_KEY_NODE_DID = "node_NodeDID";
    private static final String JSON_KEY_NODE_NID = "node_NodeNID";
    private static final String JSON_KEY_NODE_CREATED = "node_NodeCreated";
    private static final String JSON_KEY_NODE_MODIFIED = "node_NodeModified";
    private static final String JSON_KEY_NODE_ROW_VERSION = "node_NodeRowVersion";
    private static final String JSON_KEY_NODE_SOFTWARE_VERSION = "node_NodeSoftwareVersion";
    private static final String JSON_KEY_NODE_HARDWARE_VERSION = "node_NodeHardwareVersion";
    private static final String JSON_KEY_NODE_LUMINAIRE_SOFTWARE_VERSION = "node_NodeLuminaireSoftwareVersion";
    private static final String JSON_KEY_NODE_LUMINAIRE_HARDWARE_VERSION = "node_NodeLuminaireHardwareVersion";
    private static final String JSON_KEY_NODE_SERIAL_NUMBER = "node_NodeSerialNumber";
    private static final String JSON_KEY_NODE_PRODUCT_TYPE = "node_NodeProductType";
    private static final String JSON_KEY_NODE_LAST_SEEN = "node_NodeLastSeen";
    private static final String JSON_KEY_NODE_CONFIG_ID = "node_NodeConfigID";
    private static final String JSON_KEY_NODE_CONFIG_ROW_VERSION = "node_NodeConfigRowVersion";
    private static final String JSON_KEY_NODE_TO_DELETE= "node_NodeToDelete";
    private static final String JSON_KEY_NODE_TO_REMOVE= "node_NodeToRemove";
    private static final String JSON_KEY_NODE_UPDATED= "node_NodeUpdated";
    private static final String JSON_KEY_NODE_FLAGS = "node_NodeFlags";
    private static final String JSON_KEY_NODE_TICKET = "node_NodeTickets";
    private static final String JSON_KEY_NODE_FOLDERS = "node_NodeFolders";
    private static final String JSON_KEY_NODE_BACKUP= "node_NodeBackup";
    private static final String JSON_KEY_NODE_SHORT_INTERVAL = "node_NodeShortInterval";
    private static final String JSON_KEY_NODE_LONG_INTERVAL = "node_NodeLongInterval";
    private static final String JSON_KEY_NODE_SHORT_DATE = "node_NodeShortDate";
    private static final String JSON_KEY_NODE_LONG_DATE = "node_NodeLongDate";
    private static final String JSON_KEY_NODE_SHORT_INTERVAL_SET = "node_NodeShortIntervalSet";
    private static final String JSON_KEY_NODE_LONG_INTERVAL_SET = "node_NodeLongIntervalSet";
    private static final String JSON_KEY_NODE_SHORT_DATE_SET = "node_NodeShortDateSet";
    private static final String JSON_KEY_NODE_LONG_DATE_SET = "node_NodeLongDateSet";
    private static final String JSON_KEY_NODE_SHORT_INTERVAL_REDUCED = "node_NodeShortIntervalReduced";
    private static final String JSON_KEY_NODE_LONG_INTERVAL_REDUCED = "node_NodeLongIntervalReduced";
    private static final String JSON_KEY_NODE_KM = "node_NodeTypeKM";
    private static final String JSON_KEY_NODE_KMB = "node_NodeTypeKMB";
    private static final String JSON_KEY_NODE_IL = "node_NodeTypeIL";
    private static final String JSON_KEY_NODE_INIT_RECEIVED = "node_NodeInitReceived";
    private static final String JSON_KEY_NODE_PRODUCTION_NUMBER = "node_NodeProductionNumber";
    private static final String JSON_KEY_NODE_CLIENT_NUMBER = "node_NodeClientNumber";
    private static final String JSON_KEY_NODE_ARTICLE_NUMBER = "node_NodeArticleNumber";
    private static final String JSON_KEY_NODE_LAST_FUNCTION_TEST = "node_NodeLastFunctionTest";
    private static final String JSON_KEY_NODE_LAST_CAPACITY_TEST = "node_NodeLastCapacityTest";
    private static final String JSON_KEY_NODE_LACTIVE = "node_NodeLActive";
    private static final String JSON_KEY_NODE_DIMM_POWER = "node_NodeDimmPower";
    private static final String JSON_KEY_NODE_DIMM_LEVEL = "node_NodeDimmLevel";
    private static final String JSON_KEY_NODE_DIMM_POWER_REAL = "node_NodeDimmPowerReal";
    private static final String JSON_KEY_NODE_DIMM_LEVEL_REAL = "node_NodeDimmLevelReal";
    private static final String JSON_KEY_NODE_DIMM_POWER_RV = "node_NodeDimmPowerRV";
    private static final String JSON_KEY_NODE_DIMM_LEVEL_RV = "node_NodeDimmLevelRV";
    private static final String JSON_KEY_NODE_DIMM_POWER_ID = "node_NodeDimmPowerID";
    private static final String JSON_KEY_NODE_DIMM_LEVEL_ID = "node_NodeDimmLevelID";
    private static final String JSON_KEY_NODE_POWER_RV = "node_NodePowerRV";
    private static final String JSON_KEY_NODE_POWER_ID = "node_NodePowerID";
    private static final String JSON_KEY_NODE_SHORT_INTERVAL_SET_RV = "node_NodeShortIntervalSetRV";
    private static final String JSON_KEY_NODE_SHORT_DATE_SET_RV = "node_NodeShortDateSetRV";
    private static final String JSON_KEY_NODE_LONG_INTERVAL_SET_RV = "node_NodeLongIntervalSetRV";
    private static final String JSON_KEY_NODE_LONG_DATE_SET_RV = "node_NodeLongDateSetRV";
    private static final String JSON_KEY_NODE_SHORT_INTERVAL_SET_ID = "node_NodeShortIntervalSetID";
    private static final String JSON_KEY_NODE_SHORT_DATE_SET_ID = "node_NodeShortDateSetID";
    private static final String JSON_KEY_NODE_LONG_INTERVAL_SET_ID = "node_NodeLongIntervalSetID";
    private static final String JSON_KEY_NODE_LONG_DATE_SET_ID = "node_NodeLongDateSetID";
    private static final String JSON_KEY_NODE_STATUS_NEW = "node_NodeStatusNew";
    /**
     * The status time key stores NodeLastStatus, and NodeStatusNew sits next to it under the key
     * above.
     */
    private static final String JSON_KEY_NODE_STATUS_TIME = "node_NodeStatusTime";
    private static final String JSON_KEY_NODE_LAST_ERROR = "node_NodeLastError";
    private static final String JSON_KEY_NODE_SHORT_INTERVAL_REDUCED_RV = "node_NodeShortIntervalReducedRowVersion";
    private static final String JSON_KEY_NODE_LONG_INTERVAL_REDUCED_RV = "node_NodeLongIntervalReducedRowVersion";
    private static final String JSON_KEY_NODE_SHORT_INTERVAL_REDUCED_ID = "node_NodeShortIntervalReducedId";
    private static final String JSON_KEY_NODE_LONG_INTERVAL_REDUCED_ID = "node_NodeLongIntervalReducedId";
    private static final String JSON_KEY_NODE_TEMPORARY = "node_NodeTemporary";
    private static final String JSON_KEY_NODE_DISASSOCIATION_TIME_KNOWN = "node_NodeDisassociationTimeKnown";
    private static final String JSON_KEY_NODE_DISASSOCIATION_TIME = "node_NodeDisassociationTime";
    private static final String JSON_KEY_NODE_ACCUMULATOR_CAPACITY_ID = "node_NodeAccumulatorCapacityId";
    private static final String JSON_KEY_NODE_CONTROL_INPUT_STATUS = "node_NodeControlInputStatus";
    private static final String JSON_KEY_NODE_CONTROL_INPUT_STATUS_ID = "node_NodeControlInputStatusId";
    private static final String JSON_KEY_NODE_RUN_TIME_ID = "node_NodeRunTimeId";
    private static final String JSON_KEY_NODE_AUTONOMIE_ID = "node_NodeAutonomieId";
    private static final String JSON_KEY_NODE_TEMPERATURE_ID = "node_NodeTemperatureId";
    private static final String JSON_KEY_NODE_ACCUMULATOR_CAPACITY_ROW_VERSION = "node_NodeAccumulatorCapacityRowVersion";
    private static final String JSON_KEY_NODE_CONTROL_INPUT_STATUS_ROW_VERSION = "node_NodeControlInputStatusRowVersion";
    private static final String JSON_KEY_NODE_RUN_TIME_ROW_VERSION = "node_NodeRunTimeRowVersion";
    private static final String JSON_KEY_NODE_AUTONOMIE_ROW_VERSION = "node_NodeAutonomieRowVersion";
    private static final String JSON_KEY_NODE_TEMPERATURE_ROW_VERSION = "node_NodeTemperatureRowVersion";
    private static final String JSON_KEY_NODE_TEMPERATURE = "node_NodeTemperature";
    /**
     * This key stores NodeRunTime itself, while the keys with RunTime in their names further up
     * hold its server id and row version.
     */
    private static final String JSON_KEY_NODE_RUNTIME = "node_NodeRuntime";
    private static final String JSON_KEY_NODE_LAST_EMERGENCY = "node_NodeLastEmergency";
    private static final String JSON_KEY_NODE_LAST_RECOVERY = "node_NodeLastRecovery";
    private static final String JSON_KEY_NODE_AUTONOMIE_REAL = "node_NodeAutonomieReal";
    private static final String JSON_KEY_NODE_REDUCED_CAPACITY_REAL = "node_NodeReducedCapacityReal";
    private static final String JSON_KEY_NODE_AUTONOMIE_CHECKED = "node_NodeAutonomieChecked";
    private static final String JSON_KEY_NODE_INTENDED_POWER = "node_NodeIntendedPower";
    private static final String JSON_KEY_NODE_INTENDED_POWER_ROW_VERSION = "node_NodeIntendedPowerRowVersion";
    private static final String JSON_KEY_NODE_INTENDED_POWER_ID = "node_NodeIntendedPowerId";
    private static final String JSON_KEY_NODE_NETWORK_KEY = "node_NodeNetworkKey";
    private static final String JSON_KEY_NODE_NETWORK_KEY_ID = "node_NodeNetworkKeyId";
    private static final String JSON_KEY_NODE_NETWORK_KEY_RV = "node_NodeNetworkKeyRv";
    private static final String JSON_KEY_NODE_TO_REMOVE_ID = "node_NodeToRemoveId";
    private static final String JSON_KEY_NODE_TO_REMOVE_RV = "node_NodeToRemoveRv";
    /**
     * The three manual-power keys spell "PowerManual" while the fields say ManualPower. Only these
     * constants link the two, and fromJson checks the value key with isNull to handle data saved
     * without it.
     */
    private static final String JSON_KEY_NODE_MANUAL_POWER_ROW_VERSION= "node_NodePowerManualRowVersion";
    private static final String JSON_KEY_NODE_MANUAL_POWER_ID = "node_NodePowerManualId";
    private static final String JSON_KEY_NODE_MANUAL_POWER = "node_NodePowerManual";
    private static final String JSON_KEY_NODE_AUTO_SELF_ENABLED_REAL = "node_NodeAutoSelfEnabledReal";
    private static final String JSON_KEY_NODE_AUTO_SHORT_ENABLED_REAL = "node_NodeAutoShortEnabledReal";
    private static final String JSON_KEY_NODE_AUTO_LONG_ENABLED_REAL = "node_NodeAutoLongEnabledReal";
    private static final String JSON_KEY_NODE_AUTO_SELF_ENABLED = "node_NodeAutoSelfEnabled";
    private static final String JSON_KEY_NODE_AUTO_SHORT_ENABLED = "node_NodeAutoShortEnabled";
    private static final String JSON_KEY_NODE_AUTO_LONG_ENABLED = "node_NodeAutoLongEnabled";
    private static final String JSON_KEY_NODE_COMM_FAILURE = "node_NodeCommunicationFailure";
    private static final String JSON_KEY_NODE_PLANNED_POWER_REAL_ID = "node_PlannedNodePowerRealId";
    private static final String JSON_KEY_NODE_PLANNED_DIMM_POWER_REAL_ID = "node_PlannedNodeDimmPowerRealId";
    private static final String JSON_KEY_NODE_PLANNED_DIMM_LEVEL_ID = "node_PlannedNodeDimmLevelRealId";
    private static final String JSON_KEY_NODE_PLANNED_SHORT_INTERVAL_SET_ID = "node_PlannedNodeShortIntervalSetId";
    private static final String JSON_KEY_NODE_PLANNED_SHORT_INTERVAL_REDUCED_ID = "node_PlannedNodeShortIntervalReducedId";
    private static final String JSON_KEY_NODE_PLANNED_SHORT_DATE_SET_ID = "node_PlannedNodeShortDateSetId";
    private static final String JSON_KEY_NODE_PLANNED_LONG_INTERVAL_SET_ID = "node_PlannedNodeLongIntervalSetId";
    private static final String JSON_KEY_NODE_PLANNED_LONG_INTERVAL_REDUCED_ID = "node_PlannedNodeLongIntervalReducedId";
    private static final String JSON_KEY_NODE_PLANNED_LONG_DATE_SET_ID = "node_PlannedNodeLongDateSetId";
    private static final String JSON_KEY_NODE_PLANNED_TEMPERATURE_ID = "node_PlannedNodeTemperatureId";
    private static final String JSON_KEY_NODE_PLANNED_RUN_TIME_ID = "node_PlannedNodeRunTimeId";
    private static final String JSON_KEY_NODE_PLANNED_AUTONOMIE_ID = "node_PlannedNodeAutonomieId";
    private static final String JSON_KEY_NODE_PLANNED_CIS_ID = "node_PlannedNodeControlInputStatusId";
    private static final String JSON_KEY_NODE_PLANNED_ACCUMULATOR_ID = "node_PlannedNodeAccumulatorCapacityId";
    private static final String JSON_KEY_NODE_PLANNED_REMOVE_ID = "node_PlannedNodeToRemoveId";
    private static final String JSON_KEY_NODE_PLANNED_INTENDED_POWER_ID = "node_PlannedNodeIntendedPowerId";
    private static final String JSON_KEY_NODE_PLANNED_MANUAL_POWER_ID = "node_PlannedNodeManualPowerId";
    private static final String JSON_KEY_NODE_PLANNED_NETWORK_KEY_ID = "node_PlannedNodeNetworkKeyID";
    private static final String JSON_KEY_NODE_PLANNED_DATABASE_ID = "node_PlannedNodeDatabaseID";
    private static final String JSON_KEY_NODE_PLANNED_NODE_CONFIG_ID = "node_PlannedNodeConfigID";

    private static final String TAG = "Node";
    private static final boolean mDebugLog = false;

    /**
     * Builds a node with default values only; it generates no planned ids and leaves NodeBackup
     * null. fromJson and makeBackup start from this constructor and then overwrite selected
     * fields. Fields not assigned here, such as NodeConfigID, keep their declared initial values.
     */
    public Node()
    {
        // A boxed false used as the value for every seeded error-map entry below.
        Boolean False = false;
        NodeNetworkAddress = 0;
        NodeUUIDHash = 0;
        NodeLastTime = 0;
        NodeLastStatus = 0;
        NodeLastTest = new TestResult();
        NodeTestLog = new TestLog();
        NodeCustomName = "";
        NodeAddress = "";
        NodeDisplayName = false;
        NodeLight = false;
        NodeLightReceived = true;
        NodeLightReal = false;
        NodeLightCounter = 0;
        NodeConfigCounter = 0;
        NodeTemperatureCounter = 0;
        NodeAutonomieCounter = 0;
        NodeEmergencyCounter = 0;
        NodeGeneric1Counter = 0;
        NodeGeneric2Counter = 0;
        NodeGeneric3Counter = 0;
        NodeGeneric4Counter = 0;
        NodeGeneric5Counter = 0;
        NodeGeneric6Counter = 0;
        NodeGeneric7Counter = 0;
        NodeGeneric8Counter = 0;
        NodeGeneric9Counter = 0;
        NodeReqExtraCounter = 0;
        NodeShortCounter = 0;
        NodeLongCounter = 0;
        NodeStateCounter = 0;
        NodeTickets = new ArrayList<CloudTicket>();
        NodeFlags = new ArrayList<StatusFlag>();
        NodeErrorsKnown = new LinkedHashMap<Integer, Boolean>();
        NodeErrorsSaved = new LinkedHashMap<Integer, Boolean>();
        NodeModified = "";
        NodeCreated = "";
        NodeLastSeen = "";
        NodeDatabaseID = "";
        NodeGroupNodesID = "";
        NodeUploaded = false;
        NodeUpdated = true;
        NodeNew = false;
        NodeLastError = false;
        NodeToDelete = false;
        NodeToRemove = false;
        NodeTemporary = false;
        NodeDisassociationTimeKnown = false;
        NodeDisassociationTime = 0;
        NodeRowVersion = "";
        NodeSoftwareVersion = "";
        NodeHardwareVersion = "";
        NodeSerialNumber = "";
        NodeLuminaireSoftwareVersion = "";
        NodeLuminaireHardwareVersion = "2.0";
        NodeProductType = 0;
        NodeStatusNew = false;
        NodeFolders = new ArrayList<Folder>();
        NodeDimmLevel = 254;
        NodeDimmPower = false;
        NodeDimmCounter = 0;
        NodeDimmLevelReal = 254;
        NodeDimmPowerReal = false;
        NodeDimmLevelCounter = 0;
        NodeIntendedPower = false;
        NodeManualPower = false;

        NodeTestShortRunningReal = false;
        NodeTestLongRunningReal = false;

        NodeDimmLevelRealRowVersion = "AAAAAAAAAAA=";
        NodeDimmPowerRealRowVersion = "AAAAAAAAAAA=";
        NodePowerRealRowVersion = "AAAAAAAAAAA=";
        NodeShortIntervalSetRowVersion = "AAAAAAAAAAA=";
        NodeShortDateSetRowVersion = "AAAAAAAAAAA=";
        NodeLongIntervalSetRowVersion = "AAAAAAAAAAA=";
        NodeLongDateSetRowVersion = "AAAAAAAAAAA=";
        NodeShortIntervalReducedRowVersion = "AAAAAAAAAAA=";
        NodeLongIntervalReducedRowVersion = "AAAAAAAAAAA=";
        NodeAccumulatorCapacityRowVersion = "AAAAAAAAAAA=";
        NodeControlInputStatusRowVersion = "AAAAAAAAAAA=";
        NodeRunTimeRowVersion = "AAAAAAAAAAA=";
        NodeAutonomieRowVersion = "AAAAAAAAAAA=";
        NodeToRemoveRowVersion = "AAAAAAAAAAA=";
        NodeTemperatureRowVersion = "AAAAAAAAAAA=";
        NodeIntendedPowerRowVersion = "AAAAAAAAAAA=";
        NodeManualPowerRowVersion = "AAAAAAAAAAA=";

        NodeDimmLevelRealId = "";
        NodeDimmPowerRealId = "";
        NodePowerRealId = "";
        NodeShortIntervalSetId = "";
        NodeShortDateSetId = "";
        NodeLongIntervalSetId = "";
        NodeLongDateSetId = "";
        NodeShortIntervalReducedId = "";
        NodeLongIntervalReducedId = "";
        NodeAccumulatorCapacityId = "";
        NodeControlInputStatusId = "";
        NodeRunTimeId = "";
        NodeAutonomieId = "";
        NodeTemperatureId = "";
        NodeIntendedPowerId = "";
        NodeManualPowerId = "";
        NodeToRemoveId = "";

        NodeNetworkKey = "";
        NodeNetworkKeyRowVersion = "AAAAAAAAAAA=";
        NodeNetworkKeyID = "";

        NodeShortInterval = 0;
        NodeLongInterval = 0;
        NodeShortDate = 0;
        NodeLongDate = 0;
        NodeShortIntervalSet = false;
        NodeLongIntervalSet = false;
        NodeShortDateSet = false;
        NodeLongDateSet = false;
        NodeShortIntervalReduced = false;
        NodeLongIntervalReduced = false;
        NodeLActive = false;
        NodeTemperature = 0;
        NodeRunTime = 0;
        NodeLastEmergency = 0;
        NodeLastRecovery = 0;
        NodeAutonomieReal = 0;
        NodeReducedCapacityReal = false;
        NodeAutonomieChecked = false;
        NodeAutonomieChecking = false;
        NodeEmergencyChecked = false;
        NodeControlInputStatus = false;
        NodeProductionNumber = 0;
        NodeClientNumber = "";
        NodeArticleNumber = "";
        NodeInitReceived = false;
        NodeTypeKM = false;
        NodeTypeKMB = false;
        NodeTypeIL = false;
        NodeLuminaireInitialised = false;

        NodeAutoSelfEnabledReal = true;
        NodeAutoShortEnabledReal = true;
        NodeAutoLongEnabledReal = true;
        NodeAutoSelfEnabled = true;
        NodeAutoShortEnabled = true;
        NodeAutoLongEnabled = true;
        NodeDebugLongTestBoostChargeError = false;

        NodeAutonomieTarget = 12;
        NodeCommunicationFailure = 0;

        PlannedNodePowerRealId = "";
        PlannedNodeDimmPowerRealId = "";
        PlannedNodeDimmLevelRealId = "";
        PlannedNodeShortIntervalSetId = "";
        PlannedNodeShortIntervalReducedId = "";
        PlannedNodeShortDateSetId = "";
        PlannedNodeLongIntervalSetId = "";
        PlannedNodeLongIntervalReducedId = "";
        PlannedNodeLongDateSetId = "";
        PlannedNodeTemperatureId = "";
        PlannedNodeRunTimeId = "";
        PlannedNodeAutonomieId = "";
        PlannedNodeControlInputStatusId = "";
        PlannedNodeAccumulatorCapacityId = "";
        PlannedNodeToRemoveId = "";
        PlannedNodeIntendedPowerId = "";
        PlannedNodeManualPowerId = "";
        PlannedNodeNetworkKeyID = "";
        PlannedNodeConfigID = "";

        // Seeds error codes 1 to 10 as absent in both maps. The unboxing get calls in toJson and
        // putError depend on these keys being present.
        NodeErrorsKnown = new LinkedHashMap<Integer, Boolean>();
        NodeErrorsSaved = new LinkedHashMap<Integer, Boolean>();
        for(int i = 0; i < 10; ++i)
            NodeErrorsKnown.put(i + 1, False);
        for (int i = 0; i < 10; ++i)
            NodeErrorsSaved.put(i + 1, False);
        NodeLastTest = new TestResult();
        NodeTestLog = new TestLog();
    }

    /**
     * Creates a newly discovered node. NID becomes NodeNetworkAddress, NAddress becomes
     * NodeUUIDHash, and NName becomes both NodeAddress and NodeCustomName. Unlike Node(), it marks
     * the node as new and generates every planned id. NodeBackup stays null, so toJson and a
     * non-uploaded syncNode need makeBackup to run first.
     */
    public Node(int NID, int NAddress, String NName) {
        Boolean False = false;
        NodeNetworkAddress = 0;
        NodeUUIDHash = 0;
        NodeLastTime = 0;
        NodeLastStatus = 0;
        NodeLastFunctionTest = 0;
        NodeLastCapacityTest = 0;
        NodeLastTest = new TestResult();
        NodeTestLog = new TestLog();
        NodeCustomName = "";
        NodeAddress = "";
        NodeDisplayName = false;
        NodeLight = false;
        NodeLightReceived = true;
        NodeLightReal = false;
        NodeLightCounter = 0;
        NodeConfigCounter = 0;
        NodeTemperatureCounter = 0;
        NodeAutonomieCounter = 0;
        NodeEmergencyCounter = 0;
        NodeGeneric1Counter = 0;
        NodeGeneric2Counter = 0;
        NodeGeneric3Counter = 0;
        NodeGeneric4Counter = 0;
        NodeGeneric5Counter = 0;
        NodeGeneric6Counter = 0;
        NodeGeneric7Counter = 0;
        NodeGeneric8Counter = 0;
        NodeGeneric9Counter = 0;
        NodeReqExtraCounter = 0;
        NodeShortCounter = 0;
        NodeLongCounter = 0;
        NodeStateCounter = 0;
        NodeTickets = new ArrayList<CloudTicket>();
        NodeFlags = new ArrayList<StatusFlag>();
        NodeErrorsKnown = new LinkedHashMap<Integer, Boolean>();
        NodeErrorsSaved = new LinkedHashMap<Integer, Boolean>();
        NodeModified = "";
        NodeCreated = "";
        NodeLastSeen = "";
        NodeDatabaseID = "";
        NodeGroupNodesID = "";
        NodeConfigID = "";
        NodeConfigRowVersion = "";
        NodeConfigUploaded = false;
        NodeConfigNew = true;
        NodeUploaded = false;
        NodeUpdated = true;
        NodeNew = false;
        NodeLastError = false;
        NodeToDelete = false;
        NodeToRemove = false;
        NodeTemporary = false;
        NodeDisassociationTimeKnown = false;
        NodeDisassociationTime = 0;
        NodeRowVersion = "";
        NodeSoftwareVersion = "";
        NodeHardwareVersion = "";
        NodeSerialNumber = "";
        NodeLuminaireSoftwareVersion = "";
        NodeLuminaireHardwareVersion = "2.0";
        NodeProductType = 0;
        NodeStatusNew = false;
        NodeFolders = new ArrayList<Folder>();
        NodeDimmLevel = 254;
        NodeDimmPower = false;
        NodeDimmCounter = 0;
        NodeDimmLevelReal = 254;
        NodeDimmPowerReal = false;
        NodeDimmLevelCounter = 0;
        NodeIntendedPower = false;
        NodeManualPower = false;
        NodeTestShortRunningReal = false;
        NodeTestLongRunningReal = false;

        NodeDimmLevelRealRowVersion = "AAAAAAAAAAA=";
        NodeDimmPowerRealRowVersion = "AAAAAAAAAAA=";
        NodePowerRealRowVersion = "AAAAAAAAAAA=";
        NodeShortIntervalSetRowVersion = "AAAAAAAAAAA=";
        NodeShortDateSetRowVersion = "AAAAAAAAAAA=";
        NodeLongIntervalSetRowVersion = "AAAAAAAAAAA=";
        NodeLongDateSetRowVersion = "AAAAAAAAAAA=";
        NodeShortIntervalReducedRowVersion = "AAAAAAAAAAA=";
        NodeLongIntervalReducedRowVersion = "AAAAAAAAAAA=";
        NodeAccumulatorCapacityRowVersion = "AAAAAAAAAAA=";
        NodeControlInputStatusRowVersion = "AAAAAAAAAAA=";
        NodeRunTimeRowVersion = "AAAAAAAAAAA=";
        NodeAutonomieRowVersion = "AAAAAAAAAAA=";
        NodeToRemoveRowVersion = "AAAAAAAAAAA=";
        NodeTemperatureRowVersion = "AAAAAAAAAAA=";
        NodeIntendedPowerRowVersion = "AAAAAAAAAAA=";
        NodeManualPowerRowVersion = "AAAAAAAAAAA=";

        NodeDimmLevelRealId = "";
        NodeDimmPowerRealId = "";
        NodePowerRealId = "";
        NodeShortIntervalSetId = "";
        NodeShortDateSetId = "";
        NodeLongIntervalSetId = "";
        NodeLongDateSetId = "";
        NodeShortIntervalReducedId = "";
        NodeLongIntervalReducedId = "";
        NodeAccumulatorCapacityId = "";
        NodeControlInputStatusId = "";
        NodeRunTimeId = "";
        NodeAutonomieId = "";
        NodeTemperatureId = "";
        NodeIntendedPowerId = "";
        NodeManualPowerId = "";
        NodeToRemoveId = "";

        NodeNetworkKey = "";
        NodeNetworkKeyRowVersion = "AAAAAAAAAAA=";
        NodeNetworkKeyID = "";

        NodeShortInterval = 0;
        NodeLongInterval = 0;
        NodeShortDate = 0;
        NodeLongDate = 0;
        NodeShortIntervalSet = false;
        NodeLongIntervalSet = false;
        NodeShortDateSet = false;
        NodeLongDateSet = false;
        NodeShortIntervalReduced = false;
        NodeLongIntervalReduced = false;
        NodeLActive = false;
        NodeTemperature = 0;
        NodeRunTime = 0;
        NodeLastEmergency = 0;
        NodeLastRecovery = 0;
        NodeAutonomieReal = 0;
        NodeReducedCapacityReal = false;
        NodeAutonomieChecked = false;
        NodeAutonomieChecking = false;
        NodeEmergencyChecked = false;
        NodeControlInputStatus = false;
        NodeProductionNumber = 0;
        NodeClientNumber = "";
        NodeArticleNumber = "";
        NodeInitReceived = false;
        NodeTypeKM = false;
        NodeTypeKMB = false;
        NodeTypeIL = false;
        NodeLuminaireInitialised = false;

        NodeAutoSelfEnabledReal = true;
        NodeAutoShortEnabledReal = true;
        NodeAutoLongEnabledReal = true;
        NodeAutoSelfEnabled = true;
        NodeAutoShortEnabled = true;
        NodeAutoLongEnabled = true;
        NodeDebugLongTestBoostChargeError = false;

        NodeAutonomieTarget = 12;
        NodeCommunicationFailure = 0;

        PlannedNodePowerRealId = "";
        PlannedNodeDimmPowerRealId = "";
        PlannedNodeDimmLevelRealId = "";
        PlannedNodeShortIntervalSetId = "";
        PlannedNodeShortIntervalReducedId = "";
        PlannedNodeShortDateSetId = "";
        PlannedNodeLongIntervalSetId = "";
        PlannedNodeLongIntervalReducedId = "";
        PlannedNodeLongDateSetId = "";
        PlannedNodeTemperatureId = "";
        PlannedNodeRunTimeId = "";
        PlannedNodeAutonomieId = "";
        PlannedNodeControlInputStatusId = "";
        PlannedNodeAccumulatorCapacityId = "";
        PlannedNodeToRemoveId = "";
        PlannedNodeIntendedPowerId = "";
        PlannedNodeManualPowerId = "";
        PlannedNodeNetworkKeyID = "";
        PlannedNodeConfigID = "";

        // These assignments come after the default block, so they override the reset values above.
        NodeNetworkAddress = NID;
        NodeUUIDHash = NAddress;
        // Stored in whole seconds. The integer division drops the milliseconds, so 1,234 ms after
        // a second boundary rounds down to that second.
        NodeLastTime = System.currentTimeMillis() / 1000;
        NodeLastTest = new TestResult();
        NodeTestLog = new TestLog();
        NodeAddress = NName;
        NodeCustomName = NName;
        // With this set, getEffectiveName returns NName, and getDisplayName also returns just
        // NName because the custom name equals the address.
        NodeDisplayName = true;
        NodeLight = false;
        NodeUploaded = false;
        // Makes getState report "Added" until another part of the program clears the flag.
        NodeNew = true;
        NodeErrorsKnown = new LinkedHashMap<Integer, Boolean>();
        NodeErrorsSaved = new LinkedHashMap<Integer, Boolean>();
        for(int i = 0; i < 10; ++i)
        NodeErrorsKnown.put(i + 1, False);
        for(int i = 0; i < 10; ++i)
            NodeErrorsSaved.put(i + 1, False);
        // Fills PlannedNodeDatabaseID and PlannedNodeConfigID first, then the eighteen per-value
        // planned ids, each a fresh random id.
        reshufflePlannedIDs();
        reshufflePlannedCustomIDs();
    }

    /**
     * Copies identity, name, light, intended power, upload and new flags, error maps and folders
     * from Original; every other field is reset to its default. NodeBackup is not copied and stays
     * null, and no planned ids are generated.
     */
    public Node(Node Original) {
        NodeNetworkAddress = 0;
        NodeUUIDHash = 0;
        NodeLastTime = 0;
        NodeLastStatus = 0;
        NodeLastFunctionTest = 0;
        NodeLastCapacityTest = 0;
        NodeLastTest = new TestResult();
        NodeTestLog = new TestLog();
        NodeCustomName = "";
        NodeAddress = "";
        NodeDisplayName = false;
        NodeLight = false;
        NodeLightReceived = true;
        NodeLightReal = false;
        NodeLightCounter = 0;
        NodeConfigCounter = 0;
        NodeTemperatureCounter = 0;
        NodeAutonomieCounter = 0;
        NodeEmergencyCounter = 0;
        NodeGeneric1Counter = 0;
        NodeGeneric2Counter = 0;
        NodeGeneric3Counter = 0;
        NodeGeneric4Counter = 0;
        NodeGeneric5Counter = 0;
        NodeGeneric6Counter = 0;
        NodeGeneric7Counter = 0;
        NodeGeneric8Counter = 0;
        NodeGeneric9Counter = 0;
        NodeReqExtraCounter = 0;
        NodeShortCounter = 0;
        NodeLongCounter = 0;
        NodeStateCounter = 0;
        NodeTickets = new ArrayList<CloudTicket>();
        NodeFlags = new ArrayList<StatusFlag>();
        NodeErrorsKnown = new LinkedHashMap<Integer, Boolean>();
        NodeErrorsSaved = new LinkedHashMap<Integer, Boolean>();
        NodeModified = "";
        NodeCreated = "";
        NodeLastSeen = "";
        NodeDatabaseID = "";
        NodeGroupNodesID = "";
        NodeConfigID = "";
        NodeConfigRowVersion = "";
        NodeConfigUploaded = false;
        NodeConfigNew = true;
        NodeUploaded = false;
        NodeUpdated = true;
        NodeNew = false;
        NodeLastError = false;
        NodeToDelete = false;
        NodeToRemove = false;
        NodeTemporary = false;
        NodeDisassociationTimeKnown = false;
        NodeDisassociationTime = 0;
        NodeRowVersion = "";
        NodeSoftwareVersion = "";
        NodeHardwareVersion = "";
        NodeSerialNumber = "";
        NodeLuminaireSoftwareVersion = "";
        NodeLuminaireHardwareVersion = "2.0";
        NodeProductType = 0;
        NodeStatusNew = false;
        NodeFolders = new ArrayList<Folder>();
        NodeDimmLevel = 254;
        NodeDimmPower = false;
        NodeDimmCounter = 0;
        NodeDimmLevelReal = 254;
        NodeDimmPowerReal = false;
        NodeDimmLevelCounter = 0;
        NodeIntendedPower = false;
        NodeManualPower = false;
        NodeTestShortRunningReal = false;
        NodeTestLongRunningReal = false;

        NodeDimmLevelRealRowVersion = "AAAAAAAAAAA=";
        NodeDimmPowerRealRowVersion = "AAAAAAAAAAA=";
        NodePowerRealRowVersion = "AAAAAAAAAAA=";
        NodeShortIntervalSetRowVersion = "AAAAAAAAAAA=";
        NodeShortDateSetRowVersion = "AAAAAAAAAAA=";
        NodeLongIntervalSetRowVersion = "AAAAAAAAAAA=";
        NodeLongDateSetRowVersion = "AAAAAAAAAAA=";
        NodeShortIntervalReducedRowVersion = "AAAAAAAAAAA=";
        NodeLongIntervalReducedRowVersion = "AAAAAAAAAAA=";
        NodeAccumulatorCapacityRowVersion = "AAAAAAAAAAA=";
        NodeControlInputStatusRowVersion = "AAAAAAAAAAA=";
        NodeRunTimeRowVersion = "AAAAAAAAAAA=";
        NodeAutonomieRowVersion = "AAAAAAAAAAA=";
        NodeToRemoveRowVersion = "AAAAAAAAAAA=";
        NodeTemperatureRowVersion = "AAAAAAAAAAA=";
        NodeIntendedPowerRowVersion = "AAAAAAAAAAA=";
        NodeManualPowerRowVersion = "AAAAAAAAAAA=";

        NodeDimmLevelRealId = "";
        NodeDimmPowerRealId = "";
        NodePowerRealId = "";
        NodeShortIntervalSetId = "";
        NodeShortDateSetId = "";
        NodeLongIntervalSetId = "";
        NodeLongDateSetId = "";
        NodeShortIntervalReducedId = "";
        NodeLongIntervalReducedId = "";
        NodeAccumulatorCapacityId = "";
        NodeControlInputStatusId = "";
        NodeRunTimeId = "";
        NodeAutonomieId = "";
        NodeTemperatureId = "";
        NodeIntendedPowerId = "";
        NodeManualPowerId = "";
        NodeToRemoveId = "";

        NodeNetworkKey = "";
        NodeNetworkKeyRowVersion = "AAAAAAAAAAA=";
        NodeNetworkKeyID = "";

        NodeShortInterval = 0;
        NodeLongInterval = 0;
        NodeShortDate = 0;
        NodeLongDate = 0;
        NodeShortIntervalSet = false;
        NodeLongIntervalSet = false;
        NodeShortDateSet = false;
        NodeLongDateSet = false;
        NodeShortIntervalReduced = false;
        NodeLongIntervalReduced = false;
        NodeLActive = false;
        NodeTemperature = 0;
        NodeRunTime = 0;
        NodeLastEmergency = 0;
        NodeLastRecovery = 0;
        NodeAutonomieReal = 0;
        NodeReducedCapacityReal = false;
        NodeAutonomieChecked = false;
        NodeAutonomieChecking = false;
        NodeEmergencyChecked = false;
        NodeControlInputStatus = false;
        NodeProductionNumber = 0;
        NodeClientNumber = "";
        NodeArticleNumber = "";
        NodeInitReceived = false;
        NodeTypeKM = false;
        NodeTypeKMB = false;
        NodeTypeIL = false;
        NodeLuminaireInitialised = false;

        NodeAutoSelfEnabledReal = true;
        NodeAutoShortEnabledReal = true;
        NodeAutoLongEnabledReal = true;
        NodeAutoSelfEnabled = true;
        NodeAutoShortEnabled = true;
        NodeAutoLongEnabled = true;
        NodeDebugLongTestBoostChargeError = false;

        NodeAutonomieTarget = 12;
        NodeCommunicationFailure = 0;

        PlannedNodePowerRealId = "";
        PlannedNodeDimmPowerRealId = "";
        PlannedNodeDimmLevelRealId = "";
        PlannedNodeShortIntervalSetId = "";
        PlannedNodeShortIntervalReducedId = "";
        PlannedNodeShortDateSetId = "";
        PlannedNodeLongIntervalSetId = "";
        PlannedNodeLongIntervalReducedId = "";
        PlannedNodeLongDateSetId = "";
        PlannedNodeTemperatureId = "";
        PlannedNodeRunTimeId = "";
        PlannedNodeAutonomieId = "";
        PlannedNodeControlInputStatusId = "";
        PlannedNodeAccumulatorCapacityId = "";
        PlannedNodeToRemoveId = "";
        PlannedNodeIntendedPowerId = "";
        PlannedNodeManualPowerId = "";
        PlannedNodeNetworkKeyID = "";
        PlannedNodeConfigID = "";

        // Everything above resets to defaults; only the fields assigned from here on carry over
        // from Original.
        NodeNetworkAddress = Original.NodeNetworkAddress;
        NodeUUIDHash = Original.NodeUUIDHash;
        NodeLastTime = Original.NodeLastTime;
        // NodeLastTest and NodeTestLog are shared references rather than copies, so the copy and
        // Original use the same objects.
        NodeLastTest = Original.NodeLastTest;
        NodeTestLog = Original.NodeTestLog;
        NodeAddress = Original.NodeAddress;
        NodeCustomName = Original.NodeCustomName;
        NodeDisplayName = Original.NodeDisplayName;
        NodeLight = Original.NodeLight;
        NodeIntendedPower = Original.NodeIntendedPower;
        NodeUploaded = Original.NodeUploaded;
        NodeNew = Original.NodeNew;
        // Unlike the test objects, both error maps are copied into new LinkedHashMaps, so putting
        // an error on the copy leaves Original's maps untouched.
        NodeErrorsKnown = new LinkedHashMap<Integer, Boolean>(Original.NodeErrorsKnown);
        NodeErrorsSaved = new LinkedHashMap<Integer, Boolean>(Original.NodeErrorsSaved);
        // The list is new, but the Folder objects inside it are the same instances Original holds.
        NodeFolders.clear();
        NodeFolders.addAll(Original.NodeFolders);
    }

    /**
     * Returns one lowercase hex digit: nextInt(16) yields 0 to 15, and the chain maps 0 to 9 onto
     * "0" to "9" and 10 to 15 onto "a" to "f". For example, 11 gives "b". A new Random is created
     * on every call.
     */
    public String createRandomChar() {
        String Char = "";
        Random rand = new Random();
        int value = rand.nextInt(16);
        if(value == 0)
            Char = "0";
        else if(value == 1)
            Char = "1";
        else if(value == 2)
            Char = "2";
        else if(value == 3)
            Char = "3";
        else if(value == 4)
            Char = "4";
        else if(value == 5)
            Char = "5";
        else if(value == 6)
            Char = "6";
        else if(value == 7)
            Char = "7";
        else if(value == 8)
            Char = "8";
        else if(value == 9)
            Char = "9";
        else if(value == 10)
            Char = "a";
        else if(value == 11)
            Char = "b";
        else if(value == 12)
            Char = "c";
        else if(value == 13)
            Char = "d";
        else if(value == 14)
            Char = "e";
        else if(value == 15)
            Char = "f";
        return Char;
    }

    /**
     * Builds a 36-character id from 32 random hex digits in groups of 8, 4, 4, 4 and 12, joined by
     * dashes. It sets no version or variant digits, so every position is random.
     */
    public String createRandomId() {
        String id = "";
        id += createRandomChar();
        id += createRandomChar();
        id += createRandomChar();
        id += createRandomChar();
        id += createRandomChar();
        id += createRandomChar();
        id += createRandomChar();
        id += createRandomChar();

        // The dashes sit at positions 8, 13, 18 and 23, counting from zero.
        id += "-";

        id += createRandomChar();
        id += createRandomChar();
        id += createRandomChar();
        id += createRandomChar();

        id += "-";

        id += createRandomChar();
        id += createRandomChar();
        id += createRandomChar();
        id += createRandomChar();

        id += "-";

        id += createRandomChar();
        id += createRandomChar();
        id += createRandomChar();
        id += createRandomChar();

        id += "-";

        id += createRandomChar();
        id += createRandomChar();
        id += createRandomChar();
        id += createRandomChar();
        id += createRandomChar();
        id += createRandomChar();
        id += createRandomChar();
        id += createRandomChar();
        id += createRandomChar();
        id += createRandomChar();
        id += createRandomChar();
        id += createRandomChar();

        return id;
    }

    /**
     * Replaces all eighteen per-value planned ids with new random ids. The database and config
     * planned ids are handled by reshufflePlannedIDs.
     */
    public void reshufflePlannedCustomIDs() {
        PlannedNodePowerRealId = createRandomId();
        PlannedNodeDimmPowerRealId = createRandomId();
        PlannedNodeDimmLevelRealId = createRandomId();
        PlannedNodeShortIntervalSetId = createRandomId();
        PlannedNodeShortIntervalReducedId = createRandomId();
        PlannedNodeShortDateSetId = createRandomId();
        PlannedNodeLongIntervalSetId = createRandomId();
        PlannedNodeLongIntervalReducedId = createRandomId();
        PlannedNodeLongDateSetId = createRandomId();
        PlannedNodeTemperatureId = createRandomId();
        PlannedNodeRunTimeId = createRandomId();
        PlannedNodeAutonomieId = createRandomId();
        PlannedNodeControlInputStatusId = createRandomId();
        PlannedNodeAccumulatorCapacityId = createRandomId();
        PlannedNodeToRemoveId = createRandomId();
        PlannedNodeIntendedPowerId = createRandomId();
        PlannedNodeManualPowerId = createRandomId();
        PlannedNodeNetworkKeyID = createRandomId();
    }

    /**
     * Replaces only the planned database id and planned config id.
     */
    public void reshufflePlannedIDs() {
        PlannedNodeDatabaseID = createRandomId();
        PlannedNodeConfigID = createRandomId();
    }

    /**
     * Builds a Node from a string written by toJson. Most keys are required and throw
     * JSONException when missing. Groups added later are read only when a marker key is present,
     * and the node keeps its defaults otherwise. The node_NodeBackup object is required, so
     * NodeBackup is always set on return.
     */
    public static Node fromJson(String JSON) throws JSONException {
        // Starts from Node() defaults, so any value not read below keeps its default, and the
        // planned ids stay empty when their group is missing.
        Node data = new Node();

        try {
            JSONObject jsonData = new JSONObject(JSON);
            // The KM key acts as the marker for both KM and IL. When KM is present, IL must be
            // present too or getBoolean throws; KMB is checked on its own below.
            if (!jsonData.isNull(JSON_KEY_NODE_KM)) {
                data.NodeTypeKM = jsonData.getBoolean(JSON_KEY_NODE_KM);
                data.NodeTypeIL = jsonData.getBoolean(JSON_KEY_NODE_IL);
            }
            if (!jsonData.isNull(JSON_KEY_NODE_KMB))
                data.NodeTypeKMB = jsonData.getBoolean(JSON_KEY_NODE_KMB);
            // From here on, each plain get call requires its key, and any missing or mistyped
            // value aborts the whole load.
            data.NodeNetworkAddress = jsonData.getInt(JSON_KEY_NODE_ID);
            data.NodeAddress = jsonData.getString(JSON_KEY_NODE_ADDRESS);
            data.NodeUUIDHash = jsonData.getInt(JSON_KEY_NODE_UUID_HASH);
            data.NodeLastTime = jsonData.getLong(JSON_KEY_NODE_TIME);
            data.NodeLastTest = TestResult.fromJson(jsonData.getString(JSON_KEY_NODE_LAST));
            data.NodeTestLog = TestLog.fromJson(jsonData.getString(JSON_KEY_NODE_LOG));
            data.NodeCustomName = jsonData.getString(JSON_KEY_NODE_NAME);
            data.NodeDisplayName = jsonData.getBoolean(JSON_KEY_NODE_DISPLAY);
            data.NodeLight = jsonData.getBoolean(JSON_KEY_NODE_LIGHT);
            data.NodeLightReal = jsonData.getBoolean(JSON_KEY_NODE_LIGHT_REAL);
            data.NodeNew = jsonData.getBoolean(JSON_KEY_NODE_NEW);
            data.NodeConfigNew = jsonData.getBoolean(JSON_KEY_NODE_CONFIG_NEW);
            // error code 5 is never restored
            JSONArray errors = jsonData.getJSONArray(JSON_KEY_NODE_ERRORS);
            // Every code 1 to 10 is reset to false, then each listed code except 5 is set true.
            // For example, [2, 5, 7] leaves only 2 and 7 true. A listed code outside 1 to 10 adds
            // an extra key.
            for(int e = 0; e < 10; ++e)
                data.NodeErrorsKnown.put(e + 1, false);
            for (int e = 0; e < errors.length(); ++e)
                if(errors.getInt(e) != 5)
                    data.NodeErrorsKnown.put(errors.getInt(e), true);
            JSONArray errorsSaved = jsonData.getJSONArray(JSON_KEY_NODE_ERRORS_SAVED);
            for(int e = 0; e < 10; ++e)
                data.NodeErrorsSaved.put(e + 1, false);
            for (int e = 0; e < errorsSaved.length(); ++e)
                if(errorsSaved.getInt(e) != 5)
                    data.NodeErrorsSaved.put(errorsSaved.getInt(e), true);
            data.NodeUploaded = jsonData.getBoolean(JSON_KEY_NODE_UPLOADED);
            data.NodeConfigUploaded = jsonData.getBoolean(JSON_KEY_NODE_CONFIG_UPLOADED);
            data.NodeDatabaseID = jsonData.getString(JSON_KEY_NODE_DID);
            data.NodeGroupNodesID = jsonData.getString(JSON_KEY_NODE_NID);
            data.NodeCreated = jsonData.getString(JSON_KEY_NODE_CREATED);
            data.NodeModified = jsonData.getString(JSON_KEY_NODE_MODIFIED);
            data.NodeRowVersion = jsonData.getString(JSON_KEY_NODE_ROW_VERSION);
            data.NodeSoftwareVersion = jsonData.getString(JSON_KEY_NODE_SOFTWARE_VERSION);
            data.NodeHardwareVersion = jsonData.getString(JSON_KEY_NODE_HARDWARE_VERSION);
            data.NodeLuminaireSoftwareVersion = jsonData.getString(JSON_KEY_NODE_LUMINAIRE_SOFTWARE_VERSION);
            data.NodeLuminaireHardwareVersion = jsonData.getString(JSON_KEY_NODE_LUMINAIRE_HARDWARE_VERSION);
            data.NodeSerialNumber = jsonData.getString(JSON_KEY_NODE_SERIAL_NUMBER);
            data.NodeProductType = jsonData.getInt(JSON_KEY_NODE_PRODUCT_TYPE);
            data.NodeLastSeen = jsonData.getString(JSON_KEY_NODE_LAST_SEEN);
            data.NodeConfigID = jsonData.getString(JSON_KEY_NODE_CONFIG_ID);
            data.NodeConfigRowVersion = jsonData.getString(JSON_KEY_NODE_CONFIG_ROW_VERSION);
            data.NodeToDelete = jsonData.getBoolean(JSON_KEY_NODE_TO_DELETE);
            data.NodeToRemove = jsonData.getBoolean(JSON_KEY_NODE_TO_REMOVE);
            data.NodeUpdated = jsonData.getBoolean(JSON_KEY_NODE_UPDATED);
            data.NodeShortInterval = jsonData.getInt(JSON_KEY_NODE_SHORT_INTERVAL);
            data.NodeLongInterval = jsonData.getInt(JSON_KEY_NODE_LONG_INTERVAL);
            data.NodeShortDate = jsonData.getInt(JSON_KEY_NODE_SHORT_DATE);
            data.NodeLongDate = jsonData.getInt(JSON_KEY_NODE_LONG_DATE);
            data.NodeShortIntervalSet = jsonData.getBoolean(JSON_KEY_NODE_SHORT_INTERVAL_SET);
            data.NodeLongIntervalSet = jsonData.getBoolean(JSON_KEY_NODE_LONG_INTERVAL_SET);
            data.NodeShortDateSet = jsonData.getBoolean(JSON_KEY_NODE_SHORT_DATE_SET);
            data.NodeLongDateSet = jsonData.getBoolean(JSON_KEY_NODE_LONG_DATE_SET);
            data.NodeLastCapacityTest = jsonData.getInt(JSON_KEY_NODE_LAST_CAPACITY_TEST);
            data.NodeLastFunctionTest = jsonData.getInt(JSON_KEY_NODE_LAST_FUNCTION_TEST);
            data.NodeLActive = jsonData.getBoolean(JSON_KEY_NODE_LACTIVE);
            data.NodeNetworkKey = jsonData.getString(JSON_KEY_NODE_NETWORK_KEY);
            data.NodeNetworkKeyID = jsonData.getString(JSON_KEY_NODE_NETWORK_KEY_ID);
            data.NodeNetworkKeyRowVersion = jsonData.getString(JSON_KEY_NODE_NETWORK_KEY_RV);
            data.NodeToRemoveId = jsonData.getString(JSON_KEY_NODE_TO_REMOVE_ID);
            data.NodeToRemoveRowVersion = jsonData.getString(JSON_KEY_NODE_TO_REMOVE_RV);

            // All five init-related values load together only when the init flag key exists.
            // Otherwise the production, client and article numbers keep their empty or zero
            // defaults.
            if (!jsonData.isNull(JSON_KEY_NODE_INIT_RECEIVED)) {
                data.NodeProductionNumber = jsonData.getLong(JSON_KEY_NODE_PRODUCTION_NUMBER);
                data.NodeClientNumber = jsonData.getString(JSON_KEY_NODE_CLIENT_NUMBER);
                data.NodeArticleNumber = jsonData.getString(JSON_KEY_NODE_ARTICLE_NUMBER);
                data.NodeInitReceived = jsonData.getBoolean(JSON_KEY_NODE_INIT_RECEIVED);
                data.NodeAutonomieChecked = jsonData.getBoolean(JSON_KEY_NODE_AUTONOMIE_CHECKED);
            }
            // Resetting to true first means older data without the auto-test keys loads as all
            // enabled, even though the Node() defaults already match.
            data.NodeAutoSelfEnabled = true;
            data.NodeAutoShortEnabled = true;
            data.NodeAutoLongEnabled = true;
            data.NodeAutoSelfEnabledReal = true;
            data.NodeAutoShortEnabledReal = true;
            data.NodeAutoLongEnabledReal = true;
            // The six auto-test values are gated on the self-enabled key only. If that key is
            // present, the other five must be present too, or getBoolean throws.
            if (!jsonData.isNull(JSON_KEY_NODE_AUTO_SELF_ENABLED)) {
                data.NodeAutoSelfEnabled = jsonData.getBoolean(JSON_KEY_NODE_AUTO_SELF_ENABLED);
                data.NodeAutoShortEnabled = jsonData.getBoolean(JSON_KEY_NODE_AUTO_SHORT_ENABLED);
                data.NodeAutoLongEnabled = jsonData.getBoolean(JSON_KEY_NODE_AUTO_LONG_ENABLED);
                data.NodeAutoSelfEnabledReal = jsonData.getBoolean(JSON_KEY_NODE_AUTO_SELF_ENABLED_REAL);
                data.NodeAutoShortEnabledReal = jsonData.getBoolean(JSON_KEY_NODE_AUTO_SHORT_ENABLED_REAL);
                data.NodeAutoLongEnabledReal = jsonData.getBoolean(JSON_KEY_NODE_AUTO_LONG_ENABLED_REAL);
            }
            // Optional, so NodeCommunicationFailure stays 0 (no failure recorded) when the key is
            // missing.
            if(!jsonData.isNull(JSON_KEY_NODE_COMM_FAILURE))
                data.NodeCommunicationFailure = jsonData.getLong(JSON_KEY_NODE_COMM_FAILURE);
            // Each array element is a JSON string that is parsed by the element type's own
            // fromJson. The clear calls empty the lists before filling, although after Node() they
            // start empty anyway.
            data.NodeFlags.clear();
            JSONArray flags = jsonData.getJSONArray(JSON_KEY_NODE_FLAGS);
            for(int i = 0; i < flags.length(); ++i)
                data.NodeFlags.add(StatusFlag.fromJson(flags.getString(i)));
            data.NodeTickets.clear();
            JSONArray tickets = jsonData.getJSONArray(JSON_KEY_NODE_TICKET);
            for(int i = 0; i < tickets.length(); ++i)
                data.NodeTickets.add(CloudTicket.fromJson(tickets.getString(i)));
            data.NodeFolders.clear();
            JSONArray folders = jsonData.getJSONArray(JSON_KEY_NODE_FOLDERS);
            for(int i = 0; i < folders.length(); ++i)
                data.NodeFolders.add(Folder.fromJson(folders.getString(i)));

            // The backup object is required, so fromJson always leaves NodeBackup set, which
            // toJson and syncNode later need. Only the fields read below are restored; the rest
            // keep Node() defaults.
            JSONObject backupData = jsonData.getJSONObject(JSON_KEY_NODE_BACKUP);
            data.NodeBackup = new Node();
            // Only the identity, light, error, version and dimming fields of the backup are
            // restored. These are the fields toJson writes into the nested object, and most of
            // them are the ones syncNode compares.
            data.NodeBackup.NodeNetworkAddress = backupData.getInt(JSON_KEY_NODE_ID);
            data.NodeBackup.NodeAddress = backupData.getString(JSON_KEY_NODE_ADDRESS);
            data.NodeBackup.NodeUUIDHash = backupData.getInt(JSON_KEY_NODE_UUID_HASH);
            data.NodeBackup.NodeLastTime = backupData.getLong(JSON_KEY_NODE_TIME);
            data.NodeBackup.NodeLastTest = TestResult.fromJson(backupData.getString(JSON_KEY_NODE_LAST));
            data.NodeBackup.NodeTestLog = TestLog.fromJson(backupData.getString(JSON_KEY_NODE_LOG));
            data.NodeBackup.NodeCustomName = backupData.getString(JSON_KEY_NODE_NAME);
            data.NodeBackup.NodeDisplayName = backupData.getBoolean(JSON_KEY_NODE_DISPLAY);
            data.NodeBackup.NodeLight = backupData.getBoolean(JSON_KEY_NODE_LIGHT);
            // The backup is not stored with the reported light state; the node's own stands in.
            data.NodeBackup.NodeLightReal = data.NodeLightReal;
            data.NodeBackup.NodeIntendedPower = backupData.getBoolean(JSON_KEY_NODE_INTENDED_POWER);
            data.NodeBackup.NodeNew = backupData.getBoolean(JSON_KEY_NODE_NEW);
            // Unlike the node's own lists, no code is skipped here. toJson omits code 5 from the
            // backup lists when writing, so a round trip still never sets it.
            JSONArray backupErrors = backupData.getJSONArray(JSON_KEY_NODE_ERRORS);
            for(int e = 0; e < 10; ++e)
                data.NodeBackup.NodeErrorsKnown.put(e + 1, false);
            for (int e = 0; e < backupErrors.length(); ++e)
                data.NodeBackup.NodeErrorsKnown.put(backupErrors.getInt(e), true);
            JSONArray backupErrorsSaved = backupData.getJSONArray(JSON_KEY_NODE_ERRORS_SAVED);
            for(int e = 0; e < 10; ++e)
                data.NodeBackup.NodeErrorsSaved.put(e + 1, false);
            for (int e = 0; e < backupErrorsSaved.length(); ++e)
                data.NodeBackup.NodeErrorsSaved.put(backupErrorsSaved.getInt(e), true);
            data.NodeBackup.NodeUploaded = backupData.getBoolean(JSON_KEY_NODE_UPLOADED);
            data.NodeBackup.NodeDatabaseID = backupData.getString(JSON_KEY_NODE_DID);
            data.NodeBackup.NodeGroupNodesID = backupData.getString(JSON_KEY_NODE_NID);
            data.NodeBackup.NodeCreated = backupData.getString(JSON_KEY_NODE_CREATED);
            data.NodeBackup.NodeModified = backupData.getString(JSON_KEY_NODE_MODIFIED);
            data.NodeBackup.NodeRowVersion = backupData.getString(JSON_KEY_NODE_ROW_VERSION);
            data.NodeBackup.NodeSoftwareVersion = backupData.getString(JSON_KEY_NODE_SOFTWARE_VERSION);
            data.NodeBackup.NodeHardwareVersion = backupData.getString(JSON_KEY_NODE_HARDWARE_VERSION);
            data.NodeBackup.NodeLuminaireSoftwareVersion = backupData.getString(JSON_KEY_NODE_LUMINAIRE_SOFTWARE_VERSION);
            data.NodeBackup.NodeLuminaireHardwareVersion = backupData.getString(JSON_KEY_NODE_LUMINAIRE_HARDWARE_VERSION);
            data.NodeBackup.NodeSerialNumber = backupData.getString(JSON_KEY_NODE_SERIAL_NUMBER);
            data.NodeBackup.NodeProductType = backupData.getInt(JSON_KEY_NODE_PRODUCT_TYPE);
            data.NodeBackup.NodeLastSeen = backupData.getString(JSON_KEY_NODE_LAST_SEEN);
            data.NodeBackup.NodeDimmLevel = backupData.getInt(JSON_KEY_NODE_DIMM_LEVEL);
            data.NodeBackup.NodeDimmPower = backupData.getBoolean(JSON_KEY_NODE_DIMM_POWER);
            data.NodeBackup.NodeDimmLevelReal = backupData.getInt(JSON_KEY_NODE_DIMM_LEVEL_REAL);
            data.NodeBackup.NodeDimmPowerReal = backupData.getBoolean(JSON_KEY_NODE_DIMM_POWER_REAL);
            data.NodeBackup.NodeShortIntervalSet = backupData.getBoolean(JSON_KEY_NODE_SHORT_INTERVAL_SET);
            data.NodeBackup.NodeShortDateSet = backupData.getBoolean(JSON_KEY_NODE_SHORT_DATE_SET);
            data.NodeBackup.NodeLongIntervalSet = backupData.getBoolean(JSON_KEY_NODE_LONG_INTERVAL_SET);
            data.NodeBackup.NodeLongDateSet = backupData.getBoolean(JSON_KEY_NODE_LONG_DATE_SET);
            data.NodeBackup.NodeShortIntervalReduced = backupData.getBoolean(JSON_KEY_NODE_SHORT_INTERVAL_REDUCED);
            data.NodeBackup.NodeLongIntervalReduced = backupData.getBoolean(JSON_KEY_NODE_LONG_INTERVAL_REDUCED);
            // Optional in the backup, so the backup's NodeManualPower stays false when it is
            // absent.
            if(!backupData.isNull(JSON_KEY_NODE_MANUAL_POWER)) {
                data.NodeBackup.NodeManualPower = backupData.getBoolean(JSON_KEY_NODE_MANUAL_POWER);
            }

            // The dimming level, its reported value, row version and id load as a group when the
            // level key exists; otherwise they keep the defaults of 254, the default row version
            // and an empty id.
            if (!jsonData.isNull(JSON_KEY_NODE_DIMM_LEVEL)) {
                data.NodeDimmLevel = jsonData.getInt(JSON_KEY_NODE_DIMM_LEVEL);
                data.NodeDimmLevelReal = jsonData.getInt(JSON_KEY_NODE_DIMM_LEVEL_REAL);
                data.NodeDimmLevelRealRowVersion = jsonData.getString(JSON_KEY_NODE_DIMM_LEVEL_RV);
                data.NodeDimmLevelRealId = jsonData.getString(JSON_KEY_NODE_DIMM_LEVEL_ID);
            }

            // Same grouping for the power flag: when the key is missing, both dimming power values
            // stay false and the id stays empty, which makes getDimmPowerState return "Added".
            if (!jsonData.isNull(JSON_KEY_NODE_DIMM_POWER)) {
                data.NodeDimmPower = jsonData.getBoolean(JSON_KEY_NODE_DIMM_POWER);
                data.NodeDimmPowerReal = jsonData.getBoolean(JSON_KEY_NODE_DIMM_POWER_REAL);
                data.NodeDimmPowerRealRowVersion = jsonData.getString(JSON_KEY_NODE_DIMM_POWER_RV);
                data.NodeDimmPowerRealId = jsonData.getString(JSON_KEY_NODE_DIMM_POWER_ID);
            }

            // The power, short and long schedule row versions and ids are required, so data
            // without them fails to load.
            data.NodePowerRealRowVersion = jsonData.getString(JSON_KEY_NODE_POWER_RV);
            data.NodePowerRealId = jsonData.getString(JSON_KEY_NODE_POWER_ID);

            data.NodeShortIntervalSetRowVersion = jsonData.getString(JSON_KEY_NODE_SHORT_INTERVAL_SET_RV);
            data.NodeShortIntervalSetId = jsonData.getString(JSON_KEY_NODE_SHORT_INTERVAL_SET_ID);

            data.NodeShortDateSetRowVersion = jsonData.getString(JSON_KEY_NODE_SHORT_DATE_SET_RV);
            data.NodeShortDateSetId = jsonData.getString(JSON_KEY_NODE_SHORT_DATE_SET_ID);

            data.NodeLongIntervalSetRowVersion = jsonData.getString(JSON_KEY_NODE_LONG_INTERVAL_SET_RV);
            data.NodeLongIntervalSetId = jsonData.getString(JSON_KEY_NODE_LONG_INTERVAL_SET_ID);

            data.NodeLongDateSetRowVersion = jsonData.getString(JSON_KEY_NODE_LONG_DATE_SET_RV);
            data.NodeLongDateSetId = jsonData.getString(JSON_KEY_NODE_LONG_DATE_SET_ID);

            data.NodeShortIntervalReduced = jsonData.getBoolean(JSON_KEY_NODE_SHORT_INTERVAL_REDUCED);
            data.NodeLongIntervalReduced = jsonData.getBoolean(JSON_KEY_NODE_LONG_INTERVAL_REDUCED);
            data.NodeShortIntervalReducedRowVersion = jsonData.getString(JSON_KEY_NODE_SHORT_INTERVAL_REDUCED_RV);
            data.NodeLongIntervalReducedRowVersion = jsonData.getString(JSON_KEY_NODE_LONG_INTERVAL_REDUCED_RV);
            data.NodeShortIntervalReducedId = jsonData.getString(JSON_KEY_NODE_SHORT_INTERVAL_REDUCED_ID);
            data.NodeLongIntervalReducedId = jsonData.getString(JSON_KEY_NODE_LONG_INTERVAL_REDUCED_ID);
            data.NodeTemporary = jsonData.getBoolean(JSON_KEY_NODE_TEMPORARY);

            // Disassociation values are required; NodeDisassociationTime is read as a long.
            data.NodeDisassociationTimeKnown = jsonData.getBoolean(JSON_KEY_NODE_DISASSOCIATION_TIME_KNOWN);
            data.NodeDisassociationTime = jsonData.getLong(JSON_KEY_NODE_DISASSOCIATION_TIME);

            data.NodeAccumulatorCapacityId = jsonData.getString(JSON_KEY_NODE_ACCUMULATOR_CAPACITY_ID);
            data.NodeControlInputStatusId = jsonData.getString(JSON_KEY_NODE_CONTROL_INPUT_STATUS_ID);
            data.NodeRunTimeId = jsonData.getString(JSON_KEY_NODE_RUN_TIME_ID);
            data.NodeAutonomieId = jsonData.getString(JSON_KEY_NODE_AUTONOMIE_ID);
            data.NodeTemperatureId = jsonData.getString(JSON_KEY_NODE_TEMPERATURE_ID);

            data.NodeAccumulatorCapacityRowVersion = jsonData.getString(JSON_KEY_NODE_ACCUMULATOR_CAPACITY_ROW_VERSION);
            data.NodeControlInputStatusRowVersion = jsonData.getString(JSON_KEY_NODE_CONTROL_INPUT_STATUS_ROW_VERSION);
            data.NodeRunTimeRowVersion = jsonData.getString(JSON_KEY_NODE_RUN_TIME_ROW_VERSION);
            data.NodeAutonomieRowVersion = jsonData.getString(JSON_KEY_NODE_AUTONOMIE_ROW_VERSION);
            data.NodeTemperatureRowVersion = jsonData.getString(JSON_KEY_NODE_TEMPERATURE_ROW_VERSION);

            data.NodeTemperature = jsonData.getInt(JSON_KEY_NODE_TEMPERATURE);
            // Read with getInt and widened into the long field, so a stored value above
            // Integer.MAX_VALUE makes getInt fail instead of loading.
            data.NodeRunTime = jsonData.getInt(JSON_KEY_NODE_RUNTIME);
            data.NodeLastEmergency = jsonData.getInt(JSON_KEY_NODE_LAST_EMERGENCY);
            data.NodeLastRecovery = jsonData.getInt(JSON_KEY_NODE_LAST_RECOVERY);
            data.NodeAutonomieReal = jsonData.getInt(JSON_KEY_NODE_AUTONOMIE_REAL);
            data.NodeReducedCapacityReal = jsonData.getBoolean(JSON_KEY_NODE_REDUCED_CAPACITY_REAL);

            // Status values are required and are stored under the status-new, status-time and
            // last-error keys.
            data.NodeStatusNew = jsonData.getBoolean(JSON_KEY_NODE_STATUS_NEW);
            data.NodeLastStatus = jsonData.getLong(JSON_KEY_NODE_STATUS_TIME);
            data.NodeLastError = jsonData.getBoolean(JSON_KEY_NODE_LAST_ERROR);

            data.NodeIntendedPower = jsonData.getBoolean(JSON_KEY_NODE_INTENDED_POWER);
            data.NodeIntendedPowerRowVersion = jsonData.getString(JSON_KEY_NODE_INTENDED_POWER_ROW_VERSION);
            data.NodeIntendedPowerId = jsonData.getString(JSON_KEY_NODE_INTENDED_POWER_ID);

            // When no manual-power value is stored, it is derived: manual power is assumed
            // whenever the intended power differs from the requested light. For example, intended
            // true and light false gives true, while both true gives false. The row version and id
            // then keep their defaults.
            if(jsonData.isNull(JSON_KEY_NODE_MANUAL_POWER)) {
                data.NodeManualPower = (data.NodeIntendedPower != data.NodeLight);
            } else {
                data.NodeManualPower = jsonData.getBoolean(JSON_KEY_NODE_MANUAL_POWER);
                data.NodeManualPowerRowVersion = jsonData.getString(JSON_KEY_NODE_MANUAL_POWER_ROW_VERSION);
                data.NodeManualPowerId = jsonData.getString(JSON_KEY_NODE_MANUAL_POWER_ID);
            }

            // The planned-id group loads only when the planned database id key exists. Without it,
            // all twenty planned ids stay empty because Node() does not generate any.
            if(!jsonData.isNull(JSON_KEY_NODE_PLANNED_DATABASE_ID)) {
                data.PlannedNodeDatabaseID = jsonData.getString(JSON_KEY_NODE_PLANNED_DATABASE_ID);
                data.PlannedNodePowerRealId = jsonData.getString(JSON_KEY_NODE_PLANNED_POWER_REAL_ID);
                data.PlannedNodeDimmPowerRealId = jsonData.getString(JSON_KEY_NODE_PLANNED_DIMM_POWER_REAL_ID);
                data.PlannedNodeDimmLevelRealId = jsonData.getString(JSON_KEY_NODE_PLANNED_DIMM_LEVEL_ID);
                data.PlannedNodeShortIntervalSetId = jsonData.getString(JSON_KEY_NODE_PLANNED_SHORT_INTERVAL_SET_ID);
                data.PlannedNodeShortIntervalReducedId = jsonData.getString(JSON_KEY_NODE_PLANNED_SHORT_INTERVAL_REDUCED_ID);
                data.PlannedNodeShortDateSetId = jsonData.getString(JSON_KEY_NODE_PLANNED_SHORT_DATE_SET_ID);
                data.PlannedNodeLongIntervalSetId = jsonData.getString(JSON_KEY_NODE_PLANNED_LONG_INTERVAL_SET_ID);
                data.PlannedNodeLongIntervalReducedId = jsonData.getString(JSON_KEY_NODE_PLANNED_LONG_INTERVAL_REDUCED_ID);
                data.PlannedNodeLongDateSetId = jsonData.getString(JSON_KEY_NODE_PLANNED_LONG_DATE_SET_ID);
                data.PlannedNodeTemperatureId = jsonData.getString(JSON_KEY_NODE_PLANNED_TEMPERATURE_ID);
                data.PlannedNodeRunTimeId = jsonData.getString(JSON_KEY_NODE_PLANNED_RUN_TIME_ID);
                data.PlannedNodeAutonomieId = jsonData.getString(JSON_KEY_NODE_PLANNED_AUTONOMIE_ID);
                data.PlannedNodeControlInputStatusId = jsonData.getString(JSON_KEY_NODE_PLANNED_CIS_ID);
                data.PlannedNodeAccumulatorCapacityId = jsonData.getString(JSON_KEY_NODE_PLANNED_ACCUMULATOR_ID);
                data.PlannedNodeToRemoveId = jsonData.getString(JSON_KEY_NODE_PLANNED_REMOVE_ID);
                data.PlannedNodeIntendedPowerId = jsonData.getString(JSON_KEY_NODE_PLANNED_INTENDED_POWER_ID);
                data.PlannedNodeManualPowerId = jsonData.getString(JSON_KEY_NODE_PLANNED_MANUAL_POWER_ID);
                data.PlannedNodeNetworkKeyID = jsonData.getString(JSON_KEY_NODE_PLANNED_NETWORK_KEY_ID);
                data.PlannedNodeConfigID = jsonData.getString(JSON_KEY_NODE_PLANNED_NODE_CONFIG_ID);
            }

        } catch (JSONException json)
        {
            json.printStackTrace();
            throw json;
        }
        return data;
    }

    /**
     * Serializes the node to a JSON string in the shape fromJson reads, including a nested backup
     * object. NodeBackup must be non-null, and each error map must hold keys 1 to 10. On
     * JSONException it returns null rather than throwing, so callers must check the result.
     */
    public String toJson() {
        try {
            JSONObject result = new JSONObject();

            // All three type flags are always written. That satisfies fromJson, which needs IL
            // whenever KM is present.
            result.put(JSON_KEY_NODE_KM, NodeTypeKM);
            result.put(JSON_KEY_NODE_KMB, NodeTypeKMB);
            result.put(JSON_KEY_NODE_IL, NodeTypeIL);
            result.put(JSON_KEY_NODE_ID, NodeNetworkAddress);
            result.put(JSON_KEY_NODE_ADDRESS, NodeAddress);
            result.put(JSON_KEY_NODE_UUID_HASH, NodeUUIDHash);
            result.put(JSON_KEY_NODE_TIME, NodeLastTime);
            result.put(JSON_KEY_NODE_LAST, NodeLastTest.toJson());
            result.put(JSON_KEY_NODE_LOG, NodeTestLog.toJson());
            result.put(JSON_KEY_NODE_NAME, NodeCustomName);
            result.put(JSON_KEY_NODE_DISPLAY, NodeDisplayName);
            result.put(JSON_KEY_NODE_LIGHT, NodeLight);
            result.put(JSON_KEY_NODE_LIGHT_REAL, NodeLightReal);
            result.put(JSON_KEY_NODE_NEW, NodeNew);
            result.put(JSON_KEY_NODE_CONFIG_NEW, NodeConfigNew);
            JSONArray errors = new JSONArray();
            // Collects the codes whose value is true into an array of ints, skipping code 5. For
            // example, true at keys 1, 5 and 9 writes [1, 9]. Codes above 10 are not looked at.
            for(int i = 0; i < 10; ++i) {
                // get returns a Boolean that is unboxed here, so a missing key throws
                // NullPointerException. That exception is not the JSONException caught below.
                boolean known = NodeErrorsKnown.get(i + 1);
                if(i + 1 == 5)
                    known = false;
                if (known)
                    errors.put(i + 1);
            }
            JSONArray errorsSaved = new JSONArray();
            for(int i = 0; i < 10; ++i) {
                boolean saved = NodeErrorsSaved.get(i + 1);
                if(i + 1 == 5)
                    saved = false;
                if (saved)
                    errorsSaved.put(i + 1);
            }
            result.put(JSON_KEY_NODE_ERRORS, errors);
            result.put(JSON_KEY_NODE_ERRORS_SAVED, errorsSaved);
            result.put(JSON_KEY_NODE_UPLOADED, NodeUploaded);
            result.put(JSON_KEY_NODE_CONFIG_UPLOADED, NodeConfigUploaded);
            result.put(JSON_KEY_NODE_DID, NodeDatabaseID);
            result.put(JSON_KEY_NODE_NID, NodeGroupNodesID);
            result.put(JSON_KEY_NODE_CREATED, NodeCreated);
            result.put(JSON_KEY_NODE_MODIFIED, NodeModified);
            result.put(JSON_KEY_NODE_ROW_VERSION, NodeRowVersion);
            result.put(JSON_KEY_NODE_SOFTWARE_VERSION, NodeSoftwareVersion);
            result.put(JSON_KEY_NODE_HARDWARE_VERSION, NodeHardwareVersion);
            result.put(JSON_KEY_NODE_LUMINAIRE_SOFTWARE_VERSION, NodeLuminaireSoftwareVersion);
            result.put(JSON_KEY_NODE_LUMINAIRE_HARDWARE_VERSION, NodeLuminaireHardwareVersion);
            result.put(JSON_KEY_NODE_SERIAL_NUMBER, NodeSerialNumber);
            result.put(JSON_KEY_NODE_PRODUCT_TYPE, NodeProductType);
            result.put(JSON_KEY_NODE_LAST_SEEN, NodeLastSeen);
            result.put(JSON_KEY_NODE_CONFIG_ID, NodeConfigID);
            result.put(JSON_KEY_NODE_CONFIG_ROW_VERSION, NodeConfigRowVersion);
            result.put(JSON_KEY_NODE_TO_DELETE, NodeToDelete);
            result.put(JSON_KEY_NODE_TO_REMOVE, NodeToRemove);
            result.put(JSON_KEY_NODE_UPDATED, NodeUpdated);
            result.put(JSON_KEY_NODE_LAST_CAPACITY_TEST, NodeLastCapacityTest);
            result.put(JSON_KEY_NODE_LAST_FUNCTION_TEST, NodeLastFunctionTest);
            result.put(JSON_KEY_NODE_LACTIVE, NodeLActive);
            result.put(JSON_KEY_NODE_NETWORK_KEY, NodeNetworkKey);
            result.put(JSON_KEY_NODE_NETWORK_KEY_ID, NodeNetworkKeyID);
            result.put(JSON_KEY_NODE_NETWORK_KEY_RV, NodeNetworkKeyRowVersion);
            result.put(JSON_KEY_NODE_TO_REMOVE_ID, NodeToRemoveId);
            result.put(JSON_KEY_NODE_TO_REMOVE_RV, NodeToRemoveRowVersion);

            // The init-group values are always written, so a string from toJson always takes the
            // gated init path in fromJson.
            result.put(JSON_KEY_NODE_PRODUCTION_NUMBER, NodeProductionNumber);
            result.put(JSON_KEY_NODE_CLIENT_NUMBER, NodeClientNumber);
            result.put(JSON_KEY_NODE_ARTICLE_NUMBER, NodeArticleNumber);
            result.put(JSON_KEY_NODE_INIT_RECEIVED, NodeInitReceived);
            result.put(JSON_KEY_NODE_AUTONOMIE_CHECKED, NodeAutonomieChecked);

            // Written unconditionally, so a reload uses these stored values instead of the
            // intended-versus-light fallback in fromJson.
            result.put(JSON_KEY_NODE_MANUAL_POWER, NodeManualPower);
            result.put(JSON_KEY_NODE_MANUAL_POWER_ROW_VERSION, NodeManualPowerRowVersion);
            result.put(JSON_KEY_NODE_MANUAL_POWER_ID, NodeManualPowerId);

            result.put(JSON_KEY_NODE_AUTO_SELF_ENABLED, NodeAutoSelfEnabled);
            result.put(JSON_KEY_NODE_AUTO_SHORT_ENABLED, NodeAutoShortEnabled);
            result.put(JSON_KEY_NODE_AUTO_LONG_ENABLED, NodeAutoLongEnabled);
            result.put(JSON_KEY_NODE_AUTO_SELF_ENABLED_REAL, NodeAutoSelfEnabledReal);
            result.put(JSON_KEY_NODE_AUTO_SHORT_ENABLED_REAL, NodeAutoShortEnabledReal);
            result.put(JSON_KEY_NODE_AUTO_LONG_ENABLED_REAL, NodeAutoLongEnabledReal);
            result.put(JSON_KEY_NODE_COMM_FAILURE, NodeCommunicationFailure);

            // Each flag, ticket and folder is stored as its own JSON string inside the array,
            // matching the getString calls in fromJson.
            JSONArray flags = new JSONArray();
            for(StatusFlag W : NodeFlags)
                flags.put(W.toJson());
            result.put(JSON_KEY_NODE_FLAGS, flags);
            JSONArray tickets = new JSONArray();
            for(CloudTicket W : NodeTickets)
                tickets.put(W.toJson());
            result.put(JSON_KEY_NODE_TICKET, tickets);
            JSONArray folders = new JSONArray();
            for(Folder W : NodeFolders)
                folders.put(W.toJson());
            result.put(JSON_KEY_NODE_FOLDERS, folders);

            // Builds the nested backup object from NodeBackup's fields. A null NodeBackup throws
            // NullPointerException here, which the JSONException handler does not catch.
            JSONObject backupData = new JSONObject();
            backupData.put(JSON_KEY_NODE_ID, NodeBackup.NodeNetworkAddress);
            backupData.put(JSON_KEY_NODE_ADDRESS, NodeBackup.NodeAddress);
            backupData.put(JSON_KEY_NODE_UUID_HASH, NodeBackup.NodeUUIDHash);
            backupData.put(JSON_KEY_NODE_TIME, NodeBackup.NodeLastTime);
            backupData.put(JSON_KEY_NODE_LAST, NodeBackup.NodeLastTest.toJson());
            backupData.put(JSON_KEY_NODE_LOG, NodeBackup.NodeTestLog.toJson());
            backupData.put(JSON_KEY_NODE_NAME, NodeBackup.NodeCustomName);
            backupData.put(JSON_KEY_NODE_DISPLAY, NodeBackup.NodeDisplayName);
            backupData.put(JSON_KEY_NODE_LIGHT, NodeBackup.NodeLight);
            // The backup is written without its reported light state, which is why fromJson copies
            // the node's own NodeLightReal into the restored backup.
            backupData.put(JSON_KEY_NODE_INTENDED_POWER, NodeBackup.NodeIntendedPower);
            backupData.put(JSON_KEY_NODE_NEW, NodeBackup.NodeNew);
            JSONArray backupErrors = new JSONArray();
            for(int i = 0; i < 10; ++i) {
                boolean known = NodeBackup.NodeErrorsKnown.get(i + 1);
                if(i + 1 == 5)
                    known = false;
                if (known)
                    backupErrors.put(i + 1);
            }
            JSONArray backupErrorsSaved = new JSONArray();
            for(int i = 0; i < 10; ++i) {
                boolean saved = NodeBackup.NodeErrorsSaved.get(i + 1);
                if(i + 1 == 5)
                    saved = false;
                if (saved)
                    backupErrorsSaved.put(i + 1);
            }
            backupData.put(JSON_KEY_NODE_ERRORS, backupErrors);
            backupData.put(JSON_KEY_NODE_ERRORS_SAVED, backupErrorsSaved);
            backupData.put(JSON_KEY_NODE_UPLOADED, NodeBackup.NodeUploaded);
            backupData.put(JSON_KEY_NODE_DID, NodeBackup.NodeDatabaseID);
            backupData.put(JSON_KEY_NODE_NID, NodeBackup.NodeGroupNodesID);
            backupData.put(JSON_KEY_NODE_CREATED, NodeBackup.NodeCreated);
            backupData.put(JSON_KEY_NODE_MODIFIED, NodeBackup.NodeModified);
            backupData.put(JSON_KEY_NODE_ROW_VERSION, NodeBackup.NodeRowVersion);
            backupData.put(JSON_KEY_NODE_SOFTWARE_VERSION, NodeBackup.NodeSoftwareVersion);
            backupData.put(JSON_KEY_NODE_HARDWARE_VERSION, NodeBackup.NodeHardwareVersion);
            backupData.put(JSON_KEY_NODE_LUMINAIRE_SOFTWARE_VERSION, NodeBackup.NodeLuminaireSoftwareVersion);
            backupData.put(JSON_KEY_NODE_LUMINAIRE_HARDWARE_VERSION, NodeBackup.NodeLuminaireHardwareVersion);
            backupData.put(JSON_KEY_NODE_SERIAL_NUMBER, NodeBackup.NodeSerialNumber);
            backupData.put(JSON_KEY_NODE_PRODUCT_TYPE, NodeBackup.NodeProductType);
            backupData.put(JSON_KEY_NODE_LAST_SEEN, NodeBackup.NodeLastSeen);
            backupData.put(JSON_KEY_NODE_DIMM_LEVEL, NodeBackup.NodeDimmLevel);
            backupData.put(JSON_KEY_NODE_DIMM_POWER, NodeBackup.NodeDimmPower);
            backupData.put(JSON_KEY_NODE_DIMM_LEVEL_REAL, NodeBackup.NodeDimmLevelReal);
            backupData.put(JSON_KEY_NODE_DIMM_POWER_REAL, NodeBackup.NodeDimmPowerReal);
            backupData.put(JSON_KEY_NODE_SHORT_INTERVAL_SET, NodeBackup.NodeShortIntervalSet);
            backupData.put(JSON_KEY_NODE_SHORT_DATE_SET, NodeBackup.NodeShortDateSet);
            backupData.put(JSON_KEY_NODE_LONG_INTERVAL_SET, NodeBackup.NodeLongIntervalSet);
            backupData.put(JSON_KEY_NODE_LONG_DATE_SET, NodeBackup.NodeLongDateSet);
            backupData.put(JSON_KEY_NODE_SHORT_INTERVAL_REDUCED, NodeBackup.NodeShortIntervalReduced);
            backupData.put(JSON_KEY_NODE_LONG_INTERVAL_REDUCED, NodeBackup.NodeLongIntervalReduced);

            backupData.put(JSON_KEY_NODE_MANUAL_POWER, NodeBackup.NodeManualPower);

            result.put(JSON_KEY_NODE_BACKUP, backupData);

            // The dimming values, row versions and ids are always written, so a reloaded node
            // takes the non-default path of both presence checks in fromJson.
            result.put(JSON_KEY_NODE_DIMM_POWER, NodeDimmPower);
            result.put(JSON_KEY_NODE_DIMM_LEVEL, NodeDimmLevel);
            result.put(JSON_KEY_NODE_DIMM_POWER_REAL, NodeDimmPowerReal);
            result.put(JSON_KEY_NODE_DIMM_LEVEL_REAL, NodeDimmLevelReal);
            result.put(JSON_KEY_NODE_DIMM_POWER_RV, NodeDimmPowerRealRowVersion);
            result.put(JSON_KEY_NODE_DIMM_LEVEL_RV, NodeDimmLevelRealRowVersion);
            result.put(JSON_KEY_NODE_POWER_RV, NodePowerRealRowVersion);
            result.put(JSON_KEY_NODE_SHORT_INTERVAL_SET_RV, NodeShortIntervalSetRowVersion);
            result.put(JSON_KEY_NODE_SHORT_DATE_SET_RV, NodeShortDateSetRowVersion);
            result.put(JSON_KEY_NODE_LONG_INTERVAL_SET_RV, NodeLongIntervalSetRowVersion);
            result.put(JSON_KEY_NODE_LONG_DATE_SET_RV, NodeLongDateSetRowVersion);
            result.put(JSON_KEY_NODE_DIMM_LEVEL_ID, NodeDimmLevelRealId);
            result.put(JSON_KEY_NODE_DIMM_POWER_ID, NodeDimmPowerRealId);
            result.put(JSON_KEY_NODE_POWER_ID, NodePowerRealId);
            result.put(JSON_KEY_NODE_SHORT_INTERVAL_SET_ID, NodeShortIntervalSetId);
            result.put(JSON_KEY_NODE_SHORT_DATE_SET_ID, NodeShortDateSetId);
            result.put(JSON_KEY_NODE_LONG_INTERVAL_SET_ID, NodeLongIntervalSetId);
            result.put(JSON_KEY_NODE_LONG_DATE_SET_ID, NodeLongDateSetId);
            result.put(JSON_KEY_NODE_STATUS_NEW, NodeStatusNew);
            result.put(JSON_KEY_NODE_STATUS_TIME, NodeLastStatus);
            result.put(JSON_KEY_NODE_LAST_ERROR, NodeLastError);
            result.put(JSON_KEY_NODE_SHORT_INTERVAL, NodeShortInterval);
            result.put(JSON_KEY_NODE_LONG_INTERVAL, NodeLongInterval);
            result.put(JSON_KEY_NODE_SHORT_DATE, NodeShortDate);
            result.put(JSON_KEY_NODE_LONG_DATE, NodeLongDate);
            result.put(JSON_KEY_NODE_SHORT_INTERVAL_SET, NodeShortIntervalSet);
            result.put(JSON_KEY_NODE_LONG_INTERVAL_SET, NodeLongIntervalSet);
            result.put(JSON_KEY_NODE_SHORT_DATE_SET, NodeShortDateSet);
            result.put(JSON_KEY_NODE_LONG_DATE_SET, NodeLongDateSet);
            result.put(JSON_KEY_NODE_SHORT_INTERVAL_REDUCED, NodeShortIntervalReduced);
            result.put(JSON_KEY_NODE_LONG_INTERVAL_REDUCED, NodeLongIntervalReduced);
            result.put(JSON_KEY_NODE_SHORT_INTERVAL_REDUCED_RV, NodeShortIntervalReducedRowVersion);
            result.put(JSON_KEY_NODE_LONG_INTERVAL_REDUCED_RV, NodeLongIntervalReducedRowVersion);
            result.put(JSON_KEY_NODE_SHORT_INTERVAL_REDUCED_ID, NodeShortIntervalReducedId);
            result.put(JSON_KEY_NODE_LONG_INTERVAL_REDUCED_ID, NodeLongIntervalReducedId);
            result.put(JSON_KEY_NODE_TEMPORARY, NodeTemporary);
            result.put(JSON_KEY_NODE_DISASSOCIATION_TIME_KNOWN, NodeDisassociationTimeKnown);
            result.put(JSON_KEY_NODE_DISASSOCIATION_TIME, NodeDisassociationTime);

            result.put(JSON_KEY_NODE_ACCUMULATOR_CAPACITY_ID, NodeAccumulatorCapacityId);
            result.put(JSON_KEY_NODE_CONTROL_INPUT_STATUS_ID, NodeControlInputStatusId);
            result.put(JSON_KEY_NODE_RUN_TIME_ID, NodeRunTimeId);
            result.put(JSON_KEY_NODE_AUTONOMIE_ID, NodeAutonomieId);
            result.put(JSON_KEY_NODE_TEMPERATURE_ID, NodeTemperatureId);

            result.put(JSON_KEY_NODE_ACCUMULATOR_CAPACITY_ROW_VERSION, NodeAccumulatorCapacityRowVersion);
            result.put(JSON_KEY_NODE_CONTROL_INPUT_STATUS_ROW_VERSION, NodeControlInputStatusRowVersion);
            result.put(JSON_KEY_NODE_RUN_TIME_ROW_VERSION, NodeRunTimeRowVersion);
            result.put(JSON_KEY_NODE_AUTONOMIE_ROW_VERSION, NodeAutonomieRowVersion);
            result.put(JSON_KEY_NODE_TEMPERATURE_ROW_VERSION, NodeTemperatureRowVersion);

            result.put(JSON_KEY_NODE_TEMPERATURE, NodeTemperature);
            result.put(JSON_KEY_NODE_RUNTIME, NodeRunTime);
            result.put(JSON_KEY_NODE_LAST_EMERGENCY, NodeLastEmergency);
            result.put(JSON_KEY_NODE_LAST_RECOVERY, NodeLastRecovery);
            result.put(JSON_KEY_NODE_AUTONOMIE_REAL, NodeAutonomieReal);
            result.put(JSON_KEY_NODE_REDUCED_CAPACITY_REAL, NodeReducedCapacityReal);

            result.put(JSON_KEY_NODE_INTENDED_POWER, NodeIntendedPower);
            result.put(JSON_KEY_NODE_INTENDED_POWER_ID, NodeIntendedPowerId);
            result.put(JSON_KEY_NODE_INTENDED_POWER_ROW_VERSION, NodeIntendedPowerRowVersion);

            // Planned ids are written even when empty, which makes the planned-id group load on
            // the next fromJson. Empty strings then stay empty.
            result.put(JSON_KEY_NODE_PLANNED_DATABASE_ID, PlannedNodeDatabaseID);
            result.put(JSON_KEY_NODE_PLANNED_POWER_REAL_ID, PlannedNodePowerRealId);
            result.put(JSON_KEY_NODE_PLANNED_DIMM_POWER_REAL_ID, PlannedNodeDimmPowerRealId);
            result.put(JSON_KEY_NODE_PLANNED_DIMM_LEVEL_ID, PlannedNodeDimmLevelRealId);
            result.put(JSON_KEY_NODE_PLANNED_SHORT_INTERVAL_SET_ID, PlannedNodeShortIntervalSetId);
            result.put(JSON_KEY_NODE_PLANNED_SHORT_INTERVAL_REDUCED_ID, PlannedNodeShortIntervalReducedId);
            result.put(JSON_KEY_NODE_PLANNED_SHORT_DATE_SET_ID, PlannedNodeShortDateSetId);
            result.put(JSON_KEY_NODE_PLANNED_LONG_INTERVAL_SET_ID, PlannedNodeLongIntervalSetId);
            result.put(JSON_KEY_NODE_PLANNED_LONG_INTERVAL_REDUCED_ID, PlannedNodeLongIntervalReducedId);
            result.put(JSON_KEY_NODE_PLANNED_LONG_DATE_SET_ID, PlannedNodeLongDateSetId);
            result.put(JSON_KEY_NODE_PLANNED_TEMPERATURE_ID, PlannedNodeTemperatureId);
            result.put(JSON_KEY_NODE_PLANNED_RUN_TIME_ID, PlannedNodeRunTimeId);
            result.put(JSON_KEY_NODE_PLANNED_AUTONOMIE_ID, PlannedNodeAutonomieId);
            result.put(JSON_KEY_NODE_PLANNED_CIS_ID, PlannedNodeControlInputStatusId);
            result.put(JSON_KEY_NODE_PLANNED_ACCUMULATOR_ID, PlannedNodeAccumulatorCapacityId);
            result.put(JSON_KEY_NODE_PLANNED_REMOVE_ID, PlannedNodeToRemoveId);
            result.put(JSON_KEY_NODE_PLANNED_INTENDED_POWER_ID, PlannedNodeIntendedPowerId);
            result.put(JSON_KEY_NODE_PLANNED_MANUAL_POWER_ID, PlannedNodeManualPowerId);
            result.put(JSON_KEY_NODE_PLANNED_NETWORK_KEY_ID, PlannedNodeNetworkKeyID);
            result.put(JSON_KEY_NODE_PLANNED_NODE_CONFIG_ID, PlannedNodeConfigID);
            // Key order in the output string follows JSONObject's own ordering, not the order of
            // the put calls.
            return result.toString();
        } catch (JSONException json)
        {
            // A JSONException from put, for example a non-finite number, turns into a null return.
            return null;
        }
    }

    /**
     * Returns the custom name when NodeDisplayName is set and the raw address otherwise, with no
     * decoration.
     */
    public String getEffectiveName(){
        if(NodeDisplayName)
            return NodeCustomName;
        return NodeAddress;
    }

    /**
     * When the display flag is set and the custom name differs from the address, both are shown.
     * For example, custom "Hall" with address "A1" gives "Hall (A1)", and "A1" with "A1" gives
     * just "A1". Without the flag it returns the address.
     */
    public String getDisplayName(){
        if(NodeDisplayName) {
            // Pattern.quote makes the address a literal, and matches needs the whole string to
            // match, so this amounts to an exact string comparison. The same idiom is used in
            // syncNode and the reput methods.
            if(NodeCustomName.matches(Pattern.quote(NodeAddress)))
                return NodeCustomName;
            return NodeCustomName + " (" + NodeAddress + ")";
        }
        return NodeAddress;
    }

    /**
     * The checks run in order IL, then KMB, then KM, so a node with several flags set reports the
     * first one that matches.
     */
    public String getTypeName() {
        if(NodeTypeIL)
            return "IL";
        else if(NodeTypeKMB)
            return "KMB";
        else if(NodeTypeKM)
            return "KM";
        else
            return "Unknown";
    }

    /**
     * Records the values syncNode compares against on the next merge. It creates a fresh Node()
     * and copies identity, names, light, power, dimming, version and schedule-flag fields into it;
     * all other backup fields keep Node() defaults.
     */
    public void makeBackup() {
        NodeBackup = new Node();

        NodeBackup.NodeNetworkAddress = NodeNetworkAddress;
        NodeBackup.NodeUUIDHash = NodeUUIDHash;
        NodeBackup.NodeLastTime = NodeLastTime;
        // Test objects are shared by reference, as in the copy constructor.
        NodeBackup.NodeLastTest = NodeLastTest;
        NodeBackup.NodeTestLog = NodeTestLog;
        NodeBackup.NodeCustomName = NodeCustomName;
        NodeBackup.NodeAddress = NodeAddress;
        NodeBackup.NodeDisplayName = NodeDisplayName;
        NodeBackup.NodeLight = NodeLight;
        NodeBackup.NodeIntendedPower = NodeIntendedPower;
        NodeBackup.NodeManualPower = NodeManualPower;
        NodeBackup.NodeLightReal = NodeLightReal;
        // Both error maps are shared, not copied, so any later put on this node's maps also shows
        // in the backup and in its toJson output.
        NodeBackup.NodeErrorsKnown = NodeErrorsKnown;
        NodeBackup.NodeErrorsSaved = NodeErrorsSaved;
        NodeBackup.NodeModified = NodeModified;
        NodeBackup.NodeCreated = NodeCreated;
        NodeBackup.NodeDatabaseID = NodeDatabaseID;
        NodeBackup.NodeGroupNodesID = NodeGroupNodesID;
        NodeBackup.NodeUploaded = NodeUploaded;
        NodeBackup.NodeNew = NodeNew;
        NodeBackup.NodeRowVersion = NodeRowVersion;
        NodeBackup.NodeSoftwareVersion = NodeSoftwareVersion;
        NodeBackup.NodeHardwareVersion = NodeHardwareVersion;
        NodeBackup.NodeLuminaireSoftwareVersion = NodeLuminaireSoftwareVersion;
        NodeBackup.NodeLuminaireHardwareVersion = NodeLuminaireHardwareVersion;
        NodeBackup.NodeSerialNumber = NodeSerialNumber;
        NodeBackup.NodeProductType = NodeProductType;
        NodeBackup.NodeDimmLevel = NodeDimmLevel;
        NodeBackup.NodeDimmLevelReal = NodeDimmLevelReal;
        NodeBackup.NodeDimmPower = NodeDimmPower;
        NodeBackup.NodeDimmPowerReal = NodeDimmPowerReal;
        NodeBackup.NodeLastSeen = NodeLastSeen;
        NodeBackup.NodeShortIntervalSet = NodeShortIntervalSet;
        NodeBackup.NodeShortDateSet = NodeShortDateSet;
        NodeBackup.NodeLongIntervalSet = NodeLongIntervalSet;
        NodeBackup.NodeLongDateSet = NodeLongDateSet;
        NodeBackup.NodeShortIntervalReduced = NodeShortIntervalReduced;
        NodeBackup.NodeLongIntervalReduced = NodeLongIntervalReduced;
    }

    /**
     * Merges a freshly loaded copy of the same node into this one and then takes a new backup.
     * Folders are always replaced, and key and removal ids are taken only when non-empty. The rest
     * depends on NodeUploaded: an uploaded node adopts the incoming values wholesale, while a node
     * with local changes keeps every field it changed since the last backup. The non-uploaded path
     * needs NodeBackup to be set.
     */
    public void syncNode(Node incomingNode) {
        // Folder membership always comes from the incoming node, even when local changes are
        // pending.
        NodeFolders.clear();
        NodeFolders.addAll(incomingNode.NodeFolders);

        // Empty incoming key data is ignored, so a server copy without these values never erases
        // the local ones; a non-empty value replaces them in both branches.
        if(!incomingNode.NodeNetworkKey.isEmpty())
            NodeNetworkKey = incomingNode.NodeNetworkKey;

        if(!incomingNode.NodeNetworkKeyID.isEmpty())
            NodeNetworkKeyID = incomingNode.NodeNetworkKeyID;

        if(!incomingNode.NodeNetworkKeyRowVersion.isEmpty())
            NodeNetworkKeyRowVersion = incomingNode.NodeNetworkKeyRowVersion;

        if(!incomingNode.NodeToRemoveId.isEmpty())
            NodeToRemoveId = incomingNode.NodeToRemoveId;

        if(!incomingNode.NodeToRemoveRowVersion.isEmpty())
            NodeToRemoveRowVersion = incomingNode.NodeToRemoveRowVersion;

        // An uploaded node has no local edits to protect, so the incoming values win outright,
        // except that the version and serial strings are copied only when non-empty.
        if (NodeUploaded) {
            NodeNetworkAddress = incomingNode.NodeNetworkAddress;
            NodeUUIDHash = incomingNode.NodeUUIDHash;
            NodeLastTime = incomingNode.NodeLastTime;
            NodeCustomName = incomingNode.NodeCustomName;
            NodeModified = incomingNode.NodeModified;
            NodeCreated = incomingNode.NodeCreated;
            NodeDatabaseID = incomingNode.NodeDatabaseID;
            NodeGroupNodesID = incomingNode.NodeGroupNodesID;
            NodeRowVersion = incomingNode.NodeRowVersion;
            // Empty version or serial strings from the incoming node are skipped, so values the
            // device already reported survive a server copy that lacks them.
            if(!incomingNode.NodeSoftwareVersion.isEmpty())
                NodeSoftwareVersion = incomingNode.NodeSoftwareVersion;
            if(!incomingNode.NodeHardwareVersion.isEmpty())
                NodeHardwareVersion = incomingNode.NodeHardwareVersion;
            if(!incomingNode.NodeLuminaireSoftwareVersion.isEmpty())
                NodeLuminaireSoftwareVersion = incomingNode.NodeLuminaireSoftwareVersion;
            if(!incomingNode.NodeLuminaireHardwareVersion.isEmpty())
                NodeLuminaireHardwareVersion = incomingNode.NodeLuminaireHardwareVersion;
            if(!incomingNode.NodeSerialNumber.isEmpty())
                NodeSerialNumber = incomingNode.NodeSerialNumber;
            NodeProductType = incomingNode.NodeProductType;
            NodeLight = incomingNode.NodeLight;
            NodeIntendedPower = incomingNode.NodeIntendedPower;
            NodeDimmLevel = incomingNode.NodeDimmLevel;
            NodeManualPower = incomingNode.NodeManualPower;
            NodeDimmPower = incomingNode.NodeDimmPower;
            NodeLightReal = incomingNode.NodeLightReal;
            NodeDimmLevelReal = incomingNode.NodeDimmLevelReal;
            NodeDimmPowerReal = incomingNode.NodeDimmPowerReal;
            NodeShortIntervalSet = incomingNode.NodeShortIntervalSet;
            NodeShortIntervalReduced = incomingNode.NodeShortIntervalReduced;
            NodeShortDateSet = incomingNode.NodeShortDateSet;
            NodeLongIntervalSet = incomingNode.NodeLongIntervalSet;
            NodeLongIntervalReduced = incomingNode.NodeLongIntervalReduced;
            NodeLongDateSet = incomingNode.NodeLongDateSet;

            NodeDimmPowerRealRowVersion = incomingNode.NodeDimmPowerRealRowVersion;
            NodeDimmLevelRealRowVersion = incomingNode.NodeDimmLevelRealRowVersion;
            NodePowerRealRowVersion = incomingNode.NodePowerRealRowVersion;
            NodeShortIntervalSetRowVersion = incomingNode.NodeShortIntervalSetRowVersion;
            NodeShortIntervalReducedRowVersion = incomingNode.NodeShortIntervalReducedRowVersion;
            NodeShortDateSetRowVersion = incomingNode.NodeShortDateSetRowVersion;
            NodeLongIntervalSetRowVersion = incomingNode.NodeLongIntervalSetRowVersion;
            NodeLongIntervalReducedRowVersion = incomingNode.NodeLongIntervalReducedRowVersion;
            NodeLongDateSetRowVersion = incomingNode.NodeLongDateSetRowVersion;

            NodeDimmPowerRealId = incomingNode.NodeDimmPowerRealId;
            NodeDimmLevelRealId = incomingNode.NodeDimmLevelRealId;
            NodePowerRealId = incomingNode.NodePowerRealId;
            NodeShortIntervalSetId = incomingNode.NodeShortIntervalSetId;
            NodeShortIntervalReducedId = incomingNode.NodeShortIntervalReducedId;
            NodeShortDateSetId = incomingNode.NodeShortDateSetId;
            NodeLongIntervalSetId = incomingNode.NodeLongIntervalSetId;
            NodeLongIntervalReducedId = incomingNode.NodeLongIntervalReducedId;
            NodeLongDateSetId = incomingNode.NodeLongDateSetId;

            NodeIntendedPowerId = incomingNode.NodeIntendedPowerId;
            NodeManualPowerId = incomingNode.NodeManualPowerId;

            NodeAccumulatorCapacityId = incomingNode.NodeAccumulatorCapacityId;
            NodeControlInputStatusId = incomingNode.NodeControlInputStatusId;
            NodeRunTimeId = incomingNode.NodeRunTimeId;
            NodeAutonomieId = incomingNode.NodeAutonomieId;
            NodeTemperatureId = incomingNode.NodeTemperatureId;

            NodeAccumulatorCapacityRowVersion = incomingNode.NodeAccumulatorCapacityRowVersion;
            NodeControlInputStatusRowVersion = incomingNode.NodeControlInputStatusRowVersion;
            NodeRunTimeRowVersion = incomingNode.NodeRunTimeRowVersion;
            NodeAutonomieRowVersion = incomingNode.NodeAutonomieRowVersion;
            NodeTemperatureRowVersion = incomingNode.NodeTemperatureRowVersion;

            NodeIntendedPowerRowVersion = incomingNode.NodeIntendedPowerRowVersion;
            NodeManualPowerRowVersion = incomingNode.NodeManualPowerRowVersion;
            NodeLastSeen = incomingNode.NodeLastSeen;
            NodeConfigID = incomingNode.NodeConfigID;
            NodeConfigRowVersion = incomingNode.NodeConfigRowVersion;
            NodeLastError = incomingNode.NodeLastError;

            // When the config is not flagged new, it is marked as uploaded; a new config keeps the
            // flag it had before this call.
            if (!NodeConfigNew)
                NodeConfigUploaded = true;

        } else {
            // Three-way merge: each local value is replaced only if it still equals the backup,
            // which means nobody changed it locally since the last sync. For example, with backup
            // name "Hall", a local name "Hall" and incoming "Corridor", the name becomes
            // "Corridor"; had the local name been edited to "Stairs", it would stay "Stairs".
            if(NodeNetworkAddress == NodeBackup.NodeNetworkAddress)
                NodeNetworkAddress = incomingNode.NodeNetworkAddress;
            if (NodeUUIDHash == NodeBackup.NodeUUIDHash)
                NodeUUIDHash = incomingNode.NodeUUIDHash;
            if (NodeLastTime == NodeBackup.NodeLastTime)
                NodeLastTime = incomingNode.NodeLastTime;
            // The string fields use exact matching (see getDisplayName), so any local edit, even a
            // change of case, counts as a change and is kept.
            if(NodeCustomName.matches(Pattern.quote(NodeBackup.NodeCustomName)))
                NodeCustomName = incomingNode.NodeCustomName;
            if( NodeModified.matches(Pattern.quote(NodeBackup.NodeModified)))
                NodeModified = incomingNode.NodeModified;
            if( NodeCreated.matches(Pattern.quote(NodeBackup.NodeCreated)))
                NodeCreated = incomingNode.NodeCreated;
            if( NodeDatabaseID.matches(Pattern.quote(NodeBackup.NodeDatabaseID)))
                NodeDatabaseID = incomingNode.NodeDatabaseID;
            if( NodeGroupNodesID.matches(Pattern.quote(NodeBackup.NodeGroupNodesID)))
                NodeGroupNodesID = incomingNode.NodeGroupNodesID;
            // Version and serial strings need two conditions: the incoming value is non-empty and
            // the local value is unedited compared with the backup.
            if(!incomingNode.NodeSoftwareVersion.isEmpty() && NodeSoftwareVersion.matches(Pattern.quote(NodeBackup.NodeSoftwareVersion)))
                NodeSoftwareVersion = incomingNode.NodeSoftwareVersion;
            if(!incomingNode.NodeHardwareVersion.isEmpty() && NodeHardwareVersion.matches(Pattern.quote(NodeBackup.NodeHardwareVersion)))
                NodeHardwareVersion = incomingNode.NodeHardwareVersion;
            if(!incomingNode.NodeLuminaireSoftwareVersion.isEmpty() && NodeLuminaireSoftwareVersion.matches(Pattern.quote(NodeBackup.NodeLuminaireSoftwareVersion)))
                NodeLuminaireSoftwareVersion = incomingNode.NodeLuminaireSoftwareVersion;
            if(!incomingNode.NodeLuminaireHardwareVersion.isEmpty() && NodeLuminaireHardwareVersion.matches(Pattern.quote(NodeBackup.NodeLuminaireHardwareVersion)))
                NodeLuminaireHardwareVersion = incomingNode.NodeLuminaireHardwareVersion;
            if(!incomingNode.NodeSerialNumber.isEmpty() && NodeSerialNumber.matches(Pattern.quote(NodeBackup.NodeSerialNumber)))
                NodeSerialNumber = incomingNode.NodeSerialNumber;
            if(NodeProductType == NodeBackup.NodeProductType)
                NodeProductType = incomingNode.NodeProductType;
            if(NodeLight == NodeBackup.NodeLight)
                NodeLight = incomingNode.NodeLight;
            if(NodeIntendedPower == NodeBackup.NodeIntendedPower)
                NodeIntendedPower = incomingNode.NodeIntendedPower;
            if(NodeManualPower == NodeBackup.NodeManualPower)
                NodeManualPower = incomingNode.NodeManualPower;
            if(NodeDimmLevel == NodeBackup.NodeDimmLevel)
                NodeDimmLevel = incomingNode.NodeDimmLevel;
            if(NodeDimmPower == NodeBackup.NodeDimmPower)
                NodeDimmPower = incomingNode.NodeDimmPower;
            if(NodeLightReal == NodeBackup.NodeLightReal)
                NodeLightReal = incomingNode.NodeLightReal;
            if(NodeDimmLevelReal == NodeBackup.NodeDimmLevelReal)
                NodeDimmLevelReal = incomingNode.NodeDimmLevelReal;
            if(NodeDimmPowerReal == NodeBackup.NodeDimmPowerReal)
                NodeDimmPowerReal = incomingNode.NodeDimmPowerReal;
            if(NodeShortIntervalSet == NodeBackup.NodeShortIntervalSet)
                NodeShortIntervalSet = incomingNode.NodeShortIntervalSet;
            if(NodeShortIntervalReduced == NodeBackup.NodeShortIntervalReduced)
                NodeShortIntervalReduced = incomingNode.NodeShortIntervalReduced;
            if(NodeShortDateSet == NodeBackup.NodeShortDateSet)
                NodeShortDateSet = incomingNode.NodeShortDateSet;
            if(NodeLongIntervalSet == NodeBackup.NodeLongIntervalSet)
                NodeLongIntervalSet = incomingNode.NodeLongIntervalSet;
            if(NodeLongIntervalReduced == NodeBackup.NodeLongIntervalReduced)
                NodeLongIntervalReduced = incomingNode.NodeLongIntervalReduced;
            if(NodeLongDateSet == NodeBackup.NodeLongDateSet)
                NodeLongDateSet = incomingNode.NodeLongDateSet;
            if(NodeLastSeen.matches(Pattern.quote(NodeBackup.NodeLastSeen)))
                NodeLastSeen = incomingNode.NodeLastSeen;
            if(NodeShortIntervalSet == NodeBackup.NodeShortIntervalSet)
                NodeShortIntervalSet = incomingNode.NodeShortIntervalSet;
            if(NodeShortDateSet == NodeBackup.NodeShortDateSet)
                NodeShortDateSet = incomingNode.NodeShortDateSet;
            if(NodeLongIntervalSet == NodeBackup.NodeLongIntervalSet)
                NodeLongIntervalSet = incomingNode.NodeLongIntervalSet;
            if(NodeLongDateSet == NodeBackup.NodeLongDateSet)
                NodeLongDateSet = incomingNode.NodeLongDateSet;

            // Server ids and row versions are always taken from the incoming node, even with local
            // edits pending, so the next upload refers to the server's current records.
            NodeManualPowerId = incomingNode.NodeManualPowerId;
            NodeManualPowerRowVersion = incomingNode.NodeManualPowerRowVersion;
            NodeDimmPowerRealRowVersion = incomingNode.NodeDimmPowerRealRowVersion;
            NodeDimmLevelRealRowVersion = incomingNode.NodeDimmLevelRealRowVersion;
            NodePowerRealRowVersion = incomingNode.NodePowerRealRowVersion;
            NodeShortIntervalSetRowVersion = incomingNode.NodeShortIntervalSetRowVersion;
            NodeShortDateSetRowVersion = incomingNode.NodeShortDateSetRowVersion;
            NodeShortIntervalReducedRowVersion = incomingNode.NodeShortIntervalReducedRowVersion;
            NodeLongIntervalSetRowVersion = incomingNode.NodeLongIntervalSetRowVersion;
            NodeLongDateSetRowVersion = incomingNode.NodeLongDateSetRowVersion;
            NodeLongIntervalReducedRowVersion = incomingNode.NodeLongIntervalReducedRowVersion;
            NodeDimmLevelRealId = incomingNode.NodeDimmLevelRealId;
            NodeDimmPowerRealId = incomingNode.NodeDimmPowerRealId;
            NodePowerRealId = incomingNode.NodePowerRealId;
            NodeShortIntervalSetId = incomingNode.NodeShortIntervalSetId;
            NodeShortDateSetId = incomingNode.NodeShortDateSetId;
            NodeShortIntervalReducedId = incomingNode.NodeShortIntervalReducedId;
            NodeLongIntervalSetId = incomingNode.NodeLongIntervalSetId;
            NodeLongDateSetId = incomingNode.NodeLongDateSetId;
            NodeLongIntervalReducedId = incomingNode.NodeLongIntervalReducedId;

            NodeRowVersion = incomingNode.NodeRowVersion;
            NodeAccumulatorCapacityId = incomingNode.NodeAccumulatorCapacityId;
            NodeControlInputStatusId = incomingNode.NodeControlInputStatusId;
            NodeRunTimeId = incomingNode.NodeRunTimeId;
            NodeAutonomieId = incomingNode.NodeAutonomieId;
            NodeTemperatureId = incomingNode.NodeTemperatureId;

            NodeAccumulatorCapacityRowVersion = incomingNode.NodeAccumulatorCapacityRowVersion;
            NodeControlInputStatusRowVersion = incomingNode.NodeControlInputStatusRowVersion;
            NodeRunTimeRowVersion = incomingNode.NodeRunTimeRowVersion;
            NodeAutonomieRowVersion = incomingNode.NodeAutonomieRowVersion;
            NodeTemperatureRowVersion = incomingNode.NodeTemperatureRowVersion;

            NodeIntendedPowerRowVersion = incomingNode.NodeIntendedPowerRowVersion;
            NodeIntendedPowerId = incomingNode.NodeIntendedPowerId;
            NodeConfigID = incomingNode.NodeConfigID;
            NodeConfigRowVersion = incomingNode.NodeConfigRowVersion;
            // The incoming upload flag is copied first, and the following check can then override
            // it with true.
            NodeConfigUploaded = incomingNode.NodeConfigUploaded;
            NodeLastError = incomingNode.NodeLastError;

            if (!NodeConfigNew)
                NodeConfigUploaded = true;
        }
        // Taking the snapshot after merging makes the merged values the new baseline, so the next
        // syncNode treats only edits made after this point as local changes.
        makeBackup();
    }

    /**
     * The checks run in priority order: a pending delete wins over new, and a node that was never
     * uploaded reports "Modified" regardless of NodeUpdated.
     */
    public String getState() {
        if (NodeToDelete)
            return "Deleted";
        else if (NodeNew)
            return "Added";
        else if (NodeUploaded) {
            if(NodeUpdated)
                return "Modified";
            else
                return "Unchanged";
        } else
            return "Modified";
    }

    /**
     * For each per-value state method below, an empty server id means the value was never created
     * remotely ("Added"). Otherwise the node-wide NodeUploaded flag decides between "Modified" and
     * "Unchanged", so one pending change marks every existing value as modified. Here the id is
     * the dimming-level one, loaded in its fromJson presence group.
     */
    public String getDimmLevelState() {
        if (NodeDimmLevelRealId.isEmpty())
            return "Added";
        else {
            if (!NodeUploaded)
                return "Modified";
            else
                return "Unchanged";
        }
    }

    /**
     * Same rule, keyed on the dimming-power id that fromJson reads only when the dimming power key
     * is present.
     */
    public String getDimmPowerState() {
        if (NodeDimmPowerRealId.isEmpty())
            return "Added";
        else {
            if (!NodeUploaded)
                return "Modified";
            else
                return "Unchanged";
        }
    }

    /**
     * Same rule, keyed on the power id, which fromJson always reads and syncNode always copies.
     */
    public String getPowerState() {
        if (NodePowerRealId.isEmpty())
            return "Added";
        else {
            if (!NodeUploaded)
                return "Modified";
            else
                return "Unchanged";
        }
    }

    /**
     * Same rule for the short-interval-set id.
     */
    public String getShortIntervalSetState() {
        if (NodeShortIntervalSetId.isEmpty())
            return "Added";
        else {
            if (!NodeUploaded)
                return "Modified";
            else
                return "Unchanged";
        }
    }

    /**
     * Same rule for the short-interval-reduced id.
     */
    public String getShortIntervalReducedState() {
        if (NodeShortIntervalReducedId.isEmpty())
            return "Added";
        else {
            if (!NodeUploaded)
                return "Modified";
            else
                return "Unchanged";
        }
    }

    /**
     * Same rule for the short-date-set id.
     */
    public String getShortDateSetState() {
        if (NodeShortDateSetId.isEmpty())
            return "Added";
        else {
            if (!NodeUploaded)
                return "Modified";
            else
                return "Unchanged";
        }
    }

    /**
     * Same rule for the long-interval-set id.
     */
    public String getLongIntervalSetState() {
        if (NodeLongIntervalSetId.isEmpty())
            return "Added";
        else {
            if (!NodeUploaded)
                return "Modified";
            else
                return "Unchanged";
        }
    }

    /**
     * Same rule for the long-interval-reduced id.
     */
    public String getLongIntervalReducedState() {
        if (NodeLongIntervalReducedId.isEmpty())
            return "Added";
        else {
            if (!NodeUploaded)
                return "Modified";
            else
                return "Unchanged";
        }
    }

    /**
     * Same rule for the long-date-set id.
     */
    public String getLongDateSetState() {
        if (NodeLongDateSetId.isEmpty())
            return "Added";
        else {
            if (!NodeUploaded)
                return "Modified";
            else
                return "Unchanged";
        }
    }

    /**
     * Same rule for the accumulator capacity id, which syncNode copies from the incoming node in
     * both branches.
     */
    public String getAccumulatorCapacityState() {
        if (NodeAccumulatorCapacityId.isEmpty())
            return "Added";
        else {
            if (!NodeUploaded)
                return "Modified";
            else
                return "Unchanged";
        }
    }

    /**
     * Same rule for the run time id.
     */
    public String getRunTimeState() {
        if (NodeRunTimeId.isEmpty())
            return "Added";
        else {
            if (!NodeUploaded)
                return "Modified";
            else
                return "Unchanged";
        }
    }

    /**
     * Same rule for the autonomie id.
     */
    public String getAutonomieState() {
        if (NodeAutonomieId.isEmpty())
            return "Added";
        else {
            if (!NodeUploaded)
                return "Modified";
            else
                return "Unchanged";
        }
    }

    /**
     * Same rule for the control input status id.
     */
    public String getControlInputStatusState() {
        if (NodeControlInputStatusId.isEmpty())
            return "Added";
        else {
            if (!NodeUploaded)
                return "Modified";
            else
                return "Unchanged";
        }
    }

    /**
     * Same rule for the temperature id.
     */
    public String getTemperatureState() {
        if (NodeTemperatureId.isEmpty())
            return "Added";
        else {
            if (!NodeUploaded)
                return "Modified";
            else
                return "Unchanged";
        }
    }

    /**
     * Same rule for the network key id; syncNode only fills that id from a non-empty incoming
     * value, so once set it cannot go back to "Added" through a sync.
     */
    public String getNetworkKeyState() {
        if (NodeNetworkKeyID.isEmpty())
            return "Added";
        else {
            if (!NodeUploaded)
                return "Modified";
            else
                return "Unchanged";
        }
    }

    /**
     * Same rule for the removal id, which also changes only on a non-empty incoming value.
     */
    public String getToRemoveState() {
        if (NodeToRemoveId.isEmpty())
            return "Added";
        else {
            if (!NodeUploaded)
                return "Modified";
            else
                return "Unchanged";
        }
    }

    /**
     * Same rule for the intended power id.
     */
    public String getIntendedState() {
        if (NodeIntendedPowerId.isEmpty())
            return "Added";
        else {
            if (!NodeUploaded)
                return "Modified";
            else
                return "Unchanged";
        }
    }

    /**
     * Same rule for the manual power id; when fromJson uses its fallback for manual power, this id
     * stays empty and the state is "Added".
     */
    public String getManualState() {
        if (NodeManualPowerId.isEmpty())
            return "Added";
        else {
            if (!NodeUploaded)
                return "Modified";
            else
                return "Unchanged";
        }
    }

    /**
     * Returns whether the node should be kept. An empty database id first forces the node back to
     * new and not uploaded. The node is kept when it has a group-nodes id; without one, the result
     * equals NodeToRemove.
     */
    public boolean recheck() {
        if(NodeDatabaseID.isEmpty()) {
            NodeNew = true;
            NodeUploaded = false;
        }
        if(NodeGroupNodesID.isEmpty())
            return NodeToRemove;
        return true;
    }

    /**
     * Only forwards to the shared test log; see NodeLastTest about shared references.
     */
    public void addManualEntry(LogbookManualEntry entry) {
        NodeTestLog.addManualEntry(entry);
    }

    /**
     * Records a new value for one error code and keeps flags, tickets and the
     * communication-failure state in step. It returns the CloudEvents to publish, which are
     * non-empty only when an open permanent ticket is lowered. updateTime is in seconds. activity
     * supplies the localized text and is dereferenced only when a record needs a title or message.
     */
    public ArrayList<CloudEvent> putError(int code, boolean error, long updateTime, Activity activity) {
        // The previous value is read before the put so the code-1 rising-edge check further down
        // can compare old and new. It is unboxed, so code must already be a key in the map.
        boolean oldError = NodeErrorsKnown.get(code);
        NodeErrorsKnown.put(code, error);
        boolean ticketKnown = false;
        ArrayList<CloudEvent> events = new ArrayList<CloudEvent>();

        // Only the first active flag for this code is considered. A cleared error closes that flag
        // rather than removing it, and a flag found active while the error persists is left
        // unchanged.
        for(StatusFlag F : NodeFlags) {
            if (F.SFErrorId == code && F.SFActive) {
                ticketKnown = true;
                if (!error) {
                    F.SFActive = false;
                    F.SFUploaded = false;

                    // updateTime is multiplied by 1000 to get milliseconds, for example 1500 s
                    // becomes 1,500,000 ms. The time is then formatted in GMT without any zone
                    // suffix. SimpleDateFormat is not thread-safe, which is why each use builds
                    // its own instance.
                    Date stampUTC = new Date(updateTime * 1000);
                    SimpleDateFormat stampFormatUTC = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
                    stampFormatUTC.setTimeZone(TimeZone.getTimeZone("GMT"));
                    F.SFActiveUntil = stampFormatUTC.format(stampUTC);
                }
                break;
            }
        }
        // A new flag is created only when no active flag exists and the error is present; clearing
        // an error that has no active flag changes nothing here.
        if(!ticketKnown) {
            if (error) {
                StatusFlag F = new StatusFlag();

                F.SFErrorId = code;
                F.SFNodeId = NodeNetworkAddress;
                F.SFNodeDID = NodeDatabaseID;
                F.SFSeverity = 3;
                F.SFActive = true;

                Date stampUTC = new Date(updateTime * 1000);
                SimpleDateFormat stampFormatUTC = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
                stampFormatUTC.setTimeZone(TimeZone.getTimeZone("GMT"));
                F.SFActiveFrom = stampFormatUTC.format(stampUTC);
                F.SFActiveUntil = "";

                F.SFNew = true;
                F.SFUploaded = false;
                // The id is the position the flag will take in the list: with three flags already
                // stored, the new one gets 3.
                F.SFId = NodeFlags.size();
                F.SFDatabaseId = createRandomId();

                String title = "";
                String desc = "";
                // The English type key goes to SFTypeId and the localized title to SFDescription.
                // A code outside 1 to 10 matches no case and leaves both empty.
                switch (F.SFErrorId) {
                    case 1:
                        title = activity.getString(R.string.error_descriptor_1);
                        desc = "CommunicationFailure";
                        break;
                    case 2:
                        title = activity.getString(R.string.error_descriptor_2);
                        desc = "ElectronicFailure";
                        break;
                    case 3:
                        title = activity.getString(R.string.error_descriptor_3);
                        desc = "BatteryFailure";
                        break;
                    case 4:
                        title = activity.getString(R.string.error_descriptor_4);
                        desc = "IlluminantFailure";
                        break;
                    case 5:
                        title = activity.getString(R.string.error_descriptor_5);
                        desc = "TestlogFailure";
                        break;
                    case 6:
                        title = activity.getString(R.string.error_descriptor_6);
                        desc = "TestFailure";
                        break;
                    case 7:
                        title = activity.getString(R.string.error_descriptor_7);
                        desc = "TestStartFailure";
                        break;
                    case 8:
                        title = activity.getString(R.string.error_descriptor_8);
                        desc = "TestEndFailure";
                        break;
                    case 9:
                        title = activity.getString(R.string.error_descriptor_9);
                        desc = "TestTimeFailure";
                        break;
                    case 10:
                        title = activity.getString(R.string.error_descriptor_10);
                        desc = "BatteryChargingFailure";
                        break;
                }
                F.SFTypeId = desc;
                F.SFDescription = title;

                NodeFlags.add(F);
            }
        }

        // Only the transition from absent to present stamps the failure time and writes an
        // automatic logbook entry, so repeated reports of the same failure do not add entries.
        // Clearing code 1 resets the time to 0.
        if((code == 1) && !oldError && error) {
            NodeCommunicationFailure = System.currentTimeMillis();
            LogbookManualEntry mE = new LogbookManualEntry();
            mE.LMEType = 0;
            mE.LMETime = updateTime;
            mE.LMEAutomatic = true;
            mE.LMEEntryErrorCommunication = true;
            mE.LMEEntryError = true;
            mE.LMENodeID = NodeNetworkAddress;
            addManualEntry(mE);
        } else if((code == 1) && !error)
            NodeCommunicationFailure = 0;

        // The flag variable is reused to track whether a matching ticket exists.
        ticketKnown = false;
        // Tickets are kept only for codes that NodeError.isPermanent reports as permanent; every
        // other code produces flags alone.
        if(NodeError.isPermanent(code)) {
            for(CloudTicket T : NodeTickets) {
                // An open ticket is one at severity 3; a lowered ticket at severity 1 no longer
                // matches, so a recurring error opens a fresh ticket.
                if (T.CTErrorId == code && T.CTSeverity == 3) {
                    ticketKnown = true;
                    if (!error) {
                        // Clearing the error lowers the ticket to severity 1 and marks it for
                        // upload instead of deleting it, and it adds an event describing the new
                        // severity.
                        T.CTSeverity = 1;
                        T.CTUploaded = false;

                        CloudEvent newEvent = new CloudEvent();
                        newEvent.CELogLevel = 0;
                        // The message is filled from the ticket title and the severity string read
                        // after the drop to 1. Both event timestamps use the same update time.
                        newEvent.CEDefaultMessage = activity.getString(R.string.event_ticket_severity, T.CTTitle, T.getSeverityString());
                        Date stamp = new Date(updateTime * 1000);
                        SimpleDateFormat stampFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
                        stampFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
                        newEvent.CETimeStampUTC = stampFormat.format(stamp);
                        newEvent.CETimeStampGatewayUTC = stampFormat.format(stamp);
                        newEvent.CENodeDID = NodeDatabaseID;
                        newEvent.CENodeId = NodeNetworkAddress;
                        newEvent.CENodeEvent = true;
                        events.add(newEvent);
                    }
                    break;
                }
            }
            // A new open ticket is created only when the error is present and no open ticket
            // exists for this code.
            if(!ticketKnown) {
                if (error) {
                    CloudTicket T = new CloudTicket();

                    T.CTErrorId = code;
                    T.CTSeverity = 3;
                    T.CTState = 0;
                    T.CTNodeId = NodeNetworkAddress;
                    T.CTNodeDID = NodeDatabaseID;

                    T.CTNew = true;
                    T.CTUploaded = false;
                    // As with flags, the id is the list size before adding.
                    T.CTId = NodeTickets.size();
                    T.CTDatabaseId = createRandomId();

                    String title = "";
                    String desc = "";
                    String type = "";
                    // Codes 2, 3 and 4 get a separate localized description text; the other codes
                    // reuse the title text as the description.
                    switch (T.CTErrorId) {
                        case 1:
                            title = activity.getString(R.string.error_descriptor_1);
                            desc = activity.getString(R.string.error_descriptor_1);
                            type = "CommunicationFailure";
                            break;
                        case 2:
                            title = activity.getString(R.string.error_descriptor_2);
                            desc = activity.getString(R.string.error_text_2);
                            type = "ElectronicFailure";
                            break;
                        case 3:
                            title = activity.getString(R.string.error_descriptor_3);
                            desc = activity.getString(R.string.error_text_3);
                            type = "BatteryFailure";
                            break;
                        case 4:
                            title = activity.getString(R.string.error_descriptor_4);
                            desc = activity.getString(R.string.error_text_4);
                            type = "IlluminantFailure";
                            break;
                        case 5:
                            title = activity.getString(R.string.error_descriptor_5);
                            desc = activity.getString(R.string.error_descriptor_5);
                            type = "TestlogFailure";
                            break;
                        case 6:
                            title = activity.getString(R.string.error_descriptor_6);
                            desc = activity.getString(R.string.error_descriptor_6);
                            type = "TestFailure";
                            break;
                        case 7:
                            title = activity.getString(R.string.error_descriptor_7);
                            desc = activity.getString(R.string.error_descriptor_7);
                            type = "TestStartFailure";
                            break;
                        case 8:
                            title = activity.getString(R.string.error_descriptor_8);
                            desc = activity.getString(R.string.error_descriptor_8);
                            type = "TestEndFailure";
                            break;
                        case 9:
                            title = activity.getString(R.string.error_descriptor_9);
                            desc = activity.getString(R.string.error_descriptor_9);
                            type = "TestTimeFailure";
                            break;
                        case 10:
                            title = activity.getString(R.string.error_descriptor_10);
                            desc = activity.getString(R.string.error_descriptor_10);
                            type = "BatteryChargingFailure";
                            break;
                    }
                    T.CTTitle = title;
                    T.CTDescription = desc;
                    T.CTTypeId = type;

                    NodeTickets.add(T);
                }
            }
        }
        // Empty unless a permanent ticket was lowered during this call; at most one event is
        // returned.
        return events;
    }

    /**
     * Rebuilds a flag the server already holds, identified by code and databaseID. It always marks
     * the error as present, even when the flag already exists and nothing else changes. A new flag
     * is marked as not new and already uploaded, so it is not sent again.
     */
    public void reputStatusFlag(int code, String databaseID, long updateTime, Activity activity) {
        // The put happens before the duplicate check, so the error map is updated even when the
        // method returns early.
        NodeErrorsKnown.put(code, true);
        for (StatusFlag F : NodeFlags) {
            // Matching needs both the same code and the exact database id; the same code with
            // another id adds a second flag.
            if (F.SFErrorId == code && (F.SFDatabaseId.matches(Pattern.quote(databaseID)))) {
                return;
            }
        }
        {
            StatusFlag F = new StatusFlag();

            F.SFErrorId = code;
            F.SFNodeId = NodeNetworkAddress;
            F.SFNodeDID = NodeDatabaseID;
            F.SFSeverity = 3;
            F.SFActive = true;

            Date stampUTC = new Date(updateTime * 1000);
            SimpleDateFormat stampFormatUTC = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
            stampFormatUTC.setTimeZone(TimeZone.getTimeZone("GMT"));
            F.SFActiveFrom = stampFormatUTC.format(stampUTC);
            F.SFActiveUntil = "";

            // Marked as already on the server, unlike the flags putError creates, which are new
            // and still pending upload.
            F.SFNew = false;
            F.SFUploaded = true;
            F.SFId = NodeFlags.size();
            F.SFDatabaseId = databaseID;

            String title = "";
            String desc = "";
            switch (F.SFErrorId) {
                case 1:
                    title = activity.getString(R.string.error_descriptor_1);
                    desc = "CommunicationFailure";
                    break;
                case 2:
                    title = activity.getString(R.string.error_descriptor_2);
                    desc = "ElectronicFailure";
                    break;
                case 3:
                    title = activity.getString(R.string.error_descriptor_3);
                    desc = "BatteryFailure";
                    break;
                case 4:
                    title = activity.getString(R.string.error_descriptor_4);
                    desc = "IlluminantFailure";
                    break;
                case 5:
                    title = activity.getString(R.string.error_descriptor_5);
                    desc = "TestlogFailure";
                    break;
                case 6:
                    title = activity.getString(R.string.error_descriptor_6);
                    desc = "TestFailure";
                    break;
                case 7:
                    title = activity.getString(R.string.error_descriptor_7);
                    desc = "TestStartFailure";
                    break;
                case 8:
                    title = activity.getString(R.string.error_descriptor_8);
                    desc = "TestEndFailure";
                    break;
                case 9:
                    title = activity.getString(R.string.error_descriptor_9);
                    desc = "TestTimeFailure";
                    break;
                case 10:
                    title = activity.getString(R.string.error_descriptor_10);
                    desc = "BatteryChargingFailure";
                    break;
            }
            F.SFTypeId = desc;
            F.SFDescription = title;

            NodeFlags.add(F);
        }

    }

    /**
     * Rebuilds a ticket the server already holds, with the same steps as reputStatusFlag: mark the
     * error present, skip an exact code and id match, and otherwise add an open severity-3 ticket
     * marked as already uploaded.
     */
    public void reputTicket(int code, String databaseID, long updateTime, Activity activity) {
        NodeErrorsKnown.put(code, true);
        for (CloudTicket T : NodeTickets) {
            // The duplicate check ignores severity, so a lowered ticket with the same id also
            // stops a new one from being added.
            if (T.CTErrorId == code && (T.CTDatabaseId.matches(Pattern.quote(databaseID)))) {
                return;
            }
        }
        {
            CloudTicket T = new CloudTicket();

            T.CTErrorId = code;
            T.CTSeverity = 3;
            T.CTState = 0;
            T.CTNodeId = NodeNetworkAddress;
            T.CTNodeDID = NodeDatabaseID;

            // Not new and already uploaded, so the upload logic has nothing left to send for this
            // ticket.
            T.CTNew = false;
            T.CTUploaded = true;
            T.CTId = NodeTickets.size();
            T.CTDatabaseId = databaseID;

            String title = "";
            String desc = "";
            // Titles and descriptions follow the same mapping as in putError, with separate texts
            // for codes 2, 3 and 4; this switch sets no type key.
            switch (T.CTErrorId) {
                case 1:
                    title = activity.getString(R.string.error_descriptor_1);
                    desc = activity.getString(R.string.error_descriptor_1);
                    break;
                case 2:
                    title = activity.getString(R.string.error_descriptor_2);
                    desc = activity.getString(R.string.error_text_2);
                    break;
                case 3:
                    title = activity.getString(R.string.error_descriptor_3);
                    desc = activity.getString(R.string.error_text_3);
                    break;
                case 4:
                    title = activity.getString(R.string.error_descriptor_4);
                    desc = activity.getString(R.string.error_text_4);
                    break;
                case 5:
                    title = activity.getString(R.string.error_descriptor_5);
                    desc = activity.getString(R.string.error_descriptor_5);
                    break;
                case 6:
                    title = activity.getString(R.string.error_descriptor_6);
                    desc = activity.getString(R.string.error_descriptor_6);
                    break;
                case 7:
                    title = activity.getString(R.string.error_descriptor_7);
                    desc = activity.getString(R.string.error_descriptor_7);
                    break;
                case 8:
                    title = activity.getString(R.string.error_descriptor_8);
                    desc = activity.getString(R.string.error_descriptor_8);
                    break;
                case 9:
                    title = activity.getString(R.string.error_descriptor_9);
                    desc = activity.getString(R.string.error_descriptor_9);
                    break;
                case 10:
                    title = activity.getString(R.string.error_descriptor_10);
                    desc = activity.getString(R.string.error_descriptor_10);
                    break;
            }
            T.CTTitle = title;
            T.CTDescription = desc;

            NodeTickets.add(T);
        }

    }
}
