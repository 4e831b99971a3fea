package ag.a24h._leanback.system;

import android.app.Activity;
import android.view.WindowManager;

import ag.common.tools.WinTools;

/** Keeps the screen (and screensaver) off while a video plays: on() when playing, off() otherwise. */
public class ScreenServer {
    private static boolean keepOn = false;

    public static void on() {
        keepOn = true;
        update();
    }

    public static void off() {
        keepOn = false;
        update();
    }

    /** Applies the state to the current activity (after it resumes). */
    public static void update() {
        Activity activity = WinTools.CurrentActivity();
        if (activity == null || activity.getWindow() == null) return;
        if (keepOn) activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        else activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }
}
