/*
 * Declares the operations that other classes call on the host activity, which refers to types
 * nested in MainActivity: saving data, queueing byte-array commands to numbered nodes under a
 * network key, posting and cancelling Runnable timeouts, looking up nodes, groups and objects by
 * integer ID, registering listeners, and cloud, login and settings actions. The node request
 * methods return void, so outcomes do not come back as return values. They arrive through separate
 * callbacks. For example, requestNodestate is answered through NodestateReceived,
 * NodestateTimedOut or NodestateCanceled, each carrying only the NID.
 */
package lordetro.rpbluetoothcontrol;

import android.graphics.drawable.Drawable;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.UUID;

public interface ActivityController {
    void saveData(boolean triggerBackup);
    void restartCentralMonitor();
    void restartBluetoothCrashResolver();
    /**
     * The command goes to the node at destination; priority and opportune pick its queue.
     */
    void queueMessage(String name, byte[] payload, int destination, boolean priority, int commandType, boolean opportune, String networkKey);
    /**
     * Same parameters as queueMessage plus a trailing Runnable. onLightWithRunner and
     * offLightWithRunner take a Runnable in the same way, so a change to how that Runnable is
     * handled touches all three.
     */
    void queueMessageWithRunner(String name, byte[] payload, int destination, boolean priority, int commandType, boolean opportune, String networkKey, Runnable tr);
    /**
     * cancelTimeout takes the Runnable itself rather than a returned handle, so a caller has to
     * keep the instance it passed here if it may cancel it later.
     */
    void postTimeout(long timeout, Runnable tr);
    void cancelTimeout(Runnable tr);
    /**
     * swapBack takes no argument, so the screen it returns to cannot come from the caller and has
     * to be tracked by the implementation.
     */
    void swapFragment(MainActivity.FragmentID fid);
    void makeCLE(String type, String message);
    void debug(String s);
    void stopNotifications();
    void setNodeListener(NodeListener l);
    /**
     * This and getActiveNode declare NodeNotFoundError for a missing node, while getGroup and
     * getObject declare no exception, so only node lookups need that error handled. The boxed
     * Integer parameter also admits null, which int-based lookups such as hasDevice cannot
     * receive.
     */
    Node getDevice(Integer NID) throws NodeNotFoundError;
    void deleteObject(int OID);
    NodeGroup getGroup(Integer GID);
    void swapBack();
    CentralModeData getCurrentCMData();
    /**
     * Maps a list of node IDs to a list of nodes. getGroups does the same for group IDs.
     */
    ArrayList<Node> getDevices(ArrayList<Integer> deviceIDs);
    ArrayList<NodeGroup> getGroups(ArrayList<Integer> groupIDs);
    void TestFinished(int NID, boolean isLong);
    /**
     * Here the address is an int, while masterDelete2 takes it as a String. Both carry the auth
     * code as a list of Integers.
     */
    void masterDelete(int address, ArrayList<Integer> authCode);
    void createStatusNode(int NID,boolean on, boolean off);
    void createStatusGroup(int GID,boolean on, boolean off);
    void nextUpload();
    /**
     * The short and long variants of the date, interval and last-value acks and timeouts are
     * declared apart from each other across the interface. Their counterparts include
     * longDateTimeout, dateShortAckReceived, dateLongAckReceived, intervalShortAckReceived and
     * lastShortAckReceived, so a change to one variant should be checked against its pair.
     */
    void shortDateTimeout(int NID);
    void resetErrors(int NID, String networkKey);
    void setStatusGPS(boolean set);
    long getCurrentUnixTime();
    boolean isNothingHappening();
    void NetstateRequestFailed();
    void TestlogRequestFailed();
    /**
     * Download failures carry their data: a TestLog with its NID here, and the node list for
     * NetstateDownloadFailed. The request failures NetstateRequestFailed and TestlogRequestFailed
     * carry nothing.
     */
    void TestlogDownloadFailed(TestLog tl, int NID);
    void NetstateDownloadFailed(ArrayList<Node> netstateNodes);
    /**
     * Generic1 through Generic9 each take a byte array and an NID. Each has a matching
     * GenericNReceived and GenericNTimedOut that take only the NID, so reply data never reaches
     * those callbacks through their parameters.
     */
    void Generic2(byte[] data, int NID);
    void Generic3(byte[] data, int NID);
    /**
     * Takes an object ID, unlike getUserLevel, which takes no argument.
     */
    MainActivity.UserLevel getUserLevelByProject(int OID);
    String getSavedData();
    void setSavedData(String data);
    String getAgreementText(boolean userAgreement);
    boolean exportProject(int projectID);
    void setTemporaryEnvironment(int page);

