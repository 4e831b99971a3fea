package ag.a24h._leanback.playback.utils;

/** What the player is playing now: a channel (live/archive), a vod, a pack shot, a trailer or an ad. */
public enum PlaybackObjectType {
    live, vod, pack_shot, trailer, ad;

    private static PlaybackObjectType current = live;

    public static PlaybackObjectType getPlaybackObjectType() {
        return current;
    }

    public static void setPlaybackObjectType(PlaybackObjectType type) {
        current = type;
    }

    /** Pause is offered for everything but an ad. */
    public static boolean isPauseAvailable() {
        return current != ad;
    }
}
