/*
 * Five void callbacks, and only startBlocking takes an argument.
 */
package lordetro.rpbluetoothcontrol;

public interface CentralListener {
    void updateCentralGUI();

    void startShortTests();

    void startLongTests();

    void startStatusRequests();

    void startBlocking(boolean b);
}
