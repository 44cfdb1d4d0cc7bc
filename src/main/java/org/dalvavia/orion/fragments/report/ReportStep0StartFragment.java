/*
 * Shows the entry screen of the report flow and sends the user down one of two paths that share
 * the report held by the activity's helper. The new-report button resets that report, flags it as
 * new and pushes the date and time step. The update button only flags the report as not new and
 * pushes the screen that looks up an existing report. When the device has no magnetic field
 * sensor, the intro text is replaced by an apology and the box holding both buttons is hidden, so
 * neither path can start.
 */
package org.dalvavia.orion.fragments.report;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.dalvavia.orion.R;

public class ReportStep0StartFragment extends ReportBaseFragment {
    
    
    /**
     * The one shared fragment handed out by newInstance; the first call creates it and later calls
     * return the same object.
     */
    private static ReportStep0StartFragment instance = null;  
    
    public static ReportStep0StartFragment newInstance() {
        if (instance == null) {
            instance = new ReportStep0StartFragment();         
        }
        return instance;
    }
    
    private Button newReportButton, updateReportButton;
    private TextView introText;
    private SensorManager mSensorManager;
    private LinearLayout beginBox;
    
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.report_start, container, false);  
        
        newReportButton = (Button) view.findViewById(R.id.newReportButton);
        newReportButton.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                // Starts a fresh report and marks it as new before moving on.
                activity.getFireballReportHelper().getReport(true);
                activity.getFireballReportHelper().setNewReport(true);
                activity.addFragmentToPath(ReportStep1DateAndTimeFragment.newInstance());
            }
        });
        
        updateReportButton = (Button) view.findViewById(R.id.updateReportButton);
        updateReportButton.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                // Only the flag changes here and the report is not reset, because the update
                // screen fills the helper's report by loading the stored one.
                activity.getFireballReportHelper().setNewReport(false);
                activity.addFragmentToPath(ReportStep0UpdateFragment.newInstance());
            }
        });
        
        mSensorManager = (SensorManager)activity.getSystemService(Context.SENSOR_SERVICE);
        // getDefaultSensor returns null when the device has no sensor of that type. The check runs
        // each time the view is built, so on such a device the buttons are hidden every time this
        // screen appears.
        if (mSensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD) == null) {
            introText = (TextView) view.findViewById(R.id.reportIntro);
            introText.setText("Sorry! Your device does not have the ability to use this feature. Please report your sighting on our web site instead. Thank you!");
            beginBox = (LinearLayout) view.findViewById(R.id.beginBox);
            beginBox.setVisibility(View.GONE);   
        }
        
        return view;   
    }
    
}
