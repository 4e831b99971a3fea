package ag.common.system;

import ag.common.tools.WinTools;

import android.app.ActivityManager;
import android.content.Context;

/**
 * A rough class of the device (for crash reports): from its memory and cores.
 */
public class DevicePerformanceChecker {
    private static DevicePerformanceChecker instance;

    public static synchronized DevicePerformanceChecker getInstance() {
        if (instance == null) instance = new DevicePerformanceChecker();
        return instance;
    }

    /** "low", "average" or "high". */
    public String checkPerformance() {
        long totalMb = 0;
        Context context = WinTools.getContext();
        if (context != null) {
            ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            if (am != null) {
                ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
                am.getMemoryInfo(mi);
                totalMb = mi.totalMem / (1024 * 1024);
                if (am.isLowRamDevice()) return "low";
            }
        }
        int cores = Runtime.getRuntime().availableProcessors();
        if (totalMb > 0 && totalMb < 1500 || cores <= 2) return "low";
        if (totalMb >= 3500 && cores >= 6) return "high";
        return "average";
    }
}
