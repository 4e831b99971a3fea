/*
 * Builds the buy page for the PayProduct in the activity's obj extra, which is either one Packet
 * or a QuickPackets bundle. packets and price treat both kinds the same way for the buy and pay
 * steps. buy subscribes directly when the cached balance covers the price, and if that fails shows
 * the message and goes on to pay. pay opens page 300 with the product and price.
 */
package ag.a24h.settings2;

import ag.a24h.R;
import ag.a24h.api.Users;
import ag.a24h.api.billing.Packet;
import ag.a24h.api.billing.PayProduct;
import ag.a24h.api.billing.QuickPackets;
import ag.counters.Metrics;

import android.content.Intent;

/**
 * Page 202: buying a packet ("obj"). With enough money on the balance the subscription is asked
 * for at once (the server checks and charges it); otherwise the payment systems page (300) opens
 * for the price.
 */
public class PacketFragment extends SettingsMainFragment {

    protected PayProduct product;

    protected Packet[] packets() {
        // Example: a bundle of two packets with totalPrice 300 gives both packets and 300, a
        // Packet priced 150 gives a one-element array and 150, and any other product gives an
        // empty array.
        if (product instanceof QuickPackets) return ((QuickPackets) product).packets;
        if (product instanceof Packet) return new Packet[]{(Packet) product};
        return new Packet[0];
    }

    protected float price() {
        if (product instanceof QuickPackets) return ((QuickPackets) product).totalPrice;
        return product == null ? 0 : product.price;
    }

    @Override
    protected void build() {
        Intent intent = getActivity() == null ? null : getActivity().getIntent();
        Object obj = intent == null ? null : intent.getSerializableExtra("obj");
        product = obj instanceof PayProduct ? (PayProduct) obj : null;
        title.setText(R.string.settings_add_subscription);
        if (product == null) return;
        if (product instanceof Packet && ((Packet) product).haveTrial())
            setText(getString(R.string.packet_trial, ((Packet) product).getTrialPeriodTime()));
        addButton(getString(R.string.packet_message_ok), this::buy);
    }

    protected void buy() {
        Metrics.event("click_subscribe", product.getId());
        // Compares the price with the cached balance; with no user, the payment page opens
        // directly.
        if (Users.user != null && Users.user.userBalanceValue() >= price()) {
            subscribe(packets(), (code, message) -> {
                setText(message == null ? "" : message.getMessage());
                pay();
            });
        } else
            pay();
    }

    protected void pay() {
        Intent extras = new Intent();
        extras.putExtra("obj", product);
        // The product goes under both obj and packet; PaymentSystemFragment reads packet and price
        // from these extras.
        extras.putExtra("packet", product);
        extras.putExtra("price", price());
        openPage(300, extras);
    }
}
