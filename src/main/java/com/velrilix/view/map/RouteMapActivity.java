/*
 * Lets the user choose a start and an end point for a cargo's route on a Google map, draws the
 * driving route between them, and sends the chosen endpoints to the server. On creation it reads
 * the cargo id and mode from the intent, builds the views and fetches the cargo. If the cargo
 * already has a start latitude, its stored endpoints are loaded and a route is requested;
 * otherwise the camera moves to the device position. Points come from map taps, autocomplete picks
 * or marker drags, and each of these updates fromPosition/toPosition; once both are set,
 * GetRouteTask fetches a directions document off the main thread and redraws the map. Saving is
 * allowed only after validateRoute passes, and the back press reports whether a save succeeded.
 */
package com.velrilix.view.map;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.location.Address;
import android.location.Geocoder;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.velrilix.R;
import com.velrilix.dto.Cargo;
import com.velrilix.rest.RestIntentService;
import com.velrilix.rest.RestResultReceiver;
import com.velrilix.rest.client.CargoRestClient;
import com.velrilix.utils.PreferenceUtil;
import com.velrilix.view.BaseActivity;
import com.velrilix.view.chat.Location;
import com.velrilix.view.common.OkDialogFragment;
import com.velrilix.view.common.ProgressDialogFragment;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;

public class RouteMapActivity extends BaseActivity {

	private AutoCompleteTextView autoCompleteDestino;
	private AutoCompleteTextView autoCompleteOrigen;
	private PlacesAutoCompleteAdapter mAdapterDestino;

	private PlacesAutoCompleteAdapter mAdapterOrigen;
	/**
	 * markerFrom/markerTo are the markers currently on the map. fromPosition/toPosition hold the
	 * chosen coordinates and are reused to add the markers again after each map clear. A null
	 * fromPosition or toPosition means that point is not chosen yet.
	 */
	private Marker markerFrom;
	private Marker markerTo;
	private MarkerOptions fromPosition;
	private MarkerOptions toPosition;
	private GoogleMap mGoogleMap;
	/**
	 * Written by GetRouteTask on its background thread and read by markRoute on the main thread in
	 * onPostExecute.
	 */
	private Document document;
	private GMapV2GetRouteDirection v2GetRouteDirection;
	/**
	 * Filled by markRoute. validateRoute rejects a save when it is empty.
	 */
	private ArrayList<LatLng> directionPoint;
	private String mIdCargo;
	/**
	 * One of MODE_EDIT, MODE_VIEW or MODE_CHECK_POINT. It defaults to MODE_EDIT when the intent
	 * has no mode extra.
	 */
	private int mMode;
	private Cargo mCargo;
	/**
	 * Camera target after a route is drawn: the start point, or the last checkpoint in view mode.
	 */
	private LatLng mPosToShow;
	private ImageView ivSave;
	private ImageView ivHelp;

	/**
	 * Progress dialog shared by checkRouteCargo and GetRouteTask. GetRouteTask replaces it only
	 * when it is not showing and dismisses it after drawing.
	 */
	ProgressDialogFragment mDialogFragment;

	/**
	 * Set to true after a successful save and returned to the caller as "change_cargo".
	 */
	private boolean changeRoute;

