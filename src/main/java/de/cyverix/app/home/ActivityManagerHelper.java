/*
 * Returns this app's recorded process exit reasons: a null package, pid 0 and limit 0 ask for all
 * of them.
 */
package de.cyverix.app.home;

import android.app.ActivityManager;

import java.util.List;

public final class ActivityManagerHelper {
    public static List getHistoricalExitReasons(ActivityManager activityManager) {
        return activityManager.getHistoricalProcessExitReasons(null, 0, 0);
    }
}
