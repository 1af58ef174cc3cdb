/*
 * Shows one proposal's cargo and moves it through its stages. onCreate takes the cargo from the
 * proposal only for its id and calls loadCargo, which fetches the cargo from the server. loadCargo
 * then computes mStage and refreshes the texts and the one allowed action. Each action button
 * picks its REST call from mStage in doAction, and a successful action sets changeCargo and loads
 * the cargo again. The route map runs for a result: a "change_cargo" answer sets reloadCargo,
 * which onResume turns into a reload. onBackPressed finally hands changeCargo back to the caller.
 */
package com.velrilix.view.user;

import android.app.ProgressDialog;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.velrilix.R;
import com.velrilix.dto.Cargo;
import com.velrilix.dto.CargoState;
import com.velrilix.dto.Shipper;
import com.velrilix.rest.RestIntentService;
import com.velrilix.rest.RestResultReceiver;
import com.velrilix.rest.client.CargoRestClient;
import com.velrilix.rest.client.ProposalRestClient;
import com.velrilix.view.chat.ChatActivity;
import com.velrilix.view.common.BaseDetailsHeadUser;
import com.velrilix.view.common.OkDialogFragment;
import com.velrilix.view.common.ProgressDialogFragment;
import com.velrilix.view.map.PositionProvider;
import com.velrilix.view.map.RouteMapActivity;
import com.velrilix.view.user.client.CargoProposalsActivity;
import com.velrilix.view.user.shipper.DatosPersonalesFragment;
import com.velrilix.view.user.shipper.DatosReferenciasFragment;
import com.velrilix.view.user.shipper.DatosVehiculoFragment;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One proposal and its cargo, seen by the client (the other party is the shipper) or by the
 * shipper (the other party is the client). Shows the stage of the cargo and the one action that
 * stage allows, opens the chat and the route map. On back it tells the caller whether the cargo
 * changed.
 */
public class DetailsCargoProposalActivity extends BaseDetailsHeadUser {

	/**
	 * This request code lets onActivityResult tell the map's answer apart from any other result.
	 */
	private static final int CODE_MAP = 1;

	/**
	 * Every successful loadCargo replaces this with the parsed server cargo. Before the first
	 * load, only its id is relied on.
	 */
	private Cargo mCargo;
	/**
	 * The stage is set only in loadCargo, from the server's cargo and CargoState.getStateCargo.
	 * Button visibility, the action performed and the map mode all read it at click time.
	 */
	private int mStage;

	// true once an action or a route change went through
	private boolean changeCargo;
	/**
	 * onActivityResult sets this and onResume clears it, so a saved route causes exactly one
	 * reload.
	 */
	private boolean reloadCargo;

	/**
	 * Both clients are created once here and reused for every request this screen sends.
	 */
	private ProposalRestClient mProposalRestClient;
	private CargoRestClient mCargoRestClient;

	private TextView txtState;
	private Button btnAction;
	private Button btnCheckpoint;
	private Button btnChat;
	private Button btnMap;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The proposal may carry only its cargo's id: the cargo itself is loaded below.
		mCargo = getProposal().getCargo();
		mProposalRestClient = new ProposalRestClient();
		mCargoRestClient = new CargoRestClient();

