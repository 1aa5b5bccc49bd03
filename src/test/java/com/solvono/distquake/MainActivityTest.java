/*
 * Starts MainActivity under Robolectric and checks its visible effects. These are the five
 * scheduled jobs and the notification channel, the position stored only after permission, the
 * close broadcast for the matching extra, and the screen each menu item opens.
 */
package com.solvono.distquake;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends TestSdks {

    @Test
    public void startEnqueuesTheWorksAndCreatesTheChannel() throws Exception {
        // setup() runs create, start and resume, so both the scheduling in onCreate and the
        // location step in onResume have run.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        WorkManager workManager = WorkManager.getInstance(activity);
        for (String name : new String[]{"worker_FCM", "worker_status", "worker_upload_options", "worker_alert_time", "worker_significant"}) {
            List<WorkInfo> infos = workManager.getWorkInfosForUniqueWork(name).get();
            // Exactly one entry per name, still waiting to run, shows each job was scheduled once
            // under its unique name.
            assertEquals(name, 1, infos.size());
            assertEquals(name, WorkInfo.State.ENQUEUED, infos.get(0).getState());
        }
        NotificationManager nm = activity.getSystemService(NotificationManager.class);
        // The channel exists only when the test runs at API 26 or later, the branch onCreate
        // takes.
        assertTrue(nm.getNotificationChannel(activity.getString(R.string.channel_significant)) != null);
    }

    @Test
    public void lastKnownLocationIsStoredOnceGranted() {
        Context app = RuntimeEnvironment.getApplication();
        LocationManager lm = app.getSystemService(LocationManager.class);
        Location older = new Location(LocationManager.NETWORK_PROVIDER);
        older.setLatitude(10);
        older.setLongitude(20);
        older.setTime(1000);
        Location newer = new Location(LocationManager.GPS_PROVIDER);
        newer.setLatitude(41.9f);
        newer.setLongitude(12.5f);
        newer.setAccuracy(15);
        newer.setTime(2000);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // Each provider now has a cached fix with a different time, so the newer gps fix at 2000
        // ms must win.
        shadowOf(lm).simulateLocation(older);
        shadowOf(lm).simulateLocation(newer);
        SharedPreferences prefs = app.getSharedPreferences(MainActivity.class.getSimpleName(), Context.MODE_PRIVATE);

        // Without the permission it asks for it and stores nothing.
        Robolectric.buildActivity(MainActivity.class).setup().get();
        assertFalse(prefs.contains("current_latitude"));

        // Granting only fine location is enough, since MainActivity accepts either permission.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Robolectric.buildActivity(MainActivity.class).setup().get();
        // The tolerance covers the narrowing to float on storage.
        assertEquals(41.9f, prefs.getFloat("current_latitude", 0), 1e-4);
        assertEquals(12.5f, prefs.getFloat("current_longitude", 0), 1e-4);
        assertEquals(15f, prefs.getFloat("current_accuracy", 0), 1e-4);
        assertEquals(2000L, prefs.getLong("current_location_time", 0));
    }

    @Test
    public void closeServiceExtraSendsTheCloseBroadcast() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("close_service", true);
        Robolectric.buildActivity(MainActivity.class, intent).setup();
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        // Other broadcasts may be recorded too, so the test only looks for one carrying the close
        // action.
        assertTrue(sent.stream().anyMatch(i -> "com.example.distquake.close_service".equals(i.getAction())));
    }

    @Test
    public void menuOpensEachScreen() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        int[] items = {R.id.action_settings, R.id.action_ranking, R.id.action_stat, R.id.action_notifications};
        // The settings entry expects the API 26+ screen, so this test also depends on the SDK
        // level it runs at.
        Class<?>[] screens = {SettingsActivity_fragment_o.class, RankingActivity.class, StatActivity.class, NotificationsActivity.class};
        for (int i = 0; i < items.length; i++) {
            activity.onOptionsItemSelected(new RoboMenuItem(items[i]));
            // getNextStartedActivity removes the intent it returns, so each pass sees the activity
            // its own item started.
            assertEquals(screens[i].getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        }
    }
}
