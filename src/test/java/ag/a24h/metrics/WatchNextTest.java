package ag.a24h.metrics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ag.a24h.api.models.contents.ScheduleContent;
import ag.a24h.main.MainScreenBase;
import ag.a24h.tools.AppDriver;
import ag.common.wrapper.AndroidTVWrapper;
import ag.common.wrapper.NotificationWrapper;
import android.database.Cursor;
import android.media.tv.TvContract;
import android.net.Uri;
import android.widget.TextView;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/**
 * Job 3: a programme played full screen shows in the TV's watch-next and as a programme of the app's channel; the
 * next one played after the provider's one-update-a-minute rule joins it.
 */
public class WatchNextTest extends MainScreenBase {

    @Test
    public void playedProgrammeReachesWatchNextAndPreviewRow() throws Exception {
        home();
        press("DPAD_DOWN", "DPAD_CENTER");                // Loopback News, full screen
        waitFor(() -> {
            try {
                return !titles(TvContract.WatchNextPrograms.CONTENT_URI, null).equals("[]")
                        && !titles(TvContract.PreviewPrograms.CONTENT_URI, "channel_id=" + NotificationWrapper.getAndroidChannelId()).equals("[]");
            } catch (IllegalArgumentException e) {
                return false;                             // no row yet: the cursor has no title column
            }
        }, 10);
        // the programme on air
        String first = ScheduleContent.getScheduleContentCurrent().name();
        String title = "[" + first + "]";
        assertEquals(title, titles(TvContract.WatchNextPrograms.CONTENT_URI, null));
        assertEquals(title, titles(TvContract.PreviewPrograms.CONTENT_URI, "channel_id=" + NotificationWrapper.getAndroidChannelId()));
        // the next channel's programme, once the rule's minute is past (its clock moved back), joins it
        press("CHANNEL_UP");                              // City 24
        for (int i = 0; i < 40 && first.equals(ScheduleContent.getScheduleContentCurrent().name()); i++) app.waitFor(0.25);
        String second = ScheduleContent.getScheduleContentCurrent().name();
        java.lang.reflect.Field lastStart = AndroidTVWrapper.class.getDeclaredField("lastStart");
        lastStart.setAccessible(true);
        lastStart.setLong(null, lastStart.getLong(null) - 60000);
        for (int i = 0; i < 40 && !titles(TvContract.WatchNextPrograms.CONTENT_URI, null).contains(second); i++) app.waitFor(0.25);
        assertEquals("[" + first + ", " + second + "]", titles(TvContract.WatchNextPrograms.CONTENT_URI, null));
    }

    private static String titles(Uri uri, String where) {
        java.util.List<String> t = new java.util.ArrayList<>();
        try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(uri, null, where, null, null)) {
            while (c.moveToNext()) t.add(c.getString(c.getColumnIndexOrThrow("title")));
        }
        return t.toString();
    }
}
