package ag.a24h.buy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import ag.a24h.R;
import ag.a24h._leanback.activities.MainActivity;
import ag.a24h._leanback.dialog.OfferDialog;
import ag.a24h._leanback.playback.PlaybackManagerFragment;
import ag.a24h.tools.AppDriver;
import org.junit.Test;

/** Job 3: the card pay system opens the payment page; it ends unpaid, or paid only by the test's own call. */
public class WebPaymentTest extends BuyBase {

    @Test
    public void cancelledPaymentEndsUnpaid() throws Exception {
        paymentPage();
        String id = lastTransaction().get("id").getAsString();
        press("DPAD_CENTER");                          // OK on the form: the page submits, nothing is paid
        waitForText("Waiting for payment", 10);
        assertTrue(AppDriver.texts(), AppDriver.texts().contains("Waiting for payment"));
        press("BACK");
        assertTrue(waitForText("Do you want to cancel the payment?", 5));
        press("DPAD_CENTER");
        assertTrue(waitForActivity(MainActivity.class, 5));
        waitFor(() -> OfferDialog.isShowing, 5);
        assertTrue(OfferDialog.isShowing);              // back on the offer, nothing bought
        assertEquals(1f, AppDriver.topWindow().findViewById(R.id.base_main_view).getAlpha(), 0f);   // and it shows again
        press("DPAD_LEFT");
        app.waitFor(2);
        assertTrue(AppDriver.texts(), waitForText("Buy from 349 ₽", 5));
        assertFalse(PlaybackManagerFragment.isPlay());
        assertEquals("in_progress", backend("GET", "/debug/state", null).getAsJsonArray("transactions")
                .asList().stream().map(e -> e.getAsJsonObject()).filter(t -> id.equals(t.has("id") ? t.get("id").getAsString() : ""))
                .findFirst().get().get("status").getAsString());
    }
}
