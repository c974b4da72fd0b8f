/*
 * Reacts to activity lifecycle events: on each creation it wraps the activity inflater's factory
 * in a DialogFactoryWrapper, using reflection to clear the private flag that otherwise makes a
 * second setFactory call throw, and on start and stop it notifies SdkInfo.
 */
package com.uxcam.activity;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.view.LayoutInflater;

import com.uxcam.SdkInfo;
import com.uxcam.video.screen.dialog.DialogFactoryWrapper;

import java.lang.reflect.Field;

@TargetApi(14)
public final class ActivityLifecycleTracker implements Application.ActivityLifecycleCallbacks {
	@Override
	public final void onActivityCreated(Activity activity, Bundle savedInstanceState) {
		// The inflater factory is swapped on every activity created, unless the app uses its own
		// layout inflater (UXCam.isUsingCustomLayoutInflator).
		if (!SdkInfo.customLayoutInflater) {
			
			LayoutInflater layoutInflater = activity.getLayoutInflater();
			// Read before the flag is cleared and handed to the wrapper; it is null when the
			// activity has no factory yet.
			LayoutInflater.Factory originalFactory = layoutInflater.getFactory();
			try {
				// Reset the "factory already set" flag so our wrapping factory can be installed
				Field field = LayoutInflater.class.getDeclaredField("mFactorySet");
				field.setAccessible(true);
				field.setBoolean(layoutInflater, false);
				LayoutInflater.from(activity).setFactory(new DialogFactoryWrapper(originalFactory));
			} catch (NoSuchFieldException e) {
				// Each reflection failure is only printed, so the inflater keeps its original
				// factory and activity creation carries on.
				e.printStackTrace();
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public final void onActivityStarted(Activity activity) {
		SdkInfo.onActivityStart(activity);
	}

	/**
	 * Resume, pause, save-state and destroy are no-ops; only create, start and stop feed the SDK.
	 */
	@Override
	public final void onActivityResumed(Activity activity) {

	}

	@Override
	public final void onActivityPaused(Activity activity) {

	}

	@Override
	public final void onActivityStopped(Activity activity) {
		SdkInfo.onActivityStop();
	}

	@Override
	public final void onActivitySaveInstanceState(Activity activity, Bundle outState) {
		
	}

	@Override
	public final void onActivityDestroyed(Activity activity) {
		
	}

}
