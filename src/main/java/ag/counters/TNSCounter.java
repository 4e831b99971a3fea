package ag.counters;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the TV audience-measurement SDK (not served): it keeps the stream's "tns"
 * tracker parameters and the last reported position, and sends nothing.
 */
public class TNSCounter {
    private static final String TAG = TNSCounter.class.getSimpleName();
    private static Map<String, String> params = new HashMap<>();
    private static boolean live = false;
    private static long position = 0;

    public static void setParams(Map<String, String> p, boolean isLive) {
        params = p == null ? new HashMap<>() : p;
        live = isLive;
    }

    public static void call(long seconds) {
        call(seconds, live);
    }

    public static void call(long seconds, boolean isLive) {
        position = seconds;
        if (!params.isEmpty()) Log.i(TAG, "call: " + seconds + " live: " + isLive);
    }
}
