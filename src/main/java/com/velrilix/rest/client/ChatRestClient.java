/*
 * Sends chat traffic tied to a proposal, text or a shared location, and reads message history
 * back. Request methods build an Intent for RestIntentService holding a URL under
 * /proposal/{idProposal}, the verb, the receiver and an owner tag, then queue it on
 * RestApiManager. Parsers turn the replies into Message objects: parseMessages reads a list whose
 * senders are plain ids, while the String overload of parseMessage reads a single message whose
 * sender is an object.
 */
package com.velrilix.rest.client;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.ResultReceiver;

import com.velrilix.R;
import com.velrilix.rest.JSONUtil;
import com.velrilix.rest.RestApiManager;
import com.velrilix.rest.RestIntentService;
import com.velrilix.view.chat.Location;
import com.velrilix.view.chat.Message;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class ChatRestClient {

	// key del owner para el Broadcast (RestResultReceiver)	
	public static final String OWNER_GET_MESSAGE			= "com.velrilix.rest.client.ChatRestClient.getMessage";
	public static final String OWNER_GET_MESSAGE_BEFORE			= "com.velrilix.rest.client.ChatRestClient.getMessageBefore";
	public static final String OWNER_GET_MESSAGE_SINCE			= "com.velrilix.rest.client.ChatRestClient.getMessageSince";
	public static final String OWNER_SEND_MESSAGE			= "com.velrilix.rest.client.ChatRestClient.sendMessage";
	public static final String OWNER_SEND_LOCATION			= "com.velrilix.rest.client.ChatRestClient.sendLocation";

	/**
	 * Posts to the same /message endpoint as sendMessage; only the body differs, here {"location":
	 * [lng, lat]} with no "message" key.
	 */
	public void sendLocation(Context context, ResultReceiver resultReceiver, Location location, String idProposal) {
		
		try {
			
			JSONObject locationj = new JSONObject();
			
			JSONArray array = new JSONArray();
			array.put(location.getLng());
			array.put(location.getLat());
			locationj.put("location", array);
		
			Intent intent = new Intent(context, RestIntentService.class);		
			
			StringBuilder restURL = new StringBuilder(context.getString(R.string.url_base));
			restURL.append("/proposal/").append(idProposal).append("/message");
			
			intent.setData(Uri.parse(restURL.toString()));
			intent.putExtra(RestIntentService.EXTRA_PARAMS_JSON, locationj.toString());
	        intent.putExtra(RestIntentService.EXTRA_HTTP_VERB, RestIntentService.POST);
	        intent.putExtra(RestIntentService.EXTRA_RESULT_RECEIVER, resultReceiver);	        
	        intent.putExtra(RestIntentService.REST_OWNER, OWNER_SEND_LOCATION);
			RestApiManager.getInstance(context).addToQueue(intent);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
	}
	
	/**
	 * The body is {"message": msg}; a failure building it logs a stack trace and queues nothing.
	 */
	public void sendMessage(Context context, ResultReceiver resultReceiver, String msg, String idProposal) {
		
		try {
			
			JSONObject message = new JSONObject();
			message.put("message", msg);
		
			Intent intent = new Intent(context, RestIntentService.class);		
			
			StringBuilder restURL = new StringBuilder(context.getString(R.string.url_base));
			restURL.append("/proposal/").append(idProposal).append("/message");
			
			intent.setData(Uri.parse(restURL.toString()));
			intent.putExtra(RestIntentService.EXTRA_PARAMS_JSON, message.toString());
	        intent.putExtra(RestIntentService.EXTRA_HTTP_VERB, RestIntentService.POST);
	        intent.putExtra(RestIntentService.EXTRA_RESULT_RECEIVER, resultReceiver);	        
	        intent.putExtra(RestIntentService.REST_OWNER, OWNER_SEND_MESSAGE);
			RestApiManager.getInstance(context).addToQueue(intent);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
	}
	
	/**
	 * Asks for messages before the given date, for example /proposal/p1/messages?before= followed
	 * by JSONUtil.convertDate(hasta).
	 */
	public void getMessagesBeforeDate(Context context, ResultReceiver resultReceiver, String idProposal, Date hasta) {
		
		Intent intent = new Intent(context, RestIntentService.class);		
		
		StringBuilder restURL = new StringBuilder(context.getString(R.string.url_base));
		restURL.append("/proposal/").append(idProposal).append("/messages?before="+JSONUtil.convertDate(hasta));
		
		intent.setData(Uri.parse(restURL.toString()));
		intent.putExtra(RestIntentService.EXTRA_HTTP_VERB, RestIntentService.GET);
		intent.putExtra(RestIntentService.EXTRA_RESULT_RECEIVER, resultReceiver);	        
		intent.putExtra(RestIntentService.REST_OWNER, OWNER_GET_MESSAGE_BEFORE);
		RestApiManager.getInstance(context).addToQueue(intent);	     
		
	}
	
	/**
	 * Same as getMessagesBeforeDate but with the since parameter, to fetch messages after the
	 * date.
	 */
	public void getMessagesSinceDate(Context context, ResultReceiver resultReceiver, String idProposal, Date desde) {
		
		Intent intent = new Intent(context, RestIntentService.class);		
		
		StringBuilder restURL = new StringBuilder(context.getString(R.string.url_base));
		restURL.append("/proposal/").append(idProposal).append("/messages?since="+JSONUtil.convertDate(desde));
		
		intent.setData(Uri.parse(restURL.toString()));
		intent.putExtra(RestIntentService.EXTRA_HTTP_VERB, RestIntentService.GET);
		intent.putExtra(RestIntentService.EXTRA_RESULT_RECEIVER, resultReceiver);	        
		intent.putExtra(RestIntentService.REST_OWNER, OWNER_GET_MESSAGE_SINCE);
		RestApiManager.getInstance(context).addToQueue(intent);	     
		
	}
	
	/**
	 * The limit goes into the query as is, so limit 20 requests /proposal/{id}/messages?limit=20.
	 */
	public void getMessages(Context context, ResultReceiver resultReceiver, String idProposal, int limit) {
	
		Intent intent = new Intent(context, RestIntentService.class);		
		
		StringBuilder restURL = new StringBuilder(context.getString(R.string.url_base));
		restURL.append("/proposal/").append(idProposal).append("/messages?limit="+limit);
		
		intent.setData(Uri.parse(restURL.toString()));
		intent.putExtra(RestIntentService.EXTRA_HTTP_VERB, RestIntentService.GET);
		intent.putExtra(RestIntentService.EXTRA_RESULT_RECEIVER, resultReceiver);	        
		intent.putExtra(RestIntentService.REST_OWNER, OWNER_GET_MESSAGE);
		RestApiManager.getInstance(context).addToQueue(intent);	     
		
		
	}
	
	/**
	 * Expects an object with a "messages" array, not a bare array; on a JSONException the list
	 * parsed so far is returned.
	 */
	public static List<Message> parseMessages(String json) {
		
		List<Message> MessagesList = new ArrayList<Message>();
		try {
			JSONObject jobject = (JSONObject) new JSONTokener(json).nextValue();
			JSONArray jarrayMessages = jobject.getJSONArray("messages");
			
			 int size = jarrayMessages.length();
		        for (int i = 0; i < size; i++) {
		          JSONObject jobjMessage = jarrayMessages.getJSONObject(i);
		          // This overload reads sender as a plain string, which differs from the String
		          // overload below.
		          Message mensaje = parseMessage(jobjMessage);
		          MessagesList.add(mensaje);
		        }
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return MessagesList;
	}
	
	/**
	 * _id, sender and createdAt are required; message and location are optional. Fields are set as
	 * they are read, so a missing createdAt returns a Message with id, sender and text but no date
	 * or location.
	 */
	public static Message parseMessage(JSONObject jbobj) {
		
		Message message = new Message();
		try {
			String _id = jbobj.getString("_id");
			message.setId(_id);
			
			String sender = jbobj.getString("sender");
			message.setSender(sender);
			
			if (jbobj.has("message")) {
				String msg = jbobj.getString("message");
				message.setMessage(msg);
			}
			
			String dateCreatedAt = jbobj.getString("createdAt");
			message.setCreatedAt(JSONUtil.convertDate(dateCreatedAt));
			
			if (jbobj.has("location")) {
				Location location = new Location();
				
				// Index 0 is longitude and index 1 latitude, matching the order sendLocation
				// writes.
				double lng = jbobj.getJSONArray("location").getDouble(0);
				double lat = jbobj.getJSONArray("location").getDouble(1);
				
				location.setLat(lat);
				location.setLng(lng);
				message.setLocation(location);
			}
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return message;
	}
	
/**
 * Parses a single message from raw JSON text and returns a partly filled Message on error, like
 * the other overload.
 */
public static Message parseMessage(String json) {
	Message message = new Message();
	try {
		JSONObject jbobj = (JSONObject) new JSONTokener(json).nextValue();
		
		String _id = jbobj.getString("_id");
		message.setId(_id);

		// Here sender must be an object, and only its _id is kept; a plain string sender throws
		// and leaves the Message with only its id set.
		JSONObject jsend = jbobj.getJSONObject("sender");
		String sender = jsend.getString("_id");
		message.setSender(sender);
		
		if (jbobj.has("message")) {
			String msg = jbobj.getString("message");
			message.setMessage(msg);
		}
		
		String dateCreatedAt = jbobj.getString("createdAt");
		message.setCreatedAt(JSONUtil.convertDate(dateCreatedAt));
		
		if (jbobj.has("location")) {
			Location location = new Location();
			
			double lng = jbobj.getJSONArray("location").getDouble(0);
			double lat = jbobj.getJSONArray("location").getDouble(1);
			
			location.setLat(lat);
			location.setLng(lng);
			message.setLocation(location);
		}
		
	} catch (JSONException e) {
		e.printStackTrace();
	}
	return message;
}
}
