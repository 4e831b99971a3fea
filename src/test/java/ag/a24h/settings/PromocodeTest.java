package ag.a24h.settings;

import static org.junit.Assert.assertTrue;

import ag.a24h._leanback.activities.MainActivity;
import ag.a24h.settings2.Settings2Activity;
import ag.a24h.tools.AppDriver;
import org.junit.Test;

/** Job 5: a wrong promo code, and an empty one, show the fail page; Close returns to the settings. */
public class PromocodeTest extends SettingsBase {

    @Test
    public void wrongOrEmptyCodeShowsFailPage() throws Exception {
        home();
        openSettings();
        entry("Promo code");
        press("DPAD_CENTER");
        press("A", "B", "C", "1", "DPAD_DOWN", "DPAD_CENTER");
        assertTrue(waitForActivity(Settings2Activity.class, 5));
        assertTrue(AppDriver.texts(), waitForText("Unknown promo code abc1", 5));
        press("DPAD_CENTER");
        assertTrue(waitForActivity(MainActivity.class, 5));
        // empty: the input cleared, Activate
        press("DPAD_UP");
        for (int i = 0; i < 4; i++) press("DEL");
        press("DPAD_DOWN", "DPAD_CENTER");
        assertTrue(waitForActivity(Settings2Activity.class, 5));
        assertTrue(AppDriver.texts(), waitForText("Unknown promo code", 5));
    }
}
