/*
 * Tracks the connection with two static flags. offline records which state was last broadcast, so
 * each change is announced only once. waiting keeps at most one delayed recheck pending. While the
 * device stays offline, check reschedules itself on the main looper every five seconds until it
 * sees a connection.
 */
package ag.system;

import ag.common.tools.GlobalVar;
import ag.common.tools.WinTools;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

/**
 * Watches the connection after a network failure: broadcasts "network_connection_error" when the device is
 * offline and "network_connection_ok" once it is back (rechecking every few seconds meanwhile).
 */
public class OnlineChecker {
    private static final String TAG = OnlineChecker.class.getSimpleName();
    private static final long RECHECK = 5000;
    private static boolean offline;
    private static boolean waiting;

    public static void checksOnline() {
        checksOnline(0);
    }

    /** mode -1: report the state anew even if it was reported already. */
    public static void checksOnline(long mode) {
        // Clearing offline makes a device that is still offline broadcast the error again. If the
        // device is online, the ok broadcast is skipped, because no offline state is recorded.
        if (mode < 0) offline = false;
        check();
    }

    private static void check() {
        boolean online = isOnline();
        Log.i(TAG, "online: " + online);
        if (online) {
            if (offline) {
                offline = false;
                GlobalVar.GlobalVars().action("network_connection_ok", 0);
            }
            return;
        }
        if (!offline) {
            offline = true;
            GlobalVar.GlobalVars().action("network_connection_error", 0);
        }
        // Only one recheck is queued at a time. A call made while one is pending only updates the
        // broadcast state.
        if (!waiting) {
            waiting = true;
            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                waiting = false;
                check();
            }, RECHECK);
        }
    }

    public static boolean isOnline() {
        Context context = WinTools.getContext();
        // With no context, no connectivity service or no permission, the device is taken as
        // online, which also ends the recheck loop.
        if (context == null) return true;
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm == null) return true;
            NetworkInfo info = cm.getActiveNetworkInfo();
            return info != null && info.isConnected();
        } catch (SecurityException e) {
            return true;
        }
    }
}
