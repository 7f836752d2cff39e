/*
 * Tests HoloPortSplashScreen under Robolectric. Before or during the lifecycle, each test sets
 * permission grants or the rationale flag through shadows, then checks the droplet sound, the
 * labels, the permission request, the popup on denial, and whether HoloPort2 is started. Each test
 * calls Phone.registerDropletSound() before building the activity. The main screen starts after a
 * delay, so the tests wait up to 8000 ms for it.
 */
package at.evlavo.holoport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowLooper;

/** Job 1: the splash screen, started as the launcher starts it. */
@RunWith(RobolectricTestRunner.class)
public class SplashTest {

    @Test
    public void allGrantedShowsFreeVersionAndStartsTheMainScreen() throws Exception {
        Phone.registerDropletSound();
        List<ShadowMediaPlayer> players = new ArrayList<>();
        // Keeps the shadow of every MediaPlayer created, so the newest one can be checked as
        // STARTED.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        shadowOf(Phone.app()).grantPermissions(Phone.PERMISSIONS);
        HoloPortSplashScreen splash = Robolectric.buildActivity(HoloPortSplashScreen.class).setup().get();

        assertEquals(ShadowMediaPlayer.State.STARTED, players.get(players.size() - 1).getState());
        assertEquals("Free Version", text(splash, R.id.product_type_text));
        assertEquals("1.0", text(splash, R.id.version_text));
        // With every permission already granted, no request is made.
        assertEquals(null, shadowOf(splash).getLastRequestedPermission());

        Intent next = Phone.awaitStartedActivity(splash, 8000);
        assertEquals(HoloPort2.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void refusedPermissionsShowThePopupWhoseOkClosesTheApp() {
        Phone.registerDropletSound();
        shadowOf(Phone.app().getPackageManager())
                .setShouldShowRequestPermissionRationale(Phone.PERMISSIONS[0], true);
        HoloPortSplashScreen splash = Robolectric.buildActivity(HoloPortSplashScreen.class).setup().get();

        ShadowActivity.PermissionsRequest request = shadowOf(splash).getLastRequestedPermission();
        // One request asks for the whole PERMISSIONS list at once.
        assertEquals(Phone.PERMISSIONS.length, request.requestedPermissions.length);
        assertEquals("GRANT", Phone.snackbarAction(splash.getWindow().getDecorView()));

        Phone.answerPermissions(splash, PackageManager.PERMISSION_DENIED);
        // Lets the posted denial handling run so the popup is shown.
        ShadowLooper.idleMainLooper();

        PopupWindow popup = Phone.latestPopup();
        assertNotNull(popup);
        assertEquals(splash.getString(R.string.insufficient_permission_header),
                ((TextView) popup.getContentView().findViewById(R.id.result_title_label)).getText().toString());
        popup.getContentView().findViewById(R.id.result_ok_button).performClick();
        assertTrue(splash.isFinishing());
        // Drains every started intent; a null component on each one means HoloPort2 was never
        // started by class.
        for (Intent started; (started = shadowOf(splash).getNextStartedActivity()) != null; ) {
            assertEquals(null, started.getComponent());
        }
    }

    @Test
    public void comingBackAfterGrantingInTheSettingsStartsTheMainScreen() throws Exception {
        Phone.registerDropletSound();
        ActivityController<HoloPortSplashScreen> controller =
                Robolectric.buildActivity(HoloPortSplashScreen.class).setup();
        assertNotNull(shadowOf(controller.get()).getLastRequestedPermission());

        // Stops as when the user leaves for the settings; the grant happens while the screen is
        // stopped, and the restart path must check the grants again.
        controller.pause().stop();
        shadowOf(Phone.app()).grantPermissions(Phone.PERMISSIONS);
        controller.restart().start().resume();

        Intent next = Phone.awaitStartedActivity(controller.get(), 8000);
        assertEquals(HoloPort2.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void leavingAndComingBackWhileItWaitsStartsTheMainScreenOnce() throws Exception {
        Phone.registerDropletSound();
        shadowOf(Phone.app()).grantPermissions(Phone.PERMISSIONS);
        ActivityController<HoloPortSplashScreen> controller =
                Robolectric.buildActivity(HoloPortSplashScreen.class).setup();
        // A full leave-and-return cycle while the delayed start is pending.
        controller.pause().stop().restart().start().resume();

        Phone.awaitStartedActivity(controller.get(), 8000);
        // Waits longer and flushes the looper so that a second pending start, if there were one,
        // would have fired before the check.
        Thread.sleep(1000);
        ShadowLooper.idleMainLooper();
        assertNull(shadowOf(controller.get()).getNextStartedActivity());
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
