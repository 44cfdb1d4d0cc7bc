/*
 * Robolectric tests that drive the fireball report screens, for both a new report and an update of
 * a stored one, and check the JSON that reaches the in-process server. openReport gives the device
 * its sensors, location permission and an optional GPS location before the report screen opens.
 * point turns a wanted true azimuth and pitch into a rotation-vector quaternion, and pass and
 * velocityPass use it to walk the start, end and velocity steps. toVelocity and toMagnitude chain
 * these steps so later tests can begin partway through the form. Tests that change the default
 * time zone rely on restoreZone to put it back after each test.
 */
package org.dalvavia.orion;

import android.Manifest;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.hardware.GeomagneticField;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.dalvavia.orion.fragments.HomeFragment;
import org.dalvavia.orion.fragments.report.*;
import org.dalvavia.orion.models.FireballModel;
import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSensor;

import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * Fireball reports (new and update) from the drawer to the stand-in. The device's compass is a
 * rotation vector sensor held at chosen true azimuths and pitches; its GPS fix is at LAT, LON.
 */
public class FireballReportTest extends AppTestBase {
    /**
     * The GPS position that openReport simulates, and the position used to work out the magnetic
     * declination that point subtracts.
     */
    private static final float LAT = 40, LON = -75;
    /**
     * Captured when JUnit builds the test instance, before any test body runs, so restoreZone can
     * undo the zone that newReportArrivesAtTheStandIn sets.
     */
    private final TimeZone zone = TimeZone.getDefault();
    /**
     * Set by each openReport call, so point and send only work after openReport has run in that
     * test.
     */
    private Sensor rotation, accelerometer;
    /**
     * Stays 0 unless openReport ran with a GPS location, because JUnit makes a new instance for
     * each test. With 0, magnetic and true azimuth are the same for point.
     */
    private float declination;

    @After
    public void restoreZone() {
        // Without this, the New York zone from one test would change the local and UTC dates that
        // other tests see.
        TimeZone.setDefault(zone);
    }

