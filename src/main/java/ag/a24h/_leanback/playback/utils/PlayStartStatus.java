package ag.a24h._leanback.playback.utils;

/** Where the current playback was started from, so Back returns there. */
public enum PlayStartStatus {
    home, epg, controls, playlist;

    private static PlayStartStatus current = home;

    public static PlayStartStatus getCurrentStatus() {
        return current;
    }

    public static void setStatus(PlayStartStatus status) {
        current = status;
    }
}
