package ag.a24h.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import ag.a24h.R;
import ag.a24h._leanback.activities.PaymentActivity;
import ag.a24h.tools.AppDriver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import com.google.gson.JsonObject;
import org.junit.Test;

/** Job 4: the settings payment pages: a pay form, the amount with the balance, then its payment (card page, phone, QR), unpaid. */
public class PaymentPagesTest extends SettingsBase {

    /** The on-screen key with this label gets the focus (as the arrows would move it) and OK. */
    private void tap(String label) {
        ViewGroup grid = AppDriver.topWindow().findViewById(R.id.gridKeyboard);
        for (int i = 0; i < grid.getChildCount(); i++) {
            View key = grid.getChildAt(i);
            if (label.equals(((TextView) key.findViewById(R.id.name)).getText().toString())) {
                key.requestFocus();
                press("DPAD_CENTER");
                return;
            }
        }
        throw new AssertionError("no key " + label);
    }

    /** From the payment page's list: the pay form, the amount dialog with the balance, 150 and Continue. */
    private void topUp(String form) throws Exception {
        for (int i = 0; i < 3 && !form.equals(focused()); i++) press("DPAD_DOWN");
        assertEquals(form, focused());
        press("DPAD_CENTER");
        assertTrue(AppDriver.texts(), waitForText("Balance: 0.00 ₽", 5));
        View next = AppDriver.topWindow().findViewById(R.id.btnNext);
        assertFalse(next.isEnabled());                     // no amount yet
        for (String d : new String[]{"1", "5", "0"}) tap(d);
        press("DPAD_DOWN");
        assertTrue(next.isFocused());
        press("DPAD_CENTER");
        app.waitFor(2);
    }

    @Test
    public void paymentPagesStartUnpaidPayments() throws Exception {
        home();
        openSettings();
        entry("Payment");
        press("DPAD_CENTER");
        assertTrue(AppDriver.texts(), waitForText("QR code", 5));
        // card: the payment page for the amount
        topUp("Bank card");
        assertTrue(waitForActivity(PaymentActivity.class, 5));
        JsonObject tx = lastTransaction();
        assertEquals(150, tx.get("amount").getAsDouble(), 0.001);
        assertEquals("in_progress", tx.get("status").getAsString());
        press("BACK");                                     // left unpaid: back on the payment page
        assertTrue(AppDriver.texts(), waitForText("QR code", 5));
        assertEquals("Bank card", focused());
        // phone: the phone dialog for the amount
        topUp("Mobile phone");
        assertTrue(AppDriver.texts(), AppDriver.texts().contains("+7 (999) 000-00-02"));   // the account's number
        assertTrue(AppDriver.topWindow().findViewById(R.id.gridKeyboard).isShown());
        press("BACK", "BACK", "BACK");                      // the dialog, then the process and amount pages
        assertTrue(AppDriver.texts(), waitForText("QR code", 5));
        // QR: the code of a new transaction
        topUp("QR code");
        assertTrue(AppDriver.topWindow().findViewById(R.id.pay_image).isShown());
        tx = lastTransaction();
        assertEquals("qr", tx.get("pay_system").getAsString());
        assertEquals("in_progress", tx.get("status").getAsString());
    }
}
