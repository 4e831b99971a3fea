/*
 * Asks for an amount with AmountDialog as soon as the page is built, and again from its button,
 * then moves on to payment. When the extras carry a pay form, the amount goes with it to page 320;
 * otherwise page 3 opens to choose a system.
 */
package ag.a24h.settings2;

import ag.a24h.R;
import ag.a24h.common.EventsActivity;
import ag.a24h.dialog.AmountDialog;

import android.app.Activity;
import android.content.Intent;

/**
 * Pages 301/310: asks the amount to put on the balance, then pays it (page 320 with the chosen
 * pay form, else the payment systems page 3).
 */
public class PaymentAmountFragment extends PaymentSystemFragment {

    @Override
    protected void build() {
        readExtras();
        title.setText(R.string.settings_payment_balans_title);
        addButton(getString(R.string.settings_payment_balans_title), this::ask);
        ask();
    }

    protected void ask() {
        Activity activity = getActivity();
        if (!(activity instanceof EventsActivity)) return;
        AmountDialog dialog = new AmountDialog((EventsActivity) activity);
        dialog.setOnDismissListener(d -> {
            // A cancelled dialog, a missing value or a value of zero or less opens nothing.
            if (dialog.isCancel()) return;
            Float value = dialog.getValueFloat();
            if (value == null || value <= 0) return;
            Intent extras = new Intent();
            // Put as a primitive float because the payment pages read it with getFloatExtra; a
            // boxed Float would be stored as Serializable, and getFloatExtra would then give the
            // default 0.
            extras.putExtra("price", (float) value);
            if (payForms != null) {
                extras.putExtra("payForms", payForms);
                openPage(320, extras);
            } else
                openPage(3, extras);
        });
        dialog.show();
    }
}
