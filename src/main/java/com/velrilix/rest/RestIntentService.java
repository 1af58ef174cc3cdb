/*
 * Runs one HTTP request for each intent it receives, on the service's worker thread. The intent's
 * data is the target URI, and the extras carry the verb, form parameters or a JSON body, an owner
 * tag and a ResultReceiver. GET and DELETE put the parameters in the query string, while POST
 * sends them as a form or JSON body and PUT sends form parameters only. A single session cookie is
 * read from preferences as JSON and bound to the request context, and the first cookie the server
 * sets is saved when none is stored yet. The status code, body and owner go back to the receiver,
 * and each caught failure sends code 0, or 207 for socket errors, with only the owner.
 */
package com.velrilix.rest;

import android.app.IntentService;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.util.Log;

import com.google.gson.Gson;
import com.velrilix.utils.PreferenceUtil;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.SocketException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.protocol.ClientContext;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;

public class RestIntentService extends IntentService {

	/**
	 * Also passed to the superclass constructor, where it names the worker thread.
	 */
	private static final String TAG = "com.example.velrilix.rest.RestIntentService";
	public static final String REST_RESULT = "com.example.velrilix.rest.REST_RESULT",
			REST_OWNER = "com.example.velrilix.rest.REST_OWNER";
	/**
	 * Values for EXTRA_HTTP_VERB; onHandleIntent builds a request only for these four.
	 */
	public static final int GET = 1, POST = 2, PUT = 3, DELETE = 4;
	public static final String EXTRA_HTTP_VERB = "com.example.velrilix.rest.EXTRA_HTTP_VERB";

	public static final String EXTRA_PARAMS = "com.example.velrilix.rest.EXTRA_PARAMS";
	public static final String EXTRA_PARAMS_JSON = "com.example.velrilix.rest.EXTRA_PARAMS_JSON";

	public static final String EXTRA_RESULT_RECEIVER = "com.example.velrilix.rest.EXTRA_RESULT_RECEIVER";

