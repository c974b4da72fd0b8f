/*
 * Runnable that sleeps two seconds on its own thread, then clears AppState.running and stops
 * recording through SdkInfo, but only if ActivityTracker.activeCount is zero; an interrupt during
 * the sleep skips the check.
 */
package com.uxcam.activity;

import com.uxcam.SdkInfo;
import com.uxcam.util.AppState;
import com.uxcam.util.AppUtils;
import com.uxcam.util.Logger;

/**
 * Stops all UXCam services if no activity is active two seconds after it starts running.
 */
public final class StopServicesTask implements Runnable {

    final ActivityTracker owner;

    public StopServicesTask(ActivityTracker owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        try {
            Thread.sleep(2000L);
            // Checked only after the wait, so a count above zero at that moment leaves services
            // running.
            if (ActivityTracker.activeCount == 0) {
                AppState.running = false;
                try {
                    SdkInfo.getInstance();
                    SdkInfo.stopRecording(AppUtils.getContext());
                    Logger.log(ActivityTracker.TAG, "Stopping all uxcam services");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }
}