    /**
     * These take no arguments. The recorded outcome is read back through
     * acknowledgedUserAgreement, and dataAgreed and dataDisagreed pair with seenDataAgreement and
     * acknowledgedDataAgreement in the same way.
     */
    void userAgreed();
    void userDisagreed();

    void setGPSEnabled(boolean set);
    ArrayList<Integer> getActiveNetworkIDs();
    CentralMonitor getCentralMonitor();
    void handleTestlogError(int NID, long time);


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
    void setTemporaryNetwork(String networkKey);
    void stopTemporaryNetwork();
    /**
     * The three error queries narrow from one node, to the current object, to all nodes. Each
     * takes the same filtered flag, and gatherErrors takes an apply flag instead.
     */
    ArrayList<NodeError> getNodeErrors(int NID, boolean filtered);
    ArrayList<NodeError> getObjectErrors(boolean filtered);
    ArrayList<NodeError> getErrors(boolean filtered);

    void addNodestate(Node state);
    void getScanStatus();
    void createStatus(int NID, boolean on, boolean off);
    void recheckErrors();
    void setUseTemporaryStatus(Boolean set);
    /**
     * Returns a boolean verdict for one test result. The save flag lets a caller check without the
     * result being stored.
     */
    boolean checkForError(TestResult result, int NID, boolean save);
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
    void retryTestlogDownload(boolean retry, String networkKey);
    /**
     * Takes a node ID and returns a drawable resource ID, unlike getSymbol, which returns a
     * Drawable.
     */
    int getNodeSymbol(int NID);
    void setTestParameters(boolean isLong, long interval, int NID, String networkKey);
    void deleteGroup(int GID);
    NodeGroup getSpecialGroupAll();
    void clearNodeErrors(int NID);
    boolean isBridgeConnected();
    boolean getStaging();
    /**
     * Staging has both applyStaging and setStaging, and the environment has setEnvironment,
     * applyEnvironment and setTemporaryEnvironment. Pick the intended variant, since the set and
     * apply forms are separate operations.
     */
    void applyStaging(boolean b);
    int getEnvironment();
    int getTemporaryEnvironment();
    void setAutoconnect(boolean autoconnect);
    boolean getAutoconnect();
    String getBase32Address(UUID uuid);
    Drawable getImage(String path);
    Drawable getSymbol(String path);
    void hideSytemUI(boolean hide);
    ArrayList<String> loadContactData();
    ArrayList<NodeError> gatherErrors(boolean apply);
    void cloudStatusCommand();
    void cloudStatusUpload();
    void cloudStatusDownload();
    void cloudStatusIdle();
    void loadCloudData();
    void doCloudCheck();
    /**
     * Pairs with startAssociationScan and stopAssociationScan. It is the only query of whether the
     * association scan is running.
     */
    boolean AssociationScanRunning();
    void stopAssociationScan();
    /**
     * The uuid is a String here, while getBase32Address takes a java.util.UUID.
     */
    boolean associateDevice(String uuid, int uuidHash, String networkKey);
    boolean checkForPermission(String permission);
    boolean checkPermissionsForLogbook();
    boolean checkPermissionsForDataExport();
    boolean checkPermissionsForDataImport();
    Drawable getPlanGraphic(String path);
    void setEnvironment(int environment);
    void NetstateResultReceived();
    void cloudStatusCommandError();
    void cloudStatusDownloadError();
    void cloudStatusUploadError();
    void startCentralFromSettings();
    void setTestStatusListener(TestStatusListener l);
    /**
     * The connect flag is the only parameter. stopBridgeScan ends the scan, and BridgeConnect
     * takes a String address.
     */
    void startBridgeScan(boolean connect);
    void startAssociationScan();
    void importFile(File file);
    ArrayList<File> getImportFiles();
    void uploadEvent(CloudEvent cloudEvent);

