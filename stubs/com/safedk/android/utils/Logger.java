package com.safedk.android.utils;

import android.util.Log;

/**
 * Stand-in for the SafeDK SDK's logger, which no registry serves: writes the line to the log.
 */
public class Logger {
    public static void d(String message) {
        Log.d("SafeDK", message);
    }
}
