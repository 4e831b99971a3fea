package ag.receive;

import android.util.Log;

/**
 * Hooks of the UDP (multicast mpeg) receiver used before a UDP stream plays. No native receiver is
 * shipped with this build, so the player reads the stream directly and these only log.
 */
public class Receive {
    private static final String TAG = Receive.class.getSimpleName();

    public static void start() {
        Log.i(TAG, "start");
    }

    public static void reloadLibrary() {
        Log.i(TAG, "reloadLibrary");
    }
}
