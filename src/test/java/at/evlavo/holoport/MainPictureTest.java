/*
 * Drives the main HoloPort2 activity under Robolectric as a user would. A generated 1600x1200
 * red-over-green PNG is served through Phone's documents provider, picked with the image button,
 * then scaled, rotated and converted. Results are checked on layout params and visibility, on
 * files in Phone.saveFolder, on Snackbar and popup texts, and on started intents. Rendered videos
 * are decoded frame by frame and handed to Hologram.assertShowsFourTimes. Tests that need a
 * different save folder change the disk first and then build a fresh activity.
 */
package at.evlavo.holoport;

import static org.bytedeco.opencv.global.opencv_imgcodecs.imwrite;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import org.bytedeco.opencv.opencv_core.Mat;
import org.bytedeco.opencv.opencv_core.Rect;
import org.bytedeco.opencv.opencv_core.Scalar;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.List;

/** The main screen's picture jobs (2, 4, 5, 6, 8) and its other buttons (9-13), run as a user runs them. */
@RunWith(RobolectricTestRunner.class)
public class MainPictureTest {
    /**
     * The source photo lives here, outside the app's save folder, so the copies the app makes can
     * be told apart from it.
     */
    @Rule
    public TemporaryFolder phoneGallery = new TemporaryFolder();

    /**
     * Kept beside main so the test can drive the lifecycle later, as the pause-and-resume test
     * does.
     */
    private org.robolectric.android.controller.ActivityController<HoloPort2> screen;
    private HoloPort2 main;
    /**
     * Content URI returned by Phone.serve; every test picks this one unless it serves its own.
     */
    private Uri picture;

    @Before
    public void setUp() throws Exception {
        // A landscape photo, 1600x1200: red upper half, green lower half.
        Mat photo = new Mat(1200, 1600, org.bytedeco.opencv.global.opencv_core.CV_8UC3, new Scalar(0, 0, 255, 0));
        // The Rect starts at row 600 and spans 600 rows, so rows 600 to 1199 turn green. Hologram
        // later expects red at each copy's outer edge and green towards the centre.
        photo.apply(new Rect(0, 600, 1600, 600)).put(new Scalar(0, 255, 0, 0));
        File file = new File(phoneGallery.getRoot(), "IMG_0001.png");
        imwrite(file.getPath(), photo);
        // Served with kind "image", so the URI reads .../document/image%3A followed by a number.
        picture = Phone.serve(file, "image/png", "image");
        // setup runs create, start, resume and makes the activity visible, so the views are laid
        // out before any click.
        screen = Robolectric.buildActivity(HoloPort2.class).setup();
        main = screen.get();
    }

