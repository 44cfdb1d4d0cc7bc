/*
 * Edits the report's concurrent sound value and its remarks, using a spinner and a text field.
 * Each time the screen resumes, both widgets are refilled from the activity's shared report.
 * Continue converts the selected label with Utils.convertToObj, stores both values and pushes the
 * delayed sound step. Back hides the keyboard and pops the screen without saving.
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

public class ReportStep11ConcSoundFragment extends ReportBaseFragment {

    /**
     * Shared instance returned by newInstance; the first call creates it and later calls reuse it.
     */
    private static ReportStep11ConcSoundFragment instance = null;  
    
    public static ReportStep11ConcSoundFragment newInstance() {
        if (instance == null) {
            instance = new ReportStep11ConcSoundFragment();         
        }
        return instance;
    }
    
    private Spinner concSoundSelectButton;
    private EditText conc_sound_desc;
    private Button backStep11, continueStep11;
    
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.report_step_11_conc_sound, container, false);      
        
        concSoundSelectButton = (Spinner) view.findViewById(R.id.concSoundSelectButton);
        conc_sound_desc = (EditText) view.findViewById(R.id.conc_sound_desc);
        
        backStep11 = (Button) view.findViewById(R.id.backStep11);
        backStep11.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) { 
                Utils.hideSoftKeyboard(activity);
                // Leaving by Back writes nothing to the report, so any change made here is
                // replaced by the stored values when the screen resumes.
                activity.popBackStack();
            }
        });
        
        continueStep11 = (Button) view.findViewById(R.id.continueStep11);
        continueStep11.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Utils.hideSoftKeyboard(activity);
                // Stores the converted spinner label. The reverse conversion in onResume has to
                // produce text that the adapter contains, or the position lookup will not find the
                // entry.
                activity.getFireballReportHelper().getReport().concurrentSound = Utils.convertToObj(concSoundSelectButton.getSelectedItem().toString());
                activity.getFireballReportHelper().getReport().concurrentSoundRemarks = conc_sound_desc.getText().toString();
                
                activity.addFragmentToPath(ReportStep12DelayedSoundFragment.newInstance());
            }
        });
      
        return view;
    }
    
    @Override
    public void onResume() {
        super.onResume();
        
        // The stored value is turned back into label text and located in the adapter, so the
        // spinner reopens on the choice last saved with Continue.
        concSoundSelectButton.setSelection(Utils.apdaterIndexOf(concSoundSelectButton.getAdapter(), Utils.convertFromObj(activity.getFireballReportHelper().getReport().concurrentSound)));
        conc_sound_desc.setText(activity.getFireballReportHelper().getReport().concurrentSoundRemarks);
    }
}
