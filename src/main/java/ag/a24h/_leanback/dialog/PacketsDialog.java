/*
 * Opens with the close button focused, loads the packets for sale and adds one button per packet.
 * A click records a metric and broadcasts "open_packet" with the packet, leaving the rest to
 * whoever handles that action. The isShowing() checks drop results that arrive after the dialog
 * has closed.
 */
package ag.a24h._leanback.dialog;

import ag.a24h.R;
import ag.a24h.api.Message;
import ag.a24h.api.billing.Packet;
import ag.a24h.common.EventsActivity;
import ag.a24h.dialog.PaySimpleDialog;
import ag.common.tools.GlobalVar;
import ag.counters.Metrics;

import android.os.Bundle;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * The packets that can be bought (GET packets); a packet opens its own dialog ("open_packet").
 */
public class PacketsDialog extends PaySimpleDialog {

    protected LinearLayout list;

    public PacketsDialog(EventsActivity activity) {
        super(activity);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setPaySimpleContent();
        ((TextView) findViewById(R.id.pay_title)).setText(R.string.settings_add_subscription);
        list = findViewById(R.id.pay_list);
        // The close button holds focus until packets load; fill() then moves focus to the first
        // packet.
        closeButton(R.string.bt_close).requestFocus();
        Packet.packets(new Packet.Loader() {
            @Override
            public void onLoad(Packet[] packets) {
                if (isShowing()) fill(packets);
            }

            @Override
            public void onError(int code, Message message) {
                // A null message clears the description instead of failing.
                if (isShowing()) ((TextView) findViewById(R.id.pay_description)).setText(message == null ? "" : message.getMessage());
            }
        });
    }

    protected void fill(Packet[] packets) {
        list.removeAllViews();
        // Null and empty lists both end here with the no-tariffs text, so the getChildAt(0) below
        // always finds a button.
        if (packets == null || packets.length == 0) {
            ((TextView) findViewById(R.id.pay_description)).setText(R.string.no_tariffs);
            return;
        }
        for (Packet packet : packets) {
            Button button = new Button(getContext());
            button.setText(packet.toString());
            button.setOnClickListener(v -> {
                Metrics.event("click_packet", packet.getId());
                GlobalVar.GlobalVars().action("open_packet", packet.getId(), packet);
            });
            list.addView(button);
        }
        list.getChildAt(0).requestFocus();
    }
}
