/*
 * Shows a set of contents as a five-column grid of cards and opens the chosen one; the contents
 * must be set before the view is created, as the adapter's data is filled only in onCreateView.
 * Both a click on a card and Enter on the selected cell go through open(), which sends
 * "pre_select_object" then "start_object" for that content. The selected index is saved on hide
 * and on Enter, and restoreFocus puts the grid back on it.
 */
package ag.a24h._leanback.activities.fragments.content;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.leanback.widget.FocusHighlight;
import androidx.leanback.widget.FocusHighlightHelper;
import androidx.leanback.widget.ItemBridgeAdapter;
import androidx.leanback.widget.VerticalGridView;

import ag.a24h._leanback.presenters.cards.CardPresenter;
import ag.a24h.api.models.contents.Content;
import ag.a24h.common.Base24hFragment;
import ag.common.data.DataObjectAdapter;
import ag.common.tools.GlobalVar;

/**
 * Overlay of the content card with similar contents (contents/{id}/similar) as a grid of cards.
 * Enter opens the card of the chosen content ("start_object"); Back closes the overlay ("hide_similar").
 */
public class SimilarFragment extends Base24hFragment {
    /**
     * Never null: setContents turns null into an empty array.
     */
    private Content[] contents = new Content[0];
    private VerticalGridView grid;
    /**
     * Last chosen cell, saved by hide() and Enter and restored, within bounds, by restoreFocus().
     */
    private int selected = 0;

    public void setContents(Content[] contents) {
        this.contents = contents == null ? new Content[0] : contents;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        grid = new VerticalGridView(inflater.getContext());
        grid.setNumColumns(5);
        grid.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        DataObjectAdapter adapter = new DataObjectAdapter(new CardPresenter());
        adapter.setData(contents);
        ItemBridgeAdapter bridge = new ItemBridgeAdapter(adapter) {
            @Override
            protected void onBind(ViewHolder viewHolder) {
                Object item = viewHolder.getItem();
                viewHolder.itemView.setOnClickListener(v -> open(item));
            }
        };
        FocusHighlightHelper.setupBrowseItemFocusHighlight(bridge, FocusHighlight.ZOOM_FACTOR_SMALL, false);
        grid.setAdapter(bridge);
        mMainView = grid;
        init();
        return mMainView;
    }

    private void open(Object item) {
        if (item instanceof Content) {
            Content content = (Content) item;
            // The pre-selection event goes out before the start event for the same content.
            action("pre_select_object", content.getId(), content);
            action("start_object", content.getId(), content);
        }
    }

    public void show() {
        restoreFocus();
    }

    public void hide() {
        if (grid != null) selected = grid.getSelectedPosition();
        action("hide_similar", 0);
    }

    public void restoreFocus() {
        if (grid == null) return;
        // Clamps the saved index to the contents: 7 with 5 contents gives 4; with no contents the
        // inner value is -1 and the outer max makes it 0.
        grid.setSelectedPosition(Math.max(0, Math.min(selected, contents.length - 1)));
        grid.requestFocus();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Only key-down events are handled; key-up and others fall through as not consumed.
        if (event.getAction() != KeyEvent.ACTION_DOWN) return false;
        if (GlobalVar.isBack(event)) {
            hide();
            return true;
        }
        if (GlobalVar.isEnter(event) && grid != null) {
            int position = grid.getSelectedPosition();
            // The grid may report no selection (-1), so the position is checked against the
            // contents before use.
            if (position >= 0 && position < contents.length) {
                selected = position;
                open(contents[position]);
                return true;
            }
        }
        return false;
    }
}
