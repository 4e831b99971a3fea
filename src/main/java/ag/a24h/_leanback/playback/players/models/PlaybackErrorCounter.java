package ag.a24h._leanback.playback.players.models;

/**
 * Counts player failures since the last successful start: only the first of a series is a "new" error
 * (reported), and each retry waits longer (1 s, 2 s, 4 s ... up to 30 s).
 */
public class PlaybackErrorCounter {
    private static int count = 0;

    /** Playback runs again: the next failure starts a new series. */
    public static void Renew() {
        count = 0;
    }

    public static int getCounterCount() {
        return count;
    }

    public static boolean isNewError() {
        return count++ == 0;
    }

    public static long nextStart() {
        return Math.min(30000L, 1000L << Math.min(count > 0 ? count - 1 : 0, 5));
    }
}
