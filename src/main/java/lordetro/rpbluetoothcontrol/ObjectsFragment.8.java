package lordetro.rpbluetoothcontrol;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.Spinner;
import java.util.ArrayList;

public class ObjectsFragment extends Fragment implements CloudStatusListener, LoadingListener, TestTimeListener, ImageListener, BackListener, DismissListener {

    private ActivityController mController;

    //The Editor Elements
    private EditText mObjectsEditorName;
    private EditText mObjectsEditorBuildingName;
    private EditText mObjectsEditorPostal;
    private EditText mObjectsEditorCity;
    private EditText mObjectsEditorCountry;
    private EditText mObjectsEditorRegion;
    private EditText mObjectsEditorStreet;
    private EditText mObjectsEditorLatitude;
    private EditText mObjectsEditorLongitude;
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
    private ImageView mObjectsEditorSymbol;
    private String mObjectsEditorSymbolString;
    private LinearLayout mObjectsEditorPlansList;

    /**
     * Plans added in the editor. createNewObject gives each one an ID and copies them into the new
     * object.
     */
    private ArrayList<ObjectPlan> mObjectsEditorPlans = new ArrayList<>();

    // data to save objects activity state

    private RPObject mActiveObject;
    private boolean mEditing;
    /**
     * These record whether a weekly or monthly short day was restored and which day, kept apart
     * from the picker.
     */
    private boolean mSavedEditDataShortDaysWeekly = false;
    private boolean mSavedEditDataShortDaysMonthly = false;
    private int mSavedEditDataShortDays = 0;

