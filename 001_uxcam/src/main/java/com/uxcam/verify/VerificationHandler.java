/*
 * Handles the JSON reply to an app verification request. On success with a true verify_status, it
 * records the device identity and copies the server's settings into static Config fields and a new
 * Config instance. It then starts the recording service, shows or resolves a camera consent
 * dialog, or marks the session unverified when the network policy forbids uploading. Both
 * callbacks first clear the initialized flag on the SdkInfo singleton; a false verify_status then
 * only sets errorCode to 1. State is shared through SdkInfo, static Config fields and stored
 * preferences, and every Android call uses the context of the AppVerifier that created this
 * handler.
 */
package com.uxcam.verify;

import android.app.AlertDialog;
import android.content.Context;
import android.net.NetworkInfo;
import android.util.Log;

import com.uxcam.SdkInfo;
import com.uxcam.datamodel.DeviceSession;
import com.uxcam.datamodel.Config;
import com.uxcam.file.StoragePaths;
import com.uxcam.http.JsonResponseHandler;
import com.uxcam.setting.SettingsCallback;
import com.uxcam.setting.ServiceStarter;
import com.uxcam.tag.Tagger;
import com.uxcam.timeline.TimelineManager;
import com.uxcam.util.AppUtils;
import com.uxcam.util.NetworkUtils;
import com.uxcam.util.Logger;
import com.uxcam.util.NegativeClickListener;
import com.uxcam.util.DialogController;
import com.uxcam.util.PositiveClickListener;
import com.uxcam.util.PreferenceStore;
import com.uxcam.video.VideoUploader;

