package ag.a24h.settings2;

import ag.a24h.R;
import ag.a24h._leanback.dialog.SettingsDialog;
import ag.a24h._leanback.settings.tools.SettingsManager;
import ag.a24h.api.Message;
import ag.a24h.api.Users;
import ag.a24h.api.billing.Packet;
import ag.a24h.api.models.Subscription;
import ag.a24h.common.Base24hFragment;
import ag.a24h.common.events.ActivityResult;
import ag.common.data.ResponseObject;
import ag.counters.Metrics;
import ag.system.ActivityManager;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

/**
 * The main settings page (0): one button per settings section. It also holds the page scaffold
 * (layout fragment_settings_page) the other pages of the settings activity build on.
 */
public class SettingsMainFragment extends Base24hFragment {

    protected TextView title;
    protected TextView description;
    protected EditText input;
    protected LinearLayout list;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mMainView = inflater.inflate(R.layout.fragment_settings_page, container, false);
        title = mMainView.findViewById(R.id.settings_page_title);
        description = mMainView.findViewById(R.id.settings_page_description);
        input = mMainView.findViewById(R.id.settings_page_input);
        list = mMainView.findViewById(R.id.settings_page_list);
        init();
        build();
        // once shown (a detached button takes no focus); inside the settings dialog the menu keeps it
        if (getParentFragment() == null) list.post(() -> {
            if (list.getChildCount() > 0) list.getChildAt(0).requestFocus();
        });
        return mMainView;
    }

    /** Fills the page; the main page lists the settings sections. */
    protected void build() {
        for (int id : SettingsManager.MainPages)
            addButton(getString(SettingsManager.getPage(id).titleId), () -> openPage(id));
    }

    protected Button addButton(String text, Runnable click) {
        Button button = new Button(getContext());
        button.setText(text);
        button.setOnClickListener(v -> click.run());
        list.addView(button);
        return button;
    }

    protected void setText(String text) {
        if (description != null) description.setText(text == null ? "" : text);
    }

    protected void showInput(String hint) {
        input.setVisibility(View.VISIBLE);
        input.setHint(hint);
        input.requestFocus();
    }

    protected void showWeb(String url) {
        FrameLayout web = mMainView.findViewById(R.id.settings_page_web);
        web.setVisibility(View.VISIBLE);
        WebView view = new WebView(getContext());
        view.setWebViewClient(new WebViewClient());
        web.addView(view, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        if (url != null && !url.isEmpty()) view.loadUrl(url);
    }

    /** Opens another settings page on top of this one; its result comes back to the activity. */
    protected void openPage(int id) {
        openPage(id, null);
    }

    protected void openPage(int id, Intent extras) {
        Activity activity = getActivity();
        if (activity == null) return;
        Metrics.event("click_page", id);
        Intent intent = new Intent(activity, ActivityManager.settingsActivity);
        if (extras != null) intent.putExtras(extras);
        intent.putExtra("page", id);
        activity.startActivityForResult(intent, 1);
    }

    /**
     * Ends the settings activity with a result (an ActivityResult index); inside the settings
     * dialog the dialog closes instead.
     */
    protected void finish(int result, Intent data) {
        Fragment parent = getParentFragment();
        if (parent instanceof SettingsDialog) {
            action("update_view", 0);
            ((SettingsDialog) parent).dismissAllowingStateLoss();
            return;
        }
        Activity activity = getActivity();
        if (activity == null) return;
        if (data != null || result != Activity.RESULT_CANCELED) activity.setResult(result, data);
        activity.finish();
    }

    /** Asks for the packets' subscription (the server checks the money); success ends as paid. */
    protected void subscribe(Packet[] packets, ResponseObject.LoaderResult failed) {
        Users.subscribes(packets, new Subscription.Loader() {
            @Override
            public void onLoad(Subscription[] subscriptions) {
                Intent data = new Intent();
                data.putExtra("pay_state", 1);
                finish(ActivityResult.hide_dialog.index(), data);
            }

            @Override
            public void onError(int code, Message message) {
                failed.onError(code, message);
            }
        });
    }
}
