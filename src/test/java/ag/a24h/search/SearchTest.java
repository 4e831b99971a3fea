package ag.a24h.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import ag.a24h.R;
import ag.a24h._leanback.activities.fragments.MainV3Fragment;
import ag.a24h._leanback.activities.fragments.SearchFragment;
import ag.a24h._leanback.activities.fragments.content.ContentFragment;
import ag.a24h._leanback.playback.PlaybackManagerFragment;
import ag.a24h.api.v3.ChannelList;
import ag.a24h.main.MainScreenBase;
import ag.a24h.tools.AppDriver;
import android.view.View;
import android.widget.TextView;
import org.junit.Test;

/** Search with the on-screen keyboard, from the home page. */
public class SearchTest extends MainScreenBase {

    private String typed() {
        return ((TextView) app.current().findViewById(R.id.search_text)).getText().toString();
    }

    /** The SEARCH key opens search; typing shows the backend's channels and films; a film opens its card, a channel plays; Back goes home. */
    @Test
    public void searchKeyTypesFindsAndOpens() throws Exception {
        home();
        press("SEARCH");
        assertTrue(waitForTop(SearchFragment.class, 5));
        assertTrue(AppDriver.texts(), waitForText("Paper Kites", 5));     // an empty text: the suggestions
        // on-screen keys: "a" has the focus, RIGHT to "b", CENTER types it (the first letter in upper case)
        press("DPAD_RIGHT", "DPAD_CENTER");
        assertEquals("B", typed());
        assertTrue(AppDriver.texts(), waitForText("Cartoon Bay", 5));
        assertFalse(AppDriver.texts().contains("Paper Kites"));
        // the remote's letter keys press the keyboard's own keys; its backspace deletes
        press("DEL", "N", "I", "G", "H", "T");
        assertEquals("Night", typed());
        assertTrue(AppDriver.texts(), waitForText("Night Signal", 5));
        press("DPAD_DOWN", "DPAD_DOWN", "DPAD_DOWN", "DPAD_DOWN");
        assertEquals("Night Signal", focusedCard());
        press("DPAD_CENTER");
        assertTrue(waitForTop(ContentFragment.class, 10));
        assertTrue(AppDriver.texts(), waitForText("A radio operator hears a call that should not exist.", 10));
        press("BACK");
        assertTrue(waitForTop(SearchFragment.class, 5));
        press("BACK");
        assertTrue(waitForTop(MainV3Fragment.class, 5));
        // a saved suggestion types its text; the focus stays on the page, not on the player behind it
        press("SEARCH");
        assertTrue(waitForTop(SearchFragment.class, 5));
        assertTrue(AppDriver.texts(), waitForText("Paper Kites", 5));
        View page = app.current().findViewById(R.id.search_page), suggest = page.findViewById(R.id.search_suggest);
        for (int i = 0; i < 6 && !suggest.hasFocus(); i++) press("DPAD_DOWN");
        String chosen = ((TextView) AppDriver.topWindow().findFocus()).getText().toString();
        press("DPAD_CENTER");
        assertEquals(chosen, typed());
        for (int i = 0; i < 20 && (AppDriver.texts().contains("Paper Kites") || !page.hasFocus()); i++) app.waitFor(0.25);
        assertTrue(String.valueOf(AppDriver.topWindow().findFocus()), page.hasFocus());
        press("BACK");
        assertTrue(waitForTop(MainV3Fragment.class, 5));
        // a channel found by name plays
        press("SEARCH");
        assertTrue(waitForTop(SearchFragment.class, 5));
        press("C", "I", "T", "Y");
        assertTrue(AppDriver.texts(), waitForText("City 24", 5));
        press("DPAD_DOWN", "DPAD_DOWN", "DPAD_DOWN", "DPAD_DOWN");
        assertEquals("City 24", focusedCard());
        press("DPAD_CENTER");
        for (int i = 0; i < 40 && !PlaybackManagerFragment.isPlay(); i++) app.waitFor(0.25);
        assertTrue(PlaybackManagerFragment.isPlay());
        assertEquals("City 24", ChannelList.getCurrent().name);
    }
}
