package lordetro.rpbluetoothcontrol;

/**
 * Both switches are compile-time constants, so changing one takes a rebuild.
 */
public class DebugLog {
    // Adjust one of the following switches to enable or disable log messages
    public static final boolean ALLOW_DEBUG_LOG = false;
    public static final boolean ALLOW_EXTRA_DEBUG_LOG = false;
}
