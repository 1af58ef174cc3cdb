/*
 * Stand-in for the Google Maps Android API (CameraPosition of com.google.android.gms.maps.model).
 * Not Google's code: where the camera looks (target) and its zoom.
 */
package com.google.android.gms.maps.model;

public final class CameraPosition {

    public final LatLng target;
    public final float zoom;

    public CameraPosition(LatLng target, float zoom) {
        this.target = target;
        this.zoom = zoom;
    }

    @Override
    public String toString() {
        return "target=" + target + ", zoom=" + zoom;
    }
}
