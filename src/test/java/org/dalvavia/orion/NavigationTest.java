package org.dalvavia.orion;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.widget.ListView;

import org.dalvavia.orion.fragments.HomeFragment;
import org.dalvavia.orion.fragments.ShowerDetailFragment;
import org.dalvavia.orion.fragments.ShowersFragment;
import org.junit.Test;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The drawer and the back stack of AMSActivity. */
public class NavigationTest extends AppTestBase {

    /**
     * Stands in for the display, which draws a frame every 16 ms (the drawer slides in its
     * computeScroll), for half a second; then tells whether the drawer is open.
     */
    private boolean drawerOpen() {
        View decor = activity.getWindow().getDecorView();
        Canvas canvas = new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888));
        for (int i = 0; i < 30; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            decor.draw(canvas);
        }
        return ((DrawerLayout) view(R.id.drawer_layout)).isDrawerOpen(GravityCompat.START);
    }

    /** The action bar's home button: the drawer toggle, or the up arrow on a pushed screen. */
    private void clickHomeButton() {
        shadowOf(activity).clickMenuItem(android.R.id.home);
        idle();
    }

    @Test
    public void homeButtonOpensTheDrawerWithTheVersionAndEachItemClosesIt() throws Exception {
        startApp();
        String version = "Version " + activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
        int[] items = {R.id.menu_item_showers, R.id.menu_item_observing, R.id.menu_item_fireball_report,
                R.id.menu_item_login, R.id.menu_item_settings, R.id.menu_item_about, R.id.menu_item_home};
        for (int item : items) {
            clickHomeButton();
            assertTrue(drawerOpen());
            assertEquals(version, String.valueOf(activity.getSupportActionBar().getSubtitle()));
            click(item);
            assertFalse(drawerOpen());
            assertNull(activity.getSupportActionBar().getSubtitle());
        }
    }

    @Test
    public void theItemAlreadyShownDoesNotRebuildItsScreen() {
        startApp();
        waitUntil(() -> view(R.id.homeSecondBox).getVisibility() == View.VISIBLE);
        click(R.id.currentShowers);
        View shown = currentFragment().getView();
        // The drawer also opens by a swipe while the up arrow is shown.
        activity.showMenu();
        assertTrue(drawerOpen());

        click(R.id.menu_item_showers);
        assertFalse(drawerOpen());
        assertSame(shown, currentFragment().getView());
    }

    @Test
    public void pushedScreensShowTheUpArrowAndBackOrUpGoBackOneScreen() {
        startApp();
        waitUntil(() -> view(R.id.homeSecondBox).getVisibility() == View.VISIBLE);
        click(R.id.currentShowers);
        assertTrue(currentFragment() instanceof ShowersFragment);
        ListView list = view(R.id.showerList);
        waitUntil(() -> list.getCount() > 0);
        list.performItemClick(null, 0, 0);
        assertTrue(currentFragment() instanceof ShowerDetailFragment);

        activity.onBackPressed();
        assertTrue(currentFragment() instanceof ShowersFragment);
        // Still one screen deep: Back with the drawer open only closes it, and the up arrow stays.
        activity.showMenu();
        assertTrue(drawerOpen());
        activity.onBackPressed();
        assertFalse(drawerOpen());
        assertTrue(currentFragment() instanceof ShowersFragment);

        clickHomeButton();
        assertTrue(currentFragment() instanceof HomeFragment);
        assertFalse(drawerOpen());
        clickHomeButton();
        assertTrue(drawerOpen());
    }
}
