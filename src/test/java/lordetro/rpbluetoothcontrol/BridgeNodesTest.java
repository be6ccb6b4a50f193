/*
 * Runs the app under Robolectric against the bridge to check function tests, logbook downloads,
 * interval changes, association, and the removal of nodes, reusing KEY, node, uuid and openHall
 * from BridgeLightsTest. device builds a bridge entry with no address and no KEY for a device not
 * yet associated, testLog adds daily log entries to a node's fields, and listTexts flattens a
 * list's texts for assertions. Each test seeds the bridge and the guest, drives screens or
 * activity methods, then checks the bridge's state for an address next to the app's Node and group
 * data. closeApp finishes the app and clears the bridge nodes after each test.
 */
package lordetro.rpbluetoothcontrol;

import static lordetro.rpbluetoothcontrol.BridgeLightsTest.KEY;
import static lordetro.rpbluetoothcontrol.BridgeLightsTest.node;
import static lordetro.rpbluetoothcontrol.BridgeLightsTest.openHall;
import static lordetro.rpbluetoothcontrol.BridgeLightsTest.uuid;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.UUID;

/**
 * Tests, test logs, association, disassociation, node configuration and deletion, run from the
 * app's start with the bridge stand-in answering; then the rules they rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class BridgeNodesTest {
    /**
     * The UUID of a device that the tests associate; its base32 address is what the scan list
     * shows.
     */
    static final String NEW_DEVICE = "0a1b2c3d-4e5f-4a6b-8c7d-9e0f1a2b3c94";

    /** An unassociated device of the stand-in's data file. */
    static String device(String uuid, String fields) {
        // Unlike node, the entry has no address and does not carry KEY, so the bridge treats it as
        // a device still to be associated.
        return "{\"uuid\": \"" + uuid + "\", \"networkKey\": \"\"" + fields + "}";
    }

    /** A test log of this many entries, one a day. */
    static String testLog(int entries) {
        // For example, testLog(2) gives two entries whose times are 86400 s apart, each with the
        // same flags and battery values.
        StringBuilder log = new StringBuilder(", \"testLog\": [");
        for (int i = 0; i < entries; i++) {
            // Only the first entry goes without a leading comma, which keeps the JSON array valid.
            log.append(i == 0 ? "" : ", ").append("{\"time\": ").append(1714550400 + 86400 * i)
                    .append(", \"flags\": 53, \"batteryBefore\": 4110, \"batteryAfter\": 3990}");
        }
        return log.append("]").toString();
    }

    private AppDriver app;

    @After
    public void closeApp() {
        if (app != null) {
            app.finish();
        }
        // The bridge's node list is static, so it is cleared to keep the next test's data apart.
        AppDriver.clearBridgeNodes();
    }

    /** The texts shown in one of the test screen's node lists. */
    static String listTexts(AppDriver app, int list) {
        StringBuilder b = new StringBuilder();
        ViewGroup rows = app.view(list);
        for (int i = 0; i < rows.getChildCount(); i++) {
            collect(rows.getChildAt(i), b);
        }
        return b.toString();
    }

    /**
     * Walks depth-first in child order, so texts come out in the order the rows show them.
     */
    private static void collect(View view, StringBuilder b) {
        if (view instanceof TextView) {
            b.append(((TextView) view).getText()).append('\n');
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), b);
            }
        }
    }

    @Test
    public void functionTestOfGroupShowsEachNodesResult() {
        // Light 1's test outlasts the at most 38.5 s in which the silent light 3's start times out.
        AppDriver.bridgeNodes(node(1, ", \"shortTestSeconds\": 45"), node(2, ", \"charged\": false"));
        AppDriver.seedGuest(KEY, 1, 2, 3);
        app = openHall();
        app.clickText("Test");
        app.click(R.id.TestMenuSystem);

        app.click(R.id.TestLoadDelayedStart);
        // The wait is long because every node's test or timeout has to finish before light 1 is
        // listed as done.
        app.until("the results",
                () -> listTexts(app, R.id.TestLoadDelayedDoneList).contains("Light 1"), 150000);
        String errors = listTexts(app, R.id.TestLoadDelayedErrorList);
        // Light 2 reports that it is not charged, so it is listed with the not-ready error, while
        // the silent light 3 gets the timeout error.
        assertTrue(errors, errors.contains("Light 2\n" + app.activity.getString(R.string.error_notready)));
        assertTrue(errors, errors.contains("Light 3\n" + app.activity.getString(R.string.error_timeout)));
        // The bridge state is given as the message, so that a failure shows it; a finished test
        // leaves one log entry on node 1 and none on node 2.
        assertEquals(app.bridge().state(1, KEY).toString(), 1, app.bridge().state(1, KEY).optInt("testLog"));
        assertEquals(0, app.bridge().state(2, KEY).optInt("testLog"));
        assertTrue(app.node(1).NodeLastFunctionTest > 0);
    }

    @Test
    public void associatedDeviceAppearsInTheGroupWithItsInitData() {
        AppDriver.bridgeNodes(node(1, ""),
                device(NEW_DEVICE, ", \"articleNumber\": \"EL-300\", \"productionNumber\": 815"));
        AppDriver.seedGuest(KEY, 1);
        app = openHall();
        app.clickText("Floor");
        // The scan list shows devices by this address, so the test finds and clicks the new device
        // by it.
        String address = app.activity.getBase32Address(UUID.fromString(NEW_DEVICE));

        app.clickText("Add");
        app.clickText("Scan");
        app.until("the device in the scan", () -> app.shows(address), 5000);
        app.clickText(address);
        app.clickText("OK");
        app.click(R.id.AssociationWarningCommit);
        // After the association the app goes back to the group screen, which then lists the new
        // node.
        app.until("the node in the group", () -> app.shows("Group Floor") && app.shows(address), 30000);

        assertTrue(app.bridge().isAssociated(UUID.fromString(NEW_DEVICE)));
        // The new node gets address 2, the one after the seeded light 1.
        Node node = app.node(2);
        assertTrue(app.activity.getGroup(1).GroupNodes.contains(2));
        assertTrue(node.NodeInitReceived);
        assertEquals("EL-300", node.NodeArticleNumber);
        assertEquals(815, node.NodeProductionNumber);
        assertTrue(node.NodeShortIntervalSet && node.NodeShortDateSet);
        assertTrue(node.NodeLongIntervalSet && node.NodeLongDateSet);
        JSONObject state = app.bridge().state(2, KEY);
        // The new node has to receive the object's intervals: 28 days short and 364 days long, in
        // seconds.
        assertEquals(28 * 86400, state.optLong("shortInterval"));
        assertEquals(364 * 86400, state.optLong("longInterval"));
    }

    @Test
    public void disassociatedNodeLeavesTheGroup() {
        AppDriver.bridgeNodes(node(1, ""), node(2, ""));
        AppDriver.seedGuest(KEY, 1, 2);
        app = openHall();
        app.clickText("Floor");

        app.deleteRow("Light 2");
        app.until("the node gone", () -> !app.shows("Light 2"), 10000);
        assertTrue(app.shows("Light 1"));
        assertFalse(app.activity.hasDevice(2));
        assertFalse(app.activity.getGroup(1).GroupNodes.contains(2));
        // Removing the row must both drop the node from the app and disassociate it on the bridge.
        assertFalse(app.bridge().isAssociated(UUID.fromString(uuid(2))));
    }

    @Test
    public void lightRemovedFromTheOptionsIsGoneWithoutALaterFailure() {
        AppDriver.bridgeNodes(node(1, ""), node(2, ""));
        AppDriver.seedGuest(KEY, 1, 2);
        app = openHall();
        app.clickText("Floor");
        app.clickText("Light 1");
        // The options are reached from the help button of the node screen's top bar.
        app.click(app.view(R.id.NodesTopBar).findViewById(R.id.LogoHelp));
        app.press(R.id.SettingsOptions);
        app.click(R.id.SettingsDisassociateNode);
        // The confirmation is a dialog, so its commit button is found through
        // SettingsJobsTest.dialog.
        app.click(SettingsJobsTest.dialog().findViewById(R.id.NodeDeleterCommit));

        app.until("the node gone", () -> !app.activity.hasDevice(1), 10000);
        assertFalse(app.bridge().isAssociated(UUID.fromString(uuid(1))));
        // Waiting 8 s after the removal makes sure that no disassociation error shows up later.
        app.runFor(8000);
        assertNotEquals(app.activity.getString(R.string.node_disassoc_error_message), app.dialogMessage());
    }

    @Test
    public void logbookDownloadBringsTheNodesTestEntries() {
        AppDriver.bridgeNodes(node(1, testLog(2)));
        AppDriver.seedGuest(KEY, 1);
        app = openHall();
        app.clickText("Menu");
        app.press(R.id.SettingsLogbook);

        app.click(R.id.LogbookMenuCommit);
        String finished = app.activity.getString(R.string.testlog_download_finished);
        app.until("the download", () -> app.shows(finished), 20000);
        // Both entries of testLog(2) have to reach the node's test log.
        assertEquals(2, app.node(1).NodeTestLog.TestLogData.size());
        app.click(R.id.LogbookMenuShow);
        assertTrue(app.shows(app.activity.getString(R.string.logbook_display_type_1)));
    }

    @Test
    public void intervalEditSendsEachNodeItsConfiguration() {
        AppDriver.bridgeNodes(node(1, ""), node(2, ""));
        AppDriver.seedGuest(KEY, 1, 2);
        app = AppDriver.start();
        app.loginGuest();
        app.until("the bridge", app.activity::isBridgeConnected, 5000);
        app.click(app.row("Hall").mMenuButton);

        // Choosing entry 2 of the short-interval list must send each node 7 days.
        app.select(app.view(R.id.ObjectsEditorShortInterval), 2);
        app.click(R.id.ObjectsEditorSave);
        String updated = app.activity.getString(R.string.test_interval_result_1);
        // The result text only shows once every node of the object has been sent its interval.
        app.until("the update", () -> app.shows(updated), 60000);
        for (int address = 1; address <= 2; address++) {
            assertEquals(7 * 86400, app.bridge().state(address, KEY).optLong("shortInterval"));
            assertTrue(app.node(address).NodeShortIntervalSet && app.node(address).NodeShortDateSet);
        }
    }

    @Test
    public void downloadThatLosesAPacketRetriesThenFails() {
        AppDriver.bridgeNodes(node(1, testLog(3) + ", \"lostPacket\": 1"), node(2, testLog(2)));
        AppDriver.seedGuest(KEY, 1, 2);
        app = openHall();
        app.clickText("Menu");
        app.press(R.id.SettingsLogbook);
        // Counting from here leaves out the messages sent while the object was opened.
        int before = app.bridge().messagesTo(1);

        app.click(R.id.LogbookMenuCommit);
        String failed = app.activity.getString(R.string.testlog_download_errors);
        app.until("the failure", () -> app.shows(failed), 300000);
        // Five tries, each at least a request, the ack of packet 0 and its ten repeats, bring no entry.
        int sent = app.bridge().messagesTo(1) - before;
        // Five tries of twelve messages each give at least 60 and fewer than 72 sends.
        assertTrue("sent " + sent, sent >= 5 * 12 && sent < 6 * 12);
        assertEquals(0, app.node(1).NodeTestLog.TestLogData.size());
        // The failed download does not keep the next node from its own.
        assertEquals(2, app.node(2).NodeTestLog.TestLogData.size());
        // After the failure, the progress overlay offers a retry.
        assertTrue(app.view(R.id.SettingsLogbookProgressOverlayRetry).isShown());
    }

    @Test
    public void duplicateAssociationIsRefused() {
        AppDriver.bridgeNodes(device(NEW_DEVICE, ""));
        AppDriver.seedGuest(KEY);
        app = AppDriver.start();
        app.loginGuest();
        app.until("the bridge", app.activity::isBridgeConnected, 5000);
        UUID uuid = UUID.fromString(NEW_DEVICE);

        // The first call starts the association; a second one for the same device is refused while
        // it is pending.
        assertTrue(app.activity.associateDevice(NEW_DEVICE, uuid.hashCode(), KEY));
        assertFalse(app.activity.associateDevice(NEW_DEVICE, uuid.hashCode(), KEY));
        app.until("the association", () -> app.bridge().isAssociated(uuid), 5000);
        app.runFor(1000);
        // Once the device is associated, asking again is still refused.
        assertFalse(app.activity.associateDevice(NEW_DEVICE, uuid.hashCode(), KEY));
        app.runFor(2000);
        // In the end there is only one node, at address 1, so no duplicate was created.
        assertEquals(1, app.activity.getAllDevices().size());
        assertEquals(1, app.node(1).NodeNetworkAddress);
    }

    @Test
    public void associationIntoAnObjectWithoutTestsGoesOnToTheNextDevice() {
        String second = "5b6c7d8e-9fa0-4b1c-8d2e-3f4a5b6c7d8e";
        AppDriver.bridgeNodes(device(NEW_DEVICE, ""), device(second, ""));
        AppDriver.seedGuest(KEY);
        app = openHall();
        // Tests switched off: a new node has no interval or date to be sent.
        app.activity.getObject(1).ObjectShortInterval = 4;
        app.activity.getObject(1).ObjectLongInterval = 4;
        app.clickText("Floor");

        app.clickText("Add");
        app.clickText("Scan");
        // The found text is built from "2", the number of devices in the bridge data.
        String found = app.activity.getString(R.string.nodes_add_found, "2");
        app.until("both devices in the scan", () -> app.shows(found), 5000);
        // Adding all devices associates them one after the other; the second must follow even
        // though nothing is sent to set up tests.
        app.clickText(app.activity.getString(R.string.add_all_devices));
        app.clickText("OK");
        app.click(R.id.AssociationWarningCommit);
        app.until("both nodes in the group",
                () -> app.activity.getGroup(1).GroupNodes.size() == 2 && app.shows("Group Floor"), 30000);
        assertTrue(app.bridge().isAssociated(UUID.fromString(second)));
        // Both nodes still send their init data.
        assertTrue(app.node(1).NodeInitReceived && app.node(2).NodeInitReceived);
    }

    @Test
    public void deletingAllNodesDisassociatesEachOneAfterTheLocalDelete() {
        AppDriver.bridgeNodes(node(1, ""), node(2, ""));
        AppDriver.seedGuest(KEY, 1, 2);
        app = AppDriver.start();
        app.loginGuest();
        app.until("the bridge", app.activity::isBridgeConnected, 5000);

        // As the options' "delete all" does: the run starts, then the nodes leave the data.
        assertTrue(app.activity.disassociateNode(0));
        for (Node node : app.activity.getAllDevices()) {
            app.activity.deleteNode(node.NodeNetworkAddress);
        }
        // Each node must still be reset on the bridge even though the app no longer holds it.
        app.until("both nodes reset", () -> !app.bridge().isAssociated(UUID.fromString(uuid(1)))
                && !app.bridge().isAssociated(UUID.fromString(uuid(2))), 5000);
    }
}
