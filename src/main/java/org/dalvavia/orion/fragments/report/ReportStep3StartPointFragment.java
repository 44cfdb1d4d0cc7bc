/*
 * Captures the start point of the current pass: the live compass azimuth and pitch are shown as
 * hints in two read-only fields. On continue, they are stored in the report helper at the index
 * for the current pass before moving to the end point step. onResume registers this fragment with
 * the activity's sensor helper, starts the sensors and rebuilds the form, and onPause stops the
 * sensors and clears the listener. The same instance is shown once per pass, so the title and
 * fields are reset on every resume.
 */
package org.dalvavia.orion.fragments.report;

import android.graphics.Color;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.text.DecimalFormat;

import org.dalvavia.orion.R;
import org.dalvavia.orion.helpers.SensorHelper;

/**
 * The third step of reporting a fireball observation.
 * Shows the user's current azimuth (degrees) and elevation in non-editable fields.
 * When the user continues, the current azimuth and elevation are saved as the
 * start point of the current pass in the report helper instance.
 */
public class ReportStep3StartPointFragment
        extends ReportBaseFragment implements SensorHelper.CompassListener {

    private static ReportStep3StartPointFragment instance = null;
    private TextView titleStep3;
    private EditText start_azimuth, start_elevation;
    private Button backStep3, continueStep3;

    private SensorHelper compass = null;

    private String currentCardinalDirection = "";
    private float currentSensorAzimuth = 0;
    private float currentSensorPitch = 0;

    private DecimalFormat df = new DecimalFormat("0.00");
    private char degree = (char) 0x00B0;

    public ReportStep3StartPointFragment() {
    }

    /**
     * Gets singleton reference of this class
     */
    public static ReportStep3StartPointFragment newInstance() {
        if (instance == null) {
            instance = new ReportStep3StartPointFragment();
        }
        return instance;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.report_step_3_start_point, container, false);

        titleStep3 = (TextView) view.findViewById(R.id.titleStep3);
        // The layout's original title, still holding its {counter} placeholder, is kept in the
        // view's tag so each pass can fill it in afresh; replacing in the text itself would lose
        // the placeholder after the first pass.
        titleStep3.setTag(titleStep3.getText().toString());

        start_azimuth = (EditText) view.findViewById(R.id.start_azimuth);
        start_elevation = (EditText) view.findViewById(R.id.start_elevation);

        backStep3 = (Button) view.findViewById(R.id.backStep3);
        continueStep3 = (Button) view.findViewById(R.id.continueStep3);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Instantiate compass (if needed)
        if (compass == null) {
            compass = activity.getSensorHelper();
        }
        // Register compass listener to pickup updates from available sensors
        compass.setCompassListener(this);
        compass.startSensors();
        // Runs on every resume rather than once in onCreateView, so the title counter and cleared
        // fields follow the current pass.
        setupForm();
    }

    @Override
    public void onPause() {
        super.onPause();
        if (compass != null) {
            compass.stopSensors();
            compass.setCompassListener(null);
        }
    }

    @Override
    public void onCompassUpdate(float azimuth, float pitch, float roll, String orientation) {
        currentSensorAzimuth = azimuth;
        // Pitch is the value shown and saved as the start elevation.
        currentSensorPitch = pitch;
        currentCardinalDirection = orientation;

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // We do not read values from textviews here, only write.
                start_azimuth.setHint(df.format(currentSensorAzimuth) + degree + " " + currentCardinalDirection);
                // Elevation shows the pitch with the same two-decimal format but without a
                // cardinal direction.
                start_elevation.setHint(df.format(currentSensorPitch) + degree);
            }
        });
    }

    @Override
    public void onLocationUpdate(double lat, double lon) {

    }

    public void setupForm() {

        // With a pass count of 2, every {counter} in the saved title becomes 2.
        titleStep3.setText(titleStep3.getTag().toString().replace("{counter}", String.valueOf(activity.getFireballReportHelper().getPassCount())));

        // No input type and no focus make the field a display only; the sensor reading lives in
        // the hint, and the text and any error are cleared.
        start_azimuth.setInputType(InputType.TYPE_NULL);
        start_azimuth.setFocusable(false);
        start_azimuth.setError(null);
        start_azimuth.setText(null);
        start_azimuth.setHintTextColor(Color.BLACK);

        start_elevation.setInputType(InputType.TYPE_NULL);
        start_elevation.setFocusable(false);
        start_elevation.setError(null);
        start_elevation.setText(null);
        start_elevation.setHintTextColor(Color.BLACK);

        backStep3.setEnabled(true);
        backStep3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                activity.getFireballReportHelper().resetPoints();
                activity.popBackStack();
            }
        });

        continueStep3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (compass != null) {
                    compass.stopSensors();
                }
                // Pass counts start at 1 while the helper's indexes start at 0, so pass 1 stores
                // into index 0 and pass 3 into index 2.
                activity.getFireballReportHelper().setStartPoint(activity.getFireballReportHelper().getPassCount() - 1, currentSensorAzimuth);
                activity.getFireballReportHelper().setStartElevation(activity.getFireballReportHelper().getPassCount() - 1, currentSensorPitch);
                activity.addFragmentToPath(ReportStep4EndPointFragment.newInstance());
            }
        });
    }

}
