package ag.a24h.content;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import ag.a24h._leanback.activities.fragments.MainV3Fragment;
import ag.a24h._leanback.activities.fragments.my.MyEmptyFragment;
import ag.a24h.tools.AppDriver;
import org.junit.Test;

public class FavouritesTest extends ContentBase {

    /** Job 6: favourite on and off from the card changes its button and the favourites set "My" lists it, then drops it. */
    @Test
    public void favouriteOnAndOff() throws Exception {
        String token = signedIn("79990000002");
        home();
        toCard("Night Signal");
        press("DPAD_CENTER");
        card();
        toButton("Add to favourites");
        press("DPAD_CENTER");
        waitFor(() -> "Remove from favourites".equals(focusedText()), 10);
        assertEquals("Remove from favourites", focusedText());
        assertEquals("[Night Signal]", favourites(token));
        press("BACK");
        assertTrue(waitForTop(MainV3Fragment.class, 5));
        openMy(3);                                              // the favourites set lists it
        assertTrue(waitForTop(MainV3Fragment.class, 10));
        assertTrue(AppDriver.texts(), waitForText("Night Signal", 10));
        app.waitFor(1);
        assertEquals("Night Signal", focusedCard());
        press("DPAD_CENTER");
        card();
        toButton("Remove from favourites");
        press("DPAD_CENTER");
        waitFor(() -> "Add to favourites".equals(focusedText()), 10);
        assertEquals("Add to favourites", focusedText());
        assertEquals("[]", favourites(token));
        press("BACK");
        app.waitFor(1);
        openMy(0);                                              // and drops it: the empty page
        assertTrue(waitForTop(MyEmptyFragment.class, 10));
        for (int i = 0; i < 20 && AppDriver.texts().contains("2021, Thriller"); i++) app.waitFor(0.25);
        assertFalse(AppDriver.texts(), AppDriver.texts().contains("2021, Thriller"));   // none of the film's details
    }

    /** The side menu's "My" set, downs below the current set (the menu opens on it). */
    private void openMy(int downs) throws InterruptedException {
        press("BACK");
        assertTrue(waitForText("Exit", 5));
        app.waitFor(1);
        for (int i = 0; i < downs; i++) press("DPAD_DOWN");
        press("DPAD_CENTER");
    }

    private String favourites(String token) throws Exception {
        java.util.List<String> names = new java.util.ArrayList<>();
        backend("GET", "/v2/rows/5?access_token=" + token, null).getAsJsonArray("contents")
                .forEach(c -> names.add(c.getAsJsonObject().get("name").getAsString()));
        return names.toString();
    }
}
