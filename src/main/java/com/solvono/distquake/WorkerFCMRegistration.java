/*
 * Runs as periodic background work that sends the device's ANDROID_ID and its Firebase messaging
 * token to the server's register script. The id is recorded locally only after the reply is
 * exactly "ok". doWork checks the id and the network, waits for the token, then calls register,
 * which posts a form body and returns the whole reply. Any missing piece or failed step returns
 * retry, so WorkManager runs the job again under the backoff set where it is scheduled.
 */
package com.solvono.distquake;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.google.android.gms.tasks.Tasks;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.perf.network.FirebasePerfUrlConnection;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import util.FormEncoder;

/**
 * Registers the device's push token with the server. Once the server answers "ok", the device id
 * is stored as android_id_eqn, the user id that every upload sends.
 */
public class WorkerFCMRegistration extends Worker {

    public WorkerFCMRegistration(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    private boolean isNetworkAvailable() {
        ConnectivityManager cm = (ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm != null) {
            NetworkInfo networkInfo = cm.getActiveNetworkInfo();
            // The network counts only if it is both available and connected; with no active
            // network info the answer is false.
            return networkInfo != null && networkInfo.isAvailable() && networkInfo.isConnected();
        }
        return false;
    }

    /**
     * Posts the id and the token, and returns the server's answer, or null when the request failed.
     */
    private String register(String u_id, String token) {
        HttpURLConnection urlConnection = null;
        try {
            // The order of u_id and token in the encoded body follows HashMap iteration and is not
            // fixed.
            Map<String, String> map = new HashMap<>();
            map.put("u_id", u_id);
            map.put("token", token);
            String post_fields = FormEncoder.encode(map);
            URL url = new URL(getApplicationContext().getString(R.string.server_name) + "distquake_register.php");
            // The connection is wrapped by Firebase Performance Monitoring so the request is
            // measured; the cast relies on the wrapped result still being an HttpURLConnection.
            urlConnection = (HttpURLConnection) FirebasePerfUrlConnection.instrument(url.openConnection());
            urlConnection.setDoOutput(true);
            urlConnection.setConnectTimeout(10000);
            urlConnection.setReadTimeout(10000);
            urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=utf-8");
            urlConnection.setRequestMethod("POST");
            // Fixed-length mode needs the exact byte count before writing; form encoding leaves
            // only ASCII, so this count matches what the writer prints.
            urlConnection.setFixedLengthStreamingMode(post_fields.getBytes().length);
            PrintWriter out = new PrintWriter(urlConnection.getOutputStream());
            out.print(post_fields);
            out.close();
            InputStream in = new BufferedInputStream(urlConnection.getInputStream());
            BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
            StringBuilder result = new StringBuilder();
            String line;
            // Lines are joined without separators, so a reply of "ok" followed by a newline still
            // equals "ok".
            while ((line = reader.readLine()) != null) {
                result.append(line);
            }
            in.close();
            return result.toString();
        } catch (java.io.IOException e) {
            Log.d("EQN", "Registration failed: " + e.getMessage());
            return null;
        } finally {
            if (urlConnection != null) urlConnection.disconnect();
        }
    }

    /**
     * Called by work request. Without an id, a token, the network or an "ok" from the server the
     * registration is retried later.
     * @return Status
     */
    @NonNull
    @Override
    public ListenableWorker.Result doWork() {
        // This call may return null or empty, and either case retries rather than fails.
        String u_id = Settings.Secure.getString(getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID);
        if (u_id == null || u_id.isEmpty() || !isNetworkAvailable()) {
            return ListenableWorker.Result.retry();
        }
        String token;
        try {
            // This blocks the worker thread for up to 10 s. A timeout, an interruption or a failed
            // task all land in the catch and retry.
            token = Tasks.await(FirebaseMessaging.getInstance().getToken(), 10, TimeUnit.SECONDS);
        } catch (Exception e) {
            Log.w("EQN", "Fetching FCM registration token failed", e);
            return ListenableWorker.Result.retry();
        }
        if (token == null || token.isEmpty() || !"ok".equals(register(u_id, token))) {
            return ListenableWorker.Result.retry();
        }
        SharedPreferences.Editor editor = getApplicationContext().getSharedPreferences(MainActivity.class.getSimpleName(),
                Context.MODE_PRIVATE).edit();
        // Runs repeat each period and rewrite the same value.
        editor.putString("android_id_eqn", u_id);
        editor.apply();
        return ListenableWorker.Result.success();
    }
}
