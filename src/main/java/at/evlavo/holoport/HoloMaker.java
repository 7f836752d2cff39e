/*
 * Turns one source clip or still picture into a 1920×1080 MP4 that shows four rotated or mirrored
 * copies of the masked source, and broadcasts progress while it works. The constructor looks for
 * the source in the _HoloPort folder of external storage, preferring <name>_vid.mp4 over
 * <name>_pic.png. Callers then supply the mask, the watermark, the frame rate, the frame cap and
 * the geometry through setters, and run load_vid_ffmpeg, or load_pic_ffmpeg after setCv_img_mat.
 * Both loops pass video_mat through process_holo_frame, which paints the composite into the shared
 * base_frame that the recorder encodes. LoadVidTask separately reads the source video's properties
 * on a background thread.
 */
package at.evlavo.holoport;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;

import org.bytedeco.opencv.opencv_core.Mat;
import org.bytedeco.opencv.opencv_core.Point;
import org.bytedeco.opencv.opencv_core.Rect;
import org.bytedeco.opencv.opencv_core.Scalar;
import org.bytedeco.opencv.opencv_core.Size;
import org.bytedeco.opencv.global.opencv_imgproc;
import org.bytedeco.javacv.FFmpegFrameGrabber;
import org.bytedeco.javacv.FFmpegFrameRecorder;
import org.bytedeco.javacv.Frame;
import org.bytedeco.javacv.FrameGrabber;
import org.bytedeco.javacv.FrameRecorder;
import org.bytedeco.javacv.OpenCVFrameConverter;

import static org.bytedeco.ffmpeg.global.avcodec.AV_CODEC_ID_MPEG4;
import static org.bytedeco.opencv.global.opencv_core.CV_8UC4;
import static org.bytedeco.opencv.global.opencv_core.flip;
import static org.bytedeco.opencv.global.opencv_core.transpose;
import static org.bytedeco.opencv.global.opencv_imgcodecs.imread;
import static org.bytedeco.opencv.global.opencv_imgcodecs.imwrite;
import static org.bytedeco.opencv.global.opencv_imgproc.resize;

public class HoloMaker {
    //CONSTANTS
    private static int LEVEL_DEBUG = 1;
    private static int LEVEL_ERROR = 0;
    /**
     * Debug logging, and the PNG frame dumps in the load loops, run only when logLevel equals
     * LEVEL_DEBUG; with the default LEVEL_ERROR only the Log.e calls produce output.
     */
    private static int logLevel = LEVEL_ERROR;

    /**
     * Both folder names sit under the external storage root. Sources and the _holoported.mp4
     * output live in <root>/_HoloPort, and debug PNGs go to <root>/_HoloPort/_frames.
     */
    private static String save_folder = "_HoloPort";
    private static String frame_folder = "_frames";
    private static int NOTIFICATION_ID = 0;
    private String TAG = "HoloMaker";

    /**
     * Output frame size, shared by both recorders, by base_frame and by convertJPGtoMovie; the
     * watermark block and gap_vid_x are computed against these values.
     */
    static int out_w = 1920;
    static int out_h = 1080;

    private FFmpegFrameRecorder recorder;
    private double frame_rate;
    Frame current_frame ;
    Mat converted_mat = new Mat();
    Mat video_mat = new Mat();
    /**
     * frame_index counts loop iterations from 1. It drives the first-frame setup in
     * process_holo_frame, the record cap and the progress value; last_frame keeps the index at
     * which a loop ended.
     */
    Integer frame_index = 1, last_frame = 0;
    boolean save_images = true, is_finished = false, convert_to_gray = true, convert_bgr = true;
    boolean aux_enabled = true, is_video_mode = true;
    /**
     * progress_ is a percentage, 0 to 100 while frame_index stays within n_frames2convert, and
     * sendProgress truncates it to an int.
     */
    double scale_ratio = 0.0, progress_ = 0.0;
    /**
     * Placeholder only: both load methods replace it with a zero-filled Mat of out_h rows by out_w
     * columns before their loop, and process_holo_frame paints every output frame into that Mat.
     */
    Mat base_frame= new Mat(out_w, out_h, CV_8UC4);
    Size scaled_size;
    Mat quad1=new Mat(), quad2=new Mat(), quad3=new Mat(), quad4 = new Mat(), temp_layer = new Mat();
    private Mat cv_img_mat;
    Rect layer_roi; Scalar zero_scalar = new Scalar(0.0);
    public File import_file;
    public File archiv_folder;
    private String ABS_STORAGE_PATH;
    private Bitmap bitmap;
    private Uri uri;
    boolean record_enabled = true;
    private int mean_grab_rate = -1;
    private boolean use_grab_rate = false;
    /**
     * Frame cap. The video loop records indices 1 to n−1 and stops at n, and the picture loop
     * stops at the first index ≥ n, so the default 1440 gives 1439 recorded frames. It is also the
     * denominator of progress_.
     */
    private Integer n_frames2convert = 1440;
    private float frame_ratio;
    private int frame_w = -1, frame_h = -1, vid_w = 1280, vid_h = 720, target_w = 1280, target_h = 800;
    /**
     * gap_x and gap_y offset the scaled source inside temp_layer, and gap_vid_x offsets the
     * pyramid area horizontally inside base_frame. In video mode recalc_parameters recomputes all
     * three, overriding setGap_x and setGap_y.
     */
    private int target_width_gap, gap = 140,  gap_x = 0, gap_y = 0, gap_vid_x = 0, top_gap = 105, quad_h = 0, quad_w = 0;
    private float quad_ratio = 0;
    /**
     * recalc_parameters divides by pyramid_w. A non-zero setPyramid_w value and the
     * setScaled_w/setScaled_h values must therefore be in place before a video run replaces these
     * -1/0 defaults.
     */
    private int scaled_w = 0, scaled_h = 0, pyramid_h = -1, pyramid_w = -1;
    private String output_filepath = "";
    private boolean IS_PIC  = false;
    private String last_exported_raw_vid_name = "x";
    private long DEFAULT_VID_DURATION = 3000;

