package com.uxcam.video.screen.codec.common.model;

/** A planar YUV frame: the Y plane, then the U and V planes at half width and height. */
public class YuvFrame {
    public int[][] planes;
    public int width;
    public int height;
}
