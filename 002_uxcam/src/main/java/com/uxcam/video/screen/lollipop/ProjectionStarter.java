/*
 * Stores the given activity in a static field and looks up the media projection service.
 * startPermissionRequest then adds a PermissionFragment, whose attach launches the consent dialog.
 * PermissionFragment later reads the static activity to build its ScreenRecorder, so creating
 * another starter replaces that activity for every pending request.
 */
package com.uxcam.video.screen.lollipop;

import android.app.Activity;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.media.projection.MediaProjectionManager;

import com.uxcam.util.Logger;

public final class ProjectionStarter {
    static Activity activity;
    MediaProjectionManager projectionManager;

    public ProjectionStarter(Activity activity) {
        ProjectionStarter.activity = activity;
        this.projectionManager = (MediaProjectionManager) ProjectionStarter.activity.getSystemService(Context.MEDIA_PROJECTION_SERVICE);
    }

    public final void startPermissionRequest() {
        try {
            FragmentManager fragmentManager = activity.getFragmentManager();
            PermissionFragment permissionRequestFragment = new PermissionFragment(this, fragmentManager);
            FragmentTransaction beginTransaction = fragmentManager.beginTransaction();
            beginTransaction.add(permissionRequestFragment, "xx121212");
            // The commit is asynchronous, so the fragment attaches, and consent is asked, after
            // this method returns.
            beginTransaction.commit();
        } catch (Exception e2) {
            e2.printStackTrace();
            Logger.log("", e2);
        }
    }
}
