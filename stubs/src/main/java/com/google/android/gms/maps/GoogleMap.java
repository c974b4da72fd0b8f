// Stand-in for Google Play services maps (not served on Maven Central).
package com.google.android.gms.maps;

import android.app.Fragment;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

public class GoogleMap {
    public interface SnapshotReadyCallback {
        void onSnapshotReady(Bitmap snapshot);
    }

    private final Fragment fragment;

    public GoogleMap(Fragment fragment) {
        this.fragment = fragment;
    }

    public void snapshot(SnapshotReadyCallback callback) {
        View view = fragment.getView();
        if (view == null || view.getWidth() <= 0 || view.getHeight() <= 0) {
            callback.onSnapshotReady(null);
            return;
        }
        // Snapshots the fragment's view as drawn, with no map rendering of its own.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        callback.onSnapshotReady(bitmap);
    }
}
