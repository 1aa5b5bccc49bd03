/*
 * Watches the accelerometer while the device charges with its display off, learns the resting
 * noise band, and reports vibration episodes and status to a server by HTTP form posts. Each
 * accelerometer callback either feeds calibration, which measures gravity and noise after a 10 s
 * settle, or, once monitoring, buffers a window after an outlier and judges it by deviation,
 * outlier span and an FFT peak. sendOrQueueEvent starts an EventUploadTask when online or parks
 * the event for ConnectivityReceiver to resend. Screen-on, unplug and close broadcasts and the
 * periodic check end the service, either directly or after a final status report.
 */
package com.solvono.distquake;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.hardware.display.DisplayManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Display;

import androidx.core.app.NotificationCompat;

import com.google.firebase.perf.network.FirebasePerfUrlConnection;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;

import util.FormEncoder;

/**
 * Sensor and broadcast callbacks run on the main thread, because the listener and receivers are
 * registered without a handler. uploadEvent runs on an AsyncTask worker thread and writes the
 * pending, retry and readiness fields that those callbacks also read.
 */
public class SensorService extends Service implements SensorEventListener {

    /**
     * True once a calibration pass has produced an acceptable noise band. It switches
     * onSensorChanged from collecting calibration samples to watching for outliers, and every
     * reset or stop clears it.
     */
    private boolean monitoring = false;
    /**
     * Acquired in onStartCommand only when no wake-up accelerometer is found, so that the
     * non-wake-up sensor keeps delivering while the display is off. It is released on stop and in
     * onDestroy.
     */
    private PowerManager.WakeLock wakeLock;


    private PowerReceiver powerReceiver;
    private ScreenReceiver screenReceiver;
    private CloseServiceReceiver closeReceiver;
    private ConnectivityReceiver connectivityReceiver;


    /**
     * Single slot holding the arguments of an event that could not be sent or whose upload failed.
     * A newer event overwrites it, and ConnectivityReceiver or the retry timer replays it through
     * sendOrQueueEvent.
     */
    private boolean pendingUpload;
    private int pendingEventType;
    private long pendingStartNanos;
    private double pendingAmplitudeStd;
    private double pendingAmplitudeMax;
    private double pendingCStd;
    private double pendingPeakFrequency;
    private double pendingPeakRatio;
    private int pendingSampleCount;
    private int pendingStartIndex;
    private int pendingEndIndex;
    private long pendingWallStart;
    private long pendingWallEnd;
    private double pendingShakeTime;
    private boolean pendingCharging;

    /**
     * Gate for the periodic check. It turns true 1200 s after lastCheckNanos or right after a
     * successful upload. The check itself runs only when this is true and 1800 s have passed since
     * lastUploadNanos.
     */
    private boolean readyForUpload = false;
    private long lastCheckNanos;
    private long lastUploadNanos;

    private SensorManager sensorManager;
    private Sensor compass;
    private Sensor accelerometer;

    /**
     * Set when monitoring begins and cleared once a baseline orientation has been read. While it
     * is true, onSensorChanged keeps trying to read that baseline instead of comparing against it.
     */
    private boolean calibrating;
    private boolean sensorsRegistered;
    /**
     * Raised by a single accelerometer delta outside the scaled calibration band. While it is
     * raised, every sample is buffered into accelDeltas until the window is flushed and judged.
     */
    private boolean possibleEvent = false;

    /**
     * Azimuth, pitch and roll in degrees from the last accepted reading. It is compared every 0.5
     * s to detect that the device was moved.
     */
    private float[] lastOrientation;
    private long lastOrientationCheck;

    /**
     * Start of the current calibration. Samples are ignored for the first 10 s after it, and
     * calibration is forced to finish 45 s after it.
     */
    private long calibrationStartNanos;
    private long monitoringStartNanos;
    private final float[] lastAccelerometer = new float[3];
    /**
     * Calibration buffer of vector magnitudes, since gravityMean is 0 while calibrating.
     * Monitoring starts as soon as calibrationCount reaches 19999.
     */
    private final float[] calibrationSamples = new float[20000];
    /**
     * Event window of magnitude minus gravityMean. At the requested 5200 µs sampling period, 1500
     * samples span about 7.8 s. Reaching this length flushes the window even before the 3 s rule
     * does.
     */
    private final double[] accelDeltas = new double[1500];

    /**
     * Imaginary input for the FFT, read at the same offsets as accelDeltas. It is zero-filled when
     * monitoring starts.
     */
    private final double[] accelDeltaQuadrature = new double[1500];
    /**
     * Elapsed-realtime nanoseconds of each buffered sample. They give the length of the outlier
     * span and the frequency scale of the FFT.
     */
    private final long[] sampleTimes = new long[1500];
    /**
     * Wall-clock milliseconds of the first sample in the current window. It is used for the log
     * line and the waveform file name written after a successful upload.
     */
    private long eventWallStart;
    private long eventStartNanos;
    /**
     * Time of the first reported event of a run. Later windows in the same run are reported as
     * type 2 only within 120 s of it.
     */
    private long lastEventNanos = 0;

    private int calibrationCount = 0;
    private int quietWindows = 0;
    private boolean uploadInProgress;
    private boolean stopRequested;
    /**
     * Resting magnitude learnt by calibration. It is 0 while calibrating, so delta there is the
     * raw magnitude. The 9999 and -9999 starting values are placeholders until a calibration
     * finishes; calibrationMin and calibrationMax then hold offsets from gravityMean.
     */
    private float gravityMean = 0;
    private float calibrationMin = 9999;
    private float calibrationMax = -9999;
    private float calibrationStd = 9999;
    /**
     * Number of samples in the current event window. It is reset to 0 after each flush.
     */
    private int sampleCount = 0;
    /**
     * Copy of the full window from the last detected event. It is saved to a file after a
     * successful upload of a non-status event.
     */
    private double[] waveform;

    private final boolean debugEnabled = false;

    private final boolean testMode = false;

    /**
     * Connectivity state from the last connectivity broadcast, seeded by hasNetwork in
     * onStartCommand.
     */
    private boolean networkAvailable;
    /**
     * Set by a failed upload. uploadRetries counts consecutive failures and limits the delayed
     * retries scheduled in EventUploadTask.
     */
    private boolean uploadFailed;
    private int uploadRetries = 0;

    /**
     * Twenty clusters of FFT peaks above 20 Hz. Each slot holds a running mean frequency, a
     * running mean peak ratio and a hit count. They are loaded from and saved to preferences as
     * JSON arrays and summarised by peakVector.
     */
    private final double[] peakFrequencies = new double[20];
    private final double[] peakRatios = new double[20];
    private final int[] peakCounts = new int[20];

    /**
     * Number of consecutive event windows in the current run, and their summed outlier-span
     * seconds, which is sent as the shake time.
     */
    private int eventsInRow = 0;
    private double eventDurationTotal = 0;

    /**
     * One transform per power-of-two size from 64 to 1024, created in onStartCommand.
     * onSensorChanged picks the size from the padded event length.
     */
    private Fft fft64;
    private Fft fft128;
    private Fft fft256;
    private Fft fft512;
    private Fft fft1024;

    /**
     * Latest magnetometer and accelerometer readings, combined by orientationDegrees.
     * rotationMatrix has 16 entries, which SensorManager.getRotationMatrix accepts as a 4x4
     * matrix.
     */
    private final float[] magneticValues = new float[3];
    private final float[] accelerometerValues = new float[3];
    private final float[] rotationMatrix = new float[16];
    private final float[] orientationAngles = new float[4];

    /**
     * Builds a rotation matrix from the latest accelerometer and magnetometer readings and
     * converts the radians from getOrientation to degrees. When no matrix can be built, all three
     * angles are 9999, and callers test for that value to skip the reading.
     */
    private float[] orientationDegrees() {
        float[] degrees = new float[3];
        if (SensorManager.getRotationMatrix(rotationMatrix, null, accelerometerValues, magneticValues)) {
            SensorManager.getOrientation(rotationMatrix, orientationAngles);
            float azimuth = (float) Math.toDegrees(orientationAngles[0]);
            float pitch = (float) Math.toDegrees(orientationAngles[1]);
            float roll = (float) Math.toDegrees(orientationAngles[2]);
            degrees[0] = azimuth;
            degrees[1] = pitch;
            degrees[2] = roll;
        } else {
            degrees[0] = 9999;
            degrees[1] = 9999;
            degrees[2] = 9999;
        }
        return degrees;
    }

