/*
 * Calls two HoloMaker entry points directly, without any screen. convertJPGtoMovie gets three
 * solid-colour JPEGs of different heights, written into a temporary folder. LoadVidTask runs once
 * on a recorded clip and once on a file that does not exist. The results are read back from the
 * encoded movie through Phone.readFrames and FFmpeg's grabber, so the checks cover what was
 * written to disk.
 */
package at.evlavo.holoport;

import static org.bytedeco.opencv.global.opencv_imgcodecs.imwrite;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.bytedeco.javacpp.indexer.UByteIndexer;
import org.bytedeco.javacv.FFmpegFrameGrabber;
import org.bytedeco.opencv.opencv_core.Mat;
import org.bytedeco.opencv.opencv_core.Scalar;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** HoloMaker's public calls that the screens do not drive (job 21). */
@RunWith(RobolectricTestRunner.class)
public class HoloMakerTest {
    /**
     * JUnit gives each test a fresh directory and deletes it afterwards, so images, movies and
     * clips never collide between tests.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void convertJPGtoMovieMakesOneFramePerImageAtOneFramePerSecond() throws Exception {
        // Colours are in OpenCV's BGR order: image 0 is red, 1 green, 2 blue. Each row is also the
        // pixel expected later at that frame's centre.
        double[][] bgr = {{0, 0, 255}, {0, 255, 0}, {255, 0, 0}};
        ArrayList<String> images = new ArrayList<>();
        for (int i = 0; i < bgr.length; i++) {
            File image = new File(folder.getRoot(), "photo" + i + ".jpg");
            // Heights 300, 400 and 500 against a fixed width of 400 give three different input
            // sizes, so the 1920x1080 checks show that every image is brought to one frame size.
            imwrite(image.getPath(), new Mat(300 + 100 * i, 400, org.bytedeco.opencv.global.opencv_core.CV_8UC3,
                    new Scalar(bgr[i][0], bgr[i][1], bgr[i][2], 0)));
            images.add(image.getPath());
        }
        File movie = new File(folder.getRoot(), "movie.mp4");

        HoloMaker.convertJPGtoMovie(images, movie.getPath());

        List<Mat> frames = Phone.readFrames(movie);
        // One frame per input image, three in all.
        assertEquals(3, frames.size());
        for (int i = 0; i < bgr.length; i++) {
            assertEquals(1920, frames.get(i).cols());
            assertEquals(1080, frames.get(i).rows());
            UByteIndexer px = frames.get(i).createIndexer();
            for (int c = 0; c < 3; c++) {
                // Samples the centre pixel, row 540 and column 960, of each frame. The tolerance
                // of 40 absorbs JPEG and video compression, so a channel written as 255 passes
                // from 215 upwards.
                assertEquals("frame " + i + " channel " + c, bgr[i][c], px.get(540, 960, c), 40);
            }
        }
        try (FFmpegFrameGrabber grabber = new FFmpegFrameGrabber(movie)) {
            grabber.start();
            // The grabber reports the stream's frame rate; 1.0 within 0.01 means one image per
            // second.
            assertEquals(1.0, grabber.getFrameRate(), 0.01);
            // getLengthInTime is in microseconds, so 2_000_000 is two seconds: three frames at 1
            // fps start at 0, 1 and 2 s.
            assertTrue(grabber.getLengthInTime() >= 2_000_000);
        }
    }

    @Test
    public void loadVidTaskMakesTheGrabberForTheImportFile() throws Exception {
        HoloMaker maker = new HoloMaker("1700000000000", RuntimeEnvironment.getApplication());
        // A three-frame 64x48 clip is enough for the task's grabber to open.
        maker.import_file = Phone.clip(folder.newFile("clip.mp4"), 64, 48, 3);
        HoloMaker.LoadVidTask task = maker.new LoadVidTask();

        // get blocks until the background work returns, so 1 is the result for a file that could
        // be opened.
        task.execute();
        assertEquals(1, task.get());
        // The task's completion is posted to the main looper, which Robolectric runs only when
        // idled; without this the status would not yet read FINISHED.
        ShadowLooper.idleMainLooper();
        assertEquals(android.os.AsyncTask.Status.FINISHED, task.getStatus());

        // A path that was never created exercises the failing branch: the task still finishes, but
        // returns -1.
        maker.import_file = new File(folder.getRoot(), "missing.mp4");
        HoloMaker.LoadVidTask missing = maker.new LoadVidTask();
        missing.execute();
        assertEquals(-1, missing.get());
        ShadowLooper.idleMainLooper();
        assertEquals(android.os.AsyncTask.Status.FINISHED, missing.getStatus());
    }
}
