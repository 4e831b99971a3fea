package ag.a24h.archive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import ag.a24h.R;
import ag.a24h._leanback.playback.players.PlayerSelector;
import ag.a24h._leanback.playback.utils.PlaybackObjectType;
import ag.a24h._leanback.playback.utils.ScreenState;
import ag.a24h.api.models.contents.Content;
import ag.a24h.main.MainScreenBase;
import ag.a24h.tools.AppDriver;
import ag.advertising.AdStarter;
import android.view.View;
import android.widget.TextView;
import com.google.gson.JsonObject;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import org.junit.Test;

/**
 * Job 2, series: the trailer plays and returns to the card, the player's episode list plays another one, the next follows its
 * end and the menu's Exit leaves; an episode not bought, from the list or next, offers its payment; an episode's pre-roll names it.
 */
public class SeriesTest extends MainScreenBase {

    @Test
    public void trailerEpisodeListAndTheNextEpisode() throws Exception {
        // not bought yet: the free first episode goes on from 1 s, and its next one offers its payment
        String token = signedIn("79990000002");
        backend("POST", "/v2/users/self/history?access_token=" + token, "{\"content_id\":211,\"seconds\":1,\"duration\":1320}");
        home();
        press("DPAD_DOWN", "DPAD_DOWN", "DPAD_DOWN", "DPAD_DOWN");
        assertEquals("Orbit Kids", focusedCard());
        press("DPAD_CENTER");
        app.waitFor(3);
        press("DPAD_CENTER");                                   // on with the free first episode
        assertTrue(fullScreen(true, 5));
        assertEquals(211, Content.getCurrent().getId());
        assertTrue("its pre-roll, then the episode", waitFor(() -> !AdStarter.isLoad && PlayerSelector.getPlayerSelector().getVideoHolder() != null
                && PlayerSelector.getPlayerSelector().getVideoHolder().isPlaying(), 20));
        assertEquals("the pre-roll's metrics name the episode", Collections.singleton("211"), preRollObjects());
        press("MEDIA_PLAY_PAUSE", "DPAD_DOWN", "DPAD_DOWN");    // paused, the player's episode list
        assertTrue(AppDriver.texts(), waitForText("Season 1, episode 2  Zero Gravity Lunch", 3));
        press("DPAD_DOWN", "DPAD_CENTER");                      // not bought: its payment, with its name
        assertTrue(waitFor(() -> shown(R.id.pay_title), 5));
        assertEquals("Zero Gravity Lunch", ((TextView) AppDriver.topWindow().findViewById(R.id.pay_description)).getText().toString());
        press("BACK", "MEDIA_PLAY_PAUSE");                      // left unpaid: episode 1 goes on
        assertTrue(AppDriver.texts(), waitForText("Play the next one: Zero Gravity Lunch?", 40));   // after the clip and its post-roll
        press("DPAD_CENTER");                                   // OK: not bought
        assertTrue("its payment, as from the card", waitFor(() -> shown(R.id.pay_title), 5));
        press("BACK");                                          // left unpaid: out of the player, on the card
        assertTrue(fullScreen(false, 5));
        press("BACK");
        // the test's own purchase of Kids Plus (a paid top-up, then the packet from the balance); episode 1 seen
        String tx = backend("POST", "/v2/users/self/accounts/1002/payforms/short_url?amount=149&access_token=" + token, null)
                .get("transaction_id").getAsString();
        backend("POST", "/debug/pay/" + tx, null);
        backend("POST", "/v2/users/self/subscriptions?access_token=" + token, "[{\"packet_id\":3}]");
        backend("POST", "/v2/users/self/history?access_token=" + token, "{\"content_id\":211,\"seconds\":1320,\"duration\":1320}");
        app.waitFor(2);
        assertEquals(AppDriver.texts(), "Orbit Kids", focusedCard());
        press("DPAD_CENTER");
        app.waitFor(3);
        press("DPAD_DOWN", "DPAD_DOWN", "DPAD_CENTER");         // Watch, Seasons, Trailer
        assertTrue(fullScreen(true, 5));
        assertEquals(PlaybackObjectType.trailer, PlaybackObjectType.getPlaybackObjectType());
        assertTrue(fullScreen(false, 15));                      // the 4-s clip ends: back on the card
        assertTrue(AppDriver.texts().contains("Included: Kids Plus"));
        press("DPAD_UP", "DPAD_UP", "DPAD_UP", "DPAD_CENTER");  // Watch (focus is on Trailer or below): the first unseen episode
        assertTrue(fullScreen(true, 5));
        assertEquals(212, Content.getCurrent().getId());
        app.waitFor(1);
        press("DPAD_DOWN");                                     // the player's episode list (not the trailer's recordings)
        assertTrue(AppDriver.texts(), waitForText("Season 2, episode 2  Comet Chase", 3));
        press("DPAD_DOWN", "DPAD_DOWN", "DPAD_CENTER");         // from the first row to the third
        waitFor(() -> Content.getCurrent().getId() == 213, 10);
        assertEquals(213, Content.getCurrent().getId());
        assertTrue(waitForText("Play the next one: New Cadet?", 15));   // its end asks to go on, across the season
        press("DPAD_CENTER");                                   // OK
        waitFor(() -> Content.getCurrent().getId() == 221 && ScreenState.isFullScreen(), 10);
        assertEquals(221, Content.getCurrent().getId());
        assertTrue(ScreenState.isFullScreen());
        leavePlayer();                                          // the menu's Exit leaves, though the list chose an earlier one
        assertTrue(fullScreen(false, 5));
    }

    /** The objects (o) that the pre-roll's impression metrics name. */
    private Set<String> preRollObjects() throws Exception {
        Set<String> r = new HashSet<>();
        for (JsonObject p : calls("impression"))
            if ("vod_pre_roll".equals(p.get("p").getAsString())) r.add(p.get("o").getAsString());
        return r;
    }

    private static boolean shown(int id) {
        for (View w : AppDriver.windows()) {
            View v = w.findViewById(id);
            if (v != null && v.isShown()) return true;
        }
        return false;
    }

    private boolean fullScreen(boolean full, double seconds) throws InterruptedException {
        for (double t = 0; t < seconds && ScreenState.isFullScreen() != full; t += 0.25) app.waitFor(0.25);
        return ScreenState.isFullScreen() == full;
    }
}
