/*
 * Fills two fixed slots for comercial references and two for personal references of the Shipper
 * passed in the "userparam" argument. Slots ending in 1 take list index 0, and slots ending in 2
 * take index 1. Entries after the second are not shown, and a slot with no matching entry keeps
 * the layout's own text.
 */
package com.velrilix.view.user.shipper;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velrilix.R;
import com.velrilix.dto.Reference;
import com.velrilix.dto.Shipper;

public class DatosReferenciasFragment extends Fragment {


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_referencias, container, false);

        Shipper user = (Shipper)getArguments().getSerializable("userparam");

        // The size checks guard each get. With one comercial reference only the rc1 slots are
        // filled and get(1) is never reached. Both lists must be non-null, because size is called
        // on them directly.
        if (user.getComercialReferences().size() > 0) {
            Reference ref = user.getComercialReferences().get(0);
            ((TextView) view.findViewById(R.id.txt_nombre_rc1)).setText(ref.getName());
            ((TextView) view.findViewById(R.id.txt_direccion_rc1)).setText(ref.getAddress());
            ((TextView) view.findViewById(R.id.txt_tel_rc1)).setText(ref.getPhone());
        }
        if (user.getComercialReferences().size() > 1) {
            Reference ref = user.getComercialReferences().get(1);
            ((TextView) view.findViewById(R.id.txt_nombre_rc2)).setText(ref.getName());
            ((TextView) view.findViewById(R.id.txt_direccion_rc2)).setText(ref.getAddress());
            ((TextView) view.findViewById(R.id.txt_tel_rc2)).setText(ref.getPhone());
        }

        // Same pattern for personal references: an empty list leaves both rp slot groups
        // untouched.
        if (user.getPersonalReferences().size() > 0) {
            Reference ref = user.getPersonalReferences().get(0);
            ((TextView) view.findViewById(R.id.txt_nombre_rp1)).setText(ref.getName());
            ((TextView) view.findViewById(R.id.txt_direccion_rp1)).setText(ref.getAddress());
            ((TextView) view.findViewById(R.id.txt_tel_rp1)).setText(ref.getPhone());

        }
        if (user.getPersonalReferences().size() > 1) {
            Reference ref = user.getPersonalReferences().get(1);
            ((TextView) view.findViewById(R.id.txt_nombre_rp2)).setText(ref.getName());
            ((TextView) view.findViewById(R.id.txt_direccion_rp2)).setText(ref.getAddress());
            ((TextView) view.findViewById(R.id.txt_tel_rp2)).setText(ref.getPhone());
        }

        return view;
    }
}
