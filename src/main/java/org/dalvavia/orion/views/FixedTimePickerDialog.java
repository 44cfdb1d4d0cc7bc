package org.dalvavia.orion.views;

import android.app.TimePickerDialog;
import android.content.Context;

import java.util.Calendar;

/**
 * A TimePickerDialog that opens at the time of day held in a Calendar.
 */
public class FixedTimePickerDialog extends TimePickerDialog {

    /**
     * @param cal the time the picker starts at
     * @param context the context the dialog runs in
     * @param listener told the chosen time when the user sets it
     * @param is24HourView true for a 24 hour clock
     */
    public FixedTimePickerDialog(Calendar cal, Context context, OnTimeSetListener listener, boolean is24HourView) {
        super(context, listener, cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE), is24HourView);
    }
}
