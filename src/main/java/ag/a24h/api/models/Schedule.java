/*
 * Maps one JSON schedule slot, with its own id, its channel, name, start timestamp and duration.
 * getId returns the slot's id.
 */
package ag.a24h.api.models;

import ag.common.data.DataObject;

import com.google.gson.annotations.SerializedName;

/**
 * One programme slot of a channel (times in epoch seconds).
 */
public class Schedule extends DataObject {
    @SerializedName("id")
    public long id;
    @SerializedName("channel_id")
    public long channel_id;
    @SerializedName("name")
    public String name;
    @SerializedName("timestamp")
    public long timestamp;
    @SerializedName("duration")
    public long duration;

    @Override
    public long getId() {
        return id;
    }
}
