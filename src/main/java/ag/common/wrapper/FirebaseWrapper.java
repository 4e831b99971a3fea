/*
 * Holds Firebase handles for Crashlytics, Analytics and Remote Config in static fields, and offers
 * static helpers that report users, events, exceptions and watched live content. initFireBase must
 * run first. It sets up the Firebase app only in the main process, when the use_fire_base resource
 * is true, and it sets isInit, which several helpers check before they do anything. Remote Config
 * is loaded from bundled defaults and then fetched, and its perf_disable flag switches performance
 * collection. Ten seconds after setup, device keys are added to Crashlytics on a background
 * thread.
 */
package ag.common.wrapper;

import ag.a24h.R;
import ag.a24h.api.Device;
import ag.a24h.api.Users;
import ag.a24h.api.models.contents.ScheduleContent;
import ag.common.system.DevicePerformanceChecker;
import ag.common.tools.Vendor;
import ag.common.tools.WinTools;
import ag.system.ProcessTools;

import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.firebase.FirebaseApp;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.perf.FirebasePerformance;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigValue;

import java.util.Map;
import java.util.concurrent.RejectedExecutionException;

public class FirebaseWrapper extends Wrapper
{
    private final static String TAG = FirebaseWrapper.class.getSimpleName();

    /**
     * Last live item reported by scheduleContent, kept so that repeated reports of the same item
     * are dropped.
     */
    private static ScheduleContent lastScheduleContent = null;

    /**
     * Stays null until initFireBase reaches Remote Config setup; the getter returns it without
     * creating it.
     */
    public static FirebaseRemoteConfig mFireBaseRemoteConfig = null;
    public static FirebaseAnalytics mFireBaseAnalytics = null;

    public static FirebaseCrashlytics firebaseCrashlytics = null;
    /**
     * Becomes true only after initFireBase has created both Crashlytics and Analytics. It stays
     * false if the vendor check returns early, the resource flag is off, the process is not the
     * main one, or an error occurs before that point.
     */
    public static boolean isInit = false;

    public static FirebaseRemoteConfig getFireBaseRemoteConfig()
    {
        return mFireBaseRemoteConfig;
    }

    public static FirebaseAnalytics getFireBaseAnalytics()
    {
        return mFireBaseAnalytics;
    }

    public static FirebaseCrashlytics getFirebaseCrashlytics()
    {
        // Created on first use and cached; recordException treats a non-null field as the sign
        // that Crashlytics exists.
        if(firebaseCrashlytics == null)
            firebaseCrashlytics = FirebaseCrashlytics.getInstance();
        return firebaseCrashlytics;
    }

    public static void initUser()
    {
        // Reads Users.user, so the user must be loaded before this runs. Crashlytics gets the
        // account id, while Analytics gets the device id as its user id.
        if(isInit) {
            getFirebaseCrashlytics().setUserId(String.valueOf(Users.user.id));
            getFirebaseCrashlytics().setCustomKey("device", Device.getUniqueID());
            getFireBaseAnalytics().setUserProperty("Guest", (Users.user.is_guest ? "yes" : "no"));
            getFireBaseAnalytics().setUserId(Device.getUniqueID());
        }
    }

    public static void recordException(Throwable error)
    {
        // Errors recorded before Crashlytics has been created are dropped without any log.
        if (firebaseCrashlytics != null)
            getFirebaseCrashlytics().recordException(error);
    }

    public static void logEvent(String name)
    {
        if (mFireBaseAnalytics != null) {
            Bundle bundle = new Bundle();
            // Every event from this overload carries the Android SDK level and the device model as
            // extra parameters.
            bundle.putString("SDK", String.valueOf(Build.VERSION.SDK_INT));
            bundle.putString("MODEL", Build.MODEL);
            mFireBaseAnalytics.logEvent(name, bundle);
        }
    }