    /**
     * Restores the editor from a snapshot made by saveEditorData. prepareEditor runs first, and
     * every field written after it overrides what it filled in. In editing mode the saved object
     * ID is chosen as the active object before the editor is prepared.
     */
    public void loadSavedObjectEditorData(ObjectEditorData savedData) {
        if (savedData.oedEditing) {
            mController.chooseObject(true, savedData.oedEditingObjectID);
            mActiveObject = mController.getObject(savedData.oedEditingObjectID);
            prepareEditor(true);
        } else {
            prepareEditor(false);
        }

        mObjectsEditorName.setText(savedData.oedProjectName);
        mObjectsEditorBuildingName.setText(savedData.oedBuildingName);
        mObjectsEditorPostal.setText(savedData.oedPostal);
        mObjectsEditorCity.setText(savedData.oedCity);
        mObjectsEditorCountry.setText(savedData.oedCountry);
        mObjectsEditorRegion.setText(savedData.oedRegion);
        mObjectsEditorStreet.setText(savedData.oedStreet);
        mObjectsEditorLatitude.setText(savedData.oedLatitude);
        mObjectsEditorLongitude.setText(savedData.oedLongitude);
        // An empty symbol string means no image. Only a non-empty one is loaded into the symbol
        // view, circle-cropped.
        if (savedData.oedSymbolString.isEmpty()) {
            mObjectsEditorSymbolString = "";
        } else {
            GlideApp.with(getActivity())
                    .load(savedData.oedSymbolString)
                    .circleCrop()
                    .into(mObjectsEditorSymbol);
            mObjectsEditorSymbolString = savedData.oedSymbolString;
        }

        // Old plan rows are removed first, so restoring twice does not duplicate plans.
        mObjectsEditorPlansList.removeAllViews();
        for (ObjectPlan plan : savedData.oedPlans) {
            preparePlan(plan);
        }

        if (savedData.oedShortTest == 0) {
            mObjectsEditorShortInterval.setSelection(0);
            mObjectsEditorShortDateDays.setVisibility(View.INVISIBLE);
            mObjectsEditorShortDateHours.setVisibility(View.INVISIBLE);
            mObjectsEditorShortDateMinutes.setVisibility(View.INVISIBLE);
            mObjectsEditorShortOClock.setVisibility(View.INVISIBLE);
        } else if (savedData.oedShortTest == 1) {
            mObjectsEditorShortInterval.setSelection(1);
            mObjectsEditorShortDateDays.setVisibility(View.INVISIBLE);
            mObjectsEditorShortDateHours.setVisibility(View.VISIBLE);
            mObjectsEditorShortDateMinutes.setVisibility(View.VISIBLE);
            mObjectsEditorShortOClock.setVisibility(View.VISIBLE);
        } else if (savedData.oedShortTest == 2) {
            mSavedEditDataShortDays = savedData.oedShortDay;
            mSavedEditDataShortDaysWeekly = true;
            mObjectsEditorShortInterval.setSelection(2);
            mObjectsEditorShortDateDays.setVisibility(View.VISIBLE);
            // Displayed values are cleared before the range changes so the old labels are never
            // matched against the new min and max. They are set again only once the range is 0..6.
            mObjectsEditorShortDateDays.setDisplayedValues(null);
            mObjectsEditorShortDateDays.setMinValue(0);
            mObjectsEditorShortDateDays.setMaxValue(6);
            mObjectsEditorShortDateDays.setDisplayedValues(getActivity().getResources().getStringArray(R.array.dates_week));
            // A saved weekday outside 0..6 falls back to the first entry instead of throwing.
            if ((savedData.oedShortDay > 6) || (savedData.oedShortDay < 0)) {
                mObjectsEditorShortDateDays.setValue(0);
            } else {
                mObjectsEditorShortDateDays.setValue(savedData.oedShortDay);
            }
        } else if (savedData.oedShortTest == 3) {
            mSavedEditDataShortDays = savedData.oedShortDay;
            mSavedEditDataShortDaysMonthly = true;
            mObjectsEditorShortInterval.setSelection(3);
            mObjectsEditorShortDateDays.setVisibility(View.VISIBLE);
            mObjectsEditorShortDateDays.setDisplayedValues(null);
            mObjectsEditorShortDateDays.setMinValue(1);
            mObjectsEditorShortDateDays.setMaxValue(31);
            // A saved month day outside 1..31 falls back to day 1.
            if ((savedData.oedShortDay > 31) || (savedData.oedShortDay < 1)) {
                mObjectsEditorShortDateDays.setValue(1);
            } else {
                mObjectsEditorShortDateDays.setValue(savedData.oedShortDay);
            }
        } else { //unknown
            mObjectsEditorShortInterval.setSelection(1);
            mObjectsEditorShortDateDays.setVisibility(View.INVISIBLE);
            mObjectsEditorShortDateHours.setVisibility(View.VISIBLE);
            mObjectsEditorShortDateMinutes.setVisibility(View.VISIBLE);
            mObjectsEditorShortOClock.setVisibility(View.VISIBLE);
        }

        if (savedData.oedLongTest == 0) {
            mObjectsEditorLongInterval.setSelection(0);
            mObjectsEditorLongDateMonths.setVisibility(View.INVISIBLE);
            mObjectsEditorLongDateDays.setVisibility(View.INVISIBLE);
            mObjectsEditorLongDateHours.setVisibility(View.INVISIBLE);
            mObjectsEditorLongDateMinutes.setVisibility(View.INVISIBLE);
            mObjectsEditorLongOClock.setVisibility(View.INVISIBLE);
        } else {
            mObjectsEditorLongDateMonths.setVisibility(View.VISIBLE);
            mObjectsEditorLongDateDays.setVisibility(View.VISIBLE);
            mObjectsEditorLongDateHours.setVisibility(View.VISIBLE);
            mObjectsEditorLongDateMinutes.setVisibility(View.VISIBLE);
            mObjectsEditorLongOClock.setVisibility(View.VISIBLE);

            if (savedData.oedLongTest == 1) {
                mObjectsEditorLongInterval.setSelection(1);
            } else if (savedData.oedLongTest == 2) {
                mObjectsEditorLongInterval.setSelection(2);
            } else {
                mObjectsEditorLongInterval.setSelection(3);
            }
        }

        // The times are written whether the pickers are visible or not, so hidden pickers still
        // hold the saved values for the next save.
        mObjectsEditorShortDateHours.setValue(savedData.oedShortHour);
        mObjectsEditorShortDateMinutes.setValue(savedData.oedShortMinute);
        mObjectsEditorLongDateDays.setValue(savedData.oedLongDay);
        mObjectsEditorLongDateMonths.setValue(savedData.oedLongMonth);
        mObjectsEditorLongDateHours.setValue(savedData.oedLongHour);
        mObjectsEditorLongDateMinutes.setValue(savedData.oedLongMinutes);
    }

