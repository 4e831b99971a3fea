/*
 * Reuses ConfirmDialog with only a continue button. onCreate fills the description from debt and
 * makes the button cancel the dialog. setDebt must be called before the dialog is shown; without a
 * debt the description is left as the base dialog set it.
 */
package ag.a24h.dialog;

import ag.a24h.R;
import ag.a24h._leanback.dialog.ConfirmDialog;
import ag.a24h.api.Users;
import ag.a24h.common.EventsHandler;
import ag.common.tools.WinTools;
import ag.common.wrapper.PropertyWrapper;
import ag.counters.Metrics;

/** Reminds of the sum due for the subscriptions (Users.debt); closing it lets the app start. */
public class DebtDialog extends ConfirmDialog {
    protected Users.Debt debt;

    public DebtDialog(EventsHandler activity) {
        super(activity, WinTools.getString(R.string.debt_title), "", WinTools.getString(R.string.button_continue), null, null);
    }

    public void setDebt(Users.Debt debt) {
        this.debt = debt;
    }

    @Override
    protected void onCreate(android.os.Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Metrics.pageIndex("debt");
        if (debt != null) {
            // Treats debt.time as milliseconds, divides it into whole days and clamps negative
            // values to 0. For example, 200,000,000 ms gives 2 days.
            long days = Math.max(0, debt.time / (24 * 3600 * 1000L));
            String text = WinTools.getContext().getString(R.string.debt_message, PropertyWrapper.amount(debt.sum), String.valueOf(days));
            descriptionView.setText(text);
            descriptionView.setVisibility(android.view.View.VISIBLE);
        }
        // The button calls cancel rather than dismiss, so the dialog's cancel listeners run just
        // as they do for Back.
        buttonOk.setOnClickListener(v -> cancel());
    }
}
