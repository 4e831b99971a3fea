/*
 * Rates the device LOW, AVERAGE or HIGH from total RAM, the system's low-RAM flag and the core
 * count, through one lazily created shared instance.
 */
package ag.common.system;

import ag.common.tools.WinTools;

import android.app.ActivityManager;
import android.content.Context;

/**
 * A rough class of the device (device settings "rating", crash reports): from its memory and cores.
 */
public class DevicePerformanceChecker {
    public static final int LOW = 1, AVERAGE = 2, HIGH = 3;
    private static DevicePerformanceChecker instance;

    public static synchronized DevicePerformanceChecker getInstance() {
        if (instance == null) instance = new DevicePerformanceChecker();
        return instance;
    }

    /** 1 low, 2 average, 3 high. */
    public int checkPerformance() {
        long totalMb = 0;
        Context context = WinTools.getContext();
        if (context != null) {
            ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            if (am != null) {
                ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
                am.getMemoryInfo(mi);
                totalMb = mi.totalMem / (1024 * 1024);
                // A device flagged as low-RAM is LOW whatever its core count.
                if (am.isLowRamDevice()) return LOW;
            }
        }
        int cores = Runtime.getRuntime().availableProcessors();
        // Reads as (0 < RAM < 1500 MB) or at most two cores, so unknown RAM (0) leaves the cores
        // alone to decide. Example: 4096 MB with 4 cores is not LOW, and not HIGH since that needs
        // 6 cores, so AVERAGE.
        if (totalMb > 0 && totalMb < 1500 || cores <= 2) return LOW;
        if (totalMb >= 3500 && cores >= 6) return HIGH;
        return AVERAGE;
    }
}
