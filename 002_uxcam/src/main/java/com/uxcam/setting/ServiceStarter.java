package com.uxcam.setting;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.uxcam.datamodel.Config;
import com.uxcam.file.StoragePaths;
import com.uxcam.timeline.TimelineManager;
import com.uxcam.util.AppState;
import com.uxcam.util.AppUtils;
import com.uxcam.util.Logger;
import com.uxcam.video.camera.RecorderService;
import com.uxcam.video.screen.ScreenCaptureManager;
import com.uxcam.video.screen.lollipop.ProjectionStarter;
import com.uxcam.video.screen.lollipop.ScreenRecorder;

import java.util.Calendar;

/**
 * Starts a recording once the settings allow it.
 */
public class ServiceStarter {
    public static final String TAG = ServiceStarter.class.getSimpleName();
    public static Calendar startTime;
    /** Set when the device is on Wi-Fi. */
    public boolean onWifi;
    /** Set when the device is on mobile data. */
    public boolean onMobileData;

    /** Milliseconds between frames for a count of frames a second. */
    public static int intervalForCount(int count) {
        return 1000 / count;
    }

    /** Milliseconds between frames for a quality name. */
    public static int intervalForQuality(String quality) {
        if (quality.equalsIgnoreCase("high")) {
            return 100;
        } else if (quality.equalsIgnoreCase("medium")) {
            return 200;
        } else if (quality.equalsIgnoreCase("low")) {
            return 500;
        }
        return 1000;
    }

    public static int qualityFromString(String quality) {
        return intervalForQuality(quality);
    }

    /**
     * Turns recording on: the session clock, a timeline page for the activity on screen, the
     * camera recorder and the screen recording the settings ask for.
     */
    public static void start(Context context) {
        Logger.log(TAG, "Recording starts");
        AppState.recording = true;
        AppState.running = true;
        startTime = Calendar.getInstance();
        Context current = AppUtils.getContext();
        if (current instanceof Activity) {
            TimelineManager.getInstance().trackPage(current, null);
        }
        if (Config.cameraVideoActive) {
            context.startService(new Intent(context, RecorderService.class));
        }
        if (Config.recordScreen && current instanceof Activity) {
            AppUtils.ensureDirectory(StoragePaths.getScreenDir());
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && !Build.FINGERPRINT.startsWith("generic")) {
                if (!ScreenRecorder.recording) {
                    new ProjectionStarter((Activity) current).startPermissionRequest();
                }
            } else {
                ScreenCaptureManager.getInstance().startCapture();
            }
        }
    }
}
