package com.uxcam.datamodel;

import java.util.ArrayList;
import java.util.List;

/** One page visit: its name, start offset (path), duration (type) and gestures. */
public class EventBatch {
    public String name;
    public String path;
    public String type;
    public List<GestureData> items = new ArrayList<>();
}
