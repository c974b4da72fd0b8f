package com.uxcam.file;

import android.os.Environment;

import com.uxcam.datamodel.DeviceSession;
import com.uxcam.datamodel.Config;
import com.uxcam.util.AppUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Represents the directory and path of all the file that are used to store SDK data
 * on the local device.
 */
public final class StoragePaths {

    /**
     * @return the path to the directory which stores the video files and data files before being uploaded
     */
    public static String getSessionDir() {
        // A hidden folder named by the app identifier. The trailing slash lets callers append a
        // file or folder name directly, as getHeatmapDir does with ".heatmap/".
        return getTempDir() + "/." + new DeviceSession(AppUtils.getContext()).getDeviceId() + "/";
    }

    /**
     * @return the path to the temp directory inside the storage directory
     */
    public static String getTempDir() {
        return getStorageDir() + "/.Recorder_Temp";
    }

    /**
     * @return the very parent directory where all the data is stored in the local device
     */
    public static String getStorageDir() {
        boolean devicehassdcard = false;
        // External storage is used only when the stored flag is set and the medium is mounted.
        // Otherwise the internal files directory is used.
        if (AppUtils.checkFlag(AppUtils.KEY_EXTERNAL_STORAGE, false)) {
            devicehassdcard = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
        }

        File f;
        if (devicehassdcard) {
            f = AppUtils.getContext().getApplicationContext().getExternalFilesDir(null);
            // getExternalFilesDir returns null when shared storage is unavailable, so fall back to
            // internal storage.
            if (f == null) {
                f = AppUtils.getContext().getFilesDir();
            }
        } else {
            f = AppUtils.getContext().getFilesDir();
        }

        String STORE_VIDEO_DIR = null;
        try {
            STORE_VIDEO_DIR = f.getPath();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return STORE_VIDEO_DIR;
    }

    /**
     * @return the heatmap directory inside the session directory
     */
    public static String getHeatmapDir() {
        return getSessionDir() + ".heatmap/";
    }

    /**
     * @return the name of the video file to be stored locally(before the uploading process starts)
     */
    public static final String getScreenVideoName() {
        DeviceSession identity = new DeviceSession(AppUtils.getContext());
        // Fields are joined with "$". DataFileBuilder builds its data file name the same way,
        // differing only in the final "$data.txt" part.
        return identity.getFilePrefix() + "$" + Config.appId + "$" + identity.getDeviceId() + "$screen.mp4";
    }

    /**
     * @return the screen video directory inside the session directory
     */
    public static String getScreenDir() {
        return getSessionDir() + ".screen/";
    }

    /**
     * @return every file below the directory
     */
    public static List<File> listFilesRecursive(File directory) {
        List<File> files = new ArrayList<>();
        File[] children = directory.listFiles();
        if (children != null) {
            for (File child : children) {
                if (child.isDirectory()) {
                    files.addAll(listFilesRecursive(child));
                } else {
                    files.add(child);
                }
            }
        }
        return files;
    }
}
