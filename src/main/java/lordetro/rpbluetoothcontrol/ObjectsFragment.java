package lordetro.rpbluetoothcontrol;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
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
import java.util.ArrayList;
import java.util.LinkedHashMap;

/**
 * Fragment that lists objects and hosts their editor, filter, search and agreement windows; it
 * receives cloud, loading, test time, image, back and dismiss callbacks.
 */
public class ObjectsFragment extends Fragment implements CloudStatusListener, LoadingListener, TestTimeListener, ImageListener, BackListener, DismissListener
{
	private View mRootView;
	private static final String OBJECT_TAG = "object_fragment_state";
	private static final String TAG = "objects_fragment";

	private static final int ERROR_NONE = 0;
	private static final int ERROR_NO_NAME = 1;
	private static final int ERROR_DUPLICATE = 2;
	private static final int MAX_RETRIES = 3;

	/**
	 * This Handler is bound to the thread that creates the fragment, so every posted runnable runs
	 * on that thread.
	 */
	private Handler mHandler = new Handler();
	private boolean mLoading;
	private ActivityController mController;
	private View mActiveView;
	private RPObject mActiveObject;
	private ObjectPlan mActivePlan;
	private LinearLayout mMainLayout, mBottomBar, mObjectsSymbolsMenu, mObjectsSymbolsBG, mObjectsSymbolsCancel, mTopHelp, mMainMenu, mObjectsHelpOverlay;
	private TextView mObjectsTitle, mObjectsSymbolsCamera, mObjectsSymbolsFile;
	private RecyclerView mObjectsList;
	private RecyclerListAdapter mRecycleAdapter;
	private ImageView mTopLogo, mTopCloudStatusImage, mBottomHelpImage;

	private EditText mObjectsSearchBar;
	private static final boolean mDebugLog = false;

	private static final int MENU_CLOUD_LOADING = 0;
	private static final int MENU_OBJECTS = 1;
	private static final int MENU_OBJECTS_EDITOR = 2;
	private static final int MENU_USER_AGREEMENT = 3;
	private static final int MENU_DATA_AGREEMENT = 4;
	private static final int MENU_FILTER = 5;

	private ScrollView mAgreementScroll;
	private View mBottomAdd, mBottomClose, mBottomFilter, mBottomRefresh, mBottomSearch, mBottomSearchExtras;
	private LinearLayout mBottomMenu;
	private FrameLayout mBottomSearchExtrasGroups, mBottomSearchExtrasNodes, mBottomSearchExtrasObjects;
	private ImageView mBottomSearchExtrasGroupsCheckmark, mBottomSearchExtrasNodesCheckmark, mBottomSearchExtrasObjectsCheckmark;
	private ProgressBar mCloudLoadingProgress;
	private Button mCloudLoadingRetry;
	private TextView mCloudLoadingStatus, mCloudLoadingStatusTop;
	private WebView mDataAgreementText;
	private FrameLayout mDataDisagreementCheck;
	private ImageView mDataDisagreementCheckMark;
	private TextView mDataDisagreementCheckText;
	private ImageView mEditTopCloudStatusImage;
	private boolean mEditing;
	private LinearLayout mEditorLayout;
	private DynamicButton mHelpObject;
	private Button mIntervalUpdateStatusOK;
	private TextView mIntervalUpdateStatusProgressText;
	private LinearLayout mIntervalUpdateStatusProgressWindow;
	private TextView mIntervalUpdateStatusResult;
	private int mMenuActive;
	private EditText mObjectsEditorBuildingName, mObjectsEditorCity, mObjectsEditorCountry, mObjectsEditorLatitude, mObjectsEditorLongitude, mObjectsEditorName, mObjectsEditorPostal, mObjectsEditorRegion, mObjectsEditorStreet;
	private NumberPicker mObjectsEditorLongDateDays, mObjectsEditorLongDateHours, mObjectsEditorLongDateMinutes, mObjectsEditorLongDateMonths, mObjectsEditorLongOClock;
	private NumberPicker mObjectsEditorShortDateDays, mObjectsEditorShortDateHours, mObjectsEditorShortDateMinutes, mObjectsEditorShortOClock;
	private Spinner mObjectsEditorLongInterval, mObjectsEditorShortInterval;
	private LinearLayout mObjectsEditorPlansList;
	private Button mObjectsEditorSave;
	private ImageView mObjectsEditorSymbol;
	private String mObjectsEditorSymbolString;
	private TextView mObjectsEditorTitle;
	private ImageView mObjectsFiltersAllCheckMark, mObjectsFiltersAvailableCheckMark;
	private SeekBar mObjectsFiltersPerimeterBar;
	private FrameLayout mObjectsFiltersPerimeterCheck;
	private ImageView mObjectsFiltersPerimeterCheckBackground, mObjectsFiltersPerimeterCheckMark;
	private TextView mObjectsFiltersPerimeterText, mObjectsFiltersPerimeterTitle;
	private boolean mPlanEdit, mPlanImage, mPlanNew;
	private FrameLayout mUserAgreementCheck;
	private ImageView mUserAgreementCheckMark;
	private TextView mUserAgreementCheckText;
	private WebView mUserAgreementText;
	private View mWindowBottomHelp, mWindowCloudLoading, mWindowEditor, mWindowFilter, mWindowTestStatus, mWindowTopHelp, mWindowUserAgreement;

