/*
 * Robolectric tests for the meteor observing session: sky conditions, field of view from the
 * compass heading, location, meteor capture on a drawing surface, and sending the session to the
 * server. A Before method gives every test an accelerometer, a magnetometer, location permission,
 * a fixed server day and a user account. point feeds matching accelerometer and magnetometer
 * readings for a heading, drag sends touch events to the capture surface, choose answers the list
 * dialogs, and tick advances the main looper's clock for the session timer. ShadowCaptureSurface
 * is installed through Config so that drawing on the capture surface has a canvas.
 */
package org.dalvavia.orion;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.GeomagneticField;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.EditText;
import android.widget.SeekBar;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.dalvavia.orion.fragments.HomeFragment;
import org.dalvavia.orion.fragments.LoginFragment;
import org.dalvavia.orion.fragments.observing.ObservingStep0LoginFragment;
import org.dalvavia.orion.fragments.observing.ObservingStep3_2LocationFragment;
import org.dalvavia.orion.fragments.observing.ObservingStep4CaptureFragment;
import org.dalvavia.orion.fragments.observing.ObservingStep6EndFragment;
import org.dalvavia.orion.helpers.CacheHelper;
import org.dalvavia.orion.server.MembersApiServer;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.time.LocalDate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The meteor observing session, from the drawer's Observing item to the server. */
@Config(shadows = ObservingTest.ShadowCaptureSurface.class)
public class ObservingTest extends AppTestBase {

    /** The device's capture surface: Robolectric's holder hands out no canvas. */
    @Implements(SurfaceView.class)
    public static class ShadowCaptureSurface extends ShadowSurfaceView {
        /**
         * One holder per shadowed SurfaceView. Its lockCanvas returns a new 360 x 480 bitmap
         * canvas on every call, so the app's drawing always has a target.
         */
        private final SurfaceHolder holder = new FakeSurfaceHolder() {
            @Override
            public Canvas lockCanvas() {
                return new Canvas(Bitmap.createBitmap(360, 480, Bitmap.Config.ARGB_8888));
            }
        };

        /**
         * Replaces SurfaceView.getHolder for every SurfaceView while this shadow is installed, and
         * returns the same holder each time.
         */
        @Implementation
        protected SurfaceHolder getHolder() {
            return holder;
        }
    }

    /**
     * The application's sensor manager, set up in device. send looks up sensors by type from it.
     */
    private SensorManager sensors;

    /** A phone with accelerometer and magnetometer, location allowed, on a night with three showers. */
    @Before
    public void device() {
        // Runs before each test. Later tests add or remove sensors on the same manager before
        // startApp.
        Context app = RuntimeEnvironment.getApplication();
        sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // A fixed day gives a fixed list of showers, so list positions such as 0 and 3 in choose
        // mean the same in every run.
        server.setToday(LocalDate.of(2024, 8, 1));
        server.addUser("Ann", "ann@example.org", "secret");
    }

