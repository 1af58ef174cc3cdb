package com.velrilix.view.map;

import android.content.Context;

import com.velrilix.R;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * GET requests to the Maps web services (Places autocomplete and details, Directions), all under
 * the base URL of the string resource maps_api_base.
 */
final class MapsWebService {

	private MapsWebService() {
	}

	static String baseUrl(Context context) {
		return context.getString(R.string.maps_api_base);
	}

	/** For callers without a Context: the resource is read through the running application. */
	static String baseUrl() {
		try {
			Context application = (Context) Class.forName("android.app.ActivityThread")
					.getMethod("currentApplication").invoke(null);
			return baseUrl(application);
		} catch (Exception e) {
			throw new IllegalStateException("No application to read maps_api_base from", e);
		}
	}

	static String encode(String value) {
		try {
			return URLEncoder.encode(value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	/** The body of a GET as UTF-8 text; an answer other than 2xx throws IOException. */
	static String get(String url) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		connection.setConnectTimeout(15000);
		connection.setReadTimeout(15000);
		try {
			InputStream in = connection.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int read;
			while ((read = in.read(buffer)) != -1) {
				out.write(buffer, 0, read);
			}
			in.close();
			return out.toString("UTF-8");
		} finally {
			connection.disconnect();
		}
	}
}
