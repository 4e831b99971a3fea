/*
 * Holds the activity classes that shared code starts, as public static fields that can be
 * reassigned. The home screen class is looked up by name on first use and then cached.
 */
package ag.system;

import android.app.Activity;

/**
 * Names the app's activities (so that shared code starts them without knowing the screens).
 */
public class ActivityManager {
    public static Class<? extends Activity> startActivity = ag.a24h.Login2Activity.class;
    public static Class<? extends Activity> deepActivity = ag.a24h.Login2Activity.class;
    public static Class<? extends Activity> profileActivity = ag.a24h._leanback.activities.ProfileActivity.class;
    public static Class<? extends Activity> settingsActivity = ag.a24h.settings2.Settings2Activity.class;
    public static Class<? extends Activity> paymentActivity = ag.a24h._leanback.activities.PaymentActivity.class;
    private static final String MAIN_ACTIVITY = "ag.a24h._leanback.activities.MainActivity";
    private static Class<? extends Activity> mainActivity;

    /** The activity a restart goes to: the launcher that last started. */
    public static Class<? extends Activity> getStartActivity() {
        return startActivity;
    }

    public static void setStartActivity(Class<? extends Activity> activity) {
        // A null argument is ignored, so this setter never stores null.
        if (activity != null) startActivity = activity;
    }

    /** The home screen. */
    public static Class<? extends Activity> getMainActivity() {
        if (mainActivity == null) {
            try {
                // Loaded by reflection from the class name, so this class has no compile-time
                // reference to the home screen class.
                mainActivity = Class.forName(MAIN_ACTIVITY).asSubclass(Activity.class);
            } catch (ClassNotFoundException e) {
                // A missing class cannot be recovered from here. It surfaces as an unchecked
                // exception rather than a null result.
                throw new IllegalStateException(MAIN_ACTIVITY + " missing", e);
            }
        }
        return mainActivity;
    }
}
