/* Stand-in for the Tapdaq SDK (not served by any registry), the host that loads TMMoPubAdapter: the device's orientation and type. */
package com.tapdaq.sdk.helpers;

import android.content.Context;
import android.content.res.Configuration;

public class TDDeviceInfo {

    /** "landscape" or "portrait". */
    public static String getDeviceOrientation(Context context) {
        int orientation = context.getResources().getConfiguration().orientation;
        return orientation == Configuration.ORIENTATION_LANDSCAPE ? "landscape" : "portrait";
    }

    /** A tablet's smallest width is 600dp or more. */
    public static boolean isTablet(Context context) {
        return context.getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }
}
