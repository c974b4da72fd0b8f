package com.uxcam.heatmap;

import java.util.ArrayList;
import java.util.List;

/** The heatmap pages of a session, one per activity name or web page URL. */
public final class HeatmapManager {
    private static HeatmapManager instance;
    public List<HeatmapPage> touchPoints = new ArrayList<>();
    public List<HeatmapPage> scrollPoints = new ArrayList<>();

    public static synchronized HeatmapManager getInstance() {
        if (instance == null) {
            instance = new HeatmapManager();
        }
        return instance;
    }

    /** Finds the page kept under the key, or adds one. */
    public synchronized HeatmapPage getPage(String key) {
        for (HeatmapPage page : touchPoints) {
            if (key == null ? page.key == null : key.equals(page.key)) {
                return page;
            }
        }
        HeatmapPage page = new HeatmapPage(key);
        touchPoints.add(page);
        return page;
    }
}
