package ag.a24h._leanback.playback.utils;

import android.content.res.Configuration;

import ag.common.tools.WinTools;

/** On a phone: the video fills the screen when the device is held in landscape. */
public class ScreenOrientation {
    public static boolean isFullScreen() {
        android.content.Context context = WinTools.getContext();
        return context != null && context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }
}
