package ag.a24h.archive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ag.a24h._leanback.playback.players.PlayerBase;
import ag.a24h._leanback.playback.players.PlayerSelector;
import ag.a24h._leanback.playback.utils.ScreenState;
import ag.a24h.api.models.contents.Content;
import ag.a24h.main.MainScreenBase;
import ag.a24h.tools.AppDriver;
import org.junit.Test;

/** Job 2: a film plays full screen from its card, and a second start resumes where the first one stopped. */
public class FilmTest extends MainScreenBase {

    @Test
    public void filmPlaysFromItsCardAndResumes() throws Exception {
        home();
        press("DPAD_DOWN", "DPAD_DOWN", "DPAD_RIGHT", "DPAD_RIGHT");
        assertEquals("Paper Kites", focusedCard());
        press("DPAD_CENTER");
        app.waitFor(3);
        press("DPAD_CENTER");                             // Watch
        PlayerBase player = null;
        for (int i = 0; i < 60 && (player == null || player.getPosition() < 2600); i++, app.waitFor(0.1))
            player = PlayerSelector.getPlayerSelector().getVideoHolder();
        assertEquals(103, Content.getCurrent().getId());
        assertTrue(ScreenState.isFullScreen());
        assertTrue(player.isPlaying());
        long stopped = player.getPosition();
        leavePlayer();
        assertTrue(AppDriver.texts(), waitForText("Continue", 10));   // the card offers to go on
        app.waitFor(1);
        press("DPAD_CENTER");                             // Continue
        app.waitFor(1);                                   // from the start it would be at about 1 s now
        player = PlayerSelector.getPlayerSelector().getVideoHolder();
        assertTrue(player.getPosition() + " after " + stopped, player.getPosition() >= 2000);
        String token = androidx.preference.PreferenceManager.getDefaultSharedPreferences(app.current()).getString("token", "");
        assertTrue(backendText("/v2/users/self/history?access_token=" + token).contains("\"name\":\"Paper Kites\""));
    }

    private String backendText(String path) throws Exception {
        return java.net.http.HttpClient.newHttpClient().send(java.net.http.HttpRequest.newBuilder(java.net.URI.create("http://127.0.0.1:18024" + path)).build(),
                java.net.http.HttpResponse.BodyHandlers.ofString()).body();
    }
}
