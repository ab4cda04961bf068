/*
 * Answers connectivity questions from the currently active network; with no ConnectivityManager or
 * no active network, both checks return false.
 */
package com.belnevia.Exercise.Utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkUtils {
    private static NetworkInfo activeNetwork(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return manager == null ? null : manager.getActiveNetworkInfo();
    }

    public static boolean isNetworkAvailable(Context context) {
        NetworkInfo info = activeNetwork(context);
        return info != null && info.isConnected();
    }

    public static boolean isMobileNetwork(Context context) {
        NetworkInfo info = activeNetwork(context);
        // Only the network type is checked, so a mobile network that is still connecting also
        // counts as mobile.
        return info != null && info.getType() == ConnectivityManager.TYPE_MOBILE;
    }
}
