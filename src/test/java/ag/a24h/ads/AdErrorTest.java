package ag.a24h.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Collections;
import org.junit.Test;

/** Job 2: a broken VAST goes straight to the channel, and its restart asks for no new break within the time between breaks. */
public class AdErrorTest extends AdsBase {

    @Test
    public void brokenVastGoesToTheChannelOnce() throws Exception {
        backend("PATCH", "/debug/ads", "{\"banners\": [{\"id\": \"pre1\", \"place\": \"pre_roll\", \"broken\": \"xml\"}]}");
        chooseAdChannel();
        assertTrue("the channel plays", waitFor(() -> playing(5), 10));
        assertNull(adTimer());
        assertEquals(0, hits("impression"));
        app.waitFor(3);                                       // the channel's restart after the break asks for none within the period
        assertEquals("no second break within the period", 1, Collections.frequency(impressions(), "request"));
    }
}
