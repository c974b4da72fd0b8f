/*
 * Uploads one file as the "file" parameter of a POST with an 80-second timeout. The outcome goes
 * to FileUploadHandler, which deletes the file on success and reports it to HttpPostService on
 * success or failure.
 */
package com.uxcam.file;

import android.content.Context;

import com.uxcam.http.HttpClient;
import com.uxcam.http.RequestParams;
import com.uxcam.util.AppUtils;
import com.uxcam.util.Logger;

import java.io.File;

public class FileSender {
    Context context;

    static String logTag = FileSender.class.getSimpleName();

    /**
     * Overwritten on every call; each handler keeps its own file reference, so an earlier upload's
     * callback still acts on its own file.
     */
    File pendingFile;

    public FileSender(Context ctx) {
        this.context = ctx;
    }

    public void sendFile(File file) {

        this.pendingFile = file;

        HttpClient client = AppUtils.getHttpClient();
        RequestParams params = new RequestParams();
        try {
            // If attaching fails, the exception is printed and nothing is posted.
            params.put("file", pendingFile);
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
        client.setTimeout(80 * 1000);

        Logger.log(logTag, "sendFile called for " + file.getAbsolutePath());
        client.post("https://api.recorder.example/webservices/v3/uploaddata", params, new FileUploadHandler(this,file));

    }
}
