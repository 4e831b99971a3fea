/*
 * Sets a parental code for a signed-in account through the backend, relaunches the app to the main
 * screen, and turns on both the parental-controls preference and payment access. Opening Kids Plus
 * from the packets link and pressing Subscribe asks for the PIN. A wrong code leaves the prompt
 * up, and BACK drops it with MainActivity still current. The correct code leads to the user
 * agreement, whose WebView URL is checked, and Accept opens Settings2Activity on page 202.
 */
package ag.a24h.buy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import ag.a24h.R;
import ag.a24h._leanback.activities.MainActivity;
import ag.a24h.api.models.settings.ParentalSettings;
import ag.a24h.settings2.Settings2Activity;
import ag.a24h.tools.AppDriver;
import ag.common.tools.GlobalVar;
import android.content.Intent;
import android.net.Uri;
import android.view.ViewGroup;
import android.webkit.WebView;
import org.junit.Test;

/** Job 2's gates before a packet's payment: the parental PIN for payments, then the packet's agreement. */
public class PayGatesTest extends BuyBase {

    @Test
    public void pinThenAgreementBeforePayment() throws Exception {
        String token = signedIn("79990000002");
        // This backend code is what the later correct entry must match; the first attempt
        // deliberately types different digits.
        backend("PATCH", "/v2/users/self?access_token=" + token, "{\"parental_code\":\"1234\"}");
        app.launch();
        assertTrue(waitForActivity(MainActivity.class, 20));
        assertTrue(waitForText("Night Signal", 10));
        app.waitFor(1);
        // The preference and payAccess(true, null) are both set before the packets list opens, so
        // that Subscribe meets the PIN gate.
        GlobalVar.GlobalVars().setPrefBoolean("settings_restrictions_parent_controls", true);
        ParentalSettings.payAccess(true, null);
        app.waitFor(1);
        // Kids Plus has terms to accept; payments ask the PIN first
        controller().newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("24tv://ag.a24h/packets")));
        assertTrue(AppDriver.texts(), waitForText("Kids Plus for 149.00", 10));
        press("DPAD_DOWN", "DPAD_DOWN", "DPAD_CENTER");
        assertTrue(AppDriver.texts(), waitForText("Subscribe", 5));
        press("DPAD_CENTER");
        assertTrue(AppDriver.texts(), waitForText("Enter the PIN to pay", 5));
        // "1111" differs from the stored code, so the prompt must stay open.
        press("1", "1", "1", "1");
        app.waitFor(1);
        assertTrue(AppDriver.texts().contains("Enter the PIN to pay"));      // a wrong code keeps asking
        press("BACK");
        app.waitFor(1);
        assertFalse(AppDriver.texts().contains("Enter the PIN to pay"));     // given up: no payment page
        assertTrue(app.current() instanceof MainActivity);
        press("DPAD_CENTER");                                                // Kids Plus again
        assertTrue(AppDriver.texts(), waitForText("Subscribe", 5));
        press("DPAD_CENTER");
        assertTrue(waitForText("Enter the PIN to pay", 5));
        press("1", "2", "3", "4");
        assertTrue(AppDriver.texts(), waitForText("User agreement", 5));
        // The agreement's WebView is taken as the first child of pay_content in the top window; if
        // another view comes first in that layout, the cast fails.
        WebView terms = (WebView) ((ViewGroup) AppDriver.topWindow().findViewById(R.id.pay_content)).getChildAt(0);
        assertEquals("http://127.0.0.1:18024/pages/kids-plus-terms", shadowOf(terms).getLastLoadedUrl());
        press("DPAD_CENTER");                                                // Accept: on to the packet's payment page
        assertTrue(waitForActivity(Settings2Activity.class, 5));
        // getIntExtra falls back to 0 when "page" is missing, so a wrong intent fails the assert
        // here instead of throwing.
        assertEquals(202, app.current().getIntent().getIntExtra("page", 0));
    }
}
