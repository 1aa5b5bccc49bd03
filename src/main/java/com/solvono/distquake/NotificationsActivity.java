/*
 * Shows the notifications card screen, picking the toolbar logo from a stored flag and giving a
 * fixed list of text views one font loaded from assets. All work happens once, in onCreate.
 */
package com.solvono.distquake;

import android.graphics.Typeface;
import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

public class NotificationsActivity extends AppCompatActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.notifications_card);

        // Reads the preferences file named after MainActivity's simple name, so this flag is
        // whatever is stored there under that key; a missing key gives false and the standard
        // logo.
        boolean pro_features = getSharedPreferences(MainActivity.class.getSimpleName(), MODE_PRIVATE)
                .getBoolean("pro_features",false);

        // The lookup must follow setContentView, because findViewById only searches the layout
        // already inflated.
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (pro_features == false)
            toolbar.setLogo(R.drawable.app_icon);
        else
            toolbar.setLogo(R.drawable.app_icon_pro);
        // Title styling is set after the toolbar becomes the support action bar.
        toolbar.setTitleTextAppearance(getApplicationContext(), R.style.CodeFont);

        TextView tv = (TextView) findViewById(R.id.textView1);
        // One Typeface is built and shared by every view below; a missing asset file makes
        // createFromAsset throw, ending onCreate.
        Typeface tf = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Light.ttf");
        tv.setTypeface(tf);

        // Each id must exist in notifications_card, or findViewById returns null and setTypeface
        // throws a NullPointerException.
        tv = (TextView) findViewById(R.id.textView2);
        tv.setTypeface(tf);

        tv = (TextView) findViewById(R.id.TextView01);
        tv.setTypeface(tf);

        tv = (TextView) findViewById(R.id.TextView02);
        tv.setTypeface(tf);

        tv = (TextView) findViewById(R.id.TextView03);
        tv.setTypeface(tf);

        tv = (TextView) findViewById(R.id.TextView04);
        tv.setTypeface(tf);

        tv = (TextView) findViewById(R.id.TextView05);
        tv.setTypeface(tf);

        tv = (TextView) findViewById(R.id.TextView06);
        tv.setTypeface(tf);

        tv = (TextView) findViewById(R.id.TextView07);
        tv.setTypeface(tf);

        tv = (TextView) findViewById(R.id.TextView08);
        tv.setTypeface(tf);

        tv = (TextView) findViewById(R.id.TextView09);
        tv.setTypeface(tf);

        tv = (TextView) findViewById(R.id.TextView10);
        tv.setTypeface(tf);

        tv = (TextView) findViewById(R.id.TextView11);
        tv.setTypeface(tf);

        tv = (TextView) findViewById(R.id.TextView12);
        tv.setTypeface(tf);

        tv = (TextView) findViewById(R.id.TextView13);
        tv.setTypeface(tf);

        tv = (TextView) findViewById(R.id.TextView14);
        tv.setTypeface(tf);

        tv = (TextView) findViewById(R.id.TextView15);
        tv.setTypeface(tf);

        tv = (TextView) findViewById(R.id.TextView17);
        tv.setTypeface(tf);

        tv = (TextView) findViewById(R.id.TextView18);
        tv.setTypeface(tf);

        tv = (TextView) findViewById(R.id.TextView19);
        tv.setTypeface(tf);

        tv = (TextView) findViewById(R.id.TextView20);
        tv.setTypeface(tf);

        tv = (TextView) findViewById(R.id.TextView21);
        tv.setTypeface(tf);

        tv = (TextView) findViewById(R.id.TextView22);
        tv.setTypeface(tf);

        // Last styled view; text views added to the layout keep the default font unless a lookup
        // is added here.
        tv = (TextView) findViewById(R.id.TextView23);
        tv.setTypeface(tf);
    }
}
