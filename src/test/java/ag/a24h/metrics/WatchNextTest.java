package ag.a24h.metrics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ag.a24h.main.MainScreenBase;
import ag.a24h.tools.AppDriver;
import ag.common.wrapper.NotificationWrapper;
import android.database.Cursor;
import android.media.tv.TvContract;
import android.net.Uri;
import android.widget.TextView;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** Job 3: a programme played full screen shows in the TV's watch-next and as a programme of the app's channel. */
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
        // the programme on air (the provider takes one update a minute)
        String title = "[" + ag.a24h.api.models.contents.ScheduleContent.getScheduleContentCurrent().name() + "]";
        assertEquals(title, titles(TvContract.WatchNextPrograms.CONTENT_URI, null));
        assertEquals(title, titles(TvContract.PreviewPrograms.CONTENT_URI, "channel_id=" + NotificationWrapper.getAndroidChannelId()));
    }

    private static String titles(Uri uri, String where) {
        java.util.List<String> t = new java.util.ArrayList<>();
        try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(uri, null, where, null, null)) {
            while (c.moveToNext()) t.add(c.getString(c.getColumnIndexOrThrow("title")));
        }
        return t.toString();
    }
}
