package com.velrilix.view.map;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.velrilix.R;
import com.velrilix.utils.PreferenceUtil;

/**
 * Explains how to trace a route on the map. "No volver a mostrar" stops RouteMapActivity from
 * showing it on its own (the help button still opens it).
 */
public class HelpMapDialog extends DialogFragment {

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(R.string.map_help_title);
		builder.setMessage(R.string.map_help_message);
		builder.setPositiveButton(R.string.map_help_ok, null);
		builder.setNegativeButton(R.string.map_help_no_mostrar, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				PreferenceUtil.setShowMapHelp(false, getActivity().getApplicationContext());
			}
		});
		return builder.create();
	}
}
