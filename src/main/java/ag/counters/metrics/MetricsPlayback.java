/*
 * Holds the one current playback session and fires timed milestones for it.
 * MetricsClient.call_playback creates it through addPlayback for start states and hands over its
 * params map. updateInner receives a stream id and elapsed milliseconds. For each threshold
 * reached for the first time, it writes "ps" into that shared map and calls Metrics.playbackStart
 * with the timer's type. The timers belong to each instance, so a new session starts them all
 * unfired.
 */
package ag.counters.metrics;

import ag.counters.Metrics;

import android.util.Log;

import java.util.TreeMap;

public class MetricsPlayback {
    private static final String TAG = "MetricsPlayback";

    private long channel;
    private long position;
    private long program;
    private long video;
    private long episode;
    private int playbackStart;
    private long startPosition;
    private String streamStat;
    private TreeMap<String, String> params;

    /**
     * Thresholds in seconds with their milestone types, 120 s → 2 up to 2400 s → 7; each fires at
     * most once per session.
     */
    private final MetricsPlayback.PlaybackTimer[] playbacks = {
            new MetricsPlayback.PlaybackTimer(120, 2),
            new MetricsPlayback.PlaybackTimer(300, 3),
            new MetricsPlayback.PlaybackTimer(600, 4),
            new MetricsPlayback.PlaybackTimer(1200, 5),
            new MetricsPlayback.PlaybackTimer(1800, 6),
            new MetricsPlayback.PlaybackTimer(2400, 7)
    };

    /**
     * Static, so one session at a time; addPlayback replaces it and so resets all milestones.
     */
    private static MetricsPlayback current;

    public MetricsPlayback(long channelId, long playbackPosition, long programId, int start, String streamStat) {
        this.video = 0;
        this.episode = 0;
        this.startPosition = 0;
        this.channel = channelId;
        this.position = playbackPosition;
        this.program = programId;
        this.streamStat = streamStat;
        this.playbackStart = start;
    }

    public MetricsPlayback(long videoId, long playbackPosition, long episodeId, int start, String streamStat, int other) {
        this.channel = 0;
        this.program = 0;
        this.startPosition = 0;
        this.video = videoId;
        this.position = playbackPosition;
        this.episode = episodeId;
        this.streamStat = streamStat;
        this.playbackStart = start;
    }

    /**
     * Used by addPlayback. The numeric fields stay zero, and the data lives in params, which is
     * the caller's map and not a copy.
     */
    public MetricsPlayback(TreeMap<String, String> params, String st, long start_position) {
        this.channel = 0;
        this.position = 0;
        this.program = 0;
        this.video = 0;
        this.episode = 0;
        this.playbackStart = 0;
        this.params = params;
        this.startPosition = start_position;
        this.streamStat = st;
    }

    public long getChannel() {
        return channel;
    }

    public long getPosition() {
        return position;
    }

    public long getProgram() {
        return program;
    }

    public long getVideo() {
        return video;
    }

    public long getEpisode() {
        return episode;
    }

    public int getPlaybackStart() {
        return playbackStart;
    }

    public long getStartPosition() {
        return startPosition;
    }

    public static MetricsPlayback getCurrent() {
        return current;
    }

    public String getStreamStat() {
        return streamStat;
    }

    public TreeMap<String, String> getParams() {
        return params;
    }

    public static void addPlayback(TreeMap<String, String> params, String st, long start_position) {
        setCurrent(new MetricsPlayback(params, st, start_position));
    }

    public static void setCurrent(MetricsPlayback current) {
        MetricsPlayback.current = current;
    }

    static class PlaybackTimer {
        /**
         * use marks a milestone already sent, time is in seconds and type is passed on to
         * Metrics.playbackStart.
         */
        boolean use;
        long time;
        int type;

        PlaybackTimer(long time, int type) {
            this.time = time;
            this.type = type;
            this.use = false;
        }
    }

    /**
     * Ignores calls for other streams or when no session exists. dif is milliseconds and is cut to
     * whole seconds: dif 305000 gives 305, so the 120 and 300 timers fire in one call, in array
     * order, if unused. Before each milestone, "ps" is set to startPosition + dif.
     */
    public static void updateInner(String st, long dif) {
        if (current != null && st != null && st.equals(current.streamStat)) {
            Log.i(TAG, " metrics playback:" + dif+" dif: "+dif);
            for (MetricsPlayback.PlaybackTimer it : current.playbacks) {
                if (!it.use && it.time <= dif / 1000) {
                    it.use = true;
                    MetricsPlayback.getCurrent().getParams().put("ps", String.valueOf(MetricsPlayback.getCurrent().startPosition + dif));
                    Metrics.playbackStart(current, it.type, dif);
                }
            }
        }
    }
}
