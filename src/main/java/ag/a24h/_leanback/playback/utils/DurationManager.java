package ag.a24h._leanback.playback.utils;

/** Duration as shown to the user (ms): an unknown duration (negative, C.TIME_UNSET) counts as 0. */
public class DurationManager {
    public static long realDuration(long ms) {
        return ms < 0 ? 0 : ms;
    }
}
