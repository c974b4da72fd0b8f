package com.uxcam.verify;

import android.app.AlertDialog;
import android.content.Context;
import android.net.NetworkInfo;
import android.util.Log;

import com.uxcam.SdkInfo;
import com.uxcam.datamodel.DeviceSession;
import com.uxcam.datamodel.Config;
import com.uxcam.http.JsonResponseHandler;
import com.uxcam.setting.ServiceStarter;
import com.uxcam.setting.SettingsCallback;
import com.uxcam.timeline.TimelineManager;
import com.uxcam.util.AppUtils;
import com.uxcam.util.ChoiceClickListener;
import com.uxcam.util.DialogController;
import com.uxcam.util.Logger;
import com.uxcam.util.NegativeClickListener;
import com.uxcam.util.NetworkUtils;
import com.uxcam.util.PositiveClickListener;
import com.uxcam.util.PreferenceStore;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles the reply to the verification request. On success it stores the device state, reads the
 * recording settings and then starts recording, asks the user first, or marks the session off.
 */
public final class SettingsHandler
  extends JsonResponseHandler
{
  final AppVerifier verifier;
  
  public SettingsHandler(AppVerifier appVerifier)
  {
    this.verifier = appVerifier;
  }
  
  @Override
  public final void onFailure(int httpStatus, Header[] replyHeaders, String replyText, Throwable failureCause)
  {
    super.onFailure(httpStatus, replyHeaders, replyText, failureCause);
    // Cleared on failure as well as success, so a finished attempt never leaves the flag set.
    SdkInfo.getInstance().initialized = false;
    Log.i(AppVerifier.TAG, "testing onfailure: " + replyText);
    Logger.log(AppVerifier.TAG, "testing onfailure: " + replyText);
  }
  
  @Override
  public final void onSuccess(int httpStatus, Header[] replyHeaders, JSONObject verifyReply)
  {
    super.onSuccess(httpStatus, replyHeaders, verifyReply);
    SdkInfo.getInstance().initialized = false;
    Log.i("UXCam", "UXCam : Settings received");
    new StringBuilder("Verification success, settings received is : ").append(verifyReply.toString());
    Logger.log(AppVerifier.TAG, "Verification success, settings received is : " + verifyReply.toString());
    try
    {
      // When verify_status is false nothing is stored and recording is not started. A missing key
      // lands in the outer catch.
      boolean verifyStatus = verifyReply.getBoolean("verify_status");
      if (verifyStatus)
      {
        int latestRun = verifyReply.getInt("latest_run");
        String serverDeviceId = verifyReply.getString("app_device_id");
        final boolean videoRecording = verifyReply.getBoolean("video_record");
        DeviceSession deviceSession = new DeviceSession(this.verifier.context);
        // The status and device id are saved before the settings are parsed, so they stay saved
        // even if parsing the settings fails.
        deviceSession.setStatus(verifyStatus);
        deviceSession.preferences.preferences.edit().putString("app_device_id", serverDeviceId).commit();
        if (deviceSession.preferences != null) {
          deviceSession.preferences.putInt("latest_run", latestRun);
        }
        JSONObject settingsJson = verifyReply.getJSONObject("settings");
        final ServiceStarter serviceStarter = new ServiceStarter();
        final Context verifierContext = this.verifier.context;
        try
        {
          int cameraStart = AppUtils.parseTime(settingsJson.getString("camera_rec_start"));
          String screenDurationText = settingsJson.getString("screen_rec_duration");
          // A duration of "end" is parsed as zero, the same as "00:00:00".
          if (screenDurationText.equalsIgnoreCase("end")) {
            screenDurationText = "00:00:00";
          }
          int screenDuration = AppUtils.parseTime(screenDurationText);
          int screenStart = AppUtils.parseTime(settingsJson.getString("screen_rec_start"));
          String qualityName = settingsJson.getString("screen_quality");
          int frameInterval = ServiceStarter.qualityFromString(qualityName);
          String uploadUrl = settingsJson.getString("url");
          int mobileLimit;
          // "N/A" means size 0. Any other value must be an integer, or getInt throws and the
          // settings are dropped.
          if (settingsJson.getString("g_data_size").equalsIgnoreCase("N/A")) {
            mobileLimit = 0;
          } else {
            mobileLimit = settingsJson.getInt("g_data_size");
          }
          int wifiLimit;
          if (settingsJson.getString("wifi_data_size").equalsIgnoreCase("N/A")) {
            wifiLimit = 0;
          } else {
            wifiLimit = settingsJson.getInt("wifi_data_size");
          }
          boolean cameraRecording = settingsJson.getBoolean("camera_record");
          // A stored make_camera_stop overrides the server's camera_record value.
          if (new PreferenceStore(verifierContext).getBoolean("make_camera_stop")) {
            cameraRecording = false;
          }
          boolean screenRecording = settingsJson.getBoolean("screen_record");
          // If video_record is false, both camera and screen recording are off, whatever the
          // settings say.
          if (!videoRecording)
          {
            cameraRecording = false;
            screenRecording = false;
          }
          boolean mobileAllowed = settingsJson.getBoolean("g_status");
          String cameraDurationText = settingsJson.getString("camera_rec_duration");
          if (cameraDurationText.equalsIgnoreCase("end")) {
            cameraDurationText = "00:00:00";
          }
          int cameraDuration = AppUtils.parseTime(cameraDurationText);
          String cameraQualityName = settingsJson.getString("camera_quality");
          new Config(cameraStart, screenDuration, screenStart, frameInterval, qualityName, uploadUrl, mobileLimit, wifiLimit, cameraRecording, screenRecording, mobileAllowed, cameraDuration, cameraQualityName);
          // network type 1 is Wi-Fi
          NetworkInfo wifiNetwork = NetworkUtils.getActiveNetworkInfo(verifierContext);
          boolean onWifi = false;
          if (wifiNetwork != null)
          {
            boolean wifiConnected = wifiNetwork.isConnected();
            onWifi = false;
            if (wifiConnected)
            {
              int wifiType = wifiNetwork.getType();
              onWifi = false;
              if (wifiType == 1) {
                onWifi = true;
              }
            }
          }
          // True only for a connected Wi-Fi network.
          serviceStarter.onWifi = onWifi;
          // network type 0 is mobile data
          NetworkInfo mobileNetwork = NetworkUtils.getActiveNetworkInfo(verifierContext);
          boolean onMobileData = false;
          if (mobileNetwork != null)
          {
            boolean mobileConnected = mobileNetwork.isConnected();
            onMobileData = false;
            if (mobileConnected)
            {
              int mobileType = mobileNetwork.getType();
              onMobileData = false;
              if (mobileType == 0) {
                onMobileData = true;
              }
            }
          }
          // True only for a connected mobile data network.
          serviceStarter.onMobileData = onMobileData;
          // Recording starts on Wi-Fi, or on mobile data only when g_status allows it.
          if ((serviceStarter.onWifi) || ((serviceStarter.onMobileData) && (mobileAllowed)))
          {
            TimelineManager.getInstance().reset();
            // Any dialog left from an earlier verification is dismissed before a new one can
            // replace it.
            if (SdkInfo.getInstance().consentDialog != null) {
              SdkInfo.getInstance().consentDialog.dismiss();
            }
            // Only camera recording with the flag set asks the user first. Every other case starts
            // the service at once.
            if ((cameraRecording) && (AppUtils.checkFlag(AppUtils.flag, false)))
            {
              DialogController consentDialog = new DialogController(AppUtils.getContext(), new SettingsCallback(serviceStarter, verifierContext));
              SdkInfo.getInstance().consentDialog = consentDialog;
              // a stored positive choice always records, a negative one never asks
              int askChoice = new PreferenceStore(consentDialog.context).preferences.getInt("ask_dialog_pref", 0);
              if (askChoice > 0)
              {
                consentDialog.listener.onAccepted();
                return;
              }
              if (askChoice < 0)
              {
                consentDialog.listener.onDeclined();
                return;
              }
              // The preselected item, index 0, is the one that keeps asking.
              CharSequence[] choices = { "Always ask before recording", "Don't ask again, Always Record" };
              AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(consentDialog.context);
              dialogBuilder.setTitle(AppUtils.getAppName(consentDialog.context) + " would like to record this session?").setSingleChoiceItems(choices, 0, new ChoiceClickListener(consentDialog)).setPositiveButton("Yes", new PositiveClickListener(consentDialog)).setNegativeButton("No", new NegativeClickListener(consentDialog));
              consentDialog.dialog = dialogBuilder.create();
              // The back key and outside touches cannot close the dialog, so the user must answer
              // Yes or No.
              consentDialog.dialog.setCanceledOnTouchOutside(false);
              consentDialog.dialog.setCancelable(false);
              consentDialog.dialog.show();
              return;
            }
            else
            {
              SdkInfo.getInstance().consentDialog = null;
              ServiceStarter.start(verifierContext);
            }
          }
          else
          {
            // The right network type is missing. With no network at all the status is left alone;
            // with a different network the session is marked off.
            boolean networkAvailable = NetworkUtils.isNetworkAvailable(verifierContext);
            if (!networkAvailable) {
              return;
            }
            DeviceSession refusedDevice = new DeviceSession(verifierContext);
            refusedDevice.setStatus(false);
          }
        }
        catch (JSONException settingsError)
        {
          settingsError.printStackTrace();
          return;
        }
      }
    }
    catch (Exception replyError)
    {
      Log.e(AppVerifier.TAG, "Exception in VerificationHandler.httpVerifyApplication ");
      replyError.printStackTrace();
      return;
    }
    return;
  }
}