import java.io.File;
import java.util.Random;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public final class VerificationHandler extends JsonResponseHandler {
    /**
     * Verifier that issued the request; its context is used for every preference, network, dialog
     * and service call below.
     */
    final AppVerifier owner;

    public VerificationHandler(AppVerifier config) {
        this.owner = config;
    }

    @Override
    public final void onSuccess(int statusCode, Header[] headers, JSONObject response) {
        super.onSuccess(statusCode, headers, response);
        // Cleared on every reply, successful or not, as onFailure does the same.
        SdkInfo.getInstance().initialized = false;
        Log.i("UXCam", "UXCam : Settings received");
        new StringBuilder("Verification success, settings received is : ").append(response.toString());
        Logger.log(AppVerifier.TAG, "VERIFICATION SUCCESS, settings received is : " + response.toString());

        try {
            // getBoolean throws if the key is missing or not a boolean; that reaches the outer
            // catch, which only logs, so errorCode is not set in that case.
            boolean verified = response.getBoolean("verify_status");
            if (verified) {
                String appDeviceId = response.getString("app_device_id");
                String userId = null;
                if (response.has("user_id")) {
                    userId = response.getString("user_id");
                }

                // A required top-level key read before the settings; when false it later forces
                // both camera and screen recording off whatever their own flags say.
                boolean videoRecord = response.getBoolean("video_record");
                DeviceSession identity = new DeviceSession(this.owner.context);
                identity.setStatus(verified);
                Logger.log("VerificationData", "New APP DEVICE ID SET " + appDeviceId);
                // The same id is passed to each enabled tagging call below.
                identity.preferences.putString("app_device_id", appDeviceId);
                // a random id is stored first and replaced by the server's user id when present
                identity.setUserId(String.valueOf(new Random().nextInt(10000)));
                if (userId != null) {
                    identity.setUserId(userId);
                }

                ServiceStarter starter = new ServiceStarter();
                Context context = this.owner.context;

                try {
                    // A missing settings object, or any required key below that is missing or of
                    // the wrong type, drops to the inner catch, which prints the trace and
                    // returns, so no Config is built and no service starts; static fields already
                    // assigned keep their new values.
                    JSONObject settings = response.getJSONObject("settings");

                    // Each tagging flag is optional: a missing or non-boolean value is swallowed,
                    // so one absent flag does not stop the rest from being read.
                    try {
                        if (settings.getBoolean("mixpanel")) {
                            Tagger.sendMixpanelTag(appDeviceId);
                        }
                    } catch (JSONException ignored) {
                    }

                    try {
                        if (settings.getBoolean("crashlytics")) {
                            Tagger.sendCrashlyticsTag(appDeviceId);
                        }
                    } catch (JSONException ignored) {
                    }

                    try {
                        if (settings.getBoolean("crittercism")) {
                            Tagger.sendCrittercismTag(appDeviceId);
                        }
                    } catch (JSONException ignored) {
                    }

                    if (settings.has("cc_message")) {
                        Config.ccMessage = settings.getString("cc_message");
                    }

                    // These values come from the top-level response and its s3 object, not from
                    // settings.
                    Config.appId = response.getString("app_id");
                    Config.appNameIcon = response.getBoolean("appName_icon");
                    JSONObject s3 = response.getJSONObject("s3");
                    Config.s3Url = s3.getString("url");
                    Config.s3Acl = s3.getString("acl");
                    Config.s3SuccessActionStatus = s3.getString("success_action_status");
                    Config.s3Policy = s3.getString("policy");
                    Config.s3AmzAlgorithm = s3.getString("X-amz-algorithm");
                    Config.s3AmzCredential = s3.getString("X-amz-credential");
                    Config.s3AmzDate = s3.getString("X-amz-date");
                    Config.s3AmzExpires = s3.getString("X-amz-expires");
                    Config.s3AmzSignature = s3.getString("X-amz-signature");
                    int screenQuality = 0;
                    int interval;
                    // screen_quality may be numeric or a quality string. optInt gives 0 when the
                    // value is absent or not convertible to a number, so a nonzero number is used
                    // as a count, e.g. 5 gives intervalForCount(5) with screenQuality 5; otherwise
                    // the string is mapped by intervalForQuality, and screenQuality becomes 10
                    // only if that interval is below 2000, else stays 0.
                    if (settings.optInt("screen_quality") != 0) {
                        screenQuality = settings.getInt("screen_quality");
                        interval = ServiceStarter.intervalForCount(screenQuality);
                    } else {
                        interval = ServiceStarter.intervalForQuality(settings.getString("screen_quality"));
                        if (interval < 2000) {
                            screenQuality = 10;
                        }
                    }

                    String url = settings.getString("url");
                    int mobileDataSize;
                    int wifiDataSize;
                    // The literal N/A in any letter case means a size of 0; any other non-numeric
                    // value makes getInt throw into the inner catch.
                    if (settings.getString("g_data_size").equalsIgnoreCase("N/A")) {
                        mobileDataSize = 0;
                    } else {
                        mobileDataSize = settings.getInt("g_data_size");
                    }

                    if (settings.getString("wifi_data_size").equalsIgnoreCase("N/A")) {
                        wifiDataSize = 0;
                    } else {
                        wifiDataSize = settings.getInt("wifi_data_size");
                    }

                    boolean cameraRecord = settings.getBoolean("camera_record");
                    // A stored make_camera_stop preference overrides the server and keeps camera
                    // recording off.
                    if ((new PreferenceStore(context)).getBoolean("make_camera_stop")) {
                        cameraRecord = false;
                    }

                    boolean screenRecord = settings.getBoolean("screen_record");
                    if (!videoRecord) {
                        cameraRecord = false;
                        screenRecord = false;
                    }

                    boolean mobileUpload = settings.getBoolean("g_status");
                    String cameraQuality = settings.getString("camera_quality");
                    // Built only after all overrides, so it receives the final camera and screen
                    // flags.
                    new Config(interval, screenQuality, url, mobileDataSize, wifiDataSize, cameraRecord, screenRecord, mobileUpload, cameraQuality);
                    // network type 1 is Wi-Fi, 0 is mobile
                    NetworkInfo wifiInfo = NetworkUtils.getActiveNetworkInfo(context);
                    starter.onWifi = wifiInfo != null && wifiInfo.isConnected() && wifiInfo.getType() == 1;
                    // Both lookups read the same active network, so at most one of onWifi and
                    // onMobileData ends up true.
                    NetworkInfo mobileInfo = NetworkUtils.getActiveNetworkInfo(context);
                    starter.onMobileData = mobileInfo != null && mobileInfo.isConnected() && mobileInfo.getType() == 0;

                    // Starting needs Wi-Fi, or mobile data with g_status true. Example: on mobile
                    // data with g_status false this branch is taken; with a network available the
                    // session status is set to false, but without connectivity the method returns
                    // early and skips the appName_icon upload at the end.
                    if (!starter.onWifi && (!starter.onMobileData || !mobileUpload)) {
                        if (!NetworkUtils.isNetworkAvailable(context)) {
                            Logger.log(ServiceStarter.TAG, "Internet connection not available.");
                            return;
                        }

                        Logger.log(ServiceStarter.TAG, "Your upload policy doesnt't allow to start UXCam Service.");
                        (new DeviceSession(context)).setStatus(false);
                    } else {
                        // Before starting, the timeline is reset and any consent dialog left from
                        // an earlier verification is dismissed.
                        TimelineManager.getInstance().reset();
                        if (SdkInfo.getInstance().consentDialog != null) {
                            SdkInfo.getInstance().consentDialog.dismiss();
                        }

                        // The consent path applies only when camera recording is on and the
                        // AppUtils flag check passes; otherwise the stored dialog reference is
                        // cleared and the service starts at once.
                        if (cameraRecord && AppUtils.checkFlag(AppUtils.flag, false)) {
                            DialogController permissionDialog = new DialogController(AppUtils.getContext(), new SettingsCallback(starter, context));
                            SdkInfo.getInstance().consentDialog = permissionDialog;
                            // ask_dialog_pref: positive always records, negative never does, zero asks the user
                            int askPreference = new PreferenceStore(permissionDialog.context).preferences.getInt("ask_dialog_pref", 0);
                            if (askPreference > 0) {
                                // Either outcome goes through the SettingsCallback given to
                                // DialogController, which holds this starter and context.
                                permissionDialog.listener.onAccepted();
                            } else if (askPreference < 0) {
                                permissionDialog.listener.onDeclined();
                            } else {
                                CharSequence[] options = {"Always ask before recording",
                                        "Don't ask again, Always Record"};
                                AlertDialog.Builder builder = new AlertDialog.Builder(permissionDialog.context);
                                String title;
                                // A non-empty cc_message from settings replaces the generated
                                // title, and the extra message line is then not set.
                                if (Config.ccMessage == null || Config.ccMessage.isEmpty()) {
                                    title = AppUtils.getAppName(permissionDialog.context) + " would like to record your camera video?";
                                    builder.setMessage("would you like to give access?");
                                } else {
                                    title = Config.ccMessage;
                                }

                                builder.setTitle(title).setPositiveButton("Yes", new PositiveClickListener(permissionDialog))
                                        .setNegativeButton("No", new NegativeClickListener(permissionDialog));
                                permissionDialog.dialog = builder.create();
                                // Neither touching outside nor the back key closes the dialog, so
                                // the user must pick Yes or No.
                                permissionDialog.dialog.setCanceledOnTouchOutside(false);
                                permissionDialog.dialog.setCancelable(false);
                                permissionDialog.dialog.show();
                            }
                        } else {
                            SdkInfo.getInstance().consentDialog = null;
                            ServiceStarter.start(context);
                        }
                    }

                    // Runs after either branch above unless the no-connectivity return was taken;
                    // it sends the session's screen video file when appName_icon is false.
                    if (response.has("appName_icon") && !Config.appNameIcon) {
                        File videoFile = new File(StoragePaths.getSessionDir() + StoragePaths.getScreenVideoName());
                        (new VideoUploader(context)).sendVideo(videoFile, new DeviceSession(context).getDeviceId(), "screen");
                    }
                    return;
                } catch (JSONException e) {
                    e.printStackTrace();
                    return;
                }
            }

            // Reached only when verify_status is false.
            SdkInfo.getInstance().errorCode = 1;
        } catch (Exception e) {
            // Any other exception, including a missing or non-boolean verify_status, is only
            // logged here and leaves errorCode untouched.
            Log.e(AppVerifier.TAG, "Exception in VerificationHandler.httpVerifyApplication ");
            Log.e(AppVerifier.TAG, String.valueOf(e));
        }
    }

    @Override
    public final void onFailure(int statusCode, Header[] headers, String responseString, Throwable error) {
        // Any failed reply only clears initialized and logs the raw body; no error code is set
        // here.
        super.onFailure(statusCode, headers, responseString, error);
        SdkInfo.getInstance().initialized = false;
        Log.i(AppVerifier.TAG, "UXCam verification failed with response : " + responseString);
        Logger.log(AppVerifier.TAG, "testing onfailure: " + responseString);
    }
}
