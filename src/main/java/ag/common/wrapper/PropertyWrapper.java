/*
 * Static helpers for the app's runtime environment: device name and user-agent strings, static and
 * media domains from the network config with resource fallbacks, currency formatting, locale
 * switching, per-device player and stream defaults, and the logout and exit flow. Every method
 * reads the application context from WinTools.getContext(), so that must be set before any call.
 * Several static fields (deviceName, uiMode, userAgent, currentLocaleCode, useNetworkInterface)
 * cache values on first use and are shared across calls. setLocale stores the code that
 * getCurrentLanguage later returns. init prepares thread policy, an online check and default
 * preferences. initStreams writes player and stream preferences only on first run or when they are
 * unset.
 */
package ag.common.wrapper;

import ag.a24h.R;
import ag.a24h.api.Auth;
import ag.a24h.api.Device;
import ag.a24h.api.Language;
import ag.a24h.api.Message;
import ag.a24h.api.Users;
import ag.a24h.api.models.DeviceList;
import ag.a24h.api.models.Stream;
import ag.a24h.api.models.settings.DisplayFormat;
import ag.a24h.api.models.system.Info;
import ag.a24h.common.events.ActivityResult;
import ag.common.data.HTTPTransport;
import ag.common.tools.GlobalVar;
import ag.common.tools.Vendor;
import ag.common.tools.VideoMods;
import ag.common.tools.WinTools;
import ag.counters.Metrics;
import ag.system.ActivityManager;
import ag.system.OnlineChecker;

import android.app.Activity;
import android.app.UiModeManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.StrictMode;
import android.util.DisplayMetrics;
import android.util.Log;
import android.widget.Toast;

import com.jaredrummler.android.device.DeviceName;
import com.fenrerex.patchwall.support.media.PatchWallUtils;

import es.dmoral.toasty.Toasty;

import java.io.File;
import java.util.Locale;

/**
 * Every member is static, so the class works as a namespace rather than being instantiated for
 * state.
 */
public class PropertyWrapper extends Wrapper {

    /**
     * When non-null, restartApp parses this string into a Uri and sets it as the data of the
     * restart intent.
     */
    public static String restartDeepLink;
    private static final String TAG = PropertyWrapper.class.getSimpleName();
    /**
     * Looks the name up once through the device-name library and caches it in deviceName. Linkage
     * errors and index errors from the library are logged, so a missing or incompatible library
     * gives an empty string. The lookup is tried again on the next call while the cache stays
     * null.
     */
    public static String DeviceName() {
        if(deviceName == null)
        try {
            deviceName = DeviceName.getDeviceName();
            Log.i(TAG, "DeviceName: "+ deviceName);
        } catch (NoClassDefFoundError | NoSuchMethodError | NoSuchFieldError | ArrayIndexOutOfBoundsException e) {
            Log.i(TAG, "NoClassDefFoundError", e);
        }catch (java.lang.IncompatibleClassChangeError e ) {
            Log.i(TAG, "IncompatibleClassChangeError", e);
        }
        // An empty string instead of null lets callers such as initStreams call equals on the
        // result directly.
        return deviceName != null ? deviceName : "";
    }
    /**
     * Cache used only by DeviceName(); getDeviceName() below does not read or write it.
     */
    static String deviceName;

    /**
     * The network's static_url is used only when the network object exists and the URL is
     * non-empty; otherwise the default comes from resources.
     */
    public static String staticDomain(){
        return (Users.network != null && Users.network.static_url != null && !Users.network.static_url.isEmpty())
                ? Users.network.static_url : WinTools.getContext().getString(R.string.static_domain_default);
    }

    /**
     * Follows the same fallback rule as staticDomain, using media_url.
     */
    public static String mediaDomain(){
        return (Users.network != null && Users.network.media_url != null && !Users.network.media_url.isEmpty()) ?
                Users.network.media_url : WinTools.getContext().getString(R.string.media_domain_default);
    }


