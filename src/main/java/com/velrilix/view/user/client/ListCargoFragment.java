/*
 * Lists the client's cargos for one status, taken from PARAM_STATUS in the fragment arguments, and
 * opens CargoProposalsActivity for a tapped cargo. Both loadCargos and reloadCargos fetch cargos
 * through CargoRestClient.getCargos. loadCargos installs a fresh CargoAdapter, while reloadCargos
 * runs behind a progress dialog. A reload happens on resume when the proposals screen reported a
 * change, and whenever one of three broadcasts arrives while the fragment is resumed.
 */
package com.velrilix.view.user.client;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.widget.AdapterView;

import com.velrilix.dto.Cargo;
import com.velrilix.rest.RestIntentService;
import com.velrilix.rest.RestResultReceiver;
import com.velrilix.rest.client.CargoRestClient;
import com.velrilix.view.common.ProgressDialogFragment;

import java.util.List;

public class ListCargoFragment extends ListFragment {
	public static final String PARAM_STATUS = "cargoStatus";
	public static final int CODE_CHANGE_CARGO = 1;
	
	/**
	 * Status values passed in PARAM_STATUS and handed unchanged to getCargos.
	 */
	public static final int STATUS_ACTIVE = 0;
	public static final int STATUS_FINALIZED = 1;
	
	public static final String EXTRA_CHANGE_CARGO = "changeCargo";
	
	/**
	 * Set from the proposals screen's result and consumed by the next onResume.
	 */
	private boolean changeCargo;
	
	private BroadcastReceiver mReceiver;
	private int mStatus;
	
	private CargoRestClient mCargoRestClient;
	
	private CargoAdapter mAdapter;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mCargoRestClient = new CargoRestClient();
		// Bundle.getInt returns 0 for a missing key, so arguments without PARAM_STATUS load
		// STATUS_ACTIVE.
		mStatus = getArguments().getInt(PARAM_STATUS);
		loadCargos(mStatus);
	}
	
	/**
	 * Changes the status used by later loads, but onViewCreated reads the arguments again and
	 * overwrites it.
	 */
	public void setStatus(int status){
		mStatus = status;
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
		mCargoRestClient = new CargoRestClient();
		mStatus = getArguments().getInt(PARAM_STATUS);
		loadCargos(mStatus);
		
		getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapter, View view, int position,
					long id) {
				// mAdapter is set only by a response, so a tap depends on a list having loaded.
				Cargo cargo = mAdapter.getItem(position);
				mAdapter.notifyDataSetChanged();
				Intent intent = new Intent(getActivity(),CargoProposalsActivity.class);
				intent.putExtra(CargoProposalsActivity.PARAM_CARGO, cargo);
				// Started with CODE_CHANGE_CARGO so that onActivityResult can pick up the change
				// flag.
				startActivityForResult(intent, CODE_CHANGE_CARGO);
			}
		});
		
		ColorDrawable transparent = new ColorDrawable(Color.TRANSPARENT);
		getListView().setDivider(transparent);
		// Rows are separated by a transparent gap of 7 pixels, with no scroll bar and no selection
		// highlight.
		getListView().setDividerHeight(7);
		getListView().setVerticalScrollBarEnabled(false);
		getListView().setSelector(transparent);
		getListView().setCacheColorHint(Color.TRANSPARENT);
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == CODE_CHANGE_CARGO){
			if (resultCode == Activity.RESULT_OK){
				changeCargo = data.getBooleanExtra(EXTRA_CHANGE_CARGO, false);
			}
		}
	}
	
	@Override
	public void onPause() {
		// Releases the receiver registered in the matching onResume, so each resume has one
		// register paired with one unregister.
		getActivity().unregisterReceiver(mReceiver);
		super.onPause();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		if (changeCargo){
			// Reloads once per change reported by CargoProposalsActivity.
			reloadCargos(mStatus);
			changeCargo = false;
		}
		
		// Re-binds the rows so their alert icons match notification flags that other screens may
		// have changed.
		if(getListAdapter() != null){
			((CargoAdapter)getListAdapter()).notifyDataSetChanged();
		}
		
		// A new receiver is built on each resume; any of the three actions reloads the current
		// status.
		IntentFilter lfilter = new IntentFilter();
		lfilter.addAction("actionNewProposal");
		lfilter.addAction("com.micargapp.action.actionNewMessage");
		lfilter.addAction("newNotification");
		mReceiver = new BroadcastReceiver(){
			@Override
			public void onReceive(Context context, Intent intent) {
				reloadCargos(mStatus);
			}};
			getActivity().registerReceiver(mReceiver,lfilter);
	}

	/**
	 * Builds a new adapter from the response. reloadCargos keeps the adapter if there is one, swaps
	 * only its list and shows a progress dialog.
	 */
	public void loadCargos(final int status) {
		RestResultReceiver receiver = new RestResultReceiver(){
			@Override
			public void handleOkResult(Bundle resultData) {
				String json = resultData.getString(RestIntentService.REST_RESULT);
				List<Cargo> cargos = CargoRestClient.parseCargos(json);
				mAdapter = new CargoAdapter(getActivity(), cargos);
				setListAdapter(mAdapter);
				}
			};
			receiver.setContext(getActivity());
			// Each response replaces both mAdapter and the list adapter, so with two loads in
			// flight the response handled last is the one shown.
			mCargoRestClient.getCargos(getActivity(), receiver, status);
	}
	
	private void reloadCargos(final int status){
		final ProgressDialogFragment dialogFragment = ProgressDialogFragment.newInstance("Cargando...", ProgressDialog.STYLE_SPINNER);
		dialogFragment.show(getFragmentManager(),"loading");
		
		RestResultReceiver receiver = new RestResultReceiver(){
			
			@Override
			public void handleOkResult(Bundle resultData) {
				String json = resultData.getString(RestIntentService.REST_RESULT);
				List<Cargo> cargos = CargoRestClient.parseCargos(json);
				// The first load may not have answered yet, or may have failed.
				if (mAdapter == null) {
					mAdapter = new CargoAdapter(getActivity(), cargos);
					setListAdapter(mAdapter);
				} else {
					mAdapter.setCargos(cargos);
				}
				}
			
			@Override
			public void commonBehavior() {
				// The dialog is dismissed in commonBehavior rather than in handleOkResult, before
				// the base behaviour runs.
				dialogFragment.dismiss();
				super.commonBehavior();
			}
			};
			receiver.setContext(getActivity());
			mCargoRestClient.getCargos(getActivity(), receiver, status);
	}
}
