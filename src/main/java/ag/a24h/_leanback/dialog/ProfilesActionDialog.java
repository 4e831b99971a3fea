/*
 * Builds a title and one button per choice in a layout made in code. A click stores the chosen
 * Name and dismisses, so callers read getSelect() from an on-dismiss listener. The choices are the
 * items given by setItems, or the built-in profile actions when none were set. The header uses the
 * given title, else the profile's name, else an empty string.
 */
package ag.a24h._leanback.dialog;

import ag.a24h.R;
import ag.a24h.api.Profiles;
import ag.a24h.api.models.system.Name;
import ag.a24h.common.EventsHandler;
import ag.a24h.dialog.EventDialog;
import ag.common.tools.GlobalVar;
import ag.counters.Metrics;

import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A list of choices for a profile (long press on its tile): 0 enter, 1 enter and remember,
 * 2 rename, 3 delete, 4 cancel. getSelect() gives the chosen item (null when closed by Back).
 */
public class ProfilesActionDialog extends EventDialog {
    protected String pageKey = "profile";
    protected Profiles profile;
    /**
     * Set only by a button click; it stays null on any other way of closing.
     */
    protected Name select;
    protected String title;
    protected Name[] items;

    public ProfilesActionDialog(EventsHandler activity) {
        super(activity);
    }

    public void setPageKey(String pageKey) {
        this.pageKey = pageKey;
    }

    public void setProfiles(Profiles profile) {
        this.profile = profile;
    }

    /** Other choices than the profile actions (with their own ids). */
    public void setItems(String title, Name[] items) {
        this.title = title;
        this.items = items;
    }

    public Name getSelect() {
        return select;
    }

    /**
     * Rebuilt from string resources each time onCreate asks for it.
     */
    protected Name[] actions() {
        return new Name[]{
                new Name(0, getContext().getString(R.string.profile_action_enter)),
                new Name(1, getContext().getString(R.string.profile_action_enter_save)),
                new Name(2, getContext().getString(R.string.profile_action_rename)),
                new Name(3, getContext().getString(R.string.profile_action_delete)),
                new Name(4, getContext().getString(R.string.profile_action_cancel))};
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        // Only the built-in action list is recorded as a page view; custom item lists are not.
        if (items == null) Metrics.pageIndex("profile_actions");
        LinearLayout root = new LinearLayout(getContext());
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER);
        root.setBackgroundColor(Color.argb(230, 0, 0, 0));
        TextView head = new TextView(getContext());
        head.setId(R.id.title);
        head.setTextColor(Color.WHITE);
        head.setTextSize(24);
        head.setText(title != null ? title : profile == null ? "" : profile.name);
        root.addView(head);
        Button first = null;
        // Custom items replace the profile actions entirely. An empty array leaves only the header
        // and no focused button.
        for (Name item : items != null ? items : actions()) {
            Button b = new Button(getContext());
            b.setFocusableInTouchMode(true);
            b.setText(item.name);
            b.setMinWidth(GlobalVar.scaleVal(300));
            b.setOnClickListener(v -> {
                select = item;
                dismiss();
            });
            root.addView(b);
            if (first == null) first = b;
        }
        setContentView(root);
        initWindow();
        // The focus request is posted, so it runs after the layout is attached to the window.
        if (first != null) first.post(first::requestFocus);
    }
}
