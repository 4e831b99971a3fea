package ag.a24h.content;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ag.a24h._leanback.activities.fragments.content.ContentFragment;
import ag.a24h.main.MainScreenBase;
import ag.a24h.tools.AppDriver;
import android.view.View;
import android.widget.TextView;

/** Helpers of the content-card tests: the card is opened from the home rows of Boris (79990000002), who owns nothing. */
public abstract class ContentBase extends MainScreenBase {

    /** Moves up, then down the card's button column until the named button has the focus. */
    protected void toButton(String name) throws InterruptedException {
        for (int i = 0; i < 8 && !name.equals(focusedText()); i++) press("DPAD_UP");
        for (int i = 0; i < 8 && !name.equals(focusedText()); i++) press("DPAD_DOWN");
        assertEquals(name, focusedText());
        app.waitFor(1.5);
    }

    /** Moves down the home rows, then right along a row, to the named card. */
    protected void toCard(String title) throws InterruptedException {
        for (int i = 0; i < 4; i++) {
            press("DPAD_DOWN");
            app.waitFor(0.5);
            for (int j = 0; j < 3 && !title.equals(focusedCard()); j++) press("DPAD_RIGHT");
            if (title.equals(focusedCard())) return;
            for (int j = 0; j < 3; j++) press("DPAD_LEFT");
        }
        assertEquals(title, focusedCard());
    }

    protected static String focusedText() {
        View f = AppDriver.topWindow().findFocus();
        return f instanceof TextView ? ((TextView) f).getText().toString() : null;
    }

    protected ContentFragment card() throws InterruptedException {
        assertTrue(waitForTop(ContentFragment.class, 10));
        ContentFragment card = (ContentFragment) top();
        assertTrue(AppDriver.texts(), waitForText("Description", 10));
        app.waitFor(1);
        return card;
    }

    /** From a film focused on a page: its card, Similar's first and Back; the page shows its film's details again. */
    protected void similarAndBack(Class<?> page, String film) throws InterruptedException {
        press("DPAD_CENTER");
        ContentFragment card = card();
        toButton("Similar");
        press("DPAD_CENTER");
        assertTrue(waitFor(() -> "Cold Light".equals(focusedCard()), 5));
        press("DPAD_CENTER");
        assertTrue(waitFor(() -> top() != card && top() instanceof ContentFragment, 10));
        press("BACK");
        assertTrue(waitForTop(page, 5));
        assertTrue(preview(), waitFor(() -> film.equals(preview()), 5));
    }
}
