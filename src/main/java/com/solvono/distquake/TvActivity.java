/*
 * Builds the TV screen where the user switches alarm notifications on or off, picks a unit system,
 * sends a test alarm, opens the map or the purchase screen, and grants the overlay permission. It
 * also keeps settings and purchase ownership in step with a server. onCreate reads
 * SharedPreferences, schedules a periodic network worker and connects the billing client. The
 * client's two purchase queries set the ownership flags, and once both have answered,
 * syncProStatus saves the flags and uploads them if they changed. Every server call runs in an
 * AsyncTask that POSTs form-encoded fields to a script under the server_name string resource.
 * Results go back into SharedPreferences, where the pending-upload flag and the last confirmed
 * ownership values decide what onResume and the next launch resend.
 */
package com.solvono.distquake;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.bumptech.glide.Glide;
import com.google.android.gms.tasks.Task;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.messaging.FirebaseMessaging;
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
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import androidx.work.BackoffPolicy;
import androidx.work.Constraints;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Implementing PurchasesUpdatedListener and passing this to the billing builder makes purchases
 * completed while the client is connected arrive in onPurchasesUpdated.
 */
public class TvActivity extends FragmentActivity implements PurchasesUpdatedListener {

	/**
	 * Set in onCreate and read by the inner tasks and click handlers, so none of them may run
	 * before onCreate.
	 */
	private SharedPreferences prefs;
	/**
	 * A single editor created in onCreate and reused by syncProStatus and UpdateSubscriptionTask;
	 * syncProStatus does nothing while it is still null.
	 */
	private SharedPreferences.Editor prefsEditor;
	private BillingClient billingClient;
	/**
	 * In the platform's pattern format: wait 0 ms, vibrate 200 ms, pause 200 ms, vibrate 200 ms.
	 * Only the realtime channel uses it.
	 */
	private final long vibrationPattern[] = {0, 200, 200, 200};
	/**
	 * proOwned becomes true only in the purchase handlers, while the other three are first loaded
	 * from prefs in onCreate and then raised by the billing queries.
	 */
	private boolean proOwned = false, top10kOwned = false, top100kOwned = false, proFeatures = false;
	/**
	 * Counts purchase queries that answered OK. syncProStatus runs when it reaches 2 and it is
	 * never reset, so status is synced at most once per activity instance, and never if either
	 * query fails.
	 */
	private int purchaseQueryCount = 0;

	/**
	 * Fetches how many top-tier places are still available, stores the counts with a timestamp,
	 * and then opens the purchase screen.
	 */
	private class CountTopTask extends AsyncTask<Context,String,String> {

		private String countResponse = "";
		private boolean requestFailed;

		protected String doInBackground(Context... contexts) {
			Map<String, String> map = new HashMap<String, String>();
			// The endpoint reads no parameters, so a single placeholder pair is sent as the form
			// body.
			map.put("empty", "empty");
			String urlQueryStr = FormEncoder.encode(map);
			HttpURLConnection urlConnection = null;
			try {
				// The script name is appended straight to server_name, so that resource has to end
				// with the path separator; the same holds for every task below.
				urlConnection = (HttpURLConnection) FirebasePerfUrlConnection.instrument(new URL(getString(R.string.server_name)+"distquake_count_top_redis.php").openConnection());
				urlConnection.setDoOutput(true);
				urlConnection.setConnectTimeout(10000); 
				urlConnection.setReadTimeout(10000);
				urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=utf-8");
				urlConnection.setRequestMethod("POST");
				// The declared length must equal the bytes written. Both getBytes() and
				// PrintWriter use the default charset, so the two counts agree.
				urlConnection.setFixedLengthStreamingMode(urlQueryStr.getBytes().length);  
				PrintWriter out = new PrintWriter(urlConnection.getOutputStream());  
				out.print(urlQueryStr);  
				out.close();
				InputStream in = new BufferedInputStream(urlConnection.getInputStream());
				BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
				String inputLine;
				StringBuilder responseBuilder = new StringBuilder();
				// Each line is re-joined with a newline. The JSON parser skips that whitespace, so
				// the array parses the same as the raw reply.
				while ((inputLine = reader.readLine()) != null) {
					responseBuilder.append(inputLine).append("\n");
				}
				in.close();
				countResponse = responseBuilder.toString();
				requestFailed = false;
			} catch (IOException e) {
				// Only IOException is caught here, so any other exception thrown during the
				// request is not turned into requestFailed.
				requestFailed = true;
			} finally {
				if(urlConnection != null) {
					urlConnection.disconnect();
				}
			}
			// The return value is never read; the outcome travels through countResponse and
			// requestFailed.
			return("COMPLETE!");
		}

		protected void onPostExecute(String s) {
			super.onPostExecute(s);
			// requestFailed is true only when the request threw. In that case nothing is stored and no
			// screen is opened.
			if(!requestFailed) {
				try {
					JSONArray responseArray = new JSONArray(countResponse);
					// An empty array skips everything, which means no counts are stored and no
					// screen opens.
					if(responseArray.length() > 0) {
						try {
							// Objects 3 and 4 of the array are read by position, so the reply
							// needs at least five objects. With four, getJSONObject(4) throws, the
							// inner catch logs it, and the tap opens nothing.
							int top_10k_available = responseArray.getJSONObject(3).getInt("top_10k_available");
							int top_100k_available = responseArray.getJSONObject(4).getInt("top_100k_available");
							SharedPreferences.Editor prefsEditor = prefs.edit();
							prefsEditor.putInt("top_10k_available", top_10k_available);
							prefsEditor.putInt("top_100k_available", top_100k_available);
							// openTopInApp compares this timestamp against the clock to avoid
							// refetching within a minute.
							prefsEditor.putLong("top_count_last_updated", System.currentTimeMillis());
							prefsEditor.apply();
							Intent intent = new Intent().setClass(getApplicationContext(), InAppActivityTv.class);
							intent.putExtra("show_map_button", true);
							startActivity(intent);
						} catch (JSONException e) {
							if(null != e.getMessage()) {
							    Log.d("EQN", e.getMessage());
							}
						}
					}
				} catch (JSONException e) {
					if(null != e.getMessage()) {
					    Log.d("EQN", e.getMessage());
					}
				}
			}
		}
	}

	/**
	 * Asks the server to send a test alarm for the stored location and radius, and only reports
	 * back through a toast on failure or an unregistered id.
	 */
	private class TestAlarmTask extends AsyncTask<Context,String,String> {

