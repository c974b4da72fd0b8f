package com.uxcam.video;

import android.content.Context;
import android.content.Intent;

import com.uxcam.video.camera.RecorderService;

public class VideoRecorder {
    final Context context;

    public VideoRecorder(Context context) {
        this.context = context;
    }

    /** Stops the recorder of the type; "camera" is the one kept in a service. */
    public void stopRecording(String type) {
        if (type.equals("camera")) {
            context.stopService(new Intent(context, RecorderService.class));
        }
    }
}
