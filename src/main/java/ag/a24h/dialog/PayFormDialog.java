/*
 * Base for pay-form screens. The self type T lets setPayForms, setPrice and setCheckBalance chain
 * and return the subclass. onCreate lays out the shared pay content, binds title and description,
 * focuses close, calls fill and reports the subclass's pageName. fill uses howToUsePacket when a
 * packet is set and that text exists, and howToUse otherwise; text() fills in the amount and the
 * packet name. cancel stays true in this class, and packet has no setter here.
 */
package ag.a24h.dialog;

import ag.a24h.R;
import ag.a24h.api.billing.Packet;
import ag.a24h.api.billing.PayForms;
import ag.a24h.common.EventsHandler;
import ag.common.wrapper.PropertyWrapper;
import ag.counters.Metrics;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.TextView;

/**
 * A pay form's instructions (title, text with {amount} and {packet_name}) for paying outside the
 * app. The dialog counts as cancelled until a subclass sees the payment done.
 */
@SuppressWarnings("unchecked")
public abstract class PayFormDialog<T extends PayFormDialog<T>> extends PaySimpleDialog {

    protected PayForms payForms;
    protected Packet packet;
    protected float price = 0;
    protected boolean checkBalance = false;
    protected boolean cancel = true;

    protected TextView title;
    protected TextView description;
    protected final Handler handler = new Handler(Looper.getMainLooper());

    public PayFormDialog(EventsHandler activity) {
        super(activity);
    }

    public T setPayForms(PayForms payForms) {
        this.payForms = payForms;
        return (T) this;
    }

    public T setPrice(float price) {
        this.price = price;
        return (T) this;
    }

    public T setCheckBalance(boolean checkBalance) {
        this.checkBalance = checkBalance;
        return (T) this;
    }

    @Override
    public boolean isCancel() {
        return cancel;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setPaySimpleContent();
        title = findViewById(R.id.pay_title);
        description = findViewById(R.id.pay_description);
        closeButton(R.string.bt_close).requestFocus();
        fill();
        Metrics.pageIndex(pageName());
    }

    protected abstract String pageName();

    /** The name put for {packet_name}. */
    protected String packetName() {
        return packet == null ? null : packet.name;
    }

    /** Fills the {amount} and {packet_name} placeholders of the server's text. */
    protected String text(String template) {
        // A null template leaves the description empty.
        if (template == null) return "";
        String name = packetName();
        // String.replace changes every occurrence. For example, with price 199 and name "Basic",
        // "{amount} for {packet_name}" becomes PropertyWrapper.amount(199) followed by " for
        // Basic".
        return template.replace("{amount}", PropertyWrapper.amount(price)).replace("{packet_name}", name == null ? "" : name);
    }

    protected void fill() {
        // Without payForms the title and description keep the layout's own text.
        if (payForms == null) return;
        title.setText(payForms.title);
        description.setText(text(packet != null && payForms.howToUsePacket != null ? payForms.howToUsePacket : payForms.howToUse));
    }
}
