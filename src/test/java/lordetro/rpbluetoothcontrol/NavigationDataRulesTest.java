package lordetro.rpbluetoothcontrol;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * The rules the guest's jobs rest on: name checks, the way back from modal screens (rebuilt with
 * their state and results), and whose saved data a login loads.
 */
@RunWith(RobolectricTestRunner.class)
public class NavigationDataRulesTest {

    private File mNodes;

    @Before
    public void bridgeData() throws Exception {
        // A copy of the stand-in's data in which the device to associate reports a failed lamp
        // in its last test.
        JSONObject data = new JSONObject(new String(Files.readAllBytes(new File("stubs/device/nodes.json").toPath()), StandardCharsets.UTF_8));
        JSONArray nodes = data.getJSONArray("nodes");
        for (int i = 0; i < nodes.length(); i++) {
            if (nodes.getJSONObject(i).getString("uuid").equals(NodePlanJobsTest.DEVICE.toString())) {
                nodes.getJSONObject(i).put("testLog", new JSONArray(
                        "[{\"time\": 1717228800, \"flags\": 49, \"batteryBefore\": 4080, \"batteryAfter\": 3950}]"));
            }
        }
        mNodes = File.createTempFile("nodes", ".json");
        Files.write(mNodes.toPath(), data.toString().getBytes(StandardCharsets.UTF_8));
        System.setProperty("rp.bridge.nodes", mNodes.getPath());
    }

    @After
    public void clearBridgeData() {
        System.clearProperty("rp.bridge.nodes");
        mNodes.delete();
    }

    private static int rows(AppDriver app, int list) {
        return app.<RecyclerView>view(list).getAdapter().getItemCount();
    }

    @Test
    public void objectNamesMustBeGivenAndUnique() {
        AppDriver app = GuestJobsTest.guest();
        app.clickText("Add");
        app.click(R.id.ObjectsEditorSave);
        assertEquals("Please enter a name for the object.", app.dialogMessage());
        app.answerDialog(DialogInterface.BUTTON_POSITIVE);
        assertTrue(app.view(R.id.ObjectsEditorName).isShown());

        app.type(R.id.ObjectsEditorName, "Depot");
        app.click(R.id.ObjectsEditorSave);
        assertTrue(app.shows("Depot"));
        GuestJobsTest.createObject(app, "Depot");
        assertEquals("An object with this name already exists.", app.dialogMessage());
        app.answerDialog(DialogInterface.BUTTON_POSITIVE);
        app.activity.onBackPressed();
        app.idle(500);
        assertEquals(1, rows(app, R.id.ObjectsList));
    }

    @Test
    public void groupNamesMustBeGivenAndUniqueWithinTheirObject() {
        AppDriver app = GuestJobsTest.guestWithObject("North");
        GuestJobsTest.createObject(app, "South");
        app.clickText("North");
        app.clickText("Add");
        app.typeIntoRow("Hall");
        app.clickText("Add");
        app.typeIntoRow("");
        app.editingRow();
        app.typeIntoRow("Hall");
        app.editingRow();
        // One group and the row still open for a valid name.
        assertEquals(2, rows(app, R.id.GroupsList));
        app.typeIntoRow("Yard");
        assertEquals(2, rows(app, R.id.GroupsList));
        assertTrue(app.shows("Yard"));

        // Another object may have a group of the same name.
        app.activity.onBackPressed();
        app.idle(500);
        app.clickText("South");
        app.clickText("Add");
        app.typeIntoRow("Hall");
        assertTrue(app.shows("Hall"));
        assertEquals(1, rows(app, R.id.GroupsList));
    }

