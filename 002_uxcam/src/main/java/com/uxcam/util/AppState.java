package com.uxcam.util;

/** Process-wide session flags. */
public final class AppState {
    public static boolean stopped;
    public static boolean recording;
    public static boolean backgrounded;
    public static boolean running;
}
