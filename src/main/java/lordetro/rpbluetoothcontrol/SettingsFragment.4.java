package lordetro.rpbluetoothcontrol;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.InputFilter;
import android.view.View;
import android.view.ViewStub;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import java.util.ArrayList;
import java.util.regex.Pattern;

public class SettingsFragment extends Fragment implements CloudStatusListener, ImageListener, DisassociationListener, NodeListener, BackListener {


    private ActivityController mController;

    private View mRootView;

    /**
     * Menu state. 8 enables the logbook arrows, 15 is set by stopTutorial, and 16 puts the
     * disassociate button in tutorial mode.
     */
    private int mMenuActive;
    /**
     * Current tutorial step, read by continueTutorial.
     */
    private int mTutorialActive;

    private View mBottomAdd;
    private View mBottomID;
    private View mBottomOK;
    private View mBottomScan;
    private View mBottomTest;

    /* windows */

    private View mWindowInfo;
    private View mWindowLogbookMenu;
    private View mWindowService;
    private View mWindowServiceTutorial;
    private View mWindowServiceTutorialAdd;

    private TextView mAppInfo;
    private TextView mAppInfo2;
    private TextView mUserInfo;
    private TextView mUserInfo2;
    private TextView mUserInfo3;


    /**
     * Inflates the info window on the first visible call and then only toggles visibility. A hide
     * call before the first show does nothing.
     */
    public void loadInfoWindow(boolean visible) {
        if (mWindowInfo == null) {
            if(visible) {
                // A ViewStub can inflate only once, because it removes itself from the layout. The
                // null check on mWindowInfo keeps this from running twice.
                ViewStub stub = (ViewStub) mRootView.findViewById(R.id.SettingsInfoWindowStub);
                mWindowInfo = stub.inflate();
                mAppInfo = (TextView) mRootView.findViewById(R.id.SettingsInfoAppText1);
                mAppInfo2 = (TextView) mRootView.findViewById(R.id.SettingsInfoAppText2);
                mUserInfo = (TextView) mRootView.findViewById(R.id.SettingsInfoUserText1);
                mUserInfo2 = (TextView) mRootView.findViewById(R.id.SettingsInfoUserText2);
                mUserInfo3 = (TextView) mRootView.findViewById(R.id.SettingsInfoUserText3);

                final Button mInfoUserAgreement = (Button) mRootView.findViewById(R.id.InfoUserAgreement);
                final Button mInfoDataProtection = (Button) mRootView.findViewById(R.id.InfoDataProtection);

                buildAppInfo();
                buildUserInfo();

                mInfoUserAgreement.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        setAgreement(true);
                    }
                });

