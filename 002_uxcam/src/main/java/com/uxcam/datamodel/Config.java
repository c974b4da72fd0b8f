/*
 * Both constructors work only through their side effect: each passes a frame interval and the
 * camera and screen flags to apply. Apply overwrites the shared statics, so the most recently
 * built Config sets the values for the whole process.
 */
package com.uxcam.datamodel;

/**
 * The recording settings of the verification reply, held in statics. Applied settings turn the
 * timeline and the heatmaps on.
 */
public class Config {
    public static String appId;
    public static String ccMessage;
    public static boolean appNameIcon;
    public static boolean hideAppName;
    public static boolean timelineEnabled;
    public static boolean heatmapEnabled;
    public static boolean cameraVideoActive;
    /**
     * SdkInfo checks this before it starts screen projection on activity start, and again in
     * stopRecording when it decides how capture is stopped.
     */
    public static boolean recordScreen;
    /** Milliseconds between two captured screen frames. */
    public static int interval = 1000;
    public static String s3Url, s3Acl, s3SuccessActionStatus, s3Policy, s3AmzAlgorithm, s3AmzCredential, s3AmzDate, s3AmzExpires, s3AmzSignature;

    /**
     * The interval argument becomes the frame interval, and any earlier settings are replaced.
     */
    public Config(int interval, int screenQuality, String url, int mobileDataSize, int wifiDataSize, boolean cameraRecord,
                  boolean screenRecord, boolean mobileUpload, String cameraQuality) {
        apply(interval, cameraRecord, screenRecord);
    }

    public Config(int cameraStart, int screenDuration, int screenStart, int quality, String qualityName, String url, int mobileDataSize,
                  int wifiDataSize, boolean cameraRecord, boolean screenRecord, boolean mobileUpload, int cameraDuration, String cameraQuality) {
        apply(quality, cameraRecord, screenRecord);
    }

    private static void apply(int frameInterval, boolean cameraRecord, boolean screenRecord) {
        interval = frameInterval;
        cameraVideoActive = cameraRecord;
        recordScreen = screenRecord;
        timelineEnabled = true;
        heatmapEnabled = true;
    }
}
