/*
 * Maps the device's active connection to a coarse speed label using ConnectivityManager's network
 * info. Wi-Fi counts as fast and mobile links are judged by their radio subtype. Other connection
 * types and unlisted subtypes give "UNKNOWN", and no connection gives "-".
 */
package com.pelvevik.trivia;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

//  Create helper class for checking network connection type and speed
public class NetworkUtils {
    private static int wifiType = 1,
            mobileType = 2,
            fallbackCode = 0;

    //Classify the active connection as "fast", "slow" or "UNKNOWN", or "-" when not connected
    public static String getConnectionSpeed (Context context) {
        // The Context must be able to supply system services. The state is read fresh on each call
        // and nothing is cached.
        ConnectivityManager connectivityManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);

        assert connectivityManager != null;
        NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
        // A null active network or one that is not yet connected falls through to "-".
        if (activeNetwork != null && activeNetwork.isConnected()){
            // Wi-Fi is reported as fast without measuring its throughput.
            if (activeNetwork.getType() == ConnectivityManager.TYPE_WIFI)
                return "fast";
            else if (activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE)
                switch (activeNetwork.getSubtype()) {
                    case TelephonyManager.NETWORK_TYPE_1xRTT:
                        return "slow"; // ~ 50-100 kbps
                    case TelephonyManager.NETWORK_TYPE_CDMA:
                        return "slow"; // ~ 14-64 kbps
                    case TelephonyManager.NETWORK_TYPE_EDGE:
                        return "slow"; // ~ 50-100 kbps
                    case TelephonyManager.NETWORK_TYPE_EVDO_0:
                        return "fast"; // ~ 400-1000 kbps
                    case TelephonyManager.NETWORK_TYPE_EVDO_A:
                        return "fast"; // ~ 600-1400 kbps
                    case TelephonyManager.NETWORK_TYPE_GPRS:
                        return "slow"; // ~ 100 kbps
                    case TelephonyManager.NETWORK_TYPE_HSDPA:
                        return "fast"; // ~ 2-14 Mbps
                    case TelephonyManager.NETWORK_TYPE_HSPA:
                        return "fast"; // ~ 700-1700 kbps
                    case TelephonyManager.NETWORK_TYPE_HSPAP:
                        return "fast"; // ~ 10-20 Mbps
                    case TelephonyManager.NETWORK_TYPE_LTE:
                        return "fast"; // ~ 10+ Mbps
                    // Subtypes not listed here, such as UMTS, return "UNKNOWN".
                    default:
                        return "UNKNOWN";
                }
            else
                return "UNKNOWN";
        }
        return "-";
    }
}
