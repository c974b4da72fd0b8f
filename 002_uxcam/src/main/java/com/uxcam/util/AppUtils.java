package com.uxcam.util;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.telephony.TelephonyManager;

import com.uxcam.http.HttpClient;

import java.io.File;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Process-wide helpers: the activity on screen, the app's details, stored flags and time offsets.
 */
public final class AppUtils {
    public static final String KEY_EXTERNAL_STORAGE = "use_external_storage";
    /** Preference key of the camera-consent flag. */
    public static final String flag = "record_camera_enabled";

    private static WeakReference<Activity> currentActivity = new WeakReference<>(null);
    private static Context applicationContext;
    private static HttpClient httpClient;

    public static void registerActivity(Activity activity) {
        currentActivity = new WeakReference<>(activity);
        applicationContext = activity.getApplicationContext();
    }

    public static void initialize() {
        if (httpClient == null) {
            httpClient = new HttpClient();
        }
    }

    /** The activity on screen, or the application once it is gone. */
    public static Context getContext() {
        Activity activity = currentActivity.get();
        return activity != null ? activity : applicationContext;
    }

    public static HttpClient getHttpClient() {
        initialize();
        return httpClient;
    }

    public static String getAppKey(Context context) {
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle metaData = info.metaData;
            return metaData == null ? null : metaData.getString("uxcam_app_key");
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    public static void setFlag(String key, boolean value) {
        new PreferenceStore(getContext()).put(key, value);
    }

    public static boolean checkFlag(String key, boolean defaultValue) {
        return new PreferenceStore(getContext()).preferences.getBoolean(key, defaultValue);
    }

    /** Milliseconds from start to end. */
    public static int getElapsedTime(Calendar start, Calendar end) {
        return (int) (end.getTimeInMillis() - start.getTimeInMillis());
    }

    public static File ensureDirectory(String path) {
        File directory = new File(path);
        directory.mkdirs();
        return directory;
    }

    /** Seconds in a "HH:MM:SS" time. */
    public static int parseTime(String time) {
        String[] parts = time.split(":");
        return Integer.parseInt(parts[0]) * 3600 + Integer.parseInt(parts[1]) * 60 + Integer.parseInt(parts[2]);
    }

    public static String getAppName(Context context) {
        return String.valueOf(context.getApplicationInfo().loadLabel(context.getPackageManager()));
    }

    public static String getAppVersion(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    public static String getEmail(Context context) {
        try {
            for (Account account : AccountManager.get(context).getAccounts()) {
                if (account.name.contains("@")) {
                    return account.name;
                }
            }
        } catch (Exception e) {
            Logger.log("AppUtils", e);
        }
        return "";
    }

    public static String getDateString() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
    }

    public static String getNetworkInfo(Context context) {
        NetworkInfo info = NetworkUtils.getActiveNetworkInfo(context);
        return info == null ? "none" : info.getTypeName();
    }

    public static String getNetworkDetails() {
        TelephonyManager telephony = (TelephonyManager) getContext().getSystemService(Context.TELEPHONY_SERVICE);
        return telephony == null ? "" : telephony.getNetworkOperatorName();
    }

    /** The video's length in milliseconds, 0 when it can't be read. */
    public static long getVideoDuration(Context context, File video) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(video.getAbsolutePath());
            return Long.parseLong(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
        } catch (Exception e) {
            return 0;
        } finally {
            try {
                retriever.release();
            } catch (Exception ignored) {
            }
        }
    }
}
