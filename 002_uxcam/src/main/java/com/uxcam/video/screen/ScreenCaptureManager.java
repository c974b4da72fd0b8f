package com.uxcam.video.screen;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;
import android.view.View;
import android.widget.PopupWindow;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.SupportMapFragment;
import com.uxcam.datamodel.Config;
import com.uxcam.file.StoragePaths;
import com.uxcam.service.HttpPostService;
import com.uxcam.util.AppUtils;
import com.uxcam.util.Logger;
import com.uxcam.video.screen.mediacodec.FrameOverlay;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Screen recording without projection: captures the activity on screen every Config.interval ms
 * into ScreenFrame, which FrameOverlay renders into the encoder's input surface.
 */
public final class ScreenCaptureManager {
    public static final String TAG = ScreenCaptureManager.class.getSimpleName();
    public static SupportMapFragment supportMapFragment;
    public static MapFragment mapFragment;
    public static GoogleMap googleMap;
    public static Dialog dialog;
    public static DialogFragment dialogFragment;
    public static PopupWindow popupWindow;
    public static final List<WeakReference<View>> occludedViews = new CopyOnWriteArrayList<>();
    public static final List<WeakReference<? extends View>> passwordFields = new CopyOnWriteArrayList<>();
    public static final List<Activity> startedActivities = new CopyOnWriteArrayList<>();
    public static View lastTouchedView;
    public static volatile boolean stopRequested;
    public static volatile boolean isReady;
    private static ScreenCaptureManager instance;
    private static int width;
    private static int height;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable captureTask = new Runnable() {
        @Override
        public void run() {
            captureAndEncode();
        }
    };
    private FrameOverlay overlay;
    private MediaCodec codec;
    private Surface surface;
    private MediaMuxer muxer;
    private int track;

    public static synchronized ScreenCaptureManager getInstance() {
        if (instance == null) {
            instance = new ScreenCaptureManager();
        }
        return instance;
    }

    /** Opens an encoder and an MP4 file in the screen folder, then captures a frame every interval. */
    public void startCapture() {
        stopRequested = false;
        try {
            View root = ((Activity) AppUtils.getContext()).getWindow().getDecorView();
            width = root.getWidth();
            height = root.getHeight();
            overlay = new FrameOverlay();
            MediaFormat format = MediaFormat.createVideoFormat("video/avc", overlay.getWidth(), overlay.getHeight());
            format.setInteger(MediaFormat.KEY_BIT_RATE, 400000);
            format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
            format.setFloat(MediaFormat.KEY_FRAME_RATE, 1000F / Config.interval);
            format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 5);
            codec = MediaCodec.createEncoderByType("video/avc");
            codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            surface = codec.createInputSurface();
            codec.start();
            File output = new File(StoragePaths.getScreenDir(), "output_" + System.currentTimeMillis() + ".mp4");
            muxer = new MediaMuxer(output.getAbsolutePath(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            track = -1;
            handler.post(captureTask);
        } catch (Exception e) {
            Logger.log(TAG, e);
        }
    }

    /** Ends the file on the main thread, then asks HttpPostService to upload it; does nothing when no capture runs. */
    public void stopCapture() {
        stopRequested = true;
        isReady = false;
        handler.post(new Runnable() {
            @Override
            public void run() {
                handler.removeCallbacks(captureTask);
                if (codec == null) {
                    return;
                }
                try {
                    drain();
                    codec.stop();
                    codec.release();
                    surface.release();
                    muxer.stop();
                    muxer.release();
                } catch (Exception e) {
                    Logger.log(TAG, e);
                }
                codec = null;
                Context context = AppUtils.getContext();
                context.startService(new Intent(context, HttpPostService.class).putExtra("arg_which_service", "screen_upload"));
            }
        });
    }

    private void captureAndEncode() {
        if (stopRequested) {
            return;
        }
        ScreenFrame.bitmap = capture();
        isReady = true;
        Canvas canvas = surface.lockCanvas(null);
        overlay.draw(canvas);
        surface.unlockCanvasAndPost(canvas);
        drain();
        handler.postDelayed(captureTask, Config.interval);
    }

    /** The activity on screen with sensitive views covered and the tagged windows drawn on top. */
    private static Bitmap capture() {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        final Canvas canvas = new Canvas(bitmap);
        drawAt(canvas, ((Activity) AppUtils.getContext()).getWindow().getDecorView(), null);
        final View map = mapFragment != null ? mapFragment.getView() : supportMapFragment != null ? supportMapFragment.getView() : null;
        if (googleMap != null && map != null) {
            googleMap.snapshot(new GoogleMap.SnapshotReadyCallback() {
                @Override
                public void onSnapshotReady(Bitmap snapshot) {
                    drawAt(canvas, map, snapshot);
                }
            });
        }
        cover(canvas, passwordFields);
        cover(canvas, occludedViews);
        if (dialog != null && dialog.isShowing()) {
            drawAt(canvas, dialog.getWindow().getDecorView(), null);
        }
        if (dialogFragment != null && dialogFragment.getDialog() != null && dialogFragment.getDialog().isShowing()) {
            drawAt(canvas, dialogFragment.getDialog().getWindow().getDecorView(), null);
        }
        if (popupWindow != null && popupWindow.isShowing()) {
            drawAt(canvas, popupWindow.getContentView().getRootView(), null);
        }
        return bitmap;
    }

    private static void cover(Canvas canvas, List<? extends WeakReference<? extends View>> views) {
        Paint mask = new Paint();
        mask.setColor(Color.BLACK);
        for (WeakReference<? extends View> reference : views) {
            View view = reference.get();
            if (view != null && view.isShown()) {
                int[] location = new int[2];
                view.getLocationOnScreen(location);
                canvas.drawRect(location[0], location[1], location[0] + view.getWidth(), location[1] + view.getHeight(), mask);
            }
        }
    }

    /** Draws the view, or the given image of it, where the view stands on screen. */
    private static void drawAt(Canvas canvas, View view, Bitmap image) {
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        canvas.save();
        canvas.translate(location[0], location[1]);
        if (image != null) {
            canvas.drawBitmap(image, 0, 0, null);
        } else {
            view.draw(canvas);
        }
        canvas.restore();
    }

    /** Writes the encoder's finished output into the file. */
    private void drain() {
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        int index;
        while ((index = codec.dequeueOutputBuffer(info, 0)) != MediaCodec.INFO_TRY_AGAIN_LATER) {
            if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                track = muxer.addTrack(codec.getOutputFormat());
                muxer.start();
            } else if (index >= 0) {
                if (track != -1 && (info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0) {
                    muxer.writeSampleData(track, codec.getOutputBuffer(index), info);
                }
                codec.releaseOutputBuffer(index, false);
            }
        }
    }

    public static int getWidth() {
        return width;
    }

    public static int getHeight() {
        return height;
    }
}