	private ArrayList<Integer> mObjectIDs = new ArrayList<>();
	private ArrayList<Integer> mFilteredObjectIDs = new ArrayList<>();
	private ArrayList<ObjectPlan> mObjectsEditorPlans = new ArrayList<>();
	private ArrayList<Integer> mNodesToUpdateShort = new ArrayList<>();
	private ArrayList<Integer> mNodesToUpdateLong = new ArrayList<>();
	private ArrayList<Integer> mNodesToUpdateEnables = new ArrayList<>();
	private ArrayList<RecyclerDriver> mRdList = new ArrayList<>();

	private LinkedHashMap<Integer, ArrayList<String>> mSearchableTextsObjects = new LinkedHashMap<>();
	private LinkedHashMap<Integer, ArrayList<String>> mSearchableTextsGroups = new LinkedHashMap<>();
	private LinkedHashMap<Integer, ArrayList<String>> mSearchableTextsNodes = new LinkedHashMap<>();
	private ArrayList<Integer> mSearchResultObjectIDs = new ArrayList<>();

	private boolean mCloudStatusDownloadErrorDetected = false;
	private boolean mCloudStatusUploadErrorDetected = false;
	private boolean mUserActive = true;
	private boolean mFinishedLoadingAgreement = false;
	private boolean mSearchBarHasFocus = false;
	private boolean mUseSearchFilter = false;
	private boolean mUseSearchFilterObjects = true;
	private boolean mUseSearchFilterGroups = true;
	private boolean mUseSearchFilterNodes = true;
	private CharSequence mSearchFilter = "";
	private boolean mIntervalUpdateStarting = false;
	private boolean mIntervalUpdateLong = false;
	private boolean mIntervalUpdateReduced = false;
	private boolean mIntervalDateStarting = false;
	private boolean mIntervalUpdateError = false;
	private boolean mIntervalUpdateSuccess = false;
	private boolean mAgreementChecked = false;
	private boolean mDisagreementChecked = false;
	private boolean mHelpOpen = false;
	private boolean mIntervalEnable = false;
	private boolean mSavedEditDataShortDaysWeekly = false;
	private boolean mSavedEditDataShortDaysMonthly = false;
	private int mSavedEditDataShortDays = 0;
	private int mCloudCounter = 0;
	private int mIntervalUpdateCounter = 0;
	private long mIntervalUpdateTime = 0L;
	private boolean mFirstOpen = false;

	// Polls until the agreement text has loaded, then shows the user agreement checkbox
	Runnable agreementLoadingRunnerUser = new Runnable()
	{
		@Override
		public void run()
		{
			// This runs every 250 ms until mFinishedLoadingAgreement is set; then the scroll is
			// reset to the top and the checkbox is shown 100 ms later.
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
			// Same polling as agreementLoadingRunnerUser, but it reveals both the user agreement
			// and the data disagreement checkboxes.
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

	View.OnClickListener mainClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			// The tag must be an Integer object ID; a null tag throws NullPointerException on
			// unboxing and any other type throws ClassCastException.
			int arg = (int) v.getTag();
			// The object is chosen before the lights check and the switch to the groups screen.
			mController.chooseObject(true, arg);
			mController.checkLightsObject(arg);
			mController.swapFragment(MainActivity.FragmentID.GROUPS);
		}
	};

