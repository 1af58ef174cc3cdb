/*
 * Binds Proposal objects to rows of R.layout.adapter_cargo_proposals_item and reuses rows through
 * a ViewHolder tag. Each bind loads the shipper's avatar from an app-private file named by the
 * shipper id, or shows a placeholder drawable when no such file exists. It then shows the price
 * and shipper name and toggles the alert view from PreferenceUtil for the proposal id.
 */
package com.velrilix.view.user.client;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.velrilix.R;
import com.velrilix.dto.Proposal;
import com.velrilix.dto.Shipper;
import com.velrilix.utils.PreferenceUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.List;

public class CargoProposalAdapter extends BaseAdapter {
	private List<Proposal> mProposals;
	private Context mContext;

	public CargoProposalAdapter(Context context, List<Proposal> proposals) {
		this.mContext = context;
		this.mProposals = proposals;
	}

	@Override
	public int getCount() {
		return mProposals.size();
	}

	@Override
	public Proposal getItem(int pos) {
		return mProposals.get(pos);
	}

	@Override
	public long getItemId(int pos) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder vh;

		if (convertView == null) {
			vh = new ViewHolder();
			convertView = View.inflate(mContext, R.layout.adapter_cargo_proposals_item, null);

			vh.txtPrice = (TextView) convertView.findViewById(R.id.txt_price);
			vh.ivShipper = (ImageView) convertView.findViewById(R.id.iv_user);
			vh.txtShiper = (TextView) convertView.findViewById(R.id.txt_shiper);
			vh.ivAlert = convertView.findViewById(R.id.alerta_cotizar);
			convertView.setTag(vh);
		} else {
			vh = (ViewHolder) convertView.getTag();
		}

		Proposal proposal = getItem(position);

		Shipper shipper = proposal.getShipper();
		// The avatar is looked up as a file named by the shipper id inside getFilesDir(). It is
		// decoded again on every bind, on the calling thread, and this adapter caches no bitmap.
		File avatarFile = new File(mContext.getFilesDir(), shipper.getId());
		if (avatarFile.exists()) {
			try (FileInputStream in = new FileInputStream(avatarFile)) {
				vh.ivShipper.setImageBitmap(BitmapFactory.decodeStream(in));
			} catch (IOException e) {
				e.printStackTrace();
			}
		} else {
			vh.ivShipper.setImageResource(R.drawable.shipper_placeholder);
		}

		// The price is truncated to int and framed as "$" + value + " Ton", so a price of 1250.7
		// is shown as "$1250 Ton".
		vh.txtPrice.setText("$".concat(String.valueOf((int) proposal.getPrice()).concat(" Ton")));
		vh.txtShiper.setText(String.valueOf(proposal.getShipper().getName()));
		
		// Visibility is set both ways because a recycled row may still hold another proposal's
		// alert state.
		if (PreferenceUtil.isProposalClientNotification(mContext, proposal.getId())) {
			vh.ivAlert.setVisibility(View.VISIBLE);
		} else {
			vh.ivAlert.setVisibility(View.GONE);
		}
		return convertView;
	}

	private static class ViewHolder {
		TextView txtPrice;
		ImageView ivShipper;
		TextView txtShiper;
		View ivAlert;
	}

}
