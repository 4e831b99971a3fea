package ag.a24h.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.List;
import org.junit.Test;

/** Job 1: a channel with a pre-roll shows the ad first (timer, then the skip offer), its trackers fire once each, then the channel plays. */
public class PreRollTest extends AdsBase {

    @Test
    public void preRollPlaysBeforeTheChannel() throws Exception {
        chooseAdChannel();
        assertTrue("the ad player shows", waitFor(() -> adTimer() != null, 8));
        assertFalse(playing(5));
        assertTrue("skip offered after its offset (1 s)", waitFor(() -> adTimer() != null && "Skip".contentEquals(adTimer().getText()), 12));
        assertTrue("the channel plays after the ad", waitFor(() -> playing(5), 15));
        assertNull(adTimer());
        for (String e : new String[]{"impression", "creativeView", "start", "firstQuartile", "midpoint", "thirdQuartile", "complete"})
            assertEquals(e, 1, hits(e));
        assertEquals(0, hits("skip"));
        List<String> m = impressions();
        assertTrue(m.toString(), m.contains("request") && m.contains("Impression") && m.contains("complete"));
    }
}
