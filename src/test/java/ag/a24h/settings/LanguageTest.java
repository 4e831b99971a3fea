/*
 * Picks Russian on the settings dialog's Language page with remote keys, then checks that the
 * dialog has closed and that the current activity's first locale is Russian.
 */
package ag.a24h.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import ag.a24h._leanback.settings.SettingsGlobalDialog;
import ag.a24h.tools.AppDriver;
import org.junit.Test;

/** Job 2: another interface language from the network's list: the dialog closes and the app reloads in it. */
public class LanguageTest extends SettingsBase {

    @Test
    public void languageChangeReloadsInIt() throws Exception {
        home();
        openSettings();
        entry("Language");
        assertTrue(AppDriver.texts(), AppDriver.texts().contains("English  ✓"));
        press("DPAD_CENTER");
        assertEquals("Русский", focused());
        press("DPAD_CENTER");
        // Lets three seconds of real and looper time pass so that the reload can finish before the
        // checks.
        app.waitFor(3);
        assertFalse(SettingsGlobalDialog.IsShow());
        assertEquals("ru", app.current().getResources().getConfiguration().getLocales().get(0).getLanguage());
    }
}
