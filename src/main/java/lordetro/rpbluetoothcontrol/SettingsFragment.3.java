package lordetro.rpbluetoothcontrol;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.view.ViewStub;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Settings screen holding the options window, the logbook export overlay and node deletion.
 */
public class SettingsFragment extends Fragment implements CloudStatusListener, ImageListener, DisassociationListener, NodeListener, BackListener
{
    private TextView mAutoconnectOff;
    private TextView mAutoconnectOn;
    private ActivityController mController;
    private Spinner mEnvironmentSelector;
    private File mFileUploading;
    private TextView mGPSEnabledOff;
    private TextView mGPSEnabledOn;
    private Spinner mLanguageSelector;
    private Button mLogbookProgressOverlayCancel;
    private TextView mLogbookProgressOverlayNode;
    private Button mLogbookProgressOverlayOK;
    private Button mLogbookProgressOverlayOpen;
    private ProgressBar mLogbookProgressOverlayProgress;
    private TextView mLogbookProgressOverlayResult;
    private TextView mLogbookProgressOverlayStatus;
    private TextView mLogbookProgressOverlayTitle;
    private LinearLayout mLogbookProgressOverlayWindow;
    private EditText mMasterDeleterAddress;
    private EditText mMasterDeleterAuth;
    private TextView mMasterDeleterError;
    private int mMenuActive;
    private View mRootView;
    private int mStatusActive;
    private View mWindowOptions;
    private Handler mHandler = new Handler();
    private boolean mOverlayExport = false;
    private boolean mTestMesseNoDissassoc = false;


