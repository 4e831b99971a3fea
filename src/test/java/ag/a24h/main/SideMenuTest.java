package ag.a24h.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ag.a24h._leanback.activities.fragments.MainV3Fragment;
import ag.a24h._leanback.activities.fragments.PersonFragment;
import ag.a24h._leanback.activities.fragments.my.MyEmptyFragment;
import ag.a24h.tools.AppDriver;
import org.junit.Test;

/** The side menu: row sets change the page; the person page; the empty favourites page. */
public class SideMenuTest extends MainScreenBase {

    /** Jobs 4, 3: Back opens the side menu; another row set changes the page; a person opens the person page; an empty favourites set shows the empty page; the exit confirm. */
    @Test
    public void menuChangesRowSetPersonPageAndEmptyFavourites() throws Exception {
        home();
        press("BACK");
        assertTrue(AppDriver.texts(), waitForText("Exit", 5));
        app.waitFor(1);
        String menu = AppDriver.texts();
        for (String s : new String[]{"Boris", "Home", "TV channels", "Cinema", "Settings", "Exit"})
            assertTrue(s + " in " + menu, menu.contains(s));
        press("DPAD_DOWN", "DPAD_DOWN", "DPAD_CENTER");
        for (int i = 0; i < 40 && ((MainV3Fragment) top()).getRowSets().getId() != 3; i++) app.waitFor(0.25);
        assertEquals(3, ((MainV3Fragment) top()).getRowSets().getId());
        assertTrue(AppDriver.texts(), waitForText("The Quiet Harbor", 10));
        app.waitFor(1);
        press("DPAD_DOWN", "DPAD_DOWN");
        app.waitFor(1);
        assertEquals("Ivan Petrov", focusedCard());
        press("DPAD_CENTER");
        assertTrue(waitForTop(PersonFragment.class, 5));
        assertTrue(AppDriver.texts(), waitForText("Salt Road", 5));
        press("BACK");
        assertTrue(waitForTop(MainV3Fragment.class, 5));
        // the favourites set "My" has nothing for Boris: the empty page
        app.waitFor(1);
        press("BACK");
        assertTrue(waitForText("Exit", 5));
        app.waitFor(1);   // the menu puts focus on the current set (Cinema)
        press("DPAD_DOWN", "DPAD_CENTER");
        assertTrue(waitForTop(MyEmptyFragment.class, 10));
        assertTrue(AppDriver.texts(), waitForText("No favourites yet", 5));
        // a quick second Back on the menu asks whether to leave the app
        app.waitFor(1);
        press("BACK");
        assertTrue(waitForText("Exit", 5));
        press("BACK");
        assertTrue(AppDriver.texts(), waitForText("Do you want to close the app?", 5));
    }
}
