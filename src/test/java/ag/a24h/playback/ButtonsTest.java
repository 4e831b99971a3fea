package ag.a24h.playback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import ag.a24h.R;
import ag.a24h._leanback.playback.players.PlayerBase;
import ag.a24h._leanback.playback.players.PlayerSelector;
import ag.a24h.api.models.settings.DisplayFormat;
import ag.a24h.main.MainScreenBase;
import ag.a24h.tools.AppDriver;
import org.junit.Test;

/** Job 4: the player's buttons: pause/play, the settings dialog (picture format), the favourites dialog. */
public class ButtonsTest extends MainScreenBase {

    private static PlayerBase player() {
        return PlayerSelector.getPlayerSelector().getVideoHolder();
    }

    @Test
    public void pauseSettingsAndFavourite() throws Exception {
        home();
        press("DPAD_DOWN", "DPAD_CENTER");
        app.waitFor(1.5);
        if (AppDriver.texts().contains("from the beginning")) press("BACK");   // the offer, shown late in a programme
        press("DPAD_CENTER");                             // the controls, the play/pause button focused
        app.waitFor(0.5);
        assertTrue(app.focus(), app.focus().contains("#pause_button"));
        press("DPAD_CENTER");
        assertFalse(player().isPlaying());
        press("DPAD_CENTER");
        waitFor(() -> player().isPlaying(), 10);
        assertTrue(player().isPlaying());

        // settings: list 1 the picture format; choosing one applies it and closes the dialog
        long format = DisplayFormat.displayType().getId();
        press("DPAD_RIGHT", "DPAD_CENTER");
        app.waitFor(0.5);
        assertTrue(AppDriver.texts(), AppDriver.texts().contains("Picture"));
        press("DPAD_DOWN", "DPAD_CENTER");
        app.waitFor(0.5);
        assertNotEquals(format, DisplayFormat.displayType().getId());
        assertFalse(AppDriver.texts().contains("Picture"));

        // favourite: the channel is added, and the dialog then offers to remove it
        press("DPAD_LEFT", "DPAD_LEFT", "DPAD_CENTER");
        app.waitFor(1);
        assertTrue(AppDriver.texts(), AppDriver.texts().contains("Add to favourites"));
        press("DPAD_CENTER");
        app.waitFor(1);
        assertFalse(AppDriver.texts().contains("Add to favourites"));
        press("DPAD_CENTER");
        waitForText("Remove from favourites", 5);
        assertTrue(AppDriver.texts(), AppDriver.texts().contains("Remove from favourites"));

        // Settings from Back's menu: once the settings close, the player plays on (as the menu's Continue)
        for (int i = 0; i < 4 && AppDriver.topWindow().findViewById(R.id.exit_button) == null; i++) press("BACK");
        AppDriver.topWindow().findViewById(R.id.settings_button).performClick();
        assertTrue(AppDriver.texts(), waitForText("Picture", 5));
        press("BACK");
        for (int i = 0; i < 40 && !player().isPlaying(); i++) app.waitFor(0.25);
        assertFalse(AppDriver.texts().contains("Picture"));
        assertTrue(player().isPlaying());
    }
}
