/*
 * Checks that a plain start, with no saved data and no cloud setting, ends on the login fragment
 * once three seconds of main-looper time have let the intro run. The intro window must be GONE,
 * and the login, guest and language controls must be shown.
 */
package lordetro.rpbluetoothcontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void appStartsToTheLoginMenu() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);

        assertTrue(activity.getFragmentManager().findFragmentById(R.id.fragment_container) instanceof LoginFragment);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.LoginMain).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.introLogoWindow).getVisibility());
        assertTrue(activity.findViewById(R.id.LoginMenuLogin).isShown());
        assertTrue(activity.findViewById(R.id.LoginMenuGuest).isShown());
        assertTrue(activity.findViewById(R.id.LogoLanguageSettingSpinner).isShown());
    }
}
