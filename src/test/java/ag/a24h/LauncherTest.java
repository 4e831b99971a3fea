package ag.a24h;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import org.junit.Test;

public class LauncherTest extends AppTest {
    /** The TV starts the manifest's launcher: Login2Activity, its splash with the version and the backend's support line. */
    @Test
    public void launcherFromManifestShowsSplashWithNetworkSupport() throws Exception {
        Activity a = app.launch();
        assertEquals(Login2Activity.class, a.getClass());
        assertTrue(ag.a24h.tools.AppDriver.texts(), waitForText("1.10", 3));
        assertTrue(waitForText("+7 800 000-00-00", 5));
    }
}
