/*
 * Makes the backend fail users/self with status 500, then starts Login2Activity with the same
 * secret link. The app must fall back to the sign-in screen and keep the activity open rather than
 * finish it.
 */
package ag.a24h.launch;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import ag.a24h.Login2Activity;
import ag.a24h.tools.AppDriver;
import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.util.Base64;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

public class DeepLinkUserErrorTest extends LaunchTest {
    /** A secret link while the account can't be read (users/self fails): the sign-in screen shows, the app stays open. */
    @Test
    public void secretLinkWithUserErrorShowsSignIn() throws Exception {
        // The fault is armed before launch, so the first read of the account already fails.
        backend("PATCH", "/debug/fault", "{\"path\":\"/v2/users/self\",\"status\":500}");
        String secret = Base64.encodeToString("anna&anna-pass".getBytes(), Base64.NO_WRAP);
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("24h://ag.a24h/?secret=" + secret))
                .setClass(RuntimeEnvironment.getApplication(), Login2Activity.class);
        // get() keeps the activity so that its finishing state can be checked afterwards.
        Activity login = Robolectric.buildActivity(Login2Activity.class, link).setup().get();
        // waitForLine needs "Sign in" as a whole shown line, not a piece of a longer text.
        assertTrue(AppDriver.texts(), waitForLine("Sign in", 15));
        assertFalse(login.isFinishing());
    }
}
