// Stand-in for Google Play services maps (not served on Maven Central).
package com.google.android.gms.maps;

import android.app.Fragment;

public class MapFragment extends Fragment {
    private final GoogleMap map;

    public MapFragment() {
        map = new GoogleMap(this);
    }

    public GoogleMap getMap() {
        return map;
    }
}
