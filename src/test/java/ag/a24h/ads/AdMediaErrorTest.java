package ag.a24h.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 2: an ad whose media does not play fires the VAST error URL once, not complete, and the channel plays. */
public class AdMediaErrorTest extends AdsBase {

    @Test
    public void brokenMediaFiresErrorAndGoesOn() throws Exception {
        backend("PATCH", "/debug/ads", "{\"banners\": [{\"id\": \"pre1\", \"place\": \"pre_roll\", \"broken\": \"media\"}]}");
        chooseAdChannel();
        assertTrue("the channel plays", waitFor(() -> playing(5), 15));
        assertEquals(1, hits("error"));
        assertEquals(0, hits("complete"));
    }
}
