package ag.a24h.buy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import ag.a24h.R;
import ag.a24h.api.Message;
import ag.a24h.api.billing.CheckPurchase;
import ag.a24h.system.BillingWrapper;
import ag.common.tools.Vendor;
import ag.common.wrapper.SberWrapper;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;

/** Job 5: with use_google_play off there is no store: nothing is offered or granted by it; the vendor pay only on its device. */
public class StorePathTest extends BuyBase {

    @Test
    public void noStoreGrantsNothing() throws Exception {
        home();
        assertFalse(app.current().getResources().getBoolean(R.bool.use_google_play));
        BillingWrapper store = BillingWrapper.getInstance();
        assertFalse(store.isConnected());
        List<Object> seen = new ArrayList<>();
        store.querySubs("cinema_month", new BillingWrapper.Query() {
            public void onResult(List<com.android.billingclient.api.ProductDetails> list) { seen.add(list); }
            public void onFailed() { seen.add("failed"); }
        });
        store.launchPurchaseFlow(null, null, seen::add);
        store.queryUserPurchases(seen::add);
        assertEquals("[failed, [], []]", seen.toString());
        assertEquals(0, store.getPurchases().length);
        // the server's check for an earlier store purchase: refused here
        CheckPurchase.chek("2", new CheckPurchase.Loader() {
            public void onLoad(CheckPurchase c) { seen.add(c); }
            public void onError(int code, Message m) { seen.add(code); }
        });
        waitFor(() -> seen.size() > 3, 10);
        assertEquals(400, seen.get(3));
        // not the vendor's device (its SDK says so): no vendor pay
        assertFalse(SberWrapper.isSber());
        assertFalse(Vendor.isSberValue());
        // nothing was sent on to the backend as paid
        assertEquals(0, transactions().size());
    }
}
