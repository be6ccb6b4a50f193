/*
 * Encodes outgoing commands for remote nodes and decodes their replies, working through an
 * ActivityController that queues frames, holds the Node records and receives every result
 * callback. Incoming frames enter through sortMessage, which dispatches on byte 0 to a handler
 * that updates the Node and cancels the matching pending timer. Most requests store a retry
 * Runnable per destination in one of the timeout maps and post it with a randomised delay; each
 * firing resends and bumps a counter until TIMEOUT_NUMBER, then reports a timeout. Netstate and
 * testlog downloads exchange numbered packet pairs and share downloadID, currentPacket and the
 * download flags, so only one runs at a time.
 */
package lordetro.rpbluetoothcontrol;

import android.app.Activity;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Random;

public class CommunicationCenter {
    private static final String TAG = "CommunicationCenter";
    private static final boolean mDebugLog = false;
    private static final boolean mExtraDebugLog = false;

    /**
     * Serves both as the minimum RPC frame length and as the value byte 1 of an incoming RPC frame
     * must hold; every outgoing RPC frame built in this class sets payload[1] to 5 to match.
     */
    private static final int RPC_HEADER_SIZE = 5;
    /**
     * Limit on resends made by a retry runnable after the first send; the runnables test the
     * counter with "< 10", so one request goes out at most 11 times before its timed-out callback
     * runs.
     */
    private static final int TIMEOUT_NUMBER = 10;
    /**
     * Base delay in milliseconds before a retry runnable fires; setTimeout adds a random 0 to 1999
     * on top, so with these constants every retry waits between 1500 and 3499 ms.
     */
    private static final int TIMEOUT_TIME = 1500;
    /**
     * Exclusive upper bound of the random extra delay; it is passed to Random.nextInt, so it must
     * stay positive or every setTimeout call throws.
     */
    private static final int TIMEOUT_TIME_RANDOM = 2000;

    /**
     * Owner of the outgoing queue, the Node records and all result callbacks; every send, node
     * lookup and timer in this class goes through it.
     */
    private ActivityController mController;
    /**
     * Serial number of the last RPC frame sent; as a byte it wraps from 127 to -128 in
     * getNextSerno.
     */
    private byte lastRPCSerno;

    /**
     * Nodes collected during a netstate download; cleared when a download starts and handed to the
     * controller when it finishes, is cancelled or fails in progress.
     */
    private ArrayList<Node> tempNetstate = new ArrayList<>();
    /**
     * Log being filled by the current testlog download; each start replaces it with a new
     * instance, so a log delivered earlier is not touched afterwards.
     */
    private TestLog tempTestlog = new TestLog();
    /**
     * Half-built testlog entry: the even packet of a pair fills its number and time, the following
     * odd packet fills size, flags and battery readings.
     */
    private TestResult tempTestentry = new TestResult();
    /**
     * Half-built netstate entry: the even packet sets its time, the odd packet its address and
     * last test, after which a copy goes into tempNetstate.
     */
    private Node tempNode = new Node(0, 0, "");

    // timeout lists
    private LinkedHashMap<Integer, Runnable> lightTOs = new LinkedHashMap<>();
    /**
     * Each timeout map holds at most one retry Runnable per node address; keeping the exact
     * instance that was posted is what lets cancelTimeout withdraw it later, and put replaces the
     * stored entry each time a request is resent.
     */
    private LinkedHashMap<Integer, Runnable> dimmTOs = new LinkedHashMap<>();
    private LinkedHashMap<Integer, Runnable> dimmLvlTOs = new LinkedHashMap<>();
    private LinkedHashMap<Integer, Runnable> configTOs = new LinkedHashMap<>();
    private LinkedHashMap<Integer, Runnable> temperatureTOs = new LinkedHashMap<>();
    private LinkedHashMap<Integer, Runnable> autonomieTOs = new LinkedHashMap<>();
    private LinkedHashMap<Integer, Runnable> emergencyTOs = new LinkedHashMap<>();
    private LinkedHashMap<Integer, Runnable> longTOs = new LinkedHashMap<>();
    private LinkedHashMap<Integer, Runnable> shortTOs = new LinkedHashMap<>();
    private LinkedHashMap<Integer, Runnable> nodeTOs = new LinkedHashMap<>();
    private LinkedHashMap<Integer, Runnable> tlReqTOs = new LinkedHashMap<>();
    private LinkedHashMap<Integer, Runnable> tlAckTOs = new LinkedHashMap<>();
    private LinkedHashMap<Integer, Runnable> nsReqTOs = new LinkedHashMap<>();
    private LinkedHashMap<Integer, Runnable> nsAckTOs = new LinkedHashMap<>();
    private LinkedHashMap<Integer, Runnable> generic1TOs = new LinkedHashMap<>();
    private LinkedHashMap<Integer, Runnable> generic2TOs = new LinkedHashMap<>();
    private LinkedHashMap<Integer, Runnable> generic3TOs = new LinkedHashMap<>();
    private LinkedHashMap<Integer, Runnable> generic4TOs = new LinkedHashMap<>();
    private LinkedHashMap<Integer, Runnable> generic5TOs = new LinkedHashMap<>();
    private LinkedHashMap<Integer, Runnable> generic6TOs = new LinkedHashMap<>();
    private LinkedHashMap<Integer, Runnable> generic7TOs = new LinkedHashMap<>();
    private LinkedHashMap<Integer, Runnable> generic8TOs = new LinkedHashMap<>();
    private LinkedHashMap<Integer, Runnable> generic9TOs = new LinkedHashMap<>();
    private LinkedHashMap<Integer, Runnable> reqExtraTOs = new LinkedHashMap<>();

    /**
     * Request code of the last reqExtra frame per destination; handleStatus stops the reqExtra
     * retry only when no code is stored or the reply's byte 1 equals the stored code.
     */
    private LinkedHashMap<Integer, Integer> reqExtraCodes = new LinkedHashMap<>();

    /**
     * The download start methods refuse to begin while any of these three flags is set, which is
     * what lets downloadID, currentPacket and the counters serve one download at a time.
     */
    private boolean nodestateDownloading = false;
    private boolean netstateDownloading = false;
    /**
     * When true, every netstate request and retry goes to a node picked at random from
     * downloadGroup instead of a fixed address.
     */
    private boolean netstateFromGroup = false;
    private boolean testlogDownloading = false;
    /**
     * Set by cancelDownload(); the running download acts on it at its next packet, ack or request,
     * and stopDownload clears it again.
     */
    private boolean cancelDownload = false;

    /**
     * Packet number bytes of the last acknowledgement, kept so an ack retry can resend the same
     * number without access to the original message.
     */
    private byte testlogPacketL = 0x00;
    private byte testlogPacketH = 0x00;
    private byte netstatePacketL = 0x00;
    private byte netstatePacketH = 0x00;

    /**
     * downloadID is the node a download talks to and 0 when none is running; the download handlers
     * drop packets from any other sender.
     */
    private int downloadGroup = 0;
    private int downloadID = 0;
    /**
     * Next expected packet number of the running download: higher numbers are dropped, an equal
     * one is processed, lower ones are only acknowledged again.
     */
    private int currentPacket = 0;
    /**
     * Entry count the node reports in each odd testlog packet; it is only passed to the controller
     * together with the entry number.
     */
    private int testlogSize = 0;
    /**
     * Retry counters for the download request and ack timers; reset to 0 whenever an expected
     * packet arrives, so the limit applies per packet, not per download.
     */
    private int testlogCounter = 0;
    private int netstateCounter = 0;
    /**
     * Entry number the current testlog request starts from; continueTestLog moves it past entries
     * already complete.
     */
    private int testlogStart = 0;

    // Constructor
    public CommunicationCenter(ActivityController mController) {
        this.mController = mController;
        // Seeds the serial with one random byte, so numbering starts from a random value rather
        // than from 0 for each instance.
        byte[] randombyte = new byte[1];
        Random r = new Random();
        r.nextBytes(randombyte);
        this.lastRPCSerno = randombyte[0];
    }


    // service methods
    public void clearTOs() {
        // Keys are copied into a separate list before looping because removing entries from a
        // LinkedHashMap while iterating its own key set would throw
        // ConcurrentModificationException; the same list is cleared and refilled for each timeout
        // map. reqExtraCodes and the download flags keep their values.
        ArrayList<Integer> nodeIds = new ArrayList<>();
        nodeIds.addAll(lightTOs.keySet());
        for (int nodeID : nodeIds) {
            cancelTimeout(lightTOs.get(nodeID));
            lightTOs.remove(nodeID);
        }
        nodeIds.clear();
        nodeIds.addAll(dimmTOs.keySet());
        for (int nodeID : nodeIds) {
            cancelTimeout(dimmTOs.get(nodeID));
            dimmTOs.remove(nodeID);
        }
        nodeIds.clear();
        nodeIds.addAll(dimmLvlTOs.keySet());
        for (int nodeID : nodeIds) {
            cancelTimeout(dimmLvlTOs.get(nodeID));
            dimmLvlTOs.remove(nodeID);
        }
        nodeIds.clear();
        nodeIds.addAll(configTOs.keySet());
        for (int nodeID : nodeIds) {
            cancelTimeout(configTOs.get(nodeID));
            configTOs.remove(nodeID);
        }
        nodeIds.clear();
        nodeIds.addAll(temperatureTOs.keySet());
        for (int nodeID : nodeIds) {
            cancelTimeout(temperatureTOs.get(nodeID));
            temperatureTOs.remove(nodeID);
        }
        nodeIds.clear();
        nodeIds.addAll(autonomieTOs.keySet());
        for (int nodeID : nodeIds) {
            cancelTimeout(autonomieTOs.get(nodeID));
            autonomieTOs.remove(nodeID);
        }
        nodeIds.clear();
        nodeIds.addAll(emergencyTOs.keySet());
        for (int nodeID : nodeIds) {
            cancelTimeout(emergencyTOs.get(nodeID));
            emergencyTOs.remove(nodeID);
        }
        nodeIds.clear();
        nodeIds.addAll(longTOs.keySet());
        for (int nodeID : nodeIds) {
            cancelTimeout(longTOs.get(nodeID));
            longTOs.remove(nodeID);
        }
        nodeIds.clear();
        nodeIds.addAll(shortTOs.keySet());
        for (int nodeID : nodeIds) {
            cancelTimeout(shortTOs.get(nodeID));
            shortTOs.remove(nodeID);
        }
        nodeIds.clear();
        nodeIds.addAll(nodeTOs.keySet());
        for (int nodeID : nodeIds) {
            cancelTimeout(nodeTOs.get(nodeID));
            nodeTOs.remove(nodeID);
        }
        nodeIds.clear();
        nodeIds.addAll(tlReqTOs.keySet());
        for (int nodeID : nodeIds) {
            cancelTimeout(tlReqTOs.get(nodeID));
            tlReqTOs.remove(nodeID);
        }
        nodeIds.clear();
        nodeIds.addAll(tlAckTOs.keySet());
        for (int nodeID : nodeIds) {
            cancelTimeout(tlAckTOs.get(nodeID));
            tlAckTOs.remove(nodeID);
        }
        nodeIds.clear();
        nodeIds.addAll(nsReqTOs.keySet());
        for (int nodeID : nodeIds) {
            cancelTimeout(nsReqTOs.get(nodeID));
            nsReqTOs.remove(nodeID);
        }
        nodeIds.clear();
        nodeIds.addAll(nsAckTOs.keySet());
        for (int nodeID : nodeIds) {
            cancelTimeout(nsAckTOs.get(nodeID));
            nsAckTOs.remove(nodeID);
        }
        nodeIds.clear();
        nodeIds.addAll(generic1TOs.keySet());
        for (int nodeID : nodeIds) {
            cancelTimeout(generic1TOs.get(nodeID));
            generic1TOs.remove(nodeID);
        }
        nodeIds.clear();
        nodeIds.addAll(generic2TOs.keySet());
        for (int nodeID : nodeIds) {
            cancelTimeout(generic2TOs.get(nodeID));
            generic2TOs.remove(nodeID);
        }
        nodeIds.clear();
        nodeIds.addAll(generic3TOs.keySet());
        for (int nodeID : nodeIds) {
            cancelTimeout(generic3TOs.get(nodeID));
            generic3TOs.remove(nodeID);
        }
        nodeIds.clear();
        nodeIds.addAll(generic4TOs.keySet());
        for (int nodeID : nodeIds) {
            cancelTimeout(generic4TOs.get(nodeID));
            generic4TOs.remove(nodeID);
        }
        nodeIds.clear();
        nodeIds.addAll(generic5TOs.keySet());
        for (int nodeID : nodeIds) {
            cancelTimeout(generic5TOs.get(nodeID));
            generic5TOs.remove(nodeID);
        }
        nodeIds.clear();
        nodeIds.addAll(generic6TOs.keySet());
        for (int nodeID : nodeIds) {
            cancelTimeout(generic6TOs.get(nodeID));
            generic6TOs.remove(nodeID);
        }
        nodeIds.clear();
        nodeIds.addAll(generic7TOs.keySet());
        for (int nodeID : nodeIds) {
            cancelTimeout(generic7TOs.get(nodeID));
            generic7TOs.remove(nodeID);
        }
        nodeIds.clear();
        nodeIds.addAll(generic8TOs.keySet());
        for (int nodeID : nodeIds) {
            cancelTimeout(generic8TOs.get(nodeID));
            generic8TOs.remove(nodeID);
        }
        nodeIds.clear();
        nodeIds.addAll(generic9TOs.keySet());
        for (int nodeID : nodeIds) {
            cancelTimeout(generic9TOs.get(nodeID));
            generic9TOs.remove(nodeID);
        }
        nodeIds.clear();
        nodeIds.addAll(reqExtraTOs.keySet());
        for (int nodeID : nodeIds) {
            cancelTimeout(reqExtraTOs.get(nodeID));
            reqExtraTOs.remove(nodeID);
        }
    }

