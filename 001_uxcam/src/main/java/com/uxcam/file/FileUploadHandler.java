package com.uxcam.file;

import com.uxcam.SdkInfo;
import com.uxcam.http.ResponseHandler;
import com.uxcam.service.HttpPostService;
import com.uxcam.util.Logger;

import java.io.File;

import org.apache.http.Header;

/**
 * Handles the response for one upload. The file passed in is the one reported to HttpPostService
 * when the upload ends.
 */
final class FileUploadHandler extends ResponseHandler{

    final File file;
    final FileSender owner;

    FileUploadHandler(FileSender owner, File file){
        this.owner = owner;
        this.file = file;
    }


    @Override
    public final void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
        try {
            // the response text is built but not logged
            String debugMessage = "sending file onsuccess..." + new String(responseBody, "ISO-8859-1");
            Logger.log(FileSender.logTag, "SUCCESS sending JSON file " + file.getAbsolutePath());
            // Deletes this upload's own file, not the sender's latest one, and then reports
            // completion. Exceptions are caught so a failure here does not reach the HTTP layer.
            file.delete();
            HttpPostService.onUploadFinished(file);
            SdkInfo.stopServiceIfDone();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    @Override
    public final void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
        try {
            // On failure the file stays on disk, and completion is reported whether or not a
            // response body exists.
            HttpPostService.onUploadFinished(file);
            if (responseBody != null) {
                Logger.log(FileSender.logTag, "FAILURE sending JSON file " + file.getAbsolutePath() + " response id : " + new String(responseBody, "ISO-8859-1"));
                // the response text is built but not logged
                String debugMessage = "sending file " + file.getAbsolutePath() + "onfailure..." + new String(responseBody, "ISO-8859-1");
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

    }
}
