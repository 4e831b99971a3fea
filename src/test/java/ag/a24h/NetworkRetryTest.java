package ag.a24h;

import static org.junit.Assert.assertTrue;

import ag.a24h.tools.AppDriver;
import android.os.Looper;
import java.time.Duration;
import org.junit.Test;
import org.robolectric.Shadows;

public class NetworkRetryTest extends AppTest {
    /** The network error dialog at start, left unanswered, closes itself after 60 s and the load repeats. */
    @Test
    public void unansweredNetworkErrorRetriesAfterAMinute() throws Exception {
        backend("PATCH", "/debug/fault", "{\"path\":\"/v2/users/self/network\",\"status\":500}");
        app.launch();
        assertTrue(AppDriver.texts(), waitForText("Retry", 10));
        backend("PATCH", "/debug/fault", "{\"path\":\"/v2/users/self/network\",\"status\":0}");
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertTrue(AppDriver.texts(), waitForText("Stub TV", 10));
    }
}
