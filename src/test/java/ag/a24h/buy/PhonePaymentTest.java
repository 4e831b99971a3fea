package ag.a24h.buy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import ag.a24h.R;
import ag.a24h.tools.AppDriver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import org.junit.Test;

/** Job 4: the phone pay system takes a number on its keyboard, refuses a short or empty one, and starts an unpaid payment. */
public class PhonePaymentTest extends BuyBase {

    /** The on-screen key with this label gets the focus (as the arrows would move it) and OK. */
    private void tap(String label) {
        ViewGroup grid = AppDriver.topWindow().findViewById(R.id.gridKeyboard);
        for (int i = 0; i < grid.getChildCount(); i++) {
            View key = grid.getChildAt(i);
            TextView name = key.findViewById(R.id.name);
            if (label.equals(name.getText().length() == 0 ? "DEL" : name.getText().toString())) {   // DEL: an icon
                key.requestFocus();
                press("DPAD_CENTER");
                return;
            }
        }
        throw new AssertionError("no key " + label);
    }

    private View next() {
        return AppDriver.topWindow().findViewById(R.id.btnNext);
    }

    @Test
    public void phonePaymentTakesANumber() throws Exception {
        offer();
        press("DPAD_DOWN", "DPAD_CENTER");
        assertTrue(waitForText("Pay 349.00 ₽ by phone: tvod Buy: Night Signal", 5));
        assertTrue(AppDriver.texts(), AppDriver.texts().contains("+7 (999) 000-00-02"));   // the account's number
        assertTrue(next().isEnabled());
        for (int i = 0; i < 10; i++) tap("DEL");
        assertFalse(next().isEnabled());                  // empty: refused
        for (String d : "99912".split("")) tap(d);
        assertFalse(next().isEnabled());                  // short: refused
        for (String d : "34567".split("")) tap(d);
        assertTrue(next().isEnabled() && next().isFocused());
        press("DPAD_CENTER");
        assertTrue(AppDriver.texts(), waitForText("Waiting for payment", 10));
        assertEquals("79991234567", lastTransaction().get("phone").getAsString());
        assertTrue(AppDriver.texts(), AppDriver.texts().contains("+7 800 000-00-00"));     // the support phone
        // closed unpaid and opened again: its keyboard comes back
        press("BACK");
        app.waitFor(1);
        assertEquals(1f, AppDriver.topWindow().findViewById(R.id.base_main_view).getAlpha(), 0f);   // the offer shows again
        press("DPAD_CENTER");
        assertTrue(waitForText("Pay 349.00 ₽ by phone: tvod Buy: Night Signal", 5));
        assertTrue(AppDriver.topWindow().findViewById(R.id.gridKeyboard).isShown());
        assertEquals("in_progress", lastTransaction().get("status").getAsString());
    }
}
