package lordetro.rpbluetoothcontrol;
import android.app.Fragment;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.constraint.ConstraintLayout;
import android.text.InputFilter;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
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
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;

/**
 * Settings fragment: holds the view and state fields for the settings screens,
 * and the input filter and runnables that drive the address entry, agreement
 * loading, keyboard handling and disassociation timeout.
 */
public class SettingsFragment extends Fragment  implements CloudStatusListener, ImageListener, DisassociationListener, NodeListener, BackListener{

    ////////////////////////////////////////////////////////////////////////////////
    /////////   TAGS   //////////////////////////////////////////////////////////////
    ////////////////////////////////////////////////////////////////////////////////

    private static final String TAG = "settings_fragment";
    private static final boolean mDebugLog = false;
    private static final String LOCALE_TAG = "settings_fragment_state";
    private static final String ACTIVE_OBJECT_TAG = "active_object";
    private static final String ACTIVE_GROUP_TAG = "active_group";
    private static final String ACTIVE_NODE_TAG = "active_node";

    /**
     * Every call returns a new fragment with all fields at their defaults.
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
    private static final int STATUS_OBJECT  = 1;
    private static final int STATUS_GROUP   = 2;
    private static final int STATUS_NODE    = 3;

    //Menu identifiers, the currently active menu is held in mMenuActive
    private static final int MENU_SETTINGS             = 0;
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
    private View mRootView;
    /**
     * Created with the no-argument constructor, so every runnable below runs on the looper of the
     * thread that builds the fragment.
     */
    private Handler mHandler = new Handler();
    private boolean mFromLocale;
    /**
     * Reference bottom edge of mMainLayout, compared against the current bottom to detect the
     * keyboard.
     */
    private int mLastBottom;

    //menu state
    private int mMenuActive;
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
    private ArrayList<Integer> mGroupIDs = new ArrayList<>();
    private ArrayList<Integer> mNodeIDs = new ArrayList<>();
    private Spinner mEnvironmentSelector;
    private Spinner mLanguageSelector;

    //menu buttons
    private DynamicButton mMenuCentral;
    private DynamicButton   mMenuService;

    //Main views
    private View mWindowInfo;
    private View mWindowOptions;
    private View mWindowDeleteNode;
    private View mWindowDeleteAll;
    private View mWindowLogbookDisplay;
    private View mWindowLogbookMenu;
    private View mWindowLogbookProgress;
    private View mWindowManualEditor;
    private View mWindowUserAgreement;
    private LinearLayout mMainLayout;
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
     * Insertion-ordered like the delete and export lists.
     */
    private LinkedHashMap<String, Integer> mCentralObjectList = new LinkedHashMap<>();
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
    private ArrayList<Drawable> mManualEntryDrawables = new ArrayList<>();
    private ArrayList<LogbookManualEntryImage> mManualEntryImages = new ArrayList<>();
    private LogbookManualEntryImage mManualEntryImage;
    private EditText mManualEditorTextEdit;
    private EditText mManualEditorTitleEdit;
    private boolean mManualEntryImageEdit = false;

    //log DISPLAY menu views
    private LinearLayout mSettingsMenu;

    private ArrayList<LogbookEntry> mDisplayLog = new ArrayList<>();
    private RecyclerListLogbookAdapter   mLogbookDisplayRecyclerAdapter;

    private TextView mSettingsTitle;

    private int     mExportingProjectId = 0;

    //Testlog Menu
    private ArrayList<Integer> mTestlogDownloadList = new ArrayList<>();
    private ArrayList<Integer> mTestlogFailureList = new ArrayList<>();
    private ArrayList<Integer> mTestlogDisplayList = new ArrayList<>();
    private int mTestlogAutoCounter = 0;
    private Button mLogbookMenuShow;
    private Button mLogbookMenuCommit;
    private TextView mLogbookMenuNoNodesNotification;

    private TextView mLogbookMenuGroupTitle;
    private TextView mLogbookMenuGroupName;
    private ImageView mLogbookMenuGroupUp;
    private ImageView mLogbookMenuGroupDown;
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

    private NodeGroup   mLogbookGroup;
    private Node        mLogbookNode;
    private RPObject    mLogbookObject;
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

    private int     mLogbookObjectNumber = 0;
    private int     mLogbookGroupNumber = 0;
    private int     mLogbookNodeNumber = 0;
    private int     mLogbookObjectNumberBup = 0;
    private int     mLogbookGroupNumberBup = 0;
    private int     mLogbookNodeNumberBup = 0;
    private String  mLogbookProjectId;
    private String  mLogbookNodeId;

    //Testlog download overlay
    private LinearLayout mLogbookProgressOverlayWindow;
    private boolean mOverlayExport = false;
    private boolean mRetryChoice = false;

    //Object delete menu
    private LinkedHashMap<String, Integer> mNodeDeleteList = new LinkedHashMap<>();
    /**
     * LinkedHashMap keeps insertion order, so iterating these lists returns entries in the order
     * they were added.
     */
    private LinkedHashMap<String, Integer> mProjectExportList = new LinkedHashMap<>();
    private LinkedHashMap<String, Integer> mObjectDeleteList = new LinkedHashMap<>();
    private LinkedHashMap<String, File>    mProjectImportList = new LinkedHashMap<>();
    private File    mImportFile;
    private ArrayList<String> mImportFileName = new ArrayList<>();
    private int     mTotalNodeNumber = 0;
    private int     mCurrentNodeNumber = 0;
    private File    mFileUploading;
    /**
     * Target node of each disassociation resend; it starts at 1, not 0.
     */
    private int     mDeletingNodeId = 1;
    private int mDeletingObjectId = 0;
    private int mLogbookCurrentID = 0;

