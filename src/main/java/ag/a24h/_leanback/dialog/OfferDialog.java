/*
 * Runs a purchase-offer dialog. onCreate fills the tariff, price and next-payment lines from the
 * offer's purchases, shows the first qrcode pay system's QR code inline and puts the other payable
 * pay systems into a button grid. Choosing a pay system goes through pay(), which may first ask
 * the user to accept a price change and then branches by payFormShortName into an info dialog, the
 * QR panel (sbol), the payment activity or the phone dialog. Success can come from events carrying
 * offer or transaction status, from an activity result or from the phone dialog closing, and each
 * of these sets paymentSuccess before dismiss(). setPurchaseOffer must be called before show(),
 * because onCreate reads purchaseOffer directly, and the static isShowing flag gates both
 * dismiss() and the QR image retries.
 */
package ag.a24h._leanback.dialog;

import ag.a24h.R;
import ag.a24h.api.Message;
import ag.a24h.api.billing.Billing;
import ag.a24h.api.billing.PurchaseOffer;
import ag.a24h.api.billing.TransactionManager;
import ag.a24h.api.v3.Purchase;
import ag.a24h.common.EventsActivity;
import ag.a24h.common.EventsHandler;
import ag.a24h.common.events.ActivityResult;
import ag.a24h.dialog.EventDialog;
import ag.a24h.dialog.PhoneDialog;
import ag.a24h.tools.Constants;
import ag.a24h.widgets.VerticalGrid;
import ag.common.data.DataObjectAdapter;
import ag.common.data.DataSource;
import ag.common.models.JObject;
import ag.common.tools.GlobalVar;
import ag.common.tools.TimeFunc;
import ag.common.tools.WinTools;
import ag.counters.Metrics;
import ag.system.ActivityManager;
import ag.system.ImageShow;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.leanback.widget.Presenter;

import com.github.twocoffeesoneteam.glidetovectoryou.GlideToVectorYou;
import com.github.twocoffeesoneteam.glidetovectoryou.GlideToVectorYouListener;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Most fields are views bound in onCreate, so any method that touches them must run after show()
 * has created the dialog.
 */
public class OfferDialog extends EventDialog {
    private static final  String TAG = "OfferDialog";
    protected FrameLayout baseMainView;

    protected VerticalGrid buttonList;
    protected TextView marePayment;

    /**
     * Pay systems shown as grid buttons, filled once in onCreate from purchaseOffer.paySystems.
     */
    protected final ArrayList<PurchaseOffer.PaySystems> paySystems = new ArrayList<>();
    protected ImageView qrCode;
    protected TextView qrcodeDescription;
    protected TextView distributionType;
    protected TextView productTitle;
    protected TextView distributionInfo;
    protected Button buttonPhone;

    protected PurchaseOffer purchaseOffer;
    protected Purchase purchase;

    /**
     * Last pay system passed to pay(); onActivityResult uses it to start the same payment again on
     * payment_restart.
     */
    protected PurchaseOffer.PaySystems paySystemsCurrent;
    /**
     * Purchase whose price is on screen while no panel is open; hideSbol redraws it after showSbol
     * has switched the lines to the chosen pay system's purchase.
     */
    protected PurchaseOffer.Purchase currentPurchase;

    /**
     * Set by a complete transaction_info event or copied from the phone dialog when it closes;
     * callers read it through getTransactionInfo().
     */
    protected PurchaseOffer.TransactionInfo transactionInfo;
    /**
     * Static, so every instance shares it: true from show() until superDismiss(); dismiss() acts
     * only while it is true, and showQrImage stops retrying once it is false.
     */
    public static boolean isShowing = false;

    protected ImageView purchaseImage;
    protected FrameLayout sbol;
    protected ImageView qrCodeSbol;

    protected TextView tariff_view;
    protected TextView price;
    protected TextView date;

    /**
     * Pay system used by the phone button; the button's click does nothing while this is null.
     */
    protected PurchaseOffer.PaySystems paySystemsPhone;

    /**
     * Must be called before show(): onCreate dereferences purchaseOffer, and purchase supplies the
     * id for the metrics calls.
     */
    public void setPurchaseOffer(PurchaseOffer purchaseOffer, Purchase purchase){
        this.purchaseOffer = purchaseOffer;
        this.purchase = purchase;

    }
    public static final boolean disablePayment = false;

    public OfferDialog(final EventsHandler activity) {
        super( activity);
        qrCodeSbolShow = false;
        paymentSuccess = false;
    }

