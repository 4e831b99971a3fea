/*
 * Dialog for typing a profile name with an on-screen keyboard fragment, long-press delete and
 * voice input. All of these arrive as events in onEvent and edit the value string. After each
 * change, showValue redraws the name and changeShift turns the keyboard's shift on only while the
 * name is empty. Next saves the name to the profile when one is set, or just closes so the caller
 * reads getValue. show and dismiss maintain a static showing flag and the startTime used to drop
 * early clicks and key presses.
 */
package ag.a24h.dialog;

import ag.a24h.R;
import ag.a24h.api.Message;
import ag.a24h.api.Profiles;
import ag.a24h.api.models.system.Name;
import ag.a24h.common.EventsActivity;
import ag.a24h.widgets.keyboard.KeyView;
import ag.a24h.widgets.keyboard.KeyboardFragment;
import ag.common.tools.GlobalVar;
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
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

public class ChangeNameDialog extends EventDialog {

    private static final String TAG = "ChangeNameDialog";
    protected boolean cancel = false;

    protected Button btnNext;

    protected TextView placeholder;
    protected TextView valueView;

    protected KeyboardFragment keyboardFragment;
    public static long change_name = 0;

    private long startTime = 0;

    /**
     * The flag is static, so it reflects whichever name dialog was last shown or dismissed, across
     * all instances.
     */
    public static boolean IsShowNaw() {
        return isShowNaw;
    }

    protected static boolean isShowNaw = false;

    /**
     * Must be set before the first show, because onCreate reads it for the button label and the
     * starting name.
     */
    protected Profiles profile;
    protected String metrics_key;
    protected boolean showNew;

    public ChangeNameDialog(String metrics_key, EventsActivity activity, boolean showNew) {
        super(activity);
        this.metrics_key = metrics_key;
        this.showNew = showNew;
    }

    public void setProfile(Profiles profile) {
        this.profile = profile;
    }

    @Override
    public boolean isCancel() {
        return cancel;
    }

    protected String value = "";

    /**
     * Makes add_char reported at most once per dialog instance; it is never reset.
     */
    protected boolean addChar = false;
    protected long lastPress = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (showNew) {
            Metrics.pageIndex(metrics_key + "_name");
        }
        setContentView(R.layout.dialog_change_name);
        // Any cancellation reported through the dialog interface also sets the flag, so isCancel
        // is true however the dialog was cancelled.
        setOnCancelListener(dialogInterface -> cancel = true);

        Window window = getWindow();
        if (window != null) {
            window.setLayout(WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.MATCH_PARENT);
            window.setBackgroundDrawableResource(R.color.MenuDialogThemeColor);
        }

        btnNext = findViewById(R.id.btnNext);
        placeholder = findViewById(R.id.placeholder);
        valueView = findViewById(R.id.value);
        btnNext.setText(activity.getActivity().getString(
                profile == null
                        ? R.string.button_continue : R.string.button_save));

        if (profile != null) {
            value = profile.name;
        }

