/*
 * Records the azimuth of the left edge of the field of view, using the compass. The activity's
 * SensorHelper sends readings to onCompassUpdate, which keeps the latest azimuth and cardinal
 * direction and shows them in the field's hint on the UI thread. Continue stays disabled until the
 * first reading arrives. Continue stops the sensors, saves the latest azimuth in the session and
 * opens step 3. The sensors start in onResume and stop in onPause, and location updates are passed
 * to the observing helper.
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

public class ObservingStep2FovLeftFragment extends ObservingBaseFragment implements SensorHelper.CompassListener {
	
	private static ObservingStep2FovLeftFragment instance = null;
	private EditText leftmost_fov_az;
	private Button backMeteorStep2, continueMeteorStep2;
	private SensorHelper compass = null;
    /**
     * Two decimals: an azimuth of 123.456 is shown as "123.46".
     */
    private DecimalFormat df = new DecimalFormat("0.00");
    private String currentCardinalDirection = "";
    /**
     * The last reading. It is written by the sensor callback and read both by the UI runnable and
     * by Continue.
     */
    private float currentSensorAzimuth = 0;
    /**
     * The degree sign, placed between the number and the direction in the hint.
     */
    private final char degree = (char) 0x00B0;
	
	public static ObservingStep2FovLeftFragment newInstance() {
		if (instance == null) {
			instance = new ObservingStep2FovLeftFragment();
		}
		return instance;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.observing_step_2_fov_left, container, false);
		
		leftmost_fov_az = (EditText) view.findViewById(R.id.leftmost_fov_az);
		leftmost_fov_az.setInputType(InputType.TYPE_NULL);
		leftmost_fov_az.setFocusable(false);
		leftmost_fov_az.setError(null);
		leftmost_fov_az.setText(null);
		leftmost_fov_az.setHintTextColor(Color.BLACK);
		// A touch starts the sensors again if they stopped, and disables Continue until a new
		// reading arrives. It returns false so the touch is not consumed.
		leftmost_fov_az.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (!compass.isRunning()) {
					continueMeteorStep2.setEnabled(false);
					if (compass != null) compass.startSensors();
				}
				return false;
			}
		});
		
		backMeteorStep2 = (Button) view.findViewById(R.id.backMeteorStep2);
		backMeteorStep2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				activity.popBackStack();
			}
		});
		
		continueMeteorStep2 = (Button) view.findViewById(R.id.continueMeteorStep2);
		continueMeteorStep2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (compass != null) compass.stopSensors();
				// Saves the reading held at the moment of the click, after the sensors have
				// stopped.
				activity.getMeteorObservingHelper().getSession().fieldOfVisionLeftAzimuth = currentSensorAzimuth;
				activity.addFragmentToPath(ObservingStep3FovRightFragment.newInstance());
			}
		});
		
		return view;
	}
		
	@Override
	public void onResume() {
		super.onResume();
		// The helper is taken from the activity once and kept for later resumes.
		if (compass == null) {
			compass = activity.getSensorHelper();
		}
		compass.setCompassListener(this);
		compass.startSensors();
		// Disabled on every resume, so Continue waits for a reading from this run of the sensors.
		continueMeteorStep2.setEnabled(false);
	}
	
	@Override
	public void onPause() {
		super.onPause();
		if (compass != null) {
			compass.stopSensors();
			// The sensors stop and the listener is cleared when the screen pauses; onResume sets
			// both again.
			compass.setCompassListener(null);
		}
	}
	
	@Override
	public void onCompassUpdate(float azimuth, float pitch, float roll, String cardinal) {
		currentSensorAzimuth = azimuth;
		currentCardinalDirection = cardinal;
		// The view changes go through runOnUiThread because they must happen on the UI thread, and
		// nothing here assumes which thread the callback runs on.
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				leftmost_fov_az.setHint(df.format(currentSensorAzimuth) + degree + " " + currentCardinalDirection);
				if (!continueMeteorStep2.isEnabled()) continueMeteorStep2.setEnabled(true); // enable once we have a value
			}
		});
	}

	@Override
	public void onLocationUpdate(double latitude, double longitude) {
		// The coordinates are passed straight to the observing helper, with no change.
		activity.getMeteorObservingHelper().setLocation(latitude, longitude);
	}
	
}
