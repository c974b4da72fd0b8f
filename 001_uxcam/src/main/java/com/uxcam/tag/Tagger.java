/*
 * Sends one app_device_id to Mixpanel, Crashlytics and Crittercism under the same KEY. Mixpanel
 * and Crittercism get it inside a JSON object built by tag, and Crashlytics gets it as a plain
 * string.
 */
package com.uxcam.tag;

import com.crashlytics.android.Crashlytics;
import com.crittercism.app.Crittercism;
import com.uxcam.SdkInfo;
import com.uxcam.util.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/** Passes this device's app_device_id to the analytics SDKs the settings name. */
public final class Tagger {
    static final String KEY = "UXCam: app_device_id";

    public static void sendMixpanelTag(String appDeviceId) {
        // Mixpanel is skipped until an instance has been handed over through SdkInfo.setMixpanel.
        if (SdkInfo.mixpanel != null) {
            SdkInfo.mixpanel.registerSuperProperties(tag(appDeviceId));
        }
    }

    public static void sendCrashlyticsTag(String appDeviceId) {
        Crashlytics.setString(KEY, appDeviceId);
    }

    public static void sendCrittercismTag(String appDeviceId) {
        Crittercism.setMetadata(tag(appDeviceId));
    }

    /**
     * If put fails, the error is only logged and the empty object is still returned, so callers
     * never get null.
     */
    private static JSONObject tag(String appDeviceId) {
        JSONObject tag = new JSONObject();
        try {
            tag.put(KEY, appDeviceId);
        } catch (JSONException e) {
            Logger.log("Tagger", e);
        }
        return tag;
    }
}
