package lordetro.rpbluetoothcontrol;

import android.graphics.drawable.Drawable;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.UUID;

/**
 * One interface for app-level operations: node, group and object lookup, message queueing, tests,
 * cloud status and settings. Several parameter and return types are nested in MainActivity, so
 * this file compiles only together with that class.
 */
public interface ActivityController {
    void saveData(boolean triggerBackup);
    void restartCentralMonitor();
    void restartBluetoothCrashResolver();
    /**
     * timeout is an int here, while postTimeout takes a long, so very long waits fit only the
     * latter. useTimeout is passed separately from timeout.
     */
    void queueMessage(String address, byte[] data, int responseFlag, boolean useMessageFilter, int timeout, boolean useTimeout, String message);
    /**
     * Takes the same arguments as queueMessage plus a Runnable, so a parameter change to one
     * should be mirrored in the other.
     */
    void queueMessageWithRunner(String address, byte[] data, int responseFlag, boolean useMessageFilter, int timeout, boolean useTimeout, String message, Runnable tr);
    /**
     * The Runnable is the only handle for a posted timeout.
     */
    void postTimeout(long timeout, Runnable tr);
    /**
     * Cancelling therefore needs the same Runnable instance that was given to postTimeout.
     */
    void cancelTimeout(Runnable tr);
    void swapFragment(MainActivity.FragmentID fid);
    void makeCLE(String type, String message);
    void debug(String s);
    void stopNotifications();
    void setNodeListener(NodeListener l);
    /**
     * A missing node is reported through NodeNotFoundError. getGroup below declares no such error
     * for a missing group.
     */
    Node getDevice(Integer NID) throws NodeNotFoundError;
    void deleteObject(int OID);
    NodeGroup getGroup(Integer GID);
    void swapBack();
    CentralModeData getCurrentCMData();
    /**
     * Takes lists of IDs and returns the matching nodes or groups. Both use ArrayList rather than
     * List, so callers must pass that concrete type.
     */
    ArrayList<Node> getDevices(ArrayList<Integer> deviceIDs);
    ArrayList<NodeGroup> getGroups(ArrayList<Integer> groupIDs);
    void TestFinished(int NID, boolean manual);
    void masterDelete(int subtaskFlag, ArrayList<Integer> missingNIDs);
    void createStatusNode(int NID,boolean on, boolean off);
    void createStatusGroup(int GID,boolean on, boolean off);
    void nextUpload();
    void shortDateTimeout(int NID);
    void resetErrors(int id, String category);
    void setStatusGPS(boolean set);
    long getCurrentUnixTime();
    boolean isNothingHappening();
    void NetstateRequestFailed();
    void TestlogRequestFailed();
    void TestlogDownloadFailed(TestLog tl, int RID);
    void NetstateDownloadFailed(ArrayList<Node> netstateNodes);
    void Generic2(byte[] data, int NID);
    void Generic3(byte[] data, int NID);
    MainActivity.UserLevel getUserLevelByProject(int RID);
    String getSavedData();
    void setSavedData(String s);
    String getAgreementText(boolean isCloudAgreement);
    boolean exportProject(int projectID);
    /**
     * Pairs with getTemporaryEnvironment and isTempEnvActive, which are kept apart from
     * setEnvironment and getEnvironment.
     */
    void setTemporaryEnvironment(int page);

    void userAgreed();
    void userDisagreed();

    void setGPSEnabled(boolean set);
    ArrayList<Integer> getActiveNetworkIDs();
    CentralMonitor getCentralMonitor();
    void handleTestlogError(int RID, long lastTestlogTimestamp);


    void setPromptRequired(boolean promptRequired);
    void uploadCLE(CloudLoggingEntry entry);
    String getTermsLanguage();
    boolean seenDataAgreement();
    boolean acknowledgedUserAgreement();
    boolean acknowledgedDataAgreement();
    void dataAgreed();
    void dataDisagreed();

    void uploadNode(int NID);
    void uploadPermission(String email);
    void uploadPermissionUpdate(String email);
    void checkUploadTimeouts();
    void setBackListener(BackListener l);
    void setLoginListener(LoginListener l);
    void updateLanguageNoReset(String lang);

