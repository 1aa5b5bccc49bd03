package com.solvono.distquake;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

/**
 * Starts the SensorService as a foreground service when a broadcast is received.
 */

public class StartServiceReceiver extends BroadcastReceiver {
    public StartServiceReceiver() {
    }

    /**
     * Below Android 8.0 the service is started as a plain service.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        Intent service_intent = new Intent(context, SensorService.class);
        // On Android >= 8.0 need to create a ForegroundService
        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.O) {
            context.startForegroundService(service_intent);
        }
        else {
            context.startService(service_intent);
        }
    }
}
