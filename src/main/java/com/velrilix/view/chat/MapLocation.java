/*
 * Map screen that shows a single position passed in the intent. It reads a serializable Location
 * and an optional flag that hides the layout's top bar, enables the standard map controls and
 * traffic, and drops an azure marker whose info window opens at once. As a BaseActivity subclass
 * that is not a menu screen, it finishes itself when connectivity is lost.
 */
package com.velrilix.view.chat;

import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.velrilix.R;
import com.velrilix.view.BaseActivity;

public class MapLocation extends BaseActivity {

    public static final String PARAM_LOCATION = "messageLocation";
    public static final String PARAM_DISABLE_BAR="viewLocation";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.lyt_activity_route_new);

        boolean disableBar;
        // The location extra must be present; its latitude and longitude are read unconditionally
        // below.
        Location location = (Location) getIntent().getSerializableExtra(PARAM_LOCATION);
        // Defaults to false, so callers that omit the flag keep the bar visible.
        disableBar=getIntent().getBooleanExtra(PARAM_DISABLE_BAR,false);

        if(disableBar)
        {
            RelativeLayout rltvBar=(RelativeLayout)findViewById(R.id.rltvBar);
            rltvBar.setVisibility(View.GONE);
        }

        GoogleMap googleMap = ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
        googleMap.setMyLocationEnabled(true);
        googleMap.getUiSettings().setZoomControlsEnabled(true);
        googleMap.getUiSettings().setCompassEnabled(true);
        googleMap.getUiSettings().setMyLocationButtonEnabled(true);
        googleMap.getUiSettings().setAllGesturesEnabled(true);
        googleMap.setTrafficEnabled(true);

        // This animated zoom is superseded by the immediate moveCamera below, which centres on the
        // marker at the same zoom level 15.
        googleMap.animateCamera(CameraUpdateFactory.zoomTo(15));

        LatLng latLng = new LatLng(location.getLat(), location.getLng());
        MarkerOptions markerOptions = new MarkerOptions().position(latLng).title("Posicion").draggable(false).icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_AZURE));
        // showInfoWindow opens the marker's title bubble without a tap.
        googleMap.addMarker(markerOptions).showInfoWindow();
        googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 15));


    }
}
