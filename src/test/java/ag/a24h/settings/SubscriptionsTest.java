/*
 * Walks the settings' subscription flows against the test backend: the product list with prices
 * and no active row, the offer dialog a product opens, the tariff page, and a packet page reached
 * by deep link. On that packet page, Subscribe leads through the payment-system page to a card
 * payment page, and the backend's newest transaction stays unpaid.
 */
package ag.a24h.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import ag.a24h._leanback.activities.PaymentActivity;
import ag.a24h._leanback.dialog.OfferDialog;
import ag.a24h.settings2.Settings2Activity;
import ag.a24h.tools.AppDriver;
import android.content.Intent;
import android.net.Uri;
import com.google.gson.JsonObject;
import org.junit.Test;

/** Job 3: the subscriptions page lists the backend's products (none active) and hands on to the buying flows. */
public class SubscriptionsTest extends SettingsBase {

    /**
     * Starts the settings activity for a result from the current activity, with the page number as
     * its "page" extra, then waits up to five seconds for it and one more for its content.
     */
    private void page(int id) throws Exception {
        app.current().startActivityForResult(new Intent(app.current(), ag.system.ActivityManager.settingsActivity).putExtra("page", id), 1);
        assertTrue(waitForActivity(Settings2Activity.class, 5));
        app.waitFor(1);
    }

    @Test
    public void subscriptionsHandOnToBuying() throws Exception {
        home();
        openSettings();
        entry("Subscriptions");
        press("DPAD_CENTER");
        assertTrue(AppDriver.texts(), waitForText("Cinema  399.00 ₽", 5));
        String t = AppDriver.texts();
        assertTrue(t, t.contains("Buy: Night Signal  349.00 ₽") && t.contains("Kids Plus  149.00 ₽"));
        assertFalse(t, t.contains("Active subscription"));                 // none active: no such row
        press("DPAD_RIGHT");
        assertEquals("Cinema  399.00 ₽", focused());
        press("DPAD_CENTER");                                               // on to the offer
        assertTrue(AppDriver.texts(), waitForText("Cinema for 1 mo", 10));
        assertTrue(OfferDialog.isShowing);
        press("DPAD_LEFT");
        app.waitFor(2);
        assertFalse(OfferDialog.isShowing);
        press("BACK", "BACK");
        app.waitFor(1);
        // the tariff page: nothing active
        page(201);
        assertTrue(AppDriver.texts(), waitForText("No active subscriptions", 5));
        press("BACK");
        app.waitFor(1);
        // a packet's page (from the packets list): Subscribe goes on to the payment systems, then the payment page
        controller().newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("24tv://ag.a24h/packets")));
        assertTrue(AppDriver.texts(), waitForText("Cinema for 399.00", 10));
        press("DPAD_DOWN", "DPAD_CENTER");
        assertTrue(AppDriver.texts(), waitForText("Channels: 2", 5));
        press("DPAD_CENTER");
        assertTrue(AppDriver.texts(), waitForText("Package Cinema", 5));
        assertEquals("Subscribe", focused());
        press("DPAD_CENTER");
        assertTrue(AppDriver.texts(), waitForText("Mobile phone", 5));
        // The payment-system page is the settings activity opened with page 300.
        assertEquals(300, app.current().getIntent().getIntExtra("page", 0));
        assertEquals("Bank card", focused());
        press("DPAD_CENTER");
        assertTrue(waitForActivity(PaymentActivity.class, 5));
        app.waitFor(2);
        // The newest transaction with an id carries the packet's 399 price and stays in progress,
        // since nothing pays it.
        JsonObject tx = lastTransaction();
        assertEquals(399, tx.get("amount").getAsDouble(), 0.001);
        assertEquals("in_progress", tx.get("status").getAsString());
    }
}
