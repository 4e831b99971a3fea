package ag.a24h.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The skip rule for a clock skip offset with milliseconds (VAST "00:00:02.000"): the skip button does nothing before it, the skip is offered after it. */
public class ClockSkipTest extends AdsBase {

    @Test
    public void millisecondOffsetIsNotOfferedAtOnce() throws Exception {
        backend("PATCH", "/debug/ads", "{\"banners\": [{\"id\": \"pre1\", \"place\": \"pre_roll\", \"duration\": 4, \"skip_offset\": \"00:00:02.000\"}]}");
        chooseAdChannel();
        assertTrue(waitFor(() -> adTimer() != null && hitsOr0("start") == 1, 8));
        press("DPAD_CENTER");                                 // too early: the ad goes on
        assertNotNull("skipped before its offset", adTimer());
        assertEquals(0, hits("skip"));
        assertTrue("skip offered", waitFor(() -> adTimer() != null && "Skip".contentEquals(adTimer().getText()), 12));
    }
}
