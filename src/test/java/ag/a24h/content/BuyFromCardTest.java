/*
 * Signs in an account that owns nothing, opens Night Signal's card from the home rows and presses
 * its buy button. It checks that the payment dialog names the purchase and the Cinema packet.
 * After BACK, focus returns to the buy button and the backend's metadata for content 102 still
 * says not purchased.
 */
package ag.a24h.content;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import ag.a24h.tools.AppDriver;
import org.junit.Test;

public class BuyFromCardTest extends ContentBase {

    /** Job 5: the buy button of an unbought film opens its offers; closed unpaid, the card still says buy. */
    @Test
    public void buyOpensOffersAndStaysUnpaid() throws Exception {
        String token = signedIn("79990000002");
        home();
        toCard("Night Signal");
        press("DPAD_CENTER");
        card();
        // toButton compares the focused text exactly, so the label must include the price as
        // shown.
        toButton("Buy from 349 ₽");
        press("DPAD_CENTER");
        assertTrue(AppDriver.texts(), waitForText("Payment", 5));
        String t = AppDriver.texts();
        assertTrue(t, t.contains("Buy: Night Signal"));
        assertTrue(t, t.contains("Cinema"));
        press("BACK");
        app.waitFor(2);
        assertFalse(AppDriver.texts().contains("Payment"));
        assertEquals("Buy from 349 ₽", focusedText());
        assertFalse(backend("GET", "/v2/users/self/content_metadata/102?access_token=" + token, null).get("is_purchased").getAsBoolean());
    }
}
