package com.uxcam.video.screen;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.view.View;
import android.widget.PopupWindow;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.SupportMapFragment;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Screen recording without projection: captures the activity on screen frame by frame.
 */
public final class ScreenCaptureManager {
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

    public static synchronized ScreenCaptureManager getInstance() {
        if (instance == null) {
            instance = new ScreenCaptureManager();
        }
        return instance;
    }

    public void startCapture() {
        stopRequested = false;
    }

    public void stopCapture() {
        stopRequested = true;
        isReady = false;
    }

    public static int getWidth() {
        return 0;
    }

    public static int getHeight() {
        return 0;
    }
}
