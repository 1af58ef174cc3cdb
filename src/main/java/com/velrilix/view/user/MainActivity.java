/*
 * Serves as the login screen: it checks that username and password are not blank, sends them
 * through UserRestClient, and on success stores the user id and role in PreferenceUtil, opens the
 * client or shipper menu and closes itself. The login button and the keyboard action on the
 * password field both lead to login(). The login and register buttons first check the inherited
 * isConnected flag and otherwise show a no-internet dialog. After a successful login,
 * registerPushId fetches a GCM token in the background and uploads it with the same
 * UserRestClient.
 */
package com.velrilix.view.user;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.velrilix.R;
import com.velrilix.dto.Client;
import com.velrilix.dto.User;
import com.velrilix.rest.RestIntentService;
import com.velrilix.rest.RestResultReceiver;
import com.velrilix.rest.client.UserRestClient;
import com.velrilix.utils.PreferenceUtil;
import com.velrilix.view.BaseActivity;
import com.velrilix.view.common.OkDialogFragment;
import com.velrilix.view.common.ProgressDialogFragment;
import com.velrilix.view.user.client.MenuClientActivity;
import com.velrilix.view.user.shipper.MenuShipperActivity;

import java.io.IOException;

public class MainActivity extends BaseActivity {
	
	private EditText mTxtUsername;
	private EditText mTxtPassword;
	private TextView mNameApp;
	private TextView mSloganApp;
	
