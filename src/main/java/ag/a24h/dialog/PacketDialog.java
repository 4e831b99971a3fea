/*
 * Fills the shared pay layout from packet in onCreate. The title is the packet name. The
 * description is the price plus optional lines for the period, a trial and the channel count. The
 * subscribe button dismisses the dialog and then broadcasts "pay_packet" with the packet id as
 * value and the packet as object, leaving the payment to whoever handles that event. setPacket
 * must be called before the dialog is shown.
 */
package ag.a24h.dialog;

import ag.a24h.R;
import ag.a24h.api.billing.Packet;
import ag.a24h.common.EventsActivity;
import ag.common.tools.GlobalVar;
import ag.common.wrapper.PropertyWrapper;
import ag.counters.Metrics;

import android.os.Bundle;
import android.widget.TextView;

/**
 * One packet: name, price and period, with a subscribe button that starts the usual packet
 * payment ("pay_packet", with all its checks).
 */
public class PacketDialog extends PaySimpleDialog {

    protected Packet packet;

    public PacketDialog(EventsActivity activity) {
        super(activity);
    }

    public void setPacket(Packet packet) {
        this.packet = packet;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setPaySimpleContent();
        closeButton(R.string.bt_close);
        // Without a packet only the close button is set up: there is no metrics page, no text and
        // no subscribe button.
        if (packet == null) return;
        Metrics.page("packet", packet.getId());
        ((TextView) findViewById(R.id.pay_title)).setText(packet.name);
        String text = PropertyWrapper.amount(packet.price);
        // Either period field adds " / " and the period time after the price, on the same line.
        if (packet.period != null || packet.periodHuman != null) text += " / " + packet.getPeriodTime();
        if (packet.haveTrial()) text += "\n" + getContext().getString(R.string.packet_trial, packet.getTrialPeriodTime());
        // The channel count is the length of the channels array.
        if (packet.channels != null) text += "\n" + getContext().getString(R.string.packet_channels, packet.channels.length);
        ((TextView) findViewById(R.id.pay_description)).setText(text);
        okButton(R.string.packet_message_ok, v -> {
            Metrics.event("click_subscribe", packet.getId());
            dismiss();
            GlobalVar.GlobalVars().action("pay_packet", packet.getId(), packet);
        }).requestFocus();
    }
}
