package com.uxcam.datamodel;

/** One touch or gesture: its position, orientation (sequence, 0 landscape), type (width) and time (height). */
public class GestureData {
    public float scaleX;
    public float scaleY;
    public float pivotX;
    public float pivotY;
    public int sequence;
    public int width;
    public int height;
    public boolean enabled;

    public GestureData() {
    }

    public GestureData(int type, int time) {
        this.width = type;
        this.height = time;
    }
}
