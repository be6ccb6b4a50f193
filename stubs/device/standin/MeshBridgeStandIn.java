/*
 * Stand-in for the Bluetooth mesh bridge and the emergency light nodes behind it, for running the
 * app without the device. The bridges and nodes come from a JSON data file (stubs/device/nodes.json
 * or the file named by the System property "rp.bridge.nodes"). Each node answers the app's byte
 * payloads from its own state, in the layouts that CommunicationCenter.sortMessage parses
 * (big-endian, lengths and byte positions as there). Associations and resets last for the run;
 * the data file is not written. The stand-in never calls the app's classes: bytes go in through
 * send() and come out through Listener.messageReceived(). Tests may look at a node's state through
 * state(), isAssociated() and messagesTo().
 */
package standin;

import android.os.Handler;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.UUID;

/**
 * Simulated mesh bridge with its light nodes. All listener calls and all node work run on the
 * Handler's thread. send() and isConnected() may be called from any thread; call the other
 * methods on the Handler's thread.
 */
public class MeshBridgeStandIn {
    private static final String TAG = "MeshBridgeStandIn";

    /**
     * Receives everything the bridge and the nodes report. Every call arrives on the Handler's
     * thread.
     */
    public interface Listener {
        /** A bridge was found by startScan(). */
        void bridgeFound(String name, String address, int rssi);

        /** Result of connect(). */
        void bridgeConnected(boolean success);

        /** The bridge link went down after disconnect(). */
        void bridgeDisconnected();

        /** A node message: the payload, the node's address and the network key it came on. */
        void messageReceived(byte[] message, int source, String networkKey);

        /** An unassociated device seen by the association scan. */
        void deviceFound(UUID uuid, int rssi);

        /** Progress of associate() in percent. */
        void associationProgress(UUID uuid, int percent);

        /** End of associate(); address is the new node address, 0 on failure. */
        void associationFinished(UUID uuid, boolean success, int address);
    }

    /** Destination that every node of the network listens to. */
    private static final int BROADCAST = 0;
    /** Digits of the base32 device address, as the app's address input accepts them. */
    private static final String BASE32_DIGITS = "0123456789ACDEFGHJKLMNPQRSTUVWXY";
    private static final String DEFAULT_FILE = "stubs/device/nodes.json";
    private static final long ANSWER_DELAY = 30;
    private static final long SCAN_DELAY = 400;
    private static final long CONNECT_DELAY = 300;
    private static final long ASSOCIATION_STEP = 250;
    private static final long ASSOCIATION_SCAN_REPEAT = 2000;
    private static final long TESTFIN_REPEAT = 3000;
    private static final int TESTFIN_TRIES = 5;

    // id 39 values (CommunicationCenter builds them in [6..9] of the RPC frame)
    private static final long NETSTATE_REQUEST = 1042;
    private static final long NODESTATE_REQUEST = 1043;
    private static final long SHORT_DATE_BASE = 1044;
    private static final long LONG_DATE_BASE = 2679445;
    private static final long UNIX_TIME_MIN = 34301846;

    private static final int NO_TEST = 0;
    private static final int SHORT_TEST = 1;
    private static final int LONG_TEST = 2;

    private static final int[] GENERIC_REQUESTS = {30, 33, 36, 39, 42, 53, 56, 59, 62};
    private static final int[] GENERIC_ANSWERS = {29, 32, 35, 38, 41, 52, 55, 58, 61};

    private final Handler mHandler;
    private final Listener mListener;
    private final File mFile;
    private JSONObject mRoot = new JSONObject();
    private final List<Bridge> mBridges = new ArrayList<>();
    private final List<MeshNode> mNodes = new ArrayList<>();

    private volatile boolean mConnected = false;
    /** Payloads the bridge took, by destination. */
    private final Map<Integer, Integer> mSent = new ConcurrentHashMap<>();
    /** Counts connects and disconnects; messages of an older link are dropped. */
    private volatile int mLink = 0;
    private boolean mScanning = false;
    private boolean mAssociationScanning = false;
    private boolean mAssociating = false;

    private final Runnable mScanRunner = new Runnable() {
        @Override
        public void run() {
            for (Bridge bridge : mBridges) {
                if (mScanning) mListener.bridgeFound(bridge.name, bridge.address, bridge.rssi);
            }
        }
    };

