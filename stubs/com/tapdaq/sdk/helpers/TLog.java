/* Stand-in for the Tapdaq SDK (not served by any registry), the host that loads TMMoPubAdapter: its log, written to Android's log under the tag "Tapdaq". */
package com.tapdaq.sdk.helpers;

import android.util.Log;

public class TLog {

    private static final String TAG = "Tapdaq";

    public static void debug(String message) {
        Log.d(TAG, message);
    }

    public static void error(Exception exception) {
        Log.e(TAG, String.valueOf(exception.getMessage()), exception);
    }
}
