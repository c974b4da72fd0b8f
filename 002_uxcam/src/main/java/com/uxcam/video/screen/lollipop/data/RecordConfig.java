/*
 * Wraps RecordOptions; RecordConfigBuilder creates instances and sets options through package
 * access.
 */
package com.uxcam.video.screen.lollipop.data;

public final class RecordConfig {
    RecordOptions options;

    private RecordConfig() {
    }

    RecordConfig(byte b) {
        this();
    }
}