    private Mat mask, watermark;
    /**
     * Built by recalc_parameters: mask2, mask3 and mask4 are mask turned 90°, 180° and 270°
     * clockwise, which matches the orientation of quad2, quad3 and quad4.
     */
    private Mat mask2, mask3, mask4;

    private final int STOP_TRANSCODING_MSG = -1, FINISHED_TRANSCODING_MSG = 0;
    private boolean commandValidationFailedFlag = false;
    FFmpegFrameGrabber grabber=null;

    private Context context;

    /**
     * Only locates the source: it logs which candidate exists, and it leaves import_file on the
     * PNG path when the MP4 is missing, even if the PNG is missing too. Neither the grabber nor
     * the recorder is opened here.
     */
    public HoloMaker(String last_exported_raw_vid_name, Context context) throws Exception {
        this.context = context;
        // These JavaCPP properties limit how much native memory it tracks before forcing a garbage
        // collection; a value of 0 switches the limit off, so native buffers are freed through the
        // explicit release() calls and the System.gc() run every 20 frames.
        System.setProperty("org.bytedeco.javacpp.maxbytes", "0");
        System.setProperty("org.bytedeco.javacpp.maxphysicalbytes", "0");
        // With target_w 1280 and target_h 800 this gives (1280 − 800) / 2 = 240.
        target_width_gap = (target_w - target_h)/2;
        this.last_exported_raw_vid_name = last_exported_raw_vid_name;
        ABS_STORAGE_PATH = Environment.getExternalStorageDirectory().getAbsolutePath();
        import_file = new File(ABS_STORAGE_PATH + "/"+ save_folder + "/" + this.last_exported_raw_vid_name + "_vid.mp4");
        // The video file takes precedence; the PNG with the same base name is looked for only when
        // <name>_vid.mp4 is absent.
        if (import_file.exists()){
            if (logLevel == LEVEL_DEBUG) Log.d(TAG, "successfully set up input vid.");
        } else {
            Log.e(TAG, "vid file "+import_file.getAbsolutePath()+" does not exist.");
            import_file = new File(ABS_STORAGE_PATH + "/" + save_folder + "/" + this.last_exported_raw_vid_name + "_pic.png");
            if (!import_file.exists()){
                if (logLevel == LEVEL_DEBUG) Log.e(TAG, "problem loading source!: " + ABS_STORAGE_PATH + "/" + save_folder + "/" + this.last_exported_raw_vid_name + "_pic.png");
            }
            else
            if (logLevel == LEVEL_DEBUG) Log.d(TAG, "holoport initialized!: " + ABS_STORAGE_PATH + "/" + save_folder + "/" + this.last_exported_raw_vid_name + "_pic.png");
        }
    }


    /**
     * process_holo_frame and recalc_parameters read this mask's size and pixels, so it must be set
     * before either load method. Both loops release it when they finish, so each run needs a fresh
     * mask.
     */
    public void setMask(Mat m){
        this.mask = m;
    }

