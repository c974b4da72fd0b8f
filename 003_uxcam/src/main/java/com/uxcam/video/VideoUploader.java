package com.uxcam.video;

import android.content.Context;

import com.uxcam.datamodel.DeviceInfo2;
import com.uxcam.file.FileManager;
import com.uxcam.http.HttpClient;
import com.uxcam.http.RequestParams;
import com.uxcam.service.HttpPostService;
import com.uxcam.util.AppUtil;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Uploads one recorded video of type "screen" or "camera". Any other type sends no request.
 */
public class VideoUploader {

    static String TAG = VideoUploader.class.getSimpleName();
    private Context context;
    File videoFile;

    public VideoUploader(Context context) {
        this.context = context;
    }

    public final void uploadLatestVideo(String videoType) {
        try {
            File latestVideo = null;
            String videoDirectory = "";
            if (videoType.equals("screen")) {
                videoDirectory = FileManager.getScreenVideoDirectory();
            } else if (videoType.equals("camera")) {
                videoDirectory = FileManager.getCameraVideoDirectory();
            }
            File[] files = new File(videoDirectory).listFiles(new VideoFileFilter(this));
            // listFiles returns null when the directory can't be listed, and then nothing is
            // uploaded.
            if (files != null && files.length > 0) {
                latestVideo = files[0];
            }
            if (latestVideo != null) {
                uploadVideo(latestVideo, new DeviceInfo2(context).getAppDeviceId(), videoType);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final void uploadVideo(File videoFile, String appDeviceId, String value) {
        HttpPostService.onUploadStarted(videoFile);
        // Kept so the callback can delete or report this file when the response arrives. A later
        // call replaces it.
        this.videoFile = videoFile;
        try {
            String videoParamKey = "";
            // The type picks the name of the duration parameter. Any other type returns before a
            // request is built.
            if (value.equals("screen")) {
                videoParamKey = "sv_duration";
            } else if (value.equals("camera")) {
                videoParamKey = "cv_duration";
            } else {
                return;
            }
            long fileDuration = AppUtil.getVideoDuration(context, videoFile);
            new StringBuilder("sending ").append(value).append(" video appdevice method...filename: ").append(videoFile.getPath())
                    .append(" duration: ").append(videoParamKey);
            HttpClient httpClient = AppUtil.getHttpClient();
            RequestParams params = new RequestParams();
            params.put("app_device_id", appDeviceId);
            params.put("video_type", value);
            params.put(videoParamKey, fileDuration);
            if (value.equals("camera")) {
                params.put("orientation", "3");
            }
            // If the file can't be opened, the request still goes out without the file part.
            try {
                params.put("file", videoFile);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
            // 300000 ms is five minutes, long enough for a large video body.
            httpClient.setTimeout(300000);
            httpClient.post("https://apiandroid.sessionrecorder.example/webservices/v2/uploadvideo", params, new VideoUploadCallback(this, value));
            return;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
