package com.velrilix.view.user;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.velrilix.dto.VehicleType;

import java.util.List;

/**
 * Multi-choice dialog over all vehicle types. Pressing OK hands the selection to the host
 * activity.
 */
public class VehicleTypeDialog  extends DialogFragment {
	
	private VehicleTypeListener mVehicleTypeListener;
	/**
	 * These are static, so every instance shares the lists from the most recent newInstance call.
	 */
	private static List<VehicleType> mAllVehicleType;
	private static List<VehicleType> mVehicleTypeSelected;
	
	public interface VehicleTypeListener {
		void onSelectFinish(List<VehicleType> vehicleType);
	}
	
	public static VehicleTypeDialog newInstance(List <VehicleType> allVehiclesType, List<VehicleType> vehicleTypesSelected) {
		VehicleTypeDialog dialogFragment = new VehicleTypeDialog();
		VehicleTypeDialog.mAllVehicleType = allVehiclesType;
		VehicleTypeDialog.mVehicleTypeSelected = vehicleTypesSelected;
		return dialogFragment;
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The host activity must implement VehicleTypeListener, or this cast throws
		// ClassCastException.
		this.mVehicleTypeListener = (VehicleTypeListener) activity;
	}
	 
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		
		String[] arrayVehicle = new String[mAllVehicleType.size()];
		final boolean[] selectVehicle = new boolean[mAllVehicleType.size()];
		
		for (int index = 0; index < mAllVehicleType.size(); index++) {
			arrayVehicle[index] = mAllVehicleType.get(index).toString();
			// Preselection relies on VehicleType equality, since contains uses equals.
			if (mVehicleTypeSelected.contains(mAllVehicleType.get(index))) {
				selectVehicle[index]=true;
			}
		}
		
		builder.setMultiChoiceItems(arrayVehicle, selectVehicle, new DialogInterface.OnMultiChoiceClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which, boolean isChecked) {
				if (isChecked) {
					// Edits the caller's list in place, so ticks persist even if the dialog is
					// closed without OK.
					VehicleTypeDialog.mVehicleTypeSelected.add(mAllVehicleType.get(which));
				} else {
					VehicleTypeDialog.mVehicleTypeSelected.remove(mAllVehicleType.get(which));
				}
			}
		});
		
		builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Passes back the same list instance that was given to newInstance.
				mVehicleTypeListener.onSelectFinish(VehicleTypeDialog.mVehicleTypeSelected);
			}
		});
		
		return builder.show();
	}
}
