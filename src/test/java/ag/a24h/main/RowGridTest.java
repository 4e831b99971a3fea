package ag.a24h.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ag.a24h._leanback.activities.fragments.MainV3Fragment;
import ag.a24h._leanback.activities.fragments.RowFragment;
import ag.a24h.content.ContentBase;
import ag.a24h.tools.AppDriver;
import org.junit.Test;

/** The full-screen row grid opened from a row's "more" tile. */
public class RowGridTest extends ContentBase {

    /** Jobs 3, 5: the Films row shows 10 of its 12 items and a "more" tile; it opens the full grid (7 columns), LEFT on the first column or Back returns; a card over the grid left, the grid's focused film shows again. */
    @Test
    public void moreTileOpensRowGridAndBackReturns() throws Exception {
        home();
        press("DPAD_DOWN", "DPAD_DOWN");
        for (int i = 0; i < 10; i++) press("DPAD_RIGHT");
        app.waitFor(0.5);
        assertEquals("More", focusedCard());
        press("DPAD_CENTER");
        assertTrue(waitForTop(RowFragment.class, 5));
        assertTrue(AppDriver.texts(), waitForText("The Long Rehearsal", 5));
        assertEquals("The Quiet Harbor", focusedCard());
        press("DPAD_DOWN");   // 7 columns for vertical posters
        app.waitFor(0.5);
        assertEquals("Northern Lights Hotel", focusedCard());
        press("DPAD_LEFT");   // LEFT on the first column returns
        assertTrue(waitForTop(MainV3Fragment.class, 5));
        app.waitFor(1);
        assertEquals("More", focusedCard());
        press("DPAD_CENTER");
        assertTrue(waitForTop(RowFragment.class, 5));
        app.waitFor(1);
        // a film's card from the grid, its Similar's first and Back: the grid shows its focused film again
        similarAndBack(RowFragment.class, "The Quiet Harbor");
        press("BACK");
        assertTrue(waitForTop(MainV3Fragment.class, 5));
        app.waitFor(1);
        assertEquals("More", focusedCard());
    }
}
