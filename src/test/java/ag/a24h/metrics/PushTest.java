package ag.a24h.metrics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import ag.a24h._leanback.playback.players.PlayerBase;
import ag.a24h._leanback.playback.players.PlayerSelector;
import ag.a24h._leanback.playback.utils.ScreenState;
import ag.a24h.api.models.system.PushNotification;
import ag.a24h.api.v3.ChannelList;
import ag.a24h.main.MainScreenBase;
import ag.a24h.tools.AppDriver;
import ag.common.wrapper.NotificationWrapper;
import com.google.gson.Gson;
import java.util.Map;
import org.junit.Test;

/** Job 2: a push the user opens shows its dialog, one at a time, and OK opens its destination; the next push opened shows its own. */
public class PushTest extends MainScreenBase {

    @Test
    public void pushShowsDialogOneAtATimeAndOpensContent() throws Exception {
        home();
        app.push(Map.of("type", "channel", "id", "7", "title", "Cartoons now", "description", "Cartoon Bay is on"));
        assertTrue(AppDriver.texts(), waitForText("Cartoon Bay is on", 10));
        press("DPAD_CENTER");
        // OK plays the channel full screen, as the home row's channel does
        waitFor(() -> player() != null && player().isPlaying() && ChannelList.getCurrent() != null, 20);
        assertTrue(player() != null && player().isPlaying() && ScreenState.isFullScreen());
        assertEquals(7, ChannelList.getCurrent().getId());
        assertFalse(AppDriver.texts().contains("Cartoon Bay is on"));
        leavePlayer();
        // the next push opened shows its own dialog, not the first one's again
        app.push(Map.of("type", "content", "id", "103", "title", "New film", "description", "Paper Kites is here"));
        assertTrue(AppDriver.texts(), waitForText("Paper Kites is here", 10));
        assertFalse(AppDriver.texts().contains("Cartoon Bay is on"));
        // one at a time: a second push that arrives meanwhile waits (while the dialog is open and 300 s after it)
        NotificationWrapper.setPushNotification(new Gson().fromJson("{title:'Second push',destination:{type:'content',id:'104'}}", PushNotification.class));
        NotificationWrapper.runNotification();
        app.waitFor(1);
        assertFalse(AppDriver.texts().contains("Second push"));
        press("DPAD_CENTER");
        assertTrue(AppDriver.texts(), waitForText("Two brothers build kites", 10));   // the film's card
        NotificationWrapper.runNotification();
        app.waitFor(1);
        assertFalse(AppDriver.texts().contains("Second push"));
        String state = backend("GET", "/debug/state", null).getAsJsonArray("metrics").toString();
        assertTrue(state.contains("\"t\":\"notification_show\"") && state.contains("\"t\":\"notification_click\""));
    }

    private static PlayerBase player() {
        return PlayerSelector.getPlayerSelector().getVideoHolder();
    }
}
