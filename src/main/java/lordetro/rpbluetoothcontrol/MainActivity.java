package lordetro.rpbluetoothcontrol;

import android.app.Activity;
import android.app.Fragment;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.UUID;

/**
 * The app's only Activity. It hosts the fragments in one container and implements the
 * controller that they reach through ActivityController, the cloud callbacks of CloudListener and
 * the central monitor's CentralMonitorListener.
 */
public class MainActivity extends Activity implements ActivityController, CloudListener, CentralMonitorListener {

    public enum FragmentID { LOGIN, OBJECTS, GROUPS, NODES, PLAN, STATUS, TEST, SETTINGS, CENTRAL }

    public enum UserLevel { NONE, JANITOR, INSTALLER, MANUFACTURER }

    public enum LoginLevel { NONE, GUEST, USER, ADMIN, DEV }

    /** Private file that holds the JSON of every user's data (see BackgroundDataHandler). */
    private static final String DATA_FILE = "rp_data.json";
    private static final String JSON_KEY_LAST_SETTINGS = "dataStorage_Last_Settings";
    private static final String JSON_KEY_CENTRAL_MODE = "dataStorage_CentralMode";

    private Handler mHandler;
    private BackgroundDataHandler mDataHandler;
    private RPSettings mSettings;
    private CentralModeData mCMData;
    private String mLanguage;
    private boolean mStartup = true;
    private boolean mInitDone = false;
    private boolean mDestroyed = false;

