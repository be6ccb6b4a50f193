package lordetro.rpbluetoothcontrol;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.widget.AbsSpinner;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAbsSpinner;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Robolectric's spinner reports a new selection to its listener at once, inside setSelection.
 * A device reports it after the spinner has laid out the selected item, which the app's
 * listeners read (parent.getChildAt(0)). This shadow keeps the device's order.
 */
@Implements(AbsSpinner.class)
public class DeviceLikeSpinnerShadow extends ShadowAbsSpinner {

    @RealObject
    private AbsSpinner mSpinner;

    @Implementation
    @Override
    protected void setSelection(int position) {
        reflector(SpinnerReflector.class, mSpinner).setSelection(position);
    }

    @ForType(AbsSpinner.class)
    interface SpinnerReflector {
        @Direct
        void setSelection(int position);
    }
}
