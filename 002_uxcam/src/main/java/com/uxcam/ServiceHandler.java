package com.uxcam;

import android.content.Context;
import android.util.Log;

import com.uxcam.activity.UXCamWebviewActivity;
import com.uxcam.datamodel.DeviceDetails;
import com.uxcam.datamodel.SessionConfig;
import com.uxcam.datamodel.UploadPayload;
import com.uxcam.datamodel.DeviceSession;
import com.uxcam.file.FileUploader;
import com.uxcam.file.FileWriter;
import com.uxcam.file.StoragePaths;
import com.uxcam.file.UploadRequest;
import com.uxcam.heatmap.HeatmapManager;
import com.uxcam.setting.ServiceStarter;
import com.uxcam.timeline.TimelineManager;
import com.uxcam.util.DeviceInfo;
import com.uxcam.util.ErrorLogger;
import com.uxcam.util.NetworkUtils;
import com.uxcam.video.VideoUploader;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Process-wide singleton using double-checked locking. The volatile field is what makes the lazily
 * built instance visible safely to other threads.
 */
public class ServiceHandler {

    public static String TAG = ServiceHandler.class.getSimpleName();

    private static volatile ServiceHandler instance = null;

    private UploadPayload sessionData;

    public Context context;

    public DeviceSession dataModel;

    private ServiceHandler() {}

    public static ServiceHandler getInstance() {
        if (instance == null) {
            synchronized (ServiceHandler.class) {
                if (instance == null) {
                    instance = new ServiceHandler();
                }
            }
        }
        return instance;
    }

    /**
     * The start time is set on first call if nothing set it earlier. Every later offset is
     * measured from it.
     */
    public static Calendar getCalendar(){
        if(ServiceStarter.startTime==null){
            ServiceStarter.startTime = Calendar.getInstance();
        }
        return ServiceStarter.startTime;
    }


    /**
     * Builds the session payload, writes it to uxcamfile.txt and uploads it. Any exception is
     * printed and swallowed, so the caller gets no failure signal.
     */
    public final void finishSession(Context context,String sessionName) {

        try {
            sessionData = new UploadPayload();

            // The camera video is closed out before the payload is collected.
            ServiceHandler.stopCameraVideo(context);

            UXCamWebviewActivity.webView = null;


            // Session info
            sessionData.session = DeviceInfo.collect();

            sessionData.token = TimelineManager.getInstance().currentTimestamp();

            sessionData.pending = TimelineManager.getInstance().eventsToJson();

            //page tracking
            TimelineManager timeline = TimelineManager.getInstance();
            JSONArray result = null;
            if (SessionConfig.enabled) {
                // Events stay null when page tracking is off or no pages were recorded. The
                // timeline is reset only when tracking is on.
                result = (!timeline.pages.isEmpty()) ? timeline.pagesToJson() : null;
                timeline.reset();
            }
            sessionData.events = result;

            sessionData.name = sessionName;


            UploadRequest trigger = new UploadRequest(sessionData);
            try {
                JSONObject object = new JSONObject();
                DeviceDetails session = trigger.request.session;
                object.put("apd", session.appId);
                object.put("osn", session.osName);
                object.put("dvt", session.deviceType);

                // The smaller dimension always goes under "wd", whatever the orientation. For
                // example, 1920 x 1080 gives wd 1080 and ht 1920. Non-numeric values throw and
                // skip the write and upload.
                if (Integer.parseInt(session.screenWidth) > Integer.parseInt(session.screenHeight)) {
                    object.put("wd", session.screenHeight);
                    object.put("ht", session.screenWidth);
                } else {
                    object.put("wd", session.screenWidth);
                    object.put("ht", session.screenHeight);
                }

                object.put("rl", session.resolution);
                object.put("eml", session.email);
                object.put("d", session.density);
                object.put("cv", session.clientVersion);
                object.put("cn", session.carrierName);
                object.put("dan", UXCam.userName);
                object.put("isF", UXCam.isFavorite ? 1 : 0);
                object.put("cr", trigger.request.name);
                object.put("ut", trigger.request.events);
                object.put("tt", trigger.request.token);
                object.put("tags", trigger.request.pending);
                object.put("log", ErrorLogger.getLog());

                FileWriter.write("uxcamfile.txt", object.toString());

                FileUploader uploader = new FileUploader();
                uploader.upload(new File(StoragePaths.getSessionPath() + "uxcamfile.txt"));

            } catch (JSONException ignored) {
                ignored.printStackTrace();
            }


            ErrorLogger.log(TAG, "Uxcam Service stopped");
            // Heatmap points are cleared only when logging is enabled.
            if (SessionConfig.logging) {
                HeatmapManager heapManager = HeatmapManager.getInstance();
                heapManager.touchPoints = new ArrayList<>();
                heapManager.scrollPoints = new ArrayList<>();
            }

        }catch(Exception e){e.printStackTrace();}

    }

    public static void stopCameraVideo(Context context){
        if(SessionConfig.recordVideo) {
            try {
                // The flag is cleared before uploading, so repeated calls do nothing. When
                // offline, the video is not sent and not retried here.
                SessionConfig.recordVideo = false;
                if (NetworkUtils.isOnline(context)) {

                    VideoUploader video = new VideoUploader(context);
                    video.sendLatestVideo("camera");

                }
            } catch (Exception e) {

                Log.e(TAG, "Exception in ServiceHandler.stopCameraVideo");
                e.printStackTrace();

            }
        }
    }
}