		private boolean failed;
		private String serverMessage = "";
		private final String userId, radius;
		private final float lat, lon;

		TestAlarmTask(String userId, String radius, float lat, float lon) {
			this.userId = userId;
			this.radius = radius;
			this.lat = lat;
			this.lon = lon;
		}
	
		protected String doInBackground(Context... contexts) {
			Map<String, String> map = new HashMap<String, String>();
			map.put("u_id", userId);
			map.put("radius", radius);
			map.put("lat", Float.toString(lat));
			map.put("lon", Float.toString(lon));
			String urlQueryStr = FormEncoder.encode(map);
			HttpURLConnection urlConnection = null;
			try {
				urlConnection = (HttpURLConnection) FirebasePerfUrlConnection.instrument(new URL(getString(R.string.server_name)+"distquake_upload_testalarm.php").openConnection());				
				urlConnection.setDoOutput(true);
				urlConnection.setConnectTimeout(10000);
				urlConnection.setReadTimeout(10000);
				urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=utf-8");
				urlConnection.setRequestMethod("POST");
				urlConnection.setFixedLengthStreamingMode(urlQueryStr.getBytes().length);
				PrintWriter out = new PrintWriter(urlConnection.getOutputStream());
				out.print(urlQueryStr);
				out.close();
				InputStream in = new BufferedInputStream(urlConnection.getInputStream());
				BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
				String inputLine;
				StringBuilder responseBuilder = new StringBuilder();
				while ((inputLine = reader.readLine()) != null) {
					// Lines are joined with no separator, so a reply of "notregistered" followed
					// by a newline still matches the comparison below.
					responseBuilder.append(inputLine);
				}
				in.close();
				serverMessage = responseBuilder.toString();
				failed = false;
			} catch (IOException|IllegalStateException e) {
				failed = true;
			} finally {
				if(urlConnection != null) {
					urlConnection.disconnect();
				}
			}
			return("COMPLETE!");
		}