    /**
     * The OID forms take an object ID. The no-argument overloads further down take none,
     * so keep both forms when one changes.
     */
    RPObject getObject(int OID);
    ArrayList<Node> getObjectDevices(int OID);
    ArrayList<NodeGroup> getObjectGroups();
    ArrayList<Integer> getObjectGroupIDs(int OID);
    ArrayList<Integer> getObjectDeviceIDs(int OID);
    ArrayList<Node> getObjectDevices();
    ArrayList<Integer> getObjectDeviceIDs();
    ArrayList<Node> getAllDevices();
    NodeGroup getActiveGroup();
    Node getActiveNode() throws NodeNotFoundError;
    boolean isObjectNameAvailable(String text);
    boolean isObjectNameAvailableExcept(String text, Integer OID);
    void masterDelete2(final String address, ArrayList<Integer> authCode);
    /**
     * Reports one error for a node: a numeric code, the unix time as a long, and flags marking the
     * error as temporary or as coming from a capacity test.
     */
    void detectedError(int NID, int code, long unixTime, boolean temporary, boolean capacityTest);
    void setScanListener(ScanListener l);
    boolean isGPSEnabled();
    /**
     * Coordinates are passed as doubles and read back separately through getLatitude and
     * getLongitude. isGPSEnabled and setGPSEnabled gate this separately from setStatusGPS.
     */
    void updateGPS(double latitude, double longitude);
    double getLatitude();
    double getLongitude();
    void blockLight(int NID, String networkKey);
    void requestNetstate(int id, boolean isGroup, String networkKey);
    ArrayList<Node> getAvailableNodes();
    String getUtcTimestamp();
    boolean isLimited();
    boolean checkIntervalDate(int NID, String networkKey);
    boolean isGroupNameAvailable(String groupName);
    boolean isGroupNameAvailableExcept(String groupName, Integer GID);
    void uploadStatusFlag(StatusFlag sf);
    void debugDetailsUpdate(int NID);
    boolean hasDevice(int NID);
    NodeGroup createGroup(String groupName);
    boolean isObjectChosen();
    ArrayList<NodeGroup> getAllGroups(boolean includeDeleting);
    ArrayList<NodeGroup> getAvailableGroups();
    ArrayList<RPObject> getAllObjects();
    void cancelNodeDownload(int NID);
    void uploadObject(int OID);
    void doAfterRestart(Runnable tr);
    void finishedLoading();
    void saveCentralModeData(CentralModeData newData);
    /**
     * Stored emails are addressed by an int index for get, change, delete and make-active.
     * addEmail takes the value and no index, and getEmailNumber gives the count to bound the
     * index.
     */
    String getEmail(int index);
    void changeEmail(String email, int index);
    void deleteEmail(int index);
    void addEmail(String e);
    void setActiveEmail(int index);
    void requestAuth();
    void sendMessage(byte[] data, int destination, String networkKey);
    void setTestTimeListener(TestTimeListener l);
    int getLocale();
    void checkCommand();

    void requestInit();
    boolean isTempEnvActive();
    void shortTestTimeout(int NID);
    void longTestTimeout(int NID);
    void displayImage(String path);
    /**
     * The last-value acks carry a long value, while the interval acks carry a network key instead,
     * so the two kinds of ack deliver different data.
     */
    void lastLongAckReceived(int NID, long value);
    void intervalLongAckReceived(int NID, String networkKey);
    void uploadStatusEntryBook(File file, final String fileName, final String description, final String projectId,final String nodeId);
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
    void setMainRestarted(boolean restarted);

