package at.evlavo.holoport;

import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.StrictMode;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.MimeTypeMap;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.bytedeco.opencv.global.opencv_imgcodecs;
import org.bytedeco.opencv.opencv_core.Mat;
import org.bytedeco.opencv.opencv_core.Size;
import org.bytedeco.javacv.FrameGrabber;

public class HoloPort2 extends AppCompatActivity {
    private long DEFAULT_VID_DURATION = 3000L;
    /**
     * OpenCV images shared with the tasks: mask (grayscale) and watermark are filled by
     * create_mask and create_watermark, and cv_img_mat by onActivityResult from the copied
     * picture; each stays null until then.
     */
    Mat mask, watermark, cv_img_mat;
    private VideoView vv;
    private ImageView iv, pyramid_plane;
    private ImageView wait_view;
    private ImageView sd_status_image_view;
    /**
     * Pixel size of cv_img_mat; reshape_frame2pyramid reads it to lay out a picture.
     */
    Size img_size;
    /**
     * Layout size computed by reshape_frame2pyramid and stored with the sides swapped: h_frame_new
     * ends up as the view width and w_frame_new as its height.
     */
    int w_frame_new, h_frame_new;
    /**
     * w_screen and h_screen are the full display size from onCreate. The y, w1 and h pyramid
     * values are the pyramid plane's position and measured size, read in reshape_frame2pyramid and
     * passed to HoloMaker.
     */
    int w_screen, h_screen, y_pyramid, w1_pyramid, w2_pyramid, h_pyramid;
    /**
     * Times of the last tap pause and the last tap resume; the video touch listener compares their
     * difference with wait_time.
     */
    long pauseTime = System.currentTimeMillis(), resumeTime = System.currentTimeMillis();
    /**
     * scaledWidth and scaledHeight are the shown width and height of the picked content; the scale
     * listener and reshape_frame2pyramid write them, and the conversion tasks read them.
     */
    float scale, scaledWidth, scaledHeight;
    RelativeLayout.LayoutParams layoutParams, pyramidLayoutParams;
    /**
     * Aspect ratios computed in reshape_frame2pyramid and written only to the debug log.
     */
    double ratio, iv_ratio, vv_ratio, lp_ratio;
    /**
     * Video size and duration come from the MediaPlayer in onPrepared, and SaveUriVidTask
     * overwrites vidDuration from the copied file's metadata. lpHeight and lpWidth mirror the
     * layout params last applied in reshape_frame2pyramid.
     */
    int vidWidth, vidDuration, vidHeight, lpHeight, lpWidth, videoPosition;
    /**
     * Frames per second handed to HoloMaker for a video; 30 when the capture rate cannot be
     * parsed.
     */
    double frameRate;

    private TextView vid_count_text, progressText, scaleText, noStorageText;
    private FloatingActionButton imageButton, videoButton, instagramButton, playButton, convertButton, infoButton, rotateButton;
    SeekBar scaleBar;
    LinearLayout buttonLayout, toolLayout;
    RelativeLayout pyramidLayout, vidLayout, imgLayout;
    FrameLayout seekbarLayout;
    private ProgressBar progressBar;
    /**
     * Output folder under external storage; the temporary copies and the converted videos are
     * written there.
     */
    public File folder, archiv_folder;
    private Context context;
    private String ABS_STORAGE_PATH;
    private String VERSION = "N.A.";

    /**
     * Reassigned by the tasks: 90 before a picture conversion, 72 before a video one.
     */
    private Integer FRAMES_TO_RENDER_TRIAL = 72;

    /**
     * Request codes that onActivityResult switches on: this one marks a return from the share
     * chooser, and FILE_SELECT_CODE a return from either content chooser.
     */
    private static final int SHARE_REQUEST_CODE = 1;
    private static int LEVEL_ERROR = 0, LEVEL_DEBUG = 1;
    /**
     * Starts at LEVEL_DEBUG. onCreate lowers it to LEVEL_ERROR when COMPILE_RELEASE is set, which
     * silences the Log.d calls guarded by a LEVEL_DEBUG check; Log.e calls are not guarded.
     */
    private static int logLevel = LEVEL_DEBUG;

    private static final String TAG = "TopHoloPort";
    String fileExtension = "";
    Animation waitAnimation = null, pendingAnimation = null;

    private static final int FILE_SELECT_CODE = 0;
    private int rotation;
    private Display display;
    private int current_rotation = 0;
    private Uri uri;
    private Integer verCode;
    private MediaMetadataRetriever media_meta_data;
    private MediaController mMediaController;
    private View error_view;
    final int unitValue = 1;

    /**
     * Release switch: it picks the real or the test ad ids, lowers logLevel, hides scaleText and
     * drops the timing details from the success popup.
     */
    private static Boolean COMPILE_RELEASE = true;

    /**
     * Read in onCreate to decide whether ads run and which lic_type code is used.
     */
    private static Boolean IS_PAY = false;

    private static Boolean IS_QS_TEST = false;


    /**
     * Application ids for MobileAds.initialize; onCreate takes the first when COMPILE_RELEASE is
     * set and the test one otherwise.
     */
    private static String admob_id = "ca-app-pub-XXXXXXXXXXXXXXXX~XXXXXXXXXX";
    private static String admob_test_id = "ca-app-pub-3940256099942544~3347511713";
    /**
     * Interstitial ad unit ids, chosen by COMPILE_RELEASE in the same way.
     */
    private static String interstitial_adunit_id = "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX";
    private static String interstitial_adunit_test_id = "ca-app-pub-3940256099942544/1033173712";

    /**
     * Name of the output folder directly under the external storage root.
     */
    private static String save_folder = "_HoloPort";

    /**
     * Recomputed from IS_PAY in onCreate; it guards the interstitial calls in this class.
     */
    private static Boolean IS_ADMOB = true;

    private InterstitialAd mInterstitialAd;

    /**
     * Frame counts handed to HoloMaker: N_FREE under the free lic_type code and N_ALL under the
     * premium one. Both are static and are rewritten by the tasks.
     */
    private static int N_FREE = 90;
    private static int N_ALL = 3600;

    /**
     * Licence code that both tasks compare for equality to choose the frame count; onCreate sets
     * it from IS_PAY.
     */
    private long lic_type = 2351234;

    boolean is_ad4share_last_vid = false;

    /**
     * IS_PIC is true after a picture pick and false after a video pick; the layout, convert,
     * preview and share paths branch on it.
     */
    private boolean IS_PIC, use_watermark = false;
    public boolean preview_active = false;
    private boolean useCV = true;


    private Bitmap bitmap;

    private Typeface typeFace_n;
    private Typeface typeFace_h;
    private boolean is_vv_paused = false;
    /**
     * wait_time is the minimum gap in milliseconds between a tap that pauses the video and a tap
     * that resumes it.
     */
    private int wait_time = 500, position = 0;
    private int w_frame, h_frame, x_frame, y_frame;
    /**
     * Scale bar geometry: minWidth is a sixth of the screen width, maxWidth the full width,
     * widthPerPercent the width per SeekBar unit, and baseWidth the width at progress 0. With
     * w_screen 1080 these are 180, 1080, 9 and 180; the initial 1s are replaced in onCreate.
     */
    float dx_frame, dy_frame, minWidth = 1, maxWidth = 1, widthPerPercent = 1, baseWidth = 1;

    /**
     * Converter built anew on each task run; handleResult reads its frame_index for the debug
     * popup.
     */
    private HoloMaker holomaker;