                mInfoDataProtection.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        setAgreement(false);
                    }
                });
            }



        }
        // When visible is true, mWindowInfo is non-null here, because the block above inflated it.
        if(visible) {
            mWindowInfo.setVisibility(View.VISIBLE);
        }
        else {
            if(mWindowInfo != null) {
                mWindowInfo.setVisibility(View.GONE);
            }
        }
    }

    private TextView mLogbookMenuObjectName;
    private TextView mLogbookMenuGroupName;
    private TextView mLogbookMenuNodeName;
    private TextView mLogbookMenuObjectTitle;
    private TextView mLogbookMenuGroupTitle;
    private TextView mLogbookMenuNodeTitle;
    private TextView mLogbookMenuNoNodesNotification;
    private ImageView mLogbookMenuObjectSymbol;
    private ImageView mLogbookMenuNodeSymbol;
    private ImageView mLogbookMenuObjectUp;
    private ImageView mLogbookMenuObjectDown;
    private ImageView mLogbookMenuGroupUp;
    private ImageView mLogbookMenuGroupDown;
    private ImageView mLogbookMenuNodeUp;
    private ImageView mLogbookMenuNodeDown;
    private Button mLogbookMenuCommit;
    private Button mLogbookMenuShow;


    /**
     * Inflated lazily like the info window. The arrow listeners act only while mMenuActive is 8.
     */
    public void loadLogbookMenuWindow(boolean visible) {
        if (mWindowLogbookMenu == null) {
            if(visible) {
                ViewStub stub = (ViewStub) mRootView.findViewById(R.id.SettingsLogbookMenuWindowStub);
                mWindowLogbookMenu = stub.inflate();
                mLogbookMenuObjectUp = (ImageView) mRootView.findViewById(R.id.ObjectUp);
                mLogbookMenuObjectDown = (ImageView) mRootView.findViewById(R.id.ObjectDown);
                mLogbookMenuGroupUp = (ImageView) mRootView.findViewById(R.id.GroupUp);
                mLogbookMenuGroupDown = (ImageView) mRootView.findViewById(R.id.GroupDown);
                mLogbookMenuNodeUp = (ImageView) mRootView.findViewById(R.id.NodeUp);
                mLogbookMenuNodeDown = (ImageView) mRootView.findViewById(R.id.NodeDown);
                mLogbookMenuObjectSymbol = (ImageView) mRootView.findViewById(R.id.ObjectSymbol);
                mLogbookMenuNodeSymbol = (ImageView) mRootView.findViewById(R.id.NodeSymbol);
                mLogbookMenuObjectName = (TextView) mRootView.findViewById(R.id.ObjectName);
                mLogbookMenuGroupName = (TextView) mRootView.findViewById(R.id.GroupName);
                mLogbookMenuNodeName = (TextView) mRootView.findViewById(R.id.NodeName);
                mLogbookMenuObjectTitle = (TextView) mRootView.findViewById(R.id.ObjectTitle);
                mLogbookMenuGroupTitle = (TextView) mRootView.findViewById(R.id.GroupTitle);
                mLogbookMenuNodeTitle = (TextView) mRootView.findViewById(R.id.NodeTitle);
                mLogbookMenuCommit = (Button) mRootView.findViewById(R.id.LogbookMenuCommit);
                mLogbookMenuShow = (Button) mRootView.findViewById(R.id.LogbookMenuShow);
                mLogbookMenuNoNodesNotification = (TextView) mRootView.findViewById(R.id.LogbookMenuNoNodesNotification);


                mLogbookMenuObjectUp.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Arrow taps are ignored in every other menu state.
                        if(mMenuActive == 8) {
                            ObjectUp();
                        }
                    }
                });
                mLogbookMenuObjectDown.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if(mMenuActive == 8) {
                            ObjectDown();
                        }
                    }
                });
                mLogbookMenuGroupUp.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if(mMenuActive == 8) {
                            GroupUp();
                        }
                    }
                });
                mLogbookMenuGroupDown.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if(mMenuActive == 8) {
                            GroupDown();
                        }
                    }
                });
                mLogbookMenuNodeUp.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if(mMenuActive == 8) {
                            NodeUp();
                        }
                    }
                });
                mLogbookMenuNodeDown.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if(mMenuActive == 8) {
                            NodeDown();
                        }
                    }
                });
                mLogbookMenuShow.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        LogbookDisplayShow();
                    }
                });
                mLogbookMenuCommit.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        LogbookMenuCommit();
                    }
                });
            }
        }
        if(visible) {
            mWindowLogbookMenu.setVisibility(View.VISIBLE);
        }
        else {
            if(mWindowLogbookMenu != null) {
                mWindowLogbookMenu.setVisibility(View.GONE);
            }
        }
    }


    private Button mServiceStartTutorial;
    private Button mServiceDisassociate;
    private EditText mServiceDisassociateAddress;
    private TextView mServiceDisassociateHint;
    private TextView mServiceTutorialMessage;
    private RecyclerListAddAdapter mNodesAdapter;
    /**
     * Created with the field so the clear() in loadServiceTutorialAddWindow works even before the
     * add window exists.
     */
    private ArrayList<AssociationDeviceInfo> mUnassignedNodes = new ArrayList<>();
    private TextView mNodesAddFoundText;

    public void showStopTutorialDialog() {
        AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
        alert.setTitle(getString(R.string.Tutorial_quit_title));
        alert.setMessage(getString(R.string.Tutorial_quit_text));


        alert.setPositiveButton(getString(R.string.objects_create_error_ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                stopTutorial();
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
     * Sets menu state 15 and returns from the tutorial windows to the service window, hiding all
     * bottom buttons.
     */
    public void stopTutorial() {
        mMenuActive = 15;
        // mServiceTutorialMessage is only set when the service window is inflated, so that window
        // must already exist before the tutorial can be stopped.
        mServiceTutorialMessage.setVisibility(View.INVISIBLE);
        // The add window lives inside the tutorial window's stub, so it is hidden first, then its
        // parent.
        loadServiceTutorialAddWindow(false);
        loadServiceTutorialWindow(false);
        loadServiceWindow(true);
        mBottomAdd.setVisibility(View.GONE);
        mBottomTest.setVisibility(View.GONE);
        mBottomID.setVisibility(View.GONE);
        mBottomScan.setVisibility(View.GONE);
        mBottomOK.setVisibility(View.GONE);
        updateTitle();
    }

    /**
     * Shows the dialog for the current mTutorialActive step.
     */
    public void continueTutorial() {

        AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());

        // Each step's OK sets the next step index and calls this method again, so steps 0 to 3
        // chain dialog to dialog. Cancel in steps 0 to 4 always ends the tutorial.
        if(mTutorialActive == 0) {

            alert.setTitle(getString(R.string.Tutorial_title1));
            alert.setMessage(getString(R.string.Tutorial_msg1));


            alert.setPositiveButton(getString(R.string.objects_create_error_ok), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    mTutorialActive = 1;
                    continueTutorial();
                }
            });


            alert.setNegativeButton(getString(R.string.Cancel_Noun), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    stopTutorial();
                }
            });
        }
        else if(mTutorialActive == 1) {

            alert.setTitle(getString(R.string.Tutorial_title2));
            alert.setMessage(getString(R.string.Tutorial_msg2));


            alert.setPositiveButton(getString(R.string.objects_create_error_ok), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    mTutorialActive = 2;
                    continueTutorial();
                }
            });


            alert.setNegativeButton(getString(R.string.Cancel_Noun), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    stopTutorial();
                }
            });
        }
        else if(mTutorialActive == 2) {

            alert.setTitle(getString(R.string.Tutorial_title3));
            alert.setMessage(getString(R.string.Tutorial_msg3));


            alert.setPositiveButton(getString(R.string.objects_create_error_ok), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    mTutorialActive = 3;
                    continueTutorial();
                }
            });


            alert.setNegativeButton(getString(R.string.Cancel_Noun), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    stopTutorial();
                }
            });
        }
        else if(mTutorialActive == 3) {
            alert.setTitle(getString(R.string.Tutorial_title4));
            alert.setMessage(getString(R.string.Tutorial_msg4));


            // Step 3's OK does not advance the step. Step 4 is only reached by entering the
            // tutorial address and pressing the disassociate button.
            alert.setPositiveButton(getString(R.string.objects_create_error_ok), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    mServiceTutorialMessage.setVisibility(View.VISIBLE);
                }
            });


            alert.setNegativeButton(getString(R.string.Cancel_Noun), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    stopTutorial();
                }
            });
        }
        else if(mTutorialActive == 4) {
            alert.setTitle(getString(R.string.Tutorial_title5));
            alert.setMessage(getString(R.string.Tutorial_msg5));


            alert.setPositiveButton(getString(R.string.objects_create_error_ok), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {

                }
            });


            alert.setNegativeButton(getString(R.string.Cancel_Noun), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    stopTutorial();
                }
            });
        }
        else if(mTutorialActive == 5) {
            // no dialog in this step
            return;
        }
        else {
            alert.setTitle(getString(R.string.Tutorial_title6));
            alert.setMessage(getString(R.string.Tutorial_msg6));


            alert.setPositiveButton(getString(R.string.objects_create_error_ok), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    setTutorialSuccess();
                    stopTutorial();
                }
            });
        }

        alert.show();
    }

    /**
     * Grants the permission that loadServiceWindow checks to enable the disassociate button.
     */
    public void setTutorialSuccess() {
        mController.addPermission("UseMasterdeleteInWbapp");
        mController.updatePermission("UseMasterdeleteInWbapp");
    }

    public void startTutorial() {
        // 16 switches the disassociate button into tutorial mode, where it only checks the
        // tutorial address and sends nothing.
        mMenuActive = 16;
        mTutorialActive = 0;

        // The button is enabled whatever the permission, so the tutorial address can be entered
        // before the feature is granted.
        mServiceDisassociate.setEnabled(true);
        updateTitle();
        continueTutorial();
    }

    /**
     * Inflated on the first visible call. The tutorial and disassociate buttons are refreshed from
     * permissions on every visible call.
     */
    public void loadServiceWindow(boolean visible) {
        if (mWindowService == null) {
            if(visible) {
                ViewStub stub = (ViewStub) mRootView.findViewById(R.id.SettingsServiceWindowStub);
                mWindowService = stub.inflate();
                mServiceDisassociate = (Button) mWindowService.findViewById(R.id.SettingsServiceDisassociate);
                mServiceStartTutorial = (Button) mWindowService.findViewById(R.id.SettingsStartTutorial);
                mServiceDisassociateHint = (TextView) mWindowService.findViewById(R.id.SettingsServiceTutorialHint);
                mServiceTutorialMessage = (TextView) mWindowService.findViewById(R.id.SettingsTutorialText);
                mServiceDisassociateAddress = (EditText) mWindowService.findViewById(R.id.SettingsServiceDisassociateAddress);
                mServiceDisassociate.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        if(mMenuActive == 16) {
                            String tempAdress = mServiceDisassociateAddress.getText().toString();
                            // Pattern.quote makes the text a literal, and matches() needs the
                            // whole input to match. So this is an exact, case-sensitive comparison
                            // with the entered text.
                            if(tempAdress.matches(Pattern.quote("FR1Z"))) {
                                // The step must be set to 4 before continueTutorial() below, which
                                // picks its dialog by this value.
                                mTutorialActive = 4;
                                // A blank View stands in when nothing has focus so
                                // getWindowToken() is not called on null. That View has no window
                                // token, so the keyboard then stays open.
                                View viewNotFocussed = getActivity().getCurrentFocus();
                                if (viewNotFocussed == null) {
                                    viewNotFocussed = new View(getActivity());
                                }
                                InputMethodManager keyboard = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                                keyboard.hideSoftInputFromWindow(viewNotFocussed.getWindowToken(), 0);
                                mServiceTutorialMessage.setVisibility(View.VISIBLE);
                                // The service window is hidden before the tutorial window is
                                // shown, so only one of them is visible.
                                loadServiceWindow(false);
                                loadServiceTutorialWindow(true);
                                mBottomAdd.setVisibility(View.VISIBLE);
                                mBottomTest.setVisibility(View.VISIBLE);
                                mBottomID.setVisibility(View.VISIBLE);
                                updateTitle();
                                continueTutorial();
                            }
                            else {
                                Toast.makeText(getActivity(), getString(R.string.Tutorial_address_wrong), Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            // Without a connected bridge only a toast is shown and the entered
                            // address is not read.
                            if(mController.isBridgeConnected()) {
                                String minorAddressString = mServiceDisassociateAddress.getText().toString();
                                // The fixed authcode is 16 hex digits, cut into four 4-digit
                                // groups and parsed base 16: "0102", "0304", "0506", "0708" become
                                // 258, 772, 1286 and 1800, in that order.
                                String authcode = "0102030405060708";
                                // Only exactly 4 characters are sent. Longer and shorter input
                                // each get their own toast, and nothing is sent.
                                if(minorAddressString.length() == 4) {
                                    try {
                                        ArrayList<Integer> authcodeNumber = new ArrayList<Integer>();
                                        for (int i = 0; i < 4; i++) {
                                            String authcodeSub = authcode.substring(4 * i, 4 * i + 4);
                                            int authcodeSubNumber = Integer.parseInt(authcodeSub, 16);
                                            authcodeNumber.add(authcodeSubNumber);
                                        }
                                        mController.masterDelete2(minorAddressString, authcodeNumber);
                                        mController.updatePermission("UseMasterdeleteInWbapp");
                                        String cleText = "Deassoziierte Leuchte: " + minorAddressString;
                                        mController.makeCLE("Masterdelete", cleText);
                                        View viewNotFocussed = getActivity().getCurrentFocus();
                                        if (viewNotFocussed == null) {
                                            viewNotFocussed = new View(getActivity());
                                        }
                                        InputMethodManager keyboard = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                                        keyboard.hideSoftInputFromWindow(viewNotFocussed.getWindowToken(), 0);
                                        Toast.makeText(getActivity(), getString(R.string.device_disassociated), Toast.LENGTH_LONG).show();
                                    } catch (NumberFormatException e) {
                                    }
                                }
                                else if(minorAddressString.length() > 4) {
                                    Toast.makeText(getActivity(), getString(R.string.master_delete_error_long_2), Toast.LENGTH_LONG).show();
                                }
                                else {
                                    Toast.makeText(getActivity(), getString(R.string.master_delete_error_short_2), Toast.LENGTH_LONG).show();
                                }
                            }
                            else {
                                Toast.makeText(getActivity(),  getString(R.string.bridge_error), Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                });

                mServiceStartTutorial.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        mController.updatePermission("UnlockTutorialForMasterdelete");
                        startTutorial();
                    }
                });
                // setMaxEms only limits the field's width, not how many characters it holds. The
                // 4-character rule is enforced in the click handler.
                mServiceDisassociateAddress.setMaxEms(4);
                mServiceDisassociateAddress.setAllCaps(true);
                mServiceDisassociateAddress.setFilters(new InputFilter[]{addressFilter});
            }

        }
        if(visible) {
            // Button states are recomputed on every visible call, so permissions granted by the
            // tutorial take effect the next time this window opens.
            if(mController.checkForPermission("UnlockTutorialForMasterdelete")) {
                mServiceStartTutorial.setEnabled(true);
            }
            else {
                mServiceStartTutorial.setEnabled(false);
            }
            if(mController.checkForPermission("UseMasterdeleteInWbapp")) {
                mServiceDisassociate.setEnabled(true);
                mServiceDisassociateHint.setText(getString(R.string.Service_Activated));
                mServiceStartTutorial.setText(getString(R.string.Service_Tutorial_Repeat));
            }
            else {
                mServiceDisassociate.setEnabled(false);
                mServiceDisassociateHint.setText(getString(R.string.Service_Tutorial_Hint));
                mServiceStartTutorial.setText(getString(R.string.Service_Tutorial_Start));
            }
            mWindowService.setVisibility(View.VISIBLE);
        }
        else {
            if(mWindowService != null) {
                mWindowService.setVisibility(View.GONE);
            }
        }
    }


    /**
     * Only inflates and toggles visibility; the window's content is filled by
     * loadServiceTutorialAddWindow.
     */
    public void loadServiceTutorialWindow(boolean visible) {
        if (mWindowServiceTutorial == null) {
            if(visible) {
                ViewStub stub = (ViewStub) mRootView.findViewById(R.id.SettingsServiceTutorialWindowStub);
                mWindowServiceTutorial = stub.inflate();

            }

        }
        if(visible) {
            mWindowServiceTutorial.setVisibility(View.VISIBLE);
        }
        else {
            if(mWindowServiceTutorial != null) {
                mWindowServiceTutorial.setVisibility(View.GONE);
            }
        }
    }

    public void loadServiceTutorialAddWindow(boolean visible) {
        if (mWindowServiceTutorialAdd == null) {
            if(visible) {
                // The add window's stub lives inside the tutorial window, which must be inflated
                // first. This also makes the tutorial window visible.
                if(mWindowServiceTutorial == null) {
                    loadServiceTutorialWindow(true);
                }
                ViewStub stub = (ViewStub) mWindowServiceTutorial.findViewById(R.id.TutorialNodesAddMenuStub);
                mWindowServiceTutorialAdd = stub.inflate();

                RecyclerView mNodesAddList = (RecyclerView) mRootView.findViewById(R.id.NodesAddList);
                mNodesAdapter = new RecyclerListAddAdapter(getActivity(), mUnassignedNodes, null);
                mNodesAddList.setHasFixedSize(true);
                // mController is cast to Activity here, so the controller must be an Activity.
                LinearLayoutManager mNodesAddLayoutManager = new LinearLayoutManager((Activity) mController);
                mNodesAddList.setLayoutManager(mNodesAddLayoutManager);
                mNodesAddList.setAdapter(mNodesAdapter);
                mNodesAddFoundText = (TextView) mWindowServiceTutorialAdd.findViewById(R.id.NodesAddFoundText);
            }
        }
        // The list is reset on every call, including hide calls. It always ends up holding only
        // the "add all devices" entry at index 0.
        mUnassignedNodes.clear();
        mUnassignedNodes.add(0, new AssociationDeviceInfo(getString((R.string.add_all_devices))));

        // The adapter is still null if this method is first called with false, before the window
        // was ever inflated.
        if(mNodesAdapter != null) {
            mNodesAdapter.notifyDataSetChanged();
        }
        if (visible) {
            mWindowServiceTutorialAdd.setVisibility(View.VISIBLE);
        } else {
            if (mWindowServiceTutorialAdd != null) {
                mWindowServiceTutorialAdd.setVisibility(View.GONE);
            }

        }

    }

}
