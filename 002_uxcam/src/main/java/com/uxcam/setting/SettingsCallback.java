package com.uxcam.setting;

import android.content.Context;

import com.uxcam.datamodel.Config;
import com.uxcam.util.DialogListener;

/** The camera consent's answer: Yes starts with the camera, No without it. */
public class SettingsCallback implements DialogListener {
    final ServiceStarter starter;
    final Context context;

    public SettingsCallback(ServiceStarter starter, Context context) {
        this.starter = starter;
        this.context = context;
    }

    @Override
    public void onAccepted() {
        ServiceStarter.start(context);
    }

    @Override
    public void onDeclined() {
        Config.cameraVideoActive = false;
        ServiceStarter.start(context);
    }
}
