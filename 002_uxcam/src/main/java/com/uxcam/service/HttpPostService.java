package com.uxcam.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.uxcam.ServiceHandler;
import com.uxcam.util.TempFileCleaner;
import com.uxcam.video.VideoUploader;

import java.io.File;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Runs the uploads: "screen_upload" sends the latest screen video, "value_stop_uxcam" ends the
 * session and then sends the files earlier sessions left.
 */
public class HttpPostService extends Service {
    public static boolean uploadComplete;
    private static final Set<String> inFlight = Collections.synchronizedSet(new HashSet<String>());

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String which = intent == null ? null : intent.getStringExtra("arg_which_service");
        if ("screen_upload".equals(which)) {
            new VideoUploader(this).sendLatestVideo("screen");
        } else if ("value_stop_uxcam".equals(which)) {
            ServiceHandler.stopUxcamService(this, "");
            new TempFileCleaner(this).cleanUp();
        }
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public static void trackFile(File file) {
        inFlight.add(file.getAbsolutePath());
    }

    public static void onUploadFinished(File file) {
        inFlight.remove(file.getAbsolutePath());
        uploadComplete = true;
    }

    /** False while the file is being uploaded. */
    public static boolean canUpload(File file) {
        return !inFlight.contains(file.getAbsolutePath());
    }
}
