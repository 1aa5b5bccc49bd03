/*
 * Builds the app's settings screen from an XML preference resource, attaches click handlers to
 * individual entries, and keeps each entry's summary in step with the stored values. Clicks open
 * the system ringtone picker, show a volume panel, speak a text-to-speech sample, revert pro-only
 * checkboxes, or open location settings. Picker replies come back through onActivityResult,
 * matched by request code, and are written to the default shared preferences. Each such write
 * reaches onSharedPreferenceChanged, which rebuilds the colored summaries and radius labels that
 * depend on the key, while onResume rebuilds all of them through updateSummaries.
 */
package com.solvono.distquake;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.FragmentManager;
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
import android.os.Environment;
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

/**
 * The activity has no layout of its own. It puts SettingsFragment into the root content view, and
 * on every pause it sets an upload flag in a separate preferences file and deletes a cache file.
 */
public class SettingsActivity_fragment extends Activity {

    /**
     * Holds the fragment created in onCreate. After the fragment transaction is committed, nothing
     * else in the activity reads it.
     */
    private SettingsFragment settingsFragment;

    /**
     * The fragment implements the change listener so that it sees every key written to the default
     * preferences file. That includes the writes it makes itself in onActivityResult and in the
     * lock methods. Registration happens in onCreate and is undone in onDestroy, so summaries are
     * refreshed for the whole life of the fragment.
     */
    public static class SettingsFragment extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener {
        /**
         * One engine is shared by the three test methods. Each test stops and shuts down the
         * engine currently held before assigning a new one, and onPause shuts it down as well.
         * Starting a new test therefore cuts off the sample of the previous one.
         */
        private TextToSpeech tts;
        /**
         * Copy of the "pro_features" flag, read once in onCreate from the preferences file named
         * after MainActivity, and false when that key is absent. It decides whether the three TTS
         * checkboxes may stay on and whether the magnitude TTS option is enabled.
         */
        private boolean proFeatures = false;