    /**
     * Entry point for every received frame. Any frame from a known node, even an empty one, first
     * counts as a sign of life, then byte 0 selects a handler; unknown type bytes are ignored. If
     * the sender is not a known node, getDevice throws and the frame is dropped before dispatch.
     */
    public void sortMessage(byte[] message, int sender, String networkKey) {
        try {
            Node node = mController.getDevice(sender);
            // Last-seen time and the updated flag are refreshed before the content is checked, so
            // even a frame no handler accepts keeps the node marked as present.
            node.NodeLastSeen = mController.getUtcTimestamp();
            node.NodeUpdated = true;

            // Error 1 is cleared on every frame; only when it was known before is the change
            // recorded with the current time, the node marked for upload and its errors rechecked.
            node.NodeErrorsSaved.put(1, false);
            if (node.NodeErrorsKnown.get(1)) {
                node.putError(1, false, mController.getCurrentUnixTime(), (Activity) mController);
                node.NodeUploaded = false;
                mController.recheckNodeErrors(sender);
            }

            // A null or empty frame still updates the node above but reaches no handler.
            if ((message != null) && (message.length > 0)) {
                // Request types sent by this class pair with reply types here, e.g. a generic1
                // request of type 30 is answered with 29 and acknowledged with 44 carrying 0x11;
                // RPC requests and replies both use type 6.
                switch (message[0]) {
                    case 6:
                        handleRPC(message, sender, networkKey);
                        break;
                    case 18:
                        handleNetstate(message, sender, networkKey);
                        break;
                    case 19:
                        handleTestlog(message, sender, networkKey);
                        break;
                    case 22:
                        // 22 ends a netstate download and 23 a testlog download; both go through
                        // finishDownload, which checks sender and packet number.
                        finishDownload(false, sender, message);
                        break;
                    case 23:
                        finishDownload(true, sender, message);
                        break;
                    case 24:
                        handleNodestate(message, sender);
                        break;
                    case 25:
                        handleConfig(message, sender);
                        break;
                    case 27:
                        handleTestfin(message, sender, networkKey);
                        break;
                    case 29:
                        handleGeneric(message, sender, 1);
                        break;
                    case 32:
                        handleGeneric(message, sender, 2);
                        break;
                    case 35:
                        handleGeneric(message, sender, 3);
                        break;
                    case 38:
                        handleGeneric(message, sender, 4);
                        break;
                    case 41:
                        handleGeneric(message, sender, 5);
                        break;
                    case 44:
                        handleGenericAck(message, sender);
                        break;
                    case 45:
                        handleTemperature(message, sender);
                        break;
                    case 47:
                        handleAutonomie(message, sender, networkKey);
                        break;
                    case 50:
                        handleEmergency(message, sender);
                        break;
                    case 52:
                        handleGeneric(message, sender, 6);
                        break;
                    case 55:
                        handleGeneric(message, sender, 7);
                        break;
                    case 58:
                        handleGeneric(message, sender, 8);
                        break;
                    case 61:
                        handleGeneric(message, sender, 9);
                        break;
                    case 65:
                        handleStatus(message, sender);
                        break;
                }
            }
        } catch (NodeNotFoundError e) {
        }

    }

    /**
     * Decodes type 6 frames: byte 4 holds the RPC id shifted left by one, with the low bit set on
     * replies. E.g. byte 4 = 79 gives id 39 with low bit 1, a reply, while the commands sent here
     * use the even values 78, 82, 86 and 90. Returns false only for a frame shorter than the
     * header or with a wrong byte 1; unhandled ids still return true.
     */
    public boolean handleRPC(byte[] message, int sender, String networkKey) {
        // Invalid message
        if (message.length < RPC_HEADER_SIZE) return false;
        // Wrong type
        if (message[1] != RPC_HEADER_SIZE) return false;
        // Bytes are signed, so a byte 4 of 0x80 or more gives a negative id and a remainder of 0
        // or -1, and such frames match none of the cases below.
        int rpc_id = message[4] >> 1;
        if (message[4] % 2 == 1) {
            // A reply carries the request's id: 41 answers frames sent with byte 4 = 82, 43 those
            // sent with 86, and 39 those sent with 78.
            switch (rpc_id) {
                case 39:
                    // A 10-byte reply whose byte 6 is none of the three marker values carries the
                    // node's real state: byte 6 with all of bits 0x0E set means light on, byte 7
                    // with all of 0x0F set means dim power on, byte 9 is the dim level. E.g. byte
                    // 6 = 0x0E gives on, 0x0C gives off.
                    if ((message.length == 10) && (message[6] != (byte) 0x77)
                            && (message[6] != (byte) 0x66) && (message[6] != (byte) 0x55)) {
                        try {
                            Node node = mController.getDevice(sender);
                            boolean oldReal = node.NodeLightReal;
                            node.NodeLightReal = ((message[6] & 0x0E) == 0x0E);
                            node.NodeDimmPowerReal = ((message[7] & 0x0F) == 0x0F);
                            node.NodeDimmLevelReal = (message[9] & 0xFF);
                            // The first status after NodeLightReceived was cleared always notifies
                            // and resets the light retry counter; later ones notify only when the
                            // on/off state changed.
                            if (!node.NodeLightReceived) {
                                node.NodeLightCounter = 0;
                                node.NodeLightReceived = true;
                                mController.lightAckReceived(sender);
                            } else if (oldReal != node.NodeLightReal) {
                                mController.lightAckReceived(sender);
                            }
                        } catch (NodeNotFoundError ex) {
                            ex.printStackTrace();
                        }
                    } else if ((message.length == 10) && (message[6] == (byte) 0x66)) {
                        if (longTOs.containsKey(sender)) {
                            cancelTimeout(longTOs.get(sender));
                            longTOs.remove(sender);
                        }
                        mController.dateLongAckReceived(sender, networkKey);
                    } else if ((message.length == 10) && (message[6] == (byte) 0x55)) {
                        if (shortTOs.containsKey(sender)) {
                            cancelTimeout(shortTOs.get(sender));
                            shortTOs.remove(sender);
                        }
                        mController.dateShortAckReceived(sender, networkKey);
                    }
                    break;
                case 41:
                    // The short retry is cancelled before the length check, so even a truncated id
                    // 41 reply stops resending.
                    if (shortTOs.containsKey(sender)) {
                        cancelTimeout(shortTOs.get(sender));
                        shortTOs.remove(sender);
                    }
                    if (message.length < 10) break;
                    // Bytes 6–9 form a big-endian value; anything but the four marker values is
                    // forwarded as a plain value. E.g. bytes 00 00 12 34 give 0x1234 and go to
                    // lastShortAckReceived.
                    long shortTester = ((message[6] & 0xFF) << 24) | ((message[7] & 0xFF) << 16) | ((message[8] & 0xFF) << 8) | (message[9] & 0xFF);
                    if (shortTester != 0x77777777 && shortTester != 0xCCCC
                            && shortTester != 0xFFAAAA && shortTester != 0xBBBB) {
                        mController.lastShortAckReceived(sender, shortTester);
                        break;
                    }
                    // For marker replies, byte 7 = 0xFF means success, BB BB in bytes 8–9 a long
                    // test and CC CC light not ready. E.g. 00 FF AA AA (0xFFAAAA) gives success
                    // with neither flag, 00 00 CC CC failure with lightNotReady, while 77 77 77 77
                    // takes the interval branch below.
                    if ((message.length == 10) && (message[6] != (byte) 0x77)) {
                        try {
                            mController.getDevice(sender);
                            boolean success = (message[7] == (byte) 0xFF);
                            boolean longTest = ((message[8] == (byte) 0xBB) && (message[9] == (byte) 0xBB));
                            boolean lightNotReady = ((message[8] == (byte) 0xCC) && (message[9] == (byte) 0xCC));
                            mController.shortTestAckReceived(sender, success, longTest, lightNotReady);
                        } catch (NodeNotFoundError ex) {
                            ex.printStackTrace();
                        }
                    } else if ((message.length == 10) && (message[6] == (byte) 0x77)) {
                        mController.intervalShortAckReceived(sender, networkKey);
                    }
                    break;
                case 43:
                    // As in case 41, the long retry stops before any content check.
                    if (longTOs.containsKey(sender)) {
                        cancelTimeout(longTOs.get(sender));
                        longTOs.remove(sender);
                    }
                    if (message.length == 10) {
                        // FF BB BB in bytes 7–9 reports a successful long test and clears the
                        // boost-charge debug flag before the debug view is refreshed.
                        if ((message[7] == (byte) 0xFF) && (message[8] == (byte) 0xBB)
                                && (message[9] == (byte) 0xBB)) {
                            boolean success = true;
                            boolean longTest = true;
                            boolean lightNotReady = false;
                            try {
                                Node node = mController.getDevice(sender);
                                mController.longTestAckReceived(sender, success, longTest, lightNotReady, false);
                                node.NodeDebugLongTestBoostChargeError = false;
                                mController.debugDetailsUpdate(sender);
                            } catch (NodeNotFoundError ex) {
                                ex.printStackTrace();
                            }
                        } else if ((message[6] == 0x00) && (message[7] == 0x00)
                                && (((message[8] == (byte) 0xEE) && (message[9] == (byte) 0xCC))
                                || ((message[8] == (byte) 0xDD) && (message[9] == (byte) 0xCC))
                                || ((message[8] == (byte) 0xCC) && (message[9] == (byte) 0xCC))
                                || ((message[8] == (byte) 0xAA) && (message[9] == (byte) 0xAA)))) {
                            boolean success = false;
                            boolean longTest = false;
                            boolean lightNotReady = false;
                            if (message[9] == (byte) 0xCC) lightNotReady = true;
                            boolean lightNotReadyBecauseNotCharged = false;
                            if ((message[8] == (byte) 0xDD) && (message[9] == (byte) 0xCC)) {
                                lightNotReadyBecauseNotCharged = true;
                            }
                            try {
                                Node node = mController.getDevice(sender);
                                mController.longTestAckReceived(sender, success, longTest, lightNotReady, lightNotReadyBecauseNotCharged);
                                node.NodeDebugLongTestBoostChargeError = lightNotReadyBecauseNotCharged;
                                mController.debugDetailsUpdate(sender);
                            } catch (NodeNotFoundError ex) {
                                ex.printStackTrace();
                            }
                        } else {
                            // Any other 10-byte reply is read as a 32-bit value: the marker
                            // 0x77777777 reports the interval, anything else is passed on as the
                            // last long test value.
                            long tester = ((message[6] & 0xFF) << 24) | ((message[7] & 0xFF) << 16) | ((message[8] & 0xFF) << 8) | (message[9] & 0xFF);
                            if (tester == 0x77777777) {
                                mController.intervalLongAckReceived(sender, networkKey);
                            } else {
                                mController.lastLongAckReceived(sender, tester);
                            }
                        }
                    }
                    break;
            }
        } else {
            // Requests from a node: id 40 (byte 4 = 80) is answered with the current time through
            // sendUnixTime; other ids are ignored but still return true.
            switch (rpc_id) {
                case 40:
                    sendUnixTime(sender, networkKey);
                    break;
            }
        }
        return true;
    }

    /**
     * Parses a type 24 frame into a fresh Node carrying only the sender address, the current time
     * and a TestResult, which the controller merges through addNodestate. Bytes 2–3 and 4–5 are
     * big-endian battery readings, 6–9 the test time, and bit 7 of byte 1 marks a long test, e.g.
     * flags 0x81 give a long test.
     */
    public boolean handleNodestate(byte[] message, int sender) {
        // Invalid message
        if (message.length < 10) return false;
        Node updateNode = new Node(sender, 0, "");
        updateNode.NodeLastTime = mController.getCurrentUnixTime();
        TestResult temp = new TestResult();
        temp.TestFlags = message[1];
        temp.TestBatteryBefore = ((message[2] & 0xFF) << 8) | (message[3] & 0xFF);
        temp.TestBatteryAfter = ((message[4] & 0xFF) << 8) | (message[5] & 0xFF);
        temp.TestTime = ((message[6] & 0xFF) << 24) | ((message[7] & 0xFF) << 16) | ((message[8] & 0xFF) << 8) | (message[9] & 0xFF);
        temp.TestLong = (((temp.TestFlags >> 7) & 1) == 1);
        // Errors are checked before the result is attached; checkForError gets false here, while
        // handleTestlog passes true for downloaded entries.
        mController.checkForError(temp, sender, false);
        updateNode.NodeLastTest = temp;
        // The test time fills either the capacity-test or the function-test time according to the
        // long flag; the other one is not set on this Node.
        if (temp.TestLong) {
            updateNode.NodeLastCapacityTest = temp.TestTime;
        } else {
            updateNode.NodeLastFunctionTest = temp.TestTime;
        }
        mController.addNodestate(updateNode);
        // The controller hears about completion only when a nodestate request was pending for this
        // sender, so an unsolicited frame still updates the node but raises no callback.
        if ((nodeTOs.containsKey(sender))) {
            cancelTimeout(nodeTOs.get(sender));
            mController.NodestateReceived(sender);
        }
        return true;
    }

    /**
     * Processes one packet of a netstate download. Packets come in pairs: an even number carries
     * an age, the next odd one the node address and its last test, which completes one entry.
     * Returns false when no download runs, the sender is not downloadID, the packet is ahead of
     * currentPacket or the frame is too short.
     */
    public boolean handleNetstate(byte[] message, int sender, String networkKey) {
        // Invalid message
        if (message.length < 9) return false;
        // No netstate download in progress
        if (!netstateDownloading) return false;
        // Wrong sender
        if (sender != downloadID) return false;
        // Invalid order, packet missed
        int packet_number = ((message[1] & 0xFF) << 8) | (message[2] & 0xFF);
        // A number above currentPacket means a packet was missed; no ack is sent for it, and
        // whichever request or ack timer is pending keeps running.
        if (currentPacket < packet_number) return false;
        // Expected packet; already received packets are only acknowledged again
        if (currentPacket == packet_number) {
            // An expected packet resets the retry counter and stops the timer that waited for it:
            // the request timer for packet 0, the ack timer for every later one.
            netstateCounter = 0;
            if (currentPacket == 0) {
                cancelTimeout(nsReqTOs.get(downloadID));
                mController.NetstateDownloadStarted();
            } else {
                cancelTimeout(nsAckTOs.get(downloadID));
            }

            if ((packet_number % 2) == 0) {
                if (message.length < 9) return false;
                // Each pair starts from a fresh Node so fields of the previous entry do not carry
                // over into the next one.
                tempNode = new Node(0, 0, "");
                // Bytes 3–8 form a 48-bit big-endian age, divided by 1,000,000 and subtracted from
                // the current time. E.g. 5,000,000,000 becomes 5000, so the entry's time is now
                // minus 5000.
                long time_sub = ((message[3] & 0xFFL) << 40) | ((message[4] & 0xFFL) << 32)
                        | ((message[5] & 0xFFL) << 24) | ((message[6] & 0xFFL) << 16)
                        | ((message[7] & 0xFFL) << 8) | (message[8] & 0xFFL);
                time_sub = (time_sub / 1000) / 1000;
                tempNode.NodeLastTime = mController.getCurrentUnixTime() - time_sub;
            } else {
                if (message.length < 10) return false;
                // The odd packet needs 10 bytes: address in 3–4, flags in 5, battery readings in
                // 6–7 and 8–9; the test time is taken from the even packet of the pair.
                tempNode.NodeNetworkAddress = ((message[3] & 0xFF) << 8) | (message[4] & 0xFF);
                TestResult temp = new TestResult();
                temp.TestFlags = message[5] & 0xFF;
                temp.TestBatteryBefore = ((message[6] & 0xFF) << 8) | (message[7] & 0xFF);
                temp.TestBatteryAfter = ((message[8] & 0xFF) << 8) | (message[9] & 0xFF);
                temp.TestTime = tempNode.NodeLastTime;
                temp.TestLong = (((temp.TestFlags >> 7) & 1) == 1);
                mController.checkForError(temp, tempNode.NodeNetworkAddress, false);
                tempNode.NodeLastTest = temp;
                // A copy is stored so that later writes to tempNode do not change entries already
                // in the list.
                tempNetstate.add(new Node(tempNode));
                mController.NetstateResultReceived();
            }
            // currentPacket advances only for the expected packet, so a repeated packet is
            // acknowledged again without being stored twice.
            currentPacket++;
        }
        // Byte 2 is passed as the low and byte 1 as the high half, so the ack echoes the same
        // number, e.g. bytes 01 02 are acknowledged as packet 258.
        sendNetstateAck(message[2], message[1], sender, networkKey);
        // After a cancel, the ack just queued carried the cancel marker; the download ends here
        // and the partial list is delivered with success false.
        if (cancelDownload) {
            netstateDownloading = false;
            mController.NetstateLoaded(false, tempNetstate);
        }

        return true;
    }

