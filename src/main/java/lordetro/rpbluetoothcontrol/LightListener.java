/*
 * Callback contract for per-light events keyed by an int id: short and long test acknowledgements,
 * completions and timeouts, test timestamps, status and data updates, and an extra-request
 * timeout.
 */
package lordetro.rpbluetoothcontrol;

public interface LightListener {
    void shortTestAckReceived(int id, boolean enabled, boolean ongoing, boolean charging);
    void shortTestFinished(int id);
    void longTestAckReceived(int id, boolean enabled, boolean ongoing, boolean charging, boolean arming);
    void longTestFinished(int id);
    void dataUpdated(int id, int flags);
    void lastShortTestReceived(int id, long timeStamp);
    void lastLongTestReceived(int id, long timeStamp);
    void StatusReceived(int id, int min, boolean charging, boolean lastResult);
    void lightAckReceived(int id);
    void shortTestTimeout(int id);

    void longTestTimeout(int id);

    void ReqExtraTimedOut(int id);
}