	/**
	 * Position handed in by the caller. It is read only in MODE_CHECK_POINT.
	 */
	private Location mLocation;
	

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The launching intent must carry extras. EXTRA_ID_CARGO names the cargo loaded in
		// checkRouteCargo.
		mIdCargo = getIntent().getExtras().getString(EXTRA_ID_CARGO);
		mMode = getIntent().getExtras().getInt(EXTRA_MODE, MODE_EDIT);
		mLocation = (Location) getIntent().getExtras().getSerializable(
				EXTRA_CHECK_POINT);
		// initVars must run first, because initViews attaches these adapters to the text fields.
		initVars();
		initViews();
	}

	/**
	 * Shows at most one dialog and returns true only when both points are set, both fields hold
	 * non-blank text, and the last drawn route has at least one point.
	 */
	private boolean validateRoute() {
		boolean valid = false;
		final String cityOrigen = autoCompleteOrigen.getText().toString()
				.trim();
		final String cityDestino = autoCompleteDestino.getText().toString()
				.trim();
		if (toPosition == null || fromPosition == null || cityDestino.equals("")
				|| cityOrigen.equals("")) {
			OkDialogFragment pointsDialog = OkDialogFragment.newInstance(
					R.string.importante, R.string.msh_puntos_vacios);
			pointsDialog.show(getSupportFragmentManager(), "pointsEmpty");
		} else if (directionPoint.size() == 0) {
			
			// Both points are set, but the last directions lookup yielded no route points.
			OkDialogFragment noRouteDialog = OkDialogFragment.newInstance(
					R.string.importante, R.string.msj_sin_ruta);
			noRouteDialog.show(getSupportFragmentManager(), "noRuta");
			
		} else {
			valid = true;
		}

		return valid;
	}

	/**
	 * Sets the layout, wires every click, pick and drag listener, and configures the map. It then
	 * loads the cargo, which needs mGoogleMap and the text fields to exist already.
	 */
	public void initViews() {
		setContentView(R.layout.lyt_activity_route_new);
		v2GetRouteDirection = new GMapV2GetRouteDirection();

		final LinearLayout lytSearch = (LinearLayout) findViewById(R.id.lytSearch);
		final RelativeLayout rltvSearchBar = (RelativeLayout) findViewById(R.id.rltvBar);
		final ImageView ivSearch = (ImageView) findViewById(R.id.ivSearch);
		// The search icon toggles the search panel between visible and gone.
		ivSearch.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View view) {
				if (lytSearch.getVisibility() == View.VISIBLE) {
					lytSearch.setVisibility(View.GONE);
				} else {
					lytSearch.setVisibility(View.VISIBLE);
				}
			}
		});
		this.ivHelp = (ImageView) findViewById(R.id.ivHelp);
		this.ivHelp.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				HelpMapDialog dialog = new HelpMapDialog();
				dialog.show(getSupportFragmentManager(), "");
			}
		});

		ivSave = (ImageView) findViewById(R.id.ivSave);
		ivSave.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(final View v) {
				if (validateRoute()) {
					saveRoute();
				}
			}
		});

		// Disables save and help for user type "shipper". Later, setMapDisabled sets save to
		// enabled again whenever the mode is MODE_EDIT.
		if (PreferenceUtil.getTypeUser(getApplicationContext()).equals(
				"shipper")) {
			ivSave.setEnabled(false);
			ivHelp.setEnabled(false);
		}

		final ImageView ivClose = (ImageView) findViewById(R.id.ivClose);
		ivClose.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(final View view) {
				lytSearch.setVisibility(View.GONE);
			}
		});

		autoCompleteDestino = (AutoCompleteTextView) findViewById(R.id.editDireccionDestino);
		autoCompleteDestino.setAdapter(mAdapterDestino);
		autoCompleteDestino
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(final AdapterView<?> adapterView,
							final View view, final int position, final long id) {
						// DetailsPlaceService turns the picked suggestion's place reference into
						// coordinates and delivers them to onPostExecute.
						new DetailsPlaceService(getApplicationContext(),
								mAdapterDestino.getPlaceReference(position)) {

							@Override
							protected void onPostExecute(final LatLng result) {
								// The first pick creates the red "Fin" marker. Later picks remove
								// the old marker and add the same MarkerOptions again at the new
								// position.
								if (toPosition == null) {
									toPosition = new MarkerOptions().position(
											result).title("Fin").draggable(true)
											.icon(BitmapDescriptorFactory
													.defaultMarker(BitmapDescriptorFactory.HUE_RED));
									markerTo = mGoogleMap
											.addMarker(toPosition);
									markerTo.showInfoWindow();
								} else {
									markerTo.remove();
									toPosition.position(result);
									markerTo = mGoogleMap
											.addMarker(toPosition);
									markerTo.showInfoWindow();
								}
								mGoogleMap.moveCamera(CameraUpdateFactory
										.newLatLngZoom(result, 15));
								// toPosition is always set at this point, so a route is requested
								// only once a start also exists.
								if (fromPosition != null
										&& toPosition != null) {
									new GetRouteTask().execute("");
								}
							}

						}.execute("");
					}
				});

		autoCompleteOrigen = (AutoCompleteTextView) findViewById(R.id.editDireccionOrigen);
		autoCompleteOrigen.setAdapter(mAdapterOrigen);
		autoCompleteOrigen
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(final AdapterView<?> parent,
							final View view, final int position, final long id) {

						new DetailsPlaceService(getApplicationContext(),
								mAdapterOrigen.getPlaceReference(position)) {

							@Override
							protected void onPostExecute(final LatLng result) {
								// Same flow for the start point. The start also becomes the camera
								// target used after routing.
								if (fromPosition == null) {
									fromPosition = new MarkerOptions()
											.position(result).title("Inicio")
											.draggable(true)
											.icon(BitmapDescriptorFactory
													.defaultMarker(BitmapDescriptorFactory.HUE_AZURE));
									markerFrom = mGoogleMap
											.addMarker(fromPosition);
									markerFrom.showInfoWindow();
									mPosToShow = fromPosition.getPosition();
								} else {
									markerFrom.remove();
									fromPosition.position(result);
									markerFrom = mGoogleMap
											.addMarker(fromPosition);
									markerFrom.showInfoWindow();
									mPosToShow = fromPosition.getPosition();
								}

								mGoogleMap.moveCamera(CameraUpdateFactory
										.newLatLngZoom(result, 15));

								if (fromPosition != null
										&& toPosition != null) {
									new GetRouteTask().execute("");
								}
							}

						}.execute("");
					}
				});

		// The layout must contain the map fragment, because every map listener below relies on
		// mGoogleMap.
		mGoogleMap = ((SupportMapFragment) getSupportFragmentManager()
				.findFragmentById(R.id.map)).getMap();
		mGoogleMap.setMyLocationEnabled(true);
		mGoogleMap.getUiSettings().setZoomControlsEnabled(true);
		mGoogleMap.getUiSettings().setCompassEnabled(true);
		mGoogleMap.getUiSettings().setMyLocationButtonEnabled(true);
		mGoogleMap.getUiSettings().setAllGesturesEnabled(true);
		mGoogleMap.setTrafficEnabled(true);
		mGoogleMap.animateCamera(CameraUpdateFactory.zoomTo(15));

		// Only the end of a drag matters: it updates the stored point and the address text, then
		// reroutes.
		mGoogleMap.setOnMarkerDragListener(new GoogleMap.OnMarkerDragListener() {
			@Override
			public void onMarkerDrag(final Marker marker) {
			}

			@Override
			public void onMarkerDragEnd(final Marker marker) {
				final LatLng point = marker.getPosition();
				// Markers are told apart by title. "Inicio" means start, and any other title is
				// treated as the end.
				if (marker.getTitle().equals("Inicio")) {
					autoCompleteOrigen.setText(getAddress(point.latitude,
							point.longitude));
					// Updating the MarkerOptions keeps the next route and the next save in step
					// with the dragged position.
					fromPosition.position(point);
					mPosToShow = fromPosition.getPosition();
				} else {
					toPosition.position(marker.getPosition());
					autoCompleteDestino.setText(getAddress(point.latitude,
							point.longitude));
				}
				if (fromPosition != null && toPosition != null) {
					new GetRouteTask().execute("");
				}
			}

			@Override
			public void onMarkerDragStart(final Marker marker) {
			}

		});

		// The first tap sets the start, and the second sets the end and requests a route. Any
		// later tap only hides the search panel.
		mGoogleMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {

			@Override
			public void onMapClick(final LatLng point) {
				lytSearch.setVisibility(View.GONE);

				if (fromPosition == null) {
					fromPosition = new MarkerOptions().position(point)
							.title("Inicio").draggable(true)
							.icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_AZURE));
					markerFrom = mGoogleMap.addMarker(fromPosition);
					markerFrom.showInfoWindow();
					mPosToShow = fromPosition.getPosition();
					autoCompleteOrigen.setText(getAddress(point.latitude,
							point.longitude));
				} else if (toPosition == null) {
					toPosition = new MarkerOptions().position(point)
							.title("Fin").draggable(true)
							.icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_RED));
					markerTo = mGoogleMap.addMarker(toPosition);
					markerTo.showInfoWindow();
					autoCompleteDestino.setText(getAddress(point.latitude,
							point.longitude));
					// The start is already set in this branch, so the route is requested without a
					// further check.
					new GetRouteTask().execute("");
				}
			}
		});
		
		// Called after the map is configured, because the cargo callbacks move the camera and draw
		// on mGoogleMap.
		checkRouteCargo();
		
		// The help dialog opens by itself only when the preference flag is set and the user type
		// is not "shipper".
		if(PreferenceUtil.getShowMapHelpt(getApplicationContext()) && !PreferenceUtil.getTypeUser(getApplicationContext()).equals("shipper")) {
			HelpMapDialog dialog = new HelpMapDialog();
			dialog.show(getSupportFragmentManager(), "");
		}

		// View and checkpoint modes hide the search bar, so points cannot be re-picked by search.
		if (mMode == MODE_VIEW || mMode == MODE_CHECK_POINT) {
			rltvSearchBar.setVisibility(View.GONE);
		}

	}
	
	@Override
	public void onBackPressed() {
		// Always returns RESULT_OK. The extra tells the caller whether a save succeeded during
		// this visit.
		Intent returnIntent = new Intent();
		returnIntent.putExtra("change_cargo", changeRoute);
		setResult(RESULT_OK, returnIntent);
		super.onBackPressed();
	}
		

	/**
	 * Shows a spinner and fetches the cargo. A stored start latitude leads to setMapDisabled,
	 * whose GetRouteTask dismisses the spinner. Without one, the device position is requested and
	 * the spinner is dismissed straight away.
	 */
	private void checkRouteCargo() {
		mDialogFragment = ProgressDialogFragment.newInstance("Cargando", ProgressDialog.STYLE_SPINNER);
		mDialogFragment.show(getSupportFragmentManager(), "dowloadCArgo");
		CargoRestClient cargoRestClient = new CargoRestClient();
		RestResultReceiver receiver = new RestResultReceiver() {
			@Override
			public void handleOkResult(final Bundle resultData) {
				try {
					String json = resultData
							.getString(RestIntentService.REST_RESULT);
					JSONObject jsonObject = new JSONObject(json);
					mCargo = CargoRestClient.parseCargo(jsonObject);

					// The latitude is an object here, and null marks a cargo with no saved route.
					if(mCargo.getCityStart().getLatitude() != null) {
						setMapDisabled();
					}
					else {	
						PositionProvider positionProvider = new PositionProvider(getApplicationContext());
						positionProvider.getLocation(new PositionProvider.IGetPosition() {

							@Override
							public void whenNotGetPosition() {
								OkDialogFragment dialogFragment = OkDialogFragment.newInstance(R.string.importante, R.string.msj_no_ubicacion);
								dialogFragment.show(getSupportFragmentManager(), "position");
							}

							@Override
							public void whenGetPosition(final android.location.Location location) {
								LatLng position = new LatLng(location.getLatitude(), location.getLongitude());
								mGoogleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(position, 15));

							}
						});
						// Runs right after the position request is made, not when the position
						// arrives.
						mDialogFragment.dismiss();

					}

				} catch (JSONException e) {
					// A parse failure is only printed, and no points are placed.
					e.printStackTrace();
				}
			}

			@Override
			public void commonBehavior() {
				super.commonBehavior();
			}

		};
		receiver.setContext(this);
		cargoRestClient.getCargoById(getApplicationContext(), receiver,
				mIdCargo);

	}

	/**
	 * Runs only after validateRoute has passed, so fromPosition and toPosition are set.
	 */
	private void saveRoute() {
		CargoRestClient cargoRestClient = new CargoRestClient();
		final ProgressDialogFragment dialog = ProgressDialogFragment
				.newInstance("Información", "Guardando ruta", ProgressDialog.STYLE_SPINNER);
		dialog.show(getSupportFragmentManager(), "map");
		RestResultReceiver receiver = new RestResultReceiver() {

			@Override
			public void commonBehavior() {
				// Dismisses the save dialog before the base behavior runs.
				dialog.dismiss();
				super.commonBehavior();
			}

			@Override
			public void handleOkResult(final Bundle resultData) {
				Toast.makeText(getApplicationContext(),
						"La ruta ha sido guardada exitosamente",
						Toast.LENGTH_LONG).show();
				// Records the edit in preferences and in changeRoute, so the back press reports
				// it.
				PreferenceUtil.setEditedMap(true, getApplicationContext());
				changeRoute = true;

			}

		};
		receiver.setContext(this);

		// Sends the field text untrimmed, although validateRoute trimmed it when checking for
		// blanks.
		String cityOrigen = autoCompleteOrigen.getText().toString();
		String cityDestino = autoCompleteDestino.getText().toString();
		cargoRestClient.updateRouteCargo(getApplicationContext(), receiver,
				mIdCargo, cityOrigen, cityDestino, fromPosition.getPosition(),
				toPosition.getPosition());

	}

	/**
	 * Uses two separate adapters, so the suggestion lists of origin and destination stay
	 * independent.
	 */
	public void initVars() {
		mAdapterDestino = new PlacesAutoCompleteAdapter(getApplicationContext(),
				R.layout.list_suggestions);
		mAdapterOrigen = new PlacesAutoCompleteAdapter(getApplicationContext(),
				R.layout.list_suggestions);
	}

	/**
	 * Returns the first three address lines of the nearest match, those it has, joined by ", ".
	 * It returns null when nothing is found, when the lookup throws IOException, or for the point
	 * (0, 0), which is never looked up.
	 */
	public String getAddress(final double latitude, final double longitude) {
		final Geocoder geocoder = new Geocoder(getApplicationContext());
		List<Address> addresses = null;
		if (latitude != 0 || longitude != 0) {

			try {
				addresses = geocoder.getFromLocation(latitude, longitude, 1);
				// No address found for this point
				if (addresses == null || addresses.isEmpty()) {
					return null;
				}
				String address = addresses.get(0).getAddressLine(0);
				String city = addresses.get(0).getAddressLine(1);
				String country = addresses.get(0).getAddressLine(2);

				return address + (city != null ? ", " + city : "")
						+ (country != null ? ", " + country : "");

			} catch (final IOException e) {

				e.printStackTrace();
			}
		}
		return null;
	}

	/**
	 * Intent extra keys read in onCreate.
	 */
	public static final String EXTRA_MODE = "mode_view";
	public static final String EXTRA_CHECK_POINT = "extra_check_point";
	public static final String EXTRA_ID_CARGO = "cargo_extra";
	
	/**
	 * Mode values. MODE_EDIT allows dragging and saving, MODE_VIEW adds checkpoint markers, and
	 * MODE_CHECK_POINT shows the caller's location.
	 */
	public static final int MODE_EDIT = 1;
	public static final int MODE_VIEW = 2;
	public static final int MODE_CHECK_POINT = 3;



	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.map_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		switch (item.getItemId()) {
		// Redraws the route on demand, but only when both points exist.
		case R.id.action_route:
			if (fromPosition != null && toPosition != null) {
				final GetRouteTask getRoute = new GetRouteTask();
				getRoute.execute();
			}
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * Adds one orange, fixed marker per checkpoint, titled with its creation time in
	 * day/month/year, 24-hour form. mPosToShow ends at the last checkpoint, and an empty list
	 * leaves it unchanged.
	 */
	private void markCheckPoints() {
		MarkerOptions checkpoint;
		for (int i = 0; i < mCargo.getCheckpoints().size(); i++) {
			LatLng point = new LatLng(mCargo.getCheckpoints().get(i)
					.getLatitude(), mCargo.getCheckpoints().get(i)
					.getLongitude());
			Date dateDeliver = mCargo.getCheckpoints().get(i).getCreatedAt();
			String dateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss")
					.format(dateDeliver);
			checkpoint = new MarkerOptions().position(point)
					.title(dateFormat).draggable(false)
					.icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_ORANGE));
			mGoogleMap.addMarker(checkpoint).showInfoWindow();
			mPosToShow = point;
		}
	}

	/**
	 * Parses the directions document into points and draws them as a red 10-pixel polyline. It
	 * then adds both markers again, because onPostExecute has just cleared the map.
	 */
	private void markRoute() {
		directionPoint = v2GetRouteDirection.getDirection(document);
		final PolylineOptions rectLine = new PolylineOptions().width(10)
				.color(Color.RED);

		for (int i = 0; i < directionPoint.size(); i++) {
			rectLine.add(directionPoint.get(i));
		}
		mGoogleMap.addPolyline(rectLine);

		// The marker fields now refer to the new markers, so later remove() calls act on the ones
		// visible.
		markerTo = mGoogleMap.addMarker(toPosition);
		markerTo.showInfoWindow();
		markerFrom = mGoogleMap.addMarker(fromPosition);
		markerFrom.showInfoWindow();

		
		
	}

	/**
	 * Builds both points from the cargo's stored cities. In MODE_EDIT the titles are
	 * "Inicio"/"Fin" and the markers are draggable, so the drag listener can tell them apart. In
	 * other modes the titles are the city descriptions and the fields and save are locked.
	 */
	private void setMapDisabled() {
		/** Modo Edicion **/
		final boolean editable = (mMode == MODE_EDIT);
		LatLng pointStart = new LatLng(mCargo.getCityStart().getLatitude(),
				mCargo.getCityStart().getLongitude());
		LatLng pointFinish = new LatLng(mCargo.getCityFinish().getLatitude(),
				mCargo.getCityFinish().getLongitude());
		final String titleFrom = !editable ? mCargo.getCityStart()
				.getDescription() : "Inicio";
		final String titleTo = !editable ? mCargo.getCityFinish()
				.getDescription() : "Fin";
		fromPosition = new MarkerOptions()
				.position(pointStart)
				.title(titleFrom)
				.draggable(editable)
				.icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_AZURE));
		toPosition = new MarkerOptions()
				.position(pointFinish)
				.title(titleTo)
				.draggable(editable)
				.icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_RED));
		autoCompleteOrigen.setText(mCargo.getCityStart().getDescription());
		autoCompleteOrigen.setEnabled(editable);
		autoCompleteDestino.setText(mCargo.getCityFinish().getDescription());
		autoCompleteDestino.setEnabled(editable);
		ivSave.setEnabled(editable);
		mPosToShow = pointStart;
		// The markers are not added here. markRoute adds them after GetRouteTask clears the map.
		final GetRouteTask getRoute = new GetRouteTask();
		getRoute.execute();
	}

	/**
	 * Fetches the directions document in the background, then clears the map and redraws the
	 * route, markers and mode-specific extras.
	 */
	private class GetRouteTask extends AsyncTask<String, Void, String> {

		/**
		 * Starts empty and is set to "Success" once doInBackground returns. onPostExecute checks
		 * this field rather than its argument.
		 */
		String response = "";

		@Override
		protected void onPreExecute() {

			// Reuses the dialog from checkRouteCargo while it is still showing. Otherwise it shows
			// a fresh one under the same field.
			if (!mDialogFragment.isShowing()) {
				mDialogFragment = ProgressDialogFragment.newInstance(
						"Cargando", ProgressDialog.STYLE_SPINNER);
				mDialogFragment.show(getSupportFragmentManager(),
						"loadingRoute");
			}

		}

		@Override
		protected String doInBackground(final String... urls) {
			// Reads both stored points on the background thread and requests a driving route
			// between them.
			document = v2GetRouteDirection.getDocument(fromPosition.getPosition(),
					toPosition.getPosition(), "driving");
			response = "Success";
			return response;

		}

		@Override
		protected void onPostExecute(final String result) {
			// Clearing removes every marker and polyline, including the checkpoint markers, before
			// the redraw.
			mGoogleMap.clear();
			if (response.equalsIgnoreCase("Success")) {

				markRoute();
				if (mMode == MODE_VIEW) {
					markCheckPoints();
				}
			}

			// Checkpoint mode adds a blue marker at the caller's location and centers the camera
			// on it instead of on mPosToShow.
			if (mMode == MODE_CHECK_POINT) {
				LatLng position = new LatLng(mLocation.getLat(),
						mLocation.getLng());
				mGoogleMap
						.addMarker(
								new MarkerOptions()
										.position(position)
										.title("Esta es mi ubicación actual")
										.draggable(false)
										.icon(BitmapDescriptorFactory
												.defaultMarker(BitmapDescriptorFactory.HUE_BLUE)))
						.showInfoWindow();
				mGoogleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(
						position, 15));

			} else {
				mGoogleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(
						mPosToShow, 15));
			}
			// Dismisses whichever dialog mDialogFragment currently refers to, including the one
			// from checkRouteCargo.
			mDialogFragment.dismiss();

		}
	}
}