	View.OnLongClickListener longClickListener = new View.OnLongClickListener()
	{
		@Override
		public boolean onLongClick(View v)
		{
			int arg = (int) v.getTag();
			mController.chooseObject(true, arg);
			mActiveObject = mController.getObject(arg);

			// JANITOR users go straight to the editor; every other level must confirm in a dialog
			// first.
			if (mController.getUserLevelByProject(arg) == MainActivity.UserLevel.JANITOR)
				prepareEditor(true);
			else
			{
				// The edit confirmation names the object through getFullName().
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
			// Returning false leaves the long press unconsumed, so the view can still deliver its
			// normal click when the finger lifts, which runs mainClickListener as well.
			return false;
		}
	};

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

	View.OnClickListener deleteClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View view)
		{
			boolean isEmpty = true;
			final int arg = (int) view.getTag();

			// JANITOR users cannot delete objects; the click is ignored without any dialog.
			if (mController.getUserLevelByProject(arg) == MainActivity.UserLevel.JANITOR)
				return;

			// Deletion is refused while any node removed from this object still exists as a
			// device, or while the object still has devices of its own.
			for (int remRN : mController.getObject(arg).ObjectRemovedNodes)
			{
				if (mController.hasDevice(remRN))
				{
					isEmpty = false;
					break;
				}
			}

			// isEmpty stays true only when no removed node was found among the devices.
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
						// The object is deleted before the list is rebuilt, so updateObjects() no
						// longer shows it.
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

	TextView.OnEditorActionListener keyboardHider = new TextView.OnEditorActionListener()
	{
		@Override
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
		{
			// Soft keyboard actions usually arrive with a null event, so only a hardware Enter key
			// hides the keyboard here; returning false leaves the action to default handling.
			if (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)
			{
				InputMethodManager in = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
				in.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
				return true;
			}
			return false;
		}
	};

	public static ObjectsFragment newInstance()
	{ return new ObjectsFragment(); }

	@Override
	public void onCreate(Bundle savedInstanceState)
	{ super.onCreate(savedInstanceState); }

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// Inflate the layout for this fragment
		if (mRootView == null)
		{
			mRootView = inflater.inflate(R.layout.fragment_objects, container, false);
			// newInstance sets no arguments, so a bundle must be attached before the view is
			// created; a missing OBJECT_TAG key reads as false.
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

			mObjectsSearchBar.addTextChangedListener(new TextWatcher()
			{
				@Override
				public void beforeTextChanged(CharSequence cs, int a, int b, int c)
				{}

				@Override
				public void onTextChanged(CharSequence s, int a, int b, int c)
				{
					// Text is copied into mSearchFilter only while mUseSearchFilter is set;
					// anything typed otherwise is not applied until the next change.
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
			mObjectsSearchBar.setOnFocusChangeListener(new View.OnFocusChangeListener()
			{
				@Override
				public void onFocusChange(View v, boolean hasFocus)
				{
					// Losing focus also hides the soft keyboard, so clearing focus elsewhere is
					// enough to dismiss it.
					mSearchBarHasFocus = hasFocus;
					if (!hasFocus)
					{
						InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
					}
				}
			});

			// A touch on the top bar drops search focus, which hides the keyboard; returning false
			// lets the touch continue to normal handling.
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

			// The middle area drops search focus the same way as the top bar.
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

			// The bottom bar drops search focus the same way as the top bar.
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

			// The list drops search focus the same way, without consuming scrolls or item taps.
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

			// mController must already be set here, since it is passed to the adapter and cast to
			// Activity for the layout manager; the adapter shares mRdList rather than holding its
			// own list.
			mRecycleAdapter = new RecyclerListAdapter(mRdList, 0, mController);
			mRecycleAdapter.mainClickListener = mainClickListener;
			mRecycleAdapter.longClickListener = longClickListener;
			mRecycleAdapter.menuClickListener = menuClickListener;
			mRecycleAdapter.deleteClickListener = deleteClickListener;
			// The white logo is handed to the adapter as its placeholder image.
			mRecycleAdapter.placeholder = getResources().getDrawable(R.drawable.rplogo_white);

			// Adapter changes never resize the RecyclerView itself, so it skips a full layout pass
			// on updates.
			mObjectsList.setHasFixedSize(true);

			// use a linear layout manager
			RecyclerView.LayoutManager mRecycleLayoutManager = new LinearLayoutManager((Activity) mController);
			mObjectsList.setLayoutManager(mRecycleLayoutManager);
			// fill recycler view
			mObjectsList.setAdapter(mRecycleAdapter);

			// mFirstOpen is set before init() runs, so init() sees this as the first opening.
			mFirstOpen = true;

			init();
		}

		return mRootView;
	}

}
