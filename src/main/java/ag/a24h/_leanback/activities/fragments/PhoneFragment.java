/*
 * Collects a masked code or phone number from an on-screen keyboard child fragment and shows it
 * laid into a mask. While the fragment is active, keyboard broadcasts reach onEvent, which edits
 * the raw value. showValue then places that value into the mask's placeholder positions, fills
 * nShowValue and a full preview, and enables the send button once the length lies between min and
 * max. setMask derives max from the mask. Layouts without a keyboard container fall back to a
 * watcher on an EditText that counts digits instead. Button clicks raise phone_send or
 * phone_cancel actions.
 */
package ag.a24h._leanback.activities.fragments;

import ag.a24h.R;
import ag.a24h.api.Auth;
import ag.a24h.api.models.system.Name;
import ag.a24h.common.Base24hFragment;
import ag.a24h.widgets.keyboard.KeyView;
import ag.a24h.widgets.keyboard.KeyboardFragment;

import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;

public class PhoneFragment extends Base24hFragment {
    protected static final String TAG = "PhoneFragment";
    /**
     * Bounds on the raw value length; setMask overwrites max and setMinMax copies max into min.
     */
    protected int max = 0;
    protected int min = 0;
    protected String mask = "";
    protected boolean active = false;
    protected String value = "";

