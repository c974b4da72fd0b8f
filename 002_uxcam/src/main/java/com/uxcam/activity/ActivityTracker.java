package com.uxcam.activity;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Picture;
import android.text.InputType;
import android.view.GestureDetector;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.uxcam.ServiceHandler;
import com.uxcam.crash.CrashReporter;
import com.uxcam.datamodel.EventBatch;
import com.uxcam.heatmap.HeatmapPage;
import com.uxcam.timeline.TimelineManager;
import com.uxcam.util.AppUtils;
import com.uxcam.video.screen.ScreenCaptureManager;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.ref.WeakReference;
import java.util.Calendar;

/**
 * Per-activity state for gesture detection and heatmap recording; the detectors and page are
 * filled in by UXWindowCallback.
 */
public class ActivityTracker {

    static final String TAG = ActivityTracker.class.getSimpleName();

    public Activity activity;
    GestureDetector gestureDetector;
    ScaleGestureDetector	scaleGestureDetector;
    HeatmapPage heatmapSession;

    String lastUrl;
    int lastOrientation=-1;

    /**
     * StopServicesTask reads this count; zero means no tracked activity is active.
     */
    public static int activeCount = 0;

    public ActivityTracker(Activity activity) {
        this.activity = activity;

        // The previous default handler is passed to CrashReporter. The instanceof check keeps a
        // second tracker from wrapping an existing CrashReporter.
        Thread.UncaughtExceptionHandler defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        // install the crash reporter unless it already is the default handler
        if (!(Thread.getDefaultUncaughtExceptionHandler() instanceof CrashReporter)) {
            Thread.setDefaultUncaughtExceptionHandler(new CrashReporter(this.activity, defaultHandler));
        }
    }

    /**
     * Recursively collects password text fields into ScreenCaptureManager.passwordFields.
     */
    public final void collectPasswordFields(ViewGroup v) {
        for (int i = 0; i < v.getChildCount(); i++) {
            View child = v.getChildAt(i);
            if (child instanceof ViewGroup) {
                collectPasswordFields((ViewGroup)child);
            } else {
                if (child != null && child instanceof TextView) {
                    TextView editField = (TextView) child;
                    int inputType = editField.getInputType();
                    // Exact equality: TYPE_CLASS_TEXT|TYPE_TEXT_VARIATION_PASSWORD matches, but
                    // the same value with any extra flag does not.
                    if (inputType == InputType.TYPE_TEXT_VARIATION_PASSWORD
                            || inputType == (InputType.TYPE_CLASS_TEXT |
                                    InputType.TYPE_TEXT_VARIATION_PASSWORD)) {
                        // Weak references keep this list from holding views alive.
                        ScreenCaptureManager.passwordFields.add(new WeakReference<View>(child));
                    }
                }
            }
        }
    }

    public static void updateSessionDuration() {

        if(TimelineManager.getInstance().gestureListener!=null) {
            // Requires currentEvent to be non-null with an integer string in path. type becomes
            // the current elapsed time minus the stored one, for example 95 - 40 = 55.
            EventBatch b = TimelineManager.getInstance().gestureListener.currentEvent;
            ServiceHandler.getInstance();
            b.type = Integer.toString(AppUtils.timeBetween(ServiceHandler.getCalendar(), Calendar.getInstance()) - Integer.parseInt(b.path));
        }
    }

    /**
     * Captures screenshot from web view
     * @param file file the screenshot is saved to
     * @param webview web view to capture
     * @throws Exception if the page is too large or not loaded far enough
     */
    static void saveScreenshot(File file, WebView webview) throws Exception {
        Picture p = webview.capturePicture();
        int height = p.getHeight();
        int width = p.getWidth();
        int area = height * width;

        // Needs an area under 24,000,000 pixels and load progress above 50. For example, 1080 x
        // 20000 = 21,600,000 passes. Progress is read from the static
        // UXCamWebviewActivity.webView, not from the argument.
        if (area < 24000000 && UXCamWebviewActivity.webView.getProgress()>50) {
            // ARGB_4444 takes 2 bytes per pixel, so the area limit keeps the bitmap under about 48
            // MB.
            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_4444);
            Canvas can = new Canvas(bitmap);
            p.draw(can);

            FileOutputStream fos = new FileOutputStream(file);
            // Quality 5 on the 0-100 JPEG scale.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 5 , fos);
            fos.close();
            new StringBuilder("screenshot taken area :").append(area).append(" ").append(file.getName());

        } else {
            throw new Exception();
        }

    }
}
