/*
 * Shows the login form and sends the entered email and password through UserLoginApi. When the
 * response is OK and its status is 1, any existing session is logged out and replaced with the
 * result. If the session then reports logged in, the app navigates to the stored route (Home if
 * none), clearing the back stack above it, and then forgets the route. Other outcomes open an
 * error dialog listing the server's errors, or a connection message. The forgot-password dialog
 * targets this fragment with FORGOT_PASSWORD_DIALOG_ID, and its OK button opens
 * Constants.FORGOT_PASSWORD_URL in an external viewer. setRoute writes through the shared
 * instance, so newInstance must run first.
 */
package org.dalvavia.orion.fragments;

import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.method.PasswordTransformationMethod;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import eu.inmite.android.lib.dialogs.ISimpleDialogListener;
import eu.inmite.android.lib.dialogs.SimpleDialogFragment;

import org.dalvavia.orion.AMSApplication;
import org.dalvavia.orion.Constants;
import org.dalvavia.orion.R;
import org.dalvavia.orion.apis.ApiBase;
import org.dalvavia.orion.apis.UserLoginApi;
import org.dalvavia.orion.utils.Utils;

/**
 * A fragment representing the user login
 */
public class LoginFragment extends BaseFragment implements ISimpleDialogListener {

    private static LoginFragment instance = null;

    /**
     * The screen to open after a successful login; null means HomeFragment.
     */
    private BaseFragment route = null;

    private EditText login_email;
    private EditText login_pwd;

    private TextView forgotPassword;

    /**
     * Request code given to the forgot-password dialog and checked in onPositiveButtonClicked.
     */
    public static final int FORGOT_PASSWORD_DIALOG_ID = 1001;

    private Button loginButton;
    private Button fbLoginButton;
    private Button registerLink;

    public static LoginFragment newInstance() {
        if (instance == null) {
            instance = new LoginFragment();
        }
        return instance;
    }

    /**
     * Writes to the static instance, not to this object, and returns it so the call can be chained
     * after newInstance.
     */
    public LoginFragment setRoute(BaseFragment route) {
        instance.route = route;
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
        View view = inflater.inflate(R.layout.login, container, false);

        login_email = (EditText) view.findViewById(R.id.login_email);
        login_pwd = (EditText) view.findViewById(R.id.login_pwd);
        // Resets to the default typeface, then masks the input, so the password field uses the
        // same font as the email field.
        login_pwd.setTypeface(Typeface.DEFAULT);
        login_pwd.setTransformationMethod(new PasswordTransformationMethod());

        loginButton = (Button) view.findViewById(R.id.loginButton);
        loginButton.setOnClickListener(
            new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Shown before the request starts; it is hidden first thing in the callback on
                    // every outcome.
                    activity.showLoadingMessage(getString(R.string.logging_in));
                    UserLoginApi api = new UserLoginApi(activity);
                    api.email = login_email.getText().toString();
                    api.password = login_pwd.getText().toString();
                    api.setCallback(new ApiBase.ApiCallback<UserLoginApi.ApiResult>() {
                        @Override
                        public void onResponse(boolean responseOk, UserLoginApi.ApiResult response) {
                            activity.hideLoadingMessage();
                            // Both the transport result and a status of 1 in the body are needed
                            // to count as a login.
                            if (responseOk && response.status == 1) {
                                // user has been logged in successfully
                                if (activity.getSession().isLoggedIn()) {
                                    activity.getSession().logout();
                                }
                                activity.getSession().create(response.result);
                                // Navigation happens only if creating the session from the result
                                // actually leaves the user logged in.
                                if (activity.getSession().isLoggedIn()) {
                                    if (instance.route == null) {
                                        instance.route = HomeFragment.newInstance();
                                    }
                                    Utils.hideSoftKeyboard(activity);
                                    activity.addFragmentClearTop(instance.route);
                                    // Cleared so a later login with no setRoute call falls back to
                                    // HomeFragment.
                                    instance.route = null;
                                }
                            } else {
                                // With errors ["a", "b"] the message is the errors title, then " -
                                // a" and " - b", each on its own line. With no errors and a
                                // working connection, the message stays empty and the dialog shows
                                // just the title.
                                StringBuilder sb = new StringBuilder();
                                if (response != null && response.errors != null) {
                                    sb.append(getString(R.string.errors_title));
                                    sb.append("\n");
                                    for (int i = 0; i < response.errors.size(); i++) {
                                        sb.append(" - ");
                                        sb.append(response.errors.get(i));
                                        sb.append("\n");
                                    }
                                } else if (!AMSApplication.hasConnection()) {
                                    sb.append(getString(R.string.connection_error));
                                }
                                SimpleDialogFragment
                                        .createBuilder(activity, activity.getSupportFragmentManager())
                                        .setTitle(getString(R.string.Error))
                                        .setMessage(sb.toString())
                                        .setCancelable(false)
                                        .setPositiveButtonText(getString(R.string.OK))
                                        .show();
                            }
                        }
                    });
                    api.call();
                }
            }
        );

        forgotPassword = (TextView) view.findViewById(R.id.forgotPassword);
        SpannableString spanString = new SpannableString(forgotPassword.getText());
        // Underlines the whole text so the label reads as a link.
        spanString.setSpan(new UnderlineSpan(), 0, spanString.length(), 0);
        forgotPassword.setText(spanString);
        forgotPassword.setClickable(true);
        forgotPassword.setOnClickListener(
            new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The target fragment and request code route the dialog's button clicks back
                    // to this fragment's ISimpleDialogListener methods.
                    SimpleDialogFragment
                            .createBuilder(activity, activity.getSupportFragmentManager())
                            .setTargetFragment(LoginFragment.this, FORGOT_PASSWORD_DIALOG_ID)
                            .setTitle(getString(R.string.forgot_password))
                            .setMessage(getString(R.string.forgot_password_warning))
                            .setCancelable(false)
                            .setPositiveButtonText(getString(R.string.OK))
                            .setNegativeButtonText(getString(R.string.Cancel))
                            .show();
                }
            }
        );

        fbLoginButton = (Button) view.findViewById(R.id.fbLoginButton);
        fbLoginButton.setOnClickListener(
            new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                }
            }
        );

        registerLink = (Button) view.findViewById(R.id.registerLink);
        registerLink.setOnClickListener(
            new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Pushes the registration screen on top of the login screen.
                    activity.addFragmentToPath(RegisterFragment.newInstance());
                }
            }
        );

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Highlights the "login" entry in the activity's menu.
        activity.setSelectedMenuItem("login");
        activity.setTitle(getString(R.string.title_login));
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onPositiveButtonClicked(int id) {
        // Only the forgot-password dialog is acted on; other ids are ignored.
        if (id == FORGOT_PASSWORD_DIALOG_ID) {
            // An ACTION_VIEW intent lets the system choose an app to open the reset page.
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setData(Uri.parse(Constants.FORGOT_PASSWORD_URL));
            startActivity(i);
        }
    }

    @Override
    public void onNegativeButtonClicked(int id) {
        // do nothing
    }
}
