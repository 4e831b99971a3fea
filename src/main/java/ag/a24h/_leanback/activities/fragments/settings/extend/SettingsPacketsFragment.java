/*
 * Keeps a filtered copy of the chosen row's items and rebuilds a vertical list of plain buttons
 * from it whenever data arrives or the view is created. show() returns early until both the list
 * and a context exist, so data set before onCreateView is only stored and drawn later. The row id
 * given with the data decides the behaviour: row 205 shows a single restore button, clicks in row
 * 201 are only counted, and in other rows a click sends a payment event chosen by the item's type.
 */
package ag.a24h._leanback.activities.fragments.settings.extend;

import ag.a24h.R;
import ag.a24h.common.Base24hFragment;
import ag.a24h.api.billing.Packet;
import ag.a24h.api.billing.PayProduct;
import ag.a24h.api.billing.QuickPackets;
import ag.a24h.api.models.Subscription;
import ag.a24h.api.models.system.WidthEmpty;
import ag.a24h.api.v3.Purchase;
import ag.common.data.DataObject;
import ag.common.wrapper.PropertyWrapper;
import ag.counters.Metrics;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import java.util.ArrayList;

/**
 * The right panel of the subscriptions page: the items of the chosen row. Active items are shown,
 * offered ones start their payment (with all its checks), and the restore row (205) has a restore
 * button.
 */
public class SettingsPacketsFragment extends Base24hFragment {

    /**
     * Non-null items of the current row, without WidthEmpty spacers.
     */
    protected final ArrayList<DataObject> items = new ArrayList<>();
    /**
     * Row id from setData; 205 and 201 change what show() and click() do.
     */
    protected int id = 0;
    protected LinearLayout list;

    public SettingsPacketsFragment() {
    }

    public int count() {
        return items.size();
    }

    public void setData(DataObject[] data, int id, boolean isOpen) {
        this.id = id;
        items.clear();
        if (data != null)
            for (DataObject one : data)
                if (one != null && !(one instanceof WidthEmpty)) items.add(one);
        show();
        // Focus moves into the first button only when opening and only if the rebuilt list has a
        // button.
        if (isOpen && list != null && list.getChildCount() > 0) list.getChildAt(0).requestFocus();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ScrollView scroll = new ScrollView(inflater.getContext());
        list = new LinearLayout(inflater.getContext());
        list.setOrientation(LinearLayout.VERTICAL);
        scroll.addView(list);
        mMainView = scroll;
        init();
        show();
        return mMainView;
    }

    protected String title(DataObject item) {
        if (item instanceof Subscription) {
            Subscription s = (Subscription) item;
            // A subscription shows its packet's text, or nothing when it has no packet.
            return s.packet == null ? "" : s.packet.toString();
        }
        // Title and total price, separated by two spaces.
        if (item instanceof QuickPackets) return ((QuickPackets) item).getTitle() + "  " + PropertyWrapper.amount(((QuickPackets) item).totalPrice);
        if (item instanceof Packet) return item.toString();
        if (item instanceof PayProduct) {
            PayProduct p = (PayProduct) item;
            return (p.name == null ? "" : p.name) + "  " + PropertyWrapper.amount(p.price);
        }
        // Items of any other type show their id.
        return String.valueOf(item.getId());
    }

    protected void show() {
        if (list == null || getContext() == null) return;
        list.removeAllViews();
        // The restore row ignores its items and shows only the restore button, which sends the row
        // id with "restore_click".
        if (id == 205) {
            Button restore = new Button(getContext());
            restore.setText(R.string.settings_restore_subscription);
            restore.setOnClickListener(v -> action("restore_click", id));
            list.addView(restore);
            return;
        }
        for (DataObject item : items) {
            Button button = new Button(getContext());
            button.setText(title(item));
            // Each button's listener captures its own item.
            button.setOnClickListener(v -> click(item));
            list.addView(button);
        }
    }

    protected void click(DataObject item) {
        // The click is counted before the row check, so clicks in row 201 are counted too.
        Metrics.event("click_packet", item.getId());
        if (id == 201) return;
        // Types are checked in this order and the first match wins; PayProduct, Subscription and
        // other items get no payment event.
        if (item instanceof Purchase) action("pay_can_subscribe", item.getId(), item);
        else if (item instanceof QuickPackets) action("pay_quick_packets", item.getId(), item);
        else if (item instanceof Packet) action("pay_packet", item.getId(), item);
    }

    @Override
    protected void onEvent(String event, long value, Intent intent) {
        super.onEvent(event, value, intent);
        // "focus_value" is what SettingsSecondFragment.right() sends when Right leaves the menu;
        // focus then moves to the first button, if any.
        if ("focus_value".equals(event) && list != null && list.getChildCount() > 0)
            list.getChildAt(0).requestFocus();
    }
}
