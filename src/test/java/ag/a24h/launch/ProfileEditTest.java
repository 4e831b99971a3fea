package ag.a24h.launch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ag.a24h._leanback.activities.ProfileActivity;
import ag.a24h.tools.AppDriver;
import org.junit.Test;

/** Job 6: long press on a profile tile (ProfilesActionDialog): rename, then delete with its confirm; a Cyrillic name. */
public class ProfileEditTest extends LaunchTest {
    @Test
    public void renameAndDeleteByLongPress() throws Exception {
        signedIn(ANNA);
        app.launch();
        assertTrue(waitForActivity(ProfileActivity.class, 15));
        assertTrue(waitForLine("Kids", 5));
        focusTile("Kids");
        longPress();
        assertTrue(AppDriver.texts(), waitForLine("Rename", 5));
        keys("DPAD_DOWN", "DPAD_DOWN", "DPAD_CENTER");
        assertTrue(AppDriver.texts(), waitForLine("123", 5));
        app.waitFor(1);                                                // the dialog skips keys in its first half second
        app.key("DPAD_CENTER");                                        // "a" after the name
        keys("DPAD_DOWN", "DPAD_DOWN", "DPAD_DOWN", "DPAD_DOWN", "DPAD_DOWN", "DPAD_DOWN", "DPAD_DOWN", "DPAD_CENTER");
        for (int i = 0; i < 20 && !profiles(ANNA).contains("Kidsa"); i++) app.waitFor(0.25);
        assertEquals("[Anna, Kidsa]", profiles(ANNA).toString());
        assertTrue(AppDriver.texts(), waitForLine("Kidsa", 5));

        focusTile("Kidsa");
        assertEquals("Kidsa", focusedTile());
        longPress();
        assertTrue(AppDriver.texts(), waitForLine("Delete", 5));
        keys("DPAD_DOWN", "DPAD_DOWN", "DPAD_DOWN", "DPAD_CENTER");
        assertTrue(AppDriver.texts(), waitForLine("Delete this profile?", 5));
        app.key("DPAD_CENTER");                                        // "Delete"
        for (int i = 0; i < 20 && profiles(ANNA).size() > 1; i++) app.waitFor(0.25);
        assertEquals("[Anna]", profiles(ANNA).toString());
        waitFor(() -> !shows("Kidsa") && shows("Anna"), 5);
        assertTrue(AppDriver.texts(), !shows("Kidsa") && shows("Anna"));

        // a name typed on the keyboard's Russian layout is kept as typed
        focusTile("Anna");
        longPress();
        assertTrue(AppDriver.texts(), waitForLine("Rename", 5));
        keys("DPAD_DOWN", "DPAD_DOWN", "DPAD_CENTER");
        assertTrue(AppDriver.texts(), waitForLine("123", 5));
        app.waitFor(1);
        keys("DPAD_DOWN", "DPAD_DOWN", "DPAD_DOWN", "DPAD_RIGHT", "DPAD_RIGHT", "DPAD_RIGHT", "DPAD_RIGHT");  // "a" to backspace
        keys("DPAD_CENTER", "DPAD_CENTER", "DPAD_CENTER", "DPAD_CENTER");                                   // "Anna" erased
        keys("DPAD_LEFT", "DPAD_LEFT", "DPAD_LEFT", "DPAD_LEFT", "DPAD_CENTER");                            // "RU"
        assertTrue(AppDriver.texts(), waitForLine("EN", 5));
        for (String k : new String[] {"DPAD_UP", "DPAD_UP", "DPAD_UP", "DPAD_LEFT", "DPAD_CENTER",     // "А"
                "DPAD_RIGHT", "DPAD_RIGHT", "DPAD_DOWN", "DPAD_RIGHT", "DPAD_CENTER", "DPAD_CENTER",        // "нн"
                "DPAD_UP", "DPAD_LEFT", "DPAD_LEFT", "DPAD_LEFT", "DPAD_CENTER"}) {                         // "а"
            String from = app.focus();
            app.key(k);                                                // the focus moves a moment later: the next key waits for it
            if (!k.equals("DPAD_CENTER")) waitFor(() -> !app.focus().equals(from), 2);
        }
        assertTrue(AppDriver.texts(), waitForLine("Анна", 5));
        keys("DPAD_RIGHT", "DPAD_DOWN", "DPAD_DOWN", "DPAD_DOWN", "DPAD_DOWN", "DPAD_CENTER");              // "Save" (below the second column)
        for (int i = 0; i < 20 && !profiles(ANNA).contains("Анна"); i++) app.waitFor(0.25);
        assertEquals("[Анна]", profiles(ANNA).toString());
    }
}
