/*
 * Holds app-wide settings that other classes read statically: the preferences file name the
 * activities open, the SDK level captured once when the class loads, network-status labels and
 * messages, and the server address.
 */
package com.pelvevik.trivia;

public class Constants {
    public static String prefsName = "savedData";
    public static final int sdkVersion = android.os.Build.VERSION.SDK_INT;

    public static boolean debugFlagUnused = false;

    /**
     * While false, Logger.info and Logger.debug write nothing.
     */
    public static boolean loggingEnabled = false;

    public static String networkStatusKey = "NetworkConnStatus";
    public static String wifiLabel = "WIFI";
    public static String mobileLabel = "MOBILE";
    public static String notConnectedLabel = "NOT CONNECTED";
    public static String slowNetworkMessage = "Slow Network Detected. Video is paused";
    public static String noInternetMessage = "No Internet Connection";

    public static String serverUrl = "http://203.0.113.47:4000";
}
