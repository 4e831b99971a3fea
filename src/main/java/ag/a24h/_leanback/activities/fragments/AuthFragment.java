/*
 * Runs a two-step phone login with two PhoneFragment keypads, only one of which is visible and
 * active at a time. onViewCreated sets the phone mask, using the provider's mask when it uses '*'
 * and otherwise a resource mask, plus a four-digit code mask. It then commits both child fragments
 * and schedules step(false). sendPhone asks the server for a code, resizes the code mask to the
 * length the server reports and starts the resend countdown. sendCode sends the phone and code,
 * then waits for AuthManager.signed before running onSigned or the default action. The busy flag
 * keeps one request in flight, and the back key and the remote's digit keys are routed to the
 * active step.
 */
package ag.a24h._leanback.activities.fragments;

import ag.a24h.Managers.AuthManager;
import ag.a24h.R;
import ag.a24h.api.Message;
import ag.a24h.api.Users;
import ag.a24h.common.Base24hFragment;
import ag.a24h.databinding.FragmentAuthBinding;
import ag.common.tools.GlobalVar;
import ag.common.tools.WinTools;
import ag.counters.Metrics;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The login screen: the phone number (PhoneFragment in phone_container), then the code the server
 * sent (PhoneFragment in code_container) with its resend timer. A right code signs in and the
 * launcher goes on ("check_update"); errors show the server's message in messageText.
 */
public class AuthFragment extends Base24hFragment {
    protected FragmentAuthBinding binding;
    protected PhoneFragment phoneFragment;
    protected PhoneFragment codeFragment;
    protected String phone = "";
    /**
     * True while the code keypad is shown. It decides what phone_send and phone_cancel do and
     * which keypad receives digit keys.
     */
    protected boolean codeStep = false;
    /**
     * Set while a phone or code request is out. sendPhone and sendCode return at once while it is
     * true, so repeated presses send one request.
     */
    protected boolean busy = false;
    /**
     * Seconds left before the code can be resent; tick counts it down.
     */
    protected int retry = 0;
    protected final Handler handler = new Handler(Looper.getMainLooper());
    protected Runnable onSigned;

    /** What runs after a sign-in (default: the launcher goes on with "check_update"). */
    public void setOnSigned(Runnable onSigned) {
        this.onSigned = onSigned;
    }

    public boolean isCodeStep() {
        return codeStep;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        binding = FragmentAuthBinding.inflate(inflater, container, false);
        mMainView = binding.getRoot();
        init();
        binding.sendOk.setVisibility(View.GONE);
        binding.settingsContainer.setVisibility(View.GONE);
        binding.messageText.setText("");
        return mMainView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        phoneFragment = new PhoneFragment();
        codeFragment = new PhoneFragment();
        String mask = Users.network != null && Users.network.provider != null ? Users.network.provider.phoneMask : null;
        // A provider mask is used only when it contains '*', with '*' as its placeholder. Any
        // other or missing mask falls back to the resource mask.
        if (mask != null && mask.contains("*")) {
            phoneFragment.setChr("*");
        } else {
            mask = getString(R.string.phone_mask_show);
        }
        phoneFragment.setMask(mask);
        phoneFragment.setTitleView(getString(R.string.auth_phone_title), getString(R.string.auth_phone_description));
        codeFragment.setMask("0000");
        codeFragment.setMinMax();
        codeFragment.setTitleView(getString(R.string.auth_code_title), "");
        // commitNow adds both keypads synchronously, so they exist when step runs. Their keyboards
        // may still be missing, which step checks.
        getChildFragmentManager().beginTransaction()
                .replace(R.id.phone_container, phoneFragment)
                .replace(R.id.code_container, codeFragment)
                .commitNow();
        Metrics.pageIndex("login_phone");
        // Posted rather than called, so step runs on a later pass of the main loop.
        handler.post(() -> step(false));
    }

    /** Shows the phone step (false) or the code step (true) once the keyboards are ready. */
    protected void step(boolean code) {
        codeStep = code;
        binding.phoneContainer.setVisibility(code ? View.GONE : View.VISIBLE);
        binding.codeContainer.setVisibility(code ? View.VISIBLE : View.GONE);
        // Until both keypads have a keyboard view, step retries every 50 ms. The retry reads
        // codeStep, so the most recently requested step wins.
        if (!ready(phoneFragment) || !ready(codeFragment)) {
            handler.postDelayed(() -> step(codeStep), 50);
            return;
        }
        // Going back to the phone step resets its title. Then the hidden keypad is deactivated
        // before the visible one is activated.
        if (!code)
            phoneFragment.setTitleView(getString(R.string.auth_phone_title), getString(R.string.auth_phone_description));
        (code ? phoneFragment : codeFragment).setActive(false, false);
        (code ? codeFragment : phoneFragment).setActive(true, true);
    }

    private static boolean ready(PhoneFragment f) {
        // Ready means the keypad is attached and its keyboard fragment has a view.
        return f.isAdded() && f.keyboardFragment != null && f.keyboardFragment.getView() != null;
    }

    public void showMessage(String text) {
        if (binding != null) binding.messageText.setText(text == null ? "" : text);
    }

    protected void showError(Message message) {
        String text = message == null ? null : message.getMessage();
        // A missing or empty server message falls back to the generic network error text.
        showMessage(text == null || text.isEmpty() ? getString(R.string.error_network) : text);
    }

