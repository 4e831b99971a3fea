/*
 * Supplies one presenter for every item in the player's EPG lists: a single-line, focusable
 * TextView whose background lightens while it has focus. Binding chooses the text by item type,
 * giving a channel's number and name, a category name, a menu name with a left icon, or a
 * programme's start time and name. Any other item is shown with String.valueOf. getPresenter
 * returns one static selector, so every list using it shares a single LinePresenter.
 */
package ag.a24h._leanback.playback.epg.presenters;

import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.leanback.widget.Presenter;
import androidx.leanback.widget.PresenterSelector;

import ag.a24h._leanback.models.IconMenu;
import ag.a24h.api.models.contents.ScheduleContent;
import ag.a24h.api.v3.CategoryList;
import ag.a24h.api.v3.ChannelList;
import ag.common.tools.GlobalVar;
import ag.common.tools.TimeFunc;

/**
 * Cards of the player's EPG lists, one line each: a category name, "number  channel name", a menu button
 * (icon and title) or "time  programme".
 */
public class EpgCardPresenterSelector extends PresenterSelector {
    private static final EpgCardPresenterSelector selector = new EpgCardPresenterSelector();
    private final LinePresenter presenter = new LinePresenter();

    public static PresenterSelector getPresenter() {
        return selector;
    }

    @Override
    public Presenter getPresenter(Object item) {
        return presenter;
    }

    static class LinePresenter extends Presenter {
        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent) {
            TextView view = new TextView(parent.getContext());
            view.setFocusable(true);
            view.setFocusableInTouchMode(true);
            view.setSingleLine(true);
            view.setTextColor(Color.WHITE);
            view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
            view.setGravity(Gravity.CENTER_VERTICAL);
            // The padding and the fixed row height of 60 are passed through GlobalVar.scaleVal.
            view.setCompoundDrawablePadding(GlobalVar.scaleVal(12));
            view.setPadding(GlobalVar.scaleVal(20), 0, GlobalVar.scaleVal(20), 0);
            view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, GlobalVar.scaleVal(60)));
            // Focus shows as a translucent white background with alpha 0x40, and the background
            // returns to transparent when focus leaves.
            view.setOnFocusChangeListener((v, has) -> v.setBackgroundColor(has ? 0x40FFFFFF : Color.TRANSPARENT));
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(ViewHolder viewHolder, Object item) {
            TextView view = (TextView) viewHolder.view;
            // 0 means no icon. Passing it to setCompoundDrawablesWithIntrinsicBounds clears any
            // icon left from an earlier bind of a recycled view.
            int icon = 0;
            String text;
            if (item instanceof ChannelList) {
                ChannelList c = (ChannelList) item;
                text = c.num + "  " + (c.name == null ? "" : c.name);
            } else if (item instanceof CategoryList) {
                text = ((CategoryList) item).name;
            } else if (item instanceof IconMenu) {
                text = ((IconMenu) item).name;
                icon = ((IconMenu) item).icon;
            } else if (item instanceof ScheduleContent) {
                ScheduleContent s = (ScheduleContent) item;
                // TimeFunc.gmt() is subtracted from the timestamp before it is converted to
                // milliseconds for the short time format.
                text = TimeFunc.dataShort().format((s.timestamp - TimeFunc.gmt()) * 1000L) + "  " + s.name();
            } else text = String.valueOf(item);
            // A null name from any branch shows as an empty line.
            view.setText(text == null ? "" : text);
            view.setCompoundDrawablesWithIntrinsicBounds(icon, 0, 0, 0);
        }

        @Override
        public void onUnbindViewHolder(ViewHolder viewHolder) {
        }
    }
}
