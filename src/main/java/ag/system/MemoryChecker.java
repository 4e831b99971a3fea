package ag.system;

import android.util.Log;

/**
 * Logs the heap at named points and frees memory when the system runs low.
 */
public class MemoryChecker {
    private static final String TAG = MemoryChecker.class.getSimpleName();

    public static void memory(String where) {
        Runtime rt = Runtime.getRuntime();
        long used = (rt.totalMemory() - rt.freeMemory()) / 1024;
        Log.i(TAG, where + ": used " + used + " KB of " + rt.maxMemory() / 1024 + " KB");
    }

    public static void freeMemory() {
        memory("before freeMemory");
        System.gc();
        memory("after freeMemory");
    }
}