    @Override
    protected void onEvent(String event, long value, Intent intent) {
        super.onEvent(event, value, intent);
        switch (event) {
            case "phone_send":
                if (codeStep) sendCode();
                else sendPhone();
                break;
            case "phone_cancel":
                // Cancel on the code step stops the countdown and returns to the phone step. On
                // the phone step it skips sign-in when guests are allowed and otherwise asks to
                // exit.
                if (codeStep) {
                    stopTimer();
                    showMessage("");
                    step(false);
                } else if (Users.isAllowGuest()) {
                    action("skip_register", 0);
                } else {
                    WinTools.exitConfirm("login");
                }
                break;
        }
    }

    protected void sendPhone() {
        if (busy) return;
        String digits = phoneFragment.getValue();
        // The number needs accept() to pass and as many digits as the mask's max, so a 10-digit
        // mask rejects 9 digits.
        if (digits == null || !phoneFragment.accept() || digits.length() < phoneFragment.max) {
            showMessage(getString(R.string.auth_phone_empty));
            return;
        }
        phone = phoneFragment.getFullValue();
        busy = true;
        showMessage("");
        AuthManager.sendPhone(phone, new AuthManager.PhoneLoader() {
            @Override
            public void onLoad(AuthManager.PhoneResult result) {
                busy = false;
                // busy is cleared before the isAdded check, so a reply that arrives after the view
                // is gone does not block later sends.
                if (!isAdded()) return;
                Metrics.event("phone_send", 0);
                // The code mask is rebuilt with one '0' per digit the server reports, so
                // codeLength 6 gives "000000". A codeLength of 0 keeps the current mask.
                if (result.codeLength > 0) {
                    StringBuilder m = new StringBuilder();
                    for (int i = 0; i < result.codeLength; i++) m.append('0');
                    codeFragment.setMask(m.toString());
                    codeFragment.setMinMax();
                }
                codeFragment.setValue("");
                codeFragment.setTitleView(getString(R.string.auth_code_title), getString(R.string.auth_code_description, phoneFragment.getFormatValue()));
                // A retry of 0 or less from the server falls back to a 60-second countdown.
                startTimer(result.retry > 0 ? result.retry : 60);
                step(true);
            }

            @Override
            public void onError(int code, Message message) {
                busy = false;
                if (isAdded()) showError(message);
            }
        });
    }

    protected void sendCode() {
        if (busy) return;
        String code = codeFragment.getValue();
        if (code == null || code.isEmpty()) {
            showMessage(getString(R.string.auth_code_empty));
            return;
        }
        busy = true;
        showMessage("");
        AuthManager.sendCode(phone, code, new AuthManager.TokenLoader() {
            @Override
            public void onLoad(AuthManager.Token token) {
                GlobalVar.GlobalVars().setPrefStr("phone24h", phone);
                Metrics.event(token.isNew ? "register" : "login", 0);
                // busy stays set until signed reports back, so no second code is sent while
                // sign-in finishes. A failed sign-in leaves the screen as it is.
                AuthManager.signed(success -> {
                    busy = false;
                    stopTimer();
                    if (!success) return;
                    if (onSigned != null) onSigned.run();
                    else GlobalVar.GlobalVars().action("check_update", 0);
                });
            }

            @Override
            public void onError(int code, Message message) {
                busy = false;
                if (!isAdded()) return;
                // A wrong code clears the entry so the user types it fresh.
                codeFragment.setValue("");
                codeFragment.showValue();
                showError(message);
            }
        });
    }

    protected final Runnable tick = new Runnable() {
        @Override
        public void run() {
            TextView view = codeFragment == null || codeFragment.getView() == null ? null : codeFragment.getCodeRetry();
            if (view == null) return;
            // While seconds remain, each tick shows the count, keeps the line unclickable and
            // reposts itself one second later. At zero the line becomes a focusable resend button
            // that calls sendPhone again.
            if (retry > 0) {
                view.setText(getString(R.string.auth_code_retry, retry));
                view.setOnClickListener(null);
                view.setFocusable(false);
                retry--;
                handler.postDelayed(this, 1000);
            } else {
                view.setText(R.string.auth_code_resend);
                view.setFocusable(true);
                view.setOnClickListener(v -> sendPhone());
            }
        }
    };

    protected void startTimer(int seconds) {
        retry = seconds;
        // Removing the pending tick first keeps a single countdown running when the code is
        // resent.
        handler.removeCallbacks(tick);
        handler.post(tick);
    }

    protected void stopTimer() {
        handler.removeCallbacks(tick);
    }

    @Override
    public void onDestroyView() {
        stopTimer();
        // Clears every pending post, including step retries, so nothing touches the binding after
        // the view is gone.
        handler.removeCallbacksAndMessages(null);
        super.onDestroyView();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (event.getAction() == KeyEvent.ACTION_DOWN && GlobalVar.isBack(event)) {
            action("phone_cancel", 0);
            return true;
        }
        // the remote's digits type on the active step's keyboard
        int code = event.getKeyCode();
        PhoneFragment active = codeStep ? codeFragment : phoneFragment;
        // Digit keys go to the active keypad's keyboard. A key-up is always reported as handled; a
        // key-down is handled only if the keyboard takes it.
        if (code >= KeyEvent.KEYCODE_0 && code <= KeyEvent.KEYCODE_9 && active != null && active.keyboardFragment != null)
            return active.keyboardFragment.dispatchKeyEvent(event) || event.getAction() != KeyEvent.ACTION_DOWN;
        // Other keys are not consumed here.
        return false;
    }
}
