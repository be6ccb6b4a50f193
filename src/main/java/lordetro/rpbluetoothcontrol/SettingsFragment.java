/*
 * Runs the whole settings area in one fragment and swaps sub-windows according to the integer
 * mMenuActive: the main menu, info and agreement texts, options, the service screen and its
 * tutorial, central mode configuration, the logbook selector and display, the manual entry editor
 * and the export overlay. Most windows sit in ViewStubs that the load...Window methods inflate the
 * first time they are shown, and BackPressed maps each screen back to its parent. All device and
 * cloud work goes through the ActivityController taken from the host activity in onAttach, and
 * results return through the listener callbacks registered there and again in onResume. Logbook
 * downloads walk mTestlogDownloadList node by node, and createLogbookPdf splits the entries on
 * display into PDF pages that initLogbookExport then uploads.
 */
package lordetro.rpbluetoothcontrol;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.pdf.PdfDocument;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.constraint.ConstraintLayout;
import android.support.v4.content.FileProvider;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.InputFilter;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;
import com.vdurmont.emoji.EmojiParser;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Objects;
import java.util.TimeZone;
import java.util.regex.Pattern;

/**
 * Settings fragment: holds the view and state fields for the settings screens,
 * and the input filter and runnables that drive the address entry, agreement
 * loading, keyboard handling and disassociation timeout.
 *
 * Settings screen fragment. mMenuActive records which sub-window is shown, with 0 meaning the main
 * settings menu, and BackPressed steps back from it. The fragment registers itself as every
 * controller listener it implements.
 *
 * Settings screen holding the options window, the logbook export overlay and node deletion.
 *
 * Settings screen whose overlay windows come from ViewStubs and are inflated only the first time
 * each is shown. Each load...Window(boolean) method inflates on first show and afterwards only
 * toggles visibility.
 *
 * Fragment that builds the logbook PDF for the selected object, group or node and its log entries.
 *
 * Settings screen fragment. It covers the menu titles, app and user info, the logbook manual entry
 * editor and deleting an object's nodes.
 *
 * Logbook selector: picks an object, then optionally one of its groups and one node, then
 * downloads or shows the test logs of that scope. The same node controls also serve the manual
 * editor when mMenuActive is 10.
 *
 * Settings screen that handles cloud status, image, disassociation, node and back-press callbacks.
 * mMenuActive selects which sub-menu the display and callback methods act on.
 *
 * Settings screen fragment. It also receives cloud status, image, disassociation, node and back
 * events through the listener interfaces it implements.
 */
public class SettingsFragment extends Fragment  implements CloudStatusListener, ImageListener, DisassociationListener, NodeListener, BackListener{

    ////////////////////////////////////////////////////////////////////////////////
    /////////   TAGS   //////////////////////////////////////////////////////////////
    ////////////////////////////////////////////////////////////////////////////////

    private static final String TAG = "settings_fragment";
    private static final boolean mDebugLog = false;
    /**
     * onCreateView reads these same key strings as literals, so a caller building the arguments
     * Bundle must use exactly these texts, and a change here has to be mirrored there.
     */
    private static final String LOCALE_TAG = "settings_fragment_state";
    private static final String ACTIVE_OBJECT_TAG = "active_object";
    private static final String ACTIVE_GROUP_TAG = "active_group";
    private static final String ACTIVE_NODE_TAG = "active_node";

