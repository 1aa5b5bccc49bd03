/*
 * Drives four phone screens through Robolectric, each opened the way a user reaches it: statistics
 * and notifications help from MainActivity's menu, the live view from an intent carrying quake
 * arrays, and the time preference inside the settings fragment. The DrawnSurface shadow applies to
 * every test through the class annotation and gives SurfaceView a holder whose canvas is recorded,
 * so the live view test can read back what was drawn. BusyCamera applies only to the test that
 * needs a camera that fails to open. Stored values are written to the "MainActivity" and default
 * shared preferences before an activity is built, and the assertions check that the screens show
 * them.
 */
package com.solvono.distquake;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.TimePicker;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLegacyCanvas;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSurfaceView;

/** Statistics, notifications help, the live view and the time preference, from their start. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.LEGACY)
@Config(shadows = PhoneScreensTest.DrawnSurface.class)
public class PhoneScreensTest extends TestSdks {

    /** A surface that can be drawn on (Robolectric's gives no canvas); keeps the last canvas. */
    @Implements(SurfaceView.class)
    public static class DrawnSurface extends ShadowSurfaceView {
        /**
         * Static because the test cannot reach the shadow instance. Every lockCanvas call replaces
         * it, so after drawing it holds the most recent frame's canvas, or null if nothing has
         * locked one yet.
         */
        static Canvas last;
        /**
         * One holder per shadowed view, returned on every getHolder call, so the callbacks the
         * activity adds and the canvases it locks all go through this object.
         */
        private final FakeSurfaceHolder holder = new FakeSurfaceHolder() {
            @Override
            public Canvas lockCanvas(Rect dirty) {
                // Each lock gets a fresh 480x800 ARGB bitmap, so the text and drawables recorded
                // for a frame do not mix with those of an earlier frame.
                return last = new Canvas(Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888));
            }

            @Override
            public Surface getSurface() {
                // A new Surface on each call, so code that asks the holder for its surface gets an
                // object rather than null.
                return new Surface();
            }
        };

        @Implementation
        @Override
        protected SurfaceHolder getHolder() {
            return holder;
        }
    }

    /** A camera that another app holds. */
    @Implements(Camera.class)
    public static class BusyCamera extends ShadowCamera {
        @Implementation
        protected static Camera open() {
            // Throws as Camera.open does when the camera service cannot be reached, so every
            // attempt to open the camera takes the failure path.
            throw new RuntimeException("Fail to connect to camera service");
        }
    }

    private static SharedPreferences main() {
        // The preference file that the statistics test seeds with counters and a position before
        // it opens the screen.
        return RuntimeEnvironment.getApplication().getSharedPreferences("MainActivity", Context.MODE_PRIVATE);
    }

    /**
     * Opens MainActivity, clicks the menu item and checks that the started intent names the
     * expected class. It then builds that activity from the same intent, so any extras
     * MainActivity put in it arrive too. asSubclass throws ClassCastException if type is not an
     * Activity.
     */
    private static <T> T fromMainMenu(Class<T> type, int item) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(main).clickMenuItem(item);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return type.cast(Robolectric.buildActivity(type.asSubclass(android.app.Activity.class), intent).setup().get());
    }

    private static String text(android.app.Activity a, int id) {
        // Assumes the id belongs to a TextView; any other view type throws ClassCastException.
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void statCardsFromMainMenu() {
        // The counts 5, 3, 1 and 1 total 10, so the four bands are expected at 50.0%, 30.0%, 10.0%
        // and 10.0%. The strongest quake lies one degree of latitude north of the stored position
        // at the same longitude, about 111 km away.
        main().edit().putInt("emsc_g", 5).putInt("emsc_y", 3).putInt("emsc_r", 1).putInt("emsc_p", 1)
                .putFloat("emsc_maxlat", 42.9f).putFloat("emsc_maxlon", 12.5f).putFloat("emsc_maxmag", 6.1f)
                .putString("emsc_maxplace", "Central Italy").putFloat("current_latitude", 41.9f).putFloat("current_longitude", 12.5f).commit();
        StatActivity a = fromMainMenu(StatActivity.class, R.id.action_stat);
        assertEquals("M6.1 - Central Italy - 111 km from you", text(a, R.id.textView2));
        // The text colour expected for the M6.1 strongest-quake line.
        assertEquals(Color.rgb(183, 60, 252), ((TextView) a.findViewById(R.id.textView2)).getCurrentTextColor());
        assertEquals("M<3.5 - 5 - 50.0%", text(a, R.id.textView4));
        assertEquals("3.5\u2264M<4.5 - 3 - 30.0%", text(a, R.id.textView5));
        assertEquals("4.5\u2264M<5.5 - 1 - 10.0%", text(a, R.id.textView6));
        assertEquals("M\u22655.5 - 1 - 10.0%", text(a, R.id.textView7));

        // Setting the unit preference to "1" and building a fresh activity shows the same distance
        // in miles: 111 km is about 69 miles.
        PreferenceManager.getDefaultSharedPreferences(a).edit().putString("eqn_system_of_units", "1").commit();
        a = Robolectric.buildActivity(StatActivity.class).setup().get();
        assertEquals("M6.1 - Central Italy - 69 miles from you", text(a, R.id.textView2));
    }

    @Test
    public void notificationsHelpFromMainMenu() {
        NotificationsActivity a = fromMainMenu(NotificationsActivity.class, R.id.action_notifications);
        List<TextView> texts = new ArrayList<>();
        collect(a.findViewById(R.id.textView1).getRootView(), texts);
        // Views with no id are dropped, so only the screen's own labelled text views are counted
        // and checked.
        texts.removeIf(t -> t.getId() == View.NO_ID);
        // The help screen is expected to hold 24 such views, each with non-empty text in the
        // Roboto Light font.
        assertEquals(24, texts.size());
        for (TextView t : texts) {
            assertTrue(t.getText().length() > 0);
            assertEquals("fonts/Roboto-Light.ttf", shadowOf(t.getTypeface()).getFontDescription().getFamilyName());
        }
    }

    /**
     * Depth-first walk that adds every TextView, subclasses included, in layout order. A view
     * cannot be both a TextView and a ViewGroup, so nothing is added twice.
     */
    private static void collect(View view, List<TextView> texts) {
        if (view instanceof TextView) texts.add((TextView) view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), texts);
        }
    }

    @Test
    public void liveViewDrawsTheQuakesInView() {
        Context app = RuntimeEnvironment.getApplication();
        // Both sensors are registered before the activity starts, so it has an accelerometer and a
        // magnetometer to listen to.
        SensorManager sensors = app.getSystemService(SensorManager.class);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        Sensor magnetometer = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD);
        shadowOf(sensors).addSensor(accelerometer);
        shadowOf(sensors).addSensor(magnetometer);
        SimpleDateFormat paris = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        paris.setTimeZone(TimeZone.getTimeZone("Europe/Paris"));
        // The dates are written in Europe/Paris time, half an hour back, and the age drawn for the
        // in-view quake is expected to read 30min.
        String halfHourAgo = paris.format(new Date(System.currentTimeMillis() - 30 * 60000));
        // North (in view), east (out of view), too far, too weak, another provider.
        Intent intent = new Intent(app, LiveView.class)
                .putExtra("com.solvono.distquake.latitude_vector", new double[]{42.9, 41.9, 50.0, 42.5, 42.0})
                .putExtra("com.solvono.distquake.longitude_vector", new double[]{12.5, 14.0, 12.5, 12.5, 12.5})
                .putExtra("com.solvono.distquake.magnitude_vector", new double[]{4.0, 5.0, 6.0, 1.5, 5.0})
                .putExtra("com.solvono.distquake.provider_vector", new String[]{"INGV", "INGV", "INGV", "INGV", "EMSC"})
                .putExtra("com.solvono.distquake.date_vector", new String[]{halfHourAgo, halfHourAgo, halfHourAgo, halfHourAgo, halfHourAgo})
                .putExtra("com.solvono.distquake.selected_provider", "INGV")
                .putExtra("com.solvono.distquake.maxdistance", 500)
                .putExtra("com.solvono.distquake.minmagnitude", 2.0)
                .putExtra("com.solvono.distquake.origin_latitude", 41.9f)
                .putExtra("com.solvono.distquake.origin_longitude", 12.5f);
        // setup runs create, start and resume, so the events below reach listeners the activity
        // has already registered.
        Robolectric.buildActivity(LiveView.class, intent).setup();
        // Held upright with the camera facing north: gravity along +y, the field north (-z) and down (-y).
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[]{0f, 9.81f, 0f}).build());
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(magnetometer, new float[]{0f, -40f, -20f}).build());
        // The legacy graphics mode on the class makes the canvas shadow a ShadowLegacyCanvas,
        // which records text and drawable draws; this cast depends on that mode.
        ShadowLegacyCanvas overlay = (ShadowLegacyCanvas) shadowOf(DrawnSurface.last);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < overlay.getTextHistoryCount(); i++) texts.add(overlay.getDrawnTextEvent(i).text);
        // Only the north quake passes every filter. The east one is outside the view, 50.0 is
        // about 900 km away against the 500 km limit, M1.5 is below the 2.0 minimum, and the last
        // comes from EMSC, not INGV.
        assertTrue(texts.toString(), texts.containsAll(List.of("N", "111km", "M4.0", "30min")));
        String drawn = overlay.getDescription();
        // Counting "drawable/" in the canvas description checks that exactly one drawable was
        // drawn, and the next line checks that it is the yellow circle.
        assertEquals(drawn, 1, drawn.split("drawable/").length - 1);
        assertTrue(drawn, drawn.contains("drawable/circle_yellow2"));
    }

    @Test
    @Config(shadows = BusyCamera.class)
    public void liveViewWithoutTheCameraKeepsRunning() {
        // Empty arrays and no other extras, because only the surface handling matters here.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LiveView.class)
                .putExtra("com.solvono.distquake.latitude_vector", new double[0])
                .putExtra("com.solvono.distquake.longitude_vector", new double[0])
                .putExtra("com.solvono.distquake.date_vector", new String[0]);
        LiveView a = Robolectric.buildActivity(LiveView.class, intent).setup().get();
        // Both surfaces report to the activity, as on a device, while the camera cannot be opened.
        SurfaceHolder camera = ((SurfaceView) a.findViewById(R.id.CameraView)).getHolder();
        SurfaceHolder overlay = ((SurfaceView) a.findViewById(R.id.TransparentView)).getHolder();
        // The callbacks are called directly: both surfaces are created, then sized, then destroyed
        // in reverse order. The test passes when none of them throws while BusyCamera refuses the
        // camera.
        for (SurfaceHolder holder : new SurfaceHolder[]{camera, overlay}) a.surfaceCreated(holder);
        for (SurfaceHolder holder : new SurfaceHolder[]{camera, overlay}) a.surfaceChanged(holder, PixelFormat.OPAQUE, 480, 800);
        for (SurfaceHolder holder : new SurfaceHolder[]{overlay, camera}) a.surfaceDestroyed(holder);
    }

    @Test
    public void timePreferenceShowsPersistsAndRestores() {
        SettingsActivity_fragment a = Robolectric.buildActivity(SettingsActivity_fragment.class).setup().get();
        // The settings activity places its PreferenceFragment in android.R.id.content, which is
        // where it is looked up to reach its preference screen.
        PreferenceFragment fragment = (PreferenceFragment) a.getFragmentManager().findFragmentById(android.R.id.content);
        // Stored before the preference is attached. The minute has no leading zero, and the
        // summary is expected with it padded, as 21:07.
        PreferenceManager.getDefaultSharedPreferences(a).edit().putString("quiet_from", "21:7").commit();
        TimePreference time = new TimePreference(a, null);
        time.setKey("quiet_from");
        // The summary is checked only after the preference is attached to the screen, where it is
        // expected to show the value stored under its key.
        fragment.getPreferenceScreen().addPreference(time);
        assertEquals("21:07", time.getSummary());

        // performClick opens the dialog. close then sets 7:05 and presses OK, which stores "7:5"
        // in the same unpadded form that was read in.
        time.performClick(fragment.getPreferenceScreen());
        close(time, 7, 5, AlertDialog.BUTTON_POSITIVE);
        assertEquals("7:5", PreferenceManager.getDefaultSharedPreferences(a).getString("quiet_from", ""));
        assertEquals("7:05", time.getSummary());
        time.performClick(fragment.getPreferenceScreen());
        // Cancelling after picking 9:30 leaves the stored value unchanged.
        close(time, 9, 30, AlertDialog.BUTTON_NEGATIVE);
        assertEquals("7:5", PreferenceManager.getDefaultSharedPreferences(a).getString("quiet_from", ""));

        // A new preference with the same key shows the persisted time, not anything held by the
        // first instance.
        TimePreference restored = new TimePreference(a, null);
        restored.setKey("quiet_from");
        fragment.getPreferenceScreen().addPreference(restored);
        assertEquals("7:05", restored.getSummary());
    }

    /**
     * Works on the dialog that the last performClick opened. getDialog is null if no dialog is
     * showing, and find returns null if the layout has no TimePicker; either way this fails with a
     * NullPointerException.
     */
    private static void close(TimePreference time, int hour, int minute, int button) {
        Dialog dialog = time.getDialog();
        TimePicker picker = find(dialog.getWindow().getDecorView());
        picker.setHour(hour);
        picker.setMinute(minute);
        ((AlertDialog) dialog).getButton(button).performClick();
        // Runs what the button click posted to the main looper, so the value is saved and the
        // dialog closed before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Depth-first search that returns the first TimePicker it finds, or null.
     */
    private static TimePicker find(View view) {
        if (view instanceof TimePicker) return (TimePicker) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TimePicker found = find(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }
}
