package ag.a24h.api.v3.tools;

import java.util.HashMap;
import java.util.Map;

import ag.a24h.api.models.contents.ScheduleContent;

/** In-memory cache of channel schedules, per channel and number of days asked for. */
public class ScheduleManager {
    private static final Map<String, ScheduleContent[]> cache = new HashMap<>();

    public static synchronized ScheduleContent[] get(long channelId, int days) {
        return cache.get(channelId + ":" + days);
    }

    public static synchronized void put(long channelId, ScheduleContent[] list, int days) {
        cache.put(channelId + ":" + days, list);
    }

    /** The cached programme of the channel that runs at time (s), or null. */
    public static synchronized ScheduleContent find(long channelId, long time) {
        String prefix = channelId + ":";
        for (Map.Entry<String, ScheduleContent[]> e : cache.entrySet()) {
            if (!e.getKey().startsWith(prefix) || e.getValue() == null) continue;
            for (ScheduleContent s : e.getValue())
                if (s.startTimeReal() <= time && time < s.endTimeReal()) return s;
        }
        return null;
    }
}
