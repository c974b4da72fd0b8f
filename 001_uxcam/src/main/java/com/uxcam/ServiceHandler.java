package com.uxcam;

import android.content.Context;
import android.util.Log;

import com.uxcam.activity.ActivityTracker;
import com.uxcam.datamodel.AppIdentity;
import com.uxcam.datamodel.Config;
import com.uxcam.file.DataFileBuilder;
import com.uxcam.file.LogUploader;
import com.uxcam.heatmap.HeatmapManager;
import com.uxcam.setting.ServiceStarter;
import com.uxcam.util.CameraChecker;
import com.uxcam.util.Logger;
import com.uxcam.video.VideoRecorder;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;

/**
 * @desc Responsible for most functions call to stop UXCam entirely including data upload.
 *
 */
public class ServiceHandler {

	/**
	 * TAG for debug
	 */
	public static String tag = ServiceHandler.class.getSimpleName();
	public Context context;
	public AppIdentity sessionData;
	/**
	 * Volatile so the double-checked locking in getInstance never hands out a partly built
	 * instance.
	 */
	private static volatile ServiceHandler instance = null;
	private ServiceHandler() {

	}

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

	public static Calendar getCalendar() {
		// The first call fixes the start time to now; later calls return that same Calendar
		// object.
		if (ServiceStarter.startTime == null) {
			ServiceStarter.startTime = Calendar.getInstance();
		}
		return ServiceStarter.startTime;
	}

	/**
	 * End all UXCam clearly
	 */
	public static void stopUxcamService(final Context context, final String applicationKey) {
		try {
			// Offline only when the key is empty; a null key throws inside the try and ends in the
			// catch below.
			boolean offline = true;
			if (!applicationKey.isEmpty()) {
				offline = false;
			}
			Logger.debug(tag, "ServiceHanlder.stopUxcamServiceCalled, STOP CALLED");
			stopCameraVideo(context, offline);
			ActivityTracker.currentActivity = null;
			final DataFileBuilder dataFileBuilder = new DataFileBuilder(applicationKey);
			final File sessionDataFile = dataFileBuilder.createDataFile();
			Logger.debug(tag, "Fetch Log and Clean");
            // The log upload runs only in offline mode and only when a data file was created.
            if(sessionDataFile != null && offline) {
                final LogUploader lc = new LogUploader(context);
                lc.upload(sessionDataFile);
            }
			if (Config.heatmapEnabled) {
				final HeatmapManager heatmapManager = HeatmapManager.getInstance();
				// The lists are replaced rather than cleared, so any holder of the old lists keeps
				// the old points.
				heatmapManager.touchPoints = new ArrayList<>();
				heatmapManager.screenPoints = new ArrayList<>();
			}
			Logger.debug(tag, "Uxcam Session ENDS");
		} catch (final Exception e) {
			// Any exception skips every later step, including the upload and the heatmap reset.
			Logger.error("EXCEPTION IN ServiceHandler -> stopUxcamService", e);
			e.printStackTrace();
		}

	}


    public static void stopCameraVideo(final Context context, final boolean offline) {
        if (Config.cameraVideoActive) {
            try {
                // The flag is cleared before the camera check, so later calls do nothing even if
                // the camera is unavailable or stopping fails.
                Config.cameraVideoActive = false;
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
