/*
 * Binds a list of proposals to rows that reuse the cargo item layout. getView fills each row from
 * the proposal's cargo: client name, weight, cities, delivery and price. It also loads the
 * client's picture from an internal-storage file named by the client id, and toggles an alert
 * marker according to a per-proposal flag in PreferenceUtil. The list is kept by reference as
 * passed to the constructor.
 */
package com.velrilix.view.user.shipper;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.velrilix.R;
import com.velrilix.dto.Cargo;
import com.velrilix.dto.Proposal;
import com.velrilix.utils.PreferenceUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.List;

public class ProposalAdapter extends BaseAdapter {

    private Context mContext;
    private List<Proposal> mProposal;

    /**
     * Caches a row's child views and is stored as that row's tag, so recycled rows skip the
     * findViewById lookups.
     */
    private static class ViewHolder {
        ImageView ivUser;
        TextView txtWeight;
        TextView txtName;
        TextView txtStart;
        TextView txtFinish;
        TextView txtDeliver;
        TextView txtPrice;
        View ivAlert;
    }

    public ProposalAdapter(Context mContext, List<Proposal> list) {
        this.mContext = mContext;
        this.mProposal = list;
    }

    @Override
    public int getCount() {
        return mProposal.size();
    }

    @Override
    public Proposal getItem(int i) {
        return mProposal.get(i);
    }

    @Override
    public long getItemId(int i) {
        // Every item reports id 0, so ids do not tell rows apart.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // A null convertView means there is no row to recycle; otherwise its tag holds the holder
        // attached when the row was first inflated.
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = View.inflate(mContext, R.layout.adapter_cargo_shipper_item, null);
            holder.txtWeight = (TextView) convertView.findViewById(R.id.txt_weight);
            holder.txtName = (TextView) convertView.findViewById(R.id.txt_name);
            holder.txtStart = (TextView) convertView.findViewById(R.id.txt_start_value);
            holder.txtFinish = (TextView) convertView.findViewById(R.id.txt_finish_value);
            holder.txtDeliver = (TextView) convertView.findViewById(R.id.txt_deliver_value);
            holder.txtPrice = (TextView) convertView.findViewById(R.id.txt_price);
            holder.ivUser = (ImageView) convertView.findViewById(R.id.iv_user);
            holder.ivAlert = convertView.findViewById(R.id.alert_cargo);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        Proposal proposal = getItem(position);
        Cargo cargo = proposal.getCargo();

        // Without a client, the name is left empty, so a recycled row shows no other client's.
        if (cargo.getClient() != null) {
            String name = cargo.getClient().getName();
            holder.txtName.setText(name);
        } else {
            holder.txtName.setText("");
        }
        // The weight is truncated to an int before the unit is appended, e.g. 12.7 becomes "12
        // Ton".
        holder.txtWeight.setText(String.valueOf((int)cargo.getWeight()).concat(" Ton"));
        holder.txtStart.setText(cargo.getCityStart().getDescription());
        holder.txtFinish.setText(cargo.getCityFinish().getDescription());
        holder.txtDeliver.setText(cargo.getDeliverAtString());
        // The price is made visible on every bind, whatever state the layout or a recycled row
        // left it in.
        holder.txtPrice.setVisibility(View.VISIBLE);
        holder.txtPrice.setText(proposal.getStringPrice());

        // Cargo without a client falls back to the placeholder image
        File file = cargo.getClient() != null ? new File(mContext.getFilesDir(), cargo.getClient().getId()) : null;
        // On an IOException, only the stack trace is printed and the image view keeps whatever
        // bitmap it already had.
        if (file != null && file.exists()) {
            try (FileInputStream in = new FileInputStream(file)) {
                holder.ivUser.setImageBitmap(BitmapFactory.decodeStream(in));
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            holder.ivUser.setImageResource(R.drawable.client_placeholder);
        }

        // The marker is set in both branches because recycled rows would otherwise keep the
        // previous proposal's state.
        if (PreferenceUtil.isProposalShipperNotification(mContext, proposal.getId())) {
            holder.ivAlert.setVisibility(View.VISIBLE);
        } else {
            holder.ivAlert.setVisibility(View.GONE);
        }
        return convertView;
    }
}
