package com.uxcam.util;

import com.uxcam.SdkInfo;

/** Receives the session's lifecycle notices. */
public class SessionListener {
    public void notifyPaused() {
        SdkInfo.handlePause();
    }
}
