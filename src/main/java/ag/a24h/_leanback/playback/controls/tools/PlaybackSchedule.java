package ag.a24h._leanback.playback.controls.tools;

import ag.a24h.api.models.contents.ScheduleContent;
import ag.a24h.api.v3.ChannelList;
import ag.a24h.api.v3.tools.ScheduleManager;
import ag.common.tools.GlobalVar;

/**
 * Follows the programme boundaries of the live channel: on each progress tick (ms of wall-clock/archive time)
 * it finds the programme now running in the cached schedule and, when it changed, makes it current and
 * sends "update_schedule" with it.
 */
public class PlaybackSchedule {
    public static void progress(long ms) {
        ChannelList channel = ChannelList.getCurrent();
        if (channel == null || ms <= 0) return;
        long time = ms / 1000;
        ScheduleContent current = ScheduleContent.getScheduleContentCurrent();
        if (current != null && current.channel_id == channel.getId()
                && current.startTimeReal() <= time && time < current.endTimeReal()) return;
        ScheduleContent found = ScheduleManager.find(channel.getId(), time);
        if (found == null || (current != null && found.getId() == current.getId())) return;
        ScheduleContent.setScheduleContentCurrent(false, found);
        GlobalVar.GlobalVars().action("update_schedule", found.getId(), found);
    }
}
