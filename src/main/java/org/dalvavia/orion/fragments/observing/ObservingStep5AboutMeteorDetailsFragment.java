/*
 * Shows a meteor-details screen with shower and duration spinners from its layout. Its back button
 * adds the observing helper's current meteor to the session and then pops the back stack,
 * returning to the previous screen.
 */
package org.dalvavia.orion.fragments.observing;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Spinner;

import org.dalvavia.orion.R;

public class ObservingStep5AboutMeteorDetailsFragment extends ObservingBaseFragment {

    private static ObservingStep5AboutMeteorDetailsFragment instance = null;

    private Spinner meteorShowerSelect;
    private Spinner meteorDurationSelect;
    private Button backMeteorStep6;

    /**
     * Returns one cached instance, so its fields persist between uses; each new view rebinds the
     * spinners and button.
     */
    public static ObservingStep5AboutMeteorDetailsFragment newInstance() {
        if (instance == null) {
            instance = new ObservingStep5AboutMeteorDetailsFragment();
        }
        return instance;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.observing_step_5_about_meteor_details, container, false);

        meteorShowerSelect = (Spinner) view.findViewById(R.id.meteorShowerSelect);
        meteorDurationSelect = (Spinner) view.findViewById(R.id.meteorDurationSelect);

        backMeteorStep6 = (Button) view.findViewById(R.id.backMeteorStep6);
        backMeteorStep6.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The meteor is added before the pop, so the previous screen sees it in the
                // session once it returns.
                activity.getMeteorObservingHelper().addMeteorToSession();
                activity.popBackStack();
            }
        });

        return view;
    }


}
