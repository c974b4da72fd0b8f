/*
 * Wraps one UploadPayload under a field named request.
 */
package com.uxcam.file;

import com.uxcam.datamodel.UploadPayload;

public class UploadRequest {
    public UploadPayload request;

    public UploadRequest(UploadPayload request) {
        this.request = request;
    }
}
