package lordetro.rpbluetoothcontrol;
import android.app.Activity;
import android.app.Fragment;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Handler;
import android.view.View;
import android.view.ViewStub;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.LinkedHashMap;

public class ObjectsFragment extends Fragment implements CloudStatusListener, LoadingListener, TestTimeListener, ImageListener, BackListener, DismissListener {
    private View mRootView;

    // Basis view
    private LinearLayout mMainMenu, mBottomMenu, mBottomBar, mTopHelp;

    // Menu
    private View mBottomAdd, mBottomFilter, mBottomSearch;
    private View mBottomSearchExtras, mBottomClose;
    private ImageView mBottomSearchExtrasObjectsCheckmark, mBottomSearchExtrasGroupsCheckmark, mBottomSearchExtrasNodesCheckmark;

    // Menu parts
    private EditText mObjectsSearchBar;

    // Filter
    private View mWindowFilter;
    private FrameLayout mObjectsFiltersPerimeterCheck;
    private ImageView mObjectsFiltersPerimeterCheckMark, mObjectsFiltersPerimeterCheckBackground, mObjectsFiltersAvailableCheckMark, mObjectsFiltersAllCheckMark;
    private TextView mObjectsFiltersPerimeterText, mObjectsFiltersPerimeterTitle;
    private SeekBar mObjectsFiltersPerimeterBar;

    // Other
    private Handler mHandler = new Handler();
    private ActivityController mController;

    /**
     * Lower-cased search texts per object ID, one map per category. They are filled only while the
     * search window is open.
     */
    private LinkedHashMap<Integer, ArrayList<String>> mSearchableTextsObjects = new LinkedHashMap<>(), mSearchableTextsGroups = new LinkedHashMap<>(), mSearchableTextsNodes = new LinkedHashMap<>();
    private ArrayList<Integer> mSearchResultObjectIDs = new ArrayList<>();
    private int mMenuActive;
    /**
     * mUserActive is true only until the user agreement has been confirmed.
     */
    private boolean mUserActive = true, mFinishedLoadingAgreement = false;
    private boolean mUseSearchFilter = false, mUseSearchFilterObjects = true, mUseSearchFilterGroups = true, mUseSearchFilterNodes = true;
    private CharSequence mSearchFilter = "";

    private ScrollView mAgreementScroll;
    private WebView mUserAgreementText, mDataAgreementText;
    private TextView mUserAgreementCheckText, mDataDisagreementCheckText;

    private FrameLayout mUserAgreementCheck;
    private ImageView mUserAgreementCheckMark;

    private FrameLayout mDataDisagreementCheck;
    private ImageView mDataDisagreementCheckMark;

    private boolean mAgreementChecked = false, mDisagreementChecked = false;
    private View mWindowUserAgreement;

    /**
     * Every call, opening or closing, clears the query, the results and all searchable texts. When
     * opening, the texts are rebuilt from the controller's current objects. The category flags are
     * not reset, so they carry over between openings.
     */
    public void loadSearchWindow(boolean load) {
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

            // The checkmarks mirror the category flags. INVISIBLE keeps their layout space when
            // unchecked.
            if(mUseSearchFilterObjects) mBottomSearchExtrasObjectsCheckmark.setVisibility(View.VISIBLE);
            else mBottomSearchExtrasObjectsCheckmark.setVisibility(View.INVISIBLE);

            if(mUseSearchFilterGroups) mBottomSearchExtrasGroupsCheckmark.setVisibility(View.VISIBLE);
            else mBottomSearchExtrasGroupsCheckmark.setVisibility(View.INVISIBLE);

            if(mUseSearchFilterNodes) mBottomSearchExtrasNodesCheckmark.setVisibility(View.VISIBLE);
            else mBottomSearchExtrasNodesCheckmark.setVisibility(View.INVISIBLE);

            // Iterates over a copy of the controller's list rather than the list itself.
            ArrayList<RPObject> objects = new ArrayList<>(mController.getAllObjects());

            for(RPObject object : objects) {
                ArrayList<String> searchableTextsObjects = new ArrayList<>();
                searchableTextsObjects.add(object.ObjectName.toLowerCase());
                searchableTextsObjects.add(object.ObjectProjectName.toLowerCase());

                ArrayList<String> searchableTextsGroups = new ArrayList<>();
                for(NodeGroup group : mController.getGroups(object.ObjectGroups)) searchableTextsGroups.add(group.GroupName.toLowerCase());

                ArrayList<String> searchableTextsNodes = new ArrayList<>();
                for(Node node : mController.getObjectDevices(object.ObjectID)) {
                    searchableTextsNodes.add(node.NodeCustomName.toLowerCase());
                    searchableTextsNodes.add(node.NodeAddress.toLowerCase());
                    searchableTextsNodes.add(node.getTypeName().toLowerCase());
                }

                // Entries are keyed by ObjectID, so a repeated ID replaces the earlier entry.
                // Insertion order follows the object list.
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

            // getActivity() or the system service can fail here, for example when the fragment is
            // detached. Any exception is only printed, and the menus above are already restored.
            try {
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
                View v = getActivity().getCurrentFocus();

                // When nothing has focus, a fresh View stands in so that getWindowToken() is not
                // called on null.
                if(v == null) v = new View(getActivity());

                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                // This second hide uses the content root's window token, so the keyboard is also
                // closed when the focused view supplies no usable token.
                imm.hideSoftInputFromWindow(getActivity().findViewById(android.R.id.content).getRootView().getWindowToken(), 0);
            } catch(Exception e) {
                e.printStackTrace();
            }
        }

        // The flag is set only after the maps are rebuilt, so updateObjects filters against the
        // current texts. Before that point it stays false, which was set at the start.
        mUseSearchFilter = load;
        updateObjects();
    }

