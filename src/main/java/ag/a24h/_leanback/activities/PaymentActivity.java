/*
 * Runs a payment web form in a WebView and follows the resulting transaction until it completes or
 * fails. onCreate reads the intent extras: a PayForms extra starts a card payment through the
 * first user account's loadPayInfo, and a PurchaseOffer extra starts an offer transaction. Both
 * paths call initJS, which registers a PaymentJSInterface named "android" and loads the bundled
 * payment page, then pass the payment URL to that interface and retry jsStartPayment until the
 * page reports it has started. The page reports back through the PaymentCard callbacks and
 * checkUrl, while status arrives either by one-second polling in payStatus() or through
 * "offer_info" and "transaction_info" events in call(). The shared flags error, payError and
 * paymentComplete decide whether polling goes on and whether back closes at once or asks for
 * confirmation.
 */
package ag.a24h._leanback.activities;

import ag.a24h.R;
import ag.a24h._leanback.common.CommonV3Activity;
import ag.a24h._leanback.dialog.BaseDialog;
import ag.a24h._leanback.system.WebClient;
import ag.a24h._leanback.system.WebClientUrl;
import ag.a24h.api.Message;
import ag.a24h.api.Users;
import ag.a24h.api.billing.Packet;
import ag.a24h.api.billing.PayForms;
import ag.a24h.api.billing.PurchaseOffer;
import ag.a24h.api.billing.QuickPackets;
import ag.a24h.api.billing.TransactionManager;
import ag.a24h.api.models.Subscription;
import ag.a24h.api.models.settings.AgeTime;
import ag.a24h.common.events.ActivityResult;
import ag.common.data.DataObject;
import ag.common.models.JObject;
import ag.common.system.PaymentJSInterface;
import ag.common.tools.DataLoader;
import ag.common.tools.GlobalDataLoader;
import ag.common.tools.GlobalVar;
import ag.counters.Metrics;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import es.dmoral.toasty.Toasty;

import java.util.HashMap;

/**
 * Takes both callback roles itself: as WebClientUrl it gets the URLs the WebClient passes to
 * checkUrl, and as PaymentCard it gets the page's calls to start, loadOk, submit, error, success,
 * callReturn and finishPayment.
 */
@SuppressWarnings("FieldCanBeLocal")
public class PaymentActivity extends CommonV3Activity implements WebClientUrl, PaymentJSInterface.PaymentCard {
    private final static String TAG = "PaymentActivity";

    /**
     * Intent extra keys read in onCreate: PAYSYSTEM holds a PurchaseOffer.PaySystems,
     * PURCHASE_OFFER the offer itself, and TITLE an optional title that replaces the layout text.
     */
    public static final String PAYSYSTEM = "PAYSYSTEM";
    public static final String PURCHASE_OFFER = "PURCHASE_OFFER";
    public static final String TITLE = "TITLE";

    /**
     * Cleared whenever a new transaction starts. submit() only reads it, to choose between the
     * "transaction_submit" and "transaction_submit_double" events, so setting it true is left to
     * callers of setTransactionSubmit.
     */
    private boolean transactionSubmit = false;
    public void setTransactionSubmit(boolean submit){
        transactionSubmit = submit;
    }
    @Override
    public void submit() {
        if (transaction != null) {
            if (transactionSubmit) Metrics.event("transaction_submit_double", transaction.getId());
            else Metrics.event("transaction_submit", transaction.getId());
        }
        runOnUiThread(() -> {
            loader.setVisibility(View.VISIBLE);
            paySuccess();
            if (payForms != null) payStatus();
            new Handler().postDelayed(() -> loader.setVisibility(View.GONE), 5000);
        });
    }

    @Override
    public void error() {
        runOnUiThread(() -> {
            loader.setVisibility(View.GONE);
            titleView.setVisibility(View.GONE);
        });
        if (transaction != null)
            if (metricsKey.equals(Metrics.getCurrentPage())) Metrics.event("transaction_error", transaction.getId());
        runOnUiThread(() -> {
            loader.setVisibility(View.GONE);
            if (metricsKey.equals(Metrics.getCurrentPage())) Metrics.pageIndex(metricsKey + "_error");
            payStatus();
        });
    }
    @Override
    public void success() {
        if (transaction != null) Metrics.event("transaction_success", transaction.getId());
    }

