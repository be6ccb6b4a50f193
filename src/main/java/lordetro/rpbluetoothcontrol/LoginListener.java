/*
 * Callbacks the controller uses to report login progress, login results and cloud-check outcomes.
 */
package lordetro.rpbluetoothcontrol;

public interface LoginListener {
    void LoginResult(MainActivity.LoginLevel result);
    void LoginStarted();
    void LoginFinished(boolean success, String message);
    void StartCentralLogin();
    void CloudCheckResult(int result);
}