    @Test
    public void sessionWithTwoMeteorsReachesTheServer() {
        startApp();
        login();
        click(R.id.menu_item_observing);
        click(R.id.beginButton);

        // The labels are checked against the test's expected text for progress values 3, 2 and 1,
        // and the same values reach the server as rating 4, sky 40 and stars 4.
        bar(R.id.ratings, 3);
        bar(R.id.percentage_cloudy, 2);
        bar(R.id.stellar_magnitude, 1);
        assertEquals("Observing experience: 4 - Experienced", text(R.id.ratings_text));
        assertEquals("Cloud cover: 40%", text(R.id.percentage_cloudy_text));
        assertEquals("Dimmest stars visible: Magnitude 4 (suburban sky)", text(R.id.stellar_magnitude_text));
        click(R.id.continueStep1);

        // Back keeps the seekbar positions and labels when returning.
        click(R.id.backMeteorStep2);
        assertEquals(3, ((SeekBar) view(R.id.ratings)).getProgress());
        assertEquals("Dimmest stars visible: Magnitude 4 (suburban sky)", text(R.id.stellar_magnitude_text));
        click(R.id.continueStep1);
        // Until both accelerometer and magnetometer readings exist there is no heading, so
        // Continue stays disabled.
        send(Sensor.TYPE_ACCELEROMETER, 0, 9.81f, 0);      // one sensor alone gives no heading
        assertFalse(view(R.id.continueMeteorStep2).isEnabled());
        // With no GPS location no declination is applied, so the hint shows the magnetic heading
        // 300 with its compass point.
        point(300);
        assertEquals("300.00\u00b0 WNW", hint(R.id.leftmost_fov_az));
        click(R.id.continueMeteorStep2);
        point(60);
        assertEquals("60.00\u00b0 ENE", hint(R.id.rightmost_fov_az));
        click(R.id.continueMeteorStep3);
        zipCode();

        // The heading at the moment of the drag becomes the meteor's azimuth, 10 in the assertion
        // below.
        point(10);
        drag(10, 20, 110, 220);
        // Each drag is followed by a magnitude list and then a shower list.
        choose(1);          // magnitude +2
        choose(0);          // the first of today's showers: alpha Capricornids
        drag(200, 50, 100, 300);
        // Position 5 shows a fireball notice before the shower list. The meteor is stored with
        // magnitude -3.
        choose(5);          // fireball: its dialog comes first
        ok("simple_dialog");
        // Position 3 comes after the three showers of the day and is stored as shower_origin 0.
        choose(3);          // "I don't know", after today's three showers
        tick(250);
        assertTrue(text(R.id.session_stats).startsWith("Meteors: 2 |"));

        // The confirmation dialog must be accepted before sending. The test then waits for the
        // server to hold the session.
        click(R.id.completeSession);
        ok("simple_dialog");
        waitUntil(() -> server.getObservingSessions().size() == 1);
        assertEquals(ObservingStep6EndFragment.class, currentFragment().getClass());
        // The capture screen's session timer ends with its view.
        ObservingStep4CaptureFragment capture = ObservingStep4CaptureFragment.newInstance();
        assertFalse(ReflectionHelpers.<android.os.Handler>getField(capture, "timerHandler")
                .hasCallbacks(ReflectionHelpers.getField(capture, "updateTimerMethod")));
        JsonObject s = server.getObservingSessions().get(0);
        assertEquals(1, s.get("user_id").getAsInt());
        assertEquals(4, s.get("rating").getAsInt());
        assertEquals(40, s.get("sky_conditions").getAsInt());
        assertEquals(4, s.get("dimmest_stars").getAsInt());
        assertEquals(300, s.get("field_of_vision_left_azimuth").getAsFloat(), 0.01);
        assertEquals(60, s.get("field_of_vision_right_azimuth").getAsFloat(), 0.01);
        assertEquals(12345, s.get("zip_code").getAsInt());
        JsonArray meteors = s.getAsJsonArray("meteors");
        assertEquals(2, meteors.size());
        JsonObject first = meteors.get(0).getAsJsonObject();
        assertEquals(2, first.get("magnitude").getAsFloat(), 0);
        assertEquals(9, first.get("shower_origin").getAsInt());
        assertEquals(-3, meteors.get(1).getAsJsonObject().get("magnitude").getAsFloat(), 0);
        assertEquals(0, meteors.get(1).getAsJsonObject().get("shower_origin").getAsInt());
        // Velocity is pixels per second: 100 px in x and 200 px in y over the 100 ms drag give
        // 1000 and 2000.
        assertEquals(110, first.get("end_point_x").getAsFloat(), 0);
        assertEquals(1000, first.get("velocity_x").getAsFloat(), 1);
        assertEquals(2000, first.get("velocity_y").getAsFloat(), 1);
        assertEquals(10, first.get("azimuth").getAsFloat(), 0.01);
        // The drag sleeps 100 ms of wall clock time, so the duration is checked only within a wide
        // range in seconds.
        float duration = first.get("duration").getAsFloat();
        assertTrue("drag takes its time in seconds: " + duration, duration >= 0.1 && duration < 10);

        click(R.id.continueStep6);
        assertEquals(HomeFragment.class, currentFragment().getClass());
    }

