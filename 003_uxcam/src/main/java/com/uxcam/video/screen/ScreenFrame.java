package com.uxcam.video.screen;

import android.graphics.Bitmap;

/** The latest captured screen. */
public final class ScreenFrame {
    public static Bitmap bitmap;
}
