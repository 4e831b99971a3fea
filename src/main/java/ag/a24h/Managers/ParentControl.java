package ag.a24h.Managers;

import ag.a24h.R;
import ag.a24h._leanback.dialog.BaseDialog;
import ag.a24h._leanback.dialog.callback.ParentControlCallback;
import ag.a24h.api.Message;
import ag.a24h.api.Users;
import ag.a24h.api.models.settings.AgeTime;
import ag.a24h.dialog.NumbersDialog;
import ag.common.tools.GlobalVar;
import ag.common.tools.WinTools;
import ag.counters.Metrics;

import android.os.Handler;
import android.os.Looper;

/** Parental control: the account's parental state after sign-in and the parental code prompts. */
public class ParentControl {
    /** True while a code prompt is open (a second one is not shown). */
    public static boolean parentControlCheck = false;

    /**
     * After sign-in: makes sure the user is loaded and shows the server's parental dialogue once
     * (users/self parental_dialogue); then ok. A failed user load runs again after a second.
     */
    public static void checkState(String key, Runnable ok, Runnable again) {
        if (Users.user != null) {
            dialogue(ok);
            return;
        }
        Users.self(new Users.UserLoad() {
            @Override
            public void onLoad(Users user) {
                dialogue(ok);
            }

            @Override
            public void onError(int code, Message message) {
                GlobalVar.GlobalVars().error(message, 2);
                new Handler(Looper.getMainLooper()).postDelayed(again, 1000);
            }
        });
    }

    private static void dialogue(Runnable ok) {
        if (Users.user == null || !Users.user.haveParentDialog() || WinTools.getActivity() == null) {
            ok.run();
            return;
        }
        String title = Users.user.parentalDialog.title == null ? WinTools.getString(R.string.parent_control) : Users.user.parentalDialog.title;
        String text = Users.user.parentalDialog.description == null ? "" : Users.user.parentalDialog.description;
        Users.user.parentalDialog = null;
        BaseDialog.alert(title, text, WinTools.getString(R.string.dialog_ok), new BaseDialog.ConfirmAction() {
            @Override
            public void onAccept() {
                ok.run();
            }

            @Override
            public void onCancel() {
                ok.run();
            }
        }).show();
    }

    public static void parentControlCheck(boolean useTime, String dialogKey, String description, ParentControlCallback callback) {
        parentControlCheck(useTime, dialogKey, WinTools.getString(R.string.password_enter_title_dialog), description, callback);
    }

    /**
     * Asks the parental code (title and description shown). With useTime a code given within the
     * last minutes (AgeTime) passes at once. No code set on the account passes too.
     */
    public static void parentControlCheck(boolean useTime, String dialogKey, String title, String description, ParentControlCallback callback) {
        if ((useTime && AgeTime.isAccess()) || Users.user == null
                || Users.user.parental_code == null || Users.user.parental_code.isEmpty()) {
            callback.success();
            return;
        }
        if (parentControlCheck) return;
        parentControlCheck = true;
        Metrics.pageIndex(dialogKey);
        final boolean[] ok = {false};
        String text = description == null || description.isEmpty() ? title : title + "\n" + description;
        NumbersDialog.run(WinTools.getActivity(), text, new NumbersDialog.Result() {
            @Override
            public boolean onSubmit(String value) {
                ok[0] = value.equals(Users.user.parental_code);
                if (!ok[0]) {
                    Metrics.event("wrong_code", 0);
                    GlobalVar.GlobalVars().error(new Message(WinTools.getString(R.string.settings_password_error)), 4L);
                }
                return ok[0];
            }

            @Override
            public void onHide() {
                parentControlCheck = false;
                if (ok[0]) callback.success();
                else callback.cancel();
            }
        });
    }

    /** The code before the profile settings. */
    public static void parentControlCheckSettings(ParentControlCallback callback) {
        parentControlCheck(false, "settings_password_dialog", WinTools.getString(R.string.pincode_access_profile_description), callback);
    }

    /** The code before any guarded settings screen. */
    public static void parentControlCheckSettingsAccess(ParentControlCallback callback) {
        parentControlCheck(false, "settings_access_password_dialog", "", callback);
    }
}
