/*
 * Builds REST requests for user accounts and queues them, and turns user JSON from the server into
 * User, Client or Shipper objects. Each request method makes an Intent for RestIntentService, and
 * its URL is the url_base string resource followed by a path. The method also sets the HTTP verb,
 * an optional body, the caller's RestResultReceiver and an owner string that tags which call a
 * response belongs to, then hands the Intent to RestApiManager's queue. create and update share
 * createJsonObject, which uses its mode to decide which fields go into the body. The static
 * parsers choose the subclass from a "type" value. When a JSONException occurs they print it and
 * return whatever user was built up to that point.
 */
package com.velrilix.rest.client;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.velrilix.R;
import com.velrilix.dto.Client;
import com.velrilix.dto.Reference;
import com.velrilix.dto.Shipper;
import com.velrilix.dto.User;
import com.velrilix.dto.VehicleType;
import com.velrilix.rest.RestApiManager;
import com.velrilix.rest.RestIntentService;
import com.velrilix.rest.RestResultReceiver;
import com.velrilix.utils.PreferenceUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Cliente REST de usuario
 * 
 *  @see {@link RestIntentService} recibe las peticiones REST a través de intents
 */
public class UserRestClient {

	//PROPIEDADES JSON
	private final static String EMAIL = "email";
	/**
	 * Keys used both when writing request bodies and when reading response objects, so renaming
	 * one changes both directions.
	 */
	private final static String ID = "_id";
	private final static String NAME = "name";
	private final static String PHONE = "phone";
	private final static String CEDULA = "idCardNumber";
	private final static String DIRECCION = "address";
	private final static String SATELITE = "satellite";
	private final static String COLOR = "colour";
	private final static String MODELO = "model";
	private final static String MARCA = "brand";
	private final static String PATENTE = "plate";
	private final static String TIPO_CARROCERIA = "bodywork";
	
	private final static String ACTIVE = "active";
	private final static String TELEFONO_MOVIL = "mobilePhone";
	private final static String PHOTO_URL = "photoURL";
	private final static String CREATE_AT = "createAt";
	private final static String TYPE = "type";
	private final static String USERNAME = "username";
	private final static String REFERENCIAS_COMERCIALES = "comercialReferences";
	private final static String REFERENCIAS_PERSONALES = "familyReferences";
	
	/**
	 * Keys inside each reference object. They hold the same strings as NAME, PHONE and DIRECCION,
	 * but belong to the nested reference entries rather than to the user object.
	 */
	private final static String REF_NAME = "name";
	private final static String REF_PHONE = "phone";
	private final static String REF_ADDRESS = "address";
	
	
	/**
	 * Path appended to url_base for the login call.
	 */
	private final static String URI_LOGIN = "/login";
	
	/** Parámetros necesarios para realizar {@link #login(String, String, RestResultReceiver, Context)} */
	private final static String PARAM_USERNAME = "email";
	/**
	 * Bundle keys for login. The username is sent under the "email" key.
	 */
	private final static String PARAM_PASSWORD = "password";
	
	/** Dueño del servicio para {@link #login(String, String, RestResultReceiver, Context)} */
	private final static String OWNER_LOGIN = "com.example.velrilix.rest.UserRestClient.login";
	/**
	 * Each request carries its own owner value, so the code that receives a result can tell these
	 * calls apart. Two calls must not share a value.
	 */
	private final static String OWNER_LOGOUT = "com.example.velrilix.rest.UserRestClient.logout";
	private final static String OWNER_GET_ID = "com.example.velrilix.rest.UserRestClient.getId";
	private static final String OWNER_CHECK_EMAIL = "com.example.velrilix.rest.UserRestClient.checkEmail";
	private static final String OWNER_CREATE = "com.example.velrilix.rest.UserRestClient.create";
	private static final String OWNER_UPDATE = "com.example.velrilix.rest.UserRestClient.update";
	private static final String OWNER_ID_NOTIFICATION = "com.example.velrilix.rest.UserRestClient.notificationId";
	/** Modos de armado del JSON de usuario */
	private final static int MODE_CREATE = 1;
	/**
	 * MODE_CREATE adds email, password and type to the body. MODE_EDIT leaves them out, so update
	 * never sends those three fields.
	 */
	private final static int MODE_EDIT = 2;

	/**Usuario no autorizado */	
	public static final String UNAUTHORIZED = "Unauthorized";


	
	
