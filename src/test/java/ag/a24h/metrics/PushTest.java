package ag.a24h.metrics;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import ag.a24h.api.models.system.PushNotification;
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
        for (int i = 0; i < 40 && AppDriver.texts().contains("Cartoon Bay is on"); i++) app.waitFor(0.25);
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
}
