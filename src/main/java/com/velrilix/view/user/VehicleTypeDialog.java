/*
 * Shows a multiple-choice dialog for picking vehicle types and reports the result to its host
 * activity. newInstance copies both lists into the arguments, and onCreateDialog reads them back
 * to build the labels and checked flags. Each tap adds or removes that type in the selection copy,
 * and OK passes the copy to the activity's onSelectFinish; closing any other way reports nothing.
 */
package com.velrilix.view.user;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.velrilix.dto.VehicleType;

import java.util.ArrayList;
import java.util.List;

public class VehicleTypeDialog  extends DialogFragment {
	
	private static final String ARG_ALL = "allVehicleTypes";
	private static final String ARG_SELECTED = "vehicleTypesSelected";

	private VehicleTypeListener mVehicleTypeListener;
	/**
	 * Copies kept in the arguments, so they survive a restore and the caller's list changes only
	 * on OK.
	 */
	private List<VehicleType> mAllVehicleType;
	private List<VehicleType> mVehicleTypeSelected;
	
	public interface VehicleTypeListener {
		void onSelectFinish(List<VehicleType> vehicleType);
	}
	
	public static VehicleTypeDialog newInstance(List <VehicleType> allVehiclesType, List<VehicleType> vehicleTypesSelected) {
		VehicleTypeDialog dialogFragment = new VehicleTypeDialog();
		Bundle args = new Bundle();
		// putSerializable needs a Serializable value, which the ArrayList copy is even when the
		// caller's List is not.
		args.putSerializable(ARG_ALL, new ArrayList<>(allVehiclesType));
		args.putSerializable(ARG_SELECTED, new ArrayList<>(vehicleTypesSelected));
		dialogFragment.setArguments(args);
		return dialogFragment;
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The host activity must implement VehicleTypeListener; otherwise this cast throws
		// ClassCastException when the dialog attaches.
		this.mVehicleTypeListener = (VehicleTypeListener) activity;
	}
	 
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		mAllVehicleType = (List<VehicleType>) getArguments().getSerializable(ARG_ALL);
		mVehicleTypeSelected = (List<VehicleType>) getArguments().getSerializable(ARG_SELECTED);
		
		String[] arrayVehicle = new String[mAllVehicleType.size()];
		final boolean[] selectVehicle = new boolean[mAllVehicleType.size()];
		
		for (int index = 0; index < mAllVehicleType.size(); index++) {
			arrayVehicle[index] = mAllVehicleType.get(index).toString();
			// Membership uses VehicleType's equals. Example: all [A, B, C] and selected [B] give
			// flags [false, true, false].
			if (mVehicleTypeSelected.contains(mAllVehicleType.get(index))) {
				selectVehicle[index]=true;
			}
		}
		
		builder.setMultiChoiceItems(arrayVehicle, selectVehicle, new DialogInterface.OnMultiChoiceClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which, boolean isChecked) {
				if (isChecked) {
					// Edits this dialog's copy; the caller gets it only on OK.
					mVehicleTypeSelected.add(mAllVehicleType.get(which));
				} else {
					mVehicleTypeSelected.remove(mAllVehicleType.get(which));
				}
			}
		});
		
		builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Passes back this dialog's copy of the selection.
				mVehicleTypeListener.onSelectFinish(mVehicleTypeSelected);
			}
		});
		
		// builder.show() builds the dialog, displays it and returns it.
		return builder.show();
	}
}
