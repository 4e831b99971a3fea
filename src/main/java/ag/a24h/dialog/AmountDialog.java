/*
 * Numeric amount-entry dialog. onCreate builds the views, starts an asynchronous balance load and
 * picks a text or image currency sign. It also allows longer input when fractional money is
 * enabled. Key presses arrive as inputKey events in onEvent, which appends or deletes characters
 * under length and format checks. showValue then redraws the value and enables Next only for a
 * positive amount. Exit marks the dialog cancelled and Next simply dismisses it, so callers read
 * isCancel and getValue afterwards.
 */
package ag.a24h.dialog;

import ag.a24h.R;
import ag.a24h.api.Message;
import ag.a24h.api.Users;
import ag.a24h.common.EventsActivity;
import ag.a24h.tools.Constants;
import ag.a24h.widgets.keyboard.KeyView;
import ag.common.tools.WinTools;
import ag.counters.Metrics;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

public class AmountDialog extends EventDialog {

    private static final String TAG = "AmountDialog";
    /**
     * Set by Exit and by cancel(), and cleared by show(), so after the dialog closes isCancel
     * tells the caller whether to ignore the amount.
     */
    protected boolean cancel = false;

    protected TextView balance;
    protected FrameLayout balanceView;
    protected TextView currency;
    protected ImageView currencyImage;

    protected Button btnExit;
    protected Button btnNext;

    /**
     * Exclusive bound on the text length: new text is kept only while shorter than this, so 6
     * allows at most 5 characters. onCreate raises it to 8 when fractions are enabled.
     */
    protected int maxLenValue = 6;

    protected boolean fractionMoney = false;

    protected String value = "";

    private String key = "settings";

    @Override
    public boolean isCancel() {
        return cancel;
    }

    public AmountDialog(EventsActivity activity) {
        super(activity);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_amount);

        balanceView = findViewById(R.id.balance);
        balance = findViewById(R.id.balance_value);
        paymentBalance();

        fractionMoney = getContext().getResources().getBoolean(R.bool.fraction_money);
        Log.i(TAG, "fractionMoney: " + fractionMoney);

        currency = findViewById(R.id.currency);
        currencyImage = findViewById(R.id.currency_image);

        // Any network currency name other than ₽ is shown as text. With no network, no currency,
        // or ₽, the text view is hidden and the currency image is shown instead.
        if (Users.network != null && Users.network.currency != null && !"₽".equals(Users.network.currency.utfNAME)) {
            Log.i(TAG, "currency: " + Users.network.currency.utfNAME);
            currency.setText(Users.network.currency.utfNAME);
            currencyImage.setVisibility(View.GONE);
        } else {
            Log.i(TAG, "currency: image ");
            currency.setVisibility(View.GONE);
            currencyImage.setVisibility(View.VISIBLE);
        }

        if (fractionMoney) {
            maxLenValue = 8;
        }

        Window window = getWindow();
        if (window != null) {
            window.setLayout(WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.MATCH_PARENT);
            window.setBackgroundDrawableResource(R.color.MenuDialogThemeColor);
        }


        btnExit = findViewById(R.id.btnExit);
        btnNext = findViewById(R.id.btnNext);

        // These metric events fire only while the current page is the one show() registers for the
        // default key settings. After setKey with another key they are not reported.
        btnExit.setOnFocusChangeListener((v, hasFocus) -> {
            if ("settings_payment_balance_start".equals(Metrics.getCurrentPage()))
                Metrics.event("focus_cancel");
        });

        btnExit.setOnClickListener(v -> {
            if ("settings_payment_balance_start".equals(Metrics.getCurrentPage()))
                Metrics.event("click_cancel");
            cancel = true;
            cancel();
        });

