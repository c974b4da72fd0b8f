package com.uxcam.datamodel;

import java.util.ArrayList;
import java.util.List;

/** One page visit: its name, start offset, duration and gestures. */
public class EventBatch {
    public String name;
    public String startTime;
    public String duration;
    public List<GestureData> items = new ArrayList<>();
}
