package ag.a24h.metrics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ag.a24h.main.MainScreenBase;
import ag.counters.metrics.MetricsPlayback;
import com.google.gson.JsonObject;
import java.util.List;
import org.junit.Test;

/** Job 1: the launch's, the pages' and a playback's metrics reach the stand-in's metrics endpoint, signed. */
public class MetricsTest extends MainScreenBase {

    private static boolean has(List<JsonObject> calls, String... kv) {
        for (JsonObject p : calls) {
            boolean all = true;
            for (int i = 0; i < kv.length; i += 2) all &= p.has(kv[i]) && kv[i + 1].equals(p.get(kv[i]).getAsString());
            if (all) return true;
        }
        return false;
    }

    @Test
    public void launchPagesAndPlaybackAreSent() throws Exception {
        home();
        List<JsonObject> events = calls("event");
        assertTrue(events.toString(), has(events, "p", "login", "t", "show"));
        assertTrue(has(events, "t", "start", "u", "0"));
        assertTrue(has(events, "p", "home", "t", "show", "u", "1002", "pp", "login"));
        press("DPAD_DOWN", "DPAD_CENTER");     // a channel of "On air now" plays
        for (int i = 0; i < 40 && !(has(calls("event"), "p", "play", "t", "show") && has(calls("playback"), "cn", "1", "st", "1")); i++) app.waitFor(0.25);
        assertTrue(has(calls("event"), "p", "play", "t", "show"));
        List<JsonObject> playback = calls("playback");
        assertTrue(playback.toString(), has(playback, "cn", "1", "st", "1", "u", "1002"));
        // the watch-time milestones of the current playback: each once, only for its own stream
        String stat = MetricsPlayback.getCurrent().getStreamStat();
        long start = MetricsPlayback.getCurrent().getStartPosition();
        MetricsPlayback.updateInner("other-stream", 700_000);
        MetricsPlayback.updateInner(stat, 119_999);
        MetricsPlayback.updateInner(stat, 305_000);
        MetricsPlayback.updateInner(stat, 306_000);
        app.waitFor(2);
        playback = calls("playback");
        assertEquals(playback.toString(), 3, calls("playback").size());
        assertTrue(has(playback, "st", "2", "ps", String.valueOf(start + 305_000)));
        assertTrue(has(playback, "st", "3", "cn", "1"));

        // a rewind, then another channel whose stream answers late: the archive's ticks meanwhile count no milestone
        press("MEDIA_REWIND");
        for (int i = 0; i < 40 && calls("playback").size() < 4; i++) app.waitFor(0.25);
        backend("PATCH", "/debug/fault", "{\"path\":\"/v2/channels/2/stream\",\"status\":0,\"delay_ms\":4000}");
        app.waitFor(1);
        press("CHANNEL_UP");
        for (int i = 0; i < 60 && !has(calls("playback"), "st", "1", "cn", "2"); i++) app.waitFor(0.25);
        playback = calls("playback");
        assertEquals(playback.toString(), 5, playback.size());   // and the new channel's start
    }
}