        btnNext = findViewById(R.id.btnNext);
        btnNext.setOnFocusChangeListener((v, hasFocus) -> {
            if ("settings_payment_balance_start".equals(Metrics.getCurrentPage()))
                Metrics.event("focus_next");
        });
        // Next only closes the dialog; the amount is read afterwards through getValue or
        // getValueFloat, and isCancel stays false.
        btnNext.setOnClickListener(v -> {
            if ("settings_payment_balance_start".equals(Metrics.getCurrentPage()))
                Metrics.event("click_next");
            dismiss();
        });
        showValue();
    }

    public String getValue() {
        return value;
    }

    /**
     * Empty or unparsable text yields 0 instead of throwing; for example an empty value gives 0.0.
     */
    public Float getValueFloat() {
        try {
            return Float.parseFloat(value);
        } catch (NumberFormatException e) {
            Log.i(TAG, "NumberFormatException", e);
        }
        return Float.valueOf(0);
    }


    @Override
    protected void onEvent(String keyAction, long _timer, Intent intent) {
        super.onEvent(keyAction, _timer, intent);

        if ("inputKey".equals(keyAction)) {
            final KeyView key = (KeyView) intent.getSerializableExtra("obj");
            if (key != null) {
                if (key.code == KeyEvent.KEYCODE_DEL) {
                    if (!value.isEmpty()) {
                        value = value.substring(0, value.length() - 1);
                    }
                } else {
                    // For the key with code 55, a second copy of its character is refused, so that
                    // character appears at most once in the value.
                    if (key.code == 55) {
                        if (value.contains(key.showValue())) {
                            return;
                        }
                    }

                    // New text must be shorter than maxLenValue and must not shrink when parsed
                    // and formatted back. With fractions, 12.5 plus 3 gives 12.53, formatted as
                    // 12.53 at the same length, so it is kept. Then 12.534 formats to 12.53, which
                    // is shorter, so it is refused, capping input at two decimals. Without
                    // fractions, 0 plus 5 gives 05, parsed back as 5, so it is refused, which
                    // blocks leading zeros. Unparsable text is refused.
                    String n_value = value + key.showValue();
                    if (n_value.length() < maxLenValue) {
                        if (fractionMoney) {
                            try {
                                String p_value = String.format("%.2f", Float.parseFloat(n_value));
                                if (p_value.length() >= n_value.length()) {
                                    value = n_value;
                                }
                            } catch (NumberFormatException ignored) {
                                Log.i(TAG, "NumberFormatException", ignored);
                            }
                        } else {
                            try {
                                String p_value = String.valueOf(Integer.parseInt(n_value));
                                if (p_value.length() >= n_value.length()) {
                                    value = n_value;
                                }
                            } catch (NumberFormatException ignored) {
                                Log.i(TAG, "NumberFormatException", ignored);
                            }
                        }
                    } else {
                        Log.i(TAG, "skip: " + maxLenValue);
                    }
                    Metrics.eventUnique("add_char");
                }
                showValue();
            }
        }
    }

    protected void showValue() {
        ((TextView) findViewById(R.id.value)).setText(value);
        // Enabled and focusable only for a non-empty value above zero, so 0 or 0.00 cannot be
        // submitted.
        btnNext.setEnabled(!value.isEmpty() && Float.parseFloat(value) > 0);
        btnNext.setFocusable(!value.isEmpty() && Float.parseFloat(value) > 0);
        findViewById(R.id.placeholder).setVisibility(value.isEmpty() ? View.VISIBLE : View.GONE);
        Log.i(TAG, "value:" + value);
    }


    public void setKey(String key) {
        this.key = key;
    }

    @Override
    public void show() {
        // With the default key this registers settings_payment_balance_start, the exact page name
        // the button metrics compare against.
        Metrics.pageIndex(key + "_payment_balance_start");
        cancel = false;
        super.show();
    }

    @Override
    public void cancel() {
        cancel = true;
        super.cancel();
    }

    @Override
    public void dismiss() {
        // Removes the keyboard fragment hosted by the activity so it does not outlive the dialog.
        // commitAllowingStateLoss lets this run even after the activity saved its state.
        if (getActivity() != null) {
            FragmentManager fragmentManager = ((EventsActivity) getActivity()).getSupportFragmentManager();
            Fragment fragment = fragmentManager.findFragmentById(R.id.keyboard);
            if (fragment != null) {
                FragmentTransaction transaction = fragmentManager.beginTransaction();
                transaction.remove(fragment);
                transaction.commitAllowingStateLoss();
                Log.i(TAG, "pay fragmentTransaction");
            }
        }
        super.dismiss();
    }

    protected void paymentBalance() {
        // The result arrives asynchronously. onLoad checks the activity and view because it may
        // come after the dialog is gone, and on error a dash replaces the amount.
        Users.Balance.load(new Users.Balance.Load() {
            @Override
            public void onLoad(Users.Balance balanceResult) {
                if (getActivity() != null && balance != null) {
                    balance.setText(WinTools.getContext().getString(
                            R.string.settings_payment_balans_value, Constants.amount(balanceResult.balance)));
                }
            }

            @Override
            public void onError(int code, Message error) {
                balance.setText(WinTools.getContext().getString(
                        R.string.settings_payment_balans_value, "-"));
            }
        });
    }

}
