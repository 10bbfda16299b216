/* Stand-in for the Google Maps Android API (play-services-maps), a map renderer backed by the Google
 * Play services app, which Robolectric lacks; the served versions are AndroidX-based. It keeps what
 * the app tells the map and draws nothing. */
package com.google.android.gms.maps.model;

public final class GroundOverlay {
    private final LatLngBounds bounds;
    private final BitmapDescriptor image;
    private float transparency;
    private boolean visible;

    public GroundOverlay(GroundOverlayOptions options) {
        bounds = options.bounds;
        image = options.image;
        transparency = options.transparency;
        visible = options.visible;
    }

    public LatLngBounds getBounds() {
        return bounds;
    }

    public BitmapDescriptor getImage() {
        return image;
    }

    public float getTransparency() {
        return transparency;
    }

    public void setTransparency(float transparency) {
        this.transparency = transparency;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }
}
