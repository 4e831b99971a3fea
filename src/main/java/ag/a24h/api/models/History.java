package ag.a24h.api.models;

import ag.a24h.api.models.contents.Content;
import ag.a24h.api.models.contents.ScheduleContent;
import ag.common.data.DataLongObject;

import com.google.gson.annotations.SerializedName;

/**
 * A "continue watching" entry: a library content (content, optional episode, library) or a channel
 * archive slot (schedule), with the seconds already watched.
 */
public class History extends DataLongObject {
    @SerializedName("content")
    public Content content;
    @SerializedName("content_episode")
    public Content contentEpisode;
    @SerializedName("library")
    public Library library;
    @SerializedName("library_id")
    public long libraryId;
    @SerializedName("schedule")
    public ScheduleContent schedule;
    @SerializedName("channel_id")
    public long channelId;
    @SerializedName("seconds")
    public long seconds;
    @SerializedName("duration")
    public long duration;
}
