/*
 * Caches network availability in a static volatile flag that each connectivity broadcast
 * overwrites and any thread can read through isAvailable().
 */
package com.ralvaza;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

/**
 * Registered in the manifest for CONNECTIVITY_CHANGE; keeps the last answer, so downloads can
 * ask without a Context. The network counts as available until told otherwise.
 */
public class ConnectivityChecker extends BroadcastReceiver {
    private static volatile boolean available = true;

    @Override
    public void onReceive(Context context, Intent intent) {
        // A broadcast without the no-connectivity extra defaults to false, so it marks the network
        // available.
        available = !intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
    }

    public static boolean isAvailable() {
        return available;
    }
}
