/*
 * Signup screen that collects name, email, password, city, state, zip and country, sends them
 * through UserRegisterApi, and on success starts a session and moves to a destination screen. The
 * state and country spinners are filled from string arrays whose entries hold a code and a label
 * split by a colon, and the selected entry's code is read back when the register button is
 * clicked. One shared instance is handed out by newInstance, and the optional destination set
 * through setRoute lives on that instance until the callback uses it and clears it.
 */
package org.dalvavia.orion.fragments;

import android.graphics.Typeface;
import android.os.Bundle;
import android.text.method.PasswordTransformationMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import eu.inmite.android.lib.dialogs.SimpleDialogFragment;

import org.dalvavia.orion.AMSApplication;
import org.dalvavia.orion.R;
import org.dalvavia.orion.apis.ApiBase;
import org.dalvavia.orion.apis.UserRegisterApi;
import org.dalvavia.orion.utils.Utils;

public class RegisterFragment extends BaseFragment {

    /**
     * Shared object returned by newInstance; the register callback reads and clears route through
     * this field rather than through this.
     */
    private static RegisterFragment instance = null;

    private Button fbLoginButton;
    private EditText firstname;
    private EditText lastname;
    private EditText email;
    private EditText password;
    private EditText city;
    private Spinner state;
    private EditText zip;
    private Spinner country;
    private Button register;

    private String[] stateOptions;
    private String[] countryOptions;

    /**
     * Screen to open after a successful registration; null means HomeFragment is used, and it is
     * reset to null after each successful navigation.
     */
    private BaseFragment route = null;

    /**
     * Only the first call creates the fragment; later calls return the same object, still carrying
     * any route set earlier.
     */
    public static RegisterFragment newInstance() {
        if (instance == null) {
            instance = new RegisterFragment();
        }
        return instance;
    }

