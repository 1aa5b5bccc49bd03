/*
 * Drives the TV globe screen in two flows through helpers inherited from TvSteps: choosing and
 * saving the TV's location with the pan and zoom buttons, and running the alert simulation reached
 * from the TOP screen. Map state is read from the GoogleMap the fragment hands out, with
 * reflection for the drawn shapes. Results are checked in preferences, toasts, dialogs and the
 * requests the server received.
 */
package com.solvono.distquake;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** GlobeActivityAllTv, opened from TvActivity (the TV's location) and from InAppActivityTv (the alert simulation). */
@RunWith(RobolectricTestRunner.class)
public class GlobeActivityAllTvTest extends TvSteps {

    private static GoogleMap map(GlobeActivityAllTv globe) {
        // A one-element array lets the lambda store the map. Idling the main looper runs the
        // pending callback so the slot is filled before returning; if it never ran, null comes
        // back.
        GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) globe.getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(m -> map[0] = m);
        shadowOf(Looper.getMainLooper()).idle();
        return map[0];
    }

    /** What is drawn on the map: "markers", "circles" or "polylines". */
    @SuppressWarnings("unchecked")
    private static <T> List<T> drawn(GoogleMap map, String what) throws Exception {
        // The name must match a declared GoogleMap field exactly, or NoSuchFieldException ends the
        // test; the unchecked cast relies on the caller's element type.
        Field field = GoogleMap.class.getDeclaredField(what);
        field.setAccessible(true);
        return (List<T>) field.get(map);
    }

    private static void clicks(GlobeActivityAllTv globe, int... ids) {
        for (int id : ids) click(globe, id);
    }

    @Test
    public void locationMapPansZoomsAndSavesTheLocation() throws Exception {
        TvActivity tv = openTv();
        click(tv, R.id.button2);
        GlobeActivityAllTv globe = follow(tv, GlobeActivityAllTv.class);
        GoogleMap map = map(globe);
        assertEquals(CameraPosition.fromLatLngZoom(new LatLng(0, 0), 1).toString(), map.getCameraPosition().toString());
        // zoom in twice, pan up and right; then zoom out, pan down and left
        clicks(globe, R.id.button6, R.id.button6, R.id.button8, R.id.button10);
        CameraPosition moved = map.getCameraPosition();
        // Two zoom-ins from 1 give 3. The later single pans down and left cross back past 0 at
        // zoom 2, so a pan there covers more than a pan at zoom 3.
        assertTrue(moved.zoom == 3 && moved.target.latitude > 0 && moved.target.longitude > 0);
        clicks(globe, R.id.button7, R.id.button9, R.id.button11);
        moved = map.getCameraPosition();
        assertTrue(moved.zoom == 2 && moved.target.latitude < 0 && moved.target.longitude < 0);

        click(globe, R.id.button5);
        LatLng target = map.getCameraPosition().target;
        // The saved values are floats, so the camera target is narrowed before comparing exactly
        // with delta 0.
        assertEquals((float) target.latitude, prefs().getFloat("tv_lat", 0), 0);
        assertEquals((float) target.longitude, prefs().getFloat("tv_lon", 0), 0);
        // Saving also marks the location as set and leaves an upload of the options pending.
        assertTrue(prefs().getBoolean("tv_location_set", false) && prefs().getBoolean("tv_eqn_upload_options_pending", false));
        List<Marker> markers = drawn(map, "markers");
        assertEquals(1, markers.size());
        assertEquals(target, markers.get(0).getPosition());
        // the crosshair: a line of latitude and a line of longitude through the camera target
        List<Polyline> lines = drawn(map, "polylines");
        assertEquals(2, lines.size());
        assertEquals(target.latitude, lines.get(0).getPoints().get(1).latitude, 0);
        assertEquals(target.longitude, lines.get(1).getPoints().get(1).longitude, 0);
    }

    @Test
    public void alertSimulationChecksRangeAsksServerAndWaits() throws Exception {
        // This id is what the registration worker stores after an "ok" reply.
        prefs().edit().putString("android_id_eqn", "42").commit();
        TvActivity tv = openTv();
        click(tv, R.id.button5);
        // The TOP screen starts asynchronously, so the test waits for the launch before following
        // it.
        waitFor(() -> shadowOf(tv).peekNextStartedActivity() != null);
        InAppActivityTv inApp = follow(tv, InAppActivityTv.class);
        click(inApp, R.id.button2);
        // Until a TV location is stored, the simulation button only shows this toast and opens
        // nothing.
        assertEquals(tv.getString(R.string.tv_location_msg), toast());
        prefs().edit().putBoolean("tv_location_set", true).putFloat("tv_lat", 41.9f).putFloat("tv_lon", 12.5f).commit();
        click(inApp, R.id.button2);
        GlobeActivityAllTv globe = follow(inApp, GlobeActivityAllTv.class);
        GoogleMap map = map(globe);
        assertEquals(2, drawn(map, "circles").size());
        assertEquals(tv.getString(R.string.globe_simulation), dialog());

        // the camera starts on the TV's location
        click(globe, R.id.button4);
        assertEquals(tv.getString(R.string.globe_simulation_outside), toast());
        // at zoom 4 each pan to the right is about 440 km here
        clicks(globe, R.id.button7, R.id.button7, R.id.button7, R.id.button7, R.id.button10, R.id.button10, R.id.button4);
        assertEquals(tv.getString(R.string.globe_simulation_inside), toast());
        clicks(globe, R.id.button11, R.id.button4);
        waitFor(() -> !dialog().equals(tv.getString(R.string.globe_simulation)));
        Map<String, String> asked = server.received("distquake_download_alertposition.php").get(0);
        assertEquals("0 0", asked.get("top10k") + " " + asked.get("top100k"));
        // the answer "0#1" (the one device the server knows was sent at 0,0) with no TOP selects message3
        long seconds = Math.round(Double.parseDouble(asked.get("dis")) / 4.5 - 3);
        assertEquals(String.format(tv.getString(R.string.globe_simulation_message3), seconds, 0, 1), dialog());
        click(globe, R.id.button4);
        // Once an answer has arrived, pressing again only shows a wait toast; the single recorded
        // request confirms nothing more was sent.
        assertEquals(tv.getString(R.string.globe_simulation_wait), toast());
        assertEquals(1, server.received("distquake_download_alertposition.php").size());
    }
}