	public UserRestClient() {
		super();
	}
	
	
	
	/**
	 * Iniciar sesión en el servidor
	 * @param username nombre de usuario
	 * @param password clave del usuario para el sistema
	 * @param receiver receptor pasado a {@link RestIntentService} a través de {@link Intent#putExtra(String, android.os.Parcelable)} 
	 * 
	 * @see {@link RestIntentService} recibe la petición a través del intent
	 */
	public void login(String username, String password, RestResultReceiver receiver
			, Context context) {
	
		// The explicit component class is what routes the request to RestIntentService when the
		// queue runs it.
		Intent serviceIntent = new Intent(context,RestIntentService.class);
		
	
		// The URL is the text of the url_base resource followed by "/login". The base is read from
		// resources on every call, so changing that resource redirects all calls in this class.
		StringBuilder urlAPIRest = new StringBuilder(context.getString(R.string.url_base));
		urlAPIRest.append(URI_LOGIN);
		
		serviceIntent.setData(Uri.parse(urlAPIRest.toString()));
		
		Bundle params = new Bundle();
		params.putString(PARAM_USERNAME, username);
		params.putString(PARAM_PASSWORD, password);
		
		// Login sends its fields as a Bundle under EXTRA_PARAMS. The other calls that send a
		// body send a JSON string under EXTRA_PARAMS_JSON instead.
		serviceIntent.putExtra(RestIntentService.EXTRA_PARAMS,params);
		serviceIntent.putExtra(RestIntentService.EXTRA_HTTP_VERB, RestIntentService.POST);
		serviceIntent.putExtra(RestIntentService.EXTRA_RESULT_RECEIVER, receiver);
		serviceIntent.putExtra(RestIntentService.REST_OWNER, OWNER_LOGIN);
		
		// Nothing is sent at this point; the request is only queued. The response reaches the
		// receiver later, tagged with OWNER_LOGIN.
		RestApiManager.getInstance(context).addToQueue(serviceIntent);
			
	}
	

	
	
	/**
	 * Obtiene el perfil de un usuario a través de su ID
	 * @param idUser id del usuario
	 * @see #parseFullUser(String) para convertir el cuerpo de la respuesta a un {@link User}
	 */
	public void getById(String idUser, RestResultReceiver receiver
			,Context context){
		
		Intent serviceIntent = new Intent(context,RestIntentService.class);
		
		StringBuilder urlAPIRest = new StringBuilder(context.getString(R.string.url_base));
		// The id is appended exactly as given, with no encoding step in this method. For example,
		// id "abc" gives base + "/user/abc".
		urlAPIRest.append("/user/").append(idUser);
		
		serviceIntent.setData(Uri.parse(urlAPIRest.toString()));
		
		// getById and checkEmail are GETs and send no body. Every other call here is a POST.
		serviceIntent.putExtra(RestIntentService.EXTRA_HTTP_VERB, RestIntentService.GET);
		
		serviceIntent.putExtra(RestIntentService.EXTRA_RESULT_RECEIVER, receiver);
		serviceIntent.putExtra(RestIntentService.REST_OWNER, OWNER_GET_ID);
		
		RestApiManager.getInstance(context).addToQueue(serviceIntent);
		
		
	}
	
