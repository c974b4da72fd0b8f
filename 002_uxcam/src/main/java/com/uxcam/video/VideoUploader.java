/*
 * Finds the newest recorded video of the type "screen" or "camera" and posts it as a multipart
 * upload, together with the device id, the video type, a duration value and, for camera videos, an
 * orientation. The finding methods (sendLatestVideo, uploadLatestVideo) pick the file and pass it
 * to the sending methods (sendVideo, uploadVideo). Each sending method registers the file with
 * HttpPostService.trackFile before doing anything else. If an exception occurs before the post, it
 * reports the file through onUploadFinished. The videoFile field holds the file from the most
 * recent send call on this instance.
 */
package com.uxcam.video;

import android.content.Context;

import com.uxcam.datamodel.DeviceSession;
import com.uxcam.file.StoragePaths;
import com.uxcam.http.HttpClient;
import com.uxcam.http.RequestParams;
import com.uxcam.service.HttpPostService;
import com.uxcam.util.AppUtils;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Uploads the newest screen or camera video for this device.
 * Uploads one recorded video of type "screen" or "camera". Any other type sends no request.
 */
public class VideoUploader
{
  static String TAG = VideoUploader.class.getSimpleName();
  /**
   * Each call to sendVideo or uploadVideo overwrites this field before it builds the request.
   */
  File videoFile;
  private Context context;
  
  public VideoUploader(Context uploadContext)
  {
    this.context = uploadContext;
  }
  
  public final void sendLatestVideo(String requestedType)
  {
    try
    {
      String videoDir = "";
      // Only "screen" and "camera" choose a directory; any other type leaves the path empty.
      if (requestedType.equals("screen")) {
        videoDir = StoragePaths.getScreenDir();
      } else if (requestedType.equals("camera")) {
        videoDir = StoragePaths.getSessionDir();
      }
      // File.listFiles returns null when the path is not a readable directory, which is why the
      // code checks for null next.
      File[] videoFiles = new File(videoDir).listFiles(new VideoFileFilter(this));
      File latestFile = null;
      if (videoFiles != null)
      {
        int i = videoFiles.length;
        latestFile = null;
        // Keeps the newest file by lastModified, using a strict comparison so a tie keeps the
        // earlier entry. For example, timestamps 100, 300, 300 select the second file.
        if (i > 0) {
          latestFile = videoFiles[0];
          for (File file : videoFiles) {
            if (file.lastModified() > latestFile.lastModified()) {
              latestFile = file;
            }
          }
        }
      }
      if (latestFile != null) {
        // A new DeviceSession is built from the stored context on every call to read the device
        // id.
        sendVideo(latestFile, new DeviceSession(this.context).getDeviceId(), requestedType);
      }
      return;
    }
    catch (Exception uploadError)
    {
      // Every failure is printed and swallowed, so callers never see an exception from this
      // method.
      uploadError.printStackTrace();
      return;
    }
  }
  
  public final void sendVideo(File sentFile, String targetDeviceId, String uploadType)
  {
    // The file is tracked even when the type check below returns early without posting.
    HttpPostService.trackFile(sentFile);
    this.videoFile = sentFile;
    try
    {
      String durationKey = "";
      // The duration key depends on the type: "screen" gives sv_duration and "camera" gives
      // cv_duration. Any other type returns before any request is built.
      if (uploadType.equals("screen")) {
        durationKey = "sv_duration";
      } else if (uploadType.equals("camera")) {
        durationKey = "cv_duration";
      } else {
        return;
      }
      long durationMillis = AppUtils.getVideoDuration(this.context, this.videoFile);
      new StringBuilder("sending ").append(uploadType).append(" video appdevice method...filename: ").append(this.videoFile.getPath()).append(" duration: ").append(durationKey);
      HttpClient uploadClient = AppUtils.getHttpClient();
      RequestParams uploadParams = new RequestParams();
      uploadParams.put("app_device_id", targetDeviceId);
      uploadParams.put("video_type", uploadType);
      // The duration is boxed and stored under the key chosen above.
      uploadParams.putObject(durationKey, Long.valueOf(durationMillis));
      if (uploadType.equals("camera")) {
        // Camera uploads always send the fixed orientation value "3".
        uploadParams.put("orientation", "3");
      }
      try
      {
        uploadParams.putFile("file", this.videoFile);
      }
      catch (FileNotFoundException missingFile)
      {
        // If the file is missing, nothing is posted; the catch below reports the upload finished.
        missingFile.printStackTrace();
        throw missingFile;
      }
      // 300000 ms is a five-minute timeout, set before the post.
      uploadClient.setTimeout(300000);
      // The callback receives this uploader and the type.
      VideoUploadCallback uploadCallback = new VideoUploadCallback(this, uploadType);
      uploadClient.post("https://api.example/webservices/v2/uploadvideo", uploadParams, uploadCallback);
      return;
    }
    catch (Exception uploadError)
    {
      uploadError.printStackTrace();
      // Reports the tracked file as finished when an exception is thrown before or by the post
      // call.
      HttpPostService.onUploadFinished(sentFile);
    }
  }

    /**
     * Selects the newest filtered file the same way as sendLatestVideo, with the null and empty
     * checks combined into one condition.
     */
    public final void uploadLatestVideo(String videoType) {
        try {
            File latestVideo = null;
            String videoDirectory = "";
            if (videoType.equals("screen")) {
                videoDirectory = StoragePaths.getScreenDir();
            } else if (videoType.equals("camera")) {
                videoDirectory = StoragePaths.getSessionDir();
            }
            File[] files = new File(videoDirectory).listFiles(new VideoFileFilter(this));
            if (files != null && files.length > 0) {
                latestVideo = files[0];
                for (File file : files) {
                    if (file.lastModified() > latestVideo.lastModified()) {
                        latestVideo = file;
                    }
                }
            }
            if (latestVideo != null) {
                uploadVideo(latestVideo, new DeviceSession(context).getDeviceId(), videoType);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The parameter videoFile shadows the field; the next lines assign it to the field and then
     * read the parameter.
     */
    public final void uploadVideo(File videoFile, String appDeviceId, String value) {
        HttpPostService.trackFile(videoFile);
        this.videoFile = videoFile;
        try {
            String videoParamKey = "";
            if (value.equals("screen")) {
                videoParamKey = "sv_duration";
            } else if (value.equals("camera")) {
                videoParamKey = "cv_duration";
            } else {
                return;
            }
            long fileDuration = AppUtils.getVideoDuration(context, videoFile);
            new StringBuilder("sending ").append(value).append(" video appdevice method...filename: ").append(videoFile.getPath())
                    .append(" duration: ").append(videoParamKey);
            HttpClient httpClient = AppUtils.getHttpClient();
            RequestParams params = new RequestParams();
            params.put("app_device_id", appDeviceId);
            params.put("video_type", value);
            // Unlike sendVideo, the duration is added through put with a long value rather than
            // putObject.
            params.put(videoParamKey, fileDuration);
            if (value.equals("camera")) {
                params.put("orientation", "3");
            }
            // If the file can't be opened, nothing is posted; the catch below reports the upload
            // finished.
            try {
                // The file is attached through put rather than putFile.
                params.put("file", videoFile);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                throw e;
            }
            httpClient.setTimeout(300000);
            // The post goes to a different endpoint from sendVideo, using the same timeout and
            // callback type.
            httpClient.post("https://apiandroid.sessionrecorder.example/webservices/v2/uploadvideo", params, new VideoUploadCallback(this, value));
            return;
        } catch (Exception e) {
            e.printStackTrace();
            HttpPostService.onUploadFinished(videoFile);
        }
    }
}
