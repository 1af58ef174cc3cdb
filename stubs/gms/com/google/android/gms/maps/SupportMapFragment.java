/*
 * Stand-in for the Google Maps Android API (SupportMapFragment of com.google.android.gms.maps).
 * Not Google's code: a plain support Fragment holding one GoogleMap stand-in, written from the
 * calls this app makes. Its view is an empty FrameLayout; nothing is drawn.
 */
package com.google.android.gms.maps;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SupportMapFragment extends Fragment {

    private final GoogleMap mMap = new GoogleMap();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout view = new FrameLayout(inflater.getContext());
        view.setBackgroundColor(0xFFE8E4D8);
        return view;
    }

    /** The map of this fragment; never null in the stand-in. */
    public GoogleMap getMap() {
        return mMap;
    }
}