    private final Runnable mAssociationScanRunner = new Runnable() {
        @Override
        public void run() {
            if (!mAssociationScanning || !mConnected) return;
            for (MeshNode node : mNodes) {
                if (node.present && !node.isAssociated()) {
                    mListener.deviceFound(node.uuid, node.rssi);
                }
            }
            mHandler.postDelayed(this, ASSOCIATION_SCAN_REPEAT);
        }
    };

    /**
     * Reads the data file: the System property "rp.bridge.nodes" if set, else
     * stubs/device/nodes.json relative to the working directory. A missing or unreadable file
     * gives one bridge with no nodes.
     */
    public MeshBridgeStandIn(Handler handler, Listener listener) {
        mHandler = handler;
        mListener = listener;
        String path = System.getProperty("rp.bridge.nodes");
        mFile = new File((path != null && !path.isEmpty()) ? path : DEFAULT_FILE);
        load();
    }

    /** Starts a bridge scan; the bridges of the data file are reported after a short delay. */
    public void startScan() {
        mScanning = true;
        mHandler.removeCallbacks(mScanRunner);
        mHandler.postDelayed(mScanRunner, SCAN_DELAY);
    }

    /** Stops the bridge scan. */
    public void stopScan() {
        mScanning = false;
        mHandler.removeCallbacks(mScanRunner);
    }

    /** Connects to the bridge with this address; the result comes through bridgeConnected. */
    public void connect(final String address) {
        mHandler.postDelayed(() -> {
            boolean known = false;
            for (Bridge bridge : mBridges) {
                known |= bridge.address.equalsIgnoreCase(address);
            }
            if (known && !mConnected) {
                mLink++;
                mConnected = true;
            }
            mListener.bridgeConnected(known);
        }, CONNECT_DELAY);
    }

    /** Drops the link; messages still on the way are lost and running downloads end. */
    public void disconnect() {
        if (!mConnected) return;
        mConnected = false;
        mLink++;
        for (MeshNode node : mNodes) {
            node.stream = null;
        }
        mHandler.postDelayed(mListener::bridgeDisconnected, ANSWER_DELAY);
    }

    /** Whether the bridge link is up; safe from any thread. */
    public boolean isConnected() {
        return mConnected;
    }

    /**
     * Hands a payload to the bridge for a node, group or broadcast address (0) on a network.
     * Safe from any thread. Returns false when the bridge is not connected and did not take the
     * bytes; the addressed nodes answer later through messageReceived.
     */
    public boolean send(byte[] payload, final int destination, final String networkKey) {
        if (!mConnected || payload == null) return false;
        mSent.merge(destination, 1, Integer::sum);
        final byte[] message = payload.clone();
        final String key = (networkKey == null) ? "" : networkKey;
        final int link = mLink;
        mHandler.postDelayed(() -> {
            if (mConnected && link == mLink) deliver(message, destination, key);
        }, ANSWER_DELAY);
        return true;
    }

    /** Reports the unassociated devices through deviceFound, repeated while the scan runs. */
    public void startAssociationScan() {
        mAssociationScanning = true;
        mHandler.removeCallbacks(mAssociationScanRunner);
        mHandler.postDelayed(mAssociationScanRunner, SCAN_DELAY);
    }

    /** Stops the association scan. */
    public void stopAssociationScan() {
        mAssociationScanning = false;
        mHandler.removeCallbacks(mAssociationScanRunner);
    }

    /**
     * Associates the device with this UUID to the network under the given address. Returns false
     * when the bridge is down, another association runs, or the device is unknown or already
     * associated. Otherwise progress follows, then associationFinished; from then on the node
     * answers on that address and network.
     */
    public boolean associate(final UUID uuid, final int address, final String networkKey) {
        MeshNode node = findNode(uuid);
        if (!mConnected || mAssociating || node == null || node.isAssociated()
                || networkKey == null || networkKey.isEmpty()) {
            return false;
        }
        mAssociating = true;
        associationStep(node, address, networkKey, 1, mLink);
        return true;
    }

    /**
     * Base32 text of a device UUID: its 128 bits, most significant first, as 26 digits of
     * 0-9 and A-Y without B, I, O. A master reset by address uses the first 4 digits.
     */
    public static String base32Address(UUID uuid) {
        byte[] raw = ByteBuffer.allocate(16).putLong(uuid.getMostSignificantBits())
                .putLong(uuid.getLeastSignificantBits()).array();
        BigInteger value = new BigInteger(1, raw).shiftLeft(2);
        StringBuilder text = new StringBuilder();
        for (int i = 25; i >= 0; i--) {
            text.append(BASE32_DIGITS.charAt(value.shiftRight(5 * i).intValue() & 31));
        }
        return text.toString();
    }

