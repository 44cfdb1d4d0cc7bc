/*
 * Handles the terminal-flash step of a fireball report, which has a spinner choice and free-text
 * remarks. Continue converts the selected spinner text with Utils.convertToObj, stores it and the
 * remarks in the shared report, and then adds the fragmentation step. onResume reverses this: it
 * converts the stored value with Utils.convertFromObj and selects the matching adapter position.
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

public class ReportStep9FlashFragment extends ReportBaseFragment {
    private static ReportStep9FlashFragment instance = null;
    /**
     * Returns one shared instance, which is created on the first call and kept in a static field.
     */
    public static ReportStep9FlashFragment newInstance() {
        if ( instance == null ) {
            instance = new ReportStep9FlashFragment();
        }
        return instance;
    }

    private Spinner flashSelectButton;
    private EditText flash_desc;
    private Button backStep9;
    private Button continueStep9;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.report_step_9_flash, container, false);


        flashSelectButton = (Spinner)view.findViewById(R.id.flashSelectButton);
        flash_desc = (EditText)view.findViewById(R.id.flash_desc);

        backStep9 = (Button)view.findViewById(R.id.backStep9);
        backStep9.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Utils.hideSoftKeyboard(activity);
                activity.popBackStack();
            }
        });

        continueStep9 = (Button)view.findViewById(R.id.continueStep9);
        continueStep9.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Utils.hideSoftKeyboard(activity);
                // The spinner's selected item is turned into its text and then converted, so the
                // report holds the converted value, not the raw spinner text.
                activity.getFireballReportHelper().getReport()
                    .terminalFlash = Utils.convertToObj(flashSelectButton.getSelectedItem().toString());
                activity.getFireballReportHelper().getReport()
                    .terminalFlashRemarks = flash_desc.getText().toString();
                activity.addFragmentToPath(ReportStep10FragFragment.newInstance());
            }
        });

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // These null checks skip restoring when the views have not been looked up yet.
        if (flashSelectButton != null) {
            // When no flash value is stored, the spinner falls back to position 0.
            int ndx = 0;
            if (activity.getFireballReportHelper().getReport().terminalFlash != null) {
                ndx = Utils.apdaterIndexOf(flashSelectButton.getAdapter(),
                        Utils.convertFromObj(activity.getFireballReportHelper().getReport().terminalFlash));
            }
            flashSelectButton.setSelection(ndx);
        }
        if (flash_desc != null) {
            flash_desc.setText(
                    activity.getFireballReportHelper().getReport().terminalFlashRemarks);
        }


    }
}
