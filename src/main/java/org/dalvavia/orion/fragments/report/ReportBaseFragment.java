package org.dalvavia.orion.fragments.report;

import org.dalvavia.orion.R;
import org.dalvavia.orion.fragments.BaseFragment;

/**
 * Base of the fireball report steps: every step marks the Fireball Report drawer item and shows
 * the report title.
 */
public class ReportBaseFragment extends BaseFragment {

    @Override
    public void onResume() {
        super.onResume();
        activity.setSelectedMenuItem("fireballreport");
        activity.setTitle(getString(R.string.title_fireball_report));
    }
}
