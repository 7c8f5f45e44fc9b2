/*
 * Reports whether ConnectivityManager, reached through the application context, has an active
 * network that is connected. No active network counts as not connected.
 */
package com.lorrolia.laguuntukkamualyssadezekmp3;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

final class ConnectivityChecker {
    private ConnectivityChecker() {
    }

    static boolean isConnected() {
        ConnectivityManager manager = (ConnectivityManager) MainApplication.getContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