    /**
     * Transcodes <name>_vid.mp4 into <name>_holoported.mp4 one frame at a time: grab, widen to
     * BGRA, compose into base_frame, record, report progress. It runs synchronously until the
     * frame cap is reached or an exception ends the loop. If the source file is absent it does
     * nothing.
     */
    public void load_vid_ffmpeg() {
        OpenCVFrameConverter.ToMat openCVConverter = new OpenCVFrameConverter.ToMat();
        // import_file is reset to the MP4 path here. When the constructor fell back to the PNG,
        // the exists() check below fails and the method returns without doing any work.
        import_file = new File(ABS_STORAGE_PATH + "/" + save_folder + "/" + this.last_exported_raw_vid_name + "_vid.mp4");
        output_filepath = ABS_STORAGE_PATH + "/" + save_folder + "/" + this.last_exported_raw_vid_name + "_holoported.mp4";
        if (import_file.exists()) {
            try {
                grabber = new FFmpegFrameGrabber(import_file);
                grabber.getVideoOptions();
            } catch (Exception e) {
                Log.e(TAG, "rec: conversion aborted!");
                Log.e(TAG, "rec: problem with input file" + e.toString());
            }
            try {
                if (record_enabled) {
                    // The last argument is the audio channel count; 0 gives a video-only output at
                    // out_w × out_h.
                    recorder = new FFmpegFrameRecorder(output_filepath, out_w, out_h,  0 );
                    recorder.setVideoOption("preset", "ultrafast");
                    recorder.setFormat("mp4");
                    recorder.setVideoCodec(AV_CODEC_ID_MPEG4);
                    recorder.setVideoQuality(1);    //highest quality
                    // frame_rate must already be set through setFrame_rate; the field's default is
                    // 0.0.
                    recorder.setFrameRate(frame_rate);
                    recorder.start();
                    if (logLevel == LEVEL_DEBUG) Log.d(TAG, "rec: recorder started!");
                }
            } catch (NullPointerException e) {
                Log.e(TAG, "problem with uri!" + e.toString());
            } catch (FrameRecorder.Exception e) {
                Log.e(TAG, "problem with framerecorder!" + e.toString());
            }

            try {
                if (logLevel == LEVEL_DEBUG) Log.d(TAG, "import file: " + import_file.toString());
                // If the grabber cannot start, the recorder that was already started is stopped so
                // its file is closed, and the method returns before any frame is processed.
                grabber.start();
            } catch (FrameGrabber.Exception e) {
                Log.e(TAG, "Failed start the grabber." + e.toString());
                try { recorder.stop(); } catch (Exception r) { Log.e(TAG, "problem with framerecorder!" + r.toString()); }
                return;
            } //actually start the grabber

            current_frame = null;
            converted_mat= new Mat();
            video_mat = new Mat();
            // Resets the per-run state. frame_index 1 makes process_holo_frame redo its
            // first-frame setup for this run.
            frame_index = 1; last_frame = 0; save_images = true; is_finished = false; convert_to_gray = false;
            // The zero fill leaves every pixel outside the pasted views black with alpha 0.
            base_frame = new Mat(out_h, out_w, CV_8UC4, zero_scalar);
            if (logLevel == LEVEL_DEBUG)
                Log.d(TAG, "rec: base_frame " + Integer.toString(base_frame.channels()) + "depth: " + Integer.toString(base_frame.depth()));
            while (!is_finished) {
                try {
                    try {
                        // grabImage skips audio and returns the next video frame, which the
                        // converter exposes as a Mat.
                        current_frame = grabber.grabImage(); // actually grab a frame from the video
                        if (logLevel == LEVEL_DEBUG)
                            Log.d(TAG, "rec: --> Frame grabbed: " + Integer.toString(frame_index));
                        video_mat = openCVConverter.convert(current_frame);
                        if (logLevel == LEVEL_DEBUG)
                            Log.d(TAG, "rec: videoMat " + Integer.toString(video_mat.channels()) + "depth: " + Integer.toString(video_mat.depth()));
                    } catch (FrameGrabber.Exception videoFrameE) {
                        Log.e(TAG, "rec: End reached? videoFrame " + videoFrameE.toString());
                        // A grab exception is treated as the end of input, and last_frame keeps
                        // the index that was reached.
                        last_frame = frame_index;
                        is_finished = true;
                    }
                    // process_holo_frame and base_frame work in four channels, so the grabbed BGR
                    // image is widened to BGRA first.
                    if (convert_bgr){
                        opencv_imgproc.cvtColor(video_mat, video_mat, opencv_imgproc.COLOR_BGR2BGRA);
                        if (logLevel == LEVEL_DEBUG)
                            Log.d(TAG, "rec: videoMat " + Integer.toString(video_mat.channels()) + "depth: " + Integer.toString(video_mat.depth()));
                    }
                    // Composes video_mat into base_frame. On frame_index 1 it also sizes the mask,
                    // the rotated masks and the quadrant buffers.
                    process_holo_frame();
                    if (convert_to_gray){ opencv_imgproc.cvtColor(video_mat, converted_mat, opencv_imgproc.COLOR_BGRA2GRAY); }

                    if (save_images){
                        try{
                            // Debug only: base_frame is dumped as a PNG for indices 1 to 9.
                            if (frame_index < 10 && logLevel == LEVEL_DEBUG) {
                                saveMat2Png(base_frame, frame_index);
                                if (logLevel == LEVEL_DEBUG) Log.d(TAG, "rec: image saved!");
                            }
                        }catch (Exception cvtE){
                            Log.e(TAG, "rec: save png error! "+cvtE.toString());
                        }

                        try{
                            try{
                                // Frames are recorded while frame_index is below the cap. When it
                                // equals the cap (1440 by default), nothing more is recorded and
                                // the recorder is stopped, so 1439 frames reach the file.
                                if (frame_index < n_frames2convert) {
                                    Frame rec_frame = openCVConverter.convert(base_frame);
                                    recorder.record(rec_frame);
                                    if (logLevel == LEVEL_DEBUG) Log.d(TAG, "rec: frame recorded!");
                                }
                                if (frame_index.equals(n_frames2convert)){
                                    recorder.stop();
                                    last_frame = frame_index;
                                    is_finished = true;
                                    if (logLevel == LEVEL_DEBUG) Log.d(TAG, "rec: recorder stopped!");
                                }
                            } catch(FrameRecorder.Exception e_rec){
                                Log.e(TAG, "rec: recorder error! "+e_rec.toString());
                                recorder.stop();
                                last_frame = frame_index;
                                is_finished = true;
                            }
                        } catch(Exception e){
                            Log.e(TAG, "rec: End reached? "+e.toString());
                            last_frame = frame_index;
                            is_finished = true;
                        }
                    } //end-save-images
                    frame_index += 1;
                    // Forces a collection at indices 20, 40, 60 and so on, so the native memory
                    // behind unreachable Mats can be reclaimed.
                    if ((frame_index % 20) == 0) {System.gc();}
                    if (frame_index % 2 == 0){
                        // Progress changes on even indices only; for example, index 720 of 1440
                        // gives 100 × 720 / 1440 = 50.0. The broadcast below still goes out on
                        // every iteration and repeats the previous value on odd indices.
                        progress_ = 100.0 * frame_index/n_frames2convert;
                    }
                    sendProgress();

                } catch (Exception videoFrameE) {
                    // Any other exception in the iteration ends the loop; stopping the recorder is
                    // left to the cleanup block below.
                    Log.e(TAG, "error with video frame! videoFrame. "+frame_index.toString()+" : "+videoFrameE.toString());
                    is_finished = true;
                }
            }

            // Cleanup stops the recorder and the grabber and releases the frame buffers and all
            // four masks. An exception anywhere in this block skips the releases after it and the
            // closing 100% broadcast.
            if (is_finished){
                try{
                    recorder.stop();
                    grabber.stop();
                    video_mat.release();
                    base_frame.release();
                    mask.release();
                    mask2.release(); mask3.release(); mask4.release();
                    progress_ = 100; sendProgress();
                }catch (Exception e){
                    Log.e(TAG, "videoMat meta GC!!!");
                }
            }
        }
    }

