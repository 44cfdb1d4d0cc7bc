/*
 * Collects the observation's local date and time from two picker dialogs into one Calendar. On
 * continue, it writes a local Date and a zone-shifted UTC Date into the shared fireball report and
 * moves to the azimuth step. The pickers call back onDateChange and onTimeChange, each of which
 * sets its part of the calendar and a flag. checkForm enables the continue button only once both
 * flags are true. The single instance is reused, so onCreateView resets the calendar and both
 * flags whenever the view is rebuilt.
 */
package org.dalvavia.orion.fragments.report;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import java.util.Calendar;
import java.util.Date;

import org.dalvavia.orion.R;
import org.dalvavia.orion.fragments.DatePickerFragment;
import org.dalvavia.orion.fragments.TimePickerFragment;

/**
 * The first step of reporting a fireball observation.
 * User chooses both the date and time of the observation.
 * A UTC value is derived from these and stored as well.
 */
public class ReportStep1DateAndTimeFragment
        extends ReportBaseFragment
        implements DatePickerFragment.OnDateChangeListener,
        TimePickerFragment.OnTimeChangeListener {

    /**
     * Shared by newInstance, so every navigation to this step gets the same fragment object and
     * its fields.
     */
    private static ReportStep1DateAndTimeFragment instance = null;

    private EditText inputDate, inputTime;

    private Calendar cal;
    private DatePickerFragment datePicker;
    private TimePickerFragment timePicker;

    private boolean dateSet, timeSet;

    private Button continueButton;

    public ReportStep1DateAndTimeFragment() {
    }

    /**
     * Gets singleton reference of this class
     */
    public static ReportStep1DateAndTimeFragment newInstance() {
        if (instance == null) {
            instance = new ReportStep1DateAndTimeFragment();
        }
        return instance;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.report_step_1_date_and_time, container, false);
        // Starts at the current moment, and each picker callback overwrites only its own fields of
        // this calendar.
        cal = Calendar.getInstance();

        // Setup the date picker
        inputDate = (EditText) view.findViewById(R.id.date);
        datePicker = DatePickerFragment.newInstance(activity.getSupportFragmentManager(), inputDate);
        datePicker.setOnDateChangeListener(this);
        dateSet = false;

        // Setup the time picker
        inputTime = (EditText) view.findViewById(R.id.time);
        timePicker = TimePickerFragment.newInstance(activity.getSupportFragmentManager(), inputTime);
        timePicker.setOnTimeChangeListener(this);
        timeSet = false;

        continueButton = (Button) view.findViewById(R.id.continueStep1);
        continueButton.setEnabled(false);
        continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                activity.getFireballReportHelper().getReport().reportDateLocal = new Date(cal.getTimeInMillis());

                // Try to store UTC date and time as well
                Calendar calUTC = Calendar.getInstance();
                // Subtracts the zone and daylight offsets, in milliseconds, from the local
                // instant: with a ZONE_OFFSET of 3,600,000 (one hour) and a DST_OFFSET of 0, 21:00
                // local is stored as 20:00.
                calUTC.setTimeInMillis(cal.getTimeInMillis() - cal.get(Calendar.ZONE_OFFSET) - cal.get(Calendar.DST_OFFSET));
                activity.getFireballReportHelper().getReport().reportDateUTC = new Date(calUTC.getTimeInMillis());

                activity.addFragmentToPath(ReportStep2DirectionAzimuthFragment.newInstance());
            }
        });

        return view;
    }

    @Override
    public void onTimeChange(int hour, int minute) {
        cal.set(Calendar.HOUR_OF_DAY, hour);
        cal.set(Calendar.MINUTE, minute);
        cal.set(Calendar.SECOND, 0);

        timeSet = true;
        checkForm();
    }

    @Override
    public void onDateChange(int year, int month, int day) {
        cal.set(Calendar.YEAR, year);
        cal.set(Calendar.MONTH, month);
        cal.set(Calendar.DATE, day);

        dateSet = true;
        checkForm();
    }

    /**
     * Only ever enables the button; once both pickers have reported, it stays enabled until
     * onCreateView runs again and disables it.
     */
    public void checkForm() {
        if (dateSet && timeSet) {
            continueButton.setEnabled(true);
        }
    }
}
