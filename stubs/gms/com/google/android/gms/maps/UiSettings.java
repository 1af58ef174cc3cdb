/*
 * Stand-in for the Google Maps Android API (UiSettings of com.google.android.gms.maps).
 * Not Google's code: it only keeps the flags it is given.
 */
package com.google.android.gms.maps;

public class UiSettings {

    private boolean mZoomControlsEnabled;
    private boolean mCompassEnabled;
    private boolean mMyLocationButtonEnabled;
    private boolean mAllGesturesEnabled = true;

    public void setZoomControlsEnabled(boolean enabled) {
        mZoomControlsEnabled = enabled;
    }

    public boolean isZoomControlsEnabled() {
        return mZoomControlsEnabled;
    }

    public void setCompassEnabled(boolean enabled) {
        mCompassEnabled = enabled;
    }

    public boolean isCompassEnabled() {
        return mCompassEnabled;
    }

    public void setMyLocationButtonEnabled(boolean enabled) {
        mMyLocationButtonEnabled = enabled;
    }

    public boolean isMyLocationButtonEnabled() {
        return mMyLocationButtonEnabled;
    }

    public void setAllGesturesEnabled(boolean enabled) {
        mAllGesturesEnabled = enabled;
    }

    public boolean isAllGesturesEnabled() {
        return mAllGesturesEnabled;
    }
}
