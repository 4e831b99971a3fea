package ag.a24h.settings2;

import ag.a24h.api.billing.PayForms;

/**
 * Pages 304/305: payment with a card already linked to the account (pay form "saved_card").
 */
public class PaymentLinkedCardFragment extends PaymentProcessFragment {

    @Override
    protected void start(PayForms forms) {
        forms.payPhone(price, launcher, this::done);
    }
}