    void waitSaving();
    void startCentralService();
    /**
     * The final modifier on interface method parameters has no effect on implementing methods,
     * which may declare them without it.
     */
    void autoLight(final int NID, boolean opportune, final String networkKey);
    void reqDissassocNode(int NID, String networkKey);
    boolean areNodeErrorsKnown(int NID);
    void onLightWithRunner(final int NID, boolean opportune, final String networkKey, Runnable tr);
    void offLightWithRunner(final int NID, boolean opportune, final String networkKey, Runnable tr);
    boolean isStartup();
    void updateCMS(boolean bridgeError, boolean communicationError, boolean testError, boolean batteryWarn, boolean communicationWarn);
    MainActivity.LoginLevel getLoginLevel();

    void createCentralLogFile();
    void cancelDownload();
    MainActivity.UserLevel getUserLevel();
    boolean hasSavedObjectEditorData();
    void saveObjectEditorData(ObjectEditorData oed);
    boolean getBridgeFailureFlag();
    void uploadLogbookPdf(File file);
    void cancelLoading();

    /**
     * The state comes before the NID here, the reverse of most node methods, so a swapped call of
     * two ints still compiles.
     */
    void setLightState(int state, int NID);
    void createEvent(CloudEvent cloudEvent);
    void startSecondaryWarnSounds();
    void requestNodestate(int NID, String networkKey);
    void requestTestlog(int NID, String networkKey);
    void getTemperature(int NID, String networkKey);
    void setUNIXTime(int NID, String networkKey);
    void getInitData(int NID, String networkKey);
    void resetTestlog(int NID, String networkKey);
    void setFilterPerimeter(int value);
    void setFilterAvailableUse(boolean set);
    void setFilterPerimeterUse(boolean set);
    /**
     * The LinkedHashMap type guarantees insertion-ordered iteration for the node-ID keys of the
     * done and status maps, where a plain Map would not.
     */
    void setTemporaryDone(LinkedHashMap<Integer, Boolean> done);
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
    void startIDfunction(int NID, String networkKey);

    void Generic4(byte[] data, int NID);
    void BridgeDisconnect();
    void BridgeConnect(final String address);

    void showNotice(String msg);

    void disassociateNodeTimeout();
    void NodestateReceived(int NID);

    void setLightListener(LightListener l);
    void setImageListener(ImageListener l);
    void setLoadingListener(LoadingListener l);
    void unblockLight(int NID, String networkKey);
    boolean disassociateNode(int NID);
    boolean isApplicationStillLiving();
    void setDisassociationListener(DisassociationListener l);
    void NodestateTimedOut(int NID);
    void disassociationRunnerCancel();
    /**
     * Carries, besides the NID, the request code and two flags telling whether a test is running
     * and whether it is the long one.
     */
    void StatusReceived(int NID, int request, boolean testRunning, boolean testLong);
    void TestlogResultReceived(int entry, int size);
    void recheckDevices();
    boolean mainRestarted();
    void stopBridgeScan();
    void recheckUploads();
    void showCloudNotice(String msg);
    void AutonomieTimedOut(int NID);
    void EmergencyTimedOut(int NID);
    void Generic1TimedOut(int NID);
    void Generic2TimedOut(int NID);
    void Generic3TimedOut(int NID);
    void Generic4TimedOut(int NID);
    void Generic5TimedOut(int NID);
    void Generic6TimedOut(int NID);
    void Generic7TimedOut(int NID);
    void Generic8TimedOut(int NID);
    void Generic9TimedOut(int NID);
    void ReqExtraTimedOut(int NID);
    void TemperatureTimedOut(int NID);

    void addPermission(String email);
    void AutonomieReceived(int NID, String networkKey);
    void EmergencyReceived(int NID);
    void Generic1Received(int NID);
    void Generic2Received(int NID);
    void Generic3Received(int NID);
    void Generic4Received(int NID);
    void Generic5Received(int NID);
    void Generic6Received(int NID);
    void Generic7Received(int NID);
    void Generic8Received(int NID);
    void Generic9Received(int NID);
    void ConfigReceived(int NID);
    void ConfigTimedOut(int NID);
    void TemperatureReceived(int NID);
    void requestTestlogUpdate(int NID, String networkKey);


    void Generic1(byte[] data, int NID);
    void checkDimm(int NID, String networkKey);
    /**
     * Sets a numeric dim level, while powerDimm switches with a boolean. checkDimm and
     * checkDimmGroup query one node or one group.
     */
    void setDimm(int NID, int level, boolean opportune,String networkKey);
    void ConfigCanceled(int NID);

