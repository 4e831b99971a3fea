package ag.a24h._leanback.activities.fragments.content;

/** Where a content card was opened from; Back on the card returns there. */
public enum FromState {
    home, more, none, deeplink, playback, epg, promotion
}
