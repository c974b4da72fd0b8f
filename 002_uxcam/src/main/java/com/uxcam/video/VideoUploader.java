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
        localObject = StoragePaths.getSessionPath();
      }
      File[] arrayOfFile = new File((String)localObject).listFiles(new VideoFileFilter(this));
      File localFile = null;
      if (arrayOfFile != null)
      {
        int i = arrayOfFile.length;
        localFile = null;
        if (i > 0) {
          // listFiles gives no order guarantee, so the first match is not always the newest file.
          localFile = arrayOfFile[0];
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
        // If the file is missing, the request is still posted, just without the file part.
        localFileNotFoundException.printStackTrace();
      }
      // The timeout is 300000 ms, which is 5 minutes, for large video bodies.
      localHttpClient.setTimeout(300000);
      UploadResponseHandler localUploadResponseHandler = new UploadResponseHandler(this, paramString2);
      localHttpClient.post("https://api.example/webservices/v2/uploadvideo", localRequestParams, localUploadResponseHandler);
      return;
    }
    catch (Exception localException)
    {
      localException.printStackTrace();
    }
  }
}