    /**
     * Returns a fragment without arguments. onCreateView calls getArguments().getBoolean(...)
     * without a null check, so the caller must attach a Bundle before the fragment is first shown.
     */
    public static SettingsFragment newInstance() { return new SettingsFragment(); }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }


    ////////////////////////////////////////////////////////////////////////////////
    /////////   CONSTANTS   /////////////////////////////////////////////////////////
    ////////////////////////////////////////////////////////////////////////////////

    private static final int STATUS_NONE    = 0;
    /**
     * init assigns the same numbers 0 to 3 as literals, and loadOptionsWindow and
     * deviceDisassociated compare mStatusActive with the literal 3, so these values must not be
     * renumbered on their own.
     */
    private static final int STATUS_OBJECT  = 1;
    private static final int STATUS_GROUP   = 2;
    private static final int STATUS_NODE    = 3;

    //Menu identifiers, the currently active menu is held in mMenuActive
    private static final int MENU_SETTINGS             = 0;
    /**
     * The values are not contiguous: 3 to 5 have no constant. Every screen decision in
     * BackPressed, updateTitle, the click guards and the callbacks compares mMenuActive with these
     * numbers, so a new screen needs a branch in each of those places.
     */
    private static final int MENU_SETTINGS_INFO        = 1;
    private static final int MENU_SETTINGS_OPTIONS     = 2;
    private static final int MENU_SETTINGS_DISASSOCIATION           = 6;
    private static final int MENU_SETTINGS_DISASSOCIATION_SINGLE    = 7;
    private static final int MENU_SETTINGS_LOGBOOK_MENU             = 8;
    private static final int MENU_SETTINGS_LOGBOOK_DISPLAY          = 9;
    private static final int MENU_SETTINGS_MANUAL_EDITOR            = 10;
    private static final int MENU_SETTINGS_USER_AGREEMENT           = 11;
    private static final int MENU_SETTINGS_DATA_PROTECTION          = 12;
    private static final int MENU_SETTINGS_LOGBOOK_EXPORT           = 13;
    private static final int MENU_SETTINGS_LOGBOOK_DOWNLOAD         = 14;
    private static final int MENU_SETTINGS_SERVICE                  = 15;
    private static final int MENU_SETTINGS_SERVICE_TUTORIAL         = 16;
    private static final int MENU_SETTINGS_CENTRAL                  = 17;

    //maximum value of the testlog auto counter
    private static final int TESTLOG_AUTOCOUNTER_MAX = 4;

    //Steps of the service tutorial, currently active step is held in variable mTutorialActive
    private static final int TUTORIAL_PART1 = 0;
    /**
     * mTutorialActive is set and compared with the literals 0 to 6 throughout the tutorial code.
     * TUTORIAL_PART5b holds 5 and TUTORIAL_PART6 holds 6, which matches those literals.
     */
    private static final int TUTORIAL_PART2 = 1;
    private static final int TUTORIAL_PART3 = 2;
    private static final int TUTORIAL_PART4 = 3;
    private static final int TUTORIAL_PART5 = 4;
    private static final int TUTORIAL_PART5b = 5;
    private static final int TUTORIAL_PART6 = 6;

    //Base32 symbols allowed in the address input filter
    private static final String base32_string = "0123456789ACDEFGHJKLMNPQRSTUVWXY";
    private static final char[] base32_digits = base32_string.toCharArray();

    ////////////////////////////////////////////////////////////////////////////////
    /////////   CLASS ELEMENTS  /////////////////////////////////////////////////////
    ////////////////////////////////////////////////////////////////////////////////

    //first layer
    private ActivityController mController;
    /**
     * Stays non-null after the first onCreateView, so a later onCreateView call returns the same
     * tree and keeps every field that points into it.
     */
    private View mRootView;
    /**
     * Created with the no-argument constructor, so every runnable below runs on the looper of the
     * thread that builds the fragment.
     *
     * Created with the fragment, so the delayed agreement actions run on the looper of the thread
     * that built the fragment.
     *
     * Created with the fragment, so it posts to the looper of the thread that constructs it.
     *
     * Created with the fragment, so posted runnables run on the thread that built it.
     */
    private Handler mHandler = new Handler();
    /**
     * When true, init opens the options window straight away instead of the main menu.
     */
    private boolean mFromLocale;
    /**
     * Bottom edge of mMainLayout captured after the first layout pass in init. KeyboardRunner
     * compares the current bottom with it to detect a layout pushed up by the keyboard.
     */
    private int mLastBottom;

    //menu state
    /**
     * Menu state. 8 enables the logbook arrows, 15 is set by stopTutorial, and 16 puts the
     * disassociate button in tutorial mode.
     *
     * Screen code read by updateTitle.
     *
     * 10 switches the node controls to the manual editor views. 9 is set once the logbook display
     * is shown.
     */
    private int mMenuActive;
    /**
     * 3 for a chosen node, 2 for a group, 1 for an object and 0 for none, derived in init from the
     * three argument flags in that order of priority.
     */
    private int mStatusActive;

    //top line
    private LinearLayout mTopBack;
    private LinearLayout mTopHelp;
    private ImageView mTopLogo;
    private ImageView mTopCloudStatusImage;
    private TextView mLogoText;
    private LinearLayout mLogoTextWindow;

    //activity elements
    private ArrayList<Integer> mObjectIDs = new ArrayList<>();
    /**
     * Objects are sorted by full name in getNetworkData. Groups are filled from the selected
     * object in getObjectData, and nodes from the selected group in getGroupData. Each list is
     * cleared whenever the level above changes.
     */
    private ArrayList<Integer> mGroupIDs = new ArrayList<>();
    private ArrayList<Integer> mNodeIDs = new ArrayList<>();
    /**
     * Both spinners exist only after loadOptionsWindow has inflated the options stub.
     */
    private Spinner mEnvironmentSelector;
    private Spinner mLanguageSelector;

    //menu buttons
    private DynamicButton mMenuCentral;
    /**
     * Hidden in onCreateView and shown again in init only when one of the two service permissions
     * is present.
     */
    private DynamicButton   mMenuService;

    //Main views
    /* windows */
    private View mWindowInfo;
    /**
     * Each window field stays null until its load...Window method is called with true. After that
     * the method only toggles visibility, because a ViewStub can be inflated only once.
     */
    private View mWindowOptions;
    private View mWindowDeleteNode;
    private View mWindowDeleteAll;
    private View mWindowLogbookDisplay;
    private View mWindowLogbookMenu;
    private View mWindowLogbookProgress;
    private View mWindowManualEditor;
    private View mWindowUserAgreement;
    private LinearLayout mMainLayout;
    /**
     * Looked up and hidden in initBottomMenu. KeyboardRunner and setAgreement hide it again.
     */
    private LinearLayout mBottomMenu;
    private View mBottomScan;
    private View mBottomOK;
    private View mBottomExport;
    private View mBottomManual;
    private View mBottomID;
    private View mBottomAdd;

    //Bottom menu items
    private View mBottomScanImage;
    private View mBottomTest;

    //title bar
    private ImageView mSettingsTitleSymbol;
    private TextView mAppInfo;
    private TextView mAppInfo2;
    private TextView mUserInfo;
    private TextView mUserInfo2;
    private TextView mUserInfo3;

    //information
    private TextView mDeleteAllText;
    /**
     * Built in loadServiceTutorialAddWindow over the same mUnassignedNodes list object, so
     * notifyDataSetChanged after changing that list is enough to refresh the rows.
     */
    private RecyclerListAddAdapter mNodesAdapter;
    private Spinner mNodeDeleter;
    private EditText mMasterDeleterAddress;
    private TextView mMasterDeleterError;
    private EditText mMasterDeleterAuth;
    private ImageView mEditTopCloudStatusImage;

    //options
    private TextView mAutoconnectOn;
    private TextView mAutoconnectOff;
    private TextView mGPSEnabledOn;
    private TextView mGPSEnabledOff;
    private Switch mCentralConfig1Switch;
    private TextView mCentralConfig1On;
    private TextView mCentralConfig1Off;
    private Switch mCentralConfig2bSwitch;
    private TextView mCentralConfig2bOn;
    private TextView mCentralConfig2bOff;
    private Switch mCentralConfig4aSwitch;
    private TextView mCentralConfig4aOn;
    private TextView mCentralConfig4aOff;
    private Switch mCentralConfig4bSwitch;
    private TextView mCentralConfig4bOn;
    private TextView mCentralConfig4bOff;
    private EditText mCentralConfig4bPassEdit;
    private ImageButton mCentralConfig4bPassShow;
    private Switch mCentralConfig5bSwitch;
    private TextView mCentralConfig5bOn;
    private TextView mCentralConfig5bOff;
    private EditText mCentralConfig5bPassEdit;
    private ImageButton mCentralConfig5bPassShow;
    private Switch mCentralConfig5aSwitch;
    private TextView mCentralConfig5aOn;
    private TextView mCentralConfig5aOff;
    private Switch mCentralConfig6aSwitch;
    private TextView mCentralConfig6aOn;
    private TextView mCentralConfig6aOff;
    private Switch mCentralConfig6bSwitch;
    private TextView mCentralConfig6bOn;
    private TextView mCentralConfig6bOff;
    private EditText mCentralConfig6bPassEdit;
    private ImageButton mCentralConfig6bPassShow;
    private Switch mCentralConfigTopSwitch;
    private TextView mCentralConfigTopOn;
    private TextView mCentralConfigTopOff;
    private View mCentralConfigWindow;
    private ConstraintLayout mCentralConfigOnlineBlock;
    private Spinner mCentralConfigProjectSpinner;
    private RelativeLayout mCentralConfigProjectSpinnerBG;
    private Button mCentralConfigStart;
    private Spinner mCentralConfig2aSpinner;
    private RelativeLayout mCentralConfig2aSpinnerBG;
    private Spinner mCentralConfig3Spinner;
    private RelativeLayout mCentralConfig3SpinnerBG;
    /**
     * Maps an object's full name to its ObjectID for the central project spinner. Two objects with
     * the same name share one key, and the later put replaces the earlier ID.
     */
    private LinkedHashMap<String, Integer> mCentralObjectList = new LinkedHashMap<>();
    /**
     * Set by the project spinner listener. saveCentralConfig marks central mode active only when
     * this is true and the top switch is on.
     */
    private boolean mCentralObjectSelected = false;
    private int mCentralObjectId = 0;

    //data protection agreement
    private WebView mSettingsUserAgreementText;
    private ScrollView mSettingsUserAgreementScroll;
    private WebView mSettingsDataAgreementText;
    private FrameLayout mSettingsUserAgreementCheck;
    private ImageView mSettingsUserAgreementCheckMark;
    private FrameLayout mSettingsUserDisagreementCheck;
    private ImageView mSettingsUserDisagreementCheckMark;
    private TextView mSettingsUserDisagreementCheckText;
    private TextView mSettingsUserAgreementCheckText;

    //service
    private TextView mServiceTutorialMessage;
    private Button mServiceStartTutorial;
    private TextView mServiceDisassociateHint;
    private EditText mServiceDisassociateAddress;
    private Button mServiceDisassociate;

    //manual log entry views
    private LinearLayout mObjectsSymbolsBG;
    private LinearLayout mObjectsSymbolsMenu;
    private LinearLayout mObjectsSymbolsCancel;
    private TextView mObjectsSymbolsCamera;
    private TextView mObjectsSymbolsFile;
    private LinearLayout mManualEditorImageList;
    private View mManualEntryImageView;
    /**
     * No shown code adds to this list.
     */
    private ArrayList<Drawable> mManualEntryDrawables = new ArrayList<>();
    /**
     * Mirrors the image rows in mManualEditorImageList. prepareManualImage's remove button and
     * setSymbol keep both in step, but createManualEntry reads the rows, not this list.
     */
    private ArrayList<LogbookManualEntryImage> mManualEntryImages = new ArrayList<>();
    private LogbookManualEntryImage mManualEntryImage;
    private EditText mManualEditorTextEdit;
    private EditText mManualEditorTitleEdit;
    /**
     * Chooses the branch in setSymbol: false appends a new image row, true replaces the row stored
     * in mManualEntryImageView.
     */
    private boolean mManualEntryImageEdit = false;

    //log DISPLAY menu views
    private LinearLayout mSettingsMenu;

    /**
     * Handed by reference to the display adapter in loadLogbookDisplayWindow, so
     * LogbookDisplayInit refills this list in place instead of replacing it.
     */
    private ArrayList<LogbookEntry> mDisplayLog = new ArrayList<>();
    //logbook display recycler list
    private RecyclerListLogbookAdapter   mLogbookDisplayRecyclerAdapter;

    private TextView mSettingsTitle;

    /**
     * Set by the export dialog's spinner. 0 is the ID given to the "all projects" entry.
     */
    private int     mExportingProjectId = 0;

    //Testlog Menu
    //logbook menu & display vars
    private ArrayList<Integer> mTestlogDownloadList = new ArrayList<>(); //for store the nodeids, which should download
    /**
     * Nodes whose testlog request or download finally failed. The Retry button copies them back
     * into mTestlogDownloadList.
     */
    private ArrayList<Integer> mTestlogFailureList = new ArrayList<>();
    private ArrayList<Integer> mTestlogDisplayList = new ArrayList<>(); //for store the nodeids, which should display
    /**
     * Counts automatic retries of the current node's download. testlogResultReceived resets it to
     * 0 whenever a result arrives.
     */
    private int mTestlogAutoCounter = 0;
    private Button mLogbookMenuShow;
    private Button mLogbookMenuCommit;
    private TextView mLogbookMenuNoNodesNotification;

    private TextView mLogbookMenuGroupTitle;
    private TextView mLogbookMenuGroupName;
    private ImageView mLogbookMenuGroupUp;
    private ImageView mLogbookMenuGroupDown;
    //logbook menu window
    private TextView mLogbookMenuNodeTitle;
    private TextView mLogbookMenuNodeName;
    private ImageView mLogbookMenuNodeUp;
    private ImageView mLogbookMenuNodeDown;
    private TextView mLogbookMenuObjectTitle;
    private TextView mLogbookMenuObjectName;
    private ImageView mLogbookMenuObjectUp;
    private ImageView mLogbookMenuObjectDown;
    private ImageView mLogbookMenuNodeSymbol;
    private ImageView mLogbookMenuObjectSymbol;

    /**
     * These three are the current selection, set only by displayObject, displayGroup and
     * displayNode from the selection numbers. A null group or node means the whole object or group
     * is meant.
     */
    private NodeGroup   mLogbookGroup;
    private Node        mLogbookNode;
    private RPObject    mLogbookObject;
    /**
     * Snapshot taken by prepareManualEditor and restored by BackPressed when the manual editor
     * closes, so the editor's own arrows do not change the logbook display's selection.
     */
    private NodeGroup   mLogbookGroupBup;
    private Node        mLogbookNodeBup;
    private RPObject    mLogbookObjectBup;

    private Button mLogbookProgressOverlayOK;

    private TextView mLogbookProgressOverlayTitle;
    private TextView mLogbookProgressOverlayStatus;
    private TextView mLogbookProgressOverlayNode;
    private ProgressBar mLogbookProgressOverlayProgress;
    private TextView mLogbookProgressOverlayResult;
    private Button mLogbookProgressOverlayCancel;
    private Button mLogbookProgressOverlayRetry;
    private Button mLogbookProgressOverlayOpen;
    private String mLogbookDescription;

    /**
     * The selection numbers are 1-based positions in the matching ID list. 0 means nothing is
     * chosen. For objects, 0 occurs only when mObjectIDs is empty.
     *
     * These three selections use 0 for "none" or "all". A value n > 0 picks entry n - 1 of
     * mObjectIDs, mGroupIDs or mNodeIDs, so 2 selects the third ID.
     */
    private int     mLogbookObjectNumber = 0;
    /**
     * A group number of 0 shows "all" when groups exist. getObjectData and getGroupData reset the
     * numbers below them to 0.
     */
    private int     mLogbookGroupNumber = 0;
    private int     mLogbookNodeNumber = 0;
    private int     mLogbookObjectNumberBup = 0;
    private int     mLogbookGroupNumberBup = 0;
    private int     mLogbookNodeNumberBup = 0;
    /**
     * Both are set by createLogbookPdf and read by uploadStatusEntryBook. mLogbookNodeId is null
     * when the PDF covers a whole object.
     */
    private String  mLogbookProjectId;
    private String  mLogbookNodeId;

    //Testlog download overlay
    //logbook progress overlay window
    private LinearLayout mLogbookProgressOverlayWindow;
    /**
     * True while the progress overlay serves a PDF export. The testlog callbacks skip their
     * overlay updates while it is set, and the overlay buttons branch on it.
     */
    private boolean mOverlayExport = false;
    /**
     * Cleared whenever a download round ends or restarts.
     */
    private boolean mRetryChoice = false;

    //Object delete menu
    private LinkedHashMap<String, Integer> mNodeDeleteList = new LinkedHashMap<>();
    /**
     * LinkedHashMap keeps insertion order, so iterating these lists returns entries in the order
     * they were added.
     *
     * Display name to ObjectID for the export dialog; ID 0 stands for all projects.
     */
    private LinkedHashMap<String, Integer> mProjectExportList = new LinkedHashMap<>();
    private LinkedHashMap<String, Integer> mObjectDeleteList = new LinkedHashMap<>();
    private LinkedHashMap<String, File>    mProjectImportList = new LinkedHashMap<>();
    /**
     * Set by the import spinner. ImportClick's commit button imports it only when it is non-null.
     */
    private File    mImportFile;
    private ArrayList<String> mImportFileName = new ArrayList<>();
    /**
     * Together these drive the "n of total" text that requestNextLogbook shows. LogbookDisplayInit
     * also uses mTotalNodeNumber as the number of entries to read from mTestlogDisplayList.
     */
    private int     mTotalNodeNumber = 0;
    private int     mCurrentNodeNumber = 0;
    /**
     * Set in initLogbookExport. The upload callbacks compare the reported file with this reference
     * to ignore results for other files.
     */
    private File    mFileUploading;
    /**
     * Target node of each disassociation resend; it starts at 1, not 0.
     *
     * Network address of the node picked for deletion; 0 means none.
     *
     * Node passed to deleteNode once a single-node disassociation ends, whether it succeeded or
     * the user confirms the deletion anyway.
     */
    private int     mDeletingNodeId = 1;
    /**
     * Object picked in DeleteAllNodesClick. 0 means none, and commit does nothing then.
     */
    private int mDeletingObjectId = 0;
    /**
     * Network address of the node whose testlog was requested last. The failure handlers record
     * this ID.
     */
    private int mLogbookCurrentID = 0;

    // ---------------------------------------------------
    // Fields and methods for the purpose of disassociation
    // ---------------------------------------------------

    private View mWindowService;


    private View mWindowServiceTutorial;
    private View mWindowServiceTutorialAdd;
    private TextView mNodesAddFoundText;
    /**
     * Rows of the tutorial's fake node list. Index 0 is always the "add all devices" entry, which
     * is why the found count subtracts 1.
     */
    private ArrayList<AssociationDeviceInfo> mUnassignedNodes = new ArrayList<>();

    //Disassociation
    /**
     * Current tutorial step, read by continueTutorial.
     *
     * Tutorial step; values 4 and 5 change the header of screen 16.
     */
    private int mTutorialActive;
    /**
     * Both delete dialogs reset this to 0 before sending the first request. disassocTimeOut
     * increments it before it checks the limit.
     */
    private int mTimeoutRepeats = 0; //Counter for disassociation time out
    /**
     * Once an error flag is set, the normal download or upload icon is no longer shown. Only
     * cloudStatusIdle clears the flags.
     */
    private boolean mCloudStatusDownloadErrorDetected = false;
    private boolean mCloudStatusUploadErrorDetected = false;
    //Controllers & backUps
    private boolean mObjectChosen;
    private boolean mGroupChosen;
    private boolean mNodeChosen;
    private int mTemporaryEnvironment = 0;

    //manual entry
    private ImageView mManualEditorNodeSymbol;
    private TextView mManualEditorNodeTitle;
    private TextView mManualEditorNodeName;
    private ImageView mManualEditorNodeUp;
    private ImageView mManualEditorNodeDown;
    private TextView mManualEditorGroupTitle;
    private TextView mManualEditorGroupName;
    private ImageView mManualEditorGroupUp;
    private ImageView mManualEditorGroupDown;
    private ImageView mManualEditorObjectSymbol;
    private TextView mManualEditorObjectTitle;
    private TextView mManualEditorObjectName;
    private ImageView mManualEditorObjectUp;
    private ImageView mManualEditorObjectDown;

    //display log menu
    private ImageView mBigImageView;

    /**
     * The two flags follow the check marks through setAgreementCheck. The click handlers act only
     * while both are false, so one choice is taken per showing.
     */
    private boolean mAgreementChecked = false;

    //data protection
    private boolean mDisagreementChecked = false;
    /**
     * The option buttons reset it to false before they open their dialogs. The delete dialogs and
     * the delete-all cancel button branch on it.
     */
    private boolean mTestMesseNoDissassoc = false;   // if set to true, no disassociate command is sent; test parameters are set instead //
    /**
     * Set by either WebView's onPageFinished and polled by agreementLoadingRunner. setAgreement
     * clears it before each load.
     */
    private boolean mFinishedLoadingAgreement = false;

    /**
     * Set by testlogDownloadStarted and cleared by testlogDownloadFinished. The overlay's Cancel
     * button and BackPressed cancel the download only while it is true.
     */
    private boolean mLogbookDownloadRunning = false;

    /**
     * Set by showLogbookErrorsChoice. It turns the overlay's Cancel button into "give up on the
     * failed nodes".
     */
    private boolean mLogbookDownloadFailed = false;
    /**
     * True after init, so the first getNetworkData preselects the active object, group and node.
     * Later calls keep the user's last position when it is still valid.
     */
    private boolean mFirstTimeLogbookMenu = true;
    /**
     * saveCentralConfig returns without saving while this is false. initializeCentralConfig sets
     * it from the stored owner and mode.
     */
    private boolean mCentralCanChange = false;
    /**
     * Raised around programmatic setChecked calls on the top switch so its listener does not save.
     * The listener clears it as well.
     */
    private boolean mAutomaticCentralToggle = false;

    ////////////////////////////////////////////////////////////////////////////////
    /////////   INPUT FILTER AND RUNNABLES   ////////////////////////////////////////
    ////////////////////////////////////////////////////////////////////////////////

    //Limits address input to base32 symbols (upper-casing where possible), at most 4 per edit;
    //the tutorial menu additionally allows 'Z'
    private InputFilter addressFilter = new InputFilter() {
        // Accepts the characters of base32_string exactly as they are. The caller tries an
        // upper-case form only after this check fails.
        private boolean isCharAllowed(char c) {
            if (base32_string.contains(Character.toString(c))) {
                return true;
            }
            // 'Z' is outside base32_string, so it passes only while the service tutorial screen is
            // active.
            return mMenuActive == MENU_SETTINGS_SERVICE_TUTORIAL && Character.toString(c).matches("Z");
        }

        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            // Stays true only if every source character was accepted unchanged and within the
            // limit. Returning null then tells the framework to keep the typed text as it is.
            boolean keepOriginal = true;
            StringBuilder sb = new StringBuilder(end - start);
            int count = 0;
            for (int i = start; i < end; i++) {
                // The count covers only the characters of this one change, not the text already in
                // the field. Pasting "12345" keeps "1234", but typing one character at a time is
                // not limited here.
                if (count >= 4) {
                    keepOriginal = false;
                    break;
                }
                char c = source.charAt(i);
                if (isCharAllowed(c)) {
                    sb.append(c);
                    count++;
                } else {
                    keepOriginal = false;
                    // Example: typing "a7b" gives 'a', which fails but becomes 'A' and passes; '7'
                    // passes; 'b' becomes 'B', which is not in the set, so it is dropped. The
                    // result is "A7", and because a character changed, that replacement is
                    // returned.
                    char bigC = Character.toString(c).toUpperCase().charAt(0);
                    if (isCharAllowed(bigC)) {
                        sb.append(bigC);
                        count++;
                    }
                }
            }
            if (keepOriginal) {
                return null;
            }
            // Spans from a styled source are copied onto the filtered text so that styling such as
            // composing marks survives the replacement.
            if (source instanceof Spanned) {
                SpannableString sp = new SpannableString(sb);
                TextUtils.copySpansFrom((Spanned) source, start, sb.length(), null, sp, 0);
                return sp;
            }
            return sb;
        }
    };

    //Waits until the agreement has loaded, then scrolls to the top and shows the check boxes
    Runnable agreementLoadingRunner = new Runnable() {
        @Override
        public void run() {
            // Polls every 250 ms until a page load finishes, so it keeps rescheduling itself as
            // long as the flag stays false.
            if (mFinishedLoadingAgreement) {
                mSettingsUserAgreementScroll.scrollTo(0, 0);
                // The check boxes appear 100 ms after scrolling to the top. setAgreement hid them
                // before the load began.
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mSettingsUserDisagreementCheck.setVisibility(View.VISIBLE);
                        mSettingsUserAgreementCheck.setVisibility(View.VISIBLE);
                        mSettingsUserDisagreementCheckText.setVisibility(View.VISIBLE);
                        mSettingsUserAgreementCheckText.setVisibility(View.VISIBLE);
                    }
                }, 100L);
            } else {
                mHandler.postDelayed(agreementLoadingRunner, 250L);
            }
        }
    };

    //Hides the bottom menu in the options menu while the keyboard pushes the layout up
    public Runnable KeyboardRunner = new Runnable() {
        @Override
        public void run() {
            // When the application is no longer alive the runnable is handed to the controller to
            // run after the restart, and this loop does not post again.
            if (mController.isApplicationStillLiving()) {
                // The loop continues only while the options screen is active, because the repost
                // sits inside this branch. Leaving options ends it.
                if (mBottomMenu != null && mMenuActive == MENU_SETTINGS_OPTIONS) {
                    // A drop of more than 100 px from the first-layout bottom counts as the
                    // keyboard being open. Example: mLastBottom 1800 and a current bottom of 1100
                    // give 700, so the menu is hidden. The menu is never shown again here.
                    if (mLastBottom - mMainLayout.getBottom() > 100) {
                        mBottomMenu.setVisibility(View.GONE);
                    }
                    mHandler.postDelayed(KeyboardRunner, 500L);
                }
            } else {
                mController.doAfterRestart(this);
            }
        }
    };

    //Repeats the disassociation request every second, gives up after 4 attempts
    private Runnable disassocTimeOut = new Runnable() {
        @Override
        public void run() {
            if (mController.isApplicationStillLiving()) {
                // Trace: the first run after 1 s makes the counter 1 and resends, runs 2 and 3
                // resend again, and run 4 reports the timeout. The original request plus three
                // resends span about four seconds. deviceDisassociated removes this callback when
                // a reply comes.
                mTimeoutRepeats++;
                if (mTimeoutRepeats >= 4) {
                    mController.disassociateNodeTimeout();
                } else {
                    mController.disassociateNode(mDeletingNodeId);
                    mHandler.postDelayed(disassocTimeOut, 1000L);
                }
            } else {
                mController.doAfterRestart(this);
            }
        }
    };

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// The layout is only inflated once; later calls reuse the existing root view.
		if(mRootView == null)
		{
			// Inflates with attachToRoot false, so the container attaches the returned view. The
			// if around it keeps every later call from inflating a second tree.
			mRootView = inflater.inflate(R.layout.fragment_settings, container, false);

			mFromLocale = getArguments().getBoolean("settings_fragment_state");
			mObjectChosen = getArguments().getBoolean("active_object");
			mGroupChosen = getArguments().getBoolean("active_group");
			mNodeChosen = getArguments().getBoolean("active_node");

			mSettingsTitle = (TextView)mRootView.findViewById(R.id.SettingsFragmentTitle);
			mSettingsTitleSymbol = (ImageView)mRootView.findViewById(R.id.SettingsFragmentSymbol);
			mSettingsMenu = (LinearLayout)mRootView.findViewById(R.id.SettingsMenu);

			// Settings menu buttons.
			DynamicButton mMenuInfo = (DynamicButton)mRootView.findViewById(R.id.SettingsInfo);
			DynamicButton mMenuOptions = (DynamicButton)mRootView.findViewById(R.id.SettingsOptions);
			DynamicButton mMenuLogbook = (DynamicButton)mRootView.findViewById(R.id.SettingsLogbook);
			DynamicButton mMenuLogout = (DynamicButton)mRootView.findViewById(R.id.SettingsLogout);
			mMenuService = (DynamicButton)mRootView.findViewById(R.id.SettingsService);
			mMenuCentral = (DynamicButton)mRootView.findViewById(R.id.SettingsCentral);

			mObjectsSymbolsMenu = (LinearLayout)mRootView.findViewById(R.id.ManualEditorImagesMenu);
			mObjectsSymbolsCancel = (LinearLayout)mObjectsSymbolsMenu.findViewById(R.id.SymbolMenuCancel);
			mObjectsSymbolsCamera = (TextView)mObjectsSymbolsMenu.findViewById(R.id.SymbolMenuCamera);
			mObjectsSymbolsFile = (TextView)mObjectsSymbolsMenu.findViewById(R.id.SymbolMenuFile);
			mObjectsSymbolsBG = (LinearLayout)mRootView.findViewById(R.id.ManualEditorImagesBG);

			mMainLayout = (LinearLayout)mRootView.findViewById(R.id.SettingsMainLayout);

			LinearLayout mTopBar = (LinearLayout)mRootView.findViewById(R.id.SettingsTopBar);
			mTopBack = (LinearLayout)mTopBar.findViewById(R.id.LogoBack);
			mTopHelp = (LinearLayout)mTopBar.findViewById(R.id.LogoHelp);
			mTopLogo = (ImageView)mTopBar.findViewById(R.id.Logo);
			mLogoTextWindow = (LinearLayout)mTopBar.findViewById(R.id.LogoTextWindow);
			mLogoText = (TextView)mTopBar.findViewById(R.id.LogoText);
			LinearLayout mTopCloudStatus = (LinearLayout)mTopBar.findViewById(R.id.LogoCloudStatus);
			mTopCloudStatusImage = (ImageView)mTopBar.findViewById(R.id.LogoCloudStatusImage);

			mBigImageView = (ImageView)mRootView.findViewById(R.id.ManualEditorBigImageView);

			mTopHelp.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View view)
				{
					HelpPressed();
				}
			});

			mTopBack.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View view)
				{
					BackPressed();
				}
			});

			mMenuInfo.setMainClick(new View.OnClickListener()
			{
				@Override
				public void onClick(View view)
				{
					if(mMenuActive == MENU_SETTINGS)
					{
						MenuInfoClick();
					}
				}
			});

			mMenuOptions.setMainClick(new View.OnClickListener()
			{
				@Override
				public void onClick(View view)
				{
					if(mMenuActive == MENU_SETTINGS)
					{
						MenuOptionsClick();
					}
				}
			});

			mMenuLogbook.setMainClick(new View.OnClickListener()
			{
				@Override
				public void onClick(View view)
				{
					if(mMenuActive == MENU_SETTINGS)
					{
						MenuLogbookClick();
					}
				}
			});

			mMenuService.setMainClick(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					if(mMenuActive == MENU_SETTINGS)
					{
						MenuServiceClick();
					}
				}
			});

			mMenuCentral.setMainClick(new View.OnClickListener()
			{
				@Override
				public void onClick(View view)
				{
					if(mMenuActive == MENU_SETTINGS)
					{
						MenuCentralConfigClick();
					}
				}
			});

			// Logout asks first. Confirming shows the LogoutProgress overlay before the
			// controller's logout starts.
			mMenuLogout.setMainClick(new View.OnClickListener()
			{
				@Override
				public void onClick(View view)
				{
					if(mMenuActive == MENU_SETTINGS)
					{
						AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
						alert.setTitle(getString(R.string.logout_query_title));
						alert.setMessage(getString(R.string.logout_query_message));

						alert.setPositiveButton(getString(R.string.objects_create_error_ok), new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog, int whichButton)
							{
								LinearLayout howto = (LinearLayout)mRootView.findViewById(R.id.LogoutProgress);
								howto.setVisibility(View.VISIBLE);
								mController.logoutWithPrompt();
							}
						});

						alert.setNegativeButton(getString(R.string.Cancel_Noun), new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog, int whichButton)
							{
								// Canceled.
							}
						});

						alert.show();
					}
				}
			});

			// The full-size image that displayImage shows closes when it is tapped.
			mBigImageView.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View view)
				{
					mBigImageView.setVisibility(View.GONE);
				}
			});

			// Initialize baseline settings.
			mMenuService.setVisibility(View.GONE);
			mMenuCentral.setVisibility(View.GONE);

			// init must run after every view lookup above, because it calls initBottomMenu,
			// initSymbolMenu and updateTitle, which use those fields.
			init();
		}

		return mRootView;
	}

	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);
		// The host activity must implement ActivityController, or this cast throws
		// ClassCastException. The five calls below make this fragment the receiver of every
		// callback interface it implements.
		mController = (ActivityController)activity;
		mController.setBackListener(this);
		mController.setNodeListener(this);
		mController.setDisassociationListener(this);
		mController.setCloudStatusListener(this);
		mController.setImageListener(this);
	}

	@Override
	public void onResume()
	{
		super.onResume();
		// Registration is repeated on every resume so the controller's listener slots point at
		// this fragment whenever it returns to the foreground. isAdded skips the calls once the
		// fragment is no longer attached.
		if(isAdded())
		{
			mController.setBackListener(this);
			mController.setNodeListener(this);
			mController.setDisassociationListener(this);
			mController.setCloudStatusListener(this);
			mController.setImageListener(this);
		}
	}

	@Override
	public void onStop()
	{
		super.onStop();
	}

	@Override
	public void onDetach()
	{
		super.onDetach();
	}

	@Override
	public boolean BackPressed()
	{
		// The keyboard is hidden before any screen change. When no view has focus, a new
		// unattached View supplies the window token passed to hideSoftInputFromWindow.
		View view = this.getActivity().getCurrentFocus();
		if(view == null)
		{
			view = new View(getActivity());
		}

		InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(view.getWindowToken(), 0);

		// From the main menu, back leaves the settings fragment through the controller instead of
		// changing screens.
		if(mMenuActive == MENU_SETTINGS)
		{
			mController.swapBack();
		}
		else if(mMenuActive == MENU_SETTINGS_DISASSOCIATION || mMenuActive == MENU_SETTINGS_DISASSOCIATION_SINGLE)
		{
			// Back does not change the menu here.
		}
		else if(mMenuActive == MENU_SETTINGS_LOGBOOK_DISPLAY)
		{
			// Return to the logbook menu.
			loadLogbookMenuWindow(true);
			loadLogbookDisplayWindow(false);
			mBottomManual.setVisibility(View.GONE);
			mBottomExport.setVisibility(View.GONE);

			mMenuActive = MENU_SETTINGS_LOGBOOK_MENU;
		}
		else if(mMenuActive == MENU_SETTINGS_MANUAL_EDITOR)
		{
			// Return to the logbook display.
			mLogbookObjectNumber = mLogbookObjectNumberBup;
			mLogbookObject = mLogbookObjectBup;
			displayObject();
			getObjectData();

			mLogbookGroupNumber = mLogbookGroupNumberBup;
			mLogbookGroup = mLogbookGroupBup;
			displayGroup();
			getGroupData();

			mLogbookNodeNumber = mLogbookNodeNumberBup;
			mLogbookNode = mLogbookNodeBup;
			displayNode();

			// The editor closes and the main layout hidden by prepareManualEditor returns,
			// together with the two display buttons.
			loadManualEntryEditorWindow(false);

			mMainLayout.setVisibility(View.VISIBLE);
			mBottomManual.setVisibility(View.VISIBLE);
			mBottomExport.setVisibility(View.VISIBLE);

			mMenuActive = MENU_SETTINGS_LOGBOOK_DISPLAY;
		}
		else if(mMenuActive == MENU_SETTINGS_USER_AGREEMENT)
		{
			// Return to the info menu.
			loadUserAgreementWindow(false);
			loadInfoWindow(true);

			mMenuActive = MENU_SETTINGS_INFO;
			updateTitle();
		}
		else if(mMenuActive == MENU_SETTINGS_DATA_PROTECTION)
		{
			// Return to the info menu.
			loadUserAgreementWindow(false);
			loadInfoWindow(true);

			mMenuActive = MENU_SETTINGS_INFO;
			updateTitle();
		}
		else if(mMenuActive == MENU_SETTINGS_LOGBOOK_EXPORT)
		{
			// Return to the logbook display.
			loadLogbookProgressWindow(false);

			mMenuActive = MENU_SETTINGS_LOGBOOK_DISPLAY;
		}
		else if(mMenuActive == MENU_SETTINGS_OPTIONS && mController.isTempEnvActive())
		{
			openEnvSwapQuery();
		}
		else if(mMenuActive == MENU_SETTINGS_CENTRAL)
		{
			// Save central config and return to the menu.
			saveCentralConfig();
			loadCentralConfigWindow(false);
			mSettingsMenu.setVisibility(View.VISIBLE);
			mBottomManual.setVisibility(View.GONE);

			mMenuActive = MENU_SETTINGS;
			updateTitle();
		}
		else if(mMenuActive == MENU_SETTINGS_LOGBOOK_MENU)
		{
			// Return to the menu.
			if(mLogbookDownloadRunning)
			{
				mController.cancelDownload();
			}
			loadLogbookProgressWindow(false);
			loadOptionsWindow(false);
			loadInfoWindow(false);
			loadLogbookMenuWindow(false);
			mSettingsMenu.setVisibility(View.VISIBLE);
			mBottomManual.setVisibility(View.GONE);

			mMenuActive = MENU_SETTINGS;
			updateTitle();
		}
		else if(mMenuActive == MENU_SETTINGS_SERVICE)
		{
			// Return to the menu.
			loadServiceWindow(false);
			mSettingsMenu.setVisibility(View.VISIBLE);

			mMenuActive = MENU_SETTINGS;
			updateTitle();
		}
		else if(mMenuActive == MENU_SETTINGS_SERVICE_TUTORIAL)
		{
			// Ask whether to stop the tutorial.
			showStopTutorialDialog();
		}
		else
		{
			// Return to the menu.
			loadOptionsWindow(false);
			loadInfoWindow(false);
			loadLogbookMenuWindow(false);
			mSettingsMenu.setVisibility(View.VISIBLE);
			mBottomManual.setVisibility(View.GONE);

			mMenuActive = MENU_SETTINGS;
			updateTitle();
		}

		// Make sure the temporary network is stopped.
		mController.stopTemporaryNetwork();

		// Always returns true, so the controller treats every back press as consumed by this
		// fragment.
		return true;
	}

	public void openEnvSwapQuery()
	{
		AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
		alert.setTitle(getString(R.string.environment_swap_query_title));
		alert.setMessage(getString(R.string.environment_swap_query_message));

		alert.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int whichButton)
			{
				// Yes applies the environment picked in the options spinner. No returns to the
				// main menu and leaves the current environment unchanged.
				mController.setEnvironment(mController.getTemporaryEnvironment());
			}
		});

		alert.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int whichButton)
			{
				loadOptionsWindow(false);
				loadInfoWindow(false);
				loadLogbookMenuWindow(false);
				mSettingsMenu.setVisibility(View.VISIBLE);
				mBottomManual.setVisibility(View.GONE);

				mMenuActive = MENU_SETTINGS;
				updateTitle();
			}
		});

		alert.show();
	}

	public void HelpPressed()
	{

	}

	public void init()
	{
		// Node wins over group and group over object, so a chosen node gives 3 whatever the other
		// two flags say.
		if(mNodeChosen)
		{
			mStatusActive = 3;
		}
		else if(mGroupChosen)
		{
			mStatusActive = 2;
		}
		else if(mObjectChosen)
		{
			mStatusActive = 1;
		}
		else
		{
			mStatusActive = 0;
		}

		initBottomMenu();
		initSymbolMenu();

		mTopHelp.setVisibility(View.VISIBLE);
		mTopBack.setVisibility(View.VISIBLE);

		mMenuActive = MENU_SETTINGS;
		mFirstTimeLogbookMenu = true;
		// The service button appears if the user may start the tutorial or already may use master
		// delete in the app.
		if(mController.checkForPermission("UnlockTutorialForMasterdelete") || mController.checkForPermission("UseMasterdeleteInWbapp"))
		{
			mMenuService.setVisibility(View.VISIBLE);
		}

		// The central button shows only when the feature is on and the login is a guest or the
		// user level is installer or manufacturer. For other users it stays hidden from
		// onCreateView.
		if(mController.isCentralFeatureEnabled())
		{
			if(mController.getLoginLevel() == MainActivity.LoginLevel.GUEST || mController.getUserLevel() == MainActivity.UserLevel.INSTALLER || mController.getUserLevel() == MainActivity.UserLevel.MANUFACTURER)
			{
				mMenuCentral.setVisibility(View.VISIBLE);
			}
		}
		else
		{
			mMenuCentral.setVisibility(View.GONE);
		}

		updateTitle();

		// Remember the bottom of the main layout after the first layout pass.
		mMainLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
		{
			@Override
			public void onGlobalLayout()
			{
				mLastBottom = mMainLayout.getBottom();
				mMainLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
			}
		});

		if(mFromLocale)
		{
			MenuOptionsClick();
		}
	}

	public void initBottomMenu()
	{
		// Each block runs only while its field is null. A ViewStub leaves the tree once inflated,
		// so a second lookup of the stub ID would find nothing.
		if(mBottomManual == null)
		{
			mBottomManual = ((ViewStub)mRootView.findViewById(R.id.BottomManualStub)).inflate();

			// The manual entry button is given bottom gravity inside its LinearLayout parent.
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			lp.gravity = Gravity.BOTTOM;
			mBottomManual.setLayoutParams(lp);

			mBottomManual.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View view)
				{
					prepareManualEditor();
				}
			});
		}

		if(mBottomExport == null)
		{
			mBottomExport = ((ViewStub)mRootView.findViewById(R.id.BottomExport2Stub)).inflate();

			mBottomExport.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View view)
				{
					// Export starts only when the controller reports the logbook permissions.
					// permissionGranted below repeats initLogbookExport once a missing permission
					// has been granted.
					if(mController.checkPermissionsForLogbook())
					{
						initLogbookExport();
					}
				}
			});
		}

		if(mBottomAdd == null)
		{
			mBottomAdd = ((ViewStub)mRootView.findViewById(R.id.BottomAddStub)).inflate();
			mBottomAdd.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View view)
				{
					// The Add button advances the tutorial only from step 4 to step 5. It opens
					// the fake node list and swaps the Add, Test and ID buttons for Scan and OK.
					if(mMenuActive == MENU_SETTINGS_SERVICE_TUTORIAL)
					{
						if(mTutorialActive == 4)
						{
							mTutorialActive = 5;
							loadServiceTutorialAddWindow(true);
							mBottomAdd.setVisibility(View.GONE);
							mBottomTest.setVisibility(View.GONE);
							mBottomID.setVisibility(View.GONE);
							mBottomScan.setVisibility(View.VISIBLE);
							mBottomOK.setVisibility(View.VISIBLE);
							updateTitle();
						}
					}
				}
			});
			mBottomAdd.setVisibility(View.GONE);
		}

		if(mBottomScan == null)
		{
			mBottomScan = ((ViewStub)mRootView.findViewById(R.id.BottomScanStub)).inflate();
			mBottomScanImage = (ImageView)mBottomScan.findViewById(R.id.BottomScanImage);
			mBottomScan.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View view)
				{
					// The Scan button acts only at step 5. It moves to step 6, and the animation's
					// end starts the final tutorial dialog.
					if(mMenuActive == MENU_SETTINGS_SERVICE_TUTORIAL)
					{
						if(mTutorialActive == 5)
						{
							mTutorialActive = 6;

							// Spin the scan image.
							RotateAnimation anim = new RotateAnimation(0f, 350f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
							// The scan icon turns 350 degrees in 700 ms with one repeat, so it
							// plays twice for about 1400 ms. The repeat callback fills the list
							// halfway through, and the end callback continues the tutorial.
							anim.setInterpolator(new LinearInterpolator());
							anim.setRepeatCount(1);
							anim.setDuration(700);
							anim.setAnimationListener(new Animation.AnimationListener()
							{
								@Override
								public void onAnimationStart(Animation animation)
								{
								}

								@Override
								public void onAnimationEnd(Animation animation)
								{
									continueTutorial();
								}

								@Override
								public void onAnimationRepeat(Animation animation)
								{
									// The list is rebuilt with two entries. Both are inserted at
									// index 0, so "add all devices" ends up first and the tutorial
									// node second, and the found count shows size minus 1, that is
									// 1.
									AssociationDeviceInfo info = new AssociationDeviceInfo(getString(R.string.Tutorial_node_text));
									info.specialAllButton = false;
									mUnassignedNodes.clear();
									mUnassignedNodes.add(0, info);
									mUnassignedNodes.add(0, new AssociationDeviceInfo(getString(R.string.add_all_devices)));
									if(mNodesAdapter != null)
									{
										mNodesAdapter.notifyDataSetChanged();
									}
									if(mNodesAddFoundText != null)
									{
										mNodesAddFoundText.setText(getString(R.string.nodes_add_found, Integer.toString(mUnassignedNodes.size() - 1)));
									}
								}
							});

							mBottomScanImage.startAnimation(anim);
						}
					}
				}
			});
			mBottomScan.setVisibility(View.GONE);
		}

		if(mBottomOK == null)
		{
			mBottomOK = ((ViewStub)mRootView.findViewById(R.id.BottomOKStub)).inflate();
			// OK, Test and ID are inflated disabled with grey graphics. No shown code enables
			// them, so the tutorial only displays them.
			mBottomOK.setEnabled(false);

			View graphic = mBottomOK.findViewById(R.id.ButtonGraphic);
			graphic.setBackgroundResource(R.drawable.neo_button_ok_all_grey);
			mBottomOK.setVisibility(View.GONE);
		}

		if(mBottomTest == null)
		{
			mBottomTest = ((ViewStub)mRootView.findViewById(R.id.BottomTestStub)).inflate();
			mBottomTest.setEnabled(false);

			View symbol = mBottomTest.findViewById(R.id.BottomTestSymbol);
			symbol.setBackgroundResource(R.drawable.a_menu_button_circle_grey);
			mBottomTest.setVisibility(View.GONE);
		}

		if(mBottomID == null)
		{
			mBottomID = ((ViewStub)mRootView.findViewById(R.id.BottomIDStub)).inflate();
			mBottomID.setEnabled(false);

			View symbol = mBottomID.findViewById(R.id.BottomIDSymbol);
			symbol.setBackgroundResource(R.drawable.neo_button_ok_all_grey);
			mBottomID.setVisibility(View.GONE);
		}

		// The bottom menu container starts hidden. The buttons inside it are shown and hidden one
		// by one by the screens that use them.
		mBottomMenu = (LinearLayout)mRootView.findViewById(R.id.BottomMenu);
		mBottomMenu.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				HelpPressed();
			}
		});
		mBottomMenu.setVisibility(View.GONE);
	}

	/**
	 * The controller calls this once the logbook permission is granted, which continues the export
	 * that the export button could not start.
	 */
	@Override
	public void permissionGranted()
	{
		// Permission was accepted, continue the export.
		initLogbookExport();
	}

	/**
	 * export true resumes ExportClick and false resumes ImportClick, whichever was waiting for the
	 * permission.
	 */
	@Override
	public void permissionGrantedAlternate(boolean export)
	{
		// Permission was accepted, continue the import or export.
		if(export)
		{
			ExportClick();
		}
		else
		{
			ImportClick();
		}
	}

    public void openCurrentLogbook()
    {
        // Opens only a PDF file that still exists. FileProvider gives the viewer a content Uri
        // with a read grant, and NO_HISTORY keeps the viewer out of the back stack.
        if(mFileUploading != null && mFileUploading.exists())
        {
            Uri path = FileProvider.getUriForFile(getActivity(), "lordetro.rpbluetoothcontrol.fileprovider", mFileUploading);
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(path, "application/pdf");
            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NO_HISTORY);
            // resolveActivity returns null when no installed app handles PDFs. A toast is shown
            // then instead of starting an intent that would throw.
            if(intent.resolveActivity(getActivity().getPackageManager()) == null)
                Toast.makeText(getActivity(), getString(R.string.no_pdf_reader_found), Toast.LENGTH_LONG).show();
            else
                startActivity(intent);
        }
    }
    public void initLogbookExport()
    {
        // Setting the export screen lets BackPressed close the overlay back to the display, and
        // the upload callbacks accept results only while this value is set.
        mMenuActive = MENU_SETTINGS_LOGBOOK_EXPORT;
        mOverlayExport = true;
        loadLogbookProgressWindow(true);
        mLogbookProgressOverlayOpen.setVisibility(View.GONE);
        mLogbookProgressOverlayCancel.setVisibility(View.VISIBLE);
        mLogbookProgressOverlayOK.setVisibility(View.GONE);
        // The bar counts steps: 1 when the PDF exists, 2 after the PDF upload. Guest and dev
        // logins skip the cloud, so their maximum is 1.
        if(mController.getLoginLevel() == MainActivity.LoginLevel.GUEST || mController.getLoginLevel() == MainActivity.LoginLevel.DEV)
            mLogbookProgressOverlayProgress.setMax(1); //if a guest or dev, we skip upload to the cloud
        else
            mLogbookProgressOverlayProgress.setMax(3);
        mLogbookProgressOverlayProgress.setProgress(0);
        mLogbookProgressOverlayNode.setVisibility(View.GONE);
        mLogbookProgressOverlayTitle.setText(getString(R.string.logbook_export));
        mLogbookProgressOverlayStatus.setText(getString(R.string.logbook_export_create));
        mLogbookProgressOverlayWindow.setVisibility(View.VISIBLE);
        mLogbookProgressOverlayResult.setVisibility(View.GONE);

        // Posting runs the PDF build after the current message returns, so the overlay can be
        // drawn before the long layout work on the same thread.
        mHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
                mFileUploading = createLogbookPdf();
                // A null file means creation or writing failed, so the overlay switches from
                // progress to an error text.
                if(mFileUploading != null)
                {
                    if(mController.getLoginLevel() == MainActivity.LoginLevel.GUEST || mController.getLoginLevel() == MainActivity.LoginLevel.DEV)
                    {
                        //we want to give the user options for GUESTS
                        mLogbookProgressOverlayProgress.setProgress(1);
                        mLogbookProgressOverlayStatus.setText(getString(R.string.logbook_export_success_offline));
                        mLogbookProgressOverlayOpen.setVisibility(View.VISIBLE);
                    }
                    else
                    {
                        mLogbookProgressOverlayProgress.setProgress(1);
                        mLogbookProgressOverlayStatus.setText(getString(R.string.logbook_export_upload));
                        uploadLogbookPdf(mFileUploading);
                    }
                }
                else
                {
                    mLogbookProgressOverlayWindow.setVisibility(View.GONE);
                    mLogbookProgressOverlayResult.setVisibility(View.VISIBLE);
                    mLogbookProgressOverlayResult.setText(getString(R.string.logbook_export_error));
                }
            }
        });
    }


    public void loadOptionsWindow(boolean visible)
    {
        // Inflation happens only on the first visible call. Hiding a never-shown window does
        // nothing, and later calls only toggle visibility.
        if(mWindowOptions == null && visible)//load
        {
            mWindowOptions = ((ViewStub) mRootView.findViewById(R.id.SettingsOptionsWindowStub)).inflate();
            mLanguageSelector = (Spinner) mWindowOptions.findViewById(R.id.SettingsLanguageSpinner);
            mEnvironmentSelector = (Spinner) mWindowOptions.findViewById(R.id.SettingsEnvironmentSpinner);
            Switch mAutoconnect = (Switch) mWindowOptions.findViewById(R.id.SettingsAutoConnect);
            LinearLayout mAdminSettings = (LinearLayout) mWindowOptions.findViewById(R.id.AdminSettings);
            LinearLayout mDeveloperSettings = (LinearLayout) mWindowOptions.findViewById(R.id.DeveloperSettings);
            LinearLayout mOfflineSettings = (LinearLayout) mWindowOptions.findViewById(R.id.OfflineSettings);
            Button mDisassociateNode = (Button) mWindowOptions.findViewById(R.id.SettingsDisassociateNode);
            Button mDeleteAll = (Button) mWindowOptions.findViewById(R.id.SettingsDeleteAllNodes);
            Button mMasterDelete = (Button) mWindowOptions.findViewById(R.id.SettingsMasterDelete);
            Button mMasterDelete2 = (Button) mWindowOptions.findViewById(R.id.SettingsMasterDelete2);
            Button mExportButton = (Button) mWindowOptions.findViewById(R.id.settingsExportButton);
            Button mImportButton = (Button) mWindowOptions.findViewById(R.id.settingsImportButton);
            Switch mGPSEnabled = (Switch) mWindowOptions.findViewById(R.id.SettingsGPSEnable);
            mAutoconnectOn = (TextView) mWindowOptions.findViewById(R.id.SettingsAutoConnectOn);
            mAutoconnectOff = (TextView) mWindowOptions.findViewById(R.id.SettingsAutoConnectOff);
            mGPSEnabledOn = (TextView) mWindowOptions.findViewById(R.id.SettingsGPSEnableOn);
            mGPSEnabledOff = (TextView) mWindowOptions.findViewById(R.id.SettingsGPSEnableOff);

            //Sett up the spinner for languages
            String[] myResArray = getResources().getStringArray(R.array.language_arrays);
            // Arrays.asList wraps the resource array without copying, so the adapter shows the
            // entries in resource order.
            List<String> shortOptions = Arrays.asList(myResArray);
            NeoArrayAdapter langAdapter = new NeoArrayAdapter(getActivity(), R.layout.neo_spinner_item, shortOptions);
            mLanguageSelector.setAdapter(langAdapter);
            mLanguageSelector.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
            {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
                {
                    ((TextView) parent.getChildAt(0)).setTextColor(getResources().getColor(R.color.alt_text_dark));
                    LanguageSelect(parent, position);
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent)
                {
                }
            });
            //choose which element is initial
            mLanguageSelector.post(new Runnable()
            {
                @Override
                public void run()
                {
                    // The initial selection is posted so it happens after the spinner is laid out.
                    // Locale 1 maps to position 0 and locale 2 to position 1, and other values
                    // keep the default. Because LanguageSelect prompts only when the locale
                    // differs, this selection shows no dialog.
                    switch(mController.getLocale())
                    {
                        case 1:
                            mLanguageSelector.setSelection(0);
                            break;
                        case 2:
                            mLanguageSelector.setSelection(1);
                            break;
                    }
                }
            });

            //deal with autoconnect
            mAutoconnect.setOnCheckedChangeListener(new Switch.OnCheckedChangeListener()
            {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
                {
                    if(isChecked)
                    {
                        mAutoconnectOff.setVisibility(View.GONE);
                        mAutoconnectOn.setVisibility(View.VISIBLE);
                    }
                    else
                    {
                        mAutoconnectOn.setVisibility(View.GONE);
                        mAutoconnectOff.setVisibility(View.VISIBLE);
                    }
                    mController.setAutoconnect(isChecked);
                }
            });
            // The listener is attached before setChecked, so a stored true fires it once, switches
            // the On and Off labels and writes the same value back through setAutoconnect.
            mAutoconnect.setChecked(mController.getAutoconnect());

            //Sort out appropriate section for displaying and actions for deleting nodes and importing/exporting
            if(mController.getLoginLevel() == MainActivity.LoginLevel.GUEST)
                mOfflineSettings.setVisibility(View.VISIBLE);
            else
                mOfflineSettings.setVisibility(View.GONE);
            // Janitors lose import, admin, developer and every delete control. The branches below
            // grant more for installers and most for other users.
            if(mController.getUserLevel() == MainActivity.UserLevel.JANITOR)
            {
                mImportButton.setVisibility(View.GONE);
                mAdminSettings.setVisibility(View.GONE);
                mDisassociateNode.setVisibility(View.GONE);
                mDeleteAll.setVisibility(View.GONE);
                mDeveloperSettings.setVisibility(View.GONE);
                mMasterDelete.setVisibility(View.GONE);
                mMasterDelete2.setVisibility(View.GONE);
            }
            else
            {
                // The single-node disassociate button is visible only when the settings were
                // opened with a node chosen.
                if(mStatusActive == 3)
                    mDisassociateNode.setVisibility(View.VISIBLE);
                mDisassociateNode.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        mTestMesseNoDissassoc = false;
                        DeleteNodeClick();
                    }
                });
                mDeleteAll.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        mTestMesseNoDissassoc = false;
                        // Address 0 is sent first, as in DeleteAllNodesClick. Only when the
                        // controller accepts it does the overlay open, and every known node is
                        // then deleted locally at once, before deviceDisassociated reports.
                        if(!mController.disassociateNode(0))
                            Toast.makeText(getActivity(), getString(R.string.bridge_error), Toast.LENGTH_LONG).show();
                        else
                        {
                            //Open the delete-all window and delete every node
                            mMenuActive = MENU_SETTINGS_DISASSOCIATION;
                            loadDeleteAllWindow(true);
                            for(Node node:mController.getAllDevices())
                                mController.deleteNode(node.NodeNetworkAddress);
                        }
                    }
                });
                mImportButton.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        if (mController.checkPermissionsForDataImport())
                            ImportClick();
                    }
                });
                // Installers keep import and, with a chosen node, the disassociate button, but
                // lose admin, developer, delete-all and master delete.
                if(mController.getUserLevel() == MainActivity.UserLevel.INSTALLER)
                {
                    mImportButton.setVisibility(View.VISIBLE);
                    mAdminSettings.setVisibility(View.GONE);
                    mDeleteAll.setVisibility(View.GONE);
                    mDeveloperSettings.setVisibility(View.GONE);
                    mMasterDelete.setVisibility(View.GONE);
                    mMasterDelete2.setVisibility(View.GONE);
                }
                else
                {
                    mImportButton.setVisibility(View.VISIBLE);
                    mAdminSettings.setVisibility(View.VISIBLE);
                    mDeleteAll.setVisibility(View.VISIBLE);

                    //Developer Options
                    mDeveloperSettings.setVisibility(View.VISIBLE);
                    mMasterDelete.setVisibility(View.VISIBLE);
                    mMasterDelete2.setVisibility(View.VISIBLE);

                    //Open the master deleter
                    mMasterDelete.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
                            View layout = getActivity().getLayoutInflater().inflate(R.layout.master_deleter, null);

                            mMasterDeleterAddress = (EditText) layout.findViewById(R.id.MasterDeleterAddress);
                            mMasterDeleterAuth = (EditText) layout.findViewById(R.id.MasterDeleterAuth);
                            mMasterDeleterError = (TextView) layout.findViewById(R.id.MasterDeleterError);
                            Button commit = (Button) layout.findViewById(R.id.MasterDeleterCommit);
                            Button cancel = (Button) layout.findViewById(R.id.MasterDeleterCancel);

                            commit.setOnClickListener(new View.OnClickListener()
                            {
                                @Override
                                public void onClick(View v)
                                {
                                    String address = mMasterDeleterAddress.getText().toString();
                                    String authcode = mMasterDeleterAuth.getText().toString();
                                    // The auth code must be exactly 16 characters, read as four
                                    // 4-digit hex groups. Example: "000100020003000A" gives [1, 2,
                                    // 3, 10]. The address is parsed as a decimal int. A non-hex
                                    // group or a non-number address shows the format error and
                                    // leaves the dialog open.
                                    if(authcode.length() == 16)
                                    {
                                        try
                                        {
                                            int addressNumber = Integer.parseInt(address);
                                            ArrayList<Integer> authcodeNumber = new ArrayList<>();
                                            for (int i = 0; i < 4; i++)
                                            {
                                                String authcodeSub = authcode.substring(i * 4, (i * 4) + 4);
                                                int authcodeSubNumber = Integer.parseInt(authcodeSub, 16);
                                                authcodeNumber.add(authcodeSubNumber);
                                            }
                                            mController.masterDelete(addressNumber, authcodeNumber);
                                            View view = getActivity().getCurrentFocus();
                                            if (view == null)
                                                view = new View(getActivity());
                                            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                                            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                                            // The dialog reaches the buttons through their tags,
                                            // because it is created only after these listeners are
                                            // set.
                                            AlertDialog dialog = (AlertDialog) v.getTag();
                                            dialog.dismiss();
                                        }
                                        catch(NumberFormatException e)
                                        {
                                            mMasterDeleterError.setText(getString(R.string.master_delete_error_format));
                                        }
                                    }
                                    else if(authcode.length() > 16)
                                        mMasterDeleterError.setText(getString(R.string.master_delete_error_long));
                                    else
                                        mMasterDeleterError.setText(getString(R.string.master_delete_error_short));
                                }
                            });

                            cancel.setOnClickListener(new View.OnClickListener()
                            {
                                @Override
                                public void onClick(View v)
                                {
                                    View view = getActivity().getCurrentFocus();
                                    if (view == null)
                                        view = new View(getActivity());
                                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                                    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                                    AlertDialog dialog = (AlertDialog) v.getTag();
                                    dialog.dismiss();
                                }
                            });

                            alert.setView(layout);
                            AlertDialog dialog = alert.create();
                            cancel.setTag(dialog);
                            commit.setTag(dialog);
                            dialog.show();
                        }
                    });

                    // The second master delete needs a connected bridge and an address of exactly
                    // four characters, passed on as a string. The auth code follows the same
                    // 16-character hex rule as above.
                    mMasterDelete2.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
                            View layout = getActivity().getLayoutInflater().inflate(R.layout.master_deleter_2, null);

                            mMasterDeleterAddress = (EditText) layout.findViewById(R.id.MasterDeleterAddress);
                            mMasterDeleterAuth = (EditText) layout.findViewById(R.id.MasterDeleterAuth);
                            mMasterDeleterError = (TextView) layout.findViewById(R.id.MasterDeleterError);
                            Button commit = (Button) layout.findViewById(R.id.MasterDeleterCommit);
                            Button cancel = (Button) layout.findViewById(R.id.MasterDeleterCancel);

                            commit.setOnClickListener(new View.OnClickListener()
                            {
                                @Override
                                public void onClick(View v)
                                {
                                    if(mController.isBridgeConnected())
                                    {
                                        String address = mMasterDeleterAddress.getText().toString();
                                        String authcode = mMasterDeleterAuth.getText().toString();
                                        if (address.length() == 4)
                                        {
                                            if (authcode.length() == 16)
                                            {
                                                try
                                                {
                                                    ArrayList<Integer> authcodeNumber = new ArrayList<>();
                                                    for (int i = 0; i < 4; i++)
                                                    {
                                                        String authcodeSub = authcode.substring(i * 4, (i * 4) + 4);
                                                        int authcodeSubNumber = Integer.parseInt(authcodeSub, 16);
                                                        authcodeNumber.add(authcodeSubNumber);
                                                    }
                                                    mController.masterDelete2(address, authcodeNumber);
                                                    View view = getActivity().getCurrentFocus();
                                                    if (view == null)
                                                        view = new View(getActivity());
                                                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                                                    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                                                    AlertDialog dialog = (AlertDialog) v.getTag();
                                                    dialog.dismiss();
                                                }
                                                catch(NumberFormatException e)
                                                {
                                                    mMasterDeleterError.setText(getString(R.string.master_delete_error_format));
                                                }
                                            }
                                            else if (authcode.length() > 16)
                                                mMasterDeleterError.setText(getString(R.string.master_delete_error_long));
                                            else
                                                mMasterDeleterError.setText(getString(R.string.master_delete_error_short));
                                        }
                                        else if (address.length() > 4)
                                            mMasterDeleterError.setText(getString(R.string.master_delete_error_long_2));
                                        else
                                            mMasterDeleterError.setText(getString(R.string.master_delete_error_short_2));
                                    }
                                    else
                                    {
                                        Toast.makeText(getActivity(), getString(R.string.bridge_error), Toast.LENGTH_LONG).show();
                                    }
                                }
                            });

                            cancel.setOnClickListener(new View.OnClickListener()
                            {
                                @Override
                                public void onClick(View v)
                                {
                                    View view = getActivity().getCurrentFocus();
                                    if (view == null)
                                        view = new View(getActivity());
                                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                                    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                                    AlertDialog dialog = (AlertDialog) v.getTag();
                                    dialog.dismiss();
                                }
                            });

                            alert.setView(layout);
                            AlertDialog dialog = alert.create();
                            cancel.setTag(dialog);
                            commit.setTag(dialog);
                            dialog.show();
                        }
                    });

                    //set up environment selector
                    ((LinearLayout)mWindowOptions.findViewById(R.id.SettingsEnvironmentWindow)).setVisibility(View.VISIBLE);
                    // The environment spinner is built only for users who reach this branch, so
                    // janitors and installers never set a temporary environment.
                    String[] myResArray2 = getResources().getStringArray(R.array.environment_arrays);
                    List<String> shortOptions2 = Arrays.asList(myResArray2);
                    NeoArrayAdapter langAdapter2 = new NeoArrayAdapter(getActivity(), R.layout.neo_spinner_item, shortOptions2);
                    mEnvironmentSelector.setAdapter(langAdapter2);
                    mEnvironmentSelector.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
                    {
                        @Override
                        public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
                        {
                            ((TextView) parent.getChildAt(0)).setTextColor(getResources().getColor(R.color.alt_text_dark));
                            EnvironmentSelect(parent, position);
                        }

                        @Override
                        public void onNothingSelected(AdapterView<?> parent)
                        {
                        }
                    });
                    //choose which environment is selected initially
                    mEnvironmentSelector.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            // Selecting the current environment fires EnvironmentSelect, which
                            // records it as the temporary environment. The choice takes effect
                            // only through openEnvSwapQuery on back.
                            mEnvironmentSelector.setSelection(mController.getEnvironment());
                        }
                    });
                }
            }

            //Deal with exporting data
            mExportButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // Export opens its dialog only when the controller reports the export
                    // permissions. permissionGrantedAlternate resumes it otherwise.
                    if(mController.checkPermissionsForDataExport())
                        ExportClick();
                }
            });

            //Set up GPS section
            mGPSEnabled.setOnCheckedChangeListener(new Switch.OnCheckedChangeListener()
            {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
                {
                    if(isChecked)
                    {
                        mGPSEnabledOff.setVisibility(View.GONE);
                        mGPSEnabledOn.setVisibility(View.VISIBLE);
                    }
                    else
                    {
                        mGPSEnabledOn.setVisibility(View.GONE);
                        mGPSEnabledOff.setVisibility(View.VISIBLE);
                    }
                    // As with autoconnect, setChecked below fires this listener only when the
                    // stored value differs from the switch's default state.
                    mController.setGPSEnabled(isChecked);
                }
            });
            mGPSEnabled.setChecked(mController.isGPSEnabled());
        }

        if(visible)
            mWindowOptions.setVisibility(View.VISIBLE);
        else if (mWindowOptions != null)
            mWindowOptions.setVisibility(View.GONE);
    }

    public void loadInfoWindow(boolean visible) {
        // Unlike the options method, this checks visible inside the null test, but the effect is
        // the same: inflate on the first show, toggle afterwards.
        if (mWindowInfo == null) {
            if(visible) {
                ViewStub stub = (ViewStub) mRootView.findViewById(R.id.SettingsInfoWindowStub);
                mWindowInfo = stub.inflate();
                mAppInfo = (TextView) mRootView.findViewById(R.id.SettingsInfoAppText1);
                mAppInfo2 = (TextView) mRootView.findViewById(R.id.SettingsInfoAppText2);
                mUserInfo = (TextView) mRootView.findViewById(R.id.SettingsInfoUserText1);
                mUserInfo2 = (TextView) mRootView.findViewById(R.id.SettingsInfoUserText2);
                mUserInfo3 = (TextView) mRootView.findViewById(R.id.SettingsInfoUserText3);

                final Button mInfoUserAgreement = (Button) mRootView.findViewById(R.id.InfoUserAgreement);
                final Button mInfoDataProtection = (Button) mRootView.findViewById(R.id.InfoDataProtection);

                // The app and user texts are built only when the window is inflated. Later
                // showings reuse them.
                buildAppInfo();
                buildUserInfo();

                mInfoUserAgreement.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // true opens the user agreement and false the data protection text, both
                        // in the shared agreement window.
                        setAgreement(true);
                    }
                });

                mInfoDataProtection.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        setAgreement(false);
                    }
                });
            }



        }
        if(visible) {
            mWindowInfo.setVisibility(View.VISIBLE);
        }
        else {
            if(mWindowInfo != null) {
                mWindowInfo.setVisibility(View.GONE);
            }
        }
    }

    public void loadLogbookMenuWindow(boolean visible) {
        if (mWindowLogbookMenu == null) {
            if(visible) {
                ViewStub stub = (ViewStub) mRootView.findViewById(R.id.SettingsLogbookMenuWindowStub);
                mWindowLogbookMenu = stub.inflate();
                mLogbookMenuObjectUp = (ImageView) mRootView.findViewById(R.id.ObjectUp);
                mLogbookMenuObjectDown = (ImageView) mRootView.findViewById(R.id.ObjectDown);
                mLogbookMenuGroupUp = (ImageView) mRootView.findViewById(R.id.GroupUp);
                mLogbookMenuGroupDown = (ImageView) mRootView.findViewById(R.id.GroupDown);
                mLogbookMenuNodeUp = (ImageView) mRootView.findViewById(R.id.NodeUp);
                mLogbookMenuNodeDown = (ImageView) mRootView.findViewById(R.id.NodeDown);
                mLogbookMenuObjectSymbol = (ImageView) mRootView.findViewById(R.id.ObjectSymbol);
                mLogbookMenuNodeSymbol = (ImageView) mRootView.findViewById(R.id.NodeSymbol);
                mLogbookMenuObjectName = (TextView) mRootView.findViewById(R.id.ObjectName);
                mLogbookMenuGroupName = (TextView) mRootView.findViewById(R.id.GroupName);
                mLogbookMenuNodeName = (TextView) mRootView.findViewById(R.id.NodeName);
                mLogbookMenuObjectTitle = (TextView) mRootView.findViewById(R.id.ObjectTitle);
                mLogbookMenuGroupTitle = (TextView) mRootView.findViewById(R.id.GroupTitle);
                mLogbookMenuNodeTitle = (TextView) mRootView.findViewById(R.id.NodeTitle);
                mLogbookMenuCommit = (Button) mRootView.findViewById(R.id.LogbookMenuCommit);
                mLogbookMenuShow = (Button) mRootView.findViewById(R.id.LogbookMenuShow);
                mLogbookMenuNoNodesNotification = (TextView) mRootView.findViewById(R.id.LogbookMenuNoNodesNotification);


                // The selector's arrows act only while mMenuActive is the logbook menu. The manual
                // editor has its own arrows, guarded by the editor value.
                mLogbookMenuObjectUp.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if(mMenuActive == MENU_SETTINGS_LOGBOOK_MENU) {
                            ObjectUp();
                        }
                    }
                });
                mLogbookMenuObjectDown.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if(mMenuActive == MENU_SETTINGS_LOGBOOK_MENU) {
                            ObjectDown();
                        }
                    }
                });
                mLogbookMenuGroupUp.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if(mMenuActive == MENU_SETTINGS_LOGBOOK_MENU) {
                            GroupUp();
                        }
                    }
                });
                mLogbookMenuGroupDown.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if(mMenuActive == MENU_SETTINGS_LOGBOOK_MENU) {
                            GroupDown();
                        }
                    }
                });
                mLogbookMenuNodeUp.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if(mMenuActive == MENU_SETTINGS_LOGBOOK_MENU) {
                            NodeUp();
                        }
                    }
                });
                mLogbookMenuNodeDown.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if(mMenuActive == MENU_SETTINGS_LOGBOOK_MENU) {
                            NodeDown();
                        }
                    }
                });
                mLogbookMenuShow.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        LogbookDisplayShow();
                    }
                });
                mLogbookMenuCommit.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        LogbookMenuCommit();
                    }
                });
            }
        }
        if(visible) {
            mWindowLogbookMenu.setVisibility(View.VISIBLE);
        }
        else {
            if(mWindowLogbookMenu != null) {
                mWindowLogbookMenu.setVisibility(View.GONE);
            }
        }
    }

    public void showStopTutorialDialog() {
        AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
        alert.setTitle(getString(R.string.Tutorial_quit_title));
        alert.setMessage(getString(R.string.Tutorial_quit_text));


        alert.setPositiveButton(getString(R.string.objects_create_error_ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                stopTutorial();
            }
        });


        alert.setNegativeButton(getString(R.string.Cancel_Noun), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // Canceled.
            }
        });

        alert.show();
    }

    public void stopTutorial() {
        // Returns to the service screen. loadServiceWindow re-reads the permissions, so a tutorial
        // finished by setTutorialSuccess enables the real disassociate button. All five bottom
        // buttons are hidden.
        mMenuActive = MENU_SETTINGS_SERVICE;
        mServiceTutorialMessage.setVisibility(View.INVISIBLE);
        loadServiceTutorialAddWindow(false);
        loadServiceTutorialWindow(false);
        loadServiceWindow(true);
        mBottomAdd.setVisibility(View.GONE);
        mBottomTest.setVisibility(View.GONE);
        mBottomID.setVisibility(View.GONE);
        mBottomScan.setVisibility(View.GONE);
        mBottomOK.setVisibility(View.GONE);
        updateTitle();
    }

    public void continueTutorial() {

        AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());

        // Steps 0 to 2 chain: each OK raises mTutorialActive by one and calls this method again
        // for the next dialog, and any Cancel stops the tutorial.
        if(mTutorialActive == 0) {

            alert.setTitle(getString(R.string.Tutorial_title1));
            alert.setMessage(getString(R.string.Tutorial_msg1));


            alert.setPositiveButton(getString(R.string.objects_create_error_ok), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    mTutorialActive = 1;
                    continueTutorial();
                }
            });


            alert.setNegativeButton(getString(R.string.Cancel_Noun), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    stopTutorial();
                }
            });
        }
        else if(mTutorialActive == 1) {

            alert.setTitle(getString(R.string.Tutorial_title2));
            alert.setMessage(getString(R.string.Tutorial_msg2));


            alert.setPositiveButton(getString(R.string.objects_create_error_ok), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    mTutorialActive = 2;
                    continueTutorial();
                }
            });


            alert.setNegativeButton(getString(R.string.Cancel_Noun), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    stopTutorial();
                }
            });
        }
        else if(mTutorialActive == 2) {

            alert.setTitle(getString(R.string.Tutorial_title3));
            alert.setMessage(getString(R.string.Tutorial_msg3));


            alert.setPositiveButton(getString(R.string.objects_create_error_ok), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    mTutorialActive = 3;
                    continueTutorial();
                }
            });


            alert.setNegativeButton(getString(R.string.Cancel_Noun), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    stopTutorial();
                }
            });
        }
        else if(mTutorialActive == 3) {
            alert.setTitle(getString(R.string.Tutorial_title4));
            alert.setMessage(getString(R.string.Tutorial_msg4));


            // OK at step 3 only reveals the hint. The tutorial then waits for the user to enter
            // the tutorial address, which the disassociate button checks.
            alert.setPositiveButton(getString(R.string.objects_create_error_ok), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    mServiceTutorialMessage.setVisibility(View.VISIBLE);
                }
            });


            alert.setNegativeButton(getString(R.string.Cancel_Noun), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    stopTutorial();
                }
            });
        }
        else if(mTutorialActive == 4) {
            alert.setTitle(getString(R.string.Tutorial_title5));
            alert.setMessage(getString(R.string.Tutorial_msg5));


            // OK at step 4 does nothing. The bottom Add button moves on to step 5.
            alert.setPositiveButton(getString(R.string.objects_create_error_ok), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {

                }
            });


            alert.setNegativeButton(getString(R.string.Cancel_Noun), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    stopTutorial();
                }
            });
        }
        else if(mTutorialActive == 5) {
            // no dialog in this step
            return;
        }
        else {
            // Step 6 and any other value reach this final dialog. Its OK grants the master delete
            // permission and returns to the service screen.
            alert.setTitle(getString(R.string.Tutorial_title6));
            alert.setMessage(getString(R.string.Tutorial_msg6));


            alert.setPositiveButton(getString(R.string.objects_create_error_ok), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    setTutorialSuccess();
                    stopTutorial();
                }
            });
        }

        alert.show();
    }

    public void setTutorialSuccess() {
        // The permission is added locally and then synchronised through the controller.
        mController.addPermission("UseMasterdeleteInWbapp");
        mController.updatePermission("UseMasterdeleteInWbapp");
    }

    public void startTutorial() {
        mMenuActive = MENU_SETTINGS_SERVICE_TUTORIAL;
        mTutorialActive = 0;

        // The disassociate button is enabled so the tutorial address can be submitted even by a
        // user who lacks the master delete permission.
        mServiceDisassociate.setEnabled(true);
        updateTitle();
        continueTutorial();
    }

    public void loadServiceWindow(boolean visible) {
        if (mWindowService == null) {
            if(visible) {
                ViewStub stub = (ViewStub) mRootView.findViewById(R.id.SettingsServiceWindowStub);
                mWindowService = stub.inflate();
                mServiceDisassociate = (Button) mWindowService.findViewById(R.id.SettingsServiceDisassociate);
                mServiceStartTutorial = (Button) mWindowService.findViewById(R.id.SettingsStartTutorial);
                mServiceDisassociateHint = (TextView) mWindowService.findViewById(R.id.SettingsServiceTutorialHint);
                mServiceTutorialMessage = (TextView) mWindowService.findViewById(R.id.SettingsTutorialText);
                mServiceDisassociateAddress = (EditText) mWindowService.findViewById(R.id.SettingsServiceDisassociateAddress);
                mServiceDisassociate.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        if(mMenuActive == MENU_SETTINGS_SERVICE_TUTORIAL) {
                            String tempAdress = mServiceDisassociateAddress.getText().toString();
                            // Pattern.quote makes matches an exact, literal comparison with the
                            // tutorial address. Any other input shows the wrong-address toast.
                            if(tempAdress.matches(Pattern.quote("FR1Z"))) {
                                mTutorialActive = 4;
                                View viewNotFocussed = getActivity().getCurrentFocus();
                                if (viewNotFocussed == null) {
                                    viewNotFocussed = new View(getActivity());
                                }
                                InputMethodManager keyboard = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                                keyboard.hideSoftInputFromWindow(viewNotFocussed.getWindowToken(), 0);
                                mServiceTutorialMessage.setVisibility(View.VISIBLE);
                                loadServiceWindow(false);
                                loadServiceTutorialWindow(true);
                                mBottomAdd.setVisibility(View.VISIBLE);
                                mBottomTest.setVisibility(View.VISIBLE);
                                mBottomID.setVisibility(View.VISIBLE);
                                updateTitle();
                                continueTutorial();
                            }
                            else {
                                Toast.makeText(getActivity(), getString(R.string.Tutorial_address_wrong), Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            // Outside the tutorial, a real master delete needs a connected bridge
                            // and a four-character address. The fixed auth string is split into
                            // four hex groups exactly as in the master-delete dialog.
                            if(mController.isBridgeConnected()) {
                                String minorAddressString = mServiceDisassociateAddress.getText().toString();
                                String authcode = "0102030405060708";
                                if(minorAddressString.length() == 4) {
                                    try {
                                        ArrayList<Integer> authcodeNumber = new ArrayList<Integer>();
                                        for (int i = 0; i < 4; i++) {
                                            String authcodeSub = authcode.substring(4 * i, 4 * i + 4);
                                            int authcodeSubNumber = Integer.parseInt(authcodeSub, 16);
                                            authcodeNumber.add(authcodeSubNumber);
                                        }
                                        // After the request the permission is synchronised and a
                                        // log entry is made through makeCLE before the keyboard
                                        // closes.
                                        mController.masterDelete2(minorAddressString, authcodeNumber);
                                        mController.updatePermission("UseMasterdeleteInWbapp");
                                        String cleText = "Deassoziierte Leuchte: " + minorAddressString;
                                        mController.makeCLE("Masterdelete", cleText);
                                        View viewNotFocussed = getActivity().getCurrentFocus();
                                        if (viewNotFocussed == null) {
                                            viewNotFocussed = new View(getActivity());
                                        }
                                        InputMethodManager keyboard = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                                        keyboard.hideSoftInputFromWindow(viewNotFocussed.getWindowToken(), 0);
                                        Toast.makeText(getActivity(), getString(R.string.device_disassociated), Toast.LENGTH_LONG).show();
                                    } catch (NumberFormatException e) {
                                    }
                                }
                                else if(minorAddressString.length() > 4) {
                                    Toast.makeText(getActivity(), getString(R.string.master_delete_error_long_2), Toast.LENGTH_LONG).show();
                                }
                                else {
                                    Toast.makeText(getActivity(), getString(R.string.master_delete_error_short_2), Toast.LENGTH_LONG).show();
                                }
                            }
                            else {
                                Toast.makeText(getActivity(),  getString(R.string.bridge_error), Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                });

                mServiceStartTutorial.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        mController.updatePermission("UnlockTutorialForMasterdelete");
                        startTutorial();
                    }
                });
                // setMaxEms limits only the width. The length limit and the allowed characters
                // come from addressFilter.
                mServiceDisassociateAddress.setMaxEms(4);
                mServiceDisassociateAddress.setAllCaps(true);
                mServiceDisassociateAddress.setFilters(new InputFilter[]{addressFilter});
            }

        }
        if(visible) {
            // Both buttons are refreshed from the current permissions on every show, so a
            // permission gained in the tutorial takes effect when the screen returns.
            if(mController.checkForPermission("UnlockTutorialForMasterdelete")) {
                mServiceStartTutorial.setEnabled(true);
            }
            else {
                mServiceStartTutorial.setEnabled(false);
            }
            if(mController.checkForPermission("UseMasterdeleteInWbapp")) {
                mServiceDisassociate.setEnabled(true);
                mServiceDisassociateHint.setText(getString(R.string.Service_Activated));
                mServiceStartTutorial.setText(getString(R.string.Service_Tutorial_Repeat));
            }
            else {
                mServiceDisassociate.setEnabled(false);
                mServiceDisassociateHint.setText(getString(R.string.Service_Tutorial_Hint));
                mServiceStartTutorial.setText(getString(R.string.Service_Tutorial_Start));
            }
            mWindowService.setVisibility(View.VISIBLE);
        }
        else {
            if(mWindowService != null) {
                mWindowService.setVisibility(View.GONE);
            }
        }
    }


    public void loadServiceTutorialWindow(boolean visible) {
        // The tutorial window holds the stub of the add list, so it must exist before
        // loadServiceTutorialAddWindow inflates that stub.
        if (mWindowServiceTutorial == null) {
            if(visible) {
                ViewStub stub = (ViewStub) mRootView.findViewById(R.id.SettingsServiceTutorialWindowStub);
                mWindowServiceTutorial = stub.inflate();

            }

        }
        if(visible) {
            mWindowServiceTutorial.setVisibility(View.VISIBLE);
        }
        else {
            if(mWindowServiceTutorial != null) {
                mWindowServiceTutorial.setVisibility(View.GONE);
            }
        }
    }

    public void loadServiceTutorialAddWindow(boolean visible) {
        if (mWindowServiceTutorialAdd == null) {
            if(visible) {
                // If the tutorial window has not been inflated yet it is loaded first, because the
                // add list's stub lies inside it.
                if(mWindowServiceTutorial == null) {
                    loadServiceTutorialWindow(true);
                }
                ViewStub stub = (ViewStub) mWindowServiceTutorial.findViewById(R.id.TutorialNodesAddMenuStub);
                mWindowServiceTutorialAdd = stub.inflate();

                RecyclerView mNodesAddList = (RecyclerView) mRootView.findViewById(R.id.NodesAddList);
                // The adapter receives mUnassignedNodes itself and no click handler. The layout
                // manager takes the controller cast to Activity as its context.
                mNodesAdapter = new RecyclerListAddAdapter(getActivity(), mUnassignedNodes, null);
                mNodesAddList.setHasFixedSize(true);
                LinearLayoutManager mNodesAddLayoutManager = new LinearLayoutManager((Activity) mController);
                mNodesAddList.setLayoutManager(mNodesAddLayoutManager);
                mNodesAddList.setAdapter(mNodesAdapter);
                mNodesAddFoundText = (TextView) mWindowServiceTutorialAdd.findViewById(R.id.NodesAddFoundText);
            }
        }
        // Every call, showing or hiding, resets the list to the single "add all devices" entry, so
        // the fake tutorial node appears only after a scan.
        mUnassignedNodes.clear();
        mUnassignedNodes.add(0, new AssociationDeviceInfo(getString((R.string.add_all_devices))));

        if(mNodesAdapter != null) {
            mNodesAdapter.notifyDataSetChanged();
        }
        if (visible) {
            mWindowServiceTutorialAdd.setVisibility(View.VISIBLE);
        } else {
            if (mWindowServiceTutorialAdd != null) {
                mWindowServiceTutorialAdd.setVisibility(View.GONE);
            }

        }

    }

    // =========================================================================
    // Lazily inflate and toggle the logbook display window
    // =========================================================================
    public void loadLogbookDisplayWindow(boolean active) {
        // The adapter is bound to mDisplayLog, and the list gets a vertical divider. This setup
        // runs only once.
        if ((mWindowLogbookDisplay == null) && active) {
            mWindowLogbookDisplay = ((ViewStub) mRootView.findViewById(R.id.SettingsLogbookDisplayWindowStub)).inflate();

            RecyclerView mLogbookDisplayList = (RecyclerView) mRootView.findViewById(R.id.LogbookDisplayList);

            mLogbookDisplayRecyclerAdapter = new RecyclerListLogbookAdapter(getActivity(), mDisplayLog);
            RecyclerView.LayoutManager mRecycleLayoutManager = new LinearLayoutManager((Activity) mController);

            mLogbookDisplayList.setHasFixedSize(true);
            mLogbookDisplayList.setLayoutManager(mRecycleLayoutManager);
            mLogbookDisplayList.setAdapter(mLogbookDisplayRecyclerAdapter);
            mLogbookDisplayList.addItemDecoration(new DividerItemDecoration(getActivity(),
                    DividerItemDecoration.VERTICAL));
        }
        if (active) {
            mWindowLogbookDisplay.setVisibility(View.VISIBLE);
        } else if (mWindowLogbookDisplay != null) {
            mWindowLogbookDisplay.setVisibility(View.GONE);
        }
    }

    public void loadUserAgreementWindow(boolean active) {
        if ((mWindowUserAgreement == null) && active) {
            mWindowUserAgreement = ((ViewStub) mRootView.findViewById(R.id.SettingsUserAgreementWindowStub)).inflate();
            mSettingsUserAgreementText = (WebView) mRootView.findViewById(R.id.SettingsUserAgreementText);
            mSettingsDataAgreementText = (WebView) mRootView.findViewById(R.id.SettingsDataAgreementText);
            mSettingsUserDisagreementCheck = (FrameLayout) mRootView.findViewById(R.id.SettingsUserDisagreementCheck);
            mSettingsUserAgreementCheck = (FrameLayout) mRootView.findViewById(R.id.SettingsUserAgreementCheck);
            mSettingsUserDisagreementCheckText = (TextView) mRootView.findViewById(R.id.SettingsUserDisagreementCheckText);
            mSettingsUserAgreementCheckText = (TextView) mRootView.findViewById(R.id.SettingsUserAgreementCheckText);
            mSettingsUserAgreementCheckMark = (ImageView) mRootView.findViewById(R.id.SettingsUserAgreementCheckMark);
            mSettingsUserDisagreementCheckMark = (ImageView) mRootView.findViewById(R.id.SettingsUserDisagreementCheckMark);
            mSettingsUserAgreementScroll = (ScrollView) mRootView.findViewById(R.id.SettingsUserAgreementScroll);

            // Tapping "disagree" marks it and clears "agree". For the user agreement a query asks
            // before logging out. For data protection the refusal is recorded and back is pressed
            // after one second.
            mSettingsUserDisagreementCheck.setOnClickListener(new FrameLayout.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (!mDisagreementChecked && !mAgreementChecked) {
                        setAgreementCheck(false, true);
                        setAgreementCheck(true, false);
                        if (mMenuActive == MENU_SETTINGS_USER_AGREEMENT)
                            showUserDisagreeQuery();
                        else
                            mHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    mController.dataDisagreed();
                                    mController.saveData(false);
                                    BackPressed();
                                }
                            }, 1000);
                    }

                }
            });

            // Tapping "agree" marks it, and after one second back is pressed. For data protection
            // the agreement is recorded first, but only if it was not acknowledged already.
            mSettingsUserAgreementCheck.setOnClickListener(new FrameLayout.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (!mAgreementChecked && !mDisagreementChecked) {
                        setAgreementCheck(true, true);
                        setAgreementCheck(false, false);
                        mHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (mMenuActive == MENU_SETTINGS_USER_AGREEMENT)
                                    BackPressed();
                                else {
                                    if (!mController.acknowledgedDataAgreement()) {
                                        mController.dataAgreed();
                                        mController.saveData(false);
                                    }
                                    BackPressed();
                                }
                            }
                        }, 1000);
                    }

                }
            });
            // Both WebViews set the same flag, which agreementLoadingRunner polls before it shows
            // the check boxes.
            mSettingsUserAgreementText.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageFinished(WebView view, String url){
                    mFinishedLoadingAgreement = true;
                }

            });
            mSettingsDataAgreementText.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageFinished(WebView view, String url){
                    mFinishedLoadingAgreement = true;
                }

            });

        }
        if (active) {
            mWindowUserAgreement.setVisibility(View.VISIBLE);
        } else if (mWindowUserAgreement != null) {
            mWindowUserAgreement.setVisibility(View.GONE);
        }
    }

    public void loadDeleteAllWindow(boolean active) {
        if ((mWindowDeleteAll == null) && active) {
            mWindowDeleteAll = ((ViewStub) mRootView.findViewById(R.id.SettingsDeleteAllOverlayWindowStub)).inflate();
            mDeleteAllText = (TextView) mRootView.findViewById(R.id.SettingsDeleteAllText);
            Button mDeleteAllCancel = (Button) mRootView.findViewById(R.id.SettingsDeleteAllCancel);
            // Cancel stops the test runner when the test mode flag is set and the disassociation
            // runner otherwise.
            mDeleteAllCancel.setOnClickListener(new Button.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (mTestMesseNoDissassoc)
                        mController.messeTestRunnerCancel();
                    else
                        mController.disassociationRunnerCancel();
                    }
            });
        }
        if (active) {
            mWindowDeleteAll.setVisibility(View.VISIBLE);
        } else if (mWindowDeleteAll != null) {
            mWindowDeleteAll.setVisibility(View.GONE);
        }
    }

    public void loadDeleteNodeWindow(boolean active) {
        if ((mWindowDeleteNode == null) && active) {
            // The single-node overlay is inflated on first use like the other windows.
            mWindowDeleteNode = ((ViewStub) mRootView.findViewById(R.id.SettingsDeleteNodeOverlayWindowStub)).inflate();
            Button mDeleteNodeCancel = (Button) mRootView.findViewById(R.id.SettingsDeleteNodeCancel);
            mDeleteNodeCancel.setOnClickListener(new Button.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Cancel does nothing here
                }
            });
        }
        if (active) {
            mWindowDeleteNode.setVisibility(View.VISIBLE);
        } else if (mWindowDeleteNode != null) {
            mWindowDeleteNode.setVisibility(View.GONE);
        }
    }

    public void loadLogbookProgressWindow(boolean active) {
        if ((mWindowLogbookProgress == null) && active) {
            mWindowLogbookProgress = ((ViewStub) mRootView.findViewById(R.id.SettingsLogbookProgressWindowStub)).inflate();
            LinearLayout logbookProgressBackground = (LinearLayout) mRootView.findViewById(R.id.SettingsLogbookProgressOverlayBackground);
            mLogbookProgressOverlayWindow = (LinearLayout) mRootView.findViewById(R.id.SettingsLogbookProgressOverlayWindow);
            mLogbookProgressOverlayResult = (TextView) mRootView.findViewById(R.id.SettingsLogbookProgressOverlayResult);
            mLogbookProgressOverlayStatus = (TextView) mRootView.findViewById(R.id.SettingsLogbookProgressOverlayStatus);
            mLogbookProgressOverlayTitle = (TextView) mRootView.findViewById(R.id.SettingsLogbookProgressOverlayTitle);
            mLogbookProgressOverlayNode = (TextView) mRootView.findViewById(R.id.SettingsLogbookProgressOverlayNode);
            mLogbookProgressOverlayOK = (Button) mRootView.findViewById(R.id.SettingsLogbookProgressOverlayOK);
            mLogbookProgressOverlayRetry = (Button) mRootView.findViewById(R.id.SettingsLogbookProgressOverlayRetry);
            mLogbookProgressOverlayCancel = (Button) mRootView.findViewById(R.id.SettingsLogbookProgressOverlayCancel);
            mLogbookProgressOverlayOpen = (Button) mRootView.findViewById(R.id.SettingsLogbookProgressOverlayOpen);
            mLogbookProgressOverlayProgress = (ProgressBar) mRootView.findViewById(R.id.SettingsLogbookProgressOverlayProgress);

            // Open works only for an export, where mFileUploading points at the created PDF.
            mLogbookProgressOverlayOpen.setOnClickListener(new Button.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mOverlayExport)
                        openCurrentLogbook();
                }
            });

            // Cancel has three meanings: during an export it acts as back, after a failed round it
            // abandons the failed nodes, and otherwise it cancels a running download or closes a
            // finished overlay. Each path except the export stops the temporary network.
            mLogbookProgressOverlayCancel.setOnClickListener(new Button.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (mOverlayExport)
                        BackPressed();
                    else if (mLogbookDownloadFailed) {
                        mController.retryTestlogDownload(false, "");
                        loadLogbookProgressWindow(false);
                        mController.stopTemporaryNetwork();
                        mLogbookDownloadFailed = false;
                    } else {
                        if (mLogbookDownloadRunning) {
                            mController.cancelDownload();
                            mLogbookProgressOverlayCancel.setVisibility(View.INVISIBLE);
                        } else
                            loadLogbookProgressWindow(false);
                        mController.stopTemporaryNetwork();
                    }
                }
            });

            // OK closes the overlay: through back for an export, directly otherwise.
            mLogbookProgressOverlayOK.setOnClickListener(new Button.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (mOverlayExport)
                        BackPressed();
                    else {
                        loadLogbookProgressWindow(false);
                        mController.stopTemporaryNetwork();
                    }
                }
            });

            // Retry restarts the download round with only the failed nodes. It repeats
            // LogbookMenuCommit's overlay setup, moves mTestlogFailureList into
            // mTestlogDownloadList and requests the first of them.
            mLogbookProgressOverlayRetry.setOnClickListener(new Button.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (mOverlayExport)
                        BackPressed();
                    else {
                        mController.setTemporaryNetwork(mLogbookObject.ObjectNetworkKey);
                        mCurrentNodeNumber = 0;
                        mTestlogDownloadList.clear();
                        mTestlogDownloadList.addAll(mTestlogFailureList);
                        mTestlogFailureList.clear();
                        mOverlayExport = false;
                        mLogbookDownloadFailed = false;
                        mLogbookProgressOverlayCancel.setVisibility(View.VISIBLE);
                        mLogbookProgressOverlayOK.setVisibility(View.GONE);
                        mLogbookProgressOverlayProgress.setMax(1);
                        mLogbookProgressOverlayProgress.setProgress(0);
                        mLogbookProgressOverlayNode.setVisibility(View.GONE);
                        mLogbookProgressOverlayTitle.setText(getString(R.string.Logbook));
                        mLogbookProgressOverlayStatus.setText(getString(R.string.testlog_request));
                        mLogbookProgressOverlayWindow.setVisibility(View.VISIBLE);
                        mLogbookProgressOverlayResult.setVisibility(View.GONE);
                        mLogbookProgressOverlayRetry.setVisibility(View.GONE);
                        mTestlogAutoCounter = 0;
                        mRetryChoice = false;
                        requestNextLogbook();
                    }
                }
            });
        }
        if (active) {
            mWindowLogbookProgress.setVisibility(View.VISIBLE);
        } else if (mWindowLogbookProgress != null) {
            mWindowLogbookProgress.setVisibility(View.GONE);
        }
    }

    public void loadManualEntryEditorWindow(boolean visible) {
        // The editor has its own top bar. Its cloud status image is stored so the cloud callbacks
        // update it as well once it exists.
        if (mWindowManualEditor == null && visible) {
            mWindowManualEditor = ((ViewStub) mRootView.findViewById(R.id.SettingsManualEntryWindowStub)).inflate();

            TextView manualEditorTitle = mRootView.findViewById(R.id.ManualEditorTitle);
            Button mManualEditorCommit = mRootView.findViewById(R.id.ManualEditorSave);

            LinearLayout mEditTopBar = mRootView.findViewById(R.id.SettingsManualEntryEditorTopBar);
            LinearLayout mEditTopHelp = mEditTopBar.findViewById(R.id.LogoHelp);
            LinearLayout mEditTopBack = mEditTopBar.findViewById(R.id.LogoBack);
            LinearLayout logoCloudStatus = mEditTopBar.findViewById(R.id.LogoCloudStatus);
            mEditTopCloudStatusImage = mEditTopBar.findViewById(R.id.LogoCloudStatusImage);

            mManualEditorObjectUp = mRootView.findViewById(R.id.ManualEditorObjectUp);
            mManualEditorObjectDown = mRootView.findViewById(R.id.ManualEditorObjectDown);
            mManualEditorGroupUp = mRootView.findViewById(R.id.ManualEditorGroupUp);
            mManualEditorGroupDown = mRootView.findViewById(R.id.ManualEditorGroupDown);
            mManualEditorNodeUp = mRootView.findViewById(R.id.ManualEditorNodeUp);
            mManualEditorNodeDown = mRootView.findViewById(R.id.ManualEditorNodeDown);

            mManualEditorObjectSymbol = mRootView.findViewById(R.id.ManualEditorObjectSymbol);
            mManualEditorNodeSymbol = mRootView.findViewById(R.id.ManualEditorNodeSymbol);

            mManualEditorObjectName = mRootView.findViewById(R.id.ManualEditorObjectName);
            mManualEditorGroupName = mRootView.findViewById(R.id.ManualEditorGroupName);
            mManualEditorNodeName = mRootView.findViewById(R.id.ManualEditorNodeName);

            mManualEditorObjectTitle = mRootView.findViewById(R.id.ManualEditorObjectTitle);
            mManualEditorGroupTitle = mRootView.findViewById(R.id.ManualEditorGroupTitle);
            mManualEditorNodeTitle = mRootView.findViewById(R.id.ManualEditorNodeTitle);

            mManualEditorTitleEdit = mRootView.findViewById(R.id.ManualEditorEntryTitle);
            mManualEditorTextEdit = mRootView.findViewById(R.id.ManualEditorEntryText);

            final Button mManualEditorImageAdd = mRootView.findViewById(R.id.ManualEditorImageAdd);
            mManualEditorImageList = mRootView.findViewById(R.id.ManualEditorImageList);


            mEditTopHelp.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    HelpPressed();
                }
            });
            mEditTopBack.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    BackPressed();
                }
            });
            // Each editor arrow acts only while mMenuActive is the editor value and calls the same
            // Up and Down methods as the selector.
            mManualEditorObjectUp.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(mMenuActive == MENU_SETTINGS_MANUAL_EDITOR) {
                        ObjectUp();
                    }
                }
            });
            mManualEditorObjectDown.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(mMenuActive == MENU_SETTINGS_MANUAL_EDITOR) {
                        ObjectDown();
                    }
                }
            });
            mManualEditorGroupUp.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(mMenuActive == MENU_SETTINGS_MANUAL_EDITOR) {
                        GroupUp();
                    }
                }
            });
            mManualEditorGroupDown.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(mMenuActive == MENU_SETTINGS_MANUAL_EDITOR) {
                        GroupDown();
                    }
                }
            });
            mManualEditorNodeUp.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(mMenuActive == MENU_SETTINGS_MANUAL_EDITOR) {
                        NodeUp();
                    }
                }
            });
            mManualEditorNodeDown.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(mMenuActive == MENU_SETTINGS_MANUAL_EDITOR) {
                        NodeDown();
                    }
                }
            });
            mManualEditorCommit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    commitManualEntry();
                }
            });
            // Adding an image clears the edit flag, so the path from the symbol menu arrives in
            // setSymbol as a new image.
            mManualEditorImageAdd.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mManualEntryImageEdit = false;

                    mObjectsSymbolsBG.setVisibility(View.VISIBLE);
                    mObjectsSymbolsMenu.setVisibility(View.VISIBLE);
                }
            });

            // The editor's help button is hidden but still takes space, because INVISIBLE keeps
            // its layout.
            mEditTopHelp.setVisibility(View.INVISIBLE);
            mEditTopBack.setVisibility(View.VISIBLE);
        }

        if(visible) {
            mWindowManualEditor.setVisibility(View.VISIBLE);
        }
        else {
            if(mWindowManualEditor != null) {
                mWindowManualEditor.setVisibility(View.GONE);
            }
        }
    }



    public void uploadStatusEntryBook(RestReply reply) {
        try {
            // The reply must be a JSON array whose first object has "fileName". A non-array reply,
            // an empty array or a missing key throws JSONException and shows the second export
            // error.
            JSONArray objectsArray = new JSONArray(reply.Response);

            JSONObject fileObject = objectsArray.getJSONObject(0);

            String fileName = fileObject.getString("fileName");

            String description = mLogbookDescription;

            // The status entry is uploaded with the description, project ID and node ID stored by
            // createLogbookPdf.
            mController.uploadStatusEntryBook(mFileUploading, fileName, description, mLogbookProjectId, mLogbookNodeId);
        }
        catch (JSONException e) {
            e.printStackTrace();


            mLogbookProgressOverlayWindow.setVisibility(View.GONE);
            mLogbookProgressOverlayResult.setVisibility(View.VISIBLE);
            mLogbookProgressOverlayResult.setText(getString(R.string.logbook_export_error2));
        }
    }

    public void setAgreement(boolean userAgreement) {
        // Both check marks are cleared, the check boxes hidden and the load flag reset before
        // loading, so agreementLoadingRunner shows them only after the new page has finished.
        loadUserAgreementWindow(true);
        setAgreementCheck(false, false);
        setAgreementCheck(true, false);
        mSettingsUserDisagreementCheck.setVisibility(View.GONE);
        mSettingsUserAgreementCheck.setVisibility(View.GONE);
        mSettingsUserDisagreementCheckText.setVisibility(View.GONE);
        mSettingsUserAgreementCheckText.setVisibility(View.GONE);
        mFinishedLoadingAgreement = false;
        mSettingsUserAgreementScroll.scrollTo(0,0);
        if (userAgreement) {
            // The mark shows an earlier acceptance, but the two flags are cleared right after, so
            // the check boxes still accept a tap.
            if(mController.acknowledgedUserAgreement()) {
                setAgreementCheck(true, true);
            }
            mDisagreementChecked = false;
            mAgreementChecked = false;
            mSettingsDataAgreementText.setVisibility(View.GONE);
            mSettingsUserAgreementText.setVisibility(View.VISIBLE);
            // Polling starts before the load begins, so a page that finishes quickly is still
            // noticed on the next 250 ms tick.
            mHandler.postDelayed(agreementLoadingRunner, 250);
            mSettingsUserAgreementText.loadDataWithBaseURL(null, mController.getAgreementText(true), "text/html", "utf-8", null);
            mMenuActive = MENU_SETTINGS_USER_AGREEMENT;
        }
        else {
            // The data protection text marks "agree" or "disagree" according to the stored
            // acknowledgement.
            if (mController.acknowledgedDataAgreement()) {
                setAgreementCheck(true, true);
            }
            else {
                setAgreementCheck(false, true);
            }
            mDisagreementChecked = false;
            mAgreementChecked = false;
            mSettingsDataAgreementText.setVisibility(View.VISIBLE);
            mSettingsUserAgreementText.setVisibility(View.GONE);
            mHandler.postDelayed(agreementLoadingRunner, 250);
            mSettingsDataAgreementText.loadDataWithBaseURL(null, mController.getAgreementText(false), "text/html", "utf-8", null);
            mMenuActive = MENU_SETTINGS_DATA_PROTECTION;
        }
        // The bottom menu and the info window are hidden while an agreement text is shown.
        mBottomMenu.setVisibility(View.GONE);
        loadInfoWindow(false);
        updateTitle();
    }

    public void setAgreementCheck(boolean agree, boolean checked) {
        // agree chooses which mark changes. INVISIBLE keeps the mark's space, so the check box
        // does not shift when it toggles.
        if(agree) {
            if (checked) {
                mSettingsUserAgreementCheckMark.setVisibility(View.VISIBLE);
            }
            else {
                mSettingsUserAgreementCheckMark.setVisibility(View.INVISIBLE);
            }
            mAgreementChecked = checked;
        }
        else {
            if (checked) {
                mSettingsUserDisagreementCheckMark.setVisibility(View.VISIBLE);
            }
            else {
                mSettingsUserDisagreementCheckMark.setVisibility(View.INVISIBLE);
            }
            mDisagreementChecked = checked;
        }
    }

    public void uploadLogbookPdf(File pdf) {
        // The result returns through logbookPdfUploaded, which continues the export.
        mController.uploadLogbookPdf(pdf);
    }

	/**
	 * Builds the logbook PDF: lays out the header, the lights, notes and test
	 * tables page by page and writes the finished document to external storage.
	 */
	public File createLogbookPdf() {

		// 595 by 842 is the A4 size in PDF points. Every page uses these numbers.
		int width = 595;
		int height = 842;
		int comparativeHeight;
		int pageIndex = 1;

		// The usable height starts at 812. Pages after the first are drawn 30 points down, so each
		// time the first page of a section is emitted the limit shrinks by 30 to 782.
		comparativeHeight = height - 30;

		PdfDocument document = new PdfDocument();

		// ****************************************************************************
		// describe project
		View topView = getActivity().getLayoutInflater()
				.inflate(R.layout.pdf_top, null);

		TextView table1 = (TextView) topView.findViewById(R.id.PdfTopTable1);
		TextView table2 = (TextView) topView.findViewById(R.id.PdfTopTable2);
		TextView table3 = (TextView) topView.findViewById(R.id.PdfTopTable3);
		TextView table4 = (TextView) topView.findViewById(R.id.PdfTopTable4);

		// EmojiParser.parseToAliases replaces emoji with their text aliases, so the PDF text holds
		// no emoji characters.
		table1.setText(EmojiParser.parseToAliases(mLogbookObject.ObjectProjectName+"\n"));
		table2.setText(EmojiParser.parseToAliases(mLogbookObject.ObjectName + "\n"));
		table3.setText(EmojiParser.parseToAliases(mLogbookObject.ObjectAddress + "\n"
				+ mLogbookObject.ObjectPostal + " " + mLogbookObject.ObjectCity
				+ "\n"));

		mController.loadContactData();
		// The fourth header cell is hidden, though it keeps its space in the header layout.
		table4.setVisibility(View.INVISIBLE);

		// define lights
		ArrayList<Integer> ids = new ArrayList<>();

		// The finished title becomes mLogbookDescription, which uploadStatusEntryBook sends with
		// the PDF.
		String logbooktitel = "WirelessBasic - " + "Prüfbuch";
		mLogbookProjectId = mLogbookObject.ObjectProjectID;

		// The scope follows the selection: a node gives one ID, a group its node list, and a whole
		// object the nodes of all its groups. mLogbookNodeId gets the node's or group's database
		// ID, or null for an object.
		if (mLogbookNode == null) {
			if (mLogbookGroup == null) {
				if (mLogbookObject != null) {
					logbooktitel += "Project " + mLogbookObject.ObjectProjectName;
					mLogbookNodeId = null;
					for (NodeGroup group : mController
							.getGroups(mLogbookObject.ObjectGroups)) {
						ids.addAll(group.GroupNodes);
					}
				}
			} else {
				logbooktitel += "Group " + mLogbookGroup.GroupName;
				mLogbookNodeId = mLogbookGroup.GroupNodesID;
				ids.addAll(mLogbookGroup.GroupNodes);
			}
		} else {
			logbooktitel += "Device " + mLogbookNode.getEffectiveName();
			mLogbookNodeId = mLogbookNode.NodeDatabaseID;
			ids.add(mLogbookNode.NodeNetworkAddress);
		}

		mLogbookDescription = logbooktitel;

		// firstTable means no page has been emitted yet, so the top block still waits to be
		// printed. populated means the lights table holds rows not yet drawn. It starts true, so
		// the lights table header is printed even when there are no IDs.
		boolean firstTable = true;
		boolean populated = true;

// ****************************************************************************
		// describe lights
		View lightsView = getActivity().getLayoutInflater().inflate(
				R.layout.pdf_lights_table, null);

		TableLayout lightsTable = (TableLayout) lightsView
				.findViewById(R.id.PdfLightsTable);

		// Rows are added one at a time and the block is measured after each. The row that makes it
		// too tall is moved to a fresh table for the next page.
		for (int i = 0; i < ids.size(); i++) {
			int id = ids.get(i);

			View lightsRow = getActivity().getLayoutInflater().inflate(
					R.layout.pdf_lights_row, null);

			try {
				// A node that cannot be found still adds its row, with the cells it did not reach
				// left unset.
				Node node = mController.getDevice(id);

				TextView lightsRow1 = (TextView) lightsRow
						.findViewById(R.id.PdfLightsRow1);
				TextView lightsRow2 = (TextView) lightsRow
						.findViewById(R.id.PdfLightsRow2);
				TextView lightsRow3 = (TextView) lightsRow
						.findViewById(R.id.PdfLightsRow3);
				TextView lightsRow4 = (TextView) lightsRow
						.findViewById(R.id.PdfLightsRow4);
				TextView lightsRow5 = (TextView) lightsRow
						.findViewById(R.id.PdfLightsRow5);
				TextView lightsRow6 = (TextView) lightsRow
						.findViewById(R.id.PdfLightsRow6);

				lightsRow1.setText(EmojiParser.parseToAliases(node.NodeArticleNumber));
				lightsRow2.setText(EmojiParser.parseToAliases(node.getEffectiveName()));
				lightsRow3.setText(EmojiParser.parseToAliases(node.NodeAddress));

				// The row shows the first non-special group that contains the node.
				for (NodeGroup group : mController.getAllGroups(false)) {
					if (group.GroupNodes.contains(id) && !group.GroupSpecial) {

						lightsRow4.setText(EmojiParser.parseToAliases(group.GroupName));
						break;
					}
				}

				if (node.NodeIntendedPower) {

					lightsRow5.setText("DS");

				} else {

					lightsRow5.setText("BS");

				}

				// Autonomy is bucketed: up to 11 shows "1h", up to 35 "3h", anything higher "8h".
				// Example: 20 gives "3h". Values of 0 and 255, or an unchecked autonomy, show "-".
				if (node.NodeAutonomieChecked && node.NodeAutonomieReal != 0
						&& node.NodeAutonomieReal != 255) {

					if (node.NodeAutonomieReal <= 11) {

						lightsRow6.setText("1h");

					} else if (node.NodeAutonomieReal <= 35) {

						lightsRow6.setText("3h");

					} else {

						lightsRow6.setText("8h");

					}

				} else {

					lightsRow6.setText("-");

				}
			} catch (NodeNotFoundError nodeNotFoundError) {
				nodeNotFoundError.printStackTrace();
			}

			lightsTable.addView(lightsRow);
			populated = true;

			float tempHeight;

			// The first page holds the header and the lights table, so both are measured together
			// at the fixed width with unbounded height.
			if (firstTable) {
				LinearLayout tempLayout = new LinearLayout(getActivity());
				tempLayout.setOrientation(LinearLayout.VERTICAL);
				tempLayout.addView(topView);
				tempLayout.addView(lightsView);
				int widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(width,
						View.MeasureSpec.EXACTLY);
				int heightMeasureSpec = View.MeasureSpec
						.makeMeasureSpec(0,
								View.MeasureSpec.UNSPECIFIED);
				tempLayout.measure(widthMeasureSpec, heightMeasureSpec);
				tempHeight = tempLayout.getMeasuredHeight();
				// The views are detached right after measuring because a View can have only one
				// parent, and they are added to other containers later.
				tempLayout.removeAllViews();
				// On overflow the row is removed, the page is drawn with the rows that fit, and a
				// new lights table starts with the removed row.
				if (tempHeight > comparativeHeight) {
					lightsTable.removeView(lightsRow);
					tempLayout.addView(topView);

					LinearLayout.LayoutParams viParams = new LinearLayout.LayoutParams(
							ViewGroup.LayoutParams.MATCH_PARENT,
							ViewGroup.LayoutParams.WRAP_CONTENT);

					lightsView.setLayoutParams(viParams);
					TableLayout.LayoutParams trParams = new TableLayout.LayoutParams(
							ViewGroup.LayoutParams.MATCH_PARENT,
							ViewGroup.LayoutParams.WRAP_CONTENT);

					lightsTable.setLayoutParams(trParams);
					tempLayout.addView(lightsView);
					PdfDocument.PageInfo pageInfo = new PdfDocument.PageInfo.Builder(
							width, height, pageIndex).create();
					pageIndex++;
					PdfDocument.Page page = document.startPage(pageInfo);
					Canvas canvas = page.getCanvas();
					canvas.save();
					canvas.translate(0, 0);
					int measureWidth = View.MeasureSpec.makeMeasureSpec(width,
							View.MeasureSpec.EXACTLY);
					int measuredHeight = View.MeasureSpec.makeMeasureSpec(height,
							View.MeasureSpec.EXACTLY);
					tempLayout.measure(measureWidth, measuredHeight);
					tempLayout.layout(0, 0, width, height);
					tempLayout.draw(canvas);
					canvas.restore();
					document.finishPage(page);
					// After the first page the limit drops by 30, matching the 30-point offset
					// used on later pages.
					comparativeHeight -= 30;
					firstTable = false;
					lightsView = getActivity().getLayoutInflater().inflate(
							R.layout.pdf_lights_table, null);
					lightsTable = (TableLayout) lightsView
							.findViewById(R.id.PdfLightsTable);
					lightsTable.addView(lightsRow);
				}
			} else {
				// Later lights pages hold only the lights table, measured alone and drawn 30
				// points down.
				int widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(width,
						View.MeasureSpec.EXACTLY);
				int heightMeasureSpec = View.MeasureSpec
						.makeMeasureSpec(0,
								View.MeasureSpec.UNSPECIFIED);
				lightsTable.measure(widthMeasureSpec, heightMeasureSpec);
				tempHeight = lightsTable.getMeasuredHeight();
				if (tempHeight > comparativeHeight) {
					lightsTable.removeView(lightsRow);
					PdfDocument.PageInfo pageInfo = new PdfDocument.PageInfo.Builder(
							width, height, pageIndex).create();
					pageIndex++;
					PdfDocument.Page page = document.startPage(pageInfo);
					Canvas canvas = page.getCanvas();
					canvas.save();
					canvas.translate(0, 30);
					int measureWidth = View.MeasureSpec.makeMeasureSpec(width,
							View.MeasureSpec.EXACTLY);
					int measuredHeight = View.MeasureSpec.makeMeasureSpec(height,
							View.MeasureSpec.EXACTLY);
					lightsView.measure(measureWidth, measuredHeight);
					lightsView.layout(0, 0, width, height);
					lightsView.draw(canvas);
					canvas.restore();
					document.finishPage(page);
					lightsView = getActivity().getLayoutInflater().inflate(
							R.layout.pdf_lights_table, null);
					lightsTable = (TableLayout) lightsView
							.findViewById(R.id.PdfLightsTable);
					lightsTable.addView(lightsRow);

				}
			}
		}

		// ****************************************************************************
		// seperate notes and test
		ArrayList<LogbookEntry> logbookEntriesShort = new ArrayList<>();
		// Manual entries split by their automatic flag, and test results by TestLong. Notes print
		// from manualEntries and the two test tables from the long and short lists.
		ArrayList<LogbookEntry> logbookEntriesLong = new ArrayList<>();
		ArrayList<LogbookEntry> manualEntries = new ArrayList<>();
		ArrayList<LogbookEntry> automaticEntries = new ArrayList<>();
		for (Iterator<LogbookEntry> i = mDisplayLog.iterator(); i.hasNext(); ) {
			LogbookEntry entry = i.next();
			if (entry.LEManual) {
				if (entry.LEManualEntry.LMEAutomatic) {
					automaticEntries.add(entry);
				} else {
					manualEntries.add(entry);
				}

			} else {
				if (entry.LEResult.TestLong) {
					logbookEntriesLong.add(entry);
				} else {
					logbookEntriesShort.add(entry);

				}
			}
		}
		// ****************************************************************************
		// describe notes
		View notesView = getActivity().getLayoutInflater().inflate(
				R.layout.pdf_notes_table, null);
		TableLayout notesTable = (TableLayout) notesView
				.findViewById(R.id.PdfNotesTable);
		// firstEntry marks the first note row. On an overflow at that row, the pending blocks go
		// out without any note, and the row stays in the notes table for the next page.
		boolean notesPopulated = false;
		boolean firstEntry = true;
		for (Iterator<LogbookEntry> i = manualEntries.iterator(); i.hasNext(); ) {
			LogbookEntry manualEntry = i.next();

			View notesRow = getActivity().getLayoutInflater().inflate(
					R.layout.pdf_notes_row, null);

			TextView notesRow1 = (TextView) notesRow
					.findViewById(R.id.PdfNotesRow1);
			TextView notesRow2 = (TextView) notesRow
					.findViewById(R.id.PdfNotesRow2);
			TextView notesRow4 = (TextView) notesRow
					.findViewById(R.id.PdfNotesRow4);
			TextView notesRow5 = (TextView) notesRow
					.findViewById(R.id.PdfNotesRow5);

			// LMETime holds seconds, so it is multiplied by 1000 for Date. SimpleDateFormat uses
			// the device's default time zone.
			Date df = new java.util.Date(
					(long) manualEntry.LEManualEntry.LMETime * 1000);
			notesRow1.setText(new SimpleDateFormat("dd.MM.yyyy/ HH:mm")
					.format(df));

			try {
				// Types follow createManualEntry: 0 node, 1 group, 2 object. Object entries show
				// "all" and "-", group entries the group name and "all", node entries the group
				// name and the node name.
				if (manualEntry.LEManualEntry.LMEType != 2) {
					String name = mController.getGroup(Integer.valueOf(manualEntry.LEManualEntry.LMEGroupID)).GroupName;
					name = EmojiParser.parseToAliases(name);
					notesRow4.setText(name);

					if (manualEntry.LEManualEntry.LMEType != 1) {
						name = manualEntry.LENodeName;
						notesRow5.setText(name);

					} else {
						notesRow5.setText(getString(R.string.logbook_all));

					}
				} else {
					notesRow4.setText(getString(R.string.logbook_all));
					notesRow5.setText("-");

				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			notesRow2.setText(EmojiParser.parseToAliases(manualEntry.LEManualEntry.LMENoticeText + "\n" +
					manualEntry.LEManualEntry.LMEMessage));

			notesTable.addView(notesRow);

			notesPopulated = true;

			float tempHeight;

			// Four layouts are possible: header, lights and notes while no page exists and lights
			// are pending; header and notes; pending lights and notes; or notes alone. Each branch
			// measures its combination against the current limit.
			if (firstTable && populated) {
				LinearLayout tempLayout = new LinearLayout(getActivity());
				tempLayout.setOrientation(LinearLayout.VERTICAL);
				tempLayout.addView(topView);
				tempLayout.addView(lightsView);
				tempLayout.addView(notesView);
				int widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(width,
						View.MeasureSpec.EXACTLY);
				int heightMeasureSpec = View.MeasureSpec
						.makeMeasureSpec(0,
								View.MeasureSpec.UNSPECIFIED);
				tempLayout.measure(widthMeasureSpec, heightMeasureSpec);
				tempHeight = tempLayout.getMeasuredHeight();
				tempLayout.removeAllViews();
				if (tempHeight > comparativeHeight) {
					// If the first note row already overflows, the header and lights go out alone
					// and the notes table keeps that row.
					if (firstEntry) {
						((LinearLayout) topView).addView(lightsView);

						PdfDocument.PageInfo pageInfo = new PdfDocument.PageInfo.Builder(
								width, height, pageIndex).create();
						pageIndex++;
						PdfDocument.Page page = document.startPage(pageInfo);
						Canvas canvas = page.getCanvas();
						canvas.save();
						canvas.translate(0, 0);
						int measureWidth = View.MeasureSpec.makeMeasureSpec(
								width, View.MeasureSpec.EXACTLY);
						int measuredHeight = View.MeasureSpec.makeMeasureSpec(
								height, View.MeasureSpec.EXACTLY);
						topView.measure(measureWidth, measuredHeight);
						topView.layout(0, 0, width, height);
						topView.draw(canvas);
						canvas.restore();
						document.finishPage(page);
						comparativeHeight -= 30;
						firstTable = false;
						populated = false;
					} else {
						// Otherwise the row is removed, the pending blocks and the notes so far
						// fill this page, and a new notes table without its title starts with the
						// row.
						notesTable.removeView(notesRow);
						((LinearLayout) topView).addView(lightsView);
						((LinearLayout) topView).addView(notesView);
						PdfDocument.PageInfo pageInfo = new PdfDocument.PageInfo.Builder(
								width, height, pageIndex).create();
						pageIndex++;
						PdfDocument.Page page = document.startPage(pageInfo);
						Canvas canvas = page.getCanvas();
						canvas.save();
						canvas.translate(0, 0);
						int measureWidth = View.MeasureSpec.makeMeasureSpec(
								width, View.MeasureSpec.EXACTLY);
						int measuredHeight = View.MeasureSpec.makeMeasureSpec(
								height, View.MeasureSpec.EXACTLY);
						topView.measure(measureWidth, measuredHeight);
						topView.layout(0, 0, width, height);
						topView.draw(canvas);
						canvas.restore();
						document.finishPage(page);
						comparativeHeight -= 30;
						firstTable = false;
						populated = false;
						notesView = getActivity().getLayoutInflater().inflate(
								R.layout.pdf_notes_table, null);
						TextView notesTitle = (TextView) notesView
								.findViewById(R.id.PdfNotesTitle);
						notesTitle.setVisibility(View.GONE);
						notesTable = (TableLayout) notesView
								.findViewById(R.id.PdfNotesTable);
						notesTable.addView(notesRow);
					}
				}
			} else if (firstTable) {

				// No page exists yet but the lights are already printed, so the header and the
				// notes share the first page.
				LinearLayout tempLayout = new LinearLayout(getActivity());
				tempLayout.setOrientation(LinearLayout.VERTICAL);
				tempLayout.addView(topView);
				tempLayout.addView(notesView);
				int widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(width,
						View.MeasureSpec.EXACTLY);
				int heightMeasureSpec = View.MeasureSpec
						.makeMeasureSpec(0,
								View.MeasureSpec.UNSPECIFIED);
				tempLayout.measure(widthMeasureSpec, heightMeasureSpec);
				tempHeight = tempLayout.getMeasuredHeight();
				tempLayout.removeAllViews();
				if (tempHeight > comparativeHeight) {
					if (firstEntry) {
						PdfDocument.PageInfo pageInfo = new PdfDocument.PageInfo.Builder(
								width, height, pageIndex).create();
						pageIndex++;
						PdfDocument.Page page = document.startPage(pageInfo);
						Canvas canvas = page.getCanvas();
						canvas.save();
						canvas.translate(0, 0);
						int measureWidth = View.MeasureSpec.makeMeasureSpec(
								width, View.MeasureSpec.EXACTLY);
						int measuredHeight = View.MeasureSpec.makeMeasureSpec(
								height, View.MeasureSpec.EXACTLY);
						topView.measure(measureWidth, measuredHeight);
						topView.layout(0, 0, width, height);
						topView.draw(canvas);
						canvas.restore();
						document.finishPage(page);
						comparativeHeight -= 30;
						firstTable = false;
						populated = false;
					} else {
						notesTable.removeView(notesRow);
						((LinearLayout) topView).addView(notesView);
						PdfDocument.PageInfo pageInfo = new PdfDocument.PageInfo.Builder(
								width, height, pageIndex).create();
						pageIndex++;
						PdfDocument.Page page = document.startPage(pageInfo);
						Canvas canvas = page.getCanvas();
						canvas.save();
						canvas.translate(0, 0);
						int measureWidth = View.MeasureSpec.makeMeasureSpec(
								width, View.MeasureSpec.EXACTLY);
						int measuredHeight = View.MeasureSpec.makeMeasureSpec(
								height, View.MeasureSpec.EXACTLY);
						topView.measure(measureWidth, measuredHeight);
						topView.layout(0, 0, width, height);
						topView.draw(canvas);
						canvas.restore();
						document.finishPage(page);
						comparativeHeight -= 30;
						firstTable = false;
						populated = false;
						notesView = getActivity().getLayoutInflater().inflate(
								R.layout.pdf_notes_table, null);

						TextView notesTitle = (TextView) notesView
								.findViewById(R.id.PdfNotesTitle);
						notesTitle.setVisibility(View.GONE);
						notesTable = (TableLayout) notesView
								.findViewById(R.id.PdfNotesTable);
						notesTable.addView(notesRow);
					}
				}
			} else if (populated) {

				// The header is already printed but lights are pending, so the lights and notes
				// share a page drawn 30 points down.
				LinearLayout tempLayout = new LinearLayout(getActivity());
				tempLayout.setOrientation(LinearLayout.VERTICAL);
				tempLayout.addView(lightsView);
				tempLayout.addView(notesView);
				int widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(width,
						View.MeasureSpec.EXACTLY);
				int heightMeasureSpec = View.MeasureSpec
						.makeMeasureSpec(0,
								View.MeasureSpec.UNSPECIFIED);
				tempLayout.measure(widthMeasureSpec, heightMeasureSpec);
				tempHeight = tempLayout.getMeasuredHeight();
				tempLayout.removeAllViews();
				if (tempHeight > comparativeHeight) {

					if (firstEntry) {
						PdfDocument.PageInfo pageInfo = new PdfDocument.PageInfo.Builder(
								width, height, pageIndex).create();
						pageIndex++;
						PdfDocument.Page page = document.startPage(pageInfo);
						Canvas canvas = page.getCanvas();
						canvas.save();
						canvas.translate(0, 30);
						int measureWidth = View.MeasureSpec.makeMeasureSpec(
								width, View.MeasureSpec.EXACTLY);
						int measuredHeight = View.MeasureSpec.makeMeasureSpec(
								height, View.MeasureSpec.EXACTLY);
						lightsView.measure(measureWidth, measuredHeight);
						lightsView.layout(0, 0, width, height);
						lightsView.draw(canvas);
						canvas.restore();
						document.finishPage(page);
						firstTable = false;
						populated = false;
					} else {
						notesTable.removeView(notesRow);
						((LinearLayout) lightsView).addView(notesView);
						PdfDocument.PageInfo pageInfo = new PdfDocument.PageInfo.Builder(
								width, height, pageIndex).create();
						pageIndex++;
						PdfDocument.Page page = document.startPage(pageInfo);
						Canvas canvas = page.getCanvas();
						canvas.save();
						canvas.translate(0, 30);
						int measureWidth = View.MeasureSpec.makeMeasureSpec(
								width, View.MeasureSpec.EXACTLY);
						int measuredHeight = View.MeasureSpec.makeMeasureSpec(
								height, View.MeasureSpec.EXACTLY);
						lightsView.measure(measureWidth, measuredHeight);
						lightsView.layout(0, 0, width, height);
						lightsView.draw(canvas);
						canvas.restore();
						document.finishPage(page);
						firstTable = false;
						populated = false;
						notesView = getActivity().getLayoutInflater().inflate(
								R.layout.pdf_notes_table, null);

						TextView notesTitle = (TextView) notesView
								.findViewById(R.id.PdfNotesTitle);
						notesTitle.setVisibility(View.GONE);
						notesTable = (TableLayout) notesView
								.findViewById(R.id.PdfNotesTable);
						notesTable.addView(notesRow);
					}
				}
			} else {
				// Only notes are left, so the notes table is measured alone against the limit.
				int widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(width,
						View.MeasureSpec.EXACTLY);
				int heightMeasureSpec = View.MeasureSpec
						.makeMeasureSpec(0,
								View.MeasureSpec.UNSPECIFIED);
				notesView.measure(widthMeasureSpec, heightMeasureSpec);
				tempHeight = notesView.getMeasuredHeight();
				if (tempHeight > comparativeHeight) {
					notesTable.removeView(notesRow);
					PdfDocument.PageInfo pageInfo = new PdfDocument.PageInfo.Builder(
							width, height, pageIndex).create();
					pageIndex++;
					PdfDocument.Page page = document.startPage(pageInfo);
					Canvas canvas = page.getCanvas();
					canvas.save();
					canvas.translate(0, 30);
					int measureWidth = View.MeasureSpec.makeMeasureSpec(width,
							View.MeasureSpec.EXACTLY);
					int measuredHeight = View.MeasureSpec.makeMeasureSpec(
							height, View.MeasureSpec.EXACTLY);
					notesView.measure(measureWidth, measuredHeight);
					notesView.layout(0, 0, width, height);
					notesView.draw(canvas);
					canvas.restore();
					document.finishPage(page);
					firstTable = false;
					populated = false;
					notesView = getActivity().getLayoutInflater().inflate(
							R.layout.pdf_notes_table, null);

					TextView notesTitle = (TextView) notesView
							.findViewById(R.id.PdfNotesTitle);
					notesTitle.setVisibility(View.GONE);

					notesTable = (TableLayout) notesView
							.findViewById(R.id.PdfNotesTable);
					notesTable.addView(notesRow);

				}
			}

			// From the second row on, an overflow removes the row instead of flushing the blocks
			// without notes.
			firstEntry = false;
		}

		// The final flush prints whatever is still pending on one last page. When nothing is
		// pending and a page already exists, nothing more is drawn.
		if (notesPopulated) {
			if (populated) {
				if (firstTable) {
					((LinearLayout) topView).addView(lightsView);
					((LinearLayout) topView).addView(notesView);
					PdfDocument.PageInfo pageInfo = new PdfDocument.PageInfo.Builder(
							width, height, pageIndex).create();
					pageIndex++;
					PdfDocument.Page page = document.startPage(pageInfo);
					Canvas canvas = page.getCanvas();
					canvas.save();
					canvas.translate(0, 0);
					int measureWidth = View.MeasureSpec.makeMeasureSpec(width,
							View.MeasureSpec.EXACTLY);
					int measuredHeight = View.MeasureSpec.makeMeasureSpec(
							height, View.MeasureSpec.EXACTLY);
					topView.measure(measureWidth, measuredHeight);
					topView.layout(0, 0, width, height);
					topView.draw(canvas);
					canvas.restore();
					document.finishPage(page);
				} else {
					((LinearLayout) lightsView).addView(notesView);
					PdfDocument.PageInfo pageInfo = new PdfDocument.PageInfo.Builder(
							width, height, pageIndex).create();
					pageIndex++;
					PdfDocument.Page page = document.startPage(pageInfo);
					Canvas canvas = page.getCanvas();
					canvas.save();
					canvas.translate(0, 30);
					int measureWidth = View.MeasureSpec.makeMeasureSpec(width,
							View.MeasureSpec.EXACTLY);
					int measuredHeight = View.MeasureSpec.makeMeasureSpec(
							height, View.MeasureSpec.EXACTLY);
					lightsView.measure(measureWidth, measuredHeight);
					lightsView.layout(0, 0, width, height);
					lightsView.draw(canvas);
					canvas.restore();
					document.finishPage(page);
				}
			} else {
				if (firstTable) {
					((LinearLayout) topView).addView(notesView);
					PdfDocument.PageInfo pageInfo = new PdfDocument.PageInfo.Builder(
							width, height, pageIndex).create();
					pageIndex++;
					PdfDocument.Page page = document.startPage(pageInfo);
					Canvas canvas = page.getCanvas();
					canvas.save();
					canvas.translate(0, 0);
					int measureWidth = View.MeasureSpec.makeMeasureSpec(width,
							View.MeasureSpec.EXACTLY);
					int measuredHeight = View.MeasureSpec.makeMeasureSpec(
							height, View.MeasureSpec.EXACTLY);
					topView.measure(measureWidth, measuredHeight);
					topView.layout(0, 0, width, height);
					topView.draw(canvas);
					canvas.restore();
					document.finishPage(page);
				} else {
					PdfDocument.PageInfo pageInfo = new PdfDocument.PageInfo.Builder(
							width, height, pageIndex).create();
					pageIndex++;
					PdfDocument.Page page = document.startPage(pageInfo);
					Canvas canvas = page.getCanvas();
					canvas.save();
					canvas.translate(0, 30);
					int measureWidth = View.MeasureSpec.makeMeasureSpec(width,
							View.MeasureSpec.EXACTLY);
					int measuredHeight = View.MeasureSpec.makeMeasureSpec(
							height, View.MeasureSpec.EXACTLY);
					notesView.measure(measureWidth, measuredHeight);
					notesView.layout(0, 0, width, height);
					notesView.draw(canvas);
					canvas.restore();
					document.finishPage(page);
				}
			}
		} else {
			if (populated) {

				if (firstTable) {
					((LinearLayout) topView).addView(lightsView);
					PdfDocument.PageInfo pageInfo = new PdfDocument.PageInfo.Builder(
							width, height, pageIndex).create();
					pageIndex++;
					PdfDocument.Page page = document.startPage(pageInfo);
					Canvas canvas = page.getCanvas();
					canvas.save();
					canvas.translate(0, 0);
					int measureWidth = View.MeasureSpec.makeMeasureSpec(width,
							View.MeasureSpec.EXACTLY);
					int measuredHeight = View.MeasureSpec.makeMeasureSpec(
							height, View.MeasureSpec.EXACTLY);
					topView.measure(measureWidth, measuredHeight);
					topView.layout(0, 0, width, height);
					topView.draw(canvas);
					canvas.restore();
					document.finishPage(page);
				} else {
					PdfDocument.PageInfo pageInfo = new PdfDocument.PageInfo.Builder(
							width, height, pageIndex).create();
					pageIndex++;
					PdfDocument.Page page = document.startPage(pageInfo);
					Canvas canvas = page.getCanvas();
					canvas.save();
					canvas.translate(0, 30);
					int measureWidth = View.MeasureSpec.makeMeasureSpec(width,
							View.MeasureSpec.EXACTLY);
					int measuredHeight = View.MeasureSpec.makeMeasureSpec(
							height, View.MeasureSpec.EXACTLY);
					lightsView.measure(measureWidth, measuredHeight);
					lightsView.layout(0, 0, width, height);
					lightsView.draw(canvas);
					canvas.restore();
					document.finishPage(page);
				}
			} else {
				if (firstTable) {
					PdfDocument.PageInfo pageInfo = new PdfDocument.PageInfo.Builder(
							width, height, pageIndex).create();
					pageIndex++;
					PdfDocument.Page page = document.startPage(pageInfo);
					Canvas canvas = page.getCanvas();
					canvas.save();
					canvas.translate(0, 0);
					int measureWidth = View.MeasureSpec.makeMeasureSpec(width,
							View.MeasureSpec.EXACTLY);
					int measuredHeight = View.MeasureSpec.makeMeasureSpec(
							height, View.MeasureSpec.EXACTLY);
					topView.measure(measureWidth, measuredHeight);
					topView.layout(0, 0, width, height);
					topView.draw(canvas);
					canvas.restore();
					document.finishPage(page);
				}
			}
		}

// ****************************************************************************
		// describe tests
		//pdf_long_table
		View longView = getActivity().getLayoutInflater().inflate(
				R.layout.pdf_long_table, null);

		TableLayout longTable = (TableLayout) longView
				.findViewById(R.id.PdfLongTable);
		// The test tables always begin on a new page with the limit reset to 812. longFirstTable
		// marks the first test page, which is drawn at offset 0.
		comparativeHeight = height - 30;
		boolean longPopulated = false;
		boolean longFirstTable = true;
		for (Iterator<LogbookEntry> i = logbookEntriesLong.iterator(); i
				.hasNext(); ) {

			LogbookEntry longEntry = i.next();

			// Long test rows use the same row layout as short tests.
			View longRow = getActivity().getLayoutInflater().inflate(
					R.layout.pdf_short_row, null);

			TextView longRow1 = (TextView) longRow
					.findViewById(R.id.PdfShortRow1);
			TextView longRow2 = (TextView) longRow
					.findViewById(R.id.PdfShortRow2);
			ImageView longRow2Image = (ImageView) longRow
					.findViewById(R.id.PdfShortRow2Image);
			TextView longRow2Text = (TextView) longRow
					.findViewById(R.id.PdfShortRow2Text);
			TextView longRow3 = (TextView) longRow
					.findViewById(R.id.PdfShortRow3);
			TextView longRow4 = (TextView) longRow
					.findViewById(R.id.PdfShortRow4);

			java.util.Date df = new java.util.Date((long) longEntry.LEResult.TestTime * 1000);
			longRow1.setText(new SimpleDateFormat("dd.MM.yyyy/ HH:mm")
					.format(df));

			longRow4.setText(EmojiParser.parseToAliases(longEntry.LENodeName));

			// Each set error flag adds its text, with newlines between them. Example: a
			// communication and a battery error give descriptor 1, a newline, then descriptor 3. A
			// time error also replaces the date with "-".
			if (longEntry.LEEntryError) {

				longRow2Text
						.setText(getString(R.string.pdf_test_failed));
				longRow2Image.setImageDrawable(getResources().getDrawable(
						R.drawable.logo_error_lq));
				String errorText = "";
				boolean errorFound = false;

				if (longEntry.LEEntryErrorCommunication) {
					if (errorFound)
						errorText += "\n";
					errorFound = true;
					errorText += getString(R.string.error_descriptor_1);
				}

				if (longEntry.LEEntryErrorHardware) {
					if (errorFound)
						errorText += "\n";
					errorFound = true;
					errorText += getString(R.string.error_descriptor_2);
				}

				if (longEntry.LEEntryErrorLight) {
					if (errorFound)
						errorText += "\n";
					errorFound = true;
					errorText += getString(R.string.error_descriptor_4);
				}

				if (longEntry.LEEntryErrorBattery) {
					if (errorFound)
						errorText += "\n";
					errorFound = true;
					errorText += getString(R.string.error_descriptor_3);
				}

				if (longEntry.LEEntryErrorCharging) {
					if (errorFound)
						errorText += "\n";
					errorFound = true;
					errorText += getString(R.string.error_descriptor_10);
				}

				if (longEntry.LEEntryErrorTime) {
					longRow1.setText("-");
					if (errorFound)
						errorText += "\n";
					errorFound = true;
					errorText += getString(R.string.error_descriptor_9);
				}

				if (longEntry.LEEntryErrorFailed) {
					if (errorFound)
						errorText += "\n";
					errorFound = true;
					errorText += getString(R.string.error_descriptor_6);
				}

				if (longEntry.LEEntryErrorTest) {
					if (errorFound)
						errorText += "\n";
					errorFound = true;
					errorText += getString(R.string.error_descriptor_8);
				}

				if (longEntry.LEEntryErrorTestStart) {
					if (errorFound)
						errorText += "\n";
					errorText += getString(R.string.error_descriptor_7);
				}
				longRow3.setText(errorText);

			} else {

				longRow2Text
						.setText(getString(R.string.pdf_test_passed));
				longRow2Image.setImageDrawable(getResources().getDrawable(
						R.drawable.logo_ok_lq));
				longRow3.setText("---");

			}
			longTable.addView(longRow);
			longPopulated = true;

			int widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(width,
					View.MeasureSpec.EXACTLY);
			int heightMeasureSpec = View.MeasureSpec
					.makeMeasureSpec(0,
							View.MeasureSpec.UNSPECIFIED);
			longView.measure(widthMeasureSpec, heightMeasureSpec);
			float tempHeight = longView.getMeasuredHeight();

			// Overflow works as in the lights table: draw the rows that fit, then start an
			// untitled table with the removed row.
			if (tempHeight > comparativeHeight) {

				longTable.removeView(longRow);
				PdfDocument.PageInfo pageInfo = new PdfDocument.PageInfo.Builder(
						width, height, pageIndex).create();
				pageIndex++;
				PdfDocument.Page page = document.startPage(pageInfo);
				Canvas canvas = page.getCanvas();
				canvas.save();

				// Only the first test page sits at offset 0 and lowers the limit by 30. Later
				// pages are drawn 30 points down.
				if (longFirstTable) {

					canvas.translate(0, 0);
					longFirstTable = false;
					comparativeHeight -= 30;

				} else {

					canvas.translate(0, 30);

				}

				int measureWidth = View.MeasureSpec.makeMeasureSpec(width,
						View.MeasureSpec.EXACTLY);
				int measuredHeight = View.MeasureSpec.makeMeasureSpec(height,
						View.MeasureSpec.EXACTLY);
				longView.measure(measureWidth, measuredHeight);
				longView.layout(0, 0, width, height);
				longView.draw(canvas);
				canvas.restore();
				document.finishPage(page);
				longView = getActivity().getLayoutInflater().inflate(
						R.layout.pdf_long_table, null);
				TextView longTitle = (TextView) longView
						.findViewById(R.id.PdfLongTitle);
				longTitle.setVisibility(View.GONE);
				longTable = (TableLayout) longView
						.findViewById(R.id.PdfLongTable);
				longTable.addView(longRow);
			}
		}

		// ****************************************************************************
		// describe test
		//PdfShortTable
		View shortView = getActivity().getLayoutInflater().inflate(
				R.layout.pdf_short_table, null);


		TableLayout shortTable = (TableLayout) shortView
				.findViewById(R.id.PdfShortTable);
		boolean shortPopulated = false;
		boolean shortFirstEntry = true;
		for (Iterator<LogbookEntry> i = logbookEntriesShort.iterator(); i
				.hasNext(); ) {

			LogbookEntry shortEntry = i.next();

			View shortRow = getActivity().getLayoutInflater().inflate(
					R.layout.pdf_short_row, null);

			TextView shortRow1 = (TextView) shortRow
					.findViewById(R.id.PdfShortRow1);
			TextView shortRow2 = (TextView) shortRow
					.findViewById(R.id.PdfShortRow2);
			ImageView shortRow2Image = (ImageView) shortRow
					.findViewById(R.id.PdfShortRow2Image);
			TextView shortRow2Text = (TextView) shortRow
					.findViewById(R.id.PdfShortRow2Text);
			TextView shortRow3 = (TextView) shortRow
					.findViewById(R.id.PdfShortRow3);
			TextView shortRow4 = (TextView) shortRow
					.findViewById(R.id.PdfShortRow4);

			java.util.Date df = new java.util.Date((long) shortEntry.LEResult.TestTime * 1000);
			shortRow1.setText(new SimpleDateFormat("dd.MM.yyyy/ HH:mm")
					.format(df));

			shortRow4.setText(EmojiParser.parseToAliases(shortEntry.LENodeName));

			if (shortEntry.LEEntryError) {

				shortRow2Text
						.setText(getString(R.string.pdf_test_failed));
				shortRow2Image.setImageDrawable(getResources().getDrawable(
						R.drawable.logo_error_lq));

				String errorText = "";

				boolean errorFound = false;

				if (shortEntry.LEEntryErrorCommunication) {
					if (errorFound)
						errorText += "\n";
					errorFound = true;
					errorText += getString(R.string.error_descriptor_1);
				}

				if (shortEntry.LEEntryErrorHardware) {
					if (errorFound)
						errorText += "\n";
					errorFound = true;
					errorText += getString(R.string.error_descriptor_2);
				}

				if (shortEntry.LEEntryErrorLight) {
					if (errorFound)
						errorText += "\n";
					errorFound = true;
					errorText += getString(R.string.error_descriptor_4);
				}

				if (shortEntry.LEEntryErrorBattery) {
					if (errorFound)
						errorText += "\n";
					errorFound = true;
					errorText += getString(R.string.error_descriptor_3);
				}

				if (shortEntry.LEEntryErrorCharging) {
					if (errorFound)
						errorText += "\n";
					errorFound = true;
					errorText += getString(R.string.error_descriptor_10);
				}

				if (shortEntry.LEEntryErrorTime) {
					shortRow1.setText("-");

					if (errorFound)
						errorText += "\n";
					errorFound = true;
					errorText += getString(R.string.error_descriptor_9);
				}

				if (shortEntry.LEEntryErrorFailed) {
					if (errorFound)
						errorText += "\n";
					errorFound = true;
					errorText += getString(R.string.error_descriptor_6);
				}

				if (shortEntry.LEEntryErrorTest) {
					if (errorFound)
						errorText += "\n";
					errorFound = true;
					errorText += getString(R.string.error_descriptor_8);
				}

				if (shortEntry.LEEntryErrorTestStart) {
					if (errorFound)
						errorText += "\n";
					errorText += getString(R.string.error_descriptor_7);
				}

				shortRow3.setText(errorText);

			} else {

				shortRow2Text
						.setText(getString(R.string.pdf_test_passed));
				shortRow2Image.setImageDrawable(getResources().getDrawable(
						R.drawable.logo_ok_lq));
				shortRow3.setText("---");

			}

			shortTable.addView(shortRow);
			shortPopulated = true;

			float tempHeight;

			// While long rows are still pending, the short table is measured together with them so
			// both can share one page.
			if (longPopulated) {

				LinearLayout tempLayout = new LinearLayout(getActivity());
				tempLayout.setOrientation(LinearLayout.VERTICAL);
				tempLayout.addView(longView);
				tempLayout.addView(shortView);
				int widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(width,
						View.MeasureSpec.EXACTLY);
				int heightMeasureSpec = View.MeasureSpec
						.makeMeasureSpec(0,
								View.MeasureSpec.UNSPECIFIED);
				tempLayout.measure(widthMeasureSpec, heightMeasureSpec);
				tempHeight = tempLayout.getMeasuredHeight();
				tempLayout.removeAllViews();

				if (tempHeight > comparativeHeight) {


					// If the first short row overflows, the long table goes out alone and the
					// short table keeps that row.
					if (shortFirstEntry) {

						PdfDocument.PageInfo pageInfo = new PdfDocument.PageInfo.Builder(
								width, height, pageIndex).create();
						pageIndex++;
						PdfDocument.Page page = document.startPage(pageInfo);
						Canvas canvas = page.getCanvas();
						canvas.save();

						if (longFirstTable) {

							canvas.translate(0, 0);
							comparativeHeight -= 30;

						} else {

							canvas.translate(0, 30);

						}

						int measureWidth = View.MeasureSpec.makeMeasureSpec(
								width, View.MeasureSpec.EXACTLY);
						int measuredHeight = View.MeasureSpec.makeMeasureSpec(
								height, View.MeasureSpec.EXACTLY);
						longView.measure(measureWidth, measuredHeight);
						longView.layout(0, 0, width, height);
						longView.draw(canvas);
						canvas.restore();
						document.finishPage(page);
					} else {

						// Otherwise the row is removed, the long and short rows so far fill the
						// page, and a new untitled short table starts with the row.
						shortTable.removeView(shortRow);
						((LinearLayout) longView).addView(shortView);

						PdfDocument.PageInfo pageInfo = new PdfDocument.PageInfo.Builder(
								width, height, pageIndex).create();
						pageIndex++;
						PdfDocument.Page page = document.startPage(pageInfo);
						Canvas canvas = page.getCanvas();
						canvas.save();

						if (longFirstTable) {

							canvas.translate(0, 0);
							comparativeHeight -= 30;

						} else {

							canvas.translate(0, 30);

						}

						int measureWidth = View.MeasureSpec.makeMeasureSpec(
								width, View.MeasureSpec.EXACTLY);
						int measuredHeight = View.MeasureSpec.makeMeasureSpec(
								height, View.MeasureSpec.EXACTLY);
						longView.measure(measureWidth, measuredHeight);
						longView.layout(0, 0, width, height);
						longView.draw(canvas);
						canvas.restore();
						document.finishPage(page);
						shortView = getActivity().getLayoutInflater().inflate(
								R.layout.pdf_short_table, null);

						TextView shortTitle = (TextView) shortView
								.findViewById(R.id.PdfShortTitle);
						shortTitle.setVisibility(View.GONE);

						shortTable = (TableLayout) shortView
								.findViewById(R.id.PdfShortTable);
						shortTable.addView(shortRow);
					}

					// After any flush in this branch the long table counts as printed, so later
					// short rows are measured alone.
					longPopulated = false;
					longFirstTable = false;

				}

			} else {

				// Only short rows are left, so the short table is measured alone and drawn at the
				// first-page or later-page offset.
				int widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(width,
						View.MeasureSpec.EXACTLY);
				int heightMeasureSpec = View.MeasureSpec
						.makeMeasureSpec(0,
								View.MeasureSpec.UNSPECIFIED);
				shortView.measure(widthMeasureSpec, heightMeasureSpec);
				tempHeight = shortView.getMeasuredHeight();
				if (tempHeight > comparativeHeight) {
					shortTable.removeView(shortRow);
					PdfDocument.PageInfo pageInfo = new PdfDocument.PageInfo.Builder(
							width, height, pageIndex).create();
					pageIndex++;
					PdfDocument.Page page = document.startPage(pageInfo);
					Canvas canvas = page.getCanvas();
					canvas.save();

					if (longFirstTable) {

						canvas.translate(0, 0);
						comparativeHeight -= 30;
						longFirstTable = false;

					} else {

						canvas.translate(0, 30);

					}

					int measureWidth = View.MeasureSpec.makeMeasureSpec(width,
							View.MeasureSpec.EXACTLY);
					int measuredHeight = View.MeasureSpec.makeMeasureSpec(
							height, View.MeasureSpec.EXACTLY);
					shortView.measure(measureWidth, measuredHeight);
					shortView.layout(0, 0, width, height);
					shortView.draw(canvas);
					canvas.restore();
					document.finishPage(page);
					shortView = getActivity().getLayoutInflater().inflate(
							R.layout.pdf_short_table, null);

					TextView shortTitle = (TextView) shortView
							.findViewById(R.id.PdfShortTitle);
					shortTitle.setVisibility(View.GONE);

					shortTable = (TableLayout) shortView
							.findViewById(R.id.PdfShortTable);
					shortTable.addView(shortRow);
				}
			}

			shortFirstEntry = false;

		}

		// The last page prints the long rows, the short rows or both, whichever are still pending.
		if (shortPopulated) {
			if (longPopulated) {
				((LinearLayout) longView).addView(shortView);
				PdfDocument.PageInfo pageInfo = new PdfDocument.PageInfo.Builder(
						width, height, pageIndex).create();
				pageIndex++;
				PdfDocument.Page page = document.startPage(pageInfo);
				Canvas canvas = page.getCanvas();
				canvas.save();

				if (longFirstTable) {

					canvas.translate(0, 0);

				} else {

					canvas.translate(0, 30);

				}

				int measureWidth = View.MeasureSpec.makeMeasureSpec(width,
						View.MeasureSpec.EXACTLY);
				int measuredHeight = View.MeasureSpec.makeMeasureSpec(height,
						View.MeasureSpec.EXACTLY);
				longView.measure(measureWidth, measuredHeight);
				longView.layout(0, 0, width, height);
				longView.draw(canvas);
				canvas.restore();
				document.finishPage(page);
			} else {
				PdfDocument.PageInfo pageInfo = new PdfDocument.PageInfo.Builder(
						width, height, pageIndex).create();
				pageIndex++;
				PdfDocument.Page page = document.startPage(pageInfo);
				Canvas canvas = page.getCanvas();
				canvas.save();

				if (longFirstTable) {

					canvas.translate(0, 0);

				} else {

					canvas.translate(0, 30);

				}

				int measureWidth = View.MeasureSpec.makeMeasureSpec(width,
						View.MeasureSpec.EXACTLY);
				int measuredHeight = View.MeasureSpec.makeMeasureSpec(height,
						View.MeasureSpec.EXACTLY);
				shortView.measure(measureWidth, measuredHeight);
				shortView.layout(0, 0, width, height);
				shortView.draw(canvas);
				canvas.restore();
				document.finishPage(page);
			}
		} else {
			if (longPopulated) {
				PdfDocument.PageInfo pageInfo = new PdfDocument.PageInfo.Builder(
						width, height, pageIndex).create();
				pageIndex++;
				PdfDocument.Page page = document.startPage(pageInfo);
				Canvas canvas = page.getCanvas();
				canvas.save();

				if (longFirstTable) {

					canvas.translate(0, 0);

				} else {

					canvas.translate(0, 30);

				}

				int measureWidth = View.MeasureSpec.makeMeasureSpec(width,
						View.MeasureSpec.EXACTLY);
				int measuredHeight = View.MeasureSpec.makeMeasureSpec(height,
						View.MeasureSpec.EXACTLY);
				longView.measure(measureWidth, measuredHeight);
				longView.layout(0, 0, width, height);
				longView.draw(canvas);
				canvas.restore();
				document.finishPage(page);
			}
		}

// ****************************************************************************
		// save pdf
		String filename = mController.getLogbookTimestamp()
				+ getString(R.string.logbook_name) + ".pdf";

		// The file goes into a folder named by the export_folder resource under external storage,
		// and its name starts with the controller's timestamp.
		String fol = "/" + getString(R.string.export_folder) + "/";

		File folderPath = new File(Environment.getExternalStorageDirectory(),
				fol);
		File filePath = new File(Environment.getExternalStorageDirectory(), fol
				+ filename);

		try {

			// The folder is created when it is missing. If it cannot be created, the document is
			// closed and null is returned, which initLogbookExport shows as an error.
			if (folderPath.exists()
					|| folderPath.mkdirs()) {
				FileOutputStream out = new FileOutputStream(filePath);
				try {
					document.writeTo(out);
				} finally {
					out.close();
				}
			} else {
				// An IOException while writing also closes the document and returns null.
				document.close();
				return null;
			}
		} catch (IOException e) {
			e.printStackTrace();
			document.close();
			return null;
		}

		// PdfDocument holds native resources, so it is closed on every path before the method
		// returns.
		document.close();

		return filePath;

	}

    public void initSymbolMenu() {
        // Cancel and a tap on the dimmed background both close the image source menu without
        // choosing anything.
        mObjectsSymbolsCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mObjectsSymbolsBG.setVisibility(View.GONE);
                mObjectsSymbolsMenu.setVisibility(View.GONE);
            }
        });

        mObjectsSymbolsBG.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mObjectsSymbolsBG.setVisibility(View.GONE);
                mObjectsSymbolsMenu.setVisibility(View.GONE);
            }
        });

        mObjectsSymbolsCamera.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mObjectsSymbolsBG.setVisibility(View.GONE);
                mObjectsSymbolsMenu.setVisibility(View.GONE);
                // Camera and file hand off to the controller. The chosen path comes back through
                // setSymbol.
                mController.createPlan();
            }
        });
        mObjectsSymbolsFile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mObjectsSymbolsBG.setVisibility(View.GONE);
                mObjectsSymbolsMenu.setVisibility(View.GONE);
                mController.selectPlan();
            }
        });
    }

    public void updateTitle(){
        // Every screen sets the logo or text header. Screens such as the logbook display, the
        // editor and disassociation leave the title text and symbol as the previous screen set
        // them.
        switch(mMenuActive){
            case MENU_SETTINGS:
                mTopLogo.setVisibility(View.VISIBLE);
                mLogoTextWindow.setVisibility(View.INVISIBLE);
                mSettingsTitle.setText(getString(R.string.Title_Menu));
                mSettingsTitle.setTextColor(getResources().getColor(R.color.RP_neoCI_grey_dark));
                mSettingsTitleSymbol.setVisibility(View.GONE);
                break;

            case MENU_SETTINGS_INFO:
                mTopLogo.setVisibility(View.VISIBLE);
                mLogoTextWindow.setVisibility(View.INVISIBLE);
                mSettingsTitle.setText(getString(R.string.Menu_Info));
                mSettingsTitle.setTextColor(getResources().getColor(R.color.RP_neoCI_grey_dark));
                mSettingsTitleSymbol.setImageResource(R.drawable.logo_info_black);
                mSettingsTitleSymbol.setVisibility(View.VISIBLE);
                break;

            case MENU_SETTINGS_SERVICE:
                mTopLogo.setVisibility(View.VISIBLE);
                mLogoTextWindow.setVisibility(View.INVISIBLE);
                mSettingsTitle.setText(getString(R.string.Service_Title));
                mSettingsTitle.setTextColor(getResources().getColor(R.color.RP_neoCI_grey_dark));
                mSettingsTitleSymbol.setVisibility(View.GONE);
                break;

            case MENU_SETTINGS_SERVICE_TUTORIAL:
                // Tutorial steps 4 and 5 replace the logo with a text header that names the
                // tutorial group. Step 5 titles the screen "new node".
                if(mTutorialActive == 4){
                    mTopLogo.setVisibility(View.INVISIBLE);
                    mLogoTextWindow.setVisibility(View.VISIBLE);
                    mLogoText.setText(getString(R.string.group_nodes,getString(R.string.Service_Tutorial),getString(R.string.Tutorial_group_name)));
                    mSettingsTitle.setText(getString(R.string.group_nodes_2,getString(R.string.Tutorial_group_name)));
                } else
                if(mTutorialActive == 5){
                    mTopLogo.setVisibility(View.INVISIBLE);
                    mLogoTextWindow.setVisibility(View.VISIBLE);
                    mLogoText.setText(getString(R.string.group_nodes,getString(R.string.Service_Tutorial),getString(R.string.Tutorial_group_name)));
                    mSettingsTitle.setText(getString(R.string.new_node));
                } else{
                    mTopLogo.setVisibility(View.VISIBLE);
                    mLogoTextWindow.setVisibility(View.INVISIBLE);
                    mSettingsTitle.setText(getString(R.string.Service_Title));
                }
                mSettingsTitle.setTextColor(getResources().getColor(R.color.RP_neoCI_grey_dark));
                mSettingsTitleSymbol.setVisibility(View.GONE);
                break;

            case MENU_SETTINGS_DISASSOCIATION:
                mTopLogo.setVisibility(View.VISIBLE);
                mLogoTextWindow.setVisibility(View.INVISIBLE);
                break;

            case MENU_SETTINGS_DISASSOCIATION_SINGLE:
                mTopLogo.setVisibility(View.VISIBLE);
                mLogoTextWindow.setVisibility(View.INVISIBLE);
                break;

            case MENU_SETTINGS_LOGBOOK_MENU:
                mTopLogo.setVisibility(View.VISIBLE);
                mLogoTextWindow.setVisibility(View.INVISIBLE);
                mSettingsTitle.setText(getString(R.string.Logbook));
                mSettingsTitle.setTextColor(getResources().getColor(R.color.RP_neoCI_grey_dark));
                GlideApp.with(getActivity()).load(R.drawable.logo_logbook_black).into(mSettingsTitleSymbol);
                mSettingsTitleSymbol.setVisibility(View.VISIBLE);
                break;

            case MENU_SETTINGS_CENTRAL:
                mTopLogo.setVisibility(View.VISIBLE);
                mLogoTextWindow.setVisibility(View.INVISIBLE);
                mSettingsTitle.setText(getString(R.string.central_config_title));
                mSettingsTitle.setTextColor(getResources().getColor(R.color.RP_neoCI_grey_dark));
                mSettingsTitleSymbol.setVisibility(View.GONE);
                break;

            case MENU_SETTINGS_LOGBOOK_DISPLAY:
                mTopLogo.setVisibility(View.VISIBLE);
                mLogoTextWindow.setVisibility(View.INVISIBLE);
                break;

            case MENU_SETTINGS_USER_AGREEMENT:
                mTopLogo.setVisibility(View.VISIBLE);
                mLogoTextWindow.setVisibility(View.INVISIBLE);
                mSettingsTitle.setText(getString(R.string.User_Agreement));
                mSettingsTitle.setTextColor(getResources().getColor(R.color.RP_neoCI_blue_dark));
                mSettingsTitleSymbol.setVisibility(View.GONE);
                break;

            case MENU_SETTINGS_DATA_PROTECTION:
                mTopLogo.setVisibility(View.VISIBLE);
                mLogoTextWindow.setVisibility(View.INVISIBLE);
                mSettingsTitle.setText(getString(R.string.data_protection_title));
                mSettingsTitle.setTextColor(getResources().getColor(R.color.RP_neoCI_blue_dark));
                mSettingsTitleSymbol.setVisibility(View.GONE);
                break;

            case MENU_SETTINGS_OPTIONS:
                mTopLogo.setVisibility(View.VISIBLE);
                mLogoTextWindow.setVisibility(View.INVISIBLE);
                mSettingsTitle.setText(getString(R.string.Menu_Options));
                mSettingsTitle.setTextColor(getResources().getColor(R.color.RP_neoCI_grey_dark));
                GlideApp.with(getActivity()).load(R.drawable.logo_options_black).into(mSettingsTitleSymbol);
                mSettingsTitleSymbol.setVisibility(View.VISIBLE);
                break;

            case MENU_SETTINGS_MANUAL_EDITOR:
                mTopLogo.setVisibility(View.VISIBLE);
                mLogoTextWindow.setVisibility(View.INVISIBLE);
                break;
        }
    }

    public void showUserDisagreeQuery(){

        AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());

        alert.setTitle(getString(R.string.user_disagree_query_title));
        alert.setMessage(getString(R.string.user_disagree_query_message));

        // Confirming records the user agreement refusal and logs out behind the progress overlay.
        // Cancel clears the disagreement mark so the user can choose again.
        alert.setPositiveButton(getString(R.string.objects_create_error_ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                mController.userDisagreed();

                LinearLayout progress = (LinearLayout)mRootView.findViewById(R.id.LogoutProgress);
                progress.setVisibility(View.VISIBLE);
                mController.logout();
            }
        });

        alert.setNegativeButton(getString(R.string.Cancel_Noun), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                setAgreementCheck(false, false);
            }
        });

        alert.show();

    }

    public void commitManualEntry(){
        // Without a selected object nothing is saved. Back always runs, restoring the display's
        // selection, and LogbookDisplayShow then rebuilds the list so a new entry appears.
        if(mLogbookObject != null) {
            createManualEntry();
            mController.saveData(true);
        }
        BackPressed();
        LogbookDisplayShow();
    }

    public void createManualEntry(){
        String title = mManualEditorTitleEdit.getText().toString();
        // An empty title falls back to the service string.
        if(title.isEmpty()){
            title = getString(R.string.service);
        }
        String text = mManualEditorTextEdit.getText().toString();
        ArrayList<LogbookManualEntryImage> images = new ArrayList<>();

        // Images come from the rows in the editor list. Each row's tag is its image object, and
        // the caption typed in the row is copied into LMEItext.
        for(int i=0;i<mManualEditorImageList.getChildCount();i++){
            View v = mManualEditorImageList.getChildAt(i);
            EditText nameView = (EditText)v.findViewById(R.id.ObjectPlanName);
            LogbookManualEntryImage lmeI = (LogbookManualEntryImage)v.getTag();
            lmeI.LMEItext = nameView.getText().toString();
            images.add(lmeI);
        }

        // entry type: 0 = node, 1 = group, 2 = object
        int type = 0;
        LogbookManualEntry entry = new LogbookManualEntry();
        ArrayList<Integer> ids = new ArrayList<>();

        // A node is selectable only after a group is chosen, because mNodeIDs is filled only for a
        // group number above 0, so the node branch can read mLogbookGroup's ID.
        if(mLogbookNode == null){
            if(mLogbookGroup == null){
                if(mLogbookObject != null){
                    ArrayList<NodeGroup> groups = mController.getGroups(mLogbookObject.ObjectGroups);
                    for(NodeGroup group : groups){
                        ids.addAll(group.GroupNodes);
                    }
                    type = 2;
                    entry.LMEObjectID = mLogbookObject.ObjectID;
                }
            } else{
                ids.addAll(mLogbookGroup.GroupNodes);
                type = 1;
                entry.LMEObjectID = mLogbookObject.ObjectID;
                entry.LMEGroupID = mLogbookGroup.GroupID;
            }
        } else {
            ids.add(mLogbookNode.NodeNetworkAddress);
            type = 0;
            entry.LMEObjectID = mLogbookObject.ObjectID;
            entry.LMEGroupID = mLogbookGroup.GroupID;
        }

        entry.LMEType = type;
        entry.LMETime = mController.getCurrentUnixTime();
        entry.LMENoticeText = title;
        entry.LMEMessage = text;
        entry.LMEEntryNotice = true;
        entry.LMEImages = images;

        // LMENodeID is set to each node's address just before that node receives the entry. Nodes
        // that cannot be found are skipped.
        for(Integer id : ids){
            try {
                entry.LMENodeID = id;
                mController.getDevice(id).addManualEntry(entry);
            } catch (NodeNotFoundError nodeNotFoundError) {
                nodeNotFoundError.printStackTrace();
            }
        }

        CloudEvent event = new CloudEvent();
        event.CELogLevel = 0;
        event.CEProjectDID = mLogbookObject.ObjectProjectID;
        event.CEObjectId = mLogbookObject.ObjectID;

        // The cloud event names the node, the group or the project, according to the entry type.
        // An object entry is not marked as a node event.
        if(type == 0){
            event.CEDefaultMessage = mLogbookNode.getEffectiveName()+": "+title;
            event.CENodeDID = mLogbookNode.NodeDatabaseID;
            event.CENodeId = mLogbookNode.NodeNetworkAddress;
            event.CENodeEvent = true;
        } else if(type == 1){
            event.CEDefaultMessage = mLogbookGroup.GroupName+": "+title;
            event.CENodeDID = mLogbookGroup.GroupNodesID;
            event.CENodeId = mLogbookGroup.GroupID;
            event.CENodeEvent = true;
        } else{
            event.CEDefaultMessage = mLogbookObject.ObjectProjectName+": "+title;
            event.CENodeEvent = false;
        }
        event.CEUserMessage = text;

        // The time is formatted in GMT without a zone suffix. Example: Unix time 0 gives
        // "1970-01-01T00:00:00".
        Date st = new Date(mController.getCurrentUnixTime()*1000L);
        SimpleDateFormat stF = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        stF.setTimeZone(TimeZone.getTimeZone("GMT"));
        event.CETimeStampUTC = stF.format(st);
        event.CETimeStampGatewayUTC = stF.format(st);
        mController.createEvent(event);

    }

    public void prepareManualEditor(){
        // The selection is saved so BackPressed can restore it, because the editor's arrows change
        // the same selection fields.
        mLogbookObjectNumberBup = mLogbookObjectNumber;
        mLogbookObjectBup = mLogbookObject;
        mLogbookGroupBup = mLogbookGroup;
        mLogbookGroupNumberBup = mLogbookGroupNumber;
        mLogbookNodeBup = mLogbookNode;
        mLogbookNodeNumberBup = mLogbookNodeNumber;

        loadManualEntryEditorWindow(true);
        mManualEditorTitleEdit.setText("");
        mManualEditorTextEdit.setText("");
        mManualEntryImages.clear();
        mManualEditorImageList.removeAllViews();

        mMainLayout.setVisibility(View.GONE);
        // The editor value is set before the display calls, so they fill the editor views instead
        // of the selector's.
        mMenuActive = MENU_SETTINGS_MANUAL_EDITOR;
        displayObject();
        displayGroup();
        displayNode();
        // checkEnables locks the levels at and above the chosen scope, so an entry made from a
        // node view cannot move to another object.
        checkEnables();
    }

    public void updateManualEditorImages(){

    }

    public void buildAppInfo(){
        String app_name = getString(R.string.app_name);
        mAppInfo.setText(app_name);
        // Float.toString(1.01F) gives "1.01", so the version text ends in "1.01g".
        String app_version = getString(R.string.app_info_2)+Float.toString(1.01F)+"g";
        mAppInfo2.setText(app_version);
    }

    public void buildUserInfo(){
        final String[] levels = getResources().getStringArray(R.array.user_levels);
        final String[] modes = getResources().getStringArray(R.array.user_modes);
        String user_name = mController.getUserName();
        // An empty user name shows the guest label.
        if(user_name.isEmpty()){
            user_name = getString(R.string.user_level_guest);
        }
        String user_info = getString(R.string.user_info_1)+user_name;
        String user_level = getString(R.string.user_info_2);
        String user_mode = getString(R.string.user_info_mode);

        // Janitor, installer and manufacturer map to entries 0, 1 and 2 of user_levels. Any other
        // level shows entry 0.
        switch(mController.getUserLevel()){
            case JANITOR:
                user_level += levels[0];
                break;
            case INSTALLER:
                user_level += levels[1];
                break;
            case MANUFACTURER:
                user_level += levels[2];
                break;
            default:
                user_level += levels[0];
                break;
        }

        // User, admin and dev map to modes 2, 3 and 4. A temporary guest shows mode 0, and other
        // guests and unknown levels show mode 1.
        switch(mController.getLoginLevel()){
            case USER:
                user_mode += modes[2];
                break;
            case ADMIN:
                user_mode += modes[3];
                break;
            case DEV:
                user_mode += modes[4];
                break;
            case GUEST:
                if(mController.isGuestTemporary()){
                    user_mode += modes[0];
                } else{
                    user_mode += modes[1];
                }
                break;
            default:
                user_mode += modes[1];
                break;
        }
        mUserInfo.setText(user_info);
        mUserInfo2.setText(user_level);
        mUserInfo3.setText(user_mode);
    }


    public void DeleteAllNodesClick() {

        // Objects are keyed by full name. With duplicate names the spinner lists both, but both
        // map to the ID stored last.
        ArrayList<String> mObjectsList = new ArrayList<>();

        mObjectDeleteList.clear();

        mNodeDeleteList.clear();

        for(RPObject object : mController.getAllObjects()){
            mObjectsList.add(object.getFullName());

            mObjectDeleteList.put(object.getFullName(), object.ObjectID);

        }

        if (!mObjectsList.isEmpty()) {

            final AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());

            View layout = getActivity().getLayoutInflater().inflate(R.layout.object_deleter, null);

            mNodeDeleter = (Spinner)layout.findViewById(R.id.NodeDeleter);

            ArrayAdapter<String> planAdapter = new ArrayAdapter<String>(getActivity(), R.layout.spinner_item_light, mObjectsList);
            planAdapter.setDropDownViewResource(R.layout.spinner_dropdown_dark);

            mNodeDeleter.setAdapter(planAdapter);
            mNodeDeleter.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                    mDeletingObjectId = mObjectDeleteList.get(adapterView.getItemAtPosition(i).toString());
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {
                    mDeletingObjectId = 0;
                }
            });

            Button commit = (Button)layout.findViewById(R.id.NodeDeleterCommit);
            Button cancel = (Button)layout.findViewById(R.id.NodeDeleterCancel);

            commit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The object's network becomes the temporary network before address 0 is sent.
                    // If accepted, the delete-all overlay opens and the object's nodes are deleted
                    // locally right away.
                    if (mDeletingObjectId > 0) {
                        mTimeoutRepeats = 0;
                        mController.setTemporaryNetwork(mController.getObject(mDeletingObjectId).ObjectNetworkKey);
                        if(mController.disassociateNode(0)){
                            mMenuActive = MENU_SETTINGS_DISASSOCIATION;
                            loadDeleteAllWindow(true);

                            ArrayList<Node> nodes = mController.getObjectDevices(mDeletingObjectId);
                            for(Node node:nodes){
                                mController.deleteNode(node.NodeNetworkAddress);
                            }
                        }else{
                            Toast.makeText(getActivity(), getString(R.string.bridge_error), Toast.LENGTH_LONG).show();
                        }

                        AlertDialog dialog = (AlertDialog)v.getTag();
                        dialog.dismiss();
                    }else{
                        AlertDialog dialog = (AlertDialog)v.getTag();
                        dialog.dismiss();
                    }

                }
            });
            cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AlertDialog dialog = (AlertDialog)v.getTag();
                    dialog.dismiss();
                }
            });
            alert.setView(layout);
            AlertDialog dialog = alert.create();
            cancel.setTag(dialog);
            commit.setTag(dialog);
            dialog.show();
        }
    }

	public void DeleteNodeClick(){
		ArrayList<String> mNodeList = new ArrayList<String>();
		mNodeDeleteList.clear();
		// Nodes are keyed by their address text, and the spinner shows that text.
		for (Node n : mController.getAllDevices()) {
			mNodeList.add(n.NodeAddress);
			mNodeDeleteList.put(n.NodeAddress,n.NodeNetworkAddress);
		}
		if (!mNodeList.isEmpty()) {
			AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());

			LayoutInflater layoutInflater = getActivity().getLayoutInflater();
			View layout = layoutInflater.inflate(R.layout.node_deleter, null);


			mNodeDeleter = (Spinner) layout.findViewById(R.id.NodeDeleter);
			ArrayAdapter<String> planAdapter = new ArrayAdapter<>(getActivity(), R.layout.spinner_item_light, mNodeList);
			planAdapter.setDropDownViewResource(R.layout.spinner_dropdown_dark);
			mNodeDeleter.setAdapter(planAdapter);
			mNodeDeleter.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
					mDeletingNodeId = mNodeDeleteList.get(adapterView.getItemAtPosition(position).toString());
				}

				@Override
				public void onNothingSelected(AdapterView<?> adapterView) {
					mDeletingNodeId = 0;
				}
			});
			Button commit = (Button) layout.findViewById(R.id.NodeDeleterCommit);
			Button cancel = (Button) layout.findViewById(R.id.NodeDeleterCancel);
			commit.setOnClickListener(new Button.OnClickListener() {
				public void onClick(View v) {
					if (mDeletingNodeId>0) {
						mTimeoutRepeats = 0;
						String networkkey = "";
						// The node's object is found by searching every object's device IDs. Its
						// network key becomes the temporary network and is passed to the test
						// parameters.
						for (RPObject object : mController.getAllObjects()){
							if (mController.getObjectDeviceIDs(object.ObjectID).contains(mDeletingNodeId)){
								mController.setTemporaryNetwork(object.ObjectNetworkKey);
								networkkey = object.ObjectNetworkKey;
								break;
							}
						}
						if (mTestMesseNoDissassoc) {
							mController.setTestParameters(false,3,mDeletingNodeId,networkkey);
						} else {
							boolean success = mController.disassociateNode(mDeletingNodeId);
							if (success) {
								// After a request is accepted, disassocTimeOut runs after one
								// second and resends until a reply or the fourth run.
								mHandler.postDelayed(disassocTimeOut, 1000);

								mMenuActive = MENU_SETTINGS_DISASSOCIATION_SINGLE;
								loadDeleteNodeWindow(true);
							} else {
								Toast.makeText(getActivity(), getString(R.string.bridge_error), Toast.LENGTH_LONG).show();
							}
						}
						AlertDialog dialog = (AlertDialog) v.getTag();
						dialog.dismiss();
					} else {
						AlertDialog dialog = (AlertDialog) v.getTag();
						dialog.dismiss();
					}
				}
			});
			cancel.setOnClickListener(new Button.OnClickListener() {
				public void onClick(View v) {
					AlertDialog dialog = (AlertDialog) v.getTag();
					dialog.dismiss();
				}
			});
			alert.setView(layout);

			AlertDialog dialog = alert.create();
			cancel.setTag(dialog);
			commit.setTag(dialog);
			dialog.show();

		}
	}

	public void ImportClick(){
		mImportFileName.clear();
		mProjectImportList.clear();
		ArrayList<File> files = mController.getImportFiles();
		ArrayList<String> tempnames = new ArrayList<>();
		for (File f : files){
			String name = f.getName();
			// The last five characters are stripped from each file name. Example: "siteA.abcd" is
			// listed as "siteA".
			name = name.substring(0,name.length()-5);
			tempnames.add(name);
			mProjectImportList.put(name,f);
		}
		// Each round picks the largest remaining name case-insensitively, so the spinner lists
		// names in descending order. Example: b, a, c gives c, b, a.
		while (mImportFileName.size() < tempnames.size()){
			String closest = "";
			for (String p : tempnames){
				if (!mImportFileName.contains(p)) {
					if (closest.isEmpty()){
						closest = p;
					} else {
						if (p.compareToIgnoreCase(closest)>0){
							closest = p;
						}
					}
				}
			}
			mImportFileName.add(closest);
		}
		if (!mImportFileName.isEmpty()) {
			AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());

			LayoutInflater layoutInflater = getActivity().getLayoutInflater();
			View layout = layoutInflater.inflate(R.layout.export_popup, null);


			Spinner mImportSelector = (Spinner) layout.findViewById(R.id.projectSelector);
			ArrayAdapter<String> planAdapter = new ArrayAdapter<>(getActivity(), R.layout.spinner_item_light, mImportFileName);
			planAdapter.setDropDownViewResource(R.layout.spinner_dropdown_dark);
			mImportSelector.setAdapter(planAdapter);
			mImportSelector.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
					mImportFile = mProjectImportList.get(adapterView.getItemAtPosition(position).toString());
				}

				@Override
				public void onNothingSelected(AdapterView<?> adapterView) {
					mImportFile = null;
				}
			});
			Button commit = (Button) layout.findViewById(R.id.ExportCommit);
			Button cancel = (Button) layout.findViewById(R.id.ExportCancel);
			commit.setOnClickListener(new Button.OnClickListener() {
				public void onClick(View v) {
					if (mImportFile != null) {
						mController.importFile(mImportFile);
						AlertDialog dialog = (AlertDialog) v.getTag();
						dialog.dismiss();
					} else {
						AlertDialog dialog = (AlertDialog) v.getTag();
						dialog.dismiss();
					}
				}
			});
			cancel.setOnClickListener(new Button.OnClickListener() {
				public void onClick(View v) {
					AlertDialog dialog = (AlertDialog) v.getTag();
					dialog.dismiss();
				}
			});
			alert.setView(layout);

			AlertDialog dialog = alert.create();
			cancel.setTag(dialog);
			commit.setTag(dialog);
			dialog.show();
		}
	}

	public void ExportClick(){
		ArrayList<String> mProjectList = new ArrayList<String>();
		int id = 0;
		String projectname = "";
		ArrayList<RPObject> objects = new ArrayList<>(mController.getAllObjects());
		mProjectExportList.clear();
		int exportsize = objects.size();
		// The "all projects" entry, with ID 0, is offered only when more than one object exists,
		// and exportsize counts it.
		if (!objects.isEmpty() && objects.size()>1){
			mProjectList.add(getString(R.string.all_projects));
			mProjectExportList.put(getString(R.string.all_projects),0);
			exportsize++;
		}
		// Each round adds the object with the smallest name not yet listed, so the names come out
		// in ascending order. A name already taken gets " (1)", " (2)" and so on. Example: two
		// objects named "Hall" become "Hall" and "Hall (1)".
		while (mProjectExportList.size() < exportsize) {
			for (RPObject c : objects){
				if (!mProjectExportList.containsValue(c.ObjectID)){
					String newname = c.getFullName();
					int sub=1;
					while (mProjectExportList.containsKey(newname)){
						newname = c.getFullName() + " " + "(" + Integer.toString(sub) + ")";
						sub++;
					}
					if ((projectname.isEmpty()) || (newname.compareToIgnoreCase(projectname)<0)) {
						id = c.ObjectID;
						projectname = newname;
					}
				}
			}
			mProjectExportList.put(projectname,id);
			mProjectList.add(projectname);
			id = 0;
			projectname = "";

		}
		if (!mProjectList.isEmpty()) {
			AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());

			LayoutInflater layoutInflater = getActivity().getLayoutInflater();
			View layout = layoutInflater.inflate(R.layout.export_popup, null);

			final Spinner spinner = (Spinner) layout.findViewById(R.id.exportSelector);

			final Spinner mExportProjectSelector = (Spinner) layout.findViewById(R.id.projectSelector);
			ArrayAdapter<String> planAdapter = new ArrayAdapter<>(getActivity(), R.layout.spinner_item_light, mProjectList);
			planAdapter.setDropDownViewResource(R.layout.spinner_dropdown_dark);
			mExportProjectSelector.setAdapter(planAdapter);
			mExportProjectSelector.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
					mExportingProjectId = mProjectExportList.get(adapterView.getItemAtPosition(position).toString());
				}

				@Override
				public void onNothingSelected(AdapterView<?> adapterView) {
					mExportingProjectId = 0;
				}
			});
			Button commit = (Button) layout.findViewById(R.id.ExportCommit);
			Button cancel = (Button) layout.findViewById(R.id.ExportCancel);
			commit.setOnClickListener(new Button.OnClickListener() {
				public void onClick(View v) {
					// A failed export shows a toast. The dialog closes either way.
					if (!mController.exportProject(mExportingProjectId)){
						Toast.makeText(getActivity(),getString(R.string.export_error),Toast.LENGTH_LONG).show();
					}
					AlertDialog dialog = (AlertDialog) v.getTag();
					dialog.dismiss();
				}
			});
			cancel.setOnClickListener(new Button.OnClickListener() {
				public void onClick(View v) {
					AlertDialog dialog = (AlertDialog) v.getTag();
					dialog.dismiss();
				}
			});
			alert.setView(layout);

			AlertDialog dialog = alert.create();
			cancel.setTag(dialog);
			commit.setTag(dialog);
			dialog.show();
		}
	}

	// Pops up an Alertdialog, asking the user if he really wishes to change the language
	// If it comes back positive, log out with the new language, if negative just update language
	// and keep user logged in.
	public void showLanguageSelectDialog(final String lang){
		AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
		alert.setTitle(getString(R.string.language_query_title));
		alert.setMessage(getString(R.string.language_query_message));
		alert.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				((LinearLayout) mRootView.findViewById(R.id.LogoutProgress)).setVisibility(View.VISIBLE);
				mController.languageLogout(lang);
			}
		});

		alert.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				mController.updateLanguageNoReset(lang);
			}
		});

		alert.show();
	}



	// Callback from the language spinner, executing a LanguageChange
	public void LanguageSelect(AdapterView<?> spinner, int pos){
		String language = spinner.getItemAtPosition(pos).toString();
		// matches treats the resource label as a regular expression, and plain labels compare as
		// whole-string equality. The dialog opens only when the chosen language differs from the
		// current locale.
		if (language.matches(getString(R.string.language_english))){
			if (mController.getLocale()!=1) {
				showLanguageSelectDialog("en");
			}
		} else {
			if (language.matches(getString(R.string.language_german))) {
				if (mController.getLocale()!=2) {
					showLanguageSelectDialog("de");
				}
			}
		}
	}

	public void EnvironmentSelect(AdapterView<?> spinner, int pos){
		// Only the temporary environment changes here. openEnvSwapQuery applies it when the user
		// leaves options.
		mController.setTemporaryEnvironment(pos);
	}

	public void MenuOptionsClick(){
		loadOptionsWindow(true);
		mSettingsMenu.setVisibility(View.GONE);
		mMenuActive = MENU_SETTINGS_OPTIONS;
		updateTitle();
	}

	public void MenuServiceClick(){
		loadServiceWindow(true);
		mSettingsMenu.setVisibility(View.GONE);
		mMenuActive = MENU_SETTINGS_SERVICE;
		updateTitle();
	}

	public void MenuInfoClick(){
		loadInfoWindow(true);
		mSettingsMenu.setVisibility(View.GONE);
		mMenuActive = MENU_SETTINGS_INFO;
		updateTitle();
	}

	public void MenuCentralConfigClick(){
		// The window must exist before initializeCentralConfig, which fills its views.
		loadCentralConfigWindow(true);
		initializeCentralConfig(mController.getCurrentCMData());
		mSettingsMenu.setVisibility(View.GONE);
		mMenuActive = MENU_SETTINGS_CENTRAL;
		updateTitle();
	}

	public void MenuLogbookClick(){
		// The selector window is loaded before getNetworkData, because the display methods write
		// into its views.
		loadLogbookMenuWindow(true);
		getNetworkData();
		mSettingsMenu.setVisibility(View.GONE);
		mMenuActive = MENU_SETTINGS_LOGBOOK_MENU;
		updateTitle();
	}

	public void enableObject(boolean enabled) {
		// The editor and the selector have separate arrow sets, chosen by mMenuActive. Disabled
		// arrows get the lighter grey filter, and the text colour is the same in both states.
		if (mMenuActive == MENU_SETTINGS_MANUAL_EDITOR) {
			if (enabled) {
				mManualEditorObjectUp.setEnabled(true);
				mManualEditorObjectDown.setEnabled(true);
				mManualEditorObjectUp.setColorFilter(getResources().getColor(R.color.RP_neoCI_grey_dark), PorterDuff.Mode.MULTIPLY);
				mManualEditorObjectDown.setColorFilter(getResources().getColor(R.color.RP_neoCI_grey_dark), PorterDuff.Mode.MULTIPLY);
				mManualEditorObjectName.setTextColor(getResources().getColor(R.color.RP_neoCI_grey_dark));
				mManualEditorObjectTitle.setTextColor(getResources().getColor(R.color.RP_neoCI_grey_dark));
			} else {
				mManualEditorObjectUp.setEnabled(false);
				mManualEditorObjectDown.setEnabled(false);
				mManualEditorObjectUp.setColorFilter(getResources().getColor(R.color.RP_neoCI_grey), PorterDuff.Mode.MULTIPLY);
				mManualEditorObjectDown.setColorFilter(getResources().getColor(R.color.RP_neoCI_grey), PorterDuff.Mode.MULTIPLY);
				mManualEditorObjectName.setTextColor(getResources().getColor(R.color.RP_neoCI_grey_dark));
				mManualEditorObjectTitle.setTextColor(getResources().getColor(R.color.RP_neoCI_grey_dark));
			}
		} else {
			if (enabled) {
				mLogbookMenuObjectUp.setEnabled(true);
				mLogbookMenuObjectDown.setEnabled(true);
				mLogbookMenuObjectUp.setColorFilter(getResources().getColor(R.color.RP_neoCI_grey_dark), PorterDuff.Mode.MULTIPLY);
				mLogbookMenuObjectDown.setColorFilter(getResources().getColor(R.color.RP_neoCI_grey_dark), PorterDuff.Mode.MULTIPLY);
				mLogbookMenuObjectName.setTextColor(getResources().getColor(R.color.RP_neoCI_grey_dark));
				mLogbookMenuObjectTitle.setTextColor(getResources().getColor(R.color.RP_neoCI_grey_dark));
			} else {
				mLogbookMenuObjectUp.setEnabled(false);
				mLogbookMenuObjectDown.setEnabled(false);
				mLogbookMenuObjectUp.setColorFilter(getResources().getColor(R.color.RP_neoCI_grey), PorterDuff.Mode.MULTIPLY);
				mLogbookMenuObjectDown.setColorFilter(getResources().getColor(R.color.RP_neoCI_grey), PorterDuff.Mode.MULTIPLY);
				mLogbookMenuObjectName.setTextColor(getResources().getColor(R.color.RP_neoCI_grey_dark));
				mLogbookMenuObjectTitle.setTextColor(getResources().getColor(R.color.RP_neoCI_grey_dark));
			}
		}
	}

	public void enableGroup(boolean enabled) {
		if (mMenuActive == MENU_SETTINGS_MANUAL_EDITOR) {
			if (enabled) {
				mManualEditorGroupUp.setEnabled(true);
				mManualEditorGroupDown.setEnabled(true);
				mManualEditorGroupUp.setColorFilter(getResources().getColor(R.color.RP_neoCI_grey_dark), PorterDuff.Mode.MULTIPLY);
				mManualEditorGroupDown.setColorFilter(getResources().getColor(R.color.RP_neoCI_grey_dark), PorterDuff.Mode.MULTIPLY);
				mManualEditorGroupName.setTextColor(getResources().getColor(R.color.RP_neoCI_grey_dark));
				mManualEditorGroupTitle.setTextColor(getResources().getColor(R.color.RP_neoCI_grey_dark));
			} else {
				mManualEditorGroupUp.setEnabled(false);
				mManualEditorGroupDown.setEnabled(false);
				mManualEditorGroupUp.setColorFilter(getResources().getColor(R.color.RP_neoCI_grey), PorterDuff.Mode.MULTIPLY);
				mManualEditorGroupDown.setColorFilter(getResources().getColor(R.color.RP_neoCI_grey), PorterDuff.Mode.MULTIPLY);
				mManualEditorGroupName.setTextColor(getResources().getColor(R.color.RP_neoCI_grey_dark));
				mManualEditorGroupTitle.setTextColor(getResources().getColor(R.color.RP_neoCI_grey_dark));
			}
		} else {
			if (enabled) {
				mLogbookMenuGroupUp.setEnabled(true);
				mLogbookMenuGroupDown.setEnabled(true);
				mLogbookMenuGroupUp.setColorFilter(getResources().getColor(R.color.RP_neoCI_grey_dark), PorterDuff.Mode.MULTIPLY);
				mLogbookMenuGroupDown.setColorFilter(getResources().getColor(R.color.RP_neoCI_grey_dark), PorterDuff.Mode.MULTIPLY);
				mLogbookMenuGroupName.setTextColor(getResources().getColor(R.color.RP_neoCI_grey_dark));
				mLogbookMenuGroupTitle.setTextColor(getResources().getColor(R.color.RP_neoCI_grey_dark));
			} else {
				mLogbookMenuGroupUp.setEnabled(false);
				mLogbookMenuGroupDown.setEnabled(false);
				mLogbookMenuGroupUp.setColorFilter(getResources().getColor(R.color.RP_neoCI_grey), PorterDuff.Mode.MULTIPLY);
				mLogbookMenuGroupDown.setColorFilter(getResources().getColor(R.color.RP_neoCI_grey), PorterDuff.Mode.MULTIPLY);
				mLogbookMenuGroupName.setTextColor(getResources().getColor(R.color.RP_neoCI_grey_dark));
				mLogbookMenuGroupTitle.setTextColor(getResources().getColor(R.color.RP_neoCI_grey_dark));
			}
		}
	}

    public void enableNode(boolean enable){
        if(mMenuActive == MENU_SETTINGS_MANUAL_EDITOR){
            if(enable){
                mManualEditorNodeUp.setEnabled(true);
                mManualEditorNodeDown.setEnabled(true);
                mManualEditorNodeUp.setColorFilter(getResources().getColor(R.color.RP_neoCI_grey_dark), PorterDuff.Mode.MULTIPLY);
                mManualEditorNodeDown.setColorFilter(getResources().getColor(R.color.RP_neoCI_grey_dark), PorterDuff.Mode.MULTIPLY);
                mManualEditorNodeName.setTextColor(getResources().getColor(R.color.RP_neoCI_grey_dark));
                mManualEditorNodeTitle.setTextColor(getResources().getColor(R.color.RP_neoCI_grey_dark));
            }
            else {
                mManualEditorNodeUp.setEnabled(false);
                mManualEditorNodeDown.setEnabled(false);
                mManualEditorNodeUp.setColorFilter(getResources().getColor(R.color.RP_neoCI_grey), PorterDuff.Mode.MULTIPLY);
                mManualEditorNodeDown.setColorFilter(getResources().getColor(R.color.RP_neoCI_grey), PorterDuff.Mode.MULTIPLY);
                mManualEditorNodeName.setTextColor(getResources().getColor(R.color.RP_neoCI_grey_dark));
                mManualEditorNodeTitle.setTextColor(getResources().getColor(R.color.RP_neoCI_grey_dark));
            }
        }
        else {
            if (enable) {
                mLogbookMenuNodeUp.setEnabled(true);
                mLogbookMenuNodeDown.setEnabled(true);
                mLogbookMenuNodeUp.setColorFilter(getResources().getColor(R.color.RP_neoCI_grey_dark), PorterDuff.Mode.MULTIPLY);
                mLogbookMenuNodeDown.setColorFilter(getResources().getColor(R.color.RP_neoCI_grey_dark), PorterDuff.Mode.MULTIPLY);
                mLogbookMenuNodeName.setTextColor(getResources().getColor(R.color.RP_neoCI_grey_dark));
                mLogbookMenuNodeTitle.setTextColor(getResources().getColor(R.color.RP_neoCI_grey_dark));
            } else {
                mLogbookMenuNodeUp.setEnabled(false);
                mLogbookMenuNodeDown.setEnabled(false);
                mLogbookMenuNodeUp.setColorFilter(getResources().getColor(R.color.RP_neoCI_grey), PorterDuff.Mode.MULTIPLY);
                mLogbookMenuNodeDown.setColorFilter(getResources().getColor(R.color.RP_neoCI_grey), PorterDuff.Mode.MULTIPLY);
                mLogbookMenuNodeName.setTextColor(getResources().getColor(R.color.RP_neoCI_grey_dark));
                mLogbookMenuNodeTitle.setTextColor(getResources().getColor(R.color.RP_neoCI_grey_dark));
            }
        }
    }

    public void checkEnables(){
        // In the editor the object is always locked. A saved node locks group and node, a saved
        // group locks only the group, and otherwise group and node stay movable if their lists are
        // not empty.
        if(mMenuActive==MENU_SETTINGS_MANUAL_EDITOR){
            enableObject(false);
            if(mLogbookNodeBup != null){
                enableGroup(false);
                enableNode(false);
            }
            else if(mLogbookGroupBup != null){
                enableGroup(false);
                enableNode(!mNodeIDs.isEmpty());
            }
            else{
                enableGroup(!mGroupIDs.isEmpty());
                enableNode(!mNodeIDs.isEmpty());
            }
        }
        else {
            enableObject(!mObjectIDs.isEmpty());
            enableGroup(!mGroupIDs.isEmpty());
            enableNode(!mNodeIDs.isEmpty());
        }
    }

    public void getNetworkData(){
        mObjectIDs.clear();
        mGroupIDs.clear();
        mNodeIDs.clear();

        // A selection sort by full name, ignoring case: each round adds the smallest remaining ID.
        // Example: "beta", "Alpha", "gamma" give Alpha, beta, gamma.
        int addin = 0;
        String teststring = "";
        ArrayList<RPObject> templist = new ArrayList<>(mController.getAllObjects());
        //sort the object ids by object name
        while(mObjectIDs.size() < templist.size()){
            addin = 0;
            teststring = "";
            for(RPObject test : templist){
                if(!mObjectIDs.contains(test.ObjectID)){
                    if(teststring.isEmpty()){
                        addin = test.ObjectID;
                        teststring = test.getFullName();
                    }
                    else{
                        if(test.getFullName().compareToIgnoreCase(teststring) < 0){
                            addin = test.ObjectID;
                            teststring = test.getFullName();
                        }
                    }
                }
            }
            mObjectIDs.add(addin);
        }
        // The first call preselects the first object, or the active object when the settings were
        // opened for one. indexOf returns -1 when it is absent, which falls back to 1. The 0-based
        // index becomes a 1-based number.
        if(mFirstTimeLogbookMenu) {
            mLogbookObjectNumber = 0;
            mLogbookGroupNumber = 0;
            mLogbookNodeNumber = 0;

            if (mObjectIDs.size() > 0) {
                mLogbookObjectNumber = 1;
                if (mObjectChosen) {
                    RPObject tempobject = mController.getActiveObject();
                    if (tempobject != null) {
                        mLogbookObjectNumber = mObjectIDs.indexOf(tempobject.ObjectID);
                        if (mLogbookObjectNumber >= 0 && mLogbookObjectNumber < mObjectIDs.size()) {
                            mLogbookObjectNumber++;
                        } else {
                            mLogbookObjectNumber = 1;
                        }
                    }
                }
                getObjectData();
            }
            // getObjectData has reset the group number to 0, so the active group is applied
            // afterwards. getGroupData then resets the node number before the active node is
            // applied.
            if (mGroupIDs.size() > 0) {
                if (mGroupChosen) {
                    NodeGroup tempgroup = mController.getActiveGroup();
                    if (tempgroup != null) {
                        mLogbookGroupNumber = mGroupIDs.indexOf(tempgroup.GroupID);
                        if (mLogbookGroupNumber >= 0 && mLogbookGroupNumber < mGroupIDs.size()) {
                            mLogbookGroupNumber++;
                        } else {
                            mLogbookGroupNumber = 0;
                        }
                    }
                }
                getGroupData();
            }
            if (mNodeIDs.size() > 0) {
                if (mNodeChosen) {
                    try {
                        Node tempnode = mController.getActiveNode();
                        if (tempnode != null) {
                            mLogbookNodeNumber = mNodeIDs.indexOf(tempnode.NodeNetworkAddress);
                            if (mLogbookNodeNumber >= 0 && mLogbookNodeNumber < mNodeIDs.size()) {
                                mLogbookNodeNumber++;
                            } else {
                                mLogbookNodeNumber = 0;
                            }
                        }
                    } catch (NodeNotFoundError nodeNotFoundError) {
                        nodeNotFoundError.printStackTrace();
                        mLogbookNodeNumber = 0;
                    }
                }
            }
            mFirstTimeLogbookMenu = false;
        }
        else{
            // Later calls keep the old numbers while they still fit the rebuilt lists. Example:
            // with group number 3 and two groups left, the group falls back to 0 ("all") and the
            // node stays 0.
            int tempgroupnumber = mLogbookGroupNumber;
            int tempnodenumber = mLogbookNodeNumber;
            if(mLogbookObjectNumber > mObjectIDs.size()){
                if( mObjectIDs.isEmpty()){
                    mLogbookObjectNumber = 0;
                }
                else{
                    mLogbookObjectNumber = 1;
                }
                getObjectData();
            }
            else{
                getObjectData();
                if(tempgroupnumber <= mGroupIDs.size()){
                    mLogbookGroupNumber = tempgroupnumber;
                    getGroupData();
                    if(tempnodenumber <= mNodeIDs.size()){
                        mLogbookNodeNumber = tempnodenumber;
                    }
                }
            }
        }
        displayObject();
        displayGroup();
        displayNode();
        checkEnables();
    }

    public void getObjectData(){
        mGroupIDs.clear();
        mNodeIDs.clear();

        // Object number n reads index n - 1. With 0, the group list stays empty.
        if(mLogbookObjectNumber > 0){
            mGroupIDs.addAll(mController.getObjectGroupIDs(mObjectIDs.get(mLogbookObjectNumber-1)));
        }

        mLogbookGroupNumber = 0;
        mLogbookNodeNumber = 0;
        displayGroup();
        displayNode();
        checkEnables();
    }

    public void getGroupData(){
        mNodeIDs.clear();
        // Group number 0 means "all", and the node list stays empty then, so a node can be chosen
        // only inside a specific group.
        if(mLogbookGroupNumber > 0){
            mNodeIDs.addAll(mController.getGroup(mGroupIDs.get(mLogbookGroupNumber - 1)).GroupNodes);
        }
        mLogbookNodeNumber = 0;
        displayNode();
        checkEnables();
    }

    public void ObjectDown(){
        // Objects wrap without a "none" position. Example with three: 3 goes to 1 and, in
        // ObjectUp, 1 goes to 3. 0 occurs only when the list is empty.
        mLogbookObjectNumber++;
        if(mLogbookObjectNumber > mObjectIDs.size()) {
            if (mObjectIDs.isEmpty()) {
                mLogbookObjectNumber = 0;
            } else {
                mLogbookObjectNumber = 1;
            }
        }
        displayObject();
        getObjectData();
    }

    public void ObjectUp(){
        if(mLogbookObjectNumber == 0){
            mLogbookObjectNumber = mObjectIDs.size();
        }
        else{
            mLogbookObjectNumber--;
            if(mLogbookObjectNumber == 0){
                mLogbookObjectNumber = mObjectIDs.size();
            }
        }
        displayObject();
        getObjectData();
    }

    public void GroupDown(){
        // Groups and nodes cycle through 0 to size, with 0 meaning "all". Example with two groups:
        // 2 goes to 0 going down, and 0 goes to 2 going up.
        mLogbookGroupNumber++;
        if(mLogbookGroupNumber > mGroupIDs.size()) {
            mLogbookGroupNumber = 0;
        }
        displayGroup();
        getGroupData();
    }

    public void GroupUp(){
        if(mLogbookGroupNumber == 0){
            mLogbookGroupNumber = mGroupIDs.size();
        }
        else{
            mLogbookGroupNumber--;
        }
        displayGroup();
        getGroupData();
    }

    public void NodeDown(){
        mLogbookNodeNumber++;
        if(mLogbookNodeNumber > mNodeIDs.size()) {
            mLogbookNodeNumber = 0;
        }
        displayNode();
    }

    public void NodeUp(){
        if(mLogbookNodeNumber == 0){
            mLogbookNodeNumber = mNodeIDs.size();
        }
        else{
            mLogbookNodeNumber--;
        }
        displayNode();
    }

    public void LogbookDisplayShow(){
        mTestlogDisplayList.clear();
        // Collects the same scope as LogbookMenuCommit but only reads the stored testlogs, without
        // downloading.
        if(mLogbookNode == null){
            if(mLogbookGroup == null){
                if(mLogbookObject != null){
                    ArrayList<NodeGroup> tempgrouplist = mController.getGroups(mLogbookObject.ObjectGroups);
                    for(NodeGroup group : tempgrouplist){
                        mTestlogDisplayList.addAll(group.GroupNodes);
                    }
                    mTotalNodeNumber = mTestlogDisplayList.size();
                }
            }
            else{
                mTestlogDisplayList.addAll(mLogbookGroup.GroupNodes);
                mTotalNodeNumber = mTestlogDisplayList.size();
            }
        }
        else{
            mTotalNodeNumber = 1;
            mTestlogDisplayList.add(mLogbookNode.NodeNetworkAddress);
        }
        LogbookDisplayInit();
    }

    //drops manual entries whose type and time already appear in an accepted manual entry
    public ArrayList<LogbookEntry> removeDoubles(ArrayList<LogbookEntry> fullog){
        // createManualEntry gives a group or object entry to every node, so reading all nodes
        // yields copies. A manual entry of type 1 or 2 is dropped when an accepted manual entry
        // has the same type and time. Node entries, type 0, are always kept.
        ArrayList<LogbookEntry> filteredlog = new ArrayList<>();
        boolean toAccept = true;

        for(LogbookEntry mainentry : fullog){
            toAccept = true;
            if(mainentry.LEManual && mainentry.LEManualEntry.LMEType != 0) {
                for (LogbookEntry filterentry : filteredlog) {
                    if(filterentry.LEManual){
                        if(filterentry.LEManualEntry.LMEType == mainentry.LEManualEntry.LMEType){
                            if(Objects.equals(filterentry.LEManualEntry.LMETime, mainentry.LEManualEntry.LMETime)){
                                toAccept = false;
                                break;
                            }
                        }
                    }
                }
            }
            if(toAccept) {
                filteredlog.add(mainentry);
            }
        }
        return filteredlog;
    }

    public void LogbookDisplayInit(){
        loadLogbookMenuWindow(false);
        loadLogbookDisplayWindow(true);
        mBottomManual.setVisibility(View.VISIBLE);
        mBottomExport.setVisibility(View.VISIBLE);

        ArrayList<LogbookEntry> templog = new ArrayList<>();
        // Entries are read from each node's stored testlog and labelled with its display name. A
        // missing node is skipped.
        for (int i = 0; i < mTotalNodeNumber; i++) {
            try {
                Node tempnode = mController.getDevice(mTestlogDisplayList.get(i));
                TestLog temptestlog = tempnode.NodeTestLog;
                templog.addAll(temptestlog.createEntries(tempnode.getDisplayName()));
            } catch (NodeNotFoundError nodeNotFoundError) {
                nodeNotFoundError.printStackTrace();
            }
        }
        mDisplayLog.clear();
        mDisplayLog.addAll(removeDoubles(templog));
        // Newest first. Automatic entries flagged LEEntryErrorTime sort after all other entries.
        // Among themselves they sort by descending TestNumber, because their time is flagged as
        // an error.
        Collections.sort(mDisplayLog, new Comparator<LogbookEntry>() {

            @Override
            public int compare(LogbookEntry t1, LogbookEntry t2) {
                // Trace: a manual entry at time 200, a test at 100, and error-time tests numbered
                // 5 and 7 sort as 200, 100, #7, #5.
                if(t1.LEEntryErrorTime && !t1.LEManual){
                    if(t2.LEManual || !t2.LEEntryErrorTime) {
                        return 1;
                    }
                    else{
                        if(t2.LEResult.TestNumber > t1.LEResult.TestNumber) {
                            return 1;
                        }
                        else if(t2.LEResult.TestNumber < t1.LEResult.TestNumber) {
                            return -1;
                        }
                        return 0;
                    }
                }

                else if(t2.LEEntryErrorTime && !t2.LEManual){
                    if(t1.LEManual || !t1.LEEntryErrorTime) {
                        return -1;
                    }
                    else{
                        if(t2.LEResult.TestNumber > t1.LEResult.TestNumber) {
                            return 1;
                        }
                        else if(t2.LEResult.TestNumber < t1.LEResult.TestNumber) {
                            return -1;
                        }
                        return 0;
                    }
                }
                else {
                    Long time1;
                    Long time2;
                    if (t1.LEManual) {
                        time1 = t1.LEManualEntry.LMETime;
                    } else {
                        time1 = t1.LEResult.TestTime;
                    }
                    if (t2.LEManual) {
                        time2 = t2.LEManualEntry.LMETime;
                    } else {
                        time2 = t2.LEResult.TestTime;
                    }
                    return time2.compareTo(time1);
                }
            }
        });
        // The adapter already holds mDisplayLog, so a single notify redraws the sorted list.
        mLogbookDisplayRecyclerAdapter.notifyDataSetChanged();
        mMenuActive = MENU_SETTINGS_LOGBOOK_DISPLAY;
    }

    public void LogbookMenuCommit(){
        // The object's network becomes the temporary network for the whole round.
        // requestNextLogbook stops it when the list runs out.
        mController.setTemporaryNetwork(mLogbookObject.ObjectNetworkKey);
        mCurrentNodeNumber = 0;
        mTestlogDownloadList.clear();
        mTestlogFailureList.clear();
        mOverlayExport = false;
        mLogbookDownloadFailed = false;
        loadLogbookProgressWindow(true);
        mLogbookProgressOverlayOpen.setVisibility(View.GONE);
        mLogbookProgressOverlayCancel.setVisibility(View.VISIBLE);
        mLogbookProgressOverlayOK.setVisibility(View.GONE);
        mLogbookProgressOverlayProgress.setMax(1);
        mLogbookProgressOverlayProgress.setProgress(0);
        mLogbookProgressOverlayNode.setVisibility(View.GONE);
        mLogbookProgressOverlayTitle.setText(getString(R.string.Logbook));
        mLogbookProgressOverlayStatus.setText(getString(R.string.testlog_request));
        mLogbookProgressOverlayWindow.setVisibility(View.VISIBLE);
        mLogbookProgressOverlayResult.setVisibility(View.GONE);
        mLogbookProgressOverlayRetry.setVisibility(View.GONE);

        mTestlogAutoCounter = 0;
        mRetryChoice = false;
        if(mLogbookNode == null) {
            if (mLogbookGroup == null) {
                if (mLogbookObject != null) {
                    //register all groups
                    ArrayList<NodeGroup> tempgrouplist = mController.getGroups(mLogbookObject.ObjectGroups);
                    for(NodeGroup group : tempgrouplist){
                        mTestlogDownloadList.addAll(group.GroupNodes);
                    }
                    mTotalNodeNumber = mTestlogDownloadList.size();
                    // When the list is empty no request is sent, and the overlay closes again at
                    // once.
                    if (!requestNextLogbook()) {
                        loadLogbookProgressWindow(false);
                    }
                }
            }
            else{
                mTestlogDownloadList.addAll(mLogbookGroup.GroupNodes);
                mTotalNodeNumber = mTestlogDownloadList.size();
                if (!requestNextLogbook()) {
                    loadLogbookProgressWindow(false);
                }
            }
        }
        else{
            // A single node skips the list and is requested directly, counted as 1 of 1.
            mTotalNodeNumber = 1;
            mCurrentNodeNumber = 1;
            mLogbookCurrentID = mLogbookNode.NodeNetworkAddress;
            mController.requestTestlogUpdate(mLogbookNode.NodeNetworkAddress, mLogbookObject.ObjectNetworkKey);
        }
    }

    public boolean requestNextLogbook(){
        // Pops the head of the list and requests it. Example: [5, 9] with total 2 requests 5 and
        // shows 1 of 2, and the next call requests 9 and shows 2 of 2.
        if(mTestlogDownloadList.isEmpty()){
            mController.stopTemporaryNetwork();
            return false;
        }
        else{
            mLogbookCurrentID = mTestlogDownloadList.get(0);
            mController.requestTestlogUpdate(mLogbookCurrentID, mLogbookObject.ObjectNetworkKey);
            mTestlogDownloadList.remove(0);
            mCurrentNodeNumber++;
            if(!mOverlayExport){
                mLogbookProgressOverlayNode.setText(getString(R.string.testlog_download_node, Integer.toString(mCurrentNodeNumber), Integer.toString(mTotalNodeNumber)));
                mLogbookProgressOverlayNode.setVisibility(View.VISIBLE);
            }
            return true;
        }
    }

	public void displayObject()
	{
		// The editor branch sets mLogbookObject and fills only the editor's views. The selector
		// branch also hides Commit and Show unless some group of the object has nodes.
		if (mMenuActive == MENU_SETTINGS_MANUAL_EDITOR) // manual editor
		{
			if (mLogbookObjectNumber == 0)
			{
				mManualEditorObjectSymbol.setVisibility(View.GONE);
				mManualEditorObjectName.setText("-");
				mLogbookObject = null;
			}
			else
			{
				RPObject object = mController.getObject(mObjectIDs.get(mLogbookObjectNumber - 1));
				mLogbookObject = object;
				if (object.ObjectSymbolString.isEmpty())
				{
					mManualEditorObjectSymbol.setVisibility(View.GONE);
				}
				else
				{
					mManualEditorObjectSymbol.setVisibility(View.VISIBLE);
					GlideApp.with(getActivity())
							.load(object.ObjectSymbolString)
							.circleCrop()
							.into(mManualEditorObjectSymbol);
				}
				mManualEditorObjectName.setText(object.getFullName());
			}
		}
		else
		{
			if (mLogbookObjectNumber == 0)
			{
				mLogbookMenuObjectSymbol.setVisibility(View.GONE);
				mLogbookMenuObjectName.setText("-");
				mLogbookMenuCommit.setVisibility(View.INVISIBLE);
				mLogbookMenuShow.setVisibility(View.INVISIBLE);
				mLogbookMenuNoNodesNotification.setVisibility(View.VISIBLE);
				mLogbookObject = null;
			}
			else
			{
				RPObject object = mController.getObject(mObjectIDs.get(mLogbookObjectNumber - 1));
				mLogbookObject = object;
				if (object.ObjectSymbolString.isEmpty())
				{
					mLogbookMenuObjectSymbol.setVisibility(View.GONE);
				}
				else
				{
					mLogbookMenuObjectSymbol.setVisibility(View.VISIBLE);
					GlideApp.with(getActivity())
							.load(object.ObjectSymbolString)
							.circleCrop()
							.into(mLogbookMenuObjectSymbol);
				}
				mLogbookMenuObjectName.setText(object.getFullName());
				boolean containsData = false;
				for (NodeGroup group : mController.getGroups(object.ObjectGroups))
				{
					if (!(group.GroupNodes.isEmpty()))
					{
						containsData = true;
						break;
					}
				}
				if (containsData)
				{
					mLogbookMenuCommit.setVisibility(View.VISIBLE);
					mLogbookMenuShow.setVisibility(View.VISIBLE);
					mLogbookMenuNoNodesNotification.setVisibility(View.GONE);
				}
				else
				{
					mLogbookMenuCommit.setVisibility(View.INVISIBLE);
					mLogbookMenuShow.setVisibility(View.INVISIBLE);
					mLogbookMenuNoNodesNotification.setVisibility(View.VISIBLE);
				}
			}
		}
	}

	public void displayGroup()
	{
		// Group number 0 shows "all" when groups exist and "-" when there are none. In the
		// selector, Commit and Show follow whether any group of the object, or the chosen group
		// itself, holds nodes.
		if (mMenuActive == MENU_SETTINGS_MANUAL_EDITOR)
		{
			if (mLogbookGroupNumber == 0)
			{
				if (mGroupIDs.isEmpty())
				{
					mManualEditorGroupName.setText("-");
				}
				else
				{
					mManualEditorGroupName.setText(getString(R.string.logbook_all));
				}
				mLogbookGroup = null;
			}
			else
			{
				NodeGroup group = mController.getGroup(mGroupIDs.get(mLogbookGroupNumber - 1));
				mLogbookGroup = group;
				mManualEditorGroupName.setText(group.GroupName);
			}
		}
		else
		{
			if (mLogbookGroupNumber == 0)
			{
				if (mGroupIDs.isEmpty())
				{
					mLogbookMenuGroupName.setText("-");
				}
				else
				{
					mLogbookMenuGroupName.setText(getString(R.string.logbook_all));
				}
				mLogbookGroup = null;
				if (mLogbookObjectNumber > 0)
				{
					RPObject object = mController.getObject(mObjectIDs.get(mLogbookObjectNumber - 1));
					boolean containsData = false;
					for (NodeGroup group : mController.getGroups(object.ObjectGroups))
					{
						if (!(group.GroupNodes.isEmpty()))
						{
							containsData = true;
							break;
						}
					}
					if (containsData)
					{
						mLogbookMenuCommit.setVisibility(View.VISIBLE);
						mLogbookMenuShow.setVisibility(View.VISIBLE);
						mLogbookMenuNoNodesNotification.setVisibility(View.GONE);
					}
					else
					{
						mLogbookMenuCommit.setVisibility(View.INVISIBLE);
						mLogbookMenuShow.setVisibility(View.INVISIBLE);
						mLogbookMenuNoNodesNotification.setVisibility(View.VISIBLE);
					}
				}
			}
			else
			{
				NodeGroup group = mController.getGroup(mGroupIDs.get(mLogbookGroupNumber - 1));
				mLogbookGroup = group;
				mLogbookMenuGroupName.setText(group.GroupName);
				if (group.GroupNodes.isEmpty())
				{
					mLogbookMenuCommit.setVisibility(View.INVISIBLE);
					mLogbookMenuShow.setVisibility(View.INVISIBLE);
					mLogbookMenuNoNodesNotification.setVisibility(View.VISIBLE);
				}
				else
				{
					mLogbookMenuCommit.setVisibility(View.VISIBLE);
					mLogbookMenuShow.setVisibility(View.VISIBLE);
					mLogbookMenuNoNodesNotification.setVisibility(View.GONE);
				}
			}
		}
	}

	public void displayNode()
	{
		// Node number 0 shows "all" when the group has nodes, or when group "all" is chosen and
		// some group has nodes. Otherwise it shows "-". A chosen node shows its symbol and address
		// text.
		if (mMenuActive == MENU_SETTINGS_MANUAL_EDITOR)
		{
			if (mLogbookNodeNumber == 0)
			{
				mManualEditorNodeSymbol.setVisibility(View.GONE);
				if (mNodeIDs.isEmpty())
				{
					if ((mLogbookGroupNumber == 0) && !(mGroupIDs.isEmpty()))
					{
						boolean containsData = false;
						for (NodeGroup group : mController.getGroups(mGroupIDs))
						{
							if (!(group.GroupNodes.isEmpty()))
							{
								containsData = true;
								break;
							}
						}
						if (containsData)
						{
							mManualEditorNodeName.setText(getString(R.string.logbook_all));
						}
						else
						{
							mManualEditorNodeName.setText("-");
						}
					}
					else
					{
						mManualEditorNodeName.setText("-");
					}
				}
				else
				{
					mManualEditorNodeName.setText(getString(R.string.logbook_all));
				}
				mLogbookNode = null;
			}
			else
			{
				try
				{
					Node node = mController.getDevice(mNodeIDs.get(mLogbookNodeNumber - 1));
					mLogbookNode = node;
					GlideApp.with(getActivity())
							.load(mController.getNodeSymbol(mLogbookNode.NodeNetworkAddress))
							.into(mManualEditorNodeSymbol);
					mManualEditorNodeSymbol.setVisibility(View.VISIBLE);
					mManualEditorNodeName.setText(node.NodeAddress);
				}
				catch (NodeNotFoundError nodeNotFoundError)
				{
					nodeNotFoundError.printStackTrace();
				}
			}
		}
		else
		{
			if (mLogbookNodeNumber == 0)
			{
				mLogbookMenuNodeSymbol.setVisibility(View.GONE);
				if (mNodeIDs.isEmpty())
				{
					if ((mLogbookGroupNumber == 0) && !(mGroupIDs.isEmpty()))
					{
						boolean containsData = false;
						for (NodeGroup group : mController.getGroups(mGroupIDs))
						{
							if (!(group.GroupNodes.isEmpty()))
							{
								containsData = true;
								break;
							}
						}
						if (containsData)
						{
							mLogbookMenuNodeName.setText(getString(R.string.logbook_all));
						}
						else
						{
							mLogbookMenuNodeName.setText("-");
						}
					}
					else
					{
						mLogbookMenuNodeName.setText("-");
					}
				}
				else
				{
					mLogbookMenuNodeName.setText(getString(R.string.logbook_all));
				}
				mLogbookNode = null;
				// With group "all" the buttons depend on any group holding nodes, and with a
				// chosen group on that group alone.
				if (mLogbookGroupNumber == 0)
				{
					boolean containsData = false;
					if (!(mGroupIDs.isEmpty()))
					{
						for (NodeGroup group : mController.getGroups(mGroupIDs))
						{
							if (!(group.GroupNodes.isEmpty()))
							{
								containsData = true;
								break;
							}
						}
					}
					if (containsData)
					{
						mLogbookMenuCommit.setVisibility(View.VISIBLE);
						mLogbookMenuShow.setVisibility(View.VISIBLE);
						mLogbookMenuNoNodesNotification.setVisibility(View.GONE);
					}
					else
					{
						mLogbookMenuCommit.setVisibility(View.INVISIBLE);
						mLogbookMenuShow.setVisibility(View.INVISIBLE);
						mLogbookMenuNoNodesNotification.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					NodeGroup group = mController.getGroup(mGroupIDs.get(mLogbookGroupNumber - 1));
					if (group.GroupNodes.isEmpty())
					{
						mLogbookMenuCommit.setVisibility(View.INVISIBLE);
						mLogbookMenuShow.setVisibility(View.INVISIBLE);
						mLogbookMenuNoNodesNotification.setVisibility(View.VISIBLE);
					}
					else
					{
						mLogbookMenuCommit.setVisibility(View.VISIBLE);
						mLogbookMenuShow.setVisibility(View.VISIBLE);
						mLogbookMenuNoNodesNotification.setVisibility(View.GONE);
					}
				}
			}
			else
			{
				try
				{
					Node node = mController.getDevice(mNodeIDs.get(mLogbookNodeNumber - 1));
					mLogbookNode = node;
					GlideApp.with(getActivity()).load(mController.getNodeSymbol(mLogbookNode.NodeNetworkAddress)).into(mLogbookMenuNodeSymbol);
					mLogbookMenuNodeSymbol.setVisibility(View.VISIBLE);
					mLogbookMenuNodeName.setText(node.NodeAddress);
					mLogbookMenuCommit.setVisibility(View.VISIBLE);
					mLogbookMenuShow.setVisibility(View.VISIBLE);
					mLogbookMenuNoNodesNotification.setVisibility(View.GONE);
				}
				catch (NodeNotFoundError nodeNotFoundError)
				{
					nodeNotFoundError.printStackTrace();
				}
			}
		}
	}

	public Drawable downsizeImageGraphic(Drawable image)
	{
		// Bitmaps are scaled to 10 percent of their intrinsic size without filtering. Example:
		// 1000 by 800 becomes 100 by 80. A null image or a non-bitmap drawable is returned
		// unchanged.
		if (!(image == null) && (image instanceof BitmapDrawable))
		{
			Bitmap b = ((BitmapDrawable) image).getBitmap();
			int sizeX = Math.round(image.getIntrinsicWidth() * 0.10f);
			int sizeY = Math.round(image.getIntrinsicHeight() * 0.10f);
			Bitmap bitmapResized = Bitmap.createScaledBitmap(b, sizeX, sizeY, false);
			return new BitmapDrawable(getResources(),bitmapResized);
		}
		else
		{
			return(image);
		}
	}

	public void prepareManualImage(LogbookManualEntryImage image)
	{
		// The row's tag is the image, the remove button's tag is the row, and the picture's tag is
		// the row. The click handlers follow these tags instead of capturing variables.
		View view = getActivity().getLayoutInflater().inflate(R.layout.object_edit_plan_row, null);
		view.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		view.setTag(image);
		ImageView planView = view.findViewById(R.id.ObjectPlan);
		EditText nameView = view.findViewById(R.id.ObjectPlanName);
		Button removeButton = view.findViewById(R.id.ObjectPlanRemove);
		removeButton.setTag(view);
		removeButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				View tview = (View)view.getTag();
				LogbookManualEntryImage plan = (LogbookManualEntryImage)tview.getTag();
				mManualEntryImages.remove(plan);
				mManualEditorImageList.removeView(tview);
			}
		});
		GlideApp.with(getActivity())
				.load(image.LMEIpath)
				.into(planView);
		planView.setTag(view);
		planView.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View planView)
			{
				// Tapping a picture marks it for replacement, and the path chosen in the symbol
				// menu then goes through setSymbol's edit branch.
				View view = (View)planView.getTag();
				mManualEntryImageView = view;
				mManualEntryImage = (LogbookManualEntryImage)view.getTag();
				mManualEntryImageEdit = true;
				mObjectsSymbolsBG.setVisibility(View.VISIBLE);
				mObjectsSymbolsMenu.setVisibility(View.VISIBLE);
			}
		});
		nameView.setText(image.LMEItext);
		mManualEditorImageList.addView(view);
	}

	@Override
	public void deviceDisassociated(boolean result)
	{
		// Delete-all finishes by closing its overlay. With a chosen node, back from the main menu
		// value leaves the settings fragment through swapBack. Otherwise the options screen
		// returns.
		if (mMenuActive == MENU_SETTINGS_DISASSOCIATION) // delete all nodes
		{
			loadDeleteAllWindow(false);
			if (mStatusActive == 3)
			{
				mMenuActive = MENU_SETTINGS;
				BackPressed();
			}
			else
			{
				mMenuActive = MENU_SETTINGS_OPTIONS;
				updateTitle();
			}
		}
		else if (mMenuActive == MENU_SETTINGS_DISASSOCIATION_SINGLE) // delete single node
		{
			// Success cancels the pending resend, deletes the node locally, stops the temporary
			// network and leaves the fragment the same way.
			if (result)
			{
				mHandler.removeCallbacks(disassocTimeOut);
				Toast.makeText(getActivity(), getString(R.string.device_disassociated), Toast.LENGTH_LONG).show();
				loadDeleteNodeWindow(false);
				mController.deleteNode(mDeletingNodeId);
				mController.stopTemporaryNetwork();
				mMenuActive = MENU_SETTINGS;
				BackPressed();
			}
			else
			{
				// On failure the user chooses: No returns to options and keeps the node, Yes
				// deletes the node locally anyway and leaves the fragment.
				mHandler.removeCallbacks(disassocTimeOut);
				AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
				alert.setTitle(getString(R.string.node_disassoc_error_title));
				alert.setMessage(getString(R.string.node_disassoc_error_message));
				alert.setNegativeButton(getString(android.R.string.no), new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int whichButton)
					{
						mController.stopTemporaryNetwork();
						loadDeleteNodeWindow(false);
						mMenuActive = MENU_SETTINGS_OPTIONS;
						dialog.dismiss();
					}
				});
				alert.setPositiveButton(getString(android.R.string.yes), new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int whichButton)
					{
						loadDeleteNodeWindow(false);
						mController.deleteNode(mDeletingNodeId);
						mController.stopTemporaryNetwork();
						mMenuActive = MENU_SETTINGS;
						BackPressed();
						dialog.dismiss();
					}
				});
				alert.show();
			}
		}
	}

	@Override
	public void disassociatedNumber(int id)
	{
		if (!(mDeleteAllText == null))
		{
			// The node ID is shown in upper-case hex. Example: 171 shows "0xAB".
			mDeleteAllText.setText(getString(R.string.device_disassociating_number, "0x" + Integer.toHexString(id).toUpperCase()));
		}
	}

	@Override
	public void netstateDownloadStarted()
	{
	}

	@Override
	public void netstateRequestFailed()
	{
	}

	@Override
	public void netstateRequestCanceled()
	{
	}

	@Override
	public void netstateResultReceived()
	{
	}

	@Override
	public void netstateDownloadFinished(boolean requestFailed, boolean requestAborted)
	{
	}

	@Override
	public void testlogDownloadStarted()
	{
		// The flag is set whatever screen is active. The status text changes only on the selector
		// with a download overlay.
		mLogbookDownloadRunning = true;
		if (!mOverlayExport && (mMenuActive == MENU_SETTINGS_LOGBOOK_MENU))
		{
			mLogbookProgressOverlayStatus.setText(getString(R.string.testlog_download_start));
		}
	}

	public void showLogbookErrorsChoice()
	{
		// The temporary network stops, and Retry and Cancel appear. mLogbookDownloadFailed turns
		// Cancel into "give up on failed nodes".
		mController.stopTemporaryNetwork();
		mLogbookProgressOverlayResult.setText(getString(R.string.testlog_download_errors));
		mLogbookProgressOverlayRetry.setVisibility(View.VISIBLE);
		mLogbookProgressOverlayCancel.setVisibility(View.VISIBLE);
		mLogbookProgressOverlayOK.setVisibility(View.GONE);
		mLogbookProgressOverlayResult.setVisibility(View.VISIBLE);
		mLogbookProgressOverlayWindow.setVisibility(View.GONE);
		mLogbookDownloadFailed = true;
		mRetryChoice = false;
	}

	@Override
	public void testlogRequestFailed()
	{
		if (!mOverlayExport && (mMenuActive == MENU_SETTINGS_LOGBOOK_MENU))
		{
			// The node is recorded once, and the round goes on with the next node. When none is
			// left, the errors choice appears.
			if (!(mTestlogFailureList.contains(mLogbookCurrentID)))
			{
				mTestlogFailureList.add(mLogbookCurrentID);
			}
			if (requestNextLogbook())
			{
				mLogbookProgressOverlayProgress.setMax(1);
				mLogbookProgressOverlayProgress.setProgress(0);
				mLogbookProgressOverlayStatus.setText(getString(R.string.testlog_request));
			}
			else
			{
				showLogbookErrorsChoice();
			}
		}
	}

	@Override
	public void testlogRequestCanceled()
	{
		if (!mOverlayExport && (mMenuActive == MENU_SETTINGS_LOGBOOK_MENU))
		{
			mLogbookProgressOverlayResult.setText(getString(R.string.testlog_request_canceled));
			mLogbookProgressOverlayWindow.setVisibility(View.GONE);
			mLogbookProgressOverlayResult.setVisibility(View.VISIBLE);
			mLogbookProgressOverlayCancel.setVisibility(View.GONE);
			mLogbookProgressOverlayOK.setVisibility(View.VISIBLE);
			mController.stopTemporaryNetwork();
		}
	}

	@Override
	public void testlogResultReceived(int entryIndex, int entryMax)
	{
		if (!mOverlayExport && (mMenuActive == MENU_SETTINGS_LOGBOOK_MENU))
		{
			// Any received result resets the automatic retry counter, so the retry limit applies
			// to failures in a row.
			mTestlogAutoCounter = 0;
			mLogbookProgressOverlayProgress.setMax(entryMax);
			mLogbookProgressOverlayProgress.setProgress(entryIndex);
			mLogbookProgressOverlayStatus.setText(getString(R.string.testlog_download_result,  Integer.toString(entryIndex), Integer.toString(entryMax)));
		}
	}

    @Override
    public void testlogDownloadFinished(boolean success, boolean canceled, int NodeID) {
        mLogbookDownloadRunning = false;
        // While an export runs or the selector is not shown, a failed download is dismissed
        // through retryTestlogDownload(false) instead of being retried.
        if (mOverlayExport || mMenuActive != MENU_SETTINGS_LOGBOOK_MENU) {
            if (!canceled && !success) {
                mController.retryTestlogDownload(false, "");
            }
        } else {
            // A failure is retried automatically while the counter is below 4. Trace: counts 0 to
            // 3 each retry, so four retries happen, and the fifth failure is recorded.
            if (!canceled && !success && mTestlogAutoCounter < 4) {
                mTestlogAutoCounter++;
                mController.retryTestlogDownload(true, mLogbookObject.ObjectNetworkKey);
            } else {
                mController.recheckNodeErrors(NodeID);
                if (!canceled && !success && !mTestlogFailureList.contains(mLogbookCurrentID)) {
                    mTestlogFailureList.add(mLogbookCurrentID);
                }
                // After a cancel, or when no node is left, the overlay shows the result:
                // cancelled, finished, or the errors choice if some node failed.
                if (canceled || !requestNextLogbook()) {
                    if (canceled) {
                        mLogbookProgressOverlayResult.setText(getString(R.string.testlog_download_canceled));
                        mRetryChoice = false;
                        mLogbookProgressOverlayRetry.setVisibility(View.GONE);
                        mLogbookProgressOverlayOK.setVisibility(View.VISIBLE);
                        mLogbookProgressOverlayCancel.setVisibility(View.GONE);
                    } else {
                        if (mTestlogFailureList.isEmpty()) {
                            mLogbookProgressOverlayResult.setText(getString(R.string.testlog_download_finished));
                            mRetryChoice = false;
                            mLogbookProgressOverlayRetry.setVisibility(View.GONE);
                            mLogbookProgressOverlayOK.setVisibility(View.VISIBLE);
                            mLogbookProgressOverlayCancel.setVisibility(View.GONE);
                        } else {
                            showLogbookErrorsChoice();
                        }
                    }
                    mLogbookProgressOverlayWindow.setVisibility(View.GONE);
                    mLogbookProgressOverlayResult.setVisibility(View.VISIBLE);

                    mController.stopTemporaryNetwork();
                } else {
                    mLogbookProgressOverlayProgress.setMax(1);
                    mLogbookProgressOverlayProgress.setProgress(0);
                    mLogbookProgressOverlayStatus.setText(getString(R.string.testlog_request));
                }
            }
        }
        // The data is saved after every download end, whichever branch ran.
        mController.saveData(false);
    }

    @Override
    public void nodeUpdateReceived() {
        // nothing to do
    }

    @Override
    public void logbookPdfUploaded(boolean success, RestReply reply, File file) {
        // The file is compared by reference, so results for files other than the one being
        // exported, or arriving after the export screen closed, are ignored.
        if (file == mFileUploading && mMenuActive == MENU_SETTINGS_LOGBOOK_EXPORT) {
            if (success) {
                mLogbookProgressOverlayProgress.setProgress(2);
                mLogbookProgressOverlayStatus.setText(getString(R.string.logbook_export_upload2));
                uploadStatusEntryBook(reply);
            } else {
                mLogbookProgressOverlayWindow.setVisibility(View.GONE);
                mLogbookProgressOverlayResult.setVisibility(View.VISIBLE);
                mLogbookProgressOverlayResult.setText(getString(R.string.logbook_export_error2));
            }
        }
    }

    @Override
    public void statusEntryBookUploaded(boolean success, RestReply reply, File file) {
        // A successful status upload ends the export and offers Open. A failure shows the third
        // export error.
        if (file == mFileUploading && mMenuActive == MENU_SETTINGS_LOGBOOK_EXPORT) {
            if (success) {
                mLogbookProgressOverlayWindow.setVisibility(View.GONE);
                mLogbookProgressOverlayResult.setVisibility(View.VISIBLE);
                mLogbookProgressOverlayResult.setText(getString(R.string.logbook_export_success));
                mLogbookProgressOverlayOpen.setVisibility(View.VISIBLE);
            } else {
                mLogbookProgressOverlayWindow.setVisibility(View.GONE);
                mLogbookProgressOverlayResult.setVisibility(View.VISIBLE);
                mLogbookProgressOverlayResult.setText(getString(R.string.logbook_export_error3));
            }
        }
    }

    @Override
    public void cloudStatusIdle() {
        // Cloud callbacks post to mHandler, so the views change on the handler's thread whichever
        // thread reported the status.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mCloudStatusDownloadErrorDetected = false;
                mCloudStatusUploadErrorDetected = false;
                mTopCloudStatusImage.setVisibility(View.INVISIBLE);
                if (mEditTopCloudStatusImage != null) {
                    mEditTopCloudStatusImage.setVisibility(View.INVISIBLE);
                }
            }
        });
    }

    @Override
    public void cloudStatusDownload() {
        // Once an error is shown, the plain icon is skipped. The flag is checked again inside the
        // runnable because an error may be posted in between.
        if (!mCloudStatusDownloadErrorDetected) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (mCloudStatusDownloadErrorDetected) return;
                    GlideApp.with(getActivity()).load(R.drawable.cloud_status_down).into(mTopCloudStatusImage);
                    mTopCloudStatusImage.setVisibility(View.VISIBLE);
                    if (mEditTopCloudStatusImage != null) {
                        GlideApp.with(getActivity()).load(R.drawable.cloud_status_down).into(mEditTopCloudStatusImage);
                        mEditTopCloudStatusImage.setVisibility(View.VISIBLE);
                    }
                }
            });
        }
    }

    @Override
    public void cloudStatusDownloadError() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mCloudStatusDownloadErrorDetected = true;
                GlideApp.with(getActivity()).load(R.drawable.cloud_status_down_error).into(mTopCloudStatusImage);
                mTopCloudStatusImage.setVisibility(View.VISIBLE);
                if (mEditTopCloudStatusImage != null) {
                    GlideApp.with(getActivity()).load(R.drawable.cloud_status_down_error).into(mEditTopCloudStatusImage);
                    mEditTopCloudStatusImage.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    @Override
    public void cloudStatusUpload() {
        if (!mCloudStatusUploadErrorDetected) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (mCloudStatusUploadErrorDetected) return;
                    GlideApp.with(getActivity()).load(R.drawable.cloud_status_up).into(mTopCloudStatusImage);
                    mTopCloudStatusImage.setVisibility(View.VISIBLE);
                    if (mEditTopCloudStatusImage != null) {
                        GlideApp.with(getActivity()).load(R.drawable.cloud_status_up).into(mEditTopCloudStatusImage);
                        mEditTopCloudStatusImage.setVisibility(View.VISIBLE);
                    }
                }
            });
        }
    }

    @Override
    public void cloudStatusUploadError() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mCloudStatusUploadErrorDetected = true;
                GlideApp.with(getActivity()).load(R.drawable.cloud_status_up_error).into(mTopCloudStatusImage);
                mTopCloudStatusImage.setVisibility(View.VISIBLE);
                if (mEditTopCloudStatusImage != null) {
                    GlideApp.with(getActivity()).load(R.drawable.cloud_status_up_error).into(mEditTopCloudStatusImage);
                    mEditTopCloudStatusImage.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    @Override
    public void cloudStatusCommand() {
    }

    @Override
    public void cloudStatusCommandError() {
    }

    @Override
    public void cloudStatusImageLoaded() {
    }

    @Override
    public void cloudStatusImagesFinished() {
        // Guests skip the save after images finish loading.
        if (mController.getLoginLevel() != MainActivity.LoginLevel.GUEST) {
            mController.saveData(false);
        }
    }

    @Override
    public void setSymbol(String path) {
        // Paths arrive only while the editor exists. An empty path, such as a cancelled pick, is
        // ignored.
        if (mWindowManualEditor != null) {
            if (mManualEntryImageEdit) {
                if (!path.isEmpty()) {
                    // Editing replaces the old row with a new one for the same image. addView
                    // appends, so the edited image moves to the end of the list.
                    mManualEntryImages.remove(mManualEntryImage);
                    mManualEditorImageList.removeView(mManualEntryImageView);
                    mManualEntryImage.LMEIpath = path;
                    mManualEntryImages.add(mManualEntryImage);
                    prepareManualImage(mManualEntryImage);
                }
            } else {
                if (!path.isEmpty()) {
                    LogbookManualEntryImage entryImage = new LogbookManualEntryImage();
                    entryImage.LMEItext = "";
                    entryImage.LMEIpath = path;
                    prepareManualImage(entryImage);
                    mManualEntryImages.add(entryImage);
                    updateManualEditorImages();
                }
            }
        }
    }

    @Override
    public void displayImage(String path) {
        mBigImageView.setVisibility(View.VISIBLE);
        GlideApp.with(getActivity()).load(path).fitCenter().into(mBigImageView);
    }

    public void checkCentralConfigGUIs() {
        // Each "b" switch is usable only while its "a" switch is enabled and on. Each password
        // field and show button further needs its "b" switch on.
        if (!mCentralConfig4aSwitch.isEnabled() || !mCentralConfig4aSwitch.isChecked()) {
            mCentralConfig4bSwitch.setEnabled(false);
            mCentralConfig4bPassEdit.setEnabled(false);
            mCentralConfig4bPassShow.setEnabled(false);
        } else {
            mCentralConfig4bSwitch.setEnabled(true);
            if (mCentralConfig4bSwitch.isChecked()) {
                mCentralConfig4bPassEdit.setEnabled(true);
                mCentralConfig4bPassShow.setEnabled(true);
            } else {
                mCentralConfig4bPassEdit.setEnabled(false);
                mCentralConfig4bPassShow.setEnabled(false);
            }
        }
        if (!mCentralConfig5aSwitch.isEnabled() || !mCentralConfig5aSwitch.isChecked()) {
            mCentralConfig5bSwitch.setEnabled(false);
            mCentralConfig5bPassEdit.setEnabled(false);
            mCentralConfig5bPassShow.setEnabled(false);
        } else {
            mCentralConfig5bSwitch.setEnabled(true);
            if (mCentralConfig5bSwitch.isChecked()) {
                mCentralConfig5bPassEdit.setEnabled(true);
                mCentralConfig5bPassShow.setEnabled(true);
            } else {
                mCentralConfig5bPassEdit.setEnabled(false);
                mCentralConfig5bPassShow.setEnabled(false);
            }
        }
        if (!mCentralConfig6aSwitch.isEnabled() || !mCentralConfig6aSwitch.isChecked()) {
            mCentralConfig6bSwitch.setEnabled(false);
            mCentralConfig6bPassEdit.setEnabled(false);
            mCentralConfig6bPassShow.setEnabled(false);
        } else {
            mCentralConfig6bSwitch.setEnabled(true);
            if (mCentralConfig6bSwitch.isChecked()) {
                mCentralConfig6bPassEdit.setEnabled(true);
                mCentralConfig6bPassShow.setEnabled(true);
            } else {
                mCentralConfig6bPassEdit.setEnabled(false);
                mCentralConfig6bPassShow.setEnabled(false);
            }
        }
    }

    public void activateCentralConfig(boolean activate) {
        // Activating enables everything first, and checkCentralConfigGUIs then disables the
        // dependent controls whose parent switch is off.
        if (activate) {
            mCentralConfig1Switch.setEnabled(true);
            mCentralConfig2bSwitch.setEnabled(true);
            mCentralConfig4aSwitch.setEnabled(true);
            mCentralConfig4bSwitch.setEnabled(true);
            mCentralConfig5aSwitch.setEnabled(true);
            mCentralConfig5bSwitch.setEnabled(true);
            mCentralConfig6aSwitch.setEnabled(true);
            mCentralConfig6bSwitch.setEnabled(true);
            mCentralConfigProjectSpinner.setEnabled(true);
            mCentralConfigProjectSpinnerBG.setBackground(getResources().getDrawable(R.drawable.a_spinner_menu_bg_2));
            mCentralConfig2aSpinner.setEnabled(true);
            mCentralConfig2aSpinnerBG.setBackground(getResources().getDrawable(R.drawable.a_spinner_menu_bg_2));
            mCentralConfig3Spinner.setEnabled(true);
            mCentralConfig3SpinnerBG.setBackground(getResources().getDrawable(R.drawable.a_spinner_menu_bg_2));
            mCentralConfig4bPassEdit.setEnabled(true);
            mCentralConfig5bPassEdit.setEnabled(true);
            mCentralConfig6bPassEdit.setEnabled(true);
            mCentralConfig4bPassShow.setEnabled(true);
            mCentralConfig5bPassShow.setEnabled(true);
            mCentralConfig6bPassShow.setEnabled(true);
            mCentralConfigStart.setEnabled(true);

            checkCentralConfigGUIs();
        } else {
            mCentralConfig1Switch.setEnabled(false);
            mCentralConfig2bSwitch.setEnabled(false);
            mCentralConfig4aSwitch.setEnabled(false);
            mCentralConfig4bSwitch.setEnabled(false);
            mCentralConfig5aSwitch.setEnabled(false);
            mCentralConfig5bSwitch.setEnabled(false);
            mCentralConfig6aSwitch.setEnabled(false);
            mCentralConfig6bSwitch.setEnabled(false);
            mCentralConfigProjectSpinner.setEnabled(false);
            mCentralConfigProjectSpinnerBG.setBackground(getResources().getDrawable(R.drawable.a_spinner_menu_bg_disabled));
            mCentralConfig2aSpinner.setEnabled(false);
            mCentralConfig2aSpinnerBG.setBackground(getResources().getDrawable(R.drawable.a_spinner_menu_bg_disabled));
            mCentralConfig3Spinner.setEnabled(false);
            mCentralConfig3SpinnerBG.setBackground(getResources().getDrawable(R.drawable.a_spinner_menu_bg_disabled));
            mCentralConfig4bPassEdit.setEnabled(false);
            mCentralConfig5bPassEdit.setEnabled(false);
            mCentralConfig6bPassEdit.setEnabled(false);
            mCentralConfig4bPassShow.setEnabled(false);
            mCentralConfig5bPassShow.setEnabled(false);
            mCentralConfig6bPassShow.setEnabled(false);
            mCentralConfigStart.setEnabled(false);
        }
    }

    public void loadCentralConfigDefaults(boolean enabled) {
        // The flag is set before the top switch changes and cleared right after it.
        mAutomaticCentralToggle = true;
        mCentralConfigTopSwitch.setChecked(enabled);
        mAutomaticCentralToggle = false;
        mCentralConfig1Switch.setChecked(true);
        mCentralConfig2bSwitch.setChecked(true);
        mCentralConfig4bSwitch.setChecked(true);
        mCentralConfig5bSwitch.setChecked(true);
        mCentralConfig6bSwitch.setChecked(true);
        mCentralConfig4bPassEdit.setTransformationMethod(PasswordTransformationMethod.getInstance());
        mCentralConfig4bPassShow.setImageResource(R.drawable.ic_visibility_24px);
        mCentralConfig5bPassEdit.setTransformationMethod(PasswordTransformationMethod.getInstance());
        mCentralConfig5bPassShow.setImageResource(R.drawable.ic_visibility_24px);
        mCentralConfig6bPassEdit.setTransformationMethod(PasswordTransformationMethod.getInstance());
        mCentralConfig6bPassShow.setImageResource(R.drawable.ic_visibility_24px);
        mCentralConfig4bPassEdit.setText("1234");
        mCentralConfig5bPassEdit.setText("1234");
        mCentralConfig6bPassEdit.setText("1234");
        mCentralConfig4aSwitch.setChecked(false);
        mCentralConfig5aSwitch.setChecked(false);
        mCentralConfig6aSwitch.setChecked(false);
        // The default positions 1 and 2 map in saveCentralConfig to a sync interval of 6 and a
        // status interval of 3.
        mCentralConfig2aSpinner.setSelection(1);
        mCentralConfig3Spinner.setSelection(2);

        activateCentralConfig(false);

        // The top switch is usable only when at least one object exists.
        mCentralConfigTopSwitch.setEnabled(!mController.getAllObjects().isEmpty());
    }

    public void saveCentralConfig() {
        if (!mCentralCanChange) {
            return;
        }
        CentralModeData cmdata = new CentralModeData();
        // Guest logins save offline data and leave the sync fields unset.
        boolean onlyLocal = mController.getLoginLevel() == MainActivity.LoginLevel.GUEST;
        cmdata.CMOnline = !onlyLocal;

        cmdata.CMWarnSound = mCentralConfig1Switch.isChecked();
        cmdata.CMShowBlock = mCentralConfig4aSwitch.isChecked();
        cmdata.CMShowTestShort = mCentralConfig5aSwitch.isChecked();
        cmdata.CMShowTestLong = mCentralConfig6aSwitch.isChecked();
        cmdata.CMUsePassBlock = mCentralConfig4bSwitch.isChecked();
        cmdata.CMUsePassTestShort = mCentralConfig5bSwitch.isChecked();
        cmdata.CMUsePassTestLong = mCentralConfig6bSwitch.isChecked();
        cmdata.CMPassBlock = mCentralConfig4bPassEdit.getText().toString();
        cmdata.CMPassTestShort = mCentralConfig5bPassEdit.getText().toString();
        cmdata.CMPassTestLong = mCentralConfig6bPassEdit.getText().toString();
        // An empty password turns its protection off, whatever the switch shows.
        if (cmdata.CMPassBlock.isEmpty()) {
            cmdata.CMUsePassBlock = false;
        }
        if (cmdata.CMPassTestShort.isEmpty()) {
            cmdata.CMUsePassTestShort = false;
        }
        if (cmdata.CMPassTestLong.isEmpty()) {
            cmdata.CMUsePassTestLong = false;
        }
        if (!onlyLocal) {
            // The sync spinner maps positions 0 to 3 onto 1, 6, 12 and 24, and any other position
            // onto 0.
            if (mCentralConfig2aSpinner.getSelectedItemPosition() == 0) {
                cmdata.CMSyncInterval = 1;
            } else if (mCentralConfig2aSpinner.getSelectedItemPosition() == 1) {
                cmdata.CMSyncInterval = 6;
            } else if (mCentralConfig2aSpinner.getSelectedItemPosition() == 2) {
                cmdata.CMSyncInterval = 12;
            } else if (mCentralConfig2aSpinner.getSelectedItemPosition() == 3) {
                cmdata.CMSyncInterval = 24;
            } else {
                cmdata.CMSyncInterval = 0;
            }
            cmdata.CMSyncChanges = mCentralConfig2bSwitch.isChecked();
        }
        // The status spinner maps positions 1 to 3 onto 2, 3 and 10, and position 0 or any other
        // onto 1.
        if (mCentralConfig3Spinner.getSelectedItemPosition() == 1) {
            cmdata.CMStatusInterval = 2;
        } else if (mCentralConfig3Spinner.getSelectedItemPosition() == 2) {
            cmdata.CMStatusInterval = 3;
        } else if (mCentralConfig3Spinner.getSelectedItemPosition() == 3) {
            cmdata.CMStatusInterval = 10;
        } else {
            cmdata.CMStatusInterval = 1;
        }
        // Central mode is saved as active only with the switch on and a project chosen. A project
        // without devices gives a warning, and the switch on without a project saves it inactive
        // with a warning.
        if (mCentralConfigTopSwitch.isChecked() && mCentralObjectSelected) {
            cmdata.CMActive = true;
            cmdata.CMOwner = mController.getUserId_2();
            RPObject proj = mController.getObject(mCentralObjectId);
            cmdata.CMObjectId = proj.ObjectID;
            cmdata.CMProjectCloudId = proj.ObjectProjectID;
            if (mController.getObjectDeviceIDs(proj.ObjectID.intValue()).isEmpty()) {
                mController.showNotice(getString(R.string.central_config_warning_no_lights));
            }
        } else {
            cmdata.CMActive = false;
            if (mCentralConfigTopSwitch.isChecked()) {
                mController.showNotice(getString(R.string.central_config_warning_no_project));
            }
        }
        mController.saveCentralModeData(cmdata);
    }

    // Loads previous central mode configuration settings into the controls.
    public void initializeCentralConfig(CentralModeData previousData) {
        ArrayList<RPObject> objects;
        ArrayList<String> objectNames = new ArrayList<>();
        objects = mController.getAllObjects();
        mCentralObjectList.clear();

        mCentralCanChange = false;
        mCentralObjectSelected = false;
        mCentralObjectId = 0;

        boolean offlineMode = (mController.getLoginLevel() == MainActivity.LoginLevel.GUEST);
        // sameType is true when the stored data's online flag matches the current login: offline
        // for guests, online otherwise.
        boolean sameType =
                (offlineMode && !previousData.CMOnline) || (!offlineMode && previousData.CMOnline);
        boolean sameAccount =
                previousData.CMOwner.matches(mController.getUserId_2());
        boolean found = false;
        int position = 0;

        // The last matching object wins
        for (RPObject obj: objects) {
            if (previousData.CMActive && sameType) {
                if (offlineMode) {
                    if (obj.ObjectID.intValue() == previousData.CMObjectId) {
                        found = true;
                        position = objects.indexOf(obj);
                    }
                } else {
                    if (obj.ObjectProjectID.matches(Pattern.quote(previousData.CMProjectCloudId))) {
                        found = true;
                        position = objects.indexOf(obj);
                    }
                }
            }

            objectNames.add(obj.getFullName());
            mCentralObjectList.put(obj.getFullName(), obj.ObjectID);
        }

        final NeoArrayAdapter adapter = new NeoArrayAdapter(getActivity(),
                R.layout.neo_spinner_item, objectNames);
        mCentralConfigProjectSpinner.setAdapter(adapter);
        // A selection of -1 clears the spinner before the stored position is applied below.
        mCentralConfigProjectSpinner.setSelection(-1);
        mCentralConfigProjectSpinner.setOnItemSelectedListener(
                new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position,
                                               long id) {
                        ((TextView)parent.getChildAt(0)).setTextColor(
                                getResources().getColor(R.color.alt_text_dark));
                        String sel = parent.getItemAtPosition(position).toString();
                        if (mCentralObjectList.containsKey(sel)) {
                            try {
                                mCentralObjectId = mCentralObjectList.get(sel);
                                mCentralObjectSelected = true;
                            }
                            catch (Exception e) {
                                e.printStackTrace();
                                mCentralObjectId = 0;
                                mCentralObjectSelected = false;
                            }
                        } else {
                            mCentralObjectId = 0;
                            mCentralObjectSelected = false;
                        }
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {
                        mCentralObjectId = 0;
                        mCentralObjectSelected = false;
                    }
                }
        );

        // The stored mode was active but its project is gone. An owner of the same kind gets the
        // defaults with the switch off and editable. Otherwise the defaults load with the switch
        // on and locked.
        if (!found && previousData.CMActive) {
            if ((offlineMode && sameType) || (!offlineMode && sameAccount)) {
                mCentralCanChange = true;
                loadCentralConfigDefaults(false);
                activateCentralConfig(true);
            } else {
                mCentralCanChange = false;
                loadCentralConfigDefaults(true);
                mCentralConfigTopSwitch.setEnabled(false);
            }
        } else {
            // Otherwise the stored values load. When no stored project matched, position 0 selects
            // the first object.
            mCentralCanChange = !mController.getAllObjects().isEmpty();
            mAutomaticCentralToggle = true;
            mCentralConfigTopSwitch.setChecked(previousData.CMActive);
            mAutomaticCentralToggle = false;
            if (!objectNames.isEmpty()) {
                mCentralObjectId = mCentralObjectList.get(objectNames.get(position));
            }
            mCentralConfigProjectSpinner.setSelection(position);
            mCentralConfig1Switch.setChecked(previousData.CMWarnSound);
            mCentralConfig2bSwitch.setChecked(previousData.CMSyncChanges);
            mCentralConfig4aSwitch.setChecked(previousData.CMShowBlock);
            mCentralConfig5aSwitch.setChecked(previousData.CMShowTestShort);
            mCentralConfig6aSwitch.setChecked(previousData.CMShowTestLong);
            mCentralConfig4bSwitch.setChecked(previousData.CMUsePassBlock);
            mCentralConfig5bSwitch.setChecked(previousData.CMUsePassTestShort);
            mCentralConfig6bSwitch.setChecked(previousData.CMUsePassTestLong);
            mCentralConfig4bPassEdit.setText(previousData.CMPassBlock);
            mCentralConfig5bPassEdit.setText(previousData.CMPassTestShort);
            mCentralConfig6bPassEdit.setText(previousData.CMPassTestLong);

            mCentralConfig4bPassEdit.setTransformationMethod(
                    PasswordTransformationMethod.getInstance());
            mCentralConfig4bPassShow.setImageResource(R.drawable.ic_visibility_24px);
            mCentralConfig5bPassEdit.setTransformationMethod(
                    PasswordTransformationMethod.getInstance());
            mCentralConfig5bPassShow.setImageResource(R.drawable.ic_visibility_24px);
            mCentralConfig6bPassEdit.setTransformationMethod(
                    PasswordTransformationMethod.getInstance());
            mCentralConfig6bPassShow.setImageResource(R.drawable.ic_visibility_24px);

            // The inverse of the save mapping: 1, 6, 12 and 24 select positions 0 to 3, anything
            // else position 4. Example: 12 selects position 2.
            if (previousData.CMSyncInterval == 1) {
                mCentralConfig2aSpinner.setSelection(0);
            } else if (previousData.CMSyncInterval == 6) {
                mCentralConfig2aSpinner.setSelection(1);
            } else if (previousData.CMSyncInterval == 12) {
                mCentralConfig2aSpinner.setSelection(2);
            } else if (previousData.CMSyncInterval == 24) {
                mCentralConfig2aSpinner.setSelection(3);
            } else {
                mCentralConfig2aSpinner.setSelection(4);
            }
            if (previousData.CMStatusInterval == 2) {
                mCentralConfig3Spinner.setSelection(1);
            } else if (previousData.CMStatusInterval == 3) {
                mCentralConfig3Spinner.setSelection(2);
            } else if (previousData.CMStatusInterval == 10) {
                mCentralConfig3Spinner.setSelection(3);
            } else {
                mCentralConfig3Spinner.setSelection(0);
            }

            // The controls become editable only when changes are allowed and the stored mode is
            // active.
            activateCentralConfig(
                    mCentralCanChange && previousData.CMActive ? true : false);
            mCentralConfigTopSwitch.setEnabled(mCentralCanChange);
        }
    }

    /**
     * Loads the central configuration window on first show, then shows or hides it
     */
    public void loadCentralConfigWindow(boolean shouldBeShown) {
        // The window inflates on its first show, and all its view lookups and listeners are set up
        // once.
        if (mCentralConfigWindow == null && shouldBeShown) {
            mCentralConfigWindow  = ((ViewStub) mRootView.findViewById(R.id.SettingsCentralConfigWindowStub)).inflate();
            mCentralConfigOnlineBlock = (ConstraintLayout) mRootView.findViewById(R.id.centralBlock2);
            mCentralConfigTopOn  = (TextView) mRootView.findViewById(R.id.CentralConfigTopOn);
            mCentralConfigTopOff  = (TextView) mRootView.findViewById(R.id.CentralConfigTopOff);
            mCentralConfig1On  = (TextView) mRootView.findViewById(R.id.CentralConfig1On);
            mCentralConfig1Off  = (TextView) mRootView.findViewById(R.id.CentralConfig1Off);
            mCentralConfig2bOn  = (TextView) mRootView.findViewById(R.id.CentralConfig2bOn);
            mCentralConfig2bOff  = (TextView) mRootView.findViewById(R.id.CentralConfig2bOff);
            mCentralConfig4aOn  = (TextView) mRootView.findViewById(R.id.CentralConfig4aOn);
            mCentralConfig4aOff  = (TextView) mRootView.findViewById(R.id.CentralConfig4aOff);
            mCentralConfig4bOn  = (TextView) mRootView.findViewById(R.id.CentralConfig4bOn);
            mCentralConfig4bOff  = (TextView) mRootView.findViewById(R.id.CentralConfig4bOff);
            mCentralConfig5aOn  = (TextView) mRootView.findViewById(R.id.CentralConfig5aOn);
            mCentralConfig5aOff  = (TextView) mRootView.findViewById(R.id.CentralConfig5aOff);
            mCentralConfig5bOn  = (TextView) mRootView.findViewById(R.id.CentralConfig5bOn);
            mCentralConfig5bOff  = (TextView) mRootView.findViewById(R.id.CentralConfig5bOff);
            mCentralConfig6aOn  = (TextView) mRootView.findViewById(R.id.CentralConfig6aOn);
            mCentralConfig6aOff  = (TextView) mRootView.findViewById(R.id.CentralConfig6aOff);
            mCentralConfig6bOn  = (TextView) mRootView.findViewById(R.id.CentralConfig6bOn);
            mCentralConfig6bOff  = (TextView) mRootView.findViewById(R.id.CentralConfig6bOff);
            mCentralConfigTopSwitch  = (Switch) mRootView.findViewById(R.id.CentralConfigTop);
            mCentralConfig1Switch  = (Switch) mRootView.findViewById(R.id.CentralConfig1);
            mCentralConfig2bSwitch  = (Switch) mRootView.findViewById(R.id.CentralConfig2b);
            mCentralConfig4aSwitch  = (Switch) mRootView.findViewById(R.id.CentralConfig4a);
            mCentralConfig4bSwitch  = (Switch) mRootView.findViewById(R.id.CentralConfig4b);
            mCentralConfig5aSwitch  = (Switch) mRootView.findViewById(R.id.CentralConfig5a);
            mCentralConfig5bSwitch  = (Switch) mRootView.findViewById(R.id.CentralConfig5b);
            mCentralConfig6aSwitch  = (Switch) mRootView.findViewById(R.id.CentralConfig6a);
            mCentralConfig6bSwitch  = (Switch) mRootView.findViewById(R.id.CentralConfig6b);
            mCentralConfigProjectSpinner  = (Spinner) mRootView.findViewById(R.id.CentralConfig0);
            mCentralConfig2aSpinner  = (Spinner) mRootView.findViewById(R.id.CentralConfig2a);
            mCentralConfig3Spinner  = (Spinner) mRootView.findViewById(R.id.CentralConfig3);

            mCentralConfigProjectSpinnerBG  = (RelativeLayout) mRootView.findViewById(R.id.CentralConfig0BG);
            mCentralConfig2aSpinnerBG  = (RelativeLayout) mRootView.findViewById(R.id.CentralConfig2aBG);
            mCentralConfig3SpinnerBG  = (RelativeLayout) mRootView.findViewById(R.id.CentralConfig3BG);

            mCentralConfig4bPassEdit  = (EditText) mRootView.findViewById(R.id.CentralConfig4bEdit);
            mCentralConfig5bPassEdit  = (EditText) mRootView.findViewById(R.id.CentralConfig5bEdit);
            mCentralConfig6bPassEdit  = (EditText) mRootView.findViewById(R.id.CentralConfig6bEdit);

            mCentralConfig4bPassShow  = (ImageButton) mRootView.findViewById(R.id.CentralConfig4bShow);
            mCentralConfig5bPassShow  = (ImageButton) mRootView.findViewById(R.id.CentralConfig5bShow);
            mCentralConfig6bPassShow  = (ImageButton) mRootView.findViewById(R.id.CentralConfig6bShow);

            mCentralConfigStart  = (Button) mRootView.findViewById(R.id.CentralConfigStart);

            String[] myResArray = getResources().getStringArray(R.array.central_config_sync_ivl);
            List<String> shortOptions = Arrays.asList(myResArray);
            NeoArrayAdapter langAdapter = new NeoArrayAdapter(getActivity(), R.layout.neo_spinner_item, shortOptions);
            mCentralConfig2aSpinner.setAdapter(langAdapter);
            mCentralConfig2aSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    ((TextView)parent.getChildAt(0)).setTextColor(getResources().getColor(R.color.alt_text_dark));
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });

            myResArray = getResources().getStringArray(R.array.central_config_status_ivl);
            shortOptions = Arrays.asList(myResArray);
            langAdapter = new NeoArrayAdapter(getActivity(), R.layout.neo_spinner_item, shortOptions);
            mCentralConfig3Spinner.setAdapter(langAdapter);
            mCentralConfig3Spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    ((TextView)parent.getChildAt(0)).setTextColor(getResources().getColor(R.color.alt_text_dark));
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });

            // Start saves first and then starts central mode only when the switch is on and a
            // project is chosen.
            mCentralConfigStart.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    saveCentralConfig();
                    // and start
                    // first, check if mCentralConfigTopSwitch is checked
                    // then check an object is selected
                    // then call mController.startCentralFromSettings
                    if(mCentralConfigTopSwitch.isChecked() && mCentralObjectSelected)
                    {
                        mController.startCentralFromSettings();
                    }


                }
            });

            // Every toggle updates the labels and enables the controls, but only user toggles are
            // saved. Programmatic toggles raise mAutomaticCentralToggle first.
            mCentralConfigTopSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if(isChecked)
                    {
                        mCentralConfigTopOff.setVisibility(View.GONE);
                        mCentralConfigTopOn.setVisibility(View.VISIBLE);
                    }
                    else
                    {
                        mCentralConfigTopOn.setVisibility(View.GONE);
                        mCentralConfigTopOff.setVisibility(View.VISIBLE);
                    }
                    activateCentralConfig(isChecked);

                    // only user toggles are saved
                    if(!mAutomaticCentralToggle)
                    {
                        saveCentralConfig();
                    }

                    mAutomaticCentralToggle = false;

                }
            });

            mCentralConfig1Switch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if(isChecked)
                    {
                        mCentralConfig1Off.setVisibility(View.GONE);
                        mCentralConfig1On.setVisibility(View.VISIBLE);
                    }
                    else
                    {
                        mCentralConfig1On.setVisibility(View.GONE);
                        mCentralConfig1Off.setVisibility(View.VISIBLE);
                    }
                }
            });

            mCentralConfig2bSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if(isChecked)
                    {
                        mCentralConfig2bOff.setVisibility(View.GONE);
                        mCentralConfig2bOn.setVisibility(View.VISIBLE);
                    }
                    else
                    {
                        mCentralConfig2bOn.setVisibility(View.GONE);
                        mCentralConfig2bOff.setVisibility(View.VISIBLE);
                    }
                }
            });

            mCentralConfig4aSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if(isChecked)
                    {
                        mCentralConfig4aOff.setVisibility(View.GONE);
                        mCentralConfig4aOn.setVisibility(View.VISIBLE);
                    }
                    else
                    {
                        mCentralConfig4aOn.setVisibility(View.GONE);
                        mCentralConfig4aOff.setVisibility(View.VISIBLE);
                    }
                    checkCentralConfigGUIs();
                }
            });

            mCentralConfig4bSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if(isChecked)
                    {
                        mCentralConfig4bOff.setVisibility(View.GONE);
                        mCentralConfig4bOn.setVisibility(View.VISIBLE);
                    }
                    else
                    {
                        mCentralConfig4bOn.setVisibility(View.GONE);
                        mCentralConfig4bOff.setVisibility(View.VISIBLE);
                    }
                    checkCentralConfigGUIs();
                }
            });

            mCentralConfig5aSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if(isChecked)
                    {
                        mCentralConfig5aOff.setVisibility(View.GONE);
                        mCentralConfig5aOn.setVisibility(View.VISIBLE);
                    }
                    else
                    {
                        mCentralConfig5aOn.setVisibility(View.GONE);
                        mCentralConfig5aOff.setVisibility(View.VISIBLE);
                    }
                    checkCentralConfigGUIs();
                }
            });

            mCentralConfig5bSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if(isChecked)
                    {
                        mCentralConfig5bOff.setVisibility(View.GONE);
                        mCentralConfig5bOn.setVisibility(View.VISIBLE);
                    }
                    else
                    {
                        mCentralConfig5bOn.setVisibility(View.GONE);
                        mCentralConfig5bOff.setVisibility(View.VISIBLE);
                    }
                    checkCentralConfigGUIs();
                }
            });

            mCentralConfig6aSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if(isChecked)
                    {
                        mCentralConfig6aOff.setVisibility(View.GONE);
                        mCentralConfig6aOn.setVisibility(View.VISIBLE);
                    }
                    else
                    {
                        mCentralConfig6aOn.setVisibility(View.GONE);
                        mCentralConfig6aOff.setVisibility(View.VISIBLE);
                    }
                    checkCentralConfigGUIs();
                }
            });

            mCentralConfig6bSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if(isChecked)
                    {
                        mCentralConfig6bOff.setVisibility(View.GONE);
                        mCentralConfig6bOn.setVisibility(View.VISIBLE);
                    }
                    else
                    {
                        mCentralConfig6bOn.setVisibility(View.GONE);
                        mCentralConfig6bOff.setVisibility(View.VISIBLE);
                    }
                    checkCentralConfigGUIs();
                }
            });

            // The show button swaps between the password and plain transformations, comparing with
            // the shared password instance to know the current state. The icon follows.
            mCentralConfig4bPassShow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if(mCentralConfig4bPassEdit.getTransformationMethod().equals(PasswordTransformationMethod.getInstance()))
                    {
                        mCentralConfig4bPassEdit.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                        mCentralConfig4bPassShow.setImageResource(R.drawable.ic_visibility_off_24px);
                    }
                    else
                    {
                        mCentralConfig4bPassEdit.setTransformationMethod(PasswordTransformationMethod.getInstance());
                        mCentralConfig4bPassShow.setImageResource(R.drawable.ic_visibility_24px);
                    }
                }
            });

            mCentralConfig5bPassShow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if(mCentralConfig5bPassEdit.getTransformationMethod().equals(PasswordTransformationMethod.getInstance()))
                    {
                        mCentralConfig5bPassEdit.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                        mCentralConfig5bPassShow.setImageResource(R.drawable.ic_visibility_off_24px);
                    }
                    else
                    {
                        mCentralConfig5bPassEdit.setTransformationMethod(PasswordTransformationMethod.getInstance());
                        mCentralConfig5bPassShow.setImageResource(R.drawable.ic_visibility_24px);
                    }
                }
            });

            mCentralConfig6bPassShow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if(mCentralConfig6bPassEdit.getTransformationMethod().equals(PasswordTransformationMethod.getInstance()))
                    {
                        mCentralConfig6bPassEdit.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                        mCentralConfig6bPassShow.setImageResource(R.drawable.ic_visibility_off_24px);
                    }
                    else
                    {
                        mCentralConfig6bPassEdit.setTransformationMethod(PasswordTransformationMethod.getInstance());
                        mCentralConfig6bPassShow.setImageResource(R.drawable.ic_visibility_24px);
                    }
                }
            });

        }

        // Guests never see the online block. This is checked on every show because the login level
        // can change.
        if(shouldBeShown)
        {
            mCentralConfigWindow.setVisibility(View.VISIBLE);
            // guests don't see the online settings
            if(mController.getLoginLevel() == MainActivity.LoginLevel.GUEST)
            {
                mCentralConfigOnlineBlock.setVisibility(View.GONE);
            }
            else
            {
                mCentralConfigOnlineBlock.setVisibility(View.VISIBLE);
            }

        }
        else
        {
            if(mCentralConfigWindow != null)
            {
                mCentralConfigWindow.setVisibility(View.GONE);
            }

        }
    }

}
