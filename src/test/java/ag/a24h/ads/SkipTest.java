package ag.a24h.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The skip rule: a percent skip offset (VAST "50%") offers the skip at half the ad; the skip button does nothing before it, skips after it. */
public class SkipTest extends AdsBase {

    @Test
    public void percentOffsetSkipsFromItsPoint() throws Exception {
        backend("PATCH", "/debug/ads", "{\"banners\": [{\"id\": \"pre1\", \"place\": \"pre_roll\", \"duration\": 4, \"skip_offset\": \"50%\"}]}");
        chooseAdChannel();
        assertTrue(waitFor(() -> adTimer() != null && hitsOr0("start") == 1, 8));
        press("DPAD_CENTER");                                 // too early: the ad goes on
        assertNotNull(adTimer());
        assertEquals(0, hits("skip"));
        assertTrue("skip offered", waitFor(() -> adTimer() != null && "Skip".contentEquals(adTimer().getText()), 12));
        press("DPAD_CENTER");
        assertTrue("the channel plays after the skip", waitFor(() -> playing(5), 10));
        assertEquals(1, hits("skip"));
        assertEquals(0, hits("complete"));
    }
}
