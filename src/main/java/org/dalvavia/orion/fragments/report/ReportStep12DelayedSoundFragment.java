/*
 * Edits the report's delayed sound value and its remarks, using a spinner and a text field.
 * onResume loads both values from the activity's shared report into the widgets. Continue converts
 * the chosen label with Utils.convertToObj, saves both values and pushes the user-info step that
 * submits the report. Back pops the screen without touching the report.
 */
package org.dalvavia.orion.fragments.report;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import org.dalvavia.orion.R;
import org.dalvavia.orion.utils.Utils;

public class ReportStep12DelayedSoundFragment extends ReportBaseFragment {

    /**
     * Shared instance returned by newInstance; it is created on the first call and returned
     * unchanged afterward.
     */
    private static ReportStep12DelayedSoundFragment instance = null;  
    
    public static ReportStep12DelayedSoundFragment newInstance() {
        if (instance == null) {
            instance = new ReportStep12DelayedSoundFragment();         
        }
        return instance;
    }
    
    private Spinner delSoundSelectButton;
    private EditText del_sound_desc;
    private Button backStep12, continueStep12;
    
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.report_step_12_delayed_sound, container, false);  
        
        
        delSoundSelectButton = (Spinner) view.findViewById(R.id.delSoundSelectButton);
        del_sound_desc = (EditText) view.findViewById(R.id.del_sound_desc);
     
        backStep12 = (Button) view.findViewById(R.id.backStep12);
        backStep12.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) { 
                Utils.hideSoftKeyboard(activity);
                // No fields are written on Back, so edits made here are lost, and the next resume
                // shows what the report already holds.
                activity.popBackStack();
            }
        });
        
        continueStep12 = (Button) view.findViewById(R.id.continueStep12);
        continueStep12.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Utils.hideSoftKeyboard(activity);
                // The label text is converted before storing; onResume undoes this with
                // convertFromObj so the adapter lookup can find the same entry again.
                activity.getFireballReportHelper().getReport().delayedSound = Utils.convertToObj(delSoundSelectButton.getSelectedItem().toString());
                activity.getFireballReportHelper().getReport().delayedSoundRemarks =del_sound_desc.getText().toString();
                
                activity.addFragmentToPath(ReportStep13UserInfoFragment.newInstance());
            }
        });
        
    
        return view;
    }
    
    @Override
    public void onResume() {
        super.onResume();
        
        // Refilled on every resume, so coming back from the user-info step shows the value saved
        // by Continue here.
        delSoundSelectButton.setSelection(Utils.apdaterIndexOf(delSoundSelectButton.getAdapter(), Utils.convertFromObj(activity.getFireballReportHelper().getReport().delayedSound)));
        del_sound_desc.setText(activity.getFireballReportHelper().getReport().delayedSoundRemarks);
    }
}
