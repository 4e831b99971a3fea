package ag.a24h.settings;

import static org.junit.Assert.assertTrue;

import ag.a24h._leanback.activities.MainActivity;
import ag.a24h.settings2.Settings2Activity;
import ag.a24h.tools.AppDriver;
import android.content.Intent;
import org.junit.Test;

/** Job 8: a guest asking for the payment page of the settings activity gets the "register?" confirm. */
public class GuestGateTest extends SettingsBase {

    @Test
    public void guestPaymentPageAsksToRegister() throws Exception {
        backend("PATCH", "/debug/network", "{\"is_guest_allowed\":true}");
        app.launch();
        assertTrue(AppDriver.texts(), waitForText("Skip", 10));
        app.key("DPAD_DOWN");
        for (int i = 0; i < 5 && AppDriver.texts().contains("Skip"); i++) app.key("DPAD_CENTER");
        assertTrue(waitForActivity(MainActivity.class, 25));
        app.waitFor(2);
        // as a deep link or the restrictions page open it: the settings activity with its page
        app.current().startActivityForResult(new Intent(app.current(), ag.system.ActivityManager.settingsActivity).putExtra("page", 3), 1);
        assertTrue(waitForActivity(Settings2Activity.class, 5));
        assertTrue(AppDriver.texts(), waitForText("Do you want to sign in?", 5));
        assertTrue(!AppDriver.texts().contains("Bank card"));
    }
}
