package ag.a24h.dialog;

import ag.a24h.R;
import ag.a24h.api.Message;
import ag.a24h.api.Users;
import ag.common.tools.GlobalVar;
import ag.common.tools.WinTools;

/** Asks the parental code before a guarded screen opens (settings, packets). */
public class PasswordDialog {
    /** Runs change only after the right parental code; with no code set it runs at once. */
    public static void changeValue(Runnable change) {
        if (Users.user == null || Users.user.parental_code == null || Users.user.parental_code.isEmpty()) {
            change.run();
            return;
        }
        final boolean[] ok = {false};
        NumbersDialog.run(WinTools.getActivity(), WinTools.getString(R.string.password_enter_title_dialog), new NumbersDialog.Result() {
            @Override
            public boolean onSubmit(String value) {
                ok[0] = value.equals(Users.user.parental_code);
                if (!ok[0])
                    GlobalVar.GlobalVars().error(new Message(WinTools.getString(R.string.settings_password_error)), 4L);
                return ok[0];
            }

            @Override
            public void onHide() {
                if (ok[0]) change.run();
            }
        });
    }
}
