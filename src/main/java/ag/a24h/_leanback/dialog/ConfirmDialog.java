/*
 * Drives a confirm dialog whose state is kept in fields and pushed into the views by apply().
 * apply() does nothing before onCreate and runs again there, so setters may be called before or
 * after show(). bindViews supplies the view fields, which lets a subclass swap in its own layout.
 * The done flag lets only the first of ok, the cancel button, Back or more reach the
 * ConfirmAction; show() resets it.
 */
package ag.a24h._leanback.dialog;

import ag.a24h.R;
import ag.a24h.common.EventsHandler;
import ag.a24h.databinding.DialogConfirmVirticalBinding;
import ag.common.tools.GlobalVar;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

/**
 * Title, message and up to two buttons (layout dialog_confirm_virtical). Ok runs onAccept (or the
 * click listener, which then keeps the dialog open, e.g. to show loader()); the cancel button or
 * Back runs onCancel. With fake cancel, Back while loading only closes the dialog.
 */
public class ConfirmDialog extends BaseDialog {
    protected final String title, message, okText, cancelText;
    protected final ConfirmAction confirmAction;
    protected View root, dialogFrame, buttonsView, contentView, loaderView, errorView, okView;
    protected TextView titleView, descriptionView;
    protected Button buttonOk, buttonCancel;
    private View.OnClickListener onClickListener;
    private Map<Integer, Integer> colorMaps;
    private Map<Integer, Drawable> drawableMaps;
    protected boolean done;
    private boolean showError, showErrorTitle, fakeCancel, focusCancel, load;
    private boolean dialogVisible = true, showButtonCancel = true;
    private int width;

    public ConfirmDialog(EventsHandler activity, String title, String message, String ok, String cancel,
                         ConfirmAction action) {
        super(activity);
        this.title = title;
        this.message = message;
        this.okText = ok;
        this.cancelText = cancel;
        this.confirmAction = action;
    }

    /** Inflates the layout and sets the view fields; ConfirmMoreDialog uses its own layout. */
    protected View bindViews() {
        DialogConfirmVirticalBinding b = DialogConfirmVirticalBinding.inflate(getLayoutInflater());
        titleView = b.title;
        descriptionView = b.description;
        buttonOk = b.buttonOk;
        buttonCancel = b.buttonCancel;
        buttonsView = b.buttons;
        contentView = b.content;
        loaderView = b.loader;
        errorView = b.error;
        okView = b.ok;
        dialogFrame = b.dialog;
        return b.getRoot();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        root = bindViews();
        setContentView(root);
        initWindow();
        titleView.setText(title == null ? "" : title);
        descriptionView.setText(message == null ? "" : message);
        // A null or empty message removes the description entirely, so the title and buttons close
        // up.
        descriptionView.setVisibility(message == null || message.isEmpty() ? View.GONE : View.VISIBLE);
        buttonOk.setText(okText == null ? getContext().getString(R.string.dialog_ok) : okText);
        // A click listener replaces ok's behaviour completely: accept() is not called and the
        // dialog stays open until the listener ends it.
        buttonOk.setOnClickListener(v -> {
            if (onClickListener != null) onClickListener.onClick(v);
            else accept();
        });
        // Each use of buttonCancel is guarded against null.
        if (buttonCancel != null) {
            buttonCancel.setText(cancelText == null ? "" : cancelText);
            buttonCancel.setOnClickListener(v -> onCancelButton());
        }
        okView.setVisibility(View.GONE);
        loaderView.setVisibility(View.GONE);
        apply();
    }

