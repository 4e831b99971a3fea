package ag.a24h.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ag.a24h.R;
import ag.a24h._leanback.activities.fragments.SearchFragment;
import ag.a24h.main.MainScreenBase;
import ag.a24h.tools.AppDriver;
import android.widget.TextView;
import org.junit.Test;

/** The search keyboard's layouts and a text that matches nothing. */
public class KeyboardLayoutTest extends MainScreenBase {

    private static String key() {
        TextView t = AppDriver.topWindow().findFocus().findViewById(R.id.name);
        return t == null ? null : t.getText().toString();
    }

    private String typed() {
        return ((TextView) app.current().findViewById(R.id.search_text)).getText().toString();
    }

    @Test
    public void layoutsSwitchAndNothingFound() throws Exception {
        home();
        press("SEARCH");
        assertTrue(waitForTop(SearchFragment.class, 5));
        app.waitFor(1);
        // "a" has the focus; down to the language key: Russian
        press("DPAD_DOWN", "DPAD_DOWN", "DPAD_DOWN");
        assertEquals("RU", key());
        press("DPAD_CENTER");
        assertEquals("EN", key());
        assertTrue(AppDriver.texts().contains("Ж"));
        // a Russian letter matches nothing: the empty text
        press("DPAD_UP", "DPAD_CENTER");
        assertEquals("Ц", typed());
        assertTrue(AppDriver.texts(), waitForText("Nothing found", 5));
        // back to English, then its numbers, whose language key leads back to English
        press("DPAD_DOWN", "DPAD_CENTER");
        assertEquals("RU", key());
        assertTrue(AppDriver.texts().contains("z"));
        press("DPAD_RIGHT", "DPAD_CENTER");
        assertEquals("EN", key());
        assertTrue(AppDriver.texts().contains("#"));
        // the remote's digits type; delete empties the text, and the suggestions come back
        press("5");
        assertEquals("Ц5", typed());
        press("DEL", "DEL");
        assertEquals("", typed());
        assertTrue(AppDriver.texts(), waitForText("Paper Kites", 5));
    }
}
