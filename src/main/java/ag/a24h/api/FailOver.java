package ag.a24h.api;

import android.util.Log;

/**
 * Fail-over mode: the backend is out of reach, the app keeps to what it has loaded (no menus, seek or error alerts).
 */
public class FailOver {
    public static boolean isFailOver = false;

    public static void setFailOver(boolean failOver) {
        if (isFailOver != failOver) Log.i("FailOver", "failOver: " + failOver);
        isFailOver = failOver;
    }
}
