/*
 * Opens the "Night Signal" card (content 102) from the home page, presses its Trailer button and
 * waits until trailer playback has covered the home view. It then leaves the player and checks
 * that the card is back with Trailer focused.
 */
package ag.a24h.content;

import static org.junit.Assert.assertEquals;

import ag.a24h.R;
import ag.a24h._leanback.playback.utils.PlaybackObjectType;
import ag.a24h.api.models.contents.Content;
import android.view.View;
import org.junit.Test;

public class TrailerTest extends ContentBase {

    /** Job 3: the Trailer button plays the film's trailer; Back returns to the card on its Trailer button. */
    @Test
    public void trailerPlaysAndReturns() throws Exception {
        home();
        toCard("Night Signal");
        press("DPAD_CENTER");
        card();
        toButton("Trailer");
        press("DPAD_CENTER");
        // The result of this wait is not checked. If ten seconds pass first, the assertions below
        // fail instead.
        waitFor(() -> PlaybackObjectType.getPlaybackObjectType() == PlaybackObjectType.trailer
                && app.current().findViewById(R.id.home).getVisibility() == View.GONE, 10);
        assertEquals(PlaybackObjectType.trailer, PlaybackObjectType.getPlaybackObjectType());
        // The trailer plays for the card's own content, the same id 102 that the home card opens.
        assertEquals(102, Content.getCurrent().getId());
        assertEquals(View.GONE, app.current().findViewById(R.id.home).getVisibility());
        leavePlayer();
        // Back out of the player, the home view must be visible again before the card can be
        // checked.
        waitFor(() -> app.current().findViewById(R.id.home).getVisibility() == View.VISIBLE, 10);
        assertEquals(View.VISIBLE, app.current().findViewById(R.id.home).getVisibility());
        card();
        assertEquals("Trailer", focusedText());
    }
}
