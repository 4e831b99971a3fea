package ag.a24h.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ag.a24h._leanback.activities.fragments.MainV3Fragment;
import ag.a24h._leanback.playback.players.PlayerSelector;
import ag.a24h._leanback.playback.utils.ScreenState;
import ag.a24h.api.models.contents.Content;
import ag.a24h.tools.AppDriver;
import ag.advertising.AdManager;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import org.junit.Test;

/** Job 1 for films: a free film started from its card plays its pre-roll first; the check after the film's post-roll is not lost. */
public class FilmPreRollTest extends AdsBase {

    @Test
    public void freeFilmPlaysItsPreRollFirst() throws Exception {
        watchPaperKites();
        assertTrue("the film's pre-roll shows first", waitFor(() -> adTimer() != null && started("pre1"), 8));
        assertTrue("the film plays after it", waitFor(() -> adTimer() == null && Content.getCurrent() != null
                && Content.getCurrent().getId() == 103 && PlayerSelector.getPlayerSelector().getVideoHolder() != null
                && PlayerSelector.getPlayerSelector().getVideoHolder().isPlaying(), 20));
        assertTrue("its post-roll at its end", waitFor(() -> adTimer() != null && started("post1"), 15));
        assertTrue(waitFor(() -> adTimer() == null && !ScreenState.isFullScreen(), 15));   // back on the card
        assertTrue(app.focus(), waitFor(() -> app.focus().contains("\"Continue\" [focused]"), 10));
        AdManager.setLastTimeAdvertising(0);                  // the minute between ads has passed
        press("BACK");
        assertTrue(waitForTop(MainV3Fragment.class, 10));
        press("DPAD_UP", "DPAD_RIGHT", "DPAD_RIGHT", "DPAD_RIGHT", "DPAD_RIGHT");
        assertEquals(AppDriver.texts(), "Classic Films", focusedCard());
        press("DPAD_CENTER");
        assertTrue("the channel's pre-roll, the next check after the film's ad", waitFor(() -> adTimer() != null, 10));
    }

    /** Whether the ad service got the start tracker of an ad of this banner. */
    private boolean started(String banner) {
        try {
            for (JsonElement e : backend("GET", "/debug/state", null).getAsJsonArray("ad_trackers")) {
                JsonObject h = e.getAsJsonObject();
                if ("start".equals(h.get("event").getAsString()) && h.get("ad_id").getAsString().startsWith(banner)) return true;
            }
        } catch (Exception x) {
            return false;
        }
        return false;
    }
}
