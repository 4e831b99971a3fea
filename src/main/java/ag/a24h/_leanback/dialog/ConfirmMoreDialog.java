/*
 * Extends the confirm dialog with a third outcome and a product block. bindViews maps the larger
 * layout onto the parent's fields and wires the extra buttons. apply() fills the block from the
 * messages map after the parent's pass.
 */
package ag.a24h._leanback.dialog;

import ag.a24h.common.EventsHandler;
import ag.a24h.databinding.DialogConfirmMoreBinding;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.util.Map;

/**
 * Confirm with a third button, "more" (layout dialog_confirm_more), and an optional product
 * info block (setMessages: product_title, distribution_type, distribution_info).
 */
public class ConfirmMoreDialog extends ConfirmDialog {
    protected final String moreText;
    protected Button buttonMore;
    protected View infoView, btnClose;
    protected TextView productTitle, productInfo;
    private Map<String, String> messages;

    public ConfirmMoreDialog(EventsHandler activity, String title, String message, String ok, String more,
                             String cancel, ConfirmMoreAction action) {
        super(activity, title, message, ok, cancel, action);
        this.moreText = more;
    }

    @Override
    protected View bindViews() {
        DialogConfirmMoreBinding b = DialogConfirmMoreBinding.inflate(getLayoutInflater());
        titleView = b.title;
        descriptionView = b.description;
        buttonOk = b.buttonOk;
        // This layout's close button serves as the cancel button, so the parent's cancel handling
        // and visibility rule apply to it.
        buttonCancel = b.buttonClose;
        buttonMore = b.buttonMore;
        buttonsView = b.buttons;
        contentView = b.content;
        loaderView = b.loader;
        errorView = b.error;
        okView = b.ok;
        dialogFrame = b.dialog;
        infoView = b.info;
        productTitle = b.productTitle;
        productInfo = b.productInfo;
        btnClose = b.btnClose;
        buttonMore.setText(moreText == null ? "" : moreText);
        buttonMore.setVisibility(moreText == null || moreText.isEmpty() ? View.GONE : View.VISIBLE);
        buttonMore.setOnClickListener(v -> more());
        // The second close control goes through cancel(), like Back, so the fake-cancel and done
        // rules hold for it too.
        btnClose.setOnClickListener(v -> cancel());
        return b.getRoot();
    }

    protected void more() {
        if (done) return;
        done = true;
        dismiss();
        // onMore is sent only when the action implements ConfirmMoreAction; any other action gets
        // no call, but the dialog still closes.
        if (confirmAction instanceof ConfirmMoreAction) ((ConfirmMoreAction) confirmAction).onMore();
    }

    public void setMessages(Map<String, String> messages) {
        this.messages = messages;
        apply();
    }

    @Override
    protected void apply() {
        super.apply();
        // The parent's early return before the views exist does not stop this override, so the
        // check is repeated here.
        if (root == null) return;
        String t = messages == null ? null : messages.get("product_title");
        String type = messages == null ? null : messages.get("distribution_type");
        String info = messages == null ? null : messages.get("distribution_info");
        StringBuilder text = new StringBuilder();
        if (type != null && !type.isEmpty()) text.append(type);
        // Type and info are joined with a line break only when both are present, so "Rent" and "48
        // hours" give two lines.
        if (info != null && !info.isEmpty()) text.append(text.length() > 0 ? "\n" : "").append(info);
        productTitle.setText(t == null ? "" : t);
        productInfo.setText(text);
        // The block is hidden when both the title and the joined text are empty.
        infoView.setVisibility((t == null || t.isEmpty()) && text.length() == 0 ? View.GONE : View.VISIBLE);
    }
}
