package lordetro.rpbluetoothcontrol;

/**
 * Interface with handlers for results of nodestate update requests sent to connected devices.
 */
public interface TestStatusListener {

    /**
     * Handles a nodestate update acknowledged response from the device with the specified local address.
     * @param addr Address of responding device.
     */
    public void NodestateReceived(int addr);

    /**
     * Handles a nodestate update timeout response.
     * @param addr Address of device not responding to request.
     */
    public void NodestateTimedOut(int addr);

    /**
     * Handles a nodestate update cancellation.
     * @param addr Address of device for which request was cancelled.
     */
    public void NodestateCanceled(int addr);
}
