/*
 * Runs the whole app from one Activity: it builds the bridge link, the command queue and the cloud
 * worker at creation, swaps the screens in one container with a back stack of its own, and answers
 * every screen's calls through the controller methods. Node messages come in through the bridge
 * listener, are decoded by the communication center and come back as callbacks that update the
 * nodes held by the data handler, then reach whichever screen listener is set. Cloud requests are
 * sent from threads other than the main one (the single cloud worker, and the thread that calls
 * nextUpload). Every touch of the data handler runs on the main thread through
 * runOnMainThreadAndWait, and mCloudSlotLock lets only one request of the data handler's slot be
 * in flight at a time. The saved JSON file holds one entry per user beside install-wide keys, and
 * multi-step work on nodes (init read, interval and date setting, node runs) is tracked per node
 * in maps that the answer and timeout callbacks move on.
 */
package lordetro.rpbluetoothcontrol;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.FileProvider;
import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;
import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Random;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import standin.MeshBridgeStandIn;

/**
 * The app's only Activity. It hosts the fragments in one container and implements the
 * controller that they reach through ActivityController, the cloud callbacks of CloudListener and
 * the central monitor's CentralMonitorListener.
 */
public class MainActivity extends Activity implements ActivityController, CloudListener, CentralMonitorListener, CommandSender {

    /**
     * Screens that showFragment can build. swapFragment pushes the current screen onto
     * mFragmentStack before PLAN, STATUS, TEST and SETTINGS, and clears the stack before any other
     * screen, so swapBack only walks back through detail screens.
     */
    public enum FragmentID { LOGIN, OBJECTS, GROUPS, NODES, PLAN, STATUS, TEST, SETTINGS, CENTRAL }

    /**
     * The user's role for the session. getUserLevelByProject prefers an object's own level from
     * the cloud, and a manufacturer level in any project raises the user to MANUFACTURER in
     * getProjectsResponse.
     */
    public enum UserLevel { NONE, JANITOR, INSTALLER, MANUFACTURER }

    /**
     * How the user logged in. isCloudLogin treats NONE and GUEST as offline, so only USER, ADMIN
     * and DEV logins send cloud requests, queue own uploads or open a hub connection.
     */
    public enum LoginLevel { NONE, GUEST, USER, ADMIN, DEV }

    /** Private file that holds the JSON of every user's data (see BackgroundDataHandler). */
    private static final String DATA_FILE = "rp_data.json";
    /**
     * Install-wide key holding the settings of the last user; loadInstallData reads only their
     * language and autoconnect, which apply before anyone logs in.
     */
    private static final String JSON_KEY_LAST_SETTINGS = "dataStorage_Last_Settings";
    /**
     * Install-wide key of the central mode data, written by saveCentralModeData at once and
     * refreshed by every saveData.
     */
    private static final String JSON_KEY_CENTRAL_MODE = "dataStorage_CentralMode";

    /**
     * Handler of the main looper. Posted work, every timeout of postTimeout, the bridge scan end,
     * node runs and the hand-over of runOnMainThreadAndWait all run through it, so they never run
     * at the same time as each other.
     */
    private Handler mHandler;
    /**
     * Holds the logged-in user's objects, groups, nodes, errors, settings and upload queues. It is
     * replaced by a new instance at each load and logout, so code must look it up through the
     * field each time rather than keep the old reference.
     */
    private BackgroundDataHandler mDataHandler;
    /**
     * Central mode data of the install, not of a user. Loaded at start, replaced whole by
     * saveCentralModeData, and its status flags are changed in place by the flag setters.
     */
    private CentralModeData mCMData;
    /** Cloud environment 0-4 (dev, staging, prod, LINX DE, LINX COM), kept for the install. */
    private int mEnvironment = ENVIRONMENT_PRODUCTION;
    /** The last user's autoconnect setting, applied at the start before anyone logs in. */
    private boolean mAutoconnectAtStart = true;
    /**
     * Language code applied to the resources. getLocale maps "de" to 2 and every other code to 1;
     * setLocale changes it.
     */
    private String mLanguage;
    /**
     * True until the intro calls finishedStartup; isStartup reports it to the screens.
     */
    private boolean mStartup = true;
    /**
     * Set once requestInit has run, so finishedInit can tell a screen that the first autoconnect
     * scan was already started.
     */
    private boolean mInitDone = false;
    /**
     * Set first in onDestroy. runOnMainThreadAndWait, the delayed reconnect and cloudLoadFinished
     * check it to stop work once the Activity is gone.
     */
    private boolean mDestroyed = false;

    /**
     * Listeners of the screen on display. Each screen registers its own, and clearListeners drops
     * them all before a new screen is shown, so every call through them is null-checked and a
     * callback that arrives between screens is simply not reported.
     */
    private BackListener mBackListener;
    private LoginListener mLoginListener;
    /**
     * Loading screen: hears of the local and cloud load's progress, each network found, errors and
     * the end of loading.
     */
    private LoadingListener mLoadingListener;
    private CloudStatusListener mCloudStatusListener;
    /**
     * Besides showing pictures, receives the results of the picture pickers and of the storage
     * permission requests.
     */
    private ImageListener mImageListener;
    private NodeListener mNodeListener;
    private CentralListener mCentralListener;
    private TestTimeListener mTestTimeListener;
    private TestStatusListener mTestStatusListener;
    private LightListener mLightListener;
    /**
     * Hears of bridge scans and connections, association scans and progress, and each step of the
     * init read and of the interval and date setting.
     */
    private ScanListener mScanListener;
    private DisassociationListener mDisassociationListener;

    /**
     * Second copy written by saveData(true) from the same string as the data file; getSavedData
     * reads it only when the data file is missing or empty.
     */
    private static final String DATA_BACKUP_FILE = "rp_data_backup.json";
    /**
     * Install-wide key of the chosen cloud environment, written by saveData and setEnvironment.
     */
    private static final String JSON_KEY_ENVIRONMENT = "dataStorage_Environment";
    /** Key of the data of the permanent guest ("developer" login). */
    private static final String GUEST_USER = "guest";
    /** Runnables handed over by an instance that went away, run by the next one after onResume. */
    private static final ArrayList<Runnable> sAfterRestart = new ArrayList<>();
    /**
     * Screen on display. setLocale rebuilds it, and swapBack compares it with the screen taken off
     * the stack to tell a return from a plan.
     */
    private FragmentID mCurrentFragment = FragmentID.LOGIN;
    /** Screens that swapBack returns to, the last one on top. */
    private final ArrayList<FragmentID> mFragmentStack = new ArrayList<>();
    /**
     * Read from the cloud worker through isCloudLogin, so it is volatile.
     */
    private volatile LoginLevel mLoginLevel = LoginLevel.NONE;
    /**
     * INSTALLER for guests and offline central logins; the cloud's user record sets INSTALLER when
     * none is set, and a manufacturer project raises it.
     */
    private UserLevel mUserLevel = UserLevel.NONE;
    /**
     * A temporary guest has an empty user id, so saveData writes nothing for it and loadData reads
     * nothing.
     */
    private boolean mGuestTemporary = false;
    /**
     * Key of the user's entry in the data file; the cloud's user record replaces it with the cloud
     * id, and it is empty for a temporary guest or nobody.
     */
    private String mUserId = "";
    private String mUserName = "";
    /** Set by a login or reload: the next OBJECTS or CENTRAL screen shows the loading screen. */
    private boolean mLoadingRequested = false;
    /**
     * Set by cancelLoading and cleared by loadData. finishLoading, each cloud load step and the
     * end of runCloudLoad check it; volatile as the cloud worker reads it.
     */
    private volatile boolean mLoadingCanceled = false;
    /**
     * Chosen object, group and node: each flag says whether its id is valid. chooseObject clears
     * the group and node, chooseGroup clears the node, and ids are 0 while nothing is chosen.
     */
    private boolean mObjectChosen = false;
    private boolean mGroupChosen = false;
    private boolean mNodeChosen = false;
    private int mChosenObjectID = 0;
    private int mChosenGroupID = 0;
    private int mChosenNodeID = 0;
    /**
     * Set by swapBack on a return from a plan to STATUS or TEST; showFragment passes it to one
     * such screen and clears it.
     */
    private boolean mUseTemporaryStatus = false;
    /**
     * Results that a status or test screen keeps by node while another screen is shown; only the
     * screens read and write them, through the getters and setters.
     */
    private LinkedHashMap<Integer, Boolean> mTemporaryStatus = new LinkedHashMap<>();
    private LinkedHashMap<Integer, Boolean> mTemporaryDone = new LinkedHashMap<>();
    private ObjectEditorData mObjectEditorData;

    /**
     * Activity request codes. 1 to 4 are the picture requests, which onActivityResult tells apart
     * by this range; 5 to 8 are the permission requests answered in onRequestPermissionsResult.
     */
    private static final int REQUEST_SYMBOL_CAMERA = 1;
    private static final int REQUEST_SYMBOL_FILE = 2;
    private static final int REQUEST_PLAN_CAMERA = 3;
    private static final int REQUEST_PLAN_FILE = 4;
    private static final int REQUEST_PERMISSION_LOGBOOK = 5;
    private static final int REQUEST_PERMISSION_EXPORT = 6;
    private static final int REQUEST_PERMISSION_IMPORT = 7;
    private static final int REQUEST_PERMISSION_GPS = 8;
    /**
     * Subfolder of the app's private files for camera pictures, copied picked pictures and
     * pictures downloaded from the cloud.
     */
    private static final String IMAGE_FOLDER = "images";
    /** File the camera writes the picture into. */
    private File mCameraFile;
    /**
     * Filters of the object list; only stored here for the screens to read back.
     */
    private int mFilterPerimeter = 0;
    private boolean mFilterPerimeterUse = false;
    private boolean mFilterAvailableUse = false;
    /**
     * Location listener while GPS updates are requested; null when none is registered, which
     * startGPS and stopGPS rely on.
     */
    private GPSListener mGPSListener;
    /**
     * Only stored for the screens; GPS itself starts and stops through setGPSEnabled and
     * adaptSettings.
     */
    private boolean mGPSStatus = false;
    /**
     * Last position reported through updateGPS; both stay 0 until one came.
     */
    private double mLatitude = 0;
    private double mLongitude = 0;
    /** Network keys that nodes have answered on since the bridge connected. */
    private final java.util.HashSet<String> mHeardNetworks = new java.util.HashSet<>();
    /** Network keys of the objects, gathered by collectNetworkKeys. */
    private final ArrayList<String> mCollectedNetworkKeys = new ArrayList<>();
    /** The networks the app works on, as applyKeys last took them from the collected keys. */
    private final ArrayList<String> mNetworkKeys = new ArrayList<>();

    /** Version of the agreement texts shipped in res/raw. */
    private static final int AGREEMENT_VERSION = 1;

    /** Blinks of the ID function and the blinks skipped between them. */
    private static final int ID_FUNCTION_COUNTER = 10;
    private static final int ID_FUNCTION_SKIP = 1;
    /** Time after a lost bridge before autoconnect scans again. */
    private static final long RECONNECT_DELAY = 5000;
    /** Time a bridge scan runs before the strongest bridge found is connected. */
    private static final long BRIDGE_SCAN_TIME = 2000;
    /**
     * Builds and decodes the node messages; its requests go into the queue through queueMessage,
     * and its decoded answers come back as this Activity's callbacks.
     */
    private CommunicationCenter mCommunicationCenter;
    /**
     * Sends queued commands one at a time on its own thread through sendCommand; replaced whole by
     * restartCommunication, which moves its waiting commands over.
     */
    private CommunicationQueue mCommunicationQueue;
    /**
     * The Bluetooth mesh bridge, created in startCommunication with the main handler and a
     * listener that feeds scans, connections and messages into this Activity.
     */
    private MeshBridgeStandIn mBridge;
    /**
     * Set by the bridge listener on connect and disconnect and read from several threads, so it is
     * volatile.
     */
    private volatile boolean mBridgeConnected = false;
    /**
     * True from startBridgeScan until stopBridgeScan; a second scan cannot start meanwhile.
     */
    private boolean mBridgeScanning = false;
    /**
     * Whether the running bridge scan connects to a bridge when mBridgeScanEnd runs.
     */
    private boolean mBridgeScanConnect = false;
    /**
     * Bridges found by the running scan, one entry per address; cleared when a scan starts.
     */
    private final ArrayList<ScanInfo> mBridgesFound = new ArrayList<>();
    /**
     * True while an association scan runs; stopAssociationScan stops and reports only then.
     */
    private boolean mAssociationScanning = false;
    /** Nodes whose autotest enable waits for its autonomie answer. */
    private final HashSet<Integer> mAutotestPending = new HashSet<>();
    /** Nodes that wait for the status answer of their disassociation. */
    private final HashSet<Integer> mDisassociating = new HashSet<>();
    /** Next step (0-3) of each node's interval and date setting, see checkIntervalDate. */
    private final HashMap<Integer, Integer> mIntervalDateSteps = new HashMap<>();
    /** A test log download failed and the center keeps it for retryTestlogDownload. */
    private boolean mTestlogResumable = false;
    /** Next generic request (1-9) of each node's init data, see getInitData. */
    private final HashMap<Integer, Integer> mInitSteps = new HashMap<>();

    /** Digits of a device's base32 address: 0-9 and A-Y without B, I and O. */
    private static final String BASE32_DIGITS = "0123456789ACDEFGHJKLMNPQRSTUVWXY";
    /** Time between two nodes of a disassociation or trade-fair run. */
    private static final long NODE_RUN_STEP = 500;
    /** Short and long test intervals in seconds, by the object's interval code. */
    private static final int DAY = 60 * 60 * 24;
    /** Network of another object that the settings work on for a while. */
    private String mTemporaryNetworkKey = "";
    /** Nodes left to go through in a disassociation or trade-fair run, with their networks. */
    private final ArrayList<Node> mNodeRun = new ArrayList<>();
    private boolean mNodeRunDisassociates = true;
    /** The device being associated, with its network. */
    private UUID mAssociatingUUID;
    /**
     * Network the device being associated joins; associationDone gives it to the new node.
     */
    private String mAssociatingKey = "";

    /**
     * Install-wide key of mLastConnect, refreshed by every saveData.
     */
    private static final String JSON_KEY_LAST_CONNECT = "dataStorage_LastConnect";
    /** Time (ms) the bridge was last connected. */
    private volatile long mLastConnect = 0;

