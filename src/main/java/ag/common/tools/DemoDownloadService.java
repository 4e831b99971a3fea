/*
 * Runs media downloads as a media3 DownloadService, taking the shared DownloadManager and
 * notification helper from ExoUtil. While downloads run, the service keeps a foreground progress
 * notification under id 1. Each download that completes or fails also gets its own notification
 * from TerminalStateNotificationHelper, with ids counting up from 2 so that they replace neither
 * the progress notification nor each other. On API 21 and above, the service supplies a
 * PlatformScheduler with job id 1.
 */
package ag.common.tools;

import ag.a24h.R;
import ag.common.tools.exo.ExoUtil;

import android.app.Notification;
import android.content.Context;

import androidx.media3.common.util.NotificationUtil;
import androidx.media3.common.util.Util;
import androidx.media3.exoplayer.offline.Download;
import androidx.media3.exoplayer.offline.DownloadManager;
import androidx.media3.exoplayer.offline.DownloadNotificationHelper;
import androidx.media3.exoplayer.offline.DownloadService;
import androidx.media3.exoplayer.scheduler.PlatformScheduler;
import androidx.media3.exoplayer.scheduler.Scheduler;

import java.util.List;

/** A service for downloading media. */
public class DemoDownloadService extends DownloadService {

  private static final int JOB_ID = 1;
  private static final int FOREGROUND_NOTIFICATION_ID = 1;

  public DemoDownloadService() {
    // The arguments are the foreground notification id, the default update interval, the channel
    // id, the channel name resource, and 0 for the channel description resource.
    super(
            FOREGROUND_NOTIFICATION_ID,
            DEFAULT_FOREGROUND_NOTIFICATION_UPDATE_INTERVAL,
            "download_exo_channel",
            R.string.exo_download_notification_channel_name,
            0);
  }

  @Override
  protected DownloadManager getDownloadManager() {
    DownloadManager downloadManager = ExoUtil.getDownloadManager(this);
    DownloadNotificationHelper downloadNotificationHelper = ExoUtil.getDownloadNotificationHelper(this);
    // The listener's ids start at FOREGROUND_NOTIFICATION_ID + 1, which is 2, keeping terminal
    // notifications apart from the progress notification.
    downloadManager.addListener(
            new TerminalStateNotificationHelper(
                    this, downloadNotificationHelper, FOREGROUND_NOTIFICATION_ID + 1));
    return downloadManager;
  }

  @Override
  protected Scheduler getScheduler() {
    // Below API 21, no scheduler is returned.
    return Util.SDK_INT >= 21 ? new PlatformScheduler(this, JOB_ID) : null;
  }

  @Override
  protected Notification getForegroundNotification(
          List<Download> downloads, int taskState) {
    // Builds the progress notification from the current downloads list and task state, with no
    // content intent or message.
    return ExoUtil.getDownloadNotificationHelper(/* context= */ this)
            .buildProgressNotification(
                    /* context= */ this,
                    R.drawable.ic_download,
                    null,
                    null,
                    downloads,
                    taskState);
  }

  /**
   * Creates and displays notifications for downloads when they complete or fail.
   *
   * <p>This helper will outlive the lifespan of a single instance of {@link DemoDownloadService}.
   * It is static to avoid leaking the first {@link DemoDownloadService} instance.
   */
  private static final class TerminalStateNotificationHelper implements DownloadManager.Listener {

    private final Context context;
    private final DownloadNotificationHelper notificationHelper;

    private int nextNotificationId;

    public TerminalStateNotificationHelper(
            Context context,
            DownloadNotificationHelper notificationHelper,
            int firstNotificationId) {
      this.context = context.getApplicationContext();
      this.notificationHelper = notificationHelper;
      nextNotificationId = firstNotificationId;
    }

    @Override
    public void onDownloadChanged(
            DownloadManager downloadManager, Download download, Exception finalException) {
      Notification notification;
      // The notification text is the request's custom data decoded as UTF-8; other states, such as
      // queued or downloading, post nothing.
      if (download.state == Download.STATE_COMPLETED) {
        notification =
                notificationHelper.buildDownloadCompletedNotification(
                        context,
                        R.drawable.ic_download_done,
                        /* contentIntent= */ null,
                        Util.fromUtf8Bytes(download.request.data));
      } else if (download.state == Download.STATE_FAILED) {
        notification =
                notificationHelper.buildDownloadFailedNotification(
                        context,
                        R.drawable.ic_download_done,
                        /* contentIntent= */ null,
                        Util.fromUtf8Bytes(download.request.data));
      } else {
        return;
      }
      // The post-increment gives each terminal notification a new id (2, then 3, and so on), so
      // earlier ones stay visible.
      NotificationUtil.setNotification(context, nextNotificationId++, notification);
    }
  }
}