    // State a test may look at

    /**
     * A snapshot of what the node of this address on the network holds now (light, blocked,
     * dimPower, dimLevel, shortInterval, longInterval, shortDate, longDate, testLog = number of
     * entries), or null when there is no such node.
     */
    public JSONObject state(int address, String networkKey) {
        MeshNode node = findNode(address, networkKey);
        if (node == null) return null;
        try {
            return new JSONObject().put("light", node.light).put("blocked", node.blocked)
                    .put("dimPower", node.dimPower).put("dimLevel", node.dimLevel)
                    .put("shortInterval", node.shortInterval).put("longInterval", node.longInterval)
                    .put("shortDate", node.shortDate).put("longDate", node.longDate)
                    .put("testLog", node.testLog.size());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Number of payloads the bridge took for this destination. */
    public int messagesTo(int destination) {
        Integer n = mSent.get(destination);
        return (n == null) ? 0 : n;
    }

    /** Whether the device with this UUID is associated to a network. */
    public boolean isAssociated(UUID uuid) {
        MeshNode node = findNode(uuid);
        return node != null && node.isAssociated();
    }

    // Data file

    private void load() {
        try {
            if (mFile.isFile()) {
                mRoot = new JSONObject(new String(Files.readAllBytes(mFile.toPath()), StandardCharsets.UTF_8));
            }
        } catch (IOException | JSONException e) {
            Log.w(TAG, "cannot read " + mFile + ": " + e);
        }
        JSONArray bridges = mRoot.optJSONArray("bridges");
        for (int i = 0; bridges != null && i < bridges.length(); i++) {
            JSONObject b = bridges.optJSONObject(i);
            if (b != null) mBridges.add(new Bridge(b.optString("name", "Bridge"),
                    b.optString("address", ""), b.optInt("rssi", -60)));
        }
        if (mBridges.isEmpty()) mBridges.add(new Bridge("Mesh bridge stand-in", "00:00:00:00:00:01", -60));
        JSONArray nodes = mRoot.optJSONArray("nodes");
        for (int i = 0; nodes != null && i < nodes.length(); i++) {
            try {
                mNodes.add(new MeshNode(nodes.getJSONObject(i)));
            } catch (JSONException | IllegalArgumentException e) {
                Log.w(TAG, "node " + i + " skipped: " + e);
            }
        }
    }

    private MeshNode findNode(int address, String networkKey) {
        for (MeshNode node : mNodes) {
            if (node.isAssociated() && node.address == address && node.networkKey.equals(networkKey)) return node;
        }
        return null;
    }

    private MeshNode findNode(UUID uuid) {
        for (MeshNode node : mNodes) {
            if (node.uuid.equals(uuid)) return node;
        }
        return null;
    }

    // Association

    private void associationStep(final MeshNode node, final int address, final String key,
                                 final int step, final int link) {
        mHandler.postDelayed(() -> {
            boolean ok = mConnected && (link == mLink) && node.present && !node.isAssociated()
                    && (address > 0) && (address <= 0xFFFF) && !addressTaken(address, key);
            if (ok && step < 4) {
                mListener.associationProgress(node.uuid, step * 25);
                associationStep(node, address, key, step + 1, link);
                return;
            }
            mAssociating = false;
            if (ok) {
                node.address = address;
                node.networkKey = key;
                mListener.associationProgress(node.uuid, 100);
            }
            mListener.associationFinished(node.uuid, ok, ok ? address : 0);
            // A node without a valid clock asks the app for the time (rpc id 40).
            if (ok && !node.clockSet) {
                answer(node, bytes(6, 5, 0xFF, 0xFF, 40 << 1, node.serial++, 0, 0, 0, 0));
            }
        }, ASSOCIATION_STEP);
    }

    private boolean addressTaken(int address, String key) {
        for (MeshNode node : mNodes) {
            if (node.isAssociated() && node.address == address && node.networkKey.equals(key)) return true;
        }
        return false;
    }

    // Incoming payloads

    private void deliver(byte[] message, int destination, String key) {
        if (message.length == 0) return;
        if (message[0] == 0x55 || message[0] == (byte) 0xAA) {
            masterReset(message, destination);
            return;
        }
        for (MeshNode node : mNodes) {
            if (node.present && node.isAssociated() && node.networkKey.equals(key)
                    && node.listensTo(destination)) {
                handle(node, message);
            }
        }
    }

    private void handle(MeshNode node, byte[] m) {
        switch (at(m, 0)) {
            case 6:
                handleRpc(node, m);
                break;
            case 20:
            case 21:
                streamAck(node, m);
                break;
            case 28:
                // The app acknowledged the testfin.
                node.testfinType = 0;
                mHandler.removeCallbacks(node.testfinRunner);
                break;
            case 26:
                // Config; byte 5 echoes request byte 1 (0x45 for the temporary-network variant).
                answer(node, bytes(25, node.software[0], node.software[1], node.hardware[0],
                        node.hardware[1], at(m, 1)));
                break;
            case 46:
                answer(node, bytes(45, node.temperature, 0, 0, node.luminaireVersion & 0x1F,
                        node.runTime >> 24, node.runTime >> 16, node.runTime >> 8, node.runTime,
                        node.active ? 1 : 0));
                break;
            case 49:
                node.autonomieHours = at(m, 1);
                node.disableMask = at(m, 3);
                // fall through: the set is answered with the new values
            case 48:
                answer(node, bytes(47, node.autonomieHours, node.reducedCapacity ? 0x46 : 0,
                        node.disableMask, 0, 0));
                break;
            case 51:
                answer(node, bytes(50, node.lastEmergency >> 24, node.lastEmergency >> 16,
                        node.lastEmergency >> 8, node.lastEmergency, node.lastRecovery >> 24,
                        node.lastRecovery >> 16, node.lastRecovery >> 8, node.lastRecovery,
                        node.luminaireInitialised ? 0 : 0x33));
                break;
            case 66:
                if (m.length >= 2) reqExtra(node, at(m, 1));
                break;
            default:
                for (int n = 1; n <= GENERIC_REQUESTS.length; n++) {
                    if (at(m, 0) == GENERIC_REQUESTS[n - 1]) generic(node, n);
                }
                break;
        }
    }

    /** RPC request [6,5,FF,FF,(id<<1),serial,d0..d3]; replies carry the reply bit and the serial. */
    private void handleRpc(MeshNode node, byte[] m) {
        if (m.length < 8 || at(m, 1) != 5 || (at(m, 4) & 1) == 1) return;
        int id = at(m, 4) >> 1;
        int serial = at(m, 5);
        if (id == 45) {
            startTestlog(node, (at(m, 6) << 8) | at(m, 7));
            return;
        }
        if (m.length < 10) return;
        long d = ((long) at(m, 6) << 24) | (at(m, 7) << 16) | (at(m, 8) << 8) | at(m, 9);
        if (id == 39) {
            command(node, d, serial);
        } else if (id == 41 || id == 43) {
            testCommand(node, id == 43, d, serial);
        }
    }

    /** Id 39: light, block and dim commands, netstate and nodestate requests, dates and time. */
    private void command(MeshNode node, long d, int serial) {
        if (d <= 7 && d != 5) {
            switch ((int) d) {
                case 0: node.light = !node.light; break;
                case 1: node.light = false; break;
                case 2: node.light = true; break;
                case 3: node.blocked = false; break;
                case 4: node.blocked = true; break;
                case 6: node.dimPower = false; break;
                default: node.dimPower = true; break;
            }
            answer(node, lightAck(node, serial));
        } else if (d >= 8 && d <= 8 + 255) {
            node.dimLevel = (int) (d - 8);
            answer(node, lightAck(node, serial));
        } else if (d == NETSTATE_REQUEST) {
            startNetstate(node);
        } else if (d == NODESTATE_REQUEST) {
            answer(node, nodestate(node));
        } else if (d >= SHORT_DATE_BASE && d < LONG_DATE_BASE) {
            node.shortDate = d - SHORT_DATE_BASE;
            answer(node, rpcReply(39, serial, 0x55, 0, 0, 0));
        } else if (d >= LONG_DATE_BASE && d < UNIX_TIME_MIN) {
            node.longDate = d - LONG_DATE_BASE;
            answer(node, rpcReply(39, serial, 0x66, 0, 0, 0));
        } else if (d >= UNIX_TIME_MIN) {
            // Unix time, the app's answer to the node's time request; not acknowledged.
            node.clockSet = true;
        }
    }

    /** Id 41 (short) / 43 (long): 0 starts a test, 3 gets no answer, other values are intervals. */
    private void testCommand(MeshNode node, boolean isLong, long d, int serial) {
        int id = isLong ? 43 : 41;
        if (d == 3) return;
        if (d != 0) {
            if (isLong) node.longInterval = d;
            else node.shortInterval = d;
            answer(node, rpcReply(id, serial, 0x77, 0x77, 0x77, 0x77));
        } else if (!isLong) {
            if (node.test == LONG_TEST) {
                answer(node, rpcReply(id, serial, 0x00, 0x00, 0xBB, 0xBB));
            } else if (!node.charged) {
                answer(node, rpcReply(id, serial, 0x00, 0x00, 0xCC, 0xCC));
            } else {
                answer(node, rpcReply(id, serial, 0x00, 0xFF, 0xAA, 0xAA));
                if (node.test == NO_TEST) startTest(node, false);
            }
        } else {
            if (node.test == SHORT_TEST) {
                answer(node, rpcReply(id, serial, 0x00, 0x00, 0xCC, 0xCC));
            } else if (!node.charged) {
                answer(node, rpcReply(id, serial, 0x00, 0x00, 0xDD, 0xCC));
            } else {
                answer(node, rpcReply(id, serial, 0x00, 0xFF, 0xBB, 0xBB));
                if (node.test == NO_TEST) startTest(node, true);
            }
        }
    }

    /** Code 0 status (ID function), 1 clear settings, 2 disassociate, 3 complete reset, 4 clear log, 5 reset errors. */
    private void reqExtra(MeshNode node, int code) {
        if (code == 1) {
            clearSettings(node);
        } else if (code == 3) {
            resetData(node);
        } else if (code == 4) {
            node.testLog.clear();
        } else if (code == 5) {
            node.lastResult = null;
        }
        answer(node, bytes(65, code, testByte(node), lightByte(node), node.dimPower ? 0x0F : 0,
                0, node.dimLevel, 0));
        if (code == 2 || code == 3) forget(node);
    }

    /**
     * Generic n carries the node's product data, in the layout the app reads: 1 production
     * number (32 bits), 2 client number, 3 article number (text), 4 type bits (KM, KMB, IL),
     * 5 control input, 6 serial number (text), 7 product type (16 bits), 8 luminaire hardware
     * version (text), 9 autonomy target in hours. The data comes with the ack 44.
     */
    private void generic(MeshNode node, int n) {
        byte[] value;
        switch (n) {
            case 1: value = bytes((int) (node.productionNumber >> 24), (int) (node.productionNumber >> 16), (int) (node.productionNumber >> 8), (int) node.productionNumber); break;
            case 2: value = node.clientNumber.getBytes(StandardCharsets.US_ASCII); break;
            case 3: value = node.articleNumber.getBytes(StandardCharsets.US_ASCII); break;
            case 4: value = bytes(node.type); break;
            case 5: value = bytes(node.controlInput ? 1 : 0); break;
            case 6: value = node.serialNumber.getBytes(StandardCharsets.US_ASCII); break;
            case 7: value = bytes(node.productType >> 8, node.productType); break;
            case 8: value = node.luminaireHardwareVersion.getBytes(StandardCharsets.US_ASCII); break;
            default: value = bytes(node.autonomieTarget); break;
        }
        byte[] data = new byte[Math.max(3, value.length + 2)];
        data[0] = (byte) GENERIC_ANSWERS[n - 1];
        System.arraycopy(value, 0, data, 1, value.length);
        answer(node, data);
        answer(node, bytes(44, 0x11 * n, 0));
    }

    /** 0x55 to an address with the auth code, or 0xAA to 0 with the first 4 base32 digits added. */
    private void masterReset(byte[] m, int destination) {
        if (m.length < 9) return;
        boolean byAddress = (m[0] == 0x55);
        for (MeshNode node : mNodes) {
            if (!node.present || !node.isAssociated() || node.authCode == null) continue;
            if (destination != (byAddress ? node.address : BROADCAST)) continue;
            String base32 = base32Address(node.uuid);
            boolean match = true;
            for (int i = 0; i < 4; i++) {
                int low = node.authCode[i] & 0xFF;
                if (!byAddress) low = (low + base32.charAt(i)) & 0xFF;
                match &= at(m, 1 + 2 * i) == (node.authCode[i] >> 8) && at(m, 2 + 2 * i) == low;
            }
            if (match) {
                resetData(node);
                forget(node);
            }
        }
    }

    // Tests

    private void startTest(final MeshNode node, final boolean isLong) {
        node.test = isLong ? LONG_TEST : SHORT_TEST;
        node.testStart = System.currentTimeMillis() / 1000;
        node.testRunner = () -> finishTest(node, isLong);
        mHandler.postDelayed(node.testRunner, 1000L * (isLong ? node.longTestSeconds : node.shortTestSeconds));
    }

    /** Logs the result with flags from the node's state and sends testfin (27) until acknowledged. */
    private void finishTest(final MeshNode node, boolean isLong) {
        node.test = NO_TEST;
        node.testRunner = null;
        int flags = 0;
        if (node.charged) flags |= 0x01;
        if (node.lampOk) flags |= 0x04;
        if (isLong && !node.batteryOk) flags |= 0x08;
        if (node.hardwareOk) flags |= 0x10;
        if (node.batteryOk) flags |= 0x20;
        if (!node.clockSet) flags |= 0x40;
        if (isLong) flags |= 0x80;
        // The node logs its test at the test's end, its start plus the test's duration.
        long end = node.testStart + (isLong ? node.longTestSeconds : node.shortTestSeconds);
        Entry entry = new Entry(end, flags, node.batteryBefore, node.batteryAfter);
        node.testLog.add(entry);
        node.lastResult = entry;
        node.testfinType = isLong ? 0x11 : 0x22;
        node.testfinTries = 0;
        mHandler.removeCallbacks(node.testfinRunner);
        node.testfinRunner.run();
    }

    private void stopTest(MeshNode node) {
        if (node.testRunner != null) mHandler.removeCallbacks(node.testRunner);
        node.testRunner = null;
        node.test = NO_TEST;
        node.testfinType = 0;
        mHandler.removeCallbacks(node.testfinRunner);
    }

    // Downloads: data packets in pairs, each sent after the app's ack of the one before, then the end marker

    /** Testlog from the entry index start: 19 even (number, time) and odd (size, flags, batteries), end 23. */
    private void startTestlog(MeshNode node, int start) {
        List<byte[]> packets = new ArrayList<>();
        int size = node.testLog.size();
        for (int i = start; i < size; i++) {
            Entry e = node.testLog.get(i);
            int p = packets.size();
            packets.add(bytes(19, p >> 8, p, (i + 1) >> 8, i + 1, e.time >> 24, e.time >> 16, e.time >> 8, e.time));
            p++;
            packets.add(bytes(19, p >> 8, p, size >> 8, size, e.flags, e.before >> 8, e.before,
                    e.after >> 8, e.after));
        }
        startStream(node, 21, packets, 23);
    }

    /** Netstate of the node's network: 18 even (age in microseconds) and odd (address, flags, batteries), end 22. */
    private void startNetstate(MeshNode requested) {
        List<byte[]> packets = new ArrayList<>();
        long now = System.currentTimeMillis() / 1000;
        for (MeshNode node : mNodes) {
            if (!node.present || !node.isAssociated() || !node.networkKey.equals(requested.networkKey)) continue;
            Entry e = (node.lastResult != null) ? node.lastResult : new Entry(0, 0, 0, 0);
            long age = (e.time > 0 && e.time < now) ? (now - e.time) * 1000000L : 0;
            int p = packets.size();
            packets.add(bytes(18, p >> 8, p, age >> 40, age >> 32, age >> 24, age >> 16, age >> 8, age));
            p++;
            packets.add(bytes(18, p >> 8, p, node.address >> 8, node.address, e.flags, e.before >> 8,
                    e.before, e.after >> 8, e.after));
        }
        startStream(requested, 20, packets, 22);
    }

    private void startStream(MeshNode node, int ackType, List<byte[]> packets, int endType) {
        int count = packets.size();
        packets.add(bytes(endType, count >> 8, count));
        node.streamAck = ackType;
        node.stream = (packets.size() > 1) ? packets : null;
        sendStreamPacket(node, packets, 0);
    }

    /** Sends a packet of a download, unless the node's link loses packets of that number. */
    private void sendStreamPacket(MeshNode node, List<byte[]> packets, int number) {
        if (number != node.lostPacket) answer(node, packets.get(number));
    }

    /** Ack [type, number hi, number lo, 66 to cancel]: sends the packet after the acked one. */
    private void streamAck(MeshNode node, byte[] m) {
        if (node.stream == null || at(m, 0) != node.streamAck || m.length < 4) return;
        if (at(m, 3) == 66) {
            node.stream = null;
            return;
        }
        int next = ((at(m, 1) << 8) | at(m, 2)) + 1;
        if (next >= node.stream.size()) return;
        sendStreamPacket(node, node.stream, next);
        if (next == node.stream.size() - 1) node.stream = null;
    }

    // Node state changes

    private void clearSettings(MeshNode node) {
        node.shortInterval = 0;
        node.longInterval = 0;
        node.shortDate = 0;
        node.longDate = 0;
    }

    private void resetData(MeshNode node) {
        clearSettings(node);
        node.testLog.clear();
        node.lastResult = null;
        node.light = false;
        node.blocked = false;
        node.dimPower = false;
        node.dimLevel = 0;
        node.clockSet = false;
    }

    /** The node leaves its network and shows up in association scans again. */
    private void forget(MeshNode node) {
        stopTest(node);
        node.stream = null;
        node.address = 0;
        node.networkKey = "";
    }

    // Outgoing messages

    /** Sends a message from the node on its own address and network, if it is present. */
    private void answer(MeshNode node, final byte[] message) {
        if (!node.present || !node.isAssociated()) return;
        final int source = node.address;
        final String key = node.networkKey;
        final int link = mLink;
        mHandler.postDelayed(() -> {
            if (mConnected && link == mLink) mListener.messageReceived(message, source, key);
        }, ANSWER_DELAY);
    }

    private static byte[] lightAck(MeshNode node, int serial) {
        return rpcReply(39, serial, lightByte(node), node.dimPower ? 0x0F : 0, 0, node.dimLevel);
    }

    /** Bits 1-3 set means on; bit 0 marks blocked. */
    private static int lightByte(MeshNode node) {
        return 0x0C | (node.light ? 0x02 : 0) | (node.blocked ? 0x01 : 0);
    }

    private static int testByte(MeshNode node) {
        return (node.test == NO_TEST) ? 0x21 : ((node.test == LONG_TEST) ? 0x42 : 0x24);
    }

    private static byte[] nodestate(MeshNode node) {
        Entry e = (node.lastResult != null) ? node.lastResult : new Entry(0, 0, 0, 0);
        return bytes(24, e.flags, e.before >> 8, e.before, e.after >> 8, e.after,
                e.time >> 24, e.time >> 16, e.time >> 8, e.time);
    }

    private static byte[] rpcReply(int id, int serial, int d0, int d1, int d2, int d3) {
        return bytes(6, 5, 0xFF, 0xFF, (id << 1) | 1, serial, d0, d1, d2, d3);
    }

    private static byte[] bytes(long... values) {
        byte[] result = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            result[i] = (byte) values[i];
        }
        return result;
    }

    private static int at(byte[] m, int index) {
        return (index < m.length) ? (m[index] & 0xFF) : 0;
    }

    // Data

    private static class Bridge {
        final String name;
        final String address;
        final int rssi;

        Bridge(String name, String address, int rssi) {
            this.name = name;
            this.address = address;
            this.rssi = rssi;
        }
    }

    /** One test-log entry; its number is its index + 1. */
    private static class Entry {
        final long time;
        final int flags;
        final int before;
        final int after;

        Entry(long time, int flags, int before, int after) {
            this.time = time;
            this.flags = flags;
            this.before = before;
            this.after = after;
        }
    }

    /** A simulated light node, read from one entry of "nodes" in the data file. */
    private class MeshNode {
        final JSONObject json;
        final UUID uuid;
        int address;
        String networkKey;
        final int type;
        final boolean present;
        final int rssi;
        boolean light, blocked, dimPower;
        int dimLevel;
        final boolean charged, lampOk, batteryOk, hardwareOk;
        boolean clockSet;
        final int batteryBefore, batteryAfter;
        final int temperature, luminaireVersion, runTime;
        final boolean active;
        final int[] software, hardware;
        int autonomieHours, disableMask;
        final boolean reducedCapacity;
        final int lastEmergency, lastRecovery;
        final boolean luminaireInitialised;
        final int shortTestSeconds, longTestSeconds;
        /** Number of the download packet that this node's link always loses, -1 for none. */
        final int lostPacket;
        final long productionNumber;
        final String clientNumber, articleNumber, serialNumber, luminaireHardwareVersion;
        final boolean controlInput;
        final int productType, autonomieTarget;
        final int[] authCode;
        final List<Integer> groups = new ArrayList<>();
        final List<Entry> testLog = new ArrayList<>();
        Entry lastResult;
        long shortInterval, longInterval, shortDate, longDate;

        int test = NO_TEST;
        long testStart;
        Runnable testRunner;
        int testfinType, testfinTries;
        int serial;
        List<byte[]> stream;
        int streamAck;

        /** Repeats the testfin until the app's ack 28 or TESTFIN_TRIES sends. */
        final Runnable testfinRunner = new Runnable() {
            @Override
            public void run() {
                if (testfinType == 0 || testfinTries >= TESTFIN_TRIES) return;
                testfinTries++;
                answer(MeshNode.this, bytes(27, testfinType));
                mHandler.postDelayed(this, TESTFIN_REPEAT);
            }
        };

        MeshNode(JSONObject j) throws JSONException {
            json = j;
            uuid = UUID.fromString(j.getString("uuid"));
            networkKey = j.optString("networkKey", "");
            address = networkKey.isEmpty() ? 0 : j.optInt("address", 0);
            type = j.optInt("type", 1);
            present = j.optBoolean("present", true);
            rssi = j.optInt("rssi", -70);
            light = j.optBoolean("light", false);
            blocked = j.optBoolean("blocked", false);
            dimPower = j.optBoolean("dimPower", false);
            dimLevel = j.optInt("dimLevel", 0) & 0xFF;
            charged = j.optBoolean("charged", true);
            lampOk = j.optBoolean("lampOk", true);
            batteryOk = j.optBoolean("batteryOk", true);
            hardwareOk = j.optBoolean("hardwareOk", true);
            clockSet = j.optBoolean("clockSet", true);
            batteryBefore = j.optInt("batteryBefore", 0);
            batteryAfter = j.optInt("batteryAfter", 0);
            temperature = j.optInt("temperature", 22);
            luminaireVersion = j.optInt("luminaireVersion", 1);
            runTime = j.optInt("runTime", 0);
            active = j.optBoolean("active", true);
            software = version(j.optString("softwareVersion", "1.0"));
            hardware = version(j.optString("hardwareVersion", "1.0"));
            autonomieHours = j.optInt("autonomieHours", 3);
            reducedCapacity = j.optBoolean("reducedCapacity", false);
            disableMask = j.optInt("disableMask", 0);
            lastEmergency = j.optInt("lastEmergency", 0);
            lastRecovery = j.optInt("lastRecovery", 0);
            luminaireInitialised = j.optBoolean("luminaireInitialised", true);
            productionNumber = j.optLong("productionNumber", 0);
            clientNumber = j.optString("clientNumber", "");
            articleNumber = j.optString("articleNumber", "");
            controlInput = j.optBoolean("controlInput", false);
            serialNumber = j.optString("serialNumber", "");
            productType = j.optInt("productType", 0);
            luminaireHardwareVersion = j.optString("luminaireHardwareVersion", "2.0");
            autonomieTarget = j.optInt("autonomieTarget", 3);
            shortTestSeconds = j.optInt("shortTestSeconds", 5);
            longTestSeconds = j.optInt("longTestSeconds", 15);
            lostPacket = j.optInt("lostPacket", -1);
            String code = j.optString("authCode", "");
            if (code.matches("[0-9A-Fa-f]{16}")) {
                authCode = new int[4];
                for (int i = 0; i < 4; i++) {
                    authCode[i] = Integer.parseInt(code.substring(4 * i, 4 * i + 4), 16);
                }
            } else {
                authCode = null;
            }
            JSONArray g = j.optJSONArray("groups");
            for (int i = 0; g != null && i < g.length(); i++) {
                groups.add(g.getInt(i));
            }
            JSONArray log = j.optJSONArray("testLog");
            for (int i = 0; log != null && i < log.length(); i++) {
                JSONObject e = log.getJSONObject(i);
                testLog.add(new Entry(e.optLong("time", 0), e.optInt("flags", 0),
                        e.optInt("batteryBefore", 0), e.optInt("batteryAfter", 0)));
            }
            lastResult = testLog.isEmpty() ? null : testLog.get(testLog.size() - 1);
        }

        boolean isAssociated() {
            return !networkKey.isEmpty();
        }

        boolean listensTo(int destination) {
            return destination == address || destination == BROADCAST || groups.contains(destination);
        }

        private int[] version(String text) {
            String[] parts = text.split("\\.");
            int[] result = new int[2];
            for (int i = 0; i < 2 && i < parts.length; i++) {
                try {
                    result[i] = Integer.parseInt(parts[i].trim());
                } catch (NumberFormatException e) {
                    result[i] = 0;
                }
            }
            return result;
        }
    }
}
