/*
 * Collects three session details on seek bars: a rating, the cloud cover and the dimmest stars
 * that can be seen. Each label keeps its template text with a placeholder, which is replaced with
 * the entry of a string array that matches the bar's position. Continue turns the bar positions
 * into the values stored in the session and opens step 2. On every resume after the first, the
 * bars are set back from those stored values by the reverse conversion.
 */
package org.dalvavia.orion.fragments.observing;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

import org.dalvavia.orion.R;
import org.dalvavia.orion.utils.Utils;

public class ObservingStep1SessionInfoFragment extends ObservingBaseFragment {

	private static ObservingStep1SessionInfoFragment instance = null;
	/**
	 * Static, so it is shared by every instance. Once the first onResume has run, each later
	 * resume restores the bars from the session.
	 */
	private static boolean firstRun = true;
	private TextView ratings_text, percentage_cloudy_text, stellar_magnitude_text;
	private SeekBar ratings, percentage_cloudy, stellar_magnitude;
	private Button continueStep1;
	/**
	 * The bar position is the index: position 0 stores 6 and position 4 stores -1. The array needs
	 * one entry for each position of the bar.
	 */
	private int[] magnitude_values = { 6, 4, 2, 0, -1, -2 };
	
	public static ObservingStep1SessionInfoFragment newInstance() {
		if (instance == null) {
			instance = new ObservingStep1SessionInfoFragment();
		}
		return instance;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.observing_step_1_session_info, container, false);
		
		ratings_text = (TextView) view.findViewById(R.id.ratings_text);
		// The text with its placeholder is kept in the tag, so each change is applied to the
		// template and not to text that was already replaced.
		ratings_text.setTag(ratings_text.getText().toString());
		// Uses entry 0 of the array, which matches a bar at position 0.
		ratings_text.setText(ratings_text.getTag().toString().replace("{ratings}", getResources().getStringArray(R.array.ratings)[0]));
		
		ratings = (SeekBar) view.findViewById(R.id.ratings);
		ratings.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// The progress indexes the array directly, so the bar's maximum must be lower than
				// the array's length.
				String text = getResources().getStringArray(R.array.ratings)[progress];
				ratings_text.setText(ratings_text.getTag().toString().replace("{ratings}", text));
			}
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {}
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {}
		});
		
		percentage_cloudy_text = (TextView) view.findViewById(R.id.percentage_cloudy_text);
		percentage_cloudy_text.setTag(percentage_cloudy_text.getText().toString());
		percentage_cloudy_text.setText(percentage_cloudy_text.getTag().toString().replace("{sky value}", getResources().getStringArray(R.array.observing_sky_condition)[0]));
		
		percentage_cloudy = (SeekBar) view.findViewById(R.id.percentage_cloudy);
		percentage_cloudy.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				String text =  getResources().getStringArray(R.array.observing_sky_condition)[progress];
				percentage_cloudy_text.setText(percentage_cloudy_text.getTag().toString().replace("{sky value}", text));
			}
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {}
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {}
		});
		
		stellar_magnitude_text = (TextView) view.findViewById(R.id.stellar_magnitude_text);
		stellar_magnitude_text.setTag(stellar_magnitude_text.getText().toString());
		stellar_magnitude_text.setText(stellar_magnitude_text.getTag().toString().replace("{dim value}", getResources().getStringArray(R.array.observing_dimmest_stars)[0]));
		
		stellar_magnitude = (SeekBar) view.findViewById(R.id.stellar_magnitude);
		stellar_magnitude.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				String text =  getResources().getStringArray(R.array.observing_dimmest_stars)[progress];
				stellar_magnitude_text.setText(stellar_magnitude_text.getTag().toString().replace("{dim value}", text));
			}
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {}
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {}
		});
		
		continueStep1 = (Button) view.findViewById(R.id.continueStep1);
		continueStep1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Utils.hideSoftKeyboard(activity);
				// The rating is stored counting from 1, so position 0 becomes 1. Sky conditions
				// are the position times 20, so position 3 becomes 60.
				activity.getMeteorObservingHelper().getSession().rating = ratings.getProgress()+1;
				activity.getMeteorObservingHelper().getSession().skyConditions = percentage_cloudy.getProgress()*20;
				activity.getMeteorObservingHelper().getSession().dimmestStars = magnitude_values[stellar_magnitude.getProgress()];
				
				activity.addFragmentToPath(ObservingStep2FovLeftFragment.newInstance());
			}
		});
		
		return view;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		if (!firstRun) {
			// Reverses the stored values: a rating of 3 gives position 2, and a sky value of 60
			// gives 60 / 20 = 3. The magnitude is looked up in magnitude_values, and if none
			// matches, the bar stays where it is.
			ratings.setProgress(activity.getMeteorObservingHelper().getSession().rating - 1);
			percentage_cloudy.setProgress(activity.getMeteorObservingHelper().getSession().skyConditions / 20);
			for (int i=0;i<magnitude_values.length;i++) {
				if (activity.getMeteorObservingHelper().getSession().dimmestStars == magnitude_values[i]) {
					stellar_magnitude.setProgress(i);
					break;
				}
			}
		}
		// Cleared only after the check, so the first resume keeps the positions from the layout.
		firstRun = false;
	}
	
}
