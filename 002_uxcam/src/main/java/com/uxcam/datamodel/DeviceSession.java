package com.uxcam.datamodel;

import android.content.Context;

import com.uxcam.ServiceHandler;
import com.uxcam.util.PreferenceStore;

/**
 * This device's state with the backend: the verification status and the app_device_id it gave.
 */
public class DeviceSession {
    public PreferenceStore preferences;

    public DeviceSession(Context context) {
        preferences = new PreferenceStore(context);
    }

    public void setStatus(boolean status) {
        preferences.put("status", status);
    }

    public String getDeviceId() {
        return preferences.getString("app_device_id");
    }

    public void setUserId(String userId) {
        preferences.putString("user_id", userId);
    }

    /** The session's start time, which keeps each session's file names apart. */
    public String getFilePrefix() {
        return String.valueOf(ServiceHandler.getCalendar().getTimeInMillis());
    }
}
