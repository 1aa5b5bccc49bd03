/*
 * Hosts a preferences screen. On create, the activity places a fragment in the content view, and
 * that fragment inflates its entries from the preferences_networks_list XML resource.
 */
package com.solvono.distquake;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.PreferenceFragmentCompat;

public class PreferencesNetworksList extends AppCompatActivity {

    @Override
    @SuppressWarnings("ConstantConditions")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getSupportFragmentManager().beginTransaction().
                replace(android.R.id.content, new MyPreferenceFragment()).
                commit();

    }


    /**
     * Passing rootKey lets a nested preference screen open when a key is given.
     */
    public static class MyPreferenceFragment extends PreferenceFragmentCompat {
        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            setPreferencesFromResource(R.xml.preferences_networks_list, rootKey);
        }
    }
}
