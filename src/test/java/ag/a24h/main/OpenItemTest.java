package ag.a24h.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ag.a24h._leanback.activities.fragments.content.ContentFragment;
import ag.a24h.tools.AppDriver;
import org.junit.Test;

/** Opening an item from a row (start_object): each kind goes its own way. */
public class OpenItemTest extends MainScreenBase {

    /** Job 3: a promotion runs its destination (content: the content card). */
    @Test
    public void promotionOpensItsContent() throws Exception {
        home();
        press("DPAD_CENTER");
        assertTrue(waitForTop(ContentFragment.class, 10));
        assertTrue(AppDriver.texts(), waitForText("A radio operator hears a call that should not exist.", 10));
    }
}
