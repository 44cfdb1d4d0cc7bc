package org.dalvavia.orion.views;

import android.app.DatePickerDialog;
import android.content.Context;

import java.util.Calendar;

/**
 * A DatePickerDialog that opens at the date held in a Calendar.
 */
public class FixedDatePickerDialog extends DatePickerDialog {

    /**
     * @param cal the date the picker starts at
     * @param context the context the dialog runs in
     * @param listener told the chosen date when the user sets it
     */
    public FixedDatePickerDialog(Calendar cal, Context context, OnDateSetListener listener) {
        super(context, listener, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
    }
}
