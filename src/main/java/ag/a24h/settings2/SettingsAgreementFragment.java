/*
 * Shows a settings page that sets its title and loads one network document into a web view;
 * subclasses change only url() and titleId().
 */
package ag.a24h.settings2;

import ag.a24h.R;
import ag.a24h.api.Users;

/**
 * Page 601: the user agreement (network "agreement" URL).
 */
public class SettingsAgreementFragment extends SettingsMainFragment {

    protected String url() {
        // Null until the network info is loaded; showWeb then leaves the web view empty, without
        // loading anything.
        return Users.network == null ? null : Users.network.agreement;
    }

    protected int titleId() {
        return R.string.settings_support_agreement;
    }

    @Override
    protected void build() {
        title.setText(titleId());
        showWeb(url());
    }
}