    /**
     * Writes to the shared instance, not necessarily this object, so newInstance must have been
     * called first; returning it allows a chained call such as newInstance().setRoute(target).
     */
    public RegisterFragment setRoute(BaseFragment route) {
        instance.route = route;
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
		View view = inflater.inflate(R.layout.register, container, false);

        fbLoginButton = (Button) view.findViewById(R.id.fbLoginButton);
        fbLoginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

            }
        });

        lastname = (EditText) view.findViewById(R.id.lastname);
        firstname = (EditText) view.findViewById(R.id.firstname);
        email = (EditText) view.findViewById(R.id.email);
        password = (EditText) view.findViewById(R.id.password);
        // The default typeface is set and the password transformation is applied, so the field
        // keeps the normal font while its characters stay masked.
        password.setTypeface(Typeface.DEFAULT);
        password.setTransformationMethod(new PasswordTransformationMethod());
        city = (EditText) view.findViewById(R.id.city);

        // State Selector
        state = (Spinner) view.findViewById(R.id.state);
        ArrayAdapter<CharSequence> stateAdapter =
                new ArrayAdapter<CharSequence>(this.activity, android.R.layout.simple_spinner_item);
        stateAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // Each entry is split on ':' and only entries with a part after the colon get a label in
        // the spinner; an entry without a colon is left out.
        stateOptions = getResources().getStringArray(R.array.states);
        for (int i = 0; i < stateOptions.length; i++) {
            String[] stateOpts = stateOptions[i].split(":");
            if (stateOpts.length > 1) {
                stateAdapter.add(stateOpts[1]);
            }
        }
        state.setAdapter(stateAdapter);

        // Zip Code
        zip = (EditText) view.findViewById(R.id.zip);

        // Country Selector
        int unitedStatesPosition = 0;
        country = (Spinner) view.findViewById(R.id.country);
        ArrayAdapter<CharSequence> countryAdapter =
                new ArrayAdapter<CharSequence>(this.activity, android.R.layout.simple_spinner_item);
        countryAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // Country entries are parsed the same way as states, and the spinner then opens on the
        // entry whose code is US, or on the first entry if none matches.
        countryOptions = getResources().getStringArray(R.array.countries);
        for (int i = 0; i < countryOptions.length; i++) {
            String[] countryOpts = countryOptions[i].split(":");
            if (countryOpts.length > 1) {
                countryAdapter.add(countryOpts[1]);
                // The code is upper-cased before comparing, so an entry starting with "us:" also
                // counts as the default.
                if (countryOpts[0].toUpperCase().equals("US")) {
                    unitedStatesPosition = i;
                }
            }
        }
        country.setAdapter(countryAdapter);
        country.setSelection(unitedStatesPosition);

        // Register Button
        register = (Button) view.findViewById(R.id.register);
        register.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The loading message is shown before the request starts and is hidden at the top
                // of the callback, whatever the outcome.
                activity.showLoadingMessage(getString(R.string.registering));

                // Extract the code for the state selected.
                String stateCode = stateOptions[state.getSelectedItemPosition()];
                // The code is the text before the first colon, so an entry such as "CA:California"
                // gives "CA".
                stateCode = stateCode.substring(0, stateCode.indexOf(":"));

                // Extract the code for the country selected.
                String countryCode = countryOptions[country.getSelectedItemPosition()];
                countryCode = countryCode.substring(0, countryCode.indexOf(":"));

                // The full name joins the two fields with one space; if both are empty the name
                // sent is a single space.
                final String name = firstname.getText().toString() + " " + lastname.getText().toString();
                UserRegisterApi api = new UserRegisterApi(activity);
                api.name = name;
                api.email = email.getText().toString();
                api.password = password.getText().toString();
                api.city = city.getText().toString();
                api.state = stateCode;
                api.zip = zip.getText().toString();
                api.countryCode = countryCode;
                api.setCallback(new ApiBase.ApiCallback<UserRegisterApi.ApiResult>() {
                    @Override
                    public void onResponse(boolean responseOk, UserRegisterApi.ApiResult response) {
                        activity.hideLoadingMessage();

                        // Success needs both a usable response and a status of 1; any other
                        // combination goes to the error dialog.
                        if (responseOk && response.status == 1) {
                            // A session that is already open is ended first, so the newly
                            // registered account replaces it rather than mixing with it.
                            if (activity.getSession().isLoggedIn()) {
                                // Logout any existing users.
                                activity.getSession().logout();
                            }
                            activity.getSession().create(response.result);

                            // Go to home screen
                            if (activity.getSession().isLoggedIn()) {
                                // With no route set, the user lands on the home screen after
                                // registering.
                                if (instance.route == null) {
                                    instance.route = HomeFragment.newInstance();
                                }
                                // The soft keyboard is hidden before the screen changes, so it
                                // does not stay open over the next fragment.
                                Utils.hideSoftKeyboard(activity);
                                activity.addFragmentClearTop(instance.route);
                                // Clearing the route means a later registration made without
                                // calling setRoute goes to the home screen again.
                                instance.route = null;
                            }
                        } else {
                            // Show list of errors.
                            StringBuilder sb = new StringBuilder();
                            // Server errors are listed one per line under a title; for example,
                            // one error "Email taken" gives the title, a newline, then " - Email
                            // taken" and a newline.
                            if (response != null && response.errors != null) {
                                sb.append(getString(R.string.errors_title));
                                sb.append("\n");
                                for (int i = 0; i < response.errors.size(); i++) {
                                    sb.append(" - ");
                                    sb.append(response.errors.get(i));
                                    sb.append("\n");
                                }
                            } else if (!AMSApplication.hasConnection()) {
                                // No Connection
                                sb.append(getString(R.string.connection_error));
                            }
                            // If the response has no error list and a connection exists, the
                            // dialog is shown with an empty message.
                            SimpleDialogFragment.createBuilder(activity, activity.getSupportFragmentManager())
                                    .setTitle(getString(R.string.Error))
                                    .setMessage(sb.toString())
                                    .setCancelable(false)
                                    .setPositiveButtonText(getString(R.string.OK))
                                    .show();
                        }
                    }
                });
                // The request starts here, and its result arrives in the callback set above.
                api.call();
            }
        });

		return view;
	}

    @Override
    public void onResume() {
        super.onResume();
        // The "login" menu entry is marked while this screen is showing.
        activity.setSelectedMenuItem("login");
        activity.setTitle(getString(R.string.title_register));
    }

    @Override
    public void onPause() {
        super.onPause();
    }
}
