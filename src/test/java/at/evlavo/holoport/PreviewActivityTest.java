/*
 * Tests PreviewActivity under Robolectric. Each test writes clips into the save folder, starts the
 * screen with their path in the "last_vid_to_show" extra, and then drives the VideoView through
 * its Robolectric shadow: it fires the completion listener and reads the video path. The tests
 * check play order, tap pause, share, delete and the way back to HoloPort2. The fields are set by
 * show(), so open() or show() must run before any other helper.
 */
package at.evlavo.holoport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;
import android.widget.VideoView;

import com.google.android.gms.ads.AdView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;

/** The preview screen (jobs 14-19), started as the main screen starts it. */
@RunWith(RobolectricTestRunner.class)
public class PreviewActivityTest {
    /**
     * Filled in again by show() in each test; the helpers read these fields, not values passed to
     * them.
     */
    private ActivityController<PreviewActivity> screen;
    private PreviewActivity preview;
    private VideoView video;
    /**
     * The tests take index order here to be the order the preview steps through, wrapping from the
     * last back to the first.
     */
    private File[] saved;

    /** Saves count real videos, then opens the preview on the one at index given, as Play does. */
    private void open(int count, int given) throws Exception {
        Phone.saveFolder().mkdirs();
        for (int i = 0; i < count; i++) {
            // Names differ only in the number prefix, one apart, so count 3 gives ...000, ...001
            // and ...002 and the names sort in creation order.
            Phone.clip(new File(Phone.saveFolder(), (1700000000000L + i) + "_holoported.mp4"), 64, 48, 3);
        }
        saved = Phone.saved("_holoported.mp4");
        // given must be below count, or this throws ArrayIndexOutOfBoundsException.
        show(saved[given].getPath());
    }

    private void show(String path) {
        Intent intent = new Intent(Phone.app(), PreviewActivity.class).putExtra("last_vid_to_show", path);
        // setup() runs the activity through create, start and resume, so the video has already
        // been started when this returns.
        screen = Robolectric.buildActivity(PreviewActivity.class, intent).setup();
        preview = screen.get();
        video = preview.findViewById(R.id.fullscreen_vid);
    }

    private String playing() {
        return shadowOf(video).getVideoPath();
    }

    private void completed() {
        // Calls the listener the activity registered, as if playback had ended; null is passed as
        // the player.
        shadowOf(video).getOnCompletionListener().onCompletion(null);
    }

    @Test
    public void playsTheGivenVideoThenEachNextInTurnLooping() throws Exception {
        // Starts at index 1; three completions go 1→2, 2→0 (wrap), 0→1.
        open(3, 1);

        assertEquals(saved[1].getPath(), playing());
        assertTrue(video.isPlaying());
        completed();
        assertEquals(saved[2].getPath(), playing());
        completed();
        assertEquals(saved[0].getPath(), playing());
        completed();
        assertEquals(saved[1].getPath(), playing());
        assertTrue(video.isPlaying());
    }

    @Test
    public void aVideoFromOutsideTheSaveFolderPlaysAgainWhenItEnds() throws Exception {
        Phone.saveFolder().mkdirs();
        // Saved in the parent of the save folder, so it is not one of the saved videos and has no
        // next video to go to.
        File elsewhere = Phone.clip(new File(Phone.saveFolder().getParentFile(), "clip.mp4"), 64, 48, 3);
        show(elsewhere.getPath());

        completed();
        assertEquals(elsewhere.getPath(), playing());
        assertTrue(video.isPlaying());
    }

    @Test
    public void tapsPauseAndResumeAndTheScreenKeepsThePosition() throws Exception {
        open(1, 0);
        // The position set here is the 700 checked after the pause/resume cycle below.
        video.seekTo(700);

        Phone.tap(video);
        assertFalse(video.isPlaying());
        Phone.tap(video);
        // This second tap follows the first at once, inside the 500 ms window, so the video stays
        // paused.
        assertFalse("a tap within 500 ms is ignored", video.isPlaying());
        // 600 ms is past the 500 ms window, so the next tap counts.
        Thread.sleep(600);
        Phone.tap(video);
        assertTrue(video.isPlaying());

        screen.pause().resume();
        assertEquals(700, video.getCurrentPosition());
        assertTrue(video.isPlaying());
    }

