package com.uxcam.util;

import android.content.DialogInterface;

public final class ChoiceClickListener implements DialogInterface.OnClickListener {
    final DialogController controller;

    public ChoiceClickListener(DialogController controller) {
        this.controller = controller;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        controller.choice = which;
    }
}