	public RestIntentService() {
		super(TAG);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Uri action = intent.getData();
		Bundle extras = intent.getExtras();
		// An intent without a verb extra is sent as GET.
		int verb = extras.getInt(EXTRA_HTTP_VERB, GET);
		Bundle params = extras.getParcelable(EXTRA_PARAMS);
		String paramsJSON = extras.getString(EXTRA_PARAMS_JSON);
		ResultReceiver receiver = extras.getParcelable(EXTRA_RESULT_RECEIVER);
		String owner = extras.getString(REST_OWNER);
		HttpRequestBase request = null;
		// Failures and bodiless responses carry only the owner, so it can leave the queue.
		Bundle failData = new Bundle();
		failData.putString(REST_OWNER, owner);
		try {
			switch (verb) {
			case GET:
				request = new HttpGet();
				attachUriWithQueryParams(request, action, params);
				break;
			case DELETE:
				request = new HttpDelete();
				attachUriWithQueryParams(request, action, params);
				break;
			case POST:
				request = new HttpPost();
				// POST and PUT use the URI as given; their parameters go into the body rather than
				// the query string.
				request.setURI(new URI(action.toString()));

				HttpPost postRequest = (HttpPost) request;

				// When both extras are present, the form parameters are sent and the JSON string
				// is ignored; an empty JSON string sends no body.
				if (params != null) {
					UrlEncodedFormEntity formEntity = new UrlEncodedFormEntity(
							paramsToList(params));
					postRequest.setEntity(formEntity);
				} else if (paramsJSON != null && !paramsJSON.equals("")) {
					postRequest.setHeader("Accept", "application/json");
					postRequest.setHeader("Content-Type", "application/json");
					StringEntity se = new StringEntity(paramsJSON, "UTF-8");
					se.setContentType("application/json");
					postRequest.setEntity(se);
				}

				break;
			case PUT:
				// PUT reads only the form parameters, so a JSON extra is not sent.
				request = new HttpPut();
				request.setURI(new URI(action.toString()));
				HttpPut putRequest = (HttpPut) request;
				if (params != null) {
					UrlEncodedFormEntity formEntity = new UrlEncodedFormEntity(
							paramsToList(params));
					putRequest.setEntity(formEntity);
				}

				break;
			}

			HttpClient client = new DefaultHttpClient();
			BasicCookieStore cookieStore = new BasicCookieStore();
			Gson gson = new Gson();
			// The stored value is one BasicClientCookie serialized by Gson, so at most one cookie
			// is restored.
			String jsonCookie = PreferenceUtil.getCookieStore(this);
			if (jsonCookie != null && !jsonCookie.equals("")) {
				BasicClientCookie bcc = gson.fromJson(jsonCookie,
						BasicClientCookie.class);

				// The store is set on the client only when a cookie was restored, but the local
				// context below binds it in every case, so cookies from the response are collected
				// either way.
				cookieStore.addCookie(bcc);
				((DefaultHttpClient) client).setCookieStore(cookieStore);
			}
			// Create local HTTP context
			HttpContext localContext = new BasicHttpContext();

			// Bind custom cookie store to the local context
			localContext.setAttribute(ClientContext.COOKIE_STORE, cookieStore);

			Log.i(TAG, "Executing request: " + verbToString(verb) + ": "
					+ action.toString());

			HttpResponse response = client.execute(request, localContext);
			// The first received cookie is saved only when none was stored before. Later responses
			// never replace a stored cookie, and a response without cookies stores nothing.
			if ((PreferenceUtil.getCookieStore(this) == null
					|| PreferenceUtil.getCookieStore(this).equals(""))
					&& !cookieStore.getCookies().isEmpty()) {
				// Only the first cookie is kept: if the server sets two cookies, the second is
				// never stored.
				jsonCookie = gson.toJson(cookieStore.getCookies().get(0));
				PreferenceUtil.setCookieStore(jsonCookie, this);
			}
			HttpEntity resultEntity = response.getEntity();
			StatusLine responseStatus = response.getStatusLine();
			// A missing status line is reported as 0, the same code the failure paths use.
			int statusCode = responseStatus != null ? responseStatus
					.getStatusCode() : 0;

			// With a body, the receiver gets the body under REST_RESULT and the caller's owner tag
			// under REST_OWNER. Without a body it gets only the owner.
			if (resultEntity != null) {
				Bundle resultData = new Bundle();
				// Reads the whole body into memory, using the entity's charset or HttpClient's
				// ISO-8859-1 default.
				String result = EntityUtils.toString(resultEntity);
				resultData.putString(RestIntentService.REST_RESULT, result);
				resultData.putString(RestIntentService.REST_OWNER, owner);
				receiver.send(statusCode, resultData);
			} else {
				receiver.send(statusCode, failData);
			}
			client.getConnectionManager().shutdown();
		} catch (URISyntaxException e) {
			Log.e(TAG,
					"URI syntax was incorrect. " + verbToString(verb) + ": "
							+ action.toString(), e);
			receiver.send(0, failData);
		} catch (UnsupportedEncodingException e) {
			Log.e(TAG,
					"A UrlEncodedFormEntity was created with an unsupported encoding.",
					e);
			receiver.send(0, failData);
		} catch (SocketException e) {
			Log.e(TAG, "Socket Exception occured. ", e);
			// Socket errors get code 207 so receivers can tell them apart from the other failures,
			// which send 0.
			receiver.send(207, failData);
		} catch (ClientProtocolException e) {
			Log.e(TAG,
					"There was a ClientProtocolException when sending the request.",
					e);
			receiver.send(0, failData);
		} catch (IOException e) {
			// This catch must follow SocketException, ClientProtocolException and
			// UnsupportedEncodingException, which are its subclasses; the earlier catches would be
			// unreachable otherwise.
			Log.d(TAG, "IOException caught." + e.toString(), e);
			receiver.send(0, failData);
		}
	}

	protected static void attachUriWithQueryParams(HttpRequestBase request, Uri uri,
			Bundle params) {
		try {
			if (params == null) {
				// No params were given.
				request.setURI(new URI(uri.toString()));
			} else {
				Uri.Builder uriBuilder = uri.buildUpon();
				for (BasicNameValuePair param : paramsToList(params)) {
					uriBuilder.appendQueryParameter(param.getName(),
							param.getValue());
				}
				uri = uriBuilder.build();
				request.setURI(new URI(uri.toString()));
			}
		} catch (URISyntaxException e) {
			Log.e(TAG, "URI syntax was incorrect: " + uri.toString(), e);
		}

	}

	/**
	 * Used only in log messages; an unknown code yields an empty string.
	 */
	protected static String verbToString(int verb) {
		String verbString = "";
		switch (verb) {
		case GET:
			verbString = "GET";
			break;
		case POST:
			verbString = "POST";
			break;
		case PUT:
			verbString = "PUT";
			break;
		case DELETE:
			verbString = "DELETE";
			break;
		}

		return verbString;
	}

	/**
	 * Converts values with toString and drops null values, so {n=5, s=null} becomes one pair, n=5.
	 */
	protected static List<BasicNameValuePair> paramsToList(Bundle params) {
		ArrayList<BasicNameValuePair> formList = new ArrayList<BasicNameValuePair>(
				params.size());
		for (String key : params.keySet()) {
			Object value = params.get(key);
			// Skip null values
			if (value != null) {
				formList.add(new BasicNameValuePair(key, value.toString()));
			}
		}
		return formList;
	}
}
