/* Stand-in for the Tapdaq SDK (not served by any registry), the host that loads TMMoPubAdapter: whether the app's manifest declares an activity. */
package com.tapdaq.sdk.helpers;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

public class TDActivityUtil {

    public static boolean IsActivityAvailable(Context context, Class<?> activity) {
        try {
            context.getPackageManager().getActivityInfo(new ComponentName(context, activity), 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
