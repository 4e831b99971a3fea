/*
 * Shows payment instructions, taking the title and text from the pay systems when they are set and
 * otherwise from the inherited pay form. When checkBalance is on, show() starts a balance poll
 * every five seconds, which closes the dialog as paid once the balance reaches the price.
 * dismiss() removes any pending poll, so no check outlives the dialog.
 */
package ag.a24h._leanback.dialog;

import ag.a24h.api.Message;
import ag.a24h.api.Users;
import ag.a24h.api.billing.Packet;
import ag.a24h.api.billing.PurchaseOffer;
import ag.a24h.common.EventsActivity;
import ag.a24h.dialog.PayFormDialog;

import android.view.View;

/**
 * Tells how to pay outside the app (pay form or offer pay system "info"). With checkBalance the
 * account balance is polled, and the dialog closes as paid once it covers the price; any other
 * close counts as cancel.
 */
public class PayInfoDialog extends PayFormDialog<PayInfoDialog> {

    protected PurchaseOffer.PaySystems paySystems;
    protected PurchaseOffer.Purchase purchase;

    public PayInfoDialog(EventsActivity activity) {
        super(activity);
    }

    public PayInfoDialog setPayForms(PurchaseOffer.PaySystems paySystems) {
        this.paySystems = paySystems;
        return this;
    }

    public PayInfoDialog setPacket(Packet packet) {
        this.packet = packet;
        return this;
    }

    public PayInfoDialog setPurchase(PurchaseOffer.Purchase purchase) {
        this.purchase = purchase;
        return this;
    }

    @Override
    protected String pageName() {
        return "pay_info";
    }

    @Override
    protected String packetName() {
        // Uses the packet name first, then the purchase title, and otherwise an empty string.
        return packet != null ? packet.name : purchase != null ? purchase.title : "";
    }

    @Override
    protected void fill() {
        if (paySystems != null) {
            title.setText(paySystems.title);
            // howToUsePacket is preferred; description is used only when it is null.
            description.setText(text(paySystems.howToUsePacket != null ? paySystems.howToUsePacket : paySystems.description));
        } else
            super.fill();
    }

    private final Runnable balanceCheck = new Runnable() {
        @Override
        public void run() {
            Users.Balance.load(new Users.Balance.Load() {
                @Override
                public void onLoad(Users.Balance balance) {
                    if (!isShowing()) return;
                    // For example, with a price of 300 a balance of 250 schedules another check in
                    // 5 s, and a balance of 300 closes the dialog as paid. A price of 0 never
                    // counts as paid, so polling goes on until the dialog closes.
                    if (balance != null && price > 0 && balance.balance >= price) {
                        cancel = false;
                        dismiss();
                    } else
                        handler.postDelayed(balanceCheck, 5000);
                }

                @Override
                public void onError(int code, Message message) {
                    // Errors also keep the polling going, unless the dialog has closed.
                    if (isShowing()) handler.postDelayed(balanceCheck, 5000);
                }
            });
        }
    };

    @Override
    public void show() {
        super.show();
        if (checkBalance) handler.postDelayed(balanceCheck, 5000);
    }

    @Override
    public void dismiss() {
        handler.removeCallbacks(balanceCheck);
        super.dismiss();
    }

    protected void showView(int id, boolean show) {
        View view = findViewById(id);
        // A missing view is ignored. GONE is used instead of INVISIBLE, so hidden views take no
        // space.
        if (view != null) view.setVisibility(show ? View.VISIBLE : View.GONE);
    }
}
