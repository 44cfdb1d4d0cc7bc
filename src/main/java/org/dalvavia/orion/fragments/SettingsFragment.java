/*
 * Settings screen with a night mode checkbox and a logout button. A click on the checkbox opens a
 * confirmation dialog aimed back at this fragment, and the dialog's buttons either apply the new
 * mode through the activity or put the checkbox back. Logout ends the session and returns to the
 * home screen, and the button only shows while someone is logged in.
 */
package org.dalvavia.orion.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;

import eu.inmite.android.lib.dialogs.ISimpleDialogListener;
import eu.inmite.android.lib.dialogs.SimpleDialogFragment;

import org.dalvavia.orion.R;

public class SettingsFragment extends BaseFragment implements ISimpleDialogListener {

    /**
     * Request code passed with the night mode dialog, so the button callbacks can tell that
     * dialog's answers apart.
     */
    public static final int SETTINGS_NIGHT_MODE_DIALOG_ID = 1004;

    private static SettingsFragment instance = null;

    private CheckBox nightModeCheckbox;
    private Button logoutButton;



    /**
     * Hands back one shared fragment object instead of creating a new one each time, until that
     * object is destroyed.
     */
    public static SettingsFragment newInstance() {
        if (instance == null) {
            instance = new SettingsFragment();
        }
        return instance;
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.settings, container, false);

        nightModeCheckbox = (CheckBox) view.findViewById(R.id.nightModeCheckbox);
        // The checkbox starts out showing the mode the activity is in now.
        nightModeCheckbox.setChecked(activity.isNightMode());
        nightModeCheckbox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A CheckBox has already toggled when its click listener runs, so isChecked gives
                // the newly chosen state, which picks the enable or disable message; the target
                // fragment and request code send the dialog's button clicks to this fragment's
                // callbacks.
                SimpleDialogFragment.createBuilder(activity, activity.getSupportFragmentManager())
                        .setTargetFragment(SettingsFragment.this, SETTINGS_NIGHT_MODE_DIALOG_ID)
                        .setTitle(getString(R.string.night_mode_change))
                        .setMessage(nightModeCheckbox.isChecked() ? getString(R.string.night_mode_enable_message) : getString(R.string.night_mode_disable_message))
                        .setCancelable(false)
                        .setPositiveButtonText(getString(R.string.OK))
                        .setNegativeButtonText(getString(R.string.Cancel))
                        .show();
            }
        });

        logoutButton = (Button) view.findViewById(R.id.logoutButton);
        logoutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The session is ended first, then the home screen is opened with the screens
                // above it cleared.
                activity.getSession().logout();
                activity.addFragmentClearTop(HomeFragment.newInstance());
            }
        });
        // The logout button is removed from the layout entirely (GONE) when no user is logged in,
        // so it takes no space.
        if (activity.getSession().isLoggedIn()) {
            logoutButton.setVisibility(View.VISIBLE);
        } else {
            logoutButton.setVisibility(View.GONE);
        }

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        activity.setSelectedMenuItem("settings");
        activity.setTitle(getString(R.string.title_settings));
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

    @Override
    public void onPositiveButtonClicked(int requestCode) {
        switch (requestCode) {
            case SETTINGS_NIGHT_MODE_DIALOG_ID:
                // OK applies the state the checkbox already shows.
                activity.setNightMode(nightModeCheckbox.isChecked());
                break;
        }
    }

    @Override
    public void onNegativeButtonClicked(int requestCode) {
        switch (requestCode) {
            case SETTINGS_NIGHT_MODE_DIALOG_ID:
                // Cancel flips the checkbox back, undoing the toggle its click made before the
                // dialog opened.
                nightModeCheckbox.setChecked(!nightModeCheckbox.isChecked());
                break;
        }
    }

}
