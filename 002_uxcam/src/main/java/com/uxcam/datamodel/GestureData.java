package com.uxcam.datamodel;

/** One touch or gesture: its position, its position on a web page, its orientation (0 landscape), type and time. */
public class GestureData {
    public float positionX;
    public float positionY;
    public float pageX;
    public float pageY;
    public int orientationCode;
    public int type;
    public int time;
    public boolean enabled;

    public GestureData() {
    }

    public GestureData(int type, int time) {
        this.type = type;
        this.time = time;
    }
}