    public static void initFireBase()
    {
        // Returns before any Firebase call for this vendor, so isInit stays false and every
        // isInit-guarded helper does nothing.
        if(Vendor.isWildRed())
            return;
        Log.i(TAG, "initFireBase");

        // A boolean resource gates the whole setup; when it is false, nothing is initialised and
        // no delayed task is posted.
        final boolean enableFireBaseDebug = WinTools.getContext().getResources().getBoolean(R.bool.use_fire_base);
        if(enableFireBaseDebug){
            // Only the main process initialises Firebase; other processes of the app just log and
            // skip it.
            if(ProcessTools.isMainProcess()) {
                try {
                    Log.i(TAG, "Init counter initFireBase");
                    FirebaseApp.initializeApp(WinTools.getContext());
                    getFirebaseCrashlytics().setCrashlyticsCollectionEnabled(true);
                    mFireBaseAnalytics = FirebaseAnalytics.getInstance(WinTools.getContext());
                    // Set once Crashlytics and Analytics exist, so a failure later in this block
                    // still leaves the other methods active.
                    isInit = true;
                    if (Vendor.isWildRed()) {
                        mFireBaseAnalytics.setAnalyticsCollectionEnabled(false);
                        FirebasePerformance.getInstance().setPerformanceCollectionEnabled(false);
                    } else  {
                        FirebasePerformance.getInstance().setPerformanceCollectionEnabled(true);
                        mFireBaseAnalytics.setAnalyticsCollectionEnabled(true);
                    }
                    mFireBaseRemoteConfig = FirebaseRemoteConfig.getInstance();
                    // Bundled defaults are applied asynchronously. Once they succeed, a true
                    // perf_disable turns performance collection off, and false turns it on. The
                    // failure branch only logs the value that is currently active.
                    mFireBaseRemoteConfig.setDefaultsAsync(R.xml.remote_config_defaults).addOnCompleteListener(
                            task -> {
                                try {
                                    if (task.isSuccessful()) {
                                        boolean perf_disable = mFireBaseRemoteConfig.getBoolean("perf_disable");
                                        Log.i(TAG, "perf_disable: " + perf_disable);
                                        FirebasePerformance.getInstance().setPerformanceCollectionEnabled(!perf_disable);
                                    } else {
                                        Log.i(TAG, "perf_disable: An error occurred while setting default parameters" +
                                                mFireBaseRemoteConfig.getBoolean("perf_disable"));
                                    }
                                }catch (IllegalStateException e){Log.i(TAG, "IllegalStateException", e);}
                            }
                    );

                    // Fetches with a 3600 second cache expiry and then activates. A failed fetch
                    // rethrows its exception, so the completion listener below sees an
                    // unsuccessful task.
                    mFireBaseRemoteConfig.fetch(3600)
                            .continueWithTask(task -> {
                                if (task.isSuccessful()) {
                                    Log.i(TAG, ">perf_disable: !fetch");
                                } else {
                                    if (task.getException() != null)
                                        throw task.getException();
                                }
                                // On a runtime without activate(), the NoSuchMethodError is caught
                                // and the continuation yields null after rethrowing any fetch
                                // error.
                                try {
                                    return mFireBaseRemoteConfig.activate();
                                }catch(NoSuchMethodError e){
                                    if (task.getException() != null)
                                        throw task.getException();
                                }
                                return null;
                            })
                            .addOnCompleteListener(task -> {
                                // Applies perf_disable again with the fetched values, replacing
                                // the choice made from the defaults.
                                if (task.isSuccessful()) {
                                    boolean perf_disable = mFireBaseRemoteConfig.getBoolean("perf_disable");
                                    Log.i(TAG, "perf_disable: " + perf_disable);
                                    FirebasePerformance.getInstance().setPerformanceCollectionEnabled(!perf_disable);
                                } else {
                                    Log.i(TAG, ">perf_disable: Handle errors");
                                }
                            });

                    // Logs whatever values are active right now; the asynchronous default and
                    // fetch steps above may not have finished yet.
                    Map<String, FirebaseRemoteConfigValue> configs = mFireBaseRemoteConfig.getAll();
                    for (Map.Entry<String, FirebaseRemoteConfigValue> entry : configs.entrySet()) {
                        Log.i(TAG, "FirebaseRemoteConfig Key: " + entry.getKey() + " Value: " + entry.getValue().asString());
                    }

                    // Sets a 600 second minimum interval for later fetches made without an
                    // explicit interval; the fetch above passes its own 3600.
                    FirebaseRemoteConfigSettings remoteConfigSettings =
                            new FirebaseRemoteConfigSettings.Builder()
                                    .setMinimumFetchIntervalInSeconds(600)
                                    .build();
                    mFireBaseRemoteConfig.setConfigSettingsAsync(remoteConfigSettings);
                    Log.i(TAG, "fpr_session_max_duration_min: " + mFireBaseRemoteConfig.getValue("fpr_session_max_duration_min").asString());

                    // Activates any values fetched before. fetchAndActivate then fetches and
                    // activates in one step.
                    mFireBaseRemoteConfig.activate();
                    mFireBaseRemoteConfig.fetchAndActivate()
                            .addOnCompleteListener(task -> {
                                if (task.isSuccessful()) {
                                    // The result is true when fetched values were activated and
                                    // changed the active set.
                                    boolean updated = task.getResult();
                                    Log.d(TAG, "Config params updated: " + updated);
                                    Log.i(TAG, "OnCompleteListener fpr_session_max_duration_min: " + mFireBaseRemoteConfig.getValue("fpr_session_max_duration_min").asString());
                                }
                            });
                } catch (NullPointerException | NoClassDefFoundError | NoSuchFieldError
                        | NoSuchMethodError | ClassCircularityError | RejectedExecutionException |
                        IllegalStateException | ArrayIndexOutOfBoundsException| VerifyError e){
                    // Errors of every caught kind, linkage failures included, are only logged so
                    // that startup continues; isInit stays true if the failure came after it was
                    // set.
                    Log.i(TAG, "NullPointerException", e);
                }catch (LinkageError | ClassCastException e){
                    Log.i(TAG, "LinkageError", e);
                }catch (RuntimeException e) {
                    Log.i(TAG, "RuntimeException", e);
                }
                (new Handler(Looper.getMainLooper())).postDelayed(() -> new Thread(()-> {
                    try {
                        String deviceId = Device.getUniqueID();
                        getFirebaseCrashlytics().setCustomKey("device_serial", deviceId);
                        // The performance key is set only on API 18 and above.
                        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)
                            getFirebaseCrashlytics().setCustomKey("device_performance", DevicePerformanceChecker.getInstance().checkPerformance());
                        Log.i(TAG, "FirebaseCrashlytics:" + deviceId);
                    }catch (RuntimeException | NoSuchFieldError | NoSuchMethodError e) {
                        Log.i(TAG, "RuntimeException", e);
                    }
                }).start(), 10000);
            } else
                Log.i(TAG, "initFireBase - NO");
        }
    }

    /**
     * Logs a SELECT_CONTENT event with the given id and name. It checks the Analytics field rather
     * than isInit, and it logs exceptions, class-loading failures and out-of-memory errors instead
     * of throwing them.
     */
    public static void stat(long id, String name)
    {
        try {
            Bundle bundle = new Bundle();
            bundle.putString(FirebaseAnalytics.Param.ITEM_ID, String.valueOf(id));
            bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, name);
            if(mFireBaseAnalytics != null)
                mFireBaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
        }catch (Exception | NoClassDefFoundError | OutOfMemoryError e)
        {Log.i(TAG, "Exception", e);}
    }

    public static void initProperty()
    {
        if(isInit) {
            try {
                getFirebaseCrashlytics().setCustomKey("device_serial", Device.getUniqueID());
                // Turns performance collection on without checking perf_disable, which overrides
                // any value set from Remote Config before.
                FirebasePerformance.getInstance().setPerformanceCollectionEnabled(true);
            }catch (NullPointerException | NoSuchFieldError | NoSuchMethodError | IllegalStateException e){Log.i(TAG, "NullPointerException", e);}
        }
    }

    public static void setUserProperty()
    {
        // Users.user must already be set, because its user state becomes the Analytics property.
        if(isInit)
            getFireBaseAnalytics().setUserProperty("userState", Users.user.getUserState());
    }

    public static void logEvent(String name, Bundle bundle)
    {
        if(isInit)
            getFireBaseAnalytics().logEvent(name, bundle);
    }

    public static void scheduleContent(ScheduleContent content)
    {
        if(isInit) {
            try {
                // Drops a report of the same item as the last one, compared by getStringId. A null
                // argument throws inside the try and is only logged.
                if (lastScheduleContent != null && lastScheduleContent.content != null &&
                        lastScheduleContent.getStringId().equals(content.getStringId()))
                    return;
                // Items without content are neither logged nor remembered, so they never replace
                // the stored last item.
                if (content.content == null)
                    return;
                lastScheduleContent = content;
                Bundle bundle = new Bundle();
                bundle.putString("SDK", String.valueOf(Build.VERSION.SDK_INT));
                bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, lastScheduleContent.content.name);
                bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "live");
                bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "content-" + lastScheduleContent.content.getStringId());
                bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, lastScheduleContent.content.name);
                mFireBaseAnalytics.logEvent(FirebaseAnalytics.Event.VIEW_ITEM, bundle);
            }catch (Exception e){Log.i(TAG, "Exception", e);}
        }
    }
}
