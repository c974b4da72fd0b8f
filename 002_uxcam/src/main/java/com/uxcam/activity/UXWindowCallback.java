/*
 * Wraps a window's existing Window.Callback and forwards every call to it unchanged, adding touch
 * tracking in dispatchTouchEvent before the forward. For each touch, when SdkInfo has a current
 * ActivityTracker, it stamps the event on the tracker and feeds the tracker's gesture and scale
 * detectors, creating them from TimelineManager's gesture listener once that exists. While
 * heatmaps are on, it also adds a GestureData point to the tracker's HeatmapPage. It reads and
 * writes the tracker's detector, heatmap, lastUrl and lastOrientation fields, the same ones
 * ActivityTracker.recordTouch uses, so the two paths share detectors and heatmap state.
 */
package com.uxcam.activity;

import android.annotation.SuppressLint;
import android.view.ActionMode;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.SearchEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;

import com.uxcam.SdkInfo;
import com.uxcam.datamodel.GestureData;
import com.uxcam.datamodel.Config;
import com.uxcam.file.StoragePaths;
import com.uxcam.heatmap.HeatmapManager;
import com.uxcam.timeline.TimelineManager;
import com.uxcam.util.AppUtils;
import com.uxcam.util.Logger;

import java.io.File;

public class UXWindowCallback implements Window.Callback  {

    /**
     * The callback that was in place before; every method dereferences it without a null check, so
     * it must be non-null.
     */
    Window.Callback delegate;
    public UXWindowCallback(Window.Callback delegate) {
        this.delegate = delegate;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent keyEvent) {
        return delegate.dispatchKeyEvent(keyEvent);
    }

