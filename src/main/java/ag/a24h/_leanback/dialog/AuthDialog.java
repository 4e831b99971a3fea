/*
 * Runs a two-step sign-in in a dialog built in code. The keypad or the remote's digit keys fill
 * value; OK sends it as a phone number, and on success the same field is reused for the
 * confirmation code. A busy flag blocks input while a request is out. The AuthManager callbacks
 * move to the next step, show server messages, or complete sign-in and dismiss. prefixPage is read
 * in onCreate, so its setter belongs before show().
 */
package ag.a24h._leanback.dialog;

import ag.a24h.Managers.AuthManager;
import ag.a24h.R;
import ag.a24h.api.Message;
import ag.a24h.common.EventsHandler;
import ag.a24h.dialog.EventDialog;
import ag.common.tools.GlobalVar;
import ag.common.tools.WinTools;
import ag.counters.Metrics;

import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Window;
import android.widget.Button;
import android.widget.GridLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Sign-in asked from other screens (a guest about to pay): phone number, then the code; a right
 * code signs in (isNew() when the account was just created). Back cancels (isCancel()).
 */
public class AuthDialog extends EventDialog {
    protected String phoneTitle;
    protected String prefixPage = "auth";
    protected boolean showGift = true;
    protected boolean isNew = false;
    protected boolean codeStep = false;
    protected boolean busy = false;
    protected String value = "";
    protected String phone = "";
    protected int codeLength = 4;
    protected TextView titleView, valueView, messageView;

    public AuthDialog(EventsHandler activity) {
        super(activity);
    }

    public static AuthDialog getAuthDialog(EventsHandler activity) {
        return new AuthDialog(activity == null ? WinTools.getActivity() : activity);
    }

    public void setPhoneTitle(String title) {
        phoneTitle = title;
    }

    public void setPrefixPage(String prefix) {
        prefixPage = prefix;
    }

    public void setShowGift(boolean showGift) {
        this.showGift = showGift;
    }

    public boolean isNew() {
        return isNew;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        Metrics.pageIndex(prefixPage + "_auth_phone");
        LinearLayout root = new LinearLayout(getContext());
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER);
        root.setBackgroundColor(Color.argb(235, 0, 0, 0));
        titleView = text(root, 24);
        valueView = text(root, 32);
        valueView.setId(R.id.value);
        messageView = text(root, 16);
        messageView.setId(R.id.messageText);
        GridLayout grid = new GridLayout(getContext());
        grid.setColumnCount(3);
        // Twelve keys in three columns make a four-row phone pad; "<" deletes a digit and "OK"
        // sends.
        for (String k : new String[]{"1", "2", "3", "4", "5", "6", "7", "8", "9", "<", "0", "OK"}) {
            Button b = new Button(getContext());
            b.setFocusableInTouchMode(true);
            b.setText(k);
            b.setOnClickListener(v -> press(k));
            grid.addView(b);
        }
        root.addView(grid);
        setContentView(root);
        initWindow();
        showStep();
    }

    private TextView text(LinearLayout root, int size) {
        TextView t = new TextView(getContext());
        t.setTextColor(Color.WHITE);
        t.setTextSize(size);
        root.addView(t);
        return t;
    }

    protected void showStep() {
        titleView.setText(codeStep ? getContext().getString(R.string.auth_code_title)
                : phoneTitle != null ? phoneTitle : getContext().getString(R.string.auth_phone_title));
        // The phone step shows the digits with a leading plus, so value "7900" reads "+7900". The
        // code step shows the bare digits.
        valueView.setText(codeStep ? value : value.isEmpty() ? "" : "+" + value);
    }

    public void press(String key) {
        // Input is ignored while a request is out, so neither the phone number nor the code can
        // change while it is being checked.
        if (busy) return;
        if ("<".equals(key)) {
            if (!value.isEmpty()) value = value.substring(0, value.length() - 1);
        } else if ("OK".equals(key)) {
            send();
            return;
        } else if (value.length() < (codeStep ? codeLength : 15)) {
            value += key;
        }
        messageView.setText("");
        showStep();
        // Typing the last code digit sends at once: with codeLength 4, the fourth digit calls
        // send() without OK.
        if (codeStep && value.length() == codeLength) send();
    }

    protected void send() {
        // An empty value never reaches the server; only a hint is shown.
        if (value.isEmpty()) {
            messageView.setText(codeStep ? R.string.auth_code_empty : R.string.auth_phone_empty);
            return;
        }
        busy = true;
        if (!codeStep) {
            // The number is kept in phone because value is cleared for the code step, and sendCode
            // needs the number again.
            phone = value;
            AuthManager.sendPhone(phone, new AuthManager.PhoneLoader() {
                @Override
                public void onLoad(AuthManager.PhoneResult result) {
                    busy = false;
                    // A code length from the server replaces the default of 4 only when it is
                    // positive.
                    if (result.codeLength > 0) codeLength = result.codeLength;
                    codeStep = true;
                    value = "";
                    Metrics.pageIndex(prefixPage + "_auth_code");
                    showStep();
                }

                @Override
                public void onError(int code, Message message) {
                    busy = false;
                    messageView.setText(message == null ? "" : message.getMessage());
                }
            });
        } else {
            AuthManager.sendCode(phone, value, new AuthManager.TokenLoader() {
                @Override
                public void onLoad(AuthManager.Token token) {
                    isNew = token.isNew;
                    // The number is saved as a preference only after the code is accepted. If
                    // completing sign-in fails, input is unblocked and the dialog stays open.
                    GlobalVar.GlobalVars().setPrefStr("phone24h", phone);
                    AuthManager.signed(success -> {
                        busy = false;
                        if (success) dismiss();
                    });
                }

                @Override
                public void onError(int code, Message message) {
                    busy = false;
                    // A rejected code clears the typed digits so the user can retype it, still on
                    // the code step.
                    value = "";
                    showStep();
                    messageView.setText(message == null ? "" : message.getMessage());
                }
            });
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            int code = event.getKeyCode();
            // Digit key codes are consecutive, so KEYCODE_7 minus KEYCODE_0 gives "7" and goes
            // through the same press() path as the on-screen keys. Other keys keep their default
            // handling.
            if (code >= KeyEvent.KEYCODE_0 && code <= KeyEvent.KEYCODE_9) {
                press(String.valueOf(code - KeyEvent.KEYCODE_0));
                return true;
            }
        }
        return super.dispatchKeyEvent(event);
    }
}
