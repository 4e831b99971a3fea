/*
 * Queues incoming push notifications and hands out one per call to runNotification, with a 300
 * second wait between shows unless the wait is reset. On mobile the queued push runs itself. On
 * other devices a NotificationDialog opens when the current activity allows messages and has a
 * message fragment, and closing it restarts the wait. The class also caches Android TV channel ids
 * in preferences and creates the recommendation notification channel.
 */
package ag.common.wrapper;

import ag.a24h.R;
import ag.a24h._leanback.system.InitAppActivity;
import ag.a24h.api.models.system.Destination;
import ag.a24h.api.models.system.PushNotification;
import ag.a24h.common.EventsFrame;
import ag.a24h.common.EventsHandler;
import ag.a24h.dialog.NotificationDialog;
import ag.common.data.HTTPTransport;
import ag.common.system.DeviceType;
import ag.common.tools.GlobalVar;
import ag.common.tools.WinTools;
import ag.common.wrapper.tools.NotificationStorage;
import ag.counters.Metrics;
import ag.service.stat.PushNotificationStats;

import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.os.Build;
import android.util.Log;

import androidx.fragment.app.FragmentActivity;
import androidx.tvprovider.media.tv.TvContractCompat;

public class NotificationWrapper extends Wrapper
{
    private final static String TAG = NotificationWrapper.class.getSimpleName();
    private final static NotificationStorage notificationStorage = new NotificationStorage();

    private static NotificationDialog notificationDialog = null;
    /**
     * Minimum gap between notifications, in seconds; it is multiplied by 1000 wherever it is
     * compared with millisecond clock readings.
     */
    private static final int timeSleep = 300;

    private static long AndroidChannelId = 0;
    private static long AndroidTvChannelId = 0;
    /**
     * Millisecond time the wait counts from. 0, set by runNotificationNow and
     * clearNotificationTime, lets the next check pass at once.
     */
    private static long notificationTime = 0;

    public static long getAndroidChannelId()
    {
        // 0 also means not loaded, so a stored 0 is read from preferences again on every call.
        if(AndroidChannelId == 0)
            AndroidChannelId = GlobalVar.GlobalVars().getPrefLong("AndroidTVChannel", 0);
        return AndroidChannelId;
    }

    public static long getAndroidTVChannelId()
    {
        if(AndroidTvChannelId == 0)
            AndroidTvChannelId = GlobalVar.GlobalVars().getPrefLong("AndroidTvChannelId", 0);
        return AndroidTvChannelId;
    }

    public static void setAndroidTvChannelId(long id)
    {
        AndroidTvChannelId = id;
        GlobalVar.GlobalVars().setPrefLong("AndroidTvChannelId", AndroidTvChannelId);
    }

    public static void setPushNotification(PushNotification pushNotification)
    {
        // Only adds to the queue; nothing is shown until runNotification is called.
        notificationStorage.add(pushNotification);
    }
    public static void clearNotificationTime() {
        NotificationWrapper.notificationTime = 0;
        runNotification();
    }

    public static void run(PushNotification pushNotification)
    {
        Activity activity = WinTools.CurrentActivity();
        Log.i(TAG, "run: " + pushNotification.id_2);
        boolean isNotification = false;
        if(activity != null) {
            // Casts the current activity to FragmentActivity. The destination runs only when that
            // activity holds a message fragment.
            EventsFrame messageFragment = (EventsFrame) ((FragmentActivity) activity).getSupportFragmentManager().findFragmentById(R.id.messageFragment);
            isNotification = (messageFragment != null);
        }
        if(isNotification) {
            Destination destination = pushNotification.destination;
            Log.i(TAG, "destination: " + destination.type);
            destination.run();
        }
    }

    public static void runNotificationNow()
    {
        Log.i(TAG, "runNotificationNow");
        notificationTime = 0;
        runNotification();
    }

