/*
 * Configures leanback's vertical grid fragment from layout attributes. onInflate fills presenter
 * and columns before onCreate, which builds a VerticalGridPresenter without zoom, dimmer or
 * shadow, plus an adapter over the chosen presenter, with the text card as the fallback. The grid
 * view is captured when the presenter initializes its holder.
 */
package ag.a24h.widgets;

import ag.common.data.DataObjectAdapter;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.View;

import androidx.leanback.app.VerticalGridSupportFragment;
import androidx.leanback.widget.FocusHighlight;
import androidx.leanback.widget.Presenter;
import androidx.leanback.widget.PresenterSelector;
import androidx.leanback.widget.VerticalGridPresenter;
import androidx.leanback.widget.VerticalGridView;

/**
 * A leanback vertical list/grid fragment over a DataObjectAdapter (getAdapter()), placed by a
 * fragment tag. Its presenter and column count come from the layout (vg_presenter, vg_columns);
 * no focus zoom, dimmer or shadow.
 */
public class VerticalGrid extends VerticalGridSupportFragment {
    private Object presenter;
    /**
     * A one-element array so that fromAttrs can write vg_columns into it; it stays 1 unless the
     * layout sets a value.
     */
    private final int[] columns = {1};
    private VerticalGridView verticalGridView;

    @Override
    public void onInflate(Context context, AttributeSet attrs, Bundle savedInstanceState) {
        super.onInflate(context, attrs, savedInstanceState);
        presenter = GridPresenters.fromAttrs(context, attrs, columns);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The false argument turns off the focus dimmer.
        VerticalGridPresenter gridPresenter = new VerticalGridPresenter(FocusHighlight.ZOOM_FACTOR_NONE, false) {
            @Override
            protected void initializeGridViewHolder(ViewHolder vh) {
                super.initializeGridViewHolder(vh);
                verticalGridView = vh.getGridView();
                // A zero move duration makes moved items jump to their new place without
                // animation.
                if (verticalGridView.getItemAnimator() != null)
                    verticalGridView.getItemAnimator().setMoveDuration(0);
            }
        };
        gridPresenter.setShadowEnabled(false);
        // A zero or negative vg_columns is raised to one column.
        gridPresenter.setNumberOfColumns(Math.max(1, columns[0]));
        setGridPresenter(gridPresenter);
        setAdapter(presenter instanceof PresenterSelector ? new DataObjectAdapter((PresenterSelector) presenter)
                : new DataObjectAdapter(presenter instanceof Presenter ? (Presenter) presenter : new GridPresenters.TextPresenter()));
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // A flag value of 0 shows none of the title view's parts.
        getTitleViewAdapter().updateComponentsVisibility(0);
    }

    public VerticalGridView getVerticalGridView() {
        // Null until the grid presenter has created its view holder.
        return verticalGridView;
    }
}
