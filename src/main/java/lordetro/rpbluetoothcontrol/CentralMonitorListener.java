/*
 * Callback through which the monitor reports its combined warn and error status.
 */
package lordetro.rpbluetoothcontrol;

public interface CentralMonitorListener {
    void updateCentralGUI(final boolean centralWarn, final boolean centralError);
}
