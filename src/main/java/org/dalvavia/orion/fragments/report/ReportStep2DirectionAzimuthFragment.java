/*
 * Shows the live compass heading for the direction the user faces and, on continue, copies the
 * latest azimuth and pitch into the report before moving to the step 3 intro. onResume takes the
 * activity's sensor helper, registers this fragment as its listener and starts the sensors, while
 * onPause stops them and clears the listener. Sensor callbacks keep overwriting the current
 * azimuth, pitch and direction fields and post a UI update, so continue saves whichever reading
 * arrived last. Location callbacks are passed straight to the report helper.
 */
package org.dalvavia.orion.fragments.report;

import android.graphics.Color;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import java.text.DecimalFormat;

import org.dalvavia.orion.R;
import org.dalvavia.orion.helpers.SensorHelper;

/**
 * The second step of reporting a fireball observation.
 * Shows the user's current azimuth (degrees) in the non-editable azimuth field.
 * When the user continues, the current azimuth and pitch are saved into the report.
 */
public class ReportStep2DirectionAzimuthFragment
        extends ReportBaseFragment implements SensorHelper.CompassListener {

    private static ReportStep2DirectionAzimuthFragment instance = null;
    private EditText facing_azimuth;
    private Button backStep2, continueStep2;

    /**
     * Taken lazily from the activity in onResume and kept for later visits, since this fragment is
     * a single reused instance.
     */
    private SensorHelper compass = null;

    private String currentCardinalDirection = "";
    private float currentSensorAzimuth = 0;
    private float currentSensorPitch = 0;

    /**
     * Two fixed decimals for display only: an azimuth of 123.456 shows as 123.46, while the saved
     * values keep full float precision.
     */
    private DecimalFormat df = new DecimalFormat("0.00");
    private char degree = (char) 0x00B0;

    public ReportStep2DirectionAzimuthFragment() {
    }

    /**
     * Gets singleton reference of this class
     */
    public static ReportStep2DirectionAzimuthFragment newInstance() {
        if (instance == null) {
            instance = new ReportStep2DirectionAzimuthFragment();
        }
        return instance;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.report_step_2_direction_azimuth, container, false);

        facing_azimuth = (EditText) view.findViewById(R.id.facing_azimuth);
        // No input type and no focus keep the keyboard away, so the field acts as a read-only
        // display whose hint carries the heading.
        facing_azimuth.setInputType(InputType.TYPE_NULL);
        facing_azimuth.setFocusable(false);
        facing_azimuth.setError(null);
        facing_azimuth.setText(null);
        facing_azimuth.setHintTextColor(Color.BLACK);
        // Touching the field restarts the sensors if they are not running, and returning false
        // leaves the touch unconsumed for normal handling.
        facing_azimuth.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                if (!compass.isRunning() && compass != null) {
                    compass.startSensors();
                }
                return false;
            }
        });

        backStep2 = (Button) view.findViewById(R.id.backStep2);
        backStep2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                activity.popBackStack();
            }
        });

        continueStep2 = (Button) view.findViewById(R.id.continueStep2);
        continueStep2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (compass != null) {
                    compass.stopSensors();
                }
                activity.getFireballReportHelper().getReport().lookingAzimuth = currentSensorAzimuth;
                // Pitch from the compass is stored as the report's altitude, and the azimuth as
                // the looking direction.
                activity.getFireballReportHelper().getReport().altitude = currentSensorPitch;
                activity.addFragmentToPath(ReportStep3IntroFragment.newInstance());
            }
        });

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
    }

    @Override
    public void onPause() {
        super.onPause();
        if (compass != null) {
            compass.stopSensors();
            // Clearing the listener keeps callbacks from reaching this fragment while it is not in
            // the foreground.
            compass.setCompassListener(null);
        }
    }

    @Override
    public void onCompassUpdate(float azimuth, float pitch, float roll, String orientation) {
        // Always track since this might be clicked at any current time.
        currentSensorAzimuth = azimuth;
        currentSensorPitch = pitch;
        currentCardinalDirection = orientation;

        // View changes are posted to the UI thread, and the runnable reads the fields when it
        // runs, so it shows the newest reading rather than the one from this call.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // We do not read values from textviews here, only write.
                facing_azimuth.setHint(df.format(currentSensorAzimuth) + degree + " " + currentCardinalDirection);
            }
        });

    }

    @Override
    public void onLocationUpdate(double lat, double lon) {
        activity.getFireballReportHelper().setLocation(lat, lon);
    }
}
