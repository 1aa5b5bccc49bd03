package com.solvono.distquake;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.display.DisplayManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.SystemClock;
import android.view.Display;

import androidx.annotation.NonNull;
import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

/**
 * Starts SensorService when it is down and the device state allows it. The result is the same
 * whatever happens.
 */
public class WorkerStatus extends Worker {

    public WorkerStatus(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    /**
     * Checks whether the smartphone is charging via AC, USB or wireless.
     * @return True if plugged in
     */
    private boolean isPluggedIn() {
        IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        // A null receiver returns the last sticky battery broadcast without registering anything.
        Intent batteryStatus = getApplicationContext().registerReceiver(null, ifilter);

        if (batteryStatus!=null) {
            // -1 when the extra is absent, which counts as not plugged in.
            int chargePlug = batteryStatus.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
            return (chargePlug == BatteryManager.BATTERY_PLUGGED_USB || chargePlug == BatteryManager.BATTERY_PLUGGED_AC || chargePlug == BatteryManager.BATTERY_PLUGGED_WIRELESS);
        }
        else {
            // Default to false
            return false;
        }
    }

    /**
     * Checks the display states of every connected display, and returns
     * false as soon as one display is OFF, DOZE or DOZE_SUSPEND, true otherwise.
     * @return True if the screen is on (no display is off or dozing)
     */
    private boolean isScreenOn() {
        // Stays true when there are no displays. Any display that is off or dozing turns it false.
        boolean on = true;
        DisplayManager dm = (DisplayManager) getApplicationContext().getSystemService(Context.DISPLAY_SERVICE);
        if (dm!=null) {
            for (Display display : dm.getDisplays()) {
                if (display.getState()==Display.STATE_OFF || display.getState()==Display.STATE_DOZE || display.getState()==Display.STATE_DOZE_SUSPEND) {
                    on = false;
                }
            }
        }
        return on;
    }

    /**
     * Check whether the SensorService is currently running.
     * Useful to avoid starting the Service twice.
     * @return True if running
     */
    private boolean isSensorServiceRunning() {
        ActivityManager am = (ActivityManager) getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);
        if (am!=null) {
            // Integer.MAX_VALUE puts no cap on the number of services listed.
            for (ActivityManager.RunningServiceInfo service : am.getRunningServices(Integer.MAX_VALUE)) {
                if (SensorService.class.getName().equals(service.service.getClassName())) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Called by work request.
     * Check whether SensorService is running, and,
     * in case it is not,
     * checks for some additional conditions (the display
     * states and whether the smartphone is charging).
     * @return Status; the same result is always returned
     */
    @NonNull
    @Override
    public ListenableWorker.Result doWork() {
        // Start SensorService only if it is not running, a display is off or dozing,
        // and the smartphone is charging.
        if (!isSensorServiceRunning() && !isScreenOn() && isPluggedIn()) {
            int version = Build.VERSION.SDK_INT;
            // On API 31 and later the start goes through an exact alarm to StartServiceReceiver.
            // If exact alarms are not allowed, nothing is started on this run.
            if (version>=31) {
                // Start through an exact alarm, only if exact alarms are allowed
                AlarmManager alarmManager = (AlarmManager) getApplicationContext().getSystemService(Context.ALARM_SERVICE);
                if (alarmManager.canScheduleExactAlarms()) {
                    Intent intent = new Intent(getApplicationContext(), StartServiceReceiver.class);
                    // A fixed request code with FLAG_UPDATE_CURRENT means a later run replaces a
                    // pending alarm rather than adding a second one.
                    PendingIntent pendingIntent = PendingIntent.getBroadcast(getApplicationContext(), 956, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
                    // Fires 5 s later on the elapsed-time clock, which wall-clock changes do not
                    // affect, and wakes the device.
                    alarmManager.setExactAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime()+5000, pendingIntent);
                }
            }
            else {
                Intent service_intent = new Intent(getApplicationContext(), SensorService.class);
                // On Android >= 8.0 need to create a ForegroundService
                if (version >= 26) {
                    getApplicationContext().startForegroundService(service_intent);
                }
                else {
                    getApplicationContext().startService(service_intent);
                }
            }
        }
        // Returned whether or not anything was started.
        return ListenableWorker.Result.success();
    }

    @Override
    public void onStopped() {

    }
}
