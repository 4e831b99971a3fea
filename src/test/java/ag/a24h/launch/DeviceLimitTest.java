package ag.a24h.launch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ag.a24h.DeviceActivity;
import ag.a24h._leanback.activities.ProfileActivity;
import ag.a24h.tools.AppDriver;
import android.app.Activity;
import org.junit.Test;

/** Job 2: the account is at its device limit (POST devices answers 400): DeviceActivity lists them, one is removed, the start goes on. */
public class DeviceLimitTest extends LaunchTest {
    @Test
    public void deviceLimitOpensDeviceListAndGoesOnAfterRemoval() throws Exception {
        String token = signedIn(ANNA);
        for (String n : new String[]{"Kitchen", "Bedroom"})
            backend("POST", "/v2/users/self/devices?access_token=" + token, "{\"name\":\"" + n + "\",\"serial\":\"" + n + "\"}");
        backend("PATCH", "/debug/network", "{\"device_limit\":2}");
        app.launch();
        assertTrue(waitForActivity(DeviceActivity.class, 15));
        Activity devices = app.current();
        assertTrue(AppDriver.texts(), waitForText("Remove: Bedroom", 5) && AppDriver.texts().contains("Remove: Kitchen"));
        app.key("DPAD_CENTER");                                        // removes the first device
        for (int i = 0; i < 20 && !devices.isFinishing(); i++) app.waitFor(0.25);
        assertTrue(AppDriver.texts(), waitForActivity(ProfileActivity.class, 15));
        assertEquals(2, user(ANNA).get("devices").getAsInt());        // one removed, this TV took the freed place
    }
}
