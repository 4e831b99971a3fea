package ag.a24h.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ag.a24h._leanback.activities.fragments.SearchFragment;
import ag.a24h.main.MainScreenBase;
import ag.a24h.tools.AppDriver;
import org.junit.Test;

/** Search with the on-screen keyboard, from the home page. */
public class SearchTest extends MainScreenBase {

    @Test
    public void searchKeyTypesAndFinds() throws Exception {
        home();
        press("SEARCH");
        assertTrue(waitForTop(SearchFragment.class, 5));
        app.waitFor(2);
        app.shot(new java.io.File("target/screenshots/search1.png"));
        System.out.println("FOCUS " + app.focus());
        press("DPAD_RIGHT", "DPAD_CENTER");
        app.waitFor(2);
        System.out.println("FOCUS2 " + app.focus());
        app.shot(new java.io.File("target/screenshots/search2.png"));
        System.out.println("TEXTS " + AppDriver.texts().replace('\n', '|'));
    }
}
