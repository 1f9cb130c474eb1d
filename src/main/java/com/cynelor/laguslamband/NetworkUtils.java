/*
 * Reports whether the device is online: it asks the ConnectivityManager, reached through
 * AudioApplication's shared context, for the active network and checks that it is connected.
 */
package com.cynelor.laguslamband;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

final class NetworkUtils {

    private NetworkUtils() {
    }

    static boolean isOnline() {
        ConnectivityManager connectivity = (ConnectivityManager) AudioApplication.context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        // No active network gives null, which counts as offline rather than throwing.
        return network != null && network.isConnected();
    }
}
