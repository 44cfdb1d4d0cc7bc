/*
 * Drives the settings screen, the night mode menu item and About through the real activity.
 * Changing night mode asks for confirmation: Cancel puts the checkbox back and stores nothing,
 * while OK stores the choice in the app's preferences and ends the process. exitStatusOf
 * intercepts that exit by turning System.exit into an exception. confirmAndRestart then starts a
 * new activity from the intent the old one left behind, so later checks see the theme, background
 * colour and moon images of the restarted app. The class runs in native graphics mode so that
 * drawing a background into a bitmap yields real pixels.
 */
package org.dalvavia.orion;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;

import org.dalvavia.orion.activities.AMSActivity;
import org.dalvavia.orion.fragments.HomeFragment;
import org.dalvavia.orion.fragments.SettingsFragment;
import org.dalvavia.orion.models.SessionModel;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.security.Permission;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Settings (night mode, logout) and About. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SettingsTest extends AppTestBase {

    /** Thrown in place of ending the process. */
    private static class Exit extends SecurityException {
        /**
         * The status passed to System.exit; confirmAndRestart expects 0.
         */
        final int status;

        Exit(int status) {
            this.status = status;
        }
    }

    /** Runs the action, which must end the process; stops that and gives the exit status. */
    private static int exitStatusOf(Runnable action) {
        // Every permission check other than exit is allowed, so that installing this manager makes
        // neither unrelated code fail nor the reset to null in the finally block.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkPermission(Permission perm, Object context) {
            }

            @Override
            public void checkExit(int status) {
                throw new Exit(status);
            }
        });
        try {
            action.run();
        } catch (Throwable t) {
            // The Exit may arrive wrapped in other exceptions thrown on the way out of the action,
            // so the whole cause chain is searched; anything with no Exit in it is rethrown
            // unchanged.
            for (Throwable c = t; c != null; c = c.getCause())
                if (c instanceof Exit)
                    return ((Exit) c).status;
            throw t;
        } finally {
            // The manager is removed whatever happens, so no later test runs with exits turned
            // into exceptions.
            System.setSecurityManager(null);
        }
        fail("the process was not ended");
        // Never reached, since fail throws; it only lets the method compile.
        return -1;
    }

    private AlertDialog confirmation() {
        AlertDialog dialog = (AlertDialog) dialog("simple_dialog");
        assertTrue(dialog.isShowing());
        return dialog;
    }

    private static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences(Constants.PREFS_KEY, Context.MODE_PRIVATE);
    }

    /** OK on the confirmation: stores the choice and ends the process; the app starts again. */
    private void confirmAndRestart() {
        AlertDialog dialog = confirmation();
        assertEquals(0, exitStatusOf(() -> {
            // The idle call sits inside the action because the exit may happen in work the click
            // posts to the main looper, not in the click itself.
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            idle();
        }));
        assertTrue(activity.isFinishing());
        // The restart intent is taken from the finishing activity and handed to a new controller
        // once the old one is torn down, so the app comes up as it would after a real relaunch.
        Intent restart = shadowOf(activity).getNextStartedActivity();
        assertEquals(AMSActivity.class.getName(), restart.getComponent().getClassName());
        controller.pause().stop().destroy();
        controller = Robolectric.buildActivity(AMSActivity.class, restart).setup();
        activity = controller.get();
    }

    private int contentColor() {
        Drawable background = view(R.id.content_frame).getBackground();
        // The background is drawn into a 10 by 10 bitmap and the centre pixel is read, which suits
        // a flat colour and needs native graphics mode.
        Bitmap bitmap = Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);
        background.setBounds(0, 0, 10, 10);
        background.draw(new Canvas(bitmap));
        return bitmap.getPixel(5, 5);
    }

    private String moonImageName() {
        waitUntil(() -> view(R.id.homeFirstBox).getVisibility() == View.VISIBLE);
        ImageView moon = view(R.id.moonImage);
        // getCreatedFromResId gives the drawable's resource id, turned here into its entry name so
        // tests can tell night_moon_phase_ images from moon_phase_ ones.
        return activity.getResources().getResourceEntryName(shadowOf(moon.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void nightModeCheckboxAsksCancelPutsItBackAndOkRestartsRed() {
        startApp();
        click(R.id.menu_item_settings);
        CheckBox checkbox = view(R.id.nightModeCheckbox);
        assertFalse(checkbox.isChecked());

        click(R.id.nightModeCheckbox);
        // The checkbox flips at once, before any answer to the dialog, which is why Cancel has to
        // put it back.
        assertTrue(checkbox.isChecked());
        confirmation().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertFalse(checkbox.isChecked());
        assertFalse(prefs().getBoolean("nightMode", false));

        click(R.id.nightModeCheckbox);
        confirmAndRestart();
        assertTrue(prefs().getBoolean("nightMode", false));
        assertTrue(activity.isNightMode());
        assertEquals(R.style.AmsTheme_Red, (int) shadowOf(activity).callGetThemeResId());
        // rgb(45, 2, 2) is the dark red the red theme paints behind the content.
        assertEquals(Color.rgb(45, 2, 2), contentColor());
        assertTrue(moonImageName().startsWith("night_moon_phase_"));
        click(R.id.menu_item_settings);
        assertTrue(((CheckBox) view(R.id.nightModeCheckbox)).isChecked());
    }

    @Test
    public void nightModeMenuItemAsksAndOkRestartsNormal() {
        // commit, not apply, so the value is written before the app reads it on start.
        prefs().edit().putBoolean("nightMode", true).commit();
        startApp();
        assertEquals(R.style.AmsTheme_Red, (int) shadowOf(activity).callGetThemeResId());

        shadowOf(activity).clickMenuItem(R.id.night_mode);
        idle();
        assertEquals(activity.getString(R.string.night_mode_disable_message),
                shadowOf(confirmation()).getMessage().toString());
        confirmAndRestart();
        assertFalse(prefs().getBoolean("nightMode", false));
        assertEquals(R.style.AmsTheme, (int) shadowOf(activity).callGetThemeResId());
        assertTrue(moonImageName().startsWith("moon_phase_"));
    }

    @Test
    public void logoutShowsOnlyWhileLoggedIn() {
        startApp();
        click(R.id.menu_item_settings);
        assertEquals(View.GONE, view(R.id.logoutButton).getVisibility());

        SessionModel user = new SessionModel();
        user.userId = 7;
        activity.getSession().create(user);
        // The drawer's login item hides as soon as the session is created, but the settings screen
        // already built keeps its logout button hidden until it is opened again, hence the detour
        // through About.
        assertEquals(View.GONE, view(R.id.menu_item_login).getVisibility());
        click(R.id.menu_item_about);
        click(R.id.menu_item_settings);
        assertEquals(View.VISIBLE, view(R.id.logoutButton).getVisibility());

        // Logging out ends the session and goes to Home, and a settings screen built afterwards
        // hides the button again.
        click(R.id.logoutButton);
        assertFalse(activity.getSession().isLoggedIn());
        assertTrue(currentFragment() instanceof HomeFragment);
        assertEquals(View.VISIBLE, view(R.id.menu_item_login).getVisibility());
        click(R.id.menu_item_settings);
        assertTrue(currentFragment() instanceof SettingsFragment);
        assertEquals(View.GONE, view(R.id.logoutButton).getVisibility());
    }

    @Test
    public void aboutShowsTheAppNameAndVersion() throws Exception {
        startApp();
        click(R.id.menu_item_about);
        assertEquals("Orion", text(R.id.menu_top_title));
        // The expected version is read from the package manager, so the check holds whatever
        // version the build declares.
        String versionName = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
        assertNotNull(versionName);
        assertEquals("Version " + versionName, text(R.id.menu_top_subtitle));
    }
}
