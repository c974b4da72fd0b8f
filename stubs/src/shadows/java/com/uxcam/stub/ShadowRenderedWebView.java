/*
 * Stand-in for the web view's renderer: Robolectric's web view renders nothing, so this one reports
 * a loaded page once a URL is loaded and captures the view's size as a blank page.
 */
package com.uxcam.stub;

import android.graphics.Color;
import android.graphics.Picture;
import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;

@Implements(WebView.class)
public class ShadowRenderedWebView extends ShadowWebView {
    @RealObject
    private WebView realWebView;

    @Implementation
    protected int getProgress() {
        return getLastLoadedUrl() == null ? 0 : 100;
    }

    @Implementation
    protected Picture capturePicture() {
        Picture picture = new Picture();
        picture.beginRecording(Math.max(1, realWebView.getWidth()), Math.max(1, realWebView.getHeight())).drawColor(Color.WHITE);
        picture.endRecording();
        return picture;
    }
}
