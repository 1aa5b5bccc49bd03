/*
 * Uploads the user's notification and earthquake-provider settings, together with a stored id and
 * location, to the server as a form POST, run as a WorkManager worker. startWork wraps
 * runUploadCheck in a future. runUploadCheck reads the "eqn_upload_options_v2" flag from the
 * preferences file named after MainActivity and checks connectivity, then starts an AsyncTask.
 * That task's background step builds and sends the form, and its main-thread step checks the reply
 * and reports a code through ResultCallback, which resolveFuture turns into a worker result. The
 * flag is the shared state: this class only clears it, after an "ok" reply, and a missing flag
 * counts as nothing to upload.
 */
package com.solvono.distquake;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;

import androidx.annotation.NonNull;
import androidx.concurrent.futures.CallbackToFutureAdapter;
import androidx.preference.PreferenceManager;
import androidx.work.ListenableWorker;
import androidx.work.WorkerParameters;

import com.google.firebase.perf.network.FirebasePerfUrlConnection;

import util.FormEncoder;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class WorkerUploadOptions extends ListenableWorker {

    /**
     * Turns each stored boolean preference into the 1 or 0 that is sent as a form field value.
     */
    private int boolToInt(boolean false_or_true) {
        return  false_or_true ? 1 : 0;
    }

    public WorkerUploadOptions(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    /**
     * doInBackground runs uploadSettings off the main thread, then onPostExecute runs handleResult
     * on it; the response and failed fields carry the outcome between these two steps, because the
     * returned string carries none.
     */
    private class UploadSettingsTask extends AsyncTask<Context, Void, String> {

        private final ResultCallback callback;
        /**
         * Keeps the empty start value unless a full reply was read; handleResult compares it only
         * when failed is false.
         */
        private String response = "";
        private boolean failed;

        UploadSettingsTask(final ResultCallback callback_param) {
            callback = callback_param;
        }

        /**
         * The Context arguments are ignored, since execute is called with none; every preference
         * and resource is read through the worker's application context.
         */
        protected String uploadSettings(Context... urls) {
            SharedPreferences preferences;
            HttpURLConnection urlConnection = null;

            SharedPreferences eqn_share = getApplicationContext().getSharedPreferences(MainActivity.class.getSimpleName(),
                    Context.MODE_PRIVATE);
            // With nothing stored, the id "0" and coordinates "0.0" are sent rather than leaving
            // the fields out.
            String u_id = eqn_share.getString("android_id_eqn", "0");
            String lat = Float.toString(eqn_share.getFloat("current_latitude", (float) 0.0));
            String lon = Float.toString(eqn_share.getFloat("current_longitude", (float) 0.0));

            preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            // Defaults when unset: alarm, manual and official notifications are on, while the near
            // and strong filters below are off.
            int n_e= boolToInt(preferences.getBoolean("eqn_notify_alarm",true));
            int n_m = boolToInt(preferences.getBoolean("eqn_notify_manual",true));
            int n_o = boolToInt(preferences.getBoolean("eqn_notify_official",true));
            int n_o_near = boolToInt(preferences.getBoolean("eqn_notify_near",false));
            int n_o_strong = boolToInt(preferences.getBoolean("eqn_notify_strong",false));
            String n_o_mag = preferences.getString("eqn_notify_magnitude","2.0");


            // Every provider toggle defaults to enabled, so a user who never opened the settings
            // sends 1 for all of them.
            int n_o_usgs= boolToInt(preferences.getBoolean("provider_usgs",true));
            int n_o_emsc = boolToInt(preferences.getBoolean("provider_emsc",true));
            int n_o_ingv = boolToInt(preferences.getBoolean("provider_ingv",true));
            int n_o_ign= boolToInt(preferences.getBoolean("provider_ign",true));

            int n_o_csi = boolToInt(preferences.getBoolean("provider_csi",true));
            int n_o_jma = boolToInt(preferences.getBoolean("provider_jma",true));
            int n_o_ineter = boolToInt(preferences.getBoolean("provider_ineter",true));


            int n_o_ssn = boolToInt(preferences.getBoolean("provider_ssn",true));
            int n_o_sgc = boolToInt(preferences.getBoolean("provider_sgc",true));
            int n_o_rsn = boolToInt(preferences.getBoolean("provider_rsn",true));
            int n_o_csn = boolToInt(preferences.getBoolean("provider_csn",true));
            int n_o_funvisis = boolToInt(preferences.getBoolean("provider_funvisis",true));

            int n_o_geonet = boolToInt(preferences.getBoolean("provider_geonet",true));

            int n_o_inpres = boolToInt(preferences.getBoolean("provider_inpres",true));
            int n_o_igepn = boolToInt(preferences.getBoolean("provider_igepn",true));

            int n_o_phivolcs = boolToInt(preferences.getBoolean("provider_phivolcs",true));
            int n_o_igp = boolToInt(preferences.getBoolean("provider_igp",true));
            int n_o_uasd = boolToInt(preferences.getBoolean("provider_uasd",true));
            int n_o_rspr = boolToInt(preferences.getBoolean("provider_rspr",true));


            int n_o_bdtim = boolToInt(preferences.getBoolean("provider_bdtim",true));
            int n_o_ncs = boolToInt(preferences.getBoolean("provider_ncs",true));
            int n_o_uoa = boolToInt(preferences.getBoolean("provider_uoa",true));


            // The magnitudes and radii are kept as stored strings and sent without parsing, so any
            // value in preferences, valid or not, goes to the server unchanged.
            String n_o_strmag = preferences.getString("eqn_notify_magnitude_strong","7.5");
            String r_m = preferences.getString("eqn_notify_radius_manual","300");
            String r_o = preferences.getString("eqn_notify_radius_official","1000");

            Map<String, String> map = new HashMap<>();

            map.put("u_id",u_id);

            // This field is always "0" in requests sent from this class.
            map.put("ios", "0");

            map.put("lat", lat);
            map.put("lon", lon);

            map.put("n_e", Integer.toString(n_e));
            map.put("n_m", Integer.toString(n_m));
            map.put("n_o", Integer.toString(n_o));

            map.put("n_o_near", Integer.toString(n_o_near));
            map.put("n_o_strong", Integer.toString(n_o_strong));
            map.put("n_o_mag", n_o_mag);

            map.put("n_o_usgs", Integer.toString(n_o_usgs));
            map.put("n_o_emsc", Integer.toString(n_o_emsc));
            map.put("n_o_ingv", Integer.toString(n_o_ingv));
            map.put("n_o_ign", Integer.toString(n_o_ign));

            map.put("n_o_csi", Integer.toString(n_o_csi));
            map.put("n_o_jma", Integer.toString(n_o_jma));
            map.put("n_o_ineter", Integer.toString(n_o_ineter));

            map.put("n_o_ssn", Integer.toString(n_o_ssn));
            map.put("n_o_sgc", Integer.toString(n_o_sgc));
            map.put("n_o_rsn", Integer.toString(n_o_rsn));
            map.put("n_o_csn", Integer.toString(n_o_csn));
            map.put("n_o_funvisis", Integer.toString(n_o_funvisis));

            map.put("n_o_geonet", Integer.toString(n_o_geonet));

            map.put("n_o_inpres", Integer.toString(n_o_inpres));
            map.put("n_o_igepn", Integer.toString(n_o_igepn));

            map.put("n_o_phivolcs", Integer.toString(n_o_phivolcs));
            map.put("n_o_igp", Integer.toString(n_o_igp));
            map.put("n_o_uasd", Integer.toString(n_o_uasd));
            map.put("n_o_rspr", Integer.toString(n_o_rspr));

            map.put("n_o_bdtim", Integer.toString(n_o_bdtim));
            map.put("n_o_ncs", Integer.toString(n_o_ncs));
            map.put("n_o_uoa", Integer.toString(n_o_uoa));

            map.put("n_o_strmag", n_o_strmag);
            map.put("r_m", r_m);
            map.put("r_o", r_o);

            // The encoded string serves both as the request body and as the source of the fixed
            // length set below.
            String post_fields = FormEncoder.encode(map);

            try {
                // The resource value is joined directly to the script name, and no separator is
                // added between them.
                URL url = new URL(getApplicationContext().getString(R.string.server_name)+"distquake_upload_settings16.php");
                // The Firebase Performance wrapper records the request's timing, and the result is
                // cast back to HttpURLConnection so the HTTP setters below can be used.
                urlConnection = (HttpURLConnection) FirebasePerfUrlConnection.instrument(url.openConnection());
                urlConnection.setDoOutput(true);
                // If either ten-second limit is hit, an IOException subclass is thrown, which
                // lands in the catch and marks the upload as failed.
                urlConnection.setConnectTimeout(10000);
                urlConnection.setReadTimeout(10000);
                urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=utf-8");
                urlConnection.setRequestMethod("POST");
                // The declared length and the PrintWriter both use the platform default charset,
                // so the byte count matches what is written; if they differed, the connection
                // would reject the body.
                urlConnection.setFixedLengthStreamingMode(post_fields.getBytes().length);
                PrintWriter out = new PrintWriter(urlConnection.getOutputStream());
                out.print(post_fields);
                out.close();
                InputStream in = new BufferedInputStream(urlConnection.getInputStream());
                BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
                StringBuilder result = new StringBuilder();
                String line;
                // readLine strips line endings and each line gets "\n" back, so a reply of "ok",
                // with or without a trailing newline, becomes exactly "ok\n".
                while ((line = reader.readLine()) != null) {
                    result.append(line).append("\n");
                }
                in.close();
                response = result.toString();
                failed = false;
            } catch (java.io.IOException e) {
                failed = true;
            } finally {
                // The connection is released on success and failure alike.
                if (urlConnection != null) urlConnection.disconnect();
            }

            // The returned value is fixed and handleResult never inspects it; the outcome travels
            // only in failed and response.
            return "COMPLETE!";
        }

        /**
         * Success needs both a completed exchange and a body of exactly "ok\n". Only then is the
         * upload flag cleared, so later runs of runUploadCheck report success without posting
         * again. Every other outcome reports 2, which becomes a retry, and this task never reports
         * 1.
         */
        protected void handleResult(String result) {
            super.onPostExecute(result);

            if (!failed){
                if (response.equals("ok\n")){
                    // OK, the options were uploaded
                    SharedPreferences eqn_share = getApplicationContext().getSharedPreferences(MainActivity.class.getSimpleName(),
                            Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = eqn_share.edit();
                    // apply writes asynchronously, but the in-memory value is updated at once, so
                    // a check right after this already sees false.
                    editor.putBoolean("eqn_upload_options_v2", false);
                    editor.apply();
                    callback.onResult(0);
                }else{
                    // The options were not uploaded
                    callback.onResult(2);
                }
            }else{
                // The options were not uploaded
                callback.onResult(2);
            }

        }

        @Override
        protected String doInBackground(Context... contexts) {
            return uploadSettings(contexts);
        }

        @Override
        protected void onPostExecute(String result){
            handleResult(result);
        }


    }

    /**
     * Codes passed here are turned into worker results by resolveFuture: 0 means success, 1
     * failure and 2 retry.
     */
    public interface ResultCallback {
        void onResult(int ses);
    }

    /**
     * Returns true only when there is an active network that is both available and connected; a
     * missing ConnectivityManager or no active network gives false.
     */
    private boolean isNetworkAvailable(){
        ConnectivityManager cm = (ConnectivityManager)getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        boolean isAvailable = false;
        if (cm != null) {
            NetworkInfo networkInfo = cm.getActiveNetworkInfo();
            if (networkInfo != null)
            {
                if (networkInfo.isAvailable() && networkInfo.isConnected())
                {
                    isAvailable = true;
                }
            }
        }
        return isAvailable;

    }

    /**
     * Maps callback codes to worker results: 0 gives success(), 1 gives failure(), 2 gives retry().
     */
    static private void resolveFuture(@NonNull CallbackToFutureAdapter.Completer completer, int result_int){
        if (result_int == 0){
            completer.set(ListenableWorker.Result.success());
        }else if(result_int == 1){
            completer.set(ListenableWorker.Result.failure());
        }else if(result_int == 2){
            completer.set(ListenableWorker.Result.retry());
        }
    }

    /**
     * CallbackToFutureAdapter calls this with the completer. Each path either resolves it at once
     * or hands it to the task through the callback, which resolves it later on the main thread in
     * onPostExecute. The returned string is only the tag the adapter uses to describe the future.
     */
    private Object runUploadCheck(@NonNull CallbackToFutureAdapter.Completer completer) {

        ResultCallback result_callback = result_int -> resolveFuture(completer, result_int);

        String MOD_NAME = MainActivity.class.getSimpleName();

        SharedPreferences eqn_share = getApplicationContext().getSharedPreferences(MOD_NAME,
                Context.MODE_PRIVATE);

        // An unset flag reads as false, which leads straight to success with no network use.
        boolean should_upload_options =  eqn_share.getBoolean("eqn_upload_options_v2", false);

        if (should_upload_options){
            // We should upload the options
            if(isNetworkAvailable()){
                com.solvono.distquake.WorkerUploadOptions.UploadSettingsTask alarmObj = new com.solvono.distquake.WorkerUploadOptions.UploadSettingsTask(result_callback);
                // execute returns immediately, so this method returns while the upload is still
                // running and the future stays pending until handleResult calls back.
                alarmObj.execute();
            }else{
                // We have no Internet connection, we will try again later to upload the settings
                completer.set(ListenableWorker.Result.retry());
            }
        }else{
            // We have already uploaded the settings (or there are no settings to upload)
            completer.set(ListenableWorker.Result.success());
        }
        return "forDebug";
    }

    @NonNull
    @Override
    public com.google.common.util.concurrent.ListenableFuture startWork() {

        // getFuture calls runUploadCheck right away with a new completer, and WorkManager waits on
        // the returned future for the worker's result.
        com.google.common.util.concurrent.ListenableFuture future = CallbackToFutureAdapter.getFuture(this::runUploadCheck);

        return future;
    }
}
