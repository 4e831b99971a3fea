/*
 * Builds a launcher history entry for VOD content, a live schedule item or a schedule, and upserts
 * it through PatchWallUtils. Each entry's media id is a kind prefix plus the item's id, so
 * repeated reports for one item update a single row. Each also carries a deep link and an age
 * rating string. Nothing is written unless a context exists and the build sets R.bool.xiaomi.
 * Runtime failures from the launcher side are logged and never reach the caller.
 */
package ag.common.wrapper;

import ag.a24h.R;
import ag.a24h.api.models.Schedule;
import ag.a24h.api.models.contents.Content;
import ag.a24h.api.models.contents.ScheduleContent;
import ag.a24h.api.v3.ChannelList;
import ag.common.tools.WinTools;

import android.util.Log;

import com.fenrerex.patchwall.support.media.HistoryVideo;
import com.fenrerex.patchwall.support.media.PatchWallUtils;

/**
 * Writes what was watched to the Xiaomi launcher's history row (PatchWallUtils), on builds with
 * R.bool.xiaomi only. Positions are in milliseconds as the player gives them.
 */
public class PatchWall {
    private static final String TAG = PatchWall.class.getSimpleName();

    /**
     * getContext falls back to the application, so this is false only when neither exists or the
     * resource flag is off.
     */
    private static boolean use() {
        return WinTools.getContext() != null && WinTools.getContext().getResources().getBoolean(R.bool.xiaomi);
    }

    /**
     * Duration is multiplied by 1000 to match the millisecond position, so 5400 becomes 5400000.
     */
    public static void VOD(Content content, long position) {
        if (content == null || !use()) return;
        insert(new HistoryVideo.Builder("content" + content.getId(), content.getDeepLink("patchwall").toString(),
                String.valueOf(content.age))
                .setTitle(content.name)
                .setHorizontalPoster(content.getCover16x9())
                .setVerticalPoster(content.getCover2x3())
                .setPosition(position)
                .setDuration(content.duration * 1000)
                .setModifiedTime(System.currentTimeMillis())
                .build());
    }

    /**
     * The deep link opens the channel at the given position. A missing cover leaves both posters
     * null.
     */
    public static void Live(ScheduleContent schedule, long position) {
        if (schedule == null || schedule.content == null || !use()) return;
        insert(new HistoryVideo.Builder("live" + schedule.content.getId(),
                ChannelList.getDeeplLinkMain(schedule.channel_id, position, "patchwall").toString(),
                String.valueOf(schedule.content.age))
                .setTitle(schedule.content.name)
                .setHorizontalPoster(schedule.content.cover == null ? null : schedule.content.cover.src16x9)
                .setVerticalPoster(schedule.content.cover == null ? null : schedule.content.cover.src2x3)
                .setPosition(position)
                .setDuration(schedule.getDuration() * 1000)
                .setModifiedTime(System.currentTimeMillis())
                .build());
    }

    /**
     * Schedules carry no age, so the rating is sent as "0", and no posters are set.
     */
    public static void PatchWallUtils(Schedule schedule, long position) {
        if (schedule == null || !use()) return;
        insert(new HistoryVideo.Builder("schedule" + schedule.getId(),
                ChannelList.getDeeplLinkMain(schedule.channel_id, position, "patchwall").toString(), "0")
                .setTitle(schedule.name)
                .setPosition(position)
                .setDuration(schedule.duration * 1000)
                .setModifiedTime(System.currentTimeMillis())
                .build());
    }

    private static void insert(HistoryVideo video) {
        try {
            // Existence is checked by media id, so a second report for the same item replaces the
            // first instead of adding a row.
            if (PatchWallUtils.existHistoryVideo(WinTools.getContext(), video.getMediaId()))
                PatchWallUtils.updateHistoryVideo(WinTools.getContext(), video);
            else
                PatchWallUtils.insertHistoryVideo(WinTools.getContext(), video);
        } catch (RuntimeException e) {
            // Only runtime exceptions are caught here.
            Log.i(TAG, "history", e);
        }
    }
}
