/*
 * Client main menu screen built on BaseMainMenu. The left button opens AddCargoActivity and the
 * right button opens ListCargosActivity, but only while the inherited isConnected flag is true;
 * otherwise the inherited dialogFragment is shown. A badge on the right button shows the client
 * cargo notification count stored by PreferenceUtil. The badge is refreshed when the views are
 * built, on every resume, and whenever one of three broadcast actions arrives. The receiver
 * registered in onCreate is unregistered in onDestroy.
 */
package com.velrilix.view.user.client;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.velrilix.R;
import com.velrilix.utils.PreferenceUtil;
import com.velrilix.view.common.BaseMainMenu;

public class MenuClientActivity extends BaseMainMenu {

    /**
     * Kept as a field so that onCreate and onDestroy register and unregister the same instance.
     */
    private BroadcastReceiver mReceiver;
    /**
     * Badge over the right button. It is assigned in initViews, so loadNotification must not run
     * before initViews has run.
     */
    private TextView mTxtAlertCargo;
    private Context mContext;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mContext =this;
        // initViews must run before the receiver is registered, because any broadcast calls
        // loadNotification, which needs mTxtAlertCargo to be set.
        initViews();

        //Register the broadcast receiver to receive news from notification
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("actionNewProposal");
        intentFilter.addAction("com.micargapp.action.actionNewMessage");
        intentFilter.addAction("newNotification");
        mReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(final Context context, Intent intent) {

                // Each of the three actions only re-reads the stored count; the intent's contents
                // are ignored.
                loadNotification();
            }
        };
        registerReceiver(mReceiver, intentFilter);

    }

    private void initViews() {
        ((TextView) findViewById(R.id.tt_subtitle)).setText(R.string.podemos_hacer);

        View btnAskCargo = findViewById(R.id.btn_left_option);
        btnAskCargo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(isConnected){
                    Intent intent = new Intent(MenuClientActivity.this, AddCargoActivity.class);
                    startActivity(intent);
                }else {
                    dialogFragment.show(getSupportFragmentManager(), "dialog");
                }
            }
        });
        findViewById(R.id.ic_button_left).setBackgroundResource(R.drawable.cotizar);
        ((TextView) findViewById(R.id.lbl_button_left)).setText(R.string.cotizar_carga);


        View btnMyCargos = findViewById(R.id.btn_right_option);
        btnMyCargos.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(isConnected){
                    // Clears the stored client cargo notifications before the list opens; onResume
                    // re-reads the count when the user comes back.
                    PreferenceUtil.clearCargosClientNotification(mContext);
                    Intent intent = new Intent(MenuClientActivity.this, ListCargosActivity.class);
                    startActivity(intent);
                }else {
                    dialogFragment.show(getSupportFragmentManager(), "dialog");
                }
            }
        });
        findViewById(R.id.ic_right_button).setBackgroundResource(R.drawable.sobre);
        mTxtAlertCargo = (TextView) findViewById(R.id.alerta_right);

        loadNotification();
    }

    @Override
    protected void onResume() {
        super.onResume();
        loadNotification();
    }

    /**
     * Reads the count from preferences. A value of 3 shows the badge with "3", while 0 or a
     * negative value hides it with GONE. In both cases the count is passed to setSizeNotification.
     */
    private void loadNotification() {
        int cargosNotification = PreferenceUtil.getCargosClientNotification(this);
        if(cargosNotification>0){
            mTxtAlertCargo.setVisibility(View.VISIBLE);
            mTxtAlertCargo.setText(String.valueOf(cargosNotification));
        }else {
            mTxtAlertCargo.setVisibility(View.GONE);
        }
        setSizeNotification(cargosNotification);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        //Unregister the mReceiver
        unregisterReceiver(mReceiver);
    }
}
