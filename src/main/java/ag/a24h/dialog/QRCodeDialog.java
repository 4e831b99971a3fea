package ag.a24h.dialog;

import ag.a24h.R;
import ag.a24h.api.Message;
import ag.a24h.api.Users;
import ag.a24h.api.billing.Packet;
import ag.a24h.api.billing.PayForms;
import ag.a24h.common.EventsActivity;
import ag.common.wrapper.PropertyWrapper;
import ag.counters.Metrics;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;

/**
 * Pay by scanning a QR code with the phone: the account's pay form makes a transaction
 * (payforms/qrcode_make_transaction), its QR image is shown, and the transaction is polled every
 * 5 s. The dialog closes as paid only when the server reports it complete.
 */
public class QRCodeDialog extends EventDialog {

    protected PayForms payForms;
    protected Packet packet;
    protected float price = 0;
    protected boolean checkBalance = false;
    protected boolean cancel = true;
    protected Users.Account.Transaction transaction;

    protected TextView title;
    protected TextView description;
    protected ImageView image;
    protected final Handler handler = new Handler(Looper.getMainLooper());

    public QRCodeDialog(EventsActivity activity) {
        super(activity);
    }

    public QRCodeDialog setPayForms(PayForms payForms) {
        this.payForms = payForms;
        return this;
    }

    public QRCodeDialog setPrice(float price) {
        this.price = price;
        return this;
    }

    public QRCodeDialog setCheckBalance(boolean checkBalance) {
        this.checkBalance = checkBalance;
        return this;
    }

    public QRCodeDialog setPurchase(Packet packet) {
        this.packet = packet;
        return this;
    }

    @Override
    public boolean isCancel() {
        return cancel;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_pay_simple);
        Window window = getWindow();
        if (window != null) {
            window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
            window.setBackgroundDrawableResource(R.color.MenuDialogThemeColor);
        }
        title = findViewById(R.id.pay_title);
        description = findViewById(R.id.pay_description);
        image = findViewById(R.id.pay_image);
        Button close = findViewById(R.id.pay_cancel);
        close.setText(R.string.bt_close);
        close.setOnClickListener(v -> cancel());
        close.requestFocus();
        if (payForms != null) {
            title.setText(payForms.title);
            String text = packet != null && payForms.howToUsePacket != null ? payForms.howToUsePacket : payForms.howToUse;
            description.setText(text == null ? "" : text.replace("{amount}", PropertyWrapper.amount(price))
                    .replace("{packet_name}", packet == null || packet.name == null ? "" : packet.name));
        }
        Metrics.pageIndex("pay_qrcode");
        start();
    }

    protected void start() {
        Users.Account account = Users.user == null ? null : Users.user.getAccount();
        if (account == null || payForms == null || payForms.payforms == null || payForms.payforms.length == 0) return;
        account.loadPayQR(payForms, price, new Users.Account.PayInfo.load() {
            @Override
            public void onLoad(Users.Account.PayInfo payInfo) {
                if (!isShowing() || payInfo == null) return;
                transaction = payInfo.transaction;
                String id = payInfo.transaction_id != null ? payInfo.transaction_id : transaction == null ? null : transaction.getStringId();
                if (id != null) {
                    image.setVisibility(View.VISIBLE);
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
                    if (isShowing()) handler.postDelayed(poll, 5000);
                }
            });
        }
    };

    @Override
    public void dismiss() {
        handler.removeCallbacks(poll);
        super.dismiss();
    }
}
