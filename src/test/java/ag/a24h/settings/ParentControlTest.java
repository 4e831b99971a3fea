package ag.a24h.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import ag.a24h._leanback.activities.ProfileActivity;
import ag.a24h._leanback.settings.SettingsGlobalDialog;
import ag.a24h.api.Users;
import ag.a24h.settings2.Settings2Activity;
import ag.a24h.tools.AppDriver;
import com.google.gson.JsonArray;
import org.junit.Test;

/** Job 6: restrictions and parental control: a PIN set and turned on, sent by SMS; then settings ask for it. */
public class ParentControlTest extends SettingsBase {

    /** The name of the focused restrictions row. */
    private static String row() {
        android.view.View f = AppDriver.topWindow().findFocus();
        android.widget.TextView t = f == null ? null : f.findViewById(ag.a24h.R.id.name);
        return t == null ? null : t.getText().toString();
    }

    @Test
    public void pinTurnedOnGuardsSettings() throws Exception {
        home();
        openSettings();
        entry("Restrictions");
        press("DPAD_CENTER");
        assertEquals("Profile restrictions", row());
        press("DPAD_DOWN");
        assertEquals("Parental control", row());
        press("DPAD_CENTER");
        assertTrue(app.current() + AppDriver.texts(), waitForActivity(Settings2Activity.class, 5));
        assertTrue(AppDriver.texts(), waitForText("Turn parental control on", 5));
        // no PIN yet: turning on asks a new one and keeps it on the account
        press("DPAD_CENTER");
        assertTrue(AppDriver.texts(), waitForText("Enter a new PIN", 5));
        press("4", "3", "2", "1");
        assertTrue(AppDriver.texts(), waitForText("Turn parental control off", 5));
        assertEquals("4321", Users.user.parental_code);
        // the PIN by SMS
        press("DPAD_DOWN", "DPAD_DOWN", "DPAD_CENTER");
        assertTrue(AppDriver.texts(), waitForText("The parental code was sent", 5));
        JsonArray sms = backend("GET", "/debug/state", null).getAsJsonArray("sms");
        assertEquals("4321", sms.get(sms.size() - 1).getAsJsonObject().get("code").getAsString());
        press("BACK");
        assertTrue(waitForActivity(ag.a24h._leanback.activities.MainActivity.class, 5));
        app.waitFor(1);
        // "Ask the PIN for settings" on, then the dialog closes
        assertEquals("Parental control", row());
        press("DPAD_DOWN", "DPAD_DOWN", "DPAD_DOWN", "DPAD_DOWN", "DPAD_DOWN", "DPAD_DOWN");
        assertEquals("Ask the PIN for settings", row());
        press("DPAD_CENTER");
        assertTrue(ag.a24h.api.models.settings.ParentalSettings.settingsAccess());
        press("BACK", "BACK");
        assertFalse(SettingsGlobalDialog.IsShow());
        // opening settings asks the PIN: a wrong one is refused, the right one opens them
        openSettings();
        assertTrue(AppDriver.texts(), waitForText("Enter the PIN", 5));
        assertFalse(SettingsGlobalDialog.IsShow());
        press("1", "1", "1", "1");
        app.waitFor(1);
        assertTrue(AppDriver.texts().contains("Enter the PIN") && AppDriver.texts().contains("Wrong PIN"));
        assertFalse(SettingsGlobalDialog.IsShow());
        press("4", "3", "2", "1");
        app.waitFor(2);
        assertFalse(AppDriver.texts(), AppDriver.texts().contains("Enter the PIN") || AppDriver.texts().contains("Wrong PIN"));
        assertTrue(SettingsGlobalDialog.IsShow());
        // Restrictions -> Profile restrictions -> its button: the profile screen (one profile, no add tile while
        // settings ask the PIN) opens nothing by itself
        entry("Restrictions");
        press("DPAD_CENTER");
        assertEquals("Profile restrictions", row());
        press("DPAD_CENTER");
        assertTrue(app.current() + AppDriver.texts(), waitForActivity(Settings2Activity.class, 5));
        app.waitFor(1);
        press("DPAD_CENTER");
        assertTrue(app.current() + AppDriver.texts(), waitForActivity(ProfileActivity.class, 5));
        assertTrue(AppDriver.texts(), waitForText("Boris", 5));
        waitForText("Enter the PIN", 2);
        assertFalse(AppDriver.texts(), AppDriver.texts().contains("Enter the PIN"));
    }
}
