package org.dalvavia.orion.fragments;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.dalvavia.orion.R;

/**
 * A fragment showing the app name and version.
 */
public class AboutFragment extends BaseFragment {

    /**
     * Shared by every call to newInstance. The first call creates it, and later calls return that
     * same object until it is destroyed.
     */
    private static AboutFragment instance = null;

    private TextView linkToSite;
    private TextView menuTopTitle;
    private TextView menuTopSubtitle;

    public static AboutFragment newInstance() {
        if (instance == null) {
            instance = new AboutFragment();
        }
        return instance;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.about, container, false);
        menuTopTitle = (TextView) view.findViewById(R.id.menu_top_title);
        menuTopTitle.setText(getString(R.string.app_name));
        menuTopSubtitle = (TextView) view.findViewById(R.id.menu_top_subtitle);
        // If the package manager cannot find this app's own package, the subtitle is hidden
        // instead of showing a label with no version.
        try {
            // Shows the localized label, a space, then the manifest versionName. For example, a
            // label of "Version" and versionName 1.2 give "Version 1.2".
            menuTopSubtitle.setText(getString(R.string.Version) + " " + activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName);
            menuTopSubtitle.setVisibility(View.VISIBLE);
        } catch (PackageManager.NameNotFoundException e) {
            menuTopSubtitle.setVisibility(View.GONE);
        }
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Key the activity uses to highlight this screen's menu entry.
        activity.setSelectedMenuItem("about");
        activity.setTitle(getString(R.string.title_about));
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Let go, so no activity or view of this screen stays held once it is gone.
        instance = null;
    }

}
