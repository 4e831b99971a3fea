package ag.a24h.main;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import ag.a24h._leanback.activities.MainActivity;
import ag.a24h._leanback.activities.ProfileActivity;
import ag.a24h.api.models.settings.ParentalSettings;
import ag.a24h.tools.AppDriver;
import ag.common.tools.GlobalVar;
import android.app.Activity;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

/** Job 6: the profile picker from the menu; the PIN on a return to the app with an adult profile. */
public class ReturnPinTest extends MainScreenBase {

    /** The user leaves the app (home key) and comes back to it. */
    private void leaveAndReturn() throws Exception {
        ActivityController<? extends Activity> c = controller();
        c.pause().stop();
        app.waitFor(0.5);
        c.restart().resume().windowFocusChanged(true);
        app.waitFor(1);
    }

    @Test
    public void menuProfilePickerAndPinOnReturn() throws Exception {
        String token = signedIn("79990000002");
        // the account has a parental code
        backend("PATCH", "/v2/users/self?access_token=" + token, "{\"parental_code\":\"1234\"}");
        app.launch();
        assertTrue(waitForActivity(MainActivity.class, 20));
        assertTrue(waitForText("Night Signal", 10));
        app.waitFor(1);

        // menu -> the profile -> the picker; Back closes it
        press("BACK");
        assertTrue(waitForText("Exit", 5));
        app.waitFor(1);
        press("DPAD_UP", "DPAD_CENTER");
        assertTrue(AppDriver.texts(), waitForText("Choose a profile", 5));
        press("BACK");
        app.waitFor(2);
        assertFalse(AppDriver.texts().contains("Choose a profile"));

        // the settings switches: parental control on, "PIN on the profile" (kept on the device)
        GlobalVar.GlobalVars().setPrefBoolean("settings_restrictions_parent_controls", true);
        ParentalSettings.profileAccess(true, null);
        app.waitFor(1);
        assertTrue(ParentalSettings.profileAccess());

        // back to the app: the PIN; a wrong code keeps asking, the right one lets in
        leaveAndReturn();
        assertTrue(AppDriver.texts(), waitForText("Enter the PIN to restart the app", 5));
        press("1", "1", "1", "1");
        app.waitFor(1);
        assertTrue(AppDriver.texts().contains("Enter the PIN to restart the app"));
        press("1", "2", "3", "4");
        app.waitFor(2);
        assertFalse(AppDriver.texts().contains("Enter the PIN to restart the app"));
        assertTrue(app.current() instanceof MainActivity);

        // cancelling the PIN goes to the profile picker
        leaveAndReturn();
        assertTrue(waitForText("Enter the PIN to restart the app", 5));
        press("BACK");
        assertTrue(waitForActivity(ProfileActivity.class, 10));
    }
}
