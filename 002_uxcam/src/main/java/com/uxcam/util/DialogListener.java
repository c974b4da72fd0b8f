package com.uxcam.util;

/** The answer to the "record this session?" question. */
public interface DialogListener {
    void onAccepted();

    void onDeclined();
}
