package com.uxcam.util;

import android.content.DialogInterface;

public final class NegativeClickListener implements DialogInterface.OnClickListener {
    final DialogController controller;

    public NegativeClickListener(DialogController controller) {
        this.controller = controller;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        controller.listener.onDeclined();
    }
}
