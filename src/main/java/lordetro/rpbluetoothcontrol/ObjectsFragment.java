/*
 * Shows the objects as a RecyclerView list, with the active network's objects first and the rest
 * sorted by name, and hides entries through the availability, GPS perimeter and search filters
 * before each rebuild. Overlays for filters, help, the object editor, the agreement pages, cloud
 * loading and test status are inflated from ViewStubs. mMenuActive records which screen is up and
 * steers BackPressed, updateTitle and the loading callbacks. Saving an edited object writes
 * through mController and can then start a node configuration run, whose steps advance only when
 * the controller reports an ack or timeout for the node at mIntervalUpdateCounter. Cloud status
 * callbacks post icon changes to mHandler, and the root view is built once in onCreateView and
 * returned again on later calls.
 */
package lordetro.rpbluetoothcontrol;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestOptions;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * Fragment that lists objects and hosts their editor, filter, search and agreement windows; it
 * receives cloud, loading, test time, image, back and dismiss callbacks.
 *
 * Fragment that shows the object list with search, filter, help and editor modes. Its mode is kept
 * in mMenuActive. It receives the controller's back, image, loading, test time and cloud status
 * callbacks.
 *
 * Objects screen with lazily inflated overlay windows: object editor, cloud loading screen and
 * test status window. It also filters objects by search text. Each overlay is inflated from its
 * ViewStub the first time it is shown and is only toggled between VISIBLE and GONE after that.
 *
 * Drives per-node configuration as a chain of one-node-at-a-time steps: auto-test enables, then
 * normal intervals, then dates, then reduced intervals. Each step sends one command, and the next
 * step is entered by calling the matching next* method again.
 *
 * Fragment for viewing / editing the list of objects and their devices
 */
public class ObjectsFragment extends Fragment implements CloudStatusListener, LoadingListener, TestTimeListener, ImageListener, BackListener, DismissListener
{
	private View mRootView;
	/**
	 * Key of the boolean argument that onCreateView reads into mLoading; when it is true, init
	 * opens the cloud loading screen instead of the list.
	 */
	private static final String OBJECT_TAG = "object_fragment_state";
	private static final String TAG = "objects_fragment";

	/**
	 * These match the return codes of checkObjectName: 0 valid, 1 empty name, 2 name already used
	 * by another object.
	 */
	private static final int ERROR_NONE = 0;
	private static final int ERROR_NO_NAME = 1;
	private static final int ERROR_DUPLICATE = 2;
	private static final int MAX_RETRIES = 3;

	// Other
	// --- OBJECTS EDITOR / MENU ---
	/**
	 * This Handler is bound to the thread that creates the fragment, so every posted runnable runs
	 * on that thread.
	 *
	 * Created with the fragment, so it posts to the looper of the creating thread. Worker threads
	 * use it to reach the views.
	 */
	private Handler mHandler = new Handler(); // To get the thread to run on the UI Thread
	/**
	 * Read once from the fragment arguments in onCreateView and used only by init to choose
	 * between the loading screen and the object list.
	 */
	private boolean mLoading;
	/**
	 * The host activity, cast in onAttach; every data access, fragment swap and device command
	 * goes through it, so it must be attached before onCreateView runs.
	 */
	private ActivityController mController;
	/**
	 * The plan row whose image is being replaced; set by the plan image click in preparePlan and
	 * removed from the plan list view by setSymbol in plan edit mode.
	 */
	private View mActiveView;
	// data to save objects activity state
	private RPObject mActiveObject;
	/**
	 * The plan tagged on mActiveView; setSymbol takes it out of mObjectsEditorPlans, gives it the
	 * new graphic string and adds it again through preparePlan.
	 */
	private ObjectPlan mActivePlan;
	// Basis view
	// Symbol menu
	private LinearLayout mMainLayout, mBottomBar, mObjectsSymbolsMenu, mObjectsSymbolsBG, mObjectsSymbolsCancel, mTopHelp, mMainMenu, mObjectsHelpOverlay;
	// Objects Menu
	private TextView mObjectsTitle, mObjectsSymbolsCamera, mObjectsSymbolsFile;
	/**
	 * Shows the rows in mRdList; updateObjects rebuilds that list and then notifies the adapter.
	 */
	private RecyclerView mObjectsList;
	/**
	 * Built in onCreateView on the same mRdList instance, so clearing and refilling mRdList
	 * changes what the adapter shows once notifyDataSetChanged is called.
	 */
	private RecyclerListAdapter mRecycleAdapter;
	private ImageView mTopLogo, mTopCloudStatusImage, mBottomHelpImage;

	// Menu parts
	private EditText mObjectsSearchBar;
	private static final boolean mDebugLog = false;

	/**
	 * mMenuActive holds one of these values; BackPressed, the loading callbacks, HelpPressed, the
	 * filter button and networkFound all check it before acting.
	 */
	private static final int MENU_CLOUD_LOADING = 0;
	private static final int MENU_OBJECTS = 1;
	private static final int MENU_OBJECTS_EDITOR = 2;
	private static final int MENU_USER_AGREEMENT = 3;
	private static final int MENU_DATA_AGREEMENT = 4;
	private static final int MENU_FILTER = 5;

	/**
	 * One scroll container shared by the user and data agreement web views; setAgreement and the
	 * polling runnables reset it to the top whenever the text changes.
	 */
	private ScrollView mAgreementScroll;
	// Menu
	private View mBottomAdd, mBottomClose, mBottomFilter, mBottomRefresh, mBottomSearch, mBottomSearchExtras;
	private LinearLayout mBottomMenu;
	private FrameLayout mBottomSearchExtrasGroups, mBottomSearchExtrasNodes, mBottomSearchExtrasObjects;
	private ImageView mBottomSearchExtrasGroupsCheckmark, mBottomSearchExtrasNodesCheckmark, mBottomSearchExtrasObjectsCheckmark;
	// Cloud loading window
	private ProgressBar mCloudLoadingProgress;
	private Button mCloudLoadingRetry;
	private TextView mCloudLoadingStatus, mCloudLoadingStatusTop;
	private WebView mDataAgreementText;
	private FrameLayout mDataDisagreementCheck;
	private ImageView mDataDisagreementCheckMark;
	private TextView mDataDisagreementCheckText;
	// Object Editor
	private ImageView mEditTopCloudStatusImage;
	/**
	 * True when the editor was opened for an existing object. It switches commitEditor between
	 * editOldObject and createNewObject, skips the uniqueness test in checkObjectName and,
	 * together with the user level, decides whether plan rows can be changed.
	 */
	private boolean mEditing;
	private LinearLayout mEditorLayout;
	/**
	 * The sample row shown while help is open; HelpClose removes it and sets it to null, so each
	 * HelpPressed builds a fresh one.
	 */
	private DynamicButton mHelpObject;
	// TestStatus Window
	private Button mIntervalUpdateStatusOK;
	private TextView mIntervalUpdateStatusProgressText;
	private LinearLayout mIntervalUpdateStatusProgressWindow;
	private TextView mIntervalUpdateStatusResult;
	// 0 = Loading, 1 = List, 2 = Editor, 5 = Edit Filters
	/**
	 * Selects the title and logo in updateTitle: 1 objects, 2 editor, 3 user agreement, 4 data
	 * protection, 5 filter.
	 *
	 * 0 is the cloud loading screen, 1 the main menu, 3 the user agreement and 4 the data
	 * agreement.
	 */
	private int mMenuActive;
	//The Editor Elements
	private EditText mObjectsEditorBuildingName, mObjectsEditorCity, mObjectsEditorCountry, mObjectsEditorLatitude, mObjectsEditorLongitude, mObjectsEditorName, mObjectsEditorPostal, mObjectsEditorRegion, mObjectsEditorStreet;
	private NumberPicker mObjectsEditorLongDateDays, mObjectsEditorLongDateHours, mObjectsEditorLongDateMinutes, mObjectsEditorLongDateMonths, mObjectsEditorLongOClock;
	private NumberPicker mObjectsEditorShortDateDays, mObjectsEditorShortDateHours, mObjectsEditorShortDateMinutes, mObjectsEditorShortOClock;
	private Spinner mObjectsEditorLongInterval, mObjectsEditorShortInterval;
	private LinearLayout mObjectsEditorPlansList;
	private Button mObjectsEditorSave;
	private ImageView mObjectsEditorSymbol;
	/**
	 * The symbol image string the editor will save; an empty string means no symbol. It is filled
	 * from the object, the saved editor data or setSymbol, and copied onto the object on save.
	 */
	private String mObjectsEditorSymbolString;
	private TextView mObjectsEditorTitle;
	// Filter
	private ImageView mObjectsFiltersAllCheckMark, mObjectsFiltersAvailableCheckMark;
	private SeekBar mObjectsFiltersPerimeterBar;
	private FrameLayout mObjectsFiltersPerimeterCheck;
	private ImageView mObjectsFiltersPerimeterCheckBackground, mObjectsFiltersPerimeterCheckMark;
	private TextView mObjectsFiltersPerimeterText, mObjectsFiltersPerimeterTitle;
	private ColorStateList mObjectsFiltersPerimeterTextColors, mObjectsFiltersPerimeterTitleColors;
	/**
	 * Set just before the symbol menu opens. mPlanImage makes the camera and file entries ask for
	 * a plan image instead of a symbol; mPlanNew and mPlanEdit choose in setSymbol whether the
	 * result adds a plan, replaces a plan's image or, when both are false, sets the object symbol.
	 */
	private boolean mPlanEdit, mPlanImage, mPlanNew;
	private FrameLayout mUserAgreementCheck;
	private ImageView mUserAgreementCheckMark;
	private TextView mUserAgreementCheckText;
	private WebView mUserAgreementText;
	/**
	 * Each window stays null until the matching load method inflates its ViewStub with load or
	 * running set to true; the load methods check for null before hiding.
	 */
	private View mWindowBottomHelp, mWindowCloudLoading, mWindowEditor, mWindowFilter, mWindowTestStatus, mWindowTopHelp, mWindowUserAgreement;

	/**
	 * Display order built by updateObjects: objects in the active network in the order
	 * getAllObjects returns them, then the rest by name, compared case-insensitively.
	 */
	private ArrayList<Integer> mObjectIDs = new ArrayList<>();
	/**
	 * IDs that updateObjects hides because of the availability, perimeter or search filters; an ID
	 * in this list gets no row.
	 */
	private ArrayList<Integer> mFilteredObjectIDs = new ArrayList<>();
	/**
	 * Plans added in the editor. createNewObject gives each one an ID and copies them into the new
	 * object.
	 *
	 * The editor's working plan list. On save it replaces the object's plans with newly assigned
	 * IDs.
	 */
	private ArrayList<ObjectPlan> mObjectsEditorPlans = new ArrayList<>();
	/**
	 * Network addresses of the nodes still to send. Both the interval run and the date run reuse
	 * these lists, so each run clears them before filling them.
	 *
	 * Node IDs queued for the running update, visited in order by mIntervalUpdateCounter.
	 */
	private ArrayList<Integer> mNodesToUpdateShort = new ArrayList<>();
	private ArrayList<Integer> mNodesToUpdateLong = new ArrayList<>();
	private ArrayList<Integer> mNodesToUpdateEnables = new ArrayList<>();
	/**
	 * Row data for the adapter, rebuilt by updateObjects through prepareObject and emptied by
	 * HelpPressed while help is open.
	 */
	private ArrayList<RecyclerDriver> mRdList = new ArrayList<>();

	// Search
	private LinkedHashMap<Integer, ArrayList<String>> mSearchableTextsObjects = new LinkedHashMap<>();
	private LinkedHashMap<Integer, ArrayList<String>> mSearchableTextsGroups = new LinkedHashMap<>();
	private LinkedHashMap<Integer, ArrayList<String>> mSearchableTextsNodes = new LinkedHashMap<>();
	/**
	 * Object IDs that matched the last updateSearch run; updateObjects hides every other object
	 * while a non-empty search filter is active.
	 */
	private ArrayList<Integer> mSearchResultObjectIDs = new ArrayList<>();

	/**
	 * Set by cloudStatusDownloadError and cleared only by cloudStatusIdle; while it is set,
	 * cloudStatusDownload leaves the error icon in place.
	 */
	private boolean mCloudStatusDownloadErrorDetected = false;
	private boolean mCloudStatusUploadErrorDetected = false; // Once set, the upload icon no longer replaces the error icon
	/**
	 * True while the user agreement step is showing; finishedLoading and the agreement check
	 * handler set it to false once the data agreement step begins, which makes the same check
	 * handler finish the data step next time.
	 */
	private boolean mUserActive = true;
	/**
	 * Set by either agreement web view's onPageFinished and reset by setAgreement; the two polling
	 * runnables wait for it before showing the checkboxes.
	 */
	private boolean mFinishedLoadingAgreement = false;
	/**
	 * Tracks search bar focus so the touch listeners only clear focus when the bar actually has
	 * it.
	 */
	private boolean mSearchBarHasFocus = false;
	/**
	 * True only while the search window is open; the search bar's text watcher ignores typing
	 * while it is false.
	 */
	private boolean mUseSearchFilter = false;
	/**
	 * Which scopes updateSearch checks; each is toggled by its row in the search extras bar and
	 * keeps its value between search sessions.
	 */
	private boolean mUseSearchFilterObjects = true;
	private boolean mUseSearchFilterGroups = true;
	private boolean mUseSearchFilterNodes = true;
	private CharSequence mSearchFilter = "";
	/**
	 * True while an interval or date run is in progress. The short and long ack and timeout
	 * callbacks act only while it is set, and updateTestIntervals and updateTestDates will not
	 * start a new run while it is set.
	 */
	private boolean mIntervalUpdateStarting = false;
	/**
	 * False during the short part of a run and true during the long part; it keeps a short ack
	 * from being taken for a long one, since both parts use the same counter.
	 */
	private boolean mIntervalUpdateLong = false;
	/**
	 * True for the run that sends reduced intervals; updateTestDates returns false at once in that
	 * run, and nextIntervalUpdateLong does not start another reduced run after it.
	 */
	private boolean mIntervalUpdateReduced = false;
	/**
	 * Separates a date run from an interval run, so date acks and interval acks for the same node
	 * are told apart.
	 */
	private boolean mIntervalDateStarting = false;
	/**
	 * Error and success are set by the timeout and ack callbacks and decide the result text:
	 * success and error give result 2, success alone result 1, error alone result 3.
	 */
	private boolean mIntervalUpdateError = false;
	private boolean mIntervalUpdateSuccess = false;
	/**
	 * Whether the user agreement box or the data disagreement box has been ticked; while either is
	 * true, taps on both boxes are ignored.
	 */
	private boolean mAgreementChecked = false;
	private boolean mDisagreementChecked = false;
	private boolean mHelpOpen = false;
	/**
	 * True only during the auto-test enable step, so autoEnableAckReceived and autoEnableTimeout
	 * act only then.
	 */
	private boolean mIntervalEnable = false;
	/**
	 * One-shot short day values restored by the interval listener. Weekly values are 0..6 and
	 * monthly values are 1..31, and each flag is cleared when used.
	 *
	 * These record whether a weekly or monthly short day was restored and which day, kept apart
	 * from the picker.
	 */
	private boolean mSavedEditDataShortDaysWeekly = false;
	private boolean mSavedEditDataShortDaysMonthly = false;
	private int mSavedEditDataShortDays = 0;
	/**
	 * Counts cloud loading errors. errorLoading asks for an automatic retry while it is below 3
	 * and shows the manual retry button on the fourth error; CloudLoadingRetry resets it to 0.
	 */
	private int mCloudCounter = 0;
	/**
	 * Index into the node list of the current step; each step start resets it to 0, and each ack
	 * or timeout for the node at this index adds one and calls the step's next method.
	 */
	private int mIntervalUpdateCounter = 0;
	/**
	 * Interval in seconds sent with setTestParameters; updateTestIntervals sets it for the short
	 * part and nextIntervalUpdateShort replaces it for the long part.
	 */
	private long mIntervalUpdateTime = 0L;
	/**
	 * Set when the view is built and cleared by the first prepareEditor call, so the reflective
	 * picker step there runs only on the first editor opening.
	 */
	private boolean mFirstOpen = false;

	// Polls until the agreement text has loaded, then shows the user agreement checkbox
	Runnable agreementLoadingRunnerUser = new Runnable()
	{
		@Override
		public void run()
		{
			// The flag is set by the web view client once the page has loaded; until then the
			// check is repeated every 250 ms.
			if (mFinishedLoadingAgreement)
			{
				// The view is scrolled to the top first, and the checkbox appears 100 ms later.
				mAgreementScroll.scrollTo(0, 0);
				mHandler.postDelayed(new Runnable()
				{
					@Override
					public void run()
					{
						mUserAgreementCheck.setVisibility(View.VISIBLE);
						mUserAgreementCheckText.setVisibility(View.VISIBLE);
					}
				}, 100L);
			} else
				mHandler.postDelayed(agreementLoadingRunnerUser, 250L);
		}
	};

	// Polls until the agreement text has loaded, then shows the user and data agreement checkboxes
	Runnable agreementLoadingRunnerData = new Runnable()
	{
		@Override
		public void run()
		{
			// Same wait as the user runnable, but this step shows both the agree box and the
			// disagree box for the data agreement.
			if (mFinishedLoadingAgreement)
			{
				mAgreementScroll.scrollTo(0, 0);
				mHandler.postDelayed(new Runnable()
				{
					@Override
					public void run()
					{
						mUserAgreementCheck.setVisibility(View.VISIBLE);
						mUserAgreementCheckText.setVisibility(View.VISIBLE);
						mDataDisagreementCheck.setVisibility(View.VISIBLE);
						mDataDisagreementCheckText.setVisibility(View.VISIBLE);
					}
				}, 100L);
			} else
				mHandler.postDelayed(agreementLoadingRunnerData, 250L);
		}
	};