    /**
     * Turns the picture given to setCv_img_mat into a video of identical frames at out_w × out_h,
     * written to the same _holoported.mp4 path that video mode uses.
     */
    public void load_pic_ffmpeg() {
        OpenCVFrameConverter.ToMat openCVConverter = new OpenCVFrameConverter.ToMat();
        output_filepath = ABS_STORAGE_PATH + "/" + save_folder + "/" + this.last_exported_raw_vid_name + "_holoported.mp4";
        if (logLevel == LEVEL_DEBUG)  Log.d(TAG, "Dev: - output file = "+output_filepath);
        // cv_img_mat must have been set through setCv_img_mat; isNull() only screens out a Mat
        // that wraps a null native pointer.
        if (!cv_img_mat.isNull()) {
            try {
                if (record_enabled) {
                    recorder = new FFmpegFrameRecorder(output_filepath, out_w, out_h,  0);
                    recorder.setVideoOption("preset", "ultrafast");
                    recorder.setFormat("mp4");
                    recorder.setVideoCodec(AV_CODEC_ID_MPEG4);
                    recorder.setVideoQuality(1);    //highest quality
                    recorder.setFrameRate(frame_rate);
                    recorder.start();
                    if (logLevel == LEVEL_DEBUG) Log.d(TAG, "rec: recorder started!");
                }
            } catch (NullPointerException e) {
                Log.e(TAG, "problem with uri!" + e.toString());
            } catch (FrameRecorder.Exception e) {
                Log.e(TAG, "problem with framerecorder!" + e.toString());
            }
            frame_index = 1; last_frame = 0; save_images = true; is_finished = false; convert_to_gray = false;
            base_frame = new Mat(out_h, out_w, CV_8UC4, zero_scalar);
            if (logLevel == LEVEL_DEBUG) Log.d(TAG, "rec: base_frame " + Integer.toString(base_frame.channels()) + "depth: " + Integer.toString(base_frame.depth()));
            while (!is_finished) {
                try {
                    if (convert_bgr){
                        // The conversion runs on every iteration, in place, on the picture Mat
                        // that video_mat also refers to.
                        opencv_imgproc.cvtColor(cv_img_mat, cv_img_mat, opencv_imgproc.COLOR_BGR2BGRA);
                        if (logLevel == LEVEL_DEBUG)
                            Log.d(TAG, "rec: videoMat " + Integer.toString(cv_img_mat.channels()) + "depth: " + Integer.toString(cv_img_mat.depth()));
                    }
                    // The composite is built once, at index 1. Every later iteration records the
                    // unchanged base_frame, so the output is the picture repeated.
                    if (frame_index == 1) {
                        if (logLevel == LEVEL_DEBUG) Log.d(TAG, "Dev: - process_holo_frame ");
                        if (convert_to_gray) { opencv_imgproc.cvtColor(video_mat, converted_mat, opencv_imgproc.COLOR_BGRA2GRAY); }
                        process_holo_frame();
                    }

                    if (save_images){
                        try{
                            if (frame_index < 10 && logLevel == LEVEL_DEBUG) {
                                saveMat2Png(base_frame, frame_index);
                                if (logLevel == LEVEL_DEBUG) Log.d(TAG, "rec: image saved!");
                            }
                        }catch (Exception cvtE){
                            Log.e(TAG, "rec: save png error! "+cvtE.toString());
                        }

                        try{
                            try{
                                // Indices below n_frames2convert are recorded, and the first index
                                // at or above it stops the recorder. With 1440 at 30 fps that is
                                // 1439 frames, about 48 seconds of video.
                                if (frame_index < n_frames2convert) {
                                    Frame rec_frame = openCVConverter.convert(base_frame);
                                    recorder.record(rec_frame);
                                    if (logLevel == LEVEL_DEBUG) Log.d(TAG, "rec: frame recorded!");
                                }
                                else {
                                    recorder.stop();
                                    last_frame = frame_index;
                                    is_finished = true;
                                    if (logLevel == LEVEL_DEBUG) Log.d(TAG, "rec: recorder stopped!");
                                }
                            } catch(FrameRecorder.Exception e_rec){
                                Log.e(TAG, "rec: recorder error! "+e_rec.toString());
                                recorder.stop();
                                last_frame = frame_index;
                                is_finished = true;
                            }
                        } catch(Exception e){
                            Log.e(TAG, "rec: End reached? "+e.toString());
                            last_frame = frame_index;
                            is_finished = true;
                        }
                    } //end-save-images
                    frame_index += 1;
                    if ((frame_index % 20) == 0) {System.gc();}
                    if (frame_index % 2 == 0){
                        progress_ = 100.0 * frame_index/n_frames2convert;
                    }
                    sendProgress();

                } catch (Exception videoFrameE) {
                    Log.e(TAG, "error with video frame! cv_img_mat. "+frame_index.toString()+" : "+videoFrameE.toString());
                    is_finished = true;
                }
            }
            if (is_finished){
                try{
                    recorder.stop();
                    base_frame.release();
                    mask.release();
                    mask2.release(); mask3.release(); mask4.release();
                    progress_ = 100; sendProgress();
                }catch (Exception e){
                    Log.e(TAG, "videoMat meta GC!!!");
                }

            }
        }
    }

    /**
     * Rescales the source layout to the current mask while keeping the proportions supplied
     * earlier through the setters. It also rebuilds the three rotated masks.
     */
    private void recalc_parameters(){
        if (logLevel == LEVEL_DEBUG) Log.d(TAG, "rec: recalc params...");
        // For example, scaled_w 200, pyramid_w 400 and scaled_h 150 give a scale of 0.5 and an
        // aspect of 0.75. A mask with 600 columns and 500 rows then yields scaled_w 300, scaled_h
        // 225, pyramid_w 600, pyramid_h 500, gap_x 150 and gap_vid_x (1920 − 600) / 2 = 660.
        scale_ratio = scaled_w * 1.0 / pyramid_w;
        // keep the aspect ratio of the previous scaled size
        double aspect_ratio = scaled_h * 1.0 / scaled_w;
        // Both ratios are read from the old scaled and pyramid values before those fields are
        // overwritten; changing this order would make the ratios refer to the mask itself.
        scaled_w = (int) (mask.cols() * scale_ratio );
        scaled_h = (int) ( scaled_w * aspect_ratio ) ;

        pyramid_h = mask.rows();
        pyramid_w = mask.cols();
        // Centers the scaled source horizontally in the pyramid area; gap_y is fixed at 5 rows
        // from the top.
        gap_x = (pyramid_w - scaled_w)/2;
        gap_y = 5;
        // Centers the pyramid area within the out_w-wide frame.
        gap_vid_x = (int) ((out_w - pyramid_w) * 1.0/2);

        // mask4 is cloned from mask2 before mask2 is rotated, so it starts as a copy of the
        // original mask; the third rotation below then overwrites it.
        mask2 = mask.clone();
        mask3 = mask.clone();
        mask4 = mask2.clone();

        // A transpose followed by a horizontal flip (code 1) turns an image 90° clockwise;
        // chaining the pair three times gives the 90°, 180° and 270° masks.
        transpose(mask2, mask2); flip(mask2, mask2, 1);
        transpose(mask2, mask3); flip(mask3, mask3, 1);
        transpose(mask3, mask4); flip(mask4, mask4, 1);

        if (logLevel == LEVEL_DEBUG) Log.d(TAG, "rec: ...finished!");
    }

