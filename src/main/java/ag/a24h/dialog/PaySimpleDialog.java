package ag.a24h.dialog;

import ag.a24h.R;
import ag.a24h.common.EventsHandler;

import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;

/**
 * The small payment dialogs drawn from dialog_pay_simple: full screen on the menu colour, with a
 * close button (pay_cancel) and an optional ok button (pay_ok).
 */
public class PaySimpleDialog extends EventDialog {

    public PaySimpleDialog(EventsHandler activity) {
        super(activity);
    }

    protected void setPaySimpleContent() {
        setContentView(R.layout.dialog_pay_simple);
        Window window = getWindow();
        if (window != null) {
            window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
            window.setBackgroundDrawableResource(R.color.MenuDialogThemeColor);
        }
    }

    /** The close button with its text; it cancels the dialog. */
    protected Button closeButton(int text) {
        Button close = findViewById(R.id.pay_cancel);
        close.setText(text);
        close.setOnClickListener(v -> cancel());
        return close;
    }

    /** Shows the ok button with its text and click. */
    protected Button okButton(int text, View.OnClickListener click) {
        Button ok = findViewById(R.id.pay_ok);
        ok.setVisibility(View.VISIBLE);
        ok.setText(text);
        ok.setOnClickListener(click);
        return ok;
    }
}
