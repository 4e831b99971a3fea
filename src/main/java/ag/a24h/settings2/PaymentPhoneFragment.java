package ag.a24h.settings2;

import ag.a24h.api.billing.PayForms;

/**
 * Pages 302/331/342: payment from a phone account.
 */
public class PaymentPhoneFragment extends PaymentProcessFragment {

    @Override
    protected void start(PayForms forms) {
        forms.payPhone(price, launcher, this::done);
    }
}
