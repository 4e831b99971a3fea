/*
 * A payment dialog that takes a subscriber phone number from an on-screen keyboard or voice input
 * and shows it through a phone mask. It then starts a payment in one of two ways: through a
 * purchase offer's pay system, or through the first account's pay info by phone or by the first
 * saved card. Offer transactions are registered with TransactionManager, and their status arrives
 * later as events that process() handles. Account transactions are polled every five seconds by
 * showResult() until they complete, fail or the dialog is dismissed. The result screen, the key
 * handling and the metrics all read the shared paymentComplete, payForms and pref state.
 */
package ag.a24h.dialog;

import ag.a24h.R;
import ag.a24h._leanback.dialog.BaseDialog;
import ag.a24h.api.Message;
import ag.a24h.api.Users;
import ag.a24h.api.billing.PayForms;
import ag.a24h.api.billing.PurchaseOffer;
import ag.a24h.api.billing.TransactionManager;
import ag.a24h.api.models.settings.AgeTime;
import ag.a24h.api.models.system.Name;
import ag.a24h.common.EventsHandler;
import ag.a24h.common.events.ActivityResult;
import ag.a24h.tools.Constants;
import ag.a24h.widgets.keyboard.KeyView;
import ag.a24h.widgets.keyboard.KeyboardFragment;
import ag.common.data.DataObject;
import ag.common.tools.GlobalVar;
import ag.common.tools.WinTools;
import ag.counters.Metrics;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

public class PhoneDialog extends EventDialog {
    private final static String TAG = "PhoneDialog";
    /**
     * Global switch read by pay(); while false, pressing pay does nothing, although the input
     * panel has already been swapped for the result panel.
     */
    public static boolean Available = true;

    protected TextView mMessage;
    protected TextView mSupport;
    protected TextView valueView;
    protected TextView placeHolder;
    protected View loader;
    protected View phone;
    protected Button payButton;
    protected String titleView;

    protected Button closeButton;

    protected Button extButton;

    protected String value;
    protected PayForms payForms;
    protected float price;
    protected Users.Account.PayInfo payInfo;
    /**
     * Set by cancel() and cleared by show(), so after the dialog closes a caller can tell a user
     * cancel from a plain dismiss through getIsCancel().
     */
    protected boolean cancel = false;
    protected PurchaseOffer purchaseOffer;
    protected PurchaseOffer.PaySystems paySystems;

    /**
     * The offer transaction started by pay(); "transaction_info" events are applied only when
     * their string id matches this one.
     */
    protected PurchaseOffer.Transaction current;

    /**
     * Prefix for every metrics page name, for example "settings" gives "settings_payment_phone".
     * Set it before show() because show() reads it at once.
     */
    protected String pref = "settings";
    protected KeyboardFragment keyboardFragment;
    /**
     * Exact digit count a complete number must have: key input stops at this length, and the pay
     * button is enabled only at exactly this length.
     */
    private final int max = 10;

    public PhoneDialog(EventsHandler handler) {
        super(handler);
    }

    /**
     * Meaningful after the dialog closes: true only if the last showing ended through cancel().
     */
    public boolean getIsCancel() {
        return cancel;
    }

    public void setTitleView(String value) {
        this.titleView = value;
    }

    public void setPref(String name) {
        this.pref = name;
    }

