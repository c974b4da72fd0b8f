package com.uxcam.verify;

import android.content.Context;

/** The context a verification request is made from. */
public class AppVerifier {
    public static final String TAG = AppVerifier.class.getSimpleName();
    public Context context;

    public AppVerifier(Context context) {
        this.context = context;
    }
}
