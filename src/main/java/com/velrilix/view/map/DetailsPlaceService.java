package com.velrilix.view.map;

import android.content.Context;
import android.os.AsyncTask;

import com.google.android.gms.maps.model.LatLng;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;

/**
 * Resolves a place reference (from PlacesAutoCompleteAdapter) to its coordinates with the Places
 * details web service. The result is null when the place is not found or the service fails.
 * Callers override onPostExecute(LatLng).
 */
public class DetailsPlaceService extends AsyncTask<String, Void, LatLng> {

	private final String mBaseUrl;
	private final String mReference;

	public DetailsPlaceService(Context context, String reference) {
		this.mBaseUrl = MapsWebService.baseUrl(context);
		this.mReference = reference;
	}

	@Override
	protected LatLng doInBackground(String... params) {
		try {
			String json = MapsWebService.get(mBaseUrl + "/place/details/json?reference="
					+ MapsWebService.encode(mReference) + "&language=es");
			JSONObject location = new JSONObject(json).getJSONObject("result")
					.getJSONObject("geometry").getJSONObject("location");
			return new LatLng(location.getDouble("lat"), location.getDouble("lng"));
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}
}
