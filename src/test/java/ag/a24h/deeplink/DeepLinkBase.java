package ag.a24h.deeplink;

import static org.junit.Assert.assertTrue;

import ag.a24h._leanback.activities.MainActivity;
import ag.a24h.main.MainScreenBase;

/** Helpers of the deep-link tests: a cold start from a link (Boris, signed in earlier), a link sent to the running app. */
abstract class DeepLinkBase extends MainScreenBase {
    static final String LINK = "24tv://ag.a24h/";

    void coldStart(String path) throws Exception {
        signedIn("79990000002");
        app.launch(LINK + path);
        assertTrue(waitForActivity(MainActivity.class, 20));
        app.waitFor(2);
    }

    /** As another app or the launcher does: the link goes to the activity its manifest filter names. */
    void send(String path) throws Exception {
        app.open(LINK + path);
        assertTrue(waitForActivity(MainActivity.class, 20));
        app.waitFor(2);
    }
}
