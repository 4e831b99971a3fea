package ag.a24h.playback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import ag.a24h._leanback.playback.utils.ScreenState;
import ag.a24h.api.models.settings.ParentalSettings;
import ag.a24h.api.v3.ChannelList;
import ag.a24h.main.MainScreenBase;
import ag.a24h.tools.AppDriver;
import ag.common.tools.GlobalVar;
import org.junit.Test;

/** Job 2: switching channels in the player; the age gate and a channel not bought keep a channel closed. */
public class ChannelSwitchTest extends MainScreenBase {

    @Test
    public void channelUpDownDigitsPreviousAgeAndPay() throws Exception {
        String token = signedIn("79990000002");
        backend("PATCH", "/v2/users/self?access_token=" + token, "{\"parental_code\":\"1234\"}");
        // the test's own purchase of the Cinema packet (After Dark, 18+), paid through the stand-in's debug call
        String offer = backend("POST", "/v2/billing/offers?access_token=" + token + "&packet_id=2", "{}").get("id").getAsString();
        String tx = backend("POST", "/v2/billing/offers/" + offer + "/transactions?access_token=" + token + "&pay_system_id=1", "{}")
                .get("id").getAsString();
        backend("POST", "/debug/pay/" + tx, null);
        home();
        GlobalVar.GlobalVars().setPrefBoolean("settings_restrictions_parent_controls", true);
        ParentalSettings.ageAgeAccess(true, null);      // 18+ channels ask for the PIN
        press("DPAD_DOWN", "DPAD_CENTER");              // Loopback News (1)
        app.waitFor(3);
        press("CHANNEL_UP");
        waitFor(() -> ChannelList.getCurrent().getId() == 2, 10);
        assertEquals(2, ChannelList.getCurrent().getId());
        press("CHANNEL_DOWN", "CHANNEL_DOWN");          // round: 1, then the last one (8, not bought: stays 1)
        waitForText("Payment", 10);
        assertTrue(AppDriver.texts(), AppDriver.texts().contains("Payment"));
        press("BACK");
        app.waitFor(1);
        assertEquals(1, ChannelList.getCurrent().getId());
        press("DPAD_CENTER");                           // back into the player from the rows
        app.waitFor(2);
        press("2");                                     // digits: City 24 after the pause
        waitFor(() -> ChannelList.getCurrent().getId() == 2, 10);
        assertEquals(2, ChannelList.getCurrent().getId());
        press("LAST_CHANNEL");
        waitFor(() -> ChannelList.getCurrent().getId() == 1, 10);
        assertEquals(1, ChannelList.getCurrent().getId());
        press("0", "2");                                // two digits, the second typed into the number's dialog: "02"
        for (int i = 0; i < 32 && ChannelList.getCurrent().getId() != 2; i++) app.waitFor(0.25);
        assertEquals(2, ChannelList.getCurrent().getId());
        press("LAST_CHANNEL");
        for (int i = 0; i < 32 && ChannelList.getCurrent().getId() != 1; i++) app.waitFor(0.25);
        assertEquals(1, ChannelList.getCurrent().getId());

        // After Dark (6, bought here) is 18+: a wrong PIN keeps it closed, the right one opens it.
        press("6");
        waitForText("PIN", 10);
        assertTrue(AppDriver.texts(), AppDriver.texts().contains("PIN"));
        press("1", "1", "1", "1");
        app.waitFor(2);
        assertTrue(AppDriver.texts().contains("Enter the PIN to watch this channel"));
        assertEquals(1, ChannelList.getCurrent().getId());
        press("1", "2", "3", "4");
        waitFor(() -> ChannelList.getCurrent().getId() == 6, 10);
        assertEquals(6, ChannelList.getCurrent().getId());
    }
}
