package lordetro.rpbluetoothcontrol;

import android.app.Fragment;
import android.os.Handler;
import android.view.View;
import android.view.ViewStub;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SettingsFragment extends Fragment implements CloudStatusListener, ImageListener, DisassociationListener, NodeListener, BackListener {
    private ActivityController mController;

    private View mRootView;
    private LinearLayout mBottomMenu;
    private WebView mSettingsDataAgreementText;
    private WebView mSettingsUserAgreementText;
    private ScrollView mSettingsUserAgreementScroll;
    private FrameLayout mSettingsUserAgreementCheck, mSettingsUserDisagreementCheck;
    private TextView mSettingsUserAgreementCheckText, mSettingsUserDisagreementCheckText;
    private ImageView mSettingsUserAgreementCheckMark, mSettingsUserDisagreementCheckMark;
    /**
     * Created with the fragment, so it posts to the looper of the thread that constructs it.
     */
    private Handler mHandler = new Handler();
    private boolean mAgreementChecked = false;

    private ImageView mEditTopCloudStatusImage;

    private View mWindowManualEditor;
    private boolean mManualEntryImageEdit = false;

    private ImageView mManualEditorObjectUp, mManualEditorObjectDown;
    private ImageView mManualEditorGroupUp, mManualEditorGroupDown;
    private ImageView mManualEditorNodeUp, mManualEditorNodeDown;
    private ImageView mManualEditorObjectSymbol, mManualEditorNodeSymbol;
    private TextView mManualEditorObjectName, mManualEditorGroupName, mManualEditorNodeName;
    private TextView mManualEditorObjectTitle, mManualEditorGroupTitle, mManualEditorNodeTitle;
    private EditText mManualEditorTitleEdit, mManualEditorTextEdit;
    private LinearLayout mManualEditorImageList;

    private int mMenuActive;

    private LinearLayout mObjectsSymbolsBG;
    private LinearLayout mObjectsSymbolsMenu;

    private LinearLayout mLogbookProgressOverlayWindow;
    private TextView mLogbookProgressOverlayResult;
    private File mFileUploading;
    private String mLogbookDescription;
    private String mLogbookProjectId;
    private String mLogbookNodeId;

    private boolean mDisagreementChecked = false;
    private boolean mFinishedLoadingAgreement = false;

    public void loadManualEntryEditorWindow(boolean visible) {
        if (mWindowManualEditor == null && visible) {
            // A ViewStub can be inflated only once, so the window is built on the first visible
            // request and reused afterwards. A hide request before that first build does nothing.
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
            mManualEditorObjectUp.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The arrows act only while mMenuActive is 10. setAgreement switches it to 11
                    // or 12, so they are inert while an agreement screen is active.
                    if(mMenuActive == 10) {
                        ObjectUp();
                    }
                }
            });
            mManualEditorObjectDown.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(mMenuActive == 10) {
                        ObjectDown();
                    }
                }
            });
            mManualEditorGroupUp.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(mMenuActive == 10) {
                        GroupUp();
                    }
                }
            });
            mManualEditorGroupDown.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(mMenuActive == 10) {
                        GroupDown();
                    }
                }
            });
            mManualEditorNodeUp.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(mMenuActive == 10) {
                        NodeUp();
                    }
                }
            });
            mManualEditorNodeDown.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(mMenuActive == 10) {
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
            mManualEditorImageAdd.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Reset on every add, so the symbol menu always opens with this flag false.
                    mManualEntryImageEdit = false;

                    mObjectsSymbolsBG.setVisibility(View.VISIBLE);
                    mObjectsSymbolsMenu.setVisibility(View.VISIBLE);
                }
            });

            // Inside the editor, Help is hidden but keeps its space in the bar, and Back is shown.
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
            // A reply must be a JSON array whose first element carries "fileName". An empty array,
            // a missing key or non-JSON text all throw and end up in the catch below.
            JSONArray objectsArray = new JSONArray(reply.Response);

            JSONObject fileObject = objectsArray.getJSONObject(0);

            String fileName = fileObject.getString("fileName");

            String description = mLogbookDescription;

            // The file, description, project and node are taken from fields set before the reply
            // arrived. The reply supplies only the stored file name.
            mController.uploadStatusEntryBook(mFileUploading, fileName, description, mLogbookProjectId, mLogbookNodeId);
        }
        catch (JSONException e) {
            e.printStackTrace();


            // On a malformed reply the progress overlay is swapped for the error text, so the
            // upload does not appear to hang.
            mLogbookProgressOverlayWindow.setVisibility(View.GONE);
            mLogbookProgressOverlayResult.setVisibility(View.VISIBLE);
            mLogbookProgressOverlayResult.setText(getString(R.string.logbook_export_error2));
        }
    }

    /**
     * Shows the user agreement when userAgreement is true, otherwise the data agreement. It hides
     * the bottom menu and info window and refreshes the title.
     */
    public void setAgreement(boolean userAgreement) {
        loadUserAgreementWindow(true);
        // Both marks and both flags are cleared before the stored state is applied, so nothing
        // from the previously shown agreement carries over.
        setAgreementCheck(false, false);
        setAgreementCheck(true, false);
        mSettingsUserDisagreementCheck.setVisibility(View.GONE);
        mSettingsUserAgreementCheck.setVisibility(View.GONE);
        mSettingsUserDisagreementCheckText.setVisibility(View.GONE);
        mSettingsUserAgreementCheckText.setVisibility(View.GONE);
        mFinishedLoadingAgreement = false;
        mSettingsUserAgreementScroll.scrollTo(0,0);
        if (userAgreement) {
            if(mController.acknowledgedUserAgreement()) {
                setAgreementCheck(true, true);
            }
            // The marks set just above reflect the stored acknowledgement. The flags are cleared
            // after them, so they become true only through a choice made on this screen.
            mDisagreementChecked = false;
            mAgreementChecked = false;
            mSettingsDataAgreementText.setVisibility(View.GONE);
            mSettingsUserAgreementText.setVisibility(View.VISIBLE);
            // The runner is queued before the load starts. It runs 250 ms later whether or not the
            // page has finished loading.
            mHandler.postDelayed(agreementLoadingRunner, 250);
            // The HTML string is loaded with no base URL, so relative links in the text have
            // nothing to resolve against.
            mSettingsUserAgreementText.loadDataWithBaseURL(null, mController.getAgreementText(true), "text/html", "utf-8", null);
            // 11 marks the user agreement screen and 12 the data agreement screen. The editor
            // arrows check for 10.
            mMenuActive = 11;
        }
        else {
            if (mController.acknowledgedDataAgreement()) {
                setAgreementCheck(true, true);
            }
            else {
                // With no stored data acknowledgement, the disagreement mark is shown instead of
                // leaving both boxes empty.
                setAgreementCheck(false, true);
            }
            mDisagreementChecked = false;
            mAgreementChecked = false;
            mSettingsDataAgreementText.setVisibility(View.VISIBLE);
            mSettingsUserAgreementText.setVisibility(View.GONE);
            mHandler.postDelayed(agreementLoadingRunner, 250);
            mSettingsDataAgreementText.loadDataWithBaseURL(null, mController.getAgreementText(false), "text/html", "utf-8", null);
            mMenuActive = 12;
        }
        mBottomMenu.setVisibility(View.GONE);
        loadInfoWindow(false);
        updateTitle();
    }

    /**
     * agree picks the agreement box, otherwise the disagreement box. It sets that box's mark and
     * its flag together. INVISIBLE keeps the mark's layout space.
     */
    public void setAgreementCheck(boolean agree, boolean checked) {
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
        mController.uploadLogbookPdf(pdf);
    }

}
