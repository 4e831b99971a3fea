package ag.a24h.buy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import ag.a24h._leanback.dialog.OfferDialog;
import ag.a24h.settings2.Settings2Activity;
import ag.a24h.tools.AppDriver;
import android.content.Intent;
import android.net.Uri;
import org.junit.Test;

/** Job 2: a packet is offered from a channel not bought, and from the packets list with its subscribe button. */
public class PacketTest extends BuyBase {

    @Test
    public void packetOffersItsSubscription() throws Exception {
        home();
        // "On air now": Cinema One comes with the Cinema packet only
        press("DPAD_DOWN", "DPAD_RIGHT", "DPAD_RIGHT", "DPAD_RIGHT");
        assertEquals("Cinema One", focusedCard());
        press("DPAD_CENTER");
        assertTrue(AppDriver.texts(), waitForText("Cinema  399.00 ₽", 10));
        press("DPAD_CENTER");
        assertTrue(AppDriver.texts(), waitForText("Cinema for 1 mo", 10));
        String texts = AppDriver.texts();
        assertTrue(texts, texts.contains("svod") && texts.contains("Price: 399.00 ₽") && texts.contains("Next payment "));
        assertTrue(texts, texts.contains("Bank card") && texts.contains("Mobile phone"));
        press("DPAD_LEFT");                                // closes the offer: nothing bought
        app.waitFor(2);
        assertFalse(OfferDialog.isShowing);
        press("BACK");
        app.waitFor(1);
        // the packets list (a "packets" link opens it on the home page); a packet shows its terms and subscribes
        controller().newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("24tv://ag.a24h/packets")));
        assertTrue(AppDriver.texts(), waitForText("Cinema for 399.00", 10));
        assertTrue(AppDriver.texts(), AppDriver.texts().contains("Basic: 299.00"));
        press("DPAD_DOWN", "DPAD_CENTER");
        assertTrue(AppDriver.texts(), waitForText("Channels: 2", 5));
        assertTrue(AppDriver.texts(), AppDriver.texts().contains("/ 1\u00a0month"));
        press("DPAD_CENTER");                              // Subscribe: on to the packet's payment page
        assertTrue(waitForActivity(Settings2Activity.class, 5));
        assertEquals(202, app.current().getIntent().getIntExtra("page", 0));
        assertTrue(AppDriver.texts(), waitForText("Package Cinema", 5));
    }
}
