package ag.a24h.launch;

import static org.junit.Assert.assertTrue;

import ag.a24h._leanback.activities.MainActivity;
import ag.a24h.tools.AppDriver;
import com.google.gson.JsonElement;
import org.junit.Test;

/** Job 4: where the network allows guests, the first-time slides' "Skip" signs in as this device's guest and goes on to main. */
public class GuestTest extends LaunchTest {
    @Test
    public void slidesSkipSignsInAsGuest() throws Exception {
        backend("PATCH", "/debug/network", "{\"is_guest_allowed\":true}");
        app.launch();
        assertTrue(AppDriver.texts(), waitForLine("Skip", 10));
        app.key("DPAD_DOWN");                                          // Sign in, Skip
        for (int i = 0; i < 5 && shows("Skip"); i++) app.key("DPAD_CENTER");   // Skip leafs through the slides
        assertTrue(AppDriver.texts(), waitForActivity(MainActivity.class, 25));
        boolean guest = false;
        for (JsonElement u : state().getAsJsonArray("users")) guest |= u.getAsJsonObject().get("is_guest").getAsBoolean();
        assertTrue(guest);
    }
}
