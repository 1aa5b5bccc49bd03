/*
 * Runs the registration worker WorkerFCMRegistration under Robolectric with a fixed ANDROID_ID.
 * With the shared test server up, the run must succeed, send that id to the register script as
 * u_id, and leave state that TvActivity then shows in its label. With the server stopped, the run
 * must ask for a retry and must not write "android_id_eqn".
 */
package com.solvono.distquake;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.widget.TextView;

import androidx.work.ListenableWorker;
import androidx.work.testing.TestWorkerBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.Executors;

@RunWith(RobolectricTestRunner.class)
public class WorkerFCMRegistrationTest extends TestSdks {

    // startWork runs doWork on the worker's background executor, as WorkManager does.
    private ListenableWorker.Result runWorker(Context app) throws Exception {
        // A fresh single-thread executor is built for each run. get() blocks until the future
        // completes so the test sees the final Result, and it has no timeout, so a worker that
        // never finishes would hang the test here.
        return TestWorkerBuilder.from(app, WorkerFCMRegistration.class, Executors.newSingleThreadExecutor()).build().startWork().get();
    }

    @Test
    public void registrationStoresTheIdThatTvActivityShows() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // Robolectric's settings provider returns this value, so the worker reads a known device
        // id.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");

        assertEquals(ListenableWorker.Result.success(), runWorker(app));

        assertEquals("a1b2c3d4e5f60718", server.received("distquake_register.php").get(0).get("u_id"));
        // The activity is built only after the worker has finished, so its label can only reflect
        // state the worker left behind.
        TvActivity tv = Robolectric.buildActivity(TvActivity.class).setup().get();
        assertEquals(tv.getString(R.string.main_id) + ": a1b2c3d4e5f60718",
                ((TextView) tv.findViewById(R.id.textView2)).getText().toString());
    }

    @Test
    public void unreachableServerRetriesAndStoresNothing() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
        // With the shared server stopped, the request cannot succeed, and the worker has to report
        // that as a retry.
        server.stop();

        assertEquals(ListenableWorker.Result.retry(), runWorker(app));

        SharedPreferences prefs = app.getSharedPreferences(MainActivity.class.getSimpleName(), Context.MODE_PRIVATE);
        // The other tests seed this key as the stored id, so it must stay absent after a failed
        // registration.
        assertFalse(prefs.contains("android_id_eqn"));
    }
}
