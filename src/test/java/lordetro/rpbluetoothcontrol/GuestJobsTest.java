/*
 * Drives the app through Robolectric the way a user would, via AppDriver, across login, the object
 * editor, groups, logout, language, search, settings and location, and checks the screens and
 * saved data each step leaves. Three static helpers build the common starting states, and
 * NavigationDataRulesTest reuses them: guest starts and logs in with the agreements accepted,
 * guestWithObject adds one object on top of that, and createObject is the editor steps alone.
 * Several tests call restart and log in again to prove what was written to rp_data.json, as
 * opposed to what was only held in memory.
 */
package lordetro.rpbluetoothcontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.location.Location;
import android.location.LocationManager;
import android.widget.NumberPicker;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * The guest's jobs through the screens: login with the agreements, objects, groups, logout,
 * language, search and help.
 */
@RunWith(RobolectricTestRunner.class)
public class GuestJobsTest {

    /** Starts the app, logs in as the permanent guest and accepts the agreements. */
    static AppDriver guest() {
        AppDriver app = AppDriver.start();
        app.loginGuest();
        app.acceptAgreements();
        return app;
    }

    /** A logged-in permanent guest who created an object in the editor. */
    static AppDriver guestWithObject(String name) {
        AppDriver app = guest();
        createObject(app, name);
        return app;
    }

    /**
     * Expects the objects list on screen, since it clicks the text Add there; an empty or taken
     * name leaves the editor open with a dialog instead of returning to the list, as
     * NavigationDataRulesTest shows.
     */
    static void createObject(AppDriver app, String name) {
        app.clickText("Add");
        app.type(R.id.ObjectsEditorName, name);
        app.click(R.id.ObjectsEditorSave);
    }

    @Test
    public void permanentGuestAcceptsAgreementsAndReachesObjects() {
        AppDriver app = AppDriver.start();
        app.loginGuest();
        assertTrue(app.screen() instanceof ObjectsFragment);
        assertTrue(app.shows("User agreement"));
        // Until the agreements are accepted the list stays hidden behind them, though the objects
        // screen is already current.
        assertFalse(app.view(R.id.ObjectsList).isShown());

        app.acceptAgreements();
        assertTrue(app.view(R.id.ObjectsList).isShown());
        assertEquals("Objects", app.<TextView>view(R.id.ObjectsFragmentTitle).getText().toString());

        // The accepted agreements were saved for the guest: the next login goes straight on.
        app = app.restart();
        app.loginGuest();
        assertTrue(app.view(R.id.ObjectsList).isShown());
        assertFalse(app.shows("User agreement"));
    }

    @Test
    public void objectIsCreatedListedKeptOverRestartAndDeleted() throws Exception {
        AppDriver app = guest();
        app.clickText("Add");
        app.type(R.id.ObjectsEditorName, "Town hall");
        // Weekly function test on day 3 at 06:05.
        app.select(app.view(R.id.ObjectsEditorShortInterval), 2);
        app.pick(app.view(R.id.ObjectsEditorShortDateDay), 3);
        app.pick(app.view(R.id.ObjectsEditorShortDateHour), 6);
        app.pick(app.view(R.id.ObjectsEditorShortDateMinute), 5);
        app.click(R.id.ObjectsEditorSymbol);
        app.click(R.id.SymbolMenuCamera);
        // The returned string must turn up in rp_data.json after the save, checked below, so the
        // camera picture is stored with the object and not only shown.
        String symbol = app.deliverPicture(64, 64);
        app.click(R.id.ObjectsEditorSave);
        assertTrue(app.view(R.id.ObjectsList).isShown());
        assertTrue(app.shows("Town hall"));
        // The permanent guest's data goes to this file in the app's files directory, the same file
        // the later restart reads.
        File saved = new File(app.activity.getFilesDir(), "rp_data.json");
        assertTrue(new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8).contains(symbol));

        app = app.restart();
        app.loginGuest();
        assertTrue(app.shows("Town hall"));
        // The row's menu button reopens the editor on the saved object, so the spinner position
        // and picker value read back prove that the schedule survived the restart.
        app.click(app.row("Town hall").mMenuButton);
        assertEquals(2, app.<Spinner>view(R.id.ObjectsEditorShortInterval).getSelectedItemPosition());
        assertEquals(3, app.<NumberPicker>view(R.id.ObjectsEditorShortDateDay).getValue());
        // Saving returns to the list, where deleteRow can find the row.
        app.click(R.id.ObjectsEditorSave);

