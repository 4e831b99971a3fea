package ag.a24h.api.models;

import android.net.Uri;

import com.google.gson.annotations.SerializedName;

import ag.common.data.DataObject;

/**
 * What every playable stream has: its url, the start offset it was opened at, and the last playback position
 * the player reported (update(), in ms relative to the stream start).
 */
public class StreamBase extends DataObject {
    @SerializedName("url")
    public String url;
    /** Seconds from which the stream was opened (archive/resume). */
    @SerializedName("start_position_origin")
    public long startPositionOrigin;

    protected long lastPosition;
    protected boolean stopped;

    public void update(long position, boolean isStop) {
        lastPosition = position;
        stopped = isStop;
    }

    /** Whether the last update() came from a stop (pause) of the player. */
    public boolean isStopped() {
        return stopped;
    }

    public String host() {
        if (url == null) return "";
        String host = Uri.parse(url).getHost();
        return host == null ? "" : host;
    }
}
