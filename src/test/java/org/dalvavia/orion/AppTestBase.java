package org.dalvavia.orion;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.dalvavia.orion.activities.AMSActivity;
import org.dalvavia.orion.activities.SplashActivity;
import org.dalvavia.orion.server.MembersApiServer;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as its host would (SplashActivity, then the AMSActivity it starts) against the
 * members API stand-in on a loopback port. The app keeps singletons in static fields, which live
 * on between the tests of one run, so each test starts from cleared ones.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowSandboxResources.class)
public abstract class AppTestBase {
    protected MembersApiServer server;
    protected ActivityController<AMSActivity> controller;
    protected AMSActivity activity;

    @Before
    public void startServer() throws Exception {
        resetStatics();
        server = new MembersApiServer(0);
        server.start();
        System.setProperty("orion.api_url", server.getBaseUrl());
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Creates the launcher activity, lets its 500 ms pass and takes the activity it started. */
    protected AMSActivity startApp() {
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
        ShadowLooper.idleMainLooper(500, java.util.concurrent.TimeUnit.MILLISECONDS);
        Intent next = shadowOf(splash.get()).getNextStartedActivity();
        controller = Robolectric.buildActivity(AMSActivity.class, next).setup();
        activity = controller.get();
        idle();
        return activity;
    }

    /** Runs the main looper until the condition holds, waiting for answers from the stand-in. */
    protected void waitUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            idle();
            if (condition.getAsBoolean())
                return;
            assertTrue("timed out waiting", System.currentTimeMillis() < end);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    protected void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the app's pending HTTP calls finish and their answers arrive. */
    protected void settle() {
        long end = System.currentTimeMillis() + 1500;
        while (System.currentTimeMillis() < end) {
            idle();
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    protected Fragment currentFragment() {
        idle();
        return activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    protected <T extends View> T view(int id) {
        idle();
        return (T) activity.findViewById(id);
    }

    protected String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    protected void click(int id) {
        view(id).performClick();
        idle();
    }

    protected void type(int id, String text) {
        ((EditText) view(id)).setText(text);
    }

    /** Clicks the positive button of the dialog shown under the fragment tag. */
    protected void ok(String tag) {
        ((AlertDialog) dialog(tag)).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    protected String title() {
        return String.valueOf(activity.getSupportActionBar().getTitle());
    }

    /** The dialog fragment shown under the tag, or null. */
    protected Dialog dialog(String tag) {
        idle();
        DialogFragment f = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
        return f == null ? null : f.getDialog();
    }

    protected static void resetStatics() throws Exception {
        java.nio.file.Path classes = new File("target/classes").toPath();
        try (Stream<java.nio.file.Path> files = Files.walk(classes.resolve("org/dalvavia/orion"))) {
            for (java.nio.file.Path p : (Iterable<java.nio.file.Path>) files.filter(f -> f.toString().endsWith(".class"))::iterator) {
                String name = classes.relativize(p).toString().replace('/', '.').replaceAll("\\.class$", "");
                for (Field f : Class.forName(name).getDeclaredFields()) {
                    if (f.getName().equals("instance") && Modifier.isStatic(f.getModifiers())
                            && !Modifier.isFinal(f.getModifiers())) {
                        f.setAccessible(true);
                        f.set(null, null);
                    }
                }
            }
        }
    }
}
