package ag.a24h.api.models.contents;

import com.google.gson.annotations.SerializedName;

import ag.a24h.api.models.settings.ParentalSettings;
import ag.a24h.api.v3.ChannelList;
import ag.common.data.DataLongObject;
import ag.common.data.ResponseObject;

/**
 * One programme of a channel schedule (channels/{id}/content_schedule): start timestamp and duration in
 * seconds, the real (shifted) start/duration when the broadcast moved, its content and episode.
 */
public class ScheduleContent extends DataLongObject {
    @SerializedName("channel_id")
    public long channel_id;
    @SerializedName("timestamp")
    public long timestamp;
    @SerializedName("duration")
    public long duration;
    @SerializedName("real_timestamp")
    public long realTimestamp;
    @SerializedName("real_timestamp_old")
    public long realTimestampOld;
    @SerializedName("real_duration")
    public long realDuration;
    @SerializedName("content")
    public ScheduleContentContent content;
    @SerializedName("content_episode")
    public ContentEpisode contentEpisode;
    /** No archive rights for this programme: the player shows the blackout mattress instead. */
    @SerializedName("is_blackout")
    public boolean isBlackout;
    /** Set locally: first programme of a new day. */
    public boolean newDay;

    private static ScheduleContent current;

    public ScheduleContent() {
    }

    public static ScheduleContent getScheduleContentCurrent() {
        return current;
    }

    public static void setScheduleContentCurrent(ScheduleContent scheduleContent) {
        setScheduleContentCurrent(true, scheduleContent);
    }

    /** updateContent: also make its content the current Content. */
    public static void setScheduleContentCurrent(boolean updateContent, ScheduleContent scheduleContent) {
        current = scheduleContent;
        if (updateContent && scheduleContent != null && scheduleContent.content != null)
            Content.setCurrent(scheduleContent.content);
    }

    public long startTime() {
        return timestamp;
    }

    public long endTime() {
        return timestamp + duration;
    }

    /** End time in seconds. */
    public long etm() {
        return endTime();
    }

    public long startTimeReal() {
        return realTimestamp > 0 ? realTimestamp : timestamp;
    }

    public long endTimeReal() {
        return startTimeReal() + getDuration();
    }

    public long getDuration() {
        return realDuration > 0 ? realDuration : duration;
    }

    /** Logo of the programme's channel (for the Android TV home row), or null when the channel is unknown. */
    public String getCommonLogo() {
        ChannelList channel = ChannelList.get(channel_id);
        return channel == null ? null : channel.getCommonLogo(160, 160).toString();
    }

    public String name() {
        return content == null ? "" : content.name;
    }

    public long getContentId() {
        return content == null ? 0 : content.getId();
    }

    /** Under 18 always; 18+ only when the parental check lets TV through. */
    public boolean ageAccess() {
        return content == null || content.age < 18 || !ParentalSettings.checkAgeAgeAccess();
    }

    public interface Loader extends ResponseObject.LoaderResult {
        void onLoad(ScheduleContent[] list);
    }

    public interface LoaderOne extends ResponseObject.LoaderResult {
        void onLoad(ScheduleContent scheduleContent);
    }
}
