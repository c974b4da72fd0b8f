package com.uxcam.http;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestHandle;
import com.loopj.android.http.ResponseHandlerInterface;

import java.net.URI;

/**
 * The SDK's asynchronous HTTP client. The system property uxcam.server (e.g.
 * http://127.0.0.1:8090) replaces the scheme and host of every URL; unset, URLs stay as written.
 */
public class HttpClient extends AsyncHttpClient {
    @Override
    public RequestHandle post(String url, com.loopj.android.http.RequestParams params, ResponseHandlerInterface responseHandler) {
        return super.post(serverUrl(url), params, responseHandler);
    }

    static String serverUrl(String url) {
        String server = System.getProperty("uxcam.server");
        if (server == null || server.isEmpty()) {
            return url;
        }
        URI uri = URI.create(url);
        return server.replaceAll("/+$", "") + uri.getRawPath() + (uri.getRawQuery() == null ? "" : "?" + uri.getRawQuery());
    }
}
