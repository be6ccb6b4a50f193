package lordetro.rpbluetoothcontrol;

import android.app.Fragment;
import android.os.Handler;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;

public class SettingsFragment extends Fragment implements CloudStatusListener, ImageListener, DisassociationListener, NodeListener, BackListener {

    private ActivityController mController;
    private Handler mHandler = new Handler();

    private ImageView mBigImageView;

    private View mWindowManualEditor;
    private ArrayList<LogbookManualEntryImage> mManualEntryImages = new ArrayList<>();
    private LinearLayout mManualEditorImageList;
    private File mFileUploading;

    private boolean mManualEntryImageEdit = false;
    private LogbookManualEntryImage mManualEntryImage;
    private View mManualEntryImageView;

    private int mMenuActive;
    private boolean mOverlayExport = false;
    private boolean mRetryChoice = false;
    private RPObject mLogbookObject;
    private Button mLogbookProgressOverlayOpen;
    private Button mLogbookProgressOverlayCancel;
    private Button mLogbookProgressOverlayRetry;
    private Button mLogbookProgressOverlayOK;
    private ProgressBar mLogbookProgressOverlayProgress;
    private TextView mLogbookProgressOverlayStatus;
    private TextView mLogbookProgressOverlayResult;
    private LinearLayout mLogbookProgressOverlayWindow;
    private ArrayList<Integer> mTestlogFailureList = new ArrayList<>();

    private boolean mCentralObjectSelected = false;

    private int mCentralObjectId = 0;

    private Switch mCentralConfigTopSwitch;
    private Switch mCentralConfig1Switch;
    private Switch mCentralConfig2bSwitch;
    private Switch mCentralConfig4aSwitch;
    private Switch mCentralConfig5aSwitch;
    private Switch mCentralConfig4bSwitch;
    private Switch mCentralConfig5bSwitch;
    private Switch mCentralConfig6aSwitch;
    private Switch mCentralConfig6bSwitch;
    private Spinner mCentralConfigProjectSpinner;
    private RelativeLayout mCentralConfigProjectSpinnerBG;
    private Spinner mCentralConfig2aSpinner;
    private RelativeLayout mCentralConfig2aSpinnerBG;
    private Spinner mCentralConfig3Spinner;
    private RelativeLayout mCentralConfig3SpinnerBG;
    private EditText mCentralConfig4bPassEdit;
    private EditText mCentralConfig5bPassEdit;
    private EditText mCentralConfig6bPassEdit;
    private ImageButton mCentralConfig4bPassShow;
    private ImageButton mCentralConfig5bPassShow;
    private ImageButton mCentralConfig6bPassShow;
    private Button mCentralConfigStart;

    /**
     * Counts automatic testlog retries within the logbook menu. It is compared against 4 in
     * testlogDownloadFinished().
     */
    private int mTestlogAutoCounter = 0;
    private int mLogbookCurrentID = 0;

