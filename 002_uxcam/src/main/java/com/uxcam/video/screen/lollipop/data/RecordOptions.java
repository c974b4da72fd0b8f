/*
 * A plain holder for a consent result code and intent plus a reset delay in milliseconds; the
 * public constructor ignores its byte.
 */
package com.uxcam.video.screen.lollipop.data;

import android.content.Intent;

public final class RecordOptions {
    public long delayMillis;
    public int resultCode;
    public Intent resultData;

    private RecordOptions() {
    }

    public RecordOptions(byte b) {
        this();
    }
}
