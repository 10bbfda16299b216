/* Stand-in for the Google Maps Android API (play-services-maps), a map renderer backed by the Google
 * Play services app, which Robolectric lacks; the served versions are AndroidX-based. It keeps what
 * the app tells the map and draws nothing. */
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptor {
    /** The bitmap, or null for a resource or the default marker. */
    public final Bitmap bitmap;
    public final int resourceId;

    BitmapDescriptor(Bitmap bitmap, int resourceId) {
        this.bitmap = bitmap;
        this.resourceId = resourceId;
    }
}
