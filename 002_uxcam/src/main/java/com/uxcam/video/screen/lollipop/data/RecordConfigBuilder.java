/*
 * Builds a new RecordConfig holding whatever options were set, including null. Both constructors
 * behave the same.
 */
package com.uxcam.video.screen.lollipop.data;

public final class RecordConfigBuilder {
    public RecordOptions options;

    public RecordConfigBuilder() {
    }

    public RecordConfigBuilder(byte b) {
    }

    public final RecordConfig build() {
        RecordConfig config = new RecordConfig((byte) 0);
        config.options = this.options;
        return config;
    }
}
