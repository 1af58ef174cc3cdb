/*
 * Stand-in for the Google Maps Android API (BitmapDescriptor of com.google.android.gms.maps.model).
 * Not Google's code: a default marker icon of one hue (degrees, 0 to 360).
 */
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {

    private final float mHue;

    BitmapDescriptor(float hue) {
        mHue = hue;
    }

    public float getHue() {
        return mHue;
    }
}
