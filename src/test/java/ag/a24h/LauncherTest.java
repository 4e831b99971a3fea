package ag.a24h;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ag.a24h.tools.AppDriver;
import android.app.Activity;
import org.junit.Test;

public class LauncherTest extends AppTest {
    /** The TV starts the manifest's launcher: Login2Activity's splash with its version, then the backend's provider. */
    @Test
    public void launcherFromManifestShowsSplashWithVersionAndProvider() throws Exception {
        Activity a = app.launch();
        assertEquals(Login2Activity.class, a.getClass());
        assertTrue(AppDriver.texts(), AppDriver.texts().contains("Version 1.10 (1)"));
        assertTrue(AppDriver.texts(), waitForText("Stub TV", 5));
    }
}
