package com.uxcam.util;

import android.content.DialogInterface;

public final class PositiveClickListener implements DialogInterface.OnClickListener {
    final DialogController controller;

    public PositiveClickListener(DialogController controller) {
        this.controller = controller;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        DialogController.saveChoice(controller);
        controller.listener.onAccepted();
    }
}
