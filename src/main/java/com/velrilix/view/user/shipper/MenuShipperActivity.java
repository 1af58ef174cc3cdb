/*
 * Main menu for the shipper role. Two buttons open the cargo search and the proposals list, and
 * two badges show pending notification counts read from PreferenceUtil. Counts are refreshed on
 * creation, on every resume, and whenever one of several broadcasts arrives while the activity is
 * in the foreground. The receiver is registered in onResume and unregistered in onPause, so those
 * two calls must stay paired.
 */
package com.velrilix.view.user.shipper;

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

public class MenuShipperActivity extends BaseMainMenu {

    /**
     * Holds the activity so the anonymous click listeners can pass a Context to PreferenceUtil.
     */
    private Context mContext;

    private TextView mTxtAlertCargo;
    private TextView mTxtAlertProposal;
    private BroadcastReceiver mReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;
        initViews();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Any of these actions triggers the same badge refresh; the intent's contents are ignored.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("actionMenuShipper");
        intentFilter.addAction("com.micargapp.action.actionNewMessage");
        intentFilter.addAction("actionMenuShipper");
        intentFilter.addAction("actionNewConfirmation");
        intentFilter.addAction("newNotification");

        // A new receiver is created on each resume and kept in mReceiver, so onPause unregisters
        // exactly that instance; unregistering a receiver that is not registered throws
        // IllegalArgumentException.
        mReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                loadNotification();
            }
        };
        registerReceiver(mReceiver, intentFilter);
        // Refreshes right away, because counts may have changed while the activity was paused and
        // no broadcast reached it then.
        loadNotification();
    }

    @Override
    protected void onPause() {
        unregisterReceiver(mReceiver);
        super.onPause();
    }

    private void initViews() {
        TextView ttSubtitle = (TextView) findViewById(R.id.tt_subtitle);
        ttSubtitle.setText(R.string.listo_trabajar);

        View btnFindCargo = findViewById(R.id.btn_left_option);
        btnFindCargo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // When offline, the inherited dialog fragment is shown instead of navigating, and
                // the badge count is left untouched.
                if (isConnected) {
                    // The count is cleared before the list opens, so the badge reads zero when
                    // this menu resumes.
                    PreferenceUtil.clearCargosShipperNotification(mContext);
                    Intent intent = new Intent(MenuShipperActivity.this, ListCargoShipperActivity.class);
                    startActivity(intent);
                } else {
                    dialogFragment.show(getSupportFragmentManager(), "dialog");
                }
            }
        });
        findViewById(R.id.ic_button_left).setBackgroundResource(R.drawable.cotizar);
        TextView lbl_button_left = (TextView) findViewById(R.id.lbl_button_left);
        lbl_button_left.setText(R.string.find_cargo);

        View btnMyProposal = findViewById(R.id.btn_right_option);
        btnMyProposal.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (isConnected) {
                    PreferenceUtil.clearProposalsShipperNotification(mContext);
                    Intent intent = new Intent(MenuShipperActivity.this, ListProposalsActivity.class);
                    startActivity(intent);
                } else {
                    dialogFragment.show(getSupportFragmentManager(), "dialog");
                }
            }
        });
        findViewById(R.id.ic_right_button).setBackgroundResource(R.drawable.sobre);

        mTxtAlertCargo = (TextView) findViewById(R.id.alerta_left);
        mTxtAlertProposal = (TextView) findViewById(R.id.alerta_right);

        // The two badge views must be assigned before this call, since loadNotification
        // dereferences both.
        loadNotification();
    }

    /**
     * A badge is shown only when its count is positive; zero or a negative count hides it with
     * GONE. The sum goes to the base menu, e.g. 2 cargo and 3 proposal notifications pass 5 to
     * setSizeNotification.
     */
    private void loadNotification() {
        int cargosNotification = PreferenceUtil.getCargosShipperNotification(this);
        if (cargosNotification > 0) {
            mTxtAlertCargo.setVisibility(View.VISIBLE);
            mTxtAlertCargo.setText(String.valueOf(cargosNotification));
        } else {
            mTxtAlertCargo.setVisibility(View.GONE);
        }

        int proposalNotification = PreferenceUtil.getProposalsShipperNotification(this);
        if (proposalNotification > 0) {
            mTxtAlertProposal.setVisibility(View.VISIBLE);
            mTxtAlertProposal.setText(String.valueOf(proposalNotification));
        } else {
            mTxtAlertProposal.setVisibility(View.GONE);
        }

        setSizeNotification(cargosNotification+proposalNotification);
    }
}
