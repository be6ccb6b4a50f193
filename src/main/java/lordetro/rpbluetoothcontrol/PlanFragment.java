/*
 * Shows the active object's floor plan image in a zoomable view, places a marker view over it for
 * each device, and lists the same devices in a drawer that slides up from the bottom. The group
 * spinner and search field filter that list. Data flows from onCreateView to init to openPlan;
 * once the image loads, getPlanGroupData rebuilds mPlanNodes and mPlanNodeViews, then
 * drawPlanNodes and openDrawerNodes place them. Unless the project user level is JANITOR, a long
 * press drags a device between drawer and plan. A drop on the plan writes source and normalized
 * coordinates into the plan's ObjectDeviceLocations; a drop on the top bar or drawer removes them.
 * Tapping a marker opens a side menu whose off/auto/on control sends light commands through the
 * controller, and controller callbacks redraw markers or the cloud status icon on the handler's
 * thread.
 */
package lordetro.rpbluetoothcontrol;

import android.app.Activity;
import android.app.Fragment;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.Context;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.DragEvent;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.davemorrissey.labs.subscaleview.ImageSource;
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;

import java.util.ArrayList;

/**
 * The hosting activity is both the ActivityController and the source of the back, light and cloud
 * status callbacks. This fragment registers itself for all three in onAttach and onResume, so any
 * controller event may arrive while the view hierarchy already exists.
 */
public class PlanFragment extends Fragment implements BackListener, LightListener, CloudStatusListener {
    private static final boolean mDebugLog = false;
    private static final String TAG = "plan_fragment";

    /**
     * Created with the fragment instance, so it posts to the looper of the thread that constructed
     * it. The cloud status callbacks route every change to mTopCloudStatusImage and the error
     * flags through it, which keeps those updates in posting order.
     */
    private Handler mHandler = new Handler();

    /**
     * Assigned in onAttach by casting the activity. onCreateView and init dereference it
     * immediately, so they depend on the framework attaching the fragment before creating its
     * view.
     */
    private ActivityController mController;

    /**
     * Kept across view recreations. Inflation, listener wiring and init all run only while this is
     * null, so coming back to the fragment reuses the same views and does not refill mPlans,
     * mGroups or their name lists a second time.
     */
    private View mRootView;
    private ImageView mTopLogo;
    private TextView mLogoText;
    private LinearLayout mLogoTextWindow;
    private LinearLayout mTopHelp;
    private ImageView mTopCloudStatusImage;
    private SubsamplingScaleImageView mPlansMainPlanView;
    private FrameLayout mPlansMainNodeOverlay;
    private FrameLayout mPlansMainWindow;
    private LinearLayout mPlansDrawerWindow;
    private FrameLayout mPlansDrawerBottom;
    private LinearLayout mPlansDrawerBottomNodes;
    private LinearLayout mPlansDrawerBottomNodesGroup;
    private LinearLayout mPlansDrawerAntiSearch;
    private ImageView mPlansDrawerDrawer;
    private Spinner mPlansDrawerPlans;
    private Spinner mPlansDrawerGroups;
    private EditText mPlansDrawerSearch;

    private LinearLayout mPlansNodeMenuTopRight;
    private LinearLayout mPlansNodeMenuTopLeft;

    private Switch mPlansNodeMenuSwitchTopRightSwitch;
    private Switch mPlansNodeMenuSwitchTopRightSwitch2;
    private Switch mPlansNodeMenuSwitchTopRightSwitch3;
    private TextView mPlansNodeMenuSwitchTopRightAuto;
    private TextView mPlansNodeMenuSwitchTopRightOn;
    private TextView mPlansNodeMenuSwitchTopRightOff;
    private TextView mPlansNodeMenuSwitchTopRightAutoActive;
    private TextView mPlansNodeMenuSwitchTopRightOnActive;
    private TextView mPlansNodeMenuSwitchTopRightOffActive;
    private Switch mPlansNodeMenuSwitchTopLeftSwitch;
    private Switch mPlansNodeMenuSwitchTopLeftSwitch2;
    private Switch mPlansNodeMenuSwitchTopLeftSwitch3;
    private TextView mPlansNodeMenuSwitchTopLeftAuto;
    private TextView mPlansNodeMenuSwitchTopLeftOn;
    private TextView mPlansNodeMenuSwitchTopLeftOff;
    private TextView mPlansNodeMenuSwitchTopLeftAutoActive;
    private TextView mPlansNodeMenuSwitchTopLeftOnActive;
    private TextView mPlansNodeMenuSwitchTopLeftOffActive;
    private ImageView mPlansNodeMenuSymbolTopRight;
    private ImageView mPlansNodeMenuSymbolTopLeft;

    /**
     * Holds the search text handed to onTextChanged. It is null until the first edit, and both
     * null and a zero-length filter let every node into the drawer.
     */
    private CharSequence mNodeFilter;

    /**
     * The plan currently shown. openPlan sets it even when the plan has no graphic, so the drag
     * handlers and openNodeMenu can read its ObjectDeviceLocations whether or not an image is
     * displayed.
     */
    private ObjectPlan mActivePlan;
    private RPObject mActiveObject;
    private NodeGroup mActiveGroup;
    /**
     * The node being dragged. dragNDropStarter sets it from the dragged view's tag, and both drop
     * handlers read its NodeNetworkAddress to find or create its location entry.
     */
    private Node mActiveNode;

    /**
     * mPlans and mPlansList are filled in the same loop in init, so spinner position i in the plan
     * spinner is mPlans.get(i). mGroupsList starts with the group_all label, so group spinner
     * position i above zero is mGroups.get(i - 1).
     */
    private ArrayList<ObjectPlan> mPlans = new ArrayList<>();
    private ArrayList<NodeGroup> mGroups = new ArrayList<>();

    private ArrayList<String> mPlansList = new ArrayList<>();
    private ArrayList<String> mGroupsList = new ArrayList<>();

    /**
     * mPlanNodes holds the nodes of the selected group, or of the whole object when no group is
     * chosen. mPlanNodeViews holds one overlay view per node in the same order, each tagged with
     * its Node. getPlanGroupData clears and refills both together.
     */
    private ArrayList<Node> mPlanNodes = new ArrayList<>();
    private ArrayList<View> mPlanNodeViews = new ArrayList<>();

    /**
     * Record which of the three stacked Switch widgets on each side is meant to carry the thumb.
     * setThumb checks them in the order Switch, Switch2, Switch3 and recolours only the first flag
     * that is true.
     */
    private boolean mLeftToggleThumbVisible = false;
    private boolean mLeftToggle2Visible = true;
    private boolean mLeftToggle3Visible = true;
    private boolean mRightToggleThumbVisible = false;
    private boolean mRightToggle2Visible = true;
    private boolean mRightToggle3Visible = true;

    /**
     * mPlanSelected is true only while the active plan has a non-empty graphic string, and
     * drawPlanNodes returns at once while it is false. mNodeDrawerSelected is set by
     * openDrawerNodes and is not cleared anywhere in this class, so the drop handlers rebuild the
     * drawer after every drop once it has been built.
     */
    private boolean mGroupSelected = false;
    private boolean mPlanSelected = false;
    private boolean mNodeDrawerSelected = false;
    private boolean mDrawerOpen = false;
    private boolean mNodeMenuOpen = false;
    private boolean mNodeMenuOpenRight = false;
    private boolean mNodeMenuOpenTop = false;
    /**
     * Sticky error flags. Once an error callback sets one, the matching plain download or upload
     * icon is suppressed until cloudStatusIdle clears both.
     */
    private boolean mCloudStatusDownloadErrorDetected = false;
    private boolean mCloudStatusUploadErrorDetected = false;

    /**
     * The node whose popup menu was last opened. closeNodeMenu leaves it set, and the toggle
     * runnables and node-screen buttons read it to know which device to act on.
     */
    private Node mMenuNode;

    /**
     * Current position of each side's three-way control: 0 off, 1 auto, 2 on, matching the
     * runnables setTriToggle runs for each target. It starts at 0 for both sides.
     */
    private int mLeftTogglePosition = 0;
    private int mRightTogglePosition = 0;

    private float mTranslationY;
    private VelocityTracker mTracker;
    /**
     * Pixel size of the side_menu_size dimension, filled by initDrawer. On release the vertical
     * drag distance is compared with it to decide whether the drawer opens or closes.
     */
    private int mDrawerTotalWidth = 0;
    /**
     * Read on ACTION_UP. While false, a release simply toggles the drawer; the distance and fling
     * checks run only when it is true.
     */
    public boolean mSwiping;
    public boolean mSwipingLeft;
    private float mDownX;
    private float mDownY;
    /**
     * Fling limits for the drawer handle in pixels per second. The minimum is the platform's
     * scaled minimum fling velocity times 16, so only a fast flick counts; the maximum is the
     * platform maximum unchanged.
     */
    private int mMinFlingVelocity;
    private int mMaxFlingVelocity;

    /**
     * Measured size of the plan view. It starts at 1 until the one-shot layout listener in init
     * stores real values. getScale and openNodeMenu use it as the visible area.
     */
    private int mPlanWidth = 1;
    private int mPlanHeight = 1;
    /**
     * Plan drawable size in pixels: intrinsic size times display density, computed in getScale. It
     * is the scale used to convert between normalized cloud coordinates and plan coordinates, and
     * stays 0 until getScale first runs.
     */
    private int mPicWidth;
    private int mPicHeight;
    /**
     * Last known zoom of the plan view. setZoom stores the fitted scale and onScaleChanged stores
     * every later scale.
     */
    private float mCurrentScale;
    /**
     * Becomes true in the layout listener once the plan view has real dimensions. setZoom does
     * nothing before that, so a zoom requested earlier is applied again from the listener.
     */
    private boolean mSpaceMeasured = false;
    /**
     * Mirrors the search field's focus. Touches on other regions clear that focus only while it is
     * true, and losing focus hides the soft keyboard.
     */
    private boolean mSearchFocus = false;

    private ViewTreeObserver.OnScrollChangedListener scrollListener;


    public static PlanFragment newInstance() {
        PlanFragment fragment = new PlanFragment();
        return fragment;
    }

    public PlanFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment

