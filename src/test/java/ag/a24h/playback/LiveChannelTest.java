package ag.a24h.playback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ag.a24h.R;
import ag.a24h._leanback.playback.TimeoutControl;
import ag.a24h._leanback.playback.players.PlayerBase;
import ag.a24h._leanback.playback.players.PlayerExo;
import ag.a24h._leanback.playback.players.PlayerSelector;
import ag.a24h._leanback.playback.utils.ScreenState;
import ag.a24h.api.v3.ChannelList;
import ag.a24h.main.MainScreenBase;
import ag.a24h.tools.AppDriver;
import ag.common.tools.GlobalVar;
import android.view.View;
import org.junit.Test;

/** Job 1 of the player: a live channel chosen on the home page plays full screen through PlayerExo. */
public class LiveChannelTest extends MainScreenBase {

    @Test
    public void channelChosenOnHomePlaysFullScreen() throws Exception {
        home();
        press("DPAD_DOWN");                               // the "On air now" row: Loopback News
        assertEquals("Loopback News", focusedCard());
        press("DPAD_CENTER");
        waitFor(() -> PlayerSelector.getPlayerSelector().getVideoHolder() != null && PlayerSelector.getPlayerSelector().getVideoHolder().isPlaying(), 10);
        PlayerBase player = PlayerSelector.getPlayerSelector().getVideoHolder();
        assertTrue(String.valueOf(player), player instanceof PlayerExo);
        assertEquals(1, ChannelList.getCurrent().getId());
        assertTrue(ScreenState.isFullScreen());
        assertEquals(View.GONE, app.current().findViewById(R.id.home).getVisibility());
        assertTrue(app.current().findViewById(R.id.playbackManager).hasFocus());
        long at = player.getPosition();
        waitFor(() -> player.isPlaying() && player.getPosition() > at, 10);
        assertTrue(player.isPlaying() && player.getPosition() > at);   // READY and the clock runs
        for (int i = 0; i < 240 && player.getPosition() < at + 6000; i++) app.waitFor(0.25);
        assertTrue(player.isPlaying() && player.getPosition() >= at + 6000);   // live plays on past the 4-s clip
        // its hours without a key passed (one allowed, two gone): the idle pause asks to go on
        GlobalVar.GlobalVars().setPrefInt("play_timeout", 1);
        TimeoutControl.idleStart = System.currentTimeMillis() - 2 * 3600_000L;
        assertTrue(AppDriver.texts(), waitForText("Playback paused", 10));
        GlobalVar.GlobalVars().setPrefInt("play_timeout", 0);   // no second question while the test goes on
        press("DPAD_CENTER");                             // Keep watching
        for (int i = 0; i < 40 && !player.isPlaying(); i++) app.waitFor(0.25);
        assertTrue(player.isPlaying());

        // Back leaves the player through its menu (PlayerMoreDialog): "Exit" returns to the rows.
        if (AppDriver.texts().contains("from the beginning")) press("BACK");   // the offer, shown late in a programme
        press("BACK");
        View exit = AppDriver.topWindow().findViewById(R.id.exit_button);
        assertTrue(AppDriver.texts(), exit != null && exit.isShown());
        assertTrue(!player.isPlaying());                  // the menu pauses the player
        exit.performClick();
        app.waitFor(1);
        assertTrue(!ScreenState.isFullScreen());
        assertEquals(View.VISIBLE, app.current().findViewById(R.id.home).getVisibility());
        assertEquals("Loopback News", focusedCard());
    }
}
