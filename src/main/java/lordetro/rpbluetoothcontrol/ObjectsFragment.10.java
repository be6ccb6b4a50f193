package lordetro.rpbluetoothcontrol;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.location.Address;
import android.location.Geocoder;
import android.os.Handler;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

public class ObjectsFragment extends Fragment implements CloudStatusListener, LoadingListener, TestTimeListener, ImageListener, BackListener, DismissListener {

    // --- OBJECTS EDITOR / MENU ---
    private View mActiveView;
    private ActivityController mController;
    /**
     * Created with the fragment, so it posts to the looper of the creating thread. Worker threads
     * use it to reach the views.
     */
    private Handler mHandler = new Handler();

    /**
     * 0 is the cloud loading screen, 1 the main menu, 3 the user agreement and 4 the data
     * agreement.
     */
    private int mMenuActive;
    private boolean mPlanEdit;
    private boolean mPlanNew;
    /**
     * The plan and row being edited. setSymbol's edit mode uses this pair together.
     */
    private ObjectPlan mActivePlan;

    private LinearLayout mMainMenu;
    private LinearLayout mTopHelp;
    private LinearLayout mBottomBar;

    private ScrollView mAgreementScroll;
    private WebView mUserAgreementText;
    private FrameLayout mUserAgreementCheck;
    private TextView mUserAgreementCheckText;
    private WebView mDataAgreementText;
    private FrameLayout mDataDisagreementCheck;
    private TextView mDataDisagreementCheckText;

    private ProgressBar mCloudLoadingProgress;
    private TextView mCloudLoadingStatusTop;
    private TextView mCloudLoadingStatus;
    private Button mCloudLoadingRetry;

    private ImageView mObjectsEditorSymbol;
    /**
     * An empty string means no symbol is set.
     */
    private String mObjectsEditorSymbolString;
    private LinearLayout mObjectsEditorPlansList;

    private EditText mObjectsEditorBuildingName;
    private EditText mObjectsEditorStreet;
    private EditText mObjectsEditorPostal;
    private EditText mObjectsEditorCity;
    private EditText mObjectsEditorRegion;
    private EditText mObjectsEditorCountry;
    private EditText mObjectsEditorLatitude;
    private EditText mObjectsEditorLongitude;
    private ArrayList<ObjectPlan> mObjectsEditorPlans = new ArrayList<>();

    private ImageView mTopCloudStatusImage;
    private ImageView mEditTopCloudStatusImage;

    /**
     * Node IDs queued for the running update, visited in order by mIntervalUpdateCounter.
     */
    private ArrayList<Integer> mNodesToUpdateShort = new ArrayList<>();
    private ArrayList<Integer> mNodesToUpdateLong = new ArrayList<>();
    private ArrayList<Integer> mNodesToUpdateEnables = new ArrayList<>();

    private boolean mCloudStatusDownloadErrorDetected = false;
    private boolean mCloudStatusUploadErrorDetected = false;
    private boolean mUserActive = true;

    private boolean mFinishedLoadingAgreement = false;

    private boolean mIntervalUpdateStarting = false;
    private boolean mIntervalUpdateLong = false;
    private boolean mIntervalDateStarting = false;
    private boolean mIntervalUpdateError = false;
    private boolean mIntervalUpdateSuccess = false;
    private boolean mIntervalEnable = false;

    /**
     * The number of loading errors since the last manual retry.
     */
    private int mCloudCounter = 0;
    private int mIntervalUpdateCounter = 0;

