package ag.a24h.launch;

import static org.junit.Assert.assertTrue;

import ag.a24h.tools.AppDriver;
import org.junit.Test;

/** Job 3: a device clock 10 minutes behind the server's shows TimeErrorDialog. */
public class TimeCheckTest extends LaunchTest {
    @Test
    public void clockSkewShowsTimeError() throws Exception {
        signedIn(ANNA);
        backend("PATCH", "/debug/clock", "{\"skew_sec\":600}");
        app.launch();
        assertTrue(AppDriver.texts(), waitForText("Wrong time on the device", 15));
    }
}
