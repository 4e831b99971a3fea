package ag.a24h.api.models.system;

import ag.a24h.api.models.contents.ScheduleContent;
import ag.a24h.api.v3.ChannelList;
import ag.a24h.api.v3.tools.ScheduleManager;

/**
 * Archive blackout: a programme the channel may not replay (schedule item is_blackout). While the played time
 * is inside one, the player shows the mattress video instead of the stream.
 */
public class BlackOut {
    private static boolean isBlackOut = false;

    public static boolean getIsBlackOut() {
        return isBlackOut;
    }

    public static void setIsBlackOut(boolean value) {
        isBlackOut = value;
    }

    /** time in ms; marks the blackout when it is inside one. */
    public static boolean checkBlackOut(long time) {
        boolean now = isBlackOutNow(time / 1000);
        if (now) isBlackOut = true;
        return now;
    }

    /** time in seconds, for the current channel. */
    public static boolean isBlackOutNow(long time) {
        ChannelList channel = ChannelList.getCurrent();
        if (channel == null || time <= 0) return false;
        ScheduleContent s = ScheduleManager.find(channel.getId(), time);
        return s != null && s.isBlackout;
    }
}
