package com.uxcam.activity;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Picture;
import android.text.InputType;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.uxcam.SdkInfo;
import com.uxcam.ServiceHandler;
import com.uxcam.crash.CrashHandler;
import com.uxcam.datamodel.Config;
import com.uxcam.datamodel.EventBatch;
import com.uxcam.datamodel.GestureData;
import com.uxcam.file.StoragePaths;
import com.uxcam.heatmap.HeatmapManager;
import com.uxcam.heatmap.HeatmapPage;
import com.uxcam.timeline.TimelineManager;
import com.uxcam.util.AppUtils;
import com.uxcam.util.Logger;
import com.uxcam.video.screen.ScreenCaptureManager;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.ref.WeakReference;
import java.util.Calendar;

/**
 * Per-activity state for gesture detection and heatmap recording; the detectors and page are
 * filled in by UXWindowCallback.
 * Per-activity touch state: gesture detectors, the current heatmap and the last web view URL and
 * orientation.
 * Per-activity touch and heatmap state. Constructing one also ensures a CrashHandler is the
 * process-wide default handler.
 */
public class ActivityTracker {

    static final String TAG = ActivityTracker.class.getSimpleName();
	static final String logTag = ActivityTracker.class.getSimpleName();

    public Activity activity;
    GestureDetector gestureDetector;
    ScaleGestureDetector	scaleGestureDetector;
    HeatmapPage heatmap;

    String lastUrl;
	/**
	 * -1 until the first web view point is recorded.
	 */
    int lastOrientation=-1;
	/**
	 * Time and action of the last touch event recorded, -1 before the first.
	 */
	long recordedTime = -1;
	int recordedAction;

    /**
     * StopServicesTask reads this count; zero means no tracked activity is active.
     */
    public static int activeCount = 0;

	public static int sessionCount=0;

