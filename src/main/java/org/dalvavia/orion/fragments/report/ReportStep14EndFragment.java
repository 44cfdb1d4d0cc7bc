package org.dalvavia.orion.fragments.report;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import org.dalvavia.orion.R;
import org.dalvavia.orion.fragments.HomeFragment;

/**
 * Our final step before returning home. Lets the user know they have completed the form
 * along an "OK" button to return to the homepage.
 * This is the final step of the reporting process.
 */
public class ReportStep14EndFragment extends ReportBaseFragment {

    /**
     * Singleton: newInstance always hands back this one object, so every report reuses the same
     * fragment and its fields.
     */
    private static ReportStep14EndFragment instance = null;

    private Button continueStep14;

    public ReportStep14EndFragment() {
    }

    /**
     * Gets singleton reference of this class
     */
    public static ReportStep14EndFragment newInstance() {
        if (instance == null) {
            instance = new ReportStep14EndFragment();
        }
        return instance;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.report_step_14_end, container, false);

        continueStep14 = (Button) view.findViewById(R.id.continueStep14);
        // The button starts disabled and is enabled only in onResume, so it cannot be tapped
        // before the fragment has resumed.
        continueStep14.setEnabled(false);

        continueStep14.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Goes home through addFragmentClearTop instead of adding to the report path used
                // by the earlier steps.
                activity.addFragmentClearTop(HomeFragment.newInstance());
            }
        });

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        continueStep14.setEnabled(true);
    }
}
