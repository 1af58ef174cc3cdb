/*
 * Shows a time dialog that opens at a given moment and forwards the chosen hour and minute to the
 * host activity through DateListener. The moment travels in the fragment arguments, so newInstance
 * must be used instead of the constructor.
 */
package com.velrilix.view.common;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.format.DateFormat;
import android.widget.TimePicker;

import java.util.Calendar;
import java.util.Date;

/**
 * A time picker opened at the given moment. The chosen time goes to the host activity, which must
 * implement {@link DateListener}.
 */
public class TimePickerFragment extends DialogFragment implements TimePickerDialog.OnTimeSetListener {

    private static final String ARG_DATE = "date";

    public static TimePickerFragment newInstance(Date date) {
        TimePickerFragment fragment = new TimePickerFragment();
        Bundle args = new Bundle();
        // Kept in the arguments so the moment survives the fragment being recreated.
        args.putSerializable(ARG_DATE, date);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Calendar calendar = Calendar.getInstance();
        // The date must not be null, since Calendar.setTime throws on null. Only its hour and
        // minute are used.
        calendar.setTime((Date) getArguments().getSerializable(ARG_DATE));
        // The device setting decides between a 24-hour and a 12-hour dial. Either way, hourOfDay
        // comes back as 0 to 23, so 2:30 PM arrives as 14 and 30.
        return new TimePickerDialog(getActivity(), this, calendar.get(Calendar.HOUR_OF_DAY),
                calendar.get(Calendar.MINUTE), DateFormat.is24HourFormat(getActivity()));
    }

    /**
     * Throws ClassCastException if the host activity does not implement DateListener.
     */
    @Override
    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
        ((DateListener) getActivity()).onTimeSet(hourOfDay, minute);
    }
}
