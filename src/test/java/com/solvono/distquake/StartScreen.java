/*
 * Launches one activity, chosen by name from system properties and set up with chosen resource
 * qualifiers, runs its main looper for a while, then prints the texts it shows and saves a picture
 * of its window. The qualifiers are applied before the activity is built, so its layouts and
 * resources resolve for that device. Text is printed depth first from the decor view, skipping
 * hidden subtrees. The picture is the decor view drawn into an ARGB_8888 bitmap and written as a
 * PNG.
 */
package com.solvono.distquake;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start command (see README), not part of the default test run: launches the activity named by
 * -Dactivity (default MainActivity), on a device of -Dqualifiers, the way Android does, with the stand-in server running, prints
 * the texts it shows and saves target/screen-NAME.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartScreen extends TestSdks {

    @Test
    public void start() throws Exception {
        // The name must be a simple class name in com.solvono.distquake; Class.forName throws if
        // none exists, and asSubclass throws if it is not an Activity.
        String name = System.getProperty("activity", "MainActivity");
        // e.g. -Dqualifiers=w960dp-h540dp-land-television for the TV side
        RuntimeEnvironment.setQualifiers(System.getProperty("qualifiers", ""));
        Class<? extends Activity> type = Class.forName("com.solvono.distquake." + name).asSubclass(Activity.class);
        // visible() attaches the decor view to a window so it is laid out with a real size.
        Activity activity = Robolectric.buildActivity(type).setup().visible().get();
        // Twenty rounds of 100 ms on both the virtual clock and the real one, about 2 s each, let
        // timed main-thread work and real background threads finish.
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);
            Thread.sleep(100);
        }
        View decor = activity.getWindow().getDecorView();
        System.out.println("== " + name + " shows:");
        print(decor);
        // createBitmap rejects a zero width or height, so a view that was never laid out still
        // yields a 1×1 image.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(decor.getWidth(), 1), Math.max(decor.getHeight(), 1), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and a missing target directory makes
        // FileOutputStream throw.
        File out = new File("target/screen-" + name + ".png");
        try (FileOutputStream stream = new FileOutputStream(out)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        System.out.println("== saved " + out.getAbsolutePath());
    }

    private static void print(View view) {
        // A view that is not VISIBLE is skipped together with all of its children.
        if (view.getVisibility() != View.VISIBLE) return;
        // Buttons and other TextView subclasses print their labels too; empty texts are left out.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
        }
    }
}
