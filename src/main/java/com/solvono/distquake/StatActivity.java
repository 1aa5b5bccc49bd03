/*
 * Shows a statistics card built from values stored in shared preferences: the strongest recorded
 * earthquake with its magnitude, place and, when a location is stored, its distance from the user,
 * plus the event count and share for each of four magnitude bands. Distance comes from distanceKm
 * and is shown in miles when the unit setting is "1". The same thresholds and colours mark the
 * strongest event and the band rows. Non-pro users get a banner ad whose pause, resume and destroy
 * follow the activity's lifecycle.
 */
package com.solvono.distquake;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.Display;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;

import java.util.Locale;

public class StatActivity extends AppCompatActivity {

    private FrameLayout adContainer;
    private AdView adView;
    private boolean proOwned;

    /**
     * Haversine distance: degrees become radians through /360*2*PI, a = sin²(dLat/2) +
     * cos(lat1)·cos(lat2)·sin²(dLon/2), and the result is 2·atan2(√a, √(1−a)) times 6371 km; for
     * example two points 1° of latitude apart give a ≈ 7.6e-5 and about 111.2 km.
     */
    private double distanceKm(double oLatitude, double oLongitude, double dLatitude, double dLongitude){
        final int R = 6371; // Radius of earth in Km

        return (2 * Math.atan2(Math.sqrt(Math.pow(Math.sin((oLatitude - dLatitude) / 360 * 2 * Math.PI / 2), 2.0) + Math.cos(oLatitude / 360 * 2 * Math.PI) * Math.cos(dLatitude / 360 * 2 * Math.PI) * Math.pow(Math.sin((oLongitude - dLongitude) / 360 * 2 * Math.PI / 2), 2.0)), Math.sqrt(1 - (Math.pow(Math.sin((oLatitude - dLatitude) / 360 * 2 * Math.PI / 2), 2.0) + Math.cos(oLatitude / 360 * 2 * Math.PI) * Math.cos(dLatitude / 360 * 2 * Math.PI) * Math.pow(Math.sin((oLongitude - dLongitude) / 360 * 2 * Math.PI / 2), 2.0))))) * R;
    }

