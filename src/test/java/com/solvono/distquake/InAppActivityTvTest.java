/*
 * Exercises the TV TOP offers screen. It covers how often the screen fetches the remaining-place
 * counts, which checks guard the purchase button, and what the purchase callbacks store and
 * upload. Each test reaches the screen from TvActivity through openTop and inspects preferences,
 * views, toasts and the form fields sent to the count and subscription endpoints.
 */
package com.solvono.distquake;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.TextView;

import com.android.billingclient.api.SkuDetails;

import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** InAppActivityTv, the TOP offers that TvActivity's TOP button opens. */
@RunWith(RobolectricTestRunner.class)
public class InAppActivityTvTest extends TvSteps {

    private static final String COUNT = "distquake_count_top_redis.php";
    private static final String UPLOAD = "distquake_upload_subscription.php";

    /**
     * Starting the screen is asynchronous, so the wait is needed before follow can find the
     * launched activity.
     */
    private InAppActivityTv openTop(TvActivity tv) throws Exception {
        click(tv, R.id.button5);
        waitFor(() -> shadowOf(tv).peekNextStartedActivity() != null);
        return follow(tv, InAppActivityTv.class);
    }

    @Test
    public void topButtonFetchesCountsAtMostOnceAMinute() throws Exception {
        TvActivity tv = openTv();
        InAppActivityTv inApp = openTop(tv);
        assertEquals(1, server.received(COUNT).size());
        // The first open stores both counts and a nonzero timestamp, and the labels print the
        // counts with a thousands separator.
        assertEquals(10000, prefs().getInt("top_10k_available", -1));
        assertEquals(100000, prefs().getInt("top_100k_available", -1));
        assertTrue(prefs().getLong("top_count_last_updated", 0) > 0);
        assertEquals("TOP 10K places left: 10,000", ((TextView) inApp.findViewById(R.id.textView6)).getText().toString());
        assertEquals("TOP 100K places left: 100,000", ((TextView) inApp.findViewById(R.id.textView7)).getText().toString());
        // billing is unavailable here: no offer to list
        click(inApp, R.id.radioButton1);
        assertEquals(View.VISIBLE, inApp.findViewById(R.id.radioGroup2).getVisibility());
        for (int id : new int[] {R.id.radioButton3, R.id.radioButton4, R.id.radioButton5}) {
            assertEquals(View.GONE, inApp.findViewById(id).getVisibility());
        }

        // within the minute, and offline, the screen opens at once
        click(tv, R.id.button5);
        assertEquals(InAppActivityTv.class.getName(), shadowOf(tv).getNextStartedActivity().getComponent().getClassName());
        prefs().edit().putLong("top_count_last_updated", 0).commit();
        setOnline(false);
        click(tv, R.id.button5);
        assertEquals(InAppActivityTv.class.getName(), shadowOf(tv).getNextStartedActivity().getComponent().getClassName());
        assertEquals(1, server.received(COUNT).size());
    }

    @Test
    public void purchaseButtonNeedsNetworkIdAndBilling() throws Exception {
        TvActivity tv = openTv();
        InAppActivityTv inApp = openTop(tv);
        click(inApp, R.id.radioButton1);
        click(inApp, R.id.button1);
        // Without android_id_eqn the purchase is refused as unsupported.
        assertEquals(tv.getString(R.string.main_device_not_supported), toast());
        prefs().edit().putString("android_id_eqn", "42").commit();
        inApp = openTop(tv);
        click(inApp, R.id.radioButton2);
        click(inApp, R.id.button1);
        // With the id and a network but no billing connection, the purchase fails with
        // inapp_wrong; offline, the network message is shown instead.
        assertEquals(tv.getString(R.string.inapp_wrong), toast());
        setOnline(false);
        click(inApp, R.id.button1);
        assertEquals(tv.getString(R.string.main_nointernet), toast());
    }

    @Test
    public void purchaseCallbacksStoreEntitlementAndUpload() throws Exception {
        prefs().edit().putString("android_id_eqn", "42").commit();
        InAppActivityTv inApp = openTop(openTv());
        // the offers as the app's own billing listener takes them once billing is connected
        Object billing = Class.forName(InAppActivityTv.class.getName() + "$1").getDeclaredConstructor(InAppActivityTv.class).newInstance(inApp);
        answer(billing, "addSubscriptionSkus", ok(), List.of(new SkuDetails("{\"productId\":\"top_10k_v2\",\"type\":\"subs\",\"title\":\"TOP 10K\","
                + "\"price\":\"EUR 1.99\",\"price_amount_micros\":1990000,\"price_currency_code\":\"EUR\"}")));

        inApp.onPurchasesUpdated(ok(), List.of(purchase("top_10k_v2", true)));
        // An acknowledged subscription sets both the current and the last-owned flag at once.
        assertTrue(prefs().getBoolean("top10k_owned", false) && prefs().getBoolean("last_top10k_owned", false));
        waitFor(() -> server.received(UPLOAD).size() == 1);
        Map<String, String> sent = server.received(UPLOAD).get(0);
        // The upload carries the stored id, the SKU, the purchase token and the order id, which
        // purchase builds as tok- plus the SKU and GPA.1.
        assertEquals("42 top_10k_v2 tok-top_10k_v2 GPA.1", sent.get("u_id") + " " + sent.get("sku") + " " + sent.get("token_sub") + " " + sent.get("wallet_sub"));

        // not acknowledged yet: the (unconnected) billing client refuses, so nothing is owned
        inApp.onPurchasesUpdated(ok(), List.of(purchase("top_100k_lifetime", false)));
        assertFalse(prefs().getBoolean("top100k_owned", false));
        // what the billing client calls once the acknowledgement is OK
        answer(inApp, "onPurchaseAcknowledged", "top_100k_lifetime", "tok-100k", "GPA.2", ok());
        assertTrue(prefs().getBoolean("top100k_owned", false) && prefs().getBoolean("last_top100k_owned", false));
        waitFor(() -> server.received(UPLOAD).size() == 2);
        assertEquals("top_100k_lifetime", server.received(UPLOAD).get(1).get("sku"));
    }
}
