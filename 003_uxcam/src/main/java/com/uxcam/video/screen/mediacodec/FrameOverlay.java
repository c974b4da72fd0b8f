/*
 * Renders each video frame: fills the canvas black, draws the shared static screen bitmap at the
 * origin when one is present and not recycled, then stamps a red dot. Its size and its return
 * value come from ScreenCaptureManager's static state.
 */
package com.uxcam.video.screen.mediacodec;

import android.annotation.TargetApi;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Build;

import com.uxcam.video.screen.ScreenFrame;
import com.uxcam.video.screen.ScreenCaptureManager;

/**
 * Draws the latest captured screen bitmap over a black background and marks
 * each frame with a small red dot.
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public final class FrameOverlay implements Renderer {

    int frameCount = 0;
    Paint paint;

    public FrameOverlay() {
        this.paint = new Paint();
        paint.setAntiAlias(true);
        paint.setDither(true);
        paint.setTextSize(22);
    }

    @Override
    public final boolean draw(Canvas canvas) {
        paint.setColor(Color.BLACK);
        // Black fill first, so canvas area the unscaled bitmap doesn't cover, or a missing bitmap,
        // shows black.
        canvas.drawRect(0, 0, canvas.getWidth(), canvas.getHeight(), paint);

        // Android throws when drawing a recycled bitmap, so the frame is skipped instead.
        if (ScreenFrame.bitmap != null && !ScreenFrame.bitmap.isRecycled()) {
            canvas.drawBitmap(ScreenFrame.bitmap, 0, 0, null);
        }

        paint.setColor(Color.RED);
        // Baseline at the canvas height puts the dot at the bottom-left edge.
        canvas.drawText(".", 0, canvas.getHeight(), paint);
        frameCount += 1;

        // Reports the manager's readiness flag, not whether a bitmap was drawn.
        return ScreenCaptureManager.isReady;
    }

    @Override
    public final int getWidth() {
        return ScreenCaptureManager.getWidth();
    }

    @Override
    public final int getHeight() {
        return ScreenCaptureManager.getHeight();
    }

}
