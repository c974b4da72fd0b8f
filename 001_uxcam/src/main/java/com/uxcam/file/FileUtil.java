/*
 * Writes text as UTF-8 into a file in the session directory, replacing any earlier content of that
 * file; a write failure is logged and not thrown to the caller.
 */
package com.uxcam.file;

import com.uxcam.util.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

public final class FileUtil {
    /** Writes the content to the named file in the session directory. */
    public static void writeFile(String fileName, String content) {
        File file = new File(StoragePaths.getSessionDir(), fileName);
        // Creates the file's missing parent directories before the stream opens it.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(content.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            Logger.log("FileUtil", e);
        }
    }
}
