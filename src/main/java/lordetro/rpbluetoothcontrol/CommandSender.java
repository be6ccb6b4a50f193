package lordetro.rpbluetoothcontrol;

/**
 * Interface for the part that puts a queued command on the air. The sender reports the end of
 * a transmission to the queue, which then hands over the next command.
 */
public interface CommandSender {

    /**
     * Sends a command to its destination.
     * @param command Command to send.
     */
    public void sendCommand(Command command);

}