    /**
     * Fills a template that has {amount} and {symbol} placeholders. The provider's currency
     * overrides the network's currency, and its format replaces the resource template. The number
     * itself is always formatted by R.string.amount. Example: format "{symbol}{amount}", samount
     * "9.50", symbol "S" gives "S9.50". Without a network currency, all three parts come from
     * resources.
     */
    public static String amount(float amount){
        String format = WinTools.getContext().getString(R.string.format);
        String samount = WinTools.getContext().getString(R.string.amount, amount);
        String currency = WinTools.getContext().getString(R.string.currency);
        if(Users.network != null && Users.network.currency != null){
            Users.Currency cur = Users.network.currency;

            if(Users.Provider.getCurrent() != null && Users.Provider.getCurrent().currency != null)
                cur = Users.Provider.getCurrent().currency;

            // Below API 21 the ASCII name is used; from API 21 the UTF name is used.
            if (Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP) {
                currency = cur.asciiNAME;
            } else {
                currency = cur.utfNAME;
                // An empty UTF name falls back to the network currency's isoCode, even when cur
                // came from the provider.
                if(currency.isEmpty()) currency = Users.network.currency.isoCode;
            }
            format = cur.format;
        }

        // A placeholder missing from the template is simply not substituted; replace leaves the
        // rest of the string unchanged.
        final String result = format.replace("{amount}", samount)
                .replace("{symbol}", currency);
        return result;
    }

    /**
     * Cached on the first isTV call that has a context, then reused.
     */
    private static UiModeManager uiMode;

    /**
     * Returns false when there is no context yet or the service is unavailable; otherwise it
     * checks for the television UI mode.
     */
    public static boolean isTV(){
        if(WinTools.getContext() == null) return false;
        if(uiMode == null)
            uiMode = (UiModeManager) WinTools.getContext().getSystemService(Context.UI_MODE_SERVICE);
        return (uiMode != null && uiMode.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION);
    }

    /**
     * The fallback "1.10" is returned when the package manager cannot find this package.
     */
    public static String version(){
        String version = "1.10";
        try {
            PackageInfo pInfo = WinTools.getContext().getPackageManager().getPackageInfo(WinTools.getContext().getPackageName(), 0);
            version = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Log.i(TAG, "NameNotFoundException", e);
        }
        return version;
    }
    /**
     * Unlike DeviceName(), this catches any Exception and falls back to "MANUFACTURER MODEL". Its
     * result is not cached.
     */
    private static String getDeviceName() {
        String name;
        try {
            name = DeviceName.getDeviceName();
        }catch (Exception|NoClassDefFoundError e) {
            Log.i(TAG, "NoClassDefFoundError", e);
            name = Build.MANUFACTURER + " " + Build.MODEL;
        }
        return name;
    }

    protected static String userAgent;
    /**
     * Built once and then reused, in the form "package:device v:N", where N is the integer
     * resource ver. Example: package p, device "Box 1", ver 7 gives "p:Box 1 v:7".
     */
    public static String getUserAgent(){
        if(userAgent != null)
            return userAgent;

        userAgent = WinTools.getContext().getPackageName()
                + ":"+ getDeviceName() + " v:" + WinTools.getContext().getResources().getInteger(R.integer.ver);
        return userAgent;
    }

    /**
     * Maps three-letter and region-tagged keys to two-letter resource codes. For example "ka-ge",
     * "kat" and "geo" all give "ka". Matching is case-sensitive, so "RU-RU" is returned unchanged,
     * as is any unknown key. A null key throws NullPointerException, because switch on a null
     * String does that.
     */
    public static String key2Lang(String key) {
        String l;
        switch (key) {
            case "kgz":
            case "ky-kg":
                l = "ky";
                break;
            case "kat":
            case "ka-ge":
                l = "ka";
                break;
            case "en-us":
            case "eng":
                l = "en";
                break;
            case "rus":
            case "ru-ru":
                l = "ru";
                break;
            case "lav":
            case "lv-lv":
                l = "lv";
                break;
            case "geo":
                l = "ka";
                break;
            case "es":
            case "es-es":
                l = "es";
                break;
            case "az-az":
                l = "az";
                break;
            case "bg-bg":
                l = "bg";
                break;
            case "kk-kz":
                l = "kk";
                break;
            case "tg-tj":
                l = "tg";
                break;
            case "uz-uz":
                l = "uz";
                break;
            default:
                l = key;
        }
        return l;
    }

