/*
 * Binds a list of Cargo objects to rows for the shipper side. getView reuses rows through a
 * ViewHolder stored in the row tag. It fills in the weight, client name, start and finish cities
 * and delivery text. It loads the client avatar from an app-private file named after the client
 * id, and shows an alert marker when PreferenceUtil flags that cargo. The list is held by
 * reference, so callers refresh rows with notifyDataSetChanged, for example after avatar files are
 * written.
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
import com.velrilix.utils.PreferenceUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.List;

public class CargoByShipperAdapter extends BaseAdapter {

    private List<Cargo> mCargos;
    private Context mContext;

    public CargoByShipperAdapter(Context context, List<Cargo> cargos) {
        mContext = context;
        mCargos = cargos;
    }

    @Override
    public int getCount() {
        return mCargos.size();
    }

    @Override
    public Cargo getItem(int i) {
        return mCargos.get(i);
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        ViewHolder holder = null;
        // A null view means no recycled row is available. A new row is inflated, and its child
        // views are looked up once and cached in the tag; recycled rows skip the findViewById
        // calls.
        if(view==null){
            holder = new ViewHolder();
            view = View.inflate(mContext, R.layout.adapter_cargo_shipper_item, null);

            holder.txtWeight = (TextView) view.findViewById(R.id.txt_weight);
            holder.txtName = (TextView) view.findViewById(R.id.txt_name);
            holder.txtStart = (TextView) view.findViewById(R.id.txt_start_value);
            holder.txtFinish = (TextView) view.findViewById(R.id.txt_finish_value);
            holder.txtDeliver = (TextView) view.findViewById(R.id.txt_deliver_value);
            holder.ivUser = (ImageView) view.findViewById(R.id.iv_user);
            holder.ivAlert = view.findViewById(R.id.alert_cargo);

            view.setTag(holder);
        }else{
            holder = (ViewHolder) view.getTag();
        }

        Cargo cargo = getItem(i);
        String name = cargo.getClient().getName();

        // The weight is cast to int, which truncates it before the suffix is added, so 12.8
        // displays as "12 Ton".
        holder.txtWeight.setText(String.valueOf((int)cargo.getWeight()).concat(" Ton"));
        holder.txtName.setText(name);
        holder.txtStart.setText(cargo.getCityStart().getDescription());
        holder.txtFinish.setText(cargo.getCityFinish().getDescription());
        holder.txtDeliver.setText(cargo.getDeliverAtString());

        // Avatar files sit in getFilesDir and are named by client id. When the file is absent, the
        // placeholder is set, which also replaces any image left over on a recycled row.
        File file = new File(mContext.getFilesDir(), cargo.getClient().getId());
        if(file.exists()){
            // try-with-resources closes the stream even if decoding fails. On IOException only the
            // stack trace is printed, and the image view keeps what it showed before.
            try (FileInputStream in = new FileInputStream(file)) {
                holder.ivUser.setImageBitmap(BitmapFactory.decodeStream(in));
            } catch (IOException e) {
                e.printStackTrace();
            }
        }else{
            holder.ivUser.setImageResource(R.drawable.client_placeholder);
        }

        // Both branches set the visibility, so a recycled row never keeps the previous cargo's
        // marker.
        if(PreferenceUtil.isCargoShipperNotification(mContext, cargo.getId())){
            holder.ivAlert.setVisibility(View.VISIBLE);
        }else{
            holder.ivAlert.setVisibility(View.GONE);
        }

        return view;
    }

    private static class ViewHolder{
        TextView txtWeight;
        TextView txtName;
        TextView txtStart;
        TextView txtFinish;
        TextView txtDeliver;
        ImageView ivUser;
        View ivAlert;
    }
}
