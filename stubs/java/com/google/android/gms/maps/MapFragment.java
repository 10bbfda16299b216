/* Stand-in for the Google Maps Android API (play-services-maps), a map renderer backed by the Google
 * Play services app, which Robolectric lacks; the served versions are AndroidX-based. It keeps what
 * the app tells the map and draws nothing. */
package com.google.android.gms.maps;

import android.app.Fragment;

public class MapFragment extends Fragment {
    private final GoogleMap map = new GoogleMap();

    public void getMapAsync(OnMapReadyCallback callback) {
        GoogleMap.answer(map, callback);
    }
}
