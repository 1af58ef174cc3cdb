/*
 * Builds REST requests for cargo records and turns the server's cargo JSON back into Cargo
 * objects. Each request method puts together a URL from the url_base resource, an HTTP verb, an
 * optional JSON body, the caller's result receiver and an owner tag into an Intent for
 * RestIntentService, then hands it to the RestApiManager singleton's queue rather than doing
 * network work itself. The owner tag is how a receiver tells which call a result belongs to.
 * parseCargos and parseCargo are static and go the other way, reading response JSON; points are
 * [longitude, latitude] in both directions.
 */
package com.velrilix.rest.client;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.os.ResultReceiver;

import com.google.android.gms.maps.model.LatLng;
import com.velrilix.R;
import com.velrilix.dto.Cargo;
import com.velrilix.dto.Checkpoint;
import com.velrilix.dto.City;
import com.velrilix.dto.Client;
import com.velrilix.dto.User;
import com.velrilix.dto.VehicleType;
import com.velrilix.rest.JSONUtil;
import com.velrilix.rest.RestApiManager;
import com.velrilix.rest.RestIntentService;
import com.velrilix.rest.RestResultReceiver;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class CargoRestClient {

	// key del owner para el Broadcast (RestResultReceiver)	
	public static final String OWNER_CREATE_CARGO			= "com.example.velrilix.rest.CargoRestClient.createCargo";
	/**
	 * Each request method puts exactly one of these values under RestIntentService.REST_OWNER, so
	 * a receiver can switch on them to tell the responses apart.
	 */
	public static final String OWNER_GET_CARGO_SHIPPER			= "com.example.velrilix.rest.CargoRestClient.getCargoByShipper";
	public static final String OWNER_GET_ACTIVE_CARGOS			= "com.example.velrilix.rest.CargoRestClient.getActiveCargos";
	public static final String OWNER_GET_FINALIZED_CARGOS			= "com.example.velrilix.rest.CargoRestClient.getInactiveCargos";
	public static final String OWNER_GET_CARGO_ID			= "com.example.velrilix.rest.CargoRestClient.getCargoByID";
	public static final String OWNER_UPDATE_CARGO	= "com.example.velrilix.rest.CargoRestClient.updateRouteCargo";
	public static final String OWNER_CHECKPOINT	= "com.velrilix.rest.client.CargoRestClient.checkpoint";
	
	// strings JSON
	private static final String ID		   		= "_id";
	/**
	 * Keys shared by the request bodies and by parseCargo; renaming one changes both the wire
	 * format and parsing.
	 */
	private static final String COMMENTS 		= "comments";
	private static final String TYPE_CARGO 		= "type";
	private static final String DELIVER_AT 		= "deliverAt";
	private static final String CITY_START		= "cityStart";
	private static final String CITY_FINISH		= "cityFinish";
	private static final String WEIGHT			= "weight";
	private static final String VEHICLE_TYPE 	= "vehicleType";
	private static final String STATE 			= "state";
	private static final String POINT_START		= "pointStart";
	private static final String POINT_FINISH	= "pointFinish";
	private static final String CLIENT_CREATOR	= "creator";
	private static final String SELECTED_PROPOSAL = "selectedProposal";
	
	private static final String CHECKPOINTS = "checkpoints";
	private static final String CP_LOCATION = "location";
	private static final String CP_CREATED_AT = "createdAt";
	
	// strings no exportables
	private static final String ADDRESS_START		= "addressStart";
	/**
	 * Only updateRouteCargo writes the address keys; parseCargo never reads them back.
	 */
	private static final String ADDRESS_FINISH	= "addressFinish";
	
	
	/**
	 * A null city or vehicle type throws a NullPointerException here, which the JSONException
	 * handler does not catch, so nothing is queued.
	 */
	public void create(Context context, RestResultReceiver resultReceiver, Cargo cargo){

		JSONObject jsonCargo = new JSONObject();
		
		try {
			jsonCargo.put(CITY_START, cargo.getCityStart().getDescription());
			jsonCargo.put(CITY_FINISH, cargo.getCityFinish().getDescription());
			jsonCargo.put(TYPE_CARGO, cargo.getTypeCargo());
			jsonCargo.put(VEHICLE_TYPE, cargo.getVehicleType().getId());
			jsonCargo.put(COMMENTS, cargo.getComments());
			jsonCargo.put(WEIGHT, cargo.getWeight());
			// JSONUtil.convertDate(Date) gives the text form that parseCargo later turns back with
			// JSONUtil.convertDate(String).
			jsonCargo.put(DELIVER_AT, JSONUtil.convertDate(cargo.getDeliverAt()));
			
			
			// Coordinates are written as [longitude, latitude], the order parseCargo reads back.
			// If a city has no coordinates, the exception is swallowed and the cargo is still
			// posted without either point array.
			try {
				
				JSONArray jsonStartPoint = new JSONArray();
				// Coordinates go out as strings here, while updateRouteCargo sends numbers;
				// parseCargo still reads both because JSONArray.getDouble converts numeric
				// strings.
				jsonStartPoint.put(cargo.getCityStart().getLongitude().toString());
				jsonStartPoint.put(cargo.getCityStart().getLatitude().toString());
				
				JSONArray jsonFinishPoint = new JSONArray();
				jsonFinishPoint.put(cargo.getCityFinish().getLongitude().toString());
				jsonFinishPoint.put(cargo.getCityFinish().getLatitude().toString());
				jsonCargo.put(POINT_START, jsonStartPoint);
				jsonCargo.put(POINT_FINISH, jsonFinishPoint);
				
			} catch (Exception ex) {}
			
			StringBuilder restURL = new StringBuilder(context.getString(R.string.url_base));
			restURL.append("/cargo");
			
			
			Intent intent = new Intent(context, RestIntentService.class);
			intent.setData(Uri.parse(restURL.toString()));
	        intent.putExtra(RestIntentService.EXTRA_PARAMS_JSON, jsonCargo.toString());
	        // Writes (create, route update, checkpoint) POST a JSON body; reads are GETs
	        // with no body.
	        intent.putExtra(RestIntentService.EXTRA_HTTP_VERB, RestIntentService.POST);
	        intent.putExtra(RestIntentService.EXTRA_RESULT_RECEIVER, resultReceiver);	        
	        intent.putExtra(RestIntentService.REST_OWNER, OWNER_CREATE_CARGO);
			// If any put above throws JSONException, control jumps past this line and the request
			// is never queued; only a stack trace is printed.
			RestApiManager.getInstance(context).addToQueue(intent);
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * mode 0 requests /user/cargos/active and mode 1 requests /user/cargos/finalized; any other
	 * value requests plain /user/cargos.
	 */
	public void getCargos(Context context, RestResultReceiver resultReceiver, int mode) {
		
		StringBuilder restURL = new StringBuilder(context.getString(R.string.url_base));
		restURL.append("/user/cargos");
		
		// Stays empty when mode is neither 0 nor 1, so such a response carries no owner tag that
		// matches any constant here.
		String owner = "";
		
		// 0: activos, 1: finalizados
		if (mode == 0) {
			restURL.append("/active");
			owner = OWNER_GET_ACTIVE_CARGOS;
		} else if (mode == 1) {
			restURL.append("/finalized");
			owner = OWNER_GET_FINALIZED_CARGOS;
			
		}
		
		Intent intent = new Intent(context, RestIntentService.class);
		intent.setData(Uri.parse(restURL.toString()));
	    intent.putExtra(RestIntentService.EXTRA_HTTP_VERB, RestIntentService.GET);
	    intent.putExtra(RestIntentService.EXTRA_RESULT_RECEIVER, resultReceiver);
	    intent.putExtra(RestIntentService.REST_OWNER, owner);
	    RestApiManager.getInstance(context).addToQueue(intent);
	}
	
	public void getCargoById(Context context, RestResultReceiver resultReceiver, String cargoId){
		
		StringBuilder restURL = new StringBuilder(context.getString(R.string.url_base));
		// cargoId is appended as is, so for id "abc" the URL is url_base + "/cargo/abc/client".
		restURL.append("/cargo/").append(cargoId).append("/client");
		
		Intent intent = new Intent(context, RestIntentService.class);
		intent.setData(Uri.parse(restURL.toString()));
		intent.putExtra(RestIntentService.EXTRA_HTTP_VERB, RestIntentService.GET);
		intent.putExtra(RestIntentService.EXTRA_RESULT_RECEIVER, resultReceiver);
		intent.putExtra(RestIntentService.REST_OWNER, OWNER_GET_CARGO_ID);
		RestApiManager.getInstance(context).addToQueue(intent);
    }
	
	/**
	 * The same cityStart and cityFinish strings go under both the address keys and the city keys.
	 * The LatLng values must not be null, since the NullPointerException they would cause escapes
	 * the JSONException handler.
	 */
	public void updateRouteCargo(Context context, RestResultReceiver resultReceiver, String cargoId, String cityStart, String cityFinish, LatLng startPoint, LatLng finishPoint){
		
		JSONObject jsonCargo = new JSONObject();
		
		try {
			jsonCargo.put(ADDRESS_START, cityStart);
			jsonCargo.put(ADDRESS_FINISH, cityFinish);
			jsonCargo.put(CITY_START, cityStart);
			jsonCargo.put(CITY_FINISH, cityFinish);
			
			JSONArray jsonStartPoint = new JSONArray();
			// Doubles are written as JSON numbers, longitude first, for example LatLng(-34.6,
			// -58.4) becomes [-58.4, -34.6].
			jsonStartPoint.put(startPoint.longitude);
			jsonStartPoint.put(startPoint.latitude);
			jsonCargo.put(POINT_START, jsonStartPoint);
			
			JSONArray jsonFinishPoint = new JSONArray();
			jsonFinishPoint.put(finishPoint.longitude);
			jsonFinishPoint.put(finishPoint.latitude);
			jsonCargo.put(POINT_FINISH, jsonFinishPoint);
			
			StringBuilder restURL = new StringBuilder(context.getString(R.string.url_base));
			restURL.append("/cargo/").append(cargoId);
			
			Intent intent = new Intent(context, RestIntentService.class);
			intent.setData(Uri.parse(restURL.toString()));
	        intent.putExtra(RestIntentService.EXTRA_PARAMS_JSON, jsonCargo.toString());
	        intent.putExtra(RestIntentService.EXTRA_HTTP_VERB, RestIntentService.POST);
	        intent.putExtra(RestIntentService.EXTRA_RESULT_RECEIVER, resultReceiver);	        
	        intent.putExtra(RestIntentService.REST_OWNER, OWNER_UPDATE_CARGO);
			RestApiManager.getInstance(context).addToQueue(intent);
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Takes a plain ResultReceiver rather than RestResultReceiver, and posts the device location
	 * to /cargo/{cargoId}/checkpoint.
	 */
	public void checkpoint(Context context, ResultReceiver resultReceiver, String cargoId, Location location){
		StringBuilder restURL = new StringBuilder(context.getString(R.string.url_base));
		restURL.append("/cargo/"+cargoId+"/checkpoint");
		Intent intent = new Intent(context, RestIntentService.class);
		intent.setData(Uri.parse(restURL.toString()));
		
		double latitud = location.getLatitude();
		double longitud = location.getLongitude();
		
		// {"location": [longitud, latitud]}
		JSONArray array = new JSONArray();
		JSONObject pointLocation = new JSONObject();
		// JSONArray.put(double) throws JSONException for NaN or infinite values; the catch only
		// logs, so the request below is still queued with whatever pointLocation holds.
		try {
			array.put(longitud);
			array.put(latitud);
			pointLocation.put(CP_LOCATION, array);
		} catch (JSONException e) {
			e.printStackTrace();
		}		
		
		intent.putExtra(RestIntentService.EXTRA_PARAMS_JSON, pointLocation.toString());
        intent.putExtra(RestIntentService.EXTRA_HTTP_VERB, RestIntentService.POST);
        intent.putExtra(RestIntentService.EXTRA_RESULT_RECEIVER, resultReceiver);
        intent.putExtra(RestIntentService.REST_OWNER, OWNER_CHECKPOINT);
        RestApiManager.getInstance(context).addToQueue(intent);
	
	}
	
	/**
	 * GETs /cargos without parameters, so which cargos come back is up to the server, for example
	 * those tied to the session.
	 */
	public void getCargoByShipper(Context context, RestResultReceiver resultReceiver) {
		
		StringBuilder restURL = new StringBuilder(context.getString(R.string.url_base));
		restURL.append("/cargos");
		
		Intent intent = new Intent(context, RestIntentService.class);
		intent.setData(Uri.parse(restURL.toString()));
	    intent.putExtra(RestIntentService.EXTRA_HTTP_VERB, RestIntentService.GET);
	    intent.putExtra(RestIntentService.EXTRA_RESULT_RECEIVER, resultReceiver);
	    intent.putExtra(RestIntentService.REST_OWNER, OWNER_GET_CARGO_SHIPPER);
	    RestApiManager.getInstance(context).addToQueue(intent);
	    
	}
	
	/**
	 * Expects the whole response to be a JSON array of cargo objects; an empty array yields an
	 * empty list.
	 */
	public static List<Cargo> parseCargos(String json) {
		
		List<Cargo> CargosList = new ArrayList<Cargo>();
		try {
			// A top-level object instead of an array would throw a ClassCastException, which is
			// not caught here.
			JSONArray jarrayCargos = (JSONArray) new JSONTokener(json).nextValue();
			
			 int size = jarrayCargos.length();
		        // parseCargo catches its own errors, so the only JSONException here comes from an
		        // element that is not an object; the list parsed so far is then returned.
		        for (int i = 0; i < size; i++) {
		          JSONObject jobjCargo = jarrayCargos.getJSONObject(i);
		          Cargo cargo = parseCargo(jobjCargo);
		          CargosList.add(cargo);
		        }
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return CargosList;
	}
	
	/**
	 * Never returns null. Required keys are read before any setter runs except selectedProposal,
	 * so a missing required key returns a Cargo with at most selectedProposal set.
	 */
	public static Cargo parseCargo(JSONObject jobjCargo) {
		
		Cargo cargo = new Cargo();
		try {
			// Each getString throws JSONException if the key is absent, which goes straight to the
			// outer catch at the end.
			String _id = jobjCargo.getString(ID);
			String _cityFinish = jobjCargo.getString(CITY_FINISH);
			String _cityStart = jobjCargo.getString(CITY_START);
			String _comments = jobjCargo.getString(COMMENTS);
			String typeCargo = jobjCargo.getString(TYPE_CARGO);
			String vehicleTypeId = jobjCargo.getString(VEHICLE_TYPE);
			String state = jobjCargo.getString(STATE);
			
			if (jobjCargo.has(SELECTED_PROPOSAL)) {
				String selectedProposalId = jobjCargo.getString(SELECTED_PROPOSAL);
				cargo.setSelectedProposal(selectedProposalId);
			}
			
			VehicleType vehicleType = new VehicleType();
			vehicleType.setId(vehicleTypeId);
			
			String dateDeliverAt = jobjCargo.getString(DELIVER_AT);		
			Date _deliverAt = JSONUtil.convertDate(dateDeliverAt);
			
			// A missing or non-numeric weight aborts the whole parse even though the earlier
			// strings were read.
			int _weight = jobjCargo.getInt(WEIGHT);
			
			City placeStart = new City();
			placeStart.setDescription(_cityStart);
			
			City placeFinish = new City();
			placeFinish.setDescription(_cityFinish);
			
			
			// Points are optional: if pointStart is missing, pointFinish is not read either; if
			// only pointFinish fails, the start city keeps its coordinates.
			try {
				JSONArray jsonStartPoint = jobjCargo.getJSONArray(POINT_START);
				double longitudeStartPoint = jsonStartPoint.getDouble(0);
				double latitudeStartPoint = jsonStartPoint.getDouble(1);
				placeStart.setLatitude(latitudeStartPoint);
				placeStart.setLongitude(longitudeStartPoint);
				
				JSONArray jsonFinishPoint = jobjCargo.getJSONArray(POINT_FINISH);
				double longitudeFinishPoint = jsonFinishPoint.getDouble(0);
				double latitudeFinishPoint = jsonFinishPoint.getDouble(1);
				placeFinish.setLatitude(latitudeFinishPoint);
				placeFinish.setLongitude(longitudeFinishPoint);
				
			} catch (JSONException ex) {}
			
			List<Checkpoint> listCheckpoints = new ArrayList<Checkpoint>();
			// The checkpoints array is required; without it the parse stops before any setter
			// below runs.
			JSONArray jsonArrayCheckpoints = jobjCargo.getJSONArray(CHECKPOINTS);
			for (int i = 0; i < jsonArrayCheckpoints.length(); i++) {
				Checkpoint checkpoint = new Checkpoint();
				try {
					// Each entry needs location [longitude, latitude] and createdAt; an entry
					// missing either is silently skipped by the broad catch below.
					double longitudeCheckpointPoint = jsonArrayCheckpoints.getJSONObject(i).getJSONArray(CP_LOCATION).getDouble(0);
					checkpoint.setLongitude(longitudeCheckpointPoint);
					double latitudeCheckpointPoint = jsonArrayCheckpoints.getJSONObject(i).getJSONArray(CP_LOCATION).getDouble(1);
					checkpoint.setLatitude(latitudeCheckpointPoint);
					
					String dateCheckpointCreatedAt = jsonArrayCheckpoints.getJSONObject(i).getString(CP_CREATED_AT);
					checkpoint.setCreatedAt(JSONUtil.convertDate(dateCheckpointCreatedAt));
					
					// Added only after every field parsed, so the list holds complete checkpoints
					// only.
					listCheckpoints.add(checkpoint);
				} catch (Exception ex) {}
			}
			
			
			// Setters run only after every required key above has been read, which is why any
			// earlier failure leaves these fields unset.
			cargo.setId(_id);
			cargo.setCityFinish(placeFinish);
			cargo.setCityStart(placeStart);
			cargo.setComments(_comments);
			cargo.setDeliverAt(_deliverAt); 
			cargo.setTypeCargo(typeCargo);
			cargo.setVehicleType(vehicleType);
			cargo.setWeight(_weight);
			cargo.setState(state);
			cargo.setCheckpoints(listCheckpoints);
			
			/* Parsear Cliente */
			if (jobjCargo.has(CLIENT_CREATOR)) {
				// The creator may come as a full object, which is parsed through
				// UserRestClient.parseClient with the "client" kind and cast to Client.
				try {
					JSONObject jobjCliente = jobjCargo.getJSONObject(CLIENT_CREATOR);	
					Client client = (Client) UserRestClient.parseClient(jobjCliente, "client");				
					cargo.setClient(client);
				} catch (Exception ex) {
					// el creador viene solo como id
					String clientCreator = jobjCargo.getString(CLIENT_CREATOR);
					// Fallback when creator is a plain id string. If that getString also fails,
					// the outer catch swallows it and the cargo is returned without a client, but
					// with every other field set.
					User client = new Client();
					client.setId(clientCreator);
					cargo.setClient((Client) client);
				}				
			}
			
			
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return cargo;
	}
	
	
}
