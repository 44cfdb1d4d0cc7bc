package org.dalvavia.orion;

import android.content.Intent;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import org.dalvavia.orion.fragments.HomeFragment;
import org.dalvavia.orion.fragments.LoginFragment;
import org.dalvavia.orion.fragments.RegisterFragment;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Login, forgot password and register against the members API stand-in. */
public class AccountTest extends AppTestBase {

    @Test
    public void loginCreatesTheSessionAndHidesTheLoginItem() {
        server.addUser("Ada Lovelace", "ada@example.org", "secret");
        startApp();
        click(R.id.menu_item_login);
        login("ada@example.org", "secret");
        waitUntil(() -> currentFragment() instanceof HomeFragment);
        assertTrue(activity.getSession().isLoggedIn());
        assertEquals(View.GONE, view(R.id.menu_item_login).getVisibility());
    }

    @Test
    public void wrongPasswordShowsTheServersErrors() {
        server.addUser("Ada Lovelace", "ada@example.org", "secret");
        startApp();
        click(R.id.menu_item_login);
        login("ada@example.org", "wrong");
        waitUntil(() -> dialog("simple_dialog") != null);
        // The dialog's message is expected to hold the server's error lines, each prefixed with "
        // - ", while the session stays logged out and the login screen stays current.
        assertTrue(message().contains(" - Wrong password."));
        assertFalse(activity.getSession().isLoggedIn());
        assertTrue(currentFragment() instanceof LoginFragment);
    }


    @Test
    public void forgotPasswordAsksThenOpensTheResetPage() {
        startApp();
        click(R.id.menu_item_login);
        click(R.id.forgotPassword);
        ok("simple_dialog");
        // The browser intent is only recorded after the dialog's positive button is pressed, so ok
        // must come first. Robolectric keeps started intents instead of launching them, and this
        // reads the next one.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(Constants.FORGOT_PASSWORD_URL, intent.getDataString());
    }

    @Test
    public void registerLogsInAndGoesHomeAndListsServerErrors() {
        server.addUser("Ada Lovelace", "taken@example.org", "secret");
        startApp();
        click(R.id.menu_item_login);
        click(R.id.registerLink);
        assertTrue(currentFragment() instanceof RegisterFragment);
        Spinner country = view(R.id.country);
        assertEquals("United States", country.getSelectedItem().toString());

        type(R.id.firstname, "Grace");
        type(R.id.lastname, "Hopper");
        type(R.id.email, "taken@example.org");
        type(R.id.password, "cobol");
        click(R.id.register);
        waitUntil(() -> dialog("simple_dialog") != null);
        assertTrue(message().contains("taken@example.org is already registered"));
        ok("simple_dialog");

        // Only the email changes: the name, password and country from the first attempt are still
        // in their fields.
        type(R.id.email, "grace@example.org");
        ((Spinner) view(R.id.state)).setSelection(4);
        click(R.id.register);
        waitUntil(() -> currentFragment() instanceof HomeFragment);
        assertTrue(activity.getSession().isLoggedIn());
        // The country code stored in the session is expected to match the default United States
        // choice.
        assertEquals("US", activity.getSession().getCountryCode());
    }

    private void login(String email, String password) {
        type(R.id.login_email, email);
        type(R.id.login_pwd, password);
        click(R.id.loginButton);
    }

    private String message() {
        return ((TextView) dialog("simple_dialog").findViewById(android.R.id.message)).getText().toString();
    }
}
