/*
 * Guides the user through Constants.NUM_REPORT_PASSES sweeps of the phone, each from the
 * fireball's saved start direction to its saved end direction, and records accelerometer samples
 * during every sweep. The Ready button arms a pass. Compass updates detect when the phone points
 * at the start, and a three-second countdown then starts a 25 ms tick timer. Each tick appends the
 * latest accelerometer reading to a shared list. Reaching the end direction stops the timer and
 * stores that list as the pass's data. After the last pass the sensors are released, and Continue
 * either moves to the magnitude step or, for an existing report, submits the update.
 */
package org.dalvavia.orion.fragments.report;

import android.annotation.SuppressLint;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import de.keyboardsurfer.android.widget.crouton.Configuration;
import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

import java.util.ArrayList;
import java.util.List;

import org.dalvavia.orion.Constants;
import org.dalvavia.orion.R;
import org.dalvavia.orion.helpers.FireballReportHelper;
import org.dalvavia.orion.helpers.SensorHelper;
import org.dalvavia.orion.helpers.TimerHelper;

/**
 * Velocity collection fragment for the Fireball Report Wizard
 */
public class ReportStep5VelocityFragment extends ReportBaseFragment implements SensorHelper.CompassListener, SensorEventListener, TimerHelper.TimerTickListener {

	/**
	 * The start or end point counts as hit when the azimuth is within ±10 degrees and the pitch
	 * within ±30 degrees of the values saved in the report, e.g. a start azimuth of 120 accepts
	 * 110 to 130, and one of 355 accepts 345 to 5 across north.
	 */
	private static final double AZIMUTH_TOLERANCE 		 = 10.0;
	private static final double PITCH_TOLERANCE 		 = 30.0;

	// updating every 25ms runs at 40Hz
	private static final int    ACCEL_UPDATE_INTERVAL_MS = 25;
	
	/**
	 * newInstance always returns this one shared object, so captured, timer and currentPass
	 * outlive any single view, while the view fields are rebound in each onCreateView.
	 */
	private static ReportStep5VelocityFragment instance = null;
	
	private SensorHelper compass 			= null;
	private SensorManager manager 			= null;
	private Sensor accelerometer 			= null;
	/**
	 * Latest accelerometer axes written by onSensorChanged; each timer tick copies whatever is
	 * here, so a reading repeats in the capture when no new sensor event arrives between ticks.
	 */
	private double _x						= 0.0;
	private double _y						= 0.0;
	private double _z						= 0.0;
	/**
	 * Zero-based index of the pass being recorded; it is shown as currentPass + 1 on the button
	 * and used as the slot passed to setAccelerationData.
	 */
	private int currentPass					= 0;
	
	private ImageView velocityImage		    = null;
	private TextView countdownText		    = null;
	private TextView topInstructions	    = null;
	private Button readyVelocity	   		= null;
	private Button backStep5				= null;
	private Button continueStep5 			= null;
	
	/**
	 * These flags make a start or end hit act only once while the phone stays in range; each is
	 * cleared only when a running pass sees the phone outside both zones.
	 */
	private boolean inStartPointRange		= false;
	private boolean inEndPointRange		    = false;
	/**
	 * Set by the Ready button and cleared after an end hit; compass updates are ignored while it
	 * is false.
	 */
	private boolean isRunning				= false;
	
	/**
	 * Samples of the pass in progress; they are joined into the stored string at the end point and
	 * then emptied.
	 */
	private List<CaptureObject> captured	= null;
	
	private TimerHelper timer				= null;
	private Crouton crouton 				= null;
	