        if (mRootView == null) {
            // attachToRoot is false because the fragment framework adds the returned view to the
            // container itself.
            mRootView = inflater.inflate(R.layout.fragment_plan, container, false);

            LinearLayout TopBar = (LinearLayout) mRootView.findViewById(R.id.PlansTopBar);
            LinearLayout TopBack = (LinearLayout) mRootView.findViewById(R.id.LogoBack);
            mTopHelp = (LinearLayout) mRootView.findViewById(R.id.LogoHelp);
            mTopLogo = (ImageView) TopBar.findViewById(R.id.Logo);
            mLogoTextWindow = (LinearLayout) TopBar.findViewById(R.id.LogoTextWindow);
            mLogoText = (TextView) TopBar.findViewById(R.id.LogoText);
            mTopCloudStatusImage = (ImageView) TopBar.findViewById(R.id.LogoCloudStatusImage);


            mPlansMainWindow = (FrameLayout) mRootView.findViewById(R.id.PlansMainWindow);
            mPlansMainPlanView = (SubsamplingScaleImageView) mRootView.findViewById(R.id.PlansPlanView);
            mPlansMainNodeOverlay = (FrameLayout) mRootView.findViewById(R.id.PlansNodeOverlay);

            mPlansDrawerWindow = (LinearLayout) mRootView.findViewById(R.id.PlansDrawerWindow);
            mPlansDrawerBottom = (FrameLayout) mRootView.findViewById(R.id.PlansDrawerBottom);
            mPlansDrawerBottomNodes = (LinearLayout) mRootView.findViewById(R.id.PlansDrawerBottomNodes);
            mPlansDrawerBottomNodesGroup = (LinearLayout) mRootView.findViewById(R.id.PlansDrawerBottomNodesGroup);
            mPlansDrawerDrawer = (ImageView) mRootView.findViewById(R.id.PlansDrawerDrawer);
            mPlansDrawerPlans = (Spinner) mRootView.findViewById(R.id.PlansDrawerTopPlans);
            mPlansDrawerGroups = (Spinner) mRootView.findViewById(R.id.PlansDrawerTopGroups);
            mPlansDrawerSearch = (EditText) mRootView.findViewById(R.id.PlansDrawerTopSearch);
            mPlansDrawerAntiSearch = (LinearLayout) mRootView.findViewById(R.id.PlansDrawerAntiSearch);

            HorizontalScrollView NodeScroll = (HorizontalScrollView) mRootView.findViewById(R.id.PlansDrawerNodesScroll);

            mPlansNodeMenuTopRight = (LinearLayout) mRootView.findViewById(R.id.PlansNodeMenuTopRight);
            LinearLayout mPlansNodeMenuButton1TopRight = (LinearLayout)  mRootView.findViewById(R.id.PlansNodeMenuTopRightButton1);
            mPlansNodeMenuSwitchTopRightSwitch = (Switch) mRootView.findViewById(R.id.PlansNodeMenuTopRightSwitchSwitch);
            mPlansNodeMenuSwitchTopRightSwitch2 = (Switch) mRootView.findViewById(R.id.PlansNodeMenuTopRightSwitchSwitch2);
            mPlansNodeMenuSwitchTopRightSwitch3 = (Switch) mRootView.findViewById(R.id.PlansNodeMenuTopRightSwitchSwitch3);
            mPlansNodeMenuSwitchTopRightAuto = (TextView) mRootView.findViewById(R.id.PlansNodeMenuTopRightSwitchTextAuto);
            mPlansNodeMenuSwitchTopRightOn = (TextView) mRootView.findViewById(R.id.PlansNodeMenuTopRightSwitchTextOn);
            mPlansNodeMenuSwitchTopRightOff = (TextView) mRootView.findViewById(R.id.PlansNodeMenuTopRightSwitchTextOff);
            mPlansNodeMenuSwitchTopRightAutoActive = (TextView) mRootView.findViewById(R.id.PlansNodeMenuTopRightSwitchTextAutoActive);
            mPlansNodeMenuSwitchTopRightOnActive = (TextView) mRootView.findViewById(R.id.PlansNodeMenuTopRightSwitchTextOnActive);
            mPlansNodeMenuSwitchTopRightOffActive = (TextView) mRootView.findViewById(R.id.PlansNodeMenuTopRightSwitchTextOffActive);
            mPlansNodeMenuSymbolTopRight = (ImageView) mRootView.findViewById(R.id.PlansNodeMenuTopRightSymbol);

            mPlansNodeMenuTopLeft = (LinearLayout) mRootView.findViewById(R.id.PlansNodeMenuTopLeft);
            LinearLayout mPlansNodeMenuButton1TopLeft = (LinearLayout)  mRootView.findViewById(R.id.PlansNodeMenuTopLeftButton1);
            mPlansNodeMenuSwitchTopLeftSwitch = (Switch) mRootView.findViewById(R.id.PlansNodeMenuTopLeftSwitchSwitch);
            mPlansNodeMenuSwitchTopLeftSwitch2 = (Switch) mRootView.findViewById(R.id.PlansNodeMenuTopLeftSwitchSwitch2);
            mPlansNodeMenuSwitchTopLeftSwitch3 = (Switch) mRootView.findViewById(R.id.PlansNodeMenuTopLeftSwitchSwitch3);
            mPlansNodeMenuSwitchTopLeftAuto = (TextView) mRootView.findViewById(R.id.PlansNodeMenuTopLeftSwitchTextAuto);
            mPlansNodeMenuSwitchTopLeftOn = (TextView) mRootView.findViewById(R.id.PlansNodeMenuTopLeftSwitchTextOn);
            mPlansNodeMenuSwitchTopLeftOff = (TextView) mRootView.findViewById(R.id.PlansNodeMenuTopLeftSwitchTextOff);
            mPlansNodeMenuSwitchTopLeftAutoActive = (TextView) mRootView.findViewById(R.id.PlansNodeMenuTopLeftSwitchTextAutoActive);
            mPlansNodeMenuSwitchTopLeftOnActive = (TextView) mRootView.findViewById(R.id.PlansNodeMenuTopLeftSwitchTextOnActive);
            mPlansNodeMenuSwitchTopLeftOffActive = (TextView) mRootView.findViewById(R.id.PlansNodeMenuTopLeftSwitchTextOffActive);
            mPlansNodeMenuSymbolTopLeft = (ImageView) mRootView.findViewById(R.id.PlansNodeMenuTopLeftSymbol);

            // The back area goes through BackPressed, the same path the controller uses for the
            // back key through BackListener.
            TopBack.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    BackPressed();
                }
            });

            // Spinner positions index mPlans directly. The selection callback that follows init's
            // setSelection(0) reaches openPlan with the plan already opened, which returns early
            // when that plan has a graphic.
            mPlansDrawerPlans.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                    openPlan(mPlans.get(i));
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {

                }
            });

            // Position 0 is the group_all entry and clears the group filter. Any other position is
            // shifted down by one to index mGroups.
            mPlansDrawerGroups.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                    if (i == 0){
                        closeGroup();
                    } else {
                        openGroup(mGroups.get(i - 1));
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {

                }
            });

            // Each keystroke stores the new text and rebuilds the drawer list. The rebuild does
            // not depend on the plan image having loaded.
            mPlansDrawerSearch.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    mNodeFilter = s;
                    openDrawerNodes();
                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            });

            // When the field loses focus, the soft keyboard is dismissed using the field's window
            // token. The touch listeners below trigger this by calling clearFocus.
            mPlansDrawerSearch.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View view, boolean focus) {
                    mSearchFocus = focus;
                    if (!focus){
                        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                    }
                }
            });

            // This listener and the five identical ones after it return false, so the touch still
            // reaches the view's normal handling (scrolling, panning, dragging). Their only effect
            // is to drop search focus, which hides the keyboard.
            mPlansDrawerAntiSearch.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    if (mSearchFocus){
                        mPlansDrawerSearch.clearFocus();
                    }
                    return false;
                }
            });
            mPlansMainWindow.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    if (mSearchFocus){
                        mPlansDrawerSearch.clearFocus();
                    }
                    return false;
                }
            });
            TopBar.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    if (mSearchFocus){
                        mPlansDrawerSearch.clearFocus();
                    }
                    return false;
                }
            });
            mPlansDrawerBottomNodesGroup.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    if (mSearchFocus){
                        mPlansDrawerSearch.clearFocus();
                    }
                    return false;
                }
            });
            mPlansMainNodeOverlay.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    if (mSearchFocus){
                        mPlansDrawerSearch.clearFocus();
                    }
                    return false;
                }
            });
            NodeScroll.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    if (mSearchFocus){
                        mPlansDrawerSearch.clearFocus();
                    }
                    return false;
                }
            });


            // Any zoom or pan moves every marker, so each change repositions them from their
            // source coordinates. An open menu is rebuilt at the marker's new screen position.
            mPlansMainPlanView.setOnStateChangedListener(new SubsamplingScaleImageView.OnStateChangedListener() {
                @Override
                public void onScaleChanged(float newScale, int origin) {
                    mCurrentScale = newScale;
                    drawPlanNodes();
                    if (mNodeMenuOpen) {
                        openNodeMenu(mMenuNode);
                    }
                }

                @Override
                public void onCenterChanged(PointF newCenter, int origin) {
                    drawPlanNodes();
                    if (mNodeMenuOpen) {
                        openNodeMenu(mMenuNode);
                    }
                }
            });

            // The right side has a plain and an "Active" label for each of off, on and auto; these
            // listeners choose which variant shows. For this Switch, checked highlights On and
            // unchecked highlights Off, with Auto plain in both cases.
            mPlansNodeMenuSwitchTopRightSwitch.setOnCheckedChangeListener(new Switch.OnCheckedChangeListener()
            {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked) {
                        mPlansNodeMenuSwitchTopRightOff.setVisibility(View.VISIBLE);
                        mPlansNodeMenuSwitchTopRightOffActive.setVisibility(View.INVISIBLE);
                        mPlansNodeMenuSwitchTopRightOn.setVisibility(View.INVISIBLE);
                        mPlansNodeMenuSwitchTopRightOnActive.setVisibility(View.VISIBLE);
                        mPlansNodeMenuSwitchTopRightAuto.setVisibility(View.VISIBLE);
                        mPlansNodeMenuSwitchTopRightAutoActive.setVisibility(View.INVISIBLE);
                    }
                    else {
                        mPlansNodeMenuSwitchTopRightOff.setVisibility(View.INVISIBLE);
                        mPlansNodeMenuSwitchTopRightOffActive.setVisibility(View.VISIBLE);
                        mPlansNodeMenuSwitchTopRightOn.setVisibility(View.VISIBLE);
                        mPlansNodeMenuSwitchTopRightOnActive.setVisibility(View.INVISIBLE);
                        mPlansNodeMenuSwitchTopRightAuto.setVisibility(View.VISIBLE);
                        mPlansNodeMenuSwitchTopRightAutoActive.setVisibility(View.INVISIBLE);

                    }
                }
            });
            // For Switch2, checked highlights Auto and unchecked highlights Off. setTriToggle
            // relies on this when it moves the right control into or out of the middle position.
            mPlansNodeMenuSwitchTopRightSwitch2.setOnCheckedChangeListener(new Switch.OnCheckedChangeListener()
            {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked) {
                        mPlansNodeMenuSwitchTopRightOff.setVisibility(View.VISIBLE);
                        mPlansNodeMenuSwitchTopRightOffActive.setVisibility(View.INVISIBLE);
                        mPlansNodeMenuSwitchTopRightOn.setVisibility(View.VISIBLE);
                        mPlansNodeMenuSwitchTopRightOnActive.setVisibility(View.INVISIBLE);
                        mPlansNodeMenuSwitchTopRightAuto.setVisibility(View.INVISIBLE);
                        mPlansNodeMenuSwitchTopRightAutoActive.setVisibility(View.VISIBLE);
                    }
                    else {
                        mPlansNodeMenuSwitchTopRightOff.setVisibility(View.INVISIBLE);
                        mPlansNodeMenuSwitchTopRightOffActive.setVisibility(View.VISIBLE);
                        mPlansNodeMenuSwitchTopRightOn.setVisibility(View.VISIBLE);
                        mPlansNodeMenuSwitchTopRightOnActive.setVisibility(View.INVISIBLE);
                        mPlansNodeMenuSwitchTopRightAuto.setVisibility(View.VISIBLE);
                        mPlansNodeMenuSwitchTopRightAutoActive.setVisibility(View.INVISIBLE);

                    }
                }
            });
            // For Switch3, checked highlights On and unchecked highlights Auto, which serves the
            // transitions between the auto and on positions.
            mPlansNodeMenuSwitchTopRightSwitch3.setOnCheckedChangeListener(new Switch.OnCheckedChangeListener()
            {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked) {
                        mPlansNodeMenuSwitchTopRightOff.setVisibility(View.VISIBLE);
                        mPlansNodeMenuSwitchTopRightOffActive.setVisibility(View.INVISIBLE);
                        mPlansNodeMenuSwitchTopRightOn.setVisibility(View.INVISIBLE);
                        mPlansNodeMenuSwitchTopRightOnActive.setVisibility(View.VISIBLE);
                        mPlansNodeMenuSwitchTopRightAuto.setVisibility(View.VISIBLE);
                        mPlansNodeMenuSwitchTopRightAutoActive.setVisibility(View.INVISIBLE);
                    }
                    else {
                        mPlansNodeMenuSwitchTopRightOff.setVisibility(View.VISIBLE);
                        mPlansNodeMenuSwitchTopRightOffActive.setVisibility(View.INVISIBLE);
                        mPlansNodeMenuSwitchTopRightOn.setVisibility(View.VISIBLE);
                        mPlansNodeMenuSwitchTopRightOnActive.setVisibility(View.INVISIBLE);
                        mPlansNodeMenuSwitchTopRightAuto.setVisibility(View.INVISIBLE);
                        mPlansNodeMenuSwitchTopRightAutoActive.setVisibility(View.VISIBLE);

                    }
                }
            });
            // The left-side listeners repeat the right-side mapping exactly. Switch highlights On
            // or Off, Switch2 highlights Auto or Off, and Switch3 highlights On or Auto.
            mPlansNodeMenuSwitchTopLeftSwitch.setOnCheckedChangeListener(new Switch.OnCheckedChangeListener()
            {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked) {
                        mPlansNodeMenuSwitchTopLeftOff.setVisibility(View.VISIBLE);
                        mPlansNodeMenuSwitchTopLeftOffActive.setVisibility(View.INVISIBLE);
                        mPlansNodeMenuSwitchTopLeftOn.setVisibility(View.INVISIBLE);
                        mPlansNodeMenuSwitchTopLeftOnActive.setVisibility(View.VISIBLE);
                        mPlansNodeMenuSwitchTopLeftAuto.setVisibility(View.VISIBLE);
                        mPlansNodeMenuSwitchTopLeftAutoActive.setVisibility(View.INVISIBLE);
                    }
                    else {
                        mPlansNodeMenuSwitchTopLeftOff.setVisibility(View.INVISIBLE);
                        mPlansNodeMenuSwitchTopLeftOffActive.setVisibility(View.VISIBLE);
                        mPlansNodeMenuSwitchTopLeftOn.setVisibility(View.VISIBLE);
                        mPlansNodeMenuSwitchTopLeftOnActive.setVisibility(View.INVISIBLE);
                        mPlansNodeMenuSwitchTopLeftAuto.setVisibility(View.VISIBLE);
                        mPlansNodeMenuSwitchTopLeftAutoActive.setVisibility(View.INVISIBLE);

                    }
                }
            });
            mPlansNodeMenuSwitchTopLeftSwitch2.setOnCheckedChangeListener(new Switch.OnCheckedChangeListener()
            {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked) {
                        mPlansNodeMenuSwitchTopLeftOff.setVisibility(View.VISIBLE);
                        mPlansNodeMenuSwitchTopLeftOffActive.setVisibility(View.INVISIBLE);
                        mPlansNodeMenuSwitchTopLeftOn.setVisibility(View.VISIBLE);
                        mPlansNodeMenuSwitchTopLeftOnActive.setVisibility(View.INVISIBLE);
                        mPlansNodeMenuSwitchTopLeftAuto.setVisibility(View.INVISIBLE);
                        mPlansNodeMenuSwitchTopLeftAutoActive.setVisibility(View.VISIBLE);
                    }
                    else {
                        mPlansNodeMenuSwitchTopLeftOff.setVisibility(View.INVISIBLE);
                        mPlansNodeMenuSwitchTopLeftOffActive.setVisibility(View.VISIBLE);
                        mPlansNodeMenuSwitchTopLeftOn.setVisibility(View.VISIBLE);
                        mPlansNodeMenuSwitchTopLeftOnActive.setVisibility(View.INVISIBLE);
                        mPlansNodeMenuSwitchTopLeftAuto.setVisibility(View.VISIBLE);
                        mPlansNodeMenuSwitchTopLeftAutoActive.setVisibility(View.INVISIBLE);

                    }
                }
            });
            mPlansNodeMenuSwitchTopLeftSwitch3.setOnCheckedChangeListener(new Switch.OnCheckedChangeListener()
            {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked) {
                        mPlansNodeMenuSwitchTopLeftOff.setVisibility(View.VISIBLE);
                        mPlansNodeMenuSwitchTopLeftOffActive.setVisibility(View.INVISIBLE);
                        mPlansNodeMenuSwitchTopLeftOn.setVisibility(View.INVISIBLE);
                        mPlansNodeMenuSwitchTopLeftOnActive.setVisibility(View.VISIBLE);
                        mPlansNodeMenuSwitchTopLeftAuto.setVisibility(View.VISIBLE);
                        mPlansNodeMenuSwitchTopLeftAutoActive.setVisibility(View.INVISIBLE);
                    }
                    else {
                        mPlansNodeMenuSwitchTopLeftOff.setVisibility(View.VISIBLE);
                        mPlansNodeMenuSwitchTopLeftOffActive.setVisibility(View.INVISIBLE);
                        mPlansNodeMenuSwitchTopLeftOn.setVisibility(View.VISIBLE);
                        mPlansNodeMenuSwitchTopLeftOnActive.setVisibility(View.INVISIBLE);
                        mPlansNodeMenuSwitchTopLeftAuto.setVisibility(View.INVISIBLE);
                        mPlansNodeMenuSwitchTopLeftAutoActive.setVisibility(View.VISIBLE);

                    }
                }
            });

            // Read here as well as in init because the user level check below needs the object's
            // ObjectID before init runs.
            mActiveObject = mController.getActiveObject();

            // At the JANITOR level the menu labels cannot be clicked, no drag listeners are
            // installed, and the three runnables do nothing. setTriToggle can still move the
            // control to mirror a node's state without sending any command.
            if (mController.getUserLevelByProject(mActiveObject.ObjectID) == MainActivity.UserLevel.JANITOR) {
                mPlansNodeMenuSwitchTopLeftOn.setClickable(false);
                mPlansNodeMenuSwitchTopLeftOff.setClickable(false);
                mPlansNodeMenuSwitchTopLeftAuto.setClickable(false);
                mPlansNodeMenuSwitchTopRightOn.setClickable(false);
                mPlansNodeMenuSwitchTopRightOff.setClickable(false);
                mPlansNodeMenuSwitchTopRightAuto.setClickable(false);
                // Empty runnables rather than nulls, because openNodeMenuTopRight and
                // openNodeMenuTopLeft call setTriToggle, which runs one of these on every change
                // of position.
                mToggleButtonRunnable1 = new Runnable() {
                    @Override
                    public void run() {

                    }
                };
                mToggleButtonRunnable2 = new Runnable() {
                    @Override
                    public void run() {

                    }
                };
                mToggleButtonRunnable3 = new Runnable() {
                    @Override
                    public void run() {

                    }
                };
            } else {
                // Switches the menu node off. With the bridge connected the command goes through
                // changeLightOff; otherwise only the stored state is set to off and a bridge error
                // toast is shown. isApplicationStillLiving gates both paths.
                mToggleButtonRunnable1 = new Runnable() {
                    @Override
                    public void run() {
                        if (mController.isApplicationStillLiving()) {
                            if (mMenuNode != null) {
                                if (mController.isBridgeConnected()) {
                                    changeLightOff(mMenuNode.NodeNetworkAddress);
                                } else {
                                    setLightOff(mMenuNode.NodeNetworkAddress);
                                    Toast.makeText(getActivity(), getString(R.string.bridge_error), Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }
                };
                // Same pattern for auto, using changeLightAuto or setLightAuto. Here the null
                // check on mMenuNode comes before the liveness check, which does not change the
                // outcome.
                mToggleButtonRunnable2 = new Runnable() {
                    @Override
                    public void run() {
                        if (mMenuNode != null) {
                            if (mController.isApplicationStillLiving()) {
                                if (mController.isBridgeConnected()) {
                                    changeLightAuto(mMenuNode.NodeNetworkAddress);
                                } else {
                                    setLightAuto(mMenuNode.NodeNetworkAddress);
                                    Toast.makeText(getActivity(), getString(R.string.bridge_error), Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }
                };
                // Same pattern for on, using changeLightOn or setLightOn.
                mToggleButtonRunnable3 = new Runnable() {
                    @Override
                    public void run() {
                        if (mMenuNode != null) {
                            if (mController.isApplicationStillLiving()) {
                                if (mController.isBridgeConnected()) {
                                    changeLightOn(mMenuNode.NodeNetworkAddress);
                                } else {
                                    setLightOn(mMenuNode.NodeNetworkAddress);
                                    Toast.makeText(getActivity(), getString(R.string.bridge_error), Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }
                };

                // The left labels drive the left control (left = true) and the right labels the
                // right control. On maps to 2, Off to 0 and Auto to 1, and setTriToggle runs the
                // matching command only when the position actually changes.
                mPlansNodeMenuSwitchTopLeftOn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        setTriToggle(2, true);
                    }
                });
                mPlansNodeMenuSwitchTopLeftOff.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        setTriToggle(0, true);
                    }
                });
                mPlansNodeMenuSwitchTopLeftAuto.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        setTriToggle(1, true);
                    }
                });
                mPlansNodeMenuSwitchTopRightOn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        setTriToggle(2, false);
                    }
                });
                mPlansNodeMenuSwitchTopRightOff.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        setTriToggle(0, false);
                    }
                });
                mPlansNodeMenuSwitchTopRightAuto.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        setTriToggle(1, false);
                    }
                });

                //SetOnDragListeners

                mPlansMainPlanView.setOnDragListener(new View.OnDragListener() {
                    @Override
                    public boolean onDrag(View view, DragEvent dragEvent) {
                        return  planDragListener(dragEvent);
                    }
                });

                // The top bar and drawer both use topDragListener, so releasing a dragged marker
                // on either one removes it from the plan. A drop on the plan view places or moves
                // it.
                TopBar.setOnDragListener(new View.OnDragListener() {
                    @Override
                    public boolean onDrag(View view, DragEvent dragEvent) {
                        return topDragListener(dragEvent);
                    }
                });
                mPlansDrawerWindow.setOnDragListener(new View.OnDragListener() {
                    @Override
                    public boolean onDrag(View view, DragEvent dragEvent) {
                        return topDragListener(dragEvent);
                    }
                });

            }

            mPlansMainPlanView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);

            // Finds the first non-special group whose GroupNodes contains the menu node's network
            // address and selects it, then selects the node and swaps to the NODES fragment. If no
            // group matches, only the node is chosen.
            mPlansNodeMenuButton1TopRight.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (mSearchFocus){
                        mPlansDrawerSearch.clearFocus();
                    }
                    ArrayList<NodeGroup> allGroups = mController.getAllGroups(false);
                    for (NodeGroup group : allGroups) {
                        if (!group.GroupSpecial) {
                            if (group.GroupNodes.contains(mMenuNode.NodeNetworkAddress)) {
                                mController.chooseGroup(true,group.GroupID);
                                break;
                            }
                        }
                    }

                    mController.chooseNode(true,mMenuNode.NodeNetworkAddress);
                    mController.swapFragment(MainActivity.FragmentID.NODES);
                }
            });

            // Same action as the right menu's first button, for the menu that opens to the left.
            mPlansNodeMenuButton1TopLeft.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (mSearchFocus){
                        mPlansDrawerSearch.clearFocus();
                    }
                    ArrayList<NodeGroup> allGroups = mController.getAllGroups(false);
                    for (NodeGroup group : allGroups) {
                        if (!group.GroupSpecial) {
                            if (group.GroupNodes.contains(mMenuNode.NodeNetworkAddress)) {
                               mController.chooseGroup(true,group.GroupID);
                                break;
                            }
                        }
                    }

                    mController.chooseNode(true,mMenuNode.NodeNetworkAddress);
                    mController.swapFragment(MainActivity.FragmentID.NODES);
                }
            });

            // Runs only on the first creation of the view, together with the wiring above.
            init();
        }

        return mRootView;
    }


    /**
     * The cast requires the hosting activity to implement ActivityController; any other activity
     * fails here with a ClassCastException.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mController = (ActivityController) activity;
        mController.setBackListener(this);
        mController.setLightListener(this);
        mController.setCloudStatusListener(this);
    }

    /**
     * Registering again on every resume makes this fragment the controller's listener once more
     * whenever it returns to the foreground, whatever was registered while it was away. isAdded
     * guards against resuming without an activity.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (isAdded()) {
            mController.setBackListener(this);
            mController.setLightListener(this);
            mController.setCloudStatusListener(this);
        }
    }
    @Override
    public void onStop(){
        super.onStop();
    }
    
    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * Asks the controller to go back and reports the press as handled by returning true.
     */
    @Override
    public boolean BackPressed() {
        mController.swapBack();
        return true;
    }

    public void HelpPressed() {

    }

    /**
     * Runs once per inflated view. It fills the header, both spinners and the plan lists, opens
     * the first plan, builds the drawer, sets up the drawer handle, and arms a one-shot layout
     * listener that applies the zoom once the plan view has been measured.
     */
    public void init(){

        mTopHelp.setVisibility(View.INVISIBLE);

        mPlansMainWindow.setBackgroundColor(getResources().getColor(R.color.Transparent));

        mPlansDrawerWindow.setBackgroundColor(getResources().getColor(R.color.White));

        //Get Project Logo

        mActiveObject = mController.getActiveObject();

        // With no symbol string, the object's full name is shown as text in place of the logo.
        // Otherwise Glide loads the symbol circle-cropped, shows rplogo_white while loading, and
        // hides the text window.
        if (mActiveObject.ObjectSymbolString.isEmpty()){
            mTopLogo.setVisibility(View.INVISIBLE);
            mLogoTextWindow.setVisibility(View.VISIBLE);
            mLogoText.setText(mActiveObject.getFullName());
        }else{
            GlideApp
                    .with(getActivity())
                    .load(mActiveObject.ObjectSymbolString)
                    .circleCrop()
                    .placeholder(R.drawable.rplogo_white)
                    .into(mTopLogo);

            mLogoTextWindow.setVisibility(View.INVISIBLE);
        }

        // Spinner order follows the iteration order of ObjectPlans.values(). Index 0, the plan
        // opened first, is whichever plan that map yields first.
        for (ObjectPlan plan : mActiveObject.ObjectPlans.values()){
            mPlans.add(plan);
            mPlansList.add(plan.ObjectPlanName);
        }

        // Added before the real groups so that spinner position 0 stands for "no group filter".
        mGroupsList.add(getString(R.string.group_all));

        for (NodeGroup group : mController.getGroups(mActiveObject.ObjectGroups)){
            mGroups.add(group);
            mGroupsList.add(group.GroupName);

        }

        NeoArrayAdapter adapter = new NeoArrayAdapter(getActivity(),R.layout.spinner_item_dark,mPlansList);
        adapter.setDropDownViewResource(R.layout.spinner_dropdown_dark);
        mPlansDrawerPlans.setAdapter(adapter);

        // Skipped for an object without plans, which leaves the plan spinner empty and no plan
        // opened.
        if (mPlansList.size() > 0){
            mPlansDrawerPlans.setSelection(0);
        }

        NeoArrayAdapter adapter2 = new NeoArrayAdapter(getActivity(),R.layout.spinner_item_dark,mGroupsList);
        adapter2.setDropDownViewResource(R.layout.spinner_dropdown_dark);
        mPlansDrawerGroups.setAdapter(adapter2);

        // mGroupsList always holds the group_all entry, so this block always runs and opens the
        // first plan directly when there is one. A later spinner callback for the same plan
        // returns early in openPlan.
        if (mGroupsList.size() > 0) {
            mPlansDrawerGroups.setSelection(0);
            if (mPlans.size() > 0) {
                openPlan(mPlans.get(0));
            }
        }

        // Builds the drawer from mPlanNodes, which getPlanGroupData fills only after the plan
        // image has loaded. On a first run it may therefore produce an empty list that is rebuilt
        // later.
        openDrawerNodes();

        initDrawer();

        // The first openPlan ran before layout, so its setZoom was skipped. This listener stores
        // the measured size, sets mSpaceMeasured, applies the zoom if a plan with a graphic is
        // selected, and then removes itself so it fires only once.
        mPlansMainPlanView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override public void onGlobalLayout() {
                mPlanWidth = mPlansMainPlanView.getMeasuredWidth();
                mPlanHeight = mPlansMainPlanView.getMeasuredHeight();
                mSpaceMeasured = true;
                if (mPlanSelected){
                    setZoom(mActivePlan);
                }
                mPlansMainPlanView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });

    }

    /**
     * Turns the drawer handle into a tap-or-swipe toggle. A tap flips the drawer, and while
     * mSwiping is set a release applies the distance and fling rules below; the state itself is
     * changed only through onDrawer and offDrawer.
     */
    public void initDrawer(){
        float side_menu_height = getActivity().getResources().getDimension(R.dimen.side_menu_size);
        mDrawerTotalWidth = (int)side_menu_height;

        int halfBoth = mDrawerTotalWidth / 2;


        ViewConfiguration vc = ViewConfiguration.get(mPlansDrawerDrawer.getContext());
        int slop = vc.getScaledTouchSlop();
        // The 16 multiplier raises the fling threshold: with a scaled minimum of 50 px/s, a flick
        // must reach 800 px/s to count.
        mMinFlingVelocity = vc.getScaledMinimumFlingVelocity() * 16;
        mMaxFlingVelocity = vc.getScaledMaximumFlingVelocity();
        mPlansDrawerDrawer.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                motionEvent.offsetLocation(mTranslationY, 0);

                switch (motionEvent.getAction()) {
                    // Returning true for ACTION_DOWN is what keeps the later MOVE, UP and CANCEL
                    // events coming to this handle. The raw start coordinates and a fresh
                    // VelocityTracker are kept for the release.
                    case MotionEvent.ACTION_DOWN: {
                        mDownX = motionEvent.getRawX();
                        mDownY = motionEvent.getRawY();

                        mTracker = VelocityTracker.obtain();
                        mTracker.addMovement(motionEvent);
                        return true;
                    }

                    // A cancelled gesture resets the tracking state and re-applies the drawer's
                    // current open or closed layout, so a half-finished gesture never leaves it in
                    // between. A null tracker means no DOWN was seen and nothing is reset.
                    case MotionEvent.ACTION_CANCEL: {

                        if (mTracker == null) {
                            break;
                        }

                        mTracker.recycle();
                        mTracker = null;
                        mTranslationY = 0;
                        mDownX = 0;
                        mDownY = 0;
                        mSwiping = false;

                        if (mDrawerOpen) {
                            onDrawer();
                        } else {
                            offDrawer();
                        }
                        break;
                    }

                    // A null tracker means this gesture did not start on the handle, so the
                    // release is ignored.
                    case MotionEvent.ACTION_UP: {

                        if (mTracker == null) {
                            break;
                        }

                        // A release without swiping is a tap and flips the drawer.
                        if (!mSwiping) {
                            if (mDrawerOpen) {
                                offDrawer();
                            } else {
                                onDrawer();
                            }
                            break;
                        }



                        // Signed distance despite its name: negative means the finger moved up.
                        float deltaAbsY = motionEvent.getRawY() - mDownY;

                        mTracker.addMovement(motionEvent);
                        mTracker.computeCurrentVelocity(1000);
                        float velocityY = mTracker.getYVelocity();
                        float absVelocityY = Math.abs(velocityY);
                        float absVelocityX = Math.abs(mTracker.getXVelocity());

                        boolean dismiss = false;
                        boolean dismiss_right = false;
                        // A drag longer than the drawer size decides on distance alone. With a
                        // size of 300 px, moving up 350 px gives -350, which sets dismiss and
                        // opens the drawer; moving down 350 px sets dismiss_right and closes it.
                        if (Math.abs(deltaAbsY) > mDrawerTotalWidth) {
                            if (deltaAbsY < 0) {
                                dismiss = true;
                            } else {
                                dismiss_right = true;
                            }
                        } else if (mMinFlingVelocity <= absVelocityY
                                && absVelocityY <= mMaxFlingVelocity
                                            && absVelocityX < absVelocityY
                                            && velocityY < 0 == deltaAbsY < 0 ) {
                            // Reached only for a flick that is between the min and max speeds,
                            // more vertical than horizontal, and in the same direction as the
                            // displacement. Upward velocity opens the drawer and downward closes
                            // it.
                            if (mTracker.getYVelocity() < 0) {
                                dismiss = true;
                            } else {
                                dismiss_right = true;
                            }
                        }

                        // The tracker is returned to the pool and the start point cleared before
                        // the drawer changes, so the next DOWN starts from clean state.
                        mTracker.recycle();
                        mTracker = null;
                        mTranslationY = 0;
                        mDownX = 0;
                        mDownY = 0;

                        // When neither threshold was met, a swiping release snaps back to the
                        // current state.
                        if (dismiss) {
                            onDrawer();
                        } else if (dismiss_right) {
                            offDrawer();
                        } else if (mSwiping) {
                            if (mDrawerOpen) {
                                onDrawer();
                            } else {
                                offDrawer();
                            }
                        }
                        mSwiping = false;
                        break;
                    }

                }

                // Every action other than ACTION_DOWN returns false, including unhandled MOVE
                // events.
                return false;
            }
        });
    }

    /**
     * Rebuilds every drawer entry from mPlanNodes. A non-empty filter keeps a node only if its
     * custom name, address or type name contains the filter text, compared in lower case; for
     * example "ab" keeps a node whose custom name is "Lab 2". Entries stay in mPlanNodes order.
     */
    public void openDrawerNodes(){
        mNodeDrawerSelected = true;

        mPlansDrawerBottomNodesGroup.removeAllViews();

        for (Node node : mPlanNodes){

            if (mNodeFilter != null){
                if (mNodeFilter.length() != 0) {
                    if (!node.NodeCustomName.toLowerCase().contains(mNodeFilter.toString().toLowerCase()) &&
                            !node.NodeAddress.toLowerCase().contains(mNodeFilter.toString().toLowerCase()) &&
                            !node.getTypeName().toLowerCase().contains(mNodeFilter.toString().toLowerCase())) {
                        continue;
                    }
                }
            }

            // Inflated without a parent, so the layout params are set explicitly below before the
            // view is added.
            View view = getActivity().getLayoutInflater().inflate(R.layout.node_overlay,null);
            ImageView image = (ImageView)view.findViewById(R.id.NodeSymbol);

            // Only IL and KMB nodes get a base icon here; other types keep whatever the layout
            // supplies. The error check below can then replace it.
            if (node.NodeTypeIL){
                GlideApp
                        .with(getActivity())
                        .load(R.drawable.logo_light_il)
                        .into(image);
            }else if (node.NodeTypeKMB){
                GlideApp
                        .with(getActivity())
                        .load(R.drawable.logo_light_kmb)
                        .into(image);
            }

            // A single true value in NodeErrorsKnown makes the node count as faulty and switches
            // the icon to the red variant of its type. The drawer does not use the yellow light-on
            // icons that plan markers get.
            boolean errors = false;

            for (Boolean error : node.NodeErrorsKnown.values()){
                if (error){
                    errors = true;
                    break;
                }
            }

            if (errors){
                if (node.NodeTypeIL){
                    GlideApp
                            .with(getActivity())
                            .load(R.drawable.logo_light_il_red)
                            .into(image);
                }else if (node.NodeTypeKMB){
                    GlideApp
                            .with(getActivity())
                            .load(R.drawable.logo_light_kmb_red)
                            .into(image);
                }else {
                    GlideApp
                            .with(getActivity())
                            .load(R.drawable.logo_light_red)
                            .into(image);
                }
            }



            TextView name = (TextView)view.findViewById(R.id.NodeNameOutline);

            name.setText(node.getEffectiveName());

            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.gravity = Gravity.CENTER;

            view.setLayoutParams(params);
            view.setTag(node);

            // Long-press dragging from the drawer is only wired when the user level is not
            // JANITOR. Layout params are reset before the drag starts so the view has fresh params
            // while hidden.
            if (mController.getUserLevelByProject(mActiveObject.ObjectID) != MainActivity.UserLevel.JANITOR) {
                view.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        v.setLayoutParams(params);
                        dragNDropStarter(v);
                        return false;
                    }
                });
            }


            // Nodes already placed on the active plan are hidden in the drawer
            if (mActivePlan != null && mActivePlan.ObjectDeviceLocations.containsKey(node.NodeNetworkAddress)){
                view.setVisibility(View.GONE);
            }else{
                view.setVisibility(View.VISIBLE);
            }




            mPlansDrawerBottomNodesGroup.addView(view);
        }

        LinearLayout.LayoutParams fparams = (LinearLayout.LayoutParams)mPlansDrawerBottom.getLayoutParams();
        fparams.gravity = Gravity.CENTER_HORIZONTAL;
        mPlansDrawerBottomNodes.setVisibility(View.VISIBLE);
    }

    public void openPlan(ObjectPlan plan){
        if (mActivePlan != null) {
            if (mActivePlan == plan && mPlanSelected) {
                return;
            }
        }

        // Hidden during the switch and shown again in either branch below.
        mPlansMainPlanView.setVisibility(View.INVISIBLE);

        mActivePlan = plan;

        if (mActivePlan.ObjectPlanGraphicString.isEmpty()){
            mPlansMainPlanView.setVisibility(View.VISIBLE);
            mPlansMainPlanView.setImage(ImageSource.resource(R.drawable.cloud_status_down));
            mPlanSelected = false;
        } else{
            mPlanSelected = true;
            mPlansMainPlanView.setVisibility(View.VISIBLE);
            String path = mActivePlan.ObjectPlanGraphicString;
            // setZoom runs before setImage so that mPicWidth and mPicHeight come from the new
            // plan's drawable. Before the view is measured it does nothing, and the layout
            // listener in init applies it later.
            setZoom(mActivePlan);
            mPlansMainPlanView.setImage(ImageSource.uri("file://"+path));
            mPlansMainPlanView.setOnImageEventListener(new SubsamplingScaleImageView.OnImageEventListener() {
                @Override
                public void onReady() {
                }

                @Override
                public void onImageLoaded() {
                    // Markers are created only after the image has loaded, because drawPlanNodes
                    // converts source coordinates to screen positions through the view and skips a
                    // marker whose converted point is null.
                    getPlanGroupData();
                }

                @Override
                public void onPreviewLoadError(Exception e) {

                }

                @Override
                public void onImageLoadError(Exception e) {

                }

                @Override
                public void onTileLoadError(Exception e) {

                }

                @Override
                public void onPreviewReleased() {

                }
            });
        }
    }

    /**
     * Fits the plan to the measured view and centres it. Once the layout listener has set
     * mSpaceMeasured, this works for any plan; it also refreshes mCurrentScale to match.
     */
    public void setZoom(ObjectPlan plan){
        if (mSpaceMeasured){
            float scale = getScale(plan);
            PointF center = getCenter();
            mPlansMainPlanView.setScaleAndCenter(scale,center);
            mCurrentScale = scale;
        }
    }

    /**
     * Distance of the view's centre from the image centre in source pixels, multiplied by the
     * current scale and rounded. With center.x 600, mPicWidth 1000 and scale 0.5 it returns (600 -
     * 500) * 0.5 = 50. mPicWidth / 2 is integer division, and 0 is returned while nothing is
     * known.
     */
    public int getOffsetX(){
        PointF center = mPlansMainPlanView.getCenter();
        if (center == null){
            return 0;
        }
        if (mPicWidth == 0){
            return 0;
        }
        float offset = center.x;
        offset -= mPicWidth / 2;
        offset *= mCurrentScale;

        return Math.round(offset);
    }

    /**
     * Vertical counterpart of getOffsetX, based on mPicHeight.
     */
    public int getOffsetY(){
        PointF center = mPlansMainPlanView.getCenter();
        if (center == null){
            return 0;
        }
        if (mPicHeight == 0){
            return 0;
        }
        float offset = center.y;
        offset -= mPicHeight / 2;
        offset *= mCurrentScale;

        return Math.round(offset);
    }

    /**
     * Centre of the image in source coordinates, based on the size getScale last computed.
     */
    public PointF getCenter(){
        return new PointF(mPicWidth / 2f,mPicHeight / 2f);
    }

    /**
     * Computes the scale that fits the whole plan inside the view, and as a side effect stores
     * mPicWidth and mPicHeight. Example: a 1080x1600 view and a 2000x1000 picture give zoomX 0.54
     * and zoomY 1.6. Since 2000 * 1.6 = 3200 exceeds 1080, width is the limit and 0.54 is
     * returned. With an average dpi of 420, 420 / 160 = 2.625 is not below 1.6, so
     * setMinimumDpi(160) is used rather than setMaxScale.
     */
    public float getScale(ObjectPlan plan){

        Drawable dr = mController.getPlanGraphic(plan.ObjectPlanGraphicString);

        DisplayMetrics metrics = getResources().getDisplayMetrics();
        float density = metrics.density;
        float xdpi = metrics.xdpi;
        float ydpi = metrics.ydpi;
        // The average of the x and y dpi, divided by 160 below, is compared with the other axis's
        // zoom to choose between a maximum scale and a minimum dpi for the view.
        float dpi = (xdpi + ydpi) / 2f;

        mPicWidth = Math.round(dr.getIntrinsicWidth() * density);
        mPicHeight = Math.round(dr.getIntrinsicHeight() * density);

        float zoomX = (float)mPlanWidth / (float)mPicWidth;
        float zoomY = (float)mPlanHeight / (float)mPicHeight;
        float zoom;

        if (mPicWidth * zoomY > mPlanWidth){
            zoom = zoomX;
            if (dpi / 160f < zoomY){
                mPlansMainPlanView.setMaxScale(zoomY);
            }else{
                mPlansMainPlanView.setMinimumDpi(160);
            }
        }else{
            zoom = zoomY;
            if (dpi / 160f < zoomX){
                mPlansMainPlanView.setMaxScale(zoomX);
            }else{
                mPlansMainPlanView.setMinimumDpi(160);
            }
        }

        return zoom;

    }

    /**
     * Both group changes rebuild the markers and drawer from the controller through
     * getPlanGroupData. openGroup must receive a non-null group, because getPlanGroupData reads
     * its GroupNodes while mGroupSelected is set.
     */
    public void openGroup(NodeGroup group){
        mActiveGroup = group;
        mGroupSelected = true;
        getPlanGroupData();
    }

    public void closeGroup(){
        mActiveGroup = null;
        mGroupSelected = false;
        getPlanGroupData();
    }

    /**
     * Recolours and positions every marker view. Errors give red, NodeLightReal gives yellow, and
     * otherwise the plain icon of the node's type is used. A node without a location on the active
     * plan is hidden.
     */
    public void drawPlanNodes(){


        // Half the symbol size horizontally, and half the symbol plus text_divider vertically, are
        // subtracted from the converted point so the symbol is centred on it. With a 48 px symbol,
        // an 8 px divider and point (400, 300), the margins are (376, 268).
        float offset_size_x = getResources().getDimension(R.dimen.node_symbol_size);
        offset_size_x /= 2;
        float offset_size_y = getResources().getDimension(R.dimen.node_symbol_size);
        offset_size_y /= 2;
        offset_size_y += getResources().getDimension(R.dimen.text_divider);

        if (!mPlanSelected){
            return;
        }
        for (View view : mPlanNodeViews){
            Node node = (Node) view.getTag();
            if (mActivePlan.ObjectDeviceLocations.containsKey(node.NodeNetworkAddress)) {

                ImageView image = (ImageView) view.findViewById(R.id.NodeSymbol);

                boolean errors = false;

                for (Boolean error : node.NodeErrorsKnown.values()) {
                    if (error) {
                        errors = true;
                        break;
                    }
                }

                if (errors){
                    if (node.NodeTypeIL) {
                        GlideApp
                                .with(getActivity())
                                .load(R.drawable.logo_light_il_red)
                                .into(image);
                    } else if (node.NodeTypeKMB) {
                        GlideApp
                                .with(getActivity())
                                .load(R.drawable.logo_light_kmb_red)
                                .into(image);
                    } else {
                        GlideApp
                                .with(getActivity())
                                .load(R.drawable.logo_light_red)
                                .into(image);
                    }
                } else if (node.NodeLightReal) {
                    if (node.NodeTypeIL) {
                        GlideApp
                                .with(getActivity())
                                .load(R.drawable.logo_light_il_yellow)
                                .into(image);
                    } else if (node.NodeTypeKMB) {
                        GlideApp
                                .with(getActivity())
                                .load(R.drawable.logo_light_kmb_yellow)
                                .into(image);
                    } else {
                        GlideApp
                                .with(getActivity())
                                .load(R.drawable.logo_light_yellow)
                                .into(image);
                    }
                }else{
                    if (node.NodeTypeIL) {
                        GlideApp
                                .with(getActivity())
                                .load(R.drawable.logo_light_il)
                                .into(image);
                    } else if (node.NodeTypeKMB) {
                        GlideApp
                                .with(getActivity())
                                .load(R.drawable.logo_light_kmb)
                                .into(image);
                    } else {
                        GlideApp
                                .with(getActivity())
                                .load(R.drawable.logo_light)
                                .into(image);
                    }
                }

                ObjectPlan.NodeCoordinates nc = mActivePlan.ObjectDeviceLocations.get(node.NodeNetworkAddress);

                // Coordinates from the cloud are normalized. They are turned into source pixels
                // here; for example mCloudX 0.25 with mPicWidth 2000 gives mX 500. The flag is
                // cleared only when both sizes are non-zero, so a conversion done before the
                // picture size was known is repeated later.
                if (nc.mNCCloudBased){
                    nc.mX = nc.mCloudX * mPicWidth;
                    nc.mY = nc.mCloudY * mPicHeight;

                    if (mPicWidth != 0 && mPicHeight != 0){
                        nc.mNCCloudBased = false;
                    }
                }

                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                PointF point = mPlansMainPlanView.sourceToViewCoord(nc.mX,nc.mY);
                // When the view cannot convert the point, the marker keeps its previous params and
                // visibility.
                if (point != null) {
                    params.setMargins(
                            Math.round(point.x - offset_size_x),
                            Math.round(point.y - offset_size_y),
                            0, 0);
                    view.setLayoutParams(params);
                    view.setVisibility(View.VISIBLE);
                }
            }else{
                view.setVisibility(View.GONE);
            }
        }


    }

    /**
     * Discards all marker views, fetches nodes either for the selected group's GroupNodes or for
     * the whole object, and inflates one tagged overlay view per node. Nodes without a location on
     * the active plan are included and later hidden by drawPlanNodes. Markers are then positioned,
     * an open menu is moved to its node, and the drawer is rebuilt from the new mPlanNodes.
     */
    public void getPlanGroupData(){
        mPlanNodes.clear();
        mPlanNodeViews.clear();
        mPlansMainNodeOverlay.removeAllViews();

        ArrayList<Node> nodes;

        if (mGroupSelected) {
            nodes = mController.getDevices(mActiveGroup.GroupNodes);
        }else{
            nodes = mController.getObjectDevices();
        }
        for (Node node : nodes){
            mPlanNodes.add(node);
            View view = getActivity().getLayoutInflater().inflate(R.layout.node_overlay,null);
            ImageView image = (ImageView)view.findViewById(R.id.NodeSymbol);

            boolean errors = false;

            for (Boolean error : node.NodeErrorsKnown.values()){
                if (error){
                    errors = true;
                    break;
                }
            }

            // Only the red variant is set at creation. The normal and yellow icons are applied by
            // drawPlanNodes, which runs right after the loop.
            if (errors){
                if (node.NodeTypeIL){
                    GlideApp
                            .with(getActivity())
                            .load(R.drawable.logo_light_il_red)
                            .into(image);
                }else if (node.NodeTypeKMB){
                    GlideApp
                            .with(getActivity())
                            .load(R.drawable.logo_light_kmb_red)
                            .into(image);
                }else {
                    GlideApp
                            .with(getActivity())
                            .load(R.drawable.logo_light_red)
                            .into(image);
                }
            }

            TextView name = (TextView)view.findViewById(R.id.NodeNameOutline);

            name.setText(node.getEffectiveName());
            name.setText(node.getEffectiveName());


            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            view.setLayoutParams(params);
            view.setTag(node);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Node node = (Node) view.getTag();
                    // A tap on the marker whose menu is open closes it; a tap on any other marker
                    // moves the menu to that node.
                    if (((mNodeMenuOpen) && (mMenuNode == node))) {
                        closeNodeMenu();
                    } else {
                        openNodeMenu(node);
                    }
                }
            });

            if (mController.getUserLevelByProject(mActiveObject.ObjectID) != MainActivity.UserLevel.JANITOR) {
                view.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        Node node = (Node) v.getTag();
                        // The node's own menu is closed before dragging so it is not left beside
                        // the marker's old position.
                        if (mNodeMenuOpen && mMenuNode == node) {
                            closeNodeMenu();
                        }
                        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        v.setLayoutParams(params);
                        dragNDropStarter(v);
                        return false;
                    }
                });
            }
            mPlansMainNodeOverlay.addView(view);
            mPlanNodeViews.add(view);
        }

        drawPlanNodes();

        // Re-run after the markers are rebuilt so an open menu follows its node's new view.
        if (mNodeMenuOpen){
            openNodeMenu(mMenuNode);
        }

        openDrawerNodes();


    }

    /**
     * Always closes both menus first and records the node. For a node with a location on the
     * active plan it reopens one menu beside the node's marker; otherwise the menu stays closed,
     * mNodeMenuOpen stays false, and mMenuNode still points at the node. top_side is true on every
     * path here, so only the two top variants are used.
     */
    public void openNodeMenu(Node node){

        closeNodeMenu();

        mMenuNode = node;
        boolean right_side = true;
        boolean top_side = true;


        if (mActivePlan.ObjectDeviceLocations.containsKey(node.NodeNetworkAddress)) {
            ObjectPlan.NodeCoordinates nc = mActivePlan.ObjectDeviceLocations.get(node.NodeNetworkAddress);

            // Same lazy conversion from normalized cloud coordinates as in drawPlanNodes, so the
            // menu can open even before the markers have been drawn.
            if (nc.mNCCloudBased){
                nc.mX = nc.mCloudX * mPicWidth;
                nc.mY = nc.mCloudY * mPicHeight;

                if (mPicWidth != 0 && mPicHeight != 0){
                    nc.mNCCloudBased = false;
                }
            }

            PointF point = mPlansMainPlanView.sourceToViewCoord(nc.mX,nc.mY);

            // Nodes on the right half of the plan get their menu opened to the left
            if (point.x > mPlanWidth / 2){
                right_side = false;
            }

            // The x offset is half the background symbol plus the horizontal margin minus the top
            // spacer. The y offset is one and a half background symbols plus the menu spacer,
            // which lifts the menu above the marker. With a 64 px symbol, a 16 px margin, and 8 px
            // for both spacers, the offsets are 40 and 104.
            if (right_side) {
                if (top_side) {
                    float offset_size_x = getResources().getDimension(R.dimen.node_symbol_size_bg);
                    offset_size_x /= 2;
                    offset_size_x += getResources().getDimension(R.dimen.activity_horizontal_margin);
                    offset_size_x -= getResources().getDimension(R.dimen.top_spacer_size);

                    float offset_size_y = getResources().getDimension(R.dimen.node_symbol_size_bg);
                    offset_size_y += getResources().getDimension(R.dimen.node_symbol_size_bg) / 2;
                    offset_size_y += getResources().getDimension(R.dimen.node_menu_spacer);

                    FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    params.setMargins(
                            Math.round(point.x - offset_size_x),
                            Math.round(point.y - offset_size_y),
                            0, 0);

                    openNodeMenuTopRight(node, params);
                }
            }else {
                if (top_side) {
                    float offset_size_x = getResources().getDimension(R.dimen.node_symbol_size_bg);
                    offset_size_x /= 2;
                    offset_size_x += getResources().getDimension(R.dimen.activity_horizontal_margin);
                    offset_size_x -= getResources().getDimension(R.dimen.top_spacer_size);

                    float offset_size_y = getResources().getDimension(R.dimen.node_symbol_size_bg);
                    offset_size_y += getResources().getDimension(R.dimen.node_symbol_size_bg) / 2;
                    offset_size_y += getResources().getDimension(R.dimen.node_menu_spacer);

                    FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    // The left-opening menu is anchored to the right edge of the overlay. Its
                    // right margin is the view width minus the point's x plus the offset; with
                    // mPlanWidth 1080, x 700 and an offset of 40, that margin is 340.
                    params.gravity = Gravity.RIGHT;
                    params.setMargins(
                            0,
                            Math.round(point.y - offset_size_y),
                            mPlanWidth - Math.round(point.x + offset_size_x),
                            0);

                    openNodeMenuTopLeft(node,params);
                }
            }
        }
    }

    /**
     * Sets the right control from the node's state: manual power with the light on gives 2, manual
     * power with it off gives 0, and no manual power gives 1. Because setTriToggle runs the
     * runnable for any change of position, opening the menu on a node in a different state than
     * the previous menu node sends that node's own state back as a command.
     */
    public void openNodeMenuTopRight(Node node, FrameLayout.LayoutParams params){
        int position = 1;
        if (node.NodeManualPower){
            if (node.NodeLight){
                position = 2;
            } else {
                position = 0;
            }
        }

        setTriToggle(position,false);

        boolean errors = false;

        for (Boolean error : node.NodeErrorsKnown.values()){
            if (error){
                errors = true;
                break;
            }
        }

        if (errors){
            if (node.NodeTypeIL){
                GlideApp
                        .with(getActivity())
                        .load(R.drawable.logo_light_il_red)
                        .into(mPlansNodeMenuSymbolTopRight);
            }else if (node.NodeTypeKMB){
                GlideApp
                        .with(getActivity())
                        .load(R.drawable.logo_light_kmb_red)
                        .into(mPlansNodeMenuSymbolTopRight);
            }else {
                GlideApp
                        .with(getActivity())
                        .load(R.drawable.logo_light_red)
                        .into(mPlansNodeMenuSymbolTopRight);
            }
        }else if (node.NodeLightReal) {
            if (node.NodeTypeIL) {
                GlideApp
                        .with(getActivity())
                        .load(R.drawable.logo_light_il_yellow)
                        .into(mPlansNodeMenuSymbolTopRight);
            } else if (node.NodeTypeKMB) {
                GlideApp
                        .with(getActivity())
                        .load(R.drawable.logo_light_kmb_yellow)
                        .into(mPlansNodeMenuSymbolTopRight);
            } else {
                GlideApp
                        .with(getActivity())
                        .load(R.drawable.logo_light_yellow)
                        .into(mPlansNodeMenuSymbolTopRight);
            }
        }else{
            if (node.NodeTypeIL){
                GlideApp
                        .with(getActivity())
                        .load(R.drawable.logo_light_il)
                        .into(mPlansNodeMenuSymbolTopRight);
            }else if (node.NodeTypeKMB){
                GlideApp
                        .with(getActivity())
                        .load(R.drawable.logo_light_kmb)
                        .into(mPlansNodeMenuSymbolTopRight);
            }else {
                GlideApp
                        .with(getActivity())
                        .load(R.drawable.logo_light)
                        .into(mPlansNodeMenuSymbolTopRight);
            }
        }

        // Placed with the params computed by openNodeMenu, then the flags record which variant is
        // open so later redraws can reopen it.
        mPlansNodeMenuTopRight.setLayoutParams(params);
        mPlansNodeMenuTopRight.setVisibility(View.VISIBLE);


        mNodeMenuOpen = true;
        mNodeMenuOpenRight = true;
        mNodeMenuOpenTop = true;
    }

    /**
     * Left-opening counterpart of openNodeMenuTopRight. It uses the same position mapping and icon
     * rules, but drives the left control and left symbol.
     */
    public void openNodeMenuTopLeft(Node node,FrameLayout.LayoutParams params) {
        int position = 1;
        if (node.NodeManualPower){
            if (node.NodeLight){
                position = 2;
            } else {
                position = 0;
            }
        }
        setTriToggle(position,true);


        boolean errors = false;

        for (Boolean error : node.NodeErrorsKnown.values()){
            if (error){
                errors = true;
                break;
            }
        }

        if (errors){
            if (node.NodeTypeIL){
                GlideApp
                        .with(getActivity())
                        .load(R.drawable.logo_light_il_red)
                        .into(mPlansNodeMenuSymbolTopLeft);
            }else if (node.NodeTypeKMB){
                GlideApp
                        .with(getActivity())
                        .load(R.drawable.logo_light_kmb_red)
                        .into(mPlansNodeMenuSymbolTopLeft);
            }else {
                GlideApp
                        .with(getActivity())
                        .load(R.drawable.logo_light_red)
                        .into(mPlansNodeMenuSymbolTopLeft);
            }
        }else if (node.NodeLightReal) {
            if (node.NodeTypeIL) {
                GlideApp
                        .with(getActivity())
                        .load(R.drawable.logo_light_il_yellow)
                        .into(mPlansNodeMenuSymbolTopLeft);
            } else if (node.NodeTypeKMB) {
                GlideApp
                        .with(getActivity())
                        .load(R.drawable.logo_light_kmb_yellow)
                        .into(mPlansNodeMenuSymbolTopLeft);
            } else {
                GlideApp
                        .with(getActivity())
                        .load(R.drawable.logo_light_yellow)
                        .into(mPlansNodeMenuSymbolTopLeft);
            }
        }else{
            if (node.NodeTypeIL){
                GlideApp
                        .with(getActivity())
                        .load(R.drawable.logo_light_il)
                        .into(mPlansNodeMenuSymbolTopLeft);
            }else if (node.NodeTypeKMB){
                GlideApp
                        .with(getActivity())
                        .load(R.drawable.logo_light_kmb)
                        .into(mPlansNodeMenuSymbolTopLeft);
            }else {
                GlideApp
                        .with(getActivity())
                        .load(R.drawable.logo_light)
                        .into(mPlansNodeMenuSymbolTopLeft);
            }
        }
        mPlansNodeMenuTopLeft.setLayoutParams(params);
        mPlansNodeMenuTopLeft.setVisibility(View.VISIBLE);
        mNodeMenuOpen = true;
        mNodeMenuOpenRight = false;
        mNodeMenuOpenTop = true;
    }

    /**
     * Hides both variants and clears only mNodeMenuOpen. mMenuNode and the toggle positions are
     * kept, so the next openNodeMenu continues from them.
     */
    public void closeNodeMenu(){
        mPlansNodeMenuTopRight.setVisibility(View.GONE);
        mPlansNodeMenuTopLeft.setVisibility(View.GONE);
        mNodeMenuOpen = false;
    }

    /**
     * The empty plain-text ClipData lets both drag listeners accept the drag through their
     * MIMETYPE_TEXT_PLAIN check. The source view is hidden for the drag, and the redraws that
     * follow a drop or a failed drag make it visible again.
     */
    public void dragNDropStarter(View view){
        mActiveNode = (Node) view.getTag();
        ClipData data = ClipData.newPlainText("", "");
        View.DragShadowBuilder shadowBuilder = new View.DragShadowBuilder(view);
        view.startDrag(data, shadowBuilder, view, 0);
        view.setVisibility(View.INVISIBLE);
    }

    /**
     * Handles drags over the plan view. Accepting DRAG_STARTED is required for this view to
     * receive the drop and the end event.
     */
    public boolean planDragListener(DragEvent dragEvent) {
        if (mSearchFocus){
            mPlansDrawerSearch.clearFocus();
        }
        switch (dragEvent.getAction()) {
            case DragEvent.ACTION_DRAG_STARTED:

                return dragEvent.getClipDescription()
                        .hasMimeType(ClipDescription.MIMETYPE_TEXT_PLAIN);
            case DragEvent.ACTION_DRAG_ENTERED:
                // Nothing to do
                break;
            case DragEvent.ACTION_DRAG_LOCATION:
                // Nothing to do
                break;
            case DragEvent.ACTION_DRAG_EXITED:
                // Nothing to do here
                break;
            // Converts the drop point to source pixels and stores both forms. A drop at source
            // (500, 250) on a 2000x1000 picture stores mCloudX and mCloudY of 0.25 each. An
            // existing entry is marked not uploaded, a new entry is created, and the whole plan is
            // marked not uploaded either way.
            case DragEvent.ACTION_DROP:
                float cx = dragEvent.getX();
                float cy = dragEvent.getY();

                PointF point2 = mPlansMainPlanView.viewToSourceCoord(cx, cy);
                float xn = point2.x;
                float yn = point2.y;

                if (mActivePlan.ObjectDeviceLocations.containsKey(mActiveNode.NodeNetworkAddress)){
                    mActivePlan.ObjectDeviceLocations.get(mActiveNode.NodeNetworkAddress).mX = xn;
                    mActivePlan.ObjectDeviceLocations.get(mActiveNode.NodeNetworkAddress).mY = yn;
                    mActivePlan.ObjectDeviceLocations.get(mActiveNode.NodeNetworkAddress).mCloudX = xn / mPicWidth;
                    mActivePlan.ObjectDeviceLocations.get(mActiveNode.NodeNetworkAddress).mCloudY = yn / mPicHeight;
                    mActivePlan.ObjectDeviceLocations.get(mActiveNode.NodeNetworkAddress).mNCUploaded = false;
                    mActivePlan.ObjectDeviceLocations.get(mActiveNode.NodeNetworkAddress).mNCCloudBased = false;

                }else{
                    ObjectPlan.NodeCoordinates nc = new ObjectPlan.NodeCoordinates(xn,yn,mActiveNode.NodeNetworkAddress,mActiveNode.NodeDatabaseID);
                    nc.mNCCloudBased = false;
                    nc.mCloudX = xn / mPicWidth;
                    nc.mCloudY = yn / mPicHeight;
                    mActivePlan.ObjectDeviceLocations.put(mActiveNode.NodeNetworkAddress,nc);
                }
                mActivePlan.ObjectPlanUploaded = false;

                drawPlanNodes();
                if (mNodeMenuOpen){
                    openNodeMenu(mMenuNode);
                }
                if (mNodeDrawerSelected){
                    openDrawerNodes();
                }
                // Returning true marks the drop as consumed, so DRAG_ENDED reports success to
                // every listener that accepted the drag.
                return true;
            // A failed drop redraws the markers so the hidden source view is shown again at its
            // stored place. The case falls through to default, which only breaks, and false is
            // returned.
            case DragEvent.ACTION_DRAG_ENDED:

                if (!dragEvent.getResult()) {

                    drawPlanNodes();

                    if (mNodeMenuOpen) {
                        openNodeMenu(mMenuNode);
                    }

                }

            default:
                break;
        }

        return false;
    }
    
    /**
     * Handles drags released over the top bar or the drawer. Every listener that accepted
     * DRAG_STARTED also receives DRAG_ENDED, so this runs alongside planDragListener on the same
     * events.
     */
    public boolean topDragListener(DragEvent dragEvent) {
        if (mSearchFocus){
            mPlansDrawerSearch.clearFocus();
        }
        switch (dragEvent.getAction()) {
            case DragEvent.ACTION_DRAG_STARTED:

                return dragEvent.getClipDescription()
                        .hasMimeType(ClipDescription.MIMETYPE_TEXT_PLAIN);
            case DragEvent.ACTION_DRAG_ENTERED:
                // Nothing to do
                break;
            case DragEvent.ACTION_DRAG_LOCATION:
                // Nothing to do
                break;
            case DragEvent.ACTION_DRAG_EXITED:
                // Nothing to do here
                break;
            case DragEvent.ACTION_DROP:

                // Removes a placed node from the plan. An entry not flagged mNCNew is first copied
                // into ObjectDeviceLocationsToDelete so the removal can be carried out on stored
                // data; a new entry is simply dropped. A node that was never placed is left alone.
                if (mActivePlan.ObjectDeviceLocations.containsKey(mActiveNode.NodeNetworkAddress)){

                    if (!mActivePlan.ObjectDeviceLocations.get(mActiveNode.NodeNetworkAddress).mNCNew){
                        mActivePlan.ObjectDeviceLocationsToDelete.put(mActiveNode.NodeNetworkAddress,mActivePlan.ObjectDeviceLocations.get(mActiveNode.NodeNetworkAddress));

                    }
                    mActivePlan.ObjectDeviceLocations.remove(mActiveNode.NodeNetworkAddress);
                    mActivePlan.ObjectPlanUploaded = false;
                    drawPlanNodes();
                    if (mNodeMenuOpen){
                        openNodeMenu(mMenuNode);
                    }
                }
                // The drawer is rebuilt after any drop here, which shows the removed node again or
                // restores the view hidden when a drawer entry was dragged and released on the
                // drawer.
                if (mNodeDrawerSelected){
                    openDrawerNodes();
                }
                return true;
            case DragEvent.ACTION_DRAG_ENDED:

                // On a failed drop, placed markers are redrawn and the drawer is rebuilt, so
                // whichever source view was hidden reappears.
                if (!dragEvent.getResult()) {

                    if (mActivePlan.ObjectDeviceLocations.containsKey(mActiveNode.NodeNetworkAddress)){
                        drawPlanNodes();

                        if (mNodeMenuOpen) {
                            openNodeMenu(mMenuNode);
                        }

                    }
                    if (mNodeDrawerSelected){
                        openDrawerNodes();
                    }

                }

            default:
                break;
        }

        return false;
    }

    /**
     * Opening moves the handle up by the side_menu_size dimension, swaps its arrow, and makes the
     * drawer window fully visible. offDrawer puts the handle back at 0 and removes the window from
     * layout with GONE.
     */
    public void onDrawer(){
        mDrawerOpen = true;
        mPlansDrawerDrawer.setTranslationY(-(int)getActivity().getResources().getDimension(R.dimen.side_menu_size));
        mPlansDrawerDrawer.setImageDrawable(getResources().getDrawable(R.drawable.down_new));

        mPlansDrawerWindow.setTranslationY(0);
        mPlansDrawerWindow.setAlpha(1);
        mPlansDrawerWindow.setVisibility(View.VISIBLE);
    }

    public void offDrawer(){
        mDrawerOpen = false;
        mPlansDrawerDrawer.setTranslationY(0);
        mPlansDrawerDrawer.setImageDrawable(getResources().getDrawable(R.drawable.up_new));

        mPlansDrawerWindow.setTranslationY(0);
        mPlansDrawerWindow.setAlpha(1);
        mPlansDrawerWindow.setVisibility(View.GONE);
    }

    /**
     * The change* methods send a command through the controller with the object's network key,
     * while the set* methods only record a light state (0 off, 1 auto, 2 on) through
     * setLightState. The toggle runnables choose between them by bridge connection.
     */
    public void changeLightAuto(int NodeID){
        mController.autoLight(NodeID,false,mActiveObject.ObjectNetworkKey);
    }

    public void setLightAuto(int NodeID){
        mController.setLightState(1, NodeID);
    }

    /**
     * Before switching on, the device is flagged for manual power and marked not uploaded if it
     * was not already manual. If the controller cannot find the node, the stack trace is printed
     * and no command is sent.
     */
    public void changeLightOn(int NodeID){
        try {
            Node device = mController.getDevice(NodeID);
            if (!device.NodeManualPower){
                device.NodeManualPower = true;
                device.NodeUploaded = false;
            }
            mController.onLight(NodeID,false,mActiveObject.ObjectNetworkKey);
        } catch (NodeNotFoundError nodeNotFoundError) {
            nodeNotFoundError.printStackTrace();
        }
    }

    public void setLightOn(int NodeID){
        mController.setLightState(2, NodeID);
    }

    /**
     * Same manual-power marking as changeLightOn, followed by the off command.
     */
    public void changeLightOff(int NodeID){
        try {
            Node device = mController.getDevice(NodeID);
            if (!device.NodeManualPower){
                device.NodeManualPower = true;
                device.NodeUploaded = false;
            }
            mController.offLight(NodeID,false,mActiveObject.ObjectNetworkKey);
        } catch (NodeNotFoundError nodeNotFoundError) {
            nodeNotFoundError.printStackTrace();
        }
    }

    public void setLightOff(int NodeID){
        mController.setLightState(0, NodeID);
    }

    /**
     * Recolours the thumb of the first Switch on the given side whose visibility flag is set:
     * yellow when real is true, the plain thumb otherwise. The drawable is replaced and the switch
     * invalidated so the change shows at once.
     */
    public void setThumb(boolean real, boolean left){

        if (left){
            if (mLeftToggleThumbVisible){
                if (real) {
                    mPlansNodeMenuSwitchTopLeftSwitch.setThumbDrawable(getResources().getDrawable(R.drawable.neo_switch_thumb_yellow));
                } else {
                    mPlansNodeMenuSwitchTopLeftSwitch.setThumbDrawable(getResources().getDrawable(R.drawable.neo_switch_thumb));
                }
                mPlansNodeMenuSwitchTopLeftSwitch.invalidate();

            }else if (mLeftToggle2Visible) {
                if (real) {
                    mPlansNodeMenuSwitchTopLeftSwitch2.setThumbDrawable(getResources().getDrawable(R.drawable.neo_switch_thumb_yellow));
                } else {
                    mPlansNodeMenuSwitchTopLeftSwitch2.setThumbDrawable(getResources().getDrawable(R.drawable.neo_switch_thumb));
                }
                mPlansNodeMenuSwitchTopLeftSwitch2.invalidate();

            } else if (mLeftToggle3Visible){
                if (real) {
                    mPlansNodeMenuSwitchTopLeftSwitch3.setThumbDrawable(getResources().getDrawable(R.drawable.neo_switch_thumb_yellow));
                } else {
                    mPlansNodeMenuSwitchTopLeftSwitch3.setThumbDrawable(getResources().getDrawable(R.drawable.neo_switch_thumb));
                }
                mPlansNodeMenuSwitchTopLeftSwitch3.invalidate();
            }
        }else{
            if (mRightToggleThumbVisible){
                if (real) {
                    mPlansNodeMenuSwitchTopRightSwitch.setThumbDrawable(getResources().getDrawable(R.drawable.neo_switch_thumb_yellow));
                } else {
                    mPlansNodeMenuSwitchTopRightSwitch.setThumbDrawable(getResources().getDrawable(R.drawable.neo_switch_thumb));
                }
                mPlansNodeMenuSwitchTopRightSwitch.invalidate();
            }else if (mRightToggle2Visible){
                if (real) {
                    mPlansNodeMenuSwitchTopRightSwitch2.setThumbDrawable(getResources().getDrawable(R.drawable.neo_switch_thumb_yellow));
                } else {
                    mPlansNodeMenuSwitchTopRightSwitch2.setThumbDrawable(getResources().getDrawable(R.drawable.neo_switch_thumb));
                }
                mPlansNodeMenuSwitchTopRightSwitch2.invalidate();
            } else if (mRightToggle3Visible){
                if (real) {
                    mPlansNodeMenuSwitchTopRightSwitch3.setThumbDrawable(getResources().getDrawable(R.drawable.neo_switch_thumb_yellow));
                } else {
                    mPlansNodeMenuSwitchTopRightSwitch3.setThumbDrawable(getResources().getDrawable(R.drawable.neo_switch_thumb));
                }
                mPlansNodeMenuSwitchTopRightSwitch3.invalidate();
            }
        }

    }

    /**
     * Moves one side's three-way control from its stored position to the given one. It swaps which
     * stacked Switch carries the thumb, updates the visibility flags, recolours the thumb from
     * mMenuNode.NodeLightReal, and runs the runnable for the new position. A call with the current
     * position only stores it again, and any real change needs mMenuNode to be non-null.
     */
    public void setTriToggle(int position, boolean left){

        if (left){
            if (mLeftTogglePosition == 0) {
                if (position == 1){

                    mLeftToggleThumbVisible = false;
                    mLeftToggle2Visible = true;

                    // Setting checked false and then true makes the listener fire even if the
                    // switch was already checked, which refreshes the highlighted label. The same
                    // paired calls appear in every branch below, each ending on the state that
                    // highlights the target label.
                    mPlansNodeMenuSwitchTopLeftSwitch2.setChecked(false);
                    setThumb(mMenuNode.NodeLightReal,true);
                    mPlansNodeMenuSwitchTopLeftSwitch2.setVisibility(View.VISIBLE);
                    mPlansNodeMenuSwitchTopLeftSwitch.setThumbDrawable(null);
                    mPlansNodeMenuSwitchTopLeftSwitch.invalidate();
                    mPlansNodeMenuSwitchTopLeftSwitch2.setChecked(true);
                    // A move from off to auto, for example, ends with Switch2 checked, which
                    // highlights Auto, and then runs the auto command for the menu node.
                    mToggleButtonRunnable2.run();
                }else if (position == 2){
                    mLeftToggleThumbVisible = true;
                    mLeftToggle2Visible = false;

                    mPlansNodeMenuSwitchTopLeftSwitch.setChecked(false);
                    setThumb(mMenuNode.NodeLightReal,true);
                    mPlansNodeMenuSwitchTopLeftSwitch2.setVisibility(View.INVISIBLE);
                    mPlansNodeMenuSwitchTopLeftSwitch.setChecked(true);
                    mToggleButtonRunnable3.run();
                }
                //else position == 0
            } else if (mLeftTogglePosition == 1) {
                if (position == 0) {
                    mLeftToggle2Visible = true;
                    mLeftToggle3Visible = false;

                    mPlansNodeMenuSwitchTopLeftSwitch2.setChecked(true);
                    setThumb(mMenuNode.NodeLightReal,true);
                    mPlansNodeMenuSwitchTopLeftSwitch2.setVisibility(View.VISIBLE);
                    mPlansNodeMenuSwitchTopLeftSwitch3.setVisibility(View.INVISIBLE);
                    mPlansNodeMenuSwitchTopLeftSwitch2.setChecked(false);
                    mToggleButtonRunnable1.run();
                } else if (position == 2) {
                    mLeftToggle3Visible = true;
                    mLeftToggle2Visible = false;

                    mPlansNodeMenuSwitchTopLeftSwitch3.setChecked(false);
                    setThumb(mMenuNode.NodeLightReal,true);
                    mPlansNodeMenuSwitchTopLeftSwitch3.setVisibility(View.VISIBLE);
                    mPlansNodeMenuSwitchTopLeftSwitch2.setVisibility(View.INVISIBLE);
                    mPlansNodeMenuSwitchTopLeftSwitch3.setChecked(true);
                    mToggleButtonRunnable3.run();
                }
                //else position == 1
            } else {
                if (position == 0){
                    mLeftToggleThumbVisible = true;
                    mLeftToggle3Visible = false;

                    mPlansNodeMenuSwitchTopLeftSwitch.setChecked(true);
                    setThumb(mMenuNode.NodeLightReal,true);
                    mPlansNodeMenuSwitchTopLeftSwitch3.setVisibility(View.INVISIBLE);
                    mPlansNodeMenuSwitchTopLeftSwitch.setChecked(false);
                    mToggleButtonRunnable1.run();
                } else if (position == 1) {
                    mLeftToggleThumbVisible = false;
                    mLeftToggle3Visible = true;

                    mPlansNodeMenuSwitchTopLeftSwitch3.setChecked(true);
                    setThumb(mMenuNode.NodeLightReal,true);
                    mPlansNodeMenuSwitchTopLeftSwitch3.setVisibility(View.VISIBLE);
                    mPlansNodeMenuSwitchTopLeftSwitch.setThumbDrawable(null);
                    mPlansNodeMenuSwitchTopLeftSwitch.invalidate();
                    mPlansNodeMenuSwitchTopLeftSwitch3.setChecked(false);
                    mToggleButtonRunnable2.run();
                }
                //else position == 2
            }
            // Stored after the widgets change, so the next call compares against the position just
            // shown.
            mLeftTogglePosition = position;
        } else {
            if (mRightTogglePosition == 0) {
                if (position == 1){
                    mRightToggleThumbVisible = false;
                    mRightToggle2Visible = true;

                    mPlansNodeMenuSwitchTopRightSwitch2.setChecked(false);
                    setThumb(mMenuNode.NodeLightReal,false);
                    mPlansNodeMenuSwitchTopRightSwitch2.setVisibility(View.VISIBLE);
                    mPlansNodeMenuSwitchTopRightSwitch.setThumbDrawable(null);
                    mPlansNodeMenuSwitchTopRightSwitch.invalidate();
                    mPlansNodeMenuSwitchTopRightSwitch2.setChecked(true);
                    mToggleButtonRunnable2.run();
                }else if (position == 2){
                    mRightToggleThumbVisible = true;
                    mRightToggle2Visible = false;

                    mPlansNodeMenuSwitchTopRightSwitch.setChecked(false);
                    setThumb(mMenuNode.NodeLightReal,false);
                    mPlansNodeMenuSwitchTopRightSwitch2.setVisibility(View.INVISIBLE);
                    mPlansNodeMenuSwitchTopRightSwitch.setChecked(true);
                    mToggleButtonRunnable3.run();
                }
                //else position == 0
            } else if (mRightTogglePosition == 1) {
                if (position == 0) {
                    mRightToggle2Visible = true;
                    mRightToggle3Visible = false;

                    mPlansNodeMenuSwitchTopRightSwitch2.setChecked(true);
                    setThumb(mMenuNode.NodeLightReal,false);
                    mPlansNodeMenuSwitchTopRightSwitch2.setVisibility(View.VISIBLE);
                    mPlansNodeMenuSwitchTopRightSwitch3.setVisibility(View.INVISIBLE);
                    mPlansNodeMenuSwitchTopRightSwitch2.setChecked(false);
                    mToggleButtonRunnable1.run();
                } else if (position == 2) {
                    mRightToggle3Visible = true;
                    mRightToggle2Visible = false;

                    mPlansNodeMenuSwitchTopRightSwitch3.setChecked(false);
                    setThumb(mMenuNode.NodeLightReal,false);
                    mPlansNodeMenuSwitchTopRightSwitch3.setVisibility(View.VISIBLE);
                    mPlansNodeMenuSwitchTopRightSwitch2.setVisibility(View.INVISIBLE);
                    mPlansNodeMenuSwitchTopRightSwitch3.setChecked(true);
                    mToggleButtonRunnable3.run();
                }
                //else position == 1
            } else {
                if (position == 0){
                    mRightToggleThumbVisible = true;
                    mRightToggle3Visible = false;

                    mPlansNodeMenuSwitchTopRightSwitch.setChecked(true);
                    setThumb(mMenuNode.NodeLightReal,false);
                    mPlansNodeMenuSwitchTopRightSwitch3.setVisibility(View.INVISIBLE);
                    mPlansNodeMenuSwitchTopRightSwitch.setChecked(false);
                    mToggleButtonRunnable1.run();
                } else if (position == 1) {
                    mRightToggleThumbVisible = false;
                    mRightToggle3Visible = true;

                    mPlansNodeMenuSwitchTopRightSwitch3.setChecked(true);
                    setThumb(mMenuNode.NodeLightReal,false);
                    mPlansNodeMenuSwitchTopRightSwitch3.setVisibility(View.VISIBLE);
                    mPlansNodeMenuSwitchTopRightSwitch.setThumbDrawable(null);
                    mPlansNodeMenuSwitchTopRightSwitch.invalidate();
                    mPlansNodeMenuSwitchTopRightSwitch3.setChecked(false);
                    mToggleButtonRunnable2.run();
                }
                //else position == 2
            }
            // Right-side counterpart of the left position update.
            mRightTogglePosition = position;
        }
    }

    /**
     * Assigned in onCreateView: 1 switches the menu node off, 2 sets it to auto, 3 switches it on.
     * All three are empty at the JANITOR level.
     */
    public Runnable mToggleButtonRunnable1;

    public Runnable mToggleButtonRunnable2;

    public Runnable mToggleButtonRunnable3;

    /**
     * Redraws every marker and refreshes an open menu whatever NodeNetworkID was acknowledged.
     * Refreshing the menu also re-syncs its control to the node's current state.
     */
    @Override
    public void lightAckReceived(int NodeNetworkID) {

        drawPlanNodes();
        if (mNodeMenuOpen) {
            openNodeMenu(mMenuNode);
        }
    }

    /**
     * The test, status and data callbacks of LightListener need no reaction on this screen and are
     * left empty.
     */
    @Override
    public void shortTestAckReceived(int NodeNetworkID, boolean success, boolean nestTest, boolean lightNotReady) {

    }

    @Override
    public void longTestAckReceived(int NodeNetworkID, boolean success, boolean nestTest, boolean lightNotReady, boolean lightNotReadyBecauseCharge) {

    }

    @Override
    public void shortTestTimeout(int NodeNetworkID) {

    }

    @Override
    public void longTestTimeout(int NodeNetworkID) {

    }

    @Override
    public void shortTestFinished(int NodeNetworkID) {

    }

    @Override
    public void longTestFinished(int NodeNetworkID) {

    }

    @Override
    public void dataUpdated(int NodeNetworkID, int Type) {

    }

    @Override
    public void StatusReceived(int NodeNetworkID, int request, boolean testRunning, boolean testLong) {

    }

    @Override
    public void ReqExtraTimedOut(int NodeNetworkID) {

    }

    @Override
    public void lastShortTestReceived(int NodeNetworkID, long time) {

    }

    @Override
    public void lastLongTestReceived(int NodeNetworkID, long time) {

    }

    /**
     * Clears both error flags and hides the icon. This is the only place in this class where the
     * sticky errors are reset.
     */
    @Override
    public void cloudStatusIdle() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mCloudStatusDownloadErrorDetected = false;
                mCloudStatusUploadErrorDetected = false;
                mTopCloudStatusImage.setVisibility(View.INVISIBLE);
            }
        });
    }

    /**
     * The flag is checked before posting and again inside the runnable, because an error callback
     * posted earlier may set it before this runnable runs; the error icon then stays.
     */
    @Override
    public void cloudStatusDownload() {
        if (!mCloudStatusDownloadErrorDetected) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (mCloudStatusDownloadErrorDetected) return;
                    GlideApp
                            .with(getActivity())
                            .load(R.drawable.cloud_status_down)
                            .into(mTopCloudStatusImage);
                    mTopCloudStatusImage.setVisibility(View.VISIBLE);
                }
            });
        }
    }

    /**
     * Sets the sticky download error and shows its icon. Later plain download notices are ignored
     * until idle.
     */
    @Override
    public void cloudStatusDownloadError() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mCloudStatusDownloadErrorDetected = true;
                GlideApp
                        .with(getActivity())
                        .load(R.drawable.cloud_status_down_error)
                        .into(mTopCloudStatusImage);
                mTopCloudStatusImage.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Upload counterpart of cloudStatusDownload, with the same double check against an earlier
     * upload error.
     */
    @Override
    public void cloudStatusUpload() {
        if (!mCloudStatusUploadErrorDetected) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (mCloudStatusUploadErrorDetected) return;

                    GlideApp
                            .with(getActivity())
                            .load(R.drawable.cloud_status_up)
                            .into(mTopCloudStatusImage);
                    mTopCloudStatusImage.setVisibility(View.VISIBLE);
                }
            });
        }
    }

    /**
     * Sets the sticky upload error and shows its icon until cloudStatusIdle.
     */
    @Override
    public void cloudStatusUploadError() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mCloudStatusUploadErrorDetected = true;
                GlideApp
                        .with(getActivity())
                        .load(R.drawable.cloud_status_up_error)
                        .into(mTopCloudStatusImage);
                mTopCloudStatusImage.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Command status callbacks do not change this screen.
     */
    @Override
    public void cloudStatusCommand() {

    }

    @Override
    public void cloudStatusCommandError() {

    }

    /**
     * If the active plan was opened without an image, it is opened again now that an image has
     * arrived. openPlan's early return does not block this because mPlanSelected is false.
     */
    @Override
    public void cloudStatusImageLoaded() {
        if (!mPlanSelected) {
            openPlan(mActivePlan);
        }

    }

    /**
     * Saves data once all images are done, except at the GUEST login level.
     */
    @Override
    public void cloudStatusImagesFinished() {
        if (mController.getLoginLevel() != MainActivity.LoginLevel.GUEST){
            mController.saveData(false);
        }
    }
}