    void languageLogout(String lang);
    void languageNoLogout(String lang);
    void updatePermission(String email);
    void uploadNodeConfig(int NID);
    void uploadGroup(int GID);
    String getToken();
    boolean isPluggedIn();
    boolean hasBeenDestroyed();
    void reloadAllData();
    void setTemporaryNetwork(String appSetting);
    void stopTemporaryNetwork();
    ArrayList<NodeError> getNodeErrors(int NID, boolean filtered);
    ArrayList<NodeError> getObjectErrors(boolean filtered);
    ArrayList<NodeError> getErrors(boolean filtered);

    void addNodestate(Node temp);
    void getScanStatus();
    void createStatus(int NID, boolean on, boolean off);
    void recheckErrors();
    void setUseTemporaryStatus(Boolean set);
    boolean checkForError(TestResult testResult, int eid, boolean save);
    boolean isCentralActive();
    long getLastConnect();
    void setLimited(boolean b);
    RPObject getActiveObject();
    void collectNetworkKeys();
    void recheckNodeErrors(int NID);
    void applyKeys();
    boolean isNodeOK(int NID);
    String getLogbookTimestamp();
    String getTimestamp();
    boolean isCentralFeatureEnabled();
    void retryTestlogDownload(boolean manual, String subCategory);
    /**
     * Takes a type code and returns an int, unlike getSymbol, which returns a Drawable.
     */
    int getNodeSymbol(int type);
    void setTestParameters(boolean manual, long timeout, int numTries, String appSetting);
    void deleteGroup(int GID);
    NodeGroup getSpecialGroupAll();
    void clearNodeErrors(int NID);
    boolean isBridgeConnected();
    boolean getStaging();
    void applyStaging(boolean b);
    int getEnvironment();
    int getTemporaryEnvironment();
    void setAutoconnect(boolean appSetting);
    boolean getAutoconnect();
    String getBase32Address(UUID deviceUUID);
    Drawable getImage(String appSetting);
    Drawable getSymbol(String appSetting);
    void hideSytemUI(boolean b);
    ArrayList<String> loadContactData();
    ArrayList<NodeError> gatherErrors(boolean apply);
    void cloudStatusCommand();
    void cloudStatusUpload();
    void cloudStatusDownload();
    void cloudStatusIdle();
    void loadCloudData();
    void doCloudCheck();
    boolean AssociationScanRunning();
    void stopAssociationScan();
    /**
     * The parameter named UUID is a String here, while getBase32Address takes a java.util.UUID.
     */
    boolean associateDevice(String base32_address, int newID, String UUID);
    boolean checkForPermission(String tag);
    boolean checkPermissionsForLogbook();
    boolean checkPermissionsForDataExport();
    boolean checkPermissionsForDataImport();
    Drawable getPlanGraphic(String appSetting);
    void setEnvironment(int appSetting);
    void NetstateResultReceived();
    void cloudStatusCommandError();
    void cloudStatusDownloadError();
    void cloudStatusUploadError();
    void startCentralFromSettings();
    void setTestStatusListener(TestStatusListener l);
    void startBridgeScan(boolean b);
    void startAssociationScan();
    void importFile(File file);
    ArrayList<File> getImportFiles();
    void uploadEvent(CloudEvent cloudEvent);