        /**
         * ADJUST_SAME combined with FLAG_SHOW_UI leaves the alarm stream level unchanged and only
         * shows the system volume panel for STREAM_ALARM, where the user sets the level. The
         * method returns true so the click counts as handled, even when no activity or audio
         * service was available and nothing was shown.
         */
        private boolean raiseAlarmVolume(Preference preference) {
            AudioManager am;
            Activity activity = getActivity();
            if (activity != null) {
                am=(AudioManager)activity.getSystemService(Context.AUDIO_SERVICE);
                if (am != null) {
                    am.adjustStreamVolume(AudioManager.STREAM_ALARM, AudioManager.ADJUST_SAME, AudioManager.FLAG_SHOW_UI);
                }
            }
            return true;
        }
        //dialog
        private static void dismissDialog(DialogInterface dialog, int id) {
            // Negative-button handler of the low-magnitude warning; the id argument is ignored.
            // Because that dialog is built as non-cancelable, this button is the only way to close
            // it.
            dialog.dismiss();
        }
        //volumes
        private boolean raiseEqnVolume(Preference preference) {
            // Same volume-panel call as raiseAlarmVolume, but on STREAM_MUSIC, the stream
            // TextToSpeech uses when no stream parameter is given, as in the test methods.
            // raiseOfficialVolume and raiseManualVolume make the same call, so all three TTS
            // volume entries open the panel for one shared stream.
            AudioManager am;
            Activity activity = getActivity();
            if (activity != null) {
                am=(AudioManager)activity.getSystemService(Context.AUDIO_SERVICE);
                if (am != null) {
                    am.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_SAME, AudioManager.FLAG_SHOW_UI);
                }
            }
            return true;
        }
        /**
         * Same call as raiseEqnVolume on STREAM_MUSIC; onCreate binds it to
         * "eqn_tts_volume_official". A change made through it also affects the other two TTS
         * volume entries.
         */
        private boolean raiseOfficialVolume(Preference preference) {
            AudioManager am;
            Activity activity = getActivity();
            if (activity != null) {
                am=(AudioManager)activity.getSystemService(Context.AUDIO_SERVICE);
                if (am != null) {
                    am.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_SAME, AudioManager.FLAG_SHOW_UI);
                }
            }
            return true;
        }
        /**
         * Same call as raiseEqnVolume on STREAM_MUSIC; onCreate binds it to
         * "eqn_tts_volume_manual". The entries differ only in the key they are attached to.
         */
        private boolean raiseManualVolume(Preference preference) {
            AudioManager am;
            Activity activity = getActivity();
            if (activity != null) {
                am=(AudioManager)activity.getSystemService(Context.AUDIO_SERVICE);
                if (am != null) {
                    am.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_SAME, AudioManager.FLAG_SHOW_UI);
                }
            }
            return true;
        }
        //locks
        private boolean lockEqnTts(Preference preference) {
            // When the pro flag is set, this does nothing and the checkbox keeps the state the
            // click gave it. When it is not set, the stored "eqn_tts_eqn" value and the visible
            // checkbox are both forced back to false, and a centered long toast shows the pro-only
            // message. A user without pro features therefore cannot leave the option on.
            if (!proFeatures) {
                Activity activity = getActivity();
                if (activity != null) {
                    SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(activity);
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    // The key is written directly as well as through setChecked below, so it ends
                    // up false even when the preference is missing from the screen. apply()
                    // updates the in-memory value at once and fires onSharedPreferenceChanged for
                    // this key.
                    editor.putBoolean("eqn_tts_eqn", false);
                    editor.apply();
                    Preference ttsSwitch = getPreferenceManager().findPreference("eqn_tts_eqn");
                    if (ttsSwitch != null) {
                        // The cast assumes the XML declares this key as a CheckBoxPreference; a
                        // preference of another type under this key would throw ClassCastException
                        // here.
                        CheckBoxPreference checkBoxPreference = (CheckBoxPreference) ttsSwitch;
                        checkBoxPreference.setChecked(false);
                    }
                    //toast
                    final Toast toast = Toast.makeText(activity, getString(R.string.options_tts_pro), Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();

                }
            }
            return true;
        }
        private boolean lockManualTts(Preference preference) {
            // Same rule as lockEqnTts, applied to "eqn_tts_manual". The pro flag leaves the click
            // alone; otherwise the stored key and the checkbox are reset to false and the same
            // pro-only toast appears.
            if (!proFeatures) {
                Activity activity = getActivity();
                if (activity != null) {
                    SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(activity);
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    editor.putBoolean("eqn_tts_manual", false);
                    editor.apply();
                    Preference ttsSwitch = getPreferenceManager().findPreference("eqn_tts_manual");
                    if (ttsSwitch != null){
                        CheckBoxPreference checkBoxPreference = (CheckBoxPreference)ttsSwitch;
                        checkBoxPreference.setChecked(false);
                    }
                    //toast
                    final Toast toast = Toast.makeText(activity, getString(R.string.options_tts_pro), Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();

                }
            }
            return true;
        }
        private boolean lockOfficialTts(Preference preference) {
            // Same rule as lockEqnTts, applied to "eqn_tts_official". All three lock methods read
            // proFeatures as it was loaded in onCreate, so a pro flag changed elsewhere takes
            // effect only when the fragment is created again.
            if (!proFeatures) {
                Activity activity = getActivity();
                if (activity != null) {
                    SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(activity);
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    editor.putBoolean("eqn_tts_official", false);
                    editor.apply();
                    Preference ttsSwitch = getPreferenceManager().findPreference("eqn_tts_official");
                    if (ttsSwitch != null){
                        CheckBoxPreference checkBoxPreference = (CheckBoxPreference)ttsSwitch;
                        checkBoxPreference.setChecked(false);
                    }
                    //toast
                    final Toast toast = Toast.makeText(activity, getString(R.string.options_tts_pro), Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();

                }
            }
            return true;
        }
        //sounds
        private boolean pickEqnSound(Preference preference) {
            // Opens the system ringtone picker for notification sounds. It offers a default entry
            // pointing at the system notification sound and a silent entry, and it preselects the
            // sound stored in "eqn_notify_sound_name". The reply returns to onActivityResult under
            // request code 100001, which writes the chosen URI back to that key.
            Context context = getActivity();
            if (context != null) {
                Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
                intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION);
                intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, true);
                intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, true);
                intent.putExtra(RingtoneManager.EXTRA_RINGTONE_DEFAULT_URI, Settings.System.DEFAULT_NOTIFICATION_URI);

                SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
                String EqnSoundName = sharedPreferences.getString("eqn_notify_sound_name", "");

                // An empty stored name preselects nothing in the picker. The name is empty when
                // the key is absent, and also after onActivityResult has stored the silent choice.
                if (EqnSoundName.length() == 0) {
                    intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, (Uri) null);
                } else {
                    Uri EqnSoundUri = null;

                    // A stored name that contains a path under the primary external storage is
                    // turned into a content URI from this app's FileProvider, so the picker
                    // receives a content URI instead of a raw file path. Any other name, such as a
                    // content URI the picker returned earlier, is parsed as it is.
                    if (EqnSoundName.contains("storage/emulated/0/")) {
                        int where = EqnSoundName.lastIndexOf("storage/emulated/0/");
                        // Worked example: for "/storage/emulated/0/Music/a.mp3" the marker starts
                        // at index 1, so substring(19 + 1) gives "Music/a.mp3", where 19 is the
                        // marker's length. The file becomes the external storage directory plus
                        // "/Music/a.mp3". A name that starts with the marker at index 0 fails this
                        // test and leaves the URI null, so nothing is preselected.
                        if (where > 0) {
                            String savedFileLocation = Environment.getExternalStorageDirectory().toString() + "/" + EqnSoundName.substring(19+where);
                            File soundFile = new File(savedFileLocation);
                            // The authority is the package name plus ".fileprovider" and must
                            // match a FileProvider declared in the manifest. getUriForFile throws
                            // IllegalArgumentException for a file outside the paths that provider
                            // exposes.
                            EqnSoundUri = FileProvider.getUriForFile(context.getApplicationContext(), context.getPackageName() + ".fileprovider", soundFile);
                        }
                    } else {
                        EqnSoundUri = Uri.parse(EqnSoundName);
                    }

                    intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, EqnSoundUri);
                }

                // Calling startActivityForResult on the fragment, not on the activity, routes the
                // picker's reply to this fragment's onActivityResult. There, code 100001 selects
                // the branch that stores "eqn_notify_sound_name".
                startActivityForResult(intent, 100001);

            }
            return true;
        }
        private boolean pickOfficialSound(Preference preference) {
            // Same picker setup as pickEqnSound, with the sound stored in
            // "eqn_notify_sound_official_name" preselected. The reply comes back under code 100003
            // and is written to that same key.
            Context context = getActivity();
            if (context != null) {
                Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
                intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION);
                intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, true);
                intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, true);
                intent.putExtra(RingtoneManager.EXTRA_RINGTONE_DEFAULT_URI, Settings.System.DEFAULT_NOTIFICATION_URI);

                SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
                String officialSoundName = sharedPreferences.getString("eqn_notify_sound_official_name", "");

                if (officialSoundName.length() == 0) {
                    intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, (Uri) null);
                } else {

                    Uri officialSoundUri = null;

                    // Same storage-path rewrite as pickEqnSound. For
                    // "/storage/emulated/0/alert.ogg", where is 1, substring(20) gives
                    // "alert.ogg", and the file becomes the external storage directory plus
                    // "/alert.ogg".
                    if (officialSoundName.contains("storage/emulated/0/")) {
                        int where = officialSoundName.lastIndexOf("storage/emulated/0/");
                        if (where > 0) {
                            String savedFileLocation = Environment.getExternalStorageDirectory().toString() + "/" + officialSoundName.substring(19+where);
                            File soundFile = new File(savedFileLocation);
                            officialSoundUri = FileProvider.getUriForFile(context.getApplicationContext(), context.getPackageName() + ".fileprovider", soundFile);
                        }
                    } else {
                        officialSoundUri = Uri.parse(officialSoundName);
                    }

                    intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, officialSoundUri);

                }

                // 100003 must stay paired with the official branch of onActivityResult. Reusing
                // another pick method's code would store the choice under a different key.
                startActivityForResult(intent, 100003);

            }
            return true;
        }
        /**
         * Same picker flow as pickEqnSound, for "chat_notify_sound_name".
         */
        private boolean pickChatSound(Preference preference) {
            Context context = getActivity();
            if (context != null) {
                Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
                intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION);
                intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, true);
                intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, true);
                intent.putExtra(RingtoneManager.EXTRA_RINGTONE_DEFAULT_URI, Settings.System.DEFAULT_NOTIFICATION_URI);

                SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
                String chatSoundName = sharedPreferences.getString("chat_notify_sound_name", "");

                if (chatSoundName.length() == 0) {
                    intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, (Uri) null);
                } else {

                    Uri chatSoundUri = null;

                    // lastIndexOf keeps only the text after the last occurrence of the marker. For
                    // example, "/storage/emulated/0/a/storage/emulated/0/b.mp3" resolves to the
                    // external storage directory plus "/b.mp3".
                    if (chatSoundName.contains("storage/emulated/0/")) {
                        int where = chatSoundName.lastIndexOf("storage/emulated/0/");
                        if (where > 0) {
                            String savedFileLocation = Environment.getExternalStorageDirectory().toString() + "/" + chatSoundName.substring(19+where);
                            File soundFile = new File(savedFileLocation);
                            chatSoundUri = FileProvider.getUriForFile(context.getApplicationContext(), context.getPackageName() + ".fileprovider", soundFile);
                        }
                    } else {
                        chatSoundUri = Uri.parse(chatSoundName);
                    }

                    intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, chatSoundUri);

                }

                // Code 100004 routes the result to the branch that stores
                // "chat_notify_sound_name".
                startActivityForResult(intent, 100004);

            }
            return true;
        }
        private boolean pickManualSound(Preference preference) {
            // Same picker setup, with "eqn_notify_sound_manual_name" preselected. The reply comes
            // under code 100002, which the second branch of onActivityResult writes back to that
            // key.
            Context context = getActivity();
            if (context != null) {
                Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
                intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION);
                intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, true);
                intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, true);
                intent.putExtra(RingtoneManager.EXTRA_RINGTONE_DEFAULT_URI, Settings.System.DEFAULT_NOTIFICATION_URI);

                SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
                String manualSoundName = sharedPreferences.getString("eqn_notify_sound_manual_name", "");

                if (manualSoundName.length() == 0) {
                    intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, (Uri) null);
                } else {
                    Uri manualSoundUri = null;
                    if (manualSoundName.contains("storage/emulated/0/")) {

                        int where = manualSoundName.lastIndexOf("storage/emulated/0/");
                        if (where > 0) {
                            String savedFileLocation = Environment.getExternalStorageDirectory().toString() + "/" + manualSoundName.substring(19+where);
                            File soundFile = new File(savedFileLocation);
                            manualSoundUri = FileProvider.getUriForFile(context.getApplicationContext(), context.getPackageName() + ".fileprovider", soundFile);
                        }
                    } else {
                        manualSoundUri = Uri.parse(manualSoundName);
                    }

                    intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, manualSoundUri);
                }

                startActivityForResult(intent, 100002);

            }
            return true;
        }
        private boolean pickPersonalChatSound(Preference preference) {
            // Same flow for "chat_notify_sound_name_personal" with request code 100005. Across the
            // five pick methods the codes run from 100001 to 100005, one code per stored key.
            Context context = getActivity();
            if (context != null) {
                Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
                intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION);
                intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, true);
                intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, true);
                intent.putExtra(RingtoneManager.EXTRA_RINGTONE_DEFAULT_URI, Settings.System.DEFAULT_NOTIFICATION_URI);

                SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
                String personalChatSoundName = sharedPreferences.getString("chat_notify_sound_name_personal", "");

                if (personalChatSoundName.length() == 0) {
                    intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, (Uri) null);
                } else {

                    Uri personalChatSoundUri = null;

                    if (personalChatSoundName.contains("storage/emulated/0/")) {
                        int where = personalChatSoundName.lastIndexOf("storage/emulated/0/");
                        if (where > 0) {
                            String savedFileLocation = Environment.getExternalStorageDirectory().toString() + "/" + personalChatSoundName.substring(19+where);
                            File soundFile = new File(savedFileLocation);
                            personalChatSoundUri = FileProvider.getUriForFile(context.getApplicationContext(), context.getPackageName() + ".fileprovider", soundFile);
                        }
                    } else {
                        personalChatSoundUri = Uri.parse(personalChatSoundName);
                    }

                    intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, personalChatSoundUri);

                }

                startActivityForResult(intent, 100005);

            }
            return true;
        }
        //tts tests
        private boolean testEqnTts(Preference preference) {
            // The previous test engine is stopped and released first, so it is not left bound, and
            // as a stopped engine it reports no completion that would shut down the new one.
            if(tts != null)
            {
                tts.stop();
                tts.shutdown();
            }
            // The engine initializes asynchronously, and speakNetworkTest runs from the init
            // callback with the resulting status. Nothing is spoken until the engine reports
            // ready. The field is assigned before that callback can run, so speakNetworkTest calls
            // the new engine through the field.
            tts = new TextToSpeech(getActivity(), status -> speakNetworkTest(status));
            // The listener is attached right after construction, before the init callback queues
            // the sample. onDone and onError stop and shut down whichever engine the field holds
            // at that moment, which releases the engine once the sample finishes or fails.
            tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
                @Override
                public void onStart(String utteranceId) {
                }

                @Override
                public void onDone(String utteranceId) {
                    if(tts != null)
                    {
                        tts.stop();
                        tts.shutdown();
                    }
                }

                @Override
                public void onError(String utteranceId) {
                    if(tts != null)
                    {
                        tts.stop();
                        tts.shutdown();
                    }
                }
            });

            return true;
        }
        /**
         * Sets the speech language from the R.string.current_language resource, so the value
         * follows the active resource configuration, then speaks the network sample. A code not
         * listed below keeps the engine's default language, and an ERROR status skips speaking
         * altogether.
         */
        private void speakNetworkTest(int status) {
            if(status != TextToSpeech.ERROR) {
                String lang = getString(R.string.current_language);
                // The checks are separate ifs, and the codes are distinct, so at most one
                // setLanguage call runs. "eng" and "ita" use Locale constants, the other codes
                // build a Locale from the code as written, and "hr" also carries the country "HR".
                if (lang.equals("eng")) tts.setLanguage(Locale.ENGLISH);
                if (lang.equals("ita")) tts.setLanguage(Locale.ITALIAN);
                if (lang.equals("es")) {
                    Locale locale = new Locale("es");
                    tts.setLanguage(locale);
                }
                if (lang.equals("tr")) {
                    Locale locale = new Locale("tr");
                    tts.setLanguage(locale);
                }
                if (lang.equals("el")) {
                    Locale locale = new Locale("el");
                    tts.setLanguage(locale);
                }
                if (lang.equals("fr")) {
                    Locale locale = new Locale("fr");
                    tts.setLanguage(locale);
                }
                if (lang.equals("in")) {
                    Locale locale = new Locale("in");
                    tts.setLanguage(locale);
                }
                if (lang.equals("hr")) {
                    Locale locale = new Locale("hr", "HR");
                    tts.setLanguage(locale);
                }
                // The rate is set on each new engine; 1f is the engine's normal speaking speed.
                tts.setSpeechRate(1f);
                // QUEUE_FLUSH drops anything already queued on this engine. The utterance id "tts"
                // is the id passed to the progress listener, and the null Bundle leaves parameters
                // such as the audio stream at their defaults.
                tts.speak(getString(R.string.options_tts_test_network), TextToSpeech.QUEUE_FLUSH, null, "tts");
            }
        }
        /**
         * Same lifecycle as testEqnTts: release the previous engine, create a new one whose init
         * callback runs speakManualTest, and shut it down again from onDone or onError. Only the
         * spoken text differs.
         */
        private boolean testManualTts(Preference preference) {
            if(tts != null)
            {
                tts.stop();
                tts.shutdown();
            }
            // As in testEqnTts, the field is overwritten immediately, so the listener below and
            // speakManualTest both act on this new engine rather than the one just shut down.
            tts = new TextToSpeech(getActivity(), status -> speakManualTest(status));
            tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
                @Override
                public void onStart(String utteranceId) {
                }

                @Override
                public void onDone(String utteranceId) {
                    if(tts != null)
                    {
                        tts.stop();
                        tts.shutdown();
                    }
                }

                @Override
                public void onError(String utteranceId) {
                    if(tts != null)
                    {
                        tts.stop();
                        tts.shutdown();
                    }
                }
            });

            return true;
        }
        /**
         * Same language choice as speakNetworkTest, followed by R.string.options_tts_test_manual.
         * For example, with current_language "fr" the engine is set to Locale("fr") before the
         * manual sample is queued.
         */
        private void speakManualTest(int status) {
            if(status != TextToSpeech.ERROR) {
                String lang = getString(R.string.current_language);
                if (lang.equals("eng")) tts.setLanguage(Locale.ENGLISH);
                if (lang.equals("ita")) tts.setLanguage(Locale.ITALIAN);
                if (lang.equals("es")) {
                    Locale locale = new Locale("es");
                    tts.setLanguage(locale);
                }
                if (lang.equals("tr")) {
                    Locale locale = new Locale("tr");
                    tts.setLanguage(locale);
                }
                if (lang.equals("el")) {
                    Locale locale = new Locale("el");
                    tts.setLanguage(locale);
                }
                if (lang.equals("fr")) {
                    Locale locale = new Locale("fr");
                    tts.setLanguage(locale);
                }
                if (lang.equals("in")) {
                    Locale locale = new Locale("in");
                    tts.setLanguage(locale);
                }
                if (lang.equals("hr")) {
                    Locale locale = new Locale("hr", "HR");
                    tts.setLanguage(locale);
                }
                tts.setSpeechRate(1f);
                tts.speak(getString(R.string.options_tts_test_manual), TextToSpeech.QUEUE_FLUSH, null, "tts");
            }
        }
        /**
         * Official-alert variant of the same test. Its init callback is speakOfficialTest, and the
         * listener releases the engine after the sample ends, as in the other two tests.
         */
        private boolean testOfficialTts(Preference preference) {
            if(tts != null)
            {
                tts.stop();
                tts.shutdown();
            }
            tts = new TextToSpeech(getActivity(), status -> speakOfficialTest(status));
            tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
                @Override
                public void onStart(String utteranceId) {
                }

                @Override
                public void onDone(String utteranceId) {
                    if(tts != null)
                    {
                        tts.stop();
                        tts.shutdown();
                    }
                }

                @Override
                public void onError(String utteranceId) {
                    if(tts != null)
                    {
                        tts.stop();
                        tts.shutdown();
                    }
                }
            });

            return true;
        }
        /**
         * Speaks R.string.options_tts_test_official after the same language selection. The return
         * value of setLanguage is not read, so speech goes ahead with whatever language the engine
         * accepted.
         */
        private void speakOfficialTest(int status) {
            if(status != TextToSpeech.ERROR) {
                String lang = getString(R.string.current_language);
                if (lang.equals("eng")) tts.setLanguage(Locale.ENGLISH);
                if (lang.equals("ita")) tts.setLanguage(Locale.ITALIAN);
                if (lang.equals("es")) {
                    Locale locale = new Locale("es");
                    tts.setLanguage(locale);
                }
                if (lang.equals("tr")) {
                    Locale locale = new Locale("tr");
                    tts.setLanguage(locale);
                }
                if (lang.equals("el")) {
                    Locale locale = new Locale("el");
                    tts.setLanguage(locale);
                }
                if (lang.equals("fr")) {
                    Locale locale = new Locale("fr");
                    tts.setLanguage(locale);
                }
                if (lang.equals("in")) {
                    Locale locale = new Locale("in");
                    tts.setLanguage(locale);
                }
                if (lang.equals("hr")) {
                    Locale locale = new Locale("hr", "HR");
                    tts.setLanguage(locale);
                }
                tts.setSpeechRate(1f);
                tts.speak(getString(R.string.options_tts_test_official), TextToSpeech.QUEUE_FLUSH, null, "tts");
            }
        }
        //system settings
        private boolean openLocationSettings(Preference preference) {
            // Opens the system location-source settings screen. FLAG_ACTIVITY_NEW_TASK launches it
            // in its own task, and returning true marks the click as consumed.
            Intent intent = new Intent();
            intent.setAction(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            return true;
        }

        /**
         * Receives the ringtone picker replies started by the five pick methods, and each request
         * code maps to exactly one preference key. A branch runs only when the picker sent data
         * back, so a cancelled picker, which returns no data, leaves the stored sound unchanged.
         */
        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            super.onActivityResult(requestCode, resultCode, data);
            //it is requestCode, not resultCode
            if (requestCode == 100001 && data != null) {
                // Branch for pickEqnSound. The picked URI is stored in string form, so a later
                // pickEqnSound can parse it back to preselect the same sound. A null URI, the
                // picker's silent choice, is stored as an empty string. The write fires
                // onSharedPreferenceChanged for "eqn_notify_sound_name", which also updates that
                // entry's summary when it is a RingtonePreference.
                Context context = getActivity();
                if (context != null) {
                    SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
                    SharedPreferences.Editor editor = sharedPreferences.edit();

                    Uri pickedUri = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);

                    if (pickedUri != null) {
                        editor.putString("eqn_notify_sound_name", pickedUri.toString());
                    } else {
                        editor.putString("eqn_notify_sound_name", "");
                    }

                    editor.apply();
                }
            }

            if (requestCode == 100002 && data != null) {
                // Branch for pickManualSound under code 100002. It follows the same storage rule,
                // writing the URI string, or an empty string for silent, to
                // "eqn_notify_sound_manual_name".
                Context context = getActivity();
                if (context != null) {
                    SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
                    SharedPreferences.Editor editor = sharedPreferences.edit();

                    Uri pickedUri = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);

                    if (pickedUri != null) {
                        editor.putString("eqn_notify_sound_manual_name", pickedUri.toString());
                    } else {
                        editor.putString("eqn_notify_sound_manual_name", "");
                    }

                    editor.apply();
                }
            }

            // Request code 100003 belongs to pickOfficialSound and writes the official sound key.
            if (requestCode == 100003 && data != null) {
                // apply() writes to disk asynchronously but updates the in-memory value at once,
                // so the change listener and a reopened picker see the new URI immediately.
                Context context = getActivity();
                if (context != null) {
                    SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
                    SharedPreferences.Editor editor = sharedPreferences.edit();

                    Uri pickedUri = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);

                    if (pickedUri != null) {
                        editor.putString("eqn_notify_sound_official_name", pickedUri.toString());
                    } else {
                        editor.putString("eqn_notify_sound_official_name", "");
                    }

                    editor.apply();
                }
            }

            if (requestCode == 100004 && data != null) {
                // Branch for pickChatSound under code 100004, storing into
                // "chat_notify_sound_name". A null picked URI becomes an empty string, which that
                // picker treats as no preselection.
                Context context = getActivity();
                if (context != null) {
                    SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
                    SharedPreferences.Editor editor = sharedPreferences.edit();

                    Uri pickedUri = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);

                    if (pickedUri != null) {
                        editor.putString("chat_notify_sound_name", pickedUri.toString());
                    } else {
                        editor.putString("chat_notify_sound_name", "");
                    }

                    editor.apply();
                }
            }

            if (requestCode == 100005 && data != null) {
                // Branch for pickPersonalChatSound under code 100005, storing into
                // "chat_notify_sound_name_personal". The five branches are independent ifs, but
                // the codes differ, so at most one of them runs for a reply.
                Context context = getActivity();
                if (context != null) {
                    SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
                    SharedPreferences.Editor editor = sharedPreferences.edit();

                    Uri pickedUri = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);

                    if (pickedUri != null) {
                        editor.putString("chat_notify_sound_name_personal", pickedUri.toString());
                    } else {
                        editor.putString("chat_notify_sound_name_personal", "");
                    }

                    editor.apply();
                }
            }
        }

        /**
         * Loads R.xml.preferences, registers this fragment as the change listener, reads the pro
         * flag, and binds one click handler per key. The preferences must be added before any
         * findPreference call, and proFeatures must be read before the magnitude check below uses
         * it. Every lookup is null-checked, so a key absent from the XML gets no handler.
         */
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            addPreferencesFromResource(R.xml.preferences);

            Context context = getActivity();

            if (context != null) {
                SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
                // The listener stays registered until onDestroy, so writes made before the
                // fragment resumes, such as the picker result stored in onActivityResult, still
                // reach onSharedPreferenceChanged.
                sharedPreferences.registerOnSharedPreferenceChangeListener(this);

                // The pro flag lives in a separate private file named after MainActivity's simple
                // class name, not in the default preferences. Writes to it therefore never reach
                // onSharedPreferenceChanged here.
                SharedPreferences sharedPreferencesPro = context.getSharedPreferences(MainActivity.class.getSimpleName(), Context.MODE_PRIVATE);
                proFeatures = sharedPreferencesPro.getBoolean("pro_features", false);

            }
            Preference eqnSoundPref = getPreferenceManager().findPreference("eqn_notify_sound_name");
            if (eqnSoundPref != null) {
                // Returning true from a click handler marks the click as consumed. The framework
                // then stops its own handling and does not start any intent attached to the
                // preference. Each sound entry is bound to its own pick method and so to its own
                // request code.
                eqnSoundPref.setOnPreferenceClickListener(preference -> pickEqnSound(preference));
            }

            Preference manualSoundPref = getPreferenceManager().findPreference("eqn_notify_sound_manual_name");
            if (manualSoundPref != null) {
                manualSoundPref.setOnPreferenceClickListener(preference -> pickManualSound(preference));
            }

            Preference officialSoundPref = getPreferenceManager().findPreference("eqn_notify_sound_official_name");
            if (officialSoundPref != null) {
                officialSoundPref.setOnPreferenceClickListener(preference -> pickOfficialSound(preference));
            }

            Preference chatSoundPref = getPreferenceManager().findPreference("chat_notify_sound_name");
            if (chatSoundPref != null) {
                chatSoundPref.setOnPreferenceClickListener(preference -> pickChatSound(preference));
            }

            Preference personalChatSoundPref = getPreferenceManager().findPreference("chat_notify_sound_name_personal");
            if (personalChatSoundPref != null) {
                personalChatSoundPref.setOnPreferenceClickListener(preference -> pickPersonalChatSound(preference));
            }

            // The alarm volume entry shows the STREAM_ALARM panel. The three TTS volume entries
            // bound below show the STREAM_MUSIC panel instead.
            Preference alarmVolumePref = getPreferenceManager().findPreference("eqn_alarm_volume");
            if (alarmVolumePref != null) {
                alarmVolumePref.setOnPreferenceClickListener(preference -> raiseAlarmVolume(preference));
            }

            // Location settings open as a separate system screen; this fragment keeps no state
            // about that screen.
            Preference locationSettingsPref = getPreferenceManager().findPreference("eqn_geolocation_settings");
            if (locationSettingsPref != null) {
                locationSettingsPref.setOnPreferenceClickListener(preference -> openLocationSettings(preference));
            }

            // The three test entries share the tts field. Pressing one while another sample is
            // playing shuts the playing engine down before the new sample starts.
            Preference eqnTtsTestPref = getPreferenceManager().findPreference("eqn_tts_test_eqn");
            if (eqnTtsTestPref != null) {
                eqnTtsTestPref.setOnPreferenceClickListener(preference -> testEqnTts(preference));
            }

            Preference manualTtsTestPref = getPreferenceManager().findPreference("eqn_tts_test_manual");
            if (manualTtsTestPref != null) {
                manualTtsTestPref.setOnPreferenceClickListener(preference -> testManualTts(preference));
            }

            Preference officialTtsTestPref = getPreferenceManager().findPreference("eqn_tts_test_official");
            if (officialTtsTestPref != null) {
                officialTtsTestPref.setOnPreferenceClickListener(preference -> testOfficialTts(preference));
            }

            Preference eqnTtsVolumePref = getPreferenceManager().findPreference("eqn_tts_volume_eqn");
            if (eqnTtsVolumePref != null) {
                eqnTtsVolumePref.setOnPreferenceClickListener(preference -> raiseEqnVolume(preference));
            }

            Preference manualTtsVolumePref = getPreferenceManager().findPreference("eqn_tts_volume_manual");
            if (manualTtsVolumePref != null) {
                manualTtsVolumePref.setOnPreferenceClickListener(preference -> raiseManualVolume(preference));
            }

            Preference officialTtsVolumePref = getPreferenceManager().findPreference("eqn_tts_volume_official");
            if (officialTtsVolumePref != null) {
                officialTtsVolumePref.setOnPreferenceClickListener(preference -> raiseOfficialVolume(preference));
            }

            // These handlers are click listeners, so the framework has already toggled and stored
            // the checkbox before they run. Without the pro flag they then reset it to false.
            Preference eqnTtsPref = getPreferenceManager().findPreference("eqn_tts_eqn");
            if (eqnTtsPref != null) {
                eqnTtsPref.setOnPreferenceClickListener(preference -> lockEqnTts(preference));
            }

            Preference manualTtsPref = getPreferenceManager().findPreference("eqn_tts_manual");
            if (manualTtsPref != null) {
                manualTtsPref.setOnPreferenceClickListener(preference -> lockManualTts(preference));
            }

            Preference officialTtsPref = getPreferenceManager().findPreference("eqn_tts_official");
            if (officialTtsPref != null) {
                officialTtsPref.setOnPreferenceClickListener(preference -> lockOfficialTts(preference));
            }

            Preference ttsMagnitudePref = getPreferenceManager().findPreference("eqn_tts_magnitude");
            // The magnitude TTS option is only enabled here and never disabled, so without the pro
            // flag it keeps the enabled state given in the XML.
            if (ttsMagnitudePref != null && proFeatures) {
                ttsMagnitudePref.setEnabled(true);
            }

            //emojis in section titles
            Preference prefsNotification1 = getPreferenceManager().findPreference("eqn_earthquake_notifications");
            // Section titles get a leading symbol built from a code point, only on API 23 (M) and
            // later; older versions keep the title from the XML. codePointToString is needed
            // because these code points are above 0xFFFF and take two UTF-16 chars.
            if (prefsNotification1 != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    prefsNotification1.setTitle(codePointToString(0x1F514) + " "+getString(R.string.options_notifications1));
                }
            }

            Preference prefsNotification2 = getPreferenceManager().findPreference("eqn_chat_notifications");
            if (prefsNotification2 != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    prefsNotification2.setTitle(codePointToString(0x1F514) + " "+getString(R.string.options_notifications2));
                }
            }

            Preference prefsNotification3 = getPreferenceManager().findPreference("eqn_sig_notifications");
            if (prefsNotification3 != null){
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    prefsNotification3.setTitle(codePointToString(0x1F514) + " "+getString(R.string.options_notifications3));
                }
            }

            // The three notification sections share code point 0x1F514, while the alarms, data and
            // first-tab sections each use a different one. Each title is the symbol, a space, and
            // the localized section name.
            Preference prefsAlarms = getPreferenceManager().findPreference("eqn_alarms");
            if (prefsAlarms != null){
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    prefsAlarms.setTitle(codePointToString(0x1F6A8)+" "+getString(R.string.options_alarms));
                }
            }

            Preference prefsData = getPreferenceManager().findPreference("eqn_datamap");
            if (prefsData != null){
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    prefsData.setTitle(codePointToString(0x1F30D) +" "+getString(R.string.options_data));
                }
            }

            Preference prefsFirstPage = getPreferenceManager().findPreference("eqn_first_tab");
            if (prefsFirstPage != null){
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    prefsFirstPage.setTitle(codePointToString(0x1F947)+" "+getString(R.string.options_firstpage));
                }
            }

        }

        /**
         * Stops any sample still speaking when the user leaves the screen and releases the engine.
         * The field keeps the shut-down object, which the next test stops and shuts down again
         * before replacing it.
         */
        @Override
        public void onPause() {
            if(tts != null)
            {
                tts.stop();
                tts.shutdown();
            }
            super.onPause();
        }

        /**
         * The change listener only reacts to later writes, so summaries must be built once here
         * for the first display after onCreate. Rebuilding on every resume also picks up values
         * changed while the screen was hidden.
         */
        @Override
        public void onResume() {
            super.onResume();
            //summaries
            updateSummaries();
        }

        @Override
        public void onDestroy() {
            // Undoes the registration made in onCreate.
            PreferenceManager.getDefaultSharedPreferences(getActivity()).unregisterOnSharedPreferenceChangeListener(this);
            super.onDestroy();
        }

        /**
         * Rebuilds the parts of the screen that depend on the changed key. The checks are
         * separate ifs, so one key can update several parts. For example, "eqn_system_of_units"
         * refreshes both the manual and the official summary and relabels every radius list.
         */
        @Override
        public void onSharedPreferenceChanged(SharedPreferences preferences, String key) {
            // All the work below needs an attached activity; once the fragment is detached, a
            // change is ignored.
            Context context = getActivity();
            if (context != null) {
                // The magnitude is stored as a string and parsed as a float before being compared
                // with 2. For example, "1.5" opens the warning, while "2" and the default "3.5" do
                // not. The dialog appears on every write of a value below 2.
                if (key.equals("eqn_notify_magnitude")) {
                    String strMagnitude = PreferenceManager.getDefaultSharedPreferences(context).getString("eqn_notify_magnitude", "3.5");

                    float eqnMag = Float.parseFloat(strMagnitude);
                    if (eqnMag < 2) {
                        AlertDialog.Builder tempAlert;
                        tempAlert = new AlertDialog.Builder(getActivity());
                        tempAlert.setMessage(getString(R.string.options_low_magnitude));
                        // The dialog is non-cancelable, so back and outside touches are ignored;
                        // it closes only through the understood button, which calls dismissDialog.
                        tempAlert.setCancelable(false);
                        tempAlert.setNegativeButton(
                                getString(R.string.main_understood),
                                (dialog, id) -> dismissDialog(dialog, id));
                        AlertDialog alert = tempAlert.create();
                        alert.show();
                    }
                }
                // The manual summary is rebuilt when any of its four settings changes, and also
                // when the units system changes, because the radius label depends on the units.
                if (key.equals("eqn_notify_manual") || key.equals("eqn_notify_radius_manual") || key.equals("eqn_notify_vibrate_manual")
                        || key.equals("eqn_notify_sound_manual") || key.equals("eqn_system_of_units")) {

                    SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
                    // The alert defaults to true when the key is absent, so a fresh install shows
                    // the enabled summary.
                    boolean manualAlert = sharedPreferences.getBoolean("eqn_notify_manual", true);

                    Preference category = getPreferenceManager().findPreference("eqn_notify_manual_screen");
                    if (category != null) {

                        if (manualAlert) {

                            // Each of the 13 listed radius values selects the entry at the same
                            // position in R.array.radius, when units are "0", or in
                            // R.array.radius_imperial for any other units value. For example,
                            // "300" with units "1" gives radius_imperial[3]. A value not in the
                            // list, such as the default "0", leaves radiusSummary empty, so the
                            // radius part of the summary is blank.
                            String unitsSystem = sharedPreferences.getString("eqn_system_of_units", "0");
                            String radius = sharedPreferences.getString("eqn_notify_radius_manual", "0");
                            boolean vibration = sharedPreferences.getBoolean("eqn_notify_vibrate_manual",false);
                            boolean sound = sharedPreferences.getBoolean("eqn_notify_sound_manual",false);

                            String radiusSummary = "";

                            // The lookups below assume both arrays list at least 13 entries, in
                            // the same order as the stored values 50 to 100000.
                            String[] radius_value = getResources().getStringArray(R.array.radius);
                            String[] radius_value_imperial = getResources().getStringArray(R.array.radius_imperial);

                            if (radius.equals("50")) {
                                if (unitsSystem.equals("0")) {
                                    radiusSummary = radius_value[0];
                                }else {
                                    radiusSummary = radius_value_imperial[0];
                                }
                            }
                            if (radius.equals("100")) {
                                if (unitsSystem.equals("0")) {
                                    radiusSummary = radius_value[1];
                                }else {
                                    radiusSummary = radius_value_imperial[1];
                                }
                            }
                            if (radius.equals("200")) {
                                if (unitsSystem.equals("0")) {
                                    radiusSummary = radius_value[2];
                                }else {
                                    radiusSummary = radius_value_imperial[2];
                                }
                            }
                            if (radius.equals("300")) {
                                if (unitsSystem.equals("0")) {
                                    radiusSummary = radius_value[3];
                                }else {
                                    radiusSummary = radius_value_imperial[3];
                                }
                            }
                            if (radius.equals("400")) {
                                if (unitsSystem.equals("0")) {
                                    radiusSummary = radius_value[4];
                                }else {
                                    radiusSummary = radius_value_imperial[4];
                                }
                            }
                            if (radius.equals("500")) {
                                if (unitsSystem.equals("0")) {
                                    radiusSummary = radius_value[5];
                                }else {
                                    radiusSummary = radius_value_imperial[5];
                                }
                            }
                            if (radius.equals("600")) {
                                if (unitsSystem.equals("0")) {
                                    radiusSummary = radius_value[6];
                                }else {
                                    radiusSummary = radius_value_imperial[6];
                                }
                            }
                            if (radius.equals("700")) {
                                if (unitsSystem.equals("0")) {
                                    radiusSummary = radius_value[7];
                                }else {
                                    radiusSummary = radius_value_imperial[7];
                                }
                            }
                            if (radius.equals("800")) {
                                if (unitsSystem.equals("0")) {
                                    radiusSummary = radius_value[8];
                                }else {
                                    radiusSummary = radius_value_imperial[8];
                                }
                            }
                            if (radius.equals("1000")) {
                                if (unitsSystem.equals("0")) {
                                    radiusSummary = radius_value[9];
                                }else {
                                    radiusSummary = radius_value_imperial[9];
                                }
                            }
                            if (radius.equals("2000")) {
                                if (unitsSystem.equals("0")) {
                                    radiusSummary = radius_value[10];
                                }else {
                                    radiusSummary = radius_value_imperial[10];
                                }
                            }
                            if (radius.equals("4000")) {
                                if (unitsSystem.equals("0")) {
                                    radiusSummary = radius_value[11];
                                }else {
                                    radiusSummary = radius_value_imperial[11];
                                }
                            }
                            if (radius.equals("100000")) {
                                if (unitsSystem.equals("0")) {
                                    radiusSummary = radius_value[12];
                                }else {
                                    radiusSummary = radius_value_imperial[12];
                                }
                            }

                            // Each part is a span parsed from HTML. The radius is always colored
                            // #348017, while vibration and sound use #348017 when on and #E41B17
                            // when off, so the color shows their state.
                            Spanned radiusText = Html.fromHtml("<font color=#348017>"+radiusSummary+"</font>");

                            Spanned vibrationText;
                            if(vibration) {
                                vibrationText = Html.fromHtml("<font color=#348017>"+getString(R.string.options_short_vibration)+"</font>");
                            } else {
                                vibrationText = Html.fromHtml("<font color=#E41B17>"+getString(R.string.options_short_vibration)+"</font>");
                            }

                            Spanned soundText;
                            if(sound) {
                                soundText = Html.fromHtml("<font color=#348017>"+getString(R.string.options_short_sound)+"</font>");
                            } else {
                                soundText = Html.fromHtml("<font color=#E41B17>"+getString(R.string.options_short_sound)+"</font>");
                            }

                            // TextUtils.concat keeps each piece's color span while joining the
                            // pieces, in the form enabled, radius, vibration, sound, separated by
                            // ", ". For example, with radius "300", vibration on and sound off,
                            // only the sound label is colored #E41B17.
                            category.setSummary(TextUtils.concat(Html.fromHtml("<font color=#348017>"+getString(R.string.options_enabled)+"</font>"),", ", radiusText, ", ", vibrationText, ", ", soundText));

                        } else {
                            // When the alert is off, only the disabled label is shown, and radius,
                            // vibration and sound are not read.
                            category.setSummary(Html.fromHtml("<font color=#E41B17>"+getString(R.string.options_disabled)+"</font>"));
                        }
                        //refresh

                        BaseAdapter adapter = (BaseAdapter) getPreferenceScreen().getRootAdapter();

                        // The root adapter is told to redraw, so the list shows the new summary
                        // without waiting for a rebind. The cast above assumes the root adapter is
                        // a BaseAdapter.
                        adapter.notifyDataSetChanged();

                    }
                }
                // Official summary, built the same way as the manual one but from the *_official
                // keys. It is also rebuilt on a units change, so a single units write updates both
                // summaries.
                if (key.equals("eqn_notify_official") || key.equals("eqn_notify_radius_official") || key.equals("eqn_notify_vibrate_official")
                        || key.equals("eqn_notify_sound_official") || key.equals("eqn_system_of_units")) {

                    SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
                    boolean officialAlert = sharedPreferences.getBoolean("eqn_notify_official", true);

                    Preference category = getPreferenceManager().findPreference("eqn_notify_official_screen");
                    if (category != null) {

                        if (officialAlert) {
                            String unitsSystem = sharedPreferences.getString("eqn_system_of_units", "0");
                            // The official radius uses the same 13-value mapping. For example,
                            // "1000" with units "0" gives radius[9], and a units value of "2"
                            // would give radius_imperial[9].
                            String radius = sharedPreferences.getString("eqn_notify_radius_official", "0");
                            boolean vibration = sharedPreferences.getBoolean("eqn_notify_vibrate_official", false);
                            boolean sound = sharedPreferences.getBoolean("eqn_notify_sound_official", false);

                            String radiusSummary = "";

                            String[] radius_value = getResources().getStringArray(R.array.radius);
                            String[] radius_value_imperial = getResources().getStringArray(R.array.radius_imperial);

                            if (radius.equals("50")) {
                                if (unitsSystem.equals("0")) {
                                    radiusSummary = radius_value[0];
                                }else {
                                    radiusSummary = radius_value_imperial[0];
                                }
                            }
                            if (radius.equals("100")) {
                                if (unitsSystem.equals("0")) {
                                    radiusSummary = radius_value[1];
                                }else {
                                    radiusSummary = radius_value_imperial[1];
                                }
                            }
                            if (radius.equals("200")) {
                                if (unitsSystem.equals("0")) {
                                    radiusSummary = radius_value[2];
                                }else {
                                    radiusSummary = radius_value_imperial[2];
                                }
                            }
                            if (radius.equals("300")) {
                                if (unitsSystem.equals("0")) {
                                    radiusSummary = radius_value[3];
                                }else {
                                    radiusSummary = radius_value_imperial[3];
                                }
                            }
                            if (radius.equals("400")) {
                                if (unitsSystem.equals("0")) {
                                    radiusSummary = radius_value[4];
                                }else {
                                    radiusSummary = radius_value_imperial[4];
                                }
                            }
                            if (radius.equals("500")) {
                                if (unitsSystem.equals("0")) {
                                    radiusSummary = radius_value[5];
                                }else {
                                    radiusSummary = radius_value_imperial[5];
                                }
                            }
                            if (radius.equals("600")) {
                                if (unitsSystem.equals("0")) {
                                    radiusSummary = radius_value[6];
                                }else {
                                    radiusSummary = radius_value_imperial[6];
                                }
                            }
                            if (radius.equals("700")) {
                                if (unitsSystem.equals("0")) {
                                    radiusSummary = radius_value[7];
                                }else {
                                    radiusSummary = radius_value_imperial[7];
                                }
                            }
                            if (radius.equals("800")) {
                                if (unitsSystem.equals("0")) {
                                    radiusSummary = radius_value[8];
                                }else {
                                    radiusSummary = radius_value_imperial[8];
                                }
                            }
                            if (radius.equals("1000")) {
                                if (unitsSystem.equals("0")) {
                                    radiusSummary = radius_value[9];
                                }else {
                                    radiusSummary = radius_value_imperial[9];
                                }
                            }
                            if (radius.equals("2000")) {
                                if (unitsSystem.equals("0")) {
                                    radiusSummary = radius_value[10];
                                }else {
                                    radiusSummary = radius_value_imperial[10];
                                }
                            }
                            if (radius.equals("4000")) {
                                if (unitsSystem.equals("0")) {
                                    radiusSummary = radius_value[11];
                                }else {
                                    radiusSummary = radius_value_imperial[11];
                                }
                            }
                            if (radius.equals("100000")) {
                                if (unitsSystem.equals("0")) {
                                    radiusSummary = radius_value[12];
                                }else {
                                    radiusSummary = radius_value_imperial[12];
                                }
                            }

                            Spanned radiusText = Html.fromHtml("<font color=#348017>"+radiusSummary+"</font>");

                            Spanned vibrationText;
                            if(vibration) {
                                vibrationText = Html.fromHtml("<font color=#348017>"+getString(R.string.options_short_vibration)+"</font>");
                            } else {
                                vibrationText = Html.fromHtml("<font color=#E41B17>"+getString(R.string.options_short_vibration)+"</font>");
                            }

                            Spanned soundText;
                            if(sound) {
                                soundText = Html.fromHtml("<font color=#348017>"+getString(R.string.options_short_sound)+"</font>");
                            } else {
                                soundText = Html.fromHtml("<font color=#E41B17>"+getString(R.string.options_short_sound)+"</font>");
                            }

                            category.setSummary(TextUtils.concat(Html.fromHtml("<font color=#348017>"+getString(R.string.options_enabled)+"</font>"),", ", radiusText, ", ", vibrationText, ", ", soundText));

                        } else {
                            category.setSummary(Html.fromHtml("<font color=#E41B17>"+getString(R.string.options_disabled)+"</font>"));
                        }
                        //refresh

                        BaseAdapter adapter = (BaseAdapter) getPreferenceScreen().getRootAdapter();

                        adapter.notifyDataSetChanged();
                    }
                }

                // The personal chat summary has two states, enabled or disabled, and defaults to
                // enabled when the key is absent.
                if (key.equals("chat_notify_new_messages_personal")) {
                    SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
                    boolean chatAlertPersonal = sharedPreferences.getBoolean("chat_notify_new_messages_personal", true);

                    Preference chatPersonal = getPreferenceManager().findPreference("eqn_notify_chat_personal_screen");
                    if (chatPersonal != null) {
                        if (chatAlertPersonal) {
                            chatPersonal.setSummary(Html.fromHtml("<font color=#348017>"+getString(R.string.options_enabled)+"</font>"));
                        } else {
                            chatPersonal.setSummary(Html.fromHtml("<font color=#E41B17>"+getString(R.string.options_disabled)+"</font>"));
                        }
                        //refresh

                        BaseAdapter adapter = (BaseAdapter) getPreferenceScreen().getRootAdapter();

                        adapter.notifyDataSetChanged();
                    }

                }

                // A units change relabels the entries of five radius lists but leaves their stored
                // values alone. A chosen radius therefore stays the same and is only shown in the
                // other unit. For example, units "1" replaces every list's entries with
                // R.array.radius_imperial.
                if (key.equals("eqn_system_of_units")) {
                    //change radius units
                    SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
                    String unitsSystem = sharedPreferences.getString("eqn_system_of_units", "0");

                    if (unitsSystem.equals("0")) {

                        String[] radius_value = getResources().getStringArray(R.array.radius);

                        // The cast assumes the key is declared as a ListPreference. setEntries
                        // changes only the shown labels, not the entry values that are stored.
                        ListPreference radiusListPreference = (ListPreference) getPreferenceManager().findPreference("eqn_notify_radius_manual");
                        if (radiusListPreference != null) {
                            radiusListPreference.setEntries(radius_value);
                        }

                        ListPreference radiusListPreferenceOfficial = (ListPreference) getPreferenceManager().findPreference("eqn_notify_radius_official");
                        if (radiusListPreferenceOfficial != null) {
                            radiusListPreferenceOfficial.setEntries(radius_value);
                        }

                        ListPreference radiusListPreferenceAlarm = (ListPreference) getPreferenceManager().findPreference("eqn_notify_radius_alarm");
                        if (radiusListPreferenceAlarm != null) {
                            radiusListPreferenceAlarm.setEntries(radius_value);
                        }

                        ListPreference radiusListPreferenceAlarmStrong = (ListPreference) getPreferenceManager().findPreference("eqn_notify_radius_alarm_strong");
                        if (radiusListPreferenceAlarmStrong != null) {
                            radiusListPreferenceAlarmStrong.setEntries(radius_value);
                        }

                        ListPreference radiusListPreferenceSig = (ListPreference) getPreferenceManager().findPreference("eqn_notify_radius_sig");
                        if (radiusListPreferenceSig != null) {
                            radiusListPreferenceSig.setEntries(radius_value);
                        }

                    } else {
                        //imperial
                        String[] radius_value_imperial = getResources().getStringArray(R.array.radius_imperial);

                        ListPreference radiusListPreference = (ListPreference) getPreferenceManager().findPreference("eqn_notify_radius_manual");
                        if (radiusListPreference != null) {
                            radiusListPreference.setEntries(radius_value_imperial);
                        }

                        ListPreference radiusListPreferenceOfficial = (ListPreference) getPreferenceManager().findPreference("eqn_notify_radius_official");
                        if (radiusListPreferenceOfficial != null) {
                            radiusListPreferenceOfficial.setEntries(radius_value_imperial);
                        }

                        ListPreference radiusListPreferenceAlarm = (ListPreference) getPreferenceManager().findPreference("eqn_notify_radius_alarm");
                        if (radiusListPreferenceAlarm != null) {
                            radiusListPreferenceAlarm.setEntries(radius_value_imperial);
                        }

                        ListPreference radiusListPreferenceAlarmStrong = (ListPreference) getPreferenceManager().findPreference("eqn_notify_radius_alarm_strong");
                        if (radiusListPreferenceAlarmStrong != null) {
                            radiusListPreferenceAlarmStrong.setEntries(radius_value_imperial);
                        }

                        ListPreference radiusListPreferenceSig = (ListPreference) getPreferenceManager().findPreference("eqn_notify_radius_sig");
                        if (radiusListPreferenceSig != null) {
                            radiusListPreferenceSig.setEntries(radius_value_imperial);
                        }
                    }

                    //refresh

                    BaseAdapter adapter = (BaseAdapter) getPreferenceScreen().getRootAdapter();

                    adapter.notifyDataSetChanged();

                }
                // Matches any key containing "provider", so a change to any of the 22 provider_*
                // flags read below rebuilds the whole agencies summary. Every flag defaults to
                // true, so an agency that was never configured is shown as on.
                if (key.contains("provider")) {
                    SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
                    boolean eqUSGS = sharedPreferences.getBoolean("provider_usgs", true);
                    boolean eqEMSC = sharedPreferences.getBoolean("provider_emsc", true);
                    boolean eqINGV = sharedPreferences.getBoolean("provider_ingv", true);
                    boolean eqIGN = sharedPreferences.getBoolean("provider_ign", true);
                    boolean eqCSI = sharedPreferences.getBoolean("provider_csi", true);
                    boolean eqJMA = sharedPreferences.getBoolean("provider_jma", true);
                    boolean eqIneter = sharedPreferences.getBoolean("provider_ineter", true);
                    boolean eqSSN = sharedPreferences.getBoolean("provider_ssn", true);
                    boolean eqSGC = sharedPreferences.getBoolean("provider_sgc", true);
                    boolean eqRSN = sharedPreferences.getBoolean("provider_rsn", true);
                    boolean eqCSN = sharedPreferences.getBoolean("provider_csn", true);
                    boolean eqFUNVISIS = sharedPreferences.getBoolean("provider_funvisis", true);
                    boolean eqGEONET = sharedPreferences.getBoolean("provider_geonet", true);
                    boolean eqInpres = sharedPreferences.getBoolean("provider_inpres", true);
                    boolean eqIgepn = sharedPreferences.getBoolean("provider_igepn", true);
                    boolean eqPhivolcs = sharedPreferences.getBoolean("provider_phivolcs", true);
                    boolean eqIgp = sharedPreferences.getBoolean("provider_igp", true);
                    boolean eqUASD = sharedPreferences.getBoolean("provider_uasd", true);
                    boolean eqRSPR = sharedPreferences.getBoolean("provider_rspr", true);
                    boolean eqBdtim = sharedPreferences.getBoolean("provider_bdtim", true);
                    boolean eqNcs = sharedPreferences.getBoolean("provider_ncs", true);
                    boolean eqUoa = sharedPreferences.getBoolean("provider_uoa", true);
                    Preference agencies = getPreferenceManager().findPreference("eqn_notify_agencies_list");
                    if(agencies != null){
                        // The summary is built as an HTML string. Each agency's short name is
                        // colored #348017 when on and #E41B17 when off, in a fixed order, and the
                        // names are joined by ", ". USGS comes last without a trailing separator,
                        // so the list does not end in a comma.
                        String list = "";
                        if (eqBdtim) {
                            list = list +
                                    "<font color=#348017>" + getString(R.string.provider_bdtim_short) + "</font>" + ", ";
                        } else {
                            list = list +
                                    "<font color=#E41B17>" + getString(R.string.provider_bdtim_short) + "</font>" + ", ";
                        }
                        if (eqCSI) {
                            list = list +
                                    "<font color=#348017>" + getString(R.string.provider_csi_short) + "</font>" + ", ";
                        } else {
                            list = list +
                                    "<font color=#E41B17>" + getString(R.string.provider_csi_short) + "</font>" + ", ";
                        }
                        if (eqCSN) {
                            list = list +
                                    "<font color=#348017>" + getString(R.string.provider_csn_short) + "</font>" + ", ";
                        } else {
                            list = list +
                                    "<font color=#E41B17>" + getString(R.string.provider_csn_short) + "</font>" + ", ";
                        }
                        if (eqEMSC) {
                            list = list +
                                    "<font color=#348017>" + getString(R.string.provider_emsc_short) + "</font>" + ", ";
                        } else {
                            list = list +
                                    "<font color=#E41B17>" + getString(R.string.provider_emsc_short) + "</font>" + ", ";
                        }
                        if (eqFUNVISIS) {
                            list = list +
                                    "<font color=#348017>" + getString(R.string.provider_funvisis_short) + "</font>" + ", ";
                        } else {
                            list = list +
                                    "<font color=#E41B17>" + getString(R.string.provider_funvisis_short) + "</font>" + ", ";
                        }
                        if (eqGEONET) {
                            list = list +
                                    "<font color=#348017>" + getString(R.string.provider_geonet_short) + "</font>" + ", ";
                        } else {
                            list = list +
                                    "<font color=#E41B17>" + getString(R.string.provider_geonet_short) + "</font>" + ", ";
                        }
                        if (eqIgepn) {
                            list = list +
                                    "<font color=#348017>" + getString(R.string.provider_igepn_short) + "</font>" + ", ";
                        } else {
                            list = list +
                                    "<font color=#E41B17>" + getString(R.string.provider_igepn_short) + "</font>" + ", ";
                        }
                        if (eqIgp) {
                            list = list +
                                    "<font color=#348017>" + getString(R.string.provider_igp_short) + "</font>" + ", ";
                        } else {
                            list = list +
                                    "<font color=#E41B17>" + getString(R.string.provider_igp_short) + "</font>" + ", ";
                        }
                        if (eqInpres) {
                            list = list +
                                    "<font color=#348017>" + getString(R.string.provider_inpres_short) + "</font>" + ", ";
                        } else {
                            list = list +
                                    "<font color=#E41B17>" + getString(R.string.provider_inpres_short) + "</font>" + ", ";
                        }
                        if (eqIGN) {
                            list = list +
                                    "<font color=#348017>" + getString(R.string.provider_ign_short) + "</font>" + ", ";
                        } else {
                            list = list +
                                    "<font color=#E41B17>" + getString(R.string.provider_ign_short) + "</font>" + ", ";
                        }
                        if (eqIneter) {
                            list = list +
                                    "<font color=#348017>" + getString(R.string.provider_ineter_short) + "</font>" + ", ";
                        } else {
                            list = list +
                                    "<font color=#E41B17>" + getString(R.string.provider_ineter_short) + "</font>" + ", ";
                        }
                        if (eqINGV) {
                            list = list +
                                    "<font color=#348017>" + getString(R.string.provider_ingv_short) + "</font>" + ", ";
                        } else {
                            list = list +
                                    "<font color=#E41B17>" + getString(R.string.provider_ingv_short) + "</font>" + ", ";
                        }
                        if (eqJMA) {
                            list = list +
                                    "<font color=#348017>" + getString(R.string.provider_jma_short) + "</font>" + ", ";
                        } else {
                            list = list +
                                    "<font color=#E41B17>" + getString(R.string.provider_jma_short) + "</font>" + ", ";
                        }
                        if (eqNcs) {
                            list = list +
                                    "<font color=#348017>" + getString(R.string.provider_ncs_short) + "</font>" + ", ";
                        } else {
                            list = list +
                                    "<font color=#E41B17>" + getString(R.string.provider_ncs_short) + "</font>" + ", ";
                        }
                        if (eqPhivolcs) {
                            list = list +
                                    "<font color=#348017>" + getString(R.string.provider_phivolcs_short) + "</font>" + ", ";
                        } else {
                            list = list +
                                    "<font color=#E41B17>" + getString(R.string.provider_phivolcs_short) + "</font>" + ", ";
                        }
                        if (eqRSN) {
                            list = list +
                                    "<font color=#348017>" + getString(R.string.provider_rsn_short) + "</font>" + ", ";
                        } else {
                            list = list +
                                    "<font color=#E41B17>" + getString(R.string.provider_rsn_short) + "</font>" + ", ";
                        }
                        if (eqRSPR) {
                            list = list +
                                    "<font color=#348017>" + getString(R.string.provider_rspr_short) + "</font>" + ", ";
                        } else {
                            list = list +
                                    "<font color=#E41B17>" + getString(R.string.provider_rspr_short) + "</font>" + ", ";
                        }
                        if (eqSGC) {
                            list = list +
                                    "<font color=#348017>" + getString(R.string.provider_sgc_short) + "</font>" + ", ";
                        } else {
                            list = list +
                                    "<font color=#E41B17>" + getString(R.string.provider_sgc_short) + "</font>" + ", ";
                        }
                        if (eqSSN) {
                            list = list +
                                    "<font color=#348017>" + getString(R.string.provider_ssn_short) + "</font>" + ", ";
                        } else {
                            list = list +
                                    "<font color=#E41B17>" + getString(R.string.provider_ssn_short) + "</font>" + ", ";
                        }
                        if (eqUASD) {
                            list = list +
                                    "<font color=#348017>" + getString(R.string.provider_uasd_short) + "</font>" + ", ";
                        } else {
                            list = list +
                                    "<font color=#E41B17>" + getString(R.string.provider_uasd_short) + "</font>" + ", ";
                        }
                        if (eqUoa) {
                            list = list +
                                    "<font color=#348017>" + getString(R.string.provider_uoa_short) + "</font>" + ", ";
                        } else {
                            list = list +
                                    "<font color=#E41B17>" + getString(R.string.provider_uoa_short) + "</font>" + ", ";
                        }
                        if (eqUSGS) {
                            list = list +
                                    "<font color=#348017>" + getString(R.string.provider_usgs_short) + "</font>";
                        } else {
                            list = list +
                                    "<font color=#E41B17>" + getString(R.string.provider_usgs_short) + "</font>";
                        }
                        // The joined string is parsed once, so all 22 colored names become spans
                        // of a single summary.
                        agencies.setSummary(Html.fromHtml(list));

                        // The redraw goes through the official screen's own adapter, and the cast
                        // assumes that key is a PreferenceScreen. If the screen is not found, no
                        // redraw is requested here.
                        PreferenceScreen category = (PreferenceScreen) getPreferenceManager().findPreference("eqn_notify_official_screen");
                        if (category != null) {
                            //refresh
                            BaseAdapter adapter = (BaseAdapter) category.getRootAdapter();
                            adapter.notifyDataSetChanged();
                        }
                    }
                }

                // Runs for every key. When the key's preference is a RingtonePreference, its
                // summary becomes the stored sound's title, resolved with the same storage-path
                // rewrite as the pick methods.
                Preference pref = getPreferenceManager().findPreference(key);
                if (pref instanceof RingtonePreference) {
                    String ringtone = preferences.getString(pref.getKey(), null);

                    if (ringtone != null) {
                        Uri ringtoneUri = null;

                        if (ringtone.contains("storage/emulated/0/")) {
                            int where = ringtone.lastIndexOf("storage/emulated/0/");
                            if (where > 0) {
                                // Example: "content-less" paths such as
                                // "/storage/emulated/0/tones/t.ogg" become the external storage
                                // directory plus "/tones/t.ogg", which is then exposed through
                                // this app's FileProvider before the title lookup.
                                String savedFileLocation = Environment.getExternalStorageDirectory().toString() + "/" + ringtone.substring(19+where);
                                File soundFile = new File(savedFileLocation);
                                ringtoneUri = FileProvider.getUriForFile(context.getApplicationContext(), context.getPackageName() + ".fileprovider", soundFile);
                            }
                        } else {
                            ringtoneUri = Uri.parse(ringtone);
                        }

                        Ringtone tone = RingtoneManager.getRingtone(context, ringtoneUri);
                        // A sound that cannot be resolved gives no ringtone and keeps the summary.
                        if (tone != null) {
                            pref.setSummary(tone.getTitle(context));
                        }
                    }
                }
                //notifications
                PreferenceScreen earthquakeNotifications = (PreferenceScreen) getPreferenceManager().findPreference("eqn_earthquake_notifications");
                if (earthquakeNotifications != null) {
                    //refresh
                    BaseAdapter adapter = (BaseAdapter) earthquakeNotifications.getRootAdapter();
                    adapter.notifyDataSetChanged();

                }

                PreferenceScreen chatNotifications = (PreferenceScreen) getPreferenceManager().findPreference("eqn_chat_notifications");
                if (chatNotifications != null) {
                    //refresh
                    BaseAdapter adapter = (BaseAdapter) chatNotifications.getRootAdapter();
                    adapter.notifyDataSetChanged();

                }
                PreferenceScreen alarms = (PreferenceScreen) getPreferenceManager().findPreference("eqn_alarms");
                if (alarms != null) {
                    //refresh
                    BaseAdapter adapter = (BaseAdapter) alarms.getRootAdapter();
                    adapter.notifyDataSetChanged();

                }

            }
        }
        /**
         * Example: 0x1F514 is above 0xFFFF, so Character.toChars returns a surrogate pair and the
         * string has length 2; a code point at or below 0xFFFF gives a single char. An invalid
         * code point throws IllegalArgumentException.
         */
        String codePointToString(int codePoint) {
            return new String(Character.toChars(codePoint));
        }

        /**
         * Rebuilds, in one pass and with the same rules as onSharedPreferenceChanged, the manual
         * and official summaries, the near-alert text, the personal chat summary, the agencies
         * list and the radius list entries. It sets summaries directly and notifies no adapter.
         * onResume calls it, so a change made elsewhere still shows on return.
         */
        void updateSummaries() {
            Context context = getActivity();
            if (context != null) {
                SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
                // The application context yields the same default preferences file as the
                // activity, so values match those read in onSharedPreferenceChanged.
                if (sharedPreferences != null) {
                    //manual
                    boolean manualAlert = sharedPreferences.getBoolean("eqn_notify_manual", true);
                    //official
                    boolean officialAlert = sharedPreferences.getBoolean("eqn_notify_official", true);
                    //chat
                    boolean chatAlertPersonal = sharedPreferences.getBoolean("chat_notify_new_messages_personal", true);
                    //agencies
                    boolean eqUSGS = sharedPreferences.getBoolean("provider_usgs", true);
                    boolean eqEMSC = sharedPreferences.getBoolean("provider_emsc", true);
                    boolean eqINGV = sharedPreferences.getBoolean("provider_ingv", true);
                    boolean eqIGN = sharedPreferences.getBoolean("provider_ign", true);
                    boolean eqCSI = sharedPreferences.getBoolean("provider_csi", true);
                    boolean eqJMA = sharedPreferences.getBoolean("provider_jma", true);
                    boolean eqIneter = sharedPreferences.getBoolean("provider_ineter", true);
                    boolean eqSSN = sharedPreferences.getBoolean("provider_ssn", true);
                    boolean eqSGC = sharedPreferences.getBoolean("provider_sgc", true);
                    boolean eqRSN = sharedPreferences.getBoolean("provider_rsn", true);
                    boolean eqCSN = sharedPreferences.getBoolean("provider_csn", true);
                    boolean eqFUNVISIS = sharedPreferences.getBoolean("provider_funvisis", true);
                    boolean eqGEONET = sharedPreferences.getBoolean("provider_geonet", true);
                    boolean eqInpres = sharedPreferences.getBoolean("provider_inpres", true);
                    boolean eqIgepn = sharedPreferences.getBoolean("provider_igepn", true);
                    boolean eqPhivolcs = sharedPreferences.getBoolean("provider_phivolcs", true);
                    boolean eqIgp = sharedPreferences.getBoolean("provider_igp", true);
                    boolean eqUASD = sharedPreferences.getBoolean("provider_uasd", true);
                    boolean eqRSPR = sharedPreferences.getBoolean("provider_rspr", true);
                    boolean eqBdtim = sharedPreferences.getBoolean("provider_bdtim", true);
                    boolean eqNcs = sharedPreferences.getBoolean("provider_ncs", true);
                    boolean eqUoa = sharedPreferences.getBoolean("provider_uoa", true);

                    //summaries
                    Preference category = getPreferenceManager().findPreference("eqn_notify_manual_screen");
                    if (category != null) {
                        if (manualAlert) {
                            String unitsSystem = sharedPreferences.getString("eqn_system_of_units", "0");
                            String radius = sharedPreferences.getString("eqn_notify_radius_manual", "0");
                            boolean vibration = sharedPreferences.getBoolean("eqn_notify_vibrate_manual",false);
                            boolean sound = sharedPreferences.getBoolean("eqn_notify_sound_manual",false);
                            String radiusSummary = "";

                            String[] radius_value = getResources().getStringArray(R.array.radius);
                            String[] radius_value_imperial = getResources().getStringArray(R.array.radius_imperial);

                            if (radius.equals("50")) {
                                if (unitsSystem.equals("0")) {
                                    radiusSummary = radius_value[0];
                                }else {
                                    radiusSummary = radius_value_imperial[0];
                                }
                            }
                            if (radius.equals("100")) {
                                if (unitsSystem.equals("0")) {
                                    radiusSummary = radius_value[1];
                                }else {
                                    radiusSummary = radius_value_imperial[1];
                                }
                            }
                            if (radius.equals("200")) {
                                if (unitsSystem.equals("0")) {
                                    radiusSummary = radius_value[2];
                                }else {
                                    radiusSummary = radius_value_imperial[2];
                                }
                            }
                            if (radius.equals("300")) {
                                if (unitsSystem.equals("0")) {
                                    radiusSummary = radius_value[3];
                                }else {
                                    radiusSummary = radius_value_imperial[3];
                                }
                            }
                            if (radius.equals("400")) {
                                if (unitsSystem.equals("0")) {
                                    radiusSummary = radius_value[4];
                                }else {
                                    radiusSummary = radius_value_imperial[4];
                                }
                            }
                            if (radius.equals("500")) {
                                if (unitsSystem.equals("0")) {
                                    radiusSummary = radius_value[5];
                                }else {
                                    radiusSummary = radius_value_imperial[5];
                                }
                            }
                            if (radius.equals("600")) {
                                if (unitsSystem.equals("0")) {
                                    radiusSummary = radius_value[6];
                                }else {
                                    radiusSummary = radius_value_imperial[6];
                                }
                            }
                            if (radius.equals("700")) {
                                if (unitsSystem.equals("0")) {
                                    radiusSummary = radius_value[7];
                                }else {
                                    radiusSummary = radius_value_imperial[7];
                                }
                            }
                            if (radius.equals("800")) {
                                if (unitsSystem.equals("0")) {
                                    radiusSummary = radius_value[8];
                                }else {
                                    radiusSummary = radius_value_imperial[8];
                                }
                            }
                            if (radius.equals("1000")) {
                                if (unitsSystem.equals("0")) {
                                    radiusSummary = radius_value[9];
                                }else {
                                    radiusSummary = radius_value_imperial[9];
                                }
                            }
                            if (radius.equals("2000")) {
                                if (unitsSystem.equals("0")) {
                                    radiusSummary = radius_value[10];
                                }else {
                                    radiusSummary = radius_value_imperial[10];
                                }
                            }
                            if (radius.equals("4000")) {
                                if (unitsSystem.equals("0")) {
                                    radiusSummary = radius_value[11];
                                }else {
                                    radiusSummary = radius_value_imperial[11];
                                }
                            }
                            if (radius.equals("100000")) {
                                if (unitsSystem.equals("0")) {
                                    radiusSummary = radius_value[12];
                                }else {
                                    radiusSummary = radius_value_imperial[12];
                                }
                            }

                            Spanned radiusText = Html.fromHtml("<font color=#348017>"+radiusSummary+"</font>");

                            Spanned vibrationText;
                            if(vibration) {
                                vibrationText = Html.fromHtml("<font color=#348017>"+getString(R.string.options_short_vibration)+"</font>");
                            } else {
                                vibrationText = Html.fromHtml("<font color=#E41B17>"+getString(R.string.options_short_vibration)+"</font>");
                            }

                            Spanned soundText;
                            if(sound) {
                                soundText = Html.fromHtml("<font color=#348017>"+getString(R.string.options_short_sound)+"</font>");
                            } else {
                                soundText = Html.fromHtml("<font color=#E41B17>"+getString(R.string.options_short_sound)+"</font>");
                            }

                            // The enabled label is parsed into its own span first, then joined
                            // with the other three parts, so each part keeps its own color.
                            Spanned enabledText = Html.fromHtml("<font color=#348017>"+getString(R.string.options_enabled)+"</font>");

                            category.setSummary(TextUtils.concat(enabledText,", ", radiusText, ", ", vibrationText, ", ", soundText));

                        } else {
                            category.setSummary(Html.fromHtml("<font color=#E41B17>"+getString(R.string.options_disabled)+"</font>"));
                        }
                    }

                    // The official summary uses separately named locals, radius2 and
                    // radiusSummary2, but the same 13-value mapping and the same colors as the
                    // manual summary.
                    Preference officialScreen = getPreferenceManager().findPreference("eqn_notify_official_screen");
                    if ( officialScreen!= null) {
                        if (officialAlert) {
                            String unitsSystem = sharedPreferences.getString("eqn_system_of_units", "0");
                            String radius2 = sharedPreferences.getString("eqn_notify_radius_official", "0");
                            boolean vibration = sharedPreferences.getBoolean("eqn_notify_vibrate_official", false);
                            boolean sound = sharedPreferences.getBoolean("eqn_notify_sound_official", false);

                            String radiusSummary2 = "";

                            String[] radius_value2 = getResources().getStringArray(R.array.radius);
                            String[] radius_value_imperial2 = getResources().getStringArray(R.array.radius_imperial);

                            // Example: "100000" is the last listed value and maps to index 12 in
                            // either array.
                            if (radius2.equals("50")) {
                                if (unitsSystem.equals("0")) {
                                    radiusSummary2 = radius_value2[0];
                                } else {
                                    radiusSummary2 = radius_value_imperial2[0];
                                }
                            }
                            if (radius2.equals("100")) {
                                if (unitsSystem.equals("0")) {
                                    radiusSummary2 = radius_value2[1];
                                } else {
                                    radiusSummary2 = radius_value_imperial2[1];
                                }
                            }
                            if (radius2.equals("200")) {
                                if (unitsSystem.equals("0")) {
                                    radiusSummary2 = radius_value2[2];
                                } else {
                                    radiusSummary2 = radius_value_imperial2[2];
                                }
                            }
                            if (radius2.equals("300")) {
                                if (unitsSystem.equals("0")) {
                                    radiusSummary2 = radius_value2[3];
                                } else {
                                    radiusSummary2 = radius_value_imperial2[3];
                                }
                            }
                            if (radius2.equals("400")) {
                                if (unitsSystem.equals("0")) {
                                    radiusSummary2 = radius_value2[4];
                                } else {
                                    radiusSummary2 = radius_value_imperial2[4];
                                }
                            }
                            if (radius2.equals("500")) {
                                if (unitsSystem.equals("0")) {
                                    radiusSummary2 = radius_value2[5];
                                } else {
                                    radiusSummary2 = radius_value_imperial2[5];
                                }
                            }
                            if (radius2.equals("600")) {
                                if (unitsSystem.equals("0")) {
                                    radiusSummary2 = radius_value2[6];
                                } else {
                                    radiusSummary2 = radius_value_imperial2[6];
                                }
                            }
                            if (radius2.equals("700")) {
                                if (unitsSystem.equals("0")) {
                                    radiusSummary2 = radius_value2[7];
                                } else {
                                    radiusSummary2 = radius_value_imperial2[7];
                                }
                            }
                            if (radius2.equals("800")) {
                                if (unitsSystem.equals("0")) {
                                    radiusSummary2 = radius_value2[8];
                                } else {
                                    radiusSummary2 = radius_value_imperial2[8];
                                }
                            }
                            if (radius2.equals("1000")) {
                                if (unitsSystem.equals("0")) {
                                    radiusSummary2 = radius_value2[9];
                                } else {
                                    radiusSummary2 = radius_value_imperial2[9];
                                }
                            }
                            if (radius2.equals("2000")) {
                                if (unitsSystem.equals("0")) {
                                    radiusSummary2 = radius_value2[10];
                                } else {
                                    radiusSummary2 = radius_value_imperial2[10];
                                }
                            }
                            if (radius2.equals("4000")) {
                                if (unitsSystem.equals("0")) {
                                    radiusSummary2 = radius_value2[11];
                                } else {
                                    radiusSummary2 = radius_value_imperial2[11];
                                }
                            }
                            if (radius2.equals("100000")) {
                                if (unitsSystem.equals("0")) {
                                    radiusSummary2 = radius_value2[12];
                                } else {
                                    radiusSummary2 = radius_value_imperial2[12];
                                }
                            }

                            Spanned radiusText2 = Html.fromHtml("<font color=#348017>" + radiusSummary2 + "</font>");

                            Spanned vibrationText2;
                            if (vibration) {
                                vibrationText2 = Html.fromHtml("<font color=#348017>" + getString(R.string.options_short_vibration) + "</font>");
                            } else {
                                vibrationText2 = Html.fromHtml("<font color=#E41B17>" + getString(R.string.options_short_vibration) + "</font>");
                            }

                            Spanned soundText2;
                            if (sound) {
                                soundText2 = Html.fromHtml("<font color=#348017>" + getString(R.string.options_short_sound) + "</font>");
                            } else {
                                soundText2 = Html.fromHtml("<font color=#E41B17>" + getString(R.string.options_short_sound) + "</font>");
                            }

                            Spanned enabledText2 = Html.fromHtml("<font color=#348017>" + getString(R.string.options_enabled) + "</font>");

                            officialScreen.setSummary(TextUtils.concat(enabledText2, ", ", radiusText2, ", ", vibrationText2, ", ", soundText2));

                        } else {
                            officialScreen.setSummary(Html.fromHtml("<font color=#E41B17>" + getString(R.string.options_disabled) + "</font>"));
                        }
                    }

                    // The near-alert summary only depends on the units: "0" selects the metric
                    // text, and any other value selects the imperial text.
                    Preference near = getPreferenceManager().findPreference("eqn_notify_near");

                    if (near != null) {
                        //change radius units
                        String unitsSystem = sharedPreferences.getString("eqn_system_of_units", "0");

                        if (unitsSystem.equals("0")) {
                            near.setSummary(getString(R.string.options_near_alert));
                        } else {
                            //imperial
                            near.setSummary(getString(R.string.options_near_alert_mi));
                        }

                    }
                    // The personal chat entry gets the enabled label colored #348017 or the
                    // disabled label colored #E41B17.
                    Preference chatPersonal = getPreferenceManager().findPreference("eqn_notify_chat_personal_screen");
                    if (chatPersonal != null) {
                        if (chatAlertPersonal) {
                            chatPersonal.setSummary(Html.fromHtml("<font color=#348017>"+getString(R.string.options_enabled)+"</font>"));
                        } else {
                            chatPersonal.setSummary(Html.fromHtml("<font color=#E41B17>"+getString(R.string.options_disabled)+"</font>"));
                        }
                    }
                    Preference category4 = getPreferenceManager().findPreference("eqn_notify_chat_personal_screen");
                    if (category4 != null) {
                        if (chatAlertPersonal) {
                            category4.setSummary(Html.fromHtml("<font color=#348017>"+getString(R.string.options_enabled)+"</font>"));
                        } else {
                            category4.setSummary(Html.fromHtml("<font color=#E41B17>"+getString(R.string.options_disabled)+"</font>"));
                        }
                    }
                    // The agencies summary uses the same order, colors and final separator rule as
                    // the "provider" branch of onSharedPreferenceChanged.
                    Preference agencies = getPreferenceManager().findPreference("eqn_notify_agencies_list");
                    if (agencies != null) {
                        String list = "";
                        if (eqBdtim) {
                            list = list + "<font color=#348017>"+ getString(R.string.provider_bdtim_short)+"</font>"+", ";
                        }else{
                            list = list + "<font color=#E41B17>"+ getString(R.string.provider_bdtim_short)+"</font>"+", ";
                        }
                        if (eqCSI) {
                            list = list + "<font color=#348017>"+ getString(R.string.provider_csi_short)+"</font>"+", ";
                        }else{
                            list = list + "<font color=#E41B17>"+ getString(R.string.provider_csi_short)+"</font>"+", ";
                        }
                        if (eqCSN) {
                            list = list + "<font color=#348017>"+ getString(R.string.provider_csn_short)+"</font>"+", ";
                        }else{
                            list = list + "<font color=#E41B17>"+ getString(R.string.provider_csn_short)+"</font>"+", ";
                        }
                        if (eqEMSC) {
                            list = list + "<font color=#348017>"+ getString(R.string.provider_emsc_short)+"</font>"+", ";
                        }else{
                            list = list + "<font color=#E41B17>"+ getString(R.string.provider_emsc_short)+"</font>"+", ";
                        }
                        if (eqFUNVISIS) {
                            list = list + "<font color=#348017>"+ getString(R.string.provider_funvisis_short)+"</font>"+", ";
                        }else{
                            list = list + "<font color=#E41B17>"+ getString(R.string.provider_funvisis_short)+"</font>"+", ";
                        }
                        if (eqGEONET) {
                            list = list + "<font color=#348017>"+ getString(R.string.provider_geonet_short)+"</font>"+", ";
                        }else{
                            list = list + "<font color=#E41B17>"+ getString(R.string.provider_geonet_short)+"</font>"+", ";
                        }
                        if (eqIgepn) {
                            list = list + "<font color=#348017>"+ getString(R.string.provider_igepn_short)+"</font>"+", ";
                        }else{
                            list = list + "<font color=#E41B17>"+ getString(R.string.provider_igepn_short)+"</font>"+", ";
                        }
                        if (eqIgp) {
                            list = list + "<font color=#348017>"+ getString(R.string.provider_igp_short)+"</font>"+", ";
                        }else{
                            list = list + "<font color=#E41B17>"+ getString(R.string.provider_igp_short)+"</font>"+", ";
                        }
                        if (eqInpres) {
                            list = list + "<font color=#348017>"+ getString(R.string.provider_inpres_short)+"</font>"+", ";
                        }else{
                            list = list + "<font color=#E41B17>"+ getString(R.string.provider_inpres_short)+"</font>"+", ";
                        }
                        if (eqIGN) {
                            list = list + "<font color=#348017>"+ getString(R.string.provider_ign_short)+"</font>"+", ";
                        }else{
                            list = list + "<font color=#E41B17>"+ getString(R.string.provider_ign_short)+"</font>"+", ";
                        }
                        if (eqIneter) {
                            list = list + "<font color=#348017>"+ getString(R.string.provider_ineter_short)+"</font>"+", ";
                        }else{
                            list = list + "<font color=#E41B17>"+ getString(R.string.provider_ineter_short)+"</font>"+", ";
                        }
                        if (eqINGV) {
                            list = list + "<font color=#348017>"+ getString(R.string.provider_ingv_short)+"</font>"+", ";
                        }else{
                            list = list + "<font color=#E41B17>"+ getString(R.string.provider_ingv_short)+"</font>"+", ";
                        }
                        if (eqJMA) {
                            list = list + "<font color=#348017>"+ getString(R.string.provider_jma_short)+"</font>"+", ";
                        }else{
                            list = list + "<font color=#E41B17>"+ getString(R.string.provider_jma_short)+"</font>"+", ";
                        }
                        if (eqNcs) {
                            list = list + "<font color=#348017>"+ getString(R.string.provider_ncs_short)+"</font>"+", ";
                        }else{
                            list = list + "<font color=#E41B17>"+ getString(R.string.provider_ncs_short)+"</font>"+", ";
                        }
                        if (eqPhivolcs) {
                            list = list + "<font color=#348017>"+ getString(R.string.provider_phivolcs_short)+"</font>"+", ";
                        }else{
                            list = list + "<font color=#E41B17>"+ getString(R.string.provider_phivolcs_short)+"</font>"+", ";
                        }
                        if (eqRSN) {
                            list = list + "<font color=#348017>"+ getString(R.string.provider_rsn_short)+"</font>"+", ";
                        }else{
                            list = list + "<font color=#E41B17>"+ getString(R.string.provider_rsn_short)+"</font>"+", ";
                        }
                        if (eqRSPR) {
                            list = list + "<font color=#348017>"+getString(R.string.provider_rspr_short)+"</font>"+", ";
                        }else{
                            list = list + "<font color=#E41B17>"+getString(R.string.provider_rspr_short)+"</font>"+", ";
                        }
                        if (eqSGC) {
                            list = list + "<font color=#348017>"+getString(R.string.provider_sgc_short)+"</font>"+", ";
                        }else{
                            list = list + "<font color=#E41B17>"+getString(R.string.provider_sgc_short)+"</font>"+", ";
                        }
                        if (eqSSN) {
                            list = list + "<font color=#348017>"+getString(R.string.provider_ssn_short)+"</font>"+", ";
                        }else{
                            list = list + "<font color=#E41B17>"+getString(R.string.provider_ssn_short)+"</font>"+", ";
                        }
                        if (eqUASD) {
                            list = list + "<font color=#348017>"+getString(R.string.provider_uasd_short)+"</font>"+", ";
                        }else{
                            list = list + "<font color=#E41B17>"+getString(R.string.provider_uasd_short)+"</font>"+", ";
                        }
                        if (eqUoa) {
                            list = list +"<font color=#348017>"+  getString(R.string.provider_uoa_short)+"</font>"+", ";
                        }else{
                            list = list + "<font color=#E41B17>"+ getString(R.string.provider_uoa_short)+"</font>"+", ";
                        }
                        if (eqUSGS) {
                            list = list +"<font color=#348017>"+  getString(R.string.provider_usgs_short)+"</font>";
                        }else{
                            list = list + "<font color=#E41B17>"+ getString(R.string.provider_usgs_short)+"</font>";
                        }
                        agencies.setSummary(Html.fromHtml(list));
                    }

                    //radius units
                    String unitsSystem = sharedPreferences.getString("eqn_system_of_units", "0");

                    if (unitsSystem.equals("0")) {

                        String[] radius_value = getResources().getStringArray(R.array.radius);

                        ListPreference radiusListPreference = (ListPreference) getPreferenceManager().findPreference("eqn_notify_radius_manual");
                        if (radiusListPreference != null) {
                            radiusListPreference.setEntries(radius_value);
                        }

                        ListPreference radiusListPreferenceOfficial = (ListPreference) getPreferenceManager().findPreference("eqn_notify_radius_official");
                        if (radiusListPreferenceOfficial != null) {
                            radiusListPreferenceOfficial.setEntries(radius_value);
                        }

                        ListPreference radiusListPreferenceAlarm = (ListPreference) getPreferenceManager().findPreference("eqn_notify_radius_alarm");
                        if (radiusListPreferenceAlarm != null) {
                            radiusListPreferenceAlarm.setEntries(radius_value);
                        }

                        ListPreference radiusListPreferenceAlarmStrong = (ListPreference) getPreferenceManager().findPreference("eqn_notify_radius_alarm_strong");
                        if (radiusListPreferenceAlarmStrong != null) {
                            radiusListPreferenceAlarmStrong.setEntries(radius_value);
                        }

                        ListPreference radiusListPreferenceSig = (ListPreference) getPreferenceManager().findPreference("eqn_notify_radius_sig");
                        if (radiusListPreferenceSig != null) {
                            radiusListPreferenceSig.setEntries(radius_value);
                        }

                    } else {
                        //imperial
                        String[] radius_value_imperial = getResources().getStringArray(R.array.radius_imperial);

                        ListPreference radiusListPreference = (ListPreference) getPreferenceManager().findPreference("eqn_notify_radius_manual");
                        if (radiusListPreference != null) {
                            radiusListPreference.setEntries(radius_value_imperial);
                        }

                        ListPreference radiusListPreferenceOfficial = (ListPreference) getPreferenceManager().findPreference("eqn_notify_radius_official");
                        if (radiusListPreferenceOfficial != null) {
                            radiusListPreferenceOfficial.setEntries(radius_value_imperial);
                        }

                        ListPreference radiusListPreferenceAlarm = (ListPreference) getPreferenceManager().findPreference("eqn_notify_radius_alarm");
                        if (radiusListPreferenceAlarm != null) {
                            radiusListPreferenceAlarm.setEntries(radius_value_imperial);
                        }

                        ListPreference radiusListPreferenceAlarmStrong = (ListPreference) getPreferenceManager().findPreference("eqn_notify_radius_alarm_strong");
                        if (radiusListPreferenceAlarmStrong != null) {
                            radiusListPreferenceAlarmStrong.setEntries(radius_value_imperial);
                        }

                        ListPreference radiusListPreferenceSig = (ListPreference) getPreferenceManager().findPreference("eqn_notify_radius_sig");
                        if (radiusListPreferenceSig != null) {
                            radiusListPreferenceSig.setEntries(radius_value_imperial);
                        }
                    }
                }
            }
        }

    }

    /**
     * The fragment goes into android.R.id.content, the activity's root content view, so no layout
     * resource is needed. commit() runs the transaction asynchronously on the main thread, and the
     * fragment's onCreate follows after that.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        settingsFragment = new SettingsFragment();
        FragmentManager fragmentManager = getFragmentManager();
        if (fragmentManager != null && settingsFragment != null) {
            fragmentManager.beginTransaction().replace(android.R.id.content, settingsFragment).commit();
        }
    }

    /**
     * Runs every time the settings screen loses focus, not only when it closes. It sets
     * "eqn_upload_options_v2" to true in the MainActivity preferences file and deletes
     * files/cache_automatic5.txt under the app's data directory.
     */
    @Override
    protected void onPause() {
        super.onPause();

        //flag the options for upload and drop the automatic cache
        SharedPreferences sharedPreferences = getSharedPreferences(MainActivity.class.getSimpleName(), Context.MODE_PRIVATE);
        // The flag goes to the same private file that holds the pro flag, not to the default
        // preferences, so the fragment's change listener does not see this write.
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean("eqn_upload_options_v2", true);
        editor.apply();

        // The path is the app's data directory plus "/files/cache_automatic5.txt". File.delete
        // returns false when the file is absent or cannot be removed; both cases only log a debug
        // message, and pausing goes on.
        String pathCache = getApplicationInfo().dataDir + "/files/cache_automatic5.txt";
        File fileCache = new File(pathCache);
        if (!fileCache.delete()) Log.d("EQN", "Cannot delete");

    }

}
