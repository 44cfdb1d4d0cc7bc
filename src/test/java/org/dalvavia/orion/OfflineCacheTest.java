/*
 * Checks how the app falls back on its disk cache under getCacheDir()/cache. A first run fills the
 * cache from the server; then, with the server stopped, the shower list and a shower's detail are
 * rebuilt from the stored copies. With no connection and nothing cached, the dashboard shows the
 * connection error instead, and a file that does not parse is treated like no file. Each cache
 * file is Base64 over gzip over JSON, and its expires field, in epoch seconds, lies a day after
 * writing. The cache scanner deletes expired and unreadable files and keeps current ones.
 */
package org.dalvavia.orion;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.dalvavia.orion.fragments.ShowerDetailFragment;
import org.dalvavia.orion.helpers.CacheHelper;
import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.zip.GZIPInputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The fallback to cached answers while the server is down, and the cache's expiry. */
public class OfflineCacheTest extends AppTestBase {

    @Test
    public void withTheServerDownScreensShowTheirCachedCopies() throws Exception {
        startApp();
        click(R.id.menu_item_showers);
        // Opening the shower list is what writes showerdetail4.cache, the details of shower 4, so
        // the test waits for that file before going offline.
        File perseids = new File(activity.getCacheDir(), "cache/showerdetail4.cache");
        waitUntil(perseids::exists);

        // The server is stopped before the app starts again, so everything the second run shows
        // must come from what the first run left on disk.
        server.stop();
        controller.pause().stop().destroy();
        resetStatics();
        startApp();
        waitUntil(() -> view(R.id.homeFirstBox).getVisibility() == View.VISIBLE);
        click(R.id.menu_item_showers);
        ListView list = view(R.id.showerList);
        // Seven rows is the count the list shows online under its default filter, so the cached
        // list answer must be whole.
        waitUntil(() -> list.getAdapter().getCount() == 7);
        activity.addFragmentToPath(ShowerDetailFragment.newInstance(4, "Perseids"));
        waitUntil(() -> view(R.id.showerDetailMainLayout).getVisibility() == View.VISIBLE);
        assertTrue(text(R.id.shower_parent_object).contains("109P/Swift-Tuttle"));
    }

    @Test
    public void offlineWithNoCacheTheDashboardShowsTheConnectionError() throws Exception {
        // Both connection flags on AMSApplication are cleared and the server is stopped, while the
        // fresh cache holds nothing, so the dashboard's first box stays invisible behind the error
        // dialog.
        ReflectionHelpers.setStaticField(AMSApplication.class, "wifiConnected", false);
        ReflectionHelpers.setStaticField(AMSApplication.class, "mobileConnected", false);
        server.stop();
        startApp();
        waitUntil(() -> dialog("simple_dialog") != null);
        assertEquals(activity.getString(R.string.connection_error),
                ((TextView) dialog("simple_dialog").findViewById(android.R.id.message)).getText().toString());
        assertEquals(View.INVISIBLE, view(R.id.homeFirstBox).getVisibility());

        // A backup that does not load counts as none: the detail screen shows its error.
        ok("simple_dialog");
        Files.write(new File(activity.getCacheDir(), "cache/showerdetail4.cache").toPath(), "not a cache file".getBytes(StandardCharsets.UTF_8));
        activity.addFragmentToPath(ShowerDetailFragment.newInstance(4, "Perseids"));
        waitUntil(() -> dialog("simple_dialog") != null);
    }

    @Test
    public void backupsLastADayAndTheScannerRemovesExpiredAndCorruptOnes() throws Exception {
        startApp();
        File cache = new File(activity.getCacheDir(), "cache");
        File dashboard = new File(cache, "dashboard.cache");
        waitUntil(dashboard::exists);
        // expires is in seconds, not milliseconds: a write at 1,700,000,000 s should store
        // 1,700,086,400, and the 60 second delta covers the time between writing and this check.
        long expires = envelope(dashboard).get("expires").getAsLong();
        assertEquals(System.currentTimeMillis() / 1000 + 24 * 60 * 60, expires, 60);

        // old.cache, written with -1 as its last argument, and broken.cache, which is no envelope
        // at all, must both go, while the dashboard backup written moments ago stays.
        CacheHelper.getInstance().writeBackup("old", "payload", -1);
        File corrupt = new File(cache, "broken.cache");
        Files.write(corrupt.toPath(), "not a cache file".getBytes(StandardCharsets.UTF_8));
        CacheHelper.getInstance().runCacheScanner(activity);
        // The scanner works in the background, hence the wait on both files rather than a check
        // right after the call.
        waitUntil(() -> !new File(cache, "old.cache").exists() && !corrupt.exists());
        assertTrue(dashboard.exists());
    }

    /** The stored envelope: Base64 of gzip of JSON. */
    private static JsonObject envelope(File file) throws Exception {
        // The MIME decoder skips line breaks inside the Base64 text, which the basic decoder would
        // reject.
        byte[] gzip = Base64.getMimeDecoder().decode(Files.readAllBytes(file.toPath()));
        String json = new String(new GZIPInputStream(new ByteArrayInputStream(gzip)).readAllBytes(), StandardCharsets.UTF_8);
        return JsonParser.parseString(json).getAsJsonObject();
    }
}
