/*
 * Helpers that play the phone's side for the Robolectric tests. serve registers a file both as an
 * input stream on the content resolver and, through the static Documents provider, as a MIME type.
 * pick can then feed the main screen's chooser a content URI that the app can both open and type.
 * convert and runUntil idle the main looper until the tools return, collecting progress texts.
 * saved, readFrames and clip read and write real files with FFmpeg and OpenCV. Documents.types is
 * static and grows with each serve call, which also numbers the served URIs.
 */
package at.evlavo.holoport;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.bytedeco.javacv.FFmpegFrameGrabber;
import org.bytedeco.javacv.FFmpegFrameRecorder;
import org.bytedeco.javacv.Frame;
import org.bytedeco.javacv.OpenCVFrameConverter;
import org.bytedeco.opencv.opencv_core.Mat;
import org.bytedeco.opencv.opencv_core.Rect;
import org.bytedeco.opencv.opencv_core.Scalar;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The phone's part in the tests: permissions, the media provider, the sound, views on screen. */
final class Phone {
    static final String[] PERMISSIONS = {
            Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.READ_PHONE_STATE, Manifest.permission.ACCESS_NETWORK_STATE,
            Manifest.permission.INTERNET, Manifest.permission.ACCESS_WIFI_STATE};
    /**
     * Authority used both to register Documents and to build the served URIs.
     */
    static final String DOCUMENTS = "com.android.providers.media.documents";

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static android.widget.PopupWindow latestPopup() {
        // Robolectric's shadow application tracks the most recently shown PopupWindow and returns
        // null when none was shown.
        return shadowOf(app()).getLatestPopupWindow();
    }

    /** Answers the splash's last permission request as the user's tap on Allow or Deny would. */
    static void answerPermissions(HoloPortSplashScreen splash, int result) {
        org.robolectric.shadows.ShadowActivity.PermissionsRequest request = shadowOf(splash).getLastRequestedPermission();
        if (result == android.content.pm.PackageManager.PERMISSION_GRANTED) {
            // Permissions are granted on the application only for an Allow answer, so later
            // permission checks match the answer given.
            shadowOf(app()).grantPermissions(request.requestedPermissions);
        }
        // Every requested permission gets the same result.
        int[] results = new int[request.requestedPermissions.length];
        java.util.Arrays.fill(results, result);
        splash.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
    }

    static void registerDropletSound() {
        // Registers the droplet sound with ShadowMediaPlayer as a 250 ms clip with no preparation
        // delay, so a MediaPlayer can be prepared on it.
        ShadowMediaPlayer.addMediaInfo(
                DataSource.toDataSource("android.resource://at.evlavo.holoport/" + R.raw.water_droplet_1),
                new ShadowMediaPlayer.MediaInfo(250, 0));
    }

    static File saveFolder() {
        // A _HoloPort folder under Robolectric's external storage directory.
        return new File(android.os.Environment.getExternalStorageDirectory(), "_HoloPort");
    }

