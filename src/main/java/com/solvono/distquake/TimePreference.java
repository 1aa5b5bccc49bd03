/*
 * Lets the user pick an hour and minute in a 24-hour TimePicker dialog and stores the choice as an
 * "H:M" string preference. onSetInitialValue parses the stored or default string into the hour and
 * minute fields, onBindDialogView copies them into the picker made by onCreateDialogView, and
 * onDialogClosed reads the picker back, persists the string and refreshes the summary. The picker
 * field is set only in onCreateDialogView, so binding and closing rely on the dialog calling it
 * first.
 */
package com.solvono.distquake;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Build;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TimePicker;

public class TimePreference extends DialogPreference {
    private int hour = 0;
    private int minute = 0;
    private TimePicker picker = null;

    /**
     * Takes the part before the first ':'; "07:30" gives 7. For a string with no ':' this still
     * parses the whole string, but parseMinute then throws ArrayIndexOutOfBoundsException.
     */
    private static int parseHour(final String time) {
        final String[] part = time.split(":");
        return Integer.parseInt(part[0]);
    }

    private static int parseMinute(final String time) {
        final String[] part = time.split(":");
        return Integer.parseInt(part[1]);
    }

    public TimePreference(final Context context, final AttributeSet attributes) {
        super(context, attributes);
        setPositiveButtonText(R.string.options_set);
        setNegativeButtonText(R.string.options_cancel);
    }

    @Override
    public CharSequence getSummary() {
        // Only the minute is padded to two digits: hour 9, minute 5 shows as "9:05".
        String m = String.valueOf(minute);
        if (m.length()==1) {
            m = "0"+m;
        }
        return hour + ":" + m;
    }

    @Override
    protected void onBindDialogView(final View view) {
        super.onBindDialogView(view);
        // setHour/setMinute need API 23, older versions use the deprecated methods
        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.M) {
            picker.setHour(hour);
            picker.setMinute(minute);
        }
        else {
            picker.setCurrentHour(hour);
            picker.setCurrentMinute(minute);
        }
    }

    @Override
    protected View onCreateDialogView() {
        picker = new TimePicker(getContext());
        picker.setIs24HourView(Boolean.TRUE);
        return(picker);
    }

    @Override
    protected void onDialogClosed(final boolean positiveResult) {
        super.onDialogClosed(positiveResult);
        if (positiveResult) {
            // Same version split as in onBindDialogView
            if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.M) {
                hour = picker.getHour();
                minute = picker.getMinute();
            }
            else {
                hour = picker.getCurrentHour();
                minute = picker.getCurrentMinute();
            }

            // Neither part is padded, so 9:05 is persisted as "9:5"; parseHour and parseMinute
            // read it back as 9 and 5.
            final String time = String.valueOf(hour) + ":" + String.valueOf(minute);

            // If the listener rejects the value, nothing is persisted, but the fields already hold
            // the picked time and the summary shows it.
            if (callChangeListener(time)) {
                persistString(time);
            }

            setSummary(getSummary());
        }
    }

    @Override
    protected Object onGetDefaultValue(final TypedArray a, final int index) {
        return(a.getString(index));
    }

    @Override
    protected void onSetInitialValue(final boolean restoreValue, final Object defaultValue) {
        String time = null;

        // When restoring, a persisted string wins over the default; "00:00" is the fallback when
        // no default was declared.
        if (restoreValue) {
            if (defaultValue==null) {
                time = getPersistedString("00:00");
            }
            else {
                time = getPersistedString(defaultValue.toString());
            }
        }
        else {
            time = defaultValue.toString();
        }

        hour = parseHour(time);
        minute = parseMinute(time);
        setSummary(getSummary());
    }

}
