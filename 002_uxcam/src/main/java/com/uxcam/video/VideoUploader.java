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
  File videoFile;
  private Context context;
  
  public VideoUploader(Context paramContext)
  {
    this.context = paramContext;
  }
  
  /**
   * The type must be "screen" or "camera". For any other value no directory of videos is searched,
   * so nothing is sent.
   */
  public final void sendLatestVideo(String paramString)
  {
    try
    {
      Object localObject = "";
      if (paramString.equals("screen")) {
        localObject = StoragePaths.getScreenDir();
      } else if (paramString.equals("camera")) {
        localObject = StoragePaths.getSessionDir();
      }
      File[] arrayOfFile = new File((String)localObject).listFiles(new VideoFileFilter(this));
      File localFile = null;
      if (arrayOfFile != null)
      {
        int i = arrayOfFile.length;
        localFile = null;
        if (i > 0) {
          localFile = arrayOfFile[0];
          for (File file : arrayOfFile) {
            if (file.lastModified() > localFile.lastModified()) {
              localFile = file;
            }
          }
        }
      }
      if (localFile != null) {
        sendVideo(localFile, new DeviceSession(this.context).getDeviceId(), paramString);
      }
      return;
    }
    catch (Exception localException)
    {
      localException.printStackTrace();
      return;
    }
  }
  
  public final void sendVideo(File paramFile, String paramString1, String paramString2)
  {
    // The file is tracked before the type is checked, so it is tracked even when an unknown type
    // returns early.
    HttpPostService.trackFile(paramFile);
    this.videoFile = paramFile;
    try
    {
      String str = "";
      if (paramString2.equals("screen")) {
        str = "sv_duration";
      } else if (paramString2.equals("camera")) {
        str = "cv_duration";
      } else {
        return;
      }
      long l = AppUtils.getVideoDuration(this.context, this.videoFile);
      new StringBuilder("sending ").append(paramString2).append(" video appdevice method...filename: ").append(this.videoFile.getPath()).append(" duration: ").append(str);
      HttpClient localHttpClient = AppUtils.getHttpClient();
      RequestParams localRequestParams = new RequestParams();
      localRequestParams.put("app_device_id", paramString1);
      localRequestParams.put("video_type", paramString2);
      localRequestParams.putObject(str, Long.valueOf(l));
      if (paramString2.equals("camera")) {
        // Camera uploads always send orientation "3".
        localRequestParams.put("orientation", "3");
      }
      try
      {
        localRequestParams.putFile("file", this.videoFile);
      }
      catch (FileNotFoundException localFileNotFoundException)
      {
        // If the file is missing, nothing is posted; the catch below reports the upload finished.
        localFileNotFoundException.printStackTrace();
        throw localFileNotFoundException;
      }
      // The timeout is 300000 ms, which is 5 minutes, for large video bodies.
      localHttpClient.setTimeout(300000);
      VideoUploadCallback localUploadResponseHandler = new VideoUploadCallback(this, paramString2);
      localHttpClient.post("https://api.example/webservices/v2/uploadvideo", localRequestParams, localUploadResponseHandler);
      return;
    }
    catch (Exception localException)
    {
      localException.printStackTrace();
      HttpPostService.onUploadFinished(paramFile);
    }
  }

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
            // listFiles returns null when the directory can't be listed, and then nothing is
            // uploaded.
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

    public final void uploadVideo(File videoFile, String appDeviceId, String value) {
        HttpPostService.trackFile(videoFile);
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
            long fileDuration = AppUtils.getVideoDuration(context, videoFile);
            new StringBuilder("sending ").append(value).append(" video appdevice method...filename: ").append(videoFile.getPath())
                    .append(" duration: ").append(videoParamKey);
            HttpClient httpClient = AppUtils.getHttpClient();
            RequestParams params = new RequestParams();
            params.put("app_device_id", appDeviceId);
            params.put("video_type", value);
            params.put(videoParamKey, fileDuration);
            if (value.equals("camera")) {
                params.put("orientation", "3");
            }
            // If the file can't be opened, nothing is posted; the catch below reports the upload
            // finished.
            try {
                params.put("file", videoFile);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                throw e;
            }
            // 300000 ms is five minutes, long enough for a large video body.
            httpClient.setTimeout(300000);
            httpClient.post("https://apiandroid.sessionrecorder.example/webservices/v2/uploadvideo", params, new VideoUploadCallback(this, value));
            return;
        } catch (Exception e) {
            e.printStackTrace();
            HttpPostService.onUploadFinished(videoFile);
        }
    }
}
