package ag.a24h.archive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ag.a24h._leanback.playback.players.PlayerBase;
import ag.a24h._leanback.playback.players.PlayerSelector;
import ag.a24h._leanback.playback.utils.ScreenState;
import ag.a24h.api.models.contents.Content;
import ag.a24h.main.MainScreenBase;
import ag.a24h.tools.AppDriver;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import org.junit.Test;

/**
 * Job 2: a film plays full screen from its card; its position goes to the backend's history once per 30 s and at
 * once on a pause; a second start resumes where the first one stopped.
 */
public class FilmTest extends MainScreenBase {

    @Test
    public void filmPlaysSavesItsPositionAndResumes() throws Exception {
        watchPaperKites();                                // the free film's pre-roll, then the film
        PlayerBase player = null;
        for (int i = 0; i < 250 && (player == null || player.getPosition() < 3000); i++, app.waitFor(0.1))
            player = PlayerSelector.getPlayerSelector().getVideoHolder();
        assertEquals(103, Content.getCurrent().getId());
        assertTrue(ScreenState.isFullScreen());
        assertTrue(player.isPlaying());
        assertTrue(seconds(103) < 2);                     // while it plays: the first save only (one per 30 s)
        press("MEDIA_PAUSE");
        for (int i = 0; i < 40 && (player.isPlaying() || seconds(103) < 3); i++) app.waitFor(0.25);
        assertTrue(!player.isPlaying());
        assertTrue(seconds(103) >= 3);                    // the pause sent where it stopped
        assertTrue(seconds(103) <= player.getPosition() / 1000);
        leavePlayer();
        assertTrue(AppDriver.texts(), waitForText("Continue", 10));   // the card offers to go on
        app.waitFor(1);
        press("DPAD_CENTER");                             // Continue
        app.waitFor(1);                                   // from the start it would be at about 1 s now
        player = PlayerSelector.getPlayerSelector().getVideoHolder();
        assertTrue(String.valueOf(player.getPosition()), player.getPosition() >= 2000);
    }

    private long seconds(long contentId) throws Exception {
        String token = androidx.preference.PreferenceManager.getDefaultSharedPreferences(app.current()).getString("token", "");
        String body = java.net.http.HttpClient.newHttpClient().send(java.net.http.HttpRequest.newBuilder(java.net.URI.create(
                "http://127.0.0.1:18024/v2/users/self/history?access_token=" + token)).build(), java.net.http.HttpResponse.BodyHandlers.ofString()).body();
        for (JsonElement e : com.google.gson.JsonParser.parseString(body).getAsJsonArray()) {
            JsonObject h = e.getAsJsonObject();
            if (h.has("content") && h.getAsJsonObject("content").get("id").getAsLong() == contentId) return h.get("seconds").getAsLong();
        }
        return -1;
    }
}
