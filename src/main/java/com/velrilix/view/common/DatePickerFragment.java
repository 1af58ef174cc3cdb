/*
 * Shows a date dialog that opens at a given date and forwards the chosen year, month and day to
 * the host activity through DateListener. The date travels in the fragment arguments, so
 * newInstance must be used instead of the constructor.
 */
package com.velrilix.view.common;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.widget.DatePicker;

import java.util.Calendar;
import java.util.Date;

/**
 * A date picker opened at the given date. The chosen date goes to the host activity, which must
 * implement {@link DateListener}.
 */
public class DatePickerFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {

    private static final String ARG_DATE = "date";

    public static DatePickerFragment newInstance(Date date) {
        DatePickerFragment fragment = new DatePickerFragment();
        Bundle args = new Bundle();
        // Kept in the arguments so the date survives the fragment being recreated, for example on
        // rotation.
        args.putSerializable(ARG_DATE, date);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Calendar calendar = Calendar.getInstance();
        // The date must not be null, since Calendar.setTime throws on null.
        calendar.setTime((Date) getArguments().getSerializable(ARG_DATE));
        // Calendar.MONTH is zero-based, and the dialog takes it and returns it that way.
        return new DatePickerDialog(getActivity(), this, calendar.get(Calendar.YEAR),
                calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
    }

    /**
     * Throws ClassCastException if the host activity does not implement DateListener.
     */
    @Override
    public void onDateSet(DatePicker view, int year, int month, int day) {
        ((DateListener) getActivity()).onDateSet(year, month, day);
    }
}
