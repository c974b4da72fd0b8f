/*
 * One method converts an input YuvFrame into a caller-supplied output frame.
 */
package com.uxcam.video.screen.codec.scale;

import com.uxcam.video.screen.codec.common.model.YuvFrame;

public interface FrameConverter {
    void convert(YuvFrame input, YuvFrame output);
}