    /**
     * Builds one output frame. It scales video_mat and pastes it into temp_layer at (gap_x,
     * gap_y), then cuts that layer through mask into quad1. The other three views are derived by
     * rotation and flips and pasted into base_frame, each through its own mask, and the watermark
     * is stamped last. Each stage has its own try, so a failure is logged and the later stages
     * still run on whatever base_frame holds.
     */
    private void process_holo_frame(){
        //resize mask only in the first frame
        if (frame_index == 1){
            // When is_video_mode is false, the mask is only resized to the configured pyramid
            // size; otherwise recalc_parameters derives the geometry and the rotated masks from
            // it.
            if (!is_video_mode) {
                // Size takes the width first, so the mask becomes pyramid_h columns wide and
                // pyramid_w rows tall.
                resize(mask, mask, new Size(pyramid_h, pyramid_w));
                if (logLevel == LEVEL_DEBUG)
                    Log.d(TAG, "videoMat meta: mask 1 x " + Integer.toString(mask.cols()) + " y " + Integer.toString(mask.rows()));
            }
            else
                recalc_parameters();
            // layer_roi and scaled_size are fixed from the first frame's geometry and reused for
            // every later frame.
            layer_roi = new Rect(new Point(gap_x, gap_y), new Size(scaled_w, scaled_h));
            scaled_size = new Size(scaled_w, scaled_h);

            try{
                if (logLevel == LEVEL_DEBUG) Log.d(TAG, "rec: videoMat type: "+Integer.toString(video_mat.type()) );
                // temp_layer is zero-filled once and then overwritten in the same region each
                // frame, so its border stays zero. The quadrant buffers take video_mat's type,
                // which is four-channel after the BGRA conversion.
                temp_layer = new Mat(pyramid_h, pyramid_w, video_mat.type(), zero_scalar);
                quad1 = new Mat(pyramid_h, pyramid_w, video_mat.type());
                quad2 = new Mat(pyramid_w, pyramid_h, video_mat.type());
                quad3 = new Mat(pyramid_h, pyramid_w, video_mat.type());
                quad4 = new Mat(pyramid_w, pyramid_h, video_mat.type());
            }catch (Exception e){
                Log.e(TAG, "rec: recorder stopped! 1 "+e.toString());
                try {
                    recorder.stop();
                }catch (FrameRecorder.Exception e1){
                    Log.e(TAG, "rec: recorder stopped! 2 "+e1.toString());
                }
            }
        }

        // Resizes in place. In picture mode video_mat is the same Mat as cv_img_mat, so the stored
        // picture is resized too.
        resize(video_mat, video_mat,  scaled_size);
        if (logLevel == LEVEL_DEBUG) {
            Log.d(TAG, "videoMat meta = = = = = = = = = = = = = = = = = = = = = = = = = = = = =");
            Log.d(TAG, "videoMat meta: videoMat w " + Integer.toString(video_mat.cols()));
            Log.d(TAG, "videoMat meta: videoMat h " + Integer.toString(video_mat.rows()));
            Log.d(TAG, "videoMat meta: scaled_w x " + Integer.toString(scaled_w));
            Log.d(TAG, "videoMat meta: scaled_h x " + Integer.toString(scaled_h));
            Log.d(TAG, "videoMat meta: gap_y x " + Integer.toString(gap_y));
            Log.d(TAG, "videoMat meta: vid_h x " + Integer.toString(vid_h));
            Log.d(TAG, "videoMat meta: gap_y + scaled_h x " + Integer.toString(gap_y + scaled_h));
            Log.d(TAG, "videoMat meta: gap_x x " + Integer.toString(gap_x));
            Log.d(TAG, "videoMat meta: vid_w x " + Integer.toString(vid_w));
            Log.d(TAG, "videoMat meta: gap_x + scaled_w x " + Integer.toString(gap_x + scaled_w));
            Log.d(TAG, "videoMat meta: mask x " + Integer.toString(mask.cols()));
            Log.d(TAG, "videoMat meta: mask y " + Integer.toString(mask.rows()));
            Log.d(TAG, "videoMat meta: temp_layer x " + Integer.toString(temp_layer.cols()));
            Log.d(TAG, "videoMat meta: temp_layer y " + Integer.toString(temp_layer.rows()));
            Log.d(TAG, "videoMat meta: base_frame diff width: " + Integer.toString(base_frame.cols() - gap_x - gap_x));
            Log.d(TAG, "videoMat meta: base_frame diff height: " + Integer.toString(base_frame.rows() - gap_y - scaled_h));
            Log.d(TAG, "videoMat meta: temp_layer diff width: " + Integer.toString(temp_layer.cols() - gap_x));
            Log.d(TAG, "videoMat meta: temp_layer diff height: " + Integer.toString(temp_layer.rows() - gap_y));
            Log.d(TAG, "videoMat meta =============================");
            Log.d(TAG, "videoMat meta roi size: " + Integer.toString(temp_layer.adjustROI(gap_x, gap_x, gap_y, temp_layer.rows() - gap_y).cols()) + " x " + Integer.toString(temp_layer.adjustROI(gap_x, gap_x, gap_y, temp_layer.rows() - gap_y).rows()) + " T:" + Integer.toString(temp_layer.type()));
            Log.d(TAG, "videoMat meta videoMat size: " + Integer.toString(video_mat.cols()) + " x " + Integer.toString(video_mat.rows()) + " T:" + Integer.toString(video_mat.type()));
            Log.d(TAG, "videoMat meta mask size: " + Integer.toString(mask.cols()) + " x " + Integer.toString(mask.rows()) + " T:" + Integer.toString(mask.type()));
            Log.d(TAG, "videoMat meta Q1 size: " + Integer.toString(quad1.cols()) + " x " + Integer.toString(quad1.rows()) + " T:" + Integer.toString(quad1.type()));
            Log.d(TAG, "videoMat meta temp_layer size: " + Integer.toString(temp_layer.cols()) + " x " + Integer.toString(temp_layer.rows()) + " T:" + Integer.toString(temp_layer.type()));
            Log.d(TAG, "videoMat meta base_frame size: " + Integer.toString(base_frame.cols()) + " x " + Integer.toString(base_frame.rows()) + " T:" + Integer.toString(base_frame.type()));
            Log.d(TAG, "videoMat meta base_frame roi size: " + Integer.toString(base_frame.adjustROI(10, 10, base_frame.cols() - 10 - temp_layer.cols(), base_frame.rows() - 10 - temp_layer.rows()).cols()) + " x " + Integer.toString(base_frame.adjustROI(10, 10, base_frame.cols() - 10 - temp_layer.cols(), base_frame.rows() - 10 - temp_layer.rows()).rows()) + " T:" + Integer.toString(base_frame.type()));
            Log.d(TAG, "videoMat meta = = = = = = = = = = = = = = = = = = = = = = = = = = = = =");
        }

        try{
            if (is_video_mode) {
                //compensates missing scaled_h
                if (gap_y + scaled_h >= pyramid_h){
                    // When the scaled source is taller than the room below gap_y, only its top
                    // rows are copied. For example, pyramid_h 500, gap_y 5 and scaled_h 520 copy
                    // source rows 0–494 into rows 5–499. The width is not clipped.
                    video_mat.rowRange(0, temp_layer.rows() - gap_y).colRange(0, video_mat.cols()).
                            copyTo(temp_layer.rowRange(gap_y, temp_layer.rows()).colRange(gap_x,gap_x + video_mat.cols()));
                }
                else
                    video_mat.copyTo(temp_layer.rowRange(gap_y, gap_y + video_mat.rows()).colRange(gap_x, gap_x + video_mat.cols()));

            }else{
                // Nothing is clipped here: gap_y + scaled_h must fit within temp_layer's rows and
                // gap_x + scaled_w within its columns, otherwise the copy throws and the error is
                // logged.
                video_mat.copyTo(temp_layer.rowRange(gap_y, gap_y + video_mat.rows()).colRange(gap_x, gap_x + video_mat.cols()));
            }
            if (logLevel == LEVEL_DEBUG) Log.d(TAG, "videoMat meta: temp_layer generation successful!!");
        }catch (Exception e){
            Log.e(TAG, "videoMat meta: error copying range! "+e.toString());
            Log.e(TAG, "videoMat meta: error copying range! origin " + Integer.toString(gap_y) + " - ymax " + Integer.toString( gap_y + video_mat.rows()) + " - dy" + Integer.toString(video_mat.rows()) + " - ty" + Integer.toString(temp_layer.rows()) + " - " + Integer.toString(temp_layer.rows() - gap_y) );
            Log.e(TAG, "videoMat meta: error copying range! dest  " + Integer.toString(gap_x) + " - xmax " + Integer.toString( gap_x + video_mat.cols()) + " - dx" + Integer.toString(video_mat.cols()) + " - tx" + Integer.toString(temp_layer.cols()) + " - " + Integer.toString(temp_layer.rows() - gap_y) );
        }

        try{
            // Copies only the pixels where mask is non-zero, so the view takes the mask's shape.
            temp_layer.copyTo(quad1, mask);
        }catch (Exception e){
            Log.e(TAG, "videoMat meta:  mask!!" + e.toString());
            Log.e(TAG, "videoMat meta:  Q1 generation failed!!" + e.toString());
        }

        try{
            //PROCESSING QUAD MAT
            opencv_imgproc.cvtColor(quad1, quad1, opencv_imgproc.COLOR_BGRA2RGBA);
            // quad1 gets the same BGRA-to-RGBA swap that setWatermark applies, is mirrored left to
            // right, and is then pasted into rows 0 to pyramid_h of the pyramid area.
            flip(quad1, quad1, 1);
            quad1.copyTo(base_frame.rowRange(0, pyramid_h).colRange(gap_vid_x, gap_vid_x + pyramid_w ));

            // quad2 is the mirrored quad1 turned 90° clockwise, so it is pyramid_w rows by
            // pyramid_h columns. It is pasted through mask2 starting at the frame's middle column,
            // out_w/2 = 960.
            quad2 = quad1.clone();
            transpose(quad2, quad2); flip(quad2, quad2, 1);
            quad2.copyTo(base_frame.rowRange(0, pyramid_w).colRange( (out_w/2), (out_w/2) + pyramid_h ), mask2);
        }catch (Exception e){
            Log.e(TAG, "videoMat meta:  mask!!" + e.toString());
            Log.e(TAG, "videoMat meta:  transpose(Q1, Q2) failed!!" + e.toString());
        }

        try{
            // quad3 is quad1 flipped on both axes, which turns it 180°, and it is copied through
            // mask3 into the rows from pyramid_h up to pyramid_w.
            quad3 = quad1.clone();
            flip(quad3, quad3, 1);flip(quad3, quad3, 0);
            quad3.copyTo(base_frame.rowRange(pyramid_h, pyramid_w).colRange(gap_vid_x, gap_vid_x + pyramid_w ), mask3);
        }catch (Exception e){
            Log.e(TAG, "videoMat meta:  mask!!" + e.toString());
            Log.e(TAG, "videoMat meta:  flip(Q1, Q3, failed!!" + e.toString());
        }

        // quad4, which is quad1 turned 270° clockwise, is pasted through mask4 at column
        // gap_vid_x. The watermark then fills the block of rows 440–639 and columns 860–1059,
        // centered on (960, 540) of the 1920 × 1080 frame, so setWatermark needs a 200 × 200
        // four-channel Mat.
        try{
            // Q4 = flip(Q2) around both axes
            flip(quad2, quad4, -1);
            quad4.copyTo(base_frame.rowRange(0, pyramid_w).colRange(gap_vid_x, gap_vid_x + pyramid_h ), mask4);

            //watermark
            watermark.copyTo(base_frame.rowRange(440, 640).colRange(860, 1060));
        }catch (Exception e){
            Log.e(TAG, "videoMat meta:  mask!!" + e.toString());
            Log.e(TAG, "videoMat meta:  flip(Q2, Q4, failed!!" + e.toString());
        }

        // The quadrant buffers are freed after every frame, and the next frame's copyTo, clone and
        // flip calls allocate them again; temp_layer, base_frame and the masks are kept.
        try{
            //release all variables
            quad1.release(); quad2.release(); quad3.release(); quad4.release();
            if (logLevel == LEVEL_DEBUG) Log.d(TAG, "videoMat meta: base_frame generation successful!!");
        }
        catch (Exception e){
            Log.e(TAG, "videoMat meta: base_frame generation failed!!" + e.toString());
        }
    }

