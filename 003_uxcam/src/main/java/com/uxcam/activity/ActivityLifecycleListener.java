/*
 * Forwards Activity lifecycle events to SdkInfo: starts and stops go to its static hooks, and
 * pauses notify the current session state. Creation, resume, state saving and destruction are
 * ignored.
 */
package com.uxcam.activity;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.uxcam.SdkInfo;
import com.uxcam.util.SessionListener;

/**
 * Intercepts Activity lifecycle events.
 */
@TargetApi(14)
public final class ActivityLifecycleListener implements Application.ActivityLifecycleCallbacks {
	
    @Override
    public final void onActivityCreated(Activity activity, Bundle bundle) {
    	return;
    }

    
    @Override
    public final void onActivityStarted(Activity activity) {
    	
    	// The started activity itself is passed on, while the stop hook below receives none.
    	SdkInfo.onActivityStart(activity);
        
    }

    
    @Override
    public final void onActivityResumed(Activity activity) {
         
         return;
    }

    
    @Override
    public final void onActivityPaused(Activity activity) {
        
	 // The session state can be null, so a pause is reported only when one exists.
	 SessionListener ss = SdkInfo.getInstance().sessionState;
     if (ss != null) {
         ss.notifyPaused();
     }
    }

    
    @Override
    public final void onActivityStopped(Activity activity) {
        
    	SdkInfo.onActivityStop();
    }

    
    @Override
    public final void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
        return;
    }

    
    @Override
    public final void onActivityDestroyed(Activity activity) {
    	return;
        
    }
}
