/*
 * Base callback that turns RestIntentService results into UI reactions. Its Handler runs them on
 * the thread that constructed it. Every result takes its owner out of RestApiManager's queue. A
 * 200 with a body goes to the subclass's handleOkResult, a 401 clears the stored session and shows
 * a message chosen by the activity held as context, and a 403 shows a toast. setContext must be
 * called before results arrive, because the toasts use the context.
 */
package com.velrilix.rest;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.widget.Toast;

import com.velrilix.utils.PreferenceUtil;
import com.velrilix.view.BaseActivity;
import com.velrilix.view.user.ActivityRegister;
import com.velrilix.view.user.MainActivity;

import org.apache.http.HttpStatus;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public abstract class RestResultReceiver extends ResultReceiver {

	public abstract void handleOkResult(Bundle resultData);

	private Context context;

	public RestResultReceiver() {
		// new Handler() binds to the constructing thread's Looper, so that thread needs one.
		super(new Handler());
	}

	@Override
	protected void onReceiveResult(int resultCode, Bundle resultData) {
		super.onReceiveResult(resultCode, resultData);
		// Data without a result comes from every failure path of RestIntentService and from
		// responses without a body. It is shown as lost connectivity, and the owner leaves the
		// queue so the request can be made again.
		if (resultData == null
				|| !resultData.containsKey(RestIntentService.REST_RESULT)) {
			if (resultData != null) {
				RestApiManager.getInstance().removeFromQueue(
						resultData.getString(RestIntentService.REST_OWNER));
			}
			Toast.makeText(context, "Se ha perdido la conexión a internet",
					Toast.LENGTH_LONG).show();
		} else {
			String owner = resultData
					.getString(RestIntentService.REST_OWNER);
			RestApiManager.getInstance().removeFromQueue(owner);
			if (resultCode == HttpStatus.SC_OK) {
				if (resultData.containsKey(RestIntentService.REST_RESULT)) {
					handleOkResult(resultData);
				}
			} else if (resultCode == HttpStatus.SC_UNAUTHORIZED) {
				// Clearing the cookie means RestIntentService sends no cookie on the next request
				// and stores the next one the server sets.
				if (context != null) {
					PreferenceUtil.setCookieStore("", context);
					PreferenceUtil.setTypeUser("", context);
					PreferenceUtil.setUserLoggedId("", context);
					PreferenceUtil.setIdNotification("", context);
				}
				// Stays -1 unless the body is a JSON object with an integer "code", such as
				// {"code":2}; a body that is not an object raises ClassCastException, which is
				// caught.
				int code = -1;
				if (resultData != null
						&& resultData
								.containsKey(RestIntentService.REST_RESULT)) {
					String result = resultData
							.getString(RestIntentService.REST_RESULT);

					JSONObject jsonObject;
					try {
						jsonObject = (JSONObject) new JSONTokener(result)
								.nextValue();
						code = jsonObject.getInt("code");
					} catch (JSONException | ClassCastException e) {
						e.printStackTrace();
					}

				}
				// On MainActivity only codes 1 and 2 show a message; any other code shows nothing.
				if (context instanceof MainActivity) {

					if (code == 1) {
						Toast.makeText(context,
								"Usuario o contraseña invalidos",
								Toast.LENGTH_SHORT).show();
					} else if (code == 2) {
						Toast.makeText(
								context,
								"La cuenta ha expirado. Por favor revise su email para mas información.",
								Toast.LENGTH_SHORT).show();
					}
				} else if (context instanceof ActivityRegister) {
					Toast.makeText(context,
							"El email no se encuentra disponible",
							Toast.LENGTH_SHORT).show();
				} else if (context != null) {
					Toast.makeText(context, "Error al salir de la app",
							Toast.LENGTH_LONG).show();
					logout();
				}
			} else if (resultCode == HttpStatus.SC_FORBIDDEN) {
				Toast.makeText(
						context,
						"La dirección de email ya existe, ingrese otra por favor",
						Toast.LENGTH_LONG).show();
			}

			// Runs for every result that carries a body, whatever its status code.
			this.commonBehavior();

		}
	}

	public Context getContext() {
		return context;
	}

	public void setContext(Context context) {
		this.context = context;
	}

	public void commonBehavior() {
	}

	/**
	 * Clears the same four preferences, finishes the current activity, opens MainActivity and
	 * cancels all notifications; the context must be a BaseActivity.
	 */
	protected void logout() {

		PreferenceUtil.setCookieStore("", context);
		PreferenceUtil.setTypeUser("", context);
		PreferenceUtil.setUserLoggedId("", context);
		PreferenceUtil.setIdNotification("", context);
		((BaseActivity) context).finish();
		Intent i = new Intent(context, MainActivity.class);
		context.startActivity(i);
		NotificationManager mNotificationManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		mNotificationManager.cancelAll();

	}

}
