/*
 * Runs the background workers WorkerStatus, WorkerUploadOptions, WorkerAlertTime and
 * WorkerSignificant under Robolectric against the test server from TestSdks, and checks their
 * results, the requests they send and the preferences they leave. Each test starts from a phone
 * whose MainActivity-named preferences hold an id, a position of 41.9, 12.5 and a current location
 * time. Battery, display, connectivity, alarms and running services are driven through Robolectric
 * shadows. The significant-quake tests read the raw sig_eq table and shift the default time zone
 * so that the real clock lands on a chosen hour of a table date; restoreZone undoes this after
 * every test.
 */
package com.solvono.distquake;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.display.DisplayManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.Display;

import androidx.work.ListenableWorker;
import androidx.work.testing.TestListenableWorkerBuilder;
import androidx.work.testing.TestWorkerBuilder;

import com.google.common.util.concurrent.ListenableFuture;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.time.Duration;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.SimpleTimeZone;
import java.util.TimeZone;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

/** The background workers, run as WorkManager runs them. */
@RunWith(RobolectricTestRunner.class)
public class WorkersTest extends TestSdks {

    /**
     * JUnit creates a new instance for each test, so this captures the zone before that test can
     * change it.
     */
    private final TimeZone zone = TimeZone.getDefault();
    private Application app;
    private SharedPreferences prefs;

    @Before
    public void phone() {
        app = RuntimeEnvironment.getApplication();
        // This is the same file the workers read the id and position from; the upload test sees
        // the latitude 41.9 arrive at the server.
        prefs = app.getSharedPreferences(MainActivity.class.getSimpleName(), Context.MODE_PRIVATE);
        // commit() writes synchronously, so the values are in place before any worker starts.
        prefs.edit().putString("android_id_eqn", "phone1").putFloat("current_latitude", 41.9f).putFloat("current_longitude", 12.5f)
                .putLong("current_location_time", System.currentTimeMillis()).commit();
    }

    @After
    public void restoreZone() {
        // localDateOfNearestRow replaces the JVM-wide default zone, and without this the shifted
        // zone would carry into later tests.
        TimeZone.setDefault(zone);
    }

