/*
 * The first screen of the observing flow: it shows a login box or a begin box, depending on
 * whether the session is logged in. The login button opens LoginFragment with this screen's shared
 * instance as its route. The begin button starts an observing session on the helper and opens step
 * 1. When the device has no magnetic field sensor, both boxes are hidden and the intro text is
 * replaced with a notice.
 */
package org.dalvavia.orion.fragments.observing;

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
import org.dalvavia.orion.fragments.LoginFragment;

public class ObservingStep0LoginFragment extends ObservingBaseFragment {

	private static ObservingStep0LoginFragment instance = null;
	private LinearLayout loginBox, beginBox;
	private Button loginButton, beginButton;
	private SensorManager mSensorManager;
	private TextView introText;
	
	public static ObservingStep0LoginFragment newInstance() {
		if (instance == null) {
			instance = new ObservingStep0LoginFragment();
		}
		return instance;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.observing_step_0_name, container, false);
		
		loginBox = (LinearLayout) view.findViewById(R.id.loginBox);
		beginBox = (LinearLayout) view.findViewById(R.id.beginBox);
		
		// Checked each time the view is built, so coming back here after logging in shows the
		// begin box.
		if (activity.getSession().isLoggedIn()) {
			loginBox.setVisibility(View.GONE);
			beginBox.setVisibility(View.VISIBLE);
		} else {
			loginBox.setVisibility(View.VISIBLE);
			beginBox.setVisibility(View.GONE);
		}
		
		loginButton = (Button) view.findViewById(R.id.loginButton);
		loginButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Passes the shared instance of this screen, so the route points at the same
				// fragment that newInstance returns.
				activity.addFragmentToPath(LoginFragment.newInstance().setRoute(ObservingStep0LoginFragment.newInstance()));
			}
		});
		
		beginButton = (Button) view.findViewById(R.id.beginButton);
		beginButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The session is started here, before step 1, which later writes its rating, sky
				// and star values into the helper's session.
				activity.getMeteorObservingHelper().startSession();
				activity.addFragmentToPath(ObservingStep1SessionInfoFragment.newInstance());
			}
		});

		// get an instance of the sensor manager
		mSensorManager = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
        
        // verify that the user has a magnetometer
		Sensor magsensor = mSensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
		// Runs after the login check, so a missing sensor hides both boxes whatever the login
		// state. Later steps read the azimuth from the compass.
		if (magsensor == null) {
			introText = (TextView) view.findViewById(R.id.observingIntro);
			introText.setText("Sorry! Your device does not have the ability to use this feature. Please report your observations on our web site instead. Thank you!");
			
			loginBox.setVisibility(View.GONE);
			beginBox.setVisibility(View.GONE);
		}
		
		return view;
	}
	
}
