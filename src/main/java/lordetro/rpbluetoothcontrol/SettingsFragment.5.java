package lordetro.rpbluetoothcontrol;

import android.app.Activity;
import android.app.Fragment;
import android.os.Handler;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewStub;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import java.util.ArrayList;

/**
 * Settings screen whose overlay windows come from ViewStubs and are inflated only the first time
 * each is shown. Each load...Window(boolean) method inflates on first show and afterwards only
 * toggles visibility.
 */
public class SettingsFragment extends Fragment implements CloudStatusListener, ImageListener, DisassociationListener,
        NodeListener, BackListener {

    private ActivityController mController;
    private RPObject mLogbookObject;
    private View mRootView;

    /**
     * Created with the fragment, so the delayed agreement actions run on the looper of the thread
     * that built the fragment.
     */
    private Handler mHandler = new Handler();
    private int mMenuActive;
    private ArrayList<LogbookEntry> mDisplayLog = new ArrayList<>();
    private RecyclerListLogbookAdapter mLogbookDisplayRecyclerAdapter;
    /**
     * The Retry button refills this list from mTestlogFailureList, so a retry downloads only the
     * entries that failed.
     */
    private ArrayList<Integer> mTestlogDownloadList = new ArrayList<>();
    private ArrayList<Integer> mTestlogFailureList = new ArrayList<>();
    private int mCurrentNodeNumber = 0;
    private int mTestlogAutoCounter = 0;
    private boolean mOverlayExport = false;
    private boolean mRetryChoice = false;
    private boolean mAgreementChecked = false;
    private boolean mDisagreementChecked = false;
    private boolean mTestMesseNoDissassoc = false;
    private boolean mFinishedLoadingAgreement = false;
    private boolean mLogbookDownloadRunning = false;
    /**
     * When set, Cancel on the progress overlay declines the retry instead of cancelling a
     * download.
     */
    private boolean mLogbookDownloadFailed = false;

    private View mWindowLogbookDisplay;
    private FrameLayout mSettingsUserDisagreementCheck;
    private FrameLayout mSettingsUserAgreementCheck;
    private ImageView mSettingsUserDisagreementCheckMark;
    private ImageView mSettingsUserAgreementCheckMark;
    private TextView mSettingsUserDisagreementCheckText;
    private TextView mSettingsUserAgreementCheckText;
    private ScrollView mSettingsUserAgreementScroll;
    private WebView mSettingsUserAgreementText;
    private WebView mSettingsDataAgreementText;
    private View mWindowUserAgreement;
    private View mWindowDeleteNode;
    private ProgressBar mLogbookProgressOverlayProgress;
    private View mWindowLogbookProgress;
    private LinearLayout mLogbookProgressOverlayWindow;
    private TextView mLogbookProgressOverlayResult;
    private TextView mLogbookProgressOverlayStatus;
    private TextView mLogbookProgressOverlayTitle;
    private TextView mLogbookProgressOverlayNode;
    private Button mLogbookProgressOverlayOK;
    private Button mLogbookProgressOverlayCancel;
    private Button mLogbookProgressOverlayRetry;
    private Button mLogbookProgressOverlayOpen;
    private View mWindowDeleteAll;
    private TextView mDeleteAllText;

    // =========================================================================
    // Lazily inflate and toggle the logbook display window
    // =========================================================================
    public void loadLogbookDisplayWindow(boolean active) {
        // A ViewStub can be inflated only once, so the null check keeps later calls from inflating
        // it again. Views inside it can be looked up only after inflate().
        if ((mWindowLogbookDisplay == null) && active) {
            mWindowLogbookDisplay = ((ViewStub) mRootView.findViewById(R.id.SettingsLogbookDisplayWindowStub)).inflate();

            RecyclerView mLogbookDisplayList = (RecyclerView) mRootView.findViewById(R.id.LogbookDisplayList);

            mLogbookDisplayRecyclerAdapter = new RecyclerListLogbookAdapter(getActivity(), mDisplayLog);
            // This cast requires mController to be an Activity.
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

            mSettingsUserDisagreementCheck.setOnClickListener(new FrameLayout.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Both check boxes stay locked once either is ticked, so only the first choice
                    // is acted on.
                    if (!mDisagreementChecked && !mAgreementChecked) {
                        setAgreementCheck(false, true);
                        // These calls mirror the ones in the agreement handler with the arguments
                        // swapped.
                        setAgreementCheck(true, false);
                        // In menu state 11 a disagreement is confirmed by a query rather than
                        // applied straight away.
                        if (mMenuActive == 11)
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

            mSettingsUserAgreementCheck.setOnClickListener(new FrameLayout.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (!mAgreementChecked && !mDisagreementChecked) {
                        setAgreementCheck(true, true);
                        setAgreementCheck(false, false);
                        mHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (mMenuActive == 11)
                                    BackPressed();
                                else {
                                    // Records the agreement only once, so an agreement that is
                                    // already acknowledged is not saved again.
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
            // Both WebViews set the same flag, so it becomes true as soon as either page finishes
            // loading.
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
            mDeleteAllCancel.setOnClickListener(new Button.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // This flag decides which of the two controller runners the Cancel button
                    // stops.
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

            mLogbookProgressOverlayOpen.setOnClickListener(new Button.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Open does something only in export mode.
                    if (mOverlayExport)
                        openCurrentLogbook();
                }
            });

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
                        // While a download is running, Cancel asks the controller to stop it and
                        // hides itself so it cannot be pressed twice. The overlay stays open until
                        // a later callback or the OK button closes it.
                        if (mLogbookDownloadRunning) {
                            mController.cancelDownload();
                            mLogbookProgressOverlayCancel.setVisibility(View.INVISIBLE);
                        } else
                            loadLogbookProgressWindow(false);
                        // The temporary network is stopped on both paths, whether or not a
                        // download was running.
                        mController.stopTemporaryNetwork();
                    }
                }
            });

            // In export mode OK goes back. Otherwise it closes the overlay and releases the
            // temporary network.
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

            mLogbookProgressOverlayRetry.setOnClickListener(new Button.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (mOverlayExport)
                        BackPressed();
                    else {
                        // This needs mLogbookObject to be set. The temporary network must be up
                        // before the first request goes out at the end of this handler.
                        mController.setTemporaryNetwork(mLogbookObject.ObjectNetworkKey);
                        // The node counter starts again at 0 because the download list is rebuilt
                        // below.
                        mCurrentNodeNumber = 0;
                        mTestlogDownloadList.clear();
                        // Only the nodes that failed are retried. The failure list is then emptied
                        // so it collects just this round's failures.
                        mTestlogDownloadList.addAll(mTestlogFailureList);
                        mTestlogFailureList.clear();
                        mOverlayExport = false;
                        mLogbookDownloadFailed = false;
                        mLogbookProgressOverlayCancel.setVisibility(View.VISIBLE);
                        mLogbookProgressOverlayOK.setVisibility(View.GONE);
                        // With max 1 and progress 0 the bar shows an empty state until requests
                        // report progress.
                        mLogbookProgressOverlayProgress.setMax(1);
                        mLogbookProgressOverlayProgress.setProgress(0);
                        mLogbookProgressOverlayNode.setVisibility(View.GONE);
                        mLogbookProgressOverlayTitle.setText(getString(R.string.Logbook));
                        mLogbookProgressOverlayStatus.setText(getString(R.string.testlog_request));
                        mLogbookProgressOverlayWindow.setVisibility(View.VISIBLE);
                        mLogbookProgressOverlayResult.setVisibility(View.GONE);
                        mLogbookProgressOverlayRetry.setVisibility(View.GONE);
                        // Counters and the retry choice are reset before requestNextLogbook() so
                        // the new round does not reuse the last round's values.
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
}
