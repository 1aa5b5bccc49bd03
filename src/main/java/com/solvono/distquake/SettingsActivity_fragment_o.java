/*
 * Runs the app's settings screen. The activity puts a preference fragment, loaded from an XML
 * resource, into its content view, and that fragment keeps several entry summaries in step with
 * the default shared preferences. updateSummaries rebuilds every such summary on each resume, and
 * onSharedPreferenceChanged rebuilds the affected ones when a single key changes. Both paths apply
 * the same radius-label and agency-list rules, so any change to those rules has to be made in both
 * places. Click handlers wired up in onCreate open system channel and location pages, show volume
 * panels, speak test phrases through the one TextToSpeech engine held in a field, and switch
 * spoken alerts off for users without the pro flag.
 */
package com.solvono.distquake;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.FragmentManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.preference.RingtonePreference;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.widget.BaseAdapter;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.File;
import java.util.Locale;

/********************
 * SETTINGS MENU
 ********************/

public class SettingsActivity_fragment_o extends Activity {

    /**
     * Holds the fragment created by the latest onCreate.
     */
    private SettingsFragment settingsFragment;

    /**
     * Builds a new fragment on every call, including recreation after a configuration change. It
     * uses replace rather than add, so any fragment already in the content container is removed
     * first and copies never pile up on top of each other.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        settingsFragment = new SettingsFragment();
        FragmentManager fragmentManager = getFragmentManager();
        // If no fragment manager is returned, no transaction is made and the activity stays blank
        // instead of crashing.
        if (fragmentManager != null) {
            // commit only schedules the transaction, so the fragment's own onCreate, and with it
            // the preference tree and listener registration, runs after this method has returned.
            fragmentManager.beginTransaction().replace(
                    android.R.id.content, settingsFragment).commit();
        }
    }

    /**
     * Runs every time the screen leaves the foreground, including when a system settings page
     * opened from the fragment comes to the front, so both steps below repeat on each pause and
     * not just when the screen closes.
     */
    @Override
    protected void onPause() {
        super.onPause();
        // This is the private store named after MainActivity's simple class name, the same store
        // the fragment reads pro_features from. It is not the default store that the fragment
        // listens to, so this write does not trigger onSharedPreferenceChanged.
        SharedPreferences sharedPreferences = getSharedPreferences(
                MainActivity.class.getSimpleName(), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        // Always writes true and nothing in this code sets it back to false. apply saves
        // asynchronously and does not block the pause.
        editor.putBoolean("eqn_upload_options_v2", true);
        editor.apply();

        // The path is the app's data directory joined with a fixed files subfolder and file name,
        // so the same file is targeted on every pause.
        String filePath = getApplicationInfo().dataDir + "/files/cache_automatic5.txt";
        File file = new File(filePath);
        // delete returns false both when the file cannot be removed and when it simply does not
        // exist. On a pause where nothing was cached, the debug line below is therefore still
        // logged.
        boolean deleted = file.delete();
        if(!deleted) {
            Log.d("EQN", "Cannot delete");
        }
    }

    /**
     * Holds the preference tree and acts as the default store's change listener from its onCreate
     * to its onDestroy. Its tts field holds at most one speech engine at a time, and each test
     * click replaces it.
     */
    public static class SettingsFragment extends PreferenceFragment implements
            SharedPreferences.OnSharedPreferenceChangeListener {

        // TTS
        private TextToSpeech tts;
        /**
         * Copied once in onCreate and never refreshed, so a pro flag that changes while this
         * fragment exists is seen only after the fragment is created again. It stays false if no
         * activity was attached at creation.
         */
        private boolean proFeatures = false;

        /**
         * Only hands the result to the superclass. This fragment handles no request code of its
         * own.
         */
        @Override
        public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
            super.onActivityResult(requestCode, resultCode, data);
        }

        /**
         * The preference tree has to be loaded before anything else, because every findPreference
         * below searches that tree. A key missing from the XML yields null, and its handler is
         * then simply not attached, without any error.
         */
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            // Load the preferences from an XML resource
            addPreferencesFromResource(R.xml.preferences_o);

            // getActivity is null when the fragment is detached. In that case the change listener
            // is never registered and proFeatures keeps its false default for the fragment's whole
            // life.
            Context context = getActivity();
            if(context != null) {
                // Register listener
                PreferenceManager.getDefaultSharedPreferences(context).
                        registerOnSharedPreferenceChangeListener(this);
                SharedPreferences sharedPreferences = context.getSharedPreferences(
                        MainActivity.class.getSimpleName(), Context.MODE_PRIVATE);
                // A missing key counts as a free user, since the default is false.
                proFeatures = sharedPreferences.getBoolean("pro_features", false);
            }

            // The five channel entries each open one notification channel's page in system
            // settings. Their keys must match the XML resource exactly, or the click does nothing.
            Preference eqnChannelChangeSettings = getPreferenceManager().findPreference(
                    "eqn_notify_channel_change_settings");
            if(eqnChannelChangeSettings != null) {
                // Each handler is a method reference to a private method below. Every one of those
                // methods returns true, so the framework treats the click as handled.
                eqnChannelChangeSettings.setOnPreferenceClickListener(this::openRealtimeChannelSettings);
            }
            Preference eqnChannelChangeSettingsManual = getPreferenceManager().findPreference(
                    "eqn_notify_channel_change_settings_manual");
            if(eqnChannelChangeSettingsManual != null) {
                eqnChannelChangeSettingsManual.setOnPreferenceClickListener(this::openReportsChannelSettings);
            }
            Preference eqnChannelChangeSettingsOfficial = getPreferenceManager().findPreference(
                    "eqn_notify_channel_change_settings_official");
            if(eqnChannelChangeSettingsOfficial != null) {
                eqnChannelChangeSettingsOfficial.setOnPreferenceClickListener(this::openOfficialChannelSettings);
            }

            // Chat channels get the same handler pattern, one for public and one for personal
            // messages.
            Preference chatChannelChangeSettings = getPreferenceManager().findPreference(
                    "chat_notify_channel_change_settings_new_messages");
            if(chatChannelChangeSettings != null) {
                chatChannelChangeSettings.setOnPreferenceClickListener(this::openChatPublicChannelSettings);
            }

            Preference chatChannelChangeSettingsPrivate = getPreferenceManager().findPreference(
                    "chat_notify_channel_change_settings_new_messages_personal");
            if(chatChannelChangeSettingsPrivate != null) {
                chatChannelChangeSettingsPrivate.setOnPreferenceClickListener(this::openChatPrivateChannelSettings);
            }

            // The alarm volume entry shows the alarm stream's panel. The three TTS volume entries
            // further down use the music stream instead.
            Preference alarmVolumeSettings = getPreferenceManager()
                    .findPreference("eqn_alarm_volume");
            if(alarmVolumeSettings != null) {
                alarmVolumeSettings.setOnPreferenceClickListener(this::adjustAlarmVolume);
            }

            Preference geolocationSettings = getPreferenceManager()
                    .findPreference("eqn_geolocation_settings");
            if(geolocationSettings != null) {
                // Opens the system location source page; see openLocationSettings.
                geolocationSettings.setOnPreferenceClickListener(this::openLocationSettings);
            }

            // Each of the three test entries creates a new speech engine and speaks a fixed phrase
            // from a string resource once the engine is ready.
            Preference ttsEqn = getPreferenceManager().findPreference("eqn_tts_test_eqn");
            if(ttsEqn != null) {
                ttsEqn.setOnPreferenceClickListener(this::testEqnTts);
            }

            Preference ttsManual = getPreferenceManager().findPreference("eqn_tts_test_manual");
            if(ttsManual != null) {
                ttsManual.setOnPreferenceClickListener(this::testManualTts);
            }

            Preference ttsOfficial = getPreferenceManager().findPreference("eqn_tts_test_official");
            if(ttsOfficial != null) {
                ttsOfficial.setOnPreferenceClickListener(this::testOfficialTts);
            }

            // All three TTS volume entries lead to the same music-stream panel, because the three
            // handlers have identical bodies.
            Preference ttsVolumeEqn = getPreferenceManager().findPreference("eqn_tts_volume_eqn");
            if(ttsVolumeEqn != null) {
                ttsVolumeEqn.setOnPreferenceClickListener(this::adjustEqnVolume);
            }

            Preference ttsVolumeManual = getPreferenceManager().findPreference("eqn_tts_volume_manual");
            if(ttsVolumeManual != null) {
                ttsVolumeManual.setOnPreferenceClickListener(this::adjustManualVolume);
            }

            Preference ttsVolumeOfficial = getPreferenceManager().findPreference("eqn_tts_volume_official");
            if(ttsVolumeOfficial != null) {
                ttsVolumeOfficial.setOnPreferenceClickListener(this::adjustOfficialVolume);
            }

            // These handlers run after each click on the spoken-alert check boxes. For users
            // without the pro flag they force the option back off. For pro users they do nothing,
            // and the toggle stands.
            Preference ttsEqnSwitch = getPreferenceManager().findPreference("eqn_tts_eqn");
            if(ttsEqnSwitch != null) {
                ttsEqnSwitch.setOnPreferenceClickListener(this::disableEqnTts);
            }
            Preference ttsManualSwitch = getPreferenceManager().findPreference("eqn_tts_manual");
            if(ttsManualSwitch != null) {
                ttsManualSwitch.setOnPreferenceClickListener(this::disableManualTts);
            }
            Preference ttsOfficialSwitch = getPreferenceManager().findPreference("eqn_tts_official");
            if(ttsOfficialSwitch != null) {
                ttsOfficialSwitch.setOnPreferenceClickListener(this::disableOfficialTts);

            }
            // Enable the TTS magnitude option for Pro users
            Preference ttsMagnitude = getPreferenceManager().findPreference("eqn_tts_magnitude");
            // Enabling is one-way here: the entry is enabled for pro users and never explicitly
            // disabled, so a free user keeps whatever enabled state the XML resource gives it.
            if(ttsMagnitude != null) {
                if(proFeatures) {
                    ttsMagnitude.setEnabled(true);
                }
            }

            // Prefix section titles with an emoji on Marshmallow and above
            Preference eqnPref = getPreferenceManager().findPreference("eqn_earthquake_notifications");
            // The following six title blocks share one pattern: on API level M (23) and above, the
            // section's string resource gets a code point and a space in front of it. Below that
            // level, the titles keep their XML text.
            if(eqnPref != null) {
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    // The prefix is built with codePointToString because the value lies above
                    // 0xFFFF and cannot be written as a single Java char.
                    eqnPref.setTitle(codePointToString(0x1F514) + " " +
                            getString(R.string.options_notifications1));
                }
            }
            Preference chatPref = getPreferenceManager().findPreference("eqn_chat_notifications");
            if(chatPref != null) {
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    chatPref.setTitle(codePointToString(0x1F514) + " " +
                            getString(R.string.options_notifications2));
                }
            }
            Preference sigPref = getPreferenceManager().findPreference("eqn_sig_notifications");
            if(sigPref != null) {
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    sigPref.setTitle(codePointToString(0x1F514) + " " +
                            getString(R.string.options_notifications3));
                }
            }
            Preference alarmPref = getPreferenceManager().findPreference("eqn_alarms");
            if(alarmPref != null) {
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    // Same pattern as the sections above, but with a different code point for the
                    // alarms section.
                    alarmPref.setTitle(codePointToString(0x1F6A8) + " " +
                            getString(R.string.options_alarms));
                }
            }
            Preference datamapPref = getPreferenceManager().findPreference("eqn_datamap");
            if(datamapPref != null) {
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    // A different code point again, prefixed to the data-section string resource.
                    datamapPref.setTitle(codePointToString(0x1F30F) + " " +
                            getString(R.string.options_data));
                }
            }
            Preference firstTabPref = getPreferenceManager().findPreference("eqn_first_tab");
            if(firstTabPref != null) {
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    // Last title prefix. A missing key, like every other lookup here, is skipped
                    // without error.
                    firstTabPref.setTitle(codePointToString(0x1F947) + " " +
                            getString(R.string.options_firstpage));
                }
            }

        }

        /**
         * Character.toChars returns one char for a code point up to 0xFFFF and a surrogate pair
         * above it. Every value passed in this class is above 0xFFFF, so the result is always a
         * two-char String. An invalid code point makes toChars throw IllegalArgumentException.
         */
        String codePointToString(final int unicodeCodePoint) {
            return new String(Character.toChars(unicodeCodePoint));
        }

        @Override
        public void onPause() {
            // Stops any test phrase still being spoken and releases the engine, so that speech
            // does not go on after the user has left this screen or opened a system page from it.
            if (tts != null) {
                tts.stop();
                tts.shutdown();
            }
            super.onPause();
        }

        /**
         * Summaries are rebuilt from stored values here because the change listener only fires on
         * later changes. Without this step, entries would show their XML text until the user
         * edited something. It runs on first display and again on return from each system page the
         * click handlers open.
         */
        @Override
        public void onResume() {
            super.onResume();
            updateSummaries();
        }

        /**
         * getActivity is still attached at this point in the fragment lifecycle, so the same
         * default store that was registered in onCreate is reached.
         */
        @Override
        public void onDestroy() {
            // Undoes the registration made in onCreate.
            PreferenceManager.getDefaultSharedPreferences(getActivity()).
                    unregisterOnSharedPreferenceChangeListener(this);
            super.onDestroy();
        }

        /**
         * Called by the default store once for each changed key. The checks are separate ifs, not
         * else-ifs, so one key can update several entries. For example, a change to
         * eqn_system_of_units refreshes the manual summary, the official summary and the labels of
         * all five radius lists. The ringtone check and the three sub-screen refreshes at the end
         * run for every key that gets this far.
         */
        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            Context context = getActivity();
            // Changes arriving while the fragment has no activity are dropped entirely, final
            // refreshes included. updateSummaries in onResume brings the summaries up to date
            // later.
            if(context != null) {
                // Warn about a very low magnitude threshold
                if (key.equals("eqn_notify_magnitude")) {
                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
                    // The value is read back from the store rather than taken from the listener's
                    // arguments. "3.5" applies only if the key is absent.
                    String strMagn = prefs.getString("eqn_notify_magnitude", "3.5");
                    // The stored value has to be a decimal string, because Float.parseFloat throws
                    // NumberFormatException on any other text.
                    float minMagnitude = Float.parseFloat(strMagn);
                    // Example: "1.5" parses to 1.5, which is below 2, so the warning appears; "2"
                    // or "2.5" show nothing. The check runs on every change to this key, so each
                    // new low pick warns again.
                    if (minMagnitude < 2) {
                        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
                        dialogBuilder.setMessage(getString(R.string.options_low_magnitude));
                        // Not cancelable, so the back key or a tap outside does not close it. Only
                        // the single negative button closes it, through dismissDialog.
                        dialogBuilder.setCancelable(false);
                        dialogBuilder.setNegativeButton(getString(R.string.main_understood),
                                SettingsFragment::dismissDialog);
                        AlertDialog alertDialog = dialogBuilder.create();
                        alertDialog.show();
                    }
                }
                // eqn_system_of_units is included because the radius label comes from a
                // units-specific array, so the text must change even though the stored radius
                // stays the same.
                if (key.equals("eqn_notify_manual") || key.equals("eqn_notify_radius_manual") ||
                        key.equals("eqn_system_of_units")) {
                    SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
                    // Defaults to true, as in updateSummaries, so an unset switch shows as
                    // enabled.
                    boolean enableManual = preferences.getBoolean("eqn_notify_manual", true);
                    Preference preference = getPreferenceManager().findPreference("eqn_notify_manual_screen");
                    // Only when this entry exists in the tree is its summary replaced and the root
                    // adapter notified, so that the list redraws the new text at once.
                    if (preference != null) {
                        // The enabled summary has two parts, the enabled label and the radius
                        // label, each wrapped in the same font colour and joined by a comma and a
                        // space.
                        if (enableManual) {
                            // Units
                            String units = preferences.getString("eqn_system_of_units", "0");
                            // The units default "0" picks the radius array, and every other stored
                            // units value picks radius_imperial.
                            String radius = preferences.getString("eqn_notify_radius_manual", "0");

                            String summary = "";

                            // Maps the stored radius string to an index in the label arrays: "50"
                            // to 0, "100" to 1 and so on up to "800" to 8, then "1000", "2000",
                            // "4000" and "100000" to 9, 10, 11 and 12. Both arrays must have at
                            // least 13 entries in this same order. Example: radius "300" with
                            // units "0" gives radius[3], while the same radius with units "1"
                            // gives radius_imperial[3].
                            String[] radiusEntries = getResources().getStringArray(R.array.radius);
                            String[] radiusEntriesImp = getResources().getStringArray(R.array.radius_imperial);
                            // The ifs are independent, but the values are distinct, so at most one
                            // of them matches. A value outside the thirteen, such as the default
                            // "0", leaves summary empty, and the entry then reads as the enabled
                            // label, a comma and nothing after it.
                            if (radius.equals("50")) {
                                summary = (units.equals("0")) ? radiusEntries[0]: radiusEntriesImp[0];
                            }
                            if (radius.equals("100")) {
                                summary = (units.equals("0")) ? radiusEntries[1]: radiusEntriesImp[1];
                            }
                            if (radius.equals("200")) {
                                summary = (units.equals("0")) ? radiusEntries[2]: radiusEntriesImp[2];
                            }
                            if (radius.equals("300")) {
                                summary = (units.equals("0")) ? radiusEntries[3]: radiusEntriesImp[3];
                            }
                            if (radius.equals("400")) {
                                summary = (units.equals("0")) ? radiusEntries[4]: radiusEntriesImp[4];
                            }
                            if (radius.equals("500")) {
                                summary = (units.equals("0")) ? radiusEntries[5]: radiusEntriesImp[5];
                            }
                            if (radius.equals("600")) {
                                summary = (units.equals("0")) ? radiusEntries[6]: radiusEntriesImp[6];
                            }
                            if (radius.equals("700")) {
                                summary = (units.equals("0")) ? radiusEntries[7]: radiusEntriesImp[7];
                            }
                            if (radius.equals("800")) {
                                summary = (units.equals("0")) ? radiusEntries[8]: radiusEntriesImp[8];
                            }
                            if (radius.equals("1000")) {
                                summary = (units.equals("0")) ? radiusEntries[9]: radiusEntriesImp[9];
                            }
                            if (radius.equals("2000")) {
                                summary = (units.equals("0")) ? radiusEntries[10]: radiusEntriesImp[10];
                            }
                            if (radius.equals("4000")) {
                                summary = (units.equals("0")) ? radiusEntries[11]: radiusEntriesImp[11];
                            }
                            if (radius.equals("100000")) {
                                // The largest mapped value uses the last index, 12. Adding a
                                // radius to the list means extending both arrays and all four
                                // copies of this table.
                                summary = (units.equals("0")) ? radiusEntries[12]: radiusEntriesImp[12];
                            }

                            // Part2 of the summary
                            Spanned radiusText = Html.fromHtml(
                                    "<font color=#348017>" + summary + "</font>");

                            // TextUtils.concat keeps the spans of each Spanned part, so both parts
                            // keep their font colour. Joining them with + would call toString and
                            // drop the colours.
                            preference.setSummary(TextUtils.concat(
                                    Html.fromHtml("<font color=#348017>" +
                                            getString(R.string.options_enabled) + "</font>"),
                                    ", ",
                                    radiusText
                            ));
                        } else {
                            // When the switch is off, only the disabled label is shown, in the
                            // other font colour, with no radius part.
                            preference.setSummary(Html.fromHtml(
                                    "<font color=#E41B17>" + getString(R.string.options_disabled) +
                                            "</font>"));
                        }
                        ((BaseAdapter) getPreferenceScreen().getRootAdapter()).notifyDataSetChanged();
                    }
                }
                // Same rules as the manual block, driven by the official switch and radius keys
                // and written to the official screen entry. A units change enters both blocks.
                if(key.equals("eqn_notify_official") || key.equals("eqn_notify_radius_official") ||
                        key.equals("eqn_system_of_units")) {
                    SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
                    boolean enableOfficial = preferences.getBoolean("eqn_notify_official", true);

                    Preference preference = getPreferenceManager().findPreference("eqn_notify_official_screen");
                    if (preference != null) {
                        if (enableOfficial) {
                            // Units
                            String units = preferences.getString("eqn_system_of_units", "0");
                            // Reads the official radius key but uses the same thirteen-value index
                            // table as the manual block, so the two copies must stay in step with
                            // each other and with updateSummaries.
                            String radius = preferences.getString("eqn_notify_radius_official", "0");

                            String summary = "";

                            String[] radiusEntries = getResources().getStringArray(R.array.radius);
                            String[] radiusEntriesImp = getResources().getStringArray(R.array.radius_imperial);
                            if (radius.equals("50")) {
                                summary = (units.equals("0")) ? radiusEntries[0]: radiusEntriesImp[0];
                            }
                            if (radius.equals("100")) {
                                summary = (units.equals("0")) ? radiusEntries[1]: radiusEntriesImp[1];
                            }
                            if (radius.equals("200")) {
                                summary = (units.equals("0")) ? radiusEntries[2]: radiusEntriesImp[2];
                            }
                            if (radius.equals("300")) {
                                summary = (units.equals("0")) ? radiusEntries[3]: radiusEntriesImp[3];
                            }
                            if (radius.equals("400")) {
                                summary = (units.equals("0")) ? radiusEntries[4]: radiusEntriesImp[4];
                            }
                            if (radius.equals("500")) {
                                summary = (units.equals("0")) ? radiusEntries[5]: radiusEntriesImp[5];
                            }
                            if (radius.equals("600")) {
                                summary = (units.equals("0")) ? radiusEntries[6]: radiusEntriesImp[6];
                            }
                            if (radius.equals("700")) {
                                summary = (units.equals("0")) ? radiusEntries[7]: radiusEntriesImp[7];
                            }
                            if (radius.equals("800")) {
                                summary = (units.equals("0")) ? radiusEntries[8]: radiusEntriesImp[8];
                            }
                            if (radius.equals("1000")) {
                                summary = (units.equals("0")) ? radiusEntries[9]: radiusEntriesImp[9];
                            }
                            if (radius.equals("2000")) {
                                summary = (units.equals("0")) ? radiusEntries[10]: radiusEntriesImp[10];
                            }
                            if (radius.equals("4000")) {
                                summary = (units.equals("0")) ? radiusEntries[11]: radiusEntriesImp[11];
                            }
                            if (radius.equals("100000")) {
                                summary = (units.equals("0")) ? radiusEntries[12]: radiusEntriesImp[12];
                            }

                            // Part2 of the summary
                            Spanned radiusText = Html.fromHtml(
                                    "<font color=#348017>" + summary + "</font>");

                            preference.setSummary(TextUtils.concat(
                                    Html.fromHtml("<font color=#348017>" +
                                            getString(R.string.options_enabled) + "</font>"),
                                    ", ",
                                    radiusText
                            ));
                        } else {
                            preference.setSummary(Html.fromHtml(
                                    "<font color=#E41B17>" + getString(R.string.options_disabled) +
                                            "</font>"));
                        }
                        ((BaseAdapter) getPreferenceScreen().getRootAdapter()).notifyDataSetChanged();
                    }
                }
                // The personal chat summary has no radius part, only the enabled or disabled
                // label. The switch defaults to true.
                if(key.equals("chat_notify_new_messages_personal")) {
                    SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
                    boolean enablePersonal = preferences.getBoolean("chat_notify_new_messages_personal", true);

                    Preference preference = getPreferenceManager().findPreference("eqn_notify_chat_personal_screen");
                    if (preference != null) {
                        if (enablePersonal) {
                            preference.setSummary(Html.fromHtml(
                                    "<font color=#348017>" + getString(R.string.options_enabled) +
                                            "</font>"));
                        } else {
                            preference.setSummary(Html.fromHtml(
                                    "<font color=#E41B17>" + getString(R.string.options_disabled) +
                                            "</font>"));
                        }
                        ((BaseAdapter) getPreferenceScreen().getRootAdapter()).notifyDataSetChanged();
                    }
                }
                // Swaps the displayed labels of all five radius lists between the two arrays. Only
                // the entries change and the stored values stay as they are, so each list keeps
                // its current selection and shows it in the other unit.
                if (key.equals("eqn_system_of_units")) {
                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
                    String units = prefs.getString("eqn_system_of_units", "0");

                    // Only "0" picks the radius array and any other value picks radius_imperial,
                    // which matches the summary lookup above.
                    if (units.equals("0")) {
                        String[] radiusEntries = getResources().getStringArray(R.array.radius);
                        // Manual
                        ListPreference radiusListPreference = (ListPreference) getPreferenceManager().
                                findPreference("eqn_notify_radius_manual");
                        // Each of these keys must belong to a ListPreference in the XML, because
                        // the cast before this check requires it. Only an absent key, which gives
                        // null, is skipped.
                        if(radiusListPreference != null) {
                            radiusListPreference.setEntries(radiusEntries);
                        }

                        // Official
                        ListPreference radiusListPreferenceOfficial = (ListPreference) getPreferenceManager().
                                findPreference("eqn_notify_radius_official");
                        if (radiusListPreferenceOfficial != null) {
                            radiusListPreferenceOfficial.setEntries(radiusEntries);
                        }

                        /** Alarm options **/
                        // Default
                        ListPreference radiusAlarm = (ListPreference) getPreferenceManager().
                                findPreference("eqn_notify_radius_alarm");
                        // The two alarm radius lists get the same labels. Their summaries are not
                        // rebuilt here, only their entries.
                        if (radiusAlarm != null) {
                            radiusAlarm.setEntries(radiusEntries);
                        }

                        // Strong
                        ListPreference radiusAlarmStrong = (ListPreference) getPreferenceManager().
                                findPreference("eqn_notify_radius_alarm_strong");
                        if (radiusAlarmStrong != null) {
                            radiusAlarmStrong.setEntries(radiusEntries);
                        }

                        /** Significant movement **/
                        ListPreference radiusSigMove = (ListPreference) getPreferenceManager().
                                findPreference("eqn_notify_radius_sig");
                        if (radiusSigMove != null) {
                            radiusSigMove.setEntries(radiusEntries);
                        }

                    } else {
                        // The same five lists get the imperial labels. The two arrays have to line
                        // up index for index with the entry values the lists share.
                        String[] radiusEntries = getResources().getStringArray(R.array.radius_imperial);

                        // Manual
                        ListPreference radiusListPreference = (ListPreference) getPreferenceManager().
                                findPreference("eqn_notify_radius_manual");
                        if(radiusListPreference != null) {
                            radiusListPreference.setEntries(radiusEntries);
                        }

                        // Official
                        ListPreference radiusListPreferenceOfficial = (ListPreference) getPreferenceManager().
                                findPreference("eqn_notify_radius_official");
                        if (radiusListPreferenceOfficial != null) {
                            radiusListPreferenceOfficial.setEntries(radiusEntries);
                        }

                        /** Alarm options **/
                        // Default
                        ListPreference radiusAlarm = (ListPreference) getPreferenceManager().
                                findPreference("eqn_notify_radius_alarm");
                        if (radiusAlarm != null) {
                            radiusAlarm.setEntries(radiusEntries);
                        }

                        // Strong
                        ListPreference radiusAlarmStrong = (ListPreference) getPreferenceManager().
                                findPreference("eqn_notify_radius_alarm_strong");
                        if (radiusAlarmStrong != null) {
                            radiusAlarmStrong.setEntries(radiusEntries);
                        }

                        /** Significant movement **/
                        ListPreference radiusSigMove = (ListPreference) getPreferenceManager().
                                findPreference("eqn_notify_radius_sig");
                        if (radiusSigMove != null) {
                            radiusSigMove.setEntries(radiusEntries);
                        }
                    }
                    // Refresh
                    ((BaseAdapter) getPreferenceScreen().getRootAdapter()).notifyDataSetChanged();
                }
                // Network agencies - Part1
                if (key.contains("provider")) {
                    // This block is entered for any key that contains the substring provider
                    // anywhere, not only for the provider_ keys read below. All 22 agency flags
                    // default to true, so an agency that has never been set counts as on.
                    SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
                    boolean usgs = preferences.getBoolean("provider_usgs", true);
                    boolean emsc = preferences.getBoolean("provider_emsc", true);
                    boolean ingv = preferences.getBoolean("provider_ingv", true);
                    boolean ign = preferences.getBoolean("provider_ign", true);
                    boolean csi = preferences.getBoolean("provider_csi", true);
                    boolean jma = preferences.getBoolean("provider_jma", true);

                    boolean ineter = preferences.getBoolean("provider_ineter", true);
                    boolean ssn = preferences.getBoolean("provider_ssn", true);
                    boolean sgc = preferences.getBoolean("provider_sgc", true);
                    boolean rsn = preferences.getBoolean("provider_rsn", true);
                    boolean csn = preferences.getBoolean("provider_csn", true);
                    boolean funvisis = preferences.getBoolean("provider_funvisis", true);
                    boolean geonet = preferences.getBoolean("provider_geonet", true);
                    boolean inpres = preferences.getBoolean("provider_inpres", true);
                    boolean igepn = preferences.getBoolean("provider_igepn", true);
                    boolean phivolcs = preferences.getBoolean("provider_phivolcs", true);
                    boolean igp = preferences.getBoolean("provider_igp", true);
                    boolean uasd = preferences.getBoolean("provider_uasd", true);
                    boolean rspr = preferences.getBoolean("provider_rspr", true);
                    boolean bdtim = preferences.getBoolean("provider_bdtim", true);
                    boolean ncs = preferences.getBoolean("provider_ncs", true);
                    boolean uoa = preferences.getBoolean("provider_uoa", true);

                    // The summary is built as HTML text: each agency's short label in the enabled
                    // or disabled font colour, in a fixed order from bdtim to usgs, with a comma
                    // and a space after every entry except the last.
                    String summary = "";

                    // The text is assembled only if the agency list entry exists, and the official
                    // sub-screen is refreshed only in that case too.
                    Preference preference = getPreferenceManager().findPreference("eqn_notify_agencies_list");
                    if(preference != null) {
                        // Example: with only csi switched off, the text begins with bdtim in the
                        // enabled colour, then csi in the disabled colour, then csn in the enabled
                        // colour, and it ends with usgs without a trailing separator.
                        if (bdtim) {
                            summary = summary + "<font color=#348017>" + getString(R.string.provider_bdtim_short) +
                                    "</font>, ";
                        } else {
                            summary = summary + "<font color=#E41B17>" + getString(R.string.provider_bdtim_short) +
                                    "</font>, ";
                        }
                        if (csi) {
                            summary = summary + "<font color=#348017>" + getString(R.string.provider_csi_short) +
                                    "</font>, ";
                        } else {
                            summary = summary + "<font color=#E41B17>" + getString(R.string.provider_csi_short) +
                                    "</font>, ";
                        }
                        if (csn) {
                            summary = summary + "<font color=#348017>" + getString(R.string.provider_csn_short) +
                                    "</font>, ";
                        } else {
                            summary = summary + "<font color=#E41B17>" + getString(R.string.provider_csn_short) +
                                    "</font>, ";
                        }
                        if (emsc) {
                            summary = summary + "<font color=#348017>" + getString(R.string.provider_emsc_short) +
                                    "</font>, ";
                        } else {
                            summary = summary + "<font color=#E41B17>" + getString(R.string.provider_emsc_short) +
                                    "</font>, ";
                        }
                        if (funvisis) {
                            summary = summary + "<font color=#348017>" +
                                    getString(R.string.provider_funvisis_short) + "</font>, ";
                        } else {
                            summary = summary + "<font color=#E41B17>" +
                                    getString(R.string.provider_funvisis_short) + "</font>, ";
                        }
                        if (geonet) {
                            summary = summary + "<font color=#348017>" +
                                    getString(R.string.provider_geonet_short) + "</font>, ";
                        } else {
                            summary = summary + "<font color=#E41B17>" +
                                    getString(R.string.provider_geonet_short) + "</font>, ";
                        }
                        if (igepn) {
                            summary = summary + "<font color=#348017>" +
                                    getString(R.string.provider_igepn_short) + "</font>, ";
                        } else {
                            summary = summary + "<font color=#E41B17>" +
                                    getString(R.string.provider_igepn_short) + "</font>, ";
                        }
                        if (igp) {
                            summary = summary + "<font color=#348017>" +
                                    getString(R.string.provider_igp_short) + "</font>, ";
                        } else {
                            summary = summary + "<font color=#E41B17>" +
                                    getString(R.string.provider_igp_short) + "</font>, ";
                        }
                        if (inpres) {
                            summary = summary + "<font color=#348017>" +
                                    getString(R.string.provider_inpres_short) + "</font>, ";
                        } else {
                            summary = summary + "<font color=#E41B17>" +
                                    getString(R.string.provider_inpres_short) + "</font>, ";
                        }
                        if (ign) {
                            summary = summary + "<font color=#348017>" +
                                    getString(R.string.provider_ign_short) + "</font>, ";
                        } else {
                            summary = summary + "<font color=#E41B17>" +
                                    getString(R.string.provider_ign_short) + "</font>, ";
                        }
                        if (ineter) {
                            summary = summary + "<font color=#348017>" +
                                    getString(R.string.provider_ineter_short) + "</font>, ";
                        } else {
                            summary = summary + "<font color=#E41B17>" +
                                    getString(R.string.provider_ineter_short) + "</font>, ";
                        }
                        if (ingv) {
                            summary = summary + "<font color=#348017>" +
                                    getString(R.string.provider_ingv_short) + "</font>, ";
                        } else {
                            summary = summary + "<font color=#E41B17>" +
                                    getString(R.string.provider_ingv_short) + "</font>, ";
                        }
                        if (jma) {
                            summary = summary + "<font color=#348017>" +
                                    getString(R.string.provider_jma_short) + "</font>, ";
                        } else {
                            summary = summary + "<font color=#E41B17>" +
                                    getString(R.string.provider_jma_short) + "</font>, ";
                        }
                        if (ncs) {
                            summary = summary + "<font color=#348017>" +
                                    getString(R.string.provider_ncs_short) + "</font>, ";
                        } else {
                            summary = summary + "<font color=#E41B17>" +
                                    getString(R.string.provider_ncs_short) + "</font>, ";
                        }
                        if (phivolcs) {
                            summary = summary + "<font color=#348017>" +
                                    getString(R.string.provider_phivolcs_short) + "</font>, ";
                        } else {
                            summary = summary + "<font color=#E41B17>" +
                                    getString(R.string.provider_phivolcs_short) + "</font>, ";
                        }
                        if (rsn) {
                            summary = summary + "<font color=#348017>" +
                                    getString(R.string.provider_rsn_short) + "</font>, ";
                        } else {
                            summary = summary + "<font color=#E41B17>" +
                                    getString(R.string.provider_rsn_short) + "</font>, ";
                        }
                        if (rspr) {
                            summary = summary + "<font color=#348017>" +
                                    getString(R.string.provider_rspr_short) + "</font>, ";
                        } else {
                            summary = summary + "<font color=#E41B17>" +
                                    getString(R.string.provider_rspr_short) + "</font>, ";
                        }
                        if (sgc) {
                            summary = summary + "<font color=#348017>" +
                                    getString(R.string.provider_sgc_short) + "</font>, ";
                        } else {
                            summary = summary + "<font color=#E41B17>" +
                                    getString(R.string.provider_sgc_short) + "</font>, ";
                        }
                        if (ssn) {
                            summary = summary + "<font color=#348017>" +
                                    getString(R.string.provider_ssn_short) + "</font>, ";
                        } else {
                            summary = summary + "<font color=#E41B17>" +
                                    getString(R.string.provider_ssn_short) + "</font>, ";
                        }
                        if (uasd) {
                            summary = summary + "<font color=#348017>" +
                                    getString(R.string.provider_uasd_short) + "</font>, ";
                        } else {
                            summary = summary + "<font color=#E41B17>" +
                                    getString(R.string.provider_uasd_short) + "</font>, ";
                        }
                        if (uoa) {
                            summary = summary + "<font color=#348017>" +
                                    getString(R.string.provider_uoa_short) + "</font>, ";
                        } else {
                            summary = summary + "<font color=#E41B17>" +
                                    getString(R.string.provider_uoa_short) + "</font>, ";
                        }
                        // usgs is the last entry and the only one without a trailing separator. An
                        // agency appended after it would need the separator moved onto usgs, in
                        // both copies of this list.
                        if (usgs) {
                            summary = summary + "<font color=#348017>" +
                                    getString(R.string.provider_usgs_short) + "</font>";
                        } else {
                            summary = summary + "<font color=#E41B17>" +
                                    getString(R.string.provider_usgs_short) + "</font>";
                        }
                        // The short labels are inserted into the markup unescaped, so they must
                        // not contain HTML special characters. Html.fromHtml turns the font tags
                        // into colour spans.
                        preference.setSummary(Html.fromHtml(summary));

                        // Official
                        PreferenceScreen officialScreen = (PreferenceScreen)getPreferenceManager().
                                findPreference("eqn_notify_official_screen");

                        // The official sub-screen has its own list adapter, separate from the root
                        // one, so it has to be told to redraw on its own.
                        if (officialScreen != null) { // update the changes in the Activity
                            ((BaseAdapter) officialScreen.getRootAdapter()).notifyDataSetChanged();
                        }
                    }
                }

                // Runs for every key. It looks up the entry for the changed key itself, which is
                // null for keys that are stored but have no entry in the tree.
                Preference preference = getPreferenceManager().findPreference(key);

                // instanceof is false for null, so a key without an entry skips this block.
                if(preference instanceof RingtonePreference) {
                    // This reads from the store passed in by the callback. A removed key gives
                    // null, and the summary is then left as it was.
                    String strRingtonePreference =
                            sharedPreferences.getString(preference.getKey(), null);
                    if (strRingtonePreference != null) {
                        if(strRingtonePreference.startsWith("file://")) {
                            File audioFile = new File(Uri.parse(strRingtonePreference).getPath());
                            Uri audioUri = FileProvider.getUriForFile(context.getApplicationContext(),
                                    context.getPackageName() + ".fileprovider", audioFile);

                            Ringtone ringtone = RingtoneManager.getRingtone(context, audioUri);
                            if (ringtone != null) {
                                String name = ringtone.getTitle(context);
                                preference.setSummary(name);
                            }
                        } else {
                            // Any other value, such as a content URI, is handed to RingtoneManager
                            // exactly as stored.
                            Ringtone ringtone = RingtoneManager.getRingtone(context, Uri.parse(strRingtonePreference));
                            // A silent pick or a sound that no longer exists gives no ringtone,
                            // and the summary is kept.
                            if (ringtone != null) {
                                String name = ringtone.getTitle(context);
                                preference.setSummary(name);
                            }
                        }
                    }
                }
                // These three sub-screens are refreshed after every change that gets this far,
                // whatever the key, so their lists redraw the summaries set above. A key with no
                // matching screen is skipped. The cast requires each key to name a
                // PreferenceScreen.
                PreferenceScreen screen = (PreferenceScreen)getPreferenceManager().
                        findPreference("eqn_earthquake_notifications");
                if (screen != null) { // update the changes in the Activity
                    ((BaseAdapter) screen.getRootAdapter()).notifyDataSetChanged();
                }
                screen = (PreferenceScreen)getPreferenceManager().
                        findPreference("eqn_chat_notifications");
                if (screen != null) { // update the changes in the Activity
                    ((BaseAdapter) screen.getRootAdapter()).notifyDataSetChanged();
                }
                // Refresh alarms
                screen = (PreferenceScreen)getPreferenceManager().
                        findPreference("eqn_alarms");
                if (screen != null) { // update the changes in the Activity
                    ((BaseAdapter) screen.getRootAdapter()).notifyDataSetChanged();
                }
            }
        }

        /**
         * Has the DialogInterface.OnClickListener signature so that it can be passed as a method
         * reference. The which argument is ignored, and any button simply closes the dialog.
         */
        private static void dismissDialog(DialogInterface dialog, int which) {
            dialog.dismiss();
        }

        /**
         * Rebuilds from stored values every summary that onSharedPreferenceChanged maintains key
         * by key: the manual, official and personal chat summaries, the near-alert text, the
         * agency list and the labels of the five radius lists. It does nothing when the fragment
         * has no activity. It reads the store through the application context, which reaches the
         * same default store as the activity does.
         */
        void updateSummaries() {
            Context context = getActivity();
            if(context != null) {
                SharedPreferences sharedPreferences = PreferenceManager.
                        getDefaultSharedPreferences(context.getApplicationContext());
                if (sharedPreferences != null) {
                    // Defaults match the change handler: manual, official and personal chat
                    // switches count as on when unset.
                    boolean enable_manual = sharedPreferences.getBoolean("eqn_notify_manual", true);
                    boolean enable_official = sharedPreferences.getBoolean("eqn_notify_official", true);
                    boolean enable_personal = sharedPreferences.getBoolean("chat_notify_new_messages_personal", true);
                    boolean enable_alarm = sharedPreferences.getBoolean("eqn_notify_alarm", false);

                    // Network agencies
                    boolean usgs = sharedPreferences.getBoolean("provider_usgs", true);
                    boolean emsc = sharedPreferences.getBoolean("provider_emsc", true);
                    boolean ingv = sharedPreferences.getBoolean("provider_ingv", true);
                    boolean ign = sharedPreferences.getBoolean("provider_ign", true);
                    boolean csi = sharedPreferences.getBoolean("provider_csi", true);
                    boolean jma = sharedPreferences.getBoolean("provider_jma", true);

                    boolean ineter = sharedPreferences.getBoolean("provider_ineter", true);
                    boolean ssn = sharedPreferences.getBoolean("provider_ssn", true);
                    boolean sgc = sharedPreferences.getBoolean("provider_sgc", true);
                    boolean rsn = sharedPreferences.getBoolean("provider_rsn", true);
                    boolean csn = sharedPreferences.getBoolean("provider_csn", true);
                    boolean funvisis = sharedPreferences.getBoolean("provider_funvisis", true);

                    boolean geonet = sharedPreferences.getBoolean("provider_geonet", true);
                    boolean inpres = sharedPreferences.getBoolean("provider_inpres", true);
                    boolean igepn = sharedPreferences.getBoolean("provider_igepn", true);

                    boolean phivolcs = sharedPreferences.getBoolean("provider_phivolcs", true);
                    boolean igp = sharedPreferences.getBoolean("provider_igp", true);
                    boolean uasd = sharedPreferences.getBoolean("provider_uasd", true);
                    boolean rspr = sharedPreferences.getBoolean("provider_rspr", true);

                    boolean bdtim = sharedPreferences.getBoolean("provider_bdtim", true);
                    boolean ncs = sharedPreferences.getBoolean("provider_ncs", true);
                    boolean uoa = sharedPreferences.getBoolean("provider_uoa", true);

                    // Radius (main)
                    String radiusManual = sharedPreferences.getString("eqn_notify_radius_manual", "0");
                    // radiusOfficial feeds the official summary and radiusManual the manual one. Both
                    // default to "0", which matches none of the mapped values.
                    String radiusOfficial = sharedPreferences.getString("eqn_notify_radius_official", "0");
                    // One units value decides both the summary labels and the list entries further
                    // down. "0" selects the radius array, and anything else selects
                    // radius_imperial.
                    String units = sharedPreferences.getString("eqn_system_of_units", "0");

                    // The manual summary follows the same enabled/disabled rule and radius index
                    // table as in onSharedPreferenceChanged. Example: manual on, radius "1000" and
                    // units "1" give the enabled label, a comma and radius_imperial[9].
                    Preference preference = getPreferenceManager().findPreference("eqn_notify_manual_screen");
                    if (preference != null) {
                        if (enable_manual) {
                            String summary = "";
                            String[] radiusEntries = getResources().getStringArray(R.array.radius);
                            String[] radiusEntriesImp = getResources().getStringArray(R.array.radius_imperial);
                            if (radiusManual.equals("50")) {
                                summary = (units.equals("0")) ? radiusEntries[0] : radiusEntriesImp[0];
                            }
                            if (radiusManual.equals("100")) {
                                summary = (units.equals("0")) ? radiusEntries[1] : radiusEntriesImp[1];
                            }
                            if (radiusManual.equals("200")) {
                                summary = (units.equals("0")) ? radiusEntries[2] : radiusEntriesImp[2];
                            }
                            if (radiusManual.equals("300")) {
                                summary = (units.equals("0")) ? radiusEntries[3] : radiusEntriesImp[3];
                            }
                            if (radiusManual.equals("400")) {
                                summary = (units.equals("0")) ? radiusEntries[4] : radiusEntriesImp[4];
                            }
                            if (radiusManual.equals("500")) {
                                summary = (units.equals("0")) ? radiusEntries[5] : radiusEntriesImp[5];
                            }
                            if (radiusManual.equals("600")) {
                                summary = (units.equals("0")) ? radiusEntries[6] : radiusEntriesImp[6];
                            }
                            if (radiusManual.equals("700")) {
                                summary = (units.equals("0")) ? radiusEntries[7] : radiusEntriesImp[7];
                            }
                            if (radiusManual.equals("800")) {
                                summary = (units.equals("0")) ? radiusEntries[8] : radiusEntriesImp[8];
                            }
                            if (radiusManual.equals("1000")) {
                                summary = (units.equals("0")) ? radiusEntries[9] : radiusEntriesImp[9];
                            }
                            if (radiusManual.equals("2000")) {
                                summary = (units.equals("0")) ? radiusEntries[10] : radiusEntriesImp[10];
                            }
                            if (radiusManual.equals("4000")) {
                                summary = (units.equals("0")) ? radiusEntries[11] : radiusEntriesImp[11];
                            }
                            if (radiusManual.equals("100000")) {
                                // As in the change handler, an unmatched radius leaves the radius
                                // part empty.
                                summary = (units.equals("0")) ? radiusEntries[12] : radiusEntriesImp[12];
                            }

                            // Part2 of the summary
                            Spanned radiusText = Html.fromHtml(
                                    "<font color=#348017>" + summary + "</font>");

                            preference.setSummary(TextUtils.concat(
                                    Html.fromHtml("<font color=#348017>" +
                                            getString(R.string.options_enabled) + "</font>"),
                                    ", ",
                                    radiusText
                            ));
                        } else {
                            preference.setSummary(Html.fromHtml(
                                    "<font color=#E41B17>" + getString(R.string.options_disabled) +
                                            "</font>"));
                        }
                    }
                    // The official summary is built the same way, but from radiusOfficial and the
                    // official switch.
                    preference = getPreferenceManager().findPreference("eqn_notify_official_screen");
                    if (preference != null) {
                        if (enable_official) {
                            String summary = "";
                            String[] radiusEntries = getResources().getStringArray(R.array.radius);
                            String[] radiusEntriesImp = getResources().getStringArray(R.array.radius_imperial);
                            if (radiusOfficial.equals("50")) {
                                summary = (units.equals("0")) ? radiusEntries[0] : radiusEntriesImp[0];
                            }
                            if (radiusOfficial.equals("100")) {
                                summary = (units.equals("0")) ? radiusEntries[1] : radiusEntriesImp[1];
                            }
                            if (radiusOfficial.equals("200")) {
                                summary = (units.equals("0")) ? radiusEntries[2] : radiusEntriesImp[2];
                            }
                            if (radiusOfficial.equals("300")) {
                                summary = (units.equals("0")) ? radiusEntries[3] : radiusEntriesImp[3];
                            }
                            if (radiusOfficial.equals("400")) {
                                summary = (units.equals("0")) ? radiusEntries[4] : radiusEntriesImp[4];
                            }
                            if (radiusOfficial.equals("500")) {
                                summary = (units.equals("0")) ? radiusEntries[5] : radiusEntriesImp[5];
                            }
                            if (radiusOfficial.equals("600")) {
                                summary = (units.equals("0")) ? radiusEntries[6] : radiusEntriesImp[6];
                            }
                            if (radiusOfficial.equals("700")) {
                                summary = (units.equals("0")) ? radiusEntries[7] : radiusEntriesImp[7];
                            }
                            if (radiusOfficial.equals("800")) {
                                summary = (units.equals("0")) ? radiusEntries[8] : radiusEntriesImp[8];
                            }
                            if (radiusOfficial.equals("1000")) {
                                summary = (units.equals("0")) ? radiusEntries[9] : radiusEntriesImp[9];
                            }
                            if (radiusOfficial.equals("2000")) {
                                summary = (units.equals("0")) ? radiusEntries[10] : radiusEntriesImp[10];
                            }
                            if (radiusOfficial.equals("4000")) {
                                summary = (units.equals("0")) ? radiusEntries[11] : radiusEntriesImp[11];
                            }
                            if (radiusOfficial.equals("100000")) {
                                summary = (units.equals("0")) ? radiusEntries[12] : radiusEntriesImp[12];
                            }

                            // Part2 of the summary
                            Spanned radiusText = Html.fromHtml(
                                    "<font color=#348017>" + summary + "</font>");

                            preference.setSummary(TextUtils.concat(
                                    Html.fromHtml("<font color=#348017>" +
                                            getString(R.string.options_enabled) + "</font>"),
                                    ", ",
                                    radiusText
                            ));
                        } else {
                            preference.setSummary(Html.fromHtml(
                                    "<font color=#E41B17>" + getString(R.string.options_disabled) +
                                            "</font>"));
                        }
                    }
                    // The personal chat entry gets a label only, with no radius part.
                    preference = getPreferenceManager().findPreference("eqn_notify_chat_personal_screen");
                    if (preference != null) {
                        if (enable_personal) {
                            preference.setSummary(Html.fromHtml(
                                    "<font color=#348017>" + getString(R.string.options_enabled) +
                                            "</font>"));
                        } else {
                            preference.setSummary(Html.fromHtml(
                                    "<font color=#E41B17>" + getString(R.string.options_disabled) +
                                            "</font>"));
                        }
                    }
                    // Near
                    preference = getPreferenceManager().findPreference("eqn_notify_near");
                    // The near-alert text depends only on units; the entry's own stored value is
                    // not read here.
                    if (preference != null) {
                        if (units.equals("0")) {
                            preference.setSummary(getString(R.string.options_near_alert));
                        } else {
                            preference.setSummary(getString(R.string.options_near_alert_mi));
                        }
                    }

                    // Network agencies - Part2
                    String summary = "";

                    // Same colours, separator rule and closing entry as the agencies summary built
                    // in onSharedPreferenceChanged.
                    preference = getPreferenceManager().findPreference("eqn_notify_agencies_list");
                    // The text is rebuilt from the empty string on each call, so nothing from an
                    // earlier call carries over.
                    if(preference != null) {
                        if (bdtim) {
                            summary = summary + "<font color=#348017>" + getString(R.string.provider_bdtim_short) +
                                    "</font>, ";
                        } else {
                            summary = summary + "<font color=#E41B17>" + getString(R.string.provider_bdtim_short) +
                                    "</font>, ";
                        }
                        if (csi) {
                            summary = summary + "<font color=#348017>" + getString(R.string.provider_csi_short) +
                                    "</font>, ";
                        } else {
                            summary = summary + "<font color=#E41B17>" + getString(R.string.provider_csi_short) +
                                    "</font>, ";
                        }
                        if (csn) {
                            summary = summary + "<font color=#348017>" + getString(R.string.provider_csn_short) +
                                    "</font>, ";
                        } else {
                            summary = summary + "<font color=#E41B17>" + getString(R.string.provider_csn_short) +
                                    "</font>, ";
                        }
                        if (emsc) {
                            summary = summary + "<font color=#348017>" +
                                    getString(R.string.provider_emsc_short) + "</font>, ";
                        } else {
                            summary = summary + "<font color=#E41B17>" +
                                    getString(R.string.provider_emsc_short) + "</font>, ";
                        }
                        if (funvisis) {
                            summary = summary + "<font color=#348017>" +
                                    getString(R.string.provider_funvisis_short) + "</font>, ";
                        } else {
                            summary = summary + "<font color=#E41B17>" +
                                    getString(R.string.provider_funvisis_short) + "</font>, ";
                        }
                        if (geonet) {
                            summary = summary + "<font color=#348017>" +
                                    getString(R.string.provider_geonet_short) + "</font>, ";
                        } else {
                            summary = summary + "<font color=#E41B17>" +
                                    getString(R.string.provider_geonet_short) + "</font>, ";
                        }
                        if (igepn) {
                            summary = summary + "<font color=#348017>" +
                                    getString(R.string.provider_igepn_short) + "</font>, ";
                        } else {
                            summary = summary + "<font color=#E41B17>" +
                                    getString(R.string.provider_igepn_short) + "</font>, ";
                        }
                        if (igp) {
                            summary = summary + "<font color=#348017>" +
                                    getString(R.string.provider_igp_short) + "</font>, ";
                        } else {
                            summary = summary + "<font color=#E41B17>" +
                                    getString(R.string.provider_igp_short) + "</font>, ";
                        }
                        if (inpres) {
                            summary = summary + "<font color=#348017>" +
                                    getString(R.string.provider_inpres_short) + "</font>, ";
                        } else {
                            summary = summary + "<font color=#E41B17>" +
                                    getString(R.string.provider_inpres_short) + "</font>, ";
                        }
                        if (ign) {
                            summary = summary + "<font color=#348017>" +
                                    getString(R.string.provider_ign_short) + "</font>, ";
                        } else {
                            summary = summary + "<font color=#E41B17>" +
                                    getString(R.string.provider_ign_short) + "</font>, ";
                        }
                        if (ineter) {
                            summary = summary + "<font color=#348017>" +
                                    getString(R.string.provider_ineter_short) + "</font>, ";
                        } else {
                            summary = summary + "<font color=#E41B17>" +
                                    getString(R.string.provider_ineter_short) + "</font>, ";
                        }
                        if (ingv) {
                            summary = summary + "<font color=#348017>" +
                                    getString(R.string.provider_ingv_short) + "</font>, ";
                        } else {
                            summary = summary + "<font color=#E41B17>" +
                                    getString(R.string.provider_ingv_short) + "</font>, ";
                        }
                        if (jma) {
                            summary = summary + "<font color=#348017>" +
                                    getString(R.string.provider_jma_short) + "</font>, ";
                        } else {
                            summary = summary + "<font color=#E41B17>" +
                                    getString(R.string.provider_jma_short) + "</font>, ";
                        }
                        if (ncs) {
                            summary = summary + "<font color=#348017>" +
                                    getString(R.string.provider_ncs_short) + "</font>, ";
                        } else {
                            summary = summary + "<font color=#E41B17>" +
                                    getString(R.string.provider_ncs_short) + "</font>, ";
                        }
                        if (phivolcs) {
                            summary = summary + "<font color=#348017>" +
                                    getString(R.string.provider_phivolcs_short) + "</font>, ";
                        } else {
                            summary = summary + "<font color=#E41B17>" +
                                    getString(R.string.provider_phivolcs_short) + "</font>, ";
                        }
                        if (rsn) {
                            summary = summary + "<font color=#348017>" +
                                    getString(R.string.provider_rsn_short) + "</font>, ";
                        } else {
                            summary = summary + "<font color=#E41B17>" +
                                    getString(R.string.provider_rsn_short) + "</font>, ";
                        }
                        if (rspr) {
                            summary = summary + "<font color=#348017>" +
                                    getString(R.string.provider_rspr_short) + "</font>, ";
                        } else {
                            summary = summary + "<font color=#E41B17>" +
                                    getString(R.string.provider_rspr_short) + "</font>, ";
                        }
                        if (sgc) {
                            summary = summary + "<font color=#348017>" +
                                    getString(R.string.provider_sgc_short) + "</font>, ";
                        } else {
                            summary = summary + "<font color=#E41B17>" +
                                    getString(R.string.provider_sgc_short) + "</font>, ";
                        }
                        if (ssn) {
                            summary = summary + "<font color=#348017>" +
                                    getString(R.string.provider_ssn_short) + "</font>, ";
                        } else {
                            summary = summary + "<font color=#E41B17>" +
                                    getString(R.string.provider_ssn_short) + "</font>, ";
                        }
                        if (uasd) {
                            summary = summary + "<font color=#348017>" +
                                    getString(R.string.provider_uasd_short) + "</font>, ";
                        } else {
                            summary = summary + "<font color=#E41B17>" +
                                    getString(R.string.provider_uasd_short) + "</font>, ";
                        }
                        if (uoa) {
                            summary = summary + "<font color=#348017>" +
                                    getString(R.string.provider_uoa_short) + "</font>, ";
                        } else {
                            summary = summary + "<font color=#E41B17>" +
                                    getString(R.string.provider_uoa_short) + "</font>, ";
                        }
                        // usgs closes the list without a separator, as in the change handler.
                        if (usgs) {
                            summary = summary + "<font color=#348017>" +
                                    getString(R.string.provider_usgs_short) + "</font>";
                        } else {
                            summary = summary + "<font color=#E41B17>" +
                                    getString(R.string.provider_usgs_short) + "</font>";
                        }
                        // Unlike the change handler, no adapter is notified after setting this
                        // summary.
                        preference.setSummary(Html.fromHtml(summary));
                    }

                    // Radius entries in the selected system of units
                    if (units.equals("0")) {
                        // This is the same label swap as in the units branch of
                        // onSharedPreferenceChanged. It is applied on every resume, so the lists
                        // show the right unit even if units changed while this fragment was not
                        // listening.
                        String[] radiusEntries = getResources().getStringArray(R.array.radius);
                        // Manual
                        ListPreference radiusListPreference = (ListPreference) getPreferenceManager().
                                findPreference("eqn_notify_radius_manual");
                        if(radiusListPreference != null) {
                            radiusListPreference.setEntries(radiusEntries);
                        }

                        // Official
                        ListPreference radiusListPreferenceOfficial = (ListPreference) getPreferenceManager().
                                findPreference("eqn_notify_radius_official");
                        if (radiusListPreferenceOfficial != null) {
                            radiusListPreferenceOfficial.setEntries(radiusEntries);
                        }

                        /** Alarm options **/
                        // Default
                        ListPreference radiusAlarm = (ListPreference) getPreferenceManager().
                                findPreference("eqn_notify_radius_alarm");
                        if (radiusAlarm != null) {
                            radiusAlarm.setEntries(radiusEntries);
                        }

                        // Strong
                        ListPreference radiusAlarmStrong = (ListPreference) getPreferenceManager().
                                findPreference("eqn_notify_radius_alarm_strong");
                        if (radiusAlarmStrong != null) {
                            radiusAlarmStrong.setEntries(radiusEntries);
                        }

                        /** Significant movement **/
                        ListPreference radiusSigMove = (ListPreference) getPreferenceManager().
                                findPreference("eqn_notify_radius_sig");
                        if (radiusSigMove != null) {
                            radiusSigMove.setEntries(radiusEntries);
                        }
                    } else {
                        // Any units value other than "0" ends up here.
                        String[] radiusEntries = getResources().getStringArray(R.array.radius_imperial);
                        // Manual
                        ListPreference radiusListPreference = (ListPreference) getPreferenceManager().
                                findPreference("eqn_notify_radius_manual");
                        if(radiusListPreference != null) {
                            radiusListPreference.setEntries(radiusEntries);
                        }

                        // Official
                        ListPreference radiusListPreferenceOfficial = (ListPreference) getPreferenceManager().
                                findPreference("eqn_notify_radius_official");
                        if (radiusListPreferenceOfficial != null) {
                            radiusListPreferenceOfficial.setEntries(radiusEntries);
                        }

                        /** Alarm options **/
                        // Default
                        ListPreference radiusAlarm = (ListPreference) getPreferenceManager().
                                findPreference("eqn_notify_radius_alarm");
                        if (radiusAlarm != null) {
                            radiusAlarm.setEntries(radiusEntries);
                        }

                        // Strong
                        ListPreference radiusAlarmStrong = (ListPreference) getPreferenceManager().
                                findPreference("eqn_notify_radius_alarm_strong");
                        if (radiusAlarmStrong != null) {
                            radiusAlarmStrong.setEntries(radiusEntries);
                        }

                        /** Significant movement **/
                        ListPreference radiusSigMove = (ListPreference) getPreferenceManager().
                                findPreference("eqn_notify_radius_sig");
                        if (radiusSigMove != null) {
                            radiusSigMove.setEntries(radiusEntries);
                        }
                    }
                }
            }
        }

        // Notification channel settings: private chat messages
        private boolean openChatPrivateChannelSettings(Preference preference) {
            // The channel is looked up by the id held in a string resource. If no channel with
            // that id exists, nothing opens and the click still counts as handled.
            NotificationManager notificationManager = (NotificationManager) getActivity().
                    getSystemService(Context.NOTIFICATION_SERVICE);
            if(notificationManager != null) {
                NotificationChannel notificationChannel = notificationManager.getNotificationChannel(
                        getString(R.string.channel_chat_private));
                if (notificationChannel != null) {
                    // ACTION_CHANNEL_NOTIFICATION_SETTINGS needs both the channel id and the app
                    // package extras to open the page of that single channel in system settings.
                    Intent intent = new Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS);
                    intent.putExtra(Settings.EXTRA_CHANNEL_ID, notificationChannel.getId());
                    intent.putExtra(Settings.EXTRA_APP_PACKAGE, getActivity().getApplication().getPackageName());
                    startActivity(intent);
                }
            }
            // Returning true tells the preference framework that the click was handled.
            return true;
        }

        // Notification channel settings: public chat messages
        private boolean openChatPublicChannelSettings(Preference preference) {
            // Same steps as for the private chat channel, using the public chat channel id.
            NotificationManager notificationManager = (NotificationManager) getActivity().
                    getSystemService(Context.NOTIFICATION_SERVICE);
            if(notificationManager != null) {
                NotificationChannel notificationChannel = notificationManager.getNotificationChannel(
                        getString(R.string.channel_chat_public));
                if (notificationChannel != null) {
                    Intent intent = new Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS);
                    intent.putExtra(Settings.EXTRA_CHANNEL_ID, notificationChannel.getId());
                    intent.putExtra(Settings.EXTRA_APP_PACKAGE, getActivity().getApplication().getPackageName());
                    startActivity(intent);
                }
            }
            return true;
        }

        // Notification channel settings: realtime detections
        private boolean openRealtimeChannelSettings(Preference preference) {
            // Same steps, using the realtime channel id.
            NotificationManager notificationManager = (NotificationManager) getActivity().
                    getSystemService(Context.NOTIFICATION_SERVICE);
            if(notificationManager != null) {
                NotificationChannel notificationChannel = notificationManager.getNotificationChannel(
                        getString(R.string.channel_realtime));
                if (notificationChannel != null) {
                    Intent intent = new Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS);
                    intent.putExtra(Settings.EXTRA_CHANNEL_ID, notificationChannel.getId());
                    intent.putExtra(Settings.EXTRA_APP_PACKAGE, getActivity().getApplication().getPackageName());
                    startActivity(intent);
                }
            }
            return true;
        }

        // Notification channel settings: official earthquakes
        private boolean openOfficialChannelSettings(Preference preference) {
            // Same steps, using the official channel id.
            NotificationManager notificationManager = (NotificationManager) getActivity().
                    getSystemService(Context.NOTIFICATION_SERVICE);
            if(notificationManager != null) {
                NotificationChannel notificationChannel = notificationManager.getNotificationChannel(
                        getString(R.string.channel_official));
                if (notificationChannel != null) {
                    Intent intent = new Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS);
                    intent.putExtra(Settings.EXTRA_CHANNEL_ID, notificationChannel.getId());
                    intent.putExtra(Settings.EXTRA_APP_PACKAGE, getActivity().getApplication().getPackageName());
                    startActivity(intent);
                }
            }
            return true;
        }

        // Notification channel settings: manual reports
        private boolean openReportsChannelSettings(Preference preference) {
            // Same steps, using the reports channel id.
            NotificationManager notificationManager = (NotificationManager) getActivity().
                    getSystemService(Context.NOTIFICATION_SERVICE);
            if(notificationManager != null) {
                NotificationChannel notificationChannel = notificationManager.getNotificationChannel(
                        getString(R.string.channel_reports));
                if (notificationChannel != null) {
                    Intent intent = new Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS);
                    intent.putExtra(Settings.EXTRA_CHANNEL_ID, notificationChannel.getId());
                    intent.putExtra(Settings.EXTRA_APP_PACKAGE, getActivity().getApplication().getPackageName());
                    startActivity(intent);
                }
            }
            return true;
        }

        /**
         * TTS
         */
        private boolean testEqnTts(Preference preference) {

            // The previous test engine is stopped and released first, so it is not left bound, and
            // as a stopped engine it reports no completion that would shut down the new one.
            if (tts != null) {
                tts.stop();
                tts.shutdown();
            }
            // Initialize
            tts = new TextToSpeech(getActivity(), this::speakNetworkTest);
            // The listener is attached right after construction, before the engine can speak, so
            // it covers the single test utterance.
            tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
                @Override
                public void onDone(String utteranceId) {
                    // After the test phrase finishes, the engine in the field is stopped and
                    // released, so it does not stay bound after one utterance.
                    if (tts != null) {
                        tts.stop();
                        tts.shutdown();
                    }
                }
                @Override
                public void onError(String utteranceId) {
                    // An utterance that fails is cleaned up the same way as one that finishes.
                    if (tts != null) {
                        tts.stop();
                        tts.shutdown();
                    }
                }
                // Required by the abstract class. Nothing happens when speech starts.
                @Override
                public void onStart(String utteranceId) {
                }
            });
            return true;
        }

        /**
         * Same engine lifecycle as testEqnTts, but it speaks the official test phrase through
         * speakOfficialTest.
         */
        private boolean testOfficialTts(Preference preference) {
            if (tts != null) {
                tts.stop();
                tts.shutdown();
            }
            // Initialize
            tts = new TextToSpeech(getActivity(), this::speakOfficialTest);
            tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
                @Override
                public void onDone(String utteranceId) {
                    if (tts != null) {
                        tts.stop();
                        tts.shutdown();
                    }
                }
                @Override
                public void onError(String utteranceId) {
                    if (tts != null) {
                        tts.stop();
                        tts.shutdown();
                    }
                }
                @Override
                public void onStart(String utteranceId) {
                }
            });
            return true;
        }

        /**
         * Same engine lifecycle as testEqnTts, but it speaks the manual test phrase through
         * speakManualTest.
         */
        private boolean testManualTts(Preference preference) {
            if (tts != null) {
                tts.stop();
                tts.shutdown();
            }
            // Initialize
            tts = new TextToSpeech(getActivity(), this::speakManualTest);
            tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
                @Override
                public void onDone(String utteranceId) {
                    if (tts != null) {
                        tts.stop();
                        tts.shutdown();
                    }
                }
                @Override
                public void onError(String utteranceId) {
                    if (tts != null) {
                        tts.stop();
                        tts.shutdown();
                    }
                }
                @Override
                public void onStart(String utteranceId) {
                }
            });
            return true;
        }

        /**
         * Init callback for the engine created in testEqnTts. Any status other than ERROR counts
         * as ready. It reads tts from the field, so it speaks through whichever engine the field
         * holds when the callback runs.
         */
        private void speakNetworkTest(int status) {
            if (status != TextToSpeech.ERROR) {
                // The language code comes from the current_language string resource. Each
                // recognised code sets one locale, and an unrecognised code leaves the engine's
                // default language.
                String curLanguage = getString(R.string.current_language);

                if(curLanguage.equals("eng")) {
                    tts.setLanguage(Locale.ENGLISH);
                }
                if(curLanguage.equals("ita")) {
                    tts.setLanguage(Locale.ITALIAN);
                }
                if(curLanguage.equals("es")) {
                    Locale locale = new Locale("es");
                    tts.setLanguage(locale);
                }
                if(curLanguage.equals("tr")) {
                    Locale locale = new Locale("tr");
                    tts.setLanguage(locale);
                }
                if(curLanguage.equals("el")) {
                    Locale locale = new Locale("el");
                    tts.setLanguage(locale);
                }
                if(curLanguage.equals("fr")) {
                    Locale locale = new Locale("fr");
                    tts.setLanguage(locale);
                }
                if(curLanguage.equals("in")) {
                    Locale locale = new Locale("in");
                    tts.setLanguage(locale);
                }
                if(curLanguage.equals("hr")) {
                    // Only this code sets a country as well as a language.
                    Locale locale = new Locale( "hr", "HR");
                    tts.setLanguage(locale);
                }

                // A speech rate of 1 is the normal rate. QUEUE_FLUSH drops anything still queued
                // on this engine, and the utterance id "tts" is the id that onDone and onError
                // receive.
                tts.setSpeechRate(1f);
                tts.speak(getString(R.string.options_tts_test_network), TextToSpeech.QUEUE_FLUSH,
                        null, "tts");
            }
        }

        /**
         * Init callback for the engine from testOfficialTest. It uses the same language table and
         * rate as speakNetworkTest and only the spoken phrase differs.
         */
        private void speakOfficialTest(int status) {
            if (status != TextToSpeech.ERROR) {
                String curLanguage = getString(R.string.current_language);

                if (curLanguage.equals("eng")) {
                    tts.setLanguage(Locale.ENGLISH);
                }
                if (curLanguage.equals("ita")) {
                    tts.setLanguage(Locale.ITALIAN);
                }
                if (curLanguage.equals("es")) {
                    Locale locale = new Locale("es");
                    tts.setLanguage(locale);
                }
                if (curLanguage.equals("tr")) {
                    Locale locale = new Locale("tr");
                    tts.setLanguage(locale);
                }
                if (curLanguage.equals("el")) {
                    Locale locale = new Locale("el");
                    tts.setLanguage(locale);
                }
                if (curLanguage.equals("fr")) {
                    Locale locale = new Locale("fr");
                    tts.setLanguage(locale);
                }
                if (curLanguage.equals("in")) {
                    Locale locale = new Locale("in");
                    tts.setLanguage(locale);
                }
                if (curLanguage.equals("hr")) {
                    Locale locale = new Locale( "hr", "HR");
                    tts.setLanguage(locale);
                }
                tts.setSpeechRate(1f);
                tts.speak(getString(R.string.options_tts_test_official), TextToSpeech.QUEUE_FLUSH, null,
                        "tts");
            }
        }

        /**
         * Init callback for the engine from testManualTts. It uses the same language table and
         * rate, with the manual test phrase.
         */
        private void speakManualTest(int status) {
            if (status != TextToSpeech.ERROR) {
                String curLanguage = getString(R.string.current_language);
                if(curLanguage.equals("eng")) {
                    tts.setLanguage(Locale.ENGLISH);
                }
                if(curLanguage.equals("ita")) {
                    tts.setLanguage(Locale.ITALIAN);
                }
                if(curLanguage.equals("es")) {
                    Locale locale = new Locale("es");
                    tts.setLanguage(locale);
                }
                if(curLanguage.equals("tr")) {
                    Locale locale = new Locale("tr");
                    tts.setLanguage(locale);
                }
                if(curLanguage.equals("el")) {
                    Locale locale = new Locale("el");
                    tts.setLanguage(locale);
                }
                if(curLanguage.equals("fr")) {
                    Locale locale = new Locale("fr");
                    tts.setLanguage(locale);
                }
                if(curLanguage.equals("in")) {
                    Locale locale = new Locale("in");
                    tts.setLanguage(locale);
                }
                if(curLanguage.equals("hr")) {
                    Locale locale = new Locale( "hr", "HR");
                    tts.setLanguage(locale);
                }

                tts.setSpeechRate(1f);
                tts.speak(getString(R.string.options_tts_test_manual), TextToSpeech.QUEUE_FLUSH, null,
                        "tts");
            }
        }

        /**
         * ADJUST_SAME leaves the music stream's level unchanged, and FLAG_SHOW_UI makes the system
         * show the volume panel for that stream so the user can adjust it there. The music stream
         * is TextToSpeech's default output stream.
         */
        private boolean adjustOfficialVolume(Preference preference) {
            Activity activity = getActivity();
            if(activity != null) {
                AudioManager audioManager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
                if(audioManager != null) {
                    audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_SAME,
                            AudioManager.FLAG_SHOW_UI);
                }
            }
            return true;
        }

        /**
         * Identical to adjustOfficialVolume: it shows the music stream panel without changing the
         * level.
         */
        private boolean adjustManualVolume(Preference preference) {
            Activity activity = getActivity();
            if(activity != null) {
                AudioManager audioManager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
                if(audioManager != null) {
                    audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_SAME,
                            AudioManager.FLAG_SHOW_UI);
                }
            }
            return true;
        }

        /**
         * Identical to the other two TTS volume handlers.
         */
        private boolean adjustEqnVolume(Preference preference) {
            Activity activity = getActivity();
            if(activity != null) {
                AudioManager audioManager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
                if(audioManager != null) {
                    audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_SAME,
                            AudioManager.FLAG_SHOW_UI);
                }
            }
            return true;
        }

        /**
         * Runs after the check box's own click handling has already toggled and saved it. For a
         * free user it then writes false to the store, unchecks the box and shows the pro message
         * for the long duration, centred on screen. Pro users get no change and the toggle stands.
         */
        private boolean disableOfficialTts(Preference preference) {
            if(!proFeatures) {
                Activity activity = getActivity();
                if(activity != null) {
                    SharedPreferences sharedPreferences = PreferenceManager.
                            getDefaultSharedPreferences(activity);
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    editor.putBoolean("eqn_tts_official", false);
                    editor.apply();
                    // The incoming parameter is overwritten by a fresh lookup of the same key. The
                    // cast requires that key to belong to a CheckBoxPreference.
                    preference = getPreferenceManager().findPreference("eqn_tts_official");
                    if(preference != null) {
                        CheckBoxPreference checkBoxPreference = (CheckBoxPreference) preference;
                        // setChecked also saves false and redraws the box, so the value written
                        // through the editor above is written a second time.
                        checkBoxPreference.setChecked(false);
                    }
                    Toast toast = Toast.makeText(activity, getString(R.string.options_tts_pro),
                            Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER,0,0);
                    toast.show();
                }
            }
            return true;
        }

        /**
         * Same rule as disableOfficialTts, applied to the manual spoken-alert key.
         */
        private boolean disableManualTts(Preference preference) {
            if(!proFeatures) {
                Activity activity = getActivity();
                if(activity != null) {
                    SharedPreferences sharedPreferences = PreferenceManager.
                            getDefaultSharedPreferences(activity);
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    editor.putBoolean("eqn_tts_manual", false);
                    editor.apply();
                    preference = getPreferenceManager().findPreference("eqn_tts_manual");
                    if(preference != null) {
                        CheckBoxPreference checkBoxPreference = (CheckBoxPreference) preference;
                        checkBoxPreference.setChecked(false);
                    }
                    Toast toast = Toast.makeText(activity, getString(R.string.options_tts_pro),
                            Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER,0,0);
                    toast.show();
                }
            }
            return true;
        }

        /**
         * Same rule as disableOfficialTts, applied to the eqn spoken-alert key.
         */
        private boolean disableEqnTts(Preference preference) {
            if(!proFeatures) {
                Activity activity = getActivity();
                if(activity != null) {
                    SharedPreferences sharedPreferences = PreferenceManager.
                            getDefaultSharedPreferences(activity);
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    editor.putBoolean("eqn_tts_eqn", false);
                    editor.apply();

                    preference = getPreferenceManager().findPreference("eqn_tts_eqn");
                    if(preference != null) {
                        CheckBoxPreference checkBoxPreference = (CheckBoxPreference) preference;
                        checkBoxPreference.setChecked(false);
                    }
                    Toast toast = Toast.makeText(activity, getString(R.string.options_tts_pro),
                            Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER,0,0);
                    toast.show();
                }
            }
            return true;
        }

        /**
         * Opens the system location source page. FLAG_ACTIVITY_NEW_TASK starts it in a new task.
         * startActivity throws ActivityNotFoundException if no app on the device handles this
         * action.
         */
        private boolean openLocationSettings(Preference preference) {
            // Via Settings
            Intent intent = new Intent();
            intent.setAction(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);

            return true;
        }

        /**
         * Unlike the three TTS volume handlers, this one shows the alarm stream's panel. The level
         * itself is left as it is, so the user sets it in that panel.
         */
        private boolean adjustAlarmVolume(Preference preference) {
            Activity activity = getActivity();
            if(activity != null) {
                AudioManager audioManager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
                if(audioManager != null) {
                    audioManager.adjustStreamVolume(AudioManager.STREAM_ALARM, AudioManager.ADJUST_SAME,
                            AudioManager.FLAG_SHOW_UI);
                }
            }
            return true;
        }
    }
}
