/*
 * Lets the user pick the fireball's brightness on a seek bar and saves it to the report as a
 * negative magnitude before moving to the color step. The seek bar listener keeps the magnitude
 * field and the read-only hint in step. Continue saves only values of -4 or brighter, and onResume
 * moves the bar back to a saved value.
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
import android.widget.SeekBar;

import org.dalvavia.orion.R;

public class ReportStep6MagnitudeFragment extends ReportBaseFragment {
	
	private static ReportStep6MagnitudeFragment instance = null;
	
	private EditText magnitudeEditText 	= null;
	private SeekBar magnitudeSeekBar	= null;
	private Button backStep6			= null;
	private Button continueStep6		= null;
	/**
	 * Kept on the shared instance, so it holds the last bar position between visits.
	 */
	private int magnitude				= 0;
	
	public static ReportStep6MagnitudeFragment newInstance() {
		if (instance == null) {
			instance = new ReportStep6MagnitudeFragment();
		}
		
		return instance;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.report_step_6_magnitude, container, false);
		
		//------------------------------------------------------------------------------------- magnitudeEditText
		magnitudeEditText = (EditText) view.findViewById(R.id.magnitude);
		magnitudeEditText.setHint("?");
		// With no input type and no focus the field cannot be typed into; it only shows the hint
		// set by the seek bar.
		magnitudeEditText.setInputType(InputType.TYPE_NULL);
		magnitudeEditText.setFocusable(false);
		magnitudeEditText.setError(null);
		magnitudeEditText.setText(null);
		magnitudeEditText.setHintTextColor(Color.BLACK);
		
		//------------------------------------------------------------------------------------- magnitudeSeekBar
		magnitudeSeekBar = (SeekBar) view.findViewById(R.id.magnitude_seekbar);
		magnitudeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Progress p maps to -(p + 3): 0 gives -3, shown as "?" and not saved, 1 gives -4,
                // and 5 gives -8.
                magnitude = (progress + 3) * -1;
                
                if (magnitude > -4) {
                	magnitudeEditText.setHint("?");
                } else {
                	magnitudeEditText.setHint("" + magnitude);
                }
            }

            public void onStartTrackingTouch(SeekBar seekBar) { }

            public void onStopTrackingTouch(SeekBar seekBar) { }
        }); 
		
		//------------------------------------------------------------------------------------- backStep6
		backStep6 = (Button) view.findViewById(R.id.backStep6);
		backStep6.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) { activity.popBackStack(); }
		});
		
		//------------------------------------------------------------------------------------- continueStep6
		continueStep6 = (Button) view.findViewById(R.id.continueStep6);
		continueStep6.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// A value above -4 leaves the report's magnitude untouched.
				if (magnitude <= -4)
					activity.getFireballReportHelper().getReport().magnitude = magnitude;
				
				activity.addFragmentToPath(ReportStep7ColorFragment.newInstance());
			}
		});
		
		return view;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		if (activity.getFireballReportHelper().getReport().magnitude <= -4) {
			// This inverts the seek bar mapping, e.g. a saved -6 gives progress 6 - 3 = 3; when
			// the progress changes, onProgressChanged also refreshes the field and the hint.
			magnitudeSeekBar.setProgress((int) (activity.getFireballReportHelper().getReport().magnitude * -1 - 3));
		}
	}
}
