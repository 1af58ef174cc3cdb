/*
 * Binds a list of Cargo objects to rows of R.layout.adapter_cargo_item and reuses recycled rows
 * through a ViewHolder stored as the row's tag. Each row shows the start and finish city
 * descriptions, the cargo type, the weight as a whole number and the delivery text. It also shows
 * an alert view whose visibility is read from PreferenceUtil for the cargo's id on every bind.
 */
package com.velrilix.view.user.client;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velrilix.R;
import com.velrilix.dto.Cargo;
import com.velrilix.utils.PreferenceUtil;

import java.util.List;

public class CargoAdapter extends BaseAdapter {
	private Context mContext;
	/**
	 * Backing list, read by getCount and getItem with no null check, so it must be non-null before
	 * the list view asks for rows.
	 */
	private List<Cargo> mCargos;

	public CargoAdapter(Context context, List<Cargo> cargos) {
		this.mContext = context;
		this.mCargos = cargos;
	}

	/**
	 * Replaces the whole list and notifies observers, so the attached list view asks getCount and
	 * getView again; the previous list object is not modified.
	 */
	public void setCargos(List<Cargo> mCargos) {
		this.mCargos = mCargos;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return mCargos.size();
	}

	@Override
	public Cargo getItem(int pos) {
		return mCargos.get(pos);
	}

	@Override
	public long getItemId(int pos) {
		// Every row reports id 0, so callers must tell rows apart by position, not by id.
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder vh;

		// convertView is the recycled row. When it is null a row is inflated and its holder attached.
		// Otherwise the tag is read back, so every row must come from this branch.
		if (convertView == null) {
			vh = new ViewHolder();
			convertView = View.inflate(mContext, R.layout.adapter_cargo_item, null);
			
			vh.lytDetails = (LinearLayout)convertView.findViewById(R.id.lytDetails);
			vh.txtStart = (TextView) convertView.findViewById(R.id.txt_start_value);
			// Each text field is forced to one line with a trailing ellipsis, so a long city name
			// is cut instead of making the row taller.
			vh.txtStart.setSingleLine(true);
			vh.txtStart.setEllipsize(TextUtils.TruncateAt.END);
			vh.txtFinish = (TextView) convertView.findViewById(R.id.txt_finish_value);
			vh.txtFinish.setSingleLine(true);
			vh.txtFinish.setEllipsize(TextUtils.TruncateAt.END);
			vh.txtType = (TextView) convertView.findViewById(R.id.txt_type_value);
			vh.txtType.setSingleLine(true);
			vh.txtType.setEllipsize(TextUtils.TruncateAt.END);
			vh.txtWeight = (TextView) convertView.findViewById(R.id.txt_weight_value);
			vh.txtWeight.setSingleLine(true);
			vh.txtWeight.setEllipsize(TextUtils.TruncateAt.END);
			vh.txtDeliver = (TextView) convertView.findViewById(R.id.txt_deliver_value);
			vh.txtDeliver.setSingleLine(true);
			vh.txtDeliver.setEllipsize(TextUtils.TruncateAt.END);
			vh.ivAlert = convertView.findViewById(R.id.alerta_cotizar);
			
			convertView.setTag(vh);
		} else {
			vh = (ViewHolder) convertView.getTag();
		}

		Cargo cargo = getItem(position);

		vh.txtStart.setText(cargo.getCityStart().getDescription());
		vh.txtFinish.setText(cargo.getCityFinish().getDescription());
		vh.txtType.setText(cargo.getTypeCargo());
		// The cast to int truncates the weight: 12.9 is shown as 12.
		vh.txtWeight.setText(String.valueOf((int) cargo.getWeight()));
		vh.txtDeliver.setText(cargo.getDeliverAtString());
		
		// Visibility is set in both branches because a recycled row may still carry the previous
		// cargo's alert state.
		if (PreferenceUtil.isCargoClientNotification(mContext, cargo.getId())) {
			vh.ivAlert.setVisibility(View.VISIBLE);
		} else {
			vh.ivAlert.setVisibility(View.GONE);
		}
		return convertView;

	}

	private static class ViewHolder {
		TextView txtStart;
		TextView txtFinish;
		TextView txtType;
		TextView txtWeight;
		TextView txtDeliver;
		View ivAlert;
		LinearLayout lytDetails;
	}
}
