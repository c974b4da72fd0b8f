package com.uxcam.activity;

import android.app.Activity;
import android.webkit.WebView;

import com.uxcam.ServiceHandler;
import com.uxcam.datamodel.EventBatch;
import com.uxcam.timeline.TimelineManager;
import com.uxcam.util.AppUtils;

import java.util.Calendar;

/**
 * Activity subclass whose static webView is the source for page-view events and for web heatmap
 * touches in UXWindowCallback.
 */
public class UXCamWebviewActivity extends Activity {
    private static String TAG = UXCamWebviewActivity.class.getSimpleName();

    public static WebView webView;

    /**
     * Records a page view event for the current URL of the web view.
     */
    public static void recordPageView() {
        // Does nothing until webView is assigned; the page name is its current URL.
        if (UXCamWebviewActivity.webView != null) {
            EventBatch b = new EventBatch();
            b.name = UXCamWebviewActivity.webView.getUrl();
            // startTime holds the elapsed time since ServiceHandler's calendar as a decimal string;
            // ActivityTracker.updateSessionDuration parses it back with Integer.parseInt.
            b.startTime = String.valueOf(AppUtils.getElapsedTime(ServiceHandler.getCalendar(), Calendar.getInstance()));
            TimelineManager timeline = TimelineManager.getInstance();
            if (timeline.gestureListener != null) {
                timeline.gestureListener.setPage(b);
            }
            TimelineManager.getInstance().pages.add(b);
        }
    }
}
