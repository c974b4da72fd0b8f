/*
 * Carries a consent result code and intent. delayMillis defaults to -1, which PermissionFragment
 * treats as no scheduled reset.
 */
package com.uxcam.video.screen.lollipop.data;

import android.content.Intent;

public final class ProjectionResult {
    public final int resultCode;
    public long delayMillis = -1;
    public Intent resultData;

    public ProjectionResult(int i, Intent intent) {
        this.resultCode = i;
        this.resultData = intent;
    }
}
