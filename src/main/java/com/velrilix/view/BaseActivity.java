/*
 * Base screen that locks portrait orientation, styles and hides the support action bar, and reacts
 * to loss of network while the screen is in the foreground. onResume registers a fresh
 * connectivity receiver and onPause unregisters it, so subclasses that override either method must
 * call super to keep the pair balanced. When the receiver finds no active connection, the three
 * menu screens show a warning dialog and every other subclass finishes itself. Choosing the home
 * (up) item also finishes the screen.
 */
package com.velrilix.view;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.MenuItem;

import com.velrilix.R;
import com.velrilix.view.common.OkDialogFragment;
import com.velrilix.view.user.MainActivity;
import com.velrilix.view.user.client.MenuClientActivity;
import com.velrilix.view.user.shipper.MenuShipperActivity;

public class BaseActivity extends ActionBarActivity {

    /**
     * Starts false and is written only by the connectivity receiver, so it reflects the network
     * only after a broadcast has arrived while the screen was resumed.
     */
    protected boolean isConnected;
    /**
     * Holds the receiver from the latest onResume; onPause unregisters exactly this instance, so a
     * new one per resume never leaks.
     */
    private BroadcastReceiver receiver;
    protected OkDialogFragment dialogFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            // The action bar is styled and given the up arrow even though it is hidden, so a
            // subclass that shows it keeps both.
            actionBar.setBackgroundDrawable(new ColorDrawable(Color.parseColor(getResources().getString(R.color.celeste))));
            actionBar.hide();
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayUseLogoEnabled(false);


        }
        // Fixed after the action bar setup; subclasses calling super.onCreate inherit
        // portrait-only layout.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

    }

    @Override
    protected void onResume() {
        super.onResume();

        IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        receiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                final ConnectivityManager conMgr =
                        (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo activeNetwork = conMgr.getActiveNetworkInfo();
                isConnected = (activeNetwork != null && activeNetwork.isConnectedOrConnecting());


                if (!isConnected) {

                    // Menu screens warn the user; any other screen is closed
                    if (BaseActivity.this.getClass() == MenuShipperActivity.class
                            || BaseActivity.this.getClass() == MenuClientActivity.class
                            || BaseActivity.this.getClass() == MainActivity.class) {
                        dialogFragment = OkDialogFragment.newInstance(R.string.importante, R.string.msj_sin_internet);
                        dialogFragment.show(getSupportFragmentManager(), "noInternet");


                    } else {
                        finish();
                    }
                }
            }
        };
        // CONNECTIVITY_ACTION is a sticky broadcast, so registering delivers the current state
        // right away; a screen resumed while offline reacts immediately instead of waiting for the
        // next change.
        registerReceiver(receiver, filter);


    }

    @Override
    protected void onPause() {
        super.onPause();

        unregisterReceiver(receiver);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            // The up arrow enabled in onCreate arrives here; finishing returns to the previous
            // screen rather than navigating to a parent.
            case android.R.id.home:
                finish();
                return true;

            default:
                return super.onOptionsItemSelected(item);

        }
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
    }


}
