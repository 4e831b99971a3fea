package ag.a24h._leanback.playback.dialog;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;

import ag.a24h.R;
import ag.a24h.api.v3.CategoryList;
import ag.a24h.api.v3.ChannelList;
import ag.a24h.common.EventsActivity;
import ag.a24h.dialog.EventDialog;
import ag.common.tools.GlobalVar;
import ag.counters.Metrics;

/**
 * The EPG over the player (layout dialog_epg_play: categories, channels, schedule, programme info). It is built
 * once and shown again and again; show(type, code) opens it on the current channel's category, or on category
 * `code` for type 1. showValue keeps the type for the player's dismiss handling. Back or "hide_epg" close it.
 */
public class EpgPlayDialog extends EventDialog {
    public static boolean isShow = false;
    public int showValue = 0;
    private View main;

    public EpgPlayDialog(EventsActivity activity) {
        super(activity, R.style.main_menu_dialog);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_epg_play);
        main = findViewById(R.id.epg_main);
        initWindow();
    }

    public void show(long type, long code) {
        showValue = (int) type;
        show();
        Metrics.pageIndex("play_epg");
        ChannelList channel = ChannelList.getCurrent();
        CategoryList category = null;
        if (type == 1 && code != 0) category = CategoryList.getCategory(code);
        if (category == null && channel != null) category = CategoryList.search(channel.getId());
        if (category == null) {
            CategoryList[] all = CategoryList.getAllCategoryList();
            if (all != null && all.length > 0) category = all[0];
        }
        if (category != null) {
            action("def_catalog", category.getId(), category);
            action("show_channels", category.getId());
        }
        if (channel != null && type != 1) {
            action("return_channel", channel.getId(), channel);
            action("channel_focus", channel.getId(), channel);
        }
        else if (category != null) action("epg_select_category", category.getId());
    }

    @Override
    public void show() {
        isShow = true;
        super.show();
        if (main != null) main.setAlpha(1);
    }

    @Override
    public void dismiss() {
        isShow = false;
        action("epg_will_hide", 0);
        super.dismiss();
    }

    /** Closes at once, without the "epg_will_hide" notice (the info panel starts another screen). */
    public void dismissQuick() {
        isShow = false;
        super.dismiss();
    }

    @Override
    public boolean focus() {
        View focused = getCurrentFocus();
        if (focused != null) return focused.requestFocus();
        return super.focus();
    }

    @Override
    protected void onEvent(String event, long value, Intent intent) {
        switch (event) {
            case "hide_epg":
                if (isShowing()) dismiss();
                break;
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (event.getAction() == KeyEvent.ACTION_DOWN && GlobalVar.isBack(event)) {
            cancel();
            return true;
        }
        return super.dispatchKeyEvent(event);
    }
}
