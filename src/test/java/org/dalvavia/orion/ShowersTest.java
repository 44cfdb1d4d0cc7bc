/*
 * Exercises the shower screens against data served by the test server. It covers the dashboard on
 * a fixed date, the shower list with its class filter and sort, and the background fetch of each
 * listed shower's details into showerdetail<id>.cache. It also covers list rows after the activity
 * is recreated, the detail screen and its radiant map, the error for an unknown shower, and
 * MoonApi called directly. The served data has 14 showers, 7 of them under the default Major Only
 * filter, with Geminids as id 7 and Perseids as id 4. pick chooses an entry from a picker dialog,
 * and order reads back the list order of chosen names.
 */
package org.dalvavia.orion;

import android.app.AlertDialog;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.android.volley.NetworkDispatcher;

import org.dalvavia.orion.apis.ApiBase;
import org.dalvavia.orion.apis.MoonApi;
import org.dalvavia.orion.fragments.ShowerDetailFragment;
import org.dalvavia.orion.fragments.ShowersFragment;
import org.dalvavia.orion.models.ShowerModel;
import org.junit.Test;

import java.io.File;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/** Dashboard, the shower list and shower details against the members API stand-in. */
public class ShowersTest extends AppTestBase {
    /**
     * Taken from the JVM clock so that expected dates carry the same year the app shows; the
     * dashboard test also pins the server's today to December 14 of this year.
     */
    private final int year = LocalDate.now().getYear();

    @Test
    public void dashboardShowsMoonActiveShowersAndNextMajorPeak() {
        // December 14 lies within the Geminids' activity and is their peak, so exactly one shower
        // is active and the next major peak is that same day.
        server.setToday(LocalDate.of(year, 12, 14));
        startApp();
        waitUntil(() -> view(R.id.homeThirdBox).getVisibility() == View.VISIBLE);

        assertEquals("Dec 14, " + year, text(R.id.currentDate));
        // Only the shape is checked, for example 73% full, not the value.
        assertTrue(text(R.id.percentFull).matches("\\d+% full"));
        assertEquals("1 active shower", text(R.id.numCurrentActiveShower));
        LinearLayout rows = view(R.id.currentShowers);
        assertEquals(1, rows.getChildCount());
        View geminids = rows.getChildAt(0);
        assertTrue(((android.widget.TextView) geminids.findViewById(R.id.cur_active_shower_name)).getText().toString().startsWith("Geminids"));
        assertEquals(View.VISIBLE, geminids.findViewById(R.id.showerTonight).getVisibility());
        assertEquals("Geminids", text(R.id.next_shower_peak_name));
        assertTrue(text(R.id.next_peak_date).contains("Dec 14, " + year));

        // Each dashboard element leads somewhere: the Geminids row opens its detail by name, the
        // active showers box opens the list, and the next peak box opens the detail for shower id
        // 7.
        geminids.performClick();
        assertEquals("Geminids", ((ShowerDetailFragment) currentFragment()).getShowerName());
        activity.onBackPressed();
        click(R.id.currentShowers);
        assertTrue(currentFragment() instanceof ShowersFragment);
        activity.onBackPressed();
        click(R.id.nextShowerPeak);
        assertEquals(7, ((ShowerDetailFragment) currentFragment()).getShowerId());
    }

    @Test
    public void showerListFiltersSortsOpensDetailsAndCachesThem() {
        startApp();
        click(R.id.menu_item_showers);
        ListView list = view(R.id.showerList);
        waitUntil(() -> list.getAdapter().getCount() == 7);
        // The picker buttons show the current choice followed by a down-pointing triangle, U+25BC.
        assertEquals("Major Only \u25BC", text(R.id.showerButtonClass));

        // Class entry 0 is All, with 14 showers; entry 3 leaves only Draconids; entry 1 returns to
        // the seven of the default.
        pick(R.id.showerButtonClass, 0);
        waitUntil(() -> list.getAdapter().getCount() == 14);
        assertEquals("All \u25BC", text(R.id.showerButtonClass));
        // The default sort puts Southern Taurids before Orionids before Draconids; sort entry 1,
        // End Date, reverses these three.
        assertEquals(List.of("Southern Taurids", "Orionids", "Draconids"), order(list, "Southern Taurids", "Orionids", "Draconids"));
        pick(R.id.showerButtonSort, 1);
        waitUntil(() -> order(list, "Southern Taurids", "Orionids", "Draconids").equals(List.of("Draconids", "Orionids", "Southern Taurids")));
        assertEquals("End Date \u25BC", text(R.id.showerButtonSort));

        pick(R.id.showerButtonClass, 3);
        waitUntil(() -> list.getAdapter().getCount() == 1);
        assertEquals("Draconids", name(list, 0));
        pick(R.id.showerButtonClass, 1);
        waitUntil(() -> list.getAdapter().getCount() == 7);

        File cache = new File(activity.getCacheDir(), "cache");
        // None of these showers is opened, yet each of the seven listed gets its detail file, so
        // the list screen fetches details for every shower it shows.
        for (int i = 0; i < 7; i++) {
            File details = new File(cache, "showerdetail" + ((ShowerModel) list.getAdapter().getItem(i)).showerId + ".cache");
            waitUntil(details::exists);
        }

        // Row 3 of the major list is Perseids.
        list.performItemClick(null, 3, 0);
        assertEquals("Perseids", ((ShowerDetailFragment) currentFragment()).getShowerName());
        // All those calls share one request queue, with its four network threads.
        assertTrue(Thread.getAllStackTraces().keySet().stream().filter(t -> t instanceof NetworkDispatcher).count() <= 4);
    }

