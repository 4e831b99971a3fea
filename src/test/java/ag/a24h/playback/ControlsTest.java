/*
 * Plays a live channel from the home row and checks three things in turn. Live playback must track
 * the wall clock within five seconds. Pause must freeze the position, and play must bring it back
 * to live. The controls overlay must show the current programme's title, and rewind must land in
 * the archive about five minutes behind the clock.
 */
package ag.a24h.playback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import ag.a24h.R;
import ag.a24h._leanback.playback.players.PlayerBase;
import ag.a24h._leanback.playback.players.PlayerSelector;
import ag.a24h.api.models.contents.ScheduleContent;
import ag.a24h.api.v3.ChannelList;
import ag.a24h.main.MainScreenBase;
import ag.a24h.tools.AppDriver;
import android.view.View;
import android.widget.TextView;
import java.util.function.BooleanSupplier;
import org.junit.Test;

/** Job 3: the controls overlay over a live channel; pause and play keys; rewind into the archive. */
public class ControlsTest extends MainScreenBase {

    private static PlayerBase player() {
        return PlayerSelector.getPlayerSelector().getVideoHolder();
    }

    @Test
    public void controlsPauseResumeRewind() throws Exception {
        home();
        press("DPAD_DOWN", "DPAD_CENTER");
        // Live means the position, read as epoch milliseconds, is within 5000 ms of
        // System.currentTimeMillis(); the null check keeps this false until a player exists.
        BooleanSupplier playingLive = () -> player() != null && player().isPlaying()
                && Math.abs(System.currentTimeMillis() - player().getPosition()) < 5000;
        waitFor(playingLive, 10);
        assertTrue(player().isPlaying());
        long live = System.currentTimeMillis() - player().getPosition();
        assertTrue(String.valueOf(live), Math.abs(live) < 5000);          // live: the position is the wall clock

        press("MEDIA_PAUSE");
        assertFalse(player().isPlaying());
        // The one-element array lets the lambda keep the previous reading across polls.
        long[] settled = {-1};                          // the player's thread reports where it stopped
        // The old value is read before the assignment stores the new one, so the wait ends when
        // two polls agree: -1 vs 12000 is false, 12000 vs 12000 is true.
        waitFor(() -> settled[0] == (settled[0] = player().getPosition()), 5);
        long at = player().getPosition();
        app.waitFor(1);
        assertEquals(at, player().getPosition());
        press("MEDIA_PLAY");
        waitFor(playingLive, 10);                       // live again: the rewind counts from its position
        assertTrue(player().isPlaying());

        if (AppDriver.texts().contains("from the beginning")) press("BACK");   // the offer, shown late in a programme
        press("DPAD_CENTER");
        app.waitFor(1);
        // The overlay must be visible and its title must be the schedule's current programme,
        // which must not be empty.
        assertEquals(View.VISIBLE, app.current().findViewById(R.id.player_controls).getVisibility());
        String title = ((TextView) app.current().findViewById(R.id.content_title)).getText().toString();
        assertEquals(ScheduleContent.getScheduleContentCurrent().name(), title);
        assertFalse(title.isEmpty());

        press("MEDIA_REWIND");                          // 5 minutes back: the archive
        waitFor(() -> !ChannelList.playbackLive && player() != null && player().isPlaying()
                && System.currentTimeMillis() - player().getPosition() > 290_000, 10);
        assertTrue(player().isPlaying());
        assertFalse(ChannelList.playbackLive);
        long back = System.currentTimeMillis() - player().getPosition();
        // The window brackets a 300_000 ms rewind, allowing 10 s below and 20 s above for the seek
        // and the waits.
        assertTrue(String.valueOf(back), back > 290_000 && back < 320_000);
    }
}