    @SuppressLint("NewApi")
    @Override
    public boolean dispatchKeyShortcutEvent(KeyEvent keyEvent) {
        return delegate.dispatchKeyShortcutEvent(keyEvent);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent e) {
        if (SdkInfo.getActivityTracker() != null) {
            ActivityTracker tracker = SdkInfo.getActivityTracker();
            // The result is ignored here; the call stores this event's time and action so that
            // ActivityTracker.recordTouch, if handed the same event later in dispatch, returns
            // early and the touch is not counted twice.
            tracker.markRecorded(e);

            // Detectors are built lazily on the first touch after TimelineManager has a gesture
            // listener; touches before that reach no detector. The same listener also receives
            // double taps.
            if (tracker.gestureDetector != null) {
                tracker.gestureDetector.onTouchEvent(e);
            } else if (TimelineManager.getInstance().gestureListener != null) {
                tracker.gestureDetector = new GestureDetector(tracker.activity, TimelineManager.getInstance().gestureListener);
                tracker.gestureDetector.setOnDoubleTapListener(TimelineManager.getInstance().gestureListener);
                tracker.gestureDetector.onTouchEvent(e);
            }

            // Only calls on an existing scale detector are guarded; a failure is logged and
            // swallowed so the touch still reaches the delegate.
            if (tracker.scaleGestureDetector != null) {
                try {
                    tracker.scaleGestureDetector.onTouchEvent(e);
                } catch (Exception e1) {
                    Logger.log("UXCamActivityData -> dispatchTouchEvent", e1);
                }
            } else if (TimelineManager.getInstance().gestureListener != null) {
                tracker.scaleGestureDetector = new ScaleGestureDetector(tracker.activity, TimelineManager.getInstance().gestureListener);
                tracker.scaleGestureDetector.onTouchEvent(e);
            }

            // Heatmap points are recorded only while Config.heatmapEnabled is set. Web pages are
            // keyed by URL, other activities by simple class name.
            if (Config.heatmapEnabled) {
                if (tracker.activity instanceof UXCamWebviewActivity) {
                    // With no static web view set, the touch records no heatmap point, and lastUrl
                    // and lastOrientation stay as they were.
                    if (UXCamWebviewActivity.webView != null) {
                        new StringBuilder("webview getActivityname is ").append(UXCamWebviewActivity.webView.getUrl());
                        // Pages are looked up by URL, and each touch rewrites the page's url, its
                        // 0.8 scale and its 400 width.
                        tracker.heatmap = HeatmapManager.getInstance().getPage(UXCamWebviewActivity.webView.getUrl());
                        tracker.heatmap.url = UXCamWebviewActivity.webView.getUrl();
                        tracker.heatmap.scale = 0.8F;
                        tracker.heatmap.width = 400;
                        GestureData gestureData = new GestureData();
                        int[] location = new int[]{0, 0};
                        // location receives the web view's top-left corner in window coordinates,
                        // index 0 horizontal and index 1 vertical.
                        UXCamWebviewActivity.webView.getLocationInWindow(location);
                        int locationY = location[1];
                        int locationX = location[0];

                        float[] touch = {e.getX(), e.getY()};
                        new StringBuilder("touch point heatmap: ").append(e.getX()).append(" ").append(e.getY());

                        float newTouchY = 0;
                        float newTouchX = 0;

                        // convert the touch point to page coordinates of the web view
                        newTouchX = e.getX() + UXCamWebviewActivity.webView.getScrollX() - locationX;
                        // For example, a touch at y 300 with the page scrolled 500 inside a web
                        // view whose top is at 200 gives 300 + 500 - 200 = 600.
                        newTouchY = e.getY() + UXCamWebviewActivity.webView.getScrollY() - locationY;

                        // A result below 1 falls back to the raw coordinate plus scroll. For
                        // example, x 50 against a web view left edge at 80 with no scroll gives
                        // -30, so x becomes 50.
                        if (newTouchX < 1) {
                            newTouchX = e.getX() + UXCamWebviewActivity.webView.getScrollX();
                        }

                        if (newTouchY < 1) {
                            newTouchY = e.getY() + UXCamWebviewActivity.webView.getScrollY();
                        }

                        new StringBuilder("webview touch point heatmap: ").append(newTouchX).append(" ").append(newTouchY);
                        gestureData.positionX = newTouchX;
                        gestureData.positionY = newTouchY;

                        // True on the first web touch, while lastUrl is still null, or when the
                        // URL differs from the last one ignoring case.
                        boolean refreshScreenshot = true;
                        if (tracker.lastUrl != null) {
                            refreshScreenshot = !UXCamWebviewActivity.webView.getUrl().equalsIgnoreCase(tracker.lastUrl);
                        }

                        // True on the first web touch, while lastOrientation is still -1, or when
                        // the orientation differs from the one at the last recorded touch.
                        boolean rotated = true;
                        if (tracker.lastOrientation != -1) {
                            rotated = tracker.activity.getResources().getConfiguration().orientation != tracker.lastOrientation;
                        }

                        gestureData.orientationCode = 0;
                        // 2 is Configuration.ORIENTATION_LANDSCAPE, coded 0; portrait and any
                        // other value are coded 1.
                        if (2 == tracker.activity.getResources().getConfiguration().orientation) {

                            gestureData.orientationCode = 0;

                            // A page gets at most one screenshot per orientation. It is taken only
                            // while that slot is empty and the URL or orientation has changed
                            // since the previous touch.
                            if (tracker.heatmap.landscapeScreenshot == null && (refreshScreenshot || rotated)) {
                                String fileName = System.currentTimeMillis() + ".jpeg";
                                try {
                                    File dir = AppUtils.ensureDirectory(StoragePaths.getHeatmapDir());
                                    // saveScreenshot throws when the picture reaches 24,000,000
                                    // pixels or load progress is 50 or less. The catch leaves the
                                    // slot null, so capture is tried again only after a later URL
                                    // or orientation change.
                                    ActivityTracker.saveScreenshot(new File(dir, fileName), UXCamWebviewActivity.webView);
                                    tracker.heatmap.landscapeScreenshot = fileName;

                                } catch (Exception e1) {
                                    e1.printStackTrace();
                                }
                            }
                        } else {
                            gestureData.orientationCode = 1;

                            if (tracker.heatmap.portraitScreenshot == null && (refreshScreenshot || rotated)) {
                                String fileName = System.currentTimeMillis() + ".jpeg";
                                try {
                                    File dir = AppUtils.ensureDirectory(StoragePaths.getHeatmapDir());
                                    ActivityTracker.saveScreenshot(new File(dir, fileName), UXCamWebviewActivity.webView);
                                    tracker.heatmap.portraitScreenshot = fileName;

                                } catch (Exception e1) {
                                    e1.printStackTrace();
                                }
                            }
                        }

                        // The point is added whether or not a screenshot was saved.
                        tracker.heatmap.getGestures().add(gestureData);
                        // Stored after the comparisons above, so the next touch is compared
                        // against this one.
                        tracker.lastOrientation = tracker.activity.getResources().getConfiguration().orientation;
                        tracker.lastUrl = UXCamWebviewActivity.webView.getUrl();
                    }
                } else {
                    // Non-web activities share one page per simple class name and keep the raw
                    // event coordinates, with no scroll or offset adjustment.
                    tracker.heatmap = HeatmapManager.getInstance().getPage(tracker.activity.getClass().getSimpleName());
                    tracker.heatmap.scale = 0.8F;
                    tracker.heatmap.width = 640;
                    GestureData gestureData = new GestureData();
                    gestureData.positionX = e.getX();
                    gestureData.positionY = e.getY();
                    gestureData.orientationCode = 0;
                    if (2 == tracker.activity.getResources().getConfiguration().orientation) {
                        gestureData.orientationCode = 0;
                    } else {
                        gestureData.orientationCode = 1;
                    }

                    tracker.heatmap.getGestures().add(gestureData);
                }
            }
        }
        // Forwarded whatever happened above, and the delegate's result is returned, so whether the
        // event counts as consumed is unchanged.
        return delegate.dispatchTouchEvent(e);
    }

