package com.uxcam.http;

import java.io.File;
import java.io.FileNotFoundException;

public class RequestParams extends com.loopj.android.http.RequestParams {
    public void putObject(String key, Object value) {
        put(key, value);
    }

    public void putFile(String key, File file) throws FileNotFoundException {
        put(key, file);
    }
}
