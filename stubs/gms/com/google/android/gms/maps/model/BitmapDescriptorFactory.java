/*
 * Stand-in for the Google Maps Android API (BitmapDescriptorFactory of
 * com.google.android.gms.maps.model). Not Google's code: only defaultMarker(hue).
 */
package com.google.android.gms.maps.model;

public final class BitmapDescriptorFactory {

    private BitmapDescriptorFactory() {
    }

    /** The default marker tinted with hue, in degrees from 0 (red) to 360. */
    public static BitmapDescriptor defaultMarker(float hue) {
        return new BitmapDescriptor(hue);
    }
}
