package com.uxcam.util;

import java.io.File;
import java.io.FileFilter;

final class PendingFileFilter implements FileFilter {
    final TempFileCleaner cleaner;

    PendingFileFilter(TempFileCleaner cleaner) {
        this.cleaner = cleaner;
    }

    @Override
    public boolean accept(File file) {
        return file.isFile() && file.getName().endsWith(".txt");
    }
}
