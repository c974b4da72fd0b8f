package com.uxcam.util;

import java.io.File;
import java.io.FileFilter;

final class ScreenVideoFilter implements FileFilter {
    final TempFileCleaner cleaner;

    ScreenVideoFilter(TempFileCleaner cleaner) {
        this.cleaner = cleaner;
    }

    @Override
    public boolean accept(File file) {
        return file.isFile() && file.getName().endsWith(".mp4");
    }
}
