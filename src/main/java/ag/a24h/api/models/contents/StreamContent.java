package ag.a24h.api.models.contents;

/** What a stream carries: a live/archive channel or a video on demand (trailers and library items count as vod). */
public enum StreamContent {
    live, vod
}
