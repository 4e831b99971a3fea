package ag.a24h.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import ag.a24h.tools.AppDriver;
import org.junit.Test;

/** Job 3: the ad's pay button (ads that may be switched off) pauses the ad and opens the channel's payment; leaving it resumes the ad. */
public class AdPayTest extends AdsBase {

    @Test
    public void payButtonOpensThePayment() throws Exception {
        backend("PATCH", "/debug/ads", "{\"allow_disable\": true}");
        chooseAdChannel();
        assertTrue(waitFor(() -> adTimer() != null, 8));
        int windows = AppDriver.windows().size();
        press("DPAD_RIGHT");                                  // from the skip button to the pay button
        assertTrue(app.focus(), app.focus().contains("#payment"));
        press("DPAD_CENTER");
        app.waitFor(2);
        assertEquals(1, hits("pause"));
        assertTrue("the payment opens over the ad", AppDriver.windows().size() > windows);
        assertTrue(app.focus(), app.focus().contains("#pay_cancel"));   // the channel is in no packet: no tariffs, Close
        press("BACK");
        app.waitFor(1);
        assertEquals(1, hits("resume"));
        assertNotNull(adTimer());
    }
}
