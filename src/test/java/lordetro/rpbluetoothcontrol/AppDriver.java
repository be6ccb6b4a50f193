package lordetro.rpbluetoothcontrol;

import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

/**
 * Drives the app in Robolectric the way a user does: starts MainActivity, lets time pass, clicks
 * and types on what the screen shows.
 */
public class AppDriver {

    public final ActivityController<MainActivity> controller;
    public final MainActivity activity;

    private AppDriver(ActivityController<MainActivity> controller) {
        this.controller = controller;
        this.activity = controller.get();
    }

    /** Starts the app and lets the intro run to the login menu. */
    public static AppDriver start() {
        AppDriver app = new AppDriver(Robolectric.buildActivity(MainActivity.class).setup());
        app.idle(3000);
        return app;
    }

    /** Runs the main looper for the given time of app clock. */
    public void idle(long millis) {
        ShadowLooper.idleMainLooper(millis, TimeUnit.MILLISECONDS);
    }

    public Fragment screen() {
        return activity.getFragmentManager().findFragmentById(R.id.fragment_container);
    }

    public <T extends View> T view(int id) {
        View v = activity.findViewById(id);
        if (v == null) {
            throw new AssertionError("no view " + activity.getResources().getResourceEntryName(id));
        }
        @SuppressWarnings("unchecked") T t = (T) v;
        return t;
    }

    /** Clicks a view and lets the app react. */
    public void click(int id) {
        click(view(id));
    }

    public void click(View v) {
        usable(v);
        if (!v.performClick()) {
            throw new AssertionError("view did not take the click: " + v);
        }
        idle(500);
    }

    /** Refuses a view that a user can't reach: one that is not shown or not enabled. */
    private static void usable(View v) {
        if (!v.isShown() || !v.isEnabled()) {
            throw new AssertionError("a user can't reach a view that is " + (v.isShown() ? "disabled" : "not shown") + ": " + v);
        }
    }

    /** Taps a switch or check box, which toggles also without a click listener of its own. */
    public void toggle(android.widget.CompoundButton v) {
        usable(v);
        v.performClick();
        idle(500);
    }

    /** Picks the entry of a shown, enabled spinner. */
    public void select(android.widget.Spinner spinner, int position) {
        usable(spinner);
        spinner.setSelection(position);
        idle(100);
    }

    /** Turns a shown, enabled number picker to the value. */
    public void pick(android.widget.NumberPicker picker, int value) {
        usable(picker);
        picker.setValue(value);
    }

    public void type(int id, String text) {
        TextView field = view(id);
        usable(field);
        field.setText(text);
        idle(100);
    }

    /** The first shown view that displays the text. */
    public View viewWithText(String text) {
        ArrayList<View> found = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        for (View v : found) {
            if (v.isShown()) {
                return v;
            }
        }
        throw new AssertionError("no shown view with text " + text);
    }

    /** Clicks the shown text, or the nearest view around it that takes clicks. */
    public void clickText(String text) {
        View v = viewWithText(text);
        while (!v.hasOnClickListeners() && v.getParent() instanceof View) {
            v = (View) v.getParent();
        }
        click(v);
    }

    public boolean shows(String text) {
        ArrayList<View> found = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        for (View v : found) {
            if (v.isShown()) {
                return true;
            }
        }
        return false;
    }

    /** Clicks the main part of one of the app's DynamicButtons. */
    public void press(int id) {
        click(((DynamicButton) view(id)).mMainButton);
    }

    /**
     * Robolectric has no browser engine: the shown WebViews are told that their page has
     * loaded, as a device's WebView does once it has drawn the text.
     */
    public void finishWebPages() {
        ArrayList<View> all = new ArrayList<>();
        collectAll(activity.getWindow().getDecorView(), all);
        for (View v : all) {
            if (v instanceof WebView && v.isShown()) {
                WebViewClient client = shadowOf((WebView) v).getWebViewClient();
                if (client != null) {
                    client.onPageFinished((WebView) v, null);
                }
            }
        }
        idle(500);
    }

