/*
 * Runs SensorService end to end under Robolectric. It starts through StartServiceReceiver on a
 * charging phone with its display off and is fed accelerometer samples 5 ms apart on the shadowed
 * clock. The feed helpers build calibration, shaking and quiet periods from gravity, seeded noise
 * and a sine. Uploads finish asynchronously, so await polls the requests the server received while
 * running the main looper. Reports are read back by script and field, and the service's log file
 * gives the event line and the saved waveform. Between feeds, tests change preferences, the active
 * network and the clock to drive retries, offline resends, the half-hourly check and session ends.
 */
package com.solvono.distquake;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.hardware.display.DisplayManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.os.Looper;
import android.view.Display;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSystemClock;

/** SensorService on a charging phone with its display off, fed synthetic accelerometer samples at 200 Hz. */
@RunWith(RobolectricTestRunner.class)
public class SensorServiceTest extends TestSdks {

    private Application app;
    private SharedPreferences prefs;
    private SensorManager sensors;
    private Sensor accelerometer;
    /**
     * A fixed seed makes the noise, and so every threshold decision, the same on each run. JUnit
     * builds a new instance for each test, so each test starts the sequence afresh.
     */
    private final Random random = new Random(7);

    @Before
    public void chargingWithDisplayOff() {
        app = RuntimeEnvironment.getApplication();
        // The feature flag and the registered sensor together give the phone an accelerometer.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_SENSOR_ACCELEROMETER, true);
        sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensors).addSensor(accelerometer);
        // A sticky battery broadcast reporting AC power, plus a display in the off state, set up
        // the charging, display-off phone described above.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_AC));
        shadowOf(((DisplayManager) app.getSystemService(Context.DISPLAY_SERVICE)).getDisplay(Display.DEFAULT_DISPLAY)).setState(Display.STATE_OFF);
        // The same preference file MainActivity's simple name gives, where the device id, position
        // and learned peaks are stored.
        prefs = app.getSharedPreferences(MainActivity.class.getSimpleName(), Context.MODE_PRIVATE);
        // The app compares the stored position's time with the real clock.
        prefs.edit().putString("android_id_eqn", "phone1").putFloat("current_latitude", 41.9f).putFloat("current_longitude", 12.5f)
                .putLong("current_location_time", System.currentTimeMillis()).commit();
    }

    /** Started the way StartServiceReceiver starts it. */
    private ServiceController<SensorService> start() {
        // The receiver is called directly with an empty intent. Started services are then scanned
        // until the SensorService one, skipping any other service it starts; if none is found,
        // getNextStartedService returns null and the loop throws.
        new StartServiceReceiver().onReceive(app, new Intent());
        Intent started;
        do {
            started = shadowOf(app).getNextStartedService();
        } while (started.getComponent() == null || !started.getComponent().getClassName().equals(SensorService.class.getName()));
        // The service is built from that intent and given one start command with id 1.
        return Robolectric.buildService(SensorService.class, started).create().startCommand(0, 1);
    }

    /** Gravity on z with +-noise, plus a sine of the given amplitude and frequency. */
    private void feed(double seconds, double noise, double gravity, double amplitude, double hertz) {
        // 200 samples per second of simulated time: for example, 6.1 s gives 1220 samples, and the
        // clock moves 5 ms before each one is sent.
        for (int i = 0; i < Math.round(seconds * 200); i++) {
            ShadowSystemClock.advanceBy(Duration.ofMillis(5));
            // Noise is uniform in [-noise, noise]. The sine phase uses the sample index over 200,
            // so the frequency is in hertz of simulated time.
            float z = (float) (gravity + (random.nextDouble() * 2 - 1) * noise + amplitude * Math.sin(2 * Math.PI * hertz * i / 200));
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer).setValues(new float[]{0, 0, z}).build());
        }
    }

    private void calibrate() {
        // 46 s of steady gravity with small noise, 9200 samples, which the tests below expect to
        // end in a type 0 report.
        feed(46, 0.05, 9.81, 0, 0);
    }

    private void shake(double seconds, double hertz) {
        // A sine of amplitude 1 m/s2 on gravity with small noise; only the duration and frequency
        // change.
        feed(seconds, 0.05, 9.81, 1, hertz);
    }

    /** Uploads run on AsyncTask threads; their results come back through the main looper. */
    private static void await(BooleanSupplier done) throws InterruptedException {
        await(Duration.ZERO, done);
    }

    /**
     * Lets the clock run by step on each round, for what the app posts with a delay. Once done, the
     * upload task is given time to take in the server's answer.
     */
    private static void await(Duration step, BooleanSupplier done) throws InterruptedException {
        // Up to 50 rounds of 100 ms real sleep, each also moving the looper clock by step, so with
        // a 5 s step the simulated clock can advance up to 250 s.
        for (int i = 0; i < 50 && !done.getAsBoolean(); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(step);
        }
        assertTrue(done.getAsBoolean());
        // The extra sleep and idle let the task that sent the last request process the reply
        // before the next assertion.
        Thread.sleep(100);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Reports posted to the plain upload script; type 2 reports go to the bis script and are read
     * separately.
     */
    private List<Map<String, String>> reports() {
        return server.received("distquake_upload4.php");
    }

    private String log() {
        try {
            // A missing log file reads as empty text, so await can poll for a line before the file
            // exists.
            return new String(Files.readAllBytes(new File(app.getFilesDir(), "log3.txt").toPath()), StandardCharsets.UTF_8);
        } catch (java.io.IOException e) {
            return "";
        }
    }

    private void setNetwork(NetworkInfo network) {
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(network);
    }

    @Test
    public void shakingIsDetectedAndReported() throws Exception {
        SensorService service = start().get();
        // The service runs in the foreground with a notification on the "permanent" channel.
        Notification permanent = shadowOf(service).getLastForegroundNotification();
        assertEquals("permanent", permanent.getChannelId());
        calibrate();
        await(() -> reports().size() == 1);
        // Calibration alone sends a type 0 report with the device id and the stored latitude
        // written to five decimals.
        assertEquals("0", reports().get(0).get("e_t"));
        assertEquals("phone1", reports().get(0).get("u_id"));
        assertEquals("41.90000", reports().get(0).get("lat"));

        // 6.1 s at 8 Hz is 1220 samples. It is expected to produce a type 1 report whose pf is 8
        // within 0.5, and a type 2 report on the bis script.
        shake(6.1, 8);
        await(() -> reports().size() == 2 && server.received("distquake_upload4bis.php").size() == 1);
        Map<String, String> first = reports().get(1);
        assertEquals("1", first.get("e_t"));
        assertEquals(8, Double.parseDouble(first.get("pf")), 0.5);
        assertEquals("2", server.received("distquake_upload4bis.php").get(0).get("e_t"));
        // Log lines end in CRLF and their fields are split by form feeds. The third line is the
        // notified event and starts with 1, and its last field names the waveform file.
        String line = log().split("\r\n")[2];
        assertTrue(line, line.startsWith("1\f") && line.contains(app.getString(R.string.update_vibration_notified)));
        File wave = new File(app.getFilesDir(), line.substring(line.lastIndexOf('\f') + 1));
        // The waveform file is non-empty, and its length is a whole multiple of 8 bytes.
        assertTrue(wave.length() > 0 && wave.length() % 8 == 0);
        assertFalse(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void failedUploadIsRetried() throws Exception {
        prefs.edit().remove("android_id_eqn").commit();
        start();
        calibrate();
        // The server refuses a report without a device id; the retry comes 40 to 70 s later.
        await(() -> log().contains(app.getString(R.string.update_watchdog_problem)));
        // Without a stored id the report carries u_id 0.
        assertEquals("0", reports().get(0).get("u_id"));
        prefs.edit().putString("android_id_eqn", "phone1").commit();
        // Each polling round moves the clock 5 s, so the 40 to 70 s retry comes due within the
        // wait and sends the id set just before.
        await(Duration.ofSeconds(5), () -> reports().size() == 2);
        assertEquals("phone1", reports().get(1).get("u_id"));
    }

    /** Offline, the event waits for the connectivity broadcast; a type 1 older than 10 s is dropped, a type 0 is not. */
    @Test
    public void connectivityResendsOnlyFreshEvents() throws Exception {
        // The default active network is kept so it can be restored on reconnect.
        NetworkInfo network = ((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        setNetwork(null);
        start();
        calibrate();
        // A type 0 held back for 20 minutes is still sent on reconnect.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(20));
        reconnect(network);
        await(() -> reports().size() == 1);

        setNetwork(null);
        // 3.02 s is 604 samples. The network returns right after, so this type 1 is fresh and goes
        // out.
        shake(3.02, 8);
        reconnect(network);
        await(() -> reports().size() == 2);
        assertEquals("1", reports().get(1).get("e_t"));

        // A quiet window after the event ends the run (type 0) and calibration starts again.
        feed(3.01, 0.05, 9.81, 0, 0);
        // The quiet window's type 0 and the new calibration's type 0 bring the count to 4.
        calibrate();
        await(() -> reports().size() == 4);
        setNetwork(null);
        shake(3.02, 8);
        // 11 s passes offline, more than the 10 s limit, so on reconnect this type 1 is dropped
        // and no fifth report arrives.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(11));
        reconnect(network);
        // Half a second of real time for any upload to run before the count is checked.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(4, reports().size());
    }

    private void reconnect(NetworkInfo network) {
        setNetwork(network);
        // The broadcast goes out after the network is set, so anything that checks the network on
        // receiving it finds a connection.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void halfHourlyCheckUploadsSettingsWhileFlagged() throws Exception {
        start();
        calibrate();
        await(() -> reports().size() == 1);
        prefs.edit().putBoolean("eqn_upload_options_v2", true).commit();
        // The clock jumps 31 minutes, past the half-hourly mark, and the 0.01 s feed then delivers
        // two samples after the jump.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(31));
        feed(0.01, 0.05, 9.81, 0, 0);
        // Waits for both the type 0 report and the flag to be cleared after the settings upload.
        await(() -> reports().size() == 2 && !prefs.getBoolean("eqn_upload_options_v2", true));
        List<Map<String, String>> settings = server.received("distquake_upload_settings16.php");
        assertEquals(1, settings.size());
        assertEquals("phone1", settings.get(0).get("u_id"));
        assertEquals("0", reports().get(1).get("e_t"));

        ShadowSystemClock.advanceBy(Duration.ofMinutes(31));
        feed(0.01, 0.05, 9.81, 0, 0);
        await(() -> reports().size() == 3);
        // With the flag cleared, the next half-hourly check reports again but uploads no settings.
        assertEquals(1, server.received("distquake_upload_settings16.php").size());
    }

    /** Screen-on, unplugging and the close broadcast (sent by MainActivity from the permanent notification). */
    @Test
    public void sessionEndsWithAFinalReport() throws Exception {
        // Each consumer ends a session a different way. The third builds MainActivity from the
        // intent saved in the permanent notification's content PendingIntent.
        List<Consumer<SensorService>> ends = List.of(
                service -> app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON)),
                service -> app.sendBroadcast(new Intent(Intent.ACTION_POWER_DISCONNECTED)),
                service -> Robolectric.buildActivity(MainActivity.class,
                        shadowOf(shadowOf(service).getLastForegroundNotification().contentIntent).getSavedIntent()).create());
        for (Consumer<SensorService> end : ends) {
            // Counted before each start, since reports from earlier rounds stay on the server.
            int sent = reports().size();
            ServiceController<SensorService> controller = start();
            SensorService service = controller.get();
            calibrate();
            await(() -> reports().size() == sent + 1);
            end.accept(service);
            // Ending sends a final type 0 report, and the service stops itself.
            await(() -> reports().size() == sent + 2 && shadowOf(service).isStoppedBySelf());
            assertEquals("0", reports().get(sent + 1).get("e_t"));
            // The finished service is destroyed before the next round starts a new one.
            controller.destroy();
        }
    }

    /** The spread must stay inside +-0.2 m/s2 and not be zero, and the magnitude within 0.7 of 9.81. */
    @Test
    public void calibrationNeedsSteadyGravity() throws Exception {
        start();
        // Each 46 s window breaks one rule: noise 0.25 spreads past 0.2, noise 0 has no spread,
        // and 9.0 is 0.81 from 9.81, more than 0.7.
        feed(46, 0.25, 9.81, 0, 0);
        feed(46, 0, 9.81, 0, 0);
        feed(46, 0.05, 9.0, 0, 0);
        // A brief real wait for any upload to run before checking that none was sent.
        Thread.sleep(300);
        assertTrue(reports().isEmpty());
        // Noise 0.15 stays inside the limit, so this window calibrates.
        feed(46, 0.15, 9.81, 0, 0);
        await(() -> reports().size() == 1);
    }

    /** Outliers spanning 0.5 s or less make no event. */
    @Test
    public void shortJoltIsNoEvent() throws Exception {
        start();
        calibrate();
        await(() -> reports().size() == 1);
        // 0.3 s is 60 samples, too short for an event; the 0.7 s shake below is 140 samples and is
        // reported as type 1.
        shake(0.3, 8);
        feed(3, 0.05, 9.81, 0, 0);
        Thread.sleep(300);
        assertEquals(1, reports().size());
        shake(0.7, 8);
        feed(3, 0.05, 9.81, 0, 0);
        await(() -> reports().size() == 2);
        assertEquals("1", reports().get(1).get("e_t"));
    }

    /** Peaks above 20 Hz that match a slot (within 5 Hz, ratio within 30%) add to it; a dominant slot is reported. */
    @Test
    public void learnedPeakIsReportedOnceDominant() throws Exception {
        // A tone like the one below has a ratio near 160: slot 0 differs in frequency, slot 1 in ratio.
        prefs.edit().putString("last_device_name", android.os.Build.MODEL)
                .putString("vector_peak_frequency_3", "[60,30,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0]")
                .putString("vector_peak_ratio_3", "[160,1,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0]")
                .putString("vector_peak_count_3", "[2,1,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0]").commit();
        start();
        calibrate();
        // 77 whole cycles in a 512-sample transform
        shake(3.02, 77 / 2.56);
        await(() -> reports().size() == 2);
        // The type 1 report carries tyf -1.00 while the learned peak is not yet dominant.
        assertEquals("-1.00", reports().get(1).get("tyf"));
        // Eleven more 3 s windows of the same tone
        shake(33.11, 77 / 2.56);
        await(() -> server.received("distquake_upload4bis.php").size() == 11);
        // The eleventh bis report names the peak at about 30.14 Hz.
        assertEquals(30.14, Double.parseDouble(server.received("distquake_upload4bis.php").get(10).get("tyf")), 0.01);
        // Slots 0 and 1 keep their counts, and slot 2 holds 12: the first window plus eleven more.
        assertTrue(prefs.getString("vector_peak_count_3", "").startsWith("[2,1,12,0,"));
    }
}