    /**
     * Derives the scaled source size from the frame size and quad_h, and quad_h is reduced by gap
     * on every call. For example, a 1280 × 720 frame with quad_h 640 gives frame_ratio 0.5625,
     * quad_h 500, quad_w 281, quad_ratio ≈ 0.562, scaled_w 281 and scaled_h (int)(500 / 0.5625) =
     * 888.
     */
    public void calc_desired_res(){
        frame_ratio = 1.0f * frame_h/frame_w;
        quad_h = quad_h - gap;
        quad_w = (int) (quad_h * frame_ratio);
        quad_ratio = 1.0f * quad_w/quad_h;
        scaled_w = quad_w; scaled_h = (int) (quad_h/frame_ratio);
    }

    /**
     * Writes one debug snapshot to <root>/_HoloPort/_frames and creates that last folder if
     * needed; mkdir does not create missing parents. Because the frame index is part of the name,
     * two frames saved within the same second still get different files.
     */
    private void saveMat2Png(Mat image_mat, int mat_frame_index) throws Exception {
        File savefolder = new File(ABS_STORAGE_PATH + "/" + save_folder + "/" + frame_folder + "/");
        if (!savefolder.exists()) {
            savefolder.mkdir();
            if (logLevel == LEVEL_DEBUG) Log.d(TAG, "Log Dev: Storage : savefolder created: " + savefolder.toString());
        }
        //name the file
        Calendar c = Calendar.getInstance();
        SimpleDateFormat df = new SimpleDateFormat("yyMMddHHmmss");
        String formattedDate = df.format(c.getTime());

        String QS_imagefilename = "RW_" + Integer.toString(mat_frame_index) + "_" + formattedDate + ".png";
        File savedimage = new File(savefolder, QS_imagefilename);
        //imwrite: saves an image to a specified file
        imwrite(savedimage.toString(), image_mat) ;
        if (logLevel == LEVEL_DEBUG) Log.d(TAG, "Dev: QS cropimage saved... : " + savedimage.toString());
        if (logLevel == LEVEL_DEBUG) Log.d(TAG, "Dev: - saveMat2Png:memory = " + Long.toString(getUsedMemorySize()));
    }

