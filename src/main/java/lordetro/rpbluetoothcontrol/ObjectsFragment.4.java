package lordetro.rpbluetoothcontrol;
import android.app.Fragment;
import android.graphics.PorterDuff;
import android.text.InputType;
import android.view.View;
import android.view.ViewStub;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.LinkedHashMap;

/**
 * Objects screen with lazily inflated overlay windows: object editor, cloud loading screen and
 * test status window. It also filters objects by search text. Each overlay is inflated from its
 * ViewStub the first time it is shown and is only toggled between VISIBLE and GONE after that.
 */
public class ObjectsFragment extends Fragment implements
        CloudStatusListener,
        LoadingListener,
        TestTimeListener,
        ImageListener,
        BackListener,
        DismissListener {

    private View mRootView;
    private ActivityController mController;

    // Object Editor
    private View mWindowEditor;
    private LinearLayout mEditorLayout;
    private TextView mObjectsEditorTitle;
    private Button mObjectsEditorSave;
    private EditText mObjectsEditorName;
    private EditText mObjectsEditorBuildingName;
    private EditText mObjectsEditorLatitude;
    private EditText mObjectsEditorLongitude;
    private EditText mObjectsEditorStreet;
    private EditText mObjectsEditorPostal;
    private EditText mObjectsEditorCity;
    private EditText mObjectsEditorCountry;
    private EditText mObjectsEditorRegion;
    private ImageView mObjectsEditorSymbol;
    private LinearLayout mObjectsEditorPlansList;

    private Spinner mObjectsEditorShortInterval;
    private NumberPicker mObjectsEditorShortDateDays;
    private NumberPicker mObjectsEditorShortDateHours;
    private NumberPicker mObjectsEditorShortDateMinutes;
    private Spinner mObjectsEditorLongInterval;
    private NumberPicker mObjectsEditorLongDateMonths;
    private NumberPicker mObjectsEditorLongDateDays;
    private NumberPicker mObjectsEditorLongDateHours;
    private NumberPicker mObjectsEditorLongDateMinutes;
    private NumberPicker mObjectsEditorShortOClock;
    private NumberPicker mObjectsEditorLongOClock;
    private ImageView mEditTopCloudStatusImage;

    /**
     * These three flags tell the shared symbol menu what a pick is for. All false means the
     * object's own symbol; mPlanNew with mPlanImage means the image for a new plan.
     */
    private boolean mPlanImage;
    private boolean mPlanNew;
    private boolean mPlanEdit;

    // Symbol menu
    private LinearLayout mObjectsSymbolsBG;
    private LinearLayout mObjectsSymbolsMenu;

    // Objects Menu
    private TextView mObjectsTitle;
    private ImageView mTopLogo;

    // Cloud loading window
    private View mWindowCloudLoading;
    private ProgressBar mCloudLoadingProgress;
    private TextView mCloudLoadingStatus;
    private TextView mCloudLoadingStatusTop;
    private Button mCloudLoadingRetry;

    // TestStatus Window
    private View mWindowTestStatus;
    private LinearLayout mIntervalUpdateStatusProgressWindow;
    private TextView mIntervalUpdateStatusResult;
    private TextView mIntervalUpdateStatusProgressText;
    private Button mIntervalUpdateStatusOK;

    /**
     * Selects the title and logo in updateTitle: 1 objects, 2 editor, 3 user agreement, 4 data
     * protection, 5 filter.
     */
    private int mMenuActive;
    private boolean mEditing;

    private RPObject mActiveObject;

    // Search
    private LinkedHashMap<Integer, ArrayList<String>> mSearchableTextsObjects = new LinkedHashMap<>();
    private LinkedHashMap<Integer, ArrayList<String>> mSearchableTextsGroups = new LinkedHashMap<>();
    private LinkedHashMap<Integer, ArrayList<String>> mSearchableTextsNodes = new LinkedHashMap<>();
    /**
     * IDs currently shown by the filter, in order of first match, without duplicates.
     */
    private ArrayList<Integer> mSearchResultObjectIDs = new ArrayList<>();
    private boolean mUseSearchFilter = false;
    private boolean mUseSearchFilterObjects = true;
    private boolean mUseSearchFilterGroups = true;
    private boolean mUseSearchFilterNodes = true;
    private CharSequence mSearchFilter = "";

    /**
     * Shows or hides the editor. The stub is inflated only on the first call with running true,
     * because a ViewStub can be inflated only once. A call with running false before that does
     * nothing.
     */
    public void loadEditorWindow(boolean running) {
        View.OnClickListener editorHelp, editorBack;

        // The janitor check below runs only here, at inflation. The read-only setup then stays in
        // place for later calls, even if mEditing or mActiveObject change.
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

            // These pickers are left out of the state the parent saves and restores, so a
            // hierarchy restore does not put values back over the ones set from code.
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

            editorHelp = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Stores the current entries before switching to settings, so they are not
                    // lost when the editor is left.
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
                mObjectsEditorLocation.setEnabled(false);
                mObjectsEditorSave.setEnabled(false);
                mObjectsEditorPlansAdd.setEnabled(false);
                // TYPE_NULL keeps the soft keyboard from editing the text while the field stays
                // readable.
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

                mObjectsEditorSymbol.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Picking the object symbol: all plan flags off.
                        mPlanNew = false;
                        mPlanEdit = false;
                        mPlanImage = false;

                        mObjectsSymbolsBG.setVisibility(View.VISIBLE);
                        mObjectsSymbolsMenu.setVisibility(View.VISIBLE);
                    }
                });

                mObjectsEditorPlansAdd.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Same menu as the symbol, but the pick becomes the image of a new plan.
                        mPlanNew = true;
                        mPlanEdit = false;
                        mPlanImage = true;

                        mObjectsSymbolsBG.setVisibility(View.VISIBLE);
                        mObjectsSymbolsMenu.setVisibility(View.VISIBLE);
                    }
                });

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

        // If the window is already inflated, this only toggles its visibility; the views and
        // listeners are not rebuilt.
        if (running) {
            mWindowEditor.setVisibility(View.VISIBLE);
        } else if (mWindowEditor != null) {
            mWindowEditor.setVisibility(View.GONE);
        }
    }

    public void loadCloudLoadingScreen(boolean running) {
        final ProgressBar progressBar1;

        // Same one-time stub inflation as the editor. A call with running false before the first
        // show does nothing.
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
                    // Cancel behaves exactly like the back key.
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
            // Tints the spinner to the brand colour; SRC_IN keeps its shape and replaces its
            // colour.
            progressBar1.getIndeterminateDrawable().setColorFilter(getResources().getColor(R.color.RP_neoCI_blue_dark), PorterDuff.Mode.SRC_IN);
        }

        if (running) {
            mWindowCloudLoading.setVisibility(View.VISIBLE);
        } else if (mWindowCloudLoading != null) {
            mWindowCloudLoading.setVisibility(View.GONE);
        }
    }

    public void loadTestStatusWindow(boolean running) {
        if (mWindowTestStatus == null && running) {
            mWindowTestStatus = ((ViewStub) mRootView.findViewById(R.id.ObjectsTestStatusStub)).inflate();

            mIntervalUpdateStatusProgressWindow = mWindowTestStatus.findViewById(R.id.TestStatusProgressWindow);
            mIntervalUpdateStatusResult = mWindowTestStatus.findViewById(R.id.TestStatusResult);
            mIntervalUpdateStatusProgressText = mWindowTestStatus.findViewById(R.id.TestStatusProgressText);
            mIntervalUpdateStatusOK = mWindowTestStatus.findViewById(R.id.TestStatusOK);

            ProgressBar progressBar1 = mWindowTestStatus.findViewById(R.id.TestStatusProgressBar);
            // White spinner for this window, unlike the dark blue one on the cloud loading screen.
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
     * Codes 1, 3, 4 and 5 set the main title; only 1 and 5 also replace the logo, so 3 and 4 keep
     * the previous one. Any other code changes nothing.
     */
    public void updateTitle() {
        switch (mMenuActive) {
            case 1:
                mObjectsTitle.setText(getString(R.string.Objects));
                GlideApp.with(getActivity()).load(R.drawable.rplogo_dark).circleCrop().into(mTopLogo);
                break;
            case 2:
                // Code 2 writes to the editor's own title, so the editor must already be inflated.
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
            case 3:
                mObjectsTitle.setText(getString(R.string.User_Agreement));
                break;
            case 4:
                mObjectsTitle.setText(getString(R.string.data_protection_title));
                break;
            case 5:
                mObjectsTitle.setText(getString(R.string.filter));
                GlideApp.with(getActivity()).load(R.drawable.logo_filter_top).circleCrop().into(mTopLogo);
                break;
            default:
                break;
        }
    }

    /**
     * Rebuilds the result list and calls updateObjects only when the set of matching IDs has
     * changed.
     */
    public void updateSearch() {
        ArrayList<Integer> newResults = new ArrayList<>();
        ArrayList<String> searchableTexts;
        boolean resultsChanged = false;
        // Only the query is lowercased, not the stored texts. Texts must be stored in lowercase
        // for matching to ignore case. An empty query matches every ID that has at least one text.
        String searchString = mSearchFilter.toString().toLowerCase();

        if (mUseSearchFilter && mSearchFilter != null || mSearchFilter.length() > 0) {
            if(mUseSearchFilterObjects) {
                // Order is objects, then groups, then nodes. Each later pass skips IDs already
                // found, so an ID is added at most once.
                for(Integer objectId : mSearchableTextsObjects.keySet()) {
                    searchableTexts = mSearchableTextsObjects.get(objectId);
                    for(String text : searchableTexts) {
                        if(text.contains(searchString)) {
                            newResults.add(objectId);
                            if(!mSearchResultObjectIDs.contains(objectId)) {
                                resultsChanged = true;
                            }
                            // One matching text is enough; the remaining texts of this ID are not
                            // checked.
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

        // There are no duplicate IDs in newResults. A new ID sets resultsChanged, and a dropped ID
        // changes the size. Example: old [1,2], new [1] triggers a refresh by size. Old [1,2], new
        // [2,3] triggers it because 3 is new. A pure reordering does not trigger a refresh.
        if (resultsChanged || (mSearchResultObjectIDs.size() != newResults.size())) {
            mSearchResultObjectIDs.clear();
            mSearchResultObjectIDs.addAll(newResults);
            updateObjects();
        }
    }

}