    // --- GPS LOCATOR ---
    public void startGPSthread() {
        // The building name field stays editable while locating, although it may still be
        // overwritten by the geocoder result.
        mObjectsEditorLatitude.setEnabled(false);
        mObjectsEditorLongitude.setEnabled(false);
        mObjectsEditorStreet.setEnabled(false);
        mObjectsEditorPostal.setEnabled(false);
        mObjectsEditorCity.setEnabled(false);
        mObjectsEditorCountry.setEnabled(false);
        mObjectsEditorRegion.setEnabled(false);

        Thread gpsThread = new Thread(new Runnable() {
            public void run() {
                final double temp_long = mController.getLongitude();
                final double temp_lat = mController.getLatitude();

                // The worker only reads values; all view changes are posted to mHandler. Posts run
                // in order, so the address fill below always runs before the final re-enable.
                mHandler.post(new Runnable() {
                    public void run() {
                        // A fix of exactly 0,0 is treated as "no location" and only shows an
                        // error, so the coordinate fields keep their text.
                        if (temp_long == 0 && temp_lat == 0) {
                            Toast.makeText(getActivity(), getString(R.string.gps_error), Toast.LENGTH_LONG).show();
                        } else {
                            mObjectsEditorLatitude.setText(Double.toString(temp_lat));
                            mObjectsEditorLongitude.setText(Double.toString(temp_long));
                        }
                        mObjectsEditorLatitude.setEnabled(true);
                        mObjectsEditorLongitude.setEnabled(true);
                    }
                });

                // Geocoding is skipped without a fix. The address fields are still re-enabled by
                // the last post either way.
                if (temp_long != 0 || temp_lat != 0) {
                    List<Address> addresses = locateAddress(temp_lat, temp_long);
                    if (addresses != null && !addresses.isEmpty()) {
                        // Only the first result is used. House number is appended to the street,
                        // or used alone when there is no street.
                        String tf = addresses.get(0).getThoroughfare();
                        String subTf = addresses.get(0).getSubThoroughfare();
                        if (subTf != null) {
                            if (tf == null) {
                                tf = subTf;
                            } else {
                                tf += " " + subTf;
                            }
                        }
                        String locality = addresses.get(0).getLocality();
                        if (locality == null)
                            locality = "";
                        String admin = addresses.get(0).getAdminArea();
                        if (admin == null)
                            admin = "";
                        String cou = addresses.get(0).getCountryName();
                        if (cou == null)
                            cou = "";
                        String pos = addresses.get(0).getPostalCode();
                        if (pos == null)
                            pos = "";
                        String knownName = addresses.get(0).getFeatureName();
                        if (knownName == null)
                            knownName = "";

                        final String address = tf;
                        final String city = locality;
                        final String state = admin;
                        final String country = cou;
                        final String postalCode = pos;
                        final String buildingName = knownName;

                        mHandler.post(new Runnable() {
                            public void run() {
                                // Empty geocoder parts leave whatever the user already typed in
                                // that field.
                                if (!postalCode.isEmpty()) {
                                    mObjectsEditorPostal.setText(postalCode);
                                }
                                if (!city.isEmpty()) {
                                    mObjectsEditorCity.setText(city);
                                }
                                if (!country.isEmpty()) {
                                    mObjectsEditorCountry.setText(country);
                                }
                                if (!state.isEmpty()) {
                                    mObjectsEditorRegion.setText(state);
                                }
                                if (!address.isEmpty()) {
                                    mObjectsEditorStreet.setText(address);
                                }
                                if (!buildingName.isEmpty()) {
                                    mObjectsEditorBuildingName.setText(buildingName);
                                }

                            }
                        });
                    }
                }

                // Re-enables the address fields disabled at the start, whether or not geocoding
                // found anything.
                mHandler.post(new Runnable() {
                    public void run() {
                        mObjectsEditorPostal.setEnabled(true);
                        mObjectsEditorCity.setEnabled(true);
                        mObjectsEditorCountry.setEnabled(true);
                        mObjectsEditorRegion.setEnabled(true);
                        mObjectsEditorStreet.setEnabled(true);
                    }
                });
            }
        });

        gpsThread.setName("GPS Thread");
        gpsThread.start();
    }

