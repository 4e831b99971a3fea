package ag.a24h._leanback.playback.utils;

/** Set when a start was asked for by the user and playback is about to begin. */
public class WillPlay {
    private static boolean value = false;

    public static boolean is() {
        return value;
    }

    public static void set(boolean v) {
        value = v;
    }
}
