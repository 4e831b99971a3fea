/*
 * Changes the player_type pref and CastPlayerState's static enable field between channel switches.
 * After each switch it checks which player class PlayerSelector's video holder has. Each setting
 * is made before a channel key, so the next channel start makes the choice under it. The
 * up-then-down sequence ends back on channel 1.
 */
package ag.a24h.playback;

import static org.junit.Assert.assertEquals;

import ag.a24h._leanback.playback.players.PlayerCast;
import ag.a24h._leanback.playback.players.PlayerExo;
import ag.a24h._leanback.playback.players.PlayerSelector;
import ag.a24h._leanback.playback.players.PlayerVideo;
import ag.a24h._leanback.playback.players.exo.CastPlayerState;
import ag.a24h.api.v3.ChannelList;
import ag.a24h.main.MainScreenBase;
import ag.common.tools.GlobalVar;
import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

/** Job 6: the player PlayerSelector picks for a live channel: media3 by default, the platform player when the
 *  user turned media3 off (pref player_type), the cast player while casting. */
public class PlayerChoiceTest extends MainScreenBase {

    /**
     * Calls getClass with no null check, so each wait first checks that the holder is non-null.
     */
    private static Class<?> player() {
        return PlayerSelector.getPlayerSelector().getVideoHolder().getClass();
    }

    @Test
    public void selectionRule() throws Exception {
        home();
        press("DPAD_DOWN", "DPAD_CENTER");
        waitFor(() -> PlayerSelector.getPlayerSelector().getVideoHolder() != null && player() == PlayerExo.class, 10);
        assertEquals(PlayerExo.class, player());

        // CHANNEL_UP starts another channel, giving the selector a fresh choice under the changed
        // pref.
        GlobalVar.GlobalVars().setPrefBoolean("player_type", false);
        press("CHANNEL_UP");
        waitFor(() -> PlayerSelector.getPlayerSelector().getVideoHolder() != null && player() == PlayerVideo.class, 10);
        assertEquals(PlayerVideo.class, player());

        // With media3 back on, the switch to PlayerCast can come only from the cast flag, not from
        // the pref.
        GlobalVar.GlobalVars().setPrefBoolean("player_type", true);
        ReflectionHelpers.setStaticField(CastPlayerState.class, "enable", true);   // a cast session (no Cast SDK here)
        press("CHANNEL_DOWN");
        waitFor(() -> PlayerSelector.getPlayerSelector().getVideoHolder() != null && player() == PlayerCast.class, 10);
        assertEquals(PlayerCast.class, player());

        ReflectionHelpers.setStaticField(CastPlayerState.class, "enable", false);
        // From channel 1, CHANNEL_UP then CHANNEL_DOWN returns to channel 1, so the cast player
        // played the channel the test began on.
        assertEquals(1, ChannelList.getCurrent().getId());
    }
}