    @Override
    public void callReturn() {
        if (transaction != null) Metrics.event("transaction_return", transaction.getId());
        runOnUiThread(() -> {
            loader.setVisibility(View.GONE);
            finish();
        });
    }

    protected ImageView stateIcon;
    protected ag.common.widget.LoadingSpinner loader;
    protected WebView wb;
    protected TextView titleView;
    private TextView mMessage;
    /**
     * Rounded to two decimals in onCreate and sent to loadPayInfo as the amount.
     */
    protected float price = 0;
    private PayForms payForms;
    /**
     * Passed to loadPayInfo. onCreate sets it to true again before the card payment starts.
     */
    protected boolean isSavedCard = true;
    /**
     * Built from the "pref" extra. It is compared with Metrics.getCurrentPage() so page and event
     * metrics fire only while this screen is the current page.
     */
    protected String metricsKey = "";
    /**
     * Set by showError. It lets exit() finish without the cancel-confirmation dialog.
     */
    boolean payError = false;
    /**
     * Set by loadOk. checkLoad reads it when its timer fires to tell a loaded form from one that
     * never loaded.
     */
    protected boolean loadForm = false;
    /**
     * Card-path transaction returned by loadPayInfo. payStatus() polls it, and submit and checkUrl
     * trigger polling only when it is non-null.
     */
    protected Users.Account.Transaction transaction;
    /**
     * Latest status snapshot from transaction.info. payStatus() stops when it is "complete" or
     * "error", and showError shows its statusDescription.
     */
    protected ag.a24h.api.Users.Account.Transaction currentTransaction;
    protected ag.a24h.api.billing.PurchaseOffer purchaseOffer;
    protected ag.a24h.api.billing.PurchaseOffer.PaySystems paySystems;
    protected ag.common.system.PaymentJSInterface paymentJSInterface;

    /**
     * When true, the back key goes to the default handler instead of exit(). It is true only when
     * neither an offer nor a packet was passed.
     */
    private boolean showingExit = false;
    /**
     * Set by showError. It makes every later payStatus() call return at once, which ends the
     * polling loop.
     */
    private boolean error = false;
    /**
     * Static, so once initTitle has run it stays false for every later instance in the same
     * process.
     */
    public static boolean firstStart = true;
    /**
     * Set on success, or by finishPayment on mobile. While it is true, Enter and back close the
     * screen directly.
     */
    private boolean paymentComplete = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Any RuntimeException during setup, such as a ClassCastException on a wrongly typed
        // extra, makes the activity finish with the error_web_form result.
        try {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_payment);

            // Only mobile devices change orientation: tablets leave it free, and phones are held
            // in portrait by the sensor.
            if (ag.common.system.DeviceType.isMobile()) {
                if (ag.common.system.DeviceType.isTable()) setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                else setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
            }
            // If the "pref" extra is absent, string concatenation turns the null into
            // "null_payment_card".
            metricsKey = getActivity().getIntent().getStringExtra("pref") + "_payment_card";
            Metrics.pageIndex(metricsKey);

            stateIcon = findViewById(R.id.state_icon);
            wb = findViewById(R.id.wb);
            loader = findViewById(R.id.loader);
            mMessage = findViewById(R.id.messageText);

            // The WebClient gets this activity as its WebClientUrl listener, which is how form
            // navigation reaches checkUrl.
            WebClient webClient = new WebClient();
            webClient.setWebClientUrl(this);
            wb.setWebViewClient(webClient);

