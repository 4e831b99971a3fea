/*
 * Builds the general settings page: text with account name, balance and app version, plus a top-up
 * button for users who are not guests and a language button. The balance first comes from the
 * cached user value. A fresh Balance load then replaces it.
 */
package ag.a24h.settings2;

import ag.a24h.R;
import ag.a24h.api.Message;
import ag.a24h.api.Users;
import ag.common.wrapper.PropertyWrapper;

/**
 * Page 1: account, balance, version; top up the balance.
 */
public class GeneralFragment extends SettingsMainFragment {

    @Override
    protected void build() {
        title.setText(R.string.settings_main_base);
        // The cached balance is shown at once; with no user, showInfo prints only the version
        // line.
        showInfo(Users.user == null ? "" : PropertyWrapper.amount(Users.user.userBalanceValue()));
        if (Users.user != null && !Users.user.is_guest) {
            addButton(getString(R.string.settings_payment_balans_title), () -> openPage(310));
            Users.Balance.load(new Users.Balance.Load() {
                @Override
                public void onLoad(Users.Balance balance) {
                    // isAdded keeps a late reply from writing into a fragment that has left; an
                    // error keeps the cached balance on screen.
                    if (isAdded() && balance != null) showInfo(PropertyWrapper.amount(balance.balance));
                }

                @Override
                public void onError(int code, Message message) {
                }
            });
        }
        addButton(getString(R.string.settings_main_language), () -> openPage(9));
    }

    protected void showInfo(String balance) {
        StringBuilder text = new StringBuilder();
        if (Users.user != null) {
            text.append(getString(R.string.settings_account)).append(": ").append(Users.user.accountName()).append('\n');
            text.append(getString(R.string.settings_payment_balans_value, balance)).append('\n');
        }
        text.append(getString(R.string.settings_info_version)).append(": ").append(getString(R.string.versionName));
        setText(text.toString());
    }
}
