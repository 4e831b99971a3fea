package ag.a24h.buy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import ag.a24h.R;
import ag.a24h._leanback.activities.PaymentActivity;
import ag.a24h._leanback.activities.fragments.content.ContentFragment;
import ag.a24h._leanback.dialog.OfferDialog;
import ag.a24h.main.MainScreenBase;
import ag.a24h.tools.AppDriver;
import ag.common.system.PaymentJSInterface;
import android.webkit.WebView;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

/** Helpers of the buying tests: from the home page to a film's offer, the backend's transactions. */
public abstract class BuyBase extends MainScreenBase {

    /** Home page, Night Signal's card, its buy button, the purchase "Buy: Night Signal": the offer. */
    protected void offer() throws Exception {
        purchases();
        press("DPAD_CENTER");
        assertTrue(AppDriver.texts(), waitForText("Price: 349.00 ₽", 10));
        assertTrue(OfferDialog.isShowing);
        app.waitFor(1);
    }

    /** The offer's "Bank card": the payment screen loads the bundled page, which gets the transaction's URL. */
    protected PaymentJSInterface paymentPage() throws Exception {
        offer();
        press("DPAD_CENTER");
        assertTrue(waitForActivity(PaymentActivity.class, 10));
        app.waitFor(2);
        WebView wb = app.current().findViewById(R.id.wb);
        // the page's part (Robolectric runs no script): it takes the URL and starts
        PaymentJSInterface page = (PaymentJSInterface) shadowOf(wb).getJavascriptInterface("android");
        JsonObject tx = lastTransaction();
        assertEquals(tx.get("full_url").getAsString(), page.getPaymentUrl());
        page.setStart();
        page.start();
        page.loadOk();
        return page;
    }

    /** The backend's transactions (newest last). */
    protected JsonArray transactions() throws Exception {
        JsonArray out = new JsonArray();
        for (var e : backend("GET", "/debug/state", null).getAsJsonArray("transactions"))
            if (e.getAsJsonObject().has("id")) out.add(e);
        return out;
    }

    protected JsonObject lastTransaction() throws Exception {
        JsonArray t = transactions();
        return t.get(t.size() - 1).getAsJsonObject();
    }

    /** Home page, Night Signal's card, its buy button: the purchases, "Buy: Night Signal" focused. */
    protected void purchases() throws Exception {
        home();
        press("DPAD_CENTER");
        assertTrue(waitForTop(ContentFragment.class, 10));
        assertTrue(AppDriver.texts(), waitForText("Buy from 349 ₽", 10));
        app.waitFor(1);
        press("DPAD_CENTER");
        assertTrue(AppDriver.texts(), waitForText("Buy: Night Signal  349.00 ₽", 10));
    }
}
