/*
 * Runs as a background thread that polls the controller to track bridge connection, external power
 * and current node errors, and folds them into one warn flag and one error flag. While not paused,
 * each pass runs checkConnection, then checkStatusInterval only if connected, then checkBattery,
 * checkNodeErrors and updateCentralStatus. The combined result goes to the listener and to the
 * controller's updateCMS, and then the thread sleeps one second. Failures are debounced by
 * comparing stored System.currentTimeMillis timestamps against fixed intervals. requestStop,
 * requestPause, requestRun and checkForRestart steer the loop from other threads or after the
 * controller restarts.
 */
package lordetro.rpbluetoothcontrol;

import java.util.ArrayList;

public class CentralMonitor extends Thread {

    private static final String TAG = CentralMonitor.class.getSimpleName();

    /**
     * Millisecond-based units, so the intervals below read as multiples; for example TICKS_HOUR =
     * 60 * 60 * 1000 = 3,600,000 ms.
     */
    private final static long TICKS_MS = 1;
    private final static long TICKS_S = 1000 * TICKS_MS;
    private final static long TICKS_MIN = 60 * TICKS_S;
    private final static long TICKS_HOUR = 60 * TICKS_MIN;

    /**
     * While disconnected, a bridge scan is started again once more than 30 s have passed since the
     * last one.
     */
    private final static long BRIDGE_CHECK_INTERVAL = 30 * TICKS_S;
    /**
     * The bridge must stay disconnected for more than 12 hours after it was last seen connected
     * before the bridge failure flag is raised.
     */
    private final static long BRIDGE_FAILURE_INTERVAL = 12 * TICKS_HOUR;
    /**
     * Power must be missing for more than 5 s after it was last seen plugged in before the battery
     * failure flag is raised.
     */
    private final static long BATTERY_FAILURE_INTERVAL = 5 * TICKS_S;

    private static final Object monitor = new Object();
    private static final boolean mDebugLog = false;
    private static final boolean mExtraDebugLog = false;

    private static final long RUN_INTERVAL = 1 * TICKS_S;

    /**
     * All timestamps hold System.currentTimeMillis values and are seeded at the start of run().
     */
    public long bridgeCheckTimestamp = 0;
    public long bridgeFailureTimestamp = 0;
    public long batteryFailureTimestamp = 0;
    public long statusCheckTimestamp = 0;
    public long cloudPingTimestamp = 0;
    public long cloudSyncTimestamp = 0;

    private boolean failureFlagBridge = false;
    private boolean failureFlagBattery = false;
    /**
     * These are volatile because hasCentralError and hasCentralWarn read them from other threads
     * while the loop writes them.
     */
    private volatile boolean centralStatusError = false;
    private volatile boolean centralStatusWarn = false;

    private boolean mNodeWarnFlag = false;
    private boolean mNodeErrorFlag = false;
    private boolean mNodeTestErrorFlag = false;
    private boolean mNodeCommunicationErrorFlag = false;

    /**
     * This starts as true so the first disconnected pass counts as a transition and stores the
     * last connect time.
     */
    private boolean connected = true;
    private boolean pluggedIn = false;
    /**
     * These are volatile so that requestStop and requestPause, called from another thread, are
     * seen by the loop.
     */
    private volatile boolean running = true;
    private volatile boolean pausing = false;

    private boolean mainDestroyed = false;

    private boolean initialStatusCheck = false;
    private boolean initialBridgeCheck = false;

    /**
     * When set, these let a battery or bridge failure be written again even though its flag is
     * already raised; checkForRestart sets them.
     */
    private boolean recheckBattery = false;
    private boolean recheckBridge = false;

    private ActivityController mController;
    private CentralMonitorListener mCenMonListener;

    /**
     * The controller must also implement CentralMonitorListener, or the cast throws
     * ClassCastException.
     */
    public CentralMonitor(ActivityController con) {
        mController = con;
        mCenMonListener = (CentralMonitorListener) con;
    }

    /**
     * Once the controller reports that it was destroyed, mainDestroyed stays latched until
     * mainRestarted reports true.
     */
    public void checkForRestart() {
        if (mController.hasBeenDestroyed()) {
            boolean mainWasDestroyed = mainDestroyed;
            mainDestroyed = true;
        }

        if (mainDestroyed && mController.mainRestarted()) {
            mController.stopNotifications();
            mainDestroyed = false;
            recheckBattery = true;
            recheckBridge = true;
            //clear/reset all the values
            mController.stopSecondaryWarnSounds();
            // The loop ends only after the current pass finishes, and run() then calls
            // stopNotifications once more.
            requestStop();
        }
    }

