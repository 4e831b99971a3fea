package ag.a24h.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ag.a24h._leanback.activities.fragments.MainV3Fragment;
import ag.a24h._leanback.activities.fragments.PersonFragment;
import ag.a24h._leanback.activities.fragments.RowFragment;
import ag.a24h._leanback.activities.fragments.content.ContentFragment;
import ag.a24h.api.v3.CategoryList;
import ag.common.tools.GlobalVar;
import ag.a24h.tools.AppDriver;
import android.content.Intent;
import android.net.Uri;
import org.junit.Test;

/** Opening an item from a row (start_object): each kind goes its own way. */
public class OpenItemTest extends MainScreenBase {

    /** Jobs 3, 1: a category opens its channels as a grid (RIGHT stops at the last one); a promotion runs its destination (content: the content card); a deep link to the running screen opens its page. */
    @Test
    public void promotionAndCategoryOpenTheirPages() throws Exception {
        home();
        // a category (the channel guide sends these) opens its channels in the row grid
        GlobalVar.GlobalVars().action("start_object", 3, CategoryList.getCategory(3));
        assertTrue(waitForTop(RowFragment.class, 5));
        assertTrue(AppDriver.texts(), waitForText("Family Time", 5));
        app.waitFor(1);
        assertEquals("Cartoon Bay", focusedCard());
        // RIGHT past the last of its two channels stays on that channel, not on the spacer after them
        press("DPAD_RIGHT", "DPAD_RIGHT");
        waitFor(() -> "Family Time".equals(focusedCard()), 2);
        assertEquals("Family Time", focusedCard());
        press("BACK");
        assertTrue(waitForTop(MainV3Fragment.class, 5));
        app.waitFor(1);
        // the promotion "Night Signal" leads to a content: its card
        assertEquals("Night Signal", focusedCard());
        press("DPAD_CENTER");
        assertTrue(waitForTop(ContentFragment.class, 10));
        assertTrue(AppDriver.texts(), waitForText("A radio operator hears a call that should not exist.", 10));
        app.waitFor(1);
        press("BACK");
        assertTrue(waitForTop(MainV3Fragment.class, 5));
        // a deep link reaching the running screen (a person) opens its page
        controller().newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("24tv://ag.a24h/person/2")));
        assertTrue(waitForTop(PersonFragment.class, 10));
        assertTrue(AppDriver.texts(), waitForText("Olga Smirnova", 5));
    }
}