    /**
     * Returns the JVM heap in use as totalMemory − freeMemory; for example, 64 MB total with 20 MB
     * free gives 44 MB. The catch rethrows, so the -1 start value is never returned, and native
     * Mat memory is not part of this figure.
     */
    public static long getUsedMemorySize()  throws Exception{
        long freeSize = 0L;
        long totalSize = 0L;
        long usedSize = -1L;
        try {
            Runtime info = Runtime.getRuntime();
            freeSize = info.freeMemory();
            totalSize = info.totalMemory();
            usedSize = totalSize - freeSize;
        } catch (Exception e) {
            throw e;
        }
        return usedSize;
    }
    /**
     * Encodes each image path as one frame at 1 fps, so n images give an n-second MPEG-4 file at
     * out_w × out_h. Images are read with imread and passed on without resizing. A recorder
     * exception is printed and ends the loop.
     */
    public static void convertJPGtoMovie(ArrayList<String> imagePathList, String outputFilePath){
        OpenCVFrameConverter.ToIplImage converter = new OpenCVFrameConverter.ToIplImage();
        FFmpegFrameRecorder fRecord = new FFmpegFrameRecorder(outputFilePath, out_w, out_h);

        try {
            fRecord.setFrameRate(1);
            fRecord.setVideoCodec(AV_CODEC_ID_MPEG4);
            fRecord.setVideoBitrate(9000);
            fRecord.setFormat("mp4");
            fRecord.setVideoQuality(0);
            fRecord.start();

            for (int i = 0; i < imagePathList.size(); i++) {
                fRecord.record(converter.convert(imread(imagePathList.get(i))));
            }

            fRecord.stop();
        } catch (FrameRecorder.Exception e) {
            e.printStackTrace();
        }
        return;
    }

