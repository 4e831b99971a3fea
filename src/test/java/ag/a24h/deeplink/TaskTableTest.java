package ag.a24h.deeplink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import ag.a24h.AppTest;
import ag.a24h.Managers.DeepLinkManger;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import org.junit.Test;

/** The parser's task table: which paths are deep links that need a user, and what a link does with no user signed in. */
public class TaskTableTest extends AppTest {

    private static Intent link(String path) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(DeepLinkBase.LINK + path));
    }

    @Test
    public void everyPathHasItsAuthLevel() throws Exception {
        // guest or auth tasks count as deep links (the launcher keeps them for after the sign-in); none and unknown do not
        for (String p : ("logout fav_channel channels ichannels channel live catalog category epg search open_url enter_promo_key"
                + " favority profile/1 promo_key/5 promokey/5 settings packets program/1 video/1 videos/1 filter/1 packet/1"
                + " ipacket/1 content/1 person/1 icontent/1 row/1 rowset/1 home notification").split(" "))
            assertTrue(p, DeepLinkManger.exist(link(p)));
        for (String p : new String[]{"update", "exit", "nothing/1", ""})
            assertFalse(p, DeepLinkManger.exist(link(p)));

        // with no user: a guest task asks the launcher to skip to the sign-in and counts as handled; an auth task
        // is not handled, so the caller's own start runs
        Activity login = app.launch();
        int[] ran = {0};
        assertTrue(DeepLinkManger.run(link("content/101"), login, () -> ran[0]++));
        assertEquals(0, ran[0]);
        assertFalse(DeepLinkManger.run(link("settings"), login, () -> ran[0]++));
        assertEquals(1, ran[0]);
    }
}
