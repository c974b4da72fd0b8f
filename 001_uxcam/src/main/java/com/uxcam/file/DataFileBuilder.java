/*
 * Gathers device, display, app and session values into one JSONObject, adds timeline pages and
 * events plus the collected log, and writes the JSON text as a data file in the session directory.
 * The crash reason passed to the constructor is the only per-instance state. Everything else is
 * read from static config, the timeline singleton and the context when createDataFile runs. Each
 * call clears the timeline pages when the timeline is enabled, so a second call records no pages.
 */
package com.uxcam.file;

import android.content.Context;
import android.os.Build;

import com.uxcam.SdkInfo;
import com.uxcam.datamodel.DeviceSession;
import com.uxcam.datamodel.Config;
import com.uxcam.timeline.TimelineManager;
import com.uxcam.util.AppUtils;
import com.uxcam.util.DeviceInfo;
import com.uxcam.util.Logger;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * <p>
 * This class is responsible to create the data file associated with each video file.The data file
 * is basically a JSONObject containing text data.
 * </p>
 */
public class DataFileBuilder {

    private static String logTag = DataFileBuilder.class.getSimpleName();

    /**
     * Stored as given and written under "cr"; org.json's put removes the key when the value is
     * null, so a null reason leaves "cr" out of the file.
     */
    private String crashReason;

    /**
     * @param crashReason the reason for crash if any, this is used to pass
     *                    into the JSON object.
     */
    public DataFileBuilder(String crashReason) {
        this.crashReason = crashReason;
    }

    /**
     * This method builds a data file associated to the video file captured.
     *
     * @see Timeline
     */
    public final File createDataFile() {
        try {

            JSONObject data = new JSONObject();
            Context mContext = AppUtils.getContext();

            data.put("apd", new DeviceSession(AppUtils.getContext()).getDeviceId());
            data.put("did", DeviceInfo.getDeviceId(mContext));
            data.put("osn", DeviceInfo.getOsName());
            data.put("dvt", DeviceInfo.getDeviceType(mContext));

            // Both dimensions arrive as strings and are parsed as integers below, so they must be
            // numeric.
            String displayHeight = DeviceInfo.getScreenDimension(mContext, 2);
            String displayWidth = DeviceInfo.getScreenDimension(mContext, 1);

            // the smaller dimension is reported as the width
            if (Integer.parseInt(displayWidth) > Integer.parseInt(displayHeight)) {
                // For example, 1920 wide by 1080 high gives wd 1080 and ht 1920, the same as a
                // 1080 by 1920 screen, so orientation does not change the values.
                data.put("wd", displayHeight);
                data.put("ht", displayWidth);
            } else {
                data.put("wd", displayWidth);
                data.put("ht", displayHeight);
            }
            data.put("rl", String.valueOf(mContext.getResources().getDisplayMetrics().densityDpi));
            data.put("eml", AppUtils.getEmail(mContext));
            data.put("d", AppUtils.getDateString());

            data.put("cv", Build.VERSION.RELEASE);
            data.put("cn", Build.BRAND);
            data.put("dmn", Build.MODEL);
            data.put("dan", SdkInfo.userName);
            data.put("aid", Config.appId);
            data.put("av", AppUtils.getAppVersion(AppUtils.getContext()));
            data.put("sv", "2.0.1_1");
            if (!Config.hideAppName)
                data.put("app_name", AppUtils.getAppName(AppUtils.getContext()));
            data.put("isF", (SdkInfo.isFavorite ? 1 : 0));
            data.put("cr", crashReason);


            TimelineManager timeline = TimelineManager.getInstance();
            JSONArray dataJSON;
            // Pages are serialized and then reset, so the next file starts without them; with no
            // pages, or with the timeline disabled, the value is null and put drops "ut".
            if (Config.timelineEnabled) {
                dataJSON = !timeline.pages.isEmpty() ? timeline.pagesToJson() : null;
                timeline.reset();
            } else {
                dataJSON = null;
            }
            data.put("ut", dataJSON);
            TimelineManager.getInstance();
            data.put("tt", TimelineManager.currentTimestamp());
            // Events come from the same instance but are not reset here.
            data.put("tags", timeline.eventsToJson());

            Logger.log(logTag, "Fetch Log and Clean");
            JSONObject logJSon = Logger.fetchLog();

            data.put("log", logJSon);
            DeviceSession identity = new DeviceSession(AppUtils.getContext());
            // Uses the same prefix$appId$deviceId pattern as the screen video name with a
            // different suffix, so a session's video and data files share a stem.
            String fileName = identity.getFilePrefix() + "$" + Config.appId + "$" + identity.getDeviceId() + "$data.txt";
            FileUtil.writeFile(fileName, data.toString());
            return new File(StoragePaths.getSessionDir() + fileName);

        } catch (JSONException e) {
            Logger.log(logTag, "Exception in GenerateJSONFile -> createFile ");
            e.printStackTrace();
        }
        // Reached only after a JSONException, so callers must handle null.
        return null;
    }

}
