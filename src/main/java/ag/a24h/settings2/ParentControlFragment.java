/*
 * Builds the parental control page from the stored on/off preference: a toggle, a change-PIN
 * button and a send-PIN-by-SMS button. Turning control off and changing the PIN both go through
 * checked, which runs its action only after ParentControl accepts the current PIN. Turning it on
 * first asks for a new PIN when the user has none. switchTo saves the flag and rebuilds the
 * buttons.
 */
package ag.a24h.settings2;

import ag.a24h.Managers.ParentControl;
import ag.a24h.R;
import ag.a24h._leanback.dialog.callback.ParentControlCallback;
import ag.a24h.api.Message;
import ag.a24h.api.Users;
import ag.a24h.dialog.NumbersDialog;
import ag.common.tools.GlobalVar;

/**
 * Page 502: parental control on/off (preference settings_restrictions_parent_controls), a new PIN
 * (the current one asked first), and the PIN sent to the user's phone by SMS.
 */
public class ParentControlFragment extends SettingsMainFragment {

    private static final String KEY = "settings_restrictions_parent_controls";

    @Override
    protected void build() {
        title.setText(R.string.settings_restrictions_parent_controls);
        setText(getString(R.string.restrictions_parent_description));
        // The toggle lambda captures this value, so the buttons must be rebuilt after each change
        // for the next click to act on the new state.
        boolean on = GlobalVar.GlobalVars().getPrefBoolean(KEY, false);
        addButton(getString(on ? R.string.parent_control_off : R.string.parent_control_on), () -> {
            if (on) checked(() -> switchTo(false));
            else if (!Users.HasParentCode()) newCode(() -> switchTo(true));
            else switchTo(true);
        });
        addButton(getString(R.string.parent_control_change), () -> checked(() -> newCode(null)));
        addButton(getString(R.string.restrictions_code_send), () -> Users.parentalCode(new Users.SMSResult.load() {
            @Override
            public void onLoad(Users.SMSResult result) {
                if (isAdded()) setText(result == null ? "" : result.message);
            }

            @Override
            public void onError(int code, Message message) {
                if (isAdded()) setText(message == null ? "" : message.getMessage());
            }
        }));
    }

    /** Runs after the right current PIN (at once when none is set). */
    protected void checked(Runnable then) {
        ParentControl.parentControlCheck(false, "settings_parent_control", "", new ParentControlCallback() {
            @Override
            public void success() {
                then.run();
            }

            @Override
            public void cancel() {
            }
        });
    }

    protected void switchTo(boolean on) {
        // The preference is saved even when the fragment has left; only the redraw is skipped.
        GlobalVar.GlobalVars().setPrefBoolean(KEY, on);
        if (!isAdded()) return;
        list.removeAllViews();
        build();
        // build always adds the toggle first, so focus returns to it after the rebuild.
        list.getChildAt(0).requestFocus();
    }

    /** Asks a new 4-digit PIN and saves it on the account (PATCH users/self). */
    protected void newCode(Runnable then) {
        NumbersDialog.run(null, getString(R.string.parent_control_new), new NumbersDialog.Result() {
            @Override
            public boolean onSubmit(String value) {
                Users.user.parentalCode(value, new Users.UserLoad() {
                    @Override
                    public void onLoad(Users user) {
                        if (then != null) then.run();
                    }

                    @Override
                    public void onError(int code, Message message) {
                        if (isAdded()) setText(message == null ? "" : message.getMessage());
                    }
                });
                // true is returned before the server answers; a later error shows in the page
                // text, and then is not run.
                return true;
            }

            @Override
            public void onHide() {
            }
        });
    }
}
