/*
 * Drives the whole app under Robolectric against a bridge whose nodes come from data set with
 * AppDriver.bridgeNodes, then checks both the bridge's node state and the app's own Node records.
 * Each test seeds the bridge and a guest account with the same addresses and KEY, starts the app,
 * waits for the bridge connection and usually opens the object Hall through openHall before
 * clicking through screens. The helpers node, uuid and lightOn build the bridge's node entries and
 * read a node's light back, and closeApp finishes the app and clears the bridge nodes after every
 * test. The last tests call the activity directly and count the messages the bridge received per
 * address, to check the queue's retries, merging and thread handoff.
 */
package lordetro.rpbluetoothcontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;

import java.awt.image.BufferedImage;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.imageio.ImageIO;

/**
 * The bridge, the lights, the plan's light menu and the checks, run from the app's start
 * with the bridge stand-in answering from its data file; then the rules they rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class BridgeLightsTest {
    /**
     * One network key for every node of the bridge data and every request, so that state lookups
     * and sends always match the seeded guest's nodes.
     */
    static final String KEY = "0123456789abcdef0123456789abcdef";

    /** A node of the stand-in's data file, associated on KEY under this address. */
    static String node(int address, String fields) {
        // For example, node(1, "") gives {"uuid": "11111111-0000-4000-8000-000000000001",
        // "address": 1, "networkKey": KEY}; fields is appended right after the key, so it must
        // begin with a comma, as in ", \"light\": true".
        return "{\"uuid\": \"" + uuid(address) + "\", \"address\": " + address
                + ", \"networkKey\": \"" + KEY + "\"" + fields + "}";
    }

    /** The UUID of that node; nodes differ from the first digit of their base32 address on. */
    static String uuid(int address) {
        // For address 2 this gives 2 × 0x11111111 = 0x22222222, so
        // "22222222-0000-4000-8000-000000000002"; the address also fills the last group.
        return String.format("%08x-0000-4000-8000-%012x", address * 0x11111111L, address);
    }

    /** Whether the stand-in's node of this address has its light on. */
    static boolean lightOn(AppDriver app, int address) {
        // optBoolean gives false when the state has no "light" entry, so a node that was never
        // switched reads as off.
        return app.bridge().state(address, KEY).optBoolean("light");
    }

    /**
     * Set by each test so that closeApp can finish it; it stays null if a test fails before
     * starting the app.
     */
    private AppDriver app;

    @After
    public void closeApp() {
        if (app != null) {
            app.finish();
        }
        // The bridge's node list is static and set per test, so clearing it keeps one test's nodes
        // out of the next.
        AppDriver.clearBridgeNodes();
    }

    /**
     * Starts the app as the seeded guest, waits for the bridge, opens the object "Hall" and gives
     * the nodes a second to answer the checks that this sends.
     */
    static AppDriver openHall() {
        AppDriver started = AppDriver.start();
        started.loginGuest();
        // The object is only opened once the bridge is connected, so the checks it sends can reach
        // the nodes.
        started.until("the bridge", started.activity::isBridgeConnected, 5000);
        started.clickText("Hall");
        started.runFor(1000);
        return started;
    }

    @Test
    public void bridgeIsConnectedAtStartAndAgainAfterItDrops() {
        AppDriver.bridgeNodes(node(1, ""));
        AppDriver.seedGuest(KEY, 1);
        app = openHall();

        // Dropping the connection must show at once as disconnected, then the app has to reconnect
        // by itself within 15 s.
        app.bridge().disconnect();
        app.idle(100);
        assertFalse(app.activity.isBridgeConnected());
        app.until("the reconnect", app.activity::isBridgeConnected, 15000);

        // Switching after the reconnect proves that commands go out over the new connection.
        app.clickText("On");
        app.until("the light on", () -> lightOn(app, 1), 5000);
    }

    @Test
    public void groupLightsSwitchOnAndOff() {
        AppDriver.bridgeNodes(node(1, ""), node(2, ""));
        AppDriver.seedGuest(KEY, 1, 2);
        app = openHall();

        app.clickText("On");
        app.until("both lights on", () -> lightOn(app, 1) && lightOn(app, 2), 5000);
        // NodeLightReal is the app's record of what the nodes answered, so both the bridge's state
        // and the app's view must agree.
        app.until("both reported on", () -> app.node(1).NodeLightReal && app.node(2).NodeLightReal, 5000);

        app.clickText("Off");
        app.until("both lights off", () -> !lightOn(app, 1) && !lightOn(app, 2), 5000);
        app.until("both reported off", () -> !app.node(1).NodeLightReal && !app.node(2).NodeLightReal, 5000);
    }

    @Test
    public void nodeSwitchedOnFromItsScreenReportsOnInItsNextStatus() {
        AppDriver.bridgeNodes(node(1, ""), node(2, ""));
        AppDriver.seedGuest(KEY, 1, 2);
        app = openHall();
        app.clickText("Floor");
        app.clickText("Light 1");

        // The node screen's switch acts on light 1 alone; the check of light 2 below confirms the
        // other node was left off.
        app.click(R.id.LightSwitchTextOn);
        app.until("the light on", () -> lightOn(app, 1), 5000);
        // What the light's ack said is forgotten: only the status can tell it again.
        app.node(1).NodeLightReal = false;
        app.clickText("Scan");
        // Scan asks for the node's status, which is the only way NodeLightReal can become true
        // again here.
        app.until("the status", () -> app.node(1).NodeLightReal, 5000);
        assertTrue(app.view(R.id.LightSwitchTextOnActive).isShown());
        assertFalse(lightOn(app, 2));

        // The dimming button is expected to set the node's dimPower flag on the bridge.
        app.click(R.id.NodesDimmPower);
        app.until("the dimming on", () -> app.bridge().state(1, KEY).optBoolean("dimPower"), 5000);
    }

    @Test
    public void nodeScreenShowsWhatTheNodeReports() {
        // Each field given here must come back on the node screen; the two times are in seconds.
        AppDriver.bridgeNodes(node(1, ", \"softwareVersion\": \"2.7\", \"hardwareVersion\": \"1.3\","
                + " \"autonomieHours\": 24,"
                + " \"lastEmergency\": 1717000000, \"lastRecovery\": 1717003600, \"active\": false,"
                + " \"productionNumber\": 4711, \"articleNumber\": \"EL-200\", \"temperature\": 26"));
        AppDriver.seedGuest(KEY, 1);
        app = openHall();
        app.clickText("Floor");
        app.clickText("Light 1");

        // The node's init data has to arrive before Scan, or the detail texts would still be
        // empty.
        app.until("the init data", () -> app.node(1).NodeInitReceived, 20000);
        app.clickText("Scan");
        app.until("the checks", () -> app.shows("EL-200") && app.shows("3h"), 10000);
        SimpleDateFormat format = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
        // The L makes the product a long; as an int, 1717000000 × 1000 would overflow, so the
        // expected text is formatted from milliseconds with the screen's pattern.
        assertTrue(app.shows(format.format(new Date(1717000000 * 1000L))));
        assertTrue(app.shows(format.format(new Date(1717003600 * 1000L))));
        assertTrue(app.shows("4711"));
        assertEquals("2.7", ((TextView) app.view(R.id.NodesNodeDetailSoftwareData)).getText().toString());
        assertEquals("1.3", ((TextView) app.view(R.id.NodesNodeDetailHardwareData)).getText().toString());
        // With "active" false the screen shows the node_detail_24_data_false text, not a number.
        assertEquals(app.activity.getString(R.string.node_detail_24_data_false),
                ((TextView) app.view(R.id.NodesNodeDetailLActiveData)).getText().toString());
        assertEquals(26, app.node(1).NodeTemperature);
    }

    @Test
    public void planLightMenuSwitchesTheNode() throws Exception {
        AppDriver.bridgeNodes(node(1, ""), node(2, ""), node(3, ""));
        AppDriver.seedGuest(KEY, 1, 2, 3);
        app = openHall();
        // The object gets a plan picture with light 1 placed on its left half.
        File picture = new File(app.activity.getFilesDir(), "plan.png");
        ImageIO.write(new BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB), "png", picture);
        ObjectPlan plan = new ObjectPlan(1, "Ground floor", picture.getPath());
        ObjectPlan.NodeCoordinates place = new ObjectPlan.NodeCoordinates(100, 150, 1, "");
        place.mNCCloudBased = false;
        plan.ObjectDeviceLocations.put(1, place);
        // Lights 2 and 3 on the right half: their menus open to the left.
        for (int address = 2; address <= 3; address++) {
            // y = 100 × address − 100 gives 100 for light 2 and 200 for light 3, so the two
            // markers lie apart.
            ObjectPlan.NodeCoordinates right = new ObjectPlan.NodeCoordinates(300, 100 * address - 100, address, "");
            right.mNCCloudBased = false;
            plan.ObjectDeviceLocations.put(address, right);
        }
        // Going back and opening Hall again makes the object's screens pick up the new plan.
        app.activity.getObject(1).ObjectPlans.put(1, plan);
        app.click(R.id.LogoBack);
        app.clickText("Hall");

        app.clickText("Plan");
        SubsamplingScaleImageView view = app.view(R.id.PlansPlanView);
        // Unlike until, runUntil returns whether the condition held, and here the picture must be
        // ready within 5 s.
        assertTrue("plan picture loads", app.runUntil(view::isReady, 5000));
        // The condition never holds, so this only lets the plan run for 300 ms and place its
        // markers before a marker is tapped.
        app.runUntil(() -> false, 300);
        app.clickText("Light 1");
        // Light 1 sits in the left half, so its menu uses the TopRight views.
        app.click(R.id.PlansNodeMenuTopRightSwitchTextOn);
        app.until("the light on", () -> lightOn(app, 1), 5000);
        app.until("the light reported on", () -> app.node(1).NodeLightReal, 5000);
        app.click(R.id.PlansNodeMenuTopRightSwitchTextOff);
        app.until("the light off", () -> !lightOn(app, 1), 5000);

        // The left menu opens on each node's own state: On reaches light 3 after light 2.
        app.clickText("Light 2");
        app.click(R.id.PlansNodeMenuTopLeftSwitchTextOn);
        app.until("light 2 on", () -> lightOn(app, 2), 5000);
        app.clickText("Light 3");
        app.click(R.id.PlansNodeMenuTopLeftSwitchTextOn);
        app.until("light 3 on", () -> lightOn(app, 3), 5000);
    }

    @Test
    public void statusCheckOfObjectCountsAnswersAndListsTheSilentNode() {
        AppDriver.bridgeNodes(node(1, ""), node(2, ""));
        // Node 3 is seeded for the guest but missing from the bridge, so it never answers.
        AppDriver.seedGuest(KEY, 1, 2, 3);
        app = openHall();

        app.clickText("Test");
        app.click(R.id.TestMenuStatus);
        // The expected count text is built from 2 answering nodes of 3.
        String counted = app.activity.getString(R.string.test_status_nodes, 2, 3);
        // The wait is long because the silent node must time out before the result is shown.
        app.until("the status", () -> app.shows(counted), 60000);
        assertTrue(app.shows("Light 3"));
        assertTrue(app.shows(app.activity.getString(R.string.error_descriptor_1)));
        // Only nodes without an answer are listed, so the answering light 1 must not appear.
        assertFalse(app.shows("Light 1"));
        assertFalse(app.activity.isNodeOK(3));
        assertTrue(app.activity.isNodeOK(1));
    }

    /** Records the nodestate callbacks that reach the screen's listener. */
    static class NodestateRecorder implements TestStatusListener {
        final List<String> calls = new ArrayList<>();

        @Override
        public void NodestateReceived(int addr) {
            calls.add("received " + addr);
        }

        @Override
        public void NodestateTimedOut(int addr) {
            calls.add("timed out " + addr);
        }

        @Override
        public void NodestateCanceled(int addr) {
            calls.add("canceled " + addr);
        }
    }

    @Test
    public void retriesOfAnUnansweredRequestEndInTheTimedOutCallback() {
        AppDriver.bridgeNodes(node(1, ""));
        // Node 3 is seeded but absent from the bridge, so its request goes unanswered.
        AppDriver.seedGuest(KEY, 1, 3);
        app = AppDriver.start();
        app.loginGuest();
        app.until("the bridge", app.activity::isBridgeConnected, 5000);
        NodestateRecorder recorder = new NodestateRecorder();
        app.activity.setTestStatusListener(recorder);

        app.activity.requestNodestate(1, KEY);
        app.activity.requestNodestate(3, KEY);
        app.until("the answer of node 1", () -> recorder.calls.contains("received 1"), 3000);
        app.until("three sends to node 3", () -> app.bridge().messagesTo(3) >= 3, 15000);
        // Three sends without a timeout show that the timed-out callback waits for the retries.
        assertFalse(recorder.calls.contains("timed out 3"));
        app.until("the timeout of node 3", () -> recorder.calls.contains("timed out 3"), 60000);
        // Another 10 s after the timeout must bring nothing new: one callback per node, 11 sends
        // to node 3 in all, and a single send to node 1, which answered.
        app.runFor(10000);
        assertEquals(2, recorder.calls.size());
        assertEquals(11, app.bridge().messagesTo(3));
        assertEquals(1, app.bridge().messagesTo(1));
    }

    @Test
    public void queueMergesRepeatedLightCommandsForOneNode() {
        // Node 2 starts lit, so its off command changes its state.
        AppDriver.bridgeNodes(node(1, ""), node(2, ", \"light\": true"));
        AppDriver.seedGuest(KEY, 1, 2);
        app = AppDriver.start();
        app.loginGuest();
        app.until("the bridge", app.activity::isBridgeConnected, 5000);
        // With the bridge dropped, the four commands below pile up in the queue until the
        // reconnect.
        app.bridge().disconnect();
        app.idle(100);

        // Node 1 gets on, off, on; only the last one must arrive, as a single message, next to
        // node 2's single off.
        app.activity.onLight(1, false, KEY);
        app.activity.offLight(2, false, KEY);
        app.activity.offLight(1, false, KEY);
        app.activity.onLight(1, false, KEY);
        app.until("the reconnect", app.activity::isBridgeConnected, 15000);
        app.until("node 1 on", () -> lightOn(app, 1), 5000);
        app.until("node 2 off", () -> !lightOn(app, 2), 5000);
        // The extra 5 s make sure that no late duplicate is sent before the counts are checked.
        app.runFor(5000);
        assertEquals(1, app.bridge().messagesTo(1));
        assertEquals(1, app.bridge().messagesTo(2));
    }

    @Test
    public void queueLosesNothingAddedWhileItSends() throws InterruptedException {
        AppDriver.bridgeNodes(node(1, ""));
        AppDriver.seedGuest(KEY, 1);
        app = AppDriver.start();
        app.loginGuest();
        app.until("the bridge", app.activity::isBridgeConnected, 5000);
        // Letting start-up traffic settle first keeps the bursts apart from it.
        app.runFor(2000);

        // Messages to an address without a node, added in bursts while the queue's thread sends.
        for (int burst = 0; burst < 100; burst++) {
            for (int i = 0; i < 50; i++) {
                // No node has address 99, so nothing answers and every message counted for 99
                // comes from this loop.
                app.activity.sendMessage(new byte[]{99}, 99, KEY);
            }
            // The pause between bursts lets the queue's thread send while more messages are added.
            Thread.sleep(1);
        }
        // 100 bursts × 50 messages = 5000, all of which must reach the bridge.
        app.until("every message sent", () -> app.bridge().messagesTo(99) == 5000, 3000);
    }
}
