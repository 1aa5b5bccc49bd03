/*
 * Runs the phone app's entry screen. On creation it picks the toolbar logo from a stored flag,
 * forwards a service-close request, schedules five uniquely named periodic jobs and registers the
 * notification channel on Android 8 and later. Every resume either stores the freshest last-known
 * position or asks for location permission, and a grant that comes back stores it at once. Its
 * state lives in the SharedPreferences file named after this class, which the workers also write
 * to.
 */
package com.solvono.distquake;

import android.Manifest;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.work.BackoffPolicy;
import androidx.work.Constraints;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.ListenableWorker;
import androidx.work.NetworkType;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import java.util.concurrent.TimeUnit;

/**
 * The phone side's start. It sets the background work going, keeps the stored position up to date
 * and opens the phone screens from its menu.
 */
public class MainActivity extends AppCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        // The preferences file is named by the class's simple name, so renaming MainActivity
        // changes which file every reader of these keys opens.
        SharedPreferences prefs = getSharedPreferences(MainActivity.class.getSimpleName(), MODE_PRIVATE);
        boolean pro_features = prefs.getBoolean("pro_features", false);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (pro_features == false)
            toolbar.setLogo(R.drawable.app_icon);
        else
            toolbar.setLogo(R.drawable.app_icon_pro);
        toolbar.setTitleTextAppearance(getApplicationContext(), R.style.CodeFont);

        // SensorService's permanent notification opens this activity with close_service.
        if (getIntent().getBooleanExtra("close_service", false)) {
            sendBroadcast(new Intent("com.example.distquake.close_service"));
        }

        Constraints connected = new Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build();
        // Periods are in minutes. Registration and both uploads wait for a connected network,
        // while worker_status and worker_significant run unconstrained. WorkManager never runs
        // periodic work more often than every 15 minutes, so 15 is the shortest period that takes
        // effect.
        enqueueWork("worker_FCM", WorkerFCMRegistration.class, 30, connected);
        enqueueWork("worker_status", WorkerStatus.class, 15, Constraints.NONE);
        enqueueWork("worker_upload_options", WorkerUploadOptions.class, 15, connected);
        enqueueWork("worker_alert_time", WorkerAlertTime.class, 15, connected);
        enqueueWork("worker_significant", WorkerSignificant.class, 60, Constraints.NONE);

        // NotificationChannel exists only from API 26, so older devices skip this block.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            NotificationChannel channelSignificant = new NotificationChannel(getString(R.string.channel_significant),
                    getString(R.string.channel_significant_name), NotificationManager.IMPORTANCE_DEFAULT);
            channelSignificant.setDescription(getString(R.string.channel_significant_description));
            if (null != notificationManager) {
                notificationManager.createNotificationChannel(channelSignificant);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Either permission is enough; without one, the request is made again on every resume, so
        // a denial is asked again when the screen returns.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            storeLastKnownLocation();
        } else {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION}, 1);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // requestCode is not checked, and any single granted entry, fine or coarse, is enough to
        // store the position.
        for (int result : grantResults) {
            if (result == PackageManager.PERMISSION_GRANTED) {
                storeLastKnownLocation();
                return;
            }
        }
    }

    /**
     * KEEP leaves a scheduled job with the same name untouched, so calling this on every onCreate
     * neither restarts its period nor duplicates it. A failed run is retried after 60 s, with the
     * delay doubling on each further failure.
     */
    private void enqueueWork(String name, Class<? extends ListenableWorker> worker, long minutes, Constraints constraints) {
        PeriodicWorkRequest periodicWorkRequest = new PeriodicWorkRequest.Builder(worker, minutes, TimeUnit.MINUTES)
                .setConstraints(constraints)
                .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 60000, TimeUnit.MILLISECONDS)
                .build();
        WorkManager.getInstance(this).enqueueUniquePeriodicWork(name, ExistingPeriodicWorkPolicy.KEEP, periodicWorkRequest);
    }

    /**
     * Stores the newest last-known position of all providers, which SensorService, the workers and
     * StatActivity read.
     */
    @SuppressWarnings("MissingPermission")
    private void storeLastKnownLocation() {
        // The lint warning is suppressed because both callers get here only with a location
        // permission granted: onResume checks first, and the result callback only on a granted
        // entry.
        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        if (locationManager == null) return;
        Location newest = null;
        // Only enabled providers are listed; the fix with the latest timestamp wins, and on equal
        // times the first one listed is kept. With network at 1000 ms and gps at 2000 ms, the gps
        // fix is stored.
        for (String provider : locationManager.getProviders(true)) {
            Location location = locationManager.getLastKnownLocation(provider);
            if (location != null && (newest == null || location.getTime() > newest.getTime())) {
                newest = location;
            }
        }
        // With no cached fix anywhere, the previously stored position is left as it was.
        if (newest != null) {
            SharedPreferences.Editor editor = getSharedPreferences(MainActivity.class.getSimpleName(), MODE_PRIVATE).edit();
            // Coordinates are narrowed to float, about seven significant digits, which readers
            // must allow for when comparing.
            editor.putFloat("current_latitude", (float) newest.getLatitude());
            editor.putFloat("current_longitude", (float) newest.getLongitude());
            editor.putFloat("current_accuracy", newest.getAccuracy());
            editor.putLong("current_location_time", newest.getTime());
            editor.apply();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_settings) {
            // From API 26 on, settings open a different screen.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                startActivity(new Intent(this, SettingsActivity_fragment_o.class));
            else
                startActivity(new Intent(this, SettingsActivity_fragment.class));
        } else if (id == R.id.action_ranking) {
            startActivity(new Intent(this, RankingActivity.class));
        } else if (id == R.id.action_stat) {
            startActivity(new Intent(this, StatActivity.class));
        } else if (id == R.id.action_notifications) {
            startActivity(new Intent(this, NotificationsActivity.class));
        } else {
            // Unknown items go to the superclass; the four handled ones return true to mark the
            // click consumed.
            return super.onOptionsItemSelected(item);
        }
        return true;
    }
}
