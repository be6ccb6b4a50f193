package lordetro.rpbluetoothcontrol;

import android.app.Fragment;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.regex.Pattern;

public class SettingsFragment extends Fragment implements CloudStatusListener,
        ImageListener, DisassociationListener, NodeListener, BackListener {
    private ActivityController mController;

    private Switch mCentralConfigTopSwitch;
    private Spinner mCentralConfigProjectSpinner;
    private LinkedHashMap<String,Integer> mCentralObjectList = new LinkedHashMap<>();
    private boolean mCentralObjectSelected = false;
    private int mCentralObjectId = 0;
    private boolean mAutomaticCentralToggle = false;
    private boolean mCentralCanChange = false;

    private Switch mCentralConfig1Switch;

    private Switch mCentralConfig2bSwitch;
    private Spinner mCentralConfig2aSpinner;

    private Spinner mCentralConfig3Spinner;

    private Switch mCentralConfig4aSwitch;
    private Switch mCentralConfig4bSwitch;
    private EditText mCentralConfig4bPassEdit;
    private ImageButton mCentralConfig4bPassShow;

    private Switch mCentralConfig5aSwitch;
    private Switch mCentralConfig5bSwitch;
    private EditText mCentralConfig5bPassEdit;
    private ImageButton mCentralConfig5bPassShow;

    private Switch mCentralConfig6aSwitch;
    private Switch mCentralConfig6bSwitch;
    private EditText mCentralConfig6bPassEdit;
    private ImageButton mCentralConfig6bPassShow;

    // Loads previous central mode configuration settings into the controls.
    public void initializeCentralConfig(CentralModeData previousData) {
        ArrayList<RPObject> objects;
        ArrayList<String> objectNames = new ArrayList<>();
        objects = mController.getAllObjects();
        // The map and selection state are rebuilt from scratch on every call.
        mCentralObjectList.clear();

        mCentralCanChange = false;
        mCentralObjectSelected = false;
        mCentralObjectId = 0;

        // A guest login counts as offline mode.
        boolean offlineMode = (mController.getLoginLevel() == MainActivity.LoginLevel.GUEST);
        boolean sameType =
                (offlineMode && !previousData.CMOnline) || (!offlineMode && previousData.CMOnline);
        boolean sameAccount =
                previousData.CMOwner.matches(mController.getUserId_2());
        boolean found = false;
        int position = 0;

        // The last matching object wins
        for (RPObject obj: objects) {
            // A saved selection is restored only when central mode was active and was saved in the
            // same online/offline mode as the current login.
            if (previousData.CMActive && sameType) {
                if (offlineMode) {
                    // Offline configurations are matched by object id, online ones by project
                    // cloud id.
                    if (obj.ObjectID.intValue() == previousData.CMObjectId) {
                        found = true;
                        // Later matches overwrite position, so the last matching object is
                        // selected.
                        position = objects.indexOf(obj);
                    }
                } else {
                    // Pattern.quote makes the stored cloud id match literally, and matches() needs
                    // the whole project id to equal it.
                    if (obj.ObjectProjectID.matches(Pattern.quote(previousData.CMProjectCloudId))) {
                        found = true;
                        position = objects.indexOf(obj);
                    }
                }
            }

            objectNames.add(obj.getFullName());
            // Objects with the same full name share one key, so the name maps to the last such
            // object's id while objectNames lists it twice.
            mCentralObjectList.put(obj.getFullName(), obj.ObjectID);
        }

        final NeoArrayAdapter adapter = new NeoArrayAdapter(getActivity(),
                R.layout.neo_spinner_item, objectNames);
        mCentralConfigProjectSpinner.setAdapter(adapter);
        mCentralConfigProjectSpinner.setSelection(-1);
        mCentralConfigProjectSpinner.setOnItemSelectedListener(
                new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position,
                                               long id) {
                        ((TextView)parent.getChildAt(0)).setTextColor(
                                getResources().getColor(R.color.alt_text_dark));
                        String sel = parent.getItemAtPosition(position).toString();
                        if (mCentralObjectList.containsKey(sel)) {
                            try {
                                // Unboxing a null id throws, which the catch turns into no
                                // selection.
                                mCentralObjectId = mCentralObjectList.get(sel);
                                mCentralObjectSelected = true;
                            }
                            catch (Exception e) {
                                e.printStackTrace();
                                mCentralObjectId = 0;
                                mCentralObjectSelected = false;
                            }
                        } else {
                            mCentralObjectId = 0;
                            mCentralObjectSelected = false;
                        }
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {
                        mCentralObjectId = 0;
                        mCentralObjectSelected = false;
                    }
                }
        );

        // An active saved configuration whose object is gone may still be edited only in the same
        // offline mode or, online, by the same account; otherwise defaults are loaded and the top
        // switch is locked.
        if (!found && previousData.CMActive) {
            if ((offlineMode && sameType) || (!offlineMode && sameAccount)) {
                mCentralCanChange = true;
                loadCentralConfigDefaults(false);
                activateCentralConfig(true);
            } else {
                mCentralCanChange = false;
                loadCentralConfigDefaults(true);
                mCentralConfigTopSwitch.setEnabled(false);
            }
        } else {
            // Editing is possible only when at least one object exists.
            mCentralCanChange = !mController.getAllObjects().isEmpty();
            mAutomaticCentralToggle = true;
            mCentralConfigTopSwitch.setChecked(previousData.CMActive);
            if (!objectNames.isEmpty()) {
                // With no match, position stays 0, so the first object is selected.
                mCentralObjectId = mCentralObjectList.get(objectNames.get(position));
            }
            mCentralConfigProjectSpinner.setSelection(position);
            mCentralConfig1Switch.setChecked(previousData.CMWarnSound);
            mCentralConfig2bSwitch.setChecked(previousData.CMSyncChanges);
            mCentralConfig4aSwitch.setChecked(previousData.CMShowBlock);
            mCentralConfig5aSwitch.setChecked(previousData.CMShowTestShort);
            mCentralConfig6aSwitch.setChecked(previousData.CMShowTestLong);
            mCentralConfig4bSwitch.setChecked(previousData.CMUsePassBlock);
            mCentralConfig5bSwitch.setChecked(previousData.CMUsePassTestShort);
            mCentralConfig6bSwitch.setChecked(previousData.CMUsePassTestLong);
            mCentralConfig4bPassEdit.setText(previousData.CMPassBlock);
            mCentralConfig5bPassEdit.setText(previousData.CMPassTestShort);
            mCentralConfig6bPassEdit.setText(previousData.CMPassTestLong);

            // Passwords are always shown masked with the visibility icon reset, whatever state the
            // fields had before.
            mCentralConfig4bPassEdit.setTransformationMethod(
                    PasswordTransformationMethod.getInstance());
            mCentralConfig4bPassShow.setImageResource(R.drawable.ic_visibility_24px);
            mCentralConfig5bPassEdit.setTransformationMethod(
                    PasswordTransformationMethod.getInstance());
            mCentralConfig5bPassShow.setImageResource(R.drawable.ic_visibility_24px);
            mCentralConfig6bPassEdit.setTransformationMethod(
                    PasswordTransformationMethod.getInstance());
            mCentralConfig6bPassShow.setImageResource(R.drawable.ic_visibility_24px);

            // Values 1, 6, 12 and 24 select entries 0 to 3; any other value falls back to entry 4.
            if (previousData.CMSyncInterval == 1) {
                mCentralConfig2aSpinner.setSelection(0);
            } else if (previousData.CMSyncInterval == 6) {
                mCentralConfig2aSpinner.setSelection(1);
            } else if (previousData.CMSyncInterval == 12) {
                mCentralConfig2aSpinner.setSelection(2);
            } else if (previousData.CMSyncInterval == 24) {
                mCentralConfig2aSpinner.setSelection(3);
            } else {
                mCentralConfig2aSpinner.setSelection(4);
            }
            // Values 2, 3 and 10 select entries 1 to 3; any other value selects entry 0.
            if (previousData.CMStatusInterval == 2) {
                mCentralConfig3Spinner.setSelection(1);
            } else if (previousData.CMStatusInterval == 3) {
                mCentralConfig3Spinner.setSelection(2);
            } else if (previousData.CMStatusInterval == 10) {
                mCentralConfig3Spinner.setSelection(3);
            } else {
                mCentralConfig3Spinner.setSelection(0);
            }

            // The detail controls are active only when the configuration is editable and was
            // active.
            activateCentralConfig(
                    mCentralCanChange && previousData.CMActive ? true : false);
            mCentralConfigTopSwitch.setEnabled(mCentralCanChange);
        }
    }
}
