/*
 * Builds the two preference activities, SettingsActivity_fragment and SettingsActivity_fragment_o,
 * on default shared preferences that each test commits before setup. It then checks summary text
 * and span colours, radius labels in the chosen units, the intents that entries start and what
 * pausing leaves behind. The helpers look up the framework PreferenceFragment held in
 * android.R.id.content, so they work only after the activity is set up. The VolumePanel shadow is
 * registered through @Config and catches every volume change made while a test runs. TestSdks
 * starts the SDKs and the local AppServer before each test.
 */
package com.solvono.distquake;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import androidx.preference.PreferenceFragmentCompat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

/** The settings screens (before and from Android O) from their start, on stored values made here. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SettingsTest.VolumePanel.class)
public class SettingsTest extends TestSdks {

    /** The system volume panel: records the stream of every volume change that shows it. */
    @Implements(AudioManager.class)
    public static class VolumePanel extends ShadowAudioManager {
        /**
         * Static, so it keeps the streams from any earlier click until cleared; settingsBeforeO
         * clears it right before the volume clicks it counts.
         */
        static final List<Integer> shown = new ArrayList<>();

        @Implementation
        protected void adjustStreamVolume(int stream, int direction, int flags) {
            // Only changes that ask for the on-screen panel are recorded; a change without
            // FLAG_SHOW_UI still reaches super below but leaves the list unchanged.
            if ((flags & AudioManager.FLAG_SHOW_UI) != 0) shown.add(stream);
            // Delegating keeps ShadowAudioManager's own volume bookkeeping, so recording a call
            // never replaces its effect.
            super.adjustStreamVolume(stream, direction, flags);
        }
    }

    /**
     * The agency summary marks a disabled provider RED and an enabled one GREEN; the tests compare
     * these with ForegroundColorSpan colours.
     */
    private static final int GREEN = 0xFF348017, RED = 0xFFE41B17;

    /**
     * The screens read and write this same default file, so whatever a test commits here before
     * building an activity is what the summaries show.
     */
    private static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    private static PreferenceFragment fragment(Activity activity) {
        // The cast assumes a framework PreferenceFragment fills the content view; any other
        // fragment there throws ClassCastException.
        return (PreferenceFragment) activity.getFragmentManager().findFragmentById(android.R.id.content);
    }

    private static Preference find(Activity activity, String key) {
        // findPreference returns null for a key that is not on the screen, so callers then fail
        // with NullPointerException.
        return fragment(activity).findPreference(key);
    }

    private static String summary(Activity activity, String key) {
        // toString drops the spans, so tests that check colours call getSummary themselves and
        // pass the result to colour.
        return find(activity, key).getSummary().toString();
    }

    /** Taps the entry the way its screen's list does. */
    private static void click(Activity activity, String key) {
        // Passing the fragment's own screen sends the click down the same path as a tapped row, so
        // the listeners and intents attached to the entry fire.
        find(activity, key).performClick(fragment(activity).getPreferenceScreen());
        // Idling runs what the click posted (activity starts, dialogs, preference listeners)
        // before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Throws ClassCastException if the text carries no spans at all, and
     * ArrayIndexOutOfBoundsException if no colour span covers the word.
     */
    private static int colour(CharSequence text, String word) {
        Spanned spanned = (Spanned) text;
        // Only the first occurrence counts: in "Enabled, 124 miles, vibration, sound", "vibration"
        // is found at 20 and the spans over 20..29 are read.
        int at = text.toString().indexOf(word);
        // The word doubles as the failure message, so a missing item is named in the report.
        assertTrue(word, at >= 0);
        return spanned.getSpans(at, at + word.length(), ForegroundColorSpan.class)[0].getForegroundColor();
    }

    @Test
    public void settingsBeforeO() throws Exception {
        // Units "1" selects miles, so the 200 km manual radius is expected as 124 miles (200 /
        // 1.609 is about 124.3).
        prefs().edit().putString("eqn_system_of_units", "1").putString("eqn_notify_radius_manual", "200")
                .putBoolean("eqn_notify_vibrate_manual", true).putBoolean("eqn_notify_official", false)
                .putBoolean("chat_notify_new_messages_personal", false).putBoolean("provider_csi", false).commit();
        // An empty cache file that must be gone once the screen pauses.
        File cache = new File(RuntimeEnvironment.getApplication().getFilesDir(), "cache_automatic5.txt");
        new FileOutputStream(cache).close();
        // setup takes the activity through create, start and resume, so the summaries are filled
        // before the first assertion.
        ActivityController<SettingsActivity_fragment> controller = Robolectric.buildActivity(SettingsActivity_fragment.class).setup();
        Activity a = controller.get();
        CharSequence manual = find(a, "eqn_notify_manual_screen").getSummary();
        // Manual alerts have no stored on/off flag here, yet they read as Enabled; vibration and
        // sound are always listed and coloured by their state.
        assertEquals("Enabled, 124 miles, vibration, sound", manual.toString());
        assertEquals(GREEN, colour(manual, "vibration"));
        assertEquals(RED, colour(manual, "sound"));
        // A disabled section shows only "Disabled", with no radius or extras.
        assertEquals("Disabled", summary(a, "eqn_notify_official_screen"));
        assertEquals("Disabled", summary(a, "eqn_notify_chat_personal_screen"));
        CharSequence agencies = find(a, "eqn_notify_agencies_list").getSummary();
        assertEquals(RED, colour(agencies, "CSI"));
        assertEquals(GREEN, colour(agencies, "USGS"));
        // Not only the summary but the list entries themselves are relabelled in miles.
        assertEquals("124 miles", ((ListPreference) find(a, "eqn_notify_radius_alarm")).getEntries()[2]);

        // Each sound entry opens the picker and its pick is stored under its key; a path under
        // storage/emulated/0/ reopens the picker through the FileProvider (the device plays any sound).
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // The shadow queues every started activity; each getNext call below removes the oldest
        // entry, so every click must start exactly one.
        ShadowActivity shadow = shadowOf(a);
        for (String key : new String[]{"eqn_notify_sound_name", "eqn_notify_sound_manual_name",
                "eqn_notify_sound_official_name", "chat_notify_sound_name", "chat_notify_sound_name_personal"}) {
            click(a, key);
            // Each sound key must start the system ringtone picker for a result.
            Intent picker = shadow.getNextStartedActivityForResult().intent;
            assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, picker.getAction());
            Uri picked = Uri.parse("file:///storage/emulated/0/Notifications/" + key + ".ogg");
            // receiveResult matches the picker intent to its request code, so onActivityResult
            // sees the pick for this key.
            shadow.receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, picked));
            assertEquals(picked.toString(), prefs().getString(key, ""));
            // The summary shows only the last path segment, "<key>.ogg".
            assertEquals(key + ".ogg", summary(a, key));
            click(a, key);
            assertEquals(key, Uri.parse("content://com.solvono.distquake.fileprovider/external/Notifications/" + key + ".ogg"),
                    shadow.getNextStartedActivityForResult().intent.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI));
        }
        // A sound that the device can no longer open keeps the summary.
        ShadowMediaPlayer.setMediaInfoProvider(source -> null);
        // With the media provider now answering null, this new value cannot be opened, so the
        // summary still names the file picked in the loop.
        prefs().edit().putString("eqn_notify_sound_name", "content://media/external/audio/media/999").commit();
        assertEquals("eqn_notify_sound_name.ogg", summary(a, "eqn_notify_sound_name"));

        VolumePanel.shown.clear();
        for (String key : new String[]{"eqn_alarm_volume", "eqn_tts_volume_eqn", "eqn_tts_volume_manual", "eqn_tts_volume_official"}) {
            click(a, key);
        }
        // The alarm entry adjusts STREAM_ALARM and the three TTS entries STREAM_MUSIC, each
        // showing the panel, in click order.
        assertEquals(List.of(AudioManager.STREAM_ALARM, AudioManager.STREAM_MUSIC, AudioManager.STREAM_MUSIC, AudioManager.STREAM_MUSIC),
                VolumePanel.shown);

        click(a, "eqn_geolocation_settings");
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadow.getNextStartedActivity().getAction());

        // Pausing sets eqn_upload_options_v2 in the "MainActivity" file and deletes the cache file
        // written above.
        controller.pause();
        assertTrue(a.getSharedPreferences("MainActivity", Context.MODE_PRIVATE).getBoolean("eqn_upload_options_v2", false));
        assertFalse(cache.exists());
    }

    @Test
    public void unitsRelabelAndLowMagnitudeWarns() {
        // Default units are kilometres, so 4000 reads as "4000 km".
        prefs().edit().putString("eqn_notify_radius_official", "4000").commit();
        Activity a = Robolectric.buildActivity(SettingsActivity_fragment.class).setup().get();
        assertEquals("Enabled, 4000 km, vibration, sound", summary(a, "eqn_notify_official_screen"));
        prefs().edit().putString("eqn_system_of_units", "1").commit();
        // Committing the units while the screen is open relabels it at once: 4000 / 1.609 is about
        // 2485.5, shown as 2485 miles.
        assertEquals("Enabled, 2485 miles, vibration, sound", summary(a, "eqn_notify_official_screen"));
        // The sig radius list is relabelled too; its entry at index 11 carries the same label.
        assertEquals("2485 miles", ((ListPreference) find(a, "eqn_notify_radius_sig")).getEntries()[11]);

        prefs().edit().putString("eqn_notify_magnitude", "2.0").commit();
        // 2.0 is accepted silently; 1.5 below brings up the low-magnitude warning.
        assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());
        prefs().edit().putString("eqn_notify_magnitude", "1.5").commit();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(a.getString(R.string.options_low_magnitude), shadowOf(dialog).getMessage().toString());
    }

    @Test
    public void ttsSwitchesNeedPro() {
        // The pro flag lives in the "MainActivity" preferences, not in the default file that the
        // switches use.
        SharedPreferences main = RuntimeEnvironment.getApplication().getSharedPreferences("MainActivity", Context.MODE_PRIVATE);
        String[] switches = {"eqn_tts_eqn", "eqn_tts_manual", "eqn_tts_official"};
        // Every switch is tried on both screens, first without pro and then with it.
        for (boolean pro : new boolean[]{false, true}) {
            main.edit().putBoolean("pro_features", pro).commit();
            for (Class<? extends Activity> screen : List.of(SettingsActivity_fragment.class, SettingsActivity_fragment_o.class)) {
                // Each switch is reset to off before the screen is built, so a click always tries
                // to turn it on.
                for (String key : switches) prefs().edit().putBoolean(key, false).commit();
                Activity a = Robolectric.buildActivity(screen).setup().get();
                for (String key : switches) {
                    // Resetting first keeps a toast from an earlier switch from satisfying the
                    // assertion below.
                    ShadowToast.reset();
                    click(a, key);
                    // The default !pro makes a missing key fail too: without pro the switch must
                    // be stored as false, with pro as true.
                    assertEquals(key, pro, prefs().getBoolean(key, !pro));
                    assertEquals(pro, ((CheckBoxPreference) find(a, key)).isChecked());
                    // Only the refused click shows the pro toast.
                    assertEquals(pro ? null : a.getString(R.string.options_tts_pro), ShadowToast.getTextOfLatestToast());
                }
            }
        }
    }

    @Test
    public void settingsFromOOpenFromMainMenu() {
        Application app = RuntimeEnvironment.getApplication();
        // Fine location is granted to the application before MainActivity starts.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Each pair holds an entry key and the notification channel id that entry must open.
        String[][] channels = {{"eqn_notify_channel_change_settings", "realtime"}, {"eqn_notify_channel_change_settings_manual", "reports"},
                {"eqn_notify_channel_change_settings_official", "official"}, {"chat_notify_channel_change_settings_new_messages", "chat_public"},
                {"chat_notify_channel_change_settings_new_messages_personal", "chat_private"}};
        for (String[] channel : channels) {
            // The channels are created up front so that each id exists in the NotificationManager.
            app.getSystemService(NotificationManager.class).createNotificationChannel(
                    new NotificationChannel(channel[1], channel[1], NotificationManager.IMPORTANCE_DEFAULT));
        }
        prefs().edit().putString("eqn_system_of_units", "1").putString("eqn_notify_radius_manual", "300")
                .putBoolean("eqn_notify_official", false).putBoolean("chat_notify_new_messages_personal", false)
                .putBoolean("provider_usgs", false).commit();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(main).clickMenuItem(R.id.action_settings);
        Intent intent = shadowOf(main).getNextStartedActivity();
        // On this SDK the settings menu item opens the O screen.
        assertEquals(SettingsActivity_fragment_o.class.getName(), intent.getComponent().getClassName());
        // The screen is built from the started intent, so it receives whatever extras MainActivity
        // put in.
        Activity a = Robolectric.buildActivity(SettingsActivity_fragment_o.class, intent).setup().get();
        // Here 300 km reads as 186 miles (300 / 1.609 is about 186.4), and the O summary lists no
        // vibration or sound.
        assertEquals("Enabled, 186 miles", summary(a, "eqn_notify_manual_screen"));
        assertEquals("Disabled", summary(a, "eqn_notify_official_screen"));
        assertEquals("Disabled", summary(a, "eqn_notify_chat_personal_screen"));
        CharSequence agencies = find(a, "eqn_notify_agencies_list").getSummary();
        assertEquals(RED, colour(agencies, "USGS"));
        assertEquals(GREEN, colour(agencies, "UOA"));
        for (String[] channel : channels) {
            // Each entry must open the system settings page of its own channel, with the id passed
            // in EXTRA_CHANNEL_ID.
            click(a, channel[0]);
            Intent settings = shadowOf(a).getNextStartedActivity();
            assertEquals(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS, settings.getAction());
            assertEquals(channel[1], settings.getStringExtra(Settings.EXTRA_CHANNEL_ID));
        }
    }

    @Test
    public void networksListFromAgenciesEntry() {
        ActivityController<SettingsActivity_fragment_o> settings = Robolectric.buildActivity(SettingsActivity_fragment_o.class).setup();
        // The agencies entry starts PreferencesNetworksList, an androidx screen.
        click(settings.get(), "eqn_notify_agencies_list");
        Intent intent = shadowOf(settings.get()).getNextStartedActivity();
        // The settings screen is paused and stopped before the list opens, so that it can be
        // restarted later.
        settings.pause().stop();
        ActivityController<PreferencesNetworksList> list = Robolectric.buildActivity(PreferencesNetworksList.class, intent).setup();
        // The list uses androidx PreferenceFragmentCompat, unlike the framework fragments the
        // settings screens use.
        PreferenceFragmentCompat networks = (PreferenceFragmentCompat) list.get().getSupportFragmentManager().findFragmentById(android.R.id.content);
        Set<String> keys = new HashSet<>();
        for (int i = 0; i < networks.getPreferenceScreen().getPreferenceCount(); i++) {
            androidx.preference.CheckBoxPreference box = (androidx.preference.CheckBoxPreference) networks.getPreferenceScreen().getPreference(i);
            // With no provider_ keys stored, every row is a provider_ checkbox that starts
            // checked.
            assertTrue(box.getKey().startsWith("provider_") && box.isChecked());
            keys.add(box.getKey());
        }
        // A set counts only distinct keys, so a duplicated row cannot reach 22.
        assertEquals(22, keys.size());
        networks.findPreference("provider_ingv").performClick();
        // Clicking a checked box writes false straight into the default file.
        assertFalse(prefs().getBoolean("provider_ingv", true));
        list.pause().stop().destroy();
        // Restarting the settings screen rebuilds the agency summary from the file, so INGV turns
        // RED while JMA stays GREEN.
        settings.restart().resume();
        CharSequence agencies = find(settings.get(), "eqn_notify_agencies_list").getSummary();
        assertEquals(RED, colour(agencies, "INGV"));
        assertEquals(GREEN, colour(agencies, "JMA"));
    }

    @Test
    public void radiusSummaryNamesTheListsLabel() {
        Activity a = Robolectric.buildActivity(SettingsActivity_fragment_o.class).setup().get();
        ListPreference list = (ListPreference) find(a, "eqn_notify_radius_manual");
        // Every value the list offers is tried in turn.
        for (CharSequence value : list.getEntryValues()) {
            prefs().edit().putString("eqn_notify_radius_manual", value.toString()).commit();
            // The expected label is looked up through findIndexOfValue, so the summary must use
            // the list's own entry for the stored value and update on commit while the screen is
            // open.
            assertEquals("Enabled, " + list.getEntries()[list.findIndexOfValue(value.toString())], summary(a, "eqn_notify_manual_screen"));
        }
    }
}
