/*
 * A Runnable posted with a delay on the recorder's handler. It ignores its recorder and clears the
 * shared recording flag and config.
 */
package com.uxcam.video.screen.lollipop;

final class ResetTask implements Runnable {

    final ScreenRecorder recorder;

    ResetTask(ScreenRecorder screenRecorder) {
        this.recorder = screenRecorder;
    }

    @Override
    public final void run() {
        ScreenRecorder.resetState();
    }
}
