/*
 * Builds REST requests about proposals and parses proposal JSON into Proposal objects. The request
 * methods cover creating a proposal for a cargo, confirming it, starting and marking delivery,
 * posting to its ack endpoint, and listing active or finalized proposals. Each one fills an Intent
 * aimed at RestIntentService with the URL, HTTP verb, optional JSON body, the caller's result
 * receiver and an owner tag, then queues it on RestApiManager instead of running it directly. The
 * static parsers walk an array of proposals and convert each element through getProposal, which
 * accepts the creator and the cargo either as embedded objects or as bare ids. Parse failures are
 * logged and return whatever was built up to that point.
 */
package com.velrilix.rest.client;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.ResultReceiver;

import com.velrilix.R;
import com.velrilix.dto.Cargo;
import com.velrilix.dto.Client;
import com.velrilix.dto.Proposal;
import com.velrilix.dto.Shipper;
import com.velrilix.rest.RestApiManager;
import com.velrilix.rest.RestIntentService;
import com.velrilix.rest.RestResultReceiver;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class ProposalRestClient {
	
	/**
	 * Each OWNER_ constant is put in the REST_OWNER extra, so it tags the request alongside the
	 * receiver that gets its result.
	 */
	private final static String OWNER_CREATE_PROPOSAL = "com.example.velrilix.rest.ProposalRestClient.create";
	public final static String OWNER_CONFIRM_PROPOSAL = "com.example.velrilix.rest.ProposalRestClient.confirm";

	public final static String OWNER_GET_ACTIVE_PROPOSALS = "com.example.velrilix.rest.ProposalRestClient.getActiveProposals";
	public final static String OWNER_GET_FINALIZED_PROPOSALS = "com.example.velrilix.rest.ProposalRestClient.getInactiveProposals";
	
	/**
	 * PRICE, ID, PROPOSALS and SHIPPER_CREATOR_ID are JSON keys, used both for the outgoing body
	 * and for parsing responses.
	 */
	private final static String PRICE = "price";
	private final static String ID = "_id";
	
	private final static String PROPOSALS = "proposals";
	
	private final static String SHIPPER_CREATOR_ID = "creator";
	
	public final static String OWNER_START_DELIVER = "com.velrilix.rest.client.ProposalRestClient.startDeliver";
	public final static String OWNER_DELIVERED = "com.velrilix.rest.client.ProposalRestClient.setDelivered";
	
	public void sendProposal(Context context,
			RestResultReceiver resultReceiver, float price, String idCargo) {
		
		Intent intent = new Intent(context, RestIntentService.class);
		StringBuilder restURL = new StringBuilder(context.getString(R.string.url_base));
		JSONObject jsonProposal = new JSONObject();
		try {
			// The price goes into the body as a string, not a number, so 12.5f is sent as "12.5".
			jsonProposal.put(PRICE, String.valueOf(price));
			// For idCargo "c7" the URL becomes the base followed by /cargo/c7/proposal.
			restURL.append("/cargo"+"/"+ idCargo).append("/proposal");
			intent.setData(Uri.parse(restURL.toString()));
			// Every state-changing call in this class is a POST. The list reads are GETs.
			intent.putExtra(RestIntentService.EXTRA_HTTP_VERB,
					RestIntentService.POST);
			intent.putExtra(RestIntentService.EXTRA_PARAMS_JSON, jsonProposal.toString());
			intent.putExtra(RestIntentService.EXTRA_RESULT_RECEIVER,
					resultReceiver);
			intent.putExtra(RestIntentService.REST_OWNER,
					OWNER_CREATE_PROPOSAL);
			// Queuing means the HTTP call runs later, and its outcome reaches the caller only
			// through resultReceiver.
			RestApiManager.getInstance(context).addToQueue(intent);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public void confirmProposal(Context context,
			ResultReceiver resultReceiver, String idProposal) {
		
		StringBuilder restURL = new StringBuilder(context.getString(R.string.url_base));
		// For idProposal "p1" this gives /proposal/p1/confirm. Unlike sendProposal, no JSON body
		// extra is set.
		restURL.append("/proposal" +"/" + idProposal + "/confirm");
		Intent intent = new Intent(context, RestIntentService.class);
		intent.setData(Uri.parse(restURL.toString()));
		intent.putExtra(RestIntentService.EXTRA_HTTP_VERB,
				RestIntentService.POST);
		intent.putExtra(RestIntentService.EXTRA_RESULT_RECEIVER,
				resultReceiver);
		intent.putExtra(RestIntentService.REST_OWNER,
				OWNER_CONFIRM_PROPOSAL);
		RestApiManager.getInstance(context).addToQueue(intent);
		
	}

	public void startDeliver(Context context, ResultReceiver resultReceiver, String idProposal) {
		
		StringBuilder restURL = new StringBuilder(context.getString(R.string.url_base));
		// This has the same shape as confirmProposal, with only the path suffix (/start) and the
		// owner tag changed.
		restURL.append("/proposal"+"/" + idProposal + "/start");
		Intent intent = new Intent(context, RestIntentService.class);
		intent.setData(Uri.parse(restURL.toString()));
		intent.putExtra(RestIntentService.EXTRA_HTTP_VERB,
				RestIntentService.POST);
		intent.putExtra(RestIntentService.EXTRA_RESULT_RECEIVER,
				resultReceiver);
		intent.putExtra(RestIntentService.REST_OWNER,
				OWNER_START_DELIVER);
		RestApiManager.getInstance(context).addToQueue(intent);
		
	}

	public void setDelivered(Context context,
			ResultReceiver resultReceiver, String idProposal) {
		
		StringBuilder restURL = new StringBuilder(context.getString(R.string.url_base));
		restURL.append("/proposal"+"/" + idProposal + "/deliver");
		Intent intent = new Intent(context, RestIntentService.class);
		intent.setData(Uri.parse(restURL.toString()));
		intent.putExtra(RestIntentService.EXTRA_HTTP_VERB,
				RestIntentService.POST);
		intent.putExtra(RestIntentService.EXTRA_RESULT_RECEIVER,
				resultReceiver);
		intent.putExtra(RestIntentService.REST_OWNER,
				OWNER_DELIVERED);
		RestApiManager.getInstance(context).addToQueue(intent);
		
	}

	public void setAck(Context context, ResultReceiver resultReceiver,
			String idProposal) {
		
		StringBuilder restURL = new StringBuilder(context.getString(R.string.url_base));
		// This is tagged with OWNER_DELIVERED, the same owner tag as setDelivered.
		restURL.append("/proposal"+"/" + idProposal + "/ack");
		Intent intent = new Intent(context, RestIntentService.class);
		intent.setData(Uri.parse(restURL.toString()));
		intent.putExtra(RestIntentService.EXTRA_HTTP_VERB,
				RestIntentService.POST);
		intent.putExtra(RestIntentService.EXTRA_RESULT_RECEIVER,
				resultReceiver);
		intent.putExtra(RestIntentService.REST_OWNER,
				OWNER_DELIVERED);
		RestApiManager.getInstance(context).addToQueue(intent);
		
	}
	
	// status 0 requests active proposals, 1 finalized ones
	public void getProposals(Context context,
			RestResultReceiver resultReceiver, int status) {
		StringBuilder restURL = new StringBuilder(context.getString(R.string.url_base));
		restURL.append("/user"+"/"+"proposals");
		String owner = "";
		// Any status other than 0 or 1 adds no suffix, so the request goes to /user/proposals and
		// carries neither list owner constant.
		if (status==0){
			restURL.append("/active");
			owner = OWNER_GET_ACTIVE_PROPOSALS;
		}
		else if (status == 1){
			restURL.append("/finalized");
			owner = OWNER_GET_FINALIZED_PROPOSALS;
		}
		Intent intent = new Intent(context, RestIntentService.class);
		intent.setData(Uri.parse(restURL.toString()));
		intent.putExtra(RestIntentService.EXTRA_HTTP_VERB,
				RestIntentService.GET);
		intent.putExtra(RestIntentService.EXTRA_RESULT_RECEIVER,
				resultReceiver);
		intent.putExtra(RestIntentService.REST_OWNER,
				owner);
		RestApiManager.getInstance(context).addToQueue(intent);
	}
	
	public static List<Proposal> ParseProposalsFromCargo(String jsonProposals) {
        List <Proposal> proposals = new ArrayList<Proposal>();
        try {
            // The input must be a JSON object holding a "proposals" array, as in a cargo response,
            // rather than a bare array.
            JSONObject jsonObjectCargo = (JSONObject) new JSONTokener(jsonProposals).nextValue();
            JSONArray jsonArrayProposals = jsonObjectCargo.getJSONArray(PROPOSALS);
            int size = jsonArrayProposals.length();
            Proposal proposal;
            for (int indexProposal = 0; indexProposal < size; indexProposal++) {
                JSONObject jsonObjectProposal = jsonArrayProposals.getJSONObject(indexProposal);
                proposal = getProposal(jsonObjectProposal);
                proposals.add(proposal);
            }
        } catch (JSONException e1) {
            e1.printStackTrace();
        }
        return proposals;
    }
	
	public static List<Proposal> ParseProposals(String jsonProposals) {
        List <Proposal> proposals = new ArrayList<Proposal>();
        try {
            // Here the top-level value must itself be the array of proposals.
            JSONArray jsonArrayProposals = (JSONArray) new JSONTokener(jsonProposals).nextValue();
            int size = jsonArrayProposals.length();
            Proposal proposal;
            for (int indexProposal = 0; indexProposal < size; indexProposal++) {
                JSONObject jsonObjectProposal = jsonArrayProposals.getJSONObject(indexProposal);
                proposal = getProposal(jsonObjectProposal);
                proposals.add(proposal);
            }
        } catch (JSONException e1) {
            e1.printStackTrace();
        }
        return proposals;
    }
	
	public static Proposal getProposal(JSONObject jsonObjectProposal){
		Proposal proposal = new Proposal();
		try {
			// If "_id" or "price" is missing, this throws to the outer catch and the returned
			// Proposal has no fields set.
			String id = jsonObjectProposal.getString(ID);
			double price = jsonObjectProposal.getDouble(PRICE);
			
			// the creator is either an embedded user object or just its id
			Shipper shipper;
			try{
				JSONObject jsonShipper = jsonObjectProposal.getJSONObject(SHIPPER_CREATOR_ID);
				shipper = (Shipper) UserRestClient.parseFullUser(jsonShipper.toString());
			}
			catch(Exception e){
				// If "creator" is absent altogether, this throws to the outer catch before the
				// setters below run, leaving the Proposal empty.
				String idShipper = jsonObjectProposal.getString(SHIPPER_CREATOR_ID);
				shipper = new Shipper();
				shipper.setId(idShipper);
			}
			
			// These setters run only after the shipper has been resolved, so a failure earlier
			// leaves the proposal blank.
			proposal.setId(id);
			proposal.setPrice(price);
			proposal.setShipper(shipper);
			
			if (jsonObjectProposal.has("cargo")){
				Cargo cargo;
				
				// the cargo is either an embedded object or just its id
				try{
					JSONObject jsonObjectCargo = jsonObjectProposal.getJSONObject("cargo");
					cargo = CargoRestClient.parseCargo(jsonObjectCargo);
				}catch(Exception e){
					String idCargo = jsonObjectProposal.getString("cargo");
					cargo = new Cargo();
					cargo.setId(idCargo);
				}
				
				
				// The client is read from "cargoCreator"; "creator", the key read above for the
				// shipper, is only the fallback. If neither key holds an object, parseClient
				// receives an empty JSONObject.
				if (jsonObjectProposal.has("creator")
						|| jsonObjectProposal.has("cargoCreator")){
					JSONObject jsonObjectClient;
					try {
						jsonObjectClient = jsonObjectProposal
								.getJSONObject("cargoCreator");
					} catch (Exception exception) {
						try {
							jsonObjectClient = jsonObjectProposal
									.getJSONObject("creator");
						} catch (Exception e) {
							e.printStackTrace();
							jsonObjectClient = new JSONObject();
						}
					}
					// The parser is called with the role "client".
					Client client = (Client) UserRestClient
							.parseClient(jsonObjectClient,
									"client");
					cargo.setClient(client);
				}

				proposal.setCargo(cargo);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return proposal;
	}
	
}
