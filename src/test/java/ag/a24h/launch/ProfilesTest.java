package ag.a24h.launch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ag.a24h._leanback.activities.ProfileActivity;
import ag.a24h.tools.AppDriver;
import org.junit.Test;

/** Job 6: the profile screen's "Add profile": type, name on the on-screen keyboard, picture; twice on one screen. */
public class ProfilesTest extends LaunchTest {
    @Test
    public void createProfileShowsInGridAndBackend() throws Exception {
        signedIn(ANNA);
        app.launch();
        assertTrue(waitForActivity(ProfileActivity.class, 15));
        assertTrue(AppDriver.texts(), waitForLine("Add profile", 5) && shows("Anna") && shows("Kids"));
        keys("DPAD_RIGHT", "DPAD_RIGHT", "DPAD_RIGHT", "DPAD_CENTER");
        assertTrue(AppDriver.texts(), waitForText("Who will watch?", 5));
        app.key("DPAD_CENTER");                                        // Adult
        assertTrue(waitForLine("123", 5));                             // the name keyboard
        app.waitFor(1);                                                // the dialog skips keys in its first half second
        app.key("DPAD_CENTER");                                        // its first letter
        keys("DPAD_DOWN", "DPAD_DOWN", "DPAD_DOWN", "DPAD_DOWN", "DPAD_DOWN", "DPAD_DOWN", "DPAD_DOWN", "DPAD_CENTER");
        assertTrue(AppDriver.texts(), waitForLine("Save", 5));         // the picture
        app.key("DPAD_CENTER");
        for (int i = 0; i < 20 && profiles(ANNA).size() < 3; i++) app.waitFor(0.25);
        assertEquals("[Anna, Kids, A]", profiles(ANNA).toString());            // the keyboard capitalises the first letter
        assertTrue(AppDriver.texts(), waitForLine("A", 5) && shows("Kids"));
        // a second one on the same screen: its picture dialog opens again
        app.waitFor(1);                                                // the screen skips keys just after a dialog
        focusTile("Add profile");
        app.key("DPAD_CENTER");
        assertTrue(AppDriver.texts(), waitForText("Who will watch?", 5));
        app.key("DPAD_CENTER");
        assertTrue(waitForLine("123", 5));
        app.waitFor(1);
        keys("DPAD_RIGHT", "DPAD_CENTER");                             // "B"
        keys("DPAD_DOWN", "DPAD_DOWN", "DPAD_DOWN", "DPAD_DOWN", "DPAD_DOWN", "DPAD_DOWN", "DPAD_DOWN", "DPAD_CENTER");
        assertTrue(AppDriver.texts(), waitForLine("Save", 5));
        app.key("DPAD_CENTER");
        for (int i = 0; i < 20 && profiles(ANNA).size() < 4; i++) app.waitFor(0.25);
        assertEquals("[Anna, Kids, A, B]", profiles(ANNA).toString());
    }
}
