/*
 * Builds a two-tab screen once in onCreate, where the FragmentTabHost creates each tab's fragment
 * itself from the class and argument Bundle passed to addTab.
 */
package com.velrilix.view.user.shipper;

import android.os.Bundle;
import android.support.v4.app.FragmentTabHost;
import android.view.View;

import com.velrilix.R;
import com.velrilix.view.BaseActivity;

/**
 * Shows a shipper's proposals in two tabs. Both tabs use ListProposalFragment and differ only in
 * the PARAM_STATUS argument.
 */
public class ListProposalsActivity extends BaseActivity {

    private FragmentTabHost mTabHost;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initViews();
    }

    private void initViews() {
        setContentView(R.layout.activity_list_proposals);
        mTabHost = (FragmentTabHost) findViewById(R.id.tabhost);
        // setup must run before any addTab call; it binds the host to the support FragmentManager
        // and to the container view that receives the selected tab's fragment.
        mTabHost.setup(this, getSupportFragmentManager(), R.id.realtabcontent);

        // Each tab gets its own Bundle and a distinct tag string, and the tag identifies the tab
        // within the host.
        Bundle paramsActive = new Bundle();
        paramsActive.putInt(ListProposalFragment.PARAM_STATUS, ListProposalFragment.STATUS_ACTIVE);
        View tabActivas = View.inflate(this, R.layout.tab_activas, null);
        mTabHost.addTab(mTabHost.newTabSpec("tab_activas").setIndicator(tabActivas),
                ListProposalFragment.class, paramsActive);

        Bundle paramsFinalized = new Bundle();
        paramsFinalized.putInt(ListProposalFragment.PARAM_STATUS, ListProposalFragment.STATUS_FINALIZED);
        View tabFinalizadas = View.inflate(this, R.layout.tab_finalizadas, null);
        mTabHost.addTab(mTabHost.newTabSpec("tab_finalizadas").setIndicator(tabFinalizadas),
                ListProposalFragment.class, paramsFinalized);
    }
}
