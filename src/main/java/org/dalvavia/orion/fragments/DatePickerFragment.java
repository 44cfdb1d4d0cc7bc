/*
 * Turns an EditText into a date field backed by a picker dialog. The field is made unable to take
 * typed input and unable to take focus, and a tap shows this dialog fragment through the stored
 * FragmentManager. A chosen date goes into a Calendar, then into the field's hint in the pattern
 * kept in the field's tag, and then to an optional listener. The newInstance overloads all end in
 * the one that sets the manager, the field and the first date, in that order. getDate reads the
 * same Calendar in any pattern.
 */
package org.dalvavia.orion.fragments;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.text.InputType;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.dalvavia.orion.views.FixedDatePickerDialog;

public class DatePickerFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {

    /**
     * Holds the current date for the dialog, the hint and getDate.
     */
    private Calendar cal = Calendar.getInstance();

    private EditText editText;

    private OnDateChangeListener listener;

    private FragmentManager manager;

    public static final DatePickerFragment newInstance(FragmentManager manager, EditText editText) {
        return newInstance(manager, editText, "MMM dd, yyyy");
    }

    /**
     * Seeds the picker with the device's current year, month and day.
     */
    public static final DatePickerFragment newInstance(FragmentManager manager, EditText editText, String format) {
        Calendar cal = Calendar.getInstance();
        return newInstance(manager, editText, format, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
    }

    /**
     * Month is zero-based, as in Calendar, because it is passed straight to Calendar.set.
     */
    public static final DatePickerFragment newInstance(FragmentManager manager, EditText editText, String format, int year, int month, int day) {
        DatePickerFragment f = new DatePickerFragment();
        f.setFragmentManager(manager);
        f.setEditText(editText, format);
        f.setDate(year, month, day);
        return f;
    }

    public void setFragmentManager(FragmentManager manager) {
        this.manager = manager;
    }

    public void setEditText(final EditText editText, String format) {
        // TYPE_NULL keeps the soft keyboard from opening, so the date can only be entered through
        // the picker.
        editText.setInputType(InputType.TYPE_NULL);
        // If the field gains focus, it acts as if tapped, which opens the picker.
        editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus)
                    editText.performClick();
            }
        });
        editText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Uses the manager from setFragmentManager, which must be set before the field is
                // tapped. The picker is added at once, so a quick second tap does not add it again.
                if (!isAdded()) {
                    DatePickerFragment.this.show(manager, "datePicker");
                    manager.executePendingTransactions();
                }
            }
        });
        // The pattern is kept on the field itself. updateEditText reads it back from there, so
        // setEditText must run before any date is shown.
        editText.setTag(format);
        editText.setError(null);
        editText.setText(null);
        editText.setFocusable(false);
        this.editText = editText;
    }

    public void setOnDateChangeListener(OnDateChangeListener listener) {
        this.listener = listener;
    }

    /**
     * The dialog is built from cal, so reopening it shows the last chosen date, not today.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // create dialog using our custom date picker class
        return new FixedDatePickerDialog(cal, getActivity(), this);
    }

    /**
     * React to date selection
     * @param view - the PickerDialog view
     * @param year - year
     * @param month - month
     * @param day - day of month
     */
    @Override
    public void onDateSet(DatePicker view, int year, int month, int day) {

        // The date is stored first so that the hint and the listener both reflect the new value.
        setDate(year, month, day);
        updateEditText();

        if (listener != null) {
            listener.onDateChange(year, month, day);
        }
    }

    /**
     * Calendar is lenient by default, so an out-of-range day rolls over. Month 1 (February) with
     * day 30 in a non-leap year becomes March 2.
     */
    public void setDate(int year, int month, int day) {
        cal.set(year, month, day);
    }

    /**
     * The text is cleared and the date is shown as a black hint. The field's own text therefore
     * stays empty, and callers must use getDate to read the value.
     */
    public void updateEditText() {
        if (editText != null) {
            editText.setError(null);
            editText.setText(null);
            editText.setHintTextColor(Color.BLACK);
            editText.setHint(new SimpleDateFormat(editText.getTag().toString(), Locale.getDefault()).format(new Date(cal.getTimeInMillis())));
        }
    }

    /**
     * Default pattern gives year-month-day with zero padding.
     */
    public String getDate() {
        return getDate("yyyy-MM-dd");
    }

    public String getDate(String format) {
        // Latin digits whatever the device's language, so the text can be read back and sent.
        return new SimpleDateFormat(format, Locale.US).format(new Date(cal.getTimeInMillis()));
    }

    /**
     * The month passed here is zero-based, as in Calendar and DatePicker.
     */
    public interface OnDateChangeListener {
        void onDateChange(int year, int month, int day);
    }
}
