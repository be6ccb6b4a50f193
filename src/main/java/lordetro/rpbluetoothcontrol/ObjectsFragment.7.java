package lordetro.rpbluetoothcontrol;

import android.app.Fragment;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;
import android.widget.Toast;
import java.lang.reflect.Field;
import java.util.ArrayList;

/**
 * Drives per-node configuration as a chain of one-node-at-a-time steps: auto-test enables, then
 * normal intervals, then dates, then reduced intervals. Each step sends one command, and the next
 * step is entered by calling the matching next* method again.
 */
public class ObjectsFragment extends Fragment implements CloudStatusListener, LoadingListener, TestTimeListener, ImageListener, BackListener, DismissListener {

    private ActivityController mController;

    /**
     * Network addresses of the nodes still to send. Both the interval run and the date run reuse
     * these lists, so each run clears them before filling them.
     */
    private ArrayList<Integer> mNodesToUpdateShort = new ArrayList<>();
    private ArrayList<Integer> mNodesToUpdateLong = new ArrayList<>();

    private ArrayList<Integer> mNodesToUpdateEnables = new ArrayList<>();
    /**
     * True while an interval or date run is active. It must be false before a new run can start,
     * which is why each run's end clears it before chaining on.
     */
    private boolean mIntervalUpdateStarting = false;
    /**
     * False while the short list is being sent and true while the long list is being sent.
     */
    private boolean mIntervalUpdateLong = false;
    private boolean mIntervalUpdateReduced = false;
    /**
     * True when the active run sends dates rather than intervals.
     */
    private boolean mIntervalDateStarting = false;
    private boolean mIntervalUpdateError = false;
    private boolean mIntervalUpdateSuccess = false;
    private boolean mIntervalEnable = false;

    private int mIntervalUpdateCounter = 0;
    private long mIntervalUpdateTime = 0;
    private TextView mIntervalUpdateStatusProgressText, mIntervalUpdateStatusResult;
    private LinearLayout mIntervalUpdateStatusProgressWindow;
    private Button mIntervalUpdateStatusOK;
    private RPObject mActiveObject;
    private boolean mEditing;

    /**
     * Only below API 29 does this do anything: it swaps the picker's private divider drawable
     * through reflection. Any reflection failure is only logged.
     */
    private void setDividerColor(NumberPicker picker, int color) {
        if (android.os.Build.VERSION.SDK_INT < 29) {
            java.lang.reflect.Field[] pickerFields = NumberPicker.class.getDeclaredFields();
            for (java.lang.reflect.Field pf : pickerFields) {
                if (pf.getName().equals("mSelectionDivider")) {
                    pf.setAccessible(true);
                    try {
                        ColorDrawable colorDrawable = new ColorDrawable(color);
                        pf.set(picker, colorDrawable);
                    } catch (IllegalArgumentException e) {
                        e.printStackTrace();
                    } catch (Resources.NotFoundException e) {
                        e.printStackTrace();
                    } catch (IllegalAccessException e) {
                        e.printStackTrace();
                    }
                    break;
                }
            }
        }
    }