    protected KeyboardFragment keyboardFragment;
    protected Button payButton;
    protected View exitButton;
    protected View btnClose;
    protected String titleView;
    protected boolean showPhone;
    protected TextView codeRetry;
    protected boolean numberSmall;
    protected boolean noCancel;
    protected StringBuilder nShowValue;
    protected TextView valueView;
    protected TextView placeHolder;
    private int align = 0;
    /**
     * Placeholder marker: lenString counts only its first character, while showValue matches the
     * whole string with startsWith.
     */
    protected String chr = "0";
    private boolean enableAccept = false;
    /**
     * Registered only by setActive's fallback branch, when there is no keyboard and the value view
     * is an EditText.
     */
    private final TextWatcher valueWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            enabler();
        }
    };

    public Button getPayButton() {
        return payButton;
    }

    public void stop() {
        payButton.requestFocus();
    }

    /**
     * Looks the view up lazily because it is only assigned in onCreateView.
     */
    public TextView getCodeRetry() {
        if (codeRetry == null)
            codeRetry = mMainView.findViewById(R.id.code_retry);
        return codeRetry;
    }

    public void setAcceptTitle(String title) {
        if (payButton != null)
            payButton.setText(title);
    }

    public void setCancelTitle(String title) {
        if (exitButton != null && exitButton instanceof Button)
            ((Button) exitButton).setText(title);
    }

    public void setTitleView(String title, String sub) {
        titleView = title;
        if (mMainView != null && mMainView.findViewById(R.id.title) != null)
            ((TextView) mMainView.findViewById(R.id.title)).setText(title);
        if (mMainView != null && sub != null && mMainView.findViewById(R.id.description) != null)
            ((TextView) mMainView.findViewById(R.id.description)).setText(sub);
    }

    public void setMin(int n) {
        min = n;
        Log.i(TAG, "setMin: " + n);
    }

    public void setMax(int n) {
        max = n;
    }

    /**
     * Counts occurrences of chr's first character, e.g. mask "(00) 00" with chr "0" gives 4.
     */
    protected int lenString(String str) {
        int n = 0;
        for (int i = 0; i < str.length(); ++i)
            if (chr.charAt(0) == str.charAt(i))
                n++;
        Log.i(TAG, "max: " + n);
        return n;
    }

    public void setMask(String s) {
        mask = s;
        // max always follows the mask, so any earlier setMax is replaced; showValue does nothing
        // while inactive or detached.
        max = lenString(mask);
        showValue();
    }

    public void setMinMax() {
        min = max;
    }

    public void setHint(String str) {
    }

    @Override
    public void onInflate(Context context, AttributeSet attrs, Bundle savedInstanceState) {
        super.onInflate(context, attrs, savedInstanceState);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.Phone_Injector);
        // number_small and no_cancel are read only when show_phone is present; otherwise all three
        // keep false.
        if (a.hasValue(R.styleable.Phone_Injector_show_phone)) {
                showPhone = a.getBoolean(R.styleable.Phone_Injector_show_phone, false);
                numberSmall = a.getBoolean(R.styleable.Phone_Injector_number_small, false);
                noCancel = a.getBoolean(R.styleable.Phone_Injector_no_cancel, false);
        }
        a.recycle();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        mMainView = inflater.inflate(
                R.layout.fragment_phone, container, false);
        init();


        payButton = mMainView.findViewById(R.id.btnNext);
        exitButton = mMainView.findViewById(R.id.btnExit);
        btnClose = mMainView.findViewById(R.id.btnClose);
        codeRetry = mMainView.findViewById(R.id.code_retry);
        valueView = mMainView.findViewById(R.id.value);
        placeHolder = mMainView.findViewById(R.id.value2);
        if (titleView != null)
            ((TextView) mMainView.findViewById(R.id.title)).setText(titleView);

        if (exitButton != null) {
            exitButton.setVisibility(noCancel ? View.GONE : View.VISIBLE);
            exitButton.setOnClickListener(view -> action("phone_cancel", 0));
        }
        if (btnClose != null)
            btnClose.setOnClickListener(v -> action("phone_cancel", 0));

        payButton.setOnClickListener(view -> action("phone_send", 0));

        FragmentManager fragmentManager = getChildFragmentManager();
        // Login auth forces showPhone off even if the XML set it, so the keyboard starts on the
        // plain numeric layout.
        if (Auth.getAuthType() == Auth.AuthType.login)
            showPhone = false;

        if (mMainView.findViewById(R.id.keyboardConteiner) != null) {
            keyboardFragment = new KeyboardFragment(getString(R.string.key_num),
                    getString(showPhone ? R.string.start_phone : R.string.key_num), numberSmall);
            fragmentManager.beginTransaction()
                    .add(R.id.keyboardConteiner, keyboardFragment)
                    .commitAllowingStateLoss();

            if (keyboardFragment != null) {
                // Runs 100 ms later, after the child transaction has been committed, and reads
                // active at that moment rather than when posted.
                new Handler().postDelayed(() -> {
                    keyboardFragment.setActive(active);
                    if (active) keyboardFragment.focus();
                }, 100);
            }
        }

        return mMainView;
    }

    public void setActive(boolean state, boolean focus) {
        active = state;
        if (keyboardFragment != null) {
            // Buttons are disabled while the keyboard switches state, then enabled and made
            // focusable according to state.
            mMainView.setVisibility(state ? View.VISIBLE : View.GONE);
            payButton.setEnabled(false);
            exitButton.setEnabled(false);
            keyboardFragment.setActive(state);
            keyboardFragment.setEnable(focus);
            // Focuses the keyboard when state and focus are both true and either nothing has been
            // formatted yet, max is 0, or the count of chr characters in the formatted value
            // differs from max.
            if (state && (nShowValue == null || lenString(nShowValue.toString()) != max || max == 0) && focus)
                keyboardFragment.focus();
            payButton.setFocusable(state);
            exitButton.setFocusable(state);
            payButton.setEnabled(state);
            exitButton.setEnabled(state);
            if(state)
                showValue();
        } else if (state && valueView instanceof EditText) {
            valueView.requestFocus();
            valueView.removeTextChangedListener(valueWatcher);
            valueView.addTextChangedListener(valueWatcher);
        }
    }

    public boolean isActive() {
        return active;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent ev) {
        if (ev.getAction() == KeyEvent.ACTION_DOWN)
            Log.i(TAG, "KeyEvent: " + ev.getKeyCode() + " active: " + active);
        // When inactive, the event is reported as consumed and never reaches the base class.
        return !active || super.dispatchKeyEvent(ev);
    }

    @Override
    protected void onEvent(String event, long uid, Intent intent) {
        // An inactive fragment drops every event before the base class sees it.
        if (!active)
            return;
        super.onEvent(event, uid, intent);
        switch (event) {
            case "inputKey": {
                KeyView key = (KeyView) intent.getSerializableExtra("obj");
                if (key == null) break;
                // Key code 67 removes the last character; on an empty value nothing changes, but
                // showValue still redraws.
                if (key.code == 67) {
                    if(!value.isEmpty())
                        value = value.substring(0, value.length() - 1);
                }
                else if (value.length() < max) {
                    // A nonzero uid upper-cases the key text. Multi-character key text can
                    // overshoot, e.g. max 4, value "123", key "45" gives "12345" (length 5), and
                    // the value stays "123".
                    String n = value + (uid != 0 ? key.showValue().toUpperCase() : key.showValue());
                    if(n.length() <= max)
                        value = n;
                    Log.i(TAG, "value:" + value);
                } else break;
                showValue();
                break;
            }
            case "longKeyPress":
            case "longInputKey": {
                KeyView key = (KeyView) intent.getSerializableExtra("obj");
                // A long press on key 67 clears the whole value and sends shift_up.
                if (key != null && key.code == 67) {
                    value = "";
                    showValue();
                    action("shift_up", 0);
                }
                break;
            }
            case "voice_input_value": {
                Name name = (Name) intent.getSerializableExtra("obj");
                if (name != null) {
                    // Voice input replaces the whole value with no check against max.
                    value = name.name;
                    showValue();
                }
                break;
            }
            // Moves focus out of the keyboard, to send if it is enabled, otherwise to exit.
            case "keyboard_down":
                if(payButton.isEnabled())
                    payButton.requestFocus();
                else
                    exitButton.requestFocus();
                break;
        }
    }

    public String getValue() {
        return value;
    }

    public String getFormatValue() {
        // nShowValue is null until showValue or enabler has run.
        return nShowValue.toString();
    }

    public void setValue(String val) {
        value = val;
    }

    /**
     * Keeps only ASCII digits of the formatted text, e.g. "(12) 3" gives "123"; needs nShowValue
     * set.
     */
    public String getFullValue() {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < nShowValue.length(); ++i) {
            char ch = nShowValue.charAt(i);
            if ('0' <= ch && ch <= '9')
                b.append(ch);
        }
        return b.toString();
    }

    public void setAlign(int i) {
        align = i;
    }

    public String showTextValue() {
        // With positive align the value is left-padded with chr up to max, e.g. max 4, value "7",
        // chr "0" gives "0007"; a value at or over max gets no padding.
        if (align > 0) {
            StringBuilder b = new StringBuilder();
            for (int i = 0; i < max - value.length(); ++i)
                b.append(chr);
            return b.append(value).toString();
        } else
            return value;
    }

    public void setChr(String str) {
        chr = str;
    }


    public void showValue() {
        if (!active)
            return;
        if (getActivity() == null)
            return;
        // Trace for mask "(00) 00", chr "0", value "123": b1 becomes "(12) 30" and nShowValue
        // becomes "(12) 3". Literal characters enter nShowValue only while input remains, and
        // unfilled placeholders stay in the preview.
        nShowValue = new StringBuilder();

        // Deliberately shadows the field so the padded text is laid into the mask, while the
        // length checks below use the raw field through this.value.
        String value = this.showTextValue();
        int n = 0;
        StringBuilder b1 = new StringBuilder();
        // Fill mask placeholders with entered characters; b1 holds the full mask preview
        for (int i = 0; i < mask.length(); ++i) {
            char ch = mask.charAt(i);
            if (ch == '*')
                ch = '0';
            if (mask.startsWith(chr, i)) {
                if (value.length() > n) {
                    b1.append(value.charAt(n));
                    nShowValue.append(value.charAt(n));
                    ++n;
                } else
                    b1.append(ch);
            } else {
                b1.append(ch);
                if (value.length() > n)
                    nShowValue.append(ch);
            }
        }

        valueView.setText(nShowValue.toString());
        if (placeHolder != null)
            placeHolder.setText(b1.toString());

        // l means exactly full, which also relabels and focuses the button; l1 is the same range
        // test as accept().
        boolean l = this.value.length() == max;
        boolean l1 = this.value.length() <= max && this.value.length() >= min;

        // enableAccept can enable sending regardless of length.
        payButton.setEnabled(l1 || enableAccept);
        if (l) {
            payButton.setText(R.string.button_continue);
            payButton.requestFocus();
        }
        if(placeHolder != null) {
            // Measures the preview with unspecified specs and gives the value view the same width,
            // so typed text lines up with the full mask.
            placeHolder.measure(0, 0);
            valueView.getLayoutParams().width = placeHolder.getMeasuredWidth();
        }
    }

    public void setEnableAccept(boolean state) {
        enableAccept = state;
        // Re-evaluates immediately with the current value instead of waiting for the next
        // showValue.
        payButton.setEnabled(accept() || enableAccept);
    }

    public boolean accept() {
        // True when the raw length lies in [min, max]; with both 0 only an empty value passes.
        return this.value.length() <= max && this.value.length() >= min;
    }

    /**
     * EditText fallback: counts digits in the field text and enables send only at exactly max,
     * ignoring min and enableAccept. nShowValue becomes the raw field text.
     */
    protected void enabler() {
        String val;
        nShowValue = new StringBuilder();
        val = valueView.getText().toString();
        int n = 0;
        for (int i = 0; i < val.length(); ++i) {
            nShowValue.append(val.charAt(i));
            if ('0' <= (val.charAt(i)) && (val.charAt(i)) <= '9') {
                Log.i(TAG, "ch:" + val.charAt(i));
                n++;
            }
        }
        boolean state = n == max;
        Log.i(TAG, "enabler:" + nShowValue + " state: " + state + " max: " + max + " len:" + n);
        payButton.setEnabled(state);
        if (state)
            payButton.requestFocus();
    }
}
