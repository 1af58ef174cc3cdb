/*
 * Hosts two tabs that both show ListCargoFragment, one with STATUS_ACTIVE and one with
 * STATUS_FINALIZED in its PARAM_STATUS argument, so each tab lists the cargos of one status.
 */
package com.velrilix.view.user.client;

import android.os.Bundle;
import android.support.v4.app.FragmentTabHost;
import android.view.View;

import com.velrilix.R;
import com.velrilix.view.BaseActivity;

public class ListCargosActivity extends BaseActivity {
	public static final String EXTRA_MESSAGE = "extra_message";
	public static final String ACTION_PROPOSAL = "action_proposal";
	
	private FragmentTabHost mTabHost;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initViews();
	}

	private void initViews() {
		setContentView(R.layout.activity_list_cargos);
		
		mTabHost = (FragmentTabHost)findViewById(android.R.id.tabhost);
		// setup must run before addTab, because it binds the tab host to the support fragment
		// manager and to R.id.realtabcontent, where the selected tab's fragment is placed.
		mTabHost.setup(this, getSupportFragmentManager(), R.id.realtabcontent);
		
		Bundle paramsActive = new Bundle();
		paramsActive.putInt(ListCargoFragment.PARAM_STATUS, ListCargoFragment.STATUS_ACTIVE);
		
		View tabActivas = View.inflate(this, R.layout.tab_activas, null); 
		// The bundle becomes the fragment's arguments, which ListCargoFragment reads in onCreate
		// and again in onViewCreated.
		mTabHost.addTab(mTabHost.newTabSpec("tab_activas").setIndicator(tabActivas), ListCargoFragment.class, paramsActive);
		
		Bundle paramsFinalized = new Bundle();
		paramsFinalized.putInt(ListCargoFragment.PARAM_STATUS, ListCargoFragment.STATUS_FINALIZED);
		
		View tabFinalizadas = View.inflate(this, R.layout.tab_finalizadas, null);
		mTabHost.addTab(mTabHost.newTabSpec("tab_finalizadas").setIndicator(tabFinalizadas), ListCargoFragment.class, paramsFinalized);
	}
}