    /**
     * Captures the whole editor state so loadSavedObjectEditorData can rebuild it. The interval
     * fields use the same selection codes 0..3 that the loader reads back.
     */
    public void saveEditorData() {
        ObjectEditorData savedData = new ObjectEditorData();

        savedData.oedProjectName = mObjectsEditorName.getText().toString();
        savedData.oedBuildingName = mObjectsEditorBuildingName.getText().toString();
        savedData.oedPostal = mObjectsEditorPostal.getText().toString();
        savedData.oedCity = mObjectsEditorCity.getText().toString();
        savedData.oedCountry = mObjectsEditorCountry.getText().toString();
        savedData.oedRegion = mObjectsEditorRegion.getText().toString();
        savedData.oedStreet = mObjectsEditorStreet.getText().toString();
        savedData.oedLatitude = mObjectsEditorLatitude.getText().toString();
        savedData.oedLongitude = mObjectsEditorLongitude.getText().toString();
        savedData.oedSymbolString = mObjectsEditorSymbolString;

        ObjectPlan taggedPlan;
        EditText nameText;
        String name;
        for (int j = 0; j < mObjectsEditorPlansList.getChildCount(); j++) {
            View view = mObjectsEditorPlansList.getChildAt(j);

            nameText = view.findViewById(R.id.ObjectPlanName);

            name = nameText.getText().toString();
            // Each row carries its ObjectPlan as the view tag. The typed name is written into that
            // same plan object before it is stored.
            taggedPlan = (ObjectPlan) view.getTag();
            taggedPlan.ObjectPlanName = name;
            savedData.oedPlans.add(taggedPlan);
        }

        switch (mObjectsEditorShortInterval.getSelectedItemPosition()) {
            case 0:
                savedData.oedShortTest = 0;
                savedData.oedShortDay = 0;
                savedData.oedShortHour = 0;
                savedData.oedShortMinute = 0;
                break;
            case 1:
                savedData.oedShortTest = 1;
                savedData.oedShortDay = 0;
                savedData.oedShortHour = mObjectsEditorShortDateHours.getValue();
                savedData.oedShortMinute = mObjectsEditorShortDateMinutes.getValue();
                break;
            case 2:
                savedData.oedShortTest = 2;
                savedData.oedShortDay = mObjectsEditorShortDateDays.getValue();
                savedData.oedShortHour = mObjectsEditorShortDateHours.getValue();
                savedData.oedShortMinute = mObjectsEditorShortDateMinutes.getValue();
                break;
            case 3:
                savedData.oedShortTest = 3;
                savedData.oedShortDay = mObjectsEditorShortDateDays.getValue();
                savedData.oedShortHour = mObjectsEditorShortDateHours.getValue();
                savedData.oedShortMinute = mObjectsEditorShortDateMinutes.getValue();
                break;
            // With no valid selection the short-test fields keep the defaults of a new
            // ObjectEditorData.
            default:
                break;
        }

        switch (mObjectsEditorLongInterval.getSelectedItemPosition()) {
            case 0:
                savedData.oedLongTest = 0;
                savedData.oedLongMonth = 0;
                savedData.oedLongDay = 0;
                savedData.oedLongHour = 0;
                savedData.oedLongMinutes = 0;
                break;
            case 1:
                savedData.oedLongTest = 1;
                savedData.oedLongMonth = mObjectsEditorLongDateMonths.getValue();
                savedData.oedLongDay = mObjectsEditorLongDateDays.getValue();
                savedData.oedLongHour = mObjectsEditorLongDateHours.getValue();
                savedData.oedLongMinutes = mObjectsEditorLongDateMinutes.getValue();
                break;
            case 2:
                savedData.oedLongTest = 2;
                savedData.oedLongMonth = mObjectsEditorLongDateMonths.getValue();
                savedData.oedLongDay = mObjectsEditorLongDateDays.getValue();
                savedData.oedLongHour = mObjectsEditorLongDateHours.getValue();
                savedData.oedLongMinutes = mObjectsEditorLongDateMinutes.getValue();
                break;
            case 3:
                savedData.oedLongTest = 3;
                savedData.oedLongMonth = mObjectsEditorLongDateMonths.getValue();
                savedData.oedLongDay = mObjectsEditorLongDateDays.getValue();
                savedData.oedLongHour = mObjectsEditorLongDateHours.getValue();
                savedData.oedLongMinutes = mObjectsEditorLongDateMinutes.getValue();
                break;
            default:
                break;
        }

        savedData.oedEditing = mEditing;
        // The object ID is saved only while editing, so mActiveObject must be set in that mode.
        if (savedData.oedEditing) {
            savedData.oedEditingObjectID = mActiveObject.ObjectID;
        }

        mController.saveObjectEditorData(savedData);
    }

