package com.uxcam.video.screen.dialog;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;

/**
 * Inflater factory that hands each view to the app's own factory first; views inflated for a
 * dialog (not straight into an activity, whose window reports its own touches) report their
 * touches through a TouchListener.
 */
public final class DialogFactoryWrapper implements LayoutInflater.Factory {
    private static final String[] PREFIXES = {"android.widget.", "android.view.", "android.webkit."};
    final LayoutInflater.Factory original;

    public DialogFactoryWrapper(LayoutInflater.Factory original) {
        this.original = original;
    }

    @Override
    public View onCreateView(String name, Context context, AttributeSet attrs) {
        View view = original != null ? original.onCreateView(name, context, attrs) : null;
        if (context instanceof Activity) {
            return view;
        }
        LayoutInflater inflater = LayoutInflater.from(context);
        for (String prefix : name.indexOf('.') >= 0 ? new String[]{null} : PREFIXES) {
            try {
                view = view != null ? view : inflater.createView(context, name, prefix, attrs);
            } catch (Exception e) {
                view = null;
            }
        }
        if (view != null) {
            view.setOnTouchListener(new TouchListener(this));
        }
        return view;
    }
}
