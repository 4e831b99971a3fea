/*
 * Builds the pay dialog for whichever of content or channel list was set, loads the products
 * Billing offers for that object and state, and lists each product as a button with its name and
 * price. buy() routes by product type. The dialog marks itself not cancelled on a reported
 * success, so isCancel() tells the caller how it ended. The static payObject is shared by all
 * instances and keeps the first object a pay dialog opened for, until setPayObject changes it.
 */
package ag.a24h._leanback.dialog;

import ag.a24h.R;
import ag.a24h._leanback.dialog.impl.PayDialogImplement;
import ag.a24h.api.Message;
import ag.a24h.api.billing.Billing;
import ag.a24h.api.billing.Packet;
import ag.a24h.api.billing.PayProduct;
import ag.a24h.api.billing.PurchaseOffer;
import ag.a24h.api.billing.QuickPackets;
import ag.a24h.api.models.contents.Content;
import ag.a24h.api.v3.ChannelList;
import ag.a24h.api.v3.Purchase;
import ag.a24h.common.EventsHandler;
import ag.a24h.dialog.PaySimpleDialog;
import ag.common.data.DataObject;
import ag.common.tools.GlobalVar;
import ag.common.wrapper.PropertyWrapper;
import ag.counters.Metrics;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Lists what can be bought to watch a content or channel (Billing.loadPayProduct). A purchase goes
 * through the offer flow (Billing.subscribe); packets go through the packet payment of the
 * activity ("pay_packet" / "pay_quick_packets"). The dialog counts as not cancelled only after a
 * payment the server reports successful ("payment_success").
 */
public class PayDialog extends PaySimpleDialog implements PayDialogImplement {

    // The object whose purchase was started, kept for a relaunch after login.
    private static DataObject payObject;

    public static DataObject getPayObject() {
        return payObject;
    }

    /**
     * Setting null lets the next onCreate record a new object.
     */
    public static void setPayObject(DataObject object) {
        payObject = object;
    }

    public static PayDialogImplement crete(EventsHandler activity) {
        return new PayDialog(activity);
    }

    protected Content content;
    protected ChannelList channelList;
    /**
     * Passed unchanged to loadPayProduct together with the object.
     */
    protected long state = 0;
    protected boolean showContent = false;
    /**
     * Stays true unless a payment succeeds, so closing by Back or by the close button reads as
     * cancelled.
     */
    protected boolean cancel = true;
    protected LinearLayout list;
    protected TextView description;

    public PayDialog(EventsHandler activity) {
        super(activity);
    }

    @Override
    public void setChannelList(ChannelList channelList, long state) {
        this.channelList = channelList;
        this.state = state;
    }

    @Override
    public void setContent(Content content) {
        this.content = content;
    }

    @Override
    public void setShowContent(boolean showContent) {
        this.showContent = showContent;
    }

    @Override
    public boolean isCancel() {
        return cancel;
    }

    /**
     * Falls back to a fresh, empty OfferStatus, so callers never get null.
     */
    public PurchaseOffer.OfferStatus getOfferStatus() {
        PurchaseOffer.OfferStatus status = PurchaseOffer.getLastOfferStatus();
        return status == null ? new PurchaseOffer.OfferStatus() : status;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setPaySimpleContent();
        TextView title = findViewById(R.id.pay_title);
        title.setText(R.string.pay_title);
        description = findViewById(R.id.pay_description);
        if (showContent) {
            if (content != null && content.name != null) description.setText(content.name);
            // When both are set, the channel list name is written last and wins.
            if (channelList != null && channelList.name != null) description.setText(channelList.name);
        }
        list = findViewById(R.id.pay_list);
        closeButton(R.string.bt_close).requestFocus();
        // Content takes priority over the channel list as the object being paid for.
        DataObject object = content != null ? content : channelList;
        if (object != null) {
            Metrics.page("pay", object.getId());
            // Only the first object is kept; later dialogs leave it unchanged until setPayObject
            // resets it.
            if (payObject == null) payObject = object;
        }
        Billing.getInstance().loadPayProduct(object, state, new PayProduct.Loader() {
            @Override
            public void onLoad(PayProduct[] products) {
                if (isShowing()) fill(products);
            }

            @Override
            public void onError(int code, Message message) {
                if (isShowing()) description.setText(message == null ? "" : message.getMessage());
            }
        });
    }

    protected void fill(PayProduct[] products) {
        list.removeAllViews();
        if (products == null || products.length == 0) {
            description.setText(R.string.no_tariffs);
            return;
        }
        for (PayProduct product : products) {
            Button button = new Button(getContext());
            // Quick packets show their own title and total price, and every other product shows
            // its name and price. For example, a product with no name and a price of 199 shows two
            // spaces and then the formatted amount.
            String name = product instanceof QuickPackets ? ((QuickPackets) product).getTitle() : product.name;
            float price = product instanceof QuickPackets ? ((QuickPackets) product).totalPrice : product.price;
            button.setText((name == null ? "" : name) + "  " + PropertyWrapper.amount(price));
            button.setOnClickListener(v -> buy(product));
            list.addView(button);
        }
        // This line runs only when there is at least one button, so focus moves from the close
        // button to the first product.
        list.getChildAt(0).requestFocus();
    }

    protected void buy(PayProduct product) {
        Metrics.event("click_pay_product", product.getId());
        // A purchase closes the dialog through the offer callback when it succeeds. Packet kinds
        // are handed off by broadcast, and for those this dialog waits for "payment_success"
        // before it closes.
        if (product instanceof Purchase) {
            Billing.getInstance().subscribe((Purchase) product, new Billing.OfferResult() {
                @Override
                public void onSuccess() {
                    cancel = false;
                    dismiss();
                }

                // A failed offer leaves the dialog open, so another product can be tried.
                @Override
                public void onFail() {
                }
            });
        } else if (product instanceof QuickPackets) {
            GlobalVar.GlobalVars().action("pay_quick_packets", product.getId(), product);
        } else if (product instanceof Packet) {
            GlobalVar.GlobalVars().action("pay_packet", product.getId(), product);
        }
    }

    @Override
    protected void onEvent(String event, long value, Intent intent) {
        super.onEvent(event, value, intent);
        // The isShowing check ignores a success broadcast that arrives while this dialog is not on
        // screen.
        if ("payment_success".equals(event) && isShowing()) {
            cancel = false;
            dismiss();
        }
    }
}
