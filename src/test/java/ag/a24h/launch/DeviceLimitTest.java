package ag.a24h.launch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ag.a24h.DeviceActivity;
import ag.a24h._leanback.activities.ProfileActivity;
import ag.a24h.tools.AppDriver;
import android.app.Activity;
import android.content.Intent;
import org.junit.Test;
import org.robolectric.Shadows;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** Job 2: the account is at its device limit (POST devices answers 400): DeviceActivity lists them, one is removed, the start goes on. */
public class DeviceLimitTest extends LaunchTest {
    @Test
    public void deviceLimitOpensDeviceListAndGoesOnAfterRemoval() throws Exception {
        String token = signedIn(ANNA);
        for (String n : new String[]{"Kitchen", "Bedroom"})
            backend("POST", "/v2/users/self/devices?access_token=" + token, "{\"name\":\"" + n + "\",\"serial\":\"" + n + "\"}");
        patch("/debug/network", "{\"device_limit\":2}", null);
        Activity launcher = app.launch();
        assertTrue(waitForActivity(DeviceActivity.class, 15));
        Activity devices = app.current();
        assertTrue(AppDriver.texts(), waitForText("Remove: Bedroom", 5) && AppDriver.texts().contains("Remove: Kitchen"));
        keys("DPAD_CENTER", "DPAD_CENTER");                            // the first key focuses the first device
        for (int i = 0; i < 20 && !devices.isFinishing(); i++) app.waitFor(0.25);
        assertEquals(1, user(ANNA).get("devices").getAsInt());
        // the system hands DeviceActivity's result back to the launcher (the test driver does not)
        Intent data = Shadows.shadowOf(devices).getResultIntent();
        ReflectionHelpers.callInstanceMethod(launcher, "onActivityResult", ClassParameter.from(int.class, 0),
                ClassParameter.from(int.class, Shadows.shadowOf(devices).getResultCode()), ClassParameter.from(Intent.class, data));
        assertTrue(AppDriver.texts(), waitForActivity(ProfileActivity.class, 15));
        assertEquals(2, user(ANNA).get("devices").getAsInt());        // this TV took the freed place
    }
}