    /**
     * Runs on the first show(), so setPref, setTitleView, setPayForms and setPaySystems must be
     * called before that. Builds the support line, binds the buttons, configures the keyboard
     * fragment from the current activity, loads the stored phone and chooses the pay flow.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_phone);

        mMessage = findViewById(R.id.messageTextResult);
        mSupport = findViewById(R.id.support);

        loader = findViewById(R.id.loader);
        phone = findViewById(R.id.phoneImage);

        closeButton = findViewById(R.id.button_close);
        // The support contact uses the provider's phone when one is set and otherwise its url. If
        // both contact strings are empty, the support line is cleared instead of formatted.
        String email = Users.user.provider.landing.support.email;
        String numberPhone = Users.user.provider.landing.support.url;
        if (Users.user.provider.landing.support.phone != null) {
            email = Users.user.provider.landing.support.email;
            numberPhone = Users.user.provider.landing.support.phone;
        }
        if (email.isEmpty() && numberPhone.isEmpty())
            mSupport.setText("");
        else
            mSupport.setText(WinTools.getContext().getString(R.string.payment_phone_support, email, numberPhone));

        Window window = getWindow();
        if (window != null) {
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            window.setBackgroundDrawableResource(R.color.MenuDialogThemeColor);
        }
        payButton = findViewById(R.id.btnNext);
        valueView = findViewById(R.id.value);
        placeHolder = findViewById(R.id.value2);

        if (titleView != null)
            ((TextView) findViewById(R.id.title)).setText(titleView);

        extButton = findViewById(R.id.btnExit);
        // Each metrics event here fires only while the current page is this dialog's phone page,
        // so a confirmation dialog opened on top does not record these focus or click events.
        extButton.setOnFocusChangeListener((v, hasFocus) -> {
            if ((pref + "_payment_phone").equals(Metrics.getCurrentPage())) Metrics.event("focus_cancel");
        });
        extButton.setOnClickListener(v -> {
            if ((pref + "_payment_phone").equals(Metrics.getCurrentPage())) Metrics.event("click_cancel");
            this.cancel();
        });
        closeButton.setOnClickListener(v -> {
            if ((pref + "_payment_phone").equals(Metrics.getCurrentPage())) Metrics.event("click_close");
            this.dismiss();
        });

        // The keyboard fragment is looked up in the current activity, not in this dialog, and
        // dismiss() removes it from that same activity.
        FragmentActivity activity = (FragmentActivity) WinTools.CurrentActivity();
        if (activity != null) {
            FragmentManager fm = activity.getSupportFragmentManager();
            keyboardFragment = (KeyboardFragment) fm.findFragmentById(R.id.keyboard);
            if (keyboardFragment != null) {
                keyboardFragment.setNumberSmall(true);
                keyboardFragment.setKeyboard(getContext().getString(R.string.start_phone));
                keyboardFragment.setActive(true, true);
            }
        }


        if (Users.user != null) {
            value = Users.user.phone;
            if (value == null) value = "";
            // A stored number longer than ten characters loses its first character, so
            // "12345678901" becomes "2345678901" and fits max.
            if (value.length() > 10) value = value.substring(1);
            showValue();
        }
        // payForms takes precedence over paySystems. If the form has no phone, no input is needed,
        // so the input panel is hidden and payment starts straight away during onCreate.
        if (payForms != null) {
            if (payForms.hasPhone()) {
                payButton.setOnClickListener(v -> {
                    Metrics.event("click_pay");
                    findViewById(R.id.inputPhone).setVisibility(View.GONE);
                    findViewById(R.id.result).setVisibility(View.VISIBLE);
                    pay();
                });
            } else {
                findViewById(R.id.inputPhone).setVisibility(View.GONE);
                findViewById(R.id.result).setVisibility(View.VISIBLE);
                pay();

            }
        } else if (paySystems != null) {
            // Offer payment always waits for the pay click, which hides the input panel and starts
            // pay().
            payButton.setOnClickListener(v -> {
                Metrics.event("click_pay");
                findViewById(R.id.inputPhone).setVisibility(View.GONE);
                findViewById(R.id.result).setVisibility(View.VISIBLE);
            pay();
        });
        }
        payButton.setOnFocusChangeListener((view, b) -> {
            if ((pref + "_payment_phone").equals(Metrics.getCurrentPage())) Metrics.event("focus_pay");
        });
        // The pay button gets focus even while it is disabled; showValue() leaves it disabled
        // until all ten digits are entered.
        payButton.requestFocus();
    }

    public String getValue() {
        return value;
    }

    protected PurchaseOffer.TransactionInfo transactionInfo;

    public PurchaseOffer.TransactionInfo getTransactionInfo() {
        return transactionInfo;
    }

    /**
     * Both overloads forward the status, its description and the object itself, so a "complete"
     * result carries the whole object to the activity.
     */
    protected void process(PurchaseOffer.TransactionInfo transactionInfo) {
        process(transactionInfo.status, transactionInfo.statusDescription, transactionInfo);
    }

    protected void process(PurchaseOffer.OfferStatus transactionInfo) {
        process(transactionInfo.status, transactionInfo.statusDescription, transactionInfo);
    }