    @Test
    public void pickingAPictureShowsItOverThePyramidAndCopiesIt() {
        // Phone.pick clicks the button, answers the chooser and returns the inner intent that the
        // chooser wraps.
        Intent asked = Phone.pick(main, R.id.button_image, picture);

        assertEquals("image/*", asked.getType());
        File[] copies = Phone.saved("_pic.png");
        assertEquals(1, copies.length);
        // Equal byte lengths show that the app stored the picked file's bytes rather than a
        // re-encoded image.
        assertEquals(new File(phoneGallery.getRoot(), "IMG_0001.png").length(), copies[0].length());
        ImageView shown = main.findViewById(R.id.imageView);
        assertNotNull(shown.getDrawable());
        assertEquals(View.VISIBLE, main.findViewById(R.id.img_layout).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.pyramid_plane).getVisibility());
        RelativeLayout.LayoutParams size = (RelativeLayout.LayoutParams) shown.getLayoutParams();
        // Width over height keeps the photo's landscape ratio, 1600/1200, about 1.333.
        assertEquals(1600.0 / 1200, size.width * 1.0 / size.height, 0.01);
        // The picture's top lines up with the pyramid plane's top.
        assertEquals(topMargin(R.id.pyramid_plane), size.topMargin);
        // Centred horizontally over the pyramid plane, allowing one pixel for the rounding of an
        // odd difference.
        assertEquals((main.findViewById(R.id.pyramid_plane).getWidth() - size.width) / 2, size.leftMargin, 1);
        for (int id : new int[]{R.id.button_rotate, R.id.button_convert, R.id.scale_bar}) {
            assertEquals(View.VISIBLE, main.findViewById(id).getVisibility());
        }
    }

    @Test
    public void aPictureFromAProviderWhoseAddressNamesNoKindIsTakenByItsType() {
        // The same file is served with kind "document", so the URI names no media kind. The app
        // must then rely on the provider's getType, which reports image/png.
        Uri document = Phone.serve(new File(phoneGallery.getRoot(), "IMG_0001.png"), "image/png", "document");
        Phone.pick(main, R.id.button_image, document);

        assertEquals(1, Phone.saved("_pic.png").length);
        assertEquals(View.VISIBLE, main.findViewById(R.id.img_layout).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.button_convert).getVisibility());
    }

    @Test
    public void sliderScalesAndRotateTurnsTheShownPicture() {
        Phone.pick(main, R.id.button_image, picture);
        ImageView shown = main.findViewById(R.id.imageView);
        // This local shadows the screen field and holds the display width in pixels that the scale
        // rule uses.
        int screen = main.getResources().getDisplayMetrics().widthPixels;

        ((SeekBar) main.findViewById(R.id.scale_bar)).setProgress(20);
        RelativeLayout.LayoutParams size = (RelativeLayout.LayoutParams) shown.getLayoutParams();
        // The width runs linearly from a sixth of the screen at progress 0 to the full screen at
        // 100. On a 320-pixel screen, progress 20 gives (int)(53.33 + 20 * 266.67 / 100) =
        // (int)106.67 = 106.
        assertEquals((int) (screen / 6f + 20 * (screen - screen / 6f) / 100), size.width);
        // Scaling keeps the picture's 1200:1600 height over width.
        assertEquals(1200.0 / 1600, size.height * 1.0 / size.width, 0.01);
        assertEquals((main.findViewById(R.id.pyramid_plane).getWidth() - size.width) / 2, size.leftMargin);

        // Each click adds 90 degrees, so the fourth click must wrap back to 0 rather than reach
        // 360.
        for (int angle : new int[]{90, 180, 270, 0}) {
            main.findViewById(R.id.button_rotate).performClick();
            // The Snackbar appears through the main looper, so the looper is idled before its text
            // is read.
            ShadowLooper.idleMainLooper();
            assertEquals(angle, shown.getRotation(), 0);
            // The message ends with the total angle and a degree sign, for example "total: 180°".
            assertTrue(Phone.snackbarText(main.getWindow().getDecorView()).endsWith("total: " + angle + "\u00b0"));
        }
    }

    @Test
    public void convertingThePictureRendersTheHologramVideo() throws Exception {
        Phone.pick(main, R.id.button_image, picture);
        // Returns each distinct text the progress label showed until the tool layout came back.
        List<String> progress = Phone.convert(main);

        // More than five distinct texts means progress was reported step by step, and the last one
        // must be 100%.
        assertTrue(progress.toString(), progress.size() > 5 && progress.get(progress.size() - 1).equals("100%"));
        File[] videos = Phone.saved("_holoported.mp4");
        assertEquals(1, videos.length);
        // The saved name is thirteen digits followed by _holoported.mp4.
        assertTrue(videos[0].getName().matches("\\d{13}_holoported\\.mp4"));
        List<Mat> frames = Phone.readFrames(videos[0]);
        // A still picture yields 89 frames, the same count the video test gets from a long clip.
        assertEquals(89, frames.size());
        assertEquals(1920, frames.get(0).cols());
        assertEquals(1080, frames.get(0).rows());
        // The last frame still shows four copies with the picture's 3:4 height over width.
        Hologram.assertShowsFourTimes(frames.get(88), 1200.0 / 1600);
        // The temporary _pic.png copy is gone once the video exists.
        assertEquals(0, Phone.saved("_pic.png").length);
        // The count label pads the number with spaces, so one saved video reads " 1 ".
        assertEquals(" 1 ", ((TextView) main.findViewById(R.id.vid_count_text)).getText().toString());

        PopupWindow popup = Phone.latestPopup();
        assertTrue(popup.isShowing());
        assertEquals(main.getString(R.string.vid_success_title), popupText(popup, R.id.result_title_label));
        assertEquals(View.VISIBLE, popup.getContentView().findViewById(R.id.play_last_button).getVisibility());
        assertEquals(View.VISIBLE, popup.getContentView().findViewById(R.id.share_last_button).getVisibility());
    }

    @Test
    public void successPopupPlaysSharesAndClosesAfterTheSliderWasMoved() throws Exception {
        Phone.pick(main, R.id.button_image, picture);
        ((SeekBar) main.findViewById(R.id.scale_bar)).setProgress(20);
        Phone.convert(main);

        File video = Phone.saved("_holoported.mp4")[0];
        // Even after the slider moved to 20, the first frame keeps the picture's ratio in all four
        // copies.
        Hologram.assertShowsFourTimes(Phone.readFrames(video).get(0), 1200.0 / 1600);
        View popup = Phone.latestPopup().getContentView();

        popup.findViewById(R.id.play_last_button).performClick();
        // getNextStartedActivity removes the intent from Robolectric's queue, so later checks see
        // only intents started after this one.
        Intent play = shadowOf(main).getNextStartedActivity();
        assertEquals(PreviewActivity.class.getName(), play.getComponent().getClassName());
        assertEquals(video.getPath(), play.getStringExtra("last_vid_to_show"));

        popup.findViewById(R.id.share_last_button).performClick();
        // Share starts a chooser for a result, and the ACTION_SEND intent sits inside its
        // EXTRA_INTENT.
        Intent share = shadowOf(main).getNextStartedActivityForResult().intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("video/mp4", share.getType());
        // The shared stream is a file URI of the saved video.
        assertEquals(Uri.fromFile(video), share.getParcelableExtra(Intent.EXTRA_STREAM));

        popup.findViewById(R.id.result_ok_button).performClick();
        // The OK button must dismiss the same popup instance that Phone.latestPopup returns.
        assertFalse(Phone.latestPopup().isShowing());
    }

    @Test
    public void convertingARotatedPictureShowsTheProInfoInstead() {
        Phone.pick(main, R.id.button_image, picture);
        // One rotate click turns the picture by 90 degrees before converting.
        main.findViewById(R.id.button_rotate).performClick();
        main.findViewById(R.id.button_convert).performClick();
        ShadowLooper.idleMainLooper();

        // A rotated picture opens the pro info popup instead of converting: the tools stay visible
        // and no video is written.
        assertEquals(main.getString(R.string.info_pro_header), popupText(Phone.latestPopup(), R.id.result_title_label));
        assertEquals(View.VISIBLE, main.findViewById(R.id.tool_layout).getVisibility());
        assertEquals(0, Phone.saved("_holoported.mp4").length);
    }

    @Test
    public void infoInstagramAndPlayWithoutVideosOnlyTell() {
        // With no video made, the info popup hides the play and share buttons.
        main.findViewById(R.id.button_info).performClick();
        View info = Phone.latestPopup().getContentView();
        assertEquals(main.getString(R.string.detail_info_header), popupText(Phone.latestPopup(), R.id.result_title_label));
        assertEquals(View.INVISIBLE, info.findViewById(R.id.play_last_button).getVisibility());
        assertEquals(View.INVISIBLE, info.findViewById(R.id.share_last_button).getVisibility());

        main.findViewById(R.id.button_instagram).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(main.getString(R.string.instagram_button_text2), Phone.snackbarText(main.getWindow().getDecorView()));

        // With no saved video, play shows only a Snackbar and starts no activity.
        main.findViewById(R.id.button_play).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(main.getString(R.string.share_button_text2), Phone.snackbarText(main.getWindow().getDecorView()));
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void playOpensThePreviewOnASavedVideoAndTheLabelCountsThem() throws Exception {
        // Two files sit in the save folder, but only the one ending in _holoported.mp4 counts, so
        // the label reads 1 and play opens that file.
        assertTrue(new File(Phone.saveFolder(), "1700000000000_holoported.mp4").createNewFile());
        assertTrue(new File(Phone.saveFolder(), "1700000000001_vid.mp4").createNewFile());
        // A fresh activity is built so the screen sees the folder after both files exist.
        main = Robolectric.buildActivity(HoloPort2.class).setup().get();

        assertEquals(" 1 ", ((TextView) main.findViewById(R.id.vid_count_text)).getText().toString());
        main.findViewById(R.id.button_play).performClick();
        Intent play = shadowOf(main).getNextStartedActivity();
        assertEquals(PreviewActivity.class.getName(), play.getComponent().getClassName());
        assertEquals(new File(Phone.saveFolder(), "1700000000000_holoported.mp4").getPath(),
                play.getStringExtra("last_vid_to_show"));
    }

    @Test
    public void aSaveFolderThatCannotBeListedCountsNoVideos() throws Exception {
        // a plain file stands where the save folder would be
        assertTrue(Phone.saveFolder().delete() && Phone.saveFolder().createNewFile());
        main = Robolectric.buildActivity(HoloPort2.class).setup().get();

        // listFiles on a plain file returns null, and the screen must show that as zero videos.
        assertEquals(" 0 ", ((TextView) main.findViewById(R.id.vid_count_text)).getText().toString());
    }

    @Test
    public void menuOpensThePrivacyPolicyAndTheTerms() {
        // Robolectric calls the options-item handler directly, without opening the menu.
        shadowOf(main).clickMenuItem(R.id.action_privacy_policy);
        Intent policy = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, policy.getAction());
        // Only the page's file name at the end of the address is checked.
        assertTrue(policy.getDataString().endsWith("HoloPort_free_PrivacyPolicy.html"));

        shadowOf(main).clickMenuItem(R.id.action_terms);
        assertTrue(shadowOf(main).getNextStartedActivity().getDataString().endsWith("HoloPort_TermsOfUse.html"));
    }

    @Test
    public void tapsPauseAndResumeThePreviewAndBackStays() throws Exception {
        VideoView preview = main.findViewById(R.id.videoView);
        preview.start();
        // 1200 ms is the position that must survive the pause and resume further down.
        preview.seekTo(1200);

        // The first tap pauses playback.
        Phone.tap(preview);
        assertFalse(preview.isPlaying());
        Phone.tap(preview);
        // The second tap comes within 500 ms of the first and is ignored, so playback stays
        // paused.
        assertFalse("a tap within 500 ms is ignored", preview.isPlaying());
        // 600 ms passes the 500 ms window, so the next tap resumes playback.
        Thread.sleep(600);
        Phone.tap(preview);
        assertTrue(preview.isPlaying());

        // After pausing and resuming the activity, both the position 1200 and playback must be
        // back.
        screen.pause().resume();
        assertEquals(1200, preview.getCurrentPosition());
        assertTrue(preview.isPlaying());

        // Back must not finish the main screen.
        main.onBackPressed();
        assertFalse(main.isFinishing());
    }

    /**
     * Reads the top margin a view was given, for comparison with the shown picture's margin.
     */
    private int topMargin(int id) {
        return ((RelativeLayout.LayoutParams) main.findViewById(id).getLayoutParams()).topMargin;
    }

    private static String popupText(PopupWindow popup, int id) {
        return ((TextView) popup.getContentView().findViewById(id)).getText().toString();
    }
}
