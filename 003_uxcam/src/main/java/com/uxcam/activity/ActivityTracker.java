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

import com.uxcam.SessionUploader;
import com.uxcam.crash.CrashHandler;
import com.uxcam.datamodel.ActivitySession;
import com.uxcam.heatmap.Heatmap;
import com.uxcam.timeline.TimelineManager;
import com.uxcam.util.AppUtil;
import com.uxcam.video.screen.ScreenInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.ref.WeakReference;
import java.util.Calendar;

/**
 * Per-activity touch state: gesture detectors, the current heatmap and the last web view URL and
 * orientation.
 */
public class ActivityTracker {
	static final String logTag = ActivityTracker.class.getSimpleName();
	public static int activeCount = 0;

	GestureDetector gestureDetector;
	ScaleGestureDetector scaleDetector;
	Heatmap heatmap;

	public Activity activity;

	String lastUrl;
	/**
	 * -1 until the first web view point is recorded.
	 */
	int lastOrientation = -1;
	public ActivityTracker(Activity activity) {
		this.activity = activity;
		final Thread.UncaughtExceptionHandler oldHandler = Thread
				.getDefaultUncaughtExceptionHandler();

		// Installs the crash handler only once; the previous default handler is passed to it.
		// Later trackers do not stack more handlers.
		if (!(Thread.getDefaultUncaughtExceptionHandler() instanceof CrashHandler)) {
			Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(
					this.activity, oldHandler));
		}
	}

	/**
	 * Walks the view tree recursively. Only the exact input types "password variation" or "text
	 * class plus password variation" match; other password kinds are not collected. Weak
	 * references let the views be garbage collected.
	 */
	public final void collectPasswordFields(ViewGroup vg) {
		for (int i = 0; i < vg.getChildCount(); i++) {
			View view = vg.getChildAt(i);

			if (view instanceof ViewGroup) {
				collectPasswordFields((ViewGroup) view);
			} else {
				if (view != null && view instanceof TextView) {
					final TextView textInput = (TextView) view;
					if (textInput.getInputType() == InputType.TYPE_TEXT_VARIATION_PASSWORD
							|| textInput.getInputType() == (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD)) {
						ScreenInfo.passwordFields
								.add(new WeakReference<TextView>(textInput));

					}

				}
			}
		}
	}

	public static void updateElapsedTime() {
		if (TimelineManager.getInstance().listener != null) {
			final ActivitySession sess = TimelineManager.getInstance().listener.session;
			SessionUploader.getInstance();
			// Does nothing without a timeline listener. startTime must parse as an int, or
			// NumberFormatException is thrown.
			sess.duration = Integer
					.toString(AppUtil.daysBetween(
							SessionUploader.getCalendar(),
							Calendar.getInstance())
							- Integer.parseInt(sess.startTime));
		}
	}

	static void saveWebViewScreenshot(File file,WebView webView) throws Exception {
		Picture picture=webView.capturePicture();
		int height =picture.getHeight();
		int width=picture.getWidth();
		// The cap is 24,000,000 pixels, for example 4000×6000. At 2 bytes per ARGB_4444 pixel that
		// is about 48 MB. A plain Exception is thrown otherwise so callers leave the screenshot
		// unset.
		if(height*width<24000000 && UXCamWebviewActivity.webView.getProgress()>50) // screenshot allowed only in webview sizes below 4000x6000 and only above 50% load
		{
		Bitmap b = Bitmap.createBitmap( width, height, Bitmap.Config.ARGB_4444 );
		Canvas c = new Canvas( b );
		picture.draw( c );
		final FileOutputStream streamOut = new FileOutputStream(file);
		// JPEG quality 5 of 100 keeps files small at the cost of detail.
		b.compress(Bitmap.CompressFormat.JPEG, 5, streamOut);
		streamOut.close();
		}
		else
		{
			throw new Exception();
		}
	}


}
