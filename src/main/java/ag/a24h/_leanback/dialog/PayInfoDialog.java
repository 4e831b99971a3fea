package ag.a24h._leanback.dialog;

import ag.a24h.R;
import ag.a24h.api.Message;
import ag.a24h.api.Users;
import ag.a24h.api.billing.Packet;
import ag.a24h.api.billing.PayForms;
import ag.a24h.api.billing.PurchaseOffer;
import ag.a24h.common.EventsActivity;
import ag.a24h.dialog.EventDialog;
import ag.common.wrapper.PropertyWrapper;
import ag.counters.Metrics;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

/**
 * Tells how to pay outside the app (pay form or offer pay system "info"). With checkBalance the
 * account balance is polled, and the dialog closes as paid once it covers the price; any other
 * close counts as cancel.
 */
public class PayInfoDialog extends EventDialog {

    protected PayForms payForms;
    protected PurchaseOffer.PaySystems paySystems;
    protected PurchaseOffer.Purchase purchase;
    protected Packet packet;
    protected float price = 0;
    protected boolean checkBalance = false;
    protected boolean cancel = true;

    protected TextView title;
    protected TextView description;
    protected final Handler handler = new Handler(Looper.getMainLooper());

    public PayInfoDialog(EventsActivity activity) {
        super(activity);
    }

    public PayInfoDialog setPayForms(PayForms payForms) {
        this.payForms = payForms;
        return this;
    }

    public PayInfoDialog setPayForms(PurchaseOffer.PaySystems paySystems) {
        this.paySystems = paySystems;
        return this;
    }

    public PayInfoDialog setPrice(float price) {
        this.price = price;
        return this;
    }

    public PayInfoDialog setCheckBalance(boolean checkBalance) {
        this.checkBalance = checkBalance;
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
        Button close = findViewById(R.id.pay_cancel);
        close.setText(R.string.bt_close);
        close.setOnClickListener(v -> cancel());
        close.requestFocus();
        fill();
        Metrics.pageIndex(pageName());
    }

    protected String pageName() {
        return "pay_info";
    }

    /** Fills the {amount} and {packet_name} placeholders of the server's text. */
    protected String text(String template) {
        if (template == null) return "";
        String name = packet != null ? packet.name : purchase != null ? purchase.title : "";
        return template.replace("{amount}", PropertyWrapper.amount(price)).replace("{packet_name}", name == null ? "" : name);
    }

    protected void fill() {
        if (paySystems != null) {
            title.setText(paySystems.title);
            description.setText(text(paySystems.howToUsePacket != null ? paySystems.howToUsePacket : paySystems.description));
        } else if (payForms != null) {
            title.setText(payForms.title);
            description.setText(text(packet != null && payForms.howToUsePacket != null ? payForms.howToUsePacket : payForms.howToUse));
        }
    }

    private final Runnable balanceCheck = new Runnable() {
        @Override
        public void run() {
            Users.Balance.load(new Users.Balance.Load() {
                @Override
                public void onLoad(Users.Balance balance) {
                    if (!isShowing()) return;
                    if (balance != null && price > 0 && balance.balance >= price) {
                        cancel = false;
                        dismiss();
                    } else
                        handler.postDelayed(balanceCheck, 5000);
                }

                @Override
                public void onError(int code, Message message) {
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
        if (view != null) view.setVisibility(show ? View.VISIBLE : View.GONE);
    }
}
