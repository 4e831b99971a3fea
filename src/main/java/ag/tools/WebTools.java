/*
 * Opens URLs and the browser app through implicit intents. They are started from the current
 * activity when there is one, and otherwise from a context in a new task. When no app handles the
 * intent, this is logged and the call simply returns.
 */
package ag.tools;

import ag.common.tools.WinTools;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

/**
 * Opens web links (deep link open_url) in a browser app of the device.
 */
public class WebTools {
    private static final String TAG = WebTools.class.getSimpleName();

    public static boolean isBrowserAvailable() {
        Context context = WinTools.getContext();
        // A bare http URI matches any app registered to view web links, so a non-empty result
        // means some browser is installed.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://"));
        return context != null && !context.getPackageManager().queryIntentActivities(intent, 0).isEmpty();
    }

    public static void open(String url) {
        start(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    /** Starts the device's browser app, if it has one. */
    public static void startBrowser() {
        start(Intent.makeMainSelectorActivity(Intent.ACTION_MAIN, Intent.CATEGORY_APP_BROWSER));
    }

    private static void start(Intent intent) {
        Activity activity = WinTools.CurrentActivity();
        try {
            if (activity != null) activity.startActivity(intent);
            else {
                // Starting an activity from a non-activity context requires
                // FLAG_ACTIVITY_NEW_TASK.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                WinTools.getContext().startActivity(intent);
            }
        } catch (ActivityNotFoundException | SecurityException e) {
            // The caller sees no error when no app can handle the intent; it is only logged.
            Log.i(TAG, "no browser", e);
        }
    }
}