    private AdSize getAdSize() {
        // Determine the screen width (less decorations) to use for the ad width.
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        float widthPixels = outMetrics.widthPixels;
        float density = outMetrics.density;

        int adWidth = (int) (widthPixels / density);

        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth);
    }

    private void loadAd(){
        adView = new AdView(this);
        adView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");

        adContainer.removeAllViews();
        adContainer.addView(adView);

        AdSize adSize = getAdSize();
        adView.setAdSize(adSize);

        AdRequest.Builder adRequestBuilder = new AdRequest.Builder();
        AdRequest adRequest = adRequestBuilder.build();
        adView.loadAd(adRequest);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.stat_card);


        SharedPreferences sharedPref = getSharedPreferences(MainActivity.class.getSimpleName(),Context.MODE_PRIVATE);
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        proOwned=sharedPref.getBoolean("pro_owned",false);
        // The units setting is a string, where "1" selects miles and any other value kilometres.
        String tipo=settings.getString("eqn_system_of_units","0");

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if(!proOwned){
            toolbar.setLogo(R.drawable.distquake_app_wave_small);
        }
        else{
            toolbar.setLogo(R.drawable.distquake_app_pro_small);
        }
        toolbar.setTitleTextAppearance(getApplicationContext(), R.style.CodeFont);

        Typeface font = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Light.ttf");

        TextView textView;
        textView = findViewById(R.id.textView1);
        textView.setTypeface(font);
        textView = findViewById(R.id.textView2);
        textView.setTypeface(font);
        textView = findViewById(R.id.textView3);
        textView.setTypeface(font);
        textView = findViewById(R.id.textView4);
        textView.setTypeface(font);
        textView = findViewById(R.id.textView5);
        textView.setTypeface(font);
        textView = findViewById(R.id.textView6);
        textView.setTypeface(font);
        textView = findViewById(R.id.textView7);
        textView.setTypeface(font);

        // Counts per magnitude band, stored in shared preferences; their sum is the base for every
        // percentage below.
        int emscG=sharedPref.getInt("emsc_g",0);
        int emscY=sharedPref.getInt("emsc_y",0);
        int emscR=sharedPref.getInt("emsc_r",0);
        int emscP=sharedPref.getInt("emsc_p",0);
        int emscTot=emscG+emscY+emscR+emscP;

        float emscMaxLat=sharedPref.getFloat("emsc_maxlat",0f);
        float emscMaxLon=sharedPref.getFloat("emsc_maxlon",0f);
        float emscMaxMag=sharedPref.getFloat("emsc_maxmag",0f);
        String emscMaxPlace=sharedPref.getString("emsc_maxplace","");

        float originLat=sharedPref.getFloat("current_latitude",0f);
        float originLon=sharedPref.getFloat("current_longitude",0f);
        // -1 means no distance is shown; a distance is computed only when the stored latitude is
        // not zero.
        double kmFar=-1;
        if(originLat!=0f) {
            kmFar = distanceKm(originLat, originLon, emscMaxLat, emscMaxLon);
        }

        // Locale.US keeps a dot as the decimal mark; for example magnitude 4.26 and place P give
        // "M4.3 - P".
        String gsttext="M"+String.format(Locale.US,"%.1f",emscMaxMag)+" - "+emscMaxPlace;
        if(kmFar!=-1) {
            // Kilometres are converted with 0.621371192 and the rounded count picks the plural
            // form and fills in the number; for example 100 km gives 62.1 and shows 62 miles.
            if(tipo.equalsIgnoreCase("1")){
                double miglia=kmFar*0.621371192;
                gsttext+=" - "+getResources().getQuantityString(R.plurals.timer_message2_imperial, (int)Math.round(miglia), (int)Math.round(miglia));
            }
            else {
                gsttext+=" - "+getResources().getQuantityString(R.plurals.timer_message2, (int)Math.round(kmFar), (int)Math.round(kmFar));
            }
        }
        textView=findViewById(R.id.textView2);
        textView.setText(gsttext);

        // The bands are below 3.5 green, below 4.5 yellow, below 5.5 red and otherwise purple,
        // matching the rows for each band.
        if(emscMaxMag<3.5)
            textView.setTextColor(Color.rgb(12, 160, 35));
        else if(emscMaxMag<4.5)
            textView.setTextColor(Color.rgb(243, 244, 0));
        else if(emscMaxMag<5.5)
            textView.setTextColor(Color.rgb(255, 0, 0));
        else
            textView.setTextColor(Color.rgb(183, 60, 252));

        textView=findViewById(R.id.textView4);
        // Each row shows its count and share of the total to one decimal place; for example 3 of
        // 12 events gives "3 - 25.0%".
        textView.setText("M<3.5 - "+emscG+" - "+String.format(Locale.US,"%.1f",emscG/(float)emscTot*100f)+"%");
        textView.setTextColor(Color.rgb(12, 160, 35));
        textView=findViewById(R.id.textView5);
        textView.setText("3.5\u2264M<4.5 - "+emscY+" - "+String.format(Locale.US,"%.1f",emscY/(float)emscTot*100f)+"%");
        textView.setTextColor(Color.rgb(243, 244, 0));
        textView=findViewById(R.id.textView6);
        textView.setText("4.5\u2264M<5.5 - "+emscR+" - "+String.format(Locale.US,"%.1f",emscR/(float)emscTot*100f)+"%");
        textView.setTextColor(Color.rgb(255, 0, 0));
        textView=findViewById(R.id.textView7);
        textView.setText("M\u22655.5 - "+emscP+" - "+String.format(Locale.US,"%.1f",emscP/(float)emscTot*100f)+"%");
        textView.setTextColor(Color.rgb(183, 60, 252));

        // Only non-pro users initialize the ad SDK; the banner is built in a post so the container
        // has been laid out first.
        if(!proOwned){
            MobileAds.initialize(this, initializationStatus -> {
            });
            adContainer=findViewById(R.id.ad_view_container);
            adContainer.post(this::loadAd);
        }
    }

    @Override
    protected void onDestroy() {
        if (adView != null) {
            adView.destroy();
        }
        super.onDestroy();

    }

    @Override
    protected void onPause() {
        super.onPause();
        if (adView != null) {
            adView.pause();
        }

    }

    @Override
    protected void onResume() {
        super.onResume();

        if (adView != null && !proOwned) {
            adView.resume();
        }

        // Each card's background is expected to be a LayerDrawable whose second layer is a
        // GradientDrawable; that layer's fill is set to white on every resume.
        GradientDrawable shape = (GradientDrawable) ((LayerDrawable) ((LinearLayout)findViewById(R.id.cardMax)).getBackground()).getDrawable(1);
        shape.setColor(Color.rgb(255,255,255));
        shape = (GradientDrawable)((LayerDrawable)((LinearLayout)findViewById(R.id.cardAll)).getBackground()).getDrawable(1);
        shape.setColor(Color.rgb(255, 255, 255));

    }

}
