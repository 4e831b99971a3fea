package ag.a24h.api.models;

import com.google.gson.annotations.SerializedName;

import java.util.HashMap;
import java.util.Map;

import ag.a24h._leanback.playback.utils.PlaybackObjectType;
import ag.a24h.api.drm.DRMStream;
import ag.a24h.api.models.contents.StreamContent;
import ag.common.data.DataObject;
import ag.common.data.ResponseObject;
import ag.common.tools.GlobalVar;

/**
 * A playable stream as returned by channels/{id}/stream (and trailer streams): url, optional DRM variants,
 * ads (ad_links), vitrina config, tracker params. Also holds the user's stream-type choice (pref stream_type).
 */
public class Stream extends StreamBase {
    @SerializedName("hls")
    public String hls;
    /** Seconds to seek to once the player is ready (0 = none). */
    @SerializedName("start_position")
    public long startPosition;
    @SerializedName("drm")
    public Drm drm;
    @SerializedName("config")
    public Object config;
    @SerializedName("ad_links")
    public AdLinks adLinks;
    @SerializedName("img")
    public String img;
    @SerializedName("img_src")
    public String imgSrc;
    @SerializedName("stat")
    public Stat stat;
    @SerializedName("trackers")
    public Map<String, Map<String, String>> trackers;
    @SerializedName("force_subtitles")
    public boolean forceSubtitles;

    private StreamContent streamContent;

    public static Stream current;

    public static void setCurrent(Stream stream) {
        current = stream;
    }

    public static boolean isDRM() {
        return current != null && current.drm != null;
    }

    public static boolean hasForceSubtitles() {
        return current != null && current.forceSubtitles();
    }

    /** After parsing: the origin of positions. */
    public void init() {
        startPositionOrigin = startPosition;
    }

    public boolean forceSubtitles() {
        return forceSubtitles || (drm != null && drm.forceSubtitles != null && !drm.forceSubtitles.isEmpty());
    }

    public boolean isVitrina() {
        return config != null;
    }

    /** Unless set, follows what the player was told to play (channels set live, libraries vod). */
    public StreamContent getStreamContent() {
        if (streamContent != null) return streamContent;
        return PlaybackObjectType.getPlaybackObjectType() == PlaybackObjectType.live ? StreamContent.live : StreamContent.vod;
    }

    public void setStreamContent(StreamContent streamContent) {
        this.streamContent = streamContent;
    }

    public Map<String, String> getTrackerParams(String name) {
        if (trackers == null || trackers.get(name) == null) return new HashMap<>();
        return trackers.get(name);
    }

    /** Keeps only the ads that fit the place: a vitrina stream has its own ads in its config, so only the mid-rolls stay. */
    public void updateAdLinks(String place) {
        if (adLinks == null) return;
        if ("vitrina".equals(place)) {
            adLinks.pre_roll = null;
            adLinks.post_roll = null;
        }
    }

    public static class Stat extends DataObject {
        @SerializedName("id")
        public String id;
    }

    public static class Drm extends DataObject {
        @SerializedName("force_subtitles")
        public String forceSubtitles;
        @SerializedName("hls_widevine")
        public DRMStream hlsWidevine;
        @SerializedName("dash_widevine")
        public DRMStream dashWidevine;
        @SerializedName("dash_playready")
        public DRMStream dashPlayready;

        public DRMStream get(String key) {
            switch (key) {
                case "hls_widevine": return hlsWidevine;
                case "dash_widevine": return dashWidevine;
                case "dash_playready": return dashPlayready;
                default: return null;
            }
        }
    }

    public interface LoaderOne extends ResponseObject.LoaderResult {
        void onLoad(Stream stream);
    }

    // ---- the user's stream type: 1 hls, 2 local_low, 3 local (multicast/UDP) ----

    public static StreamType streamType() {
        return StreamType.current();
    }

    public static void setStreamType(long id) {
        GlobalVar.GlobalVars().setPrefInt("stream_type", (int) id);
    }

    public static void parseStreamType(String key) {
        for (StreamType type : StreamType.list)
            if (type.key.equals(key)) setStreamType(type.id);
    }

    public static class StreamType extends DataObject {
        static final StreamType[] list = {
                new StreamType(1, "hls", "HLS"),
                new StreamType(2, "local_low", "Local low"),
                new StreamType(3, "local", "Local")};
        private final long id;
        public final String key;
        private final String name;

        StreamType(long id, String key, String name) {
            this.id = id;
            this.key = key;
            this.name = name;
        }

        @Override
        public long getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        /** Key sent as "type" for a stream request; an archive position (state > 0) is served over hls only. */
        public String getKey(long state) {
            return state > 0 && id == 3 ? "hls" : key;
        }

        public static StreamType current() {
            int id = GlobalVar.GlobalVars().getPrefInt("stream_type", 1);
            for (StreamType type : list)
                if (type.id == id) return type;
            return list[0];
        }

        public static long currentType() {
            return current().id;
        }
    }

    @Override
    public String toString() {
        return "Stream{" + url + "}";
    }

}