    @Test
    public void modalScreensReturnToTheScreenThatOpenedThemRebuiltWithItsState() {
        AppDriver app = GuestJobsTest.guest();

        // The object editor opens the settings; back there is the editor with what was typed.
        app.clickText("Add");
        app.type(R.id.ObjectsEditorName, "Depot");
        app.click(app.view(R.id.ObjectsEditorLayout).findViewById(R.id.LogoHelp));
        assertTrue(app.screen() instanceof SettingsFragment);
        app.activity.onBackPressed();
        app.idle(500);
        assertTrue(app.screen() instanceof ObjectsFragment);
        assertEquals("Depot", app.<TextView>view(R.id.ObjectsEditorName).getText().toString());
        app.click(R.id.ObjectsEditorSave);
        assertTrue(app.shows("Depot"));

        // A node's details open the settings; back there are the same node's details.
        String name = NodePlanJobsTest.worksWithNode(app);
        app.clickText(name);
        app.click(app.view(R.id.NodesTopBar).findViewById(R.id.LogoHelp));
        assertTrue(app.screen() instanceof SettingsFragment);
        app.activity.onBackPressed();
        app.idle(500);
        assertTrue(app.screen() instanceof NodesFragment);
        assertEquals(name, app.<TextView>view(R.id.NodesNodeName).getText().toString());

        // Up the hierarchy: node list, groups, objects, where back asks for the logout.
        app.activity.onBackPressed();
        app.activity.onBackPressed();
        app.idle(500);
        assertTrue(app.screen() instanceof GroupsFragment);
        app.activity.onBackPressed();
        app.idle(500);
        assertTrue(app.screen() instanceof ObjectsFragment);
        assertNull(app.dialogMessage());
        app.activity.onBackPressed();
        assertEquals("Do you really want to log out?", app.dialogMessage());
    }

    @Test
    public void statusResultsComeBackUnchangedFromThePlanOpenedOnThem() {
        AppDriver app = GuestJobsTest.guest();
        NodePlanJobsTest.worksWithNode(app);
        app.click(R.id.LogoBack);
        app.clickText("Test");
        app.click(R.id.TestMenuStatus);
        assertTrue(app.screen() instanceof StatusFragment);
        assertTrue(app.runUntil(() -> app.shows("1 error"), 10000));
        assertTrue(app.shows("1 of 1 luminaire found"));

        app.clickText("Plan");
        assertTrue(app.screen() instanceof PlanFragment);
        app.activity.onBackPressed();
        // Within a millisecond of app time: no node could have answered a new check yet.
        app.idle(1);
        assertTrue(app.screen() instanceof StatusFragment);
        assertTrue(app.view(R.id.StatusMainMenu).isShown());
        assertTrue(app.shows("1 of 1 luminaire found"));
        assertTrue(app.shows("1 error"));

        // Back from the status returns to the groups that opened it.
        app.activity.onBackPressed();
        app.idle(500);
        assertTrue(app.screen() instanceof GroupsFragment);
    }

    @Test
    public void savedDataIsLoadedForItsUserOnlyAndTheTemporaryGuestSavesNothing() throws Exception {
        AppDriver app = GuestJobsTest.guestWithObject("Archive");
        app.click(R.id.LogoBack);
        app.answerDialog(DialogInterface.BUTTON_POSITIVE);
        File saved = new File(app.activity.getFilesDir(), "rp_data.json");
        byte[] before = Files.readAllBytes(saved.toPath());

        // The temporary guest starts empty, works, and leaves the saved file as it was.
        app.press(R.id.LoginMenuGuest);
        app.acceptAgreements();
        assertFalse(app.shows("Archive"));
        GuestJobsTest.createObject(app, "Scratch");
        assertTrue(app.shows("Scratch"));
        app.click(R.id.LogoBack);
        app.answerDialog(DialogInterface.BUTTON_POSITIVE);
        assertArrayEquals(before, Files.readAllBytes(saved.toPath()));

        // The permanent guest gets its own data back, after a restart too.
        app = app.restart();
        app.loginGuest();
        assertTrue(app.shows("Archive"));
        assertFalse(app.shows("Scratch"));
    }
}