    /**
     * Processes one testlog packet with the same ordering rules as handleNetstate. An even packet
     * holds the entry number (bytes 3–4) and time (5–8); the next odd packet holds the log size,
     * flags and two battery readings, after which the entry is added to tempTestlog and may update
     * the node.
     */
    public boolean handleTestlog(byte[] message, int sender, String networkKey) {
        // Invalid message
        if (message.length < 9) return false;
        // No testlog download in progress
        if (!testlogDownloading) return false;
        // Wrong sender
        if (sender != downloadID) return false;
        // Invalid order, packet missed
        int packet_number = ((message[1] & 0xFF) << 8) | (message[2] & 0xFF);
        if (currentPacket < packet_number) return false;
        // Expected packet; already received packets are only acknowledged again
        if (currentPacket == packet_number) {
            testlogCounter = 0;
            if (currentPacket == 0) {
                cancelTimeout(tlReqTOs.get(downloadID));
                mController.TestlogDownloadStarted();
            } else {
                cancelTimeout(tlAckTOs.get(downloadID));
            }

            if ((packet_number % 2) == 0) {
                // First packet in a row
                tempTestentry = new TestResult();
                tempTestentry.TestNumber = ((message[3] & 0xFF) << 8) | (message[4] & 0xFF);
                tempTestentry.TestTime = ((message[5] & 0xFF) << 24) | ((message[6] & 0xFF) << 16) | ((message[7] & 0xFF) << 8) | (message[8] & 0xFF);
            } else {
                if (message.length < 10) return false;
                testlogSize = ((message[3] & 0xFF) << 8) | (message[4] & 0xFF);
                tempTestentry.TestFlags = message[5] & 0xFF;
                tempTestentry.TestBatteryBefore = ((message[6] & 0xFF) << 8) | (message[7] & 0xFF);
                tempTestentry.TestBatteryAfter = ((message[8] & 0xFF) << 8) | (message[9] & 0xFF);
                tempTestentry.TestLong = (((tempTestentry.TestFlags >> 7) & 1) == 1);
                TestResult result = new TestResult(tempTestentry);
                try {
                    Node downloadNode = mController.getDevice(downloadID);
                    // Capacity and function test times on the node only move forward: an older log
                    // entry never replaces a newer time.
                    if (tempTestentry.TestLong) {
                        if (tempTestentry.TestTime > downloadNode.NodeLastCapacityTest) {
                            downloadNode.NodeLastCapacityTest = tempTestentry.TestTime;
                        }
                    } else {
                        if (tempTestentry.TestTime > downloadNode.NodeLastFunctionTest) {
                            downloadNode.NodeLastFunctionTest = tempTestentry.TestTime;
                        }
                    }
                    // Only an entry newer than the node's current last test is checked for errors
                    // and becomes the last test, so replaying old entries leaves the node
                    // unchanged.
                    if (tempTestentry.TestTime > downloadNode.NodeLastTest.TestTime) {
                        mController.checkForError(result, downloadID, true);
                        downloadNode.NodeLastTest = tempTestentry;
                        mController.addNodestate(downloadNode);
                    }
                } catch (NodeNotFoundError ex) {
                    ex.printStackTrace();
                }
                try {
                    // A TestlogError from addEntry is reported to the controller with the entry
                    // time; the download continues and the ack below is still sent.
                    tempTestlog.addEntry(result);
                } catch (TestlogError ex) {
                    mController.handleTestlogError(downloadID, tempTestentry.TestTime);
                    ex.printStackTrace();
                }
                // Progress is reported after every complete entry with the entry number and the
                // size the node announced.
                tempTestlog.TestLogUpdate = mController.getCurrentUnixTime();
                mController.TestlogResultReceived(tempTestentry.TestNumber, testlogSize);
            }
            currentPacket++;
        }
        sendTestlogAck(message[2], message[1], sender, networkKey);
        // sendTestlogAck already ends the download on cancel and clears testlogDownloading, so
        // this check keeps TestlogLoaded from being called a second time.
        if (cancelDownload && testlogDownloading) {
            testlogDownloading = false;
            mController.TestlogLoaded(false, tempTestlog, sender);
        }

        return true;
    }

