package ag.system;

import ag.common.tools.WinTools;

import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.os.Process;

/**
 * Which process of the app this is.
 */
public class ProcessTools {
    /** True in the app's main process (not a service process such as ":remote"). */
    public static boolean isMainProcess() {
        Context context = WinTools.getContext();
        if (context == null) return true;
        String name = null;
        if (Build.VERSION.SDK_INT >= 28) name = Application.getProcessName();
        else {
            android.app.ActivityManager am = (android.app.ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            if (am != null && am.getRunningAppProcesses() != null)
                for (android.app.ActivityManager.RunningAppProcessInfo p : am.getRunningAppProcesses())
                    if (p.pid == Process.myPid()) name = p.processName;
        }
        return name == null || name.equals(context.getPackageName());
    }
}
