package ag.a24h._leanback.playback.controls;

import android.content.Intent;

import ag.a24h.common.Base24hFragment;

/**
 * Tracks the seek bar's visibility: it opens on "show_seek_bar" and closes with the controls. isHideTime() is true
 * once it has been closed for a moment, so a LEFT/RIGHT press opens it again rather than seeking twice.
 */
public class SeekBarFragment extends Base24hFragment {
    private static boolean shown = false;
    private static long hideTime = 0;

    public static boolean isHideTime() {
        return !shown && System.currentTimeMillis() - hideTime > 300;
    }

    static void setShown(boolean value) {
        if (shown && !value) hideTime = System.currentTimeMillis();
        shown = value;
    }

    @Override
    protected void onEvent(String event, long value, Intent intent) {
        switch (event) {
            case "show_seek_bar":
            case "show_seek_bar_up":
                setShown(true);
                break;
            case "hide_seek_bar":
            case "hide_controls":
            case "hide_playback":
            case "stop_play":
                setShown(false);
                break;
        }
    }
}
