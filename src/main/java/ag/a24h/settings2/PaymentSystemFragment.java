package ag.a24h.settings2;

import ag.a24h.R;
import ag.a24h.api.Message;
import ag.a24h.api.Users;
import ag.a24h.api.billing.Packet;
import ag.a24h.api.billing.PayForms;
import ag.a24h.api.billing.QuickPackets;
import ag.counters.Metrics;

import android.app.Activity;
import android.content.Intent;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

/**
 * Pages 3/300: the account's payment systems. A choice pays the "price" extra (for the "packet"
 * extra when there is one) through that pay form; without a price the amount is asked first
 * (page 310). The payment screens report back through the launcher, and their result ends this
 * screen with the same code.
 */
public class PaymentSystemFragment extends SettingsMainFragment {

    protected PayForms payForms;
    protected Packet packet;
    protected Packet[] packets;
    protected float price = 0;

    protected final ActivityResultLauncher<Intent> launcher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> finish(result.getResultCode(), result.getData()));

    protected void readExtras() {
        Activity activity = getActivity();
        Intent intent = activity == null ? null : activity.getIntent();
        if (intent == null) return;
        price = intent.getFloatExtra("price", 0);
        Object forms = intent.getSerializableExtra("payForms");
        if (forms instanceof PayForms) payForms = (PayForms) forms;
        Object obj = intent.getSerializableExtra("packet");
        if (obj instanceof Packet) packets = new Packet[]{(Packet) obj};
        if (obj instanceof QuickPackets) packets = ((QuickPackets) obj).packets;
        if (packets != null && packets.length > 0) packet = packets[0];
    }

    @Override
    protected void build() {
        readExtras();
        title.setText(R.string.settings_main_payment_type);
        PayForms.loadPayForms(new Users.Account.loadAll() {
            @Override
            public void onLoad(PayForms[] list) {
                if (!isAdded()) return;
                int shown = 0;
                for (PayForms forms : list) {
                    if (forms == null || !forms.accept()) continue;
                    shown++;
                    addButton(forms.title, () -> choose(forms));
                }
                if (shown == 0) setText(getString(R.string.no_paysystem));
                else if (getParentFragment() == null && PaymentSystemFragment.this.list.getChildCount() > 0)
                    PaymentSystemFragment.this.list.getChildAt(0).requestFocus();
            }

            @Override
            public void onError(int code, Message message) {
                if (isAdded()) setText(message == null ? "" : message.getMessage());
            }
        });
    }

    protected void choose(PayForms forms) {
        Metrics.event("click_paysystem", forms.getId());
        payForms = forms;
        if (price <= 0) {
            Intent extras = new Intent();
            extras.putExtra("payForms", forms);
            openPage(310, extras);
            return;
        }
        start(forms);
    }

    /** Starts the payment through the pay form. */
    protected void start(PayForms forms) {
        forms.pay(packet, price, packet != null, launcher, this::done);
    }

    /**
     * A dialog payment ended. After a payment for a packet the subscription is asked for (the
     * server checks the money); a balance top-up just closes with the result the dialog set.
     */
    protected void done(boolean cancel) {
        if (cancel) return;
        if (packet == null) {
            finish(Activity.RESULT_CANCELED, null);
            return;
        }
        subscribe(packets, (code, message) -> {
            if (isAdded()) setText(message == null ? "" : message.getMessage());
        });
    }
}
