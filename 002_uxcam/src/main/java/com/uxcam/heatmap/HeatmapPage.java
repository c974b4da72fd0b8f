package com.uxcam.heatmap;

import com.uxcam.datamodel.GestureData;

import java.util.ArrayList;
import java.util.List;

/** One screen's heatmap: its touch points and at most one screenshot file name per orientation. */
public class HeatmapPage {
    public final String key;
    public String url;
    public float scale;
    public int width;
    public String landscapeScreenshot;
    public String portraitScreenshot;
    private final List<GestureData> gestures = new ArrayList<>();

    HeatmapPage(String key) {
        this.key = key;
    }

    public List<GestureData> getGestures() {
        return gestures;
    }
}
