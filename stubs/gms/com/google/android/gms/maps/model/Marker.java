/*
 * Stand-in for the Google Maps Android API (Marker of com.google.android.gms.maps.model).
 * Not Google's code: a marker on a GoogleMap stand-in, copied from its MarkerOptions when added
 * (later changes to the options do not move it). At most one marker of a map shows its info
 * window.
 */
package com.google.android.gms.maps.model;

import java.util.List;

public final class Marker {

    private final List<Marker> mMapMarkers;
    private LatLng mPosition;
    private final String mTitle;
    private final boolean mDraggable;
    private final float mHue;
    private boolean mInfoWindowShown;

    /** Made by GoogleMap.addMarker; mapMarkers is the map's own list of markers. */
    public Marker(MarkerOptions options, List<Marker> mapMarkers) {
        mMapMarkers = mapMarkers;
        mPosition = options.getPosition();
        mTitle = options.getTitle();
        mDraggable = options.isDraggable();
        mHue = options.getIcon() != null ? options.getIcon().getHue() : 0;
    }

    public LatLng getPosition() {
        return mPosition;
    }

    public void setPosition(LatLng position) {
        mPosition = position;
    }

    public String getTitle() {
        return mTitle;
    }

    public boolean isDraggable() {
        return mDraggable;
    }

    /** Hue of the default marker icon (0 = red, the default). Not part of Google's API. */
    public float getHue() {
        return mHue;
    }

    public void showInfoWindow() {
        for (Marker other : mMapMarkers) {
            other.mInfoWindowShown = false;
        }
        mInfoWindowShown = mMapMarkers.contains(this);
    }

    public boolean isInfoWindowShown() {
        return mInfoWindowShown;
    }

    /** Takes the marker off its map. */
    public void remove() {
        mInfoWindowShown = false;
        mMapMarkers.remove(this);
    }
}
