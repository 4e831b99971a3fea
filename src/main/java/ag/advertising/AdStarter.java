package ag.advertising;

import ag.a24h._leanback.playback.utils.ScreenState;
import ag.a24h.api.models.AdLinks;
import ag.a24h.api.models.Stream;
import ag.a24h.api.models.contents.Content;
import ag.a24h.api.v3.ChannelList;
import ag.a24h.common.EventsHandler;
import ag.common.data.DataObject;
import ag.common.tools.GlobalVar;

/**
 * Decides from the player's side when an ad session runs (pre-, mid-, post- and pause-rolls of the
 * current stream) and hands it to AdManager. The callbacks get true when the content should go on
 * from its position, false when a live channel must be started again.
 */
public class AdStarter {

    public interface Result {
        void onResult(boolean state);
    }

    private static final long MIN_PRE_ROLL_PERIOD = 60;
    private static AdStarter instance;
    // True while an ad session is loading or playing.
    public static boolean isLoad = false;
    // Set when an ad session has just ended, so the restart it causes is not taken for a new one.
    private static boolean isActive = false;
    private static Stream midRollStream;
    private static long midRollLast = 0;

    private EventsHandler handler;
    private Runnable last;

    public static AdStarter instance(EventsHandler handler) {
        if (instance == null) instance = new AdStarter();
        if (handler != null) instance.handler = handler;
        return instance;
    }

    public static void setIsActive(boolean active) {
        isActive = active;
    }

    /** Ads are fetched when the session starts; nothing is preloaded. */
    public static AdPlay getPreloadsAdPlay() {
        return null;
    }

    private static boolean has(AdLinks.Banner[] banners) {
        return banners != null && banners.length > 0;
    }

    /** Whether the stream just started has a pre-roll to show first. */
    public static boolean adExist() {
        if (isActive) {
            isActive = false;
            return false;
        }
        AdLinks links = AdLinks.getCurrent();
        // The last ad time is set when an ad session starts, so a restart right after it shows none.
        return links != null && links.maxAdvertising > 0 && has(links.pre_roll)
                && AdManager.advertisingTime(Math.max(links.preRollPeriod, MIN_PRE_ROLL_PERIOD));
    }

    public static void setMidRollLastPlay(Stream stream, long seconds) {
        midRollStream = stream;
        midRollLast = seconds;
    }

    private void run(DataObject object, Stream stream, String place, Result result, boolean state) {
        // Ads are shown full screen only; in a preview the content just goes on.
        if (!ScreenState.isFullScreen()) {
            if (result != null) result.onResult(true);
            return;
        }
        last = () -> run(object, stream, place, result, state);
        isLoad = true;
        GlobalVar.GlobalVars().action("pause_play", 0);
        AdManager.instance(handler).play(object, stream, place, null, status -> {
            isLoad = false;
            AdManager.setStarted(false);
            AdManager.setLastTimeAdvertising(System.currentTimeMillis());
            // AdManager marks every ad's end; only a channel is started again through adExist(), which clears it.
            if (!(object instanceof ChannelList)) isActive = false;
            last = null;
            if (result != null) result.onResult(state);
        });
    }

    /** The pre-roll of a stream that is about to start (adExist() was true): a channel's or a film's. */
    public void prePlay(DataObject object, Stream stream, Result result) {
        run(object, stream, object instanceof ChannelList ? "live" : "vod_pre_roll", result, true);
    }

    public void postPlay(Content content, Stream stream, long duration, Result result) {
        if (stream != null && stream.adLinks != null && stream.adLinks.maxAdvertising > 0 && has(stream.adLinks.post_roll))
            run(content, stream, "vod_post_roll", result, true);
        else if (result != null)
            result.onResult(true);
    }

    /** Called as playback goes on; starts a mid-roll every middleRollPeriod seconds of content. */
    public void midRollPlay(DataObject object, Stream stream, long start, Result result) {
        if (isLoad || !ScreenState.isFullScreen() || stream == null || stream.adLinks == null || stream.adLinks.maxAdvertising <= 0
                || !has(stream.adLinks.middle_roll) || stream.adLinks.middleRollPeriod <= 0)
            return;
        if (stream != midRollStream) {
            setMidRollLastPlay(stream, start);
            return;
        }
        if (start - midRollLast < stream.adLinks.middleRollPeriod) return;
        midRollLast = start;
        boolean live = object instanceof ChannelList;
        run(object, stream, live ? "archive_middle_roll" : "vod_middle_roll", result, !live);
    }

    public void pausePlay(Content content, Stream stream, long start, Result result) {
        if (stream != null && stream.adLinks != null && stream.adLinks.maxAdvertising > 0 && has(stream.adLinks.post_pause_roll))
            run(content, stream, "vod_post_pause_roll", result, true);
        else if (result != null)
            result.onResult(true);
    }

    /** Starts the interrupted ad session again. */
    public void restart() {
        if (last != null) last.run();
    }
}
