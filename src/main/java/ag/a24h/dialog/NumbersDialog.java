/*
 * Builds a keypad in code and keeps the entered digits in value. On-screen buttons and the
 * remote's 0–9 and DEL keys all go through press, which edits value, redraws it masked and submits
 * as soon as four digits are in. submit asks the Result: true, or no Result at all, marks the
 * dialog accepted, hides the slot 4 error and dismisses. false empties value for another try. run
 * attaches Result.onHide as the dismiss listener, so onHide runs on every close, accepted or
 * cancelled.
 */
package ag.a24h.dialog;

import ag.a24h.R;
import ag.a24h.common.EventsHandler;
import ag.common.tools.GlobalVar;
import ag.common.tools.WinTools;

import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.GridLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

/** Asks for a 4-digit code (parental code) with on-screen digits or the remote's number keys. */
public class NumbersDialog extends EventDialog {
    /**
     * This is both the digit count at which press submits by itself and the number of slots that
     * show draws.
     */
    public static final int LENGTH = 4;

    public interface Result {
        /** True accepts the code and closes the dialog; false clears it for another try. */
        boolean onSubmit(String value);

        void onHide();
    }

    protected final String title;
    protected final Result result;
    protected String value = "";
    protected TextView valueView;
    /**
     * Only a successful submit sets this; callers read it after the dialog closes.
     */
    protected boolean accepted = false;

    public NumbersDialog(EventsHandler activity, String title, Result result) {
        super(activity);
        this.title = title;
        this.result = result;
    }

    public static NumbersDialog run(EventsHandler activity, String title, Result result) {
        // A null activity falls back to the one WinTools reports.
        NumbersDialog dialog = new NumbersDialog(activity == null ? WinTools.getActivity() : activity, title, result);
        dialog.setOnDismissListener(d -> {
            if (result != null) result.onHide();
        });
        dialog.show();
        return dialog;
    }

    public boolean isAccepted() {
        return accepted;
    }

    public String getValue() {
        return value;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        LinearLayout root = new LinearLayout(getContext());
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER);
        root.setBackgroundColor(Color.argb(230, 0, 0, 0));
        TextView titleView = new TextView(getContext());
        titleView.setText(title == null ? "" : title);
        titleView.setTextColor(Color.WHITE);
        titleView.setTextSize(24);
        root.addView(titleView);
        valueView = new TextView(getContext());
        valueView.setId(R.id.value);
        valueView.setTextColor(Color.WHITE);
        valueView.setTextSize(32);
        root.addView(valueView);
        GridLayout grid = new GridLayout(getContext());
        grid.setColumnCount(3);
        // The grid fills row by row in three columns: 1 to 3, 4 to 6, 7 to 9, then backspace, 0
        // and OK.
        String[] keys = {"1", "2", "3", "4", "5", "6", "7", "8", "9", "<", "0", "OK"};
        for (String k : keys) {
            Button b = new Button(getContext());
            b.setFocusableInTouchMode(true);
            b.setText(k);
            b.setMinWidth(GlobalVar.scaleVal(80));
            b.setOnClickListener(v -> press(k));
            grid.addView(b);
        }
        root.addView(grid);
        setContentView(root);
        initWindow();
        // Draws four empty slots, "_ _ _ _", before any key is pressed.
        show(value);
    }

    protected void press(String key) {
        if ("<".equals(key)) {
            // Backspace on an empty value does nothing.
            if (!value.isEmpty()) value = value.substring(0, value.length() - 1);
        } else if ("OK".equals(key)) {
            // OK submits whatever has been entered, even fewer than four digits. It returns early
            // because submit itself redraws or dismisses.
            submit();
            return;
        } else if (value.length() < LENGTH) {
            value += key;
        }
        show(value);
        // For example, after 1, 2, 3 and 4 the value is "1234"; show draws four dots and submit
        // runs without OK being pressed.
        if (value.length() == LENGTH) submit();
    }

    protected void submit() {
        // With no Result, any input is accepted.
        if (result == null || result.onSubmit(value)) {
            accepted = true;
            GlobalVar.GlobalVars().hideError(4L);   // the callers' "Wrong PIN" of an earlier try (slot 4)
            dismiss();
        } else {
            value = "";
            show(value);
        }
    }

    protected void show(String v) {
        if (valueView == null) return;
        StringBuilder b = new StringBuilder();
        // Each entered digit becomes a filled dot and each free slot an underscore. For example,
        // value "12" becomes "● ● _ _" once trim removes the trailing space.
        for (int i = 0; i < LENGTH; i++) b.append(i < v.length() ? "\u25CF " : "_ ");
        valueView.setText(b.toString().trim());
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Only key-down events are handled, so each press counts once; other events go to super.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            int code = event.getKeyCode();
            if (code >= KeyEvent.KEYCODE_0 && code <= KeyEvent.KEYCODE_9) {
                // The key codes for 0 to 9 are consecutive, so subtracting KEYCODE_0 gives the
                // digit: KEYCODE_7 gives "7".
                press(String.valueOf(code - KeyEvent.KEYCODE_0));
                return true;
            }
            if (code == KeyEvent.KEYCODE_DEL) {
                press("<");
                return true;
            }
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    public View getMainView() {
        // The value text serves as the main view that focus() asks for when nothing in the dialog
        // has focus.
        return valueView;
    }
}
