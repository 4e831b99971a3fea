package ag.a24h.ads;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 2: a VAST address that redirects back and forth goes to the channel after a bounded number of hops. */
public class AdRedirectTest extends AdsBase {

    @Test
    public void redirectLoopEndsAndTheChannelPlays() throws Exception {
        backend("PATCH", "/debug/ads", "{\"banners\": [{\"id\": \"pre1\", \"place\": \"pre_roll\", \"broken\": \"redirect\"}]}");
        chooseAdChannel();
        assertTrue("the channel plays", waitFor(() -> playing(5), 15));
        assertNull(adTimer());
        int hops = hits("redirect");
        app.waitFor(2);
        assertTrue("the redirects stopped after " + hops, hits("redirect") == hops);
    }
}
