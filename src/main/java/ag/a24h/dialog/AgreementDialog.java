/*
 * Shows an agreement page in the shared pay layout: the title comes from titleText, and a WebView
 * filling pay_content loads url. The buttons depend on accepted. cancel starts true, and only the
 * accept button sets it false before dismissing, so callers reading isCancel after the dialog
 * closes learn whether the user agreed. setAccepted and setUrl must be called before the dialog is
 * first shown for onCreate to use them; setTitle also updates the title view when it already
 * exists. Metrics records each button click and the page name, which is the prefix plus
 * "_agreement".
 */
package ag.a24h.dialog;

import ag.a24h.R;
import ag.a24h.common.EventsActivity;
import ag.counters.Metrics;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * Shows an agreement page. With setAccepted(true) it has an accept button, and only accepting
 * closes it as not cancelled.
 */
public class AgreementDialog extends PaySimpleDialog {

    protected boolean accepted = false;
    /**
     * Starts true, so every way of closing other than accept (the close button, Back, a dismiss
     * from code) reads as cancelled.
     */
    protected boolean cancel = true;
    protected String url;
    protected String prefix = "";
    protected String titleText = "";

    public AgreementDialog(EventsActivity activity) {
        super(activity);
    }

    /** Whether the user is asked to accept (else the page is only shown). */
    public void setAccepted(boolean accepted) {
        this.accepted = accepted;
    }

    public void setUrl(String url, String prefix) {
        this.url = url;
        // A null prefix becomes "", so the metrics page is "_agreement" rather than
        // "null_agreement".
        this.prefix = prefix == null ? "" : prefix;
    }

    public void setTitle(String title) {
        titleText = title == null ? "" : title;
        // Before onCreate there is no view to update; onCreate applies the stored titleText later.
        TextView view = findViewById(R.id.pay_title);
        if (view != null) view.setText(titleText);
    }

    @Override
    public boolean isCancel() {
        return cancel;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setPaySimpleContent();
        ((TextView) findViewById(R.id.pay_title)).setText(titleText);
        FrameLayout content = findViewById(R.id.pay_content);
        content.setVisibility(View.VISIBLE);
        WebView web = new WebView(getContext());
        // A plain WebViewClient keeps link navigation inside this WebView.
        web.setWebViewClient(new WebViewClient());
        // The page is not focusable, so the remote's focus stays on the buttons.
        web.setFocusable(false);
        content.addView(web, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // With no URL the content area stays blank.
        if (url != null && !url.isEmpty()) web.loadUrl(url);

        Button close = findViewById(R.id.pay_cancel);
        // When there is an accept button, the other button reads cancel; when it is alone, it
        // reads close.
        close.setText(accepted ? R.string.dialog_cancel : R.string.bt_close);
        close.setOnClickListener(v -> {
            Metrics.event("click_cancel");
            cancel();
        });
        if (accepted) {
            okButton(R.string.agreement_accept, v -> {
                Metrics.event("click_accept");
                cancel = false;
                dismiss();
            }).requestFocus();
        } else
            close.requestFocus();
        Metrics.pageIndex(prefix + "_agreement");
    }
}