    private static String currentLocaleCode;
    /**
     * Before any setLocale call this returns the ISO3 code of the default locale (for example
     * "eng"). After one, it returns the two-letter code mapped from the stored key (for example
     * "en"), so the format depends on call order.
     */
    public static String getCurrentLanguage(){
        return currentLocaleCode == null ? Locale.getDefault().getISO3Language() : key2Lang(currentLocaleCode);
    }

    /**
     * Null or empty keys are ignored. Otherwise the mapped code becomes the HTTP Accept-Language
     * value and the raw key is stored for getCurrentLanguage. The app resources are then
     * reconfigured to the new locale.
     */
    public static void setLocale(String localeKey){
        Log.i(TAG, "setLocale: "+ localeKey);
        if(localeKey == null || localeKey.isEmpty()) return;
        String langCode = key2Lang(localeKey);

        Log.i(TAG, "setLocale: "+ localeKey +" resourceCode: "+ langCode);
        HTTPTransport.setAcceptLanguage(langCode);
        currentLocaleCode = localeKey;
        Log.i(TAG, "currentLocaleCode: "+ currentLocaleCode +" langCode: "+langCode);

        Resources res = WinTools.getContext().getResources();
        if (res != null){
            // Read before the configuration is changed, so it holds the previous locale's ISO3
            // language.
            String resNowLocal = res.getConfiguration().locale.getISO3Language();
            DisplayMetrics dm = res.getDisplayMetrics();
            Configuration conf = res.getConfiguration();
            // Both the deprecated locale field and setLocale are set, which covers older and newer
            // configuration handling.
            conf.locale = new Locale(langCode.toLowerCase());
            conf.setLocale(new Locale(langCode.toLowerCase()));
            if(Build.VERSION.SDK_INT >= 24){
                Activity activity = WinTools.CurrentActivity();
                if(activity != null) activity.createConfigurationContext(conf);
            }
            res.updateConfiguration(conf, dm);

            // Read after the first update; it is used only for the log lines.
            String title = res.getString(R.string.settings_main_language);
            Log.i(TAG, "title: "+title);

            conf.setLocale(new Locale(langCode.toLowerCase()));
            res.updateConfiguration(conf, dm);
            Activity activity = WinTools.CurrentActivity();
            // Registers the current activity with GlobalVar before a possible update_locale action
            // is dispatched.
            if(activity != null) GlobalVar.GlobalVars().setActivity(activity);

            // The action fires only when the previous ISO3 string equals the lowercased new code.
            if(resNowLocal.equals(langCode.toLowerCase()))
                GlobalVar.GlobalVars().action("update_locale", 0L);
            Log.i(TAG, "title: "+title+" ok");
        }
    }

    /**
     * Sets a permit-all thread policy, so StrictMode does not flag disk or network work on this
     * thread. It also schedules OnlineChecker.checksOnline after 10 * 1000 = 10000 ms.
     */
    public static void init(){
        final String psstrictMode = "StrictMode";
        try {
            StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder()
                    .permitAll().build());
            Log.i(TAG, psstrictMode + ":" + StrictMode.getThreadPolicy());
        }catch(NoSuchMethodError ex){
            Log.i(TAG, "NoSuchMethodError", ex);
        }
        try {
            // new Handler() binds to the calling thread's Looper, so init must run on a thread
            // that has one.
            Handler handler = new Handler();
            handler.postDelayed(OnlineChecker::checksOnline, 10 * 1000);
        } catch (NoSuchMethodError ex) {
            Log.i(TAG, "NoSuchMethodError", ex);
        }

