/* Stand-in for the Google Maps Android API (play-services-maps), a map renderer backed by the Google
 * Play services app, which Robolectric lacks; the served versions are AndroidX-based. It keeps what
 * the app tells the map and draws nothing. */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdate {
    private final LatLng target;
    private final float zoom;

    CameraUpdate(LatLng target, float zoom) {
        this.target = target;
        this.zoom = zoom;
    }

    CameraPosition applyTo(CameraPosition from) {
        return new CameraPosition.Builder(from).target(target).zoom(zoom).build();
    }
}
