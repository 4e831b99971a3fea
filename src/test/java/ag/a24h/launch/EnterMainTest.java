package ag.a24h.launch;

import static org.junit.Assert.assertTrue;

import ag.a24h._leanback.activities.MainActivity;
import ag.a24h._leanback.activities.ProfileActivity;
import ag.a24h.tools.AppDriver;
import androidx.preference.PreferenceManager;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** Jobs 6, 7: an adult profile under parental control asks the PIN; a wrong one keeps the screen, the right one loads the data and opens main. */
public class EnterMainTest extends LaunchTest {
    @Test
    public void adultProfileAsksPinThenLoadsDataAndOpensMain() throws Exception {
        // vera (parental code 1234; Vera adult, Mila child) on this TV, where parental control guards profiles
        String token = signedIn("79990000003");
        String id = backend("POST", "/v2/users/self/devices?access_token=" + token, "{\"name\":\"TV\",\"serial\":\"tv\"}").get("id").getAsString();
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("device_id_24h", id)
                .putBoolean("settings_restrictions_parent_controls", true).putBoolean("profileAccess", true).commit();
        app.launch();
        assertTrue(waitForActivity(ProfileActivity.class, 15));
        assertTrue(waitForLine("Mila", 5));
        focusTile("Vera");
        app.key("DPAD_CENTER");
        assertTrue(AppDriver.texts(), waitForText("Enter the PIN to open this profile", 5));
        typeDigits("1111");
        app.waitFor(2);
        assertTrue(app.current() instanceof ProfileActivity);
        typeDigits("1234");
        assertTrue(AppDriver.texts(), waitForActivity(MainActivity.class, 20));
    }
}
