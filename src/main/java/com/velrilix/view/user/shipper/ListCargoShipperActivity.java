/*
 * Lists the cargos available to the shipper in a grid. loadData shows a spinner, asks
 * CargoRestClient for the cargos, and on success builds a CargoByShipperAdapter. It then recounts
 * the shipper cargo notifications from the per-cargo flags and downloads client avatars,
 * refreshing the grid as each one arrives. Tapping a cargo clears its flag, lowers the count and
 * opens SendProposalActivity for a result; a RESULT_OK answer runs loadData again. A receiver for
 * ACTION_NEW_CARGO lives from onCreate to onDestroy.
 */
package com.velrilix.view.user.shipper;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import com.velrilix.R;
import com.velrilix.dto.Cargo;
import com.velrilix.dto.User;
import com.velrilix.rest.DownloadManager;
import com.velrilix.rest.DownloadService;
import com.velrilix.rest.RestIntentService;
import com.velrilix.rest.RestResultReceiver;
import com.velrilix.rest.client.CargoRestClient;
import com.velrilix.utils.PreferenceUtil;
import com.velrilix.view.BaseActivity;
import com.velrilix.view.common.ProgressDialogFragment;

import java.util.ArrayList;
import java.util.List;

public class ListCargoShipperActivity extends BaseActivity {

    /**
     * Action and extra key for the broadcast registered in onCreate.
     */
    public static final String ACTION_NEW_CARGO = "actionListCargo";
    public static final String EXTRA_NEW_CARGO = "extra_new_cargo";
    /**
     * Request code that onActivityResult checks to recognise a return from SendProposalActivity.
     */
    private static final int REQUEST_SEND_PROPOSAL = 100;
    private BroadcastReceiver mReceiver;

    private GridView mGridCargos;
    private CargoRestClient mCargoRestClient;
    private Context mContext;
    private DownloadManager mDownloadManager;
    private TextView tvNoCharge;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must be set before loadData, because the success callback passes mContext to
        // PreferenceUtil.
        mContext =this;
        // Runs first so the REST client and the download manager exist before loadData uses them.
        initVars();
        initViews();


        //Register the broadcast receiver to receive news with new cargo
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ACTION_NEW_CARGO);
        mReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(final Context context, Intent intent) {
                intent.getExtras().getString(EXTRA_NEW_CARGO);
            }
        };
        registerReceiver(mReceiver, intentFilter);


        loadData();
    }

    private void initVars() {
        mCargoRestClient = new CargoRestClient();
        mDownloadManager = new DownloadManager(this);
    }

    private void initViews() {
        // The layout is set here rather than directly in onCreate, so the findViewById calls below
        // depend on this line running first.
        super.setContentView(R.layout.activity_cargos_shipper);
        mGridCargos = (GridView) findViewById(R.id.grid_cargos);
        tvNoCharge = (TextView) findViewById(R.id.tvNoCargas);
        mGridCargos.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // The adapter is read from the grid at click time, so it is always the one set by
                // the latest loadData.
                Cargo cargo = ((CargoByShipperAdapter) mGridCargos.getAdapter()).getItem(i);
                // Only a flagged cargo lowers the stored count, so tapping a cargo that was
                // already seen leaves the total unchanged.
                if(PreferenceUtil.isCargoShipperNotification(ListCargoShipperActivity.this, cargo.getId())){
                    PreferenceUtil.setCargoShipperNotification(ListCargoShipperActivity.this, cargo.getId(), false);
                    PreferenceUtil.lessCargosShipperNotification(ListCargoShipperActivity.this);
                }
                ((CargoByShipperAdapter)mGridCargos.getAdapter()).notifyDataSetChanged();
                Intent intent = new Intent(ListCargoShipperActivity.this, SendProposalActivity.class);
                intent.putExtra(SendProposalActivity.PARAM_CARGO, cargo);
                startActivityForResult(intent, REQUEST_SEND_PROPOSAL);
            }
        });
    }

    private void loadData() {
        // Shown before the request is sent and dismissed in commonBehavior below.
        final ProgressDialogFragment dialogFragment = ProgressDialogFragment.newInstance("Cargando...", ProgressDialog.STYLE_SPINNER);
        dialogFragment.show(getSupportFragmentManager(), "loading");

        RestResultReceiver restResultReceiver = new RestResultReceiver(){
            @Override
            public void handleOkResult(Bundle resultData) {
                String json = resultData.getString(RestIntentService.REST_RESULT);
                List<Cargo> cargos = CargoRestClient.parseCargos(json);

                // An empty result shows the no-cargos text. The grid still receives an empty
                // adapter below.
                if(cargos.size()==0) {
                    tvNoCharge.setVisibility(View.VISIBLE);
                }

                final CargoByShipperAdapter adapter = new CargoByShipperAdapter(ListCargoShipperActivity.this, cargos);

                mGridCargos.setAdapter(adapter);

                List<User> users = new ArrayList<>();

                // The count is rebuilt from scratch: it is cleared, then incremented once for each
                // returned cargo whose flag is set. With 5 cargos of which 2 are flagged, the
                // stored total ends at 2. Flags of cargos missing from the response are not
                // counted.
                PreferenceUtil.clearCargosShipperNotification(mContext);
                for(Cargo cargo: cargos){
                    //set notifications
                    if(PreferenceUtil.isCargoShipperNotification(mContext, cargo.getId())){
                        PreferenceUtil.addCargosShipperNotification(mContext);
                    }

                    // One entry is added per cargo, so a client with several cargos appears
                    // several times in the list given to downloadAllAvatar.
                    users.add(cargo.getClient());
                }

                // The Handler is bound to the thread running this callback, so each avatar result
                // is delivered there. Each result redraws the rows so getView finds the new file,
                // then removes that download's queue key.
                mDownloadManager.downloadAllAvatar(users, new ResultReceiver(new Handler()){
                    @Override
                    protected void onReceiveResult(int resultCode, Bundle resultData) {
                        adapter.notifyDataSetChanged();
                        String keyQueue = resultData.getString(DownloadService.KEY_QUEUE);
                        mDownloadManager.removeFromQueue(keyQueue);
                    }
                });

            }

            @Override
            public void commonBehavior() {
                // The spinner is dismissed before the parent behavior runs.
                dialogFragment.dismiss();
                super.commonBehavior();
            }
        };


        restResultReceiver.setContext(this);
        mCargoRestClient.getCargoByShipper(this, restResultReceiver);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful return from SendProposalActivity reloads the list; any other result
        // keeps the current grid.
        if(requestCode==REQUEST_SEND_PROPOSAL && resultCode== Activity.RESULT_OK){
            loadData();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        //Unregister the mReceiver
        unregisterReceiver(mReceiver);
    }
}
