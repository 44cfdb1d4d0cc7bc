/*
 * Captures the end point of the current pass and decides where the report goes next. Like the
 * start point step, onResume registers with the activity's sensor helper, starts the sensors and
 * resets the form, while sensor callbacks keep the latest azimuth and pitch and show them as
 * hints. On continue, the end azimuth and pitch are stored at the current pass's index and the
 * pass count is advanced. The step 3 intro is shown again until the count passes the configured
 * number of passes; after that the count goes back to 1, the helper processes all start and end
 * points and the velocity step follows.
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

import org.dalvavia.orion.Constants;
import org.dalvavia.orion.R;
import org.dalvavia.orion.helpers.SensorHelper;

/**
 * The fourth step of reporting a fireball observation.
 * Shows the user's current azimuth (degrees) and elevation in non-editable fields.
 * When the user continues, the current azimuth and elevation are saved as the
 * end point of the current pass in the report helper instance.
 * Once all three passes have completed, the start and end points are processed
 * and the report moves on to the next step.
 */
public class ReportStep4EndPointFragment
        extends ReportBaseFragment implements SensorHelper.CompassListener {

    private static ReportStep4EndPointFragment instance = null;
    private TextView titleStep4;
    private EditText end_azimuth, end_elevation;
    private Button backStep4, continueStep4;

    private SensorHelper compass = null;

    private String currentCardinalDirection = "";
    private float currentSensorAzimuth = 0;
    private float currentSensorPitch = 0;

    private DecimalFormat df = new DecimalFormat("0.00");
    private char degree = (char) 0x00B0;

    public ReportStep4EndPointFragment() {
    }

    /**
     * Gets singleton reference of this class
     */
    public static ReportStep4EndPointFragment newInstance() {
        if (instance == null) {
            instance = new ReportStep4EndPointFragment();
        }
        return instance;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.report_step_4_end_point, container, false);

        titleStep4 = (TextView) view.findViewById(R.id.titleStep4);
        // Keeps the untouched title, with its {counter} placeholder, as a tag so setupForm can
        // rebuild the title from it on each pass.
        titleStep4.setTag(titleStep4.getText().toString());

        end_azimuth = (EditText) view.findViewById(R.id.end_azimuth);
        end_elevation = (EditText) view.findViewById(R.id.end_elevation);

        backStep4 = (Button) view.findViewById(R.id.backStep4);
        continueStep4 = (Button) view.findViewById(R.id.continueStep4);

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
        // Rebuilt on each resume because this same instance is shown again for every pass.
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
        currentSensorPitch = pitch;
        currentCardinalDirection = orientation;

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // We do not read values from textviews here, only write.
                end_azimuth.setHint(df.format(currentSensorAzimuth) + degree + " " + currentCardinalDirection);
                end_elevation.setHint(df.format(currentSensorPitch) + degree);
            }
        });
    }

    @Override
    public void onLocationUpdate(double lat, double lon) {

    }

    public void setupForm() {

        // On pass 3, each {counter} in the saved title becomes 3.
        titleStep4.setText(titleStep4.getTag().toString().replace("{counter}", String.valueOf(activity.getFireballReportHelper().getPassCount())));

        // The field only displays: it takes no keyboard input or focus, and its text and error are
        // cleared so the hint with the live reading shows.
        end_azimuth.setInputType(InputType.TYPE_NULL);
        end_azimuth.setFocusable(false);
        end_azimuth.setError(null);
        end_azimuth.setText(null);
        end_azimuth.setHintTextColor(Color.BLACK);

        end_elevation.setInputType(InputType.TYPE_NULL);
        end_elevation.setFocusable(false);
        end_elevation.setError(null);
        end_elevation.setText(null);
        end_elevation.setHintTextColor(Color.BLACK);

        backStep4.setEnabled(true);
        backStep4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                activity.getFireballReportHelper().resetPoints();
                activity.popBackStack();
            }
        });

        continueStep4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (compass != null) {
                    compass.stopSensors();
                }
                // The index is the pass count minus one, matching the index the start point step
                // used for the same pass.
                activity.getFireballReportHelper().setEndPoint(activity.getFireballReportHelper().getPassCount() - 1, currentSensorAzimuth);
                activity.getFireballReportHelper().setEndElevation(activity.getFireballReportHelper().getPassCount() - 1, currentSensorPitch);
                // Advancing the count here is what moves the intro and start point steps on to the
                // next pass when they resume.
                activity.getFireballReportHelper().setPassCount(activity.getFireballReportHelper().getPassCount() + 1);
                // If NUM_REPORT_PASSES were 3, finishing pass 3 raises the count to 4, which is
                // greater, so processing runs; after passes 1 and 2 the counts 2 and 3 send the
                // user back to the intro.
                if (activity.getFireballReportHelper().getPassCount() > Constants.NUM_REPORT_PASSES) {
                    // Resetting to 1 leaves the helper ready for pass 1 the next time the intro
                    // and point steps are used.
                    activity.getFireballReportHelper().setPassCount(1);
                    activity.getFireballReportHelper().processStartAndEnd();
                    activity.addFragmentToPath(ReportStep5VelocityFragment.newInstance());
                } else {
                    activity.addFragmentToPath(ReportStep3IntroFragment.newInstance());
                }

            }
        });
    }

}
