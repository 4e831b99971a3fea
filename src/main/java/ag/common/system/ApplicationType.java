package ag.common.system;

import ag.a24h.R;
import ag.common.tools.WinTools;

import android.content.res.Resources;

/**
 * The kind of client this build is (sent as application_type, used for push topics and metrics):
 * androidtv, or android_mobile / android_tablet when R.bool.is_mobile (/ is_tablet) is set.
 */
public class ApplicationType {
    public static String getValue() throws Resources.NotFoundException {
        Resources res = WinTools.getContext().getResources();
        if (!res.getBoolean(R.bool.is_mobile)) return "androidtv";
        return res.getBoolean(R.bool.is_tablet) ? "android_tablet" : "android_mobile";
    }

    /** The push topic of all clients of this kind. */
    public static String getTopic() throws Resources.NotFoundException {
        return "application_" + getValue();
    }
}
