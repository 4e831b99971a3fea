package ag.a24h.buy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ag.a24h.tools.AppDriver;
import android.content.Intent;
import android.net.Uri;
import org.junit.Test;

/** Job 2, the promo code: a link opens the promo dialog with its code and sends it; an unknown code gives nothing. */
public class PromoCodeTest extends BuyBase {

    @Test
    public void unknownPromoCodeIsRefused() throws Exception {
        home();
        controller().newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("24tv://ag.a24h/enter_promo_key?value=SPRING&start=true")));
        assertTrue(AppDriver.texts(), waitForText("Unknown promo code SPRING", 10));
        var state = backend("GET", "/debug/state", null).getAsJsonArray("transactions");
        assertEquals(0, state.get(state.size() - 1).getAsJsonObject().getAsJsonObject("_summary").getAsJsonArray("subscriptions").size());
    }
}
