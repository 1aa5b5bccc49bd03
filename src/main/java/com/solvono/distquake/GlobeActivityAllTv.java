/*
 * Shows a map on which the user either picks a point to simulate an alert or sets a home location,
 * chosen by the integer map_type extra (1 or 2). onCreate wires the zoom, pan and mode buttons.
 * onResume asks for the map asynchronously, and onMapReady stores it and calls setupMap, which
 * places the home marker from shared preferences and, in mode 1, draws two range circles. Camera
 * move and idle callbacks redraw two blue lines that cross at the camera target. In mode 1 the
 * alert button runs a background POST to the server and shows a dialog built from its reply; in
 * mode 2 the save button writes the camera target back to preferences.
 */
package com.solvono.distquake;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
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

/**
 * The activity is also its own map callback: it receives the map through OnMapReadyCallback and
 * keeps the crosshair in place through the camera move and idle listeners.
 */
public class GlobeActivityAllTv extends FragmentActivity implements GoogleMap.OnCameraIdleListener,
        GoogleMap.OnCameraMoveListener, OnMapReadyCallback {
    /**
     * Null until onMapReady delivers the map; the zoom, pan and save handlers and both camera
     * callbacks do nothing while it is null.
     */
    private GoogleMap map;
    /**
     * 1 selects the alert-simulation mode, 2 the home-location mode; it is read once from the
     * launching intent in onCreate.
     */
    private int mapType;
    /**
     * Marker at the saved home location; setupMap creates it and onSaveLocationClick moves it.
     */
    private Marker houseMarker;
    /**
     * The current crosshair lines through the camera target, kept so each redraw can remove the
     * old pair before adding a new one.
     */
    private Polyline horizontalLine, verticalLine;
    /**
     * True until the first of setupMap, onCameraIdle or onCameraMove gives focus to the zoom-in
     * button, so that focus is requested only once.
     */
    private boolean focusPending = true;
    /**
     * Set in onResume and cleared in onPause; AlertQueryTask checks it so no toast or dialog is
     * shown while the activity is not in front.
     */
    private boolean resumed;
    /**
     * Same preferences file that getTvLocation reads, named after MainActivity.
     */
    private SharedPreferences prefs;

    // Handles the main activity tasks.
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // General init.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.globe_tv);

        // Determines the map type (alert position or TV location).
        Bundle extras = getIntent().getExtras();
        // The launching intent must carry extras with this key; a value other than 1 or 2 leaves
        // both mode buttons as the layout defines them.
        mapType = extras.getInt("com.solvono.distquake.map_type");

        // Gets preferences.
        prefs = getSharedPreferences(MainActivity.class.getSimpleName(), Context.MODE_PRIVATE);

        // Shows / hides buttons as needed by the map type (alert or TV location).
        if (mapType == 1) {
            // Mode 1 shows only the alert button and hides the save button.
            Button buttonAlert = (Button) findViewById(R.id.button4);
            buttonAlert.setVisibility(View.VISIBLE);
            buttonAlert.setOnClickListener(this::onAlertClick);
            ((Button) findViewById(R.id.button5)).setVisibility(View.GONE);
        }
        if (mapType == 2) {
            // Mode 2 shows only the save button and hides the alert button.
            Button buttonSave = (Button) findViewById(R.id.button5);
            buttonSave.setVisibility(View.VISIBLE);
            buttonSave.setOnClickListener(this::onSaveLocationClick);
            ((Button) findViewById(R.id.button4)).setVisibility(View.GONE);
        }
        // The zoom and pan buttons are shown in both modes; each handler ignores presses until the
        // map is ready.
        Button buttonZoomIn = (Button) findViewById(R.id.button6);
        buttonZoomIn.setVisibility(View.VISIBLE);
        buttonZoomIn.setOnClickListener(this::onZoomInClick);
        Button buttonZoomOut = (Button) findViewById(R.id.button7);
        buttonZoomOut.setVisibility(View.VISIBLE);
        buttonZoomOut.setOnClickListener(this::onZoomOutClick);
        Button buttonPanUp = (Button) findViewById(R.id.button8);
        buttonPanUp.setVisibility(View.VISIBLE);
        buttonPanUp.setOnClickListener(this::onPanUpClick);
        Button buttonPanDown = (Button) findViewById(R.id.button9);
        buttonPanDown.setVisibility(View.VISIBLE);
        buttonPanDown.setOnClickListener(this::onPanDownClick);
        Button buttonPanRight = (Button) findViewById(R.id.button10);
        buttonPanRight.setVisibility(View.VISIBLE);
        buttonPanRight.setOnClickListener(this::onPanRightClick);
        Button buttonPanLeft = (Button) findViewById(R.id.button11);
        buttonPanLeft.setVisibility(View.VISIBLE);
        buttonPanLeft.setOnClickListener(this::onPanLeftClick);
    }

    // Gets the home location.
    private float[] getTvLocation() {
        SharedPreferences prefs = getSharedPreferences(MainActivity.class.getSimpleName(), Context.MODE_PRIVATE);
        // Returns {latitude, longitude}; both default to 0, so before any location is saved the
        // result is the point 0,0.
        float[] location = new float[2];
        location[0] = prefs.getFloat("tv_lat", 0.0f);
        location[1] = prefs.getFloat("tv_lon", 0.0f);
        return location;
    }

    // Calculates the distance in kilometers between two points in the earth surface.
    private double distanceKm(double lat1, double lon1, double lat2, double lon2) {
        // Haversine great-circle distance on a sphere with the mean earth radius of 6371 km.
        final double earthRadiusKm = 6371;
        // a is the haversine of the central angle; each degree value is turned into radians by
        // dividing by 360 and multiplying by 2π, and the differences are halved for the half-angle
        // sines.
        double a = Math.pow(Math.sin((lat1 - lat2) / 360 * 2 * Math.PI / 2), 2) +
                Math.cos(lat1 / 360 * 2 * Math.PI) * Math.cos(lat2 / 360 * 2 * Math.PI) *
                        Math.pow(Math.sin((lon1 - lon2) / 360 * 2 * Math.PI / 2), 2);
        // c is the central angle in radians. Example: from 0,0 to 0,1 a is about 7.6e-5, c about
        // 0.01745, and the result about 111.2 km.
        double c = 2.0 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
        return earthRadiusKm * c;
    }

    // Check distance to alert position.
    private void onAlertClick(View view) {
        // Recent check?
        if (System.currentTimeMillis() - prefs.getLong("last_alerttime_check", 0) > 5000) {

            // Alert position far enough?
            float[] coord = getTvLocation();
            // The 5-second gate above compares against last_alerttime_check, which showResult
            // writes only after a result dialog is shown, so refused or failed requests do not
            // start the wait. The distance is measured from the saved home location to the current
            // map centre.
            double distance = distanceKm(coord[0], coord[1], map.getCameraPosition().target.latitude, map.getCameraPosition().target.longitude);
            // Below 60 km the point lies inside the red circle drawn in setupMap, and the request
            // is refused with a toast.
            if (distance < 60) {
                Toast toast = Toast.makeText(getApplicationContext(), getString(R.string.globe_simulation_outside), Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
                return;
            }
            // Beyond 750 km, outside the green circle, the request is also refused; only distances
            // from 60 to 750 km inclusive reach the server.
            if (distance > 750) {
                Toast toast = Toast.makeText(getApplicationContext(), getString(R.string.globe_simulation_inside), Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
                return;
            }

            // Queries the server.
            boolean top10k = prefs.getBoolean("top10k_owned", false);
            // Both ownership flags are read at click time and sent with the request; showResult
            // also uses them to choose the message.
            boolean top100k = prefs.getBoolean("top100k_owned", false);
            // The task captures the camera target and distance now, so panning while the request
            // runs does not change what is sent.
            new AlertQueryTask(map.getCameraPosition().target.latitude, map.getCameraPosition().target.longitude, distance, top10k, top100k).execute();
        }
        else {
            // Shown when fewer than 5000 ms have passed since the last shown result.
            Toast toast = Toast.makeText(getApplicationContext(), getString(R.string.globe_simulation_wait), Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
        }
    }

    /**
     * Posts the chosen point to the server off the UI thread and then shows the outcome.
     * doInBackground writes status and response, and onPostExecute reads them; AsyncTask runs
     * onPostExecute on the UI thread after the background work completes.
     */
    @SuppressLint("StaticFieldLeak")
    private class AlertQueryTask extends AsyncTask {
        /**
         * Request inputs, fixed when the task is built; distanceKm is also used to compute the
         * time estimate.
         */
        private final double latitude, longitude, distanceKm;
        private final boolean top10k, top100k;
        /**
         * 0 when a reply was read, 1 after an IOException, 2 when the server answered wait.
         */
        private int status;
        /**
         * Reply body with its lines joined, or nok after a failure.
         */
        private String response;

        private AlertQueryTask(double latitude, double longitude, double distanceKm, boolean top10k, boolean top100k) {
            this.latitude = latitude;
            this.longitude = longitude;
            this.distanceKm = distanceKm;
            this.top10k = top10k;
            this.top100k = top100k;
        }

        @Override
        protected String doInBackground(Object[] args) {
            PrintWriter out;
            InputStream in;
            BufferedReader reader;
            StringBuilder sb;
            String line;
            // Form fields for the POST body; the two flags are sent as 1 or 0.
            Map<String, String> data = new HashMap<>();
            data.put("lat", Double.toString(latitude));
            data.put("lon", Double.toString(longitude));
            data.put("dis", Double.toString(distanceKm));
            if (top10k)
                data.put("top10k", "1");
            else
                data.put("top10k", "0");
            if (top100k)
                data.put("top100k", "1");
            else
                data.put("top100k", "0");
            String postData = FormEncoder.encode(data);
            HttpURLConnection client = null;
            try {
                // The endpoint is the server_name string resource with the script name appended,
                // so that resource must carry its own trailing slash.
                URL serviceUrl = new URL(getString(R.string.server_name) + "distquake_download_alertposition.php");
                // Wrapped by the Firebase Performance instrumentation so the request is recorded;
                // the cast needs an http or https URL.
                client = (HttpURLConnection) FirebasePerfUrlConnection.instrument(serviceUrl.openConnection());
                client.setDoOutput(true);
                // Both timeouts are 10 s; hitting either throws an IOException, which sets status
                // 1.
                client.setConnectTimeout(10000);
                client.setReadTimeout(10000);
                client.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=utf-8");
                client.setRequestMethod("POST");
                byte[] postDataBytes = postData.getBytes();
                // Declares the body length in advance, so the bytes written below must number
                // exactly postDataBytes.length; getBytes and the PrintWriter both use the platform
                // default charset.
                client.setFixedLengthStreamingMode(postDataBytes.length);
                out = new PrintWriter(client.getOutputStream());
                out.print(postData);
                // Closing the writer sends the body before the reply is read.
                out.close();
                in = new BufferedInputStream(client.getInputStream());
                reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
                sb = new StringBuilder();
                while ((line = reader.readLine()) != null) sb.append(line);
                in.close();
                // readLine strips line endings, so a multi-line reply is joined with nothing
                // between its lines.
                response = sb.toString();
                // A reply of wait, in any letter case, means the service is not available at the
                // moment.
                if (response.equalsIgnoreCase("wait"))
                    status = 2;
                else
                    status = 0;
            } catch (IOException ex) {
                // An HTTP error status also lands here, because getInputStream throws for error
                // responses.
                response = "nok";
                status = 1;
            } finally {
                if (client != null) {
                    // Releases the connection on both the success and the failure path.
                    client.disconnect();
                }
            }
            // This return value carries no outcome; onPostExecute reads status and response from the
            // task fields.
            return "COMPLETE!";
        }

        @Override
        protected void onPostExecute(Object result) {
            showResult(result);
        }

        /**
         * Uses the task fields to show either an error toast or the result dialog.
         */
        protected void showResult(Object result) {
            super.onPostExecute(result);

            // Makes sure that the activity is resumed.
            if (!resumed)
                return;

            // Shows toast.
            Toast toast;
            // Status 1 gives a short generic error toast, and status 2 gives a long no-service
            // toast; both return before the gate timestamp is written.
            if (status == 1) {
                toast = Toast.makeText(getApplicationContext(), getString(R.string.manual_error), Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
                return;
            }
            if (status == 2) {
                toast = Toast.makeText(getApplicationContext(), getString(R.string.globe_simulation_noservice), Toast.LENGTH_LONG);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
                return;
            }

            // Shows alert results.
            String[] results = response.split("#");
            // The reply is expected as closer#farther; with a single field only the closer count
            // is set and the farther count stays 0.
            int closerUsers = 0, fartherUsers = 0;
            if (results.length > 1) {
                closerUsers = Integer.parseInt(results[0]);
                fartherUsers = Integer.parseInt(results[1]);
            } else
                closerUsers = Integer.parseInt(results[0]);
            // scale grows by 0.15 per thousand closer users: 20000 gives 20 × 0.15 = 3.
            long scale = Math.round((closerUsers / 1000.0) * 0.15);
            // Estimated warning time from distance: 300 km gives 300 / 4.5 − 3 ≈ 63.67, rounded to
            // 64. Over the allowed 60 to 750 km it runs from 10 to 164.
            long timeEstimation = Math.round((distanceKm / 4.5) - 3);
            // The estimate less scale; with the figures above this is 64 − 3 = 61.
            long difference = timeEstimation - scale;
            Spanned message;
            // top10k takes priority over top100k. top10k owners get message6 when no one is closer
            // and message4 with the closer count otherwise; top100k owners get message5 with the
            // closer count.
            if (top10k) {
                if (closerUsers == 0)
                    message = Html.fromHtml(String.format(getString(R.string.globe_simulation_message6), "<font color=#ff0000>TOP 10K</font>", Long.toString(timeEstimation)));
                else
                    message = Html.fromHtml(String.format(getString(R.string.globe_simulation_message4), "<font color=#ff0000>TOP 10K</font>", Long.toString(timeEstimation), "<font color=#ff0000>" + closerUsers + "</font>"));
            } else if (top100k)
                message = Html.fromHtml(String.format(getString(R.string.globe_simulation_message5), "TOP 100K", Long.toString(timeEstimation), "<font color=#ff0000>" + closerUsers + "</font>", "<font color=#ff0000>TOP 10K</font>"));
            else {
                // Without either flag, the estimate is compared with difference. With 64 / 61 ≈
                // 1.05, below 1.4, message3 is chosen; with 200000 closer users scale is 30,
                // difference is 34 and 64 / 34 ≈ 1.88, which together with a positive difference
                // chooses message1.
                float relationTo10k = (float) timeEstimation / difference;
                if (relationTo10k < 1.4)
                    message = Html.fromHtml(String.format(getString(R.string.globe_simulation_message3), "<font color=#008000>" + timeEstimation + "</font>", "<font color=#ff0000>" + closerUsers + "</font>", "<font color=#008000>" + fartherUsers + "</font>"));
                else if (difference > 0)
                    message = Html.fromHtml(String.format(getString(R.string.globe_simulation_message1), "<font color=#008000>" + timeEstimation + "</font>", "<font color=#ff0000>" + closerUsers + "</font>", "<font color=#ff0000>" + difference + "</font>", "<font color=#008000>" + fartherUsers + "</font>"));
                else
                    message = Html.fromHtml(String.format(getString(R.string.globe_simulation_message2), "<font color=#008000>" + timeEstimation + "</font>", "<font color=#ff0000>" + closerUsers + "</font>", "<font color=#ff0000>" + (difference * -1) + "</font>", "<font color=#008000>" + fartherUsers + "</font>"));
            }

            // A non-cancelable dialog whose single button closes it, because dialog buttons
            // dismiss on click.
            AlertDialog.Builder builder = new AlertDialog.Builder(GlobeActivityAllTv.this);
            builder.setMessage(message);
            builder.setCancelable(false);
            builder.setNegativeButton(
                    getString(R.string.manual_understood),
                    (dialog, id) -> { });
            AlertDialog alertDialog = builder.create();
            alertDialog.show();
            Button button = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
            button.setTextColor(Color.RED);
            Typeface tf = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Light.ttf");
            // The message view exists only once the dialog has been shown, so it is restyled after
            // show().
            TextView messageTextView = alertDialog.findViewById(android.R.id.message);
            messageTextView.setTextSize(20);
            messageTextView.setTypeface(tf);
            SharedPreferences.Editor editor = prefs.edit();
            // The 5-second gate in onAlertClick starts from this moment.
            editor.putLong("last_alerttime_check", System.currentTimeMillis());
            editor.apply();
        }
    }

    // Saves map position as the user's location on the earth.
    private void onSaveLocationClick(View view) {
        // Saves the camera target, which the crosshair marks, not a tapped point.
        if (map != null) {
            double latitude = map.getCameraPosition().target.latitude;
            double longitude = map.getCameraPosition().target.longitude;
            SharedPreferences.Editor editor = prefs.edit();
            // Stored as floats, the same form getTvLocation reads back.
            editor.putFloat("tv_lat", (float) latitude);
            editor.putFloat("tv_lon", (float) longitude);
            // tv_location_set makes setupMap centre on this point next time in mode 2; the pending
            // flag is raised alongside it.
            editor.putBoolean("tv_location_set", true);
            editor.putBoolean("tv_eqn_upload_options_pending", true);
            editor.apply();
            // Moves the existing marker instead of adding a second one.
            if (houseMarker != null) {
                LatLng tvPosition = new LatLng(latitude, longitude);
                houseMarker.setPosition(tvPosition);
            } else {
                MarkerOptions homeMarkerOptions = new MarkerOptions();
                homeMarkerOptions.position(new LatLng(latitude, longitude));
                homeMarkerOptions.anchor(0.5f, 0.5f);
                homeMarkerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.house));
                houseMarker = map.addMarker(homeMarkerOptions);
            }
        }
    }

    // Zooms by pressing the zoom in button.
    private void onZoomInClick(View view) {
        // Animates one zoom level in; presses are ignored until the map exists.
        if (map != null) map.animateCamera(CameraUpdateFactory.zoomIn());
    }

    // Zooms out by pressing the zoom out button.
    private void onZoomOutClick(View view) {
        // Animates one zoom level out.
        if (map != null) map.animateCamera(CameraUpdateFactory.zoomOut());
    }

    // Pans by pressing the pan up button.
    private void onPanUpClick(View view) {
        // Scrolls by 60 pixels, where negative y moves the view up; moveCamera applies the change
        // at once, without animation.
        if (map != null) map.moveCamera(CameraUpdateFactory.scrollBy(0, -60));
    }

    // Pans by pressing the pan down button.
    private void onPanDownClick(View view) {
        // Scrolls 60 pixels down.
        if (map != null) map.moveCamera(CameraUpdateFactory.scrollBy(0, 60));
    }

    // Pans by pressing the pan right button.
    private void onPanRightClick(View view) {
        // Scrolls 60 pixels right.
        if (map != null) map.moveCamera(CameraUpdateFactory.scrollBy(60, 0));
    }

    // Pans by pressing the pan left button.
    private void onPanLeftClick(View view) {
        // Scrolls 60 pixels left.
        if (map != null) map.moveCamera(CameraUpdateFactory.scrollBy(-60, 0));
    }

    // Called when map is ready.
    @Override
    public void onMapReady(GoogleMap googleMap) {
        // The field is set before setupMap runs, because setupMap and the callbacks it registers
        // read it.
        map = googleMap;
        setupMap();
    }

    // Initializes the map parameters.
    private void setupMap() {
        // Sets listeners for idle and move map events.
        map.setOnCameraIdleListener(this);
        // Together with the idle listener, this keeps the crosshair on the camera target.
        map.setOnCameraMoveListener(this);

        // Disables Google Maps toolbar.
        map.getUiSettings().setMapToolbarEnabled(false);
        // Unset preferences give 0,0, so the marker and the circles then sit at that point.
        float[] tvLocation = getTvLocation();

        // Adds marker for the home point.
        MarkerOptions homeMarkerOptions = new MarkerOptions();
        homeMarkerOptions.position(new LatLng(tvLocation[0], tvLocation[1]));
        homeMarkerOptions.anchor(0.5f, 0.5f);
        homeMarkerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.house));
        houseMarker = map.addMarker(homeMarkerOptions);

        // If it is the slot for alert, sets the map zoom and adds the 60 Km and 750 Km circle.
        if (mapType == 1) {
            // Radii are in metres: 60000 and 750000 match the 60 km and 750 km limits that
            // onAlertClick enforces.
            CircleOptions innerCircleOptions = new CircleOptions();
            innerCircleOptions.center(new LatLng(tvLocation[0], tvLocation[1]));
            innerCircleOptions.radius(60000);
            innerCircleOptions.strokeColor(0xFFFF0000);
            innerCircleOptions.fillColor(Color.argb(20, 255, 0, 0));
            innerCircleOptions.strokeWidth(8);
            map.addCircle(innerCircleOptions);
            CircleOptions outerCircleOptions = new CircleOptions();
            outerCircleOptions.center(new LatLng(tvLocation[0], tvLocation[1]));
            outerCircleOptions.radius(750000);
            outerCircleOptions.strokeColor(0xFF008000);
            outerCircleOptions.fillColor(Color.argb(40, 0, 128, 0));
            outerCircleOptions.strokeWidth(8);
            map.addCircle(outerCircleOptions);

            // Shows alert position message.
            AlertDialog.Builder builder = new AlertDialog.Builder(GlobeActivityAllTv.this);
            // Explains the mode each time the map is set up in mode 1; the button only dismisses
            // it.
            builder.setMessage(getString(R.string.globe_simulation));
            builder.setCancelable(false);
            builder.setNegativeButton(
                    getString(R.string.manual_understood),
                    (dialog, id) -> dialog.dismiss());
            AlertDialog alertDialog = builder.create();
            alertDialog.show();
            Typeface tf = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Light.ttf");
            TextView messageTextView = alertDialog.findViewById(android.R.id.message);
            messageTextView.setTextSize(20);
            messageTextView.setTypeface(tf);
            LatLng latLng = new LatLng(tvLocation[0], tvLocation[1]);
            // Mode 1 jumps straight to the home location at zoom 8 without animation.
            map.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 8));
        }

        // If it is the slot for TV location, sets the initial zoom and position.
        if (mapType == 2) {
            // With a saved location the camera animates to it at zoom 10; otherwise it shows the
            // whole world centred on 0,0 at zoom 1.
            if (prefs.getBoolean("tv_location_set", false)) {
                float[] coord = getTvLocation();
                LatLng latLng = new LatLng(coord[0], coord[1]);
                map.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, 10));
            } else {
                LatLng latLng = new LatLng(0, 0);
                map.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 1));
            }
        }
        // Gives the zoom-in button focus once, whichever of setupMap or the camera callbacks runs
        // first.
        if (focusPending) {
            ((Button) findViewById(R.id.button6)).requestFocus();
            focusPending = false;
        }
    }

    // Handles the map idle event.
    @Override
    public void onCameraIdle() {
        // Overwrite previous lines.
        if (map != null) {
            // Recomputed from the visible region on every call, so the lines span the screen at
            // the current zoom and position.
            LatLngBounds mapBounds = map.getProjection().getVisibleRegion().latLngBounds;
            LatLng target = map.getCameraPosition().target;
            PolylineOptions horizontalOptions = new PolylineOptions();
            PolylineOptions verticalOptions = new PolylineOptions();
            // The horizontal line runs at the target latitude from the west edge to the east edge,
            // and the vertical line runs at the target longitude from the south edge to the north
            // edge.
            horizontalOptions.add(new LatLng(target.latitude, mapBounds.southwest.longitude), new LatLng(target.latitude, mapBounds.northeast.longitude));
            verticalOptions.add(new LatLng(mapBounds.southwest.latitude, target.longitude), new LatLng(mapBounds.northeast.latitude, target.longitude));
            // Old lines are removed first so that only one pair is ever on the map.
            if (horizontalLine != null) horizontalLine.remove();
            if (verticalLine != null) verticalLine.remove();
            horizontalLine = map.addPolyline(horizontalOptions);
            verticalLine = map.addPolyline(verticalOptions);
            horizontalLine.setColor(Color.BLUE);
            verticalLine.setColor(Color.BLUE);
            horizontalLine.setWidth(5);
            verticalLine.setWidth(5);
        }
        if (focusPending) {
            ((Button) findViewById(R.id.button6)).requestFocus();
            focusPending = false;
        }
    }

    // Handles the map move event.
    @Override
    public void onCameraMove() {
        // Overwrite previous lines.
        if (map != null) {
            // Same redraw as onCameraIdle, repeated on every camera move so the crosshair follows
            // the map while it moves.
            LatLngBounds mapBounds = map.getProjection().getVisibleRegion().latLngBounds;
            LatLng target = map.getCameraPosition().target;
            PolylineOptions horizontalOptions = new PolylineOptions();
            PolylineOptions verticalOptions = new PolylineOptions();
            horizontalOptions.add(new LatLng(target.latitude, mapBounds.southwest.longitude), new LatLng(target.latitude, mapBounds.northeast.longitude));
            verticalOptions.add(new LatLng(mapBounds.southwest.latitude, target.longitude), new LatLng(mapBounds.northeast.latitude, target.longitude));
            if (horizontalLine != null) horizontalLine.remove();
            if (verticalLine != null) verticalLine.remove();
            horizontalLine = map.addPolyline(horizontalOptions);
            verticalLine = map.addPolyline(verticalOptions);
            horizontalLine.setColor(Color.BLUE);
            verticalLine.setColor(Color.BLUE);
            horizontalLine.setWidth(5);
            verticalLine.setWidth(5);
        }
        if (focusPending) {
            ((Button) findViewById(R.id.button6)).requestFocus();
            focusPending = false;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Gets map after activity creation.
        loadMapIfNeeded();
        // Set after the map request, so task results that arrive from now on may be shown.
        resumed = true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Cleared so a finishing AlertQueryTask shows nothing while the activity is paused.
        resumed = false;
    }

    // Loads the map if needed.
    private void loadMapIfNeeded() {
        // Until the map has arrived, each resume asks the fragment again; once onMapReady assigns
        // map the request is no longer made.
        if (map == null) {
            // The layout's fragment with id map must be a SupportMapFragment for this cast.
            SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
            mapFragment.getMapAsync(this);
        }
    }
}