    /**
     * Handles offer and transaction statuses pushed by events. A status that is not listed leaves
     * the screen unchanged, and a null status would throw, because a switch on a null String
     * raises NullPointerException.
     */
    protected void process(String status, String statusDescription, DataObject dataObject) {
        Log.i(TAG, "status: " + status);

        switch (status) {
            case "in_progress":
            case "pre_complete":
                mMessage.setVisibility(View.VISIBLE);
                mSupport.setVisibility(View.VISIBLE);
                loader.setVisibility(View.GONE);
                phone.setVisibility(View.VISIBLE);

                closeButton.setVisibility(View.VISIBLE);
                closeButton.requestFocus();
                if (Users.user != null)
                    mMessage.setText(statusDescription);
                break;
            case "phone_cancel":
                cancel();
                break;
            // On completion, an offer that skips parental control grants access for 30 through
            // AgeTime. The object is returned as the "obj" extra with the payment_success result
            // code before the dialog closes.
            case "complete":
                if (paySystems != null && paySystems.skipParentalControl)
                    AgeTime.setAccessTime(30);
                Intent intent = new Intent();
                intent.putExtra("obj", dataObject);
                mMessage.setText(statusDescription);
                getActivity().getActivity().setResult(ActivityResult.payment_success.index(), intent);
                dismiss();
                break;
        }
    }

    /**
     * Routes keyboard, voice and payment events. Here the parameter value shadows the phone field,
     * so the field is always written as this.value.
     */
    @Override
    protected void onEvent(String event, long value, Intent intent) {
        super.onEvent(event, value, intent);
        switch (event) {

            case "inputKey":
                KeyView key = (KeyView) intent.getSerializableExtra("obj");
                if (key != null) {
                    // Delete removes the last character, and "shift_up" is sent only when the
                    // number becomes empty; delete on an empty number does nothing.
                    if (key.code == KeyEvent.KEYCODE_DEL) {
                        if (!this.value.isEmpty()) {
                            this.value = this.value.substring(0, this.value.length() - 1);
                            if (this.value.isEmpty()) action("shift_up", 0);
                        }
                    } else {
                        if ((pref + "_payment_phone").equals(Metrics.getCurrentPage())) Metrics.eventUnique("add_char");
                        // The character is upper-cased when the event value is non-zero. A key
                        // that would push the length past max is dropped, so with nine digits one
                        // more is accepted and an eleventh is ignored.
                        String tmp = this.value + (value != 0 ? key.showValue().toUpperCase() : key.showValue());
                        if (tmp.length() <= max) {
                            this.value = tmp;
                            action("shift_down", 0);
                        }
                    }
                    showValue();
                }
                break;
            // Voice input replaces the whole number with the recognised text. The pay button is
            // then enabled only if that text has exactly max characters.
            case "voice_input_value":
                Name name = (Name) intent.getSerializableExtra("obj");
                if (name != null) {
                    this.value = name.name;
                    showValue();
                }
                break;
            // Status updates for transactions other than the one this dialog started are ignored,
            // and so is any update that arrives before pay() has stored current.
            case "transaction_info":
                if (current != null) {
                    PurchaseOffer.TransactionInfo transactionInfo = (PurchaseOffer.TransactionInfo) intent.getSerializableExtra("obj");
                    if (transactionInfo != null) {
                        if (transactionInfo.getStringId().equals(current.getStringId()))
                            process(transactionInfo);
                    }
                }
                break;
            case "offer_info":
                PurchaseOffer.OfferStatus info = (PurchaseOffer.OfferStatus) intent.getSerializableExtra("obj");
                if (info != null)
                    process(info);
                break;
            // Any payment error event closes the dialog without setting the cancel flag.
            case "payment_error":
                dismiss();
                break;
        }
    }

    /**
     * Sets the flag before the base cancel runs, so that getIsCancel() already reads true by the
     * time the dialog has closed.
     */
    @Override
    public void cancel() {
        cancel = true;
        super.cancel();
    }

    /**
     * Records the page before showing and resets the cancel flag, so a dialog that is shown again
     * does not report an earlier cancel.
     */
    @Override
    public void show() {
        Metrics.pageIndex(pref + "_payment_phone");
        cancel = false;
        super.show();
    }

