package com.uxcam.http;

import java.net.URI;

import org.apache.http.Header;
import org.apache.http.HttpResponse;

/**
 * Interface to callback on different network events to act accordingly.
 */
public interface ResponseCallback {

    void onStart();

    void onFinish();

    /**
     * Both counts are bytes held as int.
     */
    void onProgress(int bytesWritten, int totalSize);

    /**
     * @param statusCode - the status code of the response
     * @param headers   -  list of the headers in the response
     * @param responseBody -response body in the byte array
     * @param error - the cause of the failure
     */
    void onRequestFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error);

    /**
     * retryNum is the number of the retry attempt.
     */
    void onRetry(int retryNum);

    void onRedirect(URI location);

    void onHeaders(Header[] headers);

    /**
     * Gives the raw response, with headers and entity.
     */
    void onResponse(HttpResponse response);
}
