/*
 * Builds one button per purchase period, labelled with its title and, for a positive price, the
 * formatted amount. A click stores that period and closes the dialog. After the dialog closes,
 * callers read the choice through getPurchasePeriod() and getCancel().
 */
package ag.a24h._leanback.dialog;

import ag.a24h.R;
import ag.a24h.api.v3.Purchase;
import ag.a24h.common.EventsHandler;
import ag.a24h.dialog.PaySimpleDialog;
import ag.common.models.JObject;
import ag.counters.Metrics;

import android.os.Bundle;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Lets the user pick one of the periods a purchase is sold for.
 */
public class PeriodDialog extends PaySimpleDialog {

    protected Purchase.PurchasePeriod[] purchasesTypes = new Purchase.PurchasePeriod[0];
    protected Purchase.PurchasePeriod selected;

    public PeriodDialog(EventsHandler activity) {
        super(activity);
    }

    public void setPurchasesTypes(Purchase.PurchasePeriod[] purchasesTypes) {
        // Null becomes an empty array, so onCreate can loop without a check.
        this.purchasesTypes = purchasesTypes == null ? new Purchase.PurchasePeriod[0] : purchasesTypes;
    }

    /** True when closed without a choice. */
    public boolean getCancel() {
        return selected == null;
    }

    public JObject getPurchasePeriod() {
        return selected;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setPaySimpleContent();
        ((TextView) findViewById(R.id.pay_title)).setText(R.string.pay_title);
        LinearLayout list = findViewById(R.id.pay_list);
        for (Purchase.PurchasePeriod period : purchasesTypes) {
            Button button = new Button(getContext());
            String title = period.getTitle();
            // A period with no priced value, or with a price of 0, shows only its title.
            if (period.get() != null && period.get().price > 0)
                title += "  " + ag.common.wrapper.PropertyWrapper.amount(period.get().price);
            button.setText(title);
            button.setOnClickListener(v -> {
                Metrics.event("click_period", period.getId());
                selected = period;
                dismiss();
            });
            list.addView(button);
        }
        // With no periods, nothing gets focus here; the cancel button is added after the list.
        if (list.getChildCount() > 0) list.getChildAt(0).requestFocus();
        closeButton(R.string.dialog_cancel);
    }

    @Override
    public void cancel() {
        // Clearing the choice makes any cancel path read as no selection in getCancel().
        selected = null;
        super.cancel();
    }
}
