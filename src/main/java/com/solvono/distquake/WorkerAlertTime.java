/*
 * Uploads the alert times queued as a JSON array in shared preferences to the server as a form
 * POST, and empties the queue once the server answers "ok". startWork wraps uploadPendingAlerts in
 * a future. That method reads the stored string and, if the queue holds entries, runs an AsyncTask
 * that posts it off the main thread. onPostExecute then turns the outcome into a callback code,
 * and the callback completes the future. The "json_alerttime" key, in the preference file named
 * after MainActivity, is the state this worker shares with the code that fills the queue.
 */
package com.solvono.distquake;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import androidx.concurrent.futures.CallbackToFutureAdapter;
import androidx.work.ListenableWorker;
import androidx.work.WorkerParameters;

import com.google.common.util.concurrent.ListenableFuture;
import com.google.firebase.perf.network.FirebasePerfUrlConnection;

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

import util.FormEncoder;

public class WorkerAlertTime extends ListenableWorker {

    public WorkerAlertTime(Context appContext, WorkerParameters params) {
        super(appContext, params);
    }

    @Override
    public ListenableFuture<Result> startWork() {
        // The future finishes only when the callback calls completer.set, not when
        // uploadPendingAlerts returns, so the upload can outlive this call.
        return CallbackToFutureAdapter.getFuture(completer -> uploadPendingAlerts(completer));
    }

    private Object uploadPendingAlerts(CallbackToFutureAdapter.Completer<Result> completer) throws Exception {
        ResultCallback resultCallback = resultVal -> {
            // Code 0 means the queue is empty or uploaded, and completes the future with success;
            // code 2, a failed upload, asks for a retry.
            if (resultVal == 0) {
                completer.set(Result.success());
            }
            else if (resultVal == 2) {
                completer.set(Result.retry());
            }
        };
        final String json_alerttime;
        SharedPreferences settings = getApplicationContext()
                .getSharedPreferences(MainActivity.class.getSimpleName(), Context.MODE_PRIVATE);
        // A missing key defaults to "[]", so a device that never queued anything finishes at once
        // with success.
        json_alerttime = settings.getString("json_alerttime", "[]");
        // Only the exact text "[]" counts as empty, so a variant such as "[ ]" would still be
        // uploaded.
        if (!json_alerttime.equalsIgnoreCase("[]")) {
            new WorkerAlertTime.UploadTask(json_alerttime, resultCallback).execute();
        } else {
            resultCallback.onResult(0);
        }

        // The returned object only labels the future for debugging and has no effect on the
        // result.
        return "forDebug";
    }

    public interface ResultCallback {
        void onResult(int resultVal);
    }

    private class UploadTask extends AsyncTask<Context, Integer, String> {

        private final String jsonData;
        private final ResultCallback resultCallback;
        /**
         * Set only when an IOException occurs. If the server replies with something else, response
         * is checked instead.
         */
        private boolean failed;
        private String response = "";

        UploadTask(String jsonData, ResultCallback resultCallback) {
            this.jsonData = jsonData;
            this.resultCallback = resultCallback;
        }

        @Override
        protected String doInBackground(Context... urls) {
            // Creazione POST
            final Map<String, String> params = new HashMap<>();
            params.put("json_string", jsonData);

            final String postData = FormEncoder.encode(params);

            HttpURLConnection conn = null;
            try {
                final URL url = new URL(getApplicationContext().getString(R.string.server_name) + "distquake_upload_alert_time2.php");
                // Wraps the connection so Firebase Performance Monitoring records this request.
                conn = (HttpURLConnection) FirebasePerfUrlConnection.instrument(url.openConnection());
                conn.setDoOutput(true);
                conn.setConnectTimeout(10000);
                conn.setReadTimeout(10000);
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=utf-8");
                conn.setRequestMethod("POST");
                // The declared length must match the bytes sent. getBytes and PrintWriter both use
                // the default charset, so the two counts agree.
                conn.setFixedLengthStreamingMode(postData.getBytes().length);

                // Invio
                PrintWriter out = new PrintWriter(conn.getOutputStream());
                out.print(postData);
                out.close();

                // Ricezione del risultato del comando
                InputStream in = new BufferedInputStream(conn.getInputStream());
                BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
                StringBuilder result = new StringBuilder();
                String line;
                // readLine drops line breaks, so a reply of "ok" followed by a newline still
                // becomes "ok".
                while ((line = reader.readLine()) != null) {
                    result.append(line);
                }
                in.close();

                response = result.toString();
                failed = false;
            } catch (IOException e) {
                failed = true;
            } finally {
                if (conn != null) {
                    conn.disconnect();
                }
            }

            return "COMPLETE!";
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            // Any reply other than "ok", ignoring case, counts as a failure, for example an error
            // page or an empty body. The queue is then kept so the retry sends the same data.
            if (failed || !response.equalsIgnoreCase("ok")) {
                resultCallback.onResult(2);
            } else {
                SharedPreferences settings = getApplicationContext()
                        .getSharedPreferences(MainActivity.class.getSimpleName(), Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = settings.edit();
                // Resetting the queue to "[]" means the next run finds nothing to upload and
                // succeeds without a request.
                editor.putString("json_alerttime", "[]");
                editor.apply();
                resultCallback.onResult(0);
            }

        }

    }
}
