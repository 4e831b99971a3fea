package ag.a24h.api.models.contents;

import com.google.gson.annotations.SerializedName;

import ag.common.data.DataLongObject;

/** A recording of a content in a channel archive (contents/{id}/sources catch_ups): channel and air time (s). */
public class CatchUp extends DataLongObject {
    @SerializedName("channel_id")
    public long channel_id;
    @SerializedName("timestamp")
    public long timestamp;
    @SerializedName("duration")
    public long duration;
    /** Set locally: the content it belongs to. */
    public transient Content content;
}
