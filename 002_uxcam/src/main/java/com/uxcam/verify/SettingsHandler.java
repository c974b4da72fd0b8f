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
  
  public SettingsHandler(AppVerifier paramAppVerifier)
  {
    this.verifier = paramAppVerifier;
  }
  
  @Override
  public final void onFailure(int paramInt, Header[] paramArrayOfHeader, String paramString, Throwable paramThrowable)
  {
    super.onFailure(paramInt, paramArrayOfHeader, paramString, paramThrowable);
    // Cleared on failure as well as success, so a finished attempt never leaves the flag set.
    SdkInfo.getInstance().initialized = false;
    Log.i(AppVerifier.TAG, "testing onfailure: " + paramString);
    Logger.log(AppVerifier.TAG, "testing onfailure: " + paramString);
  }
  
  @Override
  public final void onSuccess(int paramInt, Header[] paramArrayOfHeader, JSONObject paramJSONObject)
  {
    super.onSuccess(paramInt, paramArrayOfHeader, paramJSONObject);
    SdkInfo.getInstance().initialized = false;
    Log.i("UXCam", "UXCam : Settings received");
    new StringBuilder("Verification success, settings received is : ").append(paramJSONObject.toString());
    Logger.log(AppVerifier.TAG, "Verification success, settings received is : " + paramJSONObject.toString());
    try
    {
      // When verify_status is false nothing is stored and recording is not started. A missing key
      // lands in the outer catch.
      boolean bool = paramJSONObject.getBoolean("verify_status");
      if (bool)
      {
        int i = paramJSONObject.getInt("latest_run");
        String str2 = paramJSONObject.getString("app_device_id");
        final boolean bool2 = paramJSONObject.getBoolean("video_record");
        DeviceSession localDeviceSession = new DeviceSession(this.verifier.context);
        // The status and device id are saved before the settings are parsed, so they stay saved
        // even if parsing the settings fails.
        localDeviceSession.setStatus(bool);
        localDeviceSession.preferences.preferences.edit().putString("app_device_id", str2).commit();
        if (localDeviceSession.preferences != null) {
          localDeviceSession.preferences.putInt("latest_run", i);
        }
        JSONObject localJSONObject = paramJSONObject.getJSONObject("settings");
        final ServiceStarter localServiceStarter = new ServiceStarter();
        final Context localContext = this.verifier.context;
        try
        {
          int j = AppUtils.parseTime(localJSONObject.getString("camera_rec_start"));
          String str1 = localJSONObject.getString("screen_rec_duration");
          // A duration of "end" is parsed as zero, the same as "00:00:00".
          if (str1.equalsIgnoreCase("end")) {
            str1 = "00:00:00";
          }
          int k = AppUtils.parseTime(str1);
          int m = AppUtils.parseTime(localJSONObject.getString("screen_rec_start"));
          String str3 = localJSONObject.getString("screen_quality");
          int n = ServiceStarter.qualityFromString(str3);
          String str4 = localJSONObject.getString("url");
          int i3;
          // "N/A" means size 0. Any other value must be an integer, or getInt throws and the
          // settings are dropped.
          if (localJSONObject.getString("g_data_size").equalsIgnoreCase("N/A")) {
            i3 = 0;
          } else {
            i3 = localJSONObject.getInt("g_data_size");
          }
          int i1;
          if (localJSONObject.getString("wifi_data_size").equalsIgnoreCase("N/A")) {
            i1 = 0;
          } else {
            i1 = localJSONObject.getInt("wifi_data_size");
          }
          boolean bool1 = localJSONObject.getBoolean("camera_record");
          // A stored make_camera_stop overrides the server's camera_record value.
          if (new PreferenceStore(localContext).getBoolean("make_camera_stop")) {
            bool1 = false;
          }
          boolean bool3 = localJSONObject.getBoolean("screen_record");
          // If video_record is false, both camera and screen recording are off, whatever the
          // settings say.
          if (!bool2)
          {
            bool1 = false;
            bool3 = false;
          }
          boolean bool4 = localJSONObject.getBoolean("g_status");
          String str5 = localJSONObject.getString("camera_rec_duration");
          if (str5.equalsIgnoreCase("end")) {
            str5 = "00:00:00";
          }
          int i4 = AppUtils.parseTime(str5);
          String str6 = localJSONObject.getString("camera_quality");
          new Config(j, k, m, n, str3, str4, i3, i1, bool1, bool3, bool4, i4, str6);
          // network type 1 is Wi-Fi
          NetworkInfo localNetworkInfo = NetworkUtils.getActiveNetworkInfo(localContext);
          boolean bool5 = false;
          if (localNetworkInfo != null)
          {
            boolean bool6 = localNetworkInfo.isConnected();
            bool5 = false;
            if (bool6)
            {
              int i5 = localNetworkInfo.getType();
              bool5 = false;
              if (i5 == 1) {
                bool5 = true;
              }
            }
          }
          // True only for a connected Wi-Fi network.
          localServiceStarter.autoStartEnabled = bool5;
          // network type 0 is mobile data
          NetworkInfo localNetworkInfo2 = NetworkUtils.getActiveNetworkInfo(localContext);
          boolean bool7 = false;
          if (localNetworkInfo2 != null)
          {
            boolean bool8 = localNetworkInfo2.isConnected();
            bool7 = false;
            if (bool8)
            {
              int i6 = localNetworkInfo2.getType();
              bool7 = false;
              if (i6 == 0) {
                bool7 = true;
              }
            }
          }
          // True only for a connected mobile data network.
          localServiceStarter.recordingEnabled = bool7;
          // Recording starts on Wi-Fi, or on mobile data only when g_status allows it.
          if ((localServiceStarter.autoStartEnabled) || ((localServiceStarter.recordingEnabled) && (bool4)))
          {
            TimelineManager.getInstance().reset();
            // Any dialog left from an earlier verification is dismissed before a new one can
            // replace it.
            if (SdkInfo.getInstance().cleanupTask != null) {
              SdkInfo.getInstance().cleanupTask.dismiss();
            }
            // Only camera recording with the flag set asks the user first. Every other case starts
            // the service at once.
            if ((bool1) && (AppUtils.checkFlag(AppUtils.flag, false)))
            {
              DialogController localDialogController = new DialogController(AppUtils.getContext(), new SettingsCallback(localServiceStarter, localContext));
              SdkInfo.getInstance().cleanupTask = localDialogController;
              // a stored positive choice always records, a negative one never asks
              int i7 = new PreferenceStore(localDialogController.context).preferences.getInt("ask_dialog_pref", 0);
              if (i7 > 0)
              {
                localDialogController.listener.onAccepted();
                return;
              }
              if (i7 < 0)
              {
                localDialogController.listener.onDeclined();
                return;
              }
              // The preselected item, index 0, is the one that keeps asking.
              CharSequence[] arrayOfCharSequence = { "Always ask before recording", "Don't ask again, Always Record" };
              AlertDialog.Builder localBuilder = new AlertDialog.Builder(localDialogController.context);
              localBuilder.setTitle(AppUtils.getAppName(localDialogController.context) + " would like to record this session?").setSingleChoiceItems(arrayOfCharSequence, 0, new ChoiceClickListener(localDialogController)).setPositiveButton("Yes", new PositiveClickListener(localDialogController)).setNegativeButton("No", new NegativeClickListener(localDialogController));
              localDialogController.dialog = localBuilder.create();
              // The back key and outside touches cannot close the dialog, so the user must answer
              // Yes or No.
              localDialogController.dialog.setCanceledOnTouchOutside(false);
              localDialogController.dialog.setCancelable(false);
              localDialogController.dialog.show();
              return;
            }
            else
            {
              SdkInfo.getInstance().cleanupTask = null;
              ServiceStarter.start(localContext);
            }
          }
          else
          {
            // The right network type is missing. With no network at all the status is left alone;
            // with a different network the session is marked off.
            boolean bool2_1 = NetworkUtils.isNetworkAvailable(localContext);
            if (!bool2_1) {
              return;
            }
            DeviceSession localDeviceSession3 = new DeviceSession(localContext);
            localDeviceSession3.setStatus(false);
          }
        }
        catch (JSONException localJSONException)
        {
          localJSONException.printStackTrace();
          return;
        }
      }
    }
    catch (Exception localException)
    {
      Log.e(AppVerifier.TAG, "Exception in VerificationHandler.httpVerifyApplication ");
      localException.printStackTrace();
      return;
    }
    return;
  }
}
