package ag.system;

import java.io.File;

/**
 * Root detection: an su binary or a superuser app on the usual paths.
 */
public class RootChecker {
    private static final String[] PATHS = {
            "/system/app/Superuser.apk", "/sbin/su", "/system/bin/su", "/system/xbin/su", "/data/local/xbin/su",
            "/data/local/bin/su", "/system/sd/xbin/su", "/system/bin/failsafe/su", "/data/local/su", "/su/bin/su"};

    public static boolean isDeviceRooted() {
        for (String path : PATHS)
            if (new File(path).exists()) return true;
        return false;
    }
}