    /**
     * Below API 29 it sets the private wheel paint and the EditText child through reflection. If
     * that fails, or on newer APIs, it falls back to the public setTextColor. Returns false only
     * if that fallback throws.
     */
    public static boolean setNumberPickerTextColor(NumberPicker numberPicker, int color) {
        if (android.os.Build.VERSION.SDK_INT < 29) {
            final int count = numberPicker.getChildCount();
            for (int i = 0; i < count; i++) {
                View child = numberPicker.getChildAt(i);
                if (child instanceof EditText) {
                    try {
                        Field selectorWheelPaintField = numberPicker.getClass().getDeclaredField("mSelectorWheelPaint");
                        selectorWheelPaintField.setAccessible(true);
                        ((Paint) selectorWheelPaintField.get(numberPicker)).setColor(color);
                        ((EditText) child).setTextColor(color);
                        numberPicker.invalidate();
                        return true;
                    } catch (NoSuchFieldException | IllegalAccessException | IllegalArgumentException e) {
                    }
                }
            }
        }
        try {
            numberPicker.setTextColor(color);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Uses the given view's window token, so v must still be attached to a window.
     */
    public void cancelEditor(View v) {
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
    }

    public void deleteEditor() {

    }

    /**
     * When an async run starts, this returns without going back. The screen is left later through
     * TestStatusCommit.
     */
    public void commitEditor() {
        if (mEditing) {
            if (editOldObject()) {
                if(updateAutoTestEnables()) return;
                BackPressed();
            }
        } else {
            if (createNewObject()) BackPressed();
        }
    }

    /**
     * Picks nodes whose requested auto-test flags differ from the *Real values and have
     * NodeAutonomieChecked set. Returns true only if a run was started here or further down the
     * chain. With no bridge it shows a toast and still tries the interval step.
     */
    public boolean updateAutoTestEnables () {
        mNodesToUpdateEnables.clear();
        for (Node node : mController.getObjectDevices(mActiveObject.ObjectID)) {
            if (node.NodeAutoSelfEnabled != node.NodeAutoSelfEnabledReal || node.NodeAutoShortEnabled != node.NodeAutoShortEnabledReal || node.NodeAutoLongEnabled != node.NodeAutoLongEnabledReal) {
                if (node.NodeAutonomieChecked) mNodesToUpdateEnables.add(node.NodeNetworkAddress);
            }
        }
        if (!mNodesToUpdateEnables.isEmpty()) {
            if (mController.isBridgeConnected()) {
                loadTestStatusWindow(true);
                mIntervalUpdateStatusOK.setVisibility(View.INVISIBLE);
                mIntervalUpdateStatusOK.setEnabled(false);
                mIntervalUpdateStatusProgressWindow.setVisibility(View.VISIBLE);
                // The counter is read here but never advanced by nextAutoTestEnable, so each call
                // sends to the node at the current index.
                mIntervalUpdateCounter = 0;
                mIntervalUpdateStatusProgressText.setText(getString(R.string.test_interval_set_config, mIntervalUpdateCounter + 1, mNodesToUpdateEnables.size()));
                mIntervalUpdateStatusResult.setVisibility(View.INVISIBLE);
                mIntervalEnable = true;
                nextAutoTestEnable();
                return true;
            }else {
                Toast.makeText(getActivity(), getString(R.string.bridge_error), Toast.LENGTH_LONG).show();
            }
        }
    // Reached when there is nothing to enable or no bridge.
    return updateTestIntervals(false);
    }

    public void nextAutoTestEnable() {
        if (mIntervalUpdateCounter < mNodesToUpdateEnables.size()) {
            mIntervalUpdateStatusProgressText.setText(getString(R.string.test_interval_set_config, mIntervalUpdateCounter + 1, mNodesToUpdateEnables.size()));
            int temp_id = mNodesToUpdateEnables.get(mIntervalUpdateCounter);
            mController.setAutotest(temp_id, mActiveObject.ObjectNetworkKey);
        }else {
            // After the last enable, the chain continues with normal intervals. The result is
            // shown only when nothing further starts.
            mIntervalEnable = false;
            if(updateTestIntervals(false)) return;
            mIntervalUpdateStatusOK.setVisibility(View.VISIBLE);
            mIntervalUpdateStatusOK.setEnabled(true);
            // Success and error together give result_2, success alone gives result_1, and error
            // alone gives result_3. With neither set, the result text stays as it was.
            if (mIntervalUpdateSuccess) {
                if (mIntervalUpdateError) {
                    mIntervalUpdateStatusResult.setText(getString(R.string.test_interval_result_2));
                } else {
                    mIntervalUpdateStatusResult.setText(getString(R.string.test_interval_result_1));
                }
            } else if (mIntervalUpdateError) {
                mIntervalUpdateStatusResult.setText(getString(R.string.test_interval_result_3));
            }
            mIntervalUpdateStatusProgressWindow.setVisibility(View.INVISIBLE);
            mIntervalUpdateStatusResult.setVisibility(View.VISIBLE);
        }
    }

    /**
     * reduced selects which pass this is. A node joins only if its interval is unset and its
     * reduced flag matches. Reduced nodes also need their date already set, so the reduced pass
     * must run after the date run. If nothing is sent, it falls through to the date step.
     */
    public boolean updateTestIntervals (boolean reduced) {
        mNodesToUpdateShort.clear();
        mNodesToUpdateLong.clear();
        mIntervalUpdateReduced = reduced;

        for(Node node : mController.getObjectDevices(mActiveObject.ObjectID)){
            if(!node.NodeShortIntervalSet && node.NodeShortIntervalReduced == reduced) {
                if(!node.NodeShortIntervalReduced || node.NodeShortDateSet) mNodesToUpdateShort.add(node.NodeNetworkAddress);
            }
            if(!node.NodeLongIntervalSet && node.NodeLongIntervalReduced == reduced){
                if(!node.NodeLongIntervalReduced || node.NodeLongDateSet) mNodesToUpdateLong.add(node.NodeNetworkAddress);
            }
        }
        // The !mIntervalUpdateStarting check keeps a second run from resetting counters and lists
        // while one is active.
        if((!mNodesToUpdateShort.isEmpty() || !mNodesToUpdateLong.isEmpty()) && !mIntervalUpdateStarting){
            if (mController.isBridgeConnected()) {
                loadTestStatusWindow(true);
                mIntervalUpdateStatusOK.setVisibility(View.INVISIBLE);
                mIntervalUpdateStatusOK.setEnabled(false);
                mIntervalUpdateStatusProgressWindow.setVisibility(View.VISIBLE);
                mIntervalUpdateStarting = true;
                mIntervalUpdateLong = false;
                mIntervalUpdateError = false;
                mIntervalUpdateSuccess = false;
                mIntervalDateStarting = false;
                mIntervalUpdateCounter = 0;
                mIntervalUpdateStatusProgressText.setText(getString(R.string.test_interval_set_interval_short, mIntervalUpdateCounter + 1, mNodesToUpdateShort.size()));
                mIntervalUpdateStatusResult.setVisibility(View.INVISIBLE);
                // Intervals are in seconds. For example, 1 day = 86400, 1 week = 604800, 4 weeks =
                // 2419200. Any value other than 1 or 2 gives 4 weeks.
                if(mActiveObject.ObjectShortInterval == 1) mIntervalUpdateTime = 60 * 60 * 24;      //1 day
                else if(mActiveObject.ObjectShortInterval == 2) mIntervalUpdateTime = 60 * 60 * 24 * 7;     //1 week
                else mIntervalUpdateTime = 60 * 60 * 24 * 28;       //4 weeks
                nextIntervalUpdateShort();
                return true;
            }else {
                Toast.makeText(getActivity(), getString(R.string.bridge_error), Toast.LENGTH_LONG).show();
            }
        }
        return updateTestDates();
    }

    /**
     * Unlike the other steps, this step does not change the progress text.
     */
    public void nextIntervalUpdateShort() {
        if(mIntervalUpdateStarting){
            if (mIntervalUpdateCounter < mNodesToUpdateShort.size()) {
                int temp_id = mNodesToUpdateShort.get(mIntervalUpdateCounter);
                mController.setTestParameters(false, mIntervalUpdateTime, temp_id, mActiveObject.ObjectNetworkKey);
            }else {
                mIntervalUpdateLong = true;
                mIntervalUpdateCounter = 0;
                // 13 weeks = 7862400 s, 26 weeks = 15724800 s, 52 weeks = 31449600 s. All of these
                // fit in an int before widening to long. Any value other than 1 or 2 gives 52
                // weeks.
                if (mActiveObject.ObjectLongInterval == 1) mIntervalUpdateTime = 60 * 60 * 24 * 91; //13 weeks
                else if(mActiveObject.ObjectLongInterval == 2) mIntervalUpdateTime = 60 * 60 * 24 * 182;    //26 weeks
                else mIntervalUpdateTime = 60 * 60 * 24 * 364;  //52 weeks
                nextIntervalUpdateLong();
            }
        }
    }

    public void nextIntervalUpdateLong() {
        if (mIntervalUpdateStarting) {
            if (mIntervalUpdateCounter < mNodesToUpdateLong.size()) {
                mIntervalUpdateStatusProgressText.setText(getString(R.string.test_interval_set_interval_long, mIntervalUpdateCounter + 1, mNodesToUpdateLong.size()));
                int temp_id = mNodesToUpdateLong.get(mIntervalUpdateCounter);
                mController.setTestParameters(true, mIntervalUpdateTime, temp_id, mActiveObject.ObjectNetworkKey);
            }else {
                // Cleared first because updateTestDates and updateTestIntervals refuse to start
                // while it is set.
                mIntervalUpdateStarting = false;
                if(updateTestDates()) return;
                // The reduced pass is chained only from the normal pass, which stops it from
                // following itself.
                if(!mIntervalUpdateReduced && updateTestIntervals(true)) return;
                mIntervalUpdateStatusOK.setVisibility(View.VISIBLE);
                mIntervalUpdateStatusOK.setEnabled(true);
                if (mIntervalUpdateSuccess) {
                    if (mIntervalUpdateError) {
                        mIntervalUpdateStatusResult.setText(getString(R.string.test_interval_result_2));
                    } else {
                        mIntervalUpdateStatusResult.setText(getString(R.string.test_interval_result_1));
                    }
                } else if (mIntervalUpdateError) {
                    mIntervalUpdateStatusResult.setText(getString(R.string.test_interval_result_3));
                }
                mIntervalUpdateStatusProgressWindow.setVisibility(View.INVISIBLE);
                mIntervalUpdateStatusResult.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Selects nodes whose interval is set or reduced but whose date is not set. In the reduced
     * pass this only clears the lists and returns false, so a reduced interval run ends with the
     * result display.
     */
    public boolean updateTestDates() {
        mNodesToUpdateShort.clear();
        mNodesToUpdateLong.clear();
        if(mIntervalUpdateReduced) return false;
        for(Node node : mController.getObjectDevices(mActiveObject.ObjectID)){
            if(!node.NodeShortDateSet && (node.NodeShortIntervalReduced || node.NodeShortIntervalSet)) mNodesToUpdateShort.add(node.NodeNetworkAddress);
            if(!node.NodeLongDateSet && (node.NodeLongIntervalReduced || node.NodeLongIntervalSet)) mNodesToUpdateLong.add(node.NodeNetworkAddress);
        }
        if((!mNodesToUpdateShort.isEmpty() || !mNodesToUpdateLong.isEmpty()) && !mIntervalUpdateStarting){
            if (mController.isBridgeConnected()) {
                loadTestStatusWindow(true);
                mIntervalUpdateStatusOK.setVisibility(View.INVISIBLE);
                mIntervalUpdateStatusOK.setEnabled(false);
                mIntervalUpdateStatusProgressWindow.setVisibility(View.VISIBLE);
                mIntervalUpdateStarting = true;
                mIntervalUpdateLong = false;
                mIntervalUpdateError = false;
                mIntervalUpdateSuccess = false;
                mIntervalDateStarting = true;
                mIntervalUpdateCounter = 0;
                mIntervalUpdateStatusProgressText.setText(getString(R.string.test_interval_set_date_short, mIntervalUpdateCounter + 1, mNodesToUpdateShort.size()));
                mIntervalUpdateStatusResult.setVisibility(View.INVISIBLE);
                nextDateUpdateShort();
                return true;
            }else {
                Toast.makeText(getActivity(), getString(R.string.bridge_error), Toast.LENGTH_LONG).show();
            }
        }
        return false;
    }

    public void nextDateUpdateShort() {
        if (mIntervalUpdateStarting){
            if(mIntervalUpdateCounter < mNodesToUpdateShort.size()){
                mIntervalUpdateStatusProgressText.setText(getString(R.string.test_interval_set_date_short, mIntervalUpdateCounter + 1, mNodesToUpdateShort.size()));
                int temp_id = mNodesToUpdateShort.get(mIntervalUpdateCounter);
                mController.setDate(mActiveObject.ObjectID, temp_id, false, mActiveObject.ObjectNetworkKey);
            }else {
                mIntervalUpdateLong = true;
                mIntervalUpdateCounter = 0;
                nextDateUpdateLong();
            }
        }
    }

    public void nextDateUpdateLong() {
        if (mIntervalUpdateStarting) {
            if(mIntervalUpdateCounter < mNodesToUpdateLong.size()){
                mIntervalUpdateStatusProgressText.setText(getString(R.string.test_interval_set_date_long, mIntervalUpdateCounter + 1, mNodesToUpdateLong.size()));
                int temp_id = mNodesToUpdateLong.get(mIntervalUpdateCounter);
                mController.setDate(mActiveObject.ObjectID, temp_id, true, mActiveObject.ObjectNetworkKey);
            }else {
                mIntervalUpdateStarting = false;
                // Dates are now set, so reduced nodes become eligible for the reduced interval
                // pass.
                if(updateTestIntervals(true)) return;
                mIntervalUpdateStatusOK.setVisibility(View.VISIBLE);
                mIntervalUpdateStatusOK.setEnabled(true);
                if (mIntervalUpdateSuccess) {
                    if (mIntervalUpdateError) {
                        mIntervalUpdateStatusResult.setText(getString(R.string.test_interval_result_2));
                    } else {
                        mIntervalUpdateStatusResult.setText(getString(R.string.test_interval_result_1));
                    }
                } else if (mIntervalUpdateError) {
                    mIntervalUpdateStatusResult.setText(getString(R.string.test_interval_result_3));
                }
                mIntervalUpdateStatusProgressWindow.setVisibility(View.INVISIBLE);
                mIntervalUpdateStatusResult.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Called after the OK button appears, which happens only once no further run has started.
     */
    public void TestStatusCommit(){
        loadTestStatusWindow(false);
        BackPressed();
    }

}