		protected void onPostExecute(String s) {
			super.onPostExecute(s);
			// Any other successful reply shows nothing, including replies the server may use for
			// success.
			if(failed) {
				Toast toast = Toast.makeText(getApplicationContext(), getString(R.string.manual_error), Toast.LENGTH_SHORT);
				toast.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER, 0, 0);
				toast.show();
			} else if(serverMessage.equalsIgnoreCase("notregistered")) {
				Toast toast = Toast.makeText(getApplicationContext(), getString(R.string.options_alarm_noid), Toast.LENGTH_SHORT);
				toast.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER, 0, 0);
				toast.show();
			}
		}

	}

	/**
	 * Uploads the alarm settings. Only the id, location and alarm switch come from prefs, and
	 * every other field is a constant sent on each upload.
	 */
	private class UploadSettingsTask extends AsyncTask<Context,String,String> {

		private boolean uploadFailed;
		private String serverResponse = "";
	
		protected String doInBackground(Context... contexts) {
			// "0" is the default when no id is stored, and the rest of this activity treats that
			// value as not registered.
			String userId = prefs.getString("android_id_eqn", "0");
			String lat = Float.toString(prefs.getFloat("tv_lat", 0.0f));
			String lon = Float.toString(prefs.getFloat("tv_lon", 0.0f));
			// The key is unset on a fresh install and then defaults to true, so n_e is sent as 1.
			int n_e = boolToInt(prefs.getBoolean("tv_eqn_notify_alarm", true));
			Map<String, String> map = new HashMap<String, String>();
			map.put("u_id", userId);
			map.put("ios", "0");
			map.put("lat", lat);
			map.put("lon", lon);
			map.put("n_e", Integer.toString(n_e));
			// The remaining n_ flags are fixed at 0 and the thresholds and ranges at fixed
			// strings, since this screen stores no values for them.
			map.put("n_m", Integer.toString(0));
			map.put("n_o", Integer.toString(0));
			map.put("n_o_near", Integer.toString(0));
			map.put("n_o_strong", Integer.toString(0));
			map.put("n_o_mag", "2.0");
			map.put("n_o_usgs", Integer.toString(0));
			map.put("n_o_emsc", Integer.toString(0));
			map.put("n_o_ingv", Integer.toString(0));
			map.put("n_o_ign", Integer.toString(0));
			map.put("n_o_csi", Integer.toString(0));
			map.put("n_o_jma", Integer.toString(0));
			map.put("n_o_ineter", Integer.toString(0));
			map.put("n_o_ssn", Integer.toString(0));
			map.put("n_o_sgc", Integer.toString(0));
			map.put("n_o_rsn", Integer.toString(0));
			map.put("n_o_csn", Integer.toString(0));
			map.put("n_o_funvisis", Integer.toString(0));
			map.put("n_o_geonet", Integer.toString(0));
			map.put("n_o_inpres", Integer.toString(0));
			map.put("n_o_igepn", Integer.toString(0));
			map.put("n_o_phivolcs", Integer.toString(0));
			map.put("n_o_igp", Integer.toString(0));
			map.put("n_o_uasd", Integer.toString(0));
			map.put("n_o_rspr", Integer.toString(0));
			map.put("n_o_bdtim", Integer.toString(0));
			map.put("n_o_ncs", Integer.toString(0));
			map.put("n_o_uoa", Integer.toString(0));
			map.put("n_o_strmag", "7.5");
			map.put("r_m", "300");
			map.put("r_o", "1000");
			String urlQueryStr = FormEncoder.encode(map);
			HttpURLConnection urlConnection = null;
			try {
				urlConnection = (HttpURLConnection) FirebasePerfUrlConnection.instrument(new URL(getString(R.string.server_name)+"distquake_upload_settings16.php").openConnection());
				urlConnection.setDoOutput(true);
				urlConnection.setConnectTimeout(10000); 
				urlConnection.setReadTimeout(10000);
				urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=utf-8");
				urlConnection.setRequestMethod("POST");
				urlConnection.setFixedLengthStreamingMode(urlQueryStr.getBytes().length);  
				PrintWriter out = new PrintWriter(urlConnection.getOutputStream());  
				out.print(urlQueryStr);  
				out.close();
				InputStream in = new BufferedInputStream(urlConnection.getInputStream());
				BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
				String inputLine;
				StringBuilder responseBuilder = new StringBuilder();
				while ((inputLine = reader.readLine()) != null) {
					// The trailing newline added per line is what the "ok\n" check in
					// onPostExecute expects.
					responseBuilder.append(inputLine).append("\n");
				}
				in.close();
				serverResponse = responseBuilder.toString();
				uploadFailed = false;
			} catch (IOException e) {
				uploadFailed = true;
			} finally {
				if(urlConnection != null) {
					urlConnection.disconnect();
				}
			}
			return("COMPLETE!");
		}

		protected void onPostExecute(String s) {
			super.onPostExecute(s);
			// readLine strips the line ending and the loop adds "\n", so the server replies "ok",
			// "ok\n" and "ok\r\n" all become "ok\n" and clear the flag. Any other reply or a
			// failure leaves the flag true, and onResume retries the upload.
			if((!uploadFailed) && (serverResponse.equals("ok\n"))) {
				// The same preferences file as the prefs field, opened again by name.
				SharedPreferences prefs = getSharedPreferences(MainActivity.class.getSimpleName(), Context.MODE_PRIVATE);
				SharedPreferences.Editor prefsEditor = prefs.edit();
				prefsEditor.putBoolean("tv_eqn_upload_options_pending", false);
				prefsEditor.apply();
			}
		}

	}

	/**
	 * Reports a newly acknowledged subscription-type purchase to the server. The reply is ignored
	 * and a failure is only logged, so nothing is retried from here.
	 */
	private class UploadSubscriptionTask extends AsyncTask<Context,String,String> {

		private final String userId, tokenSub, walletSub, sku;

		UploadSubscriptionTask(String userId, String tokenSub, String walletSub, String sku) {
			this.userId = userId;
			this.tokenSub = tokenSub;
			this.walletSub = walletSub;
			this.sku = sku;
		}
	
		protected String doInBackground(Context... contexts) {
			Map<String, String> map = new HashMap<>();
			map.put("u_id", userId);
			map.put("token_sub", tokenSub);
			map.put("wallet_sub", walletSub);
			map.put("sku", sku);
			String urlQueryStr = FormEncoder.encode(map);
			HttpURLConnection urlConnection = null;
			try {
				urlConnection = (HttpURLConnection) FirebasePerfUrlConnection.instrument(new URL(TvActivity.this.getString(R.string.server_name)+"distquake_upload_subscription.php").openConnection());
				urlConnection.setDoOutput(true);
				urlConnection.setConnectTimeout(10000);
				urlConnection.setReadTimeout(10000);
				urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=utf-8");
				urlConnection.setRequestMethod("POST");
				urlConnection.setFixedLengthStreamingMode(urlQueryStr.getBytes().length);
				PrintWriter out = new PrintWriter(urlConnection.getOutputStream());
				out.print(urlQueryStr);
				out.close();
				InputStream in = new BufferedInputStream(urlConnection.getInputStream());
				BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
				while((reader.readLine()) != null);
				in.close();
			} catch (IOException e) {
				if (null != e.getMessage()) {
					Log.d("EQN", e.getMessage());
				}
			} finally {
				if (urlConnection != null) {
					urlConnection.disconnect();
				}
			}
			return("COMPLETE!");
		}

		protected void onPostExecute(String s) {
			super.onPostExecute(s);
		}

	}

	/**
	 * Same request shape as UploadSubscriptionTask but sent to the pro-upgrade script. It is
	 * fire-and-forget, and failures are only logged.
	 */
	private class UploadProUpgradeTask extends AsyncTask<Context,String,String> {

		private final String userId, tokenSub, walletSub, sku;

		UploadProUpgradeTask(String userId, String tokenSub, String walletSub, String sku) {
			this.userId = userId;
			this.tokenSub = tokenSub;
			this.walletSub = walletSub;
			this.sku = sku;
		}
	
		protected String doInBackground(Context... contexts) {
			Map<String, String> map = new HashMap<>();
			map.put("u_id", userId);
			map.put("token_sub", tokenSub);
			map.put("wallet_sub", walletSub);
			map.put("sku", sku);
			String urlQueryStr = FormEncoder.encode(map);
			HttpURLConnection urlConnection = null;
			try {
				urlConnection = (HttpURLConnection) FirebasePerfUrlConnection.instrument(new URL(TvActivity.this.getString(R.string.server_name)+"distquake_upload_pro_upgraded.php").openConnection());
				urlConnection.setDoOutput(true);
				urlConnection.setConnectTimeout(10000);
				urlConnection.setReadTimeout(10000);
				urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=utf-8");
				urlConnection.setRequestMethod("POST");
				urlConnection.setFixedLengthStreamingMode(urlQueryStr.getBytes().length);
				PrintWriter out = new PrintWriter(urlConnection.getOutputStream());
				out.print(urlQueryStr);
				out.close();
				InputStream in = new BufferedInputStream(urlConnection.getInputStream());
				BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
				while((reader.readLine()) != null);
				in.close();
			} catch (IOException e) {
				if (null != e.getMessage()) {
					Log.d("EQN", e.getMessage());
				}
			} finally {
				if (urlConnection != null) {
					urlConnection.disconnect();
				}
			}
			return("COMPLETE!");
		}

		protected void onPostExecute(String s) {
			super.onPostExecute(s);
		}

	}

	/**
	 * Sends the three ownership flags as "1" or "0". Once the server confirms, it stores them as
	 * the last synced values, which syncProStatus compares against.
	 */
	private class UpdateSubscriptionTask extends AsyncTask<Context,String,String> {

		private final boolean pro;
		private final boolean top10k;
		private final boolean top100k;
		// 0 only when the server answered "ok"
		private int result = 1;
		private final String userId;

		UpdateSubscriptionTask(String userId, boolean pro, boolean top10k, boolean top100k) {
			this.userId = userId;
			this.pro = pro;
			this.top10k = top10k;
			this.top100k = top100k;
		}

		/**
		 * Each boolean is mapped explicitly to "1" or "0" so that all three fields are always
		 * present in the form.
		 */
		protected String doInBackground(Context... contexts) {
			Map<String, String> map = new HashMap<String, String>();
			map.put("u_id", userId);
			if(pro) {
				map.put("pro", "1");
			} else {
				map.put("pro", "0");
			}
			if(top10k) {
				map.put("top10k", "1");
			} else {
				map.put("top10k", "0");
			}
			if(top100k) {
				map.put("top100k", "1");
			} else {
				map.put("top100k", "0");
			}
			String urlQueryStr = FormEncoder.encode(map);
			HttpURLConnection urlConnection = null;
			try {
				urlConnection = (HttpURLConnection) FirebasePerfUrlConnection.instrument(new URL(TvActivity.this.getString(R.string.server_name)+"distquake_update_subscription_and_pro_status.php").openConnection());
				urlConnection.setDoOutput(true);
				// Longer timeouts than the other tasks: 15 s instead of 10 s for both connecting
				// and reading.
				urlConnection.setConnectTimeout(15000);
				urlConnection.setReadTimeout(15000);
				urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=utf-8");
				urlConnection.setRequestMethod("POST");
				urlConnection.setFixedLengthStreamingMode(urlQueryStr.getBytes().length);
				PrintWriter out = new PrintWriter(urlConnection.getOutputStream());
				out.print(urlQueryStr);  
				out.close();
				InputStream in = new BufferedInputStream(urlConnection.getInputStream());
				BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
				String inputLine;
				StringBuilder responseBuilder = new StringBuilder();
				while ((inputLine = reader.readLine()) != null) {
					responseBuilder.append(inputLine);
				}
				in.close();
				String res = responseBuilder.toString();
				// Lines are joined without separators, so a reply of "ok" with a trailing newline
				// still equals "ok".
				if(res.equals("ok")) {
					result = 0;
				} else {
					result = 1;
				}
			} catch (IOException e) {
				if (null != e.getMessage()) {
					Log.d("EQN", e.getMessage());
				}
			} finally {
				if (urlConnection != null) {
					urlConnection.disconnect();
				}                
			}
			return("COMPLETE!");
		}

		protected void onPostExecute(String s) {
			super.onPostExecute(s);
			if(result == 0) {
				// Uses the activity-wide editor that was created in onCreate.
				prefsEditor.putBoolean("last_pro_owned", pro);
				prefsEditor.putBoolean("last_top10k_owned", top10k);
				prefsEditor.putBoolean("last_top100k_owned", top100k);
				prefsEditor.apply();
			}
		}
	}

	/**
	 * Sends the same fields to the same script as UploadSubscriptionTask, but records whether the
	 * server confirmed. The purchase handlers read that record to decide whether to resend
	 * acknowledged purchases.
	 */
	private class SubscriptionSyncTask extends AsyncTask<Context,String,String> {

		private final String userId, tokenSub, walletSub, sku;
		// 0 only when the server answered "ok"
		private int result = 1;

		SubscriptionSyncTask(String userId, String tokenSub, String walletSub, String sku) {
			this.userId = userId;
			this.tokenSub = tokenSub;
			this.walletSub = walletSub;
			this.sku = sku;
		}

		protected String doInBackground(Context... contexts) {
			Map<String, String> map = new HashMap<>();
			map.put("u_id", userId);
			map.put("token_sub", tokenSub);
			map.put("wallet_sub", walletSub);
			map.put("sku", sku);
			String urlQueryStr = FormEncoder.encode(map);
			HttpURLConnection urlConnection = null;
			try {
				urlConnection = (HttpURLConnection) FirebasePerfUrlConnection.instrument(new URL(TvActivity.this.getString(R.string.server_name)+"distquake_upload_subscription.php").openConnection());
				urlConnection.setDoOutput(true);
				urlConnection.setConnectTimeout(10000);
				urlConnection.setReadTimeout(10000);
				urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=utf-8");
				urlConnection.setRequestMethod("POST");
				urlConnection.setFixedLengthStreamingMode(urlQueryStr.getBytes().length);
				PrintWriter out = new PrintWriter(urlConnection.getOutputStream());
				out.print(urlQueryStr);
				out.close();
				InputStream in = new BufferedInputStream(urlConnection.getInputStream());
				BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
				String inputLine;
				StringBuilder responseBuilder = new StringBuilder();
				while ((inputLine = reader.readLine()) != null) {
					responseBuilder.append(inputLine);
				}
				in.close();
				String res = responseBuilder.toString();
				if(res.equals("ok")) {
					result = 0;
				} else {
					result = 1;
				}
			} catch (IOException e) {
				if (null != e.getMessage()) {
					Log.d("EQN", e.getMessage());
				}
			} finally {
				if (urlConnection != null) {
					urlConnection.disconnect();
				}                
			}
			return("COMPLETE!");
		}

		protected void onPostExecute(String s) {
			super.onPostExecute(s);
			// Written after every run. update_server2 becomes false only after an "ok", and when
			// several of these tasks run together the one that finishes last decides the stored
			// value.
			SharedPreferences.Editor prefsEditor2 = getSharedPreferences("no_backup_pref", Context.MODE_PRIVATE).edit();
			prefsEditor2.putBoolean("update_server2", result != 0);
			prefsEditor2.apply();
		}
	}

	/**
	 * Turns a boolean into the 1/0 form the settings upload sends.
	 */
	private int boolToInt(boolean value) {
		int returnValue = 0;
		if(value) {
			returnValue = 1;
		}
		return returnValue;
	}

	/**
	 * Installs the secondary dex files before the activity's code runs, which the multidex library
	 * needs on platform versions without native multidex.
	 */
	@Override
	protected void attachBaseContext(Context base) {
		super.attachBaseContext(base);
		androidx.multidex.MultiDex.install(this);
	}

	/**
	 * No-op click target; the dialog closes itself when its button is pressed.
	 */
	private static void ignoreDialogClick(DialogInterface dialog, int which) {}

	/**
	 * isBackgroundRestricted exists only from API 28, hence the version check. Because onResume
	 * calls this, the warning shows on every resume while the restriction is on.
	 */
	private void showBackgroundRestrictionWarning() {
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
			ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
			if(null != am) {
				if(am.isBackgroundRestricted()) {
					new AlertDialog.Builder(this).setIcon(android.R.drawable.ic_dialog_alert).setMessage(getString(R.string.main_background9))
						.setPositiveButton(android.R.string.ok, (dialog, which) -> ignoreDialogClick(dialog, which)).show();
				}
			}
		}
	}

	/**
	 * Any response code other than OK, such as a cancelled purchase, is ignored, and so is a null
	 * purchase list.
	 */
	@Override
	public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
		if(billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
			if(null != purchases) {
				for(Purchase purchase : purchases) {
					// Only the first product id of each purchase is used. Purchases are acted on
					// only when getPurchaseState() is 1 and isAcknowledged() is false, and ownership is recorded only after
					// the acknowledgement returns OK.
					String skuId = purchase.getSkus().get(0);
					String tokenSub = purchase.getPurchaseToken();
					String walletSub = purchase.getOrderId();
					if(purchase.getPurchaseState() == 1) {
						if(!purchase.isAcknowledged()) {
							AcknowledgePurchaseParams acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build();
							// The callback captures the product id, token and order id so that
							// handlePurchase can report them once the acknowledgement result
							// arrives.
							billingClient.acknowledgePurchase(acknowledgePurchaseParams, ackResult -> handlePurchase(skuId, tokenSub, walletSub, ackResult));
						}
					}
				}
			}
		}
	}

	/**
	 * Runs after a new purchase is acknowledged. A "pro" prefix stores pro ownership at once and
	 * uploads the upgrade. A "top" prefix only uploads, and the top10k and top100k flags are set
	 * only by the purchase queries in onCreate. pro_features is not written here.
	 */
	private void handlePurchase(String skuId, String tokenSub, String walletSub, BillingResult billingResult) {
		if(billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
			if (skuId.startsWith("pro")) {
				SharedPreferences prefs = getSharedPreferences(MainActivity.class.getSimpleName(), Context.MODE_PRIVATE);
				SharedPreferences.Editor prefsEditor = prefs.edit();
				prefsEditor.putBoolean("pro_owned", true);
				prefsEditor.apply();
				proOwned = true;
				proFeatures = true;
				String userId = prefs.getString("android_id_eqn", "0");
				UploadProUpgradeTask uploadProUpgradeTask = new UploadProUpgradeTask(userId, tokenSub, walletSub, skuId);
				uploadProUpgradeTask.execute(TvActivity.this);
			}
			if (skuId.startsWith("top")) {
				SharedPreferences prefs = getSharedPreferences(MainActivity.class.getSimpleName(), Context.MODE_PRIVATE);
				String userId = prefs.getString("android_id_eqn", "0");
				UploadSubscriptionTask uploadSubscriptionTask = new UploadSubscriptionTask(userId, tokenSub, walletSub, skuId);
				uploadSubscriptionTask.execute(TvActivity.this);
			}
		}
	}

	/**
	 * Opens the overlay-permission screen for this package. If the device has no activity for it,
	 * the general application settings open instead. onResume rechecks the permission and hides
	 * this button once it is granted.
	 */
	private void requestOverlayPermission(View view) {
		try {
			startActivity(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:"+getPackageName())));
		} catch(ActivityNotFoundException e) {
			startActivity(new Intent(Settings.ACTION_APPLICATION_SETTINGS));
		}
	}

	/**
	 * Refreshes the counts at most once a minute. For example, a tap 45 s after the last update
	 * opens the screen with the stored counts, while a tap after 61 s fetches first. The stored
	 * time defaults to 0, so the first tap while online always fetches.
	 */
	private void openTopInApp(View view) {
		long lastTopCountUpdate = prefs.getLong("top_count_last_updated", 0);
		boolean timeToCheck = (System.currentTimeMillis()-lastTopCountUpdate > 60000);
		if(isNetworkAvailable() && timeToCheck) {
			CountTopTask countTopTask = new CountTopTask();
			countTopTask.execute();
		} else {
			Intent intent = new Intent().setClass(getApplicationContext(), InAppActivityTv.class);
			intent.putExtra("show_map_button", true);
			startActivity(intent);
		}
	}

	/**
	 * Checks run in a fixed order: network, overlay permission, saved location, registered id,
	 * then the alarm switch. Each failed check except the id check shows its own message. With the
	 * id "0", the tap does nothing at all.
	 */
	private void onTestAlarmClick(String userId, View view) {
		if (!isNetworkAvailable()) {
			Toast toast = Toast.makeText(getApplicationContext(), getString(R.string.main_nointernet), Toast.LENGTH_LONG);
			toast.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER, 0, 0);
			toast.show();
		} else {
			if (!Settings.canDrawOverlays(getApplicationContext())) {
				new AlertDialog.Builder(this).setIcon(android.R.drawable.ic_dialog_alert).setMessage(getString(R.string.main_overlay_tv))
					.setPositiveButton(android.R.string.ok, (dialog, which) -> ignoreOverlayDialogClick(dialog, which)).show();
			} else {
				boolean locationSet = prefs.getBoolean("tv_location_set", false);
				if(!locationSet) {
					Toast toast = Toast.makeText(getApplicationContext(), getString(R.string.tv_location_msg), Toast.LENGTH_LONG);
					toast.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER, 0, 0);
					toast.show();
				} else if (!userId.equalsIgnoreCase("0")) {
					float lat = prefs.getFloat("tv_lat", 0.0f);
					float lon = prefs.getFloat("tv_lon", 0.0f);
					// The radius is stored as a string, defaults to "200", and is sent unchanged.
					String radius = prefs.getString("tv_eqn_notify_radius_alarm", "200");
					if(prefs.getBoolean("tv_eqn_notify_alarm", true)) {
						TestAlarmTask testAlarmTask = new TestAlarmTask(userId, radius, lat, lon);
						testAlarmTask.execute();
					} else {
						Toast toast = Toast.makeText(getApplicationContext(), getString(R.string.main_alerttest_noalert), Toast.LENGTH_LONG);
						toast.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER, 0, 0);
						toast.show();
					}
				}
			}
		}
	}

	private void openGlobeMap(View view) {
		Intent intent = new Intent().setClass(this, GlobeActivityAllTv.class);
		intent.putExtra("com.solvono.distquake.map_type", 2);
		startActivity(intent);
	}

	private static void ignoreOverlayDialogClick(DialogInterface dialog, int which) {}

	/**
	 * True only when there is an active network that reports itself both connected and available.
	 * A missing ConnectivityManager or no active network gives false.
	 */
	private boolean isNetworkAvailable() {
		boolean netConn = false;
		ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		if(connectivityManager != null) {
			NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
			if(activeNetwork != null) {
				netConn = activeNetwork.isConnected();
				if(!activeNetwork.isAvailable()) {
					netConn = false;
				}
			}
			if(activeNetwork == null) {
				netConn = false;
			}
		}
		return netConn;
	}

	/**
	 * Only failures are logged; the token is not used here.
	 */
	private static void logTokenFailure(Task<String> task) {
		if(!task.isSuccessful()) {
			Log.w("EQN", "Fetching FCM registration token failed", task.getException());
		}
	}

	/**
	 * Returns the versionName from the package manager, or "" when there is no package manager or
	 * the package lookup fails.
	 */
	private static String getAppVersion(Context context) {
		try {
			PackageManager packageManager = context.getPackageManager();
			if (null != packageManager) {
				return packageManager.getPackageInfo(context.getPackageName(), 0).versionName;
			}
		} catch (PackageManager.NameNotFoundException e) {/* ignore */}
		return "";
	}

	/**
	 * Saves the current flags and derives pro_features as any of the three. It then compares them
	 * with the values the server last confirmed. For example, top10kOwned true against
	 * last_top10k_owned false starts an upload, and after an "ok" reply both are true, so later
	 * launches send nothing until ownership changes.
	 */
	private void syncProStatus() {
		if(null != prefsEditor) {
			prefsEditor.putBoolean("pro_owned", proOwned);
			prefsEditor.putBoolean("top10k_owned", top10kOwned);
			prefsEditor.putBoolean("top100k_owned", top100kOwned);
			proFeatures = (proOwned || top10kOwned || top100kOwned);
			prefsEditor.putBoolean("pro_features", proFeatures);
			prefsEditor.apply();
			boolean lastProOwned = prefs.getBoolean("last_pro_owned", false);
			boolean lastTop10kOwned = prefs.getBoolean("last_top10k_owned", false);
			boolean lastTop100kOwned = prefs.getBoolean("last_top100k_owned", false);
			if((proOwned != lastProOwned) || (top10kOwned != lastTop10kOwned) || (top100kOwned != lastTop100kOwned)) {
				String userId = prefs.getString("android_id_eqn", "0");
				UpdateSubscriptionTask updateSubscriptionTask = new UpdateSubscriptionTask(userId, proOwned, top10kOwned, top100kOwned);
				updateSubscriptionTask.execute(TvActivity.this);
			}
		}
	}

	/**
	 * One checkbox drives both the notify and alarm keys. It also enables or disables the test
	 * button and the unit spinner, then queues a settings upload.
	 */
	private void onNotifyCheckChanged(View v) {
		SharedPreferences.Editor prefsEditor = prefs.edit();
		CheckBox cb = (CheckBox) v;
		prefsEditor.putBoolean("tv_eqn_notify_eqn", cb.isChecked());
		prefsEditor.putBoolean("tv_eqn_notify_alarm", cb.isChecked());
		prefsEditor.apply();
		((Button)findViewById(R.id.button1)).setEnabled(cb.isChecked());
		((Spinner)findViewById(R.id.spinner3)).setEnabled(cb.isChecked());
		scheduleUploadSettings();
	}

	/**
	 * The pending flag is set before uploading. If the device is offline or the upload fails, the
	 * flag stays true and onResume tries again; UploadSettingsTask clears it after an "ok".
	 */
	private void scheduleUploadSettings() {
		SharedPreferences sharedPrefs = getSharedPreferences(MainActivity.class.getSimpleName(), MODE_PRIVATE);
		SharedPreferences.Editor prefsEditor = sharedPrefs.edit();
		prefsEditor.putBoolean("tv_eqn_upload_options_pending", true);
		prefsEditor.apply();
		if(isNetworkAvailable()) {
			UploadSettingsTask uploadSettingsTask = new UploadSettingsTask();
			uploadSettingsTask.execute(this);
		}
	}

	/**
	 * Loads the stored state and marks the device as a TV. It schedules the periodic registration
	 * worker and connects billing, whose handlers sync purchases, then wires up the views and
	 * creates the notification channels.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tv);
		prefs = getSharedPreferences(MainActivity.class.getSimpleName(), Context.MODE_PRIVATE);
		// The stored proFeatures value picks the logo now, before the billing queries answer, and
		// the logo is not reloaded after they do.
		proFeatures = prefs.getBoolean("pro_features", false);
		top10kOwned = prefs.getBoolean("top10k_owned", false);
		top100kOwned = prefs.getBoolean("top100k_owned", false);
		prefsEditor = prefs.edit();
		prefsEditor.putBoolean("is_tv", true);
		prefsEditor.apply();
		ImageView iv = findViewById(R.id.imageView1);
		String imageUrl = !proFeatures ? (getString(R.string.server_name)+"eqn.png") : (getString(R.string.server_name)+"eqn_pro.png");
		Glide.with(this).load(imageUrl).into(iv);
		Typeface tf = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Light.ttf");
		Constraints constraints = new Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build();
		// Runs every 30 minutes, first after 12 minutes, only when a network is connected, with
		// exponential backoff starting at 60 s.
		PeriodicWorkRequest periodicWorkRequest = new PeriodicWorkRequest.Builder(WorkerFCMRegistration.class, 30, TimeUnit.MINUTES)
				.setConstraints(constraints)
				.setInitialDelay(12, TimeUnit.MINUTES)
				.setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 60000, TimeUnit.MILLISECONDS)
				.build();
		// KEEP leaves an already scheduled worker in place, so relaunching the activity does not
		// restart its timing.
		WorkManager.getInstance(this).enqueueUniquePeriodicWork("worker_FCM", ExistingPeriodicWorkPolicy.KEEP, periodicWorkRequest);
		// The billing library refuses to build a client unless pending purchases are enabled.
		billingClient = BillingClient.newBuilder(this).setListener(this).enablePendingPurchases().build();
		billingClient.startConnection(new BillingClientStateListener() {

			@Override
			public void onBillingServiceDisconnected() {}

			@Override
			public void onBillingSetupFinished(BillingResult billingResult) {
				if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
					// The two queries run independently and can answer in either order; each
					// handler counts itself toward the shared total.
					billingClient.queryPurchasesAsync("inapp", (queryResult, purchases) -> handleInAppPurchases(queryResult, purchases));
					billingClient.queryPurchasesAsync("subs", (queryResult, purchases) -> handleSubscriptionPurchases(queryResult, purchases));
				}
			}

			private void handleInAppPurchases(BillingResult billingResult, List<Purchase> purchases) {
				if(billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
					// Defaults to true, so before any sync has succeeded, acknowledged purchases
					// are resent.
					boolean updateServer = TvActivity.this.getSharedPreferences("no_backup_pref", MODE_PRIVATE).getBoolean("update_server2", true);
					for(Purchase purchase : purchases) {
						String skuId = purchase.getSkus().get(0);
						// Only purchases acknowledged before this query count toward ownership.
						// Purchases acknowledged further down the loop are not counted in this
						// pass.
						if (purchase.getPurchaseState() == 1) {
							if (purchase.isAcknowledged()) {
								if (null != skuId) {
									// Pro product ids are matched case-sensitively, while the
									// lifetime top ids are matched ignoring case.
									if ((skuId.equals("pro") || skuId.equals("pro_discount"))) {
										proOwned = true;
										proFeatures = true;
									}
									if (skuId.equalsIgnoreCase("top_10k_lifetime")) {
										top10kOwned = true;
										proFeatures = true;
									}
									if (skuId.equalsIgnoreCase("top_100k_lifetime")) {
										top100kOwned = true;
										proFeatures = true;
									}
								}
							}
						}
						// Acknowledgement happens whatever getPurchaseState() returns. Purchases that are already
						// acknowledged are instead re-sent to the server, but only when the last
						// sync did not succeed and an id has been stored.
						if(!purchase.isAcknowledged()) {
							AcknowledgePurchaseParams acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build();
							billingClient.acknowledgePurchase(acknowledgePurchaseParams, result -> handleProSubscriptionPurchase(skuId, purchase, result));
						} else {
							// A local copy of the same preferences file; it shadows the prefs
							// field.
							SharedPreferences prefs = getSharedPreferences(MainActivity.class.getSimpleName(), Context.MODE_PRIVATE);
							String userId = prefs.getString("android_id_eqn", "0");
							if(updateServer && !userId.equalsIgnoreCase("0") && skuId != null) {
								if(skuId.equalsIgnoreCase("top_10k_lifetime") || skuId.equalsIgnoreCase("top_100k_lifetime")) {
									SubscriptionSyncTask subscriptionSyncTask = new SubscriptionSyncTask(userId, purchase.getPurchaseToken(), purchase.getOrderId(), skuId);
									subscriptionSyncTask.execute(TvActivity.this);
								}
								if(skuId.equals("pro") || skuId.equals("pro_discount")) {
									UploadProUpgradeTask uploadProUpgradeTask = new UploadProUpgradeTask(userId, purchase.getPurchaseToken(), purchase.getOrderId(), purchase.getSkus().get(0));
									uploadProUpgradeTask.execute(TvActivity.this);
								}
							}
						}
					}
					// the status is synced once both the in-app and the subscription queries have answered
					purchaseQueryCount++;
					if(purchaseQueryCount == 2) {
						syncProStatus();
					}
				}
			}

			// Every listed subscription id counts as top10k ownership and the listed 100k ids as
			// top100k ownership. proFeatures is not set here; syncProStatus derives it from these
			// flags.
			private void handleSubscriptionPurchases(BillingResult billingResult, List<Purchase> purchases) {
				if(billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
					boolean updateServer = TvActivity.this.getSharedPreferences("no_backup_pref", MODE_PRIVATE).getBoolean("update_server2", true);
					for(Purchase purchase : purchases) {
						String skuId = purchase.getSkus().get(0);
						if (purchase.getPurchaseState() == 1) {
							if (purchase.isAcknowledged()) {
								if (skuId.equalsIgnoreCase("top_100") || skuId.equalsIgnoreCase("top_100a") || skuId.equalsIgnoreCase("top_1000") || skuId.equalsIgnoreCase("top_1000a")
										|| skuId.equalsIgnoreCase("top_100a_annual") || skuId.equalsIgnoreCase("top_1000a_annual") || skuId.equalsIgnoreCase("top_10000")
										|| skuId.equalsIgnoreCase("top_10000a") || skuId.equalsIgnoreCase("top_10000a_annual") || skuId.equalsIgnoreCase("top_10k")
										|| skuId.equalsIgnoreCase("top_10k_v2") || skuId.equalsIgnoreCase("top_10k_annual") || skuId.equalsIgnoreCase("top_10k_annual_v2")
										|| skuId.equalsIgnoreCase("top_10k_annual_v3")) {
									top10kOwned = true;
								}
								if (skuId.equalsIgnoreCase("top_100k") || skuId.equalsIgnoreCase("top_100k_v2") || skuId.equalsIgnoreCase("top_100k_annual")
										|| skuId.equalsIgnoreCase("top_100k_annual_v2") || skuId.equalsIgnoreCase("top_100k_annual_v3")) {
									top100kOwned = true;
								}
							}
						}
						if(!purchase.isAcknowledged()) {
							AcknowledgePurchaseParams acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build();
							billingClient.acknowledgePurchase(acknowledgePurchaseParams, result -> handleSinglePurchase(purchase, result));
						} else {
							SharedPreferences prefs = getSharedPreferences(MainActivity.class.getSimpleName(), Context.MODE_PRIVATE);
							String userId = prefs.getString("android_id_eqn", "0");
							// Unlike the in-app handler, no product id filter applies here, so
							// every acknowledged subscription is resent while update_server2 is
							// true.
							if(updateServer && !userId.equalsIgnoreCase("0")) {
								SubscriptionSyncTask subscriptionSyncTask = new SubscriptionSyncTask(userId, purchase.getPurchaseToken(), purchase.getOrderId(), purchase.getSkus().get(0));
								// None of the tasks reads its contexts parameter, so execute with
								// or without an argument behaves the same.
								subscriptionSyncTask.execute();
							}
						}
					}
					purchaseQueryCount++;
					// Whichever query answers second triggers the sync. If the subscription query
					// answers first, the count is 1 and nothing happens; the in-app answer then
					// makes it 2.
					if(purchaseQueryCount == 2) {
						syncProStatus();
					}
				}
			}

			// After an in-app acknowledgement succeeds, only the lifetime top ids are synced. Pro
			// ids acknowledged here are not uploaded from this path.
			private void handleProSubscriptionPurchase(String skuId, Purchase purchase, BillingResult result) {
				if(result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
					if (null != skuId && (skuId.equalsIgnoreCase("top_10k_lifetime") || skuId.equalsIgnoreCase("top_100k_lifetime"))) {
						String userId = prefs.getString("android_id_eqn", "0");
						SubscriptionSyncTask subscriptionSyncTask = new SubscriptionSyncTask(userId, purchase.getPurchaseToken(), purchase.getOrderId(), skuId);
						subscriptionSyncTask.execute();
					}
				}
			}

			// Syncs any subscription as soon as its acknowledgement succeeds, without checking
			// update_server2 or the product id.
			private void handleSinglePurchase(Purchase purchase, BillingResult result) {
				if(result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
					SharedPreferences prefs = getSharedPreferences(MainActivity.class.getSimpleName(), Context.MODE_PRIVATE);
					String userId = prefs.getString("android_id_eqn", "0");
					SubscriptionSyncTask subscriptionSyncTask = new SubscriptionSyncTask(userId, purchase.getPurchaseToken(), purchase.getOrderId(), purchase.getSkus().get(0));
					subscriptionSyncTask.execute();
				}
			}
		});
		String userId = prefs.getString("android_id_eqn", "0");
		// When the flag is set, a token fetch is started and only a failure is logged; the flag is
		// not cleared here.
		boolean fcmRefresh = prefs.getBoolean("FCM_refresh", false);
		if(fcmRefresh) {
			FirebaseMessaging.getInstance().getToken()
				.addOnCompleteListener((Task<String> task) -> logTokenFailure(task));
		}
		// An intent carrying this extra lets the screen show over the lock screen; onNewIntent
		// does the same for an instance that is already running.
		if(getIntent().hasExtra("from_alert_window")) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
		}
		TextView tv = findViewById(R.id.textView1);
		String version = getAppVersion(getApplicationContext());
		tv.setText(getString(R.string.main_version) + ": " + version);
		tv.setTypeface(tf);
		tv = findViewById(R.id.textView2);
		tv.setText(getString(R.string.main_id) + ": " + userId);
		tv.setTypeface(tf);
		boolean notify_alarm = prefs.getBoolean("tv_eqn_notify_alarm", true);
		Button b = findViewById(R.id.button1);
		b.setEnabled(notify_alarm);
		// The id is read again on each click, so an id stored after onCreate is used.
		b.setOnClickListener(btn -> onTestAlarmClick(prefs.getString("android_id_eqn", "0"), btn));
		b = findViewById(R.id.button2);
		b.setOnClickListener(btn -> openGlobeMap(btn));
		b = findViewById(R.id.button3);
		b.setOnClickListener(btn -> requestOverlayPermission(btn));
		b = findViewById(R.id.button5);
		b.setOnClickListener(btn -> openTopInApp(btn));
		CheckBox cb = findViewById(R.id.checkBox1);
		cb.setTypeface(tf);
		cb.setChecked(notify_alarm);
		cb.setOnClickListener(c -> onNotifyCheckChanged(c));
		String alarmSoU = prefs.getString("tv_eqn_system_of_units", "0");
		Spinner spi = findViewById(R.id.spinner3);
		spi.setEnabled(notify_alarm);
		spi.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
				// The spinner position indexes the values array, so the array and the spinner
				// entries must stay in the same order.
				String sou_array[] = getResources().getStringArray(R.array.options_sou_array_values);
				String selected_sou = sou_array[pos];
				SharedPreferences.Editor prefsEditor = prefs.edit();
				prefsEditor.putString("tv_eqn_system_of_units", selected_sou);
				prefsEditor.apply();
			}
			@Override
			public void onNothingSelected(AdapterView<?> parent) {}
		});
		// A stored "0" selects position 0 and any other value selects position 1.
		if(alarmSoU.equals("0")) {
			spi.setSelection(0);
		} else {
			spi.setSelection(1);
		}
		tv = findViewById(R.id.textView3);
		tv.setTypeface(tf);
		tv = findViewById(R.id.textView6);
		tv.setTypeface(tf);
		FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(this);
		// Analytics and crash reports get a user id only when a registered id exists.
		if(!userId.equalsIgnoreCase("0")) {
			firebaseAnalytics.setUserId(userId);
			FirebaseCrashlytics.getInstance().setUserId(userId);
		}
		// Notification channels exist only from API 26. Creating a channel that already exists
		// keeps the user's settings for it and updates only its name and description.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			CharSequence channelRealtimeName = getString(R.string.channel_realtime_name);
			String channelRealtimeDescription = getString(R.string.channel_realtime_description);
			int channelRealtimeImportance = NotificationManager.IMPORTANCE_HIGH;
			NotificationChannel channelRealtime = new NotificationChannel(getString(R.string.channel_realtime), channelRealtimeName, channelRealtimeImportance);
			channelRealtime.setDescription(channelRealtimeDescription);
			channelRealtime.enableLights(true);
			channelRealtime.setLightColor(Color.RED);
			channelRealtime.enableVibration(true);
			channelRealtime.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
			channelRealtime.setBypassDnd(true);
			channelRealtime.setVibrationPattern(vibrationPattern);
			if (null != notificationManager) {
				notificationManager.createNotificationChannel(channelRealtime);
			}
			CharSequence channelCountdownName = getString(R.string.channel_countdown_name);
			String channelCountdownDescription = getString(R.string.channel_countdown_description);
			int channelCountdownImportance = NotificationManager.IMPORTANCE_HIGH;
			NotificationChannel channelCountdown = new NotificationChannel(getString(R.string.channel_countdown), channelCountdownName, channelCountdownImportance);
			channelCountdown.setDescription(channelCountdownDescription);
			channelCountdown.enableLights(true);
			channelCountdown.setLightColor(Color.RED);
			// Same as the realtime channel except that vibration is off and no pattern is set.
			channelCountdown.enableVibration(false);
			channelCountdown.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
			channelCountdown.setBypassDnd(true);
			if(null != notificationManager) {
				notificationManager.createNotificationChannel(channelCountdown);
			}
		}
	}

	/**
	 * Handles a new intent delivered to an instance that is already running, applying the same
	 * lock-screen flag as onCreate.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		if(intent.hasExtra("from_alert_window")) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
		}
	}

	/**
	 * Each resume reports app activation, retries a pending settings upload, repeats the
	 * background-restriction warning, and shows the overlay prompt only while the permission is
	 * missing.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		com.facebook.appevents.AppEventsLogger.activateApp(getApplication());
		// Defaults to true, so the first resume on a device with no stored flag uploads the
		// settings.
		boolean uploadPending = prefs.getBoolean("tv_eqn_upload_options_pending", true);
		if(uploadPending) {
			scheduleUploadSettings();
		}
		showBackgroundRestrictionWarning();
		Button b = findViewById(R.id.button3);
		TextView tv = findViewById(R.id.textView3);
		View v = findViewById(R.id.divider1);
		// Once overlays are allowed, the explanation text, its button and the divider are hidden
		// together.
		if(Settings.canDrawOverlays(getApplicationContext())) {
			tv.setVisibility(View.GONE);
			b.setVisibility(View.GONE);
			v.setVisibility(View.GONE);
		} else {
			tv.setVisibility(View.VISIBLE);
			b.setVisibility(View.VISIBLE);
			v.setVisibility(View.VISIBLE);
		}
	}
}
