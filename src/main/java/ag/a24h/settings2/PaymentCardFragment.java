package ag.a24h.settings2;

import ag.a24h.api.billing.PayForms;

/**
 * Pages 303/330/343: payment by card on the payment web page.
 */
public class PaymentCardFragment extends PaymentProcessFragment {

    @Override
    protected void start(PayForms forms) {
        forms.payUrl(price, launcher, this::done);
    }
}
