/*
 * Single callback whose boolean result goes back to the caller.
 */
package lordetro.rpbluetoothcontrol;

public interface BackListener {
    boolean BackPressed();
}
