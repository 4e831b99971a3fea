/*
 * Shows full-screen first-time slides one at a time from the pages list, filled once from
 * Resources in the constructor. Sign in and Skip both end in dismiss(), and Sign in also sets
 * startEnter. A cancel listener sets the cancel flag, so after the dialog closes a caller tells
 * the outcomes apart with isStartEnter and isCancel. page is the only cursor, and it only grows.
 */
package ag.a24h._leanback.dialog;

import ag.a24h.R;
import ag.a24h.api.models.system.FullScaleImage;
import ag.a24h.api.platform.Resources;
import ag.counters.Metrics;
import ag.system.ImageShow;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * First-time slides (Resources hotfix FTE, in key order). "Sign in" closes with isStartEnter();
 * "Skip" goes to the next slide and after the last one closes to continue as a guest; Back cancels.
 */
public class FTEDialog extends Dialog {
    protected final List<FullScaleImage> pages = new ArrayList<>();
    protected int page = 0;
    protected boolean cancel = false;
    protected boolean startEnter = false;
    protected ImageView image;
    protected TextView title, description;

    public FTEDialog(Activity activity) {
        super(activity);
        Resources r = Resources.getResources();
        // Without Resources the list stays empty, and the first Skip then closes the dialog at
        // once.
        if (r != null) pages.addAll(r.getHotfixFTE().values());
        // Only cancellation, such as Back, sets the flag; dismiss() from the buttons leaves it
        // false.
        setOnCancelListener(d -> cancel = true);
    }

    public boolean isCancel() {
        return cancel;
    }

    public boolean isStartEnter() {
        return startEnter;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        LinearLayout root = new LinearLayout(getContext());
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER);
        root.setBackgroundColor(Color.BLACK);
        image = new ImageView(getContext());
        root.addView(image, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        title = new TextView(getContext());
        title.setId(R.id.title);
        title.setTextColor(Color.WHITE);
        title.setTextSize(28);
        root.addView(title);
        description = new TextView(getContext());
        description.setId(R.id.description);
        description.setTextColor(Color.WHITE);
        root.addView(description);
        Button enter = new Button(getContext());
        enter.setFocusableInTouchMode(true);
        enter.setText(R.string.fte_enter);
        enter.setOnClickListener(v -> {
            startEnter = true;
            // The metric gets the index of the slide on which Sign in was pressed.
            Metrics.event("fte_enter", page);
            dismiss();
        });
        root.addView(enter);
        Button skip = new Button(getContext());
        skip.setFocusableInTouchMode(true);
        skip.setText(R.string.fte_skip);
        skip.setOnClickListener(v -> next());
        root.addView(skip);
        setContentView(root);
        if (getWindow() != null)
            getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        showPage();
        // Focus is requested after layout so that Sign in is the starting button.
        enter.post(enter::requestFocus);
    }

    protected void next() {
        page++;
        // After the last slide the dialog closes: with 3 slides, the third Skip makes page 3, logs
        // fte_skip with 3 and dismisses.
        if (page >= pages.size()) {
            Metrics.event("fte_skip", page);
            dismiss();
        } else
            showPage();
    }

    protected void showPage() {
        // The page metric is sent before the range check, so it fires even for an index with no
        // slide, such as 0 on an empty list.
        Metrics.pageIndex("fte_" + page);
        if (page >= pages.size()) return;
        FullScaleImage p = pages.get(page);
        title.setText(p.title == null ? "" : p.title);
        description.setText(p.description == null ? "" : p.description);
        // The image width is the slide's tvWidthPT when positive, otherwise 1280. An empty URL or
        // a failed load leaves only the text.
        String url = p.getUrl(p.tvWidthPT > 0 ? p.tvWidthPT : 1280);
        if (!url.isEmpty())
            try {
                ImageShow.load(url).into(image);
            } catch (RuntimeException | NoClassDefFoundError e) {
                // text only
            }
    }
}
