/*
 * Drives the watch app's MainActivity under Robolectric, with ShadowWearable answering for Play
 * services: each test launches it through WatchStart with a heart-rate sensor present, feeds phone
 * messages through ListenerService, and moves the paused main looper by set amounts. The app's own
 * threads run in real time, so tests mix idling the looper with WatchStart.run, which also sleeps.
 * Any exception thrown on another thread is collected and fails the test in the @After check. The
 * tests cover the splash, the phone lookup, the start screen, ride data, ambient mode, battery and
 * heart-rate display, the permission request and the back-button dialog.
 */
package com.cyratia.stracks_wear;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.cyratia.stubs.ShadowWearable;
import com.cyratia.stubs.WatchStart;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.android.wearable.compat.WearableActivityController;

import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * time is in milliseconds and spd in m/s, as the expected texts show: 3723500 ms is 1 h 2 min
     * 3.5 s and shows as 01:02:03, spd 5 shows as 18.0 km/h (5 × 3.6), dst 12345 as 12.35 km and
     * alt 412.4 as 412 m.
     */
    static final String RIDE = "{\"state\":\"recording\",\"name\":\"2026-12-15 10:00:00\",\"time\":3723500,\"spd\":5,"
            + "\"brk\":0,\"dst\":12345,\"alt\":412.4,\"asc\":230,\"avg_spd\":5.0,\"hrt\":130,\"avg_hrt\":125,\"pwr\":180}";

    SensorManager sensors;
    ActivityController<MainActivity> controller;
    MainActivity activity;
    /** What the app's threads threw: on a watch each of these ends the app. */
    final List<Throwable> crashes = new CopyOnWriteArrayList<>();

    /** Starts the app as the launcher does, on a watch with a heart-rate sensor; the phone is not found yet. */
    @Before
    public void launch() {
        // Set before launch, so that threads the activity starts during setup are covered too.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        // A pending lookup: the phone is found only when a test completes it, as waitForPhone
        // does, and otherwise never.
        ShadowWearable.lookup = new TaskCompletionSource<>();
        sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        // Added before launch, so the sensor already exists when the activity is created inside
        // WatchStart.launch.
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_HEART_RATE));
        controller = WatchStart.launch();
        activity = controller.get();
    }

    @After
    public void noThreadCrashed() {
        // lookup is static and would otherwise carry into the next test, where null means the
        // phone is found at once.
        ShadowWearable.lookup = null;
        Thread.setDefaultUncaughtExceptionHandler(null);
        // Runs after the handler is removed, so a crash on any background thread fails the test
        // that caused it, even if that test's own assertions passed.
        assertTrue(crashes.toString(), crashes.isEmpty());
    }

    static void idle(long ms) {
        // Moves the main looper's clock by ms and runs what falls due; background threads get no
        // real time from this, unlike WatchStart.run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    void phone(String text) {
        WatchStart.phoneSays(text);
        // idle(0) runs the main-thread work that the message queued, without moving the clock.
        idle(0);
    }

    /** Play services finds the phone; waits until the node thread has named it and sent it STATUS. */
    void waitForPhone() throws InterruptedException {
        idle(0);
        ShadowWearable.lookup.setResult(Collections.singletonList(ShadowWearable.PHONE));
        // Up to 50 rounds of about 100 ms, so about five seconds, for the first message to go out;
        // if none does, the assertion below fails instead of the test hanging.
        for (int i = 0; i < 50 && ShadowWearable.sent.isEmpty(); i++)
            WatchStart.run(100);
        assertArrayEquals(new String[] {ShadowWearable.PHONE_ID, "/message_path", "STATUS"}, ShadowWearable.sent.get(0));
        // Lets the main thread apply what the node thread posted, such as the phone's name that
        // callers then check in the footer.
        idle(0);
    }

    int visibility(int id) {
        return activity.findViewById(id).getVisibility();
    }

    TextView textView(int id) {
        return activity.findViewById(id);
    }

    String text(int id) {
        return textView(id).getText().toString();
    }

    String[] dataTexts() {
        // The seven data views in screen order; data_view0 shows the title until ride data
        // replaces it with the time.
        int[] ids = {R.id.data_view0, R.id.data_view1, R.id.data_view2, R.id.data_view3, R.id.data_view4, R.id.data_view5, R.id.data_view6};
        String[] texts = new String[ids.length];
        for (int i = 0; i < ids.length; i++)
            texts[i] = text(ids[i]);
        return texts;
    }

    float brightness() {
        // The tests expect 0.3 while the start screen waits, 1 when the screen is fully lit, 0.1
        // in the ambient view and 0 while finishing.
        return activity.getWindow().getAttributes().screenBrightness;
    }

    @Test
    public void launchShowsSplashThatHidesAfterItsTurn() {
        // Right after launch only data_view0 has text; the rest stay empty until the phone sends
        // ride data.
        assertArrayEquals(new String[] {"sTracks", "", "", "", "", "", ""}, dataTexts());
        assertEquals("Start", text(R.id.button_start));
        assertEquals(View.VISIBLE, visibility(R.id.start_layout));
        assertEquals(View.GONE, visibility(R.id.ambient_view));
        // Still shown at 2.7 s and gone at 3.9 s, so the splash hides somewhere in between.
        idle(2700);
        assertEquals(View.VISIBLE, visibility(R.id.splash_layout));
        idle(1200);
        assertEquals(View.GONE, visibility(R.id.splash_layout));
    }

    @Test
    public void tapOnSplashImageStopsItEarly() {
        // A tap one second in, while the image turns: Robolectric's frames advance the clock
        // within one idle, so the tap waits in the main queue as a real one would.
        new Handler(Looper.getMainLooper()).postDelayed(() -> activity.findViewById(R.id.splash_image).performClick(), 1000);
        // At 2.7 s, when the untouched splash of the previous test is still showing, the tapped
        // one must already be gone.
        idle(2700);
        assertEquals(View.GONE, visibility(R.id.splash_layout));
    }

    @Test
    public void findsPhoneAndHidesStartScreenWhenItIsRecording() throws InterruptedException {
        waitForPhone();
        assertEquals(ShadowWearable.PHONE_NAME, text(R.id.splash_footer));
        assertEquals(ShadowWearable.PHONE_NAME, text(R.id.start_device));
        // Dimmed while the phone is found but not recording.
        assertEquals(0.3f, brightness(), 0);
        phone("STATUS: recording");
        // Runs 3.5 s of both looper time and real time; the start screen is expected gone by then
        // and the screen at full brightness.
        WatchStart.run(3500);
        assertEquals(View.GONE, visibility(R.id.start_layout));
        assertEquals(1f, brightness(), 0);
    }

    @Test
    public void startButtonSendsStartAndHidesStartScreen() throws InterruptedException {
        waitForPhone();
        activity.findViewById(R.id.button_start).performClick();
        WatchStart.run(500);
        // sent.get(0) is the STATUS sent once the phone was found, so START is the second message.
        assertEquals("START", ShadowWearable.sent.get(1)[2]);
        assertEquals(View.GONE, visibility(R.id.start_layout));
    }

    @Test
    public void startBeforeOrAfterFailedPhoneLookupSendsNothing() throws InterruptedException {
        // Tapped while the lookup is still pending: the start screen hides, but nothing may be
        // sent.
        activity.findViewById(R.id.button_start).performClick();
        WatchStart.run(200);
        // The lookup fails: the footer stays empty, the later tap must not send either, and no
        // thread may throw, which @After checks.
        ShadowWearable.lookup.setException(new IllegalStateException("no Play services"));
        WatchStart.run(200);
        activity.findViewById(R.id.button_start).performClick();
        WatchStart.run(200);
        assertEquals("", text(R.id.splash_footer));
        assertEquals(View.GONE, visibility(R.id.start_layout));
        assertTrue(ShadowWearable.sent.isEmpty());
    }

    @Test
    public void rideDataFillsDataScreenAndBadValueLeavesDefaults() {
        phone(RIDE);
        assertArrayEquals(new String[] {"01:02:03", "12.35  km", "412  m", "230  \u2191", "130  \u2661", "125  \u2205", "18.0 km/h"}, dataTexts());
        // Only alt is bad here, yet only time and dst still show, and alt, asc, hrt, avg_hrt and
        // the speed all fall back to 0; dst 999 stays in metres, where 12345 showed in km.
        phone("{\"state\":\"paused\",\"name\":\"2026-12-15 10:00:00\",\"time\":60000,\"spd\":5,\"brk\":0,\"dst\":999,"
                + "\"alt\":\"high\",\"asc\":230,\"avg_spd\":5.0,\"hrt\":130,\"avg_hrt\":125,\"pwr\":180}");
        assertArrayEquals(new String[] {"00:01:00", "999  m", "0  m", "0  \u2191", "0  \u2661", "0  \u2205", "0.0 km/h"}, dataTexts());
        // Text that is not JSON leaves every field at its default.
        phone("no ride");
        assertArrayEquals(new String[] {"00:00:00", "0  m", "0  m", "0  \u2191", "0  \u2661", "0  \u2205", "0.0 km/h"}, dataTexts());
    }

    @Test
    public void finishMessageDimsToastsAndEndsTheApp() throws InterruptedException {
        phone("FINISH");
        assertEquals("Finishing", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, visibility(R.id.ambient_view));
        // Brightness 0 and the ambient view come at once, together with the toast.
        assertEquals(0f, brightness(), 0);
        assertFalse(activity.isFinishing());
        // The app finishes by itself within 2.5 s, not at once.
        WatchStart.run(2500);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void ambientViewPausesUpdatesUntilTappedAgain() {
        // A tap on the data screen enters the ambient view: the screen dims, the sensor listeners
        // are removed, and phone data no longer reaches the data views.
        activity.findViewById(R.id.data_layout).performClick();
        assertEquals(View.VISIBLE, visibility(R.id.ambient_view));
        // The ambient text is the title, an hh:mm clock and a battery percentage, one per line.
        assertTrue(text(R.id.ambient_view), text(R.id.ambient_view).matches("sTracks\n\\d\\d:\\d\\d\n.* %"));
        assertEquals(0.1f, brightness(), 0);
        assertTrue(shadowOf(sensors).getListeners().isEmpty());
        phone(RIDE);
        // Ride data arriving meanwhile is not shown, and data_view0 keeps the title.
        assertEquals("sTracks", text(R.id.data_view0));

        activity.findViewById(R.id.ambient_view).performClick();
        assertEquals(View.GONE, visibility(R.id.ambient_view));
        assertEquals(1f, brightness(), 0);
        // Leaving the ambient view registers the sensor listeners again and new ride data shows.
        assertFalse(shadowOf(sensors).getListeners().isEmpty());
        phone(RIDE);
        assertEquals("01:02:03", text(R.id.data_view0));

        // The same through the system's ambient callbacks.
        WearableActivityController.last.callback.onEnterAmbient(new Bundle());
        assertEquals(View.VISIBLE, visibility(R.id.ambient_view));
        WearableActivityController.last.callback.onExitAmbient();
        assertEquals(View.GONE, visibility(R.id.ambient_view));
    }

    @Test
    public void batteryLevelShowsInAmbientText() {
        // Level 45 of scale 100 gives 45 %, which ends the ambient text after a space.
        activity.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 45).putExtra("scale", 100));
        idle(0);
        activity.findViewById(R.id.data_layout).performClick();
        assertTrue(text(R.id.ambient_view), text(R.id.ambient_view).endsWith("\n 45 %"));
    }

    @Test
    public void heartRateShowsWhileResumedAndGreyOnZero() throws InterruptedException {
        waitForPhone(); // the node thread writes the phone's name to the same view first
        Sensor sensor = sensors.getDefaultSensor(Sensor.TYPE_HEART_RATE);
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(sensor, new float[] {72}).build());
        // A reading of 72 shows as "72  bpm" in white.
        assertEquals("72  bpm", text(R.id.start_device));
        assertEquals(Color.WHITE, textView(R.id.start_device).getCurrentTextColor());
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(sensor, new float[] {0}).build());
        // A zero reading keeps the last value, 72, and only greys the text, to 0xFF555555.
        assertEquals("72  bpm", text(R.id.start_device));
        assertEquals(0xFF555555, textView(R.id.start_device).getCurrentTextColor());
        controller.pause();
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(sensor, new float[] {90}).build());
        // After pause a new reading no longer reaches the view, so 90 never shows.
        assertEquals("72  bpm", text(R.id.start_device));
    }

    @Test
    public void bodySensorsIsRequestedAndGrantToasts() {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // During launch the activity asks for BODY_SENSORS alone.
        assertArrayEquals(new String[] {Manifest.permission.BODY_SENSORS}, request.requestedPermissions);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {PackageManager.PERMISSION_DENIED});
        // A denial must not produce the granted toast, while a later grant with the same request
        // code does.
        assertNotEquals("All permissions granted.", ShadowToast.getTextOfLatestToast());
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
        assertEquals("All permissions granted.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void backWhileRecordingAsksBeforeExit() throws InterruptedException {
        waitForPhone();
        phone("STATUS: recording");
        activity.onBackPressed();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The title is a custom TextView, as MyDialog builds it, so the text is read from the
        // custom title view.
        assertEquals("Exit sTracks", ((TextView) shadowOf(dialog).getCustomTitleView()).getText().toString());
        // Negative closes the dialog and keeps the app; positive on a second dialog then finishes
        // it.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle(0);
        assertFalse(dialog.isShowing());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(0);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backWithoutRecordingLeavesAtOnce() throws InterruptedException {
        waitForPhone();
        activity.onBackPressed(); // the phone's status is still awaited
        assertTrue(activity.isFinishing());
        phone("STATUS: idle");
        activity.onBackPressed();
        // With an idle status back finishes without asking, so this test never created a dialog
        // and the latest one is null.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }
}
