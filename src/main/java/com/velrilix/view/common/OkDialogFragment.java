/*
 * Shows an alert whose title and message are string resource ids stored in the fragment arguments.
 * Building it through newInstance lets the dialog be rebuilt after recreation, and OK just closes
 * it.
 */
package com.velrilix.view.common;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.velrilix.R;

/**
 * An alert with a title, a message and an OK button that closes it.
 */
public class OkDialogFragment extends DialogFragment {

    private static final String ARG_TITLE = "title";
    private static final String ARG_MESSAGE = "message";

    /**
     * Both ints are string resource ids, not text, and are resolved only when the dialog is built.
     */
    public static OkDialogFragment newInstance(int title, int message) {
        OkDialogFragment dialogFragment = new OkDialogFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_TITLE, title);
        args.putInt(ARG_MESSAGE, message);
        dialogFragment.setArguments(args);
        return dialogFragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // The int overloads of setTitle and setMessage look the resource up, so an id that does
        // not exist fails here.
        builder.setTitle(getArguments().getInt(ARG_TITLE));
        builder.setMessage(getArguments().getInt(ARG_MESSAGE));
        // A null listener just closes the dialog.
        builder.setPositiveButton(R.string.aceptar, null);
        return builder.create();
    }
}
