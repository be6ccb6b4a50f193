/*
 * Callback contract for dismissing a given schedule view.
 */
package lordetro.rpbluetoothcontrol;

import android.view.View;

public interface DismissListener {
    void dismiss(final View scheduleView);
}
