package lordetro.rpbluetoothcontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.UUID;

import standin.MeshBridgeStandIn;

/**
 * The jobs on nodes that the guest associated through the bridge stand-in: the node list and
 * details of a group, renaming a node, and placing a node on a floor plan.
 */
@RunWith(RobolectricTestRunner.class)
public class NodePlanJobsTest {

    /** An unassociated device of the stand-in's data file. */
    static final UUID DEVICE = UUID.fromString("0a1b2c3d-4e5f-4a6b-8c7d-9e0f1a2b3c94");
    /**
     * From the objects list: the object "Works" with one floor plan picked from the gallery and
     * a group "Hall" into which the device is associated; ends on the group's node list. Returns
     * the node's name as the list shows it.
     */
    static String worksWithNode(AppDriver app) {
        app.clickText("Add");
        app.type(R.id.ObjectsEditorName, "Works");
        app.clickText("Add plan");
        app.click(R.id.SymbolMenuFile);
        app.deliverPicture(400, 300);
        app.click(R.id.ObjectsEditorSave);
        app.clickText("Works");
        app.clickText("Add");
        app.typeIntoRow("Hall");
        app.clickText("Hall");

        final String address = MeshBridgeStandIn.base32Address(DEVICE);
        app.clickText("Add");
        app.clickText("Scan");
        assertTrue(app.runUntil(() -> app.shows(address), 5000));
        app.clickText(address);
        app.clickText("OK");
        app.click(R.id.AssociationWarningCommit);
        assertTrue("association ends", app.runUntil(() -> !app.shows("Add luminaires"), 60000));
        return address;
    }

    @Test
    public void groupNodeListShowsTheAssociatedNodeAndItsDetails() {
        AppDriver app = GuestJobsTest.guest();
        String name = worksWithNode(app);
        assertTrue(app.screen() instanceof NodesFragment);
        assertTrue(app.shows(name));

        // The node was saved with its group: after a restart the list still holds it.
        app = app.restart();
        app.loginGuest();
        app.clickText("Works");
        app.clickText("Hall");
        assertTrue(app.shows(name));

        app.clickText(name);
        assertEquals(name, app.<TextView>view(R.id.NodesNodeName).getText().toString());
        assertTrue(app.view(R.id.NodesNodeDetailAddressData).isShown());
        app.type(R.id.NodesNodeName, "Exit sign");
        app.activity.onBackPressed();
        app.idle(500);
        app.answerDialog(DialogInterface.BUTTON_POSITIVE);
        assertTrue(app.screen() instanceof NodesFragment);
        assertTrue(app.shows("Exit sign"));

        // A name with brackets that is left as it is asks nothing on the way back.
        app.clickText("Exit sign");
        app.type(R.id.NodesNodeName, "Exit (east)");
        app.activity.onBackPressed();
        app.idle(500);
        app.answerDialog(DialogInterface.BUTTON_POSITIVE);
        app.clickText("Exit (east)");
        app.activity.onBackPressed();
        app.idle(500);
        assertNull(app.dialogMessage());
        assertFalse(app.view(R.id.NodesNodeDetailAddressData).isShown());
    }

    @Test
    public void nodePlacedOnThePlanStaysPlaced() {
        AppDriver app = GuestJobsTest.guest();
        String name = worksWithNode(app);
        app.click(R.id.LogoBack);
        openPlan(app);
        app.tap(app.view(R.id.PlansDrawerDrawer));
        assertEquals(View.VISIBLE, drawerEntry(app, name).getVisibility());

        app.longClickText(name);
        app.drop(app.view(R.id.PlansPlanView), 160, 200);
        assertEquals(View.GONE, drawerEntry(app, name).getVisibility());
        View onPlan = planEntry(app, name);
        assertEquals(View.VISIBLE, onPlan.getVisibility());
        int left = ((FrameLayout.LayoutParams) onPlan.getLayoutParams()).leftMargin;
        int top = ((FrameLayout.LayoutParams) onPlan.getLayoutParams()).topMargin;

        // Back on the groups and into the plan again: the node is where it was dropped.
        app.click(R.id.LogoBack);
        assertTrue(app.screen() instanceof GroupsFragment);
        openPlan(app);
        assertEquals(View.GONE, drawerEntry(app, name).getVisibility());
        assertEquals(left, ((FrameLayout.LayoutParams) planEntry(app, name).getLayoutParams()).leftMargin);
        assertEquals(top, ((FrameLayout.LayoutParams) planEntry(app, name).getLayoutParams()).topMargin);

        // The logout saves it; the next login finds it placed.
        app.click(R.id.LogoBack);
        app.click(R.id.LogoBack);
        app.click(R.id.LogoBack);
        app.answerDialog(DialogInterface.BUTTON_POSITIVE);
        app.loginGuest();
        app.clickText("Works");
        openPlan(app);
        assertEquals(View.GONE, drawerEntry(app, name).getVisibility());
    }

    private static void openPlan(final AppDriver app) {
        app.clickText("Plan");
        assertTrue(app.screen() instanceof PlanFragment);
        final SubsamplingScaleImageView plan = app.view(R.id.PlansPlanView);
        assertTrue("plan picture loads", app.runUntil(() -> plan.isReady(), 5000));
        app.runUntil(() -> false, 300);
    }

    /** The node's entry in the plan's drawer of unplaced nodes. */
    private static View drawerEntry(AppDriver app, String name) {
        return entry(app.view(R.id.PlansDrawerBottomNodesGroup), name);
    }

    /** The node's symbol over the plan picture. */
    private static View planEntry(AppDriver app, String name) {
        return entry(app.view(R.id.PlansNodeOverlay), name);
    }

    private static View entry(ViewGroup group, String name) {
        for (int i = 0; i < group.getChildCount(); i++) {
            TextView text = group.getChildAt(i).findViewById(R.id.NodeNameOutline);
            if (text != null && name.contentEquals(text.getText())) {
                return group.getChildAt(i);
            }
        }
        throw new AssertionError("no entry for " + name);
    }
}
