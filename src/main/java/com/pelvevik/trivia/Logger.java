package com.pelvevik.trivia;

import android.util.Log;

//Class for ensuring  print statements are not being delivered to production,raw app
public class Logger {
    public static void info(String tag, String msg) {
        // The flag is checked on every call, but callers still build the message string while
        // logging is off.
        if (Constants.loggingEnabled) {
            Log.i(tag, msg);
        }
    }

    public static void debug(String tag, String msg) {
        if (Constants.loggingEnabled) {
            Log.d(tag, msg);
        }
    }
}
