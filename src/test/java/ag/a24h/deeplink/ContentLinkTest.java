package ag.a24h.deeplink;

import static org.junit.Assert.assertTrue;

import ag.a24h._leanback.activities.fragments.content.ContentFragment;
import ag.a24h.api.models.contents.Content;
import ag.a24h.tools.AppDriver;
import org.junit.Test;

/** Content links open the content's card or ask for its playback; an id the backend lacks ends in the app's message. */
public class ContentLinkTest extends DeepLinkBase {

    @Test
    public void contentLinksOpenTheCardOrPlay() throws Exception {
        coldStart("content/102");
        assertTrue(waitForTop(ContentFragment.class, 10));
        assertTrue(AppDriver.texts(), waitForText("A radio operator hears a call that should not exist.", 10));
        send("content/103/play");
        for (int i = 0; i < 40 && Content.getCurrentId() != 103; i++) app.waitFor(0.25);
        assertTrue("playback asked for " + Content.getCurrentId(), Content.getCurrentId() == 103);
        send("content/105/play/x");      // a library segment that is not a number: played without one
        for (int i = 0; i < 40 && Content.getCurrentId() != 105; i++) app.waitFor(0.25);
        assertTrue("playback asked for " + Content.getCurrentId(), Content.getCurrentId() == 105);
        send("content/999");
        assertTrue(AppDriver.texts(), waitForText("No content 999", 10));
    }
}
