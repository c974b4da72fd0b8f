package com.uxcam.video.screen.mediacodec;

import android.graphics.Canvas;

/** Draws the frames an encoder records: each draw returns whether the frame is ready. */
public interface Renderer {
    boolean draw(Canvas canvas);

    int getWidth();

    int getHeight();
}
