package com.solvono.distquake;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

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
    public void tvShowsVersionAndId() {
        TvActivity tv = open(TvActivity.class);
        assertEquals(tv.getString(R.string.main_id) + ": 0", ((TextView) tv.findViewById(R.id.textView2)).getText().toString());
    }

    @Test
    public void inAppOpens() {
        InAppActivityTv a = open(InAppActivityTv.class);
        assertNotNull(a.findViewById(R.id.radioGroup1));
    }

    @Test
    public void globeOpens() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), GlobeActivityAllTv.class);
        intent.putExtra("com.solvono.distquake.map_type", 2);
        GlobeActivityAllTv a = open(GlobeActivityAllTv.class, intent);
        assertNotNull(a.findViewById(R.id.map));
    }

    @Test
    public void mainShowsToolbar() {
        MainActivity a = open(MainActivity.class);
        assertNotNull(((Toolbar) a.findViewById(R.id.toolbar)).getLogo());
    }
}