    /**
     * Reads software and hardware versions as two signed bytes each, joined with a dot, e.g. bytes
     * 2 and 15 give "2.15". Byte 5 equal to 0x45, the value reqConfigTemp puts in its own byte 1,
     * sets a disassociation time one hour past the current wall-clock time in milliseconds.
     */
    public void handleConfig(byte[] message, int sender) {
        // Invalid message
        if (message.length < 6) return;
        try {
            Node node = mController.getDevice(sender);
            node.NodeSoftwareVersion = Byte.toString(message[1]) + "." + Byte.toString(message[2]);
            node.NodeHardwareVersion = Byte.toString(message[3]) + "." + Byte.toString(message[4]);
            if (message[5] == (byte) 0x45) {
                node.NodeDisassociationTime = System.currentTimeMillis() + (1000 * 60 * 60);
                node.NodeDisassociationTimeKnown = true;
            }
            node.NodeUploaded = false;
            // Completion is reported only when a config request was pending; the node fields above
            // are updated either way.
            if ((configTOs.containsKey(sender))) {
                cancelTimeout(configTOs.get(sender));
                mController.ConfigReceived(sender);
            }
        } catch (NodeNotFoundError ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Byte 1 is a signed temperature, the low five bits of byte 4 a version number (e.g. 0x43
     * gives "3"), bytes 5–8 a big-endian run time, and byte 9 counts as set only when it is
     * greater than zero as a signed byte.
     */
    public void handleTemperature(byte[] message, int sender) {
        // Invalid message
        if (message.length < 10) return;
        try {
            Node node = mController.getDevice(sender);
            node.NodeTemperature = message[1];
            node.NodeLuminaireSoftwareVersion = Integer.toString(message[4] & 0x1f);
            node.NodeRunTime = ((message[5] & 0xFF) << 24) | ((message[6] & 0xFF) << 16)
                    | ((message[7] & 0xFF) << 8) | (message[8] & 0xFF);
            node.NodeLActive = (message[9] > 0);
            node.NodeUploaded = false;
            if ((temperatureTOs.containsKey(sender))) {
                cancelTimeout(temperatureTOs.get(sender));
                mController.TemperatureReceived(sender);
            }
        } catch (NodeNotFoundError ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Decodes a status frame: byte 2 equal to 0x21 means no test running, 0x42 a long test, any
     * other value a short test, e.g. 0x30 sets only the short-running flag. Light, dim power and
     * dim level use the same bit tests as the RPC status reply, read from bytes 3, 4 and 6.
     */
    public void handleStatus(byte[] message, int sender) {
        // Invalid message
        if (message.length < 8) return;
        boolean testRunning = (message[2] != (byte) 0x21);
        boolean testLong = (message[2] == (byte) 0x42);
        // The reqExtra retry stops only when no request code is stored or byte 1 echoes the stored
        // code, so a status answering a different request leaves that retry running.
        if ((reqExtraTOs.containsKey(sender))) {
            if (!(reqExtraCodes.containsKey(sender))) {
                cancelTimeout(reqExtraTOs.get(sender));
            } else if (message[1] == reqExtraCodes.get(sender)) {
                cancelTimeout(reqExtraTOs.get(sender));
            }
        }
        try {
            Node node = mController.getDevice(sender);
            boolean oldReal = node.NodeLightReal;
            node.NodeLightReal = ((message[3] & 0x0E) == 0x0E);
            node.NodeDimmPowerReal = ((message[4] & 0x0F) == 0x0F);
            node.NodeDimmLevelReal = (message[6] & 0xFF);
            if (testRunning && !testLong) {
                node.NodeTestShortRunningReal = true;
            } else {
                node.NodeTestShortRunningReal = false;
            }
            if (testRunning && testLong) {
                node.NodeTestLongRunningReal = true;
            } else {
                node.NodeTestLongRunningReal = false;
            }
            // StatusReceived is called for every status from a known node; lightAckReceived only
            // when the on/off state changed.
            mController.StatusReceived(sender, message[1], testRunning, testLong);
            if (oldReal != node.NodeLightReal) {
                mController.lightAckReceived(sender);
            }
        } catch (NodeNotFoundError ex) {
            ex.printStackTrace();
        }
    }

    // ReqExtra methods
    public void getStatus(int destination, String networkKey) {
        try {
            Node node = mController.getDevice(destination);
            // Each reqExtra wrapper resets the counter before the first send so a new request gets
            // the full TIMEOUT_NUMBER resends; for an unknown node nothing is sent.
            node.NodeReqExtraCounter = 0;
            // Code 0 with both argument bytes zero; setIDfunction sends the same code with its
            // arguments filled in.
            sendReqExtra(0, 0, 0, destination, networkKey);
        } catch (NodeNotFoundError ex) {
            ex.printStackTrace();
        }
    }

    public void clearEeprom(int destination, String networkKey) {
        try {
            Node node = mController.getDevice(destination);
            node.NodeReqExtraCounter = 0;
            // Request code 1, otherwise the same frame as getStatus.
            sendReqExtra(1, 0, 0, destination, networkKey);
        } catch (NodeNotFoundError ex) {
            ex.printStackTrace();
        }
    }

    public void disassocNode(int destination, String networkKey) {
        try {
            Node node = mController.getDevice(destination);
            node.NodeReqExtraCounter = 0;
            // Request code 2.
            sendReqExtra(2, 0, 0, destination, networkKey);
        } catch (NodeNotFoundError ex) {
            ex.printStackTrace();
        }
    }

    public void completeResetNode(int destination, String networkKey) {
        try {
            Node node = mController.getDevice(destination);
            node.NodeReqExtraCounter = 0;
            // Request code 3.
            sendReqExtra(3, 0, 0, destination, networkKey);
        } catch (NodeNotFoundError ex) {
            ex.printStackTrace();
        }
    }

    public void resetTestlog(int destination, String networkKey) {
        try {
            Node node = mController.getDevice(destination);
            node.NodeReqExtraCounter = 0;
            // Request code 4.
            sendReqExtra(4, 0, 0, destination, networkKey);
        } catch (NodeNotFoundError ex) {
            ex.printStackTrace();
        }
    }

    public void resetErrors(int destination, String networkKey) {
        try {
            Node node = mController.getDevice(destination);
            node.NodeReqExtraCounter = 0;
            // Request code 5, the highest code used by these wrappers.
            sendReqExtra(5, 0, 0, destination, networkKey);
        } catch (NodeNotFoundError ex) {
            ex.printStackTrace();
        }
    }

    public void setIDfunction(int idCounter, int idSkip, int destination, String networkKey) {
        try {
            Node node = mController.getDevice(destination);
            node.NodeReqExtraCounter = 0;
            // Same code 0 as getStatus, but idCounter and idSkip go into bytes 2 and 3, each
            // truncated to one byte, e.g. 300 is sent as 44.
            sendReqExtra(0, idCounter, idSkip, destination, networkKey);
        } catch (NodeNotFoundError ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Builds a type 66 frame with the request code and two argument bytes, queues it, then records
     * the code and schedules a retry. The retry resends the same arguments until
     * NodeReqExtraCounter reaches TIMEOUT_NUMBER and then reports ReqExtraTimedOut. The frame is
     * queued even when the node lookup fails, but then no code is stored and no retry scheduled.
     */
    public void sendReqExtra(final int req, final int idCounter, final int idSkip, final int destination, final String networkKey) {
        byte[] payload = new byte[10];
        payload[0] = 66;
        payload[1] = (byte) req;
        payload[2] = (byte) idCounter;
        payload[3] = (byte) idSkip;
        payload[4] = 0;
        payload[5] = 0;
        payload[6] = 0;
        payload[7] = 0;
        payload[8] = 0;
        payload[9] = 0;
        mController.queueMessage("reqExtra", payload, destination, false, Command.COMMAND_TYPE_GENERIC, false, networkKey);
        try {
            final Node node = mController.getDevice(destination);
            reqExtraCodes.put(destination, req);
            reqExtraTOs.put(destination, new Runnable() {
                @Override
                public void run() {
                    // The counter lives on the Node captured when the frame was sent, so all
                    // resends of one request count against the same limit.
                    if (node.NodeReqExtraCounter < TIMEOUT_NUMBER) {
                        node.NodeReqExtraCounter++;
                        sendReqExtra(req, idCounter, idSkip, destination, networkKey);
                    } else {
                        mController.ReqExtraTimedOut(destination);
                    }
                }
            });
            setTimeout(TIMEOUT_TIME, TIMEOUT_TIME_RANDOM, reqExtraTOs.get(destination));
        } catch (NodeNotFoundError ex) {
            ex.printStackTrace();
        }
    }

    // Autonomie methods
    public int getSelf(Node node) {
        // Builds the mask sent in byte 3 of the autonomie frame, where a set bit means disabled:
        // bit 0 self test, bit 1 short test, bit 5 long test. E.g. only long disabled gives 32,
        // all three disabled 35; handleAutonomie reads the same bits back.
        int result = 0;
        if (!node.NodeAutoSelfEnabled) {
            result = result | 1;
        }
        if (!node.NodeAutoShortEnabled) {
            result = result | 2;
        }
        if (!node.NodeAutoLongEnabled) {
            result = result | (1 << 5);
        }
        return result;
    }

    public void setAutonomie(int hours, int destination, String networkKey) {
        try {
            Node node = mController.getDevice(destination);
            // Resetting the counter here, not in sendAutonomie, keeps the retries of one request
            // counting toward the same limit.
            node.NodeAutonomieCounter = 0;
            sendAutonomie(hours, getSelf(node), destination, networkKey);
        } catch (NodeNotFoundError ex) {
            ex.printStackTrace();
        }
    }

    public void setAutotestEnable(int destination, String networkKey) {
        try {
            Node node = mController.getDevice(destination);
            node.NodeAutonomieCounter = 0;
            // Resends the hours value last read back from the node, so only the enable mask
            // changes.
            sendAutonomie(node.NodeAutonomieReal, getSelf(node), destination, networkKey);
        } catch (NodeNotFoundError ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Type 49 frame with hours in byte 1, truncated to a byte, and the mask in byte 3. It shares
     * autonomieTOs and NodeAutonomieCounter with reqAutonomie, so a type 47 reply ends whichever
     * of the two is pending.
     */
    public void sendAutonomie(final int hours, final int self, final int destination, final String networkKey) {
        byte[] payload = new byte[10];
        payload[0] = 49;
        payload[1] = (byte) hours;
        payload[2] = 0;
        payload[3] = (byte) self;
        payload[4] = 0;
        payload[5] = 0;
        payload[6] = 0;
        payload[7] = 0;
        payload[8] = 0;
        payload[9] = 0;
        mController.queueMessage("autonomie", payload, destination, false, Command.COMMAND_TYPE_GENERIC, false, networkKey);
        try {
            final Node node = mController.getDevice(destination);
            autonomieTOs.put(destination, new Runnable() {
                @Override
                public void run() {
                    if (node.NodeAutonomieCounter < TIMEOUT_NUMBER) {
                        node.NodeAutonomieCounter++;
                        sendAutonomie(hours, self, destination, networkKey);
                    } else {
                        mController.AutonomieTimedOut(destination);
                    }
                }
            });
            setTimeout(TIMEOUT_TIME, TIMEOUT_TIME_RANDOM, autonomieTOs.get(destination));
        } catch (NodeNotFoundError ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Byte 1 is stored as the hours value, except 255, which is stored as 32; e.g. 8 stays 8. Byte
     * 2 equal to 0x46 sets reduced capacity, and a cleared bit in byte 3 means the feature is
     * enabled, the inverse of getSelf.
     */
    public void handleAutonomie(byte[] message, int sender, String networkKey) {
        // Invalid message
        if (message.length < 6) return;
        try {
            Node node = mController.getDevice(sender);
            node.NodeAutonomieReal = (message[1] & 0xFF);
            if (node.NodeAutonomieReal == 255) {
                node.NodeAutonomieReal = 32;
            }
            node.NodeReducedCapacityReal = (message[2] == (byte) 0x46);
            node.NodeAutoSelfEnabledReal = ((message[3] & 0x01) == 0x00);
            node.NodeAutoShortEnabledReal = ((message[3] & 0x02) == 0x00);
            node.NodeAutoLongEnabledReal = ((message[3] & (1 << 5)) == 0x00);
            // Marks the check as done; getAutonomie set NodeAutonomieChecking before sending and
            // the reqAutonomie timeout clears it on failure.
            node.NodeAutonomieChecked = true;
            node.NodeAutonomieChecking = false;
            node.NodeUploaded = false;
            if ((autonomieTOs.containsKey(sender))) {
                cancelTimeout(autonomieTOs.get(sender));
                mController.AutonomieReceived(sender, networkKey);
            }
        } catch (NodeNotFoundError ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Bytes 1–4 and 5–8 are big-endian timestamps of the last emergency and recovery; byte 9 equal
     * to 0x33 marks the luminaire as not initialised.
     */
    public void handleEmergency(byte[] message, int sender) {
        // Invalid message
        if (message.length < 10) return;
        try {
            Node node = mController.getDevice(sender);
            int emergency = node.NodeLastEmergency;
            int recovery = node.NodeLastRecovery;
            node.NodeLastEmergency = ((message[1] & 0xFF) << 24) | ((message[2] & 0xFF) << 16)
                    | ((message[3] & 0xFF) << 8) | (message[4] & 0xFF);
            node.NodeLastRecovery = ((message[5] & 0xFF) << 24) | ((message[6] & 0xFF) << 16)
                    | ((message[7] & 0xFF) << 8) | (message[8] & 0xFF);
            node.NodeLuminaireInitialised = !(message[9] == (byte) 0x33);
            // A new event is reported only when the timestamp grew compared with the value stored
            // before this frame and exceeds 1000. E.g. old 5000 and new 6000 reports, a new 800
            // does not, and a repeated frame with the same value reports nothing.
            if ((emergency < node.NodeLastEmergency) && (node.NodeLastEmergency > 1000)) {
                mController.newEmergency(sender);
            }
            if ((recovery < node.NodeLastRecovery) && (node.NodeLastRecovery > 1000)) {
                mController.newRecovery(sender);
            }
            node.NodeUploaded = false;
            if ((emergencyTOs.containsKey(sender))) {
                cancelTimeout(emergencyTOs.get(sender));
                mController.EmergencyReceived(sender);
            }
        } catch (NodeNotFoundError ex) {
            ex.printStackTrace();
        }
    }

    // Lamp generic info
    public void reqGeneric1(int destination, String networkKey) {
        try {
            Node node = mController.getDevice(destination);
            // The reqGenericN methods reset their counter and start getGenericN; retries do not
            // reset it, so the limit covers one request and its resends.
            node.NodeGeneric1Counter = 0;
            getGeneric1(destination, networkKey);
        } catch (NodeNotFoundError ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Queues an empty type 30 frame and schedules a retry in generic1TOs. The data reply arrives
     * as type 29 and goes to handleGeneric number 1; an acknowledgement of type 44 with byte 1 =
     * 0x11 goes to handleGenericAck; both stop the retry.
     */
    public void getGeneric1(final int destination, final String networkKey) {
        byte[] payload = new byte[10];
        payload[0] = 30;
        payload[1] = 0;
        payload[2] = 0;
        payload[3] = 0;
        payload[4] = 0;
        payload[5] = 0;
        payload[6] = 0;
        payload[7] = 0;
        payload[8] = 0;
        payload[9] = 0;
        mController.queueMessage("generic1", payload, destination, false, Command.COMMAND_TYPE_GENERIC, false, networkKey);
        try {
            final Node node = mController.getDevice(destination);
            generic1TOs.put(destination, new Runnable() {
                @Override
                public void run() {
                    if (node.NodeGeneric1Counter < TIMEOUT_NUMBER) {
                        node.NodeGeneric1Counter++;
                        getGeneric1(destination, networkKey);
                    } else {
                        mController.Generic1TimedOut(destination);
                    }
                }
            });
            setTimeout(TIMEOUT_TIME, TIMEOUT_TIME_RANDOM, generic1TOs.get(destination));
        } catch (NodeNotFoundError ex) {
            ex.printStackTrace();
        }
    }

    /**
     * sortMessage picks number from the frame type: 29, 32, 35, 38, 41, 52, 55, 58 and 61 map to 1
     * to 9. The frame is always forwarded to the controller, pending request or not; only the
     * timer cancel depends on the map.
     */
    public void handleGeneric(byte[] message, int sender, int number) {
        // Invalid message
        if (message.length < 3) return;
        if (number == 1) {
            if (generic1TOs.containsKey(sender)) {
                cancelTimeout(generic1TOs.get(sender));
            }
            mController.Generic1(message, sender);
        } else if (number == 2) {
            if (generic2TOs.containsKey(sender)) {
                cancelTimeout(generic2TOs.get(sender));
            }
            mController.Generic2(message, sender);
        } else if (number == 3) {
            if (generic3TOs.containsKey(sender)) {
                cancelTimeout(generic3TOs.get(sender));
            }
            mController.Generic3(message, sender);
        } else if (number == 4) {
            if (generic4TOs.containsKey(sender)) {
                cancelTimeout(generic4TOs.get(sender));
            }
            mController.Generic4(message, sender);
        } else if (number == 5) {
            if (generic5TOs.containsKey(sender)) {
                cancelTimeout(generic5TOs.get(sender));
            }
            mController.Generic5(message, sender);
        } else if (number == 6) {
            if (generic6TOs.containsKey(sender)) {
                cancelTimeout(generic6TOs.get(sender));
            }
            mController.Generic6(message, sender);
        } else if (number == 7) {
            if (generic7TOs.containsKey(sender)) {
                cancelTimeout(generic7TOs.get(sender));
            }
            mController.Generic7(message, sender);
        } else if (number == 8) {
            if (generic8TOs.containsKey(sender)) {
                cancelTimeout(generic8TOs.get(sender));
            }
            mController.Generic8(message, sender);
        } else if (number == 9) {
            if (generic9TOs.containsKey(sender)) {
                cancelTimeout(generic9TOs.get(sender));
            }
            mController.Generic9(message, sender);
        }
    }

    /**
     * Byte 1 selects the request: 0x11 to 0x99 in steps of 0x11 map to generic1 to generic9, e.g.
     * 0x33 ends generic3. Unlike handleGeneric, the controller is told only when a retry was
     * pending, and frames from unknown senders are dropped.
     */
    public void handleGenericAck(byte[] message, int sender) {
        // Invalid message
        if (message.length < 3) return;
        try {
            Node node = mController.getDevice(sender);
            if (message[1] == (byte) 0x11) {
                if ((generic1TOs.containsKey(sender))) {
                    cancelTimeout(generic1TOs.get(sender));
                    mController.Generic1Received(sender);
                }
            } else if (message[1] == (byte) 0x22) {
                if ((generic2TOs.containsKey(sender))) {
                    cancelTimeout(generic2TOs.get(sender));
                    mController.Generic2Received(sender);
                }
            } else if (message[1] == (byte) 0x33) {
                if ((generic3TOs.containsKey(sender))) {
                    cancelTimeout(generic3TOs.get(sender));
                    mController.Generic3Received(sender);
                }
            } else if (message[1] == (byte) 0x44) {
                if ((generic4TOs.containsKey(sender))) {
                    cancelTimeout(generic4TOs.get(sender));
                    mController.Generic4Received(sender);
                }
            } else if (message[1] == (byte) 0x55) {
                if ((generic5TOs.containsKey(sender))) {
                    cancelTimeout(generic5TOs.get(sender));
                    mController.Generic5Received(sender);
                }
            } else if (message[1] == (byte) 0x66) {
                if ((generic6TOs.containsKey(sender))) {
                    cancelTimeout(generic6TOs.get(sender));
                    mController.Generic6Received(sender);
                }
            } else if (message[1] == (byte) 0x77) {
                if ((generic7TOs.containsKey(sender))) {
                    cancelTimeout(generic7TOs.get(sender));
                    mController.Generic7Received(sender);
                }
            } else if (message[1] == (byte) 0x88) {
                if ((generic8TOs.containsKey(sender))) {
                    cancelTimeout(generic8TOs.get(sender));
                    mController.Generic8Received(sender);
                }
            } else if (message[1] == (byte) 0x99) {
                if ((generic9TOs.containsKey(sender))) {
                    cancelTimeout(generic9TOs.get(sender));
                    mController.Generic9Received(sender);
                }
            }
        } catch (NodeNotFoundError ex) {
            ex.printStackTrace();
        }
    }

    public void reqGeneric2(int destination, String networkKey) {
        try {
            Node node = mController.getDevice(destination);
            // Same reset-then-send pattern as reqGeneric1.
            node.NodeGeneric2Counter = 0;
            getGeneric2(destination, networkKey);
        } catch (NodeNotFoundError ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Same pattern as getGeneric1 with request type 33, reply type 32 and acknowledgement byte
     * 0x22.
     */
    public void getGeneric2(final int destination, final String networkKey) {
        byte[] payload = new byte[10];
        payload[0] = 33;
        payload[1] = 0;
        payload[2] = 0;
        payload[3] = 0;
        payload[4] = 0;
        payload[5] = 0;
        payload[6] = 0;
        payload[7] = 0;
        payload[8] = 0;
        payload[9] = 0;
        mController.queueMessage("generic2", payload, destination, false, Command.COMMAND_TYPE_GENERIC, false, networkKey);
        try {
            final Node node = mController.getDevice(destination);
            generic2TOs.put(destination, new Runnable() {
                @Override
                public void run() {
                    if (node.NodeGeneric2Counter < TIMEOUT_NUMBER) {
                        node.NodeGeneric2Counter++;
                        getGeneric2(destination, networkKey);
                    } else {
                        mController.Generic2TimedOut(destination);
                    }
                }
            });
            setTimeout(TIMEOUT_TIME, TIMEOUT_TIME_RANDOM, generic2TOs.get(destination));
        } catch (NodeNotFoundError ex) {
            ex.printStackTrace();
        }
    }

    public void reqGeneric3(int destination, String networkKey) {
        try {
            Node node = mController.getDevice(destination);
            // Same reset-then-send pattern as reqGeneric1.
            node.NodeGeneric3Counter = 0;
            getGeneric3(destination, networkKey);
        } catch (NodeNotFoundError ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Same pattern as getGeneric1 with request type 36, reply type 35 and acknowledgement byte
     * 0x33.
     */
    public void getGeneric3(final int destination, final String networkKey) {
        byte[] payload = new byte[10];
        payload[0] = 36;
        payload[1] = 0;
        payload[2] = 0;
        payload[3] = 0;
        payload[4] = 0;
        payload[5] = 0;
        payload[6] = 0;
        payload[7] = 0;
        payload[8] = 0;
        payload[9] = 0;
        mController.queueMessage("generic3", payload, destination, false, Command.COMMAND_TYPE_GENERIC, false, networkKey);
        try {
            final Node node = mController.getDevice(destination);
            generic3TOs.put(destination, new Runnable() {
                @Override
                public void run() {
                    if (node.NodeGeneric3Counter < TIMEOUT_NUMBER) {
                        node.NodeGeneric3Counter++;
                        getGeneric3(destination, networkKey);
                    } else {
                        mController.Generic3TimedOut(destination);
                    }
                }
            });
            setTimeout(TIMEOUT_TIME, TIMEOUT_TIME_RANDOM, generic3TOs.get(destination));
        } catch (NodeNotFoundError ex) {
            ex.printStackTrace();
        }
    }

    public void reqGeneric4(int destination, String networkKey) {
        try {
            Node node = mController.getDevice(destination);
            // Same reset-then-send pattern as reqGeneric1.
            node.NodeGeneric4Counter = 0;
            getGeneric4(destination, networkKey);
        } catch (NodeNotFoundError ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Same pattern as getGeneric1 with request type 39, reply type 38 and acknowledgement byte
     * 0x44.
     */
    public void getGeneric4(final int destination, final String networkKey) {
        byte[] payload = new byte[10];
        payload[0] = 39;
        payload[1] = 0;
        payload[2] = 0;
        payload[3] = 0;
        payload[4] = 0;
        payload[5] = 0;
        payload[6] = 0;
        payload[7] = 0;
        payload[8] = 0;
        payload[9] = 0;
        mController.queueMessage("generic4", payload, destination, false, Command.COMMAND_TYPE_GENERIC, false, networkKey);
        try {
            final Node node = mController.getDevice(destination);
            generic4TOs.put(destination, new Runnable() {
                @Override
                public void run() {
                    if (node.NodeGeneric4Counter < TIMEOUT_NUMBER) {
                        node.NodeGeneric4Counter++;
                        getGeneric4(destination, networkKey);
                    } else {
                        mController.Generic4TimedOut(destination);
                    }
                }
            });
            setTimeout(TIMEOUT_TIME, TIMEOUT_TIME_RANDOM, generic4TOs.get(destination));
        } catch (NodeNotFoundError ex) {
            ex.printStackTrace();
        }
    }

    public void reqGeneric5(int destination, String networkKey) {
        try {
            Node node = mController.getDevice(destination);
            // Same reset-then-send pattern as reqGeneric1.
            node.NodeGeneric5Counter = 0;
            getGeneric5(destination, networkKey);
        } catch (NodeNotFoundError ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Same pattern as getGeneric1 with request type 42, reply type 41 and acknowledgement byte
     * 0x55.
     */
    public void getGeneric5(final int destination, final String networkKey) {
        byte[] payload = new byte[10];
        payload[0] = 42;
        payload[1] = 0;
        payload[2] = 0;
        payload[3] = 0;
        payload[4] = 0;
        payload[5] = 0;
        payload[6] = 0;
        payload[7] = 0;
        payload[8] = 0;
        payload[9] = 0;
        mController.queueMessage("generic5", payload, destination, false, Command.COMMAND_TYPE_GENERIC, false, networkKey);
        try {
            final Node node = mController.getDevice(destination);
            generic5TOs.put(destination, new Runnable() {
                @Override
                public void run() {
                    if (node.NodeGeneric5Counter < TIMEOUT_NUMBER) {
                        node.NodeGeneric5Counter++;
                        getGeneric5(destination, networkKey);
                    } else {
                        mController.Generic5TimedOut(destination);
                    }
                }
            });
            setTimeout(TIMEOUT_TIME, TIMEOUT_TIME_RANDOM, generic5TOs.get(destination));
        } catch (NodeNotFoundError ex) {
            ex.printStackTrace();
        }
    }

    public void reqGeneric6(int destination, String networkKey) {
        try {
            Node node = mController.getDevice(destination);
            // Same reset-then-send pattern as reqGeneric1.
            node.NodeGeneric6Counter = 0;
            getGeneric6(destination, networkKey);
        } catch (NodeNotFoundError ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Same pattern as getGeneric1 with request type 53, reply type 52 and acknowledgement byte
     * 0x66.
     */
    public void getGeneric6(final int destination, final String networkKey) {
        byte[] payload = new byte[10];
        payload[0] = 53;
        payload[1] = 0;
        payload[2] = 0;
        payload[3] = 0;
        payload[4] = 0;
        payload[5] = 0;
        payload[6] = 0;
        payload[7] = 0;
        payload[8] = 0;
        payload[9] = 0;
        mController.queueMessage("generic6", payload, destination, false, Command.COMMAND_TYPE_GENERIC, false, networkKey);
        try {
            final Node node = mController.getDevice(destination);
            generic6TOs.put(destination, new Runnable() {
                @Override
                public void run() {
                    if (node.NodeGeneric6Counter < TIMEOUT_NUMBER) {
                        node.NodeGeneric6Counter++;
                        getGeneric6(destination, networkKey);
                    } else {
                        mController.Generic6TimedOut(destination);
                    }
                }
            });
            setTimeout(TIMEOUT_TIME, TIMEOUT_TIME_RANDOM, generic6TOs.get(destination));
        } catch (NodeNotFoundError ex) {
            ex.printStackTrace();
        }
    }

    public void reqGeneric7(int destination, String networkKey) {
        try {
            Node node = mController.getDevice(destination);
            // Same reset-then-send pattern as reqGeneric1.
            node.NodeGeneric7Counter = 0;
            getGeneric7(destination, networkKey);
        } catch (NodeNotFoundError ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Same pattern as getGeneric1 with request type 56, reply type 55 and acknowledgement byte
     * 0x77.
     */
    public void getGeneric7(final int destination, final String networkKey) {
        byte[] payload = new byte[10];
        payload[0] = 56;
        payload[1] = 0;
        payload[2] = 0;
        payload[3] = 0;
        payload[4] = 0;
        payload[5] = 0;
        payload[6] = 0;
        payload[7] = 0;
        payload[8] = 0;
        payload[9] = 0;
        mController.queueMessage("generic7", payload, destination, false, Command.COMMAND_TYPE_GENERIC, false, networkKey);
        try {
            final Node node = mController.getDevice(destination);
            generic7TOs.put(destination, new Runnable() {
                @Override
                public void run() {
                    if (node.NodeGeneric7Counter < TIMEOUT_NUMBER) {
                        node.NodeGeneric7Counter++;
                        getGeneric7(destination, networkKey);
                    } else {
                        mController.Generic7TimedOut(destination);
                    }
                }
            });
            setTimeout(TIMEOUT_TIME, TIMEOUT_TIME_RANDOM, generic7TOs.get(destination));
        } catch (NodeNotFoundError ex) {
            ex.printStackTrace();
        }
    }

    public void reqGeneric8(int destination, String networkKey) {
        try {
            Node node = mController.getDevice(destination);
            // Same reset-then-send pattern as reqGeneric1.
            node.NodeGeneric8Counter = 0;
            getGeneric8(destination, networkKey);
        } catch (NodeNotFoundError ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Same pattern as getGeneric1 with request type 59, reply type 58 and acknowledgement byte
     * 0x88.
     */
    public void getGeneric8(final int destination, final String networkKey) {
        byte[] payload = new byte[10];
        payload[0] = 59;
        payload[1] = 0;
        payload[2] = 0;
        payload[3] = 0;
        payload[4] = 0;
        payload[5] = 0;
        payload[6] = 0;
        payload[7] = 0;
        payload[8] = 0;
        payload[9] = 0;
        mController.queueMessage("generic8", payload, destination, false, Command.COMMAND_TYPE_GENERIC, false, networkKey);
        try {
            final Node node = mController.getDevice(destination);
            generic8TOs.put(destination, new Runnable() {
                @Override
                public void run() {
                    if (node.NodeGeneric8Counter < TIMEOUT_NUMBER) {
                        node.NodeGeneric8Counter++;
                        getGeneric8(destination, networkKey);
                    } else {
                        mController.Generic8TimedOut(destination);
                    }
                }
            });
            setTimeout(TIMEOUT_TIME, TIMEOUT_TIME_RANDOM, generic8TOs.get(destination));
        } catch (NodeNotFoundError ex) {
            ex.printStackTrace();
        }
    }

    public void reqGeneric9(int destination, String networkKey) {
        try {
            Node node = mController.getDevice(destination);
            // Same reset-then-send pattern as reqGeneric1.
            node.NodeGeneric9Counter = 0;
            getGeneric9(destination, networkKey);
        } catch (NodeNotFoundError ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Same pattern as getGeneric1 with request type 62, reply type 61 and acknowledgement byte
     * 0x99.
     */
    public void getGeneric9(final int destination, final String networkKey) {
        byte[] payload = new byte[10];
        payload[0] = 62;
        payload[1] = 0;
        payload[2] = 0;
        payload[3] = 0;
        payload[4] = 0;
        payload[5] = 0;
        payload[6] = 0;
        payload[7] = 0;
        payload[8] = 0;
        payload[9] = 0;
        mController.queueMessage("generic9", payload, destination, false, Command.COMMAND_TYPE_GENERIC, false, networkKey);
        try {
            final Node node = mController.getDevice(destination);
            generic9TOs.put(destination, new Runnable() {
                @Override
                public void run() {
                    if (node.NodeGeneric9Counter < TIMEOUT_NUMBER) {
                        node.NodeGeneric9Counter++;
                        getGeneric9(destination, networkKey);
                    } else {
                        mController.Generic9TimedOut(destination);
                    }
                }
            });
            setTimeout(TIMEOUT_TIME, TIMEOUT_TIME_RANDOM, generic9TOs.get(destination));
        } catch (NodeNotFoundError ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Byte 1 equal to 0x11 marks a long test, any other value a short one. The controller is told
     * first and the finish is then acknowledged, both only for known senders.
     */
    public void handleTestfin(byte[] message, int sender, String networkKey) {
        // Invalid message
        if (message.length < 2) return;
        try {
            Node node = mController.getDevice(sender);
            boolean longTest = false;
            if ((message[1] & 0xFF) == 0x11) longTest = true;
            mController.TestFinished(sender, longTest);
            sendTestfinAck(sender, networkKey);
        } catch (NodeNotFoundError ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Four-byte type 28 frame with the remaining bytes left at 0; like the download acks and
     * reqNodestate it passes true as the fourth queueMessage argument.
     */
    public void sendTestfinAck(int sender, String networkKey) {
        byte[] payload = new byte[4];
        payload[0] = 28;
        mController.queueMessage("testfinAck", payload, sender, true, Command.COMMAND_TYPE_GENERIC, false, networkKey);
    }

    /**
     * Acknowledges a packet by echoing its number, high byte first, in a type 20 frame; byte 3
     * carries 66 when a cancel is pending and 0 otherwise. Without a cancel it schedules a retry
     * that resends the last acknowledged number, and after TIMEOUT_NUMBER retries the download
     * fails with the nodes collected so far.
     */
    public void sendNetstateAck(byte packet_number_l, byte packet_number_h, final int sender, final String networkKey) {
        this.netstatePacketL = packet_number_l;
        this.netstatePacketH = packet_number_h;
        int packetNumber = ((packet_number_h & 0xFF) << 8) | (packet_number_l & 0xFF);
        byte[] payload = new byte[4];
        payload[0] = 20;
        payload[1] = packet_number_h;
        payload[2] = packet_number_l;
        if (cancelDownload) {
            payload[3] = 66;
        } else {
            payload[3] = 0;
        }
        mController.queueMessage("netAck", payload, sender, true, Command.COMMAND_TYPE_GENERIC, false, networkKey);
        // On cancel no retry is scheduled; handleNetstate ends the download right after this call.
        if (cancelDownload) return;
        // The timer is keyed by downloadID rather than sender; the two are equal because
        // handleNetstate rejects packets from any other node.
        nsAckTOs.put(downloadID, new Runnable() {
            @Override
            public void run() {
                if (netstateCounter < TIMEOUT_NUMBER) {
                    netstateCounter++;
                    sendNetstateAck(netstatePacketL, netstatePacketH, downloadID, networkKey);
                } else {
                    stopDownload(1, false, true);
                }
            }
        });
        setTimeout(TIMEOUT_TIME, TIMEOUT_TIME_RANDOM, nsAckTOs.get(downloadID));
    }

    /**
     * Same as sendNetstateAck with type 21, but on cancel it also ends the download here and
     * delivers the partial log. Exhausted retries call stopDownload with inProgress true, which
     * keeps testlogDownloading and downloadID set so retryTestlogDownload can resume.
     */
    public void sendTestlogAck(byte packet_number_l, byte packet_number_h, final int sender, final String networkKey) {
        this.testlogPacketL = packet_number_l;
        this.testlogPacketH = packet_number_h;
        int packetNumber = ((packet_number_h & 0xFF) << 8) | (packet_number_l & 0xFF);
        byte[] payload = new byte[4];
        payload[0] = 21;
        payload[1] = packet_number_h;
        payload[2] = packet_number_l;
        if (cancelDownload) {
            payload[3] = 66;
        } else {
            payload[3] = 0;
        }
        mController.queueMessage("logAck", payload, sender, true, Command.COMMAND_TYPE_GENERIC, false, networkKey);
        if (cancelDownload) {
            testlogDownloading = false;
            mController.TestlogLoaded(false, tempTestlog, sender);
        } else {
            tlAckTOs.put(downloadID, new Runnable() {
                @Override
                public void run() {
                    if (testlogCounter < TIMEOUT_NUMBER) {
                        testlogCounter++;
                        sendTestlogAck(testlogPacketL, testlogPacketH, downloadID, networkKey);
                    } else {
                        stopDownload(0, false, true);
                    }
                }
            });
            setTimeout(TIMEOUT_TIME, TIMEOUT_TIME_RANDOM, tlAckTOs.get(downloadID));
        }
    }

    // Time synchronization
    public void sendUnixTime(int sender, String networkKey) {
        // Only the low 32 bits are sent, e.g. 0x1_0000_0005 becomes 5, which the floor below then
        // raises; any value at or below 34301845 is sent as 34301846.
        long unix_time = mController.getCurrentUnixTime();
        if (unix_time > 0xFFFFFFFFL) {
            unix_time &= 0xFFFFFFFFL;
        }
        if (unix_time <= 34301845L) unix_time = 34301846L;
        byte[] payload = new byte[10];
        // RPC frame layout used throughout: type 6, header size 5, 0xFF 0xFF in bytes 2–3, the id
        // shifted left in byte 4 (78 is id 39 as a request), a fresh serial in byte 5 and the
        // value big-endian in bytes 6–9.
        payload[0] = 6;
        payload[1] = 5;
        payload[2] = (byte) 0xFF;
        payload[3] = (byte) 0xFF;
        payload[4] = 78;
        payload[5] = getNextSerno();
        payload[6] = (byte) ((unix_time >> 24) & 0xFF);
        payload[7] = (byte) ((unix_time >> 16) & 0xFF);
        payload[8] = (byte) ((unix_time >> 8) & 0xFF);
        payload[9] = (byte) (unix_time & 0xFF);
        mController.queueMessage("unix", payload, sender, false, Command.COMMAND_TYPE_GENERIC, false, networkKey);
    }

    public void setTestParamsShort(long interval, final int destination, final String networkKey) {
        try {
            Node node = mController.getDevice(destination);
            // Resetting the counter here keeps all resends of one request counting toward the same
            // limit.
            node.NodeShortCounter = 0;
            sendTestParamsShort(interval, destination, networkKey);
        } catch (NodeNotFoundError ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Sends the interval as RPC id 41 (byte 4 = 82), big-endian in bytes 6–9. An interval of 3 is
     * sent once without a timer; any other value is resent until handleRPC sees the id 41 reply or
     * the counter runs out. It shares shortTOs and NodeShortCounter with sendShortDate.
     */
    public void sendTestParamsShort(final long interval, final int destination, final String networkKey) {
        byte[] payload = new byte[10];
        payload[0] = 6;
        payload[1] = 5;
        payload[2] = (byte) 0xFF;
        payload[3] = (byte) 0xFF;
        payload[4] = 82;
        payload[5] = getNextSerno();
        payload[6] = (byte) ((interval >> 24) & 0xFF);
        payload[7] = (byte) ((interval >> 16) & 0xFF);
        payload[8] = (byte) ((interval >> 8) & 0xFF);
        payload[9] = (byte) (interval & 0xFF);
        mController.queueMessage("testShort", payload, destination, false, Command.COMMAND_TYPE_GENERIC, false, networkKey);
        if (interval != 3) {
            try {
                final Node node = mController.getDevice(destination);
                shortTOs.put(destination, new Runnable() {
                    @Override
                    public void run() {
                        if (node.NodeShortCounter < TIMEOUT_NUMBER) {
                            node.NodeShortCounter++;
                            sendTestParamsShort(interval, destination, networkKey);
                        } else {
                            mController.shortTestTimeout(destination);
                        }
                    }
                });
                setTimeout(TIMEOUT_TIME, TIMEOUT_TIME_RANDOM, shortTOs.get(destination));
            } catch (NodeNotFoundError ex) {
                ex.printStackTrace();
            }
        }
    }

    public void setTestParamsLong(long interval, final int destination, final String networkKey) {
        try {
            Node node = mController.getDevice(destination);
            // Resetting the counter here keeps all resends of one request counting toward the same
            // limit.
            node.NodeLongCounter = 0;
            sendTestParamsLong(interval, destination, networkKey);
        } catch (NodeNotFoundError ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Sends the interval as RPC id 43 (byte 4 = 86); as in the short variant, 3 gets no timer.
     * longTOs and NodeLongCounter are shared with sendLongDate, and the id 43 reply in handleRPC
     * cancels the retry.
     */
    public void sendTestParamsLong(final long interval, final int destination, final String networkKey) {
        byte[] payload = new byte[10];
        payload[0] = 6;
        payload[1] = 5;
        payload[2] = (byte) 0xFF;
        payload[3] = (byte) 0xFF;
        payload[4] = 86;
        payload[5] = getNextSerno();
        payload[6] = (byte) ((interval >> 24) & 0xFF);
        payload[7] = (byte) ((interval >> 16) & 0xFF);
        payload[8] = (byte) ((interval >> 8) & 0xFF);
        payload[9] = (byte) (interval & 0xFF);
        mController.queueMessage("testLong", payload, destination, false, Command.COMMAND_TYPE_GENERIC, false, networkKey);
        if (interval != 3) {
            try {
                final Node node = mController.getDevice(destination);
                longTOs.put(destination, new Runnable() {
                    @Override
                    public void run() {
                        if (node.NodeLongCounter < TIMEOUT_NUMBER) {
                            node.NodeLongCounter++;
                            sendTestParamsLong(interval, destination, networkKey);
                        } else {
                            mController.longTestTimeout(destination);
                        }
                    }
                });
                setTimeout(TIMEOUT_TIME, TIMEOUT_TIME_RANDOM, longTOs.get(destination));
            } catch (NodeNotFoundError ex) {
                ex.printStackTrace();
            }
        }
    }

    // network state methods
    public void getNetworkState(int destination, String networkKey) {
        // Starts a netstate download from a fixed node only when no download runs and the bridge
        // is connected; otherwise the call does nothing and no callback follows.
        if ((!nodestateDownloading) && (!netstateDownloading) && (!testlogDownloading)) {
            if (mController.isBridgeConnected()) {
                netstateDownloading = true;
                tempNetstate.clear();
                this.downloadID = destination;
                this.netstateFromGroup = false;
                cancelDownload = false;
                this.netstateCounter = 0;
                this.currentPacket = 0;
                reqNetstate(networkKey);
            }
        }
    }

    /**
     * Same as getNetworkState, but downloadID is picked at random from the group by reqNetstate on
     * every request and retry.
     */
    public void getGroupState(int group, String networkKey) {
        if (!nodestateDownloading && !netstateDownloading && !testlogDownloading) {
            if (mController.isBridgeConnected()) {
                netstateDownloading = true;
                tempNetstate.clear();
                this.downloadGroup = group;
                this.cancelDownload = false;
                this.netstateCounter = 0;
                this.currentPacket = 0;
                this.netstateFromGroup = true;
                reqNetstate(networkKey);
            }
        }
    }

    /**
     * Not guarded by the download flags, so it may run alongside a download; it uses its own
     * per-node counter and timer.
     */
    public void getNodestate(int device, String networkKey) {
        if (mController.isBridgeConnected()) {
            try {
                Node node = mController.getDevice(device);
                node.NodeStateCounter = 0;
                reqNodestate(device, networkKey);
            } catch (NodeNotFoundError ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * temporary selects reqConfigTemp; both variants share configTOs and NodeConfigCounter, and a
     * type 25 reply ends either.
     */
    public void getConfig(int device, boolean temporary, String networkKey) {
        if (mController.isBridgeConnected()) {
            try {
                Node node = mController.getDevice(device);
                node.NodeConfigCounter = 0;
                if (temporary) {
                    reqConfigTemp(device, networkKey);
                } else {
                    reqConfig(device, networkKey);
                }
            } catch (NodeNotFoundError ex) {
                ex.printStackTrace();
            }
        }
    }

    public void getTemperature(int device, String networkKey) {
        if (mController.isBridgeConnected()) {
            try {
                Node node = mController.getDevice(device);
                node.NodeTemperatureCounter = 0;
                reqTemperature(device, networkKey);
            } catch (NodeNotFoundError ex) {
                ex.printStackTrace();
            }
        }
    }

    public void getAutonomie(int device, String networkKey) {
        if (mController.isBridgeConnected()) {
            try {
                Node node = mController.getDevice(device);
                node.NodeAutonomieCounter = 0;
                // NodeAutonomieChecking stays true until a reply arrives or all retries fail.
                node.NodeAutonomieChecking = true;
                reqAutonomie(device, networkKey);
            } catch (NodeNotFoundError ex) {
                ex.printStackTrace();
            }
        }
    }

    public void getEmergency(int device, String networkKey) {
        if (mController.isBridgeConnected()) {
            try {
                Node node = mController.getDevice(device);
                node.NodeEmergencyCounter = 0;
                // NodeEmergencyChecked is set before sending and cleared only when all retries
                // fail.
                node.NodeEmergencyChecked = true;
                reqEmergency(device, networkKey);
            } catch (NodeNotFoundError ex) {
                ex.printStackTrace();
            }
        }
    }

    public void getRandomDestination() {
        // The node the controller picks becomes downloadID, so handleNetstate accepts packets only
        // from it until the next pick.
        Node downloadNode = mController.getRandomDeviceFromGroup(downloadGroup);
        downloadID = downloadNode.NodeNetworkAddress;
    }

    public void updateTestLog(int destination, String networkKey, int lastNumber) {
        // Starts a testlog download at entry lastNumber instead of 0; in every other respect it
        // matches getTestLog.
        if (!nodestateDownloading && !netstateDownloading && !testlogDownloading) {
            if (mController.isBridgeConnected()) {
                testlogDownloading = true;
                tempTestlog = new TestLog();
                this.downloadID = destination;
                this.cancelDownload = false;
                tempTestlog.TestLogUpdate = 0;
                tempTestlog.TestLogSize = 0;
                this.testlogCounter = 0;
                this.currentPacket = 0;
                this.testlogSize = 0;
                this.testlogStart = lastNumber;
                reqTestlog(lastNumber, networkKey);
            }
        }
    }

    public void getTestLog(int destination, String networkKey) {
        if (!nodestateDownloading && !netstateDownloading && !testlogDownloading) {
            if (mController.isBridgeConnected()) {
                testlogDownloading = true;
                tempTestlog = new TestLog();
                this.downloadID = destination;
                this.cancelDownload = false;
                tempTestlog.TestLogUpdate = 0;
                tempTestlog.TestLogSize = 0;
                this.testlogCounter = 0;
                this.currentPacket = 0;
                this.testlogSize = 0;
                this.testlogStart = 0;
                reqTestlog(0, networkKey);
            }
        }
    }

    /**
     * Resumes after the complete entries: each entry spans two packets, so currentPacket / 2
     * counts them. E.g. start 10 with packets 0–6 received (currentPacket 7) resumes at 13, so the
     * half entry from packet 6 is requested again. It does not check testlogDownloading;
     * retryTestlogDownload does.
     */
    public void continueTestLog(String networkKey) {
        testlogCounter = 0;
        testlogStart += (currentPacket / 2);
        currentPacket = 0;
        reqTestlog(testlogStart, networkKey);
    }

    /**
     * RPC id 45 (byte 4 = 90) with the start entry big-endian in bytes 6–7, e.g. 300 gives 0x01
     * 0x2C. A pending cancel stops the download as canceled instead, and with downloadID 0 nothing
     * is sent and no timer set. Retries resend the same start until testlogCounter reaches
     * TIMEOUT_NUMBER, then report TestlogRequestFailed.
     */
    public void reqTestlog(final int startEntry, final String networkKey) {
        if (cancelDownload) {
            stopDownload(0, true, false);
        } else if (downloadID != 0) {
            byte[] payload = new byte[8];
            payload[0] = 6;
            payload[1] = 5;
            payload[2] = (byte) 0xFF;
            payload[3] = (byte) 0xFF;
            payload[4] = 90;
            payload[5] = getNextSerno();
            payload[6] = (byte) ((startEntry >> 8) & 0xFF);
            payload[7] = (byte) (startEntry & 0xFF);
            mController.queueMessage("reqLog", payload, downloadID, false, Command.COMMAND_TYPE_GENERIC, false, networkKey);
            tlReqTOs.put(downloadID, new Runnable() {
                @Override
                public void run() {
                    if (testlogCounter < TIMEOUT_NUMBER) {
                        testlogCounter++;
                        reqTestlog(startEntry, networkKey);
                    } else {
                        stopDownload(0, false, false);
                    }
                }
            });
            setTimeout(TIMEOUT_TIME, TIMEOUT_TIME_RANDOM, tlReqTOs.get(downloadID));
        }
    }

    /**
     * Sends RPC id 39 with bytes 6–9 = 0 0 4 18; reqNodestate sends the same frame with 19 in the
     * last byte. A pending cancel stops the download as canceled instead of sending.
     */
    public void reqNetstate(final String networkKey) {
        if (cancelDownload) {
            stopDownload(1, true, false);
        } else {
            // For a group download a new random node is picked on every retry too, so the request
            // timer is keyed by the node just chosen.
            if (netstateFromGroup) {
                getRandomDestination();
            }
            byte[] payload = new byte[10];
            payload[0] = 6;
            payload[1] = 5;
            payload[2] = (byte) 0xFF;
            payload[3] = (byte) 0xFF;
            payload[4] = 78;
            payload[5] = getNextSerno();
            payload[6] = 0;
            payload[7] = 0;
            payload[8] = 4;
            payload[9] = 18;
            mController.queueMessage("reqNet", payload, downloadID, false, Command.COMMAND_TYPE_GENERIC, false, networkKey);
            nsReqTOs.put(downloadID, new Runnable() {
                @Override
                public void run() {
                    if (netstateCounter < TIMEOUT_NUMBER) {
                        netstateCounter++;
                        reqNetstate(networkKey);
                    } else {
                        stopDownload(1, false, false);
                    }
                }
            });
            setTimeout(TIMEOUT_TIME, TIMEOUT_TIME_RANDOM, nsReqTOs.get(downloadID));
        }
    }

    /**
     * Retries until handleNodestate sees a type 24 reply or the counter runs out;
     * cancelNodeDownload stops it early.
     */
    public void reqNodestate(final int destination, final String networkKey) {
        byte[] payload = new byte[10];
        payload[0] = 6;
        payload[1] = 5;
        payload[2] = (byte) 0xFF;
        payload[3] = (byte) 0xFF;
        payload[4] = 78;
        payload[5] = getNextSerno();
        payload[6] = 0;
        payload[7] = 0;
        payload[8] = 4;
        payload[9] = 19;
        mController.queueMessage("reqNode", payload, destination, true, Command.COMMAND_TYPE_GENERIC, false, networkKey);
        try {
            final Node node = mController.getDevice(destination);
            nodeTOs.put(destination, new Runnable() {
                @Override
                public void run() {
                    if (node.NodeStateCounter < TIMEOUT_NUMBER) {
                        node.NodeStateCounter++;
                        reqNodestate(destination, networkKey);
                    } else {
                        mController.NodestateTimedOut(destination);
                    }
                }
            });
            setTimeout(TIMEOUT_TIME, TIMEOUT_TIME_RANDOM, nodeTOs.get(destination));
        } catch (NodeNotFoundError ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Type 46 request, answered by type 45 in handleTemperature.
     */
    public void reqTemperature(final int destination, final String networkKey) {
        byte[] payload = new byte[7];
        payload[0] = 46;
        payload[1] = 0;
        payload[2] = 0;
        payload[3] = 0;
        payload[4] = 0;
        payload[5] = 0;
        payload[6] = 0;
        mController.queueMessage("reqTemp", payload, destination, false, Command.COMMAND_TYPE_GENERIC, false, networkKey);
        try {
            final Node node = mController.getDevice(destination);
            temperatureTOs.put(destination, new Runnable() {
                @Override
                public void run() {
                    if (node.NodeTemperatureCounter < TIMEOUT_NUMBER) {
                        node.NodeTemperatureCounter++;
                        reqTemperature(destination, networkKey);
                    } else {
                        mController.TemperatureTimedOut(destination);
                    }
                }
            });
            setTimeout(TIMEOUT_TIME, TIMEOUT_TIME_RANDOM, temperatureTOs.get(destination));
        } catch (NodeNotFoundError ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Type 48 request, answered by type 47 in handleAutonomie; when all retries fail,
     * NodeAutonomieChecking is cleared before the timeout callback.
     */
    public void reqAutonomie(final int destination, final String networkKey) {
        byte[] payload = new byte[7];
        payload[0] = 48;
        payload[1] = 0;
        payload[2] = 0;
        payload[3] = 0;
        payload[4] = 0;
        payload[5] = 0;
        payload[6] = 0;
        mController.queueMessage("reqAuto", payload, destination, false, Command.COMMAND_TYPE_GENERIC, false, networkKey);
        try {
            final Node node = mController.getDevice(destination);
            autonomieTOs.put(destination, new Runnable() {
                @Override
                public void run() {
                    if (node.NodeAutonomieCounter < TIMEOUT_NUMBER) {
                        node.NodeAutonomieCounter++;
                        reqAutonomie(destination, networkKey);
                    } else {
                        node.NodeAutonomieChecking = false;
                        mController.AutonomieTimedOut(destination);
                    }
                }
            });
            setTimeout(TIMEOUT_TIME, TIMEOUT_TIME_RANDOM, autonomieTOs.get(destination));
        } catch (NodeNotFoundError ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Type 51 request, answered by type 50 in handleEmergency.
     */
    public void reqEmergency(final int destination, final String networkKey) {
        byte[] payload = new byte[7];
        payload[0] = 51;
        payload[1] = 0;
        payload[2] = 0;
        payload[3] = 0;
        payload[4] = 0;
        payload[5] = 0;
        payload[6] = 0;
        mController.queueMessage("reqEmcy", payload, destination, false, Command.COMMAND_TYPE_GENERIC, false, networkKey);
        try {
            final Node node = mController.getDevice(destination);
            emergencyTOs.put(destination, new Runnable() {
                @Override
                public void run() {
                    if (node.NodeEmergencyCounter < TIMEOUT_NUMBER) {
                        node.NodeEmergencyCounter++;
                        reqEmergency(destination, networkKey);
                    } else {
                        node.NodeEmergencyChecked = false;
                        mController.EmergencyTimedOut(destination);
                    }
                }
            });
            setTimeout(TIMEOUT_TIME, TIMEOUT_TIME_RANDOM, emergencyTOs.get(destination));
        } catch (NodeNotFoundError ex) {
            ex.printStackTrace();
        }
    }


    /**
     * Type 26 request with all other bytes zero, answered by type 25 in handleConfig.
     */
    public void reqConfig(final int destination, final String networkKey) {
        byte[] payload = new byte[7];
        payload[0] = 26;
        payload[1] = 0;
        payload[2] = 0;
        payload[3] = 0;
        payload[4] = 0;
        payload[5] = 0;
        payload[6] = 0;
        mController.queueMessage("reqConf", payload, destination, false, Command.COMMAND_TYPE_GENERIC, false, networkKey);
        try {
            final Node node = mController.getDevice(destination);
            configTOs.put(destination, new Runnable() {
                @Override
                public void run() {
                    if (node.NodeConfigCounter < TIMEOUT_NUMBER) {
                        node.NodeConfigCounter++;
                        reqConfig(destination, networkKey);
                    } else {
                        mController.ConfigTimedOut(destination);
                    }
                }
            });
            setTimeout(TIMEOUT_TIME, TIMEOUT_TIME_RANDOM, configTOs.get(destination));
        } catch (NodeNotFoundError ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Same type 26 request but with 0x45 in byte 1 and 0x0E 0x10 in bytes 4–5; its retries resend
     * this same variant, not the plain one.
     */
    public void reqConfigTemp(final int destination, final String networkKey) {
        byte[] payload = new byte[7];
        payload[0] = 26;
        payload[1] = (byte) 0x45;
        payload[2] = 0;
        payload[3] = 0;
        payload[4] = 0x0E;
        payload[5] = 0x10;
        payload[6] = 0;
        mController.queueMessage("reqConf", payload, destination, false, Command.COMMAND_TYPE_GENERIC, false, networkKey);
        try {
            final Node node = mController.getDevice(destination);
            configTOs.put(destination, new Runnable() {
                @Override
                public void run() {
                    if (node.NodeConfigCounter < TIMEOUT_NUMBER) {
                        node.NodeConfigCounter++;
                        reqConfigTemp(destination, networkKey);
                    } else {
                        mController.ConfigTimedOut(destination);
                    }
                }
            });
            setTimeout(TIMEOUT_TIME, TIMEOUT_TIME_RANDOM, configTOs.get(destination));
        } catch (NodeNotFoundError ex) {
            ex.printStackTrace();
        }
    }

    public void cancelDownload() {
        // Only sets the flag; the running download acts on it at its next packet, ack or request.
        cancelDownload = true;
    }

    public void cancelNodeDownload(int NodeID) {
        // A node without a pending timer passes null here, which cancelTimeout ignores; the
        // controller is told in either case.
        cancelTimeout(nodeTOs.get(NodeID));
        nodeTOs.remove(NodeID);
        mController.NodestateCanceled(NodeID);
    }

    /**
     * Handles the end frames, type 23 for a testlog and 22 for a netstate download. The frame must
     * carry the number currentPacket expects next, e.g. after packets 0–5 it must be 6. On success
     * the request and ack timers are cancelled, the download is cleared and the collected data is
     * delivered with success true.
     */
    public boolean finishDownload(boolean testlog, int sender, byte[] message) {
        // Invalid message
        if (message.length < 3) return false;
        // Wrong sender
        if (sender != downloadID) return false;
        // Wrong packet
        int packet_number = ((message[1] & 0xFF) << 8) | (message[2] & 0xFF);
        if (currentPacket != packet_number) return false;
        if (testlog) {
            if (!testlogDownloading) return false;
            cancelTimeout(tlReqTOs.get(downloadID));
            cancelTimeout(tlAckTOs.get(downloadID));
            testlogDownloading = false;
            downloadID = 0;
            mController.TestlogLoaded(true, tempTestlog, sender);
        } else {
            if (!netstateDownloading) return false;
            cancelTimeout(nsReqTOs.get(downloadID));
            cancelTimeout(nsAckTOs.get(downloadID));
            netstateDownloading = false;
            downloadID = 0;
            mController.NetstateLoaded(true, tempNetstate);
        }
        return true;
    }

    public byte getNextSerno() {
        // Pre-increments, so the first frame uses the random start plus one.
        lastRPCSerno++;
        return lastRPCSerno;
    }

    /**
     * RPC id 39 with bytes 6–9 all zero, sent once without a retry. The light commands below
     * differ only in byte 9: 2 in onLight, 1 in offLight, 4 in blockLight, 3 in unblockLight, 7 in
     * dimLight and 6 in undimLight.
     */
    public void toggleLight(int NodeID, String networkKey) {
        byte[] payload = new byte[10];
        payload[0] = 6;
        payload[1] = 5;
        payload[2] = (byte) 0xFF;
        payload[3] = (byte) 0xFF;
        payload[4] = 78;
        payload[5] = getNextSerno();
        payload[6] = 0;
        payload[7] = 0;
        payload[8] = 0;
        payload[9] = 0;
        mController.queueMessage("togLight", payload, NodeID, false, Command.COMMAND_TYPE_LIGHT_POWER, false, networkKey);
    }

    public void autoLight(int NodeID, boolean opportune, String networkKey) {
        try {
            Node device = mController.getDevice(NodeID);
            // The node's intended power flag decides which command is sent; both pass opportune
            // through to the queue.
            if (device.NodeIntendedPower) {
                onLight(NodeID, opportune, networkKey);
            } else {
                offLight(NodeID, opportune, networkKey);
            }
        } catch (NodeNotFoundError ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Cancels any earlier light retry for the node first, so at most one is pending. The retry
     * resends only while the intended state is on, the reported state is still off and fewer than
     * 5 resends happened; otherwise it stops without a timeout callback.
     */
    public void onLight(final int NodeID, final boolean opportune, final String networkKey) {
        if ((lightTOs.containsKey(NodeID))) {
            cancelTimeout(lightTOs.get(NodeID));
            lightTOs.remove(NodeID);
        }
        byte[] payload = new byte[10];
        payload[0] = 6;
        payload[1] = 5;
        payload[2] = (byte) 0xFF;
        payload[3] = (byte) 0xFF;
        payload[4] = 78;
        payload[5] = getNextSerno();
        payload[6] = 0;
        payload[7] = 0;
        payload[8] = 0;
        payload[9] = 2;
        mController.queueMessage("onLight", payload, NodeID, false, Command.COMMAND_TYPE_LIGHT_POWER, opportune, networkKey);
        Runnable to = new Runnable() {
            @Override
            public void run() {
                try {
                    Node node = mController.getDevice(NodeID);
                    // NodeLightCounter is not reset by onLight itself; handleRPC resets it on the
                    // first light status after NodeLightReceived was cleared.
                    if (((node.NodeLight == true) && (node.NodeLightReal == false) && (node.NodeLightCounter < 5))) {
                        node.NodeLightCounter++;
                        onLight(NodeID, opportune, networkKey);
                    }
                } catch (NodeNotFoundError ex) {
                    ex.printStackTrace();
                }
            }
        };
        lightTOs.put(NodeID, to);
        setTimeout(TIMEOUT_TIME, TIMEOUT_TIME_RANDOM, to);
    }

    /**
     * Mirror of onLight with byte 9 = 1; the retry continues while the intended state is off but
     * the node still reports on.
     */
    public void offLight(final int NodeID, final boolean opportune, final String networkKey) {
        if ((lightTOs.containsKey(NodeID))) {
            cancelTimeout(lightTOs.get(NodeID));
            lightTOs.remove(NodeID);
        }
        byte[] payload = new byte[10];
        payload[0] = 6;
        payload[1] = 5;
        payload[2] = (byte) 0xFF;
        payload[3] = (byte) 0xFF;
        payload[4] = 78;
        payload[5] = getNextSerno();
        payload[6] = 0;
        payload[7] = 0;
        payload[8] = 0;
        payload[9] = 1;
        mController.queueMessage("offLight", payload, NodeID, false, Command.COMMAND_TYPE_LIGHT_POWER, opportune, networkKey);
        Runnable to = new Runnable() {
            @Override
            public void run() {
                try {
                    Node node = mController.getDevice(NodeID);
                    if ((node.NodeLight == false) && (node.NodeLightReal == true)
                            && (node.NodeLightCounter < 5)) {
                        node.NodeLightCounter++;
                        offLight(NodeID, opportune, networkKey);
                    }
                } catch (NodeNotFoundError ex) {
                    ex.printStackTrace();
                }
            }
        };
        lightTOs.put(NodeID, to);
        setTimeout(TIMEOUT_TIME, TIMEOUT_TIME_RANDOM, to);
    }

    /**
     * Same frame as onLight, but runner is handed to the queue with the message, and the retry
     * ignores the intended state: it resends while the node reports off, at most 5 times.
     */
    public void onLightWithRunner(final int NodeID, final boolean opportune, final String networkKey, final Runnable runner) {
        if ((lightTOs.containsKey(NodeID))) {
            cancelTimeout(lightTOs.get(NodeID));
            lightTOs.remove(NodeID);
        }
        byte[] payload = new byte[10];
        payload[0] = 6;
        payload[1] = 5;
        payload[2] = (byte) 0xFF;
        payload[3] = (byte) 0xFF;
        payload[4] = 78;
        payload[5] = getNextSerno();
        payload[6] = 0;
        payload[7] = 0;
        payload[8] = 0;
        payload[9] = 2;
        mController.queueMessageWithRunner("onLight", payload, NodeID, false, Command.COMMAND_TYPE_LIGHT_POWER, opportune, networkKey, runner);
        Runnable to = new Runnable() {
            @Override
            public void run() {
                try {
                    Node node = mController.getDevice(NodeID);
                    if ((node.NodeLightReal == false) && (node.NodeLightCounter < 5)) {
                        node.NodeLightCounter++;
                        onLightWithRunner(NodeID, opportune, networkKey, runner);
                    }
                } catch (NodeNotFoundError ex) {
                    ex.printStackTrace();
                }
            }
        };
        lightTOs.put(NodeID, to);
        setTimeout(TIMEOUT_TIME, TIMEOUT_TIME_RANDOM, to);
    }

    /**
     * Same frame as offLight with runner handed to the queue; the retry resends while the node
     * reports on, at most 5 times.
     */
    public void offLightWithRunner(final int NodeID, final boolean opportune, final String networkKey, final Runnable runner) {
        if ((lightTOs.containsKey(NodeID))) {
            cancelTimeout(lightTOs.get(NodeID));
            lightTOs.remove(NodeID);
        }
        byte[] payload = new byte[10];
        payload[0] = 6;
        payload[1] = 5;
        payload[2] = (byte) 0xFF;
        payload[3] = (byte) 0xFF;
        payload[4] = 78;
        payload[5] = getNextSerno();
        payload[6] = 0;
        payload[7] = 0;
        payload[8] = 0;
        payload[9] = 1;
        mController.queueMessageWithRunner("offLight", payload, NodeID, false, Command.COMMAND_TYPE_LIGHT_POWER, opportune, networkKey, runner);
        Runnable to = new Runnable() {
            @Override
            public void run() {
                try {
                    Node node = mController.getDevice(NodeID);
                    if ((node.NodeLightReal == true) && (node.NodeLightCounter < 5)) {
                        node.NodeLightCounter++;
                        offLightWithRunner(NodeID, opportune, networkKey, runner);
                    }
                } catch (NodeNotFoundError ex) {
                    ex.printStackTrace();
                }
            }
        };
        lightTOs.put(NodeID, to);
        setTimeout(TIMEOUT_TIME, TIMEOUT_TIME_RANDOM, to);
    }

    /**
     * Sent once without a retry and with the generic command type rather than the light-power type
     * used by on and off.
     */
    public void blockLight(int NodeID, String networkKey) {
        byte[] payload = new byte[10];
        payload[0] = 6;
        payload[1] = 5;
        payload[2] = (byte) 0xFF;
        payload[3] = (byte) 0xFF;
        payload[4] = 78;
        payload[5] = getNextSerno();
        payload[6] = 0;
        payload[7] = 0;
        payload[8] = 0;
        payload[9] = 4;
        mController.queueMessage("blockLight", payload, NodeID, false, Command.COMMAND_TYPE_GENERIC, false, networkKey);
    }

    /**
     * Sent once without a retry, like blockLight.
     */
    public void unblockLight(int NodeID, String networkKey) {
        byte[] payload = new byte[10];
        payload[0] = 6;
        payload[1] = 5;
        payload[2] = (byte) 0xFF;
        payload[3] = (byte) 0xFF;
        payload[4] = 78;
        payload[5] = getNextSerno();
        payload[6] = 0;
        payload[7] = 0;
        payload[8] = 0;
        payload[9] = 3;
        mController.queueMessage("unblock Light", payload, NodeID, false, Command.COMMAND_TYPE_GENERIC, false, networkKey);
    }

    /**
     * Uses dimmTOs and NodeDimmCounter; the retry resends while the intended dim power is on, the
     * node reports it off and fewer than 5 resends happened.
     */
    public void dimLight(final int NodeID, final boolean opportune, final String networkKey) {
        if ((dimmTOs.containsKey(NodeID))) {
            cancelTimeout(dimmTOs.get(NodeID));
            dimmTOs.remove(NodeID);
        }
        byte[] payload = new byte[10];
        payload[0] = 6;
        payload[1] = 5;
        payload[2] = (byte) 0xFF;
        payload[3] = (byte) 0xFF;
        payload[4] = 78;
        payload[5] = getNextSerno();
        payload[6] = 0;
        payload[7] = 0;
        payload[8] = 0;
        payload[9] = 7;
        mController.queueMessage("dimLight", payload, NodeID, false, Command.COMMAND_TYPE_DIMM_POWER, opportune, networkKey);
        Runnable to = new Runnable() {
            @Override
            public void run() {
                try {
                    Node node = mController.getDevice(NodeID);
                    if (((node.NodeDimmPower == true) && (node.NodeDimmPowerReal == false) && (node.NodeDimmCounter < 5))) {
                        node.NodeDimmCounter++;
                        dimLight(NodeID, opportune, networkKey);
                    }
                } catch (NodeNotFoundError ex) {
                    ex.printStackTrace();
                }
            }
        };
        dimmTOs.put(NodeID, to);
        setTimeout(TIMEOUT_TIME, TIMEOUT_TIME_RANDOM, to);
    }

    /**
     * Mirror of dimLight with byte 9 = 6; the retry continues while the intended dim power is off
     * but the node reports it on.
     */
    public void undimLight(final int NodeID, final boolean opportune, final String networkKey) {
        if ((dimmTOs.containsKey(NodeID))) {
            cancelTimeout(dimmTOs.get(NodeID));
            dimmTOs.remove(NodeID);
        }
        byte[] payload = new byte[10];
        payload[0] = 6;
        payload[1] = 5;
        payload[2] = (byte) 0xFF;
        payload[3] = (byte) 0xFF;
        payload[4] = 78;
        payload[5] = getNextSerno();
        payload[6] = 0;
        payload[7] = 0;
        payload[8] = 0;
        payload[9] = 6;
        mController.queueMessage("undimLight", payload, NodeID, false, Command.COMMAND_TYPE_DIMM_POWER, opportune, networkKey);
        Runnable to = new Runnable() {
            @Override
            public void run() {
                try {
                    Node node = mController.getDevice(NodeID);
                    if ((node.NodeDimmPower == false) && (node.NodeDimmPowerReal == true)
                            && (node.NodeDimmCounter < 5)) {
                        node.NodeDimmCounter++;
                        undimLight(NodeID, opportune, networkKey);
                    }
                } catch (NodeNotFoundError ex) {
                    ex.printStackTrace();
                }
            }
        };
        dimmTOs.put(NodeID, to);
        setTimeout(TIMEOUT_TIME, TIMEOUT_TIME_RANDOM, to);
    }

    public void setPoweredDim(final int NodeID, final int level, final boolean opportune, final String networkKey) {
        if ((dimmLvlTOs.containsKey(NodeID))) {
            cancelTimeout(dimmLvlTOs.get(NodeID));
            dimmLvlTOs.remove(NodeID);
        }
        // The level is sent offset by 8 as a 32-bit big-endian value in bytes 6–9, e.g. level 50
        // gives 00 00 00 3A.
        long poweredDimLevel = level + 8;
        byte[] payload = new byte[10];
        payload[0] = 6;
        payload[1] = 5;
        payload[2] = (byte) 0xFF;
        payload[3] = (byte) 0xFF;
        payload[4] = 78;
        payload[5] = getNextSerno();
        payload[6] = (byte) ((poweredDimLevel >> 24) & 0xFF);
        payload[7] = (byte) ((poweredDimLevel >> 16) & 0xFF);
        payload[8] = (byte) ((poweredDimLevel >> 8) & 0xFF);
        payload[9] = (byte) (poweredDimLevel & 0xFF);
        mController.queueMessage("setDim", payload, NodeID, false, Command.COMMAND_TYPE_DIMM_LEVEL, opportune, networkKey);
        Runnable to = new Runnable() {
            @Override
            public void run() {
                try {
                    Node node = mController.getDevice(NodeID);
                    // The retry resends only while the intended level still equals this level, so
                    // a newer setting stops the older retry, and while the reported level differs,
                    // at most 5 times.
                    if ((node.NodeDimmLevel == level) && (node.NodeDimmLevelReal != level)
                            && (node.NodeDimmLevelCounter < 5)) {
                        node.NodeDimmLevelCounter++;
                        setPoweredDim(NodeID, level, opportune, networkKey);
                    }
                } catch (NodeNotFoundError ex) {
                    ex.printStackTrace();
                }
            }
        };
        dimmLvlTOs.put(NodeID, to);
        setTimeout(TIMEOUT_TIME, TIMEOUT_TIME_RANDOM, to);
    }

    public void setLongDate(int NodeID, String networkKey) {
        try {
            Node node = mController.getDevice(NodeID);
            // NodeLongCounter is shared with sendTestParamsLong, so both count against one limit
            // per request.
            node.NodeLongCounter = 0;
            sendLongDate(NodeID, networkKey);
        } catch (NodeNotFoundError ex) {
            ex.printStackTrace();
        }
    }

    public void sendLongDate(final int destination, final String networkKey) {
        try {
            final Node node = mController.getDevice(destination);
            // Adds 2679445 to the node's stored long date and sends the sum as a 32-bit big-endian
            // value, e.g. a stored 1000 is sent as 2680445. The id 39 reply with 0x66 in byte 6
            // cancels the retry.
            long diff_time = node.NodeLongDate + 2679445L;
            byte[] payload = new byte[10];
            payload[0] = 6;
            payload[1] = 5;
            payload[2] = (byte) 0xFF;
            payload[3] = (byte) 0xFF;
            payload[4] = 78;
            payload[5] = getNextSerno();
            payload[6] = (byte) ((diff_time >> 24) & 0xFF);
            payload[7] = (byte) ((diff_time >> 16) & 0xFF);
            payload[8] = (byte) ((diff_time >> 8) & 0xFF);
            payload[9] = (byte) (diff_time & 0xFF);
            mController.queueMessage("longDate", payload, destination, false, Command.COMMAND_TYPE_GENERIC, false, networkKey);
            longTOs.put(destination, new Runnable() {
                @Override
                public void run() {
                    if (node.NodeLongCounter < TIMEOUT_NUMBER) {
                        node.NodeLongCounter++;
                        sendLongDate(destination, networkKey);
                    } else {
                        mController.longDateTimeout(destination);
                    }
                }
            });
            setTimeout(TIMEOUT_TIME, TIMEOUT_TIME_RANDOM, longTOs.get(destination));
        } catch (NodeNotFoundError ex) {
            ex.printStackTrace();
            // With no node there is no stored date to send, so the timeout is reported at once
            // instead of after retries.
            mController.longDateTimeout(destination);
        }
    }

    public void setShortDate(int NodeID, String networkKey) {
        try {
            Node node = mController.getDevice(NodeID);
            node.NodeShortCounter = 0;
            sendShortDate(NodeID, networkKey);
        } catch (NodeNotFoundError ex) {
            ex.printStackTrace();
        }
    }

    public void sendShortDate(final int destination, final String networkKey) {
        try {
            final Node node = mController.getDevice(destination);
            // Adds 1044 to the node's stored short date, e.g. 1000 is sent as 2044; the id 39
            // reply with 0x55 in byte 6 cancels the retry in shortTOs.
            long diff_time = node.NodeShortDate + 1044L;
            byte[] payload = new byte[10];
            payload[0] = 6;
            payload[1] = 5;
            payload[2] = (byte) 0xFF;
            payload[3] = (byte) 0xFF;
            payload[4] = 78;
            payload[5] = getNextSerno();
            payload[6] = (byte) ((diff_time >> 24) & 0xFF);
            payload[7] = (byte) ((diff_time >> 16) & 0xFF);
            payload[8] = (byte) ((diff_time >> 8) & 0xFF);
            payload[9] = (byte) (diff_time & 0xFF);
            mController.queueMessage("shortDate", payload, destination, false, Command.COMMAND_TYPE_GENERIC, false, networkKey);
            shortTOs.put(destination, new Runnable() {
                @Override
                public void run() {
                    if (node.NodeShortCounter < TIMEOUT_NUMBER) {
                        node.NodeShortCounter++;
                        sendShortDate(destination, networkKey);
                    } else {
                        mController.shortDateTimeout(destination);
                    }
                }
            });
            setTimeout(TIMEOUT_TIME, TIMEOUT_TIME_RANDOM, shortTOs.get(destination));
        } catch (NodeNotFoundError ex) {
            ex.printStackTrace();
            // As in sendLongDate, an unknown node is reported as timed out immediately.
            mController.shortDateTimeout(destination);
        }
    }

    public void setTimeout(long time, int random_time, Runnable runner) {
        Random r = new Random();
        // Draws a fresh delay on every call, e.g. x = 700 posts the runner after 2200 ms with the
        // default constants; Random.nextInt throws if random_time is not positive.
        int x = r.nextInt(random_time);
        mController.postTimeout(time + x, runner);
    }

    public void cancelTimeout(Runnable runner) {
        // Null is ignored, so callers may pass map lookups for nodes that have no pending timer.
        if (runner != null) {
            mController.cancelTimeout(runner);
        }
    }

    public void setVersion(int version) {
    }

    /**
     * number 0 selects the testlog and 1 the netstate download; nothing happens if that download
     * is not running, but cancelDownload is cleared either way. canceled reports a user cancel,
     * inProgress a failure after packets arrived, and neither a failed request. A testlog failure
     * in progress keeps the flag and downloadID so it can be resumed; every other outcome clears
     * them.
     */
    public void stopDownload(int number, boolean canceled, boolean inProgress) {
        if ((number == 0) && testlogDownloading) {
            if (canceled) {
                testlogDownloading = false;
                downloadID = 0;
                mController.TestlogRequestCanceled();
            } else if (inProgress) {
                mController.TestlogDownloadFailed(tempTestlog, downloadID);
            } else {
                testlogDownloading = false;
                downloadID = 0;
                mController.TestlogRequestFailed();
            }
        } else if ((number == 1) && netstateDownloading) {
            netstateDownloading = false;
            downloadID = 0;
            if (canceled) {
                mController.NetstateRequestCanceled();
            } else if (inProgress) {
                mController.NetstateDownloadFailed(tempNetstate);
            } else {
                mController.NetstateRequestFailed();
            }
        }
        cancelDownload = false;
    }

    public void retryTestlogDownload(boolean retry, String networkKey) {
        // With retry and an active testlog download, resumes after the complete entries; otherwise
        // the download state is cleared without any callback.
        if (retry && testlogDownloading && (downloadID != 0)) {
            continueTestLog(networkKey);
        } else {
            testlogDownloading = false;
            downloadID = 0;
        }
    }

    /**
     * Type 0x55 frame carrying four 16-bit codes big-endian in bytes 1–8, e.g. 0x1234 gives 0x12
     * 0x34. authCode must hold at least four elements or get throws.
     */
    public void sendMasterReset(int destination, ArrayList<Integer> authCode) {
        byte[] payload = new byte[9];
        payload[0] = 0x55;
        payload[1] = (byte) ((authCode.get(0) >> 8) & 0xFF);
        payload[2] = (byte) (authCode.get(0) & 0xFF);
        payload[3] = (byte) ((authCode.get(1) >> 8) & 0xFF);
        payload[4] = (byte) (authCode.get(1) & 0xFF);
        payload[5] = (byte) ((authCode.get(2) >> 8) & 0xFF);
        payload[6] = (byte) (authCode.get(2) & 0xFF);
        payload[7] = (byte) ((authCode.get(3) >> 8) & 0xFF);
        payload[8] = (byte) (authCode.get(3) & 0xFF);
        mController.queueMessage("MasterReset", payload, destination, false, Command.COMMAND_TYPE_GENERIC, false, "password");
    }

    /**
     * Type 0xAA frame queued for address 0. Each low byte is offset by the character code of the
     * matching one of the first four characters of base32address, modulo 256: code 0x1234 with 'A'
     * (65) gives 0x12 and 0x34 + 65 = 0x75. Needs at least four characters and four codes.
     */
    public void sendMasterReset2(String base32address, ArrayList<Integer> authCode) {
        byte[] payload = new byte[9];
        payload[0] = (byte) 0xAA;
        payload[1] = (byte) ((authCode.get(0) >> 8) & 0xFF);
        payload[2] = (byte) (((authCode.get(0) & 0xFF) + (int) base32address.charAt(0)) & 0xFF);
        payload[3] = (byte) ((authCode.get(1) >> 8) & 0xFF);
        payload[4] = (byte) (((authCode.get(1) & 0xFF) + (int) base32address.charAt(1)) & 0xFF);
        payload[5] = (byte) ((authCode.get(2) >> 8) & 0xFF);
        payload[6] = (byte) (((authCode.get(2) & 0xFF) + (int) base32address.charAt(2)) & 0xFF);
        payload[7] = (byte) ((authCode.get(3) >> 8) & 0xFF);
        payload[8] = (byte) (((authCode.get(3) & 0xFF) + (int) base32address.charAt(3)) & 0xFF);
        mController.queueMessage("MasterReset", payload, 0, false, Command.COMMAND_TYPE_GENERIC, false, "password");
    }
}
