/*
 * Plays saved hologram videos from the _HoloPort folder on external storage full screen, one after
 * another, with an optional AdMob banner. onCreate lists the files ending in _holoported.mp4,
 * picks the start video from an intent extra, and wires the back, share and delete buttons. The
 * completion listener then moves the shared current_vid_index through the files array and wraps at
 * its end. The delete popup's handlers change that same index, vid_to_play and files, then re-list
 * the folder and restart the VideoView. onPause and onResume keep the playback position and the
 * banner in step with the activity.
 */
package at.evlavo.holoport;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.StrictMode;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.VideoView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;

import java.io.File;
import java.io.FileFilter;

/**
 * One activity instance owns the playlist state: files, current_vid_index and vid_to_play are read
 * and written by onCreate, the completion listener and the delete handlers, all on the UI thread.
 */
public class PreviewActivity extends AppCompatActivity {

    //Media stuff
    private VideoView fullscreen_vid;
    /**
     * Reused for existence checks only; a missing file is logged, and playback is still attempted.
     */
    private File file;
    /**
     * Absolute path of the video that is loaded or about to be loaded; shareVid and the delete
     * handlers act on this path.
     */
    private String vid_to_play = "";
    /**
     * Result of update_holovid_list. File.listFiles gives no order guarantee, and it returns null
     * when the folder is missing or cannot be read.
     */
    private File[] files;
    private LinearLayout.LayoutParams lp;

    //Debug mode: Debugging ON/OFF
    private static int LEVEL_DEBUG = 1;
    private static int LEVEL_ERROR = 0;
    /**
     * Debug logging runs only when this equals LEVEL_DEBUG; with LEVEL_ERROR, only the Log.e calls
     * outside those checks still write.
     */
    private static int logLevel = LEVEL_ERROR;

    //Publishing/Versions
    private static boolean COMPILE_RELEASE = true;
    /**
     * When true, onCreate turns IS_ADMOB off and the "delete all" button deletes instead of
     * showing the info popup.
     */
    private static boolean IS_PAY = false;

    //Buttons
    private FloatingActionButton button_back;
    private FloatingActionButton button_share;
    private FloatingActionButton button_delete;

    //App name, console logging tag
    private static String TAG = "HoloPort Preview: ";

    private LinearLayout adViewContainer;

    //AdMob stuff
    private AdView mAdView;
    private String admob_id = "YOUR_ADMOB_APP_ID";//real id
    /**
     * Passed to MobileAds.initialize when COMPILE_RELEASE is false.
     */
    private String admob_test_id = "ca-app-pub-3940256099942544~3347511713";//test id

    private static String banner_adunit_id = "YOUR_BANNER_AD_UNIT_ID";
    /**
     * The banner unit is taken from the layout's AdView; neither banner field is read in this
     * class.
     */
    private static String banner_adunit_test_id = "ca-app-pub-3940256099942544/6300978111";

    //Fonts
    private Typeface typeFace_h, typeFace_n;

    //App version, AdMob or PAY
    private static boolean IS_ADMOB = true;

    //Screen and layout stuff
    private View delete_view;
    private Display display;
    private View info_pro_view;

    //Operation flags
    private boolean is_deleting = false;
    //Touch parameters
    private boolean is_vv_paused = false;
    /**
     * Time of the last tap that paused the video; the touch listener compares later taps against
     * it.
     */
    long lastPauseMillis = System.currentTimeMillis();
    long lastTouchMillis = System.currentTimeMillis();
    /**
     * A tap sends a down event and then an up event. The down event pauses the video, and the up
     * event comes a few milliseconds later. Without this gap, that up event would start the video
     * again at once.
     */
    private int wait_time = 500; //cut off touch for 500 ms after pause

