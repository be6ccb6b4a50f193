package standin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static java.util.Arrays.copyOfRange;

import android.os.Handler;
import android.os.Looper;

import lordetro.rpbluetoothcontrol.ActivityController;
import lordetro.rpbluetoothcontrol.CommunicationCenter;
import lordetro.rpbluetoothcontrol.Node;
import lordetro.rpbluetoothcontrol.NodeNotFoundError;
import lordetro.rpbluetoothcontrol.TestLog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.lang.reflect.Array;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

/** Node answers of the mesh bridge stand-in, byte by byte and through the real CommunicationCenter. */
@RunWith(RobolectricTestRunner.class)
public class MeshBridgeStandInTest {
    private static final String K = "net-one";
    private static final UUID FREE = UUID.fromString("0a1b2c3d-4e5f-4a6b-8c7d-9e0f1a2b3c94");
    private static final String DATA = "{\"_about\": \"test nodes\", \"bridges\": [{\"name\": \"B\", \"address\": \"AA:BB\"}], \"nodes\": ["
            + "{\"uuid\": \"3f2a6c1e-8b4d-4e7a-9c0f-1a2b3c4d5e61\", \"address\": 32769, \"networkKey\": \"net-one\","
            + " \"groups\": [49152], \"authCode\": \"0102030405060708\", \"testLog\": ["
            + " {\"time\": 1714550400, \"flags\": 53, \"batteryBefore\": 4110, \"batteryAfter\": 3990},"
            + " {\"time\": 1717228800, \"flags\": 181, \"batteryBefore\": 4120, \"batteryAfter\": 3810}]},"
            + "{\"uuid\": \"7b9e0d42-5a13-4c8e-b2f6-0d1e2f3a4b72\", \"address\": 32770, \"networkKey\": \"net-one\","
            + " \"groups\": [49152], \"lampOk\": false, \"shortTestSeconds\": 1, \"batteryBefore\": 4080,"
            + " \"batteryAfter\": 3950, \"softwareVersion\": \"2.7\", \"temperature\": 26},"
            + "{\"uuid\": \"c41d8e73-2f6a-4b0c-9d5e-6f7a8b9c0d83\", \"address\": 32771, \"networkKey\": \"net-one\", \"present\": false},"
            + "{\"uuid\": \"0a1b2c3d-4e5f-4a6b-8c7d-9e0f1a2b3c94\", \"networkKey\": \"\"}]}";

    private final List<Object[]> mMessages = new ArrayList<>();
    private final List<String> mEvents = new ArrayList<>();
    private File mFile;
    private MeshBridgeStandIn mBridge;
    private CommunicationCenter mCenter;
    private byte mSerial = 0;

    @Before
    public void setUp() throws Exception {
        mFile = File.createTempFile("nodes", ".json");
        Files.write(mFile.toPath(), DATA.getBytes(StandardCharsets.UTF_8));
        System.setProperty("rp.bridge.nodes", mFile.getPath());
        mBridge = new MeshBridgeStandIn(new Handler(Looper.getMainLooper()), new MeshBridgeStandIn.Listener() {
            public void bridgeFound(String name, String address, int rssi) { mEvents.add("found " + address); }
            public void bridgeConnected(boolean success) { mEvents.add("connected " + success); }
            public void bridgeDisconnected() { mEvents.add("disconnected"); }
            public void messageReceived(byte[] message, int source, String networkKey) {
                mMessages.add(new Object[]{message, source, networkKey});
                if (mCenter != null) mCenter.sortMessage(message, source, networkKey);
            }
            public void deviceFound(UUID uuid, int rssi) { mEvents.add("device " + uuid); }
            public void associationProgress(UUID uuid, int percent) { mEvents.add("progress " + percent); }
            public void associationFinished(UUID uuid, boolean success, int address) { mEvents.add("associated " + success + " " + address); }
        });
        assertFalse(mBridge.send(rpc(0x4E, 2), 32769, K));
        mBridge.startScan();
        idle(1000);
        mBridge.connect("AA:BB");
        idle(1000);
        assertEquals(List.of("found AA:BB", "connected true"), mEvents);
        mEvents.clear();
    }

    @After
    public void tearDown() {
        System.clearProperty("rp.bridge.nodes");
        mFile.delete();
    }