    /**
     * The filter window is inflated from its ViewStub on the first opening only, and the views are
     * then reused. Closing before it was ever opened does nothing.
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

            mObjectsFiltersPerimeterBar = (SeekBar) mWindowFilter.findViewById(R.id.ObjectsFilterPerimeterBar);

            mObjectsFiltersPerimeterCheckBackground = (ImageView) mWindowFilter.findViewById(R.id.ObjectsFilterPerimeterCheckBackground);
            mObjectsFiltersPerimeterCheckMark = (ImageView) mWindowFilter.findViewById(R.id.ObjectsFilterPerimeterCheckMark);
            mObjectsFiltersAvailableCheckMark = (ImageView) mWindowFilter.findViewById(R.id.ObjectsFilterAvailableCheckMark);
            mObjectsFiltersAllCheckMark = (ImageView) mWindowFilter.findViewById(R.id.ObjectsFilterAllCheckMark);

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

            // Both the Available and All boxes toggle the same controller flag. Their two
            // checkmarks are always shown opposite to each other.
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

            mObjectsFiltersPerimeterBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Measures the label text with the default typeface at normal_text_size.
                    // Without this, the centring above would use the wrong width.
                    Paint paint = new Paint();
                    Rect bounds = new Rect();

                    paint.setTypeface(Typeface.DEFAULT);
                    paint.setTextSize(getResources().getDimension(R.dimen.normal_text_size));

                    // The shown value is one more than the progress, so progress 0 displays as 1.
                    // The controller still receives the raw progress below.
                    String text = getString(R.string.filter_perimeter_value, progress + 1);

                    paint.getTextBounds(text, 0, text.length(), bounds);

                    int width = bounds.width();

                    mObjectsFiltersPerimeterText.setText(text);
                    // Centres the label over the seek bar thumb. For example, a thumb centre of
                    // 300 px and a text width of 80 px put the label at x = 260.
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

        // When load is true, mWindowFilter is non-null here because it was inflated above if
        // needed.
        if(load) mWindowFilter.setVisibility(View.VISIBLE);
        else if(mWindowFilter != null) mWindowFilter.setVisibility(View.GONE);
    }

    /**
     * The agreement window works in two steps. While mUserActive is true, a checked box records
     * the user agreement and moves on to the data step (menu 4). On the next confirmation it
     * records the data agreement, shows the main menus, closes the window and saves.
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

            mUserAgreementCheck.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Taps are ignored while either check flag is set, so at most one delayed step
                    // is posted per check.
                    if(!mAgreementChecked && !mDisagreementChecked) {
                        setAgreementCheck(true, true);

                        // The step runs 1000 ms after the tap, so the checkmark set above stays
                        // visible for that second.
                        mHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if(mUserActive) {
                                    mController.userAgreed();

                                    mMenuActive = 4;
                                    mUserActive = false;

                                    // Clearing mUserActive above means the next confirmation takes
                                    // the data branch below.
                                    setAgreement(false);
                                    setAgreementCheck(true, false);
                                } else {
                                    mController.dataAgreed();

                                    mMenuActive = 1;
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

            // Disagreeing records a data disagreement, whatever mUserActive is. It then leaves the
            // window the same way as agreeing.
            mDataDisagreementCheck.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if(!mDisagreementChecked && !mAgreementChecked) {
                        setAgreementCheck(false, true);

                        mHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                mController.dataDisagreed();

                                mMenuActive = 1;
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

            // Both pages set the same flag, so it turns true when either page finishes first.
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
}