	/**
	 * Three-second countdown with 100 ms ticks, started at the start point; its onFinish is what
	 * starts the sample timer.
	 */
	private CountDownTimer countDownTimer = new CountDownTimer(3000, 100) {

	     public void onTick(long millisUntilFinished) {
	    	 
	    	 // Rounds up so the display reads 3, 2, 1: 2950 ms gives 3, 1001 ms gives 2 and 0
	    	 // gives 0.
	    	 int seconds = (int) Math.ceil(((float)millisUntilFinished / 1000));
	         countdownText.setText(String.valueOf(seconds));
	         
             // Once the phone has left the start zone, the countdown view is put back to the
             // aiming image; onCompassUpdate calls this with 0 right after clearing
             // inStartPointRange to get exactly this reset.
             if (!inStartPointRange) {
                 topInstructions.setText(Html.fromHtml(getString(R.string.Report_step5_instructions2)));
            	 velocityImage.setVisibility(View.VISIBLE);
            	 countdownText.setVisibility(View.INVISIBLE);
            	 countdownText.setText(null);
             }
	     }

	     public void onFinish() {
	    	 countdownText.setText("GO");
	    	 topInstructions.setText(Html.fromHtml(getString(R.string.Report_step5_instructions3)));
	    	 // The sample timer is reset and started only here, so capture begins when GO is
	    	 // shown.
	    	 timer.resetTimer();
	    	 timer.startTimer();
	     }
	};
	
	public static ReportStep5VelocityFragment newInstance() {
		if (instance == null) {
			instance = new ReportStep5VelocityFragment();
		}

		return instance;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Sensor manager and accelerometer are looked up once per fragment creation; listener
		// registration happens in onResume.
		manager = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
		accelerometer = manager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		
		captured = new ArrayList<CaptureObject>();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.report_step_5_velocity, container, false);
		
		//------------------------------------------------------------------------------------- topInstructions 
		topInstructions = (TextView) view.findViewById(R.id.topInstructions);
		topInstructions.setText(Html.fromHtml(getString(R.string.Report_step5_instructions1)));
		
