package com.solvono.distquake;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Each screen opens the way Android starts it and shows what it is for. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest extends TestSdks {

    private static <T extends Activity> T open(Class<T> type, Intent intent) {
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private static <T extends Activity> T open(Class<T> type) {
        return open(type, new Intent(RuntimeEnvironment.getApplication(), type));
    }

    @Test
    public void settingsOpen() {
        assertNotNull(open(SettingsActivity_fragment.class).getFragmentManager().findFragmentById(android.R.id.content));
        assertNotNull(open(SettingsActivity_fragment_o.class).getFragmentManager().findFragmentById(android.R.id.content));
    }

    @Test
    public void networksListOpens() {
        PreferencesNetworksList a = open(PreferencesNetworksList.class);
        assertNotNull(a.getSupportFragmentManager().findFragmentById(android.R.id.content));
    }

    @Test
    public void rankingStatNotificationsOpen() {
        assertNotNull(open(RankingActivity.class).findViewById(R.id.listview));
        assertNotNull(open(StatActivity.class).findViewById(R.id.cardMax));
        assertTrue(((TextView) open(NotificationsActivity.class).findViewById(R.id.textView1)).getText().length() > 0);
    }

    @Test
    public void liveViewOpensWithQuakes() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LiveView.class);
        intent.putExtra("com.solvono.distquake.latitude_vector", new double[]{41.9});
        intent.putExtra("com.solvono.distquake.longitude_vector", new double[]{12.5});
        intent.putExtra("com.solvono.distquake.magnitude_vector", new double[]{4.5});
        intent.putExtra("com.solvono.distquake.provider_vector", new String[]{"INGV"});
        intent.putExtra("com.solvono.distquake.date_vector", new String[]{"2024-01-01 10:00:00"});
        LiveView a = open(LiveView.class, intent);
        assertNotNull(a.findViewById(R.id.CameraView));
    }
}
