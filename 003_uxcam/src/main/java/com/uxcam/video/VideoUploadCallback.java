/*
 * Handles the server's reply to one video upload. On success it reads the "video_upload_status"
 * flag from the JSON body, deletes the uploaded file when the flag is true, and then lets SdkInfo
 * decide whether the service can stop. On failure it passes the file to HttpPostService and logs
 * any response body.
 */
package com.uxcam.video;

import android.util.Log;

import com.uxcam.SdkInfo;
import com.uxcam.http.ResponseHandler;
import com.uxcam.service.HttpPostService;
import com.uxcam.util.Logger;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;

/**
 * Keeps the uploader's video file as it is when the upload starts, so the response acts on that
 * file even after the uploader has started another upload.
 */
final class VideoUploadCallback extends ResponseHandler {
    final String videoType;
    final VideoUploader uploader;
    final File videoFile;

    VideoUploadCallback(VideoUploader uploader, String videoType) {
        this.uploader = uploader;
        this.videoType = videoType;
        this.videoFile = uploader.videoFile;
    }

    @Override
    public final void onSuccess(int statusCode, Header[] headers, byte[] bytes) {
        try {
            // A missing or non-boolean "video_upload_status" throws JSONException, which skips
            // both the deletion and the stopServiceIfDone call below.
            JSONObject jsonObject = new JSONObject(new String(bytes));
            boolean success = jsonObject.getBoolean("video_upload_status");
            new StringBuilder().append(videoType).append(" http post video success: ").append(success);
            Logger.log(VideoUploader.TAG, videoType + " http post video success: " + success);
            if (success) {
                videoFile.delete();
                if (videoType.equals("screen")) {
                    // For "screen" uploads the parent folder goes too; File.delete removes a
                    // directory only when it is empty.
                    videoFile.getParentFile().delete();
                }
            }
            // This runs whether the flag is true or false, but not after a parse error.
            SdkInfo.stopServiceIfDone();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public final void onFailure(int statusCode, Header[] headers, byte[] bytes, Throwable throwable) {
        // The body may be null, so logging is guarded while this notification always runs.
        HttpPostService.onUploadFinished(videoFile);
        if (bytes != null) {
            Log.i(VideoUploader.TAG, "sending screen video failure: " + new String(bytes));
            Logger.log(VideoUploader.TAG, "sending screen video failure: " + new String(bytes));
        }
    }
}