    /**
     * Opens the last exported logbook PDF in an external viewer.
     */
    public void openCurrentLogbook()
    {
        // Does nothing when no export has produced a file yet, when the last export failed, or
        // when the file has since been removed.
        if(mFileUploading != null && mFileUploading.exists())
        {
            // The authority string must match the app's FileProvider declaration, or getUriForFile
            // throws IllegalArgumentException.
            Uri path = FileProvider.getUriForFile(getActivity(), "lordetro.rpbluetoothcontrol.fileprovider", mFileUploading);
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(path, "application/pdf");
            // The read grant lets the PDF viewer open the content URI. NO_HISTORY keeps the viewer
            // out of the back stack once the user leaves it.
            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NO_HISTORY);
            // Without a matching activity, startActivity would throw ActivityNotFoundException, so
            // a toast is shown instead.
            if(intent.resolveActivity(getActivity().getPackageManager()) == null)
                Toast.makeText(getActivity(), getString(R.string.no_pdf_reader_found), Toast.LENGTH_LONG).show();
            else
                startActivity(intent);
        }
    }
    /**
     * Shows the export overlay and builds the logbook PDF. It then either offers the file for
     * opening (guest, developer) or starts the upload.
     */
    public void initLogbookExport()
    {
        mMenuActive = 13;
        mOverlayExport = true;
        loadLogbookProgressWindow(true);
        mLogbookProgressOverlayOpen.setVisibility(View.GONE);
        mLogbookProgressOverlayCancel.setVisibility(View.VISIBLE);
        mLogbookProgressOverlayOK.setVisibility(View.GONE);
        // Guests and developers only create the PDF, so one step fills the bar. Other levels get
        // three steps, and this method reaches only the first before handing off to
        // uploadLogbookPdf.
        if(mController.getLoginLevel() == MainActivity.LoginLevel.GUEST || mController.getLoginLevel() == MainActivity.LoginLevel.DEV)
            mLogbookProgressOverlayProgress.setMax(1); //if a guest or dev, we skip upload to the cloud
        else
            mLogbookProgressOverlayProgress.setMax(3);
        mLogbookProgressOverlayProgress.setProgress(0);
        mLogbookProgressOverlayNode.setVisibility(View.GONE);
        mLogbookProgressOverlayTitle.setText(getString(R.string.logbook_export));
        mLogbookProgressOverlayStatus.setText(getString(R.string.logbook_export_create));
        mLogbookProgressOverlayWindow.setVisibility(View.VISIBLE);
        mLogbookProgressOverlayResult.setVisibility(View.GONE);

        // Posting to the handler lets this method return first, so the overlay set up above can be
        // drawn before the PDF is built. The runnable still runs on the thread that constructed
        // the fragment, because a Handler created with no arguments binds to that thread's looper.
        mHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
                // Stored in the field so openCurrentLogbook can open the same file later; a failed
                // export sets it to null.
                mFileUploading = createLogbookPdf();
                if(mFileUploading != null)
                {
                    if(mController.getLoginLevel() == MainActivity.LoginLevel.GUEST || mController.getLoginLevel() == MainActivity.LoginLevel.DEV)
                    {
                        //we want to give the user options for GUESTS
                        mLogbookProgressOverlayProgress.setProgress(1);
                        mLogbookProgressOverlayStatus.setText(getString(R.string.logbook_export_success_offline));
                        // The open button appears only on the offline path; the upload path leaves
                        // it hidden.
                        mLogbookProgressOverlayOpen.setVisibility(View.VISIBLE);
                    }
                    else
                    {
                        mLogbookProgressOverlayProgress.setProgress(1);
                        mLogbookProgressOverlayStatus.setText(getString(R.string.logbook_export_upload));
                        uploadLogbookPdf(mFileUploading);
                    }
                }
                else
                {
                    // On failure the progress window is hidden and only the error result is shown.
                    mLogbookProgressOverlayWindow.setVisibility(View.GONE);
                    mLogbookProgressOverlayResult.setVisibility(View.VISIBLE);
                    mLogbookProgressOverlayResult.setText(getString(R.string.logbook_export_error));
                }
            }
        });
    }


    /**
     * Inflates the options window on first use, wires its controls according to login and user
     * level, then shows or hides it.
     */
    public void loadOptionsWindow(boolean visible)
    {
        // A ViewStub can be inflated only once, since inflate replaces the stub in its parent. The
        // null check keeps later calls from inflating again, so they reuse the views and listeners
        // set up here. Calling with visible false before the first load inflates nothing.
        if(mWindowOptions == null && visible)//load
        {
            mWindowOptions = ((ViewStub) mRootView.findViewById(R.id.SettingsOptionsWindowStub)).inflate();
            mLanguageSelector = (Spinner) mWindowOptions.findViewById(R.id.SettingsLanguageSpinner);
            mEnvironmentSelector = (Spinner) mWindowOptions.findViewById(R.id.SettingsEnvironmentSpinner);
            Switch mAutoconnect = (Switch) mWindowOptions.findViewById(R.id.SettingsAutoConnect);
            LinearLayout mAdminSettings = (LinearLayout) mWindowOptions.findViewById(R.id.AdminSettings);
            LinearLayout mDeveloperSettings = (LinearLayout) mWindowOptions.findViewById(R.id.DeveloperSettings);
            LinearLayout mOfflineSettings = (LinearLayout) mWindowOptions.findViewById(R.id.OfflineSettings);
            Button mDisassociateNode = (Button) mWindowOptions.findViewById(R.id.SettingsDisassociateNode);
            Button mDeleteAll = (Button) mWindowOptions.findViewById(R.id.SettingsDeleteAllNodes);
            Button mMasterDelete = (Button) mWindowOptions.findViewById(R.id.SettingsMasterDelete);
            Button mMasterDelete2 = (Button) mWindowOptions.findViewById(R.id.SettingsMasterDelete2);
            Button mExportButton = (Button) mWindowOptions.findViewById(R.id.settingsExportButton);
            Button mImportButton = (Button) mWindowOptions.findViewById(R.id.settingsImportButton);
            Switch mGPSEnabled = (Switch) mWindowOptions.findViewById(R.id.SettingsGPSEnable);
            mAutoconnectOn = (TextView) mWindowOptions.findViewById(R.id.SettingsAutoConnectOn);
            mAutoconnectOff = (TextView) mWindowOptions.findViewById(R.id.SettingsAutoConnectOff);
            mGPSEnabledOn = (TextView) mWindowOptions.findViewById(R.id.SettingsGPSEnableOn);
            mGPSEnabledOff = (TextView) mWindowOptions.findViewById(R.id.SettingsGPSEnableOff);

            //Sett up the spinner for languages
            String[] myResArray = getResources().getStringArray(R.array.language_arrays);
            List<String> shortOptions = Arrays.asList(myResArray);
            NeoArrayAdapter langAdapter = new NeoArrayAdapter(getActivity(), R.layout.neo_spinner_item, shortOptions);
            mLanguageSelector.setAdapter(langAdapter);
            mLanguageSelector.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
            {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
                {
                    ((TextView) parent.getChildAt(0)).setTextColor(getResources().getColor(R.color.alt_text_dark));
                    LanguageSelect(parent, position);
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent)
                {
                }
            });
            //choose which element is initial
            mLanguageSelector.post(new Runnable()
            {
                @Override
                public void run()
                {
                    // Maps the controller's locale to a position in language_arrays: 1 to position
                    // 0, 2 to position 1. Any other value leaves the spinner at its default
                    // position. Posted so it runs after the spinner has been set up and attached.
                    switch(mController.getLocale())
                    {
                        case 1:
                            mLanguageSelector.setSelection(0);
                            break;
                        case 2:
                            mLanguageSelector.setSelection(1);
                            break;
                    }
                }
            });

            //deal with autoconnect
            mAutoconnect.setOnCheckedChangeListener(new Switch.OnCheckedChangeListener()
            {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
                {
                    if(isChecked)
                    {
                        mAutoconnectOff.setVisibility(View.GONE);
                        mAutoconnectOn.setVisibility(View.VISIBLE);
                    }
                    else
                    {
                        mAutoconnectOn.setVisibility(View.GONE);
                        mAutoconnectOff.setVisibility(View.VISIBLE);
                    }
                    mController.setAutoconnect(isChecked);
                }
            });
            // The listener is attached before this call. So when the stored value differs from the
            // switch's current state, the listener fires, sets the On/Off labels and writes the
            // value back. If the values already match, setChecked does not notify, and the labels
            // keep their layout state.
            mAutoconnect.setChecked(mController.getAutoconnect());

            //Sort out appropriate section for displaying and actions for deleting nodes and importing/exporting
            if(mController.getLoginLevel() == MainActivity.LoginLevel.GUEST)
                mOfflineSettings.setVisibility(View.VISIBLE);
            else
                mOfflineSettings.setVisibility(View.GONE);
            // JANITOR gets no admin, import or delete controls and none of their click listeners.
            // The export button and the switches below are set up for every level.
            if(mController.getUserLevel() == MainActivity.UserLevel.JANITOR)
            {
                mImportButton.setVisibility(View.GONE);
                mAdminSettings.setVisibility(View.GONE);
                mDisassociateNode.setVisibility(View.GONE);
                mDeleteAll.setVisibility(View.GONE);
                mDeveloperSettings.setVisibility(View.GONE);
                mMasterDelete.setVisibility(View.GONE);
                mMasterDelete2.setVisibility(View.GONE);
            }
            else
            {
                // Any other status leaves the button at its layout visibility, although the click
                // listener below is attached either way.
                if(mStatusActive == 3)
                    mDisassociateNode.setVisibility(View.VISIBLE);
                mDisassociateNode.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        // Both delete actions reset this flag to false before starting.
                        mTestMesseNoDissassoc = false;
                        DeleteNodeClick();
                    }
                });
                mDeleteAll.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        mTestMesseNoDissassoc = false;
                        // Local nodes are deleted only after disassociateNode(0) reports success.
                        // On failure the toast is shown and the node list is left as it is.
                        if(!mController.disassociateNode(0))
                            Toast.makeText(getActivity(), getString(R.string.bridge_error), Toast.LENGTH_LONG).show();
                        else
                        {
                            //Open the delete-all window and delete every node
                            mMenuActive = 6;
                            loadDeleteAllWindow(true);
                            // Each node is deleted by its network address.
                            for(Node node:mController.getAllDevices())
                                mController.deleteNode(node.NodeNetworkAddress);
                        }
                    }
                });
                mImportButton.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        // When the permission check returns false, the click does nothing further
                        // here.
                        if (mController.checkPermissionsForDataImport())
                            ImportClick();
                    }
                });
                // INSTALLER keeps import and, when shown, disassociate, while admin and developer
                // sections are hidden. Every other non-JANITOR level sees all sections.
                if(mController.getUserLevel() == MainActivity.UserLevel.INSTALLER)
                {
                    mImportButton.setVisibility(View.VISIBLE);
                    mAdminSettings.setVisibility(View.GONE);
                    mDeleteAll.setVisibility(View.GONE);
                    mDeveloperSettings.setVisibility(View.GONE);
                    mMasterDelete.setVisibility(View.GONE);
                    mMasterDelete2.setVisibility(View.GONE);
                }
                else
                {
                    mImportButton.setVisibility(View.VISIBLE);
                    mAdminSettings.setVisibility(View.VISIBLE);
                    mDeleteAll.setVisibility(View.VISIBLE);

                    //Developer Options
                    mDeveloperSettings.setVisibility(View.VISIBLE);
                    mMasterDelete.setVisibility(View.VISIBLE);
                    mMasterDelete2.setVisibility(View.VISIBLE);

                    //Open the master deleter
                    mMasterDelete.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
                            View layout = getActivity().getLayoutInflater().inflate(R.layout.master_deleter, null);

                            // These fields are shared by both master-delete dialogs and rebound
                            // each time one opens, so the click handlers always read the views of
                            // the most recently built dialog.
                            mMasterDeleterAddress = (EditText) layout.findViewById(R.id.MasterDeleterAddress);
                            mMasterDeleterAuth = (EditText) layout.findViewById(R.id.MasterDeleterAuth);
                            mMasterDeleterError = (TextView) layout.findViewById(R.id.MasterDeleterError);
                            Button commit = (Button) layout.findViewById(R.id.MasterDeleterCommit);
                            Button cancel = (Button) layout.findViewById(R.id.MasterDeleterCancel);

                            commit.setOnClickListener(new View.OnClickListener()
                            {
                                @Override
                                public void onClick(View v)
                                {
                                    String address = mMasterDeleterAddress.getText().toString();
                                    String authcode = mMasterDeleterAuth.getText().toString();
                                    // The code is parsed only when it is exactly 16 characters
                                    // long; otherwise the error says whether it is too long or too
                                    // short.
                                    if(authcode.length() == 16)
                                    {
                                        try
                                        {
                                            // The address is parsed as a decimal int. Empty or
                                            // non-numeric input throws NumberFormatException,
                                            // which shows the format error and leaves the dialog
                                            // open without calling masterDelete.
                                            int addressNumber = Integer.parseInt(address);
                                            ArrayList<Integer> authcodeNumber = new ArrayList<>();
                                            for (int i = 0; i < 4; i++)
                                            {
                                                // Splits the 16-character code into four 4-character
                                                // groups, each parsed as hex (0 to 65535). For
                                                // example "00FF1234ABCD0001" gives [255, 4660,
                                                // 43981, 1].
                                                String authcodeSub = authcode.substring(i * 4, (i * 4) + 4);
                                                int authcodeSubNumber = Integer.parseInt(authcodeSub, 16);
                                                authcodeNumber.add(authcodeSubNumber);
                                            }
                                            mController.masterDelete(addressNumber, authcodeNumber);
                                            // getCurrentFocus can return null; a new View stands
                                            // in so hideSoftInputFromWindow still gets a view to
                                            // take a window token from.
                                            View view = getActivity().getCurrentFocus();
                                            if (view == null)
                                                view = new View(getActivity());
                                            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                                            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                                            AlertDialog dialog = (AlertDialog) v.getTag();
                                            dialog.dismiss();
                                        }
                                        catch(NumberFormatException e)
                                        {
                                            mMasterDeleterError.setText(getString(R.string.master_delete_error_format));
                                        }
                                    }
                                    else if(authcode.length() > 16)
                                        mMasterDeleterError.setText(getString(R.string.master_delete_error_long));
                                    else
                                        mMasterDeleterError.setText(getString(R.string.master_delete_error_short));
                                }
                            });

                            cancel.setOnClickListener(new View.OnClickListener()
                            {
                                @Override
                                public void onClick(View v)
                                {
                                    View view = getActivity().getCurrentFocus();
                                    if (view == null)
                                        view = new View(getActivity());
                                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                                    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                                    AlertDialog dialog = (AlertDialog) v.getTag();
                                    dialog.dismiss();
                                }
                            });

                            // The dialog is created after the listeners but before show, and
                            // stored in both button tags so their handlers can fetch and dismiss
                            // it. These buttons come from the custom layout, not the dialog's own
                            // buttons, so nothing dismisses the dialog automatically.
                            alert.setView(layout);
                            AlertDialog dialog = alert.create();
                            cancel.setTag(dialog);
                            commit.setTag(dialog);
                            dialog.show();
                        }
                    });

                    mMasterDelete2.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
                            View layout = getActivity().getLayoutInflater().inflate(R.layout.master_deleter_2, null);

                            mMasterDeleterAddress = (EditText) layout.findViewById(R.id.MasterDeleterAddress);
                            mMasterDeleterAuth = (EditText) layout.findViewById(R.id.MasterDeleterAuth);
                            mMasterDeleterError = (TextView) layout.findViewById(R.id.MasterDeleterError);
                            Button commit = (Button) layout.findViewById(R.id.MasterDeleterCommit);
                            Button cancel = (Button) layout.findViewById(R.id.MasterDeleterCancel);

                            commit.setOnClickListener(new View.OnClickListener()
                            {
                                @Override
                                public void onClick(View v)
                                {
                                    // Nothing is validated or sent unless the bridge is connected;
                                    // otherwise only the bridge error toast is shown.
                                    if(mController.isBridgeConnected())
                                    {
                                        String address = mMasterDeleterAddress.getText().toString();
                                        String authcode = mMasterDeleterAuth.getText().toString();
                                        // The address must be exactly 4 characters and is passed
                                        // to masterDelete2 as the raw string, unparsed. Its length
                                        // is checked before the auth code, so an address error
                                        // takes precedence over any auth code error.
                                        if (address.length() == 4)
                                        {
                                            if (authcode.length() == 16)
                                            {
                                                try
                                                {
                                                    ArrayList<Integer> authcodeNumber = new ArrayList<>();
                                                    for (int i = 0; i < 4; i++)
                                                    {
                                                        String authcodeSub = authcode.substring(i * 4, (i * 4) + 4);
                                                        int authcodeSubNumber = Integer.parseInt(authcodeSub, 16);
                                                        authcodeNumber.add(authcodeSubNumber);
                                                    }
                                                    // Reached only after all four groups parse, so a bad
                                                    // group sends nothing.
                                                    mController.masterDelete2(address, authcodeNumber);
                                                    View view = getActivity().getCurrentFocus();
                                                    if (view == null)
                                                        view = new View(getActivity());
                                                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                                                    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                                                    AlertDialog dialog = (AlertDialog) v.getTag();
                                                    dialog.dismiss();
                                                }
                                                catch(NumberFormatException e)
                                                {
                                                    mMasterDeleterError.setText(getString(R.string.master_delete_error_format));
                                                }
                                            }
                                            else if (authcode.length() > 16)
                                                mMasterDeleterError.setText(getString(R.string.master_delete_error_long));
                                            else
                                                mMasterDeleterError.setText(getString(R.string.master_delete_error_short));
                                        }
                                        else if (address.length() > 4)
                                            mMasterDeleterError.setText(getString(R.string.master_delete_error_long_2));
                                        else
                                            mMasterDeleterError.setText(getString(R.string.master_delete_error_short_2));
                                    }
                                    else
                                    {
                                        Toast.makeText(getActivity(), getString(R.string.bridge_error), Toast.LENGTH_LONG).show();
                                    }
                                }
                            });

                            cancel.setOnClickListener(new View.OnClickListener()
                            {
                                @Override
                                public void onClick(View v)
                                {
                                    View view = getActivity().getCurrentFocus();
                                    if (view == null)
                                        view = new View(getActivity());
                                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                                    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                                    AlertDialog dialog = (AlertDialog) v.getTag();
                                    dialog.dismiss();
                                }
                            });

                            alert.setView(layout);
                            AlertDialog dialog = alert.create();
                            cancel.setTag(dialog);
                            commit.setTag(dialog);
                            dialog.show();
                        }
                    });

                    //set up environment selector
                    ((LinearLayout)mWindowOptions.findViewById(R.id.SettingsEnvironmentWindow)).setVisibility(View.VISIBLE);
                    String[] myResArray2 = getResources().getStringArray(R.array.environment_arrays);
                    List<String> shortOptions2 = Arrays.asList(myResArray2);
                    NeoArrayAdapter langAdapter2 = new NeoArrayAdapter(getActivity(), R.layout.neo_spinner_item, shortOptions2);
                    mEnvironmentSelector.setAdapter(langAdapter2);
                    mEnvironmentSelector.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
                    {
                        @Override
                        public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
                        {
                            ((TextView) parent.getChildAt(0)).setTextColor(getResources().getColor(R.color.alt_text_dark));
                            EnvironmentSelect(parent, position);
                        }

                        @Override
                        public void onNothingSelected(AdapterView<?> parent)
                        {
                        }
                    });
                    //choose which environment is selected initially
                    mEnvironmentSelector.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            // The stored environment is used directly as the position in
                            // environment_arrays, so the two must stay in the same order.
                            mEnvironmentSelector.setSelection(mController.getEnvironment());
                        }
                    });
                }
            }

            //Deal with exporting data
            mExportButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // As with import, the export only starts when the permission check passes.
                    if(mController.checkPermissionsForDataExport())
                        ExportClick();
                }
            });

            //Set up GPS section
            mGPSEnabled.setOnCheckedChangeListener(new Switch.OnCheckedChangeListener()
            {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
                {
                    if(isChecked)
                    {
                        mGPSEnabledOff.setVisibility(View.GONE);
                        mGPSEnabledOn.setVisibility(View.VISIBLE);
                    }
                    else
                    {
                        mGPSEnabledOn.setVisibility(View.GONE);
                        mGPSEnabledOff.setVisibility(View.VISIBLE);
                    }
                    mController.setGPSEnabled(isChecked);
                }
            });
            // Same ordering as autoconnect: listener first, then setChecked, which only notifies
            // on an actual change.
            mGPSEnabled.setChecked(mController.isGPSEnabled());
        }

        // Visibility is applied on every call. With visible false and nothing loaded yet, there is
        // no window to hide.
        if(visible)
            mWindowOptions.setVisibility(View.VISIBLE);
        else if (mWindowOptions != null)
            mWindowOptions.setVisibility(View.GONE);
    }

}