    void powerDimm(int NID, boolean on, boolean opportune, String networkKey);

    void setCentralListener(CentralListener l);

    void getStatus(int NID, String networkKey);
    void checkDimmGroup(int GID, String networkKey);
    /**
     * Takes both an object ID and a node ID, with isLong selecting the long or short test date.
     */
    void setDate(int OID, int NID, boolean isLong, String networkKey);
    void lightAckReceived(int NID);
    void setAutotest(int NID, String networkKey);
    void setAutotestEnabled(int NID, boolean shortTest, boolean longTest, String networkKey);
    boolean cloudLoadFinished();

    void checkLight(int NID, String networkKey);
    void checkLightsObject(int OID);
    void onLight(int NID, boolean opportune, String networkKey);
    void offLight(int NID, boolean opportune, String networkKey);
    void toggleLight(int NID, String networkKey);
    void checkLightsGroup(int GID, String networkKey);
    boolean autostartCheck();
    Node getRandomDeviceFromGroup(int GID);

    /**
     * Delivers success together with the login level reached, which getLoginLevel can read later.
     */
    void loginResult(boolean success, MainActivity.LoginLevel loginLevel);

    void Generic5(byte[] data, int NID);
    void Generic6(byte[] data, int NID);
    void Generic7(byte[] data, int NID);
    void Generic8(byte[] data, int NID);
    void Generic9(byte[] data, int NID);

    void NetstateDownloadStarted();
    /**
     * The Loaded callbacks report success as a flag next to the data, separate from the Failed and
     * Canceled callbacks, so one outcome can arrive through more than one path.
     */
    void NetstateLoaded(boolean success, ArrayList<Node> netstateNodes);
    void NetstateRequestCanceled();
    void NodestateCanceled(int NID);
    void TestlogDownloadStarted();
    void TestlogLoaded(boolean success, TestLog tl, int NID);
    void TestlogRequestCanceled();

    void adaptSettings(boolean applyLanguage, boolean applyServices);
    void applyEnvironment(int environment);
    void checkAutonomie(int NID, String networkKey);
    void checkConfig(int NID, String networkKey);
    void checkEmergency(int NID, String networkKey);
    void checkInit(int NID, String networkKey);
    void chooseGroup(boolean choose, int GID);
    void chooseNode(boolean choose, int NID);
    void chooseObject(boolean choose, int OID);
    void clearObjectEditorData();
    ObjectEditorData loadObjectEditorData();
    void createCustomCMN(String message);
    void dateLongAckReceived(int NID, String networkKey);
    void dateShortAckReceived(int NID, String networkKey);
    void intervalShortAckReceived(int NID, String networkKey);
    void lastShortAckReceived(int NID, long value);
    void longDateTimeout(int NID);
    /**
     * Unlike shortTestAckReceived, this has an extra notCharged flag. The other flags appear in
     * both and keep the same order.
     */
    void longTestAckReceived(int NID, boolean success, boolean longTestRunning, boolean lightNotReady, boolean notCharged);
    void shortTestAckReceived(int NID, boolean success, boolean longTestRunning, boolean lightNotReady);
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
    void loginCentral(boolean online);
    /**
     * The temporary flag has a reader in isGuestTemporary.
     */
    void loginGuest(boolean temporary);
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
    void setAutonomie(int NID, int hours, String networkKey);
    void setCloudStatusListener(CloudStatusListener l);
    void setLastConnect(long lastConnect);
    /**
     * Takes a language code plus flags for persisting and refreshing. updateLanguageNoReset,
     * languageLogout and languageNoLogout also take a language and differ in whether a logout
     * follows.
     */
    void setLocale(String lang, boolean persist, boolean refresh);
    void setStaging(boolean b);
    void stopCentralService();
    void uploadObjectFloor(int OID);
    void uploadObjectPlan(int OID);
    void uploadObjectSymbol(int OID);
    void uploadStatus(int NID);
    void uploadTerms(boolean marketing, boolean approval, int version);
}
