/*
 * Ends a session and packages it for upload. finishSession stops camera video, gathers device
 * details, timeline pages and custom tags into an UploadPayload, writes them as one short-keyed
 * JSON object to uxcamfile.txt and passes that file to FileSender. stopUxcamService instead has
 * DataFileBuilder create the data file for a given key. Both clear the heatmap touch and scroll
 * lists when heatmaps are enabled. Both camera-stop variants clear Config.cameraVideoActive before
 * any other work, so the video is handled at most once until the flag is set again.
 */
package com.uxcam;

import android.content.Context;
import android.util.Log;

import com.uxcam.activity.UXCamWebviewActivity;
import com.uxcam.datamodel.DeviceDetails;
import com.uxcam.datamodel.Config;
import com.uxcam.datamodel.UploadPayload;
import com.uxcam.datamodel.DeviceSession;
import com.uxcam.file.DataFileBuilder;
import com.uxcam.file.FileSender;
import com.uxcam.file.FileUtil;
import com.uxcam.file.StoragePaths;
import com.uxcam.file.UploadRequest;
import com.uxcam.heatmap.HeatmapManager;
import com.uxcam.setting.ServiceStarter;
import com.uxcam.timeline.TimelineManager;
import com.uxcam.util.CameraChecker;
import com.uxcam.util.DeviceInfo;
import com.uxcam.util.Logger;
import com.uxcam.util.NetworkUtils;
import com.uxcam.video.VideoRecorder;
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
 *
 * @desc Responsible for most functions call to stop UXCam entirely including data upload.
 */
public class ServiceHandler {

    public static String TAG = ServiceHandler.class.getSimpleName();
	/**
	 * TAG for debug
	 */
	public static String tag = ServiceHandler.class.getSimpleName();

    private static volatile ServiceHandler instance = null;

    /**
     * Rebuilt on each finishSession call, and only that method reads it.
     */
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
     * Sets ServiceStarter.startTime to now when it is unset, so the first caller fixes the start
     * used for elapsed-time values such as tag times.
     */
    public static Calendar getCalendar(){
        if(ServiceStarter.startTime==null){
            ServiceStarter.startTime = Calendar.getInstance();
        }
        return ServiceStarter.startTime;
    }


    public final void finishSession(Context context,String sessionName) {

        try {
            sessionData = new UploadPayload();

            ServiceHandler.stopCameraVideo(context);

            UXCamWebviewActivity.webView = null;


            // Session info
            sessionData.session = DeviceInfo.collect();

            sessionData.token = TimelineManager.getInstance().currentTimestamp();

            sessionData.pending = TimelineManager.getInstance().eventsToJson();

            //page tracking
            TimelineManager timeline = TimelineManager.getInstance();
            JSONArray result = null;
            if (Config.timelineEnabled) {
                // With the timeline disabled or no pages, events stays null. Pages are reset only
                // when the timeline is enabled, and only after they are converted to JSON.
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

                // Width and height are strings, and the smaller value always goes to wd: a 1920 by
                // 1080 landscape screen is written as wd 1080, ht 1920. A non-numeric value throws
                // NumberFormatException, which only the outer catch handles, so no file is written
                // and the heatmap lists stay as they are.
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
                object.put("dan", SdkInfo.userName);
                // The favorite flag is written as 1 or 0.
                object.put("isF", SdkInfo.isFavorite ? 1 : 0);
                object.put("cr", trigger.request.name);
                object.put("ut", trigger.request.events);
                object.put("tt", trigger.request.token);
                object.put("tags", trigger.request.pending);
                object.put("log", Logger.fetchLog());

                FileUtil.writeFile("uxcamfile.txt", object.toString());

                FileSender uploader = new FileSender(context);
                // The file is written by FileUtil under its bare name and sent from the session
                // directory plus the same name, so both must refer to one directory.
                uploader.sendFile(new File(StoragePaths.getSessionDir() + "uxcamfile.txt"));

            } catch (JSONException ignored) {
                // Only a JSON error is caught here; the log line and heatmap reset below still run
                // after it.
                ignored.printStackTrace();
            }


            Logger.log(TAG, "Uxcam Service stopped");
            if (Config.heatmapEnabled) {
                HeatmapManager heatmapPages = HeatmapManager.getInstance();
                // New lists replace the old ones instead of emptying them, so any holder of the
                // old lists keeps their contents.
                heatmapPages.touchPoints = new ArrayList<>();
                heatmapPages.scrollPoints = new ArrayList<>();
            }

        }catch(Exception e){e.printStackTrace();}

    }

    /**
     * Uploads the latest camera video with VideoUploader only when a network is available. Without
     * one, the flag is still cleared and no video is sent from here.
     */
    public static void stopCameraVideo(Context context){
        if(Config.cameraVideoActive) {
            try {
                Config.cameraVideoActive = false;
                if (NetworkUtils.isNetworkAvailable(context)) {

                    VideoUploader video = new VideoUploader(context);
                    video.sendLatestVideo("camera");

                }
            } catch (Exception e) {

                Log.e(TAG, "Exception in ServiceHandler.stopCameraVideo");
                e.printStackTrace();

            }
        }
    }
	/**
	 * End all UXCam clearly
	 */
	public static void stopUxcamService(final Context context, final String applicationKey) {
		try {
			// offline is true only for an empty key. A null key throws NullPointerException at
			// isEmpty, and the catch below then skips every step.
			boolean offline = true;
			if (!applicationKey.isEmpty()) {
				offline = false;
			}
			Logger.debug(tag, "ServiceHanlder.stopUxcamServiceCalled, STOP CALLED");
			// The two-argument variant stops the camera recorder only when offline is true.
			stopCameraVideo(context, offline);
			UXCamWebviewActivity.webView = null;
			final DataFileBuilder dataFileBuilder = new DataFileBuilder(applicationKey);
			final File sessionDataFile = dataFileBuilder.createDataFile();
			Logger.debug(tag, "Fetch Log and Clean");
            // The data file is sent from here only when offline; with a non-empty key it is
            // created but not sent by this method.
            if(sessionDataFile != null && offline) {
                final FileSender lc = new FileSender(context);
                lc.sendFile(sessionDataFile);
            }
			if (Config.heatmapEnabled) {
				final HeatmapManager heatmapManager = HeatmapManager.getInstance();
				heatmapManager.touchPoints = new ArrayList<>();
				heatmapManager.scrollPoints = new ArrayList<>();
			}
			Logger.debug(tag, "Uxcam Session ENDS");
		} catch (final Exception e) {
			Logger.error("EXCEPTION IN ServiceHandler -> stopUxcamService", e);
			e.printStackTrace();
		}

	}


    public static void stopCameraVideo(final Context context, final boolean offline) {
        if (Config.cameraVideoActive) {
            try {
                Config.cameraVideoActive = false;
                // VideoRecorder stops camera recording only when the camera is available and
                // offline is true. In every case the active flag has already been cleared.
                if(CameraChecker.isCameraAvailable(context)) {
                	if(offline) {
						final VideoRecorder videoRecorder = new VideoRecorder(context);
						videoRecorder.stopRecording("camera");
					}
				}
            } catch (final Exception e) {
                Log.e(tag, "Exception in ServiceHandler.stopCameraVideo");
                e.printStackTrace();
            }

        }

    }
}
