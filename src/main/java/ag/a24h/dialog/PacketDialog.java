package ag.a24h.dialog;

import ag.a24h.R;
import ag.a24h.api.billing.Packet;
import ag.a24h.common.EventsActivity;
import ag.common.tools.GlobalVar;
import ag.common.wrapper.PropertyWrapper;
import ag.counters.Metrics;

import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

/**
 * One packet: name, price and period, with a subscribe button that starts the usual packet
 * payment ("pay_packet", with all its checks).
 */
public class PacketDialog extends EventDialog {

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
        setContentView(R.layout.dialog_pay_simple);
        Window window = getWindow();
        if (window != null) {
            window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
            window.setBackgroundDrawableResource(R.color.MenuDialogThemeColor);
        }
        Button close = findViewById(R.id.pay_cancel);
        close.setText(R.string.bt_close);
        close.setOnClickListener(v -> cancel());
        if (packet == null) return;
        Metrics.page("packet", packet.getId());
        ((TextView) findViewById(R.id.pay_title)).setText(packet.name);
        String text = PropertyWrapper.amount(packet.price);
        if (packet.period != null || packet.periodHuman != null) text += " / " + packet.getPeriodTime();
        if (packet.haveTrial()) text += "\n" + getContext().getString(R.string.packet_trial, packet.getTrialPeriodTime());
        if (packet.channels != null) text += "\n" + getContext().getString(R.string.packet_channels, packet.channels.length);
        ((TextView) findViewById(R.id.pay_description)).setText(text);
        Button ok = findViewById(R.id.pay_ok);
        ok.setVisibility(View.VISIBLE);
        ok.setText(R.string.packet_message_ok);
        ok.setOnClickListener(v -> {
            Metrics.event("click_subscribe", packet.getId());
            dismiss();
            GlobalVar.GlobalVars().action("pay_packet", packet.getId(), packet);
        });
        ok.requestFocus();
    }
}
