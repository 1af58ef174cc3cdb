/*
 * Offers place suggestions while the user types. The adapter's filter calls the Places
 * autocomplete service through autocomplete on the filter's worker thread and gets back two
 * parallel lists, descriptions and references. publishResults then swaps both lists in at once.
 * Rows show the descriptions, and getPlaceReference reads the reference at the same position, so
 * the two lists must keep the same length and order.
 */
package com.velrilix.view.map;

import android.content.Context;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Place suggestions for an AutoCompleteTextView: the filter asks the Places autocomplete web
 * service for the typed text. Each row is a place description; getPlaceReference gives the
 * reference that DetailsPlaceService resolves to coordinates.
 */
public class PlacesAutoCompleteAdapter extends ArrayAdapter<String> implements Filterable {

	private final String mBaseUrl;
	/**
	 * mDescriptions and mReferences are parallel: index i of each belongs to the same prediction.
	 * publishResults replaces them, and nothing here edits them in place.
	 */
	private List<String> mDescriptions = new ArrayList<String>();
	private List<String> mReferences = new ArrayList<String>();

	/** layout: the suggestion row, a TextView. */
	public PlacesAutoCompleteAdapter(Context context, int layout) {
		super(context, layout);
		this.mBaseUrl = MapsWebService.baseUrl(context);
	}

	@Override
	public int getCount() {
		// The count and the items come from mDescriptions rather than from ArrayAdapter's own
		// storage.
		return mDescriptions.size();
	}

	@Override
	public String getItem(int position) {
		return mDescriptions.get(position);
	}

	public String getPlaceReference(int position) {
		// The position follows the same indexing as getItem and must be valid for the lists last
		// published.
		return mReferences.get(position);
	}

	@Override
	public Filter getFilter() {
		return new Filter() {
			@Override
			protected FilterResults performFiltering(CharSequence constraint) {
				FilterResults results = new FilterResults();
				// A null constraint leaves values null and count 0, so publishResults invalidates
				// the list without replacing it.
				if (constraint != null) {
					List<List<String>> places = autocomplete(constraint.toString());
					results.values = places;
					// autocomplete always returns exactly two lists, so get(0) exists even when
					// the service failed.
					results.count = places.get(0).size();
				}
				return results;
			}

			@Override
			@SuppressWarnings("unchecked")
			protected void publishResults(CharSequence constraint, FilterResults results) {
				if (results != null && results.values != null) {
					List<List<String>> places = (List<List<String>>) results.values;
					mDescriptions = places.get(0);
					mReferences = places.get(1);
				}
				// A failed or empty lookup publishes two empty lists with count 0, which
				// invalidates the data set.
				if (results != null && results.count > 0) {
					notifyDataSetChanged();
				} else {
					notifyDataSetInvalidated();
				}
			}
		};
	}

	/** Descriptions and references of the places matching input, in the service's order. */
	private List<List<String>> autocomplete(String input) {
		List<String> descriptions = new ArrayList<String>();
		List<String> references = new ArrayList<String>();
		try {
			String json = MapsWebService.get(mBaseUrl + "/place/autocomplete/json?input="
					+ MapsWebService.encode(input) + "&language=es");
			// A missing "predictions" array gives null, and the loop then runs zero times.
			JSONArray predictions = new JSONObject(json).optJSONArray("predictions");
			for (int i = 0; predictions != null && i < predictions.length(); i++) {
				JSONObject prediction = predictions.getJSONObject(i);
				// A prediction without "reference" falls back to "place_id". If neither key
				// exists, getString throws, the loop stops, and the predictions read so far are
				// kept.
				String reference = prediction.has("reference") ? prediction.getString("reference")
						: prediction.getString("place_id");
				descriptions.add(prediction.getString("description"));
				references.add(reference);
			}
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// Index 0 holds the descriptions and index 1 the references, which is what
		// performFiltering and publishResults read.
		List<List<String>> places = new ArrayList<List<String>>();
		places.add(descriptions);
		places.add(references);
		return places;
	}
}