    @Test
    public void lightCommandsAndNodestateAnswerFromTheNodeState() {
        byte[] on = ask(rpc(0x4E, 2), 32769, K);
        assertEquals(10, on.length);
        assertEquals(0x4F, on[4]);
        assertEquals(mSerial, on[5]);
        assertEquals(0x0E, on[6] & 0x0E);
        assertEquals(0x0C, ask(rpc(0x4E, 1), 32769, K)[6] & 0x0E);
        assertEquals(50, ask(rpc(0x4E, 50 + 8), 32769, K)[9]);
        // Group off: both members answer, each from its own address.
        mBridge.send(rpc(0x4E, 1), 49152, K);
        idle(500);
        assertEquals(2, mMessages.size());
        assertEquals(32770, mMessages.get(1)[1]);
        // Nodestate reports the last test-log entry: long test 0xB5, batteries and time.
        assertArrayEquals(new byte[]{24, (byte) 0xB5, 0x10, 0x18, 0x0E, (byte) 0xE2, 0x66, 0x5A, (byte) 0xD5, 0x00},
                ask(rpc(0x4E, 1043), 32769, K));
        // Wrong network and absent node stay silent.
        mBridge.send(rpc(0x4E, 2), 32769, "other");
        mBridge.send(rpc(0x4E, 2), 32771, K);
        idle(500);
        assertTrue(mMessages.isEmpty());
    }

    @Test
    public void shortTestLogsAnEntryAndTheTestlogDownloadsInPackets() {
        assertArrayEquals(new byte[]{0, (byte) 0xFF, (byte) 0xAA, (byte) 0xAA}, copyOfRange(ask(rpc(0x52, 0), 32770, K), 6, 10));
        assertEquals(0x24, ask(new byte[]{66, 0, 0, 0, 0, 0, 0, 0, 0, 0}, 32770, K)[2]);
        idle(1200);
        assertArrayEquals(new byte[]{27, 0x22}, (byte[]) mMessages.remove(0)[0]);
        mBridge.send(new byte[]{28, 0, 0, 0}, 32770, K);
        idle(5000);
        assertTrue(mMessages.isEmpty());
        // Download from index 0: even/odd pair per entry, each after the app's ack, then 23 with the count.
        byte[] even = ask(rpc(0x5A, 0, 0), 32770, K);
        assertEquals(9, even.length);
        assertArrayEquals(new byte[]{19, 0, 0, 0, 1}, copyOfRange(even, 0, 5));
        byte[] odd = ask(new byte[]{21, 0, 0, 0}, 32770, K);
        assertArrayEquals(new byte[]{19, 0, 1, 0, 1, 0x31, 0x0F, (byte) 0xF0, 0x0F, 0x6E}, odd);
        assertArrayEquals(new byte[]{23, 0, 2}, ask(new byte[]{21, 0, 1, 0}, 32770, K));
        // From index 1 on node A, then cancelled by the ack: nothing follows.
        assertArrayEquals(new byte[]{19, 0, 0, 0, 2}, copyOfRange(ask(rpc(0x5A, 0, 1), 32769, K), 0, 5));
        mBridge.send(new byte[]{21, 0, 0, 66}, 32769, K);
        idle(500);
        assertTrue(mMessages.isEmpty());
    }

    @Test
    public void associationMakesTheDeviceAnswerOnItsNewNetwork() throws Exception {
        mBridge.startAssociationScan();
        idle(1000);
        assertEquals(List.of("device " + FREE), mEvents);
        assertFalse(mBridge.associate(UUID.randomUUID(), 32800, "net-two"));
        assertTrue(mBridge.associate(FREE, 32800, "net-two"));
        assertFalse(mBridge.associate(FREE, 32801, "net-two"));
        idle(2000);
        assertEquals("associated true 32800", mEvents.get(mEvents.size() - 1));
        assertArrayEquals(new byte[]{65, 0, 0x21, 0x0C, 0, 0, 0, 0}, ask(new byte[]{66, 0, 0, 0, 0, 0, 0, 0, 0, 0}, 32800, "net-two"));
        // Disassociation is answered on the old network, then the node is gone and shows up in scans again.
        assertEquals(2, ask(new byte[]{66, 2, 0, 0, 0, 0, 0, 0, 0, 0}, 32800, "net-two")[1]);
        mBridge.send(rpc(0x4E, 2), 32800, "net-two");
        mEvents.clear();
        idle(2500);
        assertTrue(mMessages.isEmpty());
        assertEquals("device " + FREE, mEvents.get(0));
    }