        app.deleteRow("Town hall");
        app.answerDialog(DialogInterface.BUTTON_POSITIVE);
        assertFalse(app.shows("Town hall"));
        app = app.restart();
        app.loginGuest();
        assertFalse(app.shows("Town hall"));
    }

    @Test
    public void groupIsCreatedRenamedAndDeleted() {
        AppDriver app = guestWithObject("School");
        app.clickText("School");
        assertTrue(app.screen() instanceof GroupsFragment);

        app.clickText("Add");
        // Entering a name into the open row creates the group; a long click below reopens that row
        // for renaming.
        app.typeIntoRow("Floor 1");
        assertTrue(app.shows("Floor 1"));

        app.longClickText("Floor 1");
        app.typeIntoRow("Ground floor");
        assertTrue(app.shows("Ground floor"));
        assertFalse(app.shows("Floor 1"));

        app.deleteRow("Ground floor");
        assertFalse(app.shows("Ground floor"));
    }

    @Test
    public void logoutAsksThenShowsTheLoginMenuWithTheDataSaved() {
        AppDriver app = guestWithObject("Library");
        app.clickText("Library");
        app.clickText("Add");
        app.typeIntoRow("Stacks");
        // A rename is kept in memory only, until the next save.
        app.longClickText("Stacks");
        app.typeIntoRow("Reading room");
        // The first back leaves the groups for the objects, and back there asks for the logout.
        app.click(R.id.LogoBack);
        app.click(R.id.LogoBack);
        assertEquals("Do you really want to log out?", app.dialogMessage());
        app.answerDialog(DialogInterface.BUTTON_POSITIVE);
        assertTrue(app.screen() instanceof LoginFragment);
        assertTrue(app.view(R.id.LoginMenuGuest).isShown());

        // The rename shows again after logging back in, so the logout saved what was held only in
        // memory.
        app.loginGuest();
        app.clickText("Library");
        assertTrue(app.shows("Reading room"));
    }

    @Test
    public void decliningTheUserAgreementInTheSettingsLogsOutAndAsksAgainAtLogin() {
        AppDriver app = guestWithObject("Depot");
        // LogoHelp in the top bar opens the settings, from which the information screen is
        // reached.
        app.click(app.view(R.id.ObjectsTopBar).findViewById(R.id.LogoHelp));
        app.press(R.id.SettingsInfo);
        app.click(R.id.InfoUserAgreement);
        // The agreement's pages are let finish and app time advanced before the disagreement check
        // is clicked.
        app.finishWebPages();
        app.idle(500);
        app.click(R.id.SettingsUserDisagreementCheck);
        assertEquals("Without accepting the user agreement you cannot use the app and will be logged out. Continue?", app.dialogMessage());
        app.answerDialog(DialogInterface.BUTTON_POSITIVE);
        assertTrue(app.screen() instanceof LoginFragment);

        app.loginGuest();
        // Declining was stored for the guest, so login asks again; the object Depot is kept and
        // shows once the agreements are accepted.
        assertTrue(app.shows("User agreement"));
        assertFalse(app.view(R.id.ObjectsList).isShown());
        app.acceptAgreements();
        assertTrue(app.shows("Depot"));
    }

    @Test
    public void languageSpinnerSwitchesTheLoginTextsToGermanAndBack() {
        AppDriver app = AppDriver.start();
        assertTrue(app.shows("Continue as guest"));
        Spinner spinner = app.view(R.id.LogoLanguageSettingSpinner);
        // Index 1 of the language spinner is German and index 0 English, as the texts asserted
        // after each choice show; the idle gives the switch time to take effect.
        app.select(spinner, 1);
        app.idle(1000);
        assertTrue(app.shows("Als Gast fortfahren"));
        assertFalse(app.shows("Continue as guest"));

        // The choice is kept for the next start.
        app = app.restart();
        assertTrue(app.shows("Als Gast fortfahren"));

        app.select(app.view(R.id.LogoLanguageSettingSpinner), 0);
        app.idle(1000);
        assertTrue(app.shows("Continue as guest"));
    }

    @Test
    public void objectSearchNarrowsTheListAndHelpOpensAndCloses() {
        AppDriver app = guestWithObject("North depot");
        // A second object gives the search something to hide; the lowercase query still matches
        // North depot.
        createObject(app, "South depot");
        assertTrue(app.shows("North depot"));
        assertTrue(app.shows("South depot"));

        app.clickText("Search");
        app.type(R.id.ObjectsSearchBar, "north");
        assertTrue(app.shows("North depot"));
        assertFalse(app.shows("South depot"));

        // The help sits in the bottom bar that the search hides: the search is closed first.
        app.clickText("Close");
        assertTrue(app.shows("South depot"));
        // The bottom bar opens the help over the list, and a click on the overlay itself closes
        // it.
        app.click(R.id.BottomMenu);
        assertTrue(app.view(R.id.ObjectsHelpOverlay).isShown());
        app.click(R.id.ObjectsHelpOverlay);
        assertFalse(app.view(R.id.ObjectsHelpOverlay).isShown());
        assertTrue(app.shows("North depot"));
    }

    @Test
    public void settingsLanguageSwitchesTheSessionToGermanThenLogsOutInEnglish() {
        AppDriver app = guestWithObject("Mill");
        app.click(app.view(R.id.ObjectsTopBar).findViewById(R.id.LogoHelp));
        app.press(R.id.SettingsOptions);
        app.select(app.view(R.id.SettingsLanguageSpinner), 1);
        app.idle(500);
        assertEquals("Log out now to apply the new language everywhere? Choose No to keep working with the new language.", app.dialogMessage());
        app.answerDialog(DialogInterface.BUTTON_NEGATIVE);
        // Still logged in, the options shown again in German.
        assertTrue(app.screen() instanceof SettingsFragment);
        assertTrue(app.view(R.id.SettingsLanguageSpinner).isShown());
        assertTrue(app.shows("Optionen"));

        // Going back to English and answering Yes logs out; the login screen is in English and the
        // object Mill is kept for the next login.
        app.select(app.view(R.id.SettingsLanguageSpinner), 0);
        app.idle(500);
        app.answerDialog(DialogInterface.BUTTON_POSITIVE);
        assertTrue(app.screen() instanceof LoginFragment);
        assertTrue(app.shows("Continue as guest"));
        app.loginGuest();
        assertTrue(app.shows("Mill"));
    }

    @Test
    public void objectLocatedByGpsIsKeptByThePerimeterFilterAndAFarOneIsNot() {
        AppDriver app = guest();
        // With the permission granted, the location button can use GPS without a permission
        // request.
        shadowOf(app.activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        app.clickText("Add");
        app.type(R.id.ObjectsEditorName, "Near");
        app.click(R.id.ObjectsEditorLocation);
        assertEquals("Use the current location for this object?", app.dialogMessage());
        app.answerDialog(DialogInterface.BUTTON_POSITIVE);

        // GPS is on now: a fix comes in and the location button takes it.
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(48.137);
        fix.setLongitude(11.575);
        // The fix is fed to the location manager's shadow, and the idle lets the app receive it
        // before the button is clicked again.
        shadowOf((LocationManager) app.activity.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        app.idle(500);
        app.click(R.id.ObjectsEditorLocation);
        final TextView latitude = app.view(R.id.ObjectsEditorLatitude);
        // Polls for up to 3000 ms of app time until the latitude is both filled and enabled, the
        // state in which the editor has taken the fix.
        assertTrue(app.runUntil(() -> latitude.getText().length() > 0 && latitude.isEnabled(), 3000));
        assertEquals("48.137", latitude.getText().toString());
        app.click(R.id.ObjectsEditorSave);

        app.clickText("Add");
        app.type(R.id.ObjectsEditorName, "Far");
        // Typed by hand, about 500 km from the fix: roughly 4.38 degrees of latitude (about 487
        // km) and 1.83 degrees of longitude (about 130 km at this latitude).
        app.type(R.id.ObjectsEditorLatitude, "52.52");
        app.type(R.id.ObjectsEditorLongitude, "13.40");
        app.click(R.id.ObjectsEditorSave);
        assertTrue(app.shows("Far"));

        app.clickText("Filter");
        // Closing the filter with back applies it: Near, placed at the fix, stays and Far goes.
        app.click(R.id.ObjectsFilterPerimeterCheck);
        app.activity.onBackPressed();
        app.idle(500);
        assertTrue(app.shows("Near"));
        assertFalse(app.shows("Far"));
    }
}
