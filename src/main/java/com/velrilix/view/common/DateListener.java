package com.velrilix.view.common;

/**
 * Implemented by an activity that opens {@link DatePickerFragment} or {@link TimePickerFragment}
 * to receive the chosen values. The month is zero-based, as in Calendar.
 */
public interface DateListener {

    void onDateSet(int year, int month, int day);

    void onTimeSet(int hourOfDay, int minute);
}