    /**
     * Renders the digits twice through a mask. valueView gets the typed part plus any literal
     * characters passed so far, while placeHolder gets the full mask with typed digits in place of
     * the slots.
     */
    protected void showValue() {
        if (getActivity() == null) return;
        String mask;
        char symbQuest = '*';


        // A resource flag chooses between the provider's mask, whose slots are '*', and the string
        // resource mask, whose slots are '0'. If the provider mask is missing, nothing is updated.
        boolean isMaskProvider = WinTools.getContext().getResources().getBoolean(R.bool.use_provider_mask);


        if (isMaskProvider) {
            if (Users.network.provider == null) return;
            if (Users.network.provider.phoneMask == null) return;
            mask = Users.network.provider.phoneMask;

            StringBuilder mViewValue = new StringBuilder();
            StringBuilder mViewHint = new StringBuilder();
            int cnt = 0;

            // Example with mask "(***)" and value "12": the value becomes "(12" and the hint
            // becomes "(12*)". The closing literal is left out of the value because no typed digit
            // follows it.
            for (int pos = 0; pos < mask.length(); pos++) {
                if (mask.startsWith(String.valueOf(symbQuest), pos)) {
                    if (this.value.length() > cnt) {
                        mViewHint.append(this.value.charAt(cnt));
                        mViewValue.append(this.value.charAt(cnt));
                        cnt++;
                    } else {
                        mViewHint.append(mask.charAt(pos));
                    }
                } else {
                    mViewHint.append(mask.charAt(pos));
                    if (this.value.length() > cnt)
                        mViewValue.append(mask.charAt(pos));
                }
            }

            valueView.setText(mViewValue);
            placeHolder.setText(mViewHint.toString());
            // Reaching exactly max digits enables pay and moves focus to it, so the remote's Enter
            // can confirm straight away.
            payButton.setEnabled(this.value.length() == max);


            if (this.value.length() == max)
                payButton.requestFocus();
        }else {
            mask = getContext().getString(R.string.phone_mask_show);
            StringBuilder s = new StringBuilder();
            StringBuilder s2 = new StringBuilder();
            int pos1 = 0;

            for (int pos = 0; pos < mask.length(); pos++) {
                // Same walk as the provider branch but with '0' as the slot character, so literal
                // characters are copied only while typed digits remain after them.
                if (mask.startsWith("0", pos)) {
                    if (this.value.length() > pos1) {
                        s2.append(this.value.charAt(pos1));
                        s.append(this.value.charAt(pos1));
                        pos1++;
                    } else
                        s2.append(mask.charAt(pos));
                } else {
                    s2.append(mask.charAt(pos));
                    if (this.value.length() > pos1)
                        s.append(mask.charAt(pos));
                }
            }

            valueView.setText(s.toString());
            placeHolder.setText(s2.toString());
            payButton.setEnabled(this.value.length() == max);

            if (this.value.length() == max)
                payButton.requestFocus();
        }
    }

    /**
     * Clearing checkProcess stops the showResult polling loop at its next tick. The keyboard
     * fragment is removed with commitAllowingStateLoss, so removal does not throw if the activity
     * has already saved its state.
     */
    @Override
    public void dismiss() {
        checkProcess = false;
        if (getActivity() != null) {
            FragmentActivity a = (FragmentActivity) getActivity();
            FragmentManager fm = a.getSupportFragmentManager();
            Fragment fragment = fm.findFragmentById(R.id.keyboard);
            if (fragment != null) {
                FragmentTransaction ft = fm.beginTransaction();
                ft.remove(fragment);
                ft.commitAllowingStateLoss();
            }
        }

        super.dismiss();
    }

    /**
     * Returns this so that setPrice can be chained; it must be called before show() because
     * onCreate reads it.
     */
    public PhoneDialog setPayForms(PayForms payForms) {
        this.payForms = payForms;
        return this;
    }

    public PhoneDialog setPrice(float price) {
        this.price = price;
        return this;
    }

    /**
     * Selects the offer flow: with paySystems set, pay() starts an offer transaction instead of
     * calling payMany().
     */
    public void setPaySystems(PurchaseOffer purchaseOffer, PurchaseOffer.PaySystems paySystems) {
        this.purchaseOffer = purchaseOffer;
        this.paySystems = paySystems;
    }