    /** Runs a worker whose result may come back through the main looper (AsyncTask). */
    private <W extends ListenableWorker> ListenableWorker.Result run(Class<W> type) throws Exception {
        ListenableFuture<ListenableWorker.Result> future = TestListenableWorkerBuilder.from(app, type).build().startWork();
        // Polls at most 50 times at 100 ms, about five seconds in all, idling the main looper each
        // round so that a result posted there gets delivered. The final get waits one more second
        // and throws a TimeoutException if the worker still has not finished.
        for (int i = 0; i < 50 && !future.isDone(); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return future.get(1, TimeUnit.SECONDS);
    }

    private ListenableWorker.Result status() {
        // TestWorkerBuilder only accepts plain Workers, so doWork runs directly on the test thread
        // and returns its result synchronously.
        return TestWorkerBuilder.from(app, WorkerStatus.class, Executors.newSingleThreadExecutor()).build().doWork();
    }

    private void device(boolean charging, int displayState) {
        // A sticky ACTION_BATTERY_CHANGED broadcast is what registerReceiver(null, filter) hands
        // back, so a worker reading the plug state sees either USB or 0, meaning unplugged.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_PLUGGED,
                charging ? BatteryManager.BATTERY_PLUGGED_USB : 0));
        // The tests use the states ON, OFF and DOZE.
        shadowOf(((DisplayManager) app.getSystemService(Context.DISPLAY_SERVICE)).getDisplay(Display.DEFAULT_DISPLAY)).setState(displayState);
    }

    private AlarmManager alarms() {
        return (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
    }

    @Test
    public void statusStartsTheServiceThroughTheExactAlarm() {
        // Permits exact alarms so the worker can schedule the start that this test follows
        // through.
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        device(true, Display.STATE_OFF);
        assertEquals(ListenableWorker.Result.success(), status());
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms()).peekNextScheduledAlarm();
        // The alarm counts from elapsed time since boot and wakes the device.
        assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, alarm.getType());
        // Firing the alarm sends its PendingIntent. Idling the main looper then lets the target
        // run and start the service before the started-service queue is read.
        shadowOf(alarms()).fireAlarm(alarm);
        shadowOf(Looper.getMainLooper()).idle();
        Intent started;
        // Skips started-service intents that carry no component and checks the first one that
        // names a class. If none does, getNextStartedService returns null and the loop throws a
        // NullPointerException.
        do {
            started = shadowOf(app).getNextStartedService();
        } while (started.getComponent() == null);
        assertEquals(SensorService.class.getName(), started.getComponent().getClassName());
    }

    /** Nothing starts while a display is on, unplugged, or already running; dozing counts as off. */
    @Test
    public void statusNeedsDisplayOffChargingAndNoService() {
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        device(true, Display.STATE_ON);
        assertEquals(ListenableWorker.Result.success(), status());
        device(false, Display.STATE_OFF);
        assertEquals(ListenableWorker.Result.success(), status());
        // Neither the display-on run nor the unplugged run has left an alarm behind.
        assertNull(shadowOf(alarms()).peekNextScheduledAlarm());
        device(true, Display.STATE_DOZE);
        status();
        // The one qualifying run produces exactly one alarm.
        assertEquals(1, shadowOf(alarms()).getScheduledAlarms().size());
        // Takes that alarm off the shadow's queue, so the final check starts from an empty
        // schedule.
        shadowOf(alarms()).getNextScheduledAlarm();
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(app, SensorService.class);
        // Charging and a dozing display are still set from the case above, so only the reported
        // running SensorService can account for no new alarm.
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(running));
        assertEquals(ListenableWorker.Result.success(), status());
        assertNull(shadowOf(alarms()).peekNextScheduledAlarm());
    }

    @Test
    public void uploadOptionsClearsTheFlagOnOk() throws Exception {
        // This flag marks the settings as waiting for upload; the worker must clear it only when
        // the server accepts them.
        prefs.edit().putBoolean("eqn_upload_options_v2", true).commit();
        // The radius lives in the default preferences while the position lives in the MainActivity
        // file, so the request has to draw on both.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("eqn_notify_radius_official", "500").commit();
        assertEquals(ListenableWorker.Result.success(), run(WorkerUploadOptions.class));
        // r_o carries the official radius as stored. lat carries the seeded 41.9f, whose float
        // text is "41.9".
        assertEquals("500", server.received("distquake_upload_settings16.php").get(0).get("r_o"));
        assertEquals("41.9", server.received("distquake_upload_settings16.php").get(0).get("lat"));
        // The default of true means this assertion only passes if a false value was actually
        // stored.
        assertFalse(prefs.getBoolean("eqn_upload_options_v2", true));
    }

    /** No network or a refusal: retry with the flag kept; no flag: success without a request. */
    @Test
    public void uploadOptionsRetriesUntilAccepted() throws Exception {
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        // The id is removed as well, and the later run with a network still ends in a retry with
        // the flag kept.
        prefs.edit().putBoolean("eqn_upload_options_v2", true).remove("android_id_eqn").commit();
        // With a null active network the worker must retry without contacting the server, as the
        // next assertion confirms.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        assertEquals(ListenableWorker.Result.retry(), run(WorkerUploadOptions.class));
        assertTrue(server.received("distquake_upload_settings16.php").isEmpty());
        shadowOf(connectivity).setActiveNetworkInfo(network);
        assertEquals(ListenableWorker.Result.retry(), run(WorkerUploadOptions.class));
        assertTrue(prefs.getBoolean("eqn_upload_options_v2", false));
        // With the flag false the worker succeeds without sending anything, so the request count
        // stays at the single online attempt.
        prefs.edit().putBoolean("eqn_upload_options_v2", false).commit();
        assertEquals(ListenableWorker.Result.success(), run(WorkerUploadOptions.class));
        assertEquals(1, server.received("distquake_upload_settings16.php").size());
    }

    @Test
    public void alertTimeUploadsTheQueue() throws Exception {
        // The queue is a JSON array string; it holds one pending entry here.
        prefs.edit().putString("json_alerttime", "[{\"id\":\"7\",\"t\":\"1.5\"}]").commit();
        assertEquals(ListenableWorker.Result.success(), run(WorkerAlertTime.class));
        // The whole stored array is sent unchanged as json_string.
        assertEquals("[{\"id\":\"7\",\"t\":\"1.5\"}]", server.received("distquake_upload_alert_time2.php").get(0).get("json_string"));
        // Once the server accepts the upload, the queue is reset to an empty array rather than
        // removed.
        assertEquals("[]", prefs.getString("json_alerttime", ""));
        // A run with the empty queue still succeeds, and the count staying at one shows it sent no
        // request.
        assertEquals(ListenableWorker.Result.success(), run(WorkerAlertTime.class));
        assertEquals(1, server.received("distquake_upload_alert_time2.php").size());

        // With the server unreachable the work asks for a retry and keeps the queue.
        prefs.edit().putString("json_alerttime", "[{\"id\":\"8\",\"t\":\"2.0\"}]").commit();
        server.stop();
        assertEquals(ListenableWorker.Result.retry(), run(WorkerAlertTime.class));
        assertEquals("[{\"id\":\"8\",\"t\":\"2.0\"}]", prefs.getString("json_alerttime", ""));
    }

    /** sig_eq rows: YEAR|MONTH|DAY|...|REGION|LATITUDE|LONGITUDE|INTENSITY|MAGNITUDE|TYPE|DEPTH_KM */
    private List<String[]> rows() throws Exception {
        List<String[]> rows = new ArrayList<>();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(app.getResources().openRawResource(R.raw.sig_eq)))) {
            // Skips the header line.
            reader.readLine();
            // split takes a regular expression, so the pipe must be escaped. String.split also
            // drops trailing empty fields, so a row ending in blanks has fewer columns.
            for (String line; (line = reader.readLine()) != null; ) rows.add(line.split("\\|"));
        }
        return rows;
    }

    /**
     * Calendar reads the real clock, so the default zone is shifted (by at most a few weeks) until the
     * local time is the given hour on the date of the nearest row with a magnitude.
     */
    private String[] localDateOfNearestRow(List<String[]> rows, int hour) {
        // Taking now in UTC, and reading every candidate as UTC below, makes each difference
        // exactly the zone offset needed.
        LocalDateTime now = LocalDateTime.now(ZoneOffset.UTC);
        String[] nearest = null;
        Duration shift = null;
        for (String[] row : rows) {
            // Skips rows whose magnitude, column 10, is zero or below. It also skips 29 February
            // rows, because LocalDateTime.of throws for that date in a year that is not a leap
            // year, and the loop below tries three years.
            if (Double.parseDouble(row[10]) <= 0 || row[1].equals("2") && row[2].equals("29")) continue;
            // Trying last, this and next year keeps dates near New Year close. For example, on 30
            // December a row dated 2 January is nearest three days ahead, in next year.
            for (int year = now.getYear() - 1; year <= now.getYear() + 1; year++) {
                Duration d = Duration.between(now, LocalDateTime.of(year, Integer.parseInt(row[1]), Integer.parseInt(row[2]), hour, 0));
                // Keeps the smallest absolute difference; on a tie the earlier candidate stays.
                if (shift == null || d.abs().compareTo(shift.abs()) < 0) {
                    shift = d;
                    nearest = row;
                }
            }
        }
        // A raw offset equal to the shift makes local time equal to UTC now plus the shift, which
        // is the chosen hour. For example, with UTC now at 10:00 on 3 May and a nearest row of 5
        // May at 15:00, the shift is 53 hours. If no row qualified, shift is still null and this
        // line throws.
        TimeZone.setDefault(new SimpleTimeZone((int) shift.toMillis(), "sig"));
        return nearest;
    }

    @Test
    public void significantNotifiesTodaysQuakesNearby() throws Exception {
        // sig_notify in the default preferences switches these notifications on.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("sig_notify", true).commit();
        String[] row = localDateOfNearestRow(rows(), 15);
        // Places the phone one degree of latitude, about 111 km, north of the row's epicentre, so
        // it is near the quake but not on it.
        prefs.edit().putFloat("current_latitude", Float.parseFloat(row[7]) + 1).putFloat("current_longitude", Float.parseFloat(row[8])).commit();
        assertEquals(ListenableWorker.Result.success(), run(WorkerSignificant.class));
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> shown = shadowOf(manager).getAllNotifications();
        assertEquals(1, shown.size());
        Notification notification = shown.get(0);
        assertEquals("significant", notification.getChannelId());
        String text = notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
        // The year comes from the shifted calendar. The text must say "year" in the singular only
        // when the difference is exactly 1.
        int years = Calendar.getInstance().get(Calendar.YEAR) - Integer.parseInt(row[0]);
        // Only the prefix, up to the region in column 6, is checked.
        assertTrue(text, text.startsWith("On this day " + years + (years == 1 ? " year" : " years") + " ago an M" + row[10] + " earthquake struck " + row[6]));
        assertEquals(MainActivity.class.getName(), shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());

        // After cancelling, a second run on the same day must add no notification.
        manager.cancelAll();
        assertEquals(ListenableWorker.Result.success(), run(WorkerSignificant.class));
        assertEquals(0, shadowOf(manager).size());
    }

    /** Only in the afternoon; with no position only the 100000 km radius lets every row of the date through. */
    @Test
    public void significantRules() throws Exception {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(app);
        settings.edit().putBoolean("sig_notify", true).commit();
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        List<String[]> rows = rows();
        // This is a 9:00 run. Even with the radius below that lets every row through, it must show
        // nothing.
        localDateOfNearestRow(rows, 9);
        // With no stored latitude, the worker has no position.
        prefs.edit().remove("current_latitude").commit();
        // 100000 km exceeds any distance on Earth, so only the time and day rules can block a
        // notification.
        settings.edit().putString("eqn_notify_radius_sig", "100000").commit();
        run(WorkerSignificant.class);
        assertEquals(0, shadowOf(manager).size());

        // This is a 13:00 run. With no position, a 300 km radius must let nothing through.
        String[] row = localDateOfNearestRow(rows, 13);
        settings.edit().putString("eqn_notify_radius_sig", "300").commit();
        run(WorkerSignificant.class);
        assertEquals(0, shadowOf(manager).size());

        // Clears the day the worker may have marked as done, so this run is free to notify again.
        prefs.edit().remove("significant_last_day").commit();
        settings.edit().putString("eqn_notify_radius_sig", "100000").commit();
        run(WorkerSignificant.class);
        int sameDate = 0;
        // Counts every table row sharing the month and day, whatever its magnitude. Each of them
        // must produce one notification.
        for (String[] other : rows) if (other[1].equals(row[1]) && other[2].equals(row[2])) sameDate++;
        assertEquals(sameDate, shadowOf(manager).size());
    }
}
