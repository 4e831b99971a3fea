package ag.a24h.buy;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import ag.a24h._leanback.activities.MainActivity;
import ag.a24h._leanback.dialog.OfferDialog;
import ag.a24h._leanback.playback.PlaybackManagerFragment;
import ag.a24h.tools.AppDriver;
import org.junit.Test;

/** Job 3: the same web payment, marked paid by the test's own call, ends in payment_success and the film plays. */
public class PaidPurchaseTest extends BuyBase {

    @Test
    public void paidByTheTestEndsInSuccessAndPlays() throws Exception {
        paymentPage();
        backend("POST", "/debug/pay/" + lastTransaction().get("id").getAsString(), null);
        assertTrue(waitForActivity(MainActivity.class, 15));
        assertTrue(AppDriver.texts(), waitForText("Paid", 10));
        press("DPAD_CENTER");                          // the success text
        // the film goes to the player (the stand-in's clip lasts 4 s), then the card says "Watch"
        boolean played = false;
        for (int i = 0; i < 60 && !played; i++) {
            app.waitFor(0.25);
            played = PlaybackManagerFragment.isPlay();
        }
        assertTrue(played);
        assertFalse(OfferDialog.isShowing);
        assertTrue(AppDriver.texts(), waitForText("Watch", 30));   // the clip's 4 s run on the looper's clock, slow when busy
    }
}
