package ag.a24h.archive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ag.a24h.R;
import ag.a24h._leanback.playback.dialog.EpgPlayDialog;
import ag.a24h._leanback.playback.players.PlayerSelector;
import ag.a24h.api.models.Stream;
import ag.a24h.api.v3.ChannelList;
import ag.a24h.main.MainScreenBase;
import ag.a24h.tools.AppDriver;
import ag.common.tools.GlobalVar;
import android.view.View;
import android.widget.TextView;
import org.junit.Test;

/** Job 1 and 3: the player's EPG opens on the playing channel's day, and a past programme plays from the archive. */
public class ArchiveTest extends MainScreenBase {

    @Test
    public void pastProgrammeFromTheEpgPlaysFromTheArchive() throws Exception {
        home();
        press("DPAD_DOWN", "DPAD_CENTER");                // Loopback News, live, full screen
        app.waitFor(4);
        press("DPAD_UP");                                 // the EPG over the player
        waitFor(() -> EpgPlayDialog.isShow && AppDriver.texts().contains("Evening Report"), 10);
        assertTrue(EpgPlayDialog.isShow);
        assertTrue(AppDriver.texts(), AppDriver.texts().contains("Evening Report"));   // the day's programmes
        press("DPAD_RIGHT", "DPAD_UP");                   // the schedule, one programme back
        String item = ((TextView) AppDriver.topWindow().findFocus()).getText().toString();
        String title = item.substring(item.indexOf("  ") + 2);
        press("DPAD_CENTER");
        waitFor(() -> !EpgPlayDialog.isShow && Stream.current != null && Stream.current.url.contains("channel=1&ts=") && PlayerSelector.getPlayerSelector().getVideoHolder() != null
                && PlayerSelector.getPlayerSelector().getVideoHolder().getPosition() < System.currentTimeMillis() - 60_000, 10);
        assertTrue(!EpgPlayDialog.isShow);
        assertTrue(Stream.current.url, Stream.current.url.contains("channel=1&ts="));
        long ts = Long.parseLong(Stream.current.url.replaceAll(".*ts=", ""));
        assertTrue(ts < System.currentTimeMillis() / 1000 - 60);
        assertEquals(1, ChannelList.getCurrent().getId());
        long pos = PlayerSelector.getPlayerSelector().getVideoHolder().getPosition();
        assertTrue(pos + " vs " + ts, pos >= ts * 1000 && pos < ts * 1000 + 10000);   // the archive's clock
        press("DPAD_CENTER");                             // the controls show that programme
        View controls = app.current().findViewById(R.id.player_controls);
        TextView shown = controls.findViewById(R.id.content_title);
        assertTrue(shown.getText().toString(), waitFor(() -> title.equals(shown.getText().toString()), 5));

        // the EPG's lists take their keys: RIGHT from the category "Kids" goes to Kids' channels
        press("BACK", "DPAD_UP");
        assertTrue(waitForText("Evening Report", 5));
        press("DPAD_LEFT", "DPAD_DOWN", "DPAD_DOWN");
        assertTrue(app.focus(), app.focus().contains("\"Kids\""));
        press("DPAD_RIGHT");
        for (int i = 0; i < 20 && !app.focus().contains("Cartoon Bay"); i++) app.waitFor(0.25);
        assertTrue(app.focus(), app.focus().contains("7  Cartoon Bay"));
        // Cartoon Bay plays (its one-time hint seen before), then City 24 by its number; UP: the EPG lists the new channel's day
        GlobalVar.GlobalVars().setPrefBoolean("learning_screen_shown", true);
        press("DPAD_CENTER");
        for (int i = 0; i < 32 && ChannelList.getCurrent().getId() != 7; i++) app.waitFor(0.25);
        press("2");
        for (int i = 0; i < 32 && ChannelList.getCurrent().getId() != 2; i++) app.waitFor(0.25);
        press("DPAD_UP");
        assertTrue(AppDriver.texts(), waitForText("City Live", 5));
    }
}
