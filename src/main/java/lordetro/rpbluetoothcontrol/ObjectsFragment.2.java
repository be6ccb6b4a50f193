package lordetro.rpbluetoothcontrol;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewStub;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import java.util.ArrayList;

/**
 * Fragment that shows the object list with search, filter, help and editor modes. Its mode is kept
 * in mMenuActive. It receives the controller's back, image, loading, test time and cloud status
 * callbacks.
 */
public class ObjectsFragment extends Fragment implements CloudStatusListener, LoadingListener, TestTimeListener, ImageListener, BackListener, DismissListener {
    private LinearLayout mMainLayout;
    private LinearLayout mEditorLayout;
    private TextView mObjectsSymbolsCamera, mObjectsSymbolsFile;
    private LinearLayout mMainMenu, mObjectsSymbolsMenu, mObjectsSymbolsBG;
    private LinearLayout mObjectsSymbolsCancel, mObjectsHelpOverlay;
    private View mRootView, mBottomClose, mBottomRefresh, mBottomFilter, mBottomSearch, mBottomAdd, mWindowTopHelp, mWindowBottomHelp;
    private ImageView mBottomHelpImage, mDataDisagreementCheckMark, mUserAgreementCheckMark;

    private View mBottomSearchExtras;
    private FrameLayout mBottomSearchExtrasObjects, mBottomSearchExtrasGroups, mBottomSearchExtrasNodes;
    private ImageView mBottomSearchExtrasObjectsCheckmark, mBottomSearchExtrasGroupsCheckmark, mBottomSearchExtrasNodesCheckmark;

    private LinearLayout mBottomMenu;
    private FrameLayout  mObjectsFiltersPerimeterCheck;
    private ImageView    mObjectsFiltersPerimeterCheckMark, mObjectsFiltersAvailableCheckMark, mObjectsFiltersAllCheckMark;
    private ImageView    mObjectsFiltersPerimeterCheckBackground;
    private SeekBar      mObjectsFiltersPerimeterBar;
    private TextView     mObjectsFiltersPerimeterText, mObjectsFiltersPerimeterTitle;
    private ActivityController mController;
    private RecyclerListAdapter mRecycleAdapter;
    private RecyclerView mObjectsList;
    private Button mObjectsEditorSave;
    private DynamicButton mHelpObject;
    private ArrayList<RecyclerDriver> mRdList = new ArrayList<>();
    private boolean mLoading, mEditing, mPlanImage;
    // 0 = Loading, 1 = List, 2 = Editor, 5 = Edit Filters
    private int mMenuActive;
    /**
     * Search is off by default, and when it is on, all three categories are included at first.
     */
    private boolean  mUseSearchFilter = false, mUseSearchFilterObjects = true, mUseSearchFilterGroups = true, mUseSearchFilterNodes = true;
    private boolean  mAgreementChecked = false, mDisagreementChecked = false, mHelpOpen  = false;

