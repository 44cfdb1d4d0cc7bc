/*
 * Edits the report's fragmentation value and its remarks, using a spinner and a text field.
 * onResume copies both values from the activity's shared report into the widgets. Continue
 * converts the spinner label with Utils.convertToObj, writes both values back to the report and
 * pushes the concurrent sound step. Back pops this screen without writing anything.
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

public class ReportStep10FragFragment extends ReportBaseFragment {

    /**
     * Shared instance returned by newInstance; it is created once and reused on later requests.
     */
    private static ReportStep10FragFragment instance = null;  
    
    public static ReportStep10FragFragment newInstance() {
        if (instance == null) {
            instance = new ReportStep10FragFragment();         
        }
        return instance;
    }
    
    private Spinner fragSelectButton;
    private Button backStep10, continueStep10;
    private EditText frag_desc;
    
    
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.report_step_10_frag, container, false);      
        
        fragSelectButton = (Spinner) view.findViewById(R.id.fragSelectButton);
        frag_desc = (EditText) view.findViewById(R.id.frag_desc);
        
        backStep10 = (Button) view.findViewById(R.id.backStep10);
        backStep10.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) { 
                Utils.hideSoftKeyboard(activity);
                // Nothing is saved on the way back, so edits made on this screen are dropped, and
                // onResume later shows the stored values.
                activity.popBackStack();
            }
        });
        
        continueStep10 = (Button) view.findViewById(R.id.continueStep10);
        continueStep10.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Utils.hideSoftKeyboard(activity);
                // The spinner label is stored in converted form. onResume reverses this with
                // convertFromObj and looks the resulting text up in the adapter to choose the
                // position.
                activity.getFireballReportHelper().getReport().fragmentation = Utils.convertToObj(fragSelectButton.getSelectedItem().toString());
                activity.getFireballReportHelper().getReport().fragmentationRemarks = frag_desc.getText().toString();
                
                activity.addFragmentToPath(ReportStep11ConcSoundFragment.newInstance());
            }
        });
        
        
        return view;
    }
    
    @Override
    public void onResume() {
        super.onResume();
        
        // This runs on every return to the screen, including after Back from the next step, so the
        // widgets show the report's stored values rather than whatever was last typed.
        fragSelectButton.setSelection(Utils.apdaterIndexOf(fragSelectButton.getAdapter(), Utils.convertFromObj(activity.getFireballReportHelper().getReport().fragmentation)));
        frag_desc.setText(activity.getFireballReportHelper().getReport().fragmentationRemarks);
    }
}
