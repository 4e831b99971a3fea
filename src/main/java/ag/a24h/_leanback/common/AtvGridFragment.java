/*
 * Sets up a leanback vertical grid whose presenter and card adapter are created once in the
 * constructor and handed to the base class before any view exists. The getters return those same
 * instances with their narrower types, so callers can fill the adapter directly.
 */
package ag.a24h._leanback.common;

import ag.a24h._leanback.presenters.cards.CardPresenter;
import ag.a24h._leanback.presenters.selector.GridPresentSelector;
import ag.common.data.DataObjectAdapter;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.leanback.app.VerticalGridSupportFragment;

/**
 * A leanback vertical grid of cards with a given number of columns (full-screen row, person page,
 * search results). Its adapter is a DataObjectAdapter of card tiles.
 */
public class AtvGridFragment extends VerticalGridSupportFragment {
    private final GridPresentSelector gridPresenter;
    private final DataObjectAdapter adapter;

    public AtvGridFragment() {
        // The framework recreates fragments through a public no-argument constructor; this one
        // gives five columns.
        this(5);
    }

    public AtvGridFragment(int columns) {
        gridPresenter = new GridPresentSelector(columns);
        adapter = new DataObjectAdapter(new CardPresenter());
        setGridPresenter(gridPresenter);
        setAdapter(adapter);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        showTitle(false);
        return view;
    }

    @Override
    public GridPresentSelector getGridPresenter() {
        return gridPresenter;
    }

    @Override
    public DataObjectAdapter getAdapter() {
        return adapter;
    }
}
