/*
 * Collects the train's duration, length and remarks for the fireball report held by the activity's
 * report helper. Continue parses the two numeric fields into doubles, stores the remarks text and
 * then adds the flash step to the path. Back hides the keyboard and pops the back stack without
 * saving anything. onResume copies the stored values back into the fields, so the fields show the
 * report's values each time the step reappears.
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

public class ReportStep8aTrainFragment extends ReportBaseFragment {
    private static ReportStep8aTrainFragment instance = null;
    /**
     * The first call creates the fragment and keeps it in a static field, so every later call
     * returns that same object.
     */
    public static ReportStep8aTrainFragment newInstance() {
        if ( instance == null ) {
            instance = new ReportStep8aTrainFragment();
        }
        return instance;
    }

    private EditText train_howlong_duration;
    private EditText train_howlong;
    private EditText train_desc;
    private Button backStep9;
    private Button continueStep9;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.report_step_8a_train, container, false);


        train_howlong_duration = (EditText)view.findViewById(R.id.train_howlong_duration);
        train_howlong = (EditText)view.findViewById(R.id.train_howlong);
        train_desc = (EditText)view.findViewById(R.id.train_desc);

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
                // Empty text stores 0.0, and onResume shows any value not above 0 as a blank
                // field. For example, "12.5" stores 12.5 and "" stores 0.0.
                if (!train_howlong_duration.getText().toString().isEmpty()) {
                    try {
                        activity.getFireballReportHelper().getReport()
                            .trainDuration = Double.valueOf(train_howlong_duration.getText().toString());
                    } catch (NumberFormatException e) {
                        // Text that is no number, such as a lone ".", counts as empty.
                        activity.getFireballReportHelper().getReport()
                            .trainDuration = 0.0;
                    }
                } else {
                    activity.getFireballReportHelper().getReport()
                        .trainDuration = 0.0;
                }
                // The length field follows the same rule as the duration field: empty or
                // unparsable text stores 0.0.
                if (!train_howlong.getText().toString().isEmpty()) {
                    try {
                        activity.getFireballReportHelper().getReport()
                                .trainLength = Double.valueOf(train_howlong.getText().toString());
                    } catch (NumberFormatException e) {
                        activity.getFireballReportHelper().getReport()
                                .trainLength = 0.0;
                    }
                } else {
                    activity.getFireballReportHelper().getReport()
                            .trainLength = 0.0;
                }
                activity.getFireballReportHelper().getReport()
                    .trainRemarks = train_desc.getText().toString();
                // The step advances only after all three report fields have been written.
                activity.addFragmentToPath(ReportStep9FlashFragment.newInstance());
            }
        });

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // A positive value is shown through String.valueOf, so a stored 3 reads "3.0". A value of
        // 0 or below clears the field, which avoids showing "0.0" for a value that was never
        // entered.
        if ( activity.getFireballReportHelper().getReport().trainDuration > 0 ) {
            train_howlong_duration
                    .setText(String.valueOf(activity.getFireballReportHelper().getReport().trainDuration));
        } else {
            train_howlong_duration
                    .setText(null);
        }
        if ( activity.getFireballReportHelper().getReport().trainLength > 0 ) {
            train_howlong
                    .setText(String.valueOf(activity.getFireballReportHelper().getReport().trainLength));
        } else {
            train_howlong
                    .setText(null);
        }
        // The remarks are restored exactly as stored.
        train_desc.setText(activity.getFireballReportHelper().getReport().trainRemarks);
    }
}
