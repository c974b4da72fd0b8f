// Stand-in for screen projection (consent, MediaProjection and its virtual display), which Robolectric lacks:
// a granted projection's virtual display draws the app's windows into the given surface ten times a second.
package com.uxcam.stub;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.projection.IMediaProjection;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Handler;
import android.view.Surface;
import android.view.View;
import android.view.WindowManagerGlobal;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

@Implements(MediaProjection.class)
public class ShadowMediaProjection {
    private Handler handler;
    private Runnable frame;

    /**
     * Ignores all arguments, so no real projection session exists.
     */
    @Implementation
    protected void __constructor__(Context context, IMediaProjection impl, DisplayManager displayManager) {
    }

    @Implementation
    protected VirtualDisplay createVirtualDisplay(String name, int width, int height, int dpi, int flags, Surface surface,
                                                  VirtualDisplay.Callback callback, Handler handler) {
        this.handler = handler;
        frame = () -> {
            List<View> windows = ReflectionHelpers.getField(WindowManagerGlobal.getInstance(), "mViews");
            Canvas canvas = surface.lockCanvas(null);
            canvas.scale(width / (float) windows.get(0).getWidth(), height / (float) windows.get(0).getHeight());
            for (View window : windows) {
                window.draw(canvas);
            }
            surface.unlockCanvasAndPost(canvas);
            handler.postDelayed(frame, 100);
        };
        handler.post(frame);
        // Returns null where Android returns the VirtualDisplay; name, dpi, flags and callback go
        // unused.
        return null;
    }

    @Implementation
    protected void stop() {
        handler.removeCallbacks(frame);
    }

    /** The consent: a result of RESULT_OK grants a projection. */
    @Implements(MediaProjectionManager.class)
    public static class ShadowProjectionManager {
        @Implementation
        protected MediaProjection getMediaProjection(int resultCode, Intent resultData) {
            // Android also returns null when resultData is null; here resultData is ignored.
            return resultCode == Activity.RESULT_OK ? new MediaProjection(RuntimeEnvironment.getApplication(), null, null) : null;
        }
    }
}
