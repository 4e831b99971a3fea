/*
 * Signs in Anna, makes the backend report app version 2 through its debug endpoint, launches, and
 * expects the update offer naming that version. Choosing the store option must let the start go on
 * to the profile screen. A lifecycle callback counts each ProfileActivity created, so a start that
 * ran twice would show as a count above one.
 */
package ag.a24h.launch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ag.a24h._leanback.activities.ProfileActivity;
import ag.a24h.tools.AppDriver;
import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import java.util.concurrent.atomic.AtomicInteger;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** Job 3: a server build above R.integer.ver offers the update; the store choice goes on with the start exactly once. */
public class UpdateCheckTest extends LaunchTest {
    @Test
    public void newerServerVersionOffersUpdateAndStoreChoiceGoesOnOnce() throws Exception {
        signedIn(ANNA);
        // The dialog text awaited below repeats this number, "(2)".
        backend("PATCH", "/debug/app", "{\"version\":2}");
        AtomicInteger profileScreens = new AtomicInteger();
        // Registered before the launch so that every creation is seen; only onActivityCreated
        // counts.
        RuntimeEnvironment.getApplication().registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            public void onActivityCreated(Activity a, Bundle b) { if (a instanceof ProfileActivity) profileScreens.incrementAndGet(); }
            public void onActivityStarted(Activity a) { }
            public void onActivityResumed(Activity a) { }
            public void onActivityPaused(Activity a) { }
            public void onActivityStopped(Activity a) { }
            public void onActivitySaveInstanceState(Activity a, Bundle b) { }
            public void onActivityDestroyed(Activity a) { }
        });
        app.launch();
        assertTrue(AppDriver.texts(), waitForText("A new version (2) is available.", 15));
        // One DOWN from the first option selects the second, the store choice.
        keys("DPAD_DOWN", "DPAD_CENTER");                              // Update, Update from the store, Not now
        assertTrue(AppDriver.texts(), waitForActivity(ProfileActivity.class, 15));
        // Leaves time for a second ProfileActivity to be created before the count is read.
        app.waitFor(3);
        assertEquals(1, profileScreens.get());
    }
}