	/**
	 * The row tag holds the object ID. The object is chosen and its lights checked before the
	 * groups fragment is swapped in.
	 */
	View.OnClickListener mainClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			int arg = (int) v.getTag();
			mController.chooseObject(true, arg);
			mController.checkLightsObject(arg);
			mController.swapFragment(MainActivity.FragmentID.GROUPS);
		}
	};

	/**
	 * Long press also chooses the object and stores it in mActiveObject, because
	 * prepareEditor(true) reads all editor values from mActiveObject.
	 */
	View.OnLongClickListener longClickListener = new View.OnLongClickListener()
	{
		@Override
		public boolean onLongClick(View v)
		{
			int arg = (int) v.getTag();
			mController.chooseObject(true, arg);
			mActiveObject = mController.getObject(arg);

			// Users at janitor level go straight to the editor; everyone else has to confirm the
			// edit in a dialog first.
			if (mController.getUserLevelByProject(arg) == MainActivity.UserLevel.JANITOR)
				prepareEditor(true);
			else
			{
				AlertDialog.Builder mAlert = new AlertDialog.Builder(getActivity());
				mAlert.setTitle(getString(R.string.object_edit));
				mAlert.setMessage(getString(R.string.objects_edit_query, mActiveObject.getFullName()));
				mAlert.setNegativeButton(getString(R.string.Cancel), new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int whichButton)
					{
					}
				});

				mAlert.setPositiveButton(getString(R.string.objects_create_error_ok), new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int whichButton)
					{
						prepareEditor(true);
					}
				});

				mAlert.show();
			}
			// Returning true consumes the long press, so no normal click follows when the finger
			// lifts.
			return true;
		}
	};

	/**
	 * The menu button opens the editor for the tagged object at once, without the confirmation
	 * that a long press asks for.
	 */
	View.OnClickListener menuClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			int arg = (int) v.getTag();
			mController.chooseObject(true, arg);
			mActiveObject = mController.getObject(arg);
			prepareEditor(true);
		}
	};

	/**
	 * Deleting is refused for janitors, and also when the object still has devices, either among
	 * its current devices or among the IDs in ObjectRemovedNodes that the controller still knows.
	 */
	View.OnClickListener deleteClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View view)
		{
			// Stays true only when no removed node ID still maps to a known device; the first hit
			// ends the loop.
			boolean isEmpty = true;
			final int arg = (int) view.getTag();

			if (mController.getUserLevelByProject(arg) == MainActivity.UserLevel.JANITOR)
				return;

			for (int remRN : mController.getObject(arg).ObjectRemovedNodes)
			{
				if (mController.hasDevice(remRN))
				{
					isEmpty = false;
					break;
				}
			}

			// Objects with devices only get a dialog with a cancel button, so nothing is deleted.
			if (!isEmpty || !mController.getObjectDevices(arg).isEmpty())
			{
				AlertDialog.Builder mAlert = new AlertDialog.Builder(getActivity());

				mAlert.setTitle(getString(R.string.delete_object));
				mAlert.setMessage(getString(R.string.delete_object_deny));
				mAlert.setNegativeButton(getString(R.string.Cancel_Noun), new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int whichButton)
					{
					}
				});

				mAlert.show();
			} else
			{
				AlertDialog.Builder mAlert = new AlertDialog.Builder(getActivity());

				mAlert.setTitle(getString(R.string.delete_object));
				mAlert.setMessage(getString(R.string.delete_object_query));
				mAlert.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int whichButton)
					{
						// The list is rebuilt right after the controller deletes the object so the
						// row disappears.
						mController.deleteObject(arg);
						updateObjects();
					}
				});

				mAlert.setNegativeButton(getString(R.string.Cancel_Noun), new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int whichButton)
					{
					}
				});

				mAlert.show();
			}
		}
	};

	/**
	 * Hides the soft keyboard when a hardware or IME enter key event arrives and consumes it;
	 * actions delivered without a key event return false so the default action handling still
	 * runs.
	 */
	TextView.OnEditorActionListener keyboardHider = new TextView.OnEditorActionListener()
	{
		@Override
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
		{
			if (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)
			{
				InputMethodManager in = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
				in.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
				return true;
			}
			return false;
		}
	};

	/**
	 * onCreateView reads the OBJECT_TAG boolean from getArguments(), so arguments must be set on
	 * the new instance before its view is created.
	 */
	public static ObjectsFragment newInstance()
	{ return new ObjectsFragment(); }

	@Override
	public void onCreate(Bundle savedInstanceState)
	{ super.onCreate(savedInstanceState); }

	/**
	 * The view is inflated and wired only while mRootView is null; later calls return the same
	 * view, so list, editor and search state survive the fragment being shown again.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// Inflate the layout for this fragment
		if (mRootView == null)
		{
			mRootView = inflater.inflate(R.layout.fragment_objects, container, false);
			// getArguments must be non-null here; the boolean decides in init whether the loading
			// screen or the list comes first.
			mLoading = getArguments().getBoolean(OBJECT_TAG);

			mMainLayout = mRootView.findViewById(R.id.ObjectsMainLayout);
			LinearLayout mTopBar = mRootView.findViewById(R.id.ObjectsTopBar);
			mTopLogo = mTopBar.findViewById(R.id.Logo);
			mTopHelp = mTopBar.findViewById(R.id.LogoHelp);
			LinearLayout mTopBack = mTopBar.findViewById(R.id.LogoBack);
			TextView mTopBackText = mTopBar.findViewById(R.id.LogoBackText);
			if (mTopBackText != null)
				mTopBackText.setText(getString(R.string.logout));
			mTopCloudStatusImage = mTopBar.findViewById(R.id.LogoCloudStatusImage);
			mBottomBar = mRootView.findViewById(R.id.ObjectsBottomBar);
			mObjectsTitle = mRootView.findViewById(R.id.ObjectsFragmentTitle);
			mObjectsList = mRootView.findViewById(R.id.ObjectsList);
			mObjectsSymbolsMenu = mRootView.findViewById(R.id.ObjectsSymbolsMenu);
			mObjectsSymbolsCancel = mObjectsSymbolsMenu.findViewById(R.id.SymbolMenuCancel);
			mObjectsSymbolsCamera = mObjectsSymbolsMenu.findViewById(R.id.SymbolMenuCamera);
			mObjectsSymbolsFile = mObjectsSymbolsMenu.findViewById(R.id.SymbolMenuFile);
			mObjectsSymbolsBG = mRootView.findViewById(R.id.ObjectsSymbolsBG);
			mMainMenu = mRootView.findViewById(R.id.ObjectsMainMenu);
			mObjectsHelpOverlay = mRootView.findViewById(R.id.ObjectsHelpOverlay);
			mBottomHelpImage = mRootView.findViewById(R.id.BottomMenuImage);
			mObjectsSearchBar = mRootView.findViewById(R.id.ObjectsSearchBar);
			LinearLayout mMiddle = mRootView.findViewById(R.id.ObjectsMiddle);

			// The top help button leaves this fragment for the settings fragment.
			mTopHelp.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					mController.swapFragment(MainActivity.FragmentID.SETTINGS);
				}
			});

			mTopBack.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{ BackPressed(); }
			});

			mObjectsHelpOverlay.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{ HelpClose(); }
			});

			// Typing only searches while the search window is open; loadSearchWindow clears
			// mUseSearchFilter before resetting the text so that reset does not trigger a search.
			mObjectsSearchBar.addTextChangedListener(new TextWatcher()
			{
				@Override
				public void beforeTextChanged(CharSequence cs, int a, int b, int c)
				{}

				@Override
				public void onTextChanged(CharSequence s, int a, int b, int c)
				{
					if (mUseSearchFilter)
					{
						mSearchFilter = s;
						updateSearch();
					}
				}

				@Override
				public void afterTextChanged(Editable arg0)
				{}
			});
			// When the search bar loses focus the keyboard is hidden using the bar's own window
			// token.
			mObjectsSearchBar.setOnFocusChangeListener(new View.OnFocusChangeListener()
			{
				@Override
				public void onFocusChange(View v, boolean hasFocus)
				{
					mSearchBarHasFocus = hasFocus;
					if (!hasFocus)
					{
						InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
					}
				}
			});

			// Touching the top bar, middle area, bottom bar or list clears search focus, and the
			// focus listener then hides the keyboard; returning false lets the touch continue to
			// the touched view.
			mTopBar.setOnTouchListener(new View.OnTouchListener()
			{
				@Override
				public boolean onTouch(View v, MotionEvent event)
				{
					if (mSearchBarHasFocus)
						mObjectsSearchBar.clearFocus();
					return false;
				}
			});

			mMiddle.setOnTouchListener(new View.OnTouchListener()
			{
				@Override
				public boolean onTouch(View v, MotionEvent event)
				{
					if (mSearchBarHasFocus)
						mObjectsSearchBar.clearFocus();
					return false;
				}
			});

			mBottomBar.setOnTouchListener(new View.OnTouchListener()
			{
				@Override
				public boolean onTouch(View v, MotionEvent event)
				{
					if (mSearchBarHasFocus)
						mObjectsSearchBar.clearFocus();
					return false;
				}
			});

			mObjectsList.setOnTouchListener(new View.OnTouchListener()
			{
				@Override
				public boolean onTouch(View v, MotionEvent event)
				{
					if (mSearchBarHasFocus)
						mObjectsSearchBar.clearFocus();
					return false;
				}
			});

			// The adapter gets the shared mRdList and all four click listeners before it is
			// attached, so every row it binds uses this fragment's handlers.
			mRecycleAdapter = new RecyclerListAdapter(mRdList, 0, mController);
			mRecycleAdapter.mainClickListener = mainClickListener;
			mRecycleAdapter.longClickListener = longClickListener;
			mRecycleAdapter.menuClickListener = menuClickListener;
			mRecycleAdapter.deleteClickListener = deleteClickListener;
			mRecycleAdapter.placeholder = getResources().getDrawable(R.drawable.rplogo_white);

			// The list size does not depend on its contents, so the RecyclerView can skip
			// re-measuring itself when rows change.
			mObjectsList.setHasFixedSize(true);

			// use a linear layout manager
			RecyclerView.LayoutManager mRecycleLayoutManager = new LinearLayoutManager((Activity) mController);
			mObjectsList.setLayoutManager(mRecycleLayoutManager);
			// fill recycler view
			mObjectsList.setAdapter(mRecycleAdapter);

			// Set before init so the first prepareEditor call, which init may trigger through
			// saved editor data, still runs the reflective picker step.
			mFirstOpen = true;

			// init needs the views found above and mController, which onAttach has already set.
			init();
		}

		return mRootView;
	}

    /**
     * The host activity is the controller, and this fragment registers as its back, image,
     * loading, test time and cloud status listener.
     */
    @Override
    public void onAttach(Activity context) {
        super.onAttach(context);
        mController = (ActivityController) context;
        mController.setBackListener(this);
        mController.setImageListener(this);
        mController.setLoadingListener(this);
        mController.setTestTimeListener(this);
        mController.setCloudStatusListener(this);
    }

    /**
     * Registers again on every resume, so the controller's listener slots point to this fragment
     * while it is in front; isAdded skips a fragment that is no longer attached.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (isAdded()) {
            mController.setBackListener(this);
            mController.setImageListener(this);
            mController.setLoadingListener(this);
            mController.setTestTimeListener(this);
            mController.setCloudStatusListener(this);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDetach() {
        super.onDetach();

    }

    /**
     * Steps back one level based on mMenuActive and returns true in every case, so the caller
     * treats the back press as handled.
     */
    @Override
    public boolean BackPressed() {
        // On the loading screen, back cancels loading, shows the cancel message and then asks the
        // controller to wait for saving.
        if (mMenuActive == MENU_CLOUD_LOADING) {
            mController.cancelLoading();
            updateLoadingMessage(getString(R.string.cloud_loading_cancel), false);
            mController.waitSaving();
        }
        else if (mMenuActive == MENU_USER_AGREEMENT) showLogoutQuery();
        else if (mMenuActive == MENU_DATA_AGREEMENT) showLogoutQuery();
        else if(mMenuActive == MENU_OBJECTS)
        {
            if (mHelpOpen) HelpClose();
            else showLogoutQuery();
        }
        else if(mMenuActive == MENU_FILTER)
        {
            // Leaving the filter closes the search, restores the bottom bar (refresh only for
            // non-guests), returns to list mode and rebuilds the list so the new filter settings
            // take effect.
            loadSearchWindow(false);
            mMainMenu.setVisibility(View.VISIBLE);
            mBottomAdd.setVisibility(View.VISIBLE);
            mBottomMenu.setVisibility(View.VISIBLE);
            mBottomFilter.setVisibility(View.VISIBLE);
            mBottomSearch.setVisibility(View.VISIBLE);
            mBottomClose.setVisibility(View.GONE);
            if(mController.getLoginLevel()!= MainActivity.LoginLevel.GUEST) mBottomRefresh.setVisibility(View.VISIBLE);
            loadFilterWindow(false);
            mMenuActive = MENU_OBJECTS;
            updateTitle();
            updateObjects();
        }
        else if(mMenuActive == MENU_OBJECTS_EDITOR)
        {
            // Leaving the editor closes any open symbol menu, hides the keyboard through the save
            // button's window token and switches back to the list layout.
            loadSearchWindow(false);
            mObjectsSymbolsBG.setVisibility(View.GONE);
            mObjectsSymbolsMenu.setVisibility(View.GONE);
            cancelEditor(mObjectsEditorSave);
            mMainLayout.setVisibility(View.VISIBLE);
            mBottomMenu.setVisibility(View.VISIBLE);
            mEditorLayout.setVisibility(View.GONE);
            loadEditorWindow(false);
            mMenuActive = MENU_OBJECTS;
            mEditing = false;
        }
        return true;
    }

    /**
     * Asks before logging out; confirming shows the logout progress view and hands the rest to the
     * controller.
     */
    public void showLogoutQuery()
    {
        AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
        alert.setTitle(getString(R.string.logout_query_title));
        alert.setMessage(getString(R.string.logout_query_message));

        alert.setPositiveButton(getString(R.string.objects_create_error_ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                LinearLayout progress = (LinearLayout) mRootView.findViewById(R.id.LogoutProgress);
                progress.setVisibility(View.VISIBLE);
                mController.logoutWithPrompt();
            }
        });

        alert.setNegativeButton(getString(R.string.Cancel_Noun), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // Canceled.
            }
        });

        alert.show();
    }

    /**
     * agree selects the user agreement checkbox, otherwise the data disagreement checkbox;
     * INVISIBLE keeps the checkmark's space in the layout.
     */
    public void setAgreementCheck(boolean agree, boolean checked)
    {
        if (agree)
        {
            if (checked) mUserAgreementCheckMark.setVisibility(View.VISIBLE);
            else mUserAgreementCheckMark.setVisibility(View.INVISIBLE);
            mAgreementChecked = checked;
        }
        else
        {
            if (checked) mDataDisagreementCheckMark.setVisibility(View.VISIBLE);
            else mDataDisagreementCheckMark.setVisibility(View.INVISIBLE);
            mDisagreementChecked = checked;
        }
    }

    /**
     * Opens help only from the list and only once; it closes the search, shows both help overlays,
     * tints the bottom help icon and adds a sample object row.
     */
    public void HelpPressed()
    {
        if (mMenuActive == MENU_OBJECTS && !mHelpOpen)
        {
            loadSearchWindow(false);
            loadTopHelp(true);
            mObjectsHelpOverlay.setVisibility(View.VISIBLE);
            mBottomHelpImage.setColorFilter(getResources().getColor(R.color.HelpGreen), PorterDuff.Mode.SRC_IN);
            loadBottomHelp(true);
            // The rows are cleared and the list hidden; updateObjects returns early while
            // mHelpOpen is true, so the list stays empty until HelpClose.
            mRdList.clear();
            mRecycleAdapter.notifyDataSetChanged();
            mObjectsList.setVisibility(View.GONE);

            // A new sample row is built after each HelpClose, since HelpClose sets mHelpObject
            // back to null.
            if (mHelpObject == null)
            {
                mHelpObject = new DynamicButton(getActivity(), null);
                mHelpObject.setDeletableSymbolHelp();
                mHelpObject.setGraphicRound(true);
                mHelpObject.setText(getString(R.string.help_object_title));
                mHelpObject.setGraphic(true, getResources().getDrawable(R.drawable.rplogo_white));
                mHelpObject.setLeftBar(true, false);
                mHelpObject.enableSubText(true);
                mHelpObject.setSubText(getString(R.string.available));
            }

            // The sample row takes the full width and keeps a large bottom margin like a normal
            // entry.
            LinearLayout.LayoutParams layoutparams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            layoutparams.setMargins(0,0,0,(int) getResources().getDimension(R.dimen.element_margin_large));
            mMainMenu.addView(mHelpObject, layoutparams);

            mHelpOpen = true;
        }
    }

    /**
     * Only acts in list mode. mHelpOpen is cleared before updateObjects, because updateObjects
     * does nothing while help is open.
     */
    public void HelpClose()
    {
        if(mMenuActive == MENU_OBJECTS)
        {
            mHelpOpen = false;
            mBottomHelpImage.setColorFilter(null);
            loadTopHelp(false);
            loadBottomHelp(false);
            mObjectsHelpOverlay.setVisibility(View.GONE);
            mMainMenu.removeView(mHelpObject);
            mHelpObject = null;
            mObjectsList.setVisibility(View.VISIBLE);
            updateObjects();
        }
    }

    /**
     * The top help stub is inflated on the first enable only; a disable before any inflation does
     * nothing.
     */
    public void loadTopHelp(boolean enable) {

        if (mWindowTopHelp == null && enable) {
            mWindowTopHelp = ((ViewStub) mRootView.findViewById(R.id.ObjectsTopHelpStub)).inflate();
        }
        if (enable)
        {
            mWindowTopHelp.setVisibility(View.VISIBLE);
        }
        else
        {
            if (mWindowTopHelp != null) mWindowTopHelp.setVisibility(View.GONE);
        }

    }

    /**
     * Same lazy inflate and toggle as loadTopHelp, for the bottom bar help.
     */
    public void loadBottomHelp(boolean enable) {

        if (mWindowBottomHelp == null && enable) {
            mWindowBottomHelp = ((ViewStub) mRootView.findViewById(R.id.ObjectsHelpBottomBarStub)).inflate();
        }
        if (enable)
        {
            mWindowBottomHelp.setVisibility(View.VISIBLE);
        }
        else
        {
            if (mWindowBottomHelp != null) mWindowBottomHelp.setVisibility(View.GONE);
        }

    }


    /**
     * Clears the object choice, builds the bottom and symbol menus, then opens either the loading
     * screen or the list. Saved editor data reopens the editor and is cleared right away, so it is
     * restored only once.
     */
    public void init()
    {
        mController.chooseObject(false, 0);
        initBottomMenu();
        initSymbolMenu();
        if (mLoading)
        {
            loadCloudLoadingScreen(true);
            mMenuActive = MENU_CLOUD_LOADING;
            updateLoadingMessage(getString(R.string.cloud_loading_local),true);
        }
        else
        {
            mMenuActive = MENU_OBJECTS;
            loadCloudLoadingScreen(false);
            updateTitle();
            updateObjects();

            // saveEditorData stores this data when the editor's help button leaves for settings,
            // so returning here reopens the editor with the same inputs.
            if (mController.hasSavedObjectEditorData())
            {
                mMenuActive = MENU_OBJECTS_EDITOR;
                loadSavedObjectEditorData(mController.loadObjectEditorData());
                mController.clearObjectEditorData();
                updateTitle();
            }

        }
    }

    /**
     * Each bottom button is inflated from its stub only once, but the click listeners and
     * visibility are set on every call.
     */
    public void initBottomMenu()
    {
        if (mBottomAdd == null)
        {
            mBottomAdd = ((ViewStub) mRootView.findViewById(R.id.BottomAddStub)).inflate();
            mBottomAdd.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View v)
                {
                  prepareEditor(false);
                }
            });
        }
        if(mBottomFilter == null) {
            mBottomFilter = ((ViewStub) mRootView.findViewById(R.id.BottomFilterStub)).inflate();
        }

        if (mBottomSearch == null) {
            mBottomSearch = ((ViewStub) mRootView.findViewById(R.id.BottomSearchStub)).inflate();
        }

        if (mBottomClose == null) {
            mBottomClose = ((ViewStub) mRootView.findViewById(R.id.BottomCloseStub)).inflate();
        }

        if (mBottomSearchExtras == null) {
            mBottomSearchExtras = ((ViewStub) mRootView.findViewById(R.id.BottomSearchExtrasStub)).inflate();
            mBottomSearchExtrasObjects = (FrameLayout) mBottomSearchExtras.findViewById(R.id.BottomSearchExtraObjects);
            mBottomSearchExtrasGroups = (FrameLayout) mBottomSearchExtras.findViewById(R.id.BottomSearchExtraGroups);
            mBottomSearchExtrasNodes = (FrameLayout) mBottomSearchExtras.findViewById(R.id.BottomSearchExtraNodes);

            mBottomSearchExtrasObjectsCheckmark = (ImageView) mBottomSearchExtras.findViewById(R.id.BottomSearchExtraObjectsCheckmark);
            mBottomSearchExtrasGroupsCheckmark = (ImageView) mBottomSearchExtras.findViewById(R.id.BottomSearchExtraGroupsCheckmark);
            mBottomSearchExtrasNodesCheckmark = (ImageView) mBottomSearchExtras.findViewById(R.id.BottomSearchExtraNodesCheckmark);
        }

        if (mBottomRefresh == null) {
            mBottomRefresh = ((ViewStub) mRootView.findViewById(R.id.BottomScanStub)).inflate();
        }

        // The bottom help button toggles help: a tap while help is open closes it, otherwise opens
        // it.
        mBottomMenu = (LinearLayout) mRootView.findViewById(R.id.BottomMenu);
        mBottomMenu.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v)
            {
                if (mHelpOpen) HelpClose();
                else HelpPressed();
            }
        });

        mBottomSearch.setVisibility(View.VISIBLE);
        mBottomSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                loadSearchWindow(true);
            }
        });

        mBottomClose.setVisibility(View.GONE);
        mBottomClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                loadSearchWindow(false);
            }
        });

        // Each scope row flips its flag and checkmark; a new search runs only when the search
        // window is open.
        mBottomSearchExtrasObjects.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mUseSearchFilterObjects)
                {
                    mUseSearchFilterObjects = false;
                    mBottomSearchExtrasObjectsCheckmark.setVisibility(View.INVISIBLE);
                }
                else
                {
                    mUseSearchFilterObjects = true;
                    mBottomSearchExtrasObjectsCheckmark.setVisibility(View.VISIBLE);
                }

                if (mUseSearchFilter) updateSearch();
            }
        });

        mBottomSearchExtrasGroups.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mUseSearchFilterGroups)
                {
                    mUseSearchFilterGroups = false;
                    mBottomSearchExtrasGroupsCheckmark.setVisibility(View.INVISIBLE);
                }
                else
                {
                    mUseSearchFilterGroups = true;
                    mBottomSearchExtrasGroupsCheckmark.setVisibility(View.VISIBLE);
                }

                if (mUseSearchFilter) updateSearch();
            }
        });

        mBottomSearchExtrasNodes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mUseSearchFilterNodes)
                {
                    mUseSearchFilterNodes = false;
                    mBottomSearchExtrasNodesCheckmark.setVisibility(View.INVISIBLE);
                }
                else
                {
                    mUseSearchFilterNodes = true;
                    mBottomSearchExtrasNodesCheckmark.setVisibility(View.VISIBLE);
                }

                if (mUseSearchFilter) updateSearch();
            }
        });

        mBottomFilter.setVisibility(View.VISIBLE);
        // The filter window opens only from the list; it hides the bottom buttons and main menu
        // and fills its controls from the controller's filter settings.
        mBottomFilter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mMenuActive == MENU_OBJECTS) {
                    loadSearchWindow(false);
                    mBottomAdd.setVisibility(View.GONE);
                    mBottomFilter.setVisibility(View.GONE);
                    mBottomSearch.setVisibility(View.GONE);
                    mBottomClose.setVisibility(View.GONE);
                    mBottomMenu.setVisibility(View.GONE);
                    mMainMenu.setVisibility(View.GONE);

                    loadFilterWindow(true);

                    // The perimeter label is placed over the seek bar thumb, whose bounds are only
                    // known after layout; the listener removes itself first so it runs once per
                    // opening.
                    mObjectsFiltersPerimeterText.getViewTreeObserver().addOnGlobalLayoutListener(
                            new ViewTreeObserver.OnGlobalLayoutListener() {
                                @Override
                                public void onGlobalLayout() {

                                    mObjectsFiltersPerimeterText.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                                    mObjectsFiltersPerimeterBar.setProgress(mController.getFilterPerimeter());

                                    Paint mPaint = new Paint();
                                    Rect  mBounds = new Rect();
                                    int   text_width;
                                    mPaint.setTypeface(Typeface.DEFAULT);
                                    mPaint.setTextSize(getResources().getDimension(R.dimen.normal_text_size));

                                    // The label shows progress plus one, which matches the
                                    // distance updateObjects uses: progress 4 shows 5 and filters
                                    // at (4 + 1) * 1000 = 5000 metres.
                                    String perimeter_print = getString(R.string.filter_perimeter_value,mController.getFilterPerimeter()+1);
                                    mPaint.getTextBounds(perimeter_print, 0, perimeter_print.length(), mBounds);
                                    text_width = mBounds.width();

                                    mObjectsFiltersPerimeterText.setText(perimeter_print);
                                    // The label's left edge is the thumb centre minus half the
                                    // text width; a thumb centre at 300 px and a 60 px wide text
                                    // give x = 270.
                                    mObjectsFiltersPerimeterText.setX(mObjectsFiltersPerimeterBar.getThumb().getBounds().centerX() - (text_width/2));
                                }
                            });


                    // With GPS on, the colours saved at inflation are restored and the perimeter
                    // controls work; without GPS they are tinted grey, unchecked and disabled.
                    if (mController.isGPSEnabled()) {

                        mObjectsFiltersPerimeterText.setTextColor(mObjectsFiltersPerimeterTextColors);
                        mObjectsFiltersPerimeterTitle.setTextColor(mObjectsFiltersPerimeterTitleColors);
                        mObjectsFiltersPerimeterBar.getProgressDrawable().clearColorFilter();
                        mObjectsFiltersPerimeterBar.getThumb().clearColorFilter();
                        mObjectsFiltersPerimeterCheckBackground.clearColorFilter();
                        mObjectsFiltersPerimeterCheck.setClickable(true);
                        mObjectsFiltersPerimeterBar.setEnabled(true);

                        if (mController.getFilterPerimeterUse())
                            mObjectsFiltersPerimeterCheckMark.setVisibility(View.VISIBLE);
                        else mObjectsFiltersPerimeterCheckMark.setVisibility(View.INVISIBLE);

                    }
                    else {

                        mObjectsFiltersPerimeterText.setTextColor(getResources().getColor(R.color.RP_neoCI_grey));
                        mObjectsFiltersPerimeterTitle.setTextColor(getResources().getColor(R.color.RP_neoCI_grey));

                        mObjectsFiltersPerimeterBar.getProgressDrawable().setColorFilter(getResources().getColor(R.color.RP_neoCI_grey),
                                PorterDuff.Mode.SRC_IN);
                        mObjectsFiltersPerimeterBar.getThumb().setColorFilter(getResources().getColor(R.color.RP_neoCI_grey),
                                PorterDuff.Mode.SRC_IN);

                        mObjectsFiltersPerimeterCheckBackground.setColorFilter(getResources().getColor(R.color.RP_neoCI_grey),
                                PorterDuff.Mode.SRC_IN);

                        mObjectsFiltersPerimeterCheckMark.setVisibility(View.INVISIBLE);
                        mObjectsFiltersPerimeterCheck.setClickable(false);
                        mObjectsFiltersPerimeterBar.setEnabled(false);
                    }

                    // The available and all checkmarks always show opposite states.
                    if (mController.getFilterAvailableUse()) {
                        mObjectsFiltersAvailableCheckMark.setVisibility(View.VISIBLE);
                        mObjectsFiltersAllCheckMark.setVisibility(View.INVISIBLE);
                    }
                    else {
                        mObjectsFiltersAvailableCheckMark.setVisibility(View.INVISIBLE);
                        mObjectsFiltersAllCheckMark.setVisibility(View.VISIBLE);
                    }

                    mMenuActive = MENU_FILTER;
                    updateTitle();
                }
            }
        });
        // Guests get no refresh button; for other users it reloads all data through the
        // controller.
        if(mController.getLoginLevel()!=MainActivity.LoginLevel.GUEST) {
            mBottomRefresh.setVisibility(View.VISIBLE);
            mBottomRefresh.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mController.reloadAllData();
                }
            });
        }


    }

    /**
     * Tapping the dimmed background or cancel closes the symbol menu; camera and file close it
     * and, depending on mPlanImage, ask the controller for a plan image or a symbol.
     */
    public void initSymbolMenu()
    {
        mObjectsSymbolsCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mObjectsSymbolsBG.setVisibility(View.GONE);
                mObjectsSymbolsMenu.setVisibility(View.GONE);
            }
        });

        mObjectsSymbolsBG.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mObjectsSymbolsBG.setVisibility(View.GONE);
                mObjectsSymbolsMenu.setVisibility(View.GONE);
            }
        });

        mObjectsSymbolsCamera.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mObjectsSymbolsBG.setVisibility(View.GONE);
                mObjectsSymbolsMenu.setVisibility(View.GONE);
                if (mPlanImage)
                    mController.createPlan();
                else  mController.createSymbol();
            }
        });

        mObjectsSymbolsFile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mObjectsSymbolsBG.setVisibility(View.GONE);
                mObjectsSymbolsMenu.setVisibility(View.GONE);
                if (mPlanImage)
                    mController.selectPlan();
                else mController.selectSymbol();
            }
        });
    }

    /**
     * Resets all search state on every call, whether opening or closing. When opening it builds
     * the lower-cased search index from the current objects, groups and nodes; later data changes
     * are not searched until the window is opened again.
     */
    public void loadSearchWindow(boolean load) {
        // The flag is cleared before setText("") below, so the text watcher does not run a search
        // while the text is reset.
        mUseSearchFilter = false;
        mSearchFilter = "";
        mSearchResultObjectIDs.clear();
        mSearchableTextsObjects.clear();
        mSearchableTextsGroups.clear();
        mSearchableTextsNodes.clear();

        mObjectsSearchBar.setText("");

        if(load) {
            mObjectsSearchBar.setVisibility(View.VISIBLE);
            mBottomMenu.setVisibility(View.GONE);
            mBottomAdd.setVisibility(View.GONE);
            mBottomFilter.setVisibility(View.GONE);
            mBottomSearch.setVisibility(View.GONE);
            mBottomClose.setVisibility(View.VISIBLE);
            mBottomSearchExtras.setVisibility(View.VISIBLE);

            if(mUseSearchFilterObjects) mBottomSearchExtrasObjectsCheckmark.setVisibility(View.VISIBLE);
            else mBottomSearchExtrasObjectsCheckmark.setVisibility(View.INVISIBLE);

            if(mUseSearchFilterGroups) mBottomSearchExtrasGroupsCheckmark.setVisibility(View.VISIBLE);
            else mBottomSearchExtrasGroupsCheckmark.setVisibility(View.INVISIBLE);

            if(mUseSearchFilterNodes) mBottomSearchExtrasNodesCheckmark.setVisibility(View.VISIBLE);
            else mBottomSearchExtrasNodesCheckmark.setVisibility(View.INVISIBLE);

            // Works on a new list holding the controller's objects.
            ArrayList<RPObject> objects = new ArrayList<>(mController.getAllObjects());

            for(RPObject object : objects) {
                ArrayList<String> searchableTextsObjects = new ArrayList<>();
                // Lower-cased here and in updateSearch, so matching ignores case: the filter
                // "Hall" matches an object named "Town Hall".
                searchableTextsObjects.add(object.ObjectName.toLowerCase());
                searchableTextsObjects.add(object.ObjectProjectName.toLowerCase());

                ArrayList<String> searchableTextsGroups = new ArrayList<>();
                for(NodeGroup group : mController.getGroups(object.ObjectGroups)) searchableTextsGroups.add(group.GroupName.toLowerCase());

                ArrayList<String> searchableTextsNodes = new ArrayList<>();
                // Each node of the object adds three texts: custom name, address and type name.
                for(Node node : mController.getObjectDevices(object.ObjectID)) {
                    searchableTextsNodes.add(node.NodeCustomName.toLowerCase());
                    searchableTextsNodes.add(node.NodeAddress.toLowerCase());
                    searchableTextsNodes.add(node.getTypeName().toLowerCase());
                }

                mSearchableTextsObjects.put(object.ObjectID, searchableTextsObjects);
                mSearchableTextsGroups.put(object.ObjectID, searchableTextsGroups);
                mSearchableTextsNodes.put(object.ObjectID, searchableTextsNodes);
            }
        } else {
            mObjectsSearchBar.setVisibility(View.GONE);
            mBottomSearchExtras.setVisibility(View.GONE);
            mBottomClose.setVisibility(View.GONE);
            mBottomAdd.setVisibility(View.VISIBLE);
            mBottomFilter.setVisibility(View.VISIBLE);
            mBottomMenu.setVisibility(View.VISIBLE);
            mBottomSearch.setVisibility(View.VISIBLE);

            // Tries both the focused view's token and the content root's token to hide the
            // keyboard; with no focused view a new unattached View is used, and any exception is
            // only printed.
            try {
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
                View v = getActivity().getCurrentFocus();

                if(v == null) v = new View(getActivity());

                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                imm.hideSoftInputFromWindow(getActivity().findViewById(android.R.id.content).getRootView().getWindowToken(), 0);
            } catch(Exception e) {
                e.printStackTrace();
            }
        }

        // Set last, after the reset above, so the watcher searches from now on only when the
        // window was opened.
        mUseSearchFilter = load;
        updateObjects();
    }

    /**
     * The filter controls write straight into the controller's settings; the list is rebuilt with
     * them when BackPressed leaves the filter.
     */
    public void loadFilterWindow(boolean load) {
        if(mWindowFilter == null && load) {
            ViewStub stub = (ViewStub) mRootView.findViewById(R.id.ObjectsFilterStub);
            mWindowFilter = stub.inflate();

            mObjectsFiltersPerimeterCheck = (FrameLayout) mWindowFilter.findViewById(R.id.ObjectsFilterPerimeterCheck);
            FrameLayout objectsFiltersAvailableCheck = (FrameLayout) mWindowFilter.findViewById(R.id.ObjectsFilterAvailableCheck);
            FrameLayout objectsFiltersAllCheck = (FrameLayout) mWindowFilter.findViewById(R.id.ObjectsFilterAllCheck);

            mObjectsFiltersPerimeterText = (TextView) mWindowFilter.findViewById(R.id.ObjectsFilterPerimeterText);
            mObjectsFiltersPerimeterTitle = (TextView) mWindowFilter.findViewById(R.id.ObjectsFilterPerimeterTitle);
            // The original colours are kept so the GPS-enabled branch of the filter button can
            // restore them after a grey tint.
            mObjectsFiltersPerimeterTextColors = mObjectsFiltersPerimeterText.getTextColors();
            mObjectsFiltersPerimeterTitleColors = mObjectsFiltersPerimeterTitle.getTextColors();

            mObjectsFiltersPerimeterBar = (SeekBar) mWindowFilter.findViewById(R.id.ObjectsFilterPerimeterBar);

            mObjectsFiltersPerimeterCheckBackground = (ImageView) mWindowFilter.findViewById(R.id.ObjectsFilterPerimeterCheckBackground);
            mObjectsFiltersPerimeterCheckMark = (ImageView) mWindowFilter.findViewById(R.id.ObjectsFilterPerimeterCheckMark);
            mObjectsFiltersAvailableCheckMark = (ImageView) mWindowFilter.findViewById(R.id.ObjectsFilterAvailableCheckMark);
            mObjectsFiltersAllCheckMark = (ImageView) mWindowFilter.findViewById(R.id.ObjectsFilterAllCheckMark);

            // Flips the perimeter filter in the controller and shows or hides its checkmark.
            mObjectsFiltersPerimeterCheck.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(mController.getFilterPerimeterUse()) {
                        mController.setFilterPerimeterUse(false);
                        mObjectsFiltersPerimeterCheckMark.setVisibility(View.INVISIBLE);
                    } else {
                        mController.setFilterPerimeterUse(true);
                        mObjectsFiltersPerimeterCheckMark.setVisibility(View.VISIBLE);
                    }
                }
            });

            // The available row and the all row flip the same controller flag, so every tap on
            // either row swaps which of the two checkmarks is visible.
            objectsFiltersAvailableCheck.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(mController.getFilterAvailableUse()) {
                        mController.setFilterAvailableUse(false);
                        mObjectsFiltersAvailableCheckMark.setVisibility(View.INVISIBLE);
                        mObjectsFiltersAllCheckMark.setVisibility(View.VISIBLE);
                    } else {
                        mController.setFilterAvailableUse(true);
                        mObjectsFiltersAvailableCheckMark.setVisibility(View.VISIBLE);
                        mObjectsFiltersAllCheckMark.setVisibility(View.INVISIBLE);
                    }
                }
            });

            objectsFiltersAllCheck.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(mController.getFilterAvailableUse()) {
                        mController.setFilterAvailableUse(false);
                        mObjectsFiltersAllCheckMark.setVisibility(View.VISIBLE);
                        mObjectsFiltersAvailableCheckMark.setVisibility(View.INVISIBLE);
                    } else {
                        mController.setFilterAvailableUse(true);
                        mObjectsFiltersAllCheckMark.setVisibility(View.INVISIBLE);
                        mObjectsFiltersAvailableCheckMark.setVisibility(View.VISIBLE);
                    }
                }
            });

            // Each progress change moves the label over the thumb and stores the value at once;
            // stored progress p means a radius of (p + 1) * 1000 metres in updateObjects.
            mObjectsFiltersPerimeterBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    Paint paint = new Paint();
                    Rect bounds = new Rect();

                    paint.setTypeface(Typeface.DEFAULT);
                    paint.setTextSize(getResources().getDimension(R.dimen.normal_text_size));

                    String text = getString(R.string.filter_perimeter_value, progress + 1);

                    paint.getTextBounds(text, 0, text.length(), bounds);

                    int width = bounds.width();

                    mObjectsFiltersPerimeterText.setText(text);
                    mObjectsFiltersPerimeterText.setX(seekBar.getThumb().getBounds().centerX() - (width / 2));

                    mController.setFilterPerimeter(progress);
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {

                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {

                }
            });
        }

        if(load) mWindowFilter.setVisibility(View.VISIBLE);
        else if(mWindowFilter != null) mWindowFilter.setVisibility(View.GONE);
    }

    /**
     * Inflates the agreement window once and wires both checkboxes and both web views; later calls
     * only show or hide it.
     */
    public void loadUserAgreementWindow(boolean load) {
        if(mWindowUserAgreement == null && load) {
            ViewStub stub = (ViewStub) mRootView.findViewById(R.id.ObjectsUserAgreementStub);
            mWindowUserAgreement = stub.inflate();

            mAgreementScroll = (ScrollView) mWindowUserAgreement.findViewById(R.id.scrollView3);
            mUserAgreementText = (WebView) mWindowUserAgreement.findViewById(R.id.ObjectsUserAgreementText);
            mDataAgreementText = (WebView) mWindowUserAgreement.findViewById(R.id.ObjectsDataAgreementText);

            mDataDisagreementCheckText = (TextView) mWindowUserAgreement.findViewById(R.id.ObjectsDataDisagreementCheckText);
            mDataDisagreementCheck = (FrameLayout) mWindowUserAgreement.findViewById(R.id.ObjectsDataDisagreementCheck);
            mDataDisagreementCheckMark = (ImageView) mWindowUserAgreement.findViewById(R.id.ObjectsDataDisagreementCheckMark);

            mUserAgreementCheckText = (TextView) mWindowUserAgreement.findViewById(R.id.ObjectsUserAgreementCheckText);
            mUserAgreementCheck = (FrameLayout) mWindowUserAgreement.findViewById(R.id.ObjectsUserAgreementCheck);
            mUserAgreementCheckMark = (ImageView) mWindowUserAgreement.findViewById(R.id.ObjectsUserAgreementCheckMark);

            // Ignored while either box is already ticked. The tick shows for one second, then the
            // user step moves to the data step, or the data step records consent and returns to
            // the list.
            mUserAgreementCheck.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if(!mAgreementChecked && !mDisagreementChecked) {
                        setAgreementCheck(true, true);

                        mHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if(mUserActive) {
                                    mController.userAgreed();

                                    // After the user agreement, the data step is set up with
                                    // unticked boxes and the data text, and mUserActive is cleared
                                    // so the next tick ends the data step.
                                    mMenuActive = MENU_DATA_AGREEMENT;
                                    mUserActive = false;

                                    setAgreement(false);
                                    setAgreementCheck(true, false);
                                } else {
                                    // Data consent given: the list, top help and bottom bar come
                                    // back, the agreement window is hidden and data is saved.
                                    mController.dataAgreed();

                                    mMenuActive = MENU_OBJECTS;
                                    updateTitle();

                                    mBottomMenu.setVisibility(View.VISIBLE);
                                    mMainMenu.setVisibility(View.VISIBLE);
                                    mTopHelp.setVisibility(View.VISIBLE);
                                    mBottomBar.setVisibility(View.VISIBLE);

                                    loadUserAgreementWindow(false);

                                    mController.saveData(true);
                                }
                            }
                        }, 1000);
                    }
                }
            });

            // Disagreeing to data use also ends the agreement flow after one second and returns to
            // the list, but reports dataDisagreed to the controller.
            mDataDisagreementCheck.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if(!mDisagreementChecked && !mAgreementChecked) {
                        setAgreementCheck(false, true);

                        mHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                mController.dataDisagreed();

                                mMenuActive = MENU_OBJECTS;
                                updateTitle();

                                mBottomMenu.setVisibility(View.VISIBLE);
                                mMainMenu.setVisibility(View.VISIBLE);
                                mTopHelp.setVisibility(View.VISIBLE);
                                mBottomBar.setVisibility(View.VISIBLE);

                                loadUserAgreementWindow(false);

                                mController.saveData(true);
                            }
                        }, 1000);
                    }
                }
            });

            // Both web view clients only set the flag that the polling runnables wait for.
            mUserAgreementText.setWebViewClient(new WebViewClient(){
                @Override
                public void onPageFinished(WebView view, String url){
                    mFinishedLoadingAgreement = true;
                }
            });

            mDataAgreementText.setWebViewClient(new WebViewClient(){
                @Override
                public void onPageFinished(WebView view, String url){
                    mFinishedLoadingAgreement = true;
                }
            });
        }

        if(load) mWindowUserAgreement.setVisibility(View.VISIBLE);
        else if(mWindowUserAgreement != null) mWindowUserAgreement.setVisibility(View.GONE);
    }

    /**
     * Inflates the editor on first use and finds all its fields. The read-only branch below runs
     * only during that inflation, so it depends on mEditing and mActiveObject at the first
     * opening.
     */
    public void loadEditorWindow(boolean running) {
        View.OnClickListener editorHelp, editorBack;

        if (mWindowEditor == null && running) {
            mWindowEditor = ((ViewStub) mRootView.findViewById(R.id.ObjectsEditorStub)).inflate();

            mEditorLayout = mWindowEditor.findViewById(R.id.ObjectsEditorLayout);

            LinearLayout mEditTopBar = mWindowEditor.findViewById(R.id.ObjectsEditorTopBar);
            LinearLayout mEditTopHelp = mEditTopBar.findViewById(R.id.LogoHelp);
            LinearLayout mEditTopBack = mEditTopBar.findViewById(R.id.LogoBack);
            mEditTopCloudStatusImage = mEditTopBar.findViewById(R.id.LogoCloudStatusImage);

            mObjectsEditorTitle = mWindowEditor.findViewById(R.id.ObjectsEditorTitle);
            mObjectsEditorName = mWindowEditor.findViewById(R.id.ObjectsEditorName);
            mObjectsEditorBuildingName = mWindowEditor.findViewById(R.id.ObjectsEditorBuildingName);
            mObjectsEditorLatitude = mWindowEditor.findViewById(R.id.ObjectsEditorLatitude);
            mObjectsEditorLongitude = mWindowEditor.findViewById(R.id.ObjectsEditorLongitude);
            mObjectsEditorStreet = mWindowEditor.findViewById(R.id.ObjectsEditorStreet);
            mObjectsEditorPostal = mWindowEditor.findViewById(R.id.ObjectsEditorPostal);
            mObjectsEditorCity = mWindowEditor.findViewById(R.id.ObjectsEditorCity);
            mObjectsEditorCountry = mWindowEditor.findViewById(R.id.ObjectsEditorCountry);
            mObjectsEditorRegion = mWindowEditor.findViewById(R.id.ObjectsEditorRegion);
            mObjectsEditorSymbol = mWindowEditor.findViewById(R.id.ObjectsEditorSymbol);
            Button mObjectsEditorLocation = mWindowEditor.findViewById(R.id.ObjectsEditorLocation);
            mObjectsEditorSave = mWindowEditor.findViewById(R.id.ObjectsEditorSave);
            mObjectsEditorPlansList = mWindowEditor.findViewById(R.id.ObjectsEditorPlanList);
            Button mObjectsEditorPlansAdd = mWindowEditor.findViewById(R.id.ObjectsEditorPlanAdd);

            mObjectsEditorShortInterval = mWindowEditor.findViewById(R.id.ObjectsEditorShortInterval);
            mObjectsEditorShortDateDays = mWindowEditor.findViewById(R.id.ObjectsEditorShortDateDay);
            mObjectsEditorShortDateHours = mWindowEditor.findViewById(R.id.ObjectsEditorShortDateHour);
            mObjectsEditorShortDateMinutes = mWindowEditor.findViewById(R.id.ObjectsEditorShortDateMinute);

            mObjectsEditorLongInterval = mWindowEditor.findViewById(R.id.ObjectsEditorLongInterval);
            mObjectsEditorLongDateMonths = mWindowEditor.findViewById(R.id.ObjectsEditorLongDateMonth);
            mObjectsEditorLongDateDays = mWindowEditor.findViewById(R.id.ObjectsEditorLongDateDay);
            mObjectsEditorLongDateHours = mWindowEditor.findViewById(R.id.ObjectsEditorLongDateHour);
            mObjectsEditorLongDateMinutes = mWindowEditor.findViewById(R.id.ObjectsEditorLongDateMinute);

            mObjectsEditorShortOClock = mWindowEditor.findViewById(R.id.ObjectsEditorShortDateOClock);
            mObjectsEditorLongOClock = mWindowEditor.findViewById(R.id.ObjectsEditorLongDateOClock);

            // Each date picker is left out of the state saving its parent dispatches, while its
            // own saving stays on; the editor sets these values itself from the object or the
            // saved data.
            mObjectsEditorShortDateDays.setSaveFromParentEnabled(false);
            mObjectsEditorShortDateDays.setSaveEnabled(true);
            mObjectsEditorShortDateHours.setSaveFromParentEnabled(false);
            mObjectsEditorShortDateHours.setSaveEnabled(true);
            mObjectsEditorShortDateMinutes.setSaveFromParentEnabled(false);
            mObjectsEditorShortDateMinutes.setSaveEnabled(true);

            mObjectsEditorLongDateMonths.setSaveFromParentEnabled(false);
            mObjectsEditorLongDateMonths.setSaveEnabled(true);
            mObjectsEditorLongDateDays.setSaveFromParentEnabled(false);
            mObjectsEditorLongDateDays.setSaveEnabled(true);
            mObjectsEditorLongDateHours.setSaveFromParentEnabled(false);
            mObjectsEditorLongDateHours.setSaveEnabled(true);
            mObjectsEditorLongDateMinutes.setSaveFromParentEnabled(false);
            mObjectsEditorLongDateMinutes.setSaveEnabled(true);

            // The editor's help button saves the editor inputs before leaving for settings, so
            // init can restore them on return.
            editorHelp = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    saveEditorData();
                    mController.swapFragment(MainActivity.FragmentID.SETTINGS);
                }
            };
            mEditTopHelp.setOnClickListener(editorHelp);

            editorBack = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    BackPressed();
                }
            };
            mEditTopBack.setOnClickListener(editorBack);

            // Janitors may only view an existing object, not change it
            if (mEditing && mActiveObject != null && mController.getUserLevelByProject(mActiveObject.ObjectID) == MainActivity.UserLevel.JANITOR) {
                // Janitor view: buttons and pickers are disabled and text fields get TYPE_NULL so
                // no keyboard opens; the listeners in the other branch are never set.
                mObjectsEditorLocation.setEnabled(false);
                mObjectsEditorSave.setEnabled(false);
                mObjectsEditorPlansAdd.setEnabled(false);
                mObjectsEditorName.setInputType(InputType.TYPE_NULL);
                mObjectsEditorBuildingName.setInputType(InputType.TYPE_NULL);
                mObjectsEditorLatitude.setInputType(InputType.TYPE_NULL);
                mObjectsEditorLongitude.setInputType(InputType.TYPE_NULL);
                mObjectsEditorStreet.setInputType(InputType.TYPE_NULL);
                mObjectsEditorPostal.setInputType(InputType.TYPE_NULL);
                mObjectsEditorCity.setInputType(InputType.TYPE_NULL);
                mObjectsEditorCountry.setInputType(InputType.TYPE_NULL);
                mObjectsEditorRegion.setInputType(InputType.TYPE_NULL);

                mObjectsEditorShortInterval.setEnabled(false);
                mObjectsEditorLongInterval.setEnabled(false);
                mObjectsEditorShortDateDays.setEnabled(false);
                mObjectsEditorShortDateHours.setEnabled(false);
                mObjectsEditorShortDateMinutes.setEnabled(false);
                mObjectsEditorLongDateMonths.setEnabled(false);
                mObjectsEditorLongDateDays.setEnabled(false);
                mObjectsEditorLongDateHours.setEnabled(false);
                mObjectsEditorLongDateMinutes.setEnabled(false);
                mObjectsEditorShortOClock.setEnabled(false);
                mObjectsEditorLongOClock.setEnabled(false);
            } else {
                // The location button reads GPS and reverse-geocodes the address into the fields.
                mObjectsEditorLocation.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        getLocation();
                    }
                });

                mObjectsEditorSave.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        commitEditor();
                    }
                });

                // A symbol tap clears all three plan flags, so the result in setSymbol becomes the
                // object symbol.
                mObjectsEditorSymbol.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mPlanNew = false;
                        mPlanEdit = false;
                        mPlanImage = false;

                        mObjectsSymbolsBG.setVisibility(View.VISIBLE);
                        mObjectsSymbolsMenu.setVisibility(View.VISIBLE);
                    }
                });

                // Adding a plan sets mPlanNew and mPlanImage, so the chosen image becomes a new
                // plan row in setSymbol.
                mObjectsEditorPlansAdd.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mPlanNew = true;
                        mPlanEdit = false;
                        mPlanImage = true;

                        mObjectsSymbolsBG.setVisibility(View.VISIBLE);
                        mObjectsSymbolsMenu.setVisibility(View.VISIBLE);
                    }
                });

                // Enter closes the keyboard on each text field except the building name.
                mObjectsEditorName.setOnEditorActionListener(keyboardHider);
                mObjectsEditorLatitude.setOnEditorActionListener(keyboardHider);
                mObjectsEditorLongitude.setOnEditorActionListener(keyboardHider);
                mObjectsEditorStreet.setOnEditorActionListener(keyboardHider);
                mObjectsEditorPostal.setOnEditorActionListener(keyboardHider);
                mObjectsEditorCity.setOnEditorActionListener(keyboardHider);
                mObjectsEditorCountry.setOnEditorActionListener(keyboardHider);
                mObjectsEditorRegion.setOnEditorActionListener(keyboardHider);
            }
        }

        if (running) {
            mWindowEditor.setVisibility(View.VISIBLE);
        } else if (mWindowEditor != null) {
            mWindowEditor.setVisibility(View.GONE);
        }
    }

    /**
     * Inflates the loading screen once; its cancel button acts as a back press and its retry
     * button restarts cloud loading.
     */
    public void loadCloudLoadingScreen(boolean running) {
        final ProgressBar progressBar1;

        if (mWindowCloudLoading == null && running) {
            mWindowCloudLoading = ((ViewStub) mRootView.findViewById(R.id.ObjectsCloudLoadingStub)).inflate();

            LinearLayout loadingScreen = mWindowCloudLoading.findViewById(R.id.CloudLoadingScreen);
            Button mCloudLoadingCancel = mWindowCloudLoading.findViewById(R.id.CloudLoadingCancel);
            mCloudLoadingProgress = mWindowCloudLoading.findViewById(R.id.CloudLoadingProgress);
            mCloudLoadingStatus = mWindowCloudLoading.findViewById(R.id.CloudLoadingStatus);
            mCloudLoadingStatusTop = mWindowCloudLoading.findViewById(R.id.CloudLoadingStatusTop);
            mCloudLoadingRetry = mWindowCloudLoading.findViewById(R.id.CloudLoadingRetry);

            mCloudLoadingCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    BackPressed();
                }
            });

            mCloudLoadingRetry.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    CloudLoadingRetry();
                }
            });

            progressBar1 = (ProgressBar) mCloudLoadingProgress;
            progressBar1.getIndeterminateDrawable().setColorFilter(getResources().getColor(R.color.RP_neoCI_blue_dark), PorterDuff.Mode.SRC_IN);
        }

        if (running) {
            mWindowCloudLoading.setVisibility(View.VISIBLE);
        } else if (mWindowCloudLoading != null) {
            mWindowCloudLoading.setVisibility(View.GONE);
        }
    }

    /**
     * Inflates the test status window once; its OK button hides the window and leaves the editor
     * through TestStatusCommit.
     */
    public void loadTestStatusWindow(boolean running) {
        if (mWindowTestStatus == null && running) {
            mWindowTestStatus = ((ViewStub) mRootView.findViewById(R.id.ObjectsTestStatusStub)).inflate();

            mIntervalUpdateStatusProgressWindow = mWindowTestStatus.findViewById(R.id.TestStatusProgressWindow);
            mIntervalUpdateStatusResult = mWindowTestStatus.findViewById(R.id.TestStatusResult);
            mIntervalUpdateStatusProgressText = mWindowTestStatus.findViewById(R.id.TestStatusProgressText);
            mIntervalUpdateStatusOK = mWindowTestStatus.findViewById(R.id.TestStatusOK);

            ProgressBar progressBar1 = mWindowTestStatus.findViewById(R.id.TestStatusProgressBar);
            progressBar1.getIndeterminateDrawable().setColorFilter(getResources().getColor(R.color.RP_neoCI_white), PorterDuff.Mode.SRC_IN);

            mIntervalUpdateStatusOK.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    TestStatusCommit();
                }
            });
        }

        if (running) {
            mWindowTestStatus.setVisibility(View.VISIBLE);
        } else if (mWindowTestStatus != null) {
            mWindowTestStatus.setVisibility(View.GONE);
        }
    }

    /**
     * Sets the title for the current mode; the editor has its own title view, the agreement modes
     * keep the current logo and the loading mode changes nothing.
     */
    public void updateTitle() {
        switch (mMenuActive) {
            case MENU_OBJECTS:
                mObjectsTitle.setText(getString(R.string.Objects));
                GlideApp.with(getActivity()).load(R.drawable.rplogo_dark).circleCrop().into(mTopLogo);
                break;
            case MENU_OBJECTS_EDITOR:
                // Editing by a janitor, editing by others and creating a new object each get their
                // own editor title.
                if (mEditing) {
                    if (mActiveObject != null && mController.getUserLevelByProject(mActiveObject.ObjectID) == MainActivity.UserLevel.JANITOR) {
                        mObjectsEditorTitle.setText(getString(R.string.object_editor_janitor_title));
                    } else {
                        mObjectsEditorTitle.setText(getString(R.string.object_edit));
                    }
                } else {
                    mObjectsEditorTitle.setText(getString(R.string.object_creation));
                }
                break;
            case MENU_USER_AGREEMENT:
                mObjectsTitle.setText(getString(R.string.User_Agreement));
                break;
            case MENU_DATA_AGREEMENT:
                mObjectsTitle.setText(getString(R.string.data_protection_title));
                break;
            case MENU_FILTER:
                mObjectsTitle.setText(getString(R.string.filter));
                GlideApp.with(getActivity()).load(R.drawable.logo_filter_top).circleCrop().into(mTopLogo);
                break;
            default:
                break;
        }
    }

    /**
     * Matches the lower-cased filter as a substring against the object, group and node texts in
     * that order, skipping objects already matched; results replace mSearchResultObjectIDs only
     * when they changed.
     */
    public void updateSearch() {
        ArrayList<Integer> newResults = new ArrayList<>();
        ArrayList<String> searchableTexts;
        boolean resultsChanged = false;
        String searchString = mSearchFilter.toString().toLowerCase();

        if (mUseSearchFilter && mSearchFilter != null || mSearchFilter.length() > 0) {
            // An object matches a scope when any one of its texts contains the filter; the first
            // hit ends that object's text loop.
            if(mUseSearchFilterObjects) {
                for(Integer objectId : mSearchableTextsObjects.keySet()) {
                    searchableTexts = mSearchableTextsObjects.get(objectId);
                    for(String text : searchableTexts) {
                        if(text.contains(searchString)) {
                            newResults.add(objectId);
                            if(!mSearchResultObjectIDs.contains(objectId)) {
                                resultsChanged = true;
                            }
                            break;
                        }
                    }
                }
            }

            if(mUseSearchFilterGroups) {
                for(Integer objectId : mSearchableTextsGroups.keySet()) {
                    if(!newResults.contains(objectId)) {
                        searchableTexts = mSearchableTextsGroups.get(objectId);
                        for(String text : searchableTexts) {
                            if(text.contains(searchString)) {
                                newResults.add(objectId);
                                if(!mSearchResultObjectIDs.contains(objectId)) {
                                    resultsChanged = true;
                                }
                                break;
                            }
                        }
                    }
                }
            }

            if(mUseSearchFilterNodes) {
                for(Integer objectId : mSearchableTextsNodes.keySet()) {
                    if(!newResults.contains(objectId)) {
                        searchableTexts = mSearchableTextsNodes.get(objectId);
                        for(String text : searchableTexts) {
                            if(text.contains(searchString)) {
                                newResults.add(objectId);
                                if(!mSearchResultObjectIDs.contains(objectId)) {
                                    resultsChanged = true;
                                }
                                break;
                            }
                        }
                    }
                }
            }
        }

        // A new ID or a different count means the result set changed. For example old results {1,
        // 2} and new results {1} differ in size, so the list is rebuilt.
        if (resultsChanged || (mSearchResultObjectIDs.size() != newResults.size())) {
            mSearchResultObjectIDs.clear();
            mSearchResultObjectIDs.addAll(newResults);
            updateObjects();
        }
    }

    // Updates the Object selection list
    public void updateObjects() {
        // The help sample takes the list's place, so the list is not rebuilt while help is open.
        if(mHelpOpen) {
            return;
        }

        // All three lists are rebuilt from scratch on every call.
        mFilteredObjectIDs.clear();
        mRdList.clear();
        mObjectIDs.clear();

        // loop through updated objects, collect the available IDs and apply the filters
        ArrayList<RPObject> objects = new ArrayList<>(mController.getAllObjects());
        for(RPObject object : objects) {
            // Objects in the active network are placed first; others are hidden when the
            // available-only filter is on.
            if(mController.getActiveNetworkIDs().contains(object.ObjectID)) {
                mObjectIDs.add(object.ObjectID);
            }
            else if(mController.getFilterAvailableUse()) {
                mFilteredObjectIDs.add(object.ObjectID);
            }

            // The perimeter test runs only with the filter on, GPS enabled and the object not
            // already hidden; an object at latitude 0 and longitude 0 counts as having no position
            // and is never hidden by distance.
            if(mController.getFilterPerimeterUse() && mController.isGPSEnabled() && !mFilteredObjectIDs.contains(object.ObjectID)
                    && (object.ObjectLatitude != 0 || object.ObjectLongitude != 0)) {
                double latitude = mController.getLatitude();
                double longitude = mController.getLongitude();

                // A device position of 0, 0 counts as no fix, so no object is hidden by distance
                // then.
                if(latitude != 0 || longitude != 0) {
                    int filterDistance = mController.getFilterPerimeter();
                    // Stored progress p becomes (p + 1) km in metres: progress 2 gives 3000.
                    filterDistance = (filterDistance + 1) * 1000;

                    Location loc1 = new Location("");
                    loc1.setLatitude(latitude);
                    loc1.setLongitude(longitude);
                    Location loc2 = new Location("");
                    loc2.setLatitude(object.ObjectLatitude);
                    loc2.setLongitude(object.ObjectLongitude);
                    // Location.distanceTo returns metres, the same unit as filterDistance.
                    float distance = loc1.distanceTo(loc2);

                    if(distance > filterDistance) {
                        mFilteredObjectIDs.add(object.ObjectID);
                    }
                }
            }

            // With a non-empty search, objects outside the search results are hidden too.
            if(mUseSearchFilter && mSearchFilter!=null && mSearchFilter.length()>0) {
                if(!mFilteredObjectIDs.contains(object.ObjectID) && !mSearchResultObjectIDs.contains(object.ObjectID)) {
                    mFilteredObjectIDs.add(object.ObjectID);
                }
            }
        }

        // Append the objects not in the active network, sorted by name
        while(mObjectIDs.size() < objects.size()) {
            // Each pass picks the not yet placed object whose full name sorts first ignoring case
            // and appends it, until every object is placed; names "b", "A", "c" end up as A, b, c.
            int smallestID = 0;
            String smallestName = "";

            for(RPObject object : objects) {
                if(!mObjectIDs.contains(object.ObjectID)) {
                    if(smallestName.isEmpty() || object.getFullName().compareToIgnoreCase(smallestName)<0) {
                        smallestID = object.ObjectID;
                        smallestName = object.getFullName();
                    }
                }
            }
            mObjectIDs.add(smallestID);
        }

        // Rows are built in display order, leaving out hidden objects.
        for(Integer objectID : mObjectIDs) {
            if(!mFilteredObjectIDs.contains(objectID)) {
                prepareObject(objectID);
            }
        }

        mRecycleAdapter.notifyDataSetChanged();
    }

    /**
     * Builds one row for the object: name and ID, plus the symbol string when it is not empty; the
     * flag marks active network membership, and the sub text is always the available string.
     */
    public void prepareObject(int ID) {
        RecyclerDriver rd;

        RPObject object = mController.getObject(ID);

        if(object.ObjectSymbolString.isEmpty()) {
            rd = new RecyclerDriver(object.getFullName(), ID);
        }
        else {
            rd = new RecyclerDriver(object.getFullName(), ID, object.ObjectSymbolString);
        }

        rd.rDGenericBool = mController.getActiveNetworkIDs().contains(ID);
        rd.rDSub = getString(R.string.available);

        mRdList.add(rd);
    }

    /**
     * Builds an editable row for one plan. A new ObjectPlan is made from the given one, and that
     * instance is what mObjectsEditorPlans and the row tag hold; the image loads through Glide
     * with centre crop and rounded corners.
     */
    public void preparePlan(ObjectPlan plan) {
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View layout = inflater.inflate(R.layout.object_edit_plan_row, null);
        LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        layout.setLayoutParams(param);

        ObjectPlan newPlan = new ObjectPlan(plan);

        mObjectsEditorPlans.add(newPlan);
        layout.setTag(newPlan);

        ImageView planView = layout.findViewById(R.id.ObjectPlan);
        EditText nameView = layout.findViewById(R.id.ObjectPlanName);
        Button removeButton = layout.findViewById(R.id.ObjectPlanRemove);

        nameView.setText(newPlan.ObjectPlanName);

        // Rows are editable unless an existing object is being edited by a janitor; mActiveObject
        // is only read when mEditing is true.
        if(!mEditing || mController.getUserLevelByProject(mActiveObject.ObjectID) != MainActivity.UserLevel.JANITOR) {
            removeButton.setTag(layout);
            removeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The remove button's tag is the row and the row's tag is the plan, so the
                    // plan list and the row list are updated together.
                    View tview = (View) view.getTag();
                    ObjectPlan plan = (ObjectPlan) tview.getTag();

                    mObjectsEditorPlans.remove(plan);
                    mObjectsEditorPlansList.removeView(tview);
                }
            });

            planView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View planView) {
                    // The clicked image's parent is the row; its plan becomes mActivePlan, and
                    // setSymbol replaces that plan's image when a new one is chosen.
                    View view = (View) planView.getParent();
                    mActiveView = view;
                    mActivePlan = (ObjectPlan) view.getTag();

                    mPlanNew = false;
                    mPlanEdit = true;
                    mPlanImage = true;

                    mObjectsSymbolsBG.setVisibility(View.VISIBLE);
                    mObjectsSymbolsMenu.setVisibility(View.VISIBLE);
                }
            });
        }
        else {
            nameView.setInputType(InputType.TYPE_NULL);
            removeButton.setEnabled(false);
        }

        mObjectsEditorPlansList.addView(layout);

        GlideApp
            .with(getActivity())
            .load(newPlan.ObjectPlanGraphicString)
            .apply(new RequestOptions()
                    .transforms(
                            new CenterCrop(),
                            new RoundedCorners((int) getResources().getDimension(R.dimen.button_corner_radius))))
            .placeholder(R.drawable.defaultobject_new)
            .into(planView);
    }

    /**
     * Opens the editor for mActiveObject (editing) or for a new object. The window is inflated
     * first because all fields below belong to it; the plan list is emptied, the spinners and
     * pickers set up and filled, and the mode switched to the editor.
     */
    public void prepareEditor(boolean editing) {
        mEditing = editing;

        loadSearchWindow(false);
        loadEditorWindow(true);

        mObjectsEditorPlans.clear();
        mObjectsEditorPlansList.removeAllViews();

        String[] myResArray = this.getResources().getStringArray(R.array.short_test_presets);
        List<String> shortOptions = Arrays.asList(myResArray);

        NeoArrayAdapter shortAdapter = new NeoArrayAdapter(getActivity(), R.layout.neo_spinner_item, shortOptions);
        mObjectsEditorShortInterval.setAdapter(shortAdapter);

        // Spinner positions: 0 shows no pickers, 1 shows hour and minute, 2 adds a weekday picker
        // 0..6, and 3 a day-of-month picker 1..31.
        mObjectsEditorShortInterval.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                if (i == 0) {
                    ObjectsFragment.this.mObjectsEditorShortDateDays.setVisibility(View.INVISIBLE);
                    ObjectsFragment.this.mObjectsEditorShortDateHours.setVisibility(View.INVISIBLE);
                    ObjectsFragment.this.mObjectsEditorShortDateMinutes.setVisibility(View.INVISIBLE);
                    ObjectsFragment.this.mObjectsEditorShortOClock.setVisibility(View.INVISIBLE);
                } else if (i == 1) {
                    ObjectsFragment.this.mObjectsEditorShortDateDays.setVisibility(View.INVISIBLE);
                    ObjectsFragment.this.mObjectsEditorShortDateHours.setVisibility(View.VISIBLE);
                    ObjectsFragment.this.mObjectsEditorShortDateMinutes.setVisibility(View.VISIBLE);
                    ObjectsFragment.this.mObjectsEditorShortOClock.setVisibility(View.VISIBLE);
                } else if (i == 2) {
                    ObjectsFragment.this.mObjectsEditorShortDateDays.setVisibility(View.VISIBLE);
                    ObjectsFragment.this.mObjectsEditorShortDateHours.setVisibility(View.VISIBLE);
                    ObjectsFragment.this.mObjectsEditorShortDateMinutes.setVisibility(View.VISIBLE);
                    ObjectsFragment.this.mObjectsEditorShortOClock.setVisibility(View.VISIBLE);

                    // Displayed values are cleared before the range changes, because NumberPicker
                    // rejects a range larger than its displayed values array; the weekday names
                    // are set again once the range is 0..6.
                    ObjectsFragment.this.mObjectsEditorShortDateDays.setDisplayedValues(null);
                    ObjectsFragment.this.mObjectsEditorShortDateDays.setMinValue(0);
                    ObjectsFragment.this.mObjectsEditorShortDateDays.setMaxValue(6);
                    ObjectsFragment.this.mObjectsEditorShortDateDays.setDisplayedValues(getActivity().getResources().getStringArray(R.array.dates_week));

                    // A weekly day restored by loadSavedObjectEditorData wins once, then the
                    // object's stored day, then Monday's index 0.
                    if (ObjectsFragment.this.mSavedEditDataShortDaysWeekly && ObjectsFragment.this.mSavedEditDataShortDays < 7 && ObjectsFragment.this.mSavedEditDataShortDays >= 0) {
                        ObjectsFragment.this.mObjectsEditorShortDateDays.setValue(ObjectsFragment.this.mSavedEditDataShortDays);
                        ObjectsFragment.this.mSavedEditDataShortDaysWeekly = false;
                    } else if (mEditing && ObjectsFragment.this.mActiveObject.ObjectShortDateDays <= 6 && ObjectsFragment.this.mActiveObject.ObjectShortDateDays >= 0) {
                        ObjectsFragment.this.mObjectsEditorShortDateDays.setValue(ObjectsFragment.this.mActiveObject.ObjectShortDateDays);
                    } else {
                        ObjectsFragment.this.mObjectsEditorShortDateDays.setValue(0);
                    }

                    setNumberPickerTextColor(ObjectsFragment.this.mObjectsEditorShortDateDays, getResources().getColor(R.color.RP_neoCI_blue_dark));
                } else if (i == 3) {
                    ObjectsFragment.this.mObjectsEditorShortDateDays.setVisibility(View.VISIBLE);
                    ObjectsFragment.this.mObjectsEditorShortDateHours.setVisibility(View.VISIBLE);
                    ObjectsFragment.this.mObjectsEditorShortDateMinutes.setVisibility(View.VISIBLE);
                    ObjectsFragment.this.mObjectsEditorShortOClock.setVisibility(View.VISIBLE);

                    ObjectsFragment.this.mObjectsEditorShortDateDays.setDisplayedValues(null);
                    ObjectsFragment.this.mObjectsEditorShortDateDays.setMinValue(1);
                    ObjectsFragment.this.mObjectsEditorShortDateDays.setMaxValue(31);

                    // A monthly day restored from saved data wins once. The object stores the day
                    // 0-based, so a stored 14 shows as day 15; otherwise day 1 is shown.
                    if (ObjectsFragment.this.mSavedEditDataShortDaysMonthly && ObjectsFragment.this.mSavedEditDataShortDays < 32 && ObjectsFragment.this.mSavedEditDataShortDays > 0) {
                        ObjectsFragment.this.mObjectsEditorShortDateDays.setValue(ObjectsFragment.this.mSavedEditDataShortDays);
                        ObjectsFragment.this.mSavedEditDataShortDaysMonthly = false;
                    } else if (mEditing && ObjectsFragment.this.mActiveObject.ObjectShortDateDays <= 30 && ObjectsFragment.this.mActiveObject.ObjectShortDateDays >= 0) {
                        ObjectsFragment.this.mObjectsEditorShortDateDays.setValue(ObjectsFragment.this.mActiveObject.ObjectShortDateDays + 1);
                    } else {
                        ObjectsFragment.this.mObjectsEditorShortDateDays.setValue(1);
                    }

                    setNumberPickerTextColor(ObjectsFragment.this.mObjectsEditorShortDateDays, getResources().getColor(R.color.RP_neoCI_blue_dark));
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        // Day numbers are shown with a trailing dot, so 5 reads as "5."; in weekly mode the
        // displayed weekday names are shown instead.
        mObjectsEditorShortDateDays.setFormatter(
                new NumberPicker.Formatter() {
                    @Override
                    public String format(int i) {
                        return String.format("%d.", i);
                    }
                }
        );

        String[] myResArray2 = this.getResources().getStringArray(R.array.long_test_presets);
        List<String> longOptions = Arrays.asList(myResArray2);

        NeoArrayAdapter longAdapter = new NeoArrayAdapter(getActivity(), R.layout.neo_spinner_item, longOptions);
        mObjectsEditorLongInterval.setAdapter(longAdapter);

        mObjectsEditorLongInterval.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // Position 0 hides all long test pickers; the other three positions show month,
                // day, hour and minute.
                if (i == 0) {
                    ObjectsFragment.this.mObjectsEditorLongDateMonths.setVisibility(View.INVISIBLE);
                    ObjectsFragment.this.mObjectsEditorLongDateDays.setVisibility(View.INVISIBLE);
                    ObjectsFragment.this.mObjectsEditorLongDateHours.setVisibility(View.INVISIBLE);
                    ObjectsFragment.this.mObjectsEditorLongDateMinutes.setVisibility(View.INVISIBLE);
                    ObjectsFragment.this.mObjectsEditorLongOClock.setVisibility(View.INVISIBLE);
                } else {
                    ObjectsFragment.this.mObjectsEditorLongDateMonths.setVisibility(View.VISIBLE);
                    ObjectsFragment.this.mObjectsEditorLongDateDays.setVisibility(View.VISIBLE);
                    ObjectsFragment.this.mObjectsEditorLongDateHours.setVisibility(View.VISIBLE);
                    ObjectsFragment.this.mObjectsEditorLongDateMinutes.setVisibility(View.VISIBLE);
                    ObjectsFragment.this.mObjectsEditorLongOClock.setVisibility(View.VISIBLE);

                    ObjectsFragment.this.mObjectsEditorLongDateDays.setValue(ObjectsFragment.this.mObjectsEditorLongDateDays.getValue());
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        // Hours are 0..23 and shown with two digits, so 7 reads as "07".
        mObjectsEditorShortDateHours.setMinValue(0);
        mObjectsEditorShortDateHours.setMaxValue(23);
        mObjectsEditorShortDateHours.setFormatter(
                new NumberPicker.Formatter() {
                    @Override
                    public String format(int i) {
                        return String.format("%02d", i);
                    }
                }
        );

        mObjectsEditorShortDateMinutes.setMinValue(0);
        mObjectsEditorShortDateMinutes.setMaxValue(59);
        mObjectsEditorShortDateMinutes.setFormatter(
                new NumberPicker.Formatter() {
                    @Override
                    public String format(int i) {
                        return String.format("%02d", i);
                    }
                }
        );

        mObjectsEditorLongDateDays.setFormatter(
                new NumberPicker.Formatter() {
                    @Override
                    public String format(int i) {
                        return String.format("%d.", i);
                    }
                }
        );

        mObjectsEditorLongDateDays.setMinValue(1);
        mObjectsEditorLongDateDays.setMaxValue(31);

        if (mFirstOpen) {
            try {
                // Step the picker once through its hidden method so the formatter is applied to the shown value
                Method method = mObjectsEditorLongDateDays.getClass().getDeclaredMethod("changeValueByOne", boolean.class);
                method.setAccessible(true);
                method.invoke(mObjectsEditorLongDateDays, true);

                if (mEditing) {
                    mObjectsEditorLongDateDays.setValue(mActiveObject.ObjectLongDateDays);
                } else {
                    mObjectsEditorLongDateDays.setValue(1);
                }
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }

            mFirstOpen = false;
        }

        mObjectsEditorLongDateHours.setMinValue(0);
        mObjectsEditorLongDateHours.setMaxValue(23);
        mObjectsEditorLongDateHours.setFormatter(
                new NumberPicker.Formatter() {
                    @Override
                    public String format(int i) {
                        return String.format("%02d", i);
                    }
                }
        );

        mObjectsEditorLongDateMinutes.setMinValue(0);
        mObjectsEditorLongDateMinutes.setMaxValue(59);
        mObjectsEditorLongDateMinutes.setFormatter(
                new NumberPicker.Formatter() {
                    @Override
                    public String format(int i) {
                        return String.format("%02d", i);
                    }
                }
        );

        // Months are stored 0-based, 0..11, and shown with month names.
        mObjectsEditorLongDateMonths.setMinValue(0);
        mObjectsEditorLongDateMonths.setMaxValue(11);
        mObjectsEditorLongDateMonths.setDisplayedValues(getActivity().getResources().getStringArray(R.array.dates_month));

        if (mEditing) {
            mObjectsEditorName.setText(mActiveObject.ObjectProjectName);
            mObjectsEditorBuildingName.setText(mActiveObject.ObjectName);
            mObjectsEditorLatitude.setText(String.valueOf(mActiveObject.ObjectLatitude));
            mObjectsEditorLongitude.setText(String.valueOf(mActiveObject.ObjectLongitude));
            mObjectsEditorStreet.setText(mActiveObject.ObjectAddress);
            mObjectsEditorPostal.setText(mActiveObject.ObjectPostal);
            mObjectsEditorCity.setText(mActiveObject.ObjectCity);
            mObjectsEditorCountry.setText(mActiveObject.ObjectCountry);
            mObjectsEditorRegion.setText(mActiveObject.ObjectRegion);
            GlideApp.with(getActivity()).load(mActiveObject.ObjectSymbolString).circleCrop().into(mObjectsEditorSymbol);
            mObjectsEditorSymbolString = mActiveObject.ObjectSymbolString;

            // Each stored plan goes through preparePlan so it gets its own editor row.
            for (ObjectPlan plan : mActiveObject.ObjectPlans.values()) {

                preparePlan(plan);
            }

            // Stored short intervals map to spinner positions as 4 to 0, 1 to 1, 2 to 2 and 3 to
            // 3; any other value is shown as position 1.
            if (mActiveObject.ObjectShortInterval == 4) {
                mObjectsEditorShortInterval.setSelection(0);
                mObjectsEditorShortDateDays.setVisibility(View.INVISIBLE);
                mObjectsEditorShortDateHours.setVisibility(View.INVISIBLE);
                mObjectsEditorShortDateMinutes.setVisibility(View.INVISIBLE);
                mObjectsEditorShortOClock.setVisibility(View.INVISIBLE);
            } else if (mActiveObject.ObjectShortInterval == 1) {
                mObjectsEditorShortInterval.setSelection(1);
                mObjectsEditorShortDateDays.setVisibility(View.INVISIBLE);
                mObjectsEditorShortDateHours.setVisibility(View.VISIBLE);
                mObjectsEditorShortDateMinutes.setVisibility(View.VISIBLE);
                mObjectsEditorShortOClock.setVisibility(View.VISIBLE);
            } else if (mActiveObject.ObjectShortInterval == 2) {
                mObjectsEditorShortInterval.setSelection(2);
                mObjectsEditorShortDateDays.setVisibility(View.VISIBLE);

                mObjectsEditorShortDateDays.setDisplayedValues(null);
                mObjectsEditorShortDateDays.setMinValue(0);
                mObjectsEditorShortDateDays.setMaxValue(6);
                mObjectsEditorShortDateDays.setDisplayedValues(getActivity().getResources().getStringArray(R.array.dates_week));

                // A stored weekday outside 0..6 is shown as index 0.
                if (mActiveObject.ObjectShortDateDays <= 6 && mActiveObject.ObjectShortDateDays >= 0) {
                    mObjectsEditorShortDateDays.setValue(mActiveObject.ObjectShortDateDays);
                } else {
                    mObjectsEditorShortDateDays.setValue(0);
                }
            } else if (mActiveObject.ObjectShortInterval == 3) {
                mObjectsEditorShortInterval.setSelection(3);
                mObjectsEditorShortDateDays.setVisibility(View.VISIBLE);

                mObjectsEditorShortDateDays.setDisplayedValues(null);
                mObjectsEditorShortDateDays.setMinValue(1);
                mObjectsEditorShortDateDays.setMaxValue(31);

                // The stored monthly day is 0-based and the picker is 1-based: stored 0..30 shows
                // as 1..31, anything else as 1.
                if (mActiveObject.ObjectShortDateDays <= 30 && mActiveObject.ObjectShortDateDays >= 0) {
                    mObjectsEditorShortDateDays.setValue(mActiveObject.ObjectShortDateDays + 1);
                } else {
                    mObjectsEditorShortDateDays.setValue(1);
                }
            } else {
                mObjectsEditorShortInterval.setSelection(1);
                mObjectsEditorShortDateDays.setVisibility(View.INVISIBLE);
                mObjectsEditorShortDateHours.setVisibility(View.VISIBLE);
                mObjectsEditorShortDateMinutes.setVisibility(View.VISIBLE);
                mObjectsEditorShortOClock.setVisibility(View.VISIBLE);
            }

            // A stored long interval of 4 is position 0; 1 and 2 keep their numbers; any other
            // value is position 3.
            if (mActiveObject.ObjectLongInterval == 4) {
                mObjectsEditorLongInterval.setSelection(0);
                mObjectsEditorLongDateMonths.setVisibility(View.INVISIBLE);
                mObjectsEditorLongDateDays.setVisibility(View.INVISIBLE);
                mObjectsEditorLongDateHours.setVisibility(View.INVISIBLE);
                mObjectsEditorLongDateMinutes.setVisibility(View.INVISIBLE);
                mObjectsEditorLongOClock.setVisibility(View.INVISIBLE);
            } else {
                mObjectsEditorLongDateMonths.setVisibility(View.VISIBLE);
                mObjectsEditorLongDateDays.setVisibility(View.VISIBLE);
                mObjectsEditorLongDateHours.setVisibility(View.VISIBLE);
                mObjectsEditorLongDateMinutes.setVisibility(View.VISIBLE);
                mObjectsEditorLongOClock.setVisibility(View.VISIBLE);

                if (mActiveObject.ObjectLongInterval == 1) {
                    mObjectsEditorLongInterval.setSelection(1);
                } else if (mActiveObject.ObjectLongInterval == 2) {
                    mObjectsEditorLongInterval.setSelection(2);
                } else {
                    mObjectsEditorLongInterval.setSelection(3);
                }
            }

            // The hour, minute and long date values are set after the ranges above are in place.
            mObjectsEditorShortDateHours.setValue(mActiveObject.ObjectShortDateHours);
            mObjectsEditorShortDateMinutes.setValue(mActiveObject.ObjectShortDateMinutes);
            mObjectsEditorLongDateDays.setValue(mActiveObject.ObjectLongDateDays);
            mObjectsEditorLongDateMonths.setValue(mActiveObject.ObjectLongDateMonths);
            mObjectsEditorLongDateHours.setValue(mActiveObject.ObjectLongDateHours);
            mObjectsEditorLongDateMinutes.setValue(mActiveObject.ObjectLongDateMinutes);
        } else {
            // A new object starts blank, with a weekly short test and the long test off.
            mObjectsEditorName.setText("");
            mObjectsEditorBuildingName.setText("");
            mObjectsEditorLatitude.setText("");
            mObjectsEditorLongitude.setText("");
            mObjectsEditorStreet.setText("");
            mObjectsEditorPostal.setText("");
            mObjectsEditorCity.setText("");
            mObjectsEditorCountry.setText("");
            mObjectsEditorRegion.setText("");

            GlideApp.with(getActivity()).clear(mObjectsEditorSymbol);
            mObjectsEditorSymbolString = "";

            mObjectsEditorShortInterval.setSelection(2);
            mObjectsEditorShortDateDays.setVisibility(View.VISIBLE);
            mObjectsEditorLongInterval.setSelection(0);

            mObjectsEditorShortDateHours.setValue(0);
            mObjectsEditorShortDateMinutes.setValue(0);

            mObjectsEditorLongDateDays.setValue(1);
            mObjectsEditorLongDateMonths.setValue(0);
            mObjectsEditorLongDateHours.setValue(0);
            mObjectsEditorLongDateMinutes.setValue(0);

            mObjectsEditorLongDateMonths.setVisibility(View.INVISIBLE);
            mObjectsEditorLongDateDays.setVisibility(View.INVISIBLE);
            mObjectsEditorLongDateHours.setVisibility(View.INVISIBLE);
            mObjectsEditorLongDateMinutes.setVisibility(View.INVISIBLE);
            mObjectsEditorLongOClock.setVisibility(View.INVISIBLE);
        }

        View v = mObjectsEditorShortDateDays.getChildAt(0);

        if (v != null) {
            v.setVisibility(View.INVISIBLE);
        }

        // Text and divider colours are applied to every picker on every opening.
        setNumberPickerTextColor(mObjectsEditorShortDateDays, getResources().getColor(R.color.RP_neoCI_blue_dark));
        setNumberPickerTextColor(mObjectsEditorShortDateHours, getResources().getColor(R.color.RP_neoCI_blue_dark));
        setNumberPickerTextColor(mObjectsEditorShortDateMinutes, getResources().getColor(R.color.RP_neoCI_blue_dark));
        setNumberPickerTextColor(mObjectsEditorLongDateMonths, getResources().getColor(R.color.RP_neoCI_blue_dark));
        setNumberPickerTextColor(mObjectsEditorLongDateDays, getResources().getColor(R.color.RP_neoCI_blue_dark));
        setNumberPickerTextColor(mObjectsEditorLongDateHours, getResources().getColor(R.color.RP_neoCI_blue_dark));
        setNumberPickerTextColor(mObjectsEditorLongDateMinutes, getResources().getColor(R.color.RP_neoCI_blue_dark));

        setDividerColor(mObjectsEditorShortDateDays, getResources().getColor(R.color.RP_neoCI_grey));
        setDividerColor(mObjectsEditorShortDateHours, getResources().getColor(R.color.RP_neoCI_grey));
        setDividerColor(mObjectsEditorShortDateMinutes, getResources().getColor(R.color.RP_neoCI_grey));
        setDividerColor(mObjectsEditorLongDateMonths, getResources().getColor(R.color.RP_neoCI_grey));
        setDividerColor(mObjectsEditorLongDateDays, getResources().getColor(R.color.RP_neoCI_grey));
        setDividerColor(mObjectsEditorLongDateHours, getResources().getColor(R.color.RP_neoCI_grey));
        setDividerColor(mObjectsEditorLongDateMinutes, getResources().getColor(R.color.RP_neoCI_grey));

        setNumberPickerTextColor(mObjectsEditorShortOClock, getResources().getColor(R.color.RP_neoCI_blue_dark));
        setDividerColor(mObjectsEditorShortOClock, getResources().getColor(R.color.RP_neoCI_grey));

        setNumberPickerTextColor(mObjectsEditorLongOClock, getResources().getColor(R.color.RP_neoCI_blue_dark));
        setDividerColor(mObjectsEditorLongOClock, getResources().getColor(R.color.RP_neoCI_grey));

        // The o'clock pickers show one fixed label instead of numbers.
        String[] oclock = {getString(R.string.oclock)};
        mObjectsEditorShortOClock.setDisplayedValues(oclock);
        mObjectsEditorLongOClock.setDisplayedValues(oclock);

        // The list layout and bottom menu are hidden and the mode set before updateTitle, which
        // picks the editor title from mEditing.
        mBottomMenu.setVisibility(View.GONE);

        mMainLayout.setVisibility(View.GONE);
        mEditorLayout.setVisibility(View.VISIBLE);
        mMenuActive = MENU_OBJECTS_EDITOR;

        ObjectsFragment.this.updateTitle();
    }

    /**
     * Below API 29, the divider is replaced by writing a ColorDrawable into NumberPicker's private
     * mSelectionDivider field through reflection; from API 29 on the divider is left unchanged.
     * Errors are only printed.
     */
    private void setDividerColor(NumberPicker picker, int color) {
        if (android.os.Build.VERSION.SDK_INT < 29) {
            java.lang.reflect.Field[] pickerFields = NumberPicker.class.getDeclaredFields();
            for (java.lang.reflect.Field pf : pickerFields) {
                if (pf.getName().equals("mSelectionDivider")) {
                    pf.setAccessible(true);
                    try {
                        ColorDrawable colorDrawable = new ColorDrawable(color);
                        pf.set(picker, colorDrawable);
                    } catch (IllegalArgumentException e) {
                        e.printStackTrace();
                    } catch (Resources.NotFoundException e) {
                        e.printStackTrace();
                    } catch (IllegalAccessException e) {
                        e.printStackTrace();
                    }
                    break;
                }
            }
        }
    }

    /**
     * Below API 29, the private wheel paint and the input EditText child are recoloured through
     * reflection and true is returned at the first success. Otherwise the public setTextColor is
     * tried; false is returned only when that throws an Exception.
     */
    public static boolean setNumberPickerTextColor(NumberPicker numberPicker, int color) {
        if (android.os.Build.VERSION.SDK_INT < 29) {
            final int count = numberPicker.getChildCount();
            for (int i = 0; i < count; i++) {
                View child = numberPicker.getChildAt(i);
                if (child instanceof EditText) {
                    try {
                        Field selectorWheelPaintField = numberPicker.getClass().getDeclaredField("mSelectorWheelPaint");
                        selectorWheelPaintField.setAccessible(true);
                        ((Paint) selectorWheelPaintField.get(numberPicker)).setColor(color);
                        ((EditText) child).setTextColor(color);
                        numberPicker.invalidate();
                        return true;
                    } catch (NoSuchFieldException | IllegalAccessException | IllegalArgumentException e) {
                    }
                }
            }
        }
        try {
            numberPicker.setTextColor(color);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Hides the keyboard using the window token of the given view.
     */
    public void cancelEditor(View v) {
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
    }

    public void deleteEditor() {

    }

    /**
     * For an edited object a started node run returns early, leaving the test status window up
     * until its OK button goes back; otherwise a successful save goes back. A failed check leaves
     * the editor open with its error dialog.
     */
    public void commitEditor() {
        if (mEditing) {
            if (editOldObject()) {
                if(updateAutoTestEnables()) return;
                BackPressed();
            }
        } else {
            if (createNewObject()) BackPressed();
        }
    }

    /**
     * Collects nodes of the active object whose wanted auto-test enables differ from their Real
     * flags and that have NodeAutonomieChecked. Returns true when a run was started; without a
     * bridge it shows a toast and goes on to the interval step.
     */
    public boolean updateAutoTestEnables () {
        mNodesToUpdateEnables.clear();
        for (Node node : mController.getObjectDevices(mActiveObject.ObjectID)) {
            if (node.NodeAutoSelfEnabled != node.NodeAutoSelfEnabledReal || node.NodeAutoShortEnabled != node.NodeAutoShortEnabledReal || node.NodeAutoLongEnabled != node.NodeAutoLongEnabledReal) {
                if (node.NodeAutonomieChecked) mNodesToUpdateEnables.add(node.NodeNetworkAddress);
            }
        }
        if (!mNodesToUpdateEnables.isEmpty()) {
            if (mController.isBridgeConnected()) {
                loadTestStatusWindow(true);
                mIntervalUpdateStatusOK.setVisibility(View.INVISIBLE);
                mIntervalUpdateStatusOK.setEnabled(false);
                mIntervalUpdateStatusProgressWindow.setVisibility(View.VISIBLE);
                // The counter starts at 0 and the progress text reads counter + 1 of the list
                // size, for example 1 of 3.
                mIntervalUpdateCounter = 0;
                mIntervalUpdateStatusProgressText.setText(getString(R.string.test_interval_set_config, mIntervalUpdateCounter + 1, mNodesToUpdateEnables.size()));
                mIntervalUpdateStatusResult.setVisibility(View.INVISIBLE);
                mIntervalEnable = true;
                nextAutoTestEnable();
                return true;
            }else {
                Toast.makeText(getActivity(), getString(R.string.bridge_error), Toast.LENGTH_LONG).show();
            }
        }
    return updateTestIntervals(false);
    }

    /**
     * Sends the enable command for the node at the counter; its ack or timeout adds one and calls
     * this again. When all are done the interval step is tried, and the result appears only if
     * nothing further started.
     */
    public void nextAutoTestEnable() {
        if (mIntervalUpdateCounter < mNodesToUpdateEnables.size()) {
            mIntervalUpdateStatusProgressText.setText(getString(R.string.test_interval_set_config, mIntervalUpdateCounter + 1, mNodesToUpdateEnables.size()));
            int temp_id = mNodesToUpdateEnables.get(mIntervalUpdateCounter);
            mController.setAutotest(temp_id, mActiveObject.ObjectNetworkKey);
        }else {
            mIntervalEnable = false;
            if(updateTestIntervals(false)) return;
            mIntervalUpdateStatusOK.setVisibility(View.VISIBLE);
            mIntervalUpdateStatusOK.setEnabled(true);
            // Success and error give result 2, success alone result 1, error alone result 3; with
            // neither, the result text is left as it was.
            if (mIntervalUpdateSuccess) {
                if (mIntervalUpdateError) {
                    mIntervalUpdateStatusResult.setText(getString(R.string.test_interval_result_2));
                } else {
                    mIntervalUpdateStatusResult.setText(getString(R.string.test_interval_result_1));
                }
            } else if (mIntervalUpdateError) {
                mIntervalUpdateStatusResult.setText(getString(R.string.test_interval_result_3));
            }
            mIntervalUpdateStatusProgressWindow.setVisibility(View.INVISIBLE);
            mIntervalUpdateStatusResult.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Queues nodes whose short or long interval is not yet set and whose reduced flag equals
     * reduced; reduced nodes also need their date already set. Returns true when a run starts;
     * otherwise it moves on to updateTestDates.
     */
    public boolean updateTestIntervals (boolean reduced) {
        mNodesToUpdateShort.clear();
        mNodesToUpdateLong.clear();
        mIntervalUpdateReduced = reduced;

        for(Node node : mController.getObjectDevices(mActiveObject.ObjectID)){
            // A reduced node waits for its date, so reduced intervals are sent only in the run
            // that follows the date run.
            if(!node.NodeShortIntervalSet && node.NodeShortIntervalReduced == reduced) {
                if(!node.NodeShortIntervalReduced || node.NodeShortDateSet) mNodesToUpdateShort.add(node.NodeNetworkAddress);
            }
            if(!node.NodeLongIntervalSet && node.NodeLongIntervalReduced == reduced){
                if(!node.NodeLongIntervalReduced || node.NodeLongDateSet) mNodesToUpdateLong.add(node.NodeNetworkAddress);
            }
        }
        // Nothing queued, or a run already in progress, moves straight on to the date step.
        if((!mNodesToUpdateShort.isEmpty() || !mNodesToUpdateLong.isEmpty()) && !mIntervalUpdateStarting){
            if (mController.isBridgeConnected()) {
                loadTestStatusWindow(true);
                mIntervalUpdateStatusOK.setVisibility(View.INVISIBLE);
                mIntervalUpdateStatusOK.setEnabled(false);
                mIntervalUpdateStatusProgressWindow.setVisibility(View.VISIBLE);
                mIntervalUpdateStarting = true;
                mIntervalUpdateLong = false;
                mIntervalUpdateError = false;
                mIntervalUpdateSuccess = false;
                mIntervalDateStarting = false;
                mIntervalUpdateCounter = 0;
                mIntervalUpdateStatusProgressText.setText(getString(R.string.test_interval_set_interval_short, mIntervalUpdateCounter + 1, mNodesToUpdateShort.size()));
                mIntervalUpdateStatusResult.setVisibility(View.INVISIBLE);
                // Short interval code 1 gives 86400 s, code 2 gives 604800 s, and anything else
                // 2419200 s, which is 28 days.
                if(mActiveObject.ObjectShortInterval == 1) mIntervalUpdateTime = 60 * 60 * 24;      //1 day
                else if(mActiveObject.ObjectShortInterval == 2) mIntervalUpdateTime = 60 * 60 * 24 * 7;     //1 week
                else mIntervalUpdateTime = 60 * 60 * 24 * 28;       //4 weeks
                nextIntervalUpdateShort();
                return true;
            }else {
                Toast.makeText(getActivity(), getString(R.string.bridge_error), Toast.LENGTH_LONG).show();
            }
        }
        return updateTestDates();
    }

    /**
     * Sends the short interval to the node at the counter. When the short list is done it switches
     * to the long part with the counter reset and the long interval time set.
     */
    public void nextIntervalUpdateShort() {
        if(mIntervalUpdateStarting){
            if (mIntervalUpdateCounter < mNodesToUpdateShort.size()) {
                int temp_id = mNodesToUpdateShort.get(mIntervalUpdateCounter);
                mController.setTestParameters(false, mIntervalUpdateTime, temp_id, mActiveObject.ObjectNetworkKey);
            }else {
                mIntervalUpdateLong = true;
                mIntervalUpdateCounter = 0;
                // Long interval code 1 gives 7862400 s (91 days), code 2 gives 15724800 s (182
                // days), and anything else 31449600 s (364 days).
                if (mActiveObject.ObjectLongInterval == 1) mIntervalUpdateTime = 60 * 60 * 24 * 91; //13 weeks
                else if(mActiveObject.ObjectLongInterval == 2) mIntervalUpdateTime = 60 * 60 * 24 * 182;    //26 weeks
                else mIntervalUpdateTime = 60 * 60 * 24 * 364;  //52 weeks
                nextIntervalUpdateLong();
            }
        }
    }

    /**
     * Sends the long interval to the node at the counter. At the end the run flag is cleared, then
     * dates and, outside a reduced run, reduced intervals are tried; the result shows only when
     * neither started.
     */
    public void nextIntervalUpdateLong() {
        if (mIntervalUpdateStarting) {
            if (mIntervalUpdateCounter < mNodesToUpdateLong.size()) {
                mIntervalUpdateStatusProgressText.setText(getString(R.string.test_interval_set_interval_long, mIntervalUpdateCounter + 1, mNodesToUpdateLong.size()));
                int temp_id = mNodesToUpdateLong.get(mIntervalUpdateCounter);
                mController.setTestParameters(true, mIntervalUpdateTime, temp_id, mActiveObject.ObjectNetworkKey);
            }else {
                mIntervalUpdateStarting = false;
                if(updateTestDates()) return;
                // A reduced run is not followed by another reduced run, which stops the chain.
                if(!mIntervalUpdateReduced && updateTestIntervals(true)) return;
                mIntervalUpdateStatusOK.setVisibility(View.VISIBLE);
                mIntervalUpdateStatusOK.setEnabled(true);
                if (mIntervalUpdateSuccess) {
                    if (mIntervalUpdateError) {
                        mIntervalUpdateStatusResult.setText(getString(R.string.test_interval_result_2));
                    } else {
                        mIntervalUpdateStatusResult.setText(getString(R.string.test_interval_result_1));
                    }
                } else if (mIntervalUpdateError) {
                    mIntervalUpdateStatusResult.setText(getString(R.string.test_interval_result_3));
                }
                mIntervalUpdateStatusProgressWindow.setVisibility(View.INVISIBLE);
                mIntervalUpdateStatusResult.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Queues nodes whose date is not set although their interval is set or reduced, short and long
     * separately. A reduced run returns false at once with both lists left empty.
     */
    public boolean updateTestDates() {
        mNodesToUpdateShort.clear();
        mNodesToUpdateLong.clear();
        if(mIntervalUpdateReduced) return false;
        for(Node node : mController.getObjectDevices(mActiveObject.ObjectID)){
            if(!node.NodeShortDateSet && (node.NodeShortIntervalReduced || node.NodeShortIntervalSet)) mNodesToUpdateShort.add(node.NodeNetworkAddress);
            if(!node.NodeLongDateSet && (node.NodeLongIntervalReduced || node.NodeLongIntervalSet)) mNodesToUpdateLong.add(node.NodeNetworkAddress);
        }
        if((!mNodesToUpdateShort.isEmpty() || !mNodesToUpdateLong.isEmpty()) && !mIntervalUpdateStarting){
            if (mController.isBridgeConnected()) {
                loadTestStatusWindow(true);
                mIntervalUpdateStatusOK.setVisibility(View.INVISIBLE);
                mIntervalUpdateStatusOK.setEnabled(false);
                mIntervalUpdateStatusProgressWindow.setVisibility(View.VISIBLE);
                mIntervalUpdateStarting = true;
                mIntervalUpdateLong = false;
                mIntervalUpdateError = false;
                mIntervalUpdateSuccess = false;
                // The date flag lets the date ack callbacks act while the interval ack callbacks
                // ignore this run.
                mIntervalDateStarting = true;
                mIntervalUpdateCounter = 0;
                mIntervalUpdateStatusProgressText.setText(getString(R.string.test_interval_set_date_short, mIntervalUpdateCounter + 1, mNodesToUpdateShort.size()));
                mIntervalUpdateStatusResult.setVisibility(View.INVISIBLE);
                nextDateUpdateShort();
                return true;
            }else {
                Toast.makeText(getActivity(), getString(R.string.bridge_error), Toast.LENGTH_LONG).show();
            }
        }
        return false;
    }

    /**
     * Sends the short date for the node at the counter; when the short list is done it moves to
     * the long dates with the counter reset.
     */
    public void nextDateUpdateShort() {
        if (mIntervalUpdateStarting){
            if(mIntervalUpdateCounter < mNodesToUpdateShort.size()){
                mIntervalUpdateStatusProgressText.setText(getString(R.string.test_interval_set_date_short, mIntervalUpdateCounter + 1, mNodesToUpdateShort.size()));
                int temp_id = mNodesToUpdateShort.get(mIntervalUpdateCounter);
                mController.setDate(mActiveObject.ObjectID, temp_id, false, mActiveObject.ObjectNetworkKey);
            }else {
                mIntervalUpdateLong = true;
                mIntervalUpdateCounter = 0;
                nextDateUpdateLong();
            }
        }
    }

    /**
     * Sends the long date for the node at the counter. At the end the reduced interval step is
     * tried, then the result is shown if nothing started.
     */
    public void nextDateUpdateLong() {
        if (mIntervalUpdateStarting) {
            if(mIntervalUpdateCounter < mNodesToUpdateLong.size()){
                mIntervalUpdateStatusProgressText.setText(getString(R.string.test_interval_set_date_long, mIntervalUpdateCounter + 1, mNodesToUpdateLong.size()));
                int temp_id = mNodesToUpdateLong.get(mIntervalUpdateCounter);
                mController.setDate(mActiveObject.ObjectID, temp_id, true, mActiveObject.ObjectNetworkKey);
            }else {
                mIntervalUpdateStarting = false;
                if(updateTestIntervals(true)) return;
                mIntervalUpdateStatusOK.setVisibility(View.VISIBLE);
                mIntervalUpdateStatusOK.setEnabled(true);
                if (mIntervalUpdateSuccess) {
                    if (mIntervalUpdateError) {
                        mIntervalUpdateStatusResult.setText(getString(R.string.test_interval_result_2));
                    } else {
                        mIntervalUpdateStatusResult.setText(getString(R.string.test_interval_result_1));
                    }
                } else if (mIntervalUpdateError) {
                    mIntervalUpdateStatusResult.setText(getString(R.string.test_interval_result_3));
                }
                mIntervalUpdateStatusProgressWindow.setVisibility(View.INVISIBLE);
                mIntervalUpdateStatusResult.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * The OK button closes the status window and then leaves the editor through BackPressed.
     */
    public void TestStatusCommit(){
        loadTestStatusWindow(false);
        BackPressed();
    }

    /**
     * Rebuilds the editor for the saved object or a new one, then overwrites the fields with the
     * saved inputs. The saved short and long codes are spinner positions 0..3, and the saved
     * monthly day is the picker value 1..31.
     */
    public void loadSavedObjectEditorData(ObjectEditorData savedData) {
        if (savedData.oedEditing) {
            // The object is chosen again and loaded into mActiveObject before prepareEditor, which
            // reads its values when editing.
            mController.chooseObject(true, savedData.oedEditingObjectID);
            mActiveObject = mController.getObject(savedData.oedEditingObjectID);
            prepareEditor(true);
        } else {
            prepareEditor(false);
        }

        mObjectsEditorName.setText(savedData.oedProjectName);
        mObjectsEditorBuildingName.setText(savedData.oedBuildingName);
        mObjectsEditorPostal.setText(savedData.oedPostal);
        mObjectsEditorCity.setText(savedData.oedCity);
        mObjectsEditorCountry.setText(savedData.oedCountry);
        mObjectsEditorRegion.setText(savedData.oedRegion);
        mObjectsEditorStreet.setText(savedData.oedStreet);
        mObjectsEditorLatitude.setText(savedData.oedLatitude);
        mObjectsEditorLongitude.setText(savedData.oedLongitude);
        if (savedData.oedSymbolString.isEmpty()) {
            mObjectsEditorSymbolString = "";
        } else {
            GlideApp.with(getActivity())
                    .load(savedData.oedSymbolString)
                    .circleCrop()
                    .into(mObjectsEditorSymbol);
            mObjectsEditorSymbolString = savedData.oedSymbolString;
        }

        // Old plans and their rows are removed first, so restoring twice does not duplicate plans.
        mObjectsEditorPlans.clear();
        mObjectsEditorPlansList.removeAllViews();
        for (ObjectPlan plan : savedData.oedPlans) {
            preparePlan(plan);
        }

        if (savedData.oedShortTest == 0) {
            mObjectsEditorShortInterval.setSelection(0);
            mObjectsEditorShortDateDays.setVisibility(View.INVISIBLE);
            mObjectsEditorShortDateHours.setVisibility(View.INVISIBLE);
            mObjectsEditorShortDateMinutes.setVisibility(View.INVISIBLE);
            mObjectsEditorShortOClock.setVisibility(View.INVISIBLE);
        } else if (savedData.oedShortTest == 1) {
            mObjectsEditorShortInterval.setSelection(1);
            mObjectsEditorShortDateDays.setVisibility(View.INVISIBLE);
            mObjectsEditorShortDateHours.setVisibility(View.VISIBLE);
            mObjectsEditorShortDateMinutes.setVisibility(View.VISIBLE);
            mObjectsEditorShortOClock.setVisibility(View.VISIBLE);
        } else if (savedData.oedShortTest == 2) {
            // The weekly day is also kept in one-shot fields, so the short spinner's listener,
            // which runs when the new selection is applied, sets this day instead of the object's
            // stored one.
            mSavedEditDataShortDays = savedData.oedShortDay;
            mSavedEditDataShortDaysWeekly = true;
            mObjectsEditorShortInterval.setSelection(2);
            mObjectsEditorShortDateDays.setVisibility(View.VISIBLE);
            mObjectsEditorShortDateDays.setDisplayedValues(null);
            mObjectsEditorShortDateDays.setMinValue(0);
            mObjectsEditorShortDateDays.setMaxValue(6);
            mObjectsEditorShortDateDays.setDisplayedValues(getActivity().getResources().getStringArray(R.array.dates_week));
            // A saved weekday outside 0..6 falls back to index 0.
            if ((savedData.oedShortDay > 6) || (savedData.oedShortDay < 0)) {
                mObjectsEditorShortDateDays.setValue(0);
            } else {
                mObjectsEditorShortDateDays.setValue(savedData.oedShortDay);
            }
        } else if (savedData.oedShortTest == 3) {
            mSavedEditDataShortDays = savedData.oedShortDay;
            mSavedEditDataShortDaysMonthly = true;
            mObjectsEditorShortInterval.setSelection(3);
            mObjectsEditorShortDateDays.setVisibility(View.VISIBLE);
            mObjectsEditorShortDateDays.setDisplayedValues(null);
            mObjectsEditorShortDateDays.setMinValue(1);
            mObjectsEditorShortDateDays.setMaxValue(31);
            // A saved monthly day outside 1..31 falls back to 1.
            if ((savedData.oedShortDay > 31) || (savedData.oedShortDay < 1)) {
                mObjectsEditorShortDateDays.setValue(1);
            } else {
                mObjectsEditorShortDateDays.setValue(savedData.oedShortDay);
            }
        } else { //unknown
            mObjectsEditorShortInterval.setSelection(1);
            mObjectsEditorShortDateDays.setVisibility(View.INVISIBLE);
            mObjectsEditorShortDateHours.setVisibility(View.VISIBLE);
            mObjectsEditorShortDateMinutes.setVisibility(View.VISIBLE);
            mObjectsEditorShortOClock.setVisibility(View.VISIBLE);
        }

        if (savedData.oedLongTest == 0) {
            mObjectsEditorLongInterval.setSelection(0);
            mObjectsEditorLongDateMonths.setVisibility(View.INVISIBLE);
            mObjectsEditorLongDateDays.setVisibility(View.INVISIBLE);
            mObjectsEditorLongDateHours.setVisibility(View.INVISIBLE);
            mObjectsEditorLongDateMinutes.setVisibility(View.INVISIBLE);
            mObjectsEditorLongOClock.setVisibility(View.INVISIBLE);
        } else {
            mObjectsEditorLongDateMonths.setVisibility(View.VISIBLE);
            mObjectsEditorLongDateDays.setVisibility(View.VISIBLE);
            mObjectsEditorLongDateHours.setVisibility(View.VISIBLE);
            mObjectsEditorLongDateMinutes.setVisibility(View.VISIBLE);
            mObjectsEditorLongOClock.setVisibility(View.VISIBLE);

            if (savedData.oedLongTest == 1) {
                mObjectsEditorLongInterval.setSelection(1);
            } else if (savedData.oedLongTest == 2) {
                mObjectsEditorLongInterval.setSelection(2);
            } else {
                mObjectsEditorLongInterval.setSelection(3);
            }
        }

        // Hours, minutes and long date values are set last, over whatever prepareEditor filled in.
        mObjectsEditorShortDateHours.setValue(savedData.oedShortHour);
        mObjectsEditorShortDateMinutes.setValue(savedData.oedShortMinute);
        mObjectsEditorLongDateDays.setValue(savedData.oedLongDay);
        mObjectsEditorLongDateMonths.setValue(savedData.oedLongMonth);
        mObjectsEditorLongDateHours.setValue(savedData.oedLongHour);
        mObjectsEditorLongDateMinutes.setValue(savedData.oedLongMinutes);
    }

    /**
     * Copies the current editor inputs into an ObjectEditorData and hands it to the controller.
     * Each row's typed plan name is written into the plan tagged on that row before the plan is
     * added.
     */
    public void saveEditorData() {
        ObjectEditorData savedData = new ObjectEditorData();

        savedData.oedProjectName = mObjectsEditorName.getText().toString();
        savedData.oedBuildingName = mObjectsEditorBuildingName.getText().toString();
        savedData.oedPostal = mObjectsEditorPostal.getText().toString();
        savedData.oedCity = mObjectsEditorCity.getText().toString();
        savedData.oedCountry = mObjectsEditorCountry.getText().toString();
        savedData.oedRegion = mObjectsEditorRegion.getText().toString();
        savedData.oedStreet = mObjectsEditorStreet.getText().toString();
        savedData.oedLatitude = mObjectsEditorLatitude.getText().toString();
        savedData.oedLongitude = mObjectsEditorLongitude.getText().toString();
        savedData.oedSymbolString = mObjectsEditorSymbolString;

        ObjectPlan taggedPlan;
        EditText nameText;
        String name;
        for (int j = 0; j < mObjectsEditorPlansList.getChildCount(); j++) {
            View view = mObjectsEditorPlansList.getChildAt(j);

            nameText = view.findViewById(R.id.ObjectPlanName);

            name = nameText.getText().toString();
            taggedPlan = (ObjectPlan) view.getTag();
            taggedPlan.ObjectPlanName = name;
            savedData.oedPlans.add(taggedPlan);
        }

        // The spinner position itself is saved as the code; unused parts are saved as 0. With no
        // selection, the default branch leaves the data object's own defaults.
        switch (mObjectsEditorShortInterval.getSelectedItemPosition()) {
            case 0:
                savedData.oedShortTest = 0;
                savedData.oedShortDay = 0;
                savedData.oedShortHour = 0;
                savedData.oedShortMinute = 0;
                break;
            case 1:
                savedData.oedShortTest = 1;
                savedData.oedShortDay = 0;
                savedData.oedShortHour = mObjectsEditorShortDateHours.getValue();
                savedData.oedShortMinute = mObjectsEditorShortDateMinutes.getValue();
                break;
            case 2:
                savedData.oedShortTest = 2;
                savedData.oedShortDay = mObjectsEditorShortDateDays.getValue();
                savedData.oedShortHour = mObjectsEditorShortDateHours.getValue();
                savedData.oedShortMinute = mObjectsEditorShortDateMinutes.getValue();
                break;
            case 3:
                savedData.oedShortTest = 3;
                savedData.oedShortDay = mObjectsEditorShortDateDays.getValue();
                savedData.oedShortHour = mObjectsEditorShortDateHours.getValue();
                savedData.oedShortMinute = mObjectsEditorShortDateMinutes.getValue();
                break;
            default:
                break;
        }

        switch (mObjectsEditorLongInterval.getSelectedItemPosition()) {
            case 0:
                savedData.oedLongTest = 0;
                savedData.oedLongMonth = 0;
                savedData.oedLongDay = 0;
                savedData.oedLongHour = 0;
                savedData.oedLongMinutes = 0;
                break;
            case 1:
                savedData.oedLongTest = 1;
                savedData.oedLongMonth = mObjectsEditorLongDateMonths.getValue();
                savedData.oedLongDay = mObjectsEditorLongDateDays.getValue();
                savedData.oedLongHour = mObjectsEditorLongDateHours.getValue();
                savedData.oedLongMinutes = mObjectsEditorLongDateMinutes.getValue();
                break;
            case 2:
                savedData.oedLongTest = 2;
                savedData.oedLongMonth = mObjectsEditorLongDateMonths.getValue();
                savedData.oedLongDay = mObjectsEditorLongDateDays.getValue();
                savedData.oedLongHour = mObjectsEditorLongDateHours.getValue();
                savedData.oedLongMinutes = mObjectsEditorLongDateMinutes.getValue();
                break;
            case 3:
                savedData.oedLongTest = 3;
                savedData.oedLongMonth = mObjectsEditorLongDateMonths.getValue();
                savedData.oedLongDay = mObjectsEditorLongDateDays.getValue();
                savedData.oedLongHour = mObjectsEditorLongDateHours.getValue();
                savedData.oedLongMinutes = mObjectsEditorLongDateMinutes.getValue();
                break;
            default:
                break;
        }

        // When editing, the object ID is stored so loadSavedObjectEditorData can choose the object
        // again.
        savedData.oedEditing = mEditing;
        if (savedData.oedEditing) {
            savedData.oedEditingObjectID = mActiveObject.ObjectID;
        }

        mController.saveObjectEditorData(savedData);
    }

    /**
     * Creates an object from the editor when the name check passes: fields, location, symbol and
     * plans are set, the test settings are mapped and marked on the devices, then the object is
     * backed up and saved. Returns false after an error dialog otherwise.
     */
    public boolean createNewObject() {
        // check if name is allowed
        int temp_error;
        String temp_name = mObjectsEditorName.getText().toString();
        temp_error = checkObjectName(temp_name);

        if (temp_error == 0) {
            RPObject temp_object = mController.createObject(temp_name);

            temp_object.ObjectUserLevel = RPObject.ProjectUserLevel.INSTALLER;

            String temp_buildingname = mObjectsEditorBuildingName.getText().toString();
            // An empty building name falls back to the project name typed in the name field.
            if (temp_buildingname.isEmpty()) {
                temp_object.ObjectName = temp_name;
            } else {
                temp_object.ObjectName = temp_buildingname;
            }
            temp_object.ObjectPostal = mObjectsEditorPostal.getText().toString();
            temp_object.ObjectCity = mObjectsEditorCity.getText().toString();
            temp_object.ObjectCountry = mObjectsEditorCountry.getText().toString();
            temp_object.ObjectRegion = mObjectsEditorRegion.getText().toString();
            temp_object.ObjectAddress = mObjectsEditorStreet.getText().toString();
            String temp_lat_string = mObjectsEditorLatitude.getText().toString();
            String temp_long_string = mObjectsEditorLongitude.getText().toString();
            double temp_lat = 0;
            double temp_long = 0;
            // Empty fields stay 0. If the latitude fails to parse, longitude is not parsed and
            // stays 0; "48.1" and "abc" give latitude 48.1 and longitude 0.
            try {
                if (temp_lat_string.length() > 0) {
                    temp_lat = Double.parseDouble(temp_lat_string);
                }
                if (temp_long_string.length() > 0) {
                    temp_long = Double.parseDouble(temp_long_string);
                }
            } catch (java.lang.NumberFormatException e) {
            }
            // setLocation takes longitude first, then latitude.
            temp_object.setLocation(temp_long, temp_lat);
            temp_object.ObjectSymbolString = mObjectsEditorSymbolString;
            temp_object.ObjectSymbolCloudName = "";

            EditText nameText;
            String name;
            // An empty plan name becomes the default name with the row index: an empty third row
            // is named with "#2".
            for (int j = 0; j < mObjectsEditorPlansList.getChildCount(); j++) {
                View view = mObjectsEditorPlansList.getChildAt(j);

                nameText = view.findViewById(R.id.ObjectPlanName);
                name = nameText.getText().toString();
                if (name.isEmpty()) {
                    name = getString(R.string.Default_Plan_Name) + " #" + Integer.toString(j);
                }
                ObjectPlan taggedPlan = (ObjectPlan) view.getTag();
                taggedPlan.ObjectPlanName = name;
            }

            // Every editor plan gets a fresh ID from newPlanId and is stored under it in the new
            // object's plan map.
            for (ObjectPlan plan : mObjectsEditorPlans) {
                plan.ObjectPlanID = temp_object.newPlanId();
                temp_object.ObjectPlans.put(plan.ObjectPlanID, plan);
            }

            //check for changes intervals and dates
            boolean local_short_interval_upd = false;
            boolean local_short_date_upd = false;
            // Spinner positions become stored codes: 0 to 4, 1 to 1, 2 to 2, 3 to 3. Position 3
            // stores the day 0-based, so picker day 15 is saved as 14.
            switch (mObjectsEditorShortInterval.getSelectedItemPosition()) {
                case 0:
                    temp_object.ObjectShortInterval = 4;
                    temp_object.ObjectShortIntervalReduced = true;
                    temp_object.ObjectShortDateDays = 0;
                    temp_object.ObjectShortDateHours = 0;
                    temp_object.ObjectShortDateMinutes = 0;
                    local_short_interval_upd = true;
                    break;
                case 1:
                    temp_object.ObjectShortInterval = 1;
                    temp_object.ObjectShortIntervalReduced = true;
                    temp_object.ObjectShortDateDays = 0;
                    temp_object.ObjectShortDateHours = mObjectsEditorShortDateHours.getValue();
                    temp_object.ObjectShortDateMinutes = mObjectsEditorShortDateMinutes.getValue();
                    local_short_interval_upd = true;
                    break;
                case 2:
                    temp_object.ObjectShortInterval = 2;
                    temp_object.ObjectShortDateDays = mObjectsEditorShortDateDays.getValue();
                    temp_object.ObjectShortDateHours = mObjectsEditorShortDateHours.getValue();
                    temp_object.ObjectShortDateMinutes = mObjectsEditorShortDateMinutes.getValue();
                    local_short_interval_upd = true;
                    break;
                case 3:
                    temp_object.ObjectShortInterval = 3;
                    temp_object.ObjectShortIntervalReduced = false;
                    temp_object.ObjectShortDateDays = mObjectsEditorShortDateDays.getValue() - 1;
                    temp_object.ObjectShortDateHours = mObjectsEditorShortDateHours.getValue();
                    temp_object.ObjectShortDateMinutes = mObjectsEditorShortDateMinutes.getValue();
                    local_short_interval_upd = true;
                    break;
                default:
                    break;
            }
            boolean local_long_interval_upd = false;
            boolean local_long_date_upd = false;
            // Long test positions 0 and 1 mark only a date change, while positions 2 and 3 mark an
            // interval change.
            switch (mObjectsEditorLongInterval.getSelectedItemPosition()) {
                case 0:
                    temp_object.ObjectLongIntervalReduced = false;
                    temp_object.ObjectLongInterval = 4;
                    temp_object.ObjectLongDateMonths = 0;
                    temp_object.ObjectLongDateDays = 0;
                    temp_object.ObjectLongDateHours = 0;
                    temp_object.ObjectLongDateMinutes = 0;
                    local_long_date_upd = true;
                    break;
                case 1:
                    temp_object.ObjectLongIntervalReduced = false;
                    temp_object.ObjectLongInterval = 1;
                    temp_object.ObjectLongDateMonths = mObjectsEditorLongDateMonths.getValue();
                    temp_object.ObjectLongDateDays = mObjectsEditorLongDateDays.getValue();
                    temp_object.ObjectLongDateHours = mObjectsEditorLongDateHours.getValue();
                    temp_object.ObjectLongDateMinutes = mObjectsEditorLongDateMinutes.getValue();
                    local_long_date_upd = true;
                    break;
                case 2:
                    temp_object.ObjectLongIntervalReduced = false;
                    temp_object.ObjectLongInterval = 2;
                    temp_object.ObjectLongDateMonths = mObjectsEditorLongDateMonths.getValue();
                    temp_object.ObjectLongDateDays = mObjectsEditorLongDateDays.getValue();
                    temp_object.ObjectLongDateHours = mObjectsEditorLongDateHours.getValue();
                    temp_object.ObjectLongDateMinutes = mObjectsEditorLongDateMinutes.getValue();
                    local_long_interval_upd = true;
                    break;
                case 3:
                    temp_object.ObjectLongIntervalReduced = false;
                    temp_object.ObjectLongInterval = 3;
                    temp_object.ObjectLongDateMonths = mObjectsEditorLongDateMonths.getValue();
                    temp_object.ObjectLongDateDays = mObjectsEditorLongDateDays.getValue();
                    temp_object.ObjectLongDateHours = mObjectsEditorLongDateHours.getValue();
                    temp_object.ObjectLongDateMinutes = mObjectsEditorLongDateMinutes.getValue();
                    local_long_interval_upd = true;
                    break;
                default:
                    break;
            }
            // Each device of the object takes the new interval; its set and date flags are cleared
            // so the node steps queue it again, and it is marked not uploaded.
            if (local_short_interval_upd) {
                for (Node node : mController.getObjectDevices(temp_object.ObjectID.intValue())) {
                    node.NodeShortInterval = temp_object.ObjectShortInterval;
                    if (mActiveObject.ObjectShortInterval == 4) {
                        node.NodeAutoSelfEnabled = false;
                        node.NodeAutoShortEnabled = false;
                    } else {
                        node.NodeAutoShortEnabled = true;
                        node.NodeAutoSelfEnabled = node.NodeAutoLongEnabled;
                        node.NodeShortIntervalSet = false;
                        node.NodeShortDateSet = false;
                        if (node.NodeShortInterval != 0) {
                            node.NodeShortIntervalReduced = temp_object.ObjectShortIntervalReduced;
                        } else {
                            node.NodeShortIntervalReduced = false;
                        }
                    }
                    node.NodeUploaded = false;

                }
                temp_object.ObjectProjectUploaded = false;
            } else if (local_short_date_upd) {
                for (Node node : mController.getObjectDevices(temp_object.ObjectID.intValue())) {
                    node.NodeShortDateSet = false;
                    node.NodeUploaded = false;
                }
                temp_object.ObjectProjectUploaded = false;
            }
            if (local_long_interval_upd) {
                for (Node node : mController.getObjectDevices(temp_object.ObjectID.intValue())) {
                    node.NodeLongInterval = temp_object.ObjectLongInterval;
                    if (mActiveObject.ObjectLongInterval == 4) {
                        node.NodeAutoSelfEnabled = false;
                        node.NodeAutoLongEnabled = false;
                    } else {
                        node.NodeAutoLongEnabled = true;
                        node.NodeAutoSelfEnabled = node.NodeAutoShortEnabled;
                        node.NodeLongIntervalSet = false;
                        node.NodeLongDateSet = false;
                        if (node.NodeLongInterval != 0) {
                            node.NodeLongIntervalReduced = temp_object.ObjectLongIntervalReduced;
                        } else {
                            node.NodeLongIntervalReduced = false;
                        }
                    }
                    node.NodeUploaded = false;
                }
                temp_object.ObjectProjectUploaded = false;
            } else if (local_long_date_upd) {
                for (Node node : mController.getObjectDevices(temp_object.ObjectID.intValue())) {
                    node.NodeLongDateSet = false;
                    node.NodeUploaded = false;
                }
                temp_object.ObjectProjectUploaded = false;
            }

            // The backup is made before saving, and the list is rebuilt so the new object appears.
            temp_object.makeBackup();
            mController.saveData(true);

            updateObjects();

            return true;
        }

        // Error 1 shows the empty name message and error 2 the duplicate name message.
        AlertDialog.Builder alert = new AlertDialog.Builder(
                getActivity());
        alert.setTitle(getString(R.string.objects_create_error_title));
        if (temp_error == 1) {
            alert.setMessage(getString(R.string.objects_create_error_no_name));
        } else if (temp_error == 2) {
            alert.setMessage(getString(R.string.objects_create_error_name_non_unique));
        }
        alert.setPositiveButton(getString(R.string.objects_create_error_ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            }
        });
        alert.show();
        return false;
    }

	/**
	 * Writes the editor inputs into mActiveObject when the name is valid: fields, location,
	 * symbol, plans with their IDs, and interval and date settings, then marks the object and
	 * devices for upload and saves. Returns false after an error dialog otherwise.
	 */
	public boolean editOldObject() {
		// check if data are correct
		String temp_name = mObjectsEditorName.getText().toString();
		int temp_error = checkObjectName(temp_name);
		if (temp_error == 0) {
			String buildingName = mObjectsEditorBuildingName.getText()
					.toString();
			if (buildingName.isEmpty()) {
				mActiveObject.ObjectName = temp_name;
			} else {
				mActiveObject.ObjectName = buildingName;
			}
			mActiveObject.ObjectProjectName = temp_name;
			mActiveObject.ObjectPostal = mObjectsEditorPostal.getText()
					.toString();
			mActiveObject.ObjectCity = mObjectsEditorCity.getText().toString();
			mActiveObject.ObjectCountry = mObjectsEditorCountry.getText()
					.toString();
			mActiveObject.ObjectRegion = mObjectsEditorRegion.getText()
					.toString();
			mActiveObject.ObjectAddress = mObjectsEditorStreet.getText()
					.toString();
			double temp_lat = 0;
			double temp_long = 0;
			String temp_lat_string = mObjectsEditorLatitude.getText()
					.toString();
			String temp_long_string = mObjectsEditorLongitude.getText()
					.toString();
			try {
				if (temp_lat_string.length() > 0)
					temp_lat = Double.parseDouble(temp_lat_string);
				if (temp_long_string.length() > 0)
					temp_long = Double.parseDouble(temp_long_string);
			} catch (NumberFormatException nfe) {
				// keep the values parsed so far
			}
			mActiveObject.setLocation(temp_long, temp_lat);
			// save symbol if necessary
			if (!mActiveObject.ObjectSymbolString.matches(Pattern
					.quote(mObjectsEditorSymbolString))) {
				mActiveObject.ObjectSymbolString = mObjectsEditorSymbolString;
				mActiveObject.ObjectSymbolCloudName = "";
			}
			// take the plan names from the editor, use a default name if empty
			for (int i = 0; i < mObjectsEditorPlansList.getChildCount(); i++) {
				View view = mObjectsEditorPlansList.getChildAt(i);
				EditText nameText = (EditText) view
						.findViewById(R.id.ObjectPlanName);
				String name = nameText.getText().toString();
				if (name.isEmpty()) {
					name = getString(R.string.Default_Plan_Name) + " #"
							+ Integer.toString(i);
				}
				ObjectPlan taggedPlan = (ObjectPlan) view.getTag();
				taggedPlan.ObjectPlanName = name;
			}
			// compare the current plans to the old plans
			// old plans with a cloud id that is no longer in the editor get
			// deleted
			ArrayList<ObjectPlan> delete_plans = new ArrayList<ObjectPlan>();
			// An old plan with a cloud ID is deleted through the controller when no editor plan
			// carries the same cloud ID; plans without a cloud ID are never deleted here.
			for (ObjectPlan old_plan : mActiveObject.ObjectPlans.values()) {
				if (!old_plan.ObjectPlanCloudID.isEmpty()) {
					boolean plan_deleted = true;
					for (ObjectPlan plan : mObjectsEditorPlans) {
						if (!plan.ObjectPlanCloudID.isEmpty()) {
							if (old_plan.ObjectPlanCloudID.matches(Pattern
									.quote(plan.ObjectPlanCloudID))) {
								plan_deleted = false;
								break;
							}
						}
					}
					if (plan_deleted) {
						delete_plans.add(old_plan);
					}
				}
			}
			// now delete the plans if they are not part of new plans
			for (ObjectPlan deletePlan : delete_plans) {
				mController.deleteObjectPlan(mActiveObject.ObjectID, deletePlan);
			}
			// set new plan parameters for editing
			// first parse plans if they are new or existant
			ArrayList<ObjectPlan> temp_old_plans = new ArrayList<ObjectPlan>(
					mActiveObject.ObjectPlans.values());
			mActiveObject.ObjectPlans.clear();
			// IDs are handed out rising from 1. An editor plan takes the ID of an old plan with
			// the same cloud ID, otherwise the same name, otherwise the same graphic; a plan
			// without a match takes the next ID no old plan and no earlier plan holds.
			int planIdHelper = 1;
			for (ObjectPlan plan : mObjectsEditorPlans) {
				boolean uniqueIdFound = false;
				plan.ObjectPlanNew = true;
				plan.ObjectPlanUploaded = false;
				while (!uniqueIdFound) {
					// loop through plans to find recycle plan
					uniqueIdFound = true;
					// Example: old plans 1 "Ground" and 2 "Roof", editor plans "Roof" and "New".
					// For "Roof", ID 1 collides with Ground, the scan restarts at 2 and the name
					// matches Roof, giving ID 2. "New" then starts at 3, finds no match or
					// collision, and takes 3.
					for (ObjectPlan old_plan : temp_old_plans) {
						if (!plan.ObjectPlanCloudID.isEmpty()
								&& plan.ObjectPlanCloudID.matches(Pattern
										.quote(old_plan.ObjectPlanCloudID))) {
							// plan with the same cloud id found
							planIdHelper = old_plan.ObjectPlanID;
							// A cloud ID match counts as uploaded unless the name or graphic
							// changed. A changed graphic also clears the cloud name and URL, and
							// device locations are copied only when both stayed the same.
							plan.ObjectPlanNew = false;
							plan.ObjectPlanUploaded = true;
							if (!plan.ObjectPlanName.matches(Pattern
									.quote(old_plan.ObjectPlanName))) {
								// name has changed, upload again
								plan.ObjectPlanUploaded = false;
							} else if (!plan.ObjectPlanGraphicString
									.matches(Pattern
											.quote(old_plan.ObjectPlanGraphicString))) {
								// graphic string has changed, upload again
								plan.ObjectPlanCloudName = "";
								plan.ObjectPlanCloudUrl = "";
								plan.ObjectPlanUploaded = false;
							} else {
								// copy old device locations
								plan.ObjectDeviceLocations = old_plan.ObjectDeviceLocations;
							}
							break;
						} else if (plan.ObjectPlanName.matches(Pattern
								.quote(old_plan.ObjectPlanName))) {
							// plan found with same name, reuse
							planIdHelper = old_plan.ObjectPlanID;
							// A name match reuses the old ID; device locations are copied only
							// when the graphic is also unchanged, and the upload flag stays false.
							plan.ObjectPlanNew = false;
							if (plan.ObjectPlanGraphicString.matches(Pattern
									.quote(old_plan.ObjectPlanGraphicString))) {
								// copy old device locations
								plan.ObjectDeviceLocations = old_plan.ObjectDeviceLocations;
							}
							break;
						} else if (plan.ObjectPlanGraphicString
								.matches(Pattern
										.quote(old_plan.ObjectPlanGraphicString))) {
							// graphic string found, reuse local plan
							planIdHelper = old_plan.ObjectPlanID;
							// A graphic match reuses the old ID and device locations and counts as
							// uploaded.
							plan.ObjectPlanNew = false;
							plan.ObjectDeviceLocations = old_plan.ObjectDeviceLocations;
							plan.ObjectPlanUploaded = true;
							break;
						}
						// A non-matching old plan holding the current candidate ID forces the next
						// candidate and a new scan.
						if (old_plan.ObjectPlanID == planIdHelper) {
							// planId already used, look for the next id
							uniqueIdFound = false;
							planIdHelper++;
							break;
						}
					}
					// A plan with no match must also skip IDs already given to earlier plans.
					if (uniqueIdFound && plan.ObjectPlanNew
							&& mActiveObject.ObjectPlans.containsKey(planIdHelper)) {
						uniqueIdFound = false;
						planIdHelper++;
					}
				}

				// add plan to object
				plan.ObjectPlanID = planIdHelper;
				mActiveObject.ObjectPlans.put(plan.ObjectPlanID, plan);
				planIdHelper++;
			}
			// save settings
			boolean setShortInterval = false;
			boolean setShortDate = false;
			// short date
			switch (mObjectsEditorShortInterval.getSelectedItemPosition()) {
			case 0:
				// off
				if (mActiveObject.ObjectShortInterval != 4) {
					mActiveObject.ObjectShortInterval = 4;
					mActiveObject.ObjectShortIntervalReduced = true;
					setShortInterval = true;
				}
				break;
			case 1:
				if (mActiveObject.ObjectShortInterval != 1) {
					mActiveObject.ObjectShortInterval = 1;
					mActiveObject.ObjectShortIntervalReduced = true;
					mActiveObject.ObjectShortDateDays = 0;
					mActiveObject.ObjectShortDateHours = mObjectsEditorShortDateHours
							.getValue();
					mActiveObject.ObjectShortDateMinutes = mObjectsEditorShortDateMinutes
							.getValue();
					setShortInterval = true;
				} else if (mActiveObject.ObjectShortDateHours != mObjectsEditorShortDateHours
						.getValue()
						|| mActiveObject.ObjectShortDateMinutes != mObjectsEditorShortDateMinutes
								.getValue()) {
					mActiveObject.ObjectShortDateDays = 0;
					mActiveObject.ObjectShortDateHours = mObjectsEditorShortDateHours
							.getValue();
					mActiveObject.ObjectShortDateMinutes = mObjectsEditorShortDateMinutes
							.getValue();
					setShortDate = true;
				}
				break;
			case 2:
				if (mActiveObject.ObjectShortInterval != 2) {
					// Computed before the interval is overwritten: switching from monthly (3) to
					// weekly gives reduced true, from any other interval reduced false.
					mActiveObject.ObjectShortIntervalReduced = (mActiveObject.ObjectShortInterval == 3);
					mActiveObject.ObjectShortInterval = 2;
					mActiveObject.ObjectShortDateDays = mObjectsEditorShortDateDays
							.getValue();
					mActiveObject.ObjectShortDateHours = mObjectsEditorShortDateHours
							.getValue();
					mActiveObject.ObjectShortDateMinutes = mObjectsEditorShortDateMinutes
							.getValue();
					setShortInterval = true;
				} else if (mActiveObject.ObjectShortDateDays != mObjectsEditorShortDateDays
						.getValue()
						|| mActiveObject.ObjectShortDateHours != mObjectsEditorShortDateHours
								.getValue()
						|| mActiveObject.ObjectShortDateMinutes != mObjectsEditorShortDateMinutes
								.getValue()) {
					mActiveObject.ObjectShortDateDays = mObjectsEditorShortDateDays
							.getValue();
					mActiveObject.ObjectShortDateHours = mObjectsEditorShortDateHours
							.getValue();
					mActiveObject.ObjectShortDateMinutes = mObjectsEditorShortDateMinutes
							.getValue();
					setShortDate = true;
				}
				break;
			case 3:
				if (mActiveObject.ObjectShortInterval != 3) {
					mActiveObject.ObjectShortInterval = 3;
					mActiveObject.ObjectShortIntervalReduced = false;
					// The monthly picker is 1-based and the stored day 0-based, so the comparison
					// and the stored value both subtract one.
					mActiveObject.ObjectShortDateDays = mObjectsEditorShortDateDays
							.getValue() - 1;
					mActiveObject.ObjectShortDateHours = mObjectsEditorShortDateHours
							.getValue();
					mActiveObject.ObjectShortDateMinutes = mObjectsEditorShortDateMinutes
							.getValue();
					setShortInterval = true;
				} else if (mActiveObject.ObjectShortDateDays != mObjectsEditorShortDateDays
						.getValue() - 1
						|| mActiveObject.ObjectShortDateHours != mObjectsEditorShortDateHours
								.getValue()
						|| mActiveObject.ObjectShortDateMinutes != mObjectsEditorShortDateMinutes
								.getValue()) {
					mActiveObject.ObjectShortDateDays = mObjectsEditorShortDateDays
							.getValue() - 1;
					mActiveObject.ObjectShortDateHours = mObjectsEditorShortDateHours
							.getValue();
					mActiveObject.ObjectShortDateMinutes = mObjectsEditorShortDateMinutes
							.getValue();
					setShortDate = true;
				}
				break;
			default:
				break;
			}
			// set long date
			boolean setLongInterval = false;
			boolean setLongDate = false;
			// Same split for the long test: a different interval sets setLongInterval, changed
			// date values on the same interval set only setLongDate.
			switch (mObjectsEditorLongInterval.getSelectedItemPosition()) {
			case 0:
				// off
				if (mActiveObject.ObjectLongInterval != 4) {
					mActiveObject.ObjectLongInterval = 4;
					mActiveObject.ObjectLongIntervalReduced = true;
					setLongInterval = true;
				}
				break;
			case 1:
				if (mActiveObject.ObjectLongInterval != 1) {
					mActiveObject.ObjectLongInterval = 1;
					mActiveObject.ObjectLongIntervalReduced = true;
					mActiveObject.ObjectLongDateMonths = mObjectsEditorLongDateMonths
							.getValue();
					mActiveObject.ObjectLongDateDays = mObjectsEditorLongDateDays
							.getValue();
					mActiveObject.ObjectLongDateHours = mObjectsEditorLongDateHours
							.getValue();
					mActiveObject.ObjectLongDateMinutes = mObjectsEditorLongDateMinutes
							.getValue();
					setLongInterval = true;
				} else if (mActiveObject.ObjectLongDateHours != mObjectsEditorLongDateHours
						.getValue()
						|| mActiveObject.ObjectLongDateMinutes != mObjectsEditorLongDateMinutes
								.getValue()
						|| mActiveObject.ObjectLongDateMonths != mObjectsEditorLongDateMonths
								.getValue()
						|| mActiveObject.ObjectLongDateDays != mObjectsEditorLongDateDays
								.getValue()) {
					mActiveObject.ObjectLongDateMonths = mObjectsEditorLongDateMonths
							.getValue();
					mActiveObject.ObjectLongDateDays = mObjectsEditorLongDateDays
							.getValue();
					mActiveObject.ObjectLongDateHours = mObjectsEditorLongDateHours
							.getValue();
					mActiveObject.ObjectLongDateMinutes = mObjectsEditorLongDateMinutes
							.getValue();
					setLongDate = true;
				}
				break;
			case 2:
				if (mActiveObject.ObjectLongInterval != 2) {
					// As for the short test, reduced is true only when the previous long interval
					// was 3.
					mActiveObject.ObjectLongIntervalReduced = (mActiveObject.ObjectLongInterval == 3);
					mActiveObject.ObjectLongInterval = 2;
					mActiveObject.ObjectLongDateMonths = mObjectsEditorLongDateMonths
							.getValue();
					mActiveObject.ObjectLongDateDays = mObjectsEditorLongDateDays
							.getValue();
					mActiveObject.ObjectLongDateHours = mObjectsEditorLongDateHours
							.getValue();
					mActiveObject.ObjectLongDateMinutes = mObjectsEditorLongDateMinutes
							.getValue();
					setLongInterval = true;
				} else if (mActiveObject.ObjectLongDateDays != mObjectsEditorLongDateDays
						.getValue()
						|| mActiveObject.ObjectLongDateMonths != mObjectsEditorLongDateMonths
								.getValue()
						|| mActiveObject.ObjectLongDateHours != mObjectsEditorLongDateHours
								.getValue()
						|| mActiveObject.ObjectLongDateMinutes != mObjectsEditorLongDateMinutes
								.getValue()) {
					mActiveObject.ObjectLongDateMonths = mObjectsEditorLongDateMonths
							.getValue();
					mActiveObject.ObjectLongDateDays = mObjectsEditorLongDateDays
							.getValue();
					mActiveObject.ObjectLongDateHours = mObjectsEditorLongDateHours
							.getValue();
					mActiveObject.ObjectLongDateMinutes = mObjectsEditorLongDateMinutes
							.getValue();
					setLongDate = true;
				}
				break;
			case 3:
				if (mActiveObject.ObjectLongInterval != 3) {
					mActiveObject.ObjectLongInterval = 3;
					mActiveObject.ObjectLongIntervalReduced = false;
					mActiveObject.ObjectLongDateMonths = mObjectsEditorLongDateMonths
							.getValue();
					mActiveObject.ObjectLongDateDays = mObjectsEditorLongDateDays
							.getValue();
					mActiveObject.ObjectLongDateHours = mObjectsEditorLongDateHours
							.getValue();
					mActiveObject.ObjectLongDateMinutes = mObjectsEditorLongDateMinutes
							.getValue();
					setLongInterval = true;
				} else if (mActiveObject.ObjectLongDateDays != mObjectsEditorLongDateDays
						.getValue()
						|| mActiveObject.ObjectLongDateMonths != mObjectsEditorLongDateMonths
								.getValue()
						|| mActiveObject.ObjectLongDateHours != mObjectsEditorLongDateHours
								.getValue()
						|| mActiveObject.ObjectLongDateMinutes != mObjectsEditorLongDateMinutes
								.getValue()) {
					mActiveObject.ObjectLongDateMonths = mObjectsEditorLongDateMonths
							.getValue();
					mActiveObject.ObjectLongDateDays = mObjectsEditorLongDateDays
							.getValue();
					mActiveObject.ObjectLongDateHours = mObjectsEditorLongDateHours
							.getValue();
					mActiveObject.ObjectLongDateMinutes = mObjectsEditorLongDateMinutes
							.getValue();
					setLongDate = true;
				}
				break;
			default:
				break;
			}
			// for all devices
			if (setShortInterval) {
				for (Node node : mController
						.getObjectDevices(mActiveObject.ObjectID)) {
					// set short interval for all devices
					node.NodeShortInterval = mActiveObject.ObjectShortInterval;
					if (mActiveObject.ObjectShortInterval == 4) {
						// off
						node.NodeAutoSelfEnabled = false;
						node.NodeAutoShortEnabled = false;
					} else {
						node.NodeAutoShortEnabled = true;
						node.NodeAutoSelfEnabled = node.NodeAutoLongEnabled;
						node.NodeShortIntervalSet = false;
						node.NodeShortDateSet = false;
						if (node.NodeShortInterval != 0) {
							node.NodeShortIntervalReduced = mActiveObject.ObjectShortIntervalReduced;
						} else {
							node.NodeShortIntervalReduced = false;
						}
					}
					node.NodeUploaded = false;
				}
				// set project not uploaded
				mActiveObject.ObjectProjectUploaded = false;
			} else if (setShortDate) {
				// set device short date not updated
				for (Node node : mController
						.getObjectDevices(mActiveObject.ObjectID)) {
					node.NodeShortDateSet = false;
					node.NodeUploaded = false;
				}
				// set project not uploaded
				mActiveObject.ObjectProjectUploaded = false;
			}
			if (setLongInterval) {
				for (Node node : mController
						.getObjectDevices(mActiveObject.ObjectID)) {
					// set long interval for all devices
					node.NodeLongInterval = mActiveObject.ObjectLongInterval;
					if (mActiveObject.ObjectLongInterval == 4) {
						// off
						node.NodeAutoSelfEnabled = false;
						node.NodeAutoLongEnabled = false;
					} else {
						node.NodeAutoLongEnabled = true;
						node.NodeAutoSelfEnabled = node.NodeAutoShortEnabled;
						node.NodeLongIntervalSet = false;
						node.NodeLongDateSet = false;
						if (node.NodeLongInterval != 0) {
							node.NodeLongIntervalReduced = mActiveObject.ObjectLongIntervalReduced;
						} else {
							node.NodeLongIntervalReduced = false;
						}
					}
					node.NodeUploaded = false;
				}
				// set project not uploaded
				mActiveObject.ObjectProjectUploaded = false;
			} else if (setLongDate) {
				// set device long date not updated
				for (Node node : mController
						.getObjectDevices(mActiveObject.ObjectID)) {
					node.NodeLongDateSet = false;
					node.NodeUploaded = false;
				}
				// set project not uploaded
				mActiveObject.ObjectProjectUploaded = false;
			}
			// set object changed
			mActiveObject.ObjectProjectUploaded = false;
			mActiveObject.ObjectBuildingUploaded = false;
			mActiveObject.ObjectModified = mController.getTimestamp();
			// make change in database
			mController.saveData(true);
			// refresh the objects
			updateObjects();
			return true;
		} else {
			AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());

			alert.setTitle(getString(R.string.objects_create_error_title));
			if (temp_error == 1)
				alert.setMessage(getString(R.string.objects_create_error_no_name));
			else if (temp_error == 2)
				alert.setMessage(getString(R.string.objects_create_error_name_non_unique));
			alert.setPositiveButton(
					getString(R.string.objects_create_error_ok),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog,
								int whichButton) {
						} });

			alert.show();
			return false;
		}
	}

	/**
	 * check if object name is valid and unique
	 * 
	 * @param name
	 * @return 0=correct, 1=empty, 2=not unique
	 */
	public int checkObjectName(String name) {
		if (name.length() == 0) {
			// empty string
			return 1;
		}
		// Uniqueness is skipped while editing, so saving an object under its current name is not
		// rejected as a duplicate.
		if (mEditing) {
			// editing old project, no need to check uniqueness
			return 0;
		}
		// check if name is not unique
		if (!mController.isObjectNameAvailable(name)) {
			// name not unique
			return 2;
		}
		return 0;
	}

    // --- GPS LOCATOR ---
    public void startGPSthread() {
        // The coordinate and address fields are disabled until the worker's posts re-enable them:
        // coordinates after the first post, address fields after the last.
        mObjectsEditorLatitude.setEnabled(false);
        mObjectsEditorLongitude.setEnabled(false);
        mObjectsEditorStreet.setEnabled(false);
        mObjectsEditorPostal.setEnabled(false);
        mObjectsEditorCity.setEnabled(false);
        mObjectsEditorCountry.setEnabled(false);
        mObjectsEditorRegion.setEnabled(false);

        // The position read and reverse geocoding run on a worker thread, and every view change is
        // posted to mHandler.
        Thread gpsThread = new Thread(new Runnable() {
            public void run() {
                final double temp_long = mController.getLongitude();
                final double temp_lat = mController.getLatitude();

                mHandler.post(new Runnable() {
                    public void run() {
                        // Latitude and longitude both 0 count as no fix and show the GPS error
                        // toast instead of filling the fields.
                        if (temp_long == 0 && temp_lat == 0) {
                            Toast.makeText(getActivity(), getString(R.string.gps_error), Toast.LENGTH_LONG).show();
                        } else {
                            mObjectsEditorLatitude.setText(Double.toString(temp_lat));
                            mObjectsEditorLongitude.setText(Double.toString(temp_long));
                        }
                        mObjectsEditorLatitude.setEnabled(true);
                        mObjectsEditorLongitude.setEnabled(true);
                    }
                });

                // Reverse geocoding only runs with a fix, and only the first address is used.
                if (temp_long != 0 || temp_lat != 0) {
                    List<Address> addresses = locateAddress(temp_lat, temp_long);
                    if (addresses != null && !addresses.isEmpty()) {
                        // Street and house number are joined with a space, "Main Street" and "12"
                        // giving "Main Street 12"; a house number alone becomes the street text.
                        String tf = addresses.get(0).getThoroughfare();
                        String subTf = addresses.get(0).getSubThoroughfare();
                        if (subTf != null) {
                            if (tf == null) {
                                tf = subTf;
                            } else {
                                tf += " " + subTf;
                            }
                        }
                        String locality = addresses.get(0).getLocality();
                        if (locality == null)
                            locality = "";
                        String admin = addresses.get(0).getAdminArea();
                        if (admin == null)
                            admin = "";
                        String cou = addresses.get(0).getCountryName();
                        if (cou == null)
                            cou = "";
                        String pos = addresses.get(0).getPostalCode();
                        if (pos == null)
                            pos = "";
                        String knownName = addresses.get(0).getFeatureName();
                        if (knownName == null)
                            knownName = "";

                        final String address = tf;
                        final String city = locality;
                        final String state = admin;
                        final String country = cou;
                        final String postalCode = pos;
                        final String buildingName = knownName;

                        // Only non-empty geocoder values overwrite the fields, so parts already
                        // typed survive a partial answer.
                        mHandler.post(new Runnable() {
                            public void run() {
                                if (!postalCode.isEmpty()) {
                                    mObjectsEditorPostal.setText(postalCode);
                                }
                                if (!city.isEmpty()) {
                                    mObjectsEditorCity.setText(city);
                                }
                                if (!country.isEmpty()) {
                                    mObjectsEditorCountry.setText(country);
                                }
                                if (!state.isEmpty()) {
                                    mObjectsEditorRegion.setText(state);
                                }
                                if (!address.isEmpty()) {
                                    mObjectsEditorStreet.setText(address);
                                }
                                if (!buildingName.isEmpty()) {
                                    mObjectsEditorBuildingName.setText(buildingName);
                                }

                            }
                        });
                    }
                }

                // Posted after the fill runnable, so the address fields are enabled again only
                // once any geocoded values have been written.
                mHandler.post(new Runnable() {
                    public void run() {
                        mObjectsEditorPostal.setEnabled(true);
                        mObjectsEditorCity.setEnabled(true);
                        mObjectsEditorCountry.setEnabled(true);
                        mObjectsEditorRegion.setEnabled(true);
                        mObjectsEditorStreet.setEnabled(true);
                    }
                });
            }
        });

        gpsThread.setName("GPS Thread");
        gpsThread.start();
    }

    /**
     * With GPS off the user is asked first; confirming enables GPS in the controller and starts
     * the lookup.
     */
    public void getLocation() {
        if (mController.isGPSEnabled()) {
            startGPSthread();
        } else {
            final AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
            alert.setTitle(getString(R.string.gps_query_title));
            alert.setMessage(getString(R.string.gps_query_message));
            alert.setPositiveButton(getString(R.string.objects_create_error_ok), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    mController.setGPSEnabled(true);
                    startGPSthread();
                    dialog.dismiss();
                }
            });
            alert.setNegativeButton(getString(R.string.Cancel_Noun), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    dialog.dismiss();
                }
            });
            alert.show();
        }
    }

    /**
     * Asks the platform Geocoder for at most one address; an IOException returns null, and an
     * empty list is possible too.
     */
    public List<Address> locateAddress(double latitude, double longitude) {
        Geocoder geocoder = new Geocoder(getActivity(), Locale.getDefault());
        List<Address> addresses = null;
        try {
            addresses = geocoder.getFromLocation(latitude, longitude, 1);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        return addresses;
    }

    // --- SYMBOL CALLBACKS ---
    @Override
    public void setSymbol(String dataString) {
        if (mPlanNew) {
            if (!dataString.isEmpty()) {
                ObjectPlan plan = new ObjectPlan();
                boolean unique = false;
                int i = 0;
                // Number the default plan name until it differs from all existing plan names
                while (unique==false) {
                    unique = true;
                    // The default name starts at the current plan count and counts up until no
                    // plan has it: with plans "#0" and "#1" it tries "#2", and if "#2" exists,
                    // "#3".
                    plan.ObjectPlanName = getString(R.string.Default_Plan_Name) + " #" + Integer.toString(mObjectsEditorPlans.size() + i);
                    for (ObjectPlan compare_plan:mObjectsEditorPlans){
                        if (plan.ObjectPlanName.matches(Pattern.quote(compare_plan.ObjectPlanName))) {
                            unique = false;
                            i++;
                            break;
                        }
                    }
                }
                plan.ObjectPlanGraphicString = dataString;
                plan.reshufflePlannedIDs();
                preparePlan(plan);
            }
        } else if (mPlanEdit) {
            if (!dataString.isEmpty()) {
                // The plan is removed and rebuilt through preparePlan, so its row moves to the end
                // of the list.
                mObjectsEditorPlans.remove(mActivePlan);
                mObjectsEditorPlansList.removeView(mActiveView);
                mActivePlan.ObjectPlanGraphicString = dataString;
                preparePlan(mActivePlan);
            }
        } else {
            if (dataString.isEmpty()) {
                mObjectsEditorSymbolString = "";
            } else {
                GlideApp.with(getActivity()).load(dataString).circleCrop().into(mObjectsEditorSymbol);
                mObjectsEditorSymbolString = dataString;
            }
        }
    }

    @Override
    public void displayImage(String imgUrl) {
    }

    @Override
    public void permissionGranted() {
    }

    @Override
    public void permissionGrantedAlternate(boolean export) {
    }

    /**
     * The view's tag is its plan, so plan and row are removed together.
     */
    @Override
    public void dismiss(View view) {
        mObjectsEditorPlans.remove(view.getTag());
        mObjectsEditorPlansList.removeView(view);
    }

    // --- AGREEMENT LOGIC ---
    public void setAgreement(boolean user) {
        mUserAgreementCheck.setVisibility(View.GONE);
        mUserAgreementCheckText.setVisibility(View.GONE);
        mDataDisagreementCheck.setVisibility(View.GONE);
        mDataDisagreementCheckText.setVisibility(View.GONE);

        mFinishedLoadingAgreement = false;
        mAgreementScroll.scrollTo(0, 0);

        if (user) {
            mDataAgreementText.setVisibility(View.GONE);
            mUserAgreementText.setVisibility(View.VISIBLE);
            mHandler.postDelayed(agreementLoadingRunnerUser, 250);
            mUserAgreementText.loadDataWithBaseURL(null, mController.getAgreementText(true), "text/html", "utf-8", null);
        } else {
            mUserAgreementText.setVisibility(View.GONE);
            mDataAgreementText.setVisibility(View.VISIBLE);
            mHandler.postDelayed(agreementLoadingRunnerData, 250);
            mDataAgreementText.loadDataWithBaseURL(null, mController.getAgreementText(false), "text/html", "utf-8", null);
        }
        updateTitle();
    }

    // --- LISTENERS IMPLEMENTATION ---
    @Override
    public void finishedLoading() {
        if (mController.getLoginLevel() != MainActivity.LoginLevel.GUEST) {
            mController.saveData(true);
        }
        mController.adaptSettings(false, true);
        if (mController.acknowledgedUserAgreement()) {
            if (mController.seenDataAgreement()) {
                mMenuActive = MENU_OBJECTS;
                mMainMenu.setVisibility(View.VISIBLE);
                mTopHelp.setVisibility(View.VISIBLE);
                loadUserAgreementWindow(false);
            } else {
                // Starting straight at the data step clears mUserActive, so the agree box finishes
                // the data step.
                mUserActive = false;
                mMenuActive = MENU_DATA_AGREEMENT;
                mMainMenu.setVisibility(View.GONE);
                mBottomBar.setVisibility(View.GONE);
                mTopHelp.setVisibility(View.GONE);
                loadUserAgreementWindow(true);
                setAgreement(false);
            }
        } else {
            mMenuActive = MENU_USER_AGREEMENT;
            mMainMenu.setVisibility(View.GONE);
            mBottomBar.setVisibility(View.GONE);
            mTopHelp.setVisibility(View.GONE);
            loadUserAgreementWindow(true);
            setAgreement(true);
        }
        loadCloudLoadingScreen(false);
        updateTitle();
        updateObjects();
    }

    /**
     * A cancel reported while the loading screen is up is handled as a back press.
     */
    @Override
    public void canceledLoading() {
        if (mMenuActive == MENU_CLOUD_LOADING) {
            BackPressed();
        }
    }

    /**
     * Returns true while an automatic retry is wanted: errors one to three return true, and the
     * fourth shows the retry button and returns false. Outside the loading screen it always
     * returns false.
     */
    @Override
    public boolean errorLoading() {
        if (mMenuActive == MENU_CLOUD_LOADING) {
            if (mCloudCounter < 3) {
                mCloudCounter++;
                mCloudLoadingStatus.setText(getString(R.string.cloud_loading_error_retry));
                mCloudLoadingRetry.setVisibility(View.INVISIBLE);
                mCloudLoadingRetry.setEnabled(false);
                return true;
            } else {
                mCloudLoadingProgress.setVisibility(View.INVISIBLE);
                mCloudLoadingStatus.setText(getString(R.string.cloud_loading_error));
                mCloudLoadingRetry.setVisibility(View.VISIBLE);
                mCloudLoadingRetry.setEnabled(true);
                mCloudCounter++;
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * Only acts on the loading screen; a top message clears the lower line, otherwise the top line
     * gets the display load text.
     */
    @Override
    public void updateLoadingMessage(String message, boolean messageTop) {
        if (mMenuActive == MENU_CLOUD_LOADING) {
            mCloudLoadingProgress.setVisibility(View.VISIBLE);
            if (messageTop) {
                mCloudLoadingStatusTop.setText(message);
                mCloudLoadingStatus.setText("");
            } else {
                mCloudLoadingStatusTop.setText(getString(R.string.cloud_display_load));
                mCloudLoadingStatus.setText(message);
            }
        }
    }

    /**
     * A newly found network changes which objects are active, so the list is rebuilt when it is
     * showing.
     */
    @Override
    public void networkFound() {
        if (mMenuActive == MENU_OBJECTS) {
            updateObjects();
        }
    }

    /**
     * After a cancel finishes, the controller logs out without saving.
     */
    @Override
    public void cancelDone() {
        mController.logoutNoSave();
    }

    // --- SHORT AND LONG INTERVAL/DATE ACKS AND TIMEOUTS ---
    @Override
    public void shortIntervalUpdateAckReceived(int NodeID) {
        if (mIntervalUpdateStarting && !mIntervalUpdateLong && !mIntervalDateStarting) {
            if (NodeID == mNodesToUpdateShort.get(mIntervalUpdateCounter)) {
                try {
                    Node node = mController.getDevice(NodeID);
                    node.NodeShortIntervalSet = true;
                    node.NodeUploaded = false;
                    mIntervalUpdateSuccess = true;
                } catch (NodeNotFoundError nodeNotFoundError) {
                    nodeNotFoundError.printStackTrace();
                }
                mIntervalUpdateCounter++;
                nextIntervalUpdateShort();
            }
        }
    }

    /**
     * Same as the short ack, for the long part of an interval run.
     */
    @Override
    public void longIntervalUpdateAckReceived(int NodeID) {
        if (mIntervalUpdateStarting && mIntervalUpdateLong && !mIntervalDateStarting) {
            if (NodeID == mNodesToUpdateLong.get(mIntervalUpdateCounter)) {
                try {
                    Node node = mController.getDevice(NodeID);
                    node.NodeLongIntervalSet = true;
                    node.NodeUploaded = false;
                    mIntervalUpdateSuccess = true;
                } catch (NodeNotFoundError nodeNotFoundError) {
                    nodeNotFoundError.printStackTrace();
                }
                mIntervalUpdateCounter++;
                nextIntervalUpdateLong();
            }
        }
    }

    /**
     * A timeout for the current node records an error and moves on to the next node, so one
     * unreachable node does not stop the run.
     */
    @Override
    public void shortIntervalUpdateTimeout(int NodeID) {
        if (mIntervalUpdateStarting && !mIntervalUpdateLong && !mIntervalDateStarting) {
            if (NodeID == mNodesToUpdateShort.get(mIntervalUpdateCounter)) {
                mIntervalUpdateError = true;
                mIntervalUpdateCounter++;
                nextIntervalUpdateShort();
            }
        }
    }

    @Override
    public void longIntervalUpdateTimeout(int NodeID) {
        if (mIntervalUpdateStarting && mIntervalUpdateLong && !mIntervalDateStarting) {
            if (NodeID == mNodesToUpdateLong.get(mIntervalUpdateCounter)) {
                mIntervalUpdateError = true;
                mIntervalUpdateCounter++;
                nextIntervalUpdateLong();
            }
        }
    }

    /**
     * Counts only during the short part of a date run; a matching ack marks the node's short date
     * as set.
     */
    @Override
    public void shortDateUpdateAckReceived(int NodeID) {
        if (mIntervalUpdateStarting && !mIntervalUpdateLong && mIntervalDateStarting) {
            if (NodeID == mNodesToUpdateShort.get(mIntervalUpdateCounter)) {
                try {
                    Node node = mController.getDevice(NodeID);
                    node.NodeShortDateSet = true;
                    node.NodeUploaded = false;
                    mIntervalUpdateSuccess = true;
                } catch (NodeNotFoundError nodeNotFoundError) {
                    nodeNotFoundError.printStackTrace();
                }
                mIntervalUpdateCounter++;
                nextDateUpdateShort();
            }
        }
    }

    /**
     * Counts only during the long part of a date run; a matching ack marks the node's long date as
     * set.
     */
    @Override
    public void longDateUpdateAckReceived(int NodeID) {
        if (mIntervalUpdateStarting && mIntervalUpdateLong && mIntervalDateStarting) {
            if (NodeID == mNodesToUpdateLong.get(mIntervalUpdateCounter)) {
                try {
                    Node node = mController.getDevice(NodeID);
                    node.NodeLongDateSet = true;
                    node.NodeUploaded = false;
                    mIntervalUpdateSuccess = true;
                } catch (NodeNotFoundError nodeNotFoundError) {
                    nodeNotFoundError.printStackTrace();
                }
                mIntervalUpdateCounter++;
                nextDateUpdateLong();
            }
        }
    }

    /**
     * A short date timeout for the current node records an error and advances.
     */
    @Override
    public void shortDateUpdateTimeout(int NodeID) {
        if (mIntervalUpdateStarting && !mIntervalUpdateLong && mIntervalDateStarting) {
            if (NodeID == mNodesToUpdateShort.get(mIntervalUpdateCounter)) {
                mIntervalUpdateError = true;
                mIntervalUpdateCounter++;
                nextDateUpdateShort();
            }
        }
    }

    /**
     * A long date timeout for the current node records an error and advances.
     */
    @Override
    public void longDateUpdateTimeout(int NodeID) {
        if (mIntervalUpdateStarting && mIntervalUpdateLong && mIntervalDateStarting) {
            if (NodeID == mNodesToUpdateLong.get(mIntervalUpdateCounter)) {
                mIntervalUpdateError = true;
                mIntervalUpdateCounter++;
                nextDateUpdateLong();
            }
        }
    }

    /**
     * During the enable step an ack for the current node only sets success and advances; no node
     * flags are changed here.
     */
    @Override
    public void autoEnableAckReceived(int NodeID) {

        if (mIntervalEnable) {
            if (NodeID == mNodesToUpdateEnables.get(mIntervalUpdateCounter)) {
                mIntervalUpdateSuccess = true;
                mIntervalUpdateCounter++;
                nextAutoTestEnable();
            }
        }
    }

    /**
     * An enable timeout for the current node records an error and advances.
     */
    @Override
    public void autoEnableTimeout(int NodeID) {
        if (mIntervalEnable) {
            if (NodeID == mNodesToUpdateEnables.get(mIntervalUpdateCounter)) {
                mIntervalUpdateError = true;
                mIntervalUpdateCounter++;
                nextAutoTestEnable();
            }
        }
    }

    /**
     * Hides the retry button, resets the error count so automatic retries apply again, and
     * restarts cloud loading.
     */
    public void CloudLoadingRetry() {
        mCloudLoadingRetry.setVisibility(View.INVISIBLE);
        mCloudLoadingRetry.setEnabled(false);
        mCloudCounter = 0;
        mController.loadCloudData();
    }

    // --- GRAPHICAL CLOUD STATUS OVERWRITE ---
    @Override
    public void cloudStatusIdle() {
        // The cloud status callbacks post their work to mHandler, so view changes run on the
        // thread that created the fragment; idle clears both error flags and hides the icons.
        mHandler.post(new Runnable() {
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
        // Checked before posting and again inside the runnable, since an error runnable posted in
        // between may already have set the flag.
        if (!mCloudStatusDownloadErrorDetected) {
            mHandler.post(new Runnable() {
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

    /**
     * The error icon is shown and the flag set, so later download updates keep it until idle.
     */
    @Override
    public void cloudStatusDownloadError() {
        mHandler.post(new Runnable() {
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

    //==============================================================================================
    // Cloud Status Listener
    //==============================================================================================

    /**
     * Shows the cloud upload icon, unless an upload error has already been shown
     */
    public void cloudStatusUpload() {
        // Same double check as for downloads, using the upload error flag.
        if (!mCloudStatusUploadErrorDetected) {
            mHandler.post(new Runnable() {

                @Override
                public void run() {
                    if (mCloudStatusUploadErrorDetected) return;
                    GlideApp.with(getActivity())
                            .load(R.drawable.cloud_status_up)
                            .into(mTopCloudStatusImage);
                    // Make the image view visible
                    mTopCloudStatusImage.setVisibility(View.VISIBLE);

                    if (mEditTopCloudStatusImage != null) {
                        GlideApp.with(getActivity())
                                .load(R.drawable.cloud_status_up)
                                .into(mEditTopCloudStatusImage);
                        // Make the image view visible
                        mEditTopCloudStatusImage.setVisibility(View.VISIBLE);
                    }
                }
            });
        }
    }

    /**
     * Shows the cloud upload error icon and remembers that an error occurred
     */
    public void cloudStatusUploadError() {
        mHandler.post(new Runnable() {

            @Override
            public void run() {
                mCloudStatusUploadErrorDetected = true;
                GlideApp.with(getActivity())
                        .load(R.drawable.cloud_status_up_error)
                        .into(mTopCloudStatusImage);
                // Make the image view visible
                mTopCloudStatusImage.setVisibility(View.VISIBLE);

                if (mEditTopCloudStatusImage != null) {
                    GlideApp.with(getActivity())
                            .load(R.drawable.cloud_status_up_error)
                            .into(mEditTopCloudStatusImage);
                    // Make the image view visible
                    mEditTopCloudStatusImage.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    public void cloudStatusCommand() {}

    public void cloudStatusCommandError() {}

    /**
     * Refreshes the objects once a cloud image has been loaded
     */
    public void cloudStatusImageLoaded() {
        // A loaded image can change a row's symbol, so the list is rebuilt.
        updateObjects();
    }

    /**
     * Saves the data once all cloud images are finished, unless logged in as a guest
     */
    public void cloudStatusImagesFinished() {
        // After all images have finished, non-guests save with saveData(false).
        if (mController.getLoginLevel() != MainActivity.LoginLevel.GUEST) {
            mController.saveData(false);
        }

    }

}
