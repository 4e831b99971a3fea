/*
 * Maps remote-control and keyboard key codes to named global actions. `press` walks the table in
 * order; on the first entry whose code matches, it raises that action with 0L and returns true to
 * mark the key as handled. Unmatched codes return false. When the metrics page is "play", a
 * "press_<action>" event carrying the key code is also recorded.
 */
package ag.a24h._leanback.playback;

import ag.common.tools.GlobalVar;
import ag.counters.Metrics;

import android.util.Log;
import android.view.KeyEvent;

public class KeyManager {
    protected static final String TAG = KeyManager.class.getSimpleName();

    /**
     * Immutable pair of one key code and the action name it triggers.
     */
    static class keyAction {
        private final int key;
        private final String action;

        keyAction(int key, String action) {
            this.key = key;
            this.action = action;
        }

        boolean isAction(int key) {
            return key == this.key;
        }

        String getAction() {
            return action;
        }
    }

    /**
     * Order matters because `press` stops at the first match: a code listed more than once only
     * ever fires its first entry. Several codes may share one action, as INFO, TV and MENU do for
     * "show_epg".
     */
    private static final keyAction[] kayActions = {
            new keyAction(KeyEvent.KEYCODE_SEARCH, "search"),
            new keyAction(KeyEvent.KEYCODE_F12, "showSettings"),
            new keyAction(KeyEvent.KEYCODE_MEDIA_PAUSE, "player_pause"),
            new keyAction(KeyEvent.KEYCODE_MEDIA_PLAY, "player_play"),
            new keyAction(KeyEvent.KEYCODE_MEDIA_STOP, "exit"),
            new keyAction(KeyEvent.KEYCODE_MEDIA_REWIND, "rewind"),
            new keyAction(KeyEvent.KEYCODE_MEDIA_FAST_FORWARD, "forward"),
            new keyAction(KeyEvent.KEYCODE_MEDIA_NEXT, "next_schedule"),
            new keyAction(KeyEvent.KEYCODE_MEDIA_PREVIOUS, "prev_schedule"),
            new keyAction(KeyEvent.KEYCODE_MEDIA_PLAY, "resume"),
            new keyAction(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, "toggle_play"),
            new keyAction(KeyEvent.KEYCODE_INFO, "show_epg"),
            new keyAction(KeyEvent.KEYCODE_TV, "show_epg"),
            new keyAction(KeyEvent.KEYCODE_MENU, "show_epg")
    };

    /**
     * Example: `KEYCODE_MEDIA_NEXT` matches the "next_schedule" entry; that action is raised and
     * true is returned. An unlisted code such as `KEYCODE_A` returns false.
     */
    public static boolean press(int keyCode) {
        Log.i(TAG, "keyCode: " + keyCode);
        for (keyAction act : kayActions) {
            if (act.isAction(keyCode)) {
                Log.i(TAG, "press: " + act.getAction());
                if ("play".equals(Metrics.getCurrentPage())) {
                    Metrics.event("press_" + act.getAction(), keyCode);
                }
                GlobalVar.GlobalVars().action(act.getAction(), 0L);
                return true;
            }
        }
        return false;
    }
}
