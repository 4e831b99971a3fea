package ag.a24h.buy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import ag.a24h._leanback.activities.MainActivity;
import ag.a24h._leanback.activities.PaymentActivity;
import ag.a24h._leanback.dialog.OfferDialog;
import ag.a24h._leanback.activities.fragments.content.ContentFragment;
import ag.a24h.tools.AppDriver;
import org.junit.Test;

/** Job 1, one pay system: the offer goes straight to its payment page; paid by the test, the film is bought. */
public class OnePayTest extends BuyBase {

    @Test
    public void singlePaySystemGoesStraightToPay() throws Exception {
        home();
        press("DPAD_DOWN", "DPAD_DOWN", "DPAD_RIGHT", "DPAD_RIGHT", "DPAD_RIGHT");
        assertEquals("Cold Light", focusedCard());
        press("DPAD_CENTER");
        assertTrue(waitForTop(ContentFragment.class, 10));
        assertTrue(AppDriver.texts(), waitForText("Buy from 129 ₽", 10));
        app.waitFor(1);
        press("DPAD_CENTER");
        assertTrue(AppDriver.texts(), waitForText("Rent: Cold Light  129.00 ₽", 10));
        press("DPAD_CENTER");                              // the rent is sold by card only
        assertTrue(waitForActivity(PaymentActivity.class, 10));
        app.waitFor(2);
        backend("POST", "/debug/pay/" + lastTransaction().get("id").getAsString(), null);
        assertTrue(waitForActivity(MainActivity.class, 15));
        assertTrue(AppDriver.texts(), waitForText("Paid", 10));
        assertFalse(OfferDialog.isShowing);                // the single-pay dialog closed on the success
        press("DPAD_CENTER");                              // the bought film plays (the clip lasts 4 s), then the card
        assertTrue(AppDriver.texts(), waitForText("Watch", 20));
    }
}
