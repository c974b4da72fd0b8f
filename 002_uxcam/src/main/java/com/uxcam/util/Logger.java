package com.uxcam.util;

import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The SDK's own log, kept in memory and sent with the session data file.
 */
public final class Logger {
    private static JSONArray entries = new JSONArray();

    public static synchronized void log(String tag, String message) {
        entries.put(System.currentTimeMillis() + " " + tag + ": " + message);
    }

    public static void log(String tag, Throwable error) {
        log(tag, Log.getStackTraceString(error));
    }

    public static void debug(String tag, String message) {
        Log.d(tag, message);
        log(tag, message);
    }

    public static void error(String tag, Exception error) {
        Log.e(tag, tag, error);
        log(tag, error);
    }

    /** Returns the log gathered so far and starts a new one. */
    public static synchronized JSONObject fetchLog() {
        JSONObject log = new JSONObject();
        try {
            log.put("entries", entries);
        } catch (JSONException ignored) {
        }
        entries = new JSONArray();
        return log;
    }
}
