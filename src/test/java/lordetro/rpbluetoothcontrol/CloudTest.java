/*
 * Robolectric tests that run the app's cloud work against a CloudStandIn server, whose base URL is
 * set in CLOUD_URL_SETTING before each test and cleared after it. Data the app should find is put
 * on the server over HTTP by call, which gets a bearer token for ACCOUNT and then sends the
 * request as another device of the user would; the app itself is driven through AppDriver. Checks
 * read the request lines the server logged (requests), the records it holds (stored and read), and
 * the activity's own state. stopCloud finishes any started app, clears the property and the bridge
 * nodes, and stops the server.
 */
package lordetro.rpbluetoothcontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.support.v4.content.FileProvider;
import android.view.View;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import standin.CloudStandIn;

/**
 * The cloud jobs from the app's start against the cloud stand-in: sign-in and download, the terms,
 * uploads, commands, the loading screen's retry, and the upload rules.
 */
@RunWith(RobolectricTestRunner.class)
public class CloudTest {

    /**
     * startCloud registers this account with role USER; two tests add it again with a permission
     * or the ADMIN role.
     */
    private static final String ACCOUNT = "ana@example.test";
    private CloudStandIn cloud;
    /**
     * JUnit makes a new instance per test, so this stays null until the test starts the app and
     * stopCloud then skips finish.
     */
    private AppDriver app;

    @Before
    public void startCloud() throws Exception {
        cloud = CloudStandIn.start();
        cloud.addUser(ACCOUNT, "Ana Example", "USER");
        System.setProperty(BackgroundDataHandler.CLOUD_URL_SETTING, cloud.baseUrl());
    }

    @After
    public void stopCloud() {
        if (app != null) {
            app.finish();
        }
        System.clearProperty(BackgroundDataHandler.CLOUD_URL_SETTING);
        AppDriver.clearBridgeNodes();
        cloud.stop();
    }

