/*
 * Stand-in for the Google Maps Android API (BitmapDescriptorFactory of
 * com.google.android.gms.maps.model). Not Google's code: only defaultMarker(hue) and the hues
 * it is called with.
 */
package com.google.android.gms.maps.model;

public final class BitmapDescriptorFactory {

    public static final float HUE_RED = 0f;
    public static final float HUE_ORANGE = 30f;
    public static final float HUE_AZURE = 210f;
    public static final float HUE_BLUE = 240f;

    private BitmapDescriptorFactory() {
    }

    /** The default marker tinted with hue, in degrees from 0 (red) to 360. */
    public static BitmapDescriptor defaultMarker(float hue) {
        return new BitmapDescriptor(hue);
    }
}
