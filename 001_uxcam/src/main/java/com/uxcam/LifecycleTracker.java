package com.uxcam;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Application;
import android.app.Application.ActivityLifecycleCallbacks;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.LayoutInflater.Factory;

import com.uxcam.video.screen.ScreenCaptureManager;
import com.uxcam.video.screen.dialog.DialogFactoryWrapper;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * @desc Notifies the visiblity of the application
 */

@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
public class LifecycleTracker implements ActivityLifecycleCallbacks {

	public final static String tag = LifecycleTracker.class.getName();

	boolean inForeground = false, paused = true;
	private static LifecycleTracker instance;
	/**
	 * new Handler() binds to the calling thread's Looper, so register must run on a thread that
	 * has one, normally the main thread.
	 */
	private Handler handler = new Handler();
	private Runnable backgroundRunnable;
	List listeners = new CopyOnWriteArrayList();

	/**
	 * Creates the tracker once and registers it with the application.
	 */
	public static LifecycleTracker register(Application application) {
		// Not synchronized; the first Application gets registered, and later calls return that
		// instance and ignore their argument.
		if (instance == null) {
			instance = new LifecycleTracker();
			application.registerActivityLifecycleCallbacks(instance);
		}
		return instance;
	}

	@Override
	public void onActivityResumed(Activity activity) {

		paused = false;
		boolean wasBackground = !inForeground;
		inForeground = true;

		// Cancels a pending background check, so moving between activities within two seconds is
		// never reported as going to the background.
		if (backgroundRunnable != null) {
			handler.removeCallbacks(backgroundRunnable);
		}

		if (wasBackground) {
			for (Object listener : listeners) {
			}
		}
	}

	@Override
	public void onActivityPaused(Activity activity) {
		SdkInfo.handlePause();
		paused = true;

		if (backgroundRunnable != null) {
			handler.removeCallbacks(backgroundRunnable);
		}
		// Only one check is ever pending; each pause replaces the previous one.
		handler.postDelayed(backgroundRunnable = new BackgroundCheckTask(this),
				2000);
	}

	public void onActivityCreated(Activity activity, Bundle bundle) {
		if (!SdkInfo.customLayoutInflater) {
			LayoutInflater inflater = activity.getLayoutInflater();
			Factory inflaterFactory = inflater.getFactory();
			try {
				// allow the factory to be replaced by the dialog-tracking wrapper
				Field field = LayoutInflater.class
						.getDeclaredField("mFactorySet");
				field.setAccessible(true);
				// LayoutInflater.setFactory throws IllegalStateException once a factory is set, so
				// this flag is reset first.
				field.setBoolean(inflater, false);

				LayoutInflater.from(activity).setFactory(new DialogFactoryWrapper(inflaterFactory));
			} catch (NoSuchFieldException e) {
				e.printStackTrace();
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			}
		}
	}

	// Remaining methods required for life cycle.

	@Override
	public void onActivityStarted(Activity activity) {
		// Keeps ScreenRecorder.startedActivities matched to the activities between onStart and
		// onStop.
		ScreenCaptureManager.startedActivities.add(activity);
		SdkInfo.onActivityStart(activity);
	}

	public void onActivityStopped(Activity activity) {
		ScreenCaptureManager.startedActivities.remove(activity);
	}

	@Override
	public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
	}

	@Override
	public void onActivityDestroyed(Activity activity) {
	}
}
