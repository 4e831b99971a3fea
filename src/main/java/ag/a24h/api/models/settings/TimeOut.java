package ag.a24h.api.models.settings;

import ag.common.tools.GlobalVar;

/** Hours without a key press after which full-screen playback pauses (pref play_timeout; 0 = never). */
public class TimeOut {
    public static int current() {
        return GlobalVar.GlobalVars().getPrefInt("play_timeout", 4);
    }
}