    /**
     * When true the dialog serves one payment started by onePay: dismiss() closes without the
     * fade, and a non-success activity result cancels the dialog.
     */
    private boolean singlePay = false;
    public void setSinglePay(boolean singlePay){
        this.singlePay = singlePay;
    }

    /**
     * Binds the views, picks the purchase to display, builds the pay system list, hands it to the
     * grid and then hides the main loader. The grid is a fragment looked up through the host
     * activity's fragment manager, so the host must be a FragmentActivity that holds
     * R.id.buttonList.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_offer);

        baseMainView = findViewById(R.id.base_main_view);

        qrcodeDescription = findViewById(R.id.qrcode_description);
        marePayment = findViewById(R.id.mare_payment);
        distributionType = findViewById(R.id.distribution_type);
        productTitle = findViewById(R.id.product_title) ;
        distributionInfo = findViewById(R.id.distribution_info);

        // Start the main view transparent and fade it in over 500 ms. pay() sets it back to 0
        // while a payment flow runs; an unpaid return shows it again.
        baseMainView.setAlpha( 0);
        initWindow();
        isSystem = true;
        baseMainView.animate().setDuration(500).alpha(1).start();

        qrCode = findViewById(R.id.qrcode);
        svod = findViewById(R.id.svod);
        vod = findViewById(R.id.vod);
        // Without info the svod layout is shown; with info the vod layout is shown and filled with
        // the product title and distribution text.
        if( purchaseOffer.info == null){
            vod.setVisibility( View.GONE);
            svod.setVisibility( View.VISIBLE);
        }else if( productTitle != null){
            if( vod != null){
                vod.setVisibility( View.VISIBLE);
                svod.setVisibility( View.GONE);
            }
            productTitle.setText(purchaseOffer.info.productTitle);
            distributionType.setText(purchaseOffer.info.distributionType);
            distributionInfo.setText(purchaseOffer.info.distributionInfo);
        }
        qrCodeSbol = findViewById(R.id.qrcode_sbol);
        sbol = findViewById( R.id.sbol);
        price = findViewById( R.id.price);
        tariff_view = findViewById( R.id.tariff);
        date = findViewById( R.id.date);

        buttonList = (VerticalGrid) ((FragmentActivity) getActivity().getActivity()).getSupportFragmentManager().
                findFragmentById(R.id.buttonList);
        purchaseImage = findViewById( R.id.purchase);

        buttonPhone = findViewById(R.id.button_phone);
        buttonPhone.setVisibility(View.GONE);
        buttonPhone.setOnClickListener(view -> {
            if( paySystemsPhone != null) {
                pay(paySystemsPhone);
            }
        });

        // Pricing is set up only when a purchase was supplied; otherwise the price, tariff and
        // date views keep their layout text and currentPurchase stays null.
        if( purchase != null) {
            Metrics.page("offer", purchase.getId());
            if (purchase != null && purchase.design != null && purchase.design.miniLogo != null) {
                ImageShow.load(purchase.design.miniLogo.getUrl(126, 80)).into(purchaseImage);
            }

            // The first purchase with isHaveTrial is drawn with showPrice and becomes
            // currentPurchase, and the search counts as done only when showPrice reports a
            // trialPeriod; until then each non-trial purchase overwrites the price line. Example:
            // for purchases [A without trial, B with trial and trialPeriod], A's price is written
            // first, then showPrice(B) returns true and B stays current.
            boolean trialExists = false;
            PurchaseOffer.Purchase[] purchases = purchaseOffer.purchases;
            for( PurchaseOffer.Purchase p: purchases) {

                if( !trialExists && p.isHaveTrial) {
                    trialExists = showPrice( p);
                    currentPurchase = p;
                }else if( !trialExists){
                    price.setText( WinTools.getContext().getString(R.string.payment_title_price, Constants.amount( p.amount)));
                }

            }

            // No trial was found, so the first purchase's price and tariff are drawn instead.
            if( !trialExists) {
                if (purchaseOffer.purchases.length > 0) {
                    showPrice( purchaseOffer.purchases[0]);
                }
            }


            // Ensures currentPurchase is set whenever there is at least one purchase, so hideSbol
            // has something to redraw; an empty purchases array leaves it null.
            if( (currentPurchase == null) && (purchaseOffer.purchases.length > 0) ){
                currentPurchase = purchaseOffer.purchases[0];
                showPrice( currentPurchase);
            }
        }

        android.util.Log.i( TAG, "paySystem:" + purchaseOffer.paySystems.length);
        // only the first qrcode pay system is shown as an inline QR code, the rest go to the button list
        boolean allow = true;
        // linkedcard and store entries are dropped; every other form becomes a grid button.
        for ( PurchaseOffer.PaySystems ps: purchaseOffer.paySystems){
            switch (ps.payFormShortName){
                case "linkedcard":
                case "store":
                    break;
                case "qrcode":
                    if( allow) {
                        qrCode(ps);
                        allow = false;
                    }else {
                        paySystems.add( ps);
                    }
                    break;
                default:
                    paySystems.add(ps);
            }
        }
        android.util.Log.i( TAG, "paySystem:" + paySystems.size());

        // Attaches the selection and click listeners and gives the grid focus before its data is
        // set; setup() itself returns early when the grid is null.
        setup();
        ((DataObjectAdapter)buttonList.getAdapter()).setData( paySystems.toArray( new PurchaseOffer.PaySystems[0]));

        ((FrameLayout.LayoutParams) buttonList.getVerticalGridView().getLayoutParams() ).setMargins( 0, 0, 0, 0);
        buttonList.getVerticalGridView().setGravity( Gravity.START);

        // With no grid buttons, the marePayment label is hidden as well.
        if(paySystems.isEmpty()) {
            marePayment.setVisibility(View.GONE);
        }
        action( "hide_main_loader", 0);
    }

    /**
     * Writes the tariff, price and next-payment lines for one purchase and returns true only if it
     * has a trialPeriod. When both exist, the trial title replaces the period title. The date line
     * gets the next payment date and amount, with "/" and the dialog purchase's periodHuman
     * appended only when that purchase has a period. With no nextPayment, the line is cleared.
     */
    protected boolean showPrice( PurchaseOffer.Purchase p) {
        boolean trialExists = false;
        if( p.period != null) {
            tariff_view.setText(WinTools.getContext().getString(R.string.payment_title_tariff, p.title, p.period.getTitle()));
        }
        if( p.trialPeriod != null){
            tariff_view.setText(WinTools.getContext().getString(R.string.payment_title_tariff, p.title, p.trialPeriod.timeString()));
            trialExists = true;
        }
        price.setText( WinTools.getContext().getString(R.string.payment_title_price, Constants.amount( p.amount)));
        if( p.nextPayment != null){
            date.setText( WinTools.getContext().getString(R.string.payment_title_date_trial,
                    TimeFunc.dayHumanFormat().format( p.nextPayment.nextPayAt),
                    Constants.amount( p.nextPayment.amount) + ((purchase == null) || ( purchase.period == null)? "": "/" + purchase.periodHuman.timeString())));
        }else{
            date.setText( "");
        }
        return trialExists;
    }

