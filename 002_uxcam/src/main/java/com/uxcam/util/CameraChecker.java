package com.uxcam.util;

import android.content.Context;
import android.hardware.Camera;

public final class CameraChecker {
    public static boolean isCameraAvailable(Context context) {
        return Camera.getNumberOfCameras() > 0;
    }
}
