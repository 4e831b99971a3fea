package ag.a24h.settings2;

/**
 * Pages 320/321/322: pays the "price" extra through the "payForms" extra at once.
 */
public class PaymentProcessFragment extends PaymentSystemFragment {

    @Override
    protected void build() {
        readExtras();
        title.setText(ag.a24h.R.string.settings_main_payment);
        if (payForms != null && price > 0) start(payForms);
        else super.build();
    }
}