    @Override
    public void show() {
        isShowing = true;
        super.show();
    }

    @Override
    protected void onStop() {
        super.onStop();
        dismiss();
    }

    /**
     * Grid item last clicked while the QR panel was hidden; restoreFocus returns focus to it after
     * a panel or a child dialog closes.
     */
    protected Presenter.ViewHolder clickItemViewHolder;
    protected void setup() {
        if (buttonList == null) return;

        // Each focus change onto a pay system logs a focus_ event named after its form.
        buttonList.setOnItemViewSelectedListener(( holder, item, viewHolder, row) -> {
            if (item instanceof PurchaseOffer.PaySystems) {
                Metrics.event( "focus_" + ((PurchaseOffer.PaySystems) item).payFormShortName);
            }
        });

        // A click counts only when the item view already has focus. While the QR panel is open,
        // grid clicks start no payment and send focus back to the panel.
        buttonList.setOnItemViewClickedListener(( holder, item, viewHolder, row) -> {
            if( holder.view.isFocused()){
                if( sbol.getVisibility() == View.GONE) {
                    clickItemViewHolder = holder;
                    if (item instanceof PurchaseOffer.PaySystems) {
                        PurchaseOffer.PaySystems ps = (PurchaseOffer.PaySystems) item;
                        Metrics.event( "click_" + ps.payFormShortName);
                        pay(ps);
                    }
                }else{
                    sbol.requestFocus();
                }
            }
        });

        buttonList.getVerticalGridView().requestFocus();

    }

