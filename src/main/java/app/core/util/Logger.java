/*
 * Writes errors and debug lines to Android's log under one tag; a null error message is logged as
 * "null".
 */
package app.core.util;

import android.util.Log;

public final class Logger {

    private static final String TAG = "KabaddiNews";

    private Logger() {
    }

    public static void error(Throwable t) {
        Log.e(TAG, String.valueOf(t.getMessage()), t);
    }

    public static void debug(String message) {
        Log.d(TAG, message);
    }
}
