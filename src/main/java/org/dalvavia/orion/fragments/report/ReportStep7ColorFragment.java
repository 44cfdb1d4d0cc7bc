/*
 * Collects a free-text color description, saves it to the report and moves on to the train step,
 * refilling the text from the report on each resume.
 */
package org.dalvavia.orion.fragments.report;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import org.dalvavia.orion.R;
import org.dalvavia.orion.utils.Utils;

public class ReportStep7ColorFragment extends ReportBaseFragment {
	
	private static ReportStep7ColorFragment instance = null;
	
	private EditText colors				= null;
	private Button backStep7			= null;
	private Button continueStep7		= null;
	
	public static ReportStep7ColorFragment newInstance() {
		if (instance == null) {
			instance = new ReportStep7ColorFragment();
		}
		
		return instance;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.report_step_7_color, container, false);
		
		//------------------------------------------------------------------------------------- colors
		colors = (EditText) view.findViewById(R.id.colors);
		
		//------------------------------------------------------------------------------------- backStep7
		backStep7 = (Button) view.findViewById(R.id.backStep7);
		backStep7.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Hides the soft keyboard that the text field may have opened before navigating
				// back.
				Utils.hideSoftKeyboard(activity);
				
				activity.popBackStack();
			}
		});
		
		//------------------------------------------------------------------------------------- continueStep7
		continueStep7 = (Button) view.findViewById(R.id.continueStep7);
		continueStep7.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) { 
				Utils.hideSoftKeyboard(activity);
				
				// Empty text is not saved, so clearing the field keeps any color already on the
				// report.
				if (!colors.getText().toString().isEmpty()) {
					activity.getFireballReportHelper().getReport().color = colors.getText().toString();
				}
				
				activity.addFragmentToPath(ReportStep8TrainFragment.newInstance());
			}
		});
		
		return view;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		// Text typed without pressing Continue is replaced here by the report's stored color on
		// every resume.
		if (colors != null)
			colors.setText(activity.getFireballReportHelper().getReport().color);
	}
}
