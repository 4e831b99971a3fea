package ag.a24h.content;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ag.a24h.R;
import ag.a24h._leanback.playback.players.PlayerBase;
import ag.a24h.api.models.History;
import ag.a24h.api.models.contents.Content;
import ag.a24h.api.v3.tools.ContentManger;
import ag.a24h.tools.AppDriver;
import android.view.View;
import org.junit.Test;

public class PlayContinueTest extends ContentBase {

    /** Job 4: Watch on a free film plays it from the start; back on the card it offers Continue, which resumes at the saved position. */
    @Test
    public void playThenContinue() throws Exception {
        String token = signedIn("79990000002");
        home();
        toCard("Paper Kites");                                  // free to watch
        press("DPAD_CENTER");
        card();
        toButton("Watch");
        press("DPAD_CENTER");
        app.waitFor(2);
        assertEquals(103, Content.getCurrent().getId());
        assertEquals(0, PlayerBase.getStartPlayback());
        assertEquals(View.GONE, app.current().findViewById(R.id.home).getVisibility());
        // the position the backend keeps for the film (the player saves it every 30 s of playback)
        backend("POST", "/v2/users/self/history?access_token=" + token + "&content_id=103&seconds=120&duration=5700", null);
        press("BACK");
        assertTrue(AppDriver.texts(), waitForText("Continue", 10));
        app.waitFor(1);
        assertEquals(View.VISIBLE, app.current().findViewById(R.id.home).getVisibility());
        toButton("Continue");
        // the session's own position of this film comes first, else the backend's
        History session = ContentManger.getHistory(103);
        long expected = session != null && session.seconds != 0 ? session.seconds : 120;
        press("DPAD_CENTER");
        app.waitFor(2);
        assertEquals(expected * 1000, PlayerBase.getStartPlayback());
        // the position kept while the resumed film plays is in seconds from the film's start
        long kept = ContentManger.getHistory(103).seconds;
        assertTrue(kept + " after " + expected, kept >= expected && kept <= expected + 10);
        assertEquals(View.GONE, app.current().findViewById(R.id.home).getVisibility());
    }
}
