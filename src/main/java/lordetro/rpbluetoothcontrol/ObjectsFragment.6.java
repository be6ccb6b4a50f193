package lordetro.rpbluetoothcontrol;

import android.app.Fragment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.Spinner;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ObjectsFragment extends Fragment implements CloudStatusListener, LoadingListener, TestTimeListener, ImageListener, BackListener, DismissListener {

    private int mMenuActive;
    private LinearLayout mMainLayout;
    private LinearLayout mEditorLayout;

    private LinearLayout mBottomMenu;

    private EditText mObjectsEditorName;
    private EditText mObjectsEditorBuildingName;
    private EditText mObjectsEditorCountry;
    private EditText mObjectsEditorLatitude;
    private EditText mObjectsEditorLongitude;
    private EditText mObjectsEditorStreet;
    private EditText mObjectsEditorPostal;
    private EditText mObjectsEditorCity;
    private EditText mObjectsEditorRegion;
    private ImageView mObjectsEditorSymbol;

    private NumberPicker mObjectsEditorShortDateDays;
    private NumberPicker mObjectsEditorShortDateHours;
    private NumberPicker mObjectsEditorShortDateMinutes;
    private NumberPicker mObjectsEditorLongDateMonths;
    private NumberPicker mObjectsEditorLongDateDays;
    private NumberPicker mObjectsEditorLongDateHours;
    private NumberPicker mObjectsEditorLongDateMinutes;
    private Spinner mObjectsEditorShortInterval;
    private Spinner mObjectsEditorLongInterval;
    private NumberPicker mObjectsEditorShortOClock;
    private NumberPicker mObjectsEditorLongOClock;

    private boolean mEditing;
    private RPObject mActiveObject;
    private LinearLayout mObjectsEditorPlansList;
    private ArrayList<ObjectPlan> mObjectsEditorPlans = new ArrayList<>();
    private String mObjectsEditorSymbolString;

    /**
     * One-shot short day values restored by the interval listener. Weekly values are 0..6 and
     * monthly values are 1..31, and each flag is cleared when used.
     */
    private boolean mSavedEditDataShortDaysWeekly = false;
    private boolean mSavedEditDataShortDaysMonthly = false;
    private int mSavedEditDataShortDays = 0;

    /**
     * Set elsewhere, this enables the one-time long day picker step in prepareEditor.
     */
    private boolean mFirstOpen = false;

    /**
     * Resets and fills the editor for the active object when editing is true, or with blank fields
     * and default intervals otherwise. It then hides the search window, bottom menu and main
     * layout, shows the editor and sets mMenuActive to 2. When editing, mActiveObject must be set
     * before this is called.
     */
    public void prepareEditor(boolean editing) {
        mEditing = editing;

        loadSearchWindow(false);
        loadEditorWindow(true);

        // Plans and their views from an earlier open are dropped before preparePlan repopulates
        // them when editing.
        mObjectsEditorPlans.clear();
        mObjectsEditorPlansList.removeAllViews();

        String[] myResArray = this.getResources().getStringArray(R.array.short_test_presets);
        List<String> shortOptions = Arrays.asList(myResArray);

        NeoArrayAdapter shortAdapter = new NeoArrayAdapter(getActivity(), R.layout.neo_spinner_item, shortOptions);
        mObjectsEditorShortInterval.setAdapter(shortAdapter);

        // The listener is replaced on every call. Positions: 0 hides all short pickers, 1 shows
        // only time, 2 is weekly with day labels 0..6, and 3 is monthly with days 1..31.
        mObjectsEditorShortInterval.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                if (i == 0) {
                    ObjectsFragment.this.mObjectsEditorShortDateDays.setVisibility(View.INVISIBLE);
                    ObjectsFragment.this.mObjectsEditorShortDateHours.setVisibility(View.INVISIBLE);
                    ObjectsFragment.this.mObjectsEditorShortDateMinutes.setVisibility(View.INVISIBLE);
                    ObjectsFragment.this.mObjectsEditorShortOClock.setVisibility(View.INVISIBLE);
                } else if (i == 1) {
                    ObjectsFragment.this.mObjectsEditorShortDateDays.setVisibility(View.INVISIBLE);
                    ObjectsFragment.this.mObjectsEditorShortDateHours.setVisibility(View.VISIBLE);
                    ObjectsFragment.this.mObjectsEditorShortDateMinutes.setVisibility(View.VISIBLE);
                    ObjectsFragment.this.mObjectsEditorShortOClock.setVisibility(View.VISIBLE);
                } else if (i == 2) {
                    ObjectsFragment.this.mObjectsEditorShortDateDays.setVisibility(View.VISIBLE);
                    ObjectsFragment.this.mObjectsEditorShortDateHours.setVisibility(View.VISIBLE);
                    ObjectsFragment.this.mObjectsEditorShortDateMinutes.setVisibility(View.VISIBLE);
                    ObjectsFragment.this.mObjectsEditorShortOClock.setVisibility(View.VISIBLE);

                    // Displayed values are cleared before the range changes, because the old label
                    // array may not match the new range. Without this, switching from monthly back
                    // to weekly would pair the 1..31 range with the seven week labels.
                    ObjectsFragment.this.mObjectsEditorShortDateDays.setDisplayedValues(null);
                    ObjectsFragment.this.mObjectsEditorShortDateDays.setMinValue(0);
                    ObjectsFragment.this.mObjectsEditorShortDateDays.setMaxValue(6);
                    ObjectsFragment.this.mObjectsEditorShortDateDays.setDisplayedValues(getActivity().getResources().getStringArray(R.array.dates_week));

                    // A saved weekly value (0..6) is restored once and then its flag is cleared.
                    // Later reselections fall back to the active object or to the first weekday.
                    if (ObjectsFragment.this.mSavedEditDataShortDaysWeekly && ObjectsFragment.this.mSavedEditDataShortDays < 7 && ObjectsFragment.this.mSavedEditDataShortDays >= 0) {
                        ObjectsFragment.this.mObjectsEditorShortDateDays.setValue(ObjectsFragment.this.mSavedEditDataShortDays);
                        ObjectsFragment.this.mSavedEditDataShortDaysWeekly = false;
                    } else if (mEditing && ObjectsFragment.this.mActiveObject.ObjectShortDateDays <= 6 && ObjectsFragment.this.mActiveObject.ObjectShortDateDays >= 0) {
                        ObjectsFragment.this.mObjectsEditorShortDateDays.setValue(ObjectsFragment.this.mActiveObject.ObjectShortDateDays);
                    } else {
                        ObjectsFragment.this.mObjectsEditorShortDateDays.setValue(0);
                    }

                    // The listener can run after prepareEditor has returned, so the text color is
                    // applied again here after the range and labels change.
                    setNumberPickerTextColor(ObjectsFragment.this.mObjectsEditorShortDateDays, getResources().getColor(R.color.RP_neoCI_blue_dark));
                } else if (i == 3) {
                    ObjectsFragment.this.mObjectsEditorShortDateDays.setVisibility(View.VISIBLE);
                    ObjectsFragment.this.mObjectsEditorShortDateHours.setVisibility(View.VISIBLE);
                    ObjectsFragment.this.mObjectsEditorShortDateMinutes.setVisibility(View.VISIBLE);
                    ObjectsFragment.this.mObjectsEditorShortOClock.setVisibility(View.VISIBLE);

                    // The week labels left from weekly mode are dropped before widening to 1..31.
                    // This lets the "%d." formatter show plain day numbers instead of indexing a
                    // seven-entry array.
                    ObjectsFragment.this.mObjectsEditorShortDateDays.setDisplayedValues(null);
                    ObjectsFragment.this.mObjectsEditorShortDateDays.setMinValue(1);
                    ObjectsFragment.this.mObjectsEditorShortDateDays.setMaxValue(31);

                    // A saved monthly value is already a picker value (1..31), so it is not
                    // shifted. It is restored once, like the weekly one.
                    if (ObjectsFragment.this.mSavedEditDataShortDaysMonthly && ObjectsFragment.this.mSavedEditDataShortDays < 32 && ObjectsFragment.this.mSavedEditDataShortDays > 0) {
                        ObjectsFragment.this.mObjectsEditorShortDateDays.setValue(ObjectsFragment.this.mSavedEditDataShortDays);
                        ObjectsFragment.this.mSavedEditDataShortDaysMonthly = false;
                    } else if (mEditing && ObjectsFragment.this.mActiveObject.ObjectShortDateDays <= 30 && ObjectsFragment.this.mActiveObject.ObjectShortDateDays >= 0) {
                        // The stored monthly day is zero-based (0..30) but the picker shows 1..31,
                        // so it is shifted by one. For example, a stored 0 shows as "1." and a
                        // stored 30 shows as "31.".
                        ObjectsFragment.this.mObjectsEditorShortDateDays.setValue(ObjectsFragment.this.mActiveObject.ObjectShortDateDays + 1);
                    } else {
                        ObjectsFragment.this.mObjectsEditorShortDateDays.setValue(1);
                    }

                    setNumberPickerTextColor(ObjectsFragment.this.mObjectsEditorShortDateDays, getResources().getColor(R.color.RP_neoCI_blue_dark));
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        // Day numbers get a trailing period, so 5 shows as "5.". When displayed values are set, as
        // in weekly mode, NumberPicker shows those instead of the formatter.
        mObjectsEditorShortDateDays.setFormatter(
                new NumberPicker.Formatter() {
                    @Override
                    public String format(int i) {
                        return String.format("%d.", i);
                    }
                }
        );

        String[] myResArray2 = this.getResources().getStringArray(R.array.long_test_presets);
        List<String> longOptions = Arrays.asList(myResArray2);

        NeoArrayAdapter longAdapter = new NeoArrayAdapter(getActivity(), R.layout.neo_spinner_item, longOptions);
        mObjectsEditorLongInterval.setAdapter(longAdapter);

        mObjectsEditorLongInterval.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                if (i == 0) {
                    ObjectsFragment.this.mObjectsEditorLongDateMonths.setVisibility(View.INVISIBLE);
                    ObjectsFragment.this.mObjectsEditorLongDateDays.setVisibility(View.INVISIBLE);
                    ObjectsFragment.this.mObjectsEditorLongDateHours.setVisibility(View.INVISIBLE);
                    ObjectsFragment.this.mObjectsEditorLongDateMinutes.setVisibility(View.INVISIBLE);
                    ObjectsFragment.this.mObjectsEditorLongOClock.setVisibility(View.INVISIBLE);
                } else {
                    ObjectsFragment.this.mObjectsEditorLongDateMonths.setVisibility(View.VISIBLE);
                    ObjectsFragment.this.mObjectsEditorLongDateDays.setVisibility(View.VISIBLE);
                    ObjectsFragment.this.mObjectsEditorLongDateHours.setVisibility(View.VISIBLE);
                    ObjectsFragment.this.mObjectsEditorLongDateMinutes.setVisibility(View.VISIBLE);
                    ObjectsFragment.this.mObjectsEditorLongOClock.setVisibility(View.VISIBLE);

                    ObjectsFragment.this.mObjectsEditorLongDateDays.setValue(ObjectsFragment.this.mObjectsEditorLongDateDays.getValue());
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        mObjectsEditorShortDateHours.setMinValue(0);
        mObjectsEditorShortDateHours.setMaxValue(23);
        mObjectsEditorShortDateHours.setFormatter(
                new NumberPicker.Formatter() {
                    @Override
                    public String format(int i) {
                        // Pads to two digits, so 7 shows as "07".
                        return String.format("%02d", i);
                    }
                }
        );

        mObjectsEditorShortDateMinutes.setMinValue(0);
        mObjectsEditorShortDateMinutes.setMaxValue(59);
        mObjectsEditorShortDateMinutes.setFormatter(
                new NumberPicker.Formatter() {
                    @Override
                    public String format(int i) {
                        return String.format("%02d", i);
                    }
                }
        );

        mObjectsEditorLongDateDays.setFormatter(
                new NumberPicker.Formatter() {
                    @Override
                    public String format(int i) {
                        return String.format("%d.", i);
                    }
                }
        );

        mObjectsEditorLongDateDays.setMinValue(1);
        mObjectsEditorLongDateDays.setMaxValue(31);

        if (mFirstOpen) {
            try {
                // Step the picker once through its hidden method so the formatter is applied to the shown value
                Method method = mObjectsEditorLongDateDays.getClass().getDeclaredMethod("changeValueByOne", boolean.class);
                method.setAccessible(true);
                method.invoke(mObjectsEditorLongDateDays, true);

                if (mEditing) {
                    mObjectsEditorLongDateDays.setValue(mActiveObject.ObjectLongDateDays);
                } else {
                    mObjectsEditorLongDateDays.setValue(1);
                }
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }

            mFirstOpen = false;
        }

        mObjectsEditorLongDateHours.setMinValue(0);
        mObjectsEditorLongDateHours.setMaxValue(23);
        mObjectsEditorLongDateHours.setFormatter(
                new NumberPicker.Formatter() {
                    @Override
                    public String format(int i) {
                        return String.format("%02d", i);
                    }
                }
        );

        mObjectsEditorLongDateMinutes.setMinValue(0);
        mObjectsEditorLongDateMinutes.setMaxValue(59);
        mObjectsEditorLongDateMinutes.setFormatter(
                new NumberPicker.Formatter() {
                    @Override
                    public String format(int i) {
                        return String.format("%02d", i);
                    }
                }
        );

        mObjectsEditorLongDateMonths.setMinValue(0);
        mObjectsEditorLongDateMonths.setMaxValue(11);
        // The 0..11 range is set before the twelve month names, so each month value indexes one
        // label.
        mObjectsEditorLongDateMonths.setDisplayedValues(getActivity().getResources().getStringArray(R.array.dates_month));

        if (mEditing) {
            mObjectsEditorName.setText(mActiveObject.ObjectProjectName);
            mObjectsEditorBuildingName.setText(mActiveObject.ObjectName);
            mObjectsEditorLatitude.setText(String.valueOf(mActiveObject.ObjectLatitude));
            mObjectsEditorLongitude.setText(String.valueOf(mActiveObject.ObjectLongitude));
            mObjectsEditorStreet.setText(mActiveObject.ObjectAddress);
            mObjectsEditorPostal.setText(mActiveObject.ObjectPostal);
            mObjectsEditorCity.setText(mActiveObject.ObjectCity);
            mObjectsEditorCountry.setText(mActiveObject.ObjectCountry);
            mObjectsEditorRegion.setText(mActiveObject.ObjectRegion);
            GlideApp.with(getActivity()).load(mActiveObject.ObjectSymbolString).circleCrop().into(mObjectsEditorSymbol);
            mObjectsEditorSymbolString = mActiveObject.ObjectSymbolString;

            for (ObjectPlan plan : mActiveObject.ObjectPlans.values()) {

                preparePlan(plan);
            }

            // Stored interval codes map to spinner positions: 4 is off (0), 1 to 1, 2 is weekly
            // (2), 3 is monthly (3). Any other code falls back to position 1.
            if (mActiveObject.ObjectShortInterval == 4) {
                // Visibility and values are set directly as well as through setSelection. This way
                // the editor is correct without depending on when the spinner listener fires.
                mObjectsEditorShortInterval.setSelection(0);
                mObjectsEditorShortDateDays.setVisibility(View.INVISIBLE);
                mObjectsEditorShortDateHours.setVisibility(View.INVISIBLE);
                mObjectsEditorShortDateMinutes.setVisibility(View.INVISIBLE);
                mObjectsEditorShortOClock.setVisibility(View.INVISIBLE);
            } else if (mActiveObject.ObjectShortInterval == 1) {
                mObjectsEditorShortInterval.setSelection(1);
                mObjectsEditorShortDateDays.setVisibility(View.INVISIBLE);
                mObjectsEditorShortDateHours.setVisibility(View.VISIBLE);
                mObjectsEditorShortDateMinutes.setVisibility(View.VISIBLE);
                mObjectsEditorShortOClock.setVisibility(View.VISIBLE);
            } else if (mActiveObject.ObjectShortInterval == 2) {
                mObjectsEditorShortInterval.setSelection(2);
                mObjectsEditorShortDateDays.setVisibility(View.VISIBLE);

                mObjectsEditorShortDateDays.setDisplayedValues(null);
                mObjectsEditorShortDateDays.setMinValue(0);
                mObjectsEditorShortDateDays.setMaxValue(6);
                mObjectsEditorShortDateDays.setDisplayedValues(getActivity().getResources().getStringArray(R.array.dates_week));

                if (mActiveObject.ObjectShortDateDays <= 6 && mActiveObject.ObjectShortDateDays >= 0) {
                    mObjectsEditorShortDateDays.setValue(mActiveObject.ObjectShortDateDays);
                } else {
                    mObjectsEditorShortDateDays.setValue(0);
                }
            } else if (mActiveObject.ObjectShortInterval == 3) {
                mObjectsEditorShortInterval.setSelection(3);
                mObjectsEditorShortDateDays.setVisibility(View.VISIBLE);

                mObjectsEditorShortDateDays.setDisplayedValues(null);
                mObjectsEditorShortDateDays.setMinValue(1);
                mObjectsEditorShortDateDays.setMaxValue(31);

                if (mActiveObject.ObjectShortDateDays <= 30 && mActiveObject.ObjectShortDateDays >= 0) {
                    // Same zero-based to one-based shift as in the listener: a stored 14 selects
                    // "15.".
                    mObjectsEditorShortDateDays.setValue(mActiveObject.ObjectShortDateDays + 1);
                } else {
                    mObjectsEditorShortDateDays.setValue(1);
                }
            } else {
                mObjectsEditorShortInterval.setSelection(1);
                mObjectsEditorShortDateDays.setVisibility(View.INVISIBLE);
                mObjectsEditorShortDateHours.setVisibility(View.VISIBLE);
                mObjectsEditorShortDateMinutes.setVisibility(View.VISIBLE);
                mObjectsEditorShortOClock.setVisibility(View.VISIBLE);
            }

            // For the long interval, 4 is off (0), 1 and 2 keep their positions, and any other
            // code selects position 3.
            if (mActiveObject.ObjectLongInterval == 4) {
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

                if (mActiveObject.ObjectLongInterval == 1) {
                    mObjectsEditorLongInterval.setSelection(1);
                } else if (mActiveObject.ObjectLongInterval == 2) {
                    mObjectsEditorLongInterval.setSelection(2);
                } else {
                    mObjectsEditorLongInterval.setSelection(3);
                }
            }

            // These setValue calls run after every range has been set above. The short day picker
            // is not set here because its range depends on the interval branch.
            mObjectsEditorShortDateHours.setValue(mActiveObject.ObjectShortDateHours);
            mObjectsEditorShortDateMinutes.setValue(mActiveObject.ObjectShortDateMinutes);
            // ObjectLongDateDays goes straight into the 1..31 picker without the shift used for
            // the short monthly day.
            mObjectsEditorLongDateDays.setValue(mActiveObject.ObjectLongDateDays);
            mObjectsEditorLongDateMonths.setValue(mActiveObject.ObjectLongDateMonths);
            mObjectsEditorLongDateHours.setValue(mActiveObject.ObjectLongDateHours);
            mObjectsEditorLongDateMinutes.setValue(mActiveObject.ObjectLongDateMinutes);
        } else {
            mObjectsEditorName.setText("");
            mObjectsEditorBuildingName.setText("");
            mObjectsEditorLatitude.setText("");
            mObjectsEditorLongitude.setText("");
            mObjectsEditorStreet.setText("");
            mObjectsEditorPostal.setText("");
            mObjectsEditorCity.setText("");
            mObjectsEditorCountry.setText("");
            mObjectsEditorRegion.setText("");

            // Clearing the image keeps the previous object's symbol from showing on a new one. The
            // symbol string is reset to match.
            GlideApp.with(getActivity()).clear(mObjectsEditorSymbol);
            mObjectsEditorSymbolString = "";

            // A new object starts weekly with the long interval off. The weekly range and labels
            // are filled in by the short interval listener for position 2.
            mObjectsEditorShortInterval.setSelection(2);
            mObjectsEditorShortDateDays.setVisibility(View.VISIBLE);
            mObjectsEditorLongInterval.setSelection(0);

            mObjectsEditorShortDateHours.setValue(0);
            mObjectsEditorShortDateMinutes.setValue(0);

            mObjectsEditorLongDateDays.setValue(1);
            mObjectsEditorLongDateMonths.setValue(0);
            mObjectsEditorLongDateHours.setValue(0);
            mObjectsEditorLongDateMinutes.setValue(0);

            mObjectsEditorLongDateMonths.setVisibility(View.INVISIBLE);
            mObjectsEditorLongDateDays.setVisibility(View.INVISIBLE);
            mObjectsEditorLongDateHours.setVisibility(View.INVISIBLE);
            mObjectsEditorLongDateMinutes.setVisibility(View.INVISIBLE);
            mObjectsEditorLongOClock.setVisibility(View.INVISIBLE);
        }

        // Hides the short day picker's first child view if there is one. getChildAt returns null
        // when there are no children.
        View v = mObjectsEditorShortDateDays.getChildAt(0);

        if (v != null) {
            v.setVisibility(View.INVISIBLE);
        }

        setNumberPickerTextColor(mObjectsEditorShortDateDays, getResources().getColor(R.color.RP_neoCI_blue_dark));
        setNumberPickerTextColor(mObjectsEditorShortDateHours, getResources().getColor(R.color.RP_neoCI_blue_dark));
        setNumberPickerTextColor(mObjectsEditorShortDateMinutes, getResources().getColor(R.color.RP_neoCI_blue_dark));
        setNumberPickerTextColor(mObjectsEditorLongDateMonths, getResources().getColor(R.color.RP_neoCI_blue_dark));
        setNumberPickerTextColor(mObjectsEditorLongDateDays, getResources().getColor(R.color.RP_neoCI_blue_dark));
        setNumberPickerTextColor(mObjectsEditorLongDateHours, getResources().getColor(R.color.RP_neoCI_blue_dark));
        setNumberPickerTextColor(mObjectsEditorLongDateMinutes, getResources().getColor(R.color.RP_neoCI_blue_dark));

        setDividerColor(mObjectsEditorShortDateDays, getResources().getColor(R.color.RP_neoCI_grey));
        setDividerColor(mObjectsEditorShortDateHours, getResources().getColor(R.color.RP_neoCI_grey));
        setDividerColor(mObjectsEditorShortDateMinutes, getResources().getColor(R.color.RP_neoCI_grey));
        setDividerColor(mObjectsEditorLongDateMonths, getResources().getColor(R.color.RP_neoCI_grey));
        setDividerColor(mObjectsEditorLongDateDays, getResources().getColor(R.color.RP_neoCI_grey));
        setDividerColor(mObjectsEditorLongDateHours, getResources().getColor(R.color.RP_neoCI_grey));
        setDividerColor(mObjectsEditorLongDateMinutes, getResources().getColor(R.color.RP_neoCI_grey));

        setNumberPickerTextColor(mObjectsEditorShortOClock, getResources().getColor(R.color.RP_neoCI_blue_dark));
        setDividerColor(mObjectsEditorShortOClock, getResources().getColor(R.color.RP_neoCI_grey));

        setNumberPickerTextColor(mObjectsEditorLongOClock, getResources().getColor(R.color.RP_neoCI_blue_dark));
        setDividerColor(mObjectsEditorLongOClock, getResources().getColor(R.color.RP_neoCI_grey));

        // Each o'clock picker shows one fixed label, styled like the time pickers next to it.
        String[] oclock = {getString(R.string.oclock)};
        mObjectsEditorShortOClock.setDisplayedValues(oclock);
        mObjectsEditorLongOClock.setDisplayedValues(oclock);

        mBottomMenu.setVisibility(View.GONE);

        mMainLayout.setVisibility(View.GONE);
        mEditorLayout.setVisibility(View.VISIBLE);
        mMenuActive = 2;

        ObjectsFragment.this.updateTitle();
    }
}