    private static void collectAll(View view, ArrayList<View> out) {
        out.add(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectAll(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    /** Logs in as the permanent guest and waits for the objects screen. */
    public void loginGuest() {
        press(R.id.LoginMenuDeveloper);
        idle(1000);
    }

    /** Draws the window into a PNG, to look at a screen while writing a test. */
    public void draw(String file) {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(new File("target", file))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** Texts on screen, one per line. */
    public String texts() {
        StringBuilder b = new StringBuilder();
        collect(activity.getWindow().getDecorView(), b);
        return b.toString();
    }

    private static void collect(View view, StringBuilder b) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            b.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), b);
            }
        }
    }

    /**
     * Lets app time and real time pass (the cloud works on its own threads) until the condition
     * holds; fails after realMillis.
     */
    public void waitFor(String what, java.util.function.BooleanSupplier condition, long realMillis) {
        long end = System.currentTimeMillis() + realMillis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("waited in vain for " + what + "; screen:\n" + texts());
            }
            idle(100);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The first shown view with the id. */
    public <T extends View> T shownView(int id) {
        ArrayList<View> all = new ArrayList<>();
        collectAll(activity.getWindow().getDecorView(), all);
        for (View v : all) {
            if (v.getId() == id && v.isShown()) {
                @SuppressWarnings("unchecked") T t = (T) v;
                return t;
            }
        }
        throw new AssertionError("no shown view " + activity.getResources().getResourceEntryName(id));
    }

    /** Whether a view with the id is shown. */
    public boolean showsView(int id) {
        ArrayList<View> all = new ArrayList<>();
        collectAll(activity.getWindow().getDecorView(), all);
        for (View v : all) {
            if (v.getId() == id && v.isShown()) {
                return true;
            }
        }
        return false;
    }

    /** Cloud login: taps Log in, types the account into the sign-in dialog and confirms it. */
    public void signIn(String account) {
        press(R.id.LoginMenuLogin);
        answerSignIn(account);
    }

    /** Types the account into the sign-in dialog and confirms it. */
    public void answerSignIn(String account) {
        waitFor("the sign-in dialog", () -> org.robolectric.shadows.ShadowDialog.getLatestDialog() instanceof android.app.AlertDialog
                && org.robolectric.shadows.ShadowDialog.getLatestDialog().isShowing(), 10000);
        android.app.AlertDialog dialog = (android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        ArrayList<View> all = new ArrayList<>();
        collectAll(dialog.getWindow().getDecorView(), all);
        for (View v : all) {
            if (v instanceof android.widget.EditText) {
                ((android.widget.EditText) v).setText(account);
            }
        }
        click(dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE));
    }

    /** Accepts the user agreement, then the data agreement, as shown after a first login. */
    public void acceptAgreements() {
        for (int page = 0; page < 2; page++) {
            waitFor("an agreement page", () -> {
                finishWebPages();
                return activity.findViewById(R.id.ObjectsUserAgreementCheck) != null
                        && activity.findViewById(R.id.ObjectsUserAgreementCheck).isShown();
            }, 20000);
            click(R.id.ObjectsUserAgreementCheck);
            idle(1500);
        }
    }

    /** Ends the app as the system does; its threads stop. */
    public void finish() {
        controller.pause().stop().destroy();
    }

    /** Clicks a button (DialogInterface.BUTTON_POSITIVE or _NEGATIVE) of the dialog shown last. */
    public void answerDialog(int which) {
        android.app.AlertDialog dialog = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
        if (dialog == null || !dialog.isShowing()) {
            throw new AssertionError("no dialog shown");
        }
        click(dialog.getButton(which));
    }

    /** The message of the dialog shown last, or null when none is showing. */
    public String dialogMessage() {
        android.app.AlertDialog dialog = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
        if (dialog == null || !dialog.isShowing()) {
            return null;
        }
        return String.valueOf(shadowOf(dialog).getMessage());
    }

    /** The list row (a DynamicButton) that shows the text. */
    public DynamicButton row(String text) {
        View v = viewWithText(text);
        while (!(v instanceof DynamicButton)) {
            if (!(v.getParent() instanceof View)) {
                throw new AssertionError("no row shows " + text);
            }
            v = (View) v.getParent();
        }
        return (DynamicButton) v;
    }

    /** The shown list row whose name field is open for typing. */
    public DynamicButton editingRow() {
        ArrayList<View> all = new ArrayList<>();
        collectAll(activity.getWindow().getDecorView(), all);
        for (View v : all) {
            if (v instanceof DynamicButton && ((DynamicButton) v).getEditTextView() != null
                    && ((DynamicButton) v).getEditTextView().isShown()) {
                return (DynamicButton) v;
            }
        }
        throw new AssertionError("no row is being edited");
    }

    /** Types a name into the row being edited and confirms it with the row's OK. */
    public void typeIntoRow(String text) {
        DynamicButton row = editingRow();
        row.getEditTextView().setText(text);
        idle(100);
        click(row.mOkButton);
    }

    /** Slides a row open to its delete button and clicks that. */
    public void deleteRow(String text) {
        DynamicButton row = row(text);
        row.onDelete();
        click(row.mDeleteButton);
    }

    /** Ends this app (its saved files stay) and starts it anew to the login menu. */
    public AppDriver restart() {
        finish();
        idle(100);
        return start();
    }

    /** Long-clicks the shown text, or the nearest view around it that takes long clicks. */
    public void longClickText(String text) {
        View v = viewWithText(text);
        while (!v.isLongClickable() && v.getParent() instanceof View) {
            v = (View) v.getParent();
        }
        usable(v);
        v.performLongClick();
        idle(500);
    }

    /**
     * Answers the picture request that the app started last with a small PNG: a camera request
     * gets it written into the file it names (under the app's files), a gallery request gets it
     * as its pick. Returns the picture's file name.
     */
    public String deliverPicture(int width, int height) {
        org.robolectric.shadows.ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        if (request == null) {
            throw new AssertionError("the app asked for no picture");
        }
        android.net.Uri output = request.intent.getParcelableExtra(android.provider.MediaStore.EXTRA_OUTPUT);
        File file;
        try {
            if (output != null) {
                // The provider's path "files" is the app's files folder.
                file = new File(activity.getFilesDir(), output.getPath().substring("/files/".length()));
            } else {
                file = File.createTempFile("picture", ".png");
                file.deleteOnExit();
            }
            java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(width, height, java.awt.image.BufferedImage.TYPE_INT_RGB);
            javax.imageio.ImageIO.write(image, "png", file);
        } catch (java.io.IOException e) {
            throw new RuntimeException(e);
        }
        shadowOf(activity).receiveResult(request.intent, android.app.Activity.RESULT_OK,
                output != null ? null : new android.content.Intent().setData(android.net.Uri.fromFile(file)));
        idle(500);
        return file.getName();
    }

    /** Taps a view through its touch events (for views that react to touches, not clicks). */
    public void tap(View v) {
        usable(v);
        long t = android.os.SystemClock.uptimeMillis();
        android.view.MotionEvent down = android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, 1, 1, 0);
        android.view.MotionEvent up = android.view.MotionEvent.obtain(t, t + 50, android.view.MotionEvent.ACTION_UP, 1, 1, 0);
        v.dispatchTouchEvent(down);
        v.dispatchTouchEvent(up);
        down.recycle();
        up.recycle();
        idle(500);
    }

    /**
     * Ends a drag that the app started (a long click on the dragged view) with a drop at x, y on
     * the view: Robolectric has no drag session, so the view gets the drag's events as a device
     * sends them.
     */
    public void drop(View target, float x, float y) {
        android.content.ClipDescription text = new android.content.ClipDescription("", new String[]{android.content.ClipDescription.MIMETYPE_TEXT_PLAIN});
        target.dispatchDragEvent(org.robolectric.shadows.DragEventBuilder.newBuilder()
                .setAction(android.view.DragEvent.ACTION_DRAG_STARTED).setClipDescription(text).build());
        target.dispatchDragEvent(org.robolectric.shadows.DragEventBuilder.newBuilder()
                .setAction(android.view.DragEvent.ACTION_DROP).setX(x).setY(y).setClipDescription(text).build());
        target.dispatchDragEvent(org.robolectric.shadows.DragEventBuilder.newBuilder()
                .setAction(android.view.DragEvent.ACTION_DRAG_ENDED).setResult(true).build());
        idle(500);
    }

    /**
     * Lets app time pass in small steps until the condition holds or maxMillis of app time are
     * over, with a short real pause each step for the app's background threads and a drawn
     * frame (some views, such as the plan's picture, load what they show when drawn).
     */
    public boolean runUntil(java.util.function.BooleanSupplier done, long maxMillis) {
        View root = activity.getWindow().getDecorView();
        Bitmap frame = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        for (long t = 0; t <= maxMillis; t += 100) {
            if (done.getAsBoolean()) {
                return true;
            }
            idle(100);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            activity.getWindow().getDecorView().draw(new Canvas(frame));
        }
        return done.getAsBoolean();
    }

    /**
     * Writes a data file for the bridge stand-in into a temp dir and points the System property
     * rp.bridge.nodes at it; call before start() and clearBridgeNodes() after the test. The
     * nodes are given as the entries of its "nodes" array.
     */
    public static void bridgeNodes(String... nodes) {
        try {
            File file = File.createTempFile("nodes", ".json");
            file.deleteOnExit();
            String json = "{\"bridges\": [{\"name\": \"Test bridge\", \"address\": \"C0:FF:EE:00:00:01\"}], \"nodes\": ["
                    + String.join(",", nodes) + "]}";
            java.nio.file.Files.write(file.toPath(), json.getBytes(java.nio.charset.StandardCharsets.UTF_8));
            System.setProperty("rp.bridge.nodes", file.getAbsolutePath());
        } catch (java.io.IOException e) {
            throw new RuntimeException(e);
        }
    }

    public static void clearBridgeNodes() {
        System.clearProperty("rp.bridge.nodes");
    }

    /**
     * Seeds the permanent guest's saved data before start(): agreements accepted, one object
     * "Hall" on the network key (monthly function and yearly capacity tests) with one group
     * "Floor" that holds nodes of these addresses (named "Light " + address).
     */
    public static void seedGuest(String networkKey, int... addresses) {
        try {
            RPSettings settings = new RPSettings();
            settings.SettingsUserAgreement = true;
            settings.SettingsUserAgreementVersion = 1;
            settings.SettingsDataAgreement = true;
            settings.SettingsDataAgreementSeen = true;
            settings.SettingsLanguage = "en";
            RPObject object = new RPObject("Hall", 1);
            object.ObjectNetworkKey = networkKey;
            object.ObjectShortInterval = 3;
            object.ObjectLongInterval = 3;
            object.ObjectGroups.add(1);
            NodeGroup group = new NodeGroup("Floor", 1, false);
            org.json.JSONArray nodes = new org.json.JSONArray();
            for (int address : addresses) {
                Node node = new Node(address, address, "Light " + address);
                node.NodeNetworkKey = networkKey;
                node.NodeShortInterval = 3;
                node.NodeLongInterval = 3;
                node.NodeNew = false;
                node.makeBackup();
                group.GroupNodes.add(address);
                nodes.put(node.toJson());
            }
            group.makeBackup();
            object.makeBackup();
            org.json.JSONObject user = new org.json.JSONObject();
            user.put("dataStorage_Settings", settings.toJson());
            user.put("dataStorage_Nodes", nodes);
            user.put("dataStorage_Groups", new org.json.JSONArray().put(group.toJson()));
            user.put("dataStorage_Objects", new org.json.JSONArray().put(object.toJson()));
            user.put("dataStorage_Errors", new org.json.JSONArray());
            user.put("dataStorage_Events", new org.json.JSONArray());
            user.put("dataStorage_GroupID", 2);
            user.put("dataStorage_ObjectID", 2);
            org.json.JSONObject main = new org.json.JSONObject();
            main.put("guest", user);
            main.put("dataStorage_Last_Settings", settings.toJson());
            File dir = org.robolectric.RuntimeEnvironment.getApplication().getFilesDir();
            java.nio.file.Files.write(new File(dir, "rp_data.json").toPath(),
                    main.toString().getBytes(java.nio.charset.StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Runs the app until the condition holds, at most for appMillis of app time: the clock moves
     * in steps of 100 ms, and every 500 ms the queue's thread is given the real time to send what
     * it holds (well within the 1.5 s that a request waits before it is sent again).
     */
    public void until(String what, java.util.function.BooleanSupplier condition, long appMillis) {
        for (long t = 0; t <= appMillis; t += 100) {
            if (condition.getAsBoolean()) {
                return;
            }
            if (t % 500 == 0) {
                drainQueue();
            }
            idle(100);
        }
        if (!condition.getAsBoolean()) {
            throw new AssertionError("timed out waiting for " + what + "; screen:\n" + texts());
        }
    }

    /** Runs the app for this much app time, letting the queue send as in until(). */
    public void runFor(long appMillis) {
        for (long t = 0; t < appMillis; t += 100) {
            if (t % 500 == 0) {
                drainQueue();
            }
            idle(100);
        }
    }

    /** Waits (real time, up to 5 s) while the connected bridge's queue still holds commands. */
    public void drainQueue() {
        try {
            java.lang.reflect.Field f = MainActivity.class.getDeclaredField("mCommunicationQueue");
            f.setAccessible(true);
            long end = System.currentTimeMillis() + 5000;
            while (System.currentTimeMillis() < end && activity.isBridgeConnected()) {
                CommunicationQueue q = (CommunicationQueue) f.get(activity);
                if (!q.messageSending && q.priorityCommands.isEmpty() && q.commands.isEmpty()
                        && q.opportuneCommands.isEmpty()) {
                    break;
                }
                Thread.sleep(5);
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** The node of this address in the app's data. */
    public Node node(int address) {
        try {
            return activity.getDevice(address);
        } catch (NodeNotFoundError e) {
            throw new AssertionError("no node " + address);
        }
    }

    /** The bridge stand-in the app talks to. */
    public standin.MeshBridgeStandIn bridge() {
        try {
            java.lang.reflect.Field f = MainActivity.class.getDeclaredField("mBridge");
            f.setAccessible(true);
            return (standin.MeshBridgeStandIn) f.get(activity);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