    /**
     * Saved in onPause and used by onResume's seekTo. It stays 0 until the first pause, so the
     * first onResume seeks to the start.
     */
    private int pausePosition = 0;
    private String last_vid_to_show = "";
    private String previous_vid_played = "";
    /**
     * Root of external storage; save_folder is appended to it to build folder.
     */
    private String ABS_STORAGE_PATH = "";
    private File folder;
    /**
     * Index into files of the video now showing; it is valid only while files is non-null and
     * non-empty.
     */
    private int current_vid_index = 0;
    /**
     * Filled from the real display size by get_screen_parameters before any popup or ad margin
     * uses them.
     */
    private int w_screen = 0, h_screen = 0;
    private static String save_folder = "_HoloPort";
    private int rotation;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // The window feature must be requested before setContentView, or Android throws.
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_preview);

        //set immersive fullscreen flag
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);//hide statusbar

        // getSupportActionBar can return null with a theme that has no action bar; here a bar is
        // expected.
        ActionBar actionBar = getSupportActionBar();
        actionBar.hide();

        //get screen params
        get_screen_parameters();

        StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
        StrictMode.setVmPolicy(builder.build());

        //PAY/AdMob stuff
        if (IS_PAY) {
            // IS_ADMOB is static, so once switched off it stays off for the rest of the process.
            IS_ADMOB = false; //only one version can be active!
        }

        if (IS_ADMOB) {
            if (COMPILE_RELEASE) {
                MobileAds.initialize(this,
                        admob_id);//release (real) build
            } else {
                MobileAds.initialize(this,
                        admob_test_id);//developer (test) build
            }

            adViewContainer = (LinearLayout) findViewById(R.id.adViewContainer);

            try {
                lp = (LinearLayout.LayoutParams) adViewContainer.getLayoutParams();
                // Shifts the ad container left by half the real screen height. For example,
                // h_screen 1920 gives a margin of -960.
                lp.setMarginStart(-h_screen / 2);
                adViewContainer.setLayoutParams(lp);
            } catch (Exception setadex) {
                Log.d(TAG, "adview onload error: " + setadex.toString());
            }

            // Sample AdMob app ID: ca-app-pub-3940256099942544~3347511713
            mAdView = (AdView) findViewById(R.id.mAdView);
            mAdView.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    // Code to be executed when an ad finishes loading.
                    if (logLevel == LEVEL_DEBUG) {
                        Log.d(TAG, "__ onAdLoaded");
                    }

                    // On ad load the margin is recomputed from the resource display metrics. These
                    // can be smaller than the real metrics used in onCreate when system bars are
                    // excluded, so the offset can change after load.
                    DisplayMetrics dm = getBaseContext().getResources().getDisplayMetrics();
                    int screen_width = dm.widthPixels;
                    int screen_height = dm.heightPixels;

                    try {
                        lp = (LinearLayout.LayoutParams) adViewContainer.getLayoutParams();
                        lp.setMarginStart(-screen_height / 2);
                        adViewContainer.setLayoutParams(lp);
                    } catch (Exception setadex) {
                        Log.d(TAG, "adview onload error: " + setadex.toString());
                    }
                }

                @Override
                public void onAdFailedToLoad(int errorCode) {
                    // Code to be executed when an ad request fails.
                    if (logLevel == LEVEL_DEBUG) {
                        Log.e(TAG, "__ onAdFailedToLoad");
                    }
                }

                @Override
                public void onAdOpened() {
                    // Code to be executed when an ad opens an overlay that
                    // covers the screen.
                    if (logLevel == LEVEL_DEBUG) {
                        Log.d(TAG, "__ onAdOpened");
                    }
                }

                @Override
                public void onAdLeftApplication() {
                    // Code to be executed when the user has left the app.
                    if (logLevel == LEVEL_DEBUG) {
                        Log.d(TAG, "__ onAdLeftApplication");
                    }
                }

                @Override
                public void onAdClosed() {
                    // Code to be executed when when the user is about to return
                    // to the app after tapping on an ad.
                    if (logLevel == LEVEL_DEBUG) {
                        Log.d(TAG, "__ onAdClosed");
                    }
                }
            });

            AdRequest adRequest = new AdRequest.Builder().build();
            mAdView.loadAd(adRequest);
        }

        //get path to holovid folders
        ABS_STORAGE_PATH = Environment.getExternalStorageDirectory().getAbsolutePath();
        // The playlist lives in <external storage>/_HoloPort.
        folder = new File(ABS_STORAGE_PATH + "/" + save_folder);

        // The caller must put this extra; it is dereferenced below without a null check.
        last_vid_to_show = this.getIntent().getStringExtra("last_vid_to_show");

        //get a list of HoloVids inside /_HoloPort
        update_holovid_list();

        //check if we received a file or the full directory. Must contain "_x_" to be identified
        if (last_vid_to_show.contains("_x_")) {//then it is the full directory
            //pick the first vid in the list
            current_vid_index = 0;

            // This branch needs files to be non-null and to hold at least one entry, since it
            // reads files[0].
            vid_to_play = folder.toString() + "/" + files[current_vid_index].getName();
        } else {//it was a file, so forward it to be displayed
            // A single file was given. The loop matches by name only and keeps the last match. If
            // no entry matches, the index stays 0, so the next completion moves on to files[1].
            vid_to_play = last_vid_to_show;
            // the next videos follow the given one's place in the list
            for (int i = 0; i < files.length; i++) {
                if (files[i].getName().equals(new File(vid_to_play).getName())) current_vid_index = i;
            }
        }

        if (logLevel == LEVEL_DEBUG) {
            Log.d(TAG, "Last Vid to show: " + last_vid_to_show);
            Log.d(TAG, "Last Vid to show: vid_to_play: " + vid_to_play);
        }

        //check if this file exists
        file = new File(last_vid_to_show);
        // Checks the raw extra, not vid_to_play; in the directory case this is the folder-like
        // string and may not exist as a file.
        if (!file.exists()) {
            Log.e(TAG, "onCreate: file does not exist: " + last_vid_to_show);
        }

        //load fonts
        typeFace_n = Typeface.createFromAsset(getAssets(), "fonts/helvetica_normal.ttf");
        // Bold face for popup titles; the normal face is for popup body text.
        typeFace_h = Typeface.createFromAsset(getAssets(), "fonts/helvetica_bold.otf");

        button_back = (FloatingActionButton) findViewById(R.id.back_button);
        button_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The ad is paused and destroyed before leaving, so it does not run after this
                // activity is gone.
                if (IS_ADMOB) {
                    if (mAdView != null) {
                        mAdView.pause();
                        mAdView.destroy();
                    }
                }
                finish();
                Intent intent = new Intent(getApplicationContext(), HoloPort2.class);
                // CLEAR_TOP returns to an existing HoloPort2 in the task, closing the activities
                // above it, instead of stacking a new copy.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }
        });

        button_share = (FloatingActionButton) findViewById(R.id.share_button3);
        button_share.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                shareVid();
            }
        });

        button_delete = (FloatingActionButton) findViewById(R.id.delete_button);
        button_delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The video is paused while the dialog is open. The dialog's close and "delete
                // all" handlers restart it, and so does closing it with back or an outside tap.
                fullscreen_vid.pause();
                show_delete_dialog();
            }
        });

        fullscreen_vid = (VideoView) findViewById(R.id.fullscreen_vid);

        fullscreen_vid.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Tapping while the video plays pauses it and stamps the pause time; returning
                // true consumes the event.
                if (fullscreen_vid.isPlaying()) {
                    fullscreen_vid.pause();
                    is_vv_paused = true;
                    lastPauseMillis = System.currentTimeMillis();
                    return true;
                } else {
                    // Resume is allowed after a tap pause or once the video has reached its end.
                    // Example: a pause at 1000 ms and an up event at 1120 ms give 120, which is
                    // not over 500, so it stays paused; a tap at 3000 ms gives 2000 and restarts
                    // it.
                    if (is_vv_paused || (fullscreen_vid.getCurrentPosition() >= fullscreen_vid.getDuration())) {
                        lastTouchMillis = System.currentTimeMillis();
                        if ((lastTouchMillis - lastPauseMillis) > wait_time) {
                            fullscreen_vid.start();
                            is_vv_paused = false;
                        }
                    }
                }
                // Events that do not pause the video are passed on to the view's own touch
                // handling.
                return false;
            }
        });

        //play stream
        fullscreen_vid.setVideoPath(vid_to_play);
        fullscreen_vid.bringToFront();
        // The white background stands over the video surface until onPrepared clears it, so no
        // blank frame shows while the player loads.
        fullscreen_vid.setBackgroundColor(Color.WHITE);
        fullscreen_vid.setZOrderOnTop(false);
        fullscreen_vid.start();

        fullscreen_vid.setOnCompletionListener(new OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // Moves to the next list entry and wraps to 0 past the end. Example: with 3 files,
                // index 2 becomes 3, which is reset to 0.
                current_vid_index++;

                if (current_vid_index >= files.length) {//reset to first video
                    current_vid_index = 0;
                } else {
                    if (files.length == 0) {//no files left
                        if (current_vid_index != 0) {
                            current_vid_index = 0;
                        }
                    }
                }

                // The path is rebuilt from folder and the entry's name rather than taken from the
                // File itself. With no listed video, the shown one plays again.
                if (files.length > 0) vid_to_play = folder.toString() + "/" + files[current_vid_index].getName();

                // Only logs a missing file; setVideoPath is still called, so a failed load shows
                // up as a player error.
                file = new File(vid_to_play);
                if (!file.exists()) {
                    Log.e(TAG, "onCreate: file does not exist: " + vid_to_play);
                }
                fullscreen_vid.setVideoPath(vid_to_play);
                fullscreen_vid.start();
            }
        });

        fullscreen_vid.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // Clearing the background makes the decoded frames visible.
                fullscreen_vid.setBackgroundColor(Color.TRANSPARENT);
            }
        });
    }


    @Override
    public void onPause() {
        // The position is captured before pausing, so onResume can continue at the same point.
        super.onPause();

        if (IS_ADMOB) {
            if (mAdView != null) {
                mAdView.pause();
            }
        }

        // Guarded because the VideoView may be in a state where these calls throw; a failure is
        // only logged.
        try {
            pausePosition = fullscreen_vid.getCurrentPosition();
            fullscreen_vid.pause();
        } catch (Exception pauseEx) {
            Log.e(TAG, "unable to pause video stream! " + pauseEx.toString());
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        if (IS_ADMOB) {
            if (mAdView != null) {
                mAdView.resume();
            }
        }

        try {
            // Seeks first, so playback restarts from the saved position rather than wherever the
            // player stopped.
            fullscreen_vid.seekTo(pausePosition);
            fullscreen_vid.start();//equal to play() in javascript
        } catch (Exception playEx) {
            Log.e(TAG, "unable to resume video stream!" + playEx.toString());
        }
    }

    @Override
    public void onDestroy() {
        // Only the ad view needs explicit release here; the VideoView goes away with the activity.
        super.onDestroy();

        if (IS_ADMOB) {
            if (mAdView != null) {
                mAdView.destroy();
            }
        }
    }

    private void shareVid() {

        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        // The MIME type is fixed to mp4, which matches the only files listed.
        shareIntent.setType("video/mp4");

        shareIntent.putExtra(Intent.EXTRA_TEXT, "See my latest hologram video! It was holoported by Example Studio\'s HoloPort! =)");
        // Shares whatever vid_to_play currently points to, which is the video showing or, right
        // after a delete, the next one loaded.
        shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(vid_to_play)));
        startActivity(Intent.createChooser(shareIntent, "Share holoported video!"));
    }

    /**
     * Rebuilds files from disk. The delete handlers call it after removing a file, so the index
     * math works on the current folder contents.
     */
    private void update_holovid_list() {
        //create or update file list of holoported videos inside the save folder
        files = folder.listFiles(new FileFilter() {
            @Override
            public boolean accept(File file) {
                // Only names ending in _holoported.mp4 enter the playlist; other files in the
                // folder are ignored.
                return file.getPath().endsWith("_holoported.mp4");
            }
        });
    }

    /**
     * get the current location of a view on the screen
     */
    public static Point getLocationOnScreen(View v) {
        int[] location = new int[2];
        // Fills a two-element array with the view's x and y in screen pixels; these become the
        // point's coordinates.
        v.getLocationOnScreen(location);
        return new Point(location[0], location[1]);
    }

    /**
     * Get access to various screen parameters
     */
    private void get_screen_parameters() {

        display = getWindowManager().getDefaultDisplay();

        // getRealMetrics, from API 17, includes system decoration areas. Older devices fall back
        // to getWidth and getHeight, which may exclude them.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            DisplayMetrics realMetrics = new DisplayMetrics();
            display.getRealMetrics(realMetrics);
            w_screen = realMetrics.widthPixels;
            h_screen = realMetrics.heightPixels;
        } else {
            w_screen = display.getWidth();  // deprecated
            h_screen = display.getHeight();  // deprecated
        }

        if (logLevel == LEVEL_DEBUG) {
            Log.d(TAG, Integer.toString(w_screen) + "x" + Integer.toString(h_screen));
        }
    }

    private void show_delete_dialog() {

        // The popup width is derived from the screen height and truncated. For example, h_screen
        // 1080 gives 1036.8, so 1036.
        Integer popupWidth = Double.valueOf(h_screen * 0.96).intValue();
        delete_view = ((LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE))
                .inflate(R.layout.delete_detail, null);

        // Focusable is true, so back and outside taps dismiss the popup and fire the dismiss
        // listener.
        final PopupWindow pw1 = new PopupWindow(delete_view, WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT, true);

        // A newly built window is not showing yet, so this check falls through to the else branch
        // that shows it.
        if (pw1.isShowing()) {
            pw1.dismiss();
            if (logLevel == LEVEL_DEBUG) {
                Log.d(TAG, "pw1 dismissed...");
            }
        } else {
            pw1.setWidth(popupWidth);
            pw1.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    // Every way of closing the popup, including a handler's own dismiss, ends here
                    // and restarts playback.
                    fullscreen_vid.start();
                }
            });
            pw1.showAtLocation(delete_view, Gravity.CENTER, 0, 0);

            //set title header font
            TextView detail_header = (TextView) delete_view.findViewById(R.id.result_title_label);
            detail_header.setTypeface(typeFace_h);

            Button delete_single_button = (Button) delete_view.findViewById(R.id.button_single);
            delete_single_button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (logLevel == LEVEL_DEBUG) {
                        Log.d(TAG, "delete single...");
                    }

                    // is_deleting blocks a second tap from starting another delete while one is
                    // running.
                    if (!is_deleting) {
                        is_deleting = true;
                        previous_vid_played = vid_to_play;
                        // Playback is stopped before the file under it is deleted.
                        fullscreen_vid.stopPlayback();

                        //select the following video that was recorded
                        if (files.length > 1) {
                            // The next video is chosen before deleting. At the last index it wraps
                            // to files[0]: with [a, b, c] at index 2, a plays and the index
                            // becomes 0.
                            if (current_vid_index == (files.length - 1)) {//means it was the last in the list, so play the first. Easy.
                                vid_to_play = folder.toString() + "/" + files[0].getName();
                                current_vid_index = 0;
                            } else {//play the next one
                                // The index is not incremented here. Once the deleted file leaves
                                // the list, the following one moves down into the same slot, if
                                // the new listing keeps the same order. Example: [a, b, c] at
                                // index 1 plays c, and the new list [a, c] still has c at 1.
                                vid_to_play = folder.toString() + "/" + files[current_vid_index + 1].getName();
                            }

                            // The Snackbars stand on the video, since this popup is closed right after.
                            // previous_vid_played holds the path of the video that was showing,
                            // which is the file removed here.
                            File file = new File(previous_vid_played);
                            try {
                                if (file.delete()) {
                                    Snackbar.make(fullscreen_vid, getResources().getString(R.string.delete_msg_text), Snackbar.LENGTH_LONG)
                                            .setAction("Action", null).show();
                                } else {
                                    Snackbar.make(fullscreen_vid, getResources().getString(R.string.delete_err_text), Snackbar.LENGTH_LONG)
                                            .setAction("Action", null).show();
                                }
                                // The flag is reset on both the success and the failure path, so a
                                // later delete can run.
                                is_deleting = false;
                            } catch (Exception deleteEx) {
                                is_deleting = false;
                                Log.e(TAG, "error deleting video! " + deleteEx.toString());
                            }

                            //update video list in directory
                            update_holovid_list();

                            //play the next one
                            fullscreen_vid.setVideoPath(vid_to_play);
                            fullscreen_vid.start();

                            // Dismissing calls the dismiss listener, which calls start again on
                            // the video just started.
                            if ((pw1 != null) && pw1.isShowing())
                                pw1.dismiss();

                        } else {//only one file left, so delete it and finish()

                            // With one file or fewer, the shown video itself is deleted and the
                            // activity closes, since nothing would be left to play.
                            file = new File(vid_to_play);
                            try {
                                file.delete();
                            } catch (Exception fileEx) {
                                Log.e(TAG, "error deleting: " + file.getName() + " | " + fileEx.toString());
                            }

                            update_holovid_list();

                            // The ad is released before finishing, as in the back button handler.
                            if (IS_ADMOB) {
                                if (mAdView != null) {
                                    mAdView.pause();
                                    mAdView.destroy();
                                }
                            }

                            if ((pw1 != null) && pw1.isShowing())
                                pw1.dismiss();

                            finish();
                            //no more files -> back to landing activity
                            Intent intent = new Intent(getApplicationContext(), HoloPort2.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(intent);
                        }
                    }
                }
            });

            Button delete_all_button = (Button) delete_view.findViewById(R.id.button_all);
            delete_all_button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (logLevel == LEVEL_DEBUG) {
                        Log.d(TAG, "delete all...");
                    }

                    // IS_PAY is false, so this branch shows the paid-version info popup instead of
                    // deleting. The video is restarted first, and start falls back to resume if it
                    // throws.
                    if (!IS_PAY) {//"delete all" button only in PRO/PAY mode, so open error popup
                        try {
                            fullscreen_vid.start();
                        } catch (Exception resumeEx) {
                            fullscreen_vid.resume();
                        }

                        show_pro_info(getResources().getString(R.string.info_pro_header),
                                getResources().getString(R.string.info_pro_text),
                                false);
                        pw1.dismiss();

                    } else {
                        // Each tap removes the video now showing and loads the next one, as the
                        // single delete does. This path has no one-file case, and it leaves the
                        // popup open.
                        if (!is_deleting) {
                            is_deleting = true;
                            previous_vid_played = vid_to_play;
                            fullscreen_vid.stopPlayback();

                            //select the following video that was recorded
                            if (current_vid_index == (files.length - 1)) {//means it was the last in the list, so play the first. Easy.
                                vid_to_play = folder.toString() + "/" + files[0].getName();
                                current_vid_index = 0;
                            } else {//play the next one
                                vid_to_play = folder.toString() + "/" + files[current_vid_index + 1].getName();
                            }

                            File file = new File(previous_vid_played);
                            try {
                                if (file.delete()) {
                                    // The Snackbar is attached to the tapped button, inside the
                                    // popup that stays open here.
                                    Snackbar.make(v, getResources().getString(R.string.delete_msg_text), Snackbar.LENGTH_LONG)
                                            .setAction("Action", null).show();
                                } else {
                                    Snackbar.make(v, getResources().getString(R.string.delete_err_text), Snackbar.LENGTH_LONG)
                                            .setAction("Action", null).show();
                                }
                                is_deleting = false;
                            } catch (Exception deleteEx) {
                                is_deleting = false;
                                Log.e(TAG, "error deleting video! " + deleteEx.toString());
                            }

                            //update video list in directory
                            update_holovid_list();

                            //play the next one
                            fullscreen_vid.setVideoPath(vid_to_play);
                            fullscreen_vid.start();
                        }
                    }
                }
            });

            // The close button restarts the video and dismisses the popup; the dismiss listener
            // then calls start once more.
            FloatingActionButton info_popup_close_button = (FloatingActionButton)
                    delete_view.findViewById(R.id.result_ok_button);
            info_popup_close_button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    //continue video and dismiss delete popup
                    try {
                        fullscreen_vid.start();
                    } catch (Exception resumeEx) {
                        fullscreen_vid.resume();
                    }
                    pw1.dismiss();
                    if (logLevel == LEVEL_DEBUG) {
                        Log.d(TAG, "dismissed...");
                    }
                }
            });
        }
    }

    /*
	 * create the sub-popup for infos and show it
	 */
    private void show_pro_info(String header, String text, boolean camera_error) {
        // Narrower than the delete popup. For example, h_screen 1080 gives 907.2, so 907.
        Integer popupWidth = Double.valueOf(h_screen * 0.84).intValue();

        info_pro_view = ((LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE))
                .inflate(R.layout.info_pro_detail, null);

        // A new focusable window is built on each call, so back and outside taps close it as well.
        final PopupWindow pw1 = new PopupWindow(info_pro_view, WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT, true);

        if (pw1.isShowing()) {
            pw1.dismiss();
            if (logLevel == LEVEL_DEBUG) {
                Log.d(TAG, "pw1 dismissed...");
            }
        } else {
            pw1.setWidth(popupWidth);
            pw1.showAtLocation(info_pro_view, Gravity.CENTER, 0, 0);

            // Body text uses the normal face and the header uses the bold face loaded in onCreate.
            TextView detail_text = (TextView) info_pro_view.findViewById(R.id.detail_text);
            detail_text.setTypeface(typeFace_n);
            detail_text.setText(text);

            //set title label
            TextView title_label = (TextView) info_pro_view.findViewById(R.id.result_title_label);
            title_label.setTypeface(typeFace_h);
            title_label.setText(header);

            FloatingActionButton info_popup_close_button = (FloatingActionButton)
                    info_pro_view.findViewById(R.id.result_ok_button);
            // Only closes this info popup. The video was already restarted by the caller before
            // this popup was shown.
            info_popup_close_button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    //dismiss info popup
                    pw1.dismiss();
                    if (logLevel == LEVEL_DEBUG) {
                        Log.d(TAG, "dismissed...");
                    }

                }
            });
        }
    }
}
