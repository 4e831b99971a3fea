package ag.a24h.metrics;

import static org.junit.Assert.assertTrue;

import ag.a24h._leanback.activities.MainActivity;
import ag.a24h.main.MainScreenBase;
import ag.a24h.tools.AppDriver;
import java.util.TimeZone;
import org.junit.After;
import org.junit.Test;

/** Job 4: a device in another time zone than the user's (UTC in the seed) gets the time zone dialog; the launch goes on. */
public class TimeZoneTest extends MainScreenBase {
    private final TimeZone before = TimeZone.getDefault();

    @After
    public void restoreZone() {
        TimeZone.setDefault(before);
    }

    @Test
    public void otherZoneShowsDialogThenHome() throws Exception {
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Moscow"));
        signedIn("79990000002");
        app.launch();
        assertTrue(AppDriver.texts(), waitForText("Use the device time zone Europe/Moscow?", 20));
        press("DPAD_CENTER");
        assertTrue(waitForActivity(MainActivity.class, 20));
        assertTrue(AppDriver.texts(), waitForText("Night Signal", 10));
        assertTrue(backend("GET", "/debug/state", null).toString(), backend("GET", "/debug/state", null).toString().contains("Europe/Moscow"));
    }
}
