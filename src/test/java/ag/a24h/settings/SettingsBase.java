package ag.a24h.settings;

import static org.junit.Assert.assertTrue;

import ag.a24h.main.MainScreenBase;
import ag.a24h.tools.AppDriver;
import android.view.View;
import android.widget.TextView;

/** Helpers of the settings tests: the settings dialog from the side menu, its entries, the focused text. */
public abstract class SettingsBase extends MainScreenBase {

    /** From the home page: Back opens the side menu, its Settings entry opens the settings dialog. */
    protected void openSettings() throws Exception {
        press("BACK");
        assertTrue(AppDriver.texts(), waitForText("Exit", 5));
        app.waitFor(1);
        press("DPAD_DOWN", "DPAD_DOWN", "DPAD_DOWN", "DPAD_DOWN", "DPAD_CENTER");
        app.waitFor(1);
    }

    /** Moves down the dialog's menu to an entry (its page shows on the right). */
    protected void entry(String name) throws Exception {
        for (int i = 0; i < 9 && !name.equals(focused()); i++) press("DPAD_DOWN");
        assertTrue(name + " <> " + focused(), name.equals(focused()));
        app.waitFor(1);
    }

    protected static String focused() {
        View f = AppDriver.topWindow().findFocus();
        return f instanceof TextView ? ((TextView) f).getText().toString() : null;
    }

    /** The backend's newest transaction. */
    protected com.google.gson.JsonObject lastTransaction() throws Exception {
        com.google.gson.JsonObject last = null;
        for (var e : backend("GET", "/debug/state", null).getAsJsonArray("transactions"))
            if (e.getAsJsonObject().has("id")) last = e.getAsJsonObject();
        return last;
    }
}
