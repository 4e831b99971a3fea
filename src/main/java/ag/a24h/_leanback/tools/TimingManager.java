package ag.a24h._leanback.tools;

import android.view.KeyEvent;

/**
 * Throttles held-down keys: a first press always passes, repeats pass at most every STEP ms.
 */
public class TimingManager {
    public static final long STEP = 150L;
    private static long lastAccept = 0;

    public static boolean scrollAcceptVertGrid(KeyEvent event) {
        long now = System.currentTimeMillis();
        if (event.getRepeatCount() == 0 || now - lastAccept >= STEP) {
            lastAccept = now;
            return true;
        }
        return false;
    }
}
