/*
 * A virtual display callback that overrides no events and only keeps the recorder it was created
 * for.
 */
package com.uxcam.video.screen.lollipop;

import android.hardware.display.VirtualDisplay.Callback;

final class DisplayCallback extends Callback {

    final ScreenRecorder recorder;

    DisplayCallback(ScreenRecorder screenRecorder) {
        this.recorder = screenRecorder;
    }
}