    private BackListener mBackListener;
    private LoginListener mLoginListener;
    private LoadingListener mLoadingListener;
    private CloudStatusListener mCloudStatusListener;
    private ImageListener mImageListener;
    private NodeListener mNodeListener;
    private CentralListener mCentralListener;
    private TestTimeListener mTestTimeListener;
    private TestStatusListener mTestStatusListener;
    private LightListener mLightListener;
    private ScanListener mScanListener;
    private DisassociationListener mDisassociationListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mHandler = new Handler(Looper.getMainLooper());
        mDataHandler = new BackgroundDataHandler(this);
        loadInstallData();
        applyLocale(mLanguage);
        setContentView(R.layout.activity_main);
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction()
                    .replace(R.id.fragment_container, LoginFragment.newInstance())
                    .commit();
        }
    }

    @Override
    protected void onDestroy() {
        mDestroyed = true;
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        if (mBackListener == null || !mBackListener.BackPressed()) {
            super.onBackPressed();
        }
    }

    /**
     * Reads what belongs to the install rather than to a user: the settings of the last user
     * (for the language shown before a login) and the central mode data.
     */
    private void loadInstallData() {
        mSettings = new RPSettings();
        mCMData = new CentralModeData();
        try {
            JSONObject main = new JSONObject(getSavedData().isEmpty() ? "{}" : getSavedData());
            if (!main.isNull(JSON_KEY_LAST_SETTINGS)) {
                mSettings = RPSettings.fromJson(main.getString(JSON_KEY_LAST_SETTINGS));
            }
            if (!main.isNull(JSON_KEY_CENTRAL_MODE)) {
                mCMData = CentralModeData.fromJson(main.getString(JSON_KEY_CENTRAL_MODE));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        mLanguage = mSettings.SettingsLanguage;
    }

    private void applyLocale(String language) {
        Configuration config = new Configuration(getResources().getConfiguration());
        config.setLocale(new Locale(language));
        getResources().updateConfiguration(config, getResources().getDisplayMetrics());
    }

    /*
     * start of the app (LoginFragment's intro)
     */

    @Override
    public boolean isStartup() {
        return mStartup;
    }

    @Override
    public void requestInit() {
        mInitDone = true;
    }

    @Override
    public boolean finishedInit() {
        return mInitDone;
    }

    /**
     * Ends the intro. An install whose central mode is active logs in to it straight away.
     */
    @Override
    public void finishedStartup() {
        mStartup = false;
        if (isCentralFeatureEnabled() && mCMData.CMActive && mLoginListener != null) {
            mLoginListener.StartCentralLogin();
        }
    }

    @Override
    public boolean isApplicationStillLiving() {
        return !mDestroyed && !isFinishing();
    }

    /*
     * install data
     */

    @Override
    public String getSavedData() {
        File file = new File(getFilesDir(), DATA_FILE);
        if (!file.exists()) {
            return "";
        }
        byte[] data = new byte[(int) file.length()];
        try (FileInputStream in = new FileInputStream(file)) {
            int read = 0;
            while (read < data.length) {
                int n = in.read(data, read, data.length - read);
                if (n < 0) {
                    break;
                }
                read += n;
            }
        } catch (IOException e) {
            e.printStackTrace();
            return "";
        }
        return new String(data, StandardCharsets.UTF_8);
    }

    @Override
    public void setSavedData(String data) {
        try (FileOutputStream out = new FileOutputStream(new File(getFilesDir(), DATA_FILE))) {
            out.write(data.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public int getLocale() {
        return "de".equals(mLanguage) ? 2 : 1;
    }

    @Override
    public CentralModeData getCurrentCMData() {
        return mCMData;
    }

    @Override
    public boolean isCentralFeatureEnabled() {
        return true;
    }

    /*
     * listeners: each setter keeps one reference, the last one set
     */

    @Override
    public void setBackListener(BackListener l) {
        mBackListener = l;
    }

    @Override
    public void setLoginListener(LoginListener l) {
        mLoginListener = l;
    }

    @Override
    public void setLoadingListener(LoadingListener l) {
        mLoadingListener = l;
    }

    @Override
    public void setCloudStatusListener(CloudStatusListener l) {
        mCloudStatusListener = l;
    }

    @Override
    public void setImageListener(ImageListener l) {
        mImageListener = l;
    }

    @Override
    public void setNodeListener(NodeListener l) {
        mNodeListener = l;
    }

    @Override
    public void setCentralListener(CentralListener l) {
        mCentralListener = l;
    }

    @Override
    public void setTestTimeListener(TestTimeListener l) {
        mTestTimeListener = l;
    }

    @Override
    public void setTestStatusListener(TestStatusListener l) {
        mTestStatusListener = l;
    }

    @Override
    public void setLightListener(LightListener l) {
        mLightListener = l;
    }

    @Override
    public void setScanListener(ScanListener l) {
        mScanListener = l;
    }

    @Override
    public void setDisassociationListener(DisassociationListener l) {
        mDisassociationListener = l;
    }

    /*
     * ActivityController methods not joined yet
     */

    @Override
    public void saveData(boolean triggerBackup) {
        throw new UnsupportedOperationException("not joined yet");
    }

    @Override
    public void restartCentralMonitor() {
        throw new UnsupportedOperationException("not joined yet");
    }

    @Override
    public void restartBluetoothCrashResolver() {
        throw new UnsupportedOperationException("not joined yet");
    }

    @Override
    public void queueMessage(String address, byte[] data, int responseFlag, boolean useMessageFilter, int timeout, boolean useTimeout, String message) {
        throw new UnsupportedOperationException("not joined yet");
    }

    @Override
    public void queueMessageWithRunner(String address, byte[] data, int responseFlag, boolean useMessageFilter, int timeout, boolean useTimeout, String message, Runnable tr) {
        throw new UnsupportedOperationException("not joined yet");
    }

    @Override
    public void postTimeout(long timeout, Runnable tr) {
        throw new UnsupportedOperationException("not joined yet");
    }

    @Override
    public void cancelTimeout(Runnable tr) {
        throw new UnsupportedOperationException("not joined yet");
    }

    @Override
    public void swapFragment(MainActivity.FragmentID fid) {
        throw new UnsupportedOperationException("not joined yet");
    }

    @Override
    public void makeCLE(String type, String message) {
        throw new UnsupportedOperationException("not joined yet");
    }

    @Override
    public void debug(String s) {
        throw new UnsupportedOperationException("not joined yet");
    }

    @Override
    public void stopNotifications() {
        throw new UnsupportedOperationException("not joined yet");
    }

    @Override
    public Node getDevice(Integer NID) throws NodeNotFoundError {
        throw new UnsupportedOperationException("not joined yet");
    }

    @Override
    public void deleteObject(int OID) {
        throw new UnsupportedOperationException("not joined yet");
    }

    @Override
    public NodeGroup getGroup(Integer GID) {
        throw new UnsupportedOperationException("not joined yet");
    }

    @Override
    public void swapBack() {
        throw new UnsupportedOperationException("not joined yet");
    }

    @Override
    public ArrayList<Node> getDevices(ArrayList<Integer> deviceIDs) {
        throw new UnsupportedOperationException("not joined yet");
    }

    @Override
    public ArrayList<NodeGroup> getGroups(ArrayList<Integer> groupIDs) {
        throw new UnsupportedOperationException("not joined yet");
    }

    @Override
    public void TestFinished(int NID, boolean manual) {
        throw new UnsupportedOperationException("not joined yet");
    }

    @Override
    public void masterDelete(int subtaskFlag, ArrayList<Integer> missingNIDs) {
        throw new UnsupportedOperationException("not joined yet");
    }

    @Override
    public void createStatusNode(int NID,boolean on, boolean off) {
        throw new UnsupportedOperationException("not joined yet");
    }

    @Override
    public void createStatusGroup(int GID,boolean on, boolean off) {
        throw new UnsupportedOperationException("not joined yet");
    }

    @Override
    public void nextUpload() {
        throw new UnsupportedOperationException("not joined yet");
    }

    @Override
    public void shortDateTimeout(int NID) {
        throw new UnsupportedOperationException("not joined yet");
    }

    @Override
    public void resetErrors(int id, String category) {
        throw new UnsupportedOperationException("not joined yet");
    }

    @Override
    public void setStatusGPS(boolean set) {
        throw new UnsupportedOperationException("not joined yet");
    }

    @Override
    public long getCurrentUnixTime() {
        throw new UnsupportedOperationException("not joined yet");
    }

    @Override
    public boolean isNothingHappening() {
        throw new UnsupportedOperationException("not joined yet");
    }

    @Override
    public void NetstateRequestFailed() {
        throw new UnsupportedOperationException("not joined yet");
    }

    @Override
    public void TestlogRequestFailed() {
        throw new UnsupportedOperationException("not joined yet");
    }

    @Override
    public void TestlogDownloadFailed(TestLog tl, int RID) {
        throw new UnsupportedOperationException("not joined yet");
    }

    @Override
    public void NetstateDownloadFailed(ArrayList<Node> netstateNodes) {
        throw new UnsupportedOperationException("not joined yet");
    }

    @Override
    public void Generic2(byte[] data, int NID) {
        throw new UnsupportedOperationException("not joined yet");
    }

    @Override
    public void Generic3(byte[] data, int NID) {
        throw new UnsupportedOperationException("not joined yet");
    }

    @Override
    public MainActivity.UserLevel getUserLevelByProject(int RID) {
        throw new UnsupportedOperationException("not joined yet");
    }

    @Override
    public String getAgreementText(boolean isCloudAgreement) {
        throw new UnsupportedOperationException("not joined yet");
    }

    @Override
    public boolean exportProject(int projectID) {
        throw new UnsupportedOperationException("not joined yet");
    }

    @Override
    public void setTemporaryEnvironment(int page) {
        throw new UnsupportedOperationException("not joined yet");
    }

    @Override
    public void userAgreed() {
        throw new UnsupportedOperationException("not joined yet");
    }

    @Override
    public void userDisagreed() {
        throw new UnsupportedOperationException("not joined yet");
    }

    @Override
    public void setGPSEnabled(boolean set) {
        throw new UnsupportedOperationException("not joined yet");
    }

    @Override
    public ArrayList<Integer> getActiveNetworkIDs() {
        throw new UnsupportedOperationException("not joined yet");
    }

    @Override
    public CentralMonitor getCentralMonitor() {
        throw new UnsupportedOperationException("not joined yet");
    }

    @Override
    public void handleTestlogError(int RID, long lastTestlogTimestamp) {
        throw new UnsupportedOperationException("not joined yet");
    }

    @Override
    public void setPromptRequired(boolean promptRequired) {
        throw new UnsupportedOperationException("not joined yet");
    }

    @Override
    public void uploadCLE(CloudLoggingEntry entry) {
        throw new UnsupportedOperationException("not joined yet");
    }

    @Override
    public String getTermsLanguage() {
        throw new UnsupportedOperationException("not joined yet");
    }

    @Override
    public boolean seenDataAgreement() {
        throw new UnsupportedOperationException("not joined yet");
    }

    @Override
    public boolean acknowledgedUserAgreement() {
        throw new UnsupportedOperationException("not joined yet");
    }

    @Override
    public boolean acknowledgedDataAgreement() {
        throw new UnsupportedOperationException("not joined yet");
    }

    @Override
    public void dataAgreed() {
        throw new UnsupportedOperationException("not joined yet");
    }

    @Override
    public void dataDisagreed() {
        throw new UnsupportedOperationException("not joined yet");
    }

    @Override
    public void uploadNode(int NID) {
        throw new UnsupportedOperationException("not joined yet");
    }

    @Override
    public void uploadPermission(String email) {
        throw new UnsupportedOperationException("not joined yet");
    }

    @Override
    public void uploadPermissionUpdate(String email) {
        throw new UnsupportedOperationException("not joined yet");
    }

    @Override
    public void checkUploadTimeouts() {
        throw new UnsupportedOperationException("not joined yet");
    }

    @Override
    public void updateLanguageNoReset(String lang) {
        throw new UnsupportedOperationException("not joined yet");
    }

    @Override
    public void languageLogout(String lang) {
        throw new UnsupportedOperationException("not joined yet");
    }

    @Override
    public void languageNoLogout(String lang) {
        throw new UnsupportedOperationException("not joined yet");
    }

    @Override
    public void updatePermission(String email) {
        throw new UnsupportedOperationException("not joined yet");
    }

    @Override
    public void uploadNodeConfig(int NID) {
        throw new UnsupportedOperationException("not joined yet");
    }

    @Override
    public void uploadGroup(int GID) {
        throw new UnsupportedOperationException("not joined yet");
    }

    @Override
    public String getToken() {
        throw new UnsupportedOperationException("not joined yet");
    }

    @Override
    public boolean isPluggedIn() {
        throw new UnsupportedOperationException("not joined yet");
    }

    @Override
    public boolean hasBeenDestroyed() {
        throw new UnsupportedOperationException("not joined yet");
    }

    @Override
    public void reloadAllData() {
        throw new UnsupportedOperationException("not joined yet");
    }

    @Override
    public void setTemporaryNetwork(String appSetting) {
        throw new UnsupportedOperationException("not joined yet");
    }

    @Override
    public void stopTemporaryNetwork() {
        throw new UnsupportedOperationException("not joined yet");
    }

    @Override
    public ArrayList<NodeError> getNodeErrors(int NID, boolean filtered) {
        throw new UnsupportedOperationException("not joined yet");
    }

    @Override
    public ArrayList<NodeError> getObjectErrors(boolean filtered) {
        throw new UnsupportedOperationException("not joined yet");
    }

    @Override
    public ArrayList<NodeError> getErrors(boolean filtered) {
        throw new UnsupportedOperationException("not joined yet");
    }

    @Override
    public void addNodestate(Node temp) {
        throw new UnsupportedOperationException("not joined yet");
    }

    @Override
    public void getScanStatus() {
        throw new UnsupportedOperationException("not joined yet");
    }

    @Override
    public void createStatus(int NID, boolean on, boolean off) {
        throw new UnsupportedOperationException("not joined yet");
    }

    @Override
    public void recheckErrors() {
        throw new UnsupportedOperationException("not joined yet");
    }

    @Override
    public void setUseTemporaryStatus(Boolean set) {
        throw new UnsupportedOperationException("not joined yet");
    }

    @Override
    public boolean checkForError(TestResult testResult, int eid, boolean save) {
        throw new UnsupportedOperationException("not joined yet");
    }

    @Override
    public boolean isCentralActive() {
        throw new UnsupportedOperationException("not joined yet");
    }

    @Override
    public long getLastConnect() {
        throw new UnsupportedOperationException("not joined yet");
    }

    @Override
    public void setLimited(boolean b) {
        throw new UnsupportedOperationException("not joined yet");
    }

    @Override
    public RPObject getActiveObject() {
        throw new UnsupportedOperationException("not joined yet");
    }

    @Override
    public void collectNetworkKeys() {
        throw new UnsupportedOperationException("not joined yet");
    }

    @Override
    public void recheckNodeErrors(int NID) {
        throw new UnsupportedOperationException("not joined yet");
    }

    @Override
    public void applyKeys() {
        throw new UnsupportedOperationException("not joined yet");
    }

    @Override
    public boolean isNodeOK(int NID) {
        throw new UnsupportedOperationException("not joined yet");
    }

    @Override
    public String getLogbookTimestamp() {
        throw new UnsupportedOperationException("not joined yet");
    }

    @Override
    public String getTimestamp() {
        throw new UnsupportedOperationException("not joined yet");
    }

    @Override
    public void retryTestlogDownload(boolean manual, String subCategory) {
        throw new UnsupportedOperationException("not joined yet");
    }

    @Override
    public int getNodeSymbol(int type) {
        throw new UnsupportedOperationException("not joined yet");
    }

    @Override
    public void setTestParameters(boolean manual, long timeout, int numTries, String appSetting) {
        throw new UnsupportedOperationException("not joined yet");
    }

    @Override
    public void deleteGroup(int GID) {
        throw new UnsupportedOperationException("not joined yet");
    }

    @Override
    public NodeGroup getSpecialGroupAll() {
        throw new UnsupportedOperationException("not joined yet");
    }

    @Override
    public void clearNodeErrors(int NID) {
        throw new UnsupportedOperationException("not joined yet");
    }

    @Override
    public boolean isBridgeConnected() {
        throw new UnsupportedOperationException("not joined yet");
    }

    @Override
    public boolean getStaging() {
        throw new UnsupportedOperationException("not joined yet");
    }

    @Override
    public void applyStaging(boolean b) {
        throw new UnsupportedOperationException("not joined yet");
    }

    @Override
    public int getEnvironment() {
        throw new UnsupportedOperationException("not joined yet");
    }

    @Override
    public int getTemporaryEnvironment() {
        throw new UnsupportedOperationException("not joined yet");
    }

    @Override
    public void setAutoconnect(boolean appSetting) {
        throw new UnsupportedOperationException("not joined yet");
    }

    @Override
    public boolean getAutoconnect() {
        throw new UnsupportedOperationException("not joined yet");
    }

    @Override
    public String getBase32Address(UUID deviceUUID) {
        throw new UnsupportedOperationException("not joined yet");
    }

    @Override
    public Drawable getImage(String appSetting) {
        throw new UnsupportedOperationException("not joined yet");
    }

    @Override
    public Drawable getSymbol(String appSetting) {
        throw new UnsupportedOperationException("not joined yet");
    }

    @Override
    public void hideSytemUI(boolean b) {
        throw new UnsupportedOperationException("not joined yet");
    }

    @Override
    public ArrayList<String> loadContactData() {
        throw new UnsupportedOperationException("not joined yet");
    }

    @Override
    public ArrayList<NodeError> gatherErrors(boolean apply) {
        throw new UnsupportedOperationException("not joined yet");
    }

    @Override
    public void cloudStatusCommand() {
        throw new UnsupportedOperationException("not joined yet");
    }

    @Override
    public void cloudStatusUpload() {
        throw new UnsupportedOperationException("not joined yet");
    }

    @Override
    public void cloudStatusDownload() {
        throw new UnsupportedOperationException("not joined yet");
    }

    @Override
    public void cloudStatusIdle() {
        throw new UnsupportedOperationException("not joined yet");
    }

    @Override
    public void loadCloudData() {
        throw new UnsupportedOperationException("not joined yet");
    }

    @Override
    public void doCloudCheck() {
        throw new UnsupportedOperationException("not joined yet");
    }

    @Override
    public boolean AssociationScanRunning() {
        throw new UnsupportedOperationException("not joined yet");
    }

    @Override
    public void stopAssociationScan() {
        throw new UnsupportedOperationException("not joined yet");
    }

    @Override
    public boolean associateDevice(String base32_address, int newID, String UUID) {
        throw new UnsupportedOperationException("not joined yet");
    }

    @Override
    public boolean checkForPermission(String tag) {
        throw new UnsupportedOperationException("not joined yet");
    }

    @Override
    public boolean checkPermissionsForLogbook() {
        throw new UnsupportedOperationException("not joined yet");
    }

    @Override
    public boolean checkPermissionsForDataExport() {
        throw new UnsupportedOperationException("not joined yet");
    }

    @Override
    public boolean checkPermissionsForDataImport() {
        throw new UnsupportedOperationException("not joined yet");
    }

    @Override
    public Drawable getPlanGraphic(String appSetting) {
        throw new UnsupportedOperationException("not joined yet");
    }

    @Override
    public void setEnvironment(int appSetting) {
        throw new UnsupportedOperationException("not joined yet");
    }

    @Override
    public void NetstateResultReceived() {
        throw new UnsupportedOperationException("not joined yet");
    }

    @Override
    public void cloudStatusCommandError() {
        throw new UnsupportedOperationException("not joined yet");
    }

    @Override
    public void cloudStatusDownloadError() {
        throw new UnsupportedOperationException("not joined yet");
    }

    @Override
    public void cloudStatusUploadError() {
        throw new UnsupportedOperationException("not joined yet");
    }

    @Override
    public void startCentralFromSettings() {
        throw new UnsupportedOperationException("not joined yet");
    }

    @Override
    public void startBridgeScan(boolean b) {
        throw new UnsupportedOperationException("not joined yet");
    }

    @Override
    public void startAssociationScan() {
        throw new UnsupportedOperationException("not joined yet");
    }

    @Override
    public void importFile(File file) {
        throw new UnsupportedOperationException("not joined yet");
    }

    @Override
    public ArrayList<File> getImportFiles() {
        throw new UnsupportedOperationException("not joined yet");
    }

    @Override
    public void uploadEvent(CloudEvent cloudEvent) {
        throw new UnsupportedOperationException("not joined yet");
    }

    @Override
    public RPObject getObject(int chosenObject) {
        throw new UnsupportedOperationException("not joined yet");
    }

    @Override
    public ArrayList<Node> getObjectDevices(int chosenObject) {
        throw new UnsupportedOperationException("not joined yet");
    }

    @Override
    public ArrayList<NodeGroup> getObjectGroups() {
        throw new UnsupportedOperationException("not joined yet");
    }

    @Override
    public ArrayList<Integer> getObjectGroupIDs(int chosenObject) {
        throw new UnsupportedOperationException("not joined yet");
    }

    @Override
    public ArrayList<Integer> getObjectDeviceIDs(int chosenObject) {
        throw new UnsupportedOperationException("not joined yet");
    }

    @Override
    public ArrayList<Node> getObjectDevices() {
        throw new UnsupportedOperationException("not joined yet");
    }

    @Override
    public ArrayList<Integer> getObjectDeviceIDs() {
        throw new UnsupportedOperationException("not joined yet");
    }

    @Override
    public ArrayList<Node> getAllDevices() {
        throw new UnsupportedOperationException("not joined yet");
    }

    @Override
    public NodeGroup getActiveGroup() {
        throw new UnsupportedOperationException("not joined yet");
    }

    @Override
    public Node getActiveNode() throws NodeNotFoundError {
        throw new UnsupportedOperationException("not joined yet");
    }

    @Override
    public boolean isObjectNameAvailable(String text) {
        throw new UnsupportedOperationException("not joined yet");
    }

    @Override
    public boolean isObjectNameAvailableExcept(String text, Integer OID) {
        throw new UnsupportedOperationException("not joined yet");
    }

    @Override
    public void masterDelete2(final String subCategory, ArrayList<Integer> missingNIDs) {
        throw new UnsupportedOperationException("not joined yet");
    }

    @Override
    public void detectedError(int code, int appSetting, long date, boolean shortError, boolean longError) {
        throw new UnsupportedOperationException("not joined yet");
    }

    @Override
    public boolean isGPSEnabled() {
        throw new UnsupportedOperationException("not joined yet");
    }

    @Override
    public void updateGPS(double latitude, double longitude) {
        throw new UnsupportedOperationException("not joined yet");
    }

    @Override
    public double getLatitude() {
        throw new UnsupportedOperationException("not joined yet");
    }

    @Override
    public double getLongitude() {
        throw new UnsupportedOperationException("not joined yet");
    }

    @Override
    public void blockLight(int NID, String appSetting) {
        throw new UnsupportedOperationException("not joined yet");
    }

    @Override
    public void requestNetstate(int newNetstateRequestStep, boolean useTemporaryStatus, String s) {
        throw new UnsupportedOperationException("not joined yet");
    }

    @Override
    public ArrayList<Node> getAvailableNodes() {
        throw new UnsupportedOperationException("not joined yet");
    }

    @Override
    public String getUtcTimestamp() {
        throw new UnsupportedOperationException("not joined yet");
    }

    @Override
    public boolean isLimited() {
        throw new UnsupportedOperationException("not joined yet");
    }

    @Override
    public boolean checkIntervalDate(int NID, String command) {
        throw new UnsupportedOperationException("not joined yet");
    }

    @Override
    public boolean isGroupNameAvailable(String groupName) {
        throw new UnsupportedOperationException("not joined yet");
    }

    @Override
    public boolean isGroupNameAvailableExcept(String groupName, Integer GID) {
        throw new UnsupportedOperationException("not joined yet");
    }

    @Override
    public void uploadStatusFlag(StatusFlag sf) {
        throw new UnsupportedOperationException("not joined yet");
    }

    @Override
    public void debugDetailsUpdate(int mID) {
        throw new UnsupportedOperationException("not joined yet");
    }

    @Override
    public boolean hasDevice(int subCategory) {
        throw new UnsupportedOperationException("not joined yet");
    }

    @Override
    public NodeGroup createGroup(String groupName) {
        throw new UnsupportedOperationException("not joined yet");
    }

    @Override
    public boolean isObjectChosen() {
        throw new UnsupportedOperationException("not joined yet");
    }

    @Override
    public ArrayList<NodeGroup> getAllGroups(boolean b) {
        throw new UnsupportedOperationException("not joined yet");
    }

    @Override
    public ArrayList<NodeGroup> getAvailableGroups() {
        throw new UnsupportedOperationException("not joined yet");
    }

    @Override
    public ArrayList<RPObject> getAllObjects() {
        throw new UnsupportedOperationException("not joined yet");
    }

    @Override
    public void cancelNodeDownload(int RID) {
        throw new UnsupportedOperationException("not joined yet");
    }

    @Override
    public void uploadObject(int OID) {
        throw new UnsupportedOperationException("not joined yet");
    }

    @Override
    public void doAfterRestart(Runnable tr) {
        throw new UnsupportedOperationException("not joined yet");
    }

    @Override
    public void finishedLoading() {
        throw new UnsupportedOperationException("not joined yet");
    }

    @Override
    public void saveCentralModeData(CentralModeData newData) {
        throw new UnsupportedOperationException("not joined yet");
    }

    @Override
    public String getEmail(int communication) {
        throw new UnsupportedOperationException("not joined yet");
    }

    @Override
    public void changeEmail(String s, int communication) {
        throw new UnsupportedOperationException("not joined yet");
    }

    @Override
    public void deleteEmail(int communication) {
        throw new UnsupportedOperationException("not joined yet");
    }

    @Override
    public void addEmail(String e) {
        throw new UnsupportedOperationException("not joined yet");
    }

    @Override
    public void setActiveEmail(int communication) {
        throw new UnsupportedOperationException("not joined yet");
    }

    @Override
    public void requestAuth() {
        throw new UnsupportedOperationException("not joined yet");
    }

    @Override
    public void sendMessage(byte[] data, int subCategory, String s) {
        throw new UnsupportedOperationException("not joined yet");
    }

    @Override
    public void checkCommand() {
        throw new UnsupportedOperationException("not joined yet");
    }

    @Override
    public boolean isTempEnvActive() {
        throw new UnsupportedOperationException("not joined yet");
    }

    @Override
    public void shortTestTimeout(int RID) {
        throw new UnsupportedOperationException("not joined yet");
    }

    @Override
    public void longTestTimeout(int RID) {
        throw new UnsupportedOperationException("not joined yet");
    }

    @Override
    public void displayImage(String appSetting) {
        throw new UnsupportedOperationException("not joined yet");
    }

    @Override
    public void lastLongAckReceived(int RID, long delay) {
        throw new UnsupportedOperationException("not joined yet");
    }

    @Override
    public void intervalLongAckReceived(int RID, String description) {
        throw new UnsupportedOperationException("not joined yet");
    }

    @Override
    public void uploadStatusEntryBook(File file, final String description, final String target, final String reportID,final String targetHints) {
        throw new UnsupportedOperationException("not joined yet");
    }

    @Override
    public boolean isGuestTemporary() {
        throw new UnsupportedOperationException("not joined yet");
    }

    @Override
    public RPObject createObject(String objectName) {
        throw new UnsupportedOperationException("not joined yet");
    }

    @Override
    public void selectSymbol() {
        throw new UnsupportedOperationException("not joined yet");
    }

    @Override
    public void createSymbol() {
        throw new UnsupportedOperationException("not joined yet");
    }

    @Override
    public void selectPlan() {
        throw new UnsupportedOperationException("not joined yet");
    }

    @Override
    public void createPlan() {
        throw new UnsupportedOperationException("not joined yet");
    }

    @Override
    public void uploadTicket(CloudTicket ct) {
        throw new UnsupportedOperationException("not joined yet");
    }

    @Override
    public void restartCommunication() {
        throw new UnsupportedOperationException("not joined yet");
    }

    @Override
    public boolean isObjectPlanNameAvailable(RPObject rop, String objectName) {
        throw new UnsupportedOperationException("not joined yet");
    }

    @Override
    public void setMainRestarted(boolean b) {
        throw new UnsupportedOperationException("not joined yet");
    }

    @Override
    public void waitSaving() {
        throw new UnsupportedOperationException("not joined yet");
    }

    @Override
    public void startCentralService() {
        throw new UnsupportedOperationException("not joined yet");
    }

    @Override
    public void autoLight(final int NID, boolean needsResponse, final String appSetting) {
        throw new UnsupportedOperationException("not joined yet");
    }

    @Override
    public void reqDissassocNode(int NID, String description) {
        throw new UnsupportedOperationException("not joined yet");
    }

    @Override
    public boolean areNodeErrorsKnown(int NID) {
        throw new UnsupportedOperationException("not joined yet");
    }

    @Override
    public void onLightWithRunner(final int NID, boolean needsResponse, final String appSetting, Runnable tr) {
        throw new UnsupportedOperationException("not joined yet");
    }

    @Override
    public void offLightWithRunner(final int NID, boolean needsResponse, final String appSetting, Runnable tr) {
        throw new UnsupportedOperationException("not joined yet");
    }

    @Override
    public void updateCMS(boolean doBlock, boolean doStatus, boolean doShortTests, boolean doLongTests, boolean restart) {
        throw new UnsupportedOperationException("not joined yet");
    }

    @Override
    public MainActivity.LoginLevel getLoginLevel() {
        throw new UnsupportedOperationException("not joined yet");
    }

    @Override
    public void createCentralLogFile() {
        throw new UnsupportedOperationException("not joined yet");
    }

    @Override
    public void cancelDownload() {
        throw new UnsupportedOperationException("not joined yet");
    }

    @Override
    public MainActivity.UserLevel getUserLevel() {
        throw new UnsupportedOperationException("not joined yet");
    }

    @Override
    public boolean hasSavedObjectEditorData() {
        throw new UnsupportedOperationException("not joined yet");
    }

    @Override
    public void saveObjectEditorData(ObjectEditorData oed) {
        throw new UnsupportedOperationException("not joined yet");
    }

    @Override
    public boolean getBridgeFailureFlag() {
        throw new UnsupportedOperationException("not joined yet");
    }

    @Override
    public void uploadLogbookPdf(File file) {
        throw new UnsupportedOperationException("not joined yet");
    }

    @Override
    public void cancelLoading() {
        throw new UnsupportedOperationException("not joined yet");
    }

    @Override
    public void setLightState(int NID, int appSetting) {
        throw new UnsupportedOperationException("not joined yet");
    }

    @Override
    public void createEvent(CloudEvent cloudEvent) {
        throw new UnsupportedOperationException("not joined yet");
    }

    @Override
    public void startSecondaryWarnSounds() {
        throw new UnsupportedOperationException("not joined yet");
    }

    @Override
    public void requestNodestate(int NID, String tag) {
        throw new UnsupportedOperationException("not joined yet");
    }

    @Override
    public void requestTestlog(int waitTime, String tag) {
        throw new UnsupportedOperationException("not joined yet");
    }

    @Override
    public void getTemperature(int nodeID , String tag) {
        throw new UnsupportedOperationException("not joined yet");
    }

    @Override
    public void setUNIXTime(int nodeID, String tag) {
        throw new UnsupportedOperationException("not joined yet");
    }

    @Override
    public void getInitData(int nodeID, String tag) {
        throw new UnsupportedOperationException("not joined yet");
    }

    @Override
    public void resetTestlog(int waitTime, String tag) {
        throw new UnsupportedOperationException("not joined yet");
    }

    @Override
    public void setFilterPerimeter(int value) {
        throw new UnsupportedOperationException("not joined yet");
    }

    @Override
    public void setFilterAvailableUse(boolean set) {
        throw new UnsupportedOperationException("not joined yet");
    }

    @Override
    public void setFilterPerimeterUse(boolean set) {
        throw new UnsupportedOperationException("not joined yet");
    }

    @Override
    public void setTemporaryDone(LinkedHashMap<Integer, Boolean> dataSeenBeforeRotate) {
        throw new UnsupportedOperationException("not joined yet");
    }

    @Override
    public LinkedHashMap<Integer, Boolean> getTemporaryDone() {
        throw new UnsupportedOperationException("not joined yet");
    }

    @Override
    public void setTemporaryStatus(LinkedHashMap<Integer, Boolean> tempStatus) {
        throw new UnsupportedOperationException("not joined yet");
    }

    @Override
    public LinkedHashMap<Integer, Boolean> getTemporaryStatus() {
        throw new UnsupportedOperationException("not joined yet");
    }

    @Override
    public void stopSecondaryWarnSounds() {
        throw new UnsupportedOperationException("not joined yet");
    }

    @Override
    public int getFilterPerimeter() {
        throw new UnsupportedOperationException("not joined yet");
    }

    @Override
    public boolean getFilterAvailableUse() {
        throw new UnsupportedOperationException("not joined yet");
    }

    @Override
    public boolean getFilterPerimeterUse() {
        throw new UnsupportedOperationException("not joined yet");
    }

    @Override
    public boolean getPluggedInFailureFlag() {
        throw new UnsupportedOperationException("not joined yet");
    }

    @Override
    public boolean getPromptRequired() {
        throw new UnsupportedOperationException("not joined yet");
    }

    @Override
    public void setBridgeFailureFlag(boolean b) {
        throw new UnsupportedOperationException("not joined yet");
    }

    @Override
    public void setPluggedInFailureFlag(boolean b) {
        throw new UnsupportedOperationException("not joined yet");
    }

    @Override
    public void startIDfunction(int NID, String data) {
        throw new UnsupportedOperationException("not joined yet");
    }

    @Override
    public void Generic4(byte[] data, int nodeID) {
        throw new UnsupportedOperationException("not joined yet");
    }

    @Override
    public void BridgeDisconnect() {
        throw new UnsupportedOperationException("not joined yet");
    }

    @Override
    public void BridgeConnect(final String s) {
        throw new UnsupportedOperationException("not joined yet");
    }

    @Override
    public void showNotice(String msg) {
        throw new UnsupportedOperationException("not joined yet");
    }

    @Override
    public void disassociateNodeTimeout() {
        throw new UnsupportedOperationException("not joined yet");
    }

    @Override
    public void NodestateReceived(int nodeID) {
        throw new UnsupportedOperationException("not joined yet");
    }

    @Override
    public void unblockLight(int NID, String appSetting) {
        throw new UnsupportedOperationException("not joined yet");
    }

    @Override
    public boolean disassociateNode(int NID) {
        throw new UnsupportedOperationException("not joined yet");
    }

    @Override
    public void NodestateTimedOut(int nodeID) {
        throw new UnsupportedOperationException("not joined yet");
    }

    @Override
    public void disassociationRunnerCancel() {
        throw new UnsupportedOperationException("not joined yet");
    }

    @Override
    public void StatusReceived(int nodeID, int statusByte, boolean dataChanged, boolean dataTimeout) {
        throw new UnsupportedOperationException("not joined yet");
    }

    @Override
    public void TestlogResultReceived(int nodeID, int inQueueLength) {
        throw new UnsupportedOperationException("not joined yet");
    }

    @Override
    public void recheckDevices() {
        throw new UnsupportedOperationException("not joined yet");
    }

    @Override
    public boolean mainRestarted() {
        throw new UnsupportedOperationException("not joined yet");
    }

    @Override
    public void stopBridgeScan() {
        throw new UnsupportedOperationException("not joined yet");
    }

    @Override
    public void recheckUploads() {
        throw new UnsupportedOperationException("not joined yet");
    }

    @Override
    public void showCloudNotice(String msg) {
        throw new UnsupportedOperationException("not joined yet");
    }

    @Override
    public void AutonomieTimedOut(int nodeID) {
        throw new UnsupportedOperationException("not joined yet");
    }

    @Override
    public void EmergencyTimedOut(int nodeID) {
        throw new UnsupportedOperationException("not joined yet");
    }

    @Override
    public void Generic1TimedOut(int nodeID) {
        throw new UnsupportedOperationException("not joined yet");
    }

    @Override
    public void Generic2TimedOut(int nodeID) {
        throw new UnsupportedOperationException("not joined yet");
    }

    @Override
    public void Generic3TimedOut(int nodeID) {
        throw new UnsupportedOperationException("not joined yet");
    }

    @Override
    public void Generic4TimedOut(int nodeID) {
        throw new UnsupportedOperationException("not joined yet");
    }

    @Override
    public void Generic5TimedOut(int nodeID) {
        throw new UnsupportedOperationException("not joined yet");
    }

    @Override
    public void Generic6TimedOut(int nodeID) {
        throw new UnsupportedOperationException("not joined yet");
    }

    @Override
    public void Generic7TimedOut(int nodeID) {
        throw new UnsupportedOperationException("not joined yet");
    }

    @Override
    public void Generic8TimedOut(int nodeID) {
        throw new UnsupportedOperationException("not joined yet");
    }

    @Override
    public void Generic9TimedOut(int nodeID) {
        throw new UnsupportedOperationException("not joined yet");
    }

    @Override
    public void ReqExtraTimedOut(int nodeID) {
        throw new UnsupportedOperationException("not joined yet");
    }

    @Override
    public void TemperatureTimedOut(int nodeID) {
        throw new UnsupportedOperationException("not joined yet");
    }

    @Override
    public void addPermission(String email) {
        throw new UnsupportedOperationException("not joined yet");
    }

    @Override
    public void AutonomieReceived(int nodeID, String data) {
        throw new UnsupportedOperationException("not joined yet");
    }

    @Override
    public void EmergencyReceived(int nodeID) {
        throw new UnsupportedOperationException("not joined yet");
    }

    @Override
    public void Generic1Received(int nodeID) {
        throw new UnsupportedOperationException("not joined yet");
    }

    @Override
    public void Generic2Received(int nodeID) {
        throw new UnsupportedOperationException("not joined yet");
    }

    @Override
    public void Generic3Received(int nodeID) {
        throw new UnsupportedOperationException("not joined yet");
    }

    @Override
    public void Generic4Received(int nodeID) {
        throw new UnsupportedOperationException("not joined yet");
    }

    @Override
    public void Generic5Received(int nodeID) {
        throw new UnsupportedOperationException("not joined yet");
    }

    @Override
    public void Generic6Received(int nodeID) {
        throw new UnsupportedOperationException("not joined yet");
    }

    @Override
    public void Generic7Received(int nodeID) {
        throw new UnsupportedOperationException("not joined yet");
    }

    @Override
    public void Generic8Received(int nodeID) {
        throw new UnsupportedOperationException("not joined yet");
    }

    @Override
    public void Generic9Received(int nodeID) {
        throw new UnsupportedOperationException("not joined yet");
    }

    @Override
    public void ConfigReceived(int nodeID) {
        throw new UnsupportedOperationException("not joined yet");
    }

    @Override
    public void ConfigTimedOut(int nodeID) {
        throw new UnsupportedOperationException("not joined yet");
    }

    @Override
    public void TemperatureReceived(int nodeID) {
        throw new UnsupportedOperationException("not joined yet");
    }

    @Override
    public void requestTestlogUpdate(int waitTime, String tag) {
        throw new UnsupportedOperationException("not joined yet");
    }

    @Override
    public void Generic1(byte[] data, int nodeID) {
        throw new UnsupportedOperationException("not joined yet");
    }

    @Override
    public void checkDimm(int waitTime, String data) {
        throw new UnsupportedOperationException("not joined yet");
    }

    @Override
    public void setDimm(int waitTime, int layer, boolean dimm_on,String tag) {
        throw new UnsupportedOperationException("not joined yet");
    }

    @Override
    public void ConfigCanceled(int NID) {
        throw new UnsupportedOperationException("not joined yet");
    }

    @Override
    public void powerDimm(int waitTime, boolean on, boolean batt, String tag) {
        throw new UnsupportedOperationException("not joined yet");
    }

    @Override
    public void getStatus(int nodeID, String tag) {
        throw new UnsupportedOperationException("not joined yet");
    }

    @Override
    public void checkDimmGroup(int waitTime, String data) {
        throw new UnsupportedOperationException("not joined yet");
    }

    @Override
    public void setDate(int waitTime, int date, boolean overwrite, String tag) {
        throw new UnsupportedOperationException("not joined yet");
    }

    @Override
    public void lightAckReceived(int NID) {
        throw new UnsupportedOperationException("not joined yet");
    }

    @Override
    public void setAutotest(int NID, String tag) {
        throw new UnsupportedOperationException("not joined yet");
    }

    @Override
    public void setAutotestEnabled(int NID, boolean activate, boolean sunday, String tag) {
        throw new UnsupportedOperationException("not joined yet");
    }

    @Override
    public boolean cloudLoadFinished() {
        throw new UnsupportedOperationException("not joined yet");
    }

    @Override
    public void checkLight(int NID, String tag) {
        throw new UnsupportedOperationException("not joined yet");
    }

    @Override
    public void checkLightsObject(int NID) {
        throw new UnsupportedOperationException("not joined yet");
    }

    @Override
    public void onLight(int waitTime, boolean needsResponse, String tag) {
        throw new UnsupportedOperationException("not joined yet");
    }

    @Override
    public void offLight(int waitTime, boolean needsResponse, String tag) {
        throw new UnsupportedOperationException("not joined yet");
    }

    @Override
    public void toggleLight(int NID, String tag) {
        throw new UnsupportedOperationException("not joined yet");
    }

    @Override
    public void checkLightsGroup(int NID, String tag) {
        throw new UnsupportedOperationException("not joined yet");
    }

    @Override
    public boolean autostartCheck() {
        throw new UnsupportedOperationException("not joined yet");
    }

    @Override
    public Node getRandomDeviceFromGroup(int GID) {
        throw new UnsupportedOperationException("not joined yet");
    }

    @Override
    public void loginResult(boolean b, MainActivity.LoginLevel loginLevel) {
        throw new UnsupportedOperationException("not joined yet");
    }

    @Override
    public void Generic5(byte[] data, int nodeID) {
        throw new UnsupportedOperationException("not joined yet");
    }

    @Override
    public void Generic6(byte[] data, int nodeID) {
        throw new UnsupportedOperationException("not joined yet");
    }

    @Override
    public void Generic7(byte[] data, int nodeID) {
        throw new UnsupportedOperationException("not joined yet");
    }

    @Override
    public void Generic8(byte[] data, int nodeID) {
        throw new UnsupportedOperationException("not joined yet");
    }

    @Override
    public void Generic9(byte[] data, int nodeID) {
        throw new UnsupportedOperationException("not joined yet");
    }

    @Override
    public void NetstateDownloadStarted() {
        throw new UnsupportedOperationException("not joined yet");
    }

    @Override
    public void NetstateLoaded(boolean success, ArrayList<Node> netstateNodes) {
        throw new UnsupportedOperationException("not joined yet");
    }

    @Override
    public void NetstateRequestCanceled() {
        throw new UnsupportedOperationException("not joined yet");
    }

    @Override
    public void NodestateCanceled(int nodeID) {
        throw new UnsupportedOperationException("not joined yet");
    }

    @Override
    public void TestlogDownloadStarted() {
        throw new UnsupportedOperationException("not joined yet");
    }

    @Override
    public void TestlogLoaded(boolean success, TestLog tl, int RID) {
        throw new UnsupportedOperationException("not joined yet");
    }

    @Override
    public void TestlogRequestCanceled() {
        throw new UnsupportedOperationException("not joined yet");
    }

    @Override
    public void adaptSettings(boolean first, boolean second) {
        throw new UnsupportedOperationException("not joined yet");
    }

    @Override
    public void applyEnvironment(int environment) {
        throw new UnsupportedOperationException("not joined yet");
    }

    @Override
    public void checkAutonomie(int NID, String tag) {
        throw new UnsupportedOperationException("not joined yet");
    }

    @Override
    public void checkConfig(int NID, String tag) {
        throw new UnsupportedOperationException("not joined yet");
    }

    @Override
    public void checkEmergency(int NID, String tag) {
        throw new UnsupportedOperationException("not joined yet");
    }

    @Override
    public void checkInit(int NID, String tag) {
        throw new UnsupportedOperationException("not joined yet");
    }

    @Override
    public void chooseGroup(boolean choose, int GID) {
        throw new UnsupportedOperationException("not joined yet");
    }

    @Override
    public void chooseNode(boolean choose, int NID) {
        throw new UnsupportedOperationException("not joined yet");
    }

    @Override
    public void chooseObject(boolean choose, int OID) {
        throw new UnsupportedOperationException("not joined yet");
    }

    @Override
    public void clearObjectEditorData() {
        throw new UnsupportedOperationException("not joined yet");
    }

    @Override
    public ObjectEditorData loadObjectEditorData() {
        throw new UnsupportedOperationException("not joined yet");
    }

    @Override
    public void createCustomCMN(String message) {
        throw new UnsupportedOperationException("not joined yet");
    }

    @Override
    public void dateLongAckReceived(int RID, String description) {
        throw new UnsupportedOperationException("not joined yet");
    }

    @Override
    public void dateShortAckReceived(int RID, String description) {
        throw new UnsupportedOperationException("not joined yet");
    }

    @Override
    public void intervalShortAckReceived(int RID, String description) {
        throw new UnsupportedOperationException("not joined yet");
    }

    @Override
    public void lastShortAckReceived(int RID, long delay) {
        throw new UnsupportedOperationException("not joined yet");
    }

    @Override
    public void longDateTimeout(int NID) {
        throw new UnsupportedOperationException("not joined yet");
    }

    @Override
    public void longTestAckReceived(int NID, boolean flag1, boolean flag2, boolean flag3, boolean flag4) {
        throw new UnsupportedOperationException("not joined yet");
    }

    @Override
    public void shortTestAckReceived(int NID, boolean flag1, boolean flag2, boolean flag3) {
        throw new UnsupportedOperationException("not joined yet");
    }

    @Override
    public void deleteCloudPlan(ObjectPlan plan) {
        throw new UnsupportedOperationException("not joined yet");
    }

    @Override
    public void deleteNode(int NID) {
        throw new UnsupportedOperationException("not joined yet");
    }

    @Override
    public void deleteObjectPlan(int OID, ObjectPlan plan) {
        throw new UnsupportedOperationException("not joined yet");
    }

    @Override
    public boolean isObjectPlanNameAvailableExcept(RPObject rop, String objectName, Integer PID) {
        throw new UnsupportedOperationException("not joined yet");
    }

    @Override
    public void executeCommand(CloudCommand command) {
        throw new UnsupportedOperationException("not joined yet");
    }

    @Override
    public void finishCommand(CloudCommand command) {
        throw new UnsupportedOperationException("not joined yet");
    }

    @Override
    public void leaseCommand(CloudCommand command) {
        throw new UnsupportedOperationException("not joined yet");
    }

    @Override
    public String getActiveEmail() {
        throw new UnsupportedOperationException("not joined yet");
    }

    @Override
    public int getEmailNumber() {
        throw new UnsupportedOperationException("not joined yet");
    }

    @Override
    public ArrayList<Integer> getAllGroupIDs() {
        throw new UnsupportedOperationException("not joined yet");
    }

    @Override
    public ArrayList<Integer> getAllObjectIDs() {
        throw new UnsupportedOperationException("not joined yet");
    }

    @Override
    public ArrayList<RPObject> getAllObjectsToDelete() {
        throw new UnsupportedOperationException("not joined yet");
    }

    @Override
    public String getUserId_2() {
        throw new UnsupportedOperationException("not joined yet");
    }

    @Override
    public String getUserName() {
        throw new UnsupportedOperationException("not joined yet");
    }

    @Override
    public void loginCentral(boolean b) {
        throw new UnsupportedOperationException("not joined yet");
    }

    @Override
    public void loginGuest(boolean b) {
        throw new UnsupportedOperationException("not joined yet");
    }

    @Override
    public void logout() {
        throw new UnsupportedOperationException("not joined yet");
    }

    @Override
    public void logoutNoSave() {
        throw new UnsupportedOperationException("not joined yet");
    }

    @Override
    public void logoutWithPrompt() {
        throw new UnsupportedOperationException("not joined yet");
    }

    @Override
    public void messeTestRunnerCancel() {
        throw new UnsupportedOperationException("not joined yet");
    }

    @Override
    public void messeTestStart() {
        throw new UnsupportedOperationException("not joined yet");
    }

    @Override
    public void newEmergency(int NID) {
        throw new UnsupportedOperationException("not joined yet");
    }

    @Override
    public void newRecovery(int NID) {
        throw new UnsupportedOperationException("not joined yet");
    }

    @Override
    public void notifyStatusUpdate() {
        throw new UnsupportedOperationException("not joined yet");
    }

    @Override
    public void requestAutostartPermission() {
        throw new UnsupportedOperationException("not joined yet");
    }

    @Override
    public void requestUploadSkip() {
        throw new UnsupportedOperationException("not joined yet");
    }

    @Override
    public void setAutonomie(int NID, int value, String tag) {
        throw new UnsupportedOperationException("not joined yet");
    }

    @Override
    public void setLastConnect(long lastConnect) {
        throw new UnsupportedOperationException("not joined yet");
    }

    @Override
    public void setLocale(String lang, boolean first, boolean second) {
        throw new UnsupportedOperationException("not joined yet");
    }

    @Override
    public void setStaging(boolean b) {
        throw new UnsupportedOperationException("not joined yet");
    }

    @Override
    public void stopCentralService() {
        throw new UnsupportedOperationException("not joined yet");
    }

    @Override
    public void uploadObjectFloor(int OID) {
        throw new UnsupportedOperationException("not joined yet");
    }

    @Override
    public void uploadObjectPlan(int OID) {
        throw new UnsupportedOperationException("not joined yet");
    }

    @Override
    public void uploadObjectSymbol(int OID) {
        throw new UnsupportedOperationException("not joined yet");
    }

    @Override
    public void uploadStatus(int NID) {
        throw new UnsupportedOperationException("not joined yet");
    }

    @Override
    public void uploadTerms(boolean userAgreement, boolean dataAgreement, int version) {
        throw new UnsupportedOperationException("not joined yet");
    }

    /*
     * CloudListener methods not joined yet
     */

    @Override
    public void getSymbolResponse(int state, RestReply rxReply, int svgObjectID) {
        throw new UnsupportedOperationException("not joined yet");
    }

    @Override
    public void postSymbolResponse(int state, RestReply rxReply, int svgObjectID) {
        throw new UnsupportedOperationException("not joined yet");
    }

    @Override
    public void postBuildingResponse(int state, RestReply rxReply, int buildingID) {
        throw new UnsupportedOperationException("not joined yet");
    }

    @Override
    public void getPlanResponse(int state, RestReply rxReply, int planObjectID, int floorObjectID) {
        throw new UnsupportedOperationException("not joined yet");
    }

    @Override
    public void postPlanResponse(int state, RestReply rxReply, int planObjectID, int floorObjectID) {
        throw new UnsupportedOperationException("not joined yet");
    }

    @Override
    public void getFloorPlanResponse(int state, RestReply rxReply, int planObjectID, int floorObjectID) {
        throw new UnsupportedOperationException("not joined yet");
    }

    @Override
    public void getTicketResponse(int state, RestReply rxReply, CloudTicket ticketEntry) {
        throw new UnsupportedOperationException("not joined yet");
    }

    @Override
    public void postTicketResponse(int state, RestReply rxReply, CloudTicket ticketEntry) {
        throw new UnsupportedOperationException("not joined yet");
    }

    @Override
    public void putTicketResponse(int state, RestReply rxReply, CloudTicket ticketEntry) {
        throw new UnsupportedOperationException("not joined yet");
    }

    @Override
    public void getCommandsRes(String response) {
        throw new UnsupportedOperationException("not joined yet");
    }

    @Override
    public void getCommandRes(String response) {
        throw new UnsupportedOperationException("not joined yet");
    }

    @Override
    public void putGroupResponse(int state, RestReply rxReply, int groupID, int nodeID) {
        throw new UnsupportedOperationException("not joined yet");
    }

    @Override
    public void getStatusFlagsResponse(int state, RestReply rxReply, int nodeID) {
        throw new UnsupportedOperationException("not joined yet");
    }

    @Override
    public void getStatusFlagResponse(int state, RestReply rxReply, StatusFlag flag) {
        throw new UnsupportedOperationException("not joined yet");
    }

    @Override
    public void postStatusFlagResponse(int state, RestReply rxReply, StatusFlag flag) {
        throw new UnsupportedOperationException("not joined yet");
    }

    @Override
    public void putStatusFlagResponse(int state, RestReply rxReply, StatusFlag flag) {
        throw new UnsupportedOperationException("not joined yet");
    }

    @Override
    public void getTicketsResponse(int state, RestReply rxReply, int projectID) {
        throw new UnsupportedOperationException("not joined yet");
    }

    @Override
    public void postEventResponse(int state, RestReply rxReply, CloudEvent cloudEvent) {
        throw new UnsupportedOperationException("not joined yet");
    }

    @Override
    public void putBuildingResponse(int serversID, RestReply rxReply, int buildingObjectID) {
        throw new UnsupportedOperationException("not joined yet");
    }

    @Override
    public void postFloorResponse(int serversID, RestReply rxReply, int floorObjectID, int buildingObjectID) {
        throw new UnsupportedOperationException("not joined yet");
    }

    @Override
    public void putFloorResponse(int serversID, RestReply rxReply, int floorObjectID, int buildingObjectID) {
        throw new UnsupportedOperationException("not joined yet");
    }

    @Override
    public void postStatusEntryBookResponse(File pdfFile, RestReply rxReply) {
        throw new UnsupportedOperationException("not joined yet");
    }

    @Override
    public void postLogbookPdfResponse(File pdfFile, RestReply rxReply) {
        throw new UnsupportedOperationException("not joined yet");
    }

    @Override
    public void postProjectResponse(int serversID, RestReply rxReply, int localObjectID) {
        throw new UnsupportedOperationException("not joined yet");
    }

    @Override
    public void putProjectResponse(int serversID, RestReply rxReply, int localObjectID) {
        throw new UnsupportedOperationException("not joined yet");
    }

    @Override
    public void postProjectNodeResponse(int serversID, RestReply rxReply, int localObjectID, int nodeOldID) {
        throw new UnsupportedOperationException("not joined yet");
    }

    @Override
    public void postLightResponse(int serversID, RestReply rxReply, int localObjectID) {
        throw new UnsupportedOperationException("not joined yet");
    }

    @Override
    public void putLightResponse(int serversID, RestReply rxReply, int localObjectID) {
        throw new UnsupportedOperationException("not joined yet");
    }

    @Override
    public void putLightConfigResponse(int serversID, RestReply rxReply, int localObjectID) {
        throw new UnsupportedOperationException("not joined yet");
    }

    @Override
    public void postLightConfigResponse(int serversID, RestReply rxReply, int localObjectID) {
        throw new UnsupportedOperationException("not joined yet");
    }

    @Override
    public void getUserResponse(int serversID, RestReply rxReply) {
        throw new UnsupportedOperationException("not joined yet");
    }

    @Override
    public void getTermsResponse(int serversID, RestReply rxReply, boolean terms) {
        throw new UnsupportedOperationException("not joined yet");
    }

    @Override
    public void putTermsResponse(int serversID, RestReply rxReply, boolean termsUID, boolean signature, int termsVersion) {
        throw new UnsupportedOperationException("not joined yet");
    }

    @Override
    public void getProjectsResponse(int serversID, RestReply rxReply) {
        throw new UnsupportedOperationException("not joined yet");
    }

    @Override
    public void getProjectResponse(int serversID, RestReply rxReply, int projectID) {
        throw new UnsupportedOperationException("not joined yet");
    }

    @Override
    public void getProjectStatusFlagsResponse(int serversID, RestReply rxReply, int projectID) {
        throw new UnsupportedOperationException("not joined yet");
    }

    @Override
    public void getLightsResponse(int serversID, RestReply rxReply) {
        throw new UnsupportedOperationException("not joined yet");
    }

    @Override
    public void getLightResponse(int serversID, RestReply rxReply, int lightID) {
        throw new UnsupportedOperationException("not joined yet");
    }

    @Override
    public void getBuildingsResponse(int serversID, RestReply rxReply, ArrayList<RPObject> buildingsList) {
        throw new UnsupportedOperationException("not joined yet");
    }

    @Override
    public void getBuildingResponse(int serversID, RestReply rxReply, int localObjectID, RPObject buildingEntry) {
        throw new UnsupportedOperationException("not joined yet");
    }

    @Override
    public void getAllFloorPlansResponse(int serversID, RestReply rxReply) {
        throw new UnsupportedOperationException("not joined yet");
    }

    @Override
    public void getFloorPlansResponse(int serversID, RestReply rxReply, int floorObjectID) {
        throw new UnsupportedOperationException("not joined yet");
    }

    @Override
    public void getGroupResponse(int serversID, RestReply rxReply, int objectID) {
        throw new UnsupportedOperationException("not joined yet");
    }

    @Override
    public void updatePermissionUsageResponse(int serversID, RestReply rxReply, String permissionString) {
        throw new UnsupportedOperationException("not joined yet");
    }

    @Override
    public void longPollDisconnected() {
        throw new UnsupportedOperationException("not joined yet");
    }

    @Override
    public void deletePlanResponse(int state, RestReply rxReply, ObjectPlan objectPlan) {
        throw new UnsupportedOperationException("not joined yet");
    }

    @Override
    public void putPermissionsResponse(int state, RestReply rxReply, String permissionString) {
        throw new UnsupportedOperationException("not joined yet");
    }

    @Override
    public void delNCResponse(int state, RestReply rxReply, int nodeID, int groupID, int objectID) {
        throw new UnsupportedOperationException("not joined yet");
    }

    @Override
    public void deleteLightResponse(int state, RestReply rxReply, int objectID) {
        throw new UnsupportedOperationException("not joined yet");
    }

    @Override
    public void deleteBuildingResponse(int state, RestReply rxReply, int objectID) {
        throw new UnsupportedOperationException("not joined yet");
    }

    @Override
    public void deleteProjectResponse(int state, RestReply rxReply, int objectID) {
        throw new UnsupportedOperationException("not joined yet");
    }

    @Override
    public void deleteProjectNodeResponse(int state, RestReply rxReply, int objectID, int nodeID) {
        throw new UnsupportedOperationException("not joined yet");
    }

    @Override
    public void leaseCommandResponse(int state, RestReply rxReply, CloudCommand command) {
        throw new UnsupportedOperationException("not joined yet");
    }

    @Override
    public void finishCommandResponse(int state, RestReply rxReply, CloudCommand command) {
        throw new UnsupportedOperationException("not joined yet");
    }

    @Override
    public void postLoggingEntryResponse(int state, RestReply rxReply, CloudLoggingEntry cloudLoggingEntry) {
        throw new UnsupportedOperationException("not joined yet");
    }

    @Override
    public void uploadStatusCallback(int objectID, boolean isNew) {
        throw new UnsupportedOperationException("not joined yet");
    }

    @Override
    public void finishCommandCallback(CloudCommand command, boolean isDeletedOnServer) {
        throw new UnsupportedOperationException("not joined yet");
    }

    @Override
    public void leaseCommandCallback(CloudCommand newCommand, boolean isDeletedOnServer) {
        throw new UnsupportedOperationException("not joined yet");
    }

    @Override
    public void deletePlanCallback(ObjectPlan objectPlan, boolean isDeletedOnServer) {
        throw new UnsupportedOperationException("not joined yet");
    }

    @Override
    public void deleteProjectCallback(int objectID, boolean isDeletedOnServer) {
        throw new UnsupportedOperationException("not joined yet");
    }

    @Override
    public void postLoggingEntryCallback(CloudLoggingEntry cloudLoggingEntry, boolean isDeletedOnServer) {
        throw new UnsupportedOperationException("not joined yet");
    }

    @Override
    public void uploadPlanCallback(int objectID, boolean isNew) {
        throw new UnsupportedOperationException("not joined yet");
    }

    @Override
    public void updatePermissionsCallback(String permissions, boolean isDeletedOnServer) {
        throw new UnsupportedOperationException("not joined yet");
    }

    @Override
    public void uploadProjectCallback(int objectID, boolean isNew) {
        throw new UnsupportedOperationException("not joined yet");
    }

    @Override
    public void uploadFloorCallback(int objectID, int remoteParentID, boolean isNew) {
        throw new UnsupportedOperationException("not joined yet");
    }

    @Override
    public void uploadNodeConfigCallback(int objectID, boolean isNew) {
        throw new UnsupportedOperationException("not joined yet");
    }

    @Override
    public void uploadTicketCallback(CloudTicket ticket, boolean isNew) {
        throw new UnsupportedOperationException("not joined yet");
    }

    @Override
    public void uploadEventCallback(CloudEvent cloudEvent, boolean isNew) {
        throw new UnsupportedOperationException("not joined yet");
    }

    @Override
    public void uploadStatusFlagCallback(StatusFlag status, boolean isNew) {
        throw new UnsupportedOperationException("not joined yet");
    }

    @Override
    public void uploadProjectOnlyCallback(int objectID, boolean isNew) {
        throw new UnsupportedOperationException("not joined yet");
    }

    @Override
    public void uploadProjectNodeCallback(int objectID, boolean isNew, boolean isNewTC) {
        throw new UnsupportedOperationException("not joined yet");
    }

    @Override
    public void uploadObjectCallback(int objectID, boolean isNew, boolean isNewTC) {
        throw new UnsupportedOperationException("not joined yet");
    }

    @Override
    public void uploadNodeCallback(int objectID, boolean isNew, boolean isNewTC) {
        throw new UnsupportedOperationException("not joined yet");
    }

    @Override
    public void uploadBuildingCallback(int objectID, boolean isNew, boolean isNewTC) {
        throw new UnsupportedOperationException("not joined yet");
    }

    @Override
    public void uploadTermsCallback(boolean isTerm, boolean isNew) {
        throw new UnsupportedOperationException("not joined yet");
    }

    @Override
    public void uploadPermissionsCallback(String permissions, boolean isNew) {
        throw new UnsupportedOperationException("not joined yet");
    }

    @Override
    public void uploadSymbolCallback(int objectID, boolean isNew) {
        throw new UnsupportedOperationException("not joined yet");
    }

    /*
     * CentralMonitorListener methods not joined yet
     */

    @Override
    public void updateCentralGUI(final boolean centralWarn, final boolean centralError) {
        throw new UnsupportedOperationException("not joined yet");
    }
}
