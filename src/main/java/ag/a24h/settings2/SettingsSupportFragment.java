/*
 * Builds the support page: the network support text as the description, then three buttons that
 * open the agreement, terms and privacy pages as new settings activities.
 */
package ag.a24h.settings2;

import ag.a24h.R;
import ag.a24h.api.Users;

/**
 * Page 6: support contacts and the legal pages.
 */
public class SettingsSupportFragment extends SettingsMainFragment {

    @Override
    protected void build() {
        title.setText(R.string.settings_main_support);
        setText(Users.Network.support());
        addButton(getString(R.string.settings_support_agreement), () -> openPage(601));
        addButton(getString(R.string.settings_support_regulation), () -> openPage(602));
        addButton(getString(R.string.settings_support_policy), () -> openPage(603));
    }
}
