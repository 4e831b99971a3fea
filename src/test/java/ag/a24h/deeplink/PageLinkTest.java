/*
 * Cold-starts on the home link, then sends one page link after another to the running
 * MainActivity. Each one is waited for by its fragment, a text or a dialog. Settings and the
 * profile choice are closed with BACK before the next link goes out.
 */
package ag.a24h.deeplink;

import static org.junit.Assert.assertTrue;

import ag.a24h._leanback.activities.fragments.RowFragment;
import ag.a24h._leanback.activities.fragments.SearchFragment;
import ag.a24h.tools.AppDriver;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** Links sent to the running app open their pages: a row, a row set, search, settings, the profile choice, a packet's payment. */
public class PageLinkTest extends DeepLinkBase {

    @Test
    public void pageLinksOpenTheirPages() throws Exception {
        coldStart("home");
        // "Films" is the title of row 2.
        send("row/2");
        assertTrue(waitForTop(RowFragment.class, 10));
        assertTrue(AppDriver.texts(), waitForText("Films", 5));
        send("rowset/3");
        assertTrue(AppDriver.texts(), waitForText("Series", 10));
        send("search");
        assertTrue(waitForTop(SearchFragment.class, 10));
        send("settings");
        assertTrue(AppDriver.texts(), waitForText("Subscriptions", 10));
        press("BACK");
        // The path is spelled "favority" as the app expects it, and it opens the profile choice.
        send("favority");
        assertTrue(AppDriver.texts(), waitForText("Choose a profile", 10));
        press("BACK");
        send("packet/2");
        // This polls up to 40 times, 0.25 s apart (about ten seconds), until the newest dialog is
        // the packet's OfferDialog.
        for (int i = 0; i < 40 && !(ShadowDialog.getLatestDialog() instanceof ag.a24h._leanback.dialog.OfferDialog); i++) app.waitFor(0.25);
        // The failure message prints whichever dialog was shown last.
        assertTrue(String.valueOf(ShadowDialog.getLatestDialog()), ShadowDialog.getLatestDialog() instanceof ag.a24h._leanback.dialog.OfferDialog);
    }
}
