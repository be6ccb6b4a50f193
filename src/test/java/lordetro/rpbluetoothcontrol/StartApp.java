/*
 * Runs the app once to look at its first screen, without assertions. It starts CloudStandIn,
 * points the app at it through a system property, sets up MainActivity, lets the main looper run
 * for three seconds, renders the decor view into target/screen.png and prints each visible text.
 * Native graphics mode lets the drawing produce real pixels. Afterwards it tears the activity
 * down, clears the property and stops the server.
 */
package lordetro.rpbluetoothcontrol;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import standin.CloudStandIn;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the app in Robolectric, as the README's start command does: the cloud stand-in starts,
 * MainActivity goes through its lifecycle, the intro runs, then the window is drawn to
 * target/screen.png and the texts on screen are printed.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        CloudStandIn cloud = CloudStandIn.start();
        System.setProperty(BackgroundDataHandler.CLOUD_URL_SETTING, cloud.baseUrl());
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // Three seconds of looper time let the intro finish before the window is measured and
        // drawn.
        ShadowLooper.idleMainLooper(3, java.util.concurrent.TimeUnit.SECONDS);
        View root = controller.get().getWindow().getDecorView();
        // createBitmap throws on a zero width or height, so this relies on setup having laid out
        // the decor view.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target/screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen drawn to " + png.getAbsolutePath());
        printTexts(root);
        controller.pause().stop().destroy();
        System.clearProperty(BackgroundDataHandler.CLOUD_URL_SETTING);
        cloud.stop();
    }

    /**
     * Walks the view tree depth first; a view that is not VISIBLE is skipped together with all its
     * children, so hidden screens print nothing.
     */
    static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i));
            }
        }
    }
}
