package ag.a24h.content;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import ag.a24h.R;
import ag.a24h._leanback.activities.fragments.MainV3Fragment;
import ag.a24h._leanback.activities.fragments.PersonFragment;
import ag.a24h._leanback.activities.fragments.content.ContentFragment;
import ag.a24h.tools.AppDriver;
import android.graphics.Rect;
import android.widget.TextView;
import androidx.leanback.widget.VerticalGridView;
import org.junit.Test;

public class FilmCardTest extends ContentBase {

    /** Job 1: a film's card shows the backend's data and buttons; Description, Cast and Similar open; Back hides it. */
    @Test
    public void filmCard() throws Exception {
        home();
        toCard("Night Signal");                                 // the Films row
        press("DPAD_CENTER");
        ContentFragment card = card();
        assertEquals(102, card.getContent().getId());
        String t = AppDriver.texts();
        for (String s : new String[]{"Buy from 349 ₽", "Trailer", "Cast", "Description", "Similar", "Add to favourites",
                "2021, Thriller", "16+", "7.8", "A radio operator hears a call that should not exist."})
            assertTrue(s + " in " + t, t.contains(s));
        String buttons = buttons(card);
        // Description: the full text beside the column
        toButton("Description");
        press("DPAD_RIGHT");
        app.waitFor(1);
        assertEquals(1f, card.getView().findViewById(R.id.main_description).getAlpha(), 0.01);
        press("DPAD_LEFT");
        app.waitFor(1);
        // Cast: the persons; Enter opens a person's page, Back returns to the card
        toButton("Cast");
        press("DPAD_RIGHT");
        app.waitFor(1);
        assertEquals("Olga Smirnova", focusedText());
        assertTrue(AppDriver.texts().contains("Pavel Orlov"));
        press("DPAD_CENTER");
        assertTrue(waitForTop(PersonFragment.class, 10));
        // the person's first film, its Similar's first and Back: the person page shows its focused film again
        similarAndBack(PersonFragment.class, "The Quiet Harbor");
        press("BACK");
        card = card();
        // Similar (contents/102/similar: the other thrillers) opens another card
        press("BACK");                                          // Back in the persons list returns to the column
        app.waitFor(1);
        toButton("Similar");
        press("DPAD_CENTER");
        assertTrue(AppDriver.texts(), waitForText("Cold Light", 5));
        app.waitFor(1);
        press("DPAD_CENTER");
        app.waitFor(2);
        ContentFragment other = card();
        assertNotEquals(card, other);
        assertNotEquals(102, other.getContent().getId());
        assertTrue(AppDriver.texts(), waitForText(other.getContent().year + ", ", 5));   // its details over its buttons
        // Back from a card opened from the home page hides it
        press("BACK");
        assertTrue(waitForTop(MainV3Fragment.class, 5));
        assertTrue(preview(), waitFor(() -> "Night Signal".equals(preview()), 5));   // the focused film's details again
        // opened again (its data from the cache), the card draws its buttons as the first time
        assertEquals("Night Signal", focusedCard());
        press("DPAD_CENTER");
        card = card();
        assertEquals(102, card.getContent().getId());
        assertEquals(buttons, buttons(card));
        assertEquals("Night Signal", preview());                                     // under its own details
    }

    /** The card's buttons as drawn: each one's label and the width its column shows of it. */
    private static String buttons(ContentFragment card) {
        VerticalGridView grid = card.getButtonsList().getVerticalGridView();
        StringBuilder s = new StringBuilder();
        Rect shown = new Rect();
        for (int i = 0; i < grid.getChildCount(); i++) {
            TextView button = (TextView) grid.getChildAt(i);
            button.getGlobalVisibleRect(shown);
            s.append(button.getText()).append(' ').append(shown.width()).append("; ");
        }
        return s.toString();
    }
}
