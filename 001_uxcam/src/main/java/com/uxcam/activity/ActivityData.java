package com.uxcam.activity;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.Canvas;
import android.graphics.Picture;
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
import com.uxcam.datamodel.ActivityEvent;
import com.uxcam.datamodel.Config;
import com.uxcam.datamodel.TouchPoint;
import com.uxcam.file.StoragePaths;
import com.uxcam.heatmap.HeatmapManager;
import com.uxcam.heatmap.HeatmapSession;
import com.uxcam.timeline.Timeline;
import com.uxcam.util.AppContext;
import com.uxcam.util.Logger;
import com.uxcam.video.screen.ScreenRecorder;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.ref.WeakReference;
import java.util.Calendar;

/**
 * Per-activity touch and heatmap state. Constructing one also ensures a CrashHandler is the
 * process-wide default handler.
 */
public class ActivityData
{
	static final String TAG = ActivityData.class.getSimpleName();

	public        Activity           activity;
	
	private int lastOrientation = -1;
	private String lastUrl;
	private GestureDetector gestureDetector;
	private ScaleGestureDetector scaleGestureDetector;
	private HeatmapSession heatmap;

	public static int sessionCount=0;

	public ActivityData(Activity activity)
	{
		this.activity = activity;

		// Captured so the new CrashHandler can chain to whatever handler was installed before it;
		// the instanceof check below keeps it from wrapping itself again.
		Thread.UncaughtExceptionHandler defaultHandler = Thread.getDefaultUncaughtExceptionHandler();

		//if any other default handler except our crash handler 
		if( !( Thread.getDefaultUncaughtExceptionHandler() instanceof CrashHandler ) )
		{
			Thread.setDefaultUncaughtExceptionHandler( new CrashHandler( this.activity, defaultHandler ) );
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
				final int inputType = ( (TextView) child).getInputType();
				// Only an exact input type of 0x80 or 0x81 matches; a value with any extra flag
				// bits set is not collected.
				if ( inputType == 0x80 || inputType == 0x81 )
				{
					ScreenRecorder.passwordFields.add( new WeakReference<TextView>((TextView) child));
				}
			}
		}
	}

	public static void updateElapsedTime() {
		if (Timeline.getInstance().tracker != null) {
			ActivityEvent activityEvent = Timeline.getInstance().tracker.event;
			// Throws NumberFormatException if startTime is not an integer string.
			activityEvent.duration = Integer.toString(
					AppContext.elapsed(ServiceHandler.getInstance().getCalendar(), Calendar.getInstance()) - Integer
							.parseInt(activityEvent.startTime));
		}
	}

	/**
	 * Both stopRecording overloads run in order; any exception is logged and swallowed, so callers
	 * never see it.
	 */
	public static void stopServices() {
		try {
			SdkInfo.stopRecording();
			SdkInfo.stopRecording(AppContext.getContext());
			Logger.log(TAG, "Stopping all uxcam services");
		} catch (Exception e) {
			Logger.log(TAG, e);
			e.printStackTrace();
		}
	}

	public final void recordTouch(MotionEvent event) {
		// Detectors are built lazily once a tracker exists, and the triggering event is fed right
		// away so it is not lost. They keep the tracker they were built with even if a later one
		// replaces it.
		if (this.gestureDetector != null) {
			this.gestureDetector.onTouchEvent(event);
		} else if (Timeline.getInstance().tracker != null) {
			this.gestureDetector = new GestureDetector(this.activity, Timeline.getInstance().tracker);
			this.gestureDetector.setOnDoubleTapListener(Timeline.getInstance().tracker);
			this.gestureDetector.onTouchEvent(event);
		}
		
		if (this.scaleGestureDetector != null) {
			// A scale-detector exception is only logged, so the touch still reaches the window.
			try {
				this.scaleGestureDetector.onTouchEvent(event);
			} catch (Exception e) {
				Logger.log("UXCamActivityData -> dispatchTouchEvent", e);
			}
		} else if (Timeline.getInstance().tracker != null) {
			this.scaleGestureDetector = new ScaleGestureDetector(this.activity, Timeline.getInstance().tracker);
			
			this.scaleGestureDetector.onTouchEvent(event);
		}

		if (Config.heatmapEnabled) {
			if (activity instanceof ActivityTracker) {
				//Heatmap webview
				if (ActivityTracker.webView != null) {
					new StringBuilder("webview getActivityname is ").append(ActivityTracker.webView.getUrl());
					// Sessions are keyed by page URL here and by the activity's class simple name
					// in the other branch.
					heatmap = HeatmapManager.getInstance().getSession(ActivityTracker.webView.getUrl());
					heatmap.url = ActivityTracker.webView.getUrl();
					heatmap.scale = 0.8f;
					heatmap.canvasWidth = 400;
					
					TouchPoint touchPoint = new TouchPoint();
					
					int [] location = {0,0};
					ActivityTracker.webView.getLocationInWindow(location);
					
					int webviewTop = location[1];
					int webviewLeft = location[0];
					
					float[] touchPoints = {0,0};
					touchPoints[0] = event.getX();
					touchPoints[1] = event.getY();
					new StringBuilder("touch point heatmap: ").append(event.getX()).append(" ").append(event.getY());
					
					// Page coordinates are the touch plus scroll minus the web view's window
					// offset; e.g. touch x 300, scrollX 0, left 100 gives 200.
					float x = event.getX()+ActivityTracker.webView.getScrollX() - webviewLeft;
					float y = event.getY()+ActivityTracker.webView.getScrollY() - webviewTop;
					
					// A result under 1 drops the offset; e.g. touch x 50 with left 100 gives -50,
					// so x becomes 50.
					if (x < 1) {
						x = event.getX() + ActivityTracker.webView.getScrollX();
					}
					
					if (y < 1) {
						y = event.getY() + ActivityTracker.webView.getScrollY();
					}
					new StringBuilder("webview touch point heatmap: ").append(x).append(" ").append(y);
					touchPoint.x = x;
					touchPoint.y = y;
					
					Boolean isAnotherActivity =true;
					if(lastUrl!= null){
						isAnotherActivity = !ActivityTracker.webView.getUrl().equalsIgnoreCase(lastUrl);
					}
					
					Boolean isAnotherOrientation = true;
					if(lastOrientation == -1){
						isAnotherOrientation = activity.getResources().getConfiguration().orientation != lastOrientation;
					}
					
					// Orientation value 2 is landscape, stored as touch orientation 0; any other
					// value is recorded as portrait (1).
					if (2 == activity.getResources().getConfiguration().orientation) {
						//landscape
						touchPoint.orientation = 0;
						//se não tem a imagem da landscape OU mudou de atividade OU mudou de orientacao
						if (heatmap.landscapeImage == null && (isAnotherActivity || isAnotherOrientation)) {
							String filename = System.currentTimeMillis() + ".jpeg";
							try {
								File folder = AppContext.ensureDirectory(StoragePaths.getHeatmapDir());
								File file = new File(folder, filename);
								
								saveWebViewScreenshot(file, ActivityTracker.webView);
								// Set only after a successful save; a failed or refused capture
								// leaves it null, so the next touch tries again.
								heatmap.landscapeImage = filename;
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					} else {
						//portrait
						touchPoint.orientation = 1;
						//se não tem a imagem da portrait OU mudou de atividade OU mudou de orientacao
						if (heatmap.portraitImage == null && (isAnotherActivity || isAnotherOrientation)) {
							String filename = System.currentTimeMillis() + ".jpeg";
							try {
								File folder = AppContext.ensureDirectory(StoragePaths.getHeatmapDir());
								File file = new File(folder, filename);
								
								saveWebViewScreenshot(file, ActivityTracker.webView);
								heatmap.portraitImage = filename;
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}
					
					heatmap.getTouchPoints().add(touchPoint);
					// Remembered after the point is recorded, so the next touch compares against
					// this one.
					lastOrientation = activity.getResources().getConfiguration().orientation;
					lastUrl = ActivityTracker.webView.getUrl();
				}
			} else {
				heatmap = HeatmapManager.getInstance().getSession(activity.getClass().getSimpleName());
				heatmap.scale = 0.8f;
				heatmap.canvasWidth = 640;
				
				TouchPoint touchPoint = new TouchPoint();
				touchPoint.x = event.getX();
				touchPoint.y = event.getY();
				
				if (2 == activity.getResources().getConfiguration().orientation) {
					//landscape
					touchPoint.orientation = 0;
				} else {
					//portrate
					touchPoint.orientation = 1;
				}
				
				heatmap.getTouchPoints().add(touchPoint);
			}
		}

	}
	
	/**
	 * Salvar screenshot da webview para a estatistica do mapa de calor.
	 * @param file
	 * @param webView
	 * @throws Exception
	 */
	private static void saveWebViewScreenshot( final File file, final WebView webView ) throws Exception
	{
		Picture picture = webView.capturePicture();
		int height = picture.getHeight();
		int width = picture.getWidth();
		int size = height * width;
		
		// Captures only below 24,000,000 pixels and above 50 load progress, otherwise throws; e.g.
		// 1080 × 1920 = 2,073,600 pixels passes.
		if ( size < 24000000 && ActivityTracker.webView.getProgress() > 50 ) {

			Bitmap webviewBitmap = Bitmap.createBitmap(width , height, Bitmap.Config.ARGB_4444);
			Canvas webcanvas = new Canvas(webviewBitmap);
			picture.draw(webcanvas);

			FileOutputStream fos = new FileOutputStream( file );
			
			// JPEG quality 5 of 100 keeps the heatmap background files small.
			webviewBitmap.compress(CompressFormat.JPEG, 5, fos);
			
			fos.close();
			new StringBuilder("screenshot taken area :").append(size).append(" ").append(file.getName());
			return;
		}
		throw new Exception();
	}

}