    public void run() {

        try {

            mController.stopNotifications();

            initialStatusCheck = true;
            connected = true;
            running = true;
            // The failure window is restored from the controller's stored last connect time, so
            // the 12-hour count continues across restarts. A value of 0 means no time is stored,
            // so the count starts now.
            bridgeFailureTimestamp = mController.getLastConnect();
            if (bridgeFailureTimestamp == 0)
                bridgeFailureTimestamp = System.currentTimeMillis();
            bridgeCheckTimestamp = System.currentTimeMillis();
            batteryFailureTimestamp = System.currentTimeMillis();
            statusCheckTimestamp = System.currentTimeMillis();
            cloudPingTimestamp = System.currentTimeMillis();
            cloudSyncTimestamp = System.currentTimeMillis();
            // Raised flags are restored from the controller so that a failure already reported
            // stays reported after a restart.
            failureFlagBridge = mController.getBridgeFailureFlag();
            failureFlagBattery = mController.getPluggedInFailureFlag();

            while (running) {
                checkForRestart();

                // While paused, the loop only checks for a restart and sleeps 120 ms; no state is
                // checked or reported.
                if (pausing) {
                    Thread.sleep(120);
                } else {
                    checkConnection();

                    // Status requests are sent only while the bridge is connected.
                    if (connected) {
                        checkStatusInterval();
                    }

                    checkBattery();

                    checkNodeErrors();

                    updateCentralStatus();

                    if (mCenMonListener != null) {
                        checkForRestart();

                        mCenMonListener.updateCentralGUI(centralStatusWarn, centralStatusError);
                    }

                    // The controller receives the individual flags on every pass, not only when
                    // they change.
                    mController.updateCMS(failureFlagBridge, mNodeCommunicationErrorFlag, mNodeTestErrorFlag, failureFlagBattery, mNodeWarnFlag);

                    Thread.sleep(RUN_INTERVAL);
                }
            }

        } catch (Throwable th) {
            // Any Throwable ends the loop, including an InterruptedException from sleep; the
            // controller is then asked to restart the monitor.
            mController.restartCentralMonitor();
            th.printStackTrace();
        }

        mController.stopNotifications();
    }

    /**
     * All four flags are cleared first, so they reflect only this pass. If there is no central
     * mode data, they stay false.
     */
    public void checkNodeErrors() {
        mNodeWarnFlag = false;
        mNodeErrorFlag = false;
        mNodeTestErrorFlag = false;
        mNodeCommunicationErrorFlag = false;

        CentralModeData cmData = mController.getCurrentCMData();
        if (cmData == null) {
            return;
        }

        ArrayList<NodeError> errors = new ArrayList<>();
        // Only errors on nodes that belong to the current central mode object are counted.
        ArrayList<Integer> nodeIDs = mController.getObjectDeviceIDs(cmData.CMObjectId);

        //only show current errors, not history
        errors.addAll(mController.gatherErrors(false));

        for (NodeError nErr : errors) {

            // Test log entries are not counted as errors.
            if (nErr.errorCode == NodeError.ERROR_TESTLOG)
                continue;

            if (!nodeIDs.contains(nErr.nodeID))
                continue;

            if (nErr.errorCurrent) {
                try {
                    Node node = mController.getDevice(nErr.nodeID);
                    // Only error codes that the node marks as known raise flags.
                    if (node.NodeErrorsKnown.get(nErr.errorCode)) {
                        if (nErr.errorCode == NodeError.ERROR_COMMUNICATION) {

                            //autonomy time in hours, derived from the measured autonomy if available
                            int autoTimeSetting = 8;

                            // The default of 8 hours holds unless a checked autonomy value other
                            // than 0 or 255 exists. Values up to 11 map to 1 hour, values up to 35
                            // map to 3 hours, and anything higher maps to 8 hours. For example, 20
                            // maps to 3 hours.
                            if (node.NodeAutonomieChecked && node.NodeAutonomieReal != 0 && node.NodeAutonomieReal != 255) {

                                if (node.NodeAutonomieReal <= 11) {
                                    autoTimeSetting = 1;
                                } else if (node.NodeAutonomieReal <= 35) {
                                    autoTimeSetting = 3;
                                } else {
                                    autoTimeSetting = 8;
                                }

                            }

                            // One hour of grace is added. For a setting of 3, the error threshold
                            // is 4 * 3,600,000 = 14,400,000 ms since the communication failure.
                            long batteryErrorTime = autoTimeSetting + 1;
                            if ((System.currentTimeMillis() - node.NodeCommunicationFailure) > (batteryErrorTime * TICKS_HOUR)) {
                                mNodeErrorFlag = true;
                                mNodeCommunicationErrorFlag = true;
                            } else {
                                // Below the error threshold, a communication failure older than 30
                                // minutes (1,800,000 ms) raises only a warning.
                                if ((System.currentTimeMillis() - node.NodeCommunicationFailure) > 30 * 60 * 1000) {
                                    mNodeWarnFlag = true;
                                }
                            }
                        } else {
                            // Any other current, known error code counts as a test error.
                            mNodeErrorFlag = true;
                            mNodeTestErrorFlag = true;
                        }
                    }

                } catch (NodeNotFoundError ex) {
                    // A node that is not found is logged and skipped, so the remaining errors are
                    // still evaluated.
                    ex.printStackTrace();
                }
            }

        }

    }