		//------------------------------------------------------------------------------------- readyVelocity
		readyVelocity = (Button) view.findViewById(R.id.readyVelocity);
		readyVelocity.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				topInstructions.setText(Html.fromHtml(getString(R.string.Report_step5_instructions2)));
				// {counter} becomes currentPass + 1, which is 1 on the first pass, and {total}
				// becomes Constants.NUM_REPORT_PASSES.
				readyVelocity.setText(Html.fromHtml(getString(R.string.Report_step5_button2).replace("{counter}", String.valueOf(currentPass + 1)).replace("{total}", String.valueOf(Constants.NUM_REPORT_PASSES))));
				isRunning = true;
				// Disabled so a second press cannot re-arm a pass already under way; onEndPointHit
				// re-enables it only while passes remain.
				readyVelocity.setEnabled(false); 
			}
		});
		readyVelocity.setText(Html.fromHtml(getString(R.string.Report_step5_button1).replace("{counter}", String.valueOf(currentPass + 1)).replace("{total}", String.valueOf(Constants.NUM_REPORT_PASSES))));
		
		//------------------------------------------------------------------------------------- backStep5
		backStep5 = (Button) view.findViewById(R.id.backStep5);
		backStep5.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) { activity.popBackStack(9); }
		});
		
		//------------------------------------------------------------------------------------- continueStep5
		continueStep5 = (Button) view.findViewById(R.id.continueStep5);
		continueStep5.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				hideAlert();
				hideAllAlerts();
				
				// A new report continues through the wizard; an existing one is sent here and the
				// wizard jumps to the end step.
				if (activity.getFireballReportHelper().isNewReport()) {
					activity.addFragmentToPath(ReportStep6MagnitudeFragment.newInstance());
				} else {
					if (activity.getSession().isLoggedIn()) {
						activity.getFireballReportHelper().getReport().userId = activity.getSession().getUserId();
					}
					
					activity.showLoadingMessage();
					// The listener is installed before updateReport so that the submit callback
					// reaches it; on callback it removes itself, clears the back stack and places
					// the start step under the end step.
					activity.getFireballReportHelper().setListener(new FireballReportHelper.FireballReportListener() {
						public void onSubmit(boolean success) {
							activity.hideLoadingMessage();
							activity.getFireballReportHelper().setListener(null);
							
							activity.clearBackStack();
							activity.addFragmentClearTop(ReportStep0StartFragment.newInstance());
							activity.addFragmentToPath(ReportStep14EndFragment.newInstance());
						}
					});
									
					activity.getFireballReportHelper().updateReport();
				}
			}
		});
		// Stays disabled until onEndPointHit completes the last pass.
		continueStep5.setEnabled(false); 

		//------------------------------------------------------------------------------------- velocityImage
		velocityImage = (ImageView) view.findViewById(R.id.velocityImage);
		velocityImage.setVisibility(View.VISIBLE);
		
		//------------------------------------------------------------------------------------- countdownText
		countdownText = (TextView) view.findViewById(R.id.countdownText);
		countdownText.setText(null);
		countdownText.setVisibility(View.INVISIBLE);
		
		hideAlert();
		
		// Created only once for the shared instance, so the tick listener is not registered again
		// when the view is rebuilt.
		if (timer == null) {
			timer = new TimerHelper();
			timer.setTickListener(this, ACCEL_UPDATE_INTERVAL_MS);
		}
		
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		
		if (compass == null) {
			compass = activity.getSensorHelper();
		}
		
		// The compass listener and the accelerometer are attached on every resume and detached in
		// onPause, so sensor callbacks arrive only between the two.
		compass.setCompassListener(this);
		compass.startSensors();
		
		if (manager != null) {
			manager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_GAME);
		}
		
		// Every resume restarts at pass one with an empty sample list, discarding any partly
		// recorded passes.
		currentPass = 0;
		captured.clear();
		
		readyVelocity.setText(getString(R.string.START));
		velocityImage.setVisibility(View.VISIBLE);
		countdownText.setVisibility(View.INVISIBLE);
	}
	
	@Override
	public void onPause() {
		super.onPause();
		
		if (compass != null) {
			compass.stopSensors();
			compass.setCompassListener(null);
		}
		
		if (manager != null) {
			manager.unregisterListener(this);
		}
		
		// Countdown and capture stop with the sensors; the next resume starts over at pass one.
		countDownTimer.cancel();
		timer.stopTimer();
	}
	
	@Override
	public void onTick(long elapsedMillis) {
		// Runs on each timer tick while capture is active, pairing the timer's elapsed time with
		// the most recent accelerometer values.
		captured.add(new CaptureObject(elapsedMillis, _x, _y, _z));
	}

	@Override
	public void onCompassUpdate(float azimuth, float pitch, float roll, String cardinal) {
		
		if (isRunning) {
			double azimuthStart 	= activity.getFireballReportHelper().getReport().initialAzimuth;
			double pitchStart 		= activity.getFireballReportHelper().getReport().initialAltitude;
			double azimuthEnd 		= activity.getFireballReportHelper().getReport().finalAzimuth;
			double pitchEnd 		= activity.getFireballReportHelper().getReport().finalAltitude;
			
			// Adding 540, taking % 360 and subtracting 180 turns the raw difference into a signed
			// angle before the tolerance test; for example, azimuth 350 against a start of 10
			// gives 880 % 360 = 160, then -20, which lies outside ±10. The start test comes first,
			// so it wins wherever both zones overlap.
			if (Math.abs((azimuth - azimuthStart + 540) % 360 - 180) <= AZIMUTH_TOLERANCE && pitch <= (pitchStart + PITCH_TOLERANCE) && pitch >= (pitchStart - PITCH_TOLERANCE)) {
				// Start hits count only before capture begins and end hits only while it runs, so
				// each sweep must reach the start before the end.
				if (!timer.isRunning()) {
					onStartPointHit();
				}
				
			} else if (Math.abs((azimuth - azimuthEnd + 540) % 360 - 180) <= AZIMUTH_TOLERANCE && pitch <= (pitchEnd + PITCH_TOLERANCE) && pitch >= (pitchEnd - PITCH_TOLERANCE)) {
				if (timer.isRunning()) {
					onEndPointHit();
				} 
				
			} else {
				if (inStartPointRange) {
					hideAlert();
					inStartPointRange = false;
									
					// Leaving the start zone during the countdown aborts it: the direct onTick(0)
					// restores the aiming view, and cancel keeps onFinish from starting capture.
					// Once the timer runs, leaving the start zone only clears the flag.
					if (countDownTimer != null && !timer.isRunning()) { 
						countDownTimer.onTick(0);
						countDownTimer.cancel(); 
					}
				}
				
				if (inEndPointRange) {
					hideAlert();
					inEndPointRange = false;
				}
			}
		}
	}
	
	@Override
	public void onLocationUpdate(double latitude, double longitude) {}
	
	public void onStartPointHit() {
		// This guard keeps repeated compass updates inside the zone from restarting the countdown.
		if (!inStartPointRange) {
			velocityImage.setVisibility(View.INVISIBLE);
			countdownText.setVisibility(View.VISIBLE);
				
			countDownTimer.start();
			
			topInstructions.setText(Html.fromHtml(getString(R.string.Report_step5_instructions2b)));
			
			inStartPointRange = true;
		}
	}
	
	public void onEndPointHit() {
		if (!inEndPointRange) {
			inEndPointRange = true;
			// The timer stops before the join, so no tick can add to the list while it is being
			// turned into a string.
			timer.stopTimer();

			// Each sample becomes time,x,y,z and samples are separated by semicolons, e.g.
			// "25,0.1,9.8,0.3;50,0.2,9.7,0.3"; an empty list gives an empty string.
			String accelData = TextUtils.join(";", captured);

			activity.getFireballReportHelper().setAccelerationData(currentPass, accelData);
			captured.clear();
			
			velocityImage.setVisibility(View.VISIBLE);
			countdownText.setVisibility(View.INVISIBLE);
			countdownText.setText(null);
			
			currentPass++;
			isRunning = false;
			
			// After the final pass the sensors are released and Ready stays disabled, leaving
			// Continue as the way forward.
			if (currentPass == Constants.NUM_REPORT_PASSES) {
				if (compass != null) {
					compass.stopSensors();
					compass.setCompassListener(null);
				}
				
				if (manager != null) {
					manager.unregisterListener(this);
				}
				
				topInstructions.setText(Html.fromHtml(getString(R.string.Report_step5_instructions4)));
				readyVelocity.setText(Html.fromHtml(getString(R.string.Report_step5_button3)));
				continueStep5.setEnabled(true);
				
			} else {
				topInstructions.setText(Html.fromHtml(getString(R.string.Report_step5_instructions3b)));
				readyVelocity.setText(Html.fromHtml(getString(R.string.Report_step5_button1).replace("{counter}", String.valueOf(currentPass + 1)).replace("{total}", String.valueOf(Constants.NUM_REPORT_PASSES))));
				readyVelocity.setEnabled(true);
			}
		}
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
	    _x = event.values[0];
	    _y = event.values[1];
	    _z = event.values[2];
	}
	
	@SuppressLint("ResourceAsColor")
	public void displayAlert(String error) {
		hideAlert();
		
		Style style = new Style.Builder()
			.setBackgroundColor(R.color.night_dark_red_bg)
			.setTextColor(activity.isNightMode() ? R.color.night_text_color : R.color.normal_text)
			.setTextSize(22)
			.setPaddingInPixels(10)
		.build();
		
		// An infinite duration keeps the alert visible until hideAlert or hideAllAlerts removes
		// it.
		crouton = Crouton.makeText(activity, error, style).setConfiguration(new Configuration.Builder().setDuration(Configuration.DURATION_INFINITE).build());
		crouton.show();
	}
	
	public void hideAlert() {
		if (crouton != null)
			Crouton.hide(crouton);
		
		// Cleared after hiding so later calls skip Crouton.hide.
		crouton = null;
	}
	
	public void hideAllAlerts() {
		Crouton.cancelAllCroutons();
	}
	
	/**
	 * One accelerometer sample stamped with the timer's elapsed time; toString gives the
	 * comma-separated form that the end-point join uses.
	 */
	public class CaptureObject {
		private long time	= 0;
		
		private double x	= 0.0;
		private double y	= 0.0;
		private double z	= 0.0;
		
		public CaptureObject(long time, double x, double y, double z) {
			this.time	= time;
			this.x 		= x;
			this.y		= y;
			this.z		= z;
		}
		
		@Override
		public String toString() {
			return String.valueOf(time) + "," + String.valueOf(x) + "," + String.valueOf(y) + "," + String.valueOf(z);
		}
	}
}
