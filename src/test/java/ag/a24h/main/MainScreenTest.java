package ag.a24h.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;


import ag.a24h._leanback.playback.PlaybackManagerFragment;
import ag.a24h._leanback.playback.utils.PlaybackObjectType;
import ag.a24h.tools.AppDriver;
import org.junit.Test;

/** The home page after sign-in: the backend's rows, DPAD over rows and items, the preview panel. */
public class MainScreenTest extends MainScreenBase {

    /** Jobs 1, 2, 3: the home page shows the backend's rows; DPAD moves over rows and items, the preview follows; a channel plays. */
    @Test
    public void homeShowsBackendRowsAndPreviewFollowsFocus() throws Exception {
        home();
        String texts = AppDriver.texts();
        for (String s : new String[]{"Featured", "Cartoon Bay", "On air now", "Loopback News", "City 24"})
            assertTrue(s + " in " + texts, texts.contains(s));
        assertEquals("Night Signal", focusedCard());
        assertEquals("Night Signal", preview());
        press("DPAD_DOWN");
        app.waitFor(1);
        assertEquals("Loopback News", focusedCard());
        assertEquals("Loopback News", preview());
        press("DPAD_RIGHT");
        app.waitFor(1);
        assertEquals("City 24", focusedCard());
        assertEquals("City 24", preview());
        // empty rows (no history, no favourites) are left out; Films comes after the channels
        press("DPAD_DOWN");
        app.waitFor(1);
        assertEquals("The Quiet Harbor", focusedCard());
        // a channel plays (live)
        press("DPAD_UP");
        assertEquals("City 24", focusedCard());
        press("DPAD_CENTER");
        for (int i = 0; i < 40 && !PlaybackManagerFragment.isPlay(); i++) app.waitFor(0.25);
        assertTrue(PlaybackManagerFragment.isPlay());
        assertEquals(PlaybackObjectType.live, PlaybackObjectType.getPlaybackObjectType());
    }
}