    public ActivityTracker(Activity activity) {
        this.activity = activity;

        // The previous default handler is passed to CrashReporter. The instanceof check keeps a
        // second tracker from wrapping an existing CrashReporter.
		// Captured so the new CrashHandler can chain to whatever handler was installed before it;
		// the instanceof check below keeps it from wrapping itself again.
        Thread.UncaughtExceptionHandler defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
		// Installs the crash handler only once; the previous default handler is passed to it.
		// Later trackers do not stack more handlers.
        // install the crash reporter unless it already is the default handler
		//if any other default handler except our crash handler
        if (!(Thread.getDefaultUncaughtExceptionHandler() instanceof CrashHandler)) {
            Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(this.activity, defaultHandler));
        }
    }

    /**
     * Recursively collects password text fields into ScreenCaptureManager.passwordFields.
	 * Walks the view tree recursively. Text, visible, web and number password fields match,
	 * whatever flags they add. Weak references let the views be garbage collected.
     */
    public final void collectPasswordFields(ViewGroup v) {
        for (int i = 0; i < v.getChildCount(); i++) {
            View child = v.getChildAt(i);
            if (child instanceof ViewGroup) {
                collectPasswordFields((ViewGroup)child);
            } else {
                if (child != null && child instanceof TextView) {
                    TextView editField = (TextView) child;
                    // Class and variation only, so a password with an extra flag such as
                    // no-suggestions still matches.
                    int inputType = editField.getInputType() & (InputType.TYPE_MASK_CLASS | InputType.TYPE_MASK_VARIATION);
                    if (inputType == InputType.TYPE_TEXT_VARIATION_PASSWORD
                            || inputType == (InputType.TYPE_CLASS_TEXT |
                                    InputType.TYPE_TEXT_VARIATION_PASSWORD)
                            || inputType == (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD)
                            || inputType == (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_WEB_PASSWORD)
                            || inputType == (InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD)) {
                        // Weak references keep this list from holding views alive.
                        ScreenCaptureManager.passwordFields.add(new WeakReference<View>(child));
                    }
                }
            }
        }
    }

	/**
	 * Walks the view tree depth-first and registers password text fields with the ScreenRecorder
	 * as weak references, so detached views can still be collected.
	 */
	public final void collectPasswordViews( ViewGroup viewGroup )
	{
		for ( int i = 0; i < viewGroup.getChildCount(); i++ )
		{
			final View child = viewGroup.getChildAt(i);
			if ( child instanceof ViewGroup )
			{
				collectPasswordViews( (ViewGroup) child );
			}
			else if ( child!=null && child instanceof TextView )
			{
				// Class and variation bits only: password 0x80 or 0x81, visible 0x91, web 0xe1 and
				// number password 0x12 match whatever flags are set.
				final int inputType = ( (TextView) child).getInputType() & 0xfff;
				if ( inputType == 0x80 || inputType == 0x81 || inputType == 0x91 || inputType == 0xe1 || inputType == 0x12 )
				{
					ScreenCaptureManager.passwordFields.add( new WeakReference<TextView>((TextView) child));
				}
			}
		}
	}

    public static void updateSessionDuration() {

        if(TimelineManager.getInstance().gestureListener!=null) {
            // Requires currentPage to be non-null with an integer string in startTime. duration becomes
            // the current elapsed time minus the stored one, for example 95 - 40 = 55.
            EventBatch b = TimelineManager.getInstance().gestureListener.currentPage;
            ServiceHandler.getInstance();
            b.duration = Integer.toString(AppUtils.getElapsedTime(ServiceHandler.getCalendar(), Calendar.getInstance()) - Integer.parseInt(b.startTime));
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
            try {
                // Quality 5 on the 0-100 JPEG scale.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 5 , fos);
            } finally {
                fos.close();
                bitmap.recycle();
            }
            new StringBuilder("screenshot taken area :").append(area).append(" ").append(file.getName());

        } else {
            throw new Exception();
        }

    }

	/**
	 * Both stopRecording overloads run in order; any exception is logged and swallowed, so callers
	 * never see it.
	 */
	public static void stopServices() {
		try {
			SdkInfo.stopRecording();
			SdkInfo.stopRecording(AppUtils.getContext());
			Logger.log(TAG, "Stopping all uxcam services");
		} catch (Exception e) {
			Logger.log(TAG, e);
			e.printStackTrace();
		}
	}

	/**
	 * Marks the event as recorded; false when it already was. A touch passes the window callback
	 * and then each view up to the one that consumes it, and is recorded only at the first.
	 */
	final boolean markRecorded(MotionEvent event) {
		boolean first = event.getEventTime() != recordedTime || event.getAction() != recordedAction;
		recordedTime = event.getEventTime();
		recordedAction = event.getAction();
		return first;
	}

	public final void recordTouch(MotionEvent event) {
		if (!markRecorded(event)) {
			return;
		}
		// Detectors are built lazily once a tracker exists, and the triggering event is fed right
		// away so it is not lost. They keep the tracker they were built with even if a later one
		// replaces it.
		if (this.gestureDetector != null) {
			this.gestureDetector.onTouchEvent(event);
		} else if (TimelineManager.getInstance().gestureListener != null) {
			this.gestureDetector = new GestureDetector(this.activity, TimelineManager.getInstance().gestureListener);
			this.gestureDetector.setOnDoubleTapListener(TimelineManager.getInstance().gestureListener);
			this.gestureDetector.onTouchEvent(event);
		}
		
		if (this.scaleGestureDetector != null) {
			// A scale-detector exception is only logged, so the touch still reaches the window.
			try {
				this.scaleGestureDetector.onTouchEvent(event);
			} catch (Exception e) {
				Logger.log("UXCamActivityData -> dispatchTouchEvent", e);
			}
		} else if (TimelineManager.getInstance().gestureListener != null) {
			this.scaleGestureDetector = new ScaleGestureDetector(this.activity, TimelineManager.getInstance().gestureListener);
			
			this.scaleGestureDetector.onTouchEvent(event);
		}

		if (Config.heatmapEnabled) {
			if (activity instanceof UXCamWebviewActivity) {
				//Heatmap webview
				if (UXCamWebviewActivity.webView != null) {
					new StringBuilder("webview getActivityname is ").append(UXCamWebviewActivity.webView.getUrl());
					// Sessions are keyed by page URL here and by the activity's class simple name
					// in the other branch.
					heatmap = HeatmapManager.getInstance().getPage(UXCamWebviewActivity.webView.getUrl());
					heatmap.url = UXCamWebviewActivity.webView.getUrl();
					heatmap.scale = 0.8f;
					heatmap.width = 400;
					
					GestureData touchPoint = new GestureData();
					
					int [] location = {0,0};
					UXCamWebviewActivity.webView.getLocationInWindow(location);
					
					int webviewTop = location[1];
					int webviewLeft = location[0];
					
					float[] touchPoints = {0,0};
					touchPoints[0] = event.getX();
					touchPoints[1] = event.getY();
					new StringBuilder("touch point heatmap: ").append(event.getX()).append(" ").append(event.getY());
					
					// Page coordinates are the touch plus scroll minus the web view's window
					// offset; e.g. touch x 300, scrollX 0, left 100 gives 200.
					float x = event.getX()+UXCamWebviewActivity.webView.getScrollX() - webviewLeft;
					float y = event.getY()+UXCamWebviewActivity.webView.getScrollY() - webviewTop;
					
					// A result under 1 drops the offset; e.g. touch x 50 with left 100 gives -50,
					// so x becomes 50.
					if (x < 1) {
						x = event.getX() + UXCamWebviewActivity.webView.getScrollX();
					}
					
					if (y < 1) {
						y = event.getY() + UXCamWebviewActivity.webView.getScrollY();
					}
					new StringBuilder("webview touch point heatmap: ").append(x).append(" ").append(y);
					touchPoint.positionX = x;
					touchPoint.positionY = y;
					
					Boolean isAnotherActivity =true;
					if(lastUrl!= null){
						isAnotherActivity = !UXCamWebviewActivity.webView.getUrl().equalsIgnoreCase(lastUrl);
					}
					
					Boolean isAnotherOrientation = true;
					if(lastOrientation != -1){
						isAnotherOrientation = activity.getResources().getConfiguration().orientation != lastOrientation;
					}
					
					// Orientation value 2 is landscape, stored as touch orientation 0; any other
					// value is recorded as portrait (1).
					if (2 == activity.getResources().getConfiguration().orientation) {
						//landscape
						touchPoint.orientationCode = 0;
						//se não tem a imagem da landscape OU mudou de atividade OU mudou de orientacao
						if (heatmap.landscapeScreenshot == null && (isAnotherActivity || isAnotherOrientation)) {
							String filename = System.currentTimeMillis() + ".jpeg";
							try {
								File folder = AppUtils.ensureDirectory(StoragePaths.getHeatmapDir());
								File file = new File(folder, filename);
								
								saveWebViewScreenshot(file, UXCamWebviewActivity.webView);
								// Set only after a successful save; a failed or refused capture
								// leaves it null, tried again once the page or orientation changes.
								heatmap.landscapeScreenshot = filename;
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					} else {
						//portrait
						touchPoint.orientationCode = 1;
						//se não tem a imagem da portrait OU mudou de atividade OU mudou de orientacao
						if (heatmap.portraitScreenshot == null && (isAnotherActivity || isAnotherOrientation)) {
							String filename = System.currentTimeMillis() + ".jpeg";
							try {
								File folder = AppUtils.ensureDirectory(StoragePaths.getHeatmapDir());
								File file = new File(folder, filename);
								
								saveWebViewScreenshot(file, UXCamWebviewActivity.webView);
								heatmap.portraitScreenshot = filename;
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}
					
					heatmap.getGestures().add(touchPoint);
					// Remembered after the point is recorded, so the next touch compares against
					// this one.
					lastOrientation = activity.getResources().getConfiguration().orientation;
					lastUrl = UXCamWebviewActivity.webView.getUrl();
				}
			} else {
				heatmap = HeatmapManager.getInstance().getPage(activity.getClass().getSimpleName());
				heatmap.scale = 0.8f;
				heatmap.width = 640;
				
				GestureData touchPoint = new GestureData();
				touchPoint.positionX = event.getX();
				touchPoint.positionY = event.getY();
				
				if (2 == activity.getResources().getConfiguration().orientation) {
					//landscape
					touchPoint.orientationCode = 0;
				} else {
					//portrate
					touchPoint.orientationCode = 1;
				}
				
				heatmap.getGestures().add(touchPoint);
			}
		}

	}

	public static void updateElapsedTime() {
		if (TimelineManager.getInstance().gestureListener != null) {
			final EventBatch sess = TimelineManager.getInstance().gestureListener.currentPage;
			ServiceHandler.getInstance();
			// Throws NumberFormatException if startTime is not an integer string.
			// Does nothing without a timeline listener. startTime must parse as an int, or
			// NumberFormatException is thrown.
			sess.duration = Integer
					.toString(AppUtils.getElapsedTime(
							ServiceHandler.getCalendar(),
							Calendar.getInstance())
							- Integer.parseInt(sess.startTime));
		}
	}

	/**
	 * Salvar screenshot da webview para a estatistica do mapa de calor.
	 * @param file
	 * @param webView
	 * @throws Exception
	 */
	static void saveWebViewScreenshot(File file,WebView webView) throws Exception {
		Picture picture=webView.capturePicture();
		int height =picture.getHeight();
		int width=picture.getWidth();
		// The cap is 24,000,000 pixels, for example 4000×6000. At 2 bytes per ARGB_4444 pixel that
		// is about 48 MB. A plain Exception is thrown otherwise so callers leave the screenshot
		// unset.
		// Captures only below 24,000,000 pixels and above 50 load progress, otherwise throws; e.g.
		// 1080 × 1920 = 2,073,600 pixels passes.
		if(height*width<24000000 && UXCamWebviewActivity.webView.getProgress()>50) // screenshot allowed only in webview sizes below 4000x6000 and only above 50% load
		{
		Bitmap b = Bitmap.createBitmap( width, height, Bitmap.Config.ARGB_4444 );
		Canvas c = new Canvas( b );
		picture.draw( c );
		final FileOutputStream streamOut = new FileOutputStream(file);
		try {
		// JPEG quality 5 of 100 keeps files small at the cost of detail.
		// JPEG quality 5 of 100 keeps the heatmap background files small.
		b.compress(Bitmap.CompressFormat.JPEG, 5, streamOut);
		} finally {
		streamOut.close();
		b.recycle();
		}
		}
		else
		{
			throw new Exception();
		}
	}
}