    /**
     * Builds a new object from the editor. It returns true after saving. If checkObjectName gives
     * 1 (no name) or 2 (name not unique), it returns false after showing an error dialog, and
     * nothing is created.
     */
    public boolean createNewObject() {
        // check if name is allowed
        int temp_error;
        String temp_name = mObjectsEditorName.getText().toString();
        temp_error = checkObjectName(temp_name);

        if (temp_error == 0) {
            RPObject temp_object = mController.createObject(temp_name);

            temp_object.ObjectUserLevel = RPObject.ProjectUserLevel.INSTALLER;

            String temp_buildingname = mObjectsEditorBuildingName.getText().toString();
            // An empty building name falls back to the project name.
            if (temp_buildingname.isEmpty()) {
                temp_object.ObjectName = temp_name;
            } else {
                temp_object.ObjectName = temp_buildingname;
            }
            temp_object.ObjectPostal = mObjectsEditorPostal.getText().toString();
            temp_object.ObjectCity = mObjectsEditorCity.getText().toString();
            temp_object.ObjectCountry = mObjectsEditorCountry.getText().toString();
            temp_object.ObjectRegion = mObjectsEditorRegion.getText().toString();
            temp_object.ObjectAddress = mObjectsEditorStreet.getText().toString();
            String temp_lat_string = mObjectsEditorLatitude.getText().toString();
            String temp_long_string = mObjectsEditorLongitude.getText().toString();
            // Empty coordinates stay 0. If the longitude fails to parse after the latitude
            // succeeded, the latitude is kept and the longitude stays 0.
            double temp_lat = 0;
            double temp_long = 0;
            try {
                if (temp_lat_string.length() > 0) {
                    temp_lat = Double.parseDouble(temp_lat_string);
                }
                if (temp_long_string.length() > 0) {
                    temp_long = Double.parseDouble(temp_long_string);
                }
            } catch (java.lang.NumberFormatException e) {
            }
            // setLocation takes the longitude first.
            temp_object.setLocation(temp_long, temp_lat);
            temp_object.ObjectSymbolString = mObjectsEditorSymbolString;
            temp_object.ObjectSymbolCloudName = "";

            EditText nameText;
            String name;
            for (int j = 0; j < mObjectsEditorPlansList.getChildCount(); j++) {
                View view = mObjectsEditorPlansList.getChildAt(j);

                nameText = view.findViewById(R.id.ObjectPlanName);
                name = nameText.getText().toString();
                if (name.isEmpty()) {
                    // Unnamed plans get the default name plus a zero-based row index, so the third
                    // row becomes "#2".
                    name = getString(R.string.Default_Plan_Name) + " #" + Integer.toString(j);
                }
                // Names go into the tagged plan objects in place, which is what the loop below
                // inserts.
                ObjectPlan taggedPlan = (ObjectPlan) view.getTag();
                taggedPlan.ObjectPlanName = name;
            }

            for (ObjectPlan plan : mObjectsEditorPlans) {
                // Each plan gets a fresh ID from the new object and is stored under that ID.
                plan.ObjectPlanID = temp_object.newPlanId();
                temp_object.ObjectPlans.put(plan.ObjectPlanID, plan);
            }

            //check for changes intervals and dates
            boolean local_short_interval_upd = false;
            boolean local_short_date_upd = false;
            switch (mObjectsEditorShortInterval.getSelectedItemPosition()) {
                case 0:
                    // Selection 0 is stored as interval 4 with all date fields zeroed.
                    temp_object.ObjectShortInterval = 4;
                    temp_object.ObjectShortIntervalReduced = true;
                    temp_object.ObjectShortDateDays = 0;
                    temp_object.ObjectShortDateHours = 0;
                    temp_object.ObjectShortDateMinutes = 0;
                    local_short_interval_upd = true;
                    break;
                case 1:
                    temp_object.ObjectShortInterval = 1;
                    temp_object.ObjectShortIntervalReduced = true;
                    temp_object.ObjectShortDateDays = 0;
                    temp_object.ObjectShortDateHours = mObjectsEditorShortDateHours.getValue();
                    temp_object.ObjectShortDateMinutes = mObjectsEditorShortDateMinutes.getValue();
                    local_short_interval_upd = true;
                    break;
                // Weekly writes only the date fields and raises the date flag. The interval fields
                // keep whatever the new object already holds.
                case 2:
                    temp_object.ObjectShortDateDays = mObjectsEditorShortDateDays.getValue();
                    temp_object.ObjectShortDateHours = mObjectsEditorShortDateHours.getValue();
                    temp_object.ObjectShortDateMinutes = mObjectsEditorShortDateMinutes.getValue();
                    local_short_date_upd = true;
                    break;
                case 3:
                    temp_object.ObjectShortInterval = 3;
                    temp_object.ObjectShortIntervalReduced = false;
                    // The monthly picker runs 1..31 but the object stores the day zero-based, so
                    // picking day 15 stores 14. The weekly branch above stores the picker value
                    // 0..6 unchanged.
                    temp_object.ObjectShortDateDays = mObjectsEditorShortDateDays.getValue() - 1;
                    temp_object.ObjectShortDateHours = mObjectsEditorShortDateHours.getValue();
                    temp_object.ObjectShortDateMinutes = mObjectsEditorShortDateMinutes.getValue();
                    local_short_interval_upd = true;
                    break;
                default:
                    break;
            }
            boolean local_long_interval_upd = false;
            boolean local_long_date_upd = false;
            switch (mObjectsEditorLongInterval.getSelectedItemPosition()) {
                case 0:
                    temp_object.ObjectLongIntervalReduced = false;
                    temp_object.ObjectLongInterval = 4;
                    temp_object.ObjectLongDateMonths = 0;
                    temp_object.ObjectLongDateDays = 0;
                    temp_object.ObjectLongDateHours = 0;
                    temp_object.ObjectLongDateMinutes = 0;
                    // Long selections 0 and 1 raise only the date flag, and 2 and 3 raise the
                    // interval flag. So for 0 and 1 the nodes keep their own long interval and
                    // only lose their date-set flag.
                    local_long_date_upd = true;
                    break;
                case 1:
                    temp_object.ObjectLongIntervalReduced = false;
                    temp_object.ObjectLongInterval = 1;
                    temp_object.ObjectLongDateMonths = mObjectsEditorLongDateMonths.getValue();
                    temp_object.ObjectLongDateDays = mObjectsEditorLongDateDays.getValue();
                    temp_object.ObjectLongDateHours = mObjectsEditorLongDateHours.getValue();
                    temp_object.ObjectLongDateMinutes = mObjectsEditorLongDateMinutes.getValue();
                    local_long_date_upd = true;
                    break;
                case 2:
                    temp_object.ObjectLongIntervalReduced = false;
                    temp_object.ObjectLongInterval = 2;
                    temp_object.ObjectLongDateMonths = mObjectsEditorLongDateMonths.getValue();
                    temp_object.ObjectLongDateDays = mObjectsEditorLongDateDays.getValue();
                    temp_object.ObjectLongDateHours = mObjectsEditorLongDateHours.getValue();
                    temp_object.ObjectLongDateMinutes = mObjectsEditorLongDateMinutes.getValue();
                    local_long_interval_upd = true;
                    break;
                case 3:
                    temp_object.ObjectLongIntervalReduced = false;
                    temp_object.ObjectLongInterval = 3;
                    temp_object.ObjectLongDateMonths = mObjectsEditorLongDateMonths.getValue();
                    temp_object.ObjectLongDateDays = mObjectsEditorLongDateDays.getValue();
                    temp_object.ObjectLongDateHours = mObjectsEditorLongDateHours.getValue();
                    temp_object.ObjectLongDateMinutes = mObjectsEditorLongDateMinutes.getValue();
                    local_long_interval_upd = true;
                    break;
                default:
                    break;
            }
            if (local_short_interval_upd) {
                for (Node node : mController.getObjectDevices(temp_object.ObjectID.intValue())) {
                    node.NodeShortInterval = temp_object.ObjectShortInterval;
                    // Interval 4 is the value that turns off the automatic short and self tests
                    // here. Any other value re-enables the short test and clears the set flags, so
                    // the node gets its schedule again.
                    if (mActiveObject.ObjectShortInterval == 4) {
                        node.NodeAutoSelfEnabled = false;
                        node.NodeAutoShortEnabled = false;
                    } else {
                        node.NodeAutoShortEnabled = true;
                        // The self test stays enabled only while both the short and long automatic
                        // tests are enabled, so it is recomputed from the other flag each time one
                        // of them changes.
                        node.NodeAutoSelfEnabled = node.NodeAutoLongEnabled;
                        node.NodeShortIntervalSet = false;
                        node.NodeShortDateSet = false;
                        // A node interval of 0 is never marked reduced, whatever the object says.
                        if (node.NodeShortInterval != 0) {
                            node.NodeShortIntervalReduced = temp_object.ObjectShortIntervalReduced;
                        } else {
                            node.NodeShortIntervalReduced = false;
                        }
                    }
                    // Every touched node is marked as not uploaded, and the project flag is
                    // cleared after the loop, so both levels are sent again.
                    node.NodeUploaded = false;

                }
                temp_object.ObjectProjectUploaded = false;
            } else if (local_short_date_upd) {
                for (Node node : mController.getObjectDevices(temp_object.ObjectID.intValue())) {
                    node.NodeShortDateSet = false;
                    node.NodeUploaded = false;
                }
                temp_object.ObjectProjectUploaded = false;
            }
            if (local_long_interval_upd) {
                for (Node node : mController.getObjectDevices(temp_object.ObjectID.intValue())) {
                    node.NodeLongInterval = temp_object.ObjectLongInterval;
                    if (mActiveObject.ObjectLongInterval == 4) {
                        node.NodeAutoSelfEnabled = false;
                        node.NodeAutoLongEnabled = false;
                    } else {
                        node.NodeAutoLongEnabled = true;
                        node.NodeAutoSelfEnabled = node.NodeAutoShortEnabled;
                        node.NodeLongIntervalSet = false;
                        node.NodeLongDateSet = false;
                        if (node.NodeLongInterval != 0) {
                            node.NodeLongIntervalReduced = temp_object.ObjectLongIntervalReduced;
                        } else {
                            node.NodeLongIntervalReduced = false;
                        }
                    }
                    node.NodeUploaded = false;
                }
                temp_object.ObjectProjectUploaded = false;
            } else if (local_long_date_upd) {
                for (Node node : mController.getObjectDevices(temp_object.ObjectID.intValue())) {
                    node.NodeLongDateSet = false;
                    node.NodeUploaded = false;
                }
                temp_object.ObjectProjectUploaded = false;
            }

            // The backup is taken only after all interval and node changes, then the data is saved
            // and the object list is refreshed.
            temp_object.makeBackup();
            mController.saveData(true);

            updateObjects();

            return true;
        }

        AlertDialog.Builder alert = new AlertDialog.Builder(
                getActivity());
        alert.setTitle(getString(R.string.objects_create_error_title));
        if (temp_error == 1) {
            alert.setMessage(getString(R.string.objects_create_error_no_name));
        } else if (temp_error == 2) {
            alert.setMessage(getString(R.string.objects_create_error_name_non_unique));
        }
        // The button only closes the dialog, and the editor keeps its input.
        alert.setPositiveButton(getString(R.string.objects_create_error_ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            }
        });
        alert.show();
        return false;
    }

}
