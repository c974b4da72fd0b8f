/*
 * Records every touch on a view by storing it as ScreenCaptureManager's last touched view and
 * passing the event to the activity tracker when one exists.
 */
package com.uxcam.video.screen.dialog;

import android.view.MotionEvent;
import android.view.View;

import com.uxcam.SdkInfo;
import com.uxcam.video.screen.ScreenCaptureManager;

final class TouchListener implements View.OnTouchListener {

    final DialogFactoryWrapper dialogFactoryWrapper;

    TouchListener(DialogFactoryWrapper dialogFactoryWrapper) {
        this.dialogFactoryWrapper = dialogFactoryWrapper;
    }

    @Override
    public final boolean onTouch(View view, MotionEvent motionEvent) {
        ScreenCaptureManager.lastTouchedView = view;
        if (SdkInfo.getActivityTracker()!=null){
            SdkInfo.getActivityTracker().recordTouch(motionEvent);
        }
        // Returning false leaves the event unconsumed, so the view's own touch handling still
        // runs.
        return false;
    }
}
