/*
 * Drives the settings screens end to end under Robolectric, each test starting the app through
 * AppDriver and checking both what the screen shows and the JSON that the activity returns from
 * getSavedData. guestWithObject builds stored data with BackgroundDataHandler, and
 * settingsOfGuestWithObject hands it to a fresh activity before the guest login, so the seed must
 * be in place before loginGuest. A restart is checked by destroying the controller and starting a
 * new AppDriver, then asserting on what the new one shows. The environment test runs against
 * CloudStandIn, whose address reaches the app through a system property that is cleared
 * afterwards.
 */
package lordetro.rpbluetoothcontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Environment;
import android.widget.Spinner;
import android.widget.Switch;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.ArrayList;

import standin.CloudStandIn;

/**
 * The settings jobs (agreements, info, options, export and import, manual entries, service)
 * through the screens, from the app's start.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsJobsTest {

    /**
     * Network key given to both the seeded object and its node; the import test checks that the
     * imported object carries this same value.
     */
    static final String KEY = "5f0c2a9e7d3b4c1e8a6f9b2d0e4c7a13";

    /**
     * Data of a permanent guest who has agreed to both agreements and has the object "Depot" with
     * the group "Hall" holding node 32769, as the app stores it.
     */
    static String guestWithObject() {
        // Everything below is created through this one handler so that saveEverything writes it
        // out together; newObject and newGroup take fresh instances, and the instances they return
        // are the ones changed afterwards.
        BackgroundDataHandler data = new BackgroundDataHandler(RuntimeEnvironment.getApplication());
        RPSettings settings = data.getSettings();
        settings.SettingsUserAgreement = true;
        settings.SettingsUserAgreementVersion = 1;
        settings.SettingsDataAgreement = true;
        settings.SettingsDataAgreementSeen = true;
        settings.SettingsLanguage = "en";
        // The object refers to the group only through GroupID, and the group to the node only
        // through the address 32769, which is the same number passed to the Node constructor;
        // changing one of these without the others breaks the chain.
        RPObject object = data.newObject(new RPObject("Depot", 0));
        object.ObjectName = "Depot";
        object.ObjectNetworkKey = KEY;
        NodeGroup group = data.newGroup(new NodeGroup("Hall", 0, false));
        group.GroupNodes.add(32769);
        object.ObjectGroups.add(group.GroupID);
        // makeBackup is called on the object, the group and the node only after their fields are
        // set, and before the data is saved.
        object.makeBackup();
        group.makeBackup();
        Node node = new Node(32769, 1, "ACDE");
        node.NodeNetworkKey = KEY;
        node.makeBackup();
        data.addNode(node);
        // The string returned here is what settingsOfGuestWithObject, tutorialOpens and
        // SettingsRulesTest pass to setSavedData.
        return data.saveEverything("{\"guest\":{}}", "guest");
    }

    /** Starts the app on the seeded data, logs in as the permanent guest and opens the settings. */
    static AppDriver settingsOfGuestWithObject() {
        AppDriver app = AppDriver.start();
        // The seed is set before loginGuest, so the guest logs in with the object "Depot" already
        // present.
        app.activity.setSavedData(guestWithObject());
        app.loginGuest();
        // LogoHelp opens the settings menu, and each caller then presses one of its entries.
        app.click(R.id.LogoHelp);
        return app;
    }

    /**
     * The same check box is clicked twice, each time after finishWebPages and followed by a
     * one-second idle; the first test needs both rounds before the main menu appears.
     */
    static void acceptAgreementsAfterLogin(AppDriver app) {
        app.finishWebPages();
        app.click(R.id.ObjectsUserAgreementCheck);
        app.idle(1000);
        app.finishWebPages();
        app.click(R.id.ObjectsUserAgreementCheck);
        app.idle(1000);
    }

    /** The dialog on screen. */
    static AlertDialog dialog() {
        // Robolectric keeps the latest dialog it created even after that dialog is dismissed, so
        // the assertion makes a closed or missing dialog fail here instead of at a later click.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog != null && dialog.isShowing());
        return dialog;
    }

    /**
     * Looks the id up inside the dialog on screen and clicks that view, for views such as
     * ExportCommit that belong to the dialog.
     */
    static void clickInDialog(AppDriver app, int id) {
        app.click(dialog().findViewById(id));
    }

    /**
     * Starts with no seed, so the agreement text shows right after the guest login.
     */
    @Test
    public void acceptedDataAgreementIsSavedAndSurvivesARestart() throws Exception {
        AppDriver app = AppDriver.start();
        app.loginGuest();
        assertTrue(app.view(R.id.ObjectsUserAgreementText).isShown());
        acceptAgreementsAfterLogin(app);
        assertTrue(app.view(R.id.ObjectsMainMenu).isShown());
        // dataStorage_Settings is itself a JSON string inside the "guest" object, which is why it
        // is parsed a second time.
        JSONObject saved = new JSONObject(new JSONObject(app.activity.getSavedData()).getJSONObject("guest").getString("dataStorage_Settings"));
        assertTrue(saved.getBoolean("settings_SettingsDataAgreement"));

        // The activity goes through pause, stop and destroy before the new start, and the second
        // login then reaches the main menu with no agreement screens.
        app.controller.pause().stop().destroy();
        AppDriver again = AppDriver.start();
        again.loginGuest();
        assertTrue(again.view(R.id.ObjectsMainMenu).isShown());
        assertTrue(again.activity.acknowledgedDataAgreement());
    }

    @Test
    public void infoShowsAppAndUserAndTheDataAgreementCanBeRevoked() throws Exception {
        AppDriver app = settingsOfGuestWithObject();
        app.press(R.id.SettingsInfo);
        assertTrue(app.shows("RP Bluetooth Control"));
        assertTrue(app.shows("Version 1.01g"));
        assertTrue(app.shows("User: Guest"));
        assertTrue(app.shows("User level: Installer"));

        app.click(R.id.InfoDataProtection);
        app.finishWebPages();
        assertTrue(app.view(R.id.SettingsDataAgreementText).isShown());
        // Revoking sets SettingsDataAgreement to false while SettingsDataAgreementSeen stays true,
        // and after a 1.5 s idle the screen is back on the info text.
        app.click(R.id.SettingsUserDisagreementCheck);
        app.idle(1500);
        assertTrue(app.view(R.id.SettingsInfoUserText1).isShown());
        assertFalse(app.activity.acknowledgedDataAgreement());
        JSONObject saved = new JSONObject(new JSONObject(app.activity.getSavedData()).getJSONObject("guest").getString("dataStorage_Settings"));
        assertFalse(saved.getBoolean("settings_SettingsDataAgreement"));
        assertTrue(saved.getBoolean("settings_SettingsDataAgreementSeen"));
    }

    @Test
    public void optionsLanguageAutoconnectAndGpsStick() {
        // For the seeded guest, autoconnect starts on and GPS starts off; both are flipped, and
        // language position 1 is chosen.
        AppDriver app = settingsOfGuestWithObject();
        app.press(R.id.SettingsOptions);
        Switch autoconnect = app.view(R.id.SettingsAutoConnect);
        Switch gps = app.view(R.id.SettingsGPSEnable);
        assertTrue(autoconnect.isChecked());
        assertFalse(gps.isChecked());
        app.toggle(autoconnect);
        app.toggle(gps);
        app.select(app.view(R.id.SettingsLanguageSpinner), 1);
        app.idle(500);
        // The texts switch to "Optionen" even though the language dialog is answered with its
        // negative button.
        app.click(dialog().getButton(DialogInterface.BUTTON_NEGATIVE));
        assertTrue(app.shows("Optionen"));

        app.controller.pause().stop().destroy();
        AppDriver again = AppDriver.start();
        // After the restart the login screen already uses the saved language, before any login.
        assertTrue(again.shows("Gast"));
        again.loginGuest();
        again.click(R.id.LogoHelp);
        again.press(R.id.SettingsOptions);
        assertFalse(((Switch) again.view(R.id.SettingsAutoConnect)).isChecked());
        assertTrue(((Switch) again.view(R.id.SettingsGPSEnable)).isChecked());
        assertTrue(again.shows("Optionen"));
    }

    /**
     * The finally block clears the property and stops the server even when an assertion fails, so
     * later tests in the same JVM do not reach this server.
     */
    @Test
    public void serverEnvironmentIsAppliedOnlyOnConfirmation() throws Exception {
        // A user who is manufacturer in a project of the cloud is offered the environments.
        CloudStandIn cloud = CloudStandIn.start();
        cloud.addUser("mia@example.test", "Mia Example", "USER");
        // The seeded account holds one project at level MANUFACTURER, which the method's first
        // comment ties to being offered the environments.
        cloud.addProject("mia@example.test", "Plant", "MANUFACTURER");
        System.setProperty(BackgroundDataHandler.CLOUD_URL_SETTING, cloud.baseUrl());
        try {
            environmentChoice();
        } finally {
            System.clearProperty(BackgroundDataHandler.CLOUD_URL_SETTING);
            cloud.stop();
        }
    }

    private void environmentChoice() throws Exception {
        AppDriver app = AppDriver.start();
        app.signIn("mia@example.test");
        app.acceptAgreements();
        app.waitFor("the project", () -> app.shows("Plant"), 30000);
        app.click(app.view(R.id.ObjectsTopBar).findViewById(R.id.LogoHelp));
        app.press(R.id.SettingsOptions);
        Spinner environments = app.view(R.id.SettingsEnvironmentSpinner);
        // The spinner starts at position 2, which matches the getEnvironment() value of 2 asserted
        // below; selecting 1 only records a choice.
        assertEquals(2, environments.getSelectedItemPosition());
        app.select(environments, 1);
        app.idle(500);

        app.click(R.id.LogoBack);
        // Leaving with the negative answer keeps environment 2, both in the activity and under
        // dataStorage_Environment in the saved data, and stays in the settings menu.
        app.click(dialog().getButton(DialogInterface.BUTTON_NEGATIVE));
        assertEquals(2, app.activity.getEnvironment());
        assertEquals(2, new JSONObject(app.activity.getSavedData()).getInt("dataStorage_Environment"));
        assertTrue(app.view(R.id.SettingsMenu).isShown());

        // No new selection is made here, yet the back dialog still appears and its positive answer
        // applies 1, so the earlier choice stayed pending; applying it ends on the login menu.
        app.press(R.id.SettingsOptions);
        app.click(R.id.LogoBack);
        app.click(dialog().getButton(DialogInterface.BUTTON_POSITIVE));
        app.idle(500);
        assertEquals(1, app.activity.getEnvironment());
        assertEquals(1, new JSONObject(app.activity.getSavedData()).getInt("dataStorage_Environment"));
        assertTrue(app.view(R.id.LoginMenuLogin).isShown());
    }

    @Test
    public void exportedObjectIsImportedBackAsANewObject() {
        AppDriver app = settingsOfGuestWithObject();
        // Both storage permissions are granted before the export and import buttons are used.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        app.press(R.id.SettingsOptions);
        app.click(R.id.settingsExportButton);
        clickInDialog(app, R.id.ExportCommit);
        app.idle(500);
        // The export goes to the RPBluetoothControl folder on external storage, as one file whose
        // name starts with the object name and "_".
        File[] files = new File(Environment.getExternalStorageDirectory(), "RPBluetoothControl").listFiles();
        assertEquals(1, files.length);
        assertTrue(files[0].getName().startsWith("Depot_"));

        app.click(R.id.settingsImportButton);
        clickInDialog(app, R.id.ExportCommit);
        app.idle(500);
        ArrayList<RPObject> objects = app.activity.getAllObjects();
        assertEquals(2, objects.size());
        // This relies on getAllObjects keeping its order, with the original first and the import
        // second.
        RPObject original = objects.get(0);
        RPObject imported = objects.get(1);
        assertEquals("Depot", imported.ObjectProjectName);
        // The import gets a new object id and a new group id, but keeps the name, the network key,
        // the group name and the node address.
        assertNotEquals(original.ObjectID, imported.ObjectID);
        assertEquals(KEY, imported.ObjectNetworkKey);
        assertEquals(1, imported.ObjectGroups.size());
        NodeGroup group = app.activity.getGroup(imported.ObjectGroups.get(0));
        assertNotEquals(original.ObjectGroups.get(0), group.GroupID);
        assertEquals("Hall", group.GroupName);
        assertEquals(1, app.activity.getObjectDevices(imported.ObjectID).size());
        assertEquals(32769, app.activity.getObjectDevices(imported.ObjectID).get(0).NodeNetworkAddress);

        // Two back presses leave the settings; the import must still be in the list and in the
        // saved data afterwards.
        app.click(R.id.LogoBack);
        app.click(R.id.LogoBack);
        assertEquals(2, app.activity.getAllObjects().size());
        assertTrue(app.activity.getSavedData().contains("Hall"));
    }

    @Test
    public void manualEntryWithTextIsListedInTheLogbook() throws Exception {
        AppDriver app = settingsOfGuestWithObject();
        app.press(R.id.SettingsLogbook);
        assertTrue(app.shows("Depot"));
        app.click(R.id.LogbookMenuShow);
        app.clickText("Manual");
        app.type(R.id.ManualEditorEntryTitle, "Battery replaced");
        app.type(R.id.ManualEditorEntryText, "New pack fitted by the janitor");
        app.click(R.id.ManualEditorSave);
        app.idle(500);
        assertTrue(app.shows("Battery replaced"));
        app.clickText("Battery replaced");
        assertTrue(app.shows("New pack fitted by the janitor"));
        // The entry is stored as exactly one manual in the test log of node 32769, the only node
        // of the seeded object.
        assertEquals(1, app.activity.getDevice(32769).NodeTestLog.TestLogManuals.size());
        assertTrue(app.activity.getSavedData().contains("New pack fitted by the janitor"));
    }

    @Test
    public void tutorialOpens() {
        AppDriver app = AppDriver.start();
        app.activity.setSavedData(guestWithObject());
        app.loginGuest();
        // The cloud's user record grants the tutorial.
        app.activity.addPermission("UnlockTutorialForMasterdelete");
        app.click(R.id.LogoHelp);
        app.press(R.id.SettingsService);
        app.click(R.id.SettingsStartTutorial);
        assertEquals("Tutorial (1/6)", shadowOf(dialog()).getTitle().toString());
    }
}
