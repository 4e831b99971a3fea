package ag.common.tools;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;

/**
 * External storage checks (self-update downloads).
 */
public class StorageUtils {
    /** Mounted and writable by this app: all-files access on API 30+, the write permission below. */
    public static boolean canWriteToExternalStorage() {
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) return false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) return Environment.isExternalStorageManager();
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return true;
        return WinTools.getContext().checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }
}
