package com.uxcam.video;

import java.io.File;
import java.io.FileFilter;

final class VideoFileFilter implements FileFilter {
    final VideoUploader uploader;

    VideoFileFilter(VideoUploader uploader) {
        this.uploader = uploader;
    }

    @Override
    public boolean accept(File file) {
        return file.isFile() && file.getName().endsWith(".mp4");
    }
}