    /** Calls the stand-in as the account, the way another device of the user would. */
    private String call(String method, String path, String json) throws Exception {
        // Pinned to HTTP/1.1 rather than the client's default HTTP/2, which would send an upgrade
        // request on a plain http URL.
        HttpClient client = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build();
        // Each call gets a fresh token; the form body carries the account with the @ written as
        // %40.
        HttpResponse<String> token = client.send(HttpRequest.newBuilder(URI.create(cloud.baseUrl() + "/auth/token"))
                .header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString("account=" + ACCOUNT.replace("@", "%40"))).build(),
                HttpResponse.BodyHandlers.ofString());
        // Only access_token is read; a token answer without it makes this line throw before the
        // real request is sent.
        String bearer = JsonParser.parseString(token.body()).getAsJsonObject().get("access_token").getAsString();
        HttpResponse<String> r = client.send(HttpRequest.newBuilder(URI.create(cloud.baseUrl() + path))
                .header("Authorization", "Bearer " + bearer).header("Content-Type", "application/json")
                .method(method, json == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(json)).build(),
                HttpResponse.BodyHandlers.ofString());
        // Only the body comes back; the status code is not checked, so an error answer reaches the
        // caller as body text.
        return r.body();
    }

    /** Uploads a group "Ground floor" with one light "Exit 1" into the project, as another device does. */
    private JsonObject groupWithLight(String project, int address, String networkKey) throws Exception {
        // networkAddress and the NetworkKey field come from the arguments, so the logbook test can
        // match bridge light 1 and its key.
        String light = "{\"type\":\"WirelessBasicLuminaire\",\"name\":\"Exit 1\",\"isSwitchedOn\":false,\"isDimmed\":false,"
                + "\"dimmingLevel\":0,\"radioModuleSWVersion\":\"2.7\",\"radioModuleHWVersion\":\"1.3\",\"luminaireModuleSWVersion\":\"4\","
                + "\"luminaireModuleHWVersion\":\"1\",\"serialNumber\":\"S1\",\"networkAddress\":" + address + ",\"deviceAddress\":\"A1\","
                + "\"nodeUuidHash\":7,\"productTypeCode\":1,\"lastSeenUtc\":\"\",\"status\":\"Error\",\"projectId\":\"" + project + "\","
                + "\"customFields\":[{\"key\":\"NetworkKey\",\"value\":\"" + networkKey + "\"}]}";
        // The group is posted with the light as its only child; tests read the created ids from
        // the returned children array.
        return JsonParser.parseString(call("POST", "/api/node/", "{\"type\":\"Node\",\"name\":\"Ground floor\","
                + "\"projectId\":\"" + project + "\",\"parentId\":\"\",\"children\":[" + light + "]}")).getAsJsonObject();
    }

    /** The user accepted both agreements earlier, on another device. */
    private void termsAcceptedInTheCloud() throws Exception {
        // Version 1 approvals of Usage and Marketing, the same two request lines
        // acceptingTheAgreementsUploadsTheTerms expects from the app.
        call("PUT", "/api/user/terms?action=Approval&version=1&type=Usage", null);
        call("PUT", "/api/user/terms?action=Approval&version=1&type=Marketing", null);
    }

    private boolean requested(String request) {
        // Matches a whole logged line such as "PUT /api/command/<id>/lease", not a part of one.
        return cloud.requests().contains(request);
    }

    /**
     * First object whose project name equals the argument; null if there is none.
     */
    private RPObject objectNamed(String name) {
        for (RPObject object : app.activity.getAllObjects()) {
            if (object.ObjectProjectName.equals(name)) {
                return object;
            }
        }
        return null;
    }

    /**
     * First record in the collection whose field, read as a string, equals value; records without
     * the field are skipped, and the result is null until the upload is stored, which the waitFor
     * conditions rely on.
     */
    private JsonObject stored(String collection, String key, String value) {
        for (JsonObject o : cloud.stored(collection)) {
            if (o.has(key) && value.equals(o.get(key).getAsString())) {
                return o;
            }
        }
        return null;
    }

    /** Waits until the loading screen has gone and the objects list shows the name. */
    private void waitForList(String name) {
        String loading = app.activity.getString(R.string.cloud_display_load);
        // The list counts as ready only once the loading text is gone and the name is shown, for
        // up to 30 s.
        app.waitFor(name + " in the objects list", () -> !app.shows(loading) && app.shows(name), 30000);
    }

    private void waitForEmptyList() {
        String loading = app.activity.getString(R.string.cloud_display_load);
        // An empty list has no name to wait for, so the add symbol in the bottom bar marks the
        // list instead.
        app.waitFor("the objects list", () -> !app.shows(loading) && app.showsView(R.id.BottomAddSymbol), 30000);
    }

    @Test
    public void cloudLoginListsTheProjectsOfTheUser() throws Exception {
        // With the terms already accepted in the cloud, the test goes to the list with no
        // acceptAgreements step.
        termsAcceptedInTheCloud();
        String project = cloud.addProject(ACCOUNT, "Harbour Hall", "JANITOR");
        // A group with a light that has an active status flag, as another device uploaded them.
        JsonObject group = groupWithLight(project, 32801, "5f0c");
        String lightId = group.getAsJsonArray("children").get(0).getAsJsonObject().get("id").getAsString();
        // An active BatteryFailure flag on the light; the download should turn it into the node's
        // known battery error.
        call("POST", "/api/statusflag", "{\"nodeId\":\"" + lightId + "\",\"isActive\":true,\"flagTypeID\":\"BatteryFailure\","
                + "\"severity\":\"Error\",\"projectId\":\"" + project + "\"}");
        // A floor plan with the light at a quarter of its width and half its height.
        call("POST", "/api/FloorPlan", "{\"name\":\"Ground\",\"imageFileName\":\"\",\"projectId\":\"" + project
                + "\",\"deviceCoordinates\":[{\"x\":0.25,\"y\":0.5,\"deviceId\":\"" + lightId + "\"}]}");

        app = AppDriver.start();
        app.signIn(ACCOUNT);
        waitForList("Harbour Hall");

        assertTrue(app.screen() instanceof ObjectsFragment);
        RPObject object = objectNamed("Harbour Hall");
        assertEquals(project, object.ObjectProjectID);
        // The project role JANITOR becomes the user level for this object, while the account role
        // USER sets the login level.
        assertEquals(MainActivity.UserLevel.JANITOR, app.activity.getUserLevelByProject(object.ObjectID));
        assertEquals("Ana Example", app.activity.getUserName());
        assertEquals(MainActivity.LoginLevel.USER, app.activity.getLoginLevel());
        NodeGroup floor = app.activity.getGroups(object.ObjectGroups).get(0);
        assertEquals("Ground floor", floor.GroupName);
        // The group lists its light by network address, 32801, not by its cloud id.
        assertEquals(List.of(32801), floor.GroupNodes);
        Node exit = app.activity.getDevice(32801);
        assertEquals(lightId, exit.NodeDatabaseID);
        assertTrue(exit.NodeErrorsKnown.get(NodeError.ERROR_BATTERY));
        // The object's first plan keys locations by network address; the cloud coordinates 0.25
        // and 0.5 arrive exactly, with a zero delta.
        ObjectPlan.NodeCoordinates place = object.ObjectPlans.values().iterator().next().ObjectDeviceLocations.get(32801);
        assertEquals(0.25f, place.mCloudX, 0f);
        assertEquals(0.5f, place.mCloudY, 0f);
    }

    @Test
    public void acceptingTheAgreementsUploadsTheTerms() {
        app = AppDriver.start();
        app.signIn(ACCOUNT);
        app.acceptAgreements();

        app.waitFor("both terms in the cloud", () -> requested("PUT /api/user/terms?action=Approval&version=1&type=Usage")
                && requested("PUT /api/user/terms?action=Approval&version=1&type=Marketing"), 30000);
        for (String request : cloud.requests()) {
            // No request may revoke either agreement.
            assertFalse(request, request.contains("action=Revoke"));
        }
        assertTrue(app.activity.acknowledgedUserAgreement());
    }

    /** Creates an object in the editor and opens it. */
    private void createObject(String name) {
        // The click goes to the parent view of the add symbol.
        app.click((View) app.shownView(R.id.BottomAddSymbol).getParent());
        app.type(R.id.ObjectsEditorName, name);
        app.click(R.id.ObjectsEditorSave);
        // The object is only shown locally here, so five seconds suffice.
        app.waitFor(name + " in the list", () -> app.shows(name), 5000);
    }

    /** Adds a group to the object shown. */
    private void createGroup(String name) {
        app.click((View) app.shownView(R.id.BottomAddSymbol).getParent());
        app.typeIntoRow(name);
    }

    @Test
    public void objectCreatedAfterCloudLoginReachesTheCloud() throws Exception {
        termsAcceptedInTheCloud();
        app = AppDriver.start();
        app.signIn(ACCOUNT);
        waitForEmptyList();

        createObject("Depot North");
        app.clickText("Depot North");
        createGroup("Stairs");

        // The building and project are read only after the group is stored; null here would fail
        // on get.
        app.waitFor("the group in the cloud", () -> stored("node", "name", "Stairs") != null, 30000);
        JsonObject building = stored("building", "name", "Depot North");
        JsonObject project = stored("project", "name", "Depot North");
        JsonObject group = stored("node", "name", "Stairs");
        // Building, project and group are linked by ids: project.buildingId is the building's id
        // and the group's projectId is the project's.
        assertEquals(building.get("id").getAsString(), project.get("buildingId").getAsString());
        assertEquals(project.get("id").getAsString(), group.get("projectId").getAsString());
        assertEquals("Node", group.get("type").getAsString());
        // The app keeps the cloud project id on its own object.
        assertEquals(project.get("id").getAsString(), objectNamed("Depot North").ObjectProjectID);

        // A light: the bridge stand-in's new devices join the group.
        app.clickText("Stairs");
        app.click((View) app.shownView(R.id.BottomAddSymbol).getParent());
        app.click((View) app.shownView(R.id.BottomScanImage).getParent());
        // Devices count as found once a select row exists and NodesAddList has more than one
        // child.
        app.waitFor("devices found", () -> app.activity.findViewById(R.id.NodeRowSelect) != null
                && app.activity.findViewById(R.id.NodesAddList) instanceof android.view.ViewGroup
                && ((android.view.ViewGroup) app.activity.findViewById(R.id.NodesAddList)).getChildCount() > 1, 20000);
        app.click(app.shownView(R.id.NodeRowSelect));
        app.click((View) app.shownView(R.id.ButtonGraphic).getParent());
        app.click(R.id.AssociationWarningCommit);
        String groupId = group.get("id").getAsString();
        // The light is uploaded as a node whose parentId is the group's cloud id; up to 60 s are
        // allowed.
        app.waitFor("a light in the cloud", () -> stored("node", "parentId", groupId) != null, 60000);
        assertEquals("WirelessBasicLuminaire", stored("node", "parentId", groupId).get("type").getAsString());
    }

    @Test
    public void commandPushedByTheCloudIsLeasedExecutedAndFinished() throws Exception {
        termsAcceptedInTheCloud();
        String project = cloud.addProject(ACCOUNT, "Harbour Hall", "INSTALLER");
        app = AppDriver.start();
        app.signIn(ACCOUNT);
        waitForList("Harbour Hall");
        app.clickText("Harbour Hall");
        // The central screen carries commands out; it is stood in for by a listener that records.
        final List<String> carriedOut = new ArrayList<>();
        // With this listener set, the recorded names are the only trace of what a command
        // triggered.
        app.activity.setCentralListener(new CentralListener() {
            public void updateCentralGUI() { }
            public void startShortTests() { carriedOut.add("short tests"); }
            public void startLongTests() { carriedOut.add("long tests"); }
            public void startStatusRequests() { carriedOut.add("status requests"); }
            public void startBlocking(boolean b) { carriedOut.add("blocking " + b); }
        });

        String id = cloud.pushCommand(project, "{\"payload\":\"ShortTest\"}").get("id").getAsString();
        // The command counts as done when the server reports its state as Succeeded.
        app.waitFor("the command to finish", () -> "Succeeded".equals(cloud.read("command", id).get("commandState").getAsString()), 40000);

        // Exactly one entry: ShortTest triggers the short tests once and nothing else.
        assertEquals(List.of("short tests"), carriedOut);
        assertTrue(requested("PUT /api/command/" + id + "/lease"));
        assertTrue(requested("PUT /api/command/" + id + "/finish?success=true"));
        // The lease records the account as the command's user.
        assertEquals(ACCOUNT, cloud.read("command", id).get("user").getAsString());
    }

    @Test
    public void loadingScreenOffersRetryWhileTheCloudIsDown() throws Exception {
        termsAcceptedInTheCloud();
        cloud.addProject(ACCOUNT, "Harbour Hall", "INSTALLER");
        app = AppDriver.start();
        app.signIn(ACCOUNT);
        waitForList("Harbour Hall");

        // With the server unreachable, the scan button leads to the loading screen, which ends
        // with the error text and CloudLoadingRetry.
        cloud.setReachable(false);
        app.click((View) app.shownView(R.id.BottomScanImage).getParent());
        app.waitFor("the retry button", () -> app.showsView(R.id.CloudLoadingRetry), 30000);
        assertTrue(app.shows(app.activity.getString(R.string.cloud_loading_error)));

        // Reachable again before the click, so the one retry succeeds and returns to the list.
        cloud.setReachable(true);
        app.click(R.id.CloudLoadingRetry);
        waitForList("Harbour Hall");
        assertTrue(app.screen() instanceof ObjectsFragment);
    }

    @Test
    public void backOnTheLoadingScreenEndsAtTheLoginMenuWithoutSaving() throws Exception {
        termsAcceptedInTheCloud();
        // The user id is read first so the saved data can later be searched for it.
        String user = JsonParser.parseString(call("GET", "/api/user", null)).getAsJsonObject().get("id").getAsString();
        // The load's second request stays unanswered until Back has been pressed.
        cloud.hold("GET /api/user/terms");
        app = AppDriver.start();
        app.signIn(ACCOUNT);
        app.waitFor("the cloud load", () -> requested("GET /api/user/terms"), 20000);
        // The idle lets the loading text appear after the held request was sent.
        app.idle(500);
        assertTrue(app.shows(app.activity.getString(R.string.cloud_display_load)));

        app.activity.onBackPressed();
        app.idle(1000);
        // Released only after Back, so the answer comes late; the sleep lets the server send it
        // and the idle lets the app handle it.
        cloud.release();
        Thread.sleep(1000);
        app.idle(1000);
        assertTrue(app.screen() instanceof LoginFragment);
        assertTrue(app.showsView(R.id.LoginMenuLogin));
        assertEquals(MainActivity.LoginLevel.NONE, app.activity.getLoginLevel());
        // The user id is absent from the saved data, so the late answer was not saved.
        assertFalse(app.activity.getSavedData().contains(user));
    }

    @Test
    public void masterDeleteFromTheServiceWindowWithThePermissionOfTheUserRecord() throws Exception {
        // Both bridge nodes get the same authCode field.
        String auth = ", \"authCode\": \"0102030405060708\"";
        AppDriver.bridgeNodes(BridgeLightsTest.node(1, auth), BridgeLightsTest.node(2, auth));
        // The account is added again, now with UseMasterdeleteInWbapp.
        cloud.addUser(ACCOUNT, "Ana Example", "USER", "UseMasterdeleteInWbapp");
        termsAcceptedInTheCloud();
        String project = cloud.addProject(ACCOUNT, "Harbour Hall", "INSTALLER");
        // Sets the project's networkKey to the key of the bridge lights.
        call("PUT", "/api/Project/" + project, "{\"customFields\":[{\"key\":\"networkKey\",\"value\":\"" + BridgeLightsTest.KEY + "\"}]}");
        app = AppDriver.start();
        app.signIn(ACCOUNT);
        waitForList("Harbour Hall");
        app.until("the bridge", app.activity::isBridgeConnected, 5000);
        app.click(app.view(R.id.ObjectsTopBar).findViewById(R.id.LogoHelp));
        app.press(R.id.SettingsService);

        UUID second = UUID.fromString(BridgeLightsTest.uuid(2));
        // The first four characters of light 2's base32 address are typed into the service screen.
        app.type(R.id.SettingsServiceDisassociateAddress, app.activity.getBase32Address(second).substring(0, 4));
        app.click(R.id.SettingsServiceDisassociate);
        app.until("the reset", () -> !app.bridge().isAssociated(second), 5000);
        // Only light 2 is reset; light 1 stays associated.
        assertTrue(app.bridge().isAssociated(UUID.fromString(BridgeLightsTest.uuid(1))));
    }

    @Test
    @Config(shadows = PdfWriterShadow.class)
    public void logbookPdfIsBuiltUploadedWithItsStatusEntryBookAndOpened() throws Exception {
        // Light 1 of the bridge stand-in has a test log; the cloud project holds it in a group.
        AppDriver.bridgeNodes(BridgeLightsTest.node(1, BridgeNodesTest.testLog(2)));
        termsAcceptedInTheCloud();
        String project = cloud.addProject(ACCOUNT, "Harbour Hall", "INSTALLER");
        call("PUT", "/api/Project/" + project, "{\"customFields\":[{\"key\":\"networkKey\",\"value\":\"" + BridgeLightsTest.KEY + "\"}]}");
        // Network address 1 and the bridge key make the cloud light match bridge light 1.
        groupWithLight(project, 1, BridgeLightsTest.KEY);
        app = AppDriver.start();
        app.signIn(ACCOUNT);
        waitForList("Harbour Hall");
        app.until("the bridge", app.activity::isBridgeConnected, 5000);
        app.clickText("Harbour Hall");
        app.clickText("Menu");
        app.press(R.id.SettingsLogbook);
        app.click(R.id.LogbookMenuCommit);
        String downloaded = app.activity.getString(R.string.testlog_download_finished);
        app.until("the test log", () -> app.shows(downloaded), 20000);
        app.click(R.id.LogbookMenuShow);

        // The user grants the storage permission that the export asks for.
        shadowOf(app.activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        app.clickText(app.activity.getString(R.string.lay2_bottom_export));
        String uploaded = app.activity.getString(R.string.logbook_export_success);
        app.waitFor("the upload", () -> app.shows(uploaded), 30000);

        // Index 0: this is the first export, so the blob and the record are this export's.
        JsonObject blob = cloud.stored("blob").get(0);
        assertEquals("application/pdf", blob.get("contentType").getAsString());
        JsonObject record = cloud.stored("statusentrybook").get(0);
        // The record names the uploaded blob by its fileName.
        assertEquals(blob.get("fileName").getAsString(), record.get("fileName").getAsString());
        assertEquals(project, record.get("projectId").getAsString());
        assertTrue(record.get("description").getAsString().endsWith("Project Harbour Hall"));

        // Opening hands the written file to a PDF viewer through the app's FileProvider.
        IntentFilter pdfs = new IntentFilter(Intent.ACTION_VIEW);
        pdfs.addCategory(Intent.CATEGORY_DEFAULT);
        pdfs.addDataType("application/pdf");
        // Registers an activity with a view filter for application/pdf, so the open intent has a
        // handler.
        ComponentName viewer = new ComponentName("org.example.viewer", "org.example.viewer.PdfActivity");
        shadowOf(app.activity.getPackageManager()).addActivityIfNotPresent(viewer);
        shadowOf(app.activity.getPackageManager()).addIntentFilterForActivity(viewer, pdfs);
        // FileProvider keeps the folders it read first for the process; each test has its own.
        ((java.util.Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
        app.click(R.id.SettingsLogbookProgressOverlayOpen);
        Intent view = shadowOf(app.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("application/pdf", view.getType());
        // The viewer needs the read grant to open the content URI.
        assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertEquals("lordetro.rpbluetoothcontrol.fileprovider", view.getData().getAuthority());
        String name = view.getData().getLastPathSegment();
        // The URI's last segment names the file in the export folder of external storage.
        File pdf = new File(Environment.getExternalStorageDirectory(), app.activity.getString(R.string.export_folder) + "/" + name);
        assertTrue(name, name.endsWith("_Logbook.pdf"));
        // The file starts with the %PDF header.
        assertTrue(new String(Files.readAllBytes(pdf.toPath()), java.nio.charset.StandardCharsets.US_ASCII).startsWith("%PDF"));
        // The blob was uploaded under the same name as the opened file.
        assertEquals(name, blob.get("originalName").getAsString());

        // The group's logbook, then the whole object's again: that record names no group.
        app.activity.onBackPressed();
        app.activity.onBackPressed();
        app.click(R.id.GroupDown);
        // Second record, from the group's logbook, carries the group's nodeId.
        exportLogbook(2);
        assertTrue(cloud.stored("statusentrybook").get(1).has("nodeId"));
        app.click(R.id.GroupUp);
        exportLogbook(3);
        // Third record, the whole object's again, has no nodeId.
        assertFalse(cloud.stored("statusentrybook").get(2).has("nodeId"));
    }

    /** Exports the shown scope from the logbook menu and goes back to the menu. */
    private void exportLogbook(int records) {
        // Waits for exactly the given count of statusentrybook records, so callers pass the
        // running total: 2, then 3.
        app.click(R.id.LogbookMenuShow);
        app.clickText(app.activity.getString(R.string.lay2_bottom_export));
        app.waitFor("the upload", () -> cloud.stored("statusentrybook").size() == records, 30000);
        app.activity.onBackPressed();
        app.activity.onBackPressed();
    }

    @Test
    public void permissionsAndLoggingEntriesGoToTheCloud() throws Exception {
        // The service screen's master delete (its tutorial grants the permission, each use is
        // counted and logged) calls these; the screen itself is another job's.
        cloud.addUser(ACCOUNT, "Ana Example", "ADMIN", "UnlockTutorialForMasterdelete");
        termsAcceptedInTheCloud();
        app = AppDriver.start();
        app.signIn(ACCOUNT);
        waitForEmptyList();
        assertTrue(app.activity.checkForPermission("UnlockTutorialForMasterdelete"));
        assertFalse(app.activity.checkForPermission("UseMasterdeleteInWbapp"));
        assertEquals(MainActivity.LoginLevel.ADMIN, app.activity.getLoginLevel());

        // Adding and then updating the permission should put it in the user's permissions with a
        // usage count of 1.
        app.activity.addPermission("UseMasterdeleteInWbapp");
        app.activity.updatePermission("UseMasterdeleteInWbapp");
        // A logging entry with discriminator Masterdelete.
        app.activity.makeCLE("Masterdelete", "Luminaire 0A1B");
        app.waitFor("the logging entry", () -> !cloud.stored("loggingentry").isEmpty(), 20000);
        app.waitFor("the counted use", () -> {
            try {
                return JsonParser.parseString(call("GET", "/api/user", null)).getAsJsonObject().getAsJsonArray("permissionUsage").size() > 0;
            } catch (Exception e) {
                // call throws checked exceptions, so they are wrapped into AssertionError for the
                // lambda.
                throw new AssertionError(e);
            }
        }, 20000);

        JsonObject user = JsonParser.parseString(call("GET", "/api/user", null)).getAsJsonObject();
        assertTrue(user.getAsJsonArray("permissions").toString().contains("UseMasterdeleteInWbapp"));
        assertEquals(1, user.getAsJsonArray("permissionUsage").get(0).getAsJsonObject().get("usageCount").getAsInt());
        JsonObject entry = cloud.stored("loggingentry").get(0);
        assertEquals("Masterdelete", entry.get("discriminator").getAsString());
        // The logging entry belongs to the signed-in user.
        assertEquals(user.get("id").getAsString(), entry.get("userId").getAsString());
    }

    // The rules the cloud jobs rest on.

    @Test
    public void signInNeedsTheCloudAndAKnownAccount() {
        app = AppDriver.start();
        // Unreachable before the login is pressed, so LoginErrorCloud appears.
        cloud.setReachable(false);
        app.press(R.id.LoginMenuLogin);
        app.waitFor("the cloud error", () -> app.showsView(R.id.LoginErrorCloud), 20000);
        app.click(R.id.LoginErrorCloudCancel);

        cloud.setReachable(true);
        // Reachable again, but the server has no such account.
        app.signIn("nobody@example.test");
        app.waitFor("the refusal", () -> app.shows(app.activity.getString(R.string.login_failed)), 20000);
        assertTrue(app.screen() instanceof LoginFragment);
        assertEquals(MainActivity.LoginLevel.NONE, app.activity.getLoginLevel());
        // A refused sign-in leaves login level NONE and an empty token.
        assertEquals("", app.activity.getToken());
    }

    @Test
    public void failedUploadIsQueuedAgain() throws Exception {
        termsAcceptedInTheCloud();
        app = AppDriver.start();
        app.signIn(ACCOUNT);
        waitForEmptyList();

        cloud.setReachable(false);
        createObject("Depot South");
        // The server logs a refused request with "(unreachable)", proving the building upload was
        // tried and failed.
        app.waitFor("a failed upload", () -> requested("POST /api/Building (unreachable)"), 30000);
        cloud.setReachable(true);

        app.waitFor("the object in the cloud", () -> stored("project", "name", "Depot South") != null, 30000);
        // One building record: the queued upload is stored once after the server is back.
        assertEquals(1, cloud.stored("building").size());
    }

    @Test
    public void eventAnsweredWithAServerErrorIsSentAgain() throws Exception {
        termsAcceptedInTheCloud();
        app = AppDriver.start();
        app.signIn(ACCOUNT);
        waitForEmptyList();

        // The server answers the next POST /api/event with an error once.
        cloud.failOnce("POST /api/event");
        createObject("Depot East");
        String created = app.activity.getString(R.string.event_created_object, "Depot East");
        // The event's defaultMessage is the app's object-created text for "Depot East".
        app.waitFor("the object's event in the cloud", () -> stored("event", "defaultMessage", created) != null, 30000);
    }

    @Test
    public void deleteAnswered404CountsAsDone() throws Exception {
        termsAcceptedInTheCloud();
        String project = cloud.addProject(ACCOUNT, "Harbour Hall", "INSTALLER");
        String group = JsonParser.parseString(call("POST", "/api/node/", "{\"type\":\"Node\",\"name\":\"Old wing\","
                + "\"projectId\":\"" + project + "\",\"parentId\":\"\",\"children\":[]}")).getAsJsonObject().get("id").getAsString();
        app = AppDriver.start();
        app.signIn(ACCOUNT);
        waitForList("Harbour Hall");
        // Deleted by another device after the app loaded it, so the app's own delete gets 404.
        call("DELETE", "/api/Node/" + group, null);

        for (NodeGroup g : app.activity.getAllGroups(false)) {
            // The app's group is matched by its cloud id in GroupNodesID.
            if (g.GroupNodesID.equals(group)) {
                app.activity.deleteGroup(g.GroupID);
            }
        }
        // The project is put after its groups are done; an unfinished delete would come first again.
        app.waitFor("the project update", () -> requested("PUT /api/Project/" + project), 30000);
        // One delete by the other device, one by the app.
        long deletes = cloud.requests().stream().filter(r -> r.equals("DELETE /api/Node/" + group)).count();
        // Two DELETE lines: one from the other device and one from the app, so the app sent its
        // delete once and did not repeat it after the 404.
        assertEquals(2, deletes);
    }
}
