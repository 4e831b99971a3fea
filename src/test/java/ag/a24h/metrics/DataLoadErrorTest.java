package ag.a24h.metrics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ag.a24h._leanback.activities.MainActivity;
import ag.a24h.api.models.Library;
import ag.a24h.main.MainScreenBase;
import ag.a24h.tools.AppDriver;
import org.junit.Test;

/** The start's data load: a call failing with an error other than 0/504 counts as done, and the app starts only when every call is done. */
public class DataLoadErrorTest extends MainScreenBase {

    @Test
    public void failedCallCountsOnceAndStartWaitsForTheLast() throws Exception {
        signedIn("79990000002");
        backend("PATCH", "/debug/fault", "{\"path\": \"/v2/packets\", \"status\": 500, \"delay_ms\": 1500}");
        backend("PATCH", "/debug/fault", "{\"path\": \"/v2/libraries\", \"delay_ms\": 5000}");
        app.launch();
        assertTrue(waitForActivity(MainActivity.class, 30));
        assertEquals("Stub Cinema", Library.getLibraries().length == 0 ? "(not loaded)" : Library.getLibraries()[0].title);
        assertTrue(AppDriver.texts(), waitForText("Night Signal", 10));
    }
}