    /**
     * Opens the dialog only to run one given pay system at once, and reports the outcome through
     * result on dismiss: onSuccess if paymentSuccess was set, otherwise onFail. A null pay system
     * does nothing and calls neither callback. purchaseOffer must hold at least one purchase.
     */
    public static void onePay( PurchaseOffer purchaseOffer, PurchaseOffer.PaySystems paySystems, Billing.OfferResult result){

        if( paySystems != null) {
            OfferDialog dialog = new OfferDialog(WinTools.getActivity());
            // the offer's first purchase stands for it, as in Billing.offerStarDialog
            Purchase purchase = new Purchase();
            purchase.setId(purchaseOffer.purchases[0].getStringId());
            dialog.setPurchaseOffer(purchaseOffer, purchase);
            dialog.setSinglePay( true);
            dialog.setOnDismissListener((d)->{
                if ( dialog.paymentSuccess){
                    result.onSuccess();
                }else {
                    result.onFail();
                }
            });
            dialog.show();
            // show() runs onCreate first, so the views that pay() touches already exist.
            dialog.pay(paySystems);
        }
    }

    /**
     * Entry point for the user's choices: it hides the main view while the chosen flow runs and
     * always checks for a price change first.
     */
    protected void pay(final PurchaseOffer.PaySystems paySystems) {
        baseMainView.setAlpha( 0);
        pay(paySystems, true);
    }

    /**
     * The pay system is stored before anything else so a later payment_restart can repeat it.
     * Passing false skips the price-change confirmation, and the accept branch re-enters with
     * false, so the confirmation appears at most once per choice.
     */
    protected void pay(final PurchaseOffer.PaySystems paySystems, boolean priceChange) {

        paySystemsCurrent = paySystems;
        if( priceChange && (paySystems.priceChangeDialog != null)){
            Metrics.page( "price_change", paySystems.getPurchaseTypeId());
            BaseDialog.confirm(
                    paySystems.priceChangeDialog.title,
                    paySystems.priceChangeDialog.message,
                    paySystems.priceChangeDialog.buttonOk,
                    paySystems.priceChangeDialog.buttonCancel,
                    new BaseDialog.ConfirmAction() {
                        @Override
                        public void onAccept() {
                            pay( paySystems, false);
                        }

                        @Override
                        public void onCancel() {
                            // Undoes the price_change metrics page; if the QR panel is open, focus
                            // goes back to the phone button.
                            Metrics.backPage();
                            if( sbol.getVisibility() == View.VISIBLE) {
                                buttonPhone.requestFocus();
                            }
                        }
                    }).setShowErrorTitle( true).show();
        }else {
            // Forms without a case here do nothing.
            switch (paySystems.payFormShortName) {
                case "info":
                    // The info form gets the first purchase and its amount, or no purchase and a
                    // price of 0 when the offer has none; closing the info dialog also closes this
                    // one.
                    PurchaseOffer.Purchase currentPurchase = null;
                    float price = 0;
                    if( (purchaseOffer != null) && (purchaseOffer.purchases != null) && (purchaseOffer.purchases.length > 0)){
                        price = purchaseOffer.purchases[0].amount;
                        currentPurchase = purchaseOffer.purchases[0];
                    }
                    PayInfoDialog dialog = new PayInfoDialog((EventsActivity) WinTools.getActivity())
                            .setPayForms( paySystems)
                            .setPrice( price)
                            .setCheckBalance(false)
                            .setPurchase( currentPurchase);
                    dialog.show();
                    dialog.setOnDismissListener( dlg -> {
                        dismiss();
                    });

                    break;
                case "qrcode":
                    showSbol(paySystems);
                    break;
                case "short_url":
                    shortUrl(paySystems);
                    break;
                case "phone":
                    phone(paySystems);
                    break;
            }
        }
    }


