package ag.a24h.buy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ag.a24h.tools.AppDriver;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** Job 1, the balance check: with money on the balance the offer asks to pay from it, and paying buys the film. */
public class BalancePaymentTest extends BuyBase {

    @Test
    public void enoughBalancePaysFromIt() throws Exception {
        // the balance grows only by a paid top-up: the test's own call pays one of 400
        String token = signedIn("79990000002");
        String tx = backend("POST", "/v2/users/self/accounts/1002/payforms/short_url?amount=400&access_token=" + token, null)
                .get("transaction_id").getAsString();
        backend("POST", "/debug/pay/" + tx, null);
        purchases();
        press("DPAD_CENTER");
        assertTrue(AppDriver.texts(), waitForText("Pay 349 from the balance (400)", 10));
        press("DPAD_CENTER");                          // Pay
        // the paid message, seen in its dialog as it shows, not only while it stays on the screen
        assertTrue(AppDriver.texts(), waitFor(() -> ShadowDialog.getShownDialogs().stream()
                .anyMatch(d -> AppDriver.texts(d.getWindow().getDecorView()).contains("Buy: Night Signal is paid")), 10));
        if (AppDriver.texts().contains("Buy: Night Signal is paid")) press("DPAD_CENTER");   // its OK, while it shows
        assertTrue(AppDriver.texts(), waitForText("Watch", 30));   // the clip's 4 s run on the looper's clock, slow when busy
        assertEquals(51, backend("GET", "/v2/users/self/balance?access_token=" + token, null).get("balance").getAsInt());
    }
}
