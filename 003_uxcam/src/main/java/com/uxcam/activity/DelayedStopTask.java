package com.uxcam.activity;

import android.content.Context;

import com.uxcam.SdkInfo;
import com.uxcam.util.AppUtils;
import com.uxcam.util.Logger;
import com.uxcam.util.AppState;

/**
 * Waits two seconds and stops all UXCam services if no tracked activity is active by then.
 */
public final class DelayedStopTask implements Runnable {
    final ActivityTracker tracker;

    
    /** Constructs a delayed stop task for provided activity tracker. */
    public DelayedStopTask(ActivityTracker tracker) {
        this.tracker = tracker;
    }

    
    @Override
    public final void run() {
        try {
            // Blocks the running thread for two seconds, so this must not run on the main thread.
            Thread.sleep(2000);

            // Stops only if no tracked activity became active during the wait, so quick activity
            // switches do not end the session.
            if (ActivityTracker.activeCount == 0) {
            	AppState.running=false;
			try {
				SdkInfo.getInstance();
				final Context cont = AppUtils.getContext();
				SdkInfo.stopRecording(cont);
				
				String s="Stopping all uxcam services";
				Logger.log(ActivityTracker.logTag, s);
			} catch (Exception e) {
				e.printStackTrace();
			}

            }
        } catch (InterruptedException exception) {
            // If interrupted during the wait, nothing is stopped.
            exception.printStackTrace();
        }
    }
}