    /**
     * If power is present, any battery failure is cleared. If power is missing, the failure is
     * raised only after more than 5 s have passed since the timer was last reset.
     */
    public void checkBattery() {

        if (!mController.isPluggedIn()) {
            if (pluggedIn) {
                //changed to disconnected
                pluggedIn = false;
            }

            // While recheckBattery is set, setPluggedInFailureFlag(true) is called again on every
            // pass past the interval.
            if ((!failureFlagBattery || recheckBattery) && (System.currentTimeMillis() - batteryFailureTimestamp) > BATTERY_FAILURE_INTERVAL) {
                failureFlagBattery = true;
                mController.setPluggedInFailureFlag(true);
            }
        } else {
            pluggedIn = true;
            if (failureFlagBattery) {
                //changed to plugged in
                failureFlagBattery = false;
                mController.setPluggedInFailureFlag(false);
            }
            //plugged in, reset the timer
            batteryFailureTimestamp = System.currentTimeMillis();
        }
    }

    /**
     * CMStatusInterval is in minutes. For example, 15 gives 15 * 60,000 = 900,000 ms between
     * status requests. The first call sends a request immediately; without central mode data,
     * later requests are not sent.
     */
    public void checkStatusInterval() {

        //delay comes from central mode data
        CentralModeData cmData = mController.getCurrentCMData();
        if (initialStatusCheck || (cmData != null && (System.currentTimeMillis() - statusCheckTimestamp) > cmData.CMStatusInterval * TICKS_MIN)) {

            initialStatusCheck = false;
            //send out status request to all lights
            mController.notifyStatusUpdate();

            statusCheckTimestamp = System.currentTimeMillis();
        }
    }

    /**
     * When disconnected, the last connect time is stored on the transition, scans are retried, and
     * failure is flagged after the 12-hour window. When connected, failure is cleared and both
     * timers are reset.
     */
    public void checkConnection() {
        //check connection and status of bridge
        //if not connected, scan for reconnect
        if (!mController.isBridgeConnected()) {
            if (connected) {
                //changed to disconnected
                connected = false;
                // bridgeFailureTimestamp is refreshed on every connected pass, so here it holds
                // the last time the bridge was seen connected.
                mController.setLastConnect(bridgeFailureTimestamp);
            }

            // The scan runs immediately if initialBridgeCheck is set; otherwise it runs every 30
            // s.
            if (initialBridgeCheck || ((System.currentTimeMillis() - bridgeCheckTimestamp) > BRIDGE_CHECK_INTERVAL)) {
                initialBridgeCheck = false;

                mController.startBridgeScan(true);

                bridgeCheckTimestamp = System.currentTimeMillis();
            }

            // While recheckBridge is set, setBridgeFailureFlag(true) is repeated on every pass
            // past the window.
            if ((!failureFlagBridge || recheckBridge) && (System.currentTimeMillis() - bridgeFailureTimestamp) > BRIDGE_FAILURE_INTERVAL) {
                failureFlagBridge = true;
                mController.setBridgeFailureFlag(true);
            }
        } else {
            initialBridgeCheck = false;
            if (!connected) {
                //changed to connected
                connected = true;
            }
            if (failureFlagBridge) {
                //changed back to working
                mController.setBridgeFailureFlag(false);
                failureFlagBridge = false;
            }
            //connected, reset timestamps
            bridgeFailureTimestamp = System.currentTimeMillis();
            bridgeCheckTimestamp = System.currentTimeMillis();

            // The last connect time is stored on every connected pass so that run() can resume the
            // failure window after a restart.
            mController.setLastConnect(bridgeFailureTimestamp);
        }
    }

    /**
     * Node warnings and battery failure give a warning, while node errors and bridge failure give
     * an error. Both flags can be true at once.
     */
    public void updateCentralStatus() {
        boolean warn = false, error = false;

        if (mNodeWarnFlag) warn = true;

        if (mNodeErrorFlag) error = true;

        if (failureFlagBridge) error = true;

        if (failureFlagBattery) warn = true;

        centralStatusWarn = warn;
        centralStatusError = error;

    }

    /**
     * These let other threads read the combined status computed by the loop.
     */
    public synchronized boolean hasCentralError() {
        return centralStatusError;
    }

    public synchronized boolean hasCentralWarn() {
        return centralStatusWarn;
    }

    /**
     * The loop checks this only at the top of each pass, so stopping can take up to one sleep
     * interval.
     */
    public synchronized void requestStop() {
        running = false;
    }

    public synchronized void requestPause() {
        pausing = true;
    }

    public synchronized void requestRun() {
        pausing = false;
    }

}
