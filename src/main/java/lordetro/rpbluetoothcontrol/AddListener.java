/*
 * Single-method callback that hands one int to its implementer.
 */
package lordetro.rpbluetoothcontrol;

public interface AddListener {
    void addNodeClick(int i);
}