		// initViews calls setContentView, so it must run before any view lookup, such as the
		// findViewById below and setTexts after a load.
		initViews();
		loadHeadData();
		// The shipper data section is shown only when the user on display is a shipper.
		if (getParamUser() instanceof Shipper) {
			findViewById(R.id.lyt_shipper_data).setVisibility(View.VISIBLE);
			// The fragments are added only on first creation. On recreation the fragment manager
			// restores them, and adding them again would duplicate them.
			if (savedInstanceState == null) {
				addShipperData();
			}
		}
		// The cargo is fetched on every creation, recreation included, so the stage always comes
		// from the server.
		loadCargo();
	}

	/**
	 * The click handlers read mStage and mCargo when clicked, not when wired, so they follow each
	 * reload.
	 */
	private void initViews() {
		setContentView(R.layout.activity_details_cargo_proposal);

		txtState = (TextView) findViewById(R.id.txt_state);

		btnAction = (Button) findViewById(R.id.btn_action);
		btnAction.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				doAction();
			}
		});

		btnCheckpoint = (Button) findViewById(R.id.btn_checkpoint);
		btnCheckpoint.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				sendCheckpoint();
			}
		});

		btnChat = (Button) findViewById(R.id.btn_chat);
		btnChat.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The chat gets the proposal, the latest loaded cargo and the other party shown on
				// this screen.
				Intent intent = new Intent(DetailsCargoProposalActivity.this, ChatActivity.class);
				intent.putExtra(ChatActivity.PARAM_PROPOSAL, getProposal());
				intent.putExtra(ChatActivity.EXTRA_CARGO, mCargo);
				intent.putExtra(ChatActivity.EXTRA_PARAM_USER, getParamUser());
				startActivity(intent);
			}
		});

		btnMap = (Button) findViewById(R.id.btn_map);
		btnMap.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The client may edit the route until the trip starts; everyone else only sees it.
				boolean edit = mStage == CargoState.OPEN_PROPOSAL_SIDE_CLIENT
						|| mStage == CargoState.CONFIRMED_SIDE_CLIENT;
				Intent intent = new Intent(DetailsCargoProposalActivity.this, RouteMapActivity.class);
				intent.putExtra(RouteMapActivity.EXTRA_ID_CARGO, mCargo.getId());
				intent.putExtra(RouteMapActivity.EXTRA_MODE, edit ? RouteMapActivity.MODE_EDIT : RouteMapActivity.MODE_VIEW);
				// The map's answer comes back through onActivityResult under CODE_MAP.
				startActivityForResult(intent, CODE_MAP);
			}
		});
	}

	/**
	 * All three profile fragments share one arguments bundle holding the displayed user under
	 * "userparam".
	 */
	private void addShipperData() {
		Bundle args = new Bundle();
		args.putSerializable("userparam", getParamUser());

		Fragment personal = new DatosPersonalesFragment();
		personal.setArguments(args);
		Fragment vehiculo = new DatosVehiculoFragment();
		vehiculo.setArguments(args);
		Fragment referencias = new DatosReferenciasFragment();
		referencias.setArguments(args);

		// The three fragments are added in a single transaction, each into its own container.
		getSupportFragmentManager().beginTransaction()
				.add(R.id.lyt_personal, personal)
				.add(R.id.lyt_vehiculo, vehiculo)
				.add(R.id.lyt_referencias, referencias)
				.commit();
	}

	/**
	 * The weight is cast to int, so it is truncated, not rounded: 12.7 shows as "12 Ton".
	 */
	private void setTexts() {
		((TextView) findViewById(R.id.txt_start_value)).setText(mCargo.getCityStart().getDescription());
		((TextView) findViewById(R.id.txt_finish_value)).setText(mCargo.getCityFinish().getDescription());
		((TextView) findViewById(R.id.txt_type_value)).setText(mCargo.getTypeCargo());
		((TextView) findViewById(R.id.txt_weight_value)).setText(String.valueOf((int) mCargo.getWeight()).concat(" Ton"));
		((TextView) findViewById(R.id.txt_deliver_value)).setText(mCargo.getDeliverAtString());
		((TextView) findViewById(R.id.txt_comments_value)).setText(mCargo.getComments());

		// The colour is looked up from the label, not from the stage, so stages with the same
		// label share a colour (started and delivered both read "En proceso").
		String label = CargoState.mapState(mStage);
		txtState.setText(label);
		txtState.setTextColor(getResources().getColor(CargoState.getColorState(label)));
	}

	/**
	 * One action per stage; the other stages show none. The chat opens once the proposal is
	 * confirmed.
	 */
	private void loadActions() {
		// Both buttons are reset first, so moving from the started stage to another hides the
		// checkpoint button again.
		btnAction.setVisibility(View.VISIBLE);
		btnCheckpoint.setVisibility(View.GONE);
		switch (mStage) {
			case CargoState.OPEN_PROPOSAL_SIDE_CLIENT:
				btnAction.setText(R.string.details_aceptar_propuesta);
				break;
			case CargoState.CONFIRMED_SIDE_SHIPER:
				btnAction.setText(R.string.details_iniciar_viaje);
				break;
			case CargoState.START_SIDE_SHIPER:
				btnAction.setText(R.string.details_marcar_entregado);
				// The checkpoint button appears only while the shipper's trip is started.
				btnCheckpoint.setVisibility(View.VISIBLE);
				break;
			case CargoState.DELIVERED_SIDE_CLIENT:
				btnAction.setText(R.string.details_confirmar_recepcion);
				break;
			default:
				btnAction.setVisibility(View.GONE);
				break;
		}
		// The chat is hidden only while the proposal is still open on the client side.
		btnChat.setVisibility(mStage == CargoState.OPEN_PROPOSAL_SIDE_CLIENT ? View.GONE : View.VISIBLE);
		btnMap.setVisibility(View.VISIBLE);
	}

	/**
	 * The cases match those in loadActions. Any other stage sends nothing and shows no progress
	 * dialog, because actionReceiver is only called inside a case.
	 */
	private void doAction() {
		String idProposal = getProposal().getId();
		switch (mStage) {
			case CargoState.OPEN_PROPOSAL_SIDE_CLIENT:
				mProposalRestClient.confirmProposal(getApplicationContext(), actionReceiver("Aceptando propuesta..."), idProposal);
				break;
			case CargoState.CONFIRMED_SIDE_SHIPER:
				mProposalRestClient.startDeliver(getApplicationContext(), actionReceiver("Iniciando viaje..."), idProposal);
				break;
			case CargoState.START_SIDE_SHIPER:
				mProposalRestClient.setDelivered(getApplicationContext(), actionReceiver("Enviando..."), idProposal);
				break;
			case CargoState.DELIVERED_SIDE_CLIENT:
				mProposalRestClient.setAck(getApplicationContext(), actionReceiver("Enviando..."), idProposal);
				break;
		}
	}

	/**
	 * The position arrives either at once, from a last known fix, or later, from a single update
	 * on the main looper. Either way the checkpoint is sent for the current cargo id.
	 */
	private void sendCheckpoint() {
		PositionProvider positionProvider = new PositionProvider(getApplicationContext());
		positionProvider.getLocation(new PositionProvider.IGetPosition() {
			@Override
			public void whenGetPosition(Location location) {
				mCargoRestClient.checkpoint(getApplicationContext(), actionReceiver("Enviando ubicaci\u00f3n..."), mCargo.getId(), location);
			}

			@Override
			public void whenNotGetPosition() {
				// This runs when no provider is enabled or when the provider asked for a fix is
				// turned off before it answers.
				OkDialogFragment dialogFragment = OkDialogFragment.newInstance(R.string.importante, R.string.msj_no_position);
				dialogFragment.show(getSupportFragmentManager(), "noposition");
			}
		});
	}

	/**
	 * Shows a progress dialog until the answer comes; a done action marks the cargo as changed
	 * and loads it again.
	 */
	private RestResultReceiver actionReceiver(String message) {
		// The dialog is shown while the receiver is being built, which happens before the REST
		// call it is passed to.
		final ProgressDialogFragment dialogFragment = ProgressDialogFragment.newInstance(message, ProgressDialog.STYLE_SPINNER);
		dialogFragment.show(getSupportFragmentManager(), "action");

		RestResultReceiver receiver = new RestResultReceiver() {
			@Override
			public void handleOkResult(Bundle resultData) {
				// changeCargo is set before the reload, so the caller hears of the change even if
				// the reload then fails.
				changeCargo = true;
				loadCargo();
			}

			@Override
			public void commonBehavior() {
				// Each receiver dismisses its own dialog before the base behaviour runs.
				dialogFragment.dismiss();
				super.commonBehavior();
			}
		};
		receiver.setContext(this);
		return receiver;
	}

	private void loadCargo() {
		final ProgressDialogFragment dialogFragment = ProgressDialogFragment.newInstance("Cargando...", ProgressDialog.STYLE_SPINNER);
		dialogFragment.show(getSupportFragmentManager(), "loadCargo");

		RestResultReceiver receiver = new RestResultReceiver() {
			@Override
			public void handleOkResult(Bundle resultData) {
				// A JSON error keeps the previous cargo, stage and screen, and only prints the
				// error.
				try {
					String json = resultData.getString(RestIntentService.REST_RESULT);
					mCargo = CargoRestClient.parseCargo(new JSONObject(json));
					// The stage depends on the context as well as the cargo; CargoStateTest shows
					// it changes with the stored user type.
					mStage = CargoState.getStateCargo(mCargo, DetailsCargoProposalActivity.this);
					setTexts();
					loadActions();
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
		mCargoRestClient.getCargoById(getApplicationContext(), receiver, mCargo.getId());
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only RESULT_OK answers from the map count, and a missing "change_cargo" is read as
		// false.
		if (requestCode == CODE_MAP && resultCode == RESULT_OK) {
			if (data.getBooleanExtra("change_cargo", false)) {
				// The reload is left to onResume, which runs after this callback when the screen
				// comes back to the front.
				reloadCargo = true;
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// A route saved on the map changes the cargo: it is fetched again on return.
		if (reloadCargo) {
			reloadCargo = false;
			// A saved route also counts as a change for the caller.
			changeCargo = true;
			loadCargo();
		}
	}

	@Override
	public void onBackPressed() {
		Intent output = new Intent();
		output.putExtra(CargoProposalsActivity.EXTRA_UPDATE_CARGO, changeCargo);
		// The result is always RESULT_OK. The flag is true after any successful action or saved
		// route, and false otherwise.
		setResult(RESULT_OK, output);
		super.onBackPressed();
	}
}
