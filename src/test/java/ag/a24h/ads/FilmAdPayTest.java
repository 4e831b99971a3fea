package ag.a24h.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ag.a24h.tools.AppDriver;
import org.junit.Test;

/** Job 3 for films: the free film has only a play button, none of type pay; the ad's pay button opens the payment all the same, and leaving it resumes the ad. */
public class FilmAdPayTest extends AdsBase {

    @Test
    public void filmPayButtonOpensThePayment() throws Exception {
        backend("PATCH", "/debug/ads", "{\"allow_disable\": true}");
        watchPaperKites();
        assertTrue(waitFor(() -> adTimer() != null, 8));
        int windows = AppDriver.windows().size();
        press("DPAD_RIGHT");                                  // from the skip button to the pay button
        assertTrue(app.focus(), app.focus().contains("#payment"));
        press("DPAD_CENTER");
        assertTrue("the payment opens over the ad", waitFor(() -> AppDriver.windows().size() > windows, 5));
        assertEquals(1, hits("pause"));
        press("BACK");
        assertTrue("the ad resumes", waitFor(() -> hitsOr0("resume") == 1, 5));
    }
}
