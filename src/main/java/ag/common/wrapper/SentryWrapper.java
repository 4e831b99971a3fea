package ag.common.wrapper;

import android.util.Log;

import java.util.Map;

import io.sentry.Breadcrumb;
import io.sentry.Sentry;
import io.sentry.SentryLevel;
import io.sentry.protocol.User;

/**
 * Crash/event reporting through Sentry. The SDK is never initialised with a DSN here, so every call is a
 * local no-op of the SDK (nothing leaves the device); the calls are kept so a build with a DSN reports.
 */
public class SentryWrapper extends Wrapper {
    private static final String TAG = SentryWrapper.class.getSimpleName();

    public static void recordBreadcrumb(String message) {
        try {
            Sentry.addBreadcrumb(message);
        } catch (RuntimeException | NoClassDefFoundError e) {
            Log.i(TAG, "breadcrumb", e);
        }
    }

    public static void recordBreadcrumb(Map<String, String> data) {
        try {
            Breadcrumb b = new Breadcrumb();
            for (Map.Entry<String, String> e : data.entrySet()) b.setData(e.getKey(), e.getValue());
            Sentry.addBreadcrumb(b);
        } catch (RuntimeException | NoClassDefFoundError e) {
            Log.i(TAG, "breadcrumb", e);
        }
    }

    public static void addTag(String key, String value) {
        try {
            Sentry.setTag(key, value);
        } catch (RuntimeException | NoClassDefFoundError e) {
            Log.i(TAG, "tag", e);
        }
    }

    public static void capture(Throwable error) {
        try {
            Sentry.captureException(error);
        } catch (RuntimeException | NoClassDefFoundError e) {
            Log.i(TAG, "capture", e);
        }
    }

    public static void message(String message, SentryLevel level) {
        try {
            Sentry.captureMessage(message, level);
        } catch (RuntimeException | NoClassDefFoundError e) {
            Log.i(TAG, "message", e);
        }
    }

    /** The device's serials identify the user of the reports. */
    public static void initUser(String serials) {
        try {
            User user = new User();
            user.setId(serials);
            Sentry.setUser(user);
        } catch (RuntimeException | NoClassDefFoundError e) {
            Log.i(TAG, "user", e);
        }
    }
}
