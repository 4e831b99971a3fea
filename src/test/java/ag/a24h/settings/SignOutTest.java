package ag.a24h.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ag.a24h.Login2Activity;
import org.junit.Test;

/** Job 7: Exit, sign out: the backend forgets the device and the sign-in screen shows. */
public class SignOutTest extends SettingsBase {

    /** The devices the backend knows for the account. */
    private int devices() throws Exception {
        for (com.google.gson.JsonElement u : backend("GET", "/debug/state", null).getAsJsonArray("users"))
            if (u.toString().contains("79990000002")) return u.getAsJsonObject().get("devices").getAsInt();
        return -1;
    }

    @Test
    public void signOutReturnsToLogin() throws Exception {
        home();
        assertEquals(1, devices());
        openSettings();
        entry("Exit");
        press("DPAD_CENTER", "DPAD_CENTER");
        assertTrue(waitForActivity(Login2Activity.class, 10));
        assertEquals("", androidx.preference.PreferenceManager.getDefaultSharedPreferences(
                org.robolectric.RuntimeEnvironment.getApplication()).getString("token", ""));
        assertEquals(0, devices());
    }
}
