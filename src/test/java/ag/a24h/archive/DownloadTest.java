/*
 * Checks that a download request sent to DemoDownloadService ends in ExoUtil's download manager
 * with its state completed. The test marks the network as up, sends the add-download intent,
 * starts the service by hand with that intent, then polls the download index for the clip.
 */
package ag.a24h.archive;

import static org.junit.Assert.assertEquals;

import ag.a24h.AppTest;
import ag.common.tools.DemoDownloadService;
import ag.common.tools.exo.ExoUtil;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import androidx.media3.exoplayer.offline.Download;
import androidx.media3.exoplayer.offline.DownloadRequest;
import androidx.media3.exoplayer.offline.DownloadService;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

/** Job 5: a download of the stand-in's clip, sent to the manifest's download service, completes in ExoUtil's download manager. */
public class DownloadTest extends AppTest {

    @Test
    public void clipDownloadCompletes() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        android.net.ConnectivityManager cm = ctx.getSystemService(android.net.ConnectivityManager.class);
        android.net.NetworkCapabilities caps = org.robolectric.shadows.ShadowNetworkCapabilities.newInstance();
        Shadows.shadowOf(caps).addCapability(android.net.NetworkCapabilities.NET_CAPABILITY_INTERNET);
        Shadows.shadowOf(caps).addCapability(android.net.NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        // The active network gets internet and validated capabilities, so the device reports a
        // working connection before the download is queued.
        Shadows.shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);   // the TV's network is up
        DownloadRequest request = new DownloadRequest.Builder("clip", Uri.parse("http://127.0.0.1:18024/media/clip.mp4?download=1")).build();
        // The false argument asks for no foreground start, so the request goes out as a plain
        // service start that the next line picks up.
        DownloadService.sendAddDownload(ctx, DemoDownloadService.class, request, false);
        Intent sent = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        // The captured intent goes to a service built here; startCommand passes no flags and start
        // id 1.
        Robolectric.buildService(DemoDownloadService.class, sent).create().startCommand(0, 1);
        Download d = null;
        // At most 80 rounds of 0.25 s, about 20 s. d stays null until the index holds "clip", and
        // the loop stops once it is completed.
        for (int i = 0; i < 80 && (d == null || d.state != Download.STATE_COMPLETED); i++) {
            app.waitFor(0.25);
            d = ExoUtil.getDownloadManager(ctx).getDownloadIndex().getDownload("clip");
        }
        assertEquals(Download.STATE_COMPLETED, d.state);
    }
}
