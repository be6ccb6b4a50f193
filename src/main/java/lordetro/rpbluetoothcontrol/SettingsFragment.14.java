package lordetro.rpbluetoothcontrol;
import android.app.Fragment;
import android.support.constraint.ConstraintLayout;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.view.ViewStub;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import java.util.Arrays;
import java.util.List;

/**
 * Settings screen fragment. It also receives cloud status, image, disassociation, node and back
 * events through the listener interfaces it implements.
 */
public class SettingsFragment extends Fragment implements CloudStatusListener, ImageListener, DisassociationListener,
        NodeListener, BackListener {

    private ActivityController mController;

    private View mRootView;

    /**
     * Null until the first show inflates the ViewStub. Every mCentralConfig view below is bound at
     * that moment and stays null before it.
     */
    private View mCentralConfigWindow;

    private TextView mCentralConfigTopOn;
    private TextView mCentralConfig1On;
    private TextView mCentralConfig2bOn;
    private TextView mCentralConfig4aOn;
    private TextView mCentralConfig4bOn;
    private TextView mCentralConfig5aOn;
    private TextView mCentralConfig5bOn;
    private TextView mCentralConfig6aOn;
    private TextView mCentralConfig6bOn;

    private TextView mCentralConfigTopOff;
    private TextView mCentralConfig1Off;
    private TextView mCentralConfig2bOff;
    private TextView mCentralConfig4aOff;
    private TextView mCentralConfig4bOff;
    private TextView mCentralConfig5aOff;
    private TextView mCentralConfig5bOff;
    private TextView mCentralConfig6aOff;
    private TextView mCentralConfig6bOff;

    private Switch mCentralConfigTopSwitch;
    private Switch mCentralConfig1Switch;
    private Switch mCentralConfig2bSwitch;
    private Switch mCentralConfig4aSwitch;
    private Switch mCentralConfig4bSwitch;
    private Switch mCentralConfig5aSwitch;
    private Switch mCentralConfig5bSwitch;
    private Switch mCentralConfig6aSwitch;
    private Switch mCentralConfig6bSwitch;

    private RelativeLayout mCentralConfigProjectSpinnerBG;
    private Spinner mCentralConfigProjectSpinner;

    private RelativeLayout mCentralConfig2aSpinnerBG;
    private Spinner mCentralConfig2aSpinner;

    private RelativeLayout mCentralConfig3SpinnerBG;
    private Spinner mCentralConfig3Spinner;

    private EditText mCentralConfig4bPassEdit;
    private EditText mCentralConfig5bPassEdit;
    private EditText mCentralConfig6bPassEdit;

    private ImageButton mCentralConfig4bPassShow;
    private ImageButton mCentralConfig5bPassShow;
    private ImageButton mCentralConfig6bPassShow;

    private ConstraintLayout mCentralConfigOnlineBlock;

    private Button mCentralConfigStart;

    /**
     * Gates starting from this window and starts false.
     */
    private boolean mCentralObjectSelected = false;

    /**
     * True only between a programmatic toggle of the top switch and the change callback that
     * follows it. While it is set, that callback skips saveCentralConfig.
     */
    private boolean mAutomaticCentralToggle = false;

    /**
     * Loads the central configuration window on first show, then shows or hides it
     */
    public void loadCentralConfigWindow(boolean shouldBeShown) {
        // ViewStub.inflate can run only once, because the stub replaces itself in the hierarchy.
        // The null check keeps inflation and all listener setup to the first show. A hide request
        // before any show inflates nothing.
        if (mCentralConfigWindow == null && shouldBeShown) {
            // The child views are looked up on mRootView, which now holds the inflated layout
            // where the stub used to be.
            mCentralConfigWindow  = ((ViewStub) mRootView.findViewById(R.id.SettingsCentralConfigWindowStub)).inflate();
            mCentralConfigOnlineBlock = (ConstraintLayout) mRootView.findViewById(R.id.centralBlock2);
            mCentralConfigTopOn  = (TextView) mRootView.findViewById(R.id.CentralConfigTopOn);
            mCentralConfigTopOff  = (TextView) mRootView.findViewById(R.id.CentralConfigTopOff);
            mCentralConfig1On  = (TextView) mRootView.findViewById(R.id.CentralConfig1On);
            mCentralConfig1Off  = (TextView) mRootView.findViewById(R.id.CentralConfig1Off);
            mCentralConfig2bOn  = (TextView) mRootView.findViewById(R.id.CentralConfig2bOn);
            mCentralConfig2bOff  = (TextView) mRootView.findViewById(R.id.CentralConfig2bOff);
            mCentralConfig4aOn  = (TextView) mRootView.findViewById(R.id.CentralConfig4aOn);
            mCentralConfig4aOff  = (TextView) mRootView.findViewById(R.id.CentralConfig4aOff);
            mCentralConfig4bOn  = (TextView) mRootView.findViewById(R.id.CentralConfig4bOn);
            mCentralConfig4bOff  = (TextView) mRootView.findViewById(R.id.CentralConfig4bOff);
            mCentralConfig5aOn  = (TextView) mRootView.findViewById(R.id.CentralConfig5aOn);
            mCentralConfig5aOff  = (TextView) mRootView.findViewById(R.id.CentralConfig5aOff);
            mCentralConfig5bOn  = (TextView) mRootView.findViewById(R.id.CentralConfig5bOn);
            mCentralConfig5bOff  = (TextView) mRootView.findViewById(R.id.CentralConfig5bOff);
            mCentralConfig6aOn  = (TextView) mRootView.findViewById(R.id.CentralConfig6aOn);
            mCentralConfig6aOff  = (TextView) mRootView.findViewById(R.id.CentralConfig6aOff);
            mCentralConfig6bOn  = (TextView) mRootView.findViewById(R.id.CentralConfig6bOn);
            mCentralConfig6bOff  = (TextView) mRootView.findViewById(R.id.CentralConfig6bOff);
            mCentralConfigTopSwitch  = (Switch) mRootView.findViewById(R.id.CentralConfigTop);
            mCentralConfig1Switch  = (Switch) mRootView.findViewById(R.id.CentralConfig1);
            mCentralConfig2bSwitch  = (Switch) mRootView.findViewById(R.id.CentralConfig2b);
            mCentralConfig4aSwitch  = (Switch) mRootView.findViewById(R.id.CentralConfig4a);
            mCentralConfig4bSwitch  = (Switch) mRootView.findViewById(R.id.CentralConfig4b);
            mCentralConfig5aSwitch  = (Switch) mRootView.findViewById(R.id.CentralConfig5a);
            mCentralConfig5bSwitch  = (Switch) mRootView.findViewById(R.id.CentralConfig5b);
            mCentralConfig6aSwitch  = (Switch) mRootView.findViewById(R.id.CentralConfig6a);
            mCentralConfig6bSwitch  = (Switch) mRootView.findViewById(R.id.CentralConfig6b);
            mCentralConfigProjectSpinner  = (Spinner) mRootView.findViewById(R.id.CentralConfig0);
            mCentralConfig2aSpinner  = (Spinner) mRootView.findViewById(R.id.CentralConfig2a);
            mCentralConfig3Spinner  = (Spinner) mRootView.findViewById(R.id.CentralConfig3);

            mCentralConfigProjectSpinnerBG  = (RelativeLayout) mRootView.findViewById(R.id.CentralConfig0BG);
            mCentralConfig2aSpinnerBG  = (RelativeLayout) mRootView.findViewById(R.id.CentralConfig2aBG);
            mCentralConfig3SpinnerBG  = (RelativeLayout) mRootView.findViewById(R.id.CentralConfig3BG);

            mCentralConfig4bPassEdit  = (EditText) mRootView.findViewById(R.id.CentralConfig4bEdit);
            mCentralConfig5bPassEdit  = (EditText) mRootView.findViewById(R.id.CentralConfig5bEdit);
            mCentralConfig6bPassEdit  = (EditText) mRootView.findViewById(R.id.CentralConfig6bEdit);

            mCentralConfig4bPassShow  = (ImageButton) mRootView.findViewById(R.id.CentralConfig4bShow);
            mCentralConfig5bPassShow  = (ImageButton) mRootView.findViewById(R.id.CentralConfig5bShow);
            mCentralConfig6bPassShow  = (ImageButton) mRootView.findViewById(R.id.CentralConfig6bShow);

            mCentralConfigStart  = (Button) mRootView.findViewById(R.id.CentralConfigStart);

            // The spinner lists the entries of this string array in array order.
            String[] myResArray = getResources().getStringArray(R.array.central_config_sync_ivl);
            List<String> shortOptions = Arrays.asList(myResArray);
            NeoArrayAdapter langAdapter = new NeoArrayAdapter(getActivity(), R.layout.neo_spinner_item, shortOptions);
            mCentralConfig2aSpinner.setAdapter(langAdapter);
            mCentralConfig2aSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    ((TextView)parent.getChildAt(0)).setTextColor(getResources().getColor(R.color.alt_text_dark));
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });

            myResArray = getResources().getStringArray(R.array.central_config_status_ivl);
            shortOptions = Arrays.asList(myResArray);
            langAdapter = new NeoArrayAdapter(getActivity(), R.layout.neo_spinner_item, shortOptions);
            mCentralConfig3Spinner.setAdapter(langAdapter);
            mCentralConfig3Spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    ((TextView)parent.getChildAt(0)).setTextColor(getResources().getColor(R.color.alt_text_dark));
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });

            mCentralConfigStart.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Saves on every press, even when the start condition below is not met.
                    saveCentralConfig();
                    // and start
                    // first, check if mCentralConfigTopSwitch is checked
                    // then check an object is selected
                    // then call mController.startCentralFromSettings
                    if(mCentralConfigTopSwitch.isChecked() && mCentralObjectSelected)
                    {
                        mController.startCentralFromSettings();
                    }


                }
            });

            mCentralConfigTopSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Exactly one label of each On/Off pair is visible at a time, matching the
                    // switch state. Every switch below keeps the same rule.
                    if(isChecked)
                    {
                        mCentralConfigTopOff.setVisibility(View.GONE);
                        mCentralConfigTopOn.setVisibility(View.VISIBLE);
                    }
                    else
                    {
                        mCentralConfigTopOn.setVisibility(View.GONE);
                        mCentralConfigTopOff.setVisibility(View.VISIBLE);
                    }
                    // Runs for programmatic toggles too, so the rest of the window follows the top
                    // switch however it was set. It also runs before the save below.
                    activateCentralConfig(isChecked);

                    // only user toggles are saved
                    if(!mAutomaticCentralToggle)
                    {
                        saveCentralConfig();
                    }

                    // This flag is a one-shot marker, and the next change callback consumes it,
                    // whatever caused that callback. Code that sets the switch itself raises the
                    // flag first so that change is not saved. The flag is cleared here only when a
                    // callback actually runs.
                    mAutomaticCentralToggle = false;

                }
            });

            mCentralConfig1Switch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if(isChecked)
                    {
                        mCentralConfig1Off.setVisibility(View.GONE);
                        mCentralConfig1On.setVisibility(View.VISIBLE);
                    }
                    else
                    {
                        mCentralConfig1On.setVisibility(View.GONE);
                        mCentralConfig1Off.setVisibility(View.VISIBLE);
                    }
                }
            });

            mCentralConfig2bSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if(isChecked)
                    {
                        mCentralConfig2bOff.setVisibility(View.GONE);
                        mCentralConfig2bOn.setVisibility(View.VISIBLE);
                    }
                    else
                    {
                        mCentralConfig2bOn.setVisibility(View.GONE);
                        mCentralConfig2bOff.setVisibility(View.VISIBLE);
                    }
                }
            });

            mCentralConfig4aSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if(isChecked)
                    {
                        mCentralConfig4aOff.setVisibility(View.GONE);
                        mCentralConfig4aOn.setVisibility(View.VISIBLE);
                    }
                    else
                    {
                        mCentralConfig4aOn.setVisibility(View.GONE);
                        mCentralConfig4aOff.setVisibility(View.VISIBLE);
                    }
                    // Only switches 4a to 6b rerun checkCentralConfigGUIs. Switches 1 and 2b
                    // update their labels only.
                    checkCentralConfigGUIs();
                }
            });

            mCentralConfig4bSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if(isChecked)
                    {
                        mCentralConfig4bOff.setVisibility(View.GONE);
                        mCentralConfig4bOn.setVisibility(View.VISIBLE);
                    }
                    else
                    {
                        mCentralConfig4bOn.setVisibility(View.GONE);
                        mCentralConfig4bOff.setVisibility(View.VISIBLE);
                    }
                    checkCentralConfigGUIs();
                }
            });

            mCentralConfig5aSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if(isChecked)
                    {
                        mCentralConfig5aOff.setVisibility(View.GONE);
                        mCentralConfig5aOn.setVisibility(View.VISIBLE);
                    }
                    else
                    {
                        mCentralConfig5aOn.setVisibility(View.GONE);
                        mCentralConfig5aOff.setVisibility(View.VISIBLE);
                    }
                    checkCentralConfigGUIs();
                }
            });

            mCentralConfig5bSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if(isChecked)
                    {
                        mCentralConfig5bOff.setVisibility(View.GONE);
                        mCentralConfig5bOn.setVisibility(View.VISIBLE);
                    }
                    else
                    {
                        mCentralConfig5bOn.setVisibility(View.GONE);
                        mCentralConfig5bOff.setVisibility(View.VISIBLE);
                    }
                    checkCentralConfigGUIs();
                }
            });

            mCentralConfig6aSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if(isChecked)
                    {
                        mCentralConfig6aOff.setVisibility(View.GONE);
                        mCentralConfig6aOn.setVisibility(View.VISIBLE);
                    }
                    else
                    {
                        mCentralConfig6aOn.setVisibility(View.GONE);
                        mCentralConfig6aOff.setVisibility(View.VISIBLE);
                    }
                    checkCentralConfigGUIs();
                }
            });

            mCentralConfig6bSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if(isChecked)
                    {
                        mCentralConfig6bOff.setVisibility(View.GONE);
                        mCentralConfig6bOn.setVisibility(View.VISIBLE);
                    }
                    else
                    {
                        mCentralConfig6bOn.setVisibility(View.GONE);
                        mCentralConfig6bOff.setVisibility(View.VISIBLE);
                    }
                    checkCentralConfigGUIs();
                }
            });

            mCentralConfig4bPassShow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Compares against the shared PasswordTransformationMethod instance. Any other
                    // method, including the readable one set here, falls to the else branch, so
                    // the next tap masks the text again.
                    if(mCentralConfig4bPassEdit.getTransformationMethod().equals(PasswordTransformationMethod.getInstance()))
                    {
                        // The text becomes readable, and the icon switches to visibility_off while
                        // it stays that way.
                        mCentralConfig4bPassEdit.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                        mCentralConfig4bPassShow.setImageResource(R.drawable.ic_visibility_off_24px);
                    }
                    else
                    {
                        mCentralConfig4bPassEdit.setTransformationMethod(PasswordTransformationMethod.getInstance());
                        mCentralConfig4bPassShow.setImageResource(R.drawable.ic_visibility_24px);
                    }
                }
            });

            mCentralConfig5bPassShow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if(mCentralConfig5bPassEdit.getTransformationMethod().equals(PasswordTransformationMethod.getInstance()))
                    {
                        mCentralConfig5bPassEdit.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                        mCentralConfig5bPassShow.setImageResource(R.drawable.ic_visibility_off_24px);
                    }
                    else
                    {
                        mCentralConfig5bPassEdit.setTransformationMethod(PasswordTransformationMethod.getInstance());
                        mCentralConfig5bPassShow.setImageResource(R.drawable.ic_visibility_24px);
                    }
                }
            });

            mCentralConfig6bPassShow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if(mCentralConfig6bPassEdit.getTransformationMethod().equals(PasswordTransformationMethod.getInstance()))
                    {
                        mCentralConfig6bPassEdit.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                        mCentralConfig6bPassShow.setImageResource(R.drawable.ic_visibility_off_24px);
                    }
                    else
                    {
                        mCentralConfig6bPassEdit.setTransformationMethod(PasswordTransformationMethod.getInstance());
                        mCentralConfig6bPassShow.setImageResource(R.drawable.ic_visibility_24px);
                    }
                }
            });

        }

        if(shouldBeShown)
        {
            // Non-null here, because a show request always passes through the inflation block
            // first.
            mCentralConfigWindow.setVisibility(View.VISIBLE);
            // guests don't see the online settings
            if(mController.getLoginLevel() == MainActivity.LoginLevel.GUEST)
            {
                mCentralConfigOnlineBlock.setVisibility(View.GONE);
            }
            else
            {
                mCentralConfigOnlineBlock.setVisibility(View.VISIBLE);
            }

        }
        else
        {
            // The window may never have been inflated if it was never shown.
            if(mCentralConfigWindow != null)
            {
                mCentralConfigWindow.setVisibility(View.GONE);
            }

        }
    }

}
