package ag.a24h.metrics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ag.a24h.main.MainScreenBase;
import org.junit.Test;
import org.robolectric.shadows.ShadowBuild;

/** A device model with a space in its name: the ad impression metrics still arrive, signed, with the same device id as the events. */
public class AdImpressionTest extends MainScreenBase {

    @Test
    public void modelWithSpaceKeepsImpressionsAndDeviceId() throws Exception {
        ShadowBuild.setModel("TV Box");                       // before the launch; Robolectric resets Build after the test
        watchPaperKites();                                    // the free film's pre-roll
        assertTrue("impressions arrive", waitFor(() -> { try { return !calls("impression").isEmpty(); } catch (Exception e) { return false; } }, 10));
        String did = calls("event").get(0).get("did").getAsString();
        assertTrue(did, did.contains("TV Box"));
        assertEquals(did, calls("impression").get(0).get("did").getAsString());
    }
}