        findViewById(R.id.btnExit).setOnClickListener(v -> cancel());
        // An up press on either button makes Exit unfocusable, so focus moving up cannot land on
        // it. The keyboard_down event makes Exit focusable again and focuses Next.
        btnNext.setOnKeyListener((v, keyCode, event) -> {
            if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_UP) {
                findViewById(R.id.btnExit).setFocusable(false);
            }
            return false;
        });

        findViewById(R.id.btnExit).setOnKeyListener((v, keyCode, event) -> {
            if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_UP) {
                findViewById(R.id.btnExit).setFocusable(false);
            }
            return false;
        });

        // Clicks within 200 ms of startTime, which show and dismiss set, are dropped. With a
        // profile the name is saved and the dialog closes only on success, otherwise the error is
        // shown. Without a profile it just closes.
        btnNext.setOnClickListener(v -> {
            long now = System.currentTimeMillis();
            if ((now - startTime) < 200) {
                return;
            }
            if (profile != null) {
                profile.changeName(value, new Profiles.LoadProfile() {
                    @Override
                    public void onLoad(Profiles results) {
                        dismiss();
                    }

                    @Override
                    public void onError(int code, Message error) {
                        GlobalVar.GlobalVars().error(error, 2);
                    }
                });
            } else {
                dismiss();
            }
        });

        // The keyboard fragment lives in the activity layout; its title is set here, and
        // changeShift drives its shift state later.
        FragmentManager fragmentManager = ((EventsActivity) getActivity()).getSupportFragmentManager();
        Fragment fragment = fragmentManager.findFragmentById(R.id.keyboard);
        if (fragment instanceof KeyboardFragment) {
            keyboardFragment = (KeyboardFragment) fragment;
            keyboardFragment.setTitle(WinTools.getString(R.string.profile_name));
        }
        Log.i(TAG, "ChangeNameDialog: " + value);
        showValue();
        changeShift();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            Log.i(TAG, "keyCode:" + event.getKeyCode());
            long now = System.currentTimeMillis();
            // Only down events are swallowed; for example a press 300 ms after show is ignored,
            // one at 600 ms is dispatched, and up events always pass.
            if ((now - startTime) < 500) {
                return true;// скипаем попытки быстрого закрытия после открытия
            }
        }

        if (super.dispatchKeyEvent(event)) {
            return true;
        }
        return false;
    }


    public void setValue(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    @Override
    protected void onEvent(String action, long timer, Intent intent) {
        super.onEvent(action, timer, intent);

        switch (action) {
            case "stop_say":
                showValue();
                break;
            // During voice input the value is hidden behind a prompt in the placeholder; stop_say
            // or a recognised name restores it through showValue.
            case "start_say_begin":
                placeholder.setVisibility(View.VISIBLE);
                placeholder.setText(R.string.search_say_bigin);
                valueView.setVisibility(View.GONE);
                break;
            case "start_say":
                placeholder.setVisibility(View.VISIBLE);
                placeholder.setText(R.string.search_say);
                valueView.setVisibility(View.GONE);
                break;
            case "voice_input_value":
                Name voice = (Name) intent.getSerializableExtra("obj");
                if (voice != null) {
                    value = voice.name;
                    showValue();
                    changeShift();
                }
                break;
            // A long press on delete clears the whole name, and shift turns back on for the next
            // first letter.
            case "longInputKey":
                final KeyView key = (KeyView) intent.getSerializableExtra("obj");
                if (key != null && key.code == KeyEvent.KEYCODE_DEL) {
                    value = "";
                    showValue();
                    changeShift();
                }
                break;
            case "inputKey":
                // lastPress moves only when an event is accepted, so with presses at 0, 30 and 60
                // ms the one at 30 is dropped and the one at 60 is kept.
                long now = System.currentTimeMillis();
                if ((now - lastPress) < 50) {
                    return;
                }
                lastPress = System.currentTimeMillis();
                // ignore key events that arrive too quickly one after another

                final KeyView key1 = (KeyView) intent.getSerializableExtra("obj");
                if (key1 != null) {
                    if (key1.code == KeyEvent.KEYCODE_DEL) {
                        if (value.length() > 0) {
                            value = value.substring(0, value.length() - 1);
                            changeShift();
                        }
                    } else {
                        // With shift on, the key text is upper-cased. New text must be shorter
                        // than 64, so a name holds at most 63 characters.
                        String n_value = value + (keyboardFragment.getShift() ? key1.showValue().toUpperCase() : key1.showValue());
                        if (n_value.length() < 64) {
                            if (!addChar) {
                                addChar = true;
                                Metrics.eventUnique("add_char");
                            }
                            value = n_value;
                            changeShift();
                        }
                    }
                    showValue();
                }
                break;
            case "keyboard_down":
                findViewById(R.id.btnExit).setFocusable(true);
                findViewById(R.id.btnNext).requestFocus();
                break;
        }
    }


    /**
     * Callers run this after every change to the value, so clearing the name, whether by delete or
     * long press, turns shift back on.
     */
    protected void changeShift() {
        if (value.length() > 0) {
            keyboardFragment.setShift(false);
        } else {
            keyboardFragment.setShift(true);
        }
    }

    @Override
    public void cancel() {
        cancel = true;
        super.cancel();
    }

    @Override
    public void show() {
        startTime = System.currentTimeMillis();
        isShowNaw = true;
        cancel = false;
        super.show();
    }

    /**
     * Always shows the value view, even for an empty name, and never brings the placeholder back.
     */
    protected void showValue() {
        if (placeholder != null) {
            placeholder.setVisibility(View.GONE);
        }
        if (valueView != null) {
            valueView.setVisibility(View.VISIBLE);
            valueView.setText(value);
        }
    }

    /**
     * Clears the shared showing flag, restarts the guard timer and removes the activity's keyboard
     * fragment so it does not outlive the dialog.
     */
    @Override
    public void dismiss() {
        isShowNaw = false;
        startTime = System.currentTimeMillis();
        if (getActivity() != null) {
            FragmentManager fragmentManager = ((EventsActivity) getActivity()).getSupportFragmentManager();
            Fragment fragment = fragmentManager.findFragmentById(R.id.keyboard);
            if (fragment != null) {
                FragmentTransaction transaction = fragmentManager.beginTransaction();
                transaction.remove(fragment);
                transaction.commitAllowingStateLoss();
            }
        }
        super.dismiss();
    }
}
