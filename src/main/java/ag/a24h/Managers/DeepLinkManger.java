/*
 * Turns incoming deep-link intents into navigation inside the app. run and exist copy the intent's
 * Uri into static fields and call single(), which records launch metrics and may rewrite the
 * intent, for example by turning push-notification extras into a deep link. The first path segment
 * then picks a DeepTask from the map that init() fills, and the task's AuthType decides whether it
 * may run without a saved token. Most start* handlers act directly when the current activity is
 * the main activity. Otherwise they reload global data and relaunch the main activity with the
 * same action and Uri, so the link is parsed again there. handleIntentResOlds is a separate entry
 * point driven by intent action strings instead of path segments.
 */
package ag.a24h.Managers;

import ag.a24h.R;
import ag.a24h._leanback.activities.MainActivity;
import ag.a24h._leanback.dialog.BaseDialog;
import ag.a24h._leanback.playback.utils.ScreenState;
import ag.a24h._leanback.settings.SettingsGlobalDialog;
import ag.a24h._leanback.settings.tools.SettingsTaskManager;
import ag.a24h._leanback.system.InitAppActivity;
import ag.a24h.api.Auth;
import ag.a24h.api.External;
import ag.a24h.api.Message;
import ag.a24h.api.Profiles;
import ag.a24h.api.RowSets;
import ag.a24h.api.RowSetsDetail;
import ag.a24h.api.Users;
import ag.a24h.api.billing.Billing;
import ag.a24h.api.billing.Packet;
import ag.a24h.api.models.Filter;
import ag.a24h.api.models.People;
import ag.a24h.api.models.Video;
import ag.a24h.api.models.contents.Content;
import ag.a24h.api.models.contents.ScheduleContent;
import ag.a24h.api.models.system.Destination;
import ag.a24h.api.models.system.PushNotification;
import ag.a24h.api.v3.CategoryList;
import ag.a24h.api.v3.ChannelList;
import ag.a24h.api.v3.Purchase;
import ag.a24h.common.Common;
import ag.a24h.dialog.PromoCodeDialog;
import ag.a24h.tools.DataMain;
import ag.advertising.AdManager;
import ag.advertising.AdStarter;
import ag.common.data.DataLongObject;
import ag.common.data.HTTPTransport;
import ag.common.system.DeviceType;
import ag.common.tools.DataLoader;
import ag.common.tools.GlobalDataLoader;
import ag.common.tools.GlobalVar;
import ag.common.tools.Vendor;
import ag.common.tools.WinTools;
import ag.common.wrapper.NotificationWrapper;
import ag.common.wrapper.PropertyWrapper;
import ag.counters.Metrics;
import ag.service.stat.PushNotificationStats;
import ag.system.ActivityManager;
import ag.tools.WebTools;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class DeepLinkManger extends Manager {
    private static final String TAG = "DeepLinkManger";
    /**
     * Reset to false at the start of every run() call, and set from the exit_app_quit query
     * parameter only when the Uri has at least one path segment.
     */
    public static boolean exitAppQuit = false;
    /**
     * Set by run() from the activity's own intent and by exist() from the given intent;
     * checkLaunch inspects and may rewrite this object.
     */
    protected static Intent intentActivity = null;
    /**
     * Shared by every static query getter below, so their answers always refer to whichever Uri
     * was stored last by run, auth or exist.
     */
    protected static Uri intentData = null;
    /**
     * Built when the class loads; the constructor calls init(), so the task map is already full
     * before the first link is parsed.
     */
    protected static DeepLinkManger deepLinkManger = new DeepLinkManger();
    /**
     * Keyed by the first path segment of the deep link; several keys point at the same handler.
     */
    protected HashMap<String, DeepTask> tasks = new HashMap<>();
    /**
     * Makes the start_deeplink_ metric fire only on the first parse in the process, whichever
     * parse overload runs first.
     */
    protected static boolean isStart = false;
    /**
     * Lets single() record the target query parameter only once per process.
     */
    protected static boolean needCheck = true;
    /**
     * Changed only through setIsUse; parse clears it when the link carries exit_app=true or
     * exit_app_quit=true.
     */
    private static boolean isUse = false;

    /**
     * Only the exact lowercase text "true" counts, so "TRUE", "1" or a missing parameter all give
     * false.
     */
    public static boolean getBool(String param) {
        if (intentData != null) {
            String string = intentData.getQueryParameter(param);
            if (string != null && !string.isEmpty()) {
                return "true".equals(string);
            }
        }
        return false;
    }

    /**
     * Three outcomes: 0 when there is no Uri or the parameter is missing or empty, -1 when the
     * text is not an integer, otherwise the parsed value. For example "?display_number=abc" gives
     * -1 and "?display_number=5" gives 5; startSystemChannel relies on the -1 case to reuse the
     * text as a name.
     */
    public static int getNumber(String param) {
        if (intentData != null) {
            try {
                String string = intentData.getQueryParameter(param);
                if (string != null && !string.isEmpty()) {
                    return Integer.parseInt(string);
                }
            } catch (NumberFormatException e) {
                Log.i(TAG, "NumberFormatException", e);
                return -1;
            }
        }
        return 0;
    }

    /**
     * Returns the decoded query value, or null when there is no stored Uri or the parameter is
     * absent.
     */
    public static String getString(String param) {
        if (intentData != null) {
            return intentData.getQueryParameter(param);
        }
        return null;
    }

    /**
     * Entry point that both parses and executes a link. intentData comes from the passed intent,
     * while intentActivity comes from the activity, and single() may rewrite the latter. Returns
     * true when a registered handler took the link; otherwise the fallback task is run here.
     */
    public static boolean run(Intent intent, Activity activity, Runnable task) {
        intentData = intent.getData();
        intentActivity = activity.getIntent();
        Log.i(TAG, ">getData:" + intentData);
        single();

        boolean result = false;
        // Read again because checkLaunch may have replaced or cleared the data of the activity's
        // intent; when the caller passes that same intent, this second read sees the rewritten
        // Uri, such as the link built from notification extras.
        intentData = intent.getData();
        Log.i(TAG, ">getAction:" + intent.getAction());
        Log.i(TAG, ">getData:" + intentData);
        exitAppQuit = false;

        // A non-null last segment guarantees at least one path segment, so segment 0 exists for
        // the lookup in parse.
        if (intentData != null && intentData.getLastPathSegment() != null) {
            // a copy: Uri.getPathSegments() is unmodifiable and startChannel may write into it
            List<String> segments = new ArrayList<>(intentData.getPathSegments());
            Log.i(TAG, "pathSegments: " + segments.size());
            if (!segments.isEmpty()) {
                // True when a handler is registered and was either run or deliberately held back
                // for a guest; false for an unknown key or for an auth-only handler without a
                // token.
                result = deepLinkManger.parse(activity, segments, task);
                Log.i(TAG, "parse: start: " + result);
            }
            // Read after the handler has run, so a handler that calls run() recursively cannot
            // leave a stale value here.
            exitAppQuit = DeepLinkManger.getBool("exit_app_quit");
        }

        // The fallback runs only when no handler claimed the link; handlers that did run receive
        // the same task and decide themselves whether to use it.
        if (task != null && !result) task.run();
        return result;
    }

    /**
     * Callback for auth(); every branch of auth ends in one call to result.
     */
    public static interface AuthCheck {
        void result(boolean auth);
    }


    /**
     * Signs the device in from a secret carried in the link. The secret is read from the original
     * Uri before any channel rewrite, the decrypted text is split into two credentials, and
     * success is reported only after both device login and the user profile load succeed.
     */
    public static void auth(Intent intent, AuthCheck auth) {
        intentData = intent.getData();
        String code = DeepLinkManger.getString("secret");
        String channel = intent.getStringExtra("channel");
        int channelId = intent.getIntExtra("channel_id", 0);
        Log.i(TAG, "channel: " + channel + " channel_id: " + channelId);

        // A non-zero channel_id extra replaces the intent's Uri with a channel deep link, so the
        // later run() opens that channel; intentData already holds the original Uri, so the secret
        // is still taken from it.
        if (channelId != 0) {
            intent.setData(ChannelList.getDeeplLinkMain(channelId, 0, "ExampleProvider"));
        }
        Log.i(TAG, "secret present: " + (code != null && !code.isEmpty()));
        // Below KitKat the secret is never used and the result is always false.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            auth.result(false);
        } else if (code == null || code.isEmpty()) {
            auth.result(false);
        } else {
            // Puts back the '+' characters that query decoding turns into spaces, so the encrypted
            // text reaches decryption unchanged.
            String appKey = AuthManager.getDecryptSecret(code.replace(" ", "+"));
            Log.i(TAG, "secret decrypted");
            // the decrypted secret holds two "&"-separated device credentials
            String[] keys = appKey.split("&");
            // Fewer than two parts fails at once; any parts after the second are ignored.
            if (keys.length < 2) auth.result(false);
            else {
                // Two chained requests: the device token first, then the current user; a failure
                // at either step reports false.
                Auth.device(keys[0], keys[1], new Auth.accessToken() {
                    @Override
                    public void onError(int code, Message error) {
                        Log.i(TAG, "Auth.device error");
                        auth.result(false);
                    }

                    @Override
                    public void onLoad(Auth.Token token) {
                        Log.i(TAG, "Auth.device ok");
                        Users.self(new Users.UserLoad() {
                            @Override
                            public void onError(int code, Message error) {
                                auth.result(false);
                            }

                            @Override
                            public void onLoad(Users users) {
                                auth.result(true);
                                // Runs after the caller has been told, so an update check follows
                                // every successful link sign-in.
                                GlobalVar.GlobalVars().action("check_update", 0);
                            }
                        });
                    }
                });
            }
        }
    }

    /**
     * Only asks whether the link names a handler that needs a guest or a logged-in user; nothing
     * is executed. single() runs before intentData is updated here, so its target check sees the
     * Uri stored by the previous call, which is null on the first call.
     */
    public static boolean exist(Intent intent) {
        intentActivity = intent;
        single();

        boolean result = false;
        intentData = intent.getData();
        Log.i(TAG, ">getAction:" + intent.getAction());
        Log.i(TAG, ">getData:" + intent.getData());
        if (intentData != null && intentData.getLastPathSegment() != null) {
            // Read-only use of the segment list is enough here because this parse overload never
            // runs a handler.
            List<String> pathSegments = intentData.getPathSegments();
            if (!pathSegments.isEmpty()) {
                DeepTask.AuthType authType = deepLinkManger.parse(pathSegments);
                // True only for a registered key whose AuthType is guest or auth; unknown keys and
                // the none-type handlers (update, exit) give false.
                result = (authType != DeepTask.AuthType.none);
            }
        }
        return result;
    }

    public static DeepLinkManger getInstance() {
        return deepLinkManger;
    }

    /**
     * Every instance fills its own task map, so a subclass that overrides init() changes which
     * links are recognised.
     */
    public DeepLinkManger() {
        init();
    }


    /**
     * Looks up the handler and returns its AuthType without running it; unknown keys give none.
     */
    protected DeepTask.AuthType parse(List<String> paths) {
        String key = paths.get(0);
        DeepTask deepTask = tasks.get(paths.get(0));
        long id = 0;
        if (paths.size() > 1) {
            String idParam = paths.get(1);
            try {
                // The second segment becomes the id for the start metric; text that does not parse
                // leaves it at 0.
                id = DataLongObject.getLong(idParam);
            } catch (NumberFormatException e) {
                Log.i(TAG, "NumberFormatException", e);
            }
        }
        // On the first parse only, records the key with its id and, when present, the source query
        // parameter.
        if (!isStart) {
            Metrics.event("start_deeplink_" + key, id);
            String source = getString("source");
            if (source != null) {
                Metrics.event("source", 0, source);
            }
            isStart = true;
        }
        if (deepTask != null)
            return deepTask.accept(paths);

        return DeepTask.AuthType.none;
    }

    /**
     * The target parameter is recorded once, but checkLaunch runs on every call because each new
     * intent may carry launcher extras or a notification.
     */
    protected static void single() {
        Log.i(TAG, "single: " + needCheck + " intentActivity: " + intentActivity);
        if (needCheck) {
            needCheck = false;
            if (intentData != null) {
                String target = DeepLinkManger.getString("target");
                if (target != null && !target.isEmpty()) {
                    Metrics.event("call_target_" + target, 0);
                    Log.i(TAG, "event: call_target_" + target);
                }
            }
        }
        // Runs even when intentActivity is null; checkLaunch then does nothing.
        checkLaunch(intentActivity);
    }

    /**
     * Inspects a launching intent for three signals. A Uri containing the store-install marker for
     * this package is counted, its data is cleared and the method returns early. Any extras are
     * copied to text, and a "type" extra marks a push notification that is turned into a
     * NOTIFICATION intent with a deep link. A non-empty launcher extra is counted and then
     * blanked.
     */
    public static void checkLaunch(Intent intent) {
        if (intent != null) {
            String getSearch = "app://store/install/external?package=" + WinTools.getContext().getPackageName();

            String data = intent.getDataString();
            Log.i(TAG, "data: " + data);
            if (data != null && data.contains(getSearch)) {
                Metrics.event("launcher_wildred_button", 0);
                Log.i(TAG, "event: launcher_wildred_button");
                // Clearing the data means the later read in run() sees no Uri, so no deep-link
                // handler runs for this launch.
                intent.setData(null);
                return;
            }

            // Only this exact content Uri together with a vendor check produces the launcher
            // metric; other channel Uris are ignored here.
            if ("content://android.media.tv/channel".equals(data)
                    && Vendor.isKvant()) {
                Metrics.event("launcher_vk", 0);
            }
            String launcher = intent.getStringExtra("launcher");
            Log.d(TAG, "getExtras: " + intent.getExtras());
            if (intent.getExtras() != null) {
                // Every extra is turned into text with String.valueOf, so a null value becomes
                // "null" in the map handed to the notification parser.
                HashMap<String, String> map = new HashMap<>();
                for (String key : intent.getExtras().keySet()) {
                    Object value = intent.getExtras().get(key);
                    Log.d(TAG, "Key: " + key + " Value: " + value);
                    map.put(key, String.valueOf(value));
                }
                // A present "type" extra is the sign of a push payload; the intent's action, data
                // and a JSON copy of the notification are replaced so startNotification and
                // handleIntentResOlds can read them back.
                if (intent.getExtras().getString("type") != null) {
                    PushNotification notification = PushNotification.parserRemoteMessage(
                            intent.getExtras().getString("title"),
                            intent.getExtras().getString("description"),
                            map
                    );
                    intent.setAction("NOTIFICATION");
                    intent.setData(notification.getDeepLink());
                    intent.putExtra("notification", new Gson().toJson(notification));
                }
            }
            Log.i(TAG, "launcher:" + launcher);
            if (launcher != null && !launcher.isEmpty()) {
                Metrics.event("launcher_" + launcher, 0);
                Log.i(TAG, "event: launcher_" + launcher);
                // Blanked rather than removed, so a later checkLaunch on the same intent sees an
                // empty value and does not count the launcher again.
                intent.putExtra("launcher", "");
            }
        }
    }


    /**
     * Runs the handler for segment 0, passing segment 1 as the numeric id. Example: "channels/12"
     * with no saved token is a guest handler, so the skip_register_start action is sent and true
     * is still returned, so run() does not call its fallback. "settings/3" without a token is
     * auth-only and returns false, so the fallback runs.
     */
    protected boolean parse(Activity activity, List<String> paths, Runnable task) {
        String key = paths.get(0);
        DeepTask deepTask = tasks.get(paths.get(0));
        long id = 0;
        if (paths.size() > 1) {
            String idParam = paths.get(1);
            id = DataLongObject.getLong(idParam);
        }
        if (!isStart) {
            Metrics.event("start_deeplink_" + key, id);
            isStart = true;
        }
        if (deepTask != null) {
            // Either exit flag clears the shared isUse value before the handler runs.
            if (getBool("exit_app")) {
                setIsUse(false);
            }
            if (getBool("exit_app_quit")) {
                setIsUse(false);
            }

            Log.i(TAG, "deepTask: " + paths);
            DeepTask.AuthType needAuth = deepTask.accept(paths);
            // none runs unconditionally; guest and auth both need a saved token to run, but they
            // differ in what the caller is told when it is missing.
            switch (needAuth) {
                case none:
                    deepTask.run(activity, id, paths, task);
                    break;
                case guest:
                    if (HTTPTransport.tokenExist()) {
                        deepTask.run(activity, id, paths, task);
                    } else {
                        Log.i(TAG, "deepTask: skip_register_start");
                        GlobalVar.GlobalVars().action("skip_register_start", 0);
                    }
                    break;
                case auth:
                    if (HTTPTransport.tokenExist()) {
                        deepTask.run(activity, id, paths, task);
                    } else {
                        return false;
                    }
                    break;
            }
            return true;
        }
        return false;
    }

    /**
     * Registers the handler for each first path segment; the second segment reaches the handler as
     * mess. Handlers created without an AuthType (update, exit) run with no token. Several keys
     * are aliases: channels and ichannels, live and catalog, promo_key and promokey, video and
     * videos, content and icontent. "channel" (singular) matches channels by query parameters
     * instead of by id.
     */
    public void init() {
        tasks.put("update", new DeepTask((Activity activity, long mess, List<String> paths, Runnable task) -> {
            UpdateManager.needUpdate(activity, mess, paths, task);
        }));
        tasks.put("logout", new DeepTask(DeepTask.AuthType.auth, (Activity activity, long mess, List<String> paths, Runnable task) -> {
            PropertyWrapper.logout(false);
        }));
        tasks.put("exit", new DeepTask((Activity activity, long mess, List<String> paths, Runnable task) -> {
            PropertyWrapper.exit();
        }));
        tasks.put("fav_channel", new DeepTask(DeepTask.AuthType.guest, (Activity activity, long mess, List<String> paths, Runnable task) -> {
            // Shares the channel logic with "channels" but records metrics under the favchannel
            // key.
            startChannel(activity, "favchannel", mess, paths);
        }));
        tasks.put("channels", new DeepTask(DeepTask.AuthType.guest, (Activity activity, long mess, List<String> paths, Runnable task) -> {
            startChannel(activity, "channel", mess, paths);
        }));
        tasks.put("ichannels", new DeepTask(DeepTask.AuthType.guest, (Activity activity, long mess, List<String> paths, Runnable task) -> {
            startChannel(activity, "channel", mess, paths);
        }));
        tasks.put("channel", new DeepTask(DeepTask.AuthType.guest, (Activity activity, long mess, List<String> paths, Runnable task) -> {
            startSystemChannel(activity, mess, paths);
        }));
        tasks.put("live", new DeepTask(DeepTask.AuthType.guest, (Activity activity, long mess, List<String> paths, Runnable task) -> {
            startLive(activity);
        }));
        tasks.put("catalog", new DeepTask(DeepTask.AuthType.guest, (Activity activity, long mess, List<String> paths, Runnable task) -> {
            startLive(activity);
        }));
        tasks.put("category", new DeepTask(DeepTask.AuthType.guest, (Activity activity, long mess, List<String> paths, Runnable task) -> {
            startCategory(activity, mess);
        }));
        tasks.put("epg", new DeepTask(DeepTask.AuthType.guest, (Activity activity, long mess, List<String> paths, Runnable task) -> {
            startEPG(activity);
        }));
        tasks.put("search", new DeepTask(DeepTask.AuthType.guest, (Activity activity, long mess, List<String> paths, Runnable task) -> {
            startSearch(activity);
        }));
        tasks.put("open_url", new DeepTask(DeepTask.AuthType.guest, (Activity activity, long mess, List<String> paths, Runnable task) -> {
            startOpenUrl(activity);
        }));
        tasks.put("enter_promo_key", new DeepTask(DeepTask.AuthType.guest, (Activity activity, long mess, List<String> paths, Runnable task) -> {
            startPromoKey(activity);
        }));
        tasks.put("favority", new DeepTask(DeepTask.AuthType.guest, (Activity activity, long mess, List<String> paths, Runnable task) -> {
            // Uses the overload without an id, which only opens the profile screen; "profile"
            // below uses the id as a profile type and switches profiles.
            startProfile(activity);
        }));
        tasks.put("profile", new DeepTask(DeepTask.AuthType.guest, (Activity activity, long mess, List<String> paths, Runnable task) -> {
            startProfile(activity, mess);
        }));
        tasks.put("promo_key", new DeepTask(DeepTask.AuthType.auth, (Activity activity, long mess, List<String> paths, Runnable task) -> {
            startPromoKey(activity, mess);
        }));
        tasks.put("promokey", new DeepTask(DeepTask.AuthType.auth, (Activity activity, long mess, List<String> paths, Runnable task) -> {
            startPromoKey(activity, mess);
        }));
        tasks.put("settings", new DeepTask(DeepTask.AuthType.auth, (Activity activity, long mess, List<String> paths, Runnable task) -> {
            startSettings(activity, mess);
        }));
        tasks.put("packets", new DeepTask(DeepTask.AuthType.auth, (Activity activity, long mess, List<String> paths, Runnable task) -> {
            startPackets(activity, mess);
        }));
        tasks.put("program", new DeepTask(DeepTask.AuthType.auth, (Activity activity, long mess, List<String> paths, Runnable task) -> {
            startProgram(activity, mess);
        }));
        tasks.put("video", new DeepTask(DeepTask.AuthType.auth, (Activity activity, long mess, List<String> paths, Runnable task) -> {
            startVideo(activity, mess);
        }));
        tasks.put("videos", new DeepTask(DeepTask.AuthType.auth, (Activity activity, long mess, List<String> paths, Runnable task) -> {
            startVideo(activity, mess);
        }));
        tasks.put("filter", new DeepTask(DeepTask.AuthType.auth, (Activity activity, long mess, List<String> paths, Runnable task) -> {
            startFilter(activity, mess);
        }));
        tasks.put("packet", new DeepTask(DeepTask.AuthType.auth, (Activity activity, long mess, List<String> paths, Runnable task) -> {
            startPacket(activity, "packet", mess);
        }));
        tasks.put("ipacket", new DeepTask(DeepTask.AuthType.auth, (Activity activity, long mess, List<String> paths, Runnable task) -> {
            startPacket(activity, "ipacket", mess);
        }));
        tasks.put("content", new DeepTask(DeepTask.AuthType.guest, (Activity activity, long mess, List<String> paths, Runnable task) -> {
            startContent(activity, "content", mess, paths);
        }));
        tasks.put("person", new DeepTask(DeepTask.AuthType.guest, (Activity activity, long mess, List<String> paths, Runnable task) -> {
            startPerson(activity, "person", mess, paths);
        }));
        tasks.put("icontent", new DeepTask(DeepTask.AuthType.guest, (Activity activity, long mess, List<String> paths, Runnable task) -> {
            startContent(activity, "content", mess, paths);
        }));
        tasks.put("row", new DeepTask(DeepTask.AuthType.guest, (Activity activity, long mess, List<String> paths, Runnable task) -> {
            startRow(activity, mess);
        }));
        tasks.put("rowset", new DeepTask(DeepTask.AuthType.guest, (Activity activity, long mess, List<String> paths, Runnable task) -> {
            startRowset(activity, mess);
        }));
        tasks.put("home", new DeepTask(DeepTask.AuthType.guest, (Activity activity, long mess, List<String> paths, Runnable task) -> {
            startHome(activity, mess);
        }));
        tasks.put("notification", new DeepTask(DeepTask.AuthType.guest, (Activity activity, long mess, List<String> paths, Runnable task) -> {
            startNotification(activity, mess, task);
        }));
    }

    /**
     * Reads the notification JSON that checkLaunch stored in the "notification" extra. On a mobile
     * device with a non-empty destination, the activity's Uri is replaced by the destination's
     * deep link and run() is entered again, so that destination's handler does the navigation.
     * Otherwise the main screen is opened through startCommon. Malformed JSON ends the method at
     * the catch with nothing shown.
     */
    protected void startNotification(Activity activity, long mess, Runnable task) {
        try {
            Intent intent = activity.getIntent();
            String jsonMyObject = intent.getStringExtra("notification");
            Log.i(TAG, "startNotification: " + jsonMyObject);

            Metrics.event("call_deeplink_notification", 0, "", "offer");

            // The first read only stores the notification, resets its timer and records the
            // deep_show statistic; it does not navigate.
            if (jsonMyObject != null && !jsonMyObject.isEmpty()) {
                PushNotification notification = new Gson().fromJson(jsonMyObject, PushNotification.class);
                NotificationWrapper.setPushNotification(notification);
                NotificationWrapper.clearNotificationTime();
                PushNotificationStats.action(notification, "deep_show");
            }
            Bundle extras = intent.getExtras();
            if (extras != null) {
                jsonMyObject = extras.getString("notification");
                // Gson returns null for a null JSON string, so a missing extra skips the
                // destination branch and falls through to opening the main screen.
                PushNotification notification = new Gson().fromJson(jsonMyObject, PushNotification.class);
                Metrics.event("call_deeplink_notification", 0, "", "offer");
                if (notification != null && !notification.destination.getStringId().isEmpty()) {
                    NotificationWrapper.setPushNotification(notification);
                    NotificationWrapper.clearNotificationTime();
                    if (DeviceType.isMobile()) {
                        String deeplink = notification.destination.getDeepLink(WinTools.getContext().getPackageName());
                        Log.i(TAG, "startNotification: " + deeplink);
                        activity.getIntent().setData(Uri.parse(deeplink));
                        PushNotificationStats.action(notification, "notification_deep_show");
                        // Re-entering run() resets exitAppQuit, re-reads intentData from the
                        // rewritten intent and parses the destination link from its first segment.
                        run(activity.getIntent(), activity, task);
                        return;
                    }
                }
                startCommon(activity, "notification", mess, () -> {
                    if (activity instanceof MainActivity) {
                        ((MainActivity) activity).startMain();
                    }
                });
            }
        } catch (JsonSyntaxException e) {
            Log.i(TAG, "JsonSyntaxException", e);
        }
    }

    /**
     * Opens the main screen, going through startCommon so a link received in another activity
     * first relaunches the main activity.
     */
    protected void startHome(Activity activity, long mess) {
        startCommon(activity, "home", mess, () -> {
            Log.i(TAG, "startHome");
            if (activity instanceof MainActivity) {
                MainActivity mainActivity = (MainActivity) activity;
                Metrics.event("call_deeplink_home", 0, "", "offer");
                mainActivity.startMain();
            }
        });
    }

    /**
     * Shows a loader, loads the rowset by id 100 ms later and displays it. On error the secondary
     * view and loader are hidden, the error is shown and the main screen is opened instead.
     */
    protected void startRowset(Activity activity, long mess) {
        startCommon(activity, "rowset", mess, () -> {
            if (activity instanceof MainActivity) {
                MainActivity mainActivity = (MainActivity) activity;
                new Handler().postDelayed(() -> {
                    // The loader is raised through both call paths of the main activity, but only
                    // the callMain path is used to hide it in the callbacks.
                    mainActivity.call("show_main_loader", 0, null);
                    mainActivity.callMain("show_main_loader", 0, null);
                    RowSets.load(DataLongObject.toUnsignedString(mess), new RowSetsDetail.Loader() {
                        @Override
                        public void onLoad(RowSetsDetail rowset) {
                            Metrics.event("call_deeplink_rowset", rowset.getId(), "", "offer");
                            mainActivity.callMain("show_rowset", rowset.getId(), rowset);
                            mainActivity.callMain("hide_main_loader", 0, null);
                        }

                        @Override
                        public void onError(int code, Message error) {
                            mainActivity.callMain("hide_second", 0, null);
                            mainActivity.callMain("hide_main_loader", 0, null);
                            GlobalVar.GlobalVars().error(error, 4);
                            mainActivity.startMain();
                        }
                    });
                }, 100);
            }
        });
    }

    /**
     * Same flow as startRowset for a single row, with a one-second delay before loading; the 0
     * passed to the loader is its second argument as the call requires.
     */
    protected void startRow(Activity activity, long mess) {
        startCommon(activity, "row", mess, () -> {
            if (activity instanceof MainActivity) {
                MainActivity mainActivity = (MainActivity) activity;
                new Handler().postDelayed(() -> {
                    mainActivity.call("show_main_loader", 0, null);
                    RowSetsDetail.Row.load(DataLongObject.toUnsignedString(mess), 0, new RowSetsDetail.Row.Loader() {
                        @Override
                        public void onLoad(RowSetsDetail.Row row) {
                            Metrics.event("call_deeplink_row", row.getId(), "", "offer");
                            mainActivity.callMain("show_row", row.getId(), row);
                            mainActivity.callMain("hide_main_loader", 0, null);
                        }

                        @Override
                        public void onError(int code, Message error) {
                            GlobalVar.GlobalVars().error(error, 4);
                            mainActivity.callMain("hide_main_loader", 0, null);
                            mainActivity.startMain();
                        }
                    });
                }, 1000);
            }
        });
    }

    /**
     * Loads content by id and chooses an action from the third path segment, "open" when absent.
     * Example: "content/123/play/7/90000" sets library_id 7 and resume 90 (milliseconds divided by
     * 1000), then selects the item at 500 ms and plays it at 1000 ms. A null content or an already
     * full-screen player also triggers restore_home after one second.
     */
    protected void startContent(Activity activity, String key, long mess, List<String> paths) {
        startCommon(activity, key, mess, () -> {
            new Handler().postDelayed(() -> {
                Log.i(TAG, "params:" + paths.toString());
                Content.one(DataLongObject.toUnsignedString(mess), new Content.LoaderOne() {
                    @Override
                    public void onLoad(Content content) {
                        if (content != null) {
                            Metrics.event("call_deeplink_" + key, content.getId(), "", "offer");

                            String param = "open";
                            if (paths.size() > 2) {
                                param = paths.get(2);
                            }
                            switch (param) {
                                case "play":
                                case "library":
                                    try {
                                        // If the library segment fails to parse, the exception
                                        // skips the resume assignment too, so both keep their
                                        // previous values.
                                        content.library_id = paths.size() > 3 ? Integer.parseInt(paths.get(3)) : 0;
                                        content.resume = paths.size() > 4 ? Long.parseLong(paths.get(4)) / 1000 : 0;
                                    } catch (NumberFormatException e) {
                                        Log.i(TAG, "NumberFormatException", e);
                                    }
                                    // Posting order does not matter; the delays make select_object
                                    // fire at 500 ms before play at 1000 ms.
                                    new Handler().postDelayed(() -> GlobalVar.GlobalVars().action("play", content.getId(), content), 1000);
                                    new Handler().postDelayed(() -> GlobalVar.GlobalVars().action("select_object", content.getId(), content), 500);
                                    break;

                                case "episodes":
                                    // episodes and similar select the item first at 1000 ms, then
                                    // open the matching view 100 to 500 ms later.
                                    new Handler().postDelayed(() -> GlobalVar.GlobalVars().action("select_object", content.getId(), content), 1000);
                                    new Handler().postDelayed(() -> GlobalVar.GlobalVars().action("open_episode", content.getId(), content), 1100);
                                    break;

                                case "similar":
                                    new Handler().postDelayed(() -> GlobalVar.GlobalVars().action("select_object", content.getId(), content), 1000);
                                    new Handler().postDelayed(() -> GlobalVar.GlobalVars().action("open", content.getId(), content), 1100);
                                    new Handler().postDelayed(() -> GlobalVar.GlobalVars().action("show_similar", content.getId(), content), 1500);
                                    break;

                                case "open":
                                default:
                                    // The default path clears the loader and selection at once,
                                    // then selects at 1000 ms, opens at 1100 ms and pre-selects at
                                    // 2000 ms, so pre_select_object fires last despite being
                                    // posted first.
                                    GlobalVar.GlobalVars().action("hide_main_loader", 0);
                                    GlobalVar.GlobalVars().action("select_object", 0);
                                    new Handler().postDelayed(() -> GlobalVar.GlobalVars().action("pre_select_object", content.getId(), content), 2000);
                                    new Handler().postDelayed(() -> GlobalVar.GlobalVars().action("select_object", content.getId(), content), 1000);
                                    new Handler().postDelayed(() -> GlobalVar.GlobalVars().action("open_deeplink", content.getId(), content), 1100);
                            }

                            if (ScreenState.isFullScreen()) {
                                new Handler().postDelayed(() -> {
                                    GlobalVar.GlobalVars().action("restore_home", 0);
                                }, 1000);
                            }
                        } else {
                            new Handler().postDelayed(() -> {
                                GlobalVar.GlobalVars().action("restore_home", 0);
                            }, 1000);
                        }
                    }

                    @Override
                    public void onError(int code, Message error) {
                        GlobalVar.GlobalVars().error(error, 4);
                        // On a load error the error is shown and the content view is closed with a
                        // back press.
                        GlobalVar.GlobalVars().action("press_back", 0);
                        GlobalVar.GlobalVars().action("hide_content", 0);
                    }
                });
            }, 100);

        });
    }

    /**
     * Person counterpart of startContent without action modes: the person is shown at 1000 ms and
     * opened at 1100 ms, with the same full-screen and error handling.
     */
    protected void startPerson(Activity activity, String key, long mess, List<String> paths) {
        startCommon(activity, key, mess, () -> {
            new Handler().postDelayed(() -> {
                Log.i(TAG, "params:" + paths.toString());
                People.load(mess, new People.Loader() {
                    @Override
                    public void onLoad(People person) {
                        if (person != null) {
                            Metrics.event("call_deeplink_" + key, person.getId(), "", "offer");
                            GlobalVar.GlobalVars().action("hide_main_loader", 0);
                            GlobalVar.GlobalVars().action("select_object", 0);
                            new Handler().postDelayed(() -> GlobalVar.GlobalVars().action("show_people", person.getId(), person), 1000);
                            new Handler().postDelayed(() -> GlobalVar.GlobalVars().action("open_deeplink", person.getId(), person), 1100);

                            if (ScreenState.isFullScreen()) {
                                new Handler().postDelayed(() -> {
                                    GlobalVar.GlobalVars().action("restore_home", 0);
                                }, 1000);
                            }
                        } else {
                            new Handler().postDelayed(() -> {
                                GlobalVar.GlobalVars().action("restore_home", 0);
                            }, 1000);
                        }
                    }

                    @Override
                    public void onError(int code, Message error) {
                        GlobalVar.GlobalVars().error(error, 4);
                        GlobalVar.GlobalVars().action("press_back", 0);
                        GlobalVar.GlobalVars().action("hide_content", 0);
                    }
                });
            }, 100);

        });
    }

    /**
     * Opens the main screen, then one second later offers a subscription. When the provider
     * reports purchases, the purchase is looked up locally and nothing happens if it is missing;
     * otherwise the packet is loaded from the server and pay_packet is sent.
     */
    protected void startPacket(Activity activity, String key, long mess) {
        startCommon(activity, key, mess, () -> {
            if (activity instanceof MainActivity) {
                ((MainActivity) activity).startMain();
            }
            new Handler().postDelayed(() -> {
                if (Users.Provider.isHavePurchases()) {
                    Purchase purchase = Billing.getInstance().getPurchases(mess);
                    if (purchase != null) {
                        Metrics.event("call_deeplink_" + key, purchase.getId(), "", "offer");
                        GlobalVar.GlobalVars().action("pay_can_subscribe", purchase.getId(), purchase);
                    }
                } else {
                    Packet.packetsOne(mess, new Packet.LoaderOne() {
                        @Override
                        public void onLoad(Packet packet) {
                            Metrics.event("call_deeplink_" + key, packet.getId(), "", "offer");
                            GlobalVar.GlobalVars().action("pay_packet", packet.getId(), packet);
                        }

                        @Override
                        public void onError(int code, Message error) {
                            GlobalVar.GlobalVars().error(error, 4);
                        }
                    });
                }
            }, 1000);
        });
    }

    /**
     * Maps a program id to content through External. Without a content id the main screen opens;
     * with one, startContent is called with an empty path list, so it uses the "open" mode.
     */
    protected void startProgram(Activity activity, long mess) {
        startCommon(activity, "program", mess, () -> {
            External.fromProgram(String.valueOf(mess), new External.Load() {
                @Override
                public void onLoad(External external) {
                    if (external.content_id == null) {
                        if (activity instanceof MainActivity) {
                            ((MainActivity) activity).startMain();
                        }
                    } else {
                        // The id arrives as text and is read as an unsigned long, matching how
                        // startContent turns it back into text.
                        DeepLinkManger.this.startContent(
                                activity,
                                "content",
                                DataLongObject.parseUnsignedLong(external.content_id),
                                new ArrayList<>());
                    }
                }

                @Override
                public void onError(int code, Message error) {
                    GlobalVar.GlobalVars().error(error, 4);
                }
            });
        });
    }

    /**
     * Unlike the other handlers, the External lookup starts before any activity check; the
     * main-activity redirect happens inside startContent or startVideoError.
     */
    protected void startVideo(Activity activity, long mess) {
        External.fromVideo(String.valueOf(mess), new External.Load() {
            @Override
            public void onLoad(External external) {
                if (external.content_id == null) {
                    // A video with no content mapping is reported to the user as a link that
                    // cannot be opened.
                    startVideoError(activity, mess);
                } else {
                    DeepLinkManger.this.startContent(
                            activity,
                            "content",
                            DataLongObject.parseUnsignedLong(external.content_id),
                            new ArrayList<>());
                }
            }

            @Override
            public void onError(int code, Message error) {
                GlobalVar.GlobalVars().error(error, 4);
            }
        });
    }

    /**
     * Opens the main screen and then shows an error dialog titled with the video's name.
     */
    protected void startVideoError(Activity activity, long mess) {
        startCommon(activity, "video", mess, () -> {
            if (activity instanceof MainActivity) {
                ((MainActivity) activity).startMain();
            }
            Video.one(mess, new Video.LoaderOne() {
                @Override
                public void onLoad(Video video) {
                    // The dialog is only built when some activity is current.
                    if (WinTools.CurrentActivity() != null) {
                        BaseDialog.alertError(video.name,
                                WinTools.getString(R.string.error_deeplink),
                                activity.getString(R.string.dialog_ok), null).show();
                    }
                }

                @Override
                public void onError(int code, Message error) {
                    GlobalVar.GlobalVars().error(error, 4);
                }
            });
        });
    }

    /**
     * Resolves a filter id through External, preferring a row, then a rowset, and only then the
     * older filter lookup. Nested handlers go through startCommon again, but by then this is the
     * main activity, so they run directly.
     */
    protected void startFilter(Activity activity, long mess) {
        startCommon(activity, "filter", mess, () -> {
            if (activity instanceof MainActivity) {
                ((MainActivity) activity).startMain();
            }
            External.fromFilter(String.valueOf(mess), new External.Load() {
                @Override
                public void onLoad(External external) {
                    if (external.row_id != null) {
                        DeepLinkManger.this.startRow(activity, DataLongObject.getLong(external.row_id));
                    } else if (external.rowset_id != null) {
                        DeepLinkManger.this.startRowset(activity, DataLongObject.getLong(external.rowset_id));
                    } else {
                        DeepLinkManger.this.startFilterOld(activity, mess);
                    }
                }

                @Override
                public void onError(int code, Message error) {
                    GlobalVar.GlobalVars().error(error, 4);
                }
            });
        });
    }

    /**
     * Used when a filter has neither a row nor a rowset; shows the filter's name with an error
     * dialog instead of opening anything.
     */
    protected void startFilterOld(Activity activity, long mess) {
        startCommon(activity, "filter", mess, () -> {
            if (activity instanceof MainActivity) {
                ((MainActivity) activity).startMain();
            }
            Filter.load(mess, new Filter.LoaderOn() {
                @Override
                public void onLoad(Filter filter) {
                    BaseDialog.alertError(filter.name,
                            activity.getString(R.string.error_deeplink),
                            activity.getString(R.string.dialog_ok), null).show();
                }

                @Override
                public void onError(int code, Message error) {
                    GlobalVar.GlobalVars().error(error, 4);
                }
            });
        });
    }

    /**
     * Shared gate for most handlers. In the main activity it turns off ad starts, sends
     * deep_start, clears the current channel, records call_deeplink_<key> and runs task
     * synchronously. Elsewhere it records run_deeplink_<key> and relaunches the main activity with
     * the same action and Uri after a data load; the main activity then parses the link again and
     * takes the first branch. Handlers that record their own call_ metric therefore log it twice.
     */
    protected void startCommon(Activity activity, String key, long mess, Runnable task) {
        if (activity.getClass() == ActivityManager.getMainActivity()) {
            AdStarter.setIsActive(false);
            GlobalVar.GlobalVars().action("deep_start", 0);
            ChannelList.setCurrent(null);
            Metrics.event("call_deeplink_" + key, mess, "", "offer");
            task.run();
        } else {
            // Only action and data are forwarded; extras of the current intent, such as a stored
            // notification, are not copied to the new one.
            Intent intent = new Intent(activity, ActivityManager.getMainActivity());
            Uri data = activity.getIntent().getData();
            intent.setAction(activity.getIntent().getAction());
            intent.setData(data);
            Metrics.event("run_deeplink_" + key, mess, "", "offer");
            startWithLoad(activity, intent);
        }
    }

    /**
     * Opens the settings screen with the id as its argument. An open settings dialog is closed
     * first and the call waits 1000 ms; otherwise it waits 400 ms.
     */
    protected void startSettings(Activity activity, long mess) {
        startCommon(activity, "settings", mess, () -> {
            Metrics.event("call_deeplink_settings", mess, "", "offer");
            // Stamping the advertising time here also happens in the other main-activity handlers
            // before they show their screen.
            AdManager.setLastTimeAdvertising(System.currentTimeMillis());

            // task only runs in the main activity, so this check matters only when that class is
            // not a Common.
            if (activity.getClass() == ActivityManager.getMainActivity()
                    && activity instanceof Common) {
                int delayMs = 0;
                Common common = (Common) activity;
                if (SettingsGlobalDialog.IsShow()) {
                    if (SettingsGlobalDialog.getSelf() != null) {
                        SettingsGlobalDialog.getSelf().dismissQuick();
                    }
                    delayMs = 1000;
                } else {
                    delayMs = 400;
                }
                new Handler().postDelayed(() -> common.call("showSettings", mess, null), delayMs);
            }
        });
    }

    /**
     * Opens the packets screen 400 ms after entering the main activity, passing the id.
     */
    protected void startPackets(Activity activity, long mess) {
        startCommon(activity, "packets", mess, () -> {
            Metrics.event("call_deeplink_packets", mess, "", "offer");
            AdManager.setLastTimeAdvertising(System.currentTimeMillis());
            if (activity instanceof MainActivity) {
                MainActivity mainActivity = (MainActivity) activity;
                new Handler().postDelayed(() -> {
                    mainActivity.call("showPackets", mess, null);
                }, 400);
            }
        });
    }

    /**
     * Skips startCommon and checks for MainActivity itself. The id is wrapped in a promo_key
     * Destination and started, with the same runnable passed as both of start's callbacks; other
     * activities relaunch the main activity.
     */
    protected void startPromoKey(Activity activity, long mess) {
        if (activity instanceof MainActivity) {
            MainActivity mainActivity = (MainActivity) activity;
            Metrics.event("call_deeplink_promo_key", mess, "", "offer");
            mainActivity.startMain();
            Destination destination = new Destination();
            destination.value = String.valueOf(mess);
            destination.type = "promo_key";
            Runnable task = () -> {
                Metrics.event("deeplink_promo_key_ok", mess, "", "offer");
            };
            destination.start(task, task);
        } else {
            Intent intent = new Intent(activity, ActivityManager.getMainActivity());
            Uri data = activity.getIntent().getData();
            intent.setAction(activity.getIntent().getAction());
            intent.setData(data);
            Metrics.event("run_deeplink_promo_key", 0, "", "offer");
            startWithLoad(activity, intent);
        }
    }

    /**
     * Treats the id as a profile type. An existing profile of that type is switched to; otherwise
     * one is created first. A creation error relaunches the main activity and closes the current
     * one 100 ms later.
     */
    protected void startProfile(Activity activity, long mess) {
        Profiles profile = Profiles.getProfileType(mess);
        GlobalVar.GlobalVars().action("deep_start_profile", mess);
        if (profile == null) {
            Log.i(TAG, "startProfile - create");
            Profiles.create(mess, new Profiles.LoadProfile() {
                @Override
                public void onLoad(Profiles profiles) {
                    DeepLinkManger.this.profile(activity, profiles);
                }

                @Override
                public void onError(int code, Message error) {
                    GlobalVar.GlobalVars().error(error, 4);
                    new Handler().postDelayed(() -> {
                        activity.startActivityForResult(new Intent(activity, ActivityManager.getMainActivity()), 0);
                        new Handler().postDelayed(activity::finish, 100);
                    }, 100);

                }
            });
        } else {
            profile(activity, profile);
        }
    }

    /**
     * Clears cached rowsets, makes the profile current, reloads global data and restarts the main
     * activity. A data-load error retries the whole switch after 30 seconds, and a failed
     * setProfile retries after 600000 ms, which is ten minutes.
     */
    void profile(Activity activity, Profiles profile) {
        RowSets.clear();
        profile.setProfile(new Profiles.LoadProfile() {
            @Override
            public void onLoad(Profiles profiles) {
                Profiles.setCurrent(profiles);
                GlobalDataLoader.getInstance().start(DataLoader.TaskType.none, new DataLoader.Loader() {
                    @Override
                    public void onLoad() {
                        Log.i(TAG, "restart Application");
                        Intent intent = new Intent(activity, ActivityManager.getMainActivity());
                        activity.startActivityForResult(intent, 0);
                        // Finishing 100 ms after starting the new activity keeps the old one alive
                        // until the launch has been issued.
                        new Handler().postDelayed(activity::finish, 100);
                    }

                    @Override
                    public void onInfo(String info) {
                        GlobalVar.GlobalVars().info(new Message(new Message.Error(info)), 4);
                    }

                    @Override
                    public void onError(int code, Message error) {
                        GlobalVar.GlobalVars().error(error, 2);
                        new Handler().postDelayed(() -> {
                            DeepLinkManger.this.profile(activity, profile);
                        }, 30000);
                    }
                });
            }

            @Override
            public void onError(int code, Message error) {
                new Handler().postDelayed(() -> {
                    DeepLinkManger.this.profile(activity, profile);
                }, 600000);
            }
        });
    }

    /**
     * Opens the search screen; the metric value is the current profile channel's id, or 0 without
     * one.
     */
    protected void startSearch(Activity activity) {

        if (activity.getClass() == ActivityManager.getMainActivity()) {
            ChannelList profileChannel = Profiles.getChannel();
            AdStarter.setIsActive(false);
            GlobalVar.GlobalVars().action("deep_start", 0);
            ChannelList.setCurrent(null);
            Metrics.event("call_deeplink_search", profileChannel == null ? 0 : profileChannel.id, "", "offer");
            AdManager.setLastTimeAdvertising(System.currentTimeMillis());
            if (activity instanceof MainActivity) {
                MainActivity mainActivity = (MainActivity) activity;
                mainActivity.startMain("search", true);
            }
        } else {
            Intent intent = new Intent(activity, ActivityManager.getMainActivity());
            Uri data = activity.getIntent().getData();
            intent.setAction(activity.getIntent().getAction());
            intent.setData(data);
            Metrics.event("run_deeplink_search", 0, "", "offer");
            startWithLoad(activity, intent);
        }
    }

    /**
     * Opens the url query parameter only when it is an http or https link. With a browser
     * available the url itself is opened; otherwise only the browser starts, without the url.
     * Other activities relaunch the main activity, where the parameter is read again.
     */
    protected void startOpenUrl(Activity activity) {

        if (activity.getClass() == ActivityManager.getMainActivity()) {
            String url = DeepLinkManger.getString("url");
            Log.i(TAG, "url: " + url);
            if (url != null && isWebUrl(url)) {
                if (WebTools.isBrowserAvailable()) {
                    Log.i(TAG, "isBrowserAvailable");
                    WebTools.open(url);
                } else {
                    Log.i(TAG, "startBrowser");
                    WebTools.startBrowser();
                }
            }
        } else {
            Intent intent = new Intent(activity, ActivityManager.getMainActivity());
            Uri data = activity.getIntent().getData();
            intent.setAction(activity.getIntent().getAction());
            intent.setData(data);
            Metrics.event("run_deeplink_open_url", 0, "", "offer");
            startWithLoad(activity, intent);
        }
    }

    private static boolean isWebUrl(String url) {
        String scheme = Uri.parse(url.trim()).getScheme();
        return "http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme);
    }

    /**
     * Shows the promo-code dialog. A value parameter is filled in after 10 ms and, with
     * start=true, submitted after 20 ms; start has no effect without a value. Closing the dialog
     * always sends restart_data.
     */
    protected void startPromoKey(Activity activity) {

        if (activity.getClass() == ActivityManager.getMainActivity()) {
            Metrics.event("call_enter_promo_key", 0, "", "offer");
            PromoCodeDialog promoCodeDialog = SettingsTaskManager.enterPromoCode();

            String value = DeepLinkManger.getString("value");
            boolean start = DeepLinkManger.getBool("start");
            Log.i(TAG, "value:" + value + " start: " + start);
            if (promoCodeDialog != null) {
                if (value != null && !value.isEmpty()) {
                    new Handler().postDelayed(() -> promoCodeDialog.setValue(value), 10);
                    if (start) {
                        new Handler().postDelayed(() -> promoCodeDialog.sendPromoCode(), 20);
                    }
                }

                promoCodeDialog.setOnDismissListener(dialogInterface -> {
                    GlobalVar.GlobalVars().action("restart_data", 0);
                });
            }

        } else {
            Intent intent = new Intent(activity, ActivityManager.getMainActivity());
            Uri data = activity.getIntent().getData();
            intent.setAction(activity.getIntent().getAction());
            intent.setData(data);
            Metrics.event("run_enter_promo_key", 0, "", "offer");
            startWithLoad(activity, intent);
        }
    }

    /**
     * Opens the profile screen without changing profiles.
     */
    protected void startProfile(Activity activity) {

        if (activity.getClass() == ActivityManager.getMainActivity()) {
            AdStarter.setIsActive(false);
            GlobalVar.GlobalVars().action("deep_start", 0);
            ChannelList.setCurrent(null);
            Metrics.event("call_deeplink_profile", 0, "", "offer");
            AdManager.setLastTimeAdvertising(System.currentTimeMillis());
            if (activity instanceof MainActivity) {
                MainActivity mainActivity = (MainActivity) activity;
                mainActivity.startMain("profile", true);
            }
        } else {
            Intent intent = new Intent(activity, ActivityManager.getMainActivity());
            Uri data = activity.getIntent().getData();
            intent.setAction(activity.getIntent().getAction());
            intent.setData(data);
            Metrics.event("run_deeplink_profile", 0, "", "offer");
            startWithLoad(activity, intent);
        }
    }

    /**
     * After 200 ms shows the controls for the profile's channel, when there is one, and the main
     * EPG in mode 2.
     */
    protected void startLive(Activity activity) {

        if (activity.getClass() == ActivityManager.getMainActivity()) {
            ChannelList profileChannel = Profiles.getChannel();
            AdStarter.setIsActive(false);
            GlobalVar.GlobalVars().action("deep_start", 0);
            ChannelList.setCurrent(null);
            Metrics.event("call_deeplink_live", 0, "", "offer");
            AdManager.setLastTimeAdvertising(System.currentTimeMillis());
            if (profileChannel != null) {
                new Handler().postDelayed(() ->
                                GlobalVar.GlobalVars().action("show_controls", profileChannel.getId(), profileChannel)
                        , 200);
            }
            new Handler().postDelayed(() ->
                            GlobalVar.GlobalVars().action("show_epg_main", 2)
                    , 200);
        } else {
            Intent intent = new Intent(activity, ActivityManager.getMainActivity());
            Uri data = activity.getIntent().getData();
            intent.setAction(activity.getIntent().getAction());
            intent.setData(data);
            Metrics.event("run_deeplink_live", 0, "", "offer");
            startWithLoad(activity, intent);
        }
    }

    /**
     * Shows the EPG for the category whose id came from the link, 200 ms after the same setup as
     * startCommon.
     */
    protected void startCategory(Activity activity, long mess) {
        if (activity.getClass() == ActivityManager.getMainActivity()) {
            AdStarter.setIsActive(false);
            GlobalVar.GlobalVars().action("deep_start", 0);
            ChannelList.setCurrent(null);
            Metrics.event("call_deeplink_category", mess, "", "offer");
            AdManager.setLastTimeAdvertising(System.currentTimeMillis());
            new Handler().postDelayed(() ->
                            GlobalVar.GlobalVars().action("show_epg_category", mess)
                    , 200);
        } else {
            Intent intent = new Intent(activity, ActivityManager.getMainActivity());
            Uri data = activity.getIntent().getData();
            intent.setAction(activity.getIntent().getAction());
            intent.setData(data);
            Metrics.event("run_deeplink_category", mess, "", "offer");
            startWithLoad(activity, intent);
        }
    }

    /**
     * The profile channel is current while deep_start is dispatched and cleared right after. Live
     * playback and full screen are set before the EPG opens in mode 0 at 200 ms, and the channel
     * is cleared again at that moment.
     */
    protected void startEPG(Activity activity) {

        if (activity.getClass() == ActivityManager.getMainActivity()) {
            ChannelList.setCurrent(Profiles.getChannel());
            AdStarter.setIsActive(false);
            GlobalVar.GlobalVars().action("deep_start", 0);
            ChannelList.setCurrent(null);
            Metrics.event("call_deeplink_epg", 0, "", "offer");
            AdManager.setLastTimeAdvertising(System.currentTimeMillis());
            ChannelList.playbackLive = true;
            ScreenState.setFullScreen(true);
            new Handler().postDelayed(() -> {
                ChannelList.setCurrent(null);
                GlobalVar.GlobalVars().action("show_epg_main", 0);
            }, 200);
        } else {
            Intent intent = new Intent(activity, ActivityManager.getMainActivity());
            Uri data = activity.getIntent().getData();
            intent.setAction(activity.getIntent().getAction());
            intent.setData(data);
            Metrics.event("run_deeplink_epg", 0, "", "offer");
            startWithLoad(activity, intent);
        }
    }


    /**
     * Read-only view of the flag that parse clears for exit links.
     */
    public static boolean isUse() {
        Log.i(TAG, "isUse: " + isUse);
        return isUse;
    }

    public static void setIsUse(boolean use) {
        Log.i(TAG, "SetIsUse: " + use);
        isUse = use;
    }


    /**
     * Handles the "channel" link, which names a channel by query parameters. display_number is
     * matched against channel numbers; otherwise display_name, or a non-numeric display_number, is
     * matched as a name. A "previous" or "next" fragment switches relative to the current channel,
     * and when nothing starts the home screen opens.
     */
    protected void startSystemChannel(Activity activity, long mess, List<String> paths) {
        ChannelList[] allChannels = ChannelList.getAllChannelList();
        int id = DeepLinkManger.getNumber("display_number");
        String name = null;
        boolean start = false;
        name = DeepLinkManger.getString("display_name");
        // a non-numeric display_number is treated as a channel name
        if (id == -1) {
            name = DeepLinkManger.getString("display_number");
            id = 0;
        }
        ChannelList item = null;
        Log.i(TAG, "display_name: " + name);
        Log.i(TAG, "display_number: " + id);
        // The first channel whose number equals the requested one is started; later matches are
        // ignored.
        if (id != 0) {
            for (ChannelList channelList : allChannels) {
                if (id == channelList.num) {
                    start = true;
                    startChannel(activity, "channel", channelList.id, paths);
                    break;
                }
            }
        }
        if (!start && name != null && !name.isEmpty()) {
            String theBest = null;
            item = null;
            // Matching is case-insensitive: the requested name is lowercased here and each channel
            // name when compared.
            name = name.toLowerCase();
            // Two specific requested names are rewritten to the spelling used when comparing.
            if (name.equals("2\u04452")) {
                name = "2x2";
            }
            if (name.equals("bridge tv")) {
                name = "bridge";
            }
            // pick the shortest channel name containing the requested one
            for (ChannelList channelList : allChannels) {
                String chString = channelList.name;
                // One long channel name is compared in a shortened form; item still refers to the
                // original channel.
                if (chString.contains("Телекомпания НТВ")) chString = "НТВ";
                Log.i(TAG, "display_name: " + name + " =>" + channelList.name.toLowerCase());
                if (chString.toLowerCase().contains(name)) {
                    // Shorter names win and ties keep the earlier channel. Example: "news" matches
                    // "World News" (10 chars) and "News" (4 chars), so "News" is chosen.
                    if (item == null || theBest.length() > chString.length()) {
                        theBest = chString;
                        item = channelList;
                        start = true;
                    }
                }
            }
            if (start) {
                startChannel(activity, "channel", item == null ? 0 : item.id, paths);
            }
        }


        // Read from the stored Uri, so the fragment of the link that run() parsed is used.
        String encodedFragment = intentData.getEncodedFragment();
        if (encodedFragment != null && !encodedFragment.isEmpty()) {
            if (activity.getClass() == ActivityManager.getMainActivity()) {
                Log.i(TAG, "fragment: " + encodedFragment);

                // "previous" / "next" switch relative to the current channel, wrapping around the list
                ChannelList profileChannel = Profiles.getChannel();
                // Without a profile channel the list is empty, so no switch happens and the replay
                // below is skipped too.
                ChannelList[] channels = profileChannel == null ? new ChannelList[0] : CategoryList.getCurrentChannelList(profileChannel);
                boolean find = false;
                ChannelList first = null;
                if (channels.length > 0) {
                    // Starting "first" at the last channel gives the wrap-around. With [A, B, C]:
                    // previous from A plays C, next from C plays A, and next from B plays C once
                    // first has become B.
                    first = channels[channels.length - 1];
                }
                for (ChannelList channel : channels) {
                    if ("previous".equals(encodedFragment)) {
                        if (channel.getId() == profileChannel.getId() && first != null) {
                            startChannel(activity, "channel", first.id, paths, () -> {
                            });
                            find = true;
                            break;
                        }
                    } else if ("next".equals(encodedFragment) && first != null
                            && first.getId() == profileChannel.getId()) {
                        startChannel(activity, "channel", channel.id, paths, () -> {
                        });
                        find = true;
                        break;
                    }
                    // first trails the loop by one channel, so it always holds the channel before
                    // the current element.
                    if (!find) first = channel;
                }

                // When the current channel is not in the list or the fragment is neither word, the
                // current channel is restarted.
                if (profileChannel != null && !find) {
                    startChannel(activity, "channel", profileChannel.id, paths, () -> {
                    });
                }
            } else {
                Intent intent = new Intent(activity, ActivityManager.getMainActivity());
                Uri data = activity.getIntent().getData();
                intent.setAction(activity.getIntent().getAction());
                intent.setData(data);
                startWithLoad(activity, intent);
                // A relaunch counts as started, so the home fallback below is skipped.
                start = true;
            }
            Log.i(TAG, "getEncodedFragment: " + intentData.getEncodedFragment());
        }

        // Also reached when number and name both fail and there is no fragment.
        if (!start) {
            startHome(activity, 0);
        }

    }

    protected void startChannel(Activity activity, String key, long mess, List<String> paths) {
        startChannel(activity, key, mess, paths, null);
    }

    /**
     * Starts a channel by id in the main activity. If the id is unknown, a MainActivity just opens
     * the main screen; other main-activity types fall back to the profile channel and zero the
     * resume segment. The third segment is a position in milliseconds, so "channels/5/120000"
     * resumes at 120 seconds. The schedule at that position is loaded, start_object fires at 100
     * ms and task at 300 ms.
     */
    protected void startChannel(Activity activity, String key, long mess, List<String> paths, Runnable task) {
        if (activity.getClass() == ActivityManager.getMainActivity()) {
            Log.i(TAG, "startChannel: " + mess);
            AdStarter.setIsActive(false);
            GlobalVar.GlobalVars().action("deep_start", 0);
            ChannelList item = ChannelList.get(mess);
            if (item == null) {
                Metrics.event("call_deeplink_" + key + "_not_found", mess, "", "offer");
                Log.i(TAG, "channelNotFound");
                if (activity instanceof MainActivity) {
                    ((MainActivity) activity).startMain();
                    return;
                } else {
                    if (paths.size() > 2) {
                        // Writing into paths is why run() passes a modifiable copy of the
                        // segments.
                        paths.set(2, "0");
                    }
                    item = Profiles.getChannel();
                }
            }
            // Clearing the current channel before start_object makes the start below a fresh
            // switch.
            ChannelList.setCurrent(null);
            if (item != null) {
                Metrics.event("call_deeplink_" + key, mess, "", "offer");
                try {
                    item.resume = (paths.size() > 2) ? Long.parseLong(paths.get(2)) / 1000 : 0;
                } catch (NumberFormatException e) {
                    Log.i(TAG, "NumberFormatException", e);
                    item.resume = 0;
                }
                Log.i(TAG, ">resume: " + item.resume);
                // The result is only stored as the current schedule entry, null on error; playback
                // start does not wait for it.
                item.currentSchedule(item.resume, new ScheduleContent.LoaderOne() {
                    @Override
                    public void onLoad(ScheduleContent scheduleContent) {
                        if (scheduleContent != null && scheduleContent.content != null) {
                            Log.i(TAG, "current:" + scheduleContent.content.name);
                        } else {
                            Log.e(TAG, "current: not found");
                        }
                        ScheduleContent.setScheduleContentCurrent(scheduleContent);
                    }

                    @Override
                    public void onError(int code, Message error) {
                        ScheduleContent.setScheduleContentCurrent(null);
                        Log.e(TAG, "current: error");
                    }
                });
                ChannelList finalItem = item;
                new Handler().postDelayed(() -> GlobalVar.GlobalVars().action("start_object", finalItem.getId(), finalItem), 100);
                if (task != null) {
                    new Handler().postDelayed(task, 300);
                }
            }
        } else {
            Intent intent = new Intent(activity, ActivityManager.getMainActivity());
            Uri data = activity.getIntent().getData();
            intent.setAction(activity.getIntent().getAction());
            intent.setData(data);
            Metrics.event("run_deeplink_" + key, mess, "", "offer");
            startWithLoad(activity, intent);
        }
    }

    /**
     * Shows the splash, waits for the global data load, then starts the prepared intent and
     * finishes the current activity. Load progress text appears only on the init activity; a load
     * error is reported and nothing is relaunched.
     */
    protected void startWithLoad(Activity activity, Intent intent) {
        GlobalVar.GlobalVars().action("show_splash", 0);
        GlobalDataLoader.getInstance().start(new DataLoader.Loader() {
            @Override
            public void onLoad() {
                activity.startActivity(intent);
                activity.finish();
            }

            @Override
            public void onInfo(String info) {
                if (activity instanceof InitAppActivity) {
                    if (((InitAppActivity) activity).getLoadInfo() != null) {
                        ((InitAppActivity) activity).getLoadInfo().setVisibility(View.VISIBLE);
                        ((InitAppActivity) activity).getLoadInfo().setText(info);
                    }
                }
            }

            @Override
            public void onError(int code, Message error) {
                GlobalVar.GlobalVars().error(error, 2);
            }
        });
    }

    /**
     * Older entry point driven by intent actions. Returns true when the action was handled,
     * including the asynchronous HOME case, and false when the user is not signed in or the action
     * is not one listed here. The id comes from the last path segment and stays 0 when it is not a
     * number.
     */
    public static boolean handleIntentResOlds(Intent intent, InitAppActivity activity) {
        Uri mess = intent.getData();
        String value = null;
        Log.i(TAG, "getAction:" + intent.getAction());
        Log.i(TAG, "getData:" + intent.getData());
        long id = 0;
        if (mess != null && mess.getLastPathSegment() != null) {
            Log.i(TAG, "data:" + mess);
            value = mess.getLastPathSegment();
            if (value != null) {
                try {
                    id = Long.parseLong(value);
                } catch (NumberFormatException e) {
                    Log.i(TAG, "NumberFormatException", e);
                }
            }
        }

        if ("UPDATE".equals(intent.getAction())) {
            activity.checkUpdate(1);
            return true;
        } else if ("NOTIFICATION".equals(intent.getAction())) {
            Metrics.event("deeplink_notification", id);
            if (!DeviceType.isMobile()) {
                String jsonMyObject = intent.getStringExtra("notification");
                if (jsonMyObject != null && !jsonMyObject.isEmpty()) {
                    NotificationWrapper.setPushNotification(new Gson().fromJson(jsonMyObject, PushNotification.class));
                }
            }
        }

        // Each of these actions only records a metric and, once signed in, loads main data and
        // starts the activity; the action itself reaches the started activity through the intent.
        if ("CATALOG".equals(intent.getAction())) {
            Metrics.event("deeplink_catalog", 0);
            if (!Auth.isAuth()) return false;
            startIntent(activity);
            return true;
        } else if ("SEARCH".equals(intent.getAction())) {
            Metrics.event("deeplink_catalog", 0);
            if (!Auth.isAuth()) return false;
            startIntent(activity);
            return true;
        } else if ("PACKET".equals(intent.getAction())) {
            if (!Auth.isAuth()) return false;
            startIntent(activity);
            return true;
        } else if ("SETTINGS".equals(intent.getAction())) {
            Metrics.event("deeplink_settings", 0);
            if (!Auth.isAuth()) return false;
            startIntent(activity);
            return true;
        } else if ("SCHEDULE".equals(intent.getAction())) {
            Metrics.event("deeplink_schedule", 0);
            if (!Auth.isAuth()) return false;
            startIntent(activity);
            return true;
        } else if ("CONTENT".equals(intent.getAction())) {
            Metrics.event("deeplink_schedule", 0);
            if (!Auth.isAuth()) return false;
            startIntent(activity);
            return true;
        } else if (WinTools.getString(R.string.global_search).equals(intent.getAction())) {
            Metrics.event("deeplink_schedule", 0);
            if (!Auth.isAuth()) return false;
            startIntent(activity);
            return true;
        } else if ("VIDEOPLAY".equals(intent.getAction())) {
            Metrics.event("deeplink_videoplay", 0);
            if (!Auth.isAuth()) return false;
            startIntent(activity);
            return true;
        } else if ("VIDEO".equals(intent.getAction())) {
            Metrics.event("deeplink_video", id);
            if (!Auth.isAuth()) return false;
            startIntent(activity);
            return true;
        } else if ("CHANNEL".equals(intent.getAction())) {
            Metrics.event("deeplink_channel", id);
            if (!Auth.isAuth()) return false;
            startIntent(activity);
            return true;
        } else if ("HOME".equals(intent.getAction())) {
            Metrics.event("deeplink_channel", id);
            if (!Auth.isAuth()) return false;
            // HOME needs a saved last profile; an empty value returns false and leaves the default
            // start to the caller.
            final String lastProfile = GlobalVar.GlobalVars().getPrefStr("last_profile", "");
            if (lastProfile.isEmpty()) return false;
            Profiles.list(new Profiles.LoadProfiles() {
                @Override
                public void onLoad(Profiles[] all) {
                    // A profile whose id matches the saved one becomes current and the app starts;
                    // otherwise the profile picker opens with the full list.
                    for (Profiles profiles : all) {
                        if (profiles.id.equals(lastProfile)) {
                            Profiles.setCurrent(profiles);
                            startIntent(activity);
                            return;
                        }
                    }

                    new Handler().postDelayed(() -> {
                        intent.setAction("");//для сброса интента
                        activity.startWithProfile(all);
                    }, 10);
                }

                @Override
                public void onError(int code, Message error) {
                    // A failed profile list retries the whole method after one second, with the
                    // same intent.
                    new Handler().postDelayed(() -> {
                        handleIntentResOlds(intent, activity);
                    }, 1000);
                }
            });
            return true;
        }

        // ACTION_SEARCH is only logged and counted; control continues to the checks below and ends
        // with false.
        if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
            Metrics.event("deeplink_search", 0);
            String query = intent.getStringExtra("query");
            Log.i(TAG, "search:" + query);
        }

        // Same idea as startProfile: the id is a profile type, reused if it exists and created
        // otherwise, then handed to the init activity.
        if ("PROFILE_TYPE".equals(intent.getAction())) {
            if (!Auth.isAuth()) return false;

            Metrics.event("deeplink_profile_type", id);

            final Profiles profile = Profiles.getProfileType(id);
            if (profile == null) {
                Profiles.create(id, new Profiles.LoadProfile() {
                    @Override
                    public void onLoad(Profiles profiles) {
                        activity.profile(profiles);
                    }

                    @Override
                    public void onError(int code, Message error) {
                        GlobalVar.GlobalVars().error(error, 4);
                    }
                });
            } else {
                activity.profile(profile);
            }
            return true;
        }

        return false;
    }

    /**
     * Makes the splash fully opaque over 500 ms and brings the load text forward, then loads main
     * data and starts the activity. Progress messages go to the load text; errors are only
     * reported.
     */
    private static void startIntent(InitAppActivity activity) {
        if (activity.getSplash() != null) {
            activity.getSplash().animate().alpha(1.0f).setDuration(500).start();
        }
        if (activity.getLoadInfo() != null) {
            activity.getLoadInfo().setVisibility(View.VISIBLE);
            activity.getLoadInfo().bringToFront();
        }
        DataMain.instance().load(new DataMain.Loader() {
            @Override
            public void onLoad() {
                activity.start();
            }

            @Override
            public void onInfo(String info) {
                // The info text is wrapped in a Message and read back from its error field before
                // display.
                Message message = new Message();
                message.error = new Message.Error(info);
                if (activity.getLoadInfo() != null) {
                    activity.getLoadInfo().setText(message.error.message);
                }
            }

            @Override
            public void onError(int code, Message error) {
                GlobalVar.GlobalVars().error(error, 4);
            }
        });
    }

    /**
     * Pairs a link handler with the sign-in level it needs. The level defaults to none and accept
     * returns it without looking at the path, so each key has one fixed level; run does nothing
     * when no handler was given.
     */
    public static class DeepTask {

        public enum AuthType {none, guest, auth}

        protected Run run;
        protected AuthType needAuth = AuthType.none;

        public DeepTask(AuthType auth, Run run) {
            this.needAuth = auth;
            this.run = run;
        }

        public DeepTask(Run run) {
            this.run = run;
        }

        public AuthType accept(List<String> paths) {
            return needAuth;
        }

        public void run(Activity activity, long mess, List<String> paths, Runnable task) {
            if (run != null) {
                run.run(activity, mess, paths, task);
            }
        }

        public interface Run {
            void run(Activity activity, long mess, List<String> paths, Runnable task);
        }

    }

}
