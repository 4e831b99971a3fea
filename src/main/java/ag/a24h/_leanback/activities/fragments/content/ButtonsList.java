/*
 * Shows a list of rows as a vertical grid of plain TextViews: the grid's adapter is a
 * DataObjectAdapter driven by ButtonPresenter, which builds each row view once and rebinds it to
 * whatever item it is given. A spacer item becomes a blank, unfocusable row of its own height, so
 * D-pad moves pass over it; an IconMenu shows its icon left of its caption; any other object shows
 * a title read from its public fields. Focused rows get a semi-transparent white background.
 */
package ag.a24h._leanback.activities.fragments.content;

import android.graphics.Color;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.leanback.widget.Presenter;

import java.lang.reflect.Field;

import ag.a24h._leanback.models.IconMenu;
import ag.a24h.api.models.system.HeightEmpty;
import ag.a24h.widgets.VerticalGrid;
import ag.common.data.DataObjectAdapter;

/** A vertical list of content-card buttons (IconMenu: icon and caption), declared in fragment_content. */
public class ButtonsList extends VerticalGrid {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Every item of the grid goes through ButtonPresenter, so each row is a TextView built in
        // onCreateViewHolder.
        setAdapter(new DataObjectAdapter(new ButtonPresenter()));
    }

    /** Icon and caption of an IconMenu (other items: their name/title; a spacer: blank rows of its height). */
    public static class ButtonPresenter extends Presenter {
        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent) {
            TextView view = new TextView(parent.getContext());
            view.setFocusable(true);
            view.setFocusableInTouchMode(true);
            view.setTextColor(Color.WHITE);
            view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            view.setGravity(Gravity.CENTER_VERTICAL);
            // 10 dp in pixels: at density 2.0 pad is 20 px, giving 20 px at the sides, 10 px top
            // and bottom, and 20 px between icon and caption.
            int pad = (int) (10 * parent.getResources().getDisplayMetrics().density);
            view.setPadding(pad, pad / 2, pad, pad / 2);
            view.setCompoundDrawablePadding(pad);
            view.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            view.setOnFocusChangeListener((v, has) -> v.setBackgroundColor(has ? 0x55FFFFFF : Color.TRANSPARENT));
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(ViewHolder viewHolder, Object item) {
            TextView view = (TextView) viewHolder.view;
            // The adapter may hand over a wrapper; the wrapped object decides how the row is
            // drawn.
            if (item instanceof DataObjectAdapter.DataView) item = ((DataObjectAdapter.DataView) item).object;
            boolean spacer = item instanceof HeightEmpty;
            // Row views are recycled, so each bind resets focusability, minimum height, text and
            // icon; without this a row reused from a spacer would stay unfocusable and tall.
            view.setFocusable(!spacer);
            view.setMinHeight(spacer ? ((HeightEmpty) item).height : 0);
            if (spacer) {
                view.setText("");
                view.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            } else if (item instanceof IconMenu) {
                IconMenu menu = (IconMenu) item;
                view.setText(menu.name);
                view.setCompoundDrawablesWithIntrinsicBounds(menu.icon, 0, 0, 0);
            } else {
                view.setText(title(item));
                view.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            }
        }

        @Override
        public void onUnbindViewHolder(ViewHolder viewHolder) {
        }

        /**
         * Tries the public fields "title" then "name" and returns the first non-null one as text;
         * a missing or unreadable field moves on to the next. An item whose title is null and
         * whose name is "Films" gives "Films"; with neither field the item's own string form is
         * used.
         */
        static String title(Object item) {
            for (String f : new String[]{"title", "name"}) {
                try {
                    Field field = item.getClass().getField(f);
                    Object v = field.get(item);
                    if (v != null) return v.toString();
                } catch (ReflectiveOperationException ignored) {
                }
            }
            return String.valueOf(item);
        }
    }
}