    @Test
    public void masterResetByBase32AddressNeedsTheAuthCode() {
        String base32 = MeshBridgeStandIn.base32Address(UUID.fromString("3f2a6c1e-8b4d-4e7a-9c0f-1a2b3c4d5e61"));
        byte[] reset = {(byte) 0xAA, 0, 0, 0, 0, 0, 0, 0, 0};
        for (int i = 0; i < 4; i++) {
            reset[1 + 2 * i] = (byte) (2 * i + 1);
            reset[2 + 2 * i] = (byte) (2 * i + 2 + base32.charAt(i));
        }
        reset[8]++;
        mBridge.send(reset, 0, "password");
        assertEquals(10, ask(rpc(0x4E, 2), 32769, K).length);
        reset[8]--;
        mBridge.send(reset, 0, "password");
        mBridge.send(rpc(0x4E, 2), 32769, K);
        idle(500);
        assertTrue(mMessages.isEmpty());
    }

    @Test
    public void communicationCenterParsesTheAnswers() {
        final Map<Integer, Node> nodes = new HashMap<>();
        for (int address = 32769; address <= 32771; address++) nodes.put(address, new Node(address, 0, ""));
        final Handler handler = new Handler(Looper.getMainLooper());
        final Map<String, Object[]> calls = new HashMap<>();
        ActivityController controller = (ActivityController) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{ActivityController.class}, (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "getDevice":
                            if (!nodes.containsKey(args[0])) throw new NodeNotFoundError();
                            return nodes.get(args[0]);
                        case "queueMessage": mBridge.send((byte[]) args[1], (int) args[2], (String) args[6]); return null;
                        case "postTimeout": handler.postDelayed((Runnable) args[1], (long) args[0]); return null;
                        case "cancelTimeout": handler.removeCallbacks((Runnable) args[0]); return null;
                        case "isBridgeConnected": return true;
                        case "getCurrentUnixTime": return System.currentTimeMillis() / 1000;
                        default:
                            calls.put(method.getName(), args);
                            Class<?> type = method.getReturnType();
                            return (type.isPrimitive() && type != void.class) ? Array.get(Array.newInstance(type, 1), 0) : null;
                    }
                });
        mCenter = new CommunicationCenter(controller);
        mCenter.onLight(32770, false, K);
        mCenter.getStatus(32770, K);
        mCenter.getConfig(32770, false, K);
        mCenter.getTemperature(32770, K);
        mCenter.reqGeneric1(32770, K);
        nodes.get(32770).NodeShortDate = 3600;
        mCenter.setShortDate(32770, K);
        idle(1000);
        Node b = nodes.get(32770);
        assertEquals("true 2.7 26", b.NodeLightReal + " " + b.NodeSoftwareVersion + " " + b.NodeTemperature);
        assertEquals(32770, calls.get("lightAckReceived")[0]);
        assertEquals(0, (int) calls.get("StatusReceived")[1]);
        assertTrue(calls.containsKey("Generic1Received") && calls.containsKey("dateShortAckReceived"));
        mCenter.getTestLog(32769, K);
        idle(2000);
        assertEquals(true, calls.get("TestlogLoaded")[0]);
        TestLog log = (TestLog) calls.get("TestlogLoaded")[1];
        assertEquals("2 181", log.TestLogData.size() + " " + log.TestLogData.get(1).TestFlags);
        mCenter.getNetworkState(32769, K);
        idle(2000);
        assertEquals(true, calls.get("NetstateLoaded")[0]);
        assertEquals(2, ((List<?>) calls.get("NetstateLoaded")[1]).size());
        mCenter.setTestParamsShort(0, 32770, K);
        idle(2000);
        assertArrayEquals(new Object[]{32770, true, false, false}, calls.get("shortTestAckReceived"));
        assertArrayEquals(new Object[]{32770, false}, calls.get("TestFinished"));
    }

    private byte[] ask(byte[] payload, int destination, String key) {
        mMessages.clear();
        assertTrue(mBridge.send(payload, destination, key));
        idle(500);
        assertEquals(1, mMessages.size());
        return (byte[]) mMessages.remove(0)[0];
    }

    private byte[] rpc(int idByte, long d) {
        return new byte[]{6, 5, (byte) 0xFF, (byte) 0xFF, (byte) idByte, ++mSerial,
                (byte) (d >> 24), (byte) (d >> 16), (byte) (d >> 8), (byte) d};
    }

    private byte[] rpc(int idByte, int hi, int lo) {
        return new byte[]{6, 5, (byte) 0xFF, (byte) 0xFF, (byte) idByte, ++mSerial, (byte) hi, (byte) lo};
    }

    private static void idle(long ms) {
        ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
    }
}
