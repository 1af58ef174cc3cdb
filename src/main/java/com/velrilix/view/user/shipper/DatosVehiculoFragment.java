/*
 * Shows the vehicle data of the Shipper passed in the "userparam" argument, mapping each getter to
 * one TextView. Vehicle types arrive as one string from getVehiclesTypesString. The view with id
 * txt_peso receives getTipoCarroceria. Nothing is cached, so each onCreateView reads the argument
 * again.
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

public class DatosVehiculoFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_vehiculo, container, false);

        Shipper user = (Shipper)getArguments().getSerializable("userparam");

        ((TextView) view.findViewById(R.id.txt_vehiculo)).setText(user.getVehiclesTypesString());
        ((TextView) view.findViewById(R.id.txt_peso)).setText(user.getTipoCarroceria());
        ((TextView) view.findViewById(R.id.txt_marca)).setText(user.getMarca());
        ((TextView) view.findViewById(R.id.txt_modelo)).setText(user.getModelo());
        ((TextView) view.findViewById(R.id.txt_placa)).setText(user.getPlaca());
        ((TextView) view.findViewById(R.id.txt_color)).setText(user.getColor());

        return view;
    }
}
