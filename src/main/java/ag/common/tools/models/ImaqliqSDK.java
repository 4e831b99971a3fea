package ag.common.tools.models;

import android.app.Activity;
import android.util.Log;

/**
 * Stand-in of the Imaqliq set-top launcher SDK, which is not served: it reads no launcher
 * message and does nothing.
 */
public class ImaqliqSDK {
    private static final String TAG = ImaqliqSDK.class.getSimpleName();

    public static void receiveLauncherMessage(Activity activity) {
        Log.i(TAG, "receiveLauncherMessage: no launcher SDK");
    }
}