    protected void apply() {
        if (root == null) return;
        errorView.setVisibility(showError || showErrorTitle ? View.VISIBLE : View.GONE);
        titleView.setVisibility(title == null || title.isEmpty() ? View.GONE : View.VISIBLE);
        if (buttonCancel != null)
            buttonCancel.setVisibility(showButtonCancel && cancelText != null && !cancelText.isEmpty() ? View.VISIBLE : View.GONE);
        if (colorMaps != null)
            for (Map.Entry<Integer, Integer> e : colorMaps.entrySet()) {
                View v = root.findViewById(e.getKey());
                // Colours apply only to TextView ids, which include buttons since Button is a
                // TextView. Ids not found in this layout are skipped.
                if (v instanceof TextView) ((TextView) v).setTextColor(e.getValue());
            }
        if (drawableMaps != null)
            for (Map.Entry<Integer, Drawable> e : drawableMaps.entrySet()) {
                View v = root.findViewById(e.getKey());
                if (v != null) v.setBackground(e.getValue());
            }
        if (width > 0) {
            ViewGroup.LayoutParams p = dialogFrame.getLayoutParams();
            if (p != null) {
                // The width is given in unscaled points and scaled here; zero or less keeps the
                // layout's own width.
                p.width = GlobalVar.scaleVal(width);
                dialogFrame.setLayoutParams(p);
            }
        }
        // INVISIBLE rather than GONE hides the dialog but keeps its size.
        root.setVisibility(dialogVisible ? View.VISIBLE : View.INVISIBLE);
        if (load) {
            // While loading, the loader takes the place of the buttons and the message.
            loaderView.setVisibility(View.VISIBLE);
            buttonsView.setVisibility(View.GONE);
            contentView.setVisibility(View.GONE);
        }
    }

    @Override
    public void show() {
        // Resetting done lets a reopened dialog's buttons act again.
        done = false;
        super.show();
        // Initial focus goes to cancel only when requested and when that button is visible;
        // otherwise it goes to ok. No focus is requested while loading.
        Button focus = focusCancel && buttonCancel != null && buttonCancel.getVisibility() == View.VISIBLE ? buttonCancel : buttonOk;
        if (focus != null && !load) focus.requestFocus();
    }

    public ConfirmDialog showConfirm() {
        show();
        return this;
    }

    public ConfirmDialog showDialog() {
        show();
        return this;
    }

    protected void accept() {
        // dismiss() runs before the callback, so a callback that opens another dialog does so
        // while this one is already closing.
        if (done) return;
        done = true;
        dismiss();
        if (confirmAction != null) confirmAction.onAccept();
    }

    protected void onCancelButton() {
        if (done) return;
        done = true;
        dismiss();
        if (confirmAction != null) confirmAction.onCancel();
    }

    @Override
    public void cancel() {
        // silent is read before super.cancel(). With fake cancel during loading, Back only closes
        // the dialog and no onCancel is sent; done likewise stops onCancel when a button has
        // already ended the dialog.
        boolean silent = load && fakeCancel;
        super.cancel();
        if (done || silent) return;
        done = true;
        if (confirmAction != null) confirmAction.onCancel();
    }

    /** Swaps the buttons for the loader while the accepted action runs. */
    public void loader() {
        load = true;
        apply();
    }

    public boolean isLoad() {
        return load;
    }

    public void setOnClickListener(View.OnClickListener listener) {
        this.onClickListener = listener;
    }

    public ConfirmDialog setColorMaps(HashMap<Integer, Integer> map) {
        colorMaps = map;
        apply();
        return this;
    }

    /** Backgrounds by view id (e.g. the buttons). */
    public ConfirmDialog setDrawableMaps(HashMap<Integer, Drawable> map) {
        drawableMaps = map;
        apply();
        return this;
    }

    /** true: the action (ok) button has the first focus; false: the cancel button. */
    public ConfirmDialog setActionSelect(boolean select) {
        // setActionSelect and setFocusCancel write the same flag with opposite sense, and the last
        // call wins. The flag is read only in show().
        focusCancel = !select;
        return this;
    }

    public ConfirmDialog setShowError(boolean show) {
        showError = show;
        apply();
        return this;
    }

    public ConfirmDialog setShowErrorTitle(boolean show) {
        showErrorTitle = show;
        apply();
        return this;
    }

    public void setFakeCancel(boolean fake) {
        fakeCancel = fake;
    }

    public void setDialogVisible(boolean visible) {
        dialogVisible = visible;
        apply();
    }

    public void setShowButtonCancel(boolean show) {
        showButtonCancel = show;
        apply();
    }

    public void setFocusCancel(boolean focus) {
        focusCancel = focus;
    }

    /** Width of the dialog frame in unscaled points. */
    public void setWidth(int width) {
        this.width = width;
        apply();
    }
}
