/*
 * Listens to the minimum-magnitude seek bar of a FragmentOfficial. Steps 0 to 6 set the fragment's
 * K0 and show it as "M0.0" to "M6.0". K0 is then stored under "filter_list_min_magnitude", and r2,
 * K2, p2 and W0.o run on the fragment, as in the radius listener.
 */
package com.solvono.distquake;

import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

class FragmentOfficial$c implements SeekBar.OnSeekBarChangeListener {
    final FragmentOfficial fragment;

    final View rootView;

    FragmentOfficial$c(FragmentOfficial fragment, View view) {
        this.fragment = fragment;
        this.rootView = view;
    }

    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        TextView textView = (TextView) rootView.findViewById(R.id.filter_min_magnitude_text_view);
        // K0 equals the step as a float, so step 4 gives 4.0 and "M4.0". A step outside 0 to 6
        // changes neither K0 nor the label, yet the current K0 is still stored and the calls below
        // still run.
        if (progress == 0) {
            fragment.K0 = 0.0F;
            textView.setText("M0.0");
        } else if (progress == 1) {
            fragment.K0 = 1.0F;
            textView.setText("M1.0");
        } else if (progress == 2) {
            fragment.K0 = 2.0F;
            textView.setText("M2.0");
        } else if (progress == 3) {
            fragment.K0 = 3.0F;
            textView.setText("M3.0");
        } else if (progress == 4) {
            fragment.K0 = 4.0F;
            textView.setText("M4.0");
        } else if (progress == 5) {
            fragment.K0 = 5.0F;
            textView.setText("M5.0");
        } else if (progress == 6) {
            fragment.K0 = 6.0F;
            textView.setText("M6.0");
        }
        // fromUser is not checked, so progress set from code also stores the value and runs the
        // calls.
        fragment.U0.putFloat("filter_list_min_magnitude", fragment.K0);
        fragment.U0.apply();
        fragment.r2(fragment.S0);
        fragment.K2(fragment.R0);
        fragment.p2();
        fragment.W0.o();
    }

    public void onStartTrackingTouch(SeekBar seekBar) {}

    public void onStopTrackingTouch(SeekBar seekBar) {}
}