    /**
     * Only key-down events are handled. Back or left while the QR panel is visible and fully
     * opaque opens a confirm to cancel the payment and consumes the key; key events are blocked
     * for 50 ms while the confirm opens.
     */
    public boolean dispatchKeyEvent(KeyEvent event) {
        boolean i = false;
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            android.util.Log.i(TAG, "keyCode: " + event.getKeyCode());
            if((GlobalVar.isBack( event) || (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_LEFT))  && (sbol.getVisibility() == View.VISIBLE)&& (sbol.getAlpha() == 1 )){
                WinTools.blockKeyEvents(true);
                new Handler().postDelayed(() -> WinTools.blockKeyEvents(false), 50);
                Metrics.pageIndex("qrcode_exit_confirm");
                BaseDialog.confirm(WinTools.getString( R.string.cancel_payment_tile),
                        WinTools.getString( R.string.cancel_payment_message),
                        WinTools.getString( R.string.cancel_payment_message_cancel),
                        WinTools.getString( R.string.cancel_payment_message_ok),
                        new BaseDialog.ConfirmAction() {
                            @Override
                            public void onAccept() {
                                hideSbol();
                            }

                            @Override
                            public void onCancel() {
                                Metrics.backPage();
                            }
                        }).show();
                return true;

            }
            // Up, down and right are swallowed while the phone button has focus, so focus stays on
            // it; left in any other state closes the dialog.
            i = buttonPhone.isFocused() && ((event.getKeyCode() == KeyEvent.KEYCODE_DPAD_UP) ||
                    (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_DOWN) ||
                    (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_RIGHT));
            if ((event.getKeyCode() == KeyEvent.KEYCODE_DPAD_LEFT)){
                dismiss();
                i = true;
            }

        }
        return i || super.dispatchKeyEvent(event);
    }

    /**
     * A NullPointerException raised while requesting focus is caught and logged instead of
     * propagating.
     */
    protected void restoreFocus() {
        try {
            if ((clickItemViewHolder != null) && (clickItemViewHolder.view != null)) {
                clickItemViewHolder.view.requestFocus();
            }
        } catch ( NullPointerException e) {
            android.util.Log.i(TAG, "NullPointerException", e);
        }
    }

    /**
     * Fades the QR panel out over 300 ms and only then sets it GONE, redraws currentPurchase's
     * price and restores focus; key events are blocked for the first 200 ms. Metrics return to the
     * offer page unless they are already there.
     */
    protected void hideSbol(){
        WinTools.blockKeyEvents(true);
        new Handler().postDelayed(() -> WinTools.blockKeyEvents(false), 200);
        sbol.animate().alpha( 0).setDuration( 300).start();
        if(!Metrics.getCurrentPage().equals( "offer")) {
            Metrics.back("offer");
        }
        new Handler().postDelayed( () -> {
            if( currentPurchase != null) {
                showPrice( currentPurchase);
            }

            sbol.setVisibility( View.GONE);
            restoreFocus();
        }, 300);
    }

    protected void showSbol( final PurchaseOffer.PaySystems paySystems){
        showSbol( paySystems, 0);
    }

    /**
     * ps counts attempts, not a pay system. The call from pay() passes 0 and acts only while the
     * panel is GONE; retries pass ps + 1 and skip that check, and ps < 3 allows the first request
     * plus two retries.
     */
    protected void showSbol( final PurchaseOffer.PaySystems paySystems, final long ps){

        if( sbol.getVisibility() == View.GONE || ps > 0) {

            if (ps < 3) {
                android.util.Log.i(TAG, "showSbol: >> " + ps);
                qrCodeSbol.setAlpha(0);
                qrCodeSbol.setVisibility(View.GONE);

                // The description comes from the pay system's template, filled from the purchase
                // whose id matches purchaseTypeId, and showPrice switches the price lines to that
                // purchase. With offer info, the whole «{packet_name}» token, guillemets included,
                // is replaced by the distribution type and the quoted product title.
                for (PurchaseOffer.Purchase p : purchaseOffer.purchases) {
                    if (p.getStringId().equals(paySystems.purchaseTypeId)) {
                        showPrice(p);

                        String s;
                        if( purchaseOffer.info == null) {
                            s = paySystems.howToUsePacket.replace("{amount}",
                                    Constants.amount(p.amount)).replace("{packet_name}", p.title);
                        }else{
                            s = paySystems.howToUsePacket.replace("{amount}",
                                    Constants.amount(p.amount)).replace("«{packet_name}»", purchaseOffer.info.distributionType + " «" + purchaseOffer.info.productTitle + "»" );
                        }
                        qrcodeDescription.setText( s);
                    }
                }
                Metrics.page("qrcode", purchase.getId());

                // Key events are blocked during the 300 ms fade-in, and focus moves to the phone
                // button once the fade ends.
                WinTools.blockKeyEvents(true);
                new Handler().postDelayed(() -> WinTools.blockKeyEvents(false), 300);

                sbol.setAlpha(0);
                sbol.setVisibility(View.VISIBLE);
                sbol.animate().alpha(1).setDuration(300).start();
                new Handler().postDelayed(() -> buttonPhone.requestFocus(), 300);

                android.util.Log.i(TAG, "showSbol: >> " + ps + " purchaseOffer.transaction");
                purchaseOffer.transaction(paySystems, new PurchaseOffer.Transaction.loadOne() {

                    @Override
                    public void onLoad(final PurchaseOffer.Transaction obj) {
                        android.util.Log.i(TAG, "showSbol: >> " + ps + " purchaseOffer.transaction onLoad");
                        // Dropping the slash after /v2 means an API base ending in /v2/ joins a
                        // qrcodeUrl that starts with "/" without a double slash.
                        String qrUrl = DataSource.getTransport().getApi().replace("/v2/", "/v2") + obj.qrcodeUrl;
                        android.util.Log.i(TAG, "qrcode: " + qrUrl);
                        showQrImage( qrUrl, qrCodeSbol, paySystems.getId());

                        action("hide_main_loader", 0);
                        // Storing the transaction by id lets a later transaction_info event for
                        // that id mark the payment complete.
                        TransactionManager.getInstance().addTransaction(obj);

                        transactions.put(obj.getStringId(), obj);
                    }

                    @Override
                    public void onError(int code, final Message message) {
                        android.util.Log.i(TAG, "showSbol: >> " + ps + " purchaseOffer.transaction onError");
                        GlobalVar.GlobalVars().error(message, code);
                        action("hide_main_loader", 0);
                        // Codes 0 and 504 are retried after one second, but only if the panel is
                        // still visible by then; any other code shows an error alert.
                        if ((code == 0) || ( code == 504)) {
                            new Handler().postDelayed( () -> {
                                if( sbol.getVisibility() == View.VISIBLE) {
                                    showSbol(paySystems, ps + 1);
                                }
                            }, 1000);

                        } else {
                            error( "qrcode_error", WinTools.getString( R.string.pay_offer_title_error),
                                    (message == null)? "": message.getMessage());
                        }
                    }
                });
            }
        }
    }

    /**
     * Saves the current metrics page before opening the alert so that either button returns
     * metrics to it.
     */
    protected void error( final String eventName, final String title, final String message){
        final String currentPage = Metrics.getCurrentPage();

        Metrics.pageIndex( eventName);
        BaseDialog.alertError(
                title,
                message,
                WinTools.getString( R.string.dialog_ok),
               new BaseDialog.ConfirmAction() {
                    @Override
                    public void onAccept() {
                        Metrics.back(currentPage);
                    }

                    @Override
                    public void onCancel() {
                        Metrics.back(currentPage);
                    }
                }).show();
    }

    final boolean qrCodeSbolShow;
    private void showQrImage( String uri,final ImageView imageView, final long ps){
        showQrImage( uri, imageView, ps, 0);
    }

    /**
     * Loads the QR code as a vector image through GlideToVectorYou with a 30 s timeout and fades
     * it in over 500 ms when it is ready. A failed load logs qrcode_error with ps, which holds the
     * pay system id here, and retries after 50 ms while the dialog is showing. i counts attempts:
     * calls with i from 0 to 5 load, and the call with i = 6 only makes the view visible.
     */
    private void showQrImage( String uri,final ImageView imageView, final long ps, final int i){
        android.util.Log.i(TAG, "showSbol: > showQrImage: " + uri + " ps: " + ps);
        if( i > 5){
            imageView.setVisibility( View.VISIBLE);
        }else {
            imageView.setAlpha(0);
            try {
                GlideToVectorYou.init().with(imageView.getContext()).
                        withListener(new GlideToVectorYouListener() {
                            @Override
                            public void onLoadFailed() {
                                Metrics.event( "qrcode_error", ps);
                                android.util.Log.i(TAG, "showSbol: > onLoadFailed");
                                if( isShowing) {
                                    new Handler().postDelayed(() -> showQrImage(uri, imageView, ps, i + 1), 50);
                                }
                            }

                            @Override
                            public void onResourceReady() {
                                android.util.Log.i(TAG, "showSbol: > onResourceReady");
                                android.util.Log.i(TAG, "onResourceReady");
                                imageView.setVisibility(View.VISIBLE);
                                imageView.animate().setDuration(500).alpha(1).start();
                            }
                        })
                        .getRequestBuilder().timeout( 30000)
                        .load(Uri.parse(uri))
                        .into(imageView);
            } catch (IllegalArgumentException e) {
                android.util.Log.i(TAG, "IllegalArgumentException", e);
            }
        }
    }



    /**
     * Transactions created by this dialog, keyed by id; transaction_info events for any other id
     * are ignored.
     */
    private final HashMap<String, PurchaseOffer.Transaction>transactions = new HashMap<>();
    protected boolean paymentSuccess = false;

    public boolean getPaymentSuccess(){
        return paymentSuccess;
    }

    protected LinearLayout svod;
    protected LinearLayout vod;

    /**
     * Takes the raw result delivered by the on_activity_result event and maps it through
     * ActivityResult. payment_restart runs the last pay system again, including the main-view hide
     * and the price check. In the default branch, a singlePay dialog is cancelled; otherwise the
     * main view is shown again unless a payment already succeeded.
     */
    protected void onActivityResult( long result) {
        if(!Metrics.getCurrentPage().equals( "offer")) {
            Metrics.back("offer");
        }

        ActivityResult r = ActivityResult.getValue(( int)result);
        android.util.Log.i(TAG, "onActivityResult: " + r);
        switch (r){
            case payment_restart:
                if( paySystemsCurrent != null) {
                    Metrics.event( "pay_restart", purchase.getId());
                    pay(paySystemsCurrent);
                }
                break;
            case payment_success:
                Metrics.event( "pay_success", purchase.getId());
                paymentSuccess = true;
                dismiss();

            default:
                if(singlePay){
                    cancel();
                }else if(!paymentSuccess){
                    baseMainView.setAlpha(1);
                }
        }
    }

    public PurchaseOffer.TransactionInfo getTransactionInfo(){
        return transactionInfo;
    }

    /**
     * offer_info with status complete marks success and closes; status error closes without
     * success, and payment_error also closes.
     */
    @Override
    protected void onEvent( String s, long param, Intent data) {
        super.onEvent( s, param, data);

        switch ( s){
            case "offer_info":
                PurchaseOffer.OfferStatus info = (PurchaseOffer.OfferStatus) data.getSerializableExtra( "obj");
                if( info != null){
                    if( "complete".equals( info.status)){
                        paymentSuccess = true;
                        dismiss();
                    }
                    if( "error".equals( info.status)){
                        dismiss();
                    }
                }
                break;
            case "payment_error":
                dismiss();
                break;
            case "on_activity_result":
                onActivityResult( param);
                break;

            // A complete status counts only for a transaction this dialog created.
            case "transaction_info":
                PurchaseOffer.TransactionInfo t = (PurchaseOffer.TransactionInfo) data.getSerializableExtra( "obj");

                if( t != null){
                    if( transactions.get( t.getStringId()) != null) {
                        if("complete".equals( t.status)){
                            transactionInfo = t;
                            Metrics.event( "pay_success", purchase.getId());
                            paymentSuccess = true;
                            dismiss();
                        }
                    }
                }
        }
    }

    @Override
    public void call(String message, long param, JObject data) {
        super.call( message, param, data);
    }


    private boolean qrCodeUse = false;
    protected void qrCode(final PurchaseOffer.PaySystems paySystems){
        qrCode( paySystems, 0);
    }

    /**
     * qrCodeUse blocks a second request while one is in flight and is cleared on both load and
     * error. Codes 0 and 504 retry after 5 s, and count < 3 allows two retries; other codes show
     * an error alert.
     */
    protected void qrCode(final PurchaseOffer.PaySystems paySystems, final int count){

        if( (qrCodeUse == false) && ( count < 3)) {
            qrCodeUse = true;
            qrCode.setAlpha(0);
            action("show_main_loader", 0);

            purchaseOffer.transaction(paySystems, new PurchaseOffer.Transaction.loadOne() {

                @Override
                public void onLoad(final PurchaseOffer.Transaction obj) {
                    String qrUrl = DataSource.getTransport().getApi().replace("/v2/", "/v2") + obj.qrcodeUrl;
                    android.util.Log.i(TAG, "qrcode: " + qrUrl);
                    showQrImage( qrUrl, qrCode, paySystems.getId());
                    TransactionManager.getInstance().addTransaction(obj);
                    transactions.put(obj.getStringId(), obj);
                    qrCodeUse = false;
                    action("hide_main_loader", 0);

                }

                @Override
                public void onError(int code, final Message message) {
                    GlobalVar.GlobalVars().error(message, code);
                    action("hide_main_loader", 0);
                    qrCodeUse = false;
                    if ((code == 0) || ( code == 504)) {
                        new Handler().postDelayed( () -> {
                            qrCode( paySystems, count + 1);
                        }, 5000);
                    }else{
                        error( "offer_qrcode_error",
                                WinTools.getString( R.string.pay_offer_title_error),
                                (message == null)? "": message.getMessage());
                    }
                }
            });

        }
    }


    /**
     * Hands the payment to the payment activity with request code 100, passing the pay system and
     * the offer. The title uses the purchase that matches purchaseTypeId, with the date formatted
     * from 0 when there is no nextPayment; with offer info, the title built from the distribution
     * type and product title replaces it.
     */
    protected void shortUrl( final PurchaseOffer.PaySystems paySystems){
        final PurchaseOffer.Purchase p = purchaseOffer.getPurchases( paySystems.purchaseTypeId);

        String title = WinTools.getContext().getString(R.string.purchase_payment_card_offer,
                Constants.amount( p.amount), p.title, TimeFunc.dayHumanFormat().format( p.nextPayment == null?0: p.nextPayment.nextPayAt));

        if ( purchaseOffer.info != null){
             title = WinTools.getContext().getString(R.string.purchase_payment_card_offer_info,
                   Constants.amount( p.amount),  purchaseOffer.info.distributionType, purchaseOffer.info.productTitle);
        }
        Activity activity = ( Activity)getActivity();
        Intent intent = new Intent(activity, ActivityManager.paymentActivity);
        intent.putExtra( "pref", "offer");
        intent.putExtra( "TITLE", title);
        intent.putExtra( "PAYSYSTEM", paySystems);
        intent.putExtra( "PURCHASE_OFFER", purchaseOffer);
        activity.startActivityForResult( intent, 100);

    }

    /**
     * Opens the phone payment dialog for the purchase that matches purchaseTypeId, with the same
     * title choice as shortUrl.
     */
    protected void phone( final PurchaseOffer.PaySystems paySystems){

        PhoneDialog dialog = new PhoneDialog( getActivity());
        dialog.setPref( "offer");

        final PurchaseOffer.Purchase p = purchaseOffer.getPurchases( paySystems.purchaseTypeId);
        dialog.setPrice( p.amount);

        if ( purchaseOffer.info != null){
            dialog.setTitleView( WinTools.getContext().getString(R.string.settings_payment_sbol_offer_info,
                    Constants.amount( p.amount),  purchaseOffer.info.distributionType, purchaseOffer.info.productTitle));
        }else {
            dialog.setTitleView(WinTools.getContext().getString(R.string.settings_payment_sbol_offer,
                    Constants.amount(p.amount), p.title, TimeFunc.dayHumanFormat().format(p.nextPayment == null ? 0 : p.nextPayment.nextPayAt)));
        }
        dialog.setPaySystems( purchaseOffer,paySystems);

        // Runs on every close. It copies the transaction info and blocks key events for 50 ms,
        // then either finishes with success or shows the main view again, returns metrics to
        // qrcode or offer, and puts focus back on the phone button or on the clicked grid item.
        dialog.setOnDismissListener( ds -> {
            transactionInfo = dialog.getTransactionInfo();
            WinTools.blockKeyEvents(true);
            new Handler().postDelayed(() -> WinTools.blockKeyEvents(false), 50);

            if( dialog.isPaymentComplete()) {
                paymentSuccess = true;
                dismiss();
            }else {
                baseMainView.setAlpha(1);
                if (sbol.getVisibility() == View.VISIBLE) {
                    Metrics.back("qrcode", p.getId());
                } else if (!Metrics.getCurrentPage().equals("offer")) {
                    Metrics.back("offer", purchaseOffer.getId());
                }

                if( sbol.getVisibility() == View.VISIBLE) {
                    buttonPhone.requestFocus();
                }else{
                    restoreFocus();
                }
            }
        });
        dialog.show();
    }

    /**
     * isShowing is cleared here, immediately before the real dismiss.
     */
    protected void superDismiss(){
        android.util.Log.i(TAG, "superDismiss: " + isShowing);
        isShowing = false;
        super.dismiss();
    }

    /**
     * Acts only while isShowing is true. It resets the TransactionManager and removes the grid
     * fragment after 500 ms with commitAllowingStateLoss, so the removal may run after the
     * activity has saved its state. A singlePay dialog closes at once; any other dialog first
     * fades its main view out over 500 ms.
     */
    public void dismiss() {
        if( isShowing ) {
            android.util.Log.i(TAG, "dismiss");
            TransactionManager.getInstance().reset();
            if (buttonList != null) {
                new Handler().postDelayed(() -> {
                            ( (FragmentActivity)activity).getSupportFragmentManager().
                            beginTransaction().remove(buttonList).commitAllowingStateLoss();
                }, 500);
            }
            if( singlePay){
                superDismiss();
            }else {
                if (baseMainView != null) {
                    baseMainView.animate().setDuration(500).alpha(0).start();
                }
                new Handler().postDelayed(() -> superDismiss(), 500);
            }
        }
    }

}