    /**
     * setScaled_w, setScaled_h and setPyramid_w supply the proportions that recalc_parameters
     * reads on the first video frame before it replaces them with mask-based values.
     */
    public void setScaled_w(int scaled_w) { this.scaled_w = scaled_w; }

    public void setScaled_h(int scaled_h) {
        this.scaled_h = scaled_h;
    }

    public void setPyramid_h(int pyramid_h) { this.pyramid_h = pyramid_h; }

    public void setPyramid_w(int pyramid_w) { this.pyramid_w = pyramid_w; }

    public void setGap(int gap) { this.gap = gap; }

    public void setGap_x(int gap_x) {  this.gap_x = gap_x; }

    public void setGap_y(int gap_y) { this.gap_y = gap_y; }

    /**
     * Sets the frame cap for both load methods, which also serves as the denominator of progress_.
     */
    public void setN_frames2convert(Integer n_frames2convert) { this.n_frames2convert = n_frames2convert; }

    /**
     * Swaps the channels in place, so the caller's Mat is changed and kept by reference. The swap
     * mirrors the BGRA-to-RGBA swap applied to quad1 before both reach base_frame.
     */
    public void setWatermark(Mat wmark){ opencv_imgproc.cvtColor(wmark, wmark, opencv_imgproc.COLOR_BGRA2RGBA); this.watermark = wmark; }

    /**
     * Broadcasts the current percentage as an int extra named progress_ on every loop iteration.
     * The fraction is truncated, so 100 × 3 / 1440 ≈ 0.21 is sent as 0. context is dereferenced
     * here and must be non-null.
     */
    private void sendProgress(){
        Intent intent = new Intent();
        intent.setAction("com.example.ACTION_SOMETHING");
        intent.putExtra("progress_", (int)progress_);
        context.sendBroadcast(intent);
        if (logLevel == LEVEL_DEBUG) Log.d(TAG, "progress: "+Double.toString(progress_));
    }

    public double getFrame_rate() {
        return frame_rate;
    }

    /**
     * Both load methods read this value when they configure the recorder, so it must be set before
     * either of them runs.
     */
    public void setFrame_rate(double fps_) { this.frame_rate = fps_;  }


    /**
     * Background probe of import_file. doInBackground opens and starts a grabber, and
     * onPostExecute, which runs on the main thread, reads the video's length, aspect, audio
     * channels, fps and size from it and then stops it. The values are only logged in debug mode.
     */
    public class LoadVidTask extends AsyncTask
    {
        /**
         * Set when the task object is created rather than when it executes, so the logged duration
         * includes any wait before execute.
         */
        long start_time = System.currentTimeMillis();

        @Override
        protected void onPreExecute()
        {

        }

        @Override
        protected Object doInBackground(Object[] params)
        {

            // The untyped params are copied into an Integer[] to fit loadGrabber's signature, and
            // a non-Integer element would throw ArrayStoreException. loadGrabber does not read
            // them.
            return loadGrabber(Arrays.copyOf(params, params.length, Integer[].class));
        }


        /**
         * Separate from HoloMaker's own grabber field, which this field hides inside the task;
         * load_vid_ffmpeg opens its own grabber.
         */
        FFmpegFrameGrabber grabber;
        /**
         * Return codes: 1 means the grabber was constructed and started, 0 means a
         * NullPointerException occurred, and -1 means any other exception. It is started here so
         * that reportResult can read the video's properties.
         */
        protected Integer loadGrabber(Integer... params){
            try {
                try {
                    grabber = new FFmpegFrameGrabber(import_file);
                    grabber.start();
                } catch (NullPointerException e) {
                    Log.e(TAG, "problem with uri 2323232!" + e.toString());
                    return 0;
                }
            }catch (Exception e){
                e.printStackTrace();
                return -1;
            }
            return 1;
        }

        @Override
        protected void onPostExecute(Object result)
        {
            reportResult((Integer)result);
        }

        protected void reportResult(Integer result_){
            // Integer division truncates to whole seconds, so 2750 ms is logged as 2.
            Long total_time = ((System.currentTimeMillis() - start_time)/1000);
            if (logLevel == LEVEL_DEBUG) Log.d(TAG, "result:" + result_.toString());
            if (logLevel == LEVEL_DEBUG) Log.d(TAG, "Loading finished... : "+total_time.toString()+" seconds!");
            // only a started grabber has the video's properties
            if (result_ != 1) return;
            Integer n_frames = grabber.getLengthInFrames();
            Double vid_aspect = grabber.getAspectRatio();
            Integer n_audio_channels = grabber.getAudioChannels();
            Double vid_fps = grabber.getFrameRate();
            Integer vid_height = grabber.getImageHeight();
            Integer vid_width = grabber.getImageWidth();
            // the properties are read, so the started grabber lets go of the video again
            try { grabber.stop(); } catch (Exception e) { Log.e(TAG, "problem stopping the grabber!" + e.toString()); }

            if (logLevel == LEVEL_DEBUG){
                Log.d(TAG, "================================== ");
                Log.d(TAG, "vid_aspect: " + vid_aspect.toString());
                Log.d(TAG, "n_frames: " + n_frames.toString());
                Log.d(TAG, "n_audio_channels: " + n_audio_channels.toString());
                Log.d(TAG, "vid_fps : " + vid_fps.toString());
                Log.d(TAG, "vid_height: "+vid_height.toString());
                Log.d(TAG, "vid_width: " +vid_width.toString());
                Log.d(TAG, "================================== ");
                Log.d(TAG, "Dev: - onPostExecute:memory = ");
            }
        }
    }

    /**
     * video_mat is pointed at the same Mat, so the in-place conversions in load_pic_ffmpeg and the
     * in-place resize in process_holo_frame all change the caller's picture.
     */
    public void setCv_img_mat(Mat image_mat) {
        this.cv_img_mat = image_mat;
        video_mat = this.cv_img_mat;
    }

    private void set_logo_watermark(Frame rec_frame){

    }


}
