/*
 * Gets the observer's location either from GPS through SensorHelper or from a zip code the user
 * types. onResume registers the fragment as the listener and starts the sensors. A location update
 * stores the coordinates, then rewrites the description and hides the zip entry. Continue shows an
 * alert if the zip field is visible and empty. Otherwise it stops the sensors, stores any typed
 * zip as an integer in the session, and moves to the capture step. Touching the screen outside the
 * field clears its focus and hides the keyboard.
 */
package org.dalvavia.orion.fragments.observing;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.dalvavia.orion.R;
import org.dalvavia.orion.helpers.SensorHelper;
import org.dalvavia.orion.utils.Utils;

public class ObservingStep3_2LocationFragment extends ObservingBaseFragment implements SensorHelper.CompassListener {
    /**
     * One shared instance, returned by newInstance on every call after the first.
     */
    private static ObservingStep3_2LocationFragment instance = null;
    private TextView location_desc;
    private TextView location_label;
    private LinearLayout location_text_bg;
    private TextView location_text;
    private Button backMeteorStep3_2;
    private Button continueMeteorStep3_2;
    private SensorHelper compass = null;

    public ObservingStep3_2LocationFragment() {
    }

    public static ObservingStep3_2LocationFragment newInstance() {
        if (instance == null) {
            instance = new ObservingStep3_2LocationFragment();
        }

        return instance;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.observing_step_3_2_location, container, false);
        location_desc = (TextView) view.findViewById(R.id.location_desc);
        location_label = (TextView) view.findViewById(R.id.location_label);
        location_text_bg = (LinearLayout) view.findViewById(R.id.location_text_bg);
        // The field is declared as a TextView but holds the EditText the user types the zip into.
        location_text = (EditText) view.findViewById(R.id.location_text);
        // Any touch on the root view takes focus away from the zip field and hides the keyboard;
        // returning false lets the touch continue to other handlers.
        view.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                // The field is looked up again from the view before its focus is checked.
                location_text = (EditText) view.findViewById(R.id.location_text);
                if (location_text.hasFocus()) {
                    location_text.clearFocus();
                    Utils.hideSoftKeyboard(activity);
                }
                return false;
            }
        });
        backMeteorStep3_2 = (Button) view.findViewById(R.id.backMeteorStep3_2);
        backMeteorStep3_2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.popBackStack();
            }
        });
        continueMeteorStep3_2 = (Button) view.findViewById(R.id.continueMeteorStep3_2);
        continueMeteorStep3_2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The empty check applies only while the field is visible, so once GPS has hidden
                // it, Continue works with no zip.
                if (location_text.getText().toString().length() == 0 && location_text.getVisibility() == View.VISIBLE) {
                    AlertDialog.Builder alert_builder = new AlertDialog.Builder(activity);
                    alert_builder.setMessage("Please enter your current zip code.");
                    alert_builder.setCancelable(true);
                    alert_builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });

                    AlertDialog alert = alert_builder.create();
                    alert.show();
                } else {
                    Utils.hideSoftKeyboard(activity);
                    if (compass != null) {
                        compass.stopSensors();
                    }
                    // The zip is parsed only when text was entered, so on the GPS path zipCode is
                    // not written; for example "12345" is stored as 12345.
                    if (location_text.getText().toString().length() != 0) {
                        activity.getMeteorObservingHelper().getSession().zipCode = Integer.parseInt(location_text.getText().toString());
                    }
                    // This is the same capture step the field-of-view step goes to when a location
                    // is already set.
                    activity.addFragmentToPath(ObservingStep4CaptureFragment.newInstance());
                }
            }
        });

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // The helper is fetched once, then this fragment becomes its listener before the sensors
        // start.
        if (compass == null) compass = activity.getSensorHelper();
        compass.setCompassListener(this);
        compass.startSensors();
    }

    @Override
    public void onPause() {
        super.onPause();

        if (compass != null) {
            compass.stopSensors();
            // Removing the listener stops location callbacks from changing this view while it is
            // paused.
            compass.setCompassListener(null);
        }
    }

    @Override
    public void onCompassUpdate(float yaw, float pitch, float roll, String cardinal) {
        // This view actually uses location updates, ignore compass updates.
    }

    @Override
    public void onLocationUpdate(double latitude, double longitude) {
        try {
            activity.getMeteorObservingHelper().setLocation(latitude, longitude);

            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    location_desc.setText("We have determined your position using your GPS. Please continue!");
                    location_label.setVisibility(View.GONE);
                    location_text_bg.setVisibility(View.GONE);
                    location_text.setVisibility(View.GONE);
                }
            });
        } catch (NullPointerException e) {

		}
    }
}