        // Sets the default "rus" only when audio_list is missing or empty, leaving user choices
        // intact.
        String list = GlobalVar.GlobalVars().getPrefStr("audio_list");
        if(list == null || list.isEmpty())
            GlobalVar.GlobalVars().setPrefStr("audio_list", "rus");

        ToastyWrapper.init();
    }


    /**
     * Default first-run stream settings: stream type 1 with the HLS mode.
     */
    public static void initStreams(){
        initStreams(1, VideoMods.HLS);
    }

    /**
     * Sets player_type to true for several device conditions, but only while it is unset. Example:
     * on API 21+ it is set to true first; then, on first run with model "NV501", it is overwritten
     * to false, and the later checks leave it false because it is now set. NoSuchMethodError and
     * NoSuchFieldError from any step are logged and stop the remaining steps.
     */
    public static void initStreams(int streamType, VideoMods stream){
        try {
            String deviceName = DeviceName();
            Log.i(TAG, "DeviceName: "+ deviceName);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                if (!GlobalVar.GlobalVars().isSetPrefBoolean("player_type"))
                    GlobalVar.GlobalVars().setPrefBoolean("player_type", true);
            } else if (Vendor.isWildRed()) {
                if (!GlobalVar.GlobalVars().isSetPrefBoolean("player_type"))
                    GlobalVar.GlobalVars().setPrefBoolean("player_type", true);
                GlobalVar.GlobalVars().setPrefBoolean("show_preview", false);
            }

            if (Build.MODEL.contains("BRAVIA") && !GlobalVar.GlobalVars().isSetPrefBoolean(("player_type")))
                GlobalVar.GlobalVars().setPrefBoolean("player_type", true);

            if ((deviceName.equals("NVIDIA SHIELD Android TV")
                    || deviceName.equals("Rockchip rk322x-box"))
                    && !GlobalVar.GlobalVars().isSetPrefBoolean(("player_type")))
                GlobalVar.GlobalVars().setPrefBoolean("player_type", true);

            // Read once before any change; -1 means no stream type is stored yet, which is treated
            // as first run throughout.
            int itm = GlobalVar.GlobalVars().getPrefInt("stream_type", -1);

            if (itm == -1 && Build.MODEL.contains("NV501")) {
                GlobalVar.GlobalVars().setPrefBoolean("player_type", false);
                Stream.setStreamType(3L);
                GlobalVar.GlobalVars().setPrefStr("stream_list", "UDP");
            }

            if (Vendor.isXiaomi() > 0 && !GlobalVar.GlobalVars().isSetPrefBoolean("player_type"))
                GlobalVar.GlobalVars().setPrefBoolean("player_type", true);

            // On first run, the presence of this sysfs file forces stream type 1 and, if unset,
            // player_type true.
            final File screenModeSysfsFile = new File("/sys/class/video/screen_mode");
            if (itm == -1) {
                if (screenModeSysfsFile.exists()) {
                    Log.i(TAG, "Amlogic found, setting player type.");
                    if (!GlobalVar.GlobalVars().isSetPrefBoolean(("player_type"))) {
                        GlobalVar.GlobalVars().setPrefBoolean("player_type", true);
                    }
                    Stream.setStreamType(1L);
                } else {
                    Log.i(TAG, "Amlogic not found.");
                }
            }
            try {
                // A stored display_format of 0 maps to display format 3; display_list is set to
                // "3" in every case.
                int format = GlobalVar.GlobalVars().getPrefInt("display_format", -1);
                if (format == 0) {
                    DisplayFormat.setDisplayFormat(3L);
                }
                GlobalVar.GlobalVars().setPrefStr("display_list", "3");
            } catch (ClassCastException ignored) {
                Log.i(TAG, "ClassCastException", ignored);
                DisplayFormat.setDisplayFormat(3L);
                GlobalVar.GlobalVars().setPrefStr("display_list", "3");
            }
            VideoMods videoMode = GlobalVar.GlobalVars().videoMode();
            // On first run the caller's stream type and mode are applied unless the current video
            // mode is UDP or COMPRESS. stream_list stores the mode's string form.
            if (itm == -1) {
                switch (videoMode) {
                    case UDP:
                    case COMPRESS:
                        break;
                    default:
                        Stream.setStreamType(streamType);
                        GlobalVar.GlobalVars().setPrefStr("stream_list", String.valueOf(stream));
                }
            }
        }catch (NoSuchMethodError | NoSuchFieldError ex){
            Log.i(TAG, "NoSuchMethodError | NoSuchFieldError", ex);
        }
    }

    /**
     * Calls setLocale only when the available-languages code differs from the current
     * configuration. API 24+ compares against the lowercased language-tag list (for example
     * "en-us"), and older versions compare against the bare language (for example "en").
     */
    public static void updateLocale(){
        String localeCode = Language.availableLanguagesCode();
        if(localeCode != null && !localeCode.isEmpty() && WinTools.getContext().getResources() != null) {
            String langCurrentCode = (Build.VERSION.SDK_INT >= 24 ? WinTools.getContext().getResources().getConfiguration().getLocales().toLanguageTags() :
                    WinTools.getContext().getResources().getConfiguration().locale.getLanguage()).toLowerCase();
            if (!localeCode.equals(langCurrentCode)) setLocale(localeCode);
        }
    }

    /**
     * Logs out with a restart, then records the exit page and resets metrics state.
     */
    public static void logout(){
        logout(true);
        Metrics.pageIndex("exit_app");
        Metrics.initState();
    }

    /**
     * System.exit(0) ends the process, so this call does not return to its caller.
     */
    public static void exit(){
        WinTools.exitApp();
        System.exit(0);
        Metrics.initState();
    }

    /**
     * Clears the token, the three session preferences, the in-memory user and the device before
     * choosing a path. The device is captured first because Device.setDevice(null) would lose it.
     * Without a device, the session ends locally; with one, the device is deleted on the server
     * and the callbacks finish the session.
     */
    public static void logout(boolean restartApp) {
        final DeviceList device = Device.getDevice();
        Log.i(TAG, "logout:"+restartApp);
        Metrics.eventGlobal("logout");
        HTTPTransport.setToken(null);
        GlobalVar.GlobalVars().setPrefStr("token", "");
        GlobalVar.GlobalVars().setPrefStr("device_id_24h", "");
        GlobalVar.GlobalVars().setPrefStr("phone24h", "");
        final Activity activity = WinTools.CurrentActivity();
        Users.user = null;
        Device.setDevice(null);
        if(device == null){
            clearToken();
            if (activity != null) {
                try{
                    GlobalVar.GlobalVars().app().onExitApp();
                    if(restartApp){
                        restartApp(activity);
                        activity.setResult(ActivityResult.exit_app.index());
                        activity.finishAffinity();
                        activity.finish();
                    }else {
                        activity.finishAffinity();
                        exit();
                    }
                }catch (IllegalStateException e) {
                    Log.i(TAG, "IllegalStateException", e);
                }
            }
            // Exits when no restart was requested or no activity exists. Because exit() ends the
            // process, the cleanup after the if/else runs only on the paths that continue.
            if (!restartApp || activity == null) exit();
        }else{
            // Both callbacks clear the token and notify the app. Restart happens only when
            // requested and an activity exists; otherwise the process exits.
            device.delete(new DeviceList.loadDevice() {
                @Override
                public void onLoad(DeviceList _device) {
                    Log.i(TAG, "logout: "+_device.id);
                    clearToken();
                    Activity activity = WinTools.CurrentActivity();
                    if(activity != null) {
                        Toasty.info(activity, WinTools.getContext().getResources().getString(R.string.device_logout), Toast.LENGTH_LONG).show();
                        activity.finish();
                    }
                    GlobalVar.GlobalVars().app().onExitApp();
                    if(restartApp && activity != null){
                        restartApp(activity);
                    } else {
                        exit();
                        exit();
                    }
                }
                @Override
                public void onError(int code, Message msg) {
                    clearToken();
                    Log.i(TAG, "delete:" + code);
                    GlobalVar.GlobalVars().app().onExitApp();
                    Activity activity = WinTools.CurrentActivity();
                    if(activity != null) {
                        activity.setResult(ActivityResult.exit_app.index());
                        if(restartApp)
                            restartApp(activity);
                        else exit();
                    }else exit();
                }
            });
        }
        // History is cleared only when the xiaomi resource flag is true and the vendor check is
        // non-zero. Failures are logged and do not stop Info.clearList.
        if (WinTools.getContext().getResources().getBoolean(R.bool.xiaomi) && Vendor.isXiaomi() != 0) {
            try {
                PatchWallUtils.deleteAllHistoryVideos(WinTools.getContext());
            } catch (SecurityException | IllegalStateException e) {
                Log.e(TAG, "NotifyLive: error" + e.getMessage());
                Log.i(TAG, "SecurityException | IllegalStateException", e);
            } catch (RuntimeException e) {
                Log.e(TAG, "RuntimeException", e);
                Log.i(TAG, "NotifyLive: error2" + e.getMessage());
            }
        }
        Info.clearList();
    }

    /**
     * Resets the Auth token, the HTTP token and the stored session preferences, then asks the
     * application to update itself.
     */
    protected static void clearToken(){
        Auth.setCurrentToken(null);
        Log.i(TAG, "A24hWidget update:");
        HTTPTransport.setToken(null);
        GlobalVar.GlobalVars().setPrefStr("token", "");
        GlobalVar.GlobalVars().setPrefStr("device_id_24h", "");
        GlobalVar.GlobalVars().setPrefStr("phone24h", "");
        GlobalVar.GlobalVars().app().updateApplication();
    }

    /**
     * Starts the configured start activity in a new task, optionally with the deep link, then
     * finishes the given activity.
     */
    protected static void restartApp(Activity activity){
        Log.i(TAG, "restartApp: "+activity);
        Intent mStartActivity = new Intent(activity, ActivityManager.getStartActivity());
        mStartActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if(restartDeepLink != null)
            mStartActivity.setData(Uri.parse(restartDeepLink));
        activity.startActivity(mStartActivity);
        activity.finish();
    }

    /**
     * Runs only when the xiaomi resource flag is set and the vendor check is non-zero. It re-runs
     * init (thread policy, delayed online check, audio default, toast setup) before clearing
     * history.
     */
    public static void logoutXiomi(){

        if (!WinTools.getContext().getResources().getBoolean(R.bool.xiaomi)) return;
        if (Vendor.isXiaomi() == 0) return;
        PropertyWrapper.init();
        try {
            PatchWallUtils.deleteAllHistoryVideos(WinTools.getContext());
        } catch (SecurityException | IllegalStateException e) {
            Log.e(TAG, "NotifyLive: error" + e.getMessage());
            Log.i(TAG, "SecurityException | IllegalStateException", e);
        } catch (RuntimeException e) {
            Log.i(TAG, "RuntimeException", e);
            Log.e(TAG, "NotifyLive: error2" + e.getMessage());
        }
    }

    /**
     * Boxed so that null means the resource has not been read; the first call reads
     * R.bool.use_interface and every later call returns the cached value.
     */
    private static Boolean useNetworkInterface;
    public static boolean useNetworkInterface(){
        if(useNetworkInterface == null ) useNetworkInterface = WinTools.getContext().getResources().getBoolean(R.bool.use_interface);
        return useNetworkInterface;
    }
}