    /**
     * Shared by the pay click, the immediate payment in onCreate and the retry button of the error
     * confirmation, so it can run several times in one showing.
     */
    protected void pay() {
        if (Available) {
            if (paySystems == null) {
                payMany();
            } else {
                // The phone is sent as the phone_pref string followed by the typed digits and
                // stored in the pay system's data before the transaction is requested.
                paySystems.data.put("phone", WinTools.getString(R.string.phone_pref) + value);
                purchaseOffer.transaction(paySystems, new PurchaseOffer.Transaction.loadOne() {
                    @Override
                    public void onLoad(PurchaseOffer.Transaction transaction) {
                        TransactionManager tm = TransactionManager.getInstance();
                        // Storing current before registering the transaction lets the
                        // "transaction_info" events that follow be matched to it.
                        current = transaction;
                        tm.addTransaction(transaction);
                    }

                    @Override
                    public void onError(int i, Message message) {
                        Metrics.pageIndex(pref + "_payment_phone_error");
                        // The error confirmation offers a retry, which calls pay() again, or
                        // closes this dialog. An empty message is shown when the server gives no
                        // error text.
                        BaseDialog.confirmError(paySystems.title, message != null && message.error != null ? message.error.message : "",
                                WinTools.getString(R.string.payment_error_continue), WinTools.getString(R.string.payment_cancel), new BaseDialog.ConfirmAction() {
                                    @Override
                                    public void onAccept() {
                                        PhoneDialog.this.pay();
                                    }

                                    @Override
                                    public void onCancel() {
                                        PhoneDialog.this.dismiss();
                                    }
                                }).show();
                    }
                });
            }
        }
    }

    /**
     * Account payment uses the first account only. It assumes payForms is set, which holds when
     * pay() is reached from the payForms branch of onCreate.
     */
    protected void payMany() {
        if (Users.user == null || Users.user.accounts == null) return;
        Users.Account.PayInfo.load lambda = new Users.Account.PayInfo.load() {
            @Override
            public void onLoad(Users.Account.PayInfo payInfo) {
                PhoneDialog.this.payInfo = payInfo;
                Log.i(TAG, "url:" + payInfo.full_url);
                PhoneDialog.this.showResult();
            }

            @Override
            public void onError(int i, Message message) {
                if (message == null || message.error == null)
                    PhoneDialog.this.showFail(WinTools.getString(R.string.payment_error_repeat));
                else
                    PhoneDialog.this.showFail(message.error.message);
            }
        };
        // A phone form sends the prefixed number and the price. Otherwise the first saved card is
        // charged; with no saved cards the loader shows and no request is made.
        if (payForms.hasPhone()) {
            Users.user.accounts[0].loadPayInfoPhone(payForms, WinTools.getString(R.string.phone_pref) + value, price, lambda);
        } else {
            loader.setVisibility(View.VISIBLE);
            if (Users.cards != null && Users.cards.length > 0) {
                Users.Card card = Users.cards[0];
                Users.user.accounts[0].loadPayInfoLink(card.id, price, lambda);
            }
        }
    }

    /**
     * Marks the payment as finished, so that Enter closes the dialog and Back no longer asks for
     * confirmation. It also closes an open exit confirmation and shows the warning image with the
     * message.
     */
    private void showFail(String msg) {
        paymentComplete = true;
        if (getActivity() != null) {
            if (configDialog != null && configDialog.isShowing())
                configDialog.cancel();
            // The fail metrics are posted after 10 ms rather than sent at once; the view changes
            // below happen immediately.
            new Handler().postDelayed(() -> {
                if (payForms.hasPhone()) {
                    Metrics.event("payment_phone_fail", 0);
                    Metrics.pageIndex(pref + "_payment_phone_fail");
                } else {
                    Metrics.event("payment_process_fail", 0);
                    Metrics.pageIndex(pref + "_payment_process_fail");
                }
            }, 10);
            loader.setVisibility(View.GONE);
            findViewById(R.id.done).setVisibility(View.VISIBLE);
            findViewById(R.id.button_close).setVisibility(View.VISIBLE);
            findViewById(R.id.button_close).requestFocus();
            ((ImageView) findViewById(R.id.done)).setImageDrawable(getContext().getResources().getDrawable(R.drawable.warning));
            mMessage.setText(msg);
            mMessage.setPadding(0, GlobalVar.scaleVal(120), 0, 0);
        }
    }

    protected boolean paymentComplete = false;

    /**
     * Cleared only by dismiss(), which ends polling; it is never set back to true, so a dismissed
     * dialog never polls again.
     */
    private boolean checkProcess = true;