	/**
	 * Posts to /logout with a JSON body holding the stored notification subscriber id under
	 * "subscriberId".
	 */
	public void logout(RestResultReceiver receiver,Context context){
		Intent serviceIntent = new Intent(context,RestIntentService.class);
		
		
		StringBuilder urlAPIRest = new StringBuilder(context.getString(R.string.url_base));
		urlAPIRest.append("/logout");
				
		JSONObject jsonObject = new JSONObject();
		
		// If the put fails, the exception is printed and the request is still queued with whatever
		// the object holds at that point.
		try {
			jsonObject.put("subscriberId", PreferenceUtil.getIdNotification(context));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		serviceIntent.setData(Uri.parse(urlAPIRest.toString()));		
		serviceIntent.putExtra(RestIntentService.EXTRA_HTTP_VERB, RestIntentService.POST);
		serviceIntent.putExtra(RestIntentService.EXTRA_RESULT_RECEIVER, receiver);
		serviceIntent.putExtra(RestIntentService.EXTRA_PARAMS_JSON, jsonObject.toString());
		serviceIntent.putExtra(RestIntentService.REST_OWNER, OWNER_LOGOUT);		
		
		RestApiManager.getInstance(context).addToQueue(serviceIntent);
		
	}
	
	/**
	 * Posts the push token to /ping. The body has proto "gcm", lang "en" and token set to the id
	 * argument.
	 */
	public void sendRegistrationId(RestResultReceiver receiver, Context context, String id){
		Intent serviceIntent = new Intent(context,RestIntentService.class);
		
	
		StringBuilder urlAPIRest = new StringBuilder(context.getString(R.string.url_base));
		urlAPIRest.append("/ping");

		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("proto", "gcm");
			jsonObject.put("lang",	"en");
			jsonObject.put("token",	id);
				
			
			// The Intent setup and the queuing sit inside the try. Unlike logout, a JSON failure
			// here means nothing is queued at all.
			serviceIntent.setData(Uri.parse(urlAPIRest.toString()));
			serviceIntent.putExtra(RestIntentService.EXTRA_HTTP_VERB, RestIntentService.POST);
			serviceIntent.putExtra(RestIntentService.EXTRA_PARAMS_JSON, jsonObject.toString());
			serviceIntent.putExtra(RestIntentService.EXTRA_RESULT_RECEIVER, receiver);
			serviceIntent.putExtra(RestIntentService.REST_OWNER, OWNER_ID_NOTIFICATION);
							
			RestApiManager.getInstance(context).addToQueue(serviceIntent);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
	}
	
	/**
	 * Posts to /user/{id} with an MODE_EDIT body, so email, password and type are not sent.
	 */
	public void update(Context context, RestResultReceiver receiver, User user) {
		Intent serviceIntent = new Intent(context,RestIntentService.class);
		
		StringBuilder urlAPIRest = new StringBuilder(context.getString(R.string.url_base));
		// Plain string concatenation is used here, so a null id yields the path "/user/null".
		urlAPIRest.append("/user/" + user.getId());

		JSONObject jsonObject = createJsonObject(MODE_EDIT, user);
		
		serviceIntent.setData(Uri.parse(urlAPIRest.toString()));
		serviceIntent.putExtra(RestIntentService.EXTRA_PARAMS_JSON, jsonObject.toString());
		serviceIntent.putExtra(RestIntentService.EXTRA_HTTP_VERB, RestIntentService.POST);
		serviceIntent.putExtra(RestIntentService.EXTRA_RESULT_RECEIVER, receiver);
		serviceIntent.putExtra(RestIntentService.REST_OWNER, OWNER_UPDATE);
						
		RestApiManager.getInstance(context).addToQueue(serviceIntent);
		
	}

	/**
	 * Posts to /user with a MODE_CREATE body, which includes email, password and type.
	 */
	public void create(Context context, RestResultReceiver receiver, User user) {
		Intent serviceIntent = new Intent(context,RestIntentService.class);
		
		StringBuilder urlAPIRest = new StringBuilder(context.getString(R.string.url_base));
		urlAPIRest.append("/user");

		JSONObject jsonObject = createJsonObject(MODE_CREATE, user);
		
		serviceIntent.setData(Uri.parse(urlAPIRest.toString()));
		serviceIntent.putExtra(RestIntentService.EXTRA_PARAMS_JSON, jsonObject.toString());
		serviceIntent.putExtra(RestIntentService.EXTRA_HTTP_VERB, RestIntentService.POST);
		serviceIntent.putExtra(RestIntentService.EXTRA_RESULT_RECEIVER, receiver);
		serviceIntent.putExtra(RestIntentService.REST_OWNER, OWNER_CREATE);
				
		RestApiManager.getInstance(context).addToQueue(serviceIntent);
		
	}
	
	/**
	 * Builds the user body. name and mobilePhone are always put, and photoURL only when it is
	 * non-null. A Shipper also gets vehicle, contact and reference fields.
	 */
	private JSONObject createJsonObject(int mode, User user) {
		JSONObject jsonObjectUser = new JSONObject();
		
		try {
			jsonObjectUser.put(NAME, user.getName());
			jsonObjectUser.put(TELEFONO_MOVIL, user.getMobile());
			if (user.getUrlPicture() != null) {				
				jsonObjectUser.put(PHOTO_URL, user.getUrlPicture());
			}
			// The extra fields depend on the runtime type, not on mode, so they are sent on both
			// create and update.
			if (user instanceof Shipper) {
				Shipper shipper = (Shipper) user;
				JSONArray jsonArrayVehicleType = new JSONArray();
				for (VehicleType vehicleType : shipper.getVehicleTypes()) {
					// Each vehicle type is sent as its id converted to a string, so id 3 becomes
					// "3". The parsers read these array entries back into description, not into
					// id.
					jsonArrayVehicleType.put("" + vehicleType.getId());
				}
				jsonObjectUser.put(TIPO_CARROCERIA, shipper.getTipoCarroceria());
				jsonObjectUser.put(PHONE, shipper.getPhone());
				jsonObjectUser.put("vehicleTypes", jsonArrayVehicleType);
				jsonObjectUser.put(DIRECCION, shipper.getDireccion());
				jsonObjectUser.put(SATELITE, shipper.isSatelite());
				jsonObjectUser.put(COLOR, shipper.getColor());
				jsonObjectUser.put(PATENTE, shipper.getPlaca());
				jsonObjectUser.put(CEDULA, shipper.getNroCedula());
				jsonObjectUser.put(MARCA, shipper.getMarca());
				jsonObjectUser.put(MODELO, shipper.getModelo());
				// Commercial and personal references are each written as an array of {name,
				// address, phone} objects, in list order.
				JSONArray commercialRef = new JSONArray();
				for (Reference reference : shipper.getComercialReferences()) {
					JSONObject ref = new JSONObject();
					ref.put(REF_NAME, reference.getName());
					ref.put(REF_ADDRESS, reference.getAddress());
					ref.put(REF_PHONE, reference.getPhone());
					commercialRef.put(ref);
				}
				jsonObjectUser.put(REFERENCIAS_COMERCIALES, commercialRef);
				JSONArray personalRef = new JSONArray();
				for (Reference reference : shipper.getPersonalReferences()) {
					JSONObject ref = new JSONObject();
					ref.put(REF_NAME, reference.getName());
					ref.put(REF_ADDRESS, reference.getAddress());
					ref.put(REF_PHONE, reference.getPhone());
					personalRef.put(ref);
				}
				jsonObjectUser.put(REFERENCIAS_PERSONALES, personalRef);
			}
			// Credentials and type are added only on creation, after all the other fields.
			if (mode == MODE_CREATE) {				
				jsonObjectUser.put(EMAIL, user.getEmail());				
				jsonObjectUser.put("password", user.getPassword());
				jsonObjectUser.put(TYPE, user.getType());
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return jsonObjectUser;
	}

	/**
	 * A GET to /user/check/{email} with no body. The email is appended as given.
	 */
	public void checkEmail(String email, RestResultReceiver receiver, Context context) {
		Intent serviceIntent = new Intent(context,RestIntentService.class);
		
		StringBuilder urlAPIRest = new StringBuilder(context.getString(R.string.url_base));
		urlAPIRest.append("/user/check/").append(email);
		
		serviceIntent.setData(Uri.parse(urlAPIRest.toString()));
			
		serviceIntent.putExtra(RestIntentService.EXTRA_HTTP_VERB, RestIntentService.GET);
		
		serviceIntent.putExtra(RestIntentService.EXTRA_RESULT_RECEIVER, receiver);
		serviceIntent.putExtra(RestIntentService.REST_OWNER, OWNER_CHECK_EMAIL);
			
		RestApiManager.getInstance(context).addToQueue(serviceIntent);
	}
	
	/*
	 * PARSERS 
	 */
	
	
	public static User mappingClientUser(String json){
		
		// Stays null if parsing fails before a subclass is chosen, for example when the type key
		// is missing.
		User user = null;
		try{
			JSONTokener jsonTokener = new JSONTokener(json);
			JSONObject jsonObject = (JSONObject) jsonTokener.nextValue();
			
			// Any type other than "client", unknown values included, yields a Shipper. This
			// default is the reverse of the one in parseFullUser.
			if (jsonObject.getString(TYPE).equals("client")) {				
				user = new Client();
			} else {
				user = new Shipper();
			}
			
			// Only the id is copied. If the id is missing, the typed user is returned without an
			// id.
			String id = jsonObject.getString(ID);
			user.setId(id);
			
		}catch(JSONException jse){
			jse.printStackTrace();
		}
		
		return user;
		
		
	}
	
	/**
	 * Parses a complete profile. Only type "shipper" yields a Shipper; every other type yields a
	 * Client. For a Shipper, vehicleTypes is required, while the other vehicle and contact keys
	 * are optional and are checked with has(). After that, id, name and email are read for both
	 * subclasses. An exception stops parsing at that key and returns the partly filled user.
	 */
	public static User parseFullUser(String json) {
		User user = null;
		try {
			JSONTokener jsonTokener = new JSONTokener(json);
			JSONObject jsonObject = (JSONObject) jsonTokener.nextValue();
			
			String type = jsonObject.getString(TYPE);
			
			if (type.equals("shipper")) {				
				user = new Shipper();
				
				// A shipper without vehicleTypes throws at this point, so the returned Shipper has
				// no id, name or email.
				JSONArray array = jsonObject.getJSONArray("vehicleTypes");
				int size = array.length();
				
				List<VehicleType> listTypes = new ArrayList<VehicleType>();
				for (int i = 0; i < size; i++) {
					// Each array entry is stored as a VehicleType description, one per entry, in
					// array order.
					String description = array.getString(i);
					VehicleType vehicleType = new VehicleType();
					vehicleType.setDescription(description);
					listTypes.add(vehicleType);
				}
				
				((Shipper) user).setVehicleTypes(listTypes);
				// The has() guards leave a field at its default value when the key is absent,
				// instead of aborting the whole parse.
				if (jsonObject.has(DIRECCION)) {
					((Shipper) user).setDireccion(jsonObject.getString(DIRECCION));
				}
				if (jsonObject.has(PHONE)) {					
					((Shipper) user).setPhone(jsonObject.getString(PHONE));
				}
				if (jsonObject.has(TIPO_CARROCERIA)) {			
					((Shipper) user).setTipoCarroceria(jsonObject.getString(TIPO_CARROCERIA));
				}
				if (jsonObject.has(PATENTE)) {
					((Shipper) user).setPlaca(jsonObject.getString(PATENTE));
				}
				if (jsonObject.has(MARCA)) {					
					((Shipper) user).setMarca(jsonObject.getString(MARCA));
				}
				if (jsonObject.has(MODELO)) {
					((Shipper) user).setModelo(jsonObject.getString(MODELO));
				}
				if (jsonObject.has(COLOR)) {
					((Shipper) user).setColor(jsonObject.getString(COLOR));
				}
				if (jsonObject.has(SATELITE)) {
					((Shipper) user).setSatelite(jsonObject.getBoolean(SATELITE));
				}
				if (jsonObject.has(CEDULA)) {
					((Shipper) user).setNroCedula(jsonObject.getString(CEDULA));
				}
								
				
				if(jsonObject.has(REFERENCIAS_COMERCIALES)){
					List<Reference> referenceComerciales = new ArrayList<Reference>();
					// The reference arrays are read from a fresh parse of the same json text,
					// which gives the same array as jsonObject holds.
					JSONTokener refComJsonTokener = new JSONTokener(json);
					JSONObject refComJsonObject = (JSONObject) refComJsonTokener.nextValue();
	                JSONArray arrayCom = refComJsonObject.getJSONArray(REFERENCIAS_COMERCIALES);
	                int sizeCom = arrayCom.length();
		            for(int i=0; i< sizeCom; i++){
		            	JSONObject jsonObjectCom = arrayCom.getJSONObject(i);
		            	// Each element becomes a Reference through getReference, so an element
		            	// missing a key still adds a Reference to the list.
		            	Reference reference = getReference(jsonObjectCom);
		            	referenceComerciales.add(reference);
		            }
		            
		            ((Shipper) user).setComercialReferences(referenceComerciales);
				}
				
				if(jsonObject.has(REFERENCIAS_PERSONALES)){					
					List<Reference> referencePersonal = new ArrayList<Reference>();
					JSONTokener refPersJsonTokener = new JSONTokener(json);
					JSONObject refPersJsonObject = (JSONObject) refPersJsonTokener.nextValue();
	                JSONArray arrayPers = refPersJsonObject.getJSONArray(REFERENCIAS_PERSONALES);
	                int sizePers = arrayPers.length();	                
		            for(int i=0; i< sizePers; i++){
		            	JSONObject jsonObjectPers = arrayPers.getJSONObject(i);
		            	Reference reference = getReference(jsonObjectPers);
		            	referencePersonal.add(reference);
		            }
		            
		            ((Shipper) user).setPersonalReferences(referencePersonal);
				}
			} else {
				user = new Client();
			}
			
			// Id
			String id = jsonObject.getString(ID);
			user.setId(id);
			
			// Mobile
			if (jsonObject.has(TELEFONO_MOVIL)) {				
				String mobile = jsonObject.getString(TELEFONO_MOVIL);
				user.setMobile(mobile);
			}
			// name and email are required. If email is missing, id and mobile are already set, but
			// name, email and photo are not.
			String name = jsonObject.getString(NAME);
			String email = jsonObject.getString(EMAIL);
			String apellido = jsonObject.getString(NAME);
			
			if (jsonObject.has(PHOTO_URL)) {				
				String photoUrl = jsonObject.getString(PHOTO_URL);
				user.setUrlPicture(photoUrl);
			}
			
			user.setEmail(email);
			user.setName(name);
			user.setSurname(apellido);
		}catch(JSONException jse){
			jse.printStackTrace();
		}
		
		return user;
	}

	/**
	 * All three keys are read before any setter runs. If any key is missing, the Reference comes
	 * back non-null with none of its fields set.
	 */
	private static Reference getReference(JSONObject jsonObjectRef) {
		Reference reference = new Reference();
		
		try{
			String nombreRef = jsonObjectRef.getString(REF_NAME);
			String address = jsonObjectRef.getString(REF_ADDRESS);
			String phone = jsonObjectRef.getString(REF_PHONE);
			
			reference.setName(nombreRef);
			reference.setAddress(address);
			reference.setPhone(phone);
		}catch(JSONException jse){
			jse.printStackTrace();
		}
		
		return reference;
	}


	/**
	 * Works on an object that has already been parsed, with the type passed in separately. Any
	 * type other than "client" yields a Shipper.
	 */
	public static User parseClient(JSONObject jsonObjectClient, String type) {
	    User user = null;
		try{
	  
	        if (!type.equals("client")) {	            
	        	user = new Shipper();
	        	//add VEHICLE a USER
	        	if(jsonObjectClient.has(PATENTE)){
	        		((Shipper) user).setPlaca(jsonObjectClient.getString(PATENTE));	        		
	        	}
	        	if(jsonObjectClient.has(COLOR)){
	        		((Shipper) user).setColor(jsonObjectClient.getString(COLOR));
	        	}
	        	if(jsonObjectClient.has(MARCA)){
	        		((Shipper) user).setMarca(jsonObjectClient.getString(MARCA));
	        	}
	        	if(jsonObjectClient.has(TIPO_CARROCERIA)){
	        		((Shipper) user).setTipoCarroceria(jsonObjectClient.getString(TIPO_CARROCERIA));
	        	}
	        	// vehicleTypes is required for shippers here too. Without it, the Shipper is
	        	// returned with only the guarded vehicle fields set.
	        	JSONArray array = jsonObjectClient.getJSONArray("vehicleTypes");
				int size = array.length();
				
				List<VehicleType> listTypes = new ArrayList<VehicleType>();
				for (int i = 0; i < size; i++) {
					String description = array.getString(i);
					VehicleType vehicleType = new VehicleType();
					vehicleType.setDescription(description);
					listTypes.add(vehicleType);
				}
				
				((Shipper) user).setVehicleTypes(listTypes);
			} else {
				user = new Client();
			}
	  
			//SET ID
			String id = jsonObjectClient.getString(ID);
					
			// Here name, photo, email and mobile are all optional, unlike parseFullUser, where
			// name and email are required.
			if(jsonObjectClient.has(NAME)){
				String name = jsonObjectClient.getString(NAME);
				user.setName(name);
			}
			
			user.setId(id);		
			
			if(jsonObjectClient.has(PHOTO_URL)){
				String pathAvatar = jsonObjectClient.getString(PHOTO_URL);
				user.setUrlPicture(pathAvatar);
			}
	
			if(jsonObjectClient.has(EMAIL)){
				String email = jsonObjectClient.getString(EMAIL);
				user.setEmail(email);
			}
			if(jsonObjectClient.has(TELEFONO_MOVIL)){
				String tel = jsonObjectClient.getString(TELEFONO_MOVIL);				
				user.setMobile(tel);
			}
		}catch(JSONException jse){
			jse.printStackTrace();
		}
		
		return user;
	    
	}

}
