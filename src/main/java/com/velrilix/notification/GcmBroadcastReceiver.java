package com.velrilix.notification;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import com.velrilix.R;
import com.velrilix.utils.PreferenceUtil;
import com.velrilix.view.user.shipper.ListCargoShipperActivity;

/**
 * Receives the server's pushes through GCM. Extras: type (cargo, proposal, confirmation, message or
 * state), cargo and proposal (ids) and message (the text). The item is flagged and its count raised
 * once, before the broadcast the screens listen for, so they find the flag set; then the text goes
 * to the status bar.
 */
public class GcmBroadcastReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		String type = intent.getStringExtra("type");
		String cargo = intent.getStringExtra("cargo");
		String proposal = intent.getStringExtra("proposal");

		// The screens lower a count only for a flagged item, so an item already flagged is not
		// counted again.
		if (PreferenceUtil.getTypeUser(context).equals("shipper")) {
			if ("cargo".equals(type)) {
				if (!PreferenceUtil.isCargoShipperNotification(context, cargo)) {
					PreferenceUtil.setCargoShipperNotification(context, cargo, true);
					PreferenceUtil.addCargosShipperNotification(context);
				}
			} else if (!PreferenceUtil.isProposalShipperNotification(context, proposal)) {
				PreferenceUtil.setProposalShipperNotification(context, proposal, true);
				PreferenceUtil.addProposalsShipperNotification(context);
			}
		} else if (!PreferenceUtil.isProposalClientNotification(context, proposal)) {
			PreferenceUtil.setCargoClientNotification(context, cargo, true);
			PreferenceUtil.setProposalClientNotification(context, proposal, true);
			PreferenceUtil.addCargosClientNotification(context);
		}

		if ("cargo".equals(type)) {
			Intent newCargo = new Intent(ListCargoShipperActivity.ACTION_NEW_CARGO);
			newCargo.putExtra(ListCargoShipperActivity.EXTRA_NEW_CARGO, cargo);
			context.sendBroadcast(newCargo);
			context.sendBroadcast(new Intent("actionMenuShipper"));
		} else if ("proposal".equals(type)) {
			context.sendBroadcast(new Intent("actionNewProposal"));
		} else if ("confirmation".equals(type)) {
			context.sendBroadcast(new Intent("actionNewConfirmation"));
		} else if ("message".equals(type)) {
			context.sendBroadcast(new Intent("com.micargapp.action.actionNewMessage"));
		} else {
			context.sendBroadcast(new Intent("newNotification"));
		}

		NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
				.setSmallIcon(R.drawable.sobre)
				.setContentTitle(context.getString(R.string.app_name))
				.setContentText(intent.getStringExtra("message"))
				.setAutoCancel(true);
		NotificationManager notificationManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		// One notification an item: a newer push about the same cargo and proposal replaces it.
		notificationManager.notify((type + cargo + proposal).hashCode(), builder.build());
	}
}
