/*
 * Encodes "login&password" in Base64 as the link's secret and starts Login2Activity with that
 * link. It then expects the profile choice to open with Anna's "Kids" profile, so no login screen
 * comes in between.
 */
package ag.a24h.launch;

import static org.junit.Assert.assertTrue;

import ag.a24h.Login2Activity;
import ag.a24h._leanback.activities.ProfileActivity;
import android.Manifest;
import android.content.Intent;
import android.net.Uri;
import android.util.Base64;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

/** Job 9: a deep link with a secret (login&password) signs the device in without the login screen. */
public class DeepLinkTest extends LaunchTest {
    @Test
    public void secretLinkSignsIn() throws Exception {
        // NO_WRAP keeps the encoded secret on one line with no trailing newline, so it fits
        // unbroken in the query.
        String secret = Base64.encodeToString("anna&anna-pass".getBytes(), Base64.NO_WRAP);
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // setClass delivers the link straight to Login2Activity instead of through a manifest
        // filter.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("24h://ag.a24h/?secret=" + secret))
                .setClass(RuntimeEnvironment.getApplication(), Login2Activity.class);
        // setup() takes the activity through create, start and resume.
        Robolectric.buildActivity(Login2Activity.class, link).setup();
        assertTrue(waitForActivity(ProfileActivity.class, 20));
        assertTrue(waitForLine("Kids", 5));
    }
}
