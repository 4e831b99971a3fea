package ag.common.tools;

import ag.a24h.R;
import ag.a24h._leanback.dialog.BaseDialog;
import ag.a24h.common.EventsHandler;
import ag.a24h.dialog.DialogTools;
import ag.counters.Metrics;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;
import android.view.WindowManager;

import java.lang.ref.WeakReference;

/**
 * Registry of the activity in front (set by every EventsActivity) and the app-wide helpers that go with it:
 * context and resources, key blocking, alert, exit.
 */
public class WinTools {
    private static final String TAG = WinTools.class.getSimpleName();
    /** A block left on by a path that never lifts it ends after this time. */
    private static final long BLOCK_TIMEOUT = 3000;

    public static boolean allowExit = true;

    private static WeakReference<Activity> current = new WeakReference<>(null);
    private static WeakReference<Activity> last = new WeakReference<>(null);
    private static boolean blockKeys;
    private static long blockTime;

    public static void setActivity(Activity activity) {
        current = new WeakReference<>(activity);
        if (activity != null) {
            last = new WeakReference<>(activity);
            blockKeys = false;
        }
    }

    public static Activity CurrentActivity() {
        return current.get();
    }

    /** The last activity that was in front, even after it left (it may be finished). */
    public static Activity getLastActivity() {
        return last.get();
    }

    /** The activity in front as the event bus (an EventsActivity), or null. */
    public static EventsHandler getActivity() {
        Activity a = current.get();
        return a instanceof EventsHandler ? (EventsHandler) a : null;
    }

    /** The activity in front, else the application. */
    public static Context getContext() {
        Activity a = current.get();
        if (a != null) return a;
        return GlobalVar.GlobalVars().app();
    }

    public static String getString(int id) {
        return getContext().getString(id);
    }

    public static boolean getBool(int id) {
        return getContext().getResources().getBoolean(id);
    }

    public static void blockKeyEvents(boolean block) {
        blockKeyEvents(block, false);
    }

    /** Blocks or frees the keys; force also frees a block at once from a delayed release. */
    public static void blockKeyEvents(boolean block, boolean force) {
        blockKeys = block;
        blockTime = System.currentTimeMillis();
        if (force) Log.i(TAG, "blockKeyEvents:" + block);
    }

    public static boolean isBlockKeyEvents() {
        return blockKeys && System.currentTimeMillis() - blockTime < BLOCK_TIMEOUT;
    }

    /** Puts the app's fixed 1920x1080 scale back on the activity when the system has replaced it. */
    public static void restore() {
        Activity a = current.get();
        if (a == null || a.isFinishing()) return;
        if (a.getResources().getBoolean(R.bool.use_scale) && a.getResources().getDisplayMetrics().widthPixels != 1920)
            GlobalVar.GlobalVars().setActivity(a);
    }

    public static void setSecure(boolean secure, Activity activity) {
        if (activity == null) return;
        if (secure) activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        else activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
    }

    public static Dialog getAlertDialog() {
        return DialogTools.getAlertDialog();
    }

    /** A plain alert with one button; it becomes the app's current alert. */
    public static void alert(String title, String message, DialogInterface.OnClickListener onClick) {
        Activity a = current.get();
        if (a == null || a.isFinishing()) return;
        AlertDialog dialog = new AlertDialog.Builder(a)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(a.getString(R.string.foundation_ok), onClick)
                .create();
        DialogTools.setAlertDialog(dialog);
        dialog.show();
    }

    /** Hides the current alert; true when one was showing. */
    public static boolean hideAlert() {
        Dialog d = DialogTools.getAlertDialog();
        if (d != null && d.isShowing()) {
            d.dismiss();
            DialogTools.setAlertDialog(null);
            return true;
        }
        return false;
    }

    /** Asks whether to leave the app; yes exits. page names the metrics page it came from. */
    public static void exitConfirm(String page) {
        if (current.get() == null) return;
        final String back = Metrics.getCurrentPage();
        Metrics.pageIndex(page + "_exit_confirm");
        BaseDialog.confirm(getString(R.string.foundation_exit_title), getString(R.string.foundation_exit_message),
                getString(R.string.foundation_exit_accept), getString(R.string.foundation_exit_cancel),
                new BaseDialog.ConfirmAction() {
                    @Override
                    public void onAccept() {
                        Metrics.event("exit_app");
                        exitApp();
                    }

                    @Override
                    public void onCancel() {
                        Metrics.back(back);
                    }
                }).show();
    }

    /** As exitConfirm(page), with a third choice (more) handed to the caller. */
    public static void exitConfirm(String page, BaseDialog.ConfirmMoreAction action) {
        if (current.get() == null) return;
        final String back = Metrics.getCurrentPage();
        Metrics.pageIndex(page + "_exit_confirm");
        BaseDialog.confirm(getString(R.string.foundation_exit_title), getString(R.string.foundation_exit_message),
                getString(R.string.foundation_exit_accept), getString(R.string.foundation_exit_more),
                getString(R.string.foundation_exit_cancel),
                new BaseDialog.ConfirmMoreAction() {
                    @Override
                    public void onAccept() {
                        Metrics.event("exit_app");
                        if (action != null) action.onAccept();
                        exitApp();
                    }

                    @Override
                    public void onMore() {
                        Metrics.back(back);
                        if (action != null) action.onMore();
                    }

                    @Override
                    public void onCancel() {
                        Metrics.back(back);
                        if (action != null) action.onCancel();
                    }
                }).show();
    }

    /** Closes every activity of the app (the process stays; the next start is a cold start of the UI). */
    public static void exitApp() {
        Log.i(TAG, "exitApp");
        if (GlobalVar.GlobalVars().app() != null) GlobalVar.GlobalVars().app().onExitApp();
        Activity a = current.get();
        if (a == null) a = last.get();
        if (a != null && !a.isFinishing()) a.finishAffinity();
        current = new WeakReference<>(null);
    }
}
