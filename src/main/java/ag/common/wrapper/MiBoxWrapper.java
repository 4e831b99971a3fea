package ag.common.wrapper;

import ag.common.tools.Vendor;

import android.util.Log;

/**
 * Xiaomi box hooks around the main screen (resume / stop). The vendor's system calls are not
 * available here, so they only log on Xiaomi devices.
 */
public class MiBoxWrapper {
    private static final String TAG = MiBoxWrapper.class.getSimpleName();

    public static void initMiBox() {
        if (Vendor.isXiaomiAll()) Log.i(TAG, "initMiBox");
    }

    public static void restoreMiBox() {
        if (Vendor.isXiaomiAll()) Log.i(TAG, "restoreMiBox");
    }
}
