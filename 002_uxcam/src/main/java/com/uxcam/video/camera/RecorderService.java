package com.uxcam.video.camera;

import android.app.Service;
import android.content.Intent;
import android.hardware.Camera;
import android.media.MediaRecorder;
import android.os.IBinder;

import com.uxcam.file.StoragePaths;
import com.uxcam.util.AppUtils;
import com.uxcam.util.Logger;

import java.io.File;

/**
 * Records camera video into the session directory while it runs.
 */
public class RecorderService extends Service {
    public static boolean running;
    private static Camera camera;
    private static MediaRecorder recorder;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (!running) {
            try {
                camera = Camera.open(Camera.getNumberOfCameras() - 1);
                camera.unlock();
                recorder = new MediaRecorder();
                recorder.setCamera(camera);
                recorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
                recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
                recorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
                File directory = AppUtils.ensureDirectory(StoragePaths.getSessionDir());
                recorder.setOutputFile(new File(directory, "camera_" + System.currentTimeMillis() + ".mp4").getAbsolutePath());
                recorder.prepare();
                recorder.start();
                running = true;
            } catch (Exception e) {
                Logger.log("RecorderService", e);
                release();
            }
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        stopRecording();
        super.onDestroy();
    }

    /** Stops the recording and closes its file at once; the service itself stops later. */
    public static void stopRecording() {
        if (running) {
            recorder.stop();
        }
        release();
    }

    private static void release() {
        running = false;
        if (recorder != null) {
            recorder.release();
            recorder = null;
        }
        if (camera != null) {
            camera.release();
            camera = null;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
