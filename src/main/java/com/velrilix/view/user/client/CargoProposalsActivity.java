/*
 * Shows one cargo's details above a grid of the proposals it received, and lets the client open a
 * proposal. onCreate reads the Cargo from the PARAM_CARGO extra, creates the clients and a
 * broadcast receiver, lays out the header and grid, and then starts the request. Each response
 * installs a new grid adapter and starts avatar downloads that re-bind the grid as each one
 * finishes. Opening a proposal clears its notification flags and starts the details screen. If
 * that screen reports a cargo update, the cargo is fetched again on resume, and the change flag is
 * returned to the list on back press.
 */
package com.velrilix.view.user.client;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velrilix.R;
import com.velrilix.dto.Cargo;
import com.velrilix.dto.Proposal;
import com.velrilix.dto.User;
import com.velrilix.rest.DownloadManager;
import com.velrilix.rest.DownloadService;
import com.velrilix.rest.RestIntentService;
import com.velrilix.rest.RestResultReceiver;
import com.velrilix.rest.client.CargoRestClient;
import com.velrilix.rest.client.ProposalRestClient;
import com.velrilix.utils.PreferenceUtil;
import com.velrilix.view.BaseActivity;
import com.velrilix.view.common.OkDialogFragment;
import com.velrilix.view.common.ProgressDialogFragment;
import com.velrilix.view.user.DetailsCargoProposalActivity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class CargoProposalsActivity extends BaseActivity {
	public static final String PARAM_CARGO = "com.example.velrilix.view.client.CargoProposalsActivity.cargo";
	public static final int CODE_CHANGE = 1;
	public static final String EXTRA_UPDATE_CARGO = "updatecargo";
	
	/**
	 * Set by onActivityResult when the details screen asks for a cargo update. It is never cleared
	 * in this class, so once it is true every later onResume reloads the cargo and a back press
	 * reports true.
	 */
	private boolean changeCargo;
	
	private GridView gdVwProposals;
	private TextView tvNoProposal;
	
	private Cargo mCargo;
	
	private CargoRestClient mCargoRestClient;
	
	private DownloadManager mDownloadManager;
	private BroadcastReceiver mReceiver;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// mCargo must be present, because initViews, loadData and the receiver all dereference it.
		mCargo = (Cargo) this.getIntent().getSerializableExtra(CargoProposalsActivity.PARAM_CARGO);

		initVars();
		initViews();
		loadData();
	}

	private void initVars() {
		mCargoRestClient = new CargoRestClient();
		mDownloadManager = new DownloadManager(this);
		IntentFilter lfilter = new IntentFilter();
		// The receiver reloads only when PreferenceUtil flags this cargo, so broadcasts about
		// other cargos cause no request. It stays registered for the whole life of the activity
		// and is released in onDestroy.
		lfilter.addAction("actionNewProposal");
		mReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				if(PreferenceUtil.isCargoClientNotification(getApplicationContext(), mCargo.getId())){
					loadData();//Refresh the proposal list if necessary
				}
			}
		};
		registerReceiver(mReceiver, lfilter);
	}
	
	@Override
	public void onBackPressed() {
		// Carries changeCargo back to ListCargoFragment under its EXTRA_CHANGE_CARGO key, where it
		// decides whether the list is reloaded on resume.
		Intent output = new Intent();
		output.putExtra(ListCargoFragment.EXTRA_CHANGE_CARGO, changeCargo);
		setResult(RESULT_OK,output);
		super.onBackPressed();
	}
	
	@Override
	protected void onResume() {
		if (changeCargo){
			loadCargo();
		}
		super.onResume();
	}
	
	private void setTexts(){
		TextView txtStart = (TextView) findViewById(R.id.txt_start_value);
		TextView txtFinish = (TextView) findViewById(R.id.txt_finish_value);
		TextView txtType = (TextView) findViewById(R.id.txt_type_value);
		TextView txtWeight = (TextView) findViewById(R.id.txt_weight_value);
		TextView txtDeliver = (TextView) findViewById(R.id.txt_deliver_value);
		
		txtStart.setText(mCargo.getCityStart().getDescription());
		txtFinish.setText(mCargo.getCityFinish().getDescription());
		txtType.setText(mCargo.getTypeCargo());
		txtWeight.setText(String.valueOf((int) mCargo.getWeight()));
		txtDeliver.setText(mCargo.getDeliverAtString());
	}

	private void initViews() {
		setContentView(R.layout.activity_cargo_proposals);

		// The header uses the same view ids as the cargo list row. It gets full width, no margins
		// and a white background before setTexts fills it.
		LinearLayout lyt = (LinearLayout) findViewById(R.id.lytDetails);
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		layoutParams.setMargins(0, 0, 0, 0);
		lyt.setBackgroundColor(Color.WHITE);
		lyt.setLayoutParams(layoutParams);
		
		setTexts();

		gdVwProposals = (GridView) findViewById(R.id.grid_proposals);
		tvNoProposal = (TextView) findViewById(R.id.tvNoPropuesta);

		gdVwProposals.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapter, View view, int pos, long id) {
				// The item is read from the adapter currently set on the grid, which loadData
				// replaces on each response.
				Proposal proposal = ((CargoProposalAdapter) gdVwProposals.getAdapter()).getItem(pos);
				
				// Any proposal may be opened while the cargo is open; otherwise only the selected
				// proposal may be opened, and any other proposal shows an informational dialog.
				if (canSeeProposal(proposal)){
					//Seeing the proposal clears both the proposal and the cargo alert
					if(PreferenceUtil.isProposalClientNotification(CargoProposalsActivity.this, proposal.getId())){
						PreferenceUtil.setProposalClientNotification(CargoProposalsActivity.this, proposal.getId(), false);
						PreferenceUtil.setCargoClientNotification(CargoProposalsActivity.this, mCargo.getId(),false);
						PreferenceUtil.lessCargosClientNotification(CargoProposalsActivity.this);
					}
					
					((CargoProposalAdapter)gdVwProposals.getAdapter()).notifyDataSetChanged();
					// Re-binding the grid just above hides the cleared alert. The proposal and its
					// shipper go to the details screen, whose result comes back to
					// onActivityResult under CODE_CHANGE.
					Intent intent = new Intent(CargoProposalsActivity.this, DetailsCargoProposalActivity.class);
					intent.putExtra(DetailsCargoProposalActivity.EXTRA_PROPOSAL, proposal);
					intent.putExtra(DetailsCargoProposalActivity.EXTRA_PARAM_USER, proposal.getShipper());
					startActivityForResult(intent, CODE_CHANGE);
				} else {
					OkDialogFragment dialogFragment = OkDialogFragment.newInstance(R.string.importante, R.string.msj_otra_propuesta);
					dialogFragment.show(getSupportFragmentManager(), "otraRespuesta");
				}
			}
		});
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == CODE_CHANGE){
			if (resultCode == RESULT_OK){
				// Only RESULT_OK with EXTRA_UPDATE_CARGO set to true sets the flag; a false or
				// missing extra leaves an earlier true value in place.
				if (data.getBooleanExtra(EXTRA_UPDATE_CARGO, false)){
					changeCargo = true;
				}
			}
		}
	}


	private void loadCargo(){
		// A spinner dialog covers the fetch, and commonBehavior dismisses it before running the
		// base receiver behaviour.
		ProgressDialogFragment dialogFragment = ProgressDialogFragment.newInstance("Cargando..",ProgressDialog.STYLE_SPINNER);
		dialogFragment.show(getSupportFragmentManager().beginTransaction(), "loadCargo");
		
		CargoRestClient cargoRestClient = new CargoRestClient();
		RestResultReceiver receiver = new RestResultReceiver(){
			@Override
			public void handleOkResult(Bundle resultData) {
				try {
					String json= resultData.getString(RestIntentService.REST_RESULT);
					JSONObject jsoncargo = new JSONObject(json);
					// The fetched cargo replaces mCargo and the header is refreshed. On a JSON
					// error the old cargo and header texts stay as they were.
					mCargo = CargoRestClient.parseCargo(jsoncargo);
					setTexts();
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			@Override
			public void commonBehavior() {
				dialogFragment.dismiss();
				super.commonBehavior();
			}
		};
		receiver.setContext(this);
		cargoRestClient.getCargoById(getApplicationContext(), receiver, mCargo.getId());
	}

	private boolean canSeeProposal(Proposal proposal){
		// The state check runs first, so the selected proposal id is compared only when the state
		// is not "open"; for any other state, a proposal whose id equals the selected one returns
		// true.
		return mCargo.getState().equals("open") || mCargo.getSelectedProposal().equals(proposal.getId());
	}
	
	private void loadData() {
		RestResultReceiver receiver = new RestResultReceiver(){
			@Override
			public void handleOkResult(Bundle resultData) {
				String json = resultData.getString(RestIntentService.REST_RESULT);
				// The response is parsed as this cargo's proposals. An empty list shows
				// tvNoProposal and still installs an empty adapter.
				List<Proposal> proposals = ProposalRestClient.ParseProposalsFromCargo(json);
				
				if (proposals.size() == 0){
					tvNoProposal.setVisibility(View.VISIBLE);
				} else {
					tvNoProposal.setVisibility(View.GONE);
				}

				final CargoProposalAdapter adapter = new CargoProposalAdapter(CargoProposalsActivity.this, proposals);
				gdVwProposals.setAdapter(adapter);				
			
				//Cargar avatares
				List<User> users = new ArrayList<User>();
				for(Proposal proposal : proposals){	//Construccion de lista de todos los usuarios de la respuesta obtenida.
					users.add(proposal.getShipper());
				}
				// Each download result re-binds the grid so rows read the avatar files from disk
				// again, and then the finished entry is removed from the manager's queue by its
				// key.
				mDownloadManager.downloadAllAvatar(users,new ResultReceiver(new Handler()) {
					@Override
					protected void onReceiveResult(int resultCode,Bundle resultData) {
						adapter.notifyDataSetChanged();
						String keyQueue = resultData.getString(DownloadService.KEY_QUEUE);
						mDownloadManager.removeFromQueue(keyQueue);
					}
				});
					
				}
			};
			receiver.setContext(this);
			mCargoRestClient.getCargoById(this, receiver, mCargo.getId());
		}

	@Override
	protected void onStop() {
		super.onStop();
		// Pending avatar downloads are cancelled whenever the activity stops; only a later
		// loadData starts new ones.
		mDownloadManager.cancelDownloads();
	}

	@Override
	protected void onDestroy() {
		// Registered once in onCreate, so released once here.
		unregisterReceiver(mReceiver);
		super.onDestroy();
	}
}