    @Test
    public void showersOpenedAgainInARecreatedActivityBuildTheirRowsThere() {
        startApp();
        click(R.id.menu_item_showers);
        waitUntil(() -> ((ListView) view(R.id.showerList)).getCount() == 7);
        // recreate replaces the activity, so the field must be refreshed before driving the new
        // one.
        controller.recreate();
        activity = controller.get();
        click(R.id.menu_item_showers);
        ListView list = view(R.id.showerList);
        waitUntil(() -> list.getCount() == 7);
        // A row built now must get the new activity as its context, not the destroyed one the list
        // was first filled in.
        assertSame(activity, list.getAdapter().getView(0, null, list).getContext());
    }

    @Test
    public void showerDetailFillsTemplatesAndOpensTheRadiantMap() {
        startApp();
        activity.addFragmentToPath(ShowerDetailFragment.newInstance(4, "Perseids"));
        waitUntil(() -> view(R.id.showerDetailMainLayout).getVisibility() == View.VISIBLE);

        assertTrue(text(R.id.shower_name).contains("Perseids"));
        assertTrue(text(R.id.shower_class).contains("1"));
        assertTrue(text(R.id.shower_active).contains("Jul 17") && text(R.id.shower_active).contains("Aug 24"));
        assertTrue(text(R.id.shower_peak).contains("Aug 12, " + year));
        assertTrue(text(R.id.shower_radiant).contains("+58"));
        assertTrue(text(R.id.shower_zhr).contains("100"));
        assertTrue(text(R.id.shower_velocity).contains("59"));
        assertTrue(text(R.id.shower_parent_object).contains("109P/Swift-Tuttle"));
        // No brace left in the description means every placeholder in its template was filled.
        assertFalse(text(R.id.shower_desc).contains("{"));

        // The radiant map covers the screen with the action bar hidden, and closing it restores
        // both.
        click(R.id.showerImage);
        assertEquals(View.VISIBLE, view(R.id.showerRadiantImageBox).getVisibility());
        assertFalse(activity.getSupportActionBar().isShowing());
        click(R.id.showerRadiantImageCloseButton);
        assertEquals(View.GONE, view(R.id.showerRadiantImageBox).getVisibility());
        assertTrue(activity.getSupportActionBar().isShowing());
    }

    @Test
    public void unknownShowerShowsTheErrorWhoseOkGoesBack() {
        startApp();
        // The list is opened first so that the error's OK has a screen to go back to.
        click(R.id.menu_item_showers);
        activity.addFragmentToPath(ShowerDetailFragment.newInstance(99, "Nothing"));
        waitUntil(() -> dialog("simple_dialog") != null);
        ok("simple_dialog");
        assertTrue(currentFragment() instanceof ShowersFragment);
    }

    @Test
    public void moonApiAnswersTheMoonOfToday() {
        startApp();
        // A one-element array lets the anonymous callback hand the response out, since a captured
        // local must stay effectively final.
        MoonApi.ApiResult[] answer = new MoonApi.ApiResult[1];
        new MoonApi(activity).setCallback(new ApiBase.ApiCallback<MoonApi.ApiResult>() {
            @Override
            public void onResponse(boolean responseOk, MoonApi.ApiResult response) {
                answer[0] = response;
            }
        }).call();
        waitUntil(() -> answer[0] != null);
        assertNotNull(answer[0].result.moon);
        // Age is in days within one lunar cycle, so below 29.6, and illumination is a fraction
        // from 0 to 1.
        assertTrue(answer[0].result.moon.age >= 0 && answer[0].result.moon.age < 29.6);
        assertTrue(answer[0].result.moon.illumination >= 0 && answer[0].result.moon.illumination <= 1);
    }

    /** The given names in the order the list shows them. */
    private static List<String> order(ListView list, String... names) {
        List<String> shown = new ArrayList<>();
        // Walks every row and keeps those whose name is among the given ones, so the result is
        // their relative order; a name on no row is simply absent, and a name on two rows appears
        // twice.
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (List.of(names).contains(name(list, i)))
                shown.add(name(list, i));
        return shown;
    }

    private static String name(ListView list, int i) {
        return ((ShowerModel) list.getAdapter().getItem(i)).name;
    }

    /** Opens the picker under the button and chooses the item at index. */
    private void pick(int button, int index) {
        click(button);
        ((AlertDialog) dialog("list_dialog")).getListView().performItemClick(null, index, index);
        idle();
    }
}
