package lordetro.rpbluetoothcontrol;

/**
 * Interface for receiving strings in text fields.
 */
public interface TextListener {

    /**
     * Handles a received string in the specified line.
     * @param string Text received.
     * @param line Line for which text was received.
     */
    public void textChanged(String string, int line);

}
