package ag.a24h.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import ag.a24h._leanback.activities.MainActivity;
import ag.a24h._leanback.settings.SettingsGlobalDialog;
import ag.a24h.tools.AppDriver;
import org.junit.Test;

/** Job 1: the settings dialog from the side menu, each entry showing its page; Back closes it. */
public class SettingsDialogTest extends SettingsBase {

    @Test
    public void menuOpensDialogWithItsPages() throws Exception {
        home();
        openSettings();
        assertTrue(SettingsGlobalDialog.IsShow());
        assertEquals("General", focused());
        String t = AppDriver.texts();
        for (String s : new String[]{"Subscriptions", "Payment", "Promo code", "Restrictions", "Language", "Support", "Account: +7 (999) 000-00-02"})
            assertTrue(s + " in " + t, t.contains(s));
        // each entry shows its page while the focus stays in the menu
        entry("Subscriptions");
        assertTrue(AppDriver.texts(), waitForText("Add subscription", 5));
        entry("Payment");
        assertTrue(AppDriver.texts(), waitForText("Bank card", 5));
        app.waitFor(1);
        assertEquals("Payment", focused());
        entry("Support");
        assertTrue(AppDriver.texts(), waitForText("+7 800 000-00-00", 5));
        entry("Exit");
        assertTrue(AppDriver.texts(), waitForText("Log out on this device", 5));
        // Back closes the dialog
        press("BACK");
        app.waitFor(1);
        assertFalse(SettingsGlobalDialog.IsShow());
        assertTrue(app.current() instanceof MainActivity);
    }
}
