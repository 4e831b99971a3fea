package ag.a24h.content;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ag.a24h.R;
import ag.a24h.api.models.contents.Content;
import ag.a24h.tools.AppDriver;
import android.view.View;
import org.junit.Test;

public class SeriesTest extends ContentBase {

    /** Job 2: a series shows its seasons and episodes; choosing an episode plays it (an unbought one offers the purchase). */
    @Test
    public void seriesEpisodePlays() throws Exception {
        home();
        toCard("Orbit Kids");                                   // the Series row
        press("DPAD_CENTER");
        card();
        toButton("Seasons");
        press("DPAD_RIGHT");
        waitFor(() -> AppDriver.texts().contains("Comet Chase") && "Launch Day".equals(focusedText()), 5);
        String t = AppDriver.texts();
        for (String s : new String[]{"Season 1", "Season 2", "Launch Day", "Comet Chase"}) assertTrue(s + " in " + t, t.contains(s));
        assertEquals("Launch Day", focusedText());
        // an episode not bought (is_purchased false) offers the purchase instead of playing
        press("DPAD_DOWN");
        assertEquals("Zero Gravity Lunch", focusedText());
        press("DPAD_CENTER");
        assertTrue(AppDriver.texts(), waitForText("Payment", 5));
        assertTrue(AppDriver.texts().contains("Zero Gravity Lunch"));
        press("BACK");
        app.waitFor(1);
        assertEquals(null, Content.getCurrent());
        // a free episode plays: its stream is asked for and the playback takes the screen
        press("DPAD_UP");
        assertEquals("Launch Day", focusedText());
        press("DPAD_CENTER");
        waitFor(() -> Content.getCurrent() != null && app.current().findViewById(R.id.home).getVisibility() == View.GONE, 10);
        assertEquals("Launch Day", Content.getCurrent().name);
        assertEquals(View.GONE, app.current().findViewById(R.id.home).getVisibility());
    }
}