    /**
     * The chosenObject forms take an object ID. The no-argument overloads further down take none,
     * so keep both forms when one changes.
     */
    RPObject getObject(int chosenObject);
    ArrayList<Node> getObjectDevices(int chosenObject);
    ArrayList<NodeGroup> getObjectGroups();
    ArrayList<Integer> getObjectGroupIDs(int chosenObject);
    ArrayList<Integer> getObjectDeviceIDs(int chosenObject);
    ArrayList<Node> getObjectDevices();
    ArrayList<Integer> getObjectDeviceIDs();
    ArrayList<Node> getAllDevices();
    NodeGroup getActiveGroup();
    /**
     * Declares NodeNotFoundError like getDevice, while getActiveGroup and getActiveObject declare
     * nothing.
     */
    Node getActiveNode() throws NodeNotFoundError;
    boolean isObjectNameAvailable(String text);
    /**
     * Same question as isObjectNameAvailable, with an extra boxed object ID. The group and plan
     * checks follow the same pairing.
     */
    boolean isObjectNameAvailableExcept(String text, Integer OID);
    /**
     * final on an interface parameter has no effect on implementations. This holds for every final
     * parameter in this interface.
     */
    void masterDelete2(final String subCategory, ArrayList<Integer> missingNIDs);
    void detectedError(int code, int appSetting, long date, boolean shortError, boolean longError);
    void setScanListener(ScanListener l);
    boolean isGPSEnabled();
    void updateGPS(double latitude, double longitude);
    double getLatitude();
    double getLongitude();
    void blockLight(int NID, String appSetting);
    void requestNetstate(int newNetstateRequestStep, boolean useTemporaryStatus, String s);
    ArrayList<Node> getAvailableNodes();
    String getUtcTimestamp();
    boolean isLimited();
    boolean checkIntervalDate(int NID, String command);
    boolean isGroupNameAvailable(String groupName);
    boolean isGroupNameAvailableExcept(String groupName, Integer GID);
    void uploadStatusFlag(StatusFlag sf);
    void debugDetailsUpdate(int mID);
    boolean hasDevice(int subCategory);
    NodeGroup createGroup(String groupName);
    boolean isObjectChosen();
    ArrayList<NodeGroup> getAllGroups(boolean b);
    ArrayList<NodeGroup> getAvailableGroups();
    ArrayList<RPObject> getAllObjects();
    void cancelNodeDownload(int RID);
    void uploadObject(int OID);
    void doAfterRestart(Runnable tr);
    void finishedLoading();
    void saveCentralModeData(CentralModeData newData);
    /**
     * Email addresses are looked up by an int index, while addEmail takes only the address.
     * getEmailNumber returns a count for that index range.
     */
    String getEmail(int communication);
    void changeEmail(String s, int communication);
    void deleteEmail(int communication);
    void addEmail(String e);
    void setActiveEmail(int communication);
    void requestAuth();
    void sendMessage(byte[] data, int subCategory, String s);
    void setTestTimeListener(TestTimeListener l);
    int getLocale();
    void checkCommand();

    void requestInit();
    boolean isTempEnvActive();
    void shortTestTimeout(int RID);
    void longTestTimeout(int RID);
    void displayImage(String appSetting);
    void lastLongAckReceived(int RID, long delay);
    void intervalLongAckReceived(int RID, String description);
    void uploadStatusEntryBook(File file, final String description, final String target, final String reportID,final String targetHints);
    boolean isGuestTemporary();
    RPObject createObject(String objectName);
    void selectSymbol();
    void createSymbol();
    void selectPlan();
    void createPlan();
    void uploadTicket(CloudTicket ct);
    void restartCommunication();
    boolean finishedInit();
    boolean isObjectPlanNameAvailable(RPObject rop, String objectName);
    void setMainRestarted(boolean b);

    void waitSaving();
    void startCentralService();
    void autoLight(final int NID, boolean needsResponse, final String appSetting);
    void reqDissassocNode(int NID, String description);
    boolean areNodeErrorsKnown(int NID);
    void onLightWithRunner(final int NID, boolean needsResponse, final String appSetting, Runnable tr);
    void offLightWithRunner(final int NID, boolean needsResponse, final String appSetting, Runnable tr);
    boolean isStartup();
    void updateCMS(boolean doBlock, boolean doStatus, boolean doShortTests, boolean doLongTests, boolean restart);
    MainActivity.LoginLevel getLoginLevel();

    void createCentralLogFile();
    void cancelDownload();
    MainActivity.UserLevel getUserLevel();
    boolean hasSavedObjectEditorData();
    void saveObjectEditorData(ObjectEditorData oed);
    boolean getBridgeFailureFlag();
    void uploadLogbookPdf(File file);
    void cancelLoading();