    // ---------------------------------------------------
    // Fields and methods for the purpose of disassociation
    // ---------------------------------------------------

    private View mWindowService;


    private View mWindowServiceTutorial;
    private View mWindowServiceTutorialAdd;
    private TextView mNodesAddFoundText;
    private ArrayList<AssociationDeviceInfo> mUnassignedNodes = new ArrayList<>();

    //Disassociation
    private int mTutorialActive;
    /**
     * Must start at zero for a new disassociation to get its full three resends.
     */
    private int mTimeoutRepeats = 0; //Counter for disassociation time out
    private boolean mCloudStatusDownloadErrorDetected = false;
    private boolean mCloudStatusUploadErrorDetected = false;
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

    private boolean mAgreementChecked = false;

    //data protection
    private boolean mDisagreementChecked = false;
    private boolean mTestMesseNoDissassoc = false;
    /**
     * Set elsewhere; agreementLoadingRunner keeps polling until this is true.
     */
    private boolean mFinishedLoadingAgreement = false;

    private boolean mLogbookDownloadRunning = false;

    private boolean mLogbookDownloadFailed = false;
    private boolean mFirstTimeLogbookMenu = true;
    private boolean mCentralCanChange = false;
    private boolean mAutomaticCentralToggle = false;

    ////////////////////////////////////////////////////////////////////////////////
    /////////   INPUT FILTER AND RUNNABLES   ////////////////////////////////////////
    ////////////////////////////////////////////////////////////////////////////////

    //Limits address input to base32 symbols (upper-casing where possible), at most 4 per edit;
    //the tutorial menu additionally allows 'Z'
    private InputFilter addressFilter = new InputFilter() {
        private boolean isCharAllowed(char c) {
            if (base32_string.contains(Character.toString(c))) {
                return true;
            }
            // 'Z' is not in base32_string. It is accepted only while the service tutorial menu is
            // active, and only as the single upper-case letter; a lower-case 'z' reaches this
            // through the upper-casing retry.
            return mMenuActive == MENU_SETTINGS_SERVICE_TUTORIAL && Character.toString(c).matches("Z");
        }

        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            boolean keepOriginal = true;
            StringBuilder sb = new StringBuilder(end - start);
            int count = 0;
            for (int i = start; i < end; i++) {
                // The cap counts accepted symbols within one edit, not the field's total length.
                // Pasting "abcdef" gives "ACDE": 'b' upper-cases to 'B', which is not in the set,
                // so it is dropped, and 'f' comes after the fourth accepted symbol.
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
                    // A rejected character is retried upper-cased, so lower-case input is
                    // converted rather than lost. Even if the upper-cased form is accepted, the
                    // original edit is still replaced.
                    char bigC = Character.toString(c).toUpperCase().charAt(0);
                    if (isCharAllowed(bigC)) {
                        sb.append(bigC);
                        count++;
                    }
                }
            }
            // Returning null tells the framework to keep the typed text unchanged. This happens
            // only when every character was already allowed and no more than four were offered.
            if (keepOriginal) {
                return null;
            }
            // Styled input gets a SpannableString back so spans from the source are carried over;
            // plain input gets the bare builder.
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
            // Polls every 250 ms until the agreement has loaded. If mFinishedLoadingAgreement is
            // never set, it keeps reposting itself.
            if (mFinishedLoadingAgreement) {
                mSettingsUserAgreementScroll.scrollTo(0, 0);
                // The check boxes and their texts are shown 100 ms after scrolling to the top, not
                // at the same moment.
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
            if (mController.isApplicationStillLiving()) {
                if (mBottomMenu != null && mMenuActive == MENU_SETTINGS_OPTIONS) {
                    // If the main layout's bottom has moved up more than 100 px from mLastBottom,
                    // the keyboard is taken to be open. The bottom menu is only hidden here and
                    // never shown again.
                    if (mLastBottom - mMainLayout.getBottom() > 100) {
                        mBottomMenu.setVisibility(View.GONE);
                    }
                    // Reposting happens only while the options menu is active and the bottom menu
                    // exists. Leaving that menu stops the polling until something posts the
                    // runnable again.
                    mHandler.postDelayed(KeyboardRunner, 500L);
                }
            } else {
                // With the application gone, the check is deferred to after restart instead of
                // touching views.
                mController.doAfterRestart(this);
            }
        }
    };

    //Repeats the disassociation request every second, gives up after 4 attempts
    private Runnable disassocTimeOut = new Runnable() {
        @Override
        public void run() {
            // Nothing here resets mTimeoutRepeats. A value left over from an earlier run leads to
            // fewer resends before the timeout.
            if (mController.isApplicationStillLiving()) {
                // The counter is raised before the check. Starting from 0, calls one to three
                // resend the request one second apart, and the fourth reports the timeout instead
                // of sending.
                mTimeoutRepeats++;
                if (mTimeoutRepeats >= 4) {
                    mController.disassociateNodeTimeout();
                } else {
                    // Resends to mDeletingNodeId as it is at the time of each call, so changing
                    // that field mid-sequence retargets the remaining requests.
                    mController.disassociateNode(mDeletingNodeId);
                    mHandler.postDelayed(disassocTimeOut, 1000L);
                }
            } else {
                // If the application is no longer alive, the runnable hands itself over to run
                // again after restart, and the counter is left untouched.
                mController.doAfterRestart(this);
            }
        }
    };

}
