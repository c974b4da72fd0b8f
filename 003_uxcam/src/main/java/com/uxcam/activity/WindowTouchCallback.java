/*
 * Wraps a window's existing Window.Callback and hands every call on to it unchanged. Touches are
 * observed on the way through. dispatchTouchEvent first feeds each touch to the activity tracker's
 * gesture and scale detectors, which are created lazily from the timeline gesture listener. When
 * the timeline is enabled, it also records a heatmap point. Web view activities are keyed by URL,
 * with content coordinates and at most one screenshot per orientation. Other activities are keyed
 * by class name, with raw touch coordinates.
 */
package com.uxcam.activity;

import android.annotation.SuppressLint;
import android.content.res.Configuration;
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
import com.uxcam.datamodel.Config;
import com.uxcam.datamodel.GestureData;
import com.uxcam.file.StoragePaths;
import com.uxcam.heatmap.HeatmapManager;
import com.uxcam.timeline.TimelineManager;
import com.uxcam.util.AppUtils;
import com.uxcam.util.Logger;

import java.io.File;

public class WindowTouchCallback implements Window.Callback {

	/**
	 * The wrapped callback is dereferenced without a check in every method, so it has to be set
	 * before the window delivers any event.
	 */
	Window.Callback delegate;

	public WindowTouchCallback(Window.Callback delegate) {
		this.delegate = delegate;
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {

		return delegate.dispatchKeyEvent(event);
	}

	@SuppressLint("NewApi")
	@Override
	public boolean dispatchKeyShortcutEvent(KeyEvent event) {

		return delegate.dispatchKeyShortcutEvent(event);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
			
			// Without a tracker, nothing is recorded and the touch goes straight to the delegate.
			if(SdkInfo.getActivityTracker()!=null)
			{
				ActivityTracker tracker=SdkInfo.getActivityTracker();
				// Feed the touch to the gesture detectors, creating them once the timeline listener exists
				if (tracker.gestureDetector != null) {
					tracker.gestureDetector.onTouchEvent(event);
				} else if (TimelineManager.getInstance().gestureListener != null) {
					// The detector uses the tracker's activity as its context and the same
					// timeline listener for double taps. It is cached on the tracker, so it is
					// built once per tracker.
					GestureDetector detector = new GestureDetector(tracker.activity,
							TimelineManager.getInstance().gestureListener);
					detector.setOnDoubleTapListener(TimelineManager.getInstance().gestureListener);
					tracker.gestureDetector = detector;
					// The touch that triggered the creation is still fed to the new detector, so
					// it is not lost.
					tracker.gestureDetector.onTouchEvent(event);
				}
				if (tracker.scaleGestureDetector != null) {
					try
					{
						// Exceptions from the scale detector are logged and swallowed, so
						// recording and delegation still happen.
						tracker.scaleGestureDetector.onTouchEvent(event);
					}
					catch(Exception e)
					{
						Logger.log("UXCamActivityData -> dispatchTouchEvent",e);
					}
				} else if (TimelineManager.getInstance().gestureListener != null) {
					ScaleGestureDetector detector = new ScaleGestureDetector(tracker.activity,
							TimelineManager.getInstance().gestureListener);
					tracker.scaleGestureDetector = detector;
					detector.onTouchEvent(event);
				}
				if(Config.timelineEnabled)
				{
					if(tracker.activity instanceof UXCamWebviewActivity)
					{
						String logTag=tracker.logTag;
						// With no web view set, the touch adds no heatmap point.
						if(UXCamWebviewActivity.webView!=null)
						{
						String logTag1=tracker.logTag;
						String logTag2="webview getActivityname is " + UXCamWebviewActivity.webView.getUrl();
						
						// Web view pages are grouped by their current URL. Activity pages get
						// width 640 instead of 400.
						tracker.heatmap=HeatmapManager.getInstance().getPage(UXCamWebviewActivity.webView.getUrl());
						tracker.heatmap.url=UXCamWebviewActivity.webView.getUrl();
						GestureData heatmapPoint = new GestureData();
						tracker.heatmap.scale = 0.8F;
						tracker.heatmap.width = 400;
						
						int[] positions={0,0};
						// Fills positions with the web view's left and top offsets in window
						// coordinates.
						UXCamWebviewActivity.webView.getLocationInWindow(positions);
						
						int top=positions[1];
						int left=positions[0];
						
						float pos[]= new float[2];
						pos[0]=event.getX();
						pos[1]=event.getY();
					
						
						String logTag3=tracker.logTag;
						String logTag4="touch point heatmap: ".concat(String.valueOf(event.getX())).concat(" ").concat(String.valueOf(event.getY()));
						
						// Converts the window touch point to page content coordinates. For
						// example, touch x 150, scroll 0 and left 100 give 50. Touch y 300, scroll
						// 500 and top 200 give 600.
						float contentX= event.getX()+UXCamWebviewActivity.webView.getScrollX()-left;
						float contentY= event.getY()+UXCamWebviewActivity.webView.getScrollY()-top;
						// If the offset pushes the value below 1, the offset is dropped. For
						// example, touch x 50 with left 100 gives -50, so x becomes 50 plus the
						// scroll.
						if(contentX<1)
							contentX=event.getX()+UXCamWebviewActivity.webView.getScrollX();
						if(contentY<1)
							contentY=event.getY()+UXCamWebviewActivity.webView.getScrollY();

						String logTag5=tracker.logTag;
						String logTag6="webview touch point heatmap: ".concat(String.valueOf(contentX)).concat(" ").concat(String.valueOf(contentY));
						
						heatmapPoint.positionX = contentX;
						heatmapPoint.positionY = contentY;
						
						
						// With no previous URL, the page counts as changed. Otherwise URLs are
						// compared ignoring case.
						Boolean pageChanged=true;
						
						if(tracker.lastUrl!=null)
						{
							pageChanged=!UXCamWebviewActivity.webView.getUrl().equalsIgnoreCase(tracker.lastUrl);	
						}
						
						
						Boolean orientationChanged=true;
						// A last orientation of -1 means none has been recorded yet, so the
						// orientation counts as changed.
						if(tracker.lastOrientation!=-1)
						{
							orientationChanged=tracker.activity.getResources()
									.getConfiguration().orientation != tracker.lastOrientation;
						}
						
						if (Configuration.ORIENTATION_LANDSCAPE== tracker.activity
								.getResources().getConfiguration().orientation) {
							// Landscape
							if (tracker.heatmap.landscapeScreenshot == null) {
								// A screenshot is taken only when this page has no landscape one
								// and the page or the orientation differs from the previous touch.
								if (pageChanged || orientationChanged){
									try{
									// The file name is the current time in milliseconds. Only this
									// relative name is stored on the page, inside the heatmap
									// directory.
									final String bgPath = System.currentTimeMillis() + ".jpeg";
									final File bgFile = new File(
											AppUtils.ensureDirectory(StoragePaths.getHeatmapDir()),
											bgPath);

									ActivityTracker.saveWebViewScreenshot(bgFile, UXCamWebviewActivity.webView);
									
									tracker.heatmap.landscapeScreenshot = bgPath;
									} catch (Exception e)
									{
										// On failure the field stays null, so a later touch after
										// a page or orientation change tries again.
										e.printStackTrace();
									}
								}
							}
							// Landscape is coded as 0. Every other orientation takes the portrait
							// branch and is coded as 1.
							heatmapPoint.orientationCode = 0;
						} else {
							// Portait
							if (tracker.heatmap.portraitScreenshot == null) {
								if (pageChanged || orientationChanged){
									try {
										final String bgPath = System.currentTimeMillis() + ".jpeg";
										final File bgFile = new File(
												AppUtils.ensureDirectory(StoragePaths.getHeatmapDir()),
												bgPath);

										ActivityTracker.saveWebViewScreenshot(bgFile, UXCamWebviewActivity.webView);
										tracker.heatmap.portraitScreenshot = bgPath;
										} catch (Exception e)
												{
											e.printStackTrace();
												}
									}
							}
							heatmapPoint.orientationCode = 1;
						}

						// The point is added whether or not a screenshot was saved.
						tracker.heatmap.getGestures().add(heatmapPoint);
						// These are remembered so the next touch can detect a page or orientation
						// change against this one.
						tracker.lastOrientation = tracker.activity.getResources().getConfiguration().orientation;
						tracker.lastUrl=UXCamWebviewActivity.webView.getUrl();
						}
					}
					else
					{
						// Other activities are grouped by simple class name, using raw window
						// coordinates with no scroll or offset adjustment.
						tracker.heatmap = HeatmapManager.getInstance().getPage(tracker.activity.getClass().getSimpleName());
						tracker.heatmap.scale = 0.8F;
						tracker.heatmap.width = 640;
						
						GestureData heatmapPoint = new GestureData();
						
						heatmapPoint.positionX = event.getX();
						heatmapPoint.positionY = event.getY();
						
						// Orientation is coded the same way as for web view pages.
						if (Configuration.ORIENTATION_LANDSCAPE== tracker.activity
								.getResources().getConfiguration().orientation) {
							// Landscape
							heatmapPoint.orientationCode = 0;
						} else {
							// Portait
							heatmapPoint.orientationCode = 1;
						}

						tracker.heatmap.getGestures().add(heatmapPoint);
					}
				}
			}
			
		// Tracking never consumes the touch. The result is always the delegate's.
		return delegate.dispatchTouchEvent(event);
	}

	@Override
	public boolean dispatchTrackballEvent(MotionEvent event) {

		return delegate.dispatchTrackballEvent(event);
	}

	@SuppressLint("NewApi")
	@Override
	public boolean dispatchGenericMotionEvent(MotionEvent event) {

		return delegate.dispatchGenericMotionEvent(event);
	}

	@Override
	public boolean dispatchPopulateAccessibilityEvent(AccessibilityEvent event) {

		return delegate.dispatchPopulateAccessibilityEvent(event);
	}

	@Override
	public View onCreatePanelView(int featureId) {

		return delegate.onCreatePanelView(featureId);
	}

	@Override
	public boolean onCreatePanelMenu(int featureId, Menu menu) {

		return delegate.onCreatePanelMenu(featureId, menu);
	}

	@Override
	public boolean onPreparePanel(int featureId, View view, Menu menu) {

		return delegate.onPreparePanel(featureId, view, menu);
	}

	@Override
	public boolean onMenuOpened(int featureId, Menu menu) {

		return delegate.onMenuOpened(featureId, menu);
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {

		return delegate.onMenuItemSelected(featureId, item);
	}

	@Override
	public void onWindowAttributesChanged(WindowManager.LayoutParams attrs) {

		delegate.onWindowAttributesChanged(attrs);
	}

	@Override
	public void onContentChanged() {

		delegate.onContentChanged();
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {

		delegate.onWindowFocusChanged(hasFocus);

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
	public void onPanelClosed(int featureId, Menu menu) {

		delegate.onPanelClosed(featureId, menu);

	}

	@Override
	public boolean onSearchRequested() {

		return delegate.onSearchRequested();
	}

	@SuppressLint("NewApi")
	@Override
	public ActionMode onWindowStartingActionMode(
			android.view.ActionMode.Callback callback) {

		return delegate.onWindowStartingActionMode(callback);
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
        // The newer search and action-mode overloads are forwarded the same way, leaving the
        // window's own handling unchanged.
        return delegate.onSearchRequested(searchEvent);
    }

    @Override
    public ActionMode onWindowStartingActionMode(ActionMode.Callback callback, int type) {
        return delegate.onWindowStartingActionMode(callback, type);
    }
}
