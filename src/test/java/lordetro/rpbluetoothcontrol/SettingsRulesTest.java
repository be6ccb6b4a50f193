/*
 * Checks the rules behind the settings jobs by calling MainActivity's methods directly, on a guest
 * logged in on SettingsJobsTest's seeded data with node 32769. result builds a TestResult from its
 * flags and two battery readings, and current checks whether a code is among the node's current
 * errors. The tests cover how errors are kept across a restart, the temporary and legacy
 * environment switches, and which files an import accepts.
 */
package lordetro.rpbluetoothcontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Environment;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;

/**
 * The rules that the settings jobs rest on: the node errors kept and cleared, the temporary
 * environment, and how an import treats the nodes.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsRulesTest {

    /**
     * The node address seeded by SettingsJobsTest.guestWithObject; every call in these tests is
     * made on it.
     */
    static final int NODE = 32769;

    static AppDriver guestWithObject() {
        AppDriver app = AppDriver.start();
        app.activity.setSavedData(SettingsJobsTest.guestWithObject());
        app.loginGuest();
        return app;
    }

    /**
     * Only the flags and the two battery readings change between calls; the time is fixed.
     */
    static TestResult result(int flags, int before, int after) {
        TestResult result = new TestResult();
        result.TestFlags = flags;
        result.TestBatteryBefore = before;
        result.TestBatteryAfter = after;
        result.TestTime = 1717000000;
        return result;
    }

    /**
     * Passes true to getNodeErrors and reports whether any of the errors it returns has the code.
     */
    static boolean current(MainActivity activity, int code) {
        for (NodeError e : activity.getNodeErrors(NODE, true)) {
            if (e.errorCode == code) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void errorCodesAreKeptUntilTheNodeNoLongerHasThem() throws Exception {
        AppDriver app = guestWithObject();
        MainActivity activity = app.activity;
        // The communication error is recorded before any test result, so the later good test can
        // show that it is left alone.
        activity.detectedError(NODE, NodeError.ERROR_COMMUNICATION, 1717000000, false, false);
        // Battery bit (5) clear: a battery error; the other bits are fine.
        assertTrue(activity.checkForError(result(0x15, 4100, 3900), NODE, true));
        assertTrue(current(activity, NodeError.ERROR_COMMUNICATION));
        assertTrue(current(activity, NodeError.ERROR_BATTERY));
        assertFalse(activity.isNodeOK(NODE));
        // createStatus for the only object leaves the node flagged NodeStatusNew while it has
        // errors.
        activity.createStatus(activity.getAllObjects().get(0).ObjectID, false, false);
        assertTrue(activity.getDevice(NODE).NodeStatusNew);

        // Kept with the data.
        app.controller.pause().stop().destroy();
        app = AppDriver.start();
        app.loginGuest();
        activity = app.activity;
        assertTrue(current(activity, NodeError.ERROR_BATTERY));
        assertTrue(activity.areNodeErrorsKnown(NODE));

        // A good test clears the test errors only; the reset clears all of them, history stays.
        assertTrue(activity.checkForError(result(0x35, 4100, 3900), NODE, false));
        assertFalse(current(activity, NodeError.ERROR_BATTERY));
        assertTrue(current(activity, NodeError.ERROR_COMMUNICATION));
        // Both battery values 0 with lamp, battery and hardware bits clear: the test did not start.
        activity.checkForError(result(0x01, 0, 0), NODE, false);
        assertTrue(current(activity, NodeError.ERROR_TEST_START));
        assertFalse(current(activity, NodeError.ERROR_HARDWARE));
        activity.clearNodeErrors(NODE);
        assertTrue(activity.isNodeOK(NODE));
        assertFalse(activity.areNodeErrorsKnown(NODE));
        assertEquals(3, activity.gatherErrors(false).size());

        // A code the node knows without a current error gets one again.
        activity.getDevice(NODE).NodeErrorsKnown.put(NodeError.ERROR_LIGHT, true);
        activity.recheckNodeErrors(NODE);
        assertTrue(current(activity, NodeError.ERROR_LIGHT));
    }

    @Test
    public void aChosenEnvironmentIsPendingUntilItIsSet() throws Exception {
        AppDriver app = guestWithObject();
        MainActivity activity = app.activity;
        // Choosing 0 only makes it pending: getEnvironment stays 2 and staging stays off, and
        // choosing the current value 2 ends the pending state.
        activity.setTemporaryEnvironment(0);
        assertTrue(activity.isTempEnvActive());
        assertEquals(2, activity.getEnvironment());
        assertFalse(activity.getStaging());
        activity.setTemporaryEnvironment(2);
        assertFalse(activity.isTempEnvActive());

        // The legacy staging switch is environment 1, kept for the install; the user logs in anew.
        activity.setStaging(true);
        app.idle(500);
        // setStaging(true) ends the session on the login menu; after the restart, environment 1
        // and staging both hold and nothing is pending.
        assertTrue(app.view(R.id.LoginMenuLogin).isShown());
        app.controller.pause().stop().destroy();
        app = AppDriver.start();
        assertEquals(1, app.activity.getEnvironment());
        assertTrue(app.activity.getStaging());
        assertFalse(app.activity.isTempEnvActive());
    }

    @Test
    public void importAddsMissingNodesAndIgnoresOtherFiles() throws Exception {
        AppDriver app = guestWithObject();
        MainActivity activity = app.activity;
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity.getDevice(NODE).NodeCustomName = "Exit north";
        // The custom name is set before the export so that the import can be checked against it
        // later.
        assertTrue(activity.exportProject(0));
        File export = activity.getImportFiles().get(0);
        // notes.json is valid JSON but not an export, and logbook.pdf is not listed at all, so
        // getImportFiles returns 2.
        File other = new File(export.getParentFile(), "notes.json");
        try (FileOutputStream out = new FileOutputStream(other)) {
            out.write("{\"notes\": []}".getBytes(StandardCharsets.UTF_8));
        }
        new File(export.getParentFile(), "logbook.pdf").createNewFile();
        assertEquals(2, activity.getImportFiles().size());

        activity.importFile(other);
        assertEquals(1, activity.getAllObjects().size());

        // The node is deleted first, so the import has to add it back from the file, with the name
        // it had at export.
        activity.deleteNode(NODE);
        activity.importFile(export);
        assertEquals(2, activity.getAllObjects().size());
        assertEquals("Exit north", activity.getDevice(NODE).NodeCustomName);
        assertEquals(1, activity.getObjectDevices(activity.getAllObjects().get(1).ObjectID).size());
        assertNotNull(new JSONObject(activity.getSavedData()).getJSONObject("guest"));
        assertTrue(activity.getSavedData().contains("Exit north"));
    }
}
