/*
 * Builds the update prompt in code. needUpdate stores the metrics page, the version and the
 * callback, then shows the dialog. onCreate lays out a title, a version line and three buttons in
 * a centred column. Each button's index is its choice number. A click dismisses the dialog first
 * and then passes the index to the callback, so the callback runs with the dialog already closed.
 * Back does not go through select, so the callback is not called and only cancel listeners learn
 * of it.
 */
package ag.a24h.dialog;

import ag.a24h.R;
import ag.a24h.common.EventsHandler;
import ag.common.tools.GlobalVar;
import ag.counters.Metrics;

import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * The update question: a newer build exists. The answer goes to the choice callback: 0 update in
 * the app, 1 update from the store, 2 not now; Back cancels the dialog (its cancel listener).
 */
public class NetworkConnectionErrorDialog extends EventDialog {
    public interface Choice {
        void select(long choice);
    }

    /**
     * This default page name is used when the dialog is shown without needUpdate.
     */
    protected String view = "need_update";
    protected int version;
    protected Choice choice;

    public NetworkConnectionErrorDialog(EventsHandler activity) {
        super(activity);
    }

    /** Shows the question for a server build version; view is the metrics page. */
    public void needUpdate(String view, int version, Choice choice) {
        this.view = view;
        this.version = version;
        this.choice = choice;
        show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The no-title feature must be requested before any content is set, so it comes before
        // super.onCreate and setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        Metrics.pageIndex(view);
        LinearLayout root = new LinearLayout(getContext());
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER);
        root.setBackgroundColor(Color.argb(230, 0, 0, 0));
        TextView title = new TextView(getContext());
        title.setId(R.id.title);
        title.setTextColor(Color.WHITE);
        title.setTextSize(24);
        title.setText(getContext().getString(R.string.update_title));
        root.addView(title);
        TextView text = new TextView(getContext());
        text.setId(R.id.description);
        text.setTextColor(Color.WHITE);
        text.setText(getContext().getString(R.string.update_available, String.valueOf(version)));
        root.addView(text);
        // The array order fixes the choice numbers: index 0 is the in-app update, 1 the store, 2
        // not now.
        int[] labels = {R.string.app_update, R.string.update_store, R.string.NO_NOW};
        Button first = null;
        for (int i = 0; i < labels.length; i++) {
            Button b = new Button(getContext());
            // The button stays focusable in touch mode, so it keeps focus in that mode as well.
            b.setFocusableInTouchMode(true);
            b.setText(labels[i]);
            b.setMinWidth(GlobalVar.scaleVal(300));
            // A final copy of i is made for the lambda; the loop variable itself cannot be
            // captured.
            final long n = i;
            b.setOnClickListener(v -> select(n));
            root.addView(b);
            if (first == null) first = b;
        }
        setContentView(root);
        initWindow();
        // Posting the request delays it until the button is attached, so the first button ends up
        // focused.
        if (first != null) first.post(first::requestFocus);
    }

    protected void select(long n) {
        // The dialog closes before the callback runs, so anything the callback opens does not
        // appear under this dialog.
        dismiss();
        if (choice != null) choice.select(n);
    }

    @Override
    public View getMainView() {
        return getWindow() == null ? null : getWindow().getDecorView();
    }
}
