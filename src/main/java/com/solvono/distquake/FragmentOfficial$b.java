/*
 * Listens to the radius seek bar of a FragmentOfficial. Each step change turns the step into a
 * radius in the fragment's J0 and writes the matching label into the filter_radius_text_view under
 * the given root view. It then stores J0 under "filter_list_radius" and calls r2, K2, p2 and W0.o
 * on the fragment, in that order. The fragment and view are fixed at construction, and the
 * listener keeps no other state.
 */
package com.solvono.distquake;

import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

class FragmentOfficial$b implements SeekBar.OnSeekBarChangeListener {
    final FragmentOfficial fragment;

    final View rootView;

    FragmentOfficial$b(FragmentOfficial fragment, View view) {
        this.fragment = fragment;
        this.rootView = view;
    }

    /**
     * Steps 0 to 5 are listed. Any other step, including 6, falls to 2000 km. fromUser is not
     * checked, so changes made from code also save and rerun.
     */
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // The label view is looked up again on every change rather than kept, so it must be
        // present under rootView whenever the bar moves.
        TextView textView = (TextView) rootView.findViewById(R.id.filter_radius_text_view);
        // Radius is stored in km; the label shows km when Y0 is "0", miles otherwise
        if (progress == 0) {
            fragment.J0 = 100.0F;
            if (this.fragment.Y0.equals("0")) {
                textView.setText("100 km");
            } else {
                textView.setText("60 mi");
            }
        } else if (progress == 1) {
            fragment.J0 = 250.0F;
            if (this.fragment.Y0.equals("0")) {
                textView.setText("250 km");
            } else {
                textView.setText("150 mi");
            }
        } else if (progress == 2) {
            fragment.J0 = 500.0F;
            if (this.fragment.Y0.equals("0")) {
                textView.setText("500 km");
            } else {
                // The mile labels are fixed strings and are not computed from J0. For example,
                // step 2 sets J0 to 500 and shows "300 mi" when Y0 is not "0".
                textView.setText("300 mi");
            }
        } else if (progress == 3) {
            fragment.J0 = 750.0F;
            if (this.fragment.Y0.equals("0")) {
                textView.setText("750 km");
            } else {
                textView.setText("450 mi");
            }
        } else if (progress == 4) {
            fragment.J0 = 1000.0F;
            if (this.fragment.Y0.equals("0")) {
                textView.setText("1000 km");
            } else {
                textView.setText("600 mi");
            }
        } else if (progress == 5) {
            fragment.J0 = 1500.0F;
            if (this.fragment.Y0.equals("0")) {
                textView.setText("1500 km");
            } else {
                textView.setText("950 mi");
            }
        } else {
            fragment.J0 = 2000.0F;
            if (this.fragment.Y0.equals("0")) {
                textView.setText("2000 km");
            } else {
                textView.setText("1200 mi");
            }
        }
        // The stored value is always the km figure in J0, even when the label shows miles. For
        // example, step 3 stores 750 while showing "450 mi".
        fragment.U0.putFloat("filter_list_radius", fragment.J0);
        fragment.U0.apply();
        // These calls run after every change, once J0 is saved, with the fragment's own S0 and R0
        // passed as they stand.
        fragment.r2(fragment.S0);
        fragment.K2(fragment.R0);
        fragment.p2();
        fragment.W0.o();
    }

    /**
     * Touch start and stop need no work, since every update happens in onProgressChanged.
     */
    public void onStartTrackingTouch(SeekBar seekBar) {}

    public void onStopTrackingTouch(SeekBar seekBar) {}
}
