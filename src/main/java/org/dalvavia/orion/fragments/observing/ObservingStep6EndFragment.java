/*
 * Shows the closing screen of an observing session, whose continue button opens the home screen
 * with the screens above it cleared.
 */
package org.dalvavia.orion.fragments.observing;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import org.dalvavia.orion.R;
import org.dalvavia.orion.fragments.HomeFragment;

public class ObservingStep6EndFragment extends ObservingBaseFragment {

    private static ObservingStep6EndFragment instance = null;

    private Button continueStep6;

    /**
     * Returns one cached instance, so the same object is reused for each session that ends here.
     */
    public static ObservingStep6EndFragment newInstance() {
        if (instance == null) {
            instance = new ObservingStep6EndFragment();
        }
        return instance;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.observing_step_6_end, container, false);

        continueStep6 = (Button) view.findViewById(R.id.continueStep6);
        continueStep6.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The home screen is added with the clear-top call rather than pushed onto the
                // stack.
                activity.addFragmentClearTop(HomeFragment.newInstance());
            }
        });

        return view;
    }
}
