package ag.a24h.launch;

import static org.junit.Assert.assertTrue;

import ag.a24h.Login2Activity;
import ag.a24h.tools.AppDriver;
import androidx.preference.PreferenceManager;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** Job 1/4 error path: a kept token the backend no longer knows (401) is dropped and the start goes to sign-in, not a stuck splash. */
public class StaleTokenTest extends LaunchTest {
    @Test
    public void unknownTokenLeadsToSignIn() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("token", "expired").commit();
        app.launch();
        assertTrue(AppDriver.texts(), waitForLine("Skip", 15));
        app.key("DPAD_CENTER");
        assertTrue(AppDriver.texts(), waitForText("Enter your phone number", 5));
        assertTrue(app.current() instanceof Login2Activity);
    }
}
