/*
 * Shows one Shipper's personal details, read from the Serializable argument "userparam". The
 * fragment must be created with that argument, because getArguments is used without a check. Each
 * getter maps straight to one TextView, and the satellite flag is shown as "Si" or "No".
 */
package com.velrilix.view.user.shipper;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velrilix.R;
import com.velrilix.dto.Shipper;

public class DatosPersonalesFragment extends Fragment {

    private TextView nombre;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_personal, container, false);

        Shipper user = (Shipper)getArguments().getSerializable("userparam");

        ((TextView) view.findViewById(R.id.txt_nombre)).setText(user.getName());
        ((TextView) view.findViewById(R.id.txt_email)).setText(user.getEmail());
        ((TextView) view.findViewById(R.id.txt_movil)).setText(user.getMobile());
        ((TextView) view.findViewById(R.id.txt_telefono)).setText(user.getPhone());
        ((TextView) view.findViewById(R.id.txt_direccion)).setText(user.getDireccion());
        ((TextView) view.findViewById(R.id.txt_satelital)).setText( (user.isSatelite())?"Si":"No" );


        return view;
    }
}