    @Test
    public void backReturnsToTheMainScreen() throws Exception {
        open(2, 0);
        preview.findViewById(R.id.back_button).performClick();

        assertBackOnTheMainScreen();
    }

    @Test
    public void shareSendsThePlayingVideo() throws Exception {
        open(2, 1);
        preview.findViewById(R.id.share_button3).performClick();

        // The activity starts a chooser that wraps the real send intent in EXTRA_INTENT.
        Intent chooser = shadowOf(preview).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("video/mp4", share.getType());
        assertEquals(Uri.fromFile(saved[1]), share.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void deleteSingleRemovesThePlayingVideoAndPlaysTheNext() throws Exception {
        open(3, 1);
        View dialog = deleteDialog();
        dialog.findViewById(R.id.button_single).performClick();
        // Runs work posted to the main looper, such as showing the snackbar, before the checks.
        ShadowLooper.idleMainLooper();

        assertFalse(saved[1].exists());
        assertTrue(saved[0].exists() && saved[2].exists());
        assertEquals(saved[2].getPath(), playing());
        assertTrue(video.isPlaying());
        assertEquals(preview.getString(R.string.delete_msg_text), Phone.snackbarText(preview.getWindow().getDecorView()));
    }

    @Test
    public void deletingFromTheEndWrapsToTheFirstAndTheLastVideoLeadsBack() throws Exception {
        // Deleting index 2 wraps to 0; deleting 0 leaves only 1; deleting that last one finishes
        // the screen.
        open(3, 2);
        deleteDialog().findViewById(R.id.button_single).performClick();
        assertFalse(saved[2].exists());
        assertEquals(saved[0].getPath(), playing());

        deleteDialog().findViewById(R.id.button_single).performClick();
        assertFalse(saved[0].exists());
        assertEquals(saved[1].getPath(), playing());
        assertFalse(preview.isFinishing());

        deleteDialog().findViewById(R.id.button_single).performClick();
        assertFalse(saved[1].exists());
        assertBackOnTheMainScreen();
    }

    @Test
    public void deleteAllInTheFreeVersionShowsTheProInfoAndCloseResumes() throws Exception {
        open(2, 0);
        View dialog = deleteDialog();
        // Opening the delete dialog pauses playback.
        assertFalse(video.isPlaying());
        // In the free version "all" deletes nothing and shows the pro info popup instead.
        dialog.findViewById(R.id.button_all).performClick();

        assertTrue(saved[0].exists() && saved[1].exists());
        assertTrue(video.isPlaying());
        assertEquals(preview.getString(R.string.info_pro_header),
                ((TextView) Phone.latestPopup().getContentView().findViewById(R.id.result_title_label)).getText().toString());

        // Clicks result_ok_button in the popup the helper returns; play must go on with the same
        // video.
        deleteDialog().findViewById(R.id.result_ok_button).performClick();
        assertTrue(video.isPlaying());
        assertEquals(saved[0].getPath(), playing());

        // A down event at (-10, -10) falls outside the popup's content view.
        deleteDialog().getRootView().dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, -10, -10, 0));
        assertFalse(Phone.latestPopup().isShowing());
        assertTrue("a tap outside closes the dialog and play goes on", video.isPlaying());
    }

    @Test
    public void theBannerStandsInItsContainerWithoutAnAd() throws Exception {
        open(1, 0);
        View banner = preview.findViewById(R.id.mAdView);

        assertTrue(banner instanceof AdView);
        assertEquals(preview.findViewById(R.id.adViewContainer), banner.getParent());
        assertEquals(View.VISIBLE, banner.getVisibility());
        // Drives the banner through pause, resume and destroy without any ad having loaded.
        screen.pause().resume().destroy();
    }

    private void assertBackOnTheMainScreen() {
        assertTrue(preview.isFinishing());
        Intent back = shadowOf(preview).getNextStartedActivity();
        assertEquals(HoloPort2.class.getName(), back.getComponent().getClassName());
        // Masking checks that CLEAR_TOP is set, whatever other flags the intent has.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, back.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP);
    }

    /**
     * Each call clicks delete again, which also pauses the video, and returns the newest popup.
     */
    private View deleteDialog() {
        preview.findViewById(R.id.delete_button).performClick();
        return Phone.latestPopup().getContentView();
    }
}