    /** Waits, letting the main thread run, until the activity has started another of its app's. */
    static Intent awaitStartedActivity(Activity activity, long millis) throws InterruptedException {
        // The deadline is on the wall clock, and the 50 ms sleeps give background threads time to
        // post their work.
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            Intent next = shadowOf(activity).getNextStartedActivity();
            // Intents without a component, such as implicit ones, are skipped.
            if (next != null && next.getComponent() != null) {
                return next;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no activity started");
    }

    /** Lets the main thread run until the condition holds; returns every text the view showed. */
    static List<String> runUntil(java.util.function.BooleanSupplier done, TextView watched, long millis)
            throws InterruptedException {
        List<String> seen = new ArrayList<>();
        long end = System.currentTimeMillis() + millis;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out; seen " + seen);
            }
            // Sleeps before idling so that work posted from background threads reaches the looper
            // before the text is read.
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
            String text = watched.getText().toString();
            // Only changes are recorded: texts shown as "10%", "10%", "20%" give ["10%", "20%"].
            if (seen.isEmpty() || !seen.get(seen.size() - 1).equals(text)) {
                seen.add(text);
            }
        }
        return seen;
    }

    /** A finger touching the view. */
    static void tap(View view) {
        // Sends only ACTION_DOWN at (10, 10); no ACTION_UP follows.
        view.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_DOWN, 10, 10, 0));
    }

    /** The text of the newest Snackbar under root, or null. */
    static String snackbarText(View root) {
        TextView found = newest(root, android.support.design.R.id.snackbar_text);
        return found == null ? null : found.getText().toString();
    }

    static String snackbarAction(View root) {
        TextView found = newest(root, android.support.design.R.id.snackbar_action);
        // A hidden action counts as none.
        return found == null || found.getVisibility() != View.VISIBLE ? null : found.getText().toString();
    }

    private static TextView newest(View view, int id) {
        // Depth-first walk in child order where a later match replaces an earlier one, so the last
        // match in the tree wins.
        TextView found = view.getId() == id ? (TextView) view : null;
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                TextView inner = newest(group.getChildAt(i), id);
                found = inner != null ? inner : found;
            }
        }
        return found;
    }

    /** Serves a file as the phone's media documents provider does, as "kind%3An". */
    static Uri serve(File file, String mimeType, String kind) {
        Robolectric.setupContentProvider(Documents.class, DOCUMENTS);
        // Document numbers start at 11 plus the current map size, so the first served file ends in
        // %3A11 and the next in %3A12; %3A is an encoded colon.
        Uri uri = Uri.parse("content://" + DOCUMENTS + "/document/" + kind + "%3A" + (Documents.types.size() + 11));
        // Keyed by the full URI string, which is what getType looks up.
        Documents.types.put(uri.toString(), mimeType);
        // Each open gets a new stream over the file; a missing file turns into
        // IllegalStateException.
        shadowOf(app().getContentResolver()).registerInputStreamSupplier(uri, () -> {
            try {
                return new java.io.FileInputStream(file);
            } catch (FileNotFoundException e) {
                throw new IllegalStateException(e);
            }
        });
        return uri;
    }

    /** Stand-in for the phone's media documents provider: tells the served files' types. */
    public static class Documents extends ContentProvider {
        /**
         * Static, so every provider instance sees the same entries; nothing here clears them.
         */
        static final Map<String, String> types = new HashMap<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public String getType(Uri uri) {
            // Returns null for any URI that was not served.
            return types.get(uri.toString());
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Queries return no cursor; of the provider's methods, only getType gives an answer.
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /** Taps a picker button of the main screen and answers its chooser with uri. */
    static Intent pick(HoloPort2 activity, int buttonId, Uri uri) {
        activity.findViewById(buttonId).performClick();
        // Takes the chooser from the started-for-result queue and answers it with RESULT_OK and
        // uri as the data.
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(uri));
        // Lets the app's result handling on the main looper run before returning.
        ShadowLooper.idleMainLooper();
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    /** Taps convert and lets the app work until its tools come back; returns the progress texts. */
    static List<String> convert(HoloPort2 activity) throws InterruptedException {
        activity.findViewById(R.id.button_convert).performClick();
        View wait = activity.findViewById(R.id.wait_view2);
        // Fails at once unless the wait view is both visible and animating right after the click.
        org.junit.Assert.assertTrue("the wait view spins", wait.getVisibility() == View.VISIBLE && wait.getAnimation() != null);
        View tools = activity.findViewById(R.id.tool_layout);
        // Gives the conversion up to 120 seconds to bring the tools back.
        return runUntil(() -> tools.getVisibility() == View.VISIBLE,
                (TextView) activity.findViewById(R.id.progress_text), 120000);
    }

    static File[] saved(String suffix) {
        File[] files = saveFolder().listFiles((dir, name) -> name.endsWith(suffix));
        // listFiles returns null when the folder is missing or is not a directory; an empty array
        // is returned instead.
        return files == null ? new File[0] : files;
    }

    /** Records a 30 fps clip: red upper half that turns bluer frame by frame, green lower half. */
    static File clip(File file, int width, int height, int frames) throws Exception {
        OpenCVFrameConverter.ToMat converter = new OpenCVFrameConverter.ToMat();
        // The frame size is fixed when the recorder is built; 0 audio channels means the clip has
        // no sound.
        try (FFmpegFrameRecorder recorder = new FFmpegFrameRecorder(file, width, height, 0)) {
            recorder.setFormat("mp4");
            recorder.setVideoCodec(12);
            recorder.setVideoQuality(1);
            // 30 fps, so n frames last n/30 seconds.
            recorder.setFrameRate(30);
            recorder.start();
            for (int i = 0; i < frames; i++) {
                Mat frame = new Mat(height, width, org.bytedeco.opencv.global.opencv_core.CV_8UC3,
                        new Scalar(i * 70.0 / frames, 0, 255, 0));
                // The lower half is painted green over the same Mat.
                frame.apply(new Rect(0, height / 2, width, height / 2)).put(new Scalar(0, 255, 0, 0));
                recorder.record(converter.convert(frame));
            }
        }
        return file;
    }

    /** Reads every frame of a video back as BGR Mats. */
    static List<Mat> readFrames(File video) throws Exception {
        List<Mat> frames = new ArrayList<>();
        OpenCVFrameConverter.ToMat converter = new OpenCVFrameConverter.ToMat();
        try (FFmpegFrameGrabber grabber = new FFmpegFrameGrabber(video)) {
            grabber.start();
            Frame frame;
            while ((frame = grabber.grabImage()) != null) {
                // clone copies the pixels, so each list entry keeps its own image rather than a
                // view on the grabber's reused frame.
                frames.add(converter.convert(frame).clone());
            }
        }
        return frames;
    }

    private Phone() {
    }
}
