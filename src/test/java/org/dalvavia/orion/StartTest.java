/*
 * Checks start-up and navigation: the app comes up in the drawer activity on Home, and the content
 * background is a gradient from blue in the bottom-right corner to black in the top-left. Every
 * drawer item opens its own screen and sets its title.
 */
package org.dalvavia.orion;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;

import org.dalvavia.orion.fragments.AboutFragment;
import org.dalvavia.orion.fragments.HomeFragment;
import org.dalvavia.orion.fragments.LoginFragment;
import org.dalvavia.orion.fragments.SettingsFragment;
import org.dalvavia.orion.fragments.ShowersFragment;
import org.dalvavia.orion.fragments.observing.ObservingStep0LoginFragment;
import org.dalvavia.orion.fragments.report.ReportStep0StartFragment;
import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

public class StartTest extends AppTestBase {
    @Test
    public void splashStartsTheDrawerActivityOnHome() {
        startApp();
        assertNotNull(activity.findViewById(R.id.drawer_layout));
        assertTrue(currentFragment() instanceof HomeFragment);
        assertEquals(activity.getString(R.string.title_home), title());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void theBackgroundRunsFromTheBottomRightCornerToTheTopLeft() {
        startApp();
        Drawable background = view(R.id.content_frame).getBackground();
        // Drawn at 400 by 800 in native graphics mode so the corners hold real colours; the
        // bottom-right pixel may differ from rgb(48, 98, 161) by less than 6 summed over the three
        // channels, for example (50, 97, 160) differs by 4.
        Bitmap bitmap = Bitmap.createBitmap(400, 800, Bitmap.Config.ARGB_8888);
        background.setBounds(0, 0, 400, 800);
        background.draw(new Canvas(bitmap));
        int corner = bitmap.getPixel(399, 799);
        assertTrue(Math.abs(Color.red(corner) - 48) + Math.abs(Color.green(corner) - 98) + Math.abs(Color.blue(corner) - 161) < 6);
        assertEquals(Color.BLACK, bitmap.getPixel(0, 0));
    }

    @Test
    public void eachDrawerItemOpensItsScreen() {
        startApp();
        // Each row gives a drawer item, the fragment it must show and its title string; Home comes
        // last, so going back to it from another screen is checked too.
        Object[][] items = {
            {R.id.menu_item_showers, ShowersFragment.class, R.string.title_showers},
            {R.id.menu_item_observing, ObservingStep0LoginFragment.class, R.string.title_observing},
            {R.id.menu_item_fireball_report, ReportStep0StartFragment.class, R.string.title_fireball_report},
            {R.id.menu_item_login, LoginFragment.class, R.string.title_login},
            {R.id.menu_item_settings, SettingsFragment.class, R.string.title_settings},
            {R.id.menu_item_about, AboutFragment.class, R.string.title_about},
            {R.id.menu_item_home, HomeFragment.class, R.string.title_home},
        };
        for (Object[] item : items) {
            click((Integer) item[0]);
            assertEquals(item[1], currentFragment().getClass());
            assertEquals(activity.getString((Integer) item[2]), title());
        }
    }
}