    /**
     * Opens a chooser for openable image content, and the result arrives in onActivityResult under
     * FILE_SELECT_CODE. If no app can handle the intent, a toast is shown instead.
     */
    private void showFileChooser() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);

        try {
            startActivityForResult(
                    Intent.createChooser(intent, getResources().getString(R.string.pic_filechooser)),
                    FILE_SELECT_CODE);
        } catch (ActivityNotFoundException ex) {
            Toast.makeText(this, "Please install a File Manager.",
                    Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Same as showFileChooser but for video content, and with the same request code, so
     * onActivityResult tells the two apart by the returned Uri and its type rather than by the
     * code.
     */
    private void showVideoChooser() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("video/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);

        try {
            startActivityForResult(
                    Intent.createChooser(intent, getResources().getString(R.string.vid_filechooser)),
                    FILE_SELECT_CODE);
        } catch (ActivityNotFoundException ex) {
            Toast.makeText(this, "Please install a File Manager.",
                    Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Handles returns from the share chooser and from both content choosers. After a share it
     * shows a loaded interstitial whatever the resultCode is. After a pick with RESULT_OK it
     * stores uri, resets the rotation and sets up either the picture or the video view; super is
     * called last in every case.
     */
    @Override
    protected void onActivityResult(final int requestCode,
                                    final int resultCode,
                                    final Intent intent_conv) {
        switch (requestCode) {
            case SHARE_REQUEST_CODE:
                if (logLevel == LEVEL_DEBUG) {
                    Log.d(TAG, "__ SHARE_REQUEST");
                }
                if (IS_ADMOB) {
                    ad_sub_type = 0;

                    if (mInterstitialAd.isLoaded()) {
                        mInterstitialAd.show();
                    } else {
                        Log.e(TAG, "interstitial ad not loaded in time!");
                    }
                }
                break;
            case FILE_SELECT_CODE:
                if (resultCode == RESULT_OK) {
                    uri = intent_conv.getData();

                    // A new pick starts unrotated, and the convert button refuses rotated
                    // pictures.
                    current_rotation = 0;
                    pyramid_plane.setVisibility(View.VISIBLE);

                    // The branch is chosen by a substring of the whole URI or by the resolved
                    // MIME type. A URI with neither only makes the pyramid plane visible.
                    String picked_type = String.valueOf(getContentResolver().getType(uri));
                    if (uri.toString().contains("image") || picked_type.startsWith("image")) {

                        iv.setAlpha(0.6f);
                        imgLayout.setVisibility(View.VISIBLE);
                        vidLayout.setVisibility(View.INVISIBLE);
                        pyramidLayout.setVisibility(View.VISIBLE);
                        imgLayout.bringToFront();

                        rotateButton.setVisibility(View.VISIBLE);

                        convertButton.setVisibility(View.VISIBLE);
                        scaleBar.setVisibility(View.VISIBLE);

                        // A millisecond timestamp names the temporary copy here and later the
                        // output, e.g. 1500000000000_pic.png and 1500000000000_holoported.mp4 in
                        // the preview and share paths.
                        last_exported_raw_pic_name = Long.toString(System.currentTimeMillis());

                        // The copy gets a .png name whatever the source format; OpenCV's imread
                        // chooses the decoder from the file content, not from the extension.
                        fileExtension = "png";

                        // Copies the picked content into folder so that OpenCV can open it by
                        // path; the next lines read that copy back.
                        saveFile(getApplicationContext(), last_exported_raw_pic_name + "_pic." + fileExtension, uri, folder.toString(), last_exported_raw_pic_name + "_pic." + fileExtension);

                        Log.i(TAG, "URI: " + uri.toString());
                        // Read with the default colour flag, so cv_img_mat is a three-channel BGR
                        // image whose rows and cols give the height and width used for sizing.
                        cv_img_mat = opencv_imgcodecs.imread(folder.toString() + "/" + last_exported_raw_pic_name + "_pic." + fileExtension);
                        img_size = cv_img_mat.size();

                        // The view shows the picture straight from the Uri, while cv_img_mat holds
                        // the decoded copy used for sizing and conversion.
                        iv.setImageURI(uri);
                        IS_PIC = true;

                        // A failure while sizing is logged, and the margins below are still
                        // applied with the current dx_frame and dy_frame.
                        try {
                            reshape_frame2pyramid();
                            if (logLevel == LEVEL_DEBUG) {
                                Log.d(TAG, "update_ 2: reshape_frame2pyramid ok");
                            }
                        } catch (Exception e) {
                            Log.e(TAG, "problem with reshape... " + e.toString());
                            if (logLevel == LEVEL_DEBUG) {
                                Log.d(TAG, "update_ 2: reshape_frame2pyramid fail!");
                            }
                        }

                        update_imageview(dx_frame, dy_frame);

                    } else if (uri.toString().contains("video") || picked_type.startsWith("video")) {

                        imgLayout.setVisibility(View.INVISIBLE);
                        vidLayout.setVisibility(View.VISIBLE);
                        pyramidLayout.setVisibility(View.VISIBLE);
                        vidLayout.bringToFront();

                        rotateButton.setVisibility(View.INVISIBLE);

                        convertButton.setVisibility(View.VISIBLE);
                        scaleBar.setVisibility(View.VISIBLE);

                        // Playback starts before the size is known; the onPrepared callback below
                        // does the layout once the MediaPlayer reports the video dimensions.
                        vv.setVideoURI(uri);

                        IS_PIC = false;

                        vv.bringToFront();
                        // White background while the video prepares; onPrepared switches it to
                        // transparent.
                        vv.setBackgroundColor(Color.WHITE);
                        vv.setZOrderOnTop(false);

                        vv.start();

                        vv.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                            public void onPrepared(MediaPlayer mp) {

                                // The position is kept for onResume, and the duration appears in
                                // the debug success popup.
                                videoPosition = mp.getCurrentPosition();
                                vidDuration = mp.getDuration();

                                if (logLevel == LEVEL_DEBUG) {
                                    Log.d(TAG, "rec: vid_duration: " + Integer.toString(vidDuration));
                                }

                                vidWidth = mp.getVideoWidth();
                                vidHeight = mp.getVideoHeight();

                                // vidWidth and vidHeight are stored just above because
                                // reshape_frame2pyramid divides by vidWidth.
                                reshape_frame2pyramid();

                                update_imageview(dx_frame, dy_frame);

                                // Setting progress 50 fires the scale listener, which resizes to
                                // baseWidth + 50 * widthPerPercent; with w_screen 1080 that is 180
                                // + 450 = 630 px wide.
                                scaleBar.setProgress(50);
                                vv.setBackgroundColor(Color.TRANSPARENT);
                            }
                        });
                    }
                }
                break;
        }

        super.onActivityResult(requestCode, resultCode, intent_conv);
    }

    /**
     * Copies the mask asset into the cache directory on first use and loads it as a Mat. Later
     * calls skip the copy because the cached file exists. If the file is still missing after a
     * failed copy, the error is printed and mask keeps its previous value.
     */
    public void create_mask() {
        File mask_destination = new File(getApplicationContext().getCacheDir() + "/" + "holoportdroid_mask2_1080x540.png");
        InputStream is = null;
        if (!mask_destination.exists()) {
            try {
                is = getApplicationContext().getAssets().open("holoportdroid_mask2_1080x540.png");

                int size = is.available();

                byte[] buffer = new byte[size];

                is.read(buffer);

                is.close();

                FileOutputStream fos = new FileOutputStream(mask_destination);
                fos.write(buffer);
                fos.close();
            } catch (FrameGrabber.Exception ex) {
                throw new RuntimeException(ex);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        if (mask_destination.exists()) {
            // IMREAD_GRAYSCALE gives a single-channel Mat whatever the file's colour format.
            mask = opencv_imgcodecs.imread(mask_destination.getAbsolutePath(), opencv_imgcodecs.IMREAD_GRAYSCALE);
            if (logLevel == LEVEL_DEBUG) {
                Log.d(TAG, "mask set");
            }
        }
    }

    /**
     * Same caching scheme as create_mask for the watermark asset; the cached copy is reused on
     * later runs.
     */
    public void create_watermark() {
        File watermark_destination = new File(getApplicationContext().getCacheDir() + "/" + "holoport_app_wm_center_200_b.png");
        InputStream is = null;
        if (!watermark_destination.exists()) {
            try {
                is = getApplicationContext().getAssets().open("holoport_app_wm_center_200_b.png");

                int size = is.available();

                byte[] buffer = new byte[size];

                is.read(buffer);

                is.close();

                FileOutputStream fos = new FileOutputStream(watermark_destination);
                fos.write(buffer);
                fos.close();
            } catch (FrameGrabber.Exception ex) {
                throw new RuntimeException(ex);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        if (watermark_destination.exists()) {
            // loaded unchanged, so it keeps its alpha channel
            watermark = opencv_imgcodecs.imread(watermark_destination.getAbsolutePath(), opencv_imgcodecs.IMREAD_UNCHANGED);
            if (logLevel == LEVEL_DEBUG) {
                Log.d(TAG, "watermark set");
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_holo_port, menu);
        return true;
    }

    /**
     * A virtual document has no byte stream of its own. This method asks the provider for the
     * document's flags and tests FLAG_VIRTUAL_DOCUMENT. Non-document Uris and devices below KitKat
     * give false, and a query with no row counts as flags 0.
     */
    private static boolean isVirtualFile(Context con, Uri uri) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            if (!DocumentsContract.isDocumentUri(con, uri)) {
                return false;
            }

            Cursor cursor = con.getContentResolver().query(
                    uri,
                    new String[]{Document.COLUMN_FLAGS},
                    null, null, null);

            int flags = 0;
            if (cursor.moveToFirst()) {
                flags = cursor.getInt(0);
            }
            cursor.close();

            return (flags & Document.FLAG_VIRTUAL_DOCUMENT) != 0;
        } else {
            return false;
        }
    }

    /**
     * Opens a virtual document by asking the provider which stream types it can convert to under
     * mimeTypeFilter, then opening the first type offered. If no type matches, it raises
     * FileNotFoundException, which saveFile turns into a false result.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    private static InputStream getInputStreamForVirtualFile(Context con, Uri uri, String mimeTypeFilter)
            throws IOException {

        ContentResolver resolver = con.getContentResolver();

        String[] openableMimeTypes = resolver.getStreamTypes(uri, mimeTypeFilter);

        if (openableMimeTypes == null ||
                openableMimeTypes.length < 1) {
            throw new FileNotFoundException();
        }

        AssetFileDescriptor fd = resolver
                .openTypedAssetFileDescriptor(uri, openableMimeTypes[0], null);

        return fd.createInputStream();
    }

    /**
     * @param url The input url for which to return a MIME type.
     * @return The MIME type for the given url, or null if none could be determined.
     */
    private static String getMimeType(String url) {
        String type = null;
        // The extension is taken from the text after the last dot, so 1500000000000_vid.mp4 gives
        // mp4 and then video/mp4.
        String extension = MimeTypeMap.getFileExtensionFromUrl(url);
        if (extension != null) {
            type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        }
        return type;
    }

    /**
     * Returns false when the destination directory cannot be created or replaced, or when reading
     * or writing fails. The errors are printed as well.
     */
    public static boolean saveFile(Context con, String sourceFilename, Uri uri, String destinationDir, String destinationFilename) {
        InputStream inputStream = null;
        boolean failed = false;

        BufferedInputStream bis = null;
        BufferedOutputStream bos = null;
        try {
            // A virtual document needs a typed stream; its MIME type is guessed from
            // sourceFilename's extension, not from the Uri.
            if (isVirtualFile(con, uri)) {
                inputStream = getInputStreamForVirtualFile(con, uri, getMimeType(sourceFilename));
            } else {
                inputStream = con.getContentResolver().openInputStream(uri);
            }

            // The destination must be a directory. A missing one is created, and a plain file at
            // that path is deleted and replaced by a directory; if either step fails, false is
            // returned after the finally block closes the input.
            File destinationFile = new File(destinationDir);
            if (!destinationFile.exists()) {
                if (!destinationFile.mkdirs()) {
                    return false;
                }
            } else if (!destinationFile.isDirectory()) {
                boolean success = replaceFileWithDir(destinationDir);
                if (!success) {
                    return false;
                }
            }

            final String destinationPath = destinationDir + File.separator + destinationFilename;

            // available() only hints at the size. The buffer is at least 8192 bytes, and the loop
            // reads until end of stream, so a short or zero hint does not cut the copy short.
            int initial_bytes_to_copy = inputStream.available();

            bis = new BufferedInputStream(inputStream);
            bos = new BufferedOutputStream(new FileOutputStream(destinationPath));

            byte[] buf = new byte[Math.max(initial_bytes_to_copy, 8192)];
            int len;
            while ((len = bis.read(buf)) != -1) {
                bos.write(buf, 0, len);
            }
        } catch (FrameGrabber.Exception e) {
            e.printStackTrace();
            failed = true;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            failed = true;
        } catch (IOException e) {
            e.printStackTrace();
            failed = true;
        } finally {
            // both streams are closed here; closing the input also closes its file descriptor
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            // Flushing before close writes the BufferedOutputStream's last block to the file; an
            // IOException here also marks the copy as failed.
            if (bos != null) {
                try {
                    bos.flush();
                    bos.close();
                } catch (FrameGrabber.Exception e) {
                    // ignored
                } catch (IOException e) {
                    e.printStackTrace();
                    failed = true;
                }
            }
        }

        return !failed;
    }

    /**
     * Makes destinationPath a directory: it creates the directory when the path is absent, and
     * otherwise deletes what is there and creates the directory in its place. saveFile calls it
     * only when the path exists and is not a directory.
     */
    private static boolean replaceFileWithDir(String destinationPath) {
        File destinationFile;
        boolean success;
        destinationFile = new File(destinationPath);
        if (!destinationFile.exists()) {
            success = destinationFile.mkdirs();
            if (!success) {
                return false;
            }
        } else {
            success = destinationFile.delete();
            if (!success) {
                return false;
            }
            destinationFile = new File(destinationPath);
            success = destinationFile.mkdirs();
            if (!success) {
                return false;
            }
        }
        return true;
    }

    /**
     * Java heap in use right now: total heap minus free heap, in bytes. Native memory held by
     * OpenCV Mats is not part of these Runtime figures.
     */
    public static long getUsedMemorySize() {
        long freeSize = 0L;
        long totalSize = 0L;
        long usedSize = -1L;
        Runtime info = Runtime.getRuntime();
        freeSize = info.freeMemory();
        totalSize = info.totalMemory();
        usedSize = totalSize - freeSize;

        return usedSize;
    }

    /**
     * Free heap as a fraction of the current heap, not scaled to 100; e.g. 16 MB free of 64 MB
     * gives 0.25. The tasks log it around a conversion.
     */
    public static Double getFreeMemoryPercent() {
        Runtime info = Runtime.getRuntime();
        long freeSize = info.freeMemory();
        long totalSize = info.totalMemory();


        return (freeSize * 1.0 / totalSize);
    }

    /**
     * Starts a SaveUriPicVidTask with the progress label attached. execute returns at once, so the
     * log line after it runs before the conversion has finished.
     */
    private void convert_pic_stream() {
        if (logLevel == LEVEL_DEBUG) {
            Log.d(TAG, "pic converting started....");
        }

        SaveUriPicVidTask process = new SaveUriPicVidTask();
        process.setProgressText(progressText);
        process.execute(new Integer[0]);

        if (logLevel == LEVEL_DEBUG) {
            Log.d(TAG, " - save uri *** did it");
        }
    }

    /**
     * Video counterpart of convert_pic_stream, starting a SaveUriVidTask in the same way.
     */
    private void convert() {
        if (logLevel == LEVEL_DEBUG) {
            Log.d(TAG, "converting started....");
        }

        SaveUriVidTask archivUriTask = new SaveUriVidTask();
        archivUriTask.setProgressText(progressText);
        archivUriTask.execute(new Integer[0]);

        if (logLevel == LEVEL_DEBUG) {
            Log.d(TAG, " - save uri *** did it");
        }
    }

    /**
     * Updates the progress label from broadcasts sent with ACTION; a broadcast without the
     * progress_ extra shows -1%. A receiver registered this way runs onReceive on the main thread,
     * so the label can be set directly.
     */
    protected class ProgressReceiver extends BroadcastReceiver {

        public static final String ACTION = "com.example.ACTION_SOMETHING";

        @Override
        public void onReceive(Context context, Intent intent) {
            Integer progress = intent.getIntExtra("progress_", -1);
            if (logLevel == LEVEL_DEBUG) {
                Log.d(TAG, "DrX onReceive: progress: " + Integer.toString(progress));
            }
            progressText.setText(progress.toString() + "%");
        }
    }

    private ProgressReceiver receiver;

    /**
     * Sets up ads, screen metrics, views, the scale listener, the output folder and the button
     * handlers. The order matters: the screen size is read before minWidth and maxWidth use it,
     * and folder and vid_count_text must exist before update_holovid_list runs. The
     * picture-specific controls end hidden until a pick arrives.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // These JavaCPP properties control its native memory accounting and are set before this
        // activity creates any Mat.
        System.setProperty("org.bytedeco.javacpp.maxbytes", "0");
        System.setProperty("org.bytedeco.javacpp.maxphysicalbytes", "0");

        receiver = new ProgressReceiver();
        // Paired with unregisterReceiver in onDestroy.
        registerReceiver(receiver, new IntentFilter(ProgressReceiver.ACTION));

        // Replaces the VM policy with one that detects nothing.
        StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
        StrictMode.setVmPolicy(builder.build());

        if (COMPILE_RELEASE) {
            logLevel = LEVEL_ERROR;
        }

        // IS_PAY picks one of two modes: the paid mode turns ads off and uses the premium licence
        // code, and the free mode turns ads on and uses the free code.
        if (IS_PAY) {
            IS_ADMOB = false;
            lic_type = 238272398;
        } else if (!IS_PAY) {
            IS_ADMOB = true;
            lic_type = 2351234;
        }

        // The interstitial object is created once here; onResume loads it, and
        // prepare_interstitial attaches the listener that requests a new ad after each close.
        if (IS_ADMOB) {
            if (COMPILE_RELEASE) {
                MobileAds.initialize(this, admob_id);
            } else {
                MobileAds.initialize(this, admob_test_id);

            }
            mInterstitialAd = new InterstitialAd(this);
            if (!COMPILE_RELEASE) {
                mInterstitialAd.setAdUnitId(interstitial_adunit_test_id);
            } else {
                mInterstitialAd.setAdUnitId(interstitial_adunit_id);
            }
            prepare_interstitial();
        }

        display = getWindowManager().getDefaultDisplay();
        rotation = getWindowManager().getDefaultDisplay().getOrientation();

        // From Jelly Bean MR1 on, getRealMetrics reports the full display size including system
        // bars; older devices fall back to getWidth and getHeight.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            DisplayMetrics metrics = new DisplayMetrics();
            display.getRealMetrics(metrics);

            w_screen = metrics.widthPixels;
            h_screen = metrics.heightPixels;

        } else {
            w_screen = display.getWidth();
            h_screen = display.getHeight();
        }
        if (logLevel == LEVEL_DEBUG) {
            Log.d(TAG, Integer.toString(w_screen) + "x" + Integer.toString(h_screen));
        }


        // Typefaces used by vid_count_text and by the text in both popups.
        typeFace_n = Typeface.createFromAsset(getAssets(), "fonts/helvetica_normal.ttf");
        typeFace_h = Typeface.createFromAsset(getAssets(), "fonts/helvetica_bold.otf");

        setContentView(R.layout.activity_holo_port);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        seekbarLayout = (FrameLayout) findViewById(R.id.seekbar_layout);
        buttonLayout = (LinearLayout) findViewById(R.id.button_layout);
        // Brought to front so the buttons and the SeekBar stay above the picture and video
        // layouts.
        buttonLayout.bringToFront();
        seekbarLayout.bringToFront();
        scaleText = (TextView) findViewById(R.id.scale_text);

        if (COMPILE_RELEASE) {
            scaleText.setVisibility(View.INVISIBLE);
        }

        progressText = (TextView) findViewById(R.id.progress_text);

        context = getApplicationContext();

        scaleBar = (SeekBar) findViewById(R.id.scale_bar);
        // A 0..100 range makes progress read as a percent of the span between minWidth and
        // maxWidth. The value 40 is set before the listener is attached, so it does not run the
        // sizing code.
        scaleBar.setMax(100);
        scaleBar.setProgress(40);

        // With w_screen 1080: minWidth 180, maxWidth 1080, widthPerPercent (1080 - 180) / 100 = 9.
        minWidth = w_screen * 1.0f / 6;
        maxWidth = w_screen * 1;

        widthPerPercent = (maxWidth - minWidth) / 100;
        baseWidth = minWidth;

        scaleBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            // Resizes the shown content from the bar position, keeping the source aspect ratio,
            // then moves it back to the centre. Example with w_screen 1080 and progress 40: width
            // 180 + 40 * 9 = 540, and for a 1600x1200 picture height 540 * 1200 / 1600 = 405. It
            // runs on user drags and on setProgress calls from code.
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                scale = (baseWidth + (progress * widthPerPercent));
                scaledWidth = scale;

                if (IS_PIC) {
                    // The new params keep only the width and height of the current ones;
                    // update_imageview sets the margins again at the end of this listener.
                    layoutParams = new RelativeLayout.LayoutParams(iv.getLayoutParams());

                    scaledHeight = scale * cv_img_mat.rows() / cv_img_mat.cols();

                } else {
                    layoutParams = new RelativeLayout.LayoutParams(vv.getLayoutParams());

                    scaledHeight = scale * vidHeight / vidWidth;
                }

                layoutParams.width = (int) scaledWidth;
                layoutParams.height = (int) scaledHeight;

                if (logLevel == LEVEL_DEBUG) {
                    Log.d(TAG, "rec: scale: " + Float.toString(scale));
                }

                if (logLevel == LEVEL_DEBUG) {
                    Log.d(TAG, "rec: LP w/h: " + Integer.toString(layoutParams.width) + " | " + Integer.toString(layoutParams.height));
                }


                // Integer division before the float store: (1080 - 549) / 2 = 265. The same offset
                // is computed in float in reshape_frame2pyramid, giving 265.5, which the margin
                // cast truncates to 265 again.
                dx_frame = (w1_pyramid - layoutParams.width) / 2;

                // Applies the size to the view that is showing; scaleText echoes the numbers and
                // is hidden in release builds.
                if (IS_PIC) {
                    iv.setLayoutParams(layoutParams);
                    scaleText.setText(Float.toString(scale) + " --- " + Float.toString(progress) + " --- " + Integer.toString(iv.getLayoutParams().width) + " x " + Integer.toString(iv.getLayoutParams().height));
                } else {
                    vv.setLayoutParams(layoutParams);
                    scaleText.setText(Float.toString(scale) + " --- " + Float.toString(progress) + " --- " + Integer.toString(vv.getLayoutParams().width) + " x " + Integer.toString(vv.getLayoutParams().height));
                }

                // Reapplies the margins with the new horizontal offset; dy_frame stays as
                // reshape_frame2pyramid left it.
                update_imageview(dx_frame, dy_frame);
            }
        });

        // save folder
        ABS_STORAGE_PATH = Environment.getExternalStorageDirectory().getAbsolutePath();
        // Output folder under the external storage root. It is created with mkdir, so its parent
        // must already exist.
        folder = new File(ABS_STORAGE_PATH + "/" + save_folder);
        boolean value = false;

        // value records whether mkdir created the folder in this run; it only selects the log line
        // below.
        if (!folder.exists()) {
            value = folder.mkdir();
            STORAGE_OK = true;

            if (logLevel == LEVEL_DEBUG) {
                Log.d(TAG, "Log DrX: Storage : savefolder created: " + folder.toString());
            }
        }
        if (value) {
            if (logLevel == LEVEL_DEBUG) {
                Log.d(TAG, "successfully set up save folder");
            }
        } else {
            if (logLevel == LEVEL_DEBUG) {
                Log.d(TAG, "save folder already exists");
            }
        }
        noStorageText = (TextView) findViewById(R.id.noStorageText);
        noStorageText.setVisibility(View.INVISIBLE);

        // Initial visibility: the layouts are shown, while the pyramid plane, wait view and
        // progress label stay hidden until a pick or a conversion needs them.
        pyramidLayout = (RelativeLayout) findViewById(R.id.pyramid_layout);
        pyramidLayout.setVisibility(View.VISIBLE);

        vidLayout = (RelativeLayout) findViewById(R.id.vid_layout);
        vidLayout.setVisibility(View.VISIBLE);

        imgLayout = (RelativeLayout) findViewById(R.id.img_layout);
        imgLayout.setVisibility(View.VISIBLE);

        sd_status_image_view = (ImageView) findViewById(R.id.sd_status_image_view);
        sd_status_image_view.setVisibility(View.INVISIBLE);

        toolLayout = (LinearLayout) findViewById(R.id.tool_layout);

        toolLayout.setVisibility(View.VISIBLE);
        seekbarLayout.setVisibility(View.VISIBLE);

        pyramid_plane = (ImageView) findViewById(R.id.pyramid_plane);
        pyramid_plane.setVisibility(View.INVISIBLE);

        wait_view = (ImageView) findViewById(R.id.wait_view2);
        wait_view.setVisibility(View.INVISIBLE);
        progressText.setVisibility(View.INVISIBLE);

        waitAnimation = AnimationUtils.loadAnimation(this, R.anim.rotate_and_wait);

        iv = (ImageView) findViewById(R.id.imageView);
        imgLayout.setVisibility(View.VISIBLE);
        iv.setAlpha(1.0f);

        vv = (VideoView) findViewById(R.id.videoView);
        vidLayout.setVisibility(View.INVISIBLE);

        // A tap toggles playback. A tap while playing pauses and consumes the event. A tap while
        // stopped resumes only if the video was paused by a tap or has reached its end, and only
        // if more than wait_time (500 ms) has passed since the last tap pause; a tap 300 ms after
        // pausing is ignored.
        vv.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (vv.isPlaying()) {
                    vv.pause();
                    is_vv_paused = true;
                    pauseTime = System.currentTimeMillis();
                    return true;
                } else {
                    if ((is_vv_paused) || (vv.getCurrentPosition() >= vv.getDuration())) {

                        resumeTime = System.currentTimeMillis();
                        if (resumeTime - pauseTime > wait_time) {
                            vv.start();
                            is_vv_paused = false;
                        }
                    }
                }
                return false;

            }
        });

        infoButton = (FloatingActionButton) findViewById(R.id.button_info);
        infoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Snackbar.make(view, getResources().getString(R.string.info_button_text2), Snackbar.LENGTH_LONG)
                        .setAction("Action", null).show();
                show_detail_info(getResources().getString(R.string.detail_info_header), getResources().getString(R.string.detail_info_text), false);
            }
        });

        imageButton = (FloatingActionButton) findViewById(R.id.button_image);
        imageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Snackbar.make(view, getResources().getString(R.string.pic_button_text2), Snackbar.LENGTH_LONG)
                        .setAction("Action", null).show();

                showFileChooser();
            }
        });

        videoButton = (FloatingActionButton) findViewById(R.id.button_vid);
        videoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Snackbar.make(view, getResources().getString(R.string.vid_button_text2), Snackbar.LENGTH_LONG)
                        .setAction("Action", null).show();

                showVideoChooser();
            }
        });

        instagramButton = (FloatingActionButton) findViewById(R.id.button_instagram);
        instagramButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Snackbar.make(view, getResources().getString(R.string.instagram_button_text2), Snackbar.LENGTH_LONG)
                        .setAction("Action", null).show();
            }
        });

        playButton = (FloatingActionButton) findViewById(R.id.button_play);
        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens PreviewActivity on an output if the folder holds any.
                // last_exported_raw_vid_name starts as the three-character _x_, so the length
                // check fails until a video task has stored a timestamp; until then the first
                // listed output is used.
                if (files.length > 0) {
                    Snackbar.make(view, getResources().getString(R.string.share_button_text2), Snackbar.LENGTH_LONG)
                            .setAction("Action", null).show();

                    Intent videoIntent = new Intent(getApplicationContext(), PreviewActivity.class);

                    if (last_exported_raw_vid_name.length() > 3) {
                        videoIntent.putExtra("last_vid_to_show", ABS_STORAGE_PATH + "/" + save_folder + "/" + last_exported_raw_vid_name + "_holoported.mp4");
                    } else {
                        videoIntent.putExtra("last_vid_to_show", ABS_STORAGE_PATH + "/" + save_folder + "/" + files[0].getName());
                    }
                    startActivity(videoIntent);
                } else {
                    Snackbar.make(view, getResources().getString(R.string.share_button_text2), Snackbar.LENGTH_LONG)
                            .setAction("Action", null).show();
                }
            }
        });

        vid_count_text = (TextView) findViewById(R.id.vid_count_text);
        vid_count_text.setTypeface(typeFace_n);
        vid_count_text.bringToFront();

        // Counts the existing outputs now, so the badge and the files array read by playButton are
        // ready before any tap.
        update_holovid_list();

        rotateButton = (FloatingActionButton) findViewById(R.id.button_rotate);
        rotateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Steps through 0, 90, 180 and 270, then back to 0: after 270 the sum 360 exceeds
                // 280 and resets. Only the view's rotation changes.
                current_rotation = current_rotation + 90;
                if (current_rotation > 280) {
                    current_rotation = 0;
                }

                if (IS_PIC) {
                    iv.setRotation(current_rotation);
                } else {
                    vv.setRotation(current_rotation);
                }

                // Release builds append a degree sign to the angle in the message.
                if (COMPILE_RELEASE) {
                    Snackbar.make(view, getResources().getString(R.string.rotate_button_text2) + " >> total: " + Integer.toString(current_rotation) + "\u00b0", Snackbar.LENGTH_LONG)
                            .setAction("Action", null).show();
                } else {
                    Snackbar.make(view, getResources().getString(R.string.rotate_button_text2) + "  >> " + Integer.toString(current_rotation), Snackbar.LENGTH_LONG)
                            .setAction("Action", null).show();
                }
            }
        });

        convertButton = (FloatingActionButton) findViewById(R.id.button_convert);
        convertButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Snackbar.make(view, getResources().getString(R.string.convert_button_text2), Snackbar.LENGTH_LONG)
                        .setAction("Action", null).show();

                // Pictures convert only when unrotated; a rotated picture shows the pro info popup
                // instead. Videos convert directly, since the rotate button is hidden for them.
                if (IS_PIC) {
                    if (current_rotation == 0) {
                        convert_pic_stream();
                    } else {
                        Snackbar.make(view, getResources().getString(R.string.snackbar_info_pro_text), Snackbar.LENGTH_LONG)
                                .setAction("Action", null).show();
                        show_pro_info(getResources().getString(R.string.info_pro_header), getResources().getString(R.string.info_pro_text), false);
                    }
                } else {
                    convert();
                }
            }
        });

        // These stay hidden until onActivityResult shows them after a pick, so convert cannot
        // start before uri is set.
        rotateButton.setVisibility(View.INVISIBLE);
        convertButton.setVisibility(View.INVISIBLE);

        scaleBar.setVisibility(View.INVISIBLE);


    }

    /**
     * Unregisters the receiver registered in onCreate; System.gc only requests a collection.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        unregisterReceiver(receiver);

        System.gc();

    }

    /**
     * Saves the playback position for onResume, pauses, and detaches the ad listener; onResume
     * attaches a new one.
     */
    @Override
    protected void onPause() {
        super.onPause();

        if (logLevel == LEVEL_DEBUG) {
            Log.d(TAG, "run: onPause called");
        }

        super.onPause();
        videoPosition = vv.getCurrentPosition();
        vv.pause();

        if (IS_ADMOB) {
            if (mInterstitialAd != null) {
                mInterstitialAd.setAdListener(null);
            }
        }
    }

    /**
     * Resumes from the position saved in onPause, recounts the outputs, which a finished
     * conversion may have changed, and loads a fresh interstitial with its listener.
     */
    @Override
    protected void onResume() {
        super.onResume();

        if (logLevel == LEVEL_DEBUG) {
            Log.d(TAG, "run: onResume called");
        }

        vv.seekTo(videoPosition);
        vv.start();
        update_holovid_list();

        if (IS_ADMOB) {
            prepare_interstitial();
            mInterstitialAd.loadAd(new AdRequest.Builder()
                    .build());
        }


    }

    /**
     * Handles the overflow menu. Exit finishes the activity and ends the process, the privacy
     * entry opens the page that matches IS_PAY in a browser, and terms opens the terms page. Every
     * id, matched or not, then falls through to super.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_exit) {
            // System.exit ends the process right after finish, so onDestroy may not run.
            finish();
            System.exit(0);
        }

        if (id == R.id.action_privacy_policy) {
            if (IS_PAY) {
                Uri webpage = Uri.parse("http://www.app-maker.example/HoloPort_pro_PrivacyPolicy.html");
                Intent intent = new Intent(Intent.ACTION_VIEW, webpage);
                startActivity(intent);
            } else {
                Uri webpage = Uri.parse("http://www.app-maker.example/HoloPort_free_PrivacyPolicy.html");
                Intent intent = new Intent(Intent.ACTION_VIEW, webpage);
                startActivity(intent);
            }
        }

        if (id == R.id.action_terms) {

            Uri webpage = Uri.parse("http://www.app-maker.example/HoloPort_TermsOfUse.html");

            Intent intent = new Intent(Intent.ACTION_VIEW, webpage);
            startActivity(intent);
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Set to 0 before the interstitial shown after sharing and to 1 before the one shown from the
     * result popup.
     */
    private int ad_sub_type = 0;

    /**
     * Converts the picked picture off the main thread. onPreExecute swaps the tools for a spinner
     * and a progress label. saveInBackground runs on the worker thread and returns 1 on success, 0
     * on a getType NullPointerException or a FrameGrabber failure, and -1 on any other exception.
     * handleResult restores the UI on the main thread. The task relies on the copy written in
     * onActivityResult and on the sizes left by reshape_frame2pyramid and the scale bar.
     */
    public class SaveUriPicVidTask extends AsyncTask {
        long startTime = System.currentTimeMillis();
        boolean failed = false;
        TextView progressText;

        @Override
        protected Object doInBackground(Object[] params) {
            // execute is given an Integer[], which arrives here as params, so the cast holds.
            return saveInBackground((Integer[]) params);
        }

        @Override
        protected void onProgressUpdate(Object[] progress) {
            updateProgress((Integer[]) progress);
        }

        @Override
        protected void onPostExecute(Object o) {
            // The worker returns an Integer boxed as Object through the raw AsyncTask type.
            handleResult((Integer) o);

        }

        public void setProgressText(TextView progressText) {
            this.progressText = progressText;
        }

        protected void updateProgress(Integer... progress) {

            super.onProgressUpdate(progress);

            if (progressText != null) {
                progressText.setText(progress[0].toString() + "%");
            }
        }

        protected Integer saveInBackground(Integer... params) {
            ContentResolver cr;
            String this_vid_type = "";

            try {
                cr = getApplicationContext().getContentResolver();

                try {
                    // The content type is only logged; a NullPointerException here ends the task
                    // with 0.
                    this_vid_type = cr.getType(uri);

                } catch (NullPointerException e) {
                    Log.e(TAG, "rec: cannot get type! " + e.toString());
                    return 0;
                }

                if (logLevel == LEVEL_DEBUG) {
                    Log.d(TAG, "DrX: vid_type: " + this_vid_type.toLowerCase());
                }

                this.failed = false;

                if (logLevel == LEVEL_DEBUG) {
                    Log.d(TAG, "DrX: - SavePicTask:memory = " + getFreeMemoryPercent().toString());
                }

                // Named by the same timestamp that the preview and share paths use to find the
                // picture output.
                holomaker = new HoloMaker(last_exported_raw_pic_name, context);

                // The mask and watermark are loaded here on the worker thread, before their Mats
                // are handed over below.
                create_mask();
                create_watermark();

                holomaker.setMask(mask);
                holomaker.setFrame_rate(24.0);

                holomaker.setWatermark(watermark);

                // The geometry comes from the on-screen layout: the pyramid plane's measured size
                // and the content's horizontal offset within it, truncated to int (e.g. 265.5
                // becomes 265).
                holomaker.setPyramid_h(h_pyramid);
                holomaker.setPyramid_w(w1_pyramid);

                holomaker.setGap_x((int) dx_frame);
                holomaker.setGap_y(1);

                if (lpHeight > lpWidth) {
                    if (logLevel == LEVEL_DEBUG) {
                        Log.d(TAG, "case_ 1");
                    }
                    holomaker.setScaled_h((int) scaledHeight);
                    holomaker.setScaled_w((int) scaledWidth);
                } else {
                    if (logLevel == LEVEL_DEBUG) {
                        Log.d(TAG, "case_ 2");
                    }
                    holomaker.setScaled_h((int) scaledHeight);
                    holomaker.setScaled_w((int) scaledWidth);
                }

                holomaker.setCv_img_mat(cv_img_mat);

                // Picture runs render a fixed count: N_ALL and N_FREE both become 90, so either
                // licence code yields 90 frames at the 24.0 frame rate set above. N_FREE is
                // static, so later video runs under the free code read this value too.
                FRAMES_TO_RENDER_TRIAL = 90;
                N_ALL = FRAMES_TO_RENDER_TRIAL;
                N_FREE = FRAMES_TO_RENDER_TRIAL;

                if (lic_type == 2351234) {
                    holomaker.setN_frames2convert(N_FREE);

                } else if (lic_type == 238272398) {
                    holomaker.setN_frames2convert(N_ALL);
                    if (logLevel == LEVEL_DEBUG) {
                        Log.d(TAG, "rec: Premium license n_all = " + Integer.toString(N_ALL));
                    }
                }

                if (logLevel == LEVEL_DEBUG) {
                    Log.d(TAG, "DrX: - starting holoport process = " + getFreeMemoryPercent().toString());
                }

                // Runs the conversion synchronously on this worker thread; the copy is deleted
                // below only if this call returns normally.
                holomaker.load_pic_ffmpeg();

                // remove the temporary copy of the picture
                File pic_file_ = new File(folder.toString() + "/" + last_exported_raw_pic_name + "_pic." + fileExtension);
                pic_file_.delete();

                return 1;

            } catch (FrameGrabber.Exception e) {
                this.failed = true;
                Log.e(TAG, "SaveUriVidTask: doinbackground: " + e.toString());

                if (logLevel == LEVEL_DEBUG) {
                    Log.d(TAG, "DrX: - SavePicTask:memory = " + getFreeMemoryPercent().toString());
                }

                return 0;
            } catch (Exception e) {
                Log.e(TAG, "cannot get getFreeMemory " + e.toString());
                return -1;
            }
        }

        /**
         * Runs on the main thread after saveInBackground. The elapsed time is truncated to whole
         * seconds, so 4,750 ms shows as 4. The wait view is cleared and the tools are shown again
         * in every case, and the output count is refreshed at the end.
         */
        protected void handleResult(Integer result) {
            long estimatedTime = System.currentTimeMillis() - startTime;
            Long secs = estimatedTime / 1000;

            if (logLevel == LEVEL_DEBUG) {
                Log.d(TAG, "rec: result:" + result.toString());
            }

            if (failed) {
                noStorageText.setVisibility(View.VISIBLE);
                sd_status_image_view.setImageResource(R.drawable.microsd_full_64);
                sd_status_image_view.setVisibility(View.VISIBLE);

            } else {
                noStorageText.setVisibility(View.INVISIBLE);
                sd_status_image_view.setImageResource(R.drawable.microsd_64);
                sd_status_image_view.setVisibility(View.INVISIBLE);
            }

            if (logLevel == LEVEL_DEBUG) {
                Log.d(TAG, "saving finished... : " + secs.toString() + " seconds!");
            }

            wait_view.clearAnimation();
            wait_view.setVisibility(View.INVISIBLE);
            progressText.setVisibility(View.INVISIBLE);

            toolLayout.setVisibility(View.VISIBLE);
            seekbarLayout.setVisibility(View.VISIBLE);

            // Only result 1 opens the success popup with its share and play buttons; in debug
            // builds the popup also lists the processing time, frames rendered, N_ALL, frame rate
            // and duration.
            if (result == 1) {
                if (COMPILE_RELEASE) {
                    show_detail_info(getResources().getString(R.string.vid_success_title), getResources().getString(R.string.vid_success_text), true);
                } else {
                    show_detail_info(getResources().getString(R.string.vid_success_title), getResources().getString(R.string.vid_success_text) + System.lineSeparator() + "| ProcTime: " + secs.toString() + "| Frames: " + holomaker.frame_index + "| n_all = " + Integer.toString(N_ALL) + "| fps = " + Double.toString(frameRate) + "| vid_duration = " + Integer.toString(vidDuration), true);
                }
            } else if (result == -1) {
                Log.e(TAG, "result -1");
            } else {
                Log.e(TAG, "result else");
            }

            if (logLevel == LEVEL_DEBUG) {

                Toast.makeText(HoloPort2.this, secs.toString() + " seconds!", Toast.LENGTH_LONG).show();
                Log.d(TAG, "DrX: - onPostExecute:memory = " + getFreeMemoryPercent().toString());
            }
            update_holovid_list();

        }

        /**
         * Runs on the main thread before the worker starts. Hiding the tools and the SeekBar keeps
         * the convert button and the scale bar out of reach while the worker reads the shared
         * sizes; the spinning wait view and the progress label take their place.
         */
        @Override
        protected void onPreExecute() {
            toolLayout.setVisibility(View.INVISIBLE);
            seekbarLayout.setVisibility(View.INVISIBLE);
            noStorageText.setVisibility(View.INVISIBLE);

            sd_status_image_view.setVisibility(View.VISIBLE);

            wait_view.bringToFront();
            wait_view.startAnimation(waitAnimation);
            wait_view.setVisibility(View.VISIBLE);
            progressText.bringToFront();
            progressText.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Video counterpart of SaveUriPicVidTask, with the same UI steps and result codes. Its worker
     * copies the picked video to a timestamp_vid.mp4 file, reads the duration and capture frame
     * rate from that copy, configures HoloMaker, and deletes the copy after the conversion.
     */
    public class SaveUriVidTask extends AsyncTask {
        long startTime = System.currentTimeMillis();
        boolean failed = false;
        TextView progressText;

        @Override
        protected Object doInBackground(Object[] params) {
            return saveInBackground((Integer[]) params);
        }

        @Override
        protected void onProgressUpdate(Object[] progress) {
            updateProgress((Integer[]) progress);
        }

        @Override
        protected void onPostExecute(Object o) {
            handleResult((Integer) o);

        }

        public void setProgressText(TextView progressText) {
            this.progressText = progressText;
        }

        protected void updateProgress(Integer... progress) {

            super.onProgressUpdate(progress);

            if (progressText != null) {
                progressText.setText(progress[0].toString() + "%");
            }
        }

        protected Integer saveInBackground(Integer... params) {
            ContentResolver cr;
            String this_vid_type = "";


            try {

                cr = getApplicationContext().getContentResolver();
                try {
                    this_vid_type = cr.getType(uri);


                } catch (NullPointerException e) {
                    Log.e(TAG, "rec: cannot get type! " + e.toString());
                    return 0;
                }

                // The timestamp is stored before the copy so that playButton and the result popup
                // can later build the matching _holoported.mp4 path.
                last_exported_raw_vid_name = Long.toString(System.currentTimeMillis());

                if (logLevel == LEVEL_DEBUG) {
                    Log.d(TAG, "DrX: vid_type: " + this_vid_type.toLowerCase());
                }

                if (this_vid_type.toLowerCase().contains("webm")) {
                    HoloPort2.saveFile(getApplicationContext(), last_exported_raw_vid_name + "_vid.mp4", uri, folder.toString(), last_exported_raw_vid_name + "_vid.mp4");
                } else {
                    HoloPort2.saveFile(getApplicationContext(), last_exported_raw_vid_name + "_vid.mp4", uri, folder.toString(), last_exported_raw_vid_name + "_vid.mp4");
                }


                this.failed = false;

                if (logLevel == LEVEL_DEBUG) {
                    Log.d(TAG, "DrX: - SavePicTask:memory = " + getFreeMemoryPercent().toString());
                }

                // Metadata comes from the local copy, not from the Uri. The duration is in
                // milliseconds, and a missing one throws and ends the task with -1.
                // Integer.parseInt fails on a missing or fractional capture rate such as 29.97,
                // and then 30 is used.
                media_meta_data = new MediaMetadataRetriever();
                media_meta_data.setDataSource(folder + "/" + last_exported_raw_vid_name + "_vid.mp4");
                vidDuration = Integer.parseInt(media_meta_data.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
                try {
                    frameRate = Integer.parseInt(media_meta_data.extractMetadata(MediaMetadataRetriever.METADATA_KEY_CAPTURE_FRAMERATE));
                } catch (Exception e) {
                    frameRate = 30;
                }
                media_meta_data.release();

                holomaker = new HoloMaker(last_exported_raw_vid_name, context);

                create_mask();
                create_watermark();

                holomaker.setMask(mask);
                holomaker.setFrame_rate(frameRate);

                holomaker.setWatermark(watermark);
                holomaker.setPyramid_h(h_pyramid);
                holomaker.setPyramid_w(w1_pyramid);

                if (scaledWidth < scaledHeight) {
                    if (logLevel == LEVEL_DEBUG) {
                        Log.d(TAG, "case_ 3");
                    }
                    holomaker.setScaled_h((int) scaledHeight);
                    holomaker.setScaled_w((int) scaledWidth);
                } else {
                    if (logLevel == LEVEL_DEBUG) {
                        Log.d(TAG, "case_ 4");
                    }
                    holomaker.setScaled_h((int) scaledHeight);
                    holomaker.setScaled_w((int) scaledWidth);
                }

                holomaker.setGap_x((int) dx_frame);
                holomaker.setGap_y(1);

                FRAMES_TO_RENDER_TRIAL = 72;
                // whole seconds times frame rate
                N_ALL = (int) ((vidDuration / 1000) * frameRate);
                // Example: 12,500 ms at 30 fps gives N_ALL = 12 * 30 = 360, with the half second
                // dropped. The free code uses N_FREE instead (90 unless a picture run changed it),
                // and the premium code uses N_ALL.
                if (lic_type == 2351234) {
                    holomaker.setN_frames2convert(N_FREE);

                } else if (lic_type == 238272398) {
                    holomaker.setN_frames2convert(N_ALL);
                    if (logLevel == LEVEL_DEBUG) {
                        Log.d(TAG, "rec: Premium license n_all = " + Integer.toString(N_ALL));
                    }
                }

                // Dispatches on IS_PIC; convert() starts this task only when IS_PIC is false.
                if (IS_PIC) {
                    holomaker.load_pic_ffmpeg();
                } else {
                    holomaker.load_vid_ffmpeg();
                }

                // The temporary copy is removed once the conversion returns normally; on an
                // exception it stays in the folder.
                File vid_file_ = new File(folder.toString() + "/" + last_exported_raw_vid_name + "_vid.mp4");
                vid_file_.delete();

                return 1;

            } catch (FrameGrabber.Exception e) {
                this.failed = true;
                Log.e(TAG, "SaveUriVidTask: doinbackground: " + e.toString());

                if (logLevel == LEVEL_DEBUG) {
                    Log.d(TAG, "DrX: - SavePicTask:memory = " + getFreeMemoryPercent().toString());
                }

                return 0;
            } catch (Exception e) {
                Log.e(TAG, "cannot get getFreeMemory " + e.toString());
                return -1;
            }

        }

        /**
         * Same restoration as in the picture task; results 0 and -1 only skip the success popup.
         */
        protected void handleResult(Integer result) {
            long estimatedTime = System.currentTimeMillis() - startTime;

            Long secs = estimatedTime / 1000;

            if (logLevel == LEVEL_DEBUG) {
                Log.d(TAG, "rec: result:" + result.toString());
            }

            if (failed) {
                noStorageText.setVisibility(View.VISIBLE);
                sd_status_image_view.setImageResource(R.drawable.microsd_full_64);
                sd_status_image_view.setVisibility(View.VISIBLE);

            } else {
                noStorageText.setVisibility(View.INVISIBLE);
                sd_status_image_view.setImageResource(R.drawable.microsd_64);
                sd_status_image_view.setVisibility(View.INVISIBLE);
            }

            if (logLevel == LEVEL_DEBUG) {
                Log.d(TAG, "saving finished... : " + secs.toString() + " seconds!");
            }

            wait_view.clearAnimation();
            wait_view.setVisibility(View.INVISIBLE);
            progressText.setVisibility(View.INVISIBLE);

            toolLayout.setVisibility(View.VISIBLE);
            seekbarLayout.setVisibility(View.VISIBLE);

            if (result == 1) {
                if (COMPILE_RELEASE) {
                    show_detail_info(getResources().getString(R.string.vid_success_title), getResources().getString(R.string.vid_success_text), true);
                } else {
                    show_detail_info(getResources().getString(R.string.vid_success_title), getResources().getString(R.string.vid_success_text) + System.lineSeparator() + "| ProcTime: " + secs.toString() + "| Frames: " + holomaker.frame_index + "| n_all = " + Integer.toString(N_ALL) + "| fps = " + Double.toString(frameRate) + "| vid_duration = " + Integer.toString(vidDuration), true);
                }
            }

            if (logLevel == LEVEL_DEBUG) {
                Toast.makeText(HoloPort2.this, secs.toString() + " seconds!", Toast.LENGTH_LONG).show();
            }

            if (logLevel == LEVEL_DEBUG) {
                Log.d(TAG, "DrX: - onPostExecute:memory = " + getFreeMemoryPercent().toString());
            }
            update_holovid_list();

        }

        /**
         * Same switch to the wait view as in SaveUriPicVidTask.
         */
        @Override
        protected void onPreExecute() {
            toolLayout.setVisibility(View.INVISIBLE);
            seekbarLayout.setVisibility(View.INVISIBLE);
            noStorageText.setVisibility(View.INVISIBLE);

            sd_status_image_view.setVisibility(View.VISIBLE);

            wait_view.bringToFront();
            wait_view.startAnimation(waitAnimation);
            wait_view.setVisibility(View.VISIBLE);
            progressText.bringToFront();
            progressText.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Names of the last copies and outputs, set to millisecond timestamps by onActivityResult
     * (picture) and by SaveUriVidTask (video). The initial short placeholders show that no run has
     * happened yet, and playButton tests the video one by its length.
     */
    private String last_exported_raw_vid_name = "_x_";
    private String last_exported_raw_pic_name = "y";
    private boolean STORAGE_OK = true;
    /**
     * Outputs found by update_holovid_list; playButton reads its length and first entry.
     */
    private File[] files;

    /**
     * Lays freshly picked content out over the pyramid plane and fixes the shared sizes that the
     * scale bar and the tasks use. It resets the bar to 41, derives scaledWidth from it, computes
     * a height that keeps the source aspect ratio, and centres the content horizontally with
     * dx_frame, while dy_frame places it a sixth of the screen height down.
     */
    private void reshape_frame2pyramid() {

        // getY includes any translation. The width and height come from the last layout pass and
        // are 0 if the plane has not been measured yet.
        y_pyramid = (int) pyramid_plane.getY();

        w1_pyramid = pyramid_plane.getWidth();


        h_pyramid = pyramid_plane.getHeight();

        if (IS_PIC) {
            // These params are written directly, without a new layout pass. lpHeight and lpWidth
            // record them, and the ratios below are computed for the debug log.
            iv.getLayoutParams().width = (int) scaledHeight;

            iv.getLayoutParams().height = (int) scaledWidth;

            int bmp_h = img_size.height();
            int bmp_w = img_size.width();
            ratio = bmp_h * 1.0 / bmp_w;

            int h1 = iv.getHeight();
            int w1 = iv.getWidth();

            iv_ratio = h1 * 1.0 / w1;

            lpHeight = iv.getLayoutParams().height;
            lpWidth = iv.getLayoutParams().width;

            lp_ratio = lpHeight * 1.0 / lpWidth;

            if (logLevel == LEVEL_DEBUG) {
                Log.d(TAG, "iv:iv =========================================");

                Log.d(TAG, "iv:iv LP width0=" + Double.toString(iv.getLayoutParams().width));
                Log.d(TAG, "iv:iv width0=" + Double.toString(iv.getWidth()));
                Log.d(TAG, "iv:bmp width0=" + Double.toString(img_size.width()));
                Log.d(TAG, "iv:iv ===");
                Log.d(TAG, "iv:iv LP height0=" + Double.toString(iv.getLayoutParams().height));
                Log.d(TAG, "iv:iv height0=" + Double.toString(iv.getHeight()));
                Log.d(TAG, "iv:bmp height0=" + Double.toString(img_size.height()));
                Log.d(TAG, "iv:iv ===");

                Log.d(TAG, "iv: LP_ratio0=" + Double.toString(lp_ratio));
                Log.d(TAG, "iv: iv_ratio0=" + Double.toString(iv_ratio));
                Log.d(TAG, "iv: bmp_ratio0=" + Double.toString(ratio));
            }

            lpHeight = iv.getLayoutParams().height;
            lpWidth = iv.getLayoutParams().width;


        } else {
            vv.getLayoutParams().width = (int) scaledHeight;

            vv.getLayoutParams().height = (int) scaledWidth;

            int bmp_h = vidHeight;
            int bmp_w = vidWidth;
            ratio = bmp_h * 1.0 / bmp_w;

            int h1 = vv.getHeight();
            int w1 = vv.getWidth();

            vv_ratio = h1 * 1.0 / w1;

            lpHeight = vv.getLayoutParams().height;
            lpWidth = vv.getLayoutParams().width;

            lp_ratio = lpHeight * 1.0 / lpWidth;

            if (logLevel == LEVEL_DEBUG) {
                Log.d(TAG, "vv:vv =========================================");

                Log.d(TAG, "vv:vv LP width0=" + Double.toString(vv.getLayoutParams().width));
                Log.d(TAG, "vv:vv width0=" + Double.toString(vv.getWidth()));
                Log.d(TAG, "vv:vid width0=" + Double.toString(vidWidth));
                Log.d(TAG, "vv:vv ===");
                Log.d(TAG, "vv:vv LP height0=" + Double.toString(vv.getLayoutParams().height));
                Log.d(TAG, "vv:vv height0=" + Double.toString(vv.getHeight()));
                Log.d(TAG, "vv:vid height0=" + Double.toString(vidHeight));
                Log.d(TAG, "vv:vv ===");

                Log.d(TAG, "vv: LP_ratio0=" + Double.toString(lp_ratio));
                Log.d(TAG, "vv: vv_ratio0=" + Double.toString(vv_ratio));
                Log.d(TAG, "vv: bmp_ratio0=" + Double.toString(ratio));
            }

            lpHeight = vv.getLayoutParams().height;
            lpWidth = vv.getLayoutParams().width;

        }

        if (IS_PIC) {

            iv.requestLayout();

            iv.getLayoutParams().width = img_size.width();
            iv.getLayoutParams().height = img_size.height();


            // For a picture, h_frame and w_frame are the view's measured size from the last layout
            // pass, not the params just set.
            h_frame = iv.getHeight();
            w_frame = iv.getWidth();

            if (logLevel == LEVEL_DEBUG) {
                Log.d(TAG, "iv:iv ===");
                Log.d(TAG, "iv: w_frame:" + Integer.toString(w_frame));
                Log.d(TAG, "iv: h_frame:" + Integer.toString(h_frame));
                Log.d(TAG, "iv: x_frame0:" + Integer.toString(x_frame));
                Log.d(TAG, "iv: y_frame0:" + Integer.toString(y_frame));
                Log.d(TAG, "iv: y_pyramid: " + Integer.toString(y_pyramid));
                Log.d(TAG, "iv: w1_pyramid: " + Integer.toString(w1_pyramid));
                Log.d(TAG, "iv: h_pyramid:" + Integer.toString(h_pyramid));
            }

            // auto_scale is only written to the debug log.
            float auto_scale = h_pyramid * 1.0f / h_frame;
            if (logLevel == LEVEL_DEBUG) {
                Log.d(TAG, "iv: auto_scale:" + Float.toString(auto_scale));
            }
        } else {

            vv.requestLayout();
            // For a video, the params take the video size with the sides swapped, and h_frame and
            // w_frame are read back from them, so h_frame equals vidWidth.
            vv.getLayoutParams().width = vidHeight;
            vv.getLayoutParams().height = vidWidth;

            vv.bringToFront();

            h_frame = vv.getLayoutParams().height;


            w_frame = vv.getLayoutParams().width;


            if (logLevel == LEVEL_DEBUG) {
                Log.d(TAG, "vv:vv ===");
                Log.d(TAG, "vv: w_frame:" + Integer.toString(w_frame));
                Log.d(TAG, "vv: h_frame:" + Integer.toString(h_frame));
                Log.d(TAG, "vv: x_frame0:" + Integer.toString(x_frame));
                Log.d(TAG, "vv: y_frame0:" + Integer.toString(y_frame));
                Log.d(TAG, "vv: y_pyramid: " + Integer.toString(y_pyramid));
                Log.d(TAG, "vv: w1_pyramid: " + Integer.toString(w1_pyramid));
                Log.d(TAG, "vv: h_pyramid:" + Integer.toString(h_pyramid));
            }

            float auto_scale = h_pyramid * 1.0f / h_frame;
            if (logLevel == LEVEL_DEBUG) {
                Log.d(TAG, "vv: auto_scale:" + Float.toString(auto_scale));
            }


        }

        // setProgress notifies the scale listener when the value changes, so the listener's sizing
        // runs here with the earlier sizes; the lines below then recompute the layout for progress
        // 41.
        scaleBar.setProgress(41);

        w2_pyramid = (int) (w1_pyramid * 1.0 / 6.0);
        // With w1_pyramid 1080 this is 1080 * 8 / 58 = 148.96, truncated to 148; it is only
        // logged.
        w2_pyramid = (int) (w1_pyramid * 1.0 * 8 / 58);

        // The same constants as in onCreate, recomputed from w_screen: with 1080 px and progress
        // 41, scaledWidth = 180 + 41 * 9 = 549.
        minWidth = w_screen * 1.0f / 6;
        maxWidth = w_screen * 1;

        widthPerPercent = (maxWidth - minWidth) / 100;
        baseWidth = minWidth;
        scaledWidth = (baseWidth + (scaleBar.getProgress() * widthPerPercent));


        if (IS_PIC) {
            layoutParams = new RelativeLayout.LayoutParams(iv.getLayoutParams());

            // Width over height here; the swap below then restores the picture's proportions. A
            // 1600x1200 image at rotation 0: scaledHeight = 549 * 1600 / 1200 = 732, h_frame_new
            // 732, w_frame_new 549. The layout becomes 732 wide by 549 tall, which is 4:3 like the
            // source.
            scaledHeight = (baseWidth + (scaleBar.getProgress() * widthPerPercent)) * img_size.width() / img_size.height();


            // Rotation 90 or 270 swaps the two sides. onActivityResult resets current_rotation to
            // 0 before calling this method, so from there the first case is taken.
            if ((current_rotation == 0) || (current_rotation == 180)) {
                h_frame_new = (int) scaledHeight;
                w_frame_new = (int) scaledWidth;
            } else {
                w_frame_new = (int) scaledHeight;
                h_frame_new = (int) scaledWidth;
            }

        } else {
            layoutParams = new RelativeLayout.LayoutParams(vv.getLayoutParams());

            // For a video the height keeps the source ratio: a 1920x1080 clip at 549 px wide gives
            // 549 * 1080 / 1920 = 308.8.
            scaledHeight = (baseWidth + (scaleBar.getProgress() * widthPerPercent)) * vidHeight / vidWidth;

        }

        if (logLevel == LEVEL_DEBUG) {
            Log.d(TAG, "vv: y_pyramid" + Integer.toString(y_pyramid));
            Log.d(TAG, "vv: w1_pyramid" + Integer.toString(w1_pyramid));
            Log.d(TAG, "vv: h_pyramid" + Integer.toString(h_pyramid));
            Log.d(TAG, "vv: y_frame" + Integer.toString(y_frame));
            Log.d(TAG, "vv: w_frame" + Integer.toString(w_frame));
            Log.d(TAG, "vv: h_frame" + Integer.toString(h_frame));
            Log.d(TAG, "vv: w_frame_new" + Double.toString(w_frame_new));
            Log.d(TAG, "vv: h_frame_new" + Double.toString(h_frame_new));
            Log.d(TAG, "vv: w2_pyramid" + Double.toString(w2_pyramid));
        }

        if (IS_PIC) {
            // The swap here turns the stored sizes back into width and height: h_frame_new becomes
            // the view width and w_frame_new its height.
            iv.getLayoutParams().width = h_frame_new;
            iv.getLayoutParams().height = w_frame_new;
            // The conversion reads scaledWidth and scaledHeight as the shown width and height.
            scaledWidth = h_frame_new;
            scaledHeight = w_frame_new;

            if (logLevel == LEVEL_DEBUG) {
                Log.d(TAG, "iv:screen w=" + Integer.toString(w_screen));
                Log.d(TAG, "iv:screen h=" + Integer.toString(h_screen));
                Log.d(TAG, "iv:pyramid w1=" + Integer.toString(w1_pyramid));
                Log.d(TAG, "iv:pyramid w2=" + Integer.toString(w2_pyramid));
                Log.d(TAG, "iv:pyramid h=" + Integer.toString(h_pyramid));
                Log.d(TAG, "iv: w=" + Float.toString(iv.getWidth()));
                Log.d(TAG, "iv: h=" + Float.toString(iv.getHeight()));
                Log.d(TAG, "iv: trans_x=" + Float.toString(iv.getTranslationX()));
                Log.d(TAG, "iv: x=" + Float.toString(iv.getX()));
                Log.d(TAG, "iv: top=" + Float.toString(iv.getTop()));
                Log.d(TAG, "iv: left=" + Float.toString(iv.getLeft()));
                Log.d(TAG, "iv: right=" + Float.toString(iv.getRight()));
                Log.d(TAG, "iv: bottom=" + Float.toString(iv.getBottom()));

                Log.d(TAG, "iv: w_frame=" + Integer.toString(w_frame));
                Log.d(TAG, "iv: h_frame=" + Integer.toString(h_frame));
                Log.d(TAG, "iv: img_layout w=" + Float.toString(imgLayout.getWidth()));
                Log.d(TAG, "iv: img_layout h=" + Float.toString(imgLayout.getHeight()));
                Log.d(TAG, "iv: img_layout trans_x=" + Float.toString(imgLayout.getTranslationX()));
                Log.d(TAG, "iv: img_layout x=" + Float.toString(imgLayout.getX()));
                Log.d(TAG, "iv: img_layout top=" + Float.toString(imgLayout.getTop()));
                Log.d(TAG, "iv: img_layout left=" + Float.toString(imgLayout.getLeft()));
                Log.d(TAG, "iv: img_layout right=" + Float.toString(imgLayout.getRight()));
                Log.d(TAG, "iv: img_layout bottom=" + Float.toString(imgLayout.getBottom()));
            }

            // Horizontal centring inside the pyramid plane: with w1_pyramid 1080 and a width of
            // 732 this is (1080 - 732) / 2 = 174.
            dx_frame = (w1_pyramid - iv.getLayoutParams().width) * 1.0f / 2;
            // Integer division happens before the float store, so h_screen 2200 gives 366, not
            // 366.67. update_imageview gives the pyramid plane the same top margin.
            dy_frame = (h_screen / 6);

            update_imageview(dx_frame, dy_frame);

            if (logLevel == LEVEL_DEBUG) {
                Log.d(TAG, "iv:iv ===");
                Log.d(TAG, "iv:iv ===");

                Log.d(TAG, "iv:iv LP width1=" + Double.toString(iv.getLayoutParams().width));
                Log.d(TAG, "iv:iv width1=" + Double.toString(iv.getWidth()));
                Log.d(TAG, "iv:bmp width1=" + Double.toString(img_size.width()));
                Log.d(TAG, "iv:iv ===");
                Log.d(TAG, "iv:iv LP height1=" + Double.toString(iv.getLayoutParams().height));
                Log.d(TAG, "iv:iv height1=" + Double.toString(iv.getHeight()));
                Log.d(TAG, "iv:bmp height1=" + Double.toString(img_size.height()));
                Log.d(TAG, "iv:iv ===");

                Log.d(TAG, "iv: LP_ratio1=" + Double.toString(lp_ratio));
                Log.d(TAG, "iv: iv_ratio1=" + Double.toString(iv_ratio));
                Log.d(TAG, "iv: bmp_ratio1=" + Double.toString(ratio));

                Log.d(TAG, "iv: dx_frame=" + Float.toString(dx_frame));
                Log.d(TAG, "iv: dy_frame=" + Float.toString(dy_frame));

            }

            // Kept for SaveUriPicVidTask, which compares the two before passing the scaled sizes.
            lpHeight = iv.getLayoutParams().height;
            lpWidth = iv.getLayoutParams().width;


        } else {

            vv.getLayoutParams().width = h_frame_new;
            vv.getLayoutParams().height = w_frame_new;



            if (logLevel == LEVEL_DEBUG) {
                Log.d(TAG, "vv: screen w=" + Integer.toString(w_screen));
                Log.d(TAG, "vv: screen h=" + Integer.toString(h_screen));
                Log.d(TAG, "vv: pyramid w1=" + Integer.toString(w1_pyramid));
                Log.d(TAG, "vv: pyramid w2=" + Integer.toString(w2_pyramid));
                Log.d(TAG, "vv: pyramid h=" + Integer.toString(h_pyramid));
                Log.d(TAG, "vv: w=" + Float.toString(vv.getWidth()));
                Log.d(TAG, "vv: h=" + Float.toString(vv.getHeight()));
                Log.d(TAG, "vv: trans_x=" + Float.toString(vv.getTranslationX()));
                Log.d(TAG, "vv: x=" + Float.toString(vv.getX()));
                Log.d(TAG, "vv: top=" + Float.toString(vv.getTop()));
                Log.d(TAG, "vv: left=" + Float.toString(vv.getLeft()));
                Log.d(TAG, "vv: right=" + Float.toString(vv.getRight()));
                Log.d(TAG, "vv: bottom=" + Float.toString(vv.getBottom()));

                Log.d(TAG, "vv: w_frame=" + Integer.toString(w_frame));
                Log.d(TAG, "vv: h_frame=" + Integer.toString(h_frame));
            }

            // The video is centred the same way, from the width just written to its params.
            dx_frame = (w1_pyramid - vv.getLayoutParams().width) * 1.0f / 2;
            dy_frame = (h_screen / 6);

            update_imageview(dx_frame, dy_frame);

            if (logLevel == LEVEL_DEBUG) {

                Log.d(TAG, "vv:vv ===");
                Log.d(TAG, "vv:vv ===");

                Log.d(TAG, "vv:vv LP width1=" + Double.toString(vv.getLayoutParams().width));
                Log.d(TAG, "vv:vv width1=" + Double.toString(vv.getWidth()));
                Log.d(TAG, "vv:vid width1=" + Double.toString(vidWidth));
                Log.d(TAG, "vv:vv ===");
                Log.d(TAG, "vv:vv LP height1=" + Double.toString(vv.getLayoutParams().height));
                Log.d(TAG, "vv:vv height1=" + Double.toString(vv.getHeight()));
                Log.d(TAG, "vv:bmp height1=" + Double.toString(vidHeight));
                Log.d(TAG, "vv:vv ===");

                Log.d(TAG, "vv: LP_ratio1=" + Double.toString(lp_ratio));
                Log.d(TAG, "vv: vv_ratio1=" + Double.toString(vv_ratio));
                Log.d(TAG, "vv: bmp_ratio1=" + Double.toString(ratio));

                Log.d(TAG, "vv: dx_frame=" + Float.toString(dx_frame));
                Log.d(TAG, "vv: dy_frame=" + Float.toString(dy_frame));

            }

            lpHeight = vv.getLayoutParams().height;
            lpWidth = vv.getLayoutParams().width;
        }

    }

    /**
     * Positions the shown view and the pyramid plane. The view gets left margin dx_frame and top
     * margin dy_frame, and the plane gets only the top margin, so both share the same top offset.
     * The float arguments shadow the fields of the same name and are truncated to int. The new
     * params are built from the ViewGroup.LayoutParams type, so only width and height carry over,
     * and earlier margins and rules are reset.
     */
    private void update_imageview(float dx_frame, float dy_frame) {

        if (logLevel == LEVEL_DEBUG) {
            Log.d(TAG, "update_ 1: update_imageview");
        }

        if (IS_PIC) {
            layoutParams = new RelativeLayout.LayoutParams(iv.getLayoutParams());

            layoutParams.setMargins(
                    (int) dx_frame,
                    (int) dy_frame,
                    0,
                    0
            );
            iv.setLayoutParams(layoutParams);
        } else {
            layoutParams = new RelativeLayout.LayoutParams(vv.getLayoutParams());

            layoutParams.setMargins(
                    (int) dx_frame,
                    (int) dy_frame,
                    0,
                    0
            );
            vv.setLayoutParams(layoutParams);
        }

        pyramidLayoutParams = new RelativeLayout.LayoutParams(pyramid_plane.getLayoutParams());
        pyramidLayoutParams.setMargins(
                0,
                (int) (dy_frame * 1),
                0,
                0
        );
        pyramid_plane.setLayoutParams(pyramidLayoutParams);
    }

    /**
     * Scales by densityDpi / 160 (DENSITY_DEFAULT): at 480 dpi, 10 dp becomes 30 px.
     */
    public static float convertDpToPixel(final float dp, final Context context) {
        return dp * ((float) context.getResources().getDisplayMetrics().densityDpi / DisplayMetrics.DENSITY_DEFAULT);
    }

    /**
     * Inverse of convertDpToPixel: at 480 dpi, 30 px becomes 10 dp.
     */
    public static float convertPixelsToDp(float px, Context context) {
        return px / ((float) context.getResources().getDisplayMetrics().densityDpi / DisplayMetrics.DENSITY_DEFAULT);
    }

    /**
     * Root views of the last inflated popups; each call to show_detail_info or show_pro_info
     * replaces its view.
     */
    private View info_view, info_pro_view;

    /**
     * Shows a centred popup 82% of the screen wide, with the header and text in the bundled
     * typefaces; w_screen 1080 gives 885 px (885.6 truncated). OK dismisses it and, when ads are
     * on and one is loaded, shows the interstitial. use_buttons adds share and play buttons that
     * act on the newest output of the kind given by IS_PIC.
     */
    private void show_detail_info(String header_info, String info, boolean use_buttons) {

        Integer LAYOUT_WIDTH_INT = Double.valueOf(w_screen * 0.82).intValue();
        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        info_view = inflater.inflate(R.layout.info_detail, null);

        // Focusable, so the popup takes touches and the back key while it is shown.
        final PopupWindow pw = new PopupWindow(info_view, LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, true);

        if (pw.isShowing()) {
            pw.dismiss();

            if (logLevel == LEVEL_DEBUG) {
                Log.d(TAG, "pw1 dismissed...");
            }
        } else {
            pw.setWidth(LAYOUT_WIDTH_INT);

            pw.showAtLocation(info_view, Gravity.CENTER, 0, 0);

            TextView detail_text_view = (TextView) info_view.findViewById(R.id.detail_text);
            detail_text_view.setTypeface(typeFace_n);
            detail_text_view.setText(info);

            TextView header_label = (TextView) info_view.findViewById(R.id.result_title_label);
            header_label.setTypeface(typeFace_h);
            header_label.setText(header_info);

            FloatingActionButton okButton = (FloatingActionButton) info_view.findViewById(R.id.result_ok_button);
            FloatingActionButton b4share = (FloatingActionButton) info_view.findViewById(R.id.share_last_button);
            FloatingActionButton b4play = (FloatingActionButton) info_view.findViewById(R.id.play_last_button);

            okButton.setOnClickListener(new View.OnClickListener() {

                public void onClick(View v) {
                    pw.dismiss();

                    if (IS_ADMOB) {
                        ad_sub_type = 1;

                        // The ad is shown only if it has already loaded; otherwise the popup just
                        // closes.
                        if (mInterstitialAd.isLoaded()) {
                            mInterstitialAd.show();
                        }
                    }

                    if (logLevel == LEVEL_DEBUG) {
                        Log.d(TAG, "dismissed...");
                    }

                }

            });

            if (use_buttons) {
                b4play.setVisibility(View.VISIBLE);
                b4share.setVisibility(View.VISIBLE);

                // Share goes straight to share_last_vid, without the ad step that shareLastVid
                // adds.
                b4share.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        share_last_vid();
                        if (logLevel == LEVEL_DEBUG) {
                            Log.d(TAG, "share...");
                        }
                    }
                });

                b4play.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // The preview path is built from the last timestamp of the current content
                        // kind, which matches the name share_last_vid uses.
                        Intent videoIntent = new Intent(getApplicationContext(), PreviewActivity.class);

                        if (IS_PIC) {
                            videoIntent.putExtra("last_vid_to_show", ABS_STORAGE_PATH + "/" + save_folder + "/" + last_exported_raw_pic_name + "_holoported.mp4");

                        } else {
                            videoIntent.putExtra("last_vid_to_show", ABS_STORAGE_PATH + "/" + save_folder + "/" + last_exported_raw_vid_name + "_holoported.mp4");

                        }

                        startActivity(videoIntent);

                        if (logLevel == LEVEL_DEBUG) {
                            Log.d(TAG, "play...");
                        }
                    }
                });
            } else {
                b4play.setVisibility(View.INVISIBLE);

                b4share.setVisibility(View.INVISIBLE);
            }

        }
    }

    /**
     * Lists folder for files ending in _holoported.mp4, stores them in files, and shows their
     * count on vid_count_text. Called in onCreate, in onResume and after each conversion.
     */
    private void update_holovid_list() {
        files = folder.listFiles(new FileFilter() {
            @Override
            public boolean accept(File file) {
                return file.getPath().endsWith("_holoported.mp4");
            }
        });
        // null when the folder cannot be listed; then no video is counted
        if (files == null) files = new File[0];

        if (logLevel == LEVEL_DEBUG) {
            Log.d("Files", "Size: " + files.length);
        }
        for (int i = 0; i < files.length; i++) {
            if (logLevel == LEVEL_DEBUG) {
                Log.d("Files", "FileName:" + files[i].getName());
            }
        }

        if (files.length < 9) {
            vid_count_text.setText(" " + Integer.toString(files.length) + " ");
        } else {
            vid_count_text.setText(" " + Integer.toString(files.length) + " ");
        }
    }

    /**
     * Shows a loaded interstitial when ads are on; if none is loaded, or ads are off, it shares at
     * once.
     */
    private void shareLastVid() {

        if (logLevel == LEVEL_DEBUG) {
            Log.d(TAG, "__ shareLastVid");
        }

        if (IS_ADMOB) {
            ad_sub_type = 0;

            if (mInterstitialAd.isLoaded()) {
                mInterstitialAd.show();
            } else {
                Log.e(TAG, "interstitial ad not loaded in time!");
                share_last_vid();
            }
        } else {
            share_last_vid();
        }


    }

    private void share_last_vid() {

        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("video/mp4");
        share.putExtra(Intent.EXTRA_TEXT,
                "See my latest hologram video! It was holoported by Acme's HoloPort! =)");

        if (IS_PIC) {
            share.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(ABS_STORAGE_PATH + "/" + save_folder + "/" + last_exported_raw_pic_name + "_holoported.mp4")));

        } else {
            share.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(ABS_STORAGE_PATH + "/" + save_folder + "/" + last_exported_raw_vid_name + "_holoported.mp4")));

        }

        startActivityForResult(Intent.createChooser(share, "Share your last vid!"), SHARE_REQUEST_CODE);

    }

    /**
     * Attaches a listener whose onAdClosed requests the next ad, so an interstitial can be shown
     * again after one is closed. onPause removes the listener, and onResume calls this method
     * again before loading.
     */
    private void prepare_interstitial() {
        mInterstitialAd.setAdListener(new AdListener() {

            @Override
            public void onAdLoaded() {
                if (logLevel == LEVEL_DEBUG) {
                    Log.d(TAG, "__ onAdLoaded");
                }
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
            }

            @Override
            public void onAdOpened() {
            }

            @Override
            public void onAdLeftApplication() {
            }

            @Override
            public void onAdClosed() {
                if (logLevel == LEVEL_DEBUG) {
                    Log.d(TAG, "__ prepare_interstitial onAdClosed");
                }
                Log.e(TAG, "__ prepare_interstitial onAdClosed");

                // load the next ad once this one is closed
                mInterstitialAd.loadAd(new AdRequest.Builder().build());
            }
        });
    }

    /**
     * Same popup scheme as show_detail_info, but with the pro layout and a single OK button, and
     * no ad is shown when it is dismissed.
     */
    private void show_pro_info(String header_info, String info, boolean use_buttons) {

        Integer LAYOUT_WIDTH_INT = Double.valueOf(w_screen * 0.82).intValue();

        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        info_pro_view = inflater.inflate(R.layout.info_pro_detail, null);

        final PopupWindow pw = new PopupWindow(info_pro_view, LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, true);

        if (pw.isShowing()) {
            pw.dismiss();

            if (logLevel == LEVEL_DEBUG) {
                Log.d(TAG, "pw1 dismissed...");
            }
        } else {
            pw.setWidth(LAYOUT_WIDTH_INT);

            pw.showAtLocation(info_pro_view, Gravity.CENTER, 0, 0);

            TextView detail_text_view = (TextView) info_pro_view.findViewById(R.id.detail_text);
            detail_text_view.setTypeface(typeFace_n);
            detail_text_view.setText(info);

            TextView header_label = (TextView) info_pro_view.findViewById(R.id.result_title_label);
            header_label.setTypeface(typeFace_h);
            header_label.setText(header_info);

            FloatingActionButton okButton = (FloatingActionButton) info_pro_view.findViewById(R.id.result_ok_button);

            okButton.setOnClickListener(new View.OnClickListener() {

                public void onClick(View v) {
                    pw.dismiss();

                    if (logLevel == LEVEL_DEBUG) {
                        Log.d(TAG, "dismissed...");
                    }

                }

            });

        }

    }

    // Back navigation is disabled.
    @Override
    public void onBackPressed() {
    }

}
