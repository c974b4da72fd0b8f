/*
 * Static slots for the latest consent result, overwritten by each result PermissionFragment
 * receives.
 */
package com.uxcam.video.screen.lollipop.data;

import android.content.Intent;

public final class ResultHolder {
    public static int resultCode;
    public static Intent resultData;
}
