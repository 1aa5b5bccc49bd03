/*
 * Runs as background work that, in the afternoon and evening, scans a bundled table of past
 * significant earthquakes for events on today's month and day and posts a notification for each
 * one within the user's chosen radius. startWork checks the notify setting, the hour and the last
 * checked day, then reads the table line by line, using hasRecentLocation, readLocation and
 * distanceKm on the stored location to decide whether an event is in range. The outcome goes
 * through ResultCallback, which completes the work future, and the checked day is saved so later
 * runs that day do nothing.
 */
package com.solvono.distquake;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.concurrent.futures.CallbackToFutureAdapter;
import androidx.core.app.NotificationCompat;
import androidx.work.ListenableWorker;
import androidx.work.WorkerParameters;

import com.google.common.util.concurrent.ListenableFuture;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Calendar;

public class WorkerSignificant extends ListenableWorker {

    /**
     * Maps integer codes to the work result: 0 is success, 1 failure, 2 retry; startWork passes
     * only 0 or 1.
     */
    public interface ResultCallback {
        void onResult(int result);
    }

    public WorkerSignificant(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    /**
     * Reads the current location from SharedPreferences.
     * Can return invalid values, if location was never determined.
     * @return Last determined location [latitude, longitude, accuracy(unused)]
     */
    private float[] readLocation() {
        // Keys never written yield 0, 0 and -1, so startWork calls hasRecentLocation before using
        // this.
        float[] result = new float[]{0, 0, -1};
        final SharedPreferences sp = getApplicationContext().getSharedPreferences(MainActivity.class.getSimpleName(), Context.MODE_PRIVATE);
        result[0] = sp.getFloat("current_latitude", 0);
        result[1] = sp.getFloat("current_longitude", 0);
        result[2] = sp.getFloat("current_accuracy", -1);
        return result;
    }

    /**
     * Calculates distance in km between points with GPS coordinates, using the haversine algorithm.
     * @param latA Latitude point A
     * @param lonA Longitude point A
     * @param latB Latitude point B
     * @param lonB Longitude point B
     * @return Distance in km
     */
    private double distanceKm(double latA, double lonA, double latB, double lonB) {
        // Mean earth radius in km; the result is the central angle in radians times this radius.
        double radius = 6371;
        // Degrees become radians via /360*2π. Example: latA 1, latB 0, equal longitudes give a ≈
        // 0.0000762, b ≈ 0.01745 and about 111.2 km.
        double latDiff = (latA-latB)/360*2*Math.PI;
        double lonDiff = (lonA-lonB)/360*2*Math.PI;
        double a = Math.pow(Math.sin(latDiff/2), 2)
                + Math.cos(latA/360*2*Math.PI)*Math.cos(latB/360*2*Math.PI)*Math.pow(Math.sin(lonDiff/2), 2);
        // b is the central angle; atan2 of sqrt(a) and sqrt(1-a) gives it for any a from 0 to 1.
        double b = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1-a));
        return b*radius;
    }

    /**
     * Is a recent location stored in SharedPreferences?
     * The location counts as recent if it is less than 12 hours old.
     * @return True if valid and recent location is available
     */
    private boolean hasRecentLocation() {
        final SharedPreferences sp = getApplicationContext().getSharedPreferences(MainActivity.class.getSimpleName(), Context.MODE_PRIVATE);
        float lat = sp.getFloat("current_latitude", 0);
        float lon = sp.getFloat("current_longitude", 0);
        long epoch = sp.getLong("current_location_time", 0);
        // Age in seconds is compared with 12*3600 = 43200; a missing timestamp defaults to 0, the
        // start of the epoch, so it is never recent.
        boolean recent = ((System.currentTimeMillis()-epoch)/1000.0)<(12*3600);
        // A coordinate of exactly 0 counts as unset, so a location on the equator or the prime
        // meridian is rejected.
        return (lat!=0 && lon!=0 && recent);
    }

    /**
     * Called by work request.
     * Checks the raw sig_eq resource for significant earthquakes that happened
     * on today's date in past years and notifies about those within range.
     */
    @NonNull
    @Override
    public ListenableFuture<ListenableWorker.Result> startWork() {

        // The lambda does the whole check before it returns and completes the future through
        // result; the returned string only labels the future for debugging.
        return CallbackToFutureAdapter.getFuture(completer -> {
            ResultCallback result = i -> {
                if (i==0) completer.set(ListenableWorker.Result.success());
                else if (i==1) completer.set(ListenableWorker.Result.failure());
                else if (i==2) completer.set(ListenableWorker.Result.retry());
            };

            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            // Abort check if notifications are disabled
            boolean notify = sp.getBoolean("sig_notify", false);
            if (notify)   {
                // With notifications off, outside the hour window or with today already checked,
                // the work reports success without reading the table.
                int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
                // Check for significant earthquakes only between 12:00 and 21:59
                if (hour>=12 && hour<=21) {
                    final int this_year = Calendar.getInstance().get(Calendar.YEAR);
                    // Calendar.MONTH is zero-based, so +1 gives 1 for January.
                    final int this_month = Calendar.getInstance().get(Calendar.MONTH)+1;
                    final int this_day = Calendar.getInstance().get(Calendar.DAY_OF_MONTH);

                    // Do not check again if today was already checked.
                    SharedPreferences mySp = getApplicationContext().getSharedPreferences(MainActivity.class.getSimpleName(), Context.MODE_PRIVATE);
                    // Only the day of the month is stored; the default 0 never matches a real day,
                    // so the first run always checks.
                    int last_day = mySp.getInt("significant_last_day", 0);

                    if (this_day!=last_day) {
                        // The radius preference is stored as a string and parsed once for all
                        // lines, defaulting to 300 km.
                        int prefRadius = Integer.parseInt(sp.getString("eqn_notify_radius_sig", "300"));
                        try {
                            final Resources res = getApplicationContext().getResources();
                            InputStream inputStream = res.openRawResource(R.raw.sig_eq);
                            BufferedReader br = new BufferedReader(new InputStreamReader(inputStream, StandardCharsets.UTF_8));
                            // Discard header line
                            br.readLine();
                            // n counts data lines from 0 after the header and feeds the
                            // notification id, the intent action and the extra, tying each
                            // notification to one line.
                            int n = 0;
                            for (String line; (line=br.readLine())!=null; n++) {
                                // Fields are split on '|', escaped because split takes a regular
                                // expression; columns used are 0 year, 1 month, 2 day, 6 region, 7
                                // latitude, 8 longitude, 10 magnitude and 12 depth.
                                String[] components = line.split("\\|");

                                int month = Integer.parseInt(components[1]);
                                int day = Integer.parseInt(components[2]);

                                // The remaining fields are parsed only for lines on today's month
                                // and day.
                                if (month==this_month && day==this_day) {
                                    int year = Integer.parseInt(components[0]);
                                    String region = components[6];
                                    double lat = Double.parseDouble(components[7]);
                                    double lon = Double.parseDouble(components[8]);
                                    double mag = Double.parseDouble(components[10]);
                                    int depth = Integer.parseInt(components[12]);

                                    boolean inRange;
                                    // Without a recent location no distance can be measured, so an
                                    // event counts as in range only when the radius setting is
                                    // exactly 100000.
                                    if (hasRecentLocation()) {
                                        float[] myLoc = readLocation();
                                        double dist = distanceKm(myLoc[0], myLoc[1], lat, lon);
                                        // Example: with the default radius 300, an event 250 km
                                        // from the stored location passes and one 350 km away does
                                        // not.
                                        inRange = (dist<=prefRadius);
                                    }
                                    else {
                                        inRange = (prefRadius==100000);
                                    }

                                    if (inRange) {
                                        // Create notification
                                        int years_ago = this_year-year;
                                        String title = getApplicationContext().getString(R.string.app_name);
                                        String text;
                                        // Does this event have a magnitude value?
                                        if (mag>0) {
                                            text = getApplicationContext().getResources().getQuantityString(
                                                    R.plurals.significant_notification2, years_ago, Integer.toString(years_ago),
                                                    Double.toString(mag), region, Integer.toString(depth));
                                        }
                                        else {
                                            // Used when the magnitude is 0 or below; this text
                                            // leaves the magnitude out.
                                            text = String.format(getApplicationContext().getString(R.string.significant_notification2_nomag),
                                                    Integer.toString(years_ago), region, Integer.toString(depth));
                                        }

                                        // A fixed offset is added to the line index; with the tag
                                        // below, a second run on the same date replaces the
                                        // notification for that line rather than adding another.
                                        final int id = n + 9797;
                                        final String notifyId = "significant_notification";

                                        Intent intentToOpenApp = new Intent(getApplicationContext(), MainActivity.class);
                                        // A distinct action per line keeps the PendingIntents
                                        // apart: intent matching ignores extras and all use
                                        // request code 0, so with one action FLAG_UPDATE_CURRENT
                                        // would give every notification the last event's extras.
                                        intentToOpenApp.setAction("significant"+Integer.toString(n));
                                        intentToOpenApp.putExtra("com.solvono.distquake.open_significant", true);
                                        intentToOpenApp.putExtra("com.solvono.distquake.significant_number", n);
                                        intentToOpenApp.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);

                                        PendingIntent openAppIntent;
                                        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.S) {
                                            // From Android 12 a PendingIntent must declare its
                                            // mutability, so FLAG_IMMUTABLE is added only there.
                                            openAppIntent = PendingIntent.getActivity(getApplicationContext(), 0, intentToOpenApp, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
                                        }
                                        else {
                                            openAppIntent = PendingIntent.getActivity(getApplicationContext(), 0, intentToOpenApp, PendingIntent.FLAG_UPDATE_CURRENT);
                                        }
                                        NotificationCompat.Builder nb;
                                        nb = new NotificationCompat.Builder(getApplicationContext(), getApplicationContext().getString(R.string.channel_significant));

                                        nb.setContentTitle(title);
                                        nb.setContentText(text);
                                        nb.setStyle(new NotificationCompat.BigTextStyle().bigText(text));
                                        nb.setTicker(text);
                                        nb.setAutoCancel(true);
                                        nb.setVibrate(null);
                                        nb.setSound(null);

                                        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.O)   {
                                            // Android 8+ requires a channel for notifications
                                            nb.setChannelId(getApplicationContext().getString(R.string.channel_significant));
                                        }
                                        nb.setSmallIcon(R.drawable.app_icon);
                                        nb.setContentIntent(openAppIntent);
                                        Notification notification = nb.build();

                                        NotificationManager nManager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
                                        // If the notification service is unavailable, the
                                        // notification is dropped without error.
                                        if (nManager!=null) nManager.notify(notifyId, id, notification);
                                    }
                                }
                            }
                            // Reached only after the whole table was read, so the day is recorded
                            // only then; after an IOException it stays unrecorded, the work fails,
                            // and a later run inside the window reads the table again.
                            br.close();
                            SharedPreferences.Editor editor = mySp.edit();
                            editor.putInt("significant_last_day", this_day);
                            editor.apply();
                            result.onResult(0);
                        } catch (IOException e) {
                            if (e.getMessage()!=null)
                                Log.d("EQN", e.getMessage());
                            result.onResult(1);
                        }

                    }
                    else {
                        result.onResult(0);
                    }
                }
                else {
                    result.onResult(0);
                }
            }
            else {
                result.onResult(0);
            }

            return "forDebug";
        });

    }
}
