package ag.a24h.launch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import ag.a24h._leanback.activities.MainActivity;
import ag.a24h._leanback.activities.ProfileActivity;
import androidx.preference.PreferenceManager;
import com.google.gson.JsonObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** Job 5: a signed-in account with one profile starts it directly (no profile screen), loads the data, opens main. */
public class StartTest extends LaunchTest {
    @Test
    public void singleProfileStartsMainDirectly() throws Exception {
        String token = signedIn("79990000002");                        // boris: one profile
        app.launch();
        assertTrue(waitForActivity(MainActivity.class, 25));
        assertFalse(ProfileActivity.class.isInstance(app.current()));
        // the device's saved settings carry its unique id (filled once when missing)
        String id = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).getString("device_id_24h", "");
        JsonObject device = null;
        for (int i = 0; i < 40; i++) {
            device = backend("GET", "/v2/users/self/devices/" + id + "?access_token=" + token, null);
            if (device.has("settings") && device.get("settings").isJsonObject()) break;
            app.waitFor(0.25);
        }
        assertEquals(device.toString(), device.get("serial").getAsString(),
                device.getAsJsonObject("settings").get("unique_id").getAsString());
    }
}
