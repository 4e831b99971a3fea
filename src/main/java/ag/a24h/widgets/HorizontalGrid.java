/*
 * Hosts a leanback HorizontalGridView in a fragment inflated from a layout tag. onInflate picks
 * the presenter from the tag's attributes, and getDataAdapter wraps it, or the round picture card,
 * in a DataObjectAdapter. onCreateView connects that adapter through an ItemBridgeAdapter. Clicks
 * and selection go to listeners set by the host, and those listeners are read at event time, so
 * they may be set before or after the view exists.
 */
package ag.a24h.widgets;

import ag.common.data.DataObjectAdapter;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.leanback.widget.HorizontalGridView;
import androidx.leanback.widget.ItemBridgeAdapter;
import androidx.leanback.widget.OnChildViewHolderSelectedListener;
import androidx.leanback.widget.OnItemViewClickedListener;
import androidx.leanback.widget.OnItemViewSelectedListener;
import androidx.leanback.widget.Presenter;
import androidx.leanback.widget.PresenterSelector;
import androidx.recyclerview.widget.RecyclerView;

/**
 * A one-row leanback list fragment over a DataObjectAdapter (getDataAdapter()), placed by a
 * fragment tag with its presenter named by vg_presenter (default: round pictures, e.g. avatars). Selection and clicks go to leanback item
 * listeners (row arguments null).
 */
public class HorizontalGrid extends Fragment {
    private Object presenter;
    private DataObjectAdapter dataAdapter;
    private HorizontalGridView gridView;
    private OnItemViewSelectedListener selectedListener;
    private OnItemViewClickedListener clickedListener;

    @Override
    public void onInflate(@NonNull Context context, @NonNull AttributeSet attrs, Bundle savedInstanceState) {
        super.onInflate(context, attrs, savedInstanceState);
        // Passing null skips vg_columns, since a single row has no column count.
        presenter = GridPresenters.fromAttrs(context, attrs, null);
    }

    public DataObjectAdapter getDataAdapter() {
        // Built on the first call and kept, so the presenter known at that moment wins; before
        // onInflate, or for a fragment made in code, that is the round picture card.
        if (dataAdapter == null)
            dataAdapter = presenter instanceof PresenterSelector ? new DataObjectAdapter((PresenterSelector) presenter)
                    : new DataObjectAdapter(presenter instanceof Presenter ? (Presenter) presenter : new GridPresenters.ImagePresenter());
        return dataAdapter;
    }

    public HorizontalGridView getGridView() {
        // Null until onCreateView has run.
        return gridView;
    }

    public void setOnItemViewSelectedListener(OnItemViewSelectedListener listener) {
        selectedListener = listener;
    }

    public void setOnItemViewClickedListenerCustom(OnItemViewClickedListener listener) {
        clickedListener = listener;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        gridView = new HorizontalGridView(inflater.getContext());
        gridView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // Each view creation makes a new bridge over the same shared data adapter.
        ItemBridgeAdapter bridge = new ItemBridgeAdapter(getDataAdapter()) {
            @Override
            protected void onCreate(ViewHolder vh) {
                // clickedListener is read on each click; the row arguments are null because there
                // are no rows.
                vh.itemView.setOnClickListener(v -> {
                    if (clickedListener != null)
                        clickedListener.onItemClicked(vh.getViewHolder(), vh.getItem(), null, null);
                });
            }
        };
        gridView.setAdapter(bridge);
        gridView.setOnChildViewHolderSelectedListener(new OnChildViewHolderSelectedListener() {
            @Override
            public void onChildViewHolderSelected(@NonNull RecyclerView parent, RecyclerView.ViewHolder child, int position, int subposition) {
                // Only bridge view holders carry the presenter holder and the item that get passed
                // on.
                if (selectedListener != null && child instanceof ItemBridgeAdapter.ViewHolder) {
                    ItemBridgeAdapter.ViewHolder vh = (ItemBridgeAdapter.ViewHolder) child;
                    selectedListener.onItemSelected(vh.getViewHolder(), vh.getItem(), null, null);
                }
            }
        });
        return gridView;
    }
}