    @Override
    public void testlogDownloadFinished(boolean success, boolean canceled, int NodeID) {
        mLogbookDownloadRunning = false;
        // Outside the logbook menu (8), or during an export, a failure only asks for a manual
        // retry. The counter, the failure list and the overlay are left untouched.
        if (mOverlayExport || mMenuActive != 8) {
            if (!canceled && !success) {
                mController.retryTestlogDownload(false, "");
            }
        } else {
            // Automatic retry runs only while the counter is below 4, so a failing node gets at
            // most four extra attempts. The counter is not reset in this method, so later
            // downloads share whatever budget is left.
            if (!canceled && !success && mTestlogAutoCounter < 4) {
                mTestlogAutoCounter++;
                mController.retryTestlogDownload(true, mLogbookObject.ObjectNetworkKey);
            } else {
                mController.recheckNodeErrors(NodeID);
                // The failure list holds each logbook ID once, so retrying the same ID cannot
                // inflate the error count shown later.
                if (!canceled && !success && !mTestlogFailureList.contains(mLogbookCurrentID)) {
                    mTestlogFailureList.add(mLogbookCurrentID);
                }
                // Cancel is tested first, so requestNextLogbook() is never called after a cancel.
                // A true result means another logbook was requested and the overlay stays open.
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
                    // The progress bar is reset to 0 of 1 for the logbook just requested.
                    mLogbookProgressOverlayProgress.setMax(1);
                    mLogbookProgressOverlayProgress.setProgress(0);
                    mLogbookProgressOverlayStatus.setText(getString(R.string.testlog_request));
                }
            }
        }
        // Data is saved after every finished download, whatever its outcome or branch.
        mController.saveData(false);
    }

    @Override
    public void nodeUpdateReceived() {
        // nothing to do
    }

    @Override
    public void logbookPdfUploaded(boolean success, RestReply reply, File file) {
        // Comparing by reference ignores replies for a file other than the one in flight, and any
        // reply that arrives after leaving menu 13.
        if (file == mFileUploading && mMenuActive == 13) {
            if (success) {
                // Step 2 of the export: the PDF is uploaded, and the status entry book upload
                // starts next.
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
        if (file == mFileUploading && mMenuActive == 13) {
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
        // View changes are posted through mHandler, so they run on the thread that created the
        // fragment, not on the caller's thread.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // Both error flags are cleared only here, so an idle report is the only thing that
                // re-enables the normal up and down icons.
                mCloudStatusDownloadErrorDetected = false;
                mCloudStatusUploadErrorDetected = false;
                mTopCloudStatusImage.setVisibility(View.INVISIBLE);
                // The edit-screen status image may not exist, so it is updated only when set.
                if (mEditTopCloudStatusImage != null) {
                    mEditTopCloudStatusImage.setVisibility(View.INVISIBLE);
                }
            }
        });
    }

    private ImageView mTopCloudStatusImage;
    private ImageView mEditTopCloudStatusImage;
    private boolean mCloudStatusDownloadErrorDetected = false;
    private boolean mCloudStatusUploadErrorDetected = false;

    @Override
    public void cloudStatusDownload() {
        // After a download error, plain download indicators are suppressed until cloudStatusIdle()
        // clears the flag. The error icon stays visible meanwhile.
        if (!mCloudStatusDownloadErrorDetected) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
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
        // Guests never trigger a save after image loading.
        if (mController.getLoginLevel() != MainActivity.LoginLevel.GUEST) {
            mController.saveData(false);
        }
    }

    @Override
    public void setSymbol(String path) {
        if (mWindowManualEditor != null) {
            if (mManualEntryImageEdit) {
                // An empty path means no image was chosen, and nothing changes.
                if (!path.isEmpty()) {
                    // Editing an image removes it and appends it again, so the edited image moves
                    // to the end of the list.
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

    private boolean mLogbookDownloadRunning = false;

    public void checkCentralConfigGUIs() {
        // A "b" switch is usable only if its "a" switch is both enabled and checked. The password
        // field and its show button also need the "b" switch checked. The same rule repeats for
        // groups 4, 5 and 6.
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

    /**
     * This does not touch the top switch. Its enabled state is set in loadCentralConfigDefaults().
     */
    public void activateCentralConfig(boolean activate) {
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

            // Everything is enabled first, then this narrows the dependent controls. Calling it
            // earlier would be undone by the blanket enables above.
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

    private boolean mAutomaticCentralToggle = false;

    public void loadCentralConfigDefaults(boolean enabled) {
        // The flag is set before the switches change and is not reset in this method.
        mAutomaticCentralToggle = true;
        mCentralConfigTopSwitch.setChecked(enabled);
        mCentralConfig1Switch.setChecked(true);
        mCentralConfig2bSwitch.setChecked(true);
        mCentralConfig4bSwitch.setChecked(true);
        mCentralConfig5bSwitch.setChecked(true);
        mCentralConfig6bSwitch.setChecked(true);
        // Password fields go back to masked, with the matching show icon.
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
        // Position 1 maps to a sync interval of 6 in saveCentralConfig(). Position 2 of the status
        // spinner maps to a status interval of 3.
        mCentralConfig2aSpinner.setSelection(1);
        mCentralConfig3Spinner.setSelection(2);

        // Defaults always leave the detail controls disabled, whatever the value of enabled.
        activateCentralConfig(false);

        // The top switch can be turned on only when at least one object exists.
        mCentralConfigTopSwitch.setEnabled(!mController.getAllObjects().isEmpty());
    }

    public void saveCentralConfig() {
        // Nothing is saved while changes are not allowed.
        if (!mCentralCanChange) {
            return;
        }
        CentralModeData cmdata = new CentralModeData();
        // Guests save local-only data. Sync interval and sync-on-changes are then left at the
        // CentralModeData defaults.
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
        // An empty password always turns its password use off, even if the switch is checked.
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
            // Spinner position to sync interval: 0→1, 1→6, 2→12, 3→24. Any other position gives 0.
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
        // Spinner position to status interval: 1→2, 2→3, 3→10. Position 0 or any other gives 1.
        if (mCentralConfig3Spinner.getSelectedItemPosition() == 1) {
            cmdata.CMStatusInterval = 2;
        } else if (mCentralConfig3Spinner.getSelectedItemPosition() == 2) {
            cmdata.CMStatusInterval = 3;
        } else if (mCentralConfig3Spinner.getSelectedItemPosition() == 3) {
            cmdata.CMStatusInterval = 10;
        } else {
            cmdata.CMStatusInterval = 1;
        }
        // Central mode is saved as active only when the top switch is on and an object is
        // selected.
        if (mCentralConfigTopSwitch.isChecked() && mCentralObjectSelected) {
            cmdata.CMActive = true;
            cmdata.CMOwner = mController.getUserId_2();
            RPObject proj = mController.getObject(mCentralObjectId);
            cmdata.CMObjectId = proj.ObjectID;
            cmdata.CMProjectCloudId = proj.ObjectProjectID;
            // An object without devices still saves as active; the user only gets a notice.
            if (mController.getObjectDeviceIDs(proj.ObjectID.intValue()).isEmpty()) {
                mController.showNotice(getString(R.string.central_config_warning_no_lights));
            }
        } else {
            cmdata.CMActive = false;
            // If the switch is on but no object is selected, the mode is saved as inactive and a
            // notice is shown.
            if (mCentralConfigTopSwitch.isChecked()) {
                mController.showNotice(getString(R.string.central_config_warning_no_project));
            }
        }
        mController.saveCentralModeData(cmdata);
    }

    private boolean mCentralCanChange = false;
}