    /**
     * Polls the account transaction's status. While it is "in_progress" or "pre_complete" it
     * schedules itself again after 5000 ms and shows a phone or card message with the transaction
     * id.
     */
    private void showResult() {
        if (!checkProcess) return;
        payInfo.transaction.info(new Users.Account.Transaction.loadOne() {
            @Override
            public void onLoad(Users.Account.Transaction transaction) {
                Log.i(TAG, "url:" + transaction.status);
                // Any other status hides the loader; "complete" then shows the success text with
                // the formatted price, and "error" shows the failure text, or an empty one when no
                // description is given.
                if (transaction.status.equals("in_progress") || transaction.status.equals("pre_complete")) {
                    new Handler().postDelayed(PhoneDialog.this::showResult, 5000);
                    mMessage.setVisibility(View.VISIBLE);
                    if (payForms.hasPhone()) {
                        mMessage.setText(getContext().getString(R.string.payment_phone_message, transaction.getStringId(), GlobalVar.maskedText2("+7 (000) 000-00-00", PhoneDialog.this.value)));
                    } else {
                        ((FrameLayout.LayoutParams) loader.getLayoutParams()).setMargins(0, GlobalVar.scaleVal(420), 0, 0);
                        mMessage.setText(getContext().getString(R.string.payment_card_message, transaction.getStringId()));
                    }
                } else {
                    loader.setVisibility(View.GONE);
                }
                if (transaction.status.equals("complete")) {
                    mMessage.setText(getContext().getResources().getString(R.string.payment_phone_message_ok, Constants.amount(price)));
                    showOk();
                }
                if (transaction.status.equals("error")) {
                    showFail(transaction.statusDescription == null ? "" : transaction.statusDescription);
                }
            }

            @Override
            public void onError(int i, Message message) {
                // A failed status request is only reported and does not schedule a new poll, so
                // polling stops after such an error.
                GlobalVar.GlobalVars().error(message, 4);
            }
        });
    }

    public boolean isPaymentComplete() {
        return paymentComplete;
    }

    /**
     * Closes any open exit confirmation, records the success metrics and sets paymentComplete,
     * then shows the done image with focus on the close button.
     */
    private void showOk() {
        if (configDialog != null && configDialog.isShowing())
            configDialog.cancel();
        Metrics.event("settings_payment_process_ok");
        Metrics.pageIndex(pref + "_payment_phone_ok");
        ((FrameLayout.LayoutParams) mMessage.getLayoutParams()).setMargins(0, GlobalVar.scaleVal(392), 0, 0);
        paymentComplete = true;
        loader.setVisibility(View.GONE);
        findViewById(R.id.done).setVisibility(View.VISIBLE);
        findViewById(R.id.button_close).setVisibility(View.VISIBLE);
        findViewById(R.id.button_close).requestFocus();
    }

    /**
     * The exit confirmation opened by Back; showOk and showFail cancel it if it is still showing
     * when the payment ends.
     */
    private ag.a24h._leanback.dialog.ConfirmDialog configDialog;

    /**
     * Handles only key-up events. A key consumed here is not passed to the base dialog; any other
     * key goes to the base class.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        boolean b = false;
        if (event.getAction() == KeyEvent.ACTION_UP) {
            // After success or failure, Enter anywhere closes the dialog.
            if (paymentComplete && GlobalVar.isEnter(event)) {
                Metrics.event("click_close");
                dismiss();
                b   = true;
            }
            // Back during an unfinished payment, once the input panel is hidden, asks for
            // confirmation. Accepting cancels the dialog and declining returns the metrics page;
            // this happens only when payForms is set.
            if (findViewById(R.id.inputPhone).getVisibility() == View.GONE && (!paymentComplete && GlobalVar.isBack(event))) {

                if (payForms != null) {
                    if (payForms.hasPhone() || payForms.hasPhoneSMS())
                        Metrics.pageIndex(pref + "_phone_exit_confirm");
                    else
                        Metrics.pageIndex(pref + "_payment_exit_confirm");
                    configDialog = BaseDialog.confirm(WinTools.getString(R.string.cancel_payment_tile), WinTools.getString(R.string.cancel_payment_message), WinTools.getString(R.string.cancel_payment_message_cancel), WinTools.getString(R.string.cancel_payment_message_ok), new BaseDialog.ConfirmAction() {
                        @Override
                        public void onAccept() {
                            PhoneDialog.this.cancel();
                        }

                        @Override
                        public void onCancel() {
                            Metrics.backPage();
                        }
                    }).showConfirm();

                    b = true;
                }
            }
        }
        b = b || super.dispatchKeyEvent(event);

        return b;
    }
}