    @Override
    public void onAttach(Activity context) {
        super.onAttach(context);
        // The host activity must implement ActivityController, or this cast throws
        // ClassCastException.
        mController = (ActivityController) context;
        mController.setBackListener(this);
        mController.setImageListener(this);
        mController.setLoadingListener(this);
        mController.setTestTimeListener(this);
        mController.setCloudStatusListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The listeners are registered again on every resume, not only in onAttach, so the
        // controller reports to this fragment again after it returns to the foreground.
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

    @Override
    public boolean BackPressed() {
        if (mMenuActive == 0) {
            // In the loading state, back cancels loading, shows the cancel message and then waits
            // for saving.
            mController.cancelLoading();
            updateLoadingMessage(getString(R.string.cloud_loading_cancel), false);
            mController.waitSaving();
        }
        else if (mMenuActive == 3) showLogoutQuery();
        else if (mMenuActive == 4) showLogoutQuery();
        else if(mMenuActive == 1)
        {
            if (mHelpOpen) HelpClose();
            else showLogoutQuery();
        }
        else if(mMenuActive == 5)
        {
            // This leaves filter mode (5). It restores the bottom bar hidden on entry and reloads
            // the objects with the filter settings.
            loadSearchWindow(false);
            mMainMenu.setVisibility(View.VISIBLE);
            mBottomAdd.setVisibility(View.VISIBLE);
            mBottomMenu.setVisibility(View.VISIBLE);
            mBottomFilter.setVisibility(View.VISIBLE);
            mBottomSearch.setVisibility(View.VISIBLE);
            mBottomClose.setVisibility(View.GONE);
            // Refresh is offered only to non-guest logins, as in initBottomMenu.
            if(mController.getLoginLevel()!= MainActivity.LoginLevel.GUEST) mBottomRefresh.setVisibility(View.VISIBLE);
            loadFilterWindow(false);
            mMenuActive = 1;
            updateTitle();
            updateObjects();
        }
        else if(mMenuActive == 2)
        {
            loadSearchWindow(false);
            mObjectsSymbolsBG.setVisibility(View.GONE);
            mObjectsSymbolsMenu.setVisibility(View.GONE);
            // The editor is cancelled before its layout is hidden and mMenuActive returns to the
            // list state.
            cancelEditor(mObjectsEditorSave);
            mMainLayout.setVisibility(View.VISIBLE);
            mBottomMenu.setVisibility(View.VISIBLE);
            mEditorLayout.setVisibility(View.GONE);
            loadEditorWindow(false);
            mMenuActive = 1;
            mEditing = false;
        }
        return true;
    }

    public void showLogoutQuery()
    {
        AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
        alert.setTitle(getString(R.string.logout_query_title));
        alert.setMessage(getString(R.string.logout_query_message));

        alert.setPositiveButton(getString(R.string.objects_create_error_ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                LinearLayout progress = (LinearLayout) mRootView.findViewById(R.id.LogoutProgress);
                // The progress view is shown before logout starts, so it stays up while the prompt
                // runs.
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

    public void setAgreementCheck(boolean agree, boolean checked)
    {
        // agree selects the user agreement mark, and false selects the data disagreement mark.
        // INVISIBLE keeps the space of the hidden mark.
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

    public void HelpPressed()
    {
        // Only in list mode and only while help is closed. Adding the same view to mMainMenu twice
        // would fail because it already has a parent.
        if (mMenuActive == 1 && !mHelpOpen)
        {
            loadSearchWindow(false);
            loadTopHelp(true);
            mObjectsHelpOverlay.setVisibility(View.VISIBLE);
            mBottomHelpImage.setColorFilter(getResources().getColor(R.color.HelpGreen), PorterDuff.Mode.SRC_IN);
            loadBottomHelp(true);
            // The list is emptied while help shows. HelpClose rebuilds it through updateObjects().
            mRdList.clear();
            mRecycleAdapter.notifyDataSetChanged();
            mObjectsList.setVisibility(View.GONE);

            // The help object is set to null on close, so a new one is built each time help opens.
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

            LinearLayout.LayoutParams layoutparams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            layoutparams.setMargins(0,0,0,(int) getResources().getDimension(R.dimen.element_margin_large));
            mMainMenu.addView(mHelpObject, layoutparams);

            mHelpOpen = true;
        }
    }

    public void HelpClose()
    {
        if(mMenuActive == 1)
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

    public void loadTopHelp(boolean enable) {

        if (mWindowTopHelp == null && enable) {
            // A ViewStub can be inflated only once and is then removed from the tree. The inflated
            // view is kept and reused on later calls.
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


    public void init()
    {
        // The object selection is reset before the menus are set up.
        mController.chooseObject(false, 0);
        initBottomMenu();
        initSymbolMenu();
        // While loading, only the loading screen is shown and mMenuActive stays 0 until loading
        // ends.
        if (mLoading)
        {
            loadCloudLoadingScreen(true);
            mMenuActive = 0;
            updateLoadingMessage(getString(R.string.cloud_loading_local),true);
        }
        else
        {
            mMenuActive = 1;
            loadCloudLoadingScreen(false);
            updateTitle();
            updateObjects();

            // Saved editor data overrides the list state after the list has been built. It is
            // cleared once loaded, so the editor is restored only once.
            if (mController.hasSavedObjectEditorData())
            {
                mMenuActive = 2;
                loadSavedObjectEditorData(mController.loadObjectEditorData());
                mController.clearObjectEditorData();
                updateTitle();
            }

        }
    }

    public void initBottomMenu()
    {
        // Each stub is inflated only on the first call, so init() can run again without looking up
        // stubs that are already gone. The listeners below are set on every call and replace the
        // earlier ones.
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

        // Each search category toggles on and off. The search is only rerun when the search filter
        // is active. Otherwise the new setting applies the next time search runs.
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
        mBottomFilter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The filter window opens only from the list state. The whole bottom bar and the
                // main menu are hidden while it shows.
                if (mMenuActive == 1) {
                    loadSearchWindow(false);
                    mBottomAdd.setVisibility(View.GONE);
                    mBottomFilter.setVisibility(View.GONE);
                    mBottomSearch.setVisibility(View.GONE);
                    mBottomClose.setVisibility(View.GONE);
                    mBottomMenu.setVisibility(View.GONE);
                    mMainMenu.setVisibility(View.GONE);

                    loadFilterWindow(true);

                    mObjectsFiltersPerimeterText.getViewTreeObserver().addOnGlobalLayoutListener(
                            new ViewTreeObserver.OnGlobalLayoutListener() {
                                @Override
                                public void onGlobalLayout() {

                                    // Unregister first so this runs only once, on the first layout
                                    // after the filter window is shown. The thumb bounds read
                                    // below are only valid after layout has happened.
                                    mObjectsFiltersPerimeterText.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                                    mObjectsFiltersPerimeterBar.setProgress(mController.getFilterPerimeter());

                                    // The width is measured with a separate Paint. It only matches
                                    // the label if the label uses the default typeface and
                                    // normal_text_size.
                                    Paint mPaint = new Paint();
                                    Rect  mBounds = new Rect();
                                    int   text_width;
                                    mPaint.setTypeface(Typeface.DEFAULT);
                                    mPaint.setTextSize(getResources().getDimension(R.dimen.normal_text_size));

                                    // The stored perimeter is shown plus one, so progress 0 reads
                                    // as 1 and progress 4 reads as 5. The bar itself is set to the
                                    // raw value.
                                    String perimeter_print = getString(R.string.filter_perimeter_value,mController.getFilterPerimeter()+1);
                                    mPaint.getTextBounds(perimeter_print, 0, perimeter_print.length(), mBounds);
                                    text_width = mBounds.width();

                                    mObjectsFiltersPerimeterText.setText(perimeter_print);
                                    // Centres the label over the seek bar thumb. For a thumb
                                    // centre of 200 px and a text width of 60 px, the label starts
                                    // at x = 170.
                                    mObjectsFiltersPerimeterText.setX(mObjectsFiltersPerimeterBar.getThumb().getBounds().centerX() - (text_width/2));
                                }
                            });


                    // With GPS off, the perimeter controls are greyed out and can't be used, and
                    // the perimeter mark is hidden whatever the stored setting is.
                    if (mController.isGPSEnabled()) {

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

                    // The Available and All marks always show the opposite of each other.
                    if (mController.getFilterAvailableUse()) {
                        mObjectsFiltersAvailableCheckMark.setVisibility(View.VISIBLE);
                        mObjectsFiltersAllCheckMark.setVisibility(View.INVISIBLE);
                    }
                    else {
                        mObjectsFiltersAvailableCheckMark.setVisibility(View.INVISIBLE);
                        mObjectsFiltersAllCheckMark.setVisibility(View.VISIBLE);
                    }

                    // mMenuActive is set to 5 only after the window is built, so back in state 5
                    // always finds the filter views present.
                    mMenuActive = 5;
                    updateTitle();
                }
            }
        });
        // The refresh listener is set only for non-guest logins.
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
                // mPlanImage decides whether the camera and file choices produce a plan or a
                // symbol. The menu is hidden before the controller is called.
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
}