    public void getLocation() {
        if (mController.isGPSEnabled()) {
            startGPSthread();
        } else {
            final AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
            alert.setTitle(getString(R.string.gps_query_title));
            alert.setMessage(getString(R.string.gps_query_message));
            alert.setPositiveButton(getString(R.string.objects_create_error_ok), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    // Accepting the prompt enables GPS before starting the locate thread.
                    mController.setGPSEnabled(true);
                    startGPSthread();
                    dialog.dismiss();
                }
            });
            alert.setNegativeButton(getString(R.string.Cancel_Noun), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    dialog.dismiss();
                }
            });
            alert.show();
        }
    }

    public List<Address> locateAddress(double latitude, double longitude) {
        Geocoder geocoder = new Geocoder(getActivity(), Locale.getDefault());
        List<Address> addresses = null;
        try {
            // getFromLocation blocks on a network lookup, so this is called from the GPS worker
            // thread. At most one result is asked for.
            addresses = geocoder.getFromLocation(latitude, longitude, 1);
        } catch (IOException e) {
            e.printStackTrace();
            // null means the lookup failed. An empty list means it succeeded with no match, and
            // callers check both.
            return null;
        }
        return addresses;
    }

    // --- SYMBOL CALLBACKS ---
    @Override
    public void setSymbol(String dataString) {
        // Three modes. A new plan takes the symbol as its graphic, an edited plan replaces its
        // graphic, and otherwise it becomes the object's own symbol. An empty string is ignored
        // for plans but clears the object symbol.
        if (mPlanNew) {
            if (!dataString.isEmpty()) {
                ObjectPlan plan = new ObjectPlan();
                boolean unique = false;
                int i = 0;
                // Number the default plan name until it differs from all existing plan names
                while (unique==false) {
                    unique = true;
                    // Numbering starts at the current plan count and counts up on each clash.
                    // Example: with two plans where one is named "<default> #2", it tries #2,
                    // clashes, then takes #3.
                    plan.ObjectPlanName = getString(R.string.Default_Plan_Name) + " #" + Integer.toString(mObjectsEditorPlans.size() + i);
                    for (ObjectPlan compare_plan:mObjectsEditorPlans){
                        // Pattern.quote makes matches() a literal whole-string equality check, so
                        // characters in existing names are not read as regex syntax.
                        if (plan.ObjectPlanName.matches(Pattern.quote(compare_plan.ObjectPlanName))) {
                            unique = false;
                            i++;
                            break;
                        }
                    }
                }
                plan.ObjectPlanGraphicString = dataString;
                plan.reshufflePlannedIDs();
                preparePlan(plan);
            }
        } else if (mPlanEdit) {
            if (!dataString.isEmpty()) {
                // The edited plan's old list entry and row are removed before the changed plan is
                // passed to preparePlan.
                mObjectsEditorPlans.remove(mActivePlan);
                mObjectsEditorPlansList.removeView(mActiveView);
                mActivePlan.ObjectPlanGraphicString = dataString;
                preparePlan(mActivePlan);
            }
        } else {
            if (dataString.isEmpty()) {
                mObjectsEditorSymbolString = "";
            } else {
                GlideApp.with(getActivity()).load(dataString).circleCrop().into(mObjectsEditorSymbol);
                mObjectsEditorSymbolString = dataString;
            }
        }
    }

    @Override
    public void displayImage(String imgUrl) {
    }

    @Override
    public void permissionGranted() {
    }

    @Override
    public void permissionGrantedAlternate(boolean export) {
    }

    @Override
    public void dismiss(View view) {
        // getTag() returns Object, so this is List.remove(Object). It drops the plan stored as the
        // row's tag, not an index.
        mObjectsEditorPlans.remove(view.getTag());
        mObjectsEditorPlansList.removeView(view);
    }

    // --- AGREEMENT LOGIC ---
    public void setAgreement(boolean user) {
        mUserAgreementCheck.setVisibility(View.GONE);
        mUserAgreementCheckText.setVisibility(View.GONE);
        mDataDisagreementCheck.setVisibility(View.GONE);
        mDataDisagreementCheckText.setVisibility(View.GONE);

        // Cleared on each switch so the newly shown agreement has to finish loading again. The
        // scroll is reset to the top as well.
        mFinishedLoadingAgreement = false;
        mAgreementScroll.scrollTo(0, 0);

        if (user) {
            mDataAgreementText.setVisibility(View.GONE);
            mUserAgreementText.setVisibility(View.VISIBLE);
            // The delayed runner is queued before loading begins.
            mHandler.postDelayed(agreementLoadingRunnerUser, 250);
            mUserAgreementText.loadDataWithBaseURL(null, mController.getAgreementText(true), "text/html", "utf-8", null);
        } else {
            mUserAgreementText.setVisibility(View.GONE);
            mDataAgreementText.setVisibility(View.VISIBLE);
            mHandler.postDelayed(agreementLoadingRunnerData, 250);
            mDataAgreementText.loadDataWithBaseURL(null, mController.getAgreementText(true), "text/html", "utf-8", null);
        }
        updateTitle();
    }

    // --- LISTENERS IMPLEMENTATION ---
    @Override
    public void finishedLoading() {
        // Guests are not saved after loading.
        if (mController.getLoginLevel() != MainActivity.LoginLevel.GUEST) {
            mController.saveData(true);
        }
        mController.adaptSettings(false, true);
        // The user agreement comes first (menu 3), then the data agreement (menu 4). Only after
        // both is the main menu (1) shown.
        if (mController.acknowledgedUserAgreement()) {
            if (mController.seenDataAgreement()) {
                mMenuActive = 1;
                mMainMenu.setVisibility(View.VISIBLE);
                mTopHelp.setVisibility(View.VISIBLE);
                loadUserAgreementWindow(false);
            } else {
                // mUserActive is cleared while the data agreement is pending.
                mUserActive = false;
                mMenuActive = 4;
                mMainMenu.setVisibility(View.GONE);
                mBottomBar.setVisibility(View.GONE);
                mTopHelp.setVisibility(View.GONE);
                loadUserAgreementWindow(true);
                setAgreement(false);
            }
        } else {
            mMenuActive = 3;
            mMainMenu.setVisibility(View.GONE);
            mBottomBar.setVisibility(View.GONE);
            mTopHelp.setVisibility(View.GONE);
            loadUserAgreementWindow(true);
            setAgreement(true);
        }
        loadCloudLoadingScreen(false);
        updateTitle();
        updateObjects();
    }

    @Override
    public void canceledLoading() {
        // Menu 0 is the cloud loading screen. Cancel only backs out while that screen is active.
        if (mMenuActive == 0) {
            BackPressed();
        }
    }

    @Override
    public boolean errorLoading() {
        if (mMenuActive == 0) {
            // With the counter at 0, 1 and 2 this returns true, giving three automatic retries.
            // The fourth error shows the manual retry button and returns false.
            if (mCloudCounter < 3) {
                mCloudCounter++;
                mCloudLoadingStatus.setText(getString(R.string.cloud_loading_error_retry));
                mCloudLoadingRetry.setVisibility(View.INVISIBLE);
                mCloudLoadingRetry.setEnabled(false);
                return true;
            } else {
                mCloudLoadingProgress.setVisibility(View.INVISIBLE);
                mCloudLoadingStatus.setText(getString(R.string.cloud_loading_error));
                mCloudLoadingRetry.setVisibility(View.VISIBLE);
                mCloudLoadingRetry.setEnabled(true);
                mCloudCounter++;
                return false;
            }
        } else {
            return false;
        }
    }

    @Override
    public void updateLoadingMessage(String message, boolean messageTop) {
        // Loading messages are shown only on the loading screen. With messageTop the message
        // replaces the heading and the lower line is cleared.
        if (mMenuActive == 0) {
            mCloudLoadingProgress.setVisibility(View.VISIBLE);
            if (messageTop) {
                mCloudLoadingStatusTop.setText(message);
                mCloudLoadingStatus.setText("");
            } else {
                mCloudLoadingStatusTop.setText(getString(R.string.cloud_display_load));
                mCloudLoadingStatus.setText(message);
            }
        }
    }

    @Override
    public void networkFound() {
        // Objects are refreshed on reconnect only while the main menu is shown.
        if (mMenuActive == 1) {
            updateObjects();
        }
    }

    @Override
    public void cancelDone() {
        mController.logoutNoSave();
    }

    // --- SHORT AND LONG INTERVAL/DATE ACKS AND TIMEOUTS ---
    @Override
    public void shortIntervalUpdateAckReceived(int NodeID) {
        // The three flags pick the phase. This handler only acts in the short-interval phase, and
        // each sibling handler checks its own flag combination.
        if (mIntervalUpdateStarting && !mIntervalUpdateLong && !mIntervalDateStarting) {
            // NodeID is an int and the list holds Integer, so this compares by value after
            // unboxing. Only the ack for the node at the current queue position advances the
            // sequence, and late or repeated acks for other nodes are ignored.
            if (NodeID == mNodesToUpdateShort.get(mIntervalUpdateCounter)) {
                try {
                    Node node = mController.getDevice(NodeID);
                    node.NodeShortIntervalSet = true;
                    node.NodeUploaded = false;
                    mIntervalUpdateSuccess = true;
                } catch (NodeNotFoundError nodeNotFoundError) {
                    nodeNotFoundError.printStackTrace();
                }
                // The counter advances even when the node is no longer found, so one missing node
                // does not stall the remaining queue.
                mIntervalUpdateCounter++;
                nextIntervalUpdateShort();
            }
        }
    }

    @Override
    public void longIntervalUpdateAckReceived(int NodeID) {
        if (mIntervalUpdateStarting && mIntervalUpdateLong && !mIntervalDateStarting) {
            if (NodeID == mNodesToUpdateLong.get(mIntervalUpdateCounter)) {
                try {
                    Node node = mController.getDevice(NodeID);
                    node.NodeLongIntervalSet = true;
                    node.NodeUploaded = false;
                    mIntervalUpdateSuccess = true;
                } catch (NodeNotFoundError nodeNotFoundError) {
                    nodeNotFoundError.printStackTrace();
                }
                mIntervalUpdateCounter++;
                nextIntervalUpdateLong();
            }
        }
    }

    @Override
    public void shortIntervalUpdateTimeout(int NodeID) {
        if (mIntervalUpdateStarting && !mIntervalUpdateLong && !mIntervalDateStarting) {
            if (NodeID == mNodesToUpdateShort.get(mIntervalUpdateCounter)) {
                // A timeout marks the run as having an error but still moves on to the next queued
                // node.
                mIntervalUpdateError = true;
                mIntervalUpdateCounter++;
                nextIntervalUpdateShort();
            }
        }
    }

    @Override
    public void longIntervalUpdateTimeout(int NodeID) {
        if (mIntervalUpdateStarting && mIntervalUpdateLong && !mIntervalDateStarting) {
            if (NodeID == mNodesToUpdateLong.get(mIntervalUpdateCounter)) {
                mIntervalUpdateError = true;
                mIntervalUpdateCounter++;
                nextIntervalUpdateLong();
            }
        }
    }

    @Override
    public void shortDateUpdateAckReceived(int NodeID) {
        // In the date phases, mIntervalUpdateLong picks between the short and long queues, just as
        // in the interval phases.
        if (mIntervalUpdateStarting && !mIntervalUpdateLong && mIntervalDateStarting) {
            if (NodeID == mNodesToUpdateShort.get(mIntervalUpdateCounter)) {
                try {
                    Node node = mController.getDevice(NodeID);
                    node.NodeShortDateSet = true;
                    node.NodeUploaded = false;
                    mIntervalUpdateSuccess = true;
                } catch (NodeNotFoundError nodeNotFoundError) {
                    nodeNotFoundError.printStackTrace();
                }
                mIntervalUpdateCounter++;
                nextDateUpdateShort();
            }
        }
    }

    @Override
    public void longDateUpdateAckReceived(int NodeID) {
        if (mIntervalUpdateStarting && mIntervalUpdateLong && mIntervalDateStarting) {
            if (NodeID == mNodesToUpdateLong.get(mIntervalUpdateCounter)) {
                try {
                    Node node = mController.getDevice(NodeID);
                    node.NodeLongDateSet = true;
                    node.NodeUploaded = false;
                    mIntervalUpdateSuccess = true;
                } catch (NodeNotFoundError nodeNotFoundError) {
                    nodeNotFoundError.printStackTrace();
                }
                mIntervalUpdateCounter++;
                nextDateUpdateLong();
            }
        }
    }

    @Override
    public void shortDateUpdateTimeout(int NodeID) {
        if (mIntervalUpdateStarting && !mIntervalUpdateLong && mIntervalDateStarting) {
            if (NodeID == mNodesToUpdateShort.get(mIntervalUpdateCounter)) {
                mIntervalUpdateError = true;
                mIntervalUpdateCounter++;
                nextDateUpdateShort();
            }
        }
    }

    @Override
    public void longDateUpdateTimeout(int NodeID) {
        if (mIntervalUpdateStarting && mIntervalUpdateLong && mIntervalDateStarting) {
            if (NodeID == mNodesToUpdateLong.get(mIntervalUpdateCounter)) {
                mIntervalUpdateError = true;
                mIntervalUpdateCounter++;
                nextDateUpdateLong();
            }
        }
    }

    @Override
    public void autoEnableAckReceived(int NodeID) {

        if (mIntervalEnable) {
            // Auto-enable runs use their own queue, mNodesToUpdateEnables, but share
            // mIntervalUpdateCounter with the interval and date runs.
            if (NodeID == mNodesToUpdateEnables.get(mIntervalUpdateCounter)) {
                mIntervalUpdateSuccess = true;
                mIntervalUpdateCounter++;
                nextAutoTestEnable();
            }
        }
    }

    @Override
    public void autoEnableTimeout(int NodeID) {
        if (mIntervalEnable) {
            if (NodeID == mNodesToUpdateEnables.get(mIntervalUpdateCounter)) {
                mIntervalUpdateError = true;
                mIntervalUpdateCounter++;
                nextAutoTestEnable();
            }
        }
    }

    public void CloudLoadingRetry() {
        mCloudLoadingRetry.setVisibility(View.INVISIBLE);
        mCloudLoadingRetry.setEnabled(false);
        // Resetting the counter gives the manual retry another three automatic attempts.
        mCloudCounter = 0;
        mController.loadCloudData();
    }

    // --- GRAPHICAL CLOUD STATUS OVERWRITE ---
    @Override
    public void cloudStatusIdle() {
        mHandler.post(new Runnable() {
            public void run() {
                mCloudStatusDownloadErrorDetected = false;
                mCloudStatusUploadErrorDetected = false;
                mTopCloudStatusImage.setVisibility(View.INVISIBLE);
                // The editor's status icon may not exist, so it is updated only when present.
                if (mEditTopCloudStatusImage != null) {
                    mEditTopCloudStatusImage.setVisibility(View.INVISIBLE);
                }
            }
        });
    }

    @Override
    public void cloudStatusDownload() {
        // The flag is read on the calling thread before posting. Once a download error is shown, a
        // plain download status does not replace it until cloudStatusIdle clears the flag.
        if (!mCloudStatusDownloadErrorDetected) {
            mHandler.post(new Runnable() {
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
            public void run() {
                // The flag is set inside the posted runnable, so a download call arriving before
                // this runs still posts its icon, and this error icon then overwrites it.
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

}