    /**
     * Install-wide key set once the autostart prompt has been shown, so autostartCheck returns
     * true only once per install.
     */
    private static final String JSON_KEY_AUTOSTART_ASKED = "dataStorage_AutostartAsked";
    /**
     * Private file of the central mode notices, rewritten whole by createCentralLogFile.
     */
    private static final String CENTRAL_LOG_FILE = "central_log.txt";
    /** Set once a MainActivity was created: a later one is a restart of the app's screen. */
    private static boolean sCreated = false;
    /**
     * Set when a MainActivity is created again in the same process; static and volatile so the new
     * instance and other threads read it through mainRestarted.
     */
    private static volatile boolean sMainRestarted = false;
    /**
     * Central monitor thread while central mode monitors; null otherwise, which stopCentralMonitor
     * checks.
     */
    private CentralMonitor mCentralMonitor;
    /** Status flags and notices of the central mode, written to the central log file. */
    private final CentralModeStatus mCentralModeStatus = new CentralModeStatus();
    /**
     * True between startCentralService and stopCentralService. updateCentralGUI only updates the
     * service while it is set, and stopNotifications cancels nothing then.
     */
    private boolean mCentralServiceRunning = false;
    /**
     * Looping warning sound played by updateCentralGUI; null while silent, so start and stop can
     * be called repeatedly.
     */
    private MediaPlayer mSecondaryWarnSound;
    /**
     * Only stored for the screens to read back.
     */
    private boolean mPromptRequired = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A MainActivity created before in this process means the screen was rebuilt; the static
        // flag lets the screens know through mainRestarted.
        if (sCreated) {
            setMainRestarted(true);
        }
        sCreated = true;
        // The main-looper handler is made first, as startCommunication hands it to the bridge and
        // posted work needs it.
        mHandler = new Handler(Looper.getMainLooper());
        mDataHandler = new BackgroundDataHandler(this);
        // The install data sets mEnvironment, mLanguage and the autoconnect, so it is read before
        // the environment and the language are applied below.
        loadInstallData();
        applyEnvironment(mEnvironment);
        // The locale is set before setContentView, so the layout and the first screen are inflated
        // in the saved language.
        applyLocale(mLanguage);
        // Communication and cloud work exist before any screen, since the login screen may call
        // requestInit or doCloudCheck as soon as it is shown.
        startCommunication();
        startCloudWork();
        setContentView(R.layout.activity_main);
        // After a rebuild the fragment manager restores the shown screen itself; only a fresh
        // start adds the login screen.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction()
                    .replace(R.id.fragment_container, LoginFragment.newInstance())
                    .commit();
        }
    }

    @Override
    protected void onDestroy() {
        // Set first, so runOnMainThreadAndWait stops waiting and the delayed reconnect does not
        // scan while the rest shuts down.
        mDestroyed = true;
        // Central monitor and sound stop first, then the cloud worker, the queue and the bridge,
        // and GPS last.
        stopCentralMonitor();
        stopSecondaryWarnSounds();
        stopCloudWork();
        stopCommunication();
        stopGPS();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // The screen's listener returns true when it handled the back press itself; without a
        // listener, or when it returns false, the Activity's default runs, which finishes it.
        if (mBackListener == null || !mBackListener.BackPressed()) {
            super.onBackPressed();
        }
    }

    /**
     * Reads what belongs to the install rather than to a user: the settings of the last user
     * (for the language shown before a login) and the central mode data.
     */
    private void loadInstallData() {
        // Defaults stand for anything the file lacks or cannot be parsed into: new settings and
        // central data, the production environment and a last connect of 0.
        RPSettings settings = new RPSettings();
        mCMData = new CentralModeData();
        try {
            // A missing file reads as "", which is parsed as an empty object so every key reads as
            // missing.
            JSONObject main = new JSONObject(getSavedData().isEmpty() ? "{}" : getSavedData());
            if (!main.isNull(JSON_KEY_LAST_SETTINGS)) {
                settings = RPSettings.fromJson(main.getString(JSON_KEY_LAST_SETTINGS));
            }
            if (!main.isNull(JSON_KEY_CENTRAL_MODE)) {
                mCMData = CentralModeData.fromJson(main.getString(JSON_KEY_CENTRAL_MODE));
            }
            if (!main.isNull(JSON_KEY_ENVIRONMENT)) {
                mEnvironment = main.getInt(JSON_KEY_ENVIRONMENT);
            }
            if (!main.isNull(JSON_KEY_LAST_CONNECT)) {
                mLastConnect = main.getLong(JSON_KEY_LAST_CONNECT);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Only the language and autoconnect of the last settings are used here; the user's own
        // settings come with the user's data at login.
        mLanguage = settings.SettingsLanguage;
        mAutoconnectAtStart = settings.SettingsAutoconnect;
    }

    private void applyLocale(String language) {
        // A copy of the configuration is changed and applied, so string lookups after this call
        // use the new language; the screen on display keeps its texts until it is rebuilt.
        Configuration config = new Configuration(getResources().getConfiguration());
        config.setLocale(new Locale(language));
        getResources().updateConfiguration(config, getResources().getDisplayMetrics());
    }

    @Override
    public boolean isStartup() {
        return mStartup;
    }

    @Override
    public void requestInit() {
        // Autoconnect at the start follows the last user's setting, as no user is logged in yet
        // when the intro asks.
        if (mAutoconnectAtStart) {
            startBridgeScan(true);
        }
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
        // A central login starts only when the install's central mode is active and the login
        // screen is listening for it.
        if (isCentralFeatureEnabled() && mCMData.CMActive && mLoginListener != null) {
            mLoginListener.StartCentralLogin();
        }
    }

    @Override
    public boolean isApplicationStillLiving() {
        // false once onDestroy ran or the Activity is finishing.
        return !mDestroyed && !isFinishing();
    }

    /**
     * The saved data, or the copy that a save with triggerBackup kept when the file itself is
     * lost.
     */
    @Override
    public String getSavedData() {
        // "" means the file is missing or could not be read; the backup is tried then. Example:
        // after the data file is lost, the next start reads rp_data_backup.json, and the next
        // saveData writes the data file again from it.
        String data = readFile(DATA_FILE);
        return data.isEmpty() ? readFile(DATA_BACKUP_FILE) : data;
    }

    @Override
    public void setSavedData(String data) {
        writeFile(DATA_FILE, data);
    }

    private String readFile(String name) {
        File file = new File(getFilesDir(), name);
        if (!file.exists()) {
            return "";
        }
        // The file is read whole into an array of its length; a short read stops at the end of the
        // stream.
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
            // A read error gives "", the same as a missing file, which getSavedData then takes as
            // lost.
            return "";
        }
        return new String(data, StandardCharsets.UTF_8);
    }

    private void writeFile(String name, String data) {
        // Each write replaces the whole file in UTF-8; an error is only logged.
        try (FileOutputStream out = new FileOutputStream(new File(getFilesDir(), name))) {
            out.write(data.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public int getLocale() {
        // 2 for German, 1 for every other language; getTermsLanguage maps them back to "de" and
        // "en".
        return "de".equals(mLanguage) ? 2 : 1;
    }

    @Override
    public CentralModeData getCurrentCMData() {
        return mCMData;
    }

    @Override
    public boolean isCentralFeatureEnabled() {
        // Always true in this code: finishedStartup and the screens check it before central work.
        return true;
    }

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

    /**
     * Writes the user's data into the private file. With triggerBackup a copy is kept as well,
     * which getSavedData reads when the file itself is lost. A temporary guest saves nothing.
     */
    @Override
    public void saveData(boolean triggerBackup) {
        // No user id means a temporary guest or nobody logged in, whose data is never written.
        if (mUserId.isEmpty()) {
            return;
        }
        try {
            // The file keeps one entry per user id beside the install-wide keys; the user's entry
            // is created empty when missing, so saveEverything has one to fill.
            JSONObject main = new JSONObject(getSavedData().isEmpty() ? "{}" : getSavedData());
            if (main.isNull(mUserId)) {
                main.put(mUserId, new JSONObject());
            }
            // Install keys are refreshed on every save: the environment, the central mode data and
            // the time of the last bridge connection.
            main.put(JSON_KEY_ENVIRONMENT, getEnvironment());
            main.put(JSON_KEY_CENTRAL_MODE, mCMData.toJson());
            main.put(JSON_KEY_LAST_CONNECT, mLastConnect);
            // The data handler returns the whole file's JSON with the user's entry filled in, and
            // that string is what both files receive.
            String data = mDataHandler.saveEverything(main.toString(), mUserId);
            setSavedData(data);
            // The backup is written from the same string, so after this call both files hold the
            // same data.
            if (triggerBackup) {
                writeFile(DATA_BACKUP_FILE, data);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * A new monitor replaces the old one; the foreground service shows its status.
     */
    @Override
    public void restartCentralMonitor() {
        // Posted to the main thread, as it may be called from the monitor's own thread.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // The old monitor is asked to stop and dropped before the new one starts, so only
                // the new one is kept.
                stopCentralMonitor();
                // No new monitor once the Activity is gone.
                if (mDestroyed) {
                    return;
                }
                mCentralMonitor = new CentralMonitor(MainActivity.this);
                mCentralMonitor.start();
                startCentralService();
            }
        });
    }

    /**
     * Rebuilds the link to the bridge: disconnects and connects again through a scan.
     */
    @Override
    public void restartBluetoothCrashResolver() {
        // The bridge is disconnected and a connecting scan asked for; startBridgeScan scans only
        // while no bridge counts as connected and no scan runs.
        mBridge.disconnect();
        startBridgeScan(true);
    }

    @Override
    public void queueMessage(String name, byte[] payload, int destination, boolean priority, int commandType, boolean opportune, String networkKey) {
        // priority and opportune choose the queue's list; restartCommunication keeps that choice
        // when it moves commands to a new queue.
        mCommunicationQueue.addCommand(new Command(name, payload, destination, commandType, networkKey), priority, opportune);
    }

    @Override
    public void queueMessageWithRunner(String name, byte[] payload, int destination, boolean priority, int commandType, boolean opportune, String networkKey, Runnable tr) {
        // The runner travels with the command, for the queue to use with it.
        mCommunicationQueue.addCommand(new Command(name, payload, destination, commandType, networkKey, tr), priority, opportune);
    }

    @Override
    public void postTimeout(long timeout, Runnable tr) {
        // Timeouts run on the main thread; cancelTimeout removes one only by the same Runnable
        // instance, so callers must keep the one they posted.
        mHandler.postDelayed(tr, timeout);
    }

    @Override
    public void cancelTimeout(Runnable tr) {
        mHandler.removeCallbacks(tr);
    }

    @Override
    public void swapFragment(FragmentID fid) {
        // Detail screens remember where they were opened from; any other screen starts a new
        // stack. Example: OBJECTS, then GROUPS (stack cleared), STATUS (GROUPS pushed), PLAN
        // (STATUS pushed); two swapBack calls return to STATUS and then to GROUPS.
        switch (fid) {
            case PLAN:
            case STATUS:
            case TEST:
            case SETTINGS:
                mFragmentStack.add(mCurrentFragment);
                break;
            default:
                mFragmentStack.clear();
                break;
        }
        showFragment(fid, false);
    }

    @Override
    public void makeCLE(String type, String message) {
        // A logging entry for the cloud with the user and, when a chosen object is in the cloud,
        // its project id; created and modified carry the same UTC time. uploadCLE drops it outside
        // a cloud login.
        CloudLoggingEntry entry = new CloudLoggingEntry();
        entry.CLEDiscriminator = type;
        entry.CLEText = message;
        entry.CLEUserDID = mUserId;
        RPObject object = getActiveObject();
        if (object != null && !object.ObjectProjectID.isEmpty()) {
            entry.CLEProjectDID = object.ObjectProjectID;
        }
        entry.CLECreated = getUtcTimestamp();
        entry.CLEModified = entry.CLECreated;
        uploadCLE(entry);
    }

    /**
     * Writes a line to the debug log when the app is built with it.
     */
    @Override
    public void debug(String s) {
        if (DebugLog.ALLOW_DEBUG_LOG) {
            Log.d(TAG_MAIN, s);
        }
    }

    /**
     * Silences the warnings: the warning sound and the app's notifications other than the
     * central service's own.
     */
    @Override
    public void stopNotifications() {
        // Posted, so it may be called from any thread; the player and the notification manager are
        // used on the main thread.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                stopSecondaryWarnSounds();
                NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                // While the central service runs nothing is cancelled, so its status notification
                // stays; otherwise every notification of the app is removed.
                if (!mCentralServiceRunning) {
                    manager.cancelAll();
                }
            }
        });
    }

    @Override
    public Node getDevice(Integer NID) throws NodeNotFoundError {
        // Throws NodeNotFoundError for an unknown address, as every getNode lookup does.
        return mDataHandler.getNode(NID);
    }

    /**
     * The object, its groups and its plans leave the local data; what the cloud knows of them is
     * deleted there by the next uploads.
     */
    @Override
    public void deleteObject(int OID) {
        // An unknown object id changes nothing and saves nothing.
        RPObject object = mDataHandler.getObject(OID);
        if (object == null) {
            return;
        }
        // A copy is walked, as deleteGroup removes the id from ObjectGroups while the loop runs.
        for (Integer gid : new ArrayList<>(object.ObjectGroups)) {
            deleteGroup(gid);
        }
        // Only plans with a cloud id are queued for their cloud delete (see deleteObjectPlan).
        for (ObjectPlan plan : object.ObjectPlans.values()) {
            deleteObjectPlan(OID, plan);
        }
        mDataHandler.deleteObject(OID);
        // A deleted chosen object is unchosen, which also clears the chosen group and node.
        if (mChosenObjectID == OID) {
            chooseObject(false, 0);
        }
        // Saved with the backup copy too.
        saveData(true);
    }

    @Override
    public NodeGroup getGroup(Integer GID) {
        return mDataHandler.getGroup(GID);
    }

    /**
     * Returns to the screen that opened the current one. It is built anew, from the state that
     * the controller keeps (chosen object, group and node, temporary status, editor data).
     */
    @Override
    public void swapBack() {
        // With no stack, back goes to the groups of the chosen object, or to the object list when
        // none is chosen.
        if (mFragmentStack.isEmpty()) {
            showFragment(mObjectChosen ? FragmentID.GROUPS : FragmentID.OBJECTS, false);
            return;
        }
        // The screen on top is taken off; mCurrentFragment is still the screen being left when the
        // check below runs.
        FragmentID previous = mFragmentStack.remove(mFragmentStack.size() - 1);
        // Results shown before a plan was opened are shown again when coming back from it.
        if (mCurrentFragment == FragmentID.PLAN && (previous == FragmentID.STATUS || previous == FragmentID.TEST)) {
            mUseTemporaryStatus = true;
        }
        showFragment(previous, false);
    }

    @Override
    public ArrayList<Node> getDevices(ArrayList<Integer> deviceIDs) {
        return mDataHandler.getNodes(deviceIDs);
    }

    /**
     * Groups that are not (or no longer) there are left out.
     */
    @Override
    public ArrayList<NodeGroup> getGroups(ArrayList<Integer> groupIDs) {
        ArrayList<NodeGroup> groups = new ArrayList<>();
        for (Integer id : groupIDs) {
            NodeGroup group = mDataHandler.getGroup(id);
            if (group != null) {
                groups.add(group);
            }
        }
        return groups;
    }

    @Override
    public void TestFinished(int NID, boolean isLong) {
        // Only a listening light screen hears of it; isLong picks the long or the short report.
        if (mLightListener != null) {
            if (isLong) {
                mLightListener.longTestFinished(NID);
            } else {
                mLightListener.shortTestFinished(NID);
            }
        }
    }

    @Override
    public void masterDelete(int address, ArrayList<Integer> authCode) {
        mCommunicationCenter.sendMasterReset(address, authCode);
    }

    /**
     * Records and saves the status that a check or test found on a node, see recordNodeStatus.
     */
    @Override
    public void createStatusNode(int NID,boolean on, boolean off) {
        // Recorded for one node, then saved once.
        recordNodeStatus(NID, on, off);
        saveData(false);
    }

    /**
     * Records the status of every node of a group, see createStatusNode.
     */
    @Override
    public void createStatusGroup(int GID,boolean on, boolean off) {
        // An unknown group records nothing and saves nothing.
        NodeGroup group = mDataHandler.getGroup(GID);
        if (group == null) {
            return;
        }
        // Each of the group's nodes, by address, is recorded; one save at the end covers them all.
        for (int id : new ArrayList<>(group.GroupNodes)) {
            recordNodeStatus(id, on, off);
        }
        saveData(false);
    }

    @Override
    public void nextUpload() {
        // The slot lock keeps uploadNowFromDataHandler and an off-main recheckUploads out while
        // this pass builds and sends; mCloudSlotBusy tells the main thread the same without taking
        // the lock.
        synchronized (mCloudSlotLock) {
            mCloudSlotBusy = true;
            try {
                // At most UPLOADS_PER_PASS (20) requests, and none before a cloud load has
                // finished; the check is made again before each request, so a logout or a new load
                // ends the pass.
                for (int i = 0; i < UPLOADS_PER_PASS && mCloudLoadFinished; i++) {
                    // One-element arrays carry results out of the Runnable that runs on the main
                    // thread.
                    final RestRequest[] built = new RestRequest[1];
                    final boolean[] pending = new boolean[1];
                    boolean ran = runOnMainThreadAndWait(new Runnable() {
                        @Override
                        public void run() {
                            // The data handler keeps its single request in getRequestToDo;
                            // comparing the object before and after nextUpload tells whether it
                            // built a new one. The same object means nothing new was built.
                            RestRequest before = mDataHandler.getRequestToDo();
                            pending[0] = mDataHandler.nextUpload();
                            RestRequest after = mDataHandler.getRequestToDo();
                            built[0] = after != before ? after : null;
                        }
                    });
                    // false: the Activity went away before the main thread ran the task, so the
                    // pass ends.
                    if (!ran) {
                        return;
                    }
                    if (built[0] == null) {
                        // No new request and nothing pending: the cloud status shows idle. With
                        // items pending but no request built, the pass ends without changing the
                        // status.
                        if (!pending[0]) {
                            cloudStatusIdle();
                        }
                        return;
                    }
                    cloudStatusUpload();
                    // Sent on this thread; its reply handling runs on the main thread before
                    // sendCloudRequest returns.
                    boolean done = sendCloudRequest(built[0]);
                    // A delete of what the cloud no longer has is done (the data handler's rule).
                    done = done || (built[0].request instanceof HttpDelete && built[0].reply.Code == 404);
                    if (!done) {
                        // The item is queued again: by its reply handling, or by the next pass's
                        // checkForUploads when no answer came.
                        cloudStatusUploadError();
                        return;
                    }
                    // What this upload finished may let others start (a group once its object
                    // is in the cloud, a light once its group is).
                    runOnMainThreadAndWait(new Runnable() {
                        @Override
                        public void run() {
                            mDataHandler.checkForUploads();
                        }
                    });
                }
            } finally {
                // Cleared in finally, so an early return or an exception frees the slot for
                // recheckUploads on the main thread.
                mCloudSlotBusy = false;
            }
        }
    }

    @Override
    public void shortDateTimeout(int NID) {
        // The short date is step 1 of the interval and date setting; the timeout ends the node's
        // setting as failed.
        if (mTestTimeListener != null) {
            mTestTimeListener.shortDateUpdateTimeout(NID);
        }
        // Step 1 failed: intervalDateAnswered drops the node's setting if this was the awaited
        // step.
        intervalDateAnswered(NID, 1, false);
    }

    @Override
    public void resetErrors(int NID, String networkKey) {
        mCommunicationCenter.resetErrors(NID, networkKey);
    }

    @Override
    public void setStatusGPS(boolean set) {
        mGPSStatus = set;
    }

    @Override
    public long getCurrentUnixTime() {
        // Seconds since the epoch; node times and errors use seconds, while mLastConnect keeps
        // milliseconds.
        return System.currentTimeMillis() / 1000;
    }

    /**
     * True when no command waits to be sent and no association, init, interval setting or node
     * run is going on.
     */
    @Override
    public boolean isNothingHappening() {
        boolean queueEmpty;
        // Locked on the queue, whose own thread changes it, so the three lists and the sending
        // flag are read together.
        synchronized (mCommunicationQueue) {
            queueEmpty = mCommunicationQueue.commands.isEmpty() && mCommunicationQueue.priorityCommands.isEmpty()
                    && mCommunicationQueue.opportuneCommands.isEmpty() && !mCommunicationQueue.messageSending;
        }
        // Any running association, init read, interval setting, node run or waiting disassociation
        // counts as something happening.
        return queueEmpty && mAssociatingUUID == null && mInitSteps.isEmpty() && mIntervalDateSteps.isEmpty()
                && mNodeRun.isEmpty() && mDisassociating.isEmpty();
    }

    @Override
    public void NetstateRequestFailed() {
        // Only a listening node screen hears of it.
        if (mNodeListener != null) {
            mNodeListener.netstateRequestFailed();
        }
    }

    @Override
    public void TestlogRequestFailed() {
        if (mNodeListener != null) {
            mNodeListener.testlogRequestFailed();
        }
    }

    @Override
    public void TestlogDownloadFailed(TestLog tl, int NID) {
        // The center keeps the broken download; startDownload gives it up before the next
        // download, or retryTestlogDownload resumes it.
        mTestlogResumable = true;
        // Entries that arrived before the failure still join the node's log.
        mergeTestlog(tl, NID);
        if (mNodeListener != null) {
            mNodeListener.testlogDownloadFinished(false, false, NID);
        }
    }

    @Override
    public void NetstateDownloadFailed(ArrayList<Node> netstateNodes) {
        // The states received before the failure are still taken into the nodes.
        for (Node state : netstateNodes) {
            addNodestate(state);
        }
        if (mNodeListener != null) {
            mNodeListener.netstateDownloadFinished(false, false);
        }
    }

    /** Generic 2: the client number, as text. */
    @Override
    public void Generic2(byte[] data, int NID) {
        try {
            // text reads from byte 1 up to the first zero byte, as ASCII; byte 0 is not part of
            // the text.
            mDataHandler.getNode(NID).NodeClientNumber = text(data);
        } catch (NodeNotFoundError e) {
            e.printStackTrace();
        }
    }

    /** Generic 3: the article number, as text. */
    @Override
    public void Generic3(byte[] data, int NID) {
        // Same text form as generic 2.
        try {
            mDataHandler.getNode(NID).NodeArticleNumber = text(data);
        } catch (NodeNotFoundError e) {
            e.printStackTrace();
        }
    }

    /**
     * The level that the cloud gave the user for this object, or the user's own level where
     * the object has none (local objects and guests).
     */
    @Override
    public UserLevel getUserLevelByProject(int OID) {
        // An unknown object id, or an object level of NONE, falls through to the user's own level.
        RPObject object = mDataHandler.getObject(OID);
        if (object != null) {
            switch (object.ObjectUserLevel) {
                case JANITOR:
                    return UserLevel.JANITOR;
                case INSTALLER:
                    return UserLevel.INSTALLER;
                case MANUFACTURER:
                    return UserLevel.MANUFACTURER;
                default:
                    break;
            }
        }
        return mUserLevel;
    }

    /**
     * The HTML of the user agreement (true) or of the data agreement (false), in the app's
     * language.
     */
    @Override
    public String getAgreementText(boolean userAgreement) {
        try (InputStream in = getResources().openRawResource(userAgreement ? R.raw.agreement_user : R.raw.agreement_data)) {
            // available() is taken as the resource's length; the loop reads it in full, and a
            // short read keeps only the bytes read.
            byte[] data = new byte[in.available()];
            int read = 0;
            while (read < data.length) {
                int n = in.read(data, read, data.length - read);
                if (n < 0) {
                    break;
                }
                read += n;
            }
            return new String(data, 0, read, StandardCharsets.UTF_8);
        } catch (IOException e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * Writes one object (0: all objects) with its groups and nodes into a new file of the export
     * folder, where getImportFiles finds it. False when there is nothing to write or the file can't
     * be written.
     */
    @Override
    public boolean exportProject(int projectID) {
        ArrayList<RPObject> objects = new ArrayList<>();
        // Project id 0 exports every object; an unknown id exports nothing and returns false.
        if (projectID == 0) {
            objects.addAll(mDataHandler.getAllObjects());
        } else if (mDataHandler.getObject(projectID) != null) {
            objects.add(mDataHandler.getObject(projectID));
        }
        if (objects.isEmpty()) {
            return false;
        }
        try {
            // The file holds {export_Objects: [{export_Object, export_Groups, export_Nodes},
            // ...]}, each value the toJson text of the object, group or node; importFile reads the
            // same shape.
            JSONArray entries = new JSONArray();
            for (RPObject object : objects) {
                JSONObject entry = new JSONObject();
                entry.put(EXPORT_KEY_OBJECT, object.toJson());
                JSONArray groups = new JSONArray();
                // getGroups leaves out ids whose group is gone.
                for (NodeGroup group : getGroups(object.ObjectGroups)) {
                    groups.put(group.toJson());
                }
                entry.put(EXPORT_KEY_GROUPS, groups);
                JSONArray nodes = new JSONArray();
                // The nodes are those of the object's groups, as getObjectDeviceIDs gives them.
                for (Node node : getObjectDevices(object.ObjectID)) {
                    nodes.put(node.toJson());
                }
                entry.put(EXPORT_KEY_NODES, nodes);
                entries.put(entry);
            }
            JSONObject export = new JSONObject();
            export.put(EXPORT_KEY_OBJECTS, entries);
            File folder = getExportFolder();
            // A folder that cannot be made ends the export with false, before any file is written.
            if (!folder.exists() && !folder.mkdirs()) {
                return false;
            }
            String name = projectID == 0 ? getString(R.string.all_projects) : objects.get(0).getFullName();
            // Characters other than letters, digits, space, underscore and hyphen become
            // underscores. Example: "Hall A/1" gives "Hall A_1", then "_", the yyyyMMdd_HHmmss
            // timestamp and ".json".
            name = name.replaceAll("[^A-Za-z0-9 _-]", "_") + "_" + getLogbookTimestamp() + EXPORT_EXTENSION;
            // A new file each time, as the name carries the second it was written.
            try (FileOutputStream out = new FileOutputStream(new File(folder, name))) {
                out.write(export.toString().getBytes(StandardCharsets.UTF_8));
            }
            return true;
        } catch (JSONException | IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Remembers the environment chosen on the options screen; setEnvironment applies it.
     */
    @Override
    public void setTemporaryEnvironment(int page) {
        mTemporaryEnvironment = page;
    }

    @Override
    public void userAgreed() {
        // Only the settings in memory change, and Uploaded false marks the decision as not yet
        // sent to the cloud; nothing is saved here.
        RPSettings settings = mDataHandler.getSettings();
        settings.SettingsUserAgreement = true;
        settings.SettingsUserAgreementVersion = AGREEMENT_VERSION;
        settings.SettingsUserAgreementDate = getCurrentUnixTime();
        settings.SettingsUserAgreementUploaded = false;
    }

    @Override
    public void userDisagreed() {
        // The version is left as it was; acknowledgedUserAgreement is false anyway, as the
        // agreement flag is cleared.
        RPSettings settings = mDataHandler.getSettings();
        settings.SettingsUserAgreement = false;
        settings.SettingsUserAgreementDate = getCurrentUnixTime();
        settings.SettingsUserAgreementUploaded = false;
    }

    @Override
    public void setGPSEnabled(boolean set) {
        // Starting GPS may first ask for the location permission; onRequestPermissionsResult
        // starts it once it is granted.
        mDataHandler.getSettings().SettingsGPSEnabled = set;
        if (set) {
            startGPS();
        } else {
            stopGPS();
        }
        saveData(false);
    }

    /**
     * Objects whose network answers through the bridge.
     */
    @Override
    public ArrayList<Integer> getActiveNetworkIDs() {
        // mHeardNetworks holds the keys nodes answered on since the last connect; it is cleared
        // when the bridge disconnects, so this list is empty then.
        ArrayList<Integer> ids = new ArrayList<>();
        for (RPObject object : mDataHandler.getAllObjects()) {
            if (mHeardNetworks.contains(object.ObjectNetworkKey)) {
                ids.add(object.ObjectID);
            }
        }
        return ids;
    }

    @Override
    public CentralMonitor getCentralMonitor() {
        return mCentralMonitor;
    }

    /**
     * A test log entry that contradicts the stored log.
     */
    @Override
    public void handleTestlogError(int NID, long time) {
        try {
            // Recorded as a current error at the time of the contradicting entry, not as a
            // capacity test.
            putNodeError(mDataHandler.getNode(NID), NodeError.ERROR_TESTLOG, true, time, false);
        } catch (NodeNotFoundError e) {
            e.printStackTrace();
        }
    }

    @Override
    public void setPromptRequired(boolean promptRequired) {
        mPromptRequired = promptRequired;
    }

    @Override
    public void uploadCLE(CloudLoggingEntry entry) {
        // Guests and offline logins keep no logging entries.
        if (!isCloudLogin()) {
            return;
        }
        synchronized (mOwnUploadsLock) {
            // Queued under the lock, as the cloud worker takes from the same list.
            mLoggingEntriesToUpload.add(entry);
        }
        // Sent on the cloud worker; an entry that got no answer goes back in the list.
        sendOwnUploadsLater();
    }

    @Override
    public String getTermsLanguage() {
        // Inverse of getLocale: 2 gives "de", any other value "en".
        return getLocale() == 2 ? "de" : "en";
    }

    @Override
    public boolean seenDataAgreement() {
        return mDataHandler.getSettings().SettingsDataAgreementSeen;
    }

    @Override
    public boolean acknowledgedUserAgreement() {
        RPSettings settings = mDataHandler.getSettings();
        // An agreement to an older version counts as not given, so raising AGREEMENT_VERSION asks
        // again. Example: version 1 accepted while AGREEMENT_VERSION is 2 gives false.
        return settings.SettingsUserAgreement && settings.SettingsUserAgreementVersion >= AGREEMENT_VERSION;
    }

    @Override
    public boolean acknowledgedDataAgreement() {
        return mDataHandler.getSettings().SettingsDataAgreement;
    }

    @Override
    public void dataAgreed() {
        RPSettings settings = mDataHandler.getSettings();
        // Seen is set as well, so seenDataAgreement returns true from now on.
        settings.SettingsDataAgreement = true;
        settings.SettingsDataAgreementSeen = true;
        settings.SettingsDataAgreementVersion = AGREEMENT_VERSION;
        settings.SettingsDataAgreementDate = getCurrentUnixTime();
        settings.SettingsDataAgreementUploaded = false;
    }

    @Override
    public void dataDisagreed() {
        RPSettings settings = mDataHandler.getSettings();
        // A refusal is a decision as well: seen is set and the agreement cleared.
        settings.SettingsDataAgreement = false;
        settings.SettingsDataAgreementSeen = true;
        settings.SettingsDataAgreementDate = getCurrentUnixTime();
        settings.SettingsDataAgreementUploaded = false;
    }

    @Override
    public void uploadNode(int NID) {
        // Copied to a final for the Runnable; the data handler picks the node from its queues on
        // the main thread.
        final int id = NID;
        // Nothing is sent outside a cloud login (see uploadNowFromDataHandler).
        uploadNowFromDataHandler(new Runnable() {
            @Override
            public void run() {
                mDataHandler.startNodeUpload(id);
            }
        });
    }

    @Override
    public void uploadPermission(String email) {
        if (!isCloudLogin()) {
            return;
        }
        synchronized (mOwnUploadsLock) {
            // A permission already waiting is not queued twice.
            if (!mPermissionsToUpload.contains(email)) {
                mPermissionsToUpload.add(email);
            }
        }
        sendOwnUploadsLater();
    }

    @Override
    public void uploadPermissionUpdate(String email) {
        if (!isCloudLogin()) {
            return;
        }
        synchronized (mOwnUploadsLock) {
            // Each use is queued, duplicates too: every entry sends its own usage request.
            mPermissionUsesToUpload.add(email);
        }
        sendOwnUploadsLater();
    }

    @Override
    public void checkUploadTimeouts() {
        // Sends the waiting own uploads on the calling thread instead of the cloud worker.
        sendOwnUploads();
    }

    @Override
    public void updateLanguageNoReset(String lang) {
        // Kept in the settings and the screen rebuilt in the new language.
        setLocale(lang, true, true);
    }

    @Override
    public void languageLogout(String lang) {
        // Kept but not rebuilt: the logout that follows shows the login screen anyway.
        setLocale(lang, true, false);
        logout();
    }

    @Override
    public void languageNoLogout(String lang) {
        setLocale(lang, true, true);
    }

    @Override
    public void updatePermission(String email) {
        uploadPermissionUpdate(email);
    }

    @Override
    public void uploadNodeConfig(int NID) {
        // The configuration (intervals, dates, dim settings) travels in the node's own record.
        markForUpload(NID);
        uploadNode(NID);
    }

    @Override
    public void uploadGroup(int GID) {
        final int id = GID;
        uploadNowFromDataHandler(new Runnable() {
            @Override
            public void run() {
                mDataHandler.startGroupUpload(id);
            }
        });
    }

    @Override
    public String getToken() {
        return mCloudToken;
    }

    @Override
    public boolean isPluggedIn() {
        // A null receiver returns the sticky battery broadcast without registering anything; a
        // plug type other than 0 means the device is powered from outside.
        Intent battery = registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        return battery != null && battery.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) != 0;
    }

    @Override
    public boolean hasBeenDestroyed() {
        return mDestroyed;
    }

    @Override
    public void reloadAllData() {
        // Saved first, as the OBJECTS screen with the loading flag reloads everything from the
        // file into a new data handler.
        saveData(false);
        mLoadingRequested = true;
        swapFragment(FragmentID.OBJECTS);
    }

    @Override
    public void setTemporaryNetwork(String networkKey) {
        // Limits the next node run to the nodes of this network; an empty key means all nodes.
        mTemporaryNetworkKey = networkKey;
    }

    @Override
    public void stopTemporaryNetwork() {
        mTemporaryNetworkKey = "";
    }

    @Override
    public ArrayList<NodeError> getNodeErrors(int NID, boolean filtered) {
        // getErrors narrowed to one node; filtered keeps only current, unacknowledged ones.
        ArrayList<NodeError> errors = new ArrayList<>();
        for (NodeError e : getErrors(filtered)) {
            if (e.nodeID == NID) {
                errors.add(e);
            }
        }
        return errors;
    }

    @Override
    public ArrayList<NodeError> getObjectErrors(boolean filtered) {
        // Errors of the nodes of the chosen object, by the chosen object's node addresses.
        ArrayList<Integer> ids = getObjectDeviceIDs();
        ArrayList<NodeError> errors = new ArrayList<>();
        for (NodeError e : getErrors(filtered)) {
            if (ids.contains(e.nodeID)) {
                errors.add(e);
            }
        }
        return errors;
    }

    /**
     * Every NodeError; filtered only the current ones not acknowledged.
     */
    @Override
    public ArrayList<NodeError> getErrors(boolean filtered) {
        ArrayList<NodeError> errors = new ArrayList<>();
        for (NodeError e : mDataHandler.getErrors().values()) {
            if (!filtered || (e.errorCurrent && !e.errorAcknowledged)) {
                errors.add(e);
            }
        }
        return errors;
    }

    /**
     * Takes the last test of a node's state into the stored node.
     */
    @Override
    public void addNodestate(Node state) {
        try {
            // The state is matched to the stored node by its network address; an unknown address
            // is only logged, and the screen still hears of an update.
            Node node = mDataHandler.getNode(state.NodeNetworkAddress);
            node.NodeLastTime = state.NodeLastTime;
            node.NodeLastTest = state.NodeLastTest;
            // The function and capacity test times only move forward, so an older state does not
            // overwrite a newer test.
            if (state.NodeLastFunctionTest > node.NodeLastFunctionTest) {
                node.NodeLastFunctionTest = state.NodeLastFunctionTest;
            }
            if (state.NodeLastCapacityTest > node.NodeLastCapacityTest) {
                node.NodeLastCapacityTest = state.NodeLastCapacityTest;
            }
            // Marked so the node's record goes with the next upload.
            node.NodeUploaded = false;
        } catch (NodeNotFoundError e) {
            e.printStackTrace();
        }
        if (mNodeListener != null) {
            mNodeListener.nodeUpdateReceived();
        }
    }

    /**
     * Reports the bridge's state again to the screen that listens.
     */
    @Override
    public void getScanStatus() {
        if (mScanListener == null) {
            return;
        }
        // A running scan is reported before the connection state; with neither, a disconnect is
        // reported.
        if (mBridgeScanning) {
            mScanListener.scanBridgeStarted();
        } else if (mBridgeConnected) {
            mScanListener.BridgeConnected(true);
        } else {
            mScanListener.BridgeDisconnected();
        }
    }

    /**
     * Records the status of every node of an object (callers pass its id), see createStatusNode.
     */
    @Override
    public void createStatus(int NID, boolean on, boolean off) {
        // getObjectDeviceIDs gives an empty list for an unknown object; nothing is recorded then,
        // but data is still saved.
        for (int id : getObjectDeviceIDs(NID)) {
            recordNodeStatus(id, on, off);
        }
        saveData(false);
    }

    @Override
    public void recheckErrors() {
        // Each node by its address; see recheckNodeErrors.
        for (Node node : mDataHandler.getAllNodes()) {
            recheckNodeErrors(node.NodeNetworkAddress);
        }
    }

    @Override
    public void setUseTemporaryStatus(Boolean set) {
        mUseTemporaryStatus = set;
    }

    /**
     * A test result's flags tell which of the test errors the node has (see LogbookEntry): a
     * clear hardware, battery, lamp or charge bit, a set unfinished or time bit, a test that did
     * not start or failed. A result without flags and battery values tells nothing. True when
     * the node has an error.
     */
    @Override
    public boolean checkForError(TestResult result, int NID, boolean save) {
        Node node;
        try {
            node = mDataHandler.getNode(NID);
        } catch (NodeNotFoundError e) {
            return false;
        }
        int flags = result.TestFlags;
        // An all-zero result is an empty log slot, not a test, so it changes no error.
        if (flags == 0 && result.TestBatteryBefore == 0 && result.TestBatteryAfter == 0) {
            return false;
        }
        // Bits 4 (hardware), 5 (battery) and 2 (lamp) set mean those parts passed; all three clear
        // means the test gave no part results.
        boolean lampBatteryHardwareClear = ((flags >> 4) & 1) == 0 && ((flags >> 5) & 1) == 0 && ((flags >> 2) & 1) == 0;
        // No battery values and no part results: the test did not start.
        boolean notStarted = result.TestBatteryBefore == 0 && result.TestBatteryAfter == 0 && lampBatteryHardwareClear;
        // A battery value before but none after, and no part results: the test started and broke
        // off.
        boolean failed = !notStarted && result.TestBatteryAfter == 0 && lampBatteryHardwareClear;
        // Otherwise the flags are read one by one below.
        boolean bitErrors = !notStarted && !failed;
        // Results without a time are dated now.
        long time = result.TestTime > 0 ? result.TestTime : getCurrentUnixTime();
        boolean capacity = result.TestLong;
        // Every error code is written each time, true or false, so an error that the new result no
        // longer shows stops being current.
        putNodeError(node, NodeError.ERROR_TEST_START, notStarted, time, capacity);
        putNodeError(node, NodeError.ERROR_TEST_FAILURE, failed, time, capacity);
        putNodeError(node, NodeError.ERROR_HARDWARE, bitErrors && ((flags >> 4) & 1) == 0, time, capacity);
        putNodeError(node, NodeError.ERROR_BATTERY, bitErrors && ((flags >> 5) & 1) == 0, time, capacity);
        putNodeError(node, NodeError.ERROR_LIGHT, bitErrors && ((flags >> 2) & 1) == 0, time, capacity);
        putNodeError(node, NodeError.ERROR_TEST_END, bitErrors && ((flags >> 3) & 1) == 1, time, capacity);
        putNodeError(node, NodeError.ERROR_TEST_TIME, bitErrors && ((flags >> 6) & 1) == 1, time, capacity);
        // Example: flags 0x35 (bits 0, 2, 4, 5) with battery 80 before and 70 after gives
        // bitErrors; bits 0, 2, 4 and 5 are set and bits 3 and 6 clear, so no error is put. Flags
        // 0 with 50 before and 0 after gives only ERROR_TEST_FAILURE.
        putNodeError(node, NodeError.ERROR_CHARGING, bitErrors && (flags & 1) == 0, time, capacity);
        if (save) {
            saveData(false);
        }
        // The answer is the node's whole state, so an error from an earlier check also makes it
        // true.
        return !isNodeOK(NID);
    }

    /**
     * Central mode runs when it is switched on for this install and the user logged in is its
     * owner.
     */
    @Override
    public boolean isCentralActive() {
        // Compared with getUserId_2, so a login with an empty user id matches an owner of "guest".
        return mCMData.CMActive && mCMData.CMOwner.equals(getUserId_2());
    }

    @Override
    public long getLastConnect() {
        return mLastConnect;
    }

    @Override
    public void setLimited(boolean b) {
        mDataHandler.getSettings().SettingsLimited = b;
        saveData(false);
    }

    @Override
    public RPObject getActiveObject() {
        // null when no object is chosen or the chosen id is gone.
        return mObjectChosen ? mDataHandler.getObject(mChosenObjectID) : null;
    }

    @Override
    public void collectNetworkKeys() {
        // Each non-empty key once, in the order of the objects; applyKeys takes this list over.
        mCollectedNetworkKeys.clear();
        for (RPObject object : mDataHandler.getAllObjects()) {
            if (!object.ObjectNetworkKey.isEmpty() && !mCollectedNetworkKeys.contains(object.ObjectNetworkKey)) {
                mCollectedNetworkKeys.add(object.ObjectNetworkKey);
            }
        }
    }

    /**
     * Brings the NodeErrors in line with the codes the node knows: gone ones are no longer
     * current, known ones without a current NodeError get one.
     */
    @Override
    public void recheckNodeErrors(int NID) {
        try {
            Node node = mDataHandler.getNode(NID);
            // Codes run from 1 to ERROR_NUMBER; NodeErrorsKnown tells per code whether the node is
            // known to have that error.
            for (int code = 1; code <= NodeError.ERROR_NUMBER; code++) {
                boolean known = node.NodeErrorsKnown.get(code);
                boolean current = false;
                for (NodeError e : mDataHandler.getErrors().values()) {
                    // A current NodeError for a code the node no longer has stops being current;
                    // one for a known code confirms it.
                    if (e.nodeID == NID && e.errorCode == code && e.errorCurrent) {
                        if (known) {
                            current = true;
                        } else {
                            e.errorCurrent = false;
                        }
                    }
                }
                // Known without a current NodeError: the known flag is cleared first, so
                // putNodeError sees a newly found error and adds a NodeError for it.
                if (known && !current) {
                    node.NodeErrorsKnown.put(code, false);
                    putNodeError(node, code, true, getCurrentUnixTime(), false);
                }
            }
        } catch (NodeNotFoundError e) {
            e.printStackTrace();
        }
    }

    @Override
    public void applyKeys() {
        // The bridge takes the network with each message, so the keys are only kept here.
        mNetworkKeys.clear();
        mNetworkKeys.addAll(mCollectedNetworkKeys);
    }

    @Override
    public boolean isNodeOK(int NID) {
        // Any current NodeError of the node, acknowledged or not, makes it not OK.
        for (NodeError e : mDataHandler.getErrors().values()) {
            if (e.nodeID == NID && e.errorCurrent) {
                return false;
            }
        }
        return true;
    }

    @Override
    public String getLogbookTimestamp() {
        // Local time with digits only and an underscore, for file names; Locale.US keeps ASCII
        // digits whatever the app's language.
        return new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
    }

    @Override
    public String getTimestamp() {
        // Local time without zone, used for created and modified fields of local records.
        return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US).format(new Date());
    }

    @Override
    public void retryTestlogDownload(boolean retry, String networkKey) {
        // Cleared first: resumed or given up, the kept download is the center's business from
        // here.
        mTestlogResumable = false;
        mCommunicationCenter.retryTestlogDownload(retry, networkKey);
    }

    /**
     * The symbol of a node's type; callers pass the node's address.
     */
    @Override
    public int getNodeSymbol(int NID) {
        try {
            Node node = mDataHandler.getNode(NID);
            // IL is checked before KMB; a node with neither, or an unknown address, shows the
            // plain light symbol.
            if (node.NodeTypeIL) {
                return R.drawable.logo_light_il;
            } else if (node.NodeTypeKMB) {
                return R.drawable.logo_light_kmb;
            }
        } catch (NodeNotFoundError e) {
            e.printStackTrace();
        }
        return R.drawable.logo_light;
    }

    @Override
    public void setTestParameters(boolean isLong, long interval, int NID, String networkKey) {
        // Only the interval goes to the center, as seconds; see shortInterval and longInterval.
        if (isLong) {
            mCommunicationCenter.setTestParamsLong(interval, NID, networkKey);
        } else {
            mCommunicationCenter.setTestParamsShort(interval, NID, networkKey);
        }
    }

    @Override
    public void deleteGroup(int GID) {
        NodeGroup group = mDataHandler.getGroup(GID);
        if (group == null) {
            return;
        }
        // Every object that owns the group drops it and is marked for its project upload.
        for (RPObject object : mDataHandler.getAllObjects()) {
            if (object.ObjectGroups.contains(GID)) {
                object.ObjectGroups.remove(Integer.valueOf(GID));
                // A group with a cloud id (GroupNodesID) must be deleted in the cloud too, so it
                // is queued in ObjectGroupsToDelete; a local-only group just goes.
                if (!group.GroupNodesID.isEmpty()) {
                    object.ObjectGroupsToDelete.add(GID);
                }
                object.ObjectModified = getTimestamp();
                object.ObjectProjectUploaded = false;
            }
        }
        // deleteProjectNodeResponse later takes the id out of ObjectGroupsToDelete once the cloud
        // answers.
        mDataHandler.deleteGroup(GID);
        saveData(true);
    }

    @Override
    public NodeGroup getSpecialGroupAll() {
        // The first special group found; null when there is none.
        for (NodeGroup group : mDataHandler.getAllGroups()) {
            if (group.isSpecial()) {
                return group;
            }
        }
        return null;
    }

    /**
     * The node has confirmed that its errors were reset.
     */
    @Override
    public void clearNodeErrors(int NID) {
        try {
            Node node = mDataHandler.getNode(NID);
            // Every code is put as no error, which ends every current NodeError of the node and
            // marks the node for upload where its state changed.
            for (int code = 1; code <= NodeError.ERROR_NUMBER; code++) {
                putNodeError(node, code, false, getCurrentUnixTime(), false);
            }
        } catch (NodeNotFoundError e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean isBridgeConnected() {
        return mBridgeConnected;
    }

    /**
     * The legacy staging switch: true while the staging environment is set.
     */
    @Override
    public boolean getStaging() {
        return mEnvironment == ENVIRONMENT_STAGING;
    }

    /**
     * Points the cloud requests at staging, or at production, without keeping the choice.
     */
    @Override
    public void applyStaging(boolean b) {
        // Not saved: setStaging keeps the choice, this only applies it.
        applyEnvironment(b ? ENVIRONMENT_STAGING : ENVIRONMENT_PRODUCTION);
    }

    @Override
    public int getEnvironment() {
        return mEnvironment;
    }

    /**
     * The environment chosen on the options screen, or the current one when none was chosen.
     */
    @Override
    public int getTemporaryEnvironment() {
        return mTemporaryEnvironment < 0 ? mEnvironment : mTemporaryEnvironment;
    }

    @Override
    public void setAutoconnect(boolean autoconnect) {
        mDataHandler.getSettings().SettingsAutoconnect = autoconnect;
        saveData(false);
        // Switching on starts a connecting scan at once when no bridge is connected; switching off
        // leaves a connection as it is.
        if (autoconnect && !mBridgeConnected) {
            startBridgeScan(true);
        }
    }

    @Override
    public boolean getAutoconnect() {
        return mDataHandler.getSettings().SettingsAutoconnect;
    }

    /**
     * The device's base32 address: its 128 bits, most significant first, as 26 digits.
     */
    @Override
    public String getBase32Address(UUID uuid) {
        // The UUID's 16 bytes, most significant first; BigInteger with sign 1 reads them as a
        // positive number.
        byte[] raw = ByteBuffer.allocate(16).putLong(uuid.getMostSignificantBits())
                .putLong(uuid.getLeastSignificantBits()).array();
        // 128 bits shifted left by 2 give 130 bits, exactly 26 digits of 5 bits.
        BigInteger value = new BigInteger(1, raw).shiftLeft(2);
        StringBuilder text = new StringBuilder();
        // Digit i, from 25 down to 0, is bits 5i to 5i+4. Example: the first digit is the UUID's
        // top 5 bits; the last digit's two low bits are the zeros of the shift, so it is always
        // one of 0, 4, 8, D, H, M, R or V.
        for (int i = 25; i >= 0; i--) {
            text.append(BASE32_DIGITS.charAt(value.shiftRight(5 * i).intValue() & 31));
        }
        return text.toString();
    }

    @Override
    public Drawable getImage(String path) {
        // null when the file cannot be decoded.
        return Drawable.createFromPath(path);
    }

    @Override
    public Drawable getSymbol(String path) {
        return mDataHandler.getSymbol(path);
    }

    /**
     * The central screen fills the display, without status and navigation bars.
     */
    @Override
    public void hideSytemUI(boolean hide) {
        // Sticky immersive keeps the bars hidden after a swipe shows them for a moment; the layout
        // flags keep the content from moving when they show.
        int flags = hide ? View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                : View.SYSTEM_UI_FLAG_VISIBLE;
        getWindow().getDecorView().setSystemUiVisibility(flags);
    }

    /**
     * The lines of the user's contact for a logbook's header: name and active email, where known.
     */
    @Override
    public ArrayList<String> loadContactData() {
        ArrayList<String> contact = new ArrayList<>();
        // Lines are left out when empty, so the list may have 0, 1 or 2 entries.
        if (!mUserName.isEmpty()) {
            contact.add(mUserName);
        }
        if (!getActiveEmail().isEmpty()) {
            contact.add(getActiveEmail());
        }
        return contact;
    }

    /**
     * Every NodeError, past ones too; with apply first brought in line with the nodes.
     */
    @Override
    public ArrayList<NodeError> gatherErrors(boolean apply) {
        if (apply) {
            recheckErrors();
        }
        return new ArrayList<>(mDataHandler.getErrors().values());
    }

    @Override
    public void cloudStatusCommand() {
        // All cloud status changes go through postCloudStatus, so they may be called from any
        // thread.
        postCloudStatus(CLOUD_STATUS_COMMAND);
    }

    @Override
    public void cloudStatusUpload() {
        postCloudStatus(CLOUD_STATUS_UPLOAD);
    }

    @Override
    public void cloudStatusDownload() {
        postCloudStatus(CLOUD_STATUS_DOWNLOAD);
    }

    @Override
    public void cloudStatusIdle() {
        postCloudStatus(CLOUD_STATUS_IDLE);
    }

    @Override
    public void loadCloudData() {
        // Each load gets a new run number; an older load still running sees the mismatch and stops
        // at its next request.
        final int run = ++mCloudLoadRun;
        // Uploads wait while this is false (nextUpload's check).
        mCloudLoadFinished = false;
        if (mLoadingListener != null) {
            mLoadingListener.updateLoadingMessage(getString(R.string.cloud_display_load), true);
        }
        cloudStatusDownload();
        // The load runs on the cloud worker, behind any request queued there before it.
        mCloudExecutor.execute(new Runnable() {
            @Override
            public void run() {
                runCloudLoad(run);
            }
        });
    }

    @Override
    public void doCloudCheck() {
        // No network at all gives the no-internet result at once, without a request.
        ConnectivityManager connectivity = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity == null ? null : connectivity.getActiveNetworkInfo();
        if (network == null || !network.isConnected()) {
            postCloudCheckResult(CLOUD_CHECK_NO_INTERNET);
            return;
        }
        mCloudExecutor.execute(new Runnable() {
            @Override
            public void run() {
                RestReply reply = new RestReply();
                // GET version; true only for a 2xx reply, so no answer or another code leaves
                // CLOUD_CHECK_CLOUD_DOWN.
                boolean answered = sendCloudRequest(new RestRequest(new HttpGet(cloudUrl() + "version"), reply, null, null, 8, null));
                int result = CLOUD_CHECK_CLOUD_DOWN;
                if (answered) {
                    try {
                        // The app needs an update when the cloud's minimum version is above its
                        // own version code. Example: minimum 12 with version code 11 gives
                        // CLOUD_CHECK_UPDATE; a missing field counts as 0, which gives OK, and a
                        // reply that is not JSON stays cloud down.
                        int minimum = new JSONObject(reply.Response).optInt("minimumAppVersion", 0);
                        result = minimum > appVersionCode() ? CLOUD_CHECK_UPDATE : CLOUD_CHECK_OK;
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                postCloudCheckResult(result);
            }
        });
    }

    @Override
    public boolean AssociationScanRunning() {
        return mAssociationScanning;
    }

    @Override
    public void stopAssociationScan() {
        // Only a running scan is stopped and reported.
        if (mAssociationScanning) {
            mAssociationScanning = false;
            mBridge.stopAssociationScan();
            if (mScanListener != null) {
                mScanListener.scanAssociationStopped();
            }
        }
    }

    /**
     * Associates a device found by the association scan into a network under a new node
     * address. False when it can't start.
     */
    @Override
    public boolean associateDevice(String uuid, int uuidHash, String networkKey) {
        // One association at a time, and only through a connected bridge.
        if (!mBridgeConnected || mAssociatingUUID != null) {
            return false;
        }
        UUID device = UUID.fromString(uuid);
        // The lowest address that no node has yet; see newNodeAddress.
        int address = newNodeAddress();
        // The bridge refuses: no state is kept and the caller gets false.
        if (!mBridge.associate(device, address, networkKey)) {
            return false;
        }
        // mAssociatingUUID marks an association as running until associationDone clears it.
        mAssociatingUUID = device;
        mAssociatingKey = networkKey;
        if (mScanListener != null) {
            mScanListener.AssociationStarted();
        }
        return true;
    }

    /**
     * Whether the user holds a cloud permission; the cloud's user record fills the list.
     */
    @Override
    public boolean checkForPermission(String permission) {
        // Locked, as the cloud's replies and addPermission change the set from other threads.
        synchronized (mPermissions) {
            return mPermissions.contains(permission);
        }
    }

    @Override
    public boolean checkPermissionsForLogbook() {
        // true at once when storage may be written; otherwise the request is shown and the answer
        // arrives in onRequestPermissionsResult with this code.
        return checkStoragePermission(REQUEST_PERMISSION_LOGBOOK);
    }

    @Override
    public boolean checkPermissionsForDataExport() {
        return checkStoragePermission(REQUEST_PERMISSION_EXPORT);
    }

    @Override
    public boolean checkPermissionsForDataImport() {
        return checkStoragePermission(REQUEST_PERMISSION_IMPORT);
    }

    /**
     * A plan without a readable picture shows the placeholder, so the plan screen can still
     * measure it.
     */
    @Override
    public Drawable getPlanGraphic(String path) {
        Drawable drawable = path.isEmpty() ? null : Drawable.createFromPath(path);
        if (drawable == null) {
            drawable = getResources().getDrawable(R.drawable.defaultobject_new);
        }
        return drawable;
    }

    /**
     * Switches to another cloud environment and keeps it for the install. The user is logged out,
     * as each environment has its own cloud accounts.
     */
    @Override
    public void setEnvironment(int environment) {
        mEnvironment = environment;
        // The options screen's choice is used up, so getTemporaryEnvironment reports the current
        // one again.
        mTemporaryEnvironment = -1;
        try {
            JSONObject main = new JSONObject(getSavedData().isEmpty() ? "{}" : getSavedData());
            main.put(JSON_KEY_ENVIRONMENT, environment);
            // Written straight into the install keys without saveData, so it is kept even when no
            // user is logged in.
            setSavedData(main.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        applyEnvironment(environment);
        // Each environment has its own cloud accounts, so the user signs in again.
        logout();
    }

    @Override
    public void NetstateResultReceived() {
        if (mNodeListener != null) {
            mNodeListener.netstateResultReceived();
        }
    }

    @Override
    public void cloudStatusCommandError() {
        postCloudStatus(CLOUD_STATUS_COMMAND_ERROR);
    }

    @Override
    public void cloudStatusDownloadError() {
        postCloudStatus(CLOUD_STATUS_DOWNLOAD_ERROR);
    }

    @Override
    public void cloudStatusUploadError() {
        postCloudStatus(CLOUD_STATUS_UPLOAD_ERROR);
    }

    /**
     * The settings have switched central mode on: its screen loads and starts monitoring.
     */
    @Override
    public void startCentralFromSettings() {
        // Nothing happens unless central mode is now active for the logged-in user.
        if (isCentralActive()) {
            mLoadingRequested = true;
            swapFragment(FragmentID.CENTRAL);
        }
    }

    /**
     * Looks for bridges. With connect, the strongest one found is connected when the scan ends.
     */
    @Override
    public void startBridgeScan(boolean connect) {
        // A scan never starts over a connection or another scan.
        if (mBridgeConnected || mBridgeScanning) {
            return;
        }
        mBridgeScanning = true;
        mBridgeScanConnect = connect;
        // Results of an earlier scan are dropped.
        mBridgesFound.clear();
        if (mScanListener != null) {
            mScanListener.scanBridgeStarted();
        }
        mBridge.startScan();
        // mBridgeScanEnd stops the scan after BRIDGE_SCAN_TIME (2 s) and connects if asked;
        // stopBridgeScan removes it when the scan is stopped sooner.
        mHandler.postDelayed(mBridgeScanEnd, BRIDGE_SCAN_TIME);
    }

    @Override
    public void startAssociationScan() {
        // Set before the bridge is asked, so AssociationScanRunning is true while found devices
        // come in.
        mAssociationScanning = true;
        if (mScanListener != null) {
            mScanListener.scanAssociationStarted();
        }
        mBridge.startAssociationScan();
    }

    /**
     * Reads a file that exportProject wrote and adds its objects as new objects, with new local
     * ids for objects and groups. Nodes are taken by their address: one that is already there is
     * kept as it is.
     */
    @Override
    public void importFile(File file) {
        try (FileInputStream in = new FileInputStream(file)) {
            // Read whole into an array of the file's length; a short read keeps only the bytes
            // read.
            byte[] data = new byte[(int) file.length()];
            int read = 0;
            while (read < data.length) {
                int n = in.read(data, read, data.length - read);
                if (n < 0) {
                    break;
                }
                read += n;
            }
            // Same shape as exportProject writes; a file without export_Objects throws and adds
            // nothing.
            JSONArray entries = new JSONObject(new String(data, 0, read, StandardCharsets.UTF_8)).getJSONArray(EXPORT_KEY_OBJECTS);
            for (int i = 0; i < entries.length(); i++) {
                importObject(entries.getJSONObject(i));
            }
            // Saved once, with the backup, after all entries.
            saveData(true);
        } catch (IOException | JSONException e) {
            // A file that is not an export adds nothing.
            e.printStackTrace();
        }
    }

    /**
     * The files in the export folder that exportProject wrote.
     */
    @Override
    public ArrayList<File> getImportFiles() {
        ArrayList<File> files = new ArrayList<>();
        // listFiles gives null when the folder is missing or unreadable, which yields an empty
        // list.
        File[] found = getExportFolder().listFiles();
        if (found != null) {
            for (File file : found) {
                // Only files ending in .json with a name longer than the ending, so a file called
                // just ".json" is left out.
                if (file.isFile() && file.getName().endsWith(EXPORT_EXTENSION) && file.getName().length() > EXPORT_EXTENSION.length()) {
                    files.add(file);
                }
            }
        }
        // Sorted by path, which within one folder is by name: export names start with the object
        // name and end with the time.
        Collections.sort(files);
        return files;
    }

    @Override
    public void uploadEvent(CloudEvent cloudEvent) {
        final CloudEvent event = cloudEvent;
        uploadNowFromDataHandler(new Runnable() {
            @Override
            public void run() {
                // If startEventUpload built no request, the event was not in the queue;
                // createEvent queues it and the start is tried again.
                RestRequest before = mDataHandler.getRequestToDo();
                mDataHandler.startEventUpload(event);
                if (mDataHandler.getRequestToDo() == before) {
                    // Not queued yet: queue it, then start it.
                    mDataHandler.createEvent(event);
                    mDataHandler.startEventUpload(event);
                }
            }
        });
    }

    @Override
    public RPObject getObject(int OID) {
        return mDataHandler.getObject(OID);
    }

    @Override
    public ArrayList<Node> getObjectDevices(int OID) {
        // The nodes of the object's groups; an unknown object gives an empty list.
        return mDataHandler.getNodes(getObjectDeviceIDs(OID));
    }

    @Override
    public ArrayList<NodeGroup> getObjectGroups() {
        // Groups of the chosen object; with none chosen the id is 0.
        return getGroups(getObjectGroupIDs(mChosenObjectID));
    }

    @Override
    public ArrayList<Integer> getObjectGroupIDs(int OID) {
        return mDataHandler.getObjectGroupIDs(OID);
    }

    @Override
    public ArrayList<Integer> getObjectDeviceIDs(int OID) {
        // Unknown object: an empty list, without asking the data handler for its nodes.
        if (mDataHandler.getObject(OID) == null) {
            return new ArrayList<>();
        }
        return mDataHandler.getObjectNodeIDs(OID);
    }

    @Override
    public ArrayList<Node> getObjectDevices() {
        return getObjectDevices(mChosenObjectID);
    }

    @Override
    public ArrayList<Integer> getObjectDeviceIDs() {
        return getObjectDeviceIDs(mChosenObjectID);
    }

    @Override
    public ArrayList<Node> getAllDevices() {
        return mDataHandler.getAllNodes();
    }

    @Override
    public NodeGroup getActiveGroup() {
        return mGroupChosen ? mDataHandler.getGroup(mChosenGroupID) : null;
    }

    @Override
    public Node getActiveNode() throws NodeNotFoundError {
        // Thrown when no node is chosen, the same as for an unknown address.
        if (!mNodeChosen) {
            throw new NodeNotFoundError();
        }
        return mDataHandler.getNode(mChosenNodeID);
    }

    @Override
    public boolean isObjectNameAvailable(String text) {
        return isObjectNameAvailableExcept(text, null);
    }

    @Override
    public boolean isObjectNameAvailableExcept(String text, Integer OID) {
        // OID is null for a new object, so no object is skipped; with an id, that object's own
        // name does not count. Names compare exactly, case included.
        for (RPObject object : mDataHandler.getAllObjects()) {
            if (!object.ObjectID.equals(OID) && object.ObjectProjectName.equals(text)) {
                return false;
            }
        }
        return true;
    }

    @Override
    public void masterDelete2(final String address, ArrayList<Integer> authCode) {
        mCommunicationCenter.sendMasterReset2(address, authCode);
    }

    /**
     * An error that a screen found, such as a node that did not answer (code 1).
     */
    @Override
    public void detectedError(int NID, int code, long unixTime, boolean temporary, boolean capacityTest) {
        try {
            Node node = mDataHandler.getNode(NID);
            // The error is put first, so its NodeError exists before the temporary flag is set on
            // it.
            putNodeError(node, code, true, unixTime, capacityTest);
            // Every current NodeError of that node and code takes the flag.
            for (NodeError e : mDataHandler.getErrors().values()) {
                if (e.nodeID == NID && e.errorCode == code && e.errorCurrent) {
                    e.errorTemp = temporary;
                }
            }
            saveData(false);
        } catch (NodeNotFoundError e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean isGPSEnabled() {
        return mDataHandler.getSettings().SettingsGPSEnabled;
    }

    @Override
    public void updateGPS(double latitude, double longitude) {
        mLatitude = latitude;
        mLongitude = longitude;
    }

    @Override
    public double getLatitude() {
        return mLatitude;
    }

    @Override
    public double getLongitude() {
        return mLongitude;
    }

    @Override
    public void blockLight(int NID, String networkKey) {
        // The light's answer is awaited again: NodeLightReceived is cleared before the command
        // goes out.
        setLightReceived(NID);
        mCommunicationCenter.blockLight(NID, networkKey);
    }

    /**
     * The network state of one node (id a node) or of a group's network (id a group).
     */
    @Override
    public void requestNetstate(int id, boolean isGroup, String networkKey) {
        if (isGroup) {
            mCommunicationCenter.getGroupState(id, networkKey);
        } else {
            mCommunicationCenter.getNetworkState(id, networkKey);
        }
    }

    /**
     * Nodes that are in no group other than a special one.
     */
    @Override
    public ArrayList<Node> getAvailableNodes() {
        ArrayList<Node> nodes = new ArrayList<>();
        // A node counts as free when no ordinary group holds its address; the special group does
        // not count.
        for (Node node : mDataHandler.getAllNodes()) {
            boolean grouped = false;
            for (NodeGroup group : mDataHandler.getAllGroups()) {
                if (!group.isSpecial() && group.GroupNodes.contains(node.NodeNetworkAddress)) {
                    grouped = true;
                    break;
                }
            }
            if (!grouped) {
                nodes.add(node);
            }
        }
        return nodes;
    }

    @Override
    public String getUtcTimestamp() {
        // The same pattern as getTimestamp, but in UTC, for cloud records.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date());
    }

    @Override
    public boolean isLimited() {
        return mDataHandler.getSettings().SettingsLimited;
    }

    /**
     * Sends a node, one after the other, whichever of its short interval, short date, long
     * interval and long date it does not have yet. True when something was sent; a node whose
     * setting already runs is not started again.
     */
    @Override
    public boolean checkIntervalDate(int NID, String networkKey) {
        // A running setting, or no bridge, starts nothing; the result then says whether a setting
        // runs for the node.
        if (mIntervalDateSteps.containsKey(NID) || !mBridgeConnected) {
            return mIntervalDateSteps.containsKey(NID);
        }
        // Step 0 is the first to check; nextIntervalDateStep moves on past what the node already
        // has.
        mIntervalDateSteps.put(NID, 0);
        if (nextIntervalDateStep(NID, networkKey)) {
            return true;
        }
        mIntervalDateSteps.remove(NID);
        // Nothing was missing: a node being set up goes on as after its last setting.
        if (mScanListener != null) {
            mScanListener.InitDateIntDone(true, NID);
        }
        return false;
    }

    @Override
    public boolean isGroupNameAvailable(String groupName) {
        return isGroupNameAvailableExcept(groupName, null);
    }

    /**
     * Names are unique within the chosen object.
     */
    @Override
    public boolean isGroupNameAvailableExcept(String groupName, Integer GID) {
        // GID is null for a new group, so every group of the chosen object is compared; names
        // compare exactly.
        for (NodeGroup group : getObjectGroups()) {
            if (!group.GroupID.equals(GID) && group.GroupName.equals(groupName)) {
                return false;
            }
        }
        return true;
    }

    @Override
    public void uploadStatusFlag(StatusFlag sf) {
        final StatusFlag flag = sf;
        uploadNowFromDataHandler(new Runnable() {
            @Override
            public void run() {
                mDataHandler.startStatusFlagUpload(flag);
            }
        });
    }

    /**
     * New details of a node's long test came in.
     */
    @Override
    public void debugDetailsUpdate(int NID) {
        dataUpdated(NID);
    }

    @Override
    public boolean hasDevice(int NID) {
        // The lookup is made only to see whether it throws.
        try {
            mDataHandler.getNode(NID);
            return true;
        } catch (NodeNotFoundError e) {
            return false;
        }
    }

    @Override
    public NodeGroup createGroup(String groupName) {
        // Marked new and not uploaded, with created and modified the same local time.
        NodeGroup group = new NodeGroup(groupName, 0, false);
        group.GroupNew = true;
        group.GroupUploaded = false;
        group.GroupCreated = getTimestamp();
        group.GroupModified = group.GroupCreated;
        // toJson writes the backup, so a group saved before its first upload needs one.
        group.makeBackup();
        // newGroup stores the group and returns the stored one, which callers must use from then
        // on.
        return mDataHandler.newGroup(group);
    }

    @Override
    public boolean isObjectChosen() {
        return mObjectChosen;
    }

    /**
     * All groups; with includeDeleting also those whose deletion is still to be uploaded.
     */
    @Override
    public ArrayList<NodeGroup> getAllGroups(boolean includeDeleting) {
        ArrayList<NodeGroup> groups = mDataHandler.getAllGroups();
        // Groups queued for their cloud delete are still in the data handler; each is added once.
        if (includeDeleting) {
            for (RPObject object : mDataHandler.getAllObjects()) {
                for (Integer id : object.ObjectGroupsToDelete) {
                    NodeGroup group = mDataHandler.getGroup(id);
                    if (group != null && !groups.contains(group)) {
                        groups.add(group);
                    }
                }
            }
        }
        return groups;
    }

    /**
     * Groups that belong to no object.
     */
    @Override
    public ArrayList<NodeGroup> getAvailableGroups() {
        ArrayList<NodeGroup> groups = new ArrayList<>();
        // A group that no object lists is free for an object to take.
        for (NodeGroup group : mDataHandler.getAllGroups()) {
            boolean owned = false;
            for (RPObject object : mDataHandler.getAllObjects()) {
                if (object.ObjectGroups.contains(group.GroupID)) {
                    owned = true;
                    break;
                }
            }
            if (!owned) {
                groups.add(group);
            }
        }
        return groups;
    }

    @Override
    public ArrayList<RPObject> getAllObjects() {
        return mDataHandler.getAllObjects();
    }

    @Override
    public void cancelNodeDownload(int NID) {
        mCommunicationCenter.cancelNodeDownload(NID);
    }

    @Override
    public void uploadObject(int OID) {
        final int id = OID;
        uploadNowFromDataHandler(new Runnable() {
            @Override
            public void run() {
                mDataHandler.startObjectUpload(id);
            }
        });
    }

    @Override
    public void doAfterRestart(Runnable tr) {
        // Static and locked: a Runnable handed over by one instance runs on the next instance's
        // main thread after its onResume.
        synchronized (sAfterRestart) {
            sAfterRestart.add(tr);
        }
    }

    @Override
    public void finishedLoading() {
        finishLoading();
    }

    @Override
    public void saveCentralModeData(CentralModeData newData) {
        // Written as an install key at once, without a user save; switching central mode off also
        // stops its monitor and service.
        mCMData = newData;
        saveInstallEntry(JSON_KEY_CENTRAL_MODE, newData.toJson());
        if (!newData.CMActive) {
            stopCentralMonitor();
            stopCentralService();
        }
    }

    /**
     * The email address at the index, "" when there is none.
     */
    @Override
    public String getEmail(int index) {
        RPSettings settings = mDataHandler.getSettings();
        // Negative indexes give ""; others go to the settings.
        return index >= 0 ? settings.getEmail(index) : "";
    }

    /**
     * Replaces the email address at the index; the active address follows the change.
     */
    @Override
    public void changeEmail(String email, int index) {
        RPSettings settings = mDataHandler.getSettings();
        if (index < 0) {
            return;
        }
        settings.changeEmail(email, index);
        // When the active address was changed, setActiveMail makes the new text the active
        // address.
        if (index == settings.SettingsEmailsActive && index < settings.SettingsEmails.size()) {
            settings.setActiveMail(index);
        }
        saveData(false);
    }

    /**
     * Removes the email address at the index (the settings keep the active one); without addresses
     * left, none is active.
     */
    @Override
    public void deleteEmail(int index) {
        RPSettings settings = mDataHandler.getSettings();
        if (index < 0 || index >= settings.SettingsEmails.size()) {
            return;
        }
        settings.deleteEmail(index);
        // With no address left, the active one is reset to index 0 and empty text.
        if (settings.SettingsEmails.isEmpty()) {
            settings.SettingsEmailsActive = 0;
            settings.SettingsEmail = "";
        }
        saveData(false);
    }

    /**
     * Adds an email address; the first one becomes the active one.
     */
    @Override
    public void addEmail(String e) {
        RPSettings settings = mDataHandler.getSettings();
        settings.addEmail(e);
        // The first address becomes active at once; later ones leave the active choice as it is.
        if (settings.SettingsEmails.size() == 1) {
            settings.setActiveMail(0);
        }
        saveData(false);
    }

    @Override
    public void setActiveEmail(int index) {
        RPSettings settings = mDataHandler.getSettings();
        // Out-of-range indexes are ignored and nothing is saved.
        if (index >= 0 && index < settings.SettingsEmails.size()) {
            settings.setActiveMail(index);
            saveData(false);
        }
    }

    @Override
    public void requestAuth() {
        // A one-line email field; its text, trimmed, is the account that signIn sends.
        final EditText account = new EditText(this);
        account.setSingleLine(true);
        account.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        account.setHint(R.string.login_account_hint);
        new AlertDialog.Builder(this)
                .setTitle(R.string.login_account_title)
                .setView(account)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        final String name = account.getText().toString().trim();
                        if (mLoginListener != null) {
                            // The login screen shows the sign-in as started before the request is
                            // queued.
                            mLoginListener.LoginStarted();
                        }
                        // The sign-in sends requests, so it runs on the cloud worker; signIn
                        // reports the end through loginResult on the main thread.
                        mCloudExecutor.execute(new Runnable() {
                            @Override
                            public void run() {
                                signIn(name);
                            }
                        });
                    }
                })
                .setNegativeButton(R.string.Cancel, null)
                .show();
    }

    @Override
    public void sendMessage(byte[] data, int destination, String networkKey) {
        // A generic command, neither priority nor opportune.
        queueMessage("message", data, destination, false, Command.COMMAND_TYPE_GENERIC, false, networkKey);
    }

    @Override
    public void checkCommand() {
        // The project id is read on the main thread, as it comes from the data handler and the
        // central data.
        final String[] project = new String[1];
        if (!runOnMainThreadAndWait(new Runnable() {
            @Override
            public void run() {
                project[0] = commandProjectId();
            }
        })) {
            // The Activity went away: nothing changes.
            return;
        }
        synchronized (mLongPollLock) {
            boolean connected = mLongPollThread != null && mLongPollThread.isConnected();
            // Counts passes in a row without a connected hub; a connection resets it to 0.
            mLongPollWaitingPasses = connected ? 0 : mLongPollWaitingPasses + 1;
            // The hub connection ends when the project changed, the hub reported a disconnect, or
            // it failed to connect for more than LONG_POLL_CONNECT_PASSES (6) passes. Example: the
            // 7th pass in a row without a connection ends it and starts a new one.
            if (mLongPollThread != null && (!project[0].equals(mLongPollProjectId) || mLongPollDisconnected
                    || mLongPollWaitingPasses > LONG_POLL_CONNECT_PASSES)) {
                mLongPollThread.requestStop();
                mLongPollThread = null;
            }
            // A new connection needs a project and a cloud login; the counters start over with it.
            if (mLongPollThread == null && !project[0].isEmpty() && isCloudLogin()) {
                mLongPollDisconnected = false;
                mLongPollWaitingPasses = 0;
                mLongPollProjectId = project[0];
                mLongPollThread = new LongPollingThread(this, this, project[0], mEnvironment);
                // Daemon, so it does not keep the process alive.
                mLongPollThread.setDaemon(true);
                mLongPollThread.start();
            }
        }
    }

    /**
     * True while the environment chosen on the options screen differs from the current one.
     */
    @Override
    public boolean isTempEnvActive() {
        return getTemporaryEnvironment() != mEnvironment;
    }

    /**
     * The short test's retries serve both a test start and an interval: both listeners hear of
     * the timeout and each keeps to its own.
     */
    @Override
    public void shortTestTimeout(int NID) {
        if (mLightListener != null) {
            mLightListener.shortTestTimeout(NID);
        }
        if (mTestTimeListener != null) {
            mTestTimeListener.shortIntervalUpdateTimeout(NID);
        }
        // Step 0 of the interval and date setting is the short interval; its timeout ends the
        // node's setting when it was the awaited step.
        intervalDateAnswered(NID, 0, false);
    }

    @Override
    public void longTestTimeout(int NID) {
        if (mLightListener != null) {
            mLightListener.longTestTimeout(NID);
        }
        if (mTestTimeListener != null) {
            mTestTimeListener.longIntervalUpdateTimeout(NID);
        }
        // Step 2 is the long interval; its timeout ends the node's setting when it was the awaited
        // step.
        intervalDateAnswered(NID, 2, false);
    }

    @Override
    public void displayImage(String path) {
        if (mImageListener != null) {
            mImageListener.displayImage(path);
        }
    }

    @Override
    public void lastLongAckReceived(int NID, long value) {
        if (mLightListener != null) {
            mLightListener.lastLongTestReceived(NID, value);
        }
    }

    @Override
    public void intervalLongAckReceived(int NID, String networkKey) {
        if (mTestTimeListener != null) {
            mTestTimeListener.longIntervalUpdateAckReceived(NID);
        }
        // Step 2 succeeded: the node is marked and the next missing setting follows.
        intervalDateAnswered(NID, 2, true);
    }

    @Override
    public void uploadStatusEntryBook(File file, String fileName, String description, String projectId, String nodeId) {
        // Posts a JSON record of the entry book; the File is only handed on to the response
        // handler.
        final File pdf = file;
        final RestReply reply = new RestReply();
        HttpPost post = new HttpPost(cloudUrl() + "statusentrybook");
        try {
            JSONObject body = new JSONObject();
            body.put("fileName", fileName);
            body.put("description", description);
            body.put("projectId", projectId);
            body.put("nodeId", nodeId);
            body.put("userId", mUserId);
            body.put("timeStampUtc", getUtcTimestamp());
            body.put("id", "");
            body.put("state", "Added");
            post.setEntity(new StringEntity(body.toString(), ContentType.APPLICATION_JSON));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        post.setHeader("Accept", "application/json");
        // Sent on the cloud worker; the same handler runs for an answer and for none, and reads
        // success from the reply's code, which stays 0 without an answer.
        sendOwnRequestLater(new RestRequest(post, reply, new Runnable() {
            @Override
            public void run() {
                postStatusEntryBookResponse(pdf, reply);
            }
        }, new Runnable() {
            @Override
            public void run() {
                postStatusEntryBookResponse(pdf, reply);
            }
        }, 0, mUserId));
    }

    @Override
    public boolean isGuestTemporary() {
        return mGuestTemporary;
    }

    @Override
    public RPObject createObject(String objectName) {
        // Every new object gets its own random network key; importObject replaces it with the
        // exported one.
        RPObject object = new RPObject(objectName, 0);
        object.ObjectNetworkKey = createNetworkKey();
        object.ObjectNew = true;
        object.ObjectCreated = getTimestamp();
        object.ObjectModified = object.ObjectCreated;
        // newObject stores the object and returns the stored one.
        return mDataHandler.newObject(object);
    }

    @Override
    public void selectSymbol() {
        pickPicture(REQUEST_SYMBOL_FILE);
    }

    @Override
    public void createSymbol() {
        takePicture(REQUEST_SYMBOL_CAMERA);
    }

    @Override
    public void selectPlan() {
        pickPicture(REQUEST_PLAN_FILE);
    }

    @Override
    public void createPlan() {
        takePicture(REQUEST_PLAN_CAMERA);
    }

    @Override
    public void uploadTicket(CloudTicket ct) {
        final CloudTicket ticket = ct;
        uploadNowFromDataHandler(new Runnable() {
            @Override
            public void run() {
                mDataHandler.startTicketUpload(ticket);
            }
        });
    }

    /**
     * A new queue takes over the commands that the old one still held.
     */
    @Override
    public void restartCommunication() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // The old queue is asked to stop before its lists are copied.
                CommunicationQueue old = mCommunicationQueue;
                old.requestStop();
                mCommunicationQueue = new CommunicationQueue(MainActivity.this, MainActivity.this);
                // The old queue is locked while its lists are read, as its thread may still change
                // them.
                synchronized (old) {
                    // Commands keep their list, priority, normal and opportune, each in its order.
                    for (Command c : old.priorityCommands) {
                        mCommunicationQueue.addCommand(c, true, false);
                    }
                    for (Command c : old.commands) {
                        mCommunicationQueue.addCommand(c, false, false);
                    }
                    for (Command c : old.opportuneCommands) {
                        mCommunicationQueue.addCommand(c, false, true);
                    }
                }
                mCommunicationQueue.start();
            }
        });
    }

    @Override
    public boolean isObjectPlanNameAvailable(RPObject rop, String objectName) {
        return isObjectPlanNameAvailableExcept(rop, objectName, null);
    }

    @Override
    public void setMainRestarted(boolean restarted) {
        sMainRestarted = restarted;
    }

    /**
     * Saving runs on the main thread, so no save is pending any more when this is called.
     */
    @Override
    public void waitSaving() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mLoadingListener != null) {
                    mLoadingListener.cancelDone();
                }
            }
        });
    }

    @Override
    public void startCentralService() {
        // Old notification state is cleared before the foreground service starts with the first
        // status: no warning and no error.
        CentralMonitorService.clear(this);
        startForegroundService(centralServiceIntent(false, false));
        mCentralServiceRunning = true;
    }

    @Override
    public void autoLight(int NID, boolean opportune, String networkKey) {
        try {
            Node node = mDataHandler.getNode(NID);
            // Automatic mode clears manual power; the wanted light becomes the intended power, to
            // be confirmed by the node's answer.
            if (node.NodeManualPower) {
                node.NodeManualPower = false;
                node.NodeUploaded = false;
            }
            setWantedLight(NID, node.NodeIntendedPower);
        } catch (NodeNotFoundError e) {
            e.printStackTrace();
        }
        mCommunicationCenter.autoLight(NID, opportune, networkKey);
    }

    @Override
    public void reqDissassocNode(int NID, String networkKey) {
        mCommunicationCenter.disassocNode(NID, networkKey);
    }

    @Override
    public boolean areNodeErrorsKnown(int NID) {
        try {
            // true when the node is known to have at least one error code.
            return mDataHandler.getNode(NID).NodeErrorsKnown.containsValue(true);
        } catch (NodeNotFoundError e) {
            return false;
        }
    }

    @Override
    public void onLightWithRunner(int NID, boolean opportune, String networkKey, Runnable tr) {
        setWantedLight(NID, true);
        mCommunicationCenter.onLightWithRunner(NID, opportune, networkKey, tr);
    }

    @Override
    public void offLightWithRunner(int NID, boolean opportune, String networkKey, Runnable tr) {
        setWantedLight(NID, false);
        mCommunicationCenter.offLightWithRunner(NID, opportune, networkKey, tr);
    }

    /**
     * Keeps the monitor's flags (bridge failure, node communication error, node test error,
     * battery warning, node communication warning); a change is written to the central log.
     */
    @Override
    public void updateCMS(boolean bridgeError, boolean communicationError, boolean testError, boolean batteryWarn, boolean communicationWarn) {
        synchronized (mCentralModeStatus) {
            // |= keeps every setFlag call running after one reported a change; || would skip the
            // later flags.
            boolean changed = mCentralModeStatus.setFlag(CentralModeStatus.CMS_FLAG_ERROR_BRIDGE, bridgeError);
            changed |= mCentralModeStatus.setFlag(CentralModeStatus.CMS_FLAG_ERROR_NODE_COMMUNICATION, communicationError);
            changed |= mCentralModeStatus.setFlag(CentralModeStatus.CMS_FLAG_ERROR_NODE_TEST, testError);
            changed |= mCentralModeStatus.setFlag(CentralModeStatus.CMS_FLAG_WARN_BATTERY, batteryWarn);
            changed |= mCentralModeStatus.setFlag(CentralModeStatus.CMS_FLAG_WARN_NODE_COMMUNICATION, communicationWarn);
            // The log is rewritten only when a flag really changed.
            if (changed) {
                createCentralLogFile();
            }
        }
    }

    @Override
    public LoginLevel getLoginLevel() {
        return mLoginLevel;
    }

    /**
     * Writes the notices of the central mode to the central log file.
     */
    @Override
    public void createCentralLogFile() {
        synchronized (mCentralModeStatus) {
            // Under the status lock, so the text written matches the flags.
            writeFile(CENTRAL_LOG_FILE, mCentralModeStatus.getLogString());
        }
    }

    @Override
    public void cancelDownload() {
        mCommunicationCenter.cancelDownload();
    }

    @Override
    public UserLevel getUserLevel() {
        return mUserLevel;
    }

    @Override
    public boolean hasSavedObjectEditorData() {
        return mObjectEditorData != null;
    }

    @Override
    public void saveObjectEditorData(ObjectEditorData oed) {
        mObjectEditorData = oed;
    }

    @Override
    public boolean getBridgeFailureFlag() {
        return mCMData.CMStatusFlagsBridgeFailure;
    }

    @Override
    public void uploadLogbookPdf(File file) {
        final File pdf = file;
        final RestReply reply = new RestReply();
        HttpPost post = new HttpPost(cloudUrl() + "Blob");
        // The PDF goes as the multipart field "file" under its own name.
        post.setEntity(MultipartEntityBuilder.create()
                .addBinaryBody("file", file, ContentType.create("application/pdf"), file.getName())
                .build());
        RestRequest request = new RestRequest(post, reply, new Runnable() {
            @Override
            public void run() {
                postLogbookPdfResponse(pdf, reply);
            }
        }, new Runnable() {
            @Override
            public void run() {
                postLogbookPdfResponse(pdf, reply);
            }
        }, 0, mUserId);
        // 120 s read timeout instead of 30 s for this upload.
        request.longTimeout = true;
        sendOwnRequestLater(request);
    }

    @Override
    public void cancelLoading() {
        // finishLoading checks this, so the loading screen is not told of an end after a cancel.
        mLoadingCanceled = true;
        // A cloud load that runs stops at its next request.
        mCloudLoadRun++;
    }

    /**
     * Sets the light's state locally, without the bridge: 0 manual off, 1 auto, 2 manual on.
     */
    @Override
    public void setLightState(int state, int NID) {
        try {
            Node node = mDataHandler.getNode(NID);
            // Example: state 0 gives manual power with the light off, 2 manual power with the
            // light on, 1 automatic with the light at its intended power.
            node.NodeManualPower = state != 1;
            node.NodeLight = state == 1 ? node.NodeIntendedPower : state == 2;
            node.NodeUploaded = false;
        } catch (NodeNotFoundError e) {
            e.printStackTrace();
        }
    }

    /**
     * Queues an event for the cloud; the uploads send it.
     */
    @Override
    public void createEvent(CloudEvent cloudEvent) {
        mDataHandler.createEvent(cloudEvent);
    }

    @Override
    public void startSecondaryWarnSounds() {
        // Only one player; a start while it plays does nothing. MediaPlayer.create gives null when
        // the sound cannot be played, and then nothing plays.
        if (mSecondaryWarnSound == null) {
            mSecondaryWarnSound = MediaPlayer.create(this, R.raw.warn_sound_test);
            if (mSecondaryWarnSound != null) {
                mSecondaryWarnSound.setLooping(true);
                mSecondaryWarnSound.start();
            }
        }
    }

    @Override
    public void requestNodestate(int NID, String networkKey) {
        mCommunicationCenter.getNodestate(NID, networkKey);
    }

    @Override
    public void requestTestlog(int NID, String networkKey) {
        // Without the bridge the failure is reported after this call returns.
        if (!startDownload()) {
            return;
        }
        mCommunicationCenter.getTestLog(NID, networkKey);
    }

    @Override
    public void getTemperature(int NID, String networkKey) {
        mCommunicationCenter.getTemperature(NID, networkKey);
    }

    @Override
    public void setUNIXTime(int NID, String networkKey) {
        mCommunicationCenter.sendUnixTime(NID, networkKey);
    }

    /**
     * Reads the node's product data in nine generic requests, one after the other.
     */
    @Override
    public void getInitData(int NID, String networkKey) {
        // A read already running for the node is not started twice.
        if (mInitSteps.containsKey(NID)) {
            return;
        }
        // Step 1 is asked first; each answer in genericReceived asks for the next, up to 9.
        mInitSteps.put(NID, 1);
        requestGeneric(1, NID, networkKey);
    }

    @Override
    public void resetTestlog(int NID, String networkKey) {
        mCommunicationCenter.resetTestlog(NID, networkKey);
    }

    @Override
    public void setFilterPerimeter(int value) {
        mFilterPerimeter = value;
    }

    @Override
    public void setFilterAvailableUse(boolean set) {
        mFilterAvailableUse = set;
    }

    @Override
    public void setFilterPerimeterUse(boolean set) {
        mFilterPerimeterUse = set;
    }

    @Override
    public void setTemporaryDone(LinkedHashMap<Integer, Boolean> done) {
        mTemporaryDone = done;
    }

    @Override
    public LinkedHashMap<Integer, Boolean> getTemporaryDone() {
        return mTemporaryDone;
    }

    @Override
    public void setTemporaryStatus(LinkedHashMap<Integer, Boolean> tempStatus) {
        mTemporaryStatus = tempStatus;
    }

    @Override
    public LinkedHashMap<Integer, Boolean> getTemporaryStatus() {
        return mTemporaryStatus;
    }

    @Override
    public void stopSecondaryWarnSounds() {
        if (mSecondaryWarnSound != null) {
            mSecondaryWarnSound.stop();
            mSecondaryWarnSound.release();
            mSecondaryWarnSound = null;
        }
    }

    @Override
    public int getFilterPerimeter() {
        return mFilterPerimeter;
    }

    @Override
    public boolean getFilterAvailableUse() {
        return mFilterAvailableUse;
    }

    @Override
    public boolean getFilterPerimeterUse() {
        return mFilterPerimeterUse;
    }

    @Override
    public boolean getPluggedInFailureFlag() {
        return mCMData.CMStatusFlagsPluggedInFailure;
    }

    @Override
    public boolean getPromptRequired() {
        return mPromptRequired;
    }

    @Override
    public void setBridgeFailureFlag(boolean b) {
        mCMData.CMStatusFlagsBridgeFailure = b;
    }

    @Override
    public void setPluggedInFailureFlag(boolean b) {
        mCMData.CMStatusFlagsPluggedInFailure = b;
    }

    @Override
    public void startIDfunction(int NID, String networkKey) {
        // ID_FUNCTION_COUNTER blinks with ID_FUNCTION_SKIP between them.
        mCommunicationCenter.setIDfunction(ID_FUNCTION_COUNTER, ID_FUNCTION_SKIP, NID, networkKey);
    }

    /** Generic 4: the type, bit 0 KM, bit 1 KMB, bit 2 IL. */
    @Override
    public void Generic4(byte[] data, int NID) {
        try {
            Node node = mDataHandler.getNode(NID);
            // Byte 1 holds the type bits. Example: 0x05 sets KM and IL and clears KMB.
            node.NodeTypeKM = (data[1] & 1) != 0;
            node.NodeTypeKMB = (data[1] & 2) != 0;
            node.NodeTypeIL = (data[1] & 4) != 0;
        } catch (NodeNotFoundError e) {
            e.printStackTrace();
        }
    }

    @Override
    public void BridgeDisconnect() {
        mBridge.disconnect();
    }

    @Override
    public void BridgeConnect(String address) {
        // The scan screen hears of the attempt before the bridge is asked; the result comes
        // through the bridge listener.
        if (mScanListener != null) {
            mScanListener.BridgeConnecting();
        }
        mBridge.connect(address);
    }

    @Override
    public void showNotice(String msg) {
        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
    }

    @Override
    public void disassociateNodeTimeout() {
        // A timeout fails every waiting disassociation at once.
        mDisassociating.clear();
        if (mDisassociationListener != null) {
            mDisassociationListener.deviceDisassociated(false);
        }
    }

    @Override
    public void NodestateReceived(int NID) {
        if (mTestStatusListener != null) {
            mTestStatusListener.NodestateReceived(NID);
        }
    }

    @Override
    public void unblockLight(int NID, String networkKey) {
        setLightReceived(NID);
        mCommunicationCenter.unblockLight(NID, networkKey);
    }

    /**
     * Disassociates one node; 0 means every node of the temporary network (or all nodes), taken
     * one after the other. False when the bridge is not there.
     */
    @Override
    public boolean disassociateNode(int NID) {
        if (!mBridgeConnected) {
            return false;
        }
        if (NID != 0) {
            try {
                Node node = mDataHandler.getNode(NID);
                // Waits in mDisassociating until StatusReceived with request 2 reports it done, or
                // a timeout clears all.
                mDisassociating.add(NID);
                mCommunicationCenter.disassocNode(NID, node.NodeNetworkKey);
            } catch (NodeNotFoundError e) {
                return false;
            }
            return true;
        }
        // 0: every node of the temporary network (all nodes when none is set), one every
        // NODE_RUN_STEP.
        startNodeRun(true);
        return true;
    }

    @Override
    public void NodestateTimedOut(int NID) {
        if (mTestStatusListener != null) {
            mTestStatusListener.NodestateTimedOut(NID);
        }
    }

    @Override
    public void disassociationRunnerCancel() {
        stopNodeRun();
    }

    @Override
    public void StatusReceived(int NID, int request, boolean testRunning, boolean testLong) {
        // Request 2 answers a disassociation; remove is true only for a node that waited, so an
        // unrelated status reports none.
        if (request == 2 && mDisassociating.remove(NID) && mDisassociationListener != null) {
            mDisassociationListener.deviceDisassociated(true);
        }
        if (mLightListener != null) {
            mLightListener.StatusReceived(NID, request, testRunning, testLong);
        }
    }

    @Override
    public void TestlogResultReceived(int entry, int size) {
        if (mNodeListener != null) {
            mNodeListener.testlogResultReceived(entry, size);
        }
    }

    /**
     * Checks the lights of the chosen object again.
     */
    @Override
    public void recheckDevices() {
        if (mObjectChosen) {
            checkLightsObject(mChosenObjectID);
        }
    }

    @Override
    public boolean mainRestarted() {
        return sMainRestarted;
    }

    @Override
    public void stopBridgeScan() {
        // The scheduled end is removed first, so a stopped scan does not connect later.
        mHandler.removeCallbacks(mBridgeScanEnd);
        if (mBridgeScanning) {
            mBridgeScanning = false;
            mBridge.stopScan();
            if (mScanListener != null) {
                mScanListener.scanBridgeStopped();
            }
        }
    }

    @Override
    public void recheckUploads() {
        // On the main thread the queues are checked at once, unless an upload waits for its reply.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            // While an upload waits for its reply, its item stays marked as in flight.
            if (!mCloudSlotBusy) {
                mDataHandler.checkForUploads();
            }
            return;
        }
        // Off the main thread: waits for the slot, then checks on the main thread.
        synchronized (mCloudSlotLock) {
            runOnMainThreadAndWait(new Runnable() {
                @Override
                public void run() {
                    mDataHandler.checkForUploads();
                }
            });
        }
    }

    /**
     * Shows a notice of the cloud side, which may come from another thread.
     */
    @Override
    public void showCloudNotice(String msg) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                showNotice(msg);
            }
        });
    }

    @Override
    public void AutonomieTimedOut(int NID) {
        // Only a node that waits for its autotest enable is reported; every timeout refreshes the
        // light screen.
        if (mAutotestPending.remove(NID) && mTestTimeListener != null) {
            mTestTimeListener.autoEnableTimeout(NID);
        }
        dataUpdated(NID);
    }

    @Override
    public void EmergencyTimedOut(int NID) {
        dataUpdated(NID);
    }

    /**
     * Each generic timeout ends the node's init read when it was waiting for that step.
     */
    @Override
    public void Generic1TimedOut(int NID) { genericTimedOut(1, NID); }

    @Override
    public void Generic2TimedOut(int NID) { genericTimedOut(2, NID); }

    @Override
    public void Generic3TimedOut(int NID) { genericTimedOut(3, NID); }

    @Override
    public void Generic4TimedOut(int NID) { genericTimedOut(4, NID); }

    @Override
    public void Generic5TimedOut(int NID) { genericTimedOut(5, NID); }

    @Override
    public void Generic6TimedOut(int NID) { genericTimedOut(6, NID); }

    @Override
    public void Generic7TimedOut(int NID) { genericTimedOut(7, NID); }

    @Override
    public void Generic8TimedOut(int NID) { genericTimedOut(8, NID); }

    @Override
    public void Generic9TimedOut(int NID) { genericTimedOut(9, NID); }

    @Override
    public void ReqExtraTimedOut(int NID) {
        if (mLightListener != null) {
            mLightListener.ReqExtraTimedOut(NID);
        }
    }

    @Override
    public void TemperatureTimedOut(int NID) {
        dataUpdated(NID);
    }

    /**
     * Grants the user a cloud permission on this device (the upload tells the cloud).
     */
    @Override
    public void addPermission(String email) {
        synchronized (mPermissions) {
            mPermissions.add(email);
        }
        uploadPermission(email);
    }

    @Override
    public void AutonomieReceived(int NID, String networkKey) {
        try {
            // Marked checked, so checkAutonomie does not ask again.
            mDataHandler.getNode(NID).NodeAutonomieChecked = true;
        } catch (NodeNotFoundError e) {
            e.printStackTrace();
        }
        // Only a node that waited for its autotest enable is reported to the test time screen.
        if (mAutotestPending.remove(NID) && mTestTimeListener != null) {
            mTestTimeListener.autoEnableAckReceived(NID);
        }
        dataUpdated(NID);
    }

    @Override
    public void EmergencyReceived(int NID) {
        dataUpdated(NID);
    }

    /**
     * Each answer moves the init read on, when it was the step awaited.
     */
    @Override
    public void Generic1Received(int NID) { genericReceived(1, NID); }

    @Override
    public void Generic2Received(int NID) { genericReceived(2, NID); }

    @Override
    public void Generic3Received(int NID) { genericReceived(3, NID); }

    @Override
    public void Generic4Received(int NID) { genericReceived(4, NID); }

    @Override
    public void Generic5Received(int NID) { genericReceived(5, NID); }

    @Override
    public void Generic6Received(int NID) { genericReceived(6, NID); }

    @Override
    public void Generic7Received(int NID) { genericReceived(7, NID); }

    @Override
    public void Generic8Received(int NID) { genericReceived(8, NID); }

    @Override
    public void Generic9Received(int NID) { genericReceived(9, NID); }

    @Override
    public void ConfigReceived(int NID) {
        dataUpdated(NID);
    }

    @Override
    public void ConfigTimedOut(int NID) {
        dataUpdated(NID);
    }

    @Override
    public void TemperatureReceived(int NID) {
        dataUpdated(NID);
    }

    /**
     * Asks a node for the test log entries after the last one the app has.
     */
    @Override
    public void requestTestlogUpdate(int NID, String networkKey) {
        // Without the bridge the failure is reported after this call returns.
        if (!startDownload()) {
            return;
        }
        try {
            // The center downloads the entries after the last entry number in the node's log.
            mCommunicationCenter.updateTestLog(NID, networkKey, mDataHandler.getNode(NID).NodeTestLog.getLastEntryNumberByNumber());
        } catch (NodeNotFoundError e) {
            // Reported after this call has returned, as startDownload does: the logbook screen
            // drops the node from its list only after the call and asks for the next one from
            // the report.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    TestlogRequestFailed();
                }
            });
        }
    }

    /** Generic 1: the production number, 32 bits. */
    @Override
    public void Generic1(byte[] data, int NID) {
        try {
            // Bytes 1 to 4, most significant first. Example: 01 02 03 04 gives 16909060.
            mDataHandler.getNode(NID).NodeProductionNumber = unsigned(data, 1, 4);
        } catch (NodeNotFoundError e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends the dimming again where the light reports other values than the wanted ones.
     */
    @Override
    public void checkDimm(int NID, String networkKey) {
        try {
            Node node = mDataHandler.getNode(NID);
            // The power setting is sent first; the level only when dimming is on and power already
            // agrees.
            if (node.NodeDimmPower != node.NodeDimmPowerReal) {
                powerDimm(NID, node.NodeDimmPower, false, networkKey);
            } else if (node.NodeDimmPower && node.NodeDimmLevel != node.NodeDimmLevelReal) {
                setDimm(NID, node.NodeDimmLevel, false, networkKey);
            }
        } catch (NodeNotFoundError e) {
            e.printStackTrace();
        }
    }

    @Override
    public void setDimm(int NID, int level, boolean opportune, String networkKey) {
        try {
            Node node = mDataHandler.getNode(NID);
            // The wanted level is stored and its counter reset before the command goes out.
            node.NodeDimmLevel = level;
            node.NodeDimmLevelCounter = 0;
        } catch (NodeNotFoundError e) {
            e.printStackTrace();
        }
        mCommunicationCenter.setPoweredDim(NID, level, opportune, networkKey);
    }

    @Override
    public void ConfigCanceled(int NID) {
        dataUpdated(NID);
    }

    @Override
    public void powerDimm(int NID, boolean on, boolean opportune, String networkKey) {
        try {
            Node node = mDataHandler.getNode(NID);
            // Same for dim power: the wanted value is stored and its counter reset.
            node.NodeDimmPower = on;
            node.NodeDimmCounter = 0;
        } catch (NodeNotFoundError e) {
            e.printStackTrace();
        }
        if (on) {
            mCommunicationCenter.dimLight(NID, opportune, networkKey);
        } else {
            mCommunicationCenter.undimLight(NID, opportune, networkKey);
        }
    }

    @Override
    public void getStatus(int NID, String networkKey) {
        mCommunicationCenter.getStatus(NID, networkKey);
    }

    @Override
    public void checkDimmGroup(int GID, String networkKey) {
        NodeGroup group = mDataHandler.getGroup(GID);
        if (group != null) {
            // Each node of the group is checked on the given network.
            for (int id : group.GroupNodes) {
                checkDimm(id, networkKey);
            }
        }
    }

    /**
     * Sends a node the time of its next test within the test's cycle, from its object's test
     * date: the short test's within a month, the long test's within a year (months count from 0).
     */
    @Override
    public void setDate(int OID, int NID, boolean isLong, String networkKey) {
        RPObject object = mDataHandler.getObject(OID);
        try {
            Node node = mDataHandler.getNode(NID);
            if (object != null) {
                if (isLong) {
                    // Long date: months, clamped to 0-11, index DAYS_BEFORE_MONTH, and days count
                    // from 1. Example: months 2, days 15, 10:30 gives (59 + 14) days = 6,307,200 s
                    // plus 37,800 s = 6,345,000 s.
                    int month = Math.max(0, Math.min(11, object.ObjectLongDateMonths));
                    long day = DAYS_BEFORE_MONTH[month] + Math.max(0, object.ObjectLongDateDays - 1);
                    // Capped at 366 days (31,622,400 s).
                    node.NodeLongDate = Math.min(366L * DAY, day * DAY + object.ObjectLongDateHours * 3600L + object.ObjectLongDateMinutes * 60L);
                } else {
                    // Short date: days from 0 within the month, capped at 31 days (2,678,400 s).
                    // Example: 3 days and 2 hours give 259,200 + 7,200 = 266,400 s.
                    node.NodeShortDate = Math.min(31L * DAY, object.ObjectShortDateDays * (long) DAY + object.ObjectShortDateHours * 3600L + object.ObjectShortDateMinutes * 60L);
                }
            }
        } catch (NodeNotFoundError e) {
            e.printStackTrace();
        }
        // The command goes out even when the object is unknown and no date was stored; only the
        // node's address and network are passed.
        if (isLong) {
            mCommunicationCenter.setLongDate(NID, networkKey);
        } else {
            mCommunicationCenter.setShortDate(NID, networkKey);
        }
    }

    @Override
    public void lightAckReceived(int NID) {
        try {
            // Marks the wanted light state as confirmed by the node.
            mDataHandler.getNode(NID).NodeLightReceived = true;
        } catch (NodeNotFoundError e) {
            e.printStackTrace();
        }
        if (mLightListener != null) {
            mLightListener.lightAckReceived(NID);
        }
    }

    @Override
    public void setAutotest(int NID, String networkKey) {
        // Removed again by AutonomieReceived or AutonomieTimedOut; only a pending node is reported
        // to the test time screen.
        mAutotestPending.add(NID);
        mCommunicationCenter.setAutotestEnable(NID, networkKey);
    }

    /**
     * Sets which of the node's automatic tests run, then sends it the new mask.
     */
    @Override
    public void setAutotestEnabled(int NID, boolean shortTest, boolean longTest, String networkKey) {
        try {
            Node node = mDataHandler.getNode(NID);
            node.NodeAutoShortEnabled = shortTest;
            node.NodeAutoLongEnabled = longTest;
            // The self test runs only with both short and long tests enabled.
            node.NodeAutoSelfEnabled = shortTest && longTest;
            node.NodeUploaded = false;
        } catch (NodeNotFoundError e) {
            e.printStackTrace();
        }
        setAutotest(NID, networkKey);
    }

    @Override
    public boolean cloudLoadFinished() {
        // false once the Activity is gone, even after a finished load.
        return mCloudLoadFinished && !mDestroyed;
    }

    /**
     * Asks the light for its status, whose answer brings its real light state.
     */
    @Override
    public void checkLight(int NID, String networkKey) {
        mCommunicationCenter.getStatus(NID, networkKey);
    }

    @Override
    public void checkLightsObject(int OID) {
        RPObject object = mDataHandler.getObject(OID);
        if (object != null) {
            // Every node of the object is asked on the object's network.
            for (int id : getObjectDeviceIDs(OID)) {
                checkLight(id, object.ObjectNetworkKey);
            }
        }
    }

    @Override
    public void onLight(int NID, boolean opportune, String networkKey) {
        // The wanted state is stored and marked not yet confirmed before the command goes out.
        setWantedLight(NID, true);
        mCommunicationCenter.onLight(NID, opportune, networkKey);
    }

    @Override
    public void offLight(int NID, boolean opportune, String networkKey) {
        setWantedLight(NID, false);
        mCommunicationCenter.offLight(NID, opportune, networkKey);
    }

    @Override
    public void toggleLight(int NID, String networkKey) {
        mCommunicationCenter.toggleLight(NID, networkKey);
    }

    @Override
    public void checkLightsGroup(int GID, String networkKey) {
        NodeGroup group = mDataHandler.getGroup(GID);
        if (group != null) {
            for (int id : group.GroupNodes) {
                checkLight(id, networkKey);
            }
        }
    }

    /**
     * The autostart prompt comes once, the first time central mode runs.
     */
    @Override
    public boolean autostartCheck() {
        try {
            JSONObject main = new JSONObject(getSavedData().isEmpty() ? "{}" : getSavedData());
            // Once the key is set, the prompt never comes again for this install.
            if (main.optBoolean(JSON_KEY_AUTOSTART_ASKED, false)) {
                return false;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Set before the prompt is shown, so it comes only once whatever the user does with it.
        saveInstallEntry(JSON_KEY_AUTOSTART_ASKED, true);
        return true;
    }

    @Override
    public Node getRandomDeviceFromGroup(int GID) {
        NodeGroup group = mDataHandler.getGroup(GID);
        // An unknown or empty group gives a placeholder node with address 0.
        ArrayList<Node> nodes = group == null ? new ArrayList<Node>() : mDataHandler.getNodes(group.GroupNodes);
        if (nodes.isEmpty()) {
            return new Node(0, 0, "");
        }
        // Any node of the group may come, uniformly.
        return nodes.get(new Random().nextInt(nodes.size()));
    }

    @Override
    public void loginResult(boolean success, LoginLevel loginLevel) {
        // A failed login leaves the old level; on success, mLoadingRequested makes the next
        // OBJECTS or CENTRAL screen load the data.
        if (success) {
            mLoginLevel = loginLevel;
            mLoadingRequested = true;
        }
        if (mLoginListener != null) {
            mLoginListener.LoginFinished(success, success ? getString(R.string.Status_Login_Success) : getString(R.string.login_failed));
            mLoginListener.LoginResult(success ? loginLevel : LoginLevel.NONE);
        }
    }

    /** Generic 5: the control input's status. */
    @Override
    public void Generic5(byte[] data, int NID) {
        try {
            // Any non-zero byte 1 means the control input is active.
            mDataHandler.getNode(NID).NodeControlInputStatus = data[1] != 0;
        } catch (NodeNotFoundError e) {
            e.printStackTrace();
        }
    }

    /** Generic 6: the serial number, as text. */
    @Override
    public void Generic6(byte[] data, int NID) {
        try {
            // Same text form as generic 2.
            mDataHandler.getNode(NID).NodeSerialNumber = text(data);
        } catch (NodeNotFoundError e) {
            e.printStackTrace();
        }
    }

    /** Generic 7: the product type, 16 bits. */
    @Override
    public void Generic7(byte[] data, int NID) {
        try {
            // Bytes 1 and 2 big-endian. Example: 0x01 0x2C gives 300.
            mDataHandler.getNode(NID).NodeProductType = (int) unsigned(data, 1, 2);
        } catch (NodeNotFoundError e) {
            e.printStackTrace();
        }
    }

    /** Generic 8: the luminaire's hardware version, as text. */
    @Override
    public void Generic8(byte[] data, int NID) {
        try {
            // Same text form as generic 2.
            mDataHandler.getNode(NID).NodeLuminaireHardwareVersion = text(data);
        } catch (NodeNotFoundError e) {
            e.printStackTrace();
        }
    }

    /** Generic 9: the autonomy the luminaire is built for, in hours. */
    @Override
    public void Generic9(byte[] data, int NID) {
        try {
            // & 0xFF reads byte 1 unsigned: 0xB4 gives 180, not -76.
            mDataHandler.getNode(NID).NodeAutonomieTarget = data[1] & 0xFF;
        } catch (NodeNotFoundError e) {
            e.printStackTrace();
        }
    }

    @Override
    public void NetstateDownloadStarted() {
        if (mNodeListener != null) {
            mNodeListener.netstateDownloadStarted();
        }
    }

    @Override
    public void NetstateLoaded(boolean success, ArrayList<Node> netstateNodes) {
        // The states are taken into the nodes whether or not the load succeeded.
        for (Node state : netstateNodes) {
            addNodestate(state);
        }
        if (mNodeListener != null) {
            mNodeListener.netstateDownloadFinished(success, !success);
        }
    }

    @Override
    public void NetstateRequestCanceled() {
        if (mNodeListener != null) {
            mNodeListener.netstateRequestCanceled();
        }
    }

    @Override
    public void NodestateCanceled(int NID) {
        if (mTestStatusListener != null) {
            mTestStatusListener.NodestateCanceled(NID);
        }
    }

    @Override
    public void TestlogDownloadStarted() {
        if (mNodeListener != null) {
            mNodeListener.testlogDownloadStarted();
        }
    }

    /**
     * The downloaded entries join the node's log. A log that was not loaded was cancelled.
     */
    @Override
    public void TestlogLoaded(boolean success, TestLog tl, int NID) {
        // Entries that were downloaded join the log even when the download did not finish.
        mergeTestlog(tl, NID);
        if (mNodeListener != null) {
            mNodeListener.testlogDownloadFinished(success, !success, NID);
        }
    }

    @Override
    public void TestlogRequestCanceled() {
        if (mNodeListener != null) {
            mNodeListener.testlogRequestCanceled();
        }
    }

    /**
     * Applies the user's loaded settings: with applyLanguage the language (rebuilding the
     * screen), with applyServices GPS and the bridge's autoconnect.
     */
    @Override
    public void adaptSettings(boolean applyLanguage, boolean applyServices) {
        RPSettings settings = mDataHandler.getSettings();
        // The language is applied only when it differs, as setLocale rebuilds the screen.
        if (applyLanguage && !settings.SettingsLanguage.equals(mLanguage)) {
            setLocale(settings.SettingsLanguage, false, true);
        }
        if (applyServices) {
            if (settings.SettingsGPSEnabled) {
                startGPS();
            } else {
                stopGPS();
            }
            // Autoconnect on starts a scan only without a bridge; off stops nothing.
            if (settings.SettingsAutoconnect && !mBridgeConnected) {
                startBridgeScan(true);
            }
        }
    }

    /**
     * Points the cloud requests at the environment's server.
     */
    @Override
    public void applyEnvironment(int environment) {
        mDataHandler.setEnvironment(environment);
    }

    @Override
    public void checkAutonomie(int NID, String networkKey) {
        try {
            Node node = mDataHandler.getNode(NID);
            // Asked once: not when the node is checked or a check is running.
            if (!node.NodeAutonomieChecked && !node.NodeAutonomieChecking) {
                mCommunicationCenter.getAutonomie(NID, networkKey);
            }
        } catch (NodeNotFoundError e) {
            e.printStackTrace();
        }
    }

    /**
     * Asks a node for its versions until they are known.
     */
    @Override
    public void checkConfig(int NID, String networkKey) {
        try {
            // An empty software version means the configuration was not read yet.
            if (mDataHandler.getNode(NID).NodeSoftwareVersion.isEmpty()) {
                mCommunicationCenter.getConfig(NID, false, networkKey);
            }
        } catch (NodeNotFoundError e) {
            e.printStackTrace();
        }
    }

    @Override
    public void checkEmergency(int NID, String networkKey) {
        try {
            // Asked until NodeEmergencyChecked is set.
            if (!mDataHandler.getNode(NID).NodeEmergencyChecked) {
                mCommunicationCenter.getEmergency(NID, networkKey);
            }
        } catch (NodeNotFoundError e) {
            e.printStackTrace();
        }
    }

    @Override
    public void checkInit(int NID, String networkKey) {
        try {
            // The init read runs only for a node whose init data has not come in.
            if (!mDataHandler.getNode(NID).NodeInitReceived) {
                getInitData(NID, networkKey);
            }
        } catch (NodeNotFoundError e) {
            e.printStackTrace();
        }
    }

    @Override
    public void chooseGroup(boolean choose, int GID) {
        mGroupChosen = choose;
        // Choosing a group unchooses the node.
        mChosenGroupID = choose ? GID : 0;
        chooseNode(false, 0);
    }

    @Override
    public void chooseNode(boolean choose, int NID) {
        mNodeChosen = choose;
        mChosenNodeID = choose ? NID : 0;
    }

    @Override
    public void chooseObject(boolean choose, int OID) {
        mObjectChosen = choose;
        // Choosing an object unchooses the group and the node; ids are 0 while nothing is chosen.
        mChosenObjectID = choose ? OID : 0;
        chooseGroup(false, 0);
    }

    @Override
    public void clearObjectEditorData() {
        mObjectEditorData = null;
    }

    @Override
    public ObjectEditorData loadObjectEditorData() {
        return mObjectEditorData;
    }

    @Override
    public void createCustomCMN(String message) {
        synchronized (mCentralModeStatus) {
            // The notice is added and the log rewritten under one lock.
            mCentralModeStatus.createCustomNotice(message);
            createCentralLogFile();
        }
    }

    @Override
    public void dateLongAckReceived(int NID, String networkKey) {
        if (mTestTimeListener != null) {
            mTestTimeListener.longDateUpdateAckReceived(NID);
        }
        // Step 3, the long date, is the last; after it the setting ends with InitDateIntDone.
        intervalDateAnswered(NID, 3, true);
    }

    @Override
    public void dateShortAckReceived(int NID, String networkKey) {
        if (mTestTimeListener != null) {
            mTestTimeListener.shortDateUpdateAckReceived(NID);
        }
        // Step 1 succeeded: the long interval and date follow where missing.
        intervalDateAnswered(NID, 1, true);
    }

    @Override
    public void intervalShortAckReceived(int NID, String networkKey) {
        if (mTestTimeListener != null) {
            mTestTimeListener.shortIntervalUpdateAckReceived(NID);
        }
        // Step 0 succeeded: the short date follows where missing.
        intervalDateAnswered(NID, 0, true);
    }

    @Override
    public void lastShortAckReceived(int NID, long value) {
        if (mLightListener != null) {
            mLightListener.lastShortTestReceived(NID, value);
        }
    }

    @Override
    public void longDateTimeout(int NID) {
        if (mTestTimeListener != null) {
            mTestTimeListener.longDateUpdateTimeout(NID);
        }
        // Step 3 failed: the node's setting ends.
        intervalDateAnswered(NID, 3, false);
    }

    @Override
    public void longTestAckReceived(int NID, boolean success, boolean longTestRunning, boolean lightNotReady, boolean notCharged) {
        if (mLightListener != null) {
            mLightListener.longTestAckReceived(NID, success, longTestRunning, lightNotReady, notCharged);
        }
    }

    @Override
    public void shortTestAckReceived(int NID, boolean success, boolean longTestRunning, boolean lightNotReady) {
        if (mLightListener != null) {
            mLightListener.shortTestAckReceived(NID, success, longTestRunning, lightNotReady);
        }
    }

    @Override
    public void deleteCloudPlan(ObjectPlan plan) {
        // A plan the cloud never had needs no delete.
        if (plan.ObjectPlanCloudID.isEmpty()) {
            return;
        }
        // Queued first: the data handler sends the delete of a queued plan and ends it by the
        // reply; without an answer the upload passes send it again.
        mDataHandler.deletePlan(plan);
        final ObjectPlan cloudPlan = plan;
        uploadNowFromDataHandler(new Runnable() {
            @Override
            public void run() {
                mDataHandler.startPlanDelete(cloudPlan);
            }
        });
    }

    /**
     * The node leaves its groups and plans and the local data; one the cloud knows is deleted
     * there by the next upload. Its errors go with it.
     */
    @Override
    public void deleteNode(int NID) {
        // The node leaves every group that holds it; those groups are marked changed for upload.
        for (NodeGroup group : mDataHandler.getAllGroups()) {
            if (group.GroupNodes.remove(Integer.valueOf(NID))) {
                group.GroupUploaded = false;
                group.GroupModified = getTimestamp();
            }
        }
        for (RPObject object : mDataHandler.getAllObjects()) {
            for (ObjectPlan plan : object.ObjectPlans.values()) {
                // Its place on each plan moves to ObjectDeviceLocationsToDelete; delNCResponse
                // removes it there once the cloud confirms.
                ObjectPlan.NodeCoordinates nc = plan.ObjectDeviceLocations.remove(NID);
                if (nc != null) {
                    plan.ObjectDeviceLocationsToDelete.put(NID, nc);
                    plan.ObjectPlanUploaded = false;
                }
            }
        }
        // Removed through the iterator, so the map can change while its values are walked.
        Iterator<NodeError> errors = mDataHandler.getErrors().values().iterator();
        while (errors.hasNext()) {
            if (errors.next().nodeID == NID) {
                errors.remove();
            }
        }
        mDataHandler.deleteNode(NID);
        // A node associated later under the same address starts its setup afresh.
        mIntervalDateSteps.remove(NID);
        mInitSteps.remove(NID);
        // A deleted chosen node is unchosen.
        if (mNodeChosen && mChosenNodeID == NID) {
            chooseNode(false, 0);
        }
        saveData(true);
    }

    @Override
    public void deleteObjectPlan(int OID, ObjectPlan plan) {
        // Only a plan with a cloud id is queued for its cloud delete; the object's plan map is not
        // changed here.
        if (!plan.ObjectPlanCloudID.isEmpty()) {
            mDataHandler.deletePlan(plan);
        }
    }

    @Override
    public boolean isObjectPlanNameAvailableExcept(RPObject rop, String objectName, Integer PID) {
        // PID null compares against every plan of the object.
        for (ObjectPlan plan : rop.ObjectPlans.values()) {
            if (!plan.ObjectPlanID.equals(PID) && plan.ObjectPlanName.equals(objectName)) {
                return false;
            }
        }
        return true;
    }

    @Override
    public void executeCommand(CloudCommand command) {
        // Without the central screen no command can run, and the command is finished as failed.
        boolean success = false;
        CentralListener central = mCentralListener;
        // The payload is trimmed and compared ignoring case; an unknown payload also finishes as
        // failed.
        String payload = command.CCPayload.trim();
        if (central != null) {
            success = true;
            if (COMMAND_SHORT_TEST.equalsIgnoreCase(payload)) {
                central.startShortTests();
            } else if (COMMAND_LONG_TEST.equalsIgnoreCase(payload)) {
                central.startLongTests();
            } else if (COMMAND_BLOCK.equalsIgnoreCase(payload)) {
                central.startBlocking(true);
            } else if (COMMAND_UNBLOCK.equalsIgnoreCase(payload)) {
                central.startBlocking(false);
            } else if (COMMAND_STATUS_REQUEST.equalsIgnoreCase(payload)) {
                central.startStatusRequests();
            } else {
                success = false;
            }
        }
        // Marked done before the finish goes to the cloud, whatever the finish's result.
        command.CCExecuting = false;
        command.CCExecuted = true;
        command.CCSuccess = success;
        finishCommand(command);
    }

    @Override
    public void finishCommand(CloudCommand command) {
        final CloudCommand done = command;
        final RestReply reply = new RestReply();
        // PUT command/{id}/finish?success=true|false; both handlers take the same reply, so no
        // answer (Code 0) is queued for sendOwnUploads by finishCommandResponse.
        HttpPut put = new HttpPut(cloudUrl() + "command/" + command.CCId + "/finish?success=" + command.CCSuccess);
        sendOwnRequestLater(new RestRequest(put, reply, new Runnable() {
            @Override
            public void run() {
                finishCommandResponse(0, reply, done);
            }
        }, new Runnable() {
            @Override
            public void run() {
                finishCommandResponse(0, reply, done);
            }
        }, 0, mUserId));
    }

    @Override
    public void leaseCommand(CloudCommand command) {
        final CloudCommand leased = command;
        final RestReply reply = new RestReply();
        // PUT command/{id}/lease; leaseCommandResponse decides from the reply whether the command
        // runs.
        HttpPut put = new HttpPut(cloudUrl() + "command/" + command.CCId + "/lease");
        sendOwnRequestLater(new RestRequest(put, reply, new Runnable() {
            @Override
            public void run() {
                leaseCommandResponse(0, reply, leased);
            }
        }, new Runnable() {
            @Override
            public void run() {
                leaseCommandResponse(0, reply, leased);
            }
        }, 0, mUserId));
    }

    @Override
    public String getActiveEmail() {
        return mDataHandler.getSettings().SettingsEmail;
    }

    @Override
    public int getEmailNumber() {
        return mDataHandler.getSettings().SettingsEmailsNumber;
    }

    @Override
    public ArrayList<Integer> getAllGroupIDs() {
        ArrayList<Integer> ids = new ArrayList<>();
        for (NodeGroup group : mDataHandler.getAllGroups()) {
            ids.add(group.GroupID);
        }
        return ids;
    }

    @Override
    public ArrayList<Integer> getAllObjectIDs() {
        ArrayList<Integer> ids = new ArrayList<>();
        for (RPObject object : mDataHandler.getAllObjects()) {
            ids.add(object.ObjectID);
        }
        return ids;
    }

    @Override
    public ArrayList<RPObject> getAllObjectsToDelete() {
        return mDataHandler.getAllObjectsToDelete();
    }

    @Override
    public String getUserId_2() {
        // An empty id gives "guest", the permanent guest's key.
        return mUserId.isEmpty() ? GUEST_USER : mUserId;
    }

    @Override
    public String getUserName() {
        return mUserName;
    }

    /**
     * Logs in as the owner of the central mode: online through the cloud's sign-in, offline with
     * the owner's local data.
     */
    @Override
    public void loginCentral(boolean online) {
        if (online) {
            requestAuth();
            return;
        }
        // Offline the owner's id becomes the user id, so loadData reads the owner's local data;
        // the login level is that of a guest.
        mGuestTemporary = false;
        mUserId = mCMData.CMOwner;
        mUserName = "";
        mUserLevel = UserLevel.INSTALLER;
        loginResult(true, LoginLevel.GUEST);
    }

    /**
     * A temporary guest keeps its data in memory only; the permanent guest keeps it on the
     * device under its own key.
     */
    @Override
    public void loginGuest(boolean temporary) {
        mGuestTemporary = temporary;
        // A temporary guest has an empty id: loadData reads nothing and saveData writes nothing.
        mUserId = temporary ? "" : GUEST_USER;
        mUserName = "";
        mUserLevel = UserLevel.INSTALLER;
        loginResult(true, LoginLevel.GUEST);
    }

    @Override
    public void logout() {
        // Saved while the user's data is still in memory.
        saveData(false);
        logoutNoSave();
    }

    @Override
    public void logoutNoSave() {
        // Central monitor, service and sound stop before the session data is reset.
        stopCentralMonitor();
        stopCentralService();
        stopSecondaryWarnSounds();
        endCloudSession();
        mLoginLevel = LoginLevel.NONE;
        mUserLevel = UserLevel.NONE;
        mUserId = "";
        mUserName = "";
        mGuestTemporary = false;
        // A fresh data handler drops the user's data from memory; the environment is applied to it
        // again.
        mDataHandler = new BackgroundDataHandler(this);
        applyEnvironment(mEnvironment);
        // Unchoosing the object clears the group and node too.
        chooseObject(false, 0);
        mFragmentStack.clear();
        showFragment(FragmentID.LOGIN, false);
    }

    /**
     * The user has confirmed the logout on the screen that asked.
     */
    @Override
    public void logoutWithPrompt() {
        logout();
    }

    @Override
    public void messeTestRunnerCancel() {
        stopNodeRun();
    }

    /**
     * Trade-fair mode: instead of disassociating, every node of the run is sent the interval
     * that is sent to all nodes before a test.
     */
    @Override
    public void messeTestStart() {
        startNodeRun(false);
    }

    /**
     * The emergency and recovery times are kept by the node itself; a new one is marked for the
     * cloud.
     */
    @Override
    public void newEmergency(int NID) {
        markForUpload(NID);
    }

    @Override
    public void newRecovery(int NID) {
        markForUpload(NID);
    }

    @Override
    public void notifyStatusUpdate() {
        // Posted, as it may come from another thread; only the central screen starts status
        // requests.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mCentralListener != null) {
                    mCentralListener.startStatusRequests();
                }
            }
        });
    }

    /**
     * Opens the system's settings of the app, where starting it automatically is allowed.
     */
    @Override
    public void requestAutostartPermission() {
        // Opens the app's details page in the system settings.
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + getPackageName()));
        startActivity(intent);
    }

    @Override
    public void requestUploadSkip() {
        mUploadController.requestSkip();
    }

    @Override
    public void setAutonomie(int NID, int hours, String networkKey) {
        // The center takes the hours before the node address.
        mCommunicationCenter.setAutonomie(hours, NID, networkKey);
    }

    @Override
    public void setLastConnect(long lastConnect) {
        mLastConnect = lastConnect;
    }

    @Override
    public void setLocale(String lang, boolean persist, boolean refresh) {
        // Applied at once; the language is kept in the user's settings when persist is set.
        mLanguage = lang;
        applyLocale(lang);
        if (persist) {
            mDataHandler.getSettings().SettingsLanguage = lang;
            // Before a login there is no user entry, so the language goes into the install's last
            // settings; after it, into the user's data.
            if (mLoginLevel == LoginLevel.NONE) {
                saveLastLanguage(lang);
            } else {
                saveData(false);
            }
        }
        if (refresh) {
            // The screen is rebuilt in the new language; the settings screen is told it was
            // rebuilt for a language change.
            showFragment(mCurrentFragment, mCurrentFragment == FragmentID.SETTINGS);
        }
    }

    /**
     * The legacy staging switch: staging, or production when switched off (see setEnvironment).
     */
    @Override
    public void setStaging(boolean b) {
        setEnvironment(b ? ENVIRONMENT_STAGING : ENVIRONMENT_PRODUCTION);
    }

    @Override
    public void stopCentralService() {
        // Stops the service only once, as the flag is cleared before the stop.
        if (mCentralServiceRunning) {
            mCentralServiceRunning = false;
            CentralMonitorService.stop(this);
        }
    }

    @Override
    public void uploadObjectFloor(int OID) {
        final int id = OID;
        uploadNowFromDataHandler(new Runnable() {
            @Override
            public void run() {
                mDataHandler.startObjectFloorUpload(id);
            }
        });
    }

    @Override
    public void uploadObjectPlan(int OID) {
        final int id = OID;
        uploadNowFromDataHandler(new Runnable() {
            @Override
            public void run() {
                mDataHandler.startObjectPlanUpload(id);
            }
        });
    }

    @Override
    public void uploadObjectSymbol(int OID) {
        final int id = OID;
        uploadNowFromDataHandler(new Runnable() {
            @Override
            public void run() {
                mDataHandler.startObjectSymbolUpload(id);
            }
        });
    }

    @Override
    public void uploadStatus(int NID) {
        // The status travels in the node's own record (from its errors); the node's newest
        // status entry tells whether there is one not yet uploaded.
        StatusLogEntry entry = mStatusLogEntries.get(NID);
        // No entry, or one already sent: nothing to do.
        if (entry == null || entry.SLEUploaded) {
            return;
        }
        markForUpload(NID);
        uploadNode(NID);
    }

    @Override
    public void uploadTerms(boolean marketing, boolean approval, int version) {
        // As the data handler's uploadTerms: the marketing (data) or usage (user) terms, approved
        // or revoked, at a version.
        final boolean termsMarketing = marketing;
        final boolean termsApproval = approval;
        final int termsVersion = version;
        uploadNowFromDataHandler(new Runnable() {
            @Override
            public void run() {
                mDataHandler.uploadTerms(termsMarketing, termsApproval, termsVersion);
            }
        });
    }

    /**
     * Shows a new instance of a screen with the arguments it reads. Every listener is cleared
     * first: the new screen registers its own when it is attached.
     */
    private void showFragment(FragmentID fid, boolean fromLocale) {
        Fragment fragment;
        // The arguments tell the new screen its state: whether to show the loading screen, and
        // which of object, group and node are chosen.
        Bundle args = new Bundle();
        switch (fid) {
            case OBJECTS:
                fragment = ObjectsFragment.newInstance();
                // OBJECTS and CENTRAL read whether a load was requested.
                args.putBoolean("object_fragment_state", mLoadingRequested);
                break;
            case CENTRAL:
                fragment = CentralFragment.newInstance();
                args.putBoolean("central_fragment_state", mLoadingRequested);
                break;
            case GROUPS:
                fragment = GroupsFragment.newInstance();
                break;
            case NODES:
                fragment = NodesFragment.newInstance();
                args.putBoolean("active_node", mNodeChosen);
                break;
            case PLAN:
                fragment = PlanFragment.newInstance();
                break;
            case STATUS:
                fragment = StatusFragment.newInstance();
                putChosen(args);
                args.putBoolean("use_temporary_status", mUseTemporaryStatus);
                // The temporary results are offered to one STATUS or TEST screen only.
                mUseTemporaryStatus = false;
                break;
            case TEST:
                fragment = TestFragment.newInstance();
                putChosen(args);
                args.putBoolean("use_temporary_status", mUseTemporaryStatus);
                mUseTemporaryStatus = false;
                break;
            case SETTINGS:
                fragment = SettingsFragment.newInstance();
                putChosen(args);
                // true only when setLocale rebuilt the settings screen.
                args.putBoolean("settings_fragment_state", fromLocale);
                break;
            default:
                fragment = LoginFragment.newInstance();
                break;
        }
        fragment.setArguments(args);
        // The load flag is used up by this call, whichever screen is shown.
        boolean loading = mLoadingRequested && (fid == FragmentID.OBJECTS || fid == FragmentID.CENTRAL);
        mLoadingRequested = false;
        // Cleared before the transaction, so the old screen's listeners hear nothing more.
        clearListeners();
        mCurrentFragment = fid;
        getFragmentManager().beginTransaction().replace(R.id.fragment_container, fragment).commit();
        if (loading) {
            // The loading screen reports to the listener that the new screen registers, so the
            // load starts once the transaction has run.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    loadData();
                }
            });
        }
    }

    private void putChosen(Bundle args) {
        args.putBoolean("active_object", mObjectChosen);
        args.putBoolean("active_group", mGroupChosen);
        args.putBoolean("active_node", mNodeChosen);
    }

    private void clearListeners() {
        mBackListener = null;
        mLoginListener = null;
        mLoadingListener = null;
        mCloudStatusListener = null;
        mImageListener = null;
        mNodeListener = null;
        mCentralListener = null;
        mTestTimeListener = null;
        mTestStatusListener = null;
        mLightListener = null;
        mScanListener = null;
        mDisassociationListener = null;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runnables left by an earlier instance run on this one's main thread, once; the list is
        // emptied.
        synchronized (sAfterRestart) {
            for (Runnable r : sAfterRestart) {
                mHandler.post(r);
            }
            sAfterRestart.clear();
        }
    }

    /**
     * Loads the user's data behind the loading screen: the local data first, then, for a cloud
     * login, the cloud's.
     */
    private void loadData() {
        // A new load clears an earlier cancel and the finished state of the last cloud load.
        mLoadingCanceled = false;
        mCloudLoadFinished = false;
        if (mLoadingListener != null) {
            mLoadingListener.updateLoadingMessage(getString(R.string.cloud_loading_local), true);
        }
        // A fresh handler drops what was in memory; the file is the source.
        mDataHandler = new BackgroundDataHandler(this);
        applyEnvironment(mEnvironment);
        // Nothing is loaded for an empty id (a temporary guest), who starts with empty data.
        if (!mUserId.isEmpty()) {
            mDataHandler.loadEverything(getSavedData(), mUserId);
        }
        // The language shown at the login stays the user's language.
        mDataHandler.getSettings().SettingsLanguage = mLanguage;
        if (isCloudLogin()) {
            // finishLoading follows the cloud load.
            loadCloudData();
        } else {
            finishLoading();
        }
    }

    private void finishLoading() {
        // After cancelLoading the loading screen is not told of an end.
        if (mLoadingCanceled) {
            return;
        }
        if (mLoadingListener != null) {
            mLoadingListener.finishedLoading();
        }
    }

    /**
     * Keeps the language of the login screen for the next start.
     */
    private void saveLastLanguage(String lang) {
        try {
            JSONObject main = new JSONObject(getSavedData().isEmpty() ? "{}" : getSavedData());
            // The last settings are kept whole; only their language changes.
            RPSettings settings = main.isNull(JSON_KEY_LAST_SETTINGS) ? new RPSettings()
                    : RPSettings.fromJson(main.getString(JSON_KEY_LAST_SETTINGS));
            settings.SettingsLanguage = lang;
            saveInstallEntry(JSON_KEY_LAST_SETTINGS, settings.toJson());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Each object is a mesh network of its own, with a random key.
     */
    private String createNetworkKey() {
        // 16 random bytes written as 32 lowercase hex digits; a negative byte formats as its
        // unsigned value, e.g. -1 as "ff".
        byte[] key = new byte[16];
        new SecureRandom().nextBytes(key);
        StringBuilder text = new StringBuilder();
        for (byte b : key) {
            text.append(String.format(Locale.US, "%02x", b));
        }
        return text.toString();
    }

    private void takePicture(int requestCode) {
        // The camera writes into a new private file through the FileProvider URI; onActivityResult
        // reads mCameraFile afterwards.
        mCameraFile = newImageFile();
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(this, "lordetro.rpbluetoothcontrol.fileprovider", mCameraFile));
        // The camera app may write to the URI only with this grant.
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        startActivityForResult(intent, requestCode);
    }

    private void pickPicture(int requestCode) {
        // Any image source; the chosen content is copied into private files in onActivityResult.
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        startActivityForResult(intent, requestCode);
    }

    private File newImageFile() {
        File folder = new File(getFilesDir(), IMAGE_FOLDER);
        folder.mkdirs();
        // Named by the current milliseconds in the image folder.
        return new File(folder, "img_" + System.currentTimeMillis() + ".jpg");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the picture requests 1 to 4, and only while a screen listens for them.
        if (requestCode < REQUEST_SYMBOL_CAMERA || requestCode > REQUEST_PLAN_FILE || mImageListener == null) {
            return;
        }
        String path = "";
        if (resultCode == RESULT_OK) {
            if (requestCode == REQUEST_SYMBOL_CAMERA || requestCode == REQUEST_PLAN_CAMERA) {
                // A cancelled camera, or one that wrote nothing, leaves the path empty.
                if (mCameraFile != null && mCameraFile.length() > 0) {
                    path = mCameraFile.getAbsolutePath();
                }
            } else if (data != null && data.getData() != null) {
                path = copyPicture(data.getData());
            }
        }
        // The screen always hears back; an empty path means no picture.
        mImageListener.setSymbol(path);
    }

    private String copyPicture(Uri uri) {
        File file = newImageFile();
        // openInputStream may give null, whose read throws the caught NullPointerException; the
        // result is then "".
        try (InputStream in = getContentResolver().openInputStream(uri);
             OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
        } catch (IOException | NullPointerException e) {
            e.printStackTrace();
            return "";
        }
        return file.getAbsolutePath();
    }

    private boolean checkStoragePermission(int requestCode) {
        // Write storage decides; read storage is asked along with it.
        if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            return true;
        }
        requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, requestCode);
        return false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the first permission's answer counts: write storage, or fine location.
        boolean granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
        if (!granted) {
            return;
        }
        // GPS starts once allowed; storage answers go to the screen that asked: the logbook, or
        // export and import with true for export.
        if (requestCode == REQUEST_PERMISSION_GPS) {
            startGPS();
        } else if (mImageListener != null) {
            if (requestCode == REQUEST_PERMISSION_LOGBOOK) {
                mImageListener.permissionGranted();
            } else if (requestCode == REQUEST_PERMISSION_EXPORT || requestCode == REQUEST_PERMISSION_IMPORT) {
                mImageListener.permissionGrantedAlternate(requestCode == REQUEST_PERMISSION_EXPORT);
            }
        }
    }

    private void startGPS() {
        // Without the permission it is requested; the granted answer calls this method again.
        if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_PERMISSION_GPS);
            return;
        }
        // Registered once; updates come at most every 10 s and after 10 m of movement.
        if (mGPSListener == null) {
            mGPSListener = new GPSListener(this);
            LocationManager manager = (LocationManager) getSystemService(LOCATION_SERVICE);
            manager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 10000, 10, mGPSListener);
        }
    }

    private void stopGPS() {
        if (mGPSListener != null) {
            ((LocationManager) getSystemService(LOCATION_SERVICE)).removeUpdates(mGPSListener);
            mGPSListener = null;
        }
    }

    /**
     * Builds the communication: the center that encodes and decodes the node messages, the queue
     * that sends them one at a time, and the bridge they go through.
     */
    private void startCommunication() {
        mCommunicationCenter = new CommunicationCenter(this);
        // Bridge events arrive through this listener.
        mBridge = new MeshBridgeStandIn(mHandler, new MeshBridgeStandIn.Listener() {
            @Override
            public void bridgeFound(String name, String address, int rssi) {
                bridgeFoundOnScan(name, address, rssi);
            }

            @Override
            public void bridgeConnected(boolean success) {
                // A failed connect also clears the flag and is reported to the scan screen.
                mBridgeConnected = success;
                if (success) {
                    setLastConnect(System.currentTimeMillis());
                }
                if (mScanListener != null) {
                    mScanListener.BridgeConnected(success);
                }
                // The loading screen hears of a new connection.
                if (mLoadingListener != null && success) {
                    mLoadingListener.networkFound();
                }
            }

            @Override
            public void bridgeDisconnected() {
                mBridgeConnected = false;
                // Networks must be heard again after a new connection; getActiveNetworkIDs is
                // empty until then.
                mHeardNetworks.clear();
                // Pending timeouts of the center are dropped, as no answer can come through a lost
                // bridge.
                mCommunicationCenter.clearTOs();
                if (mScanListener != null) {
                    mScanListener.BridgeDisconnected();
                }
                // With autoconnect on, one scan is tried after RECONNECT_DELAY (5 s), unless a
                // bridge came back or the Activity is gone.
                if (getAutoconnect()) {
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (!mBridgeConnected && !mDestroyed) {
                                startBridgeScan(true);
                            }
                        }
                    }, RECONNECT_DELAY);
                }
            }

            @Override
            public void messageReceived(byte[] message, int source, String networkKey) {
                // add is true only for a network not heard since the connect, so the loading
                // screen hears of each network once.
                if (mHeardNetworks.add(networkKey) && mLoadingListener != null) {
                    mLoadingListener.networkFound();
                }
                mCommunicationCenter.sortMessage(message, source, networkKey);
            }

            @Override
            public void deviceFound(UUID uuid, int rssi) {
                if (mScanListener != null) {
                    // The UUID's hashCode is handed to the screen with the device, the value
                    // associateDevice takes back.
                    mScanListener.scanAssociationDevice(uuid, uuid.hashCode(), rssi);
                }
            }

            @Override
            public void associationProgress(UUID uuid, int percent) {
                if (mScanListener != null) {
                    mScanListener.AssociationProgress(percent, getString(R.string.association_started));
                }
            }

            @Override
            public void associationFinished(UUID uuid, boolean success, int address) {
                associationDone(uuid, success, address);
            }
        });
        // The queue sends through this Activity's sendCommand and starts its thread at once.
        mCommunicationQueue = new CommunicationQueue(this, this);
        mCommunicationQueue.start();
    }

    private void stopCommunication() {
        // Each part is stopped only when it was built.
        if (mCommunicationQueue != null) {
            mCommunicationQueue.requestStop();
        }
        if (mCommunicationCenter != null) {
            mCommunicationCenter.clearTOs();
        }
        if (mBridge != null) {
            mBridge.disconnect();
        }
    }

    /**
     * Runs on the queue's thread: the bridge takes the bytes, or the queue sends them again once
     * the bridge is back.
     */
    @Override
    public void sendCommand(Command command) {
        // The command's sender is passed as the bridge's destination.
        if (mBridge.send(command.payload, command.sender, command.networkKey)) {
            mCommunicationQueue.acknowledgeTransmission();
        } else {
            mCommunicationQueue.cancelTransmission();
        }
    }

    /**
     * Runs BRIDGE_SCAN_TIME after the scan started, on the main thread.
     */
    private final Runnable mBridgeScanEnd = new Runnable() {
        @Override
        public void run() {
            stopBridgeScan();
            if (mBridgeScanConnect && !mBridgesFound.isEmpty()) {
                // The found bridges sort by ScanInfo's order and the first is connected.
                Collections.sort(mBridgesFound);
                BridgeConnect(mBridgesFound.get(0).address);
            }
        }
    }

    ;

    private void bridgeFoundOnScan(String name, String address, int rssi) {
        // Each address is listed once; repeats from the scan are ignored.
        for (ScanInfo info : mBridgesFound) {
            if (info.address.equals(address)) {
                return;
            }
        }
        // The last argument is the entry's position in the list, counted from 0.
        mBridgesFound.add(new ScanInfo(name, address, rssi, mBridgesFound.size()));
        if (mScanListener != null) {
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            // The screen gets a BluetoothDevice for the address, or null without an adapter, and
            // an empty scan record.
            BluetoothDevice device = adapter == null ? null : adapter.getRemoteDevice(address);
            mScanListener.scanBridgeDevice(device, rssi, new byte[0]);
        }
    }

    /**
     * Stores the wanted light state and marks it not yet confirmed, with its counter at 0. A group
     * address has no node and is skipped silently.
     */
    private void setWantedLight(int NID, boolean on) {
        try {
            Node node = mDataHandler.getNode(NID);
            node.NodeLight = on;
            node.NodeLightReceived = false;
            node.NodeLightCounter = 0;
        } catch (NodeNotFoundError e) {
            // a group address
        }
    }

    /**
     * Only clears the confirmation, for block and unblock, whose light state comes from the node.
     */
    private void setLightReceived(int NID) {
        try {
            mDataHandler.getNode(NID).NodeLightReceived = false;
        } catch (NodeNotFoundError e) {
            e.printStackTrace();
        }
    }

    /**
     * Tells the light screen a node's data changed; the second value is always 0 here.
     */
    private void dataUpdated(int NID) {
        if (mLightListener != null) {
            mLightListener.dataUpdated(NID, 0);
        }
    }

    /**
     * The node's record goes with the next upload.
     */
    private void markForUpload(int NID) {
        try {
            mDataHandler.getNode(NID).NodeUploaded = false;
        } catch (NodeNotFoundError e) {
            e.printStackTrace();
        }
    }

    /** Days before each month of a year (not a leap year), for the long test date. */
    private static final int[] DAYS_BEFORE_MONTH = {0, 31, 59, 90, 120, 151, 181, 212, 243, 273, 304, 334}

    ;

    /**
     * Node addresses count from 1; a new node takes the first one that no node has.
     */
    private int newNodeAddress() {
        // Example: nodes at 1, 2 and 4 give 3; no nodes give 1.
        int address = 1;
        while (hasDevice(address)) {
            address++;
        }
        return address;
    }

    private void associationDone(UUID uuid, boolean success, int address) {
        if (success) {
            // The node is created only on success, under the address the bridge reports, the
            // UUID's hash and its base32 address.
            Node node = new Node(address, uuid.hashCode(), getBase32Address(uuid));
            node.NodeNetworkKey = mAssociatingKey;
            node.NodeCreated = getTimestamp();
            node.NodeModified = node.NodeCreated;
            // toJson writes the backup, so a node saved before its first upload needs one.
            node.makeBackup();
            mDataHandler.addNode(node);
        }
        // Cleared either way, so the next association can start.
        mAssociatingUUID = null;
        if (mScanListener != null) {
            mScanListener.AssociationFinished(success, address);
        }
    }

    /**
     * The screen hears the step number before the request goes out; numbers above 8 all ask for
     * generic 9.
     */
    private void requestGeneric(int number, int NID, String networkKey) {
        if (mScanListener != null) {
            mScanListener.InitDataStep(number, NID);
        }
        switch (number) {
            case 1: mCommunicationCenter.reqGeneric1(NID, networkKey); break;
            case 2: mCommunicationCenter.reqGeneric2(NID, networkKey); break;
            case 3: mCommunicationCenter.reqGeneric3(NID, networkKey); break;
            case 4: mCommunicationCenter.reqGeneric4(NID, networkKey); break;
            case 5: mCommunicationCenter.reqGeneric5(NID, networkKey); break;
            case 6: mCommunicationCenter.reqGeneric6(NID, networkKey); break;
            case 7: mCommunicationCenter.reqGeneric7(NID, networkKey); break;
            case 8: mCommunicationCenter.reqGeneric8(NID, networkKey); break;
            default: mCommunicationCenter.reqGeneric9(NID, networkKey); break;
        }
    }

    /** A generic request was answered: the next one follows, after the ninth the data is in. */
    private void genericReceived(int number, int NID) {
        Integer step = mInitSteps.get(NID);
        // Answers for another step, or for a node without a running read, are ignored.
        if (step == null || step != number) {
            return;
        }
        if (number < 9) {
            mInitSteps.put(NID, number + 1);
            try {
                // The next request uses the network stored in the node.
                requestGeneric(number + 1, NID, mDataHandler.getNode(NID).NodeNetworkKey);
            } catch (NodeNotFoundError e) {
                // A node deleted meanwhile ends the read as failed.
                genericTimedOut(number + 1, NID);
            }
        } else {
            mInitSteps.remove(NID);
            // After generic 9 the read is done and the node is marked for upload.
            markForUpload(NID);
            if (mScanListener != null) {
                mScanListener.InitDataReceived(true, NID);
            }
        }
    }

    private void genericTimedOut(int number, int NID) {
        Integer step = mInitSteps.get(NID);
        // Only the awaited step ends the read; a late timeout of an earlier step does nothing.
        if (step != null && step == number) {
            mInitSteps.remove(NID);
            if (mScanListener != null) {
                mScanListener.InitDataReceived(false, NID);
            }
        }
    }

    /**
     * Big-endian unsigned value of length bytes from 'from'; bytes past the array's end are left
     * out. Example: 0x12 0x34 from 1 for 2 gives 0x1234 = 4660.
     */
    private static long unsigned(byte[] data, int from, int length) {
        long value = 0;
        for (int i = from; i < from + length && i < data.length; i++) {
            value = (value << 8) | (data[i] & 0xFF);
        }
        return value;
    }

    /**
     * ASCII text from byte 1 up to the first zero byte or the end. Example: {x, 'A', 'B', 0, 'C'}
     * gives "AB".
     */
    private static String text(byte[] data) {
        int end = 1;
        while (end < data.length && data[end] != 0) {
            end++;
        }
        return new String(data, 1, end - 1, StandardCharsets.US_ASCII);
    }

    /**
     * Interval code to seconds: 1 gives one day (86,400), 2 a week (604,800), any other 28 days
     * (2,419,200).
     */
    private static long shortInterval(int code) {
        return code == 1 ? DAY : code == 2 ? 7L * DAY : 28L * DAY;
    }

    /**
     * 1 gives 91 days (7,862,400 s), 2 gives 182 days (15,724,800 s), any other 364 days
     * (31,449,600 s).
     */
    private static long longInterval(int code) {
        return code == 1 ? 91L * DAY : code == 2 ? 182L * DAY : 364L * DAY;
    }

    /** Sends the next missing setting from the node's current step; false when none is left. */
    private boolean nextIntervalDateStep(int NID, String networkKey) {
        Node node;
        try {
            node = mDataHandler.getNode(NID);
        } catch (NodeNotFoundError e) {
            return false;
        }
        // The dates come from the node's object; a node in no object gets no dates.
        RPObject object = objectOfNode(NID);
        // Steps: 0 short interval, 1 short date, 2 long interval, 3 long date.
        int step = mIntervalDateSteps.get(NID);
        for (; step < 4; step++) {
            boolean isLong = step >= 2;
            // Steps of a test type the node does not run are skipped.
            if (isLong ? !node.NodeAutoLongEnabled : !node.NodeAutoShortEnabled) {
                continue;
            }
            if (step == 0 && !node.NodeShortIntervalSet) {
                // The step sent is stored, so its answer or timeout is matched in
                // intervalDateAnswered. Example: short interval set, short date missing: step 0 is
                // skipped and step 1 is sent.
                mIntervalDateSteps.put(NID, step);
                setTestParameters(false, shortInterval(node.NodeShortInterval), NID, networkKey);
                return true;
            } else if (step == 1 && !node.NodeShortDateSet && object != null) {
                mIntervalDateSteps.put(NID, step);
                setDate(object.ObjectID, NID, false, networkKey);
                return true;
            } else if (step == 2 && !node.NodeLongIntervalSet) {
                mIntervalDateSteps.put(NID, step);
                setTestParameters(true, longInterval(node.NodeLongInterval), NID, networkKey);
                return true;
            } else if (step == 3 && !node.NodeLongDateSet && object != null) {
                mIntervalDateSteps.put(NID, step);
                setDate(object.ObjectID, NID, true, networkKey);
                return true;
            }
        }
        return false;
    }

    /** The step of a node's interval and date setting was answered (or not). */
    private void intervalDateAnswered(int NID, int step, boolean success) {
        Integer current = mIntervalDateSteps.get(NID);
        // An answer for another step, or for a node not being set, is ignored.
        if (current == null || current != step) {
            return;
        }
        try {
            Node node = mDataHandler.getNode(NID);
            if (success) {
                if (step == 0) node.NodeShortIntervalSet = true;
                if (step == 1) node.NodeShortDateSet = true;
                if (step == 2) node.NodeLongIntervalSet = true;
                if (step == 3) node.NodeLongDateSet = true;
                // The node's record goes to the cloud with the new setting.
                node.NodeUploaded = false;
            }
            if (mScanListener != null) {
                // The screen counts steps from 1.
                mScanListener.InitDateIntStep(success, step + 1, NID);
            }
            if (success) {
                // The next step starts from the one after; nothing left, or a failure, ends the
                // setting below.
                mIntervalDateSteps.put(NID, step + 1);
                if (nextIntervalDateStep(NID, node.NodeNetworkKey)) {
                    return;
                }
            }
        } catch (NodeNotFoundError e) {
            e.printStackTrace();
        }
        // Ended: a success reports the whole setting done, a failure only its step (above).
        mIntervalDateSteps.remove(NID);
        if (success && mScanListener != null) {
            mScanListener.InitDateIntDone(true, NID);
        }
    }

    private RPObject objectOfNode(int NID) {
        // The first object whose nodes include the address; null when none.
        for (RPObject object : mDataHandler.getAllObjects()) {
            if (mDataHandler.getObjectNodeIDs(object.ObjectID).contains(NID)) {
                return object;
            }
        }
        return null;
    }

    /**
     * Without the bridge the request fails at once; the center would not answer at all. A failed
     * download that was kept for resuming is given up first, else the center refuses the new one
     * without a word.
     */
    private boolean startDownload() {
        if (mBridgeConnected) {
            if (mTestlogResumable) {
                // false with an empty key gives up the kept download.
                retryTestlogDownload(false, "");
            }
            return true;
        }
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                TestlogRequestFailed();
            }
        });
        return false;
    }

    private void mergeTestlog(TestLog tl, int NID) {
        try {
            Node node = mDataHandler.getNode(NID);
            // Each entry is added to the node's log; one the log refuses is recorded as a test log
            // error at its time, and the rest still go in.
            for (TestResult result : tl.TestLogData) {
                try {
                    node.NodeTestLog.addEntry(result);
                } catch (TestlogError e) {
                    handleTestlogError(NID, result.TestTime);
                }
            }
            node.NodeUploaded = false;
            // Saved after every merge.
            saveData(false);
        } catch (NodeNotFoundError e) {
            e.printStackTrace();
        }
    }

    private void startNodeRun(boolean disassociate) {
        // The nodes of the temporary network, or all nodes when none is set, in the data handler's
        // order.
        mNodeRun.clear();
        for (Node node : mDataHandler.getAllNodes()) {
            if (mTemporaryNetworkKey.isEmpty() || mTemporaryNetworkKey.equals(node.NodeNetworkKey)) {
                mNodeRun.add(node);
            }
        }
        mNodeRunDisassociates = disassociate;
        // The first node is sent at once; mNodeRunner posts itself for the rest.
        mHandler.post(mNodeRunner);
    }

    private void stopNodeRun() {
        // The pending step is removed and the list emptied; the screen hears the run failed.
        mHandler.removeCallbacks(mNodeRunner);
        mNodeRun.clear();
        if (mDisassociationListener != null) {
            mDisassociationListener.deviceDisassociated(false);
        }
    }

    private final Runnable mNodeRunner = new Runnable() {
        @Override
        public void run() {
            // All nodes sent: the run is reported as a success.
            if (mNodeRun.isEmpty()) {
                if (mDisassociationListener != null) {
                    mDisassociationListener.deviceDisassociated(true);
                }
                return;
            }
            // One node per step, taken from the front.
            Node node = mNodeRun.remove(0);
            // Sent without the center's node lookup: the screens delete the nodes of a run from the
            // data as soon as it starts.
            if (mNodeRunDisassociates) {
                mCommunicationCenter.sendReqExtra(2, 0, 0, node.NodeNetworkAddress, node.NodeNetworkKey);
            } else {
                mCommunicationCenter.sendTestParamsShort(3, node.NodeNetworkAddress, node.NodeNetworkKey);
            }
            if (mDisassociationListener != null) {
                mDisassociationListener.disassociatedNumber(node.NodeNetworkAddress);
            }
            // Next node after NODE_RUN_STEP (500 ms). Example: 10 nodes take about 5 s.
            mHandler.postDelayed(this, NODE_RUN_STEP);
        }
    }

    ;

    /**
     * Records whether a node has an error. A newly found one gets its NodeError; one that is gone
     * leaves its NodeErrors no longer current. The cloud hears of it by the node's status flags.
     */
    private void putNodeError(Node node, int code, boolean error, long time, boolean capacityTest) {
        // Whether the node had this error before the change.
        boolean known = node.NodeErrorsKnown.get(code);
        // The node updates its own error state and returns cloud events for it, which are queued.
        for (CloudEvent event : node.putError(code, error, time, this)) {
            mDataHandler.createEvent(event);
        }
        // Only a newly found error gets a NodeError; a still present one keeps its entry.
        if (error && !known) {
            // The new id is one above the highest in use, at least 1. Example: ids 1, 2 and 5 give
            // 6; no errors give 1.
            int id = 1;
            for (Integer used : mDataHandler.getErrors().keySet()) {
                id = Math.max(id, used + 1);
            }
            mDataHandler.getErrors().put(id, new NodeError(node.NodeNetworkAddress, code, id, time, capacityTest));
        } else if (!error) {
            for (NodeError e : mDataHandler.getErrors().values()) {
                if (e.nodeID == node.NodeNetworkAddress && e.errorCode == code) {
                    e.errorCurrent = false;
                }
            }
        }
        // Only a change of state sends the node's record again.
        if (error != known) {
            node.NodeUploaded = false;
        }
    }

    /**
     * Writes one entry of what belongs to the install, not to a user.
     */
    private void saveInstallEntry(String key, Object value) {
        // Read, changed and written whole; a parse error writes nothing.
        try {
            JSONObject main = new JSONObject(getSavedData().isEmpty() ? "{}" : getSavedData());
            main.put(key, value);
            setSavedData(main.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void stopCentralMonitor() {
        // Asked to stop and forgotten; a new monitor can be made at once.
        if (mCentralMonitor != null) {
            mCentralMonitor.requestStop();
            mCentralMonitor = null;
        }
    }

    private Intent centralServiceIntent(boolean warn, boolean error) {
        Intent intent = new Intent(this, CentralMonitorService.class);
        intent.putExtra(CentralMonitorService.INTENT_WARN_FLAG, warn);
        intent.putExtra(CentralMonitorService.INTENT_ERROR_FLAG, error);
        // The service shows no lights when central mode's object has no nodes; the texts are
        // passed in the app's language.
        intent.putExtra(CentralMonitorService.INTENT_NO_LIGHTS_FLAG, getObjectDeviceIDs(mCMData.CMObjectId).isEmpty());
        intent.putExtra(CentralMonitorService.INTENT_TEXT_RED, getString(R.string.central_status_red));
        intent.putExtra(CentralMonitorService.INTENT_TEXT_YELLOW, getString(R.string.central_status_yellow));
        intent.putExtra(CentralMonitorService.INTENT_TEXT_GREEN, getString(R.string.central_status_green));
        intent.putExtra(CentralMonitorService.INTENT_TEXT_GREY, getString(R.string.central_status_grey));
        intent.putExtra(CentralMonitorService.INTENT_TEXT_EXTRA, getString(R.string.app_name));
        return intent;
    }

    private static final String TAG_MAIN = "MainActivity";
    /** Environments of the legacy staging switch (see getStaging). */
    private static final int ENVIRONMENT_STAGING = 1;
    private static final int ENVIRONMENT_PRODUCTION = 2;
    /** Environment chosen on the options screen and not yet applied; -1 while none is chosen. */
    private int mTemporaryEnvironment = -1;
    /** Newest status log entry of each node (by address), for the status upload. */
    private final LinkedHashMap<Integer, StatusLogEntry> mStatusLogEntries = new LinkedHashMap<>();
    /**
     * Local ids of status log entries, counting from 1 for the life of the Activity.
     */
    private int mStatusEntryCounter = 1;
    /**
     * Entry types, message type and status texts of status log entries as the cloud reads them.
     */
    private static final String STATUS_ENTRY_STATUS = "Status";
    private static final String STATUS_ENTRY_LIGHT_ON = "LightOn";
    private static final String STATUS_ENTRY_LIGHT_OFF = "LightOff";
    private static final String STATUS_MESSAGE_ERROR = "Error";
    private static final String STATUS_OK = "Ok";
    private static final String STATUS_ERROR = "Error";
    /** Export files: their name ending and the keys of their JSON. */
    private static final String EXPORT_EXTENSION = ".json";
    private static final String EXPORT_KEY_OBJECTS = "export_Objects";
    private static final String EXPORT_KEY_OBJECT = "export_Object";
    private static final String EXPORT_KEY_GROUPS = "export_Groups";
    private static final String EXPORT_KEY_NODES = "export_Nodes";

    /**
     * Records the status that a check or test found on a node: a status log entry with one message
     * per current error (the node's newest, for the status upload), and the node's status time.
     * With on or off the entry records the light switched on or off.
     */
    private void recordNodeStatus(int NID, boolean on, boolean off) {
        try {
            Node node = mDataHandler.getNode(NID);
            StatusLogEntry entry = new StatusLogEntry();
            // on wins over off; neither gives a plain status entry.
            entry.SLEEntryType = on ? STATUS_ENTRY_LIGHT_ON : off ? STATUS_ENTRY_LIGHT_OFF : STATUS_ENTRY_STATUS;
            entry.SLETimeStamp = getUtcTimestamp();
            entry.SLECreated = getTimestamp();
            entry.SLEModified = entry.SLECreated;
            entry.SLENodeDId = node.NodeDatabaseID;
            entry.SLENodeNA = NID;
            // Each entry gets a new local id.
            entry.SLEId = mStatusEntryCounter++;
            // The messages carry the English error texts, whatever language the app shows.
            Configuration english = new Configuration(getResources().getConfiguration());
            english.setLocale(Locale.ENGLISH);
            // A context with English resources, used only for the texts.
            Context texts = createConfigurationContext(english);
            boolean error = false;
            for (NodeError e : getNodeErrors(NID, false)) {
                // Test log errors are left out of the status.
                if (e.errorCurrent && e.errorCode != NodeError.ERROR_TESTLOG) {
                    error = true;
                    StatusMessage message = new StatusMessage();
                    message.StatusMessageCode.MessageCodeId = Integer.toString(e.errorCode);
                    message.StatusMessageCode.MessageCodeActive = true;
                    message.StatusMessageType = STATUS_MESSAGE_ERROR;
                    message.StatusMessageEn = e.getDescriptor(texts);
                    message.StatusMessageCreated = entry.SLECreated;
                    message.StatusMessageModified = entry.SLECreated;
                    message.StatusMessageTimestamp = entry.SLETimeStamp;
                    entry.SLEMessages.add(message);
                }
            }
            entry.SLEStatus = error ? STATUS_ERROR : STATUS_OK;
            // Only the newest entry per node is kept; uploadStatus sends it.
            mStatusLogEntries.put(NID, entry);
            node.NodeLastStatus = getCurrentUnixTime();
            // The node's record carries the status; it goes with the next upload.
            node.NodeStatusNew = true;
            node.NodeUploaded = false;
        } catch (NodeNotFoundError e) {
            e.printStackTrace();
        }
    }

    /**
     * The folder of exported objects, which the logbook PDFs share.
     */
    private File getExportFolder() {
        // On shared storage, named by a string resource in the current language.
        return new File(Environment.getExternalStorageDirectory(), getString(R.string.export_folder));
    }

    /**
     * Adds one exported object as a new object: new local ids for it and its groups, fresh
     * planned cloud ids, and the exported network, names, address, intervals, dates and plans.
     * Its nodes join by address; a node already there stays as it is.
     */
    private void importObject(JSONObject entry) throws JSONException {
        RPObject exported = RPObject.fromJson(entry.getString(EXPORT_KEY_OBJECT));
        // createObject gives a new local id and a fresh network key, which the exported key
        // replaces, so the imported nodes stay on their network.
        RPObject object = createObject(exported.ObjectProjectName);
        object.ObjectUserLevel = RPObject.ProjectUserLevel.INSTALLER;
        object.ObjectNetworkKey = exported.ObjectNetworkKey;
        object.ObjectName = exported.ObjectName;
        object.ObjectAddress = exported.ObjectAddress;
        object.ObjectPostal = exported.ObjectPostal;
        object.ObjectCity = exported.ObjectCity;
        object.ObjectRegion = exported.ObjectRegion;
        object.ObjectCountry = exported.ObjectCountry;
        object.setLocation(exported.ObjectLongitude, exported.ObjectLatitude);
        // A symbol path is kept only when that file exists on this device.
        if (new File(exported.ObjectSymbolString).isFile()) {
            object.ObjectSymbolString = exported.ObjectSymbolString;
        }
        object.ObjectShortInterval = exported.ObjectShortInterval;
        object.ObjectLongInterval = exported.ObjectLongInterval;
        object.ObjectShortIntervalReduced = exported.ObjectShortIntervalReduced;
        object.ObjectLongIntervalReduced = exported.ObjectLongIntervalReduced;
        object.ObjectShortDateDays = exported.ObjectShortDateDays;
        object.ObjectShortDateHours = exported.ObjectShortDateHours;
        object.ObjectShortDateMinutes = exported.ObjectShortDateMinutes;
        object.ObjectLongDateMonths = exported.ObjectLongDateMonths;
        object.ObjectLongDateDays = exported.ObjectLongDateDays;
        object.ObjectLongDateHours = exported.ObjectLongDateHours;
        object.ObjectLongDateMinutes = exported.ObjectLongDateMinutes;
        for (ObjectPlan plan : exported.ObjectPlans.values()) {
            ObjectPlan copy = new ObjectPlan(plan.ObjectPlanID, plan.ObjectPlanName, plan.ObjectPlanGraphicString);
            copy.reshufflePlannedIDs();
            for (ObjectPlan.NodeCoordinates nc : plan.ObjectDeviceLocations.values()) {
                // Each node's place is copied with its cloud coordinates, keyed by node id.
                ObjectPlan.NodeCoordinates place = new ObjectPlan.NodeCoordinates(nc.mX, nc.mY, nc.mNodeId, nc.mNodeCloudID);
                place.mCloudX = nc.mCloudX;
                place.mCloudY = nc.mCloudY;
                place.mNCCloudBased = nc.mNCCloudBased;
                copy.ObjectDeviceLocations.put(place.mNodeId, place);
            }
            object.ObjectPlans.put(copy.ObjectPlanID, copy);
        }
        JSONArray groups = entry.getJSONArray(EXPORT_KEY_GROUPS);
        for (int i = 0; i < groups.length(); i++) {
            NodeGroup exportedGroup = NodeGroup.fromJson(groups.getString(i));
            // A new group with a new local id; its name is not checked against the object's other
            // names.
            NodeGroup group = createGroup(exportedGroup.GroupName);
            group.GroupSpecial = exportedGroup.GroupSpecial;
            group.GroupSpecialID = exportedGroup.GroupSpecialID;
            group.GroupPermanent = exportedGroup.GroupPermanent;
            group.GroupAddress = exportedGroup.GroupAddress;
            group.GroupNodes.addAll(exportedGroup.GroupNodes);
            // The backup is taken again after filling, as createGroup took it of the empty group.
            group.makeBackup();
            object.ObjectGroups.add(group.GroupID);
        }
        JSONArray nodes = entry.getJSONArray(EXPORT_KEY_NODES);
        for (int i = 0; i < nodes.length(); i++) {
            Node node = Node.fromJson(nodes.getString(i));
            // Nodes join by address: a node already there is kept and the exported one dropped; a
            // new one is marked for upload.
            if (!hasDevice(node.NodeNetworkAddress)) {
                node.NodeUploaded = false;
                mDataHandler.addNode(node);
                // Its errors are brought in line with its known error codes.
                recheckNodeErrors(node.NodeNetworkAddress);
            }
        }
        // The object's backup is taken after all changes.
        object.makeBackup();
    }

    /*
     * the cloud: the request executor, sign-in, the cloud load, uploads and commands
     */

    /** Requests of one upload pass at most, so that a reply which leaves its item pending cannot hold the pass. */
    private static final int UPLOADS_PER_PASS = 20;
    /** Upload passes that a hub connection may take to connect before it is started anew. */
    private static final int LONG_POLL_CONNECT_PASSES = 6;
    /** App time after which a failed cloud load is tried again by itself. */
    private static final long CLOUD_LOAD_RETRY_DELAY = 3000;
    /**
     * Connect timeout 10 s; read timeout 30 s for ordinary requests.
     */
    private static final int CLOUD_CONNECT_TIMEOUT = 10000;
    private static final int CLOUD_READ_TIMEOUT = 30000;
    /** Read timeout of requests with longTimeout (the PDF upload). */
    private static final int CLOUD_LONG_READ_TIMEOUT = 120000;
    /** Results of doCloudCheck, as LoginListener.CloudCheckResult takes them. */
    private static final int CLOUD_CHECK_OK = 0;
    private static final int CLOUD_CHECK_UPDATE = 1;
    private static final int CLOUD_CHECK_CLOUD_DOWN = 2;
    private static final int CLOUD_CHECK_NO_INTERNET = 3;
    /**
     * Cloud status values that postCloudStatus maps to the listener's methods; 0 and unknown
     * values give idle.
     */
    private static final int CLOUD_STATUS_IDLE = 0;
    private static final int CLOUD_STATUS_DOWNLOAD = 1;
    private static final int CLOUD_STATUS_DOWNLOAD_ERROR = 2;
    private static final int CLOUD_STATUS_UPLOAD = 3;
    private static final int CLOUD_STATUS_UPLOAD_ERROR = 4;
    private static final int CLOUD_STATUS_COMMAND = 5;
    private static final int CLOUD_STATUS_COMMAND_ERROR = 6;
    /** Payloads of the cloud commands that central mode carries out (compared ignoring case). */
    private static final String COMMAND_SHORT_TEST = "ShortTest";
    private static final String COMMAND_LONG_TEST = "LongTest";
    private static final String COMMAND_BLOCK = "Block";
    private static final String COMMAND_UNBLOCK = "Unblock";
    private static final String COMMAND_STATUS_REQUEST = "StatusRequest";
    /** Type names of the status flags, by error code (index 0 unused), as Node.putError sends them. */
    private static final String[] CLOUD_ERROR_TYPES = {"", "CommunicationFailure", "ElectronicFailure", "BatteryFailure",
            "IlluminantFailure", "TestlogFailure", "TestFailure", "TestStartFailure", "TestEndFailure", "TestTimeFailure",
            "BatteryChargingFailure"};

    /** Bearer token of the signed-in user; empty when nobody is signed in to the cloud. */
    private volatile String mCloudToken = "";
    /** Login level of the signed-in user's cloud role. */
    private volatile LoginLevel mCloudLoginLevel = LoginLevel.USER;
    /** Set when a user record was read, for the sign-in waiting on it. */
    private volatile boolean mCloudUserRead = false;
    /**
     * Upload thread; asked to run by runCloudLoad's end, to pause by endCloudSession and to stop
     * by stopCloudWork.
     */
    private UploadController mUploadController;
    /** Runs the cloud check, the sign-in, the cloud load and the requests that screens start, one after the other. */
    private ExecutorService mCloudExecutor;
    /** Held from building a request in the data handler's single request slot until its reply is handled. */
    private final Object mCloudSlotLock = new Object();
    /** True while a request of the data handler's slot waits for its reply. */
    private volatile boolean mCloudSlotBusy = false;
    /**
     * Set only at the end of a successful runCloudLoad on the main thread; cleared by each load,
     * logout and shutdown.
     */
    private volatile boolean mCloudLoadFinished = false;
    /** Counts the cloud loads; a load that is no longer the latest (or was cancelled) stops. */
    private volatile int mCloudLoadRun = 0;
    /** The user's projects from the cloud: project id, building id, name. */
    private final ArrayList<String[]> mCloudProjects = new ArrayList<>();
    /** The user's level in each of its projects, by project id (guarded by mCloudProjects). */
    private final HashMap<String, RPObject.ProjectUserLevel> mCloudProjectLevels = new HashMap<>();
    /** The project just downloaded, waiting for its building. */
    private RPObject mCloudLoadProject;
    /** Lights of the project just downloaded, whose status flags and tickets are read next. */
    private final ArrayList<Integer> mCloudLoadLights = new ArrayList<>();
    /** Permissions the cloud gives the user. */
    private final HashSet<String> mPermissions = new HashSet<>();
    /** Guards the lists of the app's own uploads below, which are retried until the cloud takes them. */
    private final Object mOwnUploadsLock = new Object();
    /**
     * Waiting own uploads: permissions to grant, permission uses, logging entries and command
     * finishes, each guarded by mOwnUploadsLock.
     */
    private final ArrayList<String> mPermissionsToUpload = new ArrayList<>();
    private final ArrayList<String> mPermissionUsesToUpload = new ArrayList<>();
    private final ArrayList<CloudLoggingEntry> mLoggingEntriesToUpload = new ArrayList<>();
    private final ArrayList<CloudCommand> mCommandsToFinish = new ArrayList<>();
    /** Commands handed over by the hub, by id. */
    private final HashMap<String, CloudCommand> mCloudCommands = new HashMap<>();
    /**
     * Guards the hub connection fields below.
     */
    private final Object mLongPollLock = new Object();
    /**
     * Long polling thread of the hub; null when none runs.
     */
    private LongPollingThread mLongPollThread;
    /**
     * Project the hub connection serves; checkCommand restarts it when this changes.
     */
    private String mLongPollProjectId = "";
    /**
     * Set by the hub when its connection drops; the next checkCommand starts a new one.
     */
    private volatile boolean mLongPollDisconnected = false;
    /**
     * Passes in a row without a hub connection.
     */
    private int mLongPollWaitingPasses = 0;

    /**
     * Creates the upload thread (paused until a cloud load has finished) and the cloud worker.
     */
    private void startCloudWork() {
        // One worker thread: its tasks run one after the other, in order of submission.
        mCloudExecutor = Executors.newSingleThreadExecutor(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread thread = new Thread(r, "cloud");
                // Daemon threads do not keep the process alive.
                thread.setDaemon(true);
                return thread;
            }
        });
        mUploadController = new UploadController(this);
        mUploadController.setDaemon(true);
        mUploadController.start();
    }

    private void stopCloudWork() {
        // A running load sees the new run number and stops.
        mCloudLoadRun++;
        mCloudLoadFinished = false;
        // A paused controller only ends once it runs again; with the load unfinished it does no work.
        mUploadController.requestStop();
        mUploadController.requestRun();
        stopLongPolling();
        // shutdownNow interrupts the worker and drops tasks not yet started.
        mCloudExecutor.shutdownNow();
    }

    /**
     * Ends the cloud session at a logout: uploads pause, the hub connection ends, the token and
     * what came with it are forgotten.
     */
    private void endCloudSession() {
        // Any cloud load running is cut off, and uploads wait for the next load.
        mCloudLoadRun++;
        mCloudLoadFinished = false;
        mUploadController.requestPause();
        stopLongPolling();
        // With an empty token isCloudLogin is false, so queued work sends nothing.
        mCloudToken = "";
        synchronized (mPermissions) {
            mPermissions.clear();
        }
        // Uploads of the old user are dropped, not carried to the next.
        synchronized (mOwnUploadsLock) {
            mPermissionsToUpload.clear();
            mPermissionUsesToUpload.clear();
            mLoggingEntriesToUpload.clear();
            mCommandsToFinish.clear();
        }
        synchronized (mCloudCommands) {
            mCloudCommands.clear();
        }
    }

    /** A user signed in to the cloud (not a guest). */
    private boolean isCloudLogin() {
        // A token alone is not enough: a guest login counts as offline.
        return !mCloudToken.isEmpty() && mLoginLevel != LoginLevel.NONE && mLoginLevel != LoginLevel.GUEST;
    }

    /** The REST base, ending in "/api/". */
    private String cloudUrl() {
        // Depends on the environment applied to the data handler.
        return mDataHandler.getCloudUrl();
    }

    private static boolean isCloudSuccess(int code) {
        // Any 2xx code.
        return code >= 200 && code < 300;
    }

    /**
     * Sends a cloud request on the calling thread (a worker, never the main thread) and fills the
     * request's own RestReply: Code, Status, and Response or, for an octet stream, bytes. The
     * bearer token is added. A request made for another user than the one logged in is not sent.
     * False when no answer came (Code stays 0).
     */
    private boolean executeCloudRequest(RestRequest rest) {
        // userId null means any user (the sign-in); a request queued for a user who has logged out
        // is dropped.
        if (rest.userId != null && !rest.userId.equals(mUserId)) {
            return false;
        }
        HttpUriRequest request = rest.request;
        RestReply reply = rest.reply;
        HttpURLConnection connection = null;
        try {
            // The Apache request only describes the call; HttpURLConnection sends it.
            connection = (HttpURLConnection) new URL(request.getURI().toString()).openConnection();
            connection.setConnectTimeout(CLOUD_CONNECT_TIMEOUT);
            connection.setReadTimeout(rest.longTimeout ? CLOUD_LONG_READ_TIMEOUT : CLOUD_READ_TIMEOUT);
            connection.setRequestMethod(request.getMethod());
            // Connection: close stops reuse of the connection.
            connection.setRequestProperty("Connection", "close");
            for (Header header : request.getAllHeaders()) {
                connection.setRequestProperty(header.getName(), header.getValue());
            }
            String token = getToken();
            // No token, no Authorization header (the sign-in).
            if (!token.isEmpty()) {
                connection.setRequestProperty("Authorization", "Bearer " + token);
            }
            HttpEntity entity = request instanceof HttpEntityEnclosingRequest ? ((HttpEntityEnclosingRequest) request).getEntity() : null;
            if (entity != null) {
                // The entity's own content type is used unless a header set one.
                if (connection.getRequestProperty("Content-Type") == null && entity.getContentType() != null) {
                    connection.setRequestProperty("Content-Type", entity.getContentType().getValue());
                }
                connection.setDoOutput(true);
                // A known length streams the body in fixed-length mode; an unknown one (-1) is
                // left to the connection.
                if (entity.getContentLength() >= 0) {
                    connection.setFixedLengthStreamingMode(entity.getContentLength());
                }
                try (OutputStream out = connection.getOutputStream()) {
                    entity.writeTo(out);
                }
            }
            // getResponseCode sends the request and waits for the answer.
            reply.Code = connection.getResponseCode();
            reply.Status = connection.getResponseMessage() == null ? "" : connection.getResponseMessage();
            // Codes 400 and up have their body on the error stream, which may be null.
            InputStream in = reply.Code >= 400 ? connection.getErrorStream() : connection.getInputStream();
            byte[] body = new byte[0];
            if (in != null) {
                try (InputStream stream = in) {
                    body = readAll(stream);
                }
            }
            // octetStream requests (pictures) keep the raw bytes; others are read as UTF-8 text.
            if (rest.octetStream) {
                reply.bytes = body;
            } else {
                reply.Response = new String(body, StandardCharsets.UTF_8);
            }
            // rrSuccess records whether the answer was 2xx.
            rest.response.rrSuccess = isCloudSuccess(reply.Code);
            return true;
        } catch (IOException | RuntimeException e) {
            reply.Code = 0;
            reply.Status = e.toString();
            rest.response.rrSuccess = false;
            return false;
        } finally {
            // The connection is closed in every case.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Reads to the end of the stream in 8 KB chunks.
     */
    private static byte[] readAll(InputStream in) throws IOException {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) >= 0) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    /**
     * Sends a request on the calling worker thread, then runs its reply handling (postExecute) on
     * the main thread, for non-2xx answers too; with no answer its postFailure runs, if it has one.
     * An exception in the handling is caught, so the worker keeps running. True on a 2xx answer.
     */
    private boolean sendCloudRequest(RestRequest rest) {
        boolean answered = executeCloudRequest(rest);
        // postExecute handles every answer, error codes included; postFailure only the missing
        // one.
        Runnable handling = answered ? rest.postExecute : rest.postFailure;
        if (handling != null) {
            // Waits for the handling, so the caller sees the reply's effects when this returns.
            runOnMainThreadAndWait(handling);
        }
        return answered && isCloudSuccess(rest.reply.Code);
    }

    /** Sends one of the app's own requests on the cloud worker. */
    private void sendOwnRequestLater(final RestRequest rest) {
        // Queued behind the worker's earlier tasks; the result is left to the request's handlers.
        mCloudExecutor.execute(new Runnable() {
            @Override
            public void run() {
                sendCloudRequest(rest);
            }
        });
    }

    /**
     * Runs a task on the main thread and waits for it; at once when called there. Exceptions of
     * the task are caught. False when the app went away first.
     */
    private boolean runOnMainThreadAndWait(final Runnable task) {
        // On the main thread the task runs at once; posting and waiting there would never end.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            try {
                task.run();
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
            return true;
        }
        // The latch is counted down in finally, so a task that throws does not leave the caller
        // waiting.
        final CountDownLatch done = new CountDownLatch(1);
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    task.run();
                } catch (RuntimeException e) {
                    e.printStackTrace();
                } finally {
                    done.countDown();
                }
            }
        });
        try {
            // Waits in 1 s slices; once the Activity is destroyed the caller gives up, as the
            // posted task may not run.
            while (!done.await(1, TimeUnit.SECONDS)) {
                if (mDestroyed) {
                    return false;
                }
            }
            return true;
        } catch (InterruptedException e) {
            // The interrupt flag is set again for the caller, e.g. when shutdownNow stopped the
            // worker.
            Thread.currentThread().interrupt();
            return false;
        }
    }

    /**
     * Starts one upload of the data handler at once, on the cloud worker: start picks the item from
     * the queues that checkForUploads fills, so nothing is sent for an item that needs no upload.
     */
    private void uploadNowFromDataHandler(final Runnable start) {
        // Only a cloud login uploads; otherwise changes stay local.
        if (!isCloudLogin()) {
            return;
        }
        mCloudExecutor.execute(new Runnable() {
            @Override
            public void run() {
                // Same slot lock as nextUpload: only one request of the data handler is in flight.
                synchronized (mCloudSlotLock) {
                    mCloudSlotBusy = true;
                    try {
                        final RestRequest[] built = new RestRequest[1];
                        runOnMainThreadAndWait(new Runnable() {
                            @Override
                            public void run() {
                                // The queues are filled first, then start picks the item; the
                                // request is new only when getRequestToDo changed.
                                mDataHandler.checkForUploads();
                                RestRequest before = mDataHandler.getRequestToDo();
                                start.run();
                                RestRequest after = mDataHandler.getRequestToDo();
                                built[0] = after != before ? after : null;
                            }
                        });
                        // Nothing built: no request and no status change.
                        if (built[0] != null) {
                            cloudStatusUpload();
                            if (sendCloudRequest(built[0])) {
                                cloudStatusIdle();
                            } else {
                                cloudStatusUploadError();
                            }
                        }
                    } finally {
                        mCloudSlotBusy = false;
                    }
                }
            }
        });
    }

    private void sendOwnUploadsLater() {
        // Runs sendOwnUploads on the cloud worker, after the tasks queued before.
        mCloudExecutor.execute(new Runnable() {
            @Override
            public void run() {
                sendOwnUploads();
            }
        });
    }

    /**
     * Sends the app's own uploads that wait: permissions, their uses, logging entries and command
     * finishes. Each is taken out of its list while it is sent; its reply handling puts it back
     * when the cloud did not take it, and one that got no answer goes back at once.
     */
    private void sendOwnUploads() {
        // Nothing goes without a cloud login; the lists stay for a later call.
        if (!isCloudLogin()) {
            return;
        }
        String permission;
        // Each item is taken off its list before sending, so other threads can add while it is
        // sent.
        while ((permission = takeFirst(mPermissionsToUpload)) != null) {
            // A failed grant goes back unless it is there already (putPermissionsResponse may have
            // put it back), but not after a logout emptied the token; the pass then stops, leaving
            // the rest for later.
            if (!sendCloudRequest(permissionRequest(permission, false)) && !mCloudToken.isEmpty()) {
                synchronized (mOwnUploadsLock) {
                    if (!mPermissionsToUpload.contains(permission)) {
                        mPermissionsToUpload.add(permission);
                    }
                }
                return;
            }
        }
        while ((permission = takeFirst(mPermissionUsesToUpload)) != null) {
            RestRequest use = permissionRequest(permission, true);
            // A use the cloud does not know (404) counts as done; updatePermissionUsageResponse
            // removes its permission.
            if (!sendCloudRequest(use) && use.reply.Code != 404) {
                // Only an unanswered use goes back here; one answered with an error was put back
                // by its reply handling.
                if (use.reply.Code == 0 && !mCloudToken.isEmpty()) {
                    synchronized (mOwnUploadsLock) {
                        mPermissionUsesToUpload.add(permission);
                    }
                }
                // The first failure ends the pass; later items wait.
                return;
            }
        }
        CloudLoggingEntry entry;
        while ((entry = takeFirst(mLoggingEntriesToUpload)) != null) {
            RestRequest post = loggingEntryRequest(entry);
            if (!sendCloudRequest(post)) {
                if (post.reply.Code == 0 && !mCloudToken.isEmpty()) {
                    synchronized (mOwnUploadsLock) {
                        mLoggingEntriesToUpload.add(entry);
                    }
                }
                return;
            }
        }
        CloudCommand command;
        while ((command = takeFirst(mCommandsToFinish)) != null) {
            final CloudCommand done = command;
            final RestReply reply = new RestReply();
            HttpPut put = new HttpPut(cloudUrl() + "command/" + command.CCId + "/finish?success=" + command.CCSuccess);
            // No failure handler: a missing answer is handled right below.
            if (!sendCloudRequest(new RestRequest(put, reply, new Runnable() {
                @Override
                public void run() {
                    finishCommandResponse(0, reply, done);
                }
            }, null, 0, mUserId))) {
                // Only an unanswered finish goes back here; finishCommandResponse puts back the
                // ones answered with an error.
                if (reply.Code == 0 && !mCloudToken.isEmpty()) {
                    synchronized (mOwnUploadsLock) {
                        mCommandsToFinish.add(done);
                    }
                }
                return;
            }
        }
    }

    /**
     * Takes the oldest item under the lock; null when the list is empty.
     */
    private <T> T takeFirst(ArrayList<T> list) {
        synchronized (mOwnUploadsLock) {
            return list.isEmpty() ? null : list.remove(0);
        }
    }

    /** PUT user/permissions/{p} (the user holds p), or with use PUT .../{p}/usage (p was used once). */
    private RestRequest permissionRequest(final String permission, final boolean use) {
        final RestReply reply = new RestReply();
        // The permission is URL-encoded into the path. Example: "a b" gives
        // user/permissions/a%20b/usage for a use.
        String path = "user/permissions/" + Uri.encode(permission) + (use ? "/usage" : "");
        return new RestRequest(new HttpPut(cloudUrl() + path), reply, new Runnable() {
            @Override
            public void run() {
                if (use) {
                    updatePermissionUsageResponse(0, reply, permission);
                } else {
                    putPermissionsResponse(0, reply, permission);
                }
            }
        }, null, 0, mUserId);
    }

    private RestRequest loggingEntryRequest(final CloudLoggingEntry entry) {
        final RestReply reply = new RestReply();
        HttpPost post = new HttpPost(cloudUrl() + "loggingentry");
        try {
            JSONObject body = new JSONObject();
            body.put("discriminator", entry.CLEDiscriminator);
            body.put("text", entry.CLEText);
            body.put("userId", entry.CLEUserDID);
            // A project id of the text "null" is sent as JSON null.
            body.put("projectId", "null".equals(entry.CLEProjectDID) ? JSONObject.NULL : entry.CLEProjectDID);
            body.put("id", entry.CLEDatabaseId);
            body.put("dateCreated", entry.CLECreated);
            body.put("dateModified", entry.CLEModified);
            // A new entry is sent as Added, a known one as Unchanged.
            body.put("state", entry.CLENew ? "Added" : "Unchanged");
            body.put("rowVersion", entry.CLERowVersion);
            post.setEntity(new StringEntity(body.toString(), ContentType.APPLICATION_JSON));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        post.setHeader("Accept", "application/json");
        return new RestRequest(post, reply, new Runnable() {
            @Override
            public void run() {
                postLoggingEntryResponse(0, reply, entry);
            }
        }, null, 0, mUserId);
    }

    private void postCloudStatus(final int status) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // Read once into a local; without a listening screen the status is dropped.
                CloudStatusListener listener = mCloudStatusListener;
                if (listener == null) {
                    return;
                }
                switch (status) {
                    case CLOUD_STATUS_DOWNLOAD:
                        listener.cloudStatusDownload();
                        break;
                    case CLOUD_STATUS_DOWNLOAD_ERROR:
                        listener.cloudStatusDownloadError();
                        break;
                    case CLOUD_STATUS_UPLOAD:
                        listener.cloudStatusUpload();
                        break;
                    case CLOUD_STATUS_UPLOAD_ERROR:
                        listener.cloudStatusUploadError();
                        break;
                    case CLOUD_STATUS_COMMAND:
                        listener.cloudStatusCommand();
                        break;
                    case CLOUD_STATUS_COMMAND_ERROR:
                        listener.cloudStatusCommandError();
                        break;
                    default:
                        listener.cloudStatusIdle();
                        break;
                }
            }
        });
    }

    private void postCloudCheckResult(final int result) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mLoginListener != null) {
                    mLoginListener.CloudCheckResult(result);
                }
            }
        });
    }

    @SuppressWarnings("deprecation")
    private int appVersionCode() {
        try {
            // 0 when the package cannot be found.
            return getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }

    /**
     * The sign-in stand-in: a token for the account, then the user record. Ends in loginResult on
     * the main thread. Runs on the cloud worker.
     */
    private void signIn(String account) {
        // Old token and user record flag are cleared, so nothing of an earlier sign-in counts.
        mCloudToken = "";
        mCloudUserRead = false;
        RestReply tokenReply = new RestReply();
        String api = cloudUrl();
        // The token endpoint sits beside the REST base: a base ending in ".../api/" gives
        // ".../auth/token".
        HttpPost post = new HttpPost(api.substring(0, api.length() - "api/".length()) + "auth/token");
        ArrayList<BasicNameValuePair> form = new ArrayList<>();
        form.add(new BasicNameValuePair("account", account));
        post.setEntity(new UrlEncodedFormEntity(form, StandardCharsets.UTF_8));
        // An empty account fails without a request; the token request has no user, so the user id
        // check does not apply.
        boolean success = !account.isEmpty() && sendCloudRequest(new RestRequest(post, tokenReply, null, null, 0, null));
        if (success) {
            try {
                // The token is stored from access_token, so the user request below carries it.
                mCloudToken = new JSONObject(tokenReply.Response).getString("access_token");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // Success needs a token, a 2xx user reply and a user record that getUserResponse took.
        success = success && !mCloudToken.isEmpty() && sendCloudRequest(userRequest(null)) && mCloudUserRead;
        final boolean signedIn = success;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // A failed sign-in drops any token, so isCloudLogin stays false.
                if (!signedIn) {
                    mCloudToken = "";
                }
                loginResult(signedIn, signedIn ? mCloudLoginLevel : LoginLevel.NONE);
            }
        });
    }

    /** GET user: the user record. user is the user the request is made for (null at the sign-in). */
    private RestRequest userRequest(String user) {
        final RestReply reply = new RestReply();
        return new RestRequest(new HttpGet(cloudUrl() + "user"), reply, new Runnable() {
            @Override
            public void run() {
                getUserResponse(8, reply);
            }
        }, null, 8, user);
    }

    /**
     * The download after a login (on the cloud worker): the user, the terms, the list of the
     * user's projects, then each project with its groups and lights, floor plans and coordinates,
     * its building, the lights' status flags and tickets, and at last the pictures. The loading
     * screen hears of each project; an error goes to errorLoading, and the end to finishedLoading.
     */
    private void runCloudLoad(final int run) {
        // The user record is read again for the logged-in user's id; a user change since then
        // drops the request.
        mCloudUserRead = false;
        // Each step runs only while the run is the latest and not cancelled; the first failure
        // skips all later steps.
        boolean loaded = cloudLoadStep(run, userRequest(mUserId)) && mCloudUserRead;
        final RestReply termsReply = new RestReply();
        loaded = loaded && cloudLoadStep(run, new RestRequest(new HttpGet(cloudUrl() + "user/terms"), termsReply, new Runnable() {
            @Override
            public void run() {
                getTermsResponse(8, termsReply, true);
            }
        }, null, 8, mUserId));
        final RestReply projectsReply = new RestReply();
        loaded = loaded && cloudLoadStep(run, new RestRequest(new HttpGet(cloudUrl() + "user/projects"), projectsReply, new Runnable() {
            @Override
            public void run() {
                getProjectsResponse(8, projectsReply);
            }
        }, null, 8, mUserId));
        // A copy of the list that getProjectsResponse filled, read under its lock.
        ArrayList<String[]> projects;
        synchronized (mCloudProjects) {
            projects = new ArrayList<>(mCloudProjects);
        }
        for (int i = 0; loaded && i < projects.size(); i++) {
            loaded = loadCloudProject(run, i, projects.get(i));
        }
        // Pictures only for a complete load that is still the latest; a picture that fails does
        // not fail the load.
        if (loaded && run == mCloudLoadRun) {
            loadCloudImages();
        }
        final boolean success = loaded;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // A replaced or cancelled load reports nothing.
                if (run != mCloudLoadRun || mLoadingCanceled) {
                    return;
                }
                if (success) {
                    // Only now may uploads run, after the cloud's data has been taken in.
                    mCloudLoadFinished = true;
                    cloudStatusIdle();
                    finishLoading();
                    mUploadController.requestRun();
                } else {
                    cloudStatusDownloadError();
                    // errorLoading true asks for an automatic retry after CLOUD_LOAD_RETRY_DELAY
                    // (3 s), dropped if another load or a cancel came meanwhile.
                    if (mLoadingListener != null && mLoadingListener.errorLoading()) {
                        mHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (run == mCloudLoadRun && !mLoadingCanceled) {
                                    loadCloudData();
                                }
                            }
                        }, CLOUD_LOAD_RETRY_DELAY);
                    }
                    // Otherwise the loading screen's retry calls loadCloudData.
                }
            }
        });
    }

    /** One request of a cloud load; false when the load was cancelled or replaced, or the request failed. */
    private boolean cloudLoadStep(int run, RestRequest request) {
        return run == mCloudLoadRun && !mLoadingCanceled && sendCloudRequest(request);
    }

    private boolean loadCloudProject(int run, final int index, final String[] project) {
        // project holds {project id, building id, name}; the loading screen shows the name.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mLoadingListener != null) {
                    mLoadingListener.updateLoadingMessage(project[2], false);
                }
            }
        });
        final RestReply projectReply = new RestReply();
        // GET Project/{id}; getProjectResponse sets mCloudLoadProject and mCloudLoadLights on the
        // main thread before the building is asked.
        if (!cloudLoadStep(run, new RestRequest(new HttpGet(cloudUrl() + "Project/" + project[0]), projectReply, new Runnable() {
            @Override
            public void run() {
                getProjectResponse(8, projectReply, index);
            }
        }, null, 9, mUserId))) {
            return false;
        }
        final RestReply buildingReply = new RestReply();
        // GET Building/{building id}, taken into the project that the previous step decoded.
        if (!cloudLoadStep(run, new RestRequest(new HttpGet(cloudUrl() + "Building/" + project[1]), buildingReply, new Runnable() {
            @Override
            public void run() {
                getBuildingResponse(8, buildingReply, 0, mCloudLoadProject);
            }
        }, null, 8, mUserId))) {
            return false;
        }
        final ArrayList<Integer> lights = new ArrayList<>();
        final ArrayList<String> lightIds = new ArrayList<>();
        // The lights' addresses and cloud ids are read on the main thread, where the data handler
        // is used.
        runOnMainThreadAndWait(new Runnable() {
            @Override
            public void run() {
                for (Node node : mDataHandler.getNodes(mCloudLoadLights)) {
                    lights.add(node.NodeNetworkAddress);
                    lightIds.add(node.NodeDatabaseID);
                }
            }
        });
        for (int i = 0; i < lights.size(); i++) {
            final int light = lights.get(i);
            final RestReply flagsReply = new RestReply();
            final RestReply ticketsReply = new RestReply();
            String node = cloudUrl() + "node/" + lightIds.get(i);
            // For each light its status flags, then its tickets; either failing stops the project
            // and the load.
            if (!cloudLoadStep(run, new RestRequest(new HttpGet(node + "/statusflags"), flagsReply, new Runnable() {
                @Override
                public void run() {
                    getStatusFlagsResponse(8, flagsReply, light);
                }
            }, null, 8, mUserId)) || !cloudLoadStep(run, new RestRequest(new HttpGet(node + "/tickets"), ticketsReply, new Runnable() {
                @Override
                public void run() {
                    getTicketsResponse(8, ticketsReply, light);
                }
            }, null, 8, mUserId))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Downloads the objects' symbols and plan pictures that the cloud has and the device has not.
     * A picture that does not come is left out; the load goes on.
     */
    private void loadCloudImages() {
        final ArrayList<String[]> images = new ArrayList<>();
        // Listed on the main thread: symbols and plan pictures with a cloud name whose local file
        // is missing.
        runOnMainThreadAndWait(new Runnable() {
            @Override
            public void run() {
                for (RPObject object : mDataHandler.getAllObjects()) {
                    if (!object.ObjectSymbolCloudName.isEmpty() && !new File(object.ObjectSymbolString).isFile()) {
                        // Each entry: object id, plan id ("" for a symbol) and cloud name.
                        images.add(new String[] {Integer.toString(object.ObjectID), "", object.ObjectSymbolCloudName});
                    }
                    for (ObjectPlan plan : object.ObjectPlans.values()) {
                        if (!plan.ObjectPlanCloudName.isEmpty() && !new File(plan.ObjectPlanGraphicString).isFile()) {
                            images.add(new String[] {Integer.toString(object.ObjectID), Integer.toString(plan.ObjectPlanID), plan.ObjectPlanCloudName});
                        }
                    }
                }
            }
        });
        for (String[] image : images) {
            final int objectId = Integer.parseInt(image[0]);
            final String plan = image[1];
            final RestReply reply = new RestReply();
            // GET Blob/{name}, the name URL-encoded, read as raw bytes.
            RestRequest request = new RestRequest(new HttpGet(cloudUrl() + "Blob/" + Uri.encode(image[2])), reply, new Runnable() {
                @Override
                public void run() {
                    if (plan.isEmpty()) {
                        getSymbolResponse(8, reply, objectId);
                    } else {
                        getPlanResponse(8, reply, Integer.parseInt(plan), objectId);
                    }
                }
            }, null, 8, mUserId);
            request.octetStream = true;
            // The result is not checked: a missing picture stays missing.
            sendCloudRequest(request);
        }
        // The screen hears the end once every picture was tried.
        runOnMainThreadAndWait(new Runnable() {
            @Override
            public void run() {
                if (mCloudStatusListener != null) {
                    mCloudStatusListener.cloudStatusImagesFinished();
                }
            }
        });
    }

    /** Keeps a downloaded picture in the app's files under its cloud name; null when it can't be written. */
    private File writeCloudImage(String cloudName, byte[] data) {
        File folder = new File(getFilesDir(), IMAGE_FOLDER);
        folder.mkdirs();
        // Only the last part of the cloud name is used, after "cloud_"; an existing file of that
        // name is overwritten. Example: "plans/hall.png" gives cloud_hall.png.
        File file = new File(folder, "cloud_" + new File(cloudName).getName());
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(data);
            return file;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Exact upper-case names only; any other text gives NONE.
     */
    private static RPObject.ProjectUserLevel projectUserLevel(String level) {
        switch (level) {
            case "JANITOR":
                return RPObject.ProjectUserLevel.JANITOR;
            case "INSTALLER":
                return RPObject.ProjectUserLevel.INSTALLER;
            case "MANUFACTURER":
                return RPObject.ProjectUserLevel.MANUFACTURER;
            default:
                return RPObject.ProjectUserLevel.NONE;
        }
    }

    /**
     * The error code of a cloud status flag or ticket: by its type name, else by its title (the
     * error's descriptor text). 0 when neither is known.
     */
    private int cloudErrorCode(String type, String title) {
        // Type names give their index in CLOUD_ERROR_TYPES. Example: "BatteryFailure" gives 3.
        for (int code = 1; code < CLOUD_ERROR_TYPES.length; code++) {
            if (CLOUD_ERROR_TYPES[code].equals(type)) {
                return code;
            }
        }
        // Titles are matched with the error descriptors in the app's current language, codes 1 to
        // 10.
        int[] descriptors = {0, R.string.error_descriptor_1, R.string.error_descriptor_2, R.string.error_descriptor_3,
                R.string.error_descriptor_4, R.string.error_descriptor_5, R.string.error_descriptor_6, R.string.error_descriptor_7,
                R.string.error_descriptor_8, R.string.error_descriptor_9, R.string.error_descriptor_10};
        for (int code = 1; code < descriptors.length; code++) {
            if (getString(descriptors[code]).equals(title)) {
                return code;
            }
        }
        return 0;
    }

    /**
     * The project whose commands the hub hands over: central mode's project when it runs online
     * for this user, else the project of the object chosen on the screens.
     */
    private String commandProjectId() {
        // Central mode's project wins while central mode runs online for this user with a cloud
        // project; "" when there is neither.
        if (isCentralActive() && mCMData.CMOnline && !mCMData.CMProjectCloudId.isEmpty()) {
            return mCMData.CMProjectCloudId;
        }
        RPObject object = getActiveObject();
        return object == null ? "" : object.ObjectProjectID;
    }

    private void stopLongPolling() {
        // The project is forgotten too, so the next checkCommand starts a fresh connection.
        synchronized (mLongPollLock) {
            if (mLongPollThread != null) {
                mLongPollThread.requestStop();
                mLongPollThread = null;
            }
            mLongPollProjectId = "";
        }
    }

    /** A command from the hub: a new one is leased; one already known is left alone. */
    private void takeCloudCommand(JSONObject json) {
        CloudCommand command = new CloudCommand();
        readCloudCommand(command, json);
        // A command without id is dropped.
        if (command.CCId.isEmpty()) {
            return;
        }
        synchronized (mCloudCommands) {
            // Known ids are ignored, so a command the hub hands over twice is leased once.
            if (mCloudCommands.containsKey(command.CCId)) {
                return;
            }
            mCloudCommands.put(command.CCId, command);
        }
        command.CCDelivered = true;
        leaseCommand(command);
    }

    /** Takes a command's fields from its cloud JSON. */
    private void readCloudCommand(CloudCommand command, JSONObject json) {
        // Missing fields keep the command's current values.
        command.CCId = json.optString("id", command.CCId);
        command.CCRowVersion = json.optString("rowVersion", command.CCRowVersion);
        command.CCPayload = json.optString("payload", command.CCPayload);
        command.CCExpiryDate = json.optString("expiryDate", command.CCExpiryDate);
        command.CCLockedUntil = json.optString("lockedUntil", command.CCLockedUntil);
        command.CCProjectId = json.optString("projectId", command.CCProjectId);
        command.CCCommandState = json.optString("commandState", command.CCCommandState);
        command.CCUser = json.optString("user", command.CCUser);
    }

    /** An upload's reply that the cloud stored it (200 or 201), the data handler's rule. */
    private static boolean isCloudStored(int code) {
        // Stricter than isCloudSuccess: 204 and other 2xx codes do not count as stored.
        return code == 200 || code == 201;
    }

    /** A delete's reply that the cloud has the item no more (204, or 404: gone already). */
    private static boolean isCloudDeleted(int code) {
        // Also used for the delete of coordinates, plans, projects and groups.
        return code == 204 || code == 404;
    }

    /** The item a stored upload's reply holds; null when the upload failed. */
    private static JSONObject cloudItem(RestReply rxReply) {
        if (!isCloudStored(rxReply.Code)) {
            return null;
        }
        try {
            return new JSONObject(rxReply.Response);
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    /** The item with the cloud id in a list reply; null when it has none. */
    private static JSONObject findCloudItem(RestReply rxReply, String id) {
        // A list reply is searched for the item whose "id" matches; an empty id never matches.
        if (!isCloudSuccess(rxReply.Code) || id.isEmpty()) {
            return null;
        }
        try {
            JSONArray items = new JSONArray(rxReply.Response);
            for (int i = 0; i < items.length(); i++) {
                if (id.equals(items.getJSONObject(i).optString("id", ""))) {
                    return items.getJSONObject(i);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /** The file of a Blob upload's reply ({fileName, fileUrl}); null when the upload failed. */
    private static JSONObject cloudBlobFile(RestReply rxReply) {
        if (!isCloudStored(rxReply.Code)) {
            return null;
        }
        try {
            // The Blob reply is an array; its first element describes the stored file.
            return new JSONArray(rxReply.Response).getJSONObject(0);
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    /** A floor plan by its object's and its own id; null when either is unknown. */
    private ObjectPlan findObjectPlan(int objectID, int planID) {
        RPObject object = mDataHandler.getObject(objectID);
        return object == null ? null : object.ObjectPlans.get(planID);
    }

    /**
     * Takes the floor plan of a cloud reply into the object's plan: its cloud id, row version and
     * coordinates. False when the reply holds no plan.
     */
    private boolean takeCloudFloorPlan(int objectID, int planID, RestReply rxReply) {
        ObjectPlan plan = findObjectPlan(objectID, planID);
        // Neither an unknown plan nor a non-2xx reply is decoded.
        ObjectPlan cloudPlan = plan == null || !isCloudSuccess(rxReply.Code) ? null
                : mDataHandler.decodeFloorPlan(rxReply.Response);
        if (cloudPlan == null) {
            return false;
        }
        plan.ObjectPlanCloudID = cloudPlan.ObjectPlanCloudID;
        plan.ObjectPlanRowVersion = cloudPlan.ObjectPlanRowVersion;
        plan.syncCoordinates(cloudPlan);
        return true;
    }

    /**
     * As the data handler's getFloorPlans: each plan of a list reply updates the objects' plan with
     * its cloud id (row version and coordinates); plans the objects lack are not added.
     */
    private void syncCloudFloorPlans(RestReply rxReply, ArrayList<RPObject> objects) {
        if (!isCloudSuccess(rxReply.Code)) {
            return;
        }
        try {
            JSONArray plans = new JSONArray(rxReply.Response);
            for (int i = 0; i < plans.length(); i++) {
                // Plans are matched by cloud id across the given objects; an undecodable plan
                // matches none.
                ObjectPlan cloudPlan = mDataHandler.decodeFloorPlan(plans.getJSONObject(i).toString());
                for (RPObject object : objects) {
                    for (ObjectPlan plan : object.ObjectPlans.values()) {
                        if (cloudPlan != null && plan.ObjectPlanCloudID.equals(cloudPlan.ObjectPlanCloudID)) {
                            plan.ObjectPlanRowVersion = cloudPlan.ObjectPlanRowVersion;
                            plan.syncCoordinates(cloudPlan);
                        }
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /** As the data handler's postLight and putLight: the light the cloud stored, synced into the node. */
    private void takeCloudLight(int NID, RestReply rxReply) {
        // Only a stored reply with a decodable light is synced.
        Node cloudNode = isCloudStored(rxReply.Code) ? mDataHandler.decodeLight(rxReply.Response) : null;
        if (cloudNode == null) {
            return;
        }
        try {
            Node node = mDataHandler.getNode(NID);
            // Set on the cloud copy before syncNode merges it into the local node.
            cloudNode.NodeUploaded = true;
            cloudNode.NodeNew = false;
            if (cloudNode.NodeGroupNodesID.isEmpty()) {
                // No parent in the cloud: the removal is done.
                node.NodeToRemove = false;
            }
            node.NodeUpdated = false;
            node.syncNode(cloudNode);
        } catch (NodeNotFoundError e) {
            e.printStackTrace();
        }
    }

    /** The row versions of a group's cloud record ("Node" with its lights as children), as putGroup takes them. */
    private void takeGroupRowVersions(NodeGroup group, String response) {
        try {
            JSONObject cloudGroup = new JSONObject(response);
            // The reply must be the group's own "Node" record, by type and id; any other reply
            // changes nothing.
            if (!"Node".equals(cloudGroup.optString("type", "")) || !group.GroupNodesID.equals(cloudGroup.optString("id", ""))) {
                return;
            }
            group.GroupRowVersion = cloudGroup.getString("rowVersion");
            JSONArray children = cloudGroup.getJSONArray("children");
            // Each child's row version goes to the group's light with the same cloud id.
            for (int i = 0; i < children.length(); i++) {
                JSONObject child = children.getJSONObject(i);
                for (Node node : mDataHandler.getNodes(group.GroupNodes)) {
                    if (node.NodeDatabaseID.equals(child.optString("id", ""))) {
                        node.NodeRowVersion = child.getString("rowVersion");
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /** The object's groups, also those waiting for their delete, take its cloud project and building ids. */
    private void passCloudIdsToGroups(RPObject object) {
        // Groups waiting for their delete take the ids too; empty ids on the object leave the
        // groups' ids as they are.
        ArrayList<Integer> ids = new ArrayList<>(object.ObjectGroups);
        ids.addAll(object.ObjectGroupsToDelete);
        for (int id : ids) {
            NodeGroup group = mDataHandler.getGroup(id);
            if (group == null) {
                continue;
            }
            if (!object.ObjectProjectID.isEmpty()) {
                group.GroupProjectID = object.ObjectProjectID;
            }
            if (!object.ObjectBuildingID.isEmpty()) {
                group.GroupBuildingID = object.ObjectBuildingID;
            }
        }
    }

    /** Marks an object's project and/or building for the next upload pass. */
    private void markObjectForUpload(int objectID, boolean project, boolean building) {
        RPObject object = mDataHandler.getObject(objectID);
        if (object == null) {
            return;
        }
        if (project) {
            object.ObjectProjectUploaded = false;
        }
        if (building) {
            object.ObjectBuildingUploaded = false;
        }
    }

    /** A ticket's cloud record: row version, dates, and uploaded while the cloud has its severity. */
    private static void readCloudTicket(CloudTicket ticket, JSONObject item) {
        ticket.CTRowVersion = item.optString("rowVersion", ticket.CTRowVersion);
        ticket.CTCreated = item.optString("dateCreated", ticket.CTCreated);
        ticket.CTModified = item.optString("dateModified", ticket.CTModified);
        // Uploaded only when the cloud's severity equals the local one; a mismatch leaves the
        // ticket marked for upload.
        ticket.CTUploaded = ticket.getSeverityString().equals(item.optString("severity", ""));
    }

    /** A status flag's cloud record: row version, and uploaded while the cloud has its active state. */
    private static void readCloudStatusFlag(StatusFlag flag, JSONObject item) {
        flag.SFRowVersion = item.optString("rowVersion", flag.SFRowVersion);
        // A missing isActive defaults to the opposite of the local state, so it counts as not
        // uploaded. Example: local true with the field missing gives false == true, false.
        flag.SFUploaded = item.optBoolean("isActive", !flag.SFActive) == flag.SFActive;
    }

    /*
     * CloudListener methods: the replies of the app's own cloud requests and the hub's commands.
     * The data handler's requests handle their replies themselves; the replies to the same
     * requests here take the same course through its finish methods and decoders.
     */

    @Override
    public void getSymbolResponse(int state, RestReply rxReply, int svgObjectID) {
        RPObject object = mDataHandler.getObject(svgObjectID);
        // Needs a known object, a 2xx reply and the bytes of an octet-stream request.
        if (object == null || !isCloudSuccess(rxReply.Code) || rxReply.bytes == null) {
            return;
        }
        File file = writeCloudImage(object.ObjectSymbolCloudName, rxReply.bytes);
        if (file != null) {
            object.ObjectSymbolString = file.getAbsolutePath();
            object.ObjectSymbolLoaded = true;
            if (mCloudStatusListener != null) {
                mCloudStatusListener.cloudStatusImageLoaded();
            }
        }
    }

    @Override
    public void postSymbolResponse(int state, RestReply rxReply, int svgObjectID) {
        RPObject object = mDataHandler.getObject(svgObjectID);
        // The Blob reply's file name and URL are kept as the symbol's cloud name.
        JSONObject file = cloudBlobFile(rxReply);
        if (object != null && file != null) {
            object.ObjectSymbolCloudName = file.optString("fileName", "");
            object.ObjectSymbolCloudUrl = file.optString("fileUrl", "");
            // The building record carries the symbol's name.
            object.ObjectBuildingUploaded = false;
        }
    }

    @Override
    public void postBuildingResponse(int state, RestReply rxReply, int buildingID) {
        RPObject object = mDataHandler.getObject(buildingID);
        // The decoded building's id and row version are taken, and the object's groups get the ids
        // too.
        RPObject cloudBuilding = object == null || !isCloudStored(rxReply.Code) ? null
                : mDataHandler.decodeObjectBuildingOnly(rxReply.Response);
        if (cloudBuilding != null) {
            object.ObjectBuildingID = cloudBuilding.ObjectBuildingID;
            object.ObjectBuildingRowVersion = cloudBuilding.ObjectBuildingRowVersion;
            passCloudIdsToGroups(object);
        }
        // The data handler ends the upload either way, stored or not.
        mDataHandler.finishObjectBuildingUpload(buildingID, isCloudStored(rxReply.Code), false);
    }

    @Override
    public void getPlanResponse(int state, RestReply rxReply, int planObjectID, int floorObjectID) {
        RPObject object = mDataHandler.getObject(floorObjectID);
        ObjectPlan plan = object == null ? null : object.ObjectPlans.get(planObjectID);
        if (plan == null || !isCloudSuccess(rxReply.Code) || rxReply.bytes == null) {
            return;
        }
        File file = writeCloudImage(plan.ObjectPlanCloudName, rxReply.bytes);
        if (file != null) {
            plan.ObjectPlanGraphicString = file.getAbsolutePath();
            // The kept graphic is cleared, so the new file is used.
            plan.ObjectPlanGraphic = null;
            plan.ObjectPlanSymbolLoaded = true;
            if (mCloudStatusListener != null) {
                mCloudStatusListener.cloudStatusImageLoaded();
            }
        }
    }

    @Override
    public void postPlanResponse(int state, RestReply rxReply, int planObjectID, int floorObjectID) {
        ObjectPlan plan = findObjectPlan(floorObjectID, planObjectID);
        JSONObject file = cloudBlobFile(rxReply);
        if (plan != null && file != null) {
            plan.ObjectPlanCloudName = file.optString("fileName", "");
            plan.ObjectPlanCloudUrl = file.optString("fileUrl", "");
            // The floor plan record carries the picture's name.
            plan.ObjectPlanUploaded = false;
        }
        // The plan upload counts as successful only when the reply held the file.
        mDataHandler.finishObjectPlanUpload(floorObjectID, file != null);
    }

    @Override
    public void getFloorPlanResponse(int state, RestReply rxReply, int planObjectID, int floorObjectID) {
        takeCloudFloorPlan(floorObjectID, planObjectID, rxReply);
    }

    @Override
    public void getTicketResponse(int state, RestReply rxReply, CloudTicket ticketEntry) {
        JSONObject item = findCloudItem(rxReply, ticketEntry.CTDatabaseId);
        if (item == null) {
            return;
        }
        readCloudTicket(ticketEntry, item);
        String ticketState = item.optString("ticketState", "");
        ticketEntry.CTState = "Todo".equals(ticketState) ? CloudTicket.STATE_TODO
                : "Doing".equals(ticketState) ? CloudTicket.STATE_DOING : CloudTicket.STATE_DONE;
    }

    @Override
    public void postTicketResponse(int state, RestReply rxReply, CloudTicket ticketEntry) {
        JSONObject item = cloudItem(rxReply);
        if (item != null) {
            ticketEntry.CTDatabaseId = item.optString("id", ticketEntry.CTDatabaseId);
            readCloudTicket(ticketEntry, item);
            // The stored ticket is known to the cloud from now on.
            uploadTicketCallback(ticketEntry, false);
        }
    }

    @Override
    public void putTicketResponse(int state, RestReply rxReply, CloudTicket ticketEntry) {
        JSONObject item = cloudItem(rxReply);
        if (item != null) {
            readCloudTicket(ticketEntry, item);
        }
    }

    @Override
    public void getCommandsRes(String response) {
        try {
            // Each command of the hub's list is taken one by one; a parse error stops at that
            // command.
            JSONArray commands = new JSONArray(response);
            for (int i = 0; i < commands.length(); i++) {
                takeCloudCommand(commands.getJSONObject(i));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void getCommandRes(String response) {
        try {
            takeCloudCommand(new JSONObject(response));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void putGroupResponse(int state, RestReply rxReply, int groupID, int nodeID) {
        NodeGroup group = mDataHandler.getGroup(groupID);
        // Row versions only from a stored reply; the upload ends either way.
        if (group != null && isCloudStored(rxReply.Code)) {
            takeGroupRowVersions(group, rxReply.Response);
        }
        mDataHandler.finishGroupUpload(groupID, isCloudStored(rxReply.Code));
    }

    @Override
    public void getStatusFlagsResponse(int state, RestReply rxReply, int nodeID) {
        Node node;
        try {
            // A light gone from the data is skipped.
            node = mDataHandler.getNode(nodeID);
        } catch (NodeNotFoundError e) {
            return;
        }
        try {
            JSONArray flags = new JSONArray(rxReply.Response);
            for (int i = 0; i < flags.length(); i++) {
                JSONObject flag = flags.getJSONObject(i);
                int code = cloudErrorCode(flag.optString("flagTypeID", ""), flag.optString("description", ""));
                // Only active flags of a known error code are taken into the node.
                if (flag.optBoolean("isActive", false) && code > 0) {
                    node.reputStatusFlag(code, flag.getString("id"), getCurrentUnixTime(), this);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void getStatusFlagResponse(int state, RestReply rxReply, StatusFlag flag) {
        JSONObject item = findCloudItem(rxReply, flag.SFDatabaseId);
        if (item != null) {
            readCloudStatusFlag(flag, item);
        }
    }

    @Override
    public void postStatusFlagResponse(int state, RestReply rxReply, StatusFlag flag) {
        JSONObject item = cloudItem(rxReply);
        if (item != null) {
            // The cloud id comes from the stored item; the flag counts as known from now.
            flag.SFDatabaseId = item.optString("id", flag.SFDatabaseId);
            readCloudStatusFlag(flag, item);
            uploadStatusFlagCallback(flag, false);
        }
    }

    @Override
    public void putStatusFlagResponse(int state, RestReply rxReply, StatusFlag flag) {
        JSONObject item = cloudItem(rxReply);
        if (item != null) {
            readCloudStatusFlag(flag, item);
        }
    }

    @Override
    public void getTicketsResponse(int state, RestReply rxReply, int nodeID) {
        // Asked per light, as the cloud keeps tickets by light: the id is the light's.
        Node node;
        try {
            node = mDataHandler.getNode(nodeID);
        } catch (NodeNotFoundError e) {
            return;
        }
        try {
            JSONArray tickets = new JSONArray(rxReply.Response);
            for (int i = 0; i < tickets.length(); i++) {
                JSONObject ticket = tickets.getJSONObject(i);
                int code = cloudErrorCode("", ticket.optString("title", ""));
                // Open tickets (not Done) of a known error title are taken into the node; tickets
                // match by title only.
                if (!"Done".equals(ticket.optString("ticketState", "")) && code > 0) {
                    node.reputTicket(code, ticket.getString("id"), getCurrentUnixTime(), this);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void postEventResponse(int state, RestReply rxReply, CloudEvent cloudEvent) {
        // Not stored: the event is queued again through uploadEventCallback.
        uploadEventCallback(cloudEvent, !isCloudStored(rxReply.Code));
    }

    @Override
    public void putBuildingResponse(int serversID, RestReply rxReply, int buildingObjectID) {
        RPObject object = mDataHandler.getObject(buildingObjectID);
        JSONObject item = cloudItem(rxReply);
        if (object != null && item != null) {
            // Every object in the same building takes the building's new row version.
            for (RPObject other : mDataHandler.getAllObjects()) {
                if (other.ObjectBuildingID.equals(object.ObjectBuildingID)) {
                    other.ObjectBuildingRowVersion = item.optString("rowVersion", other.ObjectBuildingRowVersion);
                }
            }
            object.ObjectBuildingRowVersion = item.optString("rowVersion", object.ObjectBuildingRowVersion);
        }
        mDataHandler.finishObjectBuildingUpload(buildingObjectID, isCloudStored(rxReply.Code), false);
    }

    @Override
    public void postFloorResponse(int serversID, RestReply rxReply, int floorObjectID, int buildingObjectID) {
        // Only a stored reply holding a plan marks the plan uploaded.
        if (isCloudStored(rxReply.Code) && takeCloudFloorPlan(buildingObjectID, floorObjectID, rxReply)) {
            uploadFloorCallback(floorObjectID, buildingObjectID, false);
        }
    }

    @Override
    public void putFloorResponse(int serversID, RestReply rxReply, int floorObjectID, int buildingObjectID) {
        if (isCloudStored(rxReply.Code) && takeCloudFloorPlan(buildingObjectID, floorObjectID, rxReply)) {
            uploadFloorCallback(floorObjectID, buildingObjectID, false);
        }
    }

    @Override
    public void postStatusEntryBookResponse(File pdfFile, RestReply rxReply) {
        if (mNodeListener != null) {
            // Success read from the reply's code; 0 without an answer.
            mNodeListener.statusEntryBookUploaded(isCloudSuccess(rxReply.Code), rxReply, pdfFile);
        }
    }

    @Override
    public void postLogbookPdfResponse(File pdfFile, RestReply rxReply) {
        if (mNodeListener != null) {
            mNodeListener.logbookPdfUploaded(isCloudSuccess(rxReply.Code), rxReply, pdfFile);
        }
    }

    @Override
    public void postProjectResponse(int serversID, RestReply rxReply, int localObjectID) {
        RPObject object = mDataHandler.getObject(localObjectID);
        RPObject cloudProject = object == null || !isCloudStored(rxReply.Code) ? null
                : mDataHandler.decodeObjectProject(rxReply.Response);
        if (cloudProject != null) {
            object.ObjectProjectID = cloudProject.ObjectProjectID;
            object.ObjectProjectRowVersion = cloudProject.ObjectProjectRowVersion;
            object.ObjectProjectCustomID = cloudProject.ObjectProjectCustomID;
            object.ObjectProjectCustomRowVersion = cloudProject.ObjectProjectCustomRowVersion;
            passCloudIdsToGroups(object);
        }
        mDataHandler.finishObjectProjectUpload(localObjectID, isCloudStored(rxReply.Code), false);
    }

    @Override
    public void putProjectResponse(int serversID, RestReply rxReply, int localObjectID) {
        RPObject object = mDataHandler.getObject(localObjectID);
        JSONObject item = cloudItem(rxReply);
        if (object != null && item != null) {
            object.ObjectProjectRowVersion = item.optString("rowVersion", object.ObjectProjectRowVersion);
        }
        mDataHandler.finishObjectProjectUpload(localObjectID, isCloudStored(rxReply.Code), false);
    }

    @Override
    public void postProjectNodeResponse(int serversID, RestReply rxReply, int localObjectID, int nodeOldID) {
        // nodeOldID is the group's local id, localObjectID its object's.
        NodeGroup group = mDataHandler.getGroup(nodeOldID);
        NodeGroup cloudGroup = group == null || !isCloudStored(rxReply.Code) ? null
                : mDataHandler.decodeLightGroup(rxReply.Response, new NodeGroup());
        // The group takes the cloud's ids, row version and dates and counts as uploaded.
        if (cloudGroup != null) {
            group.GroupNodesID = cloudGroup.GroupNodesID;
            group.GroupProjectID = cloudGroup.GroupProjectID;
            group.GroupRowVersion = cloudGroup.GroupRowVersion;
            group.GroupCreated = cloudGroup.GroupCreated;
            group.GroupModified = cloudGroup.GroupModified;
            group.GroupNew = false;
            group.GroupUploaded = true;
            // The lights are sent again, with their group's cloud id as their parent.
            for (Node node : mDataHandler.getNodes(group.GroupNodes)) {
                node.NodeGroupNodesID = group.GroupNodesID;
                node.NodeUploaded = false;
            }
        }
        mDataHandler.finishGroupUpload(nodeOldID, isCloudStored(rxReply.Code));
    }

    @Override
    public void postLightResponse(int serversID, RestReply rxReply, int localObjectID) {
        // Synced first, then the data handler ends the upload as stored or not.
        takeCloudLight(localObjectID, rxReply);
        mDataHandler.finishNodeUpload(localObjectID, isCloudStored(rxReply.Code));
    }

    @Override
    public void putLightResponse(int serversID, RestReply rxReply, int localObjectID) {
        takeCloudLight(localObjectID, rxReply);
        mDataHandler.finishNodeUpload(localObjectID, isCloudStored(rxReply.Code));
    }

    @Override
    public void putLightConfigResponse(int serversID, RestReply rxReply, int localObjectID) {
        JSONObject item = cloudItem(rxReply);
        // Only a stored reply changes the node; otherwise the configuration stays as it is.
        if (item == null) {
            return;
        }
        try {
            Node node = mDataHandler.getNode(localObjectID);
            node.NodeConfigID = item.optString("id", node.NodeConfigID);
            node.NodeConfigRowVersion = item.optString("rowVersion", node.NodeConfigRowVersion);
            uploadNodeConfigCallback(localObjectID, false);
        } catch (NodeNotFoundError e) {
            e.printStackTrace();
        }
    }

    @Override
    public void postLightConfigResponse(int serversID, RestReply rxReply, int localObjectID) {
        // A created configuration is answered as an updated one.
        putLightConfigResponse(serversID, rxReply, localObjectID);
    }

    @Override
    public void getUserResponse(int serversID, RestReply rxReply) {
        // An error reply leaves mCloudUserRead false, which fails the sign-in or the load.
        if (!isCloudSuccess(rxReply.Code)) {
            return;
        }
        try {
            JSONObject user = new JSONObject(rxReply.Response);
            String id = user.getString("id");
            // A record without id is not taken.
            if (id.isEmpty()) {
                return;
            }
            // The user id becomes the cloud's id, which keys the user's data in the file from now
            // on.
            mUserId = id;
            mUserName = user.optString("name", "");
            String role = user.optString("role", "");
            // DEV and ADMIN roles map to their levels; every other role is USER.
            mCloudLoginLevel = "DEV".equals(role) ? LoginLevel.DEV : "ADMIN".equals(role) ? LoginLevel.ADMIN : LoginLevel.USER;
            // A user without a level counts as installer; an existing level, such as manufacturer,
            // stays.
            if (mUserLevel == UserLevel.NONE) {
                mUserLevel = UserLevel.INSTALLER;
            }
            JSONArray permissions = user.optJSONArray("permissions");
            synchronized (mPermissions) {
                // The permissions are replaced by the cloud's list; a missing list leaves none.
                mPermissions.clear();
                for (int i = 0; permissions != null && i < permissions.length(); i++) {
                    mPermissions.add(permissions.getString(i));
                }
            }
            mCloudUserRead = true;
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void getTermsResponse(int serversID, RestReply rxReply, boolean terms) {
        if (!isCloudSuccess(rxReply.Code)) {
            return;
        }
        try {
            JSONObject cloudTerms = new JSONObject(rxReply.Response);
            RPSettings settings = mDataHandler.getSettings();
            JSONObject usage = cloudTerms.optJSONObject("usage");
            if (usage != null) {
                // usage.acceptedVersion is the user agreement version accepted in the cloud.
                int accepted = usage.optInt("acceptedVersion", 0);
                if (!settings.SettingsUserAgreement && accepted >= AGREEMENT_VERSION) {
                    // Accepted before, on another device.
                    settings.SettingsUserAgreement = true;
                    settings.SettingsUserAgreementVersion = accepted;
                    settings.SettingsUserAgreementUploaded = true;
                } else if (!settings.SettingsUserAgreement && settings.SettingsUserAgreementDate == 0) {
                    // Not decided on this device: there is nothing to report.
                    settings.SettingsUserAgreementUploaded = true;
                }
            }
            JSONObject marketing = cloudTerms.optJSONObject("marketing");
            if (marketing != null) {
                // A marketing action counts as a decision; only Approval at the current agreement
                // version or above counts as agreed.
                String action = marketing.isNull("action") ? "" : marketing.getString("action");
                if (!settings.SettingsDataAgreementSeen && !action.isEmpty()) {
                    settings.SettingsDataAgreementSeen = true;
                    settings.SettingsDataAgreement = "Approval".equals(action) && marketing.optInt("acceptedVersion", 0) >= AGREEMENT_VERSION;
                    settings.SettingsDataAgreementVersion = marketing.optInt("acceptedVersion", 0);
                    settings.SettingsDataAgreementUploaded = true;
                } else if (!settings.SettingsDataAgreementSeen && settings.SettingsDataAgreementDate == 0) {
                    settings.SettingsDataAgreementUploaded = true;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void putTermsResponse(int serversID, RestReply rxReply, boolean termsUID, boolean signature, int termsVersion) {
        // As the data handler's uploadTerms(marketing, approval, version): termsUID is marketing.
        uploadTermsCallback(termsUID, !isCloudStored(rxReply.Code));
    }

    @Override
    public void getProjectsResponse(int serversID, RestReply rxReply) {
        if (!isCloudSuccess(rxReply.Code)) {
            return;
        }
        try {
            JSONArray projects = new JSONArray(rxReply.Response);
            // Both lists are replaced under the mCloudProjects lock, as runCloudLoad copies the
            // list on the worker.
            synchronized (mCloudProjects) {
                mCloudProjects.clear();
                mCloudProjectLevels.clear();
                for (int i = 0; i < projects.length(); i++) {
                    JSONObject project = projects.getJSONObject(i);
                    String id = project.getString("projectId");
                    // Each entry: project id, building id and name ("" when missing).
                    mCloudProjects.add(new String[] {id, project.getString("buildingId"), project.optString("name", "")});
                    RPObject.ProjectUserLevel level = projectUserLevel(project.optString("userLevel", ""));
                    mCloudProjectLevels.put(id, level);
                    // A manufacturer role in any project makes the user a manufacturer.
                    if (level == RPObject.ProjectUserLevel.MANUFACTURER) {
                        mUserLevel = UserLevel.MANUFACTURER;
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void getProjectResponse(int serversID, RestReply rxReply, int projectID) {
        // Cleared first, so a failed reply leaves no project and no lights for the building step.
        mCloudLoadProject = null;
        mCloudLoadLights.clear();
        if (!isCloudSuccess(rxReply.Code)) {
            return;
        }
        BackgroundDataHandler data = mDataHandler;
        ArrayList<NodeGroup> cloudGroups = data.decodeLightGroupsSingle(rxReply.Response);
        if (cloudGroups == null) {
            return;
        }
        // The groups first: the project finds its groups by their project id.
        for (NodeGroup cloudGroup : cloudGroups) {
            NodeGroup local = data.getGroup(cloudGroup.GroupID);
            // A cloud group whose id finds a local group is synced into it; for id 0 the local
            // group must also have the same cloud id. Any other cloud group is stored as a new,
            // uploaded group.
            if (local != null && (cloudGroup.GroupID != 0 || local.GroupNodesID.equals(cloudGroup.GroupNodesID))) {
                local.syncGroup(cloudGroup);
            } else {
                cloudGroup.makeBackup();
                cloudGroup.GroupNew = false;
                cloudGroup.GroupUploaded = true;
                data.newGroup(cloudGroup);
            }
        }
        // The lights come as the groups' children.
        try {
            // nodes holds the groups, each with its lights as children.
            JSONArray groups = new JSONObject(rxReply.Response).getJSONArray("nodes");
            for (int i = 0; i < groups.length(); i++) {
                JSONArray children = groups.getJSONObject(i).optJSONArray("children");
                for (int j = 0; children != null && j < children.length(); j++) {
                    Node cloudNode = data.decodeLight(children.getJSONObject(j).toString());
                    if (cloudNode == null) {
                        continue;
                    }
                    try {
                        // Lights match by network address; an unknown one is added with a backup.
                        data.getNode(cloudNode.NodeNetworkAddress).syncNode(cloudNode);
                    } catch (NodeNotFoundError e) {
                        cloudNode.makeBackup();
                        data.addNode(cloudNode);
                    }
                    // Every light of the project is listed for its flags and tickets.
                    mCloudLoadLights.add(cloudNode.NodeNetworkAddress);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        RPObject project = data.decodeObjectProject(rxReply.Response);
        if (project != null) {
            RPObject.ProjectUserLevel level;
            synchronized (mCloudProjects) {
                // The user's level in this project from the project list; NONE when the list did
                // not have it.
                level = mCloudProjectLevels.get(project.ObjectProjectID);
            }
            project.ObjectUserLevel = level == null ? RPObject.ProjectUserLevel.NONE : level;
        }
        mCloudLoadProject = project;
    }

    @Override
    public void getProjectStatusFlagsResponse(int serversID, RestReply rxReply, int projectID) {
        if (!isCloudSuccess(rxReply.Code)) {
            return;
        }
        try {
            JSONArray flags = new JSONArray(rxReply.Response);
            for (int i = 0; i < flags.length(); i++) {
                JSONObject flag = flags.getJSONObject(i);
                int code = cloudErrorCode(flag.optString("flagTypeID", ""), flag.optString("description", ""));
                String nodeId = flag.optString("nodeId", "");
                // Only active flags of a known code with a node id; the node is found by its cloud
                // id.
                if (!flag.optBoolean("isActive", false) || code == 0 || nodeId.isEmpty()) {
                    continue;
                }
                for (Node node : mDataHandler.getAllNodes()) {
                    if (node.NodeDatabaseID.equals(nodeId)) {
                        node.reputStatusFlag(code, flag.getString("id"), getCurrentUnixTime(), this);
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void getLightsResponse(int serversID, RestReply rxReply) {
        if (!isCloudSuccess(rxReply.Code)) {
            return;
        }
        try {
            JSONArray lights = new JSONArray(rxReply.Response);
            for (int i = 0; i < lights.length(); i++) {
                Node cloudNode = mDataHandler.decodeLight(lights.getJSONObject(i).toString());
                if (cloudNode == null) {
                    continue;
                }
                try {
                    // Lights match by network address; an unknown one is added with a backup.
                    mDataHandler.getNode(cloudNode.NodeNetworkAddress).syncNode(cloudNode);
                } catch (NodeNotFoundError e) {
                    cloudNode.makeBackup();
                    mDataHandler.addNode(cloudNode);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void getLightResponse(int serversID, RestReply rxReply, int lightID) {
        Node cloudNode = isCloudSuccess(rxReply.Code) ? mDataHandler.decodeLight(rxReply.Response) : null;
        if (cloudNode == null) {
            return;
        }
        try {
            // Only a known light is synced; an unknown address is logged.
            mDataHandler.getNode(lightID).syncNode(cloudNode);
        } catch (NodeNotFoundError e) {
            e.printStackTrace();
        }
    }

    @Override
    public void getBuildingsResponse(int serversID, RestReply rxReply, ArrayList<RPObject> buildingsList) {
        // buildingsList holds the entries the buildings were asked for (with their project ids);
        // each building of the reply is taken as getBuildingResponse takes one.
        if (!isCloudSuccess(rxReply.Code)) {
            return;
        }
        try {
            JSONArray buildings = new JSONArray(rxReply.Response);
            for (int i = 0; i < buildings.length(); i++) {
                JSONObject building = buildings.getJSONObject(i);
                for (RPObject entry : buildingsList) {
                    if (entry.ObjectBuildingID.equals(building.optString("id", ""))) {
                        // Each building is wrapped as a single reply with the list's code.
                        RestReply single = new RestReply();
                        single.Code = rxReply.Code;
                        single.Response = building.toString();
                        getBuildingResponse(serversID, single, entry.ObjectID, entry);
                        break;
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void getBuildingResponse(int serversID, RestReply rxReply, int localObjectID, RPObject buildingEntry) {
        if (!isCloudSuccess(rxReply.Code) || buildingEntry == null) {
            return;
        }
        RPObject cloudObject = mDataHandler.decodeObjectBuilding(rxReply.Response, buildingEntry);
        if (cloudObject == null) {
            return;
        }
        // ObjectID 0: the building matches no local object and is added as new, already uploaded
        // and available in the cloud; otherwise the local object is synced.
        if (cloudObject.ObjectID == 0) {
            cloudObject.ObjectNew = false;
            cloudObject.ObjectBuildingUploaded = true;
            cloudObject.ObjectProjectUploaded = true;
            cloudObject.ObjectAvailableInCloud = true;
            cloudObject.makeBackup();
            mDataHandler.newObject(cloudObject);
        } else {
            RPObject local = mDataHandler.getObject(cloudObject.ObjectID);
            if (local != null) {
                local.syncObject(cloudObject);
            }
        }
    }

    @Override
    public void getAllFloorPlansResponse(int serversID, RestReply rxReply) {
        syncCloudFloorPlans(rxReply, mDataHandler.getAllObjects());
    }

    @Override
    public void getFloorPlansResponse(int serversID, RestReply rxReply, int floorObjectID) {
        RPObject object = mDataHandler.getObject(floorObjectID);
        if (object != null) {
            // The same sync, limited to one object.
            syncCloudFloorPlans(rxReply, new ArrayList<>(Collections.singletonList(object)));
        }
    }

    @Override
    public void getGroupResponse(int serversID, RestReply rxReply, int objectID) {
        NodeGroup group = mDataHandler.getGroup(objectID);
        if (group != null && isCloudSuccess(rxReply.Code)) {
            takeGroupRowVersions(group, rxReply.Response);
        }
    }

    @Override
    public void updatePermissionUsageResponse(int serversID, RestReply rxReply, String permissionString) {
        // 404 counts as done but removes the permission, as the cloud does not know it; other
        // errors put the use back for a later pass.
        if (isCloudSuccess(rxReply.Code) || rxReply.Code == 404) {
            updatePermissionsCallback(permissionString, rxReply.Code == 404);
        } else {
            synchronized (mOwnUploadsLock) {
                mPermissionUsesToUpload.add(permissionString);
            }
        }
    }

    @Override
    public void longPollDisconnected() {
        // Read by the next checkCommand.
        mLongPollDisconnected = true;
    }

    @Override
    public void deletePlanResponse(int state, RestReply rxReply, ObjectPlan objectPlan) {
        deletePlanCallback(objectPlan, isCloudDeleted(rxReply.Code));
    }

    @Override
    public void putPermissionsResponse(int state, RestReply rxReply, String permissionString) {
        // Granted: kept in the set. Otherwise queued again, once.
        if (isCloudSuccess(rxReply.Code)) {
            uploadPermissionsCallback(permissionString, true);
        } else {
            synchronized (mOwnUploadsLock) {
                if (!mPermissionsToUpload.contains(permissionString)) {
                    mPermissionsToUpload.add(permissionString);
                }
            }
        }
    }

    @Override
    public void delNCResponse(int state, RestReply rxReply, int nodeID, int groupID, int objectID) {
        // groupID is the floor plan's id, objectID its object's; nodeID the node of the coordinate.
        ObjectPlan plan = findObjectPlan(objectID, groupID);
        // The coordinate's delete is done once the cloud has it no more.
        if (plan != null && isCloudDeleted(rxReply.Code)) {
            plan.ObjectDeviceLocationsToDelete.remove(nodeID);
        }
    }

    @Override
    public void deleteLightResponse(int state, RestReply rxReply, int objectID) {
        // 204 or 404 ends the node's delete as done.
        mDataHandler.finishNodeUpload(objectID, isCloudDeleted(rxReply.Code));
    }

    @Override
    public void deleteBuildingResponse(int state, RestReply rxReply, int objectID) {
        mDataHandler.finishObjectBuildingUpload(objectID, isCloudDeleted(rxReply.Code), true);
    }

    @Override
    public void deleteProjectResponse(int state, RestReply rxReply, int objectID) {
        deleteProjectCallback(objectID, isCloudDeleted(rxReply.Code));
    }

    @Override
    public void deleteProjectNodeResponse(int state, RestReply rxReply, int objectID, int nodeID) {
        // nodeID is the group (the project's node), objectID its object.
        RPObject object = mDataHandler.getObject(objectID);
        // The group leaves the object's delete list whatever the answer; the data handler learns
        // whether the cloud deleted it.
        if (object != null) {
            object.ObjectGroupsToDelete.remove(Integer.valueOf(nodeID));
        }
        mDataHandler.finishGroupUpload(nodeID, isCloudDeleted(rxReply.Code));
    }

    @Override
    public void leaseCommandResponse(int state, RestReply rxReply, CloudCommand command) {
        if (isCloudSuccess(rxReply.Code)) {
            try {
                // The lease reply holds the command as the cloud has it now.
                readCloudCommand(command, new JSONObject(rxReply.Response));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // The command is tied to the local object of its project; the last match wins.
            for (RPObject object : mDataHandler.getAllObjects()) {
                if (object.ObjectProjectID.equals(command.CCProjectId)) {
                    command.CCObjectId = object.ObjectID;
                }
            }
            // Marked as running before it runs, and the cloud status shows a command.
            command.CCExecuting = true;
            cloudStatusCommand();
            leaseCommandCallback(command, false);
            return;
        }
        // Not leased: forgotten, so that the hub can hand it over again.
        synchronized (mCloudCommands) {
            mCloudCommands.remove(command.CCId);
        }
        // 404: the command is gone, and the callback does not run it.
        if (rxReply.Code == 404) {
            leaseCommandCallback(command, true);
        } else if (rxReply.Code != 409) {
            // 409: another device has carried it out already.
            cloudStatusCommandError();
        }
    }

    @Override
    public void finishCommandResponse(int state, RestReply rxReply, CloudCommand command) {
        // 404 counts as finished: the cloud no longer has the command.
        if (isCloudSuccess(rxReply.Code) || rxReply.Code == 404) {
            if (isCloudSuccess(rxReply.Code)) {
                try {
                    readCloudCommand(command, new JSONObject(rxReply.Response));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            finishCommandCallback(command, rxReply.Code == 404);
        } else {
            // Any other reply, or none, queues the finish again for sendOwnUploads.
            synchronized (mOwnUploadsLock) {
                mCommandsToFinish.add(command);
            }
            cloudStatusCommandError();
        }
    }

    @Override
    public void postLoggingEntryResponse(int state, RestReply rxReply, CloudLoggingEntry cloudLoggingEntry) {
        // Not stored: queued again.
        if (!isCloudSuccess(rxReply.Code)) {
            synchronized (mOwnUploadsLock) {
                mLoggingEntriesToUpload.add(cloudLoggingEntry);
            }
            return;
        }
        try {
            JSONObject stored = new JSONObject(rxReply.Response);
            cloudLoggingEntry.CLEDatabaseId = stored.optString("id", cloudLoggingEntry.CLEDatabaseId);
            // The row version is replaced, "" when missing.
            cloudLoggingEntry.CLERowVersion = stored.optString("rowVersion", "");
            cloudLoggingEntry.CLECreated = stored.optString("dateCreated", cloudLoggingEntry.CLECreated);
            cloudLoggingEntry.CLEModified = stored.optString("dateModified", cloudLoggingEntry.CLEModified);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        postLoggingEntryCallback(cloudLoggingEntry, false);
    }

    @Override
    public void uploadStatusCallback(int objectID, boolean isNew) {
        // objectID is the node's address; its newest status entry is the one sent.
        StatusLogEntry entry = mStatusLogEntries.get(objectID);
        if (entry != null) {
            // isNew true leaves the entry marked as not uploaded.
            entry.SLENew = isNew;
            entry.SLEUploaded = !isNew;
        }
        try {
            Node node = mDataHandler.getNode(objectID);
            node.NodeStatusNew = isNew;
            if (isNew) {
                node.NodeUploaded = false;
            }
        } catch (NodeNotFoundError e) {
            e.printStackTrace();
        }
    }

    @Override
    public void finishCommandCallback(CloudCommand command, boolean isDeletedOnServer) {
        // The command stays known as done, so that the hub handing it over again does nothing.
        command.CCExecuted = true;
        // The cloud status returns to idle.
        cloudStatusIdle();
    }

    @Override
    public void leaseCommandCallback(CloudCommand newCommand, boolean isDeletedOnServer) {
        // A leased command runs at once; one deleted on the server is dropped.
        if (!isDeletedOnServer) {
            executeCommand(newCommand);
        }
    }

    @Override
    public void deletePlanCallback(ObjectPlan objectPlan, boolean isDeletedOnServer) {
        // A plan still in the cloud stays queued for its delete.
        mDataHandler.finishPlanDelete(objectPlan, isDeletedOnServer);
    }

    @Override
    public void deleteProjectCallback(int objectID, boolean isDeletedOnServer) {
        // Once the project is gone, the object's delete goes on with its building.
        mDataHandler.finishObjectProjectUpload(objectID, isDeletedOnServer, true);
    }

    @Override
    public void postLoggingEntryCallback(CloudLoggingEntry cloudLoggingEntry, boolean isDeletedOnServer) {
        cloudLoggingEntry.CLENew = false;
        cloudLoggingEntry.CLEUploaded = true;
    }

    @Override
    public void uploadPlanCallback(int objectID, boolean isNew) {
        // isNew true means the plan upload did not succeed.
        mDataHandler.finishObjectPlanUpload(objectID, !isNew);
    }

    @Override
    public void updatePermissionsCallback(String permissions, boolean isDeletedOnServer) {
        if (isDeletedOnServer) {
            // The cloud does not grant this permission (any more).
            synchronized (mPermissions) {
                mPermissions.remove(permissions);
            }
        }
    }

    @Override
    public void uploadProjectCallback(int objectID, boolean isNew) {
        // isNew true: not stored, so the project is marked for another upload.
        mDataHandler.finishObjectProjectUpload(objectID, !isNew, false);
        markObjectForUpload(objectID, isNew, false);
    }

    @Override
    public void uploadFloorCallback(int objectID, int remoteParentID, boolean isNew) {
        // objectID is the floor plan's id, remoteParentID its object's.
        ObjectPlan plan = findObjectPlan(remoteParentID, objectID);
        // A plan still new stays marked for upload.
        if (plan != null) {
            plan.ObjectPlanNew = isNew;
            plan.ObjectPlanUploaded = !isNew;
        }
    }

    @Override
    public void uploadNodeConfigCallback(int objectID, boolean isNew) {
        try {
            Node node = mDataHandler.getNode(objectID);
            node.NodeConfigNew = isNew;
            node.NodeConfigUploaded = !isNew;
            if (isNew) {
                // The configuration travels in the node's record.
                node.NodeUploaded = false;
            }
        } catch (NodeNotFoundError e) {
            e.printStackTrace();
        }
    }

    @Override
    public void uploadTicketCallback(CloudTicket ticket, boolean isNew) {
        // A new ticket is posted, a known one put.
        ticket.CTNew = isNew;
        if (isNew) {
            ticket.CTUploaded = false;
        }
    }

    @Override
    public void uploadEventCallback(CloudEvent cloudEvent, boolean isNew) {
        // Events are kept only until the cloud has them.
        if (isNew) {
            mDataHandler.createEvent(cloudEvent);
        }
    }

    @Override
    public void uploadStatusFlagCallback(StatusFlag status, boolean isNew) {
        // A new flag is posted, a known one put.
        status.SFNew = isNew;
        if (isNew) {
            status.SFUploaded = false;
        }
    }

    @Override
    public void uploadProjectOnlyCallback(int objectID, boolean isNew) {
        // The project is marked again when it is still new.
        mDataHandler.uploadProjectOnlyCallback(objectID, !isNew);
        markObjectForUpload(objectID, isNew, false);
    }

    @Override
    public void uploadProjectNodeCallback(int objectID, boolean isNew, boolean isNewTC) {
        // isNew: the group (the project's node); isNewTC: its lights.
        mDataHandler.finishGroupUpload(objectID, !isNew);
        // The data handler ends the group's upload before its flags are set.
        NodeGroup group = mDataHandler.getGroup(objectID);
        if (group == null) {
            return;
        }
        if (isNew) {
            group.GroupNew = true;
            group.GroupUploaded = false;
        }
        if (isNewTC) {
            for (Node node : mDataHandler.getNodes(group.GroupNodes)) {
                node.NodeUploaded = false;
            }
        }
    }

    @Override
    public void uploadObjectCallback(int objectID, boolean isNew, boolean isNewTC) {
        // isNew: the object's project; isNewTC: its building.
        mDataHandler.finishObjectBuildingUpload(objectID, !isNew && !isNewTC, false);
        // Each part still new is marked for upload; the upload counts as done only when both are
        // stored.
        markObjectForUpload(objectID, isNew, isNewTC);
    }

    @Override
    public void uploadNodeCallback(int objectID, boolean isNew, boolean isNewTC) {
        // isNew: the light; isNewTC: its configuration.
        mDataHandler.finishNodeUpload(objectID, !isNew);
        if (isNew) {
            try {
                Node node = mDataHandler.getNode(objectID);
                node.NodeNew = true;
                node.NodeUploaded = false;
            } catch (NodeNotFoundError e) {
                e.printStackTrace();
            }
        }
        if (isNewTC) {
            uploadNodeConfigCallback(objectID, true);
        }
    }

    @Override
    public void uploadBuildingCallback(int objectID, boolean isNew, boolean isNewTC) {
        // isNew: the building; isNewTC: the project in it.
        mDataHandler.finishObjectBuildingUpload(objectID, !isNew, false);
        // The project flag comes from isNewTC, the building flag from isNew.
        markObjectForUpload(objectID, isNewTC, isNew);
    }

    @Override
    public void uploadTermsCallback(boolean isTerm, boolean isNew) {
        // isTerm is marketing, as in the data handler's finishTermsUpload: the data agreement,
        // else the user agreement. Terms the cloud lacks are sent again by the next pass.
        mDataHandler.finishTermsUpload(isTerm, !isNew);
        RPSettings settings = mDataHandler.getSettings();
        if (isTerm) {
            settings.SettingsDataAgreementUploaded = !isNew;
        } else {
            settings.SettingsUserAgreementUploaded = !isNew;
        }
    }

    @Override
    public void uploadPermissionsCallback(String permissions, boolean isNew) {
        // A granted permission is kept; isNew is not used.
        synchronized (mPermissions) {
            mPermissions.add(permissions);
        }
    }

    @Override
    public void uploadSymbolCallback(int objectID, boolean isNew) {
        // A symbol without a cloud name is uploaded by the next pass.
        RPObject object = mDataHandler.getObject(objectID);
        // An unknown object is left alone.
        if (isNew && object != null) {
            object.ObjectSymbolCloudName = "";
            object.ObjectSymbolCloudUrl = "";
        }
    }

    /**
     * Runs on the monitor's thread once a second: the central screen updates itself, the service's
     * notification follows the status, and without the screen the warning sound plays here.
     */
    @Override
    public void updateCentralGUI(final boolean centralWarn, final boolean centralError) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // The central screen updates itself when shown.
                if (mCentralListener != null) {
                    mCentralListener.updateCentralGUI();
                }
                // The running service's notification follows the status through a new intent each
                // time.
                if (mCentralServiceRunning) {
                    startService(centralServiceIntent(centralWarn, centralError));
                }
                // The sound plays only on an error, when central mode asks for it and no central
                // screen is shown; every other call stops it.
                if (centralError && mCMData.CMWarnSound && mCentralListener == null) {
                    startSecondaryWarnSounds();
                } else {
                    stopSecondaryWarnSounds();
                }
            }
        });
    }
}
