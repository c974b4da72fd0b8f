/*
 * Stand-in for the camera's media recorder: Robolectric's ShadowMediaRecorder writes nothing, so
 * this one writes the output file it was given when the recording stops, as the device finishes it.
 */
package com.uxcam.stub;

import android.media.MediaRecorder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaRecorder;

import java.io.FileOutputStream;
import java.io.IOException;

@Implements(MediaRecorder.class)
public class ShadowFileMediaRecorder extends ShadowMediaRecorder {
    @Implementation
    @Override
    protected void stop() {
        super.stop();
        try (FileOutputStream out = new FileOutputStream(getOutputPath())) {
            out.write("camera video".getBytes());
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
