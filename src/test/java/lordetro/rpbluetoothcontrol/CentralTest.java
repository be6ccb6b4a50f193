/*
 * Robolectric tests that drive the app through AppDriver into central mode, then check the mode's
 * data, its monitor, the foreground service and the status text. Before each test, a fresh copy of
 * the bridge node data is named in the rp.bridge.nodes property, and a sticky battery broadcast
 * reports AC power; both are undone afterwards. centralOnWorks builds the configured, started
 * central screen that three tests use, while the online test signs in through a CloudStandIn
 * server named in CLOUD_URL_SETTING. Tests finish one AppDriver and start another to check that
 * central mode comes back at the next start.
 */
package lordetro.rpbluetoothcontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.BatteryManager;
import android.widget.Switch;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import standin.CloudStandIn;

/**
 * Central mode: configured in the settings on an object with a light, started, started again by
 * itself at the app's start, and its monitor following a light that stops answering.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "lordetro.rpbluetoothcontrol")
public class CentralTest {

    /**
     * Copy of stubs/device/nodes.json for this test only; the last test edits it to make the light
     * disappear, and the stub file itself is never written.
     */
    private File mNodes;

    @Before
    public void bridgeData() throws Exception {
        // createTempFile has already made an empty file, so the copy needs REPLACE_EXISTING or
        // Files.copy would throw.
        mNodes = File.createTempFile("nodes", ".json");
        Files.copy(new File("stubs/device/nodes.json").toPath(), mNodes.toPath(), StandardCopyOption.REPLACE_EXISTING);
        // Set in @Before, before any test starts an AppDriver.
        System.setProperty("rp.bridge.nodes", mNodes.getPath());
        // The device stands on a charger, so the monitor raises no battery warning of its own.
        Intent battery = new Intent(Intent.ACTION_BATTERY_CHANGED);
        battery.putExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_AC);
        // A sticky broadcast stays with the system, so a receiver registered later still gets this
        // plugged state when it registers.
        RuntimeEnvironment.getApplication().sendStickyBroadcast(battery);
    }

    @After
    public void clearBridgeData() {
        // Undoes both steps of bridgeData so no property points at the deleted copy.
        System.clearProperty("rp.bridge.nodes");
        mNodes.delete();
    }

    /** A permanent guest's object "Works" with a light, then central mode switched on for it. */
    private AppDriver centralOnWorks() {
        AppDriver app = AppDriver.start();
        app.loginGuest();
        app.acceptAgreements();
        // Leaves the app on the nodes screen of the object with a node; the help logo in
        // NodesTopBar opens the settings.
        NodePlanJobsTest.worksWithNode(app);
        app.click(app.view(R.id.NodesTopBar).findViewById(R.id.LogoHelp));
        app.press(R.id.SettingsCentral);
        // The short idle gives the screen time to react to the first switch before CentralConfig6a
        // is toggled.
        app.toggle(app.<Switch>view(R.id.CentralConfigTop));
        app.idle(200);
        app.toggle(app.<Switch>view(R.id.CentralConfig6a));
        // The pick is reported once the spinner has laid out its new selection, as on a device.
        app.select(app.view(R.id.CentralConfig0), 0);
        app.idle(500);
        app.click(R.id.CentralConfigStart);
        // Waiting for CentralStatusText as well as the fragment type means the central screen's
        // views exist, not only the fragment.
        app.waitFor("the central screen", () -> app.screen() instanceof CentralFragment
                && app.showsView(R.id.CentralStatusText), 20000);
        return app;
    }

    /**
     * Returns an empty string while the file is missing or unreadable, so a polling condition
     * stays false instead of throwing.
     */
    private static String text(File file) {
        try {
            return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        } catch (java.io.IOException e) {
            return "";
        }
    }

    @Test
    public void centralModeStartedFromTheSettingsMonitorsAndComesBackAtTheStart() {
        AppDriver app = centralOnWorks();
        CentralModeData data = app.activity.getCurrentCMData();
        assertTrue(data.CMActive);
        // Set up after a guest login, the mode is offline and owned by guest.
        assertFalse(data.CMOnline);
        assertEquals("guest", data.CMOwner);
        // The monitor starts asynchronously, so this polls for up to 5000 ms until it exists and
        // is alive.
        assertTrue(app.runUntil(() -> app.activity.getCentralMonitor() != null && app.activity.getCentralMonitor().isAlive(), 5000));
        // The foreground service shows the status.
        Intent service = shadowOf((Application) RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(CentralMonitorService.class.getName(), service.getComponent().getClassName());
        // The capacity test is started on the light; its end is logged and the button offered again.
        app.click(R.id.CentralTestLong);
        // Notices go to central_log.txt in the app's files directory.
        File log = new File(app.activity.getFilesDir(), "central_log.txt");
        String started = app.activity.getString(R.string.central_notice_long_success);
        // Both must hold: the success notice logged and CentralTestLong enabled again.
        assertTrue(app.runUntil(() -> app.view(R.id.CentralTestLong).isEnabled() && text(log).contains(started), 20000));

        // At the next start the app goes to central mode by itself.
        app.finish();
        // No clicks follow, so reaching CentralFragment shows that the central mode data outlived
        // finish.
        AppDriver again = AppDriver.start();
        again.waitFor("the central screen after the start", () -> again.screen() instanceof CentralFragment
                && again.showsView(R.id.CentralStatusText), 20000);
        // Green status after the restart relies on the AC broadcast from bridgeData.
        assertEquals(again.activity.getString(R.string.central_status_green), again.<android.widget.TextView>view(R.id.CentralStatusText).getText().toString());
        again.finish();
    }

    @Test
    public void onlineCentralModeSignsItsOwnerInAtTheStart() throws Exception {
        // Started per test and stopped in finally, whatever the assertions do.
        CloudStandIn cloud = CloudStandIn.start();
        try {
            cloud.addUser("carl@example.test", "Carl Example", "USER");
            cloud.addProject("carl@example.test", "Tower", "INSTALLER");
            // Must be set before AppDriver.start so the app calls this server.
            System.setProperty(BackgroundDataHandler.CLOUD_URL_SETTING, cloud.baseUrl());
            AppDriver app = AppDriver.start();
            app.signIn("carl@example.test");
            app.acceptAgreements();
            app.waitFor("the project in the list", () -> app.shows("Tower"), 30000);
            app.click(app.view(R.id.ObjectsTopBar).findViewById(R.id.LogoHelp));
            app.press(R.id.SettingsCentral);
            app.toggle(app.<Switch>view(R.id.CentralConfigTop));
            app.idle(200);
            // Unlike centralOnWorks, CentralConfig6a is left as it is.
            app.select(app.view(R.id.CentralConfig0), 0);
            app.idle(500);
            app.click(R.id.CentralConfigStart);
            app.waitFor("the central screen", () -> app.screen() instanceof CentralFragment, 20000);
            assertTrue(app.activity.getCurrentCMData().CMOnline);
            // An online mode is owned by the signed-in user id rather than guest.
            assertEquals(app.activity.getUserId_2(), app.activity.getCurrentCMData().CMOwner);
            app.finish();

            // At the start, the cloud is checked and the owner signs in again.
            AppDriver again = AppDriver.start();
            // The start asks the owner to sign in again; answering it is what leads to the central
            // screen.
            again.answerSignIn("carl@example.test");
            again.waitFor("the central screen after the sign-in", () -> again.screen() instanceof CentralFragment
                    && again.showsView(R.id.CentralStatusText), 30000);
            // The level comes from the account's role USER given in addUser.
            assertEquals(MainActivity.LoginLevel.USER, again.activity.getLoginLevel());
            again.finish();
        } finally {
            // Cleared even when an assertion fails, so no later test reaches the stopped server.
            System.clearProperty(BackgroundDataHandler.CLOUD_URL_SETTING);
            cloud.stop();
        }
    }

    /** The newest status the app sent to the foreground service. */
    private static Intent lastServiceIntent() {
        // Drains Robolectric's queue of started services; the queue is consumed, so a later call
        // returns only intents started since, or null if there were none.
        Intent last = null;
        Intent started;
        while ((started = shadowOf((Application) RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            last = started;
        }
        return last;
    }

    @Test
    public void unpluggingTheChargerWarnsUntilItIsBack() {
        AppDriver app = centralOnWorks();
        String ok = app.activity.getString(R.string.central_status_green);
        assertTrue(app.runUntil(() -> ok.equals(app.<android.widget.TextView>view(R.id.CentralStatusText).getText().toString()), 20000));
        Intent battery = new Intent(Intent.ACTION_BATTERY_CHANGED);
        // An EXTRA_PLUGGED of 0 means the device runs on battery.
        battery.putExtra(BatteryManager.EXTRA_PLUGGED, 0);
        RuntimeEnvironment.getApplication().sendStickyBroadcast(battery);
        // The idle moves the clock on before the warning is polled for.
        app.idle(10000);
        assertTrue("warning shown", app.runUntil(() -> app.activity.getString(R.string.central_status_yellow).equals(
                app.<android.widget.TextView>view(R.id.CentralStatusText).getText().toString()), 20000));
        // USB counts as plugged just like AC, so the warning goes away.
        battery.putExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_USB);
        RuntimeEnvironment.getApplication().sendStickyBroadcast(battery);
        assertTrue("warning gone", app.runUntil(() -> ok.equals(app.<android.widget.TextView>view(R.id.CentralStatusText).getText().toString()), 20000));
        app.finish();
    }

    @Test
    public void aLightThatStopsAnsweringTurnsTheStatusToWarningAndTheServiceFollows() throws Exception {
        AppDriver app = centralOnWorks();
        // Finished before the node file is edited, so the next start reads the light as missing.
        app.finish();
        // The light is gone: the stand-in's data says it is no longer there.
        JSONObject data = new JSONObject(new String(Files.readAllBytes(mNodes.toPath()), StandardCharsets.UTF_8));
        JSONArray nodes = data.getJSONArray("nodes");
        for (int i = 0; i < nodes.length(); i++) {
            // Only the entry of NodePlanJobsTest.DEVICE is marked absent; the others are kept as
            // they are.
            if (nodes.getJSONObject(i).getString("uuid").equals(NodePlanJobsTest.DEVICE.toString())) {
                nodes.getJSONObject(i).put("present", false);
            }
        }
        // Written back to the same path, so rp.bridge.nodes still names it.
        Files.write(mNodes.toPath(), data.toString().getBytes(StandardCharsets.UTF_8));

        AppDriver again = AppDriver.start();
        again.waitFor("the central screen after the start", () -> again.screen() instanceof CentralFragment
                && again.showsView(R.id.CentralStatusText), 20000);
        // The status request goes unanswered; after half an hour without an answer the monitor
        // warns.
        assertTrue("communication error recorded", again.runUntil(() -> !again.activity.getErrors(true).isEmpty(), 120000));
        // 31 minutes, one more than the half hour the monitor waits without an answer.
        again.idle(31 * 60 * 1000);
        assertTrue("warning shown", again.runUntil(() -> again.activity.getString(R.string.central_status_yellow).equals(
                again.<android.widget.TextView>view(R.id.CentralStatusText).getText().toString()), 20000));
        Intent update = lastServiceIntent();
        assertTrue(update.getBooleanExtra(CentralMonitorService.INTENT_WARN_FLAG, false));
        // The default true means a missing error extra also fails this check.
        assertFalse(update.getBooleanExtra(CentralMonitorService.INTENT_ERROR_FLAG, true));
        // Longer than the light's emergency autonomy plus an hour, the warning becomes an error.
        again.idle(9 * 60 * 60 * 1000);
        assertTrue("error shown", again.runUntil(() -> again.activity.getString(R.string.central_status_red).equals(
                again.<android.widget.TextView>view(R.id.CentralStatusText).getText().toString()), 20000));
        // lastServiceIntent already drained the older intents, so this is the one sent since the
        // warning check.
        assertTrue(lastServiceIntent().getBooleanExtra(CentralMonitorService.INTENT_ERROR_FLAG, false));
        again.finish();
    }
}