    @Override
    public boolean dispatchTrackballEvent(MotionEvent trackballEvent) {
        return delegate.dispatchTrackballEvent(trackballEvent);
    }

    @SuppressLint("NewApi")
    @Override
    public boolean dispatchGenericMotionEvent(MotionEvent genericEvent) {
        return delegate.dispatchGenericMotionEvent(genericEvent);
    }

    @Override
    public boolean dispatchPopulateAccessibilityEvent(AccessibilityEvent accessibilityEvent) {
        return delegate.dispatchPopulateAccessibilityEvent(accessibilityEvent);
    }

    @Override
    public View onCreatePanelView(int panelFeatureId) {
        return delegate.onCreatePanelView(panelFeatureId);
    }

    @Override
    public boolean onCreatePanelMenu(int panelFeatureId, Menu panelMenu) {
        return delegate.onCreatePanelMenu(panelFeatureId, panelMenu);
    }

    @Override
    public boolean onPreparePanel(int panelFeatureId, View panelView, Menu panelMenu) {
        return delegate.onPreparePanel(panelFeatureId, panelView, panelMenu);
    }

    @Override
    public boolean onMenuOpened(int panelFeatureId, Menu panelMenu) {
        return delegate.onMenuOpened(panelFeatureId, panelMenu);
    }

    @Override
    public boolean onMenuItemSelected(int panelFeatureId, MenuItem menuItem) {
        return delegate.onMenuItemSelected(panelFeatureId, menuItem);
    }

    @Override
    public void onWindowAttributesChanged(WindowManager.LayoutParams layoutParams) {
        delegate.onWindowAttributesChanged(layoutParams);
    }

    @Override
    public void onContentChanged() {
        delegate.onContentChanged();
    }

    @Override
    public void onWindowFocusChanged(boolean windowHasFocus) {
        delegate.onWindowFocusChanged(windowHasFocus);
    }

    @Override
    public void onAttachedToWindow() {
        delegate.onAttachedToWindow();
    }

    @Override
    public void onDetachedFromWindow() {
        delegate.onDetachedFromWindow();
    }

    @Override
    public void onPanelClosed(int panelFeatureId, Menu panelMenu) {
        delegate.onPanelClosed(panelFeatureId, panelMenu);
    }

    @Override
    public boolean onSearchRequested() {
        return delegate.onSearchRequested();
    }

    @SuppressLint("NewApi")
    @Override
    public ActionMode onWindowStartingActionMode(ActionMode.Callback modeCallback) {
        return delegate.onWindowStartingActionMode(modeCallback);
    }

    @SuppressLint("NewApi")
    @Override
    public void onActionModeStarted(ActionMode mode) {
        delegate.onActionModeStarted(mode);
    }

    @SuppressLint("NewApi")
    @Override
    public void onActionModeFinished(ActionMode mode) {
        delegate.onActionModeFinished(mode);
    }

    @Override
    public boolean onSearchRequested(SearchEvent searchEvent) {
        return delegate.onSearchRequested(searchEvent);
    }

    @Override
    public ActionMode onWindowStartingActionMode(ActionMode.Callback callback, int type) {
        return delegate.onWindowStartingActionMode(callback, type);
    }
}
