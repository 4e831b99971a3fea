package ag.a24h._leanback.dialog;

import ag.a24h.api.billing.PayForms;
import ag.a24h.common.EventsActivity;

/**
 * Payment by SMS from the phone: shows the pay form's instructions and waits for the balance.
 */
public class PhoneSMSDialog extends PayInfoDialog {

    public PhoneSMSDialog(EventsActivity activity) {
        super(activity);
        checkBalance = true;
    }

    @Override
    public PhoneSMSDialog setPayForms(PayForms payForms) {
        super.setPayForms(payForms);
        return this;
    }

    @Override
    public PhoneSMSDialog setPrice(float price) {
        super.setPrice(price);
        return this;
    }

    @Override
    protected String pageName() {
        return "pay_phone_sms";
    }
}
