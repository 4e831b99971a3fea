package ag.a24h.settings2;

import ag.a24h.R;
import ag.a24h.api.Users;

/**
 * Page 602: the terms of use (network "terms" URL).
 */
public class SettingsTermsFragment extends SettingsAgreementFragment {

    @Override
    protected String url() {
        return Users.network == null ? null : Users.network.terms;
    }

    @Override
    protected int titleId() {
        return R.string.settings_support_regulation;
    }
}