    @Test
    public void rotationVectorGivesTheHeading() {
        // With a rotation vector sensor present, the heading comes from the quaternion instead of
        // the accelerometer and magnetometer.
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR));
        startApp();
        login();
        click(R.id.menu_item_observing);
        click(R.id.beginButton);
        click(R.id.continueStep1);
        // Upright, back towards 300 degrees: the quaternion (x, y, z, w) with w < 0, plus the
        // accuracy as a fifth value, as current devices send it.
        send(Sensor.TYPE_ROTATION_VECTOR, -0.6124f, -0.3536f, -0.3536f, -0.6124f, 0);
        assertEquals("300.00\u00b0 WNW", hint(R.id.leftmost_fov_az));
    }

    @Test
    public void eachBeginStartsANewSession() {
        // While paused, a meteor can still be recorded and the session sent. The test then checks
        // that the next session starts from zero.
        toCapture();
        tick(5000);
        click(R.id.pauseSession);
        drag(10, 20, 110, 220);
        choose(0);
        choose(0);
        click(R.id.completeSession);
        ok("simple_dialog");
        waitUntil(() -> server.getObservingSessions().size() == 1);
        click(R.id.continueStep6);
        // The user is still logged in, so begin starts a new session directly.
        begin();
        zipCode();
        tick(250);
        // The new session shows no meteors and a zero timer, Complete is disabled, and the pause
        // button still works.
        assertEquals("Meteors: 0 | Time: 00 : 00 : 00", text(R.id.session_stats));
        assertFalse(view(R.id.completeSession).isEnabled());
        click(R.id.pauseSession);
        assertEquals("Resume", text(R.id.pauseSession));
    }

    @Test
    public void withoutMagnetometerOnlyTheSorryTextShows() {
        // Only the magnetometer is removed. The accelerometer stays, but the observing screen
        // still shows just its apology.
        shadowOf(sensors).removeSensor(sensors.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD));
        startApp();
        click(R.id.menu_item_observing);
        assertTrue(text(R.id.observingIntro).startsWith("Sorry!"));
        assertEquals(View.GONE, view(R.id.loginBox).getVisibility());
        assertEquals(View.GONE, view(R.id.beginBox).getVisibility());
    }

    @Test
    public void loggedOutTheLoginBoxLogsInAndComesBack() {
        startApp();
        click(R.id.menu_item_observing);
        assertEquals(View.VISIBLE, view(R.id.loginBox).getVisibility());
        assertEquals(View.GONE, view(R.id.beginBox).getVisibility());

        // Logging in from the observing screen's own button returns to observing step 0, with the
        // begin box shown in place of the login box.
        click(R.id.loginButton);
        assertEquals(LoginFragment.class, currentFragment().getClass());
        fillLogin();
        waitUntil(() -> currentFragment() instanceof ObservingStep0LoginFragment);
        assertEquals(View.GONE, view(R.id.loginBox).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.beginBox).getVisibility());
    }

    @Test
    public void zipCodeIsNeededUntilAFixArrives() {
        toLocationStep();
        click(R.id.continueMeteorStep3_2);
        // Continuing without a zip code and without a GPS location shows this message and stays on
        // the location step.
        assertEquals("Please enter your current zip code.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        assertEquals(ObservingStep3_2LocationFragment.class, currentFragment().getClass());

        // A GPS location arriving while the location step is shown hides the zip field, lets the
        // step continue, and stores the latitude in the session.
        fix(40.5, -74.25);
        assertEquals(View.GONE, view(R.id.location_text).getVisibility());
        click(R.id.continueMeteorStep3_2);
        assertEquals(ObservingStep4CaptureFragment.class, currentFragment().getClass());
        assertEquals(40.5, activity.getMeteorObservingHelper().getSession().latitude, 0);
    }

    @Test
    public void aKnownFixSkipsTheZipCodeAndTurnsHeadingsToTrueNorth() {
        startApp();
        // The GPS location is known before the session starts, so the location step is skipped
        // after step 3.
        fix(40.5, -74.25);
        login();
        click(R.id.menu_item_observing);
        click(R.id.beginButton);
        click(R.id.continueStep1);
        point(300);
        float declination = new GeomagneticField(40.5f, -74.25f, 0, System.currentTimeMillis()).getDeclination();
        // With a location known, the shown heading is the magnetic heading plus the declination
        // from the same field model. The number before the degree sign is compared with 0.01
        // tolerance.
        assertEquals(300 + declination, Float.parseFloat(hint(R.id.leftmost_fov_az).split("\u00b0")[0]), 0.01);
        click(R.id.continueMeteorStep2);
        point(60);
        click(R.id.continueMeteorStep3);
        assertEquals(ObservingStep4CaptureFragment.class, currentFragment().getClass());
    }

    @Test
    public void discardedMeteorIsNotCounted() {
        toCapture();
        drag(10, 20, 110, 220);
        // Position 6 of the magnitude list discards the meteor: no shower list follows, the count
        // stays 0 and Complete stays disabled.
        choose(6);
        tick(250);
        assertNull(dialog("list_dialog"));
        assertTrue(text(R.id.session_stats).startsWith("Meteors: 0 |"));
        assertFalse(view(R.id.completeSession).isEnabled());

        // A meteor with a magnitude and a shower is counted and enables Complete.
        drag(10, 20, 110, 220);
        choose(0);
        choose(3);
        tick(250);
        assertTrue(text(R.id.session_stats).startsWith("Meteors: 1 |"));
        assertTrue(view(R.id.completeSession).isEnabled());
    }

    @Test
    public void pauseKeepsTheSessionTime() {
        toCapture();
        tick(5000);
        assertTrue(text(R.id.session_stats).endsWith("00 : 00 : 05"));
        // The timer stays at 5 seconds during 10 seconds of pause and adds only the 3 seconds
        // after resuming.
        click(R.id.pauseSession);
        assertEquals("Resume", text(R.id.pauseSession));
        tick(10000);
        assertTrue(text(R.id.session_stats).endsWith("00 : 00 : 05"));
        click(R.id.pauseSession);
        tick(3000);
        assertTrue(text(R.id.session_stats).endsWith("00 : 00 : 08"));
        assertEquals("Pause", text(R.id.pauseSession));
    }

    @Test
    public void sessionMadeOfflineIsSentAtTheNextStart() throws Exception {
        toCapture();
        drag(10, 20, 110, 220);
        choose(2);
        choose(3);
        // Cancelling the confirmation keeps the session open, with Complete still enabled.
        click(R.id.completeSession);
        cancel();
        assertTrue(view(R.id.completeSession).isEnabled());

        int port = server.getPort();
        // Stopping the server before sending leaves the session as one pending file in the
        // "observing" cache, while the screen still moves to the end step.
        server.stop();
        click(R.id.completeSession);
        ok("simple_dialog");
        settle();
        assertEquals(ObservingStep6EndFragment.class, currentFragment().getClass());
        assertEquals(1, CacheHelper.getInstance().findPendingFiles("observing").length);

        // The next start of the app, with the server back on its address.
        controller.pause().stop().destroy();
        // A new server on the old port, then a fresh app start, which sends the pending file. The
        // test waits until no pending files remain.
        server = new MembersApiServer(port);
        server.start();
        startApp();
        waitUntil(() -> CacheHelper.getInstance().findPendingFiles("observing").length == 0);
        assertEquals(1, server.getObservingSessions().size());
        JsonObject meteor = server.getObservingSessions().get(0).getAsJsonArray("meteors").get(0).getAsJsonObject();
        assertEquals(0, meteor.get("magnitude").getAsFloat(), 0);
        // The meteor from list position 2 is stored with magnitude 0. After sending, a cached
        // entry for "observing" still exists.
        assertNotNull(CacheHelper.getInstance().findBestCache("observing"));
    }

    /**
     * Logs in through the drawer and waits for the home screen, since the answer to the login
     * arrives asynchronously.
     */
    private void login() {
        click(R.id.menu_item_login);
        fillLogin();
        waitUntil(() -> currentFragment() instanceof HomeFragment);
    }

    private void fillLogin() {
        type(R.id.login_email, "ann@example.org");
        type(R.id.login_pwd, "secret");
        click(R.id.loginButton);
    }

    /**
     * From the app's start to the location step: log in, then run steps 1 to 3.
     */
    private void toLocationStep() {
        startApp();
        login();
        begin();
    }

    /**
     * Capture begins only after the location step, which without a GPS location needs the zip
     * code.
     */
    private void toCapture() {
        toLocationStep();
        zipCode();
    }

    /** From the drawer's Observing item through steps 1 to 3 with the defaults. */
    private void begin() {
        click(R.id.menu_item_observing);
        click(R.id.beginButton);
        click(R.id.continueStep1);
        // The field of view runs from 300 on the left to 60 on the right, both magnetic when no
        // GPS location is known.
        point(300);
        click(R.id.continueMeteorStep2);
        point(60);
        click(R.id.continueMeteorStep3);
    }

    private void zipCode() {
        // 12345 is the zip code that later reaches the server.
        type(R.id.location_text, "12345");
        click(R.id.continueMeteorStep3_2);
    }

    private void bar(int id, int progress) {
        ((SeekBar) view(id)).setProgress(progress);
    }

    /**
     * The heading and other computed values are shown as the EditText's hint, not its text.
     */
    private String hint(int id) {
        return ((EditText) view(id)).getHint().toString();
    }

    /**
     * Moves the main looper's clock, which drives the session timer and any delayed UI work.
     */
    private void tick(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * Holds the device upright with its back towards the given azimuth (the heading SensorHelper
     * reports): the accelerometer feels gravity along the device's y axis and the magnetic field
     * (20 uT north, 40 uT down) comes in turned by the azimuth.
     */
    private void point(double azimuth) {
        // Gravity lies along the device's y axis, so the device is upright. The magnetic vector
        // has a horizontal part of 20 and -40 along y (down). Example: point(0) sends (0, -40,
        // -20), so north lies along -z and the back faces north. point(90) sends (-20, -40, 0), so
        // north lies along -x and the back faces east.
        double a = Math.toRadians(azimuth);
        send(Sensor.TYPE_ACCELEROMETER, 0, 9.81f, 0);
        send(Sensor.TYPE_MAGNETIC_FIELD, (float) (-20 * Math.sin(a)), -40, (float) (-20 * Math.cos(a)));
    }

    /**
     * Sends to the default sensor of the given type, so that sensor type must be registered. It
     * then idles so listeners have run before the next assertion.
     */
    private void send(int type, float... values) {
        shadowOf(sensors).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder(sensors.getDefaultSensor(type), values).build());
        idle();
    }

    /** A GPS fix from the device. */
    private void fix(double latitude, double longitude) {
        // Simulates a GPS position through the location manager's shadow, then idles so the app's
        // listener has run.
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).simulateLocation(location);
        idle();
    }

    /** Drags a finger across the capture surface in 100 ms. */
    private void drag(float x1, float y1, float x2, float y2) {
        // DOWN at the start point, then 100 ms later a MOVE and an UP at the end point. The app
        // therefore sees one straight stroke.
        View surface = view(R.id.captureSurface);
        long down = SystemClock.uptimeMillis();
        surface.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x1, y1, 0));
        // The looper clock and the wall clock both move 100 ms, so the event times and the app's
        // own timing agree on the drag's length.
        tick(100);
        try {
            Thread.sleep(100);      // the app times the drag by the wall clock
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
        long up = SystemClock.uptimeMillis();
        surface.dispatchTouchEvent(MotionEvent.obtain(down, up, MotionEvent.ACTION_MOVE, x2, y2, 0));
        surface.dispatchTouchEvent(MotionEvent.obtain(down, up, MotionEvent.ACTION_UP, x2, y2, 0));
        idle();
    }

    /** Picks an item of the list dialog showing. */
    private void choose(int which) {
        // Clicks item which of the dialog tagged "list_dialog". The dialog must be showing, or the
        // cast and click fail.
        shadowOf((AlertDialog) dialog("list_dialog")).clickOnItem(which);
        idle();
    }

    /**
     * Presses the negative button of the "simple_dialog", e.g. to cancel the Complete
     * confirmation.
     */
    private void cancel() {
        ((AlertDialog) dialog("simple_dialog")).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
    }
}
