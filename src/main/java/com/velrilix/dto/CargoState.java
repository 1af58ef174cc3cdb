/*
 * Turns a cargo's server state string into a numeric stage, turns that stage into one of three
 * display labels, and turns the label into a color resource. The stage depends on whether the
 * stored user type is "shipper". getStateCargo feeds mapState, whose result feeds getColorState.
 * Unmatched inputs fall back to the open-proposal or confirmed stage, an empty label and black.
 */
package com.velrilix.dto;

import android.content.Context;

import com.velrilix.R;
import com.velrilix.utils.PreferenceUtil;

public abstract class CargoState {

	public final static int OPEN_PROPOSAL_SIDE_CLIENT = 1;
	public final static int CONFIRMED_SIDE_CLIENT = 2;
	public final static int CONFIRMED_SIDE_SHIPER = 4;
	public final static int START_SIDE_CLIENT = 5;
	public final static int START_SIDE_SHIPER = 6;
	/**
	 * Delivered codes run 8 for client and 7 for shipper.
	 */
	public final static int DELIVERED_SIDE_CLIENT = 8;
	public final static int DELIVERED_SIDE_SHIPER = 7;
	public final static int ACK_SHIPER_CLIENT = 9;

	public final static String IN_PROCESS = "En proceso";
	public final static String CONFIRMED = "Confirmado";
	public final static String FINISHED = "Finalizado";
	/**
	 * Reads the user type from preferences on each call, so the same cargo can yield different
	 * stages. For example, "delivered" gives 7 for a shipper and 8 for anyone else. A null state
	 * or user type throws NullPointerException.
	 */
	public static int getStateCargo(Cargo cargo, Context context) {
        int stageReal = 0;
		String state = cargo.getState();
		String type = PreferenceUtil.getTypeUser(context);
		boolean isShiper = type.equals("shipper");
		if (isShiper){
			if(state.equals("started")){
				stageReal = START_SIDE_SHIPER;
			}else {
				if(state.equals("delivered")){
					stageReal = DELIVERED_SIDE_SHIPER;
				}else{
					if(state.equals("ack")){
						stageReal = ACK_SHIPER_CLIENT;
					}else{
						// Any shipper state other than started, delivered or ack, including
						// "confirmed", counts as confirmed.
						stageReal = CONFIRMED_SIDE_SHIPER;
					}
				}
			}
		}else{
			if(state.equals("confirmed")){
				stageReal = CONFIRMED_SIDE_CLIENT;
			}else{
				if(state.equals("started")){
					stageReal = START_SIDE_CLIENT;
				}else{
					if(state.equals("delivered")){
						stageReal = DELIVERED_SIDE_CLIENT;

					}else{
						if(state.equals("ack")){
							stageReal = ACK_SHIPER_CLIENT;
						}else{
							// For a client, any unmatched state becomes the open-proposal stage.
							stageReal = OPEN_PROPOSAL_SIDE_CLIENT;
						}
					}
				}
			}
		}
		return stageReal;
	}

	public static String mapState(int stage){
		String text = "";
		switch (stage) {
			case OPEN_PROPOSAL_SIDE_CLIENT:
				// Open proposals, and codes outside the listed stages such as 0 or 3, keep the
				// empty label.
				break;

			case CONFIRMED_SIDE_CLIENT:
				text = CONFIRMED;
				break;
			case CONFIRMED_SIDE_SHIPER:
				text = CONFIRMED;
				break;
			case START_SIDE_CLIENT:
				text = IN_PROCESS;
				break;
			case START_SIDE_SHIPER:
				text = IN_PROCESS;
				break;
			case DELIVERED_SIDE_SHIPER:
				text = IN_PROCESS;
				break;
			case DELIVERED_SIDE_CLIENT:
				text = IN_PROCESS;
				break;
			case ACK_SHIPER_CLIENT:
				text = FINISHED;
				break;
		}
		return text;
	}

	public static int getColorState(String text)
	{
		if (text.equals(CargoState.IN_PROCESS))
		{
			return R.color.in_process;
		}
		else
		{
			if (text.equals(CargoState.FINISHED))
			{
				return R.color.finished;
			}
			else
			{
				if (text.equals(CargoState.CONFIRMED))
				{
					return R.color.confirmed;
				}
			}
		}
		// Reached for the empty label and any other text, so open proposals show in black.
		return android.R.color.black;
	}
}
