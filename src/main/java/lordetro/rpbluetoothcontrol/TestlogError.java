package lordetro.rpbluetoothcontrol;

/**
 * Describes an inconsistency in a device test log.
 */
public class TestlogError  extends Exception {
}