            // JavaScript is required for the startPayment(), presskey() and showHTML calls. Pages
            // loaded from file URLs are denied access to other file and cross-origin content.
            wb.getSettings().setJavaScriptEnabled(true);
            wb.getSettings().setAllowFileAccessFromFileURLs(false);
            wb.getSettings().setAllowUniversalAccessFromFileURLs(false);
            wb.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);

            // Default result, so that closing early reports hide_dialog. The payment handlers
            // later replace it.
            setResult(ag.a24h.common.events.ActivityResult.hide_dialog.index());
            // The "packet" extra is read again in payOk to subscribe to the paid packets. Here it
            // only decides showingExit.
            DataObject payObject = (DataObject) getActivity().getIntent().getSerializableExtra("packet");

            payForms = (PayForms) getIntent().getSerializableExtra("payForms");
            Log.i(TAG, "onCreate: " + payForms);
            if (payForms != null) {
                // The amount is rounded to cents: 1.234 becomes 123.4, Math.round gives 123, and
                // dividing by 100 gives 1.23. A missing extra gives 0.
                price = (float) Math.round(getIntent().getFloatExtra("price", 0) * 100) / 100;
                Log.i(TAG, "price: " + price);
                isSavedCard = true;
                // startPayment reads accounts[0], so the card path starts only when a user with an
                // accounts array is loaded. Otherwise no form is requested.
                if (payForms != null && ag.a24h.api.Users.user != null && ag.a24h.api.Users.user.accounts != null) {
                    startPayment();
                }
            }

            if (findViewById(R.id.button_close) != null)
                findViewById(R.id.button_close).setOnClickListener((View v) -> {
                    finish();
                });

            // The offer path is independent of the card path. paySystems is read before
            // startPaymentOffer because the transaction request and its error dialog both use it.
            purchaseOffer = (PurchaseOffer) getIntent().getSerializableExtra(PURCHASE_OFFER);
            titleView = findViewById(R.id.title);

            if (purchaseOffer != null) {
                String title = getIntent().getStringExtra(TITLE);
                if (title != null) titleView.setText(title);
                paySystems = (PurchaseOffer.PaySystems) getIntent().getSerializableExtra(PAYSYSTEM);
                startPaymentOffer();
            }

            Log.i(TAG, "getCurrentScale:" + GlobalVar.getCurrentScale());
            // Must run after titleView is looked up, since it changes that view's layout
            // parameters.
            initTitle();
            // Without an offer or packet the back key keeps its default behaviour and no
            // confirmation dialog is shown.
            if (purchaseOffer == null && payObject == null) showingExit = true;
        } catch (RuntimeException e) {
            setResult(ActivityResult.error_web_form.index());
            finish();
        }
    }
    /**
     * Applies a scaled top margin and text size to the title, then sets the WebView's initial zoom
     * to scaleVal(100) percent so the form follows the app's display scale.
     */
    protected void initTitle() {
        if (firstStart) {
            firstStart = false;
            FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) titleView.getLayoutParams();
            lp.setMargins(0, GlobalVar.scaleVal(64), 0, 0);
            titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, GlobalVar.scaleVal(24));
        } else {
            FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) titleView.getLayoutParams();
            lp.setMargins(0, GlobalVar.scaleVal(64), 0, 0);
            titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, GlobalVar.scaleVal(24));
        }
        int web_scale = GlobalVar.scaleVal(100);
        Log.i(TAG, "web_scale:" + web_scale);
        wb.setInitialScale(web_scale);
    }

    @Override
    public void call(String name, long i, JObject obj) {
        super.call(name, i, obj);
        switch (name) {
            case "offer_info": {
                ag.a24h.api.billing.PurchaseOffer.OfferStatus transactionInfo = (ag.a24h.api.billing.PurchaseOffer.OfferStatus) obj;
                if (transactionInfo != null) payStatus(transactionInfo);
            }
            break;
            case "transaction_info": {
                ag.a24h.api.billing.PurchaseOffer.TransactionInfo transactionInfo = (ag.a24h.api.billing.PurchaseOffer.TransactionInfo) obj;
                 payStatus(transactionInfo);
            }
            break;

        }
    }
    /**
     * Setting error ends polling, and setting payError lets exit() close without confirmation. The
     * form is swapped for an error icon and message, using the server's status description when a
     * status was fetched and a generic string otherwise.
     */
    private void showError() {
        Log.i(TAG, "ShowError");
        error = true;
        payError = true;
        Metrics.event("pay_error", 0);
        if (findViewById(R.id.loader) != null) findViewById(R.id.loader).setVisibility(View.GONE);
        if (findViewById(R.id.button_close) != null) {
            findViewById(R.id.button_close).setVisibility(View.VISIBLE);
            findViewById(R.id.button_close).requestFocus();
        }
        stateIcon.setVisibility(View.VISIBLE);
        stateIcon.setImageDrawable(getResources().getDrawable(R.drawable.error));
        wb.setVisibility(View.GONE);
        if (currentTransaction != null) mMessage.setText(currentTransaction.statusDescription);
        else mMessage.setText(getString(R.string.payment_phone_message_error));
        mMessage.setPadding(0, GlobalVar.scaleVal(120), 0, 0);
    }
    /**
     * Must run before go or jsStartPayment, because both use paymentJSInterface. The interface is
     * added before the page loads so the page's scripts can see "android".
     */
    protected void initJS() {
        loader.setVisibility(View.VISIBLE);
        paymentJSInterface = new PaymentJSInterface(this);
        wb.addJavascriptInterface(paymentJSInterface, "android");
        int web_scale = GlobalVar.scaleVal(100);
        Log.i(TAG, "web_scale:" + web_scale);
        wb.setInitialScale(web_scale);
        openAsset();
        wb.clearCache(true);
        wb.clearHistory();
        wb.computeScroll();
        wb.requestFocus();
    }
    /**
     * Before Lollipop the bundled page is loaded as a file asset. From Lollipop on, the same asset
     * path is requested through an https asset URL.
     */
    private void openAsset() {
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP) wb.loadUrl("file:///android_asset/html/payment.html");
        else wb.loadUrl("https://appassets.androidplatform.net/assets/html/payment.html");
    }
    @Override
    public void start() {
        Log.i(TAG, "start");
        runOnUiThread(() -> new Handler().postDelayed(() -> {
            loader.setVisibility(View.GONE);
            new Handler().postDelayed(() -> wb.requestFocus(), 100);
        }, 500));

    }
    @Override
    public void loadOk() {
        loadForm = true;
        Log.i(TAG, "loadOk");
        wb.scrollTo(0,100);
        new Handler(Looper.getMainLooper()).postDelayed(() -> wb.scrollTo(0,0), 100);
        runOnUiThread(() -> loader.setVisibility(View.GONE));
    }

    @Override
    public void finishPayment() {
        if (ag.common.system.DeviceType.isMobile()) {
            runOnUiThread(() -> {
                wb.setVisibility(View.GONE);
                loader.setVisibility(View.VISIBLE);
                paymentComplete = true;
            });
        }
    }

    /**
     * Gives the page its payment URL and then starts the start handshake.
     */
    protected void go(String url){
        paymentJSInterface.setPaymentUrl(url);
        jsStartPayment();
    }

    /**
     * initJS runs before the asynchronous transaction request. When the request succeeds, the
     * transaction is registered with TransactionManager and its fullUrl goes to the page. On
     * non-mobile devices jsStartPayment is called again after the WebView is made visible.
     */
    private void startPaymentOffer() {
        initJS();
        purchaseOffer.transaction(paySystems, new PurchaseOffer.Transaction.loadOne() {
            @Override
            public void onLoad(PurchaseOffer.Transaction transactionSubmited) {
                TransactionManager.getInstance().addTransaction(transactionSubmited);
                setTransactionSubmit(false);
                Metrics.event("transaction_start", transactionSubmited.getId());
                String url = transactionSubmited.fullUrl;
                Log.i(TAG, "url:" + url);
                go(url);

                wb.clearCache(true);
                wb.clearHistory();
                wb.computeScroll();
                wb.setVisibility(View.VISIBLE);
                if (!ag.common.system.DeviceType.isMobile()) jsStartPayment();
            }

            @Override
            public void onError(int code, ag.a24h.api.Message message) {
                if (message != null) {
                    if (metricsKey.equals(Metrics.getCurrentPage())) Metrics.pageIndex(metricsKey + "_pay_error");
                    if (findViewById(R.id.title_bar) != null) findViewById(R.id.title_bar).setVisibility(View.GONE);
                    ag.a24h._leanback.dialog.BaseDialog dialog = ag.a24h._leanback.dialog.BaseDialog.alertError(paySystems.title, message.error.message, ag.common.tools.WinTools.getString(R.string.payment_start), new ag.a24h._leanback.dialog.BaseDialog.ConfirmAction() {
                        @Override
                        public void onAccept() {
                            finish();
                        }

                        @Override
                        public void onCancel() {
                            finish();
                        }
                    });
                    dialog.show();
                }
            }
        });
    }

    /**
     * Requests a payment URL for the first account using payForms, the rounded price and the
     * saved-card flag. On success the transaction is stored so payStatus() can poll it, and the
     * URL is handed to the page.
     */
    private void startPayment() {
        initJS();
        ag.a24h.api.Users.user.accounts[0].loadPayInfo(payForms, price, isSavedCard, new ag.a24h.api.Users.Account.PayInfo.load() {
            @Override
            public void onLoad(ag.a24h.api.Users.Account.PayInfo payInfo) {
                setTransactionSubmit(false);
                transaction = payInfo.transaction;
                if (transaction != null) Metrics.event("transaction_start", transaction.getId());
                String url = payInfo.url;
                Log.i(TAG, "url:" + url);

                paymentJSInterface.setPaymentUrl(url);
                wb.clearCache(true);
                wb.clearHistory();
                wb.computeScroll();
                wb.setVisibility(View.VISIBLE);
                jsStartPayment();
            }

            @Override
            public void onError(int code, ag.a24h.api.Message message) {
                if (findViewById(R.id.title_bar) != null) findViewById(R.id.title_bar).setVisibility(View.GONE);
                setResult(ag.a24h.common.events.ActivityResult.hide_dialog.index());
                BaseDialog.alertError(payForms.title, message.getMessage()
                    , ag.common.tools.WinTools.getString(R.string.button_close), new BaseDialog.ConfirmAction() {
                    @Override
                    public void onAccept() {
                        finish();
                    }

                    @Override
                    public void onCancel() {
                        finish();
                    }
                }).show();
                GlobalVar.GlobalVars().error(message, 2L);
            }
        });
    }

    /**
     * Called once by timer 15 s after the handshake when check_payment_form_load is set.
     * load_form_error is logged on every call, and the error screen appears only if loadOk never
     * set loadForm.
     */
    protected void checkLoad() {
        if (transaction != null) Metrics.event("load_form_error", transaction.getId());
        else
            if (payForms != null) Metrics.event("load_form_error", payForms.getId());
        if (loadForm) loader.setVisibility(View.GONE);
        else {
            loader.setVisibility(View.GONE);
            showError();
        }
    }

    /**
     * Handshake loop: until paymentJSInterface.isStart is true, startPayment() is called in the
     * page after 100 ms and the check repeats every 500 ms. For example, if the page is ready at
     * 1.2 s, the checks at 0, 0.5 and 1.0 s retry and the check at 1.5 s schedules the load check.
     * There is no retry limit.
     */
    protected void jsStartPayment() {
        if (paymentJSInterface.isStart) {
            if (getResources().getBoolean(R.bool.check_payment_form_load)) {
                new Handler().postDelayed(this::checkLoad, 15000);
            } else
                new Handler().postDelayed(() -> loader.setVisibility(View.GONE), 5000);
        } else {
            new Handler().postDelayed(() -> wb.loadUrl("javascript:startPayment()"), 100);
            new Handler().postDelayed(this::jsStartPayment, 500);
        }
    }

    @Override
    public void checkUrl(String url) {
        Log.i(TAG, "result:" + url);

        if (url.contains("/form/success.html")) {
            findViewById(R.id.paymentResult).setVisibility(View.VISIBLE);
            findViewById(R.id.settings_cancel).requestFocus();
            if (transaction != null) payStatus();
        }
        if (url.contains("/form/error.html")) {
            showError();
        }
        if (url.contains("/fail")) {
            showError();
        }

        // paymentSuccessCard
        if (url.contains("form24htv/ok/")) {
            findViewById(R.id.paymentResult).setVisibility(View.VISIBLE);
            findViewById(R.id.settings_cancel).requestFocus();
        }

        // paymentSuccessHome
        if (url.contains("/result.cfm")) {
            findViewById(R.id.paymentResult).setVisibility(View.VISIBLE);
            findViewById(R.id.settings_cancel).requestFocus();
            if (transaction != null) payStatus();
        }

    }
    @Override
    public void checkPage() {
        wb.loadUrl("javascript:window.android.showHTML('<html>'+" +
                "document.getElementsByTagName('html')[0].innerHTML+'</html>');");
    }

    @Override
    public void data_load() {
    }
    /**
     * Hides the form after submission. It is protected so subclasses can change what happens on
     * submit.
     */
    protected void paySuccess() {
        wb.setVisibility(View.GONE);
    }



    /**
     * Card-path polling. It returns without a request when an error was shown, the activity is
     * finishing, or the last status was final. The "complete" status goes to payOk and "error" to
     * showError. "in_progress" and "pre_complete" poll again after one second, and any other
     * status ends the loop. A failed request also retries every second, with no limit.
     */
    protected void payStatus() {
        if (error) return;
        Log.i(TAG, "payStatus > payStatus:" + isFinish);
        if (!isFinish) {
            if (currentTransaction != null) {
                Log.i(TAG, "currentTransaction:" + currentTransaction.status);
                if (currentTransaction.status.equals("complete")) return;
                if (currentTransaction.status.equals("error")) return;
            }

            if (transaction != null) {
                transaction.info(new Users.Account.Transaction.loadOne() {
                    @Override
                    public void onLoad(Users.Account.Transaction transactionInfo) {
                        Log.i(TAG, "one.status:" + transactionInfo.status);
                        currentTransaction = transactionInfo;
                        switch (transactionInfo.status) {
                            case "complete": {
                                payOk(transactionInfo);
                            }
                            break;

                            case "error": {
                                showError();
                            }
                            break;

                            case "in_progress":
                            case "pre_complete": {
                                new Handler().postDelayed(() -> {
                                    payStatus();
                                }, 1 * 1000);
                            }
                        }

                    }

                    @Override
                    public void onError(int code, Message message) {
                        new Handler().postDelayed(() -> {
                            payStatus();
                        }, 1 * 1000);
                    }
                });
            }
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        int action = event.getAction();
        if (action == KeyEvent.ACTION_DOWN) {
            Log.i(TAG, "dispatchKeyEvent: " + event.getKeyCode());
            if (GlobalVar.isEnter(event)) {
                Metrics.eventUnique("transaction_add_char");
                if (metricsKey.equals(Metrics.getCurrentPage())) Metrics.eventUnique("add_char");
                if (GlobalVar.isEnter(event) && paymentComplete) finish();
            }

            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT)
                wb.evaluateJavascript("presskey(" + event.getKeyCode() + ");", result -> {
                });

            if (event.getKeyCode() == KeyEvent.KEYCODE_DEL) return true;
            if (GlobalVar.isBack(event) && !showingExit) {
                runOnUiThread(this::exit);
                return true;
            }
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * A finished or failed payment closes at once. Otherwise a cancel-confirmation dialog is
     * shown, but only when WinTools reports a current activity. Accepting finishes the screen, and
     * cancelling restores the previous metrics page.
     */
    protected void exit() {
        if (paymentComplete || payError) finish();
        else {
            if ((metricsKey + "_pay").equals(Metrics.getCurrentPage())) Metrics.pageIndex(metricsKey + "_exit");
            Metrics.pageIndex(metricsKey + "_exit_confirm");
            HashMap<Integer, Integer> hashMap = new HashMap<>();
            if (ag.common.tools.WinTools.CurrentActivity() != null)
                ag.a24h._leanback.dialog.BaseDialog.confirm(getString(R.string.cancel_payment_tile), getString(R.string.cancel_payment_message), getString(R.string.cancel_payment_message_cancel), getString(R.string.cancel_payment_message_ok), new BaseDialog.ConfirmAction() {
                    @Override
                    public void onAccept() {
                        showingExit = false;
                        finish();
                    }

                    @Override
                    public void onCancel() {
                        Metrics.backPage();
                    }
                }).setColorMaps(hashMap).show();
        }
    }

    /**
     * Marks the payment complete and sets payment_success. With a "packet" extra, a QuickPackets
     * supplies its packets and any other object is treated as one Packet. The user is then
     * subscribed to them, and the result becomes hide_dialog with pay_state 1 on success or 2 on
     * failure. On mobile, exit() finishes the screen because paymentComplete is already true.
     * Without a packet, the server's status description and the close button are shown.
     */
    private void payOk(Users.Account.Transaction transactionInfo) {
        Log.i(TAG, "payOk: " + transactionInfo.status);
        Metrics.event("pay_ok", 0);
        wb.setVisibility(View.GONE);
        loader.setVisibility(View.GONE);
        paymentComplete = true;
        titleView.setVisibility(View.GONE);
        setResult(ag.a24h.common.events.ActivityResult.payment_success.index());
        DataObject payObject = (DataObject) getActivity().getIntent().getSerializableExtra("packet");
        if (payObject != null) {
            Packet payPackets[] = null;
            if (payObject instanceof QuickPackets) payPackets = ((QuickPackets) payObject).packets;
            else {
                payPackets = new Packet[1];
                payPackets[0] = (Packet) payObject;
            }
            Intent intent = new Intent();
            ag.a24h.api.Users.subscribes(payPackets, new Subscription.Loader() {
                @Override
                public void onLoad(Subscription[] subscription) {
                    intent.putExtra("pay_state", 1);
                    if (getActivity() != null) getActivity().setResult(ag.a24h.common.events.ActivityResult.hide_dialog.index(), intent);
                    // The payment reload task runs after subscribing. Both its outcomes set the
                    // same result again, and on mobile they close the screen.
                    GlobalDataLoader.getInstance().start(DataLoader.TaskType.payment,
                            new DataLoader.Loader() {
                                @Override
                                public void onLoad() {
                                    if (getActivity() != null) getActivity().setResult(ag.a24h.common.events.ActivityResult.hide_dialog.index(), intent);
                                    if (ag.common.system.DeviceType.isMobile()) exit();
                                }

                                @Override
                                public void onInfo(String message) {
                                    ag.common.tools.GlobalVar.GlobalVars().action("showAlertInfo", 0, new ag.a24h.api.Message(new ag.a24h.api.Message.Error(message)));
                                }

                                @Override
                                public void onError(int code, Message message) {
                                    if (getActivity() != null) getActivity().setResult(ag.a24h.common.events.ActivityResult.hide_dialog.index(), intent);
                                    if (ag.common.system.DeviceType.isMobile()) exit();
                                }
                            }
                    );
                }

                @Override
                public void onError(int code, Message message) {
                    intent.putExtra("pay_state", 2);
                    if (getActivity() != null) {
                        getActivity().setResult(ag.a24h.common.events.ActivityResult.hide_dialog.index(), intent);
                        if (message != null) Toasty.info(getActivity(), message.error.message).show();
                    }
                    if (ag.common.system.DeviceType.isMobile()) exit();
                }
            });
            stateIcon.setVisibility(View.VISIBLE);
            stateIcon.setImageDrawable(getResources().getDrawable(R.drawable.done));
        } else {
            getActivity().setResult(ag.a24h.common.events.ActivityResult.payment_success.index());
            if (ag.common.system.DeviceType.isMobile()) exit();
            if (findViewById(R.id.button_close) != null) {
                findViewById(R.id.button_close).setVisibility(View.VISIBLE);
                findViewById(R.id.button_close).requestFocus();
            }
            stateIcon.setVisibility(View.VISIBLE);
            stateIcon.setImageDrawable(getResources().getDrawable(R.drawable.done));
            wb.setVisibility(View.GONE);
            mMessage.setText(transactionInfo.statusDescription);
            mMessage.setPadding(0, GlobalVar.scaleVal(120), 0, 0);
        }
    }

    /**
     * Handles "transaction_info" events. On "complete" the result carries the transaction under
     * "obj", and on mobile exit() runs after 1.5 s. "in_progress" and "pre_complete" only update
     * the message, "error" shows the error screen, and other statuses are ignored.
     */
    private void payStatus(PurchaseOffer.TransactionInfo transactionInfo) {
        Log.i(TAG, "transactionInfo.status: " + transactionInfo.status);
        switch (transactionInfo.status) {
            case "complete": {
                Log.i(TAG, "transactionInfo.status: complete!!!");
                wb.setVisibility(View.GONE);
                loader.setVisibility(View.GONE);

                mMessage.setText(transactionInfo.statusDescription);
                Metrics.event("pay_ok", transactionInfo.getId());
                paymentComplete = true;
                Intent intent = new Intent();
                intent.putExtra("obj", transactionInfo);
                getActivity().setResult(ag.a24h.common.events.ActivityResult.payment_success.index(), intent);
                if (ag.common.system.DeviceType.isMobile()) {
                    new Handler().postDelayed(this::exit, 1500);
                }
                if (findViewById(R.id.button_close) != null) {
                    findViewById(R.id.button_close).setVisibility(View.VISIBLE);
                    findViewById(R.id.button_close).requestFocus();
                }
                stateIcon.setVisibility(View.VISIBLE);
                titleView.setVisibility(View.GONE);
                mMessage.setPadding(0, GlobalVar.scaleVal(120), 0, 0);
            }
            break;
            case "in_progress":
            case "pre_complete":{
                mMessage.setVisibility(View.VISIBLE);
                mMessage.setText(transactionInfo.statusDescription);
            }
            break;
            case "error": {
                showError();
            }
            break;
        }
    }
    /**
     * Handles "offer_info" events with the same status cases as the TransactionInfo overload. On
     * completion it can also grant parental-control access time when the pay system allows
     * skipping it. The screen may finish for mustShowSuccessText or on mobile, and the later view
     * changes still run afterwards.
     */
    private void payStatus(PurchaseOffer.OfferStatus transactionInfo) {
        Log.i(TAG, "payStatus transactionInfo.status: " + transactionInfo.status);
        switch (transactionInfo.status) {
            case "complete": {
                Log.i(TAG, "transactionInfo.status: complete!!!");
                wb.setVisibility(View.GONE);
                loader.setVisibility(View.GONE);

                if (ag.common.system.DeviceType.isMobile()) mMessage.setVisibility(View.GONE);
                mMessage.setText(transactionInfo.statusDescription);
                Metrics.event("pay_ok", transactionInfo.getId());
                paymentComplete = true;
                Intent intent = new Intent();
                intent.putExtra("obj", transactionInfo);
                if (!ag.common.system.DeviceType.isMobile()) stateIcon.setVisibility(View.VISIBLE);
                if (paySystems != null) {
                    // AgeTime.setAccessTime(30) runs only when a pay system was passed and its
                    // skipParentalControl flag is set.
                    if (paySystems.skipParentalControl) {
                        AgeTime.setAccessTime(30);
                    }
                }
                mMessage.setText(transactionInfo.statusDescription);
                if (findViewById(R.id.button_close) != null
                        && !ag.common.system.DeviceType.isMobile()) {
                    findViewById(R.id.button_close).setVisibility(View.VISIBLE);
                    findViewById(R.id.button_close).requestFocus();
                }
                getActivity().setResult(ag.a24h.common.events.ActivityResult.payment_success.index(), intent);
                // the result is set first, so that a finish for the success text delivers it
                if (transactionInfo.mustShowSuccessText) finish();
                if (ag.common.system.DeviceType.isMobile()) {
                    exit();
                }
                stateIcon.setVisibility(View.VISIBLE);
                titleView.setVisibility(View.GONE);
                mMessage.setPadding(0, GlobalVar.scaleVal(120), 0, 0);
            }
            break;
            case "in_progress":
            case "pre_complete":
            {
                mMessage.setVisibility(View.VISIBLE);
                mMessage.setText(transactionInfo.statusDescription);
            }
            break;
            case "error": {
                showError();
            }
            break;
        }
    }
}