    /** Gives the device its sensors, location permission and (optionally) a GPS fix, then opens the report. */
    private void openReport(boolean gps) {
        // The rotation vector and accelerometer sensors are kept in fields so events can later be
        // sent to them. The magnetic sensor is only registered, which is enough for the screen to
        // offer the report (see withoutMagnetometerTheReportIsNotOffered).
        startApp();
        SensorManager sensors = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
        rotation = ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR);
        accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD));
        shadowOf(sensors).addSensor(rotation);
        shadowOf(sensors).addSensor(accelerometer);
        // Permission is granted before the simulated location, so the app can read the position
        // when the report opens.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        if (gps) {
            Location fix = new Location(LocationManager.GPS_PROVIDER);
            fix.setLatitude(LAT);
            fix.setLongitude(LON);
            shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
            // Uses the same field model the platform offers, at altitude 0 and the current time.
            // Subtracting this value in point means that once the app applies the declination to
            // its magnetic heading, the report holds the exact true azimuth the test asks for.
            declination = new GeomagneticField(LAT, LON, 0, System.currentTimeMillis()).getDeclination();
        }
        // Opened last, so the sensors, permission and location already exist when the report
        // screen first shows.
        click(R.id.menu_item_fireball_report);
    }

    /** Holds the device's camera at a true azimuth and pitch: the rotation vector sensor's reading. */
    private void point(double azimuth, double pitch) {
        // Azimuth counts clockwise from north and pitch counts up from the horizon. Example with
        // declination 0 and point(0, 0): z = (0, -1, 0), so the camera (-z) faces north; y = (0,
        // 0, 1) points up; x = y × z = (1, 0, 0) points east.
        double a = Math.toRadians(azimuth - declination), p = Math.toRadians(pitch);
        // Device axes in east-north-up: the camera (-z) looks along azimuth and pitch, y points up.
        double[] z = {-Math.sin(a) * Math.cos(p), -Math.cos(a) * Math.cos(p), -Math.sin(p)};
        double[] y = {-Math.sin(a) * Math.sin(p), -Math.cos(a) * Math.sin(p), Math.cos(p)};
        // x is the cross product y × z, which makes x, y, z a right-handed frame like the device's
        // own axes.
        double[] x = {y[1] * z[2] - y[2] * z[1], y[2] * z[0] - y[0] * z[2], y[0] * z[1] - y[1] * z[0]};
        // The rotation as a unit quaternion (x, y, z, w), from the matrix whose columns are x, y, z.
        double w = Math.sqrt(Math.max(0, 1 + x[0] + y[1] + z[2])) / 2;
        double qx = Math.sqrt(Math.max(0, 1 + x[0] - y[1] - z[2])) / 2 * Math.signum(y[2] - z[1]);
        double qy = Math.sqrt(Math.max(0, 1 - x[0] + y[1] - z[2])) / 2 * Math.signum(z[0] - x[2]);
        double qz = Math.sqrt(Math.max(0, 1 - x[0] - y[1] + z[2])) / 2 * Math.signum(x[1] - y[0]);
        // Sent in the rotation vector's order (x, y, z, w), with w never negative.
        send(rotation, (float) qx, (float) qy, (float) qz, (float) w);
    }

    /**
     * Delivers one event to every listener of the given sensor, stamped with the current nanoTime.
     * It then idles, so any screen change the event causes is visible to the next assertion.
     */
    private void send(Sensor sensor, float... values) {
        SensorManager sensors = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(sensor)
                .setValues(values).setTimestamp(System.nanoTime()).build(), sensor);
        idle();
    }

    private void later(long millis) {
        // Moves the main looper's clock forward and runs the tasks that fall due in that time. The
        // velocity countdown advances only through this call.
        ShadowLooper.idleMainLooper(millis, TimeUnit.MILLISECONDS);
    }



    /**
     * Spinner positions used by the tests: 0 shows "Yes", 1 "No" and 2 "Unknown", as the
     * assertions in trainBranchesAndChoicesShowAgainWhenComingBack confirm.
     */
    private void select(int id, int position) {
        ((Spinner) view(id)).setSelection(position);
    }

    private String selected(int id) {
        return ((Spinner) view(id)).getSelectedItem().toString();
    }

    /** The Continue button of the one intro block shown, checking it is the block of the pass. */
    private int intro(int pass) {
        // The three step-3 intro blocks, one for each pass. pass must be between 1 and 3,
        // otherwise the array index at the return fails.
        int[] blocks = {R.id.reportStep3IntroBlock1, R.id.reportStep3IntroBlock2, R.id.reportStep3IntroBlock3};
        // Each block must be visible exactly when its index is the current pass, so a wrong pass
        // count fails here instead of at a later click.
        for (int i = 0; i < 3; i++)
            assertEquals(i + 1 == pass, view(blocks[i]).getVisibility() == View.VISIBLE);
        return new int[] {R.id.continueStep3Intro1, R.id.continueStep3Intro2, R.id.continueStep3Intro3}[pass - 1];
    }

    private void pass(int pass, double startAzimuth, double startPitch, double endAzimuth, double endPitch) {
        // One full pass: continue past that pass's intro, aim at the start point and confirm, then
        // aim at the end point and confirm. The titles check that the app counts passes in step
        // with the test.
        click(intro(pass));
        assertEquals("Start point: pass " + pass + " of 3", text(R.id.titleStep3));
        point(startAzimuth, startPitch);
        click(R.id.continueStep3);
        assertEquals("End point: pass " + pass + " of 3", text(R.id.titleStep4));
        point(endAzimuth, endPitch);
        click(R.id.continueStep4);
    }

    /** New report: today's date and time, facing azimuth, three passes from (100, 30) to (200, 10). */
    private void toVelocity(boolean gps) {
        // The date and time pickers are confirmed unchanged, so the report uses the current date
        // and time. The looking direction is set to (150, 20) before the passes.
        openReport(gps);
        click(R.id.newReportButton);
        click(R.id.date);
        ok("datePicker");
        click(R.id.time);
        ok("timePicker");
        click(R.id.continueStep1);
        point(150, 20);
        click(R.id.continueStep2);
        // With identical passes, the averaged start (100, 30) and end (200, 10) are the points
        // that velocityPass aims at.
        for (int i = 1; i <= 3; i++)
            pass(i, 100, 30, 200, 10);
    }

    /** Start, hold at the start point through the countdown and GO, then sweep to the end point. */
    private void velocityPass(double startAzimuth, double startPitch, double endAzimuth, double endPitch) {
        // Aims at the start point, then waits 3300 ms. That covers the countdown from "3" through
        // "GO", which appears after about 3000 ms in
        // velocityCountsDownAtTheStartAndSamplesUntilTheEnd.
        click(R.id.readyVelocity);
        point(startAzimuth, startPitch);
        later(3300);
        // The midpoint, e.g. (150, 20) for (100, 30) to (200, 10), gives a reading on the way
        // before the end point, which ends the pass and stores its samples.
        point((startAzimuth + endAzimuth) / 2, (startPitch + endPitch) / 2);
        point(endAzimuth, endPitch);
    }

    private void toMagnitude(boolean gps) {
        toVelocity(gps);
        // Continue on step 5 is enabled only after the third velocity pass.
        for (int i = 0; i < 3; i++)
            velocityPass(100, 30, 200, 10);
        click(R.id.continueStep5);
    }

    private void assertAccelerationOfThreePasses(JsonObject report) {
        // Each of the three entries in sensor_data carries its pass's accelerometer samples as one
        // string, with samples separated by ";".
        JsonArray passes = report.getAsJsonArray("sensor_data");
        for (int i = 0; i < 3; i++) {
            String[] samples = passes.get(i).getAsJsonObject().get("acceleration").getAsString().split(";");
            // Each sample is an unsigned integer followed by the exact values sent to the
            // accelerometer (0.5, 9.5, 1.5). At least 8 samples are required per pass.
            assertTrue(samples.length >= 8);
            for (String sample : samples)
                assertTrue(sample, sample.matches("\\d+,0\\.5,9\\.5,1\\.5"));
        }
    }

    @Test
    public void newReportArrivesAtTheStandIn() {
        // In New York, an evening local time already falls on the next day in UTC, which the
        // report_date_utc assertion depends on.
        TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
        openReport(true);
        click(R.id.newReportButton);
        click(R.id.date);
        ((DatePickerDialog) dialog("datePicker")).updateDate(2015, 7, 12);
        // The month index passed to updateDate is zero-based, so 7 is shown as "Aug". Continue
        // stays disabled until a time has also been chosen.
        ok("datePicker");
        assertFalse(view(R.id.continueStep1).isEnabled());
        click(R.id.time);
        ((TimePickerDialog) dialog("timePicker")).updateTime(21, 30);
        ok("timePicker");
        assertEquals("Aug 12, 2015 21:30", ((EditText) view(R.id.date)).getHint() + " " + ((EditText) view(R.id.time)).getHint());
        click(R.id.continueStep1);
        // This sets the looking azimuth, which the report later holds as 200.
        point(200, 10);
        click(R.id.continueStep2);
        // The start azimuths 350, 10 and 5 straddle north. Averaged as -10, 10 and 5 they give 5/3
        // ≈ 1.67, not 121.67. Pitches 30, 32, 34 average to 32; ends 100, 104, 108 to 104; end
        // pitches 10, 12, 14 to 12.
        pass(1, 350, 30, 100, 10);
        pass(2, 10, 32, 104, 12);
        pass(3, 5, 34, 108, 14);
        // A single reading is sent before the velocity passes. Every sample in
        // assertAccelerationOfThreePasses must carry these values.
        send(accelerometer, 0.5f, 9.5f, 1.5f);
        for (int i = 0; i < 3; i++)
            velocityPass(1.67, 32, 104, 12);
        click(R.id.continueStep5);
        ((SeekBar) view(R.id.magnitude_seekbar)).setProgress(3);
        // The test expects seekbar progress 3 to show a magnitude hint of -6, and the same value
        // to reach the report.
        assertEquals("-6", ((EditText) view(R.id.magnitude)).getHint().toString());
        click(R.id.continueStep6);
        type(R.id.colors, "green");
        click(R.id.continueStep7);
        // Position 0 means "Yes", which leads to the train detail screen. Its Continue has the
        // same id as the flash screen's, so continueStep9 is clicked twice.
        select(R.id.trainSelectButton, 0);
        click(R.id.continueStep8);
        type(R.id.train_howlong_duration, "3");
        type(R.id.train_howlong, "5");
        type(R.id.train_desc, "faint");
        click(R.id.continueStep9);
        select(R.id.flashSelectButton, 1);
        click(R.id.continueStep9);
        select(R.id.fragSelectButton, 0);
        type(R.id.frag_desc, "two pieces");
        click(R.id.continueStep10);
        select(R.id.concSoundSelectButton, 2);
        click(R.id.continueStep11);
        select(R.id.delSoundSelectButton, 1);
        click(R.id.continueStep12);
        // With a GPS location the zip code field is hidden, so only the name, email and rating are
        // filled in.
        assertEquals(View.GONE, view(R.id.location_text).getVisibility());
        type(R.id.firstname, "Ann");
        type(R.id.lastname, "Lee");
        type(R.id.email, "ann@example.org");
        // Rating position 3 reaches the server as rating 4.
        select(R.id.ratingsSelectButton, 3);
        click(R.id.continueStep13);
        assertTrue(currentFragment() instanceof ReportStep14EndFragment);

        // Sending happens after the end screen shows, so the test waits until the server holds
        // exactly one report.
        waitUntil(() -> server.getFireballReports().size() == 1);
        JsonObject report = server.getFireballReports().get(0);
        assertEquals("2015-08-12", report.get("report_date_local").getAsString());
        // The UTC date is one day after the local date because 21:30 New York time is already past
        // midnight UTC.
        assertEquals("2015-08-13", report.get("report_date_utc").getAsString());
        assertEquals(LAT, report.get("latitude").getAsDouble(), 1e-6);
        assertEquals(200, report.get("looking_azimuth").getAsDouble(), 0.01);
        assertEquals(5 / 3.0, report.get("initial_azimuth").getAsDouble(), 0.01);
        assertEquals(32, report.get("initial_altitude").getAsDouble(), 0.01);
        assertEquals(104, report.get("final_azimuth").getAsDouble(), 0.01);
        assertEquals(12, report.get("final_altitude").getAsDouble(), 0.01);
        assertAccelerationOfThreePasses(report);
        assertEquals(-6, report.get("magnitude").getAsDouble(), 0);
        assertEquals("green", report.get("color").getAsString());
        // train_duration, train_length and rating are joined through JsonElement.toString, so the
        // numbers show as stored ("3.0", "5.0", "4"). The string fields use getAsString to avoid
        // quotes.
        assertEquals("YES 3.0 5.0 faint", report.get("train").getAsString() + " " + report.get("train_duration")
                + " " + report.get("train_length") + " " + report.get("train_remarks").getAsString());
        assertEquals("NO YES two pieces UNKNOWN NO", report.get("terminal_flash").getAsString() + " "
                + report.get("fragmentation").getAsString() + " " + report.get("fragmentation_remarks").getAsString()
                + " " + report.get("concurrent_sound").getAsString() + " " + report.get("delayed_sound").getAsString());
        assertEquals("Ann Lee ann@example.org 4 MOBILE", report.get("first_name").getAsString() + " "
                + report.get("last_name").getAsString() + " " + report.get("email").getAsString() + " "
                + report.get("rating") + " " + report.get("form_type").getAsString());

        // After the end screen returns home, a new report has to begin with empty fields, not the
        // ones just sent.
        click(R.id.continueStep14);
        assertTrue(currentFragment() instanceof HomeFragment);
        // A second new report starts empty.
        click(R.id.menu_item_fireball_report);
        click(R.id.newReportButton);
        FireballModel fresh = activity.getFireballReportHelper().getReport();
        assertNull(fresh.color);
        assertNull(fresh.email);
    }

    @Test
    public void updateOfAReport() {
        // The server stores a report and returns its access key, which the update form needs
        // together with the matching email.
        String key = server.addFireballReport("{\"email\":\"ann@example.org\",\"first_name\":\"Ann\","
                + "\"color\":\"green\",\"magnitude\":-6,\"report_date_local\":\"2015-08-12\",\"form_type\":\"MOBILE\"}");
        openReport(true);
        click(R.id.updateReportButton);
        type(R.id.update_report_email, "ann@example.org");
        type(R.id.update_report_code, key);
        click(R.id.continueStep1Update);
        // Loading is asynchronous, so the test waits for the "Report Loaded" dialog before
        // dismissing it.
        waitUntil(() -> dialog("simple_dialog") != null);
        assertEquals("Report Loaded", shadowOf((AlertDialog) dialog("simple_dialog")).getTitle().toString());
        ok("simple_dialog");
        point(90, 10);
        click(R.id.continueStep2);
        // Starts 51, 52, 53 average to 52 and ends 151, 152, 153 to 152. The update goes from step
        // 5 straight to the end screen.
        for (int i = 1; i <= 3; i++)
            pass(i, 50 + i, 30, 150 + i, 10);
        send(accelerometer, 0.5f, 9.5f, 1.5f);
        for (int i = 0; i < 3; i++)
            velocityPass(52, 30, 152, 10);
        click(R.id.continueStep5);
        assertTrue(currentFragment() instanceof ReportStep14EndFragment);

        // The update replaces the stored report, so the test waits for sensor_data to appear on
        // entry 0 and then checks that no second report was added.
        waitUntil(() -> server.getFireballReports().get(0).has("sensor_data"));
        assertEquals(1, server.getFireballReports().size());
        JsonObject report = server.getFireballReports().get(0);
        assertEquals(key, report.get("ams_app_id").getAsString());
        assertEquals(90, report.get("looking_azimuth").getAsDouble(), 0.01);
        assertEquals(52, report.get("initial_azimuth").getAsDouble(), 0.01);
        assertEquals(152, report.get("final_azimuth").getAsDouble(), 0.01);
        assertAccelerationOfThreePasses(report);
        // Fields that the update did not touch keep their stored values. magnitude joins through
        // toString, so it reads "-6.0".
        assertEquals("Ann green -6.0 2015-08-12", report.get("first_name").getAsString() + " "
                + report.get("color").getAsString() + " " + report.get("magnitude") + " "
                + report.get("report_date_local").getAsString());
    }

    @Test
    public void withoutMagnetometerTheReportIsNotOffered() {
        // Unlike openReport, no sensors are added here, so the report intro shows its apology and
        // hides the begin box.
        startApp();
        click(R.id.menu_item_fireball_report);
        assertTrue(text(R.id.reportIntro).startsWith("Sorry!"));
        assertEquals(View.GONE, view(R.id.beginBox).getVisibility());
    }

    @Test
    public void passesAreCountedAndAveragedAcrossNorthAndBackResetsThem() {
        openReport(true);
        click(R.id.newReportButton);
        // A quick second tap before the picker shows opens no second one.
        view(R.id.date).performClick();
        // The raw performClick above runs without idling, so the second tap happens before the
        // picker shows. ok then finds a single date picker.
        click(R.id.date);
        ok("datePicker");
        click(R.id.time);
        ok("timePicker");
        click(R.id.continueStep1);
        click(R.id.continueStep2);
        pass(1, 100, 30, 340, 10);
        // Back from the start point of pass 2 drops pass 1, which the zero finalAzimuth below
        // shows.
        click(intro(2));
        point(140, 30);
        click(R.id.backStep3);
        // Back at a point drops the passes made so far: pass 1 again.
        FireballModel report = activity.getFireballReportHelper().getReport();
        assertEquals(0, report.sensorData[0].finalAzimuth, 0);
        pass(1, 100, 30, 340, 10);
        pass(2, 110, 30, 350, 10);
        click(intro(3));
        point(130, 30);
        click(R.id.continueStep3);
        // Back from the end point of pass 3 returns straight to the start point of pass 1, without
        // an intro, and clears the second pass. Pass 1 is therefore redone by hand before passes 2
        // and 3.
        click(R.id.backStep4);
        assertEquals("Start point: pass 1 of 3", text(R.id.titleStep3));
        assertEquals(0, report.sensorData[1].finalAzimuth, 0);
        point(100, 30);
        click(R.id.continueStep3);
        point(340, 10);
        click(R.id.continueStep4);
        pass(2, 110, 30, 350, 10);
        pass(3, 130, 30, 15, 10);
        assertTrue(currentFragment() instanceof ReportStep5VelocityFragment);
        // The start azimuths average (100 + 110 + 130) / 3 = 340 / 3 ≈ 113.33.
        assertEquals(340 / 3.0, report.initialAzimuth, 0.01);
        // (-20 - 10 + 15) / 3 = -5, i.e. 355.
        assertEquals(355, report.finalAzimuth, 0.01);

        // Back from the velocity step restarts the passes at the first intro block.
        click(R.id.backStep5);
        click(intro(1));
        assertEquals("Start point: pass 1 of 3", text(R.id.titleStep3));
    }

    @Test
    public void velocityCountsDownAtTheStartAndSamplesUntilTheEnd() {
        toVelocity(true);
        // Only a point the app takes as the start point begins the countdown. The test expects
        // (111, 30) not to count, with the velocity image still shown, and (109, 59) to count,
        // showing "3".
        click(R.id.readyVelocity);
        point(111, 30);
        assertEquals(View.VISIBLE, view(R.id.velocityImage).getVisibility());
        point(109, 59);
        assertEquals("3", text(R.id.countdownText));
        later(1000);
        assertEquals("2", text(R.id.countdownText));
        // Leaving the start point before GO stops the countdown.
        point(150, 20);
        // After leaving the start point, the countdown hides and does not finish even after 3000
        // ms. Returning at (91, 1) starts it again.
        later(3000);
        assertEquals(View.VISIBLE, view(R.id.velocityImage).getVisibility());
        assertEquals(View.INVISIBLE, view(R.id.countdownText).getVisibility());
        point(91, 1);
        later(2000);
        assertEquals("1", text(R.id.countdownText));
        // The end point does not count before GO.
        point(200, 10);
        // The earlier visit to the end point before GO is ignored. One more second at the start
        // gives "GO".
        point(91, 1);
        later(1000);
        assertEquals("GO", text(R.id.countdownText));
        // After GO, (211, 10) is still not taken as the end point, so no samples are stored yet.
        // (209, -19) ends the pass and stores at least 8 samples.
        later(200);
        point(150, 20);
        point(211, 10);
        assertNull(activity.getFireballReportHelper().getReport().sensorData[0].acceleration);
        point(209, -19);
        assertTrue(activity.getFireballReportHelper().getReport().sensorData[0].acceleration.split(";").length >= 8);
        // The ready button then offers the next pass.
        assertEquals("Ready: pass 2 of 3", text(R.id.readyVelocity));

        velocityPass(100, 30, 200, 10);
        // Continue on step 5 enables only after the third pass.
        assertFalse(view(R.id.continueStep5).isEnabled());
        velocityPass(100, 30, 200, 10);
        assertTrue(view(R.id.continueStep5).isEnabled());
    }

    @Test
    public void trainBranchesAndChoicesShowAgainWhenComingBack() {
        toMagnitude(true);
        ((SeekBar) view(R.id.magnitude_seekbar)).setProgress(2);
        // Choosing "No" for the train skips its detail screen and goes straight to the flash step,
        // and coming back shows the choice kept.
        click(R.id.continueStep6);
        type(R.id.colors, "green");
        click(R.id.continueStep7);
        select(R.id.trainSelectButton, 1);
        click(R.id.continueStep8);
        assertTrue(currentFragment() instanceof ReportStep9FlashFragment);
        click(R.id.backStep9);
        assertEquals("No", selected(R.id.trainSelectButton));
        select(R.id.trainSelectButton, 0);
        click(R.id.continueStep8);
        assertTrue(currentFragment() instanceof ReportStep8aTrainFragment);
        // No number counts as none.
        type(R.id.train_howlong_duration, ".");
        // "." holds no number, so the duration is stored as empty and the field shows "" on
        // return.
        click(R.id.continueStep9);
        click(R.id.backStep9);
        assertEquals("", text(R.id.train_howlong_duration));
        type(R.id.train_howlong_duration, "3");
        type(R.id.train_howlong, "5");
        // The numbers come back parsed, so 3 and 5 show as "3.0" and "5.0".
        click(R.id.continueStep9);
        select(R.id.flashSelectButton, 1);
        click(R.id.continueStep9);
        select(R.id.fragSelectButton, 2);
        click(R.id.continueStep10);
        select(R.id.concSoundSelectButton, 1);
        click(R.id.continueStep11);
        select(R.id.delSoundSelectButton, 2);
        click(R.id.continueStep12);

        // Each Back has to restore the choice made on that screen. backStep9 is used twice, first
        // from the flash screen to the train detail, then from the detail to the train choice.
        click(R.id.backStep13);
        assertEquals("Unknown", selected(R.id.delSoundSelectButton));
        click(R.id.backStep12);
        assertEquals("No", selected(R.id.concSoundSelectButton));
        click(R.id.backStep11);
        assertEquals("Unknown", selected(R.id.fragSelectButton));
        click(R.id.backStep10);
        assertEquals("No", selected(R.id.flashSelectButton));
        click(R.id.backStep9);
        assertEquals("3.0 5.0", text(R.id.train_howlong_duration) + " " + text(R.id.train_howlong));
        click(R.id.backStep9);
        assertEquals("Yes", selected(R.id.trainSelectButton));
        click(R.id.backStep8);
        assertEquals("green", text(R.id.colors));
        click(R.id.backStep7);
        assertEquals(2, ((SeekBar) view(R.id.magnitude_seekbar)).getProgress());
    }

    @Test
    public void userInfoListsMissingFieldsAndNeedsTheZipCodeWithoutGps() {
        // Without a GPS location the user info step asks for a zip code. Every step is passed with
        // its default values.
        toMagnitude(false);
        for (int id : new int[] {R.id.continueStep6, R.id.continueStep7, R.id.continueStep8, R.id.continueStep9,
                R.id.continueStep9, R.id.continueStep10, R.id.continueStep11, R.id.continueStep12})
            click(id);
        type(R.id.email, "ann@example.org");
        click(R.id.continueStep13);
        AlertDialog alert = (AlertDialog) ShadowDialog.getLatestDialog();
        // Each missing field is one line starting with " - ". Only the email was typed, so first
        // name, last name and zip code are listed.
        assertEquals(" - Please enter your first name.\n - Please enter your last name.\n"
                + " - Please enter your current zip code.\n", ((TextView) alert.findViewById(android.R.id.message)).getText().toString());
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(currentFragment() instanceof ReportStep13UserInfoFragment);

        type(R.id.firstname, "Ann");
        type(R.id.lastname, "Lee");
        // The leading zero is lost because the zip code reaches the server as the integer 2134,
        // and location_set is false without GPS.
        type(R.id.location_text, "02134");
        click(R.id.continueStep13);
        waitUntil(() -> server.getFireballReports().size() == 1);
        JsonObject report = server.getFireballReports().get(0);
        assertEquals(2134, report.get("zip_code").getAsInt());
        assertFalse(report.get("location_set").getAsBoolean());
    }

    @Test
    public void updateFormChecksItsFieldsAndShowsTheStandInsError() {
        server.addFireballReport("{\"email\":\"ann@example.org\"}");
        openReport(true);
        click(R.id.updateReportButton);
        // An incomplete email and an empty code each get a field error. The form stays disabled
        // until the dialog it shows is dismissed.
        type(R.id.update_report_email, "ann@");
        click(R.id.continueStep1Update);
        assertEquals("Please enter a valid email address", ((EditText) view(R.id.update_report_email)).getError().toString());
        assertEquals("Please enter the access code", ((EditText) view(R.id.update_report_code)).getError().toString());
        assertFalse(view(R.id.continueStep1Update).isEnabled());
        ok("simple_dialog");
        assertTrue(view(R.id.continueStep1Update).isEnabled());
        assertTrue(view(R.id.update_report_email).isEnabled());

        type(R.id.update_report_email, "ann@example.org");
        // An unknown key gets the server's message in the dialog, and the update form stays on
        // screen with the button enabled again.
        type(R.id.update_report_code, "WRONGKEY");
        click(R.id.continueStep1Update);
        waitUntil(() -> dialog("simple_dialog") != null);
        assertEquals("No report found for that email address and access code.\n",
                ((TextView) dialog("simple_dialog").findViewById(android.R.id.message)).getText().toString());
        ok("simple_dialog");
        assertTrue(view(R.id.continueStep1Update).isEnabled());
        assertTrue(currentFragment() instanceof ReportStep0UpdateFragment);

        // Back before the answer arrives: the answer shows nothing.
        view(R.id.continueStep1Update).performClick();
        // Back right after the click, before the server answers. The answer that comes later must
        // not show a dialog on the start screen.
        activity.onBackPressed();
        settle();
        assertTrue(currentFragment() instanceof ReportStep0StartFragment);
        assertNull(dialog("simple_dialog"));
    }
}
