package ag.counters;

import android.app.Activity;
import android.util.Log;

/**
 * Stand-in for the app-metrics SDK (not served): it keeps the user id and does no network.
 */
public class YandexWrapper {
    private static final String TAG = YandexWrapper.class.getSimpleName();
    private static String userId = "";

    public static void user(String id, boolean guest, String deviceId) {
        userId = id == null ? "" : id;
        Log.i(TAG, "user: " + userId + " guest: " + guest);
    }

    public static void Resume(Activity activity) {
    }

    public static void Pause(Activity activity) {
    }
}
