/*
 * Records the azimuth of the right edge of the observer's field of view from live compass
 * readings. onResume registers the fragment as the SensorHelper listener and starts the sensors.
 * Each compass update stores the yaw and cardinal direction, shows them as the field's hint on the
 * UI thread, and enables Continue. Continue stops the sensors and writes the last yaw into the
 * session. It then goes to the capture step if a location is already known, otherwise to the
 * location step. Location updates that arrive here are passed to the observing helper so the
 * location screen can be skipped.
 */
package org.dalvavia.orion.fragments.observing;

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

public class ObservingStep3FovRightFragment extends ObservingBaseFragment implements SensorHelper.CompassListener {
    /**
     * Holds the one object that newInstance hands out, so every navigation to this step reuses the
     * same fragment and its fields.
     */
    private static ObservingStep3FovRightFragment instance = null;
    private Button backMeteorStep3;
    private Button continueMeteorStep3;
    private SensorHelper compass = null;
    private String currentCardinalDirection = "";
    /**
     * Latest yaw from the sensor callback, read by the hint update and the Continue click; it
     * stays 0 until the first update arrives.
     */
    private float currentSensorAzimuth = 0;
    private EditText rightmost_fov_az;
    /**
     * Formats to two decimals, for example 123.456 becomes "123.46".
     */
    private DecimalFormat df = new DecimalFormat("0.00");
    private char degree = (char) 0x00B0;

    public ObservingStep3FovRightFragment() {
    }

    /**
     * Creates the fragment on the first call only and returns that same object on later calls.
     */
    public static ObservingStep3FovRightFragment newInstance() {
        if (instance == null) {
            instance = new ObservingStep3FovRightFragment();
        }

        return instance;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.observing_step_3_fov_right, container, false);
        rightmost_fov_az = (EditText) view.findViewById(R.id.rightmost_fov_az);
        // Makes the field display-only: no keyboard and no focus, with the reading shown through
        // the hint while the text stays empty.
        rightmost_fov_az.setInputType(InputType.TYPE_NULL);
        rightmost_fov_az.setFocusable(false);
        rightmost_fov_az.setError(null);
        rightmost_fov_az.setText(null);
        rightmost_fov_az.setHintTextColor(Color.BLACK);
        // A touch restarts the sensors if they are stopped and disables Continue until a fresh
        // reading arrives; returning false leaves the touch unconsumed.
        rightmost_fov_az.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                if (!compass.isRunning()) {
                    continueMeteorStep3.setEnabled(false);
                    if (compass != null) {
                        compass.startSensors();
                    }
                }
                return false;
            }
        });
        backMeteorStep3 = (Button) view.findViewById(R.id.backMeteorStep3);
        backMeteorStep3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.popBackStack();
            }
        });
        continueMeteorStep3 = (Button) view.findViewById(R.id.continueMeteorStep3);
        // Continue stays disabled until the first compass update enables it.
        continueMeteorStep3.setEnabled(false);
        continueMeteorStep3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (compass != null) {
                    compass.stopSensors();
                }
                // Saves the last yaw received before the click, not a new reading taken at the
                // click.
                activity.getMeteorObservingHelper().getSession().fieldOfVisionRightAzimuth = currentSensorAzimuth;
                if (activity.getMeteorObservingHelper().isLocationSet())
                    activity.addFragmentToPath(ObservingStep4CaptureFragment.newInstance());
                else
                    activity.addFragmentToPath(ObservingStep3_2LocationFragment.newInstance());
            }
        });

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // The SensorHelper is taken from the activity once and kept for later resumes.
        if (compass == null) compass = activity.getSensorHelper();
        compass.setCompassListener(this);
        compass.startSensors();

        // After a resume, Continue waits again for a fresh reading before it can be used.
        continueMeteorStep3.setEnabled(false);
    }

    @Override
    public void onPause() {
        super.onPause();

        if (compass != null) {
            compass.stopSensors();
            // Clearing the listener stops callbacks from reaching this fragment while it is
            // paused.
            compass.setCompassListener(null);
        }
    }

    @Override
    public void onCompassUpdate(float yaw, float pitch, float roll, String cardinal) {
        currentSensorAzimuth = yaw;
        currentCardinalDirection = cardinal;

        // Widget changes are posted to the UI thread; for example yaw 87.5 with cardinal "E" gives
        // the hint "87.50° E".
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                rightmost_fov_az.setHint(df.format(currentSensorAzimuth) + degree + " " + currentCardinalDirection);
                if (!continueMeteorStep3.isEnabled())
                    continueMeteorStep3.setEnabled(true);
            }
        });
    }

    @Override
    public void onLocationUpdate(double latitude, double longitude) {
        activity.getMeteorObservingHelper().setLocation(latitude, longitude);
    }
}
