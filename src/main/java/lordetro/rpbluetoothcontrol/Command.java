/*
 * Bundles a named byte payload with a sender id, a type code, a network key and an optional
 * Runnable. Which fields get set depends on the constructor used.
 */
package lordetro.rpbluetoothcontrol;

public class Command {

    /**
     * Type codes for the type field; constructors without a type argument use
     * COMMAND_TYPE_GENERIC.
     */
    public static final int COMMAND_TYPE_GENERIC            = 0;
    public static final int COMMAND_TYPE_LIGHT_POWER        = 1;
    public static final int COMMAND_TYPE_DIMM_POWER         = 2;
    public static final int COMMAND_TYPE_DIMM_LEVEL         = 3;

    public String name;
    public Runnable finishRunner;
    public byte[] payload;
    public int sender;
    public int type;
    public String networkKey                = "";
    public boolean runAfterFinish           = false;

    /**
     * The first two constructors leave networkKey empty. None of the first three sets
     * finishRunner, so it stays null and runAfterFinish stays false.
     */
    public Command(String name, byte[] payload, int sender) {
        this.name = name;
        this.payload = payload;
        this.sender = sender;
        this.type = COMMAND_TYPE_GENERIC;
    }
    public Command(String name, byte[] payload, int sender, int commandType) {
        this.name = name;
        this.payload = payload;
        this.sender = sender;
        this.type = commandType;
    }
    public Command(String name, byte[] payload, int sender, int commandType, String networkKey) {
        this.name = name;
        this.payload = payload;
        this.sender = sender;
        this.type = commandType;
        this.networkKey = networkKey;
        this.runAfterFinish = false;
    }

    /**
     * Only this constructor stores a Runnable and sets runAfterFinish to true, even when the
     * Runnable passed is null.
     */
    public Command(String name, byte[] payload, int sender, int commandType, String networkKey, Runnable finishRunner) {
        this.name = name;
        this.payload = payload;
        this.sender = sender;
        this.type = commandType;
        this.networkKey = networkKey;
        this.runAfterFinish = true;
        this.finishRunner = finishRunner;
    }

}
