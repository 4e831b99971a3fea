/*
 * Shows a plain black screen with a title and a status line, asks App.checkUpdate for the server's
 * build and hands that build to App.update. App.update's boolean result goes to done. A null app
 * or a request error counts as failure. done sets the result code either way but finishes the
 * activity only on success; on failure the status line shows the error text and the screen stays
 * open.
 */
package ag.a24h;

import ag.a24h.api.Message;
import ag.a24h.api.models.App;
import ag.a24h.common.EventsActivity;
import ag.a24h.common.events.ActivityResult;
import ag.counters.Metrics;

import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

/** Installs the server's build on request from the settings (long press): asks GET app/version and updates. */
public class SelfUpdateActivity extends EventsActivity {
    protected TextView status;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Metrics.pageIndex("self_update");
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER);
        root.setBackgroundColor(Color.BLACK);
        TextView title = new TextView(this);
        title.setTextColor(Color.WHITE);
        title.setTextSize(24);
        title.setText(R.string.self_update_title);
        root.addView(title);
        status = new TextView(this);
        status.setId(R.id.description);
        status.setTextColor(Color.WHITE);
        status.setText(R.string.self_update_progress);
        root.addView(status);
        setContentView(root);
        App.checkUpdate(new App.AppLoader() {
            @Override
            public void onLoad(App app) {
                if (app == null) {
                    done(false);
                    return;
                }
                // update reports back through done by a method reference; its boolean is the
                // success flag.
                app.update(SelfUpdateActivity.this::done);
            }

            @Override
            public void onError(int code, Message message) {
                done(false);
            }
        });
    }

    protected void done(boolean success) {
        if (!success) status.setText(R.string.error_update);
        // The same result code is set for success and failure; only success closes the screen.
        setResult(ActivityResult.none.index());
        if (success) finish();
    }
}