    public static void runNotification()
    {
        // checkTime feeds only the log line below.
        long checkTime = (System.currentTimeMillis() - notificationTime);
        if(notificationStorage.size() > 0) {
            Log.i(TAG, "runNotification checkTime:" + checkTime +
                    " push:" + notificationStorage.size() +
                    " accept: " + ((System.currentTimeMillis() - notificationTime) > (timeSleep * 1000)));
        }
        // Example: with the last show at 1,000,000 ms, a call at 1,200,000 ms is 200,000 ms later,
        // below 300,000, so nothing is taken from the queue.
        if((System.currentTimeMillis() - notificationTime) > (timeSleep * 1000))
        {
            PushNotification fcm = notificationStorage.get();
            // Without an HTTP token the push stays queued for a later call.
            if(fcm != null && HTTPTransport.tokenExist()) {
                EventsHandler messageAllow = WinTools.getActivity();
                if (DeviceType.isMobile()) {
                    // On mobile the push leaves the queue only when run() returns true, and this
                    // branch neither opens a dialog nor restarts the wait.
                    if (fcm.run()) {
                        PushNotificationStats.action(fcm, "notification_run");
                        notificationStorage.remove(fcm);
                    }
                }else if (messageAllow != null) {
                    boolean isAllowMessageShow = messageAllow.getMessageAllowShow();
                    Log.i(TAG, "pushNotification activity allow: " + isAllowMessageShow);
                    if(isAllowMessageShow) {
                        EventsFrame messageFragment = (EventsFrame) ((FragmentActivity) messageAllow)
                                .getSupportFragmentManager().findFragmentById(R.id.messageFragment);
                        // While the initial activity is in front, the method returns before
                        // restarting the wait, so the next call can try again.
                        if (WinTools.getActivity() instanceof InitAppActivity)
                            return;
                        // The wait restarts here even when no dialog follows because the fragment
                        // is missing or a dialog is already open.
                        notificationTime = System.currentTimeMillis();
                        if (messageFragment != null) {
                            if (notificationDialog == null) {
                                // The page is captured before the dialog opens so that a cancel
                                // can report going back to it.
                                String lastPage = Metrics.getCurrentPage();
                                if(DeviceType.isMobile())
                                    run(fcm);
                                else {
                                    notificationDialog = new NotificationDialog(WinTools.getActivity());
                                    notificationDialog.show(fcm);
                                    // Dismiss and cancel both clear the dialog reference and
                                    // restart the 300 second wait from the moment the dialog
                                    // closed.
                                    notificationDialog.setOnDismissListener(dialog -> {
                                        notificationDialog = null;
                                        notificationTime = System.currentTimeMillis();
                                    });
                                    notificationDialog.setOnCancelListener(dialog -> {
                                        Metrics.back(lastPage);
                                        notificationDialog = null;
                                        notificationTime = System.currentTimeMillis();
                                    });
                                }

                                // A positive id_2 is used as a preview program id, and that
                                // program is deleted from the TV provider once the push has been
                                // shown.
                                if (fcm.id_2 > 0)
                                {
                                    try {
                                        WinTools.getContext().getContentResolver().delete(TvContractCompat.buildPreviewProgramUri(fcm.id_2), null, null);
                                    }catch (RuntimeException e)
                                    {Log.i(TAG, "IllegalArgumentException", e);}
                                }

                                // The push leaves the queue only after it is handled here; when
                                // the fragment is missing it stays queued.
                                notificationStorage.remove(fcm);
                            }
                        }
                    }
                }else{
                    Log.i(TAG, "push skip dialog");
                    // Moves the time back by 300 s plus 20 s. For example, now = 1,000,000 ms
                    // gives 680,000 ms, so the next call passes the wait check at once.
                    notificationTime = (System.currentTimeMillis() - ((timeSleep * 1000) + 20000));
                }
            }
        }else if (notificationTime > System.currentTimeMillis())
            notificationTime = (System.currentTimeMillis() - ((timeSleep * 1000) + 20000));
    }

    public static String initChannelsRecommend()
    {
        NotificationChannel recommendationsChannel = null;
        // Notification channels exist only on API 26 and above; older versions get an empty
        // string.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = WinTools.getContext().getSystemService(NotificationManager.class);
            // The id is built from the package name, so every call registers the same channel id.
            String id = WinTools.getContext().getPackageName() + "_recommend";
            String name = WinTools.getContext().getString(R.string.app_name);

            recommendationsChannel = new NotificationChannel(id, name, NotificationManager.IMPORTANCE_HIGH);
            recommendationsChannel.enableLights(true);
            recommendationsChannel.setLightColor(WinTools.getContext().getColor(R.color.menuFocus));
            recommendationsChannel.enableVibration(true);
            recommendationsChannel.setVibrationPattern(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400});

            // register the channel
            if (notificationManager != null) {
                notificationManager.createNotificationChannel(recommendationsChannel);
            }

            Log.i(TAG, "initChannelsRecommend: " + recommendationsChannel.getId());
            return recommendationsChannel.getId();
        }
        return "";
    }
}
