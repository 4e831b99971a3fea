/*
 * Reuses the agreement page's build() unchanged, pointing it at the network privacy URL with the
 * policy title.
 */
package ag.a24h.settings2;

import ag.a24h.R;
import ag.a24h.api.Users;

/**
 * Pages 603/607: the privacy policy (network "privacy" URL).
 */
public class SettingsPrivacyFragment extends SettingsAgreementFragment {

    @Override
    protected String url() {
        // A missing network gives null, and the page shows a blank web view.
        return Users.network == null ? null : Users.network.privacy;
    }

    @Override
    protected int titleId() {
        return R.string.settings_support_policy;
    }
}
