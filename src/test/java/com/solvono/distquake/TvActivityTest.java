/*
 * Drives TvActivity through the TvSteps helpers: each test writes the "MainActivity" preferences,
 * opens the screen, presses its views and then checks stored values, toasts, dialogs and the
 * requests the local AppServer received. Uploads run on real threads, so tests poll with waitFor
 * until a preference flag or a request count shows the work is done. Billing answers are delivered
 * by calling the activity's own callbacks, directly or by reflection. The test-alarm test relies
 * on a strict order of checks and counts toasts, so its steps cannot be reordered.
 */
package com.solvono.distquake;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.Settings;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

/** TvActivity, the TV launcher: its start, its settings, its buttons and its purchase callback. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TvActivityTest extends TvSteps {

    /**
     * The settings upload endpoint; received(SETTINGS) lists each request's parameters in arrival
     * order.
     */
    private static final String SETTINGS = "distquake_upload_settings16.php";

    /** The colour at the middle of the logo Glide put in imageView1 (eqn.png is blue, eqn_pro.png gold). */
    private static int logoColour(TvActivity tv) throws Exception {
        // Glide loads the logo off the main thread, so this waits until a drawable appears before
        // reading the centre pixel.
        ImageView logo = tv.findViewById(R.id.imageView1);
        waitFor(() -> logo.getDrawable() != null);
        Bitmap bitmap = ((BitmapDrawable) logo.getDrawable()).getBitmap();
        return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
    }

    @Test
    public void opensWithLogoVersionIdChannelsWorkerAndPendingUpload() throws Exception {
        // This stored id is what the upload sends as u_id and what the screen shows as "ID: 42".
        prefs().edit().putString("android_id_eqn", "42").commit();
        TvActivity tv = openTv();
        int logo = logoColour(tv);
        // Without pro the logo is the blue one, so blue beats red at its centre.
        assertTrue(Color.blue(logo) > Color.red(logo));
        assertEquals("Version: 1.0", ((TextView) tv.findViewById(R.id.textView1)).getText().toString());
        assertEquals("ID: 42", ((TextView) tv.findViewById(R.id.textView2)).getText().toString());
        NotificationManager nm = tv.getSystemService(NotificationManager.class);
        assertNotNull(nm.getNotificationChannel(tv.getString(R.string.channel_realtime)));
        assertNotNull(nm.getNotificationChannel(tv.getString(R.string.channel_countdown)));
        // Opening the screen enqueues the unique work "worker_FCM".
        List<WorkInfo> work = WorkManager.getInstance(tv).getWorkInfosForUniqueWork("worker_FCM").get();
        assertEquals(WorkInfo.State.ENQUEUED, work.get(0).getState());
        // Opening marks the settings upload as pending and clears the flag once it is sent; the
        // default true makes an absent key wait as well.
        waitFor(() -> !prefs().getBoolean("tv_eqn_upload_options_pending", true));
        assertEquals("42", server.received(SETTINGS).get(0).get("u_id"));
        assertFalse(prefs().getBoolean("tv_eqn_upload_options_pending", true));

        prefs().edit().putBoolean("pro_features", true).commit();
        // With pro_features set, a new screen loads the gold logo, where red beats blue.
        logo = logoColour(openTv());
        assertTrue(Color.red(logo) > Color.blue(logo));
    }

    @Test
    public void alertCheckboxStoresBothKeysTogglesControlsAndUploads() throws Exception {
        prefs().edit().putString("android_id_eqn", "42").commit();
        TvActivity tv = openTv();
        waitFor(() -> !prefs().getBoolean("tv_eqn_upload_options_pending", true));
        // One checkbox writes both tv_eqn_notify_eqn and tv_eqn_notify_alarm and disables the test
        // button and the units spinner.
        click(tv, R.id.checkBox1);
        assertFalse(prefs().getBoolean("tv_eqn_notify_eqn", true));
        assertFalse(prefs().getBoolean("tv_eqn_notify_alarm", true));
        assertFalse(tv.findViewById(R.id.button1).isEnabled());
        assertFalse(tv.findViewById(R.id.spinner3).isEnabled());
        // The opening upload is request 0, so the checkbox change must produce a second one,
        // carrying n_e "0".
        waitFor(() -> server.received(SETTINGS).size() == 2 && !prefs().getBoolean("tv_eqn_upload_options_pending", true));
        assertEquals("0", server.received(SETTINGS).get(1).get("n_e"));
        assertFalse(prefs().getBoolean("tv_eqn_upload_options_pending", true));

        // Checking again turns the alarm key and both controls back on.
        click(tv, R.id.checkBox1);
        assertTrue(prefs().getBoolean("tv_eqn_notify_alarm", false));
        assertTrue(tv.findViewById(R.id.button1).isEnabled());
        assertTrue(tv.findViewById(R.id.spinner3).isEnabled());
    }

    @Test
    public void unitsSpinnerStoresChosenValue() {
        TvActivity tv = openTv();
        ((Spinner) tv.findViewById(R.id.spinner3)).setSelection(1);
        // Idling delivers the spinner's item-selected callback, which stores the choice.
        shadowOf(getMainLooper()).idle();
        // The stored value is the entry at index 1 of the values array, not its label.
        assertEquals(tv.getResources().getStringArray(R.array.options_sou_array_values)[1], prefs().getString("tv_eqn_system_of_units", null));
    }

    @Test
    public void testAlarmButtonChecksThenPosts() throws Exception {
        prefs().edit().putString("android_id_eqn", "42").commit();
        TvActivity tv = openTv();
        // The button checks in this order: network, overlay permission, TV location, alert
        // enabled, and only then posts; each step below clears one check.
        setOnline(false);
        click(tv, R.id.button1);
        assertEquals(tv.getString(R.string.main_nointernet), toast());
        setOnline(true);
        click(tv, R.id.button1);
        // The missing overlay permission shows a dialog, not a toast, so it adds nothing to the
        // toast count.
        assertEquals(tv.getString(R.string.main_overlay_tv), dialog());
        ShadowSettings.setCanDrawOverlays(true);
        click(tv, R.id.button1);
        assertEquals(tv.getString(R.string.tv_location_msg), toast());
        // The location counts as set only with tv_location_set true plus tv_lat and tv_lon.
        prefs().edit().putBoolean("tv_location_set", true).putFloat("tv_lat", 41.9f).putFloat("tv_lon", 12.5f).commit();
        click(tv, R.id.checkBox1);
        click(tv, R.id.button1);
        assertEquals(tv.getString(R.string.main_alerttest_noalert), toast());
        // The checkbox is checked again so the next press gets past the alert check and posts.
        click(tv, R.id.checkBox1);

        click(tv, R.id.button1);
        // Three toasts so far (no internet, location, no alert); the fourth is the answer to the
        // posted request.
        waitFor(() -> ShadowToast.shownToastCount() == 4);
        assertEquals(tv.getString(R.string.options_alarm_noid), toast());
        Map<String, String> sent = server.received("distquake_upload_testalarm.php").get(0);
        // The radius falls back to 200 since none was stored, and the coordinates arrive as 41.9
        // and 12.5.
        assertEquals("42 200 41.9 12.5", sent.get("u_id") + " " + sent.get("radius") + " " + sent.get("lat") + " " + sent.get("lon"));
        // With the server stopped, the next post fails and a fifth toast shows manual_error.
        server.stop();
        click(tv, R.id.button1);
        waitFor(() -> ShadowToast.shownToastCount() == 5);
        assertEquals(tv.getString(R.string.manual_error), toast());
    }

    @Test
    public void purchaseIsAcknowledgedThenStoredAndUploaded() throws Exception {
        prefs().edit().putString("android_id_eqn", "42").commit();
        TvActivity tv = openTv();
        // billing is not connected here, so the acknowledgement fails and nothing is owned yet
        tv.onPurchasesUpdated(ok(), List.of(purchase("pro", false)));
        // Idling runs whatever the failed acknowledgement posted; pro_owned must stay false.
        shadowOf(getMainLooper()).idle();
        assertFalse(prefs().getBoolean("pro_owned", false));
        // what the billing client calls once the acknowledgement is OK
        answer(tv, "handlePurchase", "pro", "tok-pro", "GPA.1", ok());
        answer(tv, "handlePurchase", "top_10k_v2", "tok-top", "GPA.2", ok());
        // The "pro" sku sets pro_owned; the other sku goes to the subscription upload.
        assertTrue(prefs().getBoolean("pro_owned", false));
        // Waiting for the later upload implies the earlier pro upload had time to arrive as well.
        waitFor(() -> server.received("distquake_upload_subscription.php").size() == 1);
        // A TreeMap sorts the parameters by key, so the string form is stable whatever order the
        // request used.
        assertEquals("{sku=pro, token_sub=tok-pro, u_id=42, wallet_sub=GPA.1}", new TreeMap<>(server.received("distquake_upload_pro_upgraded.php").get(0)).toString());
        assertEquals("{sku=top_10k_v2, token_sub=tok-top, u_id=42, wallet_sub=GPA.2}", new TreeMap<>(server.received("distquake_upload_subscription.php").get(0)).toString());
    }

    @Test
    public void overlayButtonOpensSettingsAndRestrictionShowsWarning() {
        // A background-restricted app gets the main_background9 dialog as soon as the screen
        // opens.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(ActivityManager.class)).setBackgroundRestricted(true);
        TvActivity tv = openTv();
        assertEquals(tv.getString(R.string.main_background9), dialog());
        click(tv, R.id.button3);
        Intent intent = shadowOf(tv).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, intent.getAction());
        // The overlay settings intent names this app through a "package:" URI.
        assertEquals(Uri.parse("package:" + tv.getPackageName()), intent.getData());
        // no screen for the overlay permission: the application settings instead
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        ResolveInfo settings = new ResolveInfo();
        settings.activityInfo = new ActivityInfo();
        settings.activityInfo.packageName = "com.android.settings";
        settings.activityInfo.name = "ApplicationSettings";
        // Only the application settings intent is given a resolver, so the fallback is the one
        // start that succeeds.
        shadowOf(tv.getPackageManager()).addResolveInfoForIntent(new Intent(Settings.ACTION_APPLICATION_SETTINGS), settings);
        click(tv, R.id.button3);
        assertEquals(Settings.ACTION_APPLICATION_SETTINGS, shadowOf(tv).getNextStartedActivity().getAction());
    }
}
