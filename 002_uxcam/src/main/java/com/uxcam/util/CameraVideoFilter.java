package com.uxcam.util;

import java.io.File;
import java.io.FileFilter;

final class CameraVideoFilter implements FileFilter {
    final TempFileCleaner cleaner;

    CameraVideoFilter(TempFileCleaner cleaner) {
        this.cleaner = cleaner;
    }

    @Override
    public boolean accept(File file) {
        return file.isFile() && file.getName().endsWith(".mp4");
    }
}
