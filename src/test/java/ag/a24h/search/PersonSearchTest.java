package ag.a24h.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ag.a24h._leanback.activities.fragments.PersonFragment;
import ag.a24h._leanback.activities.fragments.SearchFragment;
import ag.a24h.main.MainScreenBase;
import ag.a24h.tools.AppDriver;
import org.junit.Test;

/** Search finds persons: the search row set's person row, loaded with the typed text. */
public class PersonSearchTest extends MainScreenBase {

    /** A person's name shows them among the results; choosing them opens the person page. */
    @Test
    public void personFoundOpensPersonPage() throws Exception {
        home();
        press("SEARCH");
        assertTrue(waitForTop(SearchFragment.class, 5));
        press("O", "L", "G", "A");
        assertTrue(AppDriver.texts(), waitForText("Olga Smirnova", 5));
        press("DPAD_DOWN", "DPAD_DOWN", "DPAD_DOWN", "DPAD_DOWN");
        assertEquals("Olga Smirnova", focusedCard());
        press("DPAD_CENTER");
        assertTrue(waitForTop(PersonFragment.class, 10));
        assertEquals("Olga Smirnova", ((PersonFragment) top()).getPeople().name);
    }
}
