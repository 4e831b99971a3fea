package ag.a24h.launch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ag.a24h.Login2Activity;
import ag.a24h._leanback.activities.ProfileActivity;
import ag.a24h.tools.AppDriver;
import org.junit.Test;

/** Launch, the first-time slides, the login screen (phone, SMS code, on-screen keyboard) and device registration. */
public class SignInTest extends LaunchTest {

    private void openLogin() throws Exception {
        assertEquals(Login2Activity.class, app.launch().getClass());
        assertTrue(AppDriver.texts(), waitForText("127.0.0.1", 10));       // splash: IP from users/self/network
        assertTrue(AppDriver.texts(), waitForText("Skip", 10));            // first-time slides: Sign in / Skip
        app.key("DPAD_CENTER");
        assertTrue(AppDriver.texts(), waitForText("Enter your phone number", 5));
    }

    /** Jobs 1, 4, 2: splash, slides, phone and the printed code sign in; this device is registered; profiles show. */
    @Test
    public void startSignsInWithPhoneAndCode() throws Exception {
        openLogin();
        typeDigits("9990000001");
        app.key("DPAD_CENTER");
        assertTrue(AppDriver.texts(), waitForText("Enter the code", 5));
        typeDigits(lastCode());
        app.key("DPAD_CENTER");
        assertTrue(waitForActivity(ProfileActivity.class, 10));
        assertTrue(AppDriver.texts(), waitForLine("Kids", 5) && shows("Anna"));
        assertEquals(1, user(ANNA).get("devices").getAsInt());
    }

    /** An empty phone number and a wrong code each show their message; the login screen stays. */
    @Test
    public void emptyPhoneAndWrongCodeShowMessages() throws Exception {
        openLogin();
        keys("DPAD_CENTER", "DPAD_DOWN", "DPAD_DOWN", "DPAD_DOWN", "DPAD_DOWN", "DPAD_DOWN", "DPAD_CENTER");   // Continue
        assertTrue(AppDriver.texts(), waitForText("Enter the phone number", 3));
        typeDigits("9990000001");
        app.key("DPAD_CENTER");
        assertTrue(waitForText("Enter the code", 5));
        typeDigits(lastCode().equals("1111") ? "2222" : "1111");
        app.key("DPAD_CENTER");
        assertTrue(AppDriver.texts(), waitForText("Wrong code", 5));
        assertTrue(app.current() instanceof Login2Activity);
    }
}
