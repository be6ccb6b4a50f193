package lordetro.rpbluetoothcontrol;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.Spinner;
import java.util.ArrayList;
import java.util.regex.Pattern;

/**
 * Fragment for viewing / editing the list of objects and their devices
 * 
 */
public class ObjectsFragment extends Fragment implements CloudStatusListener,
		LoadingListener, TestTimeListener, ImageListener, BackListener,
		DismissListener {

	private ActivityController mController;

	/**
	 * When true, checkObjectName skips the uniqueness test.
	 */
	private boolean mEditing;
	private RPObject mActiveObject;
	private EditText mObjectsEditorName;
	private EditText mObjectsEditorBuildingName;
	private EditText mObjectsEditorPostal;
	private EditText mObjectsEditorCity;
	private EditText mObjectsEditorCountry;
	private EditText mObjectsEditorRegion;
	private EditText mObjectsEditorStreet;
	private EditText mObjectsEditorLatitude;
	private EditText mObjectsEditorLongitude;
	private LinearLayout mObjectsEditorPlansList;
	/**
	 * The editor's working plan list. On save it replaces the object's plans with newly assigned
	 * IDs.
	 */
	private ArrayList<ObjectPlan> mObjectsEditorPlans = new ArrayList<ObjectPlan>();
	private Spinner mObjectsEditorShortInterval;
	private Spinner mObjectsEditorLongInterval;
	private NumberPicker mObjectsEditorShortDateDays;
	private NumberPicker mObjectsEditorShortDateHours;
	private NumberPicker mObjectsEditorShortDateMinutes;
	private NumberPicker mObjectsEditorLongDateMonths;
	private NumberPicker mObjectsEditorLongDateDays;
	private NumberPicker mObjectsEditorLongDateHours;
	private NumberPicker mObjectsEditorLongDateMinutes;
	private String mObjectsEditorSymbolString;

	/**
	 * Writes the editor fields into the active object, reconciles its plans, pushes interval
	 * changes to its devices and saves. Returns false and changes nothing when the name check
	 * fails; the error dialog is shown instead.
	 */
	public boolean editOldObject() {
		// check if data are correct
		String temp_name = mObjectsEditorName.getText().toString();
		int temp_error = checkObjectName(temp_name);
		if (temp_error == 0) {
			String buildingName = mObjectsEditorBuildingName.getText()
					.toString();
			// An empty building name falls back to the project name; the project name is always
			// the checked name.
			if (buildingName.isEmpty()) {
				mActiveObject.ObjectName = temp_name;
			} else {
				mActiveObject.ObjectName = buildingName;
			}
			mActiveObject.ObjectProjectName = temp_name;
			mActiveObject.ObjectPostal = mObjectsEditorPostal.getText()
					.toString();
			mActiveObject.ObjectCity = mObjectsEditorCity.getText().toString();
			mActiveObject.ObjectCountry = mObjectsEditorCountry.getText()
					.toString();
			mActiveObject.ObjectRegion = mObjectsEditorRegion.getText()
					.toString();
			mActiveObject.ObjectAddress = mObjectsEditorStreet.getText()
					.toString();
			double temp_lat = 0;
			double temp_long = 0;
			String temp_lat_string = mObjectsEditorLatitude.getText()
					.toString();
			String temp_long_string = mObjectsEditorLongitude.getText()
					.toString();
			// Empty fields stay 0. If latitude fails to parse, longitude is not parsed and stays 0
			// as well.
			try {
				if (temp_lat_string.length() > 0)
					temp_lat = Double.parseDouble(temp_lat_string);
				if (temp_long_string.length() > 0)
					temp_long = Double.parseDouble(temp_long_string);
			} catch (NumberFormatException nfe) {
				// keep the values parsed so far
			}
			// Longitude comes first in this call.
			mActiveObject.setLocation(temp_long, temp_lat);
			// save symbol if necessary
			if (!mActiveObject.ObjectSymbolString.matches(Pattern
					.quote(mObjectsEditorSymbolString))) {
				mActiveObject.ObjectSymbolString = mObjectsEditorSymbolString;
				mActiveObject.ObjectSymbolCloudName = "";
			}
			// take the plan names from the editor, use a default name if empty
			for (int i = 0; i < mObjectsEditorPlansList.getChildCount(); i++) {
				View view = mObjectsEditorPlansList.getChildAt(i);
				EditText nameText = (EditText) view
						.findViewById(R.id.ObjectPlanName);
				String name = nameText.getText().toString();
				// Empty names get the default name plus the zero-based row index, so an empty
				// third row becomes " #2" after the default text.
				if (name.isEmpty()) {
					name = getString(R.string.Default_Plan_Name) + " #"
							+ Integer.toString(i);
				}
				// The name is written into the plan held in the row's tag.
				ObjectPlan taggedPlan = (ObjectPlan) view.getTag();
				taggedPlan.ObjectPlanName = name;
			}
			// compare the current plans to the old plans
			// old plans with a cloud id that is no longer in the editor get
			// deleted
			ArrayList<ObjectPlan> delete_plans = new ArrayList<ObjectPlan>();
			// Only plans with a cloud ID are deleted through the controller; local-only old plans
			// are dropped by the clear below.
			for (ObjectPlan old_plan : mActiveObject.ObjectPlans.values()) {
				if (!old_plan.ObjectPlanCloudID.isEmpty()) {
					boolean plan_deleted = true;
					for (ObjectPlan plan : mObjectsEditorPlans) {
						if (!plan.ObjectPlanCloudID.isEmpty()) {
							if (old_plan.ObjectPlanCloudID.matches(Pattern
									.quote(plan.ObjectPlanCloudID))) {
								plan_deleted = false;
								break;
							}
						}
					}
					if (plan_deleted) {
						delete_plans.add(old_plan);
					}
				}
			}
			// now delete the plans if they are not part of new plans
			for (ObjectPlan deletePlan : delete_plans) {
				mController.deleteObjectPlan(mActiveObject.ObjectID, deletePlan);
			}
			// set new plan parameters for editing
			// first parse plans if they are new or existant
			ArrayList<ObjectPlan> temp_old_plans = new ArrayList<ObjectPlan>(
					mActiveObject.ObjectPlans.values());
			// The snapshot above keeps the old plans for matching after the map is emptied.
			mActiveObject.ObjectPlans.clear();
			int planIdHelper = 1;
			// Plan IDs are assigned in editor order. planIdHelper carries over between plans and
			// restarts one above the ID just given, so a plan that reuses an old ID can move the
			// counter back down.
			for (ObjectPlan plan : mObjectsEditorPlans) {
				boolean uniqueIdFound = false;
				// Defaults for a plan with no match; the branches below override them when an old
				// plan is reused.
				plan.ObjectPlanNew = true;
				plan.ObjectPlanUploaded = false;
				while (!uniqueIdFound) {
					// loop through plans to find recycle plan
					uniqueIdFound = true;
					// Each old plan is tried in turn against cloud ID, then name, then graphic
					// string, so an earlier old plan matching by name wins over a later one
					// matching by cloud ID.
					for (ObjectPlan old_plan : temp_old_plans) {
						if (!plan.ObjectPlanCloudID.isEmpty()
								&& plan.ObjectPlanCloudID.matches(Pattern
										.quote(old_plan.ObjectPlanCloudID))) {
							// plan with the same cloud id found
							planIdHelper = old_plan.ObjectPlanID;
							plan.ObjectPlanNew = false;
							plan.ObjectPlanUploaded = true;
							if (!plan.ObjectPlanName.matches(Pattern
									.quote(old_plan.ObjectPlanName))) {
								// name has changed, upload again
								plan.ObjectPlanUploaded = false;
							} else if (!plan.ObjectPlanGraphicString
									.matches(Pattern
											.quote(old_plan.ObjectPlanGraphicString))) {
								// graphic string has changed, upload again
								plan.ObjectPlanCloudName = "";
								plan.ObjectPlanCloudUrl = "";
								plan.ObjectPlanUploaded = false;
							} else {
								// copy old device locations
								plan.ObjectDeviceLocations = old_plan.ObjectDeviceLocations;
							}
							break;
						} else if (plan.ObjectPlanName.matches(Pattern
								.quote(old_plan.ObjectPlanName))) {
							// plan found with same name, reuse
							planIdHelper = old_plan.ObjectPlanID;
							plan.ObjectPlanNew = false;
							if (plan.ObjectPlanGraphicString.matches(Pattern
									.quote(old_plan.ObjectPlanGraphicString))) {
								// copy old device locations
								plan.ObjectDeviceLocations = old_plan.ObjectDeviceLocations;
							}
							break;
						} else if (plan.ObjectPlanGraphicString
								.matches(Pattern
										.quote(old_plan.ObjectPlanGraphicString))) {
							// graphic string found, reuse local plan
							planIdHelper = old_plan.ObjectPlanID;
							plan.ObjectPlanNew = false;
							plan.ObjectDeviceLocations = old_plan.ObjectDeviceLocations;
							plan.ObjectPlanUploaded = true;
							break;
						}
						// An unmatched old plan holding the candidate ID bumps it and restarts the
						// whole scan, so a plan with no match gets an ID no old plan holds.
						// Example: old IDs 1 and 2 with no match give the new plan ID 3.
						if (old_plan.ObjectPlanID == planIdHelper) {
							// planId already used, look for the next id
							uniqueIdFound = false;
							planIdHelper++;
							break;
						}
					}
				}

				// add plan to object
				plan.ObjectPlanID = planIdHelper;
				mActiveObject.ObjectPlans.put(plan.ObjectPlanID, plan);
				planIdHelper++;
			}
			// save settings
			boolean setShortInterval = false;
			boolean setShortDate = false;
			// short date
			switch (mObjectsEditorShortInterval.getSelectedItemPosition()) {
			case 0:
				// off
				if (mActiveObject.ObjectShortInterval != 4) {
					mActiveObject.ObjectShortInterval = 4;
					mActiveObject.ObjectShortIntervalReduced = true;
					setShortInterval = true;
				}
				break;
			// Position 1 always stores zero days and compares only hours and minutes.
			case 1:
				if (mActiveObject.ObjectShortInterval != 1) {
					mActiveObject.ObjectShortInterval = 1;
					mActiveObject.ObjectShortIntervalReduced = true;
					mActiveObject.ObjectShortDateDays = 0;
					mActiveObject.ObjectShortDateHours = mObjectsEditorShortDateHours
							.getValue();
					mActiveObject.ObjectShortDateMinutes = mObjectsEditorShortDateMinutes
							.getValue();
					setShortInterval = true;
				} else if (mActiveObject.ObjectShortDateHours != mObjectsEditorShortDateHours
						.getValue()
						|| mActiveObject.ObjectShortDateMinutes != mObjectsEditorShortDateMinutes
								.getValue()) {
					mActiveObject.ObjectShortDateDays = 0;
					mActiveObject.ObjectShortDateHours = mObjectsEditorShortDateHours
							.getValue();
					mActiveObject.ObjectShortDateMinutes = mObjectsEditorShortDateMinutes
							.getValue();
					setShortDate = true;
				}
				break;
			case 2:
				if (mActiveObject.ObjectShortInterval != 2) {
					// Switching to position 2 counts as reduced only when coming from interval 3.
					mActiveObject.ObjectShortIntervalReduced = (mActiveObject.ObjectShortInterval == 3);
					mActiveObject.ObjectShortInterval = 2;
					mActiveObject.ObjectShortDateDays = mObjectsEditorShortDateDays
							.getValue();
					mActiveObject.ObjectShortDateHours = mObjectsEditorShortDateHours
							.getValue();
					mActiveObject.ObjectShortDateMinutes = mObjectsEditorShortDateMinutes
							.getValue();
					setShortInterval = true;
				} else if (mActiveObject.ObjectShortDateDays != mObjectsEditorShortDateDays
						.getValue()
						|| mActiveObject.ObjectShortDateHours != mObjectsEditorShortDateHours
								.getValue()
						|| mActiveObject.ObjectShortDateMinutes != mObjectsEditorShortDateMinutes
								.getValue()) {
					mActiveObject.ObjectShortDateDays = mObjectsEditorShortDateDays
							.getValue();
					mActiveObject.ObjectShortDateHours = mObjectsEditorShortDateHours
							.getValue();
					mActiveObject.ObjectShortDateMinutes = mObjectsEditorShortDateMinutes
							.getValue();
					setShortDate = true;
				}
				break;
			// Position 3 stores the days picker minus one, and the comparison below subtracts one
			// too, so an unchanged picker is not seen as a change. Example: picker 5 stores 4.
			case 3:
				if (mActiveObject.ObjectShortInterval != 3) {
					mActiveObject.ObjectShortInterval = 3;
					mActiveObject.ObjectShortIntervalReduced = false;
					mActiveObject.ObjectShortDateDays = mObjectsEditorShortDateDays
							.getValue() - 1;
					mActiveObject.ObjectShortDateHours = mObjectsEditorShortDateHours
							.getValue();
					mActiveObject.ObjectShortDateMinutes = mObjectsEditorShortDateMinutes
							.getValue();
					setShortInterval = true;
				} else if (mActiveObject.ObjectShortDateDays != mObjectsEditorShortDateDays
						.getValue() - 1
						|| mActiveObject.ObjectShortDateHours != mObjectsEditorShortDateHours
								.getValue()
						|| mActiveObject.ObjectShortDateMinutes != mObjectsEditorShortDateMinutes
								.getValue()) {
					mActiveObject.ObjectShortDateDays = mObjectsEditorShortDateDays
							.getValue() - 1;
					mActiveObject.ObjectShortDateHours = mObjectsEditorShortDateHours
							.getValue();
					mActiveObject.ObjectShortDateMinutes = mObjectsEditorShortDateMinutes
							.getValue();
					setShortDate = true;
				}
				break;
			default:
				break;
			}
			// set long date
			boolean setLongInterval = false;
			boolean setLongDate = false;
			switch (mObjectsEditorLongInterval.getSelectedItemPosition()) {
			case 0:
				// off
				if (mActiveObject.ObjectLongInterval != 4) {
					mActiveObject.ObjectLongInterval = 4;
					mActiveObject.ObjectLongIntervalReduced = true;
					setLongInterval = true;
				}
				break;
			// Unlike the short interval, position 1 keeps months and days.
			case 1:
				if (mActiveObject.ObjectLongInterval != 1) {
					mActiveObject.ObjectLongInterval = 1;
					mActiveObject.ObjectLongIntervalReduced = true;
					mActiveObject.ObjectLongDateMonths = mObjectsEditorLongDateMonths
							.getValue();
					mActiveObject.ObjectLongDateDays = mObjectsEditorLongDateDays
							.getValue();
					mActiveObject.ObjectLongDateHours = mObjectsEditorLongDateHours
							.getValue();
					mActiveObject.ObjectLongDateMinutes = mObjectsEditorLongDateMinutes
							.getValue();
					setLongInterval = true;
				} else if (mActiveObject.ObjectLongDateHours != mObjectsEditorLongDateHours
						.getValue()
						|| mActiveObject.ObjectLongDateMinutes != mObjectsEditorLongDateMinutes
								.getValue()
						|| mActiveObject.ObjectLongDateMonths != mObjectsEditorLongDateMonths
								.getValue()
						|| mActiveObject.ObjectLongDateDays != mObjectsEditorLongDateDays
								.getValue()) {
					mActiveObject.ObjectLongDateMonths = mObjectsEditorLongDateMonths
							.getValue();
					mActiveObject.ObjectLongDateDays = mObjectsEditorLongDateDays
							.getValue();
					mActiveObject.ObjectLongDateHours = mObjectsEditorLongDateHours
							.getValue();
					mActiveObject.ObjectLongDateMinutes = mObjectsEditorLongDateMinutes
							.getValue();
					setLongDate = true;
				}
				break;
			case 2:
				if (mActiveObject.ObjectLongInterval != 2) {
					mActiveObject.ObjectLongIntervalReduced = (mActiveObject.ObjectLongInterval == 3);
					mActiveObject.ObjectLongInterval = 2;
					mActiveObject.ObjectLongDateMonths = mObjectsEditorLongDateMonths
							.getValue();
					mActiveObject.ObjectLongDateDays = mObjectsEditorLongDateDays
							.getValue();
					mActiveObject.ObjectLongDateHours = mObjectsEditorLongDateHours
							.getValue();
					mActiveObject.ObjectLongDateMinutes = mObjectsEditorLongDateMinutes
							.getValue();
					setLongInterval = true;
				} else if (mActiveObject.ObjectLongDateDays != mObjectsEditorLongDateDays
						.getValue()
						|| mActiveObject.ObjectLongDateMonths != mObjectsEditorLongDateMonths
								.getValue()
						|| mActiveObject.ObjectLongDateHours != mObjectsEditorLongDateHours
								.getValue()
						|| mActiveObject.ObjectLongDateMinutes != mObjectsEditorLongDateMinutes
								.getValue()) {
					mActiveObject.ObjectLongDateMonths = mObjectsEditorLongDateMonths
							.getValue();
					mActiveObject.ObjectLongDateDays = mObjectsEditorLongDateDays
							.getValue();
					mActiveObject.ObjectLongDateHours = mObjectsEditorLongDateHours
							.getValue();
					mActiveObject.ObjectLongDateMinutes = mObjectsEditorLongDateMinutes
							.getValue();
					setLongDate = true;
				}
				break;
			// No minus-one offset here, unlike the short interval at position 3.
			case 3:
				if (mActiveObject.ObjectLongInterval != 3) {
					mActiveObject.ObjectLongInterval = 3;
					mActiveObject.ObjectLongIntervalReduced = false;
					mActiveObject.ObjectLongDateMonths = mObjectsEditorLongDateMonths
							.getValue();
					mActiveObject.ObjectLongDateDays = mObjectsEditorLongDateDays
							.getValue();
					mActiveObject.ObjectLongDateHours = mObjectsEditorLongDateHours
							.getValue();
					mActiveObject.ObjectLongDateMinutes = mObjectsEditorLongDateMinutes
							.getValue();
					setLongInterval = true;
				} else if (mActiveObject.ObjectLongDateDays != mObjectsEditorLongDateDays
						.getValue()
						|| mActiveObject.ObjectLongDateMonths != mObjectsEditorLongDateMonths
								.getValue()
						|| mActiveObject.ObjectLongDateHours != mObjectsEditorLongDateHours
								.getValue()
						|| mActiveObject.ObjectLongDateMinutes != mObjectsEditorLongDateMinutes
								.getValue()) {
					mActiveObject.ObjectLongDateMonths = mObjectsEditorLongDateMonths
							.getValue();
					mActiveObject.ObjectLongDateDays = mObjectsEditorLongDateDays
							.getValue();
					mActiveObject.ObjectLongDateHours = mObjectsEditorLongDateHours
							.getValue();
					mActiveObject.ObjectLongDateMinutes = mObjectsEditorLongDateMinutes
							.getValue();
					setLongDate = true;
				}
				break;
			default:
				break;
			}
			// for all devices
			if (setShortInterval) {
				for (Node node : mController
						.getObjectDevices(mActiveObject.ObjectID)) {
					// set short interval for all devices
					node.NodeShortInterval = mActiveObject.ObjectShortInterval;
					if (mActiveObject.ObjectShortInterval == 4) {
						// off
						node.NodeAutoSelfEnabled = false;
						node.NodeAutoShortEnabled = false;
					} else {
						node.NodeAutoShortEnabled = true;
						// Self test stays on only if the long automatic test is already on.
						node.NodeAutoSelfEnabled = node.NodeAutoLongEnabled;
						// Clearing the set flags marks the new interval and date as still to be
						// sent to the device.
						node.NodeShortIntervalSet = false;
						node.NodeShortDateSet = false;
						if (node.NodeShortInterval != 0) {
							node.NodeShortIntervalReduced = mActiveObject.ObjectShortIntervalReduced;
						} else {
							node.NodeShortIntervalReduced = false;
						}
					}
					node.NodeUploaded = false;
				}
				// set project not uploaded
				mActiveObject.ObjectProjectUploaded = false;
			} else if (setShortDate) {
				// set device short date not updated
				for (Node node : mController
						.getObjectDevices(mActiveObject.ObjectID)) {
					node.NodeShortDateSet = false;
					node.NodeUploaded = false;
				}
				// set project not uploaded
				mActiveObject.ObjectProjectUploaded = false;
			}
			if (setLongInterval) {
				for (Node node : mController
						.getObjectDevices(mActiveObject.ObjectID)) {
					// set long interval for all devices
					node.NodeLongInterval = mActiveObject.ObjectLongInterval;
					if (mActiveObject.ObjectLongInterval == 4) {
						// off
						node.NodeAutoSelfEnabled = false;
						node.NodeAutoLongEnabled = false;
					} else {
						node.NodeAutoLongEnabled = true;
						node.NodeAutoSelfEnabled = node.NodeAutoShortEnabled;
						node.NodeLongIntervalSet = false;
						node.NodeLongDateSet = false;
						if (node.NodeLongInterval != 0) {
							node.NodeLongIntervalReduced = mActiveObject.ObjectLongIntervalReduced;
						} else {
							node.NodeLongIntervalReduced = false;
						}
					}
					node.NodeUploaded = false;
				}
				// set project not uploaded
				mActiveObject.ObjectProjectUploaded = false;
			} else if (setLongDate) {
				// set device long date not updated
				for (Node node : mController
						.getObjectDevices(mActiveObject.ObjectID)) {
					node.NodeLongDateSet = false;
					node.NodeUploaded = false;
				}
				// set project not uploaded
				mActiveObject.ObjectProjectUploaded = false;
			}
			// set object changed
			mActiveObject.ObjectProjectUploaded = false;
			mActiveObject.ObjectBuildingUploaded = false;
			mActiveObject.ObjectModified = mController.getTimestamp();
			// make change in database
			mController.saveData(true);
			// refresh the objects
			updateObjects();
			return true;
		} else {
			AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());

			alert.setTitle(getString(R.string.objects_create_error_title));
			if (temp_error == 1)
				alert.setMessage(getString(R.string.objects_create_error_no_name));
			else if (temp_error == 2)
				alert.setMessage(getString(R.string.objects_create_error_name_non_unique));
			// The button only closes the dialog; the editor keeps its input.
			alert.setPositiveButton(
					getString(R.string.objects_create_error_ok),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog,
								int whichButton) {
						} });

			alert.show();
			return false;
		}
	}

	/**
	 * check if object name is valid and unique
	 * 
	 * @param name
	 * @return 0=correct, 1=empty, 2=not unique
	 */
	public int checkObjectName(String name) {
		if (name.length() == 0) {
			// empty string
			return 1;
		}
		// The uniqueness test is skipped when editing, so an edited object may take a name another
		// object already uses.
		if (mEditing) {
			// editing old project, no need to check uniqueness
			return 0;
		}
		// check if name is not unique
		if (!mController.isObjectNameAvailable(name)) {
			// name not unique
			return 2;
		}
		return 0;
	}
}