	/**
	 * Created once in initVars and reused both by login and by the token upload in registerPushId.
	 */
	private UserRestClient mUserRestClient;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initVars();
		initViews();
	}
	
	private void initVars() {
		this.mUserRestClient = new UserRestClient();
	}
	
	private void initViews() {
		setContentView(R.layout.activity_main);
		
		setTitle("Login");
		
		this.mTxtUsername = (EditText) findViewById(R.id.txt_username);
		this.mTxtPassword = (EditText) findViewById(R.id.txt_password);
		
		this.mNameApp = (TextView) findViewById(R.id.name_app);
		this.mSloganApp = (TextView) findViewById(R.id.slogan);
		// Both fonts are loaded from the app's assets each time the screen is created, and
		// createFromAsset throws if a file is missing.
		Typeface tf = Typeface.createFromAsset(getAssets(), "fonts/titilliumWeb_bold.ttf");
		Typeface tfr = Typeface.createFromAsset(getAssets(), "fonts/titilliumWeb_regular.ttf");
		
		this.mNameApp.setTypeface(tf);
		this.mSloganApp.setTypeface(tfr);
		
		this.mTxtPassword.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
				// R.id.login is matched as an IME action id, and IME_NULL is what Enter on a
				// hardware keyboard reports. A null event comes from the soft keyboard's action
				// button; otherwise only ACTION_DOWN triggers login, so one Enter press (down and
				// up) does not log in twice.
				if (id == R.id.login || id == EditorInfo.IME_NULL) {
					if (keyEvent == null || keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
						login();
						return true;
					}
				}
				return false;
			}
		});
		
		// Clears the error that login sets as soon as the user edits the field, so a stale message
		// does not stay after the input is corrected; the password watcher below does the same.
		this.mTxtUsername.addTextChangedListener(new TextWatcher() {
			@Override public void onTextChanged(CharSequence s, int start, int before, int count) {
				mTxtUsername.setError(null);
			}
			@Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			@Override public void afterTextChanged(Editable s) {}
		});
		
		this.mTxtPassword.addTextChangedListener(new TextWatcher() {
			@Override public void onTextChanged(CharSequence s, int start, int before, int count) {
				mTxtPassword.setError(null);
			}
			@Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			@Override public void afterTextChanged(Editable s) {}
		});
		
		Button btnLogin = (Button) findViewById(R.id.btn_login);
		btnLogin.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (isConnected) {
					login();
				} else {
					dialogFragment = OkDialogFragment.newInstance(R.string.importante, R.string.msj_sin_internet);
					dialogFragment.show(getSupportFragmentManager(), "dialog");
				}
			}
		});

		Button btnRegister = (Button) findViewById(R.id.btn_register);
		btnRegister.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (isConnected) {
					Intent intent = new Intent(MainActivity.this, ActivityRegister.class);
					intent.putExtra(ActivityRegister.EXTRA_MODE, ActivityRegister.MODE_CREATE);
					startActivity(intent);
				} else {
					dialogFragment = OkDialogFragment.newInstance(R.string.importante, R.string.msj_sin_internet);
					dialogFragment.show(getSupportFragmentManager(), "dialog");
				}
			}
		});
	}
	
	private void login() {
		// Both fields are checked before deciding, so an empty username and an empty password get
		// their errors at the same time. Blank means empty after trim, but the untrimmed text is
		// what gets sent.
		boolean login = true;
		
        String username = this.mTxtUsername.getText().toString();
        String password = this.mTxtPassword.getText().toString();
        
        if(username.trim().length() == 0) {
        	this.mTxtUsername.setError(getResources().getString(R.string.msjErrorUsuarioVacio));
        	login = false;
        }
        if(password.trim().length() == 0) {
        	this.mTxtPassword.setError(getResources().getString(R.string.msjErrorClaveVacio));
        	login = false;
        }

        if (login) {
			// Shown before the request starts and dismissed in the receiver's commonBehavior
			// override rather than in handleOkResult.
			final ProgressDialogFragment progressDialog = ProgressDialogFragment.newInstance(R.string.app_name, R.string.sign_in, ProgressDialog.STYLE_SPINNER);
			progressDialog.show(getSupportFragmentManager(), "progressDialogLogin");
			
			RestResultReceiver receiver = new RestResultReceiver() {
				@Override
				public void handleOkResult(Bundle resultData) {
					String json = resultData.getString(RestIntentService.REST_RESULT);
					User user = UserRestClient.mappingClientUser(json);
					PreferenceUtil.setUserLoggedId(user.getId(), MainActivity.this);
					
					// The stored role follows the runtime type returned by mappingClientUser: a
					// Client gives "client", and any other User gives "shipper".
					if(user instanceof Client) {
						// Cliente
						PreferenceUtil.setTypeUser("client", MainActivity.this);
						Intent intentMenuClient = new Intent(MainActivity.this, MenuClientActivity.class);
						startActivity(intentMenuClient);
					} else {
						// Shipper
						PreferenceUtil.setTypeUser("shipper", MainActivity.this);
						Intent intentMenuShipper = new Intent(MainActivity.this, MenuShipperActivity.class);
						startActivity(intentMenuShipper);
					}
					// The token request runs on its own thread and is not waited for, so finish()
					// closes this screen before the token is stored or sent.
					registerPushId();
					finish();
				}
				
				@Override
				public void commonBehavior() { progressDialog.dismiss(); }
			};
			receiver.setContext(MainActivity.this);
			this.mUserRestClient.login(username, password, receiver, MainActivity.this);
        }
    }

	/**
	 * Asks GCM for this phone's token off the main thread, stores it and sends it to the server,
	 * which pushes the logged user's news to it. Logout sends it back as subscriberId.
	 */
	private void registerPushId() {
		final Context context = getApplicationContext();
		new AsyncTask<Void, Void, String>() {
			@Override
			protected String doInBackground(Void... params) {
				try {
					return GoogleCloudMessaging.getInstance(context).register(context.getString(R.string.gcm_sender_id));
				} catch (IOException e) {
					e.printStackTrace();
					return null;
				}
			}

			@Override
			protected void onPostExecute(String id) {
				// doInBackground returns null when GCM registration throws IOException; in that
				// case nothing is stored or sent and no retry is made here.
				if (id != null) {
					PreferenceUtil.setIdNotification(id, context);
					// The server's reply to the token upload is ignored.
					RestResultReceiver receiver = new RestResultReceiver() {
						@Override
						public void handleOkResult(Bundle resultData) {
						}
					};
					receiver.setContext(MainActivity.this);
					mUserRestClient.sendRegistrationId(receiver, MainActivity.this, id);
				}
			}
		}.execute();
	}

    /**
     * Shows a fixed invalid-credentials toast and moves focus back to the username field.
     */
    private void showErrors() {
        Toast.makeText(MainActivity.this, "Usuario o contraseña invalidos",      Toast.LENGTH_SHORT).show();
        this.mTxtUsername.requestFocus();
    }
}
