package ag.a24h._leanback.playback.utils;

import ag.a24h.api.v3.ChannelList;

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

    /** Pause is offered for everything but an ad, and for a channel only when it has an archive to resume from. */
    public static boolean isPauseAvailable() {
        if (current == ad) return false;
        if (current != live) return true;
        ChannelList channel = ChannelList.getCurrent();
        return channel != null && channel.archivedDays > 0;
    }
}
