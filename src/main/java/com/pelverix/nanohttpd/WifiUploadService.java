/*
 * Keeps a process-wide flag of whether the Wi-Fi upload service runs: it is set when the service
 * starts and cleared when it is destroyed. refresh reads this flag and the active network, stops
 * the service when Wi-Fi is gone, and does nothing otherwise.
 */
package com.pelverix.nanohttpd;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.IBinder;

/**
 * The Wi-Fi upload service: while it runs, books can be sent to the phone over Wi-Fi. It only
 * makes sense on Wi-Fi, so {@link #refresh(Context)}, called on every tab change, stops it once
 * the phone is no longer on Wi-Fi.
 */
public class WifiUploadService extends Service {

    /**
     * Static so that refresh can read it without a service instance; volatile so that a change
     * made by the service is seen by callers on other threads.
     */
    private static volatile boolean running = false;

    /**
     * Stops the service when it runs and Wi-Fi is not connected; does nothing otherwise.
     */
    public static void refresh(Context context) {
        if (running && !isWifiConnected(context)) {
            context.stopService(new Intent(context, WifiUploadService.class));
        }
    }

    private static boolean isWifiConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing connectivity service and a missing active network both count as not being on
        // Wi-Fi.
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        running = true;
        // The system does not restart the service on its own after killing it.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        running = false;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
