package lordetro.rpbluetoothcontrol;

/**
 * Interface with handlers for results of short and long test interval update requests sent to connected devices.
 */
public interface TestTimeListener {

    /**
     * Handles a short interval update acknowledged response from the device with the specified local address.
     * @param addr Address of responding device.
     */
    public void shortIntervalUpdateAckReceived(int addr);

    /**
     * Handles a short interval update timeout response.
     * @param addr Address of device not responding to request.
     */
    public void shortIntervalUpdateTimeout(int addr);

    /**
     * Handles a long interval update acknowledged response from the device with the specified local address.
     * @param addr Address of responding device.
     */
    public void longIntervalUpdateAckReceived(int addr);

    /**
     * Handles a long interval update timeout response.
     * @param addr Address of device not responding to request.
     */
    public void longIntervalUpdateTimeout(int addr);

    /**
     * Handles a date update acknowledged response from the device with the specified local address.
     * @param addr Address of responding device.
     */
    public void shortDateUpdateAckReceived(int addr);

    /**
     * Handles a date update timeout response.
     * @param addr Address of device not responding to request.
     */
    public void shortDateUpdateTimeout(int addr);


    /**
     * Handles a date update acknowledged response from the device with the specified local address.
     * @param addr Address of responding device.
     */
    public void longDateUpdateAckReceived(int addr);

    /**
     * Handles a date update timeout response.
     * @param addr Address of device not responding to request.
     */
    public void longDateUpdateTimeout(int addr);

    /**
     * Handles an auto-enable update acknowledged response from the device with the specified local address.
     * @param addr Address of responding device.
     */
    public void autoEnableAckReceived(int addr);

    /**
     * Handles an auto-enable update timeout response.
     * @param addr Address of device not responding to request.
     */
    public void autoEnableTimeout(int addr);
}
