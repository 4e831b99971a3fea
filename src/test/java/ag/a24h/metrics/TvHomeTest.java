/*
 * Checks that, after the home screen is reached, the TV provider's channel table holds exactly one
 * row. That row must be a preview channel with the expected display name and the id the
 * notification wrapper keeps. The recommendations notification channel's light colour must equal
 * the menuFocus colour resource.
 */
package ag.a24h.metrics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ag.a24h.main.MainScreenBase;
import ag.common.wrapper.NotificationWrapper;
import android.database.Cursor;
import android.media.tv.TvContract;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** Job 3: after the data load the TV's provider holds the app's preview channel, once. */
public class TvHomeTest extends MainScreenBase {

    @Test
    public void previewChannelPublishedOnce() throws Exception {
        home();
        try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(TvContract.Channels.CONTENT_URI, null, null, null, null)) {
            // A count of exactly one fails on a duplicate channel as well as on a missing one.
            assertEquals(1, c.getCount());
            c.moveToFirst();
            assertEquals("24h TV", c.getString(c.getColumnIndexOrThrow(TvContract.Channels.COLUMN_DISPLAY_NAME)));
            assertEquals(TvContract.Channels.TYPE_PREVIEW, c.getString(c.getColumnIndexOrThrow(TvContract.Channels.COLUMN_TYPE)));
            // Ties the id the app holds to this very provider row by comparing it with the row's
            // own _id.
            assertEquals(c.getLong(c.getColumnIndexOrThrow("_id")), NotificationWrapper.getAndroidChannelId());
        }
        // its recommendations notification channel lights in the app's focus colour
        android.app.NotificationManager nm = RuntimeEnvironment.getApplication().getSystemService(android.app.NotificationManager.class);
        assertEquals(RuntimeEnvironment.getApplication().getColor(ag.a24h.R.color.menuFocus),
                nm.getNotificationChannel("ag.a24h_recommend").getLightColor());
    }
}
