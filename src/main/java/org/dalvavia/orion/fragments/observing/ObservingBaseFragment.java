package org.dalvavia.orion.fragments.observing;

import org.dalvavia.orion.R;
import org.dalvavia.orion.fragments.BaseFragment;

/**
 * Base of the meteor observing steps: every step marks the Observing drawer item and shows the
 * observing title.
 */
public class ObservingBaseFragment extends BaseFragment {

    @Override
    public void onResume() {
        super.onResume();
        activity.setSelectedMenuItem("observing");
        activity.setTitle(getString(R.string.title_observing));
    }
}