    void setLightState(int NID, int appSetting);
    void createEvent(CloudEvent cloudEvent);
    void startSecondaryWarnSounds();
    void requestNodestate(int NID, String tag);
    void requestTestlog(int waitTime, String tag);
    void getTemperature(int nodeID , String tag);
    void setUNIXTime(int nodeID, String tag);
    void getInitData(int nodeID, String tag);
    void resetTestlog(int waitTime, String tag);
    void setFilterPerimeter(int value);
    void setFilterAvailableUse(boolean set);
    void setFilterPerimeterUse(boolean set);
    /**
     * Typed as LinkedHashMap rather than Map, so insertion order of the Integer-keyed entries is
     * part of what setter and getter exchange.
     */
    void setTemporaryDone(LinkedHashMap<Integer, Boolean> dataSeenBeforeRotate);
    LinkedHashMap<Integer, Boolean> getTemporaryDone();
    void setTemporaryStatus(LinkedHashMap<Integer, Boolean> tempStatus);
    LinkedHashMap<Integer, Boolean> getTemporaryStatus();
    void stopSecondaryWarnSounds();
    int getFilterPerimeter();
    boolean getFilterAvailableUse();
    boolean getFilterPerimeterUse();
    boolean getPluggedInFailureFlag();
    boolean getPromptRequired();
    void setBridgeFailureFlag(boolean b);
    void setPluggedInFailureFlag(boolean b);
    void startIDfunction(int NID, String data);

    void Generic4(byte[] data, int nodeID);
    void BridgeDisconnect();
    void BridgeConnect(final String s);

    void showNotice(String msg);

    void disassociateNodeTimeout();
    void NodestateReceived(int nodeID);

    void setLightListener(LightListener l);
    void setImageListener(ImageListener l);
    void setLoadingListener(LoadingListener l);
    void unblockLight(int NID, String appSetting);
    boolean disassociateNode(int NID);
    boolean isApplicationStillLiving();
    void setDisassociationListener(DisassociationListener l);
    void NodestateTimedOut(int nodeID);
    void disassociationRunnerCancel();
    /**
     * Besides the raw status byte, two flags are passed separately, so the byte alone does not
     * carry them.
     */
    void StatusReceived(int nodeID, int statusByte, boolean dataChanged, boolean dataTimeout);
    void TestlogResultReceived(int nodeID, int inQueueLength);
    void recheckDevices();
    boolean mainRestarted();
    void stopBridgeScan();
    void recheckUploads();
    void showCloudNotice(String msg);
    /**
     * Each request kind has a TimedOut callback here and a matching Received callback further
     * down. A new request kind needs both.
     */
    void AutonomieTimedOut(int nodeID);
    void EmergencyTimedOut(int nodeID);
    void Generic1TimedOut(int nodeID);
    void Generic2TimedOut(int nodeID);
    void Generic3TimedOut(int nodeID);
    void Generic4TimedOut(int nodeID);
    void Generic5TimedOut(int nodeID);
    void Generic6TimedOut(int nodeID);
    void Generic7TimedOut(int nodeID);
    void Generic8TimedOut(int nodeID);
    void Generic9TimedOut(int nodeID);
    void ReqExtraTimedOut(int nodeID);
    void TemperatureTimedOut(int nodeID);

    void addPermission(String email);
    /**
     * Only AutonomieReceived carries payload text, and the other Received callbacks pass just the
     * node ID.
     */
    void AutonomieReceived(int nodeID, String data);
    void EmergencyReceived(int nodeID);
    void Generic1Received(int nodeID);
    void Generic2Received(int nodeID);
    void Generic3Received(int nodeID);
    void Generic4Received(int nodeID);
    void Generic5Received(int nodeID);
    void Generic6Received(int nodeID);
    void Generic7Received(int nodeID);
    void Generic8Received(int nodeID);
    void Generic9Received(int nodeID);
    void ConfigReceived(int nodeID);
    void ConfigTimedOut(int nodeID);
    void TemperatureReceived(int nodeID);
    void requestTestlogUpdate(int waitTime, String tag);


    /**
     * Generic1 to Generic9 all take the raw byte array and a node ID. Generic2 and Generic3 name
     * that ID NID.
     */
    void Generic1(byte[] data, int nodeID);
    void checkDimm(int waitTime, String data);
    void setDimm(int waitTime, int layer, boolean dimm_on,String tag);
    void ConfigCanceled(int NID);

    void powerDimm(int waitTime, boolean on, boolean batt, String tag);

    void setCentralListener(CentralListener l);

