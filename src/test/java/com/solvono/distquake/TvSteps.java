/*
 * Helpers that the TV tests share: preference access, opening and following screens, clicks,
 * polling for background work, reading toasts and dialogs, switching the network, and building or
 * delivering billing answers. Every step that changes the UI idles the main looper afterwards, so
 * posted work has run before the caller asserts. These TV tests use the "MainActivity" preferences
 * file, not the default one that SettingsTest uses. Through TestSdks each test also gets the local
 * AppServer in server.
 */
package com.solvono.distquake;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;

import java.lang.reflect.Method;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

/** The TV tests' steps, taken as a user would: open TvActivity, press its buttons, follow the screens it starts. */
abstract class TvSteps extends TestSdks {

    /**
     * The file is named after MainActivity's simple name, the same file TvActivity reads its TV
     * and pro keys from.
     */
    static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences(MainActivity.class.getSimpleName(), Context.MODE_PRIVATE);
    }

    static TvActivity openTv() {
        // setup stops at resume; background work started on opening is still running when this
        // returns.
        return Robolectric.buildActivity(TvActivity.class).setup().get();
    }

    static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        // Idling runs what the click posted before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens the screen that from started last. */
    static <T extends Activity> T follow(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        // Fails at once if the last start named a different screen.
        assertEquals(type.getName(), intent.getComponent().getClassName());
        // Building from the started intent carries its extras into the next screen.
        T next = Robolectric.buildActivity(type, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return next;
    }

    /** AsyncTasks run on real threads: idles the main looper until done holds, for up to 5 s. */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        // At most 250 rounds of 20 ms, 5 s in all; when time runs out it returns quietly and
        // leaves the next assertion to fail.
        for (int i = 0; i < 250 && !done.getAsBoolean(); i++) {
            // Each round idles the main looper so callbacks that background tasks post to it can
            // run.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // A last idle runs what was posted just as the condition turned true.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    static String dialog() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    static void setOnline(boolean online) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network reads as offline; otherwise a connected mobile network is
        // reported.
        shadowOf(cm).setActiveNetworkInfo(online ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED) : null);
    }

    /** A purchase as Play billing 4.0.0 hands it to the app. */
    static Purchase purchase(String sku, boolean acknowledged) throws Exception {
        // The token is built from the sku, so purchase("pro", …) carries "tok-pro" and order id
        // "GPA.1".
        return new Purchase("{\"orderId\":\"GPA.1\",\"productId\":\"" + sku + "\",\"purchaseState\":0,\"purchaseToken\":\"tok-"
                + sku + "\",\"acknowledged\":" + acknowledged + "}", "sig");
    }

    /** Calls the app's own billing callback named name with args, as the billing client would. */
    static void answer(Object listener, String name, Object... args) throws Exception {
        // Only methods declared on the listener's runtime class are searched; every method with
        // that name is invoked, so an overload taking other arguments would throw
        // IllegalArgumentException.
        for (Method m : listener.getClass().getDeclaredMethods()) {
            if (m.getName().equals(name)) {
                // Needed because the callbacks may be private.
                m.setAccessible(true);
                m.invoke(listener, args);
            }
        }
        // Idling afterwards runs what the callback posted, such as the uploads.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static BillingResult ok() {
        // Response code 0 is the billing OK code.
        return BillingResult.newBuilder().setResponseCode(0).build();
    }
}