    /**
     * Used to detect a change of device for the stored peak clusters. When the model string
     * already begins with the manufacturer string it is used alone; otherwise the two are joined
     * by a space.
     */
    private String deviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        if (model.startsWith(manufacturer)) {
            return model;
        } else {
            return manufacturer + " " + model;
        }
    }

    /**
     * Reads the location stored in the main activity's preferences. Missing values give latitude
     * 0, longitude 0 and accuracy -1.
     */
    private float[] lastLocation() {
        SharedPreferences preferences = getSharedPreferences(MainActivity.class.getSimpleName(), Context.MODE_PRIVATE);
        float latitude = preferences.getFloat("current_latitude", 0);
        float longitude = preferences.getFloat("current_longitude", 0);
        float accuracy = preferences.getFloat("current_accuracy", -1);
        return new float[]{latitude, longitude, accuracy};
    }

    /**
     * Returns the frequency and ratio of the dominant peak cluster, or -1 and -1 when none stands
     * out. A cluster wins only if its count exceeds 10 and is more than 1.5 times the runner-up,
     * which must be non-zero. Counts 12 and 7 give 1.71 and pass. Counts 12 and 9 give 1.33 and
     * fail, and 12 with no runner-up also fails.
     */
    private double[] peakVector() {
        double[] vector = new double[2];
        vector[0] = -1;
        vector[1] = -1;
        // Sorting a copy keeps the slot order intact, so the winning slot can be found again by
        // its count.
        int[] sorted = peakCounts.clone();
        Arrays.sort(sorted);
        if (sorted[sorted.length - 1] > 10
                && sorted[sorted.length - 2] > 0
                && ((double) sorted[sorted.length - 1] / sorted[sorted.length - 2]) > 1.5) {
            int peakIndex = 0;
            for (int index = 0; index < peakCounts.length; index++) {
                if (peakCounts[index] == sorted[sorted.length - 1]) {
                    peakIndex = index;
                }
            }
            vector[0] = peakFrequencies[peakIndex];
            vector[1] = peakRatios[peakIndex];
        }
        return vector;
    }

    /**
     * Local date and time to the millisecond, followed by a form feed, which the log lines use as
     * their field separator.
     */
    private String timestamp() {
        Date now = new Date();
        SimpleDateFormat format = new SimpleDateFormat("dd/MM/yy HH:mm:ss.SSS", Locale.getDefault());
        return format.format(now) + "\f";
    }

    /**
     * Reads the last sticky battery broadcast by registering a null receiver. Charging means
     * plugged into AC, USB or wireless, and a missing broadcast counts as not charging.
     */
    private boolean isCharging() {
        Intent intent = registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        boolean charging = false;
        if (intent != null) {
            int plugged = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
            charging = plugged == BatteryManager.BATTERY_PLUGGED_AC
                    || plugged == BatteryManager.BATTERY_PLUGGED_USB
                    || plugged == BatteryManager.BATTERY_PLUGGED_WIRELESS;
        }
        return charging;
    }

    /**
     * True only when an active network exists and reports itself both connected and available. A
     * missing ConnectivityManager gives false, which makes sendOrQueueEvent queue the event.
     */
    private boolean hasNetwork() {
        ConnectivityManager manager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        boolean available = false;
        if (manager != null) {
            NetworkInfo activeNetwork = manager.getActiveNetworkInfo();
            if (activeNetwork != null) {
                available = activeNetwork.isConnected() && activeNetwork.isAvailable();
            }
        }
        return available;
    }

    /**
     * A location counts when latitude and longitude are both non-zero and the stored time is less
     * than 43200 s old. A fix stored 13 h ago is 46800 s old and fails. A missing time reads as 0,
     * so its age is huge and it fails too.
     */
    private boolean hasRecentLocation() {
        SharedPreferences preferences = getSharedPreferences(MainActivity.class.getSimpleName(), Context.MODE_PRIVATE);
        float latitude = preferences.getFloat("current_latitude", 0);
        float longitude = preferences.getFloat("current_longitude", 0);
        long locationTime = preferences.getLong("current_location_time", 0);
        double ageSeconds = (System.currentTimeMillis() - locationTime) / 1000.0;
        return (latitude != 0) & (longitude != 0) & (ageSeconds < 12 * 3600);
    }

    // True (screen on) unless some display is off or dozing.
    private boolean isScreenOn() {
        DisplayManager displayManager = (DisplayManager) getSystemService(DISPLAY_SERVICE);
        // Starting from true means a missing DisplayManager is treated as screen on. That makes
        // onStartCommand stop the service and blocks event reports.
        boolean on = true;
        if (displayManager != null) {
            Display[] displays = displayManager.getDisplays();
            for (Display display : displays) {
                if (display.getState() == Display.STATE_OFF
                        || display.getState() == Display.STATE_DOZE_SUSPEND
                        || display.getState() == Display.STATE_DOZE) {
                    on = false;
                }
            }
        }
        return on;
    }

    /**
     * Wall-clock milliseconds compared against System.currentTimeMillis; an event within 8000 ms
     * after this time is not reported. The default 0 puts every event outside that window.
     */
    private long getDoNotReportTime() {
        SharedPreferences preferences = getSharedPreferences(MainActivity.class.getSimpleName(), Context.MODE_PRIVATE);
        return preferences.getLong("donotreport", 0);
    }

    /**
     * Resets the calibration fill position and subscribes this listener. The accelerometer is
     * requested at a 5200 µs period, about 192 Hz. The magnetometer uses the slower UI rate, since
     * it only feeds the orientation check.
     */
    private void startSensors() {
        calibrationCount = 0;
        sensorsRegistered = true;
        if (accelerometer != null) {
            sensorManager.registerListener(this, accelerometer, 5200);
        }
        if (compass != null) {
            sensorManager.registerListener(this, compass, SensorManager.SENSOR_DELAY_UI);
        }
    }

    /**
     * Drops back to calibration. It clears monitoring, the event window, the run counters, any
     * queued event, the retry state and the noise band, and restarts the 10 s settle time. Callers
     * pass 0 from monitoring (movement, a quiet run end, a late follow-up event) and 1 from
     * calibration and start-up. Only reason 0 after active monitoring sends a final status report.
     */
    private void resetMonitoring(int reason) {
        long nowNanos = SystemClock.elapsedRealtimeNanos();
        calibrationStartNanos = nowNanos;
        boolean wasMonitoring = monitoring;
        monitoring = false;
        possibleEvent = false;
        pendingUpload = false;
        uploadFailed = false;
        uploadRetries = 0;
        gravityMean = 0;
        calibrationMin = 9999;
        calibrationMax = -9999;
        calibrationStd = 9999;
        calibrationCount = 0;
        sampleCount = 0;
        eventsInRow = 0;
        quietWindows = 0;
        eventDurationTotal = 0;
        calibrating = false;
        Arrays.fill(calibrationSamples, 0.0f);
        long nowNanosUpdate = SystemClock.elapsedRealtimeNanos();
        // Resetting both periodic-check clocks keeps readyForUpload false for 20 min and pushes
        // the next status check 30 min away.
        lastCheckNanos = nowNanosUpdate;
        lastUploadNanos = nowNanosUpdate;
        readyForUpload = false;

        // Adds the time spent monitoring, rounded to whole minutes, to the stored eqn_monitoring
        // total. For example, 90 s is 9E10 ns; 9E10 / 6E10 = 1.5, which rounds to 2.
        if (wasMonitoring) {
            SharedPreferences preferences = getSharedPreferences(MainActivity.class.getSimpleName(), Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = preferences.edit();
            long elapsedNanos = SystemClock.elapsedRealtimeNanos() - monitoringStartNanos;
            long minutes = Math.round(elapsedNanos / 6E10);
            editor.putLong("eqn_monitoring", preferences.getLong("eqn_monitoring", 0) + minutes);
            editor.apply();
        }

        // The last argument is monitoring, already false here. uploadEvent therefore takes its
        // non-charging branch and reads the stored minute total without adding to it.
        if (reason == 0 && wasMonitoring) {
            long eventTime = SystemClock.elapsedRealtimeNanos();
            sendOrQueueEvent(0, eventTime, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, monitoring);
        }
    }

    /**
     * Releases the wake lock if it is held and asks the system to stop the service; onDestroy then
     * unregisters the receivers and sensors.
     */
    private void releaseWakeLockAndStop() {
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
        }
        stopSelf();
    }

    /**
     * Writes each value as an 8-byte big-endian double via DataOutputStream into the files folder
     * of the app data directory. A window of n samples therefore gives an 8n-byte file, despite
     * the .txt name. A write failure becomes a RuntimeException; a close failure is only logged.
     */
    private void saveWaveform(double[] data, String filename) {
        String path = getApplicationInfo().dataDir + "/files/" + filename;

        DataOutputStream outputStream = null;
        try {
            try {
                outputStream = new DataOutputStream(new FileOutputStream(path));
                for (double value : data) outputStream.writeDouble(value);
            } catch (IOException error) {
                throw new RuntimeException(error);
            }
        } finally {
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException error) {
                    if (error.getMessage() != null) Log.d("EQN", error.getMessage());
                }
            }
        }
    }

    /**
     * Unregisters this listener from every sensor and clears monitoring and the noise band.
     * onDestroy calls it only when startSensors has run.
     */
    private void stopSensors() {
        sensorsRegistered = false;
        monitoring = false;
        if (sensorManager != null) sensorManager.unregisterListener(this);
        gravityMean = 0;
        calibrationMin = 9999;
        calibrationMax = -9999;
        calibrationStd = 9999;
    }

    /**
     * Merges one FFT peak into the clusters. A slot matches when it has hits, its mean frequency
     * is within 5 Hz of the new peak, and its mean ratio is within 30 percent of the new ratio; a
     * zero ratio never matches. If several slots match, the last one is used. A match updates the
     * running means: a slot at 30 Hz with 3 hits plus a 32 Hz peak becomes (90 + 32) / 4 = 30.5
     * Hz. With no match, the first slot with the fewest hits is overwritten with a count of 1.
     */
    private void updatePeakVector(double frequency, double ratio) {
        boolean found = false;
        double ratioDelta;
        int minIndex = 0;
        int minCount = 100000000;
        int slot = 0;
        for (int index = 0; index < peakFrequencies.length; index++) {
            if (peakCounts[index] > 0) {
                double frequencyDelta = Math.abs(frequency - peakFrequencies[index]);
                if (ratio != 0) {
                    ratioDelta = Math.abs((peakRatios[index] / ratio) - 1);
                } else {
                    ratioDelta = 1;
                }
                if (frequencyDelta <= 5 && ratioDelta <= 0.3) {
                    found = true;
                    slot = index;
                }
            }
            if (peakCounts[index] < minCount) {
                minCount = peakCounts[index];
                minIndex = index;
            }
        }
        if (found) {
            peakFrequencies[slot] = (peakFrequencies[slot] * peakCounts[slot] + frequency) / (peakCounts[slot] + 1);
            peakRatios[slot] = (peakRatios[slot] * peakCounts[slot] + ratio) / (peakCounts[slot] + 1);
            peakCounts[slot] = peakCounts[slot] + 1;
        } else {
            peakFrequencies[minIndex] = frequency;
            peakRatios[minIndex] = ratio;
            peakCounts[minIndex] = 1;
        }

        // The whole table is saved after every update, under the same keys onStartCommand loads,
        // so the clusters survive restarts.
        SharedPreferences preferences = getSharedPreferences(MainActivity.class.getSimpleName(), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        if (editor != null) {
            JSONArray frequencies = new JSONArray();
            JSONArray ratios = new JSONArray();
            JSONArray counts = new JSONArray();

            try {
                for (int index = 0; index < peakFrequencies.length; index++) {
                    frequencies.put(peakFrequencies[index]);
                    ratios.put(peakRatios[index]);
                    counts.put(peakCounts[index]);
                }
                editor.putString("vector_peak_frequency_3", frequencies.toString());
                editor.putString("vector_peak_ratio_3", ratios.toString());
                editor.putString("vector_peak_count_3", counts.toString());
                editor.apply();
            } catch (JSONException error) {
                if (error.getMessage() != null) Log.d("EQN", error.getMessage());
            }
        }
    }

    /**
     * Routes an event. With a network it starts an upload task. Without one it stores the
     * arguments in the pending slot for ConnectivityReceiver. If a stop was requested, it stops
     * the service at once and the event is dropped.
     */
    private void sendOrQueueEvent(int eventType, long startNanos, double amplitudeStd, double amplitudeMax, double cStd, double peakFrequency, double peakRatio, int sampleCount, int startIndex, int endIndex, long wallClockStart, long wallClockEnd, double shakeTime, boolean charging) {
        if (hasNetwork()) {
            // Set before the task starts, so that retryLater and ConnectivityReceiver do not start
            // a second upload; onPostExecute clears it.
            uploadInProgress = true;
            new EventUploadTask(eventType, startNanos, amplitudeStd, amplitudeMax, cStd, peakFrequency, peakRatio, sampleCount, startIndex, endIndex, wallClockStart, wallClockEnd, shakeTime, charging).execute(this);
        } else if (!stopRequested) {
            pendingUpload = true;
            pendingEventType = eventType;
            pendingStartNanos = startNanos;
            pendingAmplitudeStd = amplitudeStd;
            pendingAmplitudeMax = amplitudeMax;
            pendingCStd = cStd;
            pendingPeakFrequency = peakFrequency;
            pendingPeakRatio = peakRatio;
            pendingSampleCount = sampleCount;
            pendingStartIndex = startIndex;
            pendingEndIndex = endIndex;
            pendingWallStart = wallClockStart;
            pendingWallEnd = wallClockEnd;
            pendingShakeTime = shakeTime;
            pendingCharging = charging;
        } else {
            releaseWakeLockAndStop();
        }
    }

    /**
     * Appends one CRLF-terminated UTF-8 line to log3.txt. When the log exceeds 20000 bytes, the
     * log and every file whose path contains "wave" are deleted first. Saved waveforms are thus
     * dropped together with the log that names them.
     */
    private void appendLog(String text) {
        String filename = "log3.txt";
        String path = getApplicationInfo().dataDir + "/files/" + filename;
        File file = new File(path);
        if (file.exists() && file.length() > 20000) {
            File[] files = new File(getApplicationInfo().dataDir + "/files/").listFiles();
            if (files != null) {
                for (File candidate : files) {
                    if (candidate.getAbsolutePath().contains("wave")) {
                        //noinspection ResultOfMethodCallIgnored
                        candidate.delete();
                    }
                }
            }
            boolean deleted = file.delete();
            if (!deleted) {
                Log.d("EQN", "Cannot delete");
            }
        }

        String line = text + "\r\n";

        FileOutputStream outputStream;
        try {
            outputStream = openFileOutput(filename, MODE_APPEND);
            OutputStreamWriter writer = new OutputStreamWriter(outputStream, StandardCharsets.UTF_8);
            writer.write(line);
            writer.flush();
            writer.close();
        } catch (IOException error) {
            if (error.getMessage() != null) Log.d("EQN", error.getMessage());
        }
    }

    /**
     * Posts one event as a URL-encoded form and records the outcome; it runs on the upload task's
     * worker thread. Success is a body of exactly one line reading ok. Anything else, including a
     * network error, stores the event in the pending slot and counts a retry.
     */
    private void uploadEvent(int eventType, long startNanos, double amplitudeStd, double amplitudeMax, double cStd, double peakFrequency, double peakRatio, int sampleCount, int startIndex, int endIndex, long wallClockStart, long wallClockEnd, double shakeTime, boolean charging) {
        SharedPreferences preferences = getSharedPreferences(MainActivity.class.getSimpleName(), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        long monitoringMinutes;

        // When charging is true (callers pass the monitoring state), the minutes monitored since
        // monitoringStartNanos are folded into eqn_monitoring and the clock restarts, so the same
        // span is never counted twice. The total sent as mon is cleared to 0 after a successful
        // post.
        if (charging) {
            long elapsedNanos = SystemClock.elapsedRealtimeNanos() - monitoringStartNanos;
            long minutes = Math.round(elapsedNanos / 6E10);
            long updatedMonitoring = preferences.getLong("eqn_monitoring", 0) + minutes;
            editor.putLong("eqn_monitoring", updatedMonitoring);
            editor.apply();
            monitoringStartNanos = SystemClock.elapsedRealtimeNanos();
            monitoringMinutes = updatedMonitoring;
        } else {
            monitoringMinutes = preferences.getLong("eqn_monitoring", 0);
        }

        // Forcing '.' as the decimal separator makes numbers format the same whatever the device
        // locale.
        DecimalFormatSymbols symbols = DecimalFormatSymbols.getInstance();
        symbols.setDecimalSeparator('.');
        NumberFormat twoDecimals = new DecimalFormat("0.00", symbols);
        NumberFormat fiveDecimals = new DecimalFormat("0.00000", symbols);

        HttpURLConnection connection = null;
        String androidId = preferences.getString("android_id_eqn", "0");
        float[] lastLocation = lastLocation();
        float latitude = lastLocation[0];
        float longitude = lastLocation[1];
        float accuracy = lastLocation[2];
        long nowNanos = SystemClock.elapsedRealtimeNanos();
        double[] peakVector = peakVector();
        Map<String, String> parameters = new HashMap<>();
        parameters.put("e_t", Integer.toString(eventType));
        parameters.put("u_id", androidId);
        parameters.put("lat", fiveDecimals.format(latitude));
        parameters.put("lon", fiveDecimals.format(longitude));
        parameters.put("a_max", fiveDecimals.format(amplitudeMax));
        parameters.put("a_std", fiveDecimals.format(amplitudeStd));
        parameters.put("c_std", fiveDecimals.format(cStd));
        parameters.put("pf", twoDecimals.format(peakFrequency));
        parameters.put("pr", twoDecimals.format(peakRatio));
        parameters.put("acc", fiveDecimals.format(accuracy));
        // Seconds from the event start to now; for example, a start 2.5 s ago gives 2.50.
        parameters.put("d_not", twoDecimals.format((float) (nowNanos - startNanos) / 1E09));
        parameters.put("cal", boolToText(charging));
        // Dominant cluster from peakVector, or -1.00 for both values when no cluster stands out.
        parameters.put("tyf", twoDecimals.format(peakVector[0]));
        parameters.put("tyr", twoDecimals.format(peakVector[1]));
        parameters.put("sht", twoDecimals.format(shakeTime));

        // During a stop, the sent values are fixed to not charging and screen on instead of being
        // measured.
        if (stopRequested) {
            parameters.put("ch", boolToText(false));
            parameters.put("s_on", boolToText(true));
        } else {
            parameters.put("ch", boolToText(isCharging()));
            parameters.put("s_on", boolToText(isScreenOn()));
        }

        parameters.put("mon", Long.toString(monitoringMinutes));
        parameters.put("ver", Integer.toString(765));
        parameters.put("and", Integer.toString(Build.VERSION.SDK_INT));

        String payload = FormEncoder.encode(parameters);

        String response = "nok";
        try {
            // Status reports (type 0) and first events (type 1) go to one script; follow-up events
            // (type 2) go to the other. The base address comes from a string resource.
            if (eventType < 2) {
                connection = (HttpURLConnection) FirebasePerfUrlConnection.instrument(new URL(getString(R.string.server_name) + "distquake_upload4.php").openConnection());
            } else {
                connection = (HttpURLConnection) FirebasePerfUrlConnection.instrument(new URL(getString(R.string.server_name) + "distquake_upload4bis.php").openConnection());
            }
            // Connect and read timeouts are 10 s; a timeout raises an IOException and counts as a
            // failure.
            connection.setDoOutput(true);
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=utf-8");
            connection.setRequestMethod("POST");
            // Fixed-length mode streams the body without buffering. The length is
            // payload.getBytes() in the default charset, the same charset PrintWriter uses to
            // write it.
            connection.setFixedLengthStreamingMode(payload.getBytes().length);

            PrintWriter writer = new PrintWriter(connection.getOutputStream());
            writer.print(payload);
            writer.close();

            InputStream inputStream = new BufferedInputStream(connection.getInputStream());
            BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, StandardCharsets.UTF_8));
            StringBuilder builder = new StringBuilder();
            String line;

            // Each line is re-terminated with a newline, so a one-line reply ok becomes ok\n and
            // matches the success test below.
            while ((line = reader.readLine()) != null) {
                builder.append(line).append("\n");
            }
            inputStream.close();
            response = builder.toString();
        } catch (IOException ignored) {
        } finally {
            if (connection != null) connection.disconnect();
        }

        // On success, the log line's first field is 0 for a status report and 1 for an event.
        // Event lines also carry the window start time, end time and waveform file name, and the
        // waveform is then written under that name.
        if (response.equals("ok\n")) {
            if (eventType == 0) {
                String message = "0\f" + timestamp();
                if (charging) {
                    message = message + getResources().getString(R.string.update_watchdog_notified);
                } else {
                    message = message + getResources().getString(R.string.update_watchdog_notified_nocal);
                }
                appendLog(message);
            } else {
                String message = "1\f" + timestamp() + getResources().getString(R.string.update_vibration_notified);
                Date startDate = new Date(wallClockStart);
                Date endDate = new Date(wallClockEnd);
                SimpleDateFormat filenameFormat = new SimpleDateFormat("ddMMyyHHmmssSSS", Locale.getDefault());
                String filename = "wave" + filenameFormat.format(startDate) + ".txt";
                SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss.SSS", Locale.getDefault());
                String startTime = timeFormat.format(startDate);
                String endTime = timeFormat.format(endDate);
                appendLog(message + "\f" + startTime + "\f" + endTime + "\f" + filename);
                if (waveform != null) saveWaveform(waveform, filename);
            }
            // Clears the pending slot and retry state, marks the periodic check ready, restarts
            // its 30 min clock, and zeroes the stored minute total now that it has been sent.
            pendingUpload = false;
            uploadFailed = false;
            uploadRetries = 0;
            lastUploadNanos = SystemClock.elapsedRealtimeNanos();
            readyForUpload = true;
            editor.putLong("eqn_monitoring", 0);
            editor.apply();
        } else {
            // A failure is logged with first field 0 for both kinds. The event overwrites the
            // pending slot so that onPostExecute can retry it.
            String message = "0\f" + timestamp();
            if (eventType == 0) {
                message = message + getResources().getString(R.string.update_watchdog_problem);
            } else {
                message = message + getResources().getString(R.string.update_vibration_problem);
            }
            appendLog(message);

            uploadFailed = true;
            pendingUpload = true;
            uploadRetries++;
            pendingEventType = eventType;
            pendingStartNanos = startNanos;
            pendingAmplitudeStd = amplitudeStd;
            pendingAmplitudeMax = amplitudeMax;
            pendingCStd = cStd;
            pendingPeakFrequency = peakFrequency;
            pendingPeakRatio = peakRatio;
            pendingSampleCount = sampleCount;
            pendingStartIndex = startIndex;
            pendingEndIndex = endIndex;
            pendingWallStart = wallClockStart;
            pendingWallEnd = wallClockEnd;
            pendingShakeTime = shakeTime;
            pendingCharging = charging;
        }
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        long nowNanos = SystemClock.elapsedRealtimeNanos();

        if (monitoring) {
            // Right after monitoring starts, keep trying until orientationDegrees gives a real
            // reading, then take it as the baseline.
            if (calibrating) {
                lastOrientation = orientationDegrees();
                if (lastOrientation[0] != 9999) {
                    calibrating = false;
                    lastOrientationCheck = nowNanos;
                }
            } else if (nowNanos - lastOrientationCheck > 500000000) {
                float[] orientation = orientationDegrees();
                float azimuth = orientation[0];
                if (azimuth != 9999) {
                    float deltaAzimuth = Math.abs(azimuth - lastOrientation[0]);
                    // Differences wrap at 360: readings of 175 and -175 differ by 350, which
                    // becomes |350 - 360| = 10 degrees.
                    if (deltaAzimuth > 180) deltaAzimuth = Math.abs(deltaAzimuth - 360);
                    float deltaPitch = Math.abs(orientation[1] - lastOrientation[1]);
                    if (deltaPitch > 180) deltaPitch = Math.abs(deltaPitch - 360);
                    float deltaRoll = Math.abs(orientation[2] - lastOrientation[2]);
                    if (deltaRoll > 180) deltaRoll = Math.abs(deltaRoll - 360);
                    if (deltaAzimuth > 30 || deltaPitch > 30 || deltaRoll > 30) {
                        resetMonitoring(0);
                    }
                    // The baseline follows the device, so slow drift below 30 degrees per half
                    // second never triggers a reset.
                    lastOrientation = orientation;
                }
                lastOrientationCheck = nowNanos;
            }
        }

        if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
            System.arraycopy(event.values, 0, magneticValues, 0, 3);
        }

        if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
            System.arraycopy(event.values, 0, accelerometerValues, 0, 3);
            lastAccelerometer[0] = event.values[0];
            lastAccelerometer[1] = event.values[1];
            lastAccelerometer[2] = event.values[2];
            // delta is the magnitude minus the calibrated resting magnitude, so a still phone
            // gives values near 0 while monitoring.
            float magnitude = (float) Math.sqrt(lastAccelerometer[0] * lastAccelerometer[0] + lastAccelerometer[1] * lastAccelerometer[1] + lastAccelerometer[2] * lastAccelerometer[2]);
            float delta = magnitude - gravityMean;

            if (monitoring) {
                if (possibleEvent) {
                    // The first sample of a window fixes the window start in both clocks.
                    if (sampleCount == 0) {
                        eventWallStart = System.currentTimeMillis();
                        eventStartNanos = nowNanos;
                    }
                    accelDeltas[sampleCount] = delta;
                    sampleTimes[sampleCount] = nowNanos;
                    sampleCount++;
                    // Flush once the window is longer than 3 s and holds at least 64 samples (the
                    // smallest FFT), or when the buffer is full. At the requested 5200 µs period,
                    // 3 s is about 577 samples.
                    boolean flush = (nowNanos - eventStartNanos > 3000000000L && sampleCount >= 64) || sampleCount == accelDeltas.length;
                    if (flush) {
                        long eventWallEnd = System.currentTimeMillis();
                        double sum = 0;
                        // Mean and population standard deviation over the whole window, computed
                        // as E[x²] - mean².
                        double sumSquares = 0;
                        for (int index = 0; index < sampleCount; index++) {
                            sum += accelDeltas[index];
                            sumSquares += accelDeltas[index] * accelDeltas[index];
                        }
                        double mean = sum / sampleCount;
                        float std = (float) Math.sqrt(sumSquares / sampleCount - mean * mean);
                        boolean hasEvent = false;
                        int firstIndex = -1;
                        int lastIndex = -1;
                        double maxDeviation = 0;
                        // The same pass finds the largest deviation from the mean and the first
                        // and last samples outside the calibration band scaled by 1.4. With
                        // calibrationMin -0.1 and calibrationMax 0.12, the band runs from -0.14 to
                        // 0.168.
                        for (int index = 0; index < sampleCount; index++) {
                            if (Math.abs(accelDeltas[index] - mean) > maxDeviation) {
                                maxDeviation = Math.abs(accelDeltas[index] - mean);
                            }
                            if (firstIndex < 0) {
                                if (accelDeltas[index] > calibrationMax * 1.4 || accelDeltas[index] < calibrationMin * 1.4) {
                                    firstIndex = index;
                                }
                            }
                            if (accelDeltas[index] > calibrationMax * 1.4 || accelDeltas[index] < calibrationMin * 1.4) {
                                lastIndex = index;
                            }
                        }
                        // The outlier span is the time and sample count from the first to the last
                        // out-of-band sample; with no outlier, both stay 0.
                        double eventDuration = 0;
                        int eventSamples = 0;
                        if (firstIndex >= 0 && lastIndex >= 0) {
                            eventDuration = (sampleTimes[lastIndex] - sampleTimes[firstIndex]) / 1E09;
                            eventSamples = lastIndex - firstIndex + 1;
                        }
                        // An event needs the window deviation above 1.7 times the calibrated
                        // deviation, at least 24 samples in the outlier span, and a span longer
                        // than 0.5 s. With calibrationStd 0.02, the window deviation must exceed
                        // 0.034.
                        if (std > calibrationStd * 1.7) hasEvent = true;
                        if (hasEvent && eventSamples >= 24 && eventDuration > 0.5) {
                            eventsInRow++;
                            eventDurationTotal = eventDurationTotal + eventDuration;
                            // An event ends the quiet streak. The deviation is then recomputed
                            // over the outlier span only, and that value is reported as a_std;
                            // maxDeviation is reported as a_max.
                            quietWindows = 0;
                            sum = 0;
                            sumSquares = 0;
                            for (int index = firstIndex; index <= lastIndex; index++) {
                                sum += accelDeltas[index];
                                sumSquares += accelDeltas[index] * accelDeltas[index];
                            }
                            mean = sum / eventSamples;
                            std = (float) Math.sqrt(sumSquares / eventSamples - mean * mean);
                            // The whole window, not just the span, is kept so it can be saved to a
                            // file after a successful upload.
                            waveform = new double[sampleCount];
                            try {
                                System.arraycopy(accelDeltas, 0, waveform, 0, sampleCount);
                            } catch (ArrayIndexOutOfBoundsException error) {
                                if (error.getMessage() != null) Log.d("EQN", error.getMessage());
                            }
                            // Pad the span toward the next FFT size. A span under 64 samples is
                            // always grown to 64. If that would run past the end, the last 64
                            // samples of the window are taken instead; the flush rule guarantees
                            // at least 64 exist.
                            if (eventSamples < 64) {
                                lastIndex += 64 - eventSamples;
                                if (lastIndex < sampleCount) {
                                    eventSamples = lastIndex - firstIndex + 1;
                                } else {
                                    lastIndex = sampleCount - 1;
                                    firstIndex = sampleCount - 64;
                                    eventSamples = lastIndex - firstIndex + 1;
                                }
                            } else if (eventSamples < 128) {
                                if (128 - eventSamples < 13) {
                                    int extendedIndex = lastIndex + 128 - eventSamples;
                                    if (extendedIndex < sampleCount) {
                                        eventSamples = extendedIndex - firstIndex + 1;
                                        lastIndex = extendedIndex;
                                    }
                                }
                            } else if (eventSamples < 256) {
                                if (256 - eventSamples < 26) {
                                    int extendedIndex = lastIndex + 256 - eventSamples;
                                    if (extendedIndex < sampleCount) {
                                        eventSamples = extendedIndex - firstIndex + 1;
                                        lastIndex = extendedIndex;
                                    }
                                }
                            } else if (eventSamples < 512) {
                                if (512 - eventSamples < 52) {
                                    int extendedIndex = lastIndex + 512 - eventSamples;
                                    if (extendedIndex < sampleCount) {
                                        eventSamples = extendedIndex - firstIndex + 1;
                                        lastIndex = extendedIndex;
                                    }
                                }
                            } else if (eventSamples < 1024) {
                                if (1024 - eventSamples < 103) {
                                    int extendedIndex = lastIndex + 1024 - eventSamples;
                                    if (extendedIndex < sampleCount) {
                                        eventSamples = extendedIndex - firstIndex + 1;
                                        lastIndex = extendedIndex;
                                    }
                                }
                            }
                            // Pick the largest transform not longer than the padded span and run
                            // it on the samples starting at firstIndex. Frequencies are scaled by
                            // the time those samples cover.
                            double fftDuration;
                            double[] real;
                            double[] imaginary;
                            double[] spectrum;
                            int fftSize;
                            int fftHalf;
                            if (eventSamples < 128) {
                                fftSize = 64;
                                fftHalf = 32;
                                real = new double[fftSize];
                                imaginary = new double[fftSize];
                                spectrum = new double[fftSize];
                                System.arraycopy(accelDeltas, firstIndex, real, 0, fftSize);
                                System.arraycopy(accelDeltaQuadrature, firstIndex, imaginary, 0, fftSize);
                                fft64.transform(real, imaginary);
                                fftDuration = (sampleTimes[firstIndex + fftSize - 1] - sampleTimes[firstIndex]) / 1E09;
                                for (int index = 0; index < fftSize; index++) {
                                    spectrum[index] = Math.sqrt(Math.pow(real[index], 2) + Math.pow(imaginary[index], 2));
                                }
                            } else if (eventSamples < 256) {
                                fftSize = 128;
                                fftHalf = 64;
                                real = new double[fftSize];
                                imaginary = new double[fftSize];
                                spectrum = new double[fftSize];
                                System.arraycopy(accelDeltas, firstIndex, real, 0, fftSize);
                                System.arraycopy(accelDeltaQuadrature, firstIndex, imaginary, 0, fftSize);
                                fft128.transform(real, imaginary);
                                fftDuration = (sampleTimes[firstIndex + fftSize - 1] - sampleTimes[firstIndex]) / 1E09;
                                for (int index = 0; index < fftSize; index++) {
                                    spectrum[index] = Math.sqrt(Math.pow(real[index], 2) + Math.pow(imaginary[index], 2));
                                }
                            } else if (eventSamples < 512) {
                                fftSize = 256;
                                fftHalf = 128;
                                real = new double[fftSize];
                                imaginary = new double[fftSize];
                                spectrum = new double[fftSize];
                                System.arraycopy(accelDeltas, firstIndex, real, 0, fftSize);
                                System.arraycopy(accelDeltaQuadrature, firstIndex, imaginary, 0, fftSize);
                                fft256.transform(real, imaginary);
                                fftDuration = (sampleTimes[firstIndex + fftSize - 1] - sampleTimes[firstIndex]) / 1E09;
                                for (int index = 0; index < fftSize; index++) {
                                    spectrum[index] = Math.sqrt(Math.pow(real[index], 2) + Math.pow(imaginary[index], 2));
                                }
                            } else if (eventSamples < 1024) {
                                fftSize = 512;
                                fftHalf = 256;
                                real = new double[fftSize];
                                imaginary = new double[fftSize];
                                spectrum = new double[fftSize];
                                System.arraycopy(accelDeltas, firstIndex, real, 0, fftSize);
                                System.arraycopy(accelDeltaQuadrature, firstIndex, imaginary, 0, fftSize);
                                fft512.transform(real, imaginary);
                                fftDuration = (sampleTimes[firstIndex + fftSize - 1] - sampleTimes[firstIndex]) / 1E09;
                                for (int index = 0; index < fftSize; index++) {
                                    spectrum[index] = Math.sqrt(Math.pow(real[index], 2) + Math.pow(imaginary[index], 2));
                                }
                            } else {
                                fftSize = 1024;
                                fftHalf = 512;
                                real = new double[fftSize];
                                imaginary = new double[fftSize];
                                spectrum = new double[fftSize];
                                System.arraycopy(accelDeltas, firstIndex, real, 0, fftSize);
                                System.arraycopy(accelDeltaQuadrature, firstIndex, imaginary, 0, fftSize);
                                fft1024.transform(real, imaginary);
                                fftDuration = (sampleTimes[firstIndex + fftSize - 1] - sampleTimes[firstIndex]) / 1E09;
                                for (int index = 0; index < fftSize; index++) {
                                    spectrum[index] = Math.sqrt(Math.pow(real[index], 2) + Math.pow(imaginary[index], 2));
                                }
                            }

                            // Scan bins 1 to half the size minus 1, skipping the zero-frequency
                            // bin. A bin's frequency is its index over the transform's duration.
                            // For example, 64 samples at 5.2 ms span 63 intervals, 0.3276 s, so
                            // bin 10 is about 30.5 Hz.
                            double maxMagnitude = -1;
                            double peakFrequency = 0;
                            double sumMagnitude = 0;
                            for (int index = 1; index < fftHalf; index++) {
                                sumMagnitude = sumMagnitude + spectrum[index];
                                if (spectrum[index] > maxMagnitude) {
                                    maxMagnitude = spectrum[index];
                                    peakFrequency = index / fftDuration;
                                }
                            }
                            // The peak ratio is the peak magnitude over the mean magnitude of the
                            // scanned bins. A flat spectrum gives about 1; a single strong tone
                            // gives much more.
                            double peakRatio = maxMagnitude / (sumMagnitude / (fftHalf - 1));
                            // Only peaks above 20 Hz are added to the persisted clusters.
                            if (peakFrequency > 20) {
                                updatePeakVector(peakFrequency, peakRatio);
                            }
                            long doNotReportTime = getDoNotReportTime();
                            // Events within 8 s after the stored do-not-report time are not
                            // reported.
                            boolean inDoNotReport = System.currentTimeMillis() - doNotReportTime < 8000;
                            // isScreenOn() is true only when no display is off or dozing.
                            // Reporting therefore needs a stored location under 12 h old and some
                            // display that is off or dozing. Otherwise the run is dropped and
                            // capture stops until the next outlier.
                            if (hasRecentLocation() && !isScreenOn() && !inDoNotReport) {
                                // The first event of a run is reported as type 1 and starts the
                                // 120 s follow-up clock. Later events in the same run are type 2
                                // while within that time, and one arriving after 120 s ends the
                                // run with a reset.
                                if (eventsInRow == 1) {
                                    lastEventNanos = nowNanos;
                                    // sampleTimes[firstIndex] is the start of the analysed span,
                                    // which padding may have shifted. The last argument is the
                                    // monitoring flag, true here, which uploadEvent treats as
                                    // charging and uses to update the monitored-minute total.
                                    sendOrQueueEvent(1, sampleTimes[firstIndex], std, maxDeviation, calibrationStd, peakFrequency, peakRatio, sampleCount, firstIndex, lastIndex, eventWallStart, eventWallEnd, eventDurationTotal, monitoring);
                                } else {
                                    if (nowNanos - lastEventNanos < 120000000000L) {
                                        sendOrQueueEvent(2, sampleTimes[firstIndex], std, maxDeviation, calibrationStd, peakFrequency, peakRatio, sampleCount, firstIndex, lastIndex, eventWallStart, eventWallEnd, eventDurationTotal, monitoring);
                                    } else {
                                        resetMonitoring(0);
                                    }
                                }
                            } else {
                                // Not reportable: forget the run and wait for the next outlier,
                                // keeping the current calibration.
                                eventsInRow = 0;
                                eventDurationTotal = 0;
                                possibleEvent = false;
                            }
                        } else {
                            // quietWindows counts quiet windows: it rises by one per
                            // flush. A quiet window after any event sends monitoring back to
                            // calibration. So do more than 500 quiet windows since the last event
                            // or reset.
                            quietWindows++;
                            if (eventsInRow > 0 || quietWindows > 500) {
                                resetMonitoring(0);
                            } else {
                                possibleEvent = false;
                            }
                        }
                        // Every flush empties the window. If possibleEvent is still true after a
                        // reported event, capture continues straight into the next window.
                        sampleCount = 0;
                    }
                } else if (delta > calibrationMax * 1.4 || delta < calibrationMin * 1.4) {
                    possibleEvent = true;
                }
            } else if (nowNanos - calibrationStartNanos > 10000000000L) {
                try {
                    calibrationSamples[calibrationCount] = delta;
                } catch (ArrayIndexOutOfBoundsException error) {
                    if (error.getMessage() != null) Log.d("EQN", error.getMessage());
                }

                if (calibrationCount < calibrationSamples.length - 1) {
                    calibrationCount++;
                } else {
                    try {
                        System.arraycopy(calibrationSamples, 1, calibrationSamples, 0, calibrationSamples.length - 1);
                    } catch (IndexOutOfBoundsException error) {
                        if (error.getMessage() != null) Log.d("EQN", error.getMessage());
                    }
                }

                // While calibrating, gravityMean is 0, so delta is the raw magnitude. Any sample
                // more than 0.7 from 9.81 (outside 9.11 to 10.51) restarts calibration. After that
                // reset, calibrationCount is 0 and the start time is now, so the checks below
                // cannot start monitoring in this call.
                if (Math.abs(delta - 9.81) > 0.7) {
                    resetMonitoring(1);
                }

                // Finish when the buffer is full or 45 s after the start. At the requested rate
                // the time limit comes first: 35 s of collection is about 6700 samples, far short
                // of 19999.
                boolean shouldStartMonitoring = calibrationCount == calibrationSamples.length - 1;
                if (nowNanos - calibrationStartNanos > 45000000000L) shouldStartMonitoring = true;

                if (shouldStartMonitoring) {
                    // Mean, minimum and maximum are taken over the first count - 1 samples;
                    // minimum and maximum are then turned into offsets from the mean.
                    gravityMean = 0;
                    calibrationMax = -9999;
                    calibrationMin = 9999;
                    int count = calibrationCount;
                    for (int index = 0; index < count - 1; index++) {
                        gravityMean = gravityMean + calibrationSamples[index];
                        if (calibrationSamples[index] < calibrationMin)
                            calibrationMin = calibrationSamples[index];
                        if (calibrationSamples[index] > calibrationMax)
                            calibrationMax = calibrationSamples[index];
                    }

                    gravityMean = gravityMean / (count - 1);
                    calibrationMin = calibrationMin - gravityMean;
                    calibrationMax = calibrationMax - gravityMean;
                    calibrationStd = 0;
                    for (int index = 0; index < count - 1; index++) {
                        calibrationStd = calibrationStd + (calibrationSamples[index] - gravityMean) * (calibrationSamples[index] - gravityMean);
                    }
                    // Deviation over the same samples, with the sum of squares divided by count.
                    calibrationStd = (float) Math.sqrt(calibrationStd / (count));

                    // Accept the band only if it is not flat and lies within 0.2 of the mean on
                    // both sides. A mean of 9.80 with extremes 9.72 and 9.88 gives -0.08 and 0.08
                    // and passes. A bump to 10.05 gives 0.25 and restarts calibration.
                    if (!(calibrationMin != calibrationMax && calibrationMin > -0.2 && calibrationMax < 0.2)) {
                        resetMonitoring(1);
                    } else {
                        // Monitoring starts with an empty window and an orientation baseline still
                        // to be read. A status report is sent if a recent location exists.
                        monitoring = true;
                        possibleEvent = false;
                        calibrating = true;
                        monitoringStartNanos = SystemClock.elapsedRealtimeNanos();
                        Arrays.fill(accelDeltas, 0);
                        Arrays.fill(accelDeltaQuadrature, 0);
                        Arrays.fill(sampleTimes, 0);
                        if (hasRecentLocation()) {
                            long eventTime = SystemClock.elapsedRealtimeNanos();
                            sendOrQueueEvent(0, eventTime, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, monitoring);
                        }
                    }
                    // Both counters are reset so that a later recalibration and the first window
                    // start from zero.
                    calibrationCount = 0;
                    sampleCount = 0;
                }
            }

            // Periodic check, run only when readyForUpload is set and 30 min have passed since the
            // last upload. While charging with the display off, it sends a status report if
            // monitoring with a recent location, and sends the settings while
            // eqn_upload_options_v2 is true. Otherwise it requests a stop with a final status
            // report.
            if ((nowNanos - lastUploadNanos) > 1800000000000L && readyForUpload) {
                readyForUpload = false;
                lastCheckNanos = nowNanos;
                if (isCharging() && !isScreenOn()) {
                    if (monitoring & hasRecentLocation()) {
                        long eventTime = SystemClock.elapsedRealtimeNanos();
                        sendOrQueueEvent(0, eventTime, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, monitoring);
                    }
                    // The flag defaults to true, and SettingsUploadTask clears it on an ok reply.
                    if (getSharedPreferences(MainActivity.class.getSimpleName(), Context.MODE_PRIVATE).getBoolean("eqn_upload_options_v2", true)) {
                        new SettingsUploadTask().execute(getApplicationContext());
                    }
                } else {
                    if (!stopRequested) {
                        // Setting stopRequested before sending means sendOrQueueEvent stops the
                        // service at once when offline, and the upload task's completion stops it
                        // when online.
                        stopRequested = true;
                        long eventTime = SystemClock.elapsedRealtimeNanos();
                        sendOrQueueEvent(0, eventTime, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, monitoring);
                        if (wakeLock != null && wakeLock.isHeld()) wakeLock.release();
                    }
                }
            }

            // Re-arms the check 20 min after the previous one. It still waits until 30 min have
            // passed since the last successful upload or reset.
            if (!readyForUpload && nowNanos - lastCheckNanos > 1200000000000L) {
                readyForUpload = true;
            }

        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        appendLog("0\f" + timestamp() + getString(R.string.update_service_start));

        NotificationManager notificationManager;
        uploadInProgress = false;
        sensorsRegistered = false;
        stopRequested = false;

        long nowNanos = SystemClock.elapsedRealtimeNanos();
        lastCheckNanos = nowNanos;
        lastUploadNanos = nowNanos;
        // From API level O a channel is required. Low importance, with lights, vibration and
        // do-not-disturb bypass turned off, keeps the permanent notification quiet.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            if (notificationManager != null) {
                CharSequence channelName = getString(R.string.channel_permanent_name);
                String description = getString(R.string.channel_permanent_description);
                String channelId = getString(R.string.channel_permanent);

                NotificationChannel channel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_LOW);
                channel.setDescription(description);
                channel.enableLights(false);
                channel.enableVibration(false);
                channel.setBypassDnd(false);
                notificationManager.createNotificationChannel(channel);
            }
        }

        // Tapping the notification opens MainActivity with the close_service extra and action.
        // From API level S, FLAG_IMMUTABLE is added, because a mutability flag is required there.
        Intent activityIntent = new Intent(this, MainActivity.class);
        activityIntent.putExtra("close_service", true);
        activityIntent.setAction("action_closeservice");

        PendingIntent contentIntent;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            contentIntent = PendingIntent.getActivity(this, 0, activityIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        } else {
            contentIntent = PendingIntent.getActivity(this, 0, activityIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        }

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, getString(R.string.channel_permanent))
                .setContentText(getString(R.string.options_show_icon_text))
                .setSmallIcon(R.drawable.ic_bullseye_grey600_24dp)
                .setGroup("permanent")
                .setContentIntent(contentIntent);
        Notification notification = builder.build();

        // The process id serves as the notification id.
        startForeground(android.os.Process.myPid(), notification);

        // Screen, power and close broadcasts end the service; connectivity broadcasts replay a
        // queued event.
        IntentFilter screenFilter = new IntentFilter(Intent.ACTION_SCREEN_ON);
        screenFilter.addAction(Intent.ACTION_SCREEN_OFF);
        screenReceiver = new ScreenReceiver();
        registerReceiver(screenReceiver, screenFilter);

        IntentFilter chargeFilter = new IntentFilter(Intent.ACTION_POWER_CONNECTED);
        chargeFilter.addAction(Intent.ACTION_POWER_DISCONNECTED);
        powerReceiver = new PowerReceiver();
        registerReceiver(powerReceiver, chargeFilter);

        closeReceiver = new CloseServiceReceiver();
        IntentFilter closeFilter = new IntentFilter();
        closeFilter.addAction("com.example.distquake.close_service");
        registerReceiver(closeReceiver, closeFilter);

        networkAvailable = hasNetwork();
        IntentFilter networkFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        connectivityReceiver = new ConnectivityReceiver();
        registerReceiver(connectivityReceiver, networkFilter);

        sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        if (sensorManager != null) {
            PackageManager packageManager = getPackageManager();
            // Wake-up sensors are preferred because they keep delivering while the CPU sleeps.
            // With only a non-wake-up accelerometer, a partial wake lock keeps the CPU running
            // instead.
            if (packageManager.hasSystemFeature(PackageManager.FEATURE_SENSOR_ACCELEROMETER)) {
                accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER, true);
                if (accelerometer == null) {
                    accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
                    PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
                    if (powerManager != null) {
                        wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "eqn:EQNWakelock");
                        if (wakeLock != null) wakeLock.acquire();
                    }
                }
            } else {
                accelerometer = null;
            }
            if (packageManager.hasSystemFeature(PackageManager.FEATURE_SENSOR_COMPASS)) {
                compass = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD, true);
                if (compass == null) {
                    compass = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
                }
            } else {
                compass = null;
            }
        } else {
            accelerometer = null;
            compass = null;
        }

        // Calibration state is reset before the listeners are registered; reason 1 sends no
        // report.
        resetMonitoring(1);
        startSensors();
        SharedPreferences preferences = getSharedPreferences(MainActivity.class.getSimpleName(), Context.MODE_PRIVATE);

        // stopSelf does not end this call, so the rest of the set-up still runs, and onDestroy
        // cleans up afterwards.
        if (!isCharging() || isScreenOn()) {
            stopSelf();
        }

        // The transforms are created after registration. Sensor callbacks are delivered on the
        // main thread, which is busy with this method, and the transforms are needed only after
        // calibration finishes.
        fft64 = new Fft(64);
        fft128 = new Fft(128);
        fft256 = new Fft(256);
        fft512 = new Fft(512);
        fft1024 = new Fft(1024);

        String deviceName = deviceName();
        String peakFrequencyVector = preferences.getString("vector_peak_frequency_3", "");
        String peakRatioVector = preferences.getString("vector_peak_ratio_3", "");
        String peakCountVector = preferences.getString("vector_peak_count_3", "");

        String lastDeviceNameKey = "last_device_name";
        // A device name different from the one last stored means the clusters came from other
        // hardware, so all three arrays are reset to 20 zeros.
        boolean resetPeakVectors = !deviceName.equals(preferences.getString(lastDeviceNameKey, ""));
        if (resetPeakVectors) {
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString(lastDeviceNameKey, deviceName);
            editor.apply();
        }

        // Each array is loaded on its own. A missing or reset entry is written as 20 zeros and
        // leaves the in-memory array as it is. A malformed entry is logged and skipped.
        if (peakFrequencyVector.equals("") || resetPeakVectors) {
            JSONArray frequencies = new JSONArray();
            try {
                for (int index = 0; index < peakFrequencies.length; index++) {
                    frequencies.put(0.0);
                }
                SharedPreferences.Editor editor = preferences.edit();
                editor.putString("vector_peak_frequency_3", frequencies.toString());
                editor.apply();
            } catch (JSONException error) {
                if (error.getMessage() != null) Log.d("EQN", error.getMessage());
            }
        } else {
            try {
                JSONArray frequencies = new JSONArray(peakFrequencyVector);
                for (int index = 0; index < frequencies.length(); index++) {
                    peakFrequencies[index] = frequencies.getDouble(index);
                }
            } catch (JSONException error) {
                if (error.getMessage() != null) Log.d("EQN", error.getMessage());
            }
        }

        if (peakRatioVector.equals("") || resetPeakVectors) {
            JSONArray ratios = new JSONArray();
            try {
                for (int index = 0; index < peakRatios.length; index++) {
                    ratios.put(0.0);
                }
                SharedPreferences.Editor editor = preferences.edit();
                editor.putString("vector_peak_ratio_3", ratios.toString());
                editor.apply();
            } catch (JSONException error) {
                if (error.getMessage() != null) Log.d("EQN", error.getMessage());
            }
        } else {
            try {
                JSONArray ratios = new JSONArray(peakRatioVector);
                for (int index = 0; index < ratios.length(); index++) {
                    peakRatios[index] = ratios.getDouble(index);
                }
            } catch (JSONException error) {
                if (error.getMessage() != null) Log.d("EQN", error.getMessage());
            }
        }

        if (peakCountVector.equals("") || resetPeakVectors) {
            JSONArray counts = new JSONArray();
            for (int index = 0; index < peakCounts.length; index++) {
                counts.put(0);
            }
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString("vector_peak_count_3", counts.toString());
            editor.apply();
        } else {
            try {
                JSONArray counts = new JSONArray(peakCountVector);
                for (int index = 0; index < counts.length(); index++) {
                    peakCounts[index] = counts.getInt(index);
                }
            } catch (JSONException error) {
                if (error.getMessage() != null) Log.d("EQN", error.getMessage());
            }
        }
        return START_STICKY;
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {}

    /**
     * Encodes form flags as 1 or 0.
     */
    private String boolToText(boolean value) {
        if (value) {
            return "1";
        } else {
            return "0";
        }
    }

    private int boolToInt(boolean value) {
        if (value) {
            return 1;
        } else {
            return 0;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        appendLog("0\f" + timestamp() + getString(R.string.update_service_stop));
        if (wakeLock != null && wakeLock.isHeld()) wakeLock.release();
        if (powerReceiver != null) unregisterReceiver(powerReceiver);
        if (screenReceiver != null) unregisterReceiver(screenReceiver);
        if (connectivityReceiver != null) unregisterReceiver(connectivityReceiver);
        if (closeReceiver != null) unregisterReceiver(closeReceiver);
        if (sensorsRegistered) stopSensors();
        super.onDestroy();
    }

    /**
     * Runs one uploadEvent off the main thread with the event captured at construction. Back on
     * the main thread, it then decides whether to stop, retry later or give up.
     */
    private class EventUploadTask extends AsyncTask<Context, Integer, String> {

        private final int eventType;
        private final long startNanos;
        private final double amplitudeStd;
        private final double amplitudeMax;
        private final double cStd;
        private final double peakFrequency;
        private final double peakRatio;
        private final int sampleCount;
        private final int startIndex;
        private final int endIndex;
        private final long wallClockStart;
        private final long wallClockEnd;
        private final double shakeTime;
        private final boolean charging;

        private EventUploadTask(int eventType, long startNanos, double amplitudeStd, double amplitudeMax, double cStd, double peakFrequency, double peakRatio, int sampleCount, int startIndex, int endIndex, long wallClockStart, long wallClockEnd, double shakeTime, boolean charging) {
            this.eventType = eventType;
            this.startNanos = startNanos;
            this.amplitudeStd = amplitudeStd;
            this.amplitudeMax = amplitudeMax;
            this.cStd = cStd;
            this.peakFrequency = peakFrequency;
            this.peakRatio = peakRatio;
            this.sampleCount = sampleCount;
            this.startIndex = startIndex;
            this.endIndex = endIndex;
            this.wallClockStart = wallClockStart;
            this.wallClockEnd = wallClockEnd;
            this.shakeTime = shakeTime;
            this.charging = charging;
        }

        @Override
        protected String doInBackground(Context... ctx) {
            uploadEvent(eventType, startNanos, amplitudeStd, amplitudeMax, cStd, peakFrequency, peakRatio, sampleCount, startIndex, endIndex, wallClockStart, wallClockEnd, shakeTime, charging);
            return "COMPLETE!";
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            uploadInProgress = false;
            if (stopRequested) {
                releaseWakeLockAndStop();
            } else if (uploadFailed && uploadRetries <= 3) {
                // A retry waits 40 s plus a random part below 30 s per failure: after the first
                // failure 40 to 70 s, after the third 40 to 130 s. uploadRetries is at least 1
                // whenever uploadFailed is set, so the random bound is positive. A fourth failure
                // ends retrying and leaves the event in the pending slot.
                long retryDelay = new Random().nextInt(30000 * uploadRetries) + 40000;
                final Handler handler = new Handler();
                // The Handler is created on the main thread, where onPostExecute runs, so the
                // retry also runs there.
                handler.postDelayed(this::retryLater, retryDelay);
            } else if (uploadFailed) {
                uploadFailed = false;
                uploadRetries = 0;
            }
        }

        /**
         * Skipped if another upload is running. The resend goes through sendOrQueueEvent, so it is
         * queued when offline.
         */
        private void retryLater() {
            if (!uploadInProgress) {
                sendOrQueueEvent(eventType, startNanos, amplitudeStd, amplitudeMax, cStd, peakFrequency, peakRatio, sampleCount, startIndex, endIndex, wallClockStart, wallClockEnd, shakeTime, charging);
            }
        }
    }

    /**
     * Sends the notification and provider settings. A reply of "ok" clears eqn_upload_options_v2,
     * so the periodic check stops sending them.
     */
    private class SettingsUploadTask extends AsyncTask<Context, Integer, String> {

        /**
         * requestFailed is true after a network error; responseBody holds the reply lines, each
         * ending in a newline.
         */
        private boolean requestFailed;
        private String responseBody = "";

        @Override
        protected String doInBackground(Context... ctx) {
            HttpURLConnection connection = null;
            SharedPreferences preferences = getSharedPreferences(MainActivity.class.getSimpleName(), Context.MODE_PRIVATE);
            String androidId = preferences.getString("android_id_eqn", "0");
            // Coordinates are sent with Float.toString here, while event reports use five fixed
            // decimals.
            String latitude = Float.toString(preferences.getFloat("current_latitude", 0));
            String longitude = Float.toString(preferences.getFloat("current_longitude", 0));

            // Notification and provider options come from the default preferences, using the
            // defaults shown when unset. Identity and location come from the main activity's
            // preferences.
            SharedPreferences appPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            boolean notifyAlarm = appPreferences.getBoolean("eqn_notify_alarm", true);
            boolean notifyMyEarthquakes = appPreferences.getBoolean("eqn_notify_manual", true);
            boolean notifyOfficialEarthquakes = appPreferences.getBoolean("eqn_notify_official", true);
            boolean notifyNear = appPreferences.getBoolean("eqn_notify_near", false);
            boolean notifyStrong = appPreferences.getBoolean("eqn_notify_strong", false);
            String notifyMagnitude = appPreferences.getString("eqn_notify_magnitude", "2.0");
            boolean usgs = appPreferences.getBoolean("provider_usgs", true);
            boolean emsc = appPreferences.getBoolean("provider_emsc", true);
            boolean ingv = appPreferences.getBoolean("provider_ingv", true);
            boolean ign = appPreferences.getBoolean("provider_ign", true);
            boolean csi = appPreferences.getBoolean("provider_csi", true);
            boolean jma = appPreferences.getBoolean("provider_jma", true);
            boolean ineter = appPreferences.getBoolean("provider_ineter", true);
            boolean ssn = appPreferences.getBoolean("provider_ssn", true);
            boolean sgc = appPreferences.getBoolean("provider_sgc", true);
            boolean rsn = appPreferences.getBoolean("provider_rsn", true);
            boolean csn = appPreferences.getBoolean("provider_csn", true);
            boolean funvisis = appPreferences.getBoolean("provider_funvisis", true);
            boolean geonet = appPreferences.getBoolean("provider_geonet", true);
            boolean inpres = appPreferences.getBoolean("provider_inpres", true);
            boolean igepn = appPreferences.getBoolean("provider_igepn", true);
            boolean phivolcs = appPreferences.getBoolean("provider_phivolcs", true);
            boolean igp = appPreferences.getBoolean("provider_igp", true);
            boolean uasd = appPreferences.getBoolean("provider_uasd", true);
            boolean rspr = appPreferences.getBoolean("provider_rspr", true);
            boolean bdtim = appPreferences.getBoolean("provider_bdtim", true);
            boolean ncs = appPreferences.getBoolean("provider_ncs", true);
            boolean uoa = appPreferences.getBoolean("provider_uoa", true);
            String strongMagnitude = appPreferences.getString("eqn_notify_magnitude_strong", "7.5");
            String manualRadius = appPreferences.getString("eqn_notify_radius_manual", "300");
            String officialRadius = appPreferences.getString("eqn_notify_radius_official", "1000");

            Map<String, String> parameters = new HashMap<>();
            // Flags are sent as 1 or 0; magnitudes and radii are sent as the stored strings.
            parameters.put("u_id", androidId);
            parameters.put("ios", "0");
            parameters.put("lat", latitude);
            parameters.put("lon", longitude);
            parameters.put("n_e", Integer.toString(boolToInt(notifyAlarm)));
            parameters.put("n_m", Integer.toString(boolToInt(notifyMyEarthquakes)));
            parameters.put("n_o", Integer.toString(boolToInt(notifyOfficialEarthquakes)));
            parameters.put("n_o_near", Integer.toString(boolToInt(notifyNear)));
            parameters.put("n_o_strong", Integer.toString(boolToInt(notifyStrong)));
            parameters.put("n_o_mag", notifyMagnitude);
            parameters.put("n_o_usgs", Integer.toString(boolToInt(usgs)));
            parameters.put("n_o_emsc", Integer.toString(boolToInt(emsc)));
            parameters.put("n_o_ingv", Integer.toString(boolToInt(ingv)));
            parameters.put("n_o_ign", Integer.toString(boolToInt(ign)));
            parameters.put("n_o_csi", Integer.toString(boolToInt(csi)));
            parameters.put("n_o_jma", Integer.toString(boolToInt(jma)));
            parameters.put("n_o_ineter", Integer.toString(boolToInt(ineter)));
            parameters.put("n_o_ssn", Integer.toString(boolToInt(ssn)));
            parameters.put("n_o_sgc", Integer.toString(boolToInt(sgc)));
            parameters.put("n_o_rsn", Integer.toString(boolToInt(rsn)));
            parameters.put("n_o_csn", Integer.toString(boolToInt(csn)));
            parameters.put("n_o_funvisis", Integer.toString(boolToInt(funvisis)));
            parameters.put("n_o_geonet", Integer.toString(boolToInt(geonet)));
            parameters.put("n_o_inpres", Integer.toString(boolToInt(inpres)));
            parameters.put("n_o_igepn", Integer.toString(boolToInt(igepn)));
            parameters.put("n_o_phivolcs", Integer.toString(boolToInt(phivolcs)));
            parameters.put("n_o_igp", Integer.toString(boolToInt(igp)));
            parameters.put("n_o_uasd", Integer.toString(boolToInt(uasd)));
            parameters.put("n_o_rspr", Integer.toString(boolToInt(rspr)));
            parameters.put("n_o_bdtim", Integer.toString(boolToInt(bdtim)));
            parameters.put("n_o_ncs", Integer.toString(boolToInt(ncs)));
            parameters.put("n_o_uoa", Integer.toString(boolToInt(uoa)));
            parameters.put("n_o_strmag", strongMagnitude);
            parameters.put("r_m", manualRadius);
            parameters.put("r_o", officialRadius);

            String payload = FormEncoder.encode(parameters);

            try {
                connection = (HttpURLConnection) FirebasePerfUrlConnection.instrument(new URL(getString(R.string.server_name) + "distquake_upload_settings16.php").openConnection());
                connection.setDoOutput(true);
                connection.setConnectTimeout(10000);
                connection.setReadTimeout(10000);

                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=utf-8");
                connection.setRequestMethod("POST");
                connection.setFixedLengthStreamingMode(payload.getBytes().length);
                PrintWriter writer = new PrintWriter(connection.getOutputStream());
                writer.print(payload);
                writer.close();

                InputStream inputStream = new BufferedInputStream(connection.getInputStream());
                BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, StandardCharsets.UTF_8));
                StringBuilder builder = new StringBuilder();
                String line;

                while ((line = reader.readLine()) != null) {
                    builder.append(line).append("\n");
                }
                inputStream.close();
                responseBody = builder.toString();
                requestFailed = false;
            } catch (IOException error) {
                requestFailed = true;
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
            return "COMPLETE!";
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // Only an exact ok reply clears the flag. After a failure or any other reply, the
            // settings are sent again at a later periodic check.
            if (!requestFailed) {
                if (responseBody.equals("ok\n")) {
                    SharedPreferences preferences = getSharedPreferences(MainActivity.class.getSimpleName(), Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = preferences.edit();
                    editor.putBoolean("eqn_upload_options_v2", false);
                    editor.apply();
                }
            }
        }
    }

    /**
     * When connectivity returns, it replays the queued event if no upload is running and a recent
     * location exists. Stale events are dropped instead: status reports older than 1800 s, and
     * first events older than 10 s, such as a type 1 event queued 12 s ago. Type 2 events have no
     * age limit.
     */
    public class ConnectivityReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            boolean hasNoConnection = intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
            // The no-connectivity extra defaults to false, so a broadcast without it counts as
            // connected.
            networkAvailable = !hasNoConnection;
            if (networkAvailable && pendingUpload && !uploadInProgress && hasRecentLocation()) {
                double ageSeconds = (SystemClock.elapsedRealtimeNanos() - pendingStartNanos) / 1E09;
                boolean allowUpload = true;
                if (pendingEventType == 0 && ageSeconds > 1800) allowUpload = false;
                if (pendingEventType == 1 && ageSeconds > 10) allowUpload = false;
                if (allowUpload) {
                    sendOrQueueEvent(pendingEventType, pendingStartNanos, pendingAmplitudeStd, pendingAmplitudeMax, pendingCStd, pendingPeakFrequency, pendingPeakRatio, pendingSampleCount, pendingStartIndex, pendingEndIndex, pendingWallStart, pendingWallEnd, pendingShakeTime, pendingCharging);
                } else {
                    pendingUpload = false;
                    uploadFailed = false;
                    uploadRetries = 0;
                }
            }
        }
    }

    /**
     * Screen-on ends the service. While monitoring, it marks the stop and sends a final status
     * report whose completion stops the service; otherwise it stops at once. Screen-on broadcasts
     * after a stop request are ignored.
     */
    public class ScreenReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            String action = intent.getAction();
            if (action != null) {
                if (action.equals(Intent.ACTION_SCREEN_ON)) {
                    if (!stopRequested) {
                        if (monitoring) {
                            monitoring = false;
                            stopRequested = true;
                            long eventTime = SystemClock.elapsedRealtimeNanos();
                            // monitoring is cleared first, so the report's last argument is false.
                            sendOrQueueEvent(0, eventTime, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, monitoring);
                        } else {
                            releaseWakeLockAndStop();
                        }
                    }
                }
            }
        }
    }

    /**
     * The close action acts only while monitoring: it clears monitoring, marks the stop and sends
     * a final status report. When not monitoring, the service keeps running.
     */
    public class CloseServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            String action = intent.getAction();
            if (action != null) {
                if (action.equals("com.example.distquake.close_service")) {
                    if (monitoring) {
                        monitoring = false;
                        stopRequested = true;
                        long eventTime = SystemClock.elapsedRealtimeNanos();
                        sendOrQueueEvent(0, eventTime, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, monitoring);
                    }
                }
            }
        }
    }

    /**
     * Unplugging has the same effect as the screen turning on. Power-connected broadcasts are
     * received but not acted on.
     */
    public class PowerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            String action = intent.getAction();
            if (action != null) {
                if (action.equals(Intent.ACTION_POWER_DISCONNECTED)) {
                    if (!stopRequested) {
                        if (monitoring) {
                            stopRequested = true;
                            monitoring = false;
                            long eventTime = SystemClock.elapsedRealtimeNanos();
                            sendOrQueueEvent(0, eventTime, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, monitoring);
                        } else {
                            releaseWakeLockAndStop();
                        }
                    }
                }
            }
        }
    }
}
