package ag.a24h.buy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ag.a24h.R;
import ag.a24h.tools.AppDriver;
import android.widget.ImageView;
import org.junit.Test;

/** Job 1: a film's buy button shows the offer with the backend's tariff, price and pay systems, and its QR code. */
public class FilmOfferTest extends BuyBase {

    @Test
    public void buyButtonShowsTheOffer() throws Exception {
        offer();
        String texts = AppDriver.texts();
        assertTrue(texts, texts.contains("Buy: Night Signal for 100 y"));
        assertTrue(texts, texts.contains("Bank card") && texts.contains("Mobile phone"));
        // the first qrcode pay system is drawn inline from its transaction
        ImageView qr = AppDriver.topWindow().findViewById(R.id.qrcode);
        for (int i = 0; i < 20 && qr.getDrawable() == null; i++) app.waitFor(0.5);
        assertTrue(qr.getDrawable() != null);
        assertEquals("in_progress", lastTransaction().get("status").getAsString());
    }
}
