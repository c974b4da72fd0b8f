/*
 * Holds the state of one recording: capture size, crop percent, context, projection service,
 * projection and a main-thread handler. It also holds the static recording flag and config shared
 * by EncodeTask, PermissionFragment and ResetTask. PermissionFragment fills the size and
 * projection after construction.
 */
package com.uxcam.video.screen.lollipop;

import android.content.Context;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Handler;
import android.os.Looper;

import com.uxcam.video.screen.lollipop.data.RecordConfig;
import com.uxcam.video.screen.lollipop.data.RecordConfigBuilder;

public class ScreenRecorder {
    private static final String TAG = ScreenRecorder.class.getSimpleName();

    int width;
    int height;
    int cropPercent = 65;// percent by which the screen size is reduced


    Context context;

    MediaProjectionManager projectionManager;
    MediaProjection mediaProjection;
    Handler handler;

    public static boolean recording = false;
    static RecordConfig config = new RecordConfigBuilder().build();

    public ScreenRecorder(Context context) {
        this.context = context;
        // The handler is bound to the main looper, so the display callback and ResetTask run on
        // the UI thread.
        this.handler = new Handler(Looper.getMainLooper());
        this.projectionManager = (MediaProjectionManager) this.context.getSystemService(Context.MEDIA_PROJECTION_SERVICE);
    }

    /**
     * Clearing the flag ends EncodeTask's loop and starts its release of the encoder, projection
     * and muxer.
     */
    public static void resetState() {
        recording = false;
        RecordConfigBuilder builder = new RecordConfigBuilder((byte) 0);
        builder.options = null;
        ScreenRecorder.config = builder.build();

    }


}
