/*
 * A vertical grid presenter with a fixed column count, no focus zoom, no focus dimming and no
 * shadows. It remembers the grid view of the last holder it created, so callers can reach that
 * grid after creation.
 */
package ag.a24h._leanback.presenters.selector;

import android.view.ViewGroup;

import androidx.leanback.widget.FocusHighlight;
import androidx.leanback.widget.VerticalGridPresenter;
import androidx.leanback.widget.VerticalGridView;

/**
 * Grid presenter of the full-screen row grid that keeps its grid view at hand.
 */
public class GridPresentSelector extends VerticalGridPresenter {
    private VerticalGridView verticalGridView;

    public GridPresentSelector(int columns) {
        // ZOOM_FACTOR_NONE turns off the zoom on focus, and false turns off the focus dimmer.
        super(FocusHighlight.ZOOM_FACTOR_NONE, false);
        setNumberOfColumns(columns);
        setShadowEnabled(false);
    }

    @Override
    protected ViewHolder createGridViewHolder(ViewGroup parent) {
        ViewHolder holder = super.createGridViewHolder(parent);
        // Only the latest holder's grid is kept. getVerticalGridView() returns null until the
        // first holder is created.
        verticalGridView = holder.getGridView();
        return holder;
    }

    public VerticalGridView getVerticalGridView() {
        return verticalGridView;
    }
}
