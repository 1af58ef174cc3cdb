/*
 * Fetches the list of vehicle types from the REST backend and turns the JSON array response into
 * VehicleType objects. getVehicleTypes queues a GET intent for RestIntentService, tagged with
 * OWNER_VEHICLE_TYPES. The response string is then handed to parseVehiclesTypes, which converts
 * each element with getVehicleType.
 */
package com.velrilix.rest.client;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.velrilix.R;
import com.velrilix.dto.VehicleType;
import com.velrilix.rest.RestApiManager;
import com.velrilix.rest.RestIntentService;
import com.velrilix.rest.RestResultReceiver;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class ShipperRestClient {
	
	public final static String OWNER_VEHICLE_TYPES = "com.example.velrilix.rest.ShipperRestClient.vehicleTypes";
	
	/**
	 * These are the keys read from each vehicle type object: the id is optional and the
	 * description is required.
	 */
	private final static String ID_VEHICLE_TYPE = "id";
	private final static String DESCRIPTION_VEHICLE_TYPE = "description";
	
	private final static String URI_VEHICLE_TYPES = "/vehicleTypes";
	
	/**
	 * A GET of /vehicleTypes. The response comes back to resultReceiver under
	 * OWNER_VEHICLE_TYPES.
	 */
	public void getVehicleTypes(Context context, RestResultReceiver resultReceiver){
		Intent intent = new Intent(context, RestIntentService.class);
		StringBuilder restURL = new StringBuilder(context.getString(R.string.url_base));
		restURL.append(URI_VEHICLE_TYPES);
		
		intent.setData(Uri.parse(restURL.toString()));
		intent.putExtra(RestIntentService.EXTRA_HTTP_VERB,
				RestIntentService.GET);
		intent.putExtra(RestIntentService.EXTRA_RESULT_RECEIVER, resultReceiver);
		intent.putExtra(RestIntentService.REST_OWNER, OWNER_VEHICLE_TYPES);
		RestApiManager.getInstance(context).addToQueue(intent);
	}
	
	public static List<VehicleType> parseVehiclesTypes(String jsonVehiclesTypes){
		List<VehicleType> vehiclesTypes = new ArrayList<VehicleType>();
		try {
			// The response must be a top-level JSON array. If the array cannot be read, the result
			// is an empty list.
			JSONArray jsonArrayVehicleTypes = (JSONArray) new JSONTokener(
					jsonVehiclesTypes).nextValue();
			int sizeVehicleTypes = jsonArrayVehicleTypes.length();
			for (int position = 0; position < sizeVehicleTypes; position++) {
				JSONObject jsonVehicleType = jsonArrayVehicleTypes
						.getJSONObject(position);
				VehicleType vehicleType = getVehicleType(jsonVehicleType);
				vehiclesTypes.add(vehicleType);
				
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return vehiclesTypes;
	}
	
	public static VehicleType getVehicleType(JSONObject jsonObject){
		VehicleType vehicleType = null;
		try {
			// The object is created before any key is read, so a missing description still yields
			// a non-null VehicleType with only its id set.
			vehicleType = new VehicleType();
			// With {"description":"Van"}, the id is left unset and the description becomes "Van".
			if (jsonObject.has(ID_VEHICLE_TYPE))
				vehicleType.setId(jsonObject.getString(ID_VEHICLE_TYPE));
			String description = jsonObject.getString(DESCRIPTION_VEHICLE_TYPE);
			vehicleType.setDescription(description);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return vehicleType;
	}
	
}
