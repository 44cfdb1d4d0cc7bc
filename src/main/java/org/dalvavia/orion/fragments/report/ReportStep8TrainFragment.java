/*
 * Asks through a spinner whether the fireball left a train, stores the converted answer on the
 * report, and branches on it. A "YES" value goes to the train detail step and anything else to the
 * flash step. onResume selects the spinner entry that matches the stored value.
 */
package org.dalvavia.orion.fragments.report;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Spinner;

import org.dalvavia.orion.R;
import org.dalvavia.orion.utils.Utils;

public class ReportStep8TrainFragment extends ReportBaseFragment {
	
	private static ReportStep8TrainFragment instance = null;
	
	private Spinner trainSelectButton	= null;
	private Button backStep8			= null;
	private Button continueStep8		= null;
	
	public static ReportStep8TrainFragment newInstance() {
		if (instance == null) {
			instance = new ReportStep8TrainFragment();
		}
		
		return instance;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.report_step_8_train, container, false);
		
		//------------------------------------------------------------------------------------- trainSelectButton
		trainSelectButton = (Spinner) view.findViewById(R.id.trainSelectButton);
		
		//------------------------------------------------------------------------------------- backStep8
		backStep8 = (Button) view.findViewById(R.id.backStep8);
		backStep8.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) { activity.popBackStack(); }
		});
		
		//------------------------------------------------------------------------------------- continueStep8
		continueStep8 = (Button) view.findViewById(R.id.continueStep8);
		continueStep8.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) { 
				// The spinner's text goes through Utils.convertToObj, and the result is what the
				// branch below compares with "YES".
				activity.getFireballReportHelper().getReport().train = Utils.convertToObj(trainSelectButton.getSelectedItem().toString());
								
				if (activity.getFireballReportHelper().getReport().train.equals("YES")) {
					// Only an exact, case-sensitive "YES" leads to the extra train step.
					activity.addFragmentToPath(ReportStep8aTrainFragment.newInstance());
					
				} else {
					activity.addFragmentToPath(ReportStep9FlashFragment.newInstance());
				}
			}
		});
		
		return view;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		// The stored train value goes through Utils.convertFromObj, and its position in the
		// spinner's adapter from Utils.apdaterIndexOf becomes the selection, so a revisit shows
		// the report's answer rather than the previous view's.
		trainSelectButton.setSelection(Utils.apdaterIndexOf(trainSelectButton.getAdapter(), Utils.convertFromObj(activity.getFireballReportHelper().getReport().train)));
	}
}
