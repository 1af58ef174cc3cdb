/*
 * Stand-in for the Google Maps Android API (Polyline of com.google.android.gms.maps.model).
 * Not Google's code: a line on a GoogleMap stand-in, copied from its PolylineOptions when added.
 */
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class Polyline {

    private final List<LatLng> mPoints;
    private final float mWidth;
    private final int mColor;

    /** Made by GoogleMap.addPolyline. */
    public Polyline(PolylineOptions options) {
        mPoints = Collections.unmodifiableList(new ArrayList<LatLng>(options.getPoints()));
        mWidth = options.getWidth();
        mColor = options.getColor();
    }

    public List<LatLng> getPoints() {
        return mPoints;
    }

    public float getWidth() {
        return mWidth;
    }

    public int getColor() {
        return mColor;
    }
}