    void getStatus(int nodeID, String tag);
    void checkDimmGroup(int waitTime, String data);
    void setDate(int waitTime, int date, boolean overwrite, String tag);
    void lightAckReceived(int NID);
    void setAutotest(int NID, String tag);
    void setAutotestEnabled(int NID, boolean activate, boolean sunday, String tag);
    boolean cloudLoadFinished();

    void checkLight(int NID, String tag);
    void checkLightsObject(int NID);
    void onLight(int waitTime, boolean needsResponse, String tag);
    void offLight(int waitTime, boolean needsResponse, String tag);
    void toggleLight(int NID, String tag);
    void checkLightsGroup(int NID, String tag);
    boolean autostartCheck();
    Node getRandomDeviceFromGroup(int GID);

    void loginResult(boolean b, MainActivity.LoginLevel loginLevel);

    void Generic5(byte[] data, int nodeID);
    void Generic6(byte[] data, int nodeID);
    void Generic7(byte[] data, int nodeID);
    void Generic8(byte[] data, int nodeID);
    void Generic9(byte[] data, int nodeID);

    /**
     * Netstate and testlog downloads each report start, loaded with a success flag, and cancel.
     * Separate Failed callbacks above also exist, so a failure may arrive on either path.
     */
    void NetstateDownloadStarted();
    void NetstateLoaded(boolean success, ArrayList<Node> netstateNodes);
    void NetstateRequestCanceled();
    void NodestateCanceled(int nodeID);
    void TestlogDownloadStarted();
    void TestlogLoaded(boolean success, TestLog tl, int RID);
    void TestlogRequestCanceled();

    void adaptSettings(boolean first, boolean second);
    void applyEnvironment(int environment);
    void checkAutonomie(int NID, String tag);
    void checkConfig(int NID, String tag);
    void checkEmergency(int NID, String tag);
    void checkInit(int NID, String tag);
    void chooseGroup(boolean choose, int GID);
    void chooseNode(boolean choose, int NID);
    void chooseObject(boolean choose, int OID);
    void clearObjectEditorData();
    ObjectEditorData loadObjectEditorData();
    void createCustomCMN(String message);
    void dateLongAckReceived(int RID, String description);
    void dateShortAckReceived(int RID, String description);
    void intervalShortAckReceived(int RID, String description);
    void lastShortAckReceived(int RID, long delay);
    void longDateTimeout(int NID);
    /**
     * The long test ack carries four flags and the short one three, so the two cannot share a
     * handler signature.
     */
    void longTestAckReceived(int NID, boolean flag1, boolean flag2, boolean flag3, boolean flag4);
    void shortTestAckReceived(int NID, boolean flag1, boolean flag2, boolean flag3);
    void deleteCloudPlan(ObjectPlan plan);
    void deleteNode(int NID);
    void deleteObjectPlan(int OID, ObjectPlan plan);
    boolean isObjectPlanNameAvailableExcept(RPObject rop, String objectName, Integer PID);
    void executeCommand(CloudCommand command);
    void finishCommand(CloudCommand command);
    void leaseCommand(CloudCommand command);
    void finishedStartup();
    String getActiveEmail();
    int getEmailNumber();
    ArrayList<Integer> getAllGroupIDs();
    ArrayList<Integer> getAllObjectIDs();
    ArrayList<RPObject> getAllObjectsToDelete();
    String getUserId_2();
    String getUserName();
    void loginCentral(boolean b);
    void loginGuest(boolean b);
    void logout();
    void logoutNoSave();
    void logoutWithPrompt();
    void messeTestRunnerCancel();
    void messeTestStart();
    void newEmergency(int NID);
    void newRecovery(int NID);
    void notifyStatusUpdate();
    void requestAutostartPermission();
    void requestUploadSkip();
    void setAutonomie(int NID, int value, String tag);
    void setCloudStatusListener(CloudStatusListener l);
    void setLastConnect(long lastConnect);
    void setLocale(String lang, boolean first, boolean second);
    void setStaging(boolean b);
    void stopCentralService();
    void uploadObjectFloor(int OID);
    void uploadObjectPlan(int OID);
    void uploadObjectSymbol(int OID);
    void uploadStatus(int NID);
    void uploadTerms(boolean userAgreement, boolean dataAgreement, int version);
}
