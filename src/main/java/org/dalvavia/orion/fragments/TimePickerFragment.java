/*
 * A dialog fragment that turns an EditText into a field where the user taps to pick a time. The
 * newInstance overloads fill in the default "HH:mm" format and the current hour and minute.
 * setEditText makes the field non-editable, keeps the format in the field's tag, and opens the
 * picker on click or focus. The picked time is kept in a Calendar: onTimeSet stores it, shows it
 * as the field's hint and tells an optional listener. getTime formats the stored time to be read
 * back.
 */
package org.dalvavia.orion.fragments;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.text.InputType;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.EditText;
import android.widget.TimePicker;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.dalvavia.orion.views.FixedTimePickerDialog;

public class TimePickerFragment extends DialogFragment implements TimePickerDialog.OnTimeSetListener {

	private FragmentManager manager;
	private OnTimeChangeListener listener = null;
	private EditText editText;
	/**
	 * The date part comes from the moment the fragment was created; setTime changes only the hour,
	 * minute and seconds.
	 */
	private Calendar cal = Calendar.getInstance();
	private final static String defaultTimeFormat = "HH:mm";
	
	public static final TimePickerFragment newInstance(FragmentManager manager, EditText editText) {
		return newInstance(manager, editText, defaultTimeFormat);
	}
	
	public static final TimePickerFragment newInstance(FragmentManager manager, EditText editText, String format) {
		Calendar cal = Calendar.getInstance();
		return newInstance(manager, editText, format, cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE));
	}
	
	public static final TimePickerFragment newInstance(FragmentManager manager, final EditText editText, String format, int hourOfDay, int minute) {
		final TimePickerFragment f = new TimePickerFragment();
		f.setFragmentManager(manager);
		f.setEditText(editText, format);
		f.setTime(hourOfDay, minute);
		return f;
	}
	
	public void setFragmentManager(FragmentManager manager) {
		this.manager = manager;
	}
	
	public void setEditText(final EditText editText, String format) {
		// No input type and no focus keep the soft keyboard from opening. The focus listener also
		// turns any focus into a click, which opens the picker.
		editText.setInputType(InputType.TYPE_NULL);
		editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					editText.performClick();
				}
			}
		});
		editText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The manager must be set before the first click, because show needs it. The picker
				// is added at once, so a quick second tap does not add it again.
				if (!isAdded()) {
					show(manager, "timePicker");
					manager.executePendingTransactions();
				}
			}
		});
		// The format is kept in the view's tag, where updateEditText reads it back.
		editText.setTag(format);
		editText.setError(null);
		// The text stays empty; the chosen time is shown as the hint instead.
		editText.setText(null);
		editText.setFocusable(false);
		this.editText = editText;
	}
	
	public void setOnTimeChangeListener(OnTimeChangeListener listener) {
		this.listener = listener;
	}
	
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// The dialog opens at the stored time, in 24-hour mode when the device is set to that.
		return new FixedTimePickerDialog(cal, getActivity(), this, DateFormat.is24HourFormat(getActivity()));
	}
	
	/**
	 * The value is stored and shown before the listener is told, so a listener that calls getTime
	 * already sees the new time.
	 */
	public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
		setTime(hourOfDay, minute);
		updateEditText();
		if (listener != null) {
			listener.onTimeChange(hourOfDay, minute);
		}
	}
	
	public void setTime(int hourOfDay, int minute) {
		// Example: on a calendar holding 14:32:48, setTime(7, 5) gives 07:05:00 on the same day.
		// The seconds are set to zero.
		cal.set(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH), hourOfDay, minute, 0);
	}
	
	public void updateEditText() {
		if (editText != null) {
			editText.setError(null);
			editText.setText(null);
			editText.setHintTextColor(Color.BLACK);
			// Formats in the device locale for display. For example, "HH:mm" after setTime(9, 30)
			// gives the hint "09:30".
			editText.setHint(new SimpleDateFormat(editText.getTag().toString(), Locale.getDefault()).format(new Date(cal.getTimeInMillis())));
		}
	}
	
	public String getTime() {
		return getTime(defaultTimeFormat);
	}
	
	public String getTime(String format) {
		// Latin digits whatever the device's language, so the text can be read back and sent.
		return new SimpleDateFormat(format, Locale.US).format(new Date(cal.getTimeInMillis()));
	}
	
	
	public interface OnTimeChangeListener {
		public void onTimeChange(int hourOfDay, int minute);
	}

}
