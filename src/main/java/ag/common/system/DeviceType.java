/*
 * Reads the build flags through WinTools' context; with no context both checks give false, and the
 * tablet check is true only in a mobile build.
 */
package ag.common.system;

import ag.a24h.R;
import ag.common.tools.WinTools;

/**
 * Phone/tablet build or TV build (R.bool.is_mobile, is_tablet).
 */
public class DeviceType {
    public static boolean isMobile() {
        return WinTools.getContext() != null && WinTools.getContext().getResources().getBoolean(R.bool.is_mobile);
    }

    public static boolean isTable() {
        return isMobile() && WinTools.getContext().getResources().getBoolean(R.bool.is_tablet);
    }
}
