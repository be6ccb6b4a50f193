/*
 * Callback contract reporting a device disassociation result and a number.
 */
package lordetro.rpbluetoothcontrol;

public interface DisassociationListener {
    void deviceDisassociated(boolean disassociated);
    void disassociatedNumber(int number);
}
