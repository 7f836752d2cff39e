/*
 * Drives the main screen's video picker and conversion with real MP4 clips that Phone.clip records
 * into a temporary gallery. Robolectric's VideoView does not prepare media by itself, so
 * prepared() calls the view's OnPreparedListener with a MediaPlayer that reports the clip's size.
 * The PhoneMediaFramework shadow makes MediaMetadataRetriever report each file's real duration
 * through FFmpeg and reject anything FFmpeg cannot open. The rendered movies are decoded and
 * checked frame by frame with Hologram.
 */
package at.evlavo.holoport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import org.bytedeco.javacpp.indexer.UByteIndexer;
import org.bytedeco.javacv.FFmpegFrameGrabber;
import org.bytedeco.opencv.opencv_core.Mat;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

/** The main screen's video jobs (3 and 7), run as a user runs them. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MainVideoTest.PhoneMediaFramework.class)
public class MainVideoTest {
    @Rule
    public TemporaryFolder phoneGallery = new TemporaryFolder();

    private HoloPort2 main;

    @Before
    public void setUp() {
        // A fresh activity is created, started and resumed before each test.
        main = Robolectric.buildActivity(HoloPort2.class).setup().get();
    }

    @Test
    public void pickingAVideoPlaysItSizedWhenPrepared() throws Exception {
        // 30 frames at 30 fps, about one second of video.
        Uri clip = Phone.serve(clip(640, 360, 30), "video/mp4", "video");
        Intent asked = Phone.pick(main, R.id.button_vid, clip);
        // Until this call the screen does not know the clip's size, so the sizing checks below
        // depend on it.
        prepared(640, 360);

        assertEquals("video/*", asked.getType());
        VideoView preview = main.findViewById(R.id.videoView);
        assertEquals(clip.toString(), shadowOf(preview).getVideoURIString());
        assertTrue(preview.isPlaying());
        // A freshly picked video sets the slider to its midpoint, 50.
        assertEquals(50, ((SeekBar) main.findViewById(R.id.scale_bar)).getProgress());
        int screen = main.getResources().getDisplayMetrics().widthPixels;
        RelativeLayout.LayoutParams size = (RelativeLayout.LayoutParams) preview.getLayoutParams();
        // This is the same width rule the pictures use: at progress 50 the width lies halfway
        // between a sixth of the screen and the full screen.
        assertEquals((int) (screen / 6f + 50 * (screen - screen / 6f) / 100), size.width);
        assertEquals(360.0 / 640, size.height * 1.0 / size.width, 0.01);
        assertEquals((main.findViewById(R.id.pyramid_plane).getWidth() - size.width) / 2, size.leftMargin);
        assertEquals(View.VISIBLE, main.findViewById(R.id.button_convert).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.scale_bar).getVisibility());
        // Rotate stays hidden for videos.
        assertEquals(View.INVISIBLE, main.findViewById(R.id.button_rotate).getVisibility());
    }

    @Test
    public void convertingAVideoRendersAtMost89FramesOfTheMovingClip() throws Exception {
        // 100 frames, more than the 89 the output keeps.
        Phone.pick(main, R.id.button_vid, Phone.serve(clip(640, 360, 100), "video/mp4", "video"));
        prepared(640, 360);
        List<String> progress = Phone.convert(main);

        assertTrue(progress.toString(), progress.size() > 5);
        File[] videos = Phone.saved("_holoported.mp4");
        assertEquals(1, videos.length);
        List<Mat> frames = Phone.readFrames(videos[0]);
        assertEquals(89, frames.size());
        assertEquals(1920, frames.get(0).cols());
        assertEquals(1080, frames.get(0).rows());
        Hologram.assertShowsFourTimes(frames.get(0), 360.0 / 640);
        Hologram.assertShowsFourTimes(frames.get(88), 360.0 / 640);
        UByteIndexer first = frames.get(0).createIndexer(), last = frames.get(88).createIndexer();
        // Phone.clip raises blue in the upper half from 0 towards 70 over the clip. Row 15 at the
        // top copy's outer edge must therefore be more than 30 bluer in the last frame than in the
        // first, which would fail if one frame were repeated.
        assertTrue("the clip moves", last.get(15, 960, 0) - first.get(15, 960, 0) > 30);
        // No _vid.mp4 copy is left in the save folder.
        assertEquals(0, Phone.saved("_vid.mp4").length);
        assertEquals(" 1 ", ((TextView) main.findViewById(R.id.vid_count_text)).getText().toString());

        View popup = Phone.latestPopup().getContentView();
        popup.findViewById(R.id.play_last_button).performClick();
        assertEquals(videos[0].getPath(), shadowOf(main).getNextStartedActivity().getStringExtra("last_vid_to_show"));
        popup.findViewById(R.id.share_last_button).performClick();
        Intent share = shadowOf(main).getNextStartedActivityForResult().intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Uri.fromFile(videos[0]), share.getParcelableExtra(Intent.EXTRA_STREAM));
        // The main play button also opens the new holoported video.
        main.findViewById(R.id.button_play).performClick();
        assertEquals(videos[0].getPath(), shadowOf(main).getNextStartedActivity().getStringExtra("last_vid_to_show"));
    }

    @Test
    public void aShortClipEndsCleanlyWithAllItsFrames() throws Exception {
        // 40 frames, fewer than 89, so the output holds exactly 40 and its last index is 39.
        Phone.pick(main, R.id.button_vid, Phone.serve(clip(320, 240, 40), "video/mp4", "video"));
        prepared(320, 240);
        Phone.convert(main);

        List<Mat> frames = Phone.readFrames(Phone.saved("_holoported.mp4")[0]);
        assertEquals(40, frames.size());
        Hologram.assertShowsFourTimes(frames.get(39), 240.0 / 320);
        // The success popup still appears for a clip shorter than 89 frames.
        assertTrue(Phone.latestPopup().isShowing());
    }

    @Test
    public void contentThatIsNoVideoEndsWithoutSuccess() throws Exception {
        // A text file with an .mp4 name and the video/mp4 type. The shadow retriever throws on it
        // because FFmpeg cannot open it.
        File notes = phoneGallery.newFile("notes.mp4");
        Files.write(notes.toPath(), "no video here".getBytes());
        Phone.pick(main, R.id.button_vid, Phone.serve(notes, "video/mp4", "video"));
        Phone.convert(main);

        // The screen shows no popup and writes no file, brings back its slider row and hides the
        // wait view.
        assertNull(Phone.latestPopup());
        assertEquals(0, Phone.saved("_holoported.mp4").length);
        assertEquals(View.VISIBLE, main.findViewById(R.id.seekbar_layout).getVisibility());
        assertEquals(View.INVISIBLE, main.findViewById(R.id.wait_view2).getVisibility());
    }

    /** The VideoView has prepared the clip, as the phone's player reports it. */
    private void prepared(int width, int height) {
        VideoView preview = main.findViewById(R.id.videoView);
        // Calls the listener the screen registered with an anonymous MediaPlayer that overrides
        // only size, a 3000 ms duration and position 0.
        shadowOf(preview).getOnPreparedListener().onPrepared(new MediaPlayer() {
            @Override
            public int getVideoWidth() {
                return width;
            }

            @Override
            public int getVideoHeight() {
                return height;
            }

            @Override
            public int getDuration() {
                return 3000;
            }

            @Override
            public int getCurrentPosition() {
                return 0;
            }
        });
    }

    private File clip(int width, int height, int frames) throws Exception {
        // The frame count in the file name keeps clips apart when one gallery holds several.
        return Phone.clip(phoneGallery.newFile("VID_" + frames + ".mp4"), width, height, frames);
    }

    /** The phone's media framework: reads the real file's duration, and refuses what is no video. */
    @Implements(MediaMetadataRetriever.class)
    public static class PhoneMediaFramework extends ShadowMediaMetadataRetriever {
        /**
         * FFmpeg opens the file, which proves it is a video and yields its length in microseconds.
         * Dividing by 1000 gives the milliseconds that METADATA_KEY_DURATION carries, so 40 frames
         * at 30 fps give about 1333 ms.
         */
        @Implementation
        @Override
        protected void setDataSource(String path) {
            try (FFmpegFrameGrabber grabber = new FFmpegFrameGrabber(path)) {
                grabber.start();
                addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION,
                        Long.toString(grabber.getLengthInTime() / 1000));
            } catch (Exception e) {
                // Any failure to open becomes IllegalArgumentException, which is what
                // MediaMetadataRetriever.setDataSource throws for a bad source.
                throw new IllegalArgumentException("setDataSource failed", e);
            }
            // The superclass call records the path as the data source after the duration metadata
            // has been added for it.
            super.setDataSource(path);
        }
    }
}
