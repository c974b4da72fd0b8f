package com.uxcam.file;

import android.os.Environment;

import com.uxcam.datamodel.AppIdentity;
import com.uxcam.datamodel.Config;
import com.uxcam.util.AppContext;

import java.io.File;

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
        return getTempDir() + "/." + new AppIdentity(AppContext.getContext()).getIdentifier() + "/";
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
        if (AppContext.getBoolean(AppContext.KEY_EXTERNAL_STORAGE, false)) {
            devicehassdcard = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
        }

        File f;
        if (devicehassdcard) {
            f = AppContext.getContext().getApplicationContext().getExternalFilesDir(null);
            // getExternalFilesDir returns null when shared storage is unavailable, so fall back to
            // internal storage.
            if (f == null) {
                f = AppContext.getContext().getFilesDir();
            }
        } else {
            f = AppContext.getContext().getFilesDir();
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
        AppIdentity identity = new AppIdentity(AppContext.getContext());
        // Fields are joined with "$". DataFileBuilder builds its data file name the same way,
        // differing only in the final "$data.txt" part.
        return identity.getFilePrefix() + "$" + Config.appId + "$" + identity.getIdentifier() + "$screen.mp4";
    }
}
