/*
 * Base class of the app's tests: before each test it sets up Firebase, the Facebook SDK and a test
 * WorkManager on the Robolectric application, and starts an AppServer on the port taken from the
 * server_name resource. After each test it stops that server, so the next test can bind the same
 * port. Subclasses read requests from the protected server field.
 */
package com.solvono.distquake;

import android.app.Application;
import android.net.Uri;

import androidx.work.testing.WorkManagerTestInitHelper;

import com.facebook.FacebookSdk;
import com.google.firebase.FirebaseApp;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

import stubs.AppServer;

/**
 * The host's part: Robolectric does not run the manifest's ContentProviders, so what
 * FirebaseInitProvider, FacebookInitProvider and androidx.startup do on a device is done here,
 * and the stand-in of the app's server is started on the port that server_name names.
 */
public abstract class TestSdks {

    /**
     * Set anew by startHost for each test; tests read the requests it received from here.
     */
    protected AppServer server;

    /**
     * The order matters: the exception handler first, then Firebase cleared and started again,
     * then Facebook, then WorkManager.
     */
    static void init(Application app) {
        // Crashlytics chains to the default handler and calls System.exit(1) when there is none.
        if (Thread.getDefaultUncaughtExceptionHandler() == null) {
            // A handler that is already set is kept; this one only prints the thread and the error
            // and lets the process live.
            Thread.setDefaultUncaughtExceptionHandler((t, e) -> System.err.println("uncaught in " + t + ": " + e));
        }
        // Clearing first lets initializeApp create a new default app, which would otherwise
        // already exist from an earlier test.
        FirebaseApp.clearInstancesForTest();
        FirebaseApp.initializeApp(app);
        FacebookSdk.sdkInitialize(app);
        // This lets WorkManager.getInstance work in tests without the manifest's initializer, as
        // TvActivityTest does when it queries unique work.
        WorkManagerTestInitHelper.initializeTestWorkManager(app);
    }

    @Before
    public void startHost() {
        Application app = RuntimeEnvironment.getApplication();
        init(app);
        // Uri.getPort gives -1 when server_name has no explicit port, so the resource must name
        // one.
        server = AppServer.start(Uri.parse(app.getString(R.string.server_name)).getPort());
    }

    @After
    public void stopHost() {
        // Stopping after every test frees the port for the next test's startHost.
        server.stop();
    }
}
