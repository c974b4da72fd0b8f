package com.uxcam.datamodel;

/** A custom tag and its time offset. */
public class KeyValuePair {
    public String key;
    public int value;

    public KeyValuePair(String key, int value) {
        this.key = key;
        this.value = value;
    }
}
