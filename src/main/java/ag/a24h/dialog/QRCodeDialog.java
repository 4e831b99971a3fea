/*
 * Shows a QR code for paying the price through the loaded pay forms, then polls the resulting
 * transaction until the server settles it. onCreate calls start, which asks the account for a QR
 * transaction, loads its image and schedules the poll runnable on the inherited handler. Each poll
 * either reschedules itself, shows an error text or closes the dialog as paid. dismiss removes any
 * pending poll.
 */
package ag.a24h.dialog;

import ag.a24h.R;
import ag.a24h.api.Message;
import ag.a24h.api.Users;
import ag.a24h.api.billing.Packet;
import ag.a24h.common.EventsActivity;
import ag.counters.Metrics;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.bumptech.glide.Glide;

/**
 * Pay by scanning a QR code with the phone: the account's pay form makes a transaction
 * (payforms/qrcode_make_transaction), its QR image is shown, and the transaction is polled every
 * 5 s. The dialog closes as paid only when the server reports it complete.
 */
public class QRCodeDialog extends PayFormDialog<QRCodeDialog> {

    /**
     * Transaction being polled; taken from the pay info, or built from the bare id when the reply
     * carries none.
     */
    protected Users.Account.Transaction transaction;
    protected ImageView image;

    public QRCodeDialog(EventsActivity activity) {
        super(activity);
    }

    /**
     * Stores the packet in the inherited field and returns this, so calls can be chained.
     */
    public QRCodeDialog setPurchase(Packet packet) {
        this.packet = packet;
        return this;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        image = findViewById(R.id.pay_image);
        start();
    }

    @Override
    protected String pageName() {
        return "pay_qrcode";
    }

    protected void start() {
        Users.Account account = Users.user == null ? null : Users.user.getAccount();
        // Without a user account or at least one pay form nothing is requested and the QR stays
        // hidden.
        if (account == null || payForms == null || payForms.payforms == null || payForms.payforms.length == 0) return;
        account.loadPayQR(payForms, price, new Users.Account.PayInfo.load() {
            @Override
            public void onLoad(Users.Account.PayInfo payInfo) {
                if (!isShowing() || payInfo == null) return;
                transaction = payInfo.transaction;
                // Prefers transaction_id and falls back to the transaction object's id; with
                // neither, no image is shown and no poll starts.
                String id = payInfo.transaction_id != null ? payInfo.transaction_id : transaction == null ? null : transaction.getStringId();
                if (id != null) {
                    image.setVisibility(View.VISIBLE);
                    // loadPayQR is called again with only the id to get the source that Glide
                    // loads into the image.
                    Glide.with(getContext()).load(account.loadPayQR(id)).into(image);
                    if (transaction == null) {
                        transaction = new Users.Account.Transaction();
                        transaction.setId(id);
                    }
                    handler.postDelayed(poll, 5000);
                }
            }

            @Override
            public void onError(int code, Message message) {
                if (isShowing()) description.setText(message == null ? "" : message.getMessage());
            }
        });
    }

    private final Runnable poll = new Runnable() {
        @Override
        public void run() {
            if (transaction == null || !isShowing()) return;
            transaction.info(new Users.Account.Transaction.loadOne() {
                @Override
                public void onLoad(Users.Account.Transaction info) {
                    if (!isShowing() || info == null) return;
                    // Three outcomes: complete clears the inherited cancel flag, so the dialog
                    // ends as paid; error shows the status text and stops polling; any other
                    // status polls again in 5 s.
                    if ("complete".equals(info.status)) {
                        Metrics.event("pay_qrcode_ok", info.getId());
                        cancel = false;
                        dismiss();
                    } else if ("error".equals(info.status)) {
                        description.setText(info.statusDescription == null ? "" : info.statusDescription);
                    } else
                        handler.postDelayed(poll, 5000);
                }

                @Override
                public void onError(int code, Message message) {
                    // A failed request keeps polling while the dialog is open, so a single network
                    // error does not end the wait.
                    if (isShowing()) handler.postDelayed(poll, 5000);
                }
            });
        }
    };

    @Override
    public void dismiss() {
        // Removes any scheduled poll so it cannot run after closing; the isShowing check in run is
        // a second guard.
        handler.removeCallbacks(poll);
        super.dismiss();
    }
}
